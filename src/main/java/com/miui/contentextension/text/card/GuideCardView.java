/*
 * Card that shows privacy guide text, read as HTML from an assets file, with close and open
 * actions reported as onCancel and onConfirm. After inflation the HTML is parsed with a custom li
 * handler. Each URLSpan in the result is then replaced by a CustomUrlSpanGuide over the same
 * range, so taps on links go through that span class.
 */
package com.miui.contentextension.text.card;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.view.CustomUrlSpanGuide;

import org.xml.sax.XMLReader;

public class GuideCardView extends LinearLayout {

    private static final String TAG = "GuideCardView";

    private TextView mTvContent;
    private ImageView mIvClose;
    private Context mContext;
    /**
     * This is the card's own listener type, not View.OnClickListener. Taps on close and open are
     * ignored until setListener supplies one.
     */
    private OnClickListener mListener;

    public GuideCardView(Context context) {
        this(context, null);
    }

    public GuideCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context.getApplicationContext();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTvContent = (TextView) findViewById(R.id.tv_guide_content);
        // The asset file name comes from a string resource, and the file's content is parsed as
        // HTML.
        String data = FileUtils.readFileFromAssets(mContext, getResources().getString(R.string.file_privacy_guide));
        mTvContent.setText(Html.fromHtml(data, null, new UlTagHandler()));
        // LinkMovementMethod lets the link spans receive taps.
        mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = mTvContent.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable span= (Spannable) mTvContent.getText();
            URLSpan[] urlSpans = span.getSpans(0, end, URLSpan.class);
            // The copy has all of its spans cleared, so only the replacement link spans are added
            // back. Any styling spans produced from the HTML are dropped as well.
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.clearSpans();
            for (URLSpan urlSpan: urlSpans) {
                CustomUrlSpanGuide customUrl = new CustomUrlSpanGuide(mContext, urlSpan.getURL());
                // The start and end are read from the original spannable, whose character
                // positions match the copy.
                ssb.setSpan(customUrl, span.getSpanStart(urlSpan), span.getSpanEnd(urlSpan),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mTvContent.setText(ssb);
        }
        mIvClose = (ImageView) findViewById(R.id.iv_guide_close);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
        View open = findViewById(R.id.tv_guide_open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onConfirm();
                }
            }
        });
    }

    public interface OnClickListener {
        void onCancel();
        void onConfirm();
    }

    public void setListener(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Appends a bullet when an li tag opens and two newlines when it closes, and ignores every
     * other tag. For example, <li>A</li><li>B</li> yields "•A\n\n•B\n\n".
     */
    public class UlTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            LogUtils.i(TAG, "handleTag tag = " + tag + ", opening = " + opening);
            if (tag.equals("li")) {
                if (opening) {
                    output.append("•");
                } else {
                    output.append("\n\n");
                }
            }
        }
    }
}
