/*
 * Checks that the app keeps and restores its link to the robot. It covers the robot dropping its
 * sessions or restarting, moves between the robot's hotspot and home Wi-Fi, the loss of networks,
 * and the app going to the background. Each test logs in with the account WithRobotAccount set up,
 * changes the robot or the phone's network, and then waits with waitForRobot or a condition for
 * the link to come back. passTime advances the main looper's clock alongside real time for work
 * whose delay the looper alone does not cover.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/**
 * J15: the robot connection is kept: P2P after login and again after the robot drops its sessions or restarts,
 * direct mode on the robot's hotspot and back to P2P at home, released in the background and back on return.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest extends WithRobotAccount {
    /**
     * An address outside the hotspot's subnet, so joining it puts the app back in P2P mode.
     */
    private static final String HOME_IP = "192.168.1.23";

    @Test
    public void theRobotConnectsOverP2PAndReconnectsAfterARestart() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        // Once the link is up, the app has asked the robot for its status. The received list is
        // used as the failure message.
        assertTrue(world.robot.received().toString(), world.robot.received().toString().contains("\"status\""));

        // After the robot drops its sessions, the app must reconnect within 15 s without any
        // action by the user.
        world.robot.dropSessions();
        driver.run(300);
        assertTrue(driver.waitForRobot(15000));

        world.robot.stop();
        driver.run(300);
        // After a stop, the P2P client must already report itself as disconnected.
        assertFalse(Global.getInstance().getP2PClient(driver.app).isConnected());
        world.startRobot();
        assertTrue(driver.waitForRobot(15000));
        // Exactly one P2P session after the restart shows the reconnect did not open a second,
        // duplicate session.
        assertEquals(1, world.robot.p2pSessions());
    }

    @Test
    public void theRobotsHotspotSwitchesToDirectModeAndHomeWifiBackToP2P() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));

        driver.joinWifi(RobotConnectionTest.HOTSPOT_IP);
        // The mode switches at once. The link is then rebuilt in direct mode, starting with the
        // p2p command with id 1007, over a connected socket.
        assertEquals(ConnectMode.WIFIDIRECT, Global.getInstance().getConnectMode());
        assertTrue(driver.waitForRobot(10000));
        assertTrue(world.robot.received().contains("{\"id\":\"1007\",\"cmd\":\"p2p\",\"body\":null}"));
        assertTrue(Global.getInstance().getSocketServices().isConnect());

        driver.joinWifi(HOME_IP);
        // Back at home, the mode returns to P2P at once, the socket is closed and the robot is
        // reached again.
        assertEquals(ConnectMode.P2P, Global.getInstance().getConnectMode());
        assertFalse(Global.getInstance().getSocketServices().isConnect());
        assertTrue(driver.waitForRobot(10000));
    }

    @Test
    public void losingTheRobotsHotspotGoesBackToP2P() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        driver.joinWifi(RobotConnectionTest.HOTSPOT_IP);
        assertEquals(ConnectMode.WIFIDIRECT, Global.getInstance().getConnectMode());

        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The hotspot is the network the app bound the process to, so it is read from there to be
        // reported lost.
        Network hotspot = cm.getBoundNetworkForProcess();
        // Every registered callback is told the network is lost. The list is copied first, so
        // callbacks that register or unregister during the loop do not change what is iterated.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onLost(hotspot);
        }
        // Losing the hotspot unbinds the process and falls back to P2P, over which the robot must
        // be reached again.
        assertEquals(ConnectMode.P2P, Global.getInstance().getConnectMode());
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(driver.waitForRobot(10000));

        // Losing the last network too drops the robot's link.
        Network home = cm.getActiveNetwork();
        // Clearing the active network info before the loss makes the phone look offline. The
        // robot's session count falling to 0 within 5 s shows the app closed the link.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onLost(home);
        }
        assertTrue(driver.waitFor(() -> world.robot.p2pSessions() == 0, 5000));
    }

    @Test
    public void theConnectionIsReleasedInTheBackgroundAndBackOnReturn() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));

        driver.leaveApp();
        // In the background, the session must close within 15 s. passTime is used because this
        // wait needs the looper's clock to advance as well.
        assertTrue(passTime(driver, () -> world.robot.p2pSessions() == 0, 15000));

        driver.returnToApp();
        // On return, exactly one session must open again, and the robot must be reachable after
        // that.
        assertTrue(passTime(driver, () -> world.robot.p2pSessions() == 1, 5000));
        assertTrue(driver.waitForRobot(5000));
    }

    /**
     * Lets up to ms go by, the app's clock moving with the real one (WorkManager times its delayed work by the real
     * clock and runs it from the main looper's), until the condition holds.
     */
    static boolean passTime(AppDriver driver, java.util.function.BooleanSupplier condition, long ms) {
        // Each round runs the app for 200 ms and then idles the main looper for 250 ms of its
        // clock. As a do-while loop, it checks the condition at least once even when ms is 0.
        long end = System.currentTimeMillis() + ms;
        do {
            driver.run(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
