/*
 * Instance-style front for the three API request events, each of which forwards unchanged to the
 * static methods in Analy. The constructor is private, so instances come only from Builder.build,
 * and setEntryType takes no value and just returns the builder for chaining.
 */
package com.miui.contentextension.analy;

public class MultipleAnaly {

    private MultipleAnaly() {

    }

    public void trackApiSendEvent(String link) {
        Analy.trackApiSendEvent(link);
    }
    public void trackApiReceiveSuccessEvent(String link, long sTime) {
        Analy.trackApiReceiveSuccessEvent(link, sTime);
    }
    public void trackApiReceiveErrorEvent(String link, boolean hasCode, int code, long sTime) {
        Analy.trackApiReceiveErrorEvent(link, hasCode, code, sTime);
    }

    public static class Builder {
        public Builder setEntryType() {
            return this;
        }
        public MultipleAnaly build() {
            return new MultipleAnaly();
        }
    }
}
