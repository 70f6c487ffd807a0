// Stand-in for the analytics SDK's configuration (not served by any registry).
package com.xiaomi.onetrack;

public class Configuration {
    final String appId;
    final String channel;
    final OneTrack.Mode mode;

    private Configuration(Builder builder) {
        appId = builder.appId;
        channel = builder.channel;
        mode = builder.mode;
    }

    public static class Builder {
        private String appId;
        private String channel;
        private OneTrack.Mode mode;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
