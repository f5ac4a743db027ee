/*
 * Custom View drawing a circular percentage gauge: a translucent white disc, the percentage text
 * centred on it, a full ring in circleColor, and a progress arc whose sweep is proportional to the
 * value. setValue clamps the value to 0–100, precomputes the sweep and requests a redraw. onDraw
 * derives the radius and centre from the current size on every pass. Text and arc switch from
 * app_second_action to app_action_color when the value is below 50.
 */
package com.jalnerio.frederic.roadsafetymate.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalnerio.frederic.roadsafetymate.R;

public class ProgressBarView extends View {
	
	float center_x;
	float center_y;
	float left;
	float right;
	/**
	 * The clamped value shown as text and used to pick colours.
	 */
	int pourcentage = 0;
	int width = 0;
	int height = 0;
	float radius = 0;
	/**
	 * Arc length in degrees, computed in setValue.
	 */
	float sweep = 0f;
	int percent = 0;
	
	final RectF oval = new RectF();

	int circleColor = 0;
	
	public ProgressBarView(Context context) {
		super(context);

		// Sets the same default ring colour that init sets for the other constructors.
		circleColor = getResources().getColor(R.color.app_primary_very_light);

		pourcentage = 0;
	}

	public ProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		circleColor = getResources().getColor(R.color.app_primary_very_light);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		// The radius is the shorter side divided by 2.6; a 260×400 view gives 100 px, leaving room
		// for the 30 px ring stroke.
		if(width > height)
			radius = (float)(height/2.6);
		else 
			radius = (float)(width/2.6);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		paint.setColor(getResources().getColor(R.color.app_white));
		// 255 × 0.70 = 178.5, which rounds to 179.
		int paintAlpha = Math.round(255 * 0.70f);
		paint.setAlpha(paintAlpha);
		
		// Position
		center_x = width / 2;
		center_y = height / 2;
		
		// Shrunk by 24 px so the disc sits inside the ring drawn later.
		canvas.drawCircle(center_x, center_y, radius - 24, paint);
		paint.setAlpha(255);
		paint.setColor(getResources().getColor(R.color.app_second_action));

		if(pourcentage < 50)
			paint.setColor(getResources().getColor(R.color.app_action_color));

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		// height / 6 is integer division, so a 400 px view gives 66, not 66.67.
		float textSize = height / 6;
		paint.setTextSize(textSize); 
		Rect bounds = new Rect();
		
		// The leading space widens short values; 100 drops it so the wider text stays centred.
		String mText = " " + pourcentage + " %";
		if(pourcentage == 100)
			mText = "100 %";
		
		paint.getTextBounds(mText, 0, mText.length(), bounds);

		// drawText's y is the baseline, so adding half the text height centres the glyphs
		// vertically.
		canvas.drawText(mText, (center_x)-(bounds.width()/2), (center_y)+(bounds.height()/2), paint);
		
		// Circle
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(30);
		paint.setColor(circleColor);

		// The same oval bounds both the background ring and the progress arc, so the two overlap
		// exactly.
		left = (center_x)-radius;
		float top = (center_y)-radius;
		right = (center_x)+radius;
		float bottom = (center_y)+radius;
		oval.set(left,top,right,bottom);

		// Full 360° background ring, drawn before the progress arc so the arc paints over it.
		canvas.drawArc(oval, 0, 360, false, paint);
		
		// Progress
		paint.setStrokeWidth(24);

		paint.setColor(getResources().getColor(R.color.app_second_action));
		if(pourcentage < 50)
			paint.setColor(getResources().getColor(R.color.app_action_color));

		// Angle 0 is the 3 o'clock position, and the arc grows clockwise from there.
		canvas.drawArc(oval, 0, sweep, false, paint);
	}

	public void setValue(int _pourcentage){
		this.pourcentage = _pourcentage;
		if(pourcentage > 100)
			this.pourcentage = 100;
		if(pourcentage < 0)
			this.pourcentage = 0;
		
		// Integer arithmetic: 37 gives 13320 / 100 = 133°, with the fraction dropped.
		sweep = (360*pourcentage)/100;
		invalidate();
	}

	public void setCircleColor(int circleColor) {
		// No invalidate here, so the new colour appears on the next redraw.
		this.circleColor = circleColor;
	}
}
