package com.evrino.rollereye;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.SettingActivity;

import org.robolectric.shadows.ShadowDialog;

/** The user's ways to the system tab of the settings and through its screens, for the tests of J38-J42. */
final class SystemTab {
    private SystemTab() {
    }

    /** Logs bob in from the app's start, waits for his robot and opens the system tab of the settings. */
    static Activity open(AppDriver driver) {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(15000));
        Activity settings = driver.tap(R.id.top_setting_ly);
        assertTrue(String.valueOf(settings), settings instanceof SettingActivity);
        driver.current.findViewById(R.id.activity_setting_radio_system).performClick();
        driver.run(1000);
        return settings;
    }

    /** Taps the row that shows text on the current screen. */
    static void tapText(AppDriver driver, String text) {
        MediaRows.tapIn(driver.current.getWindow().getDecorView(), text);
        driver.run(50);
    }

    /** Waits up to ms for a dialog that shows text. */
    static boolean waitForDialog(AppDriver driver, String text, long ms) {
        return driver.waitFor(() -> AppDriver.dialogTexts().contains(text), ms);
    }

    /** Presses a button (R.id.dialog_custom_positive_btn or _negative_btn) of the dialog shown last. */
    static void pressDialog(AppDriver driver, int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        driver.run(50);
    }

    /** Taps a view of the current screen that opens no other screen. */
    static void click(AppDriver driver, int id) {
        driver.current.findViewById(id).performClick();
        driver.run(50);
    }

    /** Waits up to ms for a view of the current screen to show. */
    static boolean waitForView(AppDriver driver, int id, long ms) {
        return driver.waitFor(() -> driver.current.findViewById(id).isShown(), ms);
    }
}
