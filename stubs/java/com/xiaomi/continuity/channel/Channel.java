// Stand-in for the continuity SDK's channel: one end (role 1 server, 2 client) of a link whose
// packets are handed to the other end's listener on that end's executor.
package com.xiaomi.continuity.channel;

import java.util.concurrent.Executor;

public class Channel {
    private final int mChannelId;
    private final int mChannelRole;
    final ChannelListener mListener;
    final Executor mExecutor;
    Channel mPeer;

    Channel(int channelId, int channelRole, ChannelListener listener, Executor executor) {
        mChannelId = channelId;
        mChannelRole = channelRole;
        mListener = listener;
        mExecutor = executor;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public int getChannelRole() {
        return mChannelRole;
    }

    public int send(Packet packet) {
        Channel peer = mPeer;
        peer.mExecutor.execute(() -> peer.mListener.onChannelReceive(peer, packet));
        return 0;
    }
}
