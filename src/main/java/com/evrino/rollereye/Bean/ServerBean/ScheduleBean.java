package com.evrino.rollereye.Bean.ServerBean;

import java.io.Serializable;

/**
 * A timed patrol task of the robot (timer_task_* commands). Built from the robot's tasks list and
 * passed to the edit screen as an Intent extra, hence Serializable.
 */
public class ScheduleBean implements Serializable {

    private int id;
    private String name;
    private String type;
    /**
     * Start time as shown to the user.
     */
    private String startTime;
    private int repeatType;
    /**
     * The repeat days as text (see CommonUtils.repeatTranslate / repeatDateTranslate).
     */
    private String repeat;
    private int expire;
    /**
     * 1 when the task is switched on.
     */
    private int active;
    private ParamBean paramBean;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public ParamBean getParamBean() {
        return paramBean;
    }

    public void setParamBean(ParamBean paramBean) {
        this.paramBean = paramBean;
    }

    /**
     * The task's param object: notice and record are 0/1 switches, route is the patrol route name.
     * Not related to Bean.ParamBean.
     */
    public static class ParamBean implements Serializable {

        private int notice;
        private int record;
        private String route;

        public int getNotice() {
            return notice;
        }

        public void setNotice(int notice) {
            this.notice = notice;
        }

        public int getRecord() {
            return record;
        }

        public void setRecord(int record) {
            this.record = record;
        }

        public String getRoute() {
            return route;
        }

        public void setRoute(String route) {
            this.route = route;
        }
    }
}
