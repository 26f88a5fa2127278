package com.evrino.rollereye.Controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.evrino.rollereye.Bean.PadLocationType;
import com.evrino.rollereye.Bean.PadStyle;
import com.evrino.rollereye.MyInterface.JoystickTouchViewListener;

/**
 * 屏幕摇杆控制器
 * Fills the container with two touch areas side by side: the left one carries the pad in the
 * bottom-left corner (translation), the right one the pad in the bottom-right corner (rotation).
 * <p>
 * While a pad is held, its listener gets onActionDown, then onTouch(horizontalPercent,
 * verticalPercent) on every move and again every REPORT_INTERVAL ms while the finger rests, and
 * finally onActionUp followed by onReset when the knob is back in the centre. The two values are
 * the knob's offset from the pad centre divided by the pad radius: horizontal is positive to the
 * right, vertical is positive upwards, and the offset never exceeds the radius, so both stay
 * within -1..1 (full push up gives (0, 1)).
 * <p>
 * The PadStyle decides how a pad reacts:
 * <ul>
 * <li>FIXED: a touch must start on the pad; the pad never moves and the knob stops at its rim.</li>
 * <li>FLOATING: a touch may start anywhere in the area; the pad centres itself under the finger
 * and goes back to its corner on release.</li>
 * <li>PUSHED: a touch must start on the pad; dragging past the rim pushes the pad along behind
 * the finger, and it goes back to its corner on release.</li>
 * </ul>
 */
public class DefaultController {

    private Context mContext;
    private RelativeLayout mContainer;
    private PadStyle mPadStyle;

    // 左右两个触摸区域的父布局
    private LinearLayout mTouchLayout;
    private JoystickTouchView mLeftTouchView;
    private JoystickTouchView mRightTouchView;

    private JoystickTouchViewListener mLeftTouchViewListener;
    private JoystickTouchViewListener mRightTouchViewListener;

    // 左摇杆底盘图片，0为默认绘制
    private int mLeftPadDrawableRes = 0;
    private boolean mShowTouchViews = false;

    public DefaultController(Context context, RelativeLayout container, PadStyle padStyle) {
        this.mContext = context;
        this.mContainer = container;
        this.mPadStyle = padStyle == null ? PadStyle.FIXED : padStyle;
    }

    /**
     * 创建左右摇杆
     * Calling it again replaces the views made before; listeners, the left pad image and the
     * showViews setting carry over.
     */
    public void createViews() {
        if (mTouchLayout != null) {
            mContainer.removeView(mTouchLayout);
        }
        mTouchLayout = new LinearLayout(mContext);
        mTouchLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Lets the left and right pads be held at the same time with two fingers.
        mTouchLayout.setMotionEventSplittingEnabled(true);

        mLeftTouchView = new JoystickTouchView(mContext, mPadStyle, PadLocationType.LEFT_BOT);
        mLeftTouchView.setPadDrawable(mLeftPadDrawableRes);
        mLeftTouchView.setListener(mLeftTouchViewListener);
        mLeftTouchView.setShowTouchArea(mShowTouchViews);

        mRightTouchView = new JoystickTouchView(mContext, mPadStyle, PadLocationType.RIGHT_BOT);
        mRightTouchView.setListener(mRightTouchViewListener);
        mRightTouchView.setShowTouchArea(mShowTouchViews);

        mTouchLayout.addView(mLeftTouchView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        mTouchLayout.addView(mRightTouchView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        mContainer.addView(mTouchLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 是否显示触摸区域
     * true tints the two touch areas so their extent can be seen; false leaves only the pads
     * visible. The pads themselves are always drawn; the container's visibility hides them.
     */
    public void showViews(boolean show) {
        mShowTouchViews = show;
        if (mLeftTouchView != null) {
            mLeftTouchView.setShowTouchArea(show);
        }
        if (mRightTouchView != null) {
            mRightTouchView.setShowTouchArea(show);
        }
    }

    /**
     * 设置左摇杆底盘图片
     * Called on every robot status reply, so an existing left pad only swaps its image (and only
     * when it changes); a finger holding the pad is not interrupted.
     */
    public void createLeftControlTouchView(int drawableRes) {
        mLeftPadDrawableRes = drawableRes;
        if (mLeftTouchView == null) {
            createViews();
        } else {
            mLeftTouchView.setPadDrawable(drawableRes);
        }
    }

    public void setLeftTouchViewListener(JoystickTouchViewListener listener) {
        mLeftTouchViewListener = listener;
        if (mLeftTouchView != null) {
            mLeftTouchView.setListener(listener);
        }
    }

    public void setRightTouchViewListener(JoystickTouchViewListener listener) {
        mRightTouchViewListener = listener;
        if (mRightTouchView != null) {
            mRightTouchView.setListener(listener);
        }
    }

    /**
     * 单个摇杆触摸区域
     */
    private static class JoystickTouchView extends View {
        // 手指静止时重复上报的间隔
        private static final long REPORT_INTERVAL = 100;
        private static final float PAD_RADIUS_DP = 70;
        private static final float PAD_MARGIN_DP = 24;
        private static final float KNOB_RATIO = 0.4f;

        private final PadStyle padStyle;
        private final PadLocationType locationType;
        private JoystickTouchViewListener listener;

        private Drawable padDrawable;
        private int padDrawableRes = 0;
        private boolean showTouchArea = false;

        private final Paint areaPaint = new Paint();
        private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint padStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private float padRadius;
        private float knobRadius;
        // 底盘默认中心
        private float homeX, homeY;
        // 底盘当前中心
        private float centerX, centerY;
        // 摇杆位置
        private float knobX, knobY;
        private float horizontalPercent = 0f;
        private float verticalPercent = 0f;

        private int activePointerId = -1;

        private final Runnable reportRunnable = new Runnable() {
            @Override
            public void run() {
                if (activePointerId != -1) {
                    report();
                    postDelayed(this, REPORT_INTERVAL);
                }
            }
        };

        JoystickTouchView(Context context, PadStyle padStyle, PadLocationType locationType) {
            super(context);
            this.padStyle = padStyle;
            this.locationType = locationType;

            areaPaint.setColor(Color.argb(0x30, 0xFF, 0xFF, 0xFF));
            areaPaint.setStyle(Paint.Style.FILL);
            padPaint.setColor(Color.argb(0x40, 0xFF, 0xFF, 0xFF));
            padPaint.setStyle(Paint.Style.FILL);
            padStrokePaint.setColor(Color.argb(0xA0, 0xFF, 0xFF, 0xFF));
            padStrokePaint.setStyle(Paint.Style.STROKE);
            padStrokePaint.setStrokeWidth(dp(2));
            knobPaint.setColor(Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
            knobPaint.setStyle(Paint.Style.FILL);
        }

        void setListener(JoystickTouchViewListener listener) {
            this.listener = listener;
        }

        void setShowTouchArea(boolean show) {
            if (showTouchArea != show) {
                showTouchArea = show;
                invalidate();
            }
        }

        void setPadDrawable(int drawableRes) {
            if (drawableRes == padDrawableRes) {
                return;
            }
            padDrawableRes = drawableRes;
            padDrawable = drawableRes == 0 ? null : ContextCompat.getDrawable(getContext(), drawableRes);
            invalidate();
        }

        private float dp(float value) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            float margin = dp(PAD_MARGIN_DP);
            // The pad shrinks to fit a small area.
            padRadius = Math.min(dp(PAD_RADIUS_DP), (Math.min(w, h) - 2 * margin) / 2f);
            if (padRadius < 1f) {
                padRadius = Math.max(1f, Math.min(w, h) / 2f);
                margin = 0;
            }
            knobRadius = padRadius * KNOB_RATIO;
            if (locationType == PadLocationType.LEFT_BOT) {
                homeX = margin + padRadius;
            } else {
                homeX = w - margin - padRadius;
            }
            homeY = h - margin - padRadius;
            if (activePointerId == -1) {
                centerX = homeX;
                centerY = homeY;
                knobX = homeX;
                knobY = homeY;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (activePointerId != -1) {
                        // A second finger in the same area is ignored.
                        return true;
                    }
                    int index = event.getActionIndex();
                    float x = event.getX(index);
                    float y = event.getY(index);
                    if (!acceptDown(x, y)) {
                        // Not taken, so the touch goes on to whatever lies below.
                        return false;
                    }
                    activePointerId = event.getPointerId(index);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (padStyle == PadStyle.FLOATING) {
                        centerX = x;
                        centerY = y;
                    }
                    if (listener != null) {
                        listener.onActionDown();
                    }
                    moveKnob(x, y);
                    postDelayed(reportRunnable, REPORT_INTERVAL);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (activePointerId == -1) {
                        return false;
                    }
                    int index = event.findPointerIndex(activePointerId);
                    if (index >= 0) {
                        moveKnob(event.getX(index), event.getY(index));
                    }
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    if (activePointerId != -1 && event.getPointerId(event.getActionIndex()) == activePointerId) {
                        release();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (activePointerId != -1) {
                        release();
                    }
                    return true;
                }
                default:
                    return activePointerId != -1;
            }
        }

        /**
         * FLOATING takes a touch anywhere in the area; FIXED and PUSHED only on the pad, counting
         * the knob that may stick out over the rim.
         */
        private boolean acceptDown(float x, float y) {
            switch (padStyle) {
                case FLOATING:
                    return true;
                case FIXED:
                case PUSHED:
                default:
                    return Math.hypot(x - homeX, y - homeY) <= padRadius + knobRadius;
            }
        }

        /**
         * Places the knob under the finger, keeps it within the pad radius and reports the new
         * offset.
         */
        private void moveKnob(float x, float y) {
            float dx = x - centerX;
            float dy = y - centerY;
            float distance = (float) Math.hypot(dx, dy);
            if (distance > padRadius) {
                float scale = padRadius / distance;
                if (padStyle == PadStyle.PUSHED) {
                    // The pad follows so that the finger stays on its rim.
                    centerX = x - dx * scale;
                    centerY = y - dy * scale;
                }
                dx *= scale;
                dy *= scale;
            }
            knobX = centerX + dx;
            knobY = centerY + dy;
            horizontalPercent = clamp(dx / padRadius);
            // Screen y grows downwards; pushing up is positive.
            verticalPercent = clamp(-dy / padRadius);
            report();
            invalidate();
        }

        private float clamp(float value) {
            if (value > 1f) {
                return 1f;
            }
            if (value < -1f) {
                return -1f;
            }
            return value;
        }

        private void report() {
            if (listener != null) {
                listener.onTouch(horizontalPercent, verticalPercent);
            }
        }

        /**
         * Finger lifted or touch cancelled: report the release, bring the pad and knob back to
         * the corner, then report the reset.
         */
        private void release() {
            activePointerId = -1;
            removeCallbacks(reportRunnable);
            if (listener != null) {
                listener.onActionUp();
            }
            centerX = homeX;
            centerY = homeY;
            knobX = homeX;
            knobY = homeY;
            horizontalPercent = 0f;
            verticalPercent = 0f;
            invalidate();
            if (listener != null) {
                listener.onReset();
            }
        }

        /**
         * A pad hidden or removed while held would otherwise keep its last offset; it is
         * released so the robot stops.
         */
        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility != View.VISIBLE && activePointerId != -1) {
                release();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            if (activePointerId != -1) {
                release();
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (showTouchArea) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), areaPaint);
            }
            if (padRadius <= 0) {
                return;
            }
            if (padDrawable != null) {
                padDrawable.setBounds((int) (centerX - padRadius), (int) (centerY - padRadius),
                        (int) (centerX + padRadius), (int) (centerY + padRadius));
                padDrawable.draw(canvas);
            } else {
                canvas.drawCircle(centerX, centerY, padRadius, padPaint);
                canvas.drawCircle(centerX, centerY, padRadius, padStrokePaint);
            }
            canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
        }
    }
}
