/*
 * Robolectric tests of the feedback detail screen. A shared helper opens the activity, checks that
 * submit is enabled only once text is typed, taps it, confirms the dialog and idles the main
 * looper. Each test sets the network state first, then waits for the outcome toast. Online, the
 * screen finishes; offline, it stays open.
 */
package com.miui.contentextension.text.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.miui.contentextension.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackDetailActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Fails unless the button starts disabled and becomes enabled after text is entered. The click
     * must show a confirmation dialog titled feedback_submit_title. Its positive button sends the
     * feedback, and idling the looper runs what that click posted.
     */
    private FeedBackDetailActivity typeAndSubmit(String text) {
        FeedBackDetailActivity activity = Robolectric.buildActivity(FeedBackDetailActivity.class,
                new Intent(mContext, FeedBackDetailActivity.class)).setup().get();
        Button submit = activity.findViewById(R.id.feedback_btn);
        EditText detail = activity.findViewById(R.id.feedback_detail);
        assertFalse(submit.isEnabled());
        detail.setText(text);
        assertTrue(submit.isEnabled());
        submit.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.feedback_submit_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Polls for up to 5000 ms in 20 ms steps, idling the main looper each time, because the result
     * toast can arrive after work done off the main thread. If the toast never matches, the final
     * assertEquals reports the last toast seen.
     */
    private static void idleUntilToast(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submittedFeedbackShowsThanksAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the submit takes the online path.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        FeedBackDetailActivity activity = typeAndSubmit("The film card showed the wrong year.");

        idleUntilToast(mContext.getString(R.string.feedback_submit_success));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineSubmitSaysSoAndStaysOpen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        FeedBackDetailActivity activity = typeAndSubmit("Wrong year.");

        idleUntilToast(mContext.getString(R.string.network_error));
        assertFalse(activity.isFinishing());
    }
}
