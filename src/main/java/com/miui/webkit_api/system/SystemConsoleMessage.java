/*
 * Translates console message severity between the platform WebView enum and the library's own
 * ConsoleMessage enum, in both directions, through two static lookups. Each of the five named
 * levels (TIP, LOG, WARNING, ERROR and DEBUG) maps to the constant of the same name, and any other
 * input, including null, falls back to TIP.
 */
package com.miui.webkit_api.system;

import com.miui.webkit_api.ConsoleMessage;

class SystemConsoleMessage {
  /**
   * Comparisons use == because enum constants are singletons. A null level matches no branch and
   * yields TIP rather than throwing.
   */
  public static ConsoleMessage.MessageLevel fromAndroidMessageLevel(android.webkit.ConsoleMessage.MessageLevel level) {
        if (level == android.webkit.ConsoleMessage.MessageLevel.TIP) {
            return ConsoleMessage.MessageLevel.TIP;
        } else if (level == android.webkit.ConsoleMessage.MessageLevel.LOG) {
            return ConsoleMessage.MessageLevel.LOG;
        } else if (level == android.webkit.ConsoleMessage.MessageLevel.WARNING) {
            return ConsoleMessage.MessageLevel.WARNING;
        } else if (level == android.webkit.ConsoleMessage.MessageLevel.ERROR) {
            return ConsoleMessage.MessageLevel.ERROR;
        } else if (level == android.webkit.ConsoleMessage.MessageLevel.DEBUG) {
            return ConsoleMessage.MessageLevel.DEBUG;
        } else {
            // Fallback for null or any unlisted level, so this method never returns null.
            return ConsoleMessage.MessageLevel.TIP;
        }
    }

    /**
     * Mirror of fromAndroidMessageLevel, so a round trip of any of the five named levels gives
     * back the same level.
     */
    public static android.webkit.ConsoleMessage.MessageLevel toAndroidMessageLevel(ConsoleMessage.MessageLevel level) {
        if(level == ConsoleMessage.MessageLevel.TIP) {
            return android.webkit.ConsoleMessage.MessageLevel.TIP;
        }else if(level == ConsoleMessage.MessageLevel.LOG) {
            return android.webkit.ConsoleMessage.MessageLevel.LOG;
        }else if(level == ConsoleMessage.MessageLevel.WARNING) {
            return android.webkit.ConsoleMessage.MessageLevel.WARNING;
        }else if(level == ConsoleMessage.MessageLevel.ERROR) {
            return android.webkit.ConsoleMessage.MessageLevel.ERROR;
        }else if(level == ConsoleMessage.MessageLevel.DEBUG) {
            return android.webkit.ConsoleMessage.MessageLevel.DEBUG;
        }else {
            return android.webkit.ConsoleMessage.MessageLevel.TIP;
        }


    }
}
