/*
 * Defines the binder contract for a remote networking service, and a client Proxy that turns each
 * call into a Parcel transaction. asInterface returns the local implementation when the binder
 * lives in the same process, and otherwise wraps the binder in a Proxy. Each Proxy method writes
 * the interface token and its arguments, sends a numbered transaction, rethrows any exception
 * reported in the reply, and then reads the result. If transact returns false and sDefaultImpl is
 * set, the call goes to that object instead.
 */
package com.xiaomi.continuity.networking;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.continuity.ServiceName;

import java.util.List;

public interface INetworkingManager extends IInterface {
    public static abstract class Stub extends Binder implements INetworkingManager {
        public static INetworkingManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // An object attached under this exact descriptor in the same process is returned
            // directly, with no parceling. Any other binder gets a Proxy.
            IInterface localInterface = iBinder.queryLocalInterface("com.xiaomi.continuity.networking.INetworkingManager");
            if (localInterface != null && (localInterface instanceof INetworkingManager)) {
                return (INetworkingManager) localInterface;
            }
            return new Proxy(iBinder);
        }

        public static INetworkingManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static class Proxy implements INetworkingManager {
            /**
             * Fallback used only when transact returns false. It stays null unless some code
             * assigns it.
             */
            public static INetworkingManager sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // com.xiaomi.continuity.networking.INetworkingManager
            public int addServiceInfo(BusinessServiceInfo businessServiceInfo, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.networking.INetworkingManager");
                    if (businessServiceInfo != null) {
                        // A 1 or 0 marker comes before the object so the receiver can tell a null
                        // argument from a present one. The receiver must read the marker back in
                        // this same position.
                        data.writeInt(1);
                        businessServiceInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The string is written after the object, in the order the service reads them.
                    data.writeString(str);
                    // The service uses code 7 to choose its handler. Codes 5 to 8 here must match
                    // the service side exactly.
                    boolean transacted = this.mRemote.transact(7, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        // readException must come first. It rethrows an exception the service
                        // wrote into the reply, and otherwise consumes that header before the int
                        // result.
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().addServiceInfo(businessServiceInfo, str);
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.xiaomi.continuity.networking.INetworkingManager
            public BusinessServiceInfo getServiceInfo(String str, ServiceName serviceName) throws RemoteException {
                BusinessServiceInfo serviceInfo;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.networking.INetworkingManager");
                    data.writeString(str);
                    if (serviceName != null) {
                        data.writeInt(1);
                        serviceName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean transacted = this.mRemote.transact(6, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // A 0 marker means the service returned null. Otherwise the object
                        // follows, and CREATOR reads it.
                        if (reply.readInt() != 0) {
                            serviceInfo = BusinessServiceInfo.CREATOR.createFromParcel(reply);
                        } else {
                            serviceInfo = null;
                        }
                        return serviceInfo;
                    }
                    return Stub.getDefaultImpl().getServiceInfo(str, serviceName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.INetworkingManager
            public List<TrustedDeviceInfo> getTrustedDeviceList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.networking.INetworkingManager");
                    boolean transacted = this.mRemote.transact(5, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Returns null if the service wrote a null list, since
                        // createTypedArrayList reads a length of -1 as null.
                        return reply.createTypedArrayList(TrustedDeviceInfo.CREATOR);
                    }
                    return Stub.getDefaultImpl().getTrustedDeviceList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.INetworkingManager
            public int removeServiceInfo(BusinessServiceInfo businessServiceInfo, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.networking.INetworkingManager");
                    if (businessServiceInfo != null) {
                        data.writeInt(1);
                        businessServiceInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(str);
                    // Code 8 is the remove call. Its arguments use the same layout as
                    // addServiceInfo, so the service reads both the same way.
                    boolean transacted = this.mRemote.transact(8, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().removeServiceInfo(businessServiceInfo, str);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    int addServiceInfo(BusinessServiceInfo businessServiceInfo, String str) throws RemoteException;

    BusinessServiceInfo getServiceInfo(String str, ServiceName serviceName) throws RemoteException;

    List<TrustedDeviceInfo> getTrustedDeviceList() throws RemoteException;

    int removeServiceInfo(BusinessServiceInfo businessServiceInfo, String str) throws RemoteException;
}
