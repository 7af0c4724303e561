/*
 * Stand-in for the LoggerPrinter of the com.orhanobut:logger library, public here: formats each
 * log and hands it, with the one-shot tag set by t(), to every adapter that accepts it.
 */
package com.orhanobut.logger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds one text per call from format arguments, stack trace, or pretty JSON or XML, then sends
 * it to each adapter whose isLoggable accepts it, tagged with this thread's last t() tag (cleared
 * after each log) or a fixed default.
 */
public class LoggerPrinter implements Printer {
    private static final String DEFAULT_TAG = "Logger";
    private static final int JSON_INDENT = 2;

    private final ThreadLocal<String> localTag = new ThreadLocal<>();
    private final List<LogAdapter> adapters = new ArrayList<>();

    public LoggerPrinter() {
    }

    @Override
    public void addAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    @Override
    public Printer t(String tag) {
        if (tag != null) {
            localTag.set(tag);
        }
        return this;
    }

    @Override
    public void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    @Override
    public void d(Object object) {
        // Only object arrays are expanded here, so a primitive array goes to String.valueOf and
        // prints as type and hash, unlike the library's d(Object), which prints its elements.
        log(Log.DEBUG, null, object instanceof Object[] ? Arrays.deepToString((Object[]) object) : String.valueOf(object));
    }

    @Override
    public void e(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, throwable, message, args);
    }

    @Override
    public void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    @Override
    public void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    @Override
    public void v(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    @Override
    public void json(String json) {
        if (json == null || json.trim().isEmpty()) {
            d("Empty/Null json content");
            return;
        }
        try {
            String trimmed = json.trim();
            d(trimmed.startsWith("[") ? new JSONArray(trimmed).toString(JSON_INDENT)
                    : new JSONObject(trimmed).toString(JSON_INDENT));
        } catch (JSONException e) {
            e(null, "Invalid Json");
        }
    }

    @Override
    public void xml(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            d("Empty/Null xml content");
            return;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
            d(writer.toString());
        } catch (TransformerException e) {
            e(null, "Invalid xml");
        }
    }

    private void log(int priority, Throwable throwable, String message, Object... args) {
        String text = message == null ? "" : args == null || args.length == 0 ? message : String.format(message, args);
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            text = text.isEmpty() ? trace.toString() : text + " : " + trace;
        }
        if (text.isEmpty()) {
            text = "Empty/NULL log message";
        }
        String tag = localTag.get();
        localTag.remove();
        if (tag == null) {
            tag = DEFAULT_TAG;
        }
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, tag)) {
                adapter.log(priority, tag, text);
            }
        }
    }
}
