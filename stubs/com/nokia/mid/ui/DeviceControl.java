package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DeviceControl: the host has no vibration motor, so nothing happens.
 */
public class DeviceControl
{
	public static void startVibra(int freq, long duration)
	{
	}
}
