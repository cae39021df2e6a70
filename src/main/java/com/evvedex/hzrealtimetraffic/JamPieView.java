/*
 * Draws a clock face whose rim is split into pie slices, one per 5-minute slot of a 12-hour half
 * day, each coloured by its congestion index, plus a hand and hour marks. refresh stores the JSON
 * slots and the half-day selector, then invalidates the view. onSizeChanged computes the radius
 * and the arc bounds that onDraw needs. Nothing is drawn until refresh has supplied non-null data.
 */
package com.evvedex.hzrealtimetraffic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于绘制拥堵指数饼图
 */
public class JamPieView
		extends View {
	
	private static final String TAG = "JamPieView";
	
	JSONArray mDatas = null;
	/**
	 * 0 selects array entries 0 to 143; any other value selects entries 144 to 287.
	 */
	int mDayOrNight;
	int radius;
	
	RectF rect;
	
	Paint mPaint;
	private int h;
	private int w;
	
	public JamPieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeJoin(Join.ROUND);
		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setStrokeWidth(3);
		
		
	}
	
	public void refresh(JSONArray datas, int dayOrNight) {
		mDatas = datas;
		mDayOrNight = dayOrNight;
		invalidate();
		requestLayout();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		// Uses 3/8 of the smaller side; for example 800x600 gives 600*3/8 = 225.
		radius = ((h>w)? (w*3/8) : (h*3/8)); 
		// Centred on the origin because onDraw translates the canvas to the view centre before
		// drawing.
		rect = new RectF(-radius, -radius, radius, radius);
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// here comes the action
		if (mDatas != null) {
			// Clears the old frame and then fills the whole view with black.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawColor(Color.BLACK);
			mPaint.setAntiAlias(true); //抗锯齿
			mPaint.setStyle(Style.STROKE);
			mPaint.setStyle(Style.FILL);
			canvas.translate(w/2, h/2); //始终位于view的中心
			canvas.drawCircle(0, 0, radius, mPaint);
			
			//画扇形 每个时间片5分钟
	
			Paint tmpPaint = new Paint(mPaint);
			tmpPaint.setStrokeWidth(1);
			int lastTimeId = 0;
			
			try {
				//时间从1开始 2.5 = 5分
				tmpPaint.setStyle(Style.FILL);
				tmpPaint.setStrokeWidth(1);
				int startTimeId = 0;
				int colorId = Color.WHITE;
				// Each half day holds 12 hours of 12 slots, which is 144 entries.
				int sid = (mDayOrNight == 0) ? 0 : 12*12;
				for (int i = sid; i < sid + 12 * 12; i++) {
					if (mDatas.isNull(i))
						continue;
					JSONObject item = mDatas.getJSONObject(i);
					int timeId = item.getInt("time_id");
					// Afternoon time_ids 145 to 288 map back to 1 to 144, so both halves share the
					// same clock positions.
					timeId = (timeId > 12 * 12 ? timeId - 12 * 12 : timeId);
					int color = Color.WHITE;
					String value = item.getString("value");
					if (value.length() > 0)
						color = Util.getJamIndexColor(item.getDouble("value"));
					
					// Slot 1 opens the first run of equal colour; if it is missing, the run starts
					// at 0 in white.
					if (timeId == 1) { //第一个
						startTimeId = timeId;
						colorId = color;
						continue;
					} else if (timeId == 12 * 12) { //最后一个
						// 144 slots of 2.5 degrees make 360, and -90 puts slot 1 at 12 o'clock.
						// For example, a run from slot 13 whose colour changes at slot 25 is drawn
						// from -60 degrees, sweeping 30 degrees, that is from 1 to 2 o'clock.
						if (color != colorId) {
							tmpPaint.setColor(colorId);
							canvas.drawArc(rect
									, -90 + (startTimeId - 1) * 2.5f
									, (timeId - startTimeId) * 2.5f
									, true, tmpPaint);
							//当前为最后一个片
							startTimeId = timeId;
							colorId = color;
							tmpPaint.setColor(color);
							canvas.drawArc(rect
									, -90 + (timeId - 1) * 2.5f
									, 2.5f
									, true, tmpPaint);
							
						} else {
							//上一段次终点指要延长至本段次终点
							tmpPaint.setColor(colorId);
							canvas.drawArc(rect
									, -90 + (startTimeId - 1) * 2.5f
									, (timeId - startTimeId + 1) * 2.5f
									, true, tmpPaint);
						}
						// The hand points at the last coloured slot; if the last slot has no value
						// (white), it points at the start of the last run.
						lastTimeId = color == Color.WHITE ? startTimeId - 1 : timeId - 1;
					} else {
						// A run is drawn only when the colour changes; equal colours simply extend
						// the current run.
						if (color != colorId) {
							tmpPaint.setColor(colorId);
							canvas.drawArc(rect
									, -90 + (startTimeId - 1) * 2.5f
									, (timeId - startTimeId) * 2.5f
									, true, tmpPaint);
							startTimeId = timeId;
							colorId = color;
						} 					
					}
				}
				
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}

			tmpPaint.setColor(Color.GRAY);
			tmpPaint.setStrokeWidth(4);
			canvas.drawCircle(0, 0, radius * 0.05f, tmpPaint); //中心点
			tmpPaint.setStyle(Style.FILL);
			tmpPaint.setColor(Color.BLACK);
			canvas.drawCircle(0, 0, radius * 0.0375f, tmpPaint); //中心黑点
			//绘制时针
			float angle = (float)Math.toRadians(lastTimeId * 2.5); //从0点处开始，未申明方向
			// The hand runs from 0.1 of the radius behind the centre to 0.75 of the radius in
			// front of it.
			float x1 = -radius * 0.1f * (float)Math.sin(angle);
			float y1 = radius * 0.1f * (float)Math.cos(angle);
			float x2 = radius * 0.75f * (float)Math.sin(angle);
			float y2 = -radius * 0.75f * (float)Math.cos(angle);
			canvas.drawLine(x1, y1, x2, y2, tmpPaint);
			
			
			tmpPaint.setColor(Color.BLACK);
			mPaint.setTextSize(32);
			
			// 48 ticks, 4 per hour, 7.5 degrees apart. j starts at 44 so the top tick is labelled
			// 44/4+1 = 12, then j wraps to 0 and the tick at 30 degrees is labelled 1.
			int markPerHour = 4;
			int count = markPerHour * 12;
			int j = count - markPerHour;
			for (int i = 0; i < count; i++) {
				if (j % markPerHour == 0) {
					tmpPaint.setStrokeWidth(2);
					canvas.drawLine(0, -radius, 0, -radius + 12, tmpPaint);
					canvas.drawText(String.valueOf(j / markPerHour + 1), -4, -radius - 15, mPaint);
				} else {
					tmpPaint.setStrokeWidth(1);
					canvas.drawLine(0, -radius, 0, -radius + 8, tmpPaint);
				}
				// Rotates the canvas rather than the coordinates; after 48 steps of 7.5 degrees it
				// is back where it started.
				canvas.rotate(360f / count, 0, 0);
				if (j + 1 < count)
					++j;
				else 
					j = 0; 
			}
		}
	}
}
