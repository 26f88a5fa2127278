package com.evrino.rollereye.Bean.ServerBean;

/**
 * Server reply whose data is a plain string: {code, msg, data}.
 * queryEarliestPushMessage returns the id of the earliest message still on the server
 * (empty when there is none).
 */
public class SimpleDataBean extends NormalBean {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
