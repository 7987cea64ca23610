package com.bsg.nokia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Full-screen canvas that a game reports to its start through commandListener.
 */
public abstract class BSCanvas extends Canvas
{
	//Signals handed to commandListener
	public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
	public static final Command DISPLAY_CANVAS = new Command("Game", Command.SCREEN, 1);
	public static final Command LEVEL_ENDED = new Command("Level ended", Command.SCREEN, 1);
	public static final Command GAME_ENDED = new Command("Game ended", Command.SCREEN, 1);

	public String[] langT;						//String table, filled by the start
	public CommandListener commandListener;
	public boolean paused;

	public BSCanvas()
	{
		setFullScreenMode(true);
	}

	public void vibrate(int freq, int duration)
	{
		DeviceControl.startVibra(freq, duration);
	}

	public static void playSound(Sound sound)
	{
		sound.play(1);
	}
}
