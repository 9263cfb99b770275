/*
 * Draws a bitmap at the zoom and pan of a ZoomState it observes, and redraws whenever that state
 * notifies. At zoom 1 the whole image fits the view, and pan gives the image point, as a fraction
 * of the image's size, that is shown at the view's centre. onDraw maps the view back to a source
 * rectangle clipped to the image, while getFitWidth and getFitHeight let SimpleZoomListener turn
 * finger movement into pan.
 */
package com.dalraren.mldp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * 按ZoomState的缩放和平移绘制图片；缩放为1时整张图片适应视图
 */
public class ImageZoomView extends View implements Observer {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect rectSrc = new Rect();
	private final Rect rectDst = new Rect();
	private Bitmap bitmap;
	private ZoomState state;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	/**
	 * Detaches from the old state so only the current one triggers redraws; state must not be
	 * null.
	 */
	public void setZoomState(ZoomState state) {
		if (this.state != null) {
			this.state.deleteObserver(this);
		}
		this.state = state;
		state.addObserver(this);
		invalidate();
	}

	/** 缩放为1时图片在视图中显示的宽和高（拖动时把手指移动换算为平移） */
	public float getFitWidth() {
		return bitmap == null ? getWidth() : bitmap.getWidth() / fit();
	}

	public float getFitHeight() {
		return bitmap == null ? getHeight() : bitmap.getHeight() / fit();
	}

	// 缩放为1时图片适应视图，此时每个视图像素对应的图片像素数
	private float fit() {
		// The larger ratio wins, so both sides fit: a 2000x1000 image in a 500x500 view gives
		// max(4, 2) = 4, a fitted size of 500x250.
		return Math.max((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight());
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || state == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int viewW = getWidth(), viewH = getHeight();
		int bmpW = bitmap.getWidth(), bmpH = bitmap.getHeight();
		float fit = fit();
		// Image pixels per view pixel: fit 4 at zoom 2 gives 2.
		float perPixel = fit / state.getZoom();
		float centerX = state.getPanX() * bmpW, centerY = state.getPanY() * bmpH;
		// Image area around the pan point that fills the view: a view 500 wide, perPixel 2 and pan
		// 0.5 of 2000 give left 500, right 1500.
		rectSrc.set(Math.round(centerX - viewW * perPixel / 2), Math.round(centerY - viewH * perPixel / 2),
				Math.round(centerX + viewW * perPixel / 2), Math.round(centerY + viewH * perPixel / 2));
		rectDst.set(0, 0, viewW, viewH);
		// 图片外的部分不画
		if (rectSrc.left < 0) {
			// Moves the destination edge in by the cut-off part in view pixels: a left of -100 at
			// perPixel 2 starts drawing 50 px in.
			rectDst.left += Math.round(-rectSrc.left / perPixel);
			rectSrc.left = 0;
		}
		if (rectSrc.right > bmpW) {
			rectDst.right -= Math.round((rectSrc.right - bmpW) / perPixel);
			rectSrc.right = bmpW;
		}
		if (rectSrc.top < 0) {
			rectDst.top += Math.round(-rectSrc.top / perPixel);
			rectSrc.top = 0;
		}
		if (rectSrc.bottom > bmpH) {
			rectDst.bottom -= Math.round((rectSrc.bottom - bmpH) / perPixel);
			rectSrc.bottom = bmpH;
		}
		canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);
	}
}
