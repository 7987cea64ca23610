/*
 * Runs a tile-based puzzle level on a Nokia MIDP canvas: four characters start on a map, and the
 * player steers one at a time until all of them reach the exit tile. LoadLevel reads the map grid,
 * the exit, the start positions, the boolean level flags and the doors, switches and floor pads
 * from a resource named by the level number. Key handlers only set MovementDirection or switch
 * users. A MovementThread ticks under the canvas lock, moves the current user two pixels, undoes
 * the move if UserValidLocation rejects it, and repaints through MovementEvent. Pads and switches
 * change LevelFlags, and EvaluateDoors then rewrites door tiles; once no user is left, a Form
 * hands the next step to the inherited commandListener.
 */
import com.bsg.nokia.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EscapeCanvas extends BSCanvas implements CommandListener
{
	//Miscellaneous globals
	private Command nextLevel;
    private Command endGame;
	public Display display;
	/**
	 * Taken once when the object is built, then used as the screen point where the current user is
	 * always drawn.
	 */
	private int HalfWidth = (this.getWidth()/2);
	private int HalfHeight = (this.getHeight()/2);
	private MovementThread GameThread;
	/**
	 * Eight neighbour offsets that leave out (0,0), so FindSwitch only finds switches around the
	 * user, not one on the user's own tile.
	 */
	private int[][] testCoords = new int[][]{{-1,-1},{-1,0},{-1,1},{0,-1},{0,1},{1,-1},{1,0},{1,1}};

	//Users have 2 variables each: [0] is the player's current X pixel location (based on 0,0 being top left) and [1] is the Y pixel location
	private int[][] UserLocations = new int[4][2];
	/**
	 * Animation frame per user, either 0 or 1, used as the second index into Players.
	 */
	private byte[] UserFrames = new byte[4];
	/**
	 * Index 0 to 3 of the user under control; paint, movement and validation all read it.
	 */
	private int presentUser;
	private boolean[] UserOnBoard;
	/**
	 * 0 left, 1 up, 2 right, 3 down, 4 still; key handlers write it and the movement thread reads
	 * it.
	 */
	private int MovementDirection;

	//Game values
	public int Level;
	/**
	 * Tile codes that index TileSet: -1 empty and not drawn, 2 unpressed pad, 3 pressed pad, 1 and
	 * 5 set by EvaluateDoors, 6 and 7 the two switch sprites; codes below 4 can be walked on.
	 */
	private byte[][] map;			//8*(GameResolution+1) x 8*(GameResolution+1) size of the map.
	private Vector Doors;			//Doors on the map
	private Vector Switches;		//Switches on the map
	private Vector FloorTiles;		//Floor pads that change flags when stepped on.
	private byte GameResolution;
	private int exitX;
	private int exitY;
	/**
	 * Item flag bytes index this array, with offsets of 32 or 64 that pick the test or the change
	 * to apply.
	 */
	private boolean[] LevelFlags;	//Flags are used by doors/pads/switches to create complex changes to the map.

	private Image[][] Players;
	private Image[] TileSet;
	private Image Options;
	/**
	 * Pixel positions divided by this give tile positions, e.g. x = 30 is tile 2 with remainder 6.
	 */
	private int TileSize = 12;			//Size of the individual map tiles

	private Sound[] sounds = new Sound[2];

	//Map item allows for easy searching
	private class MapItem
	{
		public int X;
		public int Y;
		public byte[] Flags;
		public byte[] FlagRequirements;

		public MapItem(int x, int y, byte[] flags, byte[] fr)
		{
			Flags = flags;
			X = x;
			Y = y;
			FlagRequirements = fr;
		}
	}

	public EscapeCanvas()
	{
		Doors = new Vector();
		Switches = new Vector();
		FloorTiles = new Vector();
		map = new byte[32][32];

		try
		{
            // Index 0 is played when one user exits, index 1 when the last one does.
            final byte[][] soundData = {
                    {0x02, 0x4A, 0x3A, 0x51, (byte) 0xD1, (byte) 0x95, (byte) 0xCD, (byte) 0xD0, 0x04, 0x00, 0x1B, 0x18, 0x46, 0x04, (byte) 0xE0, 0x56,
                        0x05, (byte) 0xA0, 0x62, 0x00, 0x00},
                    {0x02, 0x4A, 0x3A, 0x51, (byte) 0xD1, (byte) 0x95, (byte) 0xCD, (byte) 0xD0, 0x04, 0x00, 0x1B, 0x18, (byte) 0x45, (byte) 0x85, 0x60, 0x5A,
                        0x06, 0x20, (byte) 0xA2, 0x2C, 0x41, 0x16, 0x00, 0x00}
            };
            sounds[0] = new Sound(soundData[0], 1);
            sounds[1] = new Sound(soundData[1], 1);

            Players = new Image[4][2];

			TileSet = new Image[9];
            // The sheet is cut into 12-pixel tiles, 8 per row: tiles 0 to 7 are player frames and
            // tiles 8 to 16 are the map tiles.
            Image images = Image.createImage("/Tileset7650.png");

            // cut tileset
            for (int i = 0; i < 8; i++)
            {
                // i / 2 picks the user and i % 2 the frame, e.g. i = 5 gives user 2, frame 1.
                Players[i / 2][i % 2] = getTile(images, i);
            }
            for (int i = 0; i < 9; i++)
            {
                // TileSet[0..8] takes sheet tiles 8 to 16, so TileSet[8], the exit marker, is the
                // first tile of the third row.
                TileSet[i] = getTile(images, i + 8);
            }

			// A 32x8 strip copied from the sheet at pixel (64, 28), drawn in the bottom-right
			// corner by paint.
			Options = Image.createImage(32, 8);
			Graphics g = Options.getGraphics();
			g.drawImage(images, -64, -28, Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception E)
		{
		}
	}

	public void createCommands()
	{
		// The labels come from inherited langT; these two commands are the ones MovementEvent adds
		// to its form and commandAction compares against.
		nextLevel = new Command(langT[1], Command.SCREEN, 1);
		endGame = new Command(langT[2], Command.SCREEN, 1);
	}

    //extract small image from larger tileset
    public Image getTile(Image images, int item)
    {
        // Negative offsets slide the sheet so the wanted tile lands at (0,0), e.g. item 10 is
        // column 2, row 1, drawn at (-24, -12).
        int xOff = -((item % 8) * TileSize);
        int yOff = -((item / 8) * TileSize);  
        Image tempImage = Image.createImage(TileSize, TileSize);
        Graphics tempGraphics = tempImage.getGraphics();
        tempGraphics.drawImage(images, xOff, yOff, Graphics.TOP | Graphics.LEFT);
        return tempImage;
    }

	private void LoadLevel(Gauge progress)
	{
		DataInputStream in = null;
		try
		{
			// All per-level state is reset first, so loading over a level in progress leaves
			// nothing from it behind.
			UserOnBoard = new boolean[]{true, true, true, true};
			Doors.removeAllElements();
			Switches.removeAllElements();
			FloorTiles.removeAllElements();
			for (int y = 0; y < 32; y++)
			{
				for (int x = 0; x < 32; x++)
				{
					// Cells past the level's size stay -1, so paint skips them.
					map[y][x] = -1;
				}
			}
			MovementDirection = 4;//not moving
			presentUser = 0;
			in = new DataInputStream(this.getClass().getResourceAsStream("/" + Level));
			GameResolution = in.readByte();
			int t;
			// Side length 8*(r+1): r = 0 gives 8, r = 3 gives 32, the full size of map.
			int len = (8 * (GameResolution + 1));
			for (int y = 0; y < len; y++)
			{
				for (int x = 0; x < len; x++)
				{
					// File codes become tile codes: 0 to 0, 1 to pad 2, 2 to 4, 3 to 5, anything
					// else to switch sprite 6.
					switch (in.readByte())
					{
						case 0:
							map[y][x] = 0;
							break;
						case 1:
							map[y][x] = 2;
							break;
						case 2:
							map[y][x] = 4;
							break;
						case 3:
							map[y][x] = 5;
							break;
						default:
							map[y][x] = 6;
					}
				}
			}
			//Exit and user locations
			exitX = in.readByte();
			exitY = in.readByte();
			for (int i = 0; i < 4; i++)
			{
				UserLocations[i][0] = in.readByte() * TileSize;
				UserLocations[i][1] = in.readByte() * TileSize;
			}
			//Fills in Level.Flags
			int FlagCount = in.readByte();
			LevelFlags = new boolean[FlagCount];
			for (int i = 0; i < LevelFlags.length; i++)
			{
				t = in.readByte();
				if (t == 0)
				{
					LevelFlags[i] = false;
				}
				else
				{
					LevelFlags[i] = true;
				}
			}
			//Reads in Doors
			//Number of doors on the level stored as a 2 digit hex #
			t = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
			for (int i = 0; i < t; i++)
			{
				//each item has 3 values, x,y and the flags that trigger them (preceded by a flag count)
				int x = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				int y = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				int count = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				byte[] flags = new byte[count];
				for (int j = 0; j < count; j++)
				{
					flags[j] = in.readByte();
				}
				Doors.addElement(new MapItem(x, y, flags, null));
			}
			//Reads in Switches
			//same as above
			t = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
			for (int i = 0; i < t; i++)
			{
				int x = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				int y = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				int count = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				byte[] flags = new byte[count];
				for (int j = 0; j < count; j++)
				{
					flags[j] = in.readByte();
				}
				Switches.addElement(new MapItem(x, y, flags, null));
			}
			//Reads in FloorTiles
			//same as above, followed by a counted list of flag requirements
			t = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
			for (int i = 0; i < t; i++)
			{
				int x = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				int y = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				int count = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				byte[] flags = new byte[count];
				for (int j = 0; j < count; j++)
				{
					flags[j] = in.readByte();
				}
				count = Integer.parseInt(new String(new byte[]{in.readByte(), in.readByte()}), 16);
				byte[] requirements = new byte[count];
				for (int j = 0; j < count; j++)
				{
					requirements[j] = in.readByte();
				}
				FloorTiles.addElement(new MapItem(x, y, flags, requirements));
			}
			System.gc();
		}
		catch (Exception E)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception E)
			{
			}
		}
	}

	/**
	 * Steps presentUser around 0 to 3 to the next user still on the board, recursing past absent
	 * ones; after 11 steps with nobody left it returns false and leaves presentUser wherever the
	 * last step put it.
	 */
	public synchronized boolean updateUser(int attempts)
	{
		if (attempts > 10)
		{
			return false;
		}
		presentUser++;
		if (presentUser == 4)
		{
			presentUser = 0;
		}
		if (!UserOnBoard[presentUser])
		{
			return updateUser(attempts + 1);
		}
		return true;
	}

	protected void keyPressed(int keyCode)
	{
		if (keyCode == -7)//menu
		{
			// Checked before the paused test, so this key still reaches the menu while paused.
			commandListener.commandAction(DISPLAY_MENU, this);
			return;
		}
		if (!paused)
		{
			int action = getGameAction(keyCode);

			if (keyCode == KEY_NUM1)//shift users
			{
				// Kept because a failed updateUser leaves presentUser moved; restoring it keeps
				// the view on the same user.
				int i = presentUser;
				if (!updateUser(0))
				{
					presentUser = i;
				}
			}
			else if (action == LEFT || keyCode == KEY_NUM4)
			{
				MovementDirection = 0;
			}
			else if (action == UP || keyCode == KEY_NUM2)
			{
				MovementDirection = 1;
			}
			else if (action == RIGHT || keyCode == KEY_NUM6)
			{
				MovementDirection = 2;
			}
			else if (action == DOWN || keyCode == KEY_NUM8)
			{
				MovementDirection = 3;
			}
			else if (action == FIRE || keyCode == KEY_NUM5)
			{
				// Tile under the user's top-left pixel, the base for the neighbour search.
				int dx = UserLocations[presentUser][0] / TileSize, dy = UserLocations[presentUser][1] / TileSize;
				MapItem item = FindSwitch(dx, dy);
				if (item != null)
				{
					// Switch flag bytes are raw indices and always toggle, unlike the offset-coded
					// bytes on pads.
					for (int i = 0; i < item.Flags.length; i++)
					{
						if (LevelFlags[item.Flags[i]])
						{
							LevelFlags[item.Flags[i]] = false;
						}
						else
						{
							LevelFlags[item.Flags[i]] = true;
						}
					}
					EvaluateDoors();
					// Both switch sprites stay above 5, so FindSwitch still matches the switch
					// after it flips.
					if (map[item.Y][item.X] == 6)//toggle the sprite for the switch
					{
						map[item.Y][item.X] = 7;
					}
					else
					{
						map[item.Y][item.X] = 6;
					}
					vibrate(50, 1000);
				}
			}
		}
	}

	protected void keyReleased(int keyCode)
	{
		// Any key release stops movement, even one that did not start it.
		MovementDirection = 4;//Stop Movement
	}

	/*******Loads saved game*******/
	public void loadGame(byte[] saveData, Gauge progress)
	{
		try
		{
			// The save holds only the level number, so loading restarts that level from its file
			// and resets positions and flags.
			Level = saveData[0];
			LoadLevel(progress);
			commandListener.commandAction(DISPLAY_CANVAS, this);
		}
		catch (Exception e)
		{
		}
	}

	/***********Saves Game*****************/
	public byte[] saveGame(Gauge progress)
	{
		try
		{
			byte[] saveArray = new byte[1];
			saveArray[0] = (byte) Level;
			return saveArray;
		}
		catch (Exception E)
		{
		}
		return null;
	}

	protected void showNotify()
	{
		// A thread that has stopped cannot be reused, so a new one is made when the canvas becomes
		// visible again.
		if (GameThread == null || GameThread.DieNow == true)
		{
			GameThread = new MovementThread(this);
		}
	}

	protected void hideNotify()
	{
		if (GameThread != null)
		{
			// The thread exits at its next check of DieNow, within one tick.
			GameThread.DieNow = true;
		}
	}

	public void startGame(int diff, Gauge progress)
	{
		Level = 0;
		LoadLevel(progress);
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}

	public void nextLevel(Gauge progress)
	{
		Level++;
		LoadLevel(progress);
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}

	public synchronized void MovementEvent(int code)
	{
		// Code -1 is the movement thread's per-tick repaint; code 1 means every user has left.
		if (code == -1)//MOVEMENT THREAD
		{
			this.repaint();
		}
		if (code == 1)//all users have left the level
		{
			Form form = new Form(this.langT[3]);
			// Level is shown counting from 1; at Level 10 only the end-game command is offered.
			form.append(langT[4] + (Level + 1));
			form.setCommandListener(this);
			if (Level == 10)
			{
				form.append(langT[5]);
				form.addCommand(endGame);
			}
			else
			{
				form.addCommand(nextLevel);
			}
			display.setCurrent(form);
		}
	}

	public void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		//map paint
		//calculates map borders based user location
		//UserLocations[][] does refer to the top left hand corner of the user, but that coordinate is centered on the center of the screen
		int SX = (UserLocations[presentUser][0] - 64) / TileSize,
				SY = (UserLocations[presentUser][1] - 64) / TileSize;	//xy coordinates for top left of screen
		int EX = SX + 12,
				EY = SY + 12;//xy coordinates for bottom right of screen
		//Alignment offsets for maps based on mod value
		int OffX = -((UserLocations[presentUser][0] - 64) % TileSize) - 6,
				OffY = -((UserLocations[presentUser][1] - 64) % TileSize) - 6;

		int cy = 0;//counting y vars
		for (int y = SY; y < EY; y++)
		{
			int cx = 0;//counting x vars
			for (int x = SX; x < EX; x++)
			{
				// Near the map edges SX or SY can go negative, so off-map cells are skipped but
				// still counted in cx and cy.
				if (y >= 0 && x >= 0 && y < 32 && x < 32)
				{
					if (map[y][x] != -1)
					{
						g.drawImage(TileSet[map[y][x]], cx * TileSize + OffX, cy * TileSize + OffY, g.TOP | g.LEFT);
					}
					//Draws the exit marker tile
					if (y == exitY && x == exitX)
					{
						// Drawn after the map tile so the marker sits on top of it.
						g.drawImage(TileSet[8], cx * TileSize + OffX, cy * TileSize + OffY, g.TOP | g.LEFT);
					}
				}
				cx++;
			}
			cy++;
		}
		// Other users are placed by their offset from the same origin as the map, using centered
		// anchors.
		int OriginX = UserLocations[presentUser][0] - 64;
		int OriginY = UserLocations[presentUser][1] - 64;
		for (int x = 0; x < 4; x++)
		{
			if ((UserOnBoard[x]) && (x != presentUser))
			{
				g.drawImage(Players[x][UserFrames[x]], UserLocations[x][0] - OriginX, UserLocations[x][1] - OriginY, g.VCENTER | g.HCENTER);
			}
		}
		g.drawImage(Players[presentUser][UserFrames[presentUser]], this.HalfWidth, this.HalfHeight, g.HCENTER | g.VCENTER);
		g.drawImage(Options, this.getWidth() - 32, this.getHeight() - 8, g.TOP | g.LEFT);
		if (paused)
		{
			drawText(g, langT[6], HalfWidth, HalfHeight);
		}
	}

	public void drawText(Graphics g, String text, int centerX, int topY)
	{
		Font font = g.getFont();
		int Sw = font.stringWidth(text);
		int Sh = font.getHeight();
		g.setColor(0x000000);
		// The black box behind the white text keeps it readable over the map.
		g.fillRect(centerX - (Sw / 2) - 2, topY, Sw + 3, Sh - 1);
		g.setColor(0xffffff);
		g.drawString(text, centerX, topY, g.TOP | g.HCENTER);
	}

	/**
	 * Tests the tiles covered by the current user's 12-pixel box and presses any unpressed pad in
	 * it; because a pad turns from 2 to 3, it fires only once, and it stays pressed even when a
	 * later check here rejects the move and the thread reverts it.
	 */
	public boolean UserValidLocation()
	{
		int dx = UserLocations[presentUser][0] / TileSize, dy = UserLocations[presentUser][1] / TileSize;
		if (map[dy][dx] > 3) //Top Left
		{

			return false;
		}
		if (map[dy][dx] == 2)
		{
			map[dy][dx] = 3;
			ActivatePad(dx, dy);
		}
		int mx = UserLocations[presentUser][0] % TileSize, my = UserLocations[presentUser][1] % TileSize;
		// When aligned on both axes the box covers only the tile already tested.
		if (mx == 0 && my == 0)//If on a solid tile, shortcut evaluation to avoid the rest.
		{
			return true;
		}
		else if (mx != 0 && my != 0) //diagonal movement.
		{
			// Off-grid on both axes the box covers four tiles; the else-if chain presses at most
			// one pad among the other three per call.
			if (map[dy + 1][dx] < 4 && map[dy][dx + 1] < 4 && map[dy + 1][dx + 1] < 4)
			{
				if (map[dy + 1][dx] == 2)
				{
					map[dy + 1][dx] = 3;
					ActivatePad(dx, dy + 1);
				}
				else if (map[dy][dx + 1] == 2)
				{
					map[dy][dx + 1] = 3;
					ActivatePad(dx + 1, dy);
				}
				else if (map[dy + 1][dx + 1] == 2)
				{
					map[dy + 1][dx + 1] = 3;
					ActivatePad(dx + 1, dy + 1);
				}
				return true;
			}
			return false;
		}
		else if (mx == 0)//on a vertical line, checks two tiles in the vertical direction
		{

			// Aligned on x only: the box covers two tiles in one column, e.g. y = 38 gives rows 3
			// and 4.
			if (map[dy + 1][dx] < 4)
			{
				if (map[dy + 1][dx] == 2)
				{
					map[dy + 1][dx] = 3;
					ActivatePad(dx, dy + 1);
				}
				return true;
			}
		}
		else if (my == 0)//on a horizontal line, checks two tiles in the horizontal direction
		{
			if (map[dy][dx + 1] < 4)
			{
				if (map[dy][dx + 1] == 2)
				{
					map[dy][dx + 1] = 3;
					ActivatePad(dx + 1, dy);
				}
				return true;
			}

		}
		return false;
	}

	//Movement Class---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static class MovementThread extends Thread
	{

		public boolean DieNow;
		private final EscapeCanvas game;//reference to containing class

		public MovementThread(EscapeCanvas game)
		{
			this.game = game;
			DieNow = false;
			this.start();
		}

		public void run()
		{
			// 66 ms per tick at 2 pixels per tick, so one 12-pixel tile takes 6 ticks.
			int timer = 66;//refresh rate for movement thread

			while (true)
			{
				// Pausing ends the thread; showNotify starts a new one.
				if (game.paused)
				{
					DieNow = true;
				}
				if (DieNow)
				{
					return;
				}

				//Hero Move Here----------------------------------
				synchronized (game)
				{
					if (game.MovementDirection < 4)
					{
						boolean moved = false;
						int oldX = game.UserLocations[game.presentUser][0], oldY = game.UserLocations[game.presentUser][1];
						if (game.MovementDirection == 0)
						{
							//left
							moved = true;
							game.UserLocations[game.presentUser][0] -= 2;
						}
						else if (game.MovementDirection == 1)
						{
							//up
							moved = true;
							game.UserLocations[game.presentUser][1] -= 2;
						}
						else if (game.MovementDirection == 2)
						{
							//right
							moved = true;
							game.UserLocations[game.presentUser][0] += 2;
						}
						else if (game.MovementDirection == 3)
						{
							//down
							moved = true;
							game.UserLocations[game.presentUser][1] += 2;
						}
						// A rejected move puts the user back on the previous pixel.
						if (!game.UserValidLocation())
						{
							game.UserLocations[game.presentUser][0] = oldX;
							game.UserLocations[game.presentUser][1] = oldY;
						}
						// The frame flips on every tick with a direction set, even when the move
						// was undone.
						if (moved)
						{
							if (game.UserFrames[game.presentUser] == 0)
							{
								game.UserFrames[game.presentUser] = 1;
							}
							else
							{
								game.UserFrames[game.presentUser] = 0;
							}
						}
						int mx = game.UserLocations[game.presentUser][0] % game.TileSize, my = game.UserLocations[game.presentUser][1] % game.TileSize;
						// The exit only counts when the user sits exactly on a tile; two-pixel
						// steps from tile-aligned starts always reach such a point.
						if (mx == 0 && my == 0)
						{
							int dx = game.UserLocations[game.presentUser][0] / game.TileSize, dy = game.UserLocations[game.presentUser][1] / game.TileSize;
							if (dx == game.exitX && dy == game.exitY)
							{
								game.UserOnBoard[game.presentUser] = false;
								playSound(game.sounds[0]);
								// If updateUser finds nobody left, the thread plays the final
								// sound, stops itself and asks for the end-of-level form.
								if (game.updateUser(0) == false)
								{
									playSound(game.sounds[1]);

									DieNow = true;
									game.MovementEvent(1);
									return;
								}
							}
						}
					}
				}

				//Update Screen
				try
				{
					Thread.sleep(timer);
				}
				catch (Exception E)
				{
				}

				// Called after the lock is released, so the sleep does not hold the canvas lock.
				game.MovementEvent(-1);//repaints the canvas
			}
		}
	}
//------------------------------------------------------------------------------------------------------------------------------

	public void ActivatePad(int x, int y)
	{
		vibrate(50, 1000);

		for (int i = 0; i < FloorTiles.size(); i++)
		{
			MapItem item = (MapItem) FloorTiles.elementAt(i);
			if (item.X == x && item.Y == y) //Found the pad that matches our coords
			{
				//all requirements must hold (below 32: flag set, 32 and up: flag clear) for the flag operators to apply
				for (int j = 0; j < item.FlagRequirements.length; j++)
				{
					int t = item.FlagRequirements[j];
					if (t < 32)
					{
						if (LevelFlags[t] == false)
						{
							return;
						}
					}
					else
					{
						t = t - 32;
						if (LevelFlags[t] == true)
						{
							return;
						}
					}
				}
				for (int j = 0; j < item.Flags.length; j++)
				{
					int t = item.Flags[j];
					if (t < 32)
					{
						if (LevelFlags[t])
						{
							LevelFlags[t] = false;
						}
						else
						{
							LevelFlags[t] = true;
						}
					}
					else if (t < 64)
					{
						t = t - 32;
						LevelFlags[t] = true;
					}
					else
					{
						t = t - 64;
						LevelFlags[t] = false;
					}
				}
			}
		}
		EvaluateDoors();
	}

	public void EvaluateDoors()
	{
		// A door becomes tile 1 when DoorTest passes and tile 5 when it fails; a failure on one
		// door is printed and the loop goes on with the rest.
		for (int i = 0; i < Doors.size(); i++)
		{
			try
			{
				MapItem item = (MapItem) Doors.elementAt(i);
				if (DoorTest(item))
				{
					map[item.Y][item.X] = 1;
				}
				else
				{
					map[item.Y][item.X] = 5;
				}
			}
			catch (Exception E)
			{
				E.printStackTrace();
			}
		}
	}

	/**
	 * Same encoding as pad requirements: below 32 needs the flag set, 32 or more needs flag t-32
	 * clear; a door with no flags passes.
	 */
	public boolean DoorTest(MapItem item)
	{
		for (int j = 0; j < item.Flags.length; j++)
		{
			int t = item.Flags[j];
			if (t < 32)
			{
				if (LevelFlags[t] == false)
				{
					return false;
				}
			}
			else
			{
				t = t - 32;
				if (LevelFlags[t] == true)
				{
					return false;
				}
			}
		}
		return true;
	}

	public MapItem FindSwitch(int x, int y)
	{
		//checks all surrounding tiles for a switch
		for (int i = 0; i < 8; i++)
		{
			int tx = x + testCoords[i][0], ty = y + testCoords[i][1];
			if (map[ty][tx] > 5)
			{
				for (int j = 0; j < Switches.size(); j++)
				{
					MapItem item = (MapItem) Switches.elementAt(j);
					if (ty == item.Y && tx == item.X)
					{
						return item;
					}
				}
			}
		}
		return null;
	}

	public void commandAction(Command c, Displayable s)
	{
		// Both commands are passed on to the inherited listener with the form as the source.
		if (c == nextLevel)
		{
			commandListener.commandAction(LEVEL_ENDED, s);
		}
		if (c == endGame)
		{
			commandListener.commandAction(GAME_ENDED, s);
		}
	}
}
