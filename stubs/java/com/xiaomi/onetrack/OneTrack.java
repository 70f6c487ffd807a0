// Stand-in for the analytics SDK (not served by any registry). It uploads nothing: each event it
// is given is written to the log under the tag "OneTrack" with the common properties merged in.
package com.xiaomi.onetrack;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class OneTrack {
    private static final String TAG = "OneTrack";
    private static boolean sNetworkEnabled;
    private final Configuration mConfiguration;
    private final Map<String, Object> mCommonProperty = new HashMap<>();

    public enum Mode { APP }

    private OneTrack(Configuration configuration) {
        mConfiguration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setAccessNetworkEnable(Context context, boolean enable) {
        sNetworkEnabled = enable;
        Log.i(TAG, "network " + enable);
    }

    public synchronized void track(String event, Map<String, Object> props) {
        Map<String, Object> all = new TreeMap<>(mCommonProperty);
        if (props != null) {
            all.putAll(props);
        }
        Log.i(TAG, mConfiguration.appId + " " + event + " " + all);
    }

    public synchronized void setCommonProperty(Map<String, Object> property) {
        mCommonProperty.putAll(property);
    }

    public synchronized void clearCommonProperty() {
        mCommonProperty.clear();
    }
}
