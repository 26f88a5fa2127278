/*
 * Finds NAS devices and connects the robot to one. Each resume registers for IoMessage events and
 * sends a scan request. The scan reply refills nasList, which the adapter shares, and tapping a
 * row copies that entry's name and ip into the form. The Next button copies all four form fields
 * into connectNasInfo and validates name and IP. It sends a connect command only when the
 * connection mode is P2P. A successful connect reply opens NasPathActivity for a result with that
 * map, and a RESULT_OK coming back finishes this screen too.
 */
package com.evrino.rollereye.UI.Activity.NasStorage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.NasListAdapter;
import com.evrino.rollereye.Utils.JCType;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NasScanListActivity extends BaseStateActivity implements
         View.OnClickListener, NasListAdapter.onItemCallback {


    private String TAG = "NasScanListActivity";
    /**
     * Scan results, each a map with "name" and "ip" keys. The adapter displays this same instance,
     * so it is cleared and refilled in place.
     */
    private List<Map<String, String>> nasList = new ArrayList<>();
    /**
     * Rewritten from the four form fields on every Next click. It is read both for the connect
     * command body and as the extra handed to NasPathActivity.
     */
    private Map<String, String> connectNasInfo = new HashMap<>();
    private Disposable myConfigDispose;

    private Button activity_nas_scan_next;
    private TextView center_title;
    private LinearLayout layout_left;
    private RecyclerView activity_nas_scan_list_rv;
    private NestedScrollView activity_nas_scan_nv;
    private TextView activity_nas_scan_tips;
    private TextInputEditText activity_nas_scan_storage_name_et;
    private TextInputEditText activity_nas_scan_storage_ip_et;
    private TextInputEditText activity_nas_scan_username_et;
    private TextInputEditText activity_nas_scan_pwd_et;
    // 适配器
    private NasListAdapter nasListAdapter;
    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_nas_scan_list);
    }


    /**
     * initView must run before initEvent, because initEvent attaches listeners to views that
     * initView looks up.
     */
    @Override
    protected void setUpView() {
        super.setUpView();
        initView();
        initEvent();
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_nas_scan_next.setOnClickListener(this);
        // After an editor action on the password field, waits 500 ms, then scrolls the form to the
        // bottom on the main thread. Returning false leaves the event unconsumed, so the default
        // editor action still runs.
        activity_nas_scan_pwd_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                activity_nas_scan_nv.fullScroll(View.FOCUS_DOWN);
                            }
                        });

                return false;
            }
        });
    }


    @Override
    protected void initView() {
        super.initView();
        activity_nas_scan_next = findViewById(R.id.activity_nas_scan_next);
        center_title = findViewById(R.id.center_title);
        center_title.setVisibility(View.VISIBLE);
        layout_left = findViewById(R.id.layout_left);
        activity_nas_scan_tips = findViewById(R.id.activity_nas_scan_tips);
        activity_nas_scan_storage_name_et = findViewById(R.id.activity_nas_scan_storage_name_et);
        activity_nas_scan_storage_ip_et = findViewById(R.id.activity_nas_scan_storage_ip_et);
        activity_nas_scan_username_et = findViewById(R.id.activity_nas_scan_username_et);
        activity_nas_scan_pwd_et = findViewById(R.id.activity_nas_scan_pwd_et);
        activity_nas_scan_list_rv = findViewById(R.id.activity_nas_scan_list_rv);
        nasListAdapter = new NasListAdapter(this,nasList,this);
        activity_nas_scan_list_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_nas_scan_list_rv.setItemAnimator(new DefaultItemAnimator());
        activity_nas_scan_list_rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        activity_nas_scan_list_rv.setAdapter(nasListAdapter);
        activity_nas_scan_nv = findViewById(R.id.activity_nas_scan_nv);
        loadingDialog = new LoadingDialog(this, true);
    }

    /**
     * The scan is resent on every resume, including the return from NasPathActivity. Because
     * registration happens first, the reply can reach Event.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        getNasList();
    }

    private void test(){
        for (int i = 0; i < 10; i++) {
            Map<String,String> nas = new HashMap<>();
            nas.put("name","name--"+i);
            nas.put("ip","192.168.1."+i);
            nasList.add(nas);
        }
        nasListAdapter.updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Sends the scan command with no body. It does nothing when the P2P client is missing or
     * disconnected. The reply is handled under id 3013.
     */
    private void getNasList(){
        RollerEyeApi.Command cmd = RollerEyeApi.Command.SCAN_NASLIST;

        if(p2PClient != null && p2PClient.isConnected()){
            loadingDialog.autoShow();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    /**
     * Only reached from onClick after all four keys have been put, so each field in the body is
     * the user's current input. The reply is handled under id 3014.
     */
    private void connectNAS(){
        RollerEyeApi.Command cmd = RollerEyeApi.Command.CONNECT_NAS;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name",connectNasInfo.get("name"));
            jsonObject.put("ip",connectNasInfo.get("ip"));
            jsonObject.put("username",connectNasInfo.get("username"));
            jsonObject.put("password",connectNasInfo.get("password"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(p2PClient != null && p2PClient.isConnected()){
            loadingDialog.autoShow();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(jsonObject)));
        }
    }


    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        center_title.setText(getString(R.string.setting_connect_firmware_nas));
        SpannableString warningString = new SpannableString(activity_nas_scan_tips.getText().toString());
        Drawable d = getDrawable(R.drawable.ic_img_warnning);
        // The icon is sized to 80% of the tip's line height, e.g. a 50 px line height gives a
        // 40x40 px icon.
        d.setBounds(0,0,(int) (activity_nas_scan_tips.getLineHeight()*0.8),(int)(activity_nas_scan_tips.getLineHeight()*0.8));
        ImageSpan span = new ImageSpan(d,DynamicDrawableSpan.ALIGN_BASELINE);
        // The icon replaces the first three characters of the tip text. The layout's text must be
        // at least three characters long, or setSpan throws.
        warningString.setSpan(span,0,3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_nas_scan_tips.setText(warningString);
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage message) {
        // Same message shape as in NasPathActivity: a JSON id plus a body object, with other ids
        // ignored and parse failures only printed.
        super.Event(message);
        String msg = message.getBody();
        Log.i(TAG, "receive msg:" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int id = jsonObject.getInt("id");
            JSONObject body = jsonObject.getJSONObject("body");
            // 3013: NAS scan response
            if(id == 3013){
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                int status = body.getInt("status");
                if(status == 0){
                    // Each successful scan replaces the whole list, and only name and ip are kept
                    // for each entry.
                    nasList.clear();
                    JSONArray array = body.getJSONArray("nas");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject nas = array.getJSONObject(i);
                        Map<String,String> nasMap = new HashMap<>();
                        nasMap.put("name",nas.getString("name"));
                        nasMap.put("ip",nas.getString("ip"));
                        nasList.add(nasMap);
                    }
                    nasListAdapter.updateUI();
                }else{
                    // A failed scan shows a short snackbar and keeps the previous list.
                    Snackbar.make(activity_nas_scan_next, getString(R.string.request_fail_retry), BaseTransientBottomBar.LENGTH_SHORT).show();
                }
            // 3014: NAS connect response
            }else if(id == 3014){
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                int status = body.getInt("status");
                if(status == 0){
                    // Connect succeeded: the entered details go to NasPathActivity under request
                    // code 0x123, the code onActivityResult checks.
                    Intent intent = new Intent();
                    intent.setClass(this, NasPathActivity.class);
                    intent.putExtra("connectNasInfo",(Serializable)connectNasInfo);
                    startActivityForResult(intent,0x123);
                }else{
                    // The failure text comes from the device's msg field, not from a local string.
                    myCustomerDialog(body.getString("msg"), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a snackbar for an empty name and another for an IP that JCType.MatchIP rejects. Both
     * conditions are then checked again for the return value, and both must pass.
     */
    private boolean checkAvailable(){
        if(activity_nas_scan_storage_name_et.getText().toString().equals("")){
            Snackbar.make(findViewById(R.id.activity_nas_scan_next), getString(R.string.nas_storage_select), BaseTransientBottomBar.LENGTH_SHORT).show();
        }
        if(!JCType.MatchIP(activity_nas_scan_storage_ip_et.getText().toString())){
            Snackbar.make(findViewById(R.id.activity_nas_scan_next), getString(R.string.nas_storage_select), BaseTransientBottomBar.LENGTH_SHORT).show();
        }
        return !activity_nas_scan_storage_name_et.getText().toString().equals("") && JCType.MatchIP(activity_nas_scan_storage_ip_et.getText().toString());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.layout_left){
            finish();
        }else if(id == R.id.activity_nas_scan_next){
            // The fields are copied before validation, so the map holds the latest input even when
            // the check fails.
            connectNasInfo.put("name",activity_nas_scan_storage_name_et.getText().toString());
            connectNasInfo.put("ip",activity_nas_scan_storage_ip_et.getText().toString());
            connectNasInfo.put("username",activity_nas_scan_username_et.getText().toString());
            connectNasInfo.put("password",activity_nas_scan_pwd_et.getText().toString());
            if(checkAvailable()){
                // With no connected P2P client the click does nothing and shows nothing. When a
                // client is connected but the global mode is not P2P, a one-button dialog is shown
                // instead of sending.
                if(p2PClient!=null&&p2PClient.isConnected()){
                    if(Global.getInstance().getConnectMode() == ConnectMode.P2P){
                        connectNAS();
                    }else{
                        myCustomerDialog(getString(R.string.setting_only_support_p2p_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Only name and ip are filled from the tapped entry, so username and password stay as the
        // user typed them. After 300 ms the scroll view moves back to the top.
        activity_nas_scan_storage_name_et.setText(nasList.get(pos).get("name"));
        activity_nas_scan_storage_ip_et.setText(nasList.get(pos).get("ip"));
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        activity_nas_scan_nv.fullScroll(View.FOCUS_UP);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NasPathActivity returns RESULT_OK after a successful save in both its new and edit
        // paths, so this screen closes rather than staying beneath it.
        if(requestCode == 0x123&&resultCode==RESULT_OK){
            finish();
        }
    }
}
