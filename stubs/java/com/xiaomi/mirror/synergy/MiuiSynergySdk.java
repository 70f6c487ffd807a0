// Stand-in for the MIUI+ SDK: it knows the remote devices it is told of, none at first.
package com.xiaomi.mirror.synergy;

import android.content.Context;

import com.xiaomi.mirror.RemoteDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class MiuiSynergySdk {
    private static final MiuiSynergySdk sInstance = new MiuiSynergySdk();

    private final List<RemoteDeviceInfo> mDevices = new ArrayList<>();

    public static MiuiSynergySdk getInstance() {
        return sInstance;
    }

    public synchronized void addRemoteDevice(RemoteDeviceInfo device) {
        mDevices.add(device);
    }

    public synchronized List<RemoteDeviceInfo> queryAllRemoteDevices(Context context, boolean refresh) {
        return new ArrayList<>(mDevices);
    }
}
