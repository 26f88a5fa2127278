/*
 * Holds the robot's answer about firmware updates: an id beside a body whose fields report whether
 * a newer build exists, whether it is already on the robot, and its version, size, release time
 * and notes. Every member is a plain getter or setter with no checks, so a key missing from the
 * reply leaves its field at zero or null.
 */
package com.evrino.rollereye.Bean;

/**
 * Reply to queryOtaVer (3006). hasNew and hasDownload are 0/1 flags: a newer firmware exists, and
 * it is already downloaded on the robot.
 */
public class OtaBean {

    private String id;
    private BodyBean body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BodyBean getBody() {
        return body;
    }

    public void setBody(BodyBean body) {
        this.body = body;
    }

    /**
     * Payload of the reply. The two 0/1 flags are separate ints, so hasNew 1 with hasDownload 0
     * means a newer build exists but is not yet on the robot.
     */
    public static class BodyBean {

        /**
         * Status code of the query; this class does not interpret its values.
         */
        private int status;
        private int hasNew;
        private int hasDownload;
        /**
         * Version with underscores, e.g. "1_2_3".
         */
        private String swVer;
        /**
         * Package size in bytes.
         */
        private long size;
        /**
         * Release time, "yyyy-MM-dd HH:mm:ss".
         */
        private String time;
        /**
         * Release notes.
         */
        private String update;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getHasNew() {
            return hasNew;
        }

        public void setHasNew(int hasNew) {
            this.hasNew = hasNew;
        }

        public int getHasDownload() {
            return hasDownload;
        }

        public void setHasDownload(int hasDownload) {
            this.hasDownload = hasDownload;
        }

        public String getSwVer() {
            return swVer;
        }

        public void setSwVer(String swVer) {
            this.swVer = swVer;
        }

        /**
         * A long, so package sizes above 2147483647 bytes still fit.
         */
        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getUpdate() {
            return update;
        }

        public void setUpdate(String update) {
            this.update = update;
        }
    }
}
