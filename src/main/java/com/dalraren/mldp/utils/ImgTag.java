/*
 * Plain holder for image-loading settings: real and zoomed URIs, target size, a default resource
 * id, and head and circle flags with a user id.
 */
package com.dalraren.mldp.utils;

public class ImgTag {
	public String imgZoomUri;
	public String imgRealUri;
	public int width;
	public int height;
	public int defaultId;
	public boolean isHead;
	public String userId;
	public boolean isCircle;

	/**
	 * The constructor takes the real URI first and the zoomed URI second, the reverse of the field
	 * order.
	 */
	public ImgTag(String imgRealUri,String imgZoomUri, int width, int height, int defaultId,
			boolean isHead, String userId, boolean isCircle) {
		super();
		this.imgZoomUri = imgZoomUri;
		this.imgRealUri=imgRealUri;
		this.width = width;
		this.height = height;
		this.defaultId = defaultId;
		this.isHead = isHead;
		this.userId = userId;
		this.isCircle = isCircle;
	}

	@Override
	public String toString() {
		return "ImgTag [imgZoomUri=" + imgZoomUri + ", width=" + width
				+ ", height=" + height + ", defaultId=" + defaultId
				+ ", isHead=" + isHead + ", userId=" + userId + ", imgRealUri="
				+ imgRealUri + "]";
	}

}
