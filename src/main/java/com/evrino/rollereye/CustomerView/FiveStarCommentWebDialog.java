/*
 * Shows a full-screen dialog that does not steal focus when it appears, with buttons that open
 * store review pages in an external app. The constructor inflates the layout, and initView()
 * styles the English title and wires the click listeners. show() sizes the window to the display
 * and enters immersive mode before showing, and dismiss() closes the dialog only while it is
 * showing. The Context given to the constructor is kept and later used both to size the window and
 * to start the review activities.
 */
package com.evrino.rollereye.CustomerView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.R;

import io.reactivex.disposables.Disposable;

public class FiveStarCommentWebDialog extends Dialog {
    /**
     * The constructor's Context, kept for the display metrics in show() and for startActivity in
     * the click listeners.
     */
    private Context mContext;
    private ImageButton customer_dialog_btn_bac;
    private Disposable mDisposable;

    /**
     * In this form the back key does not cancel the dialog, so it closes only through dismiss(),
     * for example from the close button wired in initView().
     */
    public FiveStarCommentWebDialog(Context context){
        super(context, R.style.MyFullScreenDialogStyle);
        this.mContext = context;
        setContentView(R.layout.customer_dialog_5star);
        setCancelable(false);
        initView(context);
    }

    /**
     * The flag is passed to setCancelable(), so it decides whether the back key cancels;
     * cancelling by a touch outside is turned off either way.
     */
    public FiveStarCommentWebDialog(Context context, boolean isCanceledOnTouchOutside) {
        super(context, R.style.MyFullScreenDialogStyle);
        this.mContext = context;
        setContentView(R.layout.customer_dialog_5star);
        setCanceledOnTouchOutside(false);
        setCancelable(isCanceledOnTouchOutside);
        initView(context);

    }

    private void initView(Context context) {
        TextView customer_dialog_title = findViewById(R.id.customer_dialog_title);
        // Highlighting is applied only when the stored language is "en", because it locates
        // phrases by English words; other languages keep the layout text unchanged.
        if(SharedPreferenceData.getUserLanguage(context).equals("en")){
            SpannableString spannableString = new SpannableString(customer_dialog_title.getText().toString());
            ForegroundColorSpan span_red = new ForegroundColorSpan(customer_dialog_title.getResources().getColor(R.color.errorTextColor,null));
            // A second color span object is needed because attaching the same span object to a
            // Spannable again moves it instead of adding a second range.
            ForegroundColorSpan span_red_2 = new ForegroundColorSpan(customer_dialog_title.getResources().getColor(R.color.errorTextColor,null));
            RelativeSizeSpan relativeSizeSpan_1 = new RelativeSizeSpan(1.4f);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);

            // The range runs from the last "review" up to the space before the last " and", not
            // including that space; for a text such as "... review us and ..." the 1.4x size
            // covers "review us". Both words must be present with the start before the end,
            // otherwise lastIndexOf gives -1 or a reversed range and setSpan throws.
            spannableString.setSpan(relativeSizeSpan_1,customer_dialog_title.getText().toString().lastIndexOf("review"),customer_dialog_title.getText().toString().lastIndexOf(" and"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The second phrase uses the same scheme: from the last "one" up to the space before
            // the last " cloud", enlarged 1.2x.
            spannableString.setSpan(relativeSizeSpan,customer_dialog_title.getText().toString().lastIndexOf("one"),customer_dialog_title.getText().toString().lastIndexOf(" cloud"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(span_red,customer_dialog_title.getText().toString().lastIndexOf("review"),customer_dialog_title.getText().toString().lastIndexOf(" and"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(span_red_2,customer_dialog_title.getText().toString().lastIndexOf("one"),customer_dialog_title.getText().toString().lastIndexOf(" cloud"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            customer_dialog_title.setText(spannableString);
        }

        customer_dialog_btn_bac = findViewById(R.id.customer_dialog_btn_bac);

        // Closing goes through the overridden dismiss() below.
        customer_dialog_btn_bac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Each store button builds an ACTION_VIEW intent for its ServerConstent URL.
        // resolveActivity() checks that some installed app can handle it, so when none can,
        // startActivity is skipped instead of throwing ActivityNotFoundException.
        findViewById(R.id.customer_dialog_img_amazon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(ServerConstent.questionNaireURL_amazon);
                intent.setData(content_url);
                if (context != null){
                    if (intent.resolveActivity(context.getPackageManager())!=null){
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        // Same as the listener above, with the questionNaireURL_amazonca address.
        findViewById(R.id.customer_dialog_img_amazonca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(ServerConstent.questionNaireURL_amazonca);
                intent.setData(content_url);
                if (context != null){
                    if (intent.resolveActivity(context.getPackageManager())!=null){
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        // Same pattern, with the questionNaireURL_bestbuy address.
        findViewById(R.id.customer_dialog_img_bestbuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(ServerConstent.questionNaireURL_bestbuy);
                intent.setData(content_url);
                if (context != null){
                    if (intent.resolveActivity(context.getPackageManager())!=null){
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        // Same pattern, with the questionNaireURL_walmart address.
        findViewById(R.id.customer_dialog_img_walmart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(ServerConstent.questionNaireURL_walmart);
                intent.setData(content_url);
                if (context != null){
                    if (intent.resolveActivity(context.getPackageManager())!=null){
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void show(){
        // The isShowing() guard makes a repeat call while visible do nothing, so the size and
        // flags are applied once per showing.
        if (!this.isShowing()){
            Window window = this.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Multiplying by 1 keeps the full display size in pixels, so the window covers the
            // whole screen, for example 1080 by 2340 on such a display.
            layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels * 1;
            layoutParams.height = mContext.getResources().getDisplayMetrics().heightPixels * 1;
            window.setAttributes(layoutParams);
            fullScreen();
            // The window is made non-focusable while super.show() runs, so showing it does not
            // take focus and bring back the system bars that fullScreen() hid. Clearing the flag
            // right after lets the dialog take focus and key input again.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Hides the status and navigation bars and lays content out beneath them; IMMERSIVE_STICKY
     * lets a swipe reveal the bars briefly before they hide again.
     */
    public void fullScreen() {
        this.getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void dismiss() {
        // The guard makes a second call, such as a click that arrives after the dialog has closed,
        // skip super.dismiss().
        if (this.isShowing()){
            super.dismiss();
        }

        if (mDisposable != null){
            mDisposable.dispose();
        }
    }

}
