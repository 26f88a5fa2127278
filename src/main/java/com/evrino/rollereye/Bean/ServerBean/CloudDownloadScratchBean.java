/*
 * Wraps the reply that returns a cloud Scratch program: code and msg come from NormalBean, and
 * data holds the whole program as one string.
 */
package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to user/downloadScratch: {code, msg, data:{scratch}}, the program text.
 */
public class CloudDownloadScratchBean extends NormalBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String scratch;

        public String getScratch() {
            return scratch;
        }

        public void setScratch(String scratch) {
            this.scratch = scratch;
        }
    }
}
