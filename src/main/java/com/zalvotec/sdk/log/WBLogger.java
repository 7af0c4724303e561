/*
 * Single static entry point for app logging, with three sinks. Logcat prints through a real
 * LoggerPrinter only in debuggable builds. Local writes through a printer and through Logan into
 * encrypted files per process. Remote enqueues WBLog records on numbered RemoteLogger channels.
 * init must run before the sinks are used: it stores the debug flag, fills WBLogWarehouse
 * metadata, then configures Logcat, Local and Remote in that order. Module helpers pick a log type
 * number, module, subType and Policy, often building a fastjson payload, and funnel through
 * Remote.logCustom into one WBLog per call.
 */
package com.zalvotec.sdk.log;

import logging.remote.LogAdapter;
import logging.remote.RemoteLogger;

import android.app.Application;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.Keep;

import util.AppUtils;

import com.alibaba.fastjson.JSON;
import com.dianping.logan.Logan;
import com.dianping.logan.LoganConfig;
import com.dianping.logan.Util;
import com.orhanobut.NothingLoggerPrinter;
import com.orhanobut.logger.LoggerPrinter;
import com.zalvotec.sdk.log.model.LogReporterConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 日志入口，Logcat 基于 Logger 实现，一般用于直接输出日志，
 * Local 基于 Logan 实现，Remote 用于远程上报
 */
public @Keep
class WBLogger {
    /**
     * Copied from the config in init; false before init runs.
     */
    public static boolean isDebuggable = false;

    private WBLogger() {
    }

    /**
     * The config's Logcat, Local and Remote configs are read without null checks here.
     */
    public static void init(@NonNull WBLoggerConfig wbLoggerConfig) {
        isDebuggable = wbLoggerConfig.isDebuggable();
        WBLogWarehouse.init(wbLoggerConfig.getApplication());
        Logcat.init(wbLoggerConfig.isDebuggable(), wbLoggerConfig.getLogcatConfig().isPrettyLogFormat());
        Local.init(wbLoggerConfig.getApplication(), wbLoggerConfig.getLocalConfig());
        Remote.init(wbLoggerConfig.getApplication(), wbLoggerConfig.getRemoteConfig());
    }

    /**
     * Stored in WBLogWarehouse so it sits next to the other shared metadata; null clears it.
     */
    public static void updateUid(@Nullable String currentUserId) {
        WBLogWarehouse.userId = currentUserId;
    }

    /**
     * Module names become the moduleName of remote records.
     */
    public static final String MODULE_NAME_INFO = "info";
    public static final String MODULE_NAME_ERROR = "error";
    public static final String MODULE_NAME_HTTP = "http";
    public static final String MODULE_NAME_FEED = "feed";
    public static final String MODULE_NAME_MQTT = "mqtt";
    public static final String MODULE_NAME_CRASH = "crash";
    public static final String MODULE_NAME_COMMON = "common";
    public static final String MODULE_NAME_WEEX = "weex";
    public static final String MODULE_NAME_H5 = "h5";
    public static final String MODULE_NAME_MAIN = "main";
    public static final String MODULE_NAME_ROUTER = "router";
    public static final String MODULE_NAME_COCOS = "cocos";
    public static final String MODULE_NAME_USER = "user";
    public static final String MODULE_NAME_VOICE_ROOM = "voiceRoom";
    public static final String MODULE_NAME_FRIEND = "friend";
    public static final String MODULE_NAME_GAME = "game";
    public static final String MODULE_NAME_APP_STARTUP_TIME = "appStartupTime";
    /**
     * The TAG_ constants are subTypes intended for the appStartupTime module in logStartUpTime.
     */
    public static final String TAG_APP_COLD_STARTUP_TIME = "coldStartup";
    public static final String TAG_APP_HOT_STARTUP_TIME = "hotStartup";
    public static final String MODULE_NAME_GAME_START = "gameStart";
    public static final String MODULE_NAME_GAME_START_TASK = "gameStartTask";
    public static final String MODULE_NAME_LIFECYCLE = "lifecycle";
    public static final String MODULE_NAME_QINIU = "Qiniu";

    /**
     * The caller's subType becomes the module name, and the record's subType is "error" or
     * "other". For example, logCocos("scene", "x", true) becomes logCustom(3, "scene", "error",
     * "x", POLICY_FULL).
     */
    public static void logCocos(@Nullable String subType, @Nullable String content, boolean isError) {
        Remote.logCustom(3, subType, isError ? MODULE_NAME_ERROR : "other", content, isError ? Policy.POLICY_FULL : Policy.POLICY_MIDDLE);
    }

    /**
     * Uses "cocos" as the module name.
     */
    public static void logCocos(@Nullable String content, boolean isError) {
        logCocos(MODULE_NAME_COCOS, content, isError);
    }

    /**
     * Goes straight to Logan with type 6 and bypasses Remote entirely. For example, it writes
     * "[crash]:[{"crashType":1,...}] " to the local file.
     */
    public static void logCrash(int source, String errorType, String errorMsg, String errorStack) {
        Map<String, Object> map = new HashMap<>();
        map.put("crashType", source);
        map.put("errorType", errorType);
        map.put("errorMessage", errorMsg);
        map.put("errorStack", errorStack);
        Logan.w("[" + MODULE_NAME_CRASH + "]:[" + JSON.toJSONString(map) + "] ", 6);
    }

    /**
     * Type 4; errors use subType "error" and POLICY_FULL, everything else "other" and
     * POLICY_MIDDLE.
     */
    public static void logWeex(@Nullable String content, boolean isError) {
        Remote.logCustom(4, MODULE_NAME_WEEX, isError ? MODULE_NAME_ERROR : "other", content, isError ? Policy.POLICY_FULL : Policy.POLICY_MIDDLE);
    }

    /**
     * Same split as logWeex, but with type 5 and module "h5".
     */
    public static void logH5(@Nullable String content, boolean isError) {
        Remote.logCustom(5, MODULE_NAME_H5, isError ? MODULE_NAME_ERROR : "other", content, isError ? Policy.POLICY_FULL : Policy.POLICY_MIDDLE);
    }

    /**
     * Builds the WBLog directly so its printLogcat flag can be turned off before enqueueing; this
     * WBLog.obtain overload takes no subType.
     */
    public static void logNetWork(@NonNull String content) {
        WBLog log = WBLog.obtain(2, MODULE_NAME_HTTP, content, Policy.POLICY_FULL);
        log.setPrintLogcat(false);
        Remote.logCustom(log);
    }

    /**
     * POLICY_NONE and no subType, since the four-argument Policy overload passes a null subType.
     */
    public static void logLifecycle(@NonNull String content) {
        Remote.logCustom(2, MODULE_NAME_LIFECYCLE, content, Policy.POLICY_NONE);
    }

    public static void logRouter(@NonNull String path, @Nullable Uri uri) {
        Map<String, Object> map = new HashMap<>();
        map.put("path", path);
        map.put("uri", uri);
        Remote.logCustom(2, MODULE_NAME_ROUTER, JSON.toJSONString(map), Policy.POLICY_FULL);
    }

    /**
     * message is added only when non-null; the other keys are always present.
     */
    public static void logGameStart(long gameStartId, @NonNull String status, long consumeTime, @Nullable String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("startId", gameStartId);
        map.put("status", status);
        map.put("consumeTime", consumeTime);
        if (message != null) {
            map.put("message", message);
        }
        Remote.logCustom(2, MODULE_NAME_GAME_START, JSON.toJSONString(map), Policy.POLICY_FULL);
    }

    /**
     * A consumeTime of -1 means the key is left out. For example, consumeTime -1 with a null
     * message and null param yields only startId and status. param is shallow-copied into a fresh
     * map before serialization.
     */
    public static void logGameStartTask(@Nullable String subType, long gameStartId, @NonNull String status, long consumeTime, @Nullable String message, @Nullable Map<String, Object> param) {
        Map<String, Object> map = new HashMap<>();
        map.put("startId", gameStartId);
        map.put("status", status);
        if (consumeTime != -1) {
            map.put("consumeTime", consumeTime);
        }
        if (message != null) {
            map.put("message", message);
        }
        if (param != null) {
            map.put("param", new HashMap<>(param));
        }
        Remote.logCustom(2, MODULE_NAME_GAME_START_TASK, subType, JSON.toJSONString(map), Policy.POLICY_FULL);
    }

    public static void logStartUpTime(@NonNull String subType, long startUpTime) {
        // The JSON is built by string concatenation; startUpTime 1200 gives {"startUpTime":1200}.
        Remote.logCustom(2, MODULE_NAME_APP_STARTUP_TIME, subType, "{\"startUpTime\":" + startUpTime + "}", Policy.POLICY_MIDDLE);
    }

    public static void logQiniu(@Nullable String url, @NonNull String content) {
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("info", content);
        Remote.logCustom(2, MODULE_NAME_QINIU, JSON.toJSONString(map), Policy.POLICY_FULL);
    }

    /**
     * Logcat output. The printer starts as a NothingLoggerPrinter wrapper and is replaced only
     * when init receives isDebuggable true.
     */
    public static @Keep
    class Logcat {
        private static WBLoggerPrinter logcatPrinter = new WBLoggerPrinter(new NothingLoggerPrinter());

        private static void init(boolean isDebuggable, boolean isPrettyLogFormat) {
            if (isDebuggable) {
                logcatPrinter = new WBLoggerPrinter(new LoggerPrinter());
                // Pretty formatting follows the Logcat config; Local uses the opposite flags
                // (false, true).
                logcatPrinter.getPrinter().addAdapter(new LogAdapter(isPrettyLogFormat, false));
            }
        }


        public static WBLoggerPrinter tag(@Nullable String tag) {
            return logcatPrinter.tag(tag);
        }
    }

    /**
     * File logging. dir stays null until init, and getLocalLogFiles returns an empty list until
     * then.
     */
    public static @Keep
    class Local {
        private static String dir;
        /**
         * Always a LoggerPrinter; its adapter is attached in init, and each init call attaches
         * another one.
         */
        private static final WBLoggerPrinter localPrinter = new WBLoggerPrinter(new LoggerPrinter());

        public static void init(Application application, WBLoggerConfig.LocalConfig localConfig) {
            dir = localConfig.getDir();
            localPrinter.getPrinter().addAdapter(new LogAdapter(false, true));
            // The suffix separates each process's files. For example, "com.app:push" gives "push",
            // while "com.app" and "com.app:" (nothing after the colon) give "origin".
            String currentProcessName = AppUtils.getProcessName(application);
            String suffix = "origin";
            int index = currentProcessName.indexOf(":");
            if (index > -1 && currentProcessName.length() > index + 1) {
                suffix = currentProcessName.substring(index + 1);
            }

            // Both the cache path and the log path get the suffix as a subdirectory, which is the
            // layout getLocalLogFiles expects.
            LoganConfig config = new LoganConfig.Builder()
                    .setCachePath(new File(localConfig.getCacheDir(), suffix).getAbsolutePath())
                    .setPath(new File(localConfig.getDir(), suffix).getAbsolutePath())
                    .setDay(localConfig.getDay())
                    .setMaxFile(localConfig.getMaxFile())
                    .setMinSDCard(localConfig.getMinSdcard())
                    .setEncryptKey16(localConfig.getEncryptKey().getBytes())
                    .setEncryptIV16(localConfig.getEncryptIv().getBytes())
                    .build();
            Logan.init(config);
        }

        /**
         * Returns the files to upload and a callback the caller must invoke afterwards. On success
         * the callback deletes every listed file, past-day originals included. On failure it
         * deletes only the .copy snapshots, so the originals remain for a later attempt.
         */
        @NonNull
        public static Pair<List<File>, WBLogUploadCallback> getLocalLogFiles() {
            final List<File> logFiles = new ArrayList<>();
            WBLogUploadCallback callback = new WBLogUploadCallback() {
                @Override
                public void uploadComplete(boolean success) {
                    if (success) {
                        for (File logFile : logFiles) {
                            //noinspection ResultOfMethodCallIgnored
                            logFile.delete();
                        }
                    } else {
                        for (File logFile : logFiles) {
                            if (logFile.getName().endsWith(".copy")) {
                                //noinspection ResultOfMethodCallIgnored
                                logFile.delete();
                            }
                        }
                    }
                }
            };
            Pair<List<File>, WBLogUploadCallback> pair = new Pair<>(logFiles, callback);
            // Every early return still hands back the callback, with an empty list.
            if (dir == null) {
                return pair;
            }
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                return pair;
            }
            File[] files = dirFile.listFiles();
            if (files == null) {
                return pair;
            }
            // Expects dir/<process suffix>/<day files>; any plain file at the top level is
            // deleted.
            for (File file : files) {
                if (file.isDirectory()) {
                    File[] dayFiles = file.listFiles();
                    if (dayFiles == null) {
                        // An unlistable subdirectory ends the scan, so later subdirectories are
                        // skipped.
                        return pair;
                    }
                    for (File dayFile : dayFiles) {
                        if (dayFile.isFile()) {
                            String name = dayFile.getName();
                            // Leftover snapshots from an earlier run are removed rather than
                            // uploaded.
                            if (name.endsWith(".copy")) {
                                //noinspection ResultOfMethodCallIgnored
                                dayFile.delete();
                            } else if (name.equals(String.valueOf(Util.getCurrentTime()))) {
                                File copyFile = new File(dayFile.getParent(), name + ".copy");
                                AppUtils.copyFile(dayFile, copyFile);
                                logFiles.add(copyFile);
                            } else {
                                logFiles.add(dayFile);
                            }
                        }
                    }
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            return pair;
        }


        public static WBLoggerPrinter tag(@Nullable String tag) {
            return localPrinter.tag(tag);
        }
    }

    /**
     * Every overload that takes no channel uses channel 0.
     */
    public static @Keep
    class Remote {

        public static void init(Application application, WBLoggerConfig.RemoteConfig remoteConfig) {
            RemoteLogger.getInstance().initChannels(application, remoteConfig);
        }

        public static void addLogConfig(@NonNull Application application, @NonNull WBLoggerConfig.RemoteConfig.RemoteLogConfig logConfig) {
            addLogConfig(application, 0, logConfig);
        }

        /**
         * Adds a RemoteLogger channel with its own config; the two-argument form targets channel
         * 0.
         */
        public static void addLogConfig(@NonNull Application application, int channel, @NonNull WBLoggerConfig.RemoteConfig.RemoteLogConfig logConfig) {
            RemoteLogger.getInstance().addChannel(application, channel, logConfig);
        }

        public static void setLogReportConfig(@NonNull LogReporterConfig config) {
            setLogReportConfig(0, config);
        }

        public static void setLogReportConfig(int channel, @NonNull LogReporterConfig config) {
            RemoteLogger.getInstance().updateReporterConfig(channel, config);
        }

        public static void setTimeOutMode(int delay) {
            setTimeOutMode(0, delay);
        }

        /**
         * Passes delay through unchanged to RemoteLogger.setChannelDelay for that channel.
         */
        public static void setTimeOutMode(int channel, int delay) {
            RemoteLogger.getInstance().setChannelDelay(channel, delay);
        }

        public static void removeLogConfig() {
            removeLogConfig(0);
        }

        /**
         * Stops the channel through RemoteLogger.stopChannel.
         */
        public static void removeLogConfig(int channel) {
            RemoteLogger.getInstance().stopChannel(channel);
        }

        /**
         * Each overload fills in defaults (subType null, POLICY_FULL, channel 0) and ends in the
         * six-argument form, which builds a single WBLog.
         */
        public static void logCustom(int logType, @NonNull String moduleName, @Nullable String content) {
            logCustom(logType, moduleName, null, content, Policy.POLICY_FULL);
        }

        public static void logCustom(int logType, @NonNull String moduleName, @Nullable String content, int channel) {
            logCustom(logType, moduleName, null, content, Policy.POLICY_FULL, channel);
        }

        public static void logCustom(int logType, @NonNull String moduleType, @Nullable String content, @NonNull Policy policy) {
            logCustom(logType, moduleType, null, content, policy);
        }

        public static void logCustom(int logType, @NonNull String moduleType, @Nullable String content, @NonNull Policy policy, int channel) {
            logCustom(logType, moduleType, null, content, policy, channel);
        }

        public static void logCustom(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content) {
            logCustom(logType, moduleName, subType, content, Policy.POLICY_FULL);
        }

        public static void logCustom(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content, int channel) {
            logCustom(logType, moduleName, subType, content, Policy.POLICY_FULL, channel);
        }

        public static void logCustom(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content, @NonNull Policy policy) {
            logCustom(logType, moduleName, subType, content, policy, 0);
        }

        public static void logCustom(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content, @NonNull Policy policy, int channel) {
            logCustom(WBLog.obtain(logType, moduleName, subType, content, policy, channel));
        }

        /**
         * Every remote record, including logNetWork's prebuilt one, is enqueued here.
         */
        public static void logCustom(@NonNull WBLog log) {
            RemoteLogger.getInstance().enqueueLog(log);
        }

        public static void logImmediately(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content) {
            // POLICY_FULL_AND_IGNORE_REPORT_CONFIG is what sets this apart from logCustom.
            logCustom(logType, moduleName, subType, content, Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG);
        }

        public static void logError(@NonNull String subType, @NonNull String content) {
            // Type 2, module "error", POLICY_FULL.
            logCustom(2, MODULE_NAME_ERROR, subType, content, Policy.POLICY_FULL);
        }

        public static void logInfo(@NonNull String subType, @NonNull String content) {
            // Type 2, module "info", POLICY_MIDDLE unless a policy is given.
            logCustom(2, MODULE_NAME_INFO, subType, content, Policy.POLICY_MIDDLE);
        }

        public static void logInfo(@NonNull String subType, @NonNull String content, @NonNull Policy policy) {
            logCustom(2, MODULE_NAME_INFO, subType, content, policy);
        }

    }

    /**
     * The deprecated printing methods write to Local's printer, not to Logcat.
     */
    @Deprecated
    public static void v(@NonNull String tag, @Nullable Object... args) {
        Local.localPrinter.v(tag, args);
    }

    @Deprecated
    public static void d(@Nullable Object object) {
        Local.localPrinter.d(object);
    }

    @Deprecated
    public static void d(@NonNull String message, @Nullable Object... args) {
        Local.localPrinter.d(message, args);
    }

    @Deprecated
    public static void e(@NonNull String message, @Nullable Object... args) {
        // Passes a null throwable so only the formatted message is logged.
        Local.localPrinter.e(null, message, args);
    }

    @Deprecated
    public static void e(@Nullable Throwable throwable) {
        // Passes a null message so only the throwable is logged.
        Local.localPrinter.e(throwable, null);
    }

    @Deprecated
    public static void e(@Nullable Throwable throwable, @NonNull String message, @Nullable Object... args) {
        Local.localPrinter.e(throwable, message, args);
    }

    @Deprecated
    public static void w(@NonNull String message, @Nullable Object... args) {
        Local.localPrinter.w(message, args);
    }

    @Deprecated
    public static void i(@NonNull String message, @Nullable Object... args) {
        Local.localPrinter.i(message, args);
    }

    @Deprecated
    public static void xml(@Nullable String xml) {
        Local.localPrinter.xml(xml);
    }

    @Deprecated
    public static void json(@Nullable String json) {
        Local.localPrinter.json(json);
    }

    @Deprecated
    public static WBLoggerPrinter tag(@Nullable String tag) {
        return Local.tag(tag);
    }

    /**
     * Same list and callback contract as Local.getLocalLogFiles.
     */
    @Deprecated
    @NonNull
    public static Pair<List<File>, WBLogUploadCallback> getLocalLogFiles() {
        return Local.getLocalLogFiles();
    }

    @Deprecated
    public static void setLogReportConfig(@NonNull LogReporterConfig config) {
        Remote.setLogReportConfig(config);
    }

    @Deprecated
    public static void logCustom(int logType, @NonNull String moduleName, @Nullable String content) {
        Remote.logCustom(logType, moduleName, content);
    }

    @Deprecated
    public static void logCustom(int logType, @NonNull String moduleType, @Nullable String content, @NonNull Policy policy) {
        Remote.logCustom(logType, moduleType, content, policy);
    }

    @Deprecated
    public static void logCustom(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content) {
        Remote.logCustom(logType, moduleName, subType, content);
    }

    @Deprecated
    public static void logCustom(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content, @NonNull Policy policy) {
        Remote.logCustom(logType, moduleName, subType, content, policy);
    }

    @Deprecated
    public static void logCustom(@NonNull WBLog log) {
        Remote.logCustom(log);
    }

    @Deprecated
    public static void logImmediately(int logType, @NonNull String moduleName, @Nullable String subType, @Nullable String content) {
        Remote.logImmediately(logType, moduleName, subType, content);
    }

    @Deprecated
    public static void logError(@NonNull String subType, @NonNull String content) {
        Remote.logError(subType, content);
    }

    @Deprecated
    public static void logInfo(@NonNull String subType, @NonNull String content) {
        Remote.logInfo(subType, content);
    }

    @Deprecated
    public static void logInfo(@NonNull String subType, @NonNull String content, @NonNull Policy policy) {
        Remote.logInfo(subType, content, policy);
    }
}
