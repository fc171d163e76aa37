/*
 * Draws the camera guide overlay: a shaded area around a rounded guide rectangle, a faint gradient
 * inside it, a border in the guide color, and highlight strokes on each edge the detector reports.
 * updateGuide and setCameraPreviewRect may come in either order; the gradient and clip path are
 * built only once both the guide and preview rects are known, and onDraw draws nothing until then.
 * setDetectionInfo and setCheck feed onDraw, which uses up the check flag on the frame that shows
 * it.
 */
package com.garvetor.SuperReal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.hotvision.utility.Edges;

public class GuideOverlayView extends View {

	private static final GradientDrawable.Orientation[] orientations = {GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.RIGHT_LEFT};
	private int orientationSign = 1;

	private final Paint strokePaint;
	private float cornerRadius; // 边框圆角半径
	/**
	 * Set by setCheck; when it is true and edges are known, the next onDraw uses the darker mask
	 * once and then clears it.
	 */
	private boolean checkPending;
	private int guideColor = Color.WHITE;
	private int rotation;
	private Edges edges;
	private final Paint dimPaint; // 绘制外部背景
	/**
	 * Both fill paints are black; the mask's alpha 0xBB is higher than the dim paint's 0x66, so a
	 * pending check shows a darker surround.
	 */
	private final Paint maskPaint;

	private Rect guideRect;
	private RectF guideRectF;

	private Rect previewRect; // 相机预览区域
	private Path clipPath;
	private GradientDrawable gradient;

	public GuideOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.clearShadowLayer();
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setColor(0xBB000000);

		dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dimPaint.clearShadowLayer();
		dimPaint.setStyle(Paint.Style.FILL);
		dimPaint.setColor(0x66000000);

		// 20dp in pixels; at a density of 2.625 this is 52.5px.
		cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
	}

	public void setCheck(boolean check) {
		this.checkPending = check;
	}

	public void setGuideColor(int guideColor) {
		this.guideColor = guideColor;
	}

	// 设置边框支持的边界
	public void setDetectionInfo(Edges edges) {
		// Null is ignored, so once edges are set they can only be replaced, not cleared.
		if (edges == null) {
			return;
		}
		this.edges = edges;
		invalidate();
	}

	public void setCameraPreviewRect(Rect previewRect) {
		this.previewRect = previewRect;
		// Rebuilds the gradient and clip path when the guide rect arrived first.
		if (guideRect != null) {
			updateGuide(guideRect, rotation);
		}
	}

	public void updateGuide(Rect guideRect, int rotation) {
		this.rotation = rotation;
		this.guideRect = guideRect;
		// Float copy kept for drawRoundRect in onDraw.
		guideRectF = new RectF(this.guideRect.left, this.guideRect.top, this.guideRect.right, this.guideRect.bottom);
		invalidate();

		// Rotations of 90 or 270 swap the orientation sign.
		if ((this.rotation % 180) != 0) {
			orientationSign = -1;
		} else {
			orientationSign = 1;
		}

		// The gradient and clip path need the preview rect; setCameraPreviewRect rebuilds them when
		// it comes after this call.
		if (previewRect != null) {
			// rotation / 90 modulo 4 picks the gradient direction: 90 gives index 1, LEFT_RIGHT,
			// and 450 wraps to the same. Rotation must be non-negative to keep the index in range.
			GradientDrawable.Orientation orientation = orientations[(this.rotation / 90) % orientations.length];
			gradient = new GradientDrawable(orientation, new int[]{0xFFFFFFFF, 0xFF000000});
			gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			gradient.setBounds(this.guideRect);
			gradient.setCornerRadius(cornerRadius);
			// Alpha 50 of 255 keeps the gradient faint over the preview.
			gradient.setAlpha(50);

			// Area between the preview bounds and the guide frame
			clipPath = new Path();
			// The outer path runs clockwise and the inner one counterclockwise, so under the
			// default nonzero winding fill the guide area cancels out and filling the path shades
			// only the ring between the preview bounds and the guide frame.
			clipPath.addRoundRect(new RectF(previewRect), cornerRadius, cornerRadius, Path.Direction.CW);
			clipPath.addRoundRect(new RectF(this.guideRect), cornerRadius, cornerRadius, Path.Direction.CCW);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (guideRect == null) {
			return;
		}
		// Without a preview rect there are no gradient and clip path to draw.
		if (previewRect == null) {
			return;
		}

		// When both rects are set, gradient and clipPath exist, because whichever setter came last
		// ran the building branch of updateGuide.
		canvas.save();
		gradient.draw(canvas);

		// draw rect
		if (edges != null && checkPending) {
			canvas.drawPath(clipPath, maskPaint);
			// Cleared so the darker mask shows for a single frame; the next redraw falls back to
			// the dim paint unless setCheck(true) is called again.
			checkPending = false;
		} else {
			canvas.drawPath(clipPath, dimPaint);
		}

		// draw border
		strokePaint.clearShadowLayer();
		strokePaint.setStrokeWidth(4F);
		strokePaint.setColor(guideColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		// The border is a 4px stroke centered on the guide rect's edge.
		canvas.drawRoundRect(guideRectF, cornerRadius, cornerRadius, strokePaint);

		strokePaint.clearShadowLayer();
		// The edge highlights reuse the stroke settings, with a fixed color in place of
		// guideColor.
		strokePaint.setColor(Color.parseColor("#24b482"));
		if (edges != null) {
			// Angles run clockwise from 3 o'clock. Each edge draws its straight part plus the 45°
			// half of each adjacent corner arc that faces it, e.g. top takes 225–270 at top-left
			// and 270–315 at top-right, so all four edges together close every corner.
			if (edges.top) {
				// 画边框线
				canvas.drawLine(guideRect.left + cornerRadius, guideRect.top, guideRect.right - cornerRadius, guideRect.top, strokePaint);
				// 左上图形
				canvas.drawArc(toRectF(guideRect.left, guideRect.top, guideRect.left + (int) cornerRadius * 2, guideRect.top + (int) cornerRadius * 2), 225, 45, false,
						strokePaint);
				// 右上图形
				canvas.drawArc(toRectF(guideRect.right - (int) cornerRadius * 2, guideRect.top, guideRect.right, guideRect.top + (int) cornerRadius * 2), 270, 45, false,
						strokePaint);
			}
			// Corner boxes span (int) cornerRadius * 2; the cast happens first, so a 52.5px radius
			// gives 104, not 105.
			if (edges.bottom) {
				// 下边框
				canvas.drawLine(guideRect.left + cornerRadius, guideRect.bottom, guideRect.right - cornerRadius, guideRect.bottom, strokePaint);
				// 左下图形
				canvas.drawArc(
						toRectF(guideRect.left, guideRect.bottom - (int) cornerRadius * 2, guideRect.left + (int) cornerRadius * 2, guideRect.bottom),
						90, 45, false, strokePaint);
				// 右下图形
				canvas.drawArc(
						toRectF(guideRect.right - (int) cornerRadius * 2, guideRect.bottom - (int) cornerRadius * 2, guideRect.right, guideRect.bottom),
						45, 45, false, strokePaint);
			}
			if (edges.left) {
				// 左边框
				// 边框线
				canvas.drawLine(guideRect.left, guideRect.top + cornerRadius, guideRect.left, guideRect.bottom - cornerRadius, strokePaint);
				// 左上图形
				canvas.drawArc(toRectF(guideRect.left, guideRect.top, guideRect.left + (int) cornerRadius * 2, guideRect.top + (int) cornerRadius * 2), 180, 45, false,
						strokePaint);
				// 左下图形
				canvas.drawArc(
						toRectF(guideRect.left, guideRect.bottom - (int) cornerRadius * 2, guideRect.left + (int) cornerRadius * 2, guideRect.bottom),
						135, 45, false, strokePaint);
			}
			if (edges.right) {
				// 右边框
				canvas.drawLine(guideRect.right, guideRect.top + cornerRadius, guideRect.right, guideRect.bottom - cornerRadius, strokePaint);
				// 右上图形
				canvas.drawArc(toRectF(guideRect.right - (int) cornerRadius * 2, guideRect.top, guideRect.right, guideRect.top + (int) cornerRadius * 2), 315, 45, false,
						strokePaint);
				// 右下图形
				canvas.drawArc(
						toRectF(guideRect.right - (int) cornerRadius * 2, guideRect.bottom - (int) cornerRadius * 2, guideRect.right, guideRect.bottom),
						0, 45, false, strokePaint);
			}
		}

		canvas.restore();
	}

	/**
	 * Builds a float rect from int corners for drawArc.
	 */
	private RectF toRectF(int left, int top, int right, int bottom) {
		RectF rectF = new RectF();
		rectF.left = left;
		rectF.top = top;
		rectF.right = right;
		rectF.bottom = bottom;
		return rectF;
	}
}
