package com.evrino.rollereye.Bean;

import java.io.Serializable;

/**
 * Reply to getNasConfig (3016). body.status is -1 when the robot has no NAS set up yet. The body
 * is also what setNasConfig (3017) sends back: Gson turns it into the request body, so its field
 * names are the robot's keys.
 */
public class NasConfigBean {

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
     * NAS settings. Passed between the NAS screens as an Intent extra, hence Serializable.
     */
    public static class BodyBean implements Serializable {

        private int status;
        private String name;
        private int type;
        private int activate;
        private String saveDirectory;
        private int storageTime;
        private int uploadGap;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getActivate() {
            return activate;
        }

        public void setActivate(int activate) {
            this.activate = activate;
        }

        public String getSaveDirectory() {
            return saveDirectory;
        }

        public void setSaveDirectory(String saveDirectory) {
            this.saveDirectory = saveDirectory;
        }

        public int getStorageTime() {
            return storageTime;
        }

        public void setStorageTime(int storageTime) {
            this.storageTime = storageTime;
        }

        public int getUploadGap() {
            return uploadGap;
        }

        public void setUploadGap(int uploadGap) {
            this.uploadGap = uploadGap;
        }
    }
}
