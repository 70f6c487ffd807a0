/*
 * Compact variant of the recommendation card: it inflates the shrink layout into itself, assigns
 * the shared icon, title and abstract fields, and keeps the group holding the two texts so callers
 * can reach that container through getShrinkTextGroup.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.contentextension.R;

public class TaplusRecommendShrinkCard extends TaplusRecommendBaseCard implements ITaplusCardView {
    private LinearLayout mShrinkTextGroup;

    public TaplusRecommendShrinkCard(Context context) {
        this(context, null);
    }

    public TaplusRecommendShrinkCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusRecommendShrinkCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This must run before the lookups below, which search the layout just inflated.
        mInflate.inflate(R.layout.card_view_taplus_recommend_shrink, this);

        mRecommendIcon = findViewById(R.id.shrink_recommend_icon);
        mRecommendIcon.onStretchEnd(true);
        mShrinkTextGroup = findViewById(R.id.shrink_recommend_text_group);

        mRecommendTitle = findViewById(R.id.shrink_recommend_title);
        mRecommendAbstract = findViewById(R.id.shrink_recommend_abstract);
    }

    public View getShrinkTextGroup() {
        return mShrinkTextGroup;
    }
}
