package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrino.rollereye.UI.Activity.Monitor.Camera2Activity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.ffmpeg.AudioDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J20-J21: the live screen opened from the home screen: video and sound, the joystick; against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest extends WithRobotAccount {
    static final int VIDEO_START = 0x01FF;
    static final int VIDEO_STOP = 0x02FF;
    static final int AUDIO_START = 0x0300;
    static final int AUDIO_STOP = 0x0301;
    static final int SPEAKER_START = 0x0350;
    static final int SPEAKER_STOP = 0x0351;

    @Before
    public void setUp() {
        // The user allows the microphone when the live screen asks.
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // The user leaves the live screen: it stops its streams and threads.
        driver.current.finish();
        driver.run(100);
    }

    /** Logs in and waits on the home screen for the robot's link. */
    static ScoutActivity home(AppDriver driver) {
        Activity home = driver.logIn("bob", "secret123");
        assertTrue(home instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        return (ScoutActivity) home;
    }

    /** Logs in, opens the live screen from the home screen and waits for its video request. */
    static Camera2Activity openLive(AppDriver driver, StandIns world) {
        return openFrom(driver, world, home(driver));
    }

    /** Back on the home screen, opens the live screen and waits for its video request. */
    static Camera2Activity openFrom(AppDriver driver, StandIns world, ScoutActivity home) {
        if (driver.current != home) {
            driver.back(home);
            // The home screen drops a second tap on its entries within a second of the first.
            driver.run(1000);
        }
        int requests = count(world, VIDEO_START);
        Camera2Activity live = (Camera2Activity) driver.tap(R.id.activity_scout_video);
        assertTrue(driver.waitFor(() -> count(world, VIDEO_START) > requests, 3000));
        return live;
    }

    /** The frames the live screen's audio decoder has taken. */
    static long decodedAudioFrames(Camera2Activity live) {
        try {
            java.lang.reflect.Field decoder = Camera2Activity.class.getDeclaredField("audioDecoder");
            decoder.setAccessible(true);
            java.lang.reflect.Field frames = AudioDecoder.class.getDeclaredField("frames");
            frames.setAccessible(true);
            return frames.getLong(decoder.get(live));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int count(StandIns world, int ioType) {
        int n = 0;
        for (int type : world.robot.ioTypes()) {
            if (type == ioType) {
                n++;
            }
        }
        return n;
    }

    /** Taps a button that stays on the same screen. */
    static void press(AppDriver driver, int id) {
        driver.current.findViewById(id).performClick();
        driver.run(100);
    }

    static boolean shown(AppDriver driver, int id) {
        return driver.current.findViewById(id).isShown();
    }

    static boolean enabled(AppDriver driver, int id) {
        return driver.current.findViewById(id).isEnabled();
    }

    /** The motion lines the robot got, each as {vx, vy, w}. */
    static List<double[]> motions(StandIns world) {
        List<double[]> out = new ArrayList<>();
        for (String line : world.robot.received()) {
            if (line.startsWith("V ")) {
                String[] parts = line.trim().split("\\s+");
                out.add(new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])});
            }
        }
        return out;
    }

    static boolean sent(StandIns world, String fragment) {
        for (String line : world.robot.received()) {
            if (line.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirmDialog(AppDriver driver) {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_positive_btn).performClick();
        driver.run(100);
    }

    /** One of the two joystick pads: 0 left (move), 1 right (turn). */
    static View pad(Activity live, int index) {
        ViewGroup container = live.findViewById(R.id.joystick_container);
        return ((ViewGroup) container.getChildAt(0)).getChildAt(index);
    }

    /**
     * A finger put on a pad in its corner and pushed far in the direction (dx, dy) (screen axes); the
     * pad then stays at the rim in that direction.
     */
    static final class Finger {
        private final AppDriver driver;
        private final View pad;
        private final long down = SystemClock.uptimeMillis();
        private final float x;
        private final float y;

        Finger(AppDriver driver, View pad, boolean left, float dx, float dy) {
            this.driver = driver;
            this.pad = pad;
            float density = pad.getResources().getDisplayMetrics().density;
            float margin = 24 * density;
            float radius = Math.min(70 * density, (Math.min(pad.getWidth(), pad.getHeight()) - 2 * margin) / 2f);
            float homeX = left ? margin + radius : pad.getWidth() - margin - radius;
            float homeY = pad.getHeight() - margin - radius;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, homeX, homeY, 0));
            x = homeX + dx * radius * 3;
            y = homeY + dy * radius * 3;
            event(MotionEvent.ACTION_MOVE);
        }

        /** Keeps the finger there for ms; a resting finger still reports small moves. */
        Finger hold(long ms) {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                driver.run(40);
                event(MotionEvent.ACTION_MOVE);
            }
            return this;
        }

        void lift() {
            event(MotionEvent.ACTION_UP);
            driver.run(50);
        }

        private void event(int action) {
            pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        }
    }

    @Test
    public void liveVideoAndSoundStartStopAndTheResolutionDrop() {
        // The robot streams 1080p, which the stand-in's link carries at 10 frames a second.
        assertEquals(0, world.robot.setParams("{\"video\":{\"width\":1920,\"height\":1080}}"));
        Camera2Activity live = openLive(driver, world);
        assertTrue(world.robot.ioTypes().contains(SPEAKER_START));
        // Frames reach the decoder: the view takes the stream's shape and the bit rate shows.
        TextView bitRate = live.findViewById(R.id.activity_camera_tv_bitRate);
        assertTrue(driver.waitFor(() -> bitRate.getText().length() > 0 && Float.parseFloat(bitRate.getText().toString()) > 0, 3000));
        View video = live.findViewById(R.id.surface_view);
        assertEquals(video.getLayoutParams().width * 1080 / 1920, video.getLayoutParams().height);

        // The speaker button turns the robot's sound on and off.
        press(driver, R.id.activity_camera_speaker_btn);
        assertTrue(driver.waitFor(() -> world.robot.ioTypes().contains(AUDIO_START), 2000));
        // The robot's sound reaches the audio decoder.
        assertTrue(driver.waitFor(() -> decodedAudioFrames(live) > 0, 3000));
        press(driver, R.id.activity_camera_speaker_btn);
        assertTrue(driver.waitFor(() -> world.robot.ioTypes().contains(AUDIO_STOP), 2000));

        // 10 frames a second is below 70% of the 30 expected: after its 15 s window the screen offers 720p.
        String tip = live.getString(R.string.video_set_resolution_tips);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(tip), 18000));
        confirmDialog(driver);
        assertTrue(driver.waitFor(() -> sent(world, "\"id\":\"2006\",\"cmd\":\"set_resolution\",\"body\":{\"width\":1280,\"height\":720}"), 2000));
        assertTrue(world.robot.param("video").contains("\"width\":1280,\"height\":720"));

        // Leaving the screen stops the video, the sound and the speaker.
        press(driver, R.id.activity_camera_bac_btn);
        assertTrue(driver.waitFor(() -> world.robot.ioTypes().contains(VIDEO_STOP)
                && world.robot.ioTypes().contains(SPEAKER_STOP), 2000));
        assertTrue(live.isFinishing());
    }

    @Test
    public void theJoystickDrivesTheRobotEveryTick() {
        world.robot.setBattery(80, false);
        Camera2Activity live = openLive(driver, world);
        // Off its charger the robot can be driven: the pads show.
        assertTrue(driver.waitFor(() -> shown(driver, R.id.joystick_container), 4000));

        // Full push forward on the left pad: 0.7 (the default sensitivity 7) every 250 ms.
        new Finger(driver, pad(live, 0), true, 0, -1).hold(1100).lift();
        driver.run(600);
        List<double[]> moves = motions(world);
        int forward = 0;
        for (double[] m : moves) {
            if (Math.abs(m[1] - 0.7) < 1e-6 && m[0] == 0 && m[2] == 0) {
                forward++;
            }
        }
        assertTrue("forward ticks: " + forward, forward >= 3 && forward <= 6);
        // Then one stop, and silence.
        double[] last = moves.get(moves.size() - 1);
        assertTrue(last[0] == 0 && last[1] == 0 && last[2] == 0);
        assertEquals(forward + 1, moves.size());

        // The right pad turns: right is a negative turn, 0.3 at full push (sensitivity 3).
        new Finger(driver, pad(live, 1), false, 1, 0).hold(400).lift();
        moves = motions(world);
        boolean turned = false;
        for (double[] m : moves) {
            turned |= m[0] == 0 && m[1] == 0 && Math.abs(m[2] + 0.3) < 1e-6;
        }
        assertTrue(turned);
    }
}
