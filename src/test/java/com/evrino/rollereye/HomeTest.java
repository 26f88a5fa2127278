/*
 * Runs the home screen's main journeys against the fake cloud and robot. These are the message
 * badge and the firmware prompt after login, the survey whose five-star answer opens a store
 * review dialog, the message centre's paged list with its read marks and its picture and clip
 * viewers, and the manual fetched from the cloud. Static helpers, also used by the other home
 * tests, read the badge by reflection, poll for dialogs by their text, find a message row from its
 * title and simulate a pull-up at the end of a list. The waiting helpers advance the app's time
 * through the driver while they wait.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.UI.Activity.Guide.PDFActivity;
import com.evrino.rollereye.UI.Activity.Message.ExoPlayActivity;
import com.evrino.rollereye.UI.Activity.Message.MessageCenterActivity;
import com.evrino.rollereye.UI.Activity.Message.MessageImageActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** J16-J19: the home screen's badges and firmware prompt, the survey, the message centre and the manual. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithRobotAccount {
    /**
     * One day in milliseconds, 86,400,000, used to backdate install and survey times.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Whether the home screen shows its message badge (the badge view mirrors the badge). */
    static boolean messageBadgeShown(Activity home) {
        try {
            // The badge view is a private field of the home screen, so it is read by reflection; a
            // missing field fails the test with IllegalStateException.
            java.lang.reflect.Field field = ScoutActivity.class.getDeclaredField("myMessageBadge");
            field.setAccessible(true);
            View badge = (View) field.get(home);
            // A field that is still unset counts as not shown.
            return badge != null && badge.getVisibility() == View.VISIBLE;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ms for the home screen's message badge to be shown (or hidden). */
    static boolean waitForBadge(AppDriver driver, Activity home, boolean shown, long ms) {
        return driver.waitFor(() -> messageBadgeShown(home) == shown, ms);
    }

    /** Waits up to ms for a dialog holding the text to show, and returns it (or null). */
    static Dialog waitForDialog(AppDriver driver, String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Runs 50 ms of app time before each scan; the do-while scans at least once, even when ms
        // is 0.
        do {
            driver.run(50);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // isShowing skips dialogs that were shown but have since gone; only a window
                // containing the text counts.
                if (dialog.isShowing() && AppDriver.find(dialog.getWindow().getDecorView(), text) != null) {
                    return dialog;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The message centre's row showing this title. */
    static View row(Activity screen, String title) {
        View view = AppDriver.find(screen.getWindow().getDecorView(), title);
        // Climbs from the title's text view to the enclosing row, returning null if the title is
        // not on screen or has no such ancestor.
        while (view != null && view.getId() != R.id.item_adapter_message_ry) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The user scrolls a list to its end and keeps pulling up, as for more entries. */
    static void pullUpAtTheEnd(AppDriver driver, RecyclerView list) {
        // Jumps to the last item so that the drag comes at the end of the list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        driver.run(100);
        View layout = (View) list.getParent();
        float x = layout.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        // The touches go to the list's parent: down at y 300, moves to 200 and 100, up at 100, a
        // 200-pixel upward drag over 150 ms at mid-width.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void theHomeScreenMarksNewMessagesAndOffersNewerFirmware() {
        world.cloud.addPushMessage("bob", "Motion seen", "Something moved in the hall", null, 0, null, null);
        world.robot.setOtaAvailable("fw_020200");

        Activity home = driver.logIn("bob", "secret123");
        assertTrue(String.valueOf(home), home instanceof ScoutActivity);
        // The push message added above is unread, so the badge turns on.
        assertTrue(waitForBadge(driver, home, true, 3000));

        assertTrue(driver.waitForRobot(10000));
        Dialog offer = waitForDialog(driver, home.getString(R.string.guide_new_firmware_download), 5000);
        assertTrue(AppDriver.dialogTexts().toString(), offer != null);
        offer.findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertTrue(driver.follow(3000) instanceof UpdateActivity);
        // After the prompt is accepted, the robot's received messages must come to contain the
        // quoted code 3007.
        assertTrue(world.robot.received().toString(),
                driver.waitFor(() -> world.robot.received().toString().contains("\"3007\""), 3000));
    }

    @Test
    public void aWeekAfterInstallTheSurveyAsksAndAFiveStarAnswerLeadsToTheStores() {
        // Installed a week ago, inside the survey's window.
        shadowOf(driver.app.getPackageManager()).getInternalMutablePackageInfo(driver.app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 7 * DAY;
        world.robot.setOtaAvailable(null);
        // A browser entry for the store URL, so the view intent opened later resolves and
        // Robolectric records it as started.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browse";
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(ServerConstent.questionNaireURL_bestbuy)), browser);

        Activity home = driver.logIn("bob", "secret123");
        Dialog survey = waitForDialog(driver, home.getString(R.string.Survey), 3000);
        assertTrue(survey != null);
        ((RadioButton) survey.findViewById(R.id.dialog_rb_firmware_5)).setChecked(true);
        survey.findViewById(R.id.dialog_custom_positive_btn).performClick();

        Dialog review = waitForDialog(driver, "Best Buy", 2000);
        assertTrue(AppDriver.dialogTexts().toString(), review != null);
        // The five-star score reaches the cloud while the review dialog is still open.
        assertEquals(Integer.valueOf(5), HomeRulesTest.surveyScore(driver, world.cloud, 2000));
        review.findViewById(R.id.customer_dialog_img_bestbuy).performClick();
        // The store link opens a view intent for that very URL.
        Intent opened = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(ServerConstent.questionNaireURL_bestbuy, String.valueOf(opened.getData()));
        review.findViewById(R.id.customer_dialog_btn_bac).performClick();
        // After a five-star answer the home screen shows the review entry.
        assertEquals(View.VISIBLE, home.findViewById(R.id.activity_scout_start_ly).getVisibility());
    }

    @Test
    public void theMessageCentreListsPagesMarksReadAndOpensPicturesAndClips() {
        String picture = world.cloud.addFile("hall.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        String clip = world.cloud.addFile("hall.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // 25 push messages in all: 23 plain events, one with a picture, and one with a clip and a
        // picture.
        for (int i = 1; i <= 23; i++) {
            world.cloud.addPushMessage("bob", "Event " + i, "Sound " + i, null, 0, null, null);
        }
        String pictureId = world.cloud.addPushMessage("bob", "Person seen", "A person in the hall", null, 0, null, picture);
        world.cloud.addPushMessage("bob", "Motion seen", "Motion in the hall", null, 2048000, clip, picture);
        world.cloud.addNotice("Summer update", "New **patrol** modes");
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        // The home screen keeps the 20 newest as unread on the phone.
        assertTrue(driver.waitFor(() -> new MessageHelper(driver.app).checkUnreadNotification() == 20, 3000));

        Activity centre = driver.tap(R.id.message_ly);
        assertTrue(String.valueOf(centre), centre instanceof MessageCenterActivity);
        assertTrue(driver.waitForText("Motion seen", 3000));
        RecyclerView list = centre.findViewById(R.id.fragment_message_rv);
        // The first page holds 20; pulling up at the end loads the other 5.
        assertEquals(20, list.getAdapter().getItemCount());
        pullUpAtTheEnd(driver, list);
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 25, 3000));

        // Scrolls back to the top so that the newest rows, among them Person seen, are laid out
        // and can be found.
        list.scrollToPosition(0);
        driver.run(100);
        View unread = row(centre, "Person seen").findViewById(R.id.item_adapter_message_status);
        assertEquals(View.VISIBLE, unread.getVisibility());
        row(centre, "Person seen").performClick();
        assertTrue(driver.waitForText("A person in the hall", 1000));
        assertEquals(View.GONE, row(centre, "Person seen").findViewById(R.id.item_adapter_message_status).getVisibility());
        // The read mark is also stored on the phone under the message's id.
        assertTrue(new MessageHelper(driver.app).checkMessageIsRead(pictureId));
        Activity image = driver.tap(R.id.fragment_notification_record_cover);
        assertTrue(String.valueOf(image), image instanceof MessageImageActivity);
        // The viewer gets the picture's cloud URL.
        assertEquals(picture, image.getIntent().getStringExtra("thumbUrl"));

        image.finish();
        // Closing the viewer returns to the centre, where the clip row is tapped next.
        driver.back(centre);
        row(centre, "Motion seen").performClick();
        assertTrue(driver.waitForText("Motion in the hall", 1000));
        Activity player = driver.tap(R.id.fragment_notification_record_cover);
        assertTrue(String.valueOf(player), player instanceof ExoPlayActivity);
        // The player gets the clip's URL.
        assertEquals(clip, player.getIntent().getStringExtra("url"));
    }

    /**
     * The manual screen fetches the cloud's PDF and hands the file to PdfRenderer. The renderer is native
     * (pdfium) and has no Robolectric shadow, so the check ends at the file the renderer gets.
     */
    @Test
    public void theManualComesFromTheCloud() throws Exception {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        Activity manual = driver.tap(R.id.faq_ly);
        assertTrue(String.valueOf(manual), manual instanceof PDFActivity);
        assertTrue(driver.waitForText(manual.getString(R.string.user_manual), 1000));

        byte[] served;
        // Fetches the PDF straight from the cloud to compare with what the app cached.
        try (InputStream in = new URL(ServerConstent.quickStartURL).openStream()) {
            served = in.readAllBytes();
        }
        File folder = new File(driver.app.getCacheDir(), "pdf");
        // Waits until the cache's pdf folder holds exactly one .pdf file; list returns null until
        // the folder exists.
        assertTrue(driver.waitFor(() -> {
            String[] names = folder.list((dir, name) -> name.endsWith(".pdf"));
            return names != null && names.length == 1;
        }, 5000));
        File[] cached = folder.listFiles((dir, name) -> name.endsWith(".pdf"));
        assertArrayEquals(served, Files.readAllBytes(cached[0].toPath()));
    }
}
