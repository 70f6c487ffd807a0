/*
 * Shows up to three text blocks, a main text, an addition and a feedback text, in one preference
 * row. Their initial values come from layout attributes and can be replaced through the setters.
 * onCreateView inflates the row and caches its three text views in fields, and onBindView fills
 * those cached views. The fields therefore point at the most recently created row, and the binding
 * depends on onCreateView having run on this instance first.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.contentextension.R;

public class TextPreference extends Preference {

    private Context mContext;
    private CharSequence mText;
    private CharSequence mAdditionText;
    private CharSequence mFeedbackText;
    private View mContainer;
    /**
     * These refer to the children of the last row built in onCreateView, not to the view passed to
     * onBindView.
     */
    private CustomAlignTextView mTextView, mAdditionTextView, mFeedbackTextView;

    public TextPreference(Context context) {
        this(context, null);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextPreference);
        // Indices 0, 1 and 2 of the styleable hold the three texts; an absent attribute gives
        // null, which onBindView treats as empty.
        mText = a.getText(0);
        mAdditionText = a.getText(1);
        mFeedbackText = a.getText(2);
        a.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mContainer = inflater.inflate(R.layout.layout_preference_text, parent, false);
        mTextView = (CustomAlignTextView) mContainer.findViewById(R.id.text1);
        mAdditionTextView = (CustomAlignTextView) mContainer.findViewById(R.id.text2);
        mFeedbackTextView = (CustomAlignTextView) mContainer.findViewById(R.id.text3);
        return mContainer;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The horizontal padding is kept, while the top and bottom are both set from the same
        // dimension.
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingTop = mContext.getResources().getDimensionPixelOffset(
                R.dimen.preference_text_padding_top);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);

        // Each block follows the same rule: null or empty text hides its view, and any other text
        // shows it.
        if (!TextUtils.isEmpty(mText)) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(mText);
        } else {
            mTextView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mAdditionText)) {
            mAdditionTextView.setVisibility(View.VISIBLE);
            mAdditionTextView.setText(mAdditionText);
        } else {
            mAdditionTextView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mFeedbackText)) {
            mFeedbackTextView.setVisibility(View.VISIBLE);
            // The link movement method makes links inside the feedback text respond to taps.
            mFeedbackTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mFeedbackTextView.setText(mFeedbackText);
        } else {
            mFeedbackTextView.setVisibility(View.GONE);
        }
    }

    public void setText(CharSequence text) {
        // Only stored; nothing requests a rebind, so the new text appears on the next onBindView.
        mText = text;
    }

    public void setAddition(CharSequence addition) {
        mAdditionText = addition;
    }

    public void setFeedback(CharSequence feedback) {
        mFeedbackText = feedback;
    }
}
