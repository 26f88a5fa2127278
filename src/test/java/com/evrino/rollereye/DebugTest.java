/*
 * Opens the system tab's diagnostics screen and presses its buttons one at a time. After each
 * press it reads the one shared info text view for the robot's answer: hotspot, network state,
 * self test, the factory test echoing the chosen demo, infrared and resolution settings, and the
 * beacon reading. Last it asks for the logs, expects a mail intent with two attachments and reads
 * the saved system log.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;
import android.widget.TextView;

import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.UI.Activity.Setting.DebugActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J41: the diagnostics screen of the system tab (its server switch is left alone). */
@RunWith(RobolectricTestRunner.class)
public class DebugTest extends WithRobotAccount {
    /**
     * The whole diagnostics text as it now stands; each step's answer is looked for as a part of
     * it.
     */
    private String info() {
        return ((TextView) driver.current.findViewById(R.id.activity_debug_info_tv)).getText().toString();
    }

    /**
     * Polls that text until it holds the given part or ms runs out.
     */
    private boolean waitForInfo(String text, long ms) {
        return driver.waitFor(() -> info().contains(text), ms);
    }

    @Test
    public void theDiagnosticsShowTheRobotsAnswersAndMailItsLogs() throws Exception {
        SystemTab.open(driver);
        assertTrue(driver.tap(R.id.fragment_setting_system_debug) instanceof DebugActivity);

        SystemTab.click(driver, R.id.activity_debug_wifi);
        // Passing the current text as the message prints it if the wait fails.
        assertTrue(info(), waitForInfo("hotspot:Robot-0001", 4000));
        SystemTab.click(driver, R.id.activity_debug_network);
        assertTrue(info(), waitForInfo("server: p2p", 4000));
        assertTrue(info().contains("status: 0 (0 connect, -1 disconnect)"));
        SystemTab.click(driver, R.id.activity_debug_bist);
        assertTrue(info(), waitForInfo("motors ok", 4000));

        // The demo, infrared and resolution choices reach the robot: its factory test reports them.
        ((Switch) driver.current.findViewById(R.id.activity_debug_ces_switch)).setChecked(true);
        SystemTab.click(driver, R.id.activity_debug_ir_middle);
        SystemTab.click(driver, R.id.activity_debug_resolution_1080);
        SystemTab.click(driver, R.id.activity_debug_test_btn);
        // The factory test runs only after the three choices are set, so its report can echo them
        // back.
        assertTrue(info(), waitForInfo("camera:1920x1080 ir:2 demo:1", 4000));
        ((Switch) driver.current.findViewById(R.id.activity_debug_ibeacon_switch)).setChecked(true);
        assertTrue(info(), waitForInfo("  -32.0", 4000));

        // The system logs come over the P2P download channel and go to a mail.
        SystemTab.click(driver, R.id.activity_debug_get_log);
        // Every started intent is kept; ArrayList.add returns true, so the wait ends only once the
        // latest intent is the multi-file send.
        List<Intent> started = new ArrayList<>();
        assertTrue(driver.waitFor(() -> {
            Intent next = shadowOf(driver.app).getNextStartedActivity();
            return next != null && started.add(next) && Intent.ACTION_SEND_MULTIPLE.equals(next.getAction());
        }, 8000));
        List<Uri> logs = started.get(started.size() - 1).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two files go out in the mail.
        assertEquals(2, logs.size());
        File log = new File(FilePathController.getInstance().getDocumentPath(StandIns.SN), "system.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The saved system log records the commands the screen sent, among them the self test and
        // the log request.
        assertTrue(text, text.contains("\"cmd\":\"bist\"") && text.contains("\"cmd\":\"getSystemLog\""));
    }
}
