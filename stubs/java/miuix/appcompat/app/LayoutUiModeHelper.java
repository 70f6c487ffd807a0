// Stand-in for the miuix UI library's layout-mode helper (not served by any registry): one layout
// mode here, so there is nothing to switch.
package miuix.appcompat.app;

import android.app.Activity;

public class LayoutUiModeHelper {
    public static void autoSetLayoutUiMode(Activity activity) {
    }
}
