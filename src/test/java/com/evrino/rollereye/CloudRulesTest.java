package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.UI.Activity.CloudService.CloudMealActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudOrderActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudSubscriptionActivity;
import com.evrino.rollereye.UI.Activity.Monitor.CloudActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PathChoiseActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cloud library: the membership gate, the renewal window, expiring records, paging and days. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CloudRulesTest extends WithRobotAccount {
    private Activity media;

    /** Logs in and opens the media library; returns the screen the cloud entry opens. */
    private Activity openCloud() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        media = driver.tap(R.id.photo_ly);
        assertTrue(media instanceof PathChoiseActivity);
        driver.run(500);
        return driver.tap(R.id.activity_path_cloud);
    }

    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /** Adds a recording made daysAgo days ago (at this time of day); returns the date the list shows. */
    private String recording(String name, int daysAgo) {
        String date = LocalDateTime.now().minusDays(daysAgo).withNano(0).format(CloudTest.STAMP);
        world.cloud.addVideo("bob", name, 1, 10, date, name.getBytes(), null);
        return date;
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theCloudLibraryOpensOnlyForMembers() {
        Activity subscription = openCloud();
        assertTrue(subscription instanceof CloudSubscriptionActivity);
        assertTrue(driver.waitFor(() -> shown(subscription, R.id.activity_cloud_subscription_order), 3000));
        assertFalse(shown(subscription, R.id.activity_cloud_subscription_meal));

        // The membership starts while the user looks at the orders; back on the subscription it shows, with
        // the renewal offer a week before its end, and the cloud entry now opens the library.
        assertTrue(driver.tap(R.id.right_btn) instanceof CloudOrderActivity);
        world.cloud.setMember("bob", day(7));
        driver.current.findViewById(R.id.layout_left).performClick();
        driver.back(subscription);
        assertTrue(driver.waitForText(day(7), 3000));
        assertTrue(shown(subscription, R.id.activity_cloud_subscription_renew));
        assertFalse(shown(subscription, R.id.activity_cloud_subscription_order));
        subscription.findViewById(R.id.layout_left).performClick();
        driver.back(media);
        assertTrue(driver.tap(R.id.activity_path_cloud) instanceof CloudActivity);
    }

    @Test
    public void theRenewalOfferShowsInTheLastWeekOfTheMembership() {
        world.cloud.setMember("bob", day(8));
        Activity library = openCloud();
        assertTrue(library instanceof CloudActivity);
        driver.run(1000);
        assertFalse(shown(library, R.id.activity_record_service_ly));

        // A day later (as far as the offer goes) the user comes back to the app.
        world.cloud.setMember("bob", day(7));
        driver.back(library);
        assertTrue(driver.waitFor(() -> shown(library, R.id.activity_record_service_ly), 3000));
        assertTrue(driver.tap(R.id.activity_record_service_btn) instanceof CloudMealActivity);
    }

    @Test
    public void recordsAboutToExpireAreSetApartFromTheOthers() {
        world.cloud.setMember("bob", day(30));
        String older = recording("VID_old.mp4", 28);
        String newer = recording("VID_new.mp4", 25);
        Activity library = openCloud();
        assertTrue(driver.waitForText(older, 3000));

        // Newest first: the record kept 5 more days, a divider, the record kept 2 more days.
        RecyclerView list = library.findViewById(R.id.activity_record_recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(row.findViewById(R.id.item_adapter_cloud_record_createtime) == null ? "divider"
                    : ((android.widget.TextView) row.findViewById(R.id.item_adapter_cloud_record_createtime)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList(newer, "divider", older), rows);
        assertTrue(AppDriver.texts(library).contains(library.getString(R.string.record_expire_date) + day(2)));
    }

    @Test
    public void theListLoadsOlderPagesAndShowsOneDayOnRequest() {
        world.cloud.setMember("bob", day(30));
        List<String> dates = new ArrayList<>();
        for (int i = 13; i >= 1; i--) {
            dates.add(0, recording("VID_" + i + ".mp4", i));
        }
        Activity library = openCloud();
        RecyclerView list = library.findViewById(R.id.activity_record_recyclerView);
        assertTrue(driver.waitForText(dates.get(11), 3000));
        assertFalse(AppDriver.texts(library).contains(dates.get(12)));

        // Pulling at the end of the list loads the next page, which the next swipe brings into view.
        swipeUp(library.findViewById(R.id.refreshLayout));
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 13, 3000));
        swipeUp(library.findViewById(R.id.refreshLayout));
        assertTrue(driver.waitForText(dates.get(12), 3000));

        // The calendar asks for the records of one day.
        library.findViewById(R.id.activity_record_calendar_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate wanted = LocalDate.now().minusDays(5);
        picker.getDatePicker().updateDate(wanted.getYear(), wanted.getMonthValue() - 1, wanted.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> !AppDriver.texts(library).contains(dates.get(0)), 3000));
        List<String> shown = new ArrayList<>(AppDriver.texts(library));
        shown.retainAll(dates);
        assertEquals(java.util.Collections.singletonList(dates.get(4)), shown);
    }

    /** A finger moving up over the view, as when the user pulls the end of a list for more. */
    private void swipeUp(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float from = view.getHeight() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x,
                    from - step * view.getHeight() * 0.06f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x,
                from - view.getHeight() * 0.6f, 0));
    }
}
