import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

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
        assertEquals(26, phone.get("selection"));
        assertEquals(23, phone.get("menuTop"));
        assertNull(Phone.record("SS"));
    }

    @Test
    public void aSavedGameGivesTheMenuItsContinueEntry() throws Exception {
        phone = Phone.start();
        phone.stop();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(2);
        RecordStore rs = RecordStore.openRecordStore("SG", true);
        rs.addRecord(bytes.toByteArray(), 0, 4);
        rs.closeRecordStore();
        phone = Phone.relaunch();
        assertEquals(22, phone.get("menuTop"));
        assertEquals(1, phone.get("isExitRequested"));
    }
}
