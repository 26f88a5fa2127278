/*
 * Account profile holder: code and msg come from NormalBean, and data holds a single DataBean read
 * through its getters. Most profile values stay strings, so any numeric or date use needs parsing
 * by the caller. The plan and security flags are ints where 1 means on; a flag that was never set
 * reads 0, which is not the on value.
 */
package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to user/info: {code, msg, data}, the account profile.
 */
public class UserBean extends NormalBean {

    /**
     * Null when never set, so a chain such as getData().getEmail() needs a null check first.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * Kept as a string, unlike the numeric ids of other replies, so it is compared as text.
         */
        private String id;
        private String username;
        private String email;
        /**
         * Text as received; nothing here parses it.
         */
        private String create_time;
        private String level;
        /**
         * This and the two fields after it are strings, so converting them to numbers is left to
         * the caller, who must also handle null when they were never set.
         */
        private String scratch_num;
        private String scratch_star;
        private String monitoring_num;
        /**
         * 1 when the user has a cloud plan.
         */
        private int member;
        /**
         * End of the cloud plan, "yyyy-MM-dd".
         */
        private String dueDay;
        /**
         * 1 when cloud upload is switched on.
         */
        private int cloud;
        /**
         * 1 when two-step login by email is on.
         */
        private int tfa;
        /**
         * 1 when an authenticator app is set up.
         */
        private int totp;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getScratch_num() {
            return scratch_num;
        }

        public void setScratch_num(String scratch_num) {
            this.scratch_num = scratch_num;
        }

        public String getScratch_star() {
            return scratch_star;
        }

        public void setScratch_star(String scratch_star) {
            this.scratch_star = scratch_star;
        }

        public String getMonitoring_num() {
            return monitoring_num;
        }

        public void setMonitoring_num(String monitoring_num) {
            this.monitoring_num = monitoring_num;
        }

        public int getMember() {
            return member;
        }

        public void setMember(int member) {
            this.member = member;
        }

        /**
         * Still text; comparing it with today means parsing it with the same yyyy-MM-dd pattern
         * first.
         */
        public String getDueDay() {
            return dueDay;
        }

        public void setDueDay(String dueDay) {
            this.dueDay = dueDay;
        }

        public int getCloud() {
            return cloud;
        }

        public void setCloud(int cloud) {
            this.cloud = cloud;
        }

        /**
         * tfa and totp are set separately and nothing here ties them together, so both can be 1 at
         * once.
         */
        public int getTfa() {
            return tfa;
        }

        public void setTfa(int tfa) {
            this.tfa = tfa;
        }

        public int getTotp() {
            return totp;
        }

        public void setTotp(int totp) {
            this.totp = totp;
        }
    }
}
