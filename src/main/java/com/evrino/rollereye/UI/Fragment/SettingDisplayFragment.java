/*
 * Builds a settings screen for camera video parameters and a few local display options. On resume
 * it fetches the "video" and "system" parameter groups through a P2P client. It fills the radio
 * groups, seek bars and labels from the reply that arrives over EventBus. When the user edits a
 * device setting, the shared videoBean is updated and sent back whole. Record duration, the
 * bit-rate switch and the baseline switch and colour are stored only through SharedPreferenceData.
 * Views must be bound by initView before initEvent attaches listeners, and the client must be
 * refreshed before initData sends the request.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.evrino.rollereye.Utils.DensityUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingDisplayFragment extends BaseFragment implements View.OnClickListener {


    private String TAG = "SettingDisplayFragment";

    /**
     * Host callback, set in onAttach and cleared in onDetach, so it is only non-null while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private Disposable mDisposable;
    /**
     * Pending delayed-scroll timer from the baseline switch; kept so a new toggle or view
     * destruction can cancel it.
     */
    private Disposable mScrollDisposable;

    /**
     * Re-read from Global on every resume and on matching connect events; it may be null, so every
     * send below checks it first.
     */
    private P2PClient p2PClient;
    private View view;
    private RadioGroup fragment_display_night_vision_rg, fragment_display_resolution_rg, fragment_display_anti_flickering_rg, fragment_display_wide_dynamic_rg, fragment_display_bitr_rate_rg,
            fragment_sensitive_night_vision_rg;
    private RadioButton fragment_display_night_vision_off,
            fragment_display_night_auto, fragment_display_night_vision_on,
            fragment_display_resolution_720, fragment_display_resolution_1080,
            fragment_display_anti_flickering_50, fragment_display_anti_flickering_60,
            fragment_wide_dynamic_auto, fragment_wide_dynamic_manual,
            fragment_display_bitr_rate_low, fragment_display_bitr_rate_middle, fragment_display_bitr_rate_high,
            fragment_sensitive_night_vision_low, fragment_sensitive_night_vision_high;

    private RadioGroup fragment_display_baseline_color_rg;
    private RadioButton fragment_display_baseline_color_white,
            fragment_display_baseline_color_red, fragment_display_baseline_color_blue,
            fragment_display_baseline_color_yellow, fragment_display_baseline_color_green;
    private RelativeLayout fragment_display_wide_dynamic_range, fragment_display_baseline_color_ry;
    private SeekBar fragment_display_wide_dynamic_range_sb, fragment_display_record_duration_sb,
            fragment_display_camera_light_sb;
    private TextView fragment_display_wide_dynamic_range_value,
            fragment_display_record_duration, fragment_display_camera_light_value;
    private Switch fragment_display_bit_rate_switch, fragment_display_baseline_switch;

    private ScrollView fragment_setting_display_sv;


    /**
     * Single in-memory copy of the device's video parameters. Radio listeners and seek bars write
     * into it, setParam serialises all of it, and a successful reply replaces it.
     */
    private ParamBean.BodyBean.VideoBean videoBean = new ParamBean.BodyBean.VideoBean();
    /**
     * Parallel arrays from resources: the seek bar progress is the index into both, with titles as
     * labels and content as the stored duration value.
     */
    private String[] record_duration_title;
    private int[] record_duration_content;
    /**
     * Only its swVer is read here, to derive softWare in data2View.
     */
    private ParamBean.BodyBean.SystemBean systemBean = new ParamBean.BodyBean.SystemBean();
    /**
     * Last underscore-separated piece of the device software version, or null until a reply with
     * swVer arrives; used as a number in the camera-light check.
     */
    private String softWare;

    public SettingDisplayFragment() {
    }

    public static SettingDisplayFragment newInstance() {
        SettingDisplayFragment fragment = new SettingDisplayFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated before initView, and initView must run before initEvent,
        // because initEvent attaches listeners to the views initView looks up.
        view = inflater.inflate(R.layout.fragment_setting_display, container, false);

        initView();
        initEvent();

        return view;
    }

    /**
     * Registers for EventBus before sending the request, so the reply to initVideoConfig can reach
     * Event(IoMessage). It then refreshes the client and reloads all settings on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        initP2PClient();
        initData();
    }

    /**
     * Unregistering here means replies arriving while paused are not applied; the next resume
     * requests them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        if (mDisposable != null)
            mDisposable.dispose();
    }

    /**
     * Cancels a pending scroll timer so it cannot touch the scroll view after the view hierarchy
     * is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mScrollDisposable != null)
            mScrollDisposable.dispose();
    }

    /**
     * Reloads the screen after a connection event, but only for tags 35 or 36. The event's body
     * must also equal the saved default client id, unless the app is in Wi-Fi Direct mode, where
     * any such event qualifies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent msg) {
        int ids = msg.getMessage().getTag();
        if (ids == 35 || ids == 36) {
            if (msg.getMessage().getBody().equals(SharedPreferenceData.getDefaultP2PClient(getContext())) || Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                initP2PClient();
                initData();
            }
        }
    }

    /**
     * Synchronised on the fragment so the client swap does not interleave with another call to
     * this method on the same instance.
     */
    protected void initP2PClient() {
        synchronized (this) {
            p2PClient = Global.getInstance().getP2PClient(getContext());
        }
    }

    /**
     * Two listener kinds cooperate. Radio-group check listeners only copy the choice into
     * videoBean, while click listeners on the buttons trigger the send. CompoundButton toggles its
     * state before dispatching the click, so videoBean already holds the new value when onClick
     * calls setParam.
     */
    private void initEvent() {
        fragment_display_resolution_720.setOnClickListener(this);
        fragment_display_resolution_1080.setOnClickListener(this);
        fragment_display_anti_flickering_50.setOnClickListener(this);
        fragment_display_anti_flickering_60.setOnClickListener(this);
        fragment_display_night_vision_off.setOnClickListener(this);
        fragment_display_night_auto.setOnClickListener(this);
        fragment_display_night_vision_on.setOnClickListener(this);
        fragment_wide_dynamic_auto.setOnClickListener(this);
        fragment_wide_dynamic_manual.setOnClickListener(this);
        fragment_display_bit_rate_switch.setOnClickListener(this);
        fragment_display_baseline_switch.setOnClickListener(this);
        fragment_display_bitr_rate_low.setOnClickListener(this);
        fragment_display_bitr_rate_middle.setOnClickListener(this);
        fragment_display_bitr_rate_high.setOnClickListener(this);

        fragment_sensitive_night_vision_low.setOnClickListener(this);
        fragment_sensitive_night_vision_high.setOnClickListener(this);

        // Maps the checked button to a frame size: 720 gives 1280x720 and 1080 gives 1920x1080. A
        // programmatic setChecked from data2View also runs this, but it does not click, so nothing
        // is sent.
        fragment_display_resolution_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (fragment_display_resolution_720.isChecked()) {
                    videoBean.setHeight(720);
                    videoBean.setWidth(1280);
                } else if (fragment_display_resolution_1080.isChecked()) {
                    videoBean.setHeight(1080);
                    videoBean.setWidth(1920);
                }
            }
        });
        fragment_display_anti_flickering_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (fragment_display_anti_flickering_50.isChecked()) {
                    videoBean.setAntiFlicker(50);
                } else if (fragment_display_anti_flickering_60.isChecked()) {
                    videoBean.setAntiFlicker(60);
                }
            }
        });
        // Codes written to the device: off is 0, on is 1 and auto is 2; data2View reads them back
        // with the same mapping.
        fragment_display_night_vision_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (fragment_display_night_vision_off.isChecked()) {
                    videoBean.setNightVision(0);
                } else if (fragment_display_night_auto.isChecked()) {
                    videoBean.setNightVision(2);
                } else if (fragment_display_night_vision_on.isChecked()) {
                    videoBean.setNightVision(1);
                }
            }
        });
        // Besides storing 0 for auto or 1 for manual, this shows the range seek-bar row only in
        // manual mode.
        fragment_display_wide_dynamic_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (fragment_wide_dynamic_auto.isChecked()) {
                    videoBean.setWideDynamic(0);
                    fragment_display_wide_dynamic_range.setVisibility(View.GONE);
                } else if (fragment_wide_dynamic_manual.isChecked()) {
                    videoBean.setWideDynamic(1);
                    fragment_display_wide_dynamic_range.setVisibility(View.VISIBLE);
                }
            }
        });
        fragment_display_bitr_rate_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (fragment_display_bitr_rate_low.isChecked()) {
                    videoBean.setBitRate(0);
                } else if (fragment_display_bitr_rate_middle.isChecked()) {
                    videoBean.setBitRate(1);
                } else if (fragment_display_bitr_rate_high.isChecked()) {
                    videoBean.setBitRate(2);
                }
            }
        });

        // Runs for programmatic setProgress as well as user drags, so initRecordConfig also
        // rewrites the stored duration. The bound check only guards the titles array;
        // record_duration_content is indexed with the same i.
        fragment_display_record_duration_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (i < record_duration_title.length) {
                    fragment_display_record_duration.setText(record_duration_title[i]);
                    SharedPreferenceData.setRecordDuration(getContext(), record_duration_content[i]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Progress 0 to 99 is shown shifted by one, so progress 42 reads "43". The raw progress is
        // what is sent.
        fragment_display_camera_light_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                fragment_display_camera_light_value.setText((seekBar.getProgress() + 1) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Shows a tip only when connected and the version is unknown or below 20127,
                    // since parseInt drops the leading zero. For example, version suffix "020130"
                    // parses to 20130, so no tip. A non-numeric suffix throws inside the try and
                    // shows nothing. Either way the value is still sent below.
                    if (p2PClient!=null && p2PClient.isConnected()  &&( softWare == null || Integer.parseInt(softWare) < Integer.parseInt("020127"))) {
                        Snackbar.make(fragment_display_camera_light_sb, getString(R.string.setting_display_camera_light_tips), Snackbar.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
                // Sent once on release rather than on every progress step, so dragging produces
                // one message.
                videoBean.setCameraLight(seekBar.getProgress());
                setParam();
            }
        });
        // The label follows the raw progress; data2View keeps the bar within 0 to 5 when loading
        // from the device.
        fragment_display_wide_dynamic_range_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                fragment_display_wide_dynamic_range_value.setText(i + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, seekBar.getProgress() + "");
                videoBean.setWideDynamicRange(seekBar.getProgress());
                setParam();
            }
        });
        // Controls only the colour row's visibility and scrolling; the preference itself is saved
        // in onClick. initBaseLine's setChecked therefore reaches this listener but does not
        // rewrite the preference.
        fragment_display_baseline_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    fragment_display_baseline_color_ry.setVisibility(View.VISIBLE);
                    // scroll the color picker into view once it is laid out
                    if (mScrollDisposable != null)
                        mScrollDisposable.dispose();
                    // A 500 ms delay gives the newly visible row time to be laid out before its
                    // screen position is read; the result is delivered on the main thread because
                    // it touches views.
                    mScrollDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) throws Exception {
                                    int s[] = new int[2];
                                    fragment_display_baseline_color_ry.getLocationOnScreen(s);
                                    // Scrolls just far enough that the row's top plus 60 dp fits
                                    // on screen. Example: screen height 1920 px, 60 dp equal to
                                    // 180 px, row top at 1800 px; 1980 exceeds 1920, so it scrolls
                                    // by 60 px.
                                    if (s[1] + DensityUtil.dip2px(getContext(), 60) > DensityUtil.getHeightInPx(getContext())) {
                                        fragment_setting_display_sv.smoothScrollBy(0, s[1] + DensityUtil.dip2px(getContext(), 60) - DensityUtil.getHeightInPx(getContext()));
                                    }
                                }
                            });


                } else {
                    fragment_display_baseline_color_ry.setVisibility(View.GONE);
                }
            }
        });
        // Stores the colour string at the button's index in R.array.color_arrays (0 white through
        // 4 green). The same order is used by initBaseLineColor to find the checked button again.
        fragment_display_baseline_color_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (fragment_display_baseline_color_white.isChecked()) {
                    SharedPreferenceData.setBaseLineColor(getContext(), getResources().getStringArray(R.array.color_arrays)[0]);
                } else if (fragment_display_baseline_color_red.isChecked()) {
                    SharedPreferenceData.setBaseLineColor(getContext(), getResources().getStringArray(R.array.color_arrays)[1]);
                } else if (fragment_display_baseline_color_blue.isChecked()) {
                    SharedPreferenceData.setBaseLineColor(getContext(), getResources().getStringArray(R.array.color_arrays)[2]);
                } else if (fragment_display_baseline_color_yellow.isChecked()) {
                    SharedPreferenceData.setBaseLineColor(getContext(), getResources().getStringArray(R.array.color_arrays)[3]);
                } else if (fragment_display_baseline_color_green.isChecked()) {
                    SharedPreferenceData.setBaseLineColor(getContext(), getResources().getStringArray(R.array.color_arrays)[4]);
                }
            }
        });

        // Low is stored as 0 and high as 1; the device is only told on click, through onClick.
        fragment_sensitive_night_vision_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (fragment_sensitive_night_vision_low.isChecked()) {
                    videoBean.setNightVisionSensitivity(0);
                } else if (fragment_sensitive_night_vision_high.isChecked()) {
                    videoBean.setNightVisionSensitivity(1);
                }
            }
        });

    }

    /**
     * Sends the whole videoBean, not just the changed field. Gson serialises it and the result is
     * re-parsed into a JSONObject under "video" for a SYSTEM_SET_PARAM command, so every field
     * last received or edited goes out together.
     */
    private void setParam() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_SET_PARAM;
        JSONObject body = new JSONObject();
        try {
            body.put("video", new JSONObject(new Gson().toJson(videoBean)));
            Log.i(TAG, body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null)
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
    }

    /**
     * Only initVideoConfig talks to the device. The other steps restore local preferences and
     * resource arrays, so the screen partly fills even with no client.
     */
    private void initData() {
        initVideoConfig();
        initRecordConfig();
        initBitRate();
        initBaseLine();
        initBaseLineColor();
    }

    /**
     * Asks for the "video" and "system" groups in one SYSTEM_GET_PARAM request; the answer is
     * handled asynchronously in Event(IoMessage).
     */
    private void initVideoConfig() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_GET_PARAM;
        JSONObject body = new JSONObject();
        try {
            JSONArray group = new JSONArray();
            group.put("video");
            group.put("system");
            body.put("groups", group);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
            // The loading dialog is shown only when connected, so an offline send does not leave a
            // spinner waiting. It is dismissed when a reply with id 3005 arrives.
            if(p2PClient.isConnected())
                loadingDialog.autoShow();
        }

    }

    /**
     * Positions the seek bar at the index whose content equals the stored duration. The loop does
     * not break, so with duplicate values the last match wins. If nothing matches, the bar and
     * label are left unchanged.
     */
    private void initRecordConfig() {
        record_duration_title = getResources().getStringArray(R.array.record_duration_title);
        record_duration_content = getResources().getIntArray(R.array.record_duration_content);
        int duration = SharedPreferenceData.getRecordDuration(getContext());
        for (int i = 0; i < record_duration_content.length; i++) {
            if (record_duration_content[i] == duration) {
                fragment_display_record_duration_sb.setProgress(i);
                fragment_display_record_duration.setText(record_duration_title[i]);
            }
        }
    }

    /**
     * setChecked does not fire the click listener, so restoring the switch does not rewrite the
     * preference.
     */
    private void initBitRate() {
        boolean isShow = SharedPreferenceData.getShowBitRate(getContext());
        fragment_display_bit_rate_switch.setChecked(isShow);
    }

    private void initBaseLine() {
        boolean isShow = SharedPreferenceData.getShowBaseLine(getContext());
        fragment_display_baseline_switch.setChecked(isShow);
    }

    /**
     * Colours come from the same resource array used when saving. Color.parseColor throws on a
     * malformed entry, and the array must have at least five items. A stored colour that matches
     * none of them leaves no button checked.
     */
    private void initBaseLineColor() {
        String[] colors = getResources().getStringArray(R.array.color_arrays);
        fragment_display_baseline_color_white.setBackgroundColor(Color.parseColor(colors[0]));
        fragment_display_baseline_color_red.setBackgroundColor(Color.parseColor(colors[1]));
        fragment_display_baseline_color_blue.setBackgroundColor(Color.parseColor(colors[2]));
        fragment_display_baseline_color_yellow.setBackgroundColor(Color.parseColor(colors[3]));
        fragment_display_baseline_color_green.setBackgroundColor(Color.parseColor(colors[4]));

        if (SharedPreferenceData.getBaseLineColor(getContext()).equals(colors[0])) {
            fragment_display_baseline_color_white.setChecked(true);
        } else if (SharedPreferenceData.getBaseLineColor(getContext()).equals(colors[1])) {
            fragment_display_baseline_color_red.setChecked(true);
        } else if (SharedPreferenceData.getBaseLineColor(getContext()).equals(colors[2])) {
            fragment_display_baseline_color_blue.setChecked(true);
        } else if (SharedPreferenceData.getBaseLineColor(getContext()).equals(colors[3])) {
            fragment_display_baseline_color_yellow.setChecked(true);
        } else if (SharedPreferenceData.getBaseLineColor(getContext()).equals(colors[4])) {
            fragment_display_baseline_color_green.setChecked(true);
        }
    }

    /**
     * Handles device replies on the main thread. Only P2P messages with id 3005 are used; other
     * ids, and malformed JSON that raises a JSONException, are ignored apart from the log.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage msg) {
        if (msg.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject object = new JSONObject(msg.getBody());
                // The dialog is dismissed for any 3005 reply, even a failed one, so a non-zero
                // status does not leave it showing.
                if (object.getInt("id") == 3005) {
                    if(loadingDialog!=null)
                        loadingDialog.dismiss();
                    JSONObject body = object.getJSONObject("body");
                    if (body.getInt("status") == 0) {
                        Log.i(TAG, body.toString());
                        // The full message is parsed into ParamBean. Groups missing from the reply
                        // leave the previous beans in place instead of nulling them.
                        ParamBean paramBean = new Gson().fromJson(msg.getBody(), ParamBean.class);
                        Log.i(TAG, new Gson().toJson(paramBean));
                        if(paramBean.getBody().getVideo()!=null){
                            videoBean = paramBean.getBody().getVideo();
                        }
                        if(paramBean.getBody().getSystem()!=null){
                            systemBean = paramBean.getBody().getSystem();
                        }
                        // Updating views here fires the radio-group listeners, which write the
                        // same codes back into videoBean. Since setChecked does not click, this
                        // refresh never triggers a send.
                        data2View();

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any value outside the handled codes falls to a default button: anti-flicker other than 50
     * shows 60, and unknown night vision shows auto. Height other than 1080 shows 720, and bit
     * rate above 1 shows high. If that changes a group's selection, its listener rewrites
     * videoBean with the shown button's code.
     */
    private void data2View() {
        if (videoBean != null) {
            if (videoBean.getAntiFlicker() == 50) {
                fragment_display_anti_flickering_50.setChecked(true);
            } else {
                fragment_display_anti_flickering_60.setChecked(true);
            }
            if (videoBean.getNightVision() == 0) {
                fragment_display_night_vision_off.setChecked(true);
            } else if (videoBean.getNightVision() == 1) {
                fragment_display_night_vision_on.setChecked(true);
            } else {
                fragment_display_night_auto.setChecked(true);
            }

            if (videoBean.getHeight() == 1080) {
                fragment_display_resolution_1080.setChecked(true);
            } else {
                fragment_display_resolution_720.setChecked(true);
            }

            if (videoBean.getWideDynamic() == 0) {
                fragment_wide_dynamic_auto.setChecked(true);
            } else {
                fragment_wide_dynamic_manual.setChecked(true);
            }
            // Clamps the device value to the bar's 0 to 5 range. For example, 8 shows 5 and -2
            // shows 0, while videoBean keeps the original until the bar is next released.
            if (videoBean.getWideDynamicRange() > 5) {
                fragment_display_wide_dynamic_range_sb.setProgress(5);
                fragment_display_wide_dynamic_range_value.setText("5");
            } else if (videoBean.getWideDynamicRange() < 0) {
                fragment_display_wide_dynamic_range_sb.setProgress(0);
                fragment_display_wide_dynamic_range_value.setText("0");
            } else {
                fragment_display_wide_dynamic_range_sb.setProgress(videoBean.getWideDynamicRange());
                fragment_display_wide_dynamic_range_value.setText(videoBean.getWideDynamicRange() + "");

            }
            // Clamped to 0 to 99 with the same +1 display offset as the listener. For example, 150
            // shows progress 99 and label "100", and -3 shows 0 and "1".
            if (videoBean.getCameraLight() > 99) {
                fragment_display_camera_light_sb.setProgress(99);
                fragment_display_camera_light_value.setText("100");
            } else if (videoBean.getCameraLight() < 0) {
                fragment_display_camera_light_sb.setProgress(0);
                fragment_display_camera_light_value.setText("1");
            } else {
                fragment_display_camera_light_sb.setProgress(videoBean.getCameraLight());
                fragment_display_camera_light_value.setText((videoBean.getCameraLight() + 1) + "");
            }

            if (videoBean.getBitRate() == 0) {
                fragment_display_bitr_rate_low.setChecked(true);
            } else if (videoBean.getBitRate() == 1) {
                fragment_display_bitr_rate_middle.setChecked(true);
            } else {
                fragment_display_bitr_rate_high.setChecked(true);
            }

            if (videoBean.getNightVisionSensitivity() == 0) {
                fragment_sensitive_night_vision_low.setChecked(true);
            } else {
                fragment_sensitive_night_vision_high.setChecked(true);
            }
        }
        // For example, a swVer of "A_B_020130" splits on underscores and keeps "020130". A version
        // without underscores is used whole.
        if(systemBean != null && systemBean.getSwVer() != null){
            String []sws = systemBean.getSwVer().split("_");
            if(sws.length > 0){
                softWare = sws[sws.length-1];
            }
        }

    }

    /**
     * Every later method relies on these fields, so an ID missing from the layout leads to a
     * NullPointerException there. The loading dialog is created here too, before initVideoConfig
     * can show it.
     */
    private void initView() {
        fragment_setting_display_sv = view.findViewById(R.id.fragment_setting_display_sv);
        fragment_display_night_vision_rg = view.findViewById(R.id.fragment_display_night_vision_rg);
        fragment_display_night_vision_off = view.findViewById(R.id.fragment_display_night_vision_off);
        fragment_display_night_auto = view.findViewById(R.id.fragment_display_night_auto);
        fragment_display_night_vision_on = view.findViewById(R.id.fragment_display_night_vision_on);
        fragment_display_resolution_rg = view.findViewById(R.id.fragment_display_resolution_rg);
        fragment_display_resolution_720 = view.findViewById(R.id.fragment_display_resolution_720);
        fragment_display_resolution_1080 = view.findViewById(R.id.fragment_display_resolution_1080);
        fragment_display_anti_flickering_rg = view.findViewById(R.id.fragment_display_anti_flickering_rg);
        fragment_display_anti_flickering_50 = view.findViewById(R.id.fragment_display_anti_flickering_50);
        fragment_display_anti_flickering_60 = view.findViewById(R.id.fragment_display_anti_flickering_60);
        fragment_display_wide_dynamic_rg = view.findViewById(R.id.fragment_display_wide_dynamic_rg);
        fragment_wide_dynamic_auto = view.findViewById(R.id.fragment_wide_dynamic_auto);
        fragment_wide_dynamic_manual = view.findViewById(R.id.fragment_wide_dynamic_manual);
        fragment_display_wide_dynamic_range = view.findViewById(R.id.fragment_display_wide_dynamic_range);
        fragment_display_wide_dynamic_range_value = view.findViewById(R.id.fragment_display_wide_dynamic_range_value);
        fragment_display_wide_dynamic_range_sb = view.findViewById(R.id.fragment_display_wide_dynamic_range_sb);
        fragment_display_record_duration = view.findViewById(R.id.fragment_display_record_duration);
        fragment_display_record_duration_sb = view.findViewById(R.id.fragment_display_record_duration_sb);
        fragment_display_camera_light_sb = view.findViewById(R.id.fragment_display_camera_light_sb);
        fragment_display_camera_light_value = view.findViewById(R.id.fragment_display_camera_light_value);
        loadingDialog = new LoadingDialog(getContext(), true);
        fragment_display_bitr_rate_rg = view.findViewById(R.id.fragment_display_bitr_rate_rg);
        fragment_display_bitr_rate_low = view.findViewById(R.id.fragment_display_bitr_rate_low);
        fragment_display_bitr_rate_middle = view.findViewById(R.id.fragment_display_bitr_rate_middle);
        fragment_display_bitr_rate_high = view.findViewById(R.id.fragment_display_bitr_rate_high);
        fragment_display_bit_rate_switch = view.findViewById(R.id.fragment_display_bit_rate_switch);
        fragment_display_baseline_switch = view.findViewById(R.id.fragment_display_baseline_switch);

        fragment_display_baseline_color_rg = view.findViewById(R.id.fragment_display_baseline_color_rg);
        fragment_display_baseline_color_white = view.findViewById(R.id.fragment_display_baseline_color_white);
        fragment_display_baseline_color_red = view.findViewById(R.id.fragment_display_baseline_color_red);
        fragment_display_baseline_color_blue = view.findViewById(R.id.fragment_display_baseline_color_blue);
        fragment_display_baseline_color_yellow = view.findViewById(R.id.fragment_display_baseline_color_yellow);
        fragment_display_baseline_color_green = view.findViewById(R.id.fragment_display_baseline_color_green);
        fragment_display_baseline_color_ry = view.findViewById(R.id.fragment_display_baseline_color_ry);

        fragment_sensitive_night_vision_rg = view.findViewById(R.id.fragment_sensitive_night_vision_rg);
        fragment_sensitive_night_vision_low = view.findViewById(R.id.fragment_sensitive_night_vision_low);
        fragment_sensitive_night_vision_high = view.findViewById(R.id.fragment_sensitive_night_vision_high);

    }

    /**
     * Forwards the URI to the host activity if attached; it is not called from this class.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Attaching to a host that does not implement OnFragmentInteractionListener fails immediately
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Device-backed radio buttons all just send the current videoBean. Their group listeners have
     * already stored the new choice. The two switches instead persist their checked state locally
     * and send nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_wide_dynamic_manual:
            case R.id.fragment_wide_dynamic_auto:
            case R.id.fragment_display_night_auto:
            case R.id.fragment_display_night_vision_on:
            case R.id.fragment_display_night_vision_off:
            case R.id.fragment_display_anti_flickering_60:
            case R.id.fragment_display_anti_flickering_50:
            case R.id.fragment_display_resolution_720:
            case R.id.fragment_display_resolution_1080:
            case R.id.fragment_sensitive_night_vision_high:
            case R.id.fragment_sensitive_night_vision_low:
                setParam();
                break;
            case R.id.fragment_display_bit_rate_switch:
                if (fragment_display_bit_rate_switch.isChecked()) {
                    SharedPreferenceData.setShowBitRate(getContext(), true);
                } else {
                    SharedPreferenceData.setShowBitRate(getContext(), false);
                }
                break;
            case R.id.fragment_display_baseline_switch:
                if (fragment_display_baseline_switch.isChecked()) {
                    SharedPreferenceData.setShowBaseLine(getContext(), true);
                } else {
                    SharedPreferenceData.setShowBaseLine(getContext(), false);
                }
                break;
            case R.id.fragment_display_bitr_rate_low:
            case R.id.fragment_display_bitr_rate_middle:
            case R.id.fragment_display_bitr_rate_high:

                setParam();
                break;
        }
    }


    /**
     * Contract the host activity must implement for onAttach to succeed; it receives the URI
     * passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


}
