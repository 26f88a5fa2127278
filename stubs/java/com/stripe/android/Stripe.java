/*
 * Stand-in for the Stripe class of Stripe's Android SDK (com.stripe.android), whose dependencies
 * no registry here serves. Written for this project from the app's callers (CardActivity).
 *
 * This build takes no card payments: it makes no network call, and every confirmation ends
 * unpaid (status RequiresPaymentMethod with an error message), which the app shows as a failed
 * purchase. Only a test may change that, through setTestOutcomeForTests; nothing in the app
 * calls it.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * confirmPayment hands its outcome back to the activity's onActivityResult (as the SDK does after
 * its own confirmation screen), where the app passes it on to onPaymentResult.
 */
public class Stripe {

    private static final String TAG = "Stripe";
    /** Request code of the confirmation result delivered to onActivityResult. */
    private static final int PAYMENT_REQUEST_CODE = 6001;
    private static final String EXTRA_STATUS = "com.stripe.android.stand_in.STATUS";
    static final String NOT_PAID_MESSAGE = "Card payments are not available in this build.";

    private static volatile StripeIntent.Status testOutcome;

    private final Context context;
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.context = context.getApplicationContext();
        this.publishableKey = publishableKey;
    }

    /**
     * FOR TESTS ONLY: the status the next confirmations end with. null (the default) restores the
     * unpaid outcome. Nothing in the app calls this.
     */
    public static void setTestOutcomeForTests(StripeIntent.Status status) {
        testOutcome = status;
    }

    /**
     * Confirms the payment intent named by {@code params}. The outcome reaches
     * {@code activity.onActivityResult} on the main thread once this call has returned.
     */
    public void confirmPayment(final Activity activity, ConfirmPaymentIntentParams params) {
        StripeIntent.Status status = testOutcome != null ? testOutcome : StripeIntent.Status.RequiresPaymentMethod;
        final Intent data = new Intent().putExtra(EXTRA_STATUS, status.name());
        Log.i(TAG, "confirmPayment (stand-in, no network): " + status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, data);
            }
        });
    }

    /**
     * Turns a result delivered to onActivityResult into a callback call.
     *
     * @return true if the result came from confirmPayment and was reported to {@code callback}
     */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null || data.getStringExtra(EXTRA_STATUS) == null) {
            return false;
        }
        StripeIntent.Status status;
        try {
            status = StripeIntent.Status.valueOf(data.getStringExtra(EXTRA_STATUS));
        } catch (IllegalArgumentException e) {
            callback.onError(e);
            return true;
        }
        PaymentIntent.Error error = status == StripeIntent.Status.Succeeded ? null : new PaymentIntent.Error(NOT_PAID_MESSAGE);
        callback.onSuccess(new PaymentIntentResult(new PaymentIntent(status, error)));
        return true;
    }

    private static void deliverResult(Activity activity, Intent data) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // onActivityResult is protected; the real SDK reaches it through the activity manager
        // after its confirmation screen finishes, which this stand-in does not have.
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            Log.e(TAG, "cannot deliver the payment result", e);
        }
    }
}
