// Stand-in for the miuix device helper (not served by any registry): a lite ROM is one the
// system marks as low-RAM.
package miuix.device;

import android.os.SystemProperties;

public class DeviceUtils {
    public static boolean isMiuiLiteRom() {
        return SystemProperties.getBoolean("ro.config.low_ram", false);
    }
}
