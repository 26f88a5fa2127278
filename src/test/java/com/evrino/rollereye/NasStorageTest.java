/*
 * Walks one NAS set-up from start to removal in the app: from the system tab it opens the scan
 * list, picks the found box, logs in, picks a folder and reaches the config screen. It then
 * changes how long recordings are kept, leaves, and comes back. Last it deletes the videos and
 * then the NAS set-up. Steps must run in this order, since the system tab's target (config screen
 * or scan list) depends on what earlier steps saved or removed on the robot.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.evrino.rollereye.UI.Activity.NasStorage.NasConfigActivity;
import com.evrino.rollereye.UI.Activity.NasStorage.NasPathActivity;
import com.evrino.rollereye.UI.Activity.NasStorage.NasScanListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J39: recordings saved on a NAS, set up and removed from the system tab. */
@RunWith(RobolectricTestRunner.class)
public class NasStorageTest extends WithRobotAccount {
    @Test
    public void setUpANasChangeItsSettingsAndRemoveIt() {
        Activity settings = SystemTab.open(driver);
        Activity scan = driver.tap(R.id.fragment_setting_system_firmware_nas);
        // The activity's string form is the failure message, so a failure names the screen that
        // opened instead.
        assertTrue(String.valueOf(scan), scan instanceof NasScanListActivity);
        // A row can be tapped only once the scan has listed the NAS address, so this waits up to
        // five seconds.
        assertTrue(driver.waitForText("192.0.2.20", 5000));
        SystemTab.tapText(driver, "StoreBox");
        driver.type(R.id.activity_nas_scan_username_et, "admin");
        driver.type(R.id.activity_nas_scan_pwd_et, "nas-pass");
        assertTrue(driver.tap(R.id.activity_nas_scan_next) instanceof NasPathActivity);
        assertTrue(driver.waitForText("/public/robot", 5000));
        SystemTab.tapText(driver, "/public/robot");
        // Choosing a folder opens the config screen by itself, so the new screen is followed
        // rather than tapped.
        Activity config = driver.follow(5000);
        assertTrue(String.valueOf(config), config instanceof NasConfigActivity);
        // The scan list must already be destroyed, so the set-up screens do not stay behind the
        // config screen.
        driver.run(300);
        assertTrue(scan.isDestroyed());

        // The robot reports when it last saved to the NAS.
        TextView date = config.findViewById(R.id.activity_nas_config_date);
        // The saved date arrives from the robot after the screen opens, so this waits for
        // non-empty text.
        assertTrue(driver.waitFor(() -> date.getText().length() > 0, 5000));
        assertTrue(date.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(AppDriver.texts(config).contains("StoreBox"));

        // Keep recordings for 30 days.
        SystemTab.click(driver, R.id.activity_nas_config_record_expire);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview_list);
        // Position 2, the third entry, is taken as 30 days; the "30 days" check after reopening
        // confirms it.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        driver.run(500);
        // The left header finishes the config screen.
        config.findViewById(R.id.layout_left).performClick();
        assertTrue(config.isFinishing());
        driver.back(settings);

        // The system tab now goes straight to the saved set-up.
        config = driver.tap(R.id.fragment_setting_system_firmware_nas);
        assertTrue(String.valueOf(config), config instanceof NasConfigActivity);
        // The message lists every text on screen, so a failure shows what was there.
        assertTrue(AppDriver.texts(config).toString(), AppDriver.texts(config).contains("30 days"));

        SystemTab.click(driver, R.id.activity_nas_config_delete_video);
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        assertTrue(SystemTab.waitForDialog(driver, config.getString(R.string.delete_success), 5000));
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        // Deleting only the videos leaves the config screen open.
        assertFalse(config.isFinishing());

        SystemTab.click(driver, R.id.activity_nas_config_delete_nas);
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        assertTrue(SystemTab.waitForDialog(driver, config.getString(R.string.delete_success), 5000));
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        // Deleting the NAS closes the config screen and sends the robot a deleteNasFiles command.
        assertTrue(config.isFinishing());
        assertTrue(world.robot.received().toString().contains("\"deleteNasFiles\""));
        driver.back(settings);
        // With the set-up gone, the system tab leads to the scan list again.
        assertTrue(driver.tap(R.id.fragment_setting_system_firmware_nas) instanceof NasScanListActivity);
    }
}
