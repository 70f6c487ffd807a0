// Stand-in for the continuity SDK's options of a channel requested by a client.
package com.xiaomi.continuity.channel;

public class ClientChannelOptions {
    private int mConnectMediumType;
    private int mTrustLevel;
    private int mTimeout;

    public void setConnectMediumType(int connectMediumType) {
        mConnectMediumType = connectMediumType;
    }

    public void setTrustLevel(int trustLevel) {
        mTrustLevel = trustLevel;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    @Override
    public String toString() {
        return "ClientChannelOptions{medium=" + mConnectMediumType + ", trust=" + mTrustLevel
                + ", timeout=" + mTimeout + "}";
    }
}
