// Stand-in for the ROM's screenshot helper (a framework class of the ROM, not served by any
// registry). It is used only below Android S; this device captures nothing that way.
package miui.util;

import android.content.Context;
import android.graphics.Bitmap;

public class ScreenshotUtils {
    public static Bitmap getScreenshot(Context context, float degrees, int rotation, int maxLayer,
            boolean useIdentityTransform) {
        return null;
    }
}
