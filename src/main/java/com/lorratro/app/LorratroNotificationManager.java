/*
 * Shows local notifications and runs a two-step inactivity reminder in the
 * "lorratro_notifications" preferences. post checks permissions and channel state, skips any
 * accountId:eventKey already shown, limits the route to a fixed set and records up to 256 shown
 * events. activity stores the account and the time of last use, resets the reminder count and
 * calls schedule. schedule sets one alarm for the first or second week after that time and stops
 * after two reminders or three weeks. deliverReminder posts the reminder that is due, stores the
 * count and schedules the next one. Synchronized methods and post share the class lock.
 */
package com.lorratro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts local notifications and schedules up to two inactivity reminders. State is held in the
 * "lorratro_notifications" preferences.
 */
final class LorratroNotificationManager {

    /**
     * Channel id. post recreates the channel before each notification.
     */
    static final String CHANNEL = "lorratro_results_v1";
    static final String ACTION_INACTIVITY = "com.lorratro.app.INACTIVITY_REMINDER";
    /**
     * One week in milliseconds, 604,800,000.
     */
    static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lorratro_notifications", Context.MODE_PRIVATE);
    }

    /**
     * Channels exist only from Android 8, so older versions skip this.
     */
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            "Résultats et rappels Déclic",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Validations, oublis et reprise du rituel");
        manager.createNotificationChannel(channel);
    }

    /**
     * False when Android 13+ lacks POST_NOTIFICATIONS, when the app's notifications are off (7+),
     * or when this channel is set to IMPORTANCE_NONE (8+). A channel that does not exist yet
     * counts as enabled.
     */
    static boolean enabled(Context context) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return false;
        }
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (
            manager == null ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled())
        ) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            if (
                channel != null &&
                channel.getImportance() == NotificationManager.IMPORTANCE_NONE
            ) {
                return false;
            }
        }
        return true;
    }

    static boolean post(Context context, JSONObject payload) {
        // Locks the same class monitor as the static synchronized methods, so posting never
        // overlaps with activity, cancel, schedule or deliverReminder.
        synchronized (LorratroNotificationManager.class) {
        createChannel(context);
        // Returns false so the caller does not record the event as delivered.
        if (!enabled(context)) return false;

        String eventKey = payload.optString("eventKey");
        String title = payload.optString("title");
        String body = payload.optString("body");
        if (
            eventKey.isEmpty() || title.isEmpty() || body.isEmpty()
        ) {
            return false;
        }
        String delivery = payload.optString("accountId") + ":" + eventKey;
        Set<String> delivered = new LinkedHashSet<>(
            prefs(context).getStringSet("delivered", new LinkedHashSet<>())
        );
        // A string set keeps no order, so deliveries are kept oldest first, a line each, and the
        // older set is read only until the next write.
        for (String entry : prefs(context).getString("delivered_order", "").split("\n")) {
            if (!entry.isEmpty()) delivered.add(entry);
        }
        // An event already shown counts as delivered, so the caller records it without a second
        // notification.
        if (delivered.contains(delivery)) return true;
        String route = payload.optString("route", "home");
        // Any route outside this list opens home.
        if (
            !route.equals("home") &&
            !route.equals("points-space") &&
            !route.equals("settings-joker") &&
            !route.equals("savings") &&
            !route.equals("settings") &&
            !route.equals("map-point") &&
            !route.equals("scan") &&
            !route.equals("card")
        ) {
            route = "home";
        }

        // The eventKey in the action makes each Intent distinct under Intent.filterEquals.
        // Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications that
        // share request code 0.
        Intent open = new Intent(context, MainActivity.class)
            .setAction("com.lorratro.app.OPEN_NOTIFICATION." + eventKey)
            .putExtra("lorratro_notification_route", route)
            .putExtra("lorratro_notification_type", payload.optString("type"))
            .putExtra("lorratro_notification_point", payload.optString("pointId"))
            .putExtra("lorratro_notification_routine", payload.optString("routineId"))
            .putExtra("lorratro_notification_date", payload.optString("localDate"))
            .putExtra("lorratro_notification_account", payload.optString("accountId"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int openFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(context, 0, open, openFlags);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL)
            : new Notification.Builder(context);
        SpannableString styledBody = new SpannableString(body);
        String boldText = payload.optString("boldText");
        if (!boldText.isEmpty()) {
            // Only the first occurrence is bolded. Text not found in the body leaves it plain.
            int start = body.indexOf(boldText);
            if (start >= 0) {
                styledBody.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD),
                    start,
                    start + boldText.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
        builder.setSmallIcon(R.drawable.ic_notification_lorratro)
            .setContentTitle(title)
            .setContentText(styledBody)
            .setStyle(new Notification.BigTextStyle().bigText(styledBody))
            .setContentIntent(pending)
            .setAutoCancel(true);
        // On Android 8+, silent notifications join a group that alerts only through its summary,
        // and sound for other notifications comes from the channel. Before Android 8, only
        // non-silent notifications get the default sound, vibration and lights.
        if (payload.optBoolean("silent")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setGroup("lorratro_nfc_results")
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Tag eventKey with id 1, so a repeated eventKey replaces the notification already
            // shown rather than adding a second.
            manager.notify(eventKey, 1, builder.build());
            delivered.add(delivery);
            while (delivered.size() > 256) delivered.remove(delivered.iterator().next());
            prefs(context).edit().remove("delivered")
                .putString("delivered_order", String.join("\n", delivered)).apply();
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
        }
    }

    private static PendingIntent reminderIntent(Context context) {
        Intent intent = new Intent(context, LorratroReminderReceiver.class)
            .setAction(ACTION_INACTIVITY);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The fixed request code and action make every call return the same PendingIntent. This
        // lets schedule cancel and replace the single reminder alarm.
        return PendingIntent.getBroadcast(context, 7001, intent, flags);
    }

    static synchronized void activity(Context context, String accountId) {
        SharedPreferences state = prefs(context);
        String normalized = accountId == null ? "" : accountId;
        // When the account changes, every notification already shown is removed.
        if (!normalized.equals(state.getString("account", ""))) {
            NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancelAll();
        }
        // Each call restarts the three-week window and allows two new reminders.
        state.edit()
            .putString("account", normalized)
            .putLong("lastActivity", System.currentTimeMillis())
            .putInt("inactivityRemindersSent", 0)
            .remove("reminders")
            .remove("remindedActivity")
            .apply();
        schedule(context);
    }

    static synchronized void cancel(Context context) {
        // Clearing removes the account, so schedule and deliverReminder do nothing until activity
        // runs again.
        prefs(context).edit().clear().apply();
        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.cancel(reminderIntent(context));
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }

    private static int remindersSent(SharedPreferences state, long lastActivity) {
        // When no count is stored, this gives 1 if remindedActivity equals lastActivity, and 0
        // otherwise.
        int legacy = state.getLong("remindedActivity", 0) == lastActivity ? 1 : 0;
        return state.getInt("inactivityRemindersSent", legacy);
    }

    static synchronized void schedule(Context context) {
        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        PendingIntent pending = reminderIntent(context);
        alarms.cancel(pending);
        SharedPreferences state = prefs(context);
        long lastActivity = state.getLong("lastActivity", 0);
        long now = System.currentTimeMillis();
        int sent = remindersSent(state, lastActivity);
        String account = state.getString("account", "");
        // No alarm is set without an account or activity time, after two reminders, once three
        // weeks have passed, or while notifications are disabled.
        if (
            account.isEmpty() ||
            lastActivity <= 0 ||
            sent >= 2 ||
            now >= lastActivity + WEEK_MS * 3 ||
            !enabled(context)
        ) {
            return;
        }
        // With last activity at T, sent 0 gives T+1 week and sent 1 gives T+2 weeks. A time
        // already past becomes one second from now.
        long dueAt = Math.max(now + 1000, lastActivity + WEEK_MS * (sent + 1));
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueAt, pending);
    }

    static synchronized void deliverReminder(Context context) {
        SharedPreferences state = prefs(context);
        String account = state.getString("account", "");
        long lastActivity = state.getLong("lastActivity", 0);
        long now = System.currentTimeMillis();
        int sent = remindersSent(state, lastActivity);
        if (
            account.isEmpty() ||
            lastActivity <= 0 ||
            sent >= 2 ||
            now >= lastActivity + WEEK_MS * 3
        ) {
            return;
        }
        // Ten days after last activity gives 1, fifteen days gives 2, and five days gives 0.
        int dueCount = now >= lastActivity + WEEK_MS * 2 ? 2 :
            now >= lastActivity + WEEK_MS ? 1 : 0;
        // An alarm that fired early, or for a reminder already sent, only re-arms the schedule.
        if (dueCount <= sent) {
            schedule(context);
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("title", dueCount == 1
                ? "Alors, quel sera votre engagement cette semaine ?"
                : "Vos bonnes habitudes n’attendent que vous !"
            );
            payload.put("body", "Ne vous arrêtez pas en si bon chemin et faites grandir votre rituel.");
            payload.put("route", "home").put("accountId", account);
            // The key includes lastActivity, so each activity period gets its own reminder keys
            // and post dedupes them separately.
            payload.put(
                "eventKey",
                (dueCount == 1 ? "inactive-week-" : "inactive-week-2-") + lastActivity
            );
            if (post(context, payload)) {
                // Stores dueCount rather than sent+1. If two weeks pass before the first reminder
                // is delivered, only the second one is posted. When post fails, no new alarm is
                // set here.
                state.edit().putInt("inactivityRemindersSent", dueCount).apply();
                schedule(context);
            }
        } catch (JSONException ignored) {
            // Local notification text is constant; JSON construction cannot fail in practice.
        }
    }
}
