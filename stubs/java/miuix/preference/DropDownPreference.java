// Stand-in for the miuix UI library's drop-down choice (not served by any registry): androidx's list
// choice, showing the chosen entry as its summary.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class DropDownPreference extends ListPreference {
    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSummaryProvider(SimpleSummaryProvider.getInstance());
    }
}
