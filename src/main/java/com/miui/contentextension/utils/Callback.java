/*
 * A single-method listener that receives one result of type T.
 */
package com.miui.contentextension.utils;

public interface Callback<T> {
    void onResult(T result);
}
