/*
 * Stand-in of Baidu's location SDK (no registry serves it): the listener the app registers.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
