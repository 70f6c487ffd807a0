package com.miui.contentextension.text.cardview;

import static com.miui.contentextension.services.TextContentExtensionServiceTest.runUntil;
import static com.miui.contentextension.services.TextContentExtensionServiceTest.shown;
import static com.miui.contentextension.services.TextContentExtensionServiceTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.services.TextContentExtensionServiceTest;
import com.xiaomi.scanner.IScannerInterface;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.contentcatcher.sdk.ClientCatcherResult;
import miui.contentcatcher.sdk.ClientToken;
import miui.contentcatcher.sdk.ContentCatcherManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextContentExtensionServiceTest.RecordingActivityManager.class)
public class ImagePickTest {
    @Rule
    public TestServer server = new TestServer();
    private Application app;
    private ServiceController<TextContentExtensionService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out; //DEBUG
        TextContentExtensionServiceTest.startPhone();
        TextContentExtensionServiceTest.switchOnWithConsent();
        controller = Robolectric.buildService(TextContentExtensionService.class,
                new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION").setPackage(app.getPackageName()))
                .create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        controller.destroy();
        TextContentExtensionServiceTest.endProcess();
    }

    static ClientCatcherResult imagePick(Bundle mode) {
        Map<String, Map<String, ?>> params = new HashMap<>();
        params.put("image_pick", Collections.singletonMap("image_pick_mode", mode));
        return new ClientCatcherResult(new ClientToken("com.example.gallery", "com.example.gallery.Main"),
                new HashMap<>(), params);
    }

    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    View pickShowsStrip(Bundle mode) throws Exception {
        ContentCatcherManager.getInstance().deliver(imagePick(mode));
        runUntil(() -> shown(window("TaplusSplashFloatView"), R.id.recognition_card));
        return window("TaplusSplashFloatView");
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
        assertEquals(40, TextContentExtensionService.getBitmap().getWidth());
    }

    @Test
    public void otherModePickShowsTheTextAndTheImageCards() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "support_double_press_mode", 1);
        View strip = pickShowsStrip(new Bundle());
        runUntil(() -> shown(strip, R.id.recognition_card_2));

        assertEquals(app.getString(R.string.text_recognized), text(strip.findViewById(R.id.recognition_card)));
        assertEquals(app.getString(R.string.image_recognized), text(strip.findViewById(R.id.recognition_card_2)));
    }

    /** An image pick, then a tap on its card; returns the expanded view once the image page shows the picture. */
    View imagePage(Bitmap picture) throws Exception {
        Bundle mode = new Bundle();
        mode.putParcelable("viewBitmap", picture);
        pickShowsStrip(mode).findViewById(R.id.recognition_card).performClick();
        runUntil(() -> window("TaplusMainFloatView") != null && shown(window("TaplusMainFloatView"), R.id.capture_image));
        return window("TaplusMainFloatView");
    }

    @Test
    public void qrCodeHandsThePictureToTheScannerApp() throws Exception {
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.xiaomi.scanner";
        scanner.versionName = "12.08.14";
        shadowOf(app.getPackageManager()).installPackage(scanner);
        Bitmap picture = picture(40, 30);
        imagePage(picture).findViewById(R.id.recognition_scan_qr).performClick();

        List<Intent> starts = TextContentExtensionServiceTest.systemStarts;
        assertEquals(1, starts.size());
        assertEquals("miui.intent.action.screenscanner", starts.get(0).getAction());
        Bundle detect = starts.get(0).getBundleExtra("detectBundle");
        assertEquals(0, detect.getInt("type"));
        IBinder image = detect.getBinder("image");
        assertSame(picture, ((IScannerInterface) image.queryLocalInterface(IScannerInterface.class.getName())).detectImage());
        runUntil(() -> window("TaplusMainFloatView") == null);
    }

    @Test
    public void saveWritesThePictureToTheGallery() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        imagePage(picture(40, 30)).findViewById(R.id.edit_image).performClick();

        runUntil(() -> app.getString(R.string.image_save_success).equals(ShadowToast.getTextOfLatestToast()));
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }
}
