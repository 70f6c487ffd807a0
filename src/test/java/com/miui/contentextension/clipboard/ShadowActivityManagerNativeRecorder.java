/*
 * Replaces ActivityManagerNative.getDefault, in tests that name it in @Config, with a dynamic
 * proxy. The proxy adds the intent argument of each startActivityAsUser call to the static STARTED
 * list. It answers every call with a default: 0 for int, false for boolean, null otherwise.
 * Nothing here clears the list, so tests clear it before the action they check.
 */
package com.miui.contentextension.clipboard;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The system's activity manager seen by code that calls it directly: it keeps the activities started. */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerNativeRecorder {
    static final List<Intent> STARTED = new ArrayList<>();

    @Implementation
    protected static IActivityManager getDefault() {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    if ("startActivityAsUser".equals(method.getName())) {
                        STARTED.add((Intent) args[2]);
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }
}
