package com.zalvotec.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Runs in a JVM of its own, so that nothing has started the SDK before it.
 */
public class WBLoggerInitTest extends SdkTestBase {

    @Test
    public void initFillsTheWarehouseStartsLoganAndRoutesEarlierLogs() throws Exception {
        // Sent before init on purpose: init must still deliver it remotely, ahead of anything
        // logged later.
        WBLogger.Remote.logCustom(2, "early", "sent before init");

        init(false, true);
        WBLogger.Logcat.tag("Quiet").d("not printed");
        WBLogger.Local.tag("Local").d("into Logan");

        assertEquals("1.0", WBLogWarehouse.appVersionName);
        assertEquals(14, WBLogWarehouse.appVersionCode);
        assertEquals("MOBILE", WBLogWarehouse.channel);
        assertTrue(new File(logDir, "origin").isDirectory());
        assertTrue(todaysLocalLog().contains("[Local]:[into Logan]"));
        String received = contents(flushWithBarrier(0));
        // Exactly one copy of the early log precedes the barrier, so it was held until init,
        // neither lost nor repeated.
        assertEquals("sent before init,barrier,", received);
        // Not debuggable: neither Logcat nor the remote channel writes to android.util.Log.
        assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("sent before init")));
    }
}
