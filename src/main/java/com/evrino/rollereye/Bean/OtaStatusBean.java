/*
 * Carries one progress report of a firmware update on the robot: an id and a body with the current
 * step, the percent done, the version and a message. Being plain fields with no checks, nothing
 * stops progress or msg from holding values at other steps, so readers key off step first.
 */
package com.evrino.rollereye.Bean;

/**
 * Reply to getOtaStatus (3011). step: 3 downloading (progress in percent), 4 downloaded,
 * 7 installing, 8 installed, -1 failed (msg holds the error code as text, e.g. "9003").
 */
public class OtaStatusBean {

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

    public static class BodyBean {

        private int status;
        private int step;
        private int progress;
        private String ver;
        private String msg;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStep() {
            return step;
        }

        public void setStep(int step) {
            this.step = step;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        /**
         * msg is text even for numeric error codes, so compare it as a string such as "9003" or
         * parse it first.
         */
        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
