/*
 * Shows media records in a swipeable pager, with a top bar to go back, delete, save to the gallery
 * or share the record on screen. The intent supplies a list of groups, each a list of FileBean,
 * and a start index. The first bean of the current group drives the title and every top-bar
 * action. current_position and recordBean are kept in step by the page listener and by
 * deleteRecord. A delete sends a command over p2PClient, removes the local file, broadcasts the
 * removed id and rebuilds the pager. Fragments show or hide the top bar through
 * onFragmentInteraction, and EventBus registration lasts only from onResume to onPause.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.CustomerView.Share;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.PreviewAdapter;
import com.evrino.rollereye.UI.Fragment.PreviewExoFragment;
import com.evrino.rollereye.UI.Fragment.PreviewImageFragment;
import com.evrino.rollereye.Utils.FileUtil;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreViewActivity extends BaseStateActivity
        implements View.OnClickListener,
        PreviewImageFragment.OnFragmentInteractionListener,
        PreviewExoFragment.OnFragmentInteractionListener {
    /**
     * Each inner list backs one page; this activity only ever reads index 0 of a group.
     */
    private List<List<FileBean>> total_record_list;
    /**
     * The first bean of the group at current_position, reassigned whenever the page changes or a
     * delete shifts the list.
     */
    private FileBean recordBean;
    private String TAG = PreViewActivity.this.getClass().getSimpleName();
    /**
     * The index of the page on screen; it must stay below total_record_list.size() because every
     * action indexes the list with it.
     */
    private int current_position;
    private TextView center_title;
    private LinearLayout layout_left;
    private ImageButton top_album_share;
    private ImageButton top_album_delete;
    private ImageButton top_album_download;
    private ViewPager activity_pre_view_viewpager;
    private PreviewAdapter mAdapter;
    private RelativeLayout activity_pre_view_topbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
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
        // Callers must pass a non-empty list and a position inside it, because the next lines read
        // get(current_position).get(0) at once; a missing position defaults to 0.
        current_position = getIntent().getIntExtra("record_position", 0);
        total_record_list = (List<List<FileBean>>) getIntent().getSerializableExtra("record_list");
        recordBean = total_record_list.get(current_position).get(0);
        // The title is set directly here, so the first page's title doesn't depend on the page
        // listener firing for the initial selection.
        center_title.setText(recordBean.getCreateTime());

        mAdapter = new PreviewAdapter(getSupportFragmentManager(), total_record_list);
        activity_pre_view_viewpager.setAdapter(mAdapter);
        activity_pre_view_viewpager.setCurrentItem(current_position);

    }

    @Override
    protected void initView() {
        super.initView();
        activity_pre_view_topbar = findViewById(R.id.activity_pre_view_topbar);
        layout_left = findViewById(R.id.layout_left);
        top_album_share = findViewById(R.id.top_album_share);
        top_album_delete = findViewById(R.id.top_album_delete);
        top_album_download = findViewById(R.id.top_album_download);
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
        // The top-bar click reaches onClick's default branch, which consumes the tap without any
        // action.
        activity_pre_view_topbar.setOnClickListener(this);
        activity_pre_view_viewpager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is detached together with the pager so that no page callback touches views
        // after destruction.
        activity_pre_view_viewpager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means events are only received
        // while this screen is in the foreground.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.top_album_delete:
                // Deletion needs a connected client; a null client and a disconnected one both get
                // the same disconnect dialog.
                if (p2PClient != null) {
                    if (p2PClient.isConnected()) {
                        myCustomerDialog(getString(R.string.record_delete_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The dialog is closed before deleteRecord runs, because
                                // deleteRecord may finish the activity.
                                deleteRecord();
                            }
                        }, getString(R.string.No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    } else {
                        myCustomerDialog(getString(R.string.record_delete_disconnect), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, null).show();
                    }
                } else {
                    myCustomerDialog(getString(R.string.record_delete_disconnect), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, null, null).show();
                }
                break;
            case R.id.top_album_download:
                // Saving needs a local copy of the file; without a local path the tap does
                // nothing. saveMediaGallay's returned id counts as success only when it is greater
                // than zero.
                if (recordBean.getLocal_path() != null) {
                    long id = FileUtil.saveMediaGallay(PreViewActivity.this, recordBean.getLocal_path());
                    if (id > 0) {
                        Snackbar.make(activity_pre_view_viewpager, getString(R.string.record_save_local_success), Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(activity_pre_view_viewpager, getString(R.string.record_save_local_fail), Snackbar.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.top_album_share:
                if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
                    // This break leaves the switch, so a record without a local file is silently
                    // not shared.
                    if (total_record_list.get(current_position).get(0).getLocal_path() == null) {
                        break;
                    }
                    File shareFile = new File(total_record_list.get(current_position).get(0).getLocal_path());
                    Share.Builder builder = new Share.Builder(this);
                    if (total_record_list.get(current_position).get(0).getFileType().equals("record")) {
                        builder.setContentType("video/*")
                                .setShareFileUri(FileUtil.getFileUri(this, shareFile))
                                .setTitle("Share Video");
                    } else {
                        builder.setContentType("image/*")
                                .setShareFileUri(FileUtil.getFileUri(this, shareFile))
                                .setTitle("Share Image");
                    }
                    builder.build().shareBySystem();
                } else {
                    myCustomerDialog(getString(R.string.setting_only_support_p2p_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, null, null).show();
                }
                break;
            default:
                break;
        }
    }


    private void deleteRecord() {
        RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_DELETE_FILE;
        JSONObject param = new JSONObject();
        try {
            // The id is wrapped in an array, so the command's parameter has the form {"id":[id]}.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(recordBean.getId());
            param.put("id", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The command is sent without waiting for a reply; the local file, the broadcast and the
        // list update below happen whether or not the device deletes the record.
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE,
                    command.to_JSONstring(param)));
        }

        //删除本地
        File recordFile = recordBean.getLocal_path() != null ? new File(recordBean.getLocal_path()) : null;
        // The local copy is removed only when the path exists and names a regular file.
        if (recordFile != null && recordFile.exists() && recordFile.isFile()) {
            recordFile.delete();
        }
        //通知更新本地数据
        Intent localIntent = new Intent(CommonConstant.RECORD_LOCAL_DATA_CHANGE);
        // The broadcast carries the removed id, so receivers of RECORD_LOCAL_DATA_CHANGE can drop
        // that record from their own data.
        localIntent.putExtra("remove_record_id", recordBean.getId());
        sendBroadcast(localIntent);

        total_record_list.remove(current_position);
        mAdapter.notifyDataSetChanged();
        // 若删除的是最后一个位置，设置显示到最后一个
        if (current_position > (total_record_list.size() - 1)) {
            if (current_position > 0) {
                current_position -= 1;
            } else {
                finish();
                return;
            }
        }
        recordBean = total_record_list.get(current_position).get(0);
        center_title.setText(recordBean.getCreateTime());
        // A new adapter is set and the corrected page is selected, so the pager rebuilds its pages
        // from the shortened list and opens at current_position.
        mAdapter = new PreviewAdapter(getSupportFragmentManager(), total_record_list);
        activity_pre_view_viewpager.setAdapter(mAdapter);
        activity_pre_view_viewpager.setCurrentItem(current_position);
        // The top bar is shown again in case a fragment had hidden it before the delete.
        activity_pre_view_topbar.setVisibility(View.VISIBLE);


    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // This keeps the position, the bean used by the top-bar actions and the title in step
            // with swipes, and shows the top bar again on every page change.
            current_position = position;
            recordBean = total_record_list.get(current_position).get(0);
            center_title.setText(recordBean.getCreateTime());
            activity_pre_view_topbar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    public void onFragmentInteraction(boolean isVisibility) {
        if (isVisibility) {
            activity_pre_view_topbar.setVisibility(View.VISIBLE);
        } else {
            activity_pre_view_topbar.setVisibility(View.GONE);
        }
    }
}
