// Stand-in for the miuix UI library's preference with a value text (not served by any registry): the
// text is shown as the summary.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class TextPreference extends Preference {
    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        setSummary(text);
    }
}
