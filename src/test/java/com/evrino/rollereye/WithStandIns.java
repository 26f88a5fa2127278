package com.evrino.rollereye;

import org.junit.After;
import org.junit.Before;

/**
 * Tests that start with the stand-ins running (the cloud replacement and the robot, no accounts yet); the stand-ins
 * stop after each test, once the test's own clean-up has run.
 */
public abstract class WithStandIns {
    protected AppDriver driver;
    protected StandIns world;

    @Before
    public void startStandIns() {
        driver = new AppDriver();
        world = new StandIns();
    }

    @After
    public void stopStandIns() {
        world.stop();
    }

    /** How many of the lines the robot received hold this text. */
    protected long received(String text) {
        return world.robot.received().stream().filter(line -> line.contains(text)).count();
    }

    /** How many commands of this name the robot received. */
    protected long commandsReceived(String cmd) {
        return received("\"cmd\":\"" + cmd + "\"");
    }
}
