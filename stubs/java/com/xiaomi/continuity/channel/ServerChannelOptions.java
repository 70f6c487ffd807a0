// Stand-in for the continuity SDK's options of a service that accepts channels.
package com.xiaomi.continuity.channel;

public class ServerChannelOptions {
    private final int mTrustLevel;

    public ServerChannelOptions(int trustLevel) {
        mTrustLevel = trustLevel;
    }
}
