// Stand-in for the ROM's activity base (a framework class of the ROM, not served by any
// registry), on the platform's.
package miui.app;

public class Activity extends android.app.Activity {
}
