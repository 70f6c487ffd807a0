// Stand-in for the TaiYi service's manager interface (AIDL of com.xiaomi.aiservice, not in the
// tree): loads the ability a request names and returns its binder in the response.
package com.xiaomi.taiyi.sdk.transfer.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

/**
 * asInterface returns the local manager when the binder is in this process, otherwise a Proxy
 * whose load sends the request and reads back the response; unlike a generated AIDL Stub, this
 * Stub extends no Binder, so it cannot serve calls.
 */
public interface IAIManager extends IInterface {
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAIManager";

    AIResponse load(AIRequest request) throws RemoteException;

    class Stub {
        public static IAIManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAIManager ? (IAIManager) local : new Proxy(binder);
        }
    }

    class Proxy implements IAIManager {
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public AIResponse load(AIRequest request) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                request.writeToParcel(data, 0);
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
                return AIResponse.CREATOR.createFromParcel(reply);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }
    }
}
