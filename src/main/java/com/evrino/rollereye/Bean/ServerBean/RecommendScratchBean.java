/*
 * Plain mutable holder for the example-program list: code and msg come from NormalBean, and data
 * holds one DataBean per program. Nothing here checks or converts values, so each getter returns
 * exactly what was last set, or null (or 0 for id) when the field was never set.
 */
package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryExampleScratch: {code, msg, data:[...]}, the example programs.
 * The program text itself comes from downloadScratch.
 */
public class RecommendScratchBean extends NormalBean {

    /**
     * Null until set, so a reply without data leaves callers with null rather than an empty list.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Static, so an entry can be built without an enclosing RecommendScratchBean instance.
     */
    public static class DataBean {

        /**
         * A long, so ids above the int limit of 2 147 483 647 still fit.
         */
        private long id;
        private String name;
        /**
         * Kept as the received text; no date format is parsed or checked here.
         */
        private String date;
        private String author;
        private String description;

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

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
