/*
 * An end-to-end Robolectric test of the robot album opened from the home screen. The robot first
 * takes a snapshot and records a clip; the test then logs in, waits for the P2P link and opens the
 * local album. The helpers give the paths where the app stores the robot's photos and videos, and
 * compare a downloaded file byte for byte with the robot's copy. The test then checks, in order,
 * automatic and on-tap downloads, sharing, local playback and deletion, using driver.back to
 * return to the same album screen between steps.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.UI.Activity.Monitor.PathChoiseActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PreViewActivity;
import com.evrino.rollereye.UI.Activity.Monitor.RecordActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** J29: the robot's album from the home screen: list, download over P2P, preview, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends WithRobotAccount {
    /**
     * The photo folder the app uses for robot StandIns.SN; the clip's cover image is expected here
     * too.
     */
    static File photo(String name) {
        return new File(FilePathController.getInstance().getCamPhotoPath(StandIns.SN), name);
    }

    static File video(String name) {
        return new File(FilePathController.getInstance().getCamVideoPath(StandIns.SN), name);
    }

    /** Whether the file on the phone holds exactly the robot's album file of that name. */
    static boolean sameAsOnRobot(stubs.robot.RobotServer robot, File file, String name) {
        // A missing file or a failed read counts as not the same, so waitFor keeps polling instead
        // of the test failing on an exception.
        try {
            return file.isFile() && Arrays.equals(robot.albumFile(name), Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void theAlbumListsDownloadsPreviewsSharesAndDeletesTheRobotsFiles() throws Exception {
        world.robot.takeSnapshot(1);
        world.robot.recordClip();
        // The test relies on the robot listing the clip first and the snapshot second.
        String clip = world.robot.albumFiles().get(0);
        String picture = world.robot.albumFiles().get(1);
        // The cover shares the clip's name with .jpg in place of .mp4, so a.mp4 gives a.jpg.
        String clipThumb = clip.replace(".mp4", ".jpg");

        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        assertTrue(driver.tap(R.id.photo_ly) instanceof PathChoiseActivity);
        // Kept so later steps can return to this same album screen with driver.back.
        android.app.Activity album = driver.tap(R.id.activity_path_local);
        assertTrue(album instanceof RecordActivity);
        assertTrue(driver.waitForText(clip, 3000));
        assertTrue(AppDriver.texts(driver.current).contains(picture));

        // The picture and the clip's cover come down by themselves; the clip itself when tapped.
        assertTrue(driver.waitFor(() -> sameAsOnRobot(world.robot, photo(picture), picture)
                && sameAsOnRobot(world.robot, photo(clipThumb), clipThumb), 5000));
        // Before the tap the clip is absent, which shows its download is on demand.
        assertFalse(video(clip).exists());
        MediaRows.tapIn(driver.current.getWindow().getDecorView(), clip);
        assertTrue(driver.waitFor(() -> sameAsOnRobot(world.robot, video(clip), clip), 5000));
        // Once the clip is down, the app reports download_end to the robot; the check scans the
        // messages the robot received, as text.
        assertTrue(driver.waitFor(() -> world.robot.received().toString().contains("\"cmd\":\"download_end\""), 2000));

        // The picture opens in the preview and is shared as an image file.
        assertTrue(MediaRows.tap(driver, picture) instanceof PreViewActivity);
        driver.current.findViewById(R.id.top_album_share).performClick();
        Intent chooser = shadowOf(driver.app).getNextStartedActivity();
        // The share button starts a chooser whose wrapped intent carries the actual ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI rather than a file path, so the picture is handed over through a content
        // provider.
        assertEquals("content", shared.getScheme());
        assertTrue(shared.getPath().endsWith(picture));
        driver.current.findViewById(R.id.layout_left).performClick();
        // Closing the preview alone does not resume the album here; back restarts it and makes it
        // current.
        driver.back(album);

        // The clip opens on its own page; play hands the local file to the player.
        assertTrue(MediaRows.tap(driver, clip) instanceof PreViewActivity);
        driver.current.findViewById(R.id.fragment_exo_preview_play).performClick();
        // Gives the player time to be created before it is read from the view.
        driver.run(200);
        com.google.android.exoplayer2.Player player =
                ((PlayerView) driver.current.findViewById(R.id.fragment_exo_playerv_view)).getPlayer();
        // Playback uses the phone's downloaded copy of the clip.
        assertEquals(video(clip).getPath(), player.getCurrentMediaItem().playbackProperties.uri.toString());

        // Deleting it removes it from the robot, the phone and the album list.
        driver.current.findViewById(R.id.top_album_delete).performClick();
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), driver.current.getString(R.string.Yes));
        assertTrue(driver.waitFor(() -> !world.robot.albumFiles().contains(clip), 3000));
        assertFalse(video(clip).exists());
        // Only the picture is left in the preview pager.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) driver.current.findViewById(R.id.activity_pre_view_viewpager)).getAdapter().getCount());
        driver.current.findViewById(R.id.layout_left).performClick();
        driver.back(album);
        assertFalse(AppDriver.texts(album).contains(clip));
        assertTrue(AppDriver.texts(album).contains(picture));
    }
}
