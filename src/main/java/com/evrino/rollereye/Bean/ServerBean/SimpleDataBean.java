package com.evrino.rollereye.Bean.ServerBean;

/**
 * Server reply whose data is a plain string: {code, msg, data}.
 * queryEarliestPushMessage returns the id of the earliest message still on the server
 * (empty when there is none).
 */
public class SimpleDataBean {

    private int code;
    private String msg;
    private String data;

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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
