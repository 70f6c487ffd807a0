/*
 * Bridges the framework application object to its delegate: attachBaseContext stores the instance
 * in a static field, and the static getters cast the application context back to this class to
 * reach the ContentExtensionApplication created by onCreateApplicationDelegate.
 */
package com.miui.contentextension;

import android.content.Context;

import miui.external.ApplicationDelegate;

public class Application extends miui.external.Application {
    private static Application sInstance;

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new ContentExtensionApplication();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        sInstance = this;
    }

    public static ContentExtensionApplication getContentExtensionApplication(Context context) {
        return (ContentExtensionApplication) ((Application) context
            .getApplicationContext()).getApplicationDelegate();
    }

    /**
     * Valid only after attachBaseContext has run, because sInstance stays null until then.
     */
    public static ContentExtensionApplication getContentExtensionApplication() {
        return getContentExtensionApplication(sInstance);
    }

    public static Application getInstance() {
        return sInstance;
    }
}
