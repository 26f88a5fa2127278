/*
 * Lets the user pay for a plan with a card. It shows the plan name, price and duration taken from
 * the launching Intent, and collects card details in a multiline card widget. A tap on purchase
 * shows the loading dialog and calls startCheckOut, which asks the server for a payment intent
 * client secret and confirms it with Stripe together with the card details. The payment outcome
 * comes back through onActivityResult into PaymentResultCallback, which closes the loading dialog
 * and may show a success or failure dialog. The OK button on either dialog sets the activity
 * result and finishes. setUpData must have run before a purchase, because it creates the Stripe
 * client and reads the product and order IDs.
 */
package com.evrino.rollereye.UI.Activity.CloudService;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.ServerBean.CheckOutBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Adapter.CardBrandAdapter;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardBrand;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardMultilineWidget;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CardActivity extends BaseActivity implements View.OnClickListener {
    private Button mPurchaseButton;
    private CardMultilineWidget acitivty_card_cardInputWidget;
    private LinearLayout layout_left;
    private TextView center_title;
    /**
     * When null, checkout calls the two-argument payment endpoint; when set, the ID is also sent
     * to the server and echoed back in the success result.
     */
    private String choiseOrderID;
    private String choiseProductsID;
    /**
     * Holds the subscription of the latest checkout request, so onDestroy can dispose it and no
     * response callback runs against a destroyed activity.
     */
    private Disposable mDisposable;
    /**
     * Both dialogs are kept in fields only so onDestroy can dismiss whichever is still showing and
     * avoid leaking its window.
     */
    private CustomDialog successDialog;
    private CustomDialog failDialog;
    private RecyclerView activity_card_brand_rv;
    private CardBrandAdapter cardBrandAdapter;
    private TextView activity_card_meal_name;
    private TextView activity_card_meal_amount;
    private TextView activity_card_meal_duration;
    private ImageView activity_car_stripe;
    /**
     * Created in setUpData from the public key; it is used both to confirm the payment and to
     * decode the payment result in onActivityResult.
     */
    private Stripe stripe;
    private String TAG = "CardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fullScreen is reapplied here, in onWindowFocusChanged and in onResume, so the
        // full-screen mode is set again after each of those events.
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_card);
    }

    @Override
    protected void setUpView() {
        this.initView();
        this.initEvent();
    }

    private void initEvent() {
        this.layout_left.setOnClickListener(this);
        this.activity_car_stripe.setOnClickListener(this);
    }

    private void initView() {
        this.loadingDialog = new LoadingDialog(this);
        this.layout_left = this.findViewById(R.id.layout_left);
        this.center_title = this.findViewById(R.id.center_title);
        this.center_title.setText(R.string.Credit_or_Debit_Card);
        this.center_title.setVisibility(View.VISIBLE);
        this.mPurchaseButton = this.findViewById(R.id.purchase_button);
        this.activity_car_stripe = this.findViewById(R.id.activity_car_stripe);
        this.acitivty_card_cardInputWidget = this.findViewById(R.id.acitivty_card_cardInputWidget);
        this.activity_card_brand_rv = this.findViewById(R.id.activity_card_brand_rv);
        // Arrays.asList returns a fixed-size list, so its entries are copied into an ArrayList
        // first; calling remove on the asList view would throw UnsupportedOperationException.
        List cardBrandList = Arrays.asList(CardBrand.values());
        List dataList = new ArrayList();
        dataList.addAll(cardBrandList);
        // Drops the last CardBrand constant from the copy, so with n enum values the adapter shows
        // the first n-1 in declaration order; the size check keeps a one-element list intact.
        if (dataList.size() > 1) {
            dataList.remove(dataList.size() - 1);
        }

        this.cardBrandAdapter = new CardBrandAdapter(this, dataList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // The card brand icons are laid out as a single horizontal row.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.activity_card_brand_rv.setLayoutManager(llm);
        this.activity_card_brand_rv.setAdapter(this.cardBrandAdapter);
        this.activity_card_meal_name = this.findViewById(R.id.activity_card_meal_name);
        this.activity_card_meal_amount = this.findViewById(R.id.activity_card_meal_amount);
        this.activity_card_meal_duration = this.findViewById(R.id.activity_card_meal_duration);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.fullScreen();
    }

    protected void setUpData(Bundle savedInstanceState) {
        this.choiseProductsID = this.getIntent().getStringExtra("choiseProductsID");
        this.choiseOrderID = this.getIntent().getStringExtra("choiseOrderID");
        // requireNonNull makes setup fail at once with a NullPointerException if no public key is
        // configured, rather than failing later at payment time.
        this.stripe = new Stripe(this.getApplicationContext(), Objects.requireNonNull(ServerConstent.stripePublicKey));
        this.activity_card_meal_name.setText(this.getIntent().getStringExtra("meal"));
        // The amount extra is read in hundredths and divided by 100.0F, so 499 shows "$4.99", 1000
        // shows "$10.0", and a missing extra defaults to 0 and shows "$0.0".
        this.activity_card_meal_amount.setText("$" + this.getIntent().getIntExtra("amount", 0) / 100.0F);
        // The integer duration is placed before the localized tips text, for example 30 followed
        // by that text; a missing extra shows 0.
        this.activity_card_meal_duration.setText(this.getIntent().getIntExtra("duration", 0) + this.getString(R.string.cloud_order_meal_tips));
    }

    protected void onResume() {
        super.onResume();
        this.fullScreen();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.mDisposable != null) {
            this.mDisposable.dispose();
        }

        if (this.successDialog != null && this.successDialog.isShowing()) {
            this.successDialog.dismiss();
        }

        if (this.failDialog != null && this.failDialog.isShowing()) {
            this.failDialog.dismiss();
        }

    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the loading dialog before the network call. It stays up until a response, an error or
     * the payment result callback closes it.
     */
    public void onPurchase(View view) {
        this.loadingDialog.show();
        this.startCheckOut();
    }

    /**
     * Both branches run the same handling; they differ only in which payment overload is called,
     * with the order ID added when one was passed in.
     */
    private void startCheckOut() {
        if (this.choiseOrderID == null) {
            Global.getInstance()
                    .getHttpServices()
                    .getServerServiceAPI().payment(Global.getInstance().getToken(this), this.choiseProductsID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CheckOutBean>() {
                    public void onSubscribe(Disposable d) {
                        CardActivity.this.mDisposable = d;
                    }

                    public void onNext(CheckOutBean checkOutBean) {
                        // the response carries the payment client secret, so only the status is logged
                        Log.i(CardActivity.this.TAG, "server:" + checkOutBean.getCode() + " " + checkOutBean.getMsg());
                        if (checkOutBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            String paymentIntentClientSecret = checkOutBean.getData().getClientSecret();
                            // The card widget returns null when the entered card details are
                            // incomplete or invalid; in that case only the loading dialog is
                            // closed and nothing is sent.
                            PaymentMethodCreateParams params = CardActivity.this.acitivty_card_cardInputWidget.getPaymentMethodCreateParams();
                            if (params != null) {
                                ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(params, paymentIntentClientSecret);
                                // confirmPayment may open its own screen for card authentication,
                                // and its outcome is delivered to onActivityResult rather than
                                // returned here.
                                CardActivity.this.stripe.confirmPayment(CardActivity.this, confirmParams);
                            } else {
                                CardActivity.this.safelyCloseLoadingView();
                            }
                        } else {
                            // A non-success code closes the loading dialog and shows the server
                            // message in the failure dialog. That dialog falls back to a default
                            // text when the message is null.
                            CardActivity.this.safelyCloseLoadingView();
                            CardActivity.this.initFailDialog(checkOutBean.getMsg());
                        }

                    }

                    public void onError(Throwable e) {
                        CardActivity.this.safelyCloseLoadingView();
                        // Network and parsing errors use a plain dialog whose OK only dismisses
                        // it, so the user stays on this screen and can try again; the failure
                        // dialog instead finishes the activity.
                        CardActivity.this.myCustomerDialog(e.getMessage(), CardActivity.this.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null);
                        Log.i(CardActivity.this.TAG, e.getMessage());
                    }

                    public void onComplete() {
                    }
                });
        } else {
            Log.i(this.TAG,this.choiseOrderID);
            Global.getInstance()
                    .getHttpServices()
                    .getServerServiceAPI()
                    .payment(Global.getInstance().getToken(this),this.choiseProductsID,this.choiseOrderID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CheckOutBean>() {
                        public void onSubscribe(Disposable d) {
                            CardActivity.this.mDisposable = d;
                        }

                        public void onNext(CheckOutBean checkOutBean) {
                            Log.i(CardActivity.this.TAG, checkOutBean.getCode() + " " + checkOutBean.getMsg());
                            if (checkOutBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                String paymentIntentClientSecret = checkOutBean.getData().getClientSecret();
                                PaymentMethodCreateParams params = CardActivity.this.acitivty_card_cardInputWidget.getPaymentMethodCreateParams();
                                if (params != null) {
                                    ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(params, paymentIntentClientSecret);
                                    CardActivity.this.stripe.confirmPayment(CardActivity.this, confirmParams);
                                } else {
                                    CardActivity.this.safelyCloseLoadingView();
                                }
                            } else {
                                CardActivity.this.safelyCloseLoadingView();
                                CardActivity.this.initFailDialog(checkOutBean.getMsg());
                            }

                        }

                        public void onError(Throwable e) {
                            CardActivity.this.safelyCloseLoadingView();
                            CardActivity.this.myCustomerDialog(e.getMessage(), CardActivity.this.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null);
                            Log.i(CardActivity.this.TAG, e.getMessage());
                        }

                        public void onComplete() {

                        }
                    });
        }

    }

    /**
     * Every result is handed to Stripe, which matches the request code itself and leaves
     * non-payment results unhandled.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.stripe.onPaymentResult(requestCode, data, new CardActivity.PaymentResultCallback(this));
    }

    /**
     * Shows the failure dialog with the given message or the default purchase-failed text. Its OK
     * button sets result 0 (RESULT_CANCELED) and finishes.
     */
    private void initFailDialog(String msg) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        View dialogContent = View.inflate(this, R.layout.customer_dialog_img_content, null);
        if (msg != null) {
            TextView msgText = dialogContent.findViewById(R.id.custom_dialog_img_content_tv);
            msgText.setText(msg);
        } else {
            TextView msgText = dialogContent.findViewById(R.id.custom_dialog_img_content_tv);
            msgText.setText(this.getString(R.string.setting_subscription_video_cloud_purchase_fail));
        }

        ImageView cover_img = dialogContent.findViewById(R.id.custom_dialog_img_content_img);
        cover_img.setImageResource(R.drawable.ic_img_config_fail);
        builder.setScale(0.55F);
        builder.setContentView(dialogContent);
        builder.setTitle(this.getString(R.string.Note));
        builder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CardActivity.this.setResult(0, CardActivity.this.getIntent());
                CardActivity.this.finish();
            }
        });
        this.failDialog = builder.create();
        this.failDialog.show();
    }

    /**
     * Its OK button returns RESULT_OK (-1) with the launching Intent. When an order ID was given,
     * it is added to that Intent so the caller's result carries it.
     */
    private void initSuccessDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder = new CustomDialog.Builder(this);
        View dialogContent = View.inflate(this, R.layout.customer_dialog_img_content, null);
        TextView msgText = dialogContent.findViewById(R.id.custom_dialog_img_content_tv);
        msgText.setText(this.getString(R.string.setting_subscription_video_cloud_purchase_success));

        ImageView cover_img = dialogContent.findViewById(R.id.custom_dialog_img_content_img);
        cover_img.setImageResource(R.drawable.ic_img_config_success);
        builder.setScale(0.55F);
        builder.setContentView(dialogContent);
        builder.setTitle(this.getString(R.string.Note));
        builder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent result = CardActivity.this.getIntent();
                if (CardActivity.this.choiseOrderID != null) {
                    result.putExtra("choiseOrderID", CardActivity.this.choiseOrderID);
                }

                CardActivity.this.setResult(-1, result);
                CardActivity.this.finish();
            }
        });
        this.successDialog = builder.create();
        this.successDialog.show();
    }

    /**
     * The guard lets several paths call this without checking; a call while the dialog is already
     * dismissed does nothing.
     */
    private void safelyCloseLoadingView() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }

    }

    /**
     * The Stripe badge opens the privacy page through an ACTION_VIEW intent. The back area
     * finishes without setting a result, so the caller sees the default RESULT_CANCELED.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.activity_car_stripe:
                this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://stripe.com/privacy")));
                break;
            case R.id.layout_left:
                this.finish();
        }

    }

    /**
     * Static, and holds the activity only weakly, so a pending SDK callback does not keep a
     * destroyed activity alive; if the activity has been collected, the result is dropped.
     */
    private static final class PaymentResultCallback implements ApiResultCallback<PaymentIntentResult> {
        private final WeakReference<CardActivity> activityRef;

        PaymentResultCallback(CardActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * A Succeeded status shows the success dialog, and RequiresPaymentMethod shows the failure
         * dialog with the last payment error message. Any other status only closes the loading
         * dialog.
         */
        public void onSuccess(PaymentIntentResult result) {
            CardActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.safelyCloseLoadingView();
                PaymentIntent paymentIntent = result.getIntent();
                StripeIntent.Status status = paymentIntent.getStatus();

                if (status == StripeIntent.Status.Succeeded) {
                    activity.initSuccessDialog();
                } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                    PaymentIntent.Error lastPaymentError = paymentIntent.getLastPaymentError();
                    activity.initFailDialog(Objects.requireNonNull(lastPaymentError).getMessage());
                }
            }
        }

        /**
         * An SDK error closes the loading dialog and reports the exception message through the
         * failure dialog, so OK finishes the activity.
         */
        public void onError(Exception e) {
            CardActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.safelyCloseLoadingView();
                activity.initFailDialog(e.getMessage());
            }
        }
    }
}
