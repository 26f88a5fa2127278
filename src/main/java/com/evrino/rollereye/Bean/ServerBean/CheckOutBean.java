/*
 * Wraps the server's checkout reply: NormalBean supplies code and msg, and data adds the single
 * secret the payment step needs.
 */
package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to user/payment: {code, msg, data:{clientSecret}}, the Stripe PaymentIntent client secret.
 */
public class CheckOutBean extends NormalBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * Left null if the reply omits the key.
         */
        private String clientSecret;

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }
    }
}
