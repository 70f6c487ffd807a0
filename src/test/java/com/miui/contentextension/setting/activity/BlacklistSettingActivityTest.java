/*
 * Follows one app from the main settings screen onto the user blacklist. It checks that the choice
 * reaches the stored list, global settings and the config the service consults. Screens opens and
 * tracks the activities so tearDown can close them, and TestServer.waitFor polls for work that
 * finishes off the main thread. The second half reopens the blacklist screen and closes it while
 * its rows are still queued, by counting blacklist reads in the log and stepping the main looper
 * by hand.
 */
package com.miui.contentextension.setting.activity;

import static com.miui.contentextension.setting.activity.Screens.pref;
import static com.miui.contentextension.setting.activity.Screens.row;
import static com.miui.contentextension.setting.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.setting.whitelist.utils.BlacklistUtils;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlacklistSettingActivityTest {
    /**
     * Every screen opened through it is closed in tearDown.
     */
    private final Screens mScreens = new Screens();

    @After
    public void tearDown() {
        mScreens.closeAll();
    }

    /**
     * Installs a package with a fixed label and registers a launcher activity pkg.Main, so it is
     * listed among launchable apps.
     */
    private static void installLauncherApp(App app, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    @Test
    public void togglingAnAppPutsItOnTheBlacklistTheServiceObeys() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Granted up front; the published list is read back from Settings.Global below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // The start's own blacklist pass has written the user list.
        TestServer.waitFor(() -> app.getFileStreamPath("blacklistConfig").exists());
        installLauncherApp(app, "com.example.notes", "Notes");
        installLauncherApp(app, "com.example.reader", "Reader");
        // The notes app starts on the user blacklist, and the reader app does not.
        FileUtils.writeBlacklistFromUser(app, Arrays.asList("com.example.notes"));
        CtaAndPrivacyUpdateUtil.setCtaOpen(app, true);
        TaplusSettingUtils.setTaplusEnableStatus(app, true);

        MainSettingsActivity main = mScreens.open(MainSettingsActivity.class);
        tap(main, "app_blacklist_pref");
        // The main screen opens the blacklist screen by Intent, which is then built with that same
        // Intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BlacklistSettingActivity.class.getName(), intent.getComponent().getClassName());
        BlacklistSettingActivity screen = mScreens.open(BlacklistSettingActivity.class, intent);
        PreferenceCategory added = (PreferenceCategory) pref(screen, "key_blacklist");
        PreferenceCategory notAdded = (PreferenceCategory) pref(screen, "key_no_blacklist");
        // The list of apps not added is filled after the screen opens, so the test waits until
        // that category shows.
        TestServer.waitFor(() -> notAdded.isVisible());

        // The blacklist category's title counts the one app already on it.
        assertEquals("1 app left out", added.getTitle().toString());
        assertTrue(added.findPreference("com.example.notes") != null);
        assertTrue(notAdded.findPreference("com.example.reader") != null);
        assertEquals(app.getResources().getQuantityString(R.plurals.settings_no_added_blacklist_title,
                notAdded.getPreferenceCount(), notAdded.getPreferenceCount()), notAdded.getTitle().toString());
        // Rows show the installed label, not the package name.
        assertEquals("Reader", ((TextView) row(screen, "com.example.reader").findViewById(R.id.title)).getText());

        tap(screen, "com.example.reader");
        // The stored list is polled only after leaving the screen, so the saved choice is checked
        // once the screen is gone.
        mScreens.leave(screen);

        TestServer.waitFor(() -> BlacklistUtils.getBlackListFromUser(app).contains("com.example.reader"));
        // The earlier entry is kept alongside the new one.
        assertTrue(BlacklistUtils.getBlackListFromUser(app).contains("com.example.notes"));
        String published = Settings.Global.getString(app.getContentResolver(), "taplus_blacklist");
        assertTrue(published.contains("com.example.reader"));
        // The config answers forbidden for the newly blacklisted app's activity.
        assertEquals("forbidden", ContentExtensionConfig.getInstance(app)
                .getConfigWithUser(app, "com.example.reader", "com.example.reader.Main", new Point(10, 10)));

        // Back on the screen, the user goes back once the blacklist file is read, while the rows it
        // posts wait to be built; they are not built on the closed screen.
        long reads = blacklistReads();
        // 20 s of real time bound both waits below.
        long end = System.currentTimeMillis() + 20000;
        ActivityController<BlacklistSettingActivity> again =
                Robolectric.buildActivity(BlacklistSettingActivity.class).create().start().resume();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (blacklistReads() == reads && System.currentTimeMillis() < end) {
            // Runs main-looper tasks one at a time, so the screen goes only as far as the read and
            // does not yet build rows.
            if (!looper.isIdle()) {
                looper.runOneTask();
            }
            Thread.sleep(10);
        }
        // Then waits, without running anything, until the read has posted its next task.
        while (looper.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The screen is closed with that task still queued.
        again.pause().stop().destroy();
        // Runs the queued work after destroy; the test passes if that completes without error.
        Screens.idle();
    }

    private static long blacklistReads() {
        // ShadowLog keeps the test's log, so each read of the user blacklist adds one entry
        // starting with getBlackListFromUser.
        return ShadowLog.getLogsForTag("Taplus.BlacklistUtils").stream()
                .filter(l -> l.msg.startsWith("getBlackListFromUser")).count();
    }
}
