/*
 * Draws a background image scaled to the view's width and a finger image that slides horizontally
 * across it. onDraw() rescales both bitmaps, moves the finger by 30 px and calls invalidate(),
 * which schedules another draw, so the slide keeps running for as long as the view draws.
 */
package com.evrino.rollereye.CustomerView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrino.rollereye.R;

@SuppressLint("AppCompatCustomView")
public class GuideControlView extends ImageView {

    private Context mContext;
    private Bitmap backgroud;
    private Bitmap finger;
    /**
     * Horizontal offset of the finger in pixels, changed by 30 on each frame.
     */
    private double startX;
    /**
     * 0 moves the finger right and 1 moves it left.
     */
    private int direction = 0;

    public GuideControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        backgroud = BitmapFactory.decodeResource(this.mContext.getResources(),R.drawable.ic_img_bg_user_info);
        finger = BitmapFactory.decodeResource(this.mContext.getResources(),R.drawable.ic_img_add_green);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        canvas.getHeight();

        // The height keeps the background's aspect ratio, for example a width of 1080 with a
        // 540x300 image gives 1080*300/540 = 600.
        Bitmap backgroud_new = Bitmap.createScaledBitmap(backgroud,width,width * backgroud.getHeight()/backgroud.getWidth(),true);
        canvas.drawBitmap(backgroud_new,0,0,null);

        // The finger gets the same height with its own aspect ratio, for example a 100x200 finger
        // at height 600 becomes 300 wide.
        Bitmap finger_new = Bitmap.createScaledBitmap(finger,width * backgroud.getHeight()/backgroud.getWidth() * finger.getWidth()/finger.getHeight(),width * backgroud.getHeight()/backgroud.getWidth(),true);

        // Slide the finger back and forth between 0 and just past 200
        if (direction == 0){
            startX += 30.0;
            if (startX > 200.0){
                direction = 1;
            }
        }else if (direction == 1){
            startX -= 30.0;
            // Counting up by 30, the offset reaches 210 before it turns. Counting down, it hits 0
            // exactly because multiples of 30 are exact doubles, so this equality check ends the
            // return trip.
            if (startX == 0.0){
                direction = 0;
            }
        }

        canvas.drawBitmap(finger_new,(float) startX,0,null);

        invalidate();

    }

}
