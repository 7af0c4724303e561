package com.zalvotec.sdk.log.example;

import android.app.Application;
import android.util.Pair;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.zalvotec.sdk.log.WBLogUploadCallback;
import com.zalvotec.sdk.log.WBLogger;
import com.zalvotec.sdk.log.WBLoggerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import logservice.LogService;

/**
 * The SDK as an app uses it, run under Robolectric with `mvn -q test -Dtest=SdkExample`. It
 * prints what the log service stand-in received and the local log files; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Logcat is debuggable here, so the Logcat line prints, and the remote and Local calls run
     * against the log service created below.
     */
    @Test
    public void run() throws Exception {
        // Logcat output to the console, as the host shows it.
        ShadowLog.stream = System.out;
        LogService service = new LogService();
        // The service accepts the same key pair that the credential provider below signs with.
        service.allow("example-ak", "example-sk", null);
        Application app = RuntimeEnvironment.getApplication();

        WBLoggerConfig.RemoteConfig remoteConfig = new WBLoggerConfig.RemoteConfig();
        // Key 0 is the channel used by every Remote overload that takes no channel argument.
        remoteConfig.getConfigMap().put(0, new WBLoggerConfig.RemoteConfig.RemoteLogPlainTextConfig(
                service.getEndpoint(), "example-project", "example-store", null,
                new PlainTextAKSKCredentialProvider("example-ak", "example-sk")));
        // Logan takes the key and IV as byte arrays through getBytes, so 16 ASCII characters give
        // 16 bytes each.
        WBLogger.init(new WBLoggerConfig(app, true, new WBLoggerConfig.LogcatConfig(true),
                new WBLoggerConfig.LocalConfig(new File(app.getFilesDir(), "log").getPath(),
                        new File(app.getCacheDir(), "log").getPath(), 7, 10, 10, "0123456789abcdef", "fedcba9876543210"),
                remoteConfig));
        // Set before any Remote call, because WBLog.obtain copies the uid into each log when it is
        // created.
        WBLogger.updateUid("10086");

        WBLogger.Logcat.tag("Example").i("started for user %s", "10086");
        WBLogger.Local.tag("Example").d("written to the day's Logan file");
        WBLogger.Remote.logError("checkout", "payment timed out");
        // Ignores the report config, so it goes at once with the error cached before it.
        WBLogger.Remote.logImmediately(2, WBLogger.MODULE_NAME_MAIN, "launch", "app started");

        // Waits for the two remote logs queued above.
        List<Map<String, Object>> received = service.awaitLogs(2, 10_000);
        System.out.println("The log service received " + received.size() + " logs:");
        for (Map<String, Object> log : received) {
            System.out.println("  " + log);
        }
        Pair<List<File>, WBLogUploadCallback> files = WBLogger.Local.getLocalLogFiles();
        System.out.println("Local log files for upload:");
        for (File file : files.first) {
            System.out.println("  " + file + "\n" + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        // Reporting failure deletes only the .copy of today's file, so the Logan files stay on
        // disk.
        files.second.uploadComplete(false);
        service.stop();
    }
}
