package com.miui.contentextension.text;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.miui.contentextension.data.common.ContentExtensionConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @After
    public void tearDown() {
        // The config keeps the application it was made with; the next test runs another one.
        ReflectionHelpers.setStaticField(ContentExtensionConfig.class, "instance", null);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    static void catcherBroadcast(Application app, String action, String pkg) {
        app.sendBroadcast(new Intent("miui.intent.action.CONTENT_CATCHER_PACKAGE_CHANGED").setPackage(app.getPackageName())
                .putExtra("fromCatcher", true).putExtra("action", action).putExtra("packageName", pkg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String published(Application app) {
        return String.valueOf(Settings.Global.getString(app.getContentResolver(), "taplus_blacklist"));
    }

    @Test
    public void catcherPackageChangesRepublishTheBlacklist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        ResolveInfo camera = new ResolveInfo();   // in the shipped blacklist
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(LAUNCHER, camera);

        catcherBroadcast(app, Intent.ACTION_PACKAGE_ADDED, "com.android.camera");
        waitFor(() -> published(app).contains("com.android.camera"));

        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(LAUNCHER, "com.android.camera");
        catcherBroadcast(app, Intent.ACTION_PACKAGE_REMOVED, "com.android.camera");
        waitFor(() -> !published(app).contains("com.android.camera"));
    }
}
