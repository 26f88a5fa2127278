/*
 * Models the server's list of messages, shared by push messages and announcements: NormalBean
 * gives code and msg, and data holds one entry per message with id, title, content, date and an
 * optional attachment. Because both queries use this type, ext is the field that tells them apart:
 * it carries a file for push messages and stays null for announcements.
 */
package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryPushMessage and user/queryNotice: {code, msg, data:[...]}.
 */
public class MessageBean extends NormalBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        private String id;
        private String title;
        /**
         * Plain text; announcements are markdown.
         */
        private String content;
        private String date;
        /**
         * Null for announcements, so check it before reading url, thumbUrl or size.
         */
        private ExtBean ext;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public ExtBean getExt() {
            return ext;
        }

        public void setExt(ExtBean ext) {
            this.ext = ext;
        }

        /**
         * Attachment of a push message (a recording or a snapshot); absent for announcements.
         */
        public static class ExtBean {

            /**
             * Size of the attached file in bytes.
             */
            private long size;
            /**
             * url points at the attached recording or snapshot and thumbUrl at its thumbnail; both
             * are kept exactly as received.
             */
            private String url;
            private String thumbUrl;

            public long getSize() {
                return size;
            }

            public void setSize(long size) {
                this.size = size;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getThumbUrl() {
                return thumbUrl;
            }

            public void setThumbUrl(String thumbUrl) {
                this.thumbUrl = thumbUrl;
            }
        }
    }
}
