/*
 * Tests the firmware update screen against the fake robot's update steps, whose pace each test
 * sets in milliseconds. The first test watches the progress bar while the system tab's own
 * download runs, checks every value it shows against the percent text, and then starts the
 * install. The second makes the robot fail the download and then the install. It checks which
 * buttons remain, that the install is refused off the charger, and that the robot's firmware stays
 * as it was.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** What the firmware update screen shows of the robot's steps: its progress, and a step that fails. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest extends WithRobotAccount {
    @Test
    public void theBarShowsTheRobotsOwnDownloadProgressAndRestartsForTheInstall() {
        // 800 ms per step is slow enough for the 50 ms polling below to see several separate
        // progress values.
        world.robot.setOtaStepMillis(800);
        SystemTab.open(driver);
        // The system tab starts the download by itself and says so.
        assertTrue(SystemTab.waitForView(driver, R.id.fragment_setting_system_firmware_update_download_tv, 4000));
        Activity update = driver.tap(R.id.fragment_setting_system_firmware_update);
        assertTrue(String.valueOf(update), update instanceof UpdateActivity);

        ProgressBar bar = update.findViewById(R.id.activity_update_progress_bar);
        TextView percent = update.findViewById(R.id.activity_update_progress_tv);
        View install = update.findViewById(R.id.activity_update_btn);
        List<Integer> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 seconds until the install button appears, recording each new value
        // while the bar is shown and checking the text beside it, for example 40 with 40%.
        while (!install.isShown() && System.currentTimeMillis() < end) {
            driver.run(50);
            if (bar.isShown() && (shown.isEmpty() || shown.get(shown.size() - 1) != bar.getProgress())) {
                shown.add(bar.getProgress());
                assertEquals(bar.getProgress() + "%", percent.getText().toString());
            }
        }
        assertTrue(install.isShown());
        // At least two values are needed, each a multiple of ten and each higher than the one
        // before, such as 0, 10, 20.
        assertTrue(shown.toString(), shown.size() >= 2);
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(shown.toString(), 0, shown.get(i) % 10);
            assertTrue(shown.toString(), i == 0 || shown.get(i) > shown.get(i - 1));
        }
        // Once the install is offered, the download bar is hidden.
        assertFalse(bar.isShown());

        SystemTab.click(driver, R.id.activity_update_btn);
        // Starting the install resets the bar and its text to zero before the install's own
        // progress arrives.
        assertEquals(0, bar.getProgress());
        assertEquals("0%", percent.getText().toString());
        assertTrue(driver.waitForText(update.getString(R.string.setting_update_progress_tips1), 3000));
    }

    @Test
    public void aStepThatFailsShowsWhatIsLeftToDo() {
        // 2000 ms steps keep the download running long enough for the failure to hit it midway.
        world.robot.setOtaStepMillis(2000);
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(15000));
        assertTrue(SystemTab.waitForDialog(driver, driver.current.getString(R.string.guide_new_firmware_download), 8000));
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        Activity update = driver.follow(3000);
        assertTrue(SystemTab.waitForView(driver, R.id.activity_update_progress_layout, 8000));

        // The download breaks off (9003: no package): the screen offers the download again.
        world.robot.failOta("9003");
        assertTrue(SystemTab.waitForView(driver, R.id.activity_download_btn, 5000));
        assertFalse(update.findViewById(R.id.activity_update_progress_layout).isShown());
        assertTrue(driver.waitForText(update.getString(R.string.setting_update_new_firmware), 100));
        // Faster steps for the retried download.
        world.robot.setOtaStepMillis(200);
        SystemTab.click(driver, R.id.activity_download_btn);
        // The robot must get a second download command; the first came when the prompt was
        // accepted.
        assertTrue(driver.waitFor(() -> commandsReceived("startOtaDownload") == 2, 5000));
        assertTrue(SystemTab.waitForView(driver, R.id.activity_update_btn, 8000));

        // Off the charger the screen does not start the install.
        world.robot.setBattery(60, false);
        // Gives the app time to take in the new charging state before the tap.
        driver.run(2500);
        SystemTab.click(driver, R.id.activity_update_btn);
        assertTrue(AppDriver.dialogTexts().contains(update.getString(R.string.setting_update_charging_tips)));
        SystemTab.pressDialog(driver, R.id.dialog_custom_positive_btn);
        // The refusal happens before any install command reaches the robot.
        assertEquals(0, commandsReceived("startOtaInstall"));

        // On it, the install starts and then fails with another message: nothing is left to do.
        world.robot.setBattery(60, true);
        driver.run(2500);
        SystemTab.click(driver, R.id.activity_update_btn);
        assertTrue(driver.waitFor(() -> commandsReceived("startOtaInstall") == 1, 5000));
        world.robot.failOta("9001");
        assertTrue(driver.waitForText(update.getString(R.string.setting_update_no_firmware), 5000));
        assertFalse(update.findViewById(R.id.activity_update_btn).isShown());
        assertFalse(update.findViewById(R.id.activity_download_btn).isShown());
        assertFalse(update.findViewById(R.id.activity_update_progress_layout).isShown());
        // The failed install leaves the robot's firmware unchanged.
        assertEquals("fw_020108", world.robot.firmware());

        // No install runs any more, so the screen closes without asking.
        update.onBackPressed();
        assertTrue(update.isFinishing());
    }
}
