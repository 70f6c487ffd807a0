/*
 * Asks for one runtime permission named in the permission extra and then saves an image through
 * SaveImageUtils. The normal extra picks the normal or super save path, and the bitmapWidth and
 * bitmapHeight extras give its size. If the permission is already granted, it saves and finishes
 * at once. Otherwise the result arrives in onRequestPermissionsResult, where a denial leads either
 * to a settings-prompt dialog or to a failure toast. A close-system-dialogs receiver clears the
 * text service result when Home or the gesture leaves the screen, and onStop dismisses the prompt
 * dialog.
 */
package com.miui.contentextension.setting.cta;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miui.contentextension.App;
import com.miui.contentextension.BaseActivity;
import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.FolderScreenUtils;
import com.miui.contentextension.utils.IntentUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.SaveImageUtils;
import com.miui.contentextension.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class RuntimePermissionActivity extends BaseActivity {
    private static final String TAG = "Taplus.RuntimePermissionActivity";

    private static final String ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

    private String permission;
    private AlertDialog mPermissionDialog;
    private boolean mIsTrackQuit;
    private HomeKeyEventBroadCastReceiver mReceiver;
    private boolean isNormalImage;
    private int bitmapWidth;
    private int bitmapHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null) {
            permission = intent.getStringExtra("permission");
            // Defaults when extras are absent: the normal save path and a size of 0 by 0.
            isNormalImage = intent.getBooleanExtra("normal",true);
            bitmapWidth = intent.getIntExtra("bitmapWidth",0);
            bitmapHeight = intent.getIntExtra("bitmapHeight",0);
        }

        mReceiver = new HomeKeyEventBroadCastReceiver();
        registerReceiver(mReceiver, new IntentFilter(ACTION_CLOSE_SYSTEM_DIALOGS), RECEIVER_EXPORTED);

        if(savedInstanceState == null) {
            requestPermission();
        }
    }

    private void requestPermission() {
        // With no permission named, nothing is requested or saved, and this method does not finish
        // the activity.
        if(TextUtils.isEmpty(permission)) {
            return;
        }
        // 没有权限时申请，已有权限时直接保存
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.e(TAG,"没有权限，申请权限");
            /**没有同意过该权限，就申请权限**/
            List<String> strings = new ArrayList<>();
            strings.add(permission);
            // 123 is the request code that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, strings.toArray(new String[strings.size()]), 123);
        }else {
            saveImage();
            finish();
        }
    }

    private void saveImage() {
        // The normal path passes this activity; the super path passes the application context.
        if (isNormalImage){
            LogUtils.e(TAG,"save normal Image");
            SaveImageUtils.saveNormalImage(this,bitmapWidth,bitmapHeight);
        }else{
            LogUtils.e(TAG,"save super Image");
            SaveImageUtils.saveSuperImage(App.getInstance(),bitmapWidth,bitmapHeight);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 123) {
            // An empty result array, which happens when the request is interrupted, is handled as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.e(TAG,"权限同意");
                saveImage();
                finish();
            } else {
                // The rationale check is made for the storage write permission. When it returns
                // false, the dialog that offers the app settings page is shown; when it returns
                // true, a failure toast is shown and the activity finishes.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    LogUtils.e(TAG,"提示用户为什么需要申请权限");
                    showRequestPermissionRationaleDialog();
                } else {
                    LogUtils.e(TAG,"不提示用户为什么需要申请权限");
                    showSaveFailedToast();
                    finish();
                }
            }
        }
    }

    private void showRequestPermissionRationaleDialog() {
        // The dialog cannot be cancelled, so it only closes through one of its two buttons, and
        // each button also finishes the activity.
        mPermissionDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.permission_storage_deny_title))
                .setMessage(getString(R.string.permission_storage_deny_content))
                .setCancelable(false)
                .setIcon(R.drawable.ic_storage)
                .setPositiveButton(getString(R.string.permission_storage_deny_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.e(TAG,"startApplicationDetailActivity");
                        IntentUtils.startApplicationEditorActivity(RuntimePermissionActivity.this);

                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.e(TAG,"cancel");
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        mPermissionDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here and clearing the field means this runs only once per dialog. On
        // folding-screen devices, leaving the foreground also finishes the activity.
        if(mPermissionDialog != null) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;

            if(FolderScreenUtils.isFolderScreen()) {
                LogUtils.e(TAG, "RuntimePermissionActivity onStop finish");
                finish();
            }
        }
    }

    private void showSaveFailedToast() {
        ToastUtils.showShortToast(this, R.string.image_save_failed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
    }

    private class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (reason.equals("homekey")
                            || reason.equals("fs_gesture")) {
                        TextContentExtensionService.clearResult();
                        if(!mIsTrackQuit) {
                            mIsTrackQuit = true;
                        }
                    } else if (reason.equals("recentapps")) {
                        if(!mIsTrackQuit) {
                            mIsTrackQuit = true;
                        }
                    }
                }
            }
        }
    }

}
