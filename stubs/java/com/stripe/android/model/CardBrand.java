/*
 * Stand-in for CardBrand of Stripe's Android SDK (com.stripe.android.model), whose dependencies no
 * registry here serves. Written for this project from the app's callers (CardActivity,
 * CardBrandAdapter). The icons are plain placeholder images under stubs/res/drawable.
 */
package com.stripe.android.model;

import com.stripe.android.R;

/**
 * Card brands with their icons. CardActivity lists all but the last value, so the catch-all
 * Unknown stays last.
 */
public enum CardBrand {
    Visa(R.drawable.stripe_brand_visa),
    MasterCard(R.drawable.stripe_brand_mastercard),
    AmericanExpress(R.drawable.stripe_brand_amex),
    Discover(R.drawable.stripe_brand_discover),
    JCB(R.drawable.stripe_brand_jcb),
    DinersClub(R.drawable.stripe_brand_diners),
    UnionPay(R.drawable.stripe_brand_unionpay),
    Unknown(R.drawable.stripe_brand_unknown);

    private final int icon;

    CardBrand(int icon) {
        this.icon = icon;
    }

    /** Drawable resource id of the brand's icon. */
    public int getIcon() {
        return icon;
    }
}
