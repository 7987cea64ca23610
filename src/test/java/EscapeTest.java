/*
 * Launches EscapeMIDlet headless in MicroEmulator on a 128 by 128 device with in-memory record
 * stores, then drives it like a player. Tests send menu and canvas commands straight to the MIDlet
 * and send key events to the canvas. They read and write private canvas fields through reflection.
 * The game changes state asynchronously, so every check waits for its condition through await.
 * Static fields hold the one running MIDlet, and most tests begin with newGame or play so that
 * they do not depend on earlier tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs EscapeMIDlet in MicroEmulator and plays the shipped levels as a player does.
 */
public class EscapeTest
{
	/**
	 * These indices match the order of the MIDlet's menu list; Exit, at 4, is never chosen.
	 */
	private static final int CONTINUE = 0, NEW_GAME = 1, SAVE = 2, LOAD = 3;
	private static EscapeMIDlet midlet;
	private static Display display;
	private static EscapeCanvas canvas;
	/**
	 * Captured before any test runs, so startsOnLevelOne sees the launch state whatever order the
	 * tests run in.
	 */
	private static Displayable startScreen;
	private static int startLevel;

	@BeforeClass
	public static void start() throws Exception
	{
		// The system class loader lets the cast of the running MIDlet to EscapeMIDlet succeed, and
		// memory RMS keeps saves out of the file system.
		Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "128", "128", "EscapeMIDlet"});
		// Waits until the MIDlet exists and has set its first screen.
		await(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		midlet = (EscapeMIDlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		startScreen = display.getCurrent();
		canvas = (EscapeCanvas) startScreen;
		startLevel = canvas.Level;
	}

	private interface Condition
	{
		boolean holds() throws Exception;
	}

	private static void await(Condition condition) throws Exception
	{
		// Polls up to 1000 times at 10 ms each, roughly ten seconds, before failing with "timed
		// out".
		for (int i = 0; !condition.holds(); i++)
		{
			assertTrue("timed out", i < 1000);
			Thread.sleep(10);
		}
	}

	private static Field field(String name) throws Exception
	{
		Field field = EscapeCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(String name) throws Exception
	{
		return field(name).get(canvas);
	}

	private static void set(String name, Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	private static int[] position() throws Exception
	{
		// Positions are in pixels, 12 per tile, indexed by whichever user is present.
		return ((int[][]) get("UserLocations"))[(Integer) get("presentUser")];
	}

	private static boolean[] flags() throws Exception
	{
		return (boolean[]) get("LevelFlags");
	}

	private static byte tile(int x, int y) throws Exception
	{
		// The map is indexed row first.
		return ((byte[][]) get("map"))[y][x];
	}

	private static void choose(int entry) throws Exception
	{
		// Opens the menu only when another screen is showing, then selects the entry as an
		// implicit List selection would.
		if (!(display.getCurrent() instanceof List))
		{
			midlet.commandAction(EscapeCanvas.DISPLAY_MENU, display.getCurrent());
		}
		await(() -> display.getCurrent() instanceof List);
		List menu = (List) display.getCurrent();
		menu.setSelectedIndex(entry, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
	}

	private static void newGame() throws Exception
	{
		choose(NEW_GAME);
		await(() -> display.getCurrent() == canvas && !canvas.paused);
	}

	//Goes to level n the way the Next Level command does: from another screen
	private static void play(int n) throws Exception
	{
		midlet.commandAction(EscapeCanvas.DISPLAY_MENU, canvas);
		await(() -> display.getCurrent() instanceof List);
		// nextLevel advances from Level, so setting n - 1 lands on n; for example, play(10) sets 9
		// and waits for 10.
		canvas.Level = n - 1;
		midlet.commandAction(EscapeCanvas.LEVEL_ENDED, canvas);
		await(() -> display.getCurrent() == canvas && canvas.Level == n);
	}

	//Holds a key until the present user stands on tile x,y
	private static void walk(int key, int x, int y) throws Exception
	{
		canvas.keyPressed(key);
		// walk(KEY_NUM6, 4, 1) waits for pixel 48,12; the key is released only on arrival, so the
		// user stops on that tile.
		await(() -> position()[0] == x * 12 && position()[1] == y * 12);
		canvas.keyReleased(key);
	}

	//Moves the present user, who stands on x 1, off its start tile
	private static void leaveStart() throws Exception
	{
		canvas.keyPressed(Canvas.KEY_NUM6);
		// Anything past pixel 12 means the user has left tile x 1.
		await(() -> position()[0] > 12);
		canvas.keyReleased(Canvas.KEY_NUM6);
	}

	//Walks a user of level 0, once it is the present one, through the open door, over the pad and out
	private static void escape(int user) throws Exception
	{
		// Sends the user right to tile 6,1, then down until it leaves the board.
		await(() -> (Integer) get("presentUser") == user);
		walk(Canvas.KEY_NUM6, 6, 1);
		canvas.keyPressed(Canvas.KEY_NUM8);
		await(() -> !((boolean[]) get("UserOnBoard"))[user]);
		canvas.keyReleased(Canvas.KEY_NUM8);
	}

	private static Form levelEnded() throws Exception
	{
		await(() -> display.getCurrent() instanceof Form);
		return (Form) display.getCurrent();
	}

	private static void press(Form form, String label) throws Exception
	{
		// Reads the form's first command through a non-public method and checks its label. It then
		// hands the command straight to the canvas's commandAction.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Command command = (Command) ((Vector) getCommands.invoke(form)).elementAt(0);
		assertEquals(label, command.getLabel());
		canvas.commandAction(command, form);
	}

	@Test
	public void startsOnLevelOne()
	{
		assertSame(canvas, startScreen);
		assertEquals(0, startLevel);
	}

	@Test
	public void movesStopsOnReleaseAndAtWalls() throws Exception
	{
		newGame();
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		byte frame = ((byte[]) get("UserFrames"))[0];
		// Waiting for the frame to change and then return covers one whole animation cycle. During
		// that cycle y stays at 12 because the user cannot move up.
		await(() -> ((byte[]) get("UserFrames"))[0] != frame);
		await(() -> ((byte[]) get("UserFrames"))[0] == frame);
		canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
		assertEquals(12, position()[1]);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		await(() -> position()[0] > 12);
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(4, get("MovementDirection"));
		assertEquals(12, position()[1]);
	}

	@Test
	public void keyOneChangesUser() throws Exception
	{
		newGame();
		// Key 1 switches to user 1 at once, standing on pixel x 24.
		canvas.keyPressed(Canvas.KEY_NUM1);
		assertEquals(1, get("presentUser"));
		assertEquals(24, position()[0]);
	}

	@Test
	public void switchTogglesItsFlagAndTheDoorFollows() throws Exception
	{
		newGame();
		// Away from the switch, key 5 leaves flag 0 clear; on tile 4,1 it sets the flag and the
		// door tile at 5,1 changes.
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertFalse(flags()[0]);
		walk(Canvas.KEY_NUM6, 4, 1);
		assertEquals(5, tile(5, 1));
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertTrue(flags()[0]);
		assertEquals(1, tile(5, 1));
		assertEquals(7, tile(4, 2));
		// Reaching 6,1 shows that the changed tile at 5,1 can be crossed.
		walk(Canvas.KEY_NUM6, 6, 1);
	}

	@Test
	public void padAppliesOnce() throws Exception
	{
		newGame();
		walk(Canvas.KEY_NUM6, 4, 1);
		canvas.keyPressed(Canvas.KEY_NUM5);
		escape(0);
		assertTrue(flags()[1]);
		assertEquals(3, tile(6, 3));
		assertEquals(1, tile(6, 4));
		// A second user crossing the pad leaves flag 1 set rather than toggling it back.
		escape(1);
		assertTrue(flags()[1]);
	}

	@Test
	public void allUsersLeaveThenNextLevel() throws Exception
	{
		newGame();
		walk(Canvas.KEY_NUM6, 4, 1);
		canvas.keyPressed(Canvas.KEY_NUM5);
		// The canvas stays current until the fourth user has left.
		for (int i = 0; i < 4; i++)
		{
			assertSame(canvas, display.getCurrent());
			escape(i);
		}
		Form form = levelEnded();
		// The label shows Level plus one.
		assertEquals("Level 1", ((StringItem) form.get(0)).getText());
		press(form, "Next Level");
		await(() -> display.getCurrent() == canvas);
		assertEquals(1, canvas.Level);
		assertEquals(0, get("presentUser"));
	}

	@Test
	public void lastLevelEndsTheGame() throws Exception
	{
		play(10);
		// On level 10 one step right ends the level, and the form offers End Game instead of Next
		// Level.
		canvas.keyPressed(Canvas.KEY_NUM6);
		Form form = levelEnded();
		canvas.keyReleased(Canvas.KEY_NUM6);
		assertEquals(2, form.size());
		press(form, "End Game");
		await(() -> display.getCurrent() instanceof List);
	}

	@Test
	public void menuPausesAndContinueResumes() throws Exception
	{
		newGame();
		// Raw key code -7 opens the menu and pauses the canvas.
		canvas.keyPressed(-7);
		await(() -> display.getCurrent() instanceof List);
		assertTrue(canvas.paused);
		choose(CONTINUE);
		await(() -> display.getCurrent() == canvas);
		assertFalse(canvas.paused);
		leaveStart();
	}

	@Test
	public void newGameRestartsLevelOne() throws Exception
	{
		play(1);
		leaveStart();
		newGame();
		assertEquals(0, canvas.Level);
		assertEquals(12, position()[0]);
	}

	@Test
	public void saveThenLoadRestartsThatLevel() throws Exception
	{
		try
		{
			// Deletes any earlier save so the first Load finds nothing; the exception when no
			// store exists is ignored.
			RecordStore.deleteRecordStore("save");
		}
		catch (Exception e)
		{
		}
		newGame();
		choose(LOAD);
		boolean[] handled = new boolean[1];
		// The serial call runs after the queued Load, so a List still showing means nothing was
		// loaded.
		display.callSerially(() -> handled[0] = true);
		await(() -> handled[0]);
		assertTrue(display.getCurrent() instanceof List);
		play(3);
		leaveStart();
		choose(SAVE);
		await(() -> display.getCurrent() == canvas);
		newGame();
		choose(LOAD);
		await(() -> display.getCurrent() == canvas && canvas.Level == 3);
		// The save was made after leaving the start, yet loading returns the user to x 12.
		assertEquals(12, position()[0]);
	}

	@Test
	public void padRequirementsGateItsOperators() throws Exception
	{
		newGame();
		Object pad = ((Vector) get("FloorTiles")).elementAt(0);
		Field operators = pad.getClass().getField("Flags"), requirements = pad.getClass().getField("FlagRequirements");
		operators.setAccessible(true);
		requirements.setAccessible(true);
		operators.set(pad, new byte[]{1, 34, 67});
		// The first call fails because flag 0 is clear, and the second fails because flag 3 is
		// set. Only the third call meets {0, 32 + 3}, and it leaves flags 1 and 2 set and flag 3
		// clear.
		requirements.set(pad, new byte[]{0, 32 + 3});
		set("LevelFlags", new boolean[]{false, false, false, true});
		canvas.ActivatePad(6, 3);
		assertFalse(flags()[1]);
		flags()[0] = true;
		canvas.ActivatePad(6, 3);
		assertFalse(flags()[1]);
		flags()[3] = false;
		canvas.ActivatePad(6, 3);
		assertTrue(flags()[1] && flags()[2] && !flags()[3]);
		flags()[3] = true;
		// With no requirements the pad always applies, so flag 1 flips back to clear.
		requirements.set(pad, new byte[0]);
		canvas.ActivatePad(6, 3);
		assertTrue(!flags()[1] && flags()[2] && !flags()[3]);
	}

	@Test
	public void doorsOpenOnSetAndClearRequirements() throws Exception
	{
		newGame();
		Object door = ((Vector) get("Doors")).elementAt(0);
		Field requirements = door.getClass().getField("Flags");
		requirements.setAccessible(true);
		// Tile 5,1 reads 1 only when flag 0 is set and flag 1 is clear.
		requirements.set(door, new byte[]{0, 32 + 1});
		flags()[0] = true;
		flags()[1] = true;
		canvas.EvaluateDoors();
		assertEquals(5, tile(5, 1));
		flags()[1] = false;
		canvas.EvaluateDoors();
		assertEquals(1, tile(5, 1));
		flags()[0] = false;
		canvas.EvaluateDoors();
		assertEquals(5, tile(5, 1));
	}

	@Test
	public void updateUserSkipsUsersWhoLeft() throws Exception
	{
		newGame();
		set("UserOnBoard", new boolean[]{true, false, false, true});
		// Starting from user 0, users 1 and 2 are skipped because they are off the board, so user
		// 3 becomes present; with nobody on board the call returns false.
		assertTrue(canvas.updateUser(0));
		assertEquals(3, get("presentUser"));
		set("UserOnBoard", new boolean[4]);
		assertFalse(canvas.updateUser(0));
	}
}
