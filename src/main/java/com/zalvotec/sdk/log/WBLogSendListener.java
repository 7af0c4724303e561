package com.zalvotec.sdk.log;

/**
 * Hears how the batch that carried a log was sent.
 */
public interface WBLogSendListener {
    /**
     * @return true to drop the log from the cache when there is no client to send it
     */
    boolean onFail(int code, String message);

    /**
     * Called once the batch that carried the log has been sent.
     */
    void onSuccess();
}
