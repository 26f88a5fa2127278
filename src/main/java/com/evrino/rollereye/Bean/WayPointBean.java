package com.evrino.rollereye.Bean;

/**
 * A saved patrol route in the route lists. The name is what the robot knows the route by; id is
 * only the position in the last reply.
 */
public class WayPointBean {

    private int id;
    private String name;
    private String createTime;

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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
