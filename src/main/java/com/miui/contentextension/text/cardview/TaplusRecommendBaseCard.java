/*
 * Fills a recommendation card's icon, title and abstract line from one of three sources: a text
 * recommendation, a recognized entity or a target device. Each bind method first blanks all three
 * views through clearCardData and returns early on null input, so a reused card shows no stale
 * text or icon. Entity and device binding each pair one lookup for the drawable with one for the
 * string resource, both keyed on the same class string or type number.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miui.contentextension.R;
import com.miui.contentextension.clipboard.model.DeviceInfo;
import com.miui.contentextension.data.recognition.Entity;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.data.recognition.TextRecommendationUtils;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.DarkModeUtil;
import com.miui.contentextension.view.SourceIcon;

import java.util.List;

public class TaplusRecommendBaseCard extends RelativeLayout implements ITaplusCardView {
    protected LayoutInflater mInflate;

    /**
     * These three views are not assigned here; each subclass constructor must set them from its
     * inflated layout before any bind or clear call, or those calls dereference null.
     */
    protected SourceIcon mRecommendIcon;
    protected TextView mRecommendTitle;
    protected TextView mRecommendAbstract;

    public TaplusRecommendBaseCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflater exists before the subclass constructor body runs, which uses it to inflate
        // its layout into this card.
        mInflate = LayoutInflater.from(context);
    }

    /**
     * Resets content only, not the abstract's visibility, so a null bind leaves whatever
     * visibility the previous bind set.
     */
    private void clearCardData() {
        mRecommendIcon.clearIcon();
        mRecommendTitle.setText("");
        mRecommendAbstract.setText("");
    }

    public SourceIcon getSourceIcon() {
        return mRecommendIcon;
    }

    /**
     * The abstract becomes the subtitles joined by " | ", each subtitle colored from its own color
     * string (the dark variant in dark mode) and each separator in the shared subtitle color.
     */
    public void bindRecommendInfo(TextRecommendationInfo info) {
        clearCardData();
        if (info == null) return;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        List<TextRecommendationInfo.SubTitle> subTitles = info.getSubTitle();
        int subtitleCount = subTitles.size();
        for (int index = 0; index < subtitleCount; index++) {
            String subtitle = subTitles.get(index).getTitle();
            // An empty subtitle adds no text and no separator but sets the abstract's weight to 0;
            // the cast requires the abstract's parent to be a LinearLayout.
            if (TextUtils.isEmpty(subtitle)) {
                LinearLayout.LayoutParams abstractLp = (LinearLayout.LayoutParams)
                        mRecommendAbstract.getLayoutParams();
                abstractLp.weight = 0;
                continue;
            }

            // Example: subtitles "A" and "B" give "A | B", with span 0-1 in A's color, 1-4 in the
            // subtitle color and 4-5 in B's color.
            int beginIndex = builder.length();
            builder.append(subtitle);
            String subTitleColor = DarkModeUtil.isDarkMode() ?
                    subTitles.get(index).getDarkColor() : subTitles.get(index).getColor();
            builder.setSpan(new ForegroundColorSpan(getColor(subTitleColor, getContext())), beginIndex,
                    builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A separator is appended only after indexes other than the last, so no bar trails the
            // final subtitle.
            if (index < subtitleCount - 1) {
                beginIndex = builder.length();
                builder.append(" | ");
                builder.setSpan(new ForegroundColorSpan(getContext().getResources()
                                .getColor(R.color.color_card_subtitle)), beginIndex, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        mRecommendTitle.setText(info.getTitle());

        // use local source icons for recommendations that have specific categories
        int localRes = TextRecommendationUtils.getLocalCatRes(info.getCategory(), info.getTitle());
        // A positive resource id means the category has a bundled icon; otherwise the icon
        // supplied with the recommendation is loaded.
        if (localRes > 0) {
            mRecommendIcon.loadIcon(ContextCompat.getDrawable(getContext(), localRes), "");
        } else {
            mRecommendIcon.loadIcon(info.getSourceIcon(), "");
        }

        // Visibility depends on the list size, not on the built text, so a list holding only empty
        // subtitles still shows the abstract with empty text.
        if (subTitles.isEmpty()) {
            mRecommendAbstract.setVisibility(View.GONE);
        } else {
            mRecommendAbstract.setVisibility(View.VISIBLE);
            mRecommendAbstract.setText(builder);
        }
    }

    /**
     * The title is the service's current clipboard text, while the icon and abstract come from the
     * entity class via getNerDrawable and getNerContent.
     */
    public void bindNerInfo(Entity entity) {
        clearCardData();
        if (entity == null) return;

        mRecommendTitle.setText(TextContentExtensionService.getClipboardContent());
        mRecommendAbstract.setVisibility(View.VISIBLE);
        mRecommendIcon.loadIcon(ContextCompat.getDrawable(getContext(), getNerDrawable(entity)), "");
        mRecommendAbstract.setText(getNerContent(entity));
    }

    /**
     * Maps the classes "URL", "TEL", "LOC" and "MAIL" to drawables, any other class to -1; the
     * literal is the receiver of equals, so a null class simply matches nothing.
     */
    private int getNerDrawable(Entity entity) {
        int appDrawable = -1;
        String entityClass = entity.getEntityClass();
        if ("URL".equals(entityClass)) {
            appDrawable = R.drawable.icon_browser;
        } else if ("TEL".equals(entityClass)) {
            appDrawable = R.drawable.icon_tel;
        } else if ("LOC".equals(entityClass)) {
            appDrawable = R.drawable.icon_map;
        } else if ("MAIL".equals(entityClass)) {
            appDrawable = R.drawable.icon_email;
        }

        return appDrawable;
    }

    /**
     * Uses the same four classes as getNerDrawable, mapped to action strings with -1 otherwise, so
     * the two lookups must be changed together.
     */
    private int getNerContent(Entity entity) {
        int appContent = -1;
        String entityClass = entity.getEntityClass();
        if ("URL".equals(entityClass)) {
            appContent = R.string.open_browser;
        } else if ("TEL".equals(entityClass)) {
            appContent = R.string.open_phone;
        } else if ("LOC".equals(entityClass)) {
            appContent = R.string.open_map;
        } else if ("MAIL".equals(entityClass)) {
            appContent = R.string.open_email;
        }

        return appContent;
    }

    /**
     * The title is a type-specific "send to" string and the abstract is the device's name.
     */
    public void bindDeviceInfo(DeviceInfo deviceInfo) {
        clearCardData();
        if (deviceInfo == null) return;

        mRecommendTitle.setText(getDeviceContent(deviceInfo));
        mRecommendAbstract.setVisibility(View.VISIBLE);
        mRecommendIcon.loadIcon(ContextCompat.getDrawable(getContext(), getDeviceDrawable(deviceInfo)), "");
        mRecommendAbstract.setText(deviceInfo.getDeviceName());
    }

    // device types: 1 phone, 2 pad, 3 windows, 4 car
    private int getDeviceDrawable(DeviceInfo deviceInfo) {
        int appDrawable = -1;
        int deviceType = deviceInfo.getDeviceType();
        if (1 == deviceType) {
            appDrawable = R.drawable.icon_phone;
        } else if (2 == deviceType) {
            appDrawable = R.drawable.icon_pad;
        } else if (3 == deviceType) {
            appDrawable = R.drawable.icon_pc;
        } else if (4 == deviceType) {
            appDrawable = R.drawable.icon_car;
        }

        return appDrawable;
    }

    /**
     * Mirrors getDeviceDrawable for types 1 to 4 with -1 otherwise; keep both in step.
     */
    private int getDeviceContent(DeviceInfo deviceInfo) {
        int appContent = -1;
        int deviceType = deviceInfo.getDeviceType();
        if (1 == deviceType) {
            appContent = R.string.send_to_phone;
        } else if (2 == deviceType) {
            appContent = R.string.send_to_pad;
        } else if (3 == deviceType) {
            appContent = R.string.send_to_windows;
        } else if (4 == deviceType) {
            appContent = R.string.send_to_car;
        }

        return appContent;
    }

    /**
     * Accepts whatever Color.parseColor accepts, such as "#FF0000"; any exception falls back to
     * the shared subtitle color, so a malformed color string still renders.
     */
    private int getColor(String color, Context context) {
        int r;
        try {
            r = Color.parseColor(color);
        } catch (Exception exception) {
            r = context.getResources().getColor(R.color.color_card_subtitle);
        }
        return r;
    }
}
