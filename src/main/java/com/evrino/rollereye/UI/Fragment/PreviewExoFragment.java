/*
 * Shows a preview of one video file. A Glide-loaded first frame sits under a play button until the
 * user taps play, which builds a fresh ExoPlayer for the file's local path and starts it. The
 * player field is shared by every control path: initPlayer releases any previous player through
 * stop() before building a new one, and stop() nulls the field so that play, pause and speed
 * changes then do nothing. Buffering shows a loading dialog, errors replace it with a one-button
 * dialog, and the end of playback releases the player and shows the preview layer again. Changes
 * in controller visibility are forwarded to the host activity, which must implement the nested
 * listener interface.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;

public class PreviewExoFragment extends Fragment implements View.OnClickListener {
    private String TAG = "PreviewExoFragment";
    private static final String ARG_PARAM1 = "param1";
    private OnFragmentInteractionListener mListener;
    /**
     * File to preview, read from the arguments in onCreate; its local path feeds both the
     * thumbnail and the player.
     */
    private FileBean recordBean;
    private PlayerView exo_player_view;
    private ImageView fragment_preview_video_previewImage;
    private RelativeLayout fragment_preview_exo_preview_ry;
    private View view;
    private LoadingDialog alertDialog;
    private CustomDialog customDialog;
    private Button fragment_preview_video_speed;
    private ImageButton fragment_exo_preview_play;
    /**
     * Current step of the speed cycle in onClick; reset to 1 whenever a new player is built.
     */
    private float player_speed = 1.0f;

    /**
     * Null until play is tapped and again after stop(); play, pause, stop and the speed code each
     * check for null first.
     */
    private SimpleExoPlayer player;

    /**
     * Passes the file as a Serializable argument so the framework keeps it across fragment
     * re-creation; onCreate reads it back.
     */
    public static PreviewExoFragment newInstance(FileBean param1) {
        PreviewExoFragment fragment = new PreviewExoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recordBean = (FileBean) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_preview_exo, container, false);
        // Views must be looked up before initEvent attaches listeners to them.
        initView();
        initEvent();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (customDialog != null) {
            customDialog.dismiss();
        }
    }

    private void initView() {
        // Created once per view and reused for every buffering phase; onDestroyView dismisses it.
        alertDialog = new LoadingDialog(getContext(), true);
        exo_player_view = view.findViewById(R.id.fragment_exo_playerv_view);
        fragment_preview_exo_preview_ry = view.findViewById(R.id.fragment_preview_exo_preview_ry);
        fragment_preview_video_previewImage = view.findViewById(R.id.fragment_preview_exo_previewImage);
        fragment_preview_video_speed = view.findViewById(R.id.fragment_exo_video_speed);
        fragment_exo_preview_play = view.findViewById(R.id.fragment_exo_preview_play);
    }

    protected void initEvent() {
        fragment_exo_preview_play.setOnClickListener(this);
        fragment_preview_video_speed.setOnClickListener(this);
    }

    public void onButtonPressed(boolean show) {
        if (mListener != null) {
            mListener.onFragmentInteraction(show);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without the listener are rejected at attach time, so onButtonPressed only has to
        // guard the detached state.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first-frame thumbnail is reloaded on every resume.
        initTumb();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the player and its position; only stop() releases it.
        pause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving view pauses playback but keeps the player.
        if (!isVisibleToUser) {
            pause();
        }
    }

    private void initPlayer() {
        // 初始化视频播放器
        stop();
        // The speed label and cycle restart at 1x because the new player starts at normal speed.
        player_speed = 1.0f;
        fragment_preview_video_speed.setText(R.string.Speed);
        player = new SimpleExoPlayer.Builder(getContext()).build();
        exo_player_view.setPlayer(player);
        MediaItem mediaItem = MediaItem.fromUri(recordBean.getLocal_path());
        // 设置播放资源
        player.setMediaItem(mediaItem);
        // 面板显示监听
        exo_player_view.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // Forwards controller visibility to the host: true when the controls appear, false
                // when they hide.
                if (visibility == View.VISIBLE) {
                    onButtonPressed(true);
                } else {
                    onButtonPressed(false);
                }
            }
        });
        // 播放事件监听
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_IDLE:
                        Log.i(TAG, "STATE_IDLE");
                        break;
                    case Player.STATE_BUFFERING:
                        Log.i(TAG, "STATE_BUFFERING");
                        // Guarded so repeated BUFFERING reports don't show the dialog twice.
                        if (!alertDialog.isShowing())
                            alertDialog.show();
                        break;
                    case Player.STATE_READY:
                        // 准备就绪
                        if (alertDialog.isShowing())
                            alertDialog.dismiss();
                        // preparePlayer sets playWhenReady, so play begins on its own after
                        // prepare. READY is also reported after later buffering; play() is then
                        // called only if the user has not paused.
                        if (player.getPlayWhenReady())
                            play();
                        Log.i(TAG, "STATE_READY");
                        break;
                    case Player.STATE_ENDED:
                        Log.i(TAG, "STATE_ENDED");
                        // The preview layer returns and the player is released, so replaying goes
                        // through initPlayer again.
                        fragment_preview_exo_preview_ry.setVisibility(View.VISIBLE);
                        stop();
                        break;
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                // The float is concatenated as is, so speed 2 gives the label "2.0X" and 0.5 gives
                // "0.5X".
                if (playbackParameters.speed != 1.f) {
                    fragment_preview_video_speed.setText(playbackParameters.speed + "X");
                } else fragment_preview_video_speed.setText(R.string.Speed);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) Log.i(TAG, "isPlaying");
                else Log.i(TAG, "is not Playing");
            }

            @Override
            public void onPlayerError(@NonNull ExoPlaybackException error) {
                // The loading dialog is dismissed so only the error dialog remains;
                // myCustomerDialog also dismisses any earlier error dialog.
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                // No negative label or listener is passed, so the dialog has a single OK button
                // that just closes it.
                customDialog = myCustomerDialog(error.getMessage(), getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null);
                customDialog.show();
            }
        });
    }

    private void preparePlayer() {
        // The dialog appears straight away, before the first BUFFERING report; READY dismisses it.
        alertDialog.show();
        player.setPlayWhenReady(true);
        player.prepare();
    }

    public CustomDialog myCustomerDialog(String message, String posAction, DialogInterface.OnClickListener posListener,
                                         String nagAction, DialogInterface.OnClickListener nagListener) {
        // Only one CustomDialog is kept: building a new one dismisses the previous one and
        // overwrites the field.
        if (customDialog != null)
            customDialog.dismiss();
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(message);
        // A button is added only when both its label and its listener are given, so passing nulls
        // leaves it out.
        if (posAction != null && posListener != null) {
            builder.setPositiveButton(posAction, posListener);
        }
        if (nagAction != null && nagListener != null) {
            builder.setNegativeButton(nagAction, nagListener);
        }
        return (customDialog = builder.create());
    }

    private void initTumb() {
        // frame(0) makes Glide decode the video frame at time zero as a still image.
        Glide.with(getContext())
                .setDefaultRequestOptions(new RequestOptions().frame(0))
                .load(recordBean.getLocal_path()).into(fragment_preview_video_previewImage);
    }

    public void play() {
        if (null != player) {
            player.play();
            // Hides the preview layer so the player view is uncovered.
            fragment_preview_exo_preview_ry.setVisibility(View.GONE);
        }
    }

    private void stop() {
        if (null != player) {
            // A released player can't be reused, so the field is nulled and later calls do
            // nothing.
            player.stop();
            player.release();
            player = null;
        }
    }

    private void pause() {
        if (null != player) {
            player.pause();
        }
    }

    /**
     * 播放速度 0.5 1 2 4 8
     */
    private void setPlayerSpeed(float speed) {
        // The new speed is reported back through onPlaybackParametersChanged, which updates the
        // button label.
        if (player != null) {
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            Log.i(TAG, "speed:" + speed);
            player.setPlaybackParameters(playbackParameters);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases the player when the fragment leaves its host.
        stop();
        Log.i(TAG, "onDetach");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_exo_preview_play:
                // Each tap builds a new player from the start of the file instead of resuming.
                initPlayer();
                preparePlayer();
                break;
            case R.id.fragment_exo_video_speed:
                if (player != null) {
                    // Cycles 1, 2, 4, 8, 0.5, then back to 1; any other value falls back to 1.
                    // Taps while no player exists are ignored and don't advance the cycle.
                    if (player_speed == 1.f)
                        player_speed = 2.f;
                    else if (player_speed == 2.f)
                        player_speed = 4.f;
                    else if (player_speed == 4.f)
                        player_speed = 8.f;
                    else if (player_speed == 8.f)
                        player_speed = 0.5f;
                    else player_speed = 1.f;
                    setPlayerSpeed(player_speed);
                }
                break;
        }
    }

    /**
     * Implemented by the host activity, which receives the show flag from controller visibility.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(boolean show);
    }
}
