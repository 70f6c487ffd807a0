/*
 * Bound service that connects this app to the continuity channel framework so clipboard text can
 * move between devices. onCreate registers this service as a channel listener on a worker thread,
 * with callbacks run on its own single-thread executor. onDestroy unregisters the listener and
 * shuts that executor down. In the client role (2), a newly created channel sends the current
 * clipboard text and its entity type as UTF-8 JSON. In the server role (1), a received packet is
 * parsed back and passed to MiuiPlusReceiver.doAction.
 */
package com.miui.contentextension.clipboard;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.miui.contentextension.clipboard.model.ContinuityChannelMessageBean;
import com.miui.contentextension.clipboard.utils.GsonUtils;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.setting.TaplusWorker;
import com.miui.contentextension.utils.ContentExtentionNerUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiLinkUtil;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ContinuityChannelManager;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MiContinuityService extends Service implements ChannelListener {
    private static final String TAG = "Taplus.MiContinuityService";

    /**
     * Set on the worker thread in onCreate. It stays null if getInstance returns null, in which
     * case createChannel returns 0 and onChannelConfirm does nothing.
     */
    private ContinuityChannelManager mChannelManager;

    private ExecutorService mExecutor;

    /**
     * Guarded by the service's monitor. It stops a registration that runs after onDestroy from
     * registering a listener and creating an executor that would never be shut down.
     */
    private boolean mDestroyed;

    private final ChannelBinder mBinder = new ChannelBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, "onCreate");
        TaplusWorker.getInstance().postToWorker(()->{
            com.xiaomi.continuity.ServiceName serviceName = new com.xiaomi.continuity.ServiceName.Builder()
                    .setName("ContentExtensionService")
                    .setPackageName(getPackageName()).build();

            ServerChannelOptions serverChannelOptions = new ServerChannelOptions(16);
            mChannelManager = ContinuityChannelManager.getInstance(this);
            if (mChannelManager == null) {
                return;
            }

            // The destroyed check and the registration share one synchronized block with
            // onDestroy's update, so the two cannot interleave.
            synchronized (this) {
                if (mDestroyed) {
                    return;
                }
                mExecutor = Executors.newSingleThreadExecutor();
                int re = mChannelManager.registerChannelListener(serviceName, serverChannelOptions,
                        this, mExecutor);

                LogUtils.d(TAG, "registerRes: " + re);
            }
        });

        // Runs right away on the calling thread, whether or not the worker registration has
        // finished.
        MiLinkUtil.INSTANCE.checkMiLinOpenAndOpration(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy");

        // The name is rebuilt with the same values used at registration, so
        // unregisterChannelListener matches it.
        com.xiaomi.continuity.ServiceName serviceName = new com.xiaomi.continuity.ServiceName.Builder()
                .setName("ContentExtensionService").setPackageName(getPackageName()).build();
        synchronized (this) {
            mDestroyed = true;
            if (mChannelManager != null)
                mChannelManager.unregisterChannelListener(serviceName);
            if (mExecutor != null) {
                mExecutor.shutdown();
            }
        }
    }

    /**
     * for client to create a channel to server
     * @param clientName clientName
     * @param serviceName server service name
     * @param options client channel options
     * @return channel id
     */
    public int createChannel(String clientName, com.xiaomi.continuity.ServiceName serviceName, ClientChannelOptions options) {
        LogUtils.d(TAG, "createChannel:" + clientName + "," + serviceName + "," + options);
        // Returns 0 while the manager is unset, for example before the worker task from onCreate
        // has run. Otherwise it returns the manager's result, with callbacks delivered on the main
        // executor.
        if (mChannelManager == null) {
            return 0;
        }
        return mChannelManager.createChannel(clientName, serviceName, options, this, getMainExecutor());

    }

    @Override
    public void onChannelConfirm(String channelName, com.xiaomi.continuity.ServiceName serverName, int channelId, ConfirmInfo deviceInfo) {
        LogUtils.d(TAG, "onChannelConfirm:" + channelName + "," + serverName + "," + channelId);
        if (mChannelManager == null) {
            return;
        }
        // Every incoming channel request is confirmed with 0, without inspecting the device info.
        mChannelManager.confirmChannel(channelId, 0);
    }

    @Override
    public void onChannelCreateSuccess(Channel channel) {
        LogUtils.d(TAG, "onChannelCreateSuccess:channel " + channel.getChannelId());
        // client role: send current clipboard content
        if (2 == channel.getChannelRole()) {
            // The text is read on the callback thread before posting, so the worker sends the text
            // as it was when the channel opened. Empty text sends nothing.
            String content = TextContentExtensionService.getClipboardContent();
            if (TextUtils.isEmpty(content)) {
                LogUtils.e("Taplus.ContentExtension", "sendBroadcastByMiuiPlus: content is empty");
                return;
            }

            TaplusWorker.getInstance().postToWorker(new Runnable() {
                @Override
                public void run() {
                    // Entity detection runs on the worker, off the callback thread, before the
                    // bean is serialized to JSON and sent.
                    int nerType = ContentExtentionNerUtils.Companion.getINSTANCE().getNerType(content);
                    ContinuityChannelMessageBean continuityChannelMessageBean = new ContinuityChannelMessageBean();
                    continuityChannelMessageBean.setNerType(nerType);
                    continuityChannelMessageBean.setClipboardData(content);
                    Packet packet = Packet.fromBytes(GsonUtils.gsonString(continuityChannelMessageBean).getBytes(StandardCharsets.UTF_8));
                    channel.send(packet);
                }
            });
        }
    }

    @Override
    public void onChannelReceive(Channel channel, Packet packet) {
        LogUtils.d(TAG, "onChannelReceive:packet " + new String(packet.asBytes()));
        // server role: handle received clipboard content
        if (1 == channel.getChannelRole()) {
            ContinuityChannelMessageBean continuityChannelMessageBean = GsonUtils.parseJsonToBean(
                    new String(packet.asBytes(), StandardCharsets.UTF_8), ContinuityChannelMessageBean.class);
            // A null bean ends handling without any action.
            if (continuityChannelMessageBean == null) return;
            MiuiPlusReceiver.doAction(this, continuityChannelMessageBean.getNerType(), continuityChannelMessageBean.getClipboardData());
        }
    }

    @Override
    public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
        LogUtils.d(TAG, "onChannelTransferProgressUpdate:progress: " + progress);
    }

    @Override
    public void onChannelRelease(Channel channel, int reason) {
        LogUtils.d(TAG, "onChannelRelease: " + reason);
    }

    @Override
    public void onChannelCreateFailed(String channelName, com.xiaomi.continuity.ServiceName serviceName, int channelId, int errorCode) {
        LogUtils.d(TAG, "onChannelCreateFailed:errorCode: " + errorCode);
    }

    /**
     * Gives bound clients in the same process a direct reference to the service instance, so they
     * can call createChannel.
     */
    public static class ChannelBinder extends Binder {
        private final MiContinuityService mService;

        ChannelBinder(MiContinuityService service) {
            this.mService = service;
        }

        public MiContinuityService getService() {
            return mService;
        }
    }
}
