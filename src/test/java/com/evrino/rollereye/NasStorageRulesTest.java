package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import com.evrino.rollereye.UI.Activity.NasStorage.NasConfigActivity;
import com.evrino.rollereye.UI.Activity.NasStorage.NasScanListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the NAS screens check, and what they show of the robot's answers. */
@RunWith(RobolectricTestRunner.class)
public class NasStorageRulesTest extends WithRobotAccount {
    private Activity scanScreen() {
        SystemTab.open(driver);
        Activity scan = driver.tap(R.id.fragment_setting_system_firmware_nas);
        assertTrue(String.valueOf(scan), scan instanceof NasScanListActivity);
        // Waiting for the scanned address means the list is filled before a test types into the
        // form.
        assertTrue(driver.waitForText("192.0.2.20", 5000));
        return scan;
    }

    @Test
    public void aNasLoginTheRobotRefusesKeepsTheUserOnTheScan() {
        Activity scan = scanScreen();

        // A NAS the form cannot name is not tried at all.
        driver.type(R.id.activity_nas_scan_storage_name_et, "StoreBox");
        // An octet of 300 is past the IPv4 limit of 255, so this click must leave the user on the
        // select prompt with no connectNas sent.
        driver.type(R.id.activity_nas_scan_storage_ip_et, "192.0.2.300");
        SystemTab.click(driver, R.id.activity_nas_scan_next);
        assertTrue(driver.waitForText(scan.getString(R.string.nas_storage_select), 1000));
        assertEquals(0, commandsReceived("connectNas"));

        // The robot refuses the password: its answer shows and the user stays.
        SystemTab.tapText(driver, "StoreBox");
        driver.type(R.id.activity_nas_scan_username_et, "admin");
        driver.type(R.id.activity_nas_scan_pwd_et, "guess");
        SystemTab.click(driver, R.id.activity_nas_scan_next);
        assertTrue(SystemTab.waitForDialog(driver, "wrong user name or password", 5000));
        // No new screen within 500 ms: the scan screen stays current.
        assertNull(driver.follow(500));
        // Exactly one connectNas, since the bad address earlier sent none, and the refusal stops
        // the flow before getNasDirectory.
        assertEquals(1, commandsReceived("connectNas"));
        assertEquals(0, commandsReceived("getNasDirectory"));
        assertFalse(scan.isFinishing());
    }

    @Test
    public void turningNasStorageOffShowsThatItStopped() {
        scanScreen();
        SystemTab.tapText(driver, "StoreBox");
        driver.type(R.id.activity_nas_scan_username_et, "admin");
        driver.type(R.id.activity_nas_scan_pwd_et, "nas-pass");
        driver.tap(R.id.activity_nas_scan_next);
        assertTrue(driver.waitForText("/backup", 5000));
        SystemTab.tapText(driver, "/backup");
        Activity config = driver.follow(5000);
        assertTrue(String.valueOf(config), config instanceof NasConfigActivity);
        // The pause gives the config screen time to fill in before its error line is checked as
        // hidden.
        driver.run(500);
        assertFalse(config.findViewById(R.id.activity_nas_config_error).isShown());

        Switch on = config.findViewById(R.id.activity_nas_config_record_switch);
        // Recording is on for this NAS, so one click turns it off.
        assertTrue(on.isChecked());
        on.performClick();
        assertTrue(SystemTab.waitForView(driver, R.id.activity_nas_config_error, 5000));
        // The robot must get activate set to 0; the error view showing is how the screen reports
        // that storage stopped.
        assertTrue(world.robot.received().toString().contains("\"activate\":0"));
    }
}
