/*
 * Logs bob in, waits for the robot and accepts the home screen's firmware prompt. On the update
 * screen it then waits for the offered version, the install button and the up-to-date message, and
 * checks that the fake robot now reports the new firmware.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.UpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J38: the robot's new firmware, from the home screen's prompt: download, then install. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends WithRobotAccount {
    @Before
    public void setUp() {
        // 200 ms per update step keeps the whole download and install within the waits of the
        // test.
        world.robot.setOtaStepMillis(200);
    }

    @Test
    public void theHomePromptDownloadsAndInstallsTheNewFirmware() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(15000));
        assertTrue(SystemTab.waitForDialog(driver, driver.current.getString(R.string.guide_new_firmware_download), 8000));
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        Activity update = driver.follow(3000);
        assertTrue(String.valueOf(update), update instanceof UpdateActivity);
        // The screen shows the version with a dot where the robot's name for it has an underscore.
        assertTrue(driver.waitForText("fw.020130", 3000));

        assertTrue(SystemTab.waitForView(driver, R.id.activity_update_btn, 10000));
        SystemTab.click(driver, R.id.activity_update_btn);
        assertTrue(driver.waitForText(update.getString(R.string.setting_update_firmware_up_to_date), 10000));
        assertEquals("fw_020130", world.robot.firmware());
    }
}
