/*
 * Exercises the notification paths under Robolectric: registering push for an account, delivering
 * messages through LorratroFirebaseService, scheduling inactivity reminders with AlarmManager, and
 * posting payloads directly with LorratroNotificationManager.post. The paths share state through
 * the bound account, a lorratro_notifications preferences file holding lastActivity, the
 * notification channel and the next scheduled alarm. Each test therefore reads the shadow
 * NotificationManager and AlarmManager only after idling the looper or moving the clock.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

public class NotificationsTest extends AppTest {
    private static final String ACCOUNT = "00000000-0000-4000-8000-000000000001";
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void open() {
        // The permission is granted before start so that the first delivered message can already
        // be shown.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        start();
        notifications = app.getSystemService(NotificationManager.class);
        alarms = app.getSystemService(AlarmManager.class);
    }

    private List<Notification> shown() { return shadowOf(notifications).getAllNotifications(); }

    /**
     * Map.of is immutable, so it is copied into a HashMap that callers can change to override
     * accountId or add expiresAt.
     */
    private Map<String, String> message(String eventKey, String type) {
        Map<String, String> data = new HashMap<>(Map.of("accountId", ACCOUNT, "eventKey", eventKey, "type", type,
            "title", "Point validé", "body", "Votre passage est validé", "route", "map-point"));
        return data;
    }

    @Test
    public void pushedMessagesForTheBoundAccountBecomeOneNotificationEach() throws Exception {
        String preferences = "{\"result\":false,\"success\":true}";
        JSONObject first = new JSONObject(activity.registerPush(ACCOUNT, preferences));
        // The first registration reports enabled with an empty token. Only after the looper idles
        // does a second call return a 32-character token, and it keeps the same installationId.
        assertEquals("", first.getString("token"));
        assertTrue(first.getBoolean("enabled"));
        idle();
        JSONObject second = new JSONObject(activity.registerPush(ACCOUNT, preferences));
        assertEquals(first.getString("installationId"), second.getString("installationId"));
        assertEquals(32, second.getString("token").length());

        LorratroFirebaseService service = Robolectric.setupService(LorratroFirebaseService.class);
        service.onMessageReceived(new RemoteMessage(message("evt-1", "success")));
        assertEquals(1, shown().size());
        assertEquals(LorratroNotificationManager.CHANNEL, shown().get(0).getChannelId());
        assertEquals("Point validé", shown().get(0).extras.getString(Notification.EXTRA_TITLE));

        // None of the next five messages may show after clearing. evt-1 repeats a key already
        // shown, failure and mystery types produce nothing, evt-4 targets another account, and
        // evt-5 expired a second ago.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(message("evt-1", "success")));
        service.onMessageReceived(new RemoteMessage(message("evt-2", "failure")));
        service.onMessageReceived(new RemoteMessage(message("evt-3", "mystery")));
        Map<String, String> other = message("evt-4", "success");
        other.put("accountId", "00000000-0000-4000-8000-000000000002");
        service.onMessageReceived(new RemoteMessage(other));
        Map<String, String> expired = message("evt-5", "success");
        expired.put("expiresAt", String.valueOf(System.currentTimeMillis() - 1_000));
        service.onMessageReceived(new RemoteMessage(expired));
        assertEquals(0, shown().size());

        // Once the account is cleared, even a well-formed message for it is dropped.
        activity.clearAccount();
        service.onMessageReceived(new RemoteMessage(message("evt-6", "success")));
        assertEquals(0, shown().size());
    }

    /**
     * Fires the alarm due next after advancing the clock by the given number of days, lets the
     * looper run, and returns the alarm scheduled in its place, or null when none follows.
     */
    private ScheduledAlarm fireAfter(int days) throws Exception {
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        ShadowSystemClock.advanceBy(Duration.ofDays(days));
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void inactivityRemindersComeOneAndTwoWeeksAfterTheLastActivity() throws Exception {
        activity.activity(ACCOUNT);
        long week = LorratroNotificationManager.WEEK_MS;
        // lastActivity is read back from preferences so the expected trigger times are exact: the
        // first reminder is due one WEEK_MS after it, and the second is due two weeks after it.
        long activeAt = app.getSharedPreferences("lorratro_notifications", 0).getLong("lastActivity", 0);
        assertEquals(activeAt + week, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(activeAt + 2 * week, fireAfter(7).triggerAtTime);
        assertEquals("Alors, quel sera votre engagement cette semaine ?", shown().get(0).extras.getString(Notification.EXTRA_TITLE));

        // For both boot and package-replaced broadcasts, deleting the pending alarm and the
        // channel and then sending the broadcast must restore both. The second reminder stays
        // anchored to the stored lastActivity rather than to the current time.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
            notifications.deleteNotificationChannel(LorratroNotificationManager.CHANNEL);
            app.sendBroadcast(new Intent(action));
            idle();
            assertEquals(activeAt + 2 * week, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
            assertNotNull(notifications.getNotificationChannel(LorratroNotificationManager.CHANNEL));
        }

        // Nothing is scheduled after the second reminder, and the titles of both reminders have
        // been shown.
        assertNull(fireAfter(7));
        assertEquals(Set.of("Alors, quel sera votre engagement cette semaine ?", "Vos bonnes habitudes n’attendent que vous !"),
            shown().stream().map(shown -> shown.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toSet()));

        notifications.cancelAll();
        // With fresh activity and a 21-day jump, firing the pending alarm shows nothing and
        // schedules no follow-up.
        activity.activity(ACCOUNT);
        assertNull(fireAfter(21));
        assertEquals(0, shown().size());

        activity.activity(ACCOUNT);
        // Clearing the account cancels the reminder that the activity just scheduled.
        activity.clearAccount();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void unknownRoutesOpenHomeAndOnlyTheFirstBoldMatchIsBold() throws Exception {
        JSONObject payload = new JSONObject().put("eventKey", "evt-b").put("title", "Bravo").put("body", "Bravo, encore Bravo !")
            .put("boldText", "Bravo").put("route", "elsewhere").put("accountId", ACCOUNT);
        assertTrue(LorratroNotificationManager.post(app, payload));
        Notification shown = shadowOf(notifications).getNotification("evt-b", 1);
        // An unrecognised route is replaced by home in the extra of the content intent.
        assertEquals("home", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("lorratro_notification_route"));
        Spanned body = (Spanned) shown.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Only the first occurrence of boldText is bolded: the single span runs from 0 to 5,
        // covering the first "Bravo", while the second one stays plain.
        StyleSpan[] bold = body.getSpans(0, body.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(0, body.getSpanStart(bold[0]));
        assertEquals(5, body.getSpanEnd(bold[0]));

        // put mutates the same payload; a boldText that the body lacks still posts, with no
        // StyleSpan at all.
        assertTrue(LorratroNotificationManager.post(app, payload.put("eventKey", "evt-c").put("boldText", "absent")));
        Spanned plain = (Spanned) shadowOf(notifications).getNotification("evt-c", 1).extras.getCharSequence(Notification.EXTRA_TEXT);
        assertEquals(0, plain.getSpans(0, plain.length(), StyleSpan.class).length);
    }
}
