/*
 * Robolectric tests of the expanded text page opened from a pick: long-press and drag selection,
 * select-all toggling, recommendations per word, the accessibility announcement, the three ways
 * the page closes, and retrying recognition of a picture. Setup, teardown, switching on, opening
 * the expanded view and finding windows all go through a TextContentExtensionServiceTest instance.
 * This class also installs that class's activity-manager shadow. The TestServer rule records
 * requests and can make a path fail. Most steps end by idling the main looper or polling with
 * runUntil, because the page updates through posted work.
 */
package com.miui.contentextension.text.cardview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.contentextension.R;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.services.TextContentExtensionServiceTest;
import com.miui.contentextension.stub.server.ServerStandIn;
import com.miui.contentextension.utils.ContentExtentionOcrUtilsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.contentcatcher.sdk.ClientCatcherResult;
import miui.contentcatcher.sdk.ClientToken;
import miui.contentcatcher.sdk.ContentCatcherManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextContentExtensionServiceTest.RecordingActivityManager.class)
public class ExpandedTextPageTest {
    @Rule
    public TestServer server = new TestServer();
    /**
     * A plain instance used as a helper. Its setUp and tearDown are called from this class's own,
     * so its per-test state is reset for every test here.
     */
    private final TextContentExtensionServiceTest pick = new TextContentExtensionServiceTest();

    @Before
    public void setUp() {
        pick.setUp();
    }

    @After
    public void tearDown() {
        pick.tearDown();
    }

    /** A finger event at the middle of the view, in the window's coordinates, then a frame's time. */
    static void touch(View window, long downTime, int action, View at) {
        // The event is placed in window coordinates, so it goes through the root view's normal
        // dispatch and hit testing as a real finger would. Idling 20 ms afterwards lets whatever
        // the event posted run before the next event.
        int[] location = new int[2];
        at.getLocationInWindow(location);
        window.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                location[0] + at.getWidth() / 2f, location[1] + at.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void longPressOnAWordThenDragSelectsTheWordsUpToTheFinger() throws Exception {
        pick.switchOnWithConsent();
        View expanded = pick.expandedView("alpha beta gamma delta", 4);
        ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
        // Every event of the gesture shares this down time, so together they form one gesture.
        long down = SystemClock.uptimeMillis();
        touch(expanded, down, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // Idling for the long-press timeout plus 200 ms lets the long press fire on word 0 before
        // the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The finger moves over word 1, out to word 3, then back to word 2, and lifts there.
        // Selection must follow the finger's current end, so word 3 is cleared again.
        touch(expanded, down, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        touch(expanded, down, MotionEvent.ACTION_MOVE, grid.getChildAt(3));
        touch(expanded, down, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(expanded, down, MotionEvent.ACTION_UP, grid.getChildAt(2));

        for (int i = 0; i < 4; i++) {
            // Word i must be selected exactly when i < 3: words 0, 1 and 2 true, word 3 false.
            assertEquals("word " + i, i < 3, grid.getChildAt(i).isSelected());
        }
        assertTrue(expanded.isShown());
    }

    @Test
    public void selectAllSelectsEveryWordAndTappedAgainClearsThem() throws Exception {
        pick.switchOnWithConsent();
        View expanded = pick.expandedView("alpha beta gamma", 3);
        ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
        TextView selectAll = expanded.findViewById(R.id.recognition_select_all);

        // The first tap selects every word, relabels the button to cancel_all and enables search.
        // The second tap clears them all, restores select_all and disables search.
        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            assertTrue(grid.getChildAt(i).isSelected());
        }
        assertEquals(expanded.getContext().getString(R.string.cancel_all), selectAll.getText().toString());
        assertTrue(expanded.findViewById(R.id.recognition_search).isEnabled());

        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            assertFalse(grid.getChildAt(i).isSelected());
        }
        assertEquals(expanded.getContext().getString(R.string.select_all), selectAll.getText().toString());
        assertFalse(expanded.findViewById(R.id.recognition_search).isEnabled());
    }

    @Test
    public void selectedWordsBringTheirOwnRecommendations() throws Exception {
        pick.switchOnWithConsent();
        View expanded = pick.expandedView("alpha beta gamma", 3);
        ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
        RecyclerView list = expanded.findViewById(R.id.recommend_list);
        // With nothing selected, the list holds one recommendation per word: 3 here.
        TextContentExtensionServiceTest.runUntil(() -> list.getAdapter().getItemCount() == 3);

        // Selecting word 0 narrows the list to one item, and adding word 2 makes two. The last
        // words request must carry the selected words joined by a space, "alpha gamma", leaving
        // out beta.
        grid.getChildAt(0).performClick();
        TextContentExtensionServiceTest.runUntil(() -> list.getAdapter().getItemCount() == 1);
        grid.getChildAt(2).performClick();
        // Waiting on the child count as well ensures both rows are laid out before their titles
        // are read.
        TextContentExtensionServiceTest.runUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        List<ServerStandIn.Request> words = server.requests("/api/passage/words");
        assertEquals("alpha gamma", words.get(words.size() - 1).params.get("passage"));
        for (int i = 0; i < 2; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.expanded_recommend_title);
            assertEquals(new String[] {"alpha", "gamma"}[i], title.getText().toString());
        }
    }

    @Test
    public void withTalkBackOnTheRecognisedWordsAreAnnounced() throws Exception {
        AccessibilityManager accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are set before the page opens, so the manager reports touch exploration from
        // the start.
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        pick.switchOnWithConsent();
        pick.expandedView("alpha beta", 2);

        List<String> announced = new ArrayList<>();
        // Only announcement events are kept, and their text list is turned into a string. One
        // announcement of the recognised label plus the words joined without a space therefore
        // reads "[label,alphabeta]".
        for (AccessibilityEvent event : shadowOf(accessibility).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                announced.add(event.getText().toString());
            }
        }
        String recognised = RuntimeEnvironment.getApplication().getString(R.string.text_recognized_words_accessibility);
        assertEquals(Collections.singletonList("[" + recognised + ",alphabeta]"), announced);
    }

    @Test
    public void closeMoveInTheAppBelowAndBackEndTheTask() throws Exception {
        pick.switchOnWithConsent();
        // First close path: with support_double_press_mode at 1, tapping the close icon must
        // remove the main float window. The mode is set back to 0 for the next cases.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "support_double_press_mode", 1);
        View expanded = pick.expandedView("alpha beta", 2);
        expanded.findViewById(R.id.icon_close).performClick();
        TextContentExtensionServiceTest.runUntil(() -> pick.window("TaplusMainFloatView") == null);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "support_double_press_mode", 0);

        pick.expandedView("alpha beta", 2);
        // Second path: a pick delivered from the app below with observe_control_event "258" must
        // close the page.
        Map<String, Object> moved = Collections.singletonMap("observe_control_event", "258");
        ContentCatcherManager.getInstance().deliver(
                TextContentExtensionServiceTest.textPick("com.example.notes", "com.example.notes.Main", "", moved));
        TextContentExtensionServiceTest.runUntil(() -> pick.window("TaplusMainFloatView") == null);

        expanded = pick.expandedView("alpha beta", 2);
        // Third path: a back key down and up on the expanded view must close it.
        expanded.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        expanded.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TextContentExtensionServiceTest.runUntil(() -> pick.window("TaplusMainFloatView") == null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textPageOfAPictureOffersRetryWhenTheServerReadsNoWords() throws Exception {
        pick.switchOnWithConsent();
        // Every recognize call fails with 500, so the first recognition of the picture fails and
        // the retry control appears.
        server.fail("/api/image/recognize", 500, 0);
        Bundle picture = new Bundle();
        picture.putParcelable("viewBitmap", ContentExtentionOcrUtilsTest.textPicture("Ferry leaves"));
        Map<String, Map<String, ?>> params = new HashMap<>();
        params.put("image_pick", Collections.singletonMap("image_pick_mode", picture));
        // The picture's card is tapped once the strip shows, and the test waits until the main
        // float window shows the text switcher.
        View strip = pick.pickShowsStrip(new ClientCatcherResult(
                new ClientToken("com.example.notes", "com.example.notes.Main"), new HashMap<>(), params));
        strip.findViewById(R.id.recognition_card).performClick();
        TextContentExtensionServiceTest.runUntil(() -> TextContentExtensionServiceTest.shown(
                pick.window("TaplusMainFloatView"), R.id.text_recognition_switcher));
        View expanded = pick.window("TaplusMainFloatView");

        // The switcher moves to the text page, which asks the server to read the picture.
        expanded.findViewById(R.id.text_recognition_switcher).performClick();
        TextContentExtensionServiceTest.runUntil(() -> TextContentExtensionServiceTest.shown(expanded, R.id.retry_to_refresh));
        // The test server is cleared before the retry. The retry must then fill the grid with the
        // two words and hide the retry group.
        ServerStandIn.clear();
        expanded.findViewById(R.id.retry_to_refresh).performClick();
        ViewGroup grid = expanded.findViewById(R.id.recognition_grid);
        TextContentExtensionServiceTest.runUntil(() -> grid.isShown() && grid.getChildCount() == 2);
        // "Ferry leaves" becomes two grid words, and the second is "leaves".
        assertEquals("leaves", ((TextView) grid.getChildAt(1)).getText().toString());
        assertFalse(expanded.findViewById(R.id.retry_group).isShown());
    }
}
