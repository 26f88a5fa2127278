/*
 * Checks limits and encodings the app keeps when it sends patrol work to the robot. A recorded
 * route gets at most five waypoints. A patrol or new route is started only from the dock with
 * enough battery. A stalled route file is not asked for twice. Repeat days go out Monday-first and
 * come back in display order. A zone goes out as four clockwise corners in picture fractions. Each
 * test logs in, waits for the robot, and drives screens through PatrolScreens. It then reads what
 * the robot received, either counting commands by name or taking the body of the last command with
 * a given id.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.UI.Activity.Monitor.Camera2Activity;
import com.evrino.rollereye.UI.Activity.Monitor.DetectActivity;
import com.evrino.rollereye.UI.Activity.Monitor.NewSchedulerActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PatrolActivity;
import com.evrino.rollereye.UI.Activity.Monitor.ScheduleActivity;
import com.evrino.rollereye.UI.Activity.Monitor.ZoneActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the patrol, schedule and zone jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PatrolRulesTest extends WithRobotAccount {
    /**
     * Screen helper bound to this test's driver; built fresh in setUp.
     */
    private PatrolScreens user;

    /**
     * Every test needs the home screen and a robot link first; login must land on the home screen
     * and the robot must answer within ten seconds.
     */
    @Before
    public void setUp() {
        user = new PatrolScreens(driver);
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
    }

    /**
     * Expected texts are taken from the current screen's resources, so they match whatever
     * language the app runs in.
     */
    private String text(int id) {
        return driver.current.getString(id);
    }

    /**
     * Records a route named Hall, marks five waypoints, then checks that a sixth press sends
     * nothing and changes the tip instead.
     */
    @Test
    public void aRouteGetsAtMostFiveWaypoints() {
        Camera2Activity live = (Camera2Activity) driver.tap(R.id.activity_scout_video);
        // Later checks read the waypoint count from the status report, so the first report must
        // have arrived.
        assertTrue(user.waitFor(() -> live.systemStatus != null, 5000));
        user.click(R.id.activity_camera_waypoint_btn);
        // Row 0 of the waypoint list is the new-route header; tapping it asks for a route name in
        // a dialog.
        user.row(R.id.activity_camera_waypoint_rv, 0, R.id.item_adapter_waypoint_head_ly).performClick();
        user.typeInDialog("Hall");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        // The mark button shows only once recording has started on the robot.
        assertTrue(user.waitFor(() -> user.shown(R.id.activity_camera_favorite_btn), 6000));

        // Each press must raise the nav_waypoint count by exactly one: after the third press the
        // count must be 3, not 2 or 4.
        for (int i = 1; i <= 5; i++) {
            final int marks = i;
            user.click(R.id.activity_camera_favorite_btn);
            assertTrue(user.waitFor(() -> commandsReceived("nav_waypoint") == marks, 2000));
        }
        // The robot's own count must also reach five before the extra press, so the app knows the
        // limit is hit.
        assertTrue(user.waitFor(() -> live.systemStatus.getBody().getNavigate().getWaypoint() == 5, 3000));
        // A sixth mark is not sent; the tip (shown for a second after each mark) now holds the limit.
        user.click(R.id.activity_camera_favorite_btn);
        driver.run(300);
        // Still five after 300 ms, so the sixth press was refused locally.
        assertEquals(5, commandsReceived("nav_waypoint"));
        // The tip is the Waypoint string followed directly by the Max string, with nothing between
        // them.
        assertEquals(text(R.string.Waypoint) + text(R.string.Max),
                ((TextView) live.findViewById(R.id.activity_camera_waypoint_tips)).getText().toString());
    }

    /**
     * At 12 percent on the dock the robot refuses; off the dock at 80 percent the app refuses
     * without sending.
     */
    @Test
    public void aPatrolStartsOnlyFromTheDockWithEnoughBattery() {
        world.robot.addRoute("Hall", 1);
        world.robot.setBattery(12, true);
        PatrolActivity patrol = (PatrolActivity) driver.tap(R.id.activity_scout_monitor);
        assertTrue(driver.waitForText("Hall", 3000));
        // The status report holds the charging flag the screen checks, so it must be present
        // before the first tap.
        assertTrue(user.waitFor(() -> patrol.systemStatus != null, 3000));

        // On the dock but low: the robot answers -2 and the screen says so.
        user.row(R.id.activity_patrol_path_rv, 0, R.id.item_adapter_route_ly).performClick();
        // Here the app did send nav_patrol, and the screen shows the robot's low-battery answer.
        assertTrue(driver.waitForText(text(R.string.waypoint_patrol_low_tips), 2000));

        // Charged but off the dock: nothing is sent, neither a patrol nor a new route.
        world.robot.setBattery(80, false);
        // Waits until the screen's status sees the robot off the dock, so the next tap is judged
        // on the new state.
        assertTrue(user.waitFor(() -> patrol.systemStatus.getBody().getBattary().getCharging() == 0, 3000));
        user.row(R.id.activity_patrol_path_rv, 0, R.id.item_adapter_route_ly).performClick();
        assertTrue(PatrolScreens.dialogShows(text(R.string.waypoint_patrol_tips)));
        user.pressDialog(R.id.dialog_custom_positive_btn);
        // New-route is refused off the dock with its own tip.
        user.click(R.id.activity_patrol_new_route);
        assertTrue(PatrolScreens.dialogShows(text(R.string.waypoint_out_tips)));
        // Only the single nav_patrol from the low-battery attempt was sent; the off-dock taps
        // added none, and no nav_start went out.
        assertEquals(1, commandsReceived("nav_patrol"));
        assertEquals(0, commandsReceived("nav_start"));
    }

    /**
     * A route download is left unfinished on the robot side, so its file is still coming when the
     * link returns.
     */
    @Test
    public void aRouteFileStillComingIsNotAskedForAgain() {
        world.robot.addRoute("Hall", 1);
        world.robot.stallNextDownloadAfter(0);
        driver.tap(R.id.activity_scout_monitor);
        // The patrol screen starts exactly one download for the one route.
        assertTrue(user.waitFor(() -> commandsReceived("download_begin") == 1, 3000));

        // The link to the robot comes back (the P2P service's notice) and the screen asks for the routes again.
        long lists = commandsReceived("nav_list");
        // Posts the connection notice on the default EventBus with the robot's serial, as if the
        // link came back.
        EventBus.getDefault().post(new ConnectMessageEvent(new ConnectMessageEvent.Message(35, StandIns.SN)));
        assertTrue(user.waitFor(() -> commandsReceived("nav_list") > lists, 2000));
        driver.run(300);
        // The route list was asked for again, yet 300 ms later there is still only one
        // download_begin.
        assertEquals(1, commandsReceived("download_begin"));
    }

    /**
     * Picks Sunday then Saturday, checks the add command, then clears both days and checks the
     * edit command and the list text.
     */
    @Test
    public void repeatDaysGoToTheRobotMondayFirstAndComeBackAsShown() {
        world.robot.addRoute("Hall", 1);
        driver.tap(R.id.activity_scout_monitor);
        ScheduleActivity schedules = (ScheduleActivity) driver.tap(R.id.activity_patrol_schedule_ly);
        assertTrue(driver.tap(R.id.right_btn) instanceof NewSchedulerActivity);
        user.click(R.id.activity_new_scheduler_router_layout);
        assertTrue(user.waitFor(() -> PatrolScreens.dialogShows("Hall"), 3000));
        user.chooseInDialog("Hall");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        user.click(R.id.activity_new_scheduler_repeat_layout);
        user.chooseInDialog("Sunday");
        user.chooseInDialog("Saturday");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        // Saving sends command 6003; its body holds the new schedule.
        JsonObject added = user.sentBy(world.robot, 6003, () -> user.click(R.id.right_title));
        // With Monday as 1, Saturday is 6 and Sunday 7, and the list is ascending even though
        // Sunday was chosen first.
        assertEquals("[6,7]", added.get("repeatDays").toString());
        // Chosen days give repeatType 3; the one-off edit below gives 1.
        assertEquals(3, added.get("repeatType").getAsInt());
        assertTrue(user.waitFor(() -> driver.current.isFinishing(), 3000));
        driver.back(schedules);
        // The list shows the days Sunday first, the reverse of the order sent.
        assertTrue(driver.waitForText("Sun, Sat", 3000));

        // No day left: a one-off patrol.
        user.row(R.id.activity_schedule_rv, 0, R.id.item_adapter_schedule_ly).performClick();
        driver.follow(2000);
        user.click(R.id.activity_new_scheduler_repeat_layout);
        // Choosing a day that is already picked clears it, so both days end up cleared.
        user.chooseInDialog("Sunday");
        user.chooseInDialog("Saturday");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        // An edit goes out as command 6004, not 6003.
        JsonObject edited = user.sentBy(world.robot, 6004, () -> user.click(R.id.right_title));
        assertEquals("[]", edited.get("repeatDays").toString());
        assertEquals(1, edited.get("repeatType").getAsInt());
        assertTrue(user.waitFor(() -> driver.current.isFinishing(), 3000));
        driver.back(schedules);
        // A schedule with no days shows as Never.
        assertTrue(driver.waitForText("Never", 3000));
    }

    /**
     * Drags the zone's top-left corner and checks the four corners sent, then checks they are sent
     * again from the detection screen.
     */
    @Test
    public void aZoneIsSentAsItsFourCornersClockwiseInPictureFractions() {
        Camera2Activity live = (Camera2Activity) driver.tap(R.id.activity_scout_video);
        assertTrue(user.waitFor(() -> live.systemStatus != null, 5000));
        DetectActivity detect = (DetectActivity) driver.tap(R.id.activity_camera_detect_btn);
        Switch zoneOn = detect.findViewById(R.id.activity_detect_zone_onoff_switch);
        Switch motion = detect.findViewById(R.id.activity_detect_motion_onoff_switch);
        // Motion detection arrives switched on from the robot, and the zone starts off.
        assertTrue(user.waitFor(motion::isChecked, 3000));
        assertFalse(zoneOn.isChecked());
        // Turning the zone on makes the zone entry usable.
        zoneOn.performClick();
        ZoneActivity zone = (ZoneActivity) driver.tap(R.id.activity_detect_zone_activity_zone_layout);
        // The zone frame shows over the live picture once the first frame is decoded.
        View rect = zone.findViewById(R.id.activity_zone_rv);
        assertTrue(user.waitFor(() -> rect.isShown() && rect.getWidth() > 0, 8000));
        driver.run(200);
        // Width and height are kept as floats so the fractions below give exact pixel points.
        float w = rect.getWidth();
        float h = rect.getHeight();
        // The robot's zone is 0.2..0.8 both ways; its top-left corner is pulled to (0.1, 0.25).
        user.drag(rect, 0.2f * w, 0.2f * h, 0.1f * w, 0.25f * h);
        // The left edge moves to 0.1 and the top to 0.25, so top-left and its two neighbours
        // change while bottom-right stays at (0.8, 0.8).
        double[][] corners = {{0.1, 0.25}, {0.8, 0.25}, {0.8, 0.8}, {0.1, 0.8}};
        // Saving with the right image button sends command 3004 with the monitor settings.
        assertContour(corners, user.sentBy(world.robot, 3004, () -> user.click(R.id.right_img_btn)));

        // Back on the detection screen the new zone stays: the next change sends it again.
        user.returnResult(detect, zone);
        // Switching person detection sends the whole monitor block again.
        JsonObject next = user.sentBy(world.robot, 3004,
                () -> detect.findViewById(R.id.activity_detect_person_onoff_switch).performClick());
        assertTrue(next.getAsJsonObject("monitor").get("person").getAsBoolean());
        assertContour(corners, next);
    }

    /**
     * Takes the first area's contour from a 3004 body and checks the corner count and each x and y
     * within 0.005; the messages "x0", "y0" and so on name the corner that failed.
     */
    private static void assertContour(double[][] corners, JsonObject setParam) {
        JsonArray contour = setParam.getAsJsonObject("monitor").getAsJsonObject("zone").getAsJsonArray("areas")
                .get(0).getAsJsonObject().getAsJsonArray("contour");
        assertEquals(corners.length, contour.size());
        for (int i = 0; i < corners.length; i++) {
            JsonObject point = contour.get(i).getAsJsonObject();
            assertEquals("x" + i, corners[i][0], point.get("x").getAsDouble(), 0.005);
            assertEquals("y" + i, corners[i][1], point.get("y").getAsDouble(), 0.005);
        }
    }
}
