package com.zaltatro.framework.component.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class BaseService extends Service {

	/**
	 * Returning null means clients cannot bind, unless a subclass overrides this.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
