package com.evrino.rollereye.Controller;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;

import java.io.File;

/**
 * 本地文件目录管理
 * Layout under the external storage root:
 * <pre>
 * &lt;app name&gt;/
 *     Cloud/            files downloaded from the cloud album
 *     Scratch/          programming projects (*.scout)
 *     &lt;robot sn&gt;/
 *         Document/     patrol maps and system logs fetched from that robot
 *         Photo/        snapshots and video thumbnails from that robot
 *         Video/        recordings from that robot
 * </pre>
 * Every getter creates its folder when it is missing, so callers can list or write at once.
 */
public class FilePathController {
    private static final String TAG = "FilePathController";

    private static final String CLOUD_FOLDER = "Cloud";
    private static final String SCRATCH_FOLDER = "Scratch";
    private static final String DOCUMENT_FOLDER = "Document";
    private static final String PHOTO_FOLDER = "Photo";
    private static final String VIDEO_FOLDER = "Video";

    private static FilePathController instance;

    // App根目录
    private String globalPath;

    private FilePathController() {
    }

    public static synchronized FilePathController getInstance() {
        if (instance == null) {
            instance = new FilePathController();
        }
        return instance;
    }

    /**
     * 初始化App根目录及公共目录
     *
     * @param rootName 根目录名称（App名称）
     */
    public synchronized void initGlobalPath(String rootName) {
        globalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + rootName;
        createFolder(globalPath);
        createFolder(globalPath + File.separator + CLOUD_FOLDER);
        createFolder(globalPath + File.separator + SCRATCH_FOLDER);
    }

    /**
     * 初始化设备目录
     *
     * @param sn 设备序列号
     */
    public void initUsrPath(String sn) {
        String usrPath = getUsrPath(sn);
        createFolder(usrPath);
        createFolder(usrPath + File.separator + DOCUMENT_FOLDER);
        createFolder(usrPath + File.separator + PHOTO_FOLDER);
        createFolder(usrPath + File.separator + VIDEO_FOLDER);
    }

    /**
     * 设备文档目录（巡逻地图、系统日志）
     */
    public String getDocumentPath(String sn) {
        return createFolder(getUsrPath(sn) + File.separator + DOCUMENT_FOLDER);
    }

    /**
     * 设备照片目录（拍照、视频缩略图）
     */
    public String getCamPhotoPath(String sn) {
        return createFolder(getUsrPath(sn) + File.separator + PHOTO_FOLDER);
    }

    /**
     * 设备录像目录
     */
    public String getCamVideoPath(String sn) {
        return createFolder(getUsrPath(sn) + File.separator + VIDEO_FOLDER);
    }

    /**
     * 云端文件下载目录
     */
    public String getCloudFilePath() {
        return createFolder(getGlobalPath() + File.separator + CLOUD_FOLDER);
    }

    /**
     * 编程文件目录
     */
    public String getScratchPath() {
        return createFolder(getGlobalPath() + File.separator + SCRATCH_FOLDER);
    }

    private String getUsrPath(String sn) {
        return getGlobalPath() + File.separator + sn;
    }

    /**
     * HelloActivity sets the root on a normal start. When the process was started on another
     * screen, the root is built from the app name taken from the application context. Without
     * a context yet, the bare external storage root is returned and nothing is stored.
     */
    private synchronized String getGlobalPath() {
        if (globalPath == null) {
            Context context = Global.getInstance().getContext();
            if (context == null) {
                return Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            initGlobalPath(context.getString(R.string.app_name));
        }
        return globalPath;
    }

    /**
     * 目录不存在则创建，返回目录路径
     */
    private String createFolder(String path) {
        File folder = new File(path);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "create folder failed:" + path);
        }
        return path;
    }
}
