// Stand-in for the ROM's framework style ids (resources of the ROM, not served by any registry):
// each names the platform's style of the same role.
package miui;

public final class R$style {
    public static final int TextAppearance_Widget_Button = android.R.style.TextAppearance_Widget_Button;
}
