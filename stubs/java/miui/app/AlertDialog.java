// Stand-in for the ROM's alert dialog (a framework class of the ROM, not served by any
// registry), on the platform's; its Builder is the platform's.
package miui.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    public AlertDialog(Context context) {
        super(context);
    }
}
