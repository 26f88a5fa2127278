package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to verifyEmail: {code, msg}. code 200 means the address and name may be registered.
 */
public class VerifyEmailBean extends NormalBean {
}
