/*
 * Robolectric tests of image picks. A pick carries an image_pick mode bundle holding a bitmap, a
 * rect, or nothing, and the strip then shows an image card, or both text and image cards. Tapping
 * the card opens the image page. Its buttons pass the picture to the scanner app, refuse a scanner
 * that is too old, save to the gallery, or save an upscaled copy through a bound media service.
 * The last test replaces the platform window service and the screen-capture native hook so a crop
 * of the screen can be captured, dragged larger and read again. Setup and window lookup go through
 * a TextContentExtensionServiceTest instance, and the waits use its runUntil.
 */
package com.miui.contentextension.text.cardview;

import static com.miui.contentextension.services.TextContentExtensionServiceTest.runUntil;
import static com.miui.contentextension.services.TextContentExtensionServiceTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayAddress;
import android.view.IWindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.window.ScreenCapture;

import com.miui.contentextension.R;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.screenshot.partial.RectFactory;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.services.TextContentExtensionServiceTest;
import com.miui.contentextension.utils.DisplayCaptureUtils;
import com.miui.contentextension.utils.SuperImageUtils;
import com.xiaomi.scanner.IScannerInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ObjIntConsumer;

import aidl.com.miui.mediafeature.superimage.SuperImageHost;
import miui.contentcatcher.sdk.ClientCatcherResult;
import miui.contentcatcher.sdk.ClientToken;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextContentExtensionServiceTest.RecordingActivityManager.class)
public class ImagePickTest {
    @Rule
    public TestServer server = new TestServer();
    /**
     * Helper instance. Its setUp, switch-on with consent and tearDown run for every test here.
     */
    private final TextContentExtensionServiceTest pick = new TextContentExtensionServiceTest();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The capture helper keeps the display manager, and so the displays, of the application it first ran in.
        ReflectionHelpers.setStaticField(DisplayCaptureUtils.class, "mDisplayManager", null);
        pick.setUp();
        pick.switchOnWithConsent();
    }

    @After
    public void tearDown() {
        pick.tearDown();
    }

    /**
     * Builds a pick from a fixed gallery token with no other data. The mode bundle goes under
     * image_pick_mode inside the image_pick map.
     */
    static ClientCatcherResult imagePick(Bundle mode) {
        Map<String, Map<String, ?>> params = new HashMap<>();
        params.put("image_pick", Collections.singletonMap("image_pick_mode", mode));
        return new ClientCatcherResult(new ClientToken("com.example.gallery", "com.example.gallery.Main"),
                new HashMap<>(), params);
    }

    /**
     * A plain blue ARGB_8888 bitmap of the given size. Its width lets a test recognise the picture
     * that reached the service.
     */
    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    View pickShowsStrip(Bundle mode) throws Exception {
        return pick.pickShowsStrip(imagePick(mode));
    }

    View window(String title) {
        return pick.window(title);
    }

    static String text(View card) {
        return ((TextView) card.findViewById(R.id.taplus_recognition_text)).getText().toString();
    }

    @Test
    public void imagePickShowsTheImageRecognizedCard() throws Exception {
        Bundle mode = new Bundle();
        mode.putParcelable("viewBitmap", picture(40, 30));
        View strip = pickShowsStrip(mode);

        assertEquals(app.getString(R.string.image_recognized), text(strip.findViewById(R.id.recognition_card)));
        // The service keeps the picked bitmap, and width 40 shows it is the one put in the bundle.
        assertEquals(40, TextContentExtensionService.getBitmap().getWidth());
    }

    @Test
    public void otherModePickShowsTheTextAndTheImageCards() throws Exception {
        // With double-press support at 1 and an empty mode bundle, the strip shows a text card
        // and, a little later, a second image card, so the test waits for card 2.
        Settings.System.putInt(app.getContentResolver(), "support_double_press_mode", 1);
        View strip = pickShowsStrip(new Bundle());
        runUntil(() -> shown(strip, R.id.recognition_card_2));

        assertEquals(app.getString(R.string.text_recognized), text(strip.findViewById(R.id.recognition_card)));
        assertEquals(app.getString(R.string.image_recognized), text(strip.findViewById(R.id.recognition_card_2)));
    }

    @Test
    public void imagePickWithoutModeStillShowsTheStripWhereTheCatcherSupportsDoublePress() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "support_double_press_mode", 1);
        Map<String, Map<String, ?>> params = new HashMap<>();
        // An image_pick map with no mode bundle at all must still give an image card when
        // double-press is supported.
        params.put("image_pick", Collections.emptyMap());
        View strip = pick.pickShowsStrip(new ClientCatcherResult(
                new ClientToken("com.example.gallery", "com.example.gallery.Main"), new HashMap<>(), params));

        assertEquals(app.getString(R.string.image_recognized), text(strip.findViewById(R.id.recognition_card)));
    }

    /** An image pick, then a tap on its card; returns the expanded view once the image page shows the picture. */
    View imagePage(Bitmap picture) throws Exception {
        Bundle mode = new Bundle();
        mode.putParcelable("viewBitmap", picture);
        pickShowsStrip(mode).findViewById(R.id.recognition_card).performClick();
        // The window is looked up again on each poll because it may not exist yet. capture_image
        // showing means the picture page is ready.
        runUntil(() -> window("TaplusMainFloatView") != null && shown(window("TaplusMainFloatView"), R.id.capture_image));
        return window("TaplusMainFloatView");
    }

    @Test
    public void qrCodeHandsThePictureToTheScannerApp() throws Exception {
        // Version 12.08.14 is accepted here. The same package at 12.08.9 is refused in the next
        // test.
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.xiaomi.scanner";
        scanner.versionName = "12.08.14";
        shadowOf(app.getPackageManager()).installPackage(scanner);
        Bitmap picture = picture(40, 30);
        imagePage(picture).findViewById(R.id.recognition_scan_qr).performClick();

        List<Intent> starts = TextContentExtensionServiceTest.systemStarts;
        // Exactly one system start is expected: the screenscanner action with a detectBundle whose
        // type is 0.
        assertEquals(1, starts.size());
        assertEquals("miui.intent.action.screenscanner", starts.get(0).getAction());
        Bundle detect = starts.get(0).getBundleExtra("detectBundle");
        assertEquals(0, detect.getInt("type"));
        IBinder image = detect.getBinder("image");
        // assertSame checks identity: the binder's detectImage must return the very bitmap that
        // was picked. The page closes after the handoff.
        assertSame(picture, ((IScannerInterface) image.queryLocalInterface(IScannerInterface.class.getName())).detectImage());
        runUntil(() -> window("TaplusMainFloatView") == null);
    }

    @Test
    public void tooOldScannerAppShowsNotSupportedAndKeepsThePage() throws Exception {
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.xiaomi.scanner";
        scanner.versionName = "12.08.9";
        shadowOf(app.getPackageManager()).installPackage(scanner);
        View page = imagePage(picture(40, 30));
        // With the old scanner, tapping the object button must toast scanner_not_support, start
        // nothing and leave the page showing.
        page.findViewById(R.id.recognition_object).performClick();

        runUntil(() -> app.getString(R.string.scanner_not_support).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TextContentExtensionServiceTest.systemStarts.isEmpty());
        assertTrue(page.isShown());
    }

    @Test
    public void saveWritesThePictureToTheGallery() throws Exception {
        // Mounted external storage and the write permission are both set, so the save reaches the
        // MediaStore insert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        imagePage(picture(40, 30)).findViewById(R.id.edit_image).performClick();

        runUntil(() -> app.getString(R.string.image_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // The first insert must target the external images collection with MIME type image/png.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void superSaveWritesThePictureUpscaledByTheSystemService() throws Exception {
        // Super save is set up with the SR feature property true, the media feature package
        // installed, its SuperImageService bound to a local host object, and image save mode "1".
        ShadowSystemProperties.override("ro.feature.support_SR_for_image_display", "true");
        PackageInfo media = new PackageInfo();
        media.packageName = "com.miui.mediafeature";
        shadowOf(app.getPackageManager()).installPackage(media);
        ComponentName host = new ComponentName("com.miui.mediafeature", "com.miui.mediafeature.superimage.SuperImageService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage("com.miui.mediafeature").setComponent(host), host, new SuperImageHost());
        SuperImageUtils.setImageSaveMode(app, "1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        imagePage(picture(40, 30)).findViewById(R.id.edit_image).performClick();

        runUntil(() -> app.getString(R.string.image_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // The in-progress toast must have been shown before the success toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.image_save_in_progress)));
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The saved picture is read back from tmp.png in the cache directory. The 40 by 30 input
        // comes back as 80 by 60, twice each side.
        Bitmap saved = BitmapFactory.decodeFile(new File(app.getCacheDir(), "tmp.png").getPath());
        assertEquals(80, saved.getWidth());
        assertEquals(60, saved.getHeight());
    }

    /** The phone's panel: the default display is a physical one, as screen capture needs. */
    @Implements(Display.class)
    public static class PhysicalDisplay extends ShadowDisplay {
        @Implementation
        protected DisplayAddress getAddress() {
            // Every display reports physical display id 0 as its address.
            return DisplayAddress.fromPhysicalDisplayId(0);
        }
    }

    /** The native side of the platform's capture listeners: it keeps each listener's consumer for the window service. */
    @Implements(ScreenCapture.class)
    public static class CaptureListeners {
        /**
         * Consumers are kept in creation order. The handle returned is the consumer's 1-based
         * position, and ScreenWindowService subtracts 1 to get the index back: the first listener
         * gets handle 1 and index 0.
         */
        static final List<ObjIntConsumer<ScreenCapture.ScreenshotHardwareBuffer>> consumers = new ArrayList<>();

        @Implementation
        protected static long nativeCreateScreenCaptureListener(ObjIntConsumer<ScreenCapture.ScreenshotHardwareBuffer> consumer) {
            consumers.add(consumer);
            return consumers.size();
        }
    }

    /**
     * The system's window service: captureDisplay hands the listener a picture of the requested part of the screen,
     * which reads "Pier" inside the first crop and "Ferry" below it, inside the dragged crop only.
     */
    public static class ScreenWindowService {
        /**
         * Reads the crop and the listener's native handle by reflection, then calls the matching
         * consumer with a buffer whose bitmap is drawn lazily at the crop's size.
         */
        public void captureDisplay(int displayId, ScreenCapture.CaptureArgs args, ScreenCapture.ScreenCaptureListener listener) {
            Rect crop = ReflectionHelpers.getField(args, "mSourceCrop");
            long consumer = ReflectionHelpers.getField(listener, "mNativeObject");
            CaptureListeners.consumers.get((int) consumer - 1).accept(
                    new ScreenCapture.ScreenshotHardwareBuffer(null, null, false, false) {
                        @Override
                        public Bitmap asBitmap() {
                            // The words are drawn at fixed places (baselines 85 and 145, 36 px
                            // text), so which words fall inside the bitmap depends only on the
                            // crop's height.
                            Bitmap screen = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(screen);
                            canvas.drawColor(Color.WHITE);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setTextSize(36);
                            canvas.drawText("Pier", 30, 85, paint);
                            canvas.drawText("Ferry", 30, 145, paint);
                            return screen;
                        }
                    }, 0);
        }
    }

    /**
     * Native graphics mode makes the text really render. The fixed 360 by 800 dp screen keeps the
     * crop scaling fixed, and the two shadows supply a physical display and capture listeners.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp", shadows = {PhysicalDisplay.class, CaptureListeners.class})
    public void draggingTheCropCornerRecognisesTheNewCropAndShowsItsWords() throws Exception {
        // The current window binder is saved first and put back in the finally block, so later
        // tests get the usual service even if this one fails.
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        Object windowService = services.get(Context.WINDOW_SERVICE);
        // The proxy forwards window-service calls to ScreenWindowService, which defines only
        // captureDisplay.
        ShadowServiceManager.addBinderService(Context.WINDOW_SERVICE, IWindowManager.class,
                ReflectionHelpers.createDelegatingProxy(IWindowManager.class, new ScreenWindowService()));
        try {
            Settings.System.putInt(app.getContentResolver(), "support_double_press_mode", 1);
            Bundle mode = new Bundle();
            // The pick carries a 100 by 60 view_rect at (20,40). Double-press is on, so the strip
            // still appears with a recognition card.
            mode.putParcelable("view_rect", new Rect(20, 40, 120, 100));
            pickShowsStrip(mode).findViewById(R.id.recognition_card).performClick();
            // Waits until the expanded view shows and the first crop has been read as a single
            // word.
            runUntil(() -> window("TaplusMainFloatView") != null && window("TaplusMainFloatView").isShown()
                    && ((ViewGroup) window("TaplusMainFloatView").findViewById(R.id.recognition_grid)).getChildCount() == 1);
            View expanded = window("TaplusMainFloatView");
            ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
            View screenshot = expanded.findViewById(R.id.screen_capture_layout);
            assertTrue(screenshot.isShown());
            // The screenshot layout's background must be a bitmap drawable holding the captured
            // screen.
            assertNotNull(((BitmapDrawable) screenshot.getBackground()).getBitmap());

            // Drags from the crop's bottom-right corner (120,100) to (170,160). Right and bottom
            // follow by 50 and 60, giving the frame (20,40,170,160).
            expanded.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 100, 0));
            expanded.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 170, 160, 0));
            expanded.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 170, 160, 0));
            assertEquals(new Rect(20, 40, 170, 160), RectFactory.getInstance().getTrimmingFrame());

            // The screenshot, less the navigation bar, fills the view: the crop is the frame scaled to it.
            Bitmap crop = TextContentExtensionService.getBitmap();
            // Width 150 is the new frame's 170 minus 20.
            assertEquals(150, crop.getWidth());
            // A second recognize request must be made for the new crop, and its result fills the
            // grid with both words, top to bottom.
            runUntil(() -> server.requests("/api/image/recognize").size() == 2 && grid.getChildCount() == 2);
            assertEquals("Pier", ((TextView) grid.getChildAt(0)).getText().toString());
            assertEquals("Ferry", ((TextView) grid.getChildAt(1)).getText().toString());
        } finally {
            services.put(Context.WINDOW_SERVICE, windowService);
        }
    }
}
