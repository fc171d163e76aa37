/*
 * Draws a four-sided frame on top of the view. Each side is green when the matching flag in edges
 * is set and white otherwise. The setters copy the rectangle or edge flags into fields owned by
 * the view and request a redraw. onDraw then paints from those fields, optionally scaling the
 * frame about the view centre.
 */
package com.torrenex.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.hotvision.utility.Edges;

public class CardRectView extends View {

    private Rect frame;

    private Edges edges;

    private Paint paint;

    /**
     * Zero, the default, draws frame at its own coordinates. A positive value scales the frame's
     * size and centres it, discarding its position.
     */
    private float zoom;

    public CardRectView(Context context) {
        super(context);
        init();
    }

    public CardRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        frame = new Rect();
        edges = new Edges();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
    }

    /**
     * Does not invalidate, so the new zoom shows on the next redraw caused by another setter.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setFrame_2(int left, int top, int right, int bottom) {
        frame.set(left, top, right, bottom);
        invalidate();
    }

    public void setFrame(Rect frame) {
        this.frame.set(frame);
        invalidate();
    }

    public void setEdges(Edges edges) {
        this.edges.setEdges(edges);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int left = frame.left;
        int top = frame.top;
        int right = frame.right;
        int bottom = frame.bottom;
        // For example, a 1080x1920 view with an 800x500 frame and zoom 1.2 gives w=960 and h=600,
        // so the frame is drawn at left 60, top 660, right 1020, bottom 1260.
        if (zoom > 0) {
            int w = (int) (frame.width() * zoom);
            int h = (int) (frame.height() * zoom);
            left = (width - w) / 2;
            top = (height - h) / 2;
            bottom = top + h;
            right = left + w;
        }
        paint.setColor(edges.left ? Color.GREEN : Color.WHITE);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setColor(edges.top ? Color.GREEN : Color.WHITE);
        canvas.drawLine(left, top, right, top, paint);
        paint.setColor(edges.right ? Color.GREEN : Color.WHITE);
        canvas.drawLine(right, top, right, bottom, paint);
        paint.setColor(edges.bottom ? Color.GREEN : Color.WHITE);
        canvas.drawLine(left, bottom, right, bottom, paint);
    }
}
