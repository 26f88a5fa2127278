/*
 * Holds music-stream volume helpers and the RTSP playback options for the GSYVideoPlayer and IJK
 * player stack. prepare puts the option list on the shared GSYVideoManager, so it must run before
 * a video is started to take effect. releaseVideo and destroy both release every video through
 * GSYVideoManager.
 */
package com.evrino.rollereye.Services;

import android.content.Context;
import android.media.AudioManager;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * RTSP的操作管理类
 */

public class RTSPServices {

    /**
     * Holds -1 until mute or cleanMute runs; after that it holds the volume mute found, or the
     * maximum that cleanMute applied.
     */
    public int currentVolume = -1;

    /**
     * 静音
     *
     * @param context
     */
    public void mute(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // 获取当前的声音
        this.currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 静音
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * 清除静音
     *
     * @param context
     */
    public void cleanMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量
        this.currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设为最大音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.currentVolume, 0);
    }


    public void prepare() {
        List<VideoOptionModel> list = new ArrayList<>();
        // prefer_tcp and rtsp_transport tcp make the RTSP session carry media over TCP instead of
        // UDP.
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp"));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp"));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_media_types", "all"));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 20 * 1000));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "buffer_size", 1316));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1));
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_timeout", -1));
        // packet-buffering is set in the player category; every other option in this list goes to
        // the format category.
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0));

        // Sets the option list on the shared GSYVideoManager instance, so it applies to players
        // that instance creates afterwards.
        GSYVideoManager.instance().setOptionModelList(list);
    }


    /**
     * 释放视频
     */
    public void releaseVideo() {
        // Static call that releases every video held by GSYVideoManager, not only one player.
        GSYVideoManager.releaseAllVideos();
    }


    /**
     * 销毁视频相关
     */
    public void destroy() {
        releaseVideo();
    }

}
