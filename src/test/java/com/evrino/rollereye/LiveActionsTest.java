package com.evrino.rollereye;

import static com.evrino.rollereye.LiveTest.SPEAKER_START;
import static com.evrino.rollereye.LiveTest.SPEAKER_STOP;
import static com.evrino.rollereye.LiveTest.enabled;
import static com.evrino.rollereye.LiveTest.motions;
import static com.evrino.rollereye.LiveTest.openLive;
import static com.evrino.rollereye.LiveTest.press;
import static com.evrino.rollereye.LiveTest.sent;
import static com.evrino.rollereye.LiveTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J22-J25 on the live screen: talk, snapshot and recording, follow a person, leave and go back to the charger. */
@RunWith(RobolectricTestRunner.class)
public class LiveActionsTest extends WithRobotAccount {
    @Before
    public void setUp() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // The user leaves the live screen: it stops its streams and threads.
        driver.current.finish();
        driver.run(100);
    }

    @Test
    public void talkSendsTheMicrophoneToTheRobotSpeaker() {
        openLive(driver, world);
        // The screen opens the robot's speaker; nothing is said until the microphone is on.
        assertTrue(world.robot.ioTypes().contains(SPEAKER_START));
        driver.run(300);
        assertEquals(0, world.robot.talkBytes());

        // The host's microphone records silence, in 20 ms frames of 640 bytes.
        press(driver, R.id.activity_camera_mic_btn);
        assertTrue(driver.current.findViewById(R.id.activity_camera_mic_btn).isSelected());
        assertTrue(driver.waitFor(() -> world.robot.talkBytes() >= 3 * 640, 3000));

        press(driver, R.id.activity_camera_mic_btn);
        driver.run(300);
        long said = world.robot.talkBytes();
        driver.run(400);
        assertEquals(said, world.robot.talkBytes());

        press(driver, R.id.activity_camera_bac_btn);
        assertTrue(driver.waitFor(() -> world.robot.ioTypes().contains(SPEAKER_STOP), 2000));
    }

    @Test
    public void snapshotAndRecordingFollowTheRobot() {
        openLive(driver, world);
        press(driver, R.id.activity_camera_takephoto_btn);
        assertTrue(driver.waitFor(() -> sent(world, "\"cmd\":\"record_start\",\"body\":{\"type\":\"snapshot\",\"mode\":0,\"duration\":0,\"count\":1}"), 2000));

        press(driver, R.id.activity_camera_record_btn);
        // Loop recording in 5-minute files (the default duration).
        assertTrue(driver.waitFor(() -> sent(world, "\"cmd\":\"record_start\",\"body\":{\"type\":\"record\",\"mode\":0,\"duration\":300,\"count\":0}"), 2000));
        // The robot's status says it records: the REC mark shows.
        assertTrue(driver.waitFor(() -> shown(driver, R.id.activity_camera_rec_ly), 3000));
        assertTrue(driver.current.findViewById(R.id.activity_camera_record_btn).isSelected());

        press(driver, R.id.activity_camera_record_btn);
        assertTrue(driver.waitFor(() -> sent(world, "\"cmd\":\"record_stop\""), 2000));
        assertTrue(driver.waitFor(() -> !shown(driver, R.id.activity_camera_rec_ly), 3000));
        assertFalse(driver.current.findViewById(R.id.activity_camera_record_btn).isSelected());
    }

    @Test
    public void followEndsInTheNoModelPathWithoutACrash() {
        openLive(driver, world);
        press(driver, R.id.activity_camera_follow_btn);
        assertTrue(shown(driver, R.id.activity_camera_scan_layout));
        // The first frame while following loads the detector; its model is not in the app.
        assertTrue(driver.waitFor(() -> "Classifier could not be initialized".equals(ShadowToast.getTextOfLatestToast()), 3000));
        driver.run(1000);
        assertTrue(shown(driver, R.id.activity_camera_scan_layout));
        assertTrue(motions(world).isEmpty());

        press(driver, R.id.activity_camera_scanview_cancel);
        assertFalse(shown(driver, R.id.activity_camera_scan_layout));
        assertTrue(shown(driver, R.id.activity_camera_follow_btn));
    }

    @Test
    public void leaveTheChargerAndGoBack() {
        openLive(driver, world);
        // On the charger: it may leave, not go home.
        assertTrue(driver.waitFor(() -> !enabled(driver, R.id.activity_camera_go_home_btn), 3000));
        assertTrue(enabled(driver, R.id.activity_camera_out_btn));

        press(driver, R.id.activity_camera_out_btn);
        assertTrue(driver.waitFor(() -> sent(world, "\"id\":\"5002\",\"cmd\":\"nav_start\",\"body\":{\"pathName\":\"\"}"), 2000));
        // Off the charger and mapping: go home is offered, the map and the pads show.
        assertTrue(driver.waitFor(() -> enabled(driver, R.id.activity_camera_go_home_btn), 4000));
        assertFalse(enabled(driver, R.id.activity_camera_out_btn));
        assertTrue(shown(driver, R.id.joystick_container));
        assertTrue(shown(driver, R.id.activity_camera_waypoint_view_layout));

        press(driver, R.id.activity_camera_go_home_btn);
        assertTrue(driver.waitFor(() -> sent(world, "\"id\":\"5007\",\"cmd\":\"nav_back\""), 2000));
        // On its way back the tip shows; docked, the screen is as at the start.
        assertTrue(driver.waitFor(() -> shown(driver, R.id.activity_camera_bac_home_tips), 3000));
        assertFalse(enabled(driver, R.id.activity_camera_go_home_btn));
        assertTrue(driver.waitFor(() -> enabled(driver, R.id.activity_camera_out_btn), 5000));
        assertFalse(shown(driver, R.id.activity_camera_bac_home_tips));
        assertFalse(shown(driver, R.id.joystick_container));
        assertFalse(shown(driver, R.id.activity_camera_waypoint_view_layout));
    }
}
