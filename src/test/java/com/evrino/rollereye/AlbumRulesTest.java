package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evrino.rollereye.UI.Activity.Monitor.RecordActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The download channel's rules the album rests on: a lost frame is asked for again, a stall is ended. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest extends WithRobotAccount {
    private String clip;

    @Before
    public void setUp() {
        world.robot.recordClip();
        clip = world.robot.albumFiles().get(0);
        String cover = clip.replace(".mp4", ".jpg");
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        driver.tap(R.id.photo_ly);
        assertTrue(driver.tap(R.id.activity_path_local) instanceof RecordActivity);
        // The clip's cover comes down by itself first.
        assertTrue(driver.waitFor(() -> AlbumTest.sameAsOnRobot(world.robot, AlbumTest.photo(cover), cover)
                && received("download_end") == 1, 5000));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private boolean clipIsWhole() {
        return AlbumTest.sameAsOnRobot(world.robot, AlbumTest.video(clip), clip);
    }

    /** Whether the clip's tile shows its download progress. */
    private boolean downloading() {
        return MediaRows.inRow(driver, clip, R.id.item_adapter_record_download_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aLostFrameIsAskedForAgainAndTheFileStillComesOutWhole() {
        world.robot.dropDownloadFrameOnce(1);
        MediaRows.tapIn(driver.current.getWindow().getDecorView(), clip);
        assertTrue(driver.waitFor(this::clipIsWhole, 5000));
        assertEquals(1, received("\"cmd\":\"download_retry\",\"body\":{\"start\":1"));
    }

    @Test
    public void aStalledDownloadIsEndedByTheWatchdogAndCanBeStartedAgain() {
        // The download's 20 s watchdog ticks on a clock the test moves.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        world.robot.stallNextDownloadAfter(1);
        MediaRows.tapIn(driver.current.getWindow().getDecorView(), clip);
        assertTrue(driver.waitFor(() -> AlbumTest.video(clip).length() > 0 && downloading(), 3000));

        // Data came in the first 20 s, so the first check lets it run; the next one ends it.
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        driver.run(600);
        assertEquals(1, received("download_end"));
        assertTrue(downloading());
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        assertTrue(driver.waitFor(() -> received("download_end") == 2 && !downloading(), 3000));
        assertFalse(clipIsWhole());

        MediaRows.tapIn(driver.current.getWindow().getDecorView(), clip);
        assertTrue(driver.waitFor(this::clipIsWhole, 5000));
    }
}
