/*
 * Runs the OCR path end to end under Robolectric with native graphics. The test renders real text
 * into a bitmap and asks the OCR utility for its words on a worker thread. It then checks the
 * words in the reply and the one upload the test server recorded. NATIVE mode makes Paint and
 * Canvas rasterize real glyphs, so the server has pixels to read.
 */
package com.miui.contentextension.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.miui.contentextension.TestServer;
import com.miui.contentextension.stub.server.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentExtentionOcrUtilsTest {
    @Rule
    public TestServer server = new TestServer();

    /** A picture that reads the given text in large black letters on white. */
    public static Bitmap textPicture(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        // The width is the measured text plus 40, so text drawn from x = 20 keeps a 20-pixel
        // margin on each side. For example, text measuring 400 px gives a 440-px-wide bitmap. A
        // height of 90 with the baseline at 60 leaves room for 48-px glyphs.
        Bitmap picture = Bitmap.createBitmap((int) paint.measureText(text) + 40, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, 20, 60, paint);
        return picture;
    }

    /** Without the AI host the picture goes to the server as a JPEG; the words it finds in it come back. */
    @Test
    public void wordsOfAPictureComeFromTheServer() throws Exception {
        Bitmap picture = textPicture("Ferry leaves pier 3");
        Pair<Boolean, String> result = Executors.newSingleThreadExecutor()
                .submit(() -> ContentExtentionOcrUtils.Companion.getINSTANCE().getOcrResult(picture))
                .get(5, TimeUnit.SECONDS);

        assertFalse(result.getFirst());
        JSONArray words = new JSONObject(result.getSecond()).getJSONArray("wordsList");
        // Words are checked by index, so the reply must keep them in reading order.
        assertEquals("Ferry", words.getJSONObject(0).getString("word"));
        assertEquals("leaves", words.getJSONObject(1).getString("word"));
        List<ServerStandIn.Request> requests = server.requests("/api/image/recognize");
        // Exactly one upload reached the recognize endpoint, so the utility made no retry or
        // second request.
        assertEquals(1, requests.size());
        // The basic decoder rejects line breaks, so the image parameter must also arrive as
        // unwrapped Base64.
        byte[] image = Base64.getDecoder().decode(requests.get(0).params.get("image"));
        // FF D8 is the JPEG start-of-image marker, which shows the bitmap was compressed as JPEG
        // before upload.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
    }
}
