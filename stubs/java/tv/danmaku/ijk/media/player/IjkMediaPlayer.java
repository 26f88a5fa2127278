// Stand-in for ijkplayer (tv.danmaku.ijk.media.player), written for this project. Only the
// members the app calls are here.
package tv.danmaku.ijk.media.player;

/** Holds the option categories used with VideoOptionModel; no player is included. */
public final class IjkMediaPlayer {
    /** Options for the demuxer/protocol layer (e.g. rtsp_transport). */
    public static final int OPT_CATEGORY_FORMAT = 1;
    /** Options for the player itself (e.g. packet-buffering). */
    public static final int OPT_CATEGORY_PLAYER = 4;

    private IjkMediaPlayer() {
    }
}
