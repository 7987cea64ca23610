package com.nokia.mid.sound;

import java.awt.Toolkit;

/**
 * Stand-in for Nokia's Sound: the phone's speaker is a device, so play beeps once instead of
 * playing the ringtone data.
 */
public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
		Toolkit.getDefaultToolkit().beep();
	}
}
