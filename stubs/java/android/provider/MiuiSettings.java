// Stand-in for the ROM's settings helper (a framework class of the ROM, not served by any
// registry). Booleans are kept as 1/0 in Settings.System and Settings.Global, where other code
// reads them back as ints.
package android.provider;

import android.content.ContentResolver;

public class MiuiSettings {
    public static class System {
        public static boolean putBoolean(ContentResolver cr, String name, boolean value) {
            return Settings.System.putInt(cr, name, value ? 1 : 0);
        }

        public static boolean getBoolean(ContentResolver cr, String name, boolean def) {
            return Settings.System.getInt(cr, name, def ? 1 : 0) != 0;
        }
    }

    public static class Global {
        public static boolean getBoolean(ContentResolver cr, String name) {
            return Settings.Global.getInt(cr, name, 0) != 0;
        }
    }
}
