package com.evrino.rollereye;

import static org.junit.Assert.assertTrue;

import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the robot connection is kept: P2P after login, and again after the robot restarts. */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
    private StandIns world;
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
        world = new StandIns();
        world.accountWithRobot("bob", "secret123");
    }

    @After
    public void tearDown() {
        world.stop();
    }

    @Test
    public void theRobotConnectsOverP2PAndReconnectsAfterARestart() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        assertTrue(world.robot.received().toString(), world.robot.received().toString().contains("\"status\""));

        world.robot.dropSessions();
        driver.run(300);
        assertTrue(driver.waitForRobot(15000));
    }
}
