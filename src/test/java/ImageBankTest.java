import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text chunks, .mgd packs and text paging of ImageBank, on a chunk file and a pack written by this
 * test to the root of the test class path, where ImageBank's resource lookup finds them. The phone
 * runs only so that Image.createImage has a device.
 */
public class ImageBankTest {
    /**
     * <1> follows <12>, so a prefix match would find the wrong entry; <4>, the last, has no line
     * end.
     */
    private static final String TEXT = "<12>+5\r\n<1>+12+-3 + 7\r\nfirst line\r\nsecond\r\n<3>\r\nonly\r\n<4>+9";
    private ImageBank bank;

    @BeforeClass
    public static void writeResourcesAndStartPhone() throws Exception {
        File root = new File(ImageBankTest.class.getResource("/").toURI());
        write(new File(root, "ibtest.txt"), TEXT.getBytes("ISO-8859-1"));
        BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 3, new byte[] {0x78, (byte) 0xB6, (byte) 0xEE},
                        new byte[] {2, 0x10, 0x20}, new byte[] {2, 0x10, 0x20}));
        // Only pixel (1, 1) takes palette index 2; the rest keep index 0, so the two pixels read
        // differ.
        png.getRaster().setSample(1, 1, 0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        byte[][] entries = {"<5>+1+2\r\nhello\r\n".getBytes("ISO-8859-1"), {1, -2, (byte) 0x80}, out.toByteArray()};
        // Data in reverse entry order: offsets are absolute, not running sums of sizes.
        ByteBuffer pack = ByteBuffer.allocate(28 + entries[0].length + 3 + entries[2].length).order(ByteOrder.LITTLE_ENDIAN);
        // Pack ints are little-endian, unlike the big-endian record ints that Phone.ints reads.
        pack.putInt(3);
        // Offsets count back from the end, so entry 0's data is last and entry 2 starts at byte
        // 28, where the loop below writes it first.
        int offset = pack.capacity();
        for (byte[] e : entries) {
            offset -= e.length;
            pack.putInt(e.length).putInt(offset);
        }
        for (int i = 2; i >= 0; i--) {
            pack.put(entries[i]);
        }
        write(new File(root, "ibtest.mgd"), pack.array());
        Phone.start(FreeRunningMidlet.class);
    }

    private static void write(File f, byte[] data) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        Phone.stop();
    }

    @Before
    public void newBankSizedLikeTheGame() {
        bank = new ImageBank(); // the slots Game.initGame sets up
        // -1000 fills the record values a parse does not set, and all of them when the tag is
        // missing.
        bank.initBuffers(132, 176, 2, -1000);
        bank.allocateChunk(0, 3900, 65);
        bank.allocateChunk(1, 2600, 1);
    }

    private String line(int slot) {
        byte[] b = bank.readLine(slot);
        return b == null ? null : new String(b);
    }

    @Test
    public void tagsValuesAndLinesOfATextChunk() {
        bank.loadChunk("ibtest.txt", 0);
        assertEquals(3, bank.parseValues(1, 0)); // <12> is not tag 1
        assertArrayEquals(new int[] {12, -3, 7, -1000}, java.util.Arrays.copyOf(bank.record[0], 4));
        assertEquals("first line", line(0));
        assertEquals("second", line(0));
        assertNull(line(0)); // the next entry starts
        assertEquals(1, bank.parseValues(12, 0));
        assertEquals(5, bank.record[0][0]);
        assertEquals(0, bank.parseValues(3, 0));
        assertEquals("only", line(0));
        assertEquals(1, bank.parseValues(4, 0)); // the last line has no line end
        assertEquals(9, bank.record[0][0]);
        assertEquals(-1, bank.parseValues(99, 0));
        assertEquals(-1000, bank.record[0][0]);
        // A failed lookup leaves the cursor at the start of the text.
        assertEquals(0, bank.cursors[0]);
        bank.loadChunk("ibtest-missing.txt", 0); // a missing file keeps the loaded text
        assertEquals(3, bank.parseValues(1, 0));
        assertEquals(-3, bank.record[0][1]);
    }

    @Test
    public void packEntriesAreFoundByTheirOffsets() {
        assertEquals(3, bank.loadPack("ibtest.mgd"));
        assertArrayEquals(new byte[] {1, -2, (byte) 0x80}, bank.extractChunk(1));
        bank.openData(0, 0);
        assertEquals(2, bank.parseValues(5, 0));
        assertEquals(2, bank.record[0][1]);
        assertEquals("hello", line(0));
        Image img = bank.loadPackedImage(2);
        assertEquals(3, img.getWidth());
        assertEquals(2, img.getHeight());
        assertEquals(0xEE2020, pixel(img, 1, 1));
        assertEquals(0x780202, pixel(img, 0, 0));
        bank.initPalette(3); // the result banner's palette swap
        bank.addPaletteEntry(0xEE2020, 0x296DB9);
        assertEquals(0x296DB9, pixel(bank.loadPackedImage(2), 1, 1));
        assertNull(bank.loadImage("ibtest-missing")); // no image to recolour
        assertEquals(0x780202, pixel(bank.loadPackedImage(2), 0, 0));
        bank.resetPalette();
        assertEquals(0xEE2020, pixel(bank.loadPackedImage(2), 1, 1)); // the pack itself is unchanged
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private String[] split(String text, int linesPerPage) {
        // the help screen's geometry: 120 px wide in 6 px glyphs = 20 characters a line
        byte[][] lines = bank.wrapLines(text.getBytes(), 120, 13 * linesPerPage, 6, 9, 4);
        String[] s = new String[lines.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = new String(lines[i]).replaceAll(" +$", ""); // a wrapped line may keep its blank
        }
        return s;
    }

    @Test
    public void textIsWrappedIntoLinesAndPages() {
        assertEquals(0, bank.getPageCount(7));
        // The first four words take 19 characters; adding " eeee" would pass 20, so the break
        // falls there.
        assertArrayEquals(new String[] {"aaaa bbbb cccc dddd", "eeee ffff"}, split("aaaa bbbb cccc dddd eeee ffff", 7));
        assertEquals(1, bank.getPageCount(7));
        assertArrayEquals(new String[] {"a;b"}, split("a;b", 7)); // no marker set yet
        bank.setMarker(';');
        assertArrayEquals(new String[] {"Soft right: goal", "#: pause", "one two three four", "five"},
                split("Soft right: goal;#: pause;one two three four five", 7));
        assertArrayEquals(new String[] {"", "", "", "", "x", "y"}, split(";;;;x;y", 7));
        // getPageCount counts the lines of the last wrap: 6 lines make 2 pages at 4 a page and 3
        // at 2.
        assertEquals(2, bank.getPageCount(4));
        assertEquals(3, bank.getPageCount(2));
        // an empty line that would open a page is dropped
        assertArrayEquals(new String[] {"", "", "x", "y"}, split(";;;;x;y", 2));
    }
}
