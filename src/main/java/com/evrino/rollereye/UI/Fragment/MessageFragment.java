/*
 * Shows one list of server messages, either push notifications or announcements, chosen by the
 * integer type passed to newInstance, with a detail pane for the selected entry. Notification
 * queries page through the list using the id of its first or last entry as a cursor. Announcement
 * queries replace the whole list. Each result is saved to the local message store, handed to the
 * adapter that shares data_list, and followed by showEmptyView. Pull-to-refresh, load-more, a push
 * broadcast heard while the fragment is resumed, and checkDateData all start queries. Item clicks
 * fill the detail pane, and a cover click opens a player or image screen.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.ServerBean.MessageBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.Message.ExoPlayActivity;
import com.evrino.rollereye.UI.Activity.Message.MessageImageActivity;
import com.evrino.rollereye.UI.Adapter.MessageAdapter;
import com.evrino.rollereye.Utils.CommonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.noties.markwon.Markwon;
import io.noties.markwon.html.HtmlPlugin;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Use the {@link MessageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MessageFragment extends BaseFragment implements MessageAdapter.onItemCallback, View.OnClickListener {
    private static String TAG = "MessageFragment";
    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    /**
     * Backing list for the recycler, passed to the adapter in initView; its first and last entries
     * supply the cursor ids for notification paging, and its size decides whether the empty view
     * shows.
     */
    private List<MessageBean.DataBean> data_list = new ArrayList<>();

    /**
     * Read from the arguments in onCreate; TYPE_ANNOUNCEMENT selects the announcement query and
     * text pane, and any other value goes to the notification paths in initData and the push
     * receiver.
     */
    private int type;

    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_ANNOUNCEMENT = 2;

    private MessageAdapter messageAdapter;
    private RecyclerView fragment_message_rv;


    /**
     * Root inflated in onCreateView; initView looks up every child view from it, so it must be set
     * first.
     */
    View view;
    private SmartRefreshLayout refreshLayout;
    /**
     * Holds only the subscription from the most recent query, because each onSubscribe overwrites
     * it; the composite below keeps all of them.
     */
    private  Disposable mDisposable;
    /**
     * Collects every query subscription and push timer so onDestroyView can end them together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    private RelativeLayout customer_empty_ry;
    private LinearLayout fragment_message_ly;
    private LinearLayout fragment_notification_ly;
    private TextView fragment_announcement_tv;
    private TextView fragment_notification_title_tv;
    private TextView fragment_notification_record_createtime;
    private TextView fragment_notification_record_filesize;
    private ImageView fragment_notification_record_cover;
    private ImageView fragment_notification_record_cover_play;
    private Markwon markwon;
    /**
     * Filled from the selected notification's ext in onItemClick and read by onClick to choose
     * between the video and image screens; both start as empty strings, not null.
     */
    private String playUrl = "";
    private String thumbUrl = "";
    private TextView fragment_notification_content_tv;

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment for the given message type.
     *
     * @param param1 Message type.
     * @return A new instance of fragment MessageFragment.
     */
    public static MessageFragment newInstance(int param1) {
        // The type travels in the argument bundle rather than a field, so onCreate can read it
        // back when the system recreates the fragment.
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // With no arguments the type stays 0, which initData treats as a notification list.
            type = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_message, container, false);

        // Order matters: initView must find the views and build the adapter before initEvent
        // attaches the cover listener and before initData starts a query whose callbacks use the
        // adapter and refresh layout.
        initView();

        initEvent();

        initData();

        return view;
    }

    private void initEvent() {
        fragment_notification_record_cover.setOnClickListener(this);
    }

    private void initData() {
        // First load: the full announcement list, or a notification page of 20 whose cursor
        // becomes "0" because data_list is still empty.
        if (type == TYPE_ANNOUNCEMENT) {
            QueryAnnouncement();
        } else {
            QueryNotification(20);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and removed here, so push broadcasts refresh the
        // list only while the fragment is resumed.
        if (myDataBroadCastReceiver != null) {
            getContext().unregisterReceiver(myDataBroadCastReceiver);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        initBroadCast();
    }
    private MessageReceiver myDataBroadCastReceiver;
    private void initBroadCast() {
        // A fresh receiver is built on every resume, matching the unregister in the previous
        // onPause.
        myDataBroadCastReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alibaba.sdk.android.push.RECEIVE");
        getContext().registerReceiver(myDataBroadCastReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the push receive action is handled; the filter registers no other action.
            if (intent.getAction().equals("com.alibaba.sdk.android.push.RECEIVE")) {
                // Waits one second on a new thread, then runs the query on the main thread; the
                // timer is added to mDisposables so it is dropped if the view goes away first.
                mDisposables.add(Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (type == TYPE_ANNOUNCEMENT) {// 公告
                            QueryAnnouncement();
                        } else {
                            // An empty list gets a first page with cursor "0"; otherwise -20 asks
                            // for entries relative to the first item, which are then prepended.
                            if (data_list.size() == 0)
                                QueryNotification(20);
                            else
                                QueryNotification(-20);
                        }
                    }
                }));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every query and push timer is tracked, so all of them end with the view.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        // clear() disposes every tracked subscription but leaves the composite usable, so queries
        // started after the view is recreated can still be added.
        mDisposables.clear();
    }

    /**
     * len picks both the cursor and where results go. With data_list ids "30","29","28": len 20
     * sends lastID "28" and appends the page, while len -20 sends lastID "30" and inserts the page
     * at the top. With an empty list the cursor is "0" for either sign.
     */
    private void QueryNotification(int len) {
        String lastID = "";
        if (data_list.size() == 0) {
            // 初始化数据
            lastID = "0";
        } else {
            // 滑动上啦，下拉
            if (len > 0) {
                // 上拉
                lastID = data_list.get(data_list.size()-1).getId();
            } else if (len < 0) {
                // 下拉
                lastID = data_list.get(0).getId();
            }
        }
        Log.i(TAG, lastID);
        // Sends the token, the cursor id and the signed count; the network call runs on the io
        // scheduler and its callbacks run on the main thread, where touching views is allowed.
        Global.getInstance().getHttpServices().getServerServiceAPI().queryPushMessage(Global.getInstance().getToken(getContext()),
                lastID, len)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MessageBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracked in both places so onDestroyView can dispose it whichever way it
                        // is reached.
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(MessageBean messageBean) {
                        // Success and error both dismiss the dialog and end both refresh
                        // animations, so the spinner stops whichever gesture started the query.
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                        }
                        Log.i(TAG, "QueryNotification---" + new Gson().toJson(messageBean));
                        // A reply whose code is not the success code changes neither the list nor
                        // the empty view.
                        if (messageBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            List<MessageBean.DataBean> dataBeanList = messageBean.getData();
                            for (int i=0; i<dataBeanList.size(); i++) {
                                MessageBean.DataBean dataBean = dataBeanList.get(i);
                                // Every returned item is written to the local store as a
                                // notification, with its ext object serialized to JSON, before the
                                // list is updated.
                                new MessageHelper(getContext()).InsertReadMessage(dataBean.getId(),
                                        dataBean.getTitle(), dataBean.getContent(), dataBean.getDate(),
                                        (new Gson().toJson(dataBean.getExt())), MessageFragment.TYPE_NOTIFICATION);
                            }
                            // len of 0 or more appends through the adapter; only a negative len
                            // prepends.
                            if (len >= 0) {
                                messageAdapter.addDataAndUpdateUI(dataBeanList);
                            } else {
                                // The page is inserted at index 0 in the order the server sent it,
                                // then the adapter redraws the whole list.
                                data_list.addAll(0, dataBeanList);
                                messageAdapter.updateUI();
                            }
                            showEmptyView();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "QueryNotification---" + e.getMessage());
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                        }
                        // On failure the list is left as it was, and the empty view is re-checked
                        // against whatever it already holds.
                        showEmptyView();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Toggles between the empty placeholder and the message layout based only on the current size
     * of data_list.
     */
    private void showEmptyView() {
        if (data_list.size() > 0) {
            customer_empty_ry.setVisibility(View.GONE);
            fragment_message_ly.setVisibility(View.VISIBLE);
        } else {
            customer_empty_ry.setVisibility(View.VISIBLE);
            fragment_message_ly.setVisibility(View.GONE);
        }
    }

    /**
     * Announcements have no cursor: each reply replaces the whole list, so refresh and push both
     * reload everything.
     */
    private void QueryAnnouncement() {
        Global.getInstance().getHttpServices().getServerServiceAPI().queryNotice(Global.getInstance().getToken(getContext()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MessageBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(MessageBean messageBean) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                        }
                        Log.i(TAG, "QueryAnnouncement---" + new Gson().toJson(messageBean));
                        if (messageBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            List<MessageBean.DataBean> dataBeanList = messageBean.getData();
                            for (int i=0; i<dataBeanList.size(); i++) {
                                MessageBean.DataBean dataBean = dataBeanList.get(i);
                                // Announcements are stored with an empty string in place of the
                                // serialized ext and are typed as announcements.
                                new MessageHelper(getContext()).InsertReadMessage(dataBean.getId(),
                                        dataBean.getTitle(), dataBean.getContent(), dataBean.getDate(),
                                        "", MessageFragment.TYPE_ANNOUNCEMENT);
                            }
                            // Clearing before addAll replaces the old entries rather than merging,
                            // so repeated reloads never duplicate entries.
                            data_list.clear();
                            data_list.addAll(dataBeanList);
                            messageAdapter.updateUI();
                            showEmptyView();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                        }

                        showEmptyView();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initView() {
        loadingDialog = new LoadingDialog(getContext(), true);

        fragment_message_ly = view.findViewById(R.id.fragment_message_ly);
        fragment_message_rv = view.findViewById(R.id.fragment_message_rv);

        messageAdapter = new MessageAdapter(getContext(), data_list, this);
        fragment_message_rv.setItemAnimator(new DefaultItemAnimator());
        fragment_message_rv.setLayoutManager(new LinearLayoutManager(getContext()));
        fragment_message_rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        fragment_message_rv.setAdapter(messageAdapter);

        refreshLayout = view.findViewById(R.id.refreshLayout);
        // The announcement list is always fetched whole, so load-more is switched off for it.
        if (type == TYPE_ANNOUNCEMENT)
            refreshLayout.setEnableLoadMore(false);
        // Load-more asks notifications for the next page after the last entry; every other type
        // reloads the announcements.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                if (type == TYPE_NOTIFICATION)
                    QueryNotification(20);
                else {
                    QueryAnnouncement();
                }
            }
        });
        // Pull-to-refresh asks notifications for entries around the first item with a negative
        // count so they land at the top; other types reload the announcements.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (type == TYPE_NOTIFICATION)
                    QueryNotification(-20);
                else {
                    QueryAnnouncement();
                }
            }
        });

        fragment_announcement_tv = view.findViewById(R.id.fragment_announcement_tv);
        fragment_notification_ly = view.findViewById(R.id.fragment_notification_ly);
        fragment_notification_title_tv = view.findViewById(R.id.fragment_notification_title_tv);
        fragment_notification_record_createtime = view.findViewById(R.id.fragment_notification_record_createtime);
        fragment_notification_record_filesize = view.findViewById(R.id.fragment_notification_record_filesize);
        fragment_notification_record_cover = view.findViewById(R.id.fragment_notification_record_cover);
        fragment_notification_record_cover_play = view.findViewById(R.id.fragment_notification_record_cover_play);
        fragment_notification_content_tv = view.findViewById(R.id.fragment_notification_content_tv);

        customer_empty_ry = view.findViewById(R.id.customer_empty_ry);
        // In Wi-Fi Direct connect mode the empty placeholder is shown at once, before any query
        // replies.
        if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT)
            customer_empty_ry.setVisibility(View.VISIBLE);
        // Markwon with the HTML plugin renders announcement content that mixes markdown and inline
        // HTML into the text view in onItemClick.
        markwon = Markwon.builder(getContext())
                .usePlugin(HtmlPlugin.create())
                .build();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference keeps a detached fragment from calling back into its old
        // activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment; it is told the id of the message the user selected.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

    /**
     * Public entry for a date filter: it only logs the date and passes it on.
     */
    public void checkDateData(String date) {
        Log.i(TAG, "Check Data:" + date);
        QueryNotificationByDate(date);
    }

    /**
     * 跟据时间查询
     * @param date
     */
    private void QueryNotificationByDate(String date) {
        // The list is emptied and redrawn before the request, so old entries disappear even if the
        // query then fails.
        data_list.clear();
        messageAdapter.updateUI();
        String nextValue = "0";
        Log.i(TAG, nextValue);
        // Always starts from cursor "0" with 20 entries, adding the date argument so the server
        // filters by it.
        Global.getInstance().getHttpServices().getServerServiceAPI().queryPushMessage(Global.getInstance().getToken(getContext()), nextValue,
                20, date)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MessageBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(MessageBean messageBean) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                        }
                        Log.i(TAG, new Gson().toJson(messageBean));
                        if (messageBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            List<MessageBean.DataBean> data = messageBean.getData();
                            for (int i=0; i<data.size(); i++) {
                                MessageBean.DataBean dataBean = data.get(i);
                                new MessageHelper(getContext()).InsertReadMessage(dataBean.getId(),
                                        dataBean.getTitle(), dataBean.getContent(), dataBean.getDate(),
                                        (new Gson().toJson(dataBean.getExt())), MessageFragment.TYPE_NOTIFICATION);
                            }
                            // Results are appended to the list cleared above, so the list shows
                            // only the date's entries.
                            messageAdapter.addDataAndUpdateUI(data);
                            showEmptyView();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMore(true);
                        }
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                        }
                        showEmptyView();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onItemClick(View view, int position) {
        // position is an index into data_list, the list the adapter was built with.
        MessageBean.DataBean dataBean = data_list.get(position);
        // The entry is marked read in the local store and its id is passed to the host before the
        // detail pane changes.
        new MessageHelper(getContext()).updateMessageStatus(dataBean.getId());
        mListener.onFragmentInteraction(dataBean.getId());
        // Announcements show only the rendered markdown pane; notifications show the detail layout
        // with title, date, size, text and cover.
        if (type == TYPE_ANNOUNCEMENT) {
            fragment_announcement_tv.setVisibility(View.VISIBLE);
            fragment_notification_ly.setVisibility(View.GONE);
            markwon.setMarkdown(fragment_announcement_tv, dataBean.getContent());
        } else {
            fragment_announcement_tv.setVisibility(View.GONE);
            fragment_notification_ly.setVisibility(View.VISIBLE);
            fragment_notification_record_createtime.setText(dataBean.getDate());
            fragment_notification_title_tv.setText(dataBean.getTitle());
            // Reads size, url and thumbUrl from ext, which holds the media details for
            // notification entries.
            fragment_notification_record_filesize.setText(CommonUtils.sizeFromLong2Text(dataBean.getExt().getSize()));
            fragment_notification_content_tv.setText(dataBean.getContent());
            playUrl = dataBean.getExt().getUrl();
            thumbUrl = dataBean.getExt().getThumbUrl();
            Log.i(TAG, "playUrl:" + playUrl + ", thumbUrl:" + thumbUrl);
            // With no play URL the entry is treated as image-only: the play overlay and file size
            // are hidden.
            if (playUrl == null) {
                fragment_notification_record_cover_play.setVisibility(View.GONE);
                fragment_notification_record_filesize.setVisibility(View.GONE);
            } else {
                fragment_notification_record_cover_play.setVisibility(View.VISIBLE);
                fragment_notification_record_filesize.setVisibility(View.VISIBLE);
            }
            // Loads the thumbnail into the cover, falling back to the white photo drawable when
            // loading fails.
            Glide.with(getContext()).load(dataBean.getExt().getThumbUrl()).error(getResources().getDrawable(R.drawable.ic_img_photo_white, null))
                    .into(fragment_notification_record_cover);
        }

        // 设置选中
        messageAdapter.setCheckPositio(dataBean.getId());
        // 通知UI更新
        messageAdapter.updateUI();
    }

    @Override
    public void onClick(View v) {
        // Only the cover image is registered with this listener, in initEvent.
        if (v.getId() == R.id.fragment_notification_record_cover) {
            // With both URLs set, the video screen opens with the play URL and thumbnail as
            // extras.
            if (playUrl != null && thumbUrl != null) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ExoPlayActivity.class);
                intent.putExtra("url", playUrl);
                intent.putExtra("thumbUrl", thumbUrl);
                startActivity(intent);
            } else if (playUrl == null && thumbUrl != null) {
                Intent intent = new Intent();
                intent.setClass(getContext(), MessageImageActivity.class);
                intent.putExtra("thumbUrl", thumbUrl);
                startActivity(intent);

            }
        }
    }
}
