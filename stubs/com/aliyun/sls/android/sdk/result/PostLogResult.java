/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. The answer to a post that the service took.
 */
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
}
