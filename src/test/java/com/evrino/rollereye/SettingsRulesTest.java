package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.HelloActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.TwoSetpAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Rules the settings rest on: reboot only on the charger, the authenticator code, the last robot, the language (J37). */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest extends SettingsSteps {
    /**
     * Every test needs this to pass. The login must land on ScoutActivity, and waitForRobot must
     * succeed within 10 s, or the test fails here before its own steps.
     */
    @Before
    public void setUp() {
        // No firmware update on offer, so the home screen below asks nothing meanwhile.
        world.robot.setOtaAvailable(null);
        Activity home = driver.logIn("bob", "secret123");
        assertTrue(String.valueOf(home), home instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
    }

    @Test
    public void rebootIsRefusedWhileTheRobotIsOffItsCharger() {
        // The second flag is false, which this test treats as the robot being off its charger; the
        // battery is at 60.
        world.robot.setBattery(60, false);
        openSettingsFromHome();
        press(R.id.activity_setting_radio_system);
        // Counts the status commands so far, then waits for at least one more. This way the reboot
        // press below happens after the app has polled the robot with the battery state set above.
        long polls = commandsReceived("status");
        assertTrue(driver.waitFor(() -> commandsReceived("status") > polls, 5000));
        driver.run(300);

        // The press must show the charge warning. Confirming it must send no reboot command and
        // must leave the P2P session open.
        press(R.id.fragment_setting_system_reboot);
        assertTrue(AppDriver.dialogTexts().contains(driver.current.getString(R.string.setting_charge_reboot)));
        confirm();
        driver.run(500);
        assertEquals(0, commandsReceived("reboot"));
        assertTrue(world.robot.p2pSessions() > 0);
    }

    /**
     * Turning on two-step opens TwoSetpAuthActivity. The test then waits until the shown key has
     * at least 16 characters before typing any code.
     */
    @Test
    public void aShortOrWrongAuthenticatorCodeIsRefused() throws Exception {
        openSettingsFromHome();
        press(R.id.activity_setting_radio_secrecy);
        assertTrue(driver.waitFor(() -> shown(R.id.fragment_secrecy_2_step_switch), 5000));
        press(R.id.fragment_secrecy_2_step_switch);
        assertTrue(driver.tap(R.id.fragment_secrecy_2_step_authenticator_layout) instanceof TwoSetpAuthActivity);
        assertTrue(driver.waitFor(() -> text(R.id.activity_two_step_auth_key).length() >= 16, 5000));

        // A five-digit code must give the inline error text and open no dialog.
        driver.type(R.id.activity_two_step_auth_et, "12345");
        press(R.id.activity_two_step_auth_btn);
        assertTrue(driver.waitForText(driver.current.getString(R.string.setting_secrecy_2_step_auth_code_increet), 2000));
        assertTrue(AppDriver.dialogTexts().isEmpty());

        // A code the authenticator does not show now, nor half a minute before or after.
        String key = text(R.id.activity_two_step_auth_key);
        // Computes the codes for the current 30-second step and the steps on either side of it, so
        // a code accepted with some clock drift is never chosen by accident.
        long now = System.currentTimeMillis();
        java.util.List<String> shownCodes = java.util.Arrays.asList(SettingsAccountTest.totp(key, now - 30000),
                SettingsAccountTest.totp(key, now), SettingsAccountTest.totp(key, now + 30000));
        // Counts up from 000000 and stops at the first code not among the three excluded ones.
        // Since only three codes are excluded, wrong ends at 3 or lower.
        int wrong = 0;
        while (shownCodes.contains(String.format("%06d", wrong))) {
            wrong++;
        }
        driver.type(R.id.activity_two_step_auth_et, String.format("%06d", wrong));
        press(R.id.activity_two_step_auth_btn);
        String failed = driver.current.getString(R.string.Verification_fail);
        // A wrong six-digit code gives the Verification_fail dialog. After confirming it, the
        // screen stays open and the account's totp value on the cloud is still 0.
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(failed), 5000));
        confirm();
        assertFalse(driver.current.isFinishing());
        String token = SharedPreferenceData.getUserToken(driver.app);
        assertEquals(0, Global.getInstance().getHttpServices().getServerServiceAPI().queryInfo(token)
                .blockingFirst().getData().getTotp());
    }

    @Test
    public void unbindingTheActiveRobotLeavesNoRobot() {
        openSettingsFromHome();
        assertEquals(StandIns.SN, text(R.id.fragment_setting_connect_current_device_sn));
        press(R.id.fragment_setting_connect_remove);
        assertTrue(AppDriver.dialogTexts().contains(driver.current.getString(R.string.setting_connect_remove_scout_tips)));
        confirm();

        assertTrue(driver.waitForText(driver.current.getString(R.string.remove_success), 5000));
        assertNull(world.cloud.robotOwner(StandIns.SN));
        assertEquals(driver.current.getString(R.string.NA), text(R.id.fragment_setting_connect_current_device_sn));
        assertEquals(driver.current.getString(R.string.DisConnect), text(R.id.fragment_setting_connect_connect_status_tv));
        assertFalse(shown(R.id.fragment_setting_connect_remove));
        assertTrue(Global.getInstance().getP2PService().getList_client().isEmpty());
        assertTrue(driver.waitFor(() -> world.robot.p2pSessions() == 0, 5000));
    }

    @Test
    public void theChosenLanguageShowsOnEveryScreenAndAfterAFreshStart() {
        Activity settings = chooseLanguage("简体中文");
        assertTrue(settings.isFinishing());
        assertEquals("zh", SharedPreferenceData.getUserLanguage(driver.app));
        assertTrue(AppDriver.texts(driver.current).contains("实时视频"));

        // The app started afresh on a phone set to English keeps the choice.
        Locale.setDefault(Locale.US);
        RuntimeEnvironment.setQualifiers("en-rUS");
        driver = new AppDriver();
        assertTrue(driver.startApp() instanceof ScoutActivity);
        assertTrue(AppDriver.texts(driver.current).contains("实时视频"));

        chooseLanguage("English");
        assertTrue(AppDriver.texts(driver.current).contains("Live video"));
    }

    /** Picks a language in the system settings; returns the settings screen, once the app has restarted at home. */
    private Activity chooseLanguage(String name) {
        Activity settings = openSettingsFromHome();
        press(R.id.activity_setting_radio_system);
        press(R.id.fragment_setting_system_language);
        Dialog languages = ShadowDialog.getLatestDialog();
        ListView list = languages.findViewById(R.id.dialog_listview_list);
        // Clicks each list row whose text contains the given name; the loop does not stop at the
        // first match.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(name)) {
                list.performItemClick(null, i, i);
            }
        }
        languages.findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertTrue(driver.follow(3000) instanceof HelloActivity);
        assertTrue(driver.follow(8000) instanceof ScoutActivity);
        return settings;
    }

    @Test
    public void theHiddenRootItemNeedsFiveTapsAndItsPassword() {
        openSettingsFromHome();
        press(R.id.activity_setting_radio_system);
        // Four taps on the firmware version leave the root item hidden, and the fifth tap shows
        // it.
        for (int i = 0; i < 4; i++) {
            press(R.id.fragment_setting_system_firmware_version);
        }
        assertFalse(shown(R.id.fragment_setting_system_root));
        press(R.id.fragment_setting_system_firmware_version);
        assertTrue(shown(R.id.fragment_setting_system_root));

        press(R.id.fragment_setting_system_root);
        // Confirms the first dialog, then types into the first EditText found in the password
        // dialog. The refusal text must appear, and the robot must receive no ROOT command.
        confirm();
        Dialog password = ShadowDialog.getLatestDialog();
        findEdit(password.getWindow().getDecorView()).setText("654321");
        password.findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertTrue(driver.waitForText(driver.current.getString(R.string.nas_storage_wrong_password), 2000));
        assertEquals(0, commandsReceived("ROOT"));
    }
}
