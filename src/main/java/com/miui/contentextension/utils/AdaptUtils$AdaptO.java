/*
 * Starts a service in a way that fits the app's process state, and promotes a running service to
 * the foreground. startService makes a plain start when the app's own process has foreground
 * importance, and otherwise calls startForegroundService. The platform expects a service started
 * that second way to call startForeground soon. startForeground(Service) does this by creating a
 * notification channel and posting a minimal grouped notification. Null arguments make each method
 * return without doing anything.
 */
package com.miui.contentextension.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class AdaptUtils$AdaptO {
    public static void startService(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (isForeground(context)) {
            LogUtils.i("Taplus.AdaptO", "start servcie(isForeground): " + intent);
            context.startService(intent);
            return;
        }
        startForegroundService(context, intent);
    }

    public static void startForeground(Service service) {
        if (service == null) {
            return;
        }
        try {
            LogUtils.i("Taplus.AdaptO", "startForeground");
            NotificationManager notificationManager = (NotificationManager) service.getSystemService("notification");
            // Channel id and name share one string, and importance 3 is
            // NotificationManager.IMPORTANCE_DEFAULT. Creating a channel that already exists again
            // does not duplicate it, so repeated calls reuse the same channel.
            NotificationChannel notificationChannel = new NotificationChannel("Taplus", "Taplus", 3);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(service, "Taplus");
            builder.setGroup("taplus");
            service.startForeground(100, builder.build());
        } catch (Exception e) {
            LogUtils.e("Taplus.AdaptO", "startForeground", e);
        }
    }

    private static void startForegroundService(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        LogUtils.i("Taplus.AdaptO", "start foreground service: " + intent);
        context.startForegroundService(intent);
    }

    private static boolean isForeground(Context context) {
        // Finds this app's own entry by matching process name to package name. Importance 100 is
        // IMPORTANCE_FOREGROUND, and no matching entry gives false.
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses()) {
            if (TextUtils.equals(runningAppProcessInfo.processName, context.getPackageName())) {
                return runningAppProcessInfo.importance == 100;
            }
        }
        return false;
    }
}
