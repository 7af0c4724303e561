/*
 * Drives the public WBLogger API after init and checks where each kind of log ends up. Logcat
 * output is read through ShadowLog. Local and crash entries are read back from today's Logan file,
 * one JSON object per line with the text in "c" and the type in "f". Remote logs are read from the
 * LogService after flushWithBarrier. Process name, connectivity and broadcasts are set through
 * Robolectric shadows before or after init, as each case needs.
 */
package com.zalvotec.sdk.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dianping.logan.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WBLoggerTest extends SdkTestBase {

    @Test
    public void logcatPrintsPrettyOrPlainWhenDebuggable() {
        // init is called twice in one test, so a second call must replace the Logcat settings of
        // the first.
        init(true, true);
        WBLogger.Logcat.tag("Pretty").json("{\"a\":1}");
        List<ShadowLog.LogItem> pretty = ShadowLog.getLogsForTag("Pretty");
        // Pretty output opens with a box corner and prints the JSON indented inside a "│" border.
        assertTrue(pretty.get(0).msg.startsWith("┌"));
        assertTrue(pretty.stream().anyMatch(item -> item.msg.equals("│   \"a\": 1")));

        init(true, false);
        WBLogger.Logcat.tag("Plain").e(new IllegalStateException("boom"), "failed %d", 3);
        ShadowLog.LogItem plain = ShadowLog.getLogsForTag("Plain").get(0);
        assertEquals(Log.ERROR, plain.type);
        // The format arguments are applied first, then " : " and the throwable's string follow.
        assertTrue(plain.msg, plain.msg.startsWith("failed 3 : java.lang.IllegalStateException: boom"));
    }

    @Test
    public void localAndDeprecatedShortcutsWriteToTheLoganFile() throws Exception {
        init(true, true);
        WBLogger.Local.tag("Local").i("user %s", "u1");
        WBLogger.tag("Old").w("deprecated tag");
        WBLogger.xml("<a><b>1</b></a>");
        String log = todaysLocalLog();
        // The message sits inside the "c" string of a JSON line, so "f" follows it: 4 for i and 5
        // for w, as asserted.
        assertTrue(log, log.contains("[Local]:[user u1] \",\"f\":4"));
        assertTrue(log, log.contains("[Old]:[deprecated tag] \",\"f\":5"));
        assertTrue(log, log.contains("<b>1</b>"));
        // Local logs stay out of logcat even when debuggable.
        assertTrue(ShadowLog.getLogsForTag("Local").isEmpty());
    }

    @Test
    public void eachProcessLogsIntoTheFolderOfItsNameSuffix() throws Exception {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Gives this pid the name "<package>:push", so its logs go to the push folder instead of
        // origin.
        shadowOf(manager).setProcesses(List.of(new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":push", Process.myPid(), null)));
        init(false, false);
        WBLogger.Local.tag("Push").d("from push");
        assertTrue(new File(logDir, "push/" + Util.getCurrentTime()).isFile());
    }

    @Test
    public void crashIsWrittenToLoganWithTypeSix() throws Exception {
        init(false, false);
        WBLogger.logCrash(1, "NPE", "null", "at A");
        // Parsing the whole file as one object works only while the crash is the day's only entry.
        JSONObject entry = JSON.parseObject(todaysLocalLog());
        assertEquals(6, entry.getIntValue("f"));
        String crash = entry.getString("c");
        assertTrue(crash, crash.startsWith("[crash]:[") && crash.endsWith("] "));
        // "[crash]:[" is 9 characters and "] " is 2, so this substring is the JSON between them.
        assertEquals(Map.of("crashType", 1, "errorType", "NPE", "errorMessage", "null", "errorStack", "at A"),
                JSON.parseObject(crash.substring(9, crash.length() - 2)));
    }

    @Test
    public void localLogFilesAreGatheredAndDeletedByTheCallback() throws Exception {
        init(false, false);
        WBLogger.Local.tag("Local").d("today");
        File origin = new File(logDir, "origin");
        File today = new File(origin, String.valueOf(Util.getCurrentTime()));
        // "1000" stands for an old day's file; the ".copy" file and the file outside origin must
        // be removed by the gathering.
        File older = new File(origin, "1000");
        File oldCopy = new File(origin, "1000.copy");
        File stray = new File(logDir, "stray");
        assertTrue(older.createNewFile() && oldCopy.createNewFile() && stray.createNewFile());

        Pair<List<File>, WBLogUploadCallback> failed = WBLogger.Local.getLocalLogFiles();
        File todayCopy = new File(origin, today.getName() + ".copy");
        // Today's file is handed out as a copy of equal length, older day files as they are.
        assertEquals(Set.of(older, todayCopy), new HashSet<>(failed.first));
        assertEquals(today.length(), todayCopy.length());
        assertFalse(oldCopy.exists() || stray.exists());
        // A failed upload removes only the copies; a successful one below also removes the older
        // files, and today's file stays either way.
        failed.second.uploadComplete(false);
        assertTrue(today.exists() && older.exists() && !todayCopy.exists());

        Pair<List<File>, WBLogUploadCallback> uploaded = WBLogger.getLocalLogFiles();
        uploaded.second.uploadComplete(true);
        assertFalse(older.exists() || todayCopy.exists());
        assertTrue(today.exists());
    }

    @Test
    public void connectivityBroadcastUpdatesTheNetworkTypeThatLogsCarry() throws Exception {
        init(false, false);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so it must be idled before the channel is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WIFI", WBLogWarehouse.channel);
        // Each remote log carries the current network type under "channel".
        assertEquals("WIFI", flushWithBarrier(0).get(0).get("channel"));
    }

    @Test
    public void invokeMethodCallsTheMatchingLoggerMethod() throws Exception {
        init(false, false);
        // "d" with one argument keeps "%s" as it is, an unknown name is dropped without throwing,
        // and the JSON shows escaped quotes because it sits inside the entry's JSON string.
        WBLogWarehouse.invokeMethod("json", "{\"k\":2}");
        WBLogWarehouse.invokeMethod("d", "first %s");
        WBLogWarehouse.invokeMethod("d", "second");
        WBLogWarehouse.invokeMethod("unknown", "ignored");
        WBLogWarehouse.invokeMethod("logCustom", 2, "bridge", "sub", "from js", Policy.POLICY_FULL);
        String log = todaysLocalLog();
        assertTrue(log, log.contains("\\\"k\\\": 2") && log.contains("first %s") && log.contains("second"));
        assertFalse(log.contains("ignored"));
        assertEquals("from js,barrier,", contents(flushWithBarrier(0)));
        // The index of each policy in this array is the order asserted here.
        assertArrayEquals(new Object[]{Policy.POLICY_FULL, Policy.POLICY_HIGH, Policy.POLICY_MIDDLE, Policy.POLICY_LOW,
                Policy.POLICY_NONE, Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG}, WBLogWarehouse.getPolicyArray());
    }
}
