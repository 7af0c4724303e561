/*
 * Implements the logger library's Printer with every method a no-op, so calls made through it
 * print nothing and callers need no null check on the printer.
 */
package com.orhanobut;

import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Printer;

/**
 * A printer that prints nothing: Logcat's printer until a debuggable init.
 */
public class NothingLoggerPrinter implements Printer {

    @Override
    public void addAdapter(LogAdapter adapter) {
    }

    /**
     * Returns itself rather than a new printer, so chained calls such as t(tag).d(...) land on
     * this same no-op instance and the tag is dropped.
     */
    @Override
    public Printer t(String tag) {
        return this;
    }

    @Override
    public void d(String message, Object... args) {
    }

    @Override
    public void d(Object object) {
    }

    @Override
    public void e(Throwable throwable, String message, Object... args) {
    }

    @Override
    public void w(String message, Object... args) {
    }

    @Override
    public void i(String message, Object... args) {
    }

    @Override
    public void v(String message, Object... args) {
    }

    @Override
    public void json(String json) {
    }

    @Override
    public void xml(String xml) {
    }
}
