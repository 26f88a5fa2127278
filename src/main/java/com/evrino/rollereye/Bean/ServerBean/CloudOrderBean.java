/*
 * Models the server's list of cloud-plan orders: NormalBean supplies code and msg, and data is a
 * list with one entry per order holding the product, amount, plan length, dates and payment
 * status. The list field is stored as given, so it is null when the reply has no data array and
 * empty when the array is empty.
 */
package com.evrino.rollereye.Bean.ServerBean;

import java.util.List;

/**
 * Reply to user/queryOrders and user/queryCurrentOrder: {code, msg, data:[...]}.
 */
public class CloudOrderBean extends NormalBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        private String id;
        private String productId;
        private String name;
        /**
         * Amount in cents.
         */
        private int amount;
        /**
         * Length of the plan in days.
         */
        private int duration;
        /**
         * date and expireDate stay as the server's strings; nothing here parses or compares them.
         */
        private String date;
        private String expireDate;
        /**
         * Below 4 unpaid, 4 paid, 5 payment successful, above 5 closed.
         */
        private int status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getExpireDate() {
            return expireDate;
        }

        public void setExpireDate(String expireDate) {
            this.expireDate = expireDate;
        }

        /**
         * Reading the bands from the field comment: 3 is unpaid, 4 paid, 5 payment successful and
         * 6 closed.
         */
        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
