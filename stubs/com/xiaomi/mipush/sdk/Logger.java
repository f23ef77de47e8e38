/*
 * Stand-in for the Xiaomi push SDK, which no registry here serves: only the members the app calls,
 * written from those callers.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/** Holds the logger the push client writes to. */
public class Logger {
    static LoggerInterface logger = null;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }

    static void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}
