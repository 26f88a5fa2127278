package com.evrino.rollereye.Bean.ServerBean;

import java.io.Serializable;

/**
 * A recording or snapshot in the cloud album, copied from QueryRecordBean.DataBean. local_path is
 * set once a local copy exists. An entry without url is the "expiring soon" divider of the list.
 * Passed to the preview screens as an Intent extra, hence Serializable.
 */
public class CloudRecordBean implements Serializable {

    /**
     * Values of file_type.
     */
    public static final int type_record = 1;
    public static final int type_snapshot = 2;

    private long id;
    private String file_name;
    private String url;
    private String thumb_url;
    private String local_path;
    private long file_size;
    private int file_type;
    /**
     * Length in seconds (recordings only).
     */
    private long duration;
    private String date;
    private String expire_date;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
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

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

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
