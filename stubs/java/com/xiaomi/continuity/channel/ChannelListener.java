// Stand-in for the continuity SDK's callbacks of a channel between two devices.
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

public interface ChannelListener {
    void onChannelConfirm(String channelName, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo);

    void onChannelCreateSuccess(Channel channel);

    void onChannelReceive(Channel channel, Packet packet);

    void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress);

    void onChannelRelease(Channel channel, int reason);

    void onChannelCreateFailed(String channelName, ServiceName serviceName, int channelId, int errorCode);
}
