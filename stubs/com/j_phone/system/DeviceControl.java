/*
 * Stand-in for the handset's device API, which no registry serves: only what ThreeMarks calls.
 * No direction key is ever held, so the key codes and game actions decide.
 */
package com.j_phone.system;

public class DeviceControl {
	private static final DeviceControl device = new DeviceControl();

	public static DeviceControl getDefaultDeviceControl() {
		return device;
	}

	public int getDeviceState(int kind) {
		return 0;
	}
}
