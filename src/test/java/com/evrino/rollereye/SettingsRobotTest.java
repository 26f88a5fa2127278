/*
 * Drives the robot settings tabs through the app's screens: robot choice and connection, display
 * and video, control, and system. Results are checked on the robot's parameter groups
 * (world.robot.param), in the cloud and in shared preferences. openSettings waits for the robot to
 * connect first, so the tabs show values read from the robot. chooseTheActiveRobotAndUnbindOne
 * skips that wait, because the robot the login picks there is offline. Changes reach the robot
 * asynchronously, so checks poll with driver.waitFor.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J14, J34, J35, J37: the robot settings, from the app's start against the cloud replacement and the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRobotTest extends SettingsSteps {
    @Before
    public void setUp() {
        // No firmware update on offer, so the home screen below asks nothing meanwhile.
        world.robot.setOtaAvailable(null);
    }

    private ServerServiceApi api() {
        return Global.getInstance().getHttpServices().getServerServiceAPI();
    }

    private Activity openSettings() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        // Waits up to 10 s for the robot connection; without it the tabs below would not yet hold
        // the robot's values.
        assertTrue(driver.waitForRobot(10000));
        return openSettingsFromHome();
    }

    private boolean robotHas(String group, String json) {
        // A plain substring match on the group's JSON text, so the fragment must match key order
        // and spacing exactly, e.g. "\"VIO\":0".
        return world.robot.param(group).contains(json);
    }

    /** The user lifts a finger from the bar at fraction (0..1) of its track. */
    private void release(int id, float fraction) {
        SeekBar bar = driver.current.findViewById(id);
        // Maps fraction onto the track between the paddings: with padding 16 on each side and
        // width 216, fraction 1 gives 16 + 1 * 184 = 200.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make the bar jump there and end tracking; the
        // 200 ms run lets the app handle the change.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        driver.run(200);
    }

    /** The row of the robot list that shows sn. */
    private View robotRow(String sn) {
        // Scans only the rows the RecyclerView has laid out and returns null if sn is not among
        // them, so callers poll until a row appears.
        RecyclerView list = driver.current.findViewById(R.id.fragment_setting_connect_select_device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (sn.equals(((TextView) row.findViewById(R.id.item_adapter_device_sn)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void chooseTheActiveRobotAndUnbindOne() {
        // A second robot of the account, switched off; bound last, it is the one the login makes current.
        world.cloud.addRobot("SN0002", "key-2");
        // Binding SN0002 through the API before the app logs in makes it the last bound robot, so
        // the login selects it; because it is switched off, the status starts as disconnected.
        String token = api().login("bob", "secret123").blockingFirst().getData().getToken();
        api().bindRobot(token, "SN0002", "key-2", 1).blockingFirst();

        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        openSettingsFromHome();
        String connected = driver.current.getString(R.string.Connected);
        String disconnected = driver.current.getString(R.string.DisConnect);
        assertEquals("SN0002", text(R.id.fragment_setting_connect_current_device_sn));
        assertEquals(disconnected, text(R.id.fragment_setting_connect_connect_status_tv));

        assertTrue(driver.waitFor(() -> robotRow(StandIns.SN) != null, 5000));
        // Choosing the powered robot connects to it and stores it as the default P2P client.
        robotRow(StandIns.SN).performClick();
        assertTrue(driver.waitFor(() -> connected.equals(text(R.id.fragment_setting_connect_connect_status_tv)), 5000));
        assertEquals(StandIns.SN, text(R.id.fragment_setting_connect_current_device_sn));
        assertEquals(StandIns.SN, SharedPreferenceData.getDefaultP2PClient(driver.app));

        assertTrue(driver.waitFor(() -> robotRow("SN0002") != null, 5000));
        TextView state = robotRow("SN0002").findViewById(R.id.item_adapter_device_status);
        assertEquals(driver.current.getString(R.string.offline), state.getText().toString());
        // Choosing the offline robot still stores it as the default, even though the status goes
        // back to disconnected.
        robotRow("SN0002").performClick();
        assertTrue(driver.waitFor(() -> disconnected.equals(text(R.id.fragment_setting_connect_connect_status_tv)), 5000));
        assertEquals("SN0002", SharedPreferenceData.getDefaultP2PClient(driver.app));

        // Removing the current robot unbinds it in the cloud. The app then falls back to
        // StandIns.SN, reconnects, and hides the robot selection list.
        press(R.id.fragment_setting_connect_remove);
        confirm();
        assertTrue(driver.waitForText(driver.current.getString(R.string.remove_success), 5000));
        assertNull(world.cloud.robotOwner("SN0002"));
        assertEquals("bob", world.cloud.robotOwner(StandIns.SN));
        assertEquals(StandIns.SN, SharedPreferenceData.getDefaultP2PClient(driver.app));
        assertEquals(StandIns.SN, text(R.id.fragment_setting_connect_current_device_sn));
        assertEquals(connected, text(R.id.fragment_setting_connect_connect_status_tv));
        assertFalse(driver.current.findViewById(R.id.fragment_setting_connect_select_device).isShown());
    }

    @Test
    public void displayAndVideoSettings() {
        openSettings();
        press(R.id.activity_setting_radio_display);
        // The tab starts from the robot's values: 720p resolution and middle bit rate.
        assertTrue(driver.waitFor(() -> checked(R.id.fragment_display_resolution_720), 5000));
        assertTrue(checked(R.id.fragment_display_bitr_rate_middle));

        press(R.id.fragment_display_resolution_1080);
        press(R.id.fragment_display_night_vision_on);
        assertTrue(driver.waitFor(() -> robotHas("video", "\"width\":1920,\"height\":1080")
                && robotHas("video", "\"nightVision\":1"), 5000));
        // The pattern requires 1 followed by a comma or a closing brace, so a bit rate of 10 would
        // not match; the bit rate is unchanged by the two presses.
        assertTrue(world.robot.param("video").matches(".*\"bitRate\":1[,}].*"));

        // The on-screen display of the live view: kept on the phone only.
        press(R.id.fragment_display_bit_rate_switch);
        // The bit rate and baseline overlays start on; one press each turns them off, and they are
        // stored only in preferences.
        press(R.id.fragment_display_baseline_switch);
        assertFalse(SharedPreferenceData.getShowBitRate(driver.app));
        assertFalse(SharedPreferenceData.getShowBaseLine(driver.app));
        // The baseline colour row is hidden while the baseline is off and shows again once it is
        // turned back on.
        assertFalse(driver.current.findViewById(R.id.fragment_display_baseline_color_ry).isShown());
        press(R.id.fragment_display_baseline_switch);
        assertTrue(driver.current.findViewById(R.id.fragment_display_baseline_color_ry).isShown());
        press(R.id.fragment_display_baseline_color_red);
        ((SeekBar) driver.current.findViewById(R.id.fragment_display_record_duration_sb)).setProgress(4);
        // The test expects progress 4 on the duration bar to be stored as 10, and the tab later
        // shows it as "10 min".
        assertTrue(SharedPreferenceData.getShowBaseLine(driver.app));
        assertEquals("#FF0000", SharedPreferenceData.getBaseLineColor(driver.app));
        assertEquals(10, SharedPreferenceData.getRecordDuration(driver.app));

        // Back to the tab: it shows what the robot holds now.
        press(R.id.activity_setting_radio_control);
        // Switching away and back rebuilds the display tab from what the robot now holds, which
        // proves the changes reached it.
        press(R.id.activity_setting_radio_display);
        assertTrue(driver.waitFor(() -> checked(R.id.fragment_display_resolution_1080)
                && checked(R.id.fragment_display_night_vision_on), 5000));
        assertEquals("10 min", text(R.id.fragment_display_record_duration));
    }

    @Test
    public void controlSettings() {
        openSettings();
        press(R.id.activity_setting_radio_control);
        // The control tab starts with VIO on and tracking off, as read from the robot.
        assertTrue(driver.waitFor(() -> checked(R.id.fragment_setting_control_vio_switch), 5000));
        assertFalse(checked(R.id.fragment_setting_control_track_switch));

        press(R.id.fragment_setting_control_vio_switch);
        assertTrue(driver.waitFor(() -> robotHas("motion", "\"VIO\":0"), 5000));
        press(R.id.fragment_setting_control_track_switch);
        // Tracking is stored in preferences per robot sn and also written to the robot's motion
        // group.
        assertTrue(driver.waitFor(() -> SharedPreferenceData.getTrackParam(driver.app, StandIns.SN) == 1, 5000));
        assertTrue(robotHas("motion", "\"track\":1"));

        press(R.id.fragment_setting_control_init_imu);
        // Calibration shows a dialog at once and sends initIMU; the dialog must close within 4 s.
        Dialog calibrating = ShadowDialog.getLatestDialog();
        assertTrue(calibrating.isShowing());
        assertTrue(commandsReceived("initIMU") > 0);
        assertTrue(driver.waitFor(() -> !calibrating.isShowing(), 4000));

        // Releasing at the far right end sets left sensitivity to 10, which is shown and also kept
        // in the control config under "Left_Sensitivity".
        release(R.id.fragment_setting_control_left_sb, 1f);
        assertEquals("10", text(R.id.fragment_setting_control_left_tv));
        assertEquals("10", SharedPreferenceData.getControlConfig(driver.app).get("Left_Sensitivity"));
    }

    @Test
    public void systemSettings() {
        openSettings();
        press(R.id.activity_setting_radio_system);
        // Versions and time zone are read from the robot once the tab connects; the app version
        // comes from the app itself.
        assertTrue(driver.waitFor(() -> "020108".equals(text(R.id.fragment_setting_system_firmware_version_tv)), 5000));
        assertEquals("1.0", text(R.id.fragment_setting_system_app_version));
        assertEquals("HW_1_00", text(R.id.fragment_setting_system_hardware_version_tv));
        assertEquals("GMT+00:00", text(R.id.setting_connect_firmware_timezone_tv));

        // Time zone: picked from the list, set on the robot through the time sync.
        press(R.id.fragment_setting_system_firmware_timezone);
        Dialog zones = ShadowDialog.getLatestDialog();
        ListView list = zones.findViewById(R.id.dialog_listview_list);
        // Clicks every list item whose text contains Asia/Tokyo; the positive button then applies
        // the selection.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains("Asia/Tokyo")) {
                list.performItemClick(null, i, i);
            }
        }
        zones.findViewById(R.id.dialog_custom_positive_btn).performClick();
        // Applying the zone changes the label to GMT+09:00 and writes the zone's area into the
        // robot's timeZone group.
        assertTrue(driver.waitFor(() -> "GMT+09:00".equals(text(R.id.setting_connect_firmware_timezone_tv)), 5000));
        assertTrue(robotHas("timeZone", "\"area\":\"Asia/Tokyo\""));

        // Sound effects off hides their volume, then a reset brings the robot's defaults and the volume back.
        press(R.id.fragment_setting_system_firmware_sound_effect_switch);
        assertTrue(driver.waitFor(() -> robotHas("soundEffect", "\"activate\":0"), 5000));
        assertFalse(shown(R.id.setting_connect_firmware_sound_value));
        // In this test the sdcard_format item sends reset, which restores the robot's defaults, so
        // sound effects come back on along with their volume.
        press(R.id.fragment_setting_system_sdcard_format);
        confirm();
        assertTrue(driver.waitFor(() -> checked(R.id.fragment_setting_system_firmware_sound_effect_switch), 5000));
        assertTrue(commandsReceived("reset") > 0);
        assertTrue(robotHas("soundEffect", "\"activate\":1"));
        assertTrue(shown(R.id.setting_connect_firmware_sound_value));

        // The hidden root item shows after five taps on the firmware version.
        for (int i = 0; i < 5; i++) {
            // Five taps on the firmware version reveal the hidden root item.
            press(R.id.fragment_setting_system_firmware_version);
        }
        assertTrue(driver.current.findViewById(R.id.fragment_setting_system_root).isShown());
        press(R.id.fragment_setting_system_root);
        confirm();
        Dialog password = ShadowDialog.getLatestDialog();
        // The password is typed into the dialog's edit field before confirming; success needs both
        // the dialog text and a ROOT command received by the robot.
        findEdit(password.getWindow().getDecorView()).setText("123456");
        password.findViewById(R.id.dialog_custom_positive_btn).performClick();
        String rooted = driver.current.getString(R.string.setting_system_root_success);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(rooted), 5000));
        assertTrue(commandsReceived("ROOT") > 0);
        confirm();

        // Reboot while the robot sits on its charger (as the last status told the screen): it goes down.
        press(R.id.fragment_setting_system_reboot);
        // Reboot sends the reboot command, and the robot's P2P sessions must then drop to zero.
        assertTrue(driver.waitFor(() -> commandsReceived("reboot") > 0, 2000));
        assertTrue(driver.waitFor(() -> world.robot.p2pSessions() == 0, 5000));
    }
}
