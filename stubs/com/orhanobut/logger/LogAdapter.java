/*
 * Stand-in for the LogAdapter interface of the com.orhanobut:logger library: where a
 * LoggerPrinter's output goes.
 */
package com.orhanobut.logger;

public interface LogAdapter {

    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
