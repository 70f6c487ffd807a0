// Stand-in for the miuix system-properties helper (not served by any registry).
package miuix.core.util;

public class SystemProperties {
    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }
}
