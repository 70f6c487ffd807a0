// Stand-in for the MIUI+ SDK: it knows no remote device.
package com.xiaomi.mirror.synergy;

import android.content.Context;

import com.xiaomi.mirror.RemoteDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class MiuiSynergySdk {
    private static final MiuiSynergySdk sInstance = new MiuiSynergySdk();

    public static MiuiSynergySdk getInstance() {
        return sInstance;
    }

    public synchronized List<RemoteDeviceInfo> queryAllRemoteDevices(Context context, boolean refresh) {
        return new ArrayList<>();
    }
}
