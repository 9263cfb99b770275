/*
 * Stand-in of Trinea's android-common library (no registry serves it): why an image could not
 * be had.
 */
package cn.trinea.android.common.entity;

public class FailedReason {
	public final Throwable cause;

	public FailedReason(Throwable cause) {
		this.cause = cause;
	}
}
