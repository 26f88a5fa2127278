/*
 * Shows a swipeable full-screen preview of cloud recordings passed in through the launching
 * Intent, and lets the user download, share or delete the record on the current page. A ViewPager
 * fed by CloudPreviewAdapter displays the list, and its page listener keeps current_position and
 * recordBean pointing at the visible record, which every top-bar action then acts on. Downloads go
 * through RxDownload; on success the saved path is stored on the bean, a broadcast announces it,
 * and the file is shared or confirmed to the user. Deletion calls the server API, removes the
 * record locally, broadcasts the change and rebuilds the pager around a valid index.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evrino.rollereye.Bean.ServerBean.CloudRecordBean;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.LoadingProgressDialog;
import com.evrino.rollereye.CustomerView.RoundProgressBar;
import com.evrino.rollereye.CustomerView.Share;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.CloudPreviewAdapter;
import com.evrino.rollereye.UI.Fragment.CloudPreviewExoFragment;
import com.evrino.rollereye.UI.Fragment.CloudPreviewImageFragment;
import com.evrino.rollereye.Utils.FileUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

import zlc.season.rxdownload3.RxDownload;
import zlc.season.rxdownload3.core.Failed;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Status;
import zlc.season.rxdownload3.core.Succeed;
import zlc.season.rxdownload3.helper.UtilsKt;

public class CloudPreViewActivity extends BaseStateActivity implements View.OnClickListener, CloudPreviewExoFragment.OnFragmentInteractionListener, CloudPreviewImageFragment.OnFragmentInteractionListener {

    private String TAG = "CloudPreViewActivity";
    private LinearLayout layout_left;
    private ImageButton top_album_share;
    private ImageButton top_album_delete;
    private ImageButton top_album_download;
    private TextView center_title;
    private RelativeLayout activity_pre_view_topbar;
    /**
     * Index into total_record_list of the page on screen; the page listener, setUpData and
     * deleteRecord all update it together with recordBean.
     */
    private int current_position;
    private ViewPager activity_pre_view_viewpager;
    private CloudPreviewAdapter mAdapter;
    /**
     * Comes from the Intent's "record_list" extra and is shrunk in place when a record is deleted,
     * so indices shift after each deletion.
     */
    private List<CloudRecordBean> total_record_list;
    /**
     * Subscription of the pending delete request, disposed in onDestroy.
     */
    private Disposable myDisposable;
    /**
     * Latest download subscription, released in onDestroy through RxDownload's dispose helper.
     */
    private Disposable downloadDisposable;
    /**
     * Record on the current page; the share, download and delete actions all read it.
     */
    private CloudRecordBean recordBean;
    private Status currentStatus = new Status();
    private LoadingProgressDialog loadingProgressDialog;

    /**
     * Keeps current_position, recordBean and the title in step with the page. It shows the top bar
     * again on every page change, because a fragment may have hidden it through
     * onFragmentInteraction.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            current_position = position;
            recordBean = total_record_list.get(current_position);
            center_title.setText(recordBean.getDate());
            activity_pre_view_topbar.setVisibility( View.VISIBLE );
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_pre_view);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        Log.i(TAG,"setUpData");
        Intent i = getIntent();
        current_position = i.getIntExtra("record_position",0);
        total_record_list = (List<CloudRecordBean>) i.getSerializableExtra("record_list");
        recordBean = total_record_list.get(current_position);
        center_title.setText(recordBean.getDate());
        mAdapter = new CloudPreviewAdapter(getSupportFragmentManager(), total_record_list);
        activity_pre_view_viewpager.setAdapter(mAdapter);
        // Opens the pager on the record the caller chose instead of the first page.
        activity_pre_view_viewpager.setCurrentItem(current_position);
    }

    @Override
    protected void initView() {
        super.initView();
        loadingProgressDialog = new LoadingProgressDialog(this, true);
        loadingProgressDialog.setMessage(getString(R.string.record_download_tips));
        loadingProgressDialog.setTitle(getString(R.string.Downloading));
        loadingDialog = new LoadingDialog(this, true);
        // Hides the connection view provided by the base activity, since this screen only shows
        // cloud records.
        customer_connectview.setVisibility(View.GONE);
        activity_pre_view_topbar = findViewById(R.id.activity_pre_view_topbar);
        layout_left = findViewById(R.id.layout_left);
        top_album_share = findViewById(R.id.top_album_share);
        top_album_delete = findViewById(R.id.top_album_delete);
        top_album_download = findViewById(R.id.top_album_download);
        // The download button is made visible here, so the layout is expected to hide it by
        // default.
        top_album_download.setVisibility(View.VISIBLE);
        center_title = findViewById(R.id.center_title);
        activity_pre_view_viewpager = findViewById(R.id.activity_pre_view_viewpager);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        top_album_share.setOnClickListener(this);
        top_album_delete.setOnClickListener(this);
        top_album_download.setOnClickListener(this);
        activity_pre_view_topbar.setOnClickListener(this);
        activity_pre_view_viewpager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener and ends both RxJava subscriptions, so no callback touches views
        // or lists of a destroyed activity.
        activity_pre_view_viewpager.removeOnPageChangeListener(pageChangeListener);
        if(myDisposable != null){
            myDisposable.dispose();
        }
        if(downloadDisposable != null){
            UtilsKt.dispose(downloadDisposable);
        }
        loadingProgressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers with EventBus only while the activity is in the foreground; onPause undoes it,
        // and the isRegistered checks stop a double register or unregister.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.top_album_delete:
                myCustomerDialog(getString(R.string.record_delete_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteRecord();
                    }
                },getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.top_album_share:
                Log.i(TAG,"local_path:"+recordBean.getLocal_path());
                // A local copy counts as usable only if a path is stored and the file still exists
                // there; otherwise the record is downloaded first, with sharing requested once it
                // finishes.
                if(recordBean.getLocal_path()==null || !new File(recordBean.getLocal_path()).exists()){
                    //分享之前下载文件
                    createDownloadMission(true);
                }else{
                    //直接分享
                    share();
                }
                break;
            case R.id.top_album_download:
                // If the file is already on disk, no download is started and the success dialog is
                // shown straight away.
                if(recordBean.getLocal_path()==null || !new File(recordBean.getLocal_path()).exists()){
                    createDownloadMission(false);
                }else{
                    myCustomerDialog(getString(R.string.record_download_success), getString(R.string.OK),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },null,null).show();
                }
                break;
        }
    }

    //分享当前文件
    private void share(){
        // Reads the record through current_position rather than recordBean; both point at the same
        // bean while the page listener keeps them in sync. Its local path must already be set,
        // since a null path would fail here.
        File file = new File(total_record_list.get(current_position).getLocal_path());
        Share.Builder share = new Share.Builder(this);
        Log.i(TAG,file.getAbsolutePath());
        // Records of type type_record are shared as video; every other file type is shared as an
        // image.
        if(total_record_list.get(current_position).getFile_type() == CloudRecordBean.type_record){
            share.setContentType("video/*")
                    .setShareFileUri(FileUtil.getFileUri(this,file))
                    .setTitle("Share Video");
        }else{
            share.setContentType("image/*")
                    .setShareFileUri(FileUtil.getFileUri(this,file))
                    .setTitle("Share Image");
        }
        share.build().shareBySystem();
    }

    /**
     * need_share picks what happens after a successful download: true opens the system share
     * sheet, false shows a success dialog. Failure shows a failure dialog either way.
     */
    private void createDownloadMission(boolean need_share){
        loadingProgressDialog.show();
        // The record's file name is used as the saved file name, and the cloud URL from getUrl is
        // the download source.
        String url = recordBean.getFile_name();
        final String path = FilePathController.getInstance().getCloudFilePath();
        Log.i(TAG,"FileName:" + url + ",path:" + path + ", cloud:"+recordBean.getUrl());
        Mission mission = new Mission(recordBean.getUrl(), url,path,true,false);
        // RxDownload's clear is fired and its result is not awaited before create is called.
        RxDownload.INSTANCE.clear(mission).subscribe();
        downloadDisposable = RxDownload.INSTANCE.create(mission,true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Status>() {
                    @Override
                    public void accept(final Status status) throws Exception {
                        currentStatus = status;
                        RoundProgressBar loading_progressbar = loadingProgressDialog.findViewById(R.id.loading_progress_progressbar);
                        // Progress falls back to 0 when the total is unknown (zero or negative) or
                        // the reported size exceeds it, which also avoids dividing by zero. For
                        // example, 512 of 2048 bytes gives 512*100/2048 = 25, multiplied before
                        // dividing so integer division keeps the percentage.
                        if(status.getDownloadSize() > status.getTotalSize() || status.getTotalSize() <= 0){
                            loading_progressbar.setProgress(0);
                        }else{
                            loading_progressbar.setProgress((int)(status.getDownloadSize()*100/status.getTotalSize()));
                        }
                        Log.i(TAG, status.getDownloadSize()+", total:"+status.getTotalSize());
                        // Every status update lands here. Only the Failed and Succeed subtypes
                        // close the progress dialog; other statuses just move the progress bar.
                        if (status instanceof Failed) {
                            //下载失败
                            loadingProgressDialog.dismiss();
                            myCustomerDialog(getString(R.string.record_download_fail), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },null,null).show();
                        } else if (status instanceof Succeed) {
                            //下载成功
                            loadingProgressDialog.dismiss();
                            // Rebuilds the saved file's path from the same directory and name
                            // given to the Mission. Later share and download taps find the file
                            // through this path.
                            recordBean.setLocal_path(path + File.separator + url);
                            //发送广播
                            Intent local_data_refresh = new Intent(CommonConstant.RECORD_CLOUD_DATA_DOWNLOAD);
                            // Carries the record id so receivers of the download broadcast can
                            // tell which record now has a local copy.
                            local_data_refresh.putExtra("download_record_id",recordBean.getId());
                            sendBroadcast(local_data_refresh);
                            if(need_share){
                                share();
                            }else{
                                myCustomerDialog(getString(R.string.record_download_success), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },null,null).show();
                            }
                            //保存到相册
                            FileUtil.saveMediaGallay(CloudPreViewActivity.this,recordBean.getLocal_path());
                        }
                    }
                });
    }

    private void start(){
        RxDownload.INSTANCE.start(recordBean.getUrl()).subscribe();
    }

    private void stop(){
        RxDownload.INSTANCE.stop(recordBean.getUrl()).subscribe();
    }

    /**
     * Asks the server to delete only the current record, with its id sent as a one-element JSON
     * array string. The loading dialog covers the request, and onNext and onError both close it.
     */
    private void deleteRecord(){
        loadingDialog.show();
        JSONArray delete_ids = new JSONArray();
        delete_ids.put(recordBean.getId());
        Global.getInstance().getHttpServices().getServerServiceAPI().deleteVideos(Global.getInstance().getToken(this),delete_ids.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NormalBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(NormalBean normalBean) {
                        loadingDialog.dismiss();
                        // Only a success code changes local state; any other code, or an error,
                        // leaves the list and the pager as they were.
                        if(normalBean.getCode() == ServerConstent.CODE_SUCCESS){
                            //删除本地文件
                            if(recordBean.getLocal_path()!=null) {
                                File target = new File(recordBean.getLocal_path());
                                if (target.exists() && target.isFile()) {
                                    target.delete();
                                }
                            }
                            //删除
                            total_record_list.remove(current_position);
                            //发送广播
                            Intent local_data_refresh = new Intent(CommonConstant.RECORD_CLOUD_DATA_CHANGE);
                            local_data_refresh.putExtra("remove_record_id",recordBean.getId());
                            sendBroadcast(local_data_refresh);
                            // Brings the index back inside the shortened list. Deleting the last
                            // of 3 records (index 2) leaves 2, so 2 > 1 and the index moves to 1.
                            // Deleting the only record leaves 0 > -1 with index 0, so the activity
                            // finishes, as nothing is left to show.
                            if(current_position > total_record_list.size()-1){
                                if(current_position <=0){
                                    finish();
                                    return;
                                }else{
                                    current_position-=1;
                                }
                            }
                            recordBean = total_record_list.get(current_position);
                            center_title.setText(recordBean.getDate());
                            // A new adapter is built over the shortened list and the index is set
                            // again, so the pager shows the record now at current_position.
                            mAdapter = new CloudPreviewAdapter(getSupportFragmentManager(), total_record_list);
                            activity_pre_view_viewpager.setAdapter(mAdapter);
                            activity_pre_view_viewpager.setCurrentItem(current_position);
                            activity_pre_view_topbar.setVisibility( View.VISIBLE );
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

    @Override
    public void onFragmentInteraction(boolean visible) {
        if(visible){
            activity_pre_view_topbar.setVisibility( View.VISIBLE);
        }else{
            activity_pre_view_topbar.setVisibility( View.GONE);
        }
    }
}
