package com.evrino.rollereye.CustomerView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.rollereye.R;

/**
 * App-styled dialog built through {@link Builder}: a title, a message, an optional content view and
 * up to two buttons. Button clicks do not close the dialog by themselves; each listener decides
 * whether to call dismiss(), so an input dialog can stay open on invalid input.
 */
public class CustomDialog extends Dialog {

    /**
     * Width used when the builder got no scale: this share of the shorter screen side, so the
     * dialog has the same width in portrait and landscape.
     */
    private static final float DEFAULT_SCALE_OF_SHORT_SIDE = 0.85f;

    private Context mContext;
    // Share of the screen width, 0 or less means "not set".
    private float mScale = 0f;

    public CustomDialog(Context context) {
        super(context, R.style.CustomDialogStyle);
        this.mContext = context;
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    void setScale(float scale) {
        this.mScale = scale;
    }

    @Override
    public void show() {
        // A second show() while visible changes nothing, as in the other dialogs of this package.
        if (!isShowing()) {
            Window window = getWindow();
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();
            if (mScale > 0) {
                params.width = (int) (metrics.widthPixels * mScale);
            } else {
                params.width = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * DEFAULT_SCALE_OF_SHORT_SIDE);
            }
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            fullScreen();
            // Shown unfocusable so that adding the window does not bring back the system bars of
            // the immersive activity; focus comes back right after so buttons and EditTexts work.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public void fullScreen() {
        getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void dismiss() {
        // Callers dismiss from several paths (button, onDestroy, replacing an old dialog).
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * Collects the parts of a CustomDialog. A null title or message is left out, and a button is
     * left out unless setPositiveButton/setNegativeButton was called for it.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private View contentView;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        // Not cancelable unless asked for: dialogs that may be closed by back/outside touch say so.
        private boolean cancelable = false;
        private float scale = 0f;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Extra view shown below the message, full dialog width.
         */
        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Back key and touches outside the dialog cancel it only when true.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Dialog width as a share of the screen width, e.g. 0.55f.
         */
        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public CustomDialog create() {
            return build(false);
        }

        /**
         * Same as create(), with the positive button drawn as a filled green button.
         */
        public CustomDialog createGreenButton() {
            return build(true);
        }

        private CustomDialog build(boolean greenPositive) {
            final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialogStyle);
            // Inflated with the dialog's themed context.
            LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
            View layout = inflater.inflate(R.layout.dialog_custom, null);

            GradientDrawable background = new GradientDrawable();
            background.setColor(context.getResources().getColor(R.color.dialog_custom_background, null));
            background.setCornerRadius(dp(8));
            layout.setBackground(background);

            TextView titleView = layout.findViewById(R.id.dialog_custom_title);
            if (title != null) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            TextView messageView = layout.findViewById(R.id.dialog_custom_message);
            if (message != null) {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }

            FrameLayout contentLayout = layout.findViewById(R.id.dialog_custom_content);
            if (contentView != null) {
                // A view that was already shown in an earlier dialog must leave its old parent.
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                contentLayout.removeAllViews();
                contentLayout.addView(contentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                contentLayout.setVisibility(View.VISIBLE);
            } else {
                contentLayout.setVisibility(View.GONE);
            }

            Button positiveButton = layout.findViewById(R.id.dialog_custom_positive_btn);
            boolean hasPositive = positiveButtonText != null || positiveButtonClickListener != null;
            if (hasPositive) {
                positiveButton.setText(positiveButtonText);
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
                if (greenPositive) {
                    GradientDrawable green = new GradientDrawable();
                    green.setColor(context.getResources().getColor(R.color.dialog_custom_green, null));
                    green.setCornerRadius(dp(4));
                    positiveButton.setBackground(green);
                    // Margins keep the filled button clear of the dialog's rounded edges.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                    int margin = (int) dp(10);
                    lp.setMargins(margin, margin, margin, margin);
                    positiveButton.setLayoutParams(lp);
                    positiveButton.setTextColor(context.getResources().getColor(R.color.dialog_custom_green_text, null));
                }
            } else {
                positiveButton.setVisibility(View.GONE);
            }

            Button negativeButton = layout.findViewById(R.id.dialog_custom_negative_btn);
            boolean hasNegative = negativeButtonText != null || negativeButtonClickListener != null;
            if (hasNegative) {
                negativeButton.setText(negativeButtonText);
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            } else {
                negativeButton.setVisibility(View.GONE);
            }

            // Without any button the bar and the line above it go away; content views then bring
            // their own close button.
            int barVisibility = (hasPositive || hasNegative) ? View.VISIBLE : View.GONE;
            layout.findViewById(R.id.dialog_custom_buttons).setVisibility(barVisibility);
            layout.findViewById(R.id.dialog_custom_divider).setVisibility(barVisibility);
            // The line between the two buttons only when both are there.
            layout.findViewById(R.id.dialog_custom_button_divider)
                    .setVisibility(hasPositive && hasNegative && !greenPositive ? View.VISIBLE : View.GONE);

            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setScale(scale);
            return dialog;
        }

        private float dp(float value) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
