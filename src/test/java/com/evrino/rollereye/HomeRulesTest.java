/*
 * Checks the rules behind the home screen. The message badge follows the unread counts in the
 * phone's local store, and the survey shows once, only within a window of days since install. A
 * five-star answer keeps the review entry for seven days, and local notifications follow what the
 * cloud still holds. Helpers restart the app through its launcher activity, backdate the install
 * time in Robolectric's package info, and poll the local store or the fake cloud. The tests chain
 * restarts, so state kept on the phone carries from one start to the next.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.HelloActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudServer;

/** What the home screen's badge, the survey and the local message store rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest extends WithRobotAccount {
    @Before
    public void setUp() {
        // No firmware offer to share the screen with the survey.
        world.robot.setOtaAvailable(null);
    }

    /** The returning user starts the app again and lands on a new home screen. */
    private Activity restart() {
        // Launches the launcher activity as a home-screen tap would, then follows it for up to 8
        // seconds to the screen it ends on.
        driver.launch(HelloActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity home = driver.follow(8000);
        assertTrue(String.valueOf(home), home instanceof ScoutActivity);
        return home;
    }

    /** Waits up to ms for the cloud to hold a survey answer from bob. */
    static Integer surveyScore(AppDriver driver, CloudServer cloud, long ms) {
        // Returns null if bob has not answered within ms.
        driver.waitFor(() -> cloud.lastQuestionnaireScore("bob") != null, ms);
        return cloud.lastQuestionnaireScore("bob");
    }

    private void installedDaysAgo(double days) {
        // Backdates the first install time; 5.1 days, for example, gives now minus 440,640,000 ms.
        shadowOf(driver.app.getPackageManager()).getInternalMutablePackageInfo(driver.app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - (long) (days * HomeTest.DAY);
    }

    private Dialog survey(long ms) {
        // Returns null if no dialog holds the survey question within ms.
        return HomeTest.waitForDialog(driver, driver.app.getString(R.string.questionnaire_question), ms);
    }

    /** Waits up to ms for the local store to hold this many unread notifications. */
    private int unreadNotifications(int expected, long ms) {
        // The count is read once more after the wait, so a failing assert shows the real number.
        driver.waitFor(() -> new MessageHelper(driver.app).checkUnreadNotification() == expected, ms);
        return new MessageHelper(driver.app).checkUnreadNotification();
    }

    @Test
    public void theBadgeCountsWhatIsUnreadOnThisPhone() {
        world.cloud.addPushMessage("bob", "Motion seen", "Something moved", null, 0, null, null);
        world.cloud.addNotice("Summer update", "New **patrol** modes");
        Activity home = driver.logIn("bob", "secret123");
        // Only the push message counts as a notification; the notice is counted apart.
        assertEquals(1, unreadNotifications(1, 3000));
        assertTrue(HomeTest.waitForBadge(driver, home, true, 3000));

        Activity centre = driver.tap(R.id.message_ly);
        assertTrue(driver.waitForText("Motion seen", 3000));
        HomeTest.row(centre, "Motion seen").performClick();
        centre.findViewById(R.id.layout_left).performClick();
        driver.back(home);
        // The notification was read here; the notice is still unread.
        assertEquals(0, new MessageHelper(driver.app).checkUnreadNotification());
        // The badge stays because the notice is still unread.
        assertTrue(HomeTest.messageBadgeShown(home));

        driver.run(1000); // the home screen drops a second tap on an entry within a second
        centre = driver.tap(R.id.message_ly);
        ((TabLayout) centre.findViewById(R.id.activity_message_center_tab)).getTabAt(1).select();
        assertTrue(driver.waitForText("Summer update", 3000));
        HomeTest.row(centre, "Summer update").performClick();
        // The notice body shows with its ** markers removed.
        assertTrue(driver.waitForText("New patrol modes", 1000));
        centre.findViewById(R.id.layout_left).performClick();
        driver.back(home);
        assertFalse(HomeTest.messageBadgeShown(home));

        // The cloud still holds both; fetching them again on the next start leaves them read.
        home = restart();
        driver.run(1000);
        // Read marks stay in the local store across the restart.
        assertEquals(0, new MessageHelper(driver.app).checkUnreadNotification());
        assertEquals(0, new MessageHelper(driver.app).checkUnreadAnnoucement());
        assertFalse(HomeTest.messageBadgeShown(home));
    }

    @Test
    public void theSurveyAsksOnceBetweenTheFifthAndTheTwentiethDay() {
        // Three days is before the window, so no survey shows.
        installedDaysAgo(3);
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertNull(survey(1200));
        // Twenty-one days is after it.
        installedDaysAgo(21);
        restart();
        assertNull(survey(1200));

        // Just past five days the survey shows.
        installedDaysAgo(5.1);
        restart();
        Dialog survey = survey(2000);
        assertTrue(survey != null);
        ((RadioButton) survey.findViewById(R.id.dialog_rb_firmware_4)).setChecked(true);
        survey.findViewById(R.id.dialog_custom_positive_btn).performClick();
        Dialog thanks = HomeTest.waitForDialog(driver, driver.app.getString(R.string.questionnaire_finish), 1000);
        assertTrue(thanks != null);
        assertEquals(Integer.valueOf(4), surveyScore(driver, world.cloud, 2000));
        // A four-star answer leaves the review entry hidden.
        assertEquals(View.GONE, driver.current.findViewById(R.id.activity_scout_start_ly).getVisibility());
        thanks.dismiss();

        // Ten days is inside the window, but the survey was already answered.
        installedDaysAgo(10);
        restart();
        assertNull(survey(1200));
    }

    @Test
    public void aFiveStarAnswerKeepsTheReviewEntryForSevenDays() {
        // A five-star answer six days ago still shows the entry; at eight days it is gone.
        SharedPreferenceData.set5StarQNTime(driver.app, System.currentTimeMillis() - 6 * HomeTest.DAY);
        Activity home = driver.logIn("bob", "secret123");
        assertEquals(View.VISIBLE, home.findViewById(R.id.activity_scout_start_ly).getVisibility());

        SharedPreferenceData.set5StarQNTime(driver.app, System.currentTimeMillis() - 8 * HomeTest.DAY);
        home = restart();
        assertEquals(View.GONE, home.findViewById(R.id.activity_scout_start_ly).getVisibility());
    }

    @Test
    public void notificationsOlderThanTheCloudsEarliestAreWipedHere() {
        world.cloud.addNotice("Summer update", "New **patrol** modes");
        for (int i = 1; i <= 8; i++) {
            world.cloud.addPushMessage("bob", "Event " + i, "Sound " + i, null, 0, null, null);
        }
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertEquals(8, unreadNotifications(8, 3000));

        // The cloud drops the old notifications and gets two new ones.
        String token = Global.getInstance().getToken(driver.app);
        // Deletes bob's push messages in the cloud directly, through the app's own API client.
        Global.getInstance().getHttpServices().getServerServiceAPI().deleteAllPushMessage(token).blockingFirst();
        world.cloud.addPushMessage("bob", "Event 9", "Sound 9", null, 0, null, null);
        world.cloud.addPushMessage("bob", "Event 10", "Sound 10", null, 0, null, null);
        restart();
        // After the restart only the two that the cloud still holds are left here.
        assertEquals(2, unreadNotifications(2, 3000));

        // None left in the cloud: none left here; the notice is not a notification and stays.
        Global.getInstance().getHttpServices().getServerServiceAPI().deleteAllPushMessage(token).blockingFirst();
        Activity home = restart();
        assertEquals(0, unreadNotifications(0, 3000));
        assertEquals(1, new MessageHelper(driver.app).checkUnreadAnnoucement());
        // The unread notice alone keeps the badge on.
        assertTrue(HomeTest.waitForBadge(driver, home, true, 1000));
    }
}
