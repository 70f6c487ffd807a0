// Stand-in for the miuix settings helper (not served by any registry), named as the code imports
// it. Values live in Settings.System, where other code reads them back as ints.
package miuix.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public class ExtraSettings$System {
    public static boolean putBoolean(ContentResolver cr, String name, boolean value) {
        return Settings.System.putInt(cr, name, value ? 1 : 0);
    }

    public static boolean putInt(ContentResolver cr, String name, int value) {
        return Settings.System.putInt(cr, name, value);
    }

    public static int getInt(ContentResolver cr, String name, int def) {
        return Settings.System.getInt(cr, name, def);
    }
}
