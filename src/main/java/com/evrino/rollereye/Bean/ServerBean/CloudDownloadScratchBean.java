package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to user/downloadScratch: {code, msg, data:{scratch}}, the program text.
 */
public class CloudDownloadScratchBean {

    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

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
