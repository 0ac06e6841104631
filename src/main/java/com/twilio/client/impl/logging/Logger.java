package com.twilio.client.impl.logging;

import android.util.Log;

/**
 * Logs through android.util.Log, tagged with the simple name of the class that asked for it.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void v(String msg) {
        Log.v(tag, msg);
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void w(String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }
}
