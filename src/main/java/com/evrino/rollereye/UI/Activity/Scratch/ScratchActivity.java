/*
 * Shows the locally stored Scratch projects as a three-column grid and lets the user open, add,
 * rename, share, delete and back up each one. The grid is read from the scratch directory, sorted
 * newest first, and has a fixed entry at index 0. A download dialog pages through two server
 * lists, recommended examples and the user's cloud copies, by passing the last loaded id and a
 * page size of 20. Each downloaded item is written as a .scout file and added to the grid at
 * position 1. HTML files picked through the system chooser or received in an ACTION_VIEW intent
 * are copied into the scratch directory the same way. Network calls run on the io scheduler,
 * deliver on the main thread and add their Disposable to one CompositeDisposable that is disposed
 * in onDestroy, while a SCRATCH_CHANGE broadcast reloads the grid from disk.
 */
package com.evrino.rollereye.UI.Activity.Scratch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.ScratchBean;
import com.evrino.rollereye.Bean.ServerBean.CloudDownloadScratchBean;
import com.evrino.rollereye.Bean.ServerBean.CloudScratchBean;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.RecommendScratchBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.Share;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.ListDownloadAdapter;
import com.evrino.rollereye.UI.Adapter.ListRecommendAdapter;
import com.evrino.rollereye.UI.Adapter.ScratchListAdapter;
import com.evrino.rollereye.Utils.DensityUtil;
import com.evrino.rollereye.Utils.FileUtil;
import com.evrino.rollereye.Utils.JCType;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen for local and cloud Scratch projects. It receives item callbacks from the local grid
 * adapter and both download-list adapters, and handles clicks on the three title-bar buttons.
 */
public class ScratchActivity extends BaseStateActivity implements ScratchListAdapter.onItemCallback,
        View.OnClickListener, ListDownloadAdapter.onItemCallback, ListRecommendAdapter.onItemCallback {
    private TextView center_title;
    private ImageButton right_btn;
    private ImageButton right_btn_2;
    private LinearLayout layout_left;
    private RecyclerView activity_scratch_rv;

    /**
     * Backing list handed to scratchListAdapter in initView and again in initData. Index 0 holds
     * the fixed entry built in initData, so imported and downloaded projects are added at position
     * 1 to stay below it.
     */
    private List<ScratchBean> data = new ArrayList<>();
    private ScratchListAdapter scratchListAdapter;

    /**
     * Action dialog for one grid item. It is kept in a field so the item buttons and onPause can
     * dismiss it.
     */
    private CustomDialog choiseDialog;
    /**
     * Rename dialog. It is kept so onPause can dismiss it along with the action dialog.
     */
    private CustomDialog editDialog;

    /**
     * Download dialog. It is rebuilt each time the cloud button is pressed; the previous one is
     * dismissed first, and the last one is dismissed in onDestroy.
     */
    private CustomDialog myDownloadDialog;
    /**
     * List inside the download dialog. The tab handlers swap its adapter between the recommended
     * list and the cloud list.
     */
    private RecyclerView recyclerView;

    private String TAG = "ScratchActivity";

    private ListDownloadAdapter listDownloadAdapter;
    private ListRecommendAdapter listRecommendAdapter;
    /**
     * Subscription of the latest request only; every onSubscribe in this class overwrites it.
     */
    private Disposable mDisposable;
    /**
     * Collects every request subscription so that onDestroy can cancel any request still in
     * flight.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Receiver for SCRATCH_CHANGE. It is registered in setUpData and unregistered in onDestroy.
     */
    private MyDataBroadCastReceiver myDataBroadCastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_scratch);
    }

    /**
     * initView must run first because initEvent attaches listeners to the views it looks up.
     * initFirstGuide highlights right_btn and right_btn_2, so those buttons must already be
     * assigned.
     */
    @Override
    protected void setUpView() {
        initView();
        initEvent();
        initFirstGuide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    /**
     * Handles an intent delivered to this running instance rather than to a new one, and imports a
     * viewed file from it just as setUpData does for the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        insertLocalScratch(intent);
    }

    /**
     * Shows two guide pages in order: first the import button (right_btn_2), then the cloud
     * download button (right_btn). Both views must be set by initView before this runs.
     */
    private void initFirstGuide() {
        NewbieGuide.with(this)
                .setLabel("Scratch")
                .alwaysShow(false)//总是显示，调试时可以打开
                .addGuidePage(GuidePage.newInstance()
                        .addHighLight(right_btn_2)
                        .setLayoutRes(R.layout.view_guide_scratch_import)
                )
                .addGuidePage(GuidePage.newInstance()
                        .addHighLight(right_btn)
                        .setLayoutRes(R.layout.view_guide_scratch_download)
                )
                .show();
    }


    /**
     * Acts only on ACTION_VIEW intents; any other action is ignored. A null data URI is logged
     * here and then makes fromURI2LocalFile return without doing anything.
     */
    private void insertLocalScratch(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                Log.i(TAG, uri.toString());
            } else {
                Log.i(TAG, "uri : null");
            }
            fromURI2LocalFile(uri);
        }
    }

    /**
     * Unregisters from EventBus to match onResume, and dismisses the action and rename dialogs
     * when the screen leaves the foreground. The download dialog is not dismissed here; it stays
     * open until it is closed, replaced or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 注销EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (choiseDialog != null) {
            choiseDialog.dismiss();
        }

        if (editDialog != null) {
            editDialog.dismiss();
        }
    }

    /**
     * All three title-bar views share this activity as their click listener, and onClick tells
     * them apart by view id.
     */
    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        right_btn.setOnClickListener(this);
        right_btn_2.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Scratch);
        center_title.setVisibility(View.VISIBLE);
        layout_left = findViewById(R.id.layout_left);
        activity_scratch_rv = findViewById(R.id.activity_scratch_rv);
        // customer_connectview is not declared in this class; it is set here so the inherited
        // field points at this layout's view.
        customer_connectview = findViewById(R.id.customer_connectview);

        // The adapter receives the same list object as data, so later changes to data and calls
        // such as notifyItemChanged on this adapter refer to the same rows.
        scratchListAdapter = new ScratchListAdapter(this, data, this);
        activity_scratch_rv.setItemAnimator(new DefaultItemAnimator());
        activity_scratch_rv.setLayoutManager(new GridLayoutManager(this, 3));
        activity_scratch_rv.setAdapter(scratchListAdapter);

        // The title-bar buttons are looked up here, before initEvent and initFirstGuide use them,
        // and get the download and import icons.
        right_btn = findViewById(R.id.right_btn);
        right_btn.setImageResource(R.drawable.ic_img_cloud_download_white);
        right_btn.setVisibility(View.VISIBLE);

        right_btn_2 = findViewById(R.id.right_btn_2);
        right_btn_2.setImageResource(R.drawable.ic_img_htm);
        right_btn_2.setVisibility(View.VISIBLE);


        // This loading dialog is shown before the first page of each download-list query and is
        // dismissed in that query's onNext or onError.
        loadingDialog = new LoadingDialog(this, true);
    }


    /**
     * Order matters here. initData puts the fixed entry at index 0 before insertLocalScratch can
     * add an imported file at position 1, and the receiver is registered before any import runs.
     */
    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        initData();
        initBroadcast();
        Log.i(TAG, "setUpData");
        insertLocalScratch(getIntent());
    }

    /**
     * Rebuilds data from the files in the scratch directory and skips subdirectories. Each file
     * becomes an entry with its base name, absolute path, flag 1 and its last-modified time
     * formatted as yyyy-MM-dd HH:mm:ss.
     */
    private void initData() {
        ScratchBean scratchBean;
        data.clear();
        File scratchFiles = new File(FilePathController.getInstance().getScratchPath());
        // listFiles returns null when the path is not a readable directory. In that case the loop
        // and the sort are skipped and the grid shows only the fixed entry.
        File[] lists = scratchFiles.listFiles();
        SimpleDateFormat simpleDateFormat = null;
        if (scratchFiles.listFiles() != null && scratchFiles.listFiles().length > 0) {
            for (File listFile : lists) {
                if (!listFile.isDirectory()) {
                    scratchBean = new ScratchBean();
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    scratchBean.setCreateTime(simpleDateFormat.format(listFile.lastModified()));
                    scratchBean.setName(FileUtil.getFileNameNoEx(listFile.getName()));
                    scratchBean.setUrl(listFile.getAbsolutePath());
                    scratchBean.setFlag(1);
                    data.add(scratchBean);
                }
            }

            // Sorts newest first. Equal times give 0, and a time that fails to parse gives 1,
            // placing o1 after o2.
            Collections.sort(data, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    ScratchBean scratch1 = (ScratchBean) o1;
                    ScratchBean scratch2 = (ScratchBean) o2;
                    String dd1 = scratch1.getCreateTime();
                    String dd2 = scratch2.getCreateTime();
                    // Times have one-second resolution, so two files modified within the same
                    // second compare as equal. Collections.sort is stable, so those two keep the
                    // order in which listFiles returned them.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dt1 = null;
                    Date dt2 = null;
                    try {
                        dt1 = sdf.parse(dd1);
                        dt2 = sdf.parse(dd2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 1;
                    }
                    if (dt1.after(dt2)) {
                        return -1;
                    }
                    return dt1.equals(dt2) ? 0 : 1;
                }
            });
        }

        // Fixed entry at the top of the list
        scratchBean = new ScratchBean();
        // This time string does not follow the yyyy-MM-dd HH:mm:ss pattern. It is never parsed
        // because the entry is inserted after the sort. The entry has no url set.
        scratchBean.setCreateTime("20191025");
        scratchBean.setName("Test Scratch");
        scratchBean.setFlag(1);

        data.add(0, scratchBean);
        // The adapter receives the rebuilt list after the fixed entry is inserted, so the redraw
        // includes index 0.
        scratchListAdapter.setDataAndUpdateUI(data);
    }

    /**
     * Listens for SCRATCH_CHANGE so that a change announced elsewhere reloads the grid from disk
     * through initData.
     */
    private void initBroadcast() {
        myDataBroadCastReceiver = new MyDataBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonConstant.SCRATCH_CHANGE);
        registerReceiver(myDataBroadCastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mDisposable holds only the subscription of the most recently started request, since
        // every onSubscribe below overwrites it. mDisposables holds every subscription.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        mDisposables.dispose();

        // The download dialog is dismissed here after all of its pending requests have been
        // disposed above.
        if (myDownloadDialog != null) {
            myDownloadDialog.dismiss();
        }

        if (myDataBroadCastReceiver != null) {
            unregisterReceiver(myDataBroadCastReceiver);
        }
    }

    /**
     * Opens the item in WebActivity in edit mode, passing the bean and its name. The name is first
     * stored as read in shared preferences, and the row is then rebound so the adapter can draw it
     * with that state.
     */
    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent();
        intent.putExtra("type", "edit");
        intent.putExtra("scratch", data.get(position));
        intent.putExtra("fileName", data.get(position).getName());
        intent.setClass(this, WebActivity.class);

        SharedPreferenceData.setScratchReadName(this, data.get(position).getName());
        scratchListAdapter.notifyItemChanged(position);

        startActivity(intent);
    }

    /**
     * Opens the action dialog (backup, share, rename, delete) for the item at position.
     */
    @Override
    public void onItemCustomer(View view, int position) {
        showChoiseDialog(position);
    }

    /**
     * Opens WebActivity in add mode with the placeholder file name _tempFile_ and no bean; the
     * clicked position is not passed on.
     */
    @Override
    public void onItemAdd(View view, int position) {
        Intent intent = new Intent();
        intent.putExtra("type", "add");
        intent.putExtra("fileName", "_tempFile_");
        intent.setClass(this, WebActivity.class);
        startActivity(intent);
    }

    /**
     * Renames the item's file and updates the stored read name, the bean and the grid cell. An
     * unchanged name returns before any file work. The name and path stored afterwards come from
     * the File that renameFile returns, so the grid shows whatever name that call settles on.
     */
    public void reNameScratchFile(int position, String name) {
        ScratchBean scratchBean = data.get(position);
        if (name.equals(scratchBean.getName())) {
            return;
        }
        File file = new File(scratchBean.getUrl());
        File newfile = FileUtil.renameFile(file, name);

        // Update Scratch readed Name
        String[] names = SharedPreferenceData.getScratchReadName(this);
        if (names != null && names.length > 0) {
            // Every entry equal to the old name triggers the same clear-then-set pair, so
            // duplicates in the stored list lead to the same final state as a single match.
            for (int j = 0; j < names.length; j++) {
                if (names[j].equals(scratchBean.getName())) {
                    SharedPreferenceData.clearScratchReadName(this, scratchBean.getName());
                    SharedPreferenceData.setScratchReadName(this, FileUtil.getFileNameNoEx(newfile.getName()));
                }
            }
        }

        scratchBean.setUrl(newfile.getAbsolutePath());
        scratchBean.setName(FileUtil.getFileNameNoEx(newfile.getName()));
        scratchListAdapter.notifyItemChanged(position);
    }

    /**
     * Adds a sample entry with placeholder name, time and url at position 1, just below the fixed
     * entry.
     */
    private void addNewScratch() {
        ScratchBean scratchBean = new ScratchBean();
        scratchBean.setCreateTime("20191025");
        scratchBean.setName("Test Scratch");
        scratchBean.setFlag(1);
        scratchBean.setUrl("abcdefg");
        scratchListAdapter.addData(1, scratchBean);
    }

    /**
     * Builds and shows the action dialog for one item. Each handler captures position as final, so
     * it acts on the index the item had when the dialog was opened.
     */
    private void showChoiseDialog(final int position) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);

        View view = View.inflate(this, R.layout.customer_dialog_scratch_choise_item, null);
        TextView btn_scratch_name = view.findViewById(R.id.custom_dialog_scratch_name);
        btn_scratch_name.setText(data.get(position).getName());

        view.findViewById(R.id.customer_dialog_btn_bac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choiseDialog != null) {
                    choiseDialog.dismiss();
                }
            }
        });

        // backup
        view.findViewById(R.id.customer_dialog_scratch_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v0) {
                // Backup runs only in remote mode. In WIFIDIRECT mode a tip dialog with a single
                // OK button is shown and no request is made.
                if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                    myCustomerDialog(getString(R.string.scratch_backup_only_use_remote_tips), getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null, true).show();
                    return;
                }

                // A spinning progress drawable replaces the backup icon while the upload runs.
                // Every outcome below stops it and restores the backup icon.
                CircularProgressDrawable drawable = new CircularProgressDrawable(ScratchActivity.this);
                drawable.setStrokeWidth(10);
                drawable.setStrokeCap(Paint.Cap.ROUND);
                drawable.setCenterRadius(DensityUtil.dip2px(ScratchActivity.this, 10));
                drawable.setAlpha(255);
                drawable.setColorSchemeColors(Color.WHITE);

                // view is the dialog's content view captured from the enclosing method, not the
                // clicked v0. v0 is used only to anchor the Snackbars.
                final ImageView imageView = view.findViewById(R.id.customer_dialog_scratch_backup_img);
                imageView.setImageDrawable(drawable);
                drawable.start();

                final ScratchBean scratchBean = data.get(position);

                // Only the first line of the file is read, so content after the first line break
                // is not uploaded.
                File file = new File(scratchBean.getUrl());
                String out_data = null;
                FileReader fr;
                try {
                    fr = new FileReader(file);
                    BufferedReader bf = new BufferedReader(fr);

                    try {
                        // 复制出来，只读取一行
                        out_data = bf.readLine();
                    } finally {
                        // Both readers are closed in the finally block even if readLine throws.
                        // The IOException is then caught below and leaves out_data null.
                        fr.close();
                        bf.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A request is sent only if a line was read. An empty file or a read error leaves
                // out_data null, skips the upload and shows the backup failure.
                if (out_data != null) {
                    // Uploads the item's name and content with the current token. The Observer
                    // callbacks arrive on the main thread because of observeOn, so they can update
                    // views directly.
                    Global.getInstance().getHttpServices().getServerServiceAPI()
                            .saveScratch(Global.getInstance().getToken(ScratchActivity.this), scratchBean.getName(), out_data)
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
                                    drawable.stop();
                                    imageView.setImageResource(R.drawable.ic_img_cloud_backup_white);
                                    // A server reply with any code other than CODE_SUCCESS counts
                                    // as a failed backup even though the request completed.
                                    if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                        Snackbar.make(v0, getString(R.string.scratch_backup_success), Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        Snackbar.make(v0, getString(R.string.scratch_backup_fail), Snackbar.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    drawable.stop();
                                    imageView.setImageResource(R.drawable.ic_img_cloud_backup_white);
                                    Snackbar.make(v0, getString(R.string.scratch_backup_fail), Snackbar.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                } else {
                    drawable.stop();
                    imageView.setImageResource(R.drawable.ic_img_cloud_backup_white);
                    Snackbar.make(v0, getString(R.string.scratch_backup_fail), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // Share
        view.findViewById(R.id.customer_dialog_scratch_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choiseDialog != null) {
                    choiseDialog.dismiss();
                }
                // Shares the file at the bean's stored path through the system share sheet,
                // accepting any content type. The URI comes from FileUtil.getFileUri rather than a
                // raw file path.
                File file = new File(data.get(position).getUrl());
                Share.Builder builder = new Share.Builder(ScratchActivity.this);
                Log.i(TAG, file.getAbsolutePath());

                builder.setContentType("*/*")
                        .setShareFileUri(FileUtil.getFileUri(ScratchActivity.this, file))
                        .setTitle("Share Srcatch");

                builder.build().shareBySystem();
            }
        });
        // rename
        view.findViewById(R.id.customer_dialog_scratch_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choiseDialog != null) {
                    choiseDialog.dismiss();
                }
                // The edit box starts with the current name and the cursor at its end. It has 10dp
                // padding on each side and allows at most 20 typed characters.
                final EditText et = new EditText(ScratchActivity.this);
                et.setText(data.get(position).getName());
                et.setBackground(null);
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                et.setSelection(data.get(position).getName().length());
                et.setPadding(DensityUtil.dip2px(ScratchActivity.this, 10), DensityUtil.dip2px(ScratchActivity.this, 10),
                        DensityUtil.dip2px(ScratchActivity.this, 10), DensityUtil.dip2px(ScratchActivity.this, 10));
                CustomDialog.Builder builder = new CustomDialog.Builder(ScratchActivity.this);
                builder.setTitle(getString(R.string.scratch_dialog_rename));
                builder.setContentView(et);
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = et.getText().toString();
                        // Empty input returns without calling dismiss, so the rename dialog stays
                        // open until the user enters a name or cancels.
                        if (name == null || name.length() <= 0) {
                            return;
                        }
                        // 过滤文件名称
                        name = JCType.MatchFileName(name);
                        reNameScratchFile(position, name);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The dialog is stored in editDialog so onPause can dismiss it. Focus is requested
                // only once the dialog is shown, so that the edit box is attached when it asks for
                // focus.
                editDialog = builder.create();
                editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        et.requestFocus();
                    }
                });
                editDialog.show();
            }
        });
        // delete
        view.findViewById(R.id.customer_dialog_scratch_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choiseDialog != null) {
                    choiseDialog.dismiss();
                }
                // After the user confirms, deletes the file if it exists, clears the name from the
                // stored read names and removes the row at the captured position from the adapter.
                myCustomerDialog(getString(R.string.scratch_delete_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ScratchBean scratchBean = data.get(position);
                        File file = new File(scratchBean.getUrl());
                        if (file.exists()) {
                            file.delete();
                        }

                        // Clear Scratch readed Name
                        SharedPreferenceData.clearScratchReadName(ScratchActivity.this, scratchBean.getName());

                        scratchListAdapter.removeData(position);
                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // The action dialog is cancelable, and its content is the view built above with all
        // handlers attached.
        builder.setScale(0.55f);
        builder.setCancelable(true);

        builder.setContentView(view);

        choiseDialog = builder.create();
        choiseDialog.show();
    }

    /**
     * These views belong to the download dialog and are reassigned each time dialogCloudScratch
     * builds it.
     */
    private SmartRefreshLayout refreshLayout;
    private TextView custom_dialog_scratch_empty;
    /**
     * Tab codes for the download dialog. query_type_scratch holds the selected tab, and load-more
     * uses it to decide which list to extend.
     */
    private int type_mycloud = 1, type_recommend = 2;
    private int query_type_scratch = type_recommend;
    /**
     * Page buffers for the two tabs. onClick replaces them with new empty lists before
     * dialogCloudScratch builds adapters over them, so each new dialog starts empty.
     */
    private List<CloudScratchBean.DataBean> cloudScratchList = new ArrayList<>();
    private List<RecommendScratchBean.DataBean> recommendScratchList = new ArrayList<>();

    /**
     * Resets the tab to recommended before the WIFIDIRECT check, so the reset happens even when
     * that check returns early. It then builds the dialog with two tabs, load-more paging and one
     * adapter per list, shows it and requests the first recommended page of 20 starting from id 0.
     */
    private void dialogCloudScratch() {
        query_type_scratch = type_recommend;
        if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            myCustomerDialog(getString(R.string.scratch_cloud_only_use_remote_tips), getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, true).show();
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this);

        final View contentView = View.inflate(this, R.layout.customer_dialog_scratch_multi_download, null);

        // bac
        contentView.findViewById(R.id.customer_dialog_btn_bac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myDownloadDialog != null) {
                    myDownloadDialog.dismiss();
                }
            }
        });

        contentView.findViewById(R.id.custom_dialog_scratch_title_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching from the other tab, so tapping the current tab does
                // nothing but log. The list is cleared before the adapter swap, so the list is
                // empty when the adapter is attached and refilled from id 0.
                if (query_type_scratch != type_recommend) {
                    query_type_scratch = type_recommend;
                    // title1 状态变化
                    TextView title_1 = contentView.findViewById(R.id.custom_dialog_scratch_title_1);
                    title_1.setTextColor(getResources().getColor(R.color.white, null));
                    // title2 状态变化
                    TextView title_2 = contentView.findViewById(R.id.custom_dialog_scratch_title_2);
                    title_2.setTextColor(getResources().getColor(R.color.grey, null));

                    recommendScratchList.clear();

                    loadingDialog.show();
                    recyclerView.setAdapter(listRecommendAdapter);
                    QueryRecommendScratch(0, 20);
                }
                Log.i(TAG, query_type_scratch + "----");
            }
        });
        contentView.findViewById(R.id.custom_dialog_scratch_title_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the cloud tab in the same way: the colours are swapped,
                // cloudScratchList is cleared, the loading dialog is shown, the cloud adapter is
                // attached and paging restarts from id 0.
                if (query_type_scratch != type_mycloud) {
                    query_type_scratch = type_mycloud;
                    // title1 状态变化
                    TextView title_1 = contentView.findViewById(R.id.custom_dialog_scratch_title_1);
                    title_1.setTextColor(getResources().getColor(R.color.grey, null));
                    // title2 状态变化
                    TextView title_2 = contentView.findViewById(R.id.custom_dialog_scratch_title_2);
                    title_2.setTextColor(getResources().getColor(R.color.white, null));

                    cloudScratchList.clear();
                    loadingDialog.show();

                    recyclerView.setAdapter(listDownloadAdapter);
                    QueryCloudScratch(0, 20);
                }
                Log.i(TAG, query_type_scratch + "======");
            }
        });

        custom_dialog_scratch_empty = contentView.findViewById(R.id.custom_dialog_scratch_empty);

        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        // Pull-to-refresh is off, so new items come only from loading more at the bottom of the
        // list.
        refreshLayout.setEnableRefresh(false);//是否启用下拉刷新功能
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Load-more passes the id of the last item in the selected tab's list, or 0 when
                // that list is empty, with a page size of 20. For example, if the last cloud item
                // has id 57, the call is QueryCloudScratch(57, 20).
                if (query_type_scratch == type_mycloud) {
                    if (cloudScratchList.size() > 0) {
                        QueryCloudScratch(cloudScratchList.get(cloudScratchList.size() - 1).getId(), 20);
                    } else {
                        QueryCloudScratch(0, 20);
                    }
                } else {
                    if (recommendScratchList.size() > 0) {
                        QueryRecommendScratch(recommendScratchList.get(recommendScratchList.size() - 1).getId(), 20);
                    } else {
                        QueryRecommendScratch(0, 20);
                    }
                }

            }
        });

        recyclerView = contentView.findViewById(R.id.dialog_rv_list);
        // Each adapter is bound to the list object that is current when the dialog is built. That
        // is why onClick replaces the lists before calling this method, not after.
        listDownloadAdapter = new ListDownloadAdapter(this, cloudScratchList, this);
        listRecommendAdapter = new ListRecommendAdapter(this, recommendScratchList, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(listRecommendAdapter);


        builder.setContentView(contentView);

        builder.setCancelable(true);
        builder.setScale(0.7f);

        myDownloadDialog = builder.create();
        myDownloadDialog.show();

        // The loading dialog is shown before the first recommended page is requested. The query's
        // onNext or onError dismisses it.
        loadingDialog.show();
        QueryRecommendScratch(0, 20);
    }

    /**
     * Fetches one page of the user's cloud projects and appends it to cloudScratchList. Every
     * reply or error ends the load-more animation and dismisses the loading dialog. The list and
     * the empty label change only when the reply code is CODE_SUCCESS; on error nothing else is
     * shown.
     */
    private void QueryCloudScratch(long id, int size) {
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryScratch(Global.getInstance().getToken(this), id, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CloudScratchBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(CloudScratchBean cloudScratchBean) {
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }

                        Gson gson = new Gson();
                        String result = gson.toJson(cloudScratchBean);
                        Log.i(TAG, result);

                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        if (cloudScratchBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            // lastIndex is taken before appending, so only the new rows are
                            // announced as inserted. With 20 rows loaded and 20 more arriving,
                            // rows 20 to 39 are notified.
                            int lastIndex = cloudScratchList.size();
                            List<CloudScratchBean.DataBean> dataBeans = new ArrayList<>();

                            for (int i = 0; i < cloudScratchBean.getData().size(); i++) {
                                CloudScratchBean.DataBean dataBean = cloudScratchBean.getData().get(i);

                                dataBeans.add(dataBean);
                            }

                            cloudScratchList.addAll(dataBeans);

                            // With a non-null adapter, the else branch is reached only when the
                            // list is still empty after appending, meaning an empty page arrived
                            // for an empty list, so the whole adapter is refreshed instead of a
                            // range.
                            if (cloudScratchList.size() > 0 && listDownloadAdapter != null) {
                                listDownloadAdapter.notifyItemRangeInserted(lastIndex, dataBeans.size());
                            } else {
                                listDownloadAdapter.updateUI();
                            }

                            // The empty label follows the total list size, not the size of this
                            // page, so an empty later page does not hide rows already shown.
                            if (cloudScratchList.size() == 0) {
                                custom_dialog_scratch_empty.setVisibility(View.VISIBLE);
                            } else {
                                custom_dialog_scratch_empty.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Fetches one page of recommended examples through queryExampleScratch. It follows the same
     * flow as QueryCloudScratch, but for recommendScratchList and listRecommendAdapter.
     */
    private void QueryRecommendScratch(long id, int size) {
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryExampleScratch(Global.getInstance().getToken(this), id, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RecommendScratchBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(RecommendScratchBean scratchBean) {
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }

                        Gson gson = new Gson();
                        String result = gson.toJson(scratchBean);
                        Log.i(TAG, result);

                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        if (scratchBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            // As in the cloud query, the size taken before appending is the first
                            // inserted index. With 0 rows loaded and a page of 20, rows 0 to 19
                            // are announced.
                            int lastIndex = recommendScratchList.size();
                            List<RecommendScratchBean.DataBean> dataBeans = new ArrayList<>();

                            for (int i = 0; i < scratchBean.getData().size(); i++) {
                                RecommendScratchBean.DataBean dataBean = scratchBean.getData().get(i);

                                dataBeans.add(dataBean);
                            }

                            recommendScratchList.addAll(dataBeans);

                            if (recommendScratchList.size() > 0 && listRecommendAdapter != null) {
                                listRecommendAdapter.notifyItemRangeInserted(lastIndex, dataBeans.size());
                            } else {
                                listRecommendAdapter.updateUI();
                            }

                            if (recommendScratchList.size() == 0) {
                                custom_dialog_scratch_empty.setVisibility(View.VISIBLE);
                            } else {
                                custom_dialog_scratch_empty.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * v is the row's download button and must be an ImageButton. It shows a spinner while the
     * project is fetched by id. On success the content is written to a .scout file in the scratch
     * directory, the button turns into a tick and becomes unclickable, and the file is added to
     * the local grid at position 1.
     */
    @Override
    public void downloadCloudItem(final View v, final int pos) {
        final CircularProgressDrawable drawable = new CircularProgressDrawable(ScratchActivity.this);
        drawable.setStrokeWidth(DensityUtil.dip2px(ScratchActivity.this, 2));
        drawable.setStrokeCap(Paint.Cap.ROUND);
        drawable.setCenterRadius(DensityUtil.dip2px(ScratchActivity.this, 7));
        drawable.setAlpha(255);
        drawable.setColorSchemeColors(Color.WHITE);

        final ImageButton imageView = (ImageButton) v;
        imageView.setImageDrawable(drawable);
        drawable.start();

        Global.getInstance().getHttpServices().getServerServiceAPI()
                .downloadScratch(Global.getInstance().getToken(this), cloudScratchList.get(pos).getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CloudDownloadScratchBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(CloudDownloadScratchBean cloudDownloadScratchBean) {
                        drawable.stop();
                        if (cloudDownloadScratchBean.getCode() == ServerConstent.CODE_SUCCESS) {

                            // 保存文件
                            String scratch = cloudDownloadScratchBean.getData().getScratch();
                            // pos is read again when the reply arrives. The file name comes from
                            // the cloud item at that index at that moment.
                            String fileName = scratchFilePath(cloudScratchList.get(pos).getName());
                            File file = FileUtil.createFile(new File(fileName));
                            // FileWriter is opened with append false, so an existing file with the
                            // same name is overwritten. The writer is closed by try-with-resources
                            // before lastModified is read below, so the recorded time comes after
                            // the write.
                            try (FileWriter fileWriter = new FileWriter(file, false)) {
                                fileWriter.write(scratch);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a write error the partly written file is removed, and the
                                // button gets its download icon back and stays clickable so the
                                // user can retry.
                                file.delete();
                                imageView.setImageResource(R.drawable.ic_img_record_download_white);
                                imageView.setClickable(true);
                                Snackbar.make(v, getString(R.string.scratch_download_fail), Snackbar.LENGTH_SHORT).show();
                                return;
                            }
                            imageView.setImageResource(R.drawable.ic_img_tick_blue);
                            imageView.setClickable(false);
                            Snackbar.make(v, getString(R.string.scratch_download_success), Snackbar.LENGTH_SHORT).show();

                            // 插入UI数据
                            ScratchBean scratchBean = new ScratchBean();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            scratchBean.setCreateTime(simpleDateFormat.format(file.lastModified()));
                            scratchBean.setName(FileUtil.getFileNameNoEx(file.getName()));
                            scratchBean.setUrl(file.getAbsolutePath());
                            scratchBean.setFlag(1);
                            scratchListAdapter.addData(1, scratchBean);
                        } else {
                            imageView.setImageResource(R.drawable.ic_img_record_download_white);
                            Snackbar.make(v, getString(R.string.scratch_download_fail), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        drawable.stop();
                        imageView.setImageResource(R.drawable.ic_img_record_download_white);
                        Snackbar.make(v, getString(R.string.scratch_download_fail), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds the target path scratchDir/base.scout. new File(name).getName() keeps only the text
     * after the last separator, so a name a/b gives b.scout. String.valueOf turns a null name into
     * the text null, which gives null.scout.
     */
    private String scratchFilePath(String name) {
        String baseName = new File(String.valueOf(name)).getName();
        return FilePathController.getInstance().getScratchPath() + File.separator + baseName + ".scout";
    }

    /**
     * After the user confirms, deletes the cloud item with the id at pos. A success reply removes
     * that row from the download adapter. Failure and error replies only show a Snackbar.
     */
    @Override
    public void deleteCloudItem(final View v, final int pos) {
        myCustomerDialog(getString(R.string.scratch_delete_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Global.getInstance().getHttpServices().getServerServiceAPI()
                                .deleteScratch(Global.getInstance().getToken(ScratchActivity.this), cloudScratchList.get(pos).getId())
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
                                        if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                            Snackbar.make(v, getString(R.string.scratch_delete_success), Snackbar.LENGTH_SHORT).show();
                                            listDownloadAdapter.removeData(pos);
                                        } else {
                                            Snackbar.make(v, getString(R.string.scratch_delete_fail), Snackbar.LENGTH_SHORT).show();
                                        }

                                        // This check runs after both a success and a failure
                                        // reply. It can only show the empty label; it never hides
                                        // it.
                                        if (cloudScratchList.size() == 0) {
                                            custom_dialog_scratch_empty.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Snackbar.make(v, getString(R.string.scratch_delete_fail), Snackbar.LENGTH_SHORT).show();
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
                }, true).show();
    }

    /**
     * Same flow as downloadCloudItem, but the id and file name come from recommendScratchList. The
     * same downloadScratch endpoint is used.
     */
    @Override
    public void downloadRecommendItem(final View v, final int pos) {
        final CircularProgressDrawable drawable = new CircularProgressDrawable(ScratchActivity.this);
        drawable.setStrokeWidth(DensityUtil.dip2px(ScratchActivity.this, 2));
        drawable.setStrokeCap(Paint.Cap.ROUND);
        drawable.setCenterRadius(DensityUtil.dip2px(ScratchActivity.this, 7));
        drawable.setAlpha(255);
        drawable.setColorSchemeColors(Color.WHITE);

        final ImageButton imageView = (ImageButton) v;
        imageView.setImageDrawable(drawable);
        drawable.start();

        Global.getInstance().getHttpServices().getServerServiceAPI()
                .downloadScratch(Global.getInstance().getToken(this), recommendScratchList.get(pos).getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CloudDownloadScratchBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(CloudDownloadScratchBean cloudDownloadScratchBean) {
                        drawable.stop();
                        if (cloudDownloadScratchBean.getCode() == ServerConstent.CODE_SUCCESS) {

                            // 保存文件
                            String scratch = cloudDownloadScratchBean.getData().getScratch();
                            String fileName = scratchFilePath(recommendScratchList.get(pos).getName());
                            File file = FileUtil.createFile(new File(fileName));
                            try (FileWriter fileWriter = new FileWriter(file, false)) {
                                fileWriter.write(scratch);
                            } catch (IOException e) {
                                e.printStackTrace();
                                file.delete();
                                imageView.setImageResource(R.drawable.ic_img_record_download_white);
                                imageView.setClickable(true);
                                Snackbar.make(v, getString(R.string.scratch_download_fail), Snackbar.LENGTH_SHORT).show();
                                return;
                            }
                            imageView.setImageResource(R.drawable.ic_img_tick_blue);
                            imageView.setClickable(false);
                            Snackbar.make(v, getString(R.string.scratch_download_success), Snackbar.LENGTH_SHORT).show();

                            // 插入UI数据
                            ScratchBean scratchBean = new ScratchBean();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            scratchBean.setCreateTime(simpleDateFormat.format(file.lastModified()));
                            scratchBean.setName(FileUtil.getFileNameNoEx(file.getName()));
                            scratchBean.setUrl(file.getAbsolutePath());
                            scratchBean.setFlag(1);
                            scratchListAdapter.addData(1, scratchBean);
                        } else {
                            imageView.setImageResource(R.drawable.ic_img_record_download_white);
                            Snackbar.make(v, getString(R.string.scratch_download_fail), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        drawable.stop();
                        imageView.setImageResource(R.drawable.ic_img_record_download_white);
                        Snackbar.make(v, getString(R.string.scratch_download_fail), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    /**
     * The back layout finishes the activity. The cloud button rebuilds the download dialog with
     * empty lists. The import button opens the system picker for any openable file, with request
     * code 291.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.right_btn:
                // New list objects are created here, before dialogCloudScratch builds its
                // adapters, so the new dialog does not show pages loaded by an earlier one.
                cloudScratchList = new ArrayList<>();
                recommendScratchList = new ArrayList<>();

                if (myDownloadDialog != null) {
                    myDownloadDialog.dismiss();
                }
                dialogCloudScratch();
                break;
            case R.id.right_btn_2:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");//无类型限制
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 291);
                break;
        }
    }

    /**
     * Handles only request code 291 from the import button. resultCode is not checked; a null
     * Intent or a null data URI ends the method with nothing imported.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 291) {
            Log.i(TAG, "onActivityResult");
            if (data == null) {
                return;
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    fromURI2LocalFile(uri);
                }
            }
        }
    }

    /**
     * Copies a picked or viewed file into the scratch directory as base-name.scout and adds it to
     * the grid at position 1. The path must resolve and the MIME type must be text/html; otherwise
     * the import failure message is shown. Any other exception is only logged.
     */
    private void fromURI2LocalFile(Uri uri) {
        if (uri != null) {
            Log.i(TAG, uri.toString());
        } else {
            return;
        }

        try {
            File file = null;

            String path = FileUtil.getChooseFileResultPath(this, uri);
            Log.i(TAG, "path:" + path);
            if (path != null) {
                file = new File(path);
            }

            if (file != null && FileUtil.getMIMEType(file).equals("text/html")) {
                Log.i(TAG, "File MIMETYPE:" + FileUtil.getMIMEType(file));
                String fileName = FilePathController.getInstance().getScratchPath() + File.separator + FileUtil.getFileNameNoEx(file.getName()) + ".scout";
                // A copy error shows the import failure message and adds no entry. Otherwise the
                // entry is added from scoutFile's name and time.
                boolean existed = new File(fileName).exists();
                // existed was read before createFile, so a failed copy deletes only a file that
                // this call created and leaves an earlier file with the same name in place.
                File scoutFile = FileUtil.createFile(new File(fileName));
                try {
                    FileUtil.saveFile(this, uri, scoutFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!existed) {
                        scoutFile.delete();
                    }
                    Snackbar.make(activity_scratch_rv, getString(R.string.scratch_import_fail), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // 插入UI数据
                ScratchBean scratchBean = new ScratchBean();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                scratchBean.setCreateTime(simpleDateFormat.format(scoutFile.lastModified()));
                scratchBean.setName(FileUtil.getFileNameNoEx(scoutFile.getName()));
                scratchBean.setUrl(scoutFile.getAbsolutePath());
                scratchBean.setFlag(1);
                // As with downloads, the entry goes to position 1 below the fixed entry rather
                // than being placed by time. It takes its place in the sorted order when initData
                // next runs.
                scratchListAdapter.addData(1, scratchBean);
            } else {
                Snackbar.make(activity_scratch_rv, getString(R.string.scratch_import_fail), Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reloads the whole grid from disk through initData when a SCRATCH_CHANGE broadcast arrives.
     * Any other action that reaches it is ignored.
     */
    private class MyDataBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CommonConstant.SCRATCH_CHANGE)) {
                initData();
            }
        }
    }

}
