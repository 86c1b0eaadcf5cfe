import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The values are 10, 6, 3 and 1 shifted left by 16.
     */
    public static final int[] integerScaleTable = {655360, 393216, 196608, 65536};
    public static final int[] integerStepTable = {49, 51, 57, 55, 57, 55};
    public static Image levelBgImage;
    // time of the last sound request
    public static long startTime;
    public static int difficulty = 1;
    public static RecordStore recordStore;
    public static int animFrames;
    public static int screenMode;
    public static int frameCounter2 = 0;
    public static int bonusBase;
    public static int scrollDirection;
    public static int frameCount;
    public static Image bgImage2;
    public static Image logoImage;
    public static Image bgImage;
    // selected option
    public static int cursorIndex;
    public static int lastOptionDisplayed;
    public static int counter;
    public static boolean soundOn = true;
    public static Player[] midiPlayers = new Player[10];
    public static Sound[] sampledSounds = new Sound[10];
    public static int currentSoundIndex = -1;
    // true: .amr sample played through Sound, false: .mid played through a Player
    public static boolean[] soundIsSampled = {false, true, true, false, false, true, true, true, true, false};
    // byte sizes of the .amr samples
    public static short[] enemyXs = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 0};
    public static GameCanvas gameInstance;
    public static short[][] animData;
    public static Image[] images = new Image[2];
    public static boolean needsRedraw2 = true;
    public static boolean redrawOptions = true;
    public static boolean selectionChanged;
    // text bytes: -2 ends a line, -1 marks a possible line break
    public static byte[] audioBuf;
    public static byte[] levelSectionA;
    public static byte[] levelSectionB;
    public static byte[] configA;
    public static byte[] configB;
    public static byte[] configTail;
    public static int levelIndex = 0;
    public static int gameState;
    public static byte[] configC;
    public static int tickTimer;
    public static int subState;
    public static boolean waiting;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollStep;
    public static boolean dirtyScreen;
    public static int[] startPoints;
    public static short[] pathData;
    public static boolean effectsFrozen;
    public static boolean gameStarted;
    public static boolean backgroundLoaded;
    public static short[] trailingValues;
    public static byte[] levelFlags;
    public static byte[] prefixBytes;
    public static Image textImage;
    public static Graphics textGraphics;
    public static Image scrollBarImage;
    public static int bgBlue;
    public static int bgGreen;
    public static int bonusCount2;
    public static int textAreaHeight;
    public static int bottomBgDecoy;
    public static int textLeft;
    public static int textTop;
    public static int textPause;
    public static int textColor;
    public static int textShade;
    public static int highlightColor;
    public static boolean textVisible;
    public static boolean textChanged;
    public static int textScroll;
    public static byte[][] textLines;
    public static int auxIndex;
    public static byte[] levelBlock;
    public static short[] segmentLengths;
    public static short[] levelPoints;
    public static byte[] segmentOrder;
    public static int pointCount;
    public static Image titleImage;
    public static int totalLength;

    // wraps the text bytes between p1 and length into lines that fit the text area
    public static final byte[][] splitPreset(short p1, short length) {
        // A line may be at most bonusCount2 - 2 wide, which is 156 after initTextView. p2 marks
        // the start of the current line and p3 the last -1 break point seen.
        int v9 = bonusCount2 - 2;
        int i = p1, p2 = p1, p3 = p1, pointCount = 0;
        // Room for one line per 5 bytes plus 100, so 500 bytes of text allow 200 lines.
        byte[][] pointArray = new byte[((length - p1) / 5) + 100][];

        for (; i < length; i++) {
            if (audioBuf[i] == -2) {
                // When a line end overflows, the text is cut at the last break point and the
                // remainder becomes a line of its own.
                if (countUnits(audioBuf, p2, i) > v9) {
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
            if (audioBuf[i] == -1) {
                // Overflow at a break point closes the line at the previous break point and starts
                // the next line after it.
                if (countUnits(audioBuf, p2, i) > v9) {
                    byte[] pointArray4 = copyBytes(p2, p3 - p2);
                    pointArray[pointCount++] = pointArray4;
                    p2 = p3 + 1;
                }
                p3 = i;
            }
        }

        // Text after the last -2 is wrapped the same way.
        if (countUnits(audioBuf, p2, i) > v9) {
            byte[] pointArray5 = copyBytes(p2, p3 - p2);
            pointArray[pointCount++] = pointArray5;
            pointArray[pointCount++] = copyBytes(p3 + 1, i - (p3 + 1));
        } else {
            byte[] pointArray6 = copyBytes(p2, i - p2);
            pointArray[pointCount++] = pointArray6;
        }

        byte[][] pointArray7 = new byte[pointCount][];
        System.arraycopy(pointArray, 0, pointArray7, 0, pointCount);

        // bgGreen counts the lines beyond the first bottomBgDecoy (19 after initTextView), so 25
        // lines give 6. bgBlue restarts at 0.
        if (pointCount <= bottomBgDecoy) bgGreen = 0;
        else bgGreen = pointCount - bottomBgDecoy;
        bgBlue = 0;

        return pointArray7;
    }

    public static final byte[] copyBytes(int a, int size) {
        byte[] buff = new byte[size];
        System.arraycopy(audioBuf, a, buff, 0, size);
        return buff;
    }

    public static final void loadConfig() {
        DataInputStream stream = openRecordStore("cd");
        try {
            // Three byte arrays, each preceded by a one-byte length, then 6 fixed bytes. A read
            // error is swallowed and leaves the later fields as they were.
            configA = readBytes(stream, stream.readByte());
            configB = readBytes(stream, stream.readByte());
            configC = readBytes(stream, stream.readByte());
            configTail = new byte[6];
            stream.read(configTail);
        } catch (Exception e1) {}
    }

    public static final void loadCharacterMenu() {
        animData = (short[][]) null;
        animData = new short[22][];
        try {
            if (levelIndex <= 6) {
                DataInputStream stream = openRecordStore("wl");
                stream.skip(levelIndex);
                byte idsStart = stream.readByte();
                byte idsEnd = stream.readByte();
                byte nextStart;
                if (levelIndex != 6) {
                    // The "wl" header is an 8-byte offset table. After reading entries levelIndex
                    // and levelIndex + 1, this skip lands on byte 7, which marks where the id
                    // lists end and the section data begins. Level 6 has no following entry, so
                    // its id end serves as that start.
                    stream.skip(7 - levelIndex - 2);
                    nextStart = stream.readByte();
                } else {
                    nextStart = idsEnd;
                }
                // Header offsets count from the end of the 8-byte table, so skipping idsStart
                // reaches this level's image ids.
                stream.skip(idsStart);
                byte[] imageIds = readBytes(stream, idsEnd - idsStart);
                stream.skip(nextStart - idsEnd);
                // The second table is 15 bytes: 2 per level plus one end byte. Entries 2L, 2L+1
                // and 2L+2 bound sections A and B of level L, and the skip below always consumes
                // the rest of the table.
                int pairOffset = levelIndex << 1;
                if (pairOffset > 0) {
                    stream.skip(pairOffset);
                }
                byte sectionStart = stream.readByte();
                byte sectionMiddle = stream.readByte();
                byte sectionEnd = stream.readByte();
                stream.skip(15 - pairOffset - 3);
                // Level 0's sections start right after the table, so no skip is taken there.
                if (pairOffset > 0) {
                    stream.skip(sectionStart);
                }
                levelSectionA = readBytes(stream, sectionMiddle - sectionStart);
                levelSectionB = readBytes(stream, sectionEnd - sectionMiddle);
                stream.close();
                DataInputStream imageStream = openRecordStore("p1");
                int[] offsets = readOffsetTable(imageStream);
                int current = 0;
                // Image ids must ascend. current is the next unread entry of "p1", so skipping
                // offsets[id] - offsets[current] lands exactly on the wanted entry; an id lower
                // than current would read the wrong data.
                for (int i = 0; i < imageIds.length; i++) {
                    if (imageIds[i] > current) {
                        imageStream.skip(offsets[imageIds[i]] - offsets[current]);
                    }
                    current = imageIds[i];
                    System.out.print(new StringBuffer().append(current).append(" ").toString());
                    // On level 6, entry 8 becomes the background instead of animation data.
                    if (levelIndex == 6 && current == 8) {
                        levelBgImage = readImage(imageStream, offsets[current], offsets[current + 1]);
                    } else {
                        animData[current] = loadLevelImage(imageStream);
                    }
                    current++;
                }
                imageStream.close();
            }
            // Odd levels also read "p2". Entries 0 and 1 go to animData[2] and animData[1] in
            // stream order, then entry 2 becomes the background.
            if ((levelIndex & 1) != 0) {
                DataInputStream stream = openRecordStore("p2");
                int[] offsets = readOffsetTable(stream);
                if (levelIndex <= 6) {
                    animData[2] = loadLevelImage(stream);
                    animData[1] = loadLevelImage(stream);
                    levelBgImage = readImage(stream, offsets[2], offsets[3]);
                } else {
                    stream.skip(offsets[3]);
                    levelBgImage = readImage(stream, offsets[3], offsets[4]);
                }
                stream.close();
            }
        } catch (Exception e1) {
            System.out.println("LOAD COMMON DATA ERROR");
            e1.printStackTrace();
        }
    }

    /**
     * Skips a leading int, then reads count + 1 offsets, so entry i spans offsets[i] to
     * offsets[i+1]. The stream is left at the first data byte, which is why callers skip
     * offsets[i] - offsets[0].
     */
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
        // Levels fall into three groups: 0 and 1 into 0, 2 to 4 into 1, 5 and 6 into 2. The group
        // picks the title image and which of the three blocks in "d" is parsed.
        int pairIndex = levelIndex >> 1;
        int group;
        if (levelIndex == 4) {
            group = 1;
        } else if (levelIndex == 6) {
            group = 2;
        } else {
            group = pairIndex;
        }
        try {
            DataInputStream stream = openRecordStore("t");
            int[] offsets = readOffsetTable(stream);
            stream.skip(offsets[group] - offsets[0]);
            titleImage = readImage(stream, offsets[group], offsets[group + 1]);
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            DataInputStream stream = openRecordStore("d");
            prefixBytes = new byte[stream.readByte()];
            stream.read(prefixBytes);
            for (int i = 0; i < 3; i++) {
                short blockSize = stream.readShort();
                // Every block is prefixed with its size, so blocks of other groups are skipped
                // whole.
                if (group == i) {
                    pointCount = stream.readByte();
                    levelPoints = new short[pointCount << 1];
                    for (int j = 0; j < levelPoints.length; j++) {
                        levelPoints[j] = stream.readShort();
                    }
                    segmentOrder = new byte[stream.readByte()];
                    stream.read(segmentOrder);
                    byte segmentCount = stream.readByte();
                    segmentLengths = new short[segmentCount];
                    totalLength = 0;
                    for (int j = 0; j < segmentCount; j++) {
                        segmentLengths[j] = stream.readShort();
                    }
                    // Lengths are summed in play order, so a segment listed twice in segmentOrder
                    // counts twice.
                    for (int j = 0; j < segmentOrder.length; j++) {
                        totalLength += segmentLengths[segmentOrder[j]];
                    }
                    // The level block takes what is left of this group's block: blockSize minus
                    // the segment lengths (2 bytes each plus a count byte), the points (2 bytes
                    // per short plus a count byte) and the order bytes plus their count byte. For
                    // 3 segments, 4 points and 5 order entries, a 100-byte block leaves 100 - 7 -
                    // 17 - 6 = 70 bytes.
                    levelBlock = new byte[blockSize - segmentCount * 2 - 1 - levelPoints.length * 2 - 1 - (segmentOrder.length + 1)];
                    stream.read(levelBlock);
                } else {
                    stream.skip(blockSize);
                }
            }
            levelFlags = new byte[5];
            stream.read(levelFlags);
            for (int i = 0; i < 5; i++) {
                System.out.print(new StringBuffer().append(levelFlags[i]).append(" ").toString());
            }
            System.out.println();
            // Three path arrays follow, each a short count and then that many shorts; the other
            // groups' arrays are skipped at 2 bytes per entry.
            for (int i = 0; i < 3; i++) {
                if (group == i) {
                    pathData = new short[stream.readShort()];
                    for (int j = 0; j < pathData.length; j++) {
                        pathData[j] = stream.readShort();
                    }
                } else {
                    stream.skip(stream.readShort() << 1);
                }
            }
            short startCount = stream.readShort();
            // Start points are kept only for level 0; other levels skip 2 bytes per entry.
            if (levelIndex == 0) {
                startPoints = new int[startCount << 1];
                for (int i = 0; i < startCount; i++) {
                    startPoints[i] = stream.readShort();
                }
            } else {
                stream.skip(startCount << 1);
            }
            stream.skip(pairIndex);
            byte tailStart = stream.readByte();
            // Subtraction binds tighter than the shift, so this is (end - start) / 2 shorts. Bytes
            // pairIndex and pairIndex + 1 of a 5-byte table bound the range.
            trailingValues = new short[stream.readByte() - tailStart >> 1];
            if (trailingValues.length > 0) {
                // Moves from just past the two bytes read to the table's end plus tailStart, which
                // is the first short of this range. An empty range reads nothing more.
                stream.skip(4 - pairIndex - 2 + 1 + tailStart);
                for (int i = 0; i < trailingValues.length; i++) {
                    trailingValues[i] = stream.readShort();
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
            if (soundIsSampled[i]) {
                String path = new StringBuffer(prefix).append(i).append(".amr").toString();
                try {
                    is = gameInstance.getClass().getResourceAsStream(path);
                    // The buffer is the sample size plus 2000, but never under 10000: sample 0
                    // gets 12118 bytes, sample 1 (614) gets 10000.
                    int size = enemyXs[i] + 2000;
                    if (size < 10000) size = 10000;
                    soundBuf = new byte[size];
                    is.read(soundBuf);
                } catch (Exception ex) {}
                waitFrame();
                try {
                    // Each sample is played once and stopped right after creation. A failure in
                    // the constructor is swallowed and leaves the slot null.
                    sampledSounds[i] = new Sound(soundBuf, 5);
                    sampledSounds[i].play(1);
                    sampledSounds[i].stop();
                    Thread.yield();
                } catch (Exception ex) {}
                waitFrame();
            } else {
                String path = new StringBuffer(prefix).append(i).append(".mid").toString();
                try {
                    is = gameInstance.getClass().getResourceAsStream(path);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                waitFrame();
                try {
                    // Prefetched here so that a later start only rewinds and starts.
                    midiPlayers[i] = Manager.createPlayer(is, "audio/midi");
                    midiPlayers[i].prefetch();
                } catch (Exception ex) {
                    System.out.println("Sound ERROR");
                }
                waitFrame();
            }
        }
    }

    public static final void stopSound() {
        if (soundOn) {
            try {
                // -1 means nothing has played yet. The index is kept after stopping, so a second
                // stop hits the same sound again.
                if (currentSoundIndex >= 0) {
                    if (soundIsSampled[currentSoundIndex])
                        sampledSounds[currentSoundIndex].stop();
                    else
                        midiPlayers[currentSoundIndex].stop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void playSound(int idx, boolean loop) {
        // With sound off or a negative index nothing plays, but startTime still moves.
        if (!soundOn || idx < 0) {
            startTime = System.currentTimeMillis();
            return;
        }
        try {
            // Repeats of sound 8 within 300 ms and of sound 6 within 100 ms are dropped. These
            // returns leave startTime unchanged, so the window counts from the last sound that
            // actually started.
            if (!soundIsSampled[idx]) {
                // MIDI playback
                if (idx == 8 && currentSoundIndex == 8 && System.currentTimeMillis() - startTime < 300)
                    return;
                if (idx == 6 && currentSoundIndex == 6 && System.currentTimeMillis() - startTime < 100)
                    return;
                // In game states above 1, other than 79, MIDI tracks above 4 are not played; of
                // the MIDI indices 0, 3, 4 and 9, this holds back only 9.
                if (gameState > 1 && idx > 4 && gameState != 79)
                    return;
                // Only one sound plays at a time: the one named by currentSoundIndex is stopped
                // first.
                if (currentSoundIndex >= 0) {
                    if (soundIsSampled[currentSoundIndex])
                        sampledSounds[currentSoundIndex].stop();
                    else
                        midiPlayers[currentSoundIndex].stop();
                }
                // Rewinds so that a replayed track starts from the beginning.
                midiPlayers[idx].setMediaTime(0);
                midiPlayers[idx].start();
            } else {
                // sampled playback
                if (idx == 8 && currentSoundIndex == 8 && System.currentTimeMillis() - startTime < 300)
                    return;
                if (idx == 6 && currentSoundIndex == 6 && System.currentTimeMillis() - startTime < 100)
                    return;
                if (currentSoundIndex >= 0) {
                    if (soundIsSampled[currentSoundIndex])
                        sampledSounds[currentSoundIndex].stop();
                    else
                        midiPlayers[currentSoundIndex].stop();
                }
                sampledSounds[idx].play(1);
            }
            currentSoundIndex = idx;
            startTime = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startTime = System.currentTimeMillis();
    }

    public static final void initScreen() {
        if (bgImage2 == null)
            loadLogoImages(false);
        // Mode 4 with frame base 23 applies only while effectsFrozen, gameStarted and
        // backgroundLoaded are all false; otherwise mode 5 with base 22.
        if (!effectsFrozen && !gameStarted && !backgroundLoaded) {
            screenMode = 4;
            animFrames = 23;
        } else {
            screenMode = 5;
            animFrames = 22;
        }
        // Snapshot that paintScrollMenu draws as the outgoing frame while sliding.
        bonusBase = frameCounter2;
        dirtyScreen = false;
    }

    public static final void paintScrollMenu(Graphics g) {
        if (needsRedraw2) {
            resetClip(g);
            g.drawImage(bgImage2, 0, 0, 0);
            g.setColor(0x515050);
            g.drawLine(0, 203, 176, 203);
            g.drawLine(0, 201, 176, 201);
            g.drawLine(0, 187, 176, 187);
            g.drawLine(0, 185, 176, 185);
            needsRedraw2 = false;
        }
        resetClip(g);
        g.setColor(0x000000);
        g.fillRect(12, 190, 151, 9);
        if (frameCount > 0) {
            // The slide takes 15 frames of 10 pixels each (150 / 15). The outgoing frame
            // (bonusBase) moves from x 88 in scrollDirection, and the incoming one follows 150
            // pixels behind; with direction 1 at frameCount 5 they sit at 138 and -12.
            drawFrame(g,
                bonusBase + animFrames,
                88 + (scrollDirection * frameCount * 150) / 15,
                199, 9, 8);
            drawFrame(g,
                frameCounter2 + animFrames,
                88 + ((scrollDirection * frameCount * 150) / 15) - (scrollDirection * 150),
                199, 9, 8);

            int dx1, dx2;
            // Arrow cells in bgImage are 7 pixels wide, and these offsets pick which cell shows
            // through the 7-pixel clips. At rest the left arrow uses offset 0 and the right one
            // offset 7.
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

            frameCount++;

            // After 15 frames the incoming frame becomes the outgoing one for the next slide.
            if (frameCount >= 15) {
                frameCount = 0;
                bonusBase = frameCounter2;
            }
        } else {
            g.setClip(3, 189, 7, 11);
            g.drawImage(bgImage, 3, 189, 0);

            g.setClip(165, 189, 7, 11);
            g.drawImage(bgImage, 158, 189, 0);

            drawFrame(g, frameCounter2 + animFrames, 88, 199, 9, 0);
        }
    }

    public static final void paintFooter(Graphics g, int idLeft, int idRight) {
        resetClip(g);

        g.setColor(0x555555);
        g.fillRect(0, 197, 176, 11);

        if (idLeft > 0) drawFrame(g, idLeft, 3, 198, 0, 0);
        if (idRight > 0) drawFrame(g, idRight, 172, 198, 2, 0);
    }

    public static final void paintHeader(Graphics g, int id) {
        resetClip(g);

        g.setColor(0x555555);
        g.fillRect(0, 0, 176, 11);

        drawFrame(g, id, 88, 1, 1, 0);
    }

    public static final void paintBackground(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x000000);
        g.drawLine(0, 11, 176, 11);
        g.drawLine(0, 196, 176, 196);
    }

    public static final void paintControlsScreen(Graphics graphics) {
        if (needsRedraw2) {
            paintBackground(graphics, 3816152);
            paintHeader(graphics, 26);
            paintFooter(graphics, 0, 36);
            int widest = textWidth(54);
            int rowY = 86;
            drawFrame(graphics, 54, 174, rowY, 10, 0);
            drawFrame(graphics, 53, 3, rowY, 8, 0);
            rowY -= 11;
            // Moves the text left by as much as it is narrower than text 54: if 52 is 10 pixels
            // narrower, x is 164 instead of 174.
            drawFrame(graphics, 52, 173 - (widest - textWidth(52)) + 1, rowY, 10, 0);
            drawFrame(graphics, 51, 3, rowY, 8, 0);
            rowY -= 11;
            drawFrame(graphics, 50, 88, rowY, 9, 0);
            int middleY = 100;
            drawFrame(graphics, 55, 88, middleY, 1, 0);
            middleY += 11;
            drawFrame(graphics, 57, 173 - (widest - textWidth(57)) + 1, middleY, 2, 0);
            drawFrame(graphics, 56, 3, middleY, 0, 0);
            int bottomY = 131;
            drawFrame(graphics, 58, 88, bottomY, 1, 0);
            bottomY += 11;
            drawFrame(graphics, 60, 174, bottomY, 2, 0);
            drawFrame(graphics, 59, 3, bottomY, 0, 0);
            needsRedraw2 = false;
        }
    }

    public static final void paintOptionsScreen(Graphics graphics) {
        if (needsRedraw2) {
            paintBackground(graphics, 3816152);
            paintHeader(graphics, 24);
            paintFooter(graphics, 38, 36);
            redrawOptions = true;
            paintOptionRow(graphics, 0, cursorIndex == 0);
            paintOptionRow(graphics, 1, cursorIndex == 1);
            lastOptionDisplayed = cursorIndex;
            needsRedraw2 = false;
        } else if (selectionChanged) {
            if (!redrawOptions) {
                paintOptionRow(graphics, lastOptionDisplayed, false);
            }
            paintOptionRow(graphics, cursorIndex, true);
            selectionChanged = false;
            lastOptionDisplayed = cursorIndex;
        }
        redrawOptions = false;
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
            // Difficulty picks value text 29 + difficulty; sound shows 33 when on and 34 when off.
            valueId = 29 + difficulty;
        } else {
            rowY = 113;
            labelId = 32;
            valueId = 33;
            if (!soundOn) {
                valueId++;
            }
        }
        // Row fill and texts are repainted only during a full repaint; otherwise only the outline
        // colour changes.
        if (redrawOptions) {
            resetClip(graphics);
            graphics.setColor(3816152);
            graphics.fillRoundRect(5, rowY - 2, 167, 14, 6, 6);
            drawFrame(graphics, labelId, 8, rowY, 0, 0);
            drawFrame(graphics, valueId, 167, rowY, 2, 0);
        }
        resetClip(graphics);
        graphics.setColor(frameColor);
        // Drawn in the background colour, this outline removes a row's highlight.
        graphics.drawRoundRect(5, rowY - 2, 166, 13, 6, 6);
    }

    public static final void initTextView() {
        textLeft = 5;
        textTop = 19;
        bonusCount2 = 158;
        textAreaHeight = 171;
        bottomBgDecoy = 19;
        textPause = 70;
        textColor = 3500460;
        textShade = 0;
        highlightColor = 2237069;
        textVisible = true;
        textChanged = true;
        textScroll = 0;
        textLines = loadTextLines(0);
        redrawOptions = true;
        needsRedraw2 = true;
        if (textImage == null) {
            // Created once and reused. Its width is the same bonusCount2 that limits line width in
            // splitPreset.
            textImage = Image.createImage(bonusCount2, textAreaHeight);
            textGraphics = textImage.getGraphics();
        }
        if (scrollBarImage == null) {
            scrollBarImage = Image.createImage(7, textAreaHeight);
            drawScrollBar(scrollBarImage.getGraphics());
        }
    }

    public static final void paintTextScreen(Graphics graphics) {
        updateText();
        scrollText();
        if (needsRedraw2) {
            paintBackground(graphics, 3816152);
            paintHeader(graphics, 25);
            paintFooter(graphics, 0, 36);
        }
        drawTextArea(graphics);
        needsRedraw2 = false;
        selectionChanged = false;
    }

    public static final void paintMessageBox(Graphics graphics, boolean first) {
        resetClip(graphics);
        int textId;
        if (first) {
            textId = 41;
        } else {
            textId = 42;
        }
        // The box is the text width plus 20, centred on x 88, so a 60-pixel text gives a box from
        // 48 to 128. The border starts one pixel further left.
        int halfWidth = (textWidth(textId) >> 1) + 10;
        graphics.setColor(13858818);
        graphics.fillRoundRect(88 - halfWidth, 89, halfWidth << 1, 30, 8, 8);
        graphics.setColor(8014607);
        graphics.drawRoundRect(88 - halfWidth - 1, 89, (halfWidth << 1) + 1, 30, 8, 8);
        drawFrame(graphics, textId, 88, 104, 5, 0);
    }

    public static final void loadLogoImages(boolean firstOnly) {
        try {
            DataInputStream stream = openRecordStore("logo");
            stream.readInt();
            int count = stream.readUnsignedShort();
            int[] offsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                offsets[i] = stream.readInt();
            }
            // firstOnly reads entry 0 as bgImage2; otherwise entries 1 and 2 become bgImage2 and
            // bgImage.
            if (firstOnly) {
                bgImage2 = readImage(stream, offsets[0], offsets[1]);
            } else {
                stream.skip(offsets[1] - offsets[0]);
                bgImage2 = readImage(stream, offsets[1], offsets[2]);
                bgImage = readImage(stream, offsets[2], offsets[3]);
            }
            // The logo (entry 3) is read only once. After entry 0 the stream sits at offsets[1]
            // and must skip to offsets[3]; after entries 1 and 2 it is already there.
            if (logoImage == null) {
                if (firstOnly) {
                    stream.skip(offsets[3] - offsets[1]);
                }
                logoImage = readImage(stream, offsets[3], offsets[4]);
            }
            stream.close();
        } catch (Exception e1) {}
    }
}
