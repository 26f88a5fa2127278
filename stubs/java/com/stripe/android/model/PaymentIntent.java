/*
 * Stand-in for PaymentIntent of Stripe's Android SDK (com.stripe.android.model), whose
 * dependencies no registry here serves. Written for this project from the app's callers.
 */
package com.stripe.android.model;

/** The payment intent as a confirmation left it. */
public final class PaymentIntent implements StripeIntent {

    private final Status status;
    private final Error lastPaymentError;

    /** Built by the Stripe stand-in when it reports a confirmation. */
    public PaymentIntent(Status status, Error lastPaymentError) {
        this.status = status;
        this.lastPaymentError = lastPaymentError;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** Why the last attempt failed, or null when it did not. */
    public Error getLastPaymentError() {
        return lastPaymentError;
    }

    public static final class Error {
        private final String message;

        public Error(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
