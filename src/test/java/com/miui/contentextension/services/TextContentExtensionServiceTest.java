package com.miui.contentextension.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.clipboard.MiContinuityService;
import com.miui.contentextension.text.ContentCatcherReceiver;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import miui.contentcatcher.sdk.ClientCatcherResult;
import miui.contentcatcher.sdk.ClientToken;
import miui.contentcatcher.sdk.ContentCatcherManager;

@RunWith(RobolectricTestRunner.class)
public class TextContentExtensionServiceTest {
    private Application app;
    private ServiceController<TextContentExtensionService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The strip binds the continuity service; Robolectric hands out the binder the service returns.
        MiContinuityService continuity = Robolectric.buildService(MiContinuityService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MiContinuityService.class), continuity.onBind(null));
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    static ClientCatcherResult textPick(String pkg, String text) {
        Map<String, Map<String, ?>> params = new HashMap<>();
        params.put("text_pick", Collections.singletonMap("pick_mode", text));
        return new ClientCatcherResult(new ClientToken(pkg, pkg + ".Main"), new HashMap<>(), params);
    }

    /** The user's switch on and both consents given, as the settings and consent screens store them. */
    void switchOnWithConsent() {
        TaplusSettingUtils.setTaplusEnableStatus(app, true);
        CtaAndPrivacyUpdateUtil.setCtaOpen(app, true);
        CtaAndPrivacyUpdateUtil.setClipboardPrivacyAgree(app);
    }

    TextContentExtensionService startService(Intent intent) {
        controller = Robolectric.buildService(TextContentExtensionService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Runs the main looper in 50 ms steps (letting background work go on) until the condition holds, at most ten seconds. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The window with this title, or null. */
    View window(String title) {
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (title.contentEquals(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle())) {
                return view;
            }
        }
        return null;
    }

    static boolean shown(View root, int id) {
        View view = root == null ? null : root.findViewById(id);
        return view != null && view.isShown() && view.getAlpha() == 1f;
    }

    @Test
    public void catcherBroadcastStartsTheServiceInTheForegroundAndItsPickShowsTheStrip() throws Exception {
        switchOnWithConsent();
        app.sendBroadcast(new Intent("miui.intent.action.CONTENT_CATCHER").setPackage(app.getPackageName())
                .putExtra("content", textPick("com.example.notes", "hello world")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("miui.intent.action.TEXT_CONTENT_EXTENSION", started.getAction());
        TextContentExtensionService service = startService(started);
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());

        runUntil(() -> shown(window("TaplusSplashFloatView"), R.id.recognition_card));
        TextView text = window("TaplusSplashFloatView").findViewById(R.id.taplus_recognition_text);
        assertEquals(app.getString(R.string.text_recognized), text.getText().toString());
    }
}
