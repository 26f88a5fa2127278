package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to login, emailRegister and the two-step code check: {code, msg, data}.
 * When data has msgNo and email, the server asks for a two-step email code instead of logging in;
 * otherwise data has id and token.
 */
public class LoginBean extends NormalBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String id;
        private String token;
        private String username;
        private String email;
        private String badge;
        /**
         * Number of the emailed two-step code; null when no second step is needed.
         */
        private String msgNo;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getBadge() {
            return badge;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }

        public String getMsgNo() {
            return msgNo;
        }

        public void setMsgNo(String msgNo) {
            this.msgNo = msgNo;
        }
    }
}
