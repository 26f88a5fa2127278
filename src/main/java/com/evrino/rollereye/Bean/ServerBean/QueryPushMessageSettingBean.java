/*
 * Carries each robot's notification switches: NormalBean gives code and msg, and data holds one
 * entry per robot keyed by sn, with separate flags for app and email alerts.
 */
package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryPushMsgSettings: {code, msg, data:[...]}, one entry per robot.
 * appPush and emailPush are 0/1.
 */
public class QueryPushMessageSettingBean extends NormalBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        private String sn;
        /**
         * The two flags are independent ints, so appPush 1 with emailPush 0 turns on app alerts
         * only.
         */
        private int appPush;
        private int emailPush;

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public int getAppPush() {
            return appPush;
        }

        public void setAppPush(int appPush) {
            this.appPush = appPush;
        }

        public int getEmailPush() {
            return emailPush;
        }

        public void setEmailPush(int emailPush) {
            this.emailPush = emailPush;
        }
    }
}
