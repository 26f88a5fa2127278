package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryScratch: {code, msg, data:[...]}, the user's programs saved in the cloud.
 * The program text itself comes from downloadScratch.
 */
public class CloudScratchBean extends NormalBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        private long id;
        private String name;
        private String date;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }
}
