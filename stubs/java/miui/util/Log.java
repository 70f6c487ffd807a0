// Stand-in for the ROM's log helper (a framework class of the ROM, not served by any registry),
// on the platform's.
package miui.util;

public class Log {
    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
