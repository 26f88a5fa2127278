/*
 * Shows the robot's system settings and sends changes to it as JSON commands over the P2P client.
 * On each resume it registers with EventBus, takes the current client from Global and sends
 * parameter and OTA queries. Replies come back as IoMessage events; the JSON "id" picks a branch
 * that fills the beans and views, opens an activity or closes the loading dialog. The sound-effect
 * bean is shared state: the switch and seek-bar listeners edit it in place, and
 * setSoundEffectConfig sends the whole bean. onPause unregisters and stops polling, so replies
 * that arrive while paused are never seen.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.evrino.rollereye.Bean.NasConfigBean;
import com.evrino.rollereye.Bean.OtaBean;
import com.evrino.rollereye.Bean.OtaStatusBean;
import com.evrino.rollereye.Bean.ParamBean;
import com.evrino.rollereye.Bean.SystemStatus;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.HelloActivity;
import com.evrino.rollereye.UI.Activity.NasStorage.NasConfigActivity;
import com.evrino.rollereye.UI.Activity.NasStorage.NasScanListActivity;
import com.evrino.rollereye.UI.Activity.Setting.DebugActivity;
import com.evrino.rollereye.UI.Activity.Setting.TestVisualizerActivity;
import com.evrino.rollereye.UI.Activity.Setting.UpdateActivity;
import com.evrino.rollereye.UI.Adapter.ListChoiseAdapter;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.DensityUtil;
import com.evrino.rollereye.Utils.MultiLanguageUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统设置 fragment
 */
public class SettingSystemFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root inflated in onCreateView; initView looks up every widget from it, so it must be set
     * before initView runs.
     */
    private View view;

    /**
     * Client used for every command. It is refreshed from Global on resume and on matching connect
     * events; each send is skipped while it is null, so requests made before a connection exists
     * are silently dropped.
     */
    private P2PClient p2PClient;

    /**
     * Last SYSTEM_STATUS reply. The reboot row reads its charging flag and ignores taps while this
     * is still null.
     */
    private SystemStatus systemStatus;

    /**
     * This bean and the next two are all replaced from the same reply (id 3005) and drawn by
     * data2View.
     */
    private ParamBean.BodyBean.SystemBean systemBean;
    private ParamBean.BodyBean.TimeZoneBean timeZoneBean;
    /**
     * Edited in place by the switch and seek-bar listeners and sent whole by setSoundEffectConfig,
     * so a listener must update it before that send.
     */
    private ParamBean.BodyBean.SoundEffectBean soundEffectBean;
    /**
     * OTA reply (id 3006); OtaVersionCompare acts only once both this and systemBean are present.
     */
    private OtaBean otaBean;

    private String TAG = "SettingSystemFragment";

    private TextView fragment_setting_system_app_version;

    private ImageView fragment_setting_system_firmware_update_badge;
    private TextView fragment_setting_system_firmware_update_download_tv;
    private RelativeLayout fragment_setting_system_firmware_update;
    private TextView fragment_setting_system_firmware_version_tv;
    private RelativeLayout fragment_setting_system_firmware_version;
    private TextView fragment_setting_system_hardware_version_tv;
    private TextView fragment_setting_system_firmware_mac_tv;
    private TextView fragment_setting_system_sdcard_remaining_tv;
    private RelativeLayout fragment_setting_system_sdcard_format;
    private RelativeLayout fragment_setting_system_firmware_timezone;
    private TextView setting_connect_firmware_timezone_tv;
    private RelativeLayout fragment_setting_system_language; //语言装设置
    private TextView setting_system_language_tv; //语言装设置
    private Switch fragment_setting_system_firmware_sound_effect_switch;
    private SeekBar setting_connect_firmware_sound_value_sb;
    private TextView setting_connect_firmware_sound_value_tv;
    private RelativeLayout setting_connect_firmware_sound_value;
    private RelativeLayout fragment_setting_system_firmware_sound_effect_patrol;
    private Switch fragment_setting_system_firmware_sound_effect_patrol_switch;
    private RelativeLayout fragment_setting_system_firmware_sound_effect_detect;
    private Switch fragment_setting_system_firmware_sound_effect_detect_switch;
    private RelativeLayout fragment_setting_system_firmware_nas;
    private RelativeLayout fragment_setting_system_user_manual;
    private RelativeLayout fragment_setting_system_test;
    private RelativeLayout fragment_setting_system_root;
    private TextView fragment_setting_system_root_tips;
    private RelativeLayout fragment_setting_system_reboot;
    private RelativeLayout fragment_setting_system_debug;


    private Disposable mDisposable;
    private Disposable mCheckStatusDisposable;

    //root 密码输入对话框
    private CustomDialog editDialog;

    /**
     * Each entry maps "id" to a time-zone ID and "value" to the label shown; dialogChoice selects
     * by "value" and hands back "id". languageList below uses the same two keys.
     */
    private List<Map<String, String>> timeZoneList = new ArrayList<>();

    private List<Map<String, String>> languageList = new ArrayList<>();


    /**
     * Last "_"-separated segment of the firmware version, set in data2View.
     */
    private String softWare = null;

    /**
     * Device's time-zone area from the last parameter reply, trimmed; onClick uses it to preselect
     * the matching dialog entry.
     */
    private String timeZoneAreaID = "";
    /**
     * Label of the saved user language, found in initLanguageList; stays empty when no language
     * key matches.
     */
    private String langueValue = "";

    /**
     * Counts taps on the firmware version row; see the firmware_version case in onClick.
     */
    private int pressKeyTimer = 0;

    /**
     * Runs the delayed reset of pressKeyTimer. It is cancelled in onDestroy, after which a Timer
     * accepts no new tasks.
     */
    private Timer debugTimer = new Timer();


    public SettingSystemFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are set to an empty Bundle, so getArguments never returns null here.
     */
    public static SettingSystemFragment newInstance() {
        SettingSystemFragment fragment = new SettingSystemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initEvent, because the listeners are attached to the fields
        // initView fills. Both lists are built here, so langueValue is ready before onResume calls
        // initData.
        view = inflater.inflate(R.layout.fragment_setting_system, container, false);
        initView();
        initEvent();
        initTimeZoneList();
        initLanguageList();
        return view;
    }


    /**
     * Every row and switch shares onClick. For a switch, a click first toggles its checked state,
     * which runs onCheckedChanged, and only then runs the click listener, so the bean already
     * holds the new value when onClick sends it.
     */
    private void initEvent() {
        fragment_setting_system_firmware_update.setOnClickListener(this);
        fragment_setting_system_debug.setOnClickListener(this);
        fragment_setting_system_test.setOnClickListener(this);
        fragment_setting_system_sdcard_format.setOnClickListener(this);
        fragment_setting_system_firmware_timezone.setOnClickListener(this);
        fragment_setting_system_language.setOnClickListener(this);
        fragment_setting_system_firmware_sound_effect_switch.setOnClickListener(this);
        fragment_setting_system_firmware_sound_effect_patrol_switch.setOnClickListener(this);
        fragment_setting_system_firmware_sound_effect_detect_switch.setOnClickListener(this);
        fragment_setting_system_firmware_nas.setOnClickListener(this);
        fragment_setting_system_user_manual.setOnClickListener(this);
        fragment_setting_system_root.setOnClickListener(this);
        fragment_setting_system_firmware_version.setOnClickListener(this);
        fragment_setting_system_reboot.setOnClickListener(this);

        // The main switch shows or hides the volume row and the detect row; the patrol row stays
        // visible either way.
        fragment_setting_system_firmware_sound_effect_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    setting_connect_firmware_sound_value.setVisibility(View.VISIBLE);
                    fragment_setting_system_firmware_sound_effect_detect.setVisibility(View.VISIBLE);
                } else {
                    setting_connect_firmware_sound_value.setVisibility(View.GONE);
                    fragment_setting_system_firmware_sound_effect_detect.setVisibility(View.GONE);
                }
                if (soundEffectBean != null) {
                    soundEffectBean.setActivate(b ? 1 : 0);
                }
            }
        });

        fragment_setting_system_firmware_sound_effect_patrol_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (soundEffectBean != null) {
                    soundEffectBean.setPatrolEffect(isChecked ? 1 : 0);
                }
            }
        });
        fragment_setting_system_firmware_sound_effect_detect_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (soundEffectBean != null) {
                    soundEffectBean.setDetectEffect(isChecked ? 1 : 0);
                }
            }
        });

        // Every progress change, including setProgress calls from data2View, updates the label and
        // the bean. The config is sent only from onStopTrackingTouch, when a user drag ends, so
        // programmatic changes send nothing.
        setting_connect_firmware_sound_value_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setting_connect_firmware_sound_value_tv.setText(i + "");
                if (soundEffectBean != null) {
                    soundEffectBean.setEffectValue(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSoundEffectConfig();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        debugTimer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the OTA poll and closes the password dialog, so neither outlives the view it
        // refers to.
        if (mCheckStatusDisposable != null) {
            mCheckStatusDisposable.dispose();
        }
        if (editDialog != null) {
            editDialog.dismiss();
        }
    }

    /**
     * For tags 35 and 36, reloads when the body equals the saved default P2P client, or in Wi-Fi
     * Direct mode whatever the body is. initP2PClient runs first so the new requests go out on the
     * current client.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent event) {
        int tag = event.getMessage().getTag();
        if ((tag == 35 || tag == 36)) {

            if (event.getMessage().getBody().equals(SharedPreferenceData.getDefaultP2PClient(getContext())) || Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                initP2PClient();
                initData();
            }
        }
    }

    /**
     * Handles P2P replies on the main thread, dispatching by the JSON "id"; most branches act only
     * when body.status is 0. Other message types are ignored. A body that is not JSON, or that
     * lacks the keys a branch reads, throws JSONException, which is only printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage) {
        if (ioMessage.getType() == IoMessage.P2P_TYPE) {
            Intent intent = new Intent();
            JSONObject rootObject;
            int id;
            try {
                rootObject = new JSONObject(ioMessage.getBody());
                id = rootObject.getInt("id");

                // Replaces all three beans together, then redraws through data2View.
                if (id == 3005) {
                    if (rootObject.getJSONObject("body").getInt("status") == 0) {
                        ParamBean paramBean = new Gson().fromJson(ioMessage.getBody(), ParamBean.class);
                        Log.i(TAG, new Gson().toJson(paramBean));
                        systemBean = paramBean.getBody().getSystem();
                        timeZoneBean = paramBean.getBody().getTimeZone();
                        soundEffectBean = paramBean.getBody().getSoundEffect();
                        data2View();
                    }
                } else if (id == 3006) {
                    if (rootObject.getJSONObject("body").getInt("status") == 0) {
                        otaBean = new Gson().fromJson(ioMessage.getBody(), OtaBean.class);
                        Log.i(TAG, new Gson().toJson(otaBean));
                        // The OTA reply is the only caller of OtaVersionCompare, which therefore
                        // works with whatever systemBean has been received so far.
                        OtaVersionCompare();
                    }
                } else if (id == 3011) {
                    if (rootObject.getJSONObject("body").getInt("status") == 0) {
                        OtaStatusBean otaStatusBean = new Gson().fromJson(ioMessage.getBody(), OtaStatusBean.class);
                        Log.i(TAG, new Gson().toJson(otaStatusBean));
                        // Step 3 shows the downloading text. Any higher step hides it and stops
                        // the poll started by checkOtaDownloadStatus. Lower steps change nothing.
                        if (otaStatusBean.getBody().getStep() == 3) {
                            fragment_setting_system_firmware_update_download_tv.setVisibility(View.VISIBLE);
                        } else if (otaStatusBean.getBody().getStep() > 3) {
                            fragment_setting_system_firmware_update_download_tv.setVisibility(View.GONE);

                            if (mCheckStatusDisposable != null) {
                                mCheckStatusDisposable.dispose();
                            }
                        }
                    }
                } else if (id == 3012) {
                    // 3012 and 3004 are handled alike: close the loading dialog and re-request the
                    // parameters, so the views show the device's new values.
                    if (rootObject.getJSONObject("body").getInt("status") == 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        getScoutParam();
                    }
                } else if (id == 3004) {
                    if (rootObject.getJSONObject("body").getInt("status") == 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        getScoutParam();
                    }
                } else if (id == 3016) {
                    // No status check before this point: status -1 opens the NAS scan list, and
                    // any other status, 0 included, opens NasConfigActivity with the reply body as
                    // an extra.
                    JSONObject body = rootObject.getJSONObject("body");
                    Log.i(TAG, body.toString());
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    NasConfigBean nasConfigBean = new Gson().fromJson(ioMessage.getBody(), NasConfigBean.class);
                    if (nasConfigBean.getBody().getStatus() == -1) {
                        intent.setClass(getContext(), NasScanListActivity.class);
                        startActivity(intent);
                    } else {
                        intent.putExtra("nasConfigBean", nasConfigBean.getBody());
                        intent.setClass(getContext(), NasConfigActivity.class);
                        startActivity(intent);
                    }

                } else if (id == 3022) {
                    // The dialog is closed before the status is checked, so it closes on both
                    // success and failure.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (rootObject.getJSONObject("body").getInt("status") == 0) {
                        myCustomerDialog(getString(R.string.setting_system_root_success), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, null).show();
                    } else {
                        Snackbar.make(fragment_setting_system_root, getString(R.string.debug_not_support), Snackbar.LENGTH_SHORT).show();
                    }
                } else if (id == RollerEyeApi.Command.SYSTEM_STATUS.getId()) {
                    // Stored without a status check; only the reboot row reads it.
                    systemStatus = new Gson().fromJson(ioMessage.getBody(), SystemStatus.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing until both the OTA reply and the system parameters have arrived.
     */
    private void OtaVersionCompare() {
        if (otaBean == null || systemBean == null) {
            return;
        }

        // hasNew 1 shows the badge. When nothing is downloaded yet (hasDownload 0), OTA_DOWNLOAD
        // is sent and polling starts, both only when a client exists; if it is already downloaded,
        // the downloading text is hidden.
        if (otaBean.getBody().getHasNew() == 1) {
            fragment_setting_system_firmware_update_badge.setVisibility(View.VISIBLE);

            if (otaBean.getBody().getHasDownload() == 0) {
                RollerEyeApi.Command command = RollerEyeApi.Command.OTA_DOWNLOAD;
                if (p2PClient != null) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
                    checkOtaDownloadStatus();
                }
            } else {
                fragment_setting_system_firmware_update_download_tv.setVisibility(View.GONE);
            }

        } else {
            fragment_setting_system_firmware_update_badge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Registers before any request is sent, so the replies reach Event. initP2PClient must
        // precede initData, because initData sends through p2PClient.
        super.onResume();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initP2PClient();
        initData();
    }

    @Override
    public void onPause() {
        // After unregistering, replies arriving while paused are dropped; OTA polling is also
        // stopped, so no OTA_STATUS is sent in the background.
        super.onPause();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        if (mCheckStatusDisposable != null) {
            mCheckStatusDisposable.dispose();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Keeps at most one poll alive by disposing the previous one; the new Disposable is saved in
     * onSubscribe. The first tick comes after 1000 ms, then every 2000 ms, so OTA_STATUS goes out
     * at about 1 s, 3 s, 5 s and so on. Ticks run on a new thread and are delivered on the main
     * thread. The poll ends on a step above 3, in onPause or in onDestroyView.
     */
    private void checkOtaDownloadStatus() {

        if (mCheckStatusDisposable != null) {
            mCheckStatusDisposable.dispose();
        }

        Observable.interval(1000, 2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mCheckStatusDisposable = disposable;
                    }

                    @Override
                    public void onNext(Long aLong) {

                        if (p2PClient != null) {
                            RollerEyeApi.Command command = RollerEyeApi.Command.OTA_STATUS;
                            if (p2PClient != null) {
                                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Each section runs only when its bean is non-null, so a partial reply updates only the views
     * it covers.
     */
    private void data2View() {

        if (this.systemBean != null) {
            // Takes the last "_" segment: "a_b_1.0" becomes "1.0", and a version with no "_" is
            // shown whole. The length check skips a string made only of underscores, which split
            // turns into an empty array.
            String[] swVerSplit = systemBean.getSwVer().split("_");
            if (swVerSplit.length > 0) {
                softWare = swVerSplit[swVerSplit.length - 1];
                fragment_setting_system_firmware_version_tv.setText(softWare);
            }

            fragment_setting_system_firmware_mac_tv.setText(systemBean.getMac());
            // freeSpace arrives as a string and must hold a decimal long for Long.parseLong before
            // it is formatted as a size.
            fragment_setting_system_sdcard_remaining_tv.setText(CommonUtils.sizeFromLong2Text(Long.parseLong(systemBean.getFreeSpace())));
            fragment_setting_system_hardware_version_tv.setText(systemBean.getHwVer());
        }

        if (this.timeZoneBean != null) {
            setting_connect_firmware_timezone_tv.setText(timeZoneBean.getGMT());
            // Trimmed, so the ID used to rebuild the dialog label in onClick has no stray spaces.
            timeZoneAreaID = timeZoneBean.getArea().trim();
        }

        if (this.soundEffectBean != null) {
            // setChecked fires the onCheckedChanged listeners, which write the same values back
            // into the bean and set row visibility. It does not fire the click listener, so
            // nothing is sent to the device.
            if (soundEffectBean.getActivate() == 1) {
                fragment_setting_system_firmware_sound_effect_switch.setChecked(true);
            } else {
                fragment_setting_system_firmware_sound_effect_switch.setChecked(false);
            }

            if (soundEffectBean.getPatrolEffect() == 1) {
                fragment_setting_system_firmware_sound_effect_patrol_switch.setChecked(true);
            } else {
                fragment_setting_system_firmware_sound_effect_patrol_switch.setChecked(false);
            }

            if (soundEffectBean.getDetectEffect() == 1) {
                fragment_setting_system_firmware_sound_effect_detect_switch.setChecked(true);
            } else {
                fragment_setting_system_firmware_sound_effect_detect_switch.setChecked(false);
            }


            setting_connect_firmware_sound_value_tv.setText(soundEffectBean.getEffectValue() + "");
            // setProgress also fires onProgressChanged but not onStopTrackingTouch, so nothing is
            // sent. SeekBar clamps a value outside its range, and that clamped value is then
            // written back into the bean.
            setting_connect_firmware_sound_value_sb.setProgress(soundEffectBean.getEffectValue());
        }
    }

    /**
     * Replaces the client under the fragment's own lock; the readers elsewhere in this class do
     * not take that lock.
     */
    protected void initP2PClient() {
        synchronized (this) {
            p2PClient = Global.getInstance().getP2PClient(getContext());
        }
    }

    /**
     * Hides the firmware update row in Wi-Fi Direct mode. It then sends the parameter query and
     * the new-version query; their replies are handled in Event(IoMessage).
     */
    private void initData() {
        if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            fragment_setting_system_firmware_update.setVisibility(View.GONE);
        } else {
            fragment_setting_system_firmware_update.setVisibility(View.VISIBLE);
        }
        fragment_setting_system_app_version.setText(CommonUtils.getVersionName(getContext()));

        getScoutParam();

        RollerEyeApi.Command command = RollerEyeApi.Command.OTA_QUERY_NEW_VERSION;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }

        // langueValue is set in onCreateView, so the label shows the saved language whenever a key
        // matched.
        if (!langueValue.equals("")) {
            setting_system_language_tv.setText(langueValue);
        }
    }

    /**
     * Sends SYSTEM_GET_PARAM with the payload {"groups":["system","timeZone","soundEffect"]}; the
     * matching bean groups are read back from the parameter reply.
     */
    private void getScoutParam() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_GET_PARAM;
        JSONObject jsonObjectPayload = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("system");
            jsonArray.put("timeZone");
            jsonArray.put("soundEffect");
            jsonObjectPayload.put("groups", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObjectPayload)));
        }
    }

    private void initView() {
        // Created before any request can make it show or any reply can dismiss it.
        loadingDialog = new LoadingDialog(getContext());
        fragment_setting_system_app_version = view.findViewById(R.id.fragment_setting_system_app_version);
        fragment_setting_system_firmware_update = view.findViewById(R.id.fragment_setting_system_firmware_update);
        fragment_setting_system_debug = view.findViewById(R.id.fragment_setting_system_debug);
        fragment_setting_system_test = view.findViewById(R.id.fragment_setting_system_test);
        fragment_setting_system_firmware_version = view.findViewById(R.id.fragment_setting_system_firmware_version);
        fragment_setting_system_firmware_version_tv = view.findViewById(R.id.fragment_setting_system_firmware_version_tv);
        fragment_setting_system_firmware_update_badge = view.findViewById(R.id.fragment_setting_system_firmware_update_badge);
        fragment_setting_system_firmware_update_download_tv = view.findViewById(R.id.fragment_setting_system_firmware_update_download_tv);
        fragment_setting_system_hardware_version_tv = view.findViewById(R.id.fragment_setting_system_hardware_version_tv);
        fragment_setting_system_sdcard_format = view.findViewById(R.id.fragment_setting_system_sdcard_format);
        fragment_setting_system_firmware_timezone = view.findViewById(R.id.fragment_setting_system_firmware_timezone);
        setting_connect_firmware_timezone_tv = view.findViewById(R.id.setting_connect_firmware_timezone_tv);
        fragment_setting_system_language = view.findViewById(R.id.fragment_setting_system_language);
        setting_system_language_tv = view.findViewById(R.id.setting_system_language_tv);
        fragment_setting_system_firmware_mac_tv = view.findViewById(R.id.fragment_setting_system_firmware_mac_tv);
        fragment_setting_system_sdcard_remaining_tv = view.findViewById(R.id.fragment_setting_system_sdcard_remaining_tv);
        fragment_setting_system_firmware_sound_effect_switch = view.findViewById(R.id.fragment_setting_system_firmware_sound_effect_switch);
        setting_connect_firmware_sound_value_sb = view.findViewById(R.id.setting_connect_firmware_sound_value_sb);
        setting_connect_firmware_sound_value_tv = view.findViewById(R.id.setting_connect_firmware_sound_value_tv);
        setting_connect_firmware_sound_value = view.findViewById(R.id.setting_connect_firmware_sound_value);
        fragment_setting_system_firmware_sound_effect_patrol = view.findViewById(R.id.fragment_setting_system_firmware_sound_effect_patrol);
        fragment_setting_system_firmware_sound_effect_patrol_switch = view.findViewById(R.id.fragment_setting_system_firmware_sound_effect_patrol_switch);
        fragment_setting_system_firmware_sound_effect_detect = view.findViewById(R.id.fragment_setting_system_firmware_sound_effect_detect);
        fragment_setting_system_firmware_sound_effect_detect_switch = view.findViewById(R.id.fragment_setting_system_firmware_sound_effect_detect_switch);
        fragment_setting_system_firmware_nas = view.findViewById(R.id.fragment_setting_system_firmware_nas);
        fragment_setting_system_user_manual = view.findViewById(R.id.fragment_setting_system_user_manual);
        fragment_setting_system_root = view.findViewById(R.id.fragment_setting_system_root);
        fragment_setting_system_root_tips = view.findViewById(R.id.fragment_setting_system_root_tips);
        fragment_setting_system_reboot = view.findViewById(R.id.fragment_setting_system_reboot);
    }

    /**
     * Adds one entry for each ID the JVM knows. The daylight-saving state is taken at build time,
     * using the same format as in onClick, so the two labels match.
     */
    private void initTimeZoneList() {
        timeZoneList.clear();
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone tz = TimeZone.getTimeZone(id);
            Map<String, String> map = new HashMap<>();
            // The label is the ID followed by its GMT offset string in parentheses.
            map.put("value", id + " (" + CommonUtils.createGmtOffsetString(tz.inDaylightTime(new Date()), true, true, tz.getRawOffset()) + ")");
            map.put("id", id);
            timeZoneList.add(map);
        }
    }

    /**
     * The key and label arrays are paired by index. If their lengths differ, the list stays empty
     * and langueValue is unchanged.
     */
    private void initLanguageList() {
        languageList.clear();
        String local = SharedPreferenceData.getUserLanguage(getContext());
        String[] languageKey = getResources().getStringArray(R.array.user_language_id);
        String[] languageLabel = getResources().getStringArray(R.array.user_language_value);
        if (languageKey.length == languageLabel.length) {
            for (int i = 0; i < languageKey.length; i++) {
                Map<String, String> map = new HashMap<>();
                map.put("id", languageKey[i]);
                map.put("value", languageLabel[i]);
                if (languageKey[i].equals(local)) {
                    langueValue = languageLabel[i];
                }
                languageList.add(map);
            }
        }
    }

    /**
     * selectValue must be a "value" label: it is put into the adapter's selection, and the list
     * scrolls to it. Lists with more than 3 entries are capped at half the screen height; shorter
     * lists keep their layout height.
     */
    private void dialogChoice(String title, final List<Map<String, String>> datalist, String selectValue, final MyEnum myEnum) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(title);

        View view1 = View.inflate(getContext(), R.layout.dialog_listview, null);

        ListView dialog_listview_list = view1.findViewById(R.id.dialog_listview_list);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) dialog_listview_list.getLayoutParams(); //取列表当前的布局参数
        linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT;// 宽度铺满
        if (datalist.size() > 3) {
            linearParams.height = (int) (DensityUtil.getTruelyHeightPx(getContext()) * 0.5);// 高度设为屏幕高度的一半
        }

        final ListChoiseAdapter listChoiseAdapter = new ListChoiseAdapter(getContext(), datalist);
        listChoiseAdapter.getmSeleted().add(selectValue);
        dialog_listview_list.setAdapter(listChoiseAdapter);
        for (int i = 0; i < datalist.size(); i++) {
            // setSelection runs for each match, so the last matching row wins.
            if (selectValue.equals(datalist.get(i).get("value"))) {
                dialog_listview_list.setSelection(i);
            }
        }
        dialog_listview_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Single choice: the selection is cleared before the tapped label is added.
                listChoiseAdapter.getmSeleted().clear();
                listChoiseAdapter.getmSeleted().add(datalist.get(i).get("value"));
                listChoiseAdapter.notifyDataSetChanged();
            }
        });
        builder.setScale(0.55f);
        builder.setContentView(view1);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Maps the chosen label back to its "id". If no entry matches, selectId stays
                // empty and nothing is applied.
                String selectId = "";
                for (int j = 0; j < datalist.size(); j++) {
                    if (datalist.get(j).get("value").equals(new ArrayList<>(listChoiseAdapter.getmSeleted()).get(0))) {
                        selectId = datalist.get(j).get("id");
                    }
                }
                if (!selectId.equals("")) {
                    setDialogData(selectId, myEnum);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the chosen ID to the setter that matches the list the dialog was opened with.
     */
    private void setDialogData(String selectId, MyEnum myEnum) {
        if (myEnum == MyEnum.TIME_ZONE) {
            setTimeZone(selectId);
        } else if (myEnum == MyEnum.LANGUAGE) {
            setLanguage(selectId);
        }
    }

    /**
     * Changes the app language, then starts HelloActivity and finishes every activity in this
     * task, so the app starts over from HelloActivity with the new language.
     */
    private void setLanguage(String selectId) {
        MultiLanguageUtils.changeLanguage(getContext(), selectId);

        Intent intent = new Intent();
        intent.setClass(getContext(), HelloActivity.class);
        startActivity(intent);
        getActivity().finishAffinity();
    }

    /**
     * The time zone and the time are synced through CommonUtils. The loading dialog is shown only
     * when connected, and a 3004 or 3012 reply closes it.
     */
    private void setTimeZone(String selectId) {
        CommonUtils.symTimeAndZone(p2PClient, true, selectId);
        if (p2PClient != null && p2PClient.isConnected()) {
            loadingDialog.autoShow();
        }
    }

    /**
     * Sends the whole bean, serialised by Gson, under the "soundEffect" key with SYSTEM_SET_PARAM.
     * Nothing is sent before the first parameter reply, while the bean is null, or without a
     * client.
     */
    private void setSoundEffectConfig() {
        if (soundEffectBean != null) {
            RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_SET_PARAM;
            JSONObject jsonObjectPayload = new JSONObject();
            try {
                jsonObjectPayload.put("soundEffect", new JSONObject(new Gson().toJson(soundEffectBean)));
                Log.i(TAG, jsonObjectPayload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (p2PClient != null) {
                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObjectPayload)));
            }
        }
    }

    /**
     * Only when connected: the request is sent and the loading dialog shown; the 3016 reply closes
     * it and opens a NAS screen. When not connected, the tap does nothing visible.
     */
    private void getNasConfig() {
        RollerEyeApi.Command command = RollerEyeApi.Command.GET_NAS_CONFIG;
        if (p2PClient != null && p2PClient.isConnected()) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
            loadingDialog.autoShow();
        }
    }

    /**
     * Shows the loading dialog with a value of 5 before sending SYSTEM_REBOOT; both happen only
     * when connected.
     */
    private void reboot() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_REBOOT;
        if (p2PClient != null && p2PClient.isConnected()) {
            loadingDialog.autoShow(5);
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.fragment_setting_system_debug:
                intent.setClass(getContext(), DebugActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_setting_system_firmware_nas:
                getNasConfig();
                break;
            case R.id.fragment_setting_system_test:
                intent.setClass(getContext(), TestVisualizerActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_setting_system_firmware_timezone:
                // Rebuilds the label exactly as initTimeZoneList formats it, so the device's
                // current zone is preselected. This works only when the area equals one of the
                // available IDs.
                TimeZone tz = TimeZone.getTimeZone(timeZoneAreaID);
                String selectValue = timeZoneAreaID + " (" + CommonUtils.createGmtOffsetString(tz.inDaylightTime(new Date()), true, true, tz.getRawOffset()) + ")";
                dialogChoice(getString(R.string.scratch_dialog_choise_title), timeZoneList, selectValue, MyEnum.TIME_ZONE);
                break;
            case R.id.fragment_setting_system_language:
                dialogChoice(getString(R.string.scratch_dialog_choise_title), languageList, langueValue, MyEnum.LANGUAGE);
                break;
            case R.id.fragment_setting_system_firmware_sound_effect_switch:
                setSoundEffectConfig();
                break;
            case R.id.fragment_setting_system_firmware_sound_effect_patrol_switch:
                setSoundEffectConfig();

                break;
            case R.id.fragment_setting_system_firmware_sound_effect_detect_switch:
                setSoundEffectConfig();
                break;


            case R.id.fragment_setting_system_firmware_update:
                intent.setClass(getContext(), UpdateActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_setting_system_sdcard_format:
                // Asks for confirmation first. RESET is sent, with the loading dialog shown with a
                // value of 30, only when connected; the dialog is dismissed either way.
                myCustomerDialog(getString(R.string.setting_reset_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RollerEyeApi.Command command = RollerEyeApi.Command.RESET;
                        if (p2PClient != null && p2PClient.isConnected()) {
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
                            loadingDialog.autoShow(30);
                        }
                        dialog.dismiss();
                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.fragment_setting_system_user_manual:
                // Opens quickStartURL in whatever app handles a VIEW intent.
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(ServerConstent.quickStartURL)); // Url 就是你要打开的网址
                startActivity(intent);
                break;
            case R.id.fragment_setting_system_root:
                // Two steps: a warning dialog, then a password dialog. The password dialog is kept
                // in editDialog so onDestroyView can dismiss it.
                myCustomerDialog(getString(R.string.setting_system_root_tips_warnning), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The input field is built in code as the dialog content; it takes focus
                        // once the dialog is shown.
                        final EditText et = new EditText(getContext());
                        et.setBackground(null);
                        et.setHint(R.string.Password);
                        et.setPadding(DensityUtil.dip2px(getContext(), 10), DensityUtil.dip2px(getContext(), 10), DensityUtil.dip2px(getContext(), 10), DensityUtil.dip2px(getContext(), 10));
                        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.Note));
                        builder.setContentView(et);
                        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String pwd = et.getText().toString().trim();
                                if (pwd.equals("123456")) {
                                    RollerEyeApi.Command command = RollerEyeApi.Command.ROOT;
                                    if (p2PClient != null && p2PClient.isConnected()) {
                                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
                                        loadingDialog.autoShow();
                                    }
                                } else {
                                    Snackbar.make(fragment_setting_system_root, getString(R.string.nas_storage_wrong_password), Snackbar.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        editDialog = builder.create();
                        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                et.requestFocus();
                            }
                        });
                        editDialog.show();

                        dialog.dismiss();
                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.fragment_setting_system_reboot:
                // Reboots only while charging is 1. Otherwise a dialog asks the user to charge
                // first, and before any status has arrived the tap is ignored.
                if (systemStatus != null) {
                    if (systemStatus.getBody().getBattary().getCharging() == 1) {
                        reboot();
                    } else {
                        myCustomerDialog(getString(R.string.setting_charge_reboot), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null).show();
                    }
                }
                break;
            case R.id.fragment_setting_system_firmware_version:
                // The third tap shows a hint and schedules a reset of the count to 0 after 2000
                // ms, so the fifth tap must come within 2 s of the third to reveal the root row
                // and its tips. Taps at 0, 0.4, 0.8 (third), 1.2 and 1.6 s reveal it, because the
                // reset is due at 2.8 s.
                pressKeyTimer += 1;
                if (pressKeyTimer == 5) {
                    fragment_setting_system_root.setVisibility(View.VISIBLE);
                    fragment_setting_system_root_tips.setVisibility(View.VISIBLE);
                } else if (pressKeyTimer == 3) {
                    Snackbar.make(fragment_setting_system_firmware_version, getString(R.string.setting_system_root_show_option), Snackbar.LENGTH_SHORT).show();
                    debugTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            pressKeyTimer = 0;
                            this.cancel();
                        }
                    }, 2000);
                }
                break;
        }
    }

    /**
     * Tells setDialogData which setter gets the ID chosen in dialogChoice.
     */
    enum MyEnum {TIME_ZONE, LANGUAGE}
}
