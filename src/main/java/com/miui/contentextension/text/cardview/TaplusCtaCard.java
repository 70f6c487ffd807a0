/*
 * Consent card that shows a network-use description and a privacy line with links in a
 * capped-height scroll area, plus quit and agree buttons. Each button posts a TaplusCtaEvent on
 * the default EventBus carrying the card's hash code and the choice, false for quit and true for
 * agree. Callers should call setHashCode before the user taps, so the events and link clicks carry
 * the right identifier.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.text.TaplusCtaEvent;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.FolmeUtil;
import com.miui.contentextension.utils.SystemBarUtil;
import com.miui.contentextension.utils.TaplusLinkMovementMethod;
import com.miui.contentextension.utils.Utils;
import com.miui.contentextension.view.MaxHeightScrollView;

import org.greenrobot.eventbus.EventBus;

public class TaplusCtaCard extends LinearLayout implements ITaplusCardView {

    private TextView mCtaDes;
    private TextView mPrivacy;
    private TextView mCtaQuit;
    private TextView mCtaAgree;

    private TaplusLinkMovementMethod mMovementMethod;

    /**
     * Identifier included in every posted event so subscribers can match the decision to its
     * requester; it is 0 until setHashCode is called.
     */
    private int mHashCode;

    private MaxHeightScrollView mCtaScroll;

    public TaplusCtaCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusCtaCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.card_view_taplus_cta, this);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundResource(R.drawable.card_bg_content);

        mCtaDes = findViewById(R.id.cta_des);
        mPrivacy = findViewById(R.id.cta_agree_network_privacy);
        mMovementMethod = new TaplusLinkMovementMethod();
        // The custom movement method makes the links produced by Html.fromHtml in the privacy text
        // clickable, and it shares the hash code set later.
        mPrivacy.setMovementMethod(mMovementMethod);
        mCtaDes.setText(Html.fromHtml(getResources().getString(R.string.taplus_cta_network_des)));
        // The privacy string resource is formatted with the user-agreement and privacy URLs before
        // its HTML is parsed, so those values become the link targets.
        mPrivacy.setText(Html.fromHtml(getResources().getString(R.string.taplus_cta_agree_network_privacy, Utils.getUserAgreement(), Utils.getPrivacyUrl(false))));

        mCtaQuit = findViewById(R.id.cta_quit);
        mCtaQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TaplusCtaEvent(mHashCode, false));
            }
        });

        mCtaAgree = findViewById(R.id.cta_agree);
        mCtaAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TaplusCtaEvent(mHashCode, true));
            }
        });

        // Applies the shared tint feedback to both buttons.
        FolmeUtil.doTints(mCtaQuit, mCtaAgree);

        mCtaScroll = findViewById(R.id.cta_scroll);
        // The limit is computed once here, so a later change in screen or navigation bar size is
        // not picked up.
        mCtaScroll.setMaxHeight(getMaxHeight());
    }

    /**
     * Keeps the card and its link handler on the same identifier, so button events and link clicks
     * report the same value.
     */
    public void setHashCode(int hashCode) {
        mHashCode = hashCode;
        mMovementMethod.setHashCode(hashCode);
    }

    /**
     * For example, a real screen height of 2400 px and a 130 px navigation bar give 2400 * 0.708 -
     * 130 = 1569.2, which the int cast truncates to 1569.
     */
    private int getMaxHeight() {
        int navBarHeight = SystemBarUtil.getNavBarHeight(getContext());
        // 屏幕70.8%的高度，再减去虚拟键的高度
        return (int) (DeviceConfig.getScreenRealHeight() * 0.708f
                - navBarHeight);
    }
}
