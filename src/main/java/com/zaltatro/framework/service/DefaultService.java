/*
 * Concrete service that gives ServiceBase a store backed by TaskDatabase and a network config that
 * reads the device's connection state.
 */
package com.zaltatro.framework.service;

import com.zaltatro.download.IDataStore;
import com.zaltatro.download.INetworkConfig;

public class DefaultService extends ServiceBase {

	@Override
	protected IDataStore createStore() {
		return new DownloadDataStore();
	}

	@Override
	protected INetworkConfig createNetworkConfig() {
		return new NetworkConfig();
	}

}
