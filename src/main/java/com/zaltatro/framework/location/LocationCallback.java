/*
 * Listener for location fixes, given both a LocationData summary and the raw Baidu result.
 */
package com.zaltatro.framework.location;

import com.baidu.location.BDLocation;

public interface LocationCallback {

	public void onLocationData(LocationData data);

	public void onBaiduLocation(BDLocation data);
}
