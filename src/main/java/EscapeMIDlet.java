/*
 * Runs the game as a MIDlet by wiring one EscapeCanvas to a menu List built from the canvas's
 * string table, with this class as the command listener for both. The canvas reports what happens
 * through the four BSCanvas signal commands, and commandAction answers each one by switching
 * screens, pausing, advancing a level or showing the menu. Menu entries save and load a single
 * record in the "save" record store.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class EscapeMIDlet extends MIDlet implements CommandListener
{
	private Display display;
	private EscapeCanvas canvas;
	/**
	 * A non-interactive gauge running from 0 to 10. It is passed to every canvas call that starts,
	 * advances, saves or loads a level.
	 */
	private Gauge progress = new Gauge(null, false, 10, 0);
	private List menu;
	/**
	 * startApp can run again after pauseApp, and this flag keeps a resume from restarting level 0.
	 */
	private boolean started;

	public EscapeMIDlet()
	{
		display = Display.getDisplay(this);
		canvas = new EscapeCanvas();
		canvas.display = display;
		canvas.commandListener = this;
		canvas.langT = new String[]{"Escape", "Next Level", "End Game", "Level complete", "Level ",
				"All levels done!", "Paused", "Continue", "New Game", "Save Game", "Load Game", "Exit"};
		canvas.createCommands();
		menu = new List(canvas.langT[0], List.IMPLICIT);
		// Entries from index 7 onward become the menu, so list positions follow the switch below:
		// Continue 0, New Game 1, Save Game 2, Load Game 3, Exit 4.
		for (int i = 7; i < canvas.langT.length; i++)
		{
			menu.append(canvas.langT[i], null);
		}
		menu.setCommandListener(this);
	}

	protected void startApp()
	{
		if (!started)
		{
			started = true;
			canvas.startGame(0, progress);
		}
	}

	protected void pauseApp()
	{
		// Only the flag changes here, so the canvas stays the current screen.
		canvas.paused = true;
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == EscapeCanvas.DISPLAY_CANVAS)
		{
			canvas.paused = false;
			display.setCurrent(canvas);
		}
		else if (c == EscapeCanvas.DISPLAY_MENU)
		{
			canvas.paused = true;
			display.setCurrent(menu);
		}
		else if (c == EscapeCanvas.LEVEL_ENDED)
		{
			canvas.nextLevel(progress);
		}
		else if (c == EscapeCanvas.GAME_ENDED)
		{
			display.setCurrent(menu);
		}
		else if (c == List.SELECT_COMMAND)
		{
			switch (menu.getSelectedIndex())
			{
				case 0://Continue
					// Reuses the DISPLAY_CANVAS branch, so Continue also clears paused.
					commandAction(EscapeCanvas.DISPLAY_CANVAS, s);
					break;
				case 1://New Game
					canvas.startGame(0, progress);
					break;
				case 2://Save Game: the one record of the store
					try
					{
						byte[] data = canvas.saveGame(progress);
						RecordStore store = RecordStore.openRecordStore("save", true);
						// Record IDs in a new store start at 1, so the first save adds record 1
						// and every later save overwrites it.
						if (store.getNumRecords() == 0)
						{
							store.addRecord(data, 0, data.length);
						}
						else
						{
							store.setRecord(1, data, 0, data.length);
						}
						store.closeRecordStore();
						// The game returns to the canvas only after a save succeeds; any exception
						// leaves the menu showing.
						commandAction(EscapeCanvas.DISPLAY_CANVAS, s);
					}
					catch (Exception E)
					{
					}
					break;
				case 3://Load Game: stays on the menu when nothing is saved
					try
					{
						// Opening without create throws when nothing has been saved, and the empty
						// catch keeps the menu on screen.
						RecordStore store = RecordStore.openRecordStore("save", false);
						byte[] data = store.getRecord(1);
						store.closeRecordStore();
						canvas.loadGame(data, progress);
					}
					catch (Exception E)
					{
					}
					break;
				default://Exit
					notifyDestroyed();
			}
		}
	}
}
