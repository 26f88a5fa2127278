/*
 * Stand-in for StripeIntent of Stripe's Android SDK (com.stripe.android.model), whose
 * dependencies no registry here serves. Written for this project from the app's callers.
 */
package com.stripe.android.model;

/** A payment attempt and where it stands. */
public interface StripeIntent {

    enum Status {
        /** Not paid: the payment method failed or was refused; a new one is needed. */
        RequiresPaymentMethod,
        /** Paid. */
        Succeeded
    }

    Status getStatus();
}
