/*
 * Shows the selected device's connection state on a settings screen and offers actions that depend
 * on the connection mode. Each time the fragment resumes, it registers on EventBus and runs
 * initDatas. initDatas reads the Global singleton to refresh the status text, the serial number,
 * the device picker and which config rows are visible, and ConnectMessageEvent tags rerun parts of
 * that refresh. Clicks open Wi-Fi screens, ask the server for skill status, or unbind the device
 * over HTTP; a successful unbind changes the selected client and posts tag 36 so subscribers
 * refresh. Remote network setup sends a DEVICE_SN command over the socket, and the IoMessage reply
 * with id 1001 decides whether WiFiConfigActivity opens.
 */
package com.evrino.rollereye.UI.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.QuerySkillBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.MyDividerItemDecoration;
import com.evrino.rollereye.DataBase.P2PClientHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.DataBase.UserHelper;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.UI.Activity.Setting.SettingActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiConfigActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiPwdActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiSwitchActivity;
import com.evrino.rollereye.UI.Activity.ThirdPartSystem.ThirdPartDoneActivity;
import com.evrino.rollereye.UI.Activity.ThirdPartSystem.ThirdPartLoginActivity;
import com.evrino.rollereye.UI.Adapter.DeviceListAdapter;
import com.evrino.rollereye.Utils.CommonUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnConnectFragmentListener or onAttach throws. As a
 * DeviceListAdapter.onItemCallback, the fragment receives taps on rows that list the other known
 * devices.
 */
public class SettingConnectFragment extends BaseFragment implements View.OnClickListener, DeviceListAdapter.onItemCallback {

    /**
     * Built from getClass on the instance, so a subclass would log under its own simple name.
     */
    private String TAG = SettingConnectFragment.this.getClass().getSimpleName();
    private View view;
    /**
     * Clickable rows; initEvent routes every one of them to onClick, which dispatches on the view
     * id.
     */
    private RelativeLayout fragment_setting_connect_connect_status_ry, fragment_setting_connect_remote_network, fragment_setting_connect_switch_wifi, fragment_setting_connect_change_wifi_pwd, fragment_setting_connect_alexa_cus_config, fragment_setting_connect_google_config, fragment_setting_connect_google_assistant_config, fragment_setting_connect_remove;
    /**
     * Section containers that initRemoteConfig and initMode show or hide as whole blocks.
     */
    private LinearLayout fragment_setting_connect_alexa, fragment_setting_connect_google, fragment_setting_connect_google_assistant, fragment_setting_connect_wifipassword, fragment_setting_connect_current_device, fragment_setting_connect_select_device;
    private TextView fragment_setting_connect_connect_status_tv, fragment_setting_connect_current_device_sn;
    private ImageView fragment_setting_connect_connect_status_img;
    private OnConnectFragmentListener mListener;
    private RecyclerView fragment_setting_connect_select_device_list;
    private DeviceListAdapter deviceListAdapter;
    /**
     * Devices known to the P2P service other than the selected one. It is rebuilt by initP2PList
     * on each refresh, indexed by adapter position in onItemClick, and its first entry becomes the
     * new selection after an unbind.
     */
    private List<P2PClient> list_client;
    /**
     * Holds only the subscription of the latest HTTP call, unbind or skill query, and onPause
     * disposes it so a late response does not touch the views.
     */
    private Disposable mDisposable;
    /**
     * Set by checkGPS and read again in onActivityResult for request 4884, so it bridges the round
     * trip to the system location settings.
     */
    private LocationManager lm;

    public SettingConnectFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; nothing here reads any argument from it.
     */
    public static SettingConnectFragment newInstance() {
        SettingConnectFragment fragment = new SettingConnectFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_setting_connect, container, false);
        // initView must run first because initEvent and initAdapter use the views it finds, and it
        // also creates the loadingDialog that later calls rely on.
        initView();
        initEvent();
        initAdapter();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard matters because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Refreshes on every resume, so returning from the guide or Wi-Fi screens shows current
        // state without waiting for an event.
        initDatas();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so events that arrive while the fragment is
        // paused do not update its views.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Cancels the last pending HTTP call so its callbacks do not run against a paused
        // fragment.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    private void initEvent() {
        fragment_setting_connect_connect_status_ry.setOnClickListener(this);
        fragment_setting_connect_remote_network.setOnClickListener(this);
        fragment_setting_connect_switch_wifi.setOnClickListener(this);
        fragment_setting_connect_change_wifi_pwd.setOnClickListener(this);
        fragment_setting_connect_alexa_cus_config.setOnClickListener(this);
        fragment_setting_connect_google_config.setOnClickListener(this);
        fragment_setting_connect_google_assistant_config.setOnClickListener(this);
        fragment_setting_connect_remove.setOnClickListener(this);
    }

    /**
     * Looks up every view from the inflated layout. loadingDialog is not declared in this class,
     * so it is a field of BaseFragment that is created here.
     */
    private void initView() {
        fragment_setting_connect_connect_status_ry = view.findViewById(R.id.fragment_setting_connect_connect_status_ry);
        fragment_setting_connect_connect_status_tv = view.findViewById(R.id.fragment_setting_connect_connect_status_tv);
        fragment_setting_connect_connect_status_img = view.findViewById(R.id.fragment_setting_connect_connect_status_img);
        fragment_setting_connect_current_device = view.findViewById(R.id.fragment_setting_connect_current_device);
        fragment_setting_connect_current_device_sn = view.findViewById(R.id.fragment_setting_connect_current_device_sn);
        fragment_setting_connect_select_device = view.findViewById(R.id.fragment_setting_connect_select_device);
        fragment_setting_connect_select_device_list = view.findViewById(R.id.fragment_setting_connect_select_device_list);
        fragment_setting_connect_remote_network = view.findViewById(R.id.fragment_setting_connect_remote_network);
        fragment_setting_connect_switch_wifi = view.findViewById(R.id.fragment_setting_connect_switch_wifi);
        fragment_setting_connect_alexa = view.findViewById(R.id.fragment_setting_connect_alexa);
        fragment_setting_connect_google = view.findViewById(R.id.fragment_setting_connect_google);
        fragment_setting_connect_google_assistant = view.findViewById(R.id.fragment_setting_connect_google_assistant);
        fragment_setting_connect_change_wifi_pwd = view.findViewById(R.id.fragment_setting_connect_change_wifi_pwd);
        fragment_setting_connect_wifipassword = view.findViewById(R.id.fragment_setting_connect_wifipassword);
        fragment_setting_connect_alexa_cus_config = view.findViewById(R.id.fragment_setting_connect_alexa_cus_config);
        fragment_setting_connect_google_config = view.findViewById(R.id.fragment_setting_connect_google_config);
        fragment_setting_connect_google_assistant_config = view.findViewById(R.id.fragment_setting_connect_google_assistant_config);
        fragment_setting_connect_remove = view.findViewById(R.id.fragment_setting_connect_remove);
        loadingDialog = new LoadingDialog(getContext());
    }

    //初始化远程配置
    private void initRemoteConfig() {
        // Chooses between three layouts. In P2P mode it shows remove, device switching and the
        // first skill section and hides remote network and Wi-Fi password; the other two skill
        // sections keep their earlier visibility. A connected WIFIDIRECT client shows only remote
        // network and Wi-Fi password. Any other case, including no client, hides every row.
        if (Global.getInstance().getP2PClient(getContext()) != null) {
            if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
                fragment_setting_connect_remove.setVisibility(View.VISIBLE);
                fragment_setting_connect_remote_network.setVisibility(View.GONE);
                fragment_setting_connect_wifipassword.setVisibility(View.GONE);
                fragment_setting_connect_alexa.setVisibility(View.VISIBLE);
                fragment_setting_connect_switch_wifi.setVisibility(View.VISIBLE);
            }
            //本地连接
            else {
                // A client that exists but is disconnected, or any mode that is neither P2P nor
                // WIFIDIRECT, lands in the else branch and hides everything.
                if (Global.getInstance().getP2PClient(getContext()).isConnected() && Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                    fragment_setting_connect_remote_network.setVisibility(View.VISIBLE);
                    fragment_setting_connect_switch_wifi.setVisibility(View.GONE);
                    fragment_setting_connect_alexa.setVisibility(View.GONE);
                    fragment_setting_connect_google.setVisibility(View.GONE);
                    fragment_setting_connect_google_assistant.setVisibility(View.GONE);
                    fragment_setting_connect_remove.setVisibility(View.GONE);
                    fragment_setting_connect_wifipassword.setVisibility(View.VISIBLE);
                } else {
                    fragment_setting_connect_switch_wifi.setVisibility(View.GONE);
                    fragment_setting_connect_remote_network.setVisibility(View.GONE);
                    fragment_setting_connect_alexa.setVisibility(View.GONE);
                    fragment_setting_connect_google.setVisibility(View.GONE);
                    fragment_setting_connect_google_assistant.setVisibility(View.GONE);
                    fragment_setting_connect_wifipassword.setVisibility(View.GONE);
                    fragment_setting_connect_remove.setVisibility(View.GONE);
                }
            }
        } else {
            fragment_setting_connect_remote_network.setVisibility(View.GONE);
            fragment_setting_connect_switch_wifi.setVisibility(View.GONE);
            fragment_setting_connect_alexa.setVisibility(View.GONE);
            fragment_setting_connect_google.setVisibility(View.GONE);
            fragment_setting_connect_google_assistant.setVisibility(View.GONE);
            fragment_setting_connect_wifipassword.setVisibility(View.GONE);
            fragment_setting_connect_remove.setVisibility(View.GONE);
        }
    }

    /**
     * Copies each client from the P2P service whose serial differs from the selected client's.
     * When no client is selected, the inner check fails for every entry and the list ends empty.
     * Example: the service holds A, B and C with B selected, so the list becomes A, C.
     */
    private void initP2PList() {
        list_client = new ArrayList<>();
        List<P2PClient> lists = Global.getInstance().getP2PService().getList_client();
        for (int i = 0; i < lists.size(); i++) {
            if (Global.getInstance().getP2PClient(getContext()) != null) {
                // TextUtils.equals treats two null serials as equal, so a selected client with no
                // serial also filters out any listed client that lacks one.
                if (!TextUtils.equals(lists.get(i).getSn(), Global.getInstance().getP2PClient(getContext()).getSn())) {
                    list_client.add(lists.get(i));
                }
            }
        }
        // Hands the new list to the adapter; initAdapter must already have run, which onCreateView
        // ensures before onResume.
        deviceListAdapter.setDataAndUpdateUI(list_client);
    }

    /**
     * Sets up a vertical list with the list_divider drawable between rows, and the fragment itself
     * acts as the item-click callback.
     */
    private void initAdapter() {
        deviceListAdapter = new DeviceListAdapter(getContext(), list_client, this);
        fragment_setting_connect_select_device_list.setLayoutManager(new LinearLayoutManager(getContext()));
        fragment_setting_connect_select_device_list.setItemAnimator(new DefaultItemAnimator());
        MyDividerItemDecoration myDividerItemDecoration = new com.evrino.rollereye.CustomerView.MyDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        myDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        fragment_setting_connect_select_device_list.addItemDecoration(myDividerItemDecoration);
        fragment_setting_connect_select_device_list.setAdapter(deviceListAdapter);
    }

    /**
     * The picker appears only in P2P mode and only when the stored device database holds more than
     * one device. Example: two stored devices show it, one hides it. It counts stored devices, not
     * list_client.
     */
    private void initMode() {
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            if (new P2PClientHelper(getContext()).getDevices().size() > 1) {
                fragment_setting_connect_select_device.setVisibility(View.VISIBLE);
            } else {
                fragment_setting_connect_select_device.setVisibility(View.GONE);
            }
        } else {
            fragment_setting_connect_select_device.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the connected state only when a client exists and reports isConnected; a missing
     * client counts as disconnected.
     */
    private void initConnect() {
        if (Global.getInstance().getP2PClient(getContext()) != null) {
            if (Global.getInstance().getP2PClient(getContext()).isConnected()) {
                connected();
            } else {
                disConnect();
            }
        } else {
            disConnect();
        }
    }

    /**
     * Falls back to the NA string both when no client is selected and when the client has no
     * serial.
     */
    private void initSN() {
        if (Global.getInstance().getP2PClient(getContext()) != null) {
            if (Global.getInstance().getP2PClient(getContext()).getSn() != null) {
                fragment_setting_connect_current_device_sn.setText(Global.getInstance().getP2PClient(getContext()).getSn());
            } else {
                fragment_setting_connect_current_device_sn.setText(R.string.NA);
            }
        } else {
            fragment_setting_connect_current_device_sn.setText(R.string.NA);
        }
    }

    /**
     * Grey status text plus the status image, which connected() hides again, so the two methods
     * always leave the row in matching states.
     */
    private void disConnect() {
        fragment_setting_connect_connect_status_tv.setText(R.string.DisConnect);
        fragment_setting_connect_connect_status_tv.setTextColor(getResources().getColor(R.color.grey));
        fragment_setting_connect_connect_status_img.setVisibility(View.VISIBLE);
    }

    private void connected() {
        fragment_setting_connect_connect_status_tv.setText(R.string.Connected);
        fragment_setting_connect_connect_status_tv.setTextColor(getResources().getColor(R.color.blue_light));
        fragment_setting_connect_connect_status_img.setVisibility(View.GONE);
    }

    /**
     * Tags 32 and 33 only recompute the picker's visibility, tags 34 to 36 rerun the full refresh,
     * and other tags are ignored. This fragment posts tag 36 itself after an unbind or a device
     * switch, so its own post arrives here while it is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent bindEvent) {
        int what = bindEvent.getMessage().getTag();
        switch (what) {
            case 32:
            case 33:
                initMode();
                break;
            case 34:
            case 35:
            case 36:
                initDatas();
                break;
        }
    }

    /**
     * Order matters for rows the methods share. initMode sets the picker section first, then
     * initRemoteConfig decides the config rows last from the same Global state that initConnect
     * and initSN have just read.
     */
    private void initDatas() {
        initConnect();
        initSN();
        initMode();
        initP2PList();
        initRemoteConfig();
    }

    /**
     * Forwards to the host only while attached, because onDetach clears mListener.
     */
    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onConnectFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked at attach time, so a wrong host fails at once instead of on the
        // first callback.
        if (context instanceof OnConnectFragmentListener) {
            mListener = (OnConnectFragmentListener) context;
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
     * A single Intent is created up front, and each case that launches a screen sets its target
     * class.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.fragment_setting_connect_connect_status_ry:
                // Casts the host to SettingActivity, so any other host would throw here. Tapping
                // the status row opens the guide only when not connected; when connected, the tap
                // does nothing.
                if (!((SettingActivity) getActivity()).isConnected()) {
                    intent.setClass(getContext(), GuideConDevActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.fragment_setting_connect_switch_wifi:
                intent.setClass(getContext(), WiFiSwitchActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_setting_connect_change_wifi_pwd:
                intent.setClass(getContext(), WiFiPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_setting_connect_alexa_cus_config:
                // Skill ids 1 and 2 are matched against the server's skill list inside querySkill.
                querySkill(1);
                break;
            case R.id.fragment_setting_connect_google_config:
                querySkill(2);
                break;
            case R.id.fragment_setting_connect_google_assistant_config:
                // Unlike the two rows above, this one opens the login screen directly with a fixed
                // URL and type, without asking the server for status.
                intent.putExtra("param_url", "https://madeby.google.com/home-app/?deeplink=setup%2Fha_linking%3Fagent_id%3Dscout-smart-home");
                intent.setClass(getContext(), ThirdPartLoginActivity.class);
                intent.putExtra("param_type", CommonConstant.GOOGLE_HOME);
                startActivity(intent);
                break;
            case R.id.fragment_setting_connect_remote_network:
                // Does not open the config screen directly. It sends a socket request, and
                // WiFiConfigActivity opens only when the reply is handled in Event(IoMessage).
                checkUserPermission();
                break;
            case R.id.fragment_setting_connect_remove:
                // With no selected client there is nothing to unbind, so the click is dropped
                // before any dialog appears.
                if (Global.getInstance().getP2PClient(getContext()) == null) {
                    return;
                }
                // Yes sends the unbind request with the login token and the selected client's
                // serial; No only closes the dialog.
                myCustomerDialog(getString(R.string.setting_connect_remove_scout_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadingDialog.autoShow();
                        Global.getInstance().getHttpServices().getServerServiceAPI().unbind(Global.getInstance().getToken(getContext()), Global.getInstance().getP2PClient(getContext()).getSn())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<NormalBean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        // Stored so that onPause can cancel this request.
                                        mDisposable = d;
                                    }

                                    @Override
                                    public void onNext(NormalBean normalBean) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        Log.i(TAG, new Gson().toJson(normalBean));
                                        // On the success code, local state is cleaned up through
                                        // unbindP2PClinet; otherwise the server's message is
                                        // shown. Either way, the confirmation dialog closes only
                                        // after the response.
                                        if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                            // Reads the selected client again at response time,
                                            // not at click time.
                                            unbindP2PClinet(Global.getInstance().getP2PClient(getContext()));
                                            Snackbar.make(view, getString(R.string.remove_success), Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            Snackbar.make(view, normalBean.getMsg(), Snackbar.LENGTH_SHORT).show();
                                        }
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
        }
    }

    /**
     * Makes the first remaining device the new selection and saves its serial as the default. It
     * then deletes the stored user record and the service entry for the removed device's UID,
     * clears the selection when no other device exists, and posts tag 36 with the removed serial.
     * Example: with list_client [A, C] after unbinding B, A becomes selected; with an empty list,
     * the global client becomes null.
     */
    private void unbindP2PClinet(P2PClient p2PClient) {
        if (list_client.size() > 0) {
            P2PClient mClient = list_client.get(0);
            Global.getInstance().setP2PClient(mClient);
            SharedPreferenceData.setDefaultP2PClient(getContext(), mClient.getSn());
        }
        new UserHelper(getContext()).DeleteUser(p2PClient.getUID(), Global.getInstance().getUsername());
        Global.getInstance().getP2PService().removeClientByUid(p2PClient.getUID());
        if (list_client.size() == 0) {
            Global.getInstance().setP2PClient(null);
        }
        // Every registered subscriber receives tag 36; in this fragment it triggers initDatas,
        // which rebuilds the list without the removed device.
        EventBus.getDefault().post(new ConnectMessageEvent(new ConnectMessageEvent.Message(36, p2PClient.getSn())));
    }

    /**
     * Fetches the skill list with the login token and acts on each entry whose id equals the
     * requested one. Status 0 opens the login screen, and any other status opens the done screen;
     * both get the entry's URL and a type constant for id 1 or 2. On a non-success code or no
     * matching entry, only the loader closes.
     */
    private void querySkill(final int id) {
        loadingDialog.show();
        Global.getInstance().getHttpServices().getServerServiceAPI().querySkills(Global.getInstance().getToken(getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QuerySkillBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(QuerySkillBean querySkillBean) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, new Gson().toJson(querySkillBean));
                        if (querySkillBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            List<QuerySkillBean.DataBean> mDataBeans = querySkillBean.getData();
                            // One Intent is shared across the loop, so duplicate ids in the
                            // response would each start an activity with the latest extras.
                            Intent intent = new Intent();
                            for (int i = 0; i < mDataBeans.size(); i++) {
                                QuerySkillBean.DataBean mDataBean = mDataBeans.get(i);
                                if (mDataBean.getId() == id) {
                                    int status = mDataBean.getStatus();
                                    intent.putExtra("param_url", mDataBean.getUrl());
                                    if (status == 0) {
                                        intent.setClass(getContext(), ThirdPartLoginActivity.class);
                                    } else {
                                        intent.setClass(getContext(), ThirdPartDoneActivity.class);
                                    }
                                    if (id == 1) {
                                        intent.putExtra("param_type", CommonConstant.AMAZON_ALEXA_CUSTOM);
                                    } else if (id == 2) {
                                        intent.putExtra("param_type", CommonConstant.GOOGLE_HOME);
                                    }
                                    startActivity(intent);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // Network or parse failures surface as a snackbar showing the exception's
                        // message.
                        Snackbar.make(view, e.getMessage(), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Callback the host must provide; the fragment calls it only from onButtonPressed.
     */
    public static interface OnConnectFragmentListener {
        void onConnectFragment();
    }

    /**
     * The loader stays up for a fixed two seconds from a timer, not until any work finishes. The
     * position indexes list_client, which is the list last given to the adapter.
     */
    @Override
    public void onItemClick(View view, int position) {
        loadingDialog.autoShow();
        Observable.timer(2L, TimeUnit.SECONDS).
                subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        loadingDialog.dismiss();
                    }
                });
        P2PClient p2PClient = list_client.get(position);

        if (Global.getInstance().getP2PClient(getContext()) != null) {
            // Compares by reference. Tapping the object that is already selected does nothing, and
            // so does any tap while no client is selected at all.
            if (Global.getInstance().getP2PClient(getContext()) != p2PClient) {
                Global.getInstance().setP2PClient(p2PClient);
                SharedPreferenceData.setDefaultP2PClient(getContext(), p2PClient.getSn());
                // Tag 36 makes this fragment refresh, so the new selection drops out of the list
                // and the previous one appears in it.
                EventBus.getDefault().post(new ConnectMessageEvent(new ConnectMessageEvent.Message(36, p2PClient.getSn())));
            }
        }
    }

    /**
     * With GPS on, it opens WiFiConfigActivity at once. Otherwise a dialog's OK button opens the
     * system location settings with request code 4884, and onActivityResult picks up the flow from
     * there.
     */
    private void checkGPS() {
        lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent();
            intent.setClass(getContext(), WiFiConfigActivity.class);
            startActivity(intent);
        } else {
            myCustomerDialog(getString(R.string.setting_open_gps), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 4884);
                }
            }, null, null).show();
        }
    }

    /**
     * Acts only while the socket is connected, and otherwise does nothing with no feedback. It
     * sends the DEVICE_SN command with the logged-in user id so the device can report which user
     * it belongs to.
     */
    private void checkUserPermission() {
        if (Global.getInstance().getSocketServices().isConnect()) {
            RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_SN;
            JSONObject body = new JSONObject();
            try {
                body.put("userID", Global.getInstance().getUser_id());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String string = command.to_JSONstring(body);
            Global.getInstance().getSocketServices().send(string);
        }
    }

    /**
     * RxPermissions emits one Boolean that is true only when both location permissions are
     * granted. On API N_MR1 and above, GPS must also be on before the config screen opens; older
     * versions open it directly.
     */
    private void initPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        rxPermissions
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                checkGPS();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), WiFiConfigActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            // A denial only explains the situation in a dialog; no retry is
                            // offered.
                            myCustomerDialog(getString(R.string.setting_close_location), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, null).show();
                        }
                    }
                });
    }

    /**
     * Handles only socket messages, and only those whose id is 1001. A body without userID, or
     * with a userID equal to the local one or empty, syncs time and zone and then opens
     * WiFiConfigActivity; any other userID shows a no-authorization dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage message) {
        if (message.getType() == IoMessage.SOCKET_TYPE) {
            String body = message.getBody();
            Log.i(TAG, body);
            try {
                JSONObject mJSONObject = new JSONObject(body);
                int id = mJSONObject.getInt("id");
                if (id == 1001) {
                    // opt returns null when the key is absent, which sends that case to the else
                    // branch.
                    if (mJSONObject.getJSONObject("body").opt("userID") != null) {
                        Log.i(TAG, "local userID:" + Global.getInstance().getUser_id() + ", Device userID:" + mJSONObject.getJSONObject("body").opt("userID"));
                        if (mJSONObject.getJSONObject("body").get("userID").equals(Global.getInstance().getUser_id()) || mJSONObject.getJSONObject("body").get("userID").equals("")) {
                            CommonUtils.symTimeAndZone(null, true, null);
                            Intent intent = new Intent();
                            intent.setClass(getContext(), WiFiConfigActivity.class);
                            startActivity(intent);
                        } else {
                            myCustomerDialog(getString(R.string.remote_wifi_config_no_user_auth), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null).show();
                        }
                    } else {
                        CommonUtils.symTimeAndZone(null, true, null);
                        Intent intent = new Intent();
                        intent.setClass(getContext(), WiFiConfigActivity.class);
                        startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after the return from the location settings opened by checkGPS, and uses the
     * LocationManager that checkGPS stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4884) {
            // Checks GPS again after the user comes back; if it is still off, the flow stops with
            // a dialog instead of opening the settings again.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WiFiConfigActivity.class);
                startActivity(intent);
            } else {
                myCustomerDialog(getString(R.string.setting_close_gps), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null, null).show();
            }
        }

    }
}
