/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. Which project and log store a log group goes to.
 */
package com.aliyun.sls.android.sdk.request;

import com.aliyun.sls.android.sdk.model.LogGroup;

public class PostLogRequest {
    public final String project;
    public final String logStoreName;
    public final LogGroup logGroup;

    public PostLogRequest(String project, String logStoreName, LogGroup logGroup) {
        this.project = project;
        this.logStoreName = logStoreName;
        this.logGroup = logGroup;
    }
}
