/*
 * Stand-in for the Xiaomi push SDK, which no registry here serves: only the members the app calls,
 * written from those callers.
 */
package com.xiaomi.channel.commonutils.logger;

/** Where the push SDK writes its log. */
public interface LoggerInterface {
    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
