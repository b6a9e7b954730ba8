package com.brilanex.app_sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Outlines the crop area of the frame over the camera preview; markerView is the view laid at
 * that area.
 */
public class CropMarkerView extends View {
    public Rect cropRect;
    public View markerView;
    public final Paint paint = new Paint();

    public CropMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.YELLOW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cropRect != null) {
            canvas.drawRect(cropRect, paint);
        }
    }
}
