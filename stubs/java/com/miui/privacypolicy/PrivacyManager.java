// Stand-in for the consent server's SDK (a remote service, not served by any registry). It keeps
// each agree and revoke it is given, per policy name; it takes every revoke unless told to refuse them, and no policy
// update is pending unless one was recorded with setPendingUpdate (both switches are the server side's).
package com.miui.privacypolicy;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PrivacyManager {
    private static final Map<String, Boolean> sAgreed = new HashMap<>();
    private static final Map<String, String> sPendingUpdate = new HashMap<>();
    private static boolean sRefuseRevoke;

    /** 1: recorded. */
    public static synchronized int privacyAgree(Context context, String policyName, String deviceId) {
        sAgreed.put(policyName, true);
        sPendingUpdate.remove(policyName);
        return 1;
    }

    /** 1: revoked, whether or not an agree is on record (consent may have been given elsewhere); 0: refused. */
    public static synchronized int privacyRevoke(Context context, String policyName, String deviceId) {
        if (sRefuseRevoke) {
            return 0;
        }
        sAgreed.put(policyName, false);
        return 1;
    }

    /** The pending update's JSON, or "" when there is none. */
    public static synchronized String requestPrivacyUpdate(Context context, String policyName, String deviceId) {
        String update = sPendingUpdate.get(policyName);
        return update == null ? "" : update;
    }

    /** The server side: refuses every revoke from now on, or takes them again. */
    public static synchronized void setRefuseRevoke(boolean refuse) {
        sRefuseRevoke = refuse;
    }

    /** The server side: records an update of the policy that the user has yet to agree to. */
    public static synchronized void setPendingUpdate(String policyName, String json) {
        sPendingUpdate.put(policyName, json);
    }
}
