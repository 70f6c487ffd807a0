// Stand-in for the ROM's content-catcher callback interface (a system service's AIDL, not served
// by any registry).
package miui.contentcatcher.sdk.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import miui.contentcatcher.sdk.ClientCatcherResult;

public interface IContentListenerCallback extends IInterface {
    void onContentReceived(ClientCatcherResult result) throws RemoteException;

    abstract class Stub extends Binder implements IContentListenerCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
