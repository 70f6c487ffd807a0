// Stand-in for the miuix build flags (not served by any registry), read from the system properties.
package miuix.os;

import android.os.SystemProperties;

public class Build {
    public static final boolean IS_FLIP = SystemProperties.get("ro.build.characteristics", "").contains("flip");
}
