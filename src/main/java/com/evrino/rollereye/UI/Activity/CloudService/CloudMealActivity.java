/*
 * Shows the cloud-service plans fetched from the server as a list and acts on the plan the user
 * taps. setUpData sends queryProducts with the stored token on an IO thread and handles the answer
 * on the main thread: it appends the plans to dataList and refreshes the adapter, or shows the
 * fail dialog. Tapping a plan priced 0 sends a trial request and shows a success or fail dialog.
 * Tapping any other plan opens CardActivity with its name, price, duration and id, and a RESULT_OK
 * reply closes this screen. The loading dialog is shown before each request and closed in that
 * request's callbacks.
 */
package com.evrino.rollereye.UI.Activity.CloudService;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.ProductsBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Adapter.CloudMealAdapter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 云端的套餐页面
 *
 */
public class CloudMealActivity extends BaseActivity implements CloudMealAdapter.onItemCallback, View.OnClickListener {

    private LinearLayout         layout_left;
    private TextView             center_title;
    private RecyclerView         activity_cloud_meal_rv;
    /**
     * Plans shown in the list, in server order; onItemClick indexes it with the adapter position
     * of the tapped row.
     */
    private List<ProductsBean.DataBean> dataList = new ArrayList<>();
    private CloudMealAdapter cloudMealAdapter;
    private String           mAuthorization;
    /**
     * Holds the handle of whichever request subscribed last, either the plan query or a trial
     * request; onDestroy disposes only that one.
     */
    private Disposable       mDisposable;
    private String TAG = "CloudMealActivity";
    private CustomDialog     failDialog;
    private CustomDialog     successDialog;
    /**
     * Request code for CardActivity; onActivityResult finishes this screen only when a reply
     * carries this code together with RESULT_OK.
     */
    private int              CardIntent = 291;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_cloud_meal);
        fullScreen();
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();

    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
    }

    private void initView() {
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.setting_cloud_service);
        center_title.setVisibility(View.VISIBLE);
        activity_cloud_meal_rv = findViewById(R.id.activity_cloud_meal_rv);
        cloudMealAdapter = new CloudMealAdapter(this, dataList, this);
        activity_cloud_meal_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_cloud_meal_rv.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration
                .VERTICAL);
        activity_cloud_meal_rv.addItemDecoration(decoration);
        activity_cloud_meal_rv.setAdapter(cloudMealAdapter);
        // setUpData calls show() on this dialog, so the view setup has to run before it.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // The dialog stays up until onNext or onError closes it.
        loadingDialog.show();
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryProducts(Global.getInstance().getToken(this)).subscribeOn(Schedulers
                .io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new
                                                                            Observer<ProductsBean>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(ProductsBean productsBean) {
                safelyCloseLoadingView();
                Log.i(TAG ,new Gson().toJson(productsBean));
                // Only the success code fills the list; any other code shows the server's message
                // in the fail dialog and leaves dataList unchanged.
                if (productsBean.getCode() == ServerConstent.CODE_SUCCESS) {
                    List<ProductsBean.DataBean> data = productsBean.getData();
                    // Rows are appended one by one after any already in dataList, then updateUI
                    // redraws the list.
                    for (int i = 0; i < data.size(); i++) {
                        dataList.add(data.get(i));
                    }
                    cloudMealAdapter.updateUI();
                }else {
                    initFailDialog(productsBean.getMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed request shows the exception's message as the dialog text and leaves the
                // list unchanged.
                safelyCloseLoadingView();
                initFailDialog(e.getMessage());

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
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }


    @Override
    public void onItemClick(View view, int position) {
        // The position comes from the adapter, so it indexes dataList directly.
        ProductsBean.DataBean dataBean = dataList.get(position);
        // Only a price of exactly 0 takes the trial path; every other price goes to the card
        // screen.
        if (dataBean.getPrice() == 0) {
            loadingDialog.show();
            Global.getInstance().getHttpServices().getServerServiceAPI()
                    .trial(Global.getInstance().getToken(this), dataBean.getId()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new
                    Observer<NormalBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(NormalBean normalBean) {
                            safelyCloseLoadingView();
                            Log.i(TAG ,new Gson().toJson(normalBean));
                            // On success, the success dialog's OK button also finishes this
                            // screen; any other code shows the fail dialog with null text.
                            if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                initSuccessDialog();;
                            } else {
                                initFailDialog(null);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Unlike safelyCloseLoadingView, this dismisses the dialog without
                            // checking whether it is showing.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            initFailDialog(null);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } else {
            Intent intent = new Intent();
            intent.setClass(this, CardActivity.class);
            intent.putExtra("meal", dataBean.getName());
            intent.putExtra("amount", dataBean.getPrice());
            intent.putExtra("duration", dataBean.getDuration());
            intent.putExtra("choiseProductsID", dataBean.getId());
            // CardActivity's reply arrives in onActivityResult under CardIntent.
            startActivityForResult(intent, CardIntent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled card screen, keeps the plan list open.
        if (requestCode == CardIntent) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Builds and shows a new dialog on each call, with the fail icon and tips as its text; a null
     * tips leaves the text empty. failDialog keeps only the newest dialog, and its OK button just
     * dismisses it.
     */
    private void initFailDialog(String tips) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        View view = View.inflate(this, R.layout.customer_dialog_img_content, null);
        TextView tv = view.findViewById(R.id.custom_dialog_img_content_tv);
        tv.setText(tips);

        ImageView im = view.findViewById(R.id.custom_dialog_img_content_img);
        im.setImageResource(R.drawable.ic_img_config_fail);

        builder.setScale(0.55f);
        builder.setContentView(view);
        builder.setTitle(getString(R.string.Note));
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        failDialog = builder.create();
        failDialog.show();
    }

    /**
     * Uses the same layout, scale and title as the fail dialog but with the purchase-success text
     * and icon. Its OK button dismisses the dialog and also finishes the activity.
     */
    private void initSuccessDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);

        builder = new CustomDialog.Builder(this);
        View view = View.inflate(this, R.layout.customer_dialog_img_content, null);

        TextView textView = view.findViewById(R.id.custom_dialog_img_content_tv);
        textView.setText(getString(R.string.setting_subscription_video_cloud_purchase_success));

        ImageView imageView = view.findViewById(R.id.custom_dialog_img_content_img);
        imageView.setImageResource(R.drawable.ic_img_config_success);

        builder.setScale(0.55f);
        builder.setContentView(view);
        builder.setTitle(getString(R.string.Note));
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        successDialog = builder.create();
        successDialog.show();
    }

    /**
     * Dismisses only a dialog that exists and is showing, so several callbacks can call it without
     * harm.
     */
    private void safelyCloseLoadingView() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
