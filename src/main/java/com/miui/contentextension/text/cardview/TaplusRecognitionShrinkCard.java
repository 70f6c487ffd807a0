/*
 * Collapsed recognition card that inflates an icon and label and exposes setters and getters for
 * both. It also stores an integer type set by callers through setType and read back through
 * getType; the card itself never reads it.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;

public class TaplusRecognitionShrinkCard extends LinearLayout implements ITaplusCardView {

    /**
     * Stays 0 until setType is called.
     */
    private int mType;

    private ImageView mRecognitionIcon;
    private TextView mRecognitionText;

    /**
     * There is no single-argument constructor, so creating the card in code requires passing an
     * AttributeSet, which may be null.
     */
    public TaplusRecognitionShrinkCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusRecognitionShrinkCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.card_view_taplus_recognition_shrink, this);

        mRecognitionIcon = findViewById(R.id.taplus_recognition_icon);
        mRecognitionText = findViewById(R.id.taplus_recognition_text);
    }

    public void setRecognitionIcon(int src) {
        mRecognitionIcon.setImageResource(src);
    }

    public void setRecognitionText(int res) {
        mRecognitionText.setText(res);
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
