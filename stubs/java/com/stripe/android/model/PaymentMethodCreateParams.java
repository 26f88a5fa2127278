/*
 * Stand-in for PaymentMethodCreateParams of Stripe's Android SDK (com.stripe.android.model),
 * whose dependencies no registry here serves. Written for this project from the app's callers.
 */
package com.stripe.android.model;

/** The card entered in CardMultilineWidget, already checked by the widget. */
public final class PaymentMethodCreateParams {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;
    private final String postalCode;

    private PaymentMethodCreateParams(String number, int expMonth, int expYear, String cvc, String postalCode) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.postalCode = postalCode;
    }

    /** Used by the CardMultilineWidget stand-in. {@code expYear} has four digits. */
    public static PaymentMethodCreateParams createCard(String number, int expMonth, int expYear,
                                                       String cvc, String postalCode) {
        return new PaymentMethodCreateParams(number, expMonth, expYear, cvc, postalCode);
    }
}
