/*
 * Holds nested values in the same id, response and body envelope as ParamBean, but its body groups
 * navigate, camera, connect, wifi, battary, programming and systemVer sections. Nearly every
 * section value is an int rather than a boolean, so states travel as numbers whose meaning the
 * class doesn't fix; among section values only patrolName, swVer and hwVer are strings. Unlike
 * ParamBean, no class here implements Serializable, so a SystemStatus cannot go through Java
 * object serialization as is.
 */
package com.evrino.rollereye.Bean;

public class SystemStatus {

    private String id;
    private String response;
    /**
     * null until setBody is called, so a chain such as getBody().getWifi() must check it first.
     */
    private BodyBean body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public BodyBean getBody() {
        return body;
    }

    public void setBody(BodyBean body) {
        this.body = body;
    }

    /**
     * Seven sections, each null until set; getters return the held object itself, so edits made
     * through them change this body.
     */
    public static class BodyBean {

        private NavigateBean navigate;
        private CameraBean camera;
        private ConnectBean connect;
        private WifiBean wifi;
        private BattaryBean battary;
        private ProgrammingBean programming;
        /**
         * Named systemVer, but its type is the SystemBean below, so getSystemVer returns an object
         * holding both swVer and hwVer, not a single version string.
         */
        private SystemBean systemVer;

        public ConnectBean getConnect() {
            return connect;
        }

        public void setConnect(ConnectBean connect) {
            this.connect = connect;
        }

        public WifiBean getWifi() {
            return wifi;
        }

        public void setWifi(WifiBean wifi) {
            this.wifi = wifi;
        }

        public BattaryBean getBattary() {
            return battary;
        }

        public void setBattary(BattaryBean battary) {
            this.battary = battary;
        }

        public CameraBean getCamera() {
            return camera;
        }

        public void setCamera(CameraBean camera) {
            this.camera = camera;
        }


        public NavigateBean getNavigate() {
            return navigate;
        }

        public void setNavigate(NavigateBean navigate) {
            this.navigate = navigate;
        }

        public ProgrammingBean getProgramming() {
            return programming;
        }

        public void setProgramming(ProgrammingBean programming) {
            this.programming = programming;
        }

        public SystemBean getSystemVer() {
            return systemVer;
        }

        public void setSystemVer(SystemBean systemVer) {
            this.systemVer = systemVer;
        }

        /**
         * Three int values, p2p, sock and cloud, kept separately; any combination can be stored
         * and nothing checks that they are 0 or 1.
         */
        public static class ConnectBean {

            private int p2p;
            private int sock;
            private int cloud;

            public int getP2p() {
                return p2p;
            }

            public void setP2p(int p2p) {
                this.p2p = p2p;
            }

            public int getSock() {
                return sock;
            }

            public void setSock(int sock) {
                this.sock = sock;
            }

            public int getCloud() {
                return cloud;
            }

            public void setCloud(int cloud) {
                this.cloud = cloud;
            }
        }

        /**
         * mode and signal as plain ints with no range check, so a negative or out-of-scale signal
         * is stored unchanged.
         */
        public static class WifiBean {

            private int mode;
            private int signal;

            public int getMode() {
                return mode;
            }

            public void setMode(int mode) {
                this.mode = mode;
            }

            public int getSignal() {
                return signal;
            }

            public void setSignal(int signal) {
                this.signal = signal;
            }
        }

        /**
         * charging and percentage are ints; percentage is not clamped, so values below 0 or above
         * 100 are kept as set.
         */
        public static class BattaryBean {

            private int charging;
            private int percentage;

            public int getCharging() {
                return charging;
            }

            public void setCharging(int charging) {
                this.charging = charging;
            }

            public int getPercentage() {
                return percentage;
            }

            public void setPercentage(int percentage) {
                this.percentage = percentage;
            }
        }

        /**
         * Three independent ints with no checks between them.
         */
        public static class CameraBean {

            private int open;
            private int record;
            private int night;

            public int getOpen() {
                return open;
            }

            public void setOpen(int open) {
                this.open = open;
            }

            public int getRecord() {
                return record;
            }

            public void setRecord(int record) {
                this.record = record;
            }

            public int getNight() {
                return night;
            }

            public void setNight(int night) {
                this.night = night;
            }
        }

        /**
         * Six int values and one string, patrolName, which stays null until set; the ints default
         * to 0, the same as an explicit 0.
         */
        public static class NavigateBean {

            private int estimate;
            private int patrol;
            private int reverse;
            private int editPath;
            private String patrolName;
            private int calibration;
            private int waypoint;

            public int getEstimate() {
                return estimate;
            }

            public void setEstimate(int estimate) {
                this.estimate = estimate;
            }

            public int getPatrol() {
                return patrol;
            }

            public void setPatrol(int patrol) {
                this.patrol = patrol;
            }

            public int getReverse() {
                return reverse;
            }

            public void setReverse(int reverse) {
                this.reverse = reverse;
            }

            public int getEditPath() {
                return editPath;
            }

            public void setEditPath(int editPath) {
                this.editPath = editPath;
            }

            public String getPatrolName() {
                return patrolName;
            }

            public void setPatrolName(String patrolName) {
                this.patrolName = patrolName;
            }

            public int getCalibration() {
                return calibration;
            }

            public void setCalibration(int calibration) {
                this.calibration = calibration;
            }

            public int getWaypoint() {
                return waypoint;
            }

            public void setWaypoint(int waypoint) {
                this.waypoint = waypoint;
            }
        }

        /**
         * Wraps one int, goRunning, so the section itself can be null separately from a stored 0.
         */
        public static class ProgrammingBean {

            private int goRunning;

            public int getGoRunning() {
                return goRunning;
            }

            public void setGoRunning(int goRunning) {
                this.goRunning = goRunning;
            }
        }

        /**
         * Holds only swVer and hwVer; it is a separate class from ParamBean.BodyBean.SystemBean,
         * which also has mac and freeSpace, so the two are not interchangeable.
         */
        public static class SystemBean {

            private String swVer;
            private String hwVer;

            public String getSwVer() {
                return swVer;
            }

            public void setSwVer(String swVer) {
                this.swVer = swVer;
            }

            public String getHwVer() {
                return hwVer;
            }

            public void setHwVer(String hwVer) {
                this.hwVer = hwVer;
            }
        }
    }
}
