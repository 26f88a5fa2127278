// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), written for this project. Only the
// members the app calls are here.
package com.shuyu.gsyvideoplayer.model;

/**
 * One player option: a category (IjkMediaPlayer.OPT_CATEGORY_*), a name and a string or int value.
 */
public class VideoOptionModel {
    private final int category;
    private final String name;
    private final String valueString;
    private final int valueInt;
    private final boolean isInt;

    public VideoOptionModel(int category, String name, String value) {
        this.category = category;
        this.name = name;
        this.valueString = value;
        this.valueInt = 0;
        this.isInt = false;
    }

    public VideoOptionModel(int category, String name, int value) {
        this.category = category;
        this.name = name;
        this.valueString = null;
        this.valueInt = value;
        this.isInt = true;
    }

    @Override
    public String toString() {
        return category + ":" + name + "=" + (isInt ? String.valueOf(valueInt) : valueString);
    }
}
