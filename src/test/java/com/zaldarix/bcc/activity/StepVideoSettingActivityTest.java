/*
 * Tests the interval screen end to end: live view opens it, two radio buttons on it pick an
 * interval and a duration, and once live view is back the camera must hold both values. Before
 * each test a camera is started and connected through CameraScreens, and afterwards live view is
 * paused and the camera stopped.
 */
package com.zaldarix.bcc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.zaldarix.bcc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import camera.CameraDevice;

/** The interval screen, opened from live view, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StepVideoSettingActivityTest {
    /**
     * The camera returned by CameraScreens.start, read at the end to see what live view sent it.
     */
    private CameraDevice camera;
    /**
     * Kept as a field so close() can still pause live view when the test fails after building it.
     */
    private ActivityController<LiveViewActivity> live;

    @Before
    public void connect() throws Exception {
        camera = CameraScreens.start();
        CameraScreens.connect();
    }

    @After
    public void close() throws Exception {
        // Leaving live view ends its status polling, which would otherwise go on into later tests
        // and write this camera's status into the shared CameraState.
        if (live != null) {
            live.pause();
        }
        CameraScreens.stop();
    }

    @Test
    public void theIntervalChosenReachesTheCameraBackInLiveView() {
        live = Robolectric.buildActivity(LiveViewActivity.class).setup();
        CameraScreens.idle(1000);
        live.get().findViewById(R.id.live_view_interval_layout).performClick();
        // The tap must start the interval screen; its intent is kept so that screen is built with
        // the same extras.
        Intent next = shadowOf(live.get()).getNextStartedActivity();
        assertEquals(StepVideoSettingActivity.class.getName(), next.getComponent().getClassName());
        // Live view is paused and stopped as when another screen covers it.
        live.pause().stop();

        ActivityController<StepVideoSettingActivity> step = Robolectric.buildActivity(StepVideoSettingActivity.class, next).setup();
        Activity screen = step.get();
        ((RadioButton) screen.findViewById(R.id.step_interval_10)).performClick();
        ((RadioButton) screen.findViewById(R.id.step_duration_600)).performClick();
        // The interval screen is finished and destroyed before live view comes back through
        // restart, start and resume, as on a return to it; only then is the camera checked.
        screen.finish();
        step.pause().stop().destroy();
        live.restart().start().resume();

        // Polls until the camera holds 10 in setting 58 and 600 in setting 59, the same numbers as
        // the two radio buttons clicked.
        CameraScreens.waitUntil(() -> camera.getSetting(58) == 10 && camera.getSetting(59) == 600);
    }
}
