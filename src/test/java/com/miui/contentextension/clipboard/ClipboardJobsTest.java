/*
 * Drives the clipboard strip end to end under Robolectric. Each test prepares the phone with
 * ClipboardPhone.setUp, copies text, and starts the service that the copy broadcast requested. It
 * then waits until the strip in the window manager shows cards, and inspects or taps them. The
 * TestServer rule answers the strip's network calls and records them so they can be checked. The
 * shadow recorder captures activities started through the activity manager directly rather than
 * through the context. The controller kept in mService is handed to ClipboardPhone.finish after
 * each test, so no strip task carries into the next one.
 */
package com.miui.contentextension.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.stub.server.ServerStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityManagerNativeRecorder.class)
public class ClipboardJobsTest {
    @Rule
    public TestServer server = new TestServer();
    /**
     * Set only by tests that start the service; when it stays null, finish does nothing.
     */
    private ServiceController<TextContentExtensionService> mService;

    @After
    public void tearDown() {
        ClipboardPhone.finish(mService);
    }

    @Test
    public void copyShowsEditAndDialCards() throws Exception {
        App app = ClipboardPhone.setUp(true);
        ClipboardPhone.copy(app, "13800138000");
        mService = ClipboardPhone.startRequestedService(app);

        // waitForStrip polls until the ner_group holds at least one child, so the checks below see
        // cards already added.
        View strip = ClipboardPhone.waitForStrip(app, R.id.ner_group);
        View edit = strip.findViewById(R.id.clipboard_card);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(app.getString(R.string.edit_text), edit.getContentDescription());
        ViewGroup ner = strip.findViewById(R.id.ner_group);
        // A phone number yields a single card in the group, whose texts include both the
        // open_phone label and the number itself.
        assertEquals(1, ner.getChildCount());
        // texts flattens every TextView under the group into one string, so contains matches a
        // label anywhere in it.
        assertTrue(texts(ner).contains(app.getString(R.string.open_phone)));
        assertTrue(texts(ner).contains("13800138000"));
    }

    @Test
    public void copiedShopCodeShowsTheServersCards() throws Exception {
        App app = ClipboardPhone.setUp(true);
        String text = "¥AbCd1234EF¥ https://m.example.com/item/42";
        ClipboardPhone.copy(app, text);
        mService = ClipboardPhone.startRequestedService(app);

        ViewGroup cards = ClipboardPhone.waitForStrip(app, R.id.ner_group).findViewById(R.id.ner_group);
        assertEquals(1, cards.getChildCount());
        // Each TextView's text is followed by a bar, so this is one card with the link text first
        // and its label second: "url|" then "Open link|".
        assertEquals("https://m.example.com/item/42|Open link|", texts(cards));
        List<ServerStandIn.Request> parse = server.requests("/api/passage/copy/parse");
        // One copy leads to exactly one parse request, and it carries the whole copied text as
        // passage, not just the link.
        assertEquals(1, parse.size());
        assertEquals(text, parse.get(0).params.get("passage"));
    }

    @Test
    public void serversCardsThatArriveDuringTheSlideInShowWhenItEnds() throws Exception {
        App app = ClipboardPhone.setUp(true);
        ClipboardPhone.copy(app, "¥AbCd1234EF¥ https://m.example.com/item/42");
        mService = ClipboardPhone.startRequestedService(app);
        // the looper's clock stands still, so the slide-in cannot end before the answer is in
        TestServer.waitFor(() -> ShadowLog.getLogsForTag("Taplus.SplashFloatView").stream()
                .anyMatch(l -> l.msg.equals("onCopyRecommendDeviceReady--size:1")));

        // The strip is looked for only after the log shows the ready callback with one item, so
        // these cards come from an answer that arrived while the slide-in was still running.
        ViewGroup cards = ClipboardPhone.waitForStrip(app, R.id.ner_group).findViewById(R.id.ner_group);
        assertEquals("https://m.example.com/item/42|Open link|", texts(cards));
    }

    @Test
    public void tapOnLinkCardOpensTheBrowser() throws Exception {
        App app = ClipboardPhone.setUp(true);
        ClipboardPhone.copy(app, "www.example.com");
        mService = ClipboardPhone.startRequestedService(app);
        ViewGroup ner = ClipboardPhone.waitForStrip(app, R.id.ner_group).findViewById(R.id.ner_group);

        // STARTED is static and shared by every test in the process, so it is cleared right before
        // the tap to make index 0 the tap's own intent.
        ShadowActivityManagerNativeRecorder.STARTED.clear();
        ner.getChildAt(0).performClick();
        Intent opened = ShadowActivityManagerNativeRecorder.STARTED.get(0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com", opened.getDataString());
    }

    @Test
    public void editCardWritesTheEditedTextBack() throws Exception {
        App app = ClipboardPhone.setUp(true);
        ClipboardPhone.copy(app, "see you at noon");
        mService = ClipboardPhone.startRequestedService(app);
        View strip = ClipboardPhone.waitForStrip(app, R.id.clipboard_card);
        // The edit card can be in the strip before it is visible, so the test waits for VISIBLE
        // before clicking it.
        ClipboardPhone.waitFor(() -> strip.findViewById(R.id.clipboard_card).getVisibility() == View.VISIBLE);

        strip.findViewById(R.id.clipboard_card).performClick();
        // This start goes through the context, so it shows up in the shadow application's started
        // activities rather than in the recorder.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The activity is built from the captured intent, so the field must show the copied text
        // unchanged.
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, edit).setup();
        EditText text = controller.get().findViewById(R.id.clipboard_edit);
        assertEquals("see you at noon", text.getText().toString());
        text.setText("see you at one");
        // Clicking the end view must finish the activity; the edited text is then expected as the
        // new primary clip.
        controller.get().mEndView.performClick();
        assertTrue(controller.get().isFinishing());
        // The whole lifecycle is run before the clipboard is read, so a write made in any of these
        // callbacks is counted.
        controller.pause().stop().destroy();

        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see you at one", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Recursively joins the text of every TextView under v, depth first, each followed by "|". A
     * view that is neither a TextView nor a group adds "". Example: a group holding TextViews "a"
     * and "b" gives "a|b|".
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
