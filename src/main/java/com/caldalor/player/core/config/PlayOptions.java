/*
 * Holds the settings for one playback: a retry count, a timeout in milliseconds, a play property,
 * a URL and a cache directory and name. The settings are filled through the nested Builder and
 * copied into a new instance by build(). The Builder only has setters for the property, the URL
 * and the cache directory.
 */
package com.caldalor.player.core.config;

import com.caldalor.player.core.SWPlayProperty;

public final class PlayOptions {
    private int retryCount;
    private int timeoutMs;
    private SWPlayProperty property;
    private String url;
    private String cacheDir;
    private String cacheName;

    public final static class Builder {
        /**
         * The Builder has no setters for retry count and timeout, so every built instance gets
         * these defaults: 3 retries and 1000 ms.
         */
        private int retryCount = 3;
        private int timeoutMs = 1000;
        private SWPlayProperty property;
        private String url;
        private String cacheDir;
        private String cacheName;

        public Builder setProperty(SWPlayProperty property) {
            this.property = property;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setCacheDir(String cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        /**
         * Each call returns a fresh PlayOptions, so later setter calls on the same builder do not
         * change instances built earlier.
         */
        public PlayOptions build() {
            PlayOptions opt = new PlayOptions();
            opt.retryCount = this.retryCount;
            opt.timeoutMs = this.timeoutMs;
            opt.property = this.property;
            opt.url = this.url;
            opt.cacheDir = this.cacheDir;
            opt.cacheName = this.cacheName;
            return opt;
        }
    }
}
