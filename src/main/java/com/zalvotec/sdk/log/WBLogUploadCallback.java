package com.zalvotec.sdk.log;

/**
 * Told by the app whether the files from getLocalLogFiles were uploaded.
 */
public interface WBLogUploadCallback {
    /**
     * true deletes every listed file. false deletes only the .copy files.
     */
    void uploadComplete(boolean success);
}
