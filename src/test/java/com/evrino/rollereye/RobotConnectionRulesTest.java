/*
 * Checks the rules that the robot setup guide and its connection keep. The tests drive the app
 * through the driver and world set up by WithStandIns. They reuse the user steps from
 * RobotConnectionTest, so each test follows the same screens a user would. The tests cover four
 * cases: the password step refuses a password it flags as the default or an incomplete entry; a
 * bind the cloud refuses keeps the robot with its first owner; a robot that stays silent ends in a
 * retry message; and only HOTSPOT_IP switches the app into direct mode.
 */
package com.evrino.rollereye;

import static com.evrino.rollereye.RobotConnectionTest.HOTSPOT_IP;
import static com.evrino.rollereye.RobotConnectionTest.click;
import static com.evrino.rollereye.RobotConnectionTest.configureHomeWifi;
import static com.evrino.rollereye.RobotConnectionTest.joinTheRobotsHotspot;
import static com.evrino.rollereye.RobotConnectionTest.reachTheRobot;
import static com.evrino.rollereye.RobotConnectionTest.setHotspotPassword;
import static com.evrino.rollereye.RobotConnectionTest.text;
import static com.evrino.rollereye.RobotConnectionTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.UI.Activity.Guide.GuidePwdActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiConfigActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rules the robot connection rests on: the forced hotspot password, a bind the cloud refuses, a robot that does not
 * answer, and the direct-mode address check.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotConnectionRulesTest extends WithStandIns {
    @Test
    public void theHotspotPasswordMustChangeWhileTheRobotReportsItsDefault() {
        world.cloud.addAccount("bob", "bob@example.com", "secret123");
        // joinTheRobotsHotspot logs in with the account added just above, so that account must
        // exist first. The false argument makes the wheel dialog pick dialog_wheel_m rather than
        // dialog_wheel_t.
        Activity guide = joinTheRobotsHotspot(driver, false);
        assertTrue(driver.tap(R.id.activity_guide_con_dev_next_btn) instanceof GuidePwdActivity);

        driver.type(R.id.activity_guide_pwd_pwd_et, "12345678");
        driver.type(R.id.activity_guide_pwd_confirm_et, "12345678");
        click(driver, R.id.activity_guide_pwd_next_btn);
        // The error is read from the password field's layout, not from a dialog. String.valueOf
        // turns a missing (null) error into the text "null", so the comparison fails cleanly
        // instead of throwing.
        assertEquals(driver.current.getString(R.string.init_wifi_enter_defalut_pwd), String.valueOf(
                ((TextInputLayout) driver.current.findViewById(R.id.activity_guide_pwd_pwd_layout)).getError()));
        // received() holds every command text the robot got, so the absence of wifi_mod shows the
        // rejected password was never sent.
        assertFalse(world.robot.received().toString().contains("wifi_mod"));

        // Nor is a password typed and cleared again.
        driver.type(R.id.activity_guide_pwd_pwd_et, "garden-gate-7");
        driver.type(R.id.activity_guide_pwd_confirm_et, "garden-gate-7");
        // Emptying only the first field after both matched leaves the two fields unequal and one
        // of them empty, so Next must still send nothing.
        driver.type(R.id.activity_guide_pwd_pwd_et, "");
        click(driver, R.id.activity_guide_pwd_next_btn);
        // Running the looper for 300 ms gives any delayed send time to reach the robot before the
        // check.
        driver.run(300);
        assertFalse(world.robot.received().toString().contains("wifi_mod"));

        // Going back does not help while the robot still reports its default password.
        back(guide);
        // The robot still reports its default password, so the guide's Next leads to the password
        // step again.
        assertTrue(driver.tap(R.id.activity_guide_con_dev_next_btn) instanceof GuidePwdActivity);

        // Once it is changed, the guide only offers home Wi-Fi.
        assertTrue(setHotspotPassword(driver, "garden-gate-7") instanceof WiFiConfigActivity);
        back(guide);
        click(driver, R.id.activity_guide_con_dev_next_btn);
        // After the change, Next on the guide shows the home Wi-Fi offer straight away. follow
        // then finds no new screen within 500 ms.
        waitForDialog(driver, driver.current.getString(R.string.guide_pwd_connect_to_remote_wifi));
        assertNull(driver.follow(500));
    }

    /** The back arrow of the current screen, which returns to the guide below it. */
    private void back(Activity guide) {
        // This taps the current screen's back arrow and checks that the screen is closing.
        // driver.back(guide) then makes the given guide the driver's current screen, so later taps
        // reach it.
        click(driver, R.id.layout_left);
        assertTrue(driver.current.isFinishing());
        driver.back(guide);
    }

    @Test
    public void aBindTheCloudRefusesLeavesTheRobotWithItsOwner() {
        // A second account already owns the robot with StandIns.SN before the newly added account
        // tries to bind it.
        world.accountWithRobot("carol", "secret456");
        world.cloud.addAccount("bob", "bob@example.com", "secret123");
        reachTheRobot(driver, false);
        assertTrue(setHotspotPassword(driver, "garden-gate-7") instanceof WiFiConfigActivity);

        // configureHomeWifi waits for the no-permission text here rather than the success text
        // that the other bind test expects.
        Dialog refused = configureHomeWifi(driver, "HomeNet", "home-pass-1",
                driver.current.getString(R.string.remote_wifi_config_no_permission));
        // The owner stays the first account and no default P2P client is saved, so the refused
        // bind leaves the phone with no stored robot.
        assertEquals("carol", world.cloud.robotOwner(StandIns.SN));
        assertNull(SharedPreferenceData.getDefaultP2PClient(driver.app));
        // Confirming the refusal dialog closes the Wi-Fi configuration screen.
        refused.findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertTrue(driver.current.isFinishing());
    }

    @Test
    public void aRobotThatDoesNotAnswerEndsTheWaitWithARetryMessage() {
        world.cloud.addAccount("bob", "bob@example.com", "secret123");
        assertTrue(driver.logIn("bob", "secret123") instanceof GuideConDevActivity);
        // The robot is stopped before the hotspot is joined. The guide's button still turns to
        // Next, because only the address is checked, but no link to the robot can follow.
        world.robot.stop();
        driver.joinWifi(HOTSPOT_IP);
        String label = driver.current.getString(R.string.Next);
        assertTrue(driver.waitFor(() -> label.equals(text(driver, R.id.activity_guide_con_dev_next_btn)), 5000));

        // The guide gives up after about 7 s without a link to the robot.
        click(driver, R.id.activity_guide_con_dev_next_btn);
        // Allowing 15000 ms leaves room above the guide's own wait before the retry message
        // appears.
        waitForDialog(driver, driver.current.getString(R.string.request_fail_retry), 15000);
        // No new screen starts after the failure.
        assertNull(driver.follow(200));
    }

    @Test
    public void onlyTheRobotsHotspotAddressSelectsDirectMode() {
        world.cloud.addAccount("bob", "bob@example.com", "secret123");
        assertTrue(driver.logIn("bob", "secret123") instanceof GuideConDevActivity);

        // This address is off the hotspot's subnet. The mode stays P2P, no socket connects and the
        // robot receives no command; the received list is used as the failure message.
        driver.joinWifi("192.168.1.23");
        driver.run(1500);
        assertEquals(ConnectMode.P2P, Global.getInstance().getConnectMode());
        assertFalse(Global.getInstance().getSocketServices().isConnect());
        assertTrue(world.robot.received().toString(), world.robot.received().isEmpty());
        // Without the hotspot, Next reopens the wheel-type dialog. The dialog is dismissed so it
        // is not left showing over the guide.
        click(driver, R.id.activity_guide_con_dev_next_btn);
        assertTrue(AppDriver.dialogTexts().contains(driver.current.getString(R.string.wheel_title)));
        ShadowDialog.getLatestDialog().dismiss();

        // Joining HOTSPOT_IP switches the mode at once. Within 3 s the robot receives the command
        // with id 1007 and cmd p2p, and the guide's button reads Next.
        driver.joinWifi(HOTSPOT_IP);
        assertEquals(ConnectMode.WIFIDIRECT, Global.getInstance().getConnectMode());
        assertTrue(driver.waitFor(() -> world.robot.received().contains("{\"id\":\"1007\",\"cmd\":\"p2p\",\"body\":null}"), 3000));
        assertEquals(driver.current.getString(R.string.Next), text(driver, R.id.activity_guide_con_dev_next_btn));
    }
}
