/*
 * Draws a resizable crop box over the view and lets the user drag the box or one of its corners.
 * The box is drawn as a thin outline with thick L-shaped corner marks, and everything outside it
 * gets a half-transparent fill. The box is kept in pixels in oval, which onSizeChanged builds from
 * the fractional bounds passed to updateOval. On ACTION_DOWN, checkNear picks a corner to resize;
 * when no corner is close, later moves translate the whole box using canMove, roundLength and
 * distortionInMove. Each accepted change is written back to oval, reported to OvalChangeListener
 * as fractions of the view's width and height, and the view is redrawn.
 */
package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.DensityUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RectView extends View {

    /**
     * Corner codes returned by checkNear and held in currentNEAR; NONE_POINT means the press was
     * not near any corner, so moves drag the whole box instead.
     */
    public final static int NONE_POINT = 0;

    public final static int LEFT_TOP = 1;

    public final static int RIGHT_TOP = 2;

    public final static int RIGHT_BOTTOM = 3;

    public final static int LEFT_BOTTOM = 4;

    /**
     * Source-only marker for ints that hold one of the corner codes above; it has no members and
     * checks nothing by itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TouchNear {}

    /**
     * Created in onSizeChanged and restyled several times within each onDraw, so drawing relies on
     * a size change having run first.
     */
    private Paint paint;
    /**
     * Reference point that a drag offset is measured from; after each box move, whether applied or
     * dropped, it is set to the current point so offsets stay incremental.
     */
    private float downX,downY;
    private float currentX,currentY;
    /**
     * Box in view pixels; set in onSizeChanged and afterwards changed only by onTouchEvent.
     */
    private RectF oval;
    /**
     * View size from onSizeChanged; used to clamp touches and to turn pixel bounds into fractions
     * for the listener.
     */
    private int mWidth, mHeight;

    /**
     * TODO: MOVE_V vertical move. MOVE_H horizon move, MOVE_VH move, MOVE_ERROR not move.
     */
    public final static int MOVE_ERROR = -1024;

    /**
     * canMove result codes: MOVE_H and MOVE_V limit a drag to one axis when the box already spans
     * the full height or width, MOVE_VH allows both axes, and MOVE_ERROR leaves the box where it
     * is.
     */
    public final static int MOVE_H = 90;

    public final static int MOVE_V = 91;

    public final static int MOVE_VH = 92;

    @Retention(RetentionPolicy.SOURCE)
    @interface MoveDirection {}

    private float initLeft;
    private float initTop;
    private float initRight;
    private float initBottom;

    /**
     * Thickness and length in pixels of each corner bar; lineLen is set to 15 times the display
     * density, e.g. 45 at density 3.
     */
    private int lineWidth = 5;
    private int lineLen ;

    /**
     * Stores fractions only, which onSizeChanged reads; nothing here rebuilds oval or redraws.
     * E.g. left 0.25 and right 0.75 on an 800-pixel width give a box from 200 to 600.
     */
    public void updateOval(double initLeft, double initTop, double initRight, double initBottom){
        this.initLeft = (float)initLeft;
        this.initTop = (float)initTop;
        this.initRight = (float)initRight;
        this.initBottom = (float)initBottom;
    }

    /**
     * moveOval is called without a null check on every accepted move, so a listener has to be set
     * before the user drags the box.
     */
    public void setOvalChangeListener(OvalChangeListener ovalChangeListener) {
        this.ovalChangeListener = ovalChangeListener;
    }

    private OvalChangeListener ovalChangeListener;
    /**
     * Every constructor computes lineLen the same way; paint and oval are left for onSizeChanged.
     */
    public RectView(Context context) {
        super(context);
        lineLen = (int) (context.getResources().getDisplayMetrics().density * 15f);
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineLen = (int) (context.getResources().getDisplayMetrics().density * 15f);
    }

    public RectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineLen = (int) (context.getResources().getDisplayMetrics().density * 15f);
    }

    public RectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        lineLen = (int) (context.getResources().getDisplayMetrics().density * 15f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Base corner hit radius, one tenth of the shorter side with integer division; the
        // coordinate overload of near widens it by 1.5, e.g. a 1080x720 view gives 72 and a
        // 108-pixel radius.
        NEAR = Math.min(mWidth, mHeight)/10;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(getResources().getColor(R.color.blue_light));
        oval = new RectF();
        // Rebuilds the pixel box from the stored fractions, so each size change replaces wherever
        // the user had moved the box.
        oval.set(initLeft * mWidth, initTop * mHeight,
                initRight * mWidth, initBottom * mHeight);
        System.out.println("onsizeChange");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        System.out.println("onDraw");
        // Style is reset first because the end of the previous frame left the paint in fill mode
        // with the half-transparent colour.
        paint.setColor(getContext().getColor(R.color.blue_light));
        paint.setStrokeWidth(3f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(oval, paint);
        // Each corner mark is two lineLen by lineWidth rectangles stroked 10 px wide, forming an L
        // along the two edges that meet there.
        paint.setStrokeWidth(10f);
        //上一边
        canvas.drawRect(oval.left, oval.top, oval.left + lineLen, oval.top + lineWidth, paint);
        canvas.drawRect(oval.left, oval.top, oval.left + lineWidth, oval.top + lineLen, paint);
        //上二边
        canvas.drawRect(oval.right - lineLen, oval.top, oval.right, oval.top + lineWidth, paint);
        canvas.drawRect(oval.right - lineWidth, oval.top, oval.right, oval.top + lineLen, paint);
        //下一边
        canvas.drawRect(oval.left, oval.bottom - lineWidth, oval.left + lineLen, oval.bottom, paint);
        canvas.drawRect(oval.left, oval.bottom - lineLen, oval.left + lineWidth, oval.bottom, paint);
        //下二边
        canvas.drawRect(oval.right - lineLen, oval.bottom - lineWidth, oval.right, oval.bottom, paint);
        canvas.drawRect(oval.right - lineWidth, oval.bottom - lineLen, oval.right, oval.bottom, paint);

        // Dims everything outside the box with four fills: a full-width band above it, strips to
        // its left and right, and a full-width band below; the +1 offsets keep the right and
        // bottom fills one pixel clear of the box edge.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getColor(R.color.half_transparent));
        canvas.drawRect(0, 0, mWidth, oval.top, paint);
        canvas.drawRect(0,oval.top, oval.left,oval.bottom + 1, paint);
        canvas.drawRect(oval.right + 1,oval.top,mWidth,oval.bottom + 1, paint);
        canvas.drawRect(0,oval.bottom + 1,mWidth,mHeight, paint);
    }

    /**
     * Corner grabbed at ACTION_DOWN; it stays fixed for the rest of the gesture.
     */
    @TouchNear
    int currentNEAR = NONE_POINT;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refreshed for every action because checkNear and canMove read these fields instead of
        // taking parameters.
        currentX = event.getX();
        currentY = event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                currentNEAR = checkNear();
                break;
            case MotionEvent.ACTION_MOVE:
                // No corner grabbed: shift the box by the finger's movement since the last step.
                // Each bound is clamped into the view first, so a step past an edge would shrink
                // the box, which distortionInMove detects.
                if (currentNEAR == NONE_POINT) {
                    @MoveDirection
                    int direction = canMove();
                    float offsetX = currentX - downX;
                    float offsetY = currentY - downY;
                    float l = roundLength(oval.left + offsetX,mWidth);
                    float r = roundLength(oval.right + offsetX,mWidth);
                    float t = roundLength(oval.top + offsetY,mHeight);
                    float b = roundLength(oval.bottom + offsetY,mHeight);
                    switch (direction) {
                        // Single-axis moves are dropped when clamping would change the size, so
                        // the box can stop up to one step short of the edge.
                        case MOVE_H:
                            if(!distortionInMove(oval, l, oval.top, r, oval.bottom)){
                                oval.set(l, oval.top, r, oval.bottom);
                                ovalChangeListener.moveOval(
                                        l/mWidth,
                                        oval.top/mHeight,
                                        r/mWidth,
                                        oval.bottom/mHeight);
                            }
                            // The reference point advances even for a dropped move, so the
                            // overshoot is discarded rather than applied on a later step.
                            downX = currentX;
                            downY = currentY;
                            break;
                        case MOVE_V:
                            if(!distortionInMove(oval, oval.left, t, oval.right, b)){
                                oval.set(oval.left, t, oval.right, b);
                                ovalChangeListener.moveOval(
                                        oval.left/mWidth,
                                        t/mHeight,
                                        oval.right/mWidth,
                                        b/mHeight);
                            }
                            downX = currentX;
                            downY = currentY;
                            break;
                        case MOVE_VH:
                            if(!distortionInMove(oval, l, t, r, b)){
                                oval.set(l, t, r, b);
                                ovalChangeListener.moveOval(
                                        l/mWidth,
                                        t/mHeight,
                                        r/mWidth,
                                        b/mHeight);
                            }else {
                                // Two-axis overshoot pins the box to each edge it crossed at its
                                // current size. E.g. width 1000, a box at 50..350 moved by -80
                                // clamps to 0..270; since l <= 0 it becomes 0..300.
                                float offsetL = l;
                                float offsetR = r;
                                float offsetT = t;
                                float offsetB = b;
                                if(l <= 0){
                                    offsetL = 0;
                                    offsetR = oval.right - oval.left;
                                }
                                if(t <= 0){
                                    offsetT = 0;
                                    offsetB = oval.bottom - oval.top;
                                }
                                if(offsetR >= mWidth){
                                    offsetR = mWidth;
                                    offsetL = mWidth - (oval.right - oval.left);
                                }
                                if(offsetB >= mHeight){
                                    offsetB = mHeight;
                                    offsetT = mHeight - (oval.bottom - oval.top);
                                }
                                oval.set(offsetL, offsetT, offsetR, offsetB);
                                ovalChangeListener.moveOval(
                                        offsetL/mWidth,
                                        offsetT/mHeight,
                                        offsetR/mWidth,
                                        offsetB/mHeight);
                            }
                            downX = currentX;
                            downY = currentY;
                            break;
                        // MOVE_ERROR leaves downX/downY alone, so the offset keeps growing from
                        // the last applied point until a move is allowed.
                        case MOVE_ERROR:
                            break;
                    }
                }else {
                    // Corner drag: the clamped touch becomes the new position of the grabbed
                    // corner, and the opposite corner stays put.
                    float resultX = roundLength(currentX, mWidth);
                    float resultY = roundLength(currentY, mHeight);
                    currentX = resultX;
                    currentY = resultY;
                    switch (currentNEAR) {
                        case LEFT_TOP:
                            // A full update needs the touch to stay more than the dip2px(100)
                            // margin from both opposite edges. If only the vertical test fails but
                            // the touch is still above the bottom, x follows the finger and the
                            // height is held at the margin. If the horizontal test fails, nothing
                            // changes. E.g. with a 200-pixel margin, bottom 900 and touch y 800,
                            // the top becomes 700.
                            if(currentX + DensityUtil.dip2px(getContext(),100) < oval.right && currentY + DensityUtil.dip2px(getContext(),100) < oval.bottom) {
                                oval.set(currentX, currentY, oval.right, oval.bottom);
                                ovalChangeListener.moveOval(
                                        currentX/mWidth, currentY/mHeight,
                                        oval.right/mWidth, oval.bottom/mHeight);
                            }else{
                                if(currentX + DensityUtil.dip2px(getContext(),100) < oval.right && currentY < oval.bottom) {
                                    oval.set(currentX, oval.bottom - DensityUtil.dip2px(getContext(), 100), oval.right, oval.bottom);
                                    ovalChangeListener.moveOval(
                                            currentX/mWidth, (oval.bottom - DensityUtil.dip2px(getContext(), 100))/mHeight,
                                            oval.right/mWidth, oval.bottom/mHeight);
                                }
                            }
                            break;
                        case RIGHT_TOP:
                            // Mirror of the LEFT_TOP rule with the left edge fixed for x; the
                            // fallback again holds the height at the margin above the fixed
                            // bottom.
                            if(currentX - DensityUtil.dip2px(getContext(),100) > oval.left && currentY + DensityUtil.dip2px(getContext(),100) < oval.bottom) {
                                oval.set(oval.left, currentY, currentX, oval.bottom);
                                ovalChangeListener.moveOval(
                                        oval.left/mWidth, currentY/mHeight,
                                        currentX/mWidth, oval.bottom/mHeight);
                            }else{
                                if(currentX - DensityUtil.dip2px(getContext(),100) > oval.left && currentY < oval.bottom) {
                                    oval.set(oval.left, oval.bottom - DensityUtil.dip2px(getContext(), 100), currentX, oval.bottom);
                                    ovalChangeListener.moveOval(
                                            oval.left/mWidth, (oval.bottom - DensityUtil.dip2px(getContext(), 100))/mHeight,
                                            currentX/mWidth, oval.bottom/mHeight);
                                }
                            }
                            break;
                        case RIGHT_BOTTOM:
                            // Bottom corners keep the top fixed, so the fallback sets the bottom
                            // to oval.top plus the margin.
                            if(currentX - DensityUtil.dip2px(getContext(),100) > oval.left && currentY - DensityUtil.dip2px(getContext(),100) > oval.top) {
                                oval.set(oval.left, oval.top, currentX, currentY);
                                ovalChangeListener.moveOval(
                                        oval.left/mWidth, oval.top/mHeight,
                                        currentX/mWidth, currentY/mHeight);
                            } else{
                                if(currentX - DensityUtil.dip2px(getContext(),100) > oval.left && currentY > oval.top) {
                                    oval.set(oval.left, oval.top, currentX, oval.top + DensityUtil.dip2px(getContext(), 100));
                                    ovalChangeListener.moveOval(
                                            oval.left/mWidth, oval.top/mHeight,
                                            currentX/mWidth, (oval.top + DensityUtil.dip2px(getContext(), 100))/mHeight);
                                }
                            }
                            break;
                        case LEFT_BOTTOM:
                            // Same rule as RIGHT_BOTTOM, with x measured against the fixed right
                            // edge.
                            if(currentX + DensityUtil.dip2px(getContext(),100) < oval.right && currentY - DensityUtil.dip2px(getContext(),100) > oval.top) {
                                oval.set(currentX, oval.top, oval.right, currentY);
                                ovalChangeListener.moveOval(
                                        currentX/mWidth, oval.top/mHeight,
                                        oval.right/mWidth, currentY/mHeight);
                            }else{
                                if(currentX + DensityUtil.dip2px(getContext(),100) < oval.right && currentY > oval.top) {
                                    oval.set(currentX, oval.top, oval.right, oval.top + DensityUtil.dip2px(getContext(), 100));
                                    ovalChangeListener.moveOval(
                                            currentX/mWidth, oval.top /mHeight,
                                            oval.right/mWidth, (oval.top+ DensityUtil.dip2px(getContext(), 100))/mHeight);
                                }
                            }
                            break;
                    }
                }
                // Redraws after every MOVE event, including ones that left the box unchanged.
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Claims every event so the view keeps receiving the MOVE events of a gesture that started
        // on it.
        return true;
    }

    /**
     * True when the proposed bounds differ from the current box in width or height by more than
     * 0.001 px, i.e. when clamping turned a move into a resize; the tolerance absorbs float
     * rounding.
     */
    private boolean distortionInMove(RectF oval, float l, float t, float r, float b) {
        float widthOld = oval.right - oval.left;
        float heightOld = oval.bottom - oval.top;
        float widthNew = r -l;
        float heightNew = b -t;
        return Math.abs(widthNew-widthOld) > 0.001 || Math.abs(heightNew-heightOld) > 0.001;
    }

    //check touch nearest point
    @TouchNear
    private int checkNear() {
        // Corners are tested in a fixed order and the first within reach wins, so where the hit
        // radii of a small box overlap, left corners beat right ones and top beats bottom on the
        // same side.
        if (near(currentX, currentY, oval.left, oval.top)) {
            return LEFT_TOP;
        } else if (near(currentX, currentY, oval.left, oval.bottom)) {
            return LEFT_BOTTOM;
        } else if (near(currentX, currentY, oval.right, oval.top)) {
            return RIGHT_TOP;
        } else if (near(currentX, currentY, oval.right, oval.bottom)) {
            return RIGHT_BOTTOM;
        }
        return NONE_POINT;
    }

    //return if you can move
    @MoveDirection
    int canMove(){
        // A drag is refused when the box already lies partly outside the view or the finger is
        // outside the box, e.g. a press in the dimmed area.
        if(touchEdge()) {
            return MOVE_ERROR;
        }
        if(!oval.contains(currentX,currentY)){
            return MOVE_ERROR;
        }
        // Width and height are compared exactly, so a box that falls even a fraction of a pixel
        // short of the full width or height is treated as movable on that axis.
        if(oval.right - oval.left == mWidth && oval.bottom - oval.top == mHeight){
            return MOVE_ERROR;
        }else if(oval.right - oval.left == mWidth && oval.bottom - oval.top != mHeight){
            return MOVE_V;
        }else if(oval.right - oval.left != mWidth && oval.bottom - oval.top == mHeight){
            return MOVE_H;
        }else {
            return MOVE_VH;
        }

    }

    boolean touchEdge(){
        // True if any edge of the box lies outside the view bounds.
        return  oval.left < 0 || oval.right > mWidth || oval.top < 0 || oval.bottom > mHeight;
    }
    private float NEAR = 0;

    //check 2 point
    boolean near(PointF p1, PointF p2) {
        // Euclidean distance checked against NEAR itself, without the 1.5 factor that the
        // coordinate overload applies.
        float dx = Math.abs(p1.x - p2.x);
        float dy = Math.abs(p1.y - p2.y);
        double distance = Math.pow(dx * dx + dy * dy, 0.5);
        return distance <= NEAR;
    }

    //check 2 coordinate
    boolean near(float x1, float y1, float x2, float y2) {
        float dx = Math.abs(x1 - x2);
        float dy = Math.abs(y1 - y2);
        double h = dx*dx+dy*dy;
        Log.i("11111111",""+Math.pow(h,0.5));
        Log.i("222222222",""+NEAR);
        // pow(h, 0.5) is the Euclidean distance, compared with 1.5 times NEAR.
        return Math.pow(h, 0.5) <=  NEAR * 1.5;

    }

    private float roundLength(float l, float end){
        // Clamps into 0..end, e.g. -12 becomes 0 and 1085 becomes 1080 when end is 1080.
        if(l < 0){
            l = 0;
        }
        if(l > end){
            l = end;
        }
        return l;
    }

    /**
     * Receives the box as left, top, right and bottom fractions of the view size, the same form
     * that updateOval takes.
     */
    public interface OvalChangeListener{
        void moveOval(float x1, float y1, float x2, float y2);
    }

}
