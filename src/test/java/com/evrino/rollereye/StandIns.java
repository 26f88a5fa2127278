package com.evrino.rollereye;

import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;

import stubs.cloud.CloudServer;
import stubs.robot.RobotServer;

/**
 * The cloud replacement and one robot stand-in on this machine, with the app's settings pointed at them: the robot
 * SN0001 (bind key key-1) exists in the cloud's world and is not bound to any account yet.
 */
public class StandIns {
    public static final String SN = "SN0001";
    public static final String BIND_KEY = "key-1";

    public final CloudServer cloud;
    public final CloudServer.Creds creds;
    public RobotServer robot;

    public StandIns() {
        cloud = CloudServer.start(0);
        ServerConstent.baseURL = cloud.baseUrl();
        ServerConstent.quickStartURL = cloud.baseUrl() + "static/quick_start.pdf";
        creds = cloud.addRobot(SN, BIND_KEY);
        startRobot();
    }

    /** Starts (or restarts) the robot on fresh ports and points the P2P and LAN settings at it. */
    public void startRobot() {
        robot = RobotServer.start(0, 0, SN, BIND_KEY, creds.uid, creds.user, creds.passwd, creds.key);
        System.setProperty("tutk.standin.host", "127.0.0.1");
        System.setProperty("tutk.standin.port", String.valueOf(robot.p2pPort()));
        CommonConstant.SOCKET_HOST = "127.0.0.1";
        CommonConstant.SOCKET_PORT = robot.lanPort();
    }

    /** An account that owns the robot, as after its set-up. */
    public void accountWithRobot(String username, String password) {
        cloud.addAccount(username, username + "@example.com", password);
        String token = Global.getInstance().getHttpServices().getServerServiceAPI()
                .login(username, password).blockingFirst().getData().getToken();
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .bindRobot(token, SN, BIND_KEY, 1).blockingFirst();
    }

    public void stop() {
        if (robot != null) {
            robot.stop();
        }
        cloud.stop();
    }
}
