/*
 * Small package-manager and platform-version checks, where getVersionCode and isPackageInstalled
 * turn any lookup exception into 0 or false.
 */
package com.miui.contentextension.utils

import android.content.Context
import android.os.Build

object PackageHelper {
    /**
     * 判断是否达到 Android S
     */
    fun atLeastAndroidS(): Boolean {
        // SDK_INT above R covers released S and later builds, and the codename check also accepts
        // builds whose single-letter codename is S or later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R || isAtLeastAndroidVersionByCodeName()
    }

    /**
     * 当前版本代号是否达到 sVersion（默认 S）
     */
    private fun isAtLeastAndroidVersionByCodeName(sVersion: Char = 'S'): Boolean {
        val versionCode = Build.VERSION.CODENAME
        // Only a one-letter codename between sVersion and 'Z' passes, so "T" is true while "REL"
        // fails on length.
        return versionCode.length == 1 && versionCode[0] >= sVersion && versionCode[0].code <= 'Z'.code
    }
    
    fun getVersionCode(context: Context, packageName: String): Int {
        try {
            return context.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) {
            return 0
        }
    }

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        if (packageName.isEmpty()) {
            return false
        }
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }



}
