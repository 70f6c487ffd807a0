// Stand-in for the miuix UI library's action bar (not served by any registry): androidx's action
// bar, with the start and end views shown as its custom view.
package miuix.appcompat.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class ActionBar {
    private final androidx.appcompat.app.ActionBar mBar;
    private FrameLayout mCustom;

    ActionBar(androidx.appcompat.app.ActionBar bar) {
        mBar = bar;
    }

    public void setExpandState(int state) {
    }

    public void setResizable(boolean resizable) {
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        mBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    public void setStartView(View view) {
        addCustom(view, Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void setEndView(View view) {
        addCustom(view, Gravity.END | Gravity.CENTER_VERTICAL);
    }

    private void addCustom(View view, int gravity) {
        if (mCustom == null) {
            mCustom = new FrameLayout(mBar.getThemedContext());
            mBar.setCustomView(mCustom, new androidx.appcompat.app.ActionBar.LayoutParams(
                    androidx.appcompat.app.ActionBar.LayoutParams.MATCH_PARENT,
                    androidx.appcompat.app.ActionBar.LayoutParams.MATCH_PARENT));
            mBar.setDisplayShowCustomEnabled(true);
        }
        mCustom.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
    }
}
