/*
 * Stand-in for CardMultilineWidget of Stripe's Android SDK (com.stripe.android.view), whose
 * dependencies no registry here serves. Written for this project from the app's callers
 * (CardActivity, layout activity_card).
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Card entry form: card number, expiry (MM/YY), CVC and postal code, one field per line, in that
 * order.
 */
public class CardMultilineWidget extends LinearLayout {

    private static final Pattern EXPIRY = Pattern.compile("^\\s*(\\d{2})\\s*/\\s*(\\d{2})\\s*$");
    private static final Pattern CVC = Pattern.compile("^\\d{3,4}$");

    private final EditText cardNumberEditText;
    private final EditText expiryDateEditText;
    private final EditText cvcEditText;
    private final EditText postalCodeEditText;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        cardNumberEditText = addField("Card number", InputType.TYPE_CLASS_NUMBER, 23);
        // A date field rather than a number field, so the "/" can be typed.
        expiryDateEditText = addField("MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 5);
        cvcEditText = addField("CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4);
        postalCodeEditText = addField("Postal code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 10);
    }

    private EditText addField(String hint, int inputType, int maxLength) {
        EditText editText = new EditText(getContext());
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return editText;
    }

    /**
     * The entered card, or null when a field is empty or invalid: the number must have 13 to 19
     * digits (spaces and dashes are ignored), the expiry must be MM/YY with a month 01-12 not
     * before the current month, and the CVC must have 3 or 4 digits. The postal code is optional.
     */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        String number = cardNumberEditText.getText().toString().replaceAll("[\\s-]", "");
        if (!number.matches("\\d{13,19}")) {
            return null;
        }
        Matcher expiry = EXPIRY.matcher(expiryDateEditText.getText().toString());
        if (!expiry.matches()) {
            return null;
        }
        int month = Integer.parseInt(expiry.group(1));
        int year = 2000 + Integer.parseInt(expiry.group(2));
        if (month < 1 || month > 12) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        if (year < currentYear || (year == currentYear && month < currentMonth)) {
            return null;
        }
        String cvc = cvcEditText.getText().toString().trim();
        if (!CVC.matcher(cvc).matches()) {
            return null;
        }
        String postalCode = postalCodeEditText.getText().toString().trim();
        return PaymentMethodCreateParams.createCard(number, month, year, cvc,
                postalCode.isEmpty() ? null : postalCode);
    }
}
