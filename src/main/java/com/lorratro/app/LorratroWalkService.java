/*
 * Foreground service that counts walking steps until a distance or duration goal is met, the user
 * stops it, or two hours pass. It uses the step-detector sensor, falling back to the step counter.
 * onStartCommand checks the intent's goal, shows the ongoing notification, registers the sensor
 * and holds a partial wake lock. onSensorChanged feeds each event to LorratroStepDuration and
 * tests the goal. Each outcome goes through finish, which publishes the final state, releases the
 * sensor, wake lock and timeout, and stops the service. State is stored as JSON in shared
 * preferences for snapshot to read, while the static running flag marks a live session.
 */
package com.lorratro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

public final class LorratroWalkService extends Service implements SensorEventListener {
    static final String CHANNEL = "lorratro_walk_v1", STOP = "com.lorratro.app.WALK_STOP";
    static final int ID = 0x3EF1;
    /**
     * Static and volatile so the bridge can read it from its JavaScript thread. It is cleared by
     * release.
     */
    static volatile boolean running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LorratroStepDuration measure = new LorratroStepDuration();
    private PowerManager.WakeLock wake;
    private SensorManager sensors;
    private String key = "", type = "distance";
    private int goal;
    private long started, lastUpdate;
    private boolean counter;
    /**
     * The most recently published state, rebuilt from scratch on each publish.
     */
    private JSONObject state = new JSONObject();

    /**
     * Returns the last stored state. If it still says STARTED or PROGRESS while no session runs,
     * it is reported as STOPPED with SESSION_INTERRUPTED, but the stored copy is left as it is.
     * Content that cannot be parsed yields "{}".
     */
    static String snapshot(Context context) {
        String raw = context.getSharedPreferences("lorratro.walk.native.v1", MODE_PRIVATE).getString("state", "{}");
        try { JSONObject out = new JSONObject(raw); String status = out.optString("status");
            if (!running && (status.equals("STARTED") || status.equals("PROGRESS"))) { out.put("status", "STOPPED"); out.put("reason", "SESSION_INTERRUPTED"); }
            return out.toString(); } catch (Exception e) { return "{}"; }
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Without an intent there is no goal to track, so the service stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // A stop request with no live session only stops the service and publishes nothing.
        if (STOP.equals(intent.getAction())) { if (running) finish("STOPPED", "STOPPED"); else stopSelf(); return START_NOT_STICKY; }
        // A start request during a live session is ignored, and the first goal stays.
        if (running) return START_NOT_STICKY;
        key = intent.getStringExtra("key"); type = intent.getStringExtra("type"); goal = intent.getIntExtra("goal", 0);
        // The ranges mirror those in LorratroWalkBridge.startWalkSession, so keep the two in step.
        if (key == null || key.length() > 512 || !(("duration".equals(type) && goal >= 1 && goal <= 90) ||
            ("distance".equals(type) && goal >= 100 && goal <= 10000))) { stopSelf(); return START_NOT_STICKY; }
        // onSensorChanged drops events timestamped before started.
        measure.reset(); started = SystemClock.elapsedRealtimeNanos(); running = true;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A notification channel is required from Android 8 (O), and creating it again with
            // the same id has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Suivi de marche", NotificationManager.IMPORTANCE_LOW));
            // From Android 14 the foreground service type must be passed, and health is the type
            // used for this step tracking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            else startForeground(ID, notification());
            sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            // The detector reports one event per step, while the counter reports a running total.
            // counter tells LorratroStepDuration which kind it gets and marks the published
            // duration as estimated.
            if (sensor == null && sensors != null) sensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (sensor == null) { finish("ERROR", "STEP_SENSOR_UNAVAILABLE"); return START_NOT_STICKY; }
            counter = sensor.getType() == Sensor.TYPE_STEP_COUNTER;
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lorratro:Walk");
            // The lock expires after two hours (7,200,000 ms), the same limit as the timeout
            // runnable.
            wake.acquire(2 * 60 * 60 * 1000L);
            // A maximum report latency of 0 asks for events as they occur rather than batched.
            if (!sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, 0)) { finish("ERROR", "STEP_SENSOR_UNAVAILABLE"); return START_NOT_STICKY; }
            publish("STARTED", "STEPS_READY"); handler.postDelayed(timeout, 2 * 60 * 60 * 1000L);
        } catch (SecurityException e) { finish("ERROR", "ACTIVITY_PERMISSION_REQUIRED"); } catch (RuntimeException e) { finish("ERROR", "BACKGROUND_START_FAILED"); }
        return START_NOT_STICKY;
    }
    private final Runnable timeout = () -> finish("STOPPED", "SESSION_TIMEOUT");
    @Override public void onSensorChanged(SensorEvent event) {
        // Ignores events delivered after release and events from before the session began.
        if (!running || event.values.length == 0 || event.timestamp < started) return;
        double seconds = measure.observe(event.timestamp, event.values[0], counter);
        // Duration goals compare active seconds with minutes × 60. Distance uses 0.67 m per step,
        // so a 1000 m goal needs 1493 steps (1492 × 0.67 = 999.64, 1493 × 0.67 = 1000.31).
        if ("duration".equals(type) ? seconds >= goal * 60d : measure.steps() * 0.67d >= goal) { finish("COMPLETE", "GOAL_REACHED"); return; }
        // State and notification are refreshed at most once per second. lastUpdate starts at 0, so
        // the first event publishes right away.
        if (SystemClock.elapsedRealtime() - lastUpdate >= 1_000) {
            publish("PROGRESS", "STEPS_MEASURED"); lastUpdate = SystemClock.elapsedRealtime();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(ID, notification());
        }
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    private void publish(String status, String reason) {
        // Catches every exception so a failed write never breaks the sensor callback or finish.
        try { state = new JSONObject(); state.put("status", status); state.put("reason", reason); state.put("sessionKey", key); state.put("goalType", type);
            state.put("goalValue", goal); state.put("durationS", Math.floor(measure.seconds())); state.put("durationEstimated", counter);
            state.put("sensorMode", counter ? "step_counter" : "step_detector"); state.put("steps", measure.steps());
            state.put("distanceM", Math.floor(measure.steps() * 0.67)); state.put("measurementSource", "pedometer"); state.put("distanceEstimated", true);
            // apply writes in the background to the same preferences file that snapshot reads.
            getSharedPreferences("lorratro.walk.native.v1", MODE_PRIVATE).edit().putString("state", state.toString()).apply(); } catch (Exception ignored) {}
    }
    private Notification notification() {
        // The fixed request code with FLAG_UPDATE_CURRENT makes every rebuilt notification reuse
        // one stop intent.
        PendingIntent stop = PendingIntent.getService(this, ID, new Intent(this, LorratroWalkService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // Values are truncated, so 150 steps show as 100 m (150 × 0.67 = 100.5).
        String text = "duration".equals(type) ? ((int) measure.seconds() / 60) + " / " + goal + " min" : ((int) (measure.steps() * 0.67)) + " / " + goal + " m";
        return builder.setSmallIcon(R.drawable.ic_notification_lorratro).setContentTitle("Marche en cours · Déclic").setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(0, "Arrêter", stop).build();
    }
    private void vibrateGoalReached() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // Wait 0 ms, buzz 300 ms, pause 180 ms, buzz 300 ms. A repeat index of -1 plays the
            // pattern once.
            long[] pattern = {0, 300, 180, 300};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), attributes);
            else vibrator.vibrate(pattern, -1, attributes);
        } catch (RuntimeException ignored) {
            // L'enregistrement reste valide même sans matériel haptique.
        }
    }
    private void finish(String status, String reason) {
        // Computed before release clears running, so only a goal reached during a live session
        // vibrates.
        boolean reachedGoal = running && "COMPLETE".equals(status) && "GOAL_REACHED".equals(reason);
        publish(status, reason); release();
        if (reachedGoal) vibrateGoalReached();
        // Passing true also removes the ongoing notification.
        stopForeground(true); stopSelf();
    }
    /**
     * Can run more than once, since finish and onDestroy both call it.
     */
    private void release() { running = false; handler.removeCallbacks(timeout); if (sensors != null) sensors.unregisterListener(this);
        if (wake != null && wake.isHeld()) wake.release(); }
    /**
     * If the service is destroyed without finish, the stored state is marked interrupted before
     * resources are released.
     */
    @Override public void onDestroy() { if (running) publish("STOPPED", "SESSION_INTERRUPTED"); release(); super.onDestroy(); }
}
