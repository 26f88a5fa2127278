package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to user/TOTPKey: {code, msg, data:{secretKey}}, the authenticator key to show the user.
 */
public class TFAkeyBean extends NormalBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String secretKey;

        public String getSecretKey() {
            return secretKey;
        }

        public void setSecretKey(String secretKey) {
            this.secretKey = secretKey;
        }
    }
}
