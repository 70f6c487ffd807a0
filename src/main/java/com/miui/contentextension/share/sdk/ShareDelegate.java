package com.miui.contentextension.share.sdk;

import android.content.Intent;

/**
 * Implementations perform the share described by the intent and report the outcome as a boolean.
 */
public abstract class ShareDelegate {

    abstract public boolean share(Intent intent);
}
