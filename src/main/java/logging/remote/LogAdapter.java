package logging.remote;

import android.util.Log;

import com.dianping.logan.Logan;

/**
 * Writes what a LoggerPrinter hands it either to android.util.Log (Logcat) or to Logan (Local).
 * The pretty format puts the thread and each line of the message in a box.
 */
public class LogAdapter implements com.orhanobut.logger.LogAdapter {
    private static final String TOP_BORDER = "┌────────────────────────────────────────────────────────";
    private static final String MIDDLE_BORDER = "├┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄";
    private static final String BOTTOM_BORDER = "└────────────────────────────────────────────────────────";
    private static final String HORIZONTAL_LINE = "│ ";

    private final boolean prettyLogFormat;
    private final boolean local;

    public LogAdapter(boolean prettyLogFormat, boolean local) {
        this.prettyLogFormat = prettyLogFormat;
        this.local = local;
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        // Every priority and tag passes; this adapter filters nothing.
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        // Local logs go to Logan only and never reach Logcat.
        if (local) {
            // The priority (2 verbose to 6 error) is Logan's type, as for crashes (6).
            Logan.w("[" + tag + "]:[" + message + "] ", priority);
            return;
        }
        if (!prettyLogFormat) {
            Log.println(priority, tag, message);
            return;
        }
        // Each line is its own Log.println call, so lines from other threads can land inside a
        // box.
        Log.println(priority, tag, TOP_BORDER);
        Log.println(priority, tag, HORIZONTAL_LINE + "Thread: " + Thread.currentThread().getName());
        Log.println(priority, tag, MIDDLE_BORDER);
        // split drops trailing empty lines, and an empty message still prints one "│ " line.
        for (String line : message.split("\n")) {
            Log.println(priority, tag, HORIZONTAL_LINE + line);
        }
        Log.println(priority, tag, BOTTOM_BORDER);
    }
}
