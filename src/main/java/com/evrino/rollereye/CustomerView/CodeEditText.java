package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Input for an emailed verification code. It accepts at most codeLength characters (the layout's
 * android:maxLength, 6 when the layout gives none) and reports the code once it is complete.
 */
public class CodeEditText extends AppCompatEditText {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_CODE_LENGTH = 6;

    private int codeLength = DEFAULT_CODE_LENGTH;
    private OnTextFinishListener onTextFinishListener;

    public interface OnTextFinishListener {
        /**
         * Called when the text reaches the full code length.
         * @param text   the complete code
         * @param length its length
         */
        void onTextFinish(CharSequence text, int length);
    }

    public CodeEditText(Context context) {
        this(context, null);
    }

    public CodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            codeLength = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", DEFAULT_CODE_LENGTH);
        }
        if (codeLength <= 0) {
            codeLength = DEFAULT_CODE_LENGTH;
        }
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        // Codes are digits; a layout that sets its own inputType keeps it.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "inputType") == null) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        setSingleLine(true);
    }

    public void setOnTextFinishListener(OnTextFinishListener listener) {
        this.onTextFinishListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also runs from the super constructor, before the fields are set; the listener is null
        // then. Only a change that inserts text and leaves a complete code reports it (typing the
        // last digit, pasting, correcting one digit); clearing with setText("") does not.
        if (onTextFinishListener != null && text != null
                && text.length() == codeLength && lengthAfter > 0) {
            onTextFinishListener.onTextFinish(text, text.length());
        }
    }
}
