/*
 * Runs three full journeys from the home screen. The first records a two-mark route in the live
 * screen, then lists, runs, cancels and deletes it on the patrol screen. The second adds, edits,
 * switches off and deletes a scheduled patrol. The third changes detection switches, drags a zone
 * corner and reopens to see the robot's values. Each test logs in, waits for the robot, and drives
 * screens through PatrolScreens. Checks cover both what the screens show and what the robot
 * received or keeps, so later steps depend on the state earlier steps left.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.WayPointView;
import com.evrino.rollereye.UI.Activity.Monitor.Camera2Activity;
import com.evrino.rollereye.UI.Activity.Monitor.DetectActivity;
import com.evrino.rollereye.UI.Activity.Monitor.NewSchedulerActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PatrolActivity;
import com.evrino.rollereye.UI.Activity.Monitor.ScheduleActivity;
import com.evrino.rollereye.UI.Activity.Monitor.ZoneActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** J26-J28: patrol routes, scheduled patrols, detection settings and zones, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest extends WithRobotAccount {
    /**
     * Screen helper, built per test in setUp.
     */
    private PatrolScreens user;
    /**
     * The home screen, kept so the tests can go back to it by instance.
     */
    private Activity home;

    /**
     * Every test must start logged in on the home screen with the robot answering within ten
     * seconds.
     */
    @Before
    public void setUp() {
        user = new PatrolScreens(driver);
        home = driver.logIn("bob", "secret123");
        assertTrue(home instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
    }

    /**
     * Expected texts come from the current screen's resources, so they match the app's language.
     */
    private String text(int id) {
        return driver.current.getString(id);
    }

    /** J26: a route driven and marked in the live screen is saved, listed with its map, run, cancelled, deleted. */
    @Test
    public void aRouteRecordedInTheLiveScreenIsListedRunCancelledAndDeleted() throws Exception {
        // The live screen is cast so its status report and map view can be read directly.
        Camera2Activity live = (Camera2Activity) driver.tap(R.id.activity_scout_video);
        // The first status report must arrive before recording, since mark counts and charging are
        // read from it.
        assertTrue(user.waitFor(() -> live.systemStatus != null, 5000));
        user.click(R.id.activity_camera_waypoint_btn);
        // Row 0 is the new-route header; tapping it asks for a name, given as Hall.
        user.row(R.id.activity_camera_waypoint_rv, 0, R.id.item_adapter_waypoint_head_ly).performClick();
        user.typeInDialog("Hall");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        // The robot must have received the new path's name before recording starts.
        assertTrue(user.waitFor(() -> world.robot.received().toString().contains("\"pathName\":\"Hall\""), 2000));

        // Recording: the pose map follows the robot off its dock, each mark is counted.
        assertTrue(user.waitFor(() -> user.shown(R.id.activity_camera_favorite_btn), 6000));
        WayPointView map = live.findViewById(R.id.activity_camera_waypoint_view);
        // The map's y reaches 0.3 from the robot's reports, showing the map follows the robot.
        assertTrue(user.waitFor(() -> map.getCurrentLocation()[1] == 0.3f, 3000));
        user.click(R.id.activity_camera_favorite_btn);
        // The counter is the trimmed Waypoint string, a space, then marks over the limit of five,
        // here "1/5".
        assertTrue(driver.waitForText(text(R.string.Waypoint).trim() + " 1/5", 2000));
        // The robot's count must reach one before the second mark, so the two marks are not sent
        // together.
        assertTrue(user.waitFor(() -> live.systemStatus.getBody().getNavigate().getWaypoint() == 1, 3000));
        user.click(R.id.activity_camera_favorite_btn);
        assertTrue(driver.waitForText(text(R.string.Waypoint).trim() + " 2/5", 2000));

        user.click(R.id.activity_camera_waypoint_stop_btn);
        // Stopping offers a list of choices; saving the route is picked and confirmed.
        user.chooseInDialog(text(R.string.waypoint_save_route));
        user.pressDialog(R.id.dialog_custom_positive_btn);
        assertTrue(user.waitFor(() -> PatrolScreens.dialogShows(text(R.string.waypoint_save_success)), 3000));
        user.pressDialog(R.id.dialog_custom_positive_btn);
        // The live screen's back button closes it before home is returned to.
        user.click(R.id.activity_camera_bac_btn);

        // The patrol screen lists it and fetches its map file over the download channel.
        driver.back(home);
        PatrolActivity patrol = (PatrolActivity) driver.tap(R.id.activity_scout_monitor);
        assertTrue(driver.waitForText("Hall", 3000));
        // The map file is stored in the robot's document folder, named after the route.
        File mapFile = new File(FilePathController.getInstance().getDocumentPath(StandIns.SN), "Hall");
        // The file is written over the download channel after the list appears, so this waits
        // until it is not empty.
        assertTrue(user.waitFor(() -> mapFile.length() > 0, 3000));
        List<String> lines = Files.readAllLines(mapFile.toPath(), StandardCharsets.UTF_8);
        // Exactly two lines end in ",1", matching the two marks made.
        assertEquals(2, lines.stream().filter(line -> line.endsWith(",1")).count());

        // Run it from the dock: the row shows it is patrolling; tapping it again cancels.
        assertTrue(user.waitFor(() -> patrol.systemStatus.getBody().getBattary().getCharging() == 1, 5000));
        // Tapping the row starts the patrol; its video icon turns visible and the robot gets the
        // path name.
        user.row(R.id.activity_patrol_path_rv, 0, R.id.item_adapter_route_ly).performClick();
        assertTrue(user.waitFor(() -> user.row(R.id.activity_patrol_path_rv, 0, R.id.item_adapter_route_ly)
                .findViewById(R.id.item_adapter_route_video).getVisibility() == View.VISIBLE, 3000));
        assertTrue(world.robot.received().toString().contains("{\"path\":\"Hall\"}"));
        // A second tap, once confirmed, cancels; the icon hides and nav_cancel is sent.
        user.row(R.id.activity_patrol_path_rv, 0, R.id.item_adapter_route_ly).performClick();
        user.pressDialog(R.id.dialog_custom_positive_btn);
        assertTrue(user.waitFor(() -> user.row(R.id.activity_patrol_path_rv, 0, R.id.item_adapter_route_ly)
                .findViewById(R.id.item_adapter_route_video).getVisibility() != View.VISIBLE, 5000));
        assertTrue(world.robot.received().toString().contains("nav_cancel"));

        // A long press and confirm deletes the route; the empty view shows at once, and the robot
        // gets the name in a list.
        user.row(R.id.activity_patrol_path_rv, 0, R.id.item_adapter_route_ly).performLongClick();
        user.pressDialog(R.id.dialog_custom_positive_btn);
        assertTrue(user.shown(R.id.activity_patrol_empty_ry));
        assertTrue(user.waitFor(() -> world.robot.received().toString().contains("{\"name\":[\"Hall\"]}"), 2000));
    }

    /** J27: a scheduled patrol is added, edited, switched off and deleted. */
    @Test
    public void aScheduledPatrolIsAddedEditedSwitchedOffAndDeleted() {
        // Gives the robot a route named Hall for the schedule to pick.
        world.robot.addRoute("Hall", 2);
        // The patrol screen is kept so the schedule list can be reopened from it.
        Activity patrol = driver.tap(R.id.activity_scout_monitor);
        ScheduleActivity schedules = (ScheduleActivity) driver.tap(R.id.activity_patrol_schedule_ly);
        // The list starts empty.
        assertTrue(user.waitFor(() -> user.shown(R.id.activity_schedule_empty_ry), 3000));

        assertTrue(driver.tap(R.id.right_btn) instanceof NewSchedulerActivity);
        user.click(R.id.activity_new_scheduler_router_layout);
        assertTrue(user.waitFor(() -> PatrolScreens.dialogShows("Hall"), 3000));
        user.chooseInDialog("Hall");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        user.click(R.id.activity_new_scheduler_repeat_layout);
        user.chooseInDialog("Monday");
        user.chooseInDialog("Friday");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        // Days show in week order with Monday first, as "Mon, Fri".
        assertEquals("Mon, Fri", ((TextView) driver.current.findViewById(R.id.activity_new_scheduler_repeat_tv)).getText().toString());
        // The hour wheel is turned on by dragging it up.
        NumberPicker hour = driver.current.findViewById(R.id.view_time_picker_hour);
        NumberPicker minute = driver.current.findViewById(R.id.view_time_picker_minute);
        int hourBefore = hour.getValue();
        user.drag(hour, hour.getWidth() / 2f, hour.getHeight() * 0.8f, hour.getWidth() / 2f, hour.getHeight() * 0.2f);
        assertTrue(hour.getValue() != hourBefore);
        // The time is formatted as two-digit hour and minute to match the list, e.g. hour 7 and
        // minute 5 give "07:05".
        String time = String.format(Locale.US, "%02d:%02d", hour.getValue(), minute.getValue());
        user.click(R.id.right_title);
        assertTrue(user.waitFor(() -> driver.current.isFinishing(), 3000));

        driver.back(schedules);
        // One row after saving, showing the days, the route and the time.
        assertTrue(user.waitFor(() -> user.rows(R.id.activity_schedule_rv) == 1, 3000));
        assertTrue(driver.waitForText("Mon, Fri", 2000));
        assertTrue(AppDriver.texts(schedules).contains("Hall"));
        assertTrue(AppDriver.texts(schedules).contains(time));

        // Edit: Friday off, Sunday on.
        user.row(R.id.activity_schedule_rv, 0, R.id.item_adapter_schedule_ly).performClick();
        // Tapping the row opens the editor for that schedule.
        assertTrue(driver.follow(2000) instanceof NewSchedulerActivity);
        user.click(R.id.activity_new_scheduler_repeat_layout);
        // Friday is cleared and Sunday added, and the list then shows "Sun, Mon", Sunday first.
        user.chooseInDialog("Friday");
        user.chooseInDialog("Sunday");
        user.pressDialog(R.id.dialog_custom_positive_btn);
        user.click(R.id.right_title);
        assertTrue(user.waitFor(() -> driver.current.isFinishing(), 3000));
        driver.back(schedules);
        assertTrue(driver.waitForText("Sun, Mon", 3000));

        // Switched off: opened again, the list shows what the robot keeps; then deleted.
        ((Switch) user.row(R.id.activity_schedule_rv, 0, R.id.item_adapter_schedule_switch)).performClick();
        assertTrue(user.waitFor(() -> world.robot.received().toString().contains("\"active\":0"), 2000));
        // Reopening reloads the list, so the unchecked switch reflects what the robot keeps.
        schedules = reopenSchedules(patrol);
        assertTrue(user.waitFor(() -> user.rows(R.id.activity_schedule_rv) == 1, 3000));
        assertFalse(((Switch) user.row(R.id.activity_schedule_rv, 0, R.id.item_adapter_schedule_switch)).isChecked());
        // The swipe menu's first button deletes the row; the empty view shows at once.
        user.swipeMenu(R.id.activity_schedule_rv, 0);
        assertTrue(user.shown(R.id.activity_schedule_empty_ry));
        // Reopened again, the list is still empty, so the delete reached the robot.
        reopenSchedules(patrol);
        assertTrue(user.waitFor(() -> user.shown(R.id.activity_schedule_empty_ry), 3000));
    }

    /**
     * Closes the schedule screen with its left header and opens a new one from the patrol screen,
     * so the list is loaded again.
     */
    private ScheduleActivity reopenSchedules(Activity patrol) {
        user.click(R.id.layout_left);
        driver.back(patrol);
        return (ScheduleActivity) driver.tap(R.id.activity_patrol_schedule_ly);
    }

    /**
     * Reads the zone the robot keeps and returns contour point 2, the bottom-right corner when
     * corners run clockwise from top-left.
     */
    private JsonObject bottomRightOfZone() {
        return JsonParser.parseString(world.robot.param("monitor")).getAsJsonObject().getAsJsonObject("zone")
                .getAsJsonArray("areas").get(0).getAsJsonObject().getAsJsonArray("contour").get(2).getAsJsonObject();
    }

    /** J28: detection settings are read from the robot, changed, and a drawn zone is saved. */
    @Test
    public void detectionSettingsAreChangedAndAZoneIsDrawn() {
        Camera2Activity live = (Camera2Activity) driver.tap(R.id.activity_scout_video);
        assertTrue(user.waitFor(() -> live.systemStatus != null, 5000));
        DetectActivity detect = (DetectActivity) driver.tap(R.id.activity_camera_detect_btn);
        Switch person = detect.findViewById(R.id.activity_detect_person_onoff_switch);
        Switch motion = detect.findViewById(R.id.activity_detect_motion_onoff_switch);
        // Motion comes on from the robot and person off; the zone entry stays hidden while the
        // zone is off.
        assertTrue(user.waitFor(motion::isChecked, 3000));
        assertFalse(person.isChecked());
        assertFalse(user.shown(R.id.activity_detect_zone_activity_zone_layout));

        person.performClick();
        // Turning pets on sets both cat and dog; turning dog off then leaves only cat.
        user.click(R.id.activity_detect_pet_onoff_switch);
        // Pets on turns both on; dogs off leaves cats.
        user.click(R.id.activity_detect_pet_dog_switch);
        user.click(R.id.activity_detect_zone_onoff_switch);
        // Turning the zone on shows its entry.
        assertTrue(user.shown(R.id.activity_detect_zone_activity_zone_layout));
        ZoneActivity zone = (ZoneActivity) driver.tap(R.id.activity_detect_zone_activity_zone_layout);
        // The zone frame shows over the live picture once the first frame is decoded.
        View rect = zone.findViewById(R.id.activity_zone_rv);
        // The zone frame appears only after the first live frame is decoded, hence the long wait
        // and short extra run.
        assertTrue(user.waitFor(() -> rect.isShown() && rect.getWidth() > 0, 8000));
        driver.run(200);
        // Drags the bottom-right corner from 0.8 to 0.9 of the frame both ways.
        user.drag(rect, rect.getWidth() * 0.8f, rect.getHeight() * 0.8f, rect.getWidth() * 0.9f, rect.getHeight() * 0.9f);
        user.click(R.id.right_img_btn);
        // The robot keeps the zone with its corner moved.
        assertTrue(user.waitFor(() -> Math.abs(bottomRightOfZone().get("x").getAsDouble() - 0.9) < 0.005, 2000));
        assertEquals(0.9, bottomRightOfZone().get("y").getAsDouble(), 0.005);
        // Hands the zone screen's result back to the detection screen.
        user.returnResult(detect, zone);

        // Opened again, the screen shows what the robot keeps.
        user.click(R.id.layout_left);
        driver.back(live);
        DetectActivity again = (DetectActivity) driver.tap(R.id.activity_camera_detect_btn);
        Switch personAgain = again.findViewById(R.id.activity_detect_person_onoff_switch);
        // The new screen loads from the robot: person, cat and zone come back on, and dog stays
        // off.
        assertTrue(user.waitFor(personAgain::isChecked, 3000));
        assertTrue(((Switch) again.findViewById(R.id.activity_detect_pet_cat_switch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.activity_detect_pet_dog_switch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.activity_detect_zone_onoff_switch)).isChecked());
        // The next change sends the pets as the robot reported them.
        JsonObject monitor = user.sentBy(world.robot, 3004, personAgain::performClick).getAsJsonObject("monitor");
        assertTrue(monitor.get("cat").getAsBoolean());
        assertFalse(monitor.get("dog").getAsBoolean());
    }
}
