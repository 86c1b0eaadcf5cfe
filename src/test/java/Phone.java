import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the real GameMidlet in MicroEmulator without a window, as the emulator's
 * Headless launcher does, with its record stores in files under target/. Each start loads the
 * game's classes afresh, so a second start is a relaunch: the statics begin anew and only the
 * record stores remain. The game's state is read from its static fields.
 */
public final class Phone {

    /**
     * Key codes the emulated device gives its soft keys.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * start() deletes this whole folder, which holds the file record stores that --rms file keeps
     * between launches.
     */
    private static final File RECORDS = new File(System.getProperty("user.home"), ".microemulator");

    private final Class<?> canvas;

    private Phone(Class<?> canvas) {
        this.canvas = canvas;
    }

    /** A first start, with no record stores left from earlier tests. */
    public static Phone start() throws Exception {
        deleteRecords(RECORDS);
        return relaunch();
    }

    /** Starts the game again, keeping the record stores. */
    public static Phone relaunch() throws Exception {
        // Returns once the MIDlet is running, so the current MIDlet is the one just launched.
        Headless.main(new String[] {"--rms", "file", "GameMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // GameCanvas comes through the MIDlet's own class loader, so the fields read are those of
        // this launch and not a copy of the class from an earlier one.
        Phone phone = new Phone(midlet.getClass().getClassLoader().loadClass("GameCanvas"));
        // Returns only once gameState reaches 8, and fails after 20 s.
        phone.waitFor("gameState", 8, 20000);
        return phone;
    }

    /**
     * Children go first because File.delete removes only empty folders. A missing folder lists
     * null and is passed over.
     */
    private static void deleteRecords(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecords(children[i]);
        }
        file.delete();
    }

    /** Ends the game as the host does, so that it paints no more. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    private Field field(String name) throws Exception {
        // Finds only fields declared in GameCanvas itself, not inherited ones.
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static int, byte, short, long or boolean field of GameCanvas, as an int. */
    public int get(String name) throws Exception {
        Object value = field(name).get(null);
        // Any other field type throws ClassCastException. A long is cut to its low 32 bits.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    public Object object(String name) throws Exception {
        // Gives the game's live object, so an array read here changes as the game runs.
        return field(name).get(null);
    }

    public void set(String name, Object value) throws Exception {
        // The value must be boxed to suit the field, e.g. Integer for an int.
        field(name).set(null, value);
    }

    /** Calls a static method of GameCanvas by name, the one with as many parameters as given. */
    public Object call(String name, Object... args) throws Exception {
        java.lang.reflect.Method[] methods = canvas.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first match in getDeclaredMethods order wins, and that order is unspecified, so
            // overloads with the same count can't be told apart.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Whether the game's canvas is what the phone shows. */
    public boolean shown() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The class is matched by name because the test's own GameCanvas class is not the launched
        // one.
        return display != null && display.getCurrent() instanceof Canvas
                && display.getCurrent().getClass().getName().equals("GameCanvas");
    }

    /** Presses and releases a key through the emulator's event queue, then lets a few frames pass. */
    public void key(int keyCode) throws Exception {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /** Presses the digit keys of a string in turn. */
    public void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code, so '5' sends 53, MIDP's KEY_NUM5.
            key(digits.charAt(i));
        }
    }

    public void keyDown(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The pause gives the game frames to see the key.
        Thread.sleep(150);
    }

    public void keyUp(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** A short press, shorter than the 100 ms after which a held key repeats. */
    public void tap(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // 60 ms stays under the 100 ms repeat delay. keyUp then waits its own 150 ms.
        Thread.sleep(60);
        keyUp(keyCode);
    }

    /** Soft keys are taken at most once per 500 ms: this waits that long before pressing. */
    public void soft(int keyCode) throws Exception {
        // 550 ms clears the 500 ms gate even right after another soft key.
        Thread.sleep(550);
        key(keyCode);
    }

    public void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (get(name) != value) {
            if (System.currentTimeMillis() > end) {
                // The value in the message is read again, so it can differ from the one that
                // failed.
                throw new AssertionError(name + " stayed " + get(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Record 1 of a record store, or null when the store or the record is missing. */
    public static byte[] record(String store) throws Exception {
        // MIDP gives null when there are no stores at all.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                // With false, a missing store is not created.
                RecordStore rs = RecordStore.openRecordStore(store, false);
                try {
                    return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
                } finally {
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }

    /** A first start with "SG" holding a saved level, so the menu's entry 0 is Continue. */
    public static Phone startSaved(int level) throws Exception {
        // The first run clears old stores and is stopped, so the record written here is what the
        // relaunch finds.
        start().stop();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // writeInt is big-endian: level 2 is written as {0, 0, 0, 2}.
        new java.io.DataOutputStream(bytes).writeInt(level);
        RecordStore rs = RecordStore.openRecordStore("SG", true);
        rs.addRecord(bytes.toByteArray(), 0, 4);
        rs.closeRecordStore();
        return relaunch();
    }

    /** From a level's intro, the left soft key leads through loading into play. */
    public void play() throws Exception {
        waitFor("levelState", 100, 5000);
        soft(LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        // Waits until levelState is at most 10. A timeout does not fail here.
        while (get("levelState") > 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
