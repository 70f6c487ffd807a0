package com.xiaomi.continuity.jni;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java-side peer of a native data block, tracked by handle so native code can find the Java object
 * again.
 */
public class NObject {

    private static final ConcurrentHashMap<Long, WeakReference<NObject>> sNObjMap;

    private long mNDataHandle;

    static {
        // The library must be loaded before the native setFallbackClassLoader call below can run.
        System.loadLibrary("micontinuity_sdk");
        setFallbackClassLoader(NObject.class.getClassLoader());
        sNObjMap = new ConcurrentHashMap<>();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Passes the handle to freeNData when the object is collected, then zeroes it.
        sNObjMap.remove(mNDataHandle);
        freeNData(mNDataHandle);
        mNDataHandle = 0;
    }

    /**
     * set default classloader when native gets class or anything else with classloader
     *
     * @param fallbackClassLoader default classloader
     */
    private static native void setFallbackClassLoader(ClassLoader fallbackClassLoader);

    /**
     * set current classloader when native gets class or anything else with classloader
     *
     * @param classLoader current classloader
     */
    public static native void setClassLoader(ClassLoader classLoader);

    private void attachNData(long nDataHandle) {
        mNDataHandle = nDataHandle;
        // A weak reference lets this object still be collected while it sits in the map.
        sNObjMap.put(nDataHandle, new WeakReference<>(this));
    }

    private long getNDataHandle() {
        return mNDataHandle;
    }

    private static NObject getNObject(long nDataHandle) {
        WeakReference<NObject> refObj = sNObjMap.get(nDataHandle);
        if (refObj == null) {
            return null;
        }
        NObject nobj = refObj.get();
        if (nobj == null) {
            // The object has been collected, so its stale entry is dropped and null is returned.
            sNObjMap.remove(nDataHandle);
        }
        return nobj;
    }

    private static native void freeNData(long nDataHandle);
}
