/*
 * Gives the app one process-wide client for the networking service in another package. Each public
 * method runs its remote call through a ServiceExecutor, which binds on demand and waits a bounded
 * time, and maps each failure to a status code or to null. When the bound service dies, listerMap
 * is cleared and each runnable in mDeathList is posted to the main thread.
 */
package com.xiaomi.continuity.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.ToStringHelper;
import com.xiaomi.continuity.netbus.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkingManager {
    private static final String TAG="TrustedDeviceManager";
    private Map<Object,Object> listerMap=new HashMap<>();
    private String mPkgName;
    private static NetworkingManager sInstance;
    private final ServiceExecutor<INetworkingManager> mExecutor;

    /**
     * CopyOnWriteArrayList lets binderDied iterate while other threads add or remove entries,
     * without a ConcurrentModificationException.
     */
    private final List<Runnable> mDeathList = new CopyOnWriteArrayList<>();

    private synchronized void binderDied() {
        Log.d(TAG, ToStringHelper.start("binderDied need notify app.size=")
                .append(mDeathList.size()).toString());
        //need to remove all listener
        listerMap.clear();
        // Runnables are posted to the main looper rather than run here, so they run on the app's
        // main thread instead of the thread that reports the death.
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable runnable : mDeathList) {
            handler.post(runnable);
        }
    }

    public static synchronized NetworkingManager getInstance(Context context) {
        Objects.requireNonNull(context);
        if (null == sInstance) {
            // Keeps the application context, so the static instance holds no reference to an
            // activity.
            sInstance = new NetworkingManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private NetworkingManager(Context context){
        Intent mIntent = new Intent();
        String pkgName = "com.xiaomi.mi_connect_service";
        mIntent.setPackage(pkgName);
        String serviceName = "com.xiaomi.continuity.networking.service.NetworkingService";
        mIntent.setClassName(pkgName,serviceName);
        mPkgName = context.getPackageName();
        mExecutor = new ServiceExecutor<>(context, mIntent, TAG,
                INetworkingManager.Stub::asInterface,
                NetworkingManager.this::binderDied);
        // Starts binding in the background right away, so the first call is more likely to find
        // the service already connected.
        mExecutor.postBindService();
    }

    public int addServiceInfo(BusinessServiceInfo serviceInfo){
        return mExecutor.execute(iNetworkingManager -> {
            try {
                return iNetworkingManager.addServiceInfo(serviceInfo, mPkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
                // 1302000 marks a failed remote call. 1303000, from the supplier, marks an
                // executor failure, for example no service after binding or the 3-second wait
                // running out.
                return 1302000;
            }
        }, () ->{ Log.e(TAG, "executor exception");
                return 1303000;});
    }

    public BusinessServiceInfo getServiceInfo(String pkg, ServiceName serviceName){
        return mExecutor.execute(iNetworkingManager -> {
            try {
                return iNetworkingManager.getServiceInfo(pkg, serviceName);
            } catch (RemoteException e) {
                e.printStackTrace();
                // No supplier is given, so every failure path, including a timeout, returns null.
                return null;
            }
        });
    }

    public List<TrustedDeviceInfo> getTrustedDeviceList(){
        return mExecutor.execute(iNetworkingManager -> {
            try {
                return iNetworkingManager.getTrustedDeviceList();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    public int removeServiceInfo(BusinessServiceInfo serviceInfo){
        return mExecutor.execute(iNetworkingManager -> {
            try {
                return iNetworkingManager.removeServiceInfo(serviceInfo, mPkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return 1302000;
            }
        }, () ->{ Log.e(TAG, "executor exception");
            return 1303000;});
    }
}
