/*
 * Stand-in for the Aliyun log service Android SDK (com.aliyun.sls.android.sdk), which no registry
 * here serves: only the members that this SDK calls. How LOGClient connects and retries.
 */
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {
    int connectionTimeout;
    int socketTimeout;
    int maxConcurrentRequest = 1;
    int maxErrorRetry;

    public enum NetworkPolicy {
        WWAN_OR_WIFI
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    /**
     * WWAN_OR_WIFI, the only policy here, sends over any network, so nothing is kept.
     */
    public void setConnectType(NetworkPolicy connectType) {
    }
}
