package com.evrino.rollereye.Bean.ServerBean;

/**
 * Server reply {code, msg}; code 200 is success. The replies that carry data extend it with their data.
 */
public class NormalBean {

    private int code;
    private String msg;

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
}
