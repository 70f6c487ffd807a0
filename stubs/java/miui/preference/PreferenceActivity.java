// Stand-in for the ROM's preference screen base (a framework class of the ROM, not served by any
// registry), on the platform's.
package miui.preference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
