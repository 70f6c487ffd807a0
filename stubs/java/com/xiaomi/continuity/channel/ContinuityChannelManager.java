// Stand-in for the system's continuity channel service, as an in-process hub standing in for the
// link between two devices: servers listen by ServiceName; a client's request is confirmed by the
// server, then each side gets its end of the channel and each send reaches the other end.
package com.xiaomi.continuity.channel;

import android.content.Context;

import com.xiaomi.continuity.ServiceName;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ContinuityChannelManager {
    private static final ContinuityChannelManager sInstance = new ContinuityChannelManager();

    private final Map<ServiceName, Channel> mServers = new HashMap<>();
    private final Map<Integer, Channel> mRequests = new HashMap<>();
    private final Map<Integer, ServiceName> mRequestNames = new HashMap<>();
    private int mNextId = 1;

    public static ContinuityChannelManager getInstance(Context context) {
        return sInstance;
    }

    public synchronized int registerChannelListener(ServiceName serviceName, ServerChannelOptions options,
                                                    ChannelListener listener, Executor executor) {
        mServers.put(serviceName, new Channel(0, 1, listener, executor));
        return 0;
    }

    public synchronized void unregisterChannelListener(ServiceName serviceName) {
        mServers.remove(serviceName);
    }

    public synchronized int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions options,
                                          ChannelListener listener, Executor executor) {
        int id = mNextId++;
        Channel server = mServers.get(serviceName);
        if (server == null) {
            executor.execute(() -> listener.onChannelCreateFailed(deviceId, serviceName, id, -1));
            return id;
        }
        Channel client = new Channel(id, 2, listener, executor);
        client.mPeer = new Channel(id, 1, server.mListener, server.mExecutor);
        client.mPeer.mPeer = client;
        mRequests.put(id, client);
        mRequestNames.put(id, serviceName);
        server.mExecutor.execute(() -> server.mListener.onChannelConfirm(deviceId, serviceName, id, new ConfirmInfo()));
        return id;
    }

    public synchronized void confirmChannel(int channelId, int result) {
        Channel client = mRequests.remove(channelId);
        ServiceName serviceName = mRequestNames.remove(channelId);
        if (client == null) {
            return;
        }
        if (result != 0) {
            client.mExecutor.execute(() -> client.mListener.onChannelCreateFailed(null, serviceName, channelId, result));
            return;
        }
        Channel server = client.mPeer;
        server.mExecutor.execute(() -> server.mListener.onChannelCreateSuccess(server));
        client.mExecutor.execute(() -> client.mListener.onChannelCreateSuccess(client));
    }
}
