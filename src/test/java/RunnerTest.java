/*
 * Plays runner levels through the headless Phone: each test writes a saved level, continues it
 * from the menu and starts play. It then moves the player by setting GameCanvas statics and
 * holding keys, and checks the game's fields and the SG record. tearDown stops the MIDlet after
 * each test, so the next start begins anew.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Runner levels 2 and 6: run with 4/6, jump with 2, duck with 8, break boxes from below. */
public class RunnerTest {

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.stop();
    }

    /**
     * On the menu, 5 picks entry 0, which is Continue once SG holds a level. That leads to the
     * level's intro (levelState 100), and left soft then starts play (levelState 0) at full
     * health, 100.
     */
    private Phone playLevel(int level) throws Exception {
        phone = Phone.startSaved(level);
        phone.key('5');
        phone.waitFor("levelState", 100, 10000);
        assertEquals(level, phone.get("currentLevel"));
        phone.soft(Phone.LEFT_SOFT);
        phone.waitFor("levelState", 0, 10000);
        assertEquals(100, phone.get("playerHealth"));
        return phone;
    }

    /** The boxes of the level: x, y, type, width, height. */
    private Vector boxes() throws Exception {
        return (Vector) phone.object("boxList");
    }

    private int[] box(int i) throws Exception {
        return (int[]) boxes().elementAt(i);
    }

    /** The first box of the type whose top is the given height above the ground. */
    private int find(int type, int top) throws Exception {
        for (int i = 0; i < boxes().size(); i++) {
            // Heights are measured up from posY: find(1, 71) wants a type 1 box whose y is posY -
            // 71.
            if (box(i)[2] == type && box(i)[1] == phone.get("posY") - top) return i;
        }
        fail("no box of type " + type + " at height " + top);
        return -1;
    }

    /** Puts the standing player at world x = box x + dx, the view 58 px to its left. */
    private void placeAt(int i, int dx) throws Exception {
        // Waits until the player stands still with no action, so the new position is not moved by
        // a run or jump in progress.
        phone.waitFor("runSpeed", 0, 10000);
        phone.waitFor("playerAction", 0, 5000);
        phone.set("loopCount", Integer.valueOf(i));
        phone.set("playerScreenX", Integer.valueOf(58));
        // The player's world x is cameraX + playerScreenX, so for a box at x 400 with dx 6,
        // cameraX becomes 348 and the player stands at 406.
        phone.set("cameraX", Integer.valueOf(box(i)[0] + dx - 58));
        Thread.sleep(300);
    }

    /** The win page waits for right soft. */
    private void confirmWin() throws Exception {
        // levelState 5 is the page shown after a win.
        phone.waitFor("levelState", 5, 10000);
        phone.soft(Phone.RIGHT_SOFT);
    }

    @Test
    public void continueAtLevel2RunsJumpsDucksAndWinsWithTheLastBox() throws Exception {
        playLevel(2);
        phone.key('5');
        assertEquals(0, phone.get("playerAction"));
        assertEquals(0, phone.get("runSpeed"));
        // The player's world x before running, used to check that the run and the jump moved it
        // right.
        int x = phone.get("cameraX") + phone.get("playerScreenX");
        phone.keyDown('6');
        Thread.sleep(800);
        assertTrue(phone.get("runSpeed") > 0);
        phone.keyDown('2');
        // Pressing 2 while running gives action 12, and the action goes back to 0 on landing.
        phone.waitFor("playerAction", 12, 2000);
        phone.keyUp('2');
        phone.keyUp('6');
        phone.waitFor("playerAction", 0, 3000);
        assertTrue(phone.get("cameraX") + phone.get("playerScreenX") > x);
        phone.keyDown('8');
        phone.waitFor("playerAction", 5, 2000);
        phone.keyUp('8');
        // One cleared box short of the count at which the win is expected: breaking one from below
        // makes 18.
        phone.set("clearedCount", Integer.valueOf(17));
        int count = boxes().size();
        placeAt(find(1, 71), 6);
        phone.keyDown('2');
        phone.waitFor("clearedCount", 18, 3000);
        phone.keyUp('2');
        assertEquals(count - 1, boxes().size());
        confirmWin();
        phone.waitFor("currentLevel", 3, 10000);
        phone.waitFor("levelState", 100, 5000);
        // The save holds the next level, 3, as a big-endian int, the layout that startSaved also
        // writes.
        assertArrayEquals(new byte[] {0, 0, 0, 3}, Phone.record("SG"));
    }

    @Test
    public void continueAtLevel6WithAllBoxesWinsAtItsEndAndShowsTheCredits() throws Exception {
        playLevel(6);
        // All boxes count as cleared, so reaching the end alone must give the win.
        phone.set("clearedCount", Integer.valueOf(18));
        placeAt(boxes().size() - 1, 120);
        assertEquals(1, phone.get("inputEnabled"));
        phone.keyDown('6');
        // Holding 6 runs on until the game takes input away at the level's end, where the camera
        // sits at maxScroll.
        phone.waitFor("inputEnabled", 0, 15000);
        phone.keyUp('6');
        assertEquals(phone.get("maxScroll"), phone.get("cameraX"));
        confirmWin();
        phone.waitFor("currentLevel", 7, 10000);
        // Level 7 follows level 6, and its levelState 79 is taken as the credits. The SG store is
        // gone afterwards.
        phone.waitFor("levelState", 79, 5000);
        assertNull(Phone.record("SG"));
    }

    @Test
    public void wallsHitAtSpeedCostHealthAndStandingUnderABoxDoesNotBreakIt() throws Exception {
        playLevel(2);
        // the level's left end, with a run-up of 114 px
        phone.set("playerScreenX", Integer.valueOf(120));
        phone.keyDown('4');
        phone.waitFor("playerAction", 2, 8000);
        phone.keyUp('4');
        int health = phone.get("playerHealth");
        assertTrue(health < 100);
        int wall = 0;
        // Finds a type 0 box at x 300 or more with over 110 px of free run-up after the previous
        // box and no type 3 box on either side, so the run reaches full speed before it hits.
        while (box(wall)[2] != 0 || box(wall)[0] < 300 || box(wall - 1)[0] + box(wall - 1)[3] > box(wall)[0] - 110
                || box(wall - 1)[2] == 3 || box(wall + 1)[2] == 3) {
            wall++;
        }
        placeAt(wall, -100);
        phone.keyDown('6');
        phone.waitFor("playerAction", 2, 8000);
        phone.keyUp('6');
        assertTrue(phone.get("playerHealth") < health);
        // A hit stops the run, and no box counts as cleared by it.
        assertEquals(0, phone.get("runSpeed"));
        assertEquals(0, phone.get("clearedCount"));
        int above = find(1, 71);
        int[] overhead = box(above);
        placeAt(above, 6);
        Thread.sleep(500);
        assertEquals(0, phone.get("clearedCount"));
        // Standing under the box without jumping leaves it unbroken: the very same int[] is still
        // at that index.
        assertSame(overhead, box(above));
    }

    @Test
    public void aThrownObjectPassesOverTheDuckingPlayerAndHitsTheStandingOne() throws Exception {
        playLevel(2);
        placeAt(find(3, 35), -42);
        phone.keyDown('8');
        phone.waitFor("playerAction", 5, 2000);
        assertEquals(3, phone.get("enemyKind"));
        short[] thrown = (short[]) phone.object("projectiles");
        long end = System.currentTimeMillis() + 5000;
        // A first entry of 6666 means nothing is in flight. The test waits for a throw to appear
        // and then to be gone, while the ducking player keeps full health.
        while (thrown[0] == 6666) {
            assertTrue("nothing was thrown", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        while (thrown[0] != 6666) Thread.sleep(5);
        assertEquals(100, phone.get("playerHealth"));
        phone.keyUp('8');
        end = System.currentTimeMillis() + 12000;
        while (phone.get("playerHealth") == 100) {
            assertTrue("the second throw did not hit", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Once the player stands, the next throw costs 15 health and sets action 2.
        assertEquals(85, phone.get("playerHealth"));
        assertEquals(2, phone.get("playerAction"));
    }
}
