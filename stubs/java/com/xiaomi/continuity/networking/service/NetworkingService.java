// Stand-in for the system's networking service that NetworkingManager binds to: it keeps the
// trusted devices it is told of and the service records apps add. In one process the peer is this
// process, so a record added here is found on every trusted device. Tests register it as the
// binder for com.xiaomi.mi_connect_service/com.xiaomi.continuity.networking.service.NetworkingService.
package com.xiaomi.continuity.networking.service;

import android.os.IBinder;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.INetworkingManager;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkingService extends INetworkingManager.Stub {
    private final List<TrustedDeviceInfo> mDevices = new ArrayList<>();
    private final Map<ServiceName, BusinessServiceInfo> mServices = new HashMap<>();

    public NetworkingService() {
        attachInterface(this, "com.xiaomi.continuity.networking.INetworkingManager");
    }

    public synchronized void addTrustedDevice(TrustedDeviceInfo device) {
        mDevices.add(device);
    }

    private static ServiceName key(BusinessServiceInfo info, String pkg) {
        return new ServiceName.Builder().setName(info.getServiceName()).setPackageName(pkg).build();
    }

    @Override
    public synchronized int addServiceInfo(BusinessServiceInfo info, String pkg) {
        mServices.put(key(info, pkg), info);
        return 0;
    }

    @Override
    public synchronized int removeServiceInfo(BusinessServiceInfo info, String pkg) {
        mServices.remove(key(info, pkg));
        return 0;
    }

    @Override
    public synchronized BusinessServiceInfo getServiceInfo(String deviceId, ServiceName serviceName) {
        for (TrustedDeviceInfo device : mDevices) {
            if (device.getDeviceId().equals(deviceId)) {
                return mServices.get(serviceName);
            }
        }
        return null;
    }

    @Override
    public synchronized List<TrustedDeviceInfo> getTrustedDeviceList() {
        return new ArrayList<>(mDevices);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
