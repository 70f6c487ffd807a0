// Stand-in for the interface of the system's super-resolution image service (a host app's AIDL,
// not served by any registry). Only an in-process implementation is reachable through it.
package aidl.com.miui.mediafeature.superimage;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISuperImageService extends IInterface {
    String DESCRIPTOR = "aidl.com.miui.mediafeature.superimage.ISuperImageService";

    Bitmap superProcessImage(Bitmap bitmap) throws RemoteException;

    abstract class Stub extends Binder implements ISuperImageService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISuperImageService asInterface(IBinder binder) {
            return binder == null ? null : (ISuperImageService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
