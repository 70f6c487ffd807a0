/*
 * Checks that the selected words are sent as the passage to the words endpoint and that the reply
 * turns into search cards. The Observer keeps the list passed to onNext in an AtomicReference,
 * which the test polls until it is set. It then checks the first card's title, and parses that
 * card's intent from its URI string to find a web search for that title.
 */
package com.miui.contentextension.data.recognition;

import static com.miui.contentextension.TestServer.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.miui.contentextension.TestServer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class QueryRecommendTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void selectedWordsGetSearchCards() throws Exception {
        // An AtomicReference lets onNext hand the list over even if it runs on another thread than
        // the test.
        AtomicReference<List<TextRecommendationInfo>> cards = new AtomicReference<>();
        QueryRecommend.doQueryRecommend("北京 天气", new Observer<List<TextRecommendationInfo>>() {
            @Override public void onSubscribe(Disposable d) {}
            @Override public void onNext(List<TextRecommendationInfo> list) { cards.set(list); }
            @Override public void onError(Throwable e) {}
            @Override public void onComplete() {}
        });
        waitFor(() -> cards.get() != null);

        assertEquals("北京 天气", server.requests("/api/passage/words").get(0).params.get("passage"));
        // The test server's reply yields two cards for this passage.
        assertEquals(2, cards.get().size());
        TextRecommendationInfo first = cards.get().get(0);
        assertEquals("北京", first.getTitle());
        Intent intent = Intent.parseUri(first.getIntent(), 0);
        assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
        assertEquals("北京", intent.getStringExtra("query"));
    }
}
