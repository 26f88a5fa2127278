/*
 * Shows and edits the account's cloud-service flag and the connected device's push-notification
 * settings, and offers to delete pushed messages or cloud videos. Each resume, initData either
 * loads both settings from the server through two parallel requests and sets the switches, or
 * clears and locks every switch when the connection mode is not P2P. A user tap on a switch first
 * toggles it, which fires its checked-change listener to show or hide dependent layouts, and only
 * then reaches onClick, which sends the new state to the server. Programmatic setChecked calls
 * fire only the checked-change listeners, so filling the switches from server data sends no
 * requests. SN, taken from the P2P client, gates every notification request, and mDisposable holds
 * whichever subscription started last so onPause can dispose it.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.QueryPushMessageSettingBean;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.CloudService.CloudSubscriptionActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingCloudFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Host activity callback, set in onAttach and cleared in onDetach; onButtonPressed skips the
     * call while it is null.
     */
    private OnFragmentInteractionListener mListener;
    private View view;
    private LinearLayout fragment_setting_notification_layout, fragment_cloud_notification_layout;
    private Switch fragment_setting_notification_onoff_switch, fragment_setting_notification_app_switch, fragment_setting_notification_email_switch,
            fragment_cloud_switch;
    private RelativeLayout fragment_setting_notification_format, fragment_setting_system_cloud, fragment_setting_system_cloud_service,
            fragment_system_delete_cloud_video, fragment_cloud_onoff_layout;
    /**
     * Filled inside the zip function in initData and read afterwards by that chain's onNext on the
     * main thread.
     */
    private UserBean myUserBean;
    /**
     * Filled together with myUserBean; its list is searched for the entry whose serial matches SN.
     */
    private QueryPushMessageSettingBean myQueryPushMessageSettingBean;
    private String TAG = "SettingCloudFragment";
    /**
     * Each request overwrites this in onSubscribe, so onPause disposes only the subscription
     * started most recently.
     */
    private Disposable mDisposable;
    /**
     * Device serial from the P2P client; it stays null until initData finds a client, and while
     * null no notification settings are sent.
     */
    private String SN = null;

    public SettingCloudFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; the fragment needs no bundle state.
     */
    public static SettingCloudFragment newInstance() {
        SettingCloudFragment fragment = new SettingCloudFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_setting_cloudy, container, false);
        // initView must run before initEvent, because initEvent attaches listeners to the views
        // that initView looks up.
        initView();
        initEvent();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws when the same subscriber registers twice, so the check keeps repeated
        // resumes from failing.
        if (!EventBus.getDefault().isRegistered(this)) {//加上判断
            EventBus.getDefault().register(this);
        }
        // Reloads on every resume so the switches follow any connection-mode change made while the
        // fragment was hidden.
        initData();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the register in onResume, so events are only delivered
        // while the fragment is visible.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Stops the latest in-flight request so its callbacks do not touch views after the
        // fragment leaves the screen.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        Log.i(TAG, "onPause");

    }

    /**
     * Splits the work in two: checked-change listeners only change local visibility, while click
     * listeners (this class's onClick) send requests.
     */
    private void initEvent() {
        // Showing the cloud notification layout follows the switch both for taps and for
        // setChecked calls from server data or reverts.
        fragment_cloud_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    fragment_cloud_notification_layout.setVisibility(View.VISIBLE);
                } else {
                    fragment_cloud_notification_layout.setVisibility(View.GONE);
                }
            }
        });
        // Hides the per-channel switches whenever the master notification switch goes off,
        // including the setChecked(false) calls made below.
        fragment_setting_notification_onoff_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    fragment_setting_notification_layout.setVisibility(View.VISIBLE);
                } else {
                    fragment_setting_notification_layout.setVisibility(View.GONE);
                }
            }
        });
        // Keeps the master switch consistent with its channels; for example, turning app off while
        // email is already off turns the master off and hides the layout.
        fragment_setting_notification_app_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calling setChecked on the master does not trigger onClick, so this correction
                // sends no extra request.
                if (isChecked == false && fragment_setting_notification_email_switch.isChecked() == false) {
                    fragment_setting_notification_onoff_switch.setChecked(false);
                    fragment_setting_notification_layout.setVisibility(View.GONE);
                }
            }
        });
        // Mirror of the app-switch rule: the master goes off only when both channels end up off.
        fragment_setting_notification_email_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == false && fragment_setting_notification_app_switch.isChecked() == false) {
                    fragment_setting_notification_onoff_switch.setChecked(false);
                    fragment_setting_notification_layout.setVisibility(View.GONE);
                }
            }
        });

        // All remaining handling goes to onClick, which switches on the view id.
        fragment_setting_notification_app_switch.setOnClickListener(this);
        fragment_setting_notification_onoff_switch.setOnClickListener(this);
        fragment_setting_notification_email_switch.setOnClickListener(this);
        fragment_setting_notification_format.setOnClickListener(this);
        fragment_setting_system_cloud_service.setOnClickListener(this);
        fragment_system_delete_cloud_video.setOnClickListener(this);
        fragment_cloud_switch.setOnClickListener(this);
    }

    /**
     * Sends the cloud switch state as an integer flag, 1 for on and 0 for off.
     */
    private void setCloudService() {
        int SwitchFlag = 0;
        if (fragment_cloud_switch.isChecked())
            SwitchFlag = 1;
        // Captured before the request so either failure path can put the switch back to the state
        // it had before the tap.
        final boolean requested = fragment_cloud_switch.isChecked();


        // Shown before subscribing; both onNext and onError dismiss it.
        loadingDialog.show();
        Global.getInstance().getHttpServices().getServerServiceAPI().cloudServiceSettings(Global.getInstance().getToken(getContext()), SwitchFlag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NormalBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;

                    }

                    @Override
                    public void onNext(NormalBean value) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, String.valueOf(value.getMsg()));
                        // On a non-success code the switch is reverted; for example, if the user
                        // switched on (requested true) and the server refuses, the switch goes
                        // back off, the cloud layout hides, and the server message is shown.
                        if (value.getCode() != ServerConstent.CODE_SUCCESS) {
                            fragment_cloud_switch.setChecked(!requested);
                            Snackbar.make(view, value.getMsg(), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // A transport failure reverts the switch the same way but shows no
                        // message.
                        fragment_cloud_switch.setChecked(!requested);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Does nothing without a device serial, because the request is keyed by SN; onClick shows a
     * message instead for the master switch.
     */
    private void setNotificationConfig() {
        if (SN != null) {

            loadingDialog.show();
            // Both channels are sent together as 1 or 0 from the switches' current state, so one
            // tap on either channel also resends the other.
            int appPush = 0;
            if (fragment_setting_notification_app_switch.isChecked())
                appPush = 1;
            int emailPush = 0;
            if (fragment_setting_notification_email_switch.isChecked())
                emailPush = 1;

            Global.getInstance().getHttpServices().getServerServiceAPI().pushMsgSettings(Global.getInstance().getToken(getContext()), SN, appPush, emailPush)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NormalBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable = d;
                        }

                        // Only the dialog is dismissed here; the response code is not inspected,
                        // so the switches keep the state the user set.
                        @Override
                        public void onNext(NormalBean value) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Log.i(TAG, String.valueOf(e.getMessage()));
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }

    }

    /**
     * Runs on the main thread because initData touches views; tags 32 and 33 trigger a full reload
     * and all other tags are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent messageEvent) {
        int Tag = messageEvent.getMessage().getTag();
        switch (Tag) {

            case 32:
            case 33:
                initData();
        }
    }

    //initData() Connected to the device to check the PushMessageSetting cloudService
    private void initData() {
        // Only the P2P mode enables the controls and loads settings; every other mode takes the
        // else branch and locks them.
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            fragment_setting_notification_onoff_switch.setClickable(true);
            fragment_setting_notification_app_switch.setClickable(true);
            fragment_setting_notification_email_switch.setClickable(true);
            fragment_cloud_switch.setClickable(true);
            fragment_setting_notification_format.setVisibility(View.VISIBLE);
            fragment_cloud_onoff_layout.setVisibility(View.VISIBLE);
            Log.i(TAG, "fragment_setting_notification_onoff_switch" + fragment_setting_notification_onoff_switch.isClickable());

            // When no client exists SN keeps whatever value it had before, possibly null.
            if (Global.getInstance().getP2PClient(getContext()) != null) {
                SN = Global.getInstance().getP2PClient(getContext()).getSn();
                Log.i(TAG, SN);
            }
            // autoShow is used here, whereas the click-driven requests call show.
            loadingDialog.autoShow();
            Observable<UserBean> queryInfo = Global.getInstance().getHttpServices().getServerServiceAPI().queryInfo(Global.getInstance().getToken(getContext()));
            // Both requests run on the io scheduler; zip waits until each has emitted once before
            // calling its function.
            Observable<QueryPushMessageSettingBean> queryPushMsgSettings = Global.getInstance().getHttpServices().getServerServiceAPI().queryPushMsgSettings(Global.getInstance().getToken(getContext())).subscribeOn(Schedulers.io());

            // The combining function stores both results in fields and returns a placeholder
            // object, so onNext reads the fields instead of its argument.
            Observable.zip(queryInfo.subscribeOn(Schedulers.io()), queryPushMsgSettings, new BiFunction<UserBean, QueryPushMessageSettingBean, Object>() {
                @Override
                public Object apply(UserBean userBean, QueryPushMessageSettingBean queryPushMessageSettingBean) throws Exception {
                    myUserBean = userBean;
                    myQueryPushMessageSettingBean = queryPushMessageSettingBean;
                    return new Object();
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(Object value) {

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                Log.i(TAG, "loadingDialog.dismiss");
                            }
                            // The cloud switch is only changed on a success code; otherwise it
                            // keeps its current state. A cloud value of 1 turns it on, and any
                            // other value turns it off.
                            if (myUserBean != null) {
                                if (myUserBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                    Log.i(TAG, new Gson().toJson(myUserBean));
                                    if (myUserBean.getData().getCloud() == 1) {
                                        fragment_cloud_switch.setChecked(true);
                                        fragment_cloud_notification_layout.setVisibility(View.VISIBLE);
                                    } else {
                                        fragment_cloud_switch.setChecked(false);
                                        fragment_cloud_notification_layout.setVisibility(View.GONE);
                                    }
                                }
                            }
                            if (myQueryPushMessageSettingBean != null) {
                                Log.i(TAG, new Gson().toJson(myQueryPushMessageSettingBean));
                                // Walks every entry and applies only the ones whose serial equals
                                // SN; with a null SN nothing matches.
                                for (int i = 0; i < myQueryPushMessageSettingBean.getData().size(); i++) {
                                    if (SN != null && SN.equals(myQueryPushMessageSettingBean.getData().get(i).getSn())) {
                                        // The master switch is turned on when either channel is 1
                                        // but never turned off here; for appPush 0 and emailPush 1
                                        // the result is app off, email on, master on. Turning app
                                        // off can briefly switch the master off through the app
                                        // listener before the email branch turns it back on.
                                        if (myQueryPushMessageSettingBean.getData().get(i).getAppPush() == 1) {
                                            fragment_setting_notification_app_switch.setChecked(true);
                                            fragment_setting_notification_onoff_switch.setChecked(true);
                                        } else {
                                            fragment_setting_notification_app_switch.setChecked(false);
                                        }
                                        if (myQueryPushMessageSettingBean.getData().get(i).getEmailPush() == 1) {
                                            fragment_setting_notification_email_switch.setChecked(true);
                                            fragment_setting_notification_onoff_switch.setChecked(true);
                                        } else {
                                            fragment_setting_notification_email_switch.setChecked(false);
                                        }
                                    }
                                }
                            }
                        }

                        // If either request fails, zip reports one error and no switch is updated
                        // from the server.
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } else {
            // Clearing the switches fires their checked-change listeners, which also hide the
            // dependent layouts; setting clickable false then stops taps until a P2P reload
            // enables them again.
            fragment_setting_notification_app_switch.setChecked(false);
            fragment_setting_notification_email_switch.setChecked(false);
            fragment_setting_notification_onoff_switch.setChecked(false);
            fragment_setting_notification_email_switch.setClickable(false);
            fragment_setting_notification_app_switch.setClickable(false);
            fragment_setting_notification_onoff_switch.setClickable(false);
            fragment_setting_notification_format.setVisibility(View.GONE);
            fragment_setting_notification_layout.setVisibility(View.GONE);

            fragment_cloud_switch.setChecked(false);
            fragment_cloud_switch.setClickable(false);
            fragment_cloud_onoff_layout.setVisibility(View.GONE);
            Log.i(TAG, "fragment_setting_notification_onoff_switch" + fragment_setting_notification_onoff_switch.isClickable());
        }
    }

    /**
     * Looks up every view the listeners and initData use; loadingDialog is created here against
     * the current context.
     */
    private void initView() {
        fragment_setting_notification_layout = view.findViewById(R.id.fragment_setting_notification_layout);
        fragment_setting_notification_onoff_switch = view.findViewById(R.id.fragment_setting_notification_onoff_switch);
        fragment_setting_notification_app_switch = view.findViewById(R.id.fragment_setting_notification_app_switch);
        fragment_setting_notification_email_switch = view.findViewById(R.id.fragment_setting_notification_email_switch);
        fragment_cloud_switch = view.findViewById(R.id.fragment_cloud_switch);
        fragment_cloud_notification_layout = view.findViewById(R.id.fragment_cloud_notification_layout);


        fragment_setting_notification_format = view.findViewById(R.id.fragment_setting_notification_format);
        fragment_setting_system_cloud_service = view.findViewById(R.id.fragment_setting_system_cloud_service);
        fragment_system_delete_cloud_video = view.findViewById(R.id.fragment_system_delete_cloud_video);
        fragment_cloud_onoff_layout = view.findViewById(R.id.fragment_cloud_onoff_layout);
        loadingDialog = new LoadingDialog(getContext());
    }

    /**
     * Forwards the uri to the host when one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the interaction interface; otherwise attaching fails
        // at once with a RuntimeException naming the context.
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
     * By the time this runs, a tapped switch has already changed state, so isChecked reads the
     * value the user just chose.
     */
    @Override
    public void onClick(View v) {
        // Only the subscription branch uses this intent.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.fragment_setting_notification_onoff_switch:
                // Without a device serial nothing is sent, and the switch keeps the state the tap
                // gave it.
                if (SN == null) {
                    Snackbar.make(view, getString(R.string.setting_cloud_no_device), Snackbar.LENGTH_SHORT).show();
                } else {
                    // The master switch sets both channels; for example, switching it on gives app
                    // 1 and email 1 in the request that follows.
                    if (fragment_setting_notification_onoff_switch.isChecked()) {
                        fragment_setting_notification_app_switch.setChecked(true);
                        fragment_setting_notification_email_switch.setChecked(true);
                    } else {
                        fragment_setting_notification_app_switch.setChecked(false);
                        fragment_setting_notification_email_switch.setChecked(false);
                    }

                    // Called after both channel switches are set so the request carries the
                    // cascaded values.
                    setNotificationConfig();
                }


                break;

            // Either channel sends the pair as it now stands; if both end up off, the listeners
            // have already turned the master off.
            case R.id.fragment_setting_notification_app_switch:
            case R.id.fragment_setting_notification_email_switch:
                setNotificationConfig();
                break;
            case R.id.fragment_setting_notification_format:
                // Deletion happens only after the user confirms in the dialog; the negative button
                // just closes it.
                myCustomerDialog(getString(R.string.setting_notification_format_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        loadingDialog.show();
                        Global.getInstance().getHttpServices().getServerServiceAPI().deleteAllPushMessage(Global.getInstance().getToken(getContext()))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<NormalBean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        mDisposable = d;
                                    }

                                    @Override
                                    public void onNext(NormalBean value) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        Log.i(TAG, new Gson().toJson(value));
                                        // On success the locally stored messages are deleted as
                                        // well, so the local list matches the server.
                                        if (value.getCode() == ServerConstent.CODE_SUCCESS) {
                                            MessageHelper messageHelper = new MessageHelper(getContext());
                                            messageHelper.deleteAllUserMessage();
                                            Snackbar.make(view, getString(R.string.delete_success), Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            Snackbar.make(view, value.getMsg(), Snackbar.LENGTH_SHORT).show();
                                        }

                                        // The confirm dialog stays open until the response arrives
                                        // and is closed on success and failure alike.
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
            case R.id.fragment_system_delete_cloud_video:
                // Same confirm-then-request flow as message deletion, but no local data is cleared
                // on success.
                myCustomerDialog(getString(R.string.setting_system_remove_cloud_video_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        loadingDialog.show();
                        Global.getInstance().getHttpServices().getServerServiceAPI().deleteAllVideos(Global.getInstance().getToken(getContext()))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<NormalBean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        mDisposable = d;
                                    }

                                    @Override
                                    public void onNext(NormalBean value) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        if (value.getCode() == ServerConstent.CODE_SUCCESS) {
                                            Snackbar.make(view, getString(R.string.delete_success), Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            Snackbar.make(view, value.getMsg(), Snackbar.LENGTH_SHORT).show();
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
            case R.id.fragment_setting_system_cloud_service:
                // Opens the subscription screen; no request is made from this fragment.
                intent.setClass(getContext(), CloudSubscriptionActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_cloud_switch:
                // The cloud switch has already toggled, so setCloudService sends the new state and
                // reverts it if the request fails.
                setCloudService();
                break;
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this, and onButtonPressed forwards a uri
     * through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
