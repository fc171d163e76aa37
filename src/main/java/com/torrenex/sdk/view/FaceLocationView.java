/*
 * Overlays a detected face on the camera preview. It draws corner brackets for the face rectangle
 * and a cross for each of two points. Callers set the sample size and orientation once through
 * setSample, then push each detection through updateLocation, which redraws only when something
 * changed. onDraw maps sample coordinates to the screen with Utils.rotateRect and rotatePoint. It
 * then scales them so that the sample's height spans the view width and the sample's width spans
 * the view height.
 */
package com.torrenex.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.torrenex.sdk.util.Utils;
import com.hotvision.utility.Size;

public class FaceLocationView extends View {

    private static final int STROKE_WIDTH = 3;

    /**
     * Length of each bracket arm, converted from 25 dp in init.
     */
    private float rectPX;
    /**
     * Half-length of each cross arm, converted from 10 dp in init.
     */
    private float pointPX;

    private Size size;
    private int orientation;
    private Rect rect;
    private Point left;
    private Point right;

    private Paint paint;

    public FaceLocationView(Context context) {
        super(context);
        init();
    }

    public FaceLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaceLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        rect = new Rect();
        left = new Point();
        right = new Point();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 6 px, twice STROKE_WIDTH.
        paint.setStrokeWidth(STROKE_WIDTH << 1);
        rectPX = dp2px(25);
        pointPX = dp2px(10);
    }

    /**
     * Does not invalidate; nothing is drawn until size is set.
     */
    public void setSample(Size size, int orientation) {
        this.size = size;
        this.orientation = orientation;
    }

    public void updateLocation(Rect rect, Point left, Point right) {
        // The values are copied into the view's own objects, so later changes by the caller to
        // rect, left or right do not move the overlay.
        if (!rect.equals(this.rect) || !left.equals(this.left) || !right.equals(this.right)) {
            this.rect.set(rect);
            this.left.set(left.x, left.y);
            this.right.set(right.x, right.y);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(size == null)
            return;

        // Axes are swapped for the rotated sample. For example, a 1080x1920 view over a 640x480
        // sample gives rateWidth 1080/480 = 2.25 and rateHeight 1920/640 = 3.
        float rateWidth = 1.0f * getWidth() / size.height;
        float rateHeight = 1.0f * getHeight() / size.width;
        // Each corner gets one horizontal and one vertical arm of rectPX. The vertical arm starts
        // 2 px beyond the corner, outside the rectangle.
        if (!rect.isEmpty()) {
            Rect rect = Utils.rotateRect(this.rect, size.width, size.height, orientation);
            float left = rect.left * rateWidth;//x轴的坐标
            float top = rect.top * rateHeight;//y轴的坐标
            float right = rect.right * rateWidth;//x轴的坐标
            float bottom = rect.bottom * rateHeight;//y轴的坐标。
            canvas.drawLine(left, top, left + rectPX, top, paint);
            canvas.drawLine(left, top - 2, left, top + rectPX, paint);

            canvas.drawLine(right, top, right - rectPX, top, paint);
            canvas.drawLine(right, top - 2, right, top + rectPX, paint);

            canvas.drawLine(left, bottom, left + rectPX, bottom, paint);
            canvas.drawLine(left, bottom + 2, left, bottom - rectPX, paint);

            canvas.drawLine(right, bottom, right - rectPX, bottom, paint);
            canvas.drawLine(right, bottom + 2, right, bottom - rectPX, paint);
        }
        // A point with a zero or negative coordinate counts as absent and is not drawn.
        if (this.left.x > 0 && this.left.y > 0) {
            Point point = Utils.rotatePoint(this.left, size.width, size.height, orientation);
            float x = point.x * rateWidth;
            float y = point.y * rateHeight;
            canvas.drawLine(x - pointPX, y, x + pointPX, y, paint);
            canvas.drawLine(x, y - pointPX, x, y + pointPX, paint);
        }
        if (this.right.x > 0 && this.right.y > 0) {
            Point point = Utils.rotatePoint(this.right, size.width, size.height, orientation);
            float x = point.x * rateWidth;
            float y = point.y * rateHeight;
            canvas.drawLine(x - pointPX, y, x + pointPX, y, paint);
            canvas.drawLine(x, y - pointPX, x, y + pointPX, paint);
        }
    }

    /**
     * Converts using the display density and truncates the result to an int.
     */
    private int dp2px(int dpVal) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpVal,
                getResources().getDisplayMetrics());
    }
}
