package com.evrino.rollereye;

import org.junit.After;
import org.junit.Before;

/**
 * Tests that start with the stand-ins running and bob's account (password secret123) owning the robot; the
 * stand-ins stop after each test, once the test's own clean-up has run.
 */
public abstract class WithRobotAccount {
    protected AppDriver driver;
    protected StandIns world;

    @Before
    public void startStandIns() {
        driver = new AppDriver();
        world = new StandIns();
        world.accountWithRobot("bob", "secret123");
    }

    @After
    public void stopStandIns() {
        world.stop();
    }
}
