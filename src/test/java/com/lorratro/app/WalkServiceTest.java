/*
 * Tests a walk session from both ends: the page's LorratroWalk bridge starts it, and the test
 * builds the service from the start intent that the bridge sent. The test then feeds the service
 * step events while moving the Robolectric clock ahead, and reads the bridge's state JSON after
 * each batch. LorratroWalkService.running is static, so it is reset before each test. Each test
 * calls open() before startWalkSession, and calls startedService() only after the bridge has
 * started the service. The last test checks the step-plausibility rules of LorratroStepDuration
 * directly, without a service.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

public class WalkServiceTest extends AppTest {
    private LorratroWalkBridge walk;

    /** A new process: no walk runs. */
    @Before
    public void freshProcess() { LorratroWalkService.running = false; }

    /**
     * The service only finds sensors registered on the shadow SensorManager. The third test at
     * first adds none, and it expects STEP_SENSOR_UNAVAILABLE.
     */
    private Sensor stepSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /**
     * Sets walk, which state() reads, so it must run before any state() call.
     */
    private void open() {
        start();
        walk = bridge("LorratroWalk");
    }

    /** The service as the bridge starts it, in the foreground. */
    private ServiceController<LorratroWalkService> startedService() {
        // getNextStartedService consumes the intent, so each call matches one start by the bridge.
        // The stop in the second test is sent later as start id 2.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LorratroWalkService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LorratroWalkService.class, started).create().startCommand(0, 1);
    }

    /** Detector events, one step each, the given seconds apart. */
    private void steps(LorratroWalkService service, Sensor sensor, int count, double seconds) {
        for (int i = 0; i < count; i++) {
            // The clock moves before each event and the timestamp is read from it, so consecutive
            // events lie exactly the given seconds apart.
            ShadowSystemClock.advanceBy(Duration.ofMillis((long) (seconds * 1000)));
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {1f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /**
     * getState returns the session as a JSON string, so each call reads the current state afresh.
     */
    private JSONObject state() throws Exception { return new JSONObject(walk.getState()); }

    @Test
    public void aDistanceWalkRunsInTheForegroundUntilTheGoalIsReached() throws Exception {
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor detector = stepSensor(Sensor.TYPE_STEP_DETECTOR);
        open();
        walk.startWalkSession("distance", 100, "walk-key");
        ServiceController<LorratroWalkService> service = startedService();
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("0 / 100 m", shadowOf(ongoing).getContentText().toString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH, service.get().getForegroundServiceType());
        assertTrue(walk.isTracking());
        assertEquals("STARTED", state().getString("status"));

        // At one step per event, 149 steps are still short of the 100 m goal, and the 150th step
        // completes it with distanceM 100.
        steps(service.get(), detector, 149, 0.5);
        assertEquals("PROGRESS", state().getString("status"));
        steps(service.get(), detector, 1, 0.5);
        JSONObject done = state();
        assertEquals("COMPLETE", done.getString("status"));
        assertEquals("GOAL_REACHED", done.getString("reason"));
        assertEquals(150, done.getInt("steps"));
        assertEquals(100, done.getInt("distanceM"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aDurationWalkCompletesOnWalkingTimeAndTheStopActionEndsALiveOne() throws Exception {
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor detector = stepSensor(Sensor.TYPE_STEP_DETECTOR);
        open();
        walk.startWalkSession("duration", 1, "walk-key");
        ServiceController<LorratroWalkService> service = startedService();
        // Walking time is the sum of gaps between events. Sixty events give only 59 one-second
        // gaps; the sixty-first makes 60 s, which completes a goal of 1 with durationS 60.
        steps(service.get(), detector, 60, 1);
        assertEquals("PROGRESS", state().getString("status"));
        steps(service.get(), detector, 1, 1);
        assertEquals("COMPLETE", state().getString("status"));
        assertEquals(60, state().getInt("durationS"));

        walk.startWalkSession("distance", 500, "walk-key-2");
        service = startedService();
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // The stop button is the notification's first action, and its saved intent goes back to
        // the service as a new start command.
        Intent stop = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertEquals("STOPPED", state().getString("status"));
        assertEquals("walk-key-2", state().getString("sessionKey"));
    }

    @Test
    public void aRefusedPermissionMissingSensorPauseAndProcessLossAreReported() throws Exception {
        deny(Manifest.permission.ACTIVITY_RECOGNITION);
        open();
        walk.startWalkSession("distance", 100, "walk-key");
        // With the permission denied, the error reaches the page as a script that calls
        // LorratroWalkUi.onNative.
        answerPermissions(LorratroWalkBridge.PERMISSION_REQUEST);
        assertTrue(web.scripts.contains(
            "window.LorratroWalkUi&&window.LorratroWalkUi.onNative({\"status\":\"ERROR\",\"reason\":\"ACTIVITY_PERMISSION_REQUIRED\"});"));

        // The prompt pauses the activity; a grant answered meanwhile waits for resume.
        walk.startWalkSession("distance", 100, "walk-key");
        // A grant that is answered while the activity is paused starts no service until it
        // resumes.
        controller.pause();
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        answerPermissions(LorratroWalkBridge.PERMISSION_REQUEST);
        assertEquals(null, shadowOf(app).peekNextStartedService());
        controller.resume();
        startedService();
        assertEquals("STEP_SENSOR_UNAVAILABLE", state().getString("reason"));

        stepSensor(Sensor.TYPE_STEP_COUNTER);
        walk.startWalkSession("distance", 100, "walk-key");
        startedService();
        assertEquals("step_counter", state().getString("sensorMode"));
        // Clearing the flag stands for the process having died mid-walk, so state reports an
        // interrupted, stopped session.
        LorratroWalkService.running = false;
        assertEquals("SESSION_INTERRUPTED", state().getString("reason"));
        assertEquals("STOPPED", state().getString("status"));
    }

    @Test
    public void stepReadingsAreCountedOnlyWhenPlausible() {
        LorratroStepDuration detector = new LorratroStepDuration();
        long second = 1_000_000_000L;
        // Only the 10 s and 11 s readings count. The repeated 11 s timestamp, NaN and -1 are
        // dropped, leaving 2 steps and 1.0 s.
        detector.observe(10 * second, 1f, false);
        detector.observe(11 * second, 1f, false);
        detector.observe(11 * second, 1f, false);
        detector.observe(12 * second, Float.NaN, false);
        detector.observe(12 * second, -1f, false);
        assertEquals(2, detector.steps());
        assertEquals(1.0, detector.seconds(), 1e-9);
        // The 15 s step counts, but its 4 s gap adds no walking time. The step a tenth of a second
        // later is not counted at all.
        detector.observe(15 * second, 1f, false);
        assertEquals(3, detector.steps());
        assertEquals(1.0, detector.seconds(), 1e-9);
        detector.observe(15 * second + second / 10, 1f, false);
        assertEquals(3, detector.steps());
        assertEquals(1.0, detector.seconds(), 1e-9);

        LorratroStepDuration counter = new LorratroStepDuration();
        // A counter's first reading of 500 is only a baseline. 510 at 30 s gives 10 steps credited
        // at 6.0 s, not the 20 s that passed.
        counter.observe(10 * second, 500f, true);
        assertEquals(0, counter.steps());
        counter.observe(30 * second, 510f, true);
        assertEquals(10, counter.steps());
        assertEquals(6.0, counter.seconds(), 1e-9);
        // The jump of ten counts in one second adds no steps. The later rise to 521.5 adds one
        // step and 0.6 s, for 11 steps and 6.6 s.
        counter.observe(31 * second, 520f, true);
        counter.observe(32 * second, 520.5f, true);
        assertEquals(10, counter.steps());
        counter.observe(34 * second, 521.5f, true);
        assertEquals(11, counter.steps());
        assertEquals(6.6, counter.seconds(), 1e-9);
    }
}
