/*
 * A settings screen for account privacy that shows and changes two-step sign-in, removes the
 * authenticator-app binding and deletes the account. Each change goes through the HTTP service API
 * obtained from Global. Requests run on the io scheduler and their results arrive on the main
 * thread. EventBus is registered in onResume and unregistered in onPause, so connection events
 * only reach a visible screen. Every subscription is added to mDisposables, which is cleared in
 * onDestroyView. mDisposable keeps only the latest subscription and is disposed in onPause. The
 * views must be bound in onCreateView before onResume, because initServerData and all the click
 * handlers use them.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;
import com.evrino.rollereye.UI.Activity.Setting.TwoSetpAuthActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingSecrecyFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag used for the server replies printed by initServerData and setTFA.
     */
    private String TAG = "SettingSecrecyFragment";
    private View view;
    private Switch fragment_secrecy_2_step_switch;
    private RelativeLayout fragment_secrecy_2_step_authenticator_layout;
    private RelativeLayout fragment_secrecy_2_step_layout;
    private ImageView fragment_secrecy_2_step_authenticator_lock;
    private RelativeLayout fragment_secrecy_remove_account;
    /**
     * Holds only the most recent subscription, because each onSubscribe overwrites it. onPause can
     * therefore cancel just that request, while earlier ones stay in mDisposables until the view
     * is destroyed.
     */
    private Disposable mDisposable;
    /**
     * Collects every request's Disposable. clear() disposes them all but leaves the container
     * usable, so requests made after the view is recreated can still be added.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    private P2PClient p2PClient;
    /**
     * Factory method creating a new instance of this fragment.
     *
     * @return A new instance of fragment SettingSecrecyFragment.
     */
    public static SettingSecrecyFragment newInstance() {
        // Attaches an empty argument Bundle, so getArguments() returns a non-null Bundle for
        // instances built here.
        SettingSecrecyFragment fragment = new SettingSecrecyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingSecrecyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_setting_secrecy, container, false);
        // initView must run before initEvent, because initEvent attaches listeners to the fields
        // that initView assigns.
        initView();
        initEvent();
        return view;
    }
    private void initEvent(){
        // Keeps the authenticator row in step with the switch. This listener also fires on
        // programmatic setChecked calls, so server-driven and reverted states show or hide the row
        // as well.
        fragment_secrecy_2_step_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    fragment_secrecy_2_step_authenticator_layout.setVisibility(View.VISIBLE);
                }else {
                    fragment_secrecy_2_step_authenticator_layout.setVisibility(View.GONE);
                }
            }
        });
        // A click reaches onClick and then setTFA, so only a user tap sends a request. setChecked
        // from code changes the state without a click and never calls setTFA.
        fragment_secrecy_2_step_switch.setOnClickListener(this);
        fragment_secrecy_remove_account.setOnClickListener(this);
        fragment_secrecy_2_step_authenticator_layout.setOnClickListener(this);
        fragment_secrecy_2_step_authenticator_lock.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any request still running so that no callback touches views that are gone. The
        // callbacks otherwise write to the switch, the lock icon and the loading dialog.
        mDisposables.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent event) {
        // Dispatches on the message tag. Tags 32 and 33 reload the server state, which re-reads
        // the connect mode. Tags 35 and 36 refresh the client only under the condition below.
        // Other tags are ignored.
        switch (event.getMessage().getTag()) {
            case 32:
            case 33:{
                initServerData();
                break;
            }
            case 35:
            case 36:{
                // The client is refreshed when the event body matches the default P2P client saved
                // in shared preferences, or when the app is in Wi-Fi Direct mode regardless of the
                // body.
                if (event.getMessage().getBody().equals(SharedPreferenceData.getDefaultP2PClient(getContext()))||
                        Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT){
                    initP2PClient();
                    initScoutData();
                }
                break;
            }

        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage event) {
        if (event.getType() == IoMessage.P2P_TYPE) {
            try {
                // A P2P-type body that is not valid JSON, or that has no integer "id", throws
                // JSONException, which is caught and printed. Messages of other types are not
                // parsed.
                JSONObject transferDataJson = new JSONObject(event.getBody());
                transferDataJson.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber is registered twice, so the isRegistered check
        // lets onResume run repeatedly without failing.
        if (!EventBus.getDefault().isRegistered(this)) {//加上判断
            EventBus.getDefault().register(this);
        }
        // Runs on every resume, so coming back from TwoSetpAuthActivity fetches the switch and
        // lock state again.
        initP2PClient();
        initServerData();
    }
    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Disposes only the latest request. Earlier ones still in flight are cancelled later, by
        // mDisposables.clear() in onDestroyView.
        if (mDisposable!= null){
            mDisposable.dispose();
        }
    }
    protected void initP2PClient() {
        // Assigns the client while holding the fragment's monitor, so any other block synchronized
        // on this fragment sees a complete assignment.
        synchronized (this) {
            p2PClient = Global.getInstance().getP2PClient(getContext());
        }
    }
    private void initServerData(){
        // The two-step section is only shown, and the server only queried, in P2P connect mode. In
        // every other mode the section is hidden and the switch is forced off and made
        // unclickable.
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P ){
            fragment_secrecy_2_step_layout.setVisibility(View.VISIBLE);
            fragment_secrecy_2_step_switch.setClickable(true);
            loadingDialog.autoShow();
            Global.getInstance().getHttpServices().getServerServiceAPI().queryInfo(Global.getInstance().getToken(getContext()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UserBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Both stored so that onPause can cancel this query and onDestroyView
                            // can clear it with the rest.
                            mDisposable = d;
                            mDisposables.add(d);
                        }

                        @Override
                        public void onNext(UserBean normalBean) {
                            Log.i(TAG,new Gson().toJson(normalBean));
                            loadingDialog.dismiss();
                            // Only a success code updates the screen, and the loading dialog is
                            // dismissed either way. A tfa value of 1 turns the switch on. Any
                            // other value, 0 for example, turns it off, and the checked-change
                            // listener then hides the authenticator row.
                            if (normalBean.getCode() == ServerConstent.CODE_SUCCESS){
                                if (normalBean.getData().getTfa() == 1){
                                    fragment_secrecy_2_step_switch.setChecked(true);
                                }else {
                                    fragment_secrecy_2_step_switch.setChecked(false);
                                }
                                // A totp value of 1 shows the lock icon, and tapping that icon
                                // starts deleteTotp. Any other value hides it.
                                if (normalBean.getData().getTotp() == 1){
                                    fragment_secrecy_2_step_authenticator_lock.setVisibility(View.VISIBLE);
                                }else {
                                    fragment_secrecy_2_step_authenticator_lock.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a failed query only the dialog is closed. The switch and lock
                            // keep whatever state they had before.
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }else{
            fragment_secrecy_2_step_layout.setVisibility(View.GONE);
            // Forcing the switch off also runs the checked-change listener, which hides the
            // authenticator row.
            fragment_secrecy_2_step_switch.setChecked(false);
            fragment_secrecy_2_step_switch.setClickable(false);
        }
    }
    private void initScoutData(){

    }
    private void initView() {
        // The loading dialog is created here, before initServerData or any click handler can show
        // it.
        loadingDialog = new LoadingDialog(getContext());
        fragment_secrecy_2_step_switch = view.findViewById(R.id.fragment_secrecy_2_step_switch);
        fragment_secrecy_2_step_authenticator_layout=view.findViewById(R.id.fragment_secrecy_2_step_authenticator_layout);
        fragment_secrecy_2_step_layout=view.findViewById(R.id.fragment_secrecy_2_step_layout);
        fragment_secrecy_2_step_authenticator_lock=view.findViewById(R.id.fragment_secrecy_2_step_authenticator_lock);
        fragment_secrecy_remove_account=view.findViewById(R.id.fragment_secrecy_remove_account);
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
    public void onClick(View v) {
        // Routes taps by view id. The switch case is reached only after the Switch has already
        // toggled itself, which setTFA relies on.
        switch (v.getId()){
            case R.id.fragment_secrecy_remove_account:{
                deleteAccount();
                break;
            }
            case R.id.fragment_secrecy_2_step_authenticator_layout:{
                Intent intent = new Intent();
                intent.setClass(getContext(),TwoSetpAuthActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.fragment_secrecy_2_step_authenticator_lock:{
                deleteTotp();
                break;
            }
            case R.id.fragment_secrecy_2_step_switch:{
                setTFA();
                break;
            }
        }
    }
    private void deleteAccount(){
        // Asks for confirmation first. The delete request is sent only from the positive button,
        // and the negative button just closes the dialog.
        myCustomerDialog(getString(R.string.setting_secrecy_delete_account_tips)
                , getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadingDialog.show();
                        // Sends the stored token to the account deletion endpoint. Its callbacks
                        // check loadingDialog for null before dismissing it.
                        Global.getInstance().getHttpServices().getServerServiceAPI().deleteAccount(Global.getInstance().getToken(getContext()))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<NormalBean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        mDisposable = d;
                                        mDisposables.add(d);
                                    }

                                    @Override
                                    public void onNext(NormalBean normalBean) {
                                        if (loadingDialog!= null){
                                            loadingDialog.dismiss();
                                        }
                                        // On success the local session is torn down. The account
                                        // is unbound in the application, stored user info is
                                        // destroyed, server sync is turned off and all P2P clients
                                        // are removed. LaunchActivity is then opened, and
                                        // finishAffinity closes this activity and those below it
                                        // in the task, so Back cannot return to a signed-in
                                        // screen.
                                        if (normalBean.getCode() == ServerConstent.CODE_SUCCESS){
                                            Intent intent = new Intent();
                                            //加入是否绑定账号，即登录过的变量
                                            ((RollerEyeApplication) getActivity().getApplication()).unbindAccount();
                                            Global.getInstance().destroyUserInfo(getContext());
                                            Global.getInstance().setSynServer(false);
                                            Global.getInstance().getP2PService().removeAllClients();
                                            intent.setClass(getContext(), LaunchActivity.class);
                                            startActivity(intent);
                                            getActivity().finishAffinity();
                                        }
                                    }

                                    // A network error only closes the loading dialog. No local
                                    // data is cleared and the user stays on this screen.
                                    @Override
                                    public void onError(Throwable e) {
                                        if (loadingDialog!= null){
                                            loadingDialog.dismiss();
                                        }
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


    }
    private void deleteTotp(){
        // Confirms before removing the authenticator binding. OK sends deleteTOTP with the stored
        // token, and Cancel only closes the dialog.
        myCustomerDialog(getString(R.string.setting_secrecy_2_step_auth_delete_totp)
                , getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadingDialog.show();
                        Global.getInstance().getHttpServices().getServerServiceAPI().deleteTOTP(Global.getInstance().getToken(getContext()))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<NormalBean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        mDisposable = d;
                                        mDisposables.add(d);
                                    }

                                    @Override
                                    public void onNext(NormalBean normalBean) {
                                        if (loadingDialog!= null){
                                            loadingDialog.dismiss();
                                        }
                                        // The lock icon is hidden only on a success code. A failed
                                        // code or an error leaves it visible so the user can try
                                        // again.
                                        if (normalBean.getCode() == ServerConstent.CODE_SUCCESS){
                                            fragment_secrecy_2_step_authenticator_lock.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if (loadingDialog!= null){
                                            loadingDialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });

                    }
                }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();


    }
    private void setTFA(){
        int otp;
        // CompoundButton toggles its state before the click listener runs, so isChecked is already
        // the new position. For example, tapping an off switch gives isChecked true, so otp is 1
        // and two-step sign-in is requested on.
        if (fragment_secrecy_2_step_switch.isChecked()){
            otp = 1;
        }else {
            otp = 0;
        }
        loadingDialog.show();
        // Captured as a final value for the anonymous observer. When a request fails, the switch
        // is set to the opposite of what was sent. For example, requested true is reverted to
        // false, which also hides the authenticator row through the checked-change listener.
        final boolean requested = otp == 1;
        // Sends the token together with 1 to enable or 0 to disable. The server alone decides
        // whether the change sticks, based on the reply code.
        Global.getInstance().getHttpServices().getServerServiceAPI().TFASettings(Global.getInstance().getToken(getContext()),otp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NormalBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(NormalBean normalBean) {
                        if (loadingDialog!= null){
                            loadingDialog.dismiss();
                        }
                        // The reply is logged. On a non-200 code or an error, the switch
                        // returns to its previous position.
                        Log.i(TAG,String.valueOf(normalBean.getMsg()));
                        if (normalBean.getCode() != ServerConstent.CODE_SUCCESS){
                            fragment_secrecy_2_step_switch.setChecked(!requested);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog!= null){
                            loadingDialog.dismiss();
                        }
                        // A network error also reverts the switch, so the UI never shows a state
                        // the server did not confirm.
                        fragment_secrecy_2_step_switch.setChecked(!requested);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

}
