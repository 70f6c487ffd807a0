// Stand-in for the MIUI+ SDK's sender of broadcasts to paired devices. In one process the peer is
// this device, so each broadcast is sent here.
package com.xiaomi.mirror.synergy;

import android.content.Context;
import android.content.Intent;

public class RemoteBroadcastManager {
    private final Context mContext;

    private RemoteBroadcastManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static RemoteBroadcastManager getInstance(Context context) {
        return new RemoteBroadcastManager(context);
    }

    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    public void sendBroadcastAsDevice(Intent intent, String deviceId) {
        mContext.sendBroadcast(intent);
    }
}
