import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
    private static final int BIT_CACHE_SIZE = 4096;
    private static final short GAME_SCREEN_WIDTH = 176;
    /**
     * Poll interval in milliseconds for waitFrame.
     */
    private static final long delta = 25;
    private static final int CAR_CAMERA_INITIAL_ANGLE = 1600;

    /**
     * Speed gains 10, 6, 3 and 1 in 16.16 fixed point.
     */
    public static final int[] scaleTable = new int[]{655360, 393216, 196608, 65536};
    /**
     * Key codes of the numeric keys 1, 3, 9, 7, 9, 7.
     */
    public static final int[] keyCodeSequence = new int[]{49, 51, 57, 55, 57, 55};
    public static Image backImage;
    public static long startTime;
    public static int difficulty = 1;
    public static RecordStore recordStore;
    public static boolean paused2;
    public static int loadingProgress = 0;
    public static int menuTop;
    public static int frameCounter2 = 0;
    public static int score;
    public static Image bgImage2;
    public static Image bgImage;
    public static Image arrowImage;
    public static int bestTime;
    public static int delayTicks;
    public static int counter;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean soundIsSampled[] = new boolean[]{false, true, true, false, false, true, true, true, true, false};
    public static GameCanvas gameInstance;
    public static short[][] gaugeSprites;
    public static Image[] loadingImages = new Image[2];
    public static boolean needsRedraw2 = true;
    public static boolean needsRedraw = true;
    public static boolean dirty;
    private static byte keyState;
    public static byte[] buffer1;
    private static final int[] BIT_DECODE_TABLE = new int[]{31, 1, 0};
    public static byte[] imageBytes2;
    public static byte[] dataBytes;
    /**
     * Opaque ARGB values for DirectGraphics: 0xFF604B60 and 0xFF00440D.
     */
    public static int colorDark = -10466464;
    public static int colorLight = -16759795;
    public static DirectGraphics directGraphics;
    public static byte[] buffer = new byte[3];
    public static byte[] extraBytes;
    public static byte[] configA;
    public static int bestScore = 0;
    public static int gameState;
    public static int previousState;
    public static int gameTick;
    public static int boostTimer;
    public static int cameraPos;
    public static boolean climbing;
    public static boolean isPaused;
    public static int lapCount;
    public static int activeCount;
    public static int targetIndex;
    public static int timeLeft;
    public static int heightRange;
    public static int currentTime;
    public static int coinCount;
    public static int speedLevel;
    public static int blinkTimer;
    public static boolean isBlinking;
    public static int leftPos;
    public static int playerPos;
    public static int bonusScore;
    public static int attackDir;
    public static boolean isDragging;
    public static short carSpeed;
    public static short carWidth;
    public static short baseDamage;
    public static int[] barPoints;
    public static int crashStep;
    private static boolean gameOver;
    public static int livesLeft;
    public static DirectGraphics altGfx;
    public static boolean isFullScreen = false;
    public static int flagX;
    public static int[] extraValues;
    public static final short[] layoutValues = new short[]{88, 44, 44, 176};
    public static long gameTime;
    public static int lives;
    public static int attempts;
    public static boolean effectsFrozen;
    public static boolean bonusMode;
    public static long lastKeyTime;
    public static boolean ended;
    public static boolean loading = false;
    public static int refreshTicks;
    public static int bonusCount;
    public static int waitTicks;
    public static byte[][] levelData;
    public static int maxTemperature;
    public static int borderColor;
    public static int lastKey;

    public static final void drawLoadingBar(Graphics g)
    {
        if (needsRedraw2)
        {
            clearScreen(g);
            g.drawImage(bgImage2, 0, 0, 0);
            g.setColor(0xAEFF00);
            g.drawRect(43, 193, 88, 10);

            needsRedraw2 = false;
        }

        if (dirty)
        {
            g.setColor(0xFFDE43);
            // The clip is one pixel inside the outline, so the fill never covers the border, even
            // past step 25.
            g.setClip(44, 194, 86, 8);

            // 25 steps span the 88-pixel bar: progress 10 fills 35 pixels and 25 fills all of it.
            g.fillRect(43, 193, loadingProgress * 88 / 25, 10);
            // From step 26 the game thread is started at top priority.
            if (loadingProgress >= 26)
            {
                counter = 8;

                Thread t = new Thread(gameInstance);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            }

            dirty = false;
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
            stream.read(data);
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
            // The stream is discarded; getRecord(1) throws when the record is missing, which makes
            // the result false.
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
            // MIDP will not delete a record store that is still open, so it is closed first.
            // Failures, including a null store, are ignored.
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
        // Recreating the store makes the saved int record 1, which loadProgress reads.
        deleteRecordStore("SG");

        try
        {
            recordStore = RecordStore.openRecordStore("SG", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(bestScore);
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
            bestScore = dis.readInt();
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
            // The record is an int and two booleans, 6 bytes, which loadSettings reads back in the
            // same order.
            dos.writeInt(difficulty);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(musicOn);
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
            // Each waitFrame advances the loading bar one step and waits until it has been
            // painted.
            waitFrame();
            difficulty = dis.readInt();
            soundOn = dis.readBoolean();
            musicOn = dis.readBoolean();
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
        frameCounter2 = 0;
    }

    protected void showNotify()
    {
        super.showNotify();

        if ((bestScore & 1) == 0 && loading)
        {
            effectsFrozen = false;
        }
        // Both redraw flags are raised so the whole screen is repainted once the canvas is shown
        // again.
        needsRedraw2 = true;
        needsRedraw = true;
    }


    protected void hideNotify()
    {
        super.hideNotify();

        if (delayTicks == 10 && gameState <= 10)
        {
            effectsFrozen = true;
        }
    }

    /**
     * Advances the loading progress and waits until the loading bar has been drawn
     */
    public static final void waitFrame()
    {
        dirty = true;
        loadingProgress++;
        // Blocks until drawLoadingBar clears dirty. If that is never painted this never returns,
        // so it must not run on the painting thread.
        while (dirty)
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
        // The value is 0..65535 from readUnsignedShort; the mask drops the bits shifted above 16.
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
            // GIF stores 16-bit fields low byte first, so bytes 0xB0 0x00 read as 0xB000 and swap
            // to 176. The stream must already be past the six-byte GIF signature.
            final short width = swapShortBytes(is.readUnsignedShort());
            final short height = swapShortBytes(is.readUnsignedShort());
            System.out.println(width + " " + height);

            // Result layout is [0] width, [1] height, then width*height pixels row by row;
            // drawSprite reads them with offset 2 and scanlength width. The logical screen size is
            // used, so the single frame must cover it.
            img = new short[2 + width * height];
            img[0] = width;
            img[1] = height;

            // global color table size from the packed flags
            int flags = is.read();
            // The low three bits n give 2^(n+1) entries: 7 gives 256, 0 gives 2. A global color
            // table is assumed present.
            int mapSize = 2 << (flags & 7);

            // skip background color index and aspect ratio byte to get to the color table
            is.read();
            is.skip(1);
            byte palette[] = new byte[mapSize * 3];
            short[] palette16 = new short[mapSize];
            is.read(palette);

            for (int i = 0, paletteX = 0; i < palette16.length; i++)
            {
                final int r = (palette[paletteX++] & 0xFF);
                final int g = (palette[paletteX++] & 0xFF);
                final int b = (palette[paletteX++] & 0xFF);
                // Keeps the top nibble of each channel with alpha 0xF; r 0xFF, g 0x80, b 0x3C
                // become 0xFF83.
                palette16[i] = (short) (0xF000 | ((r & 0xF0) << 4) | ((g & 0xF0)) | (b >>> 4));
            }

            int c = is.read();
            // Scans byte by byte to the image separator 0x2C, passing over any extension blocks.
            while (c != 0x2c)
            {
                c = is.read();
            }
            // skip the image descriptor
            is.skip(9);

            // read GIF pixel stream

            // variable length size
            int codeSize = is.read();

            final int data_size = width * height;
            byte[] data = new byte[data_size];
            // LZW codes are at most 12 bits, so the table holds 4096 entries; pixelStack has one
            // extra slot for the code == available case.
            short[] prefix = new short[BIT_CACHE_SIZE];
            byte[] suffix = new byte[BIT_CACHE_SIZE];

            byte[] pixelStack = new byte[BIT_CACHE_SIZE + 1];

            // With codeSize 8 the clear code is 256, the end code 257 and the first free code 258;
            // codes start 9 bits wide with mask 511.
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
                            // Pixel data comes in sub-blocks, each led by its length; a zero
                            // length ends the data and stops decoding.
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

                        // Bits are packed least significant first, so each new byte goes above the
                        // bits already held.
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
                        // A code beyond the next free one is treated like the end code; pixels not
                        // yet written stay at palette index 0.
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

                    // The first code after a clear is a root code and is output as is, with no
                    // table entry added.
                    if (oldCode == -1)
                    {
                        pixelStack[top++] = suffix[code];
                        oldCode = code;
                        first = code;
                        continue;
                    }

                    int inCode = code;
                    // A code not yet in the table stands for the previous string followed by that
                    // string's first pixel.
                    if (code == available)
                    {
                        pixelStack[top++] = (byte) first;
                        code = oldCode;
                    }

                    // Walks the chain back to a root code, pushing pixels in reverse; they are
                    // popped back out in order below.
                    while (code > cc)
                    {
                        pixelStack[top++] = suffix[code];
                        code = prefix[code];
                    }

                    first = suffix[code] & 0xFF;
                    // Once 4096 codes are in use, decoding stops rather than growing past 12 bits.
                    if (available >= BIT_CACHE_SIZE)
                    {
                        break;
                    }

                    pixelStack[top++] = (byte) first;

                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;

                    // The width grows when the next free code reaches 2^bits: at 9 bits, available
                    // 512 turns mask 511 into 1023 and bits into 10.
                    if (((available & codeMask) == 0) && (available < BIT_CACHE_SIZE))
                    {
                        bits++;
                        codeMask += available;
                    }

                    oldCode = inCode;
                }

                // One pixel is popped per outer pass; new codes are read only when the stack is
                // empty.
                top--;

                data[pi++] = pixelStack[top];
                i++;
            }

            for (i = 0; i < data_size; i++)
            {
                img[2 + i] = (short) palette16[data[i] & 0xFF];
                // Every pixel with the same palette index as the top-left pixel becomes fully
                // transparent by clearing the alpha nibble.
                if (data[i] == data[0])
                {
                    img[2 + i] &= 0x0FFF;
                }
            }
        } catch (Exception e)
        {
            // The partly filled array is still returned, or null if the failure came before it was
            // allocated.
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
            // altGfx is used when isFullScreen is set. Any exception, such as a null graphics
            // object, means nothing is drawn.
            DirectGraphics dgraphics = isFullScreen ? altGfx : directGraphics;

            dgraphics.drawPixels(pixels, true, 2, pixels[0], dstX, dstY, pixels[0], pixels[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e)
        {
        }
    }


    public static final void renderFrame2(Graphics g)
    {
        gameTime = System.currentTimeMillis();

        if (gameState > 10)
        {
            if (gameState == 78)
            {
                drawMenu(g, (short) 49, 0, 36);
                return;
            }

            if (gameState == 79)
            {
                // Sound 9 is requested on every frame once 50 seconds have passed since startTime.
                if (System.currentTimeMillis() - startTime >= 50000L)
                {
                    PlaySound(9, false);
                }

                clearScreen(g);
                needsRedraw2 = true;
                if (needsRedraw2)
                {
                    g.drawImage(backImage, 0, 0, 0);
                    drawCounters(g, (short) 0, (short) 36);
                }

                // flagX is in eighths of a pixel. Lines are 9 pixels apart, and only those
                // overlapping y 168 to 196 are drawn.
                int i, x = flagX >> 3;

                for (i = 0; i < levelData.length; i++)
                {
                    if (x <= 196 && x + 9 >= 168)
                    {
                        drawTextLine(g, levelData[i],
                          GAME_SCREEN_WIDTH / 2,
                          x, 1, 12
                         );
                    }
                    x += 9;
                }

                // The text scrolls up until the end of its last line reaches 196.
                if (x > 196)
                {
                    flagX--;
                }
                return;
            }

            if (gameState == 80)
            {
                drawMenu(g, (short) 48, 0, 36);
                return;
            }

            if (gameState == 100)
            {
                drawMenu(g, (short) 40, 39, 36);
                return;
            }
            if (gameState == 90)
            {
                // States 90 and 89 paint the toggle for one frame, then pass to 99 or 97 on the
                // next.
                paintToggleButton(g, true);
                gameState = 99;
                return;
            }
            if (gameState == 99)
            {
                if (livesLeft == 3)
                {
                    resetLevelState();
                }
                resetPanel();
                resetRound2();
                gameState = 0;
            } else if (gameState == 98)
            {
                clearBuffers();
                bestScore++;

                saveProgress();
                resetGame3();
                return;
            } else if (gameState == 89)
            {
                paintToggleButton(g, false);
                gameState = 97;
                return;
            } else if (gameState == 97)
            {
                switchState(true);
                return;
            }
        }

        // DirectGraphics is taken from this frame's Graphics; drawWheel and drawSprite use it, so
        // it must be set before they run.
        directGraphics = DirectUtils.getDirectGraphics(g);

        if (!effectsFrozen)
        {
            updateState();
            // When updateState ends the game, this frame draws nothing.
            if (gameOver)
            {
                gameOver = false;
                return;
            }

            tickCountdown();
            updateGame();
            updateSteering();

            if (isBlinking)
            {
                updateObstacles(0);
            } else
            {
                updateObstacles(blinkTimer);
            }
            updateCars();
        }
        // Painter's order: later calls draw over earlier ones, so the marker sits between the two
        // obstacle and sprite passes.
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

        if (loading)
        {
            drawMessageBox(g);
        }

        int shift = 42;

        if (!effectsFrozen)
        {
            shift++;
        } else
        {
            drawPausePanel(g);
            shift += 2;
        }

        drawCounters(g, (short) shift, (short) 36);

        // Each frame takes at least 142 ms, about 7 frames per second.
        long l = System.currentTimeMillis() - gameTime;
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

        // Precedence reads (currentTime - lapCount) >> 7 > 50, so a new event needs at least
        // 51*128 = 6528 units since the last one ended. Events never start in states 2 to 5.
        if (!climbing && !isPaused
                && currentTime - lapCount >> 7 > 50
                && (gameState < 2 || gameState > 5))
        {
            // Both cases open a 12800-unit window with timeLeft at its midpoint: currentTime 1000
            // gives targetIndex 13800 and timeLeft 7400. Only one event runs at a time, since both
            // flags must be false to start.
            switch (randomInt(1, 2))
            {
                case 1:
                    activeCount = currentTime;
                    targetIndex = currentTime + 12800;
                    timeLeft = (targetIndex + activeCount) >> 1;
                    heightRange = (targetIndex - activeCount);
                    isPaused = true;
                    break;
                case 2:
                    activeCount = currentTime;
                    targetIndex = currentTime + 12800;
                    timeLeft = (targetIndex + activeCount) >> 1;
                    heightRange = (targetIndex - activeCount);
                    climbing = true;
                    break;
            }
        }

        leftPos = getLeftEdge(193);
        playerPos = getRightEdge(193);

        if (climbing)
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
        // The integer part moves currentTime: blinkTimer 6553600 (100.0) adds 100 per frame, and
        // speedLevel gains 819200.
        currentTime += blinkTimer >> 16;
        speedLevel += blinkTimer >> 3;
    }

    public static final void drawWheel(Graphics g)
    {
        g.setClip(0, 45, GAME_SCREEN_WIDTH, 200);
        g.setColor(0);

        // barPoints holds x in 0..89 and y in 90..179. Rows 47 down to 5 put left edges in slots
        // 2..44 and right edges in 87 down to 45, with y running 208 to 40. The outline therefore
        // goes up one side and back down the other.
        int k = 2;
        for (int i = 47; i >= 5; i--)
        {
            final int l = getLeftLimit(i);
            final int l2 = getRightLimit(i);
            // Edges are clamped to -1 and 176 so the shape ends at or just past the screen edge.
            barPoints[k] = l < 0 ? -1 : l;
            barPoints[90 - k - 1] = l2 > GAME_SCREEN_WIDTH ? GAME_SCREEN_WIDTH : l2;
            barPoints[90 + k] = 20 + i * 4;
            barPoints[180 - k - 1] = 20 + i * 4;

            k++;
        }
        // The dark shape uses the 86 points from slot 2. The two light halves also take slots 0,
        // 1, 88 and 89, which this method does not set.
        directGraphics.fillPolygon(barPoints,
                                   2, barPoints,
                                   92,
                                   86, colorDark
                                  );

        directGraphics.fillPolygon(barPoints, 0, barPoints, 90, 45, colorLight);
        directGraphics.fillPolygon(barPoints, 45, barPoints, 135, 45, colorLight);

        drawRoad(g);
    }

    public static void scrollUp()
    {
        // Units elapsed since the last call, in steps of 128, raise the offsets before the
        // midpoint. A gap of 16 steps or more (2048+ units) is reset to one unit, giving a step of
        // 0, so a long stall adds nothing.
        int s = currentTime - coinCount >> 7;
        int m = currentTime - coinCount >> 7;

        if (currentTime < timeLeft)
        {
            if (s > 15)
            {
                coinCount = currentTime - 1;
                m = currentTime - coinCount >> 7;
            }

            gameTick += m;
            boostTimer += m;
        } else
        {
            // After the midpoint the offsets fall by the same step, but only while they stay at or
            // above zero.
            if (gameTick - s >= 0)
            {
                gameTick -= m;
            }

            if (boostTimer - s >= 0)
            {
                boostTimer -= m;
            }
        }

        // Half the integer speed is added per frame, clamped at twice CAR_CAMERA_INITIAL_ANGLE
        // (3200).
        cameraPos += blinkTimer >> 17;
        if (cameraPos > CAR_CAMERA_INITIAL_ANGLE * 2)
        {
            cameraPos = CAR_CAMERA_INITIAL_ANGLE * 2;
        }
        coinCount = currentTime;

        // lapCount marks the end, so the 6528-unit gap in updateGame counts from here.
        if (currentTime >= targetIndex)
        {
            climbing = false;
            lapCount = currentTime;
        }
    }

    public static void scrollDown()
    {
        int s = currentTime - coinCount >> 7;
        int m = currentTime - coinCount >> 7;

        if (currentTime < timeLeft)
        {
            if (s > 15)
            {
                coinCount = currentTime - 1;
                m = currentTime - coinCount >> 7;
            }

            gameTick -= m;
            boostTimer -= m;
        } else
        {
            // Mirror of scrollUp: the offsets come back only while they stay at or below zero.
            if (gameTick + s <= 0)
            {
                gameTick += m;
            }

            if (boostTimer + s <= 0)
            {
                boostTimer += m;
            }
        }

        cameraPos -= blinkTimer >> 17;
        if (cameraPos < -CAR_CAMERA_INITIAL_ANGLE * 2)
        {
            cameraPos = -CAR_CAMERA_INITIAL_ANGLE * 2;
        }
        coinCount = currentTime;

        if (currentTime >= targetIndex)
        {
            isPaused = false;
            lapCount = currentTime;
        }
    }

    public static final void handleKeyPress(int keyCode)
    {
        if (gameState == 100)
        {
            if (keyCode == 993)
            {
                gameState = 90;
                levelData = null;
            } else if (keyCode == 994)
            {
                bonusMode = true;
                gameState = 89;
            }
            return;
        }

        if (keyCode == 993)
        {
            effectsFrozen = !effectsFrozen;
        } else if (keyCode == 994)
        {
            // Outside states 79 and 80 the current state is kept in previousState before switching
            // to 89.
            if (gameState != 80 && gameState != 79)
            {
                previousState = gameState;
                gameState = 89;
            } else
            {
                stopSound();
                bestScore = 7;
                resetGame3();
                counter = 8;
            }
        }

        // Steering and throttle input is taken only while isDragging is set and the game is not
        // frozen.
        if (!isDragging || effectsFrozen)
        {
            return;
        }

        // 991 and 992 act as up plus left and up plus right.
        if (keyCode == UP || keyCode == 991 || keyCode == 992)
        {
            attackDir = -1;
        } else if (keyCode == DOWN)
        {
            attackDir = 1;
        }

        if (keyCode == LEFT || keyCode == 991)
        {
            bonusScore = -1;
        } else if (keyCode == RIGHT || keyCode == 992)
        {
            bonusScore = 1;
        }
    }

    public static final void handleKeyRelease(int keyCode)
    {
        if (bonusScore != 0 && gameState <= 2)
        {
            updateMarkerIndex(0);
        }

        // Key 0, 991 and 992 clear both axes; the other keys clear only their own axis.
        switch (keyCode)
        {
            case 0:
            case 991:
            case 992:
                bonusScore = 0;
                attackDir = 0;
                break;
            case UP:
            case DOWN:
                attackDir = 0;
                break;
            case LEFT:
            case RIGHT:
                bonusScore = 0;
                break;
        }
    }

    public static final void updateSteering()
    {
        // With no lives left the phase ends, except in state 4 and in states from 10 up.
        if (lives <= 0 && gameState != 4 && gameState < 10)
        {
            startPhase(false);
        }

        if (bonusScore != 0)
        {
            updateMarkerIndex(2);
        }

        boolean flag = false;
        // Off-road when an edge at row 193 comes within carSpeed of x 88, where drawMarker draws.
        if (leftPos > 88 - carSpeed || playerPos < 88 + carSpeed)
        {
            // A hit from checkHit zeroes the speed. Otherwise drag is 1.25 (81920) per frame at
            // 120.0 and above and 0.3125 (20480) below, never going under zero.
            if (checkHit(193, 88, carWidth, carSpeed, leftPos <= 88 - carSpeed, true))
            {
                blinkTimer = 0;
            } else if (blinkTimer >= 7864320)
            {
                blinkTimer -= 81920;
            } else
            {
                blinkTimer -= 20480;
            }

            if (blinkTimer < 0)
            {
                blinkTimer = 0;
            }
            flag = true;
        }

        // blinkTimer is 16.16 fixed point capped at 240.0 (15728640). scaleTable gives the gain
        // per frame: +10.0 below 30, +6.0 from 30, +3.0 from 60 and +1.0 from 180.
        if (attackDir == -1 && blinkTimer < 15728640)
        {
            int tmp_index = 0;

            if (blinkTimer >= 11796480)
            {
                tmp_index = 3;
            } else if (blinkTimer >= 3932160)
            {
                tmp_index = 2;
            } else if (blinkTimer >= 1966080)
            {
                tmp_index = 1;
            }

            if (flag)
            {
                // Off the edge the gain is halved and stops at 120.0 (7864320); below 30 that is
                // +5.0.
                if (blinkTimer < 7864320)
                {
                    blinkTimer += scaleTable[tmp_index] >> 1;
                }
            } else
            {
                blinkTimer += scaleTable[tmp_index];
                if (blinkTimer > 15728640)
                {
                    blinkTimer = 15728640;
                }
            }
        } else if (attackDir == 1 && blinkTimer > 0)
        {
            // Braking removes 10.0 (655360) per frame, floored at zero.
            blinkTimer -= 655360;
            if (blinkTimer < 0)
            {
                blinkTimer = 0;
            }
        }

        if (bonusScore == -1 && leftPos < 88)
        {
            tiltWheel(true);
            if (climbing || isPaused)
            {
                crashStep -= 2;
                // crashStep wraps so it stays strictly between -176 and 176.
                if (crashStep <= -GAME_SCREEN_WIDTH)
                {
                    crashStep += GAME_SCREEN_WIDTH;
                }
            }
        } else if (bonusScore == 1 && playerPos > 88)
        {
            tiltWheel(false);
            if (climbing || isPaused)
            {
                crashStep += 2;
                if (crashStep >= GAME_SCREEN_WIDTH)
                {
                    crashStep -= GAME_SCREEN_WIDTH;
                }
            }
        }
    }

    public static final void tiltWheel(boolean flag)
    {
        // The push is the integer speed plus 64, so 164 per frame at 100.0.
        int i = (blinkTimer >> 16) + 64;
        if (flag)
        {
            cameraPos += i;
        } else
        {
            cameraPos -= i;
        }
    }

    public static final void drawMarker(Graphics g)
    {
        // Four frames per baseDamage: +0 left, +1 right, +3 braking, +2 otherwise. Steering wins
        // over braking.
        int i = baseDamage << 2;

        if (bonusScore == -1)
        {
            i += 0;
        } else if (bonusScore == 1)
        {
            i++;
        } else if (attackDir == 1)
        {
            i += 3;
        } else
        {
            i += 2;
        }

        drawSpriteFrame(g, i, 88, 193, 0);
    }

    public static final void updateMarkerIndex(int markerCommand)
    {
        // configA holds four bytes per baseDamage: command 2 uses the pair at +2 and +3, any other
        // command the pair at +0 and +1.
        int tmp_command = markerCommand == 2 ? 2 : 0;
        carSpeed = configA[(baseDamage << 2) + tmp_command];
        carWidth = configA[(baseDamage << 2) + tmp_command + 1];
    }
}
