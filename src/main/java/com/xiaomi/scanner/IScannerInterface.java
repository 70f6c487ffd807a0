/*
 * Binder service stub for a remote interface with one call that returns a bitmap. Implementations
 * subclass Stub and provide detectImage. An incoming transaction with code 1 makes onTransact call
 * detectImage, write the no-exception header, then write the bitmap with a presence flag. The
 * descriptor query returns the interface name, and other codes fall through to Binder.
 */
package com.xiaomi.scanner;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IScannerInterface extends IInterface
{
  Bitmap detectImage() throws RemoteException;
  
  public static abstract class Stub extends Binder implements IScannerInterface
  {
    static final int TRANSACTION_detectImage = 1;
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      // user-defined transaction codes carry the interface token
      if ((code >= 1) && (code <= 16777215))
        data.enforceInterface("com.xiaomi.scanner.IScannerInterface");
      // interface descriptor query
      if (code == 1598968902)
      {
        reply.writeString("com.xiaomi.scanner.IScannerInterface");
        return true;
      }
      if (code == TRANSACTION_detectImage)
      {
        Bitmap bitmap = detectImage();
        reply.writeNoException();
        // A null bitmap is written as a single 0. Otherwise 1 is written, followed by the bitmap's
        // own data, so the reader must check the flag first.
        IScannerInterface._Parcel.writeTypedObject(reply, bitmap);
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public Stub()
    {
      // Registers this object under the descriptor, so an in-process queryLocalInterface returns
      // it directly.
      attachInterface(this, "com.xiaomi.scanner.IScannerInterface");
    }
  }
  
  class _Parcel
  {
    private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable)
    {
      if (parcelable != null)
      {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, 1);
        return;
      }
      parcel.writeInt(0);
    }
  }
}
