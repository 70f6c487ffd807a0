/*
 * Builds locale-specific privacy and agreement page addresses, and shows two chains of
 * non-cancelable consent dialogs that report choices through Listener. In the privacy-update
 * chain, agreeing records consent through PrivacyManager on the extension pool; cancelling opens a
 * revoke-tip dialog whose two buttons both end the flow. The clipboard chain follows the same
 * two-step shape but leaves recording to the listener through onAgree, and every final answer in
 * it ends with finishActivity. The dialogs render their text as HTML and make links in the message
 * tappable.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;

import com.miui.contentextension.R;
import com.miui.privacypolicy.PrivacyManager;

import java.util.Locale;

import miuix.appcompat.app.AlertDialog;

public class Utils {

    public static String getPrivacyUrl(boolean isClipboard) {
        // The locale suffix is language, underscore, country, for example en_US. A locale with no
        // country gives a trailing underscore.
        String url = ((isClipboard ? "https://privacy.vendor.example/taplus-share/" : "https://privacy.vendor.example/taplus/")
                + Locale.getDefault().getLanguage()) + "_" + Locale.getDefault().getCountry();
        LogUtils.e("Taplus.Utils", "getPrivacyUrl:" + url);
        return url;
    }

    public static String getUserAgreement() {
        // Uses the same language_country suffix as getPrivacyUrl, followed by .html.
        String url = "https://terms.vendor.example/doc/taplus/"
                + Locale.getDefault().getLanguage() + "_"
                + Locale.getDefault().getCountry() + ".html";
        LogUtils.e("Taplus.Utils", "getUserAgreement:" + url);
        return url;
    }

    public static void showPrivacyUpdateDialog(Context context, String name, String designLib, String function, String url, final Listener listener) {
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(context);
        // The function name fills the first string's placeholder and the url fills the second. The
        // package name sits between them on its own line.
        final String content1 = context.getResources().getString(R.string.privacy_update_dialog_content_1, function);
        String content2 = context.getResources().getString(R.string.privacy_update_dialog_content_2, url);
        // Setting cancelable to false means back or an outside tap cannot dismiss the dialog, so
        // one of the two buttons must be pressed.
        customBuilder
                .setTitle(R.string.privacy_update_dialog_title)
                .setMessage(Html.fromHtml(content1 + "<br>" + name + "<br>" + content2))
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.e("Taplus.Utils", "click showPrivacyUpdateDialog agree");
                        // Consent is recorded on the pool thread, while the dismiss and listener
                        // call happen at once on the UI thread without waiting for it.
                        ExtensionThreadPool.getInstance().runInBackgroud(new Runnable() {
                            public void run() {
                                PrivacyManager.privacyAgree(context, designLib, DeviceUtils.getOAID(context));
                            }
                        });
                        dialog.dismiss();
                        if (listener != null) {
                            // Both buttons of the update flow and of its revoke tip end by calling
                            // onRefusePrivacyChange on the listener.
                            listener.onRefusePrivacyChange();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.e("Taplus.Utils", "click showPrivacyUpdateDialog cancel");
                        dialog.dismiss();
                        // The argument order function, designLib matches the revoke-tip method's
                        // parameter order, which differs from this method's.
                        showPrivacyRevokeTipDialog(context, function,designLib, url,listener);
                    }
                });
        AlertDialog customDialog = customBuilder.create();
        customDialog.show();
        // Set after show so that the message view is available; LinkMovementMethod lets the links
        // in the HTML respond to taps.
        customDialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void showPrivacyRevokeTipDialog(Context context, String function, String designLib, String url, final Listener listener) {
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(context);
        customBuilder
                .setTitle(R.string.privacy_revoke_tip_dialog_title)
                .setMessage(Html.fromHtml(context.getString(R.string.privacy_revoke_tip_dialog_content, function, function, url)))
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExtensionThreadPool.getInstance().runInBackgroud(new Runnable() {
                            public void run() {
                                LogUtils.e("Taplus.Utils", "click showPrivacyRevokeTipDialog agree");
                                // Records the same consent as the update dialog's agree button.
                                // Here the log line also runs on the pool thread.
                                PrivacyManager.privacyAgree(context, designLib, DeviceUtils.getOAID(context));
                            }
                        });
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onRefusePrivacyChange();
                        }
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.e("Taplus.Utils", "click showPrivacyRevokeTipDialog exit");
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onRefusePrivacyChange();
                        }
                    }
                });
        AlertDialog customDialog = customBuilder.create();
        customDialog.show();
        customDialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void showPrivacyClipboardDialog(Context context, String name, String designLib, String function, String url, final Listener listener) {
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(context);
        final String content1 = context.getResources().getString(R.string.privacy_update_dialog_content_1, function);
        String content2 = context.getResources().getString(R.string.privacy_update_dialog_content_2, url);
        customBuilder
                .setTitle(R.string.privacy_update_dialog_title)
                .setMessage(Html.fromHtml(content1 + "<br>" + name + "<br>" + content2))
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the update dialog, no consent is recorded here; that is left to
                        // the listener's onAgree.
                        LogUtils.e("Taplus.Utils", "click showPrivacyClipboardDialog agree");
                        if (listener != null) {
                            listener.onAgree();
                        }
                        dialog.dismiss();
                        if (listener != null) {
                            listener.finishActivity();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.e("Taplus.Utils", "click showPrivacyClipboardDialog cancel");
                        dialog.dismiss();
                        // Cancelling goes to the clipboard revoke tip, which is private and
                        // reachable only from here.
                        showPrivacyClipboardRevokeTipDialog(context, function,designLib, url,listener);
                    }
                });
        AlertDialog customDialog = customBuilder.create();
        customDialog.show();
        customDialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void showPrivacyClipboardRevokeTipDialog(Context context, String function, String designLib, String url, final Listener listener) {
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(context);
        customBuilder
                .setTitle(R.string.privacy_revoke_tip_dialog_title)
                .setMessage(Html.fromHtml(context.getString(R.string.privacy_revoke_tip_dialog_content, function, function, url)))
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Agreeing gives the same sequence as the first clipboard dialog: onAgree,
                        // then dismiss, then finishActivity.
                        if (listener != null) {
                            listener.onAgree();
                        }
                        dialog.dismiss();
                        if (listener != null) {
                            listener.finishActivity();
                        }
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.e("Taplus.Utils", "click showPrivacyClipboardRevokeTipDialog exit");
                        dialog.dismiss();
                        if (listener != null) {
                            // On exit the listener gets onRefusePrivacyChange and then
                            // finishActivity, in that order.
                            listener.onRefusePrivacyChange();
                        }
                        if (listener != null) {
                            listener.finishActivity();
                        }
                    }
                });
        AlertDialog customDialog = customBuilder.create();
        customDialog.show();
        customDialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * onRefusePrivacyChange is the one abstract method, so a lambda can implement the interface.
     * The clipboard flow also uses the two default no-op methods.
     */
    public interface Listener {
        public void onRefusePrivacyChange();
        /**
         * Called when the user agrees in the clipboard privacy dialogs.
         */
        default void onAgree(){}

        /**
         * Called after a clipboard privacy dialog has been answered.
         */
        default void finishActivity(){

        }
    }
}
