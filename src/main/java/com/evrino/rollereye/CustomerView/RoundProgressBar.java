/*
 * Draws a circular progress ring: a full base circle, then an arc or filled wedge swept clockwise
 * from the three o'clock position in proportion to progress/max, and optionally the percentage in
 * the middle. Colours, sizes, max and style come from XML attributes, with defaults supplied in
 * the constructor. setProgress caps the value at max and posts a redraw. startProgress drives the
 * value through a self-reposting Runnable that raises it by one each second until clearProgress
 * removes it.
 */
package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.evrino.rollereye.R;

/**
 * TODO: 自定义的圆形进度条
 */
public class RoundProgressBar extends View{

	private Paint paint = new Paint();
	//圆环的颜色
	private int roundColor;
	//圆环进度的颜色
	private int roundProgressColor;
	//中间进度百分比的字符串的颜色
	private int textColor;
	//中间进度百分比的字符串的字体
	private float textSize;
	//圆环的宽度
	private float roundWidth;
	//最大进度
	private int max;
	//当前进度
	private int progress;
	//是否显示中间进度
	private boolean textIsDisplayable;

	/**
	 * STROKE draws a ring arc and may show the percentage; FILL draws a pie wedge and never shows
	 * text.
	 */
	private int style;
	public static final int STROKE = 0;
	public static final int FILL = 1;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		//获取自定义属性和默认值
		TypedArray mTypedArray =
				context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
		roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.BLUE);
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		// An unset style reads as 0, which is STROKE.
		style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, 0);

		// The TypedArray is handed back once every value has been copied out of it.
		mTypedArray.recycle();
	}

	private progressEnd mProgressEnd;
	public interface progressEnd{
		void onProgressEnd();
	}

    /**
     * TODO: 设置进度结束监听<br>
     *    进度超过最大值时回调
     * @param listener progressEnd对象
    */
	public void setListener(progressEnd listener ) {
		mProgressEnd = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		/**
		 * 画最外层的大圆环
		 */
		int centre = getWidth()/2; //获取圆心的x坐标
		// centre is half the width and also serves as the centre's y, so the circle fits only when
		// the height is at least the width. The radius is pulled in by half the stroke so the ring
		// stays inside the view: width 200 with roundWidth 10 gives radius 95 and a ring 90 to 100
		// px from the centre.
		int radius = (int) (centre - roundWidth/2); //圆环的半径
		paint.setColor(roundColor); //设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); //设置空心
		paint.setStrokeWidth(roundWidth); //设置圆环的宽度
		paint.setAntiAlias(true);  //消除锯齿
		canvas.drawCircle(centre, centre, radius, paint); //画出圆环

		/**
		 * 画进度百分比
		 */
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体格式
		int percent = (int)(((float)progress / (float)max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
		float textWidth = paint.measureText(percent + "%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

		// The label is skipped at 0% and in FILL style; putting the baseline at centre +
		// textSize/2 roughly centres the digits vertically.
		if(textIsDisplayable && percent != 0 && style == STROKE){   //画每个百分比
			canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize/2, paint); //画出进度百分比
		}

		/**
		 * 画圆弧 ，画圆环的进度
		 */
		paint.setStrokeWidth(roundWidth); //设置圆环的宽度
		paint.setColor(roundProgressColor);  //设置进度的颜色
		paint.setStyle(Paint.Style.STROKE);
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限

		//设置进度是实心还是空心
		switch (style) {
		case STROKE:{
			paint.setStyle(Paint.Style.STROKE);
			// The sweep angle is integer arithmetic, e.g. progress 25 of max 100 gives 90 degrees;
			// multiplying before dividing keeps small progress from truncating to 0.
			canvas.drawArc(oval, 0, 360 * progress / max, false, paint);  //根据进度画圆弧
			break;
		}
		case FILL:{
			// useCenter true turns the arc into a pie wedge; at progress 0 nothing is drawn.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if(progress !=0)
				canvas.drawArc(oval, 0, 360*progress/max, true, paint);  //根据进度画圆弧
			break;
		}
		}
	}
	
	/**
	 * Counter that run feeds to setProgress; reset to 0 by startProgress and clearProgress.
	 */
	int start = 0;
	//自动刷新进度
	Handler handler = new Handler();
	Runnable run = new Runnable() {
		
		@Override
		public void run() {
			// run reposts itself before updating, so the one-second tick continues past max, and
			// setProgress then calls the end listener on every tick until clearProgress.
			start++;
			synchronized (this) {
				handler.postDelayed(run, 1000); //每隔一秒刷新
				setProgress(start);
			}
		}
	};
	
	//开始自动刷新进度
	public void startProgress(){
		// run is posted with no delay, so the first tick sets progress to 1 straight away.
		start = 0;
		synchronized (this) {
			handler.post(run);
		}
	}
	
	//停止进度
	public void clearProgress(){
		synchronized (this) {
			start = 0;
			handler.removeCallbacks(run);
		}
	}
	

    /**
     * TODO:  获取进度最大值
     */
	public synchronized int getMax() {
		return max;
	}

	/**
	 * TODO: 设置进度的最大值
	 * @param max 最大值
	 */
	public synchronized void setMax(int max) {
		if(max < 0){
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * TODO: 获取粗略的进度
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * TODO: 设置进度粗略值，会自动刷新界面
	 * @param progress 粗略进度
	 */
	public synchronized void setProgress(int progress) {
		if(progress < 0){
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Over max: the listener is called if set and the value is held at max, so the
		// check below always passes.
		if(progress > max){
			if(mProgressEnd != null){
				mProgressEnd.onProgressEnd();
			}
			progress = max;
		}
		if(progress <= max){
			this.progress = progress;
			postInvalidate();
		}
		
	}


	public int getCricleColor() {
		return roundColor;
	}

	/**
	 * Colour and size setters only store the value; it shows at the next redraw.
	 */
	public void setCricleColor(int cricleColor) {
		this.roundColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return roundProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.roundProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}
	
}
