/*
 * Shows the robot's patrol timer tasks in a swipeable list. It fetches them over the P2P link in
 * pages of `count` and lets the user delete a task, switch it on or off, or open it for editing.
 * Each TIMERTASK_LIST reply arrives through `Event` on the main thread as message id 6001. The
 * page is appended to `scheduleBeanList` and the list is re-sorted by start time. Another page is
 * requested while the last one came back full. A PATROL_SAVE broadcast clears the list and
 * restarts paging from offset 0. Swipe-delete and the active toggle each send one command built
 * from the entry at the adapter position.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.ScheduleBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.ScheduleAdapter;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.DensityUtil;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends BaseStateActivity implements  View.OnClickListener , ScheduleAdapter.onItemCallback{

    private LinearLayout layout_left;
    private ImageButton right_btn;
    private TextView center_title;

    private SwipeRecyclerView activity_schedule_rv;
    /**
     * Loaded tasks in start-time order; adapter positions index into it, so every mutation here is
     * followed by an adapter refresh or removal.
     */
    private List<ScheduleBean> scheduleBeanList = new ArrayList<>();
    private ScheduleAdapter scheduleAdapter;
    private String TAG = "ScheduleActivity";

    private RelativeLayout activity_schedule_empty_ry;

    /**
     * Page size for TIMERTASK_LIST, and the threshold in `Event` for asking for another page; with
     * 20 tasks on the robot this gives requests at offsets 0, 10 and 20, and the third, empty
     * reply ends loading.
     */
    private int count = 10;
    /**
     * Registered in `setUpData` and unregistered in `onDestroy`, so it only exists between those
     * two calls.
     */
    private MyDataBroadCastReceiver myDataBroadCastReceiver;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_schedule);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        right_btn.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();

        // Created before `setUpData` runs, which shows it while the first page loads.
        loadingDialog = new LoadingDialog(this,true);

        layout_left = findViewById(R.id.layout_left);
        right_btn = findViewById(R.id.right_btn);

        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Schedule);
        center_title.setVisibility(View.VISIBLE);

        right_btn.setImageResource(R.drawable.ic_img_add_white);
        right_btn.setVisibility(View.VISIBLE);

        activity_schedule_empty_ry = findViewById(R.id.activity_schedule_empty_ry);

        initSwipeRecycleView();
    }

    private void initSwipeRecycleView() {
        activity_schedule_rv = findViewById(R.id.activity_schedule_rv);

        //item左滑显示按钮
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
                // The delete button is 60 by 70 dp, converted to pixels for the swipe menu item.
                int width = DensityUtil.dip2px(ScheduleActivity.this,60);
                int height = DensityUtil.dip2px(ScheduleActivity.this,70);

                //右边第一个按钮
                SwipeMenuItem delete = new SwipeMenuItem(ScheduleActivity.this)
                        .setBackground(new ColorDrawable(getColor(R.color.errorTextColor)))
                        .setImage(R.drawable.ic_img_delete_white_padding)
                        .setTextColor(Color.WHITE)
                        .setWidth(width)
                        .setHeight(height);
                // Only the right-side menu gets an item, so a swipe shows the single delete button
                // and the left menu stays empty.
                swipeRightMenu.addMenuItem(delete);
            }
        };
        activity_schedule_rv.setSwipeMenuCreator(creator);

        OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int position) {
                // Closes the menu before the row is removed, so the open menu is not left on a row
                // that shifts into this position.
                menuBridge.closeMenu();
                int direction = menuBridge.getDirection();
                //右侧，删除
                if(direction == SwipeRecyclerView.RIGHT_DIRECTION){
                    // `deleteSchedule` reads the task id from `scheduleBeanList` at this position,
                    // so it must run before the adapter removes the row; the row disappears
                    // locally without waiting for any reply.
                    deleteSchedule(position);
                    scheduleAdapter.removeData(position);
                }

                // Re-checks the placeholder after a delete so that removing the last task shows
                // the empty view.
                if(scheduleBeanList.size() > 0){
                    activity_schedule_empty_ry.setVisibility(View.GONE);
                }else{
                    activity_schedule_empty_ry.setVisibility(View.VISIBLE);
                }

            }
        };
        activity_schedule_rv.setOnItemMenuClickListener(mItemMenuClickListener);

        // Passing `this` as the callback routes row taps to `onItemClick` and toggle taps to
        // `onCheckClick`.
        scheduleAdapter = new ScheduleAdapter(this,scheduleBeanList,this);
        activity_schedule_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_schedule_rv.setItemAnimator(new DefaultItemAnimator());
        activity_schedule_rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));//添加线
        activity_schedule_rv.setAdapter(scheduleAdapter);
    }

    /**
     * Sends TIMERTASK_DELETE with a one-element `ids` array holding the task at `position`, for
     * example {"ids":[12]}. It is sent whenever the inherited client exists, without the
     * `isConnected` check that `onCheckClick` makes.
     */
    private void deleteSchedule(int position) {
        RollerEyeApi.Command iId = RollerEyeApi.Command.TIMERTASK_DELETE;
        JSONObject iParam = new JSONObject();
        JSONArray ids = new JSONArray();

        try {
            ids.put(scheduleBeanList.get(position).getId());
            iParam.put("ids",ids);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //发送P2P
        if(p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, iId.to_JSONstring(iParam)));
        }
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        // The guard keeps a repeated `setUpData` from registering with EventBus twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // The receiver is registered even when no connection exists, so a later PATROL_SAVE still
        // triggers a reload.
        initBroadcast();
        //发送p2p信息
        if(p2PClient != null && p2PClient.isConnected() ){
            loadingDialog.autoShow();
            initData(0,count);
        }
    }

    /**
     * Requests one page of patrol tasks. `startId` is the number already loaded, used as an offset
     * rather than a task id, and the `count` parameter hides the field of the same name.
     */
    private void initData(int startId , int count) {
        RollerEyeApi.Command iId = RollerEyeApi.Command.TIMERTASK_LIST;
        JSONObject iParam = new JSONObject();
        try {
            iParam.put("startId",startId);
            iParam.put("type","patrol");
            iParam.put("count",count);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //发送P2P
        if(p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, iId.to_JSONstring(iParam)));
        }


    }

    /**
     * Fills the list with 20 random entries and then sorts it. Hours 7 and value 5 become "07:05",
     * the second value filling the minute slot. `repeat` is seven 0/1 digits, each followed by a
     * comma, for example "1,0,1,1,0,0,1,".
     */
    private void testData() {
        for(int i = 0; i < 20; i++){
            ScheduleBean scheduleBean = new ScheduleBean();
            scheduleBean.setName("Scout Route :" + i);

            int hours = new Random().nextInt(24);
            int seconds = new Random().nextInt(60);
            String time = (hours < 10 ? "0"+hours : ""+hours) + ":" +(seconds < 10 ? "0"+seconds : ""+seconds);

            scheduleBean.setStartTime(time);

            String repeat = "";
            for(int j = 0 ; j < 7 ; j++){
                repeat += new Random().nextInt(2)+",";
            }
            scheduleBean.setRepeat(repeat);

            scheduleBean.setActive(new Random().nextInt(2));
            scheduleBeanList.add(scheduleBean);
        }

        sortSchedule(scheduleBeanList);
        scheduleAdapter.updateUI();
    }

    @Override
    protected void onDestroy() {
        // Both registrations are undone here, so no event or broadcast reaches the activity after
        // it is gone.
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        if(myDataBroadCastReceiver != null){
            unregisterReceiver(myDataBroadCastReceiver);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage) {
        super.Event(ioMessage);
        if (ioMessage.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject obj = new JSONObject(ioMessage.getBody());
                if (obj.getInt("id") == 6001) {
                    Log.i(TAG ,obj.toString());
                    JSONObject iParam = obj.getJSONObject("body");
                    int status = iParam.getInt("status");
                    //成功
                    if(status == 0){

                        JSONArray tasks = iParam.getJSONArray("tasks");
                        for(int i = 0 ; i < tasks.length() ;i++){
                            JSONObject taskObj = tasks.getJSONObject(i);
                            ScheduleBean scheduleBean = new ScheduleBean();

                            scheduleBean.setId(taskObj.getInt("id"));
                            scheduleBean.setName(taskObj.getString("name"));
                            scheduleBean.setType(taskObj.getString("type"));

                            String time = taskObj.getString("startTime");
                            // Server times arrive as "yyyy-MM-dd HH:mm:ss" and are cut to "HH:mm",
                            // the form both `sortSchedule` and `onCheckClick` expect.
                            String timeStr = CommonUtils.timeTranslate(time,"yyyy-MM-dd HH:mm:ss","HH:mm");

                            scheduleBean.setStartTime(timeStr);

                            scheduleBean.setRepeatType(taskObj.getInt("repeatType"));
                            // The `repeatDays` array is turned into the string form that
                            // `onCheckClick` turns back with `repeatTranslate`.
                            scheduleBean.setRepeat(CommonUtils.repeatDateTranslate(taskObj.getJSONArray("repeatDays")));
                            scheduleBean.setExpire(taskObj.getInt("expire"));
                            scheduleBean.setActive(taskObj.getInt("active"));

                            //参数
                            JSONObject param = taskObj.getJSONObject("param");
                            ScheduleBean.ParamBean paramBean = new ScheduleBean.ParamBean();
                            paramBean.setNotice(param.getInt("notice"));
                            paramBean.setRecord(param.getInt("record"));
                            paramBean.setRoute(param.getString("route"));

                            scheduleBean.setParamBean(paramBean);

                            scheduleBeanList.add(scheduleBean);

                        }

                        // The whole list is re-sorted after every page, since a later page can
                        // hold earlier start times.
                        sortSchedule(scheduleBeanList);
                        //返回的内容等于Count需要继续拿下一页
                        if(tasks.length() == count){
                            initData(scheduleBeanList.size(),count);
                        }
                        //当数据全部获取完毕
                        else{
                            showLoadedList();
                        }
                    }else{
                        showLoadedList();
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initBroadcast() {
        myDataBroadCastReceiver = new MyDataBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommonConstant.PATROL_SAVE);
        registerReceiver(myDataBroadCastReceiver,intentFilter);

    }

    private class MyDataBroadCastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the list and refreshes the adapter before reloading, so no stale rows or
            // positions remain while pages arrive again from offset 0.
            if (intent.getAction().equals(CommonConstant.PATROL_SAVE)) {
                scheduleBeanList.clear();
                scheduleAdapter.updateUI();
                initData(0,count);
                loadingDialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.layout_left) {
            finish();
        }  else if (i == R.id.right_btn) {
            Intent intent = new Intent();
            intent.setClass(this, NewSchedulerActivity.class);
            startActivity(intent);
        }

    }

    //排序，从小到大
    /**
     * Ends loading: closes the dialog, shows the list and the empty placeholder if it has no task.
     */
    private void showLoadedList() {
        loadingDialog.dismiss();
        scheduleAdapter.updateUI();

        if(scheduleBeanList.size() > 0){
            activity_schedule_empty_ry.setVisibility(View.GONE);
        }else{
            activity_schedule_empty_ry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts in place by time of day. Each `HH:mm` string parses to a Date on the same day, so
     * "08:30" sorts before "21:05". `Collections.sort` is stable, so equal times keep their
     * arrival order. A string that fails to parse makes the comparator return 1, placing `o1`
     * after `o2`.
     */
    private void sortSchedule(List<ScheduleBean> recordBeanList) {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        //根据时间排序
        Collections.sort(recordBeanList, new Comparator<ScheduleBean>(){
            @Override
            public int compare(ScheduleBean o1, ScheduleBean o2) {
                try {
                    return sdf.parse(o1.getStartTime()).compareTo(sdf.parse(o2.getStartTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 1;
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // `putExtra` with this object compiles only because `ScheduleBean` is Serializable or
        // Parcelable, and `NewSchedulerActivity` receives it under the key "scheduleBean".
        ScheduleBean scheduleBean = scheduleBeanList.get(position);
        Intent intent = new Intent();
        intent.putExtra("scheduleBean",scheduleBean);
        intent.setClass(this, NewSchedulerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCheckClick(View view, int position) {
        // Flips `active` on the local entry first and then sends TIMERTASK_EDIT with the whole
        // task, so the robot receives every field, not just the changed flag.
        RollerEyeApi.Command iId = RollerEyeApi.Command.TIMERTASK_EDIT;
        JSONObject iParam = new JSONObject();

        try {
            ScheduleBean scheduleBean = scheduleBeanList.get(position);
            if(scheduleBean.getActive() == 1){
                scheduleBean.setActive(0);
            }else{
                scheduleBean.setActive(1);
            }

            iParam.put("id",scheduleBean.getId());
            iParam.put("name", scheduleBean.getName());
            iParam.put("type",scheduleBean.getType());
            iParam.put("repeatType",scheduleBean.getRepeatType());
            // This reverses the parsing in `Event`: the repeat string goes back to a day array,
            // and "HH:mm" goes back to "yyyy-MM-dd HH:mm:ss".
            iParam.put("repeatDays", CommonUtils.repeatTranslate(scheduleBean.getRepeat()));
            String time = scheduleBean.getStartTime();
            String timeStr = CommonUtils.timeTranslate(time,"HH:mm","yyyy-MM-dd HH:mm:ss");
            iParam.put("startTime",timeStr);
            iParam.put("expire",scheduleBean.getExpire());
            iParam.put("active",scheduleBean.getActive());

            //参数
            JSONObject param = new JSONObject();
            param.put("notice",scheduleBean.getParamBean().getNotice());
            param.put("record",scheduleBean.getParamBean().getRecord());
            param.put("route",scheduleBean.getParamBean().getRoute());
            iParam.put("param",param);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //发送P2P
        P2PClient p2PClient = Global.getInstance().getP2PClient(this);
        if(p2PClient!=null && p2PClient.isConnected()) {
            Log.i(TAG,iId.to_JSONstring(iParam));
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, iId.to_JSONstring(iParam)));
        }
    }

}
