// Stand-in for the miuix UI library's preference screen (not served by any registry), on androidx's.
package miuix.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {
}
