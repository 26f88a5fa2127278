/*
 * Lets the user pick the NAS directory that saved files go to, then saves that choice to the
 * device. On setup it asks the P2P client for the directory list, and the reply fills a list that
 * the recycler adapter shares. Tapping a row writes the chosen directory into a config bean and
 * sends it. If no bean came in the intent, a new one with default values is built first. Replies
 * come back as IoMessage events, which only arrive while the activity is resumed. The save reply
 * either opens NasConfigActivity for a new config or returns the updated bean to the caller.
 */
package com.evrino.rollereye.UI.Activity.NasStorage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.NasConfigBean;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.NasDirectoryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NasPathActivity extends BaseStateActivity implements
         View.OnClickListener, NasDirectoryAdapter.onItemCallback{


    private String TAG = "NasPathActivity";
    /**
     * Holds the name, ip, username and password entered on the scan screen, and is replaced by the
     * intent extra in setUpData. Only its "name" entry is read here, when a new config is built.
     */
    private Map<String,String> connectNasInfo = new HashMap<>();
    /**
     * The same instance is handed to NasDirectoryAdapter in initView, so replies clear and refill
     * it in place and then call updateUI instead of reassigning it.
     */
    private List<String> allDirectoryList = new ArrayList<>();

    private TextView center_title;
    private LinearLayout layout_left;
    private RecyclerView activity_nas_path_rv;
    private RelativeLayout activity_nas_empty_ry;

    // 适配器
    private NasDirectoryAdapter nasDirectoryAdapter;
    /**
     * A non-null bean from the intent means an existing config is being edited. Otherwise the bean
     * stays null until the first row tap creates it in onItemClick.
     */
    private NasConfigBean.BodyBean nasConfigBean;
    // 是新增
    private boolean isNew = true;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_nas_path);
    }


    /**
     * initView must run before initEvent, because initEvent attaches the click listener to
     * layout_left, which initView looks up.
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
    }

    @Override
    protected void initView() {
        super.initView();
        center_title = findViewById(R.id.center_title);
        center_title.setVisibility(View.VISIBLE);
        layout_left = findViewById(R.id.layout_left);
        // Shown by getPath and setNasConfig before each request, and dismissed in Event when the
        // matching reply arrives.
        loadingDialog = new LoadingDialog(this, true);


        activity_nas_empty_ry = findViewById(R.id.activity_nas_empty_ry);
        activity_nas_path_rv = findViewById(R.id.activity_nas_path_rv);
        // Passing this as the callback routes row taps to onItemClick, whose position indexes
        // allDirectoryList.
        nasDirectoryAdapter = new NasDirectoryAdapter(this,allDirectoryList,this);
        activity_nas_path_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_nas_path_rv.setItemAnimator(new DefaultItemAnimator());
        activity_nas_path_rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        activity_nas_path_rv.setAdapter(nasDirectoryAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration follows onResume/onPause, so replies that arrive while paused never reach
        // Event. The isRegistered check avoids a second registration, which EventBus rejects.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        center_title.setText(getString(R.string.setting_connect_firmware_nas));
        // Unchecked cast of the map that NasScanListActivity puts under the same key as a
        // Serializable.
        connectNasInfo = (Map<String, String>) getIntent().getSerializableExtra("connectNasInfo");
        nasConfigBean = (NasConfigBean.BodyBean) getIntent().getSerializableExtra("nasConfigBean");
        // Edit mode: on a successful save, Event returns the bean to the caller instead of opening
        // NasConfigActivity.
        if(nasConfigBean!=null){
            isNew = false;
        }
        getPath();

    }

    private void test(){
        for (int i = 0; i < 10; i++) {
            allDirectoryList.add("directory--"+i);
        }
        if(!isNew){
            nasDirectoryAdapter.setSavePath(nasConfigBean.getSaveDirectory());
        }
        nasDirectoryAdapter.updateUI();
    }

    /**
     * Sends the directory-list command with no body, and only when the P2P client exists and is
     * connected. Otherwise nothing is sent, no loading dialog appears, and the list stays empty.
     * The reply is handled under id 3015.
     */
    private void getPath(){
        RollerEyeApi.Command cmd = RollerEyeApi.Command.GET_NAS_DIRECTORY;

        if(p2PClient != null && p2PClient.isConnected()){
            loadingDialog.autoShow();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    /**
     * The bean is serialized with Gson and parsed back into a JSONObject so it can be embedded as
     * the command body. The reply is handled under id 3017.
     */
    private void setNasConfig(){
        RollerEyeApi.Command cmd = RollerEyeApi.Command.SET_NAS_CONFIG;

        if(p2PClient != null && p2PClient.isConnected()){
            loadingDialog.autoShow();
            Gson gson = new Gson();
            String body = gson.toJson(nasConfigBean);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(jsonObject)));
        }
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage message) {
        // Each message body is parsed as JSON with a numeric id and a body object. Ids other than
        // the two below are ignored. A parse failure is only printed, and the UI is left as it
        // was.
        super.Event(message);
        String msg = message.getBody();

        Log.i(TAG, "receive msg:" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int id = jsonObject.getInt("id");
            JSONObject body = jsonObject.getJSONObject("body");
            // 3015: directory list response
            if(id == 3015){
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                int status = body.getInt("status");
                if(status == 0){
                    // Cleared on each successful reply, so repeated requests replace the shown
                    // directories instead of appending to them.
                    allDirectoryList.clear();
                    JSONArray directoryArray = body.getJSONArray("allDirectory");
                    String saveDirectory = body.getString("saveDirectory");

                    // The empty-state view is shown only when the device reports zero directories.
                    // The recycler view's own visibility is never changed.
                    if(directoryArray.length() == 0){
                        activity_nas_empty_ry .setVisibility(View.VISIBLE);
                    }else{
                        activity_nas_empty_ry.setVisibility(View.GONE);
                    }

                    for (int i = 0; i < directoryArray.length(); i++) {
                        allDirectoryList.add(directoryArray.getString(i));
                    }
                    // The device's current save directory goes to the adapter before the refresh.
                    nasDirectoryAdapter.setSavePath(saveDirectory);
                    nasDirectoryAdapter.updateUI();
                }else{
                    // Non-zero status shows a one-button dialog, and the list keeps its previous
                    // contents.
                    myCustomerDialog(getString(R.string.nas_no_path), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();
                }
            // 3017: set NAS config response
            }else if(id == 3017){
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                int status = body.getInt("status");
                if(status == 0){
                    // New config: NasConfigActivity opens with the saved bean. RESULT_OK also lets
                    // NasScanListActivity, which started this screen for a result, finish itself.
                    if(isNew){
                        setResult(RESULT_OK);
                        Intent intent = new Intent();
                        intent.putExtra("nasConfigBean",nasConfigBean);
                        intent.setClass(this, NasConfigActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        // Edit: the updated bean is put back into the launching intent and
                        // returned as the result data.
                        Intent intent = getIntent();
                        intent.putExtra("nasConfigBean",nasConfigBean);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                }else{
                    // On failure the screen stays open and nasConfigBean still holds the tapped
                    // directory, so tapping again resends it.
                    myCustomerDialog(getString(R.string.request_fail_retry), getString(R.string.OK), new DialogInterface.OnClickListener() {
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


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.layout_left){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The tapped directory is saved at once, with no separate confirm step. An existing bean only
     * gets its directory replaced. A new bean gets activate and type set to 1 and its name from
     * the scan screen. Upload gap and storage time take element 0 of their resource int arrays.
     */
    @Override
    public void onItemClick(View view, int pos) {
        if(nasConfigBean!=null)
            nasConfigBean.setSaveDirectory(allDirectoryList.get(pos));
        else{
            nasConfigBean = new NasConfigBean.BodyBean();
            nasConfigBean.setActivate(1);
            nasConfigBean.setType(1);
            nasConfigBean.setName(connectNasInfo.get("name"));
            nasConfigBean.setUploadGap(getResources().getIntArray(R.array.nas_upload_gap_content)[0]);
            nasConfigBean.setStorageTime(getResources().getIntArray(R.array.nas_storage_time_content)[0]);
            nasConfigBean.setSaveDirectory(allDirectoryList.get(pos));
        }

        setNasConfig();
    }
}
