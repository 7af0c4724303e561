/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. The logs of one post.
 */
package com.aliyun.sls.android.sdk.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LogGroup {
    protected final List<Log> logs = new ArrayList<>();

    public void PutLog(Log log) {
        logs.add(log);
    }

    /**
     * {"__logs__":[content, ...]}, the body that LOGClient posts.
     */
    public String LogToJsonString() {
        List<Map<String, Object>> contents = new ArrayList<>();
        for (Log log : logs) {
            contents.add(log.GetContent());
        }
        return JSON.toJSONString(Collections.singletonMap("__logs__", contents));
    }
}
