import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RmsStore on MicroEmulator's record stores: the running MIDlet installs the RMS (Phone keeps the
 * stores in memory). The store names used here are not the game's a/b/c.
 */
public class RmsStoreTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.clearStores();
        Phone.start(FreeRunningMidlet.class);
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        Phone.stop();
        Phone.clearStores();
    }

    @Before
    public void emptyTestStores() {
        // Both test stores are deleted before each test so that the record counts start from
        // nothing.
        new RmsStore().deleteStore("t");
        new RmsStore().deleteStore("none");
    }

    @Test
    public void writeReplacesRecordOneAndReadGivesTheIntsBackInOrder() {
        RmsStore s = new RmsStore();
        assertTrue(s.open("t", true));
        s.writeInt(7);
        s.writeInt(-2);
        s.close();
        // Opening for write again replaces record 1 instead of adding a second record.
        assertTrue(s.open("t", true)); // a second write replaces the first save
        s.writeInt(0x12C480FF);
        s.writeInt(-1000);
        s.writeInt(200);
        s.close();
        assertEquals(1, Phone.records("t"));
        // Each int is written as four big-endian bytes: -1000 is FF FF FC 18 and 200 is 00 00 00
        // C8.
        assertArrayEquals(new byte[] {0x12, (byte) 0xC4, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFC, 0x18, 0, 0, 0, (byte) 0xC8}, Phone.record("t", 1));
        assertTrue(s.open("t", false));
        assertEquals(0x12C480FF, s.readInt());
        assertEquals(-1000, s.readInt());
        assertEquals(200, s.readInt());
        s.close();
        assertEquals(1, Phone.records("t")); // reading adds nothing
    }

    @Test
    public void readOfAMissingStoreFailsAndCreatesNothing() {
        assertFalse(new RmsStore().open("none", false));
        // A count of -1 means no store exists, so opening for read does not create one.
        assertEquals(-1, Phone.records("none"));
    }
}
