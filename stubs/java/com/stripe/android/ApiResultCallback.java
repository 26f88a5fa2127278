/*
 * Stand-in for ApiResultCallback of Stripe's Android SDK (com.stripe.android), whose dependencies
 * no registry here serves. Written for this project from the app's callers.
 */
package com.stripe.android;

/** Receives the outcome of a Stripe call. */
public interface ApiResultCallback<ResultType> {

    void onSuccess(ResultType result);

    void onError(Exception e);
}
