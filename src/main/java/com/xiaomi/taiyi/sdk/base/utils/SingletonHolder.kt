/*
 * Lazily builds one instance from the argument of the first getInstance call, using double-checked
 * locking. Later calls return that instance and ignore their argument.
 */
package com.xiaomi.taiyi.sdk.base.utils

/**
 * 支持传参的单例基类
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val checkInstance = instance
        if (checkInstance != null) {
            return checkInstance
        }
        // The second read inside the lock stops two threads that both saw null from running the
        // creator twice.
        return synchronized(this) {
            val instance2 = instance
            if (instance2 != null) {
                instance2
            } else {
                val created = creator!!(arg)
                instance = created
                created
            }
        }
    }
}
