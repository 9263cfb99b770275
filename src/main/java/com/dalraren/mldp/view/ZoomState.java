/*
 * Observable holder of zoom and pan. Each setter marks the state changed only when the value
 * differs, and observers hear nothing until a caller invokes notifyObservers, as
 * SimpleZoomListener does after each move.
 */
package com.dalraren.mldp.view;

import java.util.Observable;

/**
 * 查看图片的缩放和平移状态；pan为图片在视图中心处的相对位置（0.5为居中）
 */
public class ZoomState extends Observable {
	private float zoom = 1f;
	private float panX = 0.5f;
	private float panY = 0.5f;

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		if (this.zoom != zoom) {
			this.zoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return panX;
	}

	public void setPanX(float panX) {
		if (this.panX != panX) {
			this.panX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return panY;
	}

	public void setPanY(float panY) {
		if (this.panY != panY) {
			this.panY = panY;
			setChanged();
		}
	}
}
