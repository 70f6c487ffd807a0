/*
 * Wraps android.util.Log so that each message carries a shared prefix tag, built by init from the
 * package and process names. Debug messages are dropped unless init turned them on. eMask hides
 * file paths and URL segments before logging at error level. Until init runs, the prefix is the
 * bare default and debug logging stays off.
 */
package com.xiaomi.taiyi.sdk.base.utils

import android.content.Context
import android.os.Process
import android.util.Log

@Suppress("unused")
object SdkLog {
    private var TAG = "Taiyi-Sdk"
    private var debug = false

    @JvmStatic
    fun init(context: Context, debug: Boolean) {
        // 获取进程名称
        val myProcessName = MY_PROCESS_NAME
        // 包名称
        val packageName = context.packageName!!
        // 包名称简写
        val shortPackageName = packageName.split(".").lastOrNull() ?: packageName
        // 获取进程key
        val tag = if (myProcessName != packageName) {
            // Example: package com.example.app running in process com.example.app:push gives the
            // tag Taiyi-Sdk(app:push), and the main process gives Taiyi-Sdk(app:main).
            myProcessName!!.split(":").lastOrNull() ?: Process.myPid().toString()
        } else {
            "main"
        }
        TAG += "(${shortPackageName}:${tag})"
        this.debug = debug
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        if (debug) {
            Log.d("$TAG-$tag", message)
        }
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        Log.i("$TAG-$tag", message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w("$TAG-$tag", message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e("$TAG-$tag", message)
    }

    @JvmStatic
    fun eMask(tag: String, message: String){
        Log.e("$TAG-$tag", encrypt(message))
    }

    private val pathRegex = Regex("\\w+[./\\\\]\\w+(\\.\\w+){1,2}[./\\\\]\\w+")
    private val urlRegex = Regex("(?<=https?://).*(?=/[^/]*\$)")

    // Masks file paths and URL hosts/paths in log messages
    private fun encrypt(input: String) =
        input.replace(pathRegex, "****")
            .replace(urlRegex, "****")
}
