package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/querySkills: {code, msg, data:[...]}, the voice-assistant skills.
 * id 1 is the custom skill and 2 the smart-home skill; status 1 means linked; url is the
 * linking page.
 */
public class QuerySkillBean extends NormalBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        private int id;
        private int status;
        private String url;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
