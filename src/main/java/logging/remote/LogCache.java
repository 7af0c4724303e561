/*
 * Keeps one channel's unsent logs in the inherited logs list and returns them to the WBLog pool
 * when they leave. Every entry must be a WBLog, because each method here casts to it.
 */
package logging.remote;

import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.zalvotec.sdk.log.WBLog;
import com.zalvotec.sdk.log.WBLogSendListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A channel's logs waiting to be sent, oldest first.
 */
public class LogCache extends LogGroup {

    /**
     * Drops the oldest logs until at most maxSize remain.
     */
    public void trimToSize(int maxSize) {
        // Example: trimToSize(4) on six cached logs recycles the first two and keeps the newest
        // four.
        while (logs.size() > maxSize) {
            ((WBLog) logs.remove(0)).recycle();
        }
    }

    public int getLogCount() {
        return logs.size();
    }

    public Collection<Log> getLogs() {
        return logs;
    }

    public List<WBLogSendListener> getSendListeners() {
        // Collect the listeners before clear runs, because recycle sets each log's listener to
        // null.
        List<WBLogSendListener> listeners = new ArrayList<>();
        for (Log log : logs) {
            WBLogSendListener listener = ((WBLog) log).wbLogSendListener;
            if (listener != null) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    public void clear() {
        // Recycles each log before emptying the list, so the objects may already be back in the
        // pool when logs.clear() runs.
        for (Log log : logs) {
            ((WBLog) log).recycle();
        }
        logs.clear();
    }
}
