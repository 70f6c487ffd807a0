// Stand-in for the miuix UI library's alert dialog (not served by any registry), on androidx's.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * An androidx dialog whose Builder gathers the settings and applies them to a new dialog in
 * create; a choice list becomes the dialog's custom view.
 */
public class AlertDialog extends androidx.appcompat.app.AlertDialog {
    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public TextView getMessageView() {
        // androidx installs the dialog's content view during create, so before this call
        // findViewById would find no message view.
        create();
        return findViewById(android.R.id.message);
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private boolean mCancelable = true;
        private int mIconId;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;
        private CharSequence[] mItems;
        private int mCheckedItem;
        private DialogInterface.OnClickListener mItemListener;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;

        public Builder(Context context) {
            // A theme of 0 makes androidx take the dialog theme from the context's
            // alertDialogTheme attribute.
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            mContext = context;
            mTheme = theme;
        }

        public Builder setTitle(int resId) {
            return setTitle(mContext.getText(resId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(mContext.getText(resId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setIcon(int resId) {
            mIconId = resId;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(resId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(resId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            mItems = items;
            mCheckedItem = checkedItem;
            mItemListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext, mTheme);
            dialog.setTitle(mTitle);
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mIconId != 0) {
                dialog.setIcon(mIconId);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            // A click reports only the position to the item listener, with this dialog, and does
            // not close it; the checked row is set before the dialog is shown.
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(new ArrayAdapter<>(mContext,
                        android.R.layout.simple_list_item_single_choice, mItems));
                list.setItemChecked(mCheckedItem, true);
                list.setOnItemClickListener((parent, view, position, id) -> {
                    if (mItemListener != null) {
                        mItemListener.onClick(dialog, position);
                    }
                });
                dialog.setView(list);
            }
            dialog.setCancelable(mCancelable);
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
