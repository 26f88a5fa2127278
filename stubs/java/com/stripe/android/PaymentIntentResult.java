/*
 * Stand-in for PaymentIntentResult of Stripe's Android SDK (com.stripe.android), whose
 * dependencies no registry here serves. Written for this project from the app's callers.
 */
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

/** What a payment confirmation ended with. */
public final class PaymentIntentResult {

    private final PaymentIntent intent;

    PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
