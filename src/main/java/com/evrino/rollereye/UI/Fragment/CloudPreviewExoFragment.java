/*
 * Plays one cloud recording with ExoPlayer, showing a thumbnail overlay until playback begins.
 * newInstance puts the CloudRecordBean into the arguments, and onCreate reads it back.
 * onCreateView wires the play and speed buttons, and onResume loads the thumbnail. Each play tap
 * builds a fresh player from the local file if it exists, otherwise from the bean's URL. The
 * player's listener then drives the loading dialog, the overlay, the speed label and the error
 * dialog. Pausing the fragment or hiding it pauses playback, and onDetach releases the player. The
 * host activity must implement OnFragmentInteractionListener, which receives controller visibility
 * changes.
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

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.evrino.rollereye.Bean.ServerBean.CloudRecordBean;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;

import java.io.File;

public class CloudPreviewExoFragment extends Fragment implements View.OnClickListener {
    /**
     * Arguments key under which newInstance stores the record and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";
    private String TAG = "CloudPreviewExoFragment";
    private View view;
    private CloudRecordBean recordBean;

    private PlayerView exo_player_view;
    private RelativeLayout fragment_preview_exo_preview_ry;
    private ImageView fragment_preview_video_previewImage;
    private SimpleExoPlayer player;
    MediaItem mediaItem;
    /**
     * Shown while the player prepares or buffers, and dismissed on READY or on an error.
     */
    private LoadingDialog alertDialog;
    private CustomDialog customDialog;

    private Button fragment_preview_video_speed;
    private ImageButton fragment_exo_preview_play;

    private OnFragmentInteractionListener mListener;

    /**
     * Kept across player instances. initPlayer applies it to each new player, so the chosen speed
     * survives a replay.
     */
    private float player_speed = 1;

    public CloudPreviewExoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recordBean .
     * @return A new instance of fragment CloudPreviewExoFragment.
     */
    public static CloudPreviewExoFragment newInstance(CloudRecordBean recordBean) {
        CloudPreviewExoFragment fragment = new CloudPreviewExoFragment();
        Bundle args = new Bundle();
        // The bean travels as a Serializable and is cast back to CloudRecordBean in onCreate.
        args.putSerializable(ARG_PARAM1, recordBean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without newInstance keeps a null recordBean, and onResume would then
        // dereference it. Creation therefore has to go through newInstance.
        if (getArguments() != null) {
            recordBean = (CloudRecordBean) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_preview_exo, container, false);
        // initView must run first, because initEvent uses the button fields it assigns.
        initView();
        initEvent();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the dialogs are closed here. The player lives on until onDetach releases it.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (customDialog != null) {
            customDialog.dismiss();
        }
    }

    private void initView() {
        // Created once per view and shared by preparePlayer and the player listener.
        alertDialog = new LoadingDialog(getContext(), true);
        exo_player_view = view.findViewById(R.id.fragment_exo_playerv_view);
        fragment_preview_exo_preview_ry = view.findViewById(R.id.fragment_preview_exo_preview_ry);
        fragment_preview_video_previewImage = view.findViewById(R.id.fragment_preview_exo_previewImage);
        fragment_preview_video_speed = view.findViewById(R.id.fragment_exo_video_speed);
        fragment_exo_preview_play = view.findViewById(R.id.fragment_exo_preview_play);
    }

    protected void initEvent() {
        fragment_preview_video_speed.setOnClickListener(this);
        fragment_exo_preview_play.setOnClickListener(this);
    }

    /**
     * Forwards controller visibility to the host. After onDetach clears mListener, calls are
     * dropped.
     */
    public void onButtonPressed(boolean isControllerShowing) {
        if (mListener != null) {
            mListener.onFragmentInteraction(isControllerShowing);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws, so this fragment only
        // works inside such activities.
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
        // The thumbnail reloads on every resume. It sits under the overlay, which stays visible
        // until play() hides it.
        initTumb();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the player and its position. Resuming does not restart playback on its
        // own.
        pause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the fragment pauses playback. Becoming visible again does not resume it.
        if (!isVisibleToUser) {
            pause();
        }
    }

    private void initPlayer() {
        player = new SimpleExoPlayer.Builder(getContext()).build();
        exo_player_view.setPlayer(player);
        // The local path is used only when it is set and the file exists. For example, a set path
        // whose file is gone falls back to streaming the URL.
        mediaItem = MediaItem.fromUri(recordBean.getLocal_path() !=null && new File(recordBean.getLocal_path()).exists()? recordBean.getLocal_path(): recordBean.getUrl());
        player.setMediaItem(mediaItem);
        // The stored speed is applied before prepare, so a new player starts at the last chosen
        // rate.
        setPlayerSpeed(player_speed);

        exo_player_view.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int i) {
                // Controller visibility is reduced to a boolean for the host activity.
                if (i == View.VISIBLE) {
                    onButtonPressed(true);
                } else {
                    onButtonPressed(false);
                }
            }
        });
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_IDLE:
                        Log.i(TAG, "STATE_IDLE");
                        break;
                    case Player.STATE_BUFFERING:
                        Log.i(TAG, "STATE_BUFFERING");
                        // The guard avoids calling show again when buffering repeats while the
                        // dialog is already up.
                        if (!alertDialog.isShowing()) {
                            alertDialog.show();
                        }
                        break;
                    case Player.STATE_READY:
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        // play() runs on READY only while playback is wanted, so a pause is kept
                        // and the overlay is hidden once playback goes on.
                        if (player != null && player.getPlayWhenReady()) {
                            play();
                        }
                        Log.i(TAG, "STATE_READY");
                        break;
                    case Player.STATE_ENDED:
                        // show the preview overlay again once playback has ended
                        fragment_preview_exo_preview_ry.setVisibility(View.VISIBLE);
                        // stop() releases and nulls the player. Speed taps then do nothing until
                        // play builds a new player, which starts at the stored player_speed, so
                        // the next tap continues the cycle from there.
                        stop();
                        Log.i(TAG, "STATE_ENDED");
                        break;
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                // A float concatenated with "X" reads like "2.0X" or "0.5X". Normal speed shows
                // the R.string.Speed text instead.
                if (playbackParameters.speed != 1) {
                    fragment_preview_video_speed.setText(playbackParameters.speed + "X");
                } else {
                    fragment_preview_video_speed.setText(R.string.Speed);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    Log.i(TAG, "isPlaying");
                } else {
                    Log.i(TAG, "is not Playing");
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The loading dialog is closed first. The message then appears in a one-button
                // dialog whose OK only dismisses it, and the player is left as is.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                customDialog = myCustomerDialog(error.getMessage(), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }, null, null);
                customDialog.show();
            }
        });
    }

    /**
     * Needs the player built by initPlayer just before. play() sets play-when-ready, so the later
     * READY callback calls this fragment's play(), which hides the overlay.
     */
    private void preparePlayer() {
        alertDialog.show();
        player.prepare();
        player.play();
    }

    /**
     * Same builder as in BaseFragment, which this class does not extend. Any earlier dialog is
     * dismissed first, so only one error dialog is shown at a time.
     */
    public CustomDialog myCustomerDialog(String msg, String conformBtnText, DialogInterface.OnClickListener dialogConformListener, String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener) {
        if (customDialog != null) {
            customDialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(msg);
        if (conformBtnText != null && dialogConformListener != null) {
            builder.setPositiveButton(conformBtnText, dialogConformListener);
        }
        if (cancelBtnText != null && dialogCancelListener != null) {
            builder.setNegativeButton(cancelBtnText, dialogCancelListener);
        }
        customDialog = builder.create();
        return customDialog;
    }

    private void initTumb() {
        // Loads the recording's thumbnail URL into the preview image behind the play overlay.
        Glide.with(getContext()).load(recordBean.getThumb_url()).into(fragment_preview_video_previewImage);
    }

    /**
     * Does nothing when no player exists, either before the first tap or after playback ended and
     * stop() ran.
     */
    public void play() {
        if (player != null) {
            player.play();
            fragment_preview_exo_preview_ry.setVisibility(View.GONE);
        }
    }

    /**
     * Stops and releases before clearing the field. play, pause and setPlayerSpeed all check for
     * null, so later calls are harmless.
     */
    private void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Only the speed is changed. The label follows through onPlaybackParametersChanged rather than
     * being set here.
     */
    private void setPlayerSpeed(float speed) {
        if (player != null) {
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            Log.i(TAG, "speed:" + speed);
            player.setPlaybackParameters(playbackParameters);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared first so no controller callbacks reach a host that is going
        // away. The player is then released.
        mListener = null;
        stop();
        Log.i(TAG, "onDetach");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(boolean isControllerShowing);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_exo_preview_play:
                // Each play tap releases any earlier player, then builds and prepares a fresh one.
                stop();
                initPlayer();
                preparePlayer();
                break;
            case R.id.fragment_exo_video_speed:
                if (player != null) {
                    // Speed cycle: 1 goes to 2, 4, 8, then 0.5, and then back to 1. Any other
                    // value resets to 1. For example, a tap at 8 gives 0.5 and the label "0.5X".
                    if (player_speed == 1) {
                        player_speed = 2;
                    } else if (player_speed == 2) {
                        player_speed = 4;
                    } else if (player_speed == 4) {
                        player_speed = 8;
                    } else if (player_speed == 8) {
                        player_speed = (float) 0.5;
                    } else {
                        player_speed = 1;
                    }
                    setPlayerSpeed(player_speed);
                }
                break;
            default:
                break;
        }
    }
}
