/*
 * Stand-in for the Xiaomi push SDK, which no registry here serves: only the members the app calls,
 * written from those callers. The service side is PushService.
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's push client. Each command's result comes back to the app's PushMessageReceiver by
 * broadcast, with the command names the receiver compares.
 */
public abstract class MiPushClient {
    static final long ERROR_INVALID_ARGUMENT = 70000001L;

    public static void registerPush(Context context, String appId, String appKey) {
        PushService.AppState s = PushService.state(context);
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            PushService.commandResult(context, PushMessageReceiver.KIND_REGISTER, "register", ERROR_INVALID_ARGUMENT, "invalid app id or key");
            return;
        }
        synchronized (s) {
            // This stub makes the registration id locally, as a random UUID without dashes, keeps
            // it until the app id changes and reports it at once. The real SDK obtains the id from
            // Xiaomi's push service over the network.
            if (s.regId == null || !appId.equals(s.appId)) {
                s.appId = appId;
                s.regId = UUID.randomUUID().toString().replace("-", "");
            }
        }
        PushService.commandResult(context, PushMessageReceiver.KIND_REGISTER, "register", 0L, null, s.regId);
    }

    /** Clears the notifications the push service posted for this app, and no other. */
    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PushService.AppState s = PushService.state(context);
        synchronized (s) {
            for (int id : s.shown) nm.cancel(PushService.NOTIFICATION_TAG, id);
            s.shown.clear();
        }
    }

    public static void disablePush(Context context) {
        PushService.state(context).enabled = false;
    }

    public static void enablePush(Context context) {
        PushService.state(context).enabled = true;
    }

    public static void pausePush(Context context, String category) {
        PushService.state(context).paused = true;
    }

    public static void resumePush(Context context, String category) {
        PushService.state(context).paused = false;
    }

    /** Adds (or removes) name in one of the app's sets and reports the command's result. */
    static void changeSet(Context context, String command, Set<String> set, String name, boolean add) {
        if (name == null || name.trim().isEmpty()) {
            PushService.commandResult(context, PushMessageReceiver.KIND_COMMAND, command, ERROR_INVALID_ARGUMENT, "empty argument", String.valueOf(name));
            return;
        }
        synchronized (PushService.state(context)) {
            if (add) {
                set.add(name);
            } else {
                set.remove(name);
            }
        }
        PushService.commandResult(context, PushMessageReceiver.KIND_COMMAND, command, 0L, null, name);
    }

    public static void setAlias(Context context, String alias, String category) {
        changeSet(context, "set-alias", PushService.state(context).aliases, alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        changeSet(context, "unset-alias", PushService.state(context).aliases, alias, false);
    }

    public static void setUserAccount(Context context, String account, String category) {
        changeSet(context, "set-account", PushService.state(context).accounts, account, true);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        changeSet(context, "unset-account", PushService.state(context).accounts, account, false);
    }

    public static void subscribe(Context context, String topic, String category) {
        changeSet(context, "subscribe-topic", PushService.state(context).topics, topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        changeSet(context, "unsubscibe-topic", PushService.state(context).topics, topic, false);
    }

    /** Sets the daily time span in which messages are shown; each time is reported as "HH:mm". */
    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        if (startHour < 0 || startHour > 23 || endHour < 0 || endHour > 23
                || startMin < 0 || startMin > 59 || endMin < 0 || endMin > 59) {
            PushService.commandResult(context, PushMessageReceiver.KIND_COMMAND, "accept-time", ERROR_INVALID_ARGUMENT, "invalid time");
            return;
        }
        PushService.AppState s = PushService.state(context);
        synchronized (s) {
            s.acceptStart = String.format("%02d:%02d", startHour, startMin);
            s.acceptEnd = String.format("%02d:%02d", endHour, endMin);
        }
        PushService.commandResult(context, PushMessageReceiver.KIND_COMMAND, "accept-time", 0L, null, s.acceptStart, s.acceptEnd);
    }

    public static void reportMessageClicked(Context context, String msgId) {
        PushService.AppState s = PushService.state(context);
        synchronized (s) {
            s.clicked.add(msgId);
        }
    }

    static List<String> copy(Context context, Set<String> set) {
        synchronized (PushService.state(context)) {
            return new ArrayList<>(set);
        }
    }

    public static List<String> getAllAlias(Context context) {
        return copy(context, PushService.state(context).aliases);
    }

    public static List<String> getAllTopic(Context context) {
        return copy(context, PushService.state(context).topics);
    }

    public static List<String> getAllUserAccount(Context context) {
        return copy(context, PushService.state(context).accounts);
    }
}
