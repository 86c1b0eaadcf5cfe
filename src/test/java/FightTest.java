/*
 * Plays the two fight levels through Phone, pressing and holding keypad keys and reading or
 * writing game fields by name. play leaves the intro, distance and closeIn wait until the enemy
 * stands within 20 screen pixels, and fightToTheWin loops walking, striking and guarding until
 * level state 5. Several tests first write fields such as lastLapTime, crashTimer, stepIndex or
 * lastEnemyEndX to hold the enemy back or steer it into the case under test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Fight levels 0 and 4: walk with 6, strike with 5, guard with 2. */
public class FightTest {

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.stop();
    }

    private int distance() throws Exception {
        // Positive while the enemy stands to the player's right; 20 or less counts as within reach
        // in every test here.
        return phone.get("enemyScreenX") - phone.get("playerScreenX");
    }

    /** From the menu, 5 opens the intro and left soft starts the level; its first enemy comes at once. */
    private void play() throws Exception {
        phone.key('5');
        phone.waitFor("levelState", 100, 10000);
        phone.soft(Phone.LEFT_SOFT);
        phone.waitFor("levelState", 1, 10000);
        assertEquals(100, phone.get("playerHealth"));
        assertEquals(100, phone.get("enemyHealth"));
        assertEquals(10, phone.get("playerAction"));
    }

    /** Waits for the enemy to stand within striking reach, kept from attacking. */
    private void closeIn() throws Exception {
        // Pushing lastLapTime 600000 ms, ten minutes, ahead keeps the enemy from attacking while
        // the test waits.
        phone.set("lastLapTime", Long.valueOf(System.currentTimeMillis() + 600000L));
        // the first approach, with its random pauses, took 9 to 14 s in runs here
        long end = System.currentTimeMillis() + 40000;
        // Action 3 is excluded as well, so the wait ends only with the enemy close and not in that
        // action.
        while (distance() > 20 || phone.get("enemyAction") == 3) {
            assertTrue("the enemy never came near", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Walks to each enemy with 6, strikes it with 5 and guards with 2 between strikes until the
     * win text. Each enemy starts at 30 health so that the test stays short.
     */
    private void fightToTheWin(int enemies) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        boolean walking = false;
        // Each pass reads state afresh: in reach it taps 5 and then holds 2 for 600 ms, otherwise
        // it holds 6, and the walking flag keeps 6 from being pressed twice or left down.
        while (phone.get("levelState") != 5) {
            assertTrue("the level was not won", System.currentTimeMillis() < end);
            assertTrue("the player lost", phone.get("playerHealth") > 0);
            // A reading of 100 marks an enemy not yet hit, so each new enemy is cut to 30 once.
            if (phone.get("enemyHealth") == 100) phone.set("enemyHealth", Integer.valueOf(30));
            if (phone.get("levelState") == 1 && distance() <= 20) {
                if (walking) phone.keyUp('6');
                walking = false;
                phone.key('5');
                phone.keyDown('2');
                Thread.sleep(600);
                phone.keyUp('2');
            } else if (!walking) {
                phone.keyDown('6');
                walking = true;
            } else {
                Thread.sleep(50);
            }
        }
        if (walking) phone.keyUp('6');
        assertEquals(enemies, phone.get("clearedCount"));
        assertEquals(0, phone.get("enemyHealth"));
        // The camera scrolled to 300 or more and input turned off show that the level reached its
        // end.
        assertTrue(phone.get("cameraX") >= 300);
        assertEquals(0, phone.get("inputEnabled"));
    }

    /** The win page waits for right soft; then comes the next level's intro, saved in "SG". */
    private void nextIntro(int level) throws Exception {
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("currentLevel", level, 10000);
        phone.waitFor("levelState", 100, 5000);
        assertArrayEquals(new byte[] {0, 0, 0, (byte) level}, Phone.record("SG"));
    }

    @Test
    public void newGameWinsLevel0AgainstBothEnemiesAndOpensLevel1() throws Exception {
        phone = Phone.start();
        play();
        assertEquals(0, phone.get("currentLevel"));
        assertEquals(0, phone.get("enemyKind"));
        fightToTheWin(2);
        assertEquals(1, phone.get("enemyKind"));
        nextIntro(1);
    }

    @Test
    public void continueAtLevel4WinsItAndOpensLevel5() throws Exception {
        phone = Phone.startSaved(4);
        play();
        assertEquals(4, phone.get("currentLevel"));
        fightToTheWin(2);
        assertEquals(2, phone.get("enemyKind"));
        nextIntro(5);
    }

    private long strikeAfter(long previous) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        long strike;
        // The test takes a changed lastUpdateTime as a new strike; polling gives up after 2 s.
        while ((strike = ((Long) phone.object("lastUpdateTime")).longValue()) == previous) {
            assertTrue("no strike", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        return strike;
    }

    @Test
    public void aStrikeBeforeTheDelayWaitsAndAKeyWithoutUseChangesNothing() throws Exception {
        phone = Phone.start();
        play();
        closeIn();
        phone.key('8');
        // 8 has no use in a fight: the action stays 10 and no strike time is stamped.
        assertEquals(10, phone.get("playerAction"));
        assertEquals(0L, phone.object("lastUpdateTime"));
        phone.keyDown('5');
        long first = strikeAfter(0);
        phone.keyUp('5');
        phone.key('5');
        long second = strikeAfter(first);
        // The second tap comes right after the first strike, so the gap is the game's wait between
        // strikes: at least 425 ms and under a second.
        assertTrue(second - first >= 425);
        assertTrue(second - first < 1000);
    }

    @Test
    public void threeHitsKnockTheEnemyDownAndItRisesASecondLater() throws Exception {
        phone = Phone.start();
        play();
        long end = System.currentTimeMillis() + 60000;
        while (phone.get("enemyMode") != 5) {
            assertTrue("the enemy was not knocked down", System.currentTimeMillis() < end);
            closeIn();
            // crashTimer is reset to 2 before each strike, and each strike gets up to 300 ms to
            // bring enemyMode 5.
            phone.set("crashTimer", Integer.valueOf(2));
            phone.key('5');
            for (int i = 0; i < 30 && phone.get("enemyMode") != 5; i++) Thread.sleep(10);
        }
        long down = System.currentTimeMillis();
        int health = phone.get("enemyHealth");
        assertTrue(health > 0);
        phone.waitFor("enemyMode", 1, 5000);
        // Rising back to mode 1 takes at least 1000 ms and leaves the health and the cleared count
        // unchanged.
        assertTrue(System.currentTimeMillis() - down >= 1000);
        assertEquals(health, phone.get("enemyHealth"));
        assertEquals(0, phone.get("clearedCount"));
    }

    @Test
    public void aStrikeOnTheGuardingEnemyCostsItFive() throws Exception {
        phone = Phone.start();
        play();
        phone.set("stepIndex", Integer.valueOf(1));
        // the guard is a random pick while in reach; it came after 7 to 16 s in runs here
        long end = System.currentTimeMillis() + 60000;
        do {
            assertTrue("the enemy did not guard within reach", System.currentTimeMillis() < end);
            closeIn();
        } while (phone.get("enemyAction") != 7);
        phone.key('5');
        assertEquals(95, phone.get("enemyHealth"));
    }

    @Test
    public void guardingAgainstTheSecondEnemyCostsThreeAndKeepsThePlayerUp() throws Exception {
        phone = Phone.start();
        play();
        // the first enemy counts as gone and the walk to the second as done
        phone.set("lastEnemyEndX", Integer.valueOf(-300));
        // Emptying the first enemy's bar with lastEnemyEndX at -300 brings the second enemy, kind
        // 1, without the walk to it.
        phone.set("enemyHealth", Integer.valueOf(0));
        phone.waitFor("enemyKind", 1, 5000);
        phone.keyDown('2');
        phone.waitFor("playerAction", 14, 5000);
        long end = System.currentTimeMillis() + 20000;
        while (phone.get("playerHealth") == 100) {
            assertTrue("the enemy did not hit", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Holding 2 sets action 14; the blocked hit costs 3, and the action is still 14 after 300
        // ms, so the player did not fall.
        assertEquals(97, phone.get("playerHealth"));
        Thread.sleep(300);
        assertEquals(14, phone.get("playerAction"));
        phone.keyUp('2');
    }
}
