// Stand-in for the miuix UI library's sliding switch (not served by any registry), on androidx's
// switch: the perform listener hears the user's flips only, not setChecked.
package miuix.slidingwidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class SlidingButton extends SwitchCompat {
    private CompoundButton.OnCheckedChangeListener mPerformListener;

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPerformCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mPerformListener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mPerformListener != null) {
            mPerformListener.onCheckedChanged(this, isChecked());
        }
        return handled;
    }
}
