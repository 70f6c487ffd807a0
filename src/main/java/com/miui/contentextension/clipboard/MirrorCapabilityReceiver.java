/*
 * Receiver that accepts its broadcast and does nothing with it.
 */
package com.miui.contentextension.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MirrorCapabilityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
