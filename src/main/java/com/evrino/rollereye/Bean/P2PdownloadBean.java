package com.evrino.rollereye.Bean;

import java.io.Serializable;

/**
 * One file transfer over the P2P download channel (see P2P.P2PDownload). The robot file is named
 * either by id or by remote_path; session ties the incoming frames to this transfer.
 * download_status: 0 not started, 1 running, 2 finished, -1 failed.
 * Serializable so that subclasses (FileBean) can travel in an Intent.
 */
public class P2PdownloadBean implements Serializable {

    private String id;
    private String fileName;
    private String local_path;
    private String remote_path;
    private int session;
    /**
     * Written by the download thread and read by the UI, hence volatile.
     */
    private volatile int download_status;
    /**
     * Bytes written to local_path so far.
     */
    private volatile long downloadSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getRemote_path() {
        return remote_path;
    }

    public void setRemote_path(String remote_path) {
        this.remote_path = remote_path;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getDownload_status() {
        return download_status;
    }

    public void setDownload_status(int download_status) {
        this.download_status = download_status;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }
}
