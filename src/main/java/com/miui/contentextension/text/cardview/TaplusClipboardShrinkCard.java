/*
 * Compact card built from the clipboard-shrink layout, showing one icon and one line of text that
 * callers fill in through the setters or edit directly through the returned views.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;

public class TaplusClipboardShrinkCard extends LinearLayout implements ITaplusCardView {

    private ImageView mRecognitionIcon;
    private TextView mRecognitionText;

    /**
     * Integer tag set by the caller; this class only stores and returns it, and nothing here uses
     * it for layout or behaviour.
     */
    private int mType;

    public TaplusClipboardShrinkCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusClipboardShrinkCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout's views to this LinearLayout, so the
        // findViewById calls below have to come after it.
        LayoutInflater.from(context).inflate(R.layout.card_view_taplus_clipboard_shrink, this);

        mRecognitionIcon = findViewById(R.id.taplus_recognition_icon);
        mRecognitionText = findViewById(R.id.taplus_recognition_text);
    }

    public void setRecognitionIcon(int res) {
        mRecognitionIcon.setImageResource(res);
    }

    public void setRecognitionText(String text) {
        mRecognitionText.setText(text);
    }

    public ImageView getRecognitionIcon() {
        return mRecognitionIcon;
    }

    public TextView getRecognitionText() {
        return mRecognitionText;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
