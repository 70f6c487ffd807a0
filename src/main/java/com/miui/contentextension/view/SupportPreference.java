/*
 * Shows a preference row with an optional support title and icon, using its own layout. The
 * setters only store values; onBindView applies them when the preference is next bound. An empty
 * title hides the title view. When no drawable has been set, the icon keeps the layout's own
 * drawable.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.contentextension.R;

public class SupportPreference extends Preference {

    private Context mContext;
    private String mSupportTitle;
    private Drawable mSupportDrawable;

    public SupportPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SupportPreference(Context context) {
        this(context, null);
    }

    public SupportPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent without attaching, so the row keeps the parent's layout
        // parameters.
        return inflater.inflate(R.layout.layout_preference_support, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView) view.findViewById(R.id.category_support_title);
        if (title != null) {
            // Null and empty titles both hide the view rather than show blank text.
            if (!TextUtils.isEmpty(mSupportTitle)) {
                title.setText(mSupportTitle);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }
        ImageView icon = (ImageView) view.findViewById(R.id.category_support_icon);
        if (icon != null) {
            if (mSupportDrawable != null) {
                icon.setImageDrawable(mSupportDrawable);
            } else {
                // With no drawable set, the layout's default drawable is stored, and later binds
                // set that same drawable back.
                mSupportDrawable = icon.getDrawable();
            }
        }
    }

    public void setSupportTitle(String title) {
        if (!TextUtils.equals(mSupportTitle, title)) {
            // Nothing requests a rebind here, so the new title only shows on the next onBindView.
            mSupportTitle = title;

        }
    }

    public void setSupportTitle(int title) {
        setSupportTitle(getContext().getString(title));
    }

    public void setSupportIconRes(Drawable icon) {
        if (icon != mSupportDrawable) {
            mSupportDrawable = icon;

        }
    }

    public void setSupportDrawable(int drawableId) {
        // Loads the drawable from the resource id and stores it through setSupportIconRes.
        setSupportIconRes(getContext().getResources().getDrawable(drawableId));
    }
}
