package com.evrino.rollereye.UI.Activity.Message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;

/**
 * Plays the video clip of a push message. MessageFragment starts it with the String extras "url"
 * (the clip) and "thumbUrl" (its cover). The cover is shown until the player is ready. The player
 * lives from onStart to onStop; the position reached is kept, so coming back continues there.
 */
public class ExoPlayActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "ExoPlayActivity";

    private LinearLayout layout_left;
    private RelativeLayout activity_exo_play_topbar;
    private PlayerView activity_exo_play_player_view;
    private ImageView activity_exo_play_thumb;

    private SimpleExoPlayer player;
    private String url;
    private String thumbUrl;
    /** Where playback stood when the player was last released */
    private long playPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_exo_play);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        url = getIntent().getStringExtra("url");
        thumbUrl = getIntent().getStringExtra("thumbUrl");
        Log.i(TAG, "url:" + url + ", thumbUrl:" + thumbUrl);
        Glide.with(this).load(thumbUrl).into(activity_exo_play_thumb);
    }

    private void initView() {
        loadingDialog = new LoadingDialog(this, true);
        layout_left = findViewById(R.id.layout_left);
        activity_exo_play_topbar = findViewById(R.id.activity_exo_play_topbar);
        activity_exo_play_player_view = findViewById(R.id.activity_exo_play_player_view);
        activity_exo_play_thumb = findViewById(R.id.activity_exo_play_thumb);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        // The top bar with the back button comes and goes together with the player controls.
        activity_exo_play_player_view.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                activity_exo_play_topbar.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds the player for the clip and starts it. Does nothing when a player exists already or
     * there is no clip address.
     */
    private void initPlayer() {
        if (player != null || TextUtils.isEmpty(url)) {
            return;
        }
        player = new SimpleExoPlayer.Builder(this).build();
        activity_exo_play_player_view.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(url));
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_IDLE:
                        Log.i(TAG, "STATE_IDLE");
                        break;
                    case Player.STATE_BUFFERING:
                        Log.i(TAG, "STATE_BUFFERING");
                        // Buffering can be reported repeatedly; the dialog is shown only once.
                        if (!loadingDialog.isShowing())
                            loadingDialog.show();
                        break;
                    case Player.STATE_READY:
                        Log.i(TAG, "STATE_READY");
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        activity_exo_play_thumb.setVisibility(View.GONE);
                        break;
                    case Player.STATE_ENDED:
                        // The player stays; the play button of the controls starts the clip again.
                        Log.i(TAG, "STATE_ENDED");
                        break;
                }
            }

            @Override
            public void onPlayerError(@NonNull ExoPlaybackException error) {
                Log.i(TAG, "onPlayerError:" + error.getMessage());
                // The loading dialog is closed first so it does not stay over the error dialog.
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                activity_exo_play_thumb.setVisibility(View.VISIBLE);
                myCustomerDialog(getString(R.string.record_player_error), getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null).show();
            }
        });
        player.seekTo(playPosition);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * Keeps the position and frees the player. Once player is null, repeated calls do nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            // A finished clip starts from the beginning next time.
            playPosition = player.getPlaybackState() == Player.STATE_ENDED ? 0 : player.getCurrentPosition();
            activity_exo_play_player_view.setPlayer(null);
            player.stop();
            player.release();
            player = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
        }
    }
}
