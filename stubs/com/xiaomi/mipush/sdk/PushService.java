/*
 * Stand-in for the Xiaomi push service, which can't be had here: it keeps each app's registration,
 * aliases, user accounts, topics and accept time, broadcasts command results and delivered
 * messages to the app's manifest-declared PushMessageReceiver, and shows a notification for each
 * notified message that arrives, as the service would.
 */
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PushService {
    /** Per running app (its application context). */
    static final Map<Context, AppState> apps = new WeakHashMap<>();
    static final AtomicInteger notifyIds = new AtomicInteger();
    /** Tags this service's notifications, so their ids never meet the app's own. */
    static final String NOTIFICATION_TAG = "mipush";

    static class AppState {
        String appId;
        String regId;
        boolean enabled = true;
        boolean paused = false;
        final Set<String> aliases = new LinkedHashSet<>();
        final Set<String> accounts = new LinkedHashSet<>();
        final Set<String> topics = new LinkedHashSet<>();
        final Set<String> clicked = new LinkedHashSet<>();
        /** notifyIds of the notifications posted and not yet cleared. */
        final Set<Integer> shown = new LinkedHashSet<>();
        String acceptStart = "00:00";
        String acceptEnd = "23:59";
    }

    static synchronized AppState state(Context context) {
        Context app = context.getApplicationContext();
        AppState s = apps.get(app);
        if (s == null) {
            s = new AppState();
            apps.put(app, s);
        }
        return s;
    }

    static void broadcast(Context context, String kind, Serializable message) {
        Logger.log(kind + ": " + message);
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_KIND, kind);
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    static void commandResult(Context context, String kind, String command, long code, String reason, String... args) {
        broadcast(context, kind, new MiPushCommandMessage(command, code, reason, Arrays.asList(args)));
    }

    /**
     * Delivers a message to the app as the push service would. kind is "pass_through", "arrived"
     * or "clicked"; a message for an alias, account or topic goes only to an app that set it.
     * Returns false when the message is dropped: the app has not registered, or its push is
     * disabled or paused, or it did not set the target.
     */
    public static boolean deliver(Context context, String kind, String title, String description, String content,
                                  Map<String, String> extra, String alias, String account, String topic) {
        AppState s = state(context);
        synchronized (s) {
            if (s.regId == null || !s.enabled || s.paused) return false;
            if (alias != null && !s.aliases.contains(alias)) return false;
            if (account != null && !s.accounts.contains(account)) return false;
            if (topic != null && !s.topics.contains(topic)) return false;
        }
        MiPushMessage m = new MiPushMessage();
        m.messageId = UUID.randomUUID().toString().replace("-", "");
        m.messageType = alias != null ? 1 : topic != null ? 2 : account != null ? 3 : 0;
        m.passThrough = PushMessageReceiver.KIND_PASS_THROUGH.equals(kind) ? 1 : 0;
        m.notified = m.passThrough == 0;
        m.notifyId = m.notified ? notifyIds.incrementAndGet() : 0;
        m.notifyType = m.notified ? -1 : 0;
        m.alias = alias;
        m.userAccount = account;
        m.topic = topic;
        m.title = title;
        m.description = description;
        m.content = content;
        if (extra != null) m.extra.putAll(extra);
        if (PushMessageReceiver.KIND_ARRIVED.equals(kind)) show(context, s, m);
        broadcast(context, kind, m);
        return true;
    }

    /** Posts the notification of an arrived message, with its notifyId, title and description. */
    static void show(Context context, AppState s, MiPushMessage m) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_TAG, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_TAG);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(m.title).setContentText(m.description);
        nm.notify(NOTIFICATION_TAG, m.notifyId, builder.build());
        synchronized (s) {
            s.shown.add(m.notifyId);
        }
    }
}
