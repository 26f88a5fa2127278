/*
 * Puts the phone on the robot's own hotspot, opens the motor test screen from the system tab, and
 * presses three of its buttons. The network is faked through Robolectric shadows before the
 * settings open, so the app picks the WIFIDIRECT connect mode. The robot replacement records every
 * line it gets; received() holds all of them and receivedOnLan() only those that came over the
 * socket. Comparing the two lists shows which button's commands took which route.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.SeekBar;

import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.UI.Activity.Setting.TestVisualizerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** J42: the motor test screen of the system tab, with the phone on the robot's own hotspot. */
@RunWith(RobolectricTestRunner.class)
public class TestScreenTest extends WithRobotAccount {
    /**
     * Keeps, in arrival order, only the lines that start with "V " and drops every other command,
     * so the counts and comparisons below ignore anything else the app sends to the robot.
     */
    private static List<String> motion(List<String> lines) {
        List<String> motion = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("V ")) {
                motion.add(line);
            }
        }
        return motion;
    }

    @Test
    public void theButtonsDriveTheMotorsOverP2PAndTheSocket() throws Exception {
        // The phone is on the robot's own hotspot: the app talks to it over the socket and P2P.
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network to the app.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The phone's Wi-Fi address is WIFI_DIRECT_IP followed by "100", which puts it on the
        // robot hotspot's network; the assertion after opening the settings checks that the app
        // chose WIFIDIRECT from this.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(CommonConstant.WIFI_DIRECT_IP + "100"));
        shadowOf((WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SystemTab.open(driver);
        assertEquals(ConnectMode.WIFIDIRECT, Global.getInstance().getConnectMode());

        Activity test = driver.tap(R.id.fragment_setting_system_test);
        assertTrue(String.valueOf(test), test instanceof TestVisualizerActivity);
        ((SeekBar) test.findViewById(R.id.activity_test_sb1)).setProgress(3);
        ((SeekBar) test.findViewById(R.id.activity_test_sb2)).setProgress(2);
        ((SeekBar) test.findViewById(R.id.activity_test_sb3)).setProgress(5);

        // Button 1 runs its steps over P2P, buttons 5 and 7 theirs over the socket.
        List<String> overP2P = List.of("V 0.0 0.3 0.2", "V 0.0 0.3 0.2", "V 0.0 0.3 0.2", "V 0.0 0.3 0.2",
                "V 0.0 0.0 0.0", "V 0.0 -0.3 -0.2", "V 0.0 -0.3 -0.2", "V 0.0 -0.3 -0.2", "V 0.0 -0.3 -0.2",
                "V 0.0 0.0 0.0");
        List<String> overSocket = List.of("V 0.0 0.3 0.2", "V 0.0 0.0 0.0", "V 0.0 -0.15 -0.1", "V 0.0 -0.15 -0.1",
                "V 0.0 0.0 0.0", "V 0.0 0.3 0.2", "V 0.0 0.0 0.0");
        SystemTab.click(driver, R.id.activity_test_btn1);
        // Button 1 is done once all ten lines of overP2P have arrived through any route.
        assertTrue(driver.waitFor(() -> motion(world.robot.received()).size() == 10, 5000));
        SystemTab.click(driver, R.id.activity_test_btn5);
        // Five socket lines match the first five entries of overSocket, which button 5 sends.
        assertTrue(driver.waitFor(() -> motion(world.robot.receivedOnLan()).size() == 5, 5000));
        SystemTab.click(driver, R.id.activity_test_btn7);
        // Button 7 adds the last two socket lines, bringing the count to seven.
        assertTrue(driver.waitFor(() -> motion(world.robot.receivedOnLan()).size() == 7, 5000));
        // Extra run time, so that a stray late line would still reach the exact comparisons below
        // and fail them.
        driver.run(300);

        List<String> both = new ArrayList<>(overP2P);
        both.addAll(overSocket);
        // received() holds every route: ten P2P lines followed by seven socket lines, 17 in total
        // and in that order.
        assertEquals(both, motion(world.robot.received()));
        // The socket list holds exactly the lines from buttons 5 and 7, which shows that button 1
        // sent none of its lines over the socket.
        assertEquals(overSocket, motion(world.robot.receivedOnLan()));
    }
}
