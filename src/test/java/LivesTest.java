/*
 * Runs saved level 1 through Phone to check lives and the 139797 cheat. crash empties the player's
 * bar and waits out the loss page; the test then expects the intro again with one life fewer and
 * the save kept, or game over on the last life.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Lives, game over and the cheat, played in the real game. */
public class LivesTest {

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.stop();
    }

    /** Empties the player's bar in play: the loss page, then the level's intro or game over. */
    private void crash() throws Exception {
        phone.set("playerHealth", Integer.valueOf(0));
        phone.waitFor("levelState", 4, 3000);
        assertEquals(1, phone.get("currentLevel"));
        phone.waitFor("messageOpen", 1, 1000);
        long end = System.currentTimeMillis() + 6000;
        // Waits up to 6 s for the loss page, level state 4, to give way.
        while (phone.get("levelState") == 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void theThirdLostLifeEndsTheGameAndTheMenuHasNoContinue() throws Exception {
        phone = Phone.startSaved(1);
        phone.key('5');
        for (int lives = 3; lives > 1; lives--) {
            phone.play();
            crash();
            assertEquals("the same level's intro again", 100, phone.get("levelState"));
            assertEquals(lives - 1, phone.get("livesLeft"));
            assertArrayEquals(new byte[] {0, 0, 0, 1}, Phone.record("SG"));
        }
        phone.play();
        assertEquals("a new try gets a full bar", 100, phone.get("playerHealth"));
        crash();
        // The third loss gives state 80 and deletes the save, so the menu returns with top 23 and
        // last index 4.
        assertEquals("game over", 80, phone.get("levelState"));
        assertNull(Phone.record("SG"));
        phone.soft(Phone.RIGHT_SOFT);
        phone.waitFor("gameState", 8, 3000);
        assertEquals(23, phone.get("menuTop"));
        assertEquals(4, phone.get("menuLastIndex"));
    }

    @Test
    public void keys139797CompleteTheChaseInPlayButNotWithAWrongKeyBetween() throws Exception {
        phone = Phone.startSaved(1);
        phone.key('5');
        phone.play();
        phone.waitFor("levelState", 1, 8000);
        // The 5 inside the sequence breaks it, so the level goes on; the full sequence after it
        // moves to level 2 with the save written and all three lives.
        phone.keys("1395797");
        assertEquals("a wrong key starts the sequence again", 1, phone.get("currentLevel"));
        assertTrue(phone.get("levelState") <= 6);
        phone.keys("139797");
        phone.waitFor("currentLevel", 2, 3000);
        phone.waitFor("levelState", 100, 3000);
        assertArrayEquals(new byte[] {0, 0, 0, 2}, Phone.record("SG"));
        assertEquals(3, phone.get("livesLeft"));
    }
}
