// Stand-in for the miuix device helper (not served by any registry): a tiny screen is one under
// 320dp on its short side.
package miuix.os;

import android.content.Context;

public class DeviceHelper {
    public static boolean isTinyScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 320;
    }
}
