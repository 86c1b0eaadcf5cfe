/*
 * Calls GameCanvas's static helpers directly, without the emulator: the level image loader reading
 * a stream, the splitter that wraps a byte string into lines by the glyph width tables, and the
 * fixed-point sine, square root and multiply.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Rules the loaders and the levels rest on, run on GameCanvas's own static methods. */
public class RulesTest {

    /**
     * Writes a private static of GameCanvas through reflection, for the width tables that
     * splitPreset reads.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void gifEntryGetsATransparentCornerAndLeavesTheStreamAfterItsTrailer() throws Exception {
        byte[] entry = {2, 0, 2, 0, (byte) 0x80, 0, 0, (byte) 0xff, 0, (byte) 0xff, 0, (byte) 0xc8, 0, 0x2c,
            0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 2, 0x44, 0x5e, 0, 0x3b, 0x55};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry));
        short[] image = GameCanvas.loadLevelImage(in);
        assertArrayEquals(new short[] {2, 2, 0x0f0f, (short) 0xf0c0, (short) 0xf0c0, (short) 0xf0c0}, image);
        // The byte after the entry must still be unread, so the loader stops exactly at the end of
        // its trailer.
        assertEquals(0x55, in.read());
    }

    @Test
    public void splitPresetWrapsAtBreakPointsAndForcedBreaks() throws Exception {
        // Glyph 0 is 5 wide (6 with its step), a space 3 (4); lines may be 20 wide.
        set("glyphAdvances", new byte[] {5});
        set("defaultAdvance", Byte.valueOf((byte) 3));
        set("letterSpacing", Byte.valueOf((byte) 0));
        GameCanvas.textData = new byte[] {0, 0, -1, 0, 0, -1, 0, 0, -2, 0};
        GameCanvas.textBoxWidth = 22;
        GameCanvas.itemCount = 2;
        // All ten bytes go in and four lines come out. The -1 and -2 bytes appear in no line; only
        // glyph 0s remain.
        byte[][] lines = GameCanvas.splitPreset((short) 0, (short) 10);
        assertEquals(4, lines.length);
        assertArrayEquals(new byte[] {0, 0}, lines[0]);
        assertArrayEquals(new byte[] {0, 0}, lines[1]);
        assertArrayEquals(new byte[] {0, 0}, lines[2]);
        assertArrayEquals(new byte[] {0}, lines[3]);
        assertEquals(2, GameCanvas.bufferHeight);
    }

    @Test
    public void fixedPointMathKeepsSignsAndQuadrants() {
        assertEquals(0, GameCanvas.sinFixed(0));
        // Angles are 16.16 fixed radians: 102943 is about pi/2 times 65536, and 65577 lies just
        // above 1.0 (65536).
        assertEquals(65577, GameCanvas.sinFixed(102943));
        assertEquals(0, GameCanvas.sinFixed(205887));
        assertEquals(-65577, GameCanvas.sinFixed(308830));
        assertEquals(10, GameCanvas.sqrtFixed(100));
        assertEquals(0, GameCanvas.sqrtFixed(0));
        // 1.5 (98304) times 2.0 (131072) gives 3.0 (196608). -1 times 1 gives -1, so a tiny
        // negative product rounds down rather than toward zero.
        assertEquals(196608, GameCanvas.mulFixed(98304, 131072));
        assertEquals(-1, GameCanvas.mulFixed(-1, 1));
    }
}
