package com.evrino.rollereye;

import org.junit.Before;

/** Tests that start with the stand-ins running and bob's account (password secret123) owning the robot. */
public abstract class WithRobotAccount extends WithStandIns {

    @Before
    public void addAccountWithRobot() {
        world.accountWithRobot("bob", "secret123");
    }
}
