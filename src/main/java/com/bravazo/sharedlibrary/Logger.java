package com.bravazo.sharedlibrary;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Messages go to logcat while DEBUG is set; while DEBUG_EMAIL is set they are also
 * collected in logBuilder, which the app sends when the user mails the log. Errors always reach
 * logcat.
 */
public class Logger {
    // Oldest text is dropped beyond this many characters.
    private static final int MAX_LOG_CHARS = 512 * 1024;

    public static StringBuilder logBuilder = new StringBuilder();

    public static void log(String message) {
        if (SharedConstants.DEBUG)
            Log.d(SharedConstants.LOG_TAG, message == null ? "null" : message);
        append(message, null);
    }

    public static void log(String message, Throwable t) {
        Log.w(SharedConstants.LOG_TAG, message == null ? "null" : message, t);
        append(message, t);
    }

    private static void append(String message, Throwable t) {
        if (!SharedConstants.DEBUG_EMAIL)
            return;
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        line.append(' ').append(message).append('\n');
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append(trace).append('\n');
        }
        synchronized (Logger.class) {
            // The app may replace the builder at any time; the current one is used.
            StringBuilder builder = logBuilder;
            builder.append(line);
            if (builder.length() > MAX_LOG_CHARS)
                builder.delete(0, builder.length() - MAX_LOG_CHARS);
        }
    }
}
