package com.miui.contentextension.clipboard;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.miui.contentextension.App;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.PreferenceUtil;
import com.xiaomi.continuity.networking.service.NetworkingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The phone the clipboard tests run on: switches, handler apps, the bound services, a copy. */
final class ClipboardPhone {
    /** One networking service for the process, as NetworkingManager keeps its first binder. */
    static final NetworkingService NETWORKING = new NetworkingService();
    private static int sCopies;

    private ClipboardPhone() {
    }

    /** The clipboard switch on with consent given, a dialer and a mail app, the services bindable. */
    static App setUp(boolean clipboardPrivacyAgreed) {
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        try {
            // the app's start finishes its background work first, as it does long before a copy
            waitFor(() -> ShadowLog.getLogsForTag("Taplus.App").stream()
                    .anyMatch(l -> l.msg.startsWith("reset setting provider whitelist")));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        PreferenceUtil.setBoolean(app, "key_enable_clipboard", true);
        PreferenceUtil.setBoolean(app, "key_new_cta_open", true);
        PreferenceUtil.setBoolean(app, "key_douyin_privacy_enable", clipboardPrivacyAgreed);
        Settings.System.putInt(app.getContentResolver(), "support_clipboard_mode", 1);
        install(app, Intent.ACTION_DIAL, "tel", "com.example.dialer");
        install(app, Intent.ACTION_SENDTO, "mailto", "com.example.mail");
        Intent networking = new Intent().setPackage("com.xiaomi.mi_connect_service").setClassName("com.xiaomi.mi_connect_service",
                "com.xiaomi.continuity.networking.service.NetworkingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(networking, networking.getComponent(),
                NETWORKING);
        MiContinuityService continuity = Robolectric.buildService(MiContinuityService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MiContinuityService.class),
                new ComponentName(app, MiContinuityService.class), continuity.onBind(null));
        return app;
    }

    private static void install(Context context, String action, String scheme, String pkg) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The user copies text: the system sets the clip and sends the copy broadcast. */
    static void copy(Context context, String text) {
        // each copy gets its own clip timestamp, as on a phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(++sCopies));
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("notes", text));
        context.sendBroadcast(new Intent("taplus_clipboard"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service the receiver asked for, as the system does, and returns it. */
    static ServiceController<TextContentExtensionService> startRequestedService(App app) {
        Intent started = shadowOf(app).getNextStartedService();
        // bindings are recorded as starts too
        while (started != null && !"miui.intent.action.TEXT_CONTENT_EXTENSION".equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        return Robolectric.buildService(TextContentExtensionService.class, started).create().startCommand(0, 1);
    }

    /** Ends the strip's task, as a dismiss does, so the next test starts with none. */
    static void finish(ServiceController<TextContentExtensionService> service) {
        if (service != null) {
            service.get().cancelTask();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The clipboard strip in the window manager, once it shows a card in the given group. */
    static View waitForStrip(Context context, int groupId) throws Exception {
        View[] strip = new View[1];
        waitFor(() -> {
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE)))
                    .getViews()) {
                ViewGroup group = v.findViewById(groupId);
                if (group != null && group.getChildCount() > 0) {
                    strip[0] = v;
                }
            }
            return strip[0] != null;
        });
        return strip[0];
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        org.junit.Assert.assertTrue(condition.call());
    }
}
