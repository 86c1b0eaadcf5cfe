import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Each instance registers itself in instance, which static helpers such as mapKey and loadSounds
 * reach the canvas through. FullCanvas gives the whole 176 by 208 drawing area that setFullClip
 * assumes. As a Runnable it serves only the thread that drawLoadingBar starts, and its run plays
 * sound 0.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	private static final int RAW_KEY_SOFT_LEFT = -6; // left soft key (select)
	private static final int RAW_KEY_SOFT_RIGHT = -7; // right soft key (back)
	private static final int EXT_KEY_NUM1 = 991; // key 1
	private static final int EXT_KEY_NUM3 = 992; // key 3
	/**
	 * The direction and select codes equal the MIDP Canvas game actions UP 1, LEFT 2, RIGHT 5,
	 * DOWN 6 and FIRE 8. getGameAction results from mapKey therefore need no translation, and the
	 * road handlers can compare against UP, LEFT and the like directly.
	 */
	private static final int EXT_KEY_LEFT = 2;
	private static final int EXT_KEY_RIGHT = 5;
	private static final int EXT_KEY_UP = 1;
	private static final int EXT_KEY_DOWN = 6;
	private static final int EXT_KEY_SELECT = 8;
	/**
	 * Like 991 and 992, these soft-key codes lie outside the range getGameAction returns, so a
	 * mapped soft key is never taken for a game action.
	 */
	private static final int EXT_KEY_SOFT_LEFT = 993;
	private static final int EXT_KEY_SOFT_RIGHT = 994;
	/**
	 * Values of gameState and pendingState that paint dispatches on. The unnamed value 3 is the
	 * boot state set by the constructor, which forwards to STATE_SPLASH, and pendingState 0 means
	 * no change is queued.
	 */
	public static final int STATE_SPLASH = 1;
	public static final int STATE_SPLASH_WAIT = 2;
	public static final int STATE_LOADING = 5;
	public static final int STATE_MENU = 8;
	public static final int STATE_START_GAME = 9;
	public static final int STATE_INGAME = 10;
	public static final int STATE_OPTIONS = 11;
	public static final int STATE_SCROLL_TEXT = 12;
	public static final int STATE_CONTROLS = 13;
	public static final int STATE_EXIT = 14;
	public static final int[] scaleFactors = {655360, 393216, 196608, 65536};
	public static final int[] KEYS = {49, 51, 57, 55, 57, 55};
	public static int keySequenceIndex;
	public static Image backImage;
	public static long timeStamp;
	public static long lastTick;
	public static int difficulty = 1;
	public static int fontIndex = 0;
	public static RecordStore recordStore;
	public static boolean optionsChanged;
	public static int loadStep = 0;
	public static int menuTop;
	public static int menuLastIndex;
	public static int menuIndex = 0;
	public static int menuCount;
	public static int scrollDirection;
	public static int inputCount;
	public static Image splashImage;
	public static Image titleImage;
	public static Image bgImage;
	public static int optionCursor;
	public static int optionCount;
	public static int gameState;
	public static int pendingState;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static Player[] players = new Player[10];
	public static Sound[] sounds = new Sound[10];
	public static int currentSoundIndex = -1;
	public static boolean[] soundPlaying = {false, true, true, false, false, true, true, true, true, false};
	public static short[] soundSizes = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 0};
	public static final short[] bonusTable = {0, 0, 176, 208, 0, 0, 192, 224, 12, 190, 163, 199, 0, 168, 176, 196};
	public static GameCanvas instance;
	public static short[][] spriteFrames;
	public static Image[] fontImages = new Image[2];
	public static boolean redrawPending = true;
	public static boolean optionsPending = true;
	public static boolean inputLocked;
	private static boolean keyBusy;
	private static byte[] glyphX;
	private static byte[] glyphY;
	private static byte[] glyphAdvances;
	public static byte fontHeight;
	private static byte defaultAdvance;
	private static byte letterSpacing;
	public static short[] textOffsets;
	public static byte[] textData;
	private static final int[] shiftAmounts = {31, 1, 0};
	private static final Random random = new Random(System.currentTimeMillis());
	public static byte[] spriteIds;
	public static short[] spriteOffsetX;
	public static short[] spriteOffsetY;
	public static short[] spriteWidths;
	public static short[] spriteHeights;
	public static short[] partStartIndex;
	public static byte[] partOffsetX;
	public static byte[] partOffsetY;
	public static short[] partSpriteIds;
	public static byte[] rectBuffer = new byte[5];
	public static int colorShadow = -10466464;
	public static int colorHighlight = -16759795;
	public static DirectGraphics directGraphics;
	public static byte[] smallBuffer = new byte[3];
	public static byte[] winTexts;
	public static byte[] loseTexts;
	public static byte[] currentTexts;
	public static byte[] objectData;
	public static byte[] objectFlags;
	public static byte[] objectTypes;
	public static int currentLevel = 0;
	public static int levelState;
	public static int savedLevelState;
	public static int highScore;
	public static long stateStartTime;
	public static int frameCounter;
	public static byte[] cacheBytes;
	public static int lowerBound;
	public static int cameraY;
	public static int scrollX;
	public static int boostTimer;
	public static int roadTilt;
	public static boolean isAnimating;
	public static boolean isPaused;
	public static int stageIndex;
	public static int activeCount;
	public static int distanceX;
	public static int timeLeft;
	public static int attempts;
	public static int bonusPoints;
	public static int wave;
	public static int healthPoints;
	public static int coinCount;
	public static int speedLevel;
	public static int comboCount;
	public static int animFrame;
	public static int colorIndex;
	public static int playerSpeed;
	public static boolean autoPlay;
	public static Vector obstacles;
	public static Vector cars;
	public static int lastSpawnLeft;
	public static int lapTime;
	public static int roadLeftEdge;
	public static int roadRightEdge;
	public static int horizontalDir;
	public static int verticalDir;
	public static boolean inputEnabled;
	public static int pageIndex;
	public static short carHalfWidth;
	public static short carLength;
	public static short playerCarModel;
	public static byte musicVolume;
	public static byte sfxVolume;
	public static int[] barPoints;
	public static int backdropX;
	public static int entryCount;
	private static boolean isSaving;
	private static boolean isLoading;
	public static int livesLeft;
	public static boolean isKeyLocked;
	public static DirectGraphics backDirectGraphics;
	public static boolean isVibrating;
	public static int[] lightPolygon;
	public static short[] mapTiles;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapOffset;
	public static int[] tileOffsets;
	public static int[] tileCounts;
	public static short[] projectiles;
	public static final byte[] boxSizes = {23, 23, 13, 23, 16, 17, 12, 35};
	public static final short[] menuLabelOffsets = {170, 169, 171};
	public static final short[] menuPositions = {88, 44, 44, 176};
	public static Vector boxList;
	public static int loopCount;
	public static int[] hitBoxes;
	public static int enemyTimer;
	public static int maxLives;
	public static long levelStartTime;
	public static long pauseTime;
	public static boolean timerRunning;
	public static long elapsedTime;
	public static int tickCount;
	public static int rowCount;
	public static int stepIndex;
	public static int playerPart;
	public static int playerScreenX;
	public static int retryCount;
	public static int rangeMax;
	public static int rangeMin;
	public static long lastUpdateTime;
	public static boolean facingLeft;
	public static int playerHealth;
	public static int playerAction;
	public static boolean isJumping;
	public static boolean directionLatched;
	public static boolean isDead;
	public static int playerX;
	public static int playerY;
	public static boolean isBlinking;
	public static boolean showHud;
	public static boolean strikeQueued;
	public static int levelKind;
	public static int runSpeed;
	public static int accelX;
	public static int accelY;
	public static int posX;
	public static int posY;
	public static int frameIndex;
	public static int frameDelay;
	public static boolean isLoadRequested;
	public static boolean isResetRequested;
	public static boolean savedGameExists;
	public static boolean isSaveRequested;
	public static long gameStartTime;
	public static int countdown;
	public static int enemyStep;
	public static int enemyAction;
	public static int enemyPart;
	public static int enemyScreenX;
	public static long enemyWaitStart;
	public static long lastLapTime;
	public static boolean newRecord;
	public static int enemyMode;
	public static int enemyHealth;
	public static int enemyTick;
	public static int slope;
	public static boolean isBraking;
	public static boolean isAccelerating;
	public static int enemyKind;
	public static int lastEnemyEndX;
	public static int crashTimer;
	public static boolean isCrashed;
	public static int horizonY;
	public static int roadWidth;
	public static int roadOffset;
	public static int clearedCount;
	public static short[] enemySpawns;
	public static byte[] enemyDamage;
	public static byte[] actionTable = {0, 14, 16, 9, 17, 0, 0, 0, 21, 30, 33, 0, 34, 43, 46, 0};
	public static byte[] enemyParts;
	public static boolean isAnimationDone;
	public static Image menuBackground;
	public static Graphics backGraphics;
	public static Image logoImage;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	public static long frameTime;
	public static boolean isMovingLeft;
	public static boolean messageOpen;
	public static int textBoxWidth;
	public static int textBoxHeight;
	public static int itemCount;
	public static int textBoxX;
	public static int textBoxY;
	public static int moveSpeed;
	public static int jumpHeight;
	public static int fallSpeed;
	public static int gravity;
	public static boolean boxVisible;
	public static boolean isFalling;
	public static int landingY;
	public static byte[][] levelData;
	public static byte[][] textLineData;
	public static int reserveCount;
	public static int columnIndex;
	public static int sceneIndex;
	public static int sceneCount;
	public static int cellIndex;
	public static int cellCount;
	public static int blockId;
	public static int bankSlot;
	public static int blockStartColumn;
	public static int blockTileStart;
	public static int blockColumn;
	public static final byte[] groundOffsets = {24, 39, 39, 50};
	public static byte[] blockTiles;
	public static short[] blockWidths;
	public static short[] tileSources;
	public static byte[] blockBank;
	public static int tileTypeCount;
	public static Image iconImage;
	private static int cameraX;
	private static int lastTileColumn;
	private static int ringStart;
	public static int bankWidth;
	public static int currentBank;
	public static int maxScroll;
    private static final int BIT_CACHE_SIZE = 4096;
    private static final short GAME_SCREEN_WIDTH = 176;
    private static final long delta = 25;
    private static final int CAR_CAMERA_INITIAL_ANGLE = 1600;
	public GameCanvas()
	{
		instance = this;
		loadLogoImages(true);
		pendingState = 3;
	}

	public void paint(Graphics g)
	{
		try
		{
			boolean change = false;

			// check if the state changed
			if (pendingState != 0)
			{
				// leaving the scroll text screen releases its text lines
				if (gameState == STATE_SCROLL_TEXT)
				{
					levelData = null;
				}

				// pass into the new state
				change = true;
				redrawPending = true;
				gameState = pendingState;
				pendingState = 0;
			}

			// process the current state
			switch (gameState)
			{

				// show the splash image
				case STATE_SPLASH:
					setFullClip(g);
					g.drawImage(splashImage, 0, 0, 0);
					pendingState = STATE_SPLASH_WAIT;
					stateStartTime = System.currentTimeMillis();
					break;

				// wait a bit before loading the game logo
				case STATE_SPLASH_WAIT:
					if (System.currentTimeMillis() - stateStartTime > 2500L)
					{
						loadLogoImages(false);
						pendingState = STATE_LOADING;
						new Thread(GameMidlet.midlet).start();
					}
					else
					{
						setFullClip(g);
						g.drawImage(splashImage, 0, 0, 0);
					}
					break;

				// initial state, go to the splash screen
				case 3:
					pendingState = STATE_SPLASH;
					break;

				// loading
				case STATE_LOADING:
					drawLoadingBar(g);
					break;

				// the menu
				case STATE_MENU:
					if (change)
					{
						initScreen();
					}
					paintScrollMenu(g);
					break;

				// start the ingame screen
				case STATE_START_GAME:

					if (isResetRequested)
					{
						releaseImages();
						openLevelIntro();
						gameState = STATE_INGAME;
					}
					else if (isLoadRequested)
					{
						switchState(false);
					}
					else
					{
						loadProgress();
						releaseImages();
						openLevelIntro();
						gameState = STATE_INGAME;
					}

					break;

				// we are ingame
				case STATE_INGAME:

					if (change)
					{
						// release all images
						releaseImages();

						if (isLoadRequested || isResetRequested || savedGameExists)
						{
							// Bit 0 of currentLevel picks one of two handler sets, and the same bit
							// routes keys in keyPressed and keyReleased, so all three must agree.
							// Requests are dispatched by the parity in effect before it is reset
							// below.
							if ((currentLevel & 0x01) == 0)
							{
								releaseLevel();
							}
							else
							{
								clearBuffers();
							}
						}
						currentLevel = 0;

						resetProgress();

						// reset the game
						openLevelIntro();
					}

					// render the game depending on the frame parity
					if ((currentLevel & 0x01) == 0)
					{
						renderFrame(g);
					}
					else
					{
						renderChaseFrame(g);
					}
					break;

				// the options screen
				case STATE_OPTIONS:
					if (change)
					{
						// clear the changes
						optionsChanged = false;
					}
					paintOptionsScreen(g);
					break;

				// the scroll text screen
				case STATE_SCROLL_TEXT:
					if (change)
					{
						initTextView();
					}
					paintTextScreen(g);
					break;

				// the title screen
				case STATE_CONTROLS:
					paintControlsScreen(g);
					break;

				// exit
				case STATE_EXIT:
					((MIDlet)GameMidlet.midlet).notifyDestroyed();
					break;
			}

			// give other threads a chance
			Thread.yield();
		}
		catch (java.lang.Exception e)
		{
			e.printStackTrace();
		}

		repaint();
	}

	public static final void releaseImages()
	{
		// release all images
		splashImage = null;
		bgImage = null;
		menuBackground = null;
		backGraphics = null;
		logoImage = null;
	}

	public static final void loadCommonData() throws java.lang.Exception
	{
		// load the fonts
		fontImages[0] = Image.createImage("/f0.png");
		fontImages[1] = Image.createImage("/f1.png");
		waitFrame();
		DataInputStream stream = openResource("f0.def");
		waitFrame();

		// read in the font data
		final int fontCount = stream.readUnsignedByte();
		glyphX = readBytes(stream, fontCount);
		glyphY = readBytes(stream, fontCount);
		glyphAdvances = readBytes(stream, fontCount);
		fontHeight = stream.readByte();
		defaultAdvance = stream.readByte();
		letterSpacing = stream.readByte();
		stream.close();
		waitFrame();
	}

	public static final int getAdvance(int letter)
	{
		return(letter < 0 ? defaultAdvance : glyphAdvances[letter]);
	}

	public static final int drawGlyph(Graphics g, int letter, int x, int y, int align, int area)
	{
		// get the letters width
		final int w = getAdvance(letter);

		// see if the letter needs to be drawn
		if (letter >= 0)
		{
			final int h = fontHeight;
			x += getShift(align & 0x03, w);
			y += getShift(align >>> 2, h);
			final int[] clip = clipRegion(area, x, y, w, h);
			if (!isEmptyClip(clip))
			{
				setClipRect(g, clip);
				g.drawImage(fontImages[fontIndex], x - glyphX[letter], y - glyphY[letter],
					Graphics.TOP | Graphics.LEFT);
			}
		}
		return(w);
	}

	public static final void loadTextData() throws java.lang.Exception
	{
		// open the file
		DataInputStream stream = openResource("t0");

		// get the stream offsets and data
		textOffsets = readShorts(stream, stream.readUnsignedShort());
		waitFrame();
		textData = readBytes(stream, stream.readUnsignedShort());
		stream.close();
		waitFrame();
	}

	public static final int measureText(int ind)
	{
		return(measureBytes(textData, textOffsets[ind], textOffsets[ind + 1]));
	}

	public static final int measureBytes(byte[] str, int offset, int end)
	{
		int w = 0;
		for (int i = offset; i < end; ++i)
		{
			w += getAdvance(str[i]) + 1 - letterSpacing;
		}
		return(w);
	}

	public static final void drawText(Graphics g, int ind, int x, int y, int align, int area)
	{
		drawTextBytes(g, textData, textOffsets[ind], textOffsets[ind + 1], x, y, align, area);
	}

	public static final void drawTextBytes(Graphics g, byte[] str, int offset, int end, int x, int y, int align,
		int area)
	{
		// pass the calculated start offset to the left
		if ((align & 0x03) != 0)
		{
			x += getShift(align & 0x03, measureBytes(str, offset, end));
		}

		// calculate the vertical offset
		if (align > 0x03)
		{
			y += getShift(align >>> 2, fontHeight);
		}

		// start the letter loop
		for (int i = offset; i < end; ++i)
		{
			x += 1 - letterSpacing + drawGlyph(g, str[i], x, y, 0, area);
		}
	}

	public static final void drawTextBytes(Graphics g, byte[] str, int x, int y, int align, int area)
	{
		drawTextBytes(g, str, 0, str.length, x, y, align, area);
	}

	public static final int getShift(int align, int width)
	{
		return(-(width >>> shiftAmounts[align]));
	}

	public static final DataInputStream openResource(String url)
	{
		return(new DataInputStream(
			((MIDlet)GameMidlet.midlet).getClass().getResourceAsStream("/" + url)));
	}

	public static final byte[] readBytes(DataInputStream stream, int count) throws java.lang.Exception
	{
		final byte[] table = new byte[count];
		stream.readFully(table);
		return(table);
	}

	public static final short[] readShorts(DataInputStream stream, int count) throws java.lang.Exception
	{
		final short[] s = new short[count];
		for (int i = 0; i < count; ++i)
		{
			s[i] = stream.readShort();
		}
		return(s);
	}

	public static final int[] clipRegion(int region, int x, int y, int w, int h)
	{
		return(new int[]{Math.max(bonusTable[region], x), Math.max(bonusTable[region + 1], y),
				Math.min(bonusTable[region + 2], x + w), Math.min(bonusTable[region + 3], y + h)});
	}

	public static final boolean isEmptyClip(final int[] clip)
	{
		return(clip[0] >= clip[2] || clip[1] >= clip[3]);
	}

	public static final void setClipIndex(final Graphics g, final int offset)
	{
		g.setClip(bonusTable[offset], bonusTable[offset + 1], bonusTable[offset + 2] - bonusTable[offset],
			bonusTable[offset + 3] - bonusTable[offset + 1]);
	}

	public static final void setClipRect(final Graphics g, final int[] rect)
	{
		g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	public static final void setFullClip(final Graphics g)
	{
		g.setClip(0, 0, 176, 208);
	}

	public void run()
	{
		// start the sound
		playSound(0, false);
	}

	protected void keyPressed(int keyCode)
	{
		// check if the key is to be ignored
		if (isKeyLocked)
		{
			return;
		}

		final int ekc = mapKey(keyCode);
		// check if its a soft key and prevent it from flooding the system
		if (ekc == EXT_KEY_SOFT_LEFT || ekc == EXT_KEY_SOFT_RIGHT)
		{
			if (System.currentTimeMillis() - lastTick < 500L)
			{
				return;
			}
			lastTick = System.currentTimeMillis();
		}

		// handle the key input depending on the current state
		switch (gameState)
		{
			case STATE_MENU:
				// drop if it is still animating
				if (menuIndex != menuCount)
				{
					return;
				}
				if (ekc == EXT_KEY_LEFT)
				{
					++inputCount;
					scrollDirection = 1;
					if (menuIndex > 0)
					{
						--menuIndex;
					}
					else
					{
						menuIndex = menuLastIndex;
					}
					playSound(1, false);
				}
				else if (ekc == EXT_KEY_RIGHT)
				{
					++inputCount;
					scrollDirection = -1;
					if (menuIndex < menuLastIndex)
					{
						++menuIndex;
					}
					else
					{
						menuIndex = 0;
					}
					playSound(1, false);
				}
				else if (ekc == EXT_KEY_SELECT || ekc == EXT_KEY_SOFT_LEFT)
				{
					// ignore if a state change is already pending
					if (pendingState != 0)
					{
						return;
					}
					pendingState = menuTop - 22 + 9 + menuIndex;
					playSound(2, false);
				}
				break;

			case STATE_INGAME:

				if ((currentLevel & 0x01) == 0)
				{
					handleKey(ekc);
				}
				else
				{
					handleKeyPress(ekc);
				}

				// track the key sequence
				if (keyCode == KEYS[keySequenceIndex])
				{
					++keySequenceIndex;
					if (keySequenceIndex == KEYS.length)
					{
						keySequenceIndex = 0;
						levelState = 98;
					}
				}
				else
				{
					keySequenceIndex = 0;
				}
				break;

			case STATE_OPTIONS:

				// check if we can take keypresses
				if (optionCursor != optionCount || optionsPending || redrawPending || inputLocked || keyBusy)
				{
					break;
				}

				if (ekc == EXT_KEY_UP)
				{
					// move the option
					if (optionCursor > 0)
					{
						--optionCursor;
					}
					else
					{
						optionCursor = 1;
					}
					inputLocked = true;
				}
				else if (ekc == EXT_KEY_DOWN)
				{
					// move the option
					if (optionCursor < 1)
					{
						++optionCursor;
					}
					else
					{
						optionCursor = 0;
					}
					inputLocked = true;
				}
				else if (ekc == EXT_KEY_SELECT || ekc == EXT_KEY_SOFT_LEFT)
				{
					// perform the command
					if (optionCursor == 0)
					{
						++difficulty;
						if (difficulty > 2)
						{
							difficulty = 0;
						}
					}
					else if (optionCursor == 1)
					{
						soundEnabled = !soundEnabled;
					}
					else if (optionCursor == 2)
					{
						vibrationEnabled = !vibrationEnabled;
					}
					optionsChanged = true;
					inputLocked = true;
					optionsPending = true;
				}
				else if (ekc == EXT_KEY_SOFT_RIGHT)
				{
					// leave the options
					keyBusy = true;
					if (optionsChanged)
					{
						saveSettings();
					}
					pendingState = STATE_MENU;
					keyBusy = false;
				}
				break;

			case STATE_SCROLL_TEXT:
				if (ekc == EXT_KEY_UP)
				{
					isMovingLeft = true;
					verticalDir = -1;
				}
				else if (ekc == EXT_KEY_DOWN)
				{
					isMovingLeft = true;
					verticalDir = 1;
				}
				else if (ekc == EXT_KEY_SOFT_RIGHT)
				{
					pendingState = STATE_MENU;
				}
				break;
			case STATE_CONTROLS:
				if (ekc == EXT_KEY_SOFT_RIGHT)
				{
					pendingState = STATE_MENU;
				}
				break;
		}
	}

	protected void keyReleased(int keyCode)
	{
		final int i = mapKey(keyCode);

		// process the release depending on the frame parity
		if ((currentLevel & 0x01) == 0)
		{
			resetActions(i);
		}
		else
		{
			handleKeyRelease(i);
		}
	}

	public static final int mapKey(int keyCode)
	{
		if (keyCode == RAW_KEY_SOFT_LEFT)
		{
			return(EXT_KEY_SOFT_LEFT);
		}
		else if (keyCode == RAW_KEY_SOFT_RIGHT)
		{
			return(EXT_KEY_SOFT_RIGHT);
		}
		else if (keyCode == KEY_NUM1)
		{
			return(EXT_KEY_NUM1);
		}
		else if (keyCode == KEY_NUM3)
		{
			return(EXT_KEY_NUM3);
		}

		// map the number keys to directions
		if (keyCode == KEY_NUM4)
		{
			return(EXT_KEY_LEFT);
		}
		else if (keyCode == KEY_NUM6)
		{
			return(EXT_KEY_RIGHT);
		}
		else if (keyCode == KEY_NUM2)
		{
			return(EXT_KEY_UP);
		}
		else if (keyCode == KEY_NUM8)
		{
			return(EXT_KEY_DOWN);
		}
		else if (keyCode == KEY_NUM5)
		{
			return(EXT_KEY_SELECT);
		}
		return(instance.getGameAction(keyCode));
	}

	public static int randomRange(int min, int max)
	{
		if (min >= max)
		{
			return(min);
		}
		return(min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1));
	}

	public static final void loadSprites(boolean partFile)
	{
		try
		{
			DataInputStream stream = partFile ? openResource("c1") : openResource("c2");

			// load the frame def
			final int spriteCount = stream.readShort();
			spriteIds = readBytes(stream, spriteCount);
			spriteOffsetX = readShorts(stream, spriteCount);
			spriteOffsetY = readShorts(stream, spriteCount);
			spriteWidths = readShorts(stream, spriteCount);
			spriteHeights = readShorts(stream, spriteCount);
			partStartIndex = readShorts(stream, stream.readShort());
			final int partCount = stream.readShort();
			partSpriteIds = readShorts(stream, partCount);
			partOffsetX = readBytes(stream, partCount);
			partOffsetY = readBytes(stream, partCount);
			stream.close();
		}
		catch (java.lang.Exception e)
		{
		}
	}

	public static final void drawSpritePart(Graphics g, int frame, int x, int y, int anchor, int area)
	{
		int offsetX = 0;
		if (anchor >= 0)
		{
			if (anchor == 1)
			{
				offsetX = spriteWidths[frame] >> 1;
			}
			g.setClip(x - offsetX, y, spriteWidths[frame], spriteHeights[frame]);
		}
		else
		{
			g.clipRect(x, y, spriteWidths[frame], spriteHeights[frame]);
		}
		if (g.getClipHeight() > 0 && g.getClipWidth() > 0)
		{
			if (backImage == null)
			{
				System.out.println("real Sucks");
			}
			// backImage is shifted by the frame's offset so that the frame's region lands at x, y
			// (centred on x with anchor 1), and the clip hides the rest.
			g.drawImage(backImage, x - spriteOffsetX[frame] - offsetX, y - spriteOffsetY[frame], 0);
		}
	}

	public static final void drawSpriteClipped(Graphics g, int frame, int x, int y, int anchor, int area)
	{
		int offsetX = 0;
		if (anchor >= 0)
		{
			if (anchor == 1)
			{
				offsetX = spriteWidths[frame] >> 1;
			}
			setClipIndex(g, area);
			g.clipRect(x - offsetX, y, spriteWidths[frame], spriteHeights[frame]);
			if (frame == 178)
			{
				System.out.println(g.getClipHeight() + " " + g.getClipWidth());
			}
		}
		else
		{
			g.clipRect(x, y, spriteWidths[frame], spriteHeights[frame]);
		}
		if (g.getClipHeight() > 0 && g.getClipWidth() > 0)
		{
			final short[] imageFrame = spriteFrames[spriteIds[frame]];
			if (imageFrame == null)
			{
				System.out.println("sub error " + spriteIds[frame]);
			}
			drawSprite(g, imageFrame, x - spriteOffsetX[frame] - offsetX, y - spriteOffsetY[frame]);
		}
	}

	public static final void drawPartSprites(Graphics g, int spriteIndex, int left, int top, int clip)
	{
		// loop through all the items
		short id;
		for (int index = partStartIndex[spriteIndex]; (id = partSpriteIds[index]) >= 0; ++index)
		{
			// set the clipping and check if we should clip
			setClipIndex(g, clip);

			int x, y;
			g.clipRect(x = left + partOffsetX[index], y = top + partOffsetY[index], spriteWidths[id], spriteHeights[id]);

			if (g.getClipHeight() > 0 && g.getClipWidth() > 0)
			{
				// draw the image minus its offset
				final short[] imageFrame = spriteFrames[spriteIds[id]];
				if (imageFrame == null)
				{
					System.out.println("img " + spriteIds[id] + " " + spriteIndex);
				}
				drawSprite(g, imageFrame, x - spriteOffsetX[id], y - spriteOffsetY[id]);
			}
		}
	}

	public static int sqrtFixed(int n)
	{
		// short cut the math
		if (n == 0)
		{
			return(0);
		}

		// set the initial value
		int sqrt = (n + 1) >> 1;

		// run the basic sqrt algorithm
		for (int i = 0; i < 12; ++i)
		{
			sqrt = (sqrt + n / sqrt) >> 1;
		}
		return(sqrt);
	}

	public static int sinFixed(int x)
	{
		// set the quadrant
		int sign = 1;

		// precalc quadrants (angles in 16.16 fixed point radians)
		if (x > 102943 && x <= 205887)
		{
			x = 205887 - x;
		}
		else if (x > 205887 && x <= 308830)
		{
			x -= 205887;
			sign = -1;
		}
		else if (x > 308830)
		{
			x = 411774 - x;
			sign = -1;
		}

		// run the taylor expansion
		final int powx = mulFixed(x, x);
		int mut = mulFixed(498, powx) - 10882;
		mut = mulFixed(mut, powx) + 65536;
		mut += 32;
		mut = mulFixed(mut, x);
		return(sign * mut);
	}

	public static int mulFixed(int a, int b)
	{
		return((int)(((long)a * b) >> 16));
	}

	public static final byte[][] loadLevel(int ind)
	{
		return(splitPreset(textOffsets[ind], textOffsets[ind + 1]));
	}

    public static final byte[][] splitPreset(short p1, short length) {
        // A line may be at most textBoxWidth - 2 wide, which is 156 after initTextView. p2 marks
        // the start of the current line and p3 the last -1 break point seen.
        int v9 = textBoxWidth - 2;
        int i = p1, p2 = p1, p3 = p1, pointCount = 0;
        byte[][] pointArray = new byte[((length - p1) / 5) + 100][];

        for (; i < length; i++) {
            if (textData[i] == -2) {
                if (measureBytes(textData, p2, i) > v9) {
                    byte[] pointArray2 = copyBytes(p2, p3 - p2);
                    pointArray[pointCount++] = pointArray2;
                    pointArray[pointCount++] = copyBytes(p3 + 1, i - (p3 + 1));
                } else {
                    byte[] pointArray3 = copyBytes(p2, i - p2);
                    pointArray[pointCount++] = pointArray3;
                }
                p2 = i + 1;
                p3 = i + 1;
                continue;
            }
            if (textData[i] == -1) {
                if (measureBytes(textData, p2, i) > v9) {
                    byte[] pointArray4 = copyBytes(p2, p3 - p2);
                    pointArray[pointCount++] = pointArray4;
                    p2 = p3 + 1;
                }
                p3 = i;
            }
        }

        if (measureBytes(textData, p2, i) > v9) {
            byte[] pointArray5 = copyBytes(p2, p3 - p2);
            pointArray[pointCount++] = pointArray5;
            pointArray[pointCount++] = copyBytes(p3 + 1, i - (p3 + 1));
        } else {
            byte[] pointArray6 = copyBytes(p2, i - p2);
            pointArray[pointCount++] = pointArray6;
        }

        byte[][] pointArray7 = new byte[pointCount][];
        System.arraycopy(pointArray, 0, pointArray7, 0, pointCount);

        // bufferHeight counts the lines beyond the first itemCount (19 after initTextView), so 25
        // lines give 6. bufferWidth restarts at 0.
        if (pointCount <= itemCount) bufferHeight = 0;
        else bufferHeight = pointCount - itemCount;
        bufferWidth = 0;

        return pointArray7;
    }

    public static final byte[] copyBytes(int a, int size) {
        byte[] buff = new byte[size];
        System.arraycopy(textData, a, buff, 0, size);
        return buff;
    }

    public static final void loadConfig() {
        DataInputStream stream = openResource("cd");
        try {
            objectData = readBytes(stream, stream.readByte());
            objectFlags = readBytes(stream, stream.readByte());
            cacheBytes = readBytes(stream, stream.readByte());
            objectTypes = new byte[6];
            stream.readFully(objectTypes);
            stream.close();
        } catch (Exception e1) {}
    }

    public static final void loadCharacterMenu() {
        spriteFrames = (short[][]) null;
        spriteFrames = new short[22][];
        try {
            if (currentLevel <= 6) {
                DataInputStream stream = openResource("wl");
                stream.skip(currentLevel);
                byte idsStart = stream.readByte();
                byte idsEnd = stream.readByte();
                byte nextStart;
                if (currentLevel != 6) {
                    // The "wl" header is an 8-byte offset table. After reading entries currentLevel
                    // and currentLevel + 1, this skip lands on byte 7, which marks where the id
                    // lists end and the section data begins. Level 6 has no following entry, so
                    // its id end serves as that start.
                    stream.skip(7 - currentLevel - 2);
                    nextStart = stream.readByte();
                } else {
                    nextStart = idsEnd;
                }
                stream.skip(idsStart);
                byte[] imageIds = readBytes(stream, idsEnd - idsStart);
                stream.skip(nextStart - idsEnd);
                int pairOffset = currentLevel << 1;
                if (pairOffset > 0) {
                    stream.skip(pairOffset);
                }
                byte sectionStart = stream.readByte();
                byte sectionMiddle = stream.readByte();
                byte sectionEnd = stream.readByte();
                stream.skip(15 - pairOffset - 3);
                if (pairOffset > 0) {
                    stream.skip(sectionStart);
                }
                winTexts = readBytes(stream, sectionMiddle - sectionStart);
                loseTexts = readBytes(stream, sectionEnd - sectionMiddle);
                stream.close();
                DataInputStream imageStream = openResource("p1");
                int[] offsets = readOffsetTable(imageStream);
                int current = 0;
                for (int i = 0; i < imageIds.length; i++) {
                    if (imageIds[i] > current) {
                        imageStream.skip(offsets[imageIds[i]] - offsets[current]);
                    }
                    current = imageIds[i];
                    System.out.print(new StringBuffer().append(current).append(" ").toString());
                    if (currentLevel == 6 && current == 8) {
                        backImage = readImage(imageStream, offsets[current], offsets[current + 1]);
                    } else {
                        spriteFrames[current] = loadLevelImage(imageStream);
                    }
                    current++;
                }
                imageStream.close();
            }
            // Odd levels also read "p2". Entries 0 and 1 go to spriteFrames[2] and spriteFrames[1] in
            // stream order, then entry 2 becomes the background.
            if ((currentLevel & 1) != 0) {
                DataInputStream stream = openResource("p2");
                int[] offsets = readOffsetTable(stream);
                if (currentLevel <= 6) {
                    spriteFrames[2] = loadLevelImage(stream);
                    spriteFrames[1] = loadLevelImage(stream);
                    backImage = readImage(stream, offsets[2], offsets[3]);
                } else {
                    stream.skip(offsets[3]);
                    backImage = readImage(stream, offsets[3], offsets[4]);
                }
                stream.close();
            }
        } catch (Exception e1) {
            System.out.println("LOAD COMMON DATA ERROR");
            e1.printStackTrace();
        }
    }

    public static final int[] readOffsetTable(DataInputStream stream) throws IOException {
        stream.readInt();
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = stream.readInt();
        }
        return offsets;
    }

    public static final void loadBg() {
        int pairIndex = currentLevel >> 1;
        int group;
        if (currentLevel == 4) {
            group = 1;
        } else if (currentLevel == 6) {
            group = 2;
        } else {
            group = pairIndex;
        }
        try {
            DataInputStream stream = openResource("t");
            int[] offsets = readOffsetTable(stream);
            stream.skip(offsets[group] - offsets[0]);
            iconImage = readImage(stream, offsets[group], offsets[group + 1]);
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            DataInputStream stream = openResource("d");
            enemyParts = new byte[stream.readByte()];
            stream.readFully(enemyParts);
            for (int i = 0; i < 3; i++) {
                short blockSize = stream.readShort();
                if (group == i) {
                    tileTypeCount = stream.readByte();
                    tileSources = new short[tileTypeCount << 1];
                    for (int j = 0; j < tileSources.length; j++) {
                        tileSources[j] = stream.readShort();
                    }
                    blockBank = new byte[stream.readByte()];
                    stream.readFully(blockBank);
                    byte segmentCount = stream.readByte();
                    blockWidths = new short[segmentCount];
                    bankWidth = 0;
                    for (int j = 0; j < segmentCount; j++) {
                        blockWidths[j] = stream.readShort();
                    }
                    // Widths are summed in bank order, so a block listed twice in blockBank
                    // counts twice.
                    for (int j = 0; j < blockBank.length; j++) {
                        bankWidth += blockWidths[blockBank[j]];
                    }
                    // The tiles take what is left of this group's block: blockSize minus
                    // the block widths (2 bytes each plus a count byte), the tile sources (2 bytes
                    // per short plus a count byte) and the bank bytes plus their count byte. For
                    // 3 widths, 4 source shorts and 5 bank entries, a 100-byte block leaves 100 - 7 -
                    // 17 - 6 = 70 bytes.
                    blockTiles = new byte[blockSize - segmentCount * 2 - 1 - tileSources.length * 2 - 1 - (blockBank.length + 1)];
                    stream.readFully(blockTiles);
                } else {
                    stream.skip(blockSize);
                }
            }
            enemyDamage = new byte[5];
            stream.readFully(enemyDamage);
            for (int i = 0; i < 5; i++) {
                System.out.print(new StringBuffer().append(enemyDamage[i]).append(" ").toString());
            }
            System.out.println();
            for (int i = 0; i < 3; i++) {
                if (group == i) {
                    mapTiles = new short[stream.readShort()];
                    for (int j = 0; j < mapTiles.length; j++) {
                        mapTiles[j] = stream.readShort();
                    }
                } else {
                    stream.skip(stream.readShort() << 1);
                }
            }
            short startCount = stream.readShort();
            if (currentLevel == 0) {
                lightPolygon = new int[startCount << 1];
                for (int i = 0; i < startCount; i++) {
                    lightPolygon[i] = stream.readShort();
                }
            } else {
                stream.skip(startCount << 1);
            }
            stream.skip(pairIndex);
            byte tailStart = stream.readByte();
            enemySpawns = new short[stream.readByte() - tailStart >> 1];
            if (enemySpawns.length > 0) {
                stream.skip(4 - pairIndex - 2 + 1 + tailStart);
                for (int i = 0; i < enemySpawns.length; i++) {
                    enemySpawns[i] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static final void loadSounds() {
        byte[] soundBuf = null;
        InputStream is = null;
        String prefix = "/";
        for (byte i = 0; i < 10; i++) {
            if (soundPlaying[i]) {
                String path = new StringBuffer(prefix).append(i).append(".amr").toString();
                try {
                    is = instance.getClass().getResourceAsStream(path);
                    int size = soundSizes[i] + 2000;
                    if (size < 10000) size = 10000;
                    soundBuf = new byte[size];
                    is.read(soundBuf);
                } catch (Exception ex) {}
                waitFrame();
                try {
                    sounds[i] = new Sound(soundBuf, 5);
                    sounds[i].play(1);
                    sounds[i].stop();
                    Thread.yield();
                } catch (Exception ex) {}
                waitFrame();
            } else {
                String path = new StringBuffer(prefix).append(i).append(".mid").toString();
                try {
                    is = instance.getClass().getResourceAsStream(path);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                waitFrame();
                try {
                    players[i] = Manager.createPlayer(is, "audio/midi");
                    players[i].prefetch();
                } catch (Exception ex) {
                    System.out.println("Sound ERROR");
                }
                waitFrame();
            }
        }
    }

    public static final void stopSound() {
        if (soundEnabled) {
            try {
                if (currentSoundIndex >= 0) {
                    if (soundPlaying[currentSoundIndex])
                        sounds[currentSoundIndex].stop();
                    else
                        players[currentSoundIndex].stop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void playSound(int idx, boolean loop) {
        // With sound off or a negative index nothing plays, but timeStamp still moves.
        if (!soundEnabled || idx < 0) {
            timeStamp = System.currentTimeMillis();
            return;
        }
        try {
            // Repeats of sound 8 within 300 ms and of sound 6 within 100 ms are dropped. These
            // returns leave timeStamp unchanged, so the window counts from the last sound that
            // actually started.
            if (!soundPlaying[idx]) {
                // MIDI playback
                if (idx == 8 && currentSoundIndex == 8 && System.currentTimeMillis() - timeStamp < 300)
                    return;
                if (idx == 6 && currentSoundIndex == 6 && System.currentTimeMillis() - timeStamp < 100)
                    return;
                if (levelState > 1 && idx > 4 && levelState != 79)
                    return;
                if (currentSoundIndex >= 0) {
                    if (soundPlaying[currentSoundIndex])
                        sounds[currentSoundIndex].stop();
                    else
                        players[currentSoundIndex].stop();
                }
                players[idx].setMediaTime(0);
                players[idx].start();
            } else {
                // sampled playback
                if (idx == 8 && currentSoundIndex == 8 && System.currentTimeMillis() - timeStamp < 300)
                    return;
                if (idx == 6 && currentSoundIndex == 6 && System.currentTimeMillis() - timeStamp < 100)
                    return;
                if (currentSoundIndex >= 0) {
                    if (soundPlaying[currentSoundIndex])
                        sounds[currentSoundIndex].stop();
                    else
                        players[currentSoundIndex].stop();
                }
                sounds[idx].play(1);
            }
            currentSoundIndex = idx;
            timeStamp = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        timeStamp = System.currentTimeMillis();
    }

    public static final void initScreen() {
        if (splashImage == null)
            loadLogoImages(false);
        // Mode 4 with frame base 23 applies only while isLoadRequested, isResetRequested and
        // savedGameExists are all false; otherwise mode 5 with base 22.
        if (!isLoadRequested && !isResetRequested && !savedGameExists) {
            menuLastIndex = 4;
            menuTop = 23;
        } else {
            menuLastIndex = 5;
            menuTop = 22;
        }
        menuCount = menuIndex;
        isKeyLocked = false;
    }

    public static final void paintScrollMenu(Graphics g) {
        if (redrawPending) {
            setFullClip(g);
            g.drawImage(splashImage, 0, 0, 0);
            g.setColor(0x515050);
            g.drawLine(0, 203, 176, 203);
            g.drawLine(0, 201, 176, 201);
            g.drawLine(0, 187, 176, 187);
            g.drawLine(0, 185, 176, 185);
            redrawPending = false;
        }
        setFullClip(g);
        g.setColor(0x000000);
        g.fillRect(12, 190, 151, 9);
        if (inputCount > 0) {
            // The slide takes 15 frames of 10 pixels each (150 / 15). The outgoing frame
            // (menuCount) moves from x 88 in scrollDirection, and the incoming one follows 150
            // pixels behind; with direction 1 at inputCount 5 they sit at 138 and -12.
            drawText(g,
                menuCount + menuTop,
                88 + (scrollDirection * inputCount * 150) / 15,
                199, 9, 8);
            drawText(g,
                menuIndex + menuTop,
                88 + ((scrollDirection * inputCount * 150) / 15) - (scrollDirection * 150),
                199, 9, 8);

            int dx1, dx2;
            if (scrollDirection == -1) {
                dx1 = 14;
                dx2 = 7;
            } else {
                dx1 = 0;
                dx2 = 21;
            }

            g.setClip(3, 189, 7, 11);
            g.drawImage(bgImage, 3 - dx1, 189, 0);

            g.setClip(165, 189, 7, 11);
            g.drawImage(bgImage, 165 - dx2, 189, 0);

            inputCount++;

            if (inputCount >= 15) {
                inputCount = 0;
                menuCount = menuIndex;
            }
        } else {
            g.setClip(3, 189, 7, 11);
            g.drawImage(bgImage, 3, 189, 0);

            g.setClip(165, 189, 7, 11);
            g.drawImage(bgImage, 158, 189, 0);

            drawText(g, menuIndex + menuTop, 88, 199, 9, 0);
        }
    }

    public static final void paintFooter(Graphics g, int idLeft, int idRight) {
        setFullClip(g);

        g.setColor(0x555555);
        g.fillRect(0, 197, 176, 11);

        if (idLeft > 0) drawText(g, idLeft, 3, 198, 0, 0);
        if (idRight > 0) drawText(g, idRight, 172, 198, 2, 0);
    }

    public static final void paintHeader(Graphics g, int id) {
        setFullClip(g);

        g.setColor(0x555555);
        g.fillRect(0, 0, 176, 11);

        drawText(g, id, 88, 1, 1, 0);
    }

    public static final void paintBackground(Graphics g, int color) {
        setFullClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x000000);
        g.drawLine(0, 11, 176, 11);
        g.drawLine(0, 196, 176, 196);
    }

    public static final void paintControlsScreen(Graphics graphics) {
        if (redrawPending) {
            paintBackground(graphics, 3816152);
            paintHeader(graphics, 26);
            paintFooter(graphics, 0, 36);
            int widest = measureText(54);
            int rowY = 86;
            drawText(graphics, 54, 174, rowY, 10, 0);
            drawText(graphics, 53, 3, rowY, 8, 0);
            rowY -= 11;
            drawText(graphics, 52, 173 - (widest - measureText(52)) + 1, rowY, 10, 0);
            drawText(graphics, 51, 3, rowY, 8, 0);
            rowY -= 11;
            drawText(graphics, 50, 88, rowY, 9, 0);
            int middleY = 100;
            drawText(graphics, 55, 88, middleY, 1, 0);
            middleY += 11;
            drawText(graphics, 57, 173 - (widest - measureText(57)) + 1, middleY, 2, 0);
            drawText(graphics, 56, 3, middleY, 0, 0);
            int bottomY = 131;
            drawText(graphics, 58, 88, bottomY, 1, 0);
            bottomY += 11;
            drawText(graphics, 60, 174, bottomY, 2, 0);
            drawText(graphics, 59, 3, bottomY, 0, 0);
            redrawPending = false;
        }
    }

    public static final void paintOptionsScreen(Graphics graphics) {
        if (redrawPending) {
            paintBackground(graphics, 3816152);
            paintHeader(graphics, 24);
            paintFooter(graphics, 38, 36);
            optionsPending = true;
            paintOptionRow(graphics, 0, optionCursor == 0);
            paintOptionRow(graphics, 1, optionCursor == 1);
            optionCount = optionCursor;
            redrawPending = false;
        } else if (inputLocked) {
            if (!optionsPending) {
                paintOptionRow(graphics, optionCount, false);
            }
            paintOptionRow(graphics, optionCursor, true);
            inputLocked = false;
            optionCount = optionCursor;
        }
        optionsPending = false;
    }

    public static final void paintOptionRow(Graphics graphics, int option, boolean selected) {
        int frameColor;
        if (selected) {
            frameColor = 0;
        } else {
            frameColor = 3816152;
        }
        int rowY;
        int labelId;
        int valueId;
        if (option == 0) {
            rowY = 86;
            labelId = 28;
            valueId = 29 + difficulty;
        } else {
            rowY = 113;
            labelId = 32;
            valueId = 33;
            if (!soundEnabled) {
                valueId++;
            }
        }
        if (optionsPending) {
            setFullClip(graphics);
            graphics.setColor(3816152);
            graphics.fillRoundRect(5, rowY - 2, 167, 14, 6, 6);
            drawText(graphics, labelId, 8, rowY, 0, 0);
            drawText(graphics, valueId, 167, rowY, 2, 0);
        }
        setFullClip(graphics);
        graphics.setColor(frameColor);
        graphics.drawRoundRect(5, rowY - 2, 166, 13, 6, 6);
    }

    public static final void initTextView() {
        textBoxX = 5;
        textBoxY = 19;
        textBoxWidth = 158;
        textBoxHeight = 171;
        itemCount = 19;
        moveSpeed = 70;
        jumpHeight = 3500460;
        fallSpeed = 0;
        gravity = 2237069;
        boxVisible = true;
        isFalling = true;
        landingY = 0;
        levelData = loadLevel(0);
        optionsPending = true;
        redrawPending = true;
        if (menuBackground == null) {
            // Created once and reused. Its width is the same textBoxWidth that limits line width in
            // splitPreset.
            menuBackground = Image.createImage(textBoxWidth, textBoxHeight);
            backGraphics = menuBackground.getGraphics();
        }
        if (logoImage == null) {
            logoImage = Image.createImage(7, textBoxHeight);
            drawEdges(logoImage.getGraphics());
        }
    }

    public static final void paintTextScreen(Graphics graphics) {
        tickScroll();
        paintList();
        if (redrawPending) {
            paintBackground(graphics, 3816152);
            paintHeader(graphics, 25);
            paintFooter(graphics, 0, 36);
        }
        paintScrollbar(graphics);
        redrawPending = false;
        inputLocked = false;
    }

    public static final void paintMessageBox(Graphics graphics, boolean first) {
        setFullClip(graphics);
        int textId;
        if (first) {
            textId = 41;
        } else {
            textId = 42;
        }
        int halfWidth = (measureText(textId) >> 1) + 10;
        graphics.setColor(13858818);
        graphics.fillRoundRect(88 - halfWidth, 89, halfWidth << 1, 30, 8, 8);
        graphics.setColor(8014607);
        graphics.drawRoundRect(88 - halfWidth - 1, 89, (halfWidth << 1) + 1, 30, 8, 8);
        drawText(graphics, textId, 88, 104, 5, 0);
    }

    public static final void loadLogoImages(boolean firstOnly) {
        try {
            DataInputStream stream = openResource("logo");
            stream.readInt();
            int count = stream.readUnsignedShort();
            int[] offsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                offsets[i] = stream.readInt();
            }
            // firstOnly reads entry 0 as splashImage; otherwise entries 1 and 2 become splashImage and
            // bgImage.
            if (firstOnly) {
                splashImage = readImage(stream, offsets[0], offsets[1]);
            } else {
                stream.skip(offsets[1] - offsets[0]);
                splashImage = readImage(stream, offsets[1], offsets[2]);
                bgImage = readImage(stream, offsets[2], offsets[3]);
            }
            if (titleImage == null) {
                if (firstOnly) {
                    stream.skip(offsets[3] - offsets[1]);
                }
                titleImage = readImage(stream, offsets[3], offsets[4]);
            }
            stream.close();
        } catch (Exception e1) {}
    }


    public static final void drawLoadingBar(Graphics g)
    {
        if (redrawPending)
        {
            setFullClip(g);
            g.drawImage(splashImage, 0, 0, 0);
            g.setColor(0xAEFF00);
            g.drawRect(43, 193, 88, 10);

            redrawPending = false;
        }

        if (inputLocked)
        {
            g.setColor(0xFFDE43);
            g.setClip(44, 194, 86, 8);

            g.fillRect(43, 193, loadStep * 88 / 25, 10);
            if (loadStep >= 26)
            {
                pendingState = STATE_MENU;

                Thread t = new Thread(instance);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            }

            inputLocked = false;
        }
    }

    /**
     * Reads end - start bytes from the stream and creates an image from them
     */
    public static final Image readImage(DataInputStream stream, int start, int end)
    {
        byte[] data = null;
        try
        {
            data = new byte[end - start];
            stream.readFully(data);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Open the record store and check that its first record can be read
     */
    public static final boolean openRecordStore(String recordStoreName)
    {
        try
        {
            recordStore.closeRecordStore();
        } catch (Exception err)
        {
        }
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            new ByteArrayInputStream(recordStore.getRecord(1));
            return true;
        } catch (Exception err)
        {
            return false;
        }
    }

    /**
     * Delete the record store
     */
    public static void deleteRecordStore(String recordStoreName)
    {
        try
        {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception err)
        {
        }

        try
        {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception err)
        {
        }
        ;

        recordStore = null;
    }

    /**
     * Save progress
     */
    public static final void saveProgress()
    {
        deleteRecordStore("SG");

        try
        {
            recordStore = RecordStore.openRecordStore("SG", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(currentLevel);
            byte[] rec = bos.toByteArray();
            recordStore.addRecord(rec, 0, rec.length);

            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception err)
        {
        }
        ;
    }

    /**
     * Load progress
     */
    public static final void loadProgress()
    {
        try
        {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception err)
        {
        }
        ;

        try
        {
            recordStore = RecordStore.openRecordStore("SG", false);
            ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bis);
            currentLevel = dis.readInt();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception err)
        {
        }
        ;
    }

    /**
     * Save settings
     */
    public static final void saveSettings()
    {
        deleteRecordStore("SS");

        try
        {
            recordStore = RecordStore.openRecordStore("SS", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(difficulty);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            byte[] rec = bos.toByteArray();
            recordStore.addRecord(rec, 0, rec.length);
            recordStore.closeRecordStore();

        } catch (Exception err)
        {
        }
        ;
    }

    /**
     * Load settings
     */
    public static final void loadSettings()
    {
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception err)
            {
            }
            ;
        }

        try
        {
            recordStore = RecordStore.openRecordStore("SS", false);
            ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bis);
            waitFrame();
            difficulty = dis.readInt();
            soundEnabled = dis.readBoolean();
            vibrationEnabled = dis.readBoolean();
            recordStore.closeRecordStore();
            recordStore = null;
            waitFrame();
        } catch (Exception err)
        {
        }
    }

    public static final void resetProgress()
    {
        deleteRecordStore("SG");
        menuTop = 23;
        menuIndex = 0;
    }

    protected void showNotify()
    {
        super.showNotify();

        if ((currentLevel & 1) == 0 && messageOpen)
        {
            isLoadRequested = false;
        }
        redrawPending = true;
        optionsPending = true;
    }


    protected void hideNotify()
    {
        super.hideNotify();

        if (gameState == STATE_INGAME && levelState <= 10)
        {
            isLoadRequested = true;
        }
    }

    /**
     * Advances the loading progress and waits until the loading bar has been drawn
     */
    public static final void waitFrame()
    {
        inputLocked = true;
        loadStep++;
        while (inputLocked)
        {
            try
            {
                Thread.sleep(delta);
            } catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Converts a little-endian 16-bit value
     */
    public static final short swapShortBytes(int value)
    {
        value = value >>> 8 | value << 8;
        return (short) (value & 0xFFFF);
    }

    /**
     * Decodes a GIF stream into 4444 ARGB pixels; elements 0 and 1 hold width and height,
     * pixels of the first pixel's color become transparent
     */
    public static short[] loadLevelImage(DataInputStream is)
    {
        short[] img = null;
        try
        {
            final short width = swapShortBytes(is.readUnsignedShort());
            final short height = swapShortBytes(is.readUnsignedShort());
            System.out.println(width + " " + height);

            img = new short[2 + width * height];
            img[0] = width;
            img[1] = height;

            // global color table size from the packed flags
            int flags = is.read();
            int mapSize = 2 << (flags & 7);

            // skip background color index and aspect ratio byte to get to the color table
            is.read();
            is.skip(1);
            byte palette[] = new byte[mapSize * 3];
            short[] palette16 = new short[mapSize];
            is.readFully(palette);

            for (int i = 0, paletteX = 0; i < palette16.length; i++)
            {
                final int r = (palette[paletteX++] & 0xFF);
                final int g = (palette[paletteX++] & 0xFF);
                final int b = (palette[paletteX++] & 0xFF);
                palette16[i] = (short) (0xF000 | ((r & 0xF0) << 4) | ((g & 0xF0)) | (b >>> 4));
            }

            int c = is.read();
            // Passes over extension blocks (0x21, a label, then sub-blocks up to a zero length) to
            // the image separator 0x2C; a stream that ends before it is an error.
            while (c != 0x2c)
            {
                if (c == -1)
                {
                    throw new java.io.EOFException();
                }
                if (c == 0x21)
                {
                    is.read();
                    for (int n = is.read(); n > 0; n = is.read())
                    {
                        is.skipBytes(n);
                    }
                }
                c = is.read();
            }
            // skip the image descriptor
            is.skip(9);

            // read GIF pixel stream

            // variable length size
            int codeSize = is.read();

            final int data_size = width * height;
            byte[] data = new byte[data_size];
            short[] prefix = new short[BIT_CACHE_SIZE];
            byte[] suffix = new byte[BIT_CACHE_SIZE];

            byte[] pixelStack = new byte[BIT_CACHE_SIZE + 1];

            final int cc = 1 << codeSize, eofCode = cc + 1;
            int available = cc + 2, oldCode = -1, codeMask = (1 << codeSize + 1) - 1, bits = codeSize + 1;

            for (int code = 0; code < cc; code++)
            {
                prefix[code] = 0;
                suffix[code] = (byte) code;
            }

            int datum = 0;
            int bit = 0;
            int first = 0;
            int top = 0;
            int pi = 0;

            int i = 0;
            int blockSize = 0;
            int bufpos = 0;
            byte block[] = new byte[256];

            while (i < data_size)
            {
                if (top == 0)
                {
                    if (bit < bits)
                    {
                        if (blockSize == 0)
                        {
                            blockSize = (is.read());

                            int count, n = 0;
                            if (blockSize > 0)
                            {
                                while (n < blockSize)
                                {
                                    count = is.read(block, n, blockSize - n);
                                    if (count == -1)
                                    {
                                        break;
                                    }
                                    n += count;
                                }
                            }
                            if (blockSize <= 0)
                            {
                                break; // no more stream
                            }
                            bufpos = 0;
                        }

                        datum += (block[bufpos] & 0xFF) << bit;
                        bit += 8;

                        bufpos++;
                        blockSize--;
                        continue;
                    }

                    int code = datum & codeMask;
                    datum >>= bits;
                    bit -= bits;

                    // EOI
                    if (code > available || code == eofCode)
                    {
                        break;
                    }

                    // clear and reset the code table
                    if (code == cc)
                    {
                        bits = codeSize + 1;
                        codeMask = (1 << bits) - 1;
                        available = cc + 2;
                        oldCode = -1;
                        continue;
                    }

                    if (oldCode == -1)
                    {
                        pixelStack[top++] = suffix[code];
                        oldCode = code;
                        first = code;
                        continue;
                    }

                    int inCode = code;
                    if (code == available)
                    {
                        pixelStack[top++] = (byte) first;
                        code = oldCode;
                    }

                    while (code > cc)
                    {
                        pixelStack[top++] = suffix[code];
                        code = prefix[code];
                    }

                    first = suffix[code] & 0xFF;
                    if (available >= BIT_CACHE_SIZE)
                    {
                        break;
                    }

                    pixelStack[top++] = (byte) first;

                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;

                    if (((available & codeMask) == 0) && (available < BIT_CACHE_SIZE))
                    {
                        bits++;
                        codeMask += available;
                    }

                    oldCode = inCode;
                }

                top--;

                data[pi++] = pixelStack[top];
                i++;
            }

            for (i = 0; i < data_size; i++)
            {
                img[2 + i] = palette16[data[i] & 0xFF];
                if (data[i] == data[0])
                {
                    img[2 + i] &= 0x0FFF;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            is.skip(2);
        } catch (Exception e)
        {
            System.out.println("LAST SHORT BUG");
            e.printStackTrace();
        }

        return img;
    }

    public static void drawSprite(Graphics graphics, short[] pixels, int dstX, int dstY)
    {
        try
        {
            // backDirectGraphics is used when isVibrating is set. Any exception, such as a null graphics
            // object, means nothing is drawn.
            DirectGraphics dgraphics = isVibrating ? backDirectGraphics : directGraphics;

            dgraphics.drawPixels(pixels, true, 2, pixels[0], dstX, dstY, pixels[0], pixels[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e)
        {
        }
    }


    public static final void renderChaseFrame(Graphics g)
    {
        levelStartTime = System.currentTimeMillis();

        if (levelState > 10)
        {
            if (levelState == 78)
            {
                drawMenu(g, (short) 49, 0, 36);
                return;
            }

            if (levelState == 79)
            {
                // Sound 9 is requested on every frame once 50 seconds have passed since timeStamp.
                if (System.currentTimeMillis() - timeStamp >= 50000L)
                {
                    playSound(9, false);
                }

                setFullClip(g);
                redrawPending = true;
                if (redrawPending)
                {
                    g.drawImage(backImage, 0, 0, 0);
                    drawCounters(g, (short) 0, (short) 36);
                }

                // mapHeight is in eighths of a pixel. Lines are 9 pixels apart, and only those
                // overlapping y 168 to 196 are drawn.
                int i, x = mapHeight >> 3;

                for (i = 0; i < levelData.length; i++)
                {
                    if (x <= 196 && x + 9 >= 168)
                    {
                        drawTextBytes(g, levelData[i],
                          GAME_SCREEN_WIDTH / 2,
                          x, 1, 12
                         );
                    }
                    x += 9;
                }

                if (x > 196)
                {
                    mapHeight--;
                }
                return;
            }

            if (levelState == 80)
            {
                drawMenu(g, (short) 48, 0, 36);
                return;
            }

            if (levelState == 100)
            {
                drawMenu(g, (short) 40, 39, 36);
                return;
            }
            if (levelState == 90)
            {
                paintMessageBox(g, true);
                levelState = 99;
                return;
            }
            if (levelState == 99)
            {
                if (livesLeft == 3)
                {
                    setupTrack();
                }
                resetPanel();
                resetRace();
                levelState = 0;
            } else if (levelState == 98)
            {
                clearBuffers();
                currentLevel++;

                saveProgress();
                openLevelIntro();
                return;
            } else if (levelState == 89)
            {
                paintMessageBox(g, false);
                levelState = 97;
                return;
            } else if (levelState == 97)
            {
                switchState(true);
                return;
            }
        }

        directGraphics = DirectUtils.getDirectGraphics(g);

        if (!isLoadRequested)
        {
            updateRaceState();
            if (isSaving)
            {
                isSaving = false;
                return;
            }

            tickTimer();
            updateGame();
            updateSteering();

            if (autoPlay)
            {
                updateObstacles(0);
            } else
            {
                updateObstacles(playerSpeed);
            }
            updateCars();
        }
        drawBackground(g);
        drawWheel(g);

        drawObstacles(g, false);
        drawSprites(g, false);
        drawEffect(g);

        drawMarker(g);
        drawObstacles(g, true);

        drawSprites(g, true);
        drawHud(g);
        drawGauge(g);

        if (messageOpen)
        {
            drawMessageBox(g);
        }

        int shift = 42;

        if (!isLoadRequested)
        {
            shift++;
        } else
        {
            drawPausePanel(g);
            shift += 2;
        }

        drawCounters(g, (short) shift, (short) 36);

        long l = System.currentTimeMillis() - levelStartTime;
        if (l < 142)
        {
            try
            {
                Thread.sleep(142 - l);
            } catch (InterruptedException e)
            {
            }
        }
    }

    public static final void updateGame()
    {
        updateCamera();
        updateCamera();
        updateCamera();

        // Precedence reads (bonusPoints - stageIndex) >> 7 > 50, so a new event needs at least
        // 51*128 = 6528 units since the last one ended. Events never start in states 2 to 5.
        if (!isAnimating && !isPaused
                && bonusPoints - stageIndex >> 7 > 50
                && (levelState < 2 || levelState > 5))
        {
            // Both cases open a 12800-unit window with timeLeft at its midpoint: bonusPoints 1000
            // gives distanceX 13800 and timeLeft 7400. Only one event runs at a time, since both
            // flags must be false to start.
            switch (randomRange(1, 2))
            {
                case 1:
                    activeCount = bonusPoints;
                    distanceX = bonusPoints + 12800;
                    timeLeft = (distanceX + activeCount) >> 1;
                    attempts = (distanceX - activeCount);
                    isPaused = true;
                    break;
                case 2:
                    activeCount = bonusPoints;
                    distanceX = bonusPoints + 12800;
                    timeLeft = (distanceX + activeCount) >> 1;
                    attempts = (distanceX - activeCount);
                    isAnimating = true;
                    break;
            }
        }

        roadLeftEdge = getLeftEdge(193);
        roadRightEdge = getRightEdge(193);

        if (isAnimating)
        {
            scrollUp();
        }

        if (isPaused)
        {
            scrollDown();
        }
        advanceHeight();
    }

    public static final void advanceHeight()
    {
        // The integer part moves bonusPoints: playerSpeed 6553600 (100.0) adds 100 per frame, and
        // speedLevel gains 819200.
        bonusPoints += playerSpeed >> 16;
        speedLevel += playerSpeed >> 3;
    }

    public static final void drawWheel(Graphics g)
    {
        g.setClip(0, 45, GAME_SCREEN_WIDTH, 200);
        g.setColor(0);

        int k = 2;
        for (int i = 47; i >= 5; i--)
        {
            final int l = getLeftLimit(i);
            final int l2 = getRightLimit(i);
            barPoints[k] = l < 0 ? -1 : l;
            barPoints[90 - k - 1] = l2 > GAME_SCREEN_WIDTH ? GAME_SCREEN_WIDTH : l2;
            barPoints[90 + k] = 20 + i * 4;
            barPoints[180 - k - 1] = 20 + i * 4;

            k++;
        }
        directGraphics.fillPolygon(barPoints,
                                   2, barPoints,
                                   92,
                                   86, colorShadow
                                  );

        directGraphics.fillPolygon(barPoints, 0, barPoints, 90, 45, colorHighlight);
        directGraphics.fillPolygon(barPoints, 45, barPoints, 135, 45, colorHighlight);

        drawRoad(g);
    }

    public static void scrollUp()
    {
        int s = bonusPoints - coinCount >> 7;
        int m = bonusPoints - coinCount >> 7;

        if (bonusPoints < timeLeft)
        {
            if (s > 15)
            {
                coinCount = bonusPoints - 1;
                m = bonusPoints - coinCount >> 7;
            }

            scrollX += m;
            boostTimer += m;
        } else
        {
            if (scrollX - s >= 0)
            {
                scrollX -= m;
            }

            if (boostTimer - s >= 0)
            {
                boostTimer -= m;
            }
        }

        roadTilt += playerSpeed >> 17;
        if (roadTilt > CAR_CAMERA_INITIAL_ANGLE * 2)
        {
            roadTilt = CAR_CAMERA_INITIAL_ANGLE * 2;
        }
        coinCount = bonusPoints;

        // stageIndex marks the end, so the 6528-unit gap in updateGame counts from here.
        if (bonusPoints >= distanceX)
        {
            isAnimating = false;
            stageIndex = bonusPoints;
        }
    }

    public static void scrollDown()
    {
        int s = bonusPoints - coinCount >> 7;
        int m = bonusPoints - coinCount >> 7;

        if (bonusPoints < timeLeft)
        {
            if (s > 15)
            {
                coinCount = bonusPoints - 1;
                m = bonusPoints - coinCount >> 7;
            }

            scrollX -= m;
            boostTimer -= m;
        } else
        {
            if (scrollX + s <= 0)
            {
                scrollX += m;
            }

            if (boostTimer + s <= 0)
            {
                boostTimer += m;
            }
        }

        roadTilt -= playerSpeed >> 17;
        if (roadTilt < -CAR_CAMERA_INITIAL_ANGLE * 2)
        {
            roadTilt = -CAR_CAMERA_INITIAL_ANGLE * 2;
        }
        coinCount = bonusPoints;

        if (bonusPoints >= distanceX)
        {
            isPaused = false;
            stageIndex = bonusPoints;
        }
    }

    public static final void handleKeyPress(int keyCode)
    {
        if (levelState == 100)
        {
            if (keyCode == EXT_KEY_SOFT_LEFT)
            {
                levelState = 90;
                levelData = null;
            } else if (keyCode == EXT_KEY_SOFT_RIGHT)
            {
                isResetRequested = true;
                levelState = 89;
            }
            return;
        }

        if (keyCode == EXT_KEY_SOFT_LEFT)
        {
            isLoadRequested = !isLoadRequested;
        } else if (keyCode == EXT_KEY_SOFT_RIGHT)
        {
            // Outside states 79 and 80 the current state is kept in savedLevelState before switching
            // to 89.
            if (levelState != 80 && levelState != 79)
            {
                savedLevelState = levelState;
                levelState = 89;
            } else
            {
                stopSound();
                currentLevel = 7;
                openLevelIntro();
                pendingState = STATE_MENU;
            }
        }

        // Steering and throttle input is taken only while inputEnabled is set and the game is not
        // frozen.
        if (!inputEnabled || isLoadRequested)
        {
            return;
        }

        // Keys 1 and 3 act as up plus left and up plus right.
        if (keyCode == UP || keyCode == EXT_KEY_NUM1 || keyCode == EXT_KEY_NUM3)
        {
            verticalDir = -1;
        } else if (keyCode == DOWN)
        {
            verticalDir = 1;
        }

        if (keyCode == LEFT || keyCode == EXT_KEY_NUM1)
        {
            horizontalDir = -1;
        } else if (keyCode == RIGHT || keyCode == EXT_KEY_NUM3)
        {
            horizontalDir = 1;
        }
    }

    public static final void handleKeyRelease(int keyCode)
    {
        if (horizontalDir != 0 && levelState <= 2)
        {
            updateMarkerIndex(0);
        }

        // Key 0, 1 and 3 clear both axes; the other keys clear only their own axis.
        switch (keyCode)
        {
            case 0:
            case EXT_KEY_NUM1:
            case EXT_KEY_NUM3:
                horizontalDir = 0;
                verticalDir = 0;
                break;
            case UP:
            case DOWN:
                verticalDir = 0;
                break;
            case LEFT:
            case RIGHT:
                horizontalDir = 0;
                break;
        }
    }

    public static final void updateSteering()
    {
        // With no health left the phase ends, except in state 4 and in states from 10 up.
        if (playerHealth <= 0 && levelState != 4 && levelState < 10)
        {
            endRace(false);
        }

        if (horizontalDir != 0)
        {
            updateMarkerIndex(2);
        }

        boolean offRoad = false;
        // Off-road when an edge at row 193 comes within carHalfWidth of x 88, where drawMarker draws.
        if (roadLeftEdge > 88 - carHalfWidth || roadRightEdge < 88 + carHalfWidth)
        {
            if (checkHit(193, 88, carLength, carHalfWidth, roadLeftEdge <= 88 - carHalfWidth, true))
            {
                playerSpeed = 0;
            } else if (playerSpeed >= 7864320)
            {
                playerSpeed -= 81920;
            } else
            {
                playerSpeed -= 20480;
            }

            if (playerSpeed < 0)
            {
                playerSpeed = 0;
            }
            offRoad = true;
        }

        // playerSpeed is 16.16 fixed point capped at 240.0 (15728640). scaleFactors gives the gain
        // per frame: +10.0 below 30, +6.0 from 30, +3.0 from 60 and +1.0 from 180.
        if (verticalDir == -1 && playerSpeed < 15728640)
        {
            int gainIndex = 0;

            if (playerSpeed >= 11796480)
            {
                gainIndex = 3;
            } else if (playerSpeed >= 3932160)
            {
                gainIndex = 2;
            } else if (playerSpeed >= 1966080)
            {
                gainIndex = 1;
            }

            if (offRoad)
            {
                if (playerSpeed < 7864320)
                {
                    playerSpeed += scaleFactors[gainIndex] >> 1;
                }
            } else
            {
                playerSpeed += scaleFactors[gainIndex];
                if (playerSpeed > 15728640)
                {
                    playerSpeed = 15728640;
                }
            }
        } else if (verticalDir == 1 && playerSpeed > 0)
        {
            playerSpeed -= 655360;
            if (playerSpeed < 0)
            {
                playerSpeed = 0;
            }
        }

        if (horizontalDir == -1 && roadLeftEdge < 88)
        {
            tiltWheel(true);
            if (isAnimating || isPaused)
            {
                backdropX -= 2;
                // backdropX wraps so it stays strictly between -176 and 176.
                if (backdropX <= -GAME_SCREEN_WIDTH)
                {
                    backdropX += GAME_SCREEN_WIDTH;
                }
            }
        } else if (horizontalDir == 1 && roadRightEdge > 88)
        {
            tiltWheel(false);
            if (isAnimating || isPaused)
            {
                backdropX += 2;
                if (backdropX >= GAME_SCREEN_WIDTH)
                {
                    backdropX -= GAME_SCREEN_WIDTH;
                }
            }
        }
    }

    public static final void tiltWheel(boolean left)
    {
        int i = (playerSpeed >> 16) + 64;
        if (left)
        {
            roadTilt += i;
        } else
        {
            roadTilt -= i;
        }
    }

    public static final void drawMarker(Graphics g)
    {
        // Four frames per playerCarModel: +0 left, +1 right, +3 braking, +2 otherwise. Steering wins
        // over braking.
        int i = playerCarModel << 2;

        if (horizontalDir == -1)
        {
            i += 0;
        } else if (horizontalDir == 1)
        {
            i++;
        } else if (verticalDir == 1)
        {
            i += 3;
        } else
        {
            i += 2;
        }

        drawPartSprites(g, i, 88, 193, 0);
    }

    public static final void updateMarkerIndex(int markerCommand)
    {
        // objectData holds four bytes per playerCarModel: command 2 uses the pair at +2 and +3, any other
        // command the pair at +0 and +1.
        int sizeOffset = markerCommand == 2 ? 2 : 0;
        carHalfWidth = objectData[(playerCarModel << 2) + sizeOffset];
        carLength = objectData[(playerCarModel << 2) + sizeOffset + 1];
    }


   public static final void updateObstacles(int elapsed) {
      int count = obstacles.size();

      for(int index = 0; index < count; ++index) {
         int[] obstacle = (int[])obstacles.elementAt(index);
         if (obstacle[3] < 15400960) {
            if (elapsed > 0) {
               // The move is proportional to the distance from row 20, so near obstacles speed up.
               // Long math stops offset * elapsed from overflowing. Example: at row 120 with
               // elapsed equal to comboCount, the obstacle moves (100 << 16) >> 4, which is 6.25
               // rows.
               long offset = obstacle[3] - 1310720;
               obstacle[3] = (int)(obstacle[3] + (offset * elapsed / comboCount >> 20));
            }

            if (obstacle[0] == 0) {
               obstacle[2] = getLeftEdge(obstacle[3] >> 16) - projectSize(obstacle[3], obstacle[4]);
            } else {
               obstacle[2] = getRightEdge(obstacle[3] >> 16) + projectSize(obstacle[3], obstacle[4]);
            }

            int depth = getDepthIndex(obstacle[3]);
            obstacle[5] = objectTypes[depth];
            obstacle[6] = depth + 32;
         } else {
            obstacles.removeElementAt(index);
            --count;
            --index;
            if (isLoading) {
               isLoading = false;
            }
         }
      }

      // Bit 1: spawn on the left side, bit 2: spawn on the right side
      int sides = 0;
      if (bonusPoints - lastSpawnLeft >= 1000) {
         sides |= 1;
      }

      if (bonusPoints - lapTime >= 1000) {
         sides |= 2;
      }

      if ((sides & 1) > 0) {
         spawnObstacle(0);
      }

      if ((sides & 2) > 0) {
         spawnObstacle(1);
      }

   }

   public static final int getDepthIndex(int depth) {
      int index = (193 - (depth >> 16)) / 23;
      if (index < 0) {
         index = 0;
      } else if (index >= 6) {
         index = 5;
      }

      return index;
   }

   public static final void spawnObstacle(int side) {
      int[] obstacle = new int[7];
      obstacle[3] = 2883584;
      obstacle[4] = 25;
      obstacle[0] = side;
      if (side == 0) {
         obstacle[2] = getLeftEdge(obstacle[3] >> 16);
         lastSpawnLeft = bonusPoints;
      } else {
         obstacle[2] = getRightEdge(obstacle[3] >> 16);
         lapTime = bonusPoints;
      }

      obstacles.addElement(obstacle);
   }

   public static final void drawObstacles(Graphics g, boolean front) {
      for(int index = obstacles.size() - 1; index >= 0; --index) {
         int[] obstacle = (int[])obstacles.elementAt(index);
         int y = obstacle[3] >> 16;
         if (y >= 45 && (!front && y <= 193 || front && y > 193)) {
            drawPartSprites(g, obstacle[6], obstacle[2], y, 0);
         }
      }

   }

   public static final void runLoop() {
      int prevLower;
      int prevScroll;
      do {
         prevLower = lowerBound;
         prevScroll = cameraY;
         updateCamera();
      } while(lowerBound != prevLower || cameraY != prevScroll);

      // Road width at row 45, times 64 and divided by 25. drawBackground multiplies it by
      // roadTilt >> 14 to shift the backdrop.
      entryCount = (getRightEdge(45) - getLeftEdge(45) << 6) / 25;
      int nearWidth = getRightLimit(1) - getLeftLimit(1);
      // h is a quarter of the near width times 188, over the width growth from row 1 to row 8.
      // Those two widths must differ, or the division throws. Below, h is stored as (h - 20) << 16
      // with colorIndex = 188 + h.
      animFrame = ((nearWidth * 188) / (getRightLimit(8) - getLeftLimit(8) - nearWidth) >> 2);
      comboCount = 188;
      colorIndex = comboCount + animFrame;
      animFrame = (animFrame - 20) << 16;
      isLoading = true;

      // Runs until an obstacle leaves the screen and clears the flag
      while(isLoading) {
         advanceHeight();
         updateCamera();
         updateSteering();
         // Obstacles advance only while the speed is positive. This loop exits only after one passes
         // row 235 and is removed.
         updateObstacles(playerSpeed);
         int span = 13631488 + speedLevel - 1310720;
         int step = span * 40 / comboCount + span * 10 / comboCount;
         if (speedLevel >= step) {
            speedLevel -= step;
         }
      }

      stageIndex = bonusPoints;
   }

   public static final void updateCamera() {
      // Unary minus binds before >> 5, and the shift applies to the whole sum. Each call scales
      // the old value by about 1536 / (84 * 32) ≈ 0.57 and adds a constant, so repeated calls
      // settle. With roadTilt 0, lowerBound goes 0, 100, 157, ... toward about 233.
      lowerBound = -(roadTilt - 3200 - 1536 * lowerBound / 84) >> 5;
      if (lowerBound < 0) {
         lowerBound = 0;
      }

      cameraY = roadTilt + 3200 + 1536 * cameraY / 84 >> 5;
      if (cameraY < 0) {
         cameraY = 0;
      }

   }

   public static final int getMidEdge(int y) {
      return getRightEdge(y) + getLeftEdge(y) >> 1;
   }

   public static final int getLeftEdge(int y) {
      return getLeftInterp(y);
   }

   public static final int getRightEdge(int y) {
      return getRightInterp(y);
   }

   public static final int getLeftLimit(int row) {
      int tilt = roadTilt >> 7;
      return scrollX * 10 / row + tilt + 62 - row * lowerBound / 84;
   }

   public static final int getRightLimit(int row) {
      int tilt = roadTilt >> 7;
      return boostTimer * 10 / row + tilt + 112 + row * cameraY / 84;
   }

   public static final void drawRoad(Graphics g) {
      g.setClip(0, 45, '\u00b0', 208 - 45);
      g.setColor(16777215);
      int y = 13631488 + speedLevel;
      boolean first = true;
      boolean straight = false;

      while(y > 2949120) {
         int rel = y - 1310720;
         int lineLen = rel * 40 / comboCount;
         int gapLen = rel * 10 / comboCount;
         int segLen = lineLen + gapLen;
         int bottom = rel - gapLen >> 16;
         if (bottom <= 45) {
            return;
         }

         int top = Math.max(rel - segLen >> 16, 45);
         int topX = getMidEdge(top);

         if (first) {
            first = false;
            if (speedLevel >= segLen) {
               speedLevel -= segLen;
            }

            if (!isPaused && !isAnimating && roadTilt >= -128 && roadTilt <= 128) {
               straight = true;
            }
         }

         int bottomX = straight ? topX : getMidEdge(bottom);
         int lineWidth = (rel * 4 / comboCount >> 16) + 1;
         if (lineWidth < 1) {
            lineWidth = 1;
         }

         int half = lineWidth >> 1;

         for(int k = 0; k < lineWidth; ++k) {
            g.drawLine(topX + k - half, top, bottomX + k - half, bottom);
         }

         y -= lineLen + gapLen;
      }

   }

   public static final void updateCars() {
      autoPlay = false;
      int prevDepth = Integer.MAX_VALUE;
      int index = 0;

      for(int count = cars.size(); index < count; ++index) {
         boolean remove = false;
         int[] car = (int[])cars.elementAt(index);
         int y = car[3] >> 16;
         if (car[0] == 1) {
            // During levelState 4 or 5 the next event time is Integer.MAX_VALUE, so bonusPoints
            // never reaches it.
            if (y - car[17] > 384) {
               remove = true;

               if (levelState >= 4 && levelState <= 5) {
                  wave = Integer.MAX_VALUE;
               } else {
                  int delay = randomRange(3840, 7680);
                  wave = bonusPoints + delay;
               }
            }
         } else if (car[8] == 0 && y - car[17] > 176) {
            remove = true;

            if (levelState >= 4 && levelState <= 5) {
               healthPoints = Integer.MAX_VALUE;
            } else {
               healthPoints = bonusPoints + randomRange(3840, 7680);
            }
         } else if (car[8] > 0 && (car[16] <= 0 || levelState == 5)) {
            car[8] = 0;
            car[5] = 0;
         }

         if (remove) {
            cars.removeElementAt(index);
            --index;
            --count;
         } else {
            boolean steered = false;
            boolean followLane = true;
            int speed = car[5];
            boolean blocked = car[0] == 0 ? isCarAhead(car, index) : false;

            if (blocked && car[13] > 0) {
               steered = true;
               followLane = false;
               if (car[13] == 1) {
                  car[6] -= 5;
                  speed >>= 1;
               } else if (car[13] == 2) {
                  car[6] -= 8;
                  speed = 0;
               } else {
                  car[6] -= 4;
               }

               if (car[13] == 2) {
                  speed = 0;
               } else if (car[13] == 4) {
                  speed >>= 1;
               }
            } else {
               int right = getRightEdge(y);
               int left = getLeftEdge(y);
               byte side = 0;
               if (car[2] + car[11] > right) {
                  blocked = checkHit(car[3] >> 16, car[2], car[12], car[11], true, false);
                  side = 1;
               } else if (car[2] - car[11] < left) {
                  side = 2;
               }

               if (side > 0) {
                  if (blocked) {
                     speed = 0;
                     car[6] += 5;
                     if (y > 45 && car[13] != 5) {
                        car[13] = 5;
                        if (car[8] > 0) {
                           car[16] -= scaleCoordinate(7);
                           car[15] = car[5] >> 4;
                        }

                        playSound(8, false);
                     }
                  } else {
                     if (car[13] == 5) {
                        car[13] = 0;
                     }

                     if (side == 1) {
                        car[15] = car[5] >> 2;
                        car[6] += 3;
                     } else {
                        car[15] = car[5] >> 1;
                        car[6] -= 3;
                     }
                  }
               }
            }

            int stopLine = 193 - carLength;
            if (!blocked) {
               if (currentLevel == 5) {
                  if (y > 193 + car[17]) {
                     car[14] = 2;
                  } else if (y < 193 - carLength) {
                     car[14] = 0;
                  }

                  if (car[14] == 2) {
                     speed <<= 1;
                  }
               }

               if (levelState == 5) {
                  if (car[0] == 0 && y > 193) {
                     car[15] = car[5] >> 2;
                  }
               } else if (car[4] != 0) {
                  car[6] += car[4];
                  if (car[4] > 0) {
                     car[4] -= 3;
                  } else {
                     car[4] += 3;
                  }
               } else if (car[0] == 0) {
                  int carOffset = projectSize(12648448, car[6]);
                  int maxOffset = projectSize(12648448, 176);
                  if (car[8] > 0 && (y < 193 && y >= stopLine || y > 193 && 193 >= y - car[12])) {
                     if (car[2] < 88) {
                        car[6] -= 4;
                     } else {
                        car[6] += 4;
                     }

                     followLane = false;
                     steered = true;
                  } else if (y > 193 + car[12] && y < 193 + maxOffset) {
                     if (car[14] <= 0 && car[8] <= 1) {
                        car[14] = 1;
                     }

                     int diff = roadRightEdge - carOffset - 88;
                     int steerStep;
                     if (y + car[17] > 208) {
                        steerStep = 6;
                     } else {
                        steerStep = 4;
                     }

                     if (car[8] > 0) {
                        steerStep <<= 1;
                     }

                     int clearance = carHalfWidth + car[11] + 2;
                     if (roadRightEdge - 88 > clearance && (car[2] > 88 || getMidEdge(193) >= 88)) {
                        if (diff < clearance) {
                           car[6] -= Math.min(steerStep, roadRightEdge - 88 - clearance);
                           steered = true;
                        }
                     } else if (Math.abs(diff) <= clearance) {
                        car[6] += steerStep;
                        steered = true;
                     }

                     followLane = false;
                  } else if (car[8] > 0 && y > 264) {
                     speed <<= 1;
                  }
               }
            }

            boolean boost = false;
            if (followLane && !blocked) {
               followLane = false;
               if (levelState == 6) {
                  updatePlayer(car);
               } else if (levelState == 1 && car[0] == 0 && car[8] == 2) {
                  if (y <= stopLine - (carLength >> 2)) {
                     inputEnabled = false;
                     levelState = 6;
                  }
               } else if (y < stopLine && y >= stopLine - (carLength >> 2)) {
                  if (car[14] == 1) {
                     boost = true;
                  }
               } else if (y < 193 && y >= stopLine) {
                  if (car[14] == 1) {
                     boost = true;
                  }
               } else if (y < 193 + carLength && car[14] == 1) {
                  car[14] = 0;
               } else if (y > 193 && 193 >= y - car[12]) {
                  if (car[8] > 0) {
                     if (car[2] < 88) {
                        car[6] -= 4;
                     } else {
                        car[6] += 4;
                     }
                  } else if (car[14] == 1) {
                     boost = true;
                  }
               } else {
                  followLane = true;
               }

               if (boost) {
                  speed = 5 * speed >> 2;
               }
            }

            // Drift back towards the preferred lane offset
            if (followLane && !steered && !blocked && car[7] != car[6]) {
               int maxStep = 4;
               if (y < 45) {
                  maxStep <<= 1;
               }

               int diff = car[7] - car[6];
               if (diff > 0) {
                  car[6] += Math.min(maxStep, diff);
               } else if (diff < 0) {
                  car[6] -= Math.min(maxStep, -diff);
               }
            }

            if (car[15] > 0 && speed > 0) {
               speed -= car[15];
               if (speed < 0) {
                  speed = 0;
               }

               car[15] -= 524288;
               if (car[15] < 0) {
                  car[15] = 0;
               }
            }

            if (steered && y - 193 < 40) {
               // Above row 233 a steering car moves no faster than the player's speed.
               car[3] = (int)(car[3] + computeStep(car[3], Math.min(playerSpeed, speed), car[0]));
            } else {
               car[3] = (int)(car[3] + computeStep(car[3], speed, car[0]));
            }

            if (car[3] < 1572864) {
               car[3] = 1572864;
            }

            car[2] = getCarEdge(car[3], car[6], car[0]);
            int laneOffset = depthIndex(car[3] >> 16);
            car[10] = cacheBytes[car[1] << 1];
            car[10] += laneOffset + (car[0] == 0 ? 1 : 0);
            car[11] = objectData[car[9] + laneOffset];
            car[12] = objectData[car[9] + laneOffset + 1];
            car[17] = objectFlags[car[9] + laneOffset >> 1];
            updateCar(car);
            // Move the car one slot forward so the list stays ordered by depth
            if (car[3] < prevDepth && index > 0) {
               cars.removeElementAt(index);
               cars.insertElementAt(car, index - 1);
            }

            prevDepth = car[3];
         }
      }

   }

   public static final boolean isCarAhead(int[] car, int skipIndex) {
      boolean result = false;

      for(int i = 0; i < cars.size(); ++i) {
         if (skipIndex != i) {
            int[] other = (int[])cars.elementAt(i);
            if (other[0] == 1 && other[3] > 2949120 && other[3] < car[3]) {
               int otherY = other[3] >> 16;
               int y = car[3] >> 16;
               int gap = y - car[12] - otherY;
               int otherEdge = getCarEdge(car[3], other[6], other[0]);
               if (car[8] > 0) {
                  if (y - car[17] > 208 && getMidEdge(y) > car[2] - car[11]) {
                     car[6] -= 5;
                  } else if (car[2] - otherEdge <= car[11] << 1) {
                     if (gap <= 0) {
                        if (car[13] != 2) {
                           car[16] -= scaleCoordinate(30);
                        }

                        playSound(8, false);
                        car[13] = 2;
                        other[13] = 2;
                     } else if (gap < 148) {
                        car[13] = 4;
                        other[13] = 4;
                     } else {
                        car[13] = 0;
                        other[13] = 0;
                     }
                  } else {
                     car[13] = 0;
                     other[13] = 0;
                  }
               } else if (car[2] - otherEdge <= car[11] << 1) {
                  if (gap <= 0) {
                     car[13] = 2;
                     other[13] = 2;
                     result = false;
                     break;
                  }

                  car[13] = 1;
                  other[13] = 1;
               } else {
                  car[13] = 0;
                  other[13] = 0;
               }

               result = true;
               break;
            }

            car[13] = 0;
            other[13] = 0;
         }
      }

      return result;
   }

   public static final void drawSprites(Graphics g, boolean front) {
      enemyHealth = 0;

      for(int i = 0; i < cars.size(); ++i) {
         int[] car = (int[])cars.elementAt(i);
         int y = car[3] >> 16;
         // enemyHealth ends as car[16] of the last mode car in the list.
         if (car[8] > 0 && levelState == 1) {
            enemyHealth = car[16];
         }

         if (y >= 45) {
            if (front && y > 193 || !front && y <= 193) {
               drawPartSprites(g, car[10], car[2], y, 0);
            }

            if (levelState == 1 && car[8] > 0 && car[16] > 0) {
               int markerX;
               int markerY;
               if (y - car[17] > 208) {
                  markerX = getCarEdge(13434880, car[6], car[0]);
                  markerY = 195;
               } else {
                  markerX = getCarEdge(car[3], car[6], car[0]);
                  // wobble cycles -6..6, so the marker bobs 0 to 6 rows. It holds still while
                  // isLoadRequested.
                  markerY = y - car[17] - 13 - Math.abs(pageIndex);
                  if (!isLoadRequested) {
                     ++pageIndex;
                     if (pageIndex > 6) {
                        pageIndex = -6;
                     }
                  }
               }

               setFullClip(g);
               drawSprite(g, spriteFrames[1], markerX - 6, markerY);
            }
         }
      }

   }

   /**
    * Depth 832 places the car objectFlags[0] * 4 rows below row 208. Speed 0 selects 140 << 16. Both
    * lane offsets start at 50.
    */
   public static final void addCar(int side, int depth, int speed, int model, int mode) {
      int[] car = new int[18];
      car[1] = 0;
      if (model < 0) {
         car[1] = randomRange(0, 1);
      } else {
         car[1] = model;
      }

      car[16] = 100;
      car[8] = mode;
      car[0] = side;
      car[9] = cacheBytes[2 * car[1] + 1];
      if (depth == 832) {
         car[3] = 13631488 + (objectFlags[0] << 18);
      } else {
         car[3] = depth << 16;
      }

      car[5] = speed == 0 ? 9175040 : speed << 16;
      car[7] = 50;
      car[6] = car[7];
      cars.addElement(car);
   }

   public static final int getCarEdge(int depth, int offset, int side) {
      int projected = projectSize(depth, offset);
      return side == 0 ? getRightEdge(depth >> 16) - projected : getLeftEdge(depth >> 16) + projected;
   }

   // Scales a size by perspective for the given 16.16 depth
   public static final int projectSize(int depth, int size) {
      // With animFrame = (h - 20) << 16 and colorIndex = 188 + h as runLoop sets them, a depth of
      // 208 << 16 gives (188 + h) << 16, so size comes back unchanged at row 208. At row 20 it
      // shrinks to size * h / (188 + h). The long math keeps the 16.16 product from overflowing.
      // runLoop must have run first, or colorIndex is 0 and the division throws.
      return (int)((long)(depth + animFrame) * size / colorIndex >> 16);
   }

   /**
    * Side 0 moves by playerSpeed minus its speed and side 1 by playerSpeed plus a quarter of its speed. Both are
    * scaled by perspective as in projectSize.
    */
   public static final long computeStep(int depth, long speed, int side) {
      int scaled = depth + animFrame;
      return side == 0 ? (playerSpeed - speed) * scaled / colorIndex >> 20 : (playerSpeed + (speed >> 2)) * scaled / colorIndex >> 20;
   }

   public static final void drawBackground(Graphics g) {
      int shift = backdropX - (entryCount * roadTilt >> 14);
      int offset = 0;
      int split = 0;
      if (shift >= 0) {
         offset = shift;
         split = 176 - shift;
      } else {
         split = -shift;
         offset = 176 + shift;
      }

      // Draw the wrapped background in two pieces
      g.setClip(0, 0, split, 45);
      g.drawImage(backImage, -offset, 0, 0);
      g.setClip(split, 0, offset, 45);
      g.drawImage(backImage, split, 0, 0);
   }

   public static final int getLeftInterp(int y) {
      int frac = (y - 20) % 4;
      int base = getLeftLimit((y - 20) / 4);
      if (frac == 0) {
         return base;
      } else {
         int next = getLeftLimit((y - 20) / 4 + 1);
         if (base == next) {
            return base;
         } else {
            int delta;
            if (base > next) {
               delta = frac * (base - next + 1) / 4;
            } else {
               delta = -(frac * (next - base + 1) / 4);
            }

            return base - delta;
         }
      }
   }

   public static final int getRightInterp(int y) {
      int frac = (y - 20) % 4;
      int base = getRightLimit((y - 20) / 4);
      if (frac == 0) {
         return base;
      } else {
         int next = getRightLimit((y - 20) / 4 + 1);
         if (base == next) {
            return base;
         } else {
            int delta;
            if (base > next) {
               delta = frac * (base - next + 1) / 4;
            } else {
               delta = -(frac * (next - base + 1) / 4);
            }

            return base - delta;
         }
      }
   }


public static final void updateCar(int[] car) {
        int carW2 = car[11];
        int carH2 = car[12];
        int sideMargin = carW2 + carHalfWidth;
        int sideMargin2 = sideMargin - (sideMargin >> 2);
        int carX = car[3] >> 16;
        int carY = car[2];
        int collision = 0;
        if (carY - sideMargin <= 88 && carY + sideMargin >= 88) {
            if (carX >= 193 - carLength && carX < 193) {
                if (carY + sideMargin2 < 88) {
                    collision = 4;
                } else if (carY - sideMargin2 > 88) {
                    collision = 5;
                } else {
                    int carHalfW = carLength >> 1;
                    if (car[0] == 0 && carX <= 193 - carHalfW) {
                        collision = 3;
                    } else if (car[0] == 1) {
                        collision = 1;
                    } else if (carY < 88) {
                        collision = 4;
                    } else {
                        collision = 5;
                    }
                }
            } else if (carX - carH2 <= 193 && carX >= 193) {
                if (carY - sideMargin2 > 88) {
                    collision = 7;
                } else if (carY + sideMargin2 < 88) {
                    collision = 6;
                } else {
                    collision = 2;
                }
            }
        }
        if (collision > 0) {
            int remoteCollision = 0;
            int passiveCollision = 0;
            int adjustSpeed = 1;
            int carType = car[0];
            switch (collision) {
            case 1:
                // Shift binds looser than minus, so this is (193 - carLength) << 16, back in the
                // 16.16 form that car[3] uses.
                car[3] = 193 - carLength << 16;
                car[4] = 0;
                // scaleFactors[0] is 10<<16, so the effect and damage need more than 10 whole units
                // of speed.
                if (playerSpeed > scaleFactors[0]) {
                    triggerEffect((byte) 3);
                    if (levelState <= 1) {
                        playerHealth -= 30;
                    }
                }
                autoPlay = true;
                playerSpeed = 0;
                break;
            case 2:
                car[3] = 193 + carH2 + 1 << 16;
                car[4] = 0;
                car[15] = car[5] >> 1;
                break;
            case 3:
                car[3] = 193 - carLength - 1 << 16;
                playerSpeed = Math.min(playerSpeed >> 1, car[5] >> 1);
                car[4] = 0;
                triggerEffect((byte) 3);
                if (playerSpeed >= 3932160 && levelState <= 1) {
                    playerHealth -= 8;
                }
                break;
            case 4:
            case 6:
                adjustSpeed = -1;
                // Damage flags are set only while levelState is at most 1. Otherwise the car is
                // just pushed sideways by 12.
                if (levelState <= 1) {
                    if (collision == 4) {
                        if (car[8] > 0) {
                            passiveCollision = 1;
                            if (horizontalDir != -1) {
                                remoteCollision = 1;
                            }
                        } else {
                            remoteCollision = 1;
                        }
                    } else {
                        remoteCollision = 1;
                        if (car[8] > 0 && horizontalDir == -1) {
                            passiveCollision = 1;
                        }
                    }
                } else if (carType == 1) {
                    car[4] = -12;
                } else {
                    car[4] = 12;
                }
                triggerEffect((byte) 1);
                break;
            case 5:
            case 7:
                if (levelState <= 1) {
                    if (collision == 5) {
                        if (car[8] > 0) {
                            passiveCollision = 1;
                            if (horizontalDir != 1) {
                                remoteCollision = 1;
                            }
                        } else {
                            remoteCollision = 1;
                        }
                    } else {
                        remoteCollision = 1;
                        if (car[8] > 0 && horizontalDir == 1) {
                            passiveCollision = 1;
                        }
                    }
                } else if (carType == 1) {
                    car[4] = 12;
                } else {
                    car[4] = -12;
                    car[15] = car[5] >> 1;
                }
                triggerEffect((byte) 2);
                break;
            default:
                break;
            }
            if (passiveCollision != 0) {
                car[16] -= scaleCoordinate(4);
                playSound(8, false);
                if (carType == 1) {
                    car[4] = 12 * adjustSpeed;
                } else {
                    car[4] = -12 * adjustSpeed;
                }
                car[15] = car[5] >> 1;
                if (remoteCollision == 0) {
                    roadTilt += 128 * adjustSpeed;
                }
            }
            if (remoteCollision != 0) {
                playerHealth -= 4;
                roadTilt += 384 * adjustSpeed;
                if (passiveCollision == 0) {
                    if (carType == 1) {
                        car[4] = 8 * adjustSpeed;
                    } else {
                        car[4] = -8 * adjustSpeed;
                    }
                }
            }
        }
    }

//=============== CAR TRAFFIC / COLLISIONS ===============
public static final boolean checkHit(int x, int y, int w, int h, boolean entry, boolean displace) {
        if (x <= 45) {
            return false;
        }
        for (int i = 0; i < obstacles.size(); i++) {
            int[] car = (int[]) obstacles.elementAt(i);
            int sh = h + car[5];
            int left = car[3] >> 16;
            if (entry && car[0] == 1) {
                if (left <= x && left >= x - w && y > car[2] - sh && y - sh < car[2]) {
                    if (displace) {
                        // Contact in the near half of the car costs 10<<16 of speed, clamped at 0,
                        // and is not reported as a hit.
                        if (y + sh <= car[2] + (car[5] >> 1)) {
                            horizontalDir = 0;
                            updateMarkerIndex(0);
                            if (playerSpeed > 0) {
                                if (levelState <= 1 && playerSpeed > scaleFactors[0]) {
                                    playerHealth -= 3;
                                    roadTilt += 128;
                                } else {
                                    roadTilt += 64;
                                }
                                if (playerSpeed > scaleFactors[0]) {
                                    playSound(8, true);
                                }
                                playerSpeed -= scaleFactors[0];
                                if (playerSpeed < 0) {
                                    playerSpeed = 0;
                                }
                            }
                            return false;
                        }
                        // Overlap in pixels, e.g. w = 30, x = 100, left = 80 gives 10. The product
                        // is shifted as a whole: (maxPushX * comboCount) << 20.
                        int maxPushX = w - (x - left);
                        if (maxPushX > 0) {
                            updateObstacles(-((maxPushX * comboCount << 20) / (left - 20)));
                            if (playerSpeed >= scaleFactors[0]) {
                                if (levelState <= 1) {
                                    playerHealth -= 7;
                                }
                                playSound(8, true);
                                handleKeyRelease(0);
                            }
                        }
                    }
                    return true;
                }
            } else if (!entry && car[0] == 0 && left <= x && left >= x - w && y - sh < car[2] && y > car[2] - sh) {
                if (displace) {
                    if (y - sh >= car[2] - (car[5] >> 1)) {
                        roadTilt -= 64;
                        horizontalDir = 0;
                        updateMarkerIndex(0);
                        if (playerSpeed > 0) {
                            if (levelState <= 1 && playerSpeed > scaleFactors[0]) {
                                playerHealth -= 3;
                                roadTilt -= 128;
                            } else {
                                roadTilt -= 64;
                            }
                            if (playerSpeed > scaleFactors[0]) {
                                playSound(8, true);
                            }
                            playerSpeed -= scaleFactors[0];
                            if (playerSpeed < 0) {
                                playerSpeed = 0;
                            }
                        }
                        return false;
                    }
                    int maxPushX = w - (x - left);
                    if (maxPushX > 0) {
                        updateObstacles(-((maxPushX * comboCount << 20) / (left - 20)));
                        if (playerSpeed >= scaleFactors[0]) {
                            if (levelState <= 1) {
                                playerHealth -= 7;
                            }
                            playSound(8, true);
                            handleKeyRelease(0);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

//=============== GAUGES / EFFECTS / RESET ===============
public static final void drawGauge(Graphics g) {
        int f = playerSpeed >> 16;
        int cos;
        int frac;
        // Any speed reading from 1 to 19 shows the same fixed needle position.
        if (f > 0 && f < 20) {
            cos = 1;
            frac = 11;
        } else {
            int angle;
            if (f <= 100) {
                angle = 102943 + 205887 * f / 200;
            } else {
                angle = 205887 + 205887 * (f - 100) / 380;
            }
            int sin = sinFixed(angle);
            frac = 12 * sin >> 16;
            if (frac >= 12) {
                frac = 12;
                cos = 0;
            } else {
                int c = 144 - frac * frac;
                cos = sqrtFixed(c);
            }
        }
        setFullClip(g);
        drawSprite(g, spriteFrames[2], 138, 8);
        int ofs = 0;
        int dx2 = 0;
        int dy2 = 0;
        int dy3 = 0;
        // needle shadow goes vertical near the middle of the dial, horizontal elsewhere
        if (Math.abs(f - 120) < 60) {
            dy2 = -1;
            dy3 = 1;
        } else {
            ofs = -1;
            dx2 = 1;
        }
        g.setColor(0);
        g.drawLine(174 + ofs, 34 + dy2, 174 - cos + ofs, 34 + frac + dy2);
        g.drawLine(174 + dx2, 34 + dy3, 174 - cos + dx2, 34 + frac + dy3);
        g.setColor(65535);
        g.drawLine(174, 34, 174 - cos, 34 + frac);
    }

//=============== CAR TRAFFIC / COLLISIONS ===============
public static final void triggerEffect(byte type) {
        // A new effect starts only once the previous one has finished. sfxVolume is carHalfWidth cut
        // to a byte.
        if (musicVolume <= 0) {
            musicVolume = type;
            sfxVolume = (byte) carHalfWidth;
            playSound(8, true);
        }
    }

//=============== GAUGES / EFFECTS / RESET ===============
public static final void drawEffect(Graphics g) {
        if (musicVolume <= 0) {
            return;
        }
        int xL = 193 - carLength;
        setFullClip(g);
        g.setColor(16250647);
        int yu = sqrtFixed(sfxVolume);
        if ((musicVolume & 2) > 0) {
            drawBlocks(g, xL, yu, sfxVolume, 2);
        }
        if ((musicVolume & 1) > 0) {
            drawBlocks(g, xL, yu, -sfxVolume, 2);
        }
        sfxVolume += 4;
        if (sfxVolume >= 40) {
            musicVolume = 0;
        }
    }

//=============== GAUGES / EFFECTS / RESET ===============
public static final void drawBlocks(Graphics g, int xL, int yu, int col, int s) {
        g.fillRect(88 + col, xL - yu, s, s);
        g.fillRect(88 + col, xL - (yu << 1), s, s);
        g.fillRect(88 + col, xL - (yu << 2), s, s);
    }

//=============== GAME FLOW ===============
public static final void openLevelIntro() {
        isVibrating = false;
        backImage = null;
        directGraphics = null;
        playerHealth = 0;
        playerScreenX = -10;
        enemyScreenX = -1;
        enemyMode = 4;
        savedGameExists = false;
        isLoadRequested = false;
        isResetRequested = false;
        redrawPending = true;
        optionsPending = true;
        setPanelSmall();
        clearBuffers();
        menuBackground = null;
        backGraphics = null;
        logoImage = null;
        bufferImage = null;
        bufferGraphics = null;
        spriteFrames = null;
        spriteIds = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        spriteWidths = null;
        spriteHeights = null;
        partStartIndex = null;
        partSpriteIds = null;
        partOffsetX = null;
        partOffsetY = null;
        barPoints = null;
        winTexts = null;
        loseTexts = null;
        currentTexts = null;
        levelData = null;
        livesLeft = 3;
        // The low bit of currentLevel picks which menu is rebuilt after everything is released.
        if ((currentLevel & 1) == 0) {
            loadMenu(true);
        } else {
            refreshMenu(true);
        }
    }

    public static final void setupTrack() {
        if (currentLevel == 1) {
            playerCarModel = 1;
        } else {
            playerCarModel = 0;
        }
        loadConfig();
        barPoints = new int[180];
        barPoints[0] = -1;
        barPoints[1] = -1;
        barPoints[89] = 176;
        barPoints[88] = 176;
        barPoints[90] = 45;
        barPoints[91] = 208;
        barPoints[179] = 45;
        barPoints[178] = 208;
        loadCharacterMenu();
        loadSprites(false);
    }

    public static final void startTimer(int seconds) {
        stateStartTime = System.currentTimeMillis();
        frameCounter = seconds;
    }

    public static final void updateRaceState() {
        if (levelState != 5 && levelState != 4) {
            if (wave > 0) {
                checkSpawn(1);
            }
            switch (currentLevel) {
            case 1:
                if (levelState == 0) {
                    if (frameCounter <= 0) {
                        levelState = 1;
                        addCar(0, 832, 270 + difficulty * 10, 1, 2);
                    }
                    break;
                }
                if (healthPoints > 0) {
                    endRace(true);
                    healthPoints = 0;
                }
                break;
            case 3:
                if (levelState == 0) {
                    if (frameCounter <= 0) {
                        levelState = 1;
                        addCar(0, 832, 320 + difficulty * 15, 0, 2);
                        // With the default difficulty of 1 this gives 90 seconds. Running out
                        // while levelState is 1 counts as a win.
                        startTimer(60 + 30 * difficulty);
                    }
                    break;
                }
                if (levelState == 1) {
                    if (frameCounter <= 0) {
                        endRace(true);
                        break;
                    }
                    // Reaching the goal sets countdown to -1, so the countdown <= 0 branch ends
                    // the race as won on the next call. wave at Integer.MAX_VALUE keeps
                    // checkSpawn from firing again.
                    if (healthPoints > 0) {
                        frameCounter = -1;
                        wave = Integer.MAX_VALUE;
                        break;
                    }
                    if (frameCounter <= 5) {
                        wave = Integer.MAX_VALUE;
                    }
                }
                break;
            case 5:
                if (levelState == 0) {
                    if (frameCounter <= 0) {
                        addCar(0, 832, 200, 1, 1);
                        levelState = 1;
                    }
                    break;
                }
                if (healthPoints > 0) {
                    endRace(true);
                    healthPoints = 0;
                }
                break;
            default:
                break;
            }
            return;
        }
        if (frameCounter <= 0) {
            if (nextMessage()) {
                startTimer(2);
            } else if (levelState == 5) {
                levelState = 98;
                isSaving = true;
            } else if (levelState == 4) {
                livesLeft--;
                if (livesLeft > 0) {
                    refreshMenu(true);
                } else {
                    clearBuffers();
                    refreshMenu(false);
                }
                isSaving = true;
            }
        }
    }

    public static final void tickTimer() {
        if (frameCounter > 0) {
            long elapsed = System.currentTimeMillis() - stateStartTime;
            if (elapsed >= 1000L) {
                if (elapsed < 1500L) {
                    stateStartTime += 1000L;
                } else {
                    stateStartTime = System.currentTimeMillis();
                }
                frameCounter--;
            }
        }
    }

    public static final void drawHud(Graphics g) {
        int showTime = 0;
        switch (currentLevel) {
        case 1:
        case 5:
            break;
        case 3:
            if (levelState == 1) {
                showTime = 1;
            }
            break;
        default:
            g.drawString(Integer.toString(playerSpeed >> 16), 0, 0, 0);
            break;
        }
        if (showTime != 0) {
            formatTime(frameCounter);
            fontIndex = 1;
            drawTextBytes(g, rectBuffer, 88, 3, 1, 0);
            fontIndex = 0;
        }
        if (levelState <= 1 && playerHealth > 0) {
            drawBar(g, 2, 1, playerHealth, false);
        }
        if (levelState == 1 && enemyHealth > 0) {
            drawBar(g, 127, 1, enemyHealth, true);
        }
    }

    public static final void updatePlayer(int[] car) {
        // applyBraking() sits first in the && so it runs, and slows the car, on every call. Swapping
        // the operands would skip the drain whenever the car is right of the line.
        if (applyBraking() && 193 - carLength > car[3] >> 16) {
            endRace(false);
            car[5] = 0;
            car[15] = 0;
            return;
        }
        // car[5] never falls below 30<<16, even at zero speed.
        car[5] = Math.max(playerSpeed, 1966080);
        // car[6] eases toward roadRightEdge - 88 by at most 5 per call.
        int diff = roadRightEdge - 88 - car[6];
        if (diff > 0) {
            car[6] += Math.min(5, diff);
        } else if (diff < 0) {
            car[6] -= Math.min(5, -diff);
        }
    }

    // Returns true once the speed has reached zero.
    public static final boolean applyBraking() {
        if (playerSpeed <= 0) {
            return true;
        }
        // At or right of the reset value -2176, speed drops 5<<16 per call but only while it is at
        // least 120<<16. From the starting 200 it takes 17 calls to settle at 115. Further left it
        // drops 10<<16 per call, so 200 reaches zero in 20 calls.
        if (roadTilt > -2177) {
            horizontalDir = 1;
            if (playerSpeed >= 7864320) {
                playerSpeed -= 327680;
            }
        } else {
            horizontalDir = 0;
            playerSpeed -= 655360;
        }
        if (playerSpeed <= 0) {
            playerSpeed = 0;
            return true;
        }
        return false;
    }

    public static final int depthIndex(int y) {
        int index;
        if (193 <= y) {
            index = 0;
        } else if (120 >= y) {
            index = (120 - y) / 39 + 4;
            if (index >= 6) {
                index = 5;
            }
        } else {
            index = (193 - y) / 18;
        }
        return index << 1;
    }

    public static final void drawMessageBox(Graphics g) {
        setFullClip(g);
        g.setColor(jumpHeight);
        g.fillRoundRect(textBoxX - 6, textBoxY - 5, textBoxWidth + 12, textBoxHeight + 10, landingY, landingY);
        g.setColor(fallSpeed);
        g.drawRoundRect(textBoxX - 6 - 1, textBoxY - 5, textBoxWidth + 12 + 1, textBoxHeight + 10, landingY, landingY);
        int lineY = textBoxY;
        // Every line from bufferWidth on is drawn, 9 pixels apart, regardless of itemCount.
        for (int line = bufferWidth; line < levelData.length; line++) {
            drawTextBytes(g, levelData[line], 0, levelData[line].length, textBoxX + (textBoxWidth >> 1), lineY, 1, 0);
            lineY += 9;
        }
    }

    // Loads the next message of the active script; false when none is left.
    public static final boolean nextMessage() {
        if (currentTexts.length > roadWidth) {
            textBoxHeight = 27;
            itemCount = 3;
            levelData = loadLevel(currentTexts[roadWidth]);
            itemCount = Math.min(levelData.length, 3);
            itemCount = Math.max(1, itemCount);
            textBoxHeight = 9 * itemCount;
            roadWidth++;
            return true;
        }
        messageOpen = true;
        return false;
    }

    public static final void endRace(boolean won) {
        stopSound();
        roadWidth = 0;
        if (won) {
            levelState = 5;
            currentTexts = winTexts;
            playSound(3, false);
        } else {
            levelState = 4;
            currentTexts = loseTexts;
            playSound(4, false);
        }
        boxVisible = false;
        isFalling = false;
        landingY = 10;
        nextMessage();
        startTimer(2);
        optionsPending = true;
        messageOpen = true;
    }

    public static final void resetRace() {
        isAnimationDone = false;
        messageOpen = false;
        lowerBound = 252;
        cameraY = 252;
        scrollX = 0;
        boostTimer = 0;
        roadTilt = -2176;
        isAnimating = false;
        isPaused = false;
        stageIndex = 0;
        activeCount = 0;
        distanceX = 0;
        timeLeft = 0;
        attempts = 0;
        bonusPoints = 0;
        coinCount = 0;
        speedLevel = 0;
        comboCount = 0;
        animFrame = 0;
        colorIndex = 0;
        highScore = 0;
        lastSpawnLeft = 0;
        lapTime = 0;
        inputEnabled = true;
        // This is 200<<16 in the same 16.16 form as the other speed values.
        playerSpeed = 13107200;
        obstacles = new Vector();
        cars = new Vector();
        horizontalDir = 0;
        verticalDir = 0;
        playerHealth = 100;
        musicVolume = 0;
        sfxVolume = 0;
        backdropX = 0;
        entryCount = 0;
        healthPoints = 0;
        wave = 0;
        updateMarkerIndex(1);
        runLoop();
        switch (currentLevel) {
        case 1:
            addCar(1, 24, 0, -1, 0);
            startTimer(5);
            break;
        case 3:
            addCar(1, 24, 0, -1, 0);
            startTimer(5);
            break;
        case 5:
            addCar(1, 24, 0, -1, 0);
            startTimer(5);
            break;
        default:
            break;
        }
    }

    public static final void clearBuffers() {
        objectData = null;
        objectFlags = null;
        objectTypes = null;
        cacheBytes = null;
        obstacles = null;
        cars = null;
    }

    public static final void checkSpawn(int kind) {
        if (kind == 1 && bonusPoints >= wave) {
            addCar(1, 24, randomRange(120, 180), -1, 0);
            // Each arming of wave gives exactly one spawn, since updateRaceState calls
            // this only while it is above 0.
            wave = 0;
        }
    }

    // Fills rectBuffer as mm:ss, with glyph 14 as the separator.
    public static final void formatTime(int seconds) {
        int minutes = seconds / 60;
        int secs = seconds % 60;
        if (secs > 9) {
            rectBuffer[4] = (byte) (secs % 10);
            rectBuffer[3] = (byte) (secs / 10);
        } else {
            rectBuffer[4] = (byte) secs;
            rectBuffer[3] = 0;
        }
        rectBuffer[2] = 14;
        if (minutes > 9) {
            rectBuffer[1] = (byte) (minutes % 10);
            rectBuffer[0] = (byte) (minutes / 10);
        } else {
            rectBuffer[1] = (byte) minutes;
            rectBuffer[0] = 0;
        }
    }


	public static final int scaleCoordinate(int a) {
		int i = a + a >> difficulty;
		if (currentLevel == 1)
			i <<= 1;
		else if (currentLevel == 3)
			i >>= 1;
		else if (currentLevel == 5)
			++i;
		return i;
	}

	public static final void renderFrame(Graphics g) {
		levelStartTime = System.currentTimeMillis();
		if (timerRunning) {
			if (!prepareMenu()) {
				loseLife();
			} else {
				startTimer(2);
			}
			gameStartTime = System.currentTimeMillis();
			timerRunning = false;
		}
		if (levelState > 10) {
			if (levelState == 79) {
				drawMenu(g, (short) 49, 0, 36);
				return;
			} else if (levelState == 80) {
				drawMenu(g, (short) 48, 0, 36);
				return;
			} else if (levelState == 100) {
				drawMenu(g, (short) 40, 39, 36);
				return;
			} else if (levelState == 90) {
				paintMessageBox(g, true);
				levelState = 99;
				return;
			} else if (levelState == 99) {
				levelData = (byte[][]) null;
				currentBank = 0;
				cameraX = 0;
				lastTileColumn = 0;
				releaseTextViewImages();
				// directGraphics is set only for the duration of this rebuild and is cleared right
				// after createBuffers.
				directGraphics = DirectUtils.getDirectGraphics(g);
				if (livesLeft == 3) {
					initLevel();
				}
				isJumping = true;
				createBuffers();
				directGraphics = null;
				resetGame();
				redrawPending = true;
			} else if (levelState == 98) {
				releaseLevel();
				currentLevel++;
				if (currentLevel > 6) {
					refreshMenu(false);
					timeStamp = 0L;
					mapHeight = 1568;
					loadCharacterMenu();
					levelState = 79;
				} else {
					saveProgress();
					openLevelIntro();
				}
				return;
			} else if (levelState == 89) {
				paintMessageBox(g, false);
				levelState = 97;
				return;
			} else if (levelState == 97) {
				switchState(true);
				return;
			}
		}
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (!isLoadRequested) {
			updateLevelState();
			tickTimer();
			updateEnemy();
			updatePlayer();
			updateScroll();
			updateObstacles();
			updateEnemies();
			updateItems();
			frameDelay = 0;
		}
		drawScene(g);
		paintObstacles(g);
		paintProjectiles(g);
		paintGoal(g);
		if(playerAction == 14 || enemyPart <= 0 || enemyAction != 4 && enemyAction != 5) {
			paintEnemy(g);
			drawPlayer(g);
		} else {
			drawPlayer(g);
			paintEnemy(g);
		}
		paintScene(g);
		paintSceneryItems(g);
		if (messageOpen) {
			drawMessageBox(g);
		}
		int i = 0;
		int j = 0;
		if (messageOpen) {
			if (roadWidth <= 1) {
				i = 0;
				j = 45;
			}
		} else {
			i = 43;
			j = 36;
		}
		drawCounters(g, (short) i, (short) j);
		if (isLoadRequested) {
			drawPausePanel(g);
		}
		inputLocked = false;
		redrawPending = false;
		// Hold each frame to at least 83 ms
		long l = System.currentTimeMillis() - levelStartTime;
		if (l < 83L)
			try {
				Thread.sleep(83L - l);
			} catch (InterruptedException _ex) {
			}
	}

	public static final void handleKey(int keyCode) {
		if (levelState == 80) {
			if (keyCode == EXT_KEY_SOFT_RIGHT) {
				currentLevel = 7;
				openLevelIntro();
				pendingState = STATE_MENU;
			}
		} else if (levelState == 100) {
			if (keyCode == EXT_KEY_UP) {
				isMovingLeft = true;
				verticalDir = -1;
			} else if (keyCode == EXT_KEY_DOWN) {
				isMovingLeft = true;
				verticalDir = 1;
			} else if (keyCode == EXT_KEY_SOFT_LEFT) {
				if (isAnimationDone) {
					levelState = 90;
				}
			} else if (keyCode == EXT_KEY_SOFT_RIGHT) {
				isResetRequested = true;
				levelState = 89;
			}
		} else {
			if (keyCode == EXT_KEY_SOFT_LEFT) {
				if (!messageOpen) {
					isLoadRequested = !isLoadRequested;
				}
				return;
			}
			if (keyCode == EXT_KEY_SOFT_RIGHT) {
				if (messageOpen) {
					// At least 350 ms must pass since gameStartTime, which is stamped when a confirm
					// is consumed, so one press cannot confirm twice.
					if (System.currentTimeMillis() - gameStartTime > 350L) {
						if (roadWidth <= 1) {
							timerRunning = true;
						}
					}
				} else {
					savedLevelState = levelState;
					levelState = 89;
				}
			}
			if (isLoadRequested || !inputEnabled) {
				return;
			}
			if (keyCode == EXT_KEY_LEFT) {
				// A direction is latched. While one is held, the opposite key is ignored until
				// resetActions clears directionLatched.
				if (!directionLatched || horizontalDir == -1) {
					horizontalDir = -1;
					directionLatched = true;
				}
			} else if (keyCode == EXT_KEY_RIGHT) {
				if (!directionLatched || horizontalDir == 1) {
					horizontalDir = 1;
					directionLatched = true;
				}
			} else if (keyCode == EXT_KEY_UP) {
				verticalDir = -1;
			} else if (keyCode == EXT_KEY_DOWN) {
				verticalDir = 1;
			} else if (keyCode == EXT_KEY_SELECT) {
				if (messageOpen) {
					if (System.currentTimeMillis() - gameStartTime > 350L) {
						if (roadWidth <= 1) {
							timerRunning = true;
						}
					}
				}
				if (levelState == 1) {
					strikeQueued = true;
					gameStartTime = System.currentTimeMillis();
				}
			}
		}
	}

	public static final void loseLife() {
		if (levelState == 5) {
			levelState = 98;
		} else if (levelState == 4) {
			livesLeft--;
			if (livesLeft <= 0) {
				resetProgress();
				releaseLevel();
				refreshMenu(false);
			} else {
				bufferImage = null;
				bufferGraphics = null;
				backDirectGraphics = null;
				loadMenu(true);
			}
		}
	}

	public static final void resetActions(int keyCode) {
		// Code 666 is the wall-hit reset. It clears a leftward facing but keeps verticalDir 1, while
		// any other code always clears verticalDir.
		if (keyCode != 666 || verticalDir == -1) {
			verticalDir = 0;
		}
		// The cases mirror the key codes in handleKey. UP and DOWN set facing and LEFT and RIGHT
		// set the direction latch, so each case clears what its key set.
		switch (keyCode) {
			default:
				break;

			case 0:
				horizontalDir = 0;
				isDead = false;
				isSaveRequested = false;
				directionLatched = false;
				break;

			case EXT_KEY_UP:
			case EXT_KEY_DOWN:
				isDead = false;
				isSaveRequested = false;
				break;

			case EXT_KEY_LEFT:
			case EXT_KEY_RIGHT:
				horizontalDir = 0;
				directionLatched = false;
				break;
		}
	}


	public static final void updatePlayer() {
		if (playerPart == -1) {
			// playerPart -1 is the wait after a sequence. After 800 ms the player stands again, or
			// with no health the game switches to normal mode unless on screen 4.
			if (System.currentTimeMillis() - pauseTime > 800L) {
				if (playerHealth > 0) {
					if (levelState == 1) {
						playerAction = 10;
						facingLeft = false;
						strikeQueued = false;
					} else {
						playerAction = 0;
					}
					playerScreenX = posX;
					if (isJumping) {
						if (frameIndex > 0) {
							lastUpdateTime = System.currentTimeMillis();
							frameIndex = 0;
							if (accelY == 0) {
								playerScreenX -= 12;
							}
						} else if (accelY == 0) {
							playerScreenX -= 6;
						}
					} else {
						playerScreenX += 6;
					}
				} else if (levelState != 4) {
					startNormalMode();
				}
			}
		} else if (isBlinking) {
			playerPart = 7;
			return;
		}
		int i = !isJumping ? 4 : 0;
		if (verticalDir != 0 && playerAction != 2) {
			if (verticalDir == -1) {
				if (levelKind == 1) {
					if (playerAction == 0) {
						if (levelState < 4 || runSpeed != 0) {
							accelX = 4266;
							playerAction = 12;
							isDead = true;
						}
					}
				} else if (levelKind == 0) {
					if (!facingLeft && enemyHealth > 0) {
						isSaveRequested = true;
						playerAction = 14;
					}
				}
			} else if (verticalDir == 1 && levelKind == 1 && playerAction == 0 && (levelState < 4 || runSpeed != 0)) {
				tickCount = 0;
				isSaveRequested = true;
				playerAction = 5;
			}
		}
		// playerScreenX is kept within 6..169, and the right edge is only enforced while facing
		// right.
		if (playerScreenX < 6) {
			playerScreenX = 6;
			resetActions(666);
			tickCount = 0;
			frameDelay = 0;
			if (runSpeed < -106) {
				playSound(6, true);
				takeDamage(-runSpeed >> 5);
				runSpeed = 0;
			} else {
				playerX = 0;
				// The wall bounces the player back at a quarter of the speed with the sign
				// reversed, so speed -80 becomes 80 >> 2 = 20.
				runSpeed = -runSpeed >> 2;
			}
		} else if (playerScreenX > 169 && isJumping) {
			playerScreenX = 169;
			resetActions(666);
			tickCount = 0;
			frameDelay = 0;
			if (runSpeed > 106) {
				playSound(6, true);
				takeDamage(runSpeed >> 5);
				runSpeed = 0;
			} else {
				playerX = 0;
				// Same bounce from the right wall, so speed 80 becomes -80 >> 2 = -20.
				runSpeed = -runSpeed >> 2;
			}
		}
		boolean controllable = true;
		if (levelKind == 1 && levelState >= 4 && levelState <= 5) {
			controllable = false;
			if (playerAction == 0 && runSpeed == 0) {
				// actionTable holds two blocks of 8 indexed by active, with offset 0 for right-facing
				// and 4 for left-facing frames, so active must be 0 or 1.
				playerPart = actionTable[levelKind * 8 + i];
				return;
			}
		}
		switch (playerAction) {
			case 0:
				if (runSpeed > 0 && directionLatched && horizontalDir == -1) {
					if (controllable) {
						runSpeed -= Math.min(runSpeed, 28);
					}
					setWalkAnim(true, controllable);
				} else if (runSpeed < 0 && directionLatched && horizontalDir == 1) {
					if (controllable) {
						runSpeed += Math.min(-runSpeed, 28);
					}
					setWalkAnim(true, controllable);
				} else if (directionLatched && horizontalDir == -1 || !isJumping && playerX > 0) {
					isJumping = false;
					int j = 4;
					if (levelKind == 1) {
						if (controllable) {
							runSpeed -= 10;
							if (runSpeed < -320) {
								runSpeed = -320;
							}
						}
					} else {
						frameDelay = -2;
					}
					advanceAnimation(j);
				} else if (directionLatched && horizontalDir == 1 || isJumping && playerX > 0) {
					isJumping = true;
					int k = 0;
					if (levelKind == 1) {
						if (controllable) {
							runSpeed += 10;
							if (runSpeed > 320) {
								runSpeed = 320;
							}
						}
					} else {
						frameDelay = 2;
					}
					advanceAnimation(k);
				} else if (levelKind == 1) {
					setWalkAnim(true, controllable);
				} else {
					playerPart = actionTable[levelKind * 8 + i] + tickCount;
				}
				if (!controllable) {
					if (runSpeed > 0) {
						runSpeed -= Math.min(28, runSpeed);
					} else if (runSpeed < 0) {
						runSpeed += Math.min(28, -runSpeed);
					}
				}
				break;

			case 2:
				if (playerPart == -1) {
					if (accelY == 5 || accelY == 0 && rangeMin < posY << 8) {
						glideToward(false);
						pauseTime = System.currentTimeMillis();
					}
					return;
				}
				if (runSpeed != 0) {
					if (runSpeed > 0) {
						runSpeed -= Math.min(56, runSpeed);
					} else if (runSpeed < 0) {
						runSpeed += Math.min(56, -runSpeed);
					}
				}
				if (rangeMin != posY << 8 && accelY == 0) {
					if (!glideToward(false)) {
						playerPart = actionTable[levelKind * 8 + 1 + i];
						break;
					}
					playerX = -1;
					tickCount = 0;
				}
				playerX++;
				if (tickCount == 1 && playerX == 1 && playerHealth <= 0) {
					playSound(7, false);
				}
				// Each frame of this sequence is held for two ticks. It runs 3 steps for active 1
				// and 2 otherwise, then enters the idle wait with playerPart -1.
				if (playerX >= 2) {
					playerX = 0;
					tickCount++;
					int l = levelKind != 1 ? 2 : 3;
					if (tickCount >= l) {
						pauseTime = System.currentTimeMillis();
						playerPart = -1;
					}
				}
				if (playerPart != -1) {
					playerPart = actionTable[levelKind * 8 + 1 + i] + tickCount;
				}
				break;

			case 3:
				playerPart = actionTable[levelKind * 8 + i] + tickCount;
				break;

			case 5:
				if (levelKind == 1) {
					if (accelY == 0 && rangeMin < posY << 8) {
						playerAction = 12;
						break;
					}
					decelerate(controllable);
					if (!isSaveRequested) {
						playerAction = 0;
					}
					setWalkAnim(false, controllable);
					break;
				}
				if (!isSaveRequested) {
					playerAction = 10;
				}
				playerPart = 13;
				break;

			case 10:
				if (strikeQueued && !facingLeft && (System.currentTimeMillis() - lastUpdateTime >= 400 + difficulty * 25)) {
					strikeQueued = false;
					facingLeft = true;
					rowCount = 0;
					if (enemyScreenX - playerScreenX <= 20 && enemyHealth > 0 && enemyMode != 5) {
						if (enemyAction != 7) {
							isBraking = true;
						} else {
							isAccelerating = true;
						}
						playSound(6, false);
					}
					lastUpdateTime = System.currentTimeMillis();
				}
				if (facingLeft) {
					updateAttack();
					break;
				}
				if (horizontalDir == -1 && directionLatched || playerX > 0 && tickCount == 1 && tickCount == 3) {
					isJumping = true;
					int i1 = 0;
					playerScreenX -= 2;
					advanceAnimation(3 + i1);
					break;
				}
				if (enemyScreenX - playerScreenX > 18 && (horizontalDir == 1 && directionLatched || playerX > 0 && tickCount == 1 && tickCount == 3)) {
					isJumping = true;
					int j1 = 0;
					playerScreenX += 2;
					advanceAnimation(3 + j1);
					break;
				}
				isJumping = true;
				int k1 = 0;
				horizontalDir = 0;
				playerPart = 8;
				break;

			case 12:
				if (glideToward(isDead)) {
					playerAction = 0;
				}
				decelerate(controllable);
				playerPart = !isJumping ? 40 : 27;
				break;

			case 14:
				if (!isSaveRequested) {
					playerAction = 10;
				}
				playerPart = 6;
				break;
		}
	}

	public static final boolean glideToward(boolean rising) {
		if (rising) {
			// Heights and speeds are in 8.8 fixed point. The take-off speed 4266 is exactly 6 ×
			// 711, so a rise lasts six frames before accelX reaches zero and the fall begins.
			accelX -= Math.min(711, accelX);
			rangeMin -= accelX;
			if (accelX <= 0) {
				isDead = false;
			}
		} else {
			accelX += 711;
			rangeMin += accelX;
			if (rangeMin >= posY << 8) {
				rangeMin = posY << 8;
				return true;
			}
		}
		return false;
	}

	public static final void updateAttack() {
		if (isAccelerating && playerX == 1) {
			finishPhase(false);
		}
		playerX++;
		// Each attack frame is held for 3 ticks. stepIndex alternates between 0 and 1, giving
		// frames 4 and 5.
		if (playerX >= 3) {
			stepIndex++;
			playerX = 0;
			facingLeft = false;
			if (isBraking) {
				finishPhase(false);
			}
			if (stepIndex > 1) {
				stepIndex = 0;
			}
		} else {
			playerPart = 4 + stepIndex;
		}
	}

	public static final void drawPlayer(Graphics g) {
		if (playerScreenX <= -10) {
			return;
		}
		int i;
		if (playerPart == -1) {
			int j = !isJumping ? 4 : 0;
			i = actionTable[levelKind * 8 + 2 + j];
		} else {
			i = playerPart;
		}
		// rangeMin is 8.8 fixed point, and the shift gives whole pixels.
		drawPartSprites(g, i, playerScreenX, rangeMin >> 8, 0);
	}

	public static final void advanceAnimation(int i) {
		frameIndex = 0;
		int j = levelKind * 8;
		playerX++;
		int k = 2;
		if (levelKind == 1) {
			// Faster movement shortens the frame hold. With speed 320, (319 >> 5) / 3 = 3, so k =
			// 2. With speed 10 or 0 the term is 0, so k = 5, because Java division truncates -1 /
			// 3 to 0.
			k += 3 - (Math.abs(runSpeed) - 1 >> 5) / 3;
		}
		if (playerX >= k) {
			tickCount++;
			playerX = 0;
		}
		int l;
		if (levelKind == 1) {
			l = 6;
		} else {
			l = 4;
		}
		if (tickCount >= l) {
			tickCount = 0;
		}
		playerPart = actionTable[i + j] + tickCount;
	}

	public static final void setWalkAnim(boolean flag, boolean flag1) {
		if (Math.abs(runSpeed) >= 32) {
			playerY++;
			if (playerY >= 2) {
				tickCount++;
				playerY = 0;
				if (tickCount >= 4) {
					tickCount = 0;
				}
			}
			if (flag) {
				if (tickCount < 2) {
					playerPart = 21;
				} else {
					playerPart = 24;
				}
			} else {
				playerPart = 28 + (tickCount >> 1);
			}
		} else if (flag) {
			playerPart = 21;
		} else {
			playerPart = 28;
		}
		playerX = 0;
		if (!isJumping) {
			playerPart += 13;
		}
		decelerate(flag1);
	}

	public static final void decelerate(boolean flag) {
		if (flag) {
			if (runSpeed > 0) {
				runSpeed -= Math.min(2, runSpeed);
			} else if (runSpeed < 0) {
				runSpeed += Math.min(2, -runSpeed);
			}
		}
	}

	public static final void updateEnemy() {
		// enemyPart -1 marks a finished sequence waiting on pauseTime.
		if (enemyPart == -1) {
			if (enemyHealth > 0) {
				if (System.currentTimeMillis() - pauseTime > 1000L) {
					setEnemyPart(1, countdown);
					enemyMode = 1;
					enemyAction = 2;
					enemyScreenX += 12;
				}
			} else {
				facingLeft = false;
				strikeQueued = false;
				clearedCount++;
				setEnemyPart(7, 0);
				addEffect(cameraX + enemyScreenX, enemyPart);
				enemyMode = 4;
				enemyScreenX = 0xfff;
				playerAction = 0;
				levelState = 0;
			}
		} else if (isBraking) {
			setEnemyPart(5, 0);
			return;
		}
		if (enemyMode == 4 && enemyHealth <= 0) {
			return;
		}
		if (enemyKind != 3 && enemyKind != 4) {
			if (levelState == 0) {
				if (enemyAction == 2) {
					moveEnemy(false);
				} else {
					setEnemyPart(0, countdown);
				}
			} else if (levelState == 1) {
				if (enemyMode == 5) {
					if (enemyPart == -1) {
						return;
					}
					enemyTick++;
					if (countdown == 1 && enemyTick == 1 && enemyHealth <= 0) {
						playSound(7, false);
					}
					if (enemyTick >= 2) {
						enemyTick = 0;
						countdown++;
						if (countdown >= 2) {
							pauseTime = System.currentTimeMillis();
							enemyPart = -1;
						}
					}
					if (enemyPart != -1) {
						setEnemyPart(6, countdown);
					}
				} else if (enemyMode == 1) {
					if (enemyAction == 7) {
						setEnemyPart(4, 0);
						enemyTick++;
						if (enemyTick >= 12 || playerAction == 14) {
							enemyAction = 8;
						}
					} else if (enemyAction == 8) {
						enemyTick = 0;
						enemyAction = 0;
						setEnemyPart(2, 0);
					} else if (enemyAction == 0) {
						if (playerAction < 10) {
							setEnemyPart(2, 0);
							return;
						}
						if (enemyKind == 1 && enemyScreenX - playerScreenX > 26 || enemyKind != 1 && enemyScreenX - playerScreenX > 19) {
							if (randomRange(1, 8) == 3) {
								enemyWaitStart = System.currentTimeMillis();
								enemyAction = 1;
							} else {
								enemyAction = 3;
								enemyStep = 0;
							}
						} else {
							chooseEnemyAction();
						}
					}
					if (enemyAction == 1) {
						if (enemyKind == 1 && enemyScreenX - playerScreenX <= 26 || enemyScreenX - playerScreenX <= 19) {
							enemyAction = 0;
						} else if (System.currentTimeMillis() - enemyWaitStart > 700L) {
							enemyAction = 0;
						}
					}
					if (enemyAction == 2) {
						moveEnemy(false);
					}
					if (enemyAction == 3) {
						moveEnemy(true);
					}
					if (enemyAction == 4) {
						stepEnemyAttack(false);
					}
					if (enemyAction == 5) {
						stepEnemyAttack(true);
					}
				} else if (enemyMode == 3) {
					updateAnimation();
				}
			}
			return;
		}
		if (enemyHealth > 0 && (enemyScreenX > 200 || enemyScreenX < -24)) {
			enemyHealth = 0;
		} else if (enemyScreenX >= 0 && enemyScreenX <= 175 && levelState < 4 || horizonY > 0) {
			updateAnimation();
		} else {
			enemyPart = enemyKind != 3 ? 73 : 81;
		}
	}

	public static final void setEnemyPart(int action, int frame) {
		// enemyParts has one row of 8 entries per enemyKind, and frame is added as an offset.
		enemyPart = enemyParts[enemyKind * 8 + action] + frame;
	}


    public static final void updateAnimation() {
        int duration;
        if (enemyKind == 3) {
            if (!isCrashed) {
                enemyPart = 82;
            } else {
                enemyPart = 87;
            }
            if (horizonY == 2) {
                duration = 3;
            } else {
                duration = 6;
            }
        } else {
            if (!isCrashed) {
                enemyPart = 74;
            } else {
                enemyPart = 78;
            }
            if (horizonY == 2) {
                duration = 1;
            } else {
                duration = 8;
            }
        }
        enemyTick++;
        // enemyStep advances every 3 calls, or every 2 for kind 4, so durations count these steps
        // rather than frames.
        if (enemyTick >= 3 || (enemyKind == 4 && enemyTick >= 2)) {
            enemyTick = 0;
            enemyStep++;
        }

        if (enemyStep < duration && horizonY > 0) {
            if (enemyKind == 3) {
                if (enemyTick == 0) {
                    // The hit is tested once, on the first substep of timer step 1 for kind 3 and
                    // of step 0 otherwise. A landed hit pushes posX 23 px away from the enemy.
                    if (enemyStep == 1) {
                        int r = getTapResult();
                        if (r > 0) {
                            horizonY = 2;

                            if (r == 1) {
                                isJumping = !isCrashed;
                                playSound(6, true);
                                takeDamage(enemyDamage[enemyKind]);

                                if (playerScreenX < enemyScreenX) {
                                    posX = enemyScreenX - 23;
                                } else {
                                    posX = enemyScreenX + 23;
                                }
                            }
                        }
                    } else if (enemyStep == 3) {
                        spawnEnemy();
                        playSound(5, false);
                    }
                }

                if (horizonY == 1 && enemyStep == duration - 2) {
                    enemyPart++;
                } else if (enemyStep < duration - 1) {
                    enemyPart += enemyStep;
                }
            } else {
                if (enemyTick == 0) {
                    if (enemyStep == 0) {
                        int r = getTapResult();
                        if (r > 0) {
                            horizonY = 2;

                            if (r == 1) {
                                isJumping = !isCrashed;
                                playSound(6, true);
                                takeDamage(enemyDamage[enemyKind]);

                                if (playerScreenX < enemyScreenX) {
                                    posX = enemyScreenX - 23;
                                } else {
                                    posX = enemyScreenX + 23;
                                }
                            }
                        }
                    } else if ((enemyStep & 1) == 0) {
                        spawnEnemy();
                        playSound(5, false);
                    }
                }

                if (enemyStep > 0 && (enemyStep & 1) == 0) {
                    enemyPart += 2;
                } else if (enemyStep != 0) {
                    enemyPart++;
                }
            }
        }

        if (enemyStep >= duration || horizonY == 0) {
            horizonY = 0;
            int hedef;

            hedef = getTapResult();
            if (hedef == 1) {
                hedef = 1;
            } else {
                hedef = 10 + (duration << 1);
            }

            if (!isCrashed && (enemyScreenX - playerScreenX) < -6) {
                isCrashed = true;
                if (enemyKind == 3) {
                    enemyPart = 87;
                } else {
                    enemyPart = 78;
                }
            } else if (isCrashed && (enemyScreenX - playerScreenX) > 6) {
                isCrashed = false;
                if (enemyKind == 3) {
                    enemyPart = 82;
                } else {
                    enemyPart = 74;
                }
            }
            enemyPart--;
            if (enemyStep > hedef) {
                enemyStep = 0;
                enemyTick = -1;
                horizonY = 1;
            }
        }
    }

    // 0: out of reach, 1: hit lands, 2: in reach but blocked
    public static final int getTapResult() {
        int range = enemyScreenX - playerScreenX;
        // Reach is 1..22 px on the side the enemy faces, so 0 or the opposite side never counts.
        // rangeMin carries 8 fraction bits, hence the >> 8 before comparing with the ground
        // height.
        if ((((!isCrashed && range > 0 && range < 23))
                || (isCrashed && range < 0 && range > -23))
                && ((rangeMin >> 8) > (posY - 39))) {

            if (playerAction != 2 && playerPart >= 0) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    public static final void stepEnemyAttack(boolean x) {
        int xEnd;

        int yEnd;
        int frameNo;
        int animNo;
        if (enemyKind == 1) {
            if (difficulty <= 1) {
                yEnd = 5;
            } else {
                yEnd = 4;
            }
            xEnd = 4;

            if (enemyStep == xEnd - 1) {
                animNo = 1;
                frameNo = countdown;
            } else {
                if (!x && enemyStep == 1) {
                    frameNo = 3;
                } else {
                    frameNo = enemyStep;
                }
                animNo = 3;
                if (enemyStep == 2 && enemyTick == 0) {
                    if ((enemyScreenX - playerScreenX) <= 26) {
                        if (playerAction != 14) {
                            isBlinking = true;
                            frameIndex = 9;
                        } else {
                            showHud = true;
                            takeHit();
                        }
                        playSound(6, true);
                    }
                }
            }
        } else {
            if (difficulty <= 1) {
                yEnd = 5;
            } else {
                yEnd = 4;
            }
            if (enemyStep == 0) {
                animNo = 3;
                if (x) {
                    frameNo = 0;
                } else {
                    frameNo = 1;
                }
            } else {
                animNo = 1;
                frameNo = countdown;
            }
            xEnd = 2;

            if (showHud && enemyStep == 0 && enemyTick == 0) {
                takeHit();
            }
        }

        setEnemyPart(animNo, frameNo);
        enemyTick++;
        // On the first substep of the swing, a streak limit or a lethal hit jumps straight to the
        // end. enemyTick = yEnd forces one more timer increment past xEnd, which ends the swing this
        // call.
        if (enemyStep == xEnd - 2 && enemyTick == 1 && isBlinking) {
            if (frameIndex >= (difficulty >> 1) + 1 || playerHealth <= getDamage()) {
                enemyTick = yEnd;
                enemyStep = xEnd;
            }
        }
        if (enemyTick >= yEnd) {
            enemyTick = 0;
            enemyStep++;

            if (enemyStep >= xEnd) {
                // alternate = !x means a swing with x true leads chooseEnemyAction to pick enemyAction 4
                // next, and with x false state 5.
                newRecord = !x;
                enemyAction = 0;

                if (isBlinking) {
                    takeHit();
                }
            }
        }
    }

    public static final void takeHit() {
        if (levelState == 5 || levelState == 4) {
            return;
        }
        if (showHud) {
            int amount = difficulty + 1;
            if (enemyKind == 1) {
                amount = (amount << 1) - 1;
            }

            playerHealth -= amount;
            slope++;
            showHud = false;
        } else {
            frameIndex++;
            slope += 2;
            // Backdating lastUpdateTime by 150 ms per level below 2 makes the next attack come sooner
            // on easier settings.
            lastUpdateTime = System.currentTimeMillis() - 150 * (2 - difficulty);
            playerHealth -= getDamage();
            isBlinking = false;
        }

        if (playerHealth <= 0) {
            isBraking = false;
            isAccelerating = false;
            // takeDamage(0) costs no health but forces playerAction 2.
            takeDamage(0);
        } else if (frameIndex >= (difficulty >> 1) + 2) {
            takeDamage(0);
        }
    }

    public static final int getDamage() {
        return enemyDamage[enemyKind]
                + (enemyDamage[enemyKind] >> (2 - difficulty));
    }

    public static final void takeDamage(int damage) {
        if (levelState != 5 && levelState != 4) {
            System.out.println(damage + (damage >> (2 - difficulty)));
            playerHealth -= damage + (damage >> (2 - difficulty));
            if (playerHealth < 0) {
                playerHealth = 0;
            }
        }

        // Entering state 2 happens once: posX, playerX and tickCount are not touched again by
        // repeated calls. This part also runs when levelState is 4 or 5.
        if (playerAction != 2) {
            posX = playerScreenX;
            playerAction = 2;
            playerX = -1;
            tickCount = 0;
        }
    }

    public static final void finishPhase(boolean killed) {
        int amount;
        if (killed) {
            amount = 100;
        } else {
            if (isAccelerating) {
                amount = 5;
                isAccelerating = false;
            } else {
                crashTimer++;
                if (enemyAction == 5 || enemyAction == 4) {
                    enemyStep = 0;
                }
                amount = randomRange(15, 25);
                isBraking = false;
                lastLapTime = System.currentTimeMillis() - 200 * difficulty;
            }
        }
        isBlinking = false;
        showHud = false;
        // enemyHealth starts at 100 in startStage, so a kill always empties it. Otherwise the enemy
        // loses 5 or a random 15..25 per call.
        enemyHealth -= amount;
        if (enemyHealth <= 0) {
            enemyHealth = 0;
            // Records the camera x where this enemy ended; updateLevelState measures the gap to the
            // next stage from here.
            lastEnemyEndX = cameraX;

            resetRound();
        } else if (crashTimer >= 3) {
            resetRound();
        }
    }

    public static final void resetRound() {
        crashTimer = 0;
        enemyMode = 5;
        enemyTick = -1;
        countdown = 0;
    }

    public static final void moveEnemy(boolean x) {
        int st;
        int frNo;
        if (enemyMode == 1) {
            st = 2;
            frNo = 1;
        } else {
            st = 3;
            frNo = 0;
        }

        int enEnd;
        if (x) {
            enemyScreenX -= st;
            enEnd = 2;
        } else {
            enemyScreenX += st;
            enEnd = 6;
        }

        enemyTick++;
        if (enemyTick >= 2) {
            enemyTick = 0;
            enemyStep++;

            // countdown cycles 0..3, forward when moving left and backward when moving right.
            if (x) {
                countdown++;
                if (countdown >= 4) {
                    countdown = 0;
                }
            } else {
                countdown--;
                if (countdown < 0) {
                    countdown = 3;
                }
            }

            if (enemyStep >= enEnd
                    || (enemyKind == 1 && (enemyScreenX - playerScreenX) <= 26)
                    || (enemyScreenX - playerScreenX) <= 19
                    || enemyScreenX >= 164) {
                crashTimer = 0;
                slope = 0;
                enemyAction = 1;
            }
        }

        setEnemyPart(frNo, countdown);
    }

    public static final void paintEnemy(Graphics g) {
        if (levelKind == 1 && enemyHealth <= 0) {
            return;
        }

        if (enemyPart == -1) {
            setEnemyPart(7, 0);
            drawPartSprites(g, enemyPart, enemyScreenX, posY, 0);
            enemyPart = -1;
            return;
        }
        if (enemyPart <= 0) {
            return;
        }

        if (!isCrashed) {
            drawPartSprites(g, enemyPart, enemyScreenX, posY, 0);
        } else {
            drawPartSprites(g, enemyPart, enemyScreenX, posY, 0);
        }
    }

    public static final void chooseEnemyAction() {
        long tPassed = System.currentTimeMillis() - lastLapTime;
        // The random branch is skipped for kind 1, while ended is set and while playerAction is 14.
        if (playerAction != 14 && !isBraking && enemyKind != 1
                && randomRange(0, 9 - (difficulty << 1)) == 3) {
            enemyAction = 7;
            enemyTick = 0;
        } else if ((slope < 6
                && ((enemyKind != 1 && tPassed >= 800)
                || (enemyKind == 1 && tPassed >= 1600)))) {
            if (playerHealth > 0) {
                lastLapTime = System.currentTimeMillis() + difficulty * 100;
                if (!newRecord) {
                    enemyAction = 4;
                } else {
                    enemyAction = 5;
                }
                if (enemyKind != 1) {
                    if (playerAction != 14) {
                        isBlinking = true;
                    } else {
                        showHud = true;
                    }
                    playSound(6, true);
                }
                enemyStep = 0;
                enemyTick = 0;
            }
        } else if ((slope >= 6 || randomRange(1, 5) == 3)
                && enemyScreenX <= 152) {
            enemyAction = 2;
        }
    }

    public static final void resetPlayer() {
        frameIndex = 0;
        tickCount = 0;
        rowCount = 0;
        stepIndex = 0;
        facingLeft = false;
        playerAction = 0;
        isBlinking = false;
        showHud = false;
        playerScreenX = 20;
        // Same playerAction 10 that updateLevelState sets when a stage starts in levelState 1.
        if (levelState == 1) {
            playerAction = 10;
        } else {
            playerAction = 0;
        }
        isJumping = true;
        directionLatched = false;
        playerX = 0;
        playerHealth = 100;

        updatePlayer();
    }

    public static final void startStage(int x, int start) {
        isCrashed = false;

        crashTimer = 0;
        countdown = 0;
        enemyStep = 0;
        enemyAction = 0;
        enemyHealth = 100;
        enemyTick = 0;
        if (x == 0) {
            // enemySpawns holds pairs: the even entry is the scroll distance before the stage starts,
            // the odd entry the enemy kind. roadOffset moves to the next pair.
            enemyKind = enemySpawns[(roadOffset << 1) + 1];
            roadOffset++;
            // Starts 6 px past the 176 px view width used in updateLevelState.
            enemyScreenX = 182;
        } else {
            enemyKind = x;
            enemyScreenX = start;
        }
        if (enemyKind == 3) {
            enemyPart = 81;
            enemyStep = 20 - (2 - difficulty);
        } else if (enemyKind == 4) {
            enemyPart = 73;
            enemyStep = 23 - (2 - difficulty);
        } else {
            setEnemyPart(0, 0);
        }
    }

    public static final void drawSprite(Graphics g, byte[] sprite, int y) {
        if (sprite.length > 0) {
            // Centred at half the width. releaseTextViewImages resets the width to 132, so that centre is
            // 66.
            drawTextBytes(g, sprite, 0, sprite.length,
                    textBoxWidth >> 1, y, 1, 0);
        }
    }

    public static final void releaseTextViewImages() {
        textBoxWidth = 132;
        menuBackground = null;
        backGraphics = null;
        logoImage = null;
    }

    public static final void paintList() {

        if (optionsPending) {
            backGraphics.setClip(0, 0, textBoxWidth, textBoxHeight);
            backGraphics.setColor(jumpHeight);
            backGraphics.fillRect(0, 0, textBoxWidth, textBoxHeight);
            int end = Math.min(levelData.length, bufferWidth + itemCount);
            int y;
            if (bufferHeight > 0) {
                y = 0;
            } else {
                y = (((itemCount - levelData.length) >> 1) * 9);
            }
            for (int i = bufferWidth; i < end; i++) {
                drawSprite(backGraphics, levelData[i], y);
                y += 9;
            }

        } else if (inputLocked) {
            // Only the row that scrolled into view is redrawn, into the ring slot the departed row
            // used. Scrolling down, slot (bufferWidth-1) % itemCount receives
            // levelData[bufferWidth-1+itemCount], the new bottom row. Scrolling up, slot bufferWidth %
            // itemCount receives levelData[bufferWidth].
            int row;
            int index;
            if (verticalDir == 1) {
                row = bufferWidth - 1;
                index = itemCount + row;
            } else {
                row = bufferWidth;
                index = row;
            }
            int y = row % itemCount * 9;
            backGraphics.setColor(jumpHeight);
            backGraphics.setClip(0, y, textBoxWidth, 9);
            backGraphics.fillRect(0, y, textBoxWidth, 9);
            drawSprite(backGraphics, levelData[index], y);
        }
    }

    public static final void paintScrollbar(Graphics g) {
        if (optionsPending) {
            setFullClip(g);
            g.setColor(jumpHeight);
            if (boxVisible || bufferHeight > 0) {
                if (landingY > 0) {
                    g.fillRoundRect(textBoxX - 6, textBoxY - 5, textBoxWidth + 20,
                            textBoxHeight + 10, landingY,
                            landingY);
                    g.setColor(fallSpeed);
                    g.drawRoundRect(textBoxX - 6, textBoxY - 5, textBoxWidth + 20,
                            textBoxHeight + 10, landingY, landingY);
                }
                g.setColor(fallSpeed);
                g.drawRect(textBoxX + textBoxWidth, textBoxY - 1,
                        8, textBoxHeight + 1);
            } else {

                if (landingY > 0) {
                    g.fillRoundRect(textBoxX - 6, textBoxY - 5, textBoxWidth + 12,
                            textBoxHeight + 10, landingY,
                            landingY);

                    g.setColor(fallSpeed);

                    g.drawRoundRect(textBoxX - 6, textBoxY - 5, textBoxWidth + 12,
                            textBoxHeight + 10, landingY, landingY);
                }
            }
            if (isFalling) {
                g.setColor(fallSpeed);
                g.drawRect(textBoxX - 1, textBoxY - 1, textBoxWidth + 1,
                        textBoxHeight + 1);
            }

            g.setClip(textBoxX, textBoxY, textBoxWidth, textBoxHeight);

            g.drawImage(menuBackground, textBoxX, textBoxY, 0);

        } else {
            // the buffer is used as a ring: draw it in two wrapped pieces
            int h = (bufferWidth % itemCount) * 9;
            int h2 = textBoxHeight - h;
            g.setClip(textBoxX, textBoxY, textBoxWidth, h2);
            g.drawImage(menuBackground, textBoxX, textBoxY - h, 0);
            g.setClip(textBoxX, textBoxY + h2, textBoxWidth, h);
            g.drawImage(menuBackground, textBoxX, (textBoxY + h2),
                    0);
        }

        if (boxVisible || bufferHeight > 0) {

            setFullClip(g);
            int x = textBoxX + textBoxWidth + 1;
            g.drawImage(logoImage, x, textBoxY, 0);

            if (bufferHeight > 0) {
                g.setColor(gravity);
                // Thumb position: the track is the box height less the thumb and 14 px of arrow
                // space. It runs from 0 at bufferWidth 0 to full at bufferWidth == bufferHeight. The divisor
                // is nonzero because of the guard above.
                g.fillRect(x, textBoxY + 6
                        + 1 + ((textBoxHeight - moveSpeed - 14) * bufferWidth)
                        / (bufferHeight), 7, moveSpeed);
            }
            if (verticalDir < 0) {
                g.setClip(x, textBoxY, 7, 6);
                // titleImage is a strip of 7 px cells, and the clip exposes one cell: x-21 shows
                // the cell at 21..27 and x-14 the cell at 14..20.
                g.drawImage(titleImage, x - 21, textBoxY, 0);
            } else if (verticalDir > 0) {
                g.setClip(x, textBoxY + textBoxHeight - 6, 7, 6);
                g.drawImage(titleImage, x - 14,
                        textBoxY + textBoxHeight - 6, 0);
            }
        }
        // The full repaint above runs once per optionsPending; later frames take the cheaper ring
        // path.
        optionsPending = false;
    }

    public static final void tickScroll() {
        if (bufferHeight > 0 && verticalDir != 0 && !inputLocked
                && !redrawPending) {
            // A fresh press scrolls immediately; holding repeats every 100 ms. Waiting while dirty
            // or redrawPending is set means each row is drawn before the next step.
            if (!isMovingLeft) {

                if (System.currentTimeMillis() - frameTime > 100) {
                    scrollStep();
                    frameTime = System.currentTimeMillis();
                }
            } else {
                scrollStep();

                isMovingLeft = false;

                frameTime = System.currentTimeMillis();
            }
        } else {
            return;
        }

    }

    public static final void scrollStep() {
        if (verticalDir == -1) {
            // bufferWidth is the top visible row and stays within 0..bufferHeight.
            if (bufferWidth > 0) {
                bufferWidth--;
                inputLocked = true;
            }
        } // Üst
        else { // Alt
            if (bufferWidth < bufferHeight) {
                bufferWidth++;
                inputLocked = true;
            }
        }
    }

    public static final void updateLevelState() {
        if (levelState != 5 && levelState != 4) {

            switch (currentLevel) {
                case 0:
                case 4:
                    if (enemyHealth <= 0
                            && enemySpawns.length > (roadOffset << 1)) {
                        if (cameraX - lastEnemyEndX >= enemySpawns[(roadOffset << 1)]) {
                            startStage(0, 0);
                            levelState = 1;
                            playerAction = 10;
                            enemyMode = 1;
                        }
                    }
                    // Once every pair in enemySpawns has been used, a tap or a second without one
                    // leads to startHardMode, but only while playerAction is not 2 and playerPart is
                    // not negative.
                    if (clearedCount >= (enemySpawns.length >> 1)) {
                        if (inputEnabled) {
                            inputEnabled = false;
                            elapsedTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - elapsedTime > 1000) {
                            if (playerAction != 2 && playerPart >= 0) {
                                startHardMode();
                            }
                        }
                    }
                    break;

                case 2:
                    if (clearedCount >= 18) {
                        if (inputEnabled) {
                            inputEnabled = false;
                            resetActions(0);
                            elapsedTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - elapsedTime > 1000) {
                            if (playerAction != 2 && playerPart >= 0) {
                                startHardMode();
                            }
                        }
                    }
                    break;

                case 6:
                    int deltaXLeft = maxScroll - cameraX + 176 - playerScreenX;

                    if (clearedCount >= 18 && deltaXLeft < 111) {
                        if (inputEnabled) {
                            inputEnabled = false;
                            resetActions(0);
                            elapsedTime = System.currentTimeMillis();
                        } else if (runSpeed == 0) {
                            if (System.currentTimeMillis() - elapsedTime > 1000) {
                                if (playerAction != 2 && playerPart >= 0) {
                                    startHardMode();
                                }
                            }
                        } else {
                            if (runSpeed > 64) {
                                runSpeed -= Math.min(runSpeed - 32, 28);
                            } else if (deltaXLeft <= 33) {
                                runSpeed = 0;

                            } else {
                                runSpeed = 64;
                            }
                        }

                    }
                    if (mapHeight == 0) {
                        if (mapOffset == 0 && cameraX >= maxScroll / 3) {
                            mapOffset++;
                            mapHeight = cameraX - 1;
                        }
                    } else {
                        mapHeight += 11;

                        if (mapHeight - 282 > cameraX + 176) {
                            mapHeight = 0;
                        }
                    }

                    // Two triples, f 0 and 3. When an entry's velocity [f+2] is 0, it is set to 40
                    // and pointed away from the sign of the position [f+1]. The position then
                    // moves until it clamps at ±507, where velocity drops to 0 and the swing
                    // reverses next tick. tileOffsets needs at least 6 entries.
                    for (int f = 0; f < (3 << 1); f += 3) {
                        if (tileOffsets[f + 2] == 0) {
                            tileOffsets[f + 2] = 40;

                            if (tileOffsets[f + 1] > 0) {
                                tileOffsets[f + 2] = -tileOffsets[f + 2];
                            }
                        } else if (tileOffsets[f + 2] != 0) {

                            tileOffsets[f + 1] += tileOffsets[f + 2];

                            if (Math.abs(tileOffsets[f + 1]) >= 507) {
                                if (tileOffsets[f + 1] < 0) {
                                    tileOffsets[f + 1] = -507;
                                } else {
                                    tileOffsets[f + 1] = 507;
                                }
                                tileOffsets[f + 2] = 0;
                            }
                        }
                    }
                    break;
            }


        } else {
            if (roadWidth > 1 && frameCounter <= 0) {
                if (!prepareMenu()) {
                    loseLife();
                } else {
                    startTimer(2);
                }
            }


        }
    }


    public static final void paintScene(Graphics g) {
        if (currentLevel == 0) {
            int first = loopCount < 1 ? 0 : loopCount - 1;
            loopCount = first;
            for (int i = first; i < mapTiles.length; i++) {
                int tx = mapTiles[i] * 16 - cameraX;
                if (tx + 16 + 40 < 0) {
                    loopCount = i + 1;
                } else {
                    if (tx - 40 > 176) {
                        break;
                    }
                    // barPoints holds four x values, then four y values. The y values come from
                    // initLevel (59) and resetGame (posY - 1), giving a shape 12 px wide at the
                    // top and 96 px at the bottom.
                    barPoints[0] = tx + 2;
                    barPoints[1] = tx - 40;
                    barPoints[2] = tx + 16 + 40;
                    barPoints[3] = tx + 16 - 2;
                    setFullClip(g);
                    directGraphics.fillPolygon(barPoints, 0, barPoints, 4, 4, 1157431042);
                    // The upper half of lightPolygon receives 97 x values one pixel apart, drawn
                    // against the y values in its lower half, so half must be at least 97.
                    int half = lightPolygon.length >> 1;
                    for (int j = 0; j <= 96; j++) {
                        lightPolygon[half + j] = tx - 40 + j;
                    }
                    directGraphics.fillPolygon(lightPolygon, half, lightPolygon, 0, half, 1157431042);
                }
            }
            if (clearedCount >= 3) {
                drawSpriteClipped(g, 172, 150, 14, 0, 0);
            }
            if (clearedCount >= 5) {
                drawSpriteClipped(g, 174, 150 - 25, 14, 0, 0);
            }
            if (clearedCount >= (enemySpawns.length >> 1)) {
                drawSpriteClipped(g, 173, 150 - 25 - 16, 14, 0, 0);
            }
        } else if (currentLevel == 6) {
            int column = cameraX / 16;
            int cycle = column % 18;
            if (cycle <= 13 && cycle + 12 >= 12) {
                drawSpritePart(g, 177, (column + 12 - cycle) * 16 - cameraX, 162, 0, 4);
            }
        }
        drawBar(g, 31, 5, playerHealth, false);
        if (enemyHealth > 0 && levelKind != 1) {
            drawBar(g, 127, 5, enemyHealth, true);
        }
        drawSpriteClipped(g, 175 + levelKind, 2, 2, 0, 0);
    }
    
    public static final void paintGoal(Graphics g) {
        if (currentLevel == 6 && clearedCount >= 18 && maxScroll - cameraX <= 27) {
            drawSpriteClipped(g, 250, maxScroll - cameraX + 176 - 27, posY - 47, 0, 0);
        }
    }
    
    public static final void paintSceneryItems(Graphics g) {
        if (currentLevel == 6) {
            if (mapHeight > 0 && mapHeight >= cameraX && mapHeight - 282 <= cameraX + 176) {
                drawPartSprites(g, 110, mapHeight - cameraX - 282, 209, 0);
            }
            for (int i = 0; i < 6; i += 3) {
                int ex = tileOffsets[i + 0];
                if (ex >= cameraX && ex - 282 <= cameraX + 176) {
                    drawPartSprites(g, 110, ex - cameraX - 282, 211 + (tileOffsets[i + 1] >> 8), 0);
                }
            }
        } else if (currentLevel > 0) {
            paintItems(g);
        }
    }
    
    public static final void drawBar(Graphics g, int bx, int by, int pct, boolean toRight) {
        int barWidth = (45 * pct + 55) / 100; 
        int offsetX = toRight ? bx + 1 + (45 - barWidth) : bx + 1;
        setFullClip(g); 
        g.setColor(0xFF0007);
        g.fillRect(offsetX, by + 1, barWidth, 4);
        int color = (currentLevel & 1) == 0 ? 0xFFFFFF : 0x000000;
        g.setColor(color);
        g.drawLine(bx, by + 1, bx, by + 4);
        g.drawLine(bx + 45 + 1, by + 1, bx + 45 + 1, by + 4);
        g.drawLine(bx + 1, by, bx + 45, by);
        g.drawLine(bx + 1, by + 4 + 1, bx + 45, by + 4 + 1);
    }
    
    public static final void initLevel() {
        loadSprites(true);
        loadCharacterMenu(); 
        loadBg();

        switch (currentLevel) {
            case 0:
                barPoints = new int[8];
                barPoints[4] = 59;
                barPoints[7] = 59;
                break;
            default:
                break;
        }
        projectiles = new short[6];
    }
    
    public static final boolean prepareMenu() {
        messageOpen = true;
        // Other phases return false, yet messageOpen stays set.
        if(levelState != 4 && levelState != 5) return false;
        if(roadWidth == 0) {
            textBoxX = 22;
            jumpHeight = 0xd76e2e;
            fallSpeed = 0x8a3400;
            gravity = 0x9d7c69;
            boxVisible = false;
            isFalling = false;
            landingY = 10;
        }
        itemCount = 4;
        boolean b = nextMessage();
        itemCount = levelData.length;
        textBoxHeight = 9 * itemCount;
        // Lines are 9 px apart and textBoxY centres the box. Example: 3 lines give 27, so 62 -
        // 13 = 49.
        textBoxY = 52 - (textBoxHeight>>1) + 10;
        isFalling = false;
        return b;
    }
    
    public static final void startNormalMode() {
            playSound(4, false);
            resetActions(0);
            // currentTexts shares the array rather than copying it.
            currentTexts = loseTexts;
            levelState = 4;
            roadWidth = 0;
            prepareMenu();
    }
    
    public static final void startHardMode() {
            currentTexts = winTexts;
            levelState = 5;
            roadWidth = 0;
            resetActions(0);
            playSound(3, false);
            prepareMenu();
    }

    public static final void loadMenu(boolean reset) {
        textBoxWidth = 158;
        textBoxHeight = 171;
        itemCount = 19;
        textBoxX = 5;
        textBoxY = 14;
        moveSpeed = 25;
        jumpHeight = 0x3569ac;
        fallSpeed = 0x000000;
        gravity = 0xa8aaac;
        boxVisible = true;
        isFalling = true;
        landingY = 0;
        menuBackground = null; 
        backGraphics = null; 
        menuBackground = Image.createImage(176, 208);
        backGraphics = menuBackground.getGraphics();

        // textBoxHeight must already hold the frame height, since drawEdges reads it too.
        logoImage = Image.createImage(7, textBoxHeight);
        drawEdges(logoImage.getGraphics());
        if(reset) {
            levelData = loadLevel(14+currentLevel);
            if (levelData.length == 1 && levelData[0].length == 0) {
                levelState = 90;
            } else {
                if(bufferHeight <= 0) textBoxWidth = 352>>1;
                levelState = 100;
            }
        } else {
            levelData = loadLevel(1);
        }
        redrawPending = true;
    }

    public static final void drawEdges(Graphics g) {
        g.setColor(jumpHeight);
        g.fillRect(0, 0, 7, textBoxHeight);
        g.setColor(fallSpeed);
        g.drawLine(0, 6, 6, 6);
        g.drawLine(0, textBoxHeight - 6 - 1, 6, textBoxHeight - 6 - 1);
        g.setClip(0, 0, 7, 6);
        g.drawImage(titleImage, -7, 0, 0);
        g.setClip(0, textBoxHeight - 6, 7, 6);
        g.drawImage(titleImage, 0, textBoxHeight - 6, 0);
    }

    public static final void resetPanel() {
        textBoxWidth = 155;
        textBoxHeight = 27;
        itemCount = 3;
        jumpHeight = 0xc3702d;
        fallSpeed = 0x000000;
        gravity = 0xa8aaac;
        isFalling = false;
        landingY = 4;
        boxVisible = false;
        menuBackground = null; 
        backGraphics = null; 
        logoImage = null;
    }

    public static final void setPanelSmall() {
        textBoxWidth = 155;
        textBoxHeight = 27;
        itemCount = 3;
        textBoxX = 10;
        textBoxY = 12;
        moveSpeed = 0;
        boxVisible = false;
    }
    
    public static final void resetGame() {
        isAnimationDone = false;
        messageOpen = false;
        timerRunning = false;
        mapOffset = 0;
        mapWidth = 0;
        loopCount = 0;
        enemyTimer = 0;
        maxLives = 0;
        inputEnabled = true;
        clearedCount = 0;
        lastEnemyEndX = 0;
        slope = 0;
        runSpeed = 0;
        strikeQueued = false;
        horizontalDir = 0;
        accelX = 0;
        playerScreenX = -20;
        enemyPart = 0;
        enemyKind = 0;
        enemyScreenX = 10000;
        enemyHealth = 0;
        enemyMode = 4;
        levelState = 0;
        highScore = 0;
        // groundOffsets has four entries, so section must stay below 8. Section 2 gives posY 208 -
        // 39 = 169, and rangeMin holds it with 8 fraction bits.
        posY = 208 - groundOffsets[currentLevel >> 1];
        rangeMin = posY << 8;
        // Only sections 0 and 4 skip obstacles. They get 4095 as the scroll limit that
        // updateScroll clamps cameraX to.
        levelKind = (currentLevel != 0 && currentLevel != 4) ? 1 : 0;
        if(levelKind == 1) {
            buildObstacles();
        } else {
            maxScroll = 4095;
        }
        buildItems();
        tileCounts = new int[9];
        roadWidth = 0;
        roadOffset = 0;
        switch(currentLevel) {
        case 0:
            // barPoints exists only once initLevel has run for section 0. projectiles also comes
            // from initLevel.
            barPoints[5] = posY - 1;
            barPoints[6] = posY - 1;
            break;
        case 6:
            tileOffsets = new int[6];
            tileOffsets[0] = 2*176 + randomRange(0, 176);
            tileOffsets[3] = maxScroll - 176 - 88 * randomRange(0, 8);
            break;
        default:
            break;
        }
        for(int i=0; i<6; i+=2) {
            projectiles[i] = 6666;
        }
        resetPlayer();
    }

    public static final void releaseLevel() {
        backImage = null;
        backDirectGraphics = null;
        tileOffsets = null;
        hitBoxes = null;
        lightPolygon = null;
        enemyParts = null;
        barPoints = null;
        mapTiles = null;
        bufferImage = null;
        bufferGraphics = null;
        projectiles = null;
        iconImage = null;
        blockBank = null;
        tileSources = null;
        blockWidths = null;
        blockTiles = null;
        boxList = null;
        tileCounts = null;
        enemyDamage = null;
        enemySpawns = null;
    }
    
    public static final void drawPausePanel(Graphics g) {
        setFullClip(g);
        g.setColor(0x1258cc);
        int tw = (measureText(43) >> 1) + 10;
        g.fillRoundRect(88 - tw, 89, tw << 1, 30, 8, 8);
        g.setColor(0x000000);
        g.drawRoundRect(88 - tw - 1, 89, (tw << 1) + 1, 30, 8, 8);
        drawText(g, 43, 88, 104, 5, 0);
    }

    public static final void switchState(boolean pause) {
        if (pause) {
            isKeyLocked = true;
            bufferImage = null;
            bufferGraphics = null;
            backDirectGraphics = null;
            textLineData = levelData;
            reserveCount = textBoxX;
            columnIndex = textBoxY;
            sceneIndex = landingY;
            sceneCount = textBoxHeight;
            cellIndex = textBoxWidth;
            cellCount = bufferWidth;
            releaseImages();
            pendingState = STATE_MENU;
            menuTop = 22;
            if (!isResetRequested) isLoadRequested = true;
        } else {
            isKeyLocked = true;
            releaseImages();
            if ((currentLevel & 1) != 0) resetPanel();else{releaseTextViewImages();createBuffers();}
            levelData = textLineData;
            textBoxX = reserveCount;
            textBoxY = columnIndex;
            landingY = sceneIndex;
            textBoxHeight = sceneCount;
            textBoxWidth = cellIndex;
            bufferWidth = cellCount;
            if(levelData!=null)itemCount = levelData.length;
            gameState = STATE_INGAME;
            // phase is restored from savedLevelState, which this method does not save.
            levelState = savedLevelState;
            redrawPending = true;
            optionsPending = true;
            isKeyLocked = false;
        }
    }

    public static final void drawMenu(Graphics g, short m, int idxFirst, int idxLast) {
        if(redrawPending) {
            paintBackground(g, 0x18447f);
            paintHeader(g, m);
            paintFooter(g, idxFirst, idxLast);
            int y = 11 + (9*(21-levelData.length)>>1);
            for(int i=0; i<levelData.length; i++) {
                drawSprite(g, levelData[i], y);
                y+=9;
            }
            redrawPending = false;
            isAnimationDone = true;
        }
    }

    public static final void refreshMenu(boolean menu1) {
        redrawPending = true;
        textBoxWidth = 352>>1;
        int res;
        if(menu1) {
            res = 14+currentLevel;
        } else if(currentLevel>6 && livesLeft>0) {
            if(levelState == 79) {
                res = 47;
            } else {
                res = 61;
            }
        } else {
            res = 1;
        }
        levelData = loadLevel(res);
        if(menu1) {
            if (levelData.length == 1 && levelData[0].length == 0) {
                levelState = 90;
            } else {
                levelState = 100;
            }
        } else {
            resetProgress();
            if(currentLevel>6 && livesLeft>0) {
                if(levelState == 79) {
                    levelState = 78;
                } else {
                    levelState = 79;
                }
            } else {
                levelState = 80;
            }
        }
    }

    public static final void drawCounters(Graphics g, short a, short b) {
        if (a > 0) {
            drawText(g, a, 3, 198, 0, 0);
        }
        if (b > 0) {
            drawText(g, b, 172, 198, 2, 0);
        }
    }

    public static final void createBuffers() {
        bufferImage = Image.createImage(192, 224);
        bufferGraphics = bufferImage.getGraphics();
        backDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
        if(isJumping) mapWidth = 0;else mapWidth = mapTiles.length - 3;
        drawTileRow();
    }
    
    private static final void drawTileRow() {
        ringStart = 0; 
        blockId = 0;
        bankSlot = 0;
        blockStartColumn = 0;
        blockTileStart = 0;
        blockColumn = 0;
        int column = cameraX / 16;
        for(int i=0; i<12; i++) {
            int offx = i * 16;
            scrollTiles(column + i, true);
            for(int j=0; j<14; j++) {
                int offy = j * 16;
                bufferGraphics.setClip(offx, offy, 16, 16);
                // blockTiles keeps each block's tiles row by row, with blocks in id order. A
                // tile therefore sits at blockTileStart (the block start) + column in block + row ×
                // block width. Example: with widths 3 then 5, block 1 starts at 14×3 = 42, so
                // column 2 of row 4 is 42 + 2 + 4×5 = 64.
                byte u = blockTiles[blockTileStart + blockColumn + j * blockWidths[blockId]];
                // The first tileTypeCount entries of tileSources are each tile's source x, and the
                // entries after them are its source y. With the 16×16 clip, only that tile of
                // iconImage lands in the cell.
                bufferGraphics.drawImage(iconImage, offx - tileSources[u], offy - tileSources[tileTypeCount + u], 0);
            }
            paintMarkers(bufferGraphics, column + i, offx);
        }
    }

    // Locates the tile block holding the given column, walking forward or backward from the current one
    public static final void scrollTiles(int column, boolean forward) {
        // A column splits into a bank of bankWidth columns and a position inside it. blockBank
        // lists, in order, the block ids laid across one bank.
        int bank = column / bankWidth;
        int step = column % bankWidth;
        if(currentBank != bank) {
            // On entering another bank, the cursor goes to its first block when moving ahead. When
            // moving back it goes to its last block, with blockStartColumn set to that block's starting
            // column.
            if(currentBank < bank) {
                blockId = 0;
                bankSlot = 0;
                blockStartColumn = 0;
                blockTileStart = 0;
            } else {
                blockId = blockBank[blockBank.length - 1];
                bankSlot = blockBank.length - 1;
                blockStartColumn = bankWidth - blockWidths[blockBank[bankSlot]];
                blockTileStart = 0;
                for(int i=0; i<blockId; i++) {
                    blockTileStart += blockWidths[i];
                }
                blockTileStart *= 14;
            }
            currentBank = bank;
        }
        int oldBlockId = blockId;
        if(forward) {
            for(int i=bankSlot; i<blockBank.length; i++) {
                blockStartColumn += blockWidths[blockBank[i]];
                // blockStartColumn is the running end column. Once it passes step, it is rewound to the
                // block's start, and blockColumn becomes the column inside that block.
                if(step < blockStartColumn) {
                    blockId = blockBank[i];
                    blockStartColumn -= blockWidths[blockId];
                    blockColumn = step - blockStartColumn;
                    bankSlot = i;
                    break;
                }
            }
        } else {
            // blockStartColumn holds the current block's start. Adding its width first lets the loop
            // subtract each width in turn and test the start of every earlier block.
            blockStartColumn += blockWidths[blockBank[bankSlot]]; 
            for(int i=bankSlot; i>=0; i--) {
                blockStartColumn -= blockWidths[blockBank[i]];
                if(step >= blockStartColumn) {
                    blockId = blockBank[i];
                    blockColumn = step - blockStartColumn;
                    bankSlot = i;
                    break;
                }
            }
        }
        if(oldBlockId != blockId) {
            int sum = 0;
            if(oldBlockId < blockId) {
                for(int i=oldBlockId; i<blockId; i++) {
                    sum += blockWidths[i];
                }
            } else {
                for(int i=oldBlockId-1; i>=blockId; i--) {
                    sum -= blockWidths[i];
                }
            }
            blockTileStart += sum*14;
        }
    }

    public static final void updateScroll() {
        // runSpeed carries 5 fraction bits here.
        if(levelKind == 1) frameDelay = runSpeed>>5;
        if(frameDelay > 0) {
            // Until playerScreenX reaches 58, motion moves it instead of scrolling.
            if(playerScreenX < 58) {
                playerScreenX += frameDelay; 
            } else {
                cameraX += frameDelay;
                enemyScreenX -= frameDelay;
            }
            // cameraX stays within 0..maxScroll, and the overshoot moves into playerScreenX and
            // enemyScreenX.
            if(cameraX > maxScroll) {
                playerScreenX += cameraX - maxScroll;
                enemyScreenX += cameraX - maxScroll;
                cameraX = maxScroll;
                frameDelay -= cameraX - maxScroll;
            }
        } else if(frameDelay < 0) {
            cameraX += frameDelay;
            enemyScreenX -= frameDelay;
            if(cameraX < 0) {
                playerScreenX += cameraX;
                enemyScreenX += cameraX;	
                cameraX = 0;
                frameDelay -= cameraX;
            }
        }
        // playerScreenX eases toward 58 or 117 by at most 2 px per call. posX moves the opposite
        // way so it keeps its world position.
        int half = isJumping ? 58 : 117;
        if(playerScreenX > half) {
            int d = 2;
            d = Math.min(d, playerScreenX - half);
            d = Math.min(d, maxScroll - cameraX);
            cameraX += d;
            frameDelay += d;
            playerScreenX -= d;
            posX -= d;
            enemyScreenX -= d;
            frameDelay += d;
            if(enemyPart == -1){
                enemyScreenX -= d;
            }
        } else if(playerScreenX < half) {
            if(cameraX > 0) {
                int d = 2;
                d = Math.min(d, cameraX);
                cameraX -= d;
                frameDelay -= d;
                playerScreenX += d;
                posX += d;
                enemyScreenX += d;
                frameDelay -= d;
            }
        }
    }

    public static final void drawScene(Graphics g) {
        int row = cameraX / 16;
        // The background buffer is a ring of 12 columns; redraw only the column that scrolled in
        if(row != lastTileColumn) {
            int index, clip_x;
            boolean forward;
            if(row < lastTileColumn) {
                index = row;
                ringStart--;
                if(ringStart < 0) ringStart = 11;
                clip_x = ringStart * 16;
                forward = false;
            } else {
                index = row + 11;
                clip_x = ringStart * 16;
                ringStart++;
                if(ringStart >= 12) ringStart = 0;
                forward = true;
            }
            scrollTiles(index, forward);
            for(int j=0; j<14; j++) {
                int offy = j * 16;
                bufferGraphics.setClip(clip_x, offy, 16, 16);
                byte u = blockTiles[blockTileStart + blockColumn + j * blockWidths[blockId]];
                bufferGraphics.drawImage(iconImage, clip_x - tileSources[u], offy - tileSources[tileTypeCount + u], 0);
            }
            paintMarkers(bufferGraphics, index, clip_x);
            lastTileColumn = row;
        }
        // The buffer is drawn twice, 192 px apart, so the ring wraps on screen. Example: cameraX
        // 37 and ringStart 3 give shift 5 + 48 = 53, with copies at x -53 and 139. The y of -16
        // hides the top tile row of the 224-pixel buffer.
        int shift = cameraX % 16;
        shift += ringStart *16;
        setFullClip(g); 
        g.drawImage(bufferImage, -shift, -16, 0);
        g.drawImage(bufferImage, 192 - shift, -16, 0);
        for(int i=0; i<9; i+=3) {
            int x = tileCounts[i];
            if(x > 0) {
                if(tileCounts[i + 2] <= 0) {
                    tileCounts[i] = 0;
                    return;
                }
                if(x + 25 >= cameraX) {
                    int flash = 1;
                    if(tileCounts[i + 2] < 24) {
                        if(((tileCounts[i + 2] / 4) & 1) == 0) {
                            flash = 0;
                        }
                    }
                    if(flash != 0) drawPartSprites(g, tileCounts[i + 1], x - cameraX, posY, 0);
                }
                if(!isLoadRequested)
                    tileCounts[i + 2]--;
            }
        }
    }
    
    public static final void addEffect(int offx, int eff_id) {
        for(int i=3; i<9; i++) {
            tileCounts[i - 3] = tileCounts[i];
        }
        tileCounts[6] = offx;
        tileCounts[7] = eff_id;
        tileCounts[8] = 60;
    }


   public static final void updateObstacles() {
      if( levelKind != 1 ) {
         /* not in game state; do nothing */
         return;
      }

      /* obstacle interaction */
      int num = boxList.size();
      int glidextMax = cameraX + playerScreenX;
      // rangeMin is fixed point with 8 fraction bits; shifting gives the pixel y of the player's
      // feet.
      int camyBottom = rangeMin >> 8;
      accelY = 0;
      // 666 means no new first index was found; loopCount then stays as it is.
      int newFirstBox = 666;
      for(int i = loopCount; i >= 0; i--) {
         int boxCollision = checkObstacle( i, glidextMax, camyBottom );

         if( boxCollision == 2 ) {
            /* remove the obstacle. */
            boxList.removeElementAt( i );
            loopCount -= 1; num -= 1;
         } else if( boxCollision == 1 ) {
            /* update first visible node index. */
            if( loopCount > i + 1 ) {
               newFirstBox = i + 1;
            }

            if( i != loopCount ) {
               break;
            }
         }

         if( i-1 < 0 ) {
            newFirstBox = 0;
         }
      }

      for(int i = (loopCount+1); i < num; ) {
         int boxCollision = checkObstacle( i, glidextMax, camyBottom );

         if( boxCollision == 2 ) {
            /* remove the obstacle; the next one moves into this index. */
            boxList.removeElementAt( i );
            num -= 1;
         } else {
            if( boxCollision == 1 ) {
               /* update first visible node index. */
               if( loopCount < (i-1) ) {
                  newFirstBox = i - 1;
               }
               break;
            }
            i++;
         }

         if( i >= num ) {
            newFirstBox = i - 1;
         }
      }

      /* commit new index to first visible obstacle. */
      if( newFirstBox != 666 ) {
         loopCount = newFirstBox;
      }

      /* nothing below and above the ground: start falling */
      if( accelY == 0 && rangeMin < ((posY)<<8) && playerAction != 12 && playerAction != 2 ) {
         playerAction = 12;
         isDead = false;
      }
      retryCount = cameraX + playerScreenX;
      rangeMax = rangeMin >> 8;
   }

   public static final int checkObstacle( int i, int glidextMax, int camyBottom ) {
      int boxMin = 6;
      int []box = (int[])boxList.elementAt( i );

      int bx = box[0];
      int bxMax = box[0] + box[3];
      int bType = box[2];

      /* special case: blue brick : do not interact directly with.
       * just wait for the right timing, and drop a brick if so. */
      if( bType == 3 && enemyHealth == 0 ) {
         if( bx - cameraX <= 194 && bxMax - cameraX >= -18 ) {
            int stage;
            if( currentLevel == 2 ) {
               stage = 3;
            } else {
               stage = 4;
            }

            startStage( stage, bx - cameraX + 6 );
         }
         return 1;
      }

      /* box not in visible window; never collides. */
      if( bxMax < cameraX ) {
         return 1;
      } else if( bx > (cameraX + 176) ) {
         return 1;
      }

      int bby = box[1];
      int targetColXMin = glidextMax - boxMin;
      int targetColXMax = glidextMax + boxMin;
      if( bx > targetColXMax  || bxMax < targetColXMin  ) {
         /* box does not overlap the player horizontally. */
         return 3;
      }

      if( bType != 1 && bType != 2 ) {
         if( camyBottom >= bby && rangeMax <= bby ) {
            /* is on top of the box. */
            accelY = 1;
         } else if( camyBottom > bby ) {
            /* from the sides. */
            if( targetColXMax >= bx && retryCount + 6 < bx ) {
               accelY = 2;
            } else if( targetColXMin <= bxMax && retryCount - 6 > bxMax ) {
               accelY = 3;
            }
         }
      } else {
         /* hit-type box: check if the player has hit it from below,
          * if so delete box. */
         int hbx = playerAction != 5 && playerAction != 12 ? 43 : 33;

         if( box[1] < (rangeMin>>8) && box[1] + box[4] > (rangeMin>>8) - hbx ) {
            clearedCount++;
            return 2;
         }
      }

      /* collision response */
      if( accelY > 0 && ( bType == 0 || bType == 3 ) ) {
         if( accelY == 1 ) {
            if( bType == 0 ) {
               if( playerPart == -1 ) {
                  /* check for safety bounds and actual collisions */
                  int ti1 = bx - cameraX;
                  int ti2 = bxMax - cameraX;
                  if( isJumping && playerScreenX <= ti1 + 12 && !isDefaultBox(i-1,bx,true) ) {
                     accelY = 5;
                     posX = ti1 - 1;
                  } else if( !isJumping && playerScreenX >= ti2 - 12 && !isDefaultBox(i+1,bxMax,false) ) {
                     accelY = 5;
                     posX = ti2 + 1;
                  }
               } else {
                  /* land on the box */
                  rangeMin = bby << 8;
                  if( playerAction == 12 ) {
                     accelX = 0;
                     playerAction = 0;
                  }
               }
            } else if( runSpeed > 0 ) {
               runSpeed += runSpeed >> 2;
            } else {
               runSpeed -= runSpeed >> 2;
            }
         /* collision response on the left side of the box */
         } else if( accelY == 2 ) {
            resetActions( 666 );
            playerScreenX = bx - cameraX - 6 - 1;
            if( runSpeed > 106 ) {
               playSound( 6, true );
               if( bType == 3 ) {
                  takeDamage( enemyDamage[enemyKind] );
               } else {
                  takeDamage( runSpeed >> 5 );
               }

               runSpeed = 0;
               if( bType == 3 ) {
                  // Same 23-pixel offset that spawnEnemy uses around enemyScreenX.
                  posX = enemyScreenX - 23;
               }
            } else {
               /* bounce back */
               runSpeed = -runSpeed >> 2;
            }
         /* collision response on the right side of the box */
         } else if( accelY == 3 ) {
            resetActions( 666 );
            playerScreenX = bxMax - cameraX + 6 + 1;
            if( runSpeed < -106 ) {
               playSound( 6, true );
               if( bType == 3 ) {
                  takeDamage( enemyDamage[enemyKind] );
               } else {
                  takeDamage( -runSpeed >> 5 );
               }

               runSpeed = 0;
               if( bType == 3 ) {
                  posX = enemyScreenX + 23;
               }
            } else {
               /* bounce back */
               runSpeed = -runSpeed >> 2;
            }
         }
      }

      return 3;
   }

   public static final boolean isDefaultBox( int i, int bxMax, boolean isLeft ) {
      int []box;

      if( i < 0 || i >= boxList.size() ) {
         return false;
      }

      box = (int[])boxList.elementAt( i );
      if( box[2] != 0 ) {
         /* only normal boxes count. */
         return false;
      }

      if( isLeft ) {
         if( (box[0] + box[3]) >= bxMax ) {
            return true;
         }
      } else if( box[0] <= bxMax ) {
         return true;
      }
      return false;
   }

   public static final void paintObstacles( Graphics g ) {
      if( levelKind != 1 ) {
         /* not in game state; do nothing */
         return;
      }

      /* go backwards from the first visible box */
      for( int i = loopCount; i >= 0; i-- ) {
         if( !paintObstacle(g,(int[])boxList.elementAt(i)) ) {
            if( i == loopCount ) {
               continue;
            }
            break;
         }
      }
      /* go on right */
      for( int i = loopCount + 1; i < boxList.size(); i++ ) {
         if( !paintObstacle(g,(int[])boxList.elementAt(i)) ) {
            break;
         }
      }
   }
   
   public static final boolean paintObstacle(Graphics g, int []box) {
      /* offscreen left - break loop */
      if( box[0] + box[3] < cameraX ) {
         return false;
      /* offscreen right - break loop */
      } else if( box[0] > (cameraX + 176) ) {
         return false;
      } else if( box[2] >= 3 ) {/* do not paint invisible boxes. */
         /* to next box */
         return true;
      }

      drawSpriteClipped( g, menuLabelOffsets[box[2]], box[0] - cameraX, box[1], 0, 0 );
      return true;
   }

   public static final void paintItems( Graphics g ) {
      /* go backwards */
      for( int i = enemyTimer; i >=0; i -=2 ) {
         if( !paintItem(g, i) ) {
            if( i == enemyTimer ){
               /* still in scope */
               continue;
            }
            break;
         }
      }
      /* go on right */
      for( int i = enemyTimer + 2; i < hitBoxes.length; i += 2 ) {
         if( !paintItem(g, i) ) {
            break;
         }
      }
   }

   public static final boolean paintItem( Graphics g, int i ) {
      int ix = hitBoxes[i];
      /* item is offscreen. */
      if( ix > cameraX + 176 ) {
         return false;
      }

      int id = hitBoxes[i+1];
      int iw = itemWidth( id );

      if( iw <= 0 || ix + iw < cameraX ) {
         return false;
      }

      int tilenum = 0;
      if( id == 1 ) {
         tilenum = 108;
      } else if( id == 2 ) {
         tilenum = 107;
      } else if( id == 3 ) {
         tilenum = 109;
      }

      drawPartSprites( g, tilenum, ix - cameraX, 207, 0 );
      return true;
   }

   public static final void updateItems() {
      if( currentLevel < 2 || currentLevel > 4 ) {
         return;
      }

      int i = enemyTimer, m = 666;
      while( i >= 0 ) {
         if( !isItemVisible( i ) ) {
            if( enemyTimer > i + 2 ) {
               m = i + 2;
            }
            if( i != enemyTimer ) {
               break;
            } 
         }

         i -= 2;
         if( i < 0 ) {
            m = 0;
         }
      }

      int maxi = hitBoxes.length-1;
      for( int j = enemyTimer + 2; j < maxi; ) {
         if( isItemVisible( j ) ) {
            j += 2;
            if( j > maxi ) {
               m = j - 2;
            }
            continue;
         }
         if( enemyTimer < j - 2 ) {
            m = j - 2;
         }
         break;
      }

      if( m != 666 ) {
         enemyTimer = m;
      }
   }

   public static final boolean isItemVisible( int i ) {
      int ix = hitBoxes[i];
      if( ix > cameraX + 176 ) {
         return false;
      }

      int end = ix + itemWidth( hitBoxes[i+1] );
      if( end != ix && end >= cameraX ) {
         return true;
      }
      return false;
   }

   public static final int itemWidth( int id ) {
      int iw;
      if( id == 1 ) {
         iw = 17;
      } else if( id == 3 ) {
         iw = 70;
      } else if( id == 2 ) {
         iw = 60;
      } else {
         iw = 0;
      }

      return iw;
   }

   public static final void buildObstacles() {
      boxList = new Vector();
      int num = 0, pType = -1, pWidth = 88;
      for(int i = 0; i < 6; i++) {/* 6 patterns */
         byte [] rowdata = makeRowPattern();
         for(int j = 0; j < rowdata.length; j++) {
            /* x, y, box type, w, h */
            int []newbox = new int[5];
            int xtra = -1, mvBack = 0;
            newbox[2] = rowdata[j];
            newbox[3] = boxSizes[newbox[2]<<1];
            newbox[4] = boxSizes[(newbox[2]<<1) + 1 ];
            newbox[1] = posY - newbox[4];

            if( newbox[2] != 1 && newbox[2] != 2 ) {
               if( newbox[2] == 3 ) {
                  /* place the blue brick directly after a normal box sometimes,
                   * else space things a bit more. */
                  if( pType == 0 && difficulty == 2 && randomRange(0,2) == 1 ) {
                     xtra = 0;
                  } else {
                     newbox[0] -= 6;
                  }
               } else if( newbox[2] == 0 && pType == 0 && randomRange(0,3) == 1 ) {
                  xtra = 0;
               }
            } else {
               /* hit-type boxes, sometimes raised above the previous box */
               int r = randomRange( 0, 4 );
               if( r <= 2 && (pType == 0 || pType == 3) ) {
                  if( r <= 1 && pType == 0 ) {
                     xtra = randomRange( newbox[3],
                        newbox[3]*(difficulty+1)-5 );
                     mvBack = 88;
                  } else {
                     xtra = 0;
                  }
               } else if( r <= 3 ) {
                  mvBack = 48;
                  xtra = -1;
               }
               num ++;
            }

            if( xtra == -1 ) {
               int spacing = menuPositions[newbox[2]];
               xtra = spacing + randomRange( 0, spacing >> 1 );
            }
            newbox[0] += pWidth + xtra;
            pWidth = newbox[3] + newbox[0];
            newbox[1] -= mvBack;
            pType = newbox[2];
            boxList.addElement(newbox);

            /* in mode 2 only load a limited number of hit boxes. */
            if( currentLevel == 2 && num >= 18 ) {
               maxScroll = pWidth + 352;
               return;
            }
         }
      }

      maxScroll = pWidth + 352;
   }

   public static final byte []makeRowPattern() {
      byte []patterns = new byte[9];
      byte []boxes = new byte[10];

      int j = 0;
      int normal = 0;
      for(int i = 0; i < 6; i++) {
         patterns[j++] = (byte)normal;
      }
      byte hitType = (byte)(currentLevel == 2 ? 1 : 2);
      for(int i = 0; i < 3; i++) {
         patterns[j++] = hitType;
      }

      /* one blue brick per row. */
      boxes[randomRange( 3, 8 )] = 3;
      for( int i = 0; i < boxes.length; i++ ) {
         if( boxes[i] != 3 ) {
            /* pick the box types without replacement; 66 marks a used entry */
            int ri;
            do {
               ri = randomRange( 0, patterns.length-1 );
            } while( patterns[ri] == 66 );
            boxes[i] = patterns[ri];
            patterns[ri] = 66;
         }
      }

      return boxes;
   }

   public static final void buildItems() {
      if( currentLevel < 2 || currentLevel > 4 ) {
         return;
      }

      int vNode[] = new int[150];
      int vNcur = 0;
      int offset = 0;
      while( offset < maxScroll ) {
         int nextId[] = makeItemRow();
         int lid = 0;
         int odd = randomRange( 176, 704 );
         offset += nextId.length == 1 ? odd >> 1 : odd;

         for(int j = 0; j < nextId.length; j++) {
            if( nextId[j] == 1 ) {
               int mid = 0;
               if( lid == 1 ) {
                  mid = 83;
               } else if( lid == 2 ) {
                  mid = 62;
               }
               vNode[vNcur++] = offset + mid;
            } else if( nextId[j] == 2 ) {
               vNode[vNcur++] = offset + 21;
            } else {
               if( nextId[j] != 3 ) {
                  break;
               }
               vNode[vNcur++] = offset + 100;
            }

            vNode[vNcur++] = nextId[j];

            offset = vNode[vNcur-2];
            lid = vNode[vNcur-1];
         }
      }

      /* create an array of the exact size we need and move
       * all values to this built array. */
      hitBoxes = new int[vNcur];
      System.arraycopy(vNode,0,hitBoxes,0,vNcur);
   }

   public static final int []makeItemRow() {
      int []row = new int[10];

      if( rowCount != 1 && randomRange( 0, 3 ) == 2 ) {
         row[0] = 3;
         rowCount = 1;
      } else {
         int idx = 0;
         int pn = 0;
         for(int i = 0; i < 4; i++ ) {
            row[idx++] = 1;
            if( pn == 0 && randomRange( 0, 3 ) == 3 ) {
               row[idx++] = 2;
               pn = 1;
            }
         }
         row[idx++] = 1;
         rowCount = 2;
      }

      return row;
   }

   public static final void updateEnemies() {
      if( levelKind != 1 ) {
         return;
      }

      for(int i = 0; i < 6; i+=2) {
         if( projectiles[i] == 6666 ) {
            continue;
         }

         if( projectiles[i+1] < 0 ) {
            /* exited screen on left */
            if( projectiles[i] < 0 ) {
               projectiles[i] = 6666;
               continue;
            }
            projectiles[i] -= frameDelay << 5;
         } else {
            if( projectiles[i] > 5600 ) {
               projectiles[i] = 6666;
               continue;
            }
            projectiles[i] -= frameDelay << 5;
         }
         projectiles[i] += projectiles[i+1];

         int mx = projectiles[i]>>5;
         int glidex = playerScreenX;
         int frame = !isJumping ? playerPart - 4 : playerPart;

         /* player height depends on its state and animation */
         int playerHeight;
         if( playerAction == 5 ) {
            playerHeight = 33;
         } else if( playerAction == 12 ) {
            playerHeight = 35;
         } else if( playerPart == -1 ) {
            playerHeight = 9;
         } else if( frame >= 30 && frame <= 33 ) {
            if( frame == 30 ) {
               playerHeight = 40;
               glidex -= 6;
            } else if( frame == 31 ) {
               playerHeight = 38;
               glidex -= 12;
            } else {
               playerHeight = 18;
            }
         } else {
            playerHeight = 43;
         }

         int enemyY = posY - 39;
         if( mx + 9 >= glidex - 6 && mx <= glidex + 6 ) {
            int playerBottom = rangeMin >> 8;
            if( enemyY + 3 >= playerBottom - playerHeight && enemyY <= playerBottom ) {
               projectiles[i] = 6666;
               if( projectiles[i+1] < 0 ) {
                  isJumping = true;
               } else {
                  isJumping = false;
               }
               playSound( -1, true );
               takeDamage( enemyDamage[enemyKind] );
            }
         }
      }
   }

   public static final void paintProjectiles( Graphics g ) {
      if( levelKind != 1 ) {
         return;
      }

      for(int i = 0; i < 6; i+=2) {
         if( projectiles[i] == 6666 ) {
            continue;
         }

         if( projectiles[i] < 0 ) {
            drawSpriteClipped( g, 183, projectiles[i]>>5, posY - 39, 0, 0 );
         } else {
            drawSpriteClipped( g, 182, (projectiles[i]>>5)-1, posY - 39, 0, 0 );
         }
      }
   }

   public static final void spawnEnemy() {
      for(int i = 0; i < 6; i+=2 ) {
         if( projectiles[i] != 6666 ) {
            continue;
         }

         if( !isCrashed ) {
            projectiles[i] = (short)(enemyScreenX-23);
            projectiles[i+1] = -288;
         } else {
            projectiles[i] = (short)(enemyScreenX+23);
            projectiles[i+1] = 288;
         }
         // The shift narrows back to short, so enemyScreenX plus or minus 23 must lie within
         // -1024..1023; for example 100 becomes 3200.
         projectiles[i] <<= 5; /* to high precision. */
         break;
      }
   }

   public static final void paintMarkers( Graphics g, int heightNumber,
      int offsetLeft) {

      if( currentLevel == 6 ) {
         isVibrating = true;

         if( !isJumping ) {
            // mapb holds mark and row pairs in ascending mark order; only marks equal to
            // heightNumber or one above are drawn, and mapWidth remembers the current one for
            // the next call.
            for( int i = mapWidth; i >= 0; i -= 2 ) {
               short mark = mapTiles[i];
               if( mark < heightNumber ) {
                  break;
               }
               if( mark <= heightNumber + 1 ) {
                  if( mark == heightNumber ) {
                     mapWidth = i;
                  }

                  paintMarker(g,offsetLeft,mapTiles[i+1]*16,mark,heightNumber);
               }
            }
         } else {
            for( int i = mapWidth; i < mapTiles.length; i += 2 ) {
               short mark = mapTiles[i];
               if( mark >= heightNumber ) {
                  if( mark > heightNumber+1 ) {
                     break;
                  }
                  if( mark == heightNumber ) {
                     mapWidth = i;
                  }

                  paintMarker(g,offsetLeft,mapTiles[i+1]*16,mark,heightNumber);
               }
            }
         }

         int tlog = heightNumber%18;
         if( tlog == 4 || tlog == 5 ) {
            drawSpriteClipped( g, 178, offsetLeft, 188, 0, 4 );
         }

         isVibrating = false;
      }
   }
   
   public static final boolean paintMarker( Graphics g, int offsetLeft, int offsetTop, int holeNumber, int heightNumber ) {
      final int sizex = 16;
      final int sizey = 12;
      final int dy = sizey/2;
      if( holeNumber == heightNumber ) {
         g.setClip( offsetLeft, offsetTop-dy, sizex, sizey );
         drawSpriteClipped( g, 179, offsetLeft-11, offsetTop-dy, -1, 4 );
         drawSpriteClipped( g, 180, offsetLeft+2, offsetTop+3, 0, 4 );
         return true;
      }
      if( holeNumber == heightNumber+1 ) {
         g.setClip( offsetLeft, offsetTop-dy, sizex, sizey );
         drawSpriteClipped( g, 179, offsetLeft+sizex-11, offsetTop-dy, -1, 4 );
         drawSpriteClipped( g, 181, offsetLeft+sizex-10, offsetTop-11, 0, 4 );
         return true;
      }
      return false;
   }
}
