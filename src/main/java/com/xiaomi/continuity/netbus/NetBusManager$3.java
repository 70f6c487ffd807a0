/*
 * Receives the service's version bundle and logs its versionCode and versionName.
 */
package com.xiaomi.continuity.netbus;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.xiaomi.continuity.netbus.utils.Log;

class NetBusManager$3 extends ResultReceiver {
    protected NetBusManager$3() {
        // A null Handler makes this callback run on the thread that delivers the result.
        super((Handler) null);
    }

    @Override
    public void onReceiveResult(int code, Bundle resultData) {
        int versionCode = resultData.getInt("versionCode");
        String versionName = resultData.getString("versionName");
        Log.i("NetBusManager",
                String.format("service versionCode:%s, versionName:%s",
                        versionCode, versionName));
        throw null;
    }
}
