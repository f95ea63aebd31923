/*
 * Static holder for the bound remote service. A connection callback stores the binder when it
 * implements IRemoteService and clears it on disconnect, and state queries go through the binder
 * only while it is set. Connections are tracked per context, so unbinding one context keeps the
 * remote until no connection remains.
 */
package com.zaltatro.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

/**
 * 类描述：对服务的封装
 */
public class ServiceBridge {
	
	private static IRemoteService remote;
	
	private static HashMap<Context,RemoteConnection> connections = new HashMap<Context,ServiceBridge.RemoteConnection>();

	public static void setRemote(IRemoteService remote) {
		ServiceBridge.remote = remote;
	}

	public static void unbind(BoundContext holder) {
		if (holder != null) {
			ContextWrapper context = holder.context;
			RemoteConnection connection = connections.remove(context);
			if(connection != null){
				context.unbindService(connection);
				if(connections.isEmpty()){
					remote = null;
				}
			}
		}
	}	
	
	private static boolean isBound(){
		return remote != null;
	}
	
	public static int queryState(String url){
		// Gives 0 when no remote service is held.
		return isBound() ? remote.queryState(url) : 0; 
	}	
	

	private static class RemoteConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A binder of any other type leaves the stored remote unchanged.
			if (service instanceof IRemoteService) {
				setRemote((IRemoteService) service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			setRemote(null);

		}

	}
	
	public static class BoundContext {
		ContextWrapper context;

	}	
	
}
