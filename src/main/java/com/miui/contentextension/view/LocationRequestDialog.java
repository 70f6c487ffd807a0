/*
 * Shows a location-permission dialog with agree and disagree buttons around a custom content
 * layout, and reports the outcome to an optional listener. Agreeing calls onAgreeClick and then
 * dismisses. Every dismissal that goes through the overridden dismiss calls onDismiss first, so
 * after agreeing the listener hears onAgreeClick followed by onDismiss.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.miui.contentextension.R;

import miui.app.AlertDialog;

public class LocationRequestDialog extends AlertDialog {
    private DialogListener mListener;

    public LocationRequestDialog(Context context, DialogListener listener) {
        super(context);
        // May be null; each callback checks for null before use.
        mListener = listener;
        init(context);
    }

    private void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_location, null, false);
        setView(rootView);
        setButton(BUTTON_POSITIVE, getContext().getText(R.string.dialog_location_agree), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onAgreeClick();
                        }
                        // Also fires onDismiss through the override below.
                        dismiss();
                    }
                });
        setButton(BUTTON_NEGATIVE, getContext().getText(R.string.dialog_location_disagree), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Disagreeing sends no callback of its own, so the listener only sees
                        // onDismiss.
                        dismiss();
                    }
                });
    }

    public interface DialogListener {
        void onDismiss();

        void onAgreeClick();
    }

    @Override
    public void dismiss() {
        if (mListener != null) {
            mListener.onDismiss();
        }
        super.dismiss();
    }

}
