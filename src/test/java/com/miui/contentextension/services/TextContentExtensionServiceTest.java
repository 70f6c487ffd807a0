/*
 * Drives the text-pick service end to end under Robolectric. Most tests switch the feature on and
 * start the service through its controller. They deliver a pick through the catcher manager, then
 * inspect the floating windows, the requests the local test server received and the activities
 * started. Starts the service makes through the system activity manager land in systemStarts via a
 * proxied manager; starts made through the context are read from the application's shadow. The
 * main looper is driven by hand, so runUntil both advances the clock and waits for background
 * work, and tearDown must cancel the task and clear static state before the next test.
 */
package com.miui.contentextension.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.clipboard.MiContinuityService;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.setting.cta.PrivacyActivity;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import miui.contentcatcher.sdk.ClientCatcherResult;
import miui.contentcatcher.sdk.ClientToken;
import miui.contentcatcher.sdk.ContentCatcherManager;

/**
 * The shadow replaces ActivityManagerNative.getDefault for the whole class, so every call the
 * service makes on the system activity manager reaches the recording proxy below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextContentExtensionServiceTest.RecordingActivityManager.class)
public class TextContentExtensionServiceTest {
    private Application app;
    /**
     * Records the requests the service sends; tests read them per path with requests(...).
     */
    @Rule
    public TestServer server = new TestServer();
    /**
     * Set by startService and torn down in tearDown; pickShowsStrip starts a service only while it
     * is null, so later picks in one test reach the same instance.
     */
    private ServiceController<TextContentExtensionService> controller;
    /**
     * Static because the proxy's handler lives in a static context, so it outlives a test, hence
     * the clear in setUp; it holds each Intent passed to startActivityAsUser, in call order.
     */
    public static final List<Intent> systemStarts = new ArrayList<>();
    /**
     * The last observer the service registered; tests call it to report another app coming to the
     * front. It is not reset between tests, only overwritten by the next registration.
     */
    private static IProcessObserver processObserver;

    /** The system's activity manager: it records the activities started through it and the process observer. */
    @Implements(ActivityManagerNative.class)
    public static class RecordingActivityManager {
        /**
         * A dynamic proxy answers every IActivityManager method; only the two checked below have
         * effects, and all others just return a default.
         */
        private static final IActivityManager sManager = (IActivityManager) Proxy.newProxyInstance(
                IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivityAsUser")) {
                        // The cast relies on startActivityAsUser carrying the Intent as its third
                        // argument.
                        systemStarts.add((Intent) args[2]);
                    } else if (method.getName().equals("registerProcessObserver")) {
                        processObserver = (IProcessObserver) args[0];
                    }
                    // Methods returning int get 0, which for startActivityAsUser is the success
                    // code, so the caller treats the start as done; every other method returns
                    // null.
                    return method.getReturnType() == int.class ? 0 : null;
                });

        @Implementation
        public static IActivityManager getDefault() {
            return sManager;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // systemStarts is static, so starts from an earlier test would otherwise still be counted.
        systemStarts.clear();
        // The strip binds the continuity service; Robolectric hands out the binder the service returns.
        MiContinuityService continuity = Robolectric.buildService(MiContinuityService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MiContinuityService.class), continuity.onBind(null));
        // Empties the started-service queue so getNextStartedService later returns only starts
        // made by the test itself.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // The process ends with the service on a phone; here the task's windows, their listeners on the static
        // monitors and the static task state must go with it.
        if (controller != null) {
            // Cancelling before destroy removes the task's windows while the service instance is
            // still alive.
            controller.get().cancelTask();
            controller.destroy();
        }
        // Runs even when no service was started, so every test leaves the flag reset.
        TextContentExtensionService.setIsTaskFinished(true);
        // The config keeps the application it was made with; the next test runs another one.
        ReflectionHelpers.setStaticField(ContentExtensionConfig.class, "instance", null);
    }

    /**
     * Shorthand for a plain text pick with the package plus .Main as activity and no properties;
     * textPick("com.example.notes", "hello world") gives token (com.example.notes,
     * com.example.notes.Main) and params {text_pick: {pick_mode: "hello world"}}.
     */
    public static ClientCatcherResult textPick(String pkg, String text) {
        return textPick(pkg, pkg + ".Main", text, new HashMap<>());
    }

    /**
     * pickMode is stored as given under text_pick/pick_mode, so it may be the picked String or a
     * Bundle such as one with viewContent and view_rect; properties carries extra keys like
     * coordinate.
     */
    public static ClientCatcherResult textPick(String pkg, String activity, Object pickMode, Map<String, Object> properties) {
        Map<String, Map<String, ?>> params = new HashMap<>();
        params.put("text_pick", Collections.singletonMap("pick_mode", pickMode));
        return new ClientCatcherResult(new ClientToken(pkg, activity), properties, params);
    }

    /** The user's switch on and both consents given, as the settings and consent screens store them. */
    public void switchOnWithConsent() {
        TaplusSettingUtils.setTaplusEnableStatus(app, true);
        CtaAndPrivacyUpdateUtil.setCtaOpen(app, true);
        CtaAndPrivacyUpdateUtil.setClipboardPrivacyAgree(app);
    }

    public TextContentExtensionService startService(Intent intent) {
        // create then startCommand with flags 0 and start id 1 runs onCreate and onStartCommand;
        // the controller is kept so tearDown can destroy this service.
        controller = Robolectric.buildService(TextContentExtensionService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Runs the main looper in 50 ms steps (letting background work go on) until the condition holds, at most ten seconds. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        // The clock moves 10 s at most; a busy machine gets 20 s of real time for the server's answers.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before every step; each pass also sleeps 10 ms of real time so
        // threads off the main looper can make progress.
        for (int i = 0; !condition.call() && System.currentTimeMillis() < end; i++) {
            // For the first 200 passes the clock advances 50 ms each, 200 × 50 ms = 10 s; after
            // that idleFor(0) only runs tasks already due, without moving time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 200 ? 50 : 0));
            Thread.sleep(10);
        }
        // Fails the test with the condition still false once the 20 s real-time deadline passes.
        assertTrue(condition.call());
    }

    /** The window with this title, or null. */
    public View window(String title) {
        // The shadow keeps every view added through the window manager, so floating windows can be
        // found without a display.
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            // Matches on the layout params title and returns the first such view in the order the
            // views were added.
            if (title.contentEquals(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle())) {
                return view;
            }
        }
        return null;
    }

    public static boolean shown(View root, int id) {
        // A null root, as window returns for a missing window, counts as not shown.
        View view = root == null ? null : root.findViewById(id);
        // Alpha must be exactly 1, so a view still fading in or out counts as not shown.
        return view != null && view.isShown() && view.getAlpha() == 1f;
    }

    @Test
    public void catcherBroadcastStartsTheServiceInTheForegroundAndItsPickShowsTheStrip() throws Exception {
        switchOnWithConsent();
        // setPackage makes the broadcast explicit to this app, whose receiver then asks to start
        // the service.
        app.sendBroadcast(new Intent("miui.intent.action.CONTENT_CATCHER").setPackage(app.getPackageName())
                .putExtra("content", textPick("com.example.notes", "hello world")));
        // Running the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records the start request, so the test takes that Intent and starts the
        // service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("miui.intent.action.TEXT_CONTENT_EXTENSION", started.getAction());
        TextContentExtensionService service = startService(started);
        // The service has entered the foreground with notification id 100.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());

        runUntil(() -> shown(window("TaplusSplashFloatView"), R.id.recognition_card));
        TextView text = window("TaplusSplashFloatView").findViewById(R.id.taplus_recognition_text);
        assertEquals(app.getString(R.string.text_recognized), text.getText().toString());
    }

    /** The service as the main screen starts it, then a pick as the catcher delivers it; returns the strip. */
    public View pickShowsStrip(ClientCatcherResult pick) throws Exception {
        // A service already running in this test is reused, so a second pick goes to the same
        // instance and its state.
        if (controller == null) {
            startService(new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION").setPackage(app.getPackageName()));
        }
        // Hands the pick to the catcher manager singleton, as a pick from another app would
        // arrive.
        ContentCatcherManager.getInstance().deliver(pick);
        runUntil(() -> shown(window("TaplusSplashFloatView"), R.id.recognition_card));
        return window("TaplusSplashFloatView");
    }

    /** Presses back on the strip, as the user does, and waits until it is gone. */
    private void pressBackOn(View strip) throws Exception {
        // A full down/up pair, as a hardware key press arrives.
        strip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        strip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runUntil(() -> window("TaplusSplashFloatView") == null);
    }

    @Test
    public void pickWithoutConsentOpensTheConsentScreen() throws Exception {
        // The switch is on and the clipboard consent given, but setCtaOpen is never called, so one
        // consent is missing.
        TaplusSettingUtils.setTaplusEnableStatus(app, true);
        CtaAndPrivacyUpdateUtil.setClipboardPrivacyAgree(app);
        startService(new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION").setPackage(app.getPackageName()));

        ContentCatcherManager.getInstance().deliver(textPick("com.example.notes", "hello world"));
        // The consent screen is opened through the context, so it is read from the application's
        // shadow, not from systemStarts.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), consent.getComponent().getClassName());
        // The extras tell the consent screen the pick was text and which app it came from.
        assertEquals("text", consent.getStringExtra("selected_type"));
        assertEquals("com.example.notes", consent.getStringExtra("package"));
        assertNull(window("TaplusSplashFloatView"));
    }

    @Test
    public void pickFromBlacklistedAppShowsNothing() throws Exception {
        switchOnWithConsent();
        ResolveInfo camera = new ResolveInfo();   // installed, and in the shipped blacklist
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), camera);
        startService(new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION").setPackage(app.getPackageName()));

        ContentCatcherManager.getInstance().deliver(textPick("com.android.camera", "hello world"));
        // Two seconds of clock give any posted work time to run; the pick must lead to neither a
        // window nor a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(window("TaplusSplashFloatView"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pickOfANoBreakSpaceShowsNothing() throws Exception {
        switchOnWithConsent();
        startService(new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION").setPackage(app.getPackageName()));

        // The text is only a no-break space, U+00A0.
        ContentCatcherManager.getInstance().deliver(textPick("com.example.notes", "\u00a0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(window("TaplusSplashFloatView"));
        // No recommendation request goes out, so the pick is dropped before any network work.
        assertTrue(server.requests("/api/passage/recommend").isEmpty());
    }

    @Test
    public void pickWithoutItsTextAfterAnEarlierPickShowsNothing() throws Exception {
        switchOnWithConsent();
        // The first pick shows and closes normally, leaving the service with an earlier text.
        pressBackOn(pickShowsStrip(textPick("com.example.notes", "hello world")));

        Map<String, Map<String, ?>> params = new HashMap<>();
        // text_pick holds an empty map, so this pick carries no pick_mode at all, and the earlier
        // text must not be shown again.
        params.put("text_pick", new HashMap<>());
        ContentCatcherManager.getInstance().deliver(new ClientCatcherResult(
                new ClientToken("com.example.notes", "com.example.notes.Main"), new HashMap<>(), params));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(window("TaplusSplashFloatView"));
    }

    @Test
    public void backHomeOutsideTapAndAppSwitchDismissTheStrip() throws Exception {
        switchOnWithConsent();
        // Each of the four steps shows a fresh strip on the same service and closes it a different
        // way: back, home, outside touch, app switch.
        pressBackOn(pickShowsStrip(textPick("com.example.notes", "hello world")));

        pickShowsStrip(textPick("com.example.notes", "hello world"));
        // The reason extra homekey marks the close-dialogs broadcast as a home press.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        runUntil(() -> window("TaplusSplashFloatView") == null);

        View strip = pickShowsStrip(textPick("com.example.notes", "hello world"));
        // ACTION_OUTSIDE is what a window receives for a touch outside its bounds.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        runUntil(() -> window("TaplusSplashFloatView") == null);

        pickShowsStrip(textPick("com.example.notes", "hello world"));
        // Reports foreground activities changing for another process, as an app switch does; the
        // arguments are a pid, a uid and whether it has foreground activities.
        processObserver.onForegroundActivitiesChanged(4242, 10042, true);
        runUntil(() -> window("TaplusSplashFloatView") == null);
    }

    @Test
    public void serviceStopsItselfAMinuteAfterItsLastTask() throws Exception {
        switchOnWithConsent();
        View strip = pickShowsStrip(textPick("com.example.notes", "hello world"));
        // Only the key-up is sent here, and the strip still closes.
        strip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runUntil(() -> window("TaplusSplashFloatView") == null);

        // 55 s after the strip closed the service is still running; 6 s more, 61 s in total, and
        // it has stopped itself, so the stop falls in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void textPickIsPlacedByItsOwnTouchNotThePreviousPicksRect() throws Exception {
        switchOnWithConsent();
        // Both picks carry the same touch, and the assertion below takes 100 from it as the
        // vertical position.
        Map<String, Object> touchedAt = Collections.singletonMap("coordinate", "10-100");
        Bundle withRect = new Bundle();
        withRect.putString("viewContent", "hello world");
        // The first pick brings a view rect spanning y 40 to 90; the second pick has no rect of
        // its own to replace it.
        withRect.putParcelable("view_rect", new Rect(0, 40, 320, 90));
        View strip = pickShowsStrip(textPick("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", withRect, touchedAt));
        strip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runUntil(() -> window("TaplusSplashFloatView") == null);

        // A plain text pick with no rect; the strip must follow the touch, not the rect left from
        // the pick before.
        strip = pickShowsStrip(textPick("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "hello again", touchedAt));
        int cardHalf = app.getResources().getDimensionPixelSize(R.dimen.shrink_card_height) / 2;
        // The strip is centred on the touch: y = 100 − half the card height, so a 60 px card gives
        // 100 − 30 = 70.
        assertEquals(100 - cardHalf, ((WindowManager.LayoutParams) strip.getLayoutParams()).y);
    }

    LinearLayout recommendGroup(View strip) {
        return strip.findViewById(R.id.recommend_group);
    }

    @Test
    public void textPickShowsTheRecognitionCardAndTheServersRecommendations() throws Exception {
        switchOnWithConsent();
        View strip = pickShowsStrip(textPick("com.example.notes", "alpha beta gamma delta"));
        // Waits for three cards with the last one shown, since the recommendations arrive from the
        // server after the strip appears.
        runUntil(() -> recommendGroup(strip).getChildCount() == 3 && recommendGroup(strip).getChildAt(2).isShown());

        // The whole picked text is sent as the passage parameter.
        assertEquals("alpha beta gamma delta", server.requests("/api/passage/recommend").get(0).params.get("passage"));
        for (int i = 0; i < 3; i++) {
            TextView title = recommendGroup(strip).getChildAt(i).findViewById(R.id.shrink_recommend_title);
            // Four words give three cards, titled with the first three words in order.
            assertEquals(new String[] {"alpha", "beta", "gamma"}[i], title.getText().toString());
        }
    }

    @Test
    public void tapOnARecommendationCardOpensItsTarget() throws Exception {
        switchOnWithConsent();
        ResolveInfo search = new ResolveInfo();
        search.activityInfo = new ActivityInfo();
        search.activityInfo.packageName = "com.example.search";
        search.activityInfo.name = "com.example.search.Search";
        // Registered so an ACTION_WEB_SEARCH for beta resolves to an installed activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "beta"), search);
        View strip = pickShowsStrip(textPick("com.example.notes", "alpha beta gamma"));
        runUntil(() -> recommendGroup(strip).getChildCount() > 1 && recommendGroup(strip).getChildAt(1).isShown());

        // Clicking the second card, titled beta, starts its target through the system activity
        // manager, so the start is in systemStarts.
        recommendGroup(strip).getChildAt(1).performClick();
        assertEquals(1, systemStarts.size());
        assertEquals(Intent.ACTION_WEB_SEARCH, systemStarts.get(0).getAction());
        assertEquals("beta", systemStarts.get(0).getStringExtra("query"));
        // Opening a target also closes the strip.
        runUntil(() -> window("TaplusSplashFloatView") == null);
    }

    /** A text pick, then a tap on its recognition card; returns the expanded view once its words show. */
    public View expandedView(String text, int words) throws Exception {
        View strip = pickShowsStrip(textPick("com.example.notes", text));
        // Tapping the recognition card replaces the strip with the expanded window.
        strip.findViewById(R.id.recognition_card).performClick();
        // The grid is filled after the window shows, so the wait includes its word count.
        runUntil(() -> window("TaplusMainFloatView") != null && window("TaplusMainFloatView").isShown()
                && ((ViewGroup) window("TaplusMainFloatView").findViewById(R.id.recognition_grid)).getChildCount() == words);
        return window("TaplusMainFloatView");
    }

    @Test
    public void tapOnTheRecognitionCardOpensTheWordsOfThePick() throws Exception {
        switchOnWithConsent();
        ViewGroup grid = expandedView("alpha beta gamma", 3).findViewById(R.id.recognition_grid);
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"alpha", "beta", "gamma"}[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }
        // The strip window is gone once the expanded view is open.
        assertNull(window("TaplusSplashFloatView"));
    }

    @Test
    public void copyPutsTheSelectedWordsOnTheClipboard() throws Exception {
        switchOnWithConsent();
        View expanded = expandedView("alpha beta gamma", 3);
        ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
        // Selects the first and third word.
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        expanded.findViewById(R.id.recognition_copy).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Selected words are joined with a space in grid order, skipping beta.
        assertEquals("alpha gamma", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.toast_copy_success), ShadowToast.getTextOfLatestToast());
        // A successful copy closes the expanded window.
        runUntil(() -> window("TaplusMainFloatView") == null);
    }

    @Test
    public void searchOpensTheUrlTheServerBuildsFromTheSelectedWords() throws Exception {
        switchOnWithConsent();
        View expanded = expandedView("alpha beta gamma", 3);
        ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        expanded.findViewById(R.id.recognition_search).performClick();
        runUntil(() -> systemStarts.size() == 1);

        // The selected words go to the server joined with a space, and the server builds the URL
        // to open.
        assertEquals("alpha beta", server.requests("/api/passage/buildUrl").get(0).params.get("searchWord"));
        // getQueryParameter decodes the outer layer only, so the server-built URL inside web_url
        // still carries its space as %20.
        assertTrue(systemStarts.get(0).getData().getQueryParameter("web_url").endsWith("alpha%20beta"));
        runUntil(() -> window("TaplusMainFloatView") == null);
    }

    @Test
    public void translateOpensTheLandingPageOfTheSelectedWords() throws Exception {
        switchOnWithConsent();
        View expanded = expandedView("alpha beta gamma", 3);
        ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
        grid.getChildAt(2).performClick();
        expanded.findViewById(R.id.recognition_translate).performClick();
        runUntil(() -> systemStarts.size() == 1);

        // Only the third word is selected, so queryWords is just gamma.
        assertEquals("gamma", server.requests("/api/passage/translate").get(0).params.get("queryWords"));
        assertTrue(systemStarts.get(0).getData().getQueryParameter("web_url").endsWith("gamma"));
        runUntil(() -> window("TaplusMainFloatView") == null);
    }
}
