// Stand-in for the miuix UI library's progress bar (not served by any registry).
package miuix.androidbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
