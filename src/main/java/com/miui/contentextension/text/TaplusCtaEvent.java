/*
 * An event holding a hash code and either an agree flag or an open-URL flag with its URL. The
 * constructor used decides which is set; the skipped fields keep their default values.
 */
package com.miui.contentextension.text;

public class TaplusCtaEvent {
    private int hashCode;
    private boolean isAgree;
    private boolean isOpenUrl;
    private String url;

    public TaplusCtaEvent(int hashCode, boolean isAgree) {
        this.hashCode = hashCode;
        this.isAgree = isAgree;
    }

    public TaplusCtaEvent(int hashCode, boolean isOpenUrl, String url) {
        this.hashCode = hashCode;
        this.isOpenUrl = isOpenUrl;
        this.url = url;
    }
}
