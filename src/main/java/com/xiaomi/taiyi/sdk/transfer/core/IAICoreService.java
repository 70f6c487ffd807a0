/*
 * Binder plumbing for a remote service. prepare trades an AIRequest for an AIResponse, while
 * onProcessStart and onProcessStop each send one string. Stub.asInterface returns the local object
 * in the same process or a Proxy otherwise. The Proxy writes the interface token and arguments,
 * transacts with codes 1 to 3, and reads the reply. Stub.onTransact decodes that same layout and
 * calls the subclass. Both sides use the _Parcel helpers, which put an int presence flag before
 * each object.
 */
package com.xiaomi.taiyi.sdk.transfer.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

public interface IAICoreService extends IInterface
{
  String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAICoreService";
  
  AIResponse prepare(AIRequest request) throws RemoteException;
  
  void onProcessStart(String value) throws RemoteException;
  
  void onProcessStop(String value) throws RemoteException;
  
  /**
   * No-op implementation: prepare and asBinder both return null, so no Binder stands behind it.
   */
  class Default implements IAICoreService
  {
    public AIResponse prepare(AIRequest request)
    {
      
      return null;
    }
    
    public void onProcessStart(String value)
    {
      
    }
    
    public void onProcessStop(String value)
    {
      
    }
    
    public IBinder asBinder()
    {
      return null;
    }
  }
  
  public static abstract class Stub extends Binder implements IAICoreService
  {
    static final int TRANSACTION_onProcessStart = 2;
    
    static final int TRANSACTION_onProcessStop = 3;
    
    static final int TRANSACTION_prepare = 1;
    
    public static IAICoreService asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // In the service's own process, the constructor's attachInterface makes this lookup return
      // the Stub itself, so calls skip parceling.
      IInterface localInterface = binder.queryLocalInterface("com.xiaomi.taiyi.sdk.transfer.core.IAICoreService");
      if (localInterface != null && localInterface instanceof IAICoreService)
        return (IAICoreService)localInterface;
      return new Proxy(binder);
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      // user-defined transaction codes carry the interface token
      if ((code >= 1) && (code <= 16777215))
        data.enforceInterface("com.xiaomi.taiyi.sdk.transfer.core.IAICoreService");
      // interface descriptor query
      if (code == 1598968902)
      {
        reply.writeString("com.xiaomi.taiyi.sdk.transfer.core.IAICoreService");
        return true;
      }
      // Code 1 dispatches to prepare, 2 to onProcessStart and 3 to onProcessStop. The two string
      // calls reply with only the no-exception header.
      if (code != TRANSACTION_prepare)
      {
        if (code != TRANSACTION_onProcessStart)
        {
          if (code != TRANSACTION_onProcessStop)
            return super.onTransact(code, data, reply, flags);
          onProcessStop(data.readString());
          reply.writeNoException();
        } else {
          onProcessStart(data.readString());
          reply.writeNoException();
        } 
      } else {
        // A null request sent by the proxy arrives here as a lone 0 flag and reaches prepare as
        // null.
        AIResponse response = prepare(IAICoreService._Parcel.<AIRequest>readTypedObject(data, AIRequest.CREATOR));
        reply.writeNoException();
        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the response as a return
        // value.
        IAICoreService._Parcel.writeTypedObject(reply, response, 1);
      } 
      return true;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public Stub()
    {
      attachInterface(this, "com.xiaomi.taiyi.sdk.transfer.core.IAICoreService");
    }
    
    public static class Proxy implements IAICoreService
    {
      private IBinder mRemote;
      
      public AIResponse prepare(AIRequest request) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.xiaomi.taiyi.sdk.transfer.core.IAICoreService");
          IAICoreService._Parcel.writeTypedObject(data, request, 0);
          // Code 1 must equal TRANSACTION_prepare. Flags 0 makes the call block until the reply
          // arrives.
          this.mRemote.transact(1, data, reply, 0);
          // Rethrows any exception the service wrote in place of the no-exception header, before
          // the response is read.
          reply.readException();
          AIResponse response = IAICoreService._Parcel.<AIResponse>readTypedObject(reply, AIResponse.CREATOR);
          return response;
        } finally {
          // Recycling happens in finally, so both parcels return to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void onProcessStart(String value) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.xiaomi.taiyi.sdk.transfer.core.IAICoreService");
          data.writeString(value);
          // Codes 2 and 3 here and below must match the Stub's constants.
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void onProcessStop(String value) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.xiaomi.taiyi.sdk.transfer.core.IAICoreService");
          data.writeString(value);
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.xiaomi.taiyi.sdk.transfer.core.IAICoreService";
      }
    }
  }
  
  class _Parcel
  {
    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator)
    {
      // A flag of 0 means null was written. Any other value means the object's data follows, and
      // the creator rebuilds it.
      if (parcel.readInt() != 0)
        return creator.createFromParcel(parcel);
      return null;
    }
    
    /**
     * Mirrors readTypedObject by writing 1 plus the data, or 0 for null, so reader and writer stay
     * in step.
     */
    private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags)
    {
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      } 
    }
  }
}
