/*
 * Expanded variant of the recommendation card: the constructor gives it a background and side
 * padding, inflates the expanded layout into itself and assigns the shared icon, title and
 * abstract fields from it. updateLayoutWidth then sizes and spaces one card within a row of total
 * cards.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.miui.contentextension.R;

public class TaplusRecommendExpandedCard extends TaplusRecommendBaseCard {
    public TaplusRecommendExpandedCard(Context context) {
        this(context, null);
    }

    public TaplusRecommendExpandedCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusRecommendExpandedCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundResource(R.drawable.card_bg_taplus_expanded);
        // Inflation must come before the findViewById calls below, which only find views inside
        // the inflated layout.
        mInflate.inflate(R.layout.card_view_taplus_recommend_expanded, this);
        int paddingPixels = getContext().getResources().getDimensionPixelSize(R.dimen.size_40);
        this.setPadding(paddingPixels, 0, paddingPixels, 0);
        mRecommendIcon = findViewById(R.id.expanded_recommend_icon);
        mRecommendIcon.setRadius(40);

        mRecommendTitle = findViewById(R.id.expanded_recommend_title);
        mRecommendAbstract = findViewById(R.id.expanded_recommend_abstract);
    }

    /**
     * Width is match-parent for total 1, the count_2 width for 2, and the count_3 width for
     * anything else. The first card takes the edge margin at its start and the last at its end,
     * while other sides take the item margin. Example: total 3, position 1 gives the count_3 width
     * with item margins on both sides; total 1, position 0 gives edge margins on both sides.
     */
    public void updateLayoutWidth (int position, int total) {
        int cardWidth;
        if (total == 1) {
            cardWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (total == 2) {
            cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.expanded_card_width_count_2);
        } else {
            cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.expanded_card_width_count_3);
        }
        RelativeLayout.LayoutParams CardLayoutParams = new RelativeLayout.LayoutParams(
                cardWidth, getContext().getResources().getDimensionPixelSize(R.dimen.expanded_card_height));

        int itemMargin = getContext().getResources().getDimensionPixelSize(R.dimen.view_dimen_15);
        int edgeMargin = getContext().getResources().getDimensionPixelSize(R.dimen.expanded_card_margin);

        CardLayoutParams.setMarginStart(position == 0 ? edgeMargin : itemMargin);
        CardLayoutParams.setMarginEnd(position == total - 1 ? edgeMargin : itemMargin);
        setLayoutParams(CardLayoutParams);
    }
}
