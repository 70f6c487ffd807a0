/*
 * Lets the user edit clipboard text passed in the clipboard_data extra and, on confirmation,
 * writes the result back as the primary clip. onCreate builds the action bar with done and cancel
 * icons before inflating the layout, then fills the editor. A click on either icon only records
 * the choice and finishes the activity. The clipboard write happens later, in onDestroy, when
 * mIsClickYes is true. Icons are tinted white when system night mode is on.
 */
package com.miui.contentextension.clipboard;

import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.miui.contentextension.BaseActivity;
import com.miui.contentextension.R;
import com.miui.contentextension.utils.FolderScreenUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiuiPadUtils;
import com.miui.contentextension.utils.ToastUtils;

import miuix.appcompat.app.ActionBar;

public class EditActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "Taplus.EditActivity";

    protected ImageView mEndView;
    protected ImageView mCancel;

    /**
     * Set to true only by a done click with non-blank text, and read in onDestroy to decide
     * whether to write the clipboard. A back press or cancel leaves the clipboard untouched.
     */
    private boolean mIsClickYes = false;

    /**
     * Cached night-mode state: -1 means not yet read, 1 means dark and 0 means light. It stays -1
     * if UiModeManager is unavailable, so the lookup repeats on the next call.
     */
    private int mDarkModeEnable = -1;
    private EditText mEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar();
        setContentView(R.layout.edit_clipboard);
        initView();
    }

    private void initView() {
        mEditText = findViewById(R.id.clipboard_edit);
        // A missing extra gives null, which leaves the editor empty.
        String text = getIntent().getStringExtra("clipboard_data");
        mEditText.setText(text);

        // move cursor to end
        mEditText.setSelection(mEditText.length());
    }

    private void setActionBar() {
        ActionBar actionBar = getAppCompatActionBar();
        if (null != actionBar) {
            // This result is only logged; the layout does not change with it.
            boolean isBigScreen = isSplitModeEnabled();
            LogUtils.i(TAG, "J18 adapter title -- is big Screen:" + isBigScreen + "-is split screen："+MiuiPadUtils.isTabletSpitModel(this));
            // The bar is collapsed, cannot be resized and has no up arrow, so the start and end
            // views are its only controls.
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.edit_clipboard_title);

            mEndView = new ImageView(this);
            mEndView.setContentDescription(getString(android.R.string.ok));
            // The same wrap-content params object is reused for both icons.
            ViewGroup.LayoutParams customViewLp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mEndView.setLayoutParams(customViewLp);
            Drawable drawable = getDayNightDrawable(this,R.drawable.miuix_appcompat_action_mode_immersion_done_light, isDarkModeEnable());
            mEndView.setImageDrawable(drawable);
            actionBar.setEndView(mEndView);
            mEndView.setOnClickListener(this);

            mCancel = new ImageView(this);
            mCancel.setContentDescription(getString(android.R.string.cancel));
            mCancel.setLayoutParams(customViewLp);
            Drawable drawableCancel = getDayNightDrawable(this, R.drawable.miuix_appcompat_action_mode_immersion_close_light , isDarkModeEnable());
            mCancel.setImageDrawable(drawableCancel);
            actionBar.setStartView(mCancel);
            mCancel.setOnClickListener(this);
        }
    }

    protected boolean isSplitModeEnabled(){
        return FolderScreenUtils.isSplitModeEnabled(this);
    }

    public boolean isDarkModeEnable() {
        if (mDarkModeEnable == -1) {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (null != uiModeManager) {
                // Night mode value 2 is UiModeManager.MODE_NIGHT_YES; auto and no both count as
                // light.
                mDarkModeEnable  = (uiModeManager.getNightMode() == 2) ? 1 : 0;
            }
        }
        return (mDarkModeEnable == 1);
    }

    public static Drawable getDayNightDrawable(Context mContext, int res, boolean isSupportDarkUi){
        // The white tint is applied only in dark mode and only when the resource resolved to a
        // drawable.
        Drawable drawable = mContext.getDrawable(res);
        if (isSupportDarkUi && drawable!=null){
            drawable.setTint(Color.WHITE);
        }
        return drawable;
    }

    @Override
    public void onClick(View v) {
        if (v == mEndView) {//save text
            Editable finalText = mEditText.getText();
            // Null, empty or whitespace-only text shows a hint and keeps the activity open, so the
            // clipboard is never set to blank text from here.
            if (TextUtils.isEmpty(finalText) || TextUtils.getTrimmedLength(finalText) == 0) {
                ToastUtils.showToast(this, R.string.edit_text_empty_hint);
                return;
            }

            ToastUtils.showToast(this, R.string.clipboard_already_update);
            mIsClickYes = true;
        } else if (v == mCancel) {
            mIsClickYes = false;
        }
        finish();
    }

    /**
     * 编辑剪切板完成，点击保存，将剪切板更新
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy clickYes: " + mIsClickYes);
        // The write happens at teardown, so it uses whatever the editor holds when the activity is
        // destroyed.
        if (mIsClickYes) {
            writeClipboard(mEditText.getText());
        }
    }

    private void writeClipboard(CharSequence sequence) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                LogUtils.e(TAG, "writeClipboard: ClipboardManager is null");
                return;
            }
            ClipData.Item item = new ClipData.Item(sequence);
            // The contentextension label and the clipboard=true extra mark the clip as written by
            // this activity.
            ClipDescription description = new ClipDescription("contentextension" ,
                    new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN});
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putBoolean("clipboard", true);
            description.setExtras(persistableBundle);
            ClipData data = new ClipData(description, item);
            clipboardManager.setPrimaryClip(data);
        } catch (Exception e) {
            // Any failure is only logged; by this point the user has already seen the update
            // toast.
            LogUtils.e(TAG, "writeClipboard：" + e.getMessage());
        }
    }
}
