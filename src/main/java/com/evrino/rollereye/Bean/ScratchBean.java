package com.evrino.rollereye.Bean;

import java.io.Serializable;

/**
 * A Scratch program in the local list. url is the absolute path of the program file (null for
 * the built-in entry); flag 1 shows the "new" badge, 0 hides it.
 * Passed to the editor screen as an Intent extra, hence Serializable.
 */
public class ScratchBean implements Serializable {

    private String name;
    private String url;
    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String createTime;
    private int flag;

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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
