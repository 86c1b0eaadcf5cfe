/*
 * Follows the game between menu, intros, play, pause, loss and credits through Phone, starting
 * from a fresh or saved game each time. Field values read back by name show where it is, as these
 * tests use them: gameState 8 for the menu and 10 in a level, levelState 100 for an intro, and
 * isLoadRequested 1 while paused. run is shared by the pause and quit tests and leaves runner
 * level 2 moving right.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game's flow between the menu and the levels, from fresh starts of the real game. */
public class FlowTest {

    private static final int FIRE = '5';

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.stop();
    }

    @Test
    public void newGameDeletesTheSaveAndPlaysLevelZeroFromItsIntro() throws Exception {
        phone = Phone.startSaved(3);
        // 6 then 5 opens the entry after the first, which starts level 0 from its intro and
        // deletes the save.
        phone.key('6');
        phone.key(FIRE);
        phone.waitFor("gameState", 10, 2000);
        assertEquals(0, phone.get("currentLevel"));
        assertNull(Phone.record("SG"));
        phone.play();
        phone.key(Phone.LEFT_SOFT);
        // play ends with a left soft key, so this second one comes within 500 ms and is not taken
        // as a pause.
        assertEquals("a second soft key within 500 ms does not pause", 0, phone.get("isLoadRequested"));
        assertEquals(3, phone.get("livesLeft"));
        assertEquals(100, phone.get("playerHealth"));
    }

    /** Runs right for a second on runner level 2; the run carries on for a while after. */
    private void run() throws Exception {
        phone = Phone.startSaved(2);
        phone.key(FIRE);
        phone.play();
        phone.keyDown('6');
        Thread.sleep(1000);
        phone.keyUp('6');
        Thread.sleep(300);
    }

    @Test
    public void pauseStopsTheWorldUntilTheLeftSoftKeyAgain() throws Exception {
        run();
        phone.soft(Phone.LEFT_SOFT);
        assertEquals(1, phone.get("isLoadRequested"));
        // cameraX stays put while paused even with 6 pressed, and grows again after the second
        // left soft key.
        int scrolled = phone.get("cameraX");
        phone.key('6');
        Thread.sleep(500);
        assertEquals(scrolled, phone.get("cameraX"));
        phone.soft(Phone.LEFT_SOFT);
        assertEquals(0, phone.get("isLoadRequested"));
        Thread.sleep(500);
        assertTrue(phone.get("cameraX") > scrolled);
    }

    @Test
    public void quitInPlayThenContinueResumesWhereItWasLeft() throws Exception {
        run();
        int state = phone.get("levelState");
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 3000);
        int scrolled = phone.get("cameraX");
        // Quitting by right soft keeps the save, so the menu sits at index 0 and 5 continues with
        // the same level state, paused.
        assertEquals(22, phone.get("menuTop"));
        assertEquals(0, phone.get("menuIndex"));
        phone.key(FIRE);
        phone.waitFor("gameState", 10, 3000);
        assertEquals(2, phone.get("currentLevel"));
        assertEquals(state, phone.get("levelState"));
        assertEquals(1, phone.get("isLoadRequested"));
        Thread.sleep(300);
        assertEquals(scrolled, phone.get("cameraX"));
        phone.soft(Phone.LEFT_SOFT);
        Thread.sleep(500);
        assertTrue(phone.get("cameraX") > scrolled);
    }

    @Test
    public void quitFromAnIntroThenContinueOpensThatIntroAgain() throws Exception {
        phone = Phone.startSaved(2);
        phone.key(FIRE);
        phone.waitFor("levelState", 100, 3000);
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 3000);
        assertEquals(22, phone.get("menuTop"));
        // isLoadRequested is forced on to see that an intro left by quitting still reopens as its
        // intro, state 100.
        phone.set("isLoadRequested", Boolean.TRUE);
        phone.key(FIRE);
        phone.waitFor("gameState", 10, 3000);
        assertEquals("the intro's quit flag wins over the pause flag", 100, phone.get("levelState"));
        assertEquals(2, phone.get("currentLevel"));
        assertEquals(3, phone.get("livesLeft"));
    }

    @Test
    public void continueRestoresTheLevelsMessageAfterTheTextScreenUsedTheSameFields() throws Exception {
        phone = Phone.startSaved(1);
        phone.key(FIRE);
        phone.play();
        phone.set("playerHealth", Integer.valueOf(0));
        phone.waitFor("levelState", 4, 3000);
        byte[][] page = (byte[][]) phone.object("levelData");
        int boxLeft = phone.get("textBoxX"), boxWidth = phone.get("textBoxWidth");
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 3000);
        for (int i = 0; i < 3; i++) {
            phone.key('6');
        }
        phone.key(FIRE);
        phone.waitFor("gameState", 12, 3000);
        phone.waitFor("redrawPending", 0, 3000);
        phone.tap('8');
        assertEquals(1, phone.get("bufferWidth"));
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 3000);
        // Three steps left return to index 0, so 5 continues the level.
        for (int i = 0; i < 3; i++) {
            phone.key('4');
        }
        phone.key(FIRE);
        phone.waitFor("gameState", 10, 3000);
        assertEquals(4, phone.get("levelState"));
        // The loss page's levelData array, box position and width must be the same as before, with
        // the scroll back at 0.
        assertSame(page, phone.object("levelData"));
        assertEquals(0, phone.get("bufferWidth"));
        assertEquals(boxLeft, phone.get("textBoxX"));
        assertEquals(boxWidth, phone.get("textBoxWidth"));
    }

    @Test
    public void continueAfterRelaunchOpensTheSavedLevel() throws Exception {
        phone = Phone.start();
        phone.key(FIRE);
        phone.play();
        // 139797 is the cheat that completes the level, which saves level 1; the relaunch then
        // finds the save.
        phone.keys("139797");
        phone.waitFor("currentLevel", 1, 3000);
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Phone.record("SG"));
        phone.stop();
        phone = Phone.relaunch();
        assertEquals(22, phone.get("menuTop"));
        phone.key(FIRE);
        phone.waitFor("gameState", 10, 3000);
        phone.waitFor("levelState", 100, 3000);
        assertEquals(1, phone.get("currentLevel"));
    }

    @Test
    public void completingLevelSixRollsTheCreditsThenTheMenuHasNoContinue() throws Exception {
        phone = Phone.startSaved(6);
        phone.key(FIRE);
        phone.play();
        phone.keys("139797");
        phone.waitFor("levelState", 79, 5000);
        assertEquals(7, phone.get("currentLevel"));
        assertNull(Phone.record("SG"));
        Thread.sleep(300);
        assertTrue("music 9 is asked for", phone.get("timeStamp") > 0);
        Thread.sleep(500);
        int lines = ((byte[][]) phone.object("levelData")).length;
        // The text scrolls until mapHeight >> 3 plus 9 rows per line reaches 196: with 20 lines,
        // mapHeight >> 3 would have to be 16.
        assertEquals("text 61 scrolled up until its end reached y 196", 196, (phone.get("mapHeight") >> 3) + 9 * lines);
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 3000);
        // After the credits the save is gone, so the menu's top is 23 again.
        assertEquals(23, phone.get("menuTop"));
    }
}
