import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * The entries are 10, 6, 3 and 1 in 16.16 form.
     */
    public static final int[] scaleTable = new int[] { 655360, 393216, 196608, 65536 };

    public static final int[] keySequence = new int[] { 49, 51, 57, 55, 57, 55 };

    public static Image backImage;

    public static long lastTick;

    public static int difficulty = 1;

    public static int digitStyle = 0;

    public static RecordStore recordStore;

    public static Image bgImage;

    public static Image arrowImage;

    public static boolean musicOn = true;

    public static short[] enemyXs = new short[] { 10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 0 };

    public static short[][] gaugeSprites;

    public static boolean needsRedraw2 = true;

    public static boolean needsRedraw = true;

    private static byte[] scratchBytes2;

    public static byte displayMode;

    private static final int[] flagValues = new int[] { 31, 1, 0 };

    private static final Random random = new Random(System.currentTimeMillis());

    public static byte[] imageBytes2;

    public static short[] laneX;

    public static short[] laneY;

    public static short[] frameXs;

    public static short[] frameYs;

    public static short[] laneSpeed;

    public static byte[] byteTable;

    public static byte[] imageBytes;

    public static short[] hazardX;

    public static byte[] timeDigits = new byte[5];

    public static DirectGraphics directGraphics;

    public static byte[] data;

    public static byte[] levelDataB;

    public static byte[] activeScript;

    public static byte[] trackData;

    public static byte[] trafficData;

    public static byte[] sceneryData;

    public static int gameMode = 0;

    public static int healthPoints;

    public static int frameCount;

    public static long timerStart;

    public static int countdown;

    public static byte[] eventData;

    public static int horizonY;

    public static int targetHorizonY;

    public static int scrollOffset;

    public static int scrollSpeed;

    public static int cameraPos;

    public static boolean leftHeld;

    public static boolean rightHeld;

    public static int turnAmount;

    public static int steerX;

    public static int trackPos;

    public static int trackSegment;

    public static int segmentPos;

    public static int travelled;

    public static int nextEventLeft;

    public static int goalReached;

    public static int coinCount;

    public static int distance;

    public static int lastScroll;

    public static int hitCount2;

    public static int bonusCount3;

    public static int fuel;

    public static boolean autoPlay;

    public static Vector obstacles;

    public static Vector cars;

    public static int lastSpawnLeft;

    public static int lapTime;

    public static int playerPos;

    public static int bonusScore;

    public static int attackDir;

    public static boolean done;

    public static short carSpeed;

    public static short carWidth;

    public static short baseDamage;

    public static byte effectMask;

    public static byte colorTheme;

    public static int[] barPoints;

    public static int crashStep;

    public static int lastCrash;

    private static boolean gameOver;

    public static int livesLeft;

    public static DirectGraphics bufferDirectGraphics;

    public static boolean painting;

    public static int[] bands;

    public static final short[] gapSizes = new short[] { 88, 44, 44, 176 };

    public static int menuCursor;

    public static int health;

    public static boolean effectsFrozen;

    public static boolean bonusMode;

    public static boolean exitRequested;

    public static int enemyX;

    public static int enemyKind;

    public static int opponentHealth;

    public static int messageIndex;

    public static boolean canSwitch;

    public static Image bufferImage;

    public static Graphics bufferGraphics;

    public static Image barImage;

    public static Image barImage2;

    public static Graphics backGfx;

    public static int firstLine;

    public static boolean messagesDone;

    public static int boxWidth;

    public static int boxHeight;

    public static int itemCount;

    public static int boxX;

    public static int boxY;

    public static int fillColor;

    public static int borderColor;

    public static boolean boxVisible;

    public static boolean showFrame;

    public static int boxRadius;

    public static byte[][] levelData;

    public static int pageStep;

    public static int maxLevel;

//=============== CAR PHYSICS ===============
public static final void updateCar(int[] car) {
        int carW2 = car[11];
        int carH2 = car[12];
        int sideMargin = carW2 + carSpeed;
        // Three quarters of the margin, e.g. 20 gives 15. Inside this inner band a hit counts as
        // head-on, outside it as a side hit.
        int sideMargin2 = sideMargin - (sideMargin >> 2);
        int carX = car[3] >> 16;
        int carY = car[2];
        int collision = 0;
        // Only a car whose span of plus or minus sideMargin covers row 88 can collide. Every other
        // car is left untouched.
        if (carY - sideMargin <= 88 && carY + sideMargin >= 88) {
            if (carX >= 193 - carWidth && carX < 193) {
                if (carY + sideMargin2 < 88) {
                    collision = 4;
                } else if (carY - sideMargin2 > 88) {
                    collision = 5;
                } else {
                    int carHalfW = carWidth >> 1;
                    // A type 0 car in the left half of the band, or any type 1 car, is a head-on
                    // hit. Other cases fall back to a side hit, chosen by which side of 88 the car
                    // is on.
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
            // adjustSpeed is -1 for cases 4 and 6 and +1 for 5 and 7, mirroring every push and
            // camera shift applied below.
            int adjustSpeed = 1;
            int carType = car[0];
            switch (collision) {
            case 1:
                // Shift binds looser than minus, so this is (193 - carWidth) << 16, back in the
                // 16.16 form that car[3] uses.
                car[3] = 193 - carWidth << 16;
                car[4] = 0;
                // scaleTable[0] is 10<<16, so the effect and damage need more than 10 whole units
                // of fuel.
                if (fuel > scaleTable[0]) {
                    triggerEffect((byte) 3);
                    if (healthPoints <= 1) {
                        health -= 30;
                    }
                }
                autoPlay = true;
                fuel = 0;
                break;
            case 2:
                car[3] = 193 + carH2 + 1 << 16;
                car[4] = 0;
                car[15] = car[5] >> 1;
                break;
            case 3:
                car[3] = 193 - carWidth - 1 << 16;
                fuel = Math.min(fuel >> 1, car[5] >> 1);
                car[4] = 0;
                triggerEffect((byte) 3);
                // 3932160 is 60<<16.
                if (fuel >= 3932160 && healthPoints <= 1) {
                    health -= 8;
                }
                break;
            case 4:
            case 6:
                adjustSpeed = -1;
                // Damage flags are set only while healthPoints is at most 1. Otherwise the car is
                // just pushed sideways by 12.
                if (healthPoints <= 1) {
                    if (collision == 4) {
                        if (car[8] > 0) {
                            passiveCollision = 1;
                            if (bonusScore != -1) {
                                remoteCollision = 1;
                            }
                        } else {
                            remoteCollision = 1;
                        }
                    } else {
                        remoteCollision = 1;
                        if (car[8] > 0 && bonusScore == -1) {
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
                if (healthPoints <= 1) {
                    if (collision == 5) {
                        if (car[8] > 0) {
                            passiveCollision = 1;
                            if (bonusScore != 1) {
                                remoteCollision = 1;
                            }
                        } else {
                            remoteCollision = 1;
                        }
                    } else {
                        remoteCollision = 1;
                        if (car[8] > 0 && bonusScore == 1) {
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
            // The camera moves 128 here only when there is no remote hit, because the remote
            // branch adds its own 384.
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
                    cameraPos += 128 * adjustSpeed;
                }
            }
            if (remoteCollision != 0) {
                health -= 4;
                cameraPos += 384 * adjustSpeed;
                // A remote hit sets a push of 8 only if the passive branch has not already set 12.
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
        // Nothing at x 45 or less can hit. Only the first matching car in obstacles is handled.
        if (x <= 45) {
            return false;
        }
        for (int i = 0; i < obstacles.size(); i++) {
            int[] car = (int[]) obstacles.elementAt(i);
            int sh = h + car[5];
            int left = car[3] >> 16;
            // entry tests only type 1 cars and !entry only type 0. The rectangle is widened
            // vertically by the car's car[5].
            if (entry && car[0] == 1) {
                if (left <= x && left >= x - w && y > car[2] - sh && y - sh < car[2]) {
                    if (displace) {
                        // Contact in the near half of the car costs 10<<16 of fuel, clamped at 0,
                        // and is not reported as a hit.
                        if (y + sh <= car[2] + (car[5] >> 1)) {
                            bonusScore = 0;
                            updateMarkerIndex(0);
                            if (fuel > 0) {
                                if (healthPoints <= 1 && fuel > scaleTable[0]) {
                                    health -= 3;
                                    cameraPos += 128;
                                } else {
                                    cameraPos += 64;
                                }
                                if (fuel > scaleTable[0]) {
                                    playSound(8, true);
                                }
                                fuel -= scaleTable[0];
                                if (fuel < 0) {
                                    fuel = 0;
                                }
                            }
                            return false;
                        }
                        // Overlap in pixels, e.g. w = 30, x = 100, left = 80 gives 10. The product
                        // is shifted as a whole: (maxPushX * lastScroll) << 20.
                        int maxPushX = w - (x - left);
                        if (maxPushX > 0) {
                            updateObstacles(-((maxPushX * lastScroll << 20) / (left - 20)));
                            if (fuel >= scaleTable[0]) {
                                if (healthPoints <= 1) {
                                    health -= 7;
                                }
                                playSound(8, true);
                                handleKeyRelease(0);
                            }
                        }
                    }
                    return true;
                }
            } else if (!entry && car[0] == 0 && left <= x && left >= x - w && y - sh < car[2] && y > car[2] - sh) {
                // The mirrored branch moves the camera 128 or 192 left, where the entry branch
                // moves it 64 or 128 right.
                if (displace) {
                    if (y - sh >= car[2] - (car[5] >> 1)) {
                        cameraPos -= 64;
                        bonusScore = 0;
                        updateMarkerIndex(0);
                        if (fuel > 0) {
                            if (healthPoints <= 1 && fuel > scaleTable[0]) {
                                health -= 3;
                                cameraPos -= 128;
                            } else {
                                cameraPos -= 64;
                            }
                            if (fuel > scaleTable[0]) {
                                playSound(8, true);
                            }
                            fuel -= scaleTable[0];
                            if (fuel < 0) {
                                fuel = 0;
                            }
                        }
                        return false;
                    }
                    int maxPushX = w - (x - left);
                    if (maxPushX > 0) {
                        updateObstacles(-((maxPushX * lastScroll << 20) / (left - 20)));
                        if (fuel >= scaleTable[0]) {
                            if (healthPoints <= 1) {
                                health -= 7;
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
        int f = fuel >> 16;
        int cos;
        int frac;
        // Any fuel reading from 1 to 19 shows the same fixed needle position.
        if (f > 0 && f < 20) {
            cos = 1;
            frac = 11;
        } else {
            int angle;
            if (f <= 100) {
                // Worked values: f = 0 gives 102943, f = 100 gives 205886, and the second formula
                // gives 205887 there and 411774 at f = 480, so the curve is continuous at 100.
                angle = 102943 + 205887 * f / 200;
            } else {
                angle = 205887 + 205887 * (f - 100) / 380;
            }
            int sin = toPixels(angle);
            frac = 12 * sin >> 16;
            if (frac >= 12) {
                frac = 12;
                cos = 0;
            } else {
                // 144 is 12 squared, so c is what is left of a needle of length 12 once frac is
                // taken out.
                int c = 144 - frac * frac;
                cos = offsetFor(c);
            }
        }
        prepareDraw(g);
        drawSprite(g, gaugeSprites[2], 138, 8);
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
        // Two black lines one pixel apart are drawn first and the white needle last, so the white
        // one stays on top.
        g.setColor(0);
        g.drawLine(174 + ofs, 34 + dy2, 174 - cos + ofs, 34 + frac + dy2);
        g.drawLine(174 + dx2, 34 + dy3, 174 - cos + dx2, 34 + frac + dy3);
        g.setColor(65535);
        g.drawLine(174, 34, 174 - cos, 34 + frac);
    }

//=============== CAR TRAFFIC / COLLISIONS ===============
public static final void triggerEffect(byte type) {
        // A new effect starts only once the previous one has finished. colorTheme is carSpeed cut
        // to a byte.
        if (effectMask <= 0) {
            effectMask = type;
            colorTheme = (byte) carSpeed;
            playSound(8, true);
        }
    }

//=============== GAUGES / EFFECTS / RESET ===============
public static final void drawEffect(Graphics g) {
        if (effectMask <= 0) {
            return;
        }
        int xL = 193 - carWidth;
        prepareDraw(g);
        g.setColor(16250647);
        int yu = offsetFor(colorTheme);
        if ((effectMask & 2) > 0) {
            drawBlocks(g, xL, yu, colorTheme, 2);
        }
        if ((effectMask & 1) > 0) {
            drawBlocks(g, xL, yu, -colorTheme, 2);
        }
        // It grows by 4 each frame until 40, e.g. a start of 20 runs five frames. Bit 2 draws on
        // the +col side and bit 1 on the -col side.
        colorTheme += 4;
        if (colorTheme >= 40) {
            effectMask = 0;
        }
    }

//=============== GAUGES / EFFECTS / RESET ===============
public static final void drawBlocks(Graphics g, int xL, int yu, int col, int s) {
        // The three squares sit at xL minus 1, 2 and 4 times yu on the vertical axis.
        g.fillRect(88 + col, xL - yu, s, s);
        g.fillRect(88 + col, xL - (yu << 1), s, s);
        g.fillRect(88 + col, xL - (yu << 2), s, s);
    }

//=============== GAME FLOW ===============
public static final void resetGame3() {
        painting = false;
        backImage = null;
        directGraphics = null;
        health = 0;
        menuCursor = -10;
        enemyX = -1;
        enemyKind = 4;
        exitRequested = false;
        effectsFrozen = false;
        bonusMode = false;
        needsRedraw2 = true;
        needsRedraw = true;
        clearState();
        clearBuffers();
        bufferImage = null;
        bufferGraphics = null;
        barImage = null;
        barImage2 = null;
        backGfx = null;
        gaugeSprites = null;
        imageBytes2 = null;
        laneX = null;
        laneY = null;
        frameXs = null;
        frameYs = null;
        laneSpeed = null;
        hazardX = null;
        byteTable = null;
        imageBytes = null;
        barPoints = null;
        data = null;
        levelDataB = null;
        activeScript = null;
        levelData = null;
        livesLeft = 3;
        // The low bit of gameMode picks which menu is rebuilt after everything is released.
        if ((gameMode & 1) == 0) {
            loadMenu(true);
        } else {
            refreshMenu(true);
        }
    }

    public static final void setupTrack() {
        if (gameMode == 1) {
            baseDamage = 1;
        } else {
            baseDamage = 0;
        }
        loadTrack();
        barPoints = new int[180];
        barPoints[0] = -1;
        barPoints[1] = -1;
        barPoints[89] = 176;
        barPoints[88] = 176;
        barPoints[90] = 45;
        barPoints[91] = 208;
        barPoints[179] = 45;
        barPoints[178] = 208;
        initTrack();
        refreshView(false);
    }

    public static final void startTimer(int seconds) {
        timerStart = System.currentTimeMillis();
        countdown = seconds;
    }

    public static final void updateRaceState() {
        if (healthPoints != 5 && healthPoints != 4) {
            if (nextEventLeft > 0) {
                checkSpawn(1);
            }
            switch (gameMode) {
            case 1:
                if (healthPoints == 0) {
                    if (countdown <= 0) {
                        healthPoints = 1;
                        spawnObject(0, 832, 270 + difficulty * 10, 1, 2);
                    }
                    break;
                }
                if (goalReached > 0) {
                    endRace(true);
                    goalReached = 0;
                }
                break;
            case 3:
                if (healthPoints == 0) {
                    if (countdown <= 0) {
                        healthPoints = 1;
                        spawnObject(0, 832, 320 + difficulty * 15, 0, 2);
                        // With the default difficulty of 1 this gives 90 seconds. Running out
                        // while healthPoints is 1 counts as a win.
                        startTimer(60 + 30 * difficulty);
                    }
                    break;
                }
                if (healthPoints == 1) {
                    if (countdown <= 0) {
                        endRace(true);
                        break;
                    }
                    // Reaching the goal sets countdown to -1, so the countdown <= 0 branch ends
                    // the race as won on the next call. nextEventLeft at Integer.MAX_VALUE keeps
                    // checkSpawn from firing again.
                    if (goalReached > 0) {
                        countdown = -1;
                        nextEventLeft = Integer.MAX_VALUE;
                        break;
                    }
                    if (countdown <= 5) {
                        nextEventLeft = Integer.MAX_VALUE;
                    }
                }
                break;
            case 5:
                if (healthPoints == 0) {
                    if (countdown <= 0) {
                        spawnObject(0, 832, 200, 1, 1);
                        healthPoints = 1;
                    }
                    break;
                }
                if (goalReached > 0) {
                    endRace(true);
                    goalReached = 0;
                }
                break;
            default:
                break;
            }
            return;
        }
        // In the end states 4 and 5, each message stays for 2 seconds. After the last one, a win
        // moves to 98 and a loss costs a life. Only the last life also drops the race buffers.
        if (countdown <= 0) {
            if (nextMessage()) {
                startTimer(2);
            } else if (healthPoints == 5) {
                healthPoints = 98;
                gameOver = true;
            } else if (healthPoints == 4) {
                livesLeft--;
                if (livesLeft > 0) {
                    refreshMenu(true);
                } else {
                    clearBuffers();
                    refreshMenu(false);
                }
                gameOver = true;
            }
        }
    }

    public static final void tickTimer() {
        if (countdown > 0) {
            long elapsed = System.currentTimeMillis() - timerStart;
            if (elapsed >= 1000L) {
                if (elapsed < 1500L) {
                    // A tick up to half a second late keeps the one-second cadence. A longer gap
                    // resyncs to now, so only one second is counted instead of a burst. Either way
                    // countdown drops by at most one per call.
                    timerStart += 1000L;
                } else {
                    timerStart = System.currentTimeMillis();
                }
                countdown--;
            }
        }
    }

    public static final void drawHud(Graphics g) {
        int showTime = 0;
        switch (gameMode) {
        case 1:
        case 5:
            break;
        case 3:
            if (healthPoints == 1) {
                showTime = 1;
            }
            break;
        default:
            g.drawString(Integer.toString(fuel >> 16), 0, 0, 0);
            break;
        }
        if (showTime != 0) {
            formatTime(countdown);
            digitStyle = 1;
            drawDigits(g, timeDigits, 88, 3, 1, 0);
            digitStyle = 0;
        }
        if (healthPoints <= 1 && health > 0) {
            drawBar(g, 2, 1, health, false);
        }
        if (healthPoints == 1 && opponentHealth > 0) {
            drawBar(g, 127, 1, opponentHealth, true);
        }
    }

    public static final void updatePlayer(int[] car) {
        // applyBraking() sits first in the && so it runs, and drains fuel, on every call. Swapping
        // the operands would skip the drain whenever the car is right of the line.
        if (applyBraking() && 193 - carWidth > car[3] >> 16) {
            endRace(false);
            car[5] = 0;
            car[15] = 0;
            return;
        }
        // car[5] never falls below 30<<16, even with an empty tank.
        car[5] = Math.max(fuel, 1966080);
        // car[6] eases toward playerPos - 88 by at most 5 per call.
        int diff = playerPos - 88 - car[6];
        if (diff > 0) {
            car[6] += Math.min(5, diff);
        } else if (diff < 0) {
            car[6] -= Math.min(5, -diff);
        }
    }

    // Returns true once the fuel has run out.
    public static final boolean applyBraking() {
        if (fuel <= 0) {
            return true;
        }
        // At or right of the reset value -2176, fuel drains 5<<16 per call but only while it is at
        // least 120<<16. From the starting 200 it takes 17 calls to settle at 115. Further left it
        // drains 10<<16 per call, so a full tank empties in 20 calls.
        if (cameraPos > -2177) {
            bonusScore = 1;
            if (fuel >= 7864320) {
                fuel -= 327680;
            }
        } else {
            bonusScore = 0;
            fuel -= 655360;
        }
        if (fuel <= 0) {
            fuel = 0;
            return true;
        }
        return false;
    }

    /**
     * Returns an even value from 0 to 10. For example, y = 121 gives 4 << 1 = 8, y = 81 gives 5 <<
     * 1 = 10, and anything above y = 81 is capped there too.
     */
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
        prepareDraw(g);
        g.setColor(fillColor);
        g.fillRoundRect(boxX - 6, boxY - 5, boxWidth + 12, boxHeight + 10, boxRadius, boxRadius);
        g.setColor(borderColor);
        g.drawRoundRect(boxX - 6 - 1, boxY - 5, boxWidth + 12 + 1, boxHeight + 10, boxRadius, boxRadius);
        int lineY = boxY;
        // Every line from firstLine on is drawn, 9 pixels apart, regardless of itemCount.
        for (int line = firstLine; line < levelData.length; line++) {
            drawText(g, levelData[line], 0, levelData[line].length, boxX + (boxWidth >> 1), lineY, 1, 0);
            lineY += 9;
        }
    }

    // Loads the next message of the active script; false when none is left.
    public static final boolean nextMessage() {
        if (activeScript.length > messageIndex) {
            boxHeight = 27;
            itemCount = 3;
            levelData = splitMessage((int) activeScript[messageIndex]);
            itemCount = Math.min(levelData.length, 3);
            // Between 1 and 3 lines, so even an empty message gets a 9-pixel box.
            itemCount = Math.max(1, itemCount);
            boxHeight = 9 * itemCount;
            messageIndex++;
            return true;
        }
        messagesDone = true;
        return false;
    }

    /**
     * The 4 or 5 set here is what updateRaceState reads to run the end-of-race messages. The first
     * message stays for 2 seconds.
     */
    public static final void endRace(boolean won) {
        stopSounds();
        messageIndex = 0;
        if (won) {
            healthPoints = 5;
            activeScript = data;
            playSound(3, false);
        } else {
            healthPoints = 4;
            activeScript = levelDataB;
            playSound(4, false);
        }
        boxVisible = false;
        showFrame = false;
        boxRadius = 10;
        nextMessage();
        startTimer(2);
        needsRedraw = true;
        messagesDone = true;
    }

    public static final void resetRace() {
        canSwitch = false;
        messagesDone = false;
        horizonY = 252;
        targetHorizonY = 252;
        scrollOffset = 0;
        scrollSpeed = 0;
        // This value sits exactly on the applyBraking threshold of -2177, so the car starts in the
        // slow-drain zone.
        cameraPos = -2176;
        leftHeld = false;
        rightHeld = false;
        turnAmount = 0;
        steerX = 0;
        trackPos = 0;
        trackSegment = 0;
        segmentPos = 0;
        travelled = 0;
        coinCount = 0;
        distance = 0;
        lastScroll = 0;
        hitCount2 = 0;
        bonusCount3 = 0;
        frameCount = 0;
        lastSpawnLeft = 0;
        lapTime = 0;
        done = true;
        // This is 200<<16 in the same 16.16 form as the other fuel values.
        fuel = 13107200;
        obstacles = new Vector();
        cars = new Vector();
        bonusScore = 0;
        attackDir = 0;
        health = 100;
        effectMask = 0;
        colorTheme = 0;
        crashStep = 0;
        lastCrash = 0;
        goalReached = 0;
        nextEventLeft = 0;
        updateMarkerIndex(1);
        resetPlayer();
        switch (gameMode) {
        case 1:
            spawnObject(1, 24, 0, -1, 0);
            startTimer(5);
            break;
        case 3:
            spawnObject(1, 24, 0, -1, 0);
            startTimer(5);
            break;
        case 5:
            spawnObject(1, 24, 0, -1, 0);
            startTimer(5);
            break;
        default:
            break;
        }
    }

    /**
     * After this, obstacles and cars stay null until resetRace builds new vectors, so checkHit
     * needs resetRace to run first.
     */
    public static final void clearBuffers() {
        trackData = null;
        trafficData = null;
        sceneryData = null;
        eventData = null;
        obstacles = null;
        cars = null;
    }

    public static final void checkSpawn(int kind) {
        if (kind == 1 && travelled >= nextEventLeft) {
            spawnObject(1, 24, randomRange(120, 180), -1, 0);
            // Each arming of nextEventLeft gives exactly one spawn, since updateRaceState calls
            // this only while it is above 0.
            nextEventLeft = 0;
        }
    }

    // Fills timeDigits as mm:ss, with glyph 14 as the separator.
    public static final void formatTime(int seconds) {
        // For example, 90 seconds fills the digits 0, 1, 14, 3, 0.
        int minutes = seconds / 60;
        int secs = seconds % 60;
        if (secs > 9) {
            timeDigits[4] = (byte) (secs % 10);
            timeDigits[3] = (byte) (secs / 10);
        } else {
            timeDigits[4] = (byte) secs;
            timeDigits[3] = 0;
        }
        timeDigits[2] = 14;
        if (minutes > 9) {
            timeDigits[1] = (byte) (minutes % 10);
            timeDigits[0] = (byte) (minutes / 10);
        } else {
            timeDigits[1] = (byte) minutes;
            timeDigits[0] = 0;
        }
    }

}
