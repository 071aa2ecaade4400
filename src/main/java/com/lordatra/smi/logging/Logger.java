package com.lordatra.smi.logging;

import android.util.Log;

import com.lordatra.smi.SmiIntentService;

/** The SDK's static logger: writes to the Android log and hands each event to the SDK's event log. */
public final class Logger {

    public enum LogTag {
        main,
        SMI,
        NETWORK,
        CONFIG,
        PROXY,
        DEFAULT
    }

    public enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    public static String tagName(LogTag tag) {
        return tag.name().toLowerCase();
    }

    public static String levelName(LogLevel level) {
        return level.name().toLowerCase();
    }

    public static void log(String tag, String level, String message, int code) {
        Log.println(LogLevel.ERROR.name().equalsIgnoreCase(level) ? Log.ERROR : Log.INFO, tag, message);
        SmiIntentService.sendLogIntent(tag, level, message, code);
    }
}
