/*
 * Robolectric test that a package change reported by the content catcher makes the app rewrite the
 * global taplus_blacklist setting. Adding a launcher app that is in the shipped list publishes it.
 * Dropping its launcher entry and then reporting the removal unpublishes it.
 */
package com.miui.contentextension.text;

import static com.miui.contentextension.AppTest.installLauncherApp;
import static com.miui.contentextension.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.miui.contentextension.data.common.ContentExtensionConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @After
    public void tearDown() {
        // The config keeps the application it was made with; the next test runs another one.
        ReflectionHelpers.setStaticField(ContentExtensionConfig.class, "instance", null);
    }

    /**
     * Sends the catcher's package-change intent only to this app, marked fromCatcher, with the
     * real action and package as extras. It then idles the main looper so the receiver runs before
     * the method returns.
     */
    static void catcherBroadcast(Application app, String action, String pkg) {
        app.sendBroadcast(new Intent("miui.intent.action.CONTENT_CATCHER_PACKAGE_CHANGED").setPackage(app.getPackageName())
                .putExtra("fromCatcher", true).putExtra("action", action).putExtra("packageName", pkg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String published(Application app) {
        // String.valueOf turns a missing setting into the text "null", so the contains checks
        // never get a null.
        return String.valueOf(Settings.Global.getString(app.getContentResolver(), "taplus_blacklist"));
    }

    @Test
    public void catcherPackageChangesRepublishTheBlacklist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writing the global setting needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        installLauncherApp(app, "com.android.camera");   // in the shipped blacklist

        catcherBroadcast(app, Intent.ACTION_PACKAGE_ADDED, "com.android.camera");
        waitFor(() -> published(app).contains("com.android.camera"));

        // The launcher entry goes before the broadcast, so when the list is rebuilt for the
        // removal the package is no longer a launcher app.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(LAUNCHER, "com.android.camera");
        catcherBroadcast(app, Intent.ACTION_PACKAGE_REMOVED, "com.android.camera");
        waitFor(() -> !published(app).contains("com.android.camera"));
    }
}
