/*
 * Stand-in for the Printer interface of the com.orhanobut:logger library, which is served only
 * with a package-private LoggerPrinter. Only the members that this SDK calls.
 */
package com.orhanobut.logger;

public interface Printer {

    void addAdapter(LogAdapter adapter);

    /**
     * Sets the tag of the next log only.
     */
    Printer t(String tag);

    void d(String message, Object... args);

    void d(Object object);

    void e(Throwable throwable, String message, Object... args);

    void w(String message, Object... args);

    void i(String message, Object... args);

    void v(String message, Object... args);

    void json(String json);

    void xml(String xml);
}
