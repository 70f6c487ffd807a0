/*
 * Receives a result code and Bundle and logs them, tagged with the name stored in method.
 */
package com.xiaomi.continuity.netbus;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.xiaomi.continuity.netbus.utils.Log;

class DeviceManagerResultReceiver extends ResultReceiver {
    public String method;

    protected DeviceManagerResultReceiver() {
        // With a null Handler, ResultReceiver calls onReceiveResult straight on the thread that
        // delivers the result, without posting it.
        super((Handler) null);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // The class loader is set before the Bundle is read, so any parceled values in it can be
        // resolved.
        resultData.setClassLoader(this.getClass().getClassLoader());
        // Code 0 logs an empty message. Any other code reads the "message" string from the Bundle.
        String message = resultCode == 0 ? "" : resultData.getString("message");
        Log.d("NetBusDeviceManager", "%s result code:%s,message:%s", method, resultCode, message);
        throw null;
    }
}
