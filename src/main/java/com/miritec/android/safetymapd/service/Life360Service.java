/*
 * Subclass of the shared Life360Service that adds no behaviour of its own.
 */
package com.miritec.android.safetymapd.service;

public class Life360Service extends com.miritec.android.safetymap.service.Life360Service {

	public Life360Service() {
		super();
	}
	
}
