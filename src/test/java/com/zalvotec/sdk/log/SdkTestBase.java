/*
 * Base for Robolectric tests of the logging SDK. Before each test it takes the application, sets
 * the Logan folder and creates a LogService that accepts the key pair "ak"/"sk"; after each test
 * it stops that service. A test calls init to set up WBLogger with remote channel 0 posting to
 * that service. It then sends logs through WBLogger.Remote with a Listener and calls
 * flushWithBarrier to wait until they arrive. todaysLocalLog and contents read back what reached
 * the disk and the service.
 */
package com.zalvotec.sdk.log;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.dianping.logan.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logservice.LogService;

/**
 * Starts the log service stand-in and inits the SDK as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected LogService service;
    protected File logDir;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The path handed to LocalConfig; tests expect a subfolder per process under it, such as
        // origin or push.
        logDir = new File(app.getFilesDir(), "log");
        service = new LogService();
        // The same key pair that plainChannel gives its credential provider, so posts signed with
        // it are accepted.
        service.allow("ak", "sk", null);
    }

    @After
    public void stopService() {
        service.stop();
    }

    protected WBLoggerConfig.RemoteConfig.RemoteLogConfig plainChannel(Map<String, String> customParameters) {
        return new WBLoggerConfig.RemoteConfig.RemoteLogPlainTextConfig(service.getEndpoint(), "project", "store",
                customParameters, new PlainTextAKSKCredentialProvider("ak", "sk"));
    }

    protected void init(boolean debuggable, boolean pretty) {
        WBLoggerConfig.RemoteConfig remoteConfig = new WBLoggerConfig.RemoteConfig();
        // Channel 0 is the only remote channel set up, so every flushWithBarrier call in these
        // tests uses 0.
        remoteConfig.getConfigMap().put(0, plainChannel(null));
        WBLogger.init(new WBLoggerConfig(app, debuggable, new WBLoggerConfig.LogcatConfig(pretty),
                new WBLoggerConfig.LocalConfig(logDir.getPath(), new File(app.getCacheDir(), "log").getPath(),
                        7, 10, 0, "0123456789abcdef", "fedcba9876543210"),
                remoteConfig));
    }

    /**
     * Runs what RemoteLogger's thread has been handed so far.
     */
    protected static void idleLogThread() {
        // The thread is found by name among all live threads; a thread with that name that is not
        // a HandlerThread would fail the cast.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("wb_log_thread")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    protected static Listener send(String content, Policy policy, int channel, Listener listener) {
        WBLog log = WBLog.obtain(2, "test", null, content, policy, channel);
        // The listener is set before logCustom so that the outcome of this log's send reaches it.
        log.wbLogSendListener = listener;
        WBLogger.Remote.logCustom(log);
        return listener;
    }

    /**
     * Sends a log that ignores the report config on the channel, which flushes what the channel
     * holds, and returns all that the service has received once it is through.
     */
    protected List<Map<String, Object>> flushWithBarrier(int channel) throws Exception {
        // The barrier's own outcome proves the channel has sent; the assertion fails on a failure
        // or after 10 seconds without an answer.
        Listener barrier = send("barrier", Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG, channel, new Listener(false));
        assertTrue("the barrier was not sent", barrier.done.await(10, TimeUnit.SECONDS) && barrier.succeeded);
        return service.awaitLogs(0, 0);
    }

    protected String todaysLocalLog() throws Exception {
        // Logan names the day's file by Util.getCurrentTime(), so this reads only today's entries,
        // decoded as UTF-8.
        return new String(Files.readAllBytes(new File(logDir, "origin/" + Util.getCurrentTime()).toPath()), "UTF-8");
    }

    protected static String contents(List<Map<String, Object>> logs) {
        // Each content is followed by a comma: logs "a" and "b" give "a,b,", no logs give "", a
        // log without content adds "null,".
        StringBuilder builder = new StringBuilder();
        for (Map<String, Object> log : logs) {
            builder.append(log.get("content")).append(',');
        }
        return builder.toString();
    }

    /**
     * Keeps what a send listener hears.
     */
    protected static class Listener implements WBLogSendListener {
        /**
         * Counts down on the first outcome only; the test waits on it before reading the fields
         * below.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final boolean dropOnFail;
        /**
         * Volatile because the callback may write these on another thread than the one that reads
         * them after await.
         */
        volatile boolean succeeded;
        /**
         * Stays -1 until onFail runs.
         */
        volatile int failCode = -1;

        Listener(boolean dropOnFail) {
            this.dropOnFail = dropOnFail;
        }

        @Override
        public boolean onFail(int code, String message) {
            failCode = code;
            done.countDown();
            return dropOnFail;
        }

        @Override
        public void onSuccess() {
            succeeded = true;
            done.countDown();
        }
    }
}
