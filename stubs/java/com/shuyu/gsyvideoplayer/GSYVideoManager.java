// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), written for this project. Only the
// members the app calls are here.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared video player manager. The stand-in contains no player: it keeps the option list that
 * would configure the next player, and has no video to release.
 */
public class GSYVideoManager {

    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private List<VideoOptionModel> optionModelList = new ArrayList<>();

    private GSYVideoManager() {
    }

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    /** Keeps a copy of the options for the next player. */
    public synchronized void setOptionModelList(List<VideoOptionModel> list) {
        optionModelList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Releases all playing videos; the stand-in never plays any, so there is nothing to do. */
    public static void releaseAllVideos() {
    }
}
