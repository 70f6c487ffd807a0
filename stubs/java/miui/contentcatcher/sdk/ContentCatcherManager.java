// Stand-in for the ROM's content-catcher service client (a system service, not served by any
// registry). It keeps the per-client job switches it is told and the listeners registered for a
// job; the system side hands each caught content to the listeners.
package miui.contentcatcher.sdk;

import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import miui.contentcatcher.sdk.listener.IContentListenerCallback;

public class ContentCatcherManager {
    private static final ContentCatcherManager sInstance = new ContentCatcherManager();
    private final Map<String, Boolean> mClientConfig = new HashMap<>();
    private final Map<ClientToken, IContentListenerCallback> mListeners = new LinkedHashMap<>();

    public static ContentCatcherManager getInstance() {
        return sInstance;
    }

    public synchronized void updateClientConfig(String pkg, String job, boolean enable) {
        mClientConfig.put(pkg + "/" + job, enable);
        Log.i("ContentCatcher", "updateClientConfig " + pkg + "/" + job + " " + enable);
    }

    public synchronized void registerContentListener(ClientToken token, IContentListenerCallback callback) {
        mListeners.put(token, callback);
    }

    public synchronized void unregisterContentListener(ClientToken token) {
        mListeners.remove(token);
    }

    /** The system side: whether the client's job is switched on. */
    public synchronized boolean isClientJobEnabled(String pkg, String job) {
        return Boolean.TRUE.equals(mClientConfig.get(pkg + "/" + job));
    }

    /**
     * The system side: hands a caught content to each listener. The client's one listener takes every pick, text or
     * image (it tells them apart by the params), and the control events.
     */
    public void deliver(ClientCatcherResult result) throws RemoteException {
        Map<ClientToken, IContentListenerCallback> listeners;
        synchronized (this) {
            listeners = new LinkedHashMap<>(mListeners);
        }
        for (IContentListenerCallback callback : listeners.values()) {
            callback.onContentReceived(result);
        }
    }
}
