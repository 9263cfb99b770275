/*
 * Touch handler that turns gestures on an ImageZoomView into ZoomState changes, then notifies the
 * state's observers so the view redraws. It keeps the last finger position and the two-finger
 * spacing between events. The view passed in must be an ImageZoomView, and setZoomState must run
 * before any move.
 */
package com.dalraren.mldp.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * 一个手指拖动平移，两个手指分开或合拢缩放
 */
public class SimpleZoomListener implements View.OnTouchListener {
	private ZoomState state;
	private float lastX, lastY;
	private float lastSpacing;

	public void setZoomState(ZoomState state) {
		this.state = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpacing = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 抬起一个手指后，从留下的手指继续平移
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float spacing = spacing(event);
				if (lastSpacing > 0 && spacing > 0) {
					// Scales zoom by the spacing ratio: 100 px grown to 150 px turns zoom 2 into
					// 3. A zero spacing is skipped rather than divided by.
					state.setZoom(state.getZoom() * spacing / lastSpacing);
				}
				lastSpacing = spacing;
			} else {
				// Expresses the move as a fraction of the fitted image; dividing by zoom below
				// keeps the image under the finger: 250 px over a 500 px fitted width at zoom 2
				// shifts pan by 0.25.
				float dx = (event.getX() - lastX) / ((ImageZoomView) v).getFitWidth();
				float dy = (event.getY() - lastY) / ((ImageZoomView) v).getFitHeight();
				// 手指向右拖，图片跟着向右，视图中心对应的图片位置向左
				state.setPanX(state.getPanX() - dx / state.getZoom());
				state.setPanY(state.getPanY() - dy / state.getZoom());
				lastX = event.getX();
				lastY = event.getY();
			}
			// Only setters that changed a value mark the state, so this redraws only after a real
			// change.
			state.notifyObservers();
			break;
		default:
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
