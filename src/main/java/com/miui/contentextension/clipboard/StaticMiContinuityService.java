/*
 * Receives continuity notifications through onNotify and, depending on the intent action, reads
 * the device, service or service-name parcelables from the extras and logs them. Of the five
 * actions handled, four only log. The connection request also starts MiContinuityService when it
 * names ContentExtensionService and the ROM is not the lite variant. A null intent, missing extras
 * or a missing parcelable ends the call quietly, and unrecognised actions do nothing.
 */
package com.miui.contentextension.clipboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.miui.contentextension.App;
import com.miui.contentextension.utils.LogUtils;
import com.xiaomi.continuity.ContinuityListenerService;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

public class StaticMiContinuityService extends ContinuityListenerService {

    @Override
    public void onNotify(Intent intent) {
        // The base class is called before any check, so it sees every intent, including null ones,
        // even when this method returns early.
        super.onNotify(intent);
        Log.i("Taplus.StaticMiContinuityService", "StaticMiContinuityService:onNotify");
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // Every action below reads from the extras, so an intent without extras is ignored
        // whatever its action is.
        if (bundle == null) {
            return;
        }
        if ("com.xiaomi.continuity.action.SERVICE_ONLINE".equals(action)) {
            TrustedDeviceInfo device = bundle.getParcelable("com.xiaomi.continuity.EXTRA_DEVICE_INFO");
            BusinessServiceInfo service = bundle.getParcelable("com.xiaomi.continuity.EXTRA_SERVICE_INFO");
            if (device == null || service == null) {
                return;
            }
            LogUtils.d("Taplus.StaticMiContinuityService", "serviceOnline:" + device.getDeviceName() + "," + service.getServiceName());

        } else if ("com.xiaomi.continuity.action.SERVICE_OFFLINE".equals(action)) {
            TrustedDeviceInfo device = bundle.getParcelable("com.xiaomi.continuity.EXTRA_DEVICE_INFO");
            BusinessServiceInfo service = bundle.getParcelable("com.xiaomi.continuity.EXTRA_SERVICE_INFO");
            // The reason defaults to 0 when the key is absent, and it is only used in the log
            // line.
            int reason = bundle.getInt("com.xiaomi.continuity.EXTRA_REASON", 0);
            if (device == null || service == null) {
                return;
            }
            LogUtils.d("Taplus.StaticMiContinuityService", "serviceOffline:" + device.getDeviceName() + "," + service.getServiceName() + "," + reason);

        } else if ("com.xiaomi.continuity.action.SERVICE_CHANGED".equals(action)) {
            TrustedDeviceInfo device = bundle.getParcelable("com.xiaomi.continuity.EXTRA_DEVICE_INFO");
            BusinessServiceInfo service = bundle.getParcelable("com.xiaomi.continuity.EXTRA_SERVICE_INFO");
            if (device == null || service == null) {
                return;
            }
            LogUtils.d("Taplus.StaticMiContinuityService", "serviceChanged:" + device.getDeviceName() + "," + service.getServiceName());

        } else if ("com.xiaomi.continuity.action.DEVICE_CHANGED".equals(action)) {
            TrustedDeviceInfo device = bundle.getParcelable("com.xiaomi.continuity.EXTRA_DEVICE_INFO");
            if (device == null) {
                return;
            }
            LogUtils.d("Taplus.StaticMiContinuityService", "deviceChanged:" + device.getDeviceName());

        } else if ("com.xiaomi.continuity.action.REQUEST_CONNECTION".equals(action)) {
            // A connection request carries only a ServiceName, not the device and service info
            // that the other actions read.
            com.xiaomi.continuity.ServiceName serviceName = bundle.getParcelable("com.xiaomi.continuity.EXTRA_SERVICE_NAME");
            if (serviceName == null) {
                return;
            }
            LogUtils.d("Taplus.StaticMiContinuityService", "connect:" + serviceName.toMergeString());
            // Both conditions must hold. A request for ContentExtensionService on a lite ROM is
            // logged but starts nothing, and TextUtils.equals returns false for a null name
            // instead of throwing.
            if (!App.isMiuiLiteRom() && TextUtils.equals(serviceName.getName(), "ContentExtensionService")) {
                Intent connectIntent = new Intent();
                // The explicit intent carries no extras, so the started service receives none of
                // the request's details.
                connectIntent.setClass(this, MiContinuityService.class);
                startService(connectIntent);
            }
        }
    }
}
