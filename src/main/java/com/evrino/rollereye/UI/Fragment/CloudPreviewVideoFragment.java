/*
 * Plays one cloud record's video in a sized SurfaceView, starting from a thumbnail and creating
 * the MediaPlayer only when the play button is first tapped. initPlayer prefers an existing local
 * file over the record's URL and prepares asynchronously; on preparation it sizes the seek bar in
 * milliseconds, starts playback and begins a 10 ms progress loop on message 272. Message 273 hides
 * the control overlay and bottom bar after delay_time and tells the host activity to hide its own
 * bars, and user actions cancel and re-arm it. onPause releases the player and onResume returns
 * the page to its thumbnail, while leaving view in a pager rewinds to the start.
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
import com.evrino.rollereye.Bean.ServerBean.CloudRecordBean;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.DensityUtil;

import java.io.File;
import java.io.IOException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CloudPreviewVideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CloudPreviewVideoFragment extends Fragment implements  View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the serialized record.
     */
    private static final String ARG_PARAM1 = "param1";
    private View view;
    private CloudRecordBean recordBean;

    private OnFragmentInteractionListener mListener;

    /**
     * Loading spinner shown from initPlayer until preparation, a buffering end or an error
     * dismisses it.
     */
    private LoadingDialog alertDialog;
    /**
     * Holds the last error dialog so myCustomerDialog can dismiss it before building another.
     */
    private CustomDialog customDialog;
    /**
     * Null until the first play tap, and null again after stop() releases it.
     */
    private MediaPlayer player;
    private String TAG = "CloudPreviewVideoFragment";
    //是否退出页面
    private boolean isExit = false;
    //定时器监听
    private long delay_time = 5000;
    //播放倍速
    private float player_speed = 1.0f;

    //视频view
    private SurfaceView fragment_preview_video_sufaceview;
    private LinearLayout fragment_preview_video_bottombar;
    private TextView fragment_preview_video_currentPlayerSeconds;
    private TextView fragment_preview_video_totalPlayerSeconds;
    private SeekBar fragment_preview_video_playerSeekBar;
    //视频预览图
    private ImageView fragment_preview_video_previewImage;
    //视频播放Button
    private ImageButton fragment_preview_video_imageButtonPlay;
    //视频暂停按钮
    private ImageButton  fragment_preview_video_imageButtonPause;
    //视频播放倍速
    private Button fragment_preview_video_speed;
    //视频控制View
    private RelativeLayout fragment_preview_video_control;
    /**
     * Created in onCreateView; message 272 drives the progress loop and message 273 the control
     * auto-hide.
     */
    private Handler mHandler;
    public CloudPreviewVideoFragment() {
        // Required empty public constructor
    }
    /**
     * The record is stored as a Serializable argument so it is still there if the fragment is
     * recreated; onCreate reads it back.
     */
    public static CloudPreviewVideoFragment newInstance(CloudRecordBean recordBean) {
        CloudPreviewVideoFragment fragment = new CloudPreviewVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, recordBean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        view =  inflater.inflate(R.layout.fragment_preview_video, container, false);
        // initView must run first because the later steps use the views it looks up.
        initView();
        initEvent();
        initHandler();
        iniSufaView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the loading dialog so it does not stay on screen after the view is gone.
        if(alertDialog!=null){
            alertDialog.dismiss();
        }
    }

    private void initView() {
        alertDialog = new LoadingDialog(getContext(),true);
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
        fragment_preview_video_playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds, matching the max set from getDuration(); a progress
                // of 65000 is passed to the formatter as 65 seconds.
                fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(progress/1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing while the thumb is dragged stops playback from moving the bar, and
                // removing 273 keeps the controls on screen during the drag.
                if(player != null && player.isPlaying()) {
                    player.pause();
                }
                fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                mHandler.removeMessages(273);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                 // Before the first play tap there is no player, so dragging only moves the bar.
                 if (player == null) {
                     return;
                 }
                 int progess = seekBar.getProgress();
                 // Seeks to the dragged position in milliseconds and resumes unconditionally, even
                 // if playback was paused before the drag, then re-arms the auto-hide.
                 player.seekTo(progess);
                 player.start();
                fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                mHandler.sendEmptyMessageDelayed(273,delay_time);
            }
        });
    }

    private void initHandler() {
        // A no-argument Handler binds to the looper of the thread running onCreateView, so these
        // messages run on the UI thread and can touch views.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 272:
                        //更新播放进度
                        if(!isExit){
                            if(player.isPlaying()){
                                fragment_preview_video_playerSeekBar.setProgress(player.getCurrentPosition());
                                fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getCurrentPosition()/1000));
                            }
                            mHandler.sendEmptyMessageDelayed(272,10);
                        }
                        break;
                    case 273:
                        //视频图标消失
                        fragment_preview_video_control.setVisibility(View.GONE);
                        fragment_preview_video_bottombar.setVisibility(View.GONE);
                        onButtonPressed(false);
                        break;
                }
            }
        };
    }

    /**
     * 初始化视频显示区域
     */
    private void iniSufaView() {
        fragment_preview_video_sufaceview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 设置Surface不维护自己的缓冲区
        DisplayMetrics dm = new DisplayMetrics();
        int width = DensityUtil.getTruelyWidthPx(getContext());
        // Fixes a 4:3 frame at full screen width: a width of 1080 px gives a height of 1080 * 3 /
        // 4 = 810 px.
        int height = width * 3 / 4;
        ViewGroup.LayoutParams layoutParams = fragment_preview_video_sufaceview.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        fragment_preview_video_sufaceview.setLayoutParams(layoutParams);
        fragment_preview_video_sufaceview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    /**
     * Forwards overlay visibility to the host; after onDetach the listener is null and calls are
     * ignored.
     */
    public void onButtonPressed(boolean show) {
        if (mListener != null) {
            mListener.onFragmentInteraction(show);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener interface fails with a RuntimeException.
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
        // Returns the page to its thumbnail with only the play button, since onPause has released
        // any player; the next play tap builds a new one.
        initTumb();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player and clears both handler messages whenever the fragment pauses.
        stop();
    }

    /**
     * 播放网络文件
     */
    private void initPlayer() {
        // The spinner covers the asynchronous preparation; onPrepared, onError or a buffering end
        // dismisses it.
        alertDialog.show();
        player = new MediaPlayer();
        //设置类型callback
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //设置地址
        try {
            // A downloaded copy at local_path is used when that file exists; otherwise the
            // record's remote URL is streamed.
            if (recordBean.getLocal_path()!=null&&new File(recordBean.getLocal_path()).exists()){
                player.setDataSource(recordBean.getLocal_path());
            }else {
                player.setDataSource(recordBean.getUrl());
            }
            //异步
            player.prepareAsync();
        } catch (IOException e) {
            // setDataSource failed: the half-built player is released and nulled so the next play
            // tap starts over, and the buttons go back to the play state.
            e.printStackTrace();
            alertDialog.dismiss();
            player.release();
            player = null;
            fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
            fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
            return;
        }

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            }
        });

        //缓冲监听
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                // Shows the spinner while the stream stalls for buffering and hides it when data
                // resumes; returning false leaves the event marked as unhandled.
                switch (i) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓冲
                        if (!alertDialog.isShowing()) {
                            alertDialog.show();
                        }
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END://结束缓冲
                        alertDialog.dismiss();
                        break;
                }
                return false;
            }
        });

        //是否准备好
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                alertDialog.dismiss();
                fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getCurrentPosition()/1000));
                fragment_preview_video_totalPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getDuration()/1000));
                // The seek bar works in milliseconds: a 90000 ms video gives a max of 90000, while
                // the labels show current and total time in whole seconds.
                fragment_preview_video_playerSeekBar.setMax(player.getDuration());
                fragment_preview_video_playerSeekBar.setProgress(0);
                // The display is attached only after preparation, just before play() starts output
                // to the surface.
                player.setDisplay(fragment_preview_video_sufaceview.getHolder());
                // A newly prepared player runs at normal speed, so the speed field and its label
                // are reset to match.
                player_speed =1.0f;
                fragment_preview_video_speed.setText(R.string.Speed);
                play();
                // Starts the progress loop that keeps the seek bar and current time label moving.
                mHandler.sendEmptyMessage(272);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                alertDialog.dismiss();
                // Only an OK button is built, because the negative text and listener are null;
                // tapping it releases the player through stop().
                customDialog = myCustomerDialog(getString(R.string.record_player_error),getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        stop();
                    }
                },null,null);
                customDialog.show();
                // Returning false lets MediaPlayer go on to call the completion listener, which
                // brings the controls back.
                return false;
            }
        });
        //是否播放完成
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Playback ended: the controls are shown and the auto-hide is removed so they stay
                // up, with the bar pinned to its max. The player is kept, so a later play tap
                // calls start() on it again.
                fragment_preview_video_control.setVisibility(View.VISIBLE);
                onButtonPressed(true);
                fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                fragment_preview_video_playerSeekBar.setProgress(fragment_preview_video_playerSeekBar.getMax());
                mHandler.removeMessages(273);
            }
        });
    }

    /**
     * Replaces any earlier dialog rather than stacking a second one; each button is added only
     * when both its text and its listener are non-null.
     */
    public CustomDialog myCustomerDialog(String message1, String message2, DialogInterface.OnClickListener listener1, String message3, DialogInterface.OnClickListener listener2){
        if(customDialog!=null){
            customDialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(message1);
        if(message2 != null&&listener1!=null) {
            builder.setPositiveButton(message2, listener1);
        }
        if(message3 != null&&listener2!=null) {
            builder.setNegativeButton(message3, listener2);
        }
        customDialog = builder.create();
        return customDialog;
    }

    /**
     * 初始预览图
     */
    private void initTumb() {
        // Puts the page back in its idle look: the thumbnail from thumb_url is loaded by Glide and
        // shown, the bottom bar is hidden and the play button offered.
        Glide.with(getContext()).load(recordBean.getThumb_url()).into(fragment_preview_video_previewImage);
        fragment_preview_video_previewImage.setVisibility(View.VISIBLE);
        fragment_preview_video_bottombar.setVisibility(View.GONE);
        fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
        fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
    }

    /**
     * 开始播放
     */
    public void play() {
        try {
            // Removes any pending hide before re-arming, so the controls disappear delay_time
            // (5000 ms) after this start rather than after an older request.
            mHandler.removeMessages(273);
            player.start();
            fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
            fragment_preview_video_previewImage.setVisibility(View.GONE);
            mHandler.sendEmptyMessageDelayed(273,delay_time);
        } catch (Exception e) {

        }
    }

    /**
     * 结束播放
     */
    private void stop() {
        // The catch lets release() still run when the player is in a state where stop() is not
        // allowed, such as after an error.
        mHandler.removeMessages(273);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        // Removing pending 272 messages ends the progress loop that reads from the now released
        // player.
        mHandler.removeMessages(272);
    }

    /**
     * 暂停播放
     */
    private void pause() {
        // Called when the page leaves view: playback is paused and rewound to 0 and the thumbnail
        // returns, but the player is kept prepared so the next play tap resumes without reloading.
        if (player != null) {
            mHandler.removeMessages(273);
            if(player.isPlaying()){
                player.pause();
            }
            player.seekTo(0);
            fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
            fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
            fragment_preview_video_previewImage.setVisibility(View.VISIBLE);
            fragment_preview_video_currentPlayerSeconds.setText(CommonUtils.durationFormLong2Text(player.getCurrentPosition()/1000));
            fragment_preview_video_playerSeekBar.setProgress(0);
            fragment_preview_video_bottombar.setVisibility(View.GONE);
        }
    }

    private void setPlayerSpeed(float speed) {
        try{
            // Any exception from the player is caught and printed, leaving the label as it was.
            PlaybackParams playbackParams = player.getPlaybackParams();
            playbackParams.setSpeed(speed);
            player.setPlaybackParams(playbackParams);
            // The label reads the field rather than the argument; the one caller passes the field,
            // so they agree. A speed of 2.0f shows as "2.0X", while 1 shows the Speed string.
            if(player_speed!=1){
                fragment_preview_video_speed.setText(player_speed+"X");
            }else {
                fragment_preview_video_speed.setText(R.string.Speed);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fragment_preview_video_sufaceview:
                // Tapping the video toggles the overlay: hiding cancels the auto-hide, while
                // showing re-arms it and picks play or pause from the player state, offering play
                // when there is no player.
                if(fragment_preview_video_control.getVisibility()==View.VISIBLE){
                    fragment_preview_video_control.setVisibility(View.GONE);
                    onButtonPressed(false);

                    // The bottom bar's visibility only changes once a player exists.
                    if(player!=null){
                        fragment_preview_video_bottombar.setVisibility(View.GONE);
                    }
                    mHandler.removeMessages(273);
                }else{
                    fragment_preview_video_control.setVisibility(View.VISIBLE);
                    onButtonPressed(true);
                    if(player!=null){
                        fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                    }
                    mHandler.sendEmptyMessageDelayed(273,delay_time);
                    fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                    fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                    //获取播放状态
                    if(player!=null){
                        if(player.isPlaying()){
                            fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                        }else {
                            fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                        }
                    }else{
                        fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.fragment_preview_video_imageButtonPause:
                // Pausing keeps the controls up by cancelling the auto-hide, and unlike pause() it
                // does not rewind.
                mHandler.removeMessages(273);
                fragment_preview_video_imageButtonPlay.setVisibility(View.VISIBLE);
                fragment_preview_video_imageButtonPause.setVisibility(View.GONE);
                if(player!=null){
                    player.pause();
                }
                break;
            case R.id.fragment_preview_video_imageButtonPlay:
                fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                mHandler.removeMessages(273);
                // The first tap builds the player and playback begins in onPrepared, while the
                // pause button is already shown.
                if(player == null){
                    initPlayer();
                }else{
                    player.start();
                    fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                    fragment_preview_video_previewImage.setVisibility(View.GONE);
                }
                mHandler.sendEmptyMessageDelayed(273,delay_time);
                break;
            case R.id.fragment_preview_video_speed:
                if (player!=null){
                    fragment_preview_video_imageButtonPlay.setVisibility(View.GONE);
                    fragment_preview_video_imageButtonPause.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(273);
                    fragment_preview_video_bottombar.setVisibility(View.VISIBLE);
                    fragment_preview_video_previewImage.setVisibility(View.GONE);
                    mHandler.sendEmptyMessageDelayed(273,delay_time);
                    // Cycles 1 to 2 to 4 to 8 to 0.5 and back to 1; any other value falls back to
                    // 1. The overlay and pause button are shown and the auto-hide re-armed first.
                    if (player_speed==1){
                        player_speed = 2;
                    }else if (player_speed==2){
                        player_speed = 4;
                    }else if(player_speed==4){
                        player_speed = 8;
                    }else if(player_speed==8){
                        player_speed = 0.5f;
                    }else {
                        player_speed = 1;
                    }
                    setPlayerSpeed(player_speed);
                }
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser){
            // Leaving view in a pager pauses and rewinds playback; pause() does nothing before a
            // player exists.
            pause();
        }else{
            // The hint can arrive before onCreateView, when no views have been looked up yet, so
            // the overlay is only shown once the view exists.
            if(view!=null){
                fragment_preview_video_control.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * show is true when the overlay becomes visible and false when it hides, so the host can
         * show or hide its own bars in step.
         */
        void onFragmentInteraction(boolean show);
    }
}
