/*
 * Exercises WBLogger's remote channels end to end against the log service that SdkTestBase sets
 * up. The tests cover sampling and custom policies, report configs, batch size and interval, the
 * timeout flush, replacing and removing channels, and STS token refresh. Most tests finish by
 * flushing a channel with a barrier log and comparing the comma-joined contents the service has
 * received so far. These lists build up across calls within a test. ShadowSystemClock moves time
 * forward and idleLogThread lets the logging thread run, which makes the timing checks
 * deterministic.
 */
package com.zalvotec.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.zalvotec.sdk.log.WBLoggerConfig.RemoteConfig.RemoteLogStsTokenConfig;
import com.zalvotec.sdk.log.model.LogReporterConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import logging.remote.StsLogTokenBean;

public class RemoteLoggerTest extends SdkTestBase {
    /**
     * Today's day of the month, read once when the class loads. Its last digit is what the
     * sampling policies compare with the user id, so on the 23rd DAY % 10 is 3 and uid "u3"
     * matches today's digit.
     */
    private static final int DAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    @Before
    public void initLogger() {
        init(true, false);
    }

    @Test
    public void remoteLogsAreBatchedWithCustomParametersAndHeardBySendListeners() throws Exception {
        // Channel 0 gets custom parameter app=demo, which every log on that channel then carries
        // as a content key of its own.
        WBLogger.Remote.addLogConfig(app, plainChannel(Map.of("app", "demo")));
        WBLogger.Remote.logCustom(2, "module", "sub", "custom");
        // The static logError joins the same channel and batch as the Remote calls and keeps its
        // place in the order.
        WBLogger.logError("sub", "deprecated error");
        Listener listener = send("with listener", Policy.POLICY_FULL, 0, new Listener(false));
        List<Map<String, Object>> logs = flushWithBarrier(0);
        assertEquals("custom,deprecated error,with listener,barrier,", contents(logs));
        assertEquals("demo", logs.get(0).get("app"));
        assertEquals("module", logs.get(0).get("moduleName"));
        // The listener's onSuccess ran once the batch carrying its log went out.
        assertTrue(listener.succeeded);
        // logCustom also echoes its content to Logcat, using the subType as the tag.
        assertEquals("custom", ShadowLog.getLogsForTag("sub").get(0).msg);
    }

    @Test
    public void domainLogsCarryTheirTypeModuleAndContent() throws Exception {
        // With the uid ending in today's digit, the lifecycle log is not reported while the other
        // domain logs are.
        WBLogger.updateUid("u" + DAY % 10);
        WBLogger.logCocos("c1", true);
        WBLogger.logWeex("w1", false);
        WBLogger.logH5("h1", true);
        WBLogger.logNetWork("n1");
        WBLogger.logLifecycle("l1");
        WBLogger.logRouter("/home", null);
        WBLogger.logGameStart(7, "ok", 30, null);
        WBLogger.logGameStartTask("load", 7, "ok", -1, "m", Map.of("k", "v"));
        WBLogger.logStartUpTime(WBLogger.TAG_APP_COLD_STARTUP_TIME, 1234);
        WBLogger.logQiniu("http://cdn/a", "done");
        Map<String, String> byModule = new HashMap<>();
        for (Map<String, Object> log : flushWithBarrier(0)) {
            byModule.put((String) log.get("moduleName"), log.get("logType") + "|" + log.get("subType") + "|" + log.get("content"));
        }
        // The boolean argument picks the subType: true gives "error" and false gives "other", as
        // cocos, weex and h5 show.
        assertEquals("3|error|c1", byModule.get("cocos"));
        assertEquals("4|other|w1", byModule.get("weex"));
        assertEquals("5|error|h1", byModule.get("h5"));
        // Network and router logs are type 2 with no subType value, which string concatenation
        // prints as "null".
        assertEquals("2|null|n1", byModule.get("http"));
        assertFalse(byModule.containsKey("lifecycle"));
        // logRouter wraps the path in JSON, and its null second argument adds no key.
        assertEquals("2|null|{\"path\":\"/home\"}", byModule.get("router"));
        assertEquals(Map.of("startId", 7, "status", "ok", "consumeTime", 30),
                JSON.parseObject(byModule.get("gameStart").split("\\|")[2]));
        // The first argument becomes the subType, the -1 argument does not appear in the JSON, and
        // the message and the map do.
        assertEquals(Map.of("startId", 7, "status", "ok", "message", "m", "param", Map.of("k", "v")),
                JSON.parseObject(byModule.get("gameStartTask").substring("2|load|".length())));
        // Startup time is reported under module appStartupTime, with the tag constant giving
        // subType coldStartup.
        assertEquals("2|coldStartup|{\"startUpTime\":1234}", byModule.get("appStartupTime"));
        assertEquals(Map.of("url", "http://cdn/a", "info", "done"), JSON.parseObject(byModule.get("Qiniu").split("\\|")[2]));
        // Network logs are reported but not echoed to logcat.
        assertTrue(ShadowLog.getLogsForTag("http").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("router").isEmpty());
    }

    @Test
    public void samplingFollowsTheUserIdAndTheDay() throws Exception {
        // Take d = DAY % 10 and uid "u" + d. HIGH skips, MIDDLE sends because the parities match,
        // LOW sends because the digits are equal, NONE never sends and FULL always does.
        WBLogger.updateUid("u" + DAY % 10);
        send("high skipped", Policy.POLICY_HIGH, 0, null);
        send("middle same parity", Policy.POLICY_MIDDLE, 0, null);
        send("low today's digit", Policy.POLICY_LOW, 0, null);
        send("none", Policy.POLICY_NONE, 0, null);
        send("full", Policy.POLICY_FULL, 0, null);
        // The user id is read when RemoteLogger's thread takes the log.
        idleLogThread();
        // The next digit always has the other parity, even from 9 to 0, so HIGH now sends while
        // MIDDLE and LOW drop. For example, on the 19th the uid goes from u9 to u0.
        WBLogger.updateUid("u" + (DAY + 1) % 10);
        send("high other digit", Policy.POLICY_HIGH, 0, null);
        send("middle other parity", Policy.POLICY_MIDDLE, 0, null);
        send("low other digit", Policy.POLICY_LOW, 0, null);
        idleLogThread();
        WBLogger.updateUid("ux");
        // A uid that does not end in a digit makes MIDDLE skip the log.
        send("middle not a digit", Policy.POLICY_MIDDLE, 0, null);
        assertEquals("middle same parity,low today's digit,full,high other digit,barrier,", contents(flushWithBarrier(0)));
    }

    @Test
    public void aCustomPolicyNeedsEveryFieldThatItSetsToMatch() throws Exception {
        WBLogger.updateUid("user42");
        send("all match", matching(), 0, null);
        String[] fields = {"versionName", "versionCode", "uidSuffix", "sdkVersion", "brand", "model"};
        // Each pass moves exactly one field away from the device's value, and each such log is
        // dropped, so a single mismatch rejects a custom policy.
        for (String field : fields) {
            Policy policy = matching();
            switch (field) {
                case "versionName": policy.versionName = "2.0"; break;
                case "versionCode": policy.versionCode = 15; break;
                case "uidSuffix": policy.uidSuffix = "43"; break;
                case "sdkVersion": policy.sdkVersion++; break;
                case "brand": policy.brand = "other"; break;
                default: policy.model = "other";
            }
            send(field, policy, 0, null);
        }
        List<Map<String, Object>> logs = flushWithBarrier(0);
        assertEquals("all match,barrier,", contents(logs));
        assertEquals("user42", logs.get(0).get("userId"));
    }

    /**
     * Builds a policy in which every field equals what this app, user and device report, so only
     * the all-match log is sent.
     */
    private static Policy matching() {
        Policy policy = new Policy();
        policy.versionName = "1.0";
        policy.versionCode = 14;
        policy.uidSuffix = "42";
        // Takes the major part of the release string, such as "4" from "4.4.2". The all-match log
        // is reported only if the SDK derives the version the same way.
        policy.sdkVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
        policy.brand = Build.BRAND;
        policy.model = Build.MODEL;
        return policy;
    }

    @Test
    public void reportConfigFiltersByEnableAndPlatformButNotOtherChannels() throws Exception {
        WBLogger.Remote.addLogConfig(app, 1, plainChannel(null));
        // Platform [3] allows only Cocos logs on channel 0, so the type-2 log there is dropped.
        WBLogger.Remote.setLogReportConfig(reporterConfig(1, null));
        // Channel 1 also gets a config that allows only type 3, yet its type-2 log is still
        // reported, which the first assertion checks.
        WBLogger.Remote.setLogReportConfig(1, reporterConfig(1, null));
        WBLogger.Remote.logCustom(2, "m", "app type", 0);
        WBLogger.Remote.logCustom(3, "m", "cocos type", 0);
        WBLogger.Remote.logCustom(2, "m", "other channel", 1);
        // enable 0 set through the static call stops channel 0 from reporting the Cocos log that
        // follows, while the Cocos log cached before it still goes out.
        WBLogger.setLogReportConfig(reporterConfig(0, null));
        WBLogger.Remote.logCustom(3, "m", "disabled", 0);
        assertEquals("other channel,barrier,", contents(flushWithBarrier(1)));
        // The configs came without a strategy and kept the default one, so the channels still report.
        assertEquals("other channel,barrier,cocos type,barrier,", contents(flushWithBarrier(0)));
    }

    private static LogReporterConfig reporterConfig(int enable, LogReporterConfig.Strategy strategy) {
        LogReporterConfig config = new LogReporterConfig();
        config.enable = enable;
        config.platform = new int[]{3};
        config.strategy = strategy;
        return config;
    }

    @Test
    public void batchesWaitForQueueSizeAndIntervalAndKeepTheNewest() throws Exception {
        LogReporterConfig.Strategy strategy = new LogReporterConfig.Strategy();
        strategy.queueSize = 2;
        // With queueSize 2 and no interval, a single cached log waits and the second one completes
        // the batch.
        WBLogger.Remote.setLogReportConfig(reporterConfig(1, strategy));
        WBLogger.Remote.logCustom(3, "m", "a", 0);
        idleLogThread();
        // Receiving nothing within 300 ms shows that the single log was held back.
        assertTrue(service.awaitLogs(1, 300).isEmpty());
        WBLogger.Remote.logCustom(3, "m", "b", 0);
        assertEquals("a,b,", contents(service.awaitLogs(2, 5000)));

        strategy = new LogReporterConfig.Strategy();
        strategy.queueSize = 2;
        // A one-hour interval since the last send blocks any new batch, so the cache keeps growing
        // and is trimmed.
        strategy.interval = TimeUnit.HOURS.toMillis(1);
        WBLogger.Remote.setLogReportConfig(reporterConfig(1, strategy));
        // Five logs plus the barrier make six, and trimming to 2 × 2 = 4 drops c and d as the
        // oldest.
        for (String content : new String[]{"c", "d", "e", "f", "g"}) {
            WBLogger.Remote.logCustom(3, "m", content, 0);
        }
        // At most twice queueSize stay cached, the barrier among them.
        assertEquals("a,b,e,f,g,barrier,", contents(flushWithBarrier(0)));
    }

    @Test
    public void timeOutModeFlushesAPendingBatchAfterTheDelayAndZeroOnlyCancels() throws Exception {
        // With a 1000 ms timeout, a lone log that would otherwise wait is sent once the shadow
        // clock passes the delay.
        WBLogger.Remote.setTimeOutMode(1000);
        WBLogger.Remote.logCustom(2, "m", "late", 0);
        idleLogThread();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        idleLogThread();
        assertEquals("late,", contents(service.awaitLogs(1, 5000)));

        WBLogger.Remote.logCustom(2, "m", "kept", 0);
        // Setting 0 cancels the pending timeout without sending, so "kept" is still held after
        // another 1000 ms and only one log arrives within 300 ms.
        WBLogger.Remote.setTimeOutMode(0);
        idleLogThread();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        idleLogThread();
        assertEquals(1, service.awaitLogs(2, 300).size());
        assertEquals("late,kept,barrier,", contents(flushWithBarrier(0)));
    }

    @Test
    public void channelsAreReplacedAndRemovedAfterAFlush() throws Exception {
        WBLogger.Remote.addLogConfig(app, 1, plainChannel(null));
        WBLogger.Remote.logCustom(2, "m", "old channel", 1);
        // Replacing channel 1 sends what it had cached, so "old channel" goes out under the old
        // config.
        WBLogger.Remote.addLogConfig(app, 1, plainChannel(Map.of("replaced", "yes")));
        assertEquals("old channel,", contents(service.awaitLogs(1, 5000)));
        WBLogger.Remote.logCustom(2, "m", "new channel", 1);
        // Removing the channel also sends its cache. "new channel" arrives with the replacing
        // config's parameter.
        WBLogger.Remote.removeLogConfig(1);
        WBLogger.Remote.logCustom(2, "m", "after removal", 1);
        // The logs for removed channel 1 and for channel 7, which was never added, are never
        // delivered.
        WBLogger.Remote.logCustom(2, "m", "no such channel", 7);
        List<Map<String, Object>> logs = service.awaitLogs(2, 5000);
        assertEquals("old channel,new channel,", contents(logs));
        assertEquals("yes", logs.get(1).get("replaced"));
        assertEquals("old channel,new channel,barrier,", contents(flushWithBarrier(0)));
    }

    @Test
    public void stsChannelUsesItsTokenRefreshesBeforeExpiryAndRenewsOn401() throws Exception {
        service.allow("sts-ak", "sts-sk", "token");
        TokenProvider provider = new TokenProvider();
        // Adding an STS channel asks the provider for a token at once, and the barrier goes out
        // using it.
        WBLogger.Remote.addLogConfig(app, 2, stsChannel(provider));
        assertEquals("barrier,", contents(flushWithBarrier(2)));
        assertEquals(1, provider.asked.get());

        // The tokens last an hour and are refreshed five minutes early. At 50 minutes no refresh
        // is due, and at 55 the second request is made.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(50));
        idleLogThread();
        assertEquals(1, provider.asked.get());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        idleLogThread();
        assertEquals(2, provider.asked.get());

        // The token fetched at 110 minutes carries a key that the service does not allow.
        provider.accessKeyId = "unknown";
        ShadowSystemClock.advanceBy(Duration.ofMinutes(55));
        idleLogThread();
        provider.accessKeyId = "sts-ak";
        // The rejected post makes the SDK fetch a fresh token, the fourth request, which carries
        // the allowed key again. The local log records the failed post, and the refused log never
        // reaches the service.
        Listener refused = send("refused", Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG, 2, new Listener(false));
        assertTrue(refused.done.await(10, TimeUnit.SECONDS));
        assertEquals(0, refused.failCode);
        assertEquals(4, provider.asked.get());
        assertTrue(todaysLocalLog().contains("Ali post log fail"));
        assertEquals("barrier,barrier,", contents(flushWithBarrier(2)));

        // Once the channel is removed, its refresh stops, and 110 more minutes bring no fifth
        // request.
        WBLogger.Remote.removeLogConfig(2);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(110));
        idleLogThread();
        assertEquals(4, provider.asked.get());
    }

    @Test
    public void aFailedTokenIsLoggedAndTheBatchWaitsForAClient() throws Exception {
        service.allow("sts-ak", "sts-sk", "token");
        TokenProvider provider = new TokenProvider();
        // Status 0 makes the first fetch fail with the reason "offline".
        provider.status = 0;
        WBLogger.Remote.addLogConfig(app, 3, stsChannel(provider));
        idleLogThread();
        // A 500 status makes the next fetch return a bean that the SDK treats as a failure.
        provider.status = 500;
        Listener kept = send("kept", Policy.POLICY_FULL, 3, new Listener(false));
        Listener dropped = send("dropped", Policy.POLICY_FULL, 3, new Listener(true));
        // The trigger ignores the report config and forces a send. With no client, both listeners
        // get onFail code 1, and only the log whose listener returns true is dropped.
        send("trigger", Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG, 3, null);
        idleLogThread();
        assertEquals(1, kept.failCode);
        assertEquals(1, dropped.failCode);
        assertEquals(2, provider.asked.get());
        String local = todaysLocalLog();
        assertTrue(local.contains("Ali get token fail external reason offline"));
        assertTrue(local.contains("Ali get token fail 500"));

        provider.status = 200;
        send("retry", Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG, 3, null);
        // "kept" and "trigger" waited in the cache until a token arrived, and "dropped" is gone.
        assertEquals("kept,trigger,retry,barrier,", contents(flushWithBarrier(3)));
        assertTrue(kept.succeeded);
    }

    private RemoteLogStsTokenConfig stsChannel(TokenProvider provider) {
        return new RemoteLogStsTokenConfig(service.getEndpoint(), "project", "store", null, provider);
    }

    /**
     * The app's side: hands out a token that expires in an hour, or fails with the status given
     * (0 for no answer at all).
     */
    private static class TokenProvider implements RemoteLogStsTokenConfig.StsTokenProvider {
        final AtomicInteger asked = new AtomicInteger();
        /**
         * These fields are volatile because the SDK can call the provider from its logging thread
         * while the test changes them.
         */
        volatile int status = 200;
        volatile String accessKeyId = "sts-ak";

        @Override
        public void getStsTokenCredential(StsTokenResolver resolver) {
            asked.incrementAndGet();
            if (status == 0) {
                resolver.onStsTokenFailed("offline");
                return;
            }
            StsLogTokenBean bean = new StsLogTokenBean();
            bean.StatusCode = status;
            bean.AccessKeyId = accessKeyId;
            bean.AccessKeySecret = "sts-sk";
            bean.SecurityToken = "token";
            // Writes the expiry in the GMT form that StsLogTokenBean expects, one hour after the
            // current time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            bean.Expiration = format.format(new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)));
            resolver.onStsTokenReceived(bean);
        }

        @Override
        public long getStsTokenExpiredIntervalIfSystemTimeError() {
            // Used only when the device clock is already past expiry, and set to one minute here.
            return TimeUnit.MINUTES.toMillis(1);
        }

        @Override
        public long getStsTokenInterval() {
            // Five minutes before expiry, so with one-hour tokens each refresh comes 55 minutes
            // after the fetch.
            return TimeUnit.MINUTES.toMillis(5);
        }
    }
}
