// Stand-in for the miuix UI library's preference style hooks (not served by any registry).
package miuix.preference;

public interface PreferenceStyle {
    boolean enabledCardStyle();

    boolean isTouchAnimationEnable();
}
