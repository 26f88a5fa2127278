package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to verifyEmail: {code, msg}. code 200 means the address and name may be registered.
 */
public class VerifyEmailBean {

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
