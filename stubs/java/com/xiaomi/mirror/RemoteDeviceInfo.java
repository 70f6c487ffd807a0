// Stand-in for the MIUI+ SDK's record of a device paired through MIUI+.
package com.xiaomi.mirror;

import java.util.HashMap;

public class RemoteDeviceInfo {
    private final String mId;
    private final String mDeviceId;
    private final String mDisplayName;
    private final String mPlatform;
    private final boolean mLyra;
    private final long mAppVersion;
    private final HashMap<String, String> mCapabilities;

    public RemoteDeviceInfo(String id, String deviceId, String displayName, String platform, boolean lyra,
                            long appVersion, HashMap<String, String> capabilities) {
        mId = id;
        mDeviceId = deviceId;
        mDisplayName = displayName;
        mPlatform = platform;
        mLyra = lyra;
        mAppVersion = appVersion;
        mCapabilities = capabilities;
    }

    public String getId() {
        return mId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public boolean isLyra() {
        return mLyra;
    }

    public long getAppVersion() {
        return mAppVersion;
    }

    public HashMap<String, String> getCapabilities() {
        return mCapabilities;
    }
}
