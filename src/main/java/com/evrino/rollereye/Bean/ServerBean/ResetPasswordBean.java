package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to resetPassword: {code, msg}. code 200 means the reset mail was sent.
 */
public class ResetPasswordBean extends NormalBean {
}
