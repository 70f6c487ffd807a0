/*
 * Hit test result reported as an int type plus an extra string.
 */
package com.miui.webkit_api.interfaces;

public interface IHitTestResult {
    int getType();

    String getExtra();
}
