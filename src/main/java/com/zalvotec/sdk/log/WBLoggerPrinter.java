/*
 * Wraps one logger Printer behind a fixed API shared by Logcat and Local output. Each method
 * forwards its arguments unchanged, so what is printed and where depends only on the printer
 * supplied.
 */
package com.zalvotec.sdk.log;

import androidx.annotation.Keep;

import com.orhanobut.logger.Printer;

/**
 * Logcat 与 Local 共用的打印入口，tag 只作用于紧随其后的一次打印。
 */
public @Keep
class WBLoggerPrinter {
    private final Printer printer;

    public WBLoggerPrinter(Printer printer) {
        this.printer = printer;
    }

    public Printer getPrinter() {
        return printer;
    }

    /**
     * Returns this wrapper, not the Printer that t gives back, so the tag is set on the shared
     * printer and the next call on this object uses it.
     */
    public WBLoggerPrinter tag(String tag) {
        printer.t(tag);
        return this;
    }

    public void v(String message, Object... args) {
        printer.v(message, args);
    }

    public void d(Object object) {
        printer.d(object);
    }

    public void d(String message, Object... args) {
        printer.d(message, args);
    }

    public void e(Throwable throwable, String message, Object... args) {
        printer.e(throwable, message, args);
    }

    public void w(String message, Object... args) {
        printer.w(message, args);
    }

    public void i(String message, Object... args) {
        printer.i(message, args);
    }

    public void xml(String xml) {
        printer.xml(xml);
    }

    public void json(String json) {
        printer.json(json);
    }
}
