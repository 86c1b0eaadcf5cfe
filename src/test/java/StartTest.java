/*
 * Starts the game headless and checks the menu it reaches: a first start shows the canvas after 26
 * load steps without Continue, and a saved level adds Continue, moving menuTop up by one.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.stop();
    }

    @Test
    public void firstStartLoadsInTwentySixStepsAndOpensTheMenuWithoutContinue() throws Exception {
        phone = Phone.start();
        assertTrue(phone.shown());
        assertEquals(26, phone.get("loadStep"));
        assertEquals(23, phone.get("menuTop"));
        assertNull(Phone.record("SS"));
    }

    @Test
    public void aSavedGameGivesTheMenuItsContinueEntry() throws Exception {
        phone = Phone.startSaved(2);
        assertEquals(22, phone.get("menuTop"));
        assertEquals(1, phone.get("savedGameExists"));
    }
}
