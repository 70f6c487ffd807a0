/*
 * Collects a free-text feedback message and submits it once the user confirms in a dialog. The
 * text watcher stores the trimmed input in mFeedbackDetail and enables the submit button only
 * while that text is non-empty. A button click hides the keyboard and opens the confirmation
 * dialog. Its positive button hands the stored text to FeedBackUtils with this activity as the
 * listener. A successful submit shows a toast and closes the screen; a failed one is only logged.
 */
package com.miui.contentextension.text.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.utils.FeedBackUtils;
import com.miui.contentextension.utils.ToastUtils;

import miui.R$style;
import miui.app.Activity;
import miui.app.AlertDialog;

public class FeedBackDetailActivity extends Activity implements View.OnClickListener, FeedBackUtils.OnSubmitListener {
    public static final String TAG = "Content.FeedBackDetailActivity";
    private EditText mDetailEditText;
    private Button mFeedbackBtn;
    /**
     * Holds the trimmed text last seen by the watcher, or an empty string for blank input; this is
     * the value that gets submitted.
     */
    private String mFeedbackDetail;
    private final TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String input = s.toString().trim();
            // Whitespace-only input such as "   " trims to an empty string and disables the
            // button, so a blank message cannot be sent through it.
            if (TextUtils.isEmpty(input)) {
                FeedBackDetailActivity.this.mFeedbackDetail = "";
                FeedBackDetailActivity.this.mFeedbackBtn.setEnabled(false);
                return;
            }
            FeedBackDetailActivity.this.mFeedbackDetail = input;
            FeedBackDetailActivity.this.mFeedbackBtn.setEnabled(true);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the App singleton; onDestroy reports the matching removal.
        App.getInstance().onActivityCreated(this);
        setContentView(R.layout.layout_settings_feedback);
        initView();
    }

    private void initView() {
        this.mDetailEditText = (EditText) findViewById(R.id.feedback_detail);
        this.mFeedbackBtn = (Button) findViewById(R.id.feedback_btn);
        this.mDetailEditText.addTextChangedListener(this.mTextWatcher);
        // The button starts disabled because the field is empty until the watcher first fires.
        this.mFeedbackBtn.setEnabled(false);
        this.mFeedbackBtn.setOnClickListener(this);
    }

    public void onClick(View view) {
        if (view == this.mFeedbackBtn) {
            hideSoftKeyBoard();
            showDialog();
        }
    }

    private void showDialog() {
        TextView messageTv = new TextView(this);
        messageTv.setGravity(17);
        messageTv.setText(R.string.feedback_submit_content);
        messageTv.setTextAppearance(this, R$style.TextAppearance_Widget_Button);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feedback_submit_title);
        builder.setView(messageTv);
        builder.setPositiveButton(R.string.feedback_submit_allow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads mFeedbackDetail when the user confirms, so the text sent is the text at
                // that moment; the outcome returns through onSubmitSuccessed or onSubmitFailed.
                FeedBackUtils.submitFeedBackWithAnsycTask(FeedBackDetailActivity.this.getApplicationContext(), FeedBackDetailActivity.this.getString(R.string.feedback_other), FeedBackDetailActivity.this.mFeedbackDetail, FeedBackDetailActivity.this);
            }
        });
        builder.setNegativeButton(R.string.feedback_submit_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().onActivityDestroy(this);
        FeedBackUtils.onDestroy();
    }

    public void onSubmitSuccessed() {
        ToastUtils.showToast(getApplicationContext(), getString(R.string.feedback_submit_success));
        // The screen closes only on success; after a failure it stays open with the typed text, so
        // the user can try again.
        finish();
    }

    public void onSubmitFailed() {
        Log.i(TAG, "feedback submit failed!");
    }

    private void hideSoftKeyBoard() {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(this.mDetailEditText.getWindowToken(), 0);
    }
}
