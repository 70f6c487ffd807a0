/*
 * Routes log calls through printLog. It drops debug and verbose output unless sIsDebug is set,
 * fills in format arguments when any are given, and passes the text to the android.util.Log method
 * that matches the priority. A null tag becomes an empty string, and a null message becomes empty
 * text.
 */
package com.xiaomi.continuity.netbus.utils;

import java.util.IllegalFormatException;

/**
 * Log 模块统一管理类
 */
public final class Log {

    /**
     * Gates levels below INFO. While it is false, DEBUG and VERBOSE messages are discarded before
     * any formatting work is done.
     */
    private static boolean sIsDebug = false;

    /**
     * 打印debug级别的日志
     *
     * @param tag 日志标签
     * @param msg 日志信息
     * @param arg 消息参数
     */
    public static void d(String tag, String msg, Object... arg) {
        printLog(android.util.Log.DEBUG, tag, null, msg, arg);
    }

    /**
     * 打印debug级别的日志
     *
     * @param tag 日志标签
     * @param msg 日志信息
     */
    public static void d(String tag, String msg) {
        // With no arguments the message is passed through unformatted, so a literal '%' in it is
        // printed as is.
        printLog(android.util.Log.DEBUG, tag, null, msg);
    }

    /**
     * 打印info级别的日志
     *
     * @param tag 日志标签
     * @param msg 日志信息
     * @param arg 消息参数
     */
    public static void i(String tag, String msg, Object... arg) {
        printLog(android.util.Log.INFO, tag, null, msg, arg);
    }

    /**
     * 打印info级别的日志
     *
     * @param tag 日志标签
     * @param msg 日志信息
     */
    public static void i(String tag, String msg) {
        printLog(android.util.Log.INFO, tag, null, msg);
    }

    /**
     * 打印warn级别的日志
     *
     * @param tag 日志标签
     * @param msg 日志信息
     */
    public static void w(String tag, String msg) {
        printLog(android.util.Log.WARN, tag, null, msg);
    }

    /**
     * 打印error级别的日志
     *
     * @param tag 日志标签
     * @param msg 日志信息
     * @param tr  异常栈
     */
    public static void e(String tag, String msg, Throwable tr) {
        // The throwable goes to android.util.Log.e. The message is not formatted, because no
        // arguments are passed.
        printLog(android.util.Log.ERROR, tag, tr, msg);
    }

    /**
     * 打印error级别的日志
     *
     * @param tag 日志标签
     * @param msg 日志信息
     */
    public static void e(String tag, String msg) {
        printLog(android.util.Log.ERROR, tag, null, msg);
    }

    /**
     * Takes any priority, but one outside VERBOSE to ERROR, such as ASSERT, passes the debug
     * filter and then reaches the default branch, which prints nothing.
     */
    public static void printLog(int priority, String tag, Throwable thr, String msg, Object... arg) {
        if (!sIsDebug && priority < android.util.Log.INFO) {
            return;
        }
        String logTag = (tag == null) ? "" : tag;
        String logMsg = formatString(msg, arg);
        switch (priority) {
            case android.util.Log.ERROR:
                if (thr == null) {
                    android.util.Log.e(logTag, logMsg);
                } else {
                    android.util.Log.e(logTag, logMsg, thr);
                }
                break;
            case android.util.Log.WARN:
                if (thr == null) {
                    android.util.Log.w(logTag, logMsg);
                } else {
                    android.util.Log.w(logTag, logMsg, thr);
                }
                break;
            case android.util.Log.INFO:
                if (thr == null) {
                    android.util.Log.i(logTag, logMsg);
                } else {
                    android.util.Log.i(logTag, logMsg, thr);
                }
                break;
            case android.util.Log.DEBUG:
                if (thr == null) {
                    android.util.Log.d(logTag, logMsg);
                } else {
                    android.util.Log.d(logTag, logMsg, thr);
                }
                break;
            case android.util.Log.VERBOSE:
                if (thr == null) {
                    android.util.Log.v(logTag, logMsg);
                } else {
                    android.util.Log.v(logTag, logMsg, thr);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 对打印的对象进行格式化
     *
     * @param msg 日志信息，为null时返回空字符串
     * @param arg 消息参数
     */
    private static String formatString(String msg, Object... arg) {
        if (msg == null) {
            return "";
        }
        // A null array, as when a caller passes null for the varargs, or an empty one returns the
        // template untouched.
        if (arg == null || arg.length == 0) {
            return msg;
        }
        try {
            // A mismatch such as the format "%d" with a String argument throws
            // IllegalFormatException. The raw template is then logged instead, so the line is not
            // lost.
            return String.format(msg, arg);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
