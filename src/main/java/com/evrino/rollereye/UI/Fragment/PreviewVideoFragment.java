/*
 * Plays a locally stored video file inside a fragment, showing a first-frame thumbnail until the
 * user presses play. A MediaPlayer is created on the first play press, prepared asynchronously,
 * and drawn onto a SurfaceView sized to a 16:9 box at full screen width. A Handler runs two
 * self-posted messages: one polls the player every 10 ms to move the seek bar and elapsed-time
 * label, the other hides the control overlay five seconds after the last interaction. Overlay
 * visibility changes are reported to the host activity, which must implement the listener
 * interface. Pausing the fragment releases the player, so the next play press builds a fresh one.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.DensityUtil;

import java.io.IOException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PreviewVideoFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PreviewVideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PreviewVideoFragment extends Fragment implements View.OnClickListener {
    private String TAG = "PreviewVideoFragment";
    /**
     * Bundle key under which newInstance stores the FileBean and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";
    private OnFragmentInteractionListener mListener;
    private View view;
    private LinearLayout fragment_preview_video_bottombar;
    private SeekBar fragment_preview_video_playerSeekBar;
    private TextView fragment_preview_video_currentPlayerSeconds;
    private TextView fragment_preview_video_totalPlayerSeconds;
    private ImageButton fragment_preview_video_imageButtonPlay;
    private ImageButton fragment_preview_video_imageButtonPause;
    private ImageView fragment_preview_video_previewImage;
    private SurfaceView fragment_preview_video_sufaceview;
    private Button fragment_preview_video_speed;
    private RelativeLayout fragment_preview_video_control;

    /**
     * Null until the first play press builds it in initPlayer, and null again after stop(); most
     * callers check for null before using it.
     */
    private MediaPlayer player;
    private LoadingDialog alertDialog;
    private CustomDialog customDialog;

    private Handler mHandler;
    /**
     * Gates the progress polling loop in the handler; while false, each progress message reposts
     * itself.
     */
    private boolean isExit = false;
    /**
     * Milliseconds the overlay stays up after an interaction before MSG_HIDE_CONTROL_BAR hides it.
     */
    private long delay_time = 5000;
    /**
     * Current playback rate, cycled by the speed button through 1, 2, 4, 8, 0.5 and back to 1, and
     * reset to 1 each time a player finishes preparing.
     */
    private float player_speed = 1;

    private FileBean recordBean;

    public PreviewVideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param fileBean Parameter 1.
     * @return A new instance of fragment PreviewVideoFragment.
     */
    public static PreviewVideoFragment newInstance(FileBean fileBean) {
        // Passing the bean through the arguments Bundle means it is restored when the system
        // recreates the fragment with the empty constructor.
        PreviewVideoFragment fragment = new PreviewVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, fileBean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // recordBean stays null without arguments, yet initTumb and initPlayer both read its
            // local path, so the fragment expects to be built through newInstance.
            recordBean = (FileBean) getArguments().getSerializable(ARG_PARAM1);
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
        view = inflater.inflate(R.layout.fragment_preview_video, container, false);
        // initView must run first because every later step uses the views it looks up; the seek
        // bar callbacks use mHandler only when touched, after initHandler has run.
        initView();
        initEvent();
        initHandler();
        iniSufaView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog belongs to this view, so it is closed with it rather than left on
        // screen.
        if (alertDialog != null) alertDialog.dismiss();
    }

    private void initView() {
        alertDialog = new LoadingDialog(getContext());
        fragment_preview_video_sufaceview = view.findViewById(R.id.fragment_preview_video_sufaceview);
        fragment_preview_video_bottombar = view.findViewById(R.id.fragment_preview_video_bottombar);
        fragment_preview_video_currentPlayerSeconds = view.findViewById(R.id.fragment_preview_video_currentPlayerSeconds);
        fragment_preview_video_totalPlayerSeconds = view.findViewById(R.id.fragment_preview_video_totalPlayerSeconds);
        fragment_preview_video_playerSeekBar = view.findViewById(R.id.fragment_preview_video_playerSeekBar);
        fragment_preview_video_previewImage = view.findViewById(R.id.fragment_preview_video_previewImage);
        fragment_preview_video_control = view.findViewById(R.id.fragment_preview_video_control);
        fragment_preview_video_imageButtonPlay = view.findViewById(R.id.fragment_preview_video_imageButtonPlay);
        fragment_preview_video_imageButtonPause = view.findViewById(R.id.fragment_preview_video_imageButtonPause);
        fragment_preview_video_speed = view.findViewById(R.id.fragment_preview_video_speed);
    }

    protected void initEvent() {
        fragment_preview_video_imageButtonPlay.setOnClickListener(this);
        fragment_preview_video_imageButtonPause.setOnClickListener(this);
        fragment_preview_video_sufaceview.setOnClickListener(this);
        fragment_preview_video_bottombar.setOnClickListener(this);
        fragment_preview_video_speed.setOnClickListener(this);

        // Once prepared, the seek bar's maximum is the duration in milliseconds, so progress is
        // milliseconds; for example 65432 becomes 65 seconds for the label.
        fragment_preview_video_playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(i / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback and cancels the auto-hide timer so the bar stays
                // visible while the thumb moves.
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Before the first play press there is no player, so releasing the thumb only
                // leaves the label changed.
                if (player == null) {
                    return;
                }
                int progress = seekBar.getProgress();
                // Seeks to the dropped position in milliseconds and always resumes, even if
                // playback was paused before the drag, then rearms the hide timer.
                player.seekTo(progress);
                player.start();
                fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, delay_time);
            }
        });
    }

    /**
     * Message codes for the two handler loops; they are removed by code in stop() and elsewhere.
     */
    private final static int MSG_PLAYER_PROGRESS = 0X110;
    private final static int MSG_HIDE_CONTROL_BAR = 0X111;

    private void initHandler() {
        // A Handler built without a Looper binds to the current thread's looper, the main thread
        // here since onCreateView runs on it, so handleMessage may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Updates only while playing but reposts every 10 ms regardless, so the loop
                    // keeps running through pauses until stop() removes the message.
                    case MSG_PLAYER_PROGRESS:
                        if (!isExit) {
                            if (player.isPlaying()) {
                                fragment_preview_video_playerSeekBar.setProgress(player.getCurrentPosition());
                                fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getCurrentPosition() / 1000));
                            }
                            this.sendEmptyMessageDelayed(MSG_PLAYER_PROGRESS, 10);
                        }
                        break;
                    // Hides both overlay parts and tells the host with false, matching the
                    // surface-tap hide path.
                    case MSG_HIDE_CONTROL_BAR:
                        fragment_preview_video_control.setVisibility(View.GONE);
                        fragment_preview_video_bottombar.setVisibility(View.GONE);
                        onButtonPressed(false);
                        break;
                }
            }
        };
    }

    private void iniSufaView() {
        fragment_preview_video_sufaceview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        DisplayMetrics dm = new DisplayMetrics();
        int widthPixels = DensityUtil.getTruelyWidthPx(getContext());
        // Height is derived from width by integer division; for a width of 1080, 1080 * 9 / 16 =
        // 607.
        int heightPixels = widthPixels * 9 / 16;
        ViewGroup.LayoutParams lp = fragment_preview_video_sufaceview.getLayoutParams();
        lp.height = heightPixels;
        lp.width = widthPixels;

        fragment_preview_video_sufaceview.setLayoutParams(lp);
        Log.i(TAG, "Width:" + widthPixels + " -Height:" + heightPixels);
        // The callbacks do nothing; the surface is handed to the player in onPrepared instead.
        fragment_preview_video_sufaceview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    /**
     * Callers pass true when the overlay becomes visible and false when it is hidden.
     */
    public void onButtonPressed(boolean hidden) {
        if (mListener != null) {
            mListener.onFragmentInteraction(hidden);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement the listener fails at once with a
        // RuntimeException.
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
        // Every resume returns the screen to the thumbnail state with the play button shown.
        initTumb();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here means a resumed fragment has no player, so play starts again from the
        // beginning via initPlayer.
        stop();
    }

    private void initPlayer() {
        alertDialog.show();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(recordBean.getLocal_path());
            // prepareAsync returns at once. Playback starts later from onPrepared via play(), and
            // the loading dialog shown above is dismissed there, by the error dialog's button, or
            // below when the source cannot be opened.
            player.prepareAsync();//prepare之后自动播放
        } catch (IOException e) {
            e.printStackTrace();
            alertDialog.dismiss();
            stop();
            return;
        }
        // Listeners are set after prepareAsync, but MediaPlayer delivers its events through the
        // looper of the thread that created it, here the main thread now busy in this method, so
        // none can arrive before they are registered.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                alertDialog.dismiss();
                fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getCurrentPosition() / 1000));
                fragment_preview_video_totalPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getDuration() / 1000));
                // Setting the maximum to the duration in milliseconds makes seek bar progress map
                // directly to player positions.
                fragment_preview_video_playerSeekBar.setMax(player.getDuration());
                fragment_preview_video_playerSeekBar.setProgress(0);
                player_speed = 1f;
                fragment_preview_video_speed.setText(R.string.Speed);
                // The surface must be attached before play() so the video has somewhere to render.
                player.setDisplay(fragment_preview_video_sufaceview.getHolder());
                play();
                // Starts the 10 ms progress polling loop, which runs until stop().
                mHandler.sendEmptyMessage(MSG_PLAYER_PROGRESS);
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The dialog's only button closes both dialogs and releases the player through
                // stop(), so the next play press retries from scratch.
                customDialog = myCustomerDialog(getString(R.string.record_player_error),
                        getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                dialog.dismiss();
                                stop();
                            }
                        }, null, null);
                customDialog.show();
                // Per MediaPlayer's contract, returning false also causes OnCompletionListener to
                // run, which shows the controls.
                return false;//返回false，错误将被传递
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the player stays allocated, so the next play press calls start()
                // on it, which restarts from the beginning, instead of building a new player.
                fragment_preview_video_control.setVisibility(View.VISIBLE);
                onButtonPressed(true);
                fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                // Pins the bar at the end, since the 10 ms poll may have stopped short of the
                // final position.
                fragment_preview_video_playerSeekBar.setProgress(fragment_preview_video_playerSeekBar.getMax());
                mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
            }
        });
    }

    private void setPlayerSpeed(float speed) {
        try {
            // PlaybackParams needs API 23 or later; any failure here is caught and only logged.
            PlaybackParams params = player.getPlaybackParams();
            params.setSpeed(speed);
            player.setPlaybackParams(params);
            if (player_speed != 1f) {
                // Float concatenation gives labels such as "2.0X" and "0.5X"; a speed of 1 shows
                // the plain Speed string instead.
                fragment_preview_video_speed.setText(player_speed + "X");
            } else {
                fragment_preview_video_speed.setText(R.string.Speed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomDialog myCustomerDialog(String message, String btnPositive, DialogInterface.OnClickListener listenPositive,
                                         String btnNegative, DialogInterface.OnClickListener listenNegative) {
        // Closes any earlier dialog before building a new one, so the field refers to at most one
        // dialog.
        if (customDialog != null)
            customDialog.dismiss();
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setCancelable(false);//不可点击back和外部关闭
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(message);
        // A button is added only when both its label and listener are given; the error dialog
        // passes null for the negative pair, so only OK appears.
        if (btnPositive != null && listenPositive != null)
            builder.setPositiveButton(btnPositive, listenPositive);
        if (btnNegative != null && listenNegative != null)
            builder.setNegativeButton(btnNegative, listenNegative);
        customDialog = builder.create();
        return customDialog;
    }

    private void initTumb() {
        // frame(0) asks Glide to decode the video frame at time 0 as a still preview.
        Glide.with(getContext())
                .setDefaultRequestOptions(new RequestOptions()
                        .frame(0))
                .load(recordBean.getLocal_path())
                .into(fragment_preview_video_previewImage);
        fragment_preview_video_previewImage.setVisibility(View.VISIBLE);

        // Resets the controls to the idle state: bar hidden, only the play button visible.
        fragment_preview_video_bottombar.setVisibility(View.GONE);
        fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
        fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
    }

    /**
     * Exceptions from start(), such as one thrown in a wrong player state, are swallowed and leave
     * the UI unchanged.
     */
    public void play() {
        try {
            player.start();
            fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
            fragment_preview_video_previewImage.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    private void stop() {
        // Both message loops are removed so no handler message runs against a released or null
        // player; the progress loop reads player without a null check.
        mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        mHandler.removeMessages(MSG_PLAYER_PROGRESS);
    }

    /**
     * Unlike the pause button, this rewinds to 0 and restores the thumbnail, while keeping the
     * player allocated for a quick restart.
     */
    private void pause() {
        if (player != null) {
            mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
            if (player.isPlaying())
                player.pause();
            player.seekTo(0);
            fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
            fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
            fragment_preview_video_previewImage.setVisibility(View.VISIBLE);
            fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getCurrentPosition() / 1000));
            fragment_preview_video_playerSeekBar.setProgress(0);
            fragment_preview_video_bottombar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed never calls into an activity the fragment has left.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Keeps the current position; the hide timer is cancelled so the controls stay up
            // while paused.
            case R.id.fragment_preview_video_imageButtonPause:
                mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
                fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                if (player != null)
                    player.pause();
                break;
            case R.id.fragment_preview_video_imageButtonPlay:
                fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
                // The first press builds and prepares the player, which starts itself in
                // onPrepared; later presses resume the existing player.
                if (player == null)
                    initPlayer();
                else {
                    player.start();
                    fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                    fragment_preview_video_previewImage.setVisibility(View.GONE);
                }
                // Armed in both branches, so during loading the overlay may hide before playback
                // begins.
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, delay_time);
                break;
            // Tapping the video toggles the overlay; the bottom bar is only shown when a player
            // exists.
            case R.id.fragment_preview_video_sufaceview:
                if (fragment_preview_video_control.getVisibility() == View.VISIBLE) {
                    fragment_preview_video_control.setVisibility(View.GONE);
                    onButtonPressed(false);
                    if (player != null)
                        fragment_preview_video_bottombar.setVisibility(View.GONE);
                    mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
                } else {
                    fragment_preview_video_control.setVisibility(View.VISIBLE);
                    onButtonPressed(true);
                    if (player != null)
                        fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, delay_time);
                    // Both buttons are hidden first, then exactly one is shown to match whether
                    // the player is running.
                    fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                    fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                    if (player != null) {
                        if (player.isPlaying())
                            fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                        else
                            fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                    } else {
                        fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Speed changes need a player, so the button does nothing before the first play press.
            case R.id.fragment_preview_video_speed:
                if (player != null) {
                    fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                    fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_CONTROL_BAR);
                    fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                    fragment_preview_video_previewImage.setVisibility(View.GONE);
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, delay_time);
                    // Exact float comparisons hold because 1, 2, 4, 8 and 0.5 are exactly
                    // representable; tracing from 8, the next press gives 0.5, then the else
                    // branch gives 1.
                    if (player_speed == 1.0) player_speed *= 2;
                    else if (player_speed == 2.0) player_speed *= 2;
                    else if (player_speed == 4.0) player_speed *= 2;
                    else if (player_speed == 8.0) player_speed = 0.5f;
                    else player_speed = 1f;
                    setPlayerSpeed(player_speed);
                }
                break;
        }
    }

    /**
     * Called by paging adapters when the page is shown or hidden, possibly before onCreateView,
     * hence the view null check; pause() touches views only when a player exists, which needs a
     * created view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            pause();
        } else {
            if (view != null)
                fragment_preview_video_control.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives true when the overlay is shown and false when it is hidden.
         */
        void onFragmentInteraction(boolean hidden);
    }
}
