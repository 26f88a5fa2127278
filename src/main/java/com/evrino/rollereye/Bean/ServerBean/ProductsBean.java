/*
 * Holds the catalogue of cloud plans returned by the server: NormalBean supplies code and msg, and
 * data lists each plan with id, name, price, length and description.
 */
package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryProducts: {code, msg, data:[...]}, the cloud plans for sale.
 */
public class ProductsBean extends NormalBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One plan; price and duration are integers, so price 499 with duration 30 reads as 4.99 for a
     * 30-day plan, and price 0 as a trial.
     */
    public static class DataBean {

        private String id;
        private String name;
        /**
         * Price in cents; 0 marks a free trial.
         */
        private int price;
        /**
         * Length of the plan in days.
         */
        private int duration;
        /**
         * Kept as the server's text; no formatting is applied here.
         */
        private String description;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
