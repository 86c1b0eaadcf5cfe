import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Values in 16.16 fixed point: 10, 6, 3 and 1.
     */
    public static final int[] zoomScales = {
        10 * 65536,
        6 * 65536,
        3 * 65536,
        1 * 65536
    };

    /**
     * MIDP key codes for 1, 3, 9, 7, 9, 7.
     */
    public static final int[] keySequence = {
        49, 51, 57, 55, 57, 55
    };

    public static Image spriteSheet;
    public static long lastKeyTime;
    public static RecordStore recordStore;
    public static int menuTop;
    public static int menuIndex = 0;
    public static int inputCount;
    public static Image splashImage;
    public static Image titleImage;
    public static Image bgImage;
    public static int gameState;
    public static int pendingState;
    public static Player[] players = new Player[10];
    public static final short[] clipBounds = {
        0, 0, 176, 208,
        0, 0, 192, 224,
        12, 190, 163, 199,
        0, 168, 176, 196
    };
    public static boolean redrawPending = true;
    public static boolean optionsPending = true;
    private static boolean keyBusy;
    public static byte baseAdvance;
    private static final int[] initialSettings = {31, 1, 0};
    public static byte[] resourceBytes;
    public static short[] shortData;
    public static DirectGraphics directGraphics;
    public static byte[] levelData;
    public static byte[] levelFlags;
    public static byte[] levelTypes;
    public static byte[] auxData;
    public static int section = 0;
    public static int phase;
    public static int stepCount;
    public static int animStep;
    public static int stateTimer;
    public static int scaleIndex;
    public static int bonusTimer;
    public static boolean isDragging;
    public static byte modeFlag;
    public static int[] highScores;
    public static int loadProgress;
    public static boolean isKeyLocked;
    public static DirectGraphics screenGraphics;
    public static int[] colorTable;
    public static short[] mapTiles;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffset;
    public static int[] tileOffsets;
    public static int[] tileCounts;
    public static short[] tileSprites;
    public static Vector pendingSounds;
    public static int loopCount;
    public static int[] scoreTable;
    public static int bonusCount;
    public static int maxScore;
    public static boolean isGameOver;
    public static int activeCount;
    public static int spawnCount;
    public static int yOrigin;
    public static int pauseFrames;
    public static boolean isMuted;
    public static int hazardCount;
    public static boolean isPlayerDead;
    public static int deathCount;
    public static int lives;
    public static int boxHeight;
    public static int panelX;
    public static int panelY;
    public static int unitCount;
    public static boolean effectsFrozen;
    public static boolean isResetRequested;
    public static long startTime;
    public static int tickCount;
    public static int rowCount;
    public static int bufferOffset;
    public static int stepIndex;
    public static int selectedLevel;
    public static int retryCount;
    public static int rangeMax;
    public static int pageCount;
    public static int pageStart;
    public static int tilesetIndex;
    public static short[] tileIds;
    public static byte[] tileIndices;
    public static byte[] tileOrder;
    public static boolean isAnimationDone;
    public static Image menuBackground;
    public static Graphics backGraphics;
    public static Image logoImage;
    public static Image buttonImage;
    public static Graphics overlayGraphics;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static boolean loading;
    public static int bulletCount;
    public static int enemyCount;
    public static int itemCount;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridOffset;
    public static int moveSpeed;
    public static int jumpHeight;
    public static int fallSpeed;
    public static boolean isJumping;
    public static boolean isFalling;
    public static int landingY;
    public static byte[][] textLines;
    public static byte[][] textLineData;
    public static int savedWidth;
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
    public static short[] soundIds;
    public static short[] soundOffsets;
    public static byte[] soundData;
    public static int lastOption;
    public static Image iconImage;
    private static int lockCount;
    private static int lockIndex;
    private static int ringStart;
    public static int widgetCount;
    public static int widgetIndex;
    public static int widgetState;

    public static final void paintScene(Graphics g) {
        if (section == 0) {
            // Scanning restarts one entry before last frame's first visible tile, so a small
            // scroll back finds it again. Shapes ending more than 40 px left of the screen move
            // the start forward.
            int first = loopCount < 1 ? 0 : loopCount - 1;
            loopCount = first;
            for (int i = first; i < mapTiles.length; i++) {
                int tx = mapTiles[i] * 16 - lockCount;
                if (tx + 16 + 40 < 0) {
                    loopCount = i + 1;
                } else {
                    if (tx - 40 > 176) {
                        break;
                    }
                    // highScores holds four x values, then four y values. The y values come from
                    // initLevel (59) and resetGame (panelY - 1), giving a shape 12 px wide at the
                    // top and 96 px at the bottom.
                    highScores[0] = tx + 2;
                    highScores[1] = tx - 40;
                    highScores[2] = tx + 16 + 40;
                    highScores[3] = tx + 16 - 2;
                    prepareCanvas(g);
                    directGraphics.fillPolygon(highScores, 0, highScores, 4, 4, 1157431042);
                    // The upper half of colorTable receives 97 x values one pixel apart, drawn
                    // against the y values in its lower half, so half must be at least 97.
                    int half = colorTable.length >> 1;
                    for (int j = 0; j <= 96; j++) {
                        colorTable[half + j] = tx - 40 + j;
                    }
                    directGraphics.fillPolygon(colorTable, half, colorTable, 0, half, 1157431042);
                }
            }
            if (tilesetIndex >= 3) {
                drawIcon(g, 172, 150, 14, 0, 0);
            }
            if (tilesetIndex >= 5) {
                drawIcon(g, 174, 150 - 25, 14, 0, 0);
            }
            if (tilesetIndex >= (tileIds.length >> 1)) {
                drawIcon(g, 173, 150 - 25 - 16, 14, 0, 0);
            }
        } else if (section == 6) {
            // The decoration repeats every 18 columns at column 12 of each run and is drawn while
            // the scroll is in the run's first 14 columns.
            int column = lockCount / 16;
            int cycle = column % 18;
            if (cycle <= 13 && cycle + 12 >= 12) {
                drawDecoration(g, 177, (column + 12 - cycle) * 16 - lockCount, 162, 0, 4);
            }
        }
        drawBar(g, 31, 5, pauseFrames, false);
        if (stepIndex > 0 && deathCount != 1) {
            drawBar(g, 127, 5, stepIndex, true);
        }
        drawIcon(g, 175 + deathCount, 2, 2, 0, 0);
    }
    
    public static final void paintGoal(Graphics g) {
        if (section == 6 && tilesetIndex >= 18 && widgetState - lockCount <= 27) {
            drawIcon(g, 250, widgetState - lockCount + 176 - 27, panelY - 47, 0, 0);
        }
    }
    
    public static final void paintEnemies(Graphics g) {
        if (section == 6) {
            // Items are drawn 282 px left of their stored x, and only while they can overlap the
            // 176-pixel screen.
            if (mapHeight > 0 && mapHeight >= lockCount && mapHeight - 282 <= lockCount + 176) {
                drawItem(g, 110, mapHeight - lockCount - 282, 209, 0);
            }
            // tileOffsets holds two entries of three values. The first is x, and the high bits of
            // the second pick the frame.
            for (int i = 0; i < 6; i += 3) {
                int ex = tileOffsets[i + 0];
                if (ex >= lockCount && ex - 282 <= lockCount + 176) {
                    drawItem(g, 110, ex - lockCount - 282, 211 + (tileOffsets[i + 1] >> 8), 0);
                }
            }
        } else if (section > 0) {
            paintHazards(g);
        }
    }
    
    public static final void drawBar(Graphics g, int bx, int by, int pct, boolean toRight) {
        // Maps 0–100 onto the 45-pixel bar, adding 0.55 before truncating: 50 gives 23 and 100
        // gives 45.
        int barWidth = (45 * pct + 55) / 100; 
        // A right-aligned bar grows leftward from the right end.
        int offsetX = toRight ? bx + 1 + (45 - barWidth) : bx + 1;
        prepareCanvas(g); 
        g.setColor(0xFF0007);
        g.fillRect(offsetX, by + 1, barWidth, 4);
        // The outline is white on even sections and black on odd ones.
        int color = (section & 1) == 0 ? 0xFFFFFF : 0x000000;
        g.setColor(color);
        g.drawLine(bx, by + 1, bx, by + 4);
        g.drawLine(bx + 45 + 1, by + 1, bx + 45 + 1, by + 4);
        g.drawLine(bx + 1, by, bx + 45, by);
        g.drawLine(bx + 1, by + 4 + 1, bx + 45, by + 4 + 1);
    }
    
    public static final void initLevel() {
        showLoading(true);
        loadCommonData(); 
        loadLevelResources();

        switch (section) {
            case 0:
                highScores = new int[8];
                highScores[4] = 59;
                highScores[7] = 59;
                break;
            default:
                break;
        }
        tileSprites = new short[6];
    }
    
    public static final boolean prepareMenu() {
        loading = true;
        // Other phases return false, yet loading stays set.
        if(phase != 4 && phase != 5) return false;
        // The box style defaults are applied only on the first page.
        if(pageCount == 0) {
            gridWidth = 22;
            moveSpeed = 0xd76e2e;
            jumpHeight = 0x8a3400;
            fallSpeed = 0x9d7c69;
            isJumping = false;
            isFalling = false;
            landingY = 10;
        }
        itemCount = 4;
        boolean b = loadNextLine();
        itemCount = textLines.length;
        enemyCount = 9 * itemCount;
        // Lines are 9 px apart and gridHeight centres the box. Example: 3 lines give 27, so 62 -
        // 13 = 49.
        gridHeight = 52 - (enemyCount>>1) + 10;
        isFalling = false;
        return b;
    }
    
    public static final void startNormalMode() {
            playSound(4, false);
            resetActions(0);
            // levelTypes shares the array rather than copying it.
            levelTypes = levelFlags;
            // phase must be set before prepareMenu, which ignores other phases.
            phase = 4;
            pageCount = 0;
            prepareMenu();
    }
    
    public static final void startHardMode() {
            levelTypes = levelData;
            phase = 5;
            pageCount = 0;
            resetActions(0);
            playSound(3, false);
            prepareMenu();
    }

    public static final void loadMenu(boolean reset) {
        bulletCount = 158;
        enemyCount = 171;
        itemCount = 19;
        gridWidth = 5;
        gridHeight = 14;
        gridOffset = 25;
        moveSpeed = 0x3569ac;
        jumpHeight = 0x000000;
        fallSpeed = 0xa8aaac;
        isJumping = true;
        isFalling = true;
        landingY = 0;
        menuBackground = null; 
        backGraphics = null; 
        menuBackground = Image.createImage(176, 208);
        backGraphics = menuBackground.getGraphics();

        // enemyCount must already hold the frame height, since drawEdges reads it too.
        logoImage = Image.createImage(7, enemyCount);
        drawEdges(logoImage.getGraphics());
        if(reset) {
            textLines = loadLines(14+section);
            // A single empty line means the resource has no text.
            if (textLines.length == 1 && textLines[0].length == 0) {
                phase = 90;
            } else {
                // 352 >> 1 is 176, the screen width.
                if(shakeOffsetY <= 0) bulletCount = 352>>1;
                phase = 100;
            }
        } else {
            textLines = loadLines(1);
        }
        redrawPending = true;
    }

    public static final void drawEdges(Graphics g) {
        g.setColor(moveSpeed);
        g.fillRect(0, 0, 7, enemyCount);
        g.setColor(jumpHeight);
        g.drawLine(0, 6, 6, 6);
        g.drawLine(0, enemyCount - 6 - 1, 6, enemyCount - 6 - 1);
        // The top cap comes from the 7×6 area at x 7 of titleImage, and the bottom cap from the
        // area at x 0.
        g.setClip(0, 0, 7, 6);
        g.drawImage(titleImage, -7, 0, 0);
        g.setClip(0, enemyCount - 6, 7, 6);
        g.drawImage(titleImage, 0, enemyCount - 6, 0);
    }

    public static final void resetPanel() {
        bulletCount = 155;
        enemyCount = 27;
        itemCount = 3;
        moveSpeed = 0xc3702d;
        jumpHeight = 0x000000;
        fallSpeed = 0xa8aaac;
        isFalling = false;
        landingY = 4;
        isJumping = false;
        menuBackground = null; 
        backGraphics = null; 
        logoImage = null;
    }

    public static final void setPanelSmall() {
        bulletCount = 155;
        enemyCount = 27;
        itemCount = 3;
        gridWidth = 10;
        gridHeight = 12;
        gridOffset = 0;
        isJumping = false;
    }
    
    public static final void resetGame() {
        isAnimationDone = false;
        loading = false;
        isGameOver = false;
        mapOffset = 0;
        mapWidth = 0;
        loopCount = 0;
        bonusCount = 0;
        maxScore = 0;
        isDragging = true;
        tilesetIndex = 0;
        rangeMax = 0;
        selectedLevel = 0;
        lives = 0;
        isPlayerDead = false;
        bonusTimer = 0;
        boxHeight = 0;
        spawnCount = -20;
        tickCount = 0;
        retryCount = 0;
        rowCount = 10000;
        stepIndex = 0;
        bufferOffset = 4;
        phase = 0;
        animStep = 0;
        // damageTable has four entries, so section must stay below 8. Section 2 gives panelY 208 -
        // 39 = 169, and yOrigin holds it with 8 fraction bits.
        panelY = 208 - damageTable[section >> 1];
        yOrigin = panelY << 8;
        // Only sections 0 and 4 skip obstacles. They get 4095 as the scroll limit that
        // updateScroll clamps lockCount to.
        deathCount = (section != 0 && section != 4) ? 1 : 0;
        if(deathCount == 1) {
            buildObstacles();
        } else {
            widgetState = 4095;
        }
        buildItems();
        tileCounts = new int[9];
        pageCount = 0;
        pageStart = 0;
        switch(section) {
        case 0:
            // highScores exists only once initLevel has run for section 0. tileSprites also comes
            // from initLevel.
            highScores[5] = panelY - 1;
            highScores[6] = panelY - 1;
            break;
        case 6:
            tileOffsets = new int[6];
            // The first item starts two screens to the right, plus a random part of another
            // screen.
            tileOffsets[0] = 2*176 + randomInRange(0, 176);
            tileOffsets[3] = widgetState - 176 - 88 * randomInRange(0, 8);
            break;
        default:
            break;
        }
        for(int i=0; i<6; i+=2) {
            tileSprites[i] = 6666;
        }
        resetGame2();
    }

    public static final void releaseImages() {
        spriteSheet = null;
        screenGraphics = null;
        tileOffsets = null;
        scoreTable = null;
        colorTable = null;
        tileOrder = null;
        highScores = null;
        mapTiles = null;
        buttonImage = null;
        overlayGraphics = null;
        tileSprites = null;
        iconImage = null;
        soundData = null;
        soundOffsets = null;
        soundIds = null;
        damageOffsets = null;
        pendingSounds = null;
        tileCounts = null;
        tileIndices = null;
        tileIds = null;
    }
    
    public static final void drawPausePanel(Graphics g) {
        prepareCanvas(g);
        g.setColor(0x1258cc);
        // The box is centred on x 88 with 10 px padding each side. Example: text 60 wide gives tw
        // 40, so the box is 80 wide at x 48.
        int tw = (measureText(43) >> 1) + 10;
        g.fillRoundRect(88 - tw, 89, tw << 1, 30, 8, 8);
        g.setColor(0x000000);
        g.drawRoundRect(88 - tw - 1, 89, (tw << 1) + 1, 30, 8, 8);
        drawLabel(g, 43, 88, 104, 5, 0);
    }

    public static final void switchState(boolean pause) {
        // Each field saved here is restored in the other branch, so both lists must change
        // together. Keys stay locked during the swap.
        if (pause) {
            isKeyLocked = true;
            buttonImage = null;
            overlayGraphics = null;
            screenGraphics = null;
            textLineData = textLines;
            savedWidth = gridWidth;
            columnIndex = gridHeight;
            sceneIndex = landingY;
            sceneCount = enemyCount;
            cellIndex = bulletCount;
            cellCount = shakeOffsetX;
            resetLayout();
            pendingState = 8;
            menuTop = 22;
            if (!isResetRequested) effectsFrozen = true;
        } else {
            isKeyLocked = true;
            resetLayout();
            // Odd sections return to the panel style. Even sections rebuild the scrolling buffer.
            if ((section & 1) != 0) resetPanel();else{releaseImages2();createBuffers();}
            textLines = textLineData;
            gridWidth = savedWidth;
            gridHeight = columnIndex;
            landingY = sceneIndex;
            enemyCount = sceneCount;
            bulletCount = cellIndex;
            shakeOffsetX = cellCount;
            if(textLines!=null)itemCount = textLines.length;
            gameState = 10;
            // phase is restored from stepCount, which this method does not save.
            phase = stepCount;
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
            // Centres up to 21 lines 9 px apart. Example: 5 lines start at 11 + 72 = 83.
            int y = 11 + (9*(21-textLines.length)>>1);
            for(int i=0; i<textLines.length; i++) {
                drawSprite(g, textLines[i], y);
                y+=9;
            }
            redrawPending = false;
            isAnimationDone = true;
        }
    }

    public static final void refreshMenu(boolean menu1) {
        redrawPending = true;
        bulletCount = 352>>1;
        int res;
        if(menu1) {
            res = 14+section;
        } else if(section>6 && loadProgress>0) {
            if(phase == 79) {
                res = 47;
            } else {
                res = 61;
            }
        } else {
            res = 1;
        }
        textLines = loadLines(res);
        if(menu1) {
            if (textLines.length == 1 && textLines[0].length == 0) {
                phase = 90;
            } else {
                phase = 100;
            }
        } else {
            resetProgress();
            if(section>6 && loadProgress>0) {
                if(phase == 79) {
                    phase = 78;
                } else {
                    phase = 79;
                }
            } else {
                phase = 80;
            }
        }
    }

    public static final void drawCounters(Graphics g, short a, short b) {
        // An id of zero or below draws nothing.
        if (a > 0) {
            drawLabel(g, a, 3, 198, 0, 0);
        }
        if (b > 0) {
            drawLabel(g, b, 172, 198, 2, 0);
        }
    }

    public static final void createBuffers() {
        // 192×224 holds 12×14 tiles of 16 px, one column wider than the screen.
        buttonImage = Image.createImage(192, 224);
        overlayGraphics = buttonImage.getGraphics();
        screenGraphics = DirectUtils.getDirectGraphics(overlayGraphics);
        if(isMuted) mapWidth = 0;else mapWidth = mapTiles.length - 3;
        drawTileRow();
    }
    
    private static final void drawTileRow() {
        // A full redraw puts the ring start at slot 0 and the tile cursor at the first block.
        ringStart = 0; 
        stageCount = 0;
        totalScore = 0;
        bestScore = 0;
        hitPoints = 0;
        damageTaken = 0;
        int row = (lockCount / 16);
        for(int i=0; i<12; i++) {
            int offx = i * 16;
            scrollTiles(row + i, true);
            for(int j=0; j<14; j++) {
                int offy = j * 16;
                overlayGraphics.setClip(offx, offy, 16, 16);
                // damageOffsets keeps each block's tiles row by row, with blocks in id order. A
                // tile therefore sits at hitPoints (the block start) + column in block + row ×
                // block width. Example: with widths 3 then 5, block 1 starts at 14×3 = 42, so
                // column 2 of row 4 is 42 + 2 + 4×5 = 64.
                byte u = damageOffsets[hitPoints + damageTaken + j * soundIds[stageCount]];
                // The first lastOption entries of soundOffsets are each tile's source x, and the
                // entries after them are its source y. With the 16×16 clip, only that tile of
                // iconImage lands in the cell.
                overlayGraphics.drawImage(iconImage, offx - soundOffsets[u], offy - soundOffsets[lastOption + u], 0);
            }
            paintMarkers(overlayGraphics, row + i, offx);
        }
    }

    // Locates the tile block holding the given column, walking forward or backward from the current one
    public static final void scrollTiles(int row, boolean forward) {
        // A column splits into a bank of widgetCount columns and a position inside it. soundData
        // lists, in order, the block ids laid across one bank.
        int bank = row / widgetCount;
        int step = row % widgetCount;
        if(widgetIndex != bank) {
            // On entering another bank, the cursor goes to its first block when moving ahead. When
            // moving back it goes to its last block, with bestScore set to that block's starting
            // column.
            if(widgetIndex < bank) {
                stageCount = 0;
                totalScore = 0;
                bestScore = 0;
                hitPoints = 0;
            } else {
                stageCount = soundData[soundData.length - 1];
                totalScore = soundData.length - 1;
                bestScore = widgetCount - soundIds[soundData[totalScore]];
                hitPoints = 0;
                for(int i=0; i<stageCount; i++) {
                    hitPoints += soundIds[i];
                }
                // Every column holds 14 tiles, so a block's tile offset is 14 times the summed
                // widths of all blocks with a smaller id.
                hitPoints *= 14;
            }
            widgetIndex = bank;
        }
        int t0 = stageCount;
        if(forward) {
            for(int i=totalScore; i<soundData.length; i++) {
                bestScore += soundIds[soundData[i]];
                // bestScore is the running end column. Once it passes step, it is rewound to the
                // block's start, and damageTaken becomes the column inside that block.
                if(step < bestScore) {
                    stageCount = soundData[i];
                    bestScore -= soundIds[stageCount];
                    damageTaken = step - bestScore;
                    totalScore = i;
                    break;
                }
            }
        } else {
            // bestScore holds the current block's start. Adding its width first lets the loop
            // subtract each width in turn and test the start of every earlier block.
            bestScore += soundIds[soundData[totalScore]]; 
            for(int i=totalScore; i>=0; i--) {
                bestScore -= soundIds[soundData[i]];
                if(step >= bestScore) {
                    stageCount = soundData[i];
                    damageTaken = step - bestScore;
                    totalScore = i;
                    break;
                }
            }
        }
        // Only the widths between the old and new block ids are added or removed, rather than
        // summing again from zero.
        if(t0 != stageCount) {
            int sum = 0;
            if(t0 < stageCount) {
                for(int i=t0; i<stageCount; i++) {
                    sum += soundIds[i];
                }
            } else {
                for(int i=t0-1; i>=stageCount; i--) {
                    sum -= soundIds[i];
                }
            }
            hitPoints += sum*14;
        }
    }

    public static final void updateScroll() {
        // lives carries 5 fraction bits here.
        if(deathCount == 1) unitCount = lives>>5;
        if(unitCount > 0) {
            // Until spawnCount reaches 58, motion moves it instead of scrolling.
            if(spawnCount < 58) {
                spawnCount += unitCount; 
            } else {
                lockCount += unitCount;
                rowCount -= unitCount;
            }
            // lockCount stays within 0..widgetState, and the overshoot moves into spawnCount and
            // rowCount.
            if(lockCount > widgetState) {
                spawnCount += lockCount - widgetState;
                rowCount += lockCount - widgetState;
                lockCount = widgetState;
                unitCount -= lockCount - widgetState;
            }
        } else if(unitCount < 0) {
            lockCount += unitCount;
            rowCount -= unitCount;
            if(lockCount < 0) {
                spawnCount += lockCount;
                rowCount += lockCount;	
                lockCount = 0;
                unitCount -= lockCount;
            }
        }
        // spawnCount eases toward 58 or 117 by at most 2 px per call. panelX moves the opposite
        // way so it keeps its world position.
        int half = isMuted ? 58 : 117;
        if(spawnCount > half) {
            int d = 2;
            d = Math.min(d, spawnCount - half);
            d = Math.min(d, widgetState - lockCount);
            lockCount += d;
            unitCount += d;
            spawnCount -= d;
            panelX -= d;
            rowCount -= d;
            unitCount += d;
            if(tickCount == -1){
                rowCount -= d;
            }
        } else if(spawnCount < half) {
            if(lockCount > 0) {
                int d = 2;
                d = Math.min(d, lockCount);
                lockCount -= d;
                unitCount -= d;
                spawnCount += d;
                panelX += d;
                rowCount += d;
                unitCount -= d;
            }
        }
    }

    public static final void drawScene(Graphics g) {
        int row = lockCount / 16;
        // The background buffer is a ring of 12 columns; redraw only the column that scrolled in
        if(row != lockIndex) {
            int index, clip_x;
            boolean forward;
            // Moving back, the slot before the ring start takes the new leftmost column. Moving
            // ahead, column row + 11 fills the slot that just left the screen, and the ring start
            // steps past it. Only one column is repainted per call, so row should change by at
            // most one between calls.
            if(row < lockIndex) {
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
                overlayGraphics.setClip(clip_x, offy, 16, 16);
                byte u = damageOffsets[hitPoints + damageTaken + j * soundIds[stageCount]];
                overlayGraphics.drawImage(iconImage, clip_x - soundOffsets[u], offy - soundOffsets[lastOption + u], 0);
            }
            paintMarkers(overlayGraphics, index, clip_x);
            lockIndex = row;
        }
        // The buffer is drawn twice, 192 px apart, so the ring wraps on screen. Example: lockCount
        // 37 and ringStart 3 give shift 5 + 48 = 53, with copies at x -53 and 139. The y of -16
        // hides the top tile row of the 224-pixel buffer.
        int shift = lockCount % 16;
        shift += ringStart *16;
        prepareCanvas(g); 
        g.drawImage(buttonImage, -shift, -16, 0);
        g.drawImage(buttonImage, 192 - shift, -16, 0);
        // tileCounts holds three effects, each as x, sprite id and frames left.
        for(int i=0; i<9; i+=3) {
            int x = tileCounts[i];
            if(x > 0) {
                if(tileCounts[i + 2] <= 0) {
                    tileCounts[i] = 0;
                    return;
                }
                if(x + 25 >= lockCount) {
                    int flash = 1;
                    // In its last 24 frames an effect blinks, hidden on every other run of 4
                    // frames.
                    if(tileCounts[i + 2] < 24) {
                        if(((int)(tileCounts[i + 2] / 4) & 1) == 0) {
                            flash = 0;
                        }
                    }
                    if(flash != 0) drawItem(g, tileCounts[i + 1], x - lockCount, panelY, 0);
                }
                if(!effectsFrozen)
                    tileCounts[i + 2]--;
            }
        }
    }
    
    public static final void addEffect(int offx, int eff_id) {
        // Shifts the two newer effects down and drops the oldest, so the newest always takes the
        // last slot with 60 frames to live.
        for(int i=3; i<9; i++) {
            tileCounts[i - 3] = tileCounts[i];
        }
        tileCounts[6] = offx;
        tileCounts[7] = eff_id;
        tileCounts[8] = 60;
    }
}
