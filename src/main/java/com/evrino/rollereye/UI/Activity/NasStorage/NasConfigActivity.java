/*
 * Shows and edits the NAS recording settings of a connected device, starting from a
 * NasConfigBean.BodyBean passed in through the intent under the key "nasConfigBean". The bean is
 * drawn onto the screen by data2View and changed by choice dialogs, the record switch or the path
 * screen. After each change the whole bean is sent to the device with SET_NAS_CONFIG over
 * p2PClient. While the activity is resumed, an RxJava interval sends a NAS status query every two
 * seconds. Replies arrive as IoMessage events on the main thread through EventBus, where Event
 * acts on the message id and closes the loading dialog that the sending methods opened.
 */
package com.evrino.rollereye.UI.Activity.NasStorage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.NasConfigBean;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.DottedProgressBar;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.ListChoiseAdapter;
import com.evrino.rollereye.Utils.DensityUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 文件描述： NAS存储 配置页面
 *
 */
public class NasConfigActivity extends BaseStateActivity implements View.OnClickListener {

    private String TAG = NasConfigActivity.class.getSimpleName();

    private TextView center_title;
    private LinearLayout layout_left;
    private DottedProgressBar activity_nas_config_dotbar;
    private Switch activity_nas_config_record_switch;
    private RelativeLayout activity_nas_config_record_type;
    private RelativeLayout activity_nas_config_record_gap;
    private RelativeLayout activity_nas_config_record_expire;
    private RelativeLayout activity_nas_config_nas_name;
    private RelativeLayout activity_nas_config_delete_video;
    private RelativeLayout activity_nas_config_delete_nas;
    private TextView activity_nas_config_record_type_tv;
    private TextView activity_nas_config_record_gap_tv;
    private TextView activity_nas_config_record_expire_tv;
    private TextView activity_nas_config_nas_name_tv;
    private ImageView activity_nas_config_error;
    private TextView activity_nas_config_date;
    /**
     * Handle to the status-polling interval, stored in onSubscribe and disposed in onPause, so
     * polling runs only between onResume and onPause; each onResume replaces it with a fresh
     * subscription.
     */
    private Disposable myCheckDisponsable;
    /**
     * Working copy of the configuration. Setters change it as the user edits, and setNasConfig
     * serializes it whole with Gson, so every send carries all fields, not only the one changed.
     * It is replaced outright when NasPathActivity returns a result.
     */
    private NasConfigBean.BodyBean nasConfigBean;

    /**
     * Three pairs of parallel arrays loaded in setUpData: a *_title string and the *_content int
     * at the same index describe one option, so each pair must have equal length. data2View maps
     * content to title, and the dialog's OK handler maps title back to content.
     */
    private String[] nas_storage_time_title;
    private int[] nas_upload_gap_content;
    private String[] nas_upload_gap_title;
    private int[] nas_storage_time_content;
    private String[] nas_storage_mode_title;
    private int[] nas_storage_mode_content;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_nas_config);
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        // initView must run before initEvent, because initEvent attaches listeners to the views
        // that initView looks up.
        initView();
        initEvent();
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_nas_config_record_type.setOnClickListener(this);
        activity_nas_config_record_gap.setOnClickListener(this);
        activity_nas_config_record_expire.setOnClickListener(this);
        activity_nas_config_nas_name.setOnClickListener(this);
        activity_nas_config_delete_video.setOnClickListener(this);
        activity_nas_config_delete_nas.setOnClickListener(this);
        // The switch uses a click listener rather than a checked-change listener, so setChecked in
        // data2View never triggers a send; only user taps reach onClick.
        activity_nas_config_record_switch.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        center_title = findViewById(R.id.center_title);
        center_title.setVisibility(View.VISIBLE);
        layout_left = findViewById(R.id.layout_left);

        // Shared by setNasConfig, deleteVideos and deleteNAS, which show it, and closed from Event
        // when a reply with id 3017, 3018 or 3019 arrives.
        loadingDialog = new LoadingDialog(this, true);

        activity_nas_config_dotbar = findViewById(R.id.activity_nas_config_dotbar);
        activity_nas_config_record_switch = findViewById(R.id.activity_nas_config_record_switch);
        activity_nas_config_record_type = findViewById(R.id.activity_nas_config_record_type);
        activity_nas_config_record_gap = findViewById(R.id.activity_nas_config_record_gap);
        activity_nas_config_record_expire = findViewById(R.id.activity_nas_config_record_expire);
        activity_nas_config_nas_name = findViewById(R.id.activity_nas_config_nas_name);
        activity_nas_config_delete_video = findViewById(R.id.activity_nas_config_delete_video);
        activity_nas_config_delete_nas = findViewById(R.id.activity_nas_config_delete_nas);
        activity_nas_config_record_type_tv = findViewById(R.id.activity_nas_config_record_type_tv);
        activity_nas_config_record_gap_tv = findViewById(R.id.activity_nas_config_record_gap_tv);
        activity_nas_config_record_expire_tv = findViewById(R.id.activity_nas_config_record_expire_tv);
        activity_nas_config_nas_name_tv = findViewById(R.id.activity_nas_config_nas_name_tv);
        activity_nas_config_error = findViewById(R.id.activity_nas_config_error);
        activity_nas_config_date = findViewById(R.id.activity_nas_config_date);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first; onPause undoes it, so no IoMessage is handled while paused.
        if (!EventBus.getDefault().isRegistered(this))  EventBus.getDefault().register(this);
        // Polling restarts on each resume because onPause disposes the previous interval.
        checkStatus();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null only if onPause runs before any interval has subscribed.
        if(myCheckDisponsable != null){
            myCheckDisponsable.dispose();
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        center_title.setText(getString(R.string.setting_connect_firmware_nas));
        nas_storage_time_title = getResources().getStringArray(R.array.nas_storage_time_title);

        nas_upload_gap_content= getResources().getIntArray(R.array.nas_upload_gap_content);
        nas_upload_gap_title = getResources().getStringArray(R.array.nas_upload_gap_title);
        nas_storage_time_content = getResources().getIntArray(R.array.nas_storage_time_content);
        nas_storage_mode_title = getResources().getStringArray(R.array.nas_storage_mode_title);
        nas_storage_mode_content = getResources().getIntArray(R.array.nas_storage_mode_content);
        // The bean is read from the intent after the six arrays are loaded, because data2View
        // indexes those arrays and calls the bean's getters right away.
        nasConfigBean = (NasConfigBean.BodyBean) getIntent().getSerializableExtra("nasConfigBean");
        data2View();

    }

    // 每2秒查询一次NAS状态
    private void checkStatus() {

        // An initial delay of 0 sends the first query at once, then one every 2000 ms. The timer
        // ticks on a new thread, but onNext runs on the main thread, where p2PClient is read. A
        // tick while disconnected is skipped, not queued.
        Observable.interval(0, 2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myCheckDisponsable = d;
                    }

                    @Override
                    public void onNext(Long value) {
                        if (p2PClient != null && p2PClient.isConnected()) {
                                RollerEyeApi.Command command = RollerEyeApi.Command.GET_NAS_STATUS;
                                // The reply is not read here; it arrives later through Event.
                                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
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
     * Each loop scans a content array for the bean's value and shows the title at the same index;
     * if no entry matches, the text view keeps what it showed before. For example, if getType()
     * equals nas_storage_mode_content[2], the type label becomes nas_storage_mode_title[2]. An
     * activate value of 1 checks the switch, and any other value unchecks it. Runs at startup and
     * again after NasPathActivity returns.
     */
    private void data2View() {

        for (int i = 0;i<nas_storage_mode_content.length;i++){
            if(nasConfigBean.getType() == nas_storage_mode_content[i]){
                activity_nas_config_record_type_tv.setText(nas_storage_mode_title[i]);
            }
        }
        for (int i = 0;i<nas_storage_time_content.length;i++){
            if(nasConfigBean.getStorageTime() == nas_storage_time_content[i]){
                activity_nas_config_record_expire_tv.setText(nas_storage_time_title[i]);
            }
        }
        for (int i = 0;i<nas_upload_gap_content.length;i++){
            if(nasConfigBean.getUploadGap() == nas_upload_gap_content[i]){
                activity_nas_config_record_gap_tv.setText(nas_upload_gap_title[i]);
            }
        }

        //        存储路径
        activity_nas_config_nas_name_tv.setText(nasConfigBean.getName());

//        功能开关
        activity_nas_config_record_switch.setChecked(nasConfigBean.getActivate() == 1);
    }


    /**
     * Wraps each option string in a one-entry map under the key "value", the key that dialogChoice
     * reads back on item tap and on OK. selected is the label currently shown and becomes the
     * initial highlight.
     */
    private void selectShow(String[] array,String selected) {

        List<Map<String, String>> datalist = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("value", array[i]);
            datalist.add(map);
        }
        dialogChoice(datalist,selected);
    }

    /**
     * Builds a single-choice list dialog. The adapter's selection set is the only state passed
     * between list taps and the OK handler, and Cancel throws it away without touching
     * nasConfigBean.
     */
    private void dialogChoice(List<Map<String, String>> datalist,String selected) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.scratch_dialog_choise_title));
        //设置你的内容
        View view = View.inflate(this, R.layout.dialog_listview, null);
        ListView listView = ((ListView) view.findViewById(R.id.dialog_listview_list));

        LinearLayout.LayoutParams listViewLayoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        listViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // Lists longer than three items are capped at half the screen height given by
        // DensityUtil.getTruelyHeightPx; shorter lists keep their layout height.
        if (datalist.size() > 3) {
            listViewLayoutParams.height = (int) (DensityUtil.getTruelyHeightPx(this) * 0.5);
        }
        final ListChoiseAdapter listChoiseAdapter = new ListChoiseAdapter(this, datalist);
        // The set starts with the currently shown label, so pressing OK without tapping re-applies
        // the current value.
        listChoiseAdapter.getmSeleted().add(selected);
        listView.setAdapter(listChoiseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing before adding keeps exactly one label in the set, which the OK handler
                // relies on when it takes element 0.
                listChoiseAdapter.getmSeleted().clear();
                listChoiseAdapter.getmSeleted().add(datalist.get(position).get("value"));
                listChoiseAdapter.notifyDataSetChanged();
            }
        });
        builder.setContentView(view);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The outer loop finds the list entry equal to the chosen label. The inner loops
                // then look that label up in all three title arrays, and where it is found they
                // set the matching content value on the bean and update that row's text. Example:
                // choosing nas_upload_gap_title[1] sets uploadGap to nas_upload_gap_content[1] and
                // shows that title in the gap row.
                for( int i = 0 ; i< datalist.size() ; i++){
                    if(datalist.get(i).get("value").equals(new ArrayList<>(listChoiseAdapter.getmSeleted()).get(0))){
                        //        时间
                        for(int j =0; j<nas_storage_time_title.length;j++){
                            if(datalist.get(i).get("value").equals(nas_storage_time_title[j])){
                                nasConfigBean.setStorageTime(nas_storage_time_content[j]);
                                activity_nas_config_record_expire_tv.setText(datalist.get(i).get("value"));
                            }
                        }
                        //        片段
                        for(int j =0; j<nas_upload_gap_title.length;j++){
                            if(datalist.get(i).get("value").equals(nas_upload_gap_title[j])){
                                nasConfigBean.setUploadGap(nas_upload_gap_content[j]);
                                activity_nas_config_record_gap_tv.setText(datalist.get(i).get("value"));
                            }
                        }
                        //        方式
                        for(int j =0; j<nas_storage_mode_title.length;j++){
                            if(datalist.get(i).get("value").equals(nas_storage_mode_title[j])){
                                nasConfigBean.setType(nas_storage_mode_content[j]);
                                activity_nas_config_record_type_tv.setText(datalist.get(i).get("value"));
                            }
                        }
                    }
                }
                // Sent on every OK, even when the chosen value equals the old one, since no change
                // check is made.
                setNasConfig();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * Passes the whole bean as command parameters. When not connected it does nothing at all, not
     * even showing the loading dialog.
     */
    private void setNasConfig() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SET_NAS_CONFIG;
        if (p2PClient != null && p2PClient.isConnected()) {
            loadingDialog.autoShow();

            JSONObject params = null;
            try {
                // Gson output is parsed into a JSONObject because to_JSONstring takes one. If
                // parsing fails, the stack trace is printed and params stays null.
                params = new JSONObject(new Gson().toJson(nasConfigBean));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(params)));
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMsg) {
        super.Event(ioMsg);
        Log.i(TAG, "receive msg:" + ioMsg.getBody());

        try {
            JSONObject params = new JSONObject(ioMsg.getBody());
            int id = params.getInt("id");
            JSONObject body = params.getJSONObject("body");
            // Status 0 shows the success dialog, and its OK closes this activity. Any other status
            // shows the failure dialog and leaves the screen open.
            if(id == 3019){
                if (loadingDialog != null) loadingDialog.dismiss();
                if (body.getInt("status") == 0) {
                    myCustomerDialog(getString(R.string.delete_success), getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, null, null).show();

                } else {
                    myCustomerDialog(getString(R.string.delete_failed), getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();
                }
            }
            else  if(id == 3018){
                // Same dialogs as for id 3019, but OK on success only dismisses the dialog, so the
                // user stays on this screen.
                if (loadingDialog != null) loadingDialog.dismiss();
                if (body.getInt("status") == 0) {
                    myCustomerDialog(getString(R.string.delete_success), getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();

                } else {
                    myCustomerDialog(getString(R.string.delete_failed), getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();
                }
            }

            else  if(id == 3020){
                // Status 0 starts the dotted bar, hides the error icon and shows lastUpdate only
                // on the change from stopped to running, so later zero replies every two seconds
                // leave the first date shown. A non-zero status stops the bar if it is running and
                // shows the error icon; the next zero status hides the icon again.
                if (body.getInt("status") == 0) {
                    if(!activity_nas_config_dotbar.isInProgress()){
                        activity_nas_config_dotbar.startProgress();
                        activity_nas_config_error.setVisibility(View.GONE);
                        activity_nas_config_date.setText(body.getString("lastUpdate"));
                    }
                }else{
                    if(activity_nas_config_dotbar.isInProgress()){
                        activity_nas_config_dotbar.stopProgress();
                    }
                    activity_nas_config_error.setVisibility(View.VISIBLE);
                }
            }
            else  if(id == 3017){
                // Closes the loading dialog. Only failure is reported, as a short Snackbar
                // anchored to the delete-NAS row.
                if (loadingDialog != null) loadingDialog.dismiss();
                if (body.getInt("status") != 0) {
                    Snackbar.make(activity_nas_config_delete_nas,getString(R.string.request_fail_retry),Snackbar.LENGTH_SHORT).show();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        // Each case matches a view that initEvent gave this listener; other ids fall through with
        // no action.
        switch (v.getId()) {
            case R.id.activity_nas_config_delete_nas:
                myCustomerDialog(getString(R.string.nas_storage_delete_nas_tips), getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete command is sent before the confirmation dialog is dismissed,
                        // and its result comes later through Event.
                        deleteNAS();
                        dialog.dismiss();

                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

                break;
            case R.id.activity_nas_config_delete_video:
                myCustomerDialog(getString(R.string.nas_storage_delete_video_tips), getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVideos();
                        dialog.dismiss();

                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.activity_nas_config_nas_name:
                Intent intent = new Intent();
                intent.putExtra("nasConfigBean", nasConfigBean);
                intent.setClass(this, NasPathActivity.class);
                // 291 is the request code that onActivityResult checks. The path screen gets the
                // current bean and must return the edited bean under the same key with RESULT_OK.
                startActivityForResult(intent,291);
                break;
            case R.id.activity_nas_config_record_expire:
                // The label currently shown becomes the dialog's initial selection; the same holds
                // for the gap and type rows.
                selectShow(nas_storage_time_title, activity_nas_config_record_expire_tv.getText().toString());
                break;
            case R.id.activity_nas_config_record_gap:
                selectShow(nas_upload_gap_title, activity_nas_config_record_gap_tv.getText().toString());
                break;
            case R.id.activity_nas_config_record_switch:
                // A Switch toggles itself before its click listener runs, so isChecked here is
                // already the new state. It is stored as 1 or 0, and the whole config is sent at
                // once without confirmation.
                nasConfigBean.setActivate(activity_nas_config_record_switch.isChecked()?1:0);
                setNasConfig();
                break;
            case R.id.activity_nas_config_record_type:
                selectShow(nas_storage_mode_title, activity_nas_config_record_type_tv.getText().toString());
                break;
            case R.id.layout_left:
                finish();
                break;
        }
    }

    /**
     * Sends DELETE_NAS_FILES with no parameters. When not connected, nothing is sent and no
     * loading dialog appears.
     */
    private void deleteVideos() {
        RollerEyeApi.Command command = RollerEyeApi.Command.DELETE_NAS_FILES;
        if (p2PClient != null && p2PClient.isConnected()) {
            loadingDialog.autoShow();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    /**
     * Same pattern as deleteVideos, but with the DELETE_NAS command.
     */
    private void deleteNAS() {
        RollerEyeApi.Command command = RollerEyeApi.Command.DELETE_NAS;
        if (p2PClient != null && p2PClient.isConnected()) {
            loadingDialog.autoShow();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result leaves the current bean untouched. On success the
        // returned bean replaces it, and data2View refreshes every label and the switch. Nothing
        // is sent to the device from here.
        if(requestCode == 291 && resultCode == RESULT_OK){
            nasConfigBean = (NasConfigBean.BodyBean) data.getSerializableExtra("nasConfigBean");
            data2View();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
