/*
 * Holds the settings that WBLogger.init reads, split into a Logcat part, a Local part for Logan
 * file logging and a Remote part keyed by channel number. Every field is final and set only
 * through constructors, except the remote channel array, which the app fills after creating
 * RemoteConfig. Each remote channel carries either a fixed access key pair or an STS token
 * provider that the app implements. The SDK calls back into that provider for tokens and for
 * refresh timing.
 */
package com.zalvotec.sdk.log;

import android.app.Application;
import android.util.SparseArray;

import androidx.annotation.Keep;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;

import java.util.Map;

import logging.remote.StsLogTokenBean;

/**
 * WBLogger.init 的配置：Logcat、Local（Logan）与 Remote（按通道的日志服务）三部分。
 */
public @Keep
class WBLoggerConfig {
    private final Application application;
    private final boolean debuggable;
    private final LogcatConfig logcatConfig;
    private final LocalConfig localConfig;
    private final RemoteConfig remoteConfig;

    public WBLoggerConfig(Application application, boolean debuggable, LogcatConfig logcatConfig,
                          LocalConfig localConfig, RemoteConfig remoteConfig) {
        this.application = application;
        this.debuggable = debuggable;
        this.logcatConfig = logcatConfig;
        this.localConfig = localConfig;
        this.remoteConfig = remoteConfig;
    }

    public Application getApplication() {
        return application;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public LogcatConfig getLogcatConfig() {
        return logcatConfig;
    }

    public LocalConfig getLocalConfig() {
        return localConfig;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public static @Keep
    class LogcatConfig {
        private final boolean prettyLogFormat;

        public LogcatConfig(boolean prettyLogFormat) {
            this.prettyLogFormat = prettyLogFormat;
        }

        public boolean isPrettyLogFormat() {
            return prettyLogFormat;
        }
    }

    /**
     * Logan 的配置：day 为保留天数，maxFile 与 minSdcard 以 MB 计，key 与 iv 各 16 字节。
     */
    public static @Keep
    class LocalConfig {
        private final String dir;
        private final String cacheDir;
        /**
         * In the example setup, the values 7, 10 and 10 keep seven days of files, with maxFile and
         * minSdcard both at 10 MB.
         */
        private final long day;
        private final long maxFile;
        private final long minSdcard;
        /**
         * The 16-character ASCII strings used in the example, such as "0123456789abcdef", give the
         * 16 bytes each that key and iv need.
         */
        private final String encryptKey;
        private final String encryptIv;

        public LocalConfig(String dir, String cacheDir, long day, long maxFile, long minSdcard,
                           String encryptKey, String encryptIv) {
            this.dir = dir;
            this.cacheDir = cacheDir;
            this.day = day;
            this.maxFile = maxFile;
            this.minSdcard = minSdcard;
            this.encryptKey = encryptKey;
            this.encryptIv = encryptIv;
        }

        public String getDir() {
            return dir;
        }

        public String getCacheDir() {
            return cacheDir;
        }

        public long getDay() {
            return day;
        }

        public long getMaxFile() {
            return maxFile;
        }

        public long getMinSdcard() {
            return minSdcard;
        }

        public String getEncryptKey() {
            return encryptKey;
        }

        public String getEncryptIv() {
            return encryptIv;
        }
    }

    /**
     * The remote channels, filled by the app through getConfigMap().put(channel, config).
     */
    public static @Keep
    class RemoteConfig {
        /**
         * Maps an int channel to its config, and put on a channel that is already present replaces
         * its earlier config. WBLog.obtain's short form targets channel 0.
         */
        private final SparseArray<RemoteLogConfig> configMap = new SparseArray<>();

        /**
         * Returns the live array, not a copy, so entries put through it change this config.
         */
        public SparseArray<RemoteLogConfig> getConfigMap() {
            return configMap;
        }

        /**
         * Abstract base that holds where a channel writes: endpoint, project, log store and
         * optional extra content. The two subclasses add only credentials.
         */
        public abstract static @Keep
        class RemoteLogConfig {
            private final String endpoint;
            private final String project;
            private final String logStore;
            private final Map<String, String> customParameters;

            /**
             * Protected, so channels are created through a subclass or from this package.
             */
            protected RemoteLogConfig(String endpoint, String project, String logStore, Map<String, String> customParameters) {
                this.endpoint = endpoint;
                this.project = project;
                this.logStore = logStore;
                this.customParameters = customParameters;
            }

            public String getEndpoint() {
                return endpoint;
            }

            public String getProject() {
                return project;
            }

            public String getLogStore() {
                return logStore;
            }

            /**
             * Added to the content of every log that the channel reports; may be null.
             */
            public Map<String, String> getCustomParameters() {
                return customParameters;
            }
        }

        public static @Keep
        class RemoteLogPlainTextConfig extends RemoteLogConfig {
            /**
             * A fixed access key pair used for the whole life of the channel.
             */
            private final PlainTextAKSKCredentialProvider credentialProvider;

            public RemoteLogPlainTextConfig(String endpoint, String project, String logStore, Map<String, String> customParameters,
                                            PlainTextAKSKCredentialProvider credentialProvider) {
                super(endpoint, project, logStore, customParameters);
                this.credentialProvider = credentialProvider;
            }

            public PlainTextAKSKCredentialProvider getPlainTextAKSKCredentialProvider() {
                return credentialProvider;
            }
        }

        public static @Keep
        class RemoteLogStsTokenConfig extends RemoteLogConfig {
            /**
             * The app's object, through which the SDK asks for tokens and learns when to refresh
             * them.
             */
            private final StsTokenProvider stsTokenProvider;

            public RemoteLogStsTokenConfig(String endpoint, String project, String logStore, Map<String, String> customParameters,
                                           StsTokenProvider stsTokenProvider) {
                super(endpoint, project, logStore, customParameters);
                this.stsTokenProvider = stsTokenProvider;
            }

            public StsTokenProvider getStsTokenCredentialProvider() {
                return stsTokenProvider;
            }

            /**
             * Implemented by the app, which fetches STS tokens from its own server.
             */
            public interface StsTokenProvider {
                /**
                 * Hands over a resolver instead of returning a value, so the app may fetch
                 * asynchronously and answer later. For example, a token that expires one hour
                 * after issue, with getStsTokenInterval returning five minutes, is refreshed 55
                 * minutes after it was fetched.
                 */
                void getStsTokenCredential(StsTokenResolver resolver);

                /**
                 * Milliseconds until the next refresh when the device clock is already past the
                 * token's expiry.
                 */
                long getStsTokenExpiredIntervalIfSystemTimeError();

                /**
                 * Milliseconds before expiry at which the token is refreshed.
                 */
                long getStsTokenInterval();

                interface StsTokenResolver {
                    /**
                     * A bean carrying StatusCode 500 still counts as a failed fetch and is logged
                     * locally with that code.
                     */
                    void onStsTokenReceived(StsLogTokenBean bean);

                    /**
                     * The reason is written into the local log's failure line, such as "external
                     * reason offline".
                     */
                    void onStsTokenFailed(String reason);
                }
            }
        }
    }
}
