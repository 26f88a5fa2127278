/*
 * Drives the app through a member's cloud library. The fake cloud gets a membership for bob and
 * two recordings, and the test logs in and opens the library through the path chooser. It checks
 * the listed dates, the storage figures and the clip's length, then turns upload on and confirms
 * the cloud account's cloud flag. On the clip's preview screen it downloads, shares and deletes
 * the clip, checking the saved file, the share intent, what the cloud still lists and the
 * library's new usage. Each step expects the screen left by the step before to be current in the
 * driver.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.Monitor.CloudActivity;
import com.evrino.rollereye.UI.Activity.Monitor.CloudPreViewActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PathChoiseActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** J30: a member's cloud recordings: upload switch, storage use, preview, download, share and delete. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends WithRobotAccount {
    /**
     * Second-precision pattern for the recording dates; withNano(0) below keeps each timestamp
     * exact, so the rows can be found by these very strings.
     */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private ServerServiceApi api() {
        return Global.getInstance().getHttpServices().getServerServiceAPI();
    }

    @Test
    public void aMemberTurnsUploadOnAndPreviewsDownloadsSharesAndDeletesARecording() throws Exception {
        // The membership ends 60 days from today, so it is still active when the library loads.
        world.cloud.setMember("bob", LocalDate.now().plusDays(60).toString());
        String clipDate = LocalDateTime.now().minusHours(2).withNano(0).format(STAMP);
        String pictureDate = LocalDateTime.now().minusHours(1).withNano(0).format(STAMP);
        // 10 characters repeated 3000 times gives 30,000 bytes, later compared byte for byte with
        // the downloaded file.
        byte[] clip = "clip bytes".repeat(3000).getBytes();
        world.cloud.addVideo("bob", "VID_1.mp4", 1, 12, clipDate, clip, "cover".getBytes());
        // The picture is 7 characters times 100, 700 bytes, with no cover; with the clip the
        // library reports 30,700 bytes as Used: 30.0 KB, and after the clip is deleted only Used:
        // 700 B.
        world.cloud.addVideo("bob", "IMG_1.jpg", 2, 0, pictureDate, "picture".repeat(100).getBytes(), null);

        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.tap(R.id.photo_ly) instanceof PathChoiseActivity);
        // Lets the path chooser settle before its cloud entry is tapped.
        driver.run(500);
        Activity library = driver.tap(R.id.activity_path_cloud);
        assertTrue(library instanceof CloudActivity);
        // The list loads from the cloud, so the test waits for the clip's date before reading all
        // texts; 00:12 is the 12 given as the clip's length.
        assertTrue(driver.waitForText(clipDate, 3000));
        assertTrue(AppDriver.texts(library).containsAll(java.util.Arrays.asList(pictureDate, "Used: 30.0 KB", "Total: 10.0 GB", "00:12")));

        // Upload is off until the user turns it on.
        assertEquals(View.VISIBLE, library.findViewById(R.id.activity_record_close_ly).getVisibility());
        driver.current.findViewById(R.id.activity_record_open_btn).performClick();
        // The upload-off panel hides only once the app has the answer; only then is the cloud
        // account read, and it must now report 1.
        assertTrue(driver.waitFor(() -> library.findViewById(R.id.activity_record_close_ly).getVisibility() == View.GONE, 3000));
        String token = SharedPreferenceData.getUserToken(driver.app);
        assertEquals(1, api().queryInfo(token).blockingFirst().getData().getCloud());

        // Preview the clip, save it to the phone, share it, delete it.
        assertTrue(MediaRows.tap(driver, clipDate) instanceof CloudPreViewActivity);
        driver.current.findViewById(R.id.top_album_download).performClick();
        // The download goes to the app's cloud file folder under the recording's own name.
        File saved = new File(FilePathController.getInstance().getCloudFilePath(), "VID_1.mp4");
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(driver.current.getString(R.string.record_download_success)), 5000));
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
        // Dismisses the success dialog so that the next taps reach the preview screen.
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), driver.current.getString(R.string.OK));

        driver.current.findViewById(R.id.top_album_share).performClick();
        // The started activity carries the real send intent in EXTRA_INTENT, as a chooser does;
        // its stream must point at the saved file.
        Intent send = shadowOf(driver.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("VID_1.mp4"));

        driver.current.findViewById(R.id.top_album_delete).performClick();
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), driver.current.getString(R.string.Yes));
        // Polls the cloud until one recording, the picture, is left, then expects the preview to
        // move on to the picture.
        assertTrue(driver.waitFor(() -> api().queryVideos(token, 0, 12).blockingFirst().getData().size() == 1, 3000));
        assertTrue(driver.waitForText(pictureDate, 2000));
        // Deleting also removes the copy downloaded to the phone.
        assertFalse(saved.exists());
        driver.current.findViewById(R.id.layout_left).performClick();
        // Closes the preview and returns to the library, which then shows the lower storage use.
        driver.back(library);
        assertTrue(driver.waitForText("Used: 700 B", 2000));
        assertFalse(AppDriver.texts(library).contains(clipDate));
    }
}
