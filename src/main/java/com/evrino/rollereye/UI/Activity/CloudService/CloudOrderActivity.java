/*
 * Lists the user's cloud-service orders page by page and lets each order be paid or cancelled.
 * QueryOrders fetches rows using the stored token, an order id and a signed count. A positive
 * count appends the rows after the existing ones, a negative count puts them in front, and the
 * adapter is told which range moved. Load-more asks from the last row with 10, refresh asks from
 * the first row with -10, and an empty list starts again from "0" with 10. A RESULT_OK reply from
 * the pay screen sets the matching order's status to 5, and a successful cancel sets it to 6.
 */
package com.evrino.rollereye.UI.Activity.CloudService;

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
import com.evrino.rollereye.Bean.ServerBean.CloudOrderBean;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Adapter.CloudOrderAdapter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CloudOrderActivity extends BaseActivity implements View.OnClickListener,
        CloudOrderAdapter.onItemCallback {

    private LinearLayout         layout_left;
    private TextView             center_title;
    private RecyclerView         activity_cloud_order_rv;
    /**
     * Orders in display order; QueryOrders adds to either end, and the pay and cancel handlers
     * index it with adapter positions.
     */
    private List<CloudOrderBean.DataBean> dataList = new ArrayList<>();
    private CloudOrderAdapter cloudOrderAdapter;
    private String           mAuthorization;
    private Disposable       mDisposable;
    /**
     * Collects the handle of every request; after onDestroy disposes it, RxJava disposes any
     * handle added later straight away.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private RefreshLayout    refreshLayout;
    /**
     * Empty-state view, made visible only after a successful answer leaves dataList empty.
     */
    private RelativeLayout   activity_cloud_order_empty_ry;
    private String TAG = "CloudOrderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_cloud_order);
        fullScreen();

    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Example: with rows a, b and c, the next page is requested from c's id with count
                // 10, and its rows land after c.
                if (dataList.size() > 0) {
                    QueryOrders(dataList.get(dataList.size() - 1).getId(), 10);
                } else {
                    QueryOrders("0", 10);
                }
            }

        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The -10 count makes QueryOrders put the answer in front of the first row; with
                // no rows, refresh behaves like the first load.
                if (dataList.size() > 0) {
                    QueryOrders(dataList.get(0).getId(), -10);
                }else {
                    QueryOrders("0", 10);
                }


            }
        });
    }

    private void initView() {
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.setting_cloud_service_order);
        center_title.setVisibility(View.VISIBLE);
        refreshLayout = findViewById(R.id.refreshLayout);
        activity_cloud_order_empty_ry = findViewById(R.id
                .activity_cloud_order_empty_ry);
        activity_cloud_order_rv = findViewById(R.id.activity_cloud_order_rv);

        cloudOrderAdapter = new CloudOrderAdapter(this, dataList, this);
        activity_cloud_order_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_cloud_order_rv.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration
                .VERTICAL);
        activity_cloud_order_rv.addItemDecoration(decoration);
        activity_cloud_order_rv.setAdapter(cloudOrderAdapter);
        // setUpData calls show() on this dialog, so the view setup has to run before it.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // Only the first load shows the loading dialog; refresh and load-more use the layout's own
        // indicators, which every answer finishes.
        loadingDialog.show();
        QueryOrders("0", 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        // The composite already holds mDisposable's handle, so that request is disposed twice,
        // which is harmless.
        mCompositeDisposable.dispose();
    }

    /**
     * id names the row to page from, and the sign of count picks the side where the new rows go.
     * The same count value is used again in the callback to place the rows and notify the adapter.
     */
    private void QueryOrders(String id, int count) {
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryOrders(Global.getInstance().getToken(this), id, count)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CloudOrderBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Each query, and the cancel request, overwrites this handle; every request
                        // is also tracked so onDestroy disposes all of them.
                        mDisposable = d;
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(CloudOrderBean cloudOrderBean) {
                        safelyCloseLoadingView();
                        // Both indicators are finished on every answer, whichever gesture started
                        // the request.
                        refreshLayout.finishRefresh(true);
                        refreshLayout.finishLoadMore(true);
                        Log.i(TAG, new Gson().toJson(cloudOrderBean));
                        if (cloudOrderBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            // preIndex is the row count before the insert, so dataList.size() -
                            // preIndex is the number of new rows.
                            int preIndex = dataList.size();
                            if (count > 0) {
                                dataList.addAll(cloudOrderBean.getData());
                            }else {
                                dataList.addAll(0,cloudOrderBean.getData());
                            }

                            if (dataList.size() > 0) {
                                if (count > 0) {
                                    // Example: 3 existing rows plus 4 new ones gives
                                    // notifyItemRangeInserted(3, 4).
                                    cloudOrderAdapter.notifyItemRangeInserted(preIndex, dataList
                                            .size() - preIndex);
                                }else {
                                    // Prepending shifts every existing row down: the new rows
                                    // are inserted from position 0 and the shifted rows are
                                    // bound again, so their buttons hold their new positions.
                                    cloudOrderAdapter.notifyItemRangeInserted(0, dataList.size() - preIndex);
                                    // Example: 3 existing rows plus 2 new ones in front gives
                                    // inserted (0, 2) and then changed (2, 3) for the old rows.
                                    cloudOrderAdapter.notifyItemRangeChanged(dataList.size() - preIndex, preIndex);
                                }
                            }
                            // This is reached only on the success code, so a failed code leaves
                            // both the list and the empty view as they were.
                            if (dataList.size() > 0) {
                                activity_cloud_order_empty_ry.setVisibility(View.GONE);
                            } else {
                                activity_cloud_order_empty_ry.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is only logged; the list and the empty view are not touched.
                        safelyCloseLoadingView();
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
     * 当窗口变化的时候沉浸式
     */
    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
        }
    }

    private void safelyCloseLoadingView() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();

        }
    }

    /**
     * Request code for the pay screen, matched in onActivityResult.
     */
    private int PAY_DETAIL = 292;

    @Override
    public void onItemPayClick(View view, int position) {
        Intent intent = new Intent();
        intent.setClass(this, CardActivity.class);
        // The order id is passed along with the product details; onActivityResult reads the same
        // key back from the reply to find the row.
        intent.putExtra("choiseProductsID", dataList.get(position).getProductId());
        intent.putExtra("choiseOrderID", dataList.get(position).getId());


        intent.putExtra("meal", dataList.get(position).getName());
        intent.putExtra("amount", dataList.get(position).getAmount());
        intent.putExtra("duration", dataList.get(position).getDuration());

        startActivityForResult(intent, PAY_DETAIL);
    }

    /**
     * The order id is captured so the callback can find the same order once the server answers.
     */
    @Override
    public void onItemCancelClick(View view, final int position) {
        final String orderId = dataList.get(position).getId();
        loadingDialog.show();
        Global.getInstance().getHttpServices().getServerServiceAPI().cancelOrder(Global.getInstance()
                .getToken(this), dataList.get(position).getId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new
                                                                                              Observer<NormalBean>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(NormalBean normalBean) {
                Log.i(TAG,new Gson().toJson(normalBean));
                safelyCloseLoadingView();
                if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                    // The loop matches by id rather than by the old position, because a refresh
                    // may have prepended rows since the tap. Every row with that id gets status 6
                    // and is redrawn.
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getId().equals(orderId)) {
                            dataList.get(i).setStatus(6);
                            cloudOrderAdapter.notifyItemChanged(i);
                        }
                    }
                }else {
                    // The server's message is shown in a dialog whose only button closes it; the
                    // list stays unchanged.
                    myCustomerDialog(normalBean.getMsg(), getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, true).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                safelyCloseLoadingView();
                // A failed request shows the exception's message in the same kind of one-button
                // dialog.
                myCustomerDialog(e.getMessage(), getString(R.string.OK), new
                        DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null);
                Log.i(TAG, String.valueOf(e.getMessage()));
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAY_DETAIL) {
            if (resultCode == RESULT_OK) {
                // A null order id changes nothing; otherwise each row with that id gets status 5
                // and is redrawn.
                String choiseOrderID = data.getStringExtra("choiseOrderID");
                if (choiseOrderID != null) {
                    for (int i = 0; i < dataList.size(); i++){
                        if (dataList.get(i).getId().equals(choiseOrderID)) {
                            dataList.get(i).setStatus(5);
                            cloudOrderAdapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }
    }
}
