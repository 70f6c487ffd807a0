/*
 * Drives the switch control provider only through ContentResolver.call. Setting "open" must report
 * true and enable the text_pick job for this package in the content catcher. Setting "close" must
 * report false and turn the Taplus setting off.
 */
package com.miui.contentextension.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.miui.contentextension.utils.TaplusSettingUtils;

import miui.contentcatcher.sdk.ContentCatcherManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchControlProviderTest {
    private static final Uri URI = Uri.parse("content://com.miui.contentextension.switchcontrol");

    @Test
    public void callSetsAndReportsTheMasterSwitch() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // setControlStatus returns no bundle.
        assertNull(resolver.call(URI, "setControlStatus", "open", null));
        Bundle status = resolver.call(URI, "getControlStatus", null, null);
        assertTrue(status.getBoolean("key_control_status"));
        // Opening must also enable the text_pick client job, not just the reported status.
        assertTrue(ContentCatcherManager.getInstance().isClientJobEnabled("com.miui.contentextension", "text_pick"));

        resolver.call(URI, "setControlStatus", "close", null);
        assertFalse(resolver.call(URI, "getControlStatus", null, null).getBoolean("key_control_status"));
        // Closing must also reach the Taplus setting itself.
        assertFalse(TaplusSettingUtils.isTaplusEnable(RuntimeEnvironment.getApplication()));
    }
}
