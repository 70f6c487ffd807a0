/*
 * Pairs a RemoteException with an integer error code taken from its message. The code is read only
 * when the message is a JSON object holding "errorCode"; otherwise the code is null.
 */
package com.xiaomi.security.devicecredential;

import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeRemoteException
{
  public final Integer errorCode;
  
  public final RemoteException remoteException;
  
  private ErrorCodeRemoteException(Integer errorCode, RemoteException remoteException)
  {
    this.errorCode = errorCode;
    this.remoteException = remoteException;
  }
  
  public static ErrorCodeRemoteException parse(RemoteException e)
  {
    String message = e.getMessage();
    // a message-less exception carries no error code
    if (message == null)
      return new ErrorCodeRemoteException(null, e);
    try
    {
      // For example, a message of {"errorCode":5} yields 5. A message that is not JSON, or that
      // lacks the key, ends in the catch below.
      int code = (new JSONObject(message)).getInt("errorCode");
      return new ErrorCodeRemoteException(Integer.valueOf(code), e);
    }
    catch (JSONException jsonException)
    {
      return new ErrorCodeRemoteException(null, e);
    }
  }
}
