/*
 * Pools remote log records so each report can reuse an object instead of allocating one. obtain
 * takes the last pooled instance or builds a new one, then stores the caller's values in fields
 * and in the log content, along with app version, user id and channel from WBLogWarehouse. recycle
 * clears the content and send state and returns the instance to a pool capped at fifty. A log must
 * not be touched after recycle, since a later obtain can hand the same object to another caller.
 */
package com.zalvotec.sdk.log;

import androidx.annotation.Keep;

import com.aliyun.sls.android.sdk.model.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条远程日志。实例取自对象池，发送或丢弃后由 recycle() 放回。
 */
public @Keep
class WBLog extends Log {
    private static final int MAX_POOL_SIZE = 50;
    private static final List<WBLog> pool = new ArrayList<>();

    /**
     * The remote channel that the log goes to.
     */
    public int identity;
    public Policy policy;
    public boolean printLogcat = true;
    public boolean printLocal = true;
    public WBLogSendListener wbLogSendListener;

    private int clientType;
    private String moduleName;
    private String tag;
    private String message;

    /**
     * The short form sends to channel 0 and passes null as subType.
     */
    public static WBLog obtain(int logType, String moduleName, String content, Policy policy) {
        return obtain(logType, moduleName, null, content, policy, 0);
    }

    public static WBLog obtain(int logType, String moduleName, String subType, String content, Policy policy, int channel) {
        WBLog log = null;
        synchronized (pool) {
            if (!pool.isEmpty()) {
                // Takes from the end of the list so the ArrayList shifts no elements.
                log = pool.remove(pool.size() - 1);
            }
        }
        if (log == null) {
            log = new WBLog();
        }
        log.clientType = logType;
        log.moduleName = moduleName;
        log.tag = subType;
        log.message = content;
        log.policy = policy;
        log.identity = channel;
        log.PutContent("logType", String.valueOf(logType));
        log.PutContent("moduleName", moduleName);
        log.PutContent("subType", subType);
        log.PutContent("content", content);
        // These four values are copied when the log is obtained, so changing them in
        // WBLogWarehouse afterwards does not alter this log's content.
        log.PutContent("appVersionName", WBLogWarehouse.appVersionName);
        log.PutContent("appVersionCode", String.valueOf(WBLogWarehouse.appVersionCode));
        log.PutContent("userId", WBLogWarehouse.userId);
        log.PutContent("channel", WBLogWarehouse.channel);
        return log;
    }

    public void recycle() {
        // Resets the content map and send state but leaves clientType, moduleName, tag, message
        // and identity, which the next obtain overwrites.
        GetContent().clear();
        policy = null;
        printLogcat = true;
        printLocal = true;
        wbLogSendListener = null;
        synchronized (pool) {
            // Once fifty instances are pooled, further recycled logs are not kept and are left to
            // the garbage collector.
            if (pool.size() < MAX_POOL_SIZE) {
                pool.add(this);
            }
        }
    }

    public void setPrintLogcat(boolean printLogcat) {
        this.printLogcat = printLogcat;
    }

    /**
     * The log type: 2 app, 3 Cocos, 4 Weex, 5 H5.
     */
    public int getClientType() {
        return clientType;
    }

    public String getTag() {
        return tag;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getMessage() {
        return message;
    }
}
