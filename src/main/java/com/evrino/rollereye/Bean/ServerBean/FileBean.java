package com.evrino.rollereye.Bean.ServerBean;

import com.evrino.rollereye.Bean.P2PdownloadBean;

/**
 * A file on the robot (album record, snapshot, thumbnail, route map or log) together with its
 * download state; it is handed to P2PDownload directly.
 * type: 1 a complete local copy exists, 2 a local file of another size exists.
 * Passed to the preview screens as an Intent extra (Serializable through P2PdownloadBean).
 */
public class FileBean extends P2PdownloadBean {

    /**
     * "record", "snapshot" or "thumb".
     */
    private String fileType;
    /**
     * Size in bytes.
     */
    private long fileSize;
    /**
     * Length in seconds (records only).
     */
    private long duration;
    private String createTime;
    private int type;

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Download progress in percent (0-100), from the bytes received so far and the file size.
     */
    public int getProcess() {
        if (fileSize <= 0) {
            return 0;
        }
        long percent = getDownloadSize() * 100 / fileSize;
        return (int) Math.min(percent, 100);
    }
}
