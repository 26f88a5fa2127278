/*
 * Drives the app through robot setup and Wi-Fi management: setting up a new robot from its own
 * hotspot, binding it to the account, and changing the robot's hotspot password and Wi-Fi from the
 * settings. The static helpers are the steps a user takes, and RobotConnectionRulesTest reuses
 * them. joinTheRobotsHotspot logs in, picks a wheel type and joins HOTSPOT_IP, and reachTheRobot
 * adds the Next tap. setHotspotPassword and configureHomeWifi then act on the screens that follow,
 * so they must run in that order. Every step works on driver.current, lets the looper run after a
 * tap, and finds dialogs by their text through waitForDialog, which searches the dialogs
 * Robolectric recorded as shown.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.UI.Activity.Guide.GuidePwdActivity;
import com.evrino.rollereye.UI.Activity.HelloActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.SettingActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiConfigActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiPwdActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiSwitchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J10-J13: set a new robot up from its own hotspot, bind it to the account, and manage its Wi-Fi over P2P. */
@RunWith(RobolectricTestRunner.class)
public class RobotConnectionTest extends WithStandIns {
    /** The phone's address on the robot's hotspot (contains CommonConstant.WIFI_DIRECT_IP). */
    static final String HOTSPOT_IP = "192.168.8.23";

    @Test
    public void connectToTheRobotsHotspotAndChooseTrackMode() {
        // reachTheRobot logs in with this name and password, so the account must match them.
        world.cloud.addAccount("bob", "bob@example.com", "secret123");
        // The true argument picks the track wheel type in the guide's dialog.
        Activity next = reachTheRobot(driver, true);

        // The robot must have received a motion setting whose track value is 1, matching the wheel
        // choice. The received list is used as the failure message.
        assertTrue(world.robot.received().toString(), world.robot.received().stream()
                .anyMatch(command -> command.contains("\"motion\":{") && command.contains("\"track\":1}")));
        // The same choice is stored per robot, keyed by StandIns.SN.
        assertEquals(1, SharedPreferenceData.getTrackParam(driver.app, StandIns.SN));
        assertTrue(String.valueOf(next), next instanceof GuidePwdActivity);
    }

    @Test
    public void changeTheHotspotPasswordFromTheSettings() {
        world.accountWithRobot("bob", "secret123");
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        // The settings offer the hotspot's password while the phone is on the robot's hotspot.
        driver.joinWifi(HOTSPOT_IP);
        // waitForRobot is called again after the network change, because the link has to be
        // reached anew on the hotspot.
        assertTrue(driver.waitForRobot(10000));
        assertTrue(driver.tap(R.id.top_setting_ly) instanceof SettingActivity);
        assertTrue(driver.current.findViewById(R.id.fragment_setting_connect_change_wifi_pwd).isShown());
        assertTrue(driver.tap(R.id.fragment_setting_connect_change_wifi_pwd) instanceof WiFiPwdActivity);

        driver.type(R.id.activity_wifi_pwd_pwd_et, "garden-gate-7");
        driver.type(R.id.activity_wifi_pwd_confirm_et, "garden-gate-7");
        click(driver, R.id.activity_wifi_pwd_next_btn);
        // The new password must reach the robot, as a passwd field in one of the commands it
        // received, before the success dialog counts.
        Dialog done = waitForDialog(driver, driver.current.getString(R.string.setting_connect_connect_change_wifi_pwd_success));
        assertTrue(world.robot.received().toString().contains("\"passwd\":\"garden-gate-7\""));
        done.findViewById(R.id.dialog_custom_positive_btn).performClick();
        // Confirming success closes the password screen.
        assertTrue(driver.current.isFinishing());
    }

    @Test
    public void putTheRobotOnHomeWifiAndBindItToTheAccount() {
        world.cloud.addAccount("bob", "bob@example.com", "secret123");
        reachTheRobot(driver, false);
        assertTrue(setHotspotPassword(driver, "garden-gate-7") instanceof WiFiConfigActivity);

        // The bind is checked in three places: the robot receives the wifi command with id 1002
        // and the chosen SSID and password, the cloud records the new account as owner, and the
        // phone saves the robot's SN as its default P2P client.
        Dialog success = configureHomeWifi(driver, "HomeNet", "home-pass-1",
                driver.current.getString(R.string.remote_wifi_config_success));
        assertTrue(world.robot.received().contains(
                "{\"id\":\"1002\",\"cmd\":\"wifi\",\"body\":{\"sid\":\"HomeNet\",\"passwd\":\"home-pass-1\"}}"));
        assertEquals("bob", world.cloud.robotOwner(StandIns.SN));
        assertEquals(StandIns.SN, SharedPreferenceData.getDefaultP2PClient(driver.app));

        success.findViewById(R.id.dialog_custom_positive_btn).performClick();
        // Confirming success leads to ScoutActivity, where the robot must be reached again within
        // 10 s.
        assertTrue(driver.follow(3000) instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
    }

    @Test
    public void switchTheRobotsWifiOverP2P() {
        // accountWithRobot creates the account already owning the robot, so login goes straight to
        // ScoutActivity.
        world.accountWithRobot("bob", "secret123");
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        assertTrue(driver.tap(R.id.top_setting_ly) instanceof SettingActivity);
        assertTrue(driver.tap(R.id.fragment_setting_connect_switch_wifi) instanceof WiFiSwitchActivity);

        // The robot's network list arrives after the screen opens, so tapRow is retried for up to
        // 5 s. Tapping the row copies its SSID into the SSID field.
        assertTrue(driver.waitFor(() -> tapRow(driver, "Office-2G"), 5000));
        assertEquals("Office-2G", text(driver, R.id.activity_guide_wifi_ssid_et));
        driver.type(R.id.activity_guide_wifi_pwd_et, "office-pass");
        click(driver, R.id.btn_connect);

        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts()
                .contains(driver.current.getString(R.string.setting_connect_switch_wifi_success)), 5000));
        // The switch goes to the robot as a wifi_switch command carrying the SSID and password
        // typed above.
        assertTrue(world.robot.received().toString()
                .contains("\"cmd\":\"wifi_switch\",\"body\":{\"ssid\":\"Office-2G\",\"passwd\":\"office-pass\"}"));
    }

    @Test
    public void aReturningUserWithoutRobotsGetsTheSetupGuide() {
        world.cloud.addAccount("bob", "bob@example.com", "secret123");
        assertTrue(driver.logIn("bob", "secret123") instanceof GuideConDevActivity);

        // Relaunching through the launcher intent starts HelloActivity again. follow is given 8 s
        // to land on the guide, because the account still has no robot.
        driver.launch(HelloActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity next = driver.follow(8000);
        assertTrue(String.valueOf(next), next instanceof GuideConDevActivity);
    }

    // ------------------------------------------------------------------ steps a user takes

    /**
     * Logs bob in (no robots yet), picks the wheel type in the guide, joins the robot's hotspot in the system
     * settings and taps Next; returns the screen the robot's 1001 answer leads to.
     */
    static Activity reachTheRobot(AppDriver driver, boolean track) {
        // The Next tap is made only after the button reads Next, so the guide already knows it is
        // on the hotspot.
        joinTheRobotsHotspot(driver, track);
        return driver.tap(R.id.activity_guide_con_dev_next_btn);
    }

    /** The guide's steps up to the robot's hotspot: returns the guide, its button now reading Next. */
    static Activity joinTheRobotsHotspot(AppDriver driver, boolean track) {
        assertTrue(driver.logIn("bob", "secret123") instanceof GuideConDevActivity);
        // On a fresh guide, Next first opens the wheel-type dialog.
        click(driver, R.id.activity_guide_con_dev_next_btn);
        Dialog wheel = ShadowDialog.getLatestDialog();
        assertTrue(wheel.isShowing());
        wheel.findViewById(track ? R.id.dialog_wheel_t : R.id.dialog_wheel_m).performClick();
        wheel.findViewById(R.id.dialog_wheel_ok).performClick();
        // After OK, the app opens the system Wi-Fi settings. This is checked through the action of
        // the next intent the app started.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(driver.app).getNextStartedActivity().getAction());

        // Joining HOTSPOT_IP is what turns the guide's button to Next, which is waited for up to 5
        // s.
        driver.joinWifi(HOTSPOT_IP);
        String label = driver.current.getString(R.string.Next);
        assertTrue(driver.waitFor(() -> label.equals(text(driver, R.id.activity_guide_con_dev_next_btn)), 5000));
        return driver.current;
    }

    /** On the guide's password step: sets a new hotspot password and accepts the offer of home Wi-Fi. */
    static Activity setHotspotPassword(AppDriver driver, String password) {
        driver.type(R.id.activity_guide_pwd_pwd_et, password);
        driver.type(R.id.activity_guide_pwd_confirm_et, password);
        click(driver, R.id.activity_guide_pwd_next_btn);
        // The home Wi-Fi offer only appears once the password has been accepted. Its positive
        // button takes the user to the next screen, which follow returns.
        Dialog choice = waitForDialog(driver, driver.current.getString(R.string.guide_pwd_connect_to_remote_wifi));
        choice.findViewById(R.id.dialog_custom_positive_btn).performClick();
        return driver.follow(3000);
    }

    /** On the remote Wi-Fi screen: picks the network from the robot's list, connects, and waits for the result. */
    static Dialog configureHomeWifi(AppDriver driver, String ssid, String password, String result) {
        // The robot's network list may not be shown yet, so the row tap is retried for up to 5 s
        // before the password is typed.
        assertTrue(driver.waitFor(() -> tapRow(driver, ssid), 5000));
        driver.type(R.id.activity_guide_wifi_pwd_et, password);
        click(driver, R.id.btn_connect);
        // The expected result text decides which outcome the caller waits for, such as success or
        // no permission.
        return waitForDialog(driver, result);
    }

    static void click(AppDriver driver, int id) {
        // Each click runs the looper for 100 ms, so that work the tap posted runs before the next
        // step.
        driver.current.findViewById(id).performClick();
        driver.run(100);
    }

    static String text(AppDriver driver, int id) {
        // Only works for views that are TextViews; any other view fails the cast.
        return ((TextView) driver.current.findViewById(id)).getText().toString();
    }

    /** Waits up to 8 s for a showing dialog with this text and returns it. */
    static Dialog waitForDialog(AppDriver driver, String text) {
        // 8000 ms is the default wait. Callers that need a longer one pass it to the overload.
        return waitForDialog(driver, text, 8000);
    }

    static Dialog waitForDialog(AppDriver driver, String text, long ms) {
        // The one-element array lets the lambda keep the dialog it found, since a lambda cannot
        // assign a local variable. The text doubles as the assertion's failure message.
        Dialog[] found = new Dialog[1];
        assertTrue(text, driver.waitFor(() -> (found[0] = shownDialogWith(text)) != null, ms));
        return found[0];
    }

    private static Dialog shownDialogWith(String text) {
        // Robolectric's shown list also holds dialogs that have since closed, hence the isShowing
        // check. The search runs newest first, so the latest dialog with the text wins.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && AppDriver.find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Taps the list row that shows this text; false while no such row is shown. */
    static boolean tapRow(AppDriver driver, String text) {
        // Only the current screen's window is searched, so a row showing in a dialog is not found.
        View label = AppDriver.find(driver.current.getWindow().getDecorView(), text);
        if (label == null || !(label.getParent() instanceof View)) {
            return false;
        }
        ((View) label.getParent()).performClick();
        driver.run(50);
        return true;
    }
}
