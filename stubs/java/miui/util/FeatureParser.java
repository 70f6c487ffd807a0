// Stand-in for the ROM's device-feature table (a framework class of the ROM, not served by any
// registry): features are read from system properties named "ro.feature.<name>".
package miui.util;

import android.os.SystemProperties;

public class FeatureParser {
    public static boolean getBoolean(String name, boolean def) {
        return SystemProperties.getBoolean("ro.feature." + name, def);
    }
}
