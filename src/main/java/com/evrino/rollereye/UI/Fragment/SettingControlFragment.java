/*
 * Settings screen for the robot's control options: left and right sensitivity are kept locally in
 * shared preferences, while the VIO and track motion flags are read from and written to the robot
 * over a P2P client. On each resume the fragment registers with EventBus, fetches the current
 * client, loads the saved sensitivities and requests the "motion" parameter group. Replies arrive
 * as IoMessage events and are dispatched by their "id". Switch taps first update the shared
 * motionBean through the checked-change listeners, then send the whole bean through onClick. The
 * P2P reply handler reads myParam to tell which change was last sent.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ParamBean;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;

import io.reactivex.disposables.Disposable;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class SettingControlFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SettingControlFragment";


    private OnFragmentInteractionListener mListener;
    private SeekBar fragment_setting_control_right_sb;
    private SeekBar fragment_setting_control_left_sb;
    private RelativeLayout fragment_setting_control_init_imu;
    private Switch fragment_setting_control_vio_switch;
    private Switch fragment_setting_control_track_switch;
    private ImageView fragment_setting_control_tarck_img;
    private TextView fragment_setting_control_left_tv;
    private TextView fragment_setting_control_right_tv;
    /**
     * Sensitivity values as strings, keyed "Left_Sensitivity" and "Right_Sensitivity"; it stays
     * null until initData runs in onResume.
     */
    private Map<String, String> controlConfig;
    private View view;
    private P2PClient p2PClient;
    private LoadingDialog myLoadingDialog;
    /**
     * Starts as an empty bean so the switch listeners have a target before the robot answers; the
     * 3005 reply replaces it, and setParam sends it whole.
     */
    private ParamBean.BodyBean.MotionBean motionBean = new ParamBean.BodyBean.MotionBean();
    /**
     * Set by setParam only when a message is actually sent, so the 3004 reply handler knows
     * whether the last change was the track mode.
     */
    private ParamEnum myParam;
    private Disposable mDisposable;

    public SettingControlFragment() {
        // Required empty public constructor
    }

    public static SettingControlFragment newInstance() {
        SettingControlFragment fragment = new SettingControlFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_setting_control, container, false);

        initView();
        initEvent();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Client first, because initData ends in getMotionParam, which needs a connected client to
        // send anything.
        initP2PClient();
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent event) {

        int tag = event.getMessage().getTag();
        // Only tags 35 and 36 are acted on; each other connection event is ignored here.
        if (tag == 35
                || tag == 36) {

            // The client is re-fetched when the event body equals the stored default client, or in
            // Wi-Fi Direct mode regardless of body, so that later sends go through the current
            // client.
            if (event.getMessage().getBody().equals(SharedPreferenceData.getDefaultP2PClient(getContext()))
                    || Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT ) {
                initP2PClient();
            }

        }
    }

    /**
     * Synchronized, since both onResume and the connection event write p2PClient.
     */
    synchronized protected void initP2PClient() {
            p2PClient = Global.getInstance().getP2PClient(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the register in onResume, so replies are only handled
        // while the fragment is in the foreground.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    private void initEvent() {
        //右控制灵敏度控件
        fragment_setting_control_right_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar is zero-based and the shown value is one-based, so progress 0 displays
                // and stores "1" and progress 4 stores "5".
                fragment_setting_control_right_tv.setText("" + (progress + 1));
                controlConfig.put("Right_Sensitivity", "" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The in-memory map changes on every progress step, but it is only written to
                // preferences when the drag ends, once per gesture.
                SharedPreferenceData.setControlConfig(getContext(), controlConfig);
            }
        });

        fragment_setting_control_left_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same one-based mapping as the right bar; this only updates memory, and storage
                // happens in onStopTrackingTouch.
                fragment_setting_control_left_tv.setText("" + (progress + 1));
                controlConfig.put("Left_Sensitivity", "" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferenceData.setControlConfig(getContext(), controlConfig);
            }
        });

        fragment_setting_control_init_imu.setOnClickListener(this);
        // A Switch toggles its checked state before calling the click listener, so this
        // checked-change listener has already updated motionBean by the time onClick sends it.
        fragment_setting_control_vio_switch.setOnClickListener(this);
        fragment_setting_control_vio_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the local bean changes here; setChecked calls from data2View also land here
                // but send nothing, because only onClick sends.
                if (motionBean != null)
                    motionBean.setVIO(isChecked ? 1 : 0);
            }
        });

        fragment_setting_control_track_switch.setOnClickListener(this);
        fragment_setting_control_track_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Encodes the track flag as 1 or 0, the same encoding data2View reads back.
                if (motionBean != null)
                    motionBean.setTrack(isChecked ? 1 : 0);
            }
        });
    }

    private void initData() {
        //从sp文件中读取灵敏度数据
        controlConfig = SharedPreferenceData.getControlConfig(getContext());
        fragment_setting_control_left_tv.setText(controlConfig.get("Left_Sensitivity"));
        // The stored value must be an integer string; for example, "5" sets progress 4. That
        // setProgress call fires onProgressChanged, which writes the same "5" back into
        // controlConfig.
        fragment_setting_control_left_sb.setProgress(Integer.parseInt(fragment_setting_control_left_tv.getText().toString()) - 1);
        fragment_setting_control_right_tv.setText(controlConfig.get("Right_Sensitivity"));
        fragment_setting_control_right_sb.setProgress(Integer.parseInt(fragment_setting_control_right_tv.getText().toString()) - 1);

        // Runs on every resume, so the switches are refreshed from the robot each time the screen
        // returns.
        getMotionParam();
    }

    private void initView() {

        // This dialog belongs to IMU initialisation. It is shown by initIMU and dismissed by the
        // 3021 reply, separate from myLoadingDialog, which covers parameter reads and writes.
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setTitle(getString(R.string.setting_control_init_imu));
        loadingDialog.setMessage(getString(R.string.setting_control_init_imu_tips));

        myLoadingDialog = new LoadingDialog(getContext(), true);

        fragment_setting_control_right_sb = view.findViewById(R.id.fragment_setting_control_right_sb);
        fragment_setting_control_left_sb = view.findViewById(R.id.fragment_setting_control_left_sb);

        fragment_setting_control_left_tv = view.findViewById(R.id.fragment_setting_control_left_tv);
        fragment_setting_control_right_tv = view.findViewById(R.id.fragment_setting_control_right_tv);

        fragment_setting_control_init_imu = view.findViewById(R.id.fragment_setting_control_init_imu);
        fragment_setting_control_vio_switch = view.findViewById(R.id.fragment_setting_control_vio_switch);
        fragment_setting_control_track_switch = view.findViewById(R.id.fragment_setting_control_track_switch);
        fragment_setting_control_tarck_img = view.findViewById(R.id.fragment_setting_control_tarck_img);
    }

    public void onButtonPressed(Uri uri) {
        // A no-op once onDetach has cleared the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * 获取电机参数设置
     */
    private void getMotionParam() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_GET_PARAM;

        JSONObject body = new JSONObject();
        try {
            // Builds the request body {"groups":["motion"]}, so only the motion group is asked
            // for.
            JSONArray groups = new JSONArray();
            groups.put("motion");
            body.put("groups", groups);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Nothing is sent and no dialog is shown when there is no connected client; the switches
        // then keep their previous state.
        if (p2PClient != null && p2PClient.isConnected()) {
            myLoadingDialog.autoShow();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage message) {
        //IO返回信息
        if (message.getType() == IoMessage.P2P_TYPE) {
            try {
                // Each P2P reply is parsed as JSON and routed by its numeric "id"; a reply missing
                // "id", "body" or "status" raises JSONException and is only logged.
                JSONObject jsonObject = new JSONObject(message.getBody());
                int id = jsonObject.getInt("id");
                if (id == 3021) {
                    //系统返回,关闭初始化对话框
                    if (loadingDialog != null) {
                        // Closes the dialog opened by initIMU; a non-zero status is not reported
                        // to the user.
                        loadingDialog.dismiss();
                    }
                    JSONObject body = jsonObject.getJSONObject("body");
                    int status = body.getInt("status");

                    if (status == 0) {
                        Log.i(TAG, body.toString());
                    }

                } else if (id == 3005) {
                    //获取系统参数返回
                    if (myLoadingDialog != null)
                        myLoadingDialog.dismiss();
                    JSONObject body = jsonObject.getJSONObject("body");
                    int status = body.getInt("status");
                    if (status == 0) {
                        Gson gson = new Gson();
                        // The whole reply is parsed again with Gson into ParamBean, because the
                        // JSONObject above was only used to read the status.
                        ParamBean paramBean = gson.fromJson(message.getBody(), ParamBean.class);
                        Log.i(TAG, gson.toJson(paramBean));

                        // This replaces the bean the switches write into. If the reply has no
                        // motion group it becomes null, and setParam and the switch listeners then
                        // do nothing.
                        motionBean = paramBean.getBody().getMotion();
                        data2View();
                    }

                } else if (id == 3004) {
                    //设置系统参数返回
                    if (myLoadingDialog != null)
                        myLoadingDialog.dismiss();
                    JSONObject body = jsonObject.getJSONObject("body");
                    Log.i(TAG, "set_param:" + body.toString());
                    int status = body.getInt("status");
                    if (status == 0) {

                        // Only a successful track change is saved locally, keyed by the robot's
                        // serial, with the value taken from motionBean as sent; a VIO change saves
                        // nothing.
                        if (myParam != null && myParam == ParamEnum.TRACK) {
                            //存储履带模式
                            if (p2PClient != null) {
                                SharedPreferenceData.setTrackParam(getContext(), p2PClient.getSn(), motionBean.getTrack());
                            }
                        }

                    } else {
                        // Any non-zero status is shown as unsupported, anchored on the track
                        // switch whichever parameter was changed.
                        Snackbar.make(fragment_setting_control_track_switch, getString(R.string.debug_not_support), Snackbar.LENGTH_SHORT).show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the parameter dialog so it does not outlive the view it was shown for.
        if (myLoadingDialog != null)
            myLoadingDialog.dismiss();
    }

    private void data2View() {
        if (motionBean != null) {
            // Only 1 counts as on; any other value turns the switch off.
            if (motionBean.getVIO() == 1) {
                fragment_setting_control_vio_switch.setChecked(true);
            } else {
                fragment_setting_control_vio_switch.setChecked(false);
            }

            if (motionBean.getTrack() == 1) {
                fragment_setting_control_track_switch.setChecked(true);
                fragment_setting_control_tarck_img.setImageResource(R.drawable.ic_img_track);
                // Both branches make the image visible and differ only in the drawable, chosen by
                // whether track is 1.
                fragment_setting_control_tarck_img.setVisibility(View.VISIBLE);
            } else {
                fragment_setting_control_track_switch.setChecked(false);
                fragment_setting_control_tarck_img.setImageResource(R.drawable.ic_img_mecanum);
                fragment_setting_control_tarck_img.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener; any other host fails at attach time
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_setting_control_init_imu:
                initIMU();
                break;
            case R.id.fragment_setting_control_vio_switch:
                setParam(ParamEnum.VIO);
                break;
            case R.id.fragment_setting_control_track_switch:
                setParam(ParamEnum.TRACK);
                // By the time this runs, the switch has already toggled, so the image follows the
                // new state at once, before the robot replies.
                if (fragment_setting_control_track_switch.isChecked()) {
                    fragment_setting_control_tarck_img.setImageResource(R.drawable.ic_img_track);
                } else {
                    fragment_setting_control_tarck_img.setImageResource(R.drawable.ic_img_mecanum);
                }
                break;
        }
    }

    enum ParamEnum {
        VIO, TRACK,
    }

    /**
     * 设置电机参数
     */
    private void setParam(ParamEnum paramEnum) {
        // With no bean, for example after a reply without a motion group, no change is sent.
        if (motionBean == null) {
            return;
        }
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_SET_PARAM;

        JSONObject params = new JSONObject();
        try {
            // The whole motion bean is sent, so both VIO and track go out on every change;
            // paramEnum only labels the request for the reply handler.
            params.put("motion", new JSONObject(new Gson().toJson(motionBean)));
            Log.i(TAG, params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null && p2PClient.isConnected()) {
            myLoadingDialog.autoShow();
            // myParam is recorded before sending so it is already set when the 3004 reply arrives
            // on the main thread.
            this.myParam = paramEnum;
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(params)));
        }
    }

    /**
     * 初始化IMU
     */
    private void initIMU() {
        RollerEyeApi.Command command = RollerEyeApi.Command.INIT_IMU;
        if (p2PClient != null && p2PClient.isConnected()) {
            // The command carries a null body; the dialog is shown only once the message has been
            // handed to a connected client.
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
            loadingDialog.autoShow();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onButtonPressed with the URI passed there.
         */
        void onFragmentInteraction(Uri uri);
    }
}
