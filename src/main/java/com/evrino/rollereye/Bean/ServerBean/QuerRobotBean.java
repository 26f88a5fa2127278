/*
 * Lists the robots bound to the account: NormalBean gives code and msg, and data holds one entry
 * per robot pairing its sn with the uid, user, passwd and key values used to reach it over TUTK.
 */
package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryRobot: {code, msg, data:[...]}, the robots bound to the account with their
 * TUTK credentials.
 */
public class QuerRobotBean extends NormalBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * BindBean.DataBean has the same four credential fields but no sn, so only this list ties
         * credentials to a robot.
         */
        private String sn;
        private String uid;
        private String user;
        private String passwd;
        private String key;

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPasswd() {
            return passwd;
        }

        public void setPasswd(String passwd) {
            this.passwd = passwd;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
