/*
 * Models the cloud album listing from the server: NormalBean gives code and msg, and data holds
 * one entry per recording or snapshot with its id, name, links, size, type, length and dates. The
 * fields match CloudRecordBean's, except that name stands where that class has file_name and
 * local_path has no counterpart here.
 */
package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryVideos: {code, msg, data:[...]}, cloud recordings and snapshots, newest first.
 */
public class QueryRecordBean extends NormalBean {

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
        private String url;
        /**
         * url and thumb_url are stored as received; nothing here checks that either is present.
         */
        private String thumb_url;
        /**
         * Size in bytes.
         */
        private long file_size;
        /**
         * CloudRecordBean.type_record or CloudRecordBean.type_snapshot.
         */
        private int file_type;
        /**
         * Length in seconds (recordings only).
         */
        private long duration;
        /**
         * date is a free string, unlike expire_date, whose format is fixed.
         */
        private String date;
        /**
         * "yyyy-MM-dd".
         */
        private String expire_date;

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

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumb_url() {
            return thumb_url;
        }

        public void setThumb_url(String thumb_url) {
            this.thumb_url = thumb_url;
        }

        public long getFile_size() {
            return file_size;
        }

        public void setFile_size(long file_size) {
            this.file_size = file_size;
        }

        /**
         * Compared with the CloudRecordBean constants: 1 is a recording, 2 a snapshot, and any
         * other value matches neither.
         */
        public int getFile_type() {
            return file_type;
        }

        public void setFile_type(int file_type) {
            this.file_type = file_type;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getExpire_date() {
            return expire_date;
        }

        public void setExpire_date(String expire_date) {
            this.expire_date = expire_date;
        }
    }
}
