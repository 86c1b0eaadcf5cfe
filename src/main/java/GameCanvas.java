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

public class GameCanvas extends FullCanvas implements Runnable
{
	private static final int EXT_KEY_PPS = -6; // left soft key (select)
	private static final int EXT_KEY_CLR = -7; // right soft key (back)
	private static final int EXT_KEY_TH = 991; // key 1
	private static final int EXT_KEY_TH2 = 992; // key 3
	private static final int EXT_KEY_LEFT = 2;
	private static final int EXT_KEY_RIGHT = 5;
	private static final int EXT_KEY_UP = 1;
	private static final int EXT_KEY_DOWN = 6;
	private static final int EXT_KEY_SELECT = 8;
	private static final int EXT_KEY_SOFT_LEFT = 993;
	private static final int EXT_KEY_SOFT_RIGHT = 994;
	public static final int STATE_SPLASH = 1;
	public static final int STATE_SPLASH_WAIT = 2;
	public static final int STATE_LOADING = 5;
	public static final int STATE_MENU = 8;
	public static final int STATE_START_GAME = 9;
	public static final int STATE_INGAME = 10;
	public static final int STATE_OPTIONS = 11;
	public static final int STATE_SCROLL_TEXT = 12;
	public static final int STATE_TITLE = 13;
	public static final int STATE_EXIT = 14;
	/**
	 * These are the 16.16 fixed-point values 10.0, 6.0, 3.0 and 1.0.
	 */
	public static final int[] scaleFactors = {655360, 393216, 196608, 65536};
	public static final int[] KEYS = {49, 51, 57, 55, 57, 55};
	public static int keySequenceIndex;
	public static Image backImage;
	public static long timeStamp;
	public static long lastTick;
	public static int difficulty = 1;
	public static int imageIndex = 0;
	public static RecordStore recordStore;
	public static boolean optionsChanged;
	public static int selection = 0;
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
	public static short[] tableValues = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 0};
	public static final short[] bonusTable = {0, 0, 176, 208, 0, 0, 192, 224, 12, 190, 163, 199, 0, 168, 176, 196};
	public static GameCanvas instance;
	public static short[][] spriteFrames;
	public static Image[] frameImages = new Image[2];
	public static boolean redrawPending = true;
	public static boolean optionsPending = true;
	public static boolean inputLocked;
	private static boolean keyBusy;
	private static byte[] frameOffsetX;
	private static byte[] frameOffsetY;
	private static byte[] frameAdvances;
	public static byte level;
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
	public static byte[] mapData;
	public static byte[] mapFlags;
	public static byte[] mapLayer;
	public static byte[] objectData;
	public static byte[] objectFlags;
	public static byte[] objectTypes;
	public static int frameParity = 0;
	public static int demoTimer;
	public static int score;
	public static int highScore;
	public static long stateStartTime;
	public static int frameCounter;
	public static byte[] cacheBytes;
	public static int lowerBound;
	public static int cameraY;
	public static int scrollX;
	public static int boostTimer;
	public static int lifeCount;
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
	public static int blinkTimer;
	public static boolean autoPlay;
	public static Vector obstacles;
	public static Vector cars;
	public static int lastSpawnLeft;
	public static int lapTime;
	public static int leftPos;
	public static int coinCount2;
	public static int bonusTimer;
	public static int attackDir;
	public static boolean isDragging;
	public static int pageIndex;
	public static short carSpeed;
	public static short carWidth;
	public static short baseDamage;
	public static byte musicVolume;
	public static byte sfxVolume;
	public static int[] barPoints;
	public static int highScoreCount;
	public static int entryCount;
	private static boolean isSaving;
	private static boolean isLoading;
	public static int loadProgress;
	public static boolean isKeyLocked;
	public static DirectGraphics backDirectGraphics;
	public static boolean isVibrating;
	public static int[] colorTable;
	public static short[] mapTiles;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapOffset;
	public static int[] tileOffsets;
	public static int[] tileCounts;
	public static short[] tileSprites;
	public static final byte[] menuLabelIds = {23, 23, 13, 23, 16, 17, 12, 35};
	public static final short[] menuLabelOffsets = {170, 169, 171};
	public static final short[] menuPositions = {88, 44, 44, 176};
	public static Vector messages;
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
	public static int maxPlayers;
	public static int selectedLevel;
	public static int retryCount;
	public static int rangeMax;
	public static int rangeMin;
	public static long lastUpdateTime;
	public static boolean facingLeft;
	public static int targetX;
	public static int targetY;
	public static boolean isJumping;
	public static boolean isHit;
	public static boolean isDead;
	public static int playerX;
	public static int playerY;
	public static boolean isBlinking;
	public static boolean showHud;
	public static boolean levelComplete;
	public static int velocityX;
	public static int velocityY;
	public static int accelX;
	public static int accelY;
	public static int posX;
	public static int posY;
	public static int frameIndex;
	public static int frameDelay;
	public static boolean isLoadRequested;
	public static boolean isResetRequested;
	public static boolean isExitRequested;
	public static boolean isSaveRequested;
	public static long gameStartTime;
	public static int countdown;
	public static int lapCount;
	public static int position;
	public static int checkpoint;
	public static int raceTime;
	public static long bestTime;
	public static long lastLapTime;
	public static boolean newRecord;
	public static int trackIndex;
	public static int segmentIndex;
	public static int curve;
	public static int slope;
	public static boolean isBraking;
	public static boolean isAccelerating;
	public static int steering;
	public static int skidTimer;
	public static int crashTimer;
	public static boolean isCrashed;
	public static int horizonY;
	public static int roadWidth;
	public static int roadOffset;
	public static int laneCount;
	public static short[] roadCurves;
	public static byte[] roadTypes;
	public static byte[] actionTable = {0, 14, 16, 9, 17, 0, 0, 0, 21, 30, 33, 0, 34, 43, 46, 0};
	public static byte[] tileOrder;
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
	public static boolean loading;
	public static int bulletCount;
	public static int enemyCount;
	public static int itemCount;
	public static int gridWidth;
	public static int gridHeight;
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
	public static int stageCount;
	public static int totalScore;
	public static int bestScore;
	public static int hitPoints;
	public static int damageTaken;
	public static final byte[] damageTable = {24, 39, 39, 50};
	public static byte[] damageOffsets;
	public static short[] animFrames2;
	public static short[] soundOffsets;
	public static byte[] soundData;
	public static int lastOption;
	public static Image iconImage;
	private static int lockCount;
	private static int lastTileColumn;
	private static int ringStart;
	public static int widgetCount;
	public static int widgetIndex;
	public static int maxScroll;

	public GameCanvas()
	{
		// instance must be set before any key arrives, because mapKey calls getGameAction through
		// it.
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
					// This records when the splash was first drawn, so the wait state can time
					// from it.
					stateStartTime = System.currentTimeMillis();
					break;

				// wait a bit before loading the game logo
				case STATE_SPLASH_WAIT:
					// The splash stays up for at least 2500 ms and is redrawn on every frame until
					// then.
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

					if (isResetRequested == true)
					{
						releaseImages();
						resetGame3();
						// gameState is set directly, not through pendingState, so the STATE_INGAME
						// setup block does not run on the next frame.
						gameState = STATE_INGAME;
					}
					else if (isLoadRequested == true)
					{
						switchState(false);
					}
					else
					{
						startGame();
						releaseImages();
						resetGame3();
						gameState = STATE_INGAME;
					}

					break;

				// we are ingame
				case STATE_INGAME:

					if (change)
					{
						// release all images
						releaseImages();

						if (isLoadRequested == true || isResetRequested == true || isExitRequested == true)
						{
							// Bit 0 of frameParity picks one of two handler sets, and the same bit
							// routes keys in keyPressed and keyReleased, so all three must agree.
							// Requests are dispatched by the parity in effect before it is reset
							// below.
							if ((frameParity & 0x01) == 0)
							{
								handleRequests();
							}
							else
							{
								applySettings();
							}
						}
						frameParity = 0;

						finishFrame();

						// reset the game
						resetGame3();
					}

					// render the game depending on the frame parity
					if ((frameParity & 0x01) == 0)
					{
						renderFrame(g);
					}
					else
					{
						renderFrame2(g);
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
						initGraphics();
					}
					paintIntro(g);
					break;

				// the title screen
				case STATE_TITLE:
					paintTitleScreen(g);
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

		// paint always requests the next frame, even after an exception, and this keeps the state
		// machine running.
		repaint();
	}

	/**
	 * Dropping these references lets the images be collected once nothing else holds them. Nothing
	 * here reloads them.
	 */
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
		frameImages[0] = Image.createImage("/f0.png");
		frameImages[1] = Image.createImage("/f1.png");
		waitFrame();
		DataInputStream stream = openResource("f0.def");
		waitFrame();

		// read in the font data
		final int fontCount = stream.readUnsignedByte();
		frameOffsetX = readBytes(stream, fontCount);
		frameOffsetY = readBytes(stream, fontCount);
		frameAdvances = readBytes(stream, fontCount);
		level = stream.readByte();
		defaultAdvance = stream.readByte();
		letterSpacing = stream.readByte();
		waitFrame();
	}

	public static final int getAdvance(int letter)
	{
		// Negative codes draw nothing and take defaultAdvance. Non-negative ones must be below the
		// glyph count read in loadCommonData.
		return(letter < 0 ? defaultAdvance : frameAdvances[letter]);
	}

	public static final int drawGlyph(Graphics g, int letter, int x, int y, int align, int area)
	{
		// get the letters width
		final int w = getAdvance(letter);

		// see if the letter needs to be drawn
		if (letter >= 0)
		{
			final int h = level;
			x += getShift(align & 0x03, w);
			y += getShift(align >>> 2, h);
			final int[] clip = clipRegion(area, x, y, w, h);
			if (!isEmptyClip(clip))
			{
				setClipRect(g, clip);
				g.drawImage(frameImages[imageIndex], x - frameOffsetX[letter], y - frameOffsetY[letter],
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
		waitFrame();
	}

	public static final int measureText(int ind)
	{
		// String ind spans textOffsets[ind] up to but not including textOffsets[ind + 1], so the
		// offset table holds one more entry than there are strings.
		return(measureBytes(textData, textOffsets[ind], textOffsets[ind + 1]));
	}

	public static final int measureBytes(byte[] str, int offset, int end)
	{
		int w = 0;
		for (int i = offset; i < end; ++i)
		{
			// This step must match the one in drawTextBytes, or centred and right-aligned text
			// lands off by the difference.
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
			y += getShift(align >>> 2, level);
		}

		// start the letter loop
		for (int i = offset; i < end; ++i)
		{
			// drawGlyph returns the advance even for clipped or negative glyphs, so x keeps
			// moving.
			x += 1 - letterSpacing + drawGlyph(g, str[i], x, y, 0, area);
		}
	}

	public static final void drawTextBytes(Graphics g, byte[] str, int x, int y, int align, int area)
	{
		drawTextBytes(g, str, 0, str.length, x, y, align, area);
	}

	public static final int getShift(int align, int width)
	{
		// The align value selects no shift, half or full: width 40 gives 0, -20 or -40. Shifting
		// by 31 zeroes any non-negative width. Only 0..2 are valid indexes.
		return(-(width >>> shiftAmounts[align]));
	}

	public static final DataInputStream openResource(String url)
	{
		// The leading slash resolves the name from the resource root instead of the class's
		// package.
		return(new DataInputStream(
			((MIDlet)GameMidlet.midlet).getClass().getResourceAsStream("/" + url)));
	}

	public static final byte[] readBytes(DataInputStream stream, int count) throws java.lang.Exception
	{
		final byte[] table = new byte[count];
		stream.read(table);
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
		// This intersects the glyph box with the area rectangle. bonusTable holds rectangles as
		// left, top, right, bottom. region must point at the first of four entries; 0 gives the
		// full 176x208 screen.
		return(new int[]{Math.max(bonusTable[region], x), Math.max(bonusTable[region + 1], y),
				Math.min(bonusTable[region + 2], x + w), Math.min(bonusTable[region + 3], y + h)});
	}

	public static final boolean isEmptyClip(final int[] clip)
	{
		// Right and bottom are exclusive, so an intersection with zero width or height counts as
		// empty.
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
			// Soft keys are accepted at most once per 500 ms, and other keys are not throttled.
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
					if (pendingState == gameState)
					{
						return;
					}
					// With menuTop 22, entry 0 gives 9 (STATE_START_GAME) and entry 2 gives 11
					// (STATE_OPTIONS). The result must be a state that paint handles.
					pendingState = menuTop - 22 + 9 + menuIndex;
					playSound(2, false);
				}
				break;

			case STATE_INGAME:

				if ((frameParity & 0x01) == 0)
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
						demoTimer = 98;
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
						// Up and down wrap the cursor between 0 and 1 only.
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
						// Difficulty cycles 0, 1, 2, 0.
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
						pauseGame();
					}
					pendingState = STATE_MENU;
					keyBusy = false;
				}
				break;

			case STATE_SCROLL_TEXT:
				if (ekc == EXT_KEY_UP)
				{
					isMovingLeft = true;
					attackDir = -1;
				}
				else if (ekc == EXT_KEY_DOWN)
				{
					isMovingLeft = true;
					attackDir = 1;
				}
				else if (ekc == EXT_KEY_SOFT_RIGHT)
				{
					pendingState = STATE_MENU;
				}
				break;
			case STATE_TITLE:
				if (ekc == EXT_KEY_SOFT_RIGHT)
				{
					pendingState = STATE_MENU;
				}
				break;
		}
	}

	protected void keyReleased(int keyCode)
	{
		// Releases are not filtered by isKeyLocked or by state; they always go to the handler
		// chosen by the parity.
		final int i = mapKey(keyCode);

		// process the release depending on the frame parity
		if ((frameParity & 0x01) == 0)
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
		if (keyCode == EXT_KEY_PPS)
		{
			return(EXT_KEY_SOFT_LEFT);
		}
		else if (keyCode == EXT_KEY_CLR)
		{
			return(EXT_KEY_SOFT_RIGHT);
		}
		else if (keyCode == KEY_NUM1)
		{
			return(EXT_KEY_TH);
		}
		else if (keyCode == KEY_NUM3)
		{
			return(EXT_KEY_TH2);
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
		// Masking clears the sign bit, so the remainder is never negative. Both ends are
		// inclusive, so (3, 5) returns 3, 4 or 5.
		return(min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1));
	}

	public static final void loadSprites(boolean partFile)
	{
		try
		{
			// Any read failure is ignored. Tables assigned before the failure keep their new
			// contents, and later ones keep whatever they held before.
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
		}
		catch (java.lang.Exception e)
		{
		}
	}

	public static final void drawSpritePart(Graphics g, int frame, int x, int y, int anchor, int area)
	{
		int offsetX = 0;
		// A non-negative anchor replaces the clip, while a negative one only narrows the clip
		// already set.
		if (anchor >= 0)
		{
			if (anchor == 1)
			{
				offsetX = spriteWidths[frame] >> 1;
			}
			g.setClip(x, y, spriteWidths[frame], spriteHeights[frame]);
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
			// backImage is shifted by the frame's offset so that the frame's region lands at x, y,
			// and the clip hides the rest.
			g.drawImage(backImage, x - spriteOffsetX[frame] - offsetX - offsetX, y - spriteOffsetY[frame], 0);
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
			g.clipRect(x, y, spriteWidths[frame], spriteHeights[frame]);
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
			drawSprite(g, imageFrame, x - spriteOffsetX[frame] - offsetX - offsetX, y - spriteOffsetY[frame]);
		}
	}

	public static final void drawPartSprites(Graphics g, int spriteIndex, int left, int top, int clip)
	{
		// loop through all the items
		short id;
		// Each list starts at partStartIndex[spriteIndex] and ends at the first negative sprite
		// id, so every list needs that terminator.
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

	/**
	 * Newton's method works on plain integers here, not 16.16: 100 goes 50, 26, 14, 10 and then
	 * stays at 10. Twelve steps run whatever n is, and n should be positive.
	 */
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
		// The polynomial is sin x ≈ x(1 - x²/6 + c·x⁴) in 16.16, and 10882 is close to 65536/6.
		// For x = 102943 (π/2), powx is 161701, the bracket becomes 41748, and the result is
		// 65577, just over 1.0.
		int mut = mulFixed(498, powx) - 10882;
		mut = mulFixed(mut, powx) + 65536;
		mut += 32;
		mut = mulFixed(mut, x);
		return(sign * mut);
	}

	public static int mulFixed(int a, int b)
	{
		// This is a 16.16 product. The long keeps the full intermediate, and the arithmetic shift
		// rounds negative results down. 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
		return((int)(((long)a * b) >> 16));
	}

	public static final byte[][] loadLevel(int ind)
	{
		// This uses the same span as measureText, so ind must be below textOffsets.length - 1.
		return(splitLines(textOffsets[ind], textOffsets[ind + 1]));
	}

}
