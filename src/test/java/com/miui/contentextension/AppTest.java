/*
 * Robolectric test of the application start. It waits for the start Robolectric already ran,
 * installs three fake launcher apps and a user list, and runs onCreate again. It then checks the
 * blacklist published to Settings.Global and simulates a Wi-Fi connection until DeviceUtils
 * reports it. The background start is observed only through log lines under the "Taplus.App" tag.
 */
package com.miui.contentextension;

import static com.miui.contentextension.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.miui.contentextension.setting.whitelist.utils.BlacklistUtils;
import com.miui.contentextension.utils.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Registers a ResolveInfo for the MAIN/LAUNCHER intent, so launcher queries return pkg; for
     * example, "com.example.reader" resolves to the activity "com.example.reader.Main".
     */
    public static void installLauncherApp(Context context, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** How many times the start's background task has come to its end. */
    private static long startsDone() {
        // Log lines are counted because the start runs on another thread and leaves no other state
        // that the test can poll.
        return ShadowLog.getLogsForTag("Taplus.App").stream()
                .filter(l -> l.msg.startsWith("reset setting provider whitelist")).count();
    }

    @Test
    public void startPublishesBlacklistAndFollowsTheNetwork() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The count of 1 comes from the start Robolectric ran when it created the application,
        // before any fake app was installed.
        waitFor(() -> startsDone() == 1);
        // Granted before the second start, whose result is then read from Settings.Global.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        installLauncherApp(app, "com.android.camera");   // in the asset list
        installLauncherApp(app, "com.example.notes");    // in the user's list
        installLauncherApp(app, "com.example.reader");   // in neither
        BlacklistUtils.setBlackListData(Arrays.asList("com.example.notes"));

        app.onCreate();
        // Waiting for 2 ensures the second start, which sees the three apps and the user list, has
        // finished before the setting is read.
        waitFor(() -> startsDone() == 2);
        JSONArray published = new JSONObject(Settings.Global.getString(app.getContentResolver(),
                "taplus_blacklist")).getJSONArray("taplus_blacklist");
        // join(",") yields quoted items such as "a","b"; removing the quotes and splitting gives
        // plain package names.
        List<String> list = Arrays.asList(published.join(",").replace("\"", "").split(","));
        assertTrue(list.containsAll(Arrays.asList("com.android.camera", "com.example.notes")));
        assertFalse(list.contains("com.example.reader"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Idles the main looper so pending main-thread work has run before the connectivity
        // broadcast goes out.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "wifi".equals(DeviceUtils.getNetworkClass(app)));
        assertEquals("wifi", DeviceUtils.getNetworkClass(app));
    }
}
