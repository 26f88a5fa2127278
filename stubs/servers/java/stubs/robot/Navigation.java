// Part of the robot stand-in written for this project (the robot is a device that cannot be had):
// where the robot is and how it moves: the dock, driving, recording and saving routes
// (commands 5001-5010), patrols and IMU calibration.
package stubs.robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Navigation state shown in status 3001 (estimate, patrol, reverse, editPath, patrolName,
 * calibration, waypoint) and the routes. The dock is the origin; heading 0 faces +y.
 * <ul>
 * <li>5002 nav_start {pathName}: leaves the dock and starts mapping (estimate 1); a non-empty
 * name also starts recording a route (editPath 1) from the poses the robot is driven through.</li>
 * <li>5009 nav_out: leaves the dock. 5010 nav_waypoint marks the pose as a waypoint (max 5).</li>
 * <li>5003 nav_save keeps the recorded route (its map file is "/nav/maps/&lt;name&gt;") and the robot
 * goes home; 5008 nav_cancel drops the route or the patrol and goes home; 5007 nav_back goes home
 * (refused while docked or when not mapping). Going home shows reverse 1 for a moment, then the
 * robot is docked and charging.</li>
 * <li>5006 nav_patrol {path} drives the saved route point by point (every 500 ms), stays 2 s at
 * each waypoint, then goes home; -2 when the battery is low.</li>
 * </ul>
 * Map file lines: "index,x,y,theta,0,0,0,0,0,0,0,waypoint" (waypoint 1 for marked points).
 */
final class Navigation {

    static final String MAP_DIR = "/nav/maps/";
    private static final int MAX_WAYPOINTS = 5;
    private static final int MAX_POINTS = 5000;
    /** Patrol ticks (500 ms each) the robot stays at a waypoint. */
    private static final int WAYPOINT_STAY_TICKS = 4;
    /** The app sends motion every 250 ms; each command moves the robot for that long. */
    private static final double STEP_SECONDS = 0.25;

    private static final class Route {
        final String name;
        final String createTime;
        final List<double[]> points;

        Route(String name, String createTime, List<double[]> points) {
            this.name = name;
            this.createTime = createTime;
            this.points = points;
        }
    }

    private final Robot robot;
    int estimate;
    int patrol;
    int reverse;
    int editPath;
    String patrolName = "";
    int calibration;
    int waypoint;
    private double x;
    private double y;
    private double theta;
    private String pendingName;
    private final List<double[]> recorded = new ArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private ScheduledFuture<?> moving;

    Navigation(Robot robot) {
        this.robot = robot;
    }

    JsonObject pose() {
        if (estimate != 1) {
            return Robot.error("not mapping");
        }
        JsonObject out = Robot.status(0);
        JsonArray position = new JsonArray();
        position.add(round(x));
        position.add(round(y));
        position.add(round(theta));
        out.add("position", position);
        // Heading in whole degrees, counter-clockwise from +y (the map's heading arrow).
        out.addProperty("attitude", Math.floorMod(Math.round(Math.toDegrees(theta)), 360L));
        return out;
    }

    JsonObject start(String pathName) {
        if (patrol == 1 || editPath == 1 || reverse == 1) {
            return Robot.error("busy");
        }
        leaveDock();
        estimate = 1;
        if (pathName != null && !pathName.trim().isEmpty()) {
            editPath = 1;
            pendingName = pathName.trim();
            waypoint = 0;
            recorded.clear();
            recorded.add(new double[]{x, y, theta, 0});
        }
        return Robot.status(0);
    }

    JsonObject out() {
        if (!robot.charging) {
            return Robot.error("not on the dock");
        }
        leaveDock();
        return Robot.status(0);
    }

    JsonObject waypoint() {
        if (editPath != 1 || reverse == 1) {
            return Robot.error("not recording a route");
        }
        if (waypoint >= MAX_WAYPOINTS) {
            return Robot.error("at most " + MAX_WAYPOINTS + " waypoints");
        }
        recorded.add(new double[]{x, y, theta, 1});
        waypoint++;
        return Robot.status(0);
    }

    JsonObject save() {
        if (editPath != 1 || pendingName == null) {
            return Robot.error("not recording a route");
        }
        recorded.add(new double[]{x, y, theta, 0});
        routes.put(pendingName, new Route(pendingName, robot.stamp(), new ArrayList<>(recorded)));
        editPath = 0;
        pendingName = null;
        recorded.clear();
        goHome();
        return Robot.status(0);
    }

    JsonObject cancel() {
        if (robot.charging && estimate == 0) {
            return Robot.error("nothing to cancel");
        }
        editPath = 0;
        pendingName = null;
        recorded.clear();
        patrol = 0;
        patrolName = "";
        goHome();
        return Robot.status(0);
    }

    JsonObject back() {
        if (robot.charging) {
            return Robot.error("already docked");
        }
        if (estimate != 1) {
            return Robot.error("position unknown: drive back by hand");
        }
        if (reverse == 1) {
            return Robot.status(0);
        }
        goHome();
        return Robot.status(0);
    }

    JsonObject patrol(String path) {
        Route route = path == null ? null : routes.get(path);
        if (route == null) {
            return Robot.error("no such route");
        }
        if (robot.battery < Robot.LOW_BATTERY) {
            JsonObject out = Robot.status(-2);
            out.addProperty("msg", "battery low");
            return out;
        }
        if (patrol == 1 || editPath == 1 || reverse == 1) {
            return Robot.error("busy");
        }
        leaveDock();
        estimate = 1;
        patrol = 1;
        patrolName = route.name;
        final List<double[]> points = route.points;
        final int[] next = {0};
        final int[] stay = {0};
        cancelMoving();
        moving = robot.server.scheduler.scheduleAtFixedRate(() -> {
            synchronized (robot) {
                if (patrol != 1) {
                    return;
                }
                if (stay[0] > 0) {
                    stay[0]--;
                } else if (next[0] < points.size()) {
                    double[] p = points.get(next[0]++);
                    x = p[0];
                    y = p[1];
                    theta = p[2];
                    if (p[3] == 1) {
                        stay[0] = WAYPOINT_STAY_TICKS;
                    }
                } else {
                    patrol = 0;
                    patrolName = "";
                    goHome();
                }
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
        return Robot.status(0);
    }

    JsonObject list() {
        JsonObject out = Robot.status(0);
        JsonArray paths = new JsonArray();
        JsonArray files = new JsonArray();
        for (Route route : routes.values()) {
            paths.add(route.name);
            JsonObject file = new JsonObject();
            file.addProperty("size", map(route).length);
            file.addProperty("name", route.name);
            file.addProperty("create_time", route.createTime);
            file.addProperty("path", MAP_DIR + route.name);
            files.add(file);
        }
        out.add("paths", paths);
        out.add("pathlist", files);
        return out;
    }

    JsonObject delete(JsonArray names) {
        int removed = 0;
        if (names != null) {
            for (JsonElement name : names) {
                if (routes.remove(name.getAsString()) != null) {
                    removed++;
                }
            }
        }
        return removed > 0 ? Robot.status(0) : Robot.error("no such route");
    }

    /** 3021: the IMU calibrates for 2 s (calibration 1); the reply comes when it is done. */
    JsonObject calibrate(Robot.Link link) {
        if (calibration == 1) {
            return Robot.error("already calibrating");
        }
        calibration = 1;
        robot.server.scheduler.schedule(() -> {
            synchronized (robot) {
                calibration = 0;
            }
            if (link != null) {
                link.reply(Robot.reply(3021, Robot.status(0)));
            }
        }, 2, TimeUnit.SECONDS);
        return null;
    }

    /** One motion command: moves the robot for STEP_SECONDS unless it drives itself. */
    void drive(double vx, double vy, double w) {
        if (patrol == 1 || reverse == 1 || calibration == 1) {
            return;
        }
        if (vx == 0 && vy == 0 && w == 0) {
            return;
        }
        if (robot.charging) {
            robot.charging = false;
        }
        theta += w * STEP_SECONDS;
        x += (vx * Math.cos(theta) - vy * Math.sin(theta)) * STEP_SECONDS;
        y += (vx * Math.sin(theta) + vy * Math.cos(theta)) * STEP_SECONDS;
        if (editPath == 1 && recorded.size() < MAX_POINTS) {
            recorded.add(new double[]{x, y, theta, 0});
        }
    }

    /**
     * A saved route as if driven straight out from the dock for 1.5 m and back, with the given
     * number of waypoints (at most 5) marked on the way out.
     */
    void addRoute(String name, int waypoints) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            points.add(new double[]{0, 0.3 + 0.2 * i, 0, i >= 1 && i <= Math.min(waypoints, MAX_WAYPOINTS) ? 1 : 0});
        }
        for (int i = 5; i >= 0; i--) {
            points.add(new double[]{0, 0.3 + 0.2 * i, Math.PI, 0});
        }
        routes.put(name, new Route(name, robot.stamp(), points));
    }

    boolean hasRoute(String name) {
        return name != null && routes.containsKey(name);
    }

    double distanceFromDock() {
        return Math.sqrt(x * x + y * y);
    }

    /** The map file at path, or null. */
    byte[] mapFile(String path) {
        if (!path.startsWith(MAP_DIR)) {
            return null;
        }
        Route route = routes.get(path.substring(MAP_DIR.length()));
        return route == null ? null : map(route);
    }

    long bytes() {
        long total = 0;
        for (Route route : routes.values()) {
            total += map(route).length;
        }
        return total;
    }

    void erase() {
        routes.clear();
    }

    private static byte[] map(Route route) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < route.points.size(); i++) {
            double[] p = route.points.get(i);
            if (i > 0) {
                text.append('\n');
            }
            text.append(String.format(Locale.US, "%d,%.3f,%.3f,%.3f,0,0,0,0,0,0,0,%d", i, p[0], p[1], p[2], (int) p[3]));
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void leaveDock() {
        if (robot.charging) {
            robot.charging = false;
            x = 0;
            y = 0.3;
            theta = 0;
        }
    }

    /** Drives back (reverse 1 for 1.5 s), then docks and charges. */
    private void goHome() {
        if (robot.charging) {
            estimate = 0;
            return;
        }
        cancelMoving();
        reverse = 1;
        moving = robot.server.scheduler.schedule(() -> {
            synchronized (robot) {
                reverse = 0;
                estimate = 0;
                patrol = 0;
                patrolName = "";
                editPath = 0;
                waypoint = 0;
                x = 0;
                y = 0;
                theta = 0;
                robot.charging = true;
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    private void cancelMoving() {
        if (moving != null) {
            moving.cancel(false);
            moving = null;
        }
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }
}
