/*
 * Holds only static integer constants that name haptic feedback kinds, with no state or methods,
 * so code can refer to each kind by name rather than a raw number.
 */
package miui.view;

public class MiuiHapticFeedbackConstants {

    public static final int FLAG_MIUI_HAPTIC_FLICK = 268435458;
    public static final int FLAG_MIUI_HAPTIC_LONG_PRESS = 268435463;
    public static final int FLAG_MIUI_HAPTIC_MESH_HEAVY = 268435460;
    public static final int FLAG_MIUI_HAPTIC_MESH_LIGHT = 268435462;
    public static final int FLAG_MIUI_HAPTIC_MESH_NORMAL = 268435461;
    public static final int FLAG_MIUI_HAPTIC_PICK_UP = 268435466;
    public static final int FLAG_MIUI_HAPTIC_POPUP_LIGHT = 268435465;
    public static final int FLAG_MIUI_HAPTIC_POPUP_NORMAL = 268435464;
    public static final int FLAG_MIUI_HAPTIC_SCROLL_EDGE = 268435467;
    public static final int FLAG_MIUI_HAPTIC_SWITCH = 268435459;
    public static final int FLAG_MIUI_HAPTIC_TAP_LIGHT = 268435457;
    /**
     * The thirteen feedback kinds take the consecutive values 268435456 through 268435468, so each
     * is distinct; a new kind needs a value outside that range.
     */
    public static final int FLAG_MIUI_HAPTIC_TAP_NORMAL = 268435456;
    public static final int FLAG_MIUI_HAPTIC_TRIGGER_DRAWER = 268435468;
    /**
     * This value is small and lies outside the feedback range, so it is not one of the kinds.
     */
    public static final int FLAG_MIUI_HAPTIC_VERSION = 2;
}
