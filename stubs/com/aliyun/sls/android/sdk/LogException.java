/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. A failed post, with the service's HTTP code (0 when
 * no answer came).
 */
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {
    public int responseCode;

    public LogException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    @Override
    public String toString() {
        return "LogException{responseCode=" + responseCode + ", message=" + getMessage() + "}";
    }
}
