/*
 * Describes which users and devices a remote log is reported for. The six constants carry no field
 * values and are told apart only by identity. Any other instance is a custom policy, matched on
 * the fields it sets.
 */
package com.zalvotec.sdk.log;

import androidx.annotation.Keep;

/**
 * 上报策略。六个常量按用户 id 与日期采样；调用方自建的策略则按下面的字段匹配，
 * 已设置的字段都须与当前应用、用户和设备相符。
 */
public @Keep
class Policy {
    public static final Policy POLICY_FULL = new Policy();
    public static final Policy POLICY_HIGH = new Policy();
    public static final Policy POLICY_MIDDLE = new Policy();
    public static final Policy POLICY_LOW = new Policy();
    public static final Policy POLICY_NONE = new Policy();
    public static final Policy POLICY_FULL_AND_IGNORE_REPORT_CONFIG = new Policy();

    public String versionName;
    public int versionCode;
    public String uidSuffix;
    public int sdkVersion;
    public String brand;
    public String model;

    /**
     * Compares references, so a fresh Policy with every field unset still counts as a custom
     * policy, not a sampling one.
     */
    public static boolean isSamplingPolicy(Policy policy) {
        return policy == POLICY_FULL || policy == POLICY_HIGH || policy == POLICY_MIDDLE
                || policy == POLICY_LOW || policy == POLICY_NONE || policy == POLICY_FULL_AND_IGNORE_REPORT_CONFIG;
    }
}
