/*
 * Shows a consent dialog built from a custom layout, with a privacy text that holds links and
 * three buttons: agree, disagree and cancel. A click on any button fires the matching
 * DialogListener callback and then dismisses the dialog. dismiss notifies onDismiss before
 * closing, so the listener sees the button callback first and onDismiss second.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miui.contentextension.R;

import miuix.appcompat.app.AlertDialog;

public class CtaDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Required. Every click and every dismiss calls it without a null check.
     */
    private DialogListener mListener;

    public CtaDialog(Context context, DialogListener listener) {
        super(context, R.style.AlertDialog_Theme_DayNight);
        mListener = listener;
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_cta, null);
        setView(view);

        TextView privacy = view.findViewById(R.id.agree_privacy);
        String privacyText = context.getResources().getString(R.string.cta_agree_privacy);
        // Html.fromHtml turns the markup in the string resource into spans. LinkMovementMethod
        // makes the link spans respond to taps.
        privacy.setText(Html.fromHtml(privacyText));
        privacy.setMovementMethod(new LinkMovementMethod());

        View agreeView = view.findViewById(R.id.button_agree);
        agreeView.setOnClickListener(this);
        View disagreeView = view.findViewById(R.id.button_disagree);
        disagreeView.setOnClickListener(this);
        View cancelView = view.findViewById(R.id.button_cancel);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the three buttons registered in init use this listener, and dismiss runs after the
        // callback in every case.
        int id = view.getId();
        switch (id) {
            case R.id.button_agree:
                mListener.onAgreeAndUseClick();
                break;
            case R.id.button_disagree:
                mListener.onDisagreeAndUseClick();
                break;
            case R.id.button_cancel:
                mListener.onCancelClick();
                break;
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        // The listener is told before the window closes. This runs for any dismiss call, not only
        // those from the buttons.
        mListener.onDismiss();
        super.dismiss();
    }

    public interface DialogListener {
        void onAgreeAndUseClick();

        void onDisagreeAndUseClick();

        void onCancelClick();

        void onDismiss();
    }
}
