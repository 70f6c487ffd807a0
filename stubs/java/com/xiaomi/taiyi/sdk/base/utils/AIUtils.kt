// Stand-in for the TaiYi SDK's process and package helpers (vendor SDK, not in the tree).
package com.xiaomi.taiyi.sdk.base.utils

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

val MY_PID: Int get() = Process.myPid()
val MY_UID: Int get() = Process.myUid()
val MY_TID: Int get() = Process.myTid()
val MY_PROCESS_NAME: String? get() = Application.getProcessName()

fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

fun formatTime(time: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(Date(time))

object AIUtils {
    /** The application meta-data value of an installed package, null when either is missing. */
    @JvmStatic
    fun getAppMetadata(context: Context, pkg: String, key: String): String? = try {
        @Suppress("DEPRECATION")
        context.packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData?.get(key)?.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /** Local abilities run only beside a service that is part of the system image. */
    @JvmStatic
    fun detectTSB(context: Context): Boolean = try {
        val info = context.packageManager.getApplicationInfo("com.xiaomi.aiservice", 0)
        info.flags and ApplicationInfo.FLAG_SYSTEM != 0
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** One lock per id, created on first use. */
class IDLockManager {
    private val locks = ConcurrentHashMap<String, ReentrantLock>()

    fun addAndGet(id: String): ReentrantLock = locks.computeIfAbsent(id) { ReentrantLock() }
}
