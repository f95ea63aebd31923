/*
 * Persistable holder of one on/off flag, which stays false until it is set.
 */
package com.zaltatro.framework.net;

import com.zaltatro.framework.component.base.Persistable;

/**
 * 类描述：设置-》开关
 */
public class ToggleState implements Persistable{

	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
