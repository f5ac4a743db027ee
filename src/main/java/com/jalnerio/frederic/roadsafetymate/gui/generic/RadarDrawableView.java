/*
 * Custom View drawing a radar: up to 20 points of interest as circles placed by bearing and
 * distance around the centre, a highlighted selected point labelled with its speed limit, a
 * distance label along the bottom, and a heading drawable in the middle. setList stores the
 * points, the selected point and the vehicle heading, sorts the list and requests a redraw. onDraw
 * reads that state together with radarRadius, the distance that maps to the edge. The position,
 * radius and alpha helpers map a distance within radarRadius to screen values.
 */
package com.jalnerio.frederic.roadsafetymate.gui.generic;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.poi.RadarPoi;
import com.jalnerio.frederic.roadsafetymate.business.poi.SpeedPoi;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;

import java.util.Collections;
import java.util.List;

public class RadarDrawableView extends View {

    /**
     * Added to distances before positioning; with radarRadius 10000, a point at 0 m sits at
     * √(50/10000) ≈ 0.07 of the circle radius from the centre.
     */
    public static final int DISTANCE_OFFSET = 50;

    // Shape into the center
    private ShapeDrawable mDrawable;
    private Drawable mTriangle;

    // Radar data
    List<RadarPoi> listOfRadarPoi = null;
    RadarPoi selectedPoi = null;
    String distanceToDisplay = "100m";

    /**
     * Distance at the outer edge; the scaling in getRadius, getAlpha and the position methods all
     * divides by it.
     */
    int radarRadius = 10000;
    /**
     * Recomputed at the start of each onDraw; position calls made before the first draw use 50.
     */
    int cercleRadius = 50;
    int radarCercleRadius = 50;

    /**
     * Compared against each point's heading to decide whether it is drawn faint.
     */
    int vehiculeHeading = 0;
    Context context = null;

    public RadarDrawableView(Context _context) {
        super(_context);
        context = _context;
        mTriangle = context.getResources().getDrawable(R.drawable.triangle_arrow_for_radar_stop);
    }

    public RadarDrawableView(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;
        mTriangle = context.getResources().getDrawable(R.drawable.triangle_arrow_for_radar_stop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Must be refreshed before any position is computed, since getXPosition and getYPosition
        // read it.
        cercleRadius = getCercleRadius();
        paint.setAlpha(255);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        if (listOfRadarPoi != null) {
            int index = 0;
            // Points are drawn in the order Collections.sort left them in setList, and the loop
            // stops after 20.
            for (RadarPoi poi : listOfRadarPoi){
                radarCercleRadius = getRadius(poi.getDistance() + DISTANCE_OFFSET);

                // √|bearing| / √180 gives 0 at bearing 0 (action colour), about 0.5 at 45 and 1 at
                // ±180 (second action colour), so the colour changes fastest near straight ahead.
                float ratio = (float)(Math.sqrt(Math.abs(poi.getBearing())) / Math.sqrt(180.0));

                ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                int interpolatedColor = (Integer) argbEvaluator.evaluate(ratio, getResources().getColor(R.color.app_action_color), getResources().getColor(R.color.app_second_action));

                paint.setColor(interpolatedColor);

                paint.setAlpha(getAlpha(poi.getDistance() + DISTANCE_OFFSET));

                boolean draw = true;

                if (draw) {
                    int x = getXPosition(poi.getBearing(), poi.getDistance() + DISTANCE_OFFSET);
                    int y = getYPosition(poi.getBearing(), poi.getDistance() + DISTANCE_OFFSET);

                    boolean emptyRadar = false;

                    int poiHeading = poi.getPoi().getHeading();

                    // A point is drawn faint when it has a heading that MathUtils.isHeadingInside
                    // rejects against the vehicle heading with a 45 window, or when its bearing is
                    // more than 90° either side.
                    if (poiHeading != SpeedPoi.NO_HEADING)
                        if (!MathUtils.isHeadingInside(poiHeading, vehiculeHeading, 45))
                            emptyRadar = true;

                    if (Math.abs(poi.getBearing()) > 90)
                        emptyRadar = true;

                    if (emptyRadar) {
                        // Faint style: a fill at alpha 30 plus a 1 px outline at alpha 150.
                        paint.setAlpha(30);
                        canvas.drawCircle(x, y, radarCercleRadius, paint);
                        paint.setAlpha(150);
                        paint.setStrokeWidth(1);
                        paint.setStyle(Paint.Style.STROKE);

                        canvas.drawCircle(x, y, radarCercleRadius, paint);

                        // Restores fill style, because the same Paint is reused for the next
                        // point.
                        paint.setStyle(Paint.Style.FILL);
					}else{
                        canvas.drawCircle(x, y, radarCercleRadius, paint);
                    }
                }
                ++index;

                if (index >= 20) // maximum 20 items
                    break;
            }
        }

        if (selectedPoi != null) {
            // The size uses the raw distance, while the position below adds DISTANCE_OFFSET.
            int poiRadius = getRadius(selectedPoi.getDistance());

            paint.setColor(getResources().getColor(R.color.app_action_color));
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);

            paint.setAlpha(200);

            canvas.drawCircle(getXPosition(selectedPoi.getBearing(), selectedPoi.getDistance() + DISTANCE_OFFSET),
                    getYPosition(selectedPoi.getBearing(), selectedPoi.getDistance() + DISTANCE_OFFSET),
                    poiRadius, paint);

            int x = getXPosition(selectedPoi.getBearing(), selectedPoi.getDistance() + DISTANCE_OFFSET);
            int y = getYPosition(selectedPoi.getBearing(), selectedPoi.getDistance() + DISTANCE_OFFSET);
            String speedMaxToDisplay ;

            // Limits below 30 show "!" instead of a number.
            if(selectedPoi.getPoi().getMaxSpeed() < 30)
                speedMaxToDisplay = "!";
            else speedMaxToDisplay = selectedPoi.getPoi().getMaxSpeed() + "" ;

            Rect bounds = new Rect();
            // Text is three quarters of the circle radius, so it shrinks as the selected point
            // moves away.
            paint.setTextSize(poiRadius * 3 / 4);
            paint.getTextBounds(speedMaxToDisplay, 0, speedMaxToDisplay.length(), bounds);
            paint.setColor(getResources().getColor(R.color.app_white));
            paint.setAlpha(230);

            canvas.drawText(speedMaxToDisplay, x - (bounds.width() / 2), y +(bounds.height() / 2), paint);
		}

        if (distanceToDisplay != null) {
            paint.setColor(getResources().getColor(R.color.app_action_color));

            int textSize = getHeight() / 6;

            // The label shrinks with distance: height 600 at 1000 m gives 600 / (3 + 4) ≈ 85, and
            // at 0 m gives 150.
            if (selectedPoi != null)
                textSize = (int)(getHeight() / (0.003f * selectedPoi.getDistance() + 4));

            paint.setTextSize(textSize);
            paint.setAlpha(200);

            Rect bounds = new Rect();
            paint.getTextBounds(distanceToDisplay, 0, distanceToDisplay.length(), bounds);

            int bottomMargin = 10;

            // y is the text baseline, 10 px above the bottom edge.
            canvas.drawText(distanceToDisplay, getWidth() / 2 - (bounds.width() / 2), getHeight() - bottomMargin, paint);
		}
		
        // Integer division: a 450 px wide view gives a target width of 30.
        float imageTargetWidth = getWidth() / 15;

        // The height keeps the drawable's aspect ratio: an intrinsic size of 60×80 with a target
        // of 30 gives a scale of 2 and a height of 40.
        float scale = (float) mTriangle.getIntrinsicWidth() / imageTargetWidth;

        int imgWidth = (int) imageTargetWidth;
        int imgHeight = (int) (mTriangle.getIntrinsicHeight() / scale);

        if (mTriangle != null) {

            mTriangle.setBounds(getWidth() / 2 - imgWidth / 2, getHeight() / 2 - imgHeight / 2,
                    getWidth() / 2 + imgWidth / 2, getHeight() / 2 + imgHeight / 2);
            mTriangle.setAlpha(230);

            mTriangle.draw(canvas);
        }
    }

    private int getCercleRadius() {
        // Half the shorter side, so the outermost points stay inside the view.
        int cercleRadius;

        if (getWidth() < getHeight())
            cercleRadius = getWidth() / 2;
        else
            cercleRadius = getHeight() / 2;

        return cercleRadius;
    }

    private float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }

    /**
     * Blends hue, saturation and value component by component, writing into hsvb. A proportion of
     * 0 returns a and 1 returns b; hue is blended linearly, so 350 to 10 passes through 180.
     */
    private int interpolateColor(int a, int b, float proportion) {
        float[] hsva = new float[3];
        float[] hsvb = new float[3];
        Color.colorToHSV(a, hsva);
        Color.colorToHSV(b, hsvb);

        for (int i = 0; i < 3; i++) {
            hsvb[i] = interpolate(hsva[i], hsvb[i], proportion);
        }
        return Color.HSVToColor(hsvb);
    }

    public int getMaxDistance() {
        return radarRadius;
    }

    public int getRadius(double _distance) {
        int radius;
        int maxDistance = getMaxDistance();

        // This reduces to (height/10)·e^(−5d/max): height/10 at d = 0 and about 0.7% of that at
        // max. With height 600, max 10000 and d 2000, this gives 60·e⁻¹ ≈ 22.
        radius = (int) ((getHeight() / 10) * Math.exp(5 * (maxDistance - _distance) / maxDistance) / Math.exp(5));

        return radius;
    }
	

	public int getAlpha(double _distance) {
		int alpha;
		int maxDistance = getMaxDistance();
		
		// Linear from 255 at distance 0 down to 10 at max; d = 5050 gives 121 + 10 = 131.
		// Distances beyond max give values below 10 and then negative ones.
		alpha = (int)(245 * (maxDistance - _distance) / maxDistance) + 10;

		return alpha;
	}	
	
	public int getXPosition(double _heading, double _distance) {
		int x;
        int maxDistance = getMaxDistance();

        // Turns a bearing (0 = up, clockwise) into a math angle (0 = right, counter-clockwise), so
        // bearing 90 lands to the right.
        double heading = 90 - _heading;
        // The square root spreads near points and compresses far ones; 2500 of 10000 gives 0.5.
        double distanceRatio = Math.sqrt(_distance / maxDistance);

        x = (int)(getWidth() / 2 + Math.cos((Math.PI * heading) / 180) * cercleRadius * distanceRatio);

		return x;
	}
	
	public int getYPosition(double _heading, double _distance) {
		int y;
		int maxDistance = getMaxDistance();

        double heading = 90 - _heading;
        double distanceRatio = Math.sqrt(_distance / maxDistance);

        // Subtracted because screen y grows downward, so bearing 0 lands above the centre.
        y = (int)((getHeight() / 2) - Math.sin((Math.PI * heading) / 180) * cercleRadius * distanceRatio);
		
		return y;
	}
	
	public void setList(List<RadarPoi> _listOfRadarPoi, RadarPoi _selectedPoi, int _vehiculeHeading){
		listOfRadarPoi = _listOfRadarPoi;
		selectedPoi = _selectedPoi;
		
		vehiculeHeading = _vehiculeHeading;
		
		// Sorts the caller's list in place, so the list must be non-null and its elements
		// comparable.
		Collections.sort(listOfRadarPoi);
		
		invalidate();
	}
	
	public int getRadarRadius() {
		return radarRadius;
	}

	public void setRadarRadius(int radius) {
		// Does not redraw; the new scale applies on the next onDraw.
		radarRadius = radius;
	}
	
	public String getDistanceToDisplay() {
		return distanceToDisplay;
	}

	public void setDistanceToDisplay(String distanceToDisplay) {
		// null hides the bottom label; the change shows on the next redraw.
		this.distanceToDisplay = distanceToDisplay;
	}
	
	public void setMovingTriangle(int _image_id){
		// Replaces the centre drawable and redraws straight away.
		mTriangle = this.context.getResources().getDrawable(_image_id);
		
		invalidate();
	}
}
