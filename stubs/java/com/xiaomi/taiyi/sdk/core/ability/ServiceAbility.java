// Stand-in for the TaiYi SDK's loaded ability (vendor SDK, not in the tree): the ability binder a
// load returned, the service it lives in, and the calls made on it.
package com.xiaomi.taiyi.sdk.core.ability;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.taiyi.sdk.base.data.ServiceInfo;
import com.xiaomi.taiyi.sdk.core.MemoryBridge;
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

import java.util.List;

public class ServiceAbility {
    private static final String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAIAbility";
    private final IBinder mAbility;
    private final ServiceInfo mService;
    private final Proxy mProxy = new Proxy();

    public ServiceAbility(IBinder ability, ServiceInfo service) {
        mAbility = ability;
        mService = service;
    }

    public ServiceInfo getService() {
        return mService;
    }

    public Proxy getProxy() {
        return mProxy;
    }

    public boolean isAlive() {
        return mAbility.isBinderAlive();
    }

    public boolean isInternal() {
        return mService.isLocal();
    }

    @Override
    public String toString() {
        return "ServiceAbility(" + mService + ")";
    }

    /** One transaction per call: the arguments written after the token, the result read back. */
    public class Proxy {
        private Parcel call(int code, AIRequest request, String id, List<String> ids) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (request != null) {
                    request.writeToParcel(data, 0);
                }
                if (id != null) {
                    data.writeString(id);
                    data.writeStringList(ids);
                }
                mAbility.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        public AIResponse execute(AIRequest request) throws RemoteException {
            Parcel reply = call(0, request, null, null);
            try {
                return AIResponse.CREATOR.createFromParcel(reply);
            } finally {
                reply.recycle();
            }
        }

        public int bind(MemoryBridge bridge, AIRequest request) throws RemoteException {
            request.getBody().setMemoryPool(bridge.getPoolHolder().get());
            Parcel reply = call(1, request, null, null);
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        public String name() throws RemoteException {
            Parcel reply = call(2, null, null, null);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        public long version() throws RemoteException {
            Parcel reply = call(3, null, null, null);
            try {
                return reply.readLong();
            } finally {
                reply.recycle();
            }
        }

        /** The service-side memory a client holds, by the client's id. */
        public Memory getMemory(String clientId) {
            return new Memory(clientId);
        }
    }

    public class Memory {
        private final String mClientId;

        Memory(String clientId) {
            mClientId = clientId;
        }

        public void free(List<String> ids) throws RemoteException {
            mProxy.call(4, null, mClientId, ids).recycle();
        }
    }
}
