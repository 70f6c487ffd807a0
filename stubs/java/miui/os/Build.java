// Stand-in for the ROM's build flags (a framework class of the ROM, not served by any registry),
// read from the system properties.
package miui.os;

import android.os.SystemProperties;

public class Build {
    public static final boolean IS_TABLET =
            SystemProperties.get("ro.build.characteristics", "").contains("tablet");
    public static final boolean IS_STABLE_VERSION = "user".equals(android.os.Build.TYPE);
}
