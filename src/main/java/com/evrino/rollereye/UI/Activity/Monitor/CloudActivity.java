/*
 * Shows the user's cloud recordings in a four-column grid, with storage use and banners for
 * opening or renewing the cloud service. Pages of records come from the server through two
 * QueryRecords overloads. The undated one appends older pages or prepends newer ones around the
 * ids already in cloud_record_list. The dated one clears the list and starts again from a chosen
 * day. Broadcasts, edit-mode deletes and downloads change the same list, which is handed to
 * CloudRecordAdapter. Every network call is added to one CompositeDisposable that onDestroy
 * disposes.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ServerBean.CloudRecordBean;
import com.evrino.rollereye.Bean.ServerBean.MemoryBean;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.QueryRecordBean;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.DividerGridItemDecoration;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.MyDatePickerDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudMealActivity;
import com.evrino.rollereye.UI.Adapter.CloudRecordAdapter;
import com.evrino.rollereye.Utils.CommonUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Receives item clicks, long clicks and selection changes back from CloudRecordAdapter, and
 * handles every button click on the screen through one onClick switch.
 */
public class CloudActivity extends BaseStateActivity implements CloudRecordAdapter.onItemCallback, View.OnClickListener {
    private String TAG = "CloudActivity";

    private RecyclerView activity_record_recyclerView;
    private CloudRecordAdapter recordAdapter;
    /**
     * Backing list for the grid. Besides real records it can hold one placeholder CloudRecordBean
     * with no url, which QueryRecords inserts as a divider before the first record that is close
     * to expiry.
     */
    private List<CloudRecordBean> cloud_record_list = new ArrayList<>();
    private LinearLayout layout_left;
    private TextView activity_record_use_size;
    private TextView activity_record_total_size;
    private ImageButton activity_record_edit_btn;
    private RelativeLayout activity_record_top;
    private RelativeLayout activity_record_edit_bar;
    private TextView activity_record_edit_cancel;
    private ImageButton activity_record_edit_delete;
    private RelativeLayout activity_cloud_empty_ry;
    /**
     * Collects every subscription made by the network calls below, so that onDestroy can dispose
     * them all at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private long useSize;
    private long totalSize;
    private MyDatePickerDialog datePickerDialog;
    /**
     * -1 means no date has been picked yet. The first picker then opens on today, and later
     * pickers reopen on the last chosen date.
     */
    private int mYear = -1, mMonth = -1, mDay = -1;
    private ImageButton activity_record_calendar_btn;
    private RefreshLayout refreshLayout;
    private TextView center_title;
    private ProgressBar activity_record_storage;
    private LinearLayout activity_record_close_ly;
    private Button activity_record_open_btn;
    private MyDataBroadCastReceiver myDataBroadCastReceiver;
    private LinearLayout activity_record_service_ly;
    private Button activity_record_service_btn;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_cloud_record);
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        initView();
        initEvent();
    }

    // 选择日期，查询该日的云录像
    private void showDatePickerDialog() {
        // Calendar.MONTH is zero-based, and it is stored and passed to the picker unchanged.
        Calendar c = Calendar.getInstance();
        if (mYear == -1) {
            mYear = c.get(Calendar.YEAR);
        }
        if (mMonth == -1) {
            mMonth = c.get(Calendar.MONTH);
        }
        if (mDay == -1) {
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }
        datePickerDialog = new MyDatePickerDialog(this, R.style.DatePickerDialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mYear = year;
                mMonth = month;
                mDay = dayOfMonth;
                // The picker's month is zero-based, hence month + 1. The parts are not
                // zero-padded: day 5 of month index 2 in year Y becomes "Y-3-5".
                String datetime = year + "-" + (month + 1) + "-" + dayOfMonth;
                // Uses the dated overload, which clears the grid and fetches 12 records from the
                // start of the chosen day rather than paging from the current list.
                QueryRecords(0, 12, datetime);
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.setCancelable(true);
        // The picker only allows today back to 80 days ago: 6912000000 ms is 80 × 86,400,000 ms.
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // 只能选择最近 80 天
        datePicker.setMinDate(System.currentTimeMillis() - 6912000000L);
        datePicker.setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    // 请求http, 开通云服务
    private void setCloudService() {
        loadingDialog.show();
        // Sends 1 for the current token's cloud setting. The loading dialog shown just above is
        // dismissed in both onNext and onError.
        Global.getInstance().getHttpServices().getServerServiceAPI().cloudServiceSettings(Global.getInstance().getToken(this), 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NormalBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(NormalBean normalBean) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        // The "service not opened" layout is hidden only on a success code. Any
                        // other code, or an error, leaves it shown.
                        if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            activity_record_close_ly.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Wires the paging gestures and routes the click of every button on the screen to onClick
     * below.
     */
    @Override
    protected void initEvent() {
        super.initEvent();
        activity_record_edit_btn.setOnClickListener(this);
        // 加载更早的数据
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Load-more asks for 12 records starting from the last item's id, so the older
                // page is appended. With an empty list it starts again from id 0.
                if (cloud_record_list.size() > 0)
                    QueryRecords(cloud_record_list.get(cloud_record_list.size() - 1).getId(), 12);
                else {
                    QueryRecords(0, 12);
                }
            }
        });
        // 刷新，加载更新的数据
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                if (cloud_record_list.size() > 0) {
                    // Refresh asks for newer records: the negative count makes QueryRecords
                    // prepend them. The list's first id is used as the anchor. A front entry with
                    // id 0 is skipped when another entry follows, since the divider entries added
                    // in QueryRecords are created without setting an id.
                    if (cloud_record_list.get(0).getId() == 0 && cloud_record_list.size() > 1)
                        QueryRecords(cloud_record_list.get(1).getId(), -12);
                    else
                        QueryRecords(cloud_record_list.get(0).getId(), -12);
                } else {
                    // With nothing loaded, a refresh behaves like the first load.
                    QueryRecords(0, 12);
                }
            }
        });
        layout_left.setOnClickListener(this);
        activity_record_edit_cancel.setOnClickListener(this);
        activity_record_edit_delete.setOnClickListener(this);
        activity_record_calendar_btn.setOnClickListener(this);
        activity_record_open_btn.setOnClickListener(this);
        activity_record_service_btn.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        refreshLayout = findViewById(R.id.refreshLayout);
        layout_left = findViewById(R.id.layout_left);
        activity_record_use_size = findViewById(R.id.activity_record_use_size);
        activity_record_total_size = findViewById(R.id.activity_record_total_size);
        activity_record_edit_btn = findViewById(R.id.activity_record_edit_btn);
        activity_record_top = findViewById(R.id.activity_record_top);
        activity_record_edit_bar = findViewById(R.id.activity_record_edit_bar);
        activity_record_edit_cancel = findViewById(R.id.activity_record_edit_cancel);
        activity_record_edit_delete = findViewById(R.id.activity_record_edit_delete);
        activity_record_calendar_btn = findViewById(R.id.activity_record_calendar_btn);
        activity_cloud_empty_ry = findViewById(R.id.activity_cloud_empty_ry);
        center_title = findViewById(R.id.center_title);
        // 修改标题
        center_title.setVisibility(View.VISIBLE);
        center_title.setText(R.string.Cloud_Library);
        activity_record_recyclerView = findViewById(R.id.activity_record_recyclerView);
        // The adapter gets this same list, and the query, delete and broadcast code below change
        // it in place and then notify the adapter.
        recordAdapter = new CloudRecordAdapter(this, cloud_record_list, this);
        activity_record_recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Four records per row.
        activity_record_recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        activity_record_recyclerView.addItemDecoration(new DividerGridItemDecoration(this, R.drawable.bg_grid_divider));
        // 设置适配器
        activity_record_recyclerView.setAdapter(recordAdapter);
        activity_record_storage = findViewById(R.id.activity_record_storage);
        // loadingDialog is assigned here, so setUpData, which shows it, depends on initView having
        // run first.
        loadingDialog = new LoadingDialog(this, true);
        // The inherited connection view is hidden on this screen.
        customer_connectview.setVisibility(View.GONE);
        // 未开通云服务时显示的布局
        activity_record_close_ly = findViewById(R.id.activity_record_close_ly);
        activity_record_open_btn = findViewById(R.id.activity_record_open_btn);
        activity_record_service_ly = findViewById(R.id.activity_record_service_ly);
        activity_record_service_btn = findViewById(R.id.activity_record_service_btn);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        // The isRegistered check keeps a repeated setUpData from registering twice. onDestroy
        // undoes this.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        initBroadcast();

        // The dialog stays up until the first page's onNext or onError dismisses it.
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        // First page: 12 records from id 0, appended to the empty list, plus the storage figures.
        QueryRecords(0, 12);
        initMemory();
    }

    /**
     * Reads the account info and toggles two banners: the "open cloud service" layout and the
     * renewal layout. It runs on every onResume, and errors are ignored, so the banners keep their
     * last state.
     */
    private void initCloudService() {
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryInfo(Global.getInstance().getToken(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(UserBean userBean) {
                        // A cloud flag of 0 shows the layout whose button calls setCloudService.
                        // Any other value hides it.
                        if (userBean.getData().getCloud() == 0) {
                            activity_record_close_ly.setVisibility(View.VISIBLE);
                        } else {
                            activity_record_close_ly.setVisibility(View.GONE);
                        }

                        // The renewal layout is only touched for members with a due day. For
                        // anyone else it keeps whatever visibility it had.
                        if (userBean.getData().getMember() == 1) {
                            if (userBean.getData().getDueDay() != null) {

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    // The due day must be in yyyy-MM-dd form. If parsing fails,
                                    // the stack trace is printed and the layout is left unchanged.
                                    Date due_day = formatter.parse(userBean.getData().getDueDay());

                                    // The distance is compared with CLOUDY_SERVICE_EXPIRE_DAY
                                    // inclusively. A value at or below it shows the layout whose
                                    // button opens CloudMealActivity.
                                    long day = CommonUtils.compareDateDistance(due_day, new Date());
                                    Log.i(TAG, day + "");
                                    if (day <= CommonConstant.CLOUDY_SERVICE_EXPIRE_DAY) {
                                        activity_record_service_ly.setVisibility(View.VISIBLE);
                                    } else
                                        activity_record_service_ly.setVisibility(View.GONE);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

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
     * Fetches used and total storage, and fills the two size labels and the progress bar. It is
     * called again after deletes, removals and newer-record refreshes, so the figures follow the
     * list.
     */
    private void initMemory() {
        Global.getInstance().getHttpServices().getServerServiceAPI().memoryStatistics(Global.getInstance().getToken(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MemoryBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(MemoryBean memoryBean) {
                        useSize = memoryBean.getData().getSize();
                        totalSize = memoryBean.getData().getTotalSize();
                        activity_record_use_size.setText(getString(R.string.record_use_size) + CommonUtils.sizeFromLong2Text(useSize));
                        activity_record_total_size.setText(getString(R.string.record_total_size) + CommonUtils.sizeFromLong2Text(totalSize));
                        // Rounds the percentage up: 150 of 1000 gives 15. Any use below 1% still
                        // shows 1, since 1 of 1000 gives ceil(0.1) = 1.
                        activity_record_storage.setProgress((int) Math.ceil(useSize * 100d / totalSize));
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
     * Date-based query. Unlike the paging overload, it throws away the current list first and
     * redraws the whole grid with updateUI instead of range notifications.
     */
    private void QueryRecords(long beginId, int fileCount, String days) {
        // The list is cleared and the adapter notified before the request, so old records vanish
        // while the new ones load, even if the request then fails.
        cloud_record_list.clear();
        recordAdapter.notifyDataSetChanged();
        // Resetting the divider flag lets this result get its own divider before its first
        // near-expiry record.
        recordAdapter.setHasDivide(false);
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryVideos(Global.getInstance().getToken(this), beginId, fileCount, days)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryRecordBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(QueryRecordBean queryRecordBean) {
                        // Both refresh and load-more are finished whichever gesture started the
                        // call. This is harmless for the one that was not running.
                        loadingDialog.dismiss();
                        refreshLayout.finishRefresh(true);
                        refreshLayout.finishLoadMore(true);
                        Log.i(TAG, new Gson().toJson(queryRecordBean));
                        // On a non-success code nothing is added. The list then stays empty after
                        // the clear above, but the empty view is not shown.
                        if (queryRecordBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            List<CloudRecordBean> tempList = new ArrayList<>();
                            for (int i = 0; i < queryRecordBean.getData().size(); i++) {
                                QueryRecordBean.DataBean dataBean = queryRecordBean.getData().get(i);
                                CloudRecordBean recordBean = new CloudRecordBean();
                                recordBean.setUrl(dataBean.getUrl());
                                recordBean.setFile_size(dataBean.getFile_size());
                                recordBean.setFile_type(dataBean.getFile_type());
                                recordBean.setExpire_date(dataBean.getExpire_date());
                                // At most one divider exists while the adapter's flag is set. The
                                // divider goes into tempList just before the first record that
                                // qualifies, so it sits directly in front of that record in the
                                // grid.
                                if (!recordAdapter.isHasDivide()) {
                                    // 在即将过期的录像前插入一个分隔项
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        Date expire_date = formatter.parse(dataBean.getExpire_date());
                                        // The distance is whole days either side of now: the
                                        // millisecond difference is divided by 86,400,000,
                                        // truncating toward zero, before abs. An expiry 2.5 days
                                        // ahead gives -2.5 days, truncated to -2, then 2. So
                                        // records that expired recently also count.
                                        long day = Math.abs((new Date().getTime() - expire_date.getTime()) / (24 * 60 * 60 * 1000));
                                        // The comparison is strict: a distance equal to
                                        // CLOUDY_RECORD_EXPIRE_DAY does not add the divider.
                                        if (day < CommonConstant.CLOUDY_RECORD_EXPIRE_DAY) {
                                            tempList.add(new CloudRecordBean());
                                            recordAdapter.setHasDivide(true);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                recordBean.setDuration(dataBean.getDuration());
                                recordBean.setDate(dataBean.getDate());
                                recordBean.setId(dataBean.getId());
                                recordBean.setThumb_url(dataBean.getThumb_url());
                                recordBean.setFile_name(dataBean.getName());
                                // Each record is added and then checked against the local download
                                // folder, so local_path is set before the grid shows it.
                                tempList.add(recordBean);

                                // 扫描本地是否已下载该云录像
                                scanLocalRecord(recordBean);
                            }
                            // The only caller passes 12, so here the records always go after the
                            // cleared list.
                            if (fileCount > 0) {
                                cloud_record_list.addAll(tempList);
                            } else {
                                cloud_record_list.addAll(0, tempList);
                            }

                            recordAdapter.updateUI();

                            // The empty view follows the list size, and a lone divider would count
                            // as content.
                            if (cloud_record_list.size() > 0)
                                activity_cloud_empty_ry.setVisibility(View.GONE);
                            else
                                activity_cloud_empty_ry.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        Log.i(TAG, String.valueOf(e.getMessage()));
                        refreshLayout.finishRefresh(true);
                        refreshLayout.finishLoadMore(true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Paging query from beginId. A positive fileCount fetches older records and appends them, a
     * negative one fetches newer records and prepends them. The divider flag is not reset here, so
     * across appended pages only the first near-expiry record gets a divider.
     */
    private void QueryRecords(long beginId, int fileCount) {
        Log.i(TAG, "参数：" + beginId + "  ," + fileCount);
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryVideos(Global.getInstance().getToken(this), beginId, fileCount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryRecordBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(QueryRecordBean queryRecordBean) {
                        loadingDialog.dismiss();
                        refreshLayout.finishRefresh(true);
                        refreshLayout.finishLoadMore(true);
                        Log.i(TAG, new Gson().toJson(queryRecordBean));
                        if (queryRecordBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            Log.i(TAG, new Gson().toJson(queryRecordBean));
                            // The size is captured before the insert, because the range
                            // notifications below need the old end position.
                            int oldSize = cloud_record_list.size();
                            List<CloudRecordBean> tempList = new ArrayList<>();
                            for (int i = 0; i < queryRecordBean.getData().size(); i++) {
                                QueryRecordBean.DataBean dataBean = queryRecordBean.getData().get(i);
                                CloudRecordBean recordBean = new CloudRecordBean();
                                recordBean.setUrl(dataBean.getUrl());
                                recordBean.setFile_size(dataBean.getFile_size());
                                recordBean.setFile_type(dataBean.getFile_type());
                                recordBean.setExpire_date(dataBean.getExpire_date());
                                // Same single-divider rule as in the dated overload, with the same
                                // strict day threshold.
                                if (!recordAdapter.isHasDivide()) {
                                    // 在即将过期的录像前插入一个分隔项
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        Date expire_date = formatter.parse(dataBean.getExpire_date());
                                        long day = Math.abs((new Date().getTime() - expire_date.getTime()) / (24 * 60 * 60 * 1000));
                                        if (day < CommonConstant.CLOUDY_RECORD_EXPIRE_DAY) {
                                            tempList.add(new CloudRecordBean());
                                            recordAdapter.setHasDivide(true);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                recordBean.setDuration(dataBean.getDuration());
                                recordBean.setDate(dataBean.getDate());
                                recordBean.setId(dataBean.getId());
                                recordBean.setThumb_url(dataBean.getThumb_url());
                                recordBean.setFile_name(dataBean.getName());
                                tempList.add(recordBean);

                                // 扫描本地是否已下载该云录像
                                scanLocalRecord(recordBean);
                            }
                            // The sign of fileCount picks the side: positive appends older
                            // records, negative puts the newer batch at the front in the server's
                            // order.
                            if (fileCount > 0) {
                                cloud_record_list.addAll(tempList);
                            } else {
                                cloud_record_list.addAll(0, tempList);
                            }

                            // An empty page sends no notification and does not refresh storage.
                            if (tempList.size() > 0) {
                                if (fileCount > 0) {
                                    // With 24 items already shown and 12 new ones, positions 24–35
                                    // are reported as inserted.
                                    recordAdapter.notifyItemRangeInserted(oldSize, tempList.size());
                                } else {
                                    // Newer records came in at the front, so the storage figures
                                    // are fetched again. The new items are reported as inserted
                                    // at the front and the shifted items are bound again, so their
                                    // tags hold their new positions.
                                    initMemory();
                                    recordAdapter.notifyItemRangeInserted(0, tempList.size());
                                    // With 3 new items and 24 old ones, positions 0–2 are inserted
                                    // and 3–26 are rebound.
                                    recordAdapter.notifyItemRangeChanged(tempList.size(), oldSize);
                                }
                            }

                            // Unlike the dated overload, the empty view is only updated on a
                            // success code. A failed request leaves it as it was.
                            if (cloud_record_list.size() > 0)
                                activity_cloud_empty_ry.setVisibility(View.GONE);
                            else
                                activity_cloud_empty_ry.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        refreshLayout.finishRefresh(true);
                        refreshLayout.finishLoadMore(true);
                        Log.i(TAG, String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Listens for two app broadcasts: one when a cloud record has been removed, one when a cloud
     * record's download has finished. onDestroy unregisters the receiver.
     */
    private void initBroadcast() {
        myDataBroadCastReceiver = new MyDataBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommonConstant.RECORD_CLOUD_DATA_CHANGE);
        intentFilter.addAction(CommonConstant.RECORD_CLOUD_DATA_DOWNLOAD);
        registerReceiver(myDataBroadCastReceiver, intentFilter);
    }

    /**
     * Inner class, so it works directly on cloud_record_list and recordAdapter, and it runs on the
     * main thread like the Rx callbacks that change the same list.
     */
    private class MyDataBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CommonConstant.RECORD_CLOUD_DATA_CHANGE)) {
                // Default -1 when the extra is missing. Only the first entry with a matching id is
                // removed, and the storage figures are refetched even if nothing matched.
                long remove_key = intent.getLongExtra("remove_record_id", -1);
                for (int j = 0; j < cloud_record_list.size(); j++) {
                    if (cloud_record_list.get(j).getId() == remove_key) {
                        recordAdapter.removeData(j);
                        break;
                    }
                }
                initMemory();
            } else if (intent.getAction().equals(CommonConstant.RECORD_CLOUD_DATA_DOWNLOAD)) {
                // There is no break in this loop, so every entry with this id gets its local path
                // refreshed from the download folder.
                long download_key = intent.getLongExtra("download_record_id", -1);
                System.out.println("download_record_id:" + download_key);
                for (int j = 0; j < cloud_record_list.size(); j++) {
                    if (cloud_record_list.get(j).getId() == download_key) {
                        System.out.println("download_record_id:" + download_key);
                        // 扫描下载的文件
                        scanLocalRecord(cloud_record_list.get(j));
                    }
                }
            }
        }
    }

    /**
     * Disposing the subscriptions stops pending onNext and onError callbacks from touching the
     * views after destruction. The picker is dismissed and both registrations are undone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        if (myDataBroadCastReceiver != null)
            unregisterReceiver(myDataBroadCastReceiver);
    }

    // 扫描本地是否存在同名文件，存在则记录本地路径
    private void scanLocalRecord(CloudRecordBean recordBean) {
        // Matching is by file name only. Sizes are only logged, so a partly written file with the
        // right name still counts as downloaded.
        File file = new File(FilePathController.getInstance().getCloudFilePath());
        // listFiles returns null when the path is not a readable directory, and the null check
        // skips the scan in that case.
        if (file.listFiles() != null && file.listFiles().length > 0)
            for (File file1 : file.listFiles()) {
                // Subdirectories are ignored, and the first regular file whose name equals the
                // record's file name is taken.
                if (!file1.isDirectory() && file1.getName().equals(recordBean.getFile_name())) {
                    Log.i(TAG, "file.getName()" + file1.getName() + "--" + "recordBean.getFile_name()" + recordBean.getFile_name());
                    Log.i(TAG, "file.length()" + file1.length() + "---" + "recordBean.getFile_size()" + recordBean.getFile_size());

                    // A record with no match keeps whatever local_path it already had. It is not
                    // cleared here.
                    recordBean.setLocal_path(file1.getAbsolutePath());
                    break;
                }
            }
    }

    // 删除选择的视频或者图片
    private void deleteRecords() {
        // The selected ids are sent as one JSON array string, for example [12,15], in the set's
        // iteration order.
        Object[] longs = recordAdapter.getmSeleted().toArray();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < longs.length; i++) {
            jsonArray.put(longs[i]);
        }
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .deleteVideos(Global.getInstance().getToken(this), jsonArray.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NormalBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(NormalBean normalBean) {
                        loadingDialog.dismiss();
                        if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            // Runs only on a success code. Each selected id removes every list
                            // entry with that id, after deleting the matching downloaded file when
                            // local_path points to an existing regular file.
                            for (Long value : recordAdapter.getmSeleted()) {
                                //if exist local download file, delete it
                                for (int j = 0; j < cloud_record_list.size(); j++) {
                                    long k = value.longValue();
                                    if (k == cloud_record_list.get(j).getId()) {
                                        if (cloud_record_list.get(j).getLocal_path() != null) {
                                            File delFile = new File(cloud_record_list.get(j).getLocal_path());
                                            if (delFile.exists() && delFile.isFile()) {
                                                delFile.delete();
                                            }
                                        }
                                        System.out.println(value + "---" + j + "---" + cloud_record_list.get(j).getId());
                                        recordAdapter.removeData(j);
                                    }
                                }
                            }
                            // Once done, the delete button is disabled and the selection cleared,
                            // matching the empty-selection rule in selectSet. The storage figures
                            // are then refetched.
                            activity_record_edit_delete.setEnabled(false);
                            recordAdapter.getmSeleted().clear();
                            initMemory();
                            if (cloud_record_list.size() > 0)
                                activity_cloud_empty_ry.setVisibility(View.GONE);
                            else
                                activity_cloud_empty_ry.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    // 预览点击项及其前后相邻的最多 150 条记录
    @Override
    public void onItemClick(View view, int position) {
        // Builds a window of at most 150 list entries around the clicked one. Entries with no url
        // are left out, which drops divider entries. subPosition is where the clicked id ended up
        // in the filtered list.
        int subPosition = 0;
        CloudRecordBean clickBean = cloud_record_list.get(position);
        List<CloudRecordBean> preViewlist = new ArrayList<>();
        // Lists of 150 or fewer are passed whole. Above 150 the window is clamped to either end of
        // the list.
        if (cloud_record_list.size() > 150) {
            // Near the start (position below 75) the window is entries 0–149.
            if (position < 75) {
                for (int i = 0; i < 150; i++) {
                    CloudRecordBean addBean = cloud_record_list.get(i);
                    if (addBean.getUrl() != null)
                        preViewlist.add(addBean);
                    if (addBean.getId() == clickBean.getId()) {
                        subPosition = preViewlist.size() - 1;
                    }
                }
            } else if (position > cloud_record_list.size() - 75) {
                // Near the end the window is the last 150 entries. With 200 entries and position
                // 180, that is entries 50–199.
                for (int i = cloud_record_list.size() - 150; i < cloud_record_list.size(); i++) {
                    CloudRecordBean addBean = cloud_record_list.get(i);
                    if (addBean.getUrl() != null)
                        preViewlist.add(addBean);
                    if (addBean.getId() == clickBean.getId()) {
                        subPosition = preViewlist.size() - 1;
                    }
                }
            } else {
                // Otherwise the window runs from 75 before the click to 74 after it. Position 100
                // in a 200-entry list gives entries 25–174.
                for (int i = position - 75; i < position + 75; i++) {
                    CloudRecordBean addBean = cloud_record_list.get(i);
                    if (addBean.getUrl() != null)
                        preViewlist.add(addBean);
                    if (addBean.getId() == clickBean.getId()) {
                        subPosition = preViewlist.size() - 1;
                    }
                }
            }
        } else {
            for (int i = 0; i < cloud_record_list.size(); i++) {
                CloudRecordBean addBean = cloud_record_list.get(i);
                if (addBean.getUrl() != null)
                    preViewlist.add(addBean);
                if (addBean.getId() == clickBean.getId()) {
                    subPosition = preViewlist.size() - 1;
                }
            }
        }

        // The preview starts only when the window holds at least one entry with a url.
        if (preViewlist.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("record_list", (Serializable) preViewlist);
            intent.putExtra("record_position", subPosition);
            intent.setClass(this, CloudPreViewActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void selectSet(Set mSeleted) {
        // The adapter reports its selection here. Delete is enabled only while at least one record
        // is selected.
        if (mSeleted.size() == 0) {
            activity_record_edit_delete.setEnabled(false);
        } else {
            activity_record_edit_delete.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_record_edit_btn:
                // Mode 1 turns on selection in the adapter and swaps the top bar for the edit bar.
                // Delete starts disabled until selectSet reports a selection.
                recordAdapter.setEditMode(1);
                activity_record_top.setVisibility(View.GONE);
                activity_record_edit_bar.setVisibility(View.VISIBLE);
                activity_record_edit_delete.setEnabled(false);
                break;
            case R.id.activity_record_edit_cancel:
                // Mode 0 leaves selection mode and restores the top bar.
                recordAdapter.setEditMode(0);
                activity_record_top.setVisibility(View.VISIBLE);
                activity_record_edit_bar.setVisibility(View.GONE);
                break;
            case R.id.activity_record_edit_delete:
                // Deletion only starts after the user confirms. "No" just closes the dialog.
                myCustomerDialog(getString(R.string.record_delete_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteRecords();
                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.activity_record_calendar_btn:
                showDatePickerDialog();
                break;
            // Shown through the "service not opened" layout that initCloudService makes visible.
            case R.id.activity_record_open_btn:
                setCloudService();
                break;
            // Shown through the renewal layout that initCloudService makes visible when the due
            // day is near.
            case R.id.activity_record_service_btn:
                Intent intent = new Intent();
                intent.setClass(this, CloudMealActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account check runs on every resume, not just once in setUpData, so the two banners
        // are refreshed whenever the screen returns to the front, for example after
        // CloudMealActivity closes.
        initCloudService();
    }
}
