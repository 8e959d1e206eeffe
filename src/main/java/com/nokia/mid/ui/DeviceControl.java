/*
 * Static light and vibration controls; each method returns without doing anything.
 */
package com.nokia.mid.ui;

public abstract class DeviceControl {
	public static void setLights(int ID, int level) {
	}
	
	public static void startVibra(int frequency, long duration) {
	}
	
	public static void flashLights(long duration) {
	}
	
	public static void stopVibra() {
	}
}
