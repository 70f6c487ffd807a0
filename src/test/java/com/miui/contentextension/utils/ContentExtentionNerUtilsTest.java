package com.miui.contentextension.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContentExtentionNerUtilsTest {

    /** Without the AI host the SDK reports unsupported at once and the on-device fallback types the text. */
    @Test
    public void entityTypeOfCopiedText() throws Exception {
        long start = System.currentTimeMillis();
        Future<int[]> types = Executors.newSingleThreadExecutor().submit(() -> {
            ContentExtentionNerUtils ner = ContentExtentionNerUtils.Companion.getINSTANCE();
            return new int[] {ner.getNerType("13800138000"), ner.getNerType("www.example.com/a"),
                    ner.getNerType("amy@example.com"), ner.getNerType("see you at noon")};
        });
        int[] result = types.get(5, TimeUnit.SECONDS);
        assertEquals(3, result[0]);
        assertEquals(2, result[1]);
        assertEquals(4, result[2]);
        assertEquals(0, result[3]);
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
