package com.evrino.rollereye.MyInterface;

/**
 * 分享内容类型静态数据
 */

public interface ShareContentType {
    /**
     * MIME types for a share intent; the wildcard forms match any subtype.
     */
    String IMAGE = "image/*";             // 图片
    String TEXT = "text/plain";           // 文字
    String AUDIO = "audio/*";             // 音频
    String VIDEO = "video/*";             // 视频
    String FILE = "*/*";                  // 任意文件
}
