/*
 * Stand-in for ConfirmPaymentIntentParams of Stripe's Android SDK (com.stripe.android.model),
 * whose dependencies no registry here serves. Written for this project from the app's callers.
 */
package com.stripe.android.model;

/** What to confirm: the payment intent's client secret and the card to pay with. */
public final class ConfirmPaymentIntentParams {

    private final PaymentMethodCreateParams paymentMethodCreateParams;
    private final String clientSecret;

    private ConfirmPaymentIntentParams(PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        this.paymentMethodCreateParams = paymentMethodCreateParams;
        this.clientSecret = clientSecret;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(
            PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        return new ConfirmPaymentIntentParams(paymentMethodCreateParams, clientSecret);
    }
}
