/*
 * Supplies the cards for ThumbnailScreen: one detail card per item in mList, followed by special
 * cards whose presence depends on readiness flags held by the superclass. getCount adds up cards
 * from those flags, getItemViewType maps each position to one of five card kinds, and getView
 * builds or reuses the matching view, stamps it with its position and routes its clicks to
 * onClick. Clicks open a recommendation directly or pass the position to the service's detail
 * screen. Counting, view kinds, clicks and icon loading all read the same flags and list, so these
 * must not change between related calls.
 */
package com.miui.contentextension.text;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiStatUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.Utilities;
import com.miui.contentextension.view.SourceIcon;
import com.miui.contentextension.view.ThumbnailScreenAdapter;

import java.util.ArrayList;

public class ThumbnailViewAdapter extends ThumbnailScreenAdapter implements View.OnClickListener, RecommendationMonitor.OnSegmentReadyListener, RecommendationMonitor.OnDetailReadyListener {
    /**
     * This and mNoResultThumbnailView are single cached instances, created together by
     * createAdditionalThumbnailView and handed out again on every getView for their card kind.
     */
    private FrameLayout mAdditionalThumbnailView;
    /**
     * Rebuilt from the title each time a detail card is filled.
     */
    private StringBuilder mContentDescription;
    /**
     * Recommendation items; positions below its size are detail cards.
     */
    private ArrayList<TextRecommendationInfo> mList;
    private FrameLayout mNoResultThumbnailView;

    protected View inflateThumbnailView() {
        LogUtils.debugView("ThumbnailViewAdapter", "inflate thumbnail view");
        View view = mInflater.inflate(R.layout.thumbnail_view_detail_content, null);
        // The rounded background applies only when the view inflated and
        // DeviceConfig.isFullViewDisplay is true.
        if (!(view == null || !DeviceConfig.isFullViewDisplay(mContext))) {
            view.setBackgroundResource(R.drawable.thumbnail_bg_corner);
        }
        return view;
    }

    private View getAdditionalThumbnailView() {
        // Creating this view recreates the no-result view as well, so a cached no-result instance
        // is replaced at the same time.
        if (mAdditionalThumbnailView == null) {
            createAdditionalThumbnailView();
        }

        ImageView imageView = (ImageView) mAdditionalThumbnailView.findViewById(R.id.segment_icon);
        // In image mode the card shows the image icon and announces the image title to
        // accessibility; otherwise it gets the segment icon and title.
        if (mImageReady) {
            imageView.setImageResource(R.drawable.ic_title_image);
            mAdditionalThumbnailView.setContentDescription(
                    mContext.getResources().getString(R.string.image_manage_title));
        } else {
            Utilities.setupSegmentIcon(mService, imageView);
            mAdditionalThumbnailView.setContentDescription(
                    mContext.getResources().getString(R.string.segment_title));
        }

        return mAdditionalThumbnailView;
    }

    private View getNoRecommendationView() {
        if (mNoResultThumbnailView == null) {
            createAdditionalThumbnailView();
        }
        ImageView icon = mNoResultThumbnailView.findViewById(R.id.segment_icon);
        TextView title = mNoResultThumbnailView.findViewById(R.id.segment_title);
        // Unlike the additional card, this card shows its title as visible text instead of only a
        // content description.
        title.setVisibility(View.VISIBLE);
        if (mImageReady) {
            icon.setImageResource(R.drawable.ic_title_image);
            title.setText(R.string.image_manage_title);
        } else {
            title.setText(R.string.segment_title);
            Utilities.setupSegmentIcon(mService, icon);
        }
        return mNoResultThumbnailView;
    }

    private void createAdditionalThumbnailView() {
        LogUtils.debugView("ThumbnailViewAdapter", "recreate segment thumbnail view");
        mAdditionalThumbnailView = (FrameLayout) mInflater.inflate(R.layout.thumbnail_view_additional, null);
        View additionalMoreSettingsBtn = mAdditionalThumbnailView.findViewById(R.id.more_settings);
        additionalMoreSettingsBtn.setTag("more_settings");
        additionalMoreSettingsBtn.setOnClickListener(this);
        additionalMoreSettingsBtn.setContentDescription(mContext.getResources().getString(R.string.content_description_more_settings));

        // The no-result card reuses the additional layout but resizes its detail area to the
        // no-result dimensions; both copies get a more-settings button tagged with the String that
        // onClick checks for.
        mNoResultThumbnailView = (FrameLayout) mInflater.inflate(R.layout.thumbnail_view_additional, null);
        LinearLayout segmentDetail = (LinearLayout) mNoResultThumbnailView.findViewById(R.id.segment_detail);
        ViewGroup.LayoutParams params = segmentDetail.getLayoutParams();
        params.width = mContext.getResources().getDimensionPixelSize(R.dimen.recommendation_no_result_width);
        params.height = mContext.getResources().getDimensionPixelSize(R.dimen.recommendation_no_result_height);
        segmentDetail.setLayoutParams(params);
        View noResultMoreSettingsBtn = mNoResultThumbnailView.findViewById(R.id.more_settings);
        noResultMoreSettingsBtn.setTag("more_settings");
        noResultMoreSettingsBtn.setOnClickListener(this);
        noResultMoreSettingsBtn.setContentDescription(mContext.getResources().getString(R.string.content_description_more_settings));
        if (DeviceConfig.isFullViewDisplay(mContext)) {
            mAdditionalThumbnailView.setBackgroundResource(R.drawable.thumbnail_bg_corner);
            mNoResultThumbnailView.setBackgroundResource(R.drawable.thumbnail_bg_corner);
        }
    }

    /**
     * Detail items count only once mRecommendationReady is set, and segment and image add one card
     * each: 3 ready items with both flags set give 5. mBusinessCardReady adds no card of its own
     * here.
     */
    public int getCount() {
        int i = 0;
        if (mRecommendationReady) {
            i = 0 + mList.size();
        }
        if (mSegmentReady) {
            i++;
        }
        if (mImageReady) {
            return i + 1;
        }
        return i;
    }

    /**
     * Kinds are 0 detail, 1 image-to-text, 2 additional, 3 no-result, 4 business card, with
     * branches tested in order. With 3 items and both segment and image ready, count 5 maps
     * position 3 to 1, position 4 to 2, and positions 0 to 2 to 0. Business card plus image makes
     * the second-last card kind 4. Image alone or segment alone give kind 3 everywhere when the
     * list is empty, else kind 2 for the last card; with neither, every position is kind 3.
     */
    public int getItemViewType(int position) {
        if (mSegmentReady && mImageReady) {
            return position == getCount() - 2 ? 1 : position == getCount() - 1 ? 2 : 0;
        } else if (mBusinessCardReady && mImageReady) {
            return position == getCount() - 2 ? 4 : position == getCount() - 1 ? 2 : 0;
        } else if (mImageReady) {
            return mList.size() == 0 ? 3 : position == getCount() - 1 ? 2 : 0;
        } else if (!mSegmentReady) {
            return 3;
        } else {
            return mList.size() == 0 ? 3 : position == getCount() - 1 ? 2 : 0;
        }
    }

    /**
     * Positions past the list, which belong to special cards, give null.
     */
    public TextRecommendationInfo getRecommendationInfo(int position) {
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        }
        return null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtils.debugView("ThumbnailViewAdapter", "get view " + position + "," + mRecommendationReady + "," + mImageReady + "," + mSegmentReady + "," + mList.size());
        View thumbnailView = null;
        switch (getItemViewType(position)) {
            case 0:
                thumbnailView = initDetailView(position);
                break;
            case 1:
                thumbnailView = initOcrView();
                break;
            case 2:
                thumbnailView = getAdditionalThumbnailView();
                break;
            case 3:
                thumbnailView = getNoRecommendationView();
                break;
            case 4:
                thumbnailView = initBusinessCardView();
                break;
        }

        // Building the last card triggers the superclass startLoading.
        if (position == getCount() - 1) {
            startLoading();
        }

        // The Integer position tag is what onClick reads back; the transform resets undo any
        // leftover translation or scale on views handed out again, such as the cached additional
        // and no-result cards.
        thumbnailView.setTag(position);
        thumbnailView.setOnClickListener(this);
        thumbnailView.setVisibility(View.VISIBLE);
        thumbnailView.setTranslationX(0);
        thumbnailView.setTranslationY(0);
        thumbnailView.setScaleX(1.0f);
        return thumbnailView;
    }

    private View initDetailView(int position) {
        // The result view comes from the superclass per position; only its title and the
        // description's accessibility text are filled here.
        View resultView = getResultView(position);
        TextRecommendationInfo recommendationInfo = mList.get(position);
        // An item without a detail URL yields the unfilled result view here.
        if (TextUtils.isEmpty(recommendationInfo.getDetailUrl())) {
            return resultView;
        }

        TextView title = (TextView) resultView.findViewById(R.id.recommendation_title);
        title.setText(recommendationInfo.getTitle());
        LinearLayout descriptionLayout = (LinearLayout) resultView.findViewById(R.id.description);
        // The dimension is read in pixels, so the size is set in pixel units to avoid a second
        // density scaling.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.thumbnail_title));
        mContentDescription = new StringBuilder().append(recommendationInfo.getTitle());
        descriptionLayout.setContentDescription(mContentDescription.toString());

        return resultView;
    }

    private View initOcrView() {
        View view = inflateThumbnailView();
        // Image-to-text and business card views are inflated fresh on each call, and both take
        // their text from the service's current passage.
        SourceIcon sourceIcon = view.findViewById(R.id.src_icon_card);
        sourceIcon.setImageResource(R.drawable.ic_image_to_text);
        TextView title = view.findViewById(R.id.recommendation_title);
        title.setText(R.string.image_to_text);
        LinearLayout layout = view.findViewById(R.id.description);
        TextView description = new TextView(mContext);
        description.setText(TextContentExtensionService.getPassage());
        description.setMaxEms(15);
        initDescriptionTextView(description, layout);
        return view;
    }

    private View initBusinessCardView() {
        View view = inflateThumbnailView();
        SourceIcon sourceIcon = view.findViewById(R.id.src_icon_card);
        sourceIcon.setImageResource(R.drawable.ic_business_card);
        TextView title = view.findViewById(R.id.recommendation_title);
        title.setText(TextContentExtensionService.getPassage());
        LinearLayout layout = view.findViewById(R.id.description);
        TextView description = new TextView(mContext);
        description.setText(R.string.card_view_business_title);
        initDescriptionTextView(description, layout);
        return view;
    }

    private void initDescriptionTextView(TextView description, LinearLayout layout) {
        description.setTextAppearance(mContext, R.style.ThumbnailDescriptionStyle);
        // The first description item gets no left padding
        description.setPadding(layout.getChildCount() == 0 ? 0 : 12, 0, 12, 0);
        description.setMaxLines(1);
        description.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(description);
    }

    /**
     * A String tag marks a more-settings button and gives position -1. An Integer tag below the
     * list size is a recommendation: url items open directly when the browser setting is on, goods
     * items when the app setting is on, and anything else, or a setting that is off, goes to the
     * detail screen. Larger tags are special cards and always go to the detail screen.
     */
    public void onClick(View view) {
        int position;
        LogUtils.debugView("ThumbnailViewAdapter", "on thumbnail view clicked");
        if (view.getTag() instanceof String && "more_settings".equals((String) view.getTag())) {
            mService.onMoreSettingsBtnClicked();
            position = -1;
        } else if ((Integer) view.getTag() < mList.size()) {
            position = (Integer) view.getTag();
            TextRecommendationInfo extraInfo = mList.get(position);
            boolean directlyOpenUrls = false;
            if ("url".equals(extraInfo.getCategory())) {
                directlyOpenUrls = TaplusSettingUtils.getTaplusSetting(mContext, "key_open_with_browser_directly", false);
            } else if ("goods".equals(extraInfo.getCategory())) {
                directlyOpenUrls = TaplusSettingUtils.getTaplusSetting(mContext, "key_open_with_app_directly", false);
            }

            if (directlyOpenUrls) {
                openDirectly(extraInfo);
            } else {
                mService.showDetailScreen(true, position);
            }
        } else {
            position = (Integer) view.getTag();
            mService.showDetailScreen(true, position);
        }

        // The recorded statistic depends on the card kind at the position, and position -1 is
        // classified by getItemViewType like any other index. Additional and no-result cards
        // record an image or word entry depending on mImageReady; every other kind records a card
        // click.
        boolean isFromAdditionView = getItemViewType(position) == 2
                || getItemViewType(position) == 3;
        if (!isFromAdditionView) {
            if (position >= 0 && mList != null) {
                mList.size();
            }
            MiStatUtils.recordTaplusCardClick(mContext, this, position);
            return;
        }
        if (mImageReady) {
            MiStatUtils.recordTaplusImageClick(mContext);
            MiStatUtils.recordImageManageEnter(mContext, "click");
        } else {
            // The flag tells whether the word card is the only card.
            MiStatUtils.recordTaplusWordClick(mContext, getCount() == 1);
            MiStatUtils.recordWordChooseEnter(mContext, "click");
        }
    }

    private void openDirectly(TextRecommendationInfo recommendationInfo) {
        try {
            // A failure to build or start the intent is only printed; cancelTask runs in either
            // case.
            Intent intent = AppsUtils.generateOpenIntent(mContext, recommendationInfo);
            AppsUtils.startActivity(mContext, intent, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mService.cancelTask();
    }

    public void loadContent(int position) {
        LogUtils.debugView("ThumbnailViewAdapter", "load content " + position);
        // Only detail positions load icons, and only for result views the superclass has already
        // built.
        if (position > mList.size() - 1) {
            return;
        }

        View[] viewArr = mAllResultViews;
        if (viewArr != null && position <= viewArr.length - 1) {
            View mainView = viewArr[position];
            if (mainView != null) {
                SourceIcon sourceIcon = (SourceIcon) mainView.findViewById(R.id.src_icon_card);
                // The mask and border resources are set before the icon loads, and first is passed
                // as false so the normal icon path is taken.
                sourceIcon.setResId(R.drawable.mask, R.drawable.border);
                loadSourceIcon(sourceIcon, position, false);
                ImageView brandIcon = (ImageView) mainView.findViewById(R.id.brand_icon);
                loadBrandIcon(brandIcon, position);
            }
        }
    }

    /**
     * totalCount is the list size plus one when segment and image are both ready, and any position
     * beyond it is ignored. Example: 3 items with both flags give totalCount 4, so position 3 with
     * first set gets the image-to-text icon and position 4 the image shrink icon; with first
     * false, position 4 gets the segment icon.
     */
    @TargetApi(21)
    public void loadSourceIcon(final SourceIcon drawable, int position, boolean first) {
        LogUtils.debugView("ThumbnailViewAdapter", "load source icon, pos = " + position + ", shrink = " + first);
        int totalCount = mList.size();
        if (mSegmentReady && mImageReady) {
            totalCount++;
        }
        if (position > totalCount) {
            return;
        }
        // When shrinking, everything collapses onto the last icon
        if ((!mSegmentReady || !mImageReady) && first) {
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i);
            }
            position = mList.size();
        }
        if (position == totalCount) {
            if (first) {
                if (mImageReady) {
                    drawable.setImageDrawableAsync(mService.getResources().getDrawable(R.drawable.ic_shrink_image), true);
                } else {
                    // The text shrink icon is fetched for the display's own density.
                    drawable.setImageDrawableAsync((Drawable) mService.getResources().getDrawableForDensity(R.drawable.ic_shrink_text, (int) mService.getResources().getDisplayMetrics().densityDpi), true);
                }
            } else {
                Utilities.setupSegmentIcon(mService, drawable);
            }
        } else if (mSegmentReady && mImageReady) {
            Drawable drawable2 = mContext.getDrawable(R.drawable.ic_image_to_text);
            if (drawable2 != null && first) {
                drawable.setIcon(drawable2);
            }
        } else if (mBusinessCardReady) {
            Drawable drawable3 = mContext.getDrawable(R.drawable.ic_business_card);
            if (drawable3 != null && first) {
                drawable.setIcon(drawable3);
            }
        } else {
            mList.get(position);
        }
    }

    private void loadBrandIcon(ImageView imageView, int position) {

    }

    public void onDetailReady(ArrayList<TextRecommendationInfo> list) {
    }

    public void onSegmentReady(ArrayList<String> list, boolean hasImage) {
    }
}
