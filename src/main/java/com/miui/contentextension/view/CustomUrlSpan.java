/*
 * A clickable text span that colors its text with the link color resource and passes clicks to an
 * optional listener. ClickableSpan's own draw state, including its underline, is applied first,
 * and then only the color is replaced, read from resources on each update.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.miui.contentextension.R;

/**
 *
 * 实现点击某一部分文字高亮、只高亮此部分文案。
 */
public class CustomUrlSpan extends ClickableSpan {
    private Context mContext;
    private OnClickListener mOnClickListener;

    public CustomUrlSpan(Context mContext, OnClickListener clickListener) {
        this.mContext = mContext;
        mOnClickListener = clickListener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(mContext.getResources().getColor(R.color.settings_feedback_link_color));
    }

    @Override
    public void onClick(View widget) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(widget);
        }
    }

    /**
     * With a null listener, clicks do nothing. CustomAlignTextView finds spans by this class and
     * draws them with its own link paint.
     */
    public interface OnClickListener {
        void onClick(View widget);
    }
}
