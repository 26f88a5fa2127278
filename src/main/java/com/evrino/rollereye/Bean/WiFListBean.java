/*
 * Holds the robot's network-list reply as a two-level tree: id at the top, body with status and
 * the wifis list below it, and one ssid with its signal per entry. Readers go through
 * getBody().getWifis(), and either step can return null when the value was never set.
 */
package com.evrino.rollereye.Bean;

import java.util.List;

/**
 * Reply to get_wifi_list (1009): the networks the robot can see.
 */
public class WiFListBean {

    private String id;
    private BodyBean body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BodyBean getBody() {
        return body;
    }

    public void setBody(BodyBean body) {
        this.body = body;
    }

    public static class BodyBean {

        /**
         * Reads 0 when the reply carries no status.
         */
        private int status;
        /**
         * Null when the robot sends no list.
         */
        private List<WifisBean> wifis;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Returns the stored list itself, not a copy, so a caller that sorts or trims it changes
         * this bean too.
         */
        public List<WifisBean> getWifis() {
            return wifis;
        }

        public void setWifis(List<WifisBean> wifis) {
            this.wifis = wifis;
        }

        public static class WifisBean {

            private String ssid;
            /**
             * Signal level in dBm (0 best, -80 and below worst).
             */
            private int signal;

            public String getSsid() {
                return ssid;
            }

            public void setSsid(String ssid) {
                this.ssid = ssid;
            }

            /**
             * Values closer to 0 are stronger: -40 beats -75, so ordering strongest first means
             * sorting in descending order.
             */
            public int getSignal() {
                return signal;
            }

            public void setSignal(int signal) {
                this.signal = signal;
            }
        }
    }
}
