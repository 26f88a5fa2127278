/*
 * Shows the files stored on a connected camera as a grid of tiles. It requests them in pages of 12
 * through the P2P client and receives the replies as IoMessage events on the main thread. Each
 * reply entry becomes a group in total_record_list, which is shared with RecordAdapter; missing
 * thumbnails and snapshots start P2PDownload tasks, and a 500 ms poll rebinds their tiles until
 * each one ends. Tapping a viewable tile opens PreViewActivity with nearby viewable groups, and
 * tapping any other tile starts its download. setUpData registers the event bus subscription, the
 * poll and the broadcast receiver, and onDestroy releases them.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.DividerGridItemDecoration;
import com.evrino.rollereye.CustomerView.MyDatePickerDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PDownload;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.RecordAdapter;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.FileUtil;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as RecordAdapter's item callback for taps and selection changes, and as the single click
 * listener that the toolbar and edit-bar buttons route through one switch in onClick.
 */
public class RecordActivity extends BaseStateActivity implements RecordAdapter.onItemCallback, View.OnClickListener {

    private String TAG = "RecordActivity";
    private TextView center_title;
    private LinearLayout layout_left;
    private RecyclerView activity_record_recyclerView;

    private RecordAdapter recordAdapter;
    /**
     * One entry per grid tile. Index 0 of each inner list is the main file, either a record or a
     * snapshot. A record group may carry its thumb at index 1. The same list object is handed to
     * RecordAdapter, so every change here must be followed by a notify call on the adapter.
     */
    private List<List<FileBean>> total_record_list = new ArrayList<>();

    private RefreshLayout refreshLayout;

    /**
     * Kept so that onDestroy can unregister the receiver that initBroadcast registered.
     */
    private MyDataBroadCastReceiver myDataBroadCastReceiver;

    /**
     * loadMore and reFresh are the refreshType values passed to getRecordFiles(String, int). Only
     * the comparison with loadMore changes the request; any other value asks for earlier files.
     */
    private int loadMore = 1;
    private int reFresh = 2;
    /**
     * Downloads that are still tracked. Entries are added when a download begins and are removed
     * by the progress poll, by deleteRecords, or never if the activity is destroyed first, in
     * which case onDestroy ends them.
     */
    private List<P2PDownload> p2PdownloadList = new ArrayList<>();
    /**
     * Handle to the 500 ms progress poll. It stays null until onSubscribe runs.
     */
    private Disposable checkDownloadDisposable;

    private ImageButton activity_record_edit_btn, activity_record_edit_delete, activity_record_calendar_btn;
    private RelativeLayout activity_record_top, activity_record_edit_bar, activity_record_empty_ry;
    private TextView activity_record_edit_cancel;
    private MyDatePickerDialog datePickerDialog;
    /**
     * -1 means no date has been chosen yet, so showDatePickerDialog starts from today. After a
     * pick, the dialog reopens on the last chosen date.
     */
    private int mYear = -1, mMonth = -1, mDay = -1;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_record);
    }

    /**
     * initView must run before initEvent, because initEvent attaches listeners to the views that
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
        activity_record_edit_btn.setOnClickListener(this);
        // Pulling up asks for the 12 files after the oldest loaded tile. With no tiles yet it
        // falls back to the offset request, whose start is 0 because the list size is 0.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                if (total_record_list.size() > 0) {
                    // The anchor is the id of the main file in the last group, e.g. with 24
                    // groups, total_record_list.get(23).get(0).
                    getRecordFiles(total_record_list.get(total_record_list.size() - 1).get(0).getId(), loadMore);
                } else {
                    getRecordFiles(total_record_list.size());
                }
                // Closes the spinner after at most 2000 ms even when no reply comes. Event closes
                // it sooner when a RECORD_GET_FILE reply arrives.
                refreshLayout.finishLoadMore(2000);
            }
        });
        // Pulling down asks for files before the first loaded group by anchoring on its main
        // file's id.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (total_record_list.size() > 0) {
                    getRecordFiles(total_record_list.get(0).get(0).getId(), reFresh);
                } else {
                    getRecordFiles(total_record_list.size());
                }
                refreshLayout.finishRefresh(2000);
            }
        });

        layout_left.setOnClickListener(this);
        activity_record_calendar_btn.setOnClickListener(this);
        activity_record_edit_cancel.setOnClickListener(this);
        activity_record_edit_delete.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        refreshLayout = findViewById(R.id.refreshLayout);
        layout_left = findViewById(R.id.layout_left);
        activity_record_edit_btn = findViewById(R.id.activity_record_edit_btn);
        activity_record_top = findViewById(R.id.activity_record_top);
        activity_record_edit_bar = findViewById(R.id.activity_record_edit_bar);
        activity_record_calendar_btn = findViewById(R.id.activity_record_calendar_btn);
        activity_record_edit_cancel = findViewById(R.id.activity_record_edit_cancel);
        activity_record_edit_delete = findViewById(R.id.activity_record_edit_delete);
        activity_record_empty_ry = findViewById(R.id.activity_record_empty_ry);

        center_title = this.findViewById(R.id.center_title);
        center_title.setVisibility(View.VISIBLE);
        center_title.setText(R.string.Local_Library);
        activity_record_recyclerView = findViewById(R.id.activity_record_recyclerView);
        // The adapter keeps a reference to total_record_list rather than a snapshot, which is why
        // Event and deleteRecords edit the list in place and then notify.
        recordAdapter = new RecordAdapter(this, total_record_list, this);
        activity_record_recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Four tiles per row. Each group in total_record_list fills one cell.
        activity_record_recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        activity_record_recyclerView.addItemDecoration(new DividerGridItemDecoration(this, R.drawable.bg_grid_divider));
        activity_record_recyclerView.setAdapter(recordAdapter);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        // The guard avoids a second registration if setUpData runs again while the activity is
        // still subscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The list is empty at this point, so the first page is requested from offset 0 with count
        // 12.
        getRecordFiles(total_record_list.size());
        checkDownloadProgress();
        initBroadcast();
    }

    /**
     * Listens for RECORD_LOCAL_DATA_CHANGE so that a file removed in another screen also
     * disappears from this grid.
     */
    private void initBroadcast() {
        myDataBroadCastReceiver = new MyDataBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommonConstant.RECORD_LOCAL_DATA_CHANGE);
        registerReceiver(myDataBroadCastReceiver, intentFilter);
    }

    /**
     * 不断校验下载进度
     */
    private void checkDownloadProgress() {
        // Ticks every 500 ms and handles each tick on the main thread, where the adapter notify
        // calls must run. The poll never completes on its own and is stopped only through
        // checkDownloadDisposable.
        Observable.interval(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that onDestroy can dispose the interval, which would otherwise
                        // keep firing after the activity is gone.
                        checkDownloadDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // An explicit iterator is used so that finished downloads can be dropped
                        // from p2PdownloadList while it is being walked.
                        Iterator<P2PDownload> iterator = p2PdownloadList.iterator();
                        while (iterator.hasNext()) {
                            // The status checks below read from the FileBean objects in
                            // total_record_list, which are the same objects that were passed to
                            // each P2PDownload.
                            String id = iterator.next().getP2PdownloadBean().getId();
                            for (int i = 0; i < total_record_list.size(); i++) {
                                // Record groups may hold two downloadable files, so both the main
                                // file at index 0 and the thumb at index 1 are matched against the
                                // download id.
                                if (total_record_list.get(i).get(0).getFileType().equals("record")) {
                                    if (total_record_list.get(i).size() > 1) {
                                        if (total_record_list.get(i).get(0).getId().equals(id)) {
                                            // A main file with status 1 gets a partial rebind with
                                            // payload 2 and stays tracked. Any other status causes
                                            // a full rebind and the download is dropped from
                                            // tracking.
                                            if (total_record_list.get(i).get(0).getDownload_status() == 1) {
                                                recordAdapter.notifyItemChanged(i, 2);
                                            } else {
                                                recordAdapter.notifyItemChanged(i);
                                                iterator.remove();
                                            }
                                        } else if (total_record_list.get(i).get(1).getId().equals(id)) {
                                            if (total_record_list.get(i).get(1).getDownload_status() == 2 || total_record_list.get(i).get(1).getDownload_status() == -1) {
                                                recordAdapter.notifyItemChanged(i);
                                                iterator.remove();
                                            }
                                        }
                                    } else {
                                        // A single-file record group follows the same rule as
                                        // index 0 above: status 1 gives a partial rebind, and
                                        // anything else gives a full rebind and removal.
                                        if (total_record_list.get(i).get(0).getId().equals(id)) {
                                            if (total_record_list.get(i).get(0).getDownload_status() == 1) {
                                                recordAdapter.notifyItemChanged(i, 2);
                                            } else {
                                                recordAdapter.notifyItemChanged(i);
                                                iterator.remove();
                                            }
                                        }
                                    }
                                } else {
                                    // Snapshot groups end tracking on status 2 or -1, the same
                                    // rule as record thumbs. Groups of any other type are ignored.
                                    if (total_record_list.get(i).get(0).getFileType().equals("snapshot") && total_record_list.get(i).get(0).getId().equals(id)) {
                                        if (total_record_list.get(i).get(0).getDownload_status() == 2 || total_record_list.get(i).get(0).getDownload_status() == -1) {
                                            recordAdapter.notifyItemChanged(i);
                                            iterator.remove();
                                        }
                                    }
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
     * Releases everything setUpData started: the bus subscription, the poll, open downloads and
     * the receiver. The date dialog is also dismissed so it is not left attached to a finished
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (checkDownloadDisposable != null) {
            checkDownloadDisposable.dispose();
        }
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        if (p2PdownloadList.size() > 0) {
            // Every download still tracked is ended. The list itself is not cleared because the
            // activity is going away.
            for (int i = 0; i < p2PdownloadList.size(); i++) {
                p2PdownloadList.get(i).downloadEnd();
            }
        }
        if (myDataBroadCastReceiver != null) {
            unregisterReceiver(myDataBroadCastReceiver);
        }
    }

    /**
     * 按起始位置获取文件列表
     */
    private void getRecordFiles(int startPosition) {
        RollerEyeApi.Command recordGetFile = RollerEyeApi.Command.RECORD_GET_FILE;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "all");
            jsonObject.put("start", startPosition);
            jsonObject.put("count", 12);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, recordGetFile.to_JSONstring(jsonObject)));
        }
    }

    /**
     * 按文件id获取其后（加载更多）或其前（刷新）的文件列表
     */
    private void getRecordFiles(String startId, int refreshType) {
        RollerEyeApi.Command recordGetFile = RollerEyeApi.Command.RECORD_GET_FILE;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "all");
            jsonObject.put("id", startId);
            jsonObject.put("start", 0);
            if (refreshType == loadMore) {
                jsonObject.put("count", 12);
            } else {
                jsonObject.put("count", -12);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, recordGetFile.to_JSONstring(jsonObject)));
        }
    }

    /**
     * 扫描本地
     */
    private void scanLocalRecord(FileBean record) {
        if (record.getFileType().equals("record")) {
            File dir = new File(FilePathController.getInstance().getCamVideoPath(p2PClient.getSn()));
            // listFiles returns null when the folder is missing or unreadable, and in that case
            // the bean keeps its type.
            if (dir.listFiles() != null && dir.listFiles().length > 0) {
                for (File f : dir.listFiles()) {
                    if (!f.isDirectory()) {
                        // Only the first file with a matching name is compared, and the break ends
                        // the scan there.
                        if (f.getName().equals(record.getFileName())) {
                            if (f.length() == record.getFileSize()) {
                                record.setType(1);
                            } else {
                                record.setType(2);
                            }
                            break;
                        }
                    }
                }
            }
        } else if (record.getFileType().equals("snapshot") || record.getFileType().equals("thumb")) {
            File dir = new File(FilePathController.getInstance().getCamPhotoPath(p2PClient.getSn()));
            if (dir.listFiles() != null && dir.listFiles().length > 0) {
                for (File f : dir.listFiles()) {
                    if (!f.isDirectory()) {
                        if (f.getName().equals(record.getFileName())) {
                            if (f.length() == record.getFileSize()) {
                                record.setType(1);
                            } else {
                                record.setType(2);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否已有该文件的下载任务
     */
    private boolean isDownloading(String id) {
        for (P2PDownload download : p2PdownloadList) {
            if (download.getP2PdownloadBean().getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除录像
     */
    private void deleteRecords() {
        if (p2PClient != null) {
            if (p2PClient.isConnected()) {
                // The adapter's selection set holds file ids, which are compared only with each
                // group's main file at index 0.
                Set<String> seleted = recordAdapter.getmSeleted();
                List<String> idList = new ArrayList<>();
                for (String id : seleted) {
                    for (int i = 0; i < total_record_list.size(); i++) {
                        if (id.equals(total_record_list.get(i).get(0).getId())) {
                            // Any running download of that file is ended and dropped before the
                            // local file is deleted.
                            if (p2PdownloadList.size() > 0) {
                                for (int j = 0; j < p2PdownloadList.size(); j++) {
                                    if (p2PdownloadList.get(j).getP2PdownloadBean().getId().equals(id)) {
                                        p2PdownloadList.get(j).downloadEnd();
                                        p2PdownloadList.remove(j);
                                        // Stepping j back after a removal makes the element that
                                        // shifted into slot j get checked on the next pass.
                                        j--;
                                    }
                                }
                            }
                            // The main file's local path is deleted only if it exists as a regular
                            // file. The device copy is removed by the command sent below.
                            File file = new File(total_record_list.get(i).get(0).getLocal_path());
                            idList.add(id);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                            recordAdapter.removeData(i);
                        }
                    }
                }
                // All matched ids go to the device in one RECORD_DELETE_FILE command as a JSON
                // array under "id". If nothing matched, no command is sent.
                if (idList.size() > 0) {
                    RollerEyeApi.Command recordDeleteFile = RollerEyeApi.Command.RECORD_DELETE_FILE;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < idList.size(); i++) {
                            jsonArray.put(idList.get(i));
                        }
                        jsonObject.put("id", jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (p2PClient != null) {
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, recordDeleteFile.to_JSONstring(jsonObject)));
                    }
                }
                // The selection is cleared and the delete button disabled, but edit mode stays on
                // until cancel is pressed.
                activity_record_edit_delete.setEnabled(false);
                recordAdapter.getmSeleted().clear();
                if (total_record_list.size() > 0) {
                    // The empty-state view is shown again once the last group is gone.
                    activity_record_empty_ry.setVisibility(View.GONE);
                } else {
                    activity_record_empty_ry.setVisibility(View.VISIBLE);
                }
            } else {
                myCustomerDialog(getString(R.string.record_delete_disconnect), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null).show();
            }
        } else {
            myCustomerDialog(getString(R.string.record_delete_disconnect), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, null).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void Event(IoMessage ioMessage) {
        super.Event(ioMessage);
        if (ioMessage.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject jsonReturn = new JSONObject(ioMessage.getBody());
                Log.i(TAG, "total size:" + jsonReturn.toString());
                int command_id = jsonReturn.getInt("id");
                if (command_id == RollerEyeApi.Command.RECORD_GET_FILE.getId()) {
                    // Any file-list reply ends both the refresh and the load-more spinner,
                    // whichever one was active.
                    refreshLayout.finishRefresh(true);
                    refreshLayout.finishLoadMore(true);
                    JSONObject jsonBody = jsonReturn.getJSONObject("body");
                    int status = jsonBody.getInt("status");
                    // Only status 0 adds files. The empty-state view is still updated for any
                    // status.
                    if (status == 0) {
                        JSONArray jsonArray = jsonBody.getJSONArray("files");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            List<FileBean> recordFileBeans = new ArrayList<>();
                            JSONObject recordObject = jsonArray.getJSONObject(i);
                            FileBean fileBean = new FileBean();
                            fileBean.setId(recordObject.getString("id"));
                            fileBean.setFileSize(recordObject.getLong("size"));
                            fileBean.setFileName(recordObject.getString("name"));
                            fileBean.setFileType(recordObject.getString("type"));
                            fileBean.setDuration(recordObject.getLong("duration"));
                            fileBean.setCreateTime(recordObject.getString("create_time"));
                            // A record or snapshot whose name would resolve outside its local
                            // folder is skipped with continue before it is added or downloaded.
                            // Its local path is the folder joined with the file name.
                            if (fileBean.getFileType().equals("record")) {
                                String videoPath = FilePathController.getInstance().getCamVideoPath(p2PClient.getSn());
                                if (!isInsideFolder(videoPath, fileBean.getFileName())) {
                                    continue;
                                }
                                fileBean.setLocal_path(videoPath + File.separator + fileBean.getFileName());
                            } else if (fileBean.getFileType().equals("snapshot")) {
                                String photoPath = FilePathController.getInstance().getCamPhotoPath(p2PClient.getSn());
                                if (!isInsideFolder(photoPath, fileBean.getFileName())) {
                                    continue;
                                }
                                fileBean.setLocal_path(photoPath + File.separator + fileBean.getFileName());
                            }
                            // Each bean takes the current download session from Global when it is
                            // created.
                            fileBean.setSession(Global.getInstance().getDownloadSession());
                            scanLocalRecord(fileBean);
                            recordFileBeans.add(fileBean);
                            FileBean recordThumb = null;
                            // A thumb is attached only when the entry reports thumb equal to 1 and
                            // its derived name stays inside the photo folder. The name is the
                            // record name with every "mp4" replaced by "jpg", e.g. clip.mp4
                            // becomes clip.jpg.
                            if (recordObject.getInt("thumb") == 1
                                    && isInsideFolder(FilePathController.getInstance().getCamPhotoPath(p2PClient.getSn()), fileBean.getFileName().replace("mp4", "jpg"))) {
                                recordThumb = new FileBean();
                                recordThumb.setId(recordObject.getString("thumb_id"));
                                recordThumb.setFileSize(recordObject.getLong("thumb_size"));
                                recordThumb.setFileName(fileBean.getFileName().replace("mp4", "jpg"));
                                recordThumb.setFileType("thumb");
                                recordThumb.setCreateTime(recordObject.getString("create_time"));
                                recordThumb.setLocal_path(FilePathController.getInstance().getCamPhotoPath(p2PClient.getSn()) + File.separator + recordThumb.getFileName());
                                recordThumb.setSession(Global.getInstance().getDownloadSession());
                                scanLocalRecord(recordThumb);
                                recordFileBeans.add(recordThumb);
                            }

                            // Scans the existing groups from the end toward the start and inserts
                            // after the first one for which CommonUtils.timeCompare, applied to
                            // that group's create time and the new one, returns less than 2. For
                            // example, with 3 groups, if the check passes at j=3 the new group is
                            // appended at index 3. If the check first passes at j=2, the group
                            // goes to index 2.
                            int insertPosition = 0;
                            if (total_record_list.size() != 0) {
                                for (int j = total_record_list.size(); j > 0; j--) {
                                    if (CommonUtils.timeCompare(total_record_list.get(j - 1).get(0).getCreateTime(), fileBean.getCreateTime()) < 2) {
                                        total_record_list.add(j, recordFileBeans);
                                        insertPosition = j;
                                        break;
                                    } else {
                                        // If no group passes, the pass at j=1 puts the new group
                                        // at the front, and insertPosition keeps its value of 0.
                                        if (j == 1) {
                                            total_record_list.add(0, recordFileBeans);
                                        }
                                    }
                                }

                            } else {
                                // For an empty list the group becomes the only entry, at position
                                // 0.
                                total_record_list.add(recordFileBeans);
                            }

                            // Downloads start automatically only for record thumbs and for
                            // snapshots. Record videos are downloaded only when their tile is
                            // tapped.
                            if (fileBean.getFileType().equals("record")) {
                                // A download is skipped when the file's status is already 2, when
                                // a complete local copy was found (type 1), or when one is already
                                // tracked for the same id.
                                if (recordThumb != null && recordThumb.getDownload_status() != 2 && recordThumb.getType() != 1) {
                                    if (!isDownloading(recordThumb.getId())) {
                                        if (p2PClient != null) {
                                            P2PDownload p2PDownload = new P2PDownload(recordThumb, p2PClient);
                                            p2PDownload.downloadBegin();
                                            p2PdownloadList.add(p2PDownload);
                                        }
                                    }
                                }
                            } else if (fileBean.getFileType().equals("snapshot")) {
                                if (fileBean.getDownload_status() != 2 && fileBean.getType() != 1) {
                                    if (!isDownloading(fileBean.getId())) {
                                        if (p2PClient != null) {
                                            P2PDownload p2PDownload = new P2PDownload(fileBean, p2PClient);
                                            p2PDownload.downloadBegin();
                                            p2PdownloadList.add(p2PDownload);
                                        }
                                    }
                                }

                            }
                            // Each group is one tile, reported as inserted at the position where
                            // it was actually placed; the tiles after it are bound again, so their
                            // tags hold their new positions.
                            recordAdapter.notifyItemInserted(insertPosition);
                            // The range covers the new tile and every tile after it. For example,
                            // inserting at 2 into a list that is now 10 long rebinds positions 2
                            // to 9.
                            recordAdapter.notifyItemRangeChanged(insertPosition, total_record_list.size() - insertPosition);
                        }

                    }
                    // Shows the empty-state view only when no group exists after the reply has
                    // been processed.
                    if (total_record_list.size() > 0) {
                        activity_record_empty_ry.setVisibility(View.GONE);
                    } else {
                        activity_record_empty_ry.setVisibility(View.VISIBLE);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves folder and name to canonical paths and accepts the name only if the result lies
     * strictly below the folder. For example, folder /a/b with name ../c.mp4 resolves to /a/c.mp4
     * and is rejected. A null name, or an IOException while resolving, also returns false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // A separator is appended before the prefix test so that a sibling such as /a/bc does
            // not pass for folder /a/b.
            return target.getPath().startsWith(base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens a local file in another app through a chooser, using the MIME type from FileUtil. On
     * API 24 and above the file is exposed as a FileProvider content URI with read permission
     * granted. Older versions use a plain file URI.
     */
    private void openFile(File file) {
        Intent openfileintent = new Intent();
        openfileintent.setAction(Intent.ACTION_VIEW);
        String type = FileUtil.getMIMEType(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            openfileintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside
            // the paths configured for this authority.
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.evrino.rollereye.fileprovider", file);
            openfileintent.setDataAndType(contentUri, type);
        } else {
            openfileintent.setDataAndType(Uri.fromFile(file), type);
            openfileintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(Intent.createChooser(openfileintent, "File"));
    }

    @Override
    public void onItemClick(View view, int position) {
        List<FileBean> fileBeanList = total_record_list.get(position);
        FileBean record_bean = fileBeanList.get(0);
        if (record_bean.getDownload_status() == 2 || record_bean.getType() == 1) {
            Log.i(TAG, "Click File Type:" + record_bean.getFileType());
            int resultIndex = 0;
            List<List<FileBean>> tempFileBeanList = new ArrayList<>();
            // To bound what is sent to the preview, lists longer than 150 groups are cut to a
            // 150-position window around the tap. Only viewable groups in the window are kept, and
            // resultIndex becomes the tapped group's index within that filtered list.
            if (total_record_list.size() > 150) {
                if (position < 75) {
                    for (int i = 0; i < 150; i++) {
                        FileBean fileBean = total_record_list.get(i).get(0);
                        if (fileBean.getDownload_status() == 2 || fileBean.getType() == 1) {
                            tempFileBeanList.add(total_record_list.get(i));
                            if (fileBean.getId().equals(record_bean.getId())) {
                                resultIndex = tempFileBeanList.size() - 1;
                            }
                        }
                    }
                } else {
                    // Near the end, the window is the last 150 positions. For example, with 400
                    // groups and a tap at 350 (more than 325), positions 250 to 399 are scanned.
                    if (position > total_record_list.size() - 75) {
                        for (int i = total_record_list.size() - 150; i < total_record_list.size(); i++) {
                            FileBean fileBean = total_record_list.get(i).get(0);
                            if (fileBean.getDownload_status() == 2 || fileBean.getType() == 1) {
                                tempFileBeanList.add(total_record_list.get(i));
                                if (fileBean.getId().equals(record_bean.getId())) {
                                    resultIndex = tempFileBeanList.size() - 1;
                                }
                            }
                        }
                    } else {
                        // In the middle, the window is 75 positions on each side. For example, a
                        // tap at 200 in 400 groups scans positions 125 to 274.
                        for (int i = position - 75; i < position + 75; i++) {
                            FileBean fileBean = total_record_list.get(i).get(0);
                            if (fileBean.getDownload_status() == 2 || fileBean.getType() == 1) {
                                tempFileBeanList.add(total_record_list.get(i));
                                if (fileBean.getId().equals(record_bean.getId())) {
                                    resultIndex = tempFileBeanList.size() - 1;
                                }
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < total_record_list.size(); i++) {
                    FileBean fileBean = total_record_list.get(i).get(0);
                    if (fileBean.getDownload_status() == 2 || fileBean.getType() == 1) {
                        tempFileBeanList.add(total_record_list.get(i));
                        if (fileBean.getId().equals(record_bean.getId())) {
                            resultIndex = tempFileBeanList.size() - 1;
                        }
                    }
                }
            }
            // The preview opens only if at least one viewable group was found. The groups are
            // passed as a serializable extra together with the index of the tapped group.
            if (tempFileBeanList.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("record_list", (Serializable) tempFileBeanList);
                intent.putExtra("record_position", resultIndex);
                intent.setClass(RecordActivity.this, PreViewActivity.class);
                startActivity(intent);
            }
        } else {
            // A tap on a file that is already downloading does nothing.
            for (int i = 0; i < p2PdownloadList.size(); i++) {
                if (p2PdownloadList.get(i).getP2PdownloadBean().getId().equals(record_bean.getId())) {
                    return;
                }
            }
            if (p2PClient !=null){
                if (p2PClient.isConnected()){
                    // A download starts only when FileUtil.readSDCard reports more free space than
                    // the file's size. Otherwise a no-space dialog is shown.
                    if (FileUtil.readSDCard(this)> record_bean.getFileSize()){
                        P2PDownload p2PDownload = new P2PDownload(record_bean, p2PClient);
                        p2PDownload.downloadBegin();
                        p2PdownloadList.add(p2PDownload);
                    }else {
                        myCustomerDialog(getString(R.string.record_no_enough_space), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null).show();
                    }
                }else {
                    // A client that exists but is not connected gets the same disconnect dialog as
                    // a missing client.
                    myCustomerDialog(getString(R.string.record_download_disconnect), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();
                }
            }else {
                myCustomerDialog(getString(R.string.record_download_disconnect), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null).show();
            }

        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * 选中回调
     *
     * @param set
     */
    @Override
    public void selectSet(Set set) {
        if (set.size() == 0) {
            activity_record_edit_delete.setEnabled(false);
        } else {
            activity_record_edit_delete.setEnabled(true);
        }
    }

    /**
     * Opens the date picker on the remembered date, filling any field still at -1 from today.
     * Picking a date only updates mYear, mMonth and mDay.
     */
    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        if (mYear == -1) {
            mYear = calendar.get(Calendar.YEAR);
        }
        if (mMonth == -1) {
            mMonth = calendar.get(Calendar.MONTH);
        }
        if (mDay == -1) {
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        datePickerDialog = new MyDatePickerDialog(this, R.style.DatePickerDialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
            }
        }, mYear, mMonth, mDay);
        // The dialog window is created with FLAG_NOT_FOCUSABLE set.
        datePickerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Dates after the moment the dialog opens cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                // Leaving while downloads are tracked asks the user to confirm first. onDestroy
                // then ends those downloads.
                if (p2PdownloadList.size() > 0) {
                    myCustomerDialog(getString(R.string.record_exit_stop_downloading), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, getString(R.string.No), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    finish();
                }
                break;
            case R.id.activity_record_edit_btn:
                // setEditMode 1 switches the adapter into selection mode and swaps the top bar for
                // the edit bar. Delete starts disabled until selectSet reports a selection.
                recordAdapter.setEditMode(1);
                activity_record_top.setVisibility(View.GONE);
                activity_record_edit_bar.setVisibility(View.VISIBLE);
                activity_record_edit_delete.setEnabled(false);
                break;
            case R.id.activity_record_edit_cancel:
                // setEditMode 0 leaves selection mode and restores the top bar.
                recordAdapter.setEditMode(0);
                activity_record_top.setVisibility(View.VISIBLE);
                activity_record_edit_bar.setVisibility(View.GONE);
                break;
            case R.id.activity_record_edit_delete://删除
                // deleteRecords runs only after the user confirms in the dialog.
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
            default:
                break;
        }
    }

    /**
     * On a RECORD_LOCAL_DATA_CHANGE broadcast, removes the first group whose main file id equals
     * the "remove_record_id" extra. If nothing matches, the grid is unchanged.
     */
    private class MyDataBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CommonConstant.RECORD_LOCAL_DATA_CHANGE)) {
                String removeRecordId = intent.getStringExtra("remove_record_id");
                for (int i = 0; i < total_record_list.size(); i++) {
                    // The break stops after the first match, so only one group is removed per
                    // broadcast.
                    if (total_record_list.get(i).get(0).getId().equals(removeRecordId)) {
                        recordAdapter.removeData(i);
                        break;
                    }
                }
            }
        }
    }
}
