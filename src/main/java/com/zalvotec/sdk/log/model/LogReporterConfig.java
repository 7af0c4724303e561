/*
 * Carries one channel's report settings, with platform listing the allowed log types. A null
 * strategy keeps the channel's current batching.
 */
package com.zalvotec.sdk.log.model;

import androidx.annotation.Keep;

/**
 * 上报配置：是否开启、允许的平台（日志类型）和批量策略。
 */
public @Keep
class LogReporterConfig {
    /**
     * 0 关闭上报
     */
    public int enable;
    public int[] platform;
    public Strategy strategy;

    public static @Keep
    class Strategy {
        /**
         * 缓存达到的条数才发送
         */
        public int queueSize;
        /**
         * 两次发送的最小间隔，毫秒
         */
        public long interval;
    }
}
