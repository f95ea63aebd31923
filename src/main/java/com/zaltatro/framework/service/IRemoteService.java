/*
 * Contract for passing a URI call with a listener, and for querying state.
 */
package com.zaltatro.framework.service;

import com.zaltatro.download.IDataListener;

/**
 * 类描述：远程服务接口
 */
public interface IRemoteService {

	boolean invoke(String uri, String data, IDataListener dataLister);

	int queryState(String uri);

}
