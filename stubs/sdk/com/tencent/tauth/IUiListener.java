/*
 * Stand-in of Tencent's QQ sign-in SDK (no registry serves it): the answer listener.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
