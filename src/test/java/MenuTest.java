/*
 * Exercises the main menu and the screens it opens, starting the game fresh through Phone each
 * time and reading fields back by name. Keys are keypad digits, with 4 and 6 moving along five
 * entries and 5 opening one; open(entry) presses 6 entry times from index 0. Settings written on
 * leaving the options screen are checked again after a relaunch.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** The menu-side jobs, each from a fresh start of the real game. */
public class MenuTest {

    private static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5';

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.stop();
    }

    /** Moves right to a menu entry and opens it with 5. */
    private void open(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            phone.key(RIGHT);
        }
        phone.key(FIRE);
    }

    @Test
    public void startShowsTheSplashForTwoAndAHalfSecondsThenAsksForTheTitleMusic() throws Exception {
        phone = Phone.start();
        // The menu is reached at least 2500 ms after stateStartTime, with loadStep at 26.
        assertTrue(System.currentTimeMillis() - phone.get("stateStartTime") >= 2500);
        assertEquals(26, phone.get("loadStep"));
        // playSound(0) stamps timeStamp even where the host has no audio line for the MIDI player.
        Thread.sleep(200);
        assertTrue(phone.get("timeStamp") >= phone.get("stateStartTime") + 2500);
    }

    @Test
    public void menuWrapsBothWaysIgnoresKeysWhileSlidingAndOpensTheChosenEntry() throws Exception {
        phone = Phone.start();
        phone.key(LEFT);
        // Index 0 wraps left to 4, and 4 wraps right to 0.
        assertEquals(4, phone.get("menuIndex"));
        phone.key(RIGHT);
        assertEquals(0, phone.get("menuIndex"));
        // Two presses sent straight to the display, bypassing Phone's key handling, arrive while
        // the menu slides; only the first moves it, so the index is 1 once inputCount is back to
        // 0.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        Thread.sleep(300);
        phone.waitFor("inputCount", 0, 2000);
        assertEquals(1, phone.get("menuIndex"));
        phone.key('0');
        assertEquals(1, phone.get("menuIndex"));
        phone.key(FIRE);
        phone.waitFor("gameState", 11, 2000);
    }

    @Test
    public void optionsChangeDifficultyAndSoundAndTheNextStartReadsThemBack() throws Exception {
        phone = Phone.start();
        open(1);
        phone.waitFor("gameState", 11, 2000);
        phone.key(FIRE);
        assertEquals(2, phone.get("difficulty"));
        phone.soft(Phone.LEFT_SOFT);
        // The left soft key takes difficulty from 2 to 0; the same key again within 500 ms leaves
        // it there.
        phone.key(Phone.LEFT_SOFT);
        assertEquals("a second soft key within 500 ms is dropped", 0, phone.get("difficulty"));
        phone.key(UP);
        assertEquals(1, phone.get("optionCursor"));
        phone.key(DOWN);
        phone.key(DOWN);
        // 2 moves the cursor to 1 and 8 twice leaves it at 1; 5 then turns sound off.
        assertEquals(1, phone.get("optionCursor"));
        phone.key(FIRE);
        assertEquals(0, phone.get("soundEnabled"));
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 2000);
        // Back at the menu the settings record SS holds six bytes, which the relaunch reads back.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1}, Phone.record("SS"));
        phone.stop();
        phone = Phone.relaunch();
        assertEquals(0, phone.get("difficulty"));
        assertEquals(0, phone.get("soundEnabled"));
    }

    @Test
    public void textScreenScrollsLineByLineWithinItsText() throws Exception {
        phone = Phone.start();
        open(2);
        phone.waitFor("gameState", 12, 2000);
        phone.waitFor("redrawPending", 0, 2000);
        assertEquals(24, ((byte[][]) phone.object("levelData")).length);
        assertEquals(5, phone.get("bufferHeight"));
        phone.key(UP);
        assertEquals(0, phone.get("bufferWidth"));
        for (int i = 1; i <= 6; i++) {
            phone.tap(DOWN);
            // Each tap of 8 scrolls one line; with bufferHeight 5 the scroll stops at 5, and 2 at
            // the top leaves it at 0.
            assertEquals(Math.min(i, 5), phone.get("bufferWidth"));
        }
        phone.tap(UP);
        assertEquals(4, phone.get("bufferWidth"));
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 2000);
        // Leaving frees the text, so levelData is null again.
        assertNull(phone.object("levelData"));
    }

    @Test
    public void controlsScreenIsDrawnAndLeftWithTheRightSoftKey() throws Exception {
        phone = Phone.start();
        open(3);
        phone.waitFor("gameState", 13, 2000);
        phone.waitFor("redrawPending", 0, 2000);
        phone.key(FIRE);
        assertEquals(13, phone.get("gameState"));
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 2000);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = Phone.start();
        open(4);
        Thread.sleep(500);
        assertFalse(phone.shown());
        // Exit takes the game off the display, so the field is cleared and tearDown skips stop.
        phone = null;
    }
}
