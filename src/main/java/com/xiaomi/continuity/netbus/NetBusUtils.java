/*
 * Chooses the flags for binding the service; the choice is controlled by log-tag levels read once
 * at class load.
 */
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.util.Log;

public final class NetBusUtils {
    private static final boolean mIsTestEnv = Log.isLoggable("lyra.l1.demo", Log.DEBUG);
    private static final boolean mDisableBindImportant = Log.isLoggable("lyra.no_bind_important", Log.DEBUG);

    public static int getBindServiceFlags() {
        return (mDisableBindImportant ? 0 : Context.BIND_IMPORTANT);
    }
}
