/*
 * Receives a service call's result bundle, logs it under the call name held in method, and
 * branches on code 0 versus any other code.
 */
package com.xiaomi.continuity.netbus;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.xiaomi.continuity.netbus.utils.Log;

class NetBusManager$1 extends ResultReceiver {
  public String method;

  protected NetBusManager$1() {
    // With no Handler, onReceiveResult runs on whichever thread delivers the result.
    super((Handler) null);
  }

  @Override
  public void onReceiveResult(int code, Bundle resultData) {
    // Set before any read, so that the Parcelable under data can be unparceled with this library's
    // classes.
    resultData.setClassLoader(this.getClass().getClassLoader());
    Log.i(
            "NetBusManager",
            "%s result code:%s, message:%s, data:%s",
            method,
            code,
            resultData.getString("message"),
            resultData.getParcelable("data"));

    if (code == 0) {
      resultData.getParcelable("data");
      throw null;
    } else {
      resultData.getString("message");
      throw null;
    }
  }
}
