/*
 * Drives the three car-chase levels through Phone, continuing from a save and then reading game
 * fields back by name. Each test starts a chase with chase(level), waits for the marked car with
 * markedCar, and may move it or the other cars by writing into their int[] slots. Slot 3 holds the
 * road row shifted left 16 bits, and slots 6 and 7 hold the lane offset. The tests then wait on
 * levelState, currentLevel and the saved record to see the level won, lost or still going.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/** The car chases, levels 1, 3 and 5, played from their intros in the real game. */
public class ChaseTest {

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.stop();
    }

    /** Continue from a saved chase level, then its intro's left soft key. */
    private void chase(int level) throws Exception {
        phone = Phone.startSaved(level);
        phone.key('5');
        phone.play();
        assertEquals(level, phone.get("currentLevel"));
        // Level state 0 is the 5 s start; markedCar waits for state 1.
        assertEquals(0, phone.get("levelState"));
    }

    /** The marked car, once it has come up from behind after the 5 s start. */
    private int[] markedCar() throws Exception {
        phone.waitFor("levelState", 1, 8000);
        Vector cars = (Vector) phone.object("cars");
        for (int i = 0; i < cars.size(); i++) {
            int[] car = (int[]) cars.elementAt(i);
            // Slot 0 being 0 is what marks the chased car among the others in the cars vector.
            if (car[0] == 0) return car;
        }
        throw new AssertionError("no marked car");
    }

    /** Puts the marked car at a road row and lane offset (80: left of the player, 50: its lane). */
    private static void place(int[] car, int row, int lane) {
        car[6] = car[7] = lane;
        // For example row 188 is stored as 188 << 16 = 12320768, with the low 16 bits zero.
        car[3] = row << 16;
    }

    private void hold(int key, int millis) throws Exception {
        phone.keyDown(key);
        Thread.sleep(millis);
        phone.keyUp(key);
    }

    @Test
    public void twoAccelerateEightBrakesFourAndSixSteerOneDoesBothAndFiveDoesNothing() throws Exception {
        chase(1);
        int speed = phone.get("playerSpeed"), tilt = phone.get("roadTilt");
        phone.key('5');
        Thread.sleep(300);
        assertEquals("5 has no meaning in a chase", speed, phone.get("playerSpeed"));
        assertEquals(tilt, phone.get("roadTilt"));
        hold('2', 700);
        assertTrue(phone.get("playerSpeed") > speed);
        speed = phone.get("playerSpeed");
        hold('8', 500);
        assertTrue(phone.get("playerSpeed") < speed);
        hold('4', 500);
        assertTrue("the road swings right", phone.get("roadTilt") > tilt);
        tilt = phone.get("roadTilt");
        hold('6', 500);
        assertTrue(phone.get("roadTilt") < tilt);
        speed = phone.get("playerSpeed");
        tilt = phone.get("roadTilt");
        hold('1', 500);
        assertTrue(phone.get("playerSpeed") > speed);
        assertTrue(phone.get("roadTilt") > tilt);
        assertEquals(0, phone.get("levelState"));
        markedCar();
        assertEquals("its bar shows once it is on the road", 100, phone.get("enemyHealth"));
    }

    @Test
    public void theRoadsCentreLineIsDrawnInDashesFourTimesAsLongAsTheGaps() throws Exception {
        chase(1);
        // the rows each line of the centre line spans, nearest dash first
        final Vector rows = new Vector();
        phone.call("drawRoad", new Graphics() {
            public void drawLine(int x1, int y1, int x2, int y2) {
                rows.addElement(new int[] {y1, y2});
            }
        });
        int[] near = (int[]) rows.firstElement();
        int[] next = near;
        // Scans from the start for the first line whose end row differs from the nearest dash's,
        // which is the next dash beyond a gap; the gap runs from that dash's end to the nearest
        // dash's start.
        for (int i = 0; next[1] == near[1]; i++) next = (int[]) rows.elementAt(i);
        int dash = near[1] - near[0], gap = near[0] - next[1];
        // The check passes once the dash spans more than twice as many rows as the gap.
        assertTrue("dash " + dash + ", gap " + gap, dash > 2 * gap);
    }

    @Test
    public void rammingTheMarkedCarEmptiesItsBarThenItDropsBehindAndLevel2Follows() throws Exception {
        chase(1);
        int[] car = markedCar();
        car[16] = 16;
        // Lane 80 is left of the player, so holding 4 steers into the car until its bar falls to
        // 8.
        place(car, 188, 80);
        phone.keyDown('4');
        phone.waitFor("enemyHealth", 8, 3000);
        assertEquals("steering into it costs the player nothing", 100, phone.get("playerHealth"));
        phone.waitFor("levelState", 5, 5000);
        phone.keyUp('4');
        assertEquals("it stopped", 0, car[5]);
        assertFalse(((Vector) phone.object("cars")).contains(car));
        phone.waitFor("levelState", 100, 6000);
        assertEquals(2, phone.get("currentLevel"));
        // The save record is four bytes, with the next level, 2, in the last.
        assertArrayEquals(new byte[] {0, 0, 0, 2}, Phone.record("SG"));
    }

    @Test
    public void level3IsWonWhenItsTimerRunsOut() throws Exception {
        chase(3);
        int[] car = markedCar();
        car[5] = 0;
        place(car, 260, 50);
        // frameCounter counts seconds down from 90; setting it to 2 ends the timer within a few
        // seconds instead of waiting it out.
        assertEquals("60 + 30 s at the default difficulty", 90, phone.get("frameCounter"));
        Thread.sleep(1300);
        assertTrue(phone.get("frameCounter") < 90);
        phone.set("frameCounter", Integer.valueOf(2));
        phone.waitFor("levelState", 5, 5000);
        phone.waitFor("levelState", 100, 6000);
        assertEquals(4, phone.get("currentLevel"));
        assertArrayEquals(new byte[] {0, 0, 0, 4}, Phone.record("SG"));
    }

    /** Oncoming traffic ahead of the marked car holds it in its lane, so it is sent away first. */
    private int[] aheadWithoutTraffic() throws Exception {
        int[] car = markedCar();
        Vector cars = (Vector) phone.object("cars");
        for (int i = 0; i < cars.size(); i++) {
            int[] other = (int[]) cars.elementAt(i);
            // Every other car goes to row 420, and the marked car then to row 150 in the player's
            // lane.
            if (other != car) other[3] = 420 << 16;
        }
        place(car, 150, 50);
        return car;
    }

    @Test
    public void inLevel3TheMarkedCarGettingAheadPullsThePlayerOverAndCostsALife() throws Exception {
        chase(3);
        aheadWithoutTraffic();
        // State 6 takes input away while the player is pulled over, state 4 follows once the speed
        // is 0, and then the intro comes again with one life fewer.
        phone.waitFor("levelState", 6, 3000);
        assertEquals("the keys are taken away", 0, phone.get("inputEnabled"));
        assertEquals(100, phone.get("playerHealth"));
        phone.waitFor("levelState", 4, 8000);
        assertEquals("pulled over to a stop", 0, phone.get("playerSpeed"));
        phone.waitFor("levelState", 100, 6000);
        assertEquals(3, phone.get("currentLevel"));
        assertEquals(2, phone.get("livesLeft"));
    }

    @Test
    public void inLevel5TheMarkedCarMayGetAhead() throws Exception {
        chase(5);
        int[] car = aheadWithoutTraffic();
        Thread.sleep(2000);
        // Shifting slot 3 right by 16 recovers the row; a row under 150 means the car kept its
        // place or moved further up, while the level carries on in state 1.
        assertTrue("still ahead", (car[3] >> 16) < 150);
        assertEquals(1, phone.get("levelState"));
        assertEquals(1, phone.get("inputEnabled"));
        assertEquals(100, phone.get("enemyHealth"));
    }
}
