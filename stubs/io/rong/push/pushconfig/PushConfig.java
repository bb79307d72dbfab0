// Stand-in for the IM SDK's push part: which vendor push channels are on, with their app ids.
package io.rong.push.pushconfig;

public class PushConfig {
    /**
     * No field here has a getter, so this stub's config cannot be read back; the SDK's PushConfig
     * exposes its settings through getters.
     */
    private String miAppId;
    private String miAppKey;
    private boolean hwEnabled;
    private String oppoAppKey;
    private String oppoAppSecret;
    private boolean vivoEnabled;
    private String meizuAppId;
    private String meizuAppKey;
    private boolean fcmEnabled;

    public static class Builder {
        private final PushConfig config = new PushConfig();

        public Builder enableMiPush(String appId, String appKey) {
            config.miAppId = appId;
            config.miAppKey = appKey;
            return this;
        }

        public Builder enableHWPush(boolean enabled) {
            config.hwEnabled = enabled;
            return this;
        }

        public Builder enableOppoPush(String appKey, String appSecret) {
            config.oppoAppKey = appKey;
            config.oppoAppSecret = appSecret;
            return this;
        }

        public Builder enableVivoPush(boolean enabled) {
            config.vivoEnabled = enabled;
            return this;
        }

        public Builder enableMeiZuPush(String appId, String appKey) {
            config.meizuAppId = appId;
            config.meizuAppKey = appKey;
            return this;
        }

        public Builder enableFCM(boolean enabled) {
            config.fcmEnabled = enabled;
            return this;
        }

        public PushConfig build() {
            return config;
        }
    }
}
