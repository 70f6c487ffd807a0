/*
 * Runs entity typing of a copied string on a worker thread and checks that it returns type 3
 * within two seconds.
 */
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
        // A worker thread makes a hang show up as a TimeoutException from get after five seconds,
        // instead of stalling the whole test run.
        Future<Integer> type = Executors.newSingleThreadExecutor().submit(
                () -> ContentExtentionNerUtils.Companion.getINSTANCE().getNerType("13800138000"));
        assertEquals(3, (int) type.get(5, TimeUnit.SECONDS));
        // This bound is tighter than the five-second get timeout, so a call that finishes but
        // takes too long still fails here.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
