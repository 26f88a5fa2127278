/*
 * Lets the user create or edit a timed patrol schedule and send it over the P2P link. setUpData
 * either takes a ScheduleBean from the intent or builds a default one, and data2View shows it. The
 * time picker, the two switches and the two choice dialogs then write user edits straight back
 * into that same bean. Route choices come from a NAV_LIST request whose reply arrives later as an
 * IoMessage on EventBus. Saving sends TIMERTASK_ADD or TIMERTASK_EDIT; a successful reply
 * broadcasts the schedule id and closes the screen, and a failed one shows a dialog. EventBus is
 * registered only between onResume and onPause, so replies that arrive while the screen is paused
 * are not handled here.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.ScheduleBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.TimePicker;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Adapter.ListChoiseAdapter;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.DaysOfWeek;
import com.evrino.rollereye.Utils.DensityUtil;

import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSchedulerActivity extends BaseActivity implements View.OnClickListener {

    private TimePicker activity_new_scheduler_timepicker;
    private TextView activity_new_scheduler_repeat_tv;
    private TextView activity_new_scheduler_route_tv;

    private String TAG = "NewSchedulerActivity";

    private Switch activity_new_scheduler_notice_switch;
    private Switch activity_new_scheduler_record_switch;

    private RelativeLayout activity_new_scheduler_repeat_layout;
    private RelativeLayout activity_new_scheduler_router_layout;

    private LinearLayout layout_left;
    private TextView right_title;

    /**
     * The one schedule being edited; every listener and dialog changes it in place, and save()
     * serializes whatever it holds at that moment.
     */
    private ScheduleBean mScheduleBean;

    /**
     * setUpData sets saveType to one of these two markers, and save() reads it to choose between
     * the add and edit commands.
     */
    private int type_add = 0;
    private int type_edit = 1;
    private int saveType;

    private Disposable myDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        this.setContentView(R.layout.activity_new_scheduler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
        // Guarded because onResume runs again after each pause, and registering the same
        // subscriber twice would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage msg) {
        switch (msg.getType()) {
            case IoMessage.P2P_TYPE:
                String data = msg.getBody();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                    // getInt throws when the key is missing; the catch at the end only logs, so a
                    // malformed reply is dropped.
                    int id = jsonObject.getInt("id");
                    if (id == 5005) {
                        jsonObject = jsonObject.getJSONObject("body");
                        int status = jsonObject.getInt("status");
                        // A non-zero status on the route reply is ignored without any feedback to
                        // the user.
                        if (status == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("paths");
                            List<Map<String, String>> datalist = new ArrayList<Map<String, String>>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String path = jsonArray.getString(i);
                                Map<String, String> data_map = new HashMap<String, String>();
                                data_map.put("value", path);
                                datalist.add(data_map);
                            }
                            // Each path becomes a map under "value", the key ListChoiseAdapter and
                            // dialogChoice read. For example, paths ["a","b"] give two rows, and
                            // the current route text is preselected. An empty array shows a hint
                            // instead.
                            if (datalist.size() > 0) {
                                dialogChoice(datalist, activity_new_scheduler_route_tv.getText().toString());
                            } else {
                                myCustomerDialog(getString(R.string.patrol_no_waypoint_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                }, null, null).show();
                            }
                        }
                    } else if (id == 6003 ||
                            id == 6004) {
                        Log.i(TAG, jsonObject.toString());
                        // The spinner is dismissed before the body is parsed, so a reply with a
                        // bad body still clears it.
                        loadingDialog.dismiss();
                        jsonObject = jsonObject.getJSONObject("body");
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            //发布数据给其他界面刷新数据
                            Intent intent = new Intent(CommonConstant.PATROL_SAVE);
                            // For a new schedule this is the 0 set in setUpData, because nothing
                            // in this class replaces it with an id from the reply.
                            intent.putExtra("id", mScheduleBean.getId());
                            sendBroadcast(intent);
                            finish();
                        } else {
                            myCustomerDialog(getString(R.string.schedule_save_fail), getString(R.string.OK), new DialogInterface.OnClickListener() {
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
                break;
            default:
                break;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }
    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        right_title.setOnClickListener(this);
        activity_new_scheduler_repeat_layout.setOnClickListener(this);
        activity_new_scheduler_router_layout.setOnClickListener(this);

        // The picker's string is stored unchanged; save() later parses it with the pattern
        // "HH:mm".
        activity_new_scheduler_timepicker.setResultListener(new TimePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                mScheduleBean.setStartTime(time);
            }
        });

        // Both switches store 1 for on and 0 for off, the same encoding data2View compares against
        // when it sets the checked state.
        activity_new_scheduler_record_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mScheduleBean.getParamBean().setRecord(1);
                } else {
                    mScheduleBean.getParamBean().setRecord(0);
                }
            }
        });

        activity_new_scheduler_notice_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mScheduleBean.getParamBean().setNotice(1);
                } else {
                    mScheduleBean.getParamBean().setNotice(0);
                }
            }
        });
    }

    private void initView() {
        layout_left = findViewById(R.id.layout_left);
        right_title = findViewById(R.id.right_title);
        activity_new_scheduler_timepicker = findViewById(R.id.activity_new_scheduler_timepicker);
        activity_new_scheduler_repeat_tv = findViewById(R.id.activity_new_scheduler_repeat_tv);
        activity_new_scheduler_route_tv = findViewById(R.id.activity_new_scheduler_route_tv);
        activity_new_scheduler_repeat_layout = findViewById(R.id.activity_new_scheduler_repeat_layout);
        activity_new_scheduler_router_layout = findViewById(R.id.activity_new_scheduler_router_layout);
        activity_new_scheduler_notice_switch = findViewById(R.id.activity_new_scheduler_notice_switch);
        activity_new_scheduler_record_switch = findViewById(R.id.activity_new_scheduler_record_switch);

        // loadingDialog is not declared in this class. save() shows it, and the 6003/6004 reply
        // dismisses it.
        loadingDialog = new LoadingDialog(this, true);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // An intent extra means edit mode. Active is forced to 1, so saving an edited schedule
        // always re-enables it.
        Serializable pointBean = getIntent().getSerializableExtra("scheduleBean");
        if (pointBean != null) {
            mScheduleBean = (ScheduleBean) pointBean;
            mScheduleBean.setActive(1);

            saveType = type_edit;
        } else {
            mScheduleBean = new ScheduleBean();
            // Uses the device's default locale, giving the current hour and minute in the same
            // "HH:mm" form the picker and save() use.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // Id 0 is what the add request sends for a schedule that does not exist yet.
            mScheduleBean.setId(0);
            mScheduleBean.setType("patrol");
            mScheduleBean.setStartTime(sdf.format(new Date()));//当前时间
            mScheduleBean.setRepeat("0,0,0,0,0,0,0");//空
            mScheduleBean.setExpire(0);
            mScheduleBean.setActive(1);//激活
            mScheduleBean.setRepeatType(1);//默认单次

            ScheduleBean.ParamBean paramBean = new ScheduleBean.ParamBean();
            paramBean.setNotice(1);//默认告警（开启）
            paramBean.setRecord(1);//默认录像（开启）
            mScheduleBean.setParamBean(paramBean);
            saveType = type_add;
        }
        data2View();
    }

    /**
     * Copies the bean into the widgets. A new bean has no route yet, so the route text starts
     * empty.
     */
    private void data2View() {
        activity_new_scheduler_timepicker.setCurrentTime(mScheduleBean.getStartTime());
        activity_new_scheduler_repeat_tv.setText(getRepeatText(mScheduleBean.getRepeat()));
        activity_new_scheduler_route_tv.setText(mScheduleBean.getParamBean().getRoute());
        // Calling setChecked also fires the switch listeners when the state changes; they only
        // write the same value back into the bean.
        activity_new_scheduler_notice_switch.setChecked(mScheduleBean.getParamBean().getNotice() == 1 ? true : false);//告警
        activity_new_scheduler_record_switch.setChecked(mScheduleBean.getParamBean().getRecord() == 1 ? true : false);//录像
    }

    /**
     * Turns a comma-separated string of seven 0/1 flags into a readable day summary. For example,
     * "0,1,0,0,0,0,1" marks days 1 and 6, using the same day indexes as the week dialog, where 0
     * is Sunday. Null gives an empty day set. A string with fewer than seven parts throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getRepeatText(String repeatStr) {
        DaysOfWeek daysOfWeek = new DaysOfWeek(0);
        if (repeatStr != null) {
            String[] days = repeatStr.split(",");
            for (int d = 0; d < 7; d++) {
                if (days[d].equals("1")) {
                    daysOfWeek.set(d, true);
                }
            }
        }
        return daysOfWeek.toString(this, true);
    }


    /**
     * 将每天是否选择转为逗号分隔的字符串
     *
     * @param eweeks 每个星期是否选择
     */
    protected String getRepeatDate2String(boolean[] eweeks) {
        // Works for any array length. For example, [true,false,true] builds "1,0,1," and the
        // trailing comma is then cut off, giving "1,0,1". An empty array returns "".
        String week = "";
        for (int i = 0; i < eweeks.length; i++) {
            if (eweeks[i]) {
                week = week + "1,";
            } else {
                week = week + "0,";
            }
        }
        if (week.length() > 0) {
            return week.substring(0, week.length() - 1);
        }
        return week;
    }


    private void createWeekChoiseData() {
        // Indexes 1 to 7 of the weekday array hold Sunday through Saturday, so row i of the dialog
        // matches position i of the repeat string. Names are always in English, whatever the
        // device locale is.
        int[] dayIndex = {1, 2, 3, 4, 5, 6, 7};
        String[] week = new DateFormatSymbols(Locale.US).getWeekdays();
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (int i = 0; i < dayIndex.length; i++) {
            Map<String, String> data_map = new HashMap<String, String>();
            data_map.put("value", week[dayIndex[i]]);
            data.add(data_map);
        }
        //设置已经选择了的数据项
        Set<String> initSels = new HashSet<String>();
        // Preselection is keyed by day name, the same key the adapter's selection set holds. The
        // repeat string must have at least seven parts.
        String[] repearStr = mScheduleBean.getRepeat().split(",");
        for (int i = 0; i < 7; i++) {
            if (repearStr[i].equals("1")) {
                initSels.add(week[dayIndex[i]]);
            }
        }


        multDialogChoice(data, initSels);

    }

    /**
     * Multi-select dialog: the adapter's set of selected value strings is the only selection
     * state, and a tap adds or removes that row's value. The bean changes only when OK is pressed,
     * so Cancel discards the edits.
     */
    private void multDialogChoice(List<Map<String, String>> datalist, Set<String> initSelectedDatas) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.Repeat));

        View view = View.inflate(this, R.layout.dialog_listview, null);
        ListView listview = view.findViewById(R.id.dialog_listview_list);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listview.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // The list is fixed at half of the real screen height, because seven day rows may not fit
        // otherwise.
        params.height = (int) (DensityUtil.getTruelyHeightPx(this) * 0.5);


        final ListChoiseAdapter listChoiseAdapter = new ListChoiseAdapter(this, datalist);
        listChoiseAdapter.setmSeleted(initSelectedDatas);

        listview.setAdapter(listChoiseAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!listChoiseAdapter.getmSeleted().contains(datalist.get(position).get("value"))) {
                    listChoiseAdapter.getmSeleted().add(datalist.get(position).get("value"));
                } else {
                    listChoiseAdapter.getmSeleted().remove(datalist.get(position).get("value"));
                }
                listChoiseAdapter.notifyDataSetChanged();
            }
        });

        builder.setContentView(view);
        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Rebuilds the flags in list order. For example, Monday and Friday
                        // selected give indexes 1 and 5, so the repeat string is "0,1,0,0,0,1,0"
                        // and repeatType becomes 3. With no day selected, the string is all zeros
                        // and repeatType goes back to 1.
                        boolean[] booleans = new boolean[datalist.size()];
                        DaysOfWeek daysOfWeek = new DaysOfWeek(0);
                        for (int i = 0; i < datalist.size(); i++) {
                            if (listChoiseAdapter.getmSeleted().contains(datalist.get(i).get("value"))) {
                                booleans[i] = true;
                            } else {
                                booleans[i] = false;
                            }
                            daysOfWeek.set(i, booleans[i]);
                        }
                        activity_new_scheduler_repeat_tv.setText(daysOfWeek.toString(NewSchedulerActivity.this, true));
                        //转成字符串发送
                        mScheduleBean.setRepeat(getRepeatDate2String(booleans));
                        //设置任务方式
                        if(mScheduleBean.getRepeat().contains("1")){
                            mScheduleBean.setRepeatType(3);
                        }else{
                            mScheduleBean.setRepeatType(1);
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * 弹出选择框
     *
     * @param selectValue 需要选中的数据
     */
    private void dialogChoice(List<Map<String, String>> datalist, String selectValue) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.Route));
        View view = View.inflate(this, R.layout.dialog_listview, null);
        //1.获取ListView控件
        ListView listview = view.findViewById(R.id.dialog_listview_list);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listview.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // The height is capped at half the screen only when there are more than three routes;
        // shorter lists keep the height set in the layout.
        if (datalist.size() > 3) {
            params.height = (int) (DensityUtil.getTruelyHeightPx(this) * 0.5);
        }

        // 2.创建数据内容
        final ListChoiseAdapter listChoiseAdapter = new ListChoiseAdapter(this, datalist);
        // 设置需要选择的数据
        listChoiseAdapter.getmSeleted().add(selectValue);

        // 3.设置数据源-适配器
        listview.setAdapter(listChoiseAdapter);
        // 4.设置监听器
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Clearing before adding keeps exactly one entry in the set, which the OK handler
                // depends on when it reads element 0.
                listChoiseAdapter.getmSeleted().clear();
                listChoiseAdapter.getmSeleted().add(datalist.get(position).get(
                        "value"));
                listChoiseAdapter.notifyDataSetChanged();
            }
        });
        builder.setContentView(view);
        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looks up the selected value in the list. If it is not present, for
                        // example a previous route the robot no longer reports, selValue stays ""
                        // and the dialog stays open.
                        String selValue = "";
                        for (int i = 0; i < datalist.size(); i++) {
                            if (datalist.get(i).get("value").equals(
                                    new ArrayList<String>(listChoiseAdapter.getmSeleted()).get(0))) {
                                selValue = datalist.get(i).get("value");
                            }
                        }
                        if (!selValue.equals("")) {
                            //设置任务名称
                            mScheduleBean.setName(selValue);
                            //设置参数路径
                            mScheduleBean.getParamBean().setRoute(selValue);

                            //赋值给文本显示控件
                            activity_new_scheduler_route_tv.setText(selValue);
                            dialog.dismiss();
                        }

                    }
                });
        builder.setNegativeButton(getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(myDisposable != null){
            myDisposable.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes without saving; the other rows open the day dialog, request the route list,
        // or save.
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_new_scheduler_repeat_layout:
                createWeekChoiseData();
                break;
            case R.id.activity_new_scheduler_router_layout:
                queryNavList();
                break;
            case R.id.right_title:
                save();
                break;
        }
    }

    /**
     * Refuses to save without a route. Otherwise it builds the request JSON from the bean and
     * sends it over P2P. The result arrives later in Event as reply 6003 or 6004.
     */
    private void save() {
        Gson gson = new Gson();
        Log.i(TAG, gson.toJson(mScheduleBean));
        if (mScheduleBean.getParamBean().getRoute() == null || mScheduleBean.getParamBean().getRoute().equals("")) {
            myCustomerDialog(getString(R.string.schedule_select_route), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, null).show();
            return;
        }
        RollerEyeApi.Command command;
        // The command is chosen only by how the screen was opened, not by the bean's id.
        if (saveType == type_add) {
            command = RollerEyeApi.Command.TIMERTASK_ADD;
        } else {
            command = RollerEyeApi.Command.TIMERTASK_EDIT;
        }

        //构建JSON对象
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", mScheduleBean.getId());
            jsonObject.put("name", mScheduleBean.getName());
            jsonObject.put("type", mScheduleBean.getType());
            jsonObject.put("repeatType", mScheduleBean.getRepeatType());
            //传输时星期需要平台的格式
            jsonObject.put("repeatDays", CommonUtils.repeatTranslate(mScheduleBean.getRepeat()));
            //传输时间需要平台时间格式
            jsonObject.put("startTime",CommonUtils.timeTranslate(mScheduleBean.getStartTime(),
                    "HH:mm","yyyy-MM-dd HH:mm:ss"));
            jsonObject.put("expire", mScheduleBean.getExpire());
            jsonObject.put("active", mScheduleBean.getActive());

            // Notice, record and route are nested under "param", matching the bean's ParamBean.
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("notice", mScheduleBean.getParamBean().getNotice());
            paramJSON.put("record", mScheduleBean.getParamBean().getRecord());
            paramJSON.put("route", mScheduleBean.getParamBean().getRoute());
            jsonObject.put("param", paramJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        P2PClient client = Global.getInstance().getP2PClient(this);
        // With no connected client the save silently does nothing, and no spinner is shown.
        if (client == null || !client.isConnected())
            return;

        // The spinner stays up until the save reply arrives and Event dismisses it.
        loadingDialog.show();
        Log.i(TAG, command.to_JSONstring(jsonObject));
        client.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE,
                command.to_JSONstring(jsonObject)));
    }

    private void queryNavList() {
        // Asks the robot for its saved routes with an empty body. Only a null client is checked
        // here, and the list arrives asynchronously as reply 5005 in Event.
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_LIST;
        P2PClient client = Global.getInstance().getP2PClient(this);
        if (client != null) {
            client.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }
}
