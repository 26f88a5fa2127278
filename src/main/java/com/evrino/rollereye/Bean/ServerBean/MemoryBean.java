/*
 * Holds the cloud storage figures from the server: NormalBean gives code and msg, and data gives
 * the bytes used and the bytes available.
 */
package com.evrino.rollereye.Bean.ServerBean;

/**
 * Reply to user/memoryStatistics: {code, msg, data:{size, totalSize}}, cloud storage used and
 * available, in bytes.
 */
public class MemoryBean extends NormalBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * Both longs are in bytes; size 536870912 of totalSize 1073741824 is half the quota, and a
         * totalSize of 0 needs guarding before dividing.
         */
        private long size;
        private long totalSize;

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }
    }
}
