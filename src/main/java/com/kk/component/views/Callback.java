/*
 * A single-method listener; implementers put their action in onTrigger.
 */
package com.kk.component.views;

public interface Callback {
	
	void onTrigger();

}
