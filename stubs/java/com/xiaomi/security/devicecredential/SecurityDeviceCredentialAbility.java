// Stand-in for the device credential service client (a ROM system service, absent here): this
// device has no device credential, so it reports itself unsupported and the other calls fail.
package com.xiaomi.security.devicecredential;

import android.content.Context;
import android.os.RemoteException;

public class SecurityDeviceCredentialAbility {
    public SecurityDeviceCredentialAbility(Context context) {
    }

    public boolean isThisDeviceSupported() {
        return false;
    }

    public String getSecurityDeviceId() throws RemoteException {
        throw new RemoteException("no device credential on this device");
    }

    public byte[] signWithDeviceCredential(byte[] data) throws RemoteException {
        throw new RemoteException("no device credential on this device");
    }

    public void release() {
    }
}
