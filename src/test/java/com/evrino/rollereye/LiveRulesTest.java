package com.evrino.rollereye;

import static com.evrino.rollereye.LiveTest.enabled;
import static com.evrino.rollereye.LiveTest.home;
import static com.evrino.rollereye.LiveTest.motions;
import static com.evrino.rollereye.LiveTest.openFrom;
import static com.evrino.rollereye.LiveTest.openLive;
import static com.evrino.rollereye.LiveTest.pad;
import static com.evrino.rollereye.LiveTest.press;
import static com.evrino.rollereye.LiveTest.sent;
import static com.evrino.rollereye.LiveTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.RectF;

import com.evrino.rollereye.LiveTest.Finger;
import com.evrino.rollereye.UI.Activity.Monitor.Camera2Activity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Rules the live screen's jobs rest on: the joystick's gains in and out of mapping and track mode, recording
 * that is already running, the charger buttons against the robot's status, and how a followed person's box
 * becomes motion.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest extends WithRobotAccount {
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

    /** Pushes the left pad up and to the left for ms and returns the motion lines it sent. */
    private List<double[]> pushUpLeft(Camera2Activity live, long ms) {
        int before = motions(world).size();
        new Finger(driver, pad(live, 0), true, -1, -1).hold(ms).lift();
        driver.run(400);
        List<double[]> all = motions(world);
        return all.subList(before, all.size());
    }

    @Test
    public void trackModeKeepsTheRobotFromDrivingSideways() {
        // Off its charger and not mapping: the stick's gain is the stored sensitivity (7 for moving).
        world.robot.setBattery(80, false);
        ScoutActivity home = home(driver);
        Camera2Activity live = openFrom(driver, world, home);
        assertTrue(driver.waitFor(() -> shown(driver, R.id.joystick_container), 4000));
        double diagonal = 0.7 * Math.sqrt(0.5);
        List<double[]> moves = pushUpLeft(live, 700);
        assertEquals(-diagonal, moves.get(0)[0], 1e-3);
        assertEquals(diagonal, moves.get(0)[1], 1e-3);

        // The robot is set to tracks: the same push drives forward only.
        assertEquals(0, world.robot.setParams("{\"motion\":{\"track\":1}}"));
        press(driver, R.id.activity_camera_bac_btn);
        live = openFrom(driver, world, home);
        assertTrue(driver.waitFor(() -> shown(driver, R.id.joystick_container), 4000));
        driver.run(300);
        moves = pushUpLeft(live, 700);
        assertTrue(moves.size() >= 3);
        for (double[] m : moves.subList(0, moves.size() - 1)) {
            assertEquals(0, m[0], 0);
            assertEquals(diagonal, m[1], 1e-3);
        }
    }

    @Test
    public void whileMappingTheStickRampsUpToHalfSpeedOverTwoSeconds() {
        // Left the charger to map: the stick's speed grows from 0 to half over the first 2 s of a push.
        Camera2Activity live = openLive(driver, world);
        press(driver, R.id.activity_camera_out_btn);
        assertTrue(driver.waitFor(() -> shown(driver, R.id.activity_camera_waypoint_view_layout)
                && shown(driver, R.id.joystick_container), 5000));
        int before = motions(world).size();
        new Finger(driver, pad(live, 0), true, 0, -1).hold(2700).lift();
        List<Double> forward = new ArrayList<>();
        List<double[]> all = motions(world);
        for (double[] m : all.subList(before, all.size())) {
            if (m[1] > 0) {
                forward.add(m[1]);
            }
        }
        assertTrue(forward.size() >= 6);
        assertTrue(forward.get(0) < 0.2);
        for (int i = 1; i < forward.size(); i++) {
            assertTrue(forward.get(i) >= forward.get(i - 1));
        }
        assertEquals(0.5, forward.get(forward.size() - 1), 0);
    }

    @Test
    public void aRecordingAlreadyRunningIsShownAndStopped() {
        ScoutActivity home = home(driver);
        openFrom(driver, world, home);
        press(driver, R.id.activity_camera_record_btn);
        assertTrue(driver.waitFor(() -> shown(driver, R.id.activity_camera_rec_ly), 3000));

        // Back later: the robot still records, and the screen knows it from the robot's status alone.
        press(driver, R.id.activity_camera_bac_btn);
        openFrom(driver, world, home);
        assertTrue(driver.waitFor(() -> shown(driver, R.id.activity_camera_rec_ly), 3000));
        assertTrue(driver.current.findViewById(R.id.activity_camera_record_btn).isSelected());
        press(driver, R.id.activity_camera_record_btn);
        assertTrue(driver.waitFor(() -> sent(world, "\"cmd\":\"record_stop\""), 2000));
        assertTrue(driver.waitFor(() -> !shown(driver, R.id.activity_camera_rec_ly), 3000));
        int starts = 0;
        for (String line : world.robot.received()) {
            starts += line.contains("\"type\":\"record\"") && line.contains("record_start") ? 1 : 0;
        }
        assertEquals(1, starts);
    }

    @Test
    public void goingHomeWithoutAMapIsRefusedAndTold() {
        // Carried off the charger by hand: it cannot leave again, and it does not know its way back.
        world.robot.setBattery(60, false);
        Camera2Activity live = openLive(driver, world);
        assertTrue(driver.waitFor(() -> enabled(driver, R.id.activity_camera_go_home_btn)
                && !enabled(driver, R.id.activity_camera_out_btn), 4000));
        press(driver, R.id.activity_camera_go_home_btn);
        String tip = live.getString(R.string.waypoint_manual_tips);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(tip), 3000));
        assertFalse(shown(driver, R.id.activity_camera_bac_home_tips));
    }

    /**
     * Calls the screen's command maths for one detected box (preview pixels) and returns the motion line it
     * sent. The detector's model is not in the app, so the boxes are given here instead of found in a frame.
     */
    private double[] command(Camera2Activity live, String method, RectF box) throws Exception {
        Method m = Camera2Activity.class.getDeclaredMethod(method, RectF.class);
        m.setAccessible(true);
        int before = motions(world).size();
        m.invoke(live, box);
        assertTrue(driver.waitFor(() -> motions(world).size() > before, 2000));
        return motions(world).get(before);
    }

    private static int size(Camera2Activity live, String name) {
        try {
            java.lang.reflect.Field field = Camera2Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(live);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A box of the given share of the preview area, its centre at ratio (-1 left edge .. 1 right edge). */
    private static RectF box(int width, int height, double ratio, double area) {
        float cx = (float) (width / 2.0 + ratio * width / 2.0);
        float side = (float) Math.sqrt(area * width * height);
        return new RectF(cx - side / 2, height / 2f - side / 2, cx + side / 2, height / 2f + side / 2);
    }

    @Test
    public void aFollowedBoxTurnsTheRobotTowardsItAndKeepsItsDistance() throws Exception {
        Camera2Activity live = openLive(driver, world);
        // Following sizes the detector's preview from the first frame: the middle 0.6 of 1280x720.
        press(driver, R.id.activity_camera_follow_btn);
        assertTrue(driver.waitFor(() -> size(live, "previewWidth") > 0, 3000));
        int w = size(live, "previewWidth");
        int h = size(live, "previewHeight");
        assertEquals(768, w);
        assertEquals(720, h);

        // Crop pipeline: a quarter of the view and near the middle is the target: no motion.
        assertArrayEquals(new double[]{0, 0, 0}, command(live, "scoutTrackingCropCommand", box(w, h, 0.1, 0.25)));
        // Too small: forward, 64 x (area error)^2; too big: as fast backwards.
        assertArrayEquals(new double[]{0, 1.44, 0}, command(live, "scoutTrackingCropCommand", box(w, h, 0, 0.10)));
        assertArrayEquals(new double[]{0, -1.44, 0}, command(live, "scoutTrackingCropCommand", box(w, h, 0, 0.40)));
        // Off to the right by half: turn right (negative), 0.18 x 0.5^2 on this hardware (HW_1_00).
        assertArrayEquals(new double[]{0, 0, -0.045}, command(live, "scoutTrackingCropCommand", box(w, h, 0.5, 0.25)));
        assertArrayEquals(new double[]{0, 0, 0.045}, command(live, "scoutTrackingCropCommand", box(w, h, -0.5, 0.25)));
        // 0.3 off is past the 0.2 band, but its turn is below the 0.018 floor.
        assertArrayEquals(new double[]{0, 0, 0}, command(live, "scoutTrackingCropCommand", box(w, h, 0.3, 0.25)));

        // Full-frame pipeline: linear, against a fifth of the view.
        assertArrayEquals(new double[]{0, 0.5, -0.125}, command(live, "scoutTrackingCommand", box(w, h, 0.5, 0.10)));
        assertArrayEquals(new double[]{0, 0, 0}, command(live, "scoutTrackingCommand", box(w, h, 0.15, 0.20)));
    }

    private static void assertArrayEquals(double[] expected, double[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual, 1e-3);
    }
}
