// Stand-in for the miuix UI library's action bar (not served by any registry): androidx's action
// bar, with the start view, the title and the end view in a row as its custom view.
package miuix.appcompat.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar {
    private final androidx.appcompat.app.ActionBar mBar;
    private LinearLayout mCustom;
    private TextView mTitle;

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
        if (mTitle != null) {
            mTitle.setText(resId);
        }
    }

    public void setStartView(View view) {
        custom().addView(view, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setEndView(View view) {
        custom().addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The custom view that takes the bar's width, so the title moves into it between the two views. */
    private LinearLayout custom() {
        if (mCustom == null) {
            mCustom = new LinearLayout(mBar.getThemedContext());
            mCustom.setGravity(Gravity.CENTER_VERTICAL);
            mTitle = new TextView(mBar.getThemedContext());
            mTitle.setTextAppearance(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setText(mBar.getTitle());
            mCustom.addView(mTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            mBar.setCustomView(mCustom, new androidx.appcompat.app.ActionBar.LayoutParams(
                    androidx.appcompat.app.ActionBar.LayoutParams.MATCH_PARENT,
                    androidx.appcompat.app.ActionBar.LayoutParams.MATCH_PARENT));
            mBar.setDisplayShowCustomEnabled(true);
            mBar.setDisplayShowTitleEnabled(false);
        }
        return mCustom;
    }
}
