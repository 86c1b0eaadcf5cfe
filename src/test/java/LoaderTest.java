/*
 * Checks the loaders against the shipped resources in one game started for the whole class,
 * reading results through phone.object and re-running loaders through phone.call. Some tests
 * switch currentLevel and call a loader once per level; the last two feed the image and table
 * readers hand-built streams. Because the game is shared, fields a test changes stay changed for
 * the tests after it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loaders read the shipped resource files in the running game, each family once. */
public class LoaderTest {

    private static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        phone.stop();
    }

    private static void assertSize(int width, int height, Object image) {
        assertEquals(width, ((Image) image).getWidth());
        assertEquals(height, ((Image) image).getHeight());
    }

    @Test
    public void logoEntriesLandExactlyFromBothStartingPoints() throws Exception {
        assertSize(176, 208, phone.object("splashImage"));
        assertSize(28, 11, phone.object("bgImage"));
        // titleImage is cleared first, so the image measured afterwards comes from this call to
        // loadLogoImages(true).
        phone.set("titleImage", null);
        phone.call("loadLogoImages", Boolean.TRUE);
        assertSize(28, 6, phone.object("titleImage"));
    }

    @Test
    public void fontAndTextsCoverEveryIndexTheScreensDraw() throws Exception {
        assertTrue(((short[]) phone.object("textOffsets")).length >= 63);
        int glyphs = ((byte[]) phone.object("glyphAdvances")).length;
        assertTrue(glyphs >= 15);
        byte[] text = (byte[]) phone.object("textData");
        for (int i = 0; i < text.length; i++) {
            // Every byte of the text data must index an existing glyph advance.
            assertTrue(text[i] < glyphs);
        }
        assertTrue(((Integer) phone.call("measureText", 22)).intValue() > 0);
    }

    @Test
    public void everySampledSoundIsLoadedIntoItsSlot() throws Exception {
        Object[] sounds = (Object[]) phone.object("sounds");
        boolean[] sampled = (boolean[]) phone.object("soundPlaying");
        for (int i = 0; i < sounds.length; i++) {
            // A slot holds a sound exactly where its soundPlaying flag is set, and is null
            // elsewhere.
            assertEquals(sampled[i], sounds[i] != null);
        }
    }

    @Test
    public void everySpritePartListEndsInItsTerminator() throws Exception {
        for (int file = 0; file < 2; file++) {
            // Both sprite files are loaded in turn, true for the first; each part list is walked
            // from its start index to a negative entry, and every sprite id on the way must be
            // under 22.
            phone.call("loadSprites", file == 0);
            short[] starts = (short[]) phone.object("partStartIndex");
            short[] parts = (short[]) phone.object("partSpriteIds");
            byte[] ids = (byte[]) phone.object("spriteIds");
            assertEquals(parts.length, ((byte[]) phone.object("partOffsetY")).length);
            for (int p = 0; p < starts.length; p++) {
                int k = starts[p];
                while (parts[k] >= 0) {
                    assertTrue(ids[parts[k++]] < 22);
                }
            }
        }
    }

    @Test
    public void eachLevelGetsItsImagesAndBothMessageLists() throws Exception {
        for (int level = 0; level <= 7; level++) {
            phone.set("currentLevel", level);
            phone.call("loadCharacterMenu");
            short[][] frames = (short[][]) phone.object("spriteFrames");
            if (level < 7) {
                assertTrue(((byte[]) phone.object("winTexts")).length > 0);
                assertTrue(((byte[]) phone.object("loseTexts")).length > 0);
                // Levels 0 to 6 get both message lists and a frame table starting with 32; odd
                // levels below 7 also get chase frames and a 176 by 45 back image, and level 6 a
                // full-screen one.
                assertEquals(32, frames[0][0]);
            }
            if (level == 6) {
                assertSize(176, 208, phone.object("backImage"));
            } else if (level % 2 == 1 && level < 7) {
                assertEquals(38, frames[2][0]);
                assertEquals(12, frames[1][1]);
                assertSize(176, 45, phone.object("backImage"));
            }
        }
        // Level 7 is loaded last, and its back image is 176 by 208.
        assertSize(176, 208, phone.object("backImage"));
    }

    @Test
    public void levelDataFillsTheTablesTheLevelsDrawFrom() throws Exception {
        for (int level = 0; level <= 6; level += 2) {
            phone.set("currentLevel", level);
            phone.call("loadBg");
            assertNotNull(phone.object("iconImage"));
            assertEquals(40, ((byte[]) phone.object("enemyParts")).length);
            assertEquals(14, ((byte[]) phone.object("blockTiles")).length);
            // Only levels 0 and 4 have enemy spawns, four entries each.
            assertEquals(level == 0 || level == 4 ? 4 : 0, ((short[]) phone.object("enemySpawns")).length);
        }
        // mapTiles is left over from level 6, the last one loaded.
        assertEquals(3, ((short[]) phone.object("mapTiles")).length);
        phone.call("loadConfig");
        assertArrayEquals(new byte[] {8, 8, 20, 20}, (byte[]) phone.object("cacheBytes"));
        assertEquals(6, ((byte[]) phone.object("objectTypes")).length);
    }

    /** GAME.md's 2x2 GIF, past its signature: a transparent corner and three green pixels. */
    private static final int[] GIF = {0x02, 0x00, 0x02, 0x00, 0x80, 0x00, 0x00, 0xff, 0x00, 0xff, 0x00, 0xc8, 0x00,
        0x2c, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x02, 0x00, 0x00, 0x02, 0x02, 0x44, 0x5e, 0x00, 0x3b};

    /**
     * The decoder's result starts with width and height, 2 and 2, followed by one short per pixel.
     */
    private static final short[] GIF_PIXELS = {2, 2, 0x0F0F, (short) 0xF0C0, (short) 0xF0C0, (short) 0xF0C0};

    /** The GIF's first count bytes, with extra bytes put in before its image separator. */
    private static byte[] gif(int count, int... beforeImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Extra bytes go in just before index 13, and only when count is above 13; gif(13) gives
        // the first 13 bytes and no image data, while gif(29) with five extra bytes gives 34
        // bytes.
        for (int i = 0; i < count; i++) {
            if (i == 13) {
                for (int b : beforeImage) bytes.write(b);
            }
            bytes.write(GIF[i]);
        }
        return bytes.toByteArray();
    }

    /** A stream that hands out at most one byte a read, as an inflating resource stream may. */
    private static DataInputStream trickle(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                // Reads into an array return at most one byte each, so a reader has to loop until
                // it has all it asked for.
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test(timeout = 10000)
    public void gifDecoderPassesOverExtensionBlocksAndStopsWhereTheStreamEnds() throws Exception {
        byte[] withComment = gif(GIF.length, 0x21, 0xfe, 0x01, 0x2c, 0x00);
        assertArrayEquals(GIF_PIXELS,
                (short[]) phone.call("loadLevelImage", new DataInputStream(new ByteArrayInputStream(withComment))));
        short[] cut = (short[]) phone.call("loadLevelImage", new DataInputStream(new ByteArrayInputStream(gif(13))));
        // A stream cut after 13 bytes still yields the 2 by 2 size with all four pixels 0, and the
        // 10 s timeout fails the test if decoding never returns.
        assertArrayEquals(new short[] {2, 2, 0, 0, 0, 0}, cut);
    }

    @Test
    public void tablesAndImagesAreReadWholeFromStreamsThatDeliverAByteAtATime() throws Exception {
        assertArrayEquals(GIF_PIXELS, (short[]) phone.call("loadLevelImage", trickle(gif(GIF.length))));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) phone.call("readBytes", trickle(new byte[] {1, 2, 3}), 3));
        InputStream in = LoaderTest.class.getResourceAsStream("/f0.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) png.write(b);
        in.close();
        // The same PNG read whole by Image.createImage gives the width and height that readImage
        // must match when fed one byte per read.
        Image font = Image.createImage(png.toByteArray(), 0, png.size());
        assertSize(font.getWidth(), font.getHeight(), phone.call("readImage", trickle(png.toByteArray()), 0, png.size()));
    }
}
