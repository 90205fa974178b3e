import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;
import org.w3c.dom.Node;

/**
 * The phone for tests: runs a MIDlet in this JVM on MicroEmulator without a window, the way
 * org.microemu.app.Headless does, on the device of stubs/device.xml (132x176, the game's key codes).
 * The MIDlet is loaded by the test class loader (no MicroEmulator class rewriting), so a test can
 * cast it and reach its fields. getAppProperty answers the pom's jar manifest entries. Record stores
 * live in memory, survive start() and are emptied by clearStores().
 */
public final class Phone {
    public static final int FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60,
            LEFT = -61, RIGHT = -62, STAR = 42, POUND = 35; // digit keys are '0'..'9' (48..57)

    static {
        // Static initializers run in order, so this is set before CONTEXT builds the J2SE display
        // and fonts.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * One manager serves every start, which is why record stores outlive a MIDlet.
     */
    private static final RecordStoreManager STORES = new MemoryRecordStoreManager();
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) {
            // Resources come through the running MIDlet's class, so its class loader's path is
            // searched.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    private static ThreadGroup threads;
    private static MIDlet midlet;
    private static MIDletAccess access;
    private static volatile boolean quit;

    private Phone() {
    }

    /** Stops any running MIDlet, then creates and starts a new one; record stores are kept. */
    public static <T extends MIDlet> T start(Class<T> midletClass) throws Exception {
        stop();
        quit = false;
        final Common common = new Common(CONTEXT) {
            {
                File pom = new File("pom.xml");
                if (pom.isFile()) { // the jar's manifest entries, as MicroEmulator reads them from a jar
                    org.w3c.dom.Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom);
                    // Only direct children of the root are read, so a version nested in a parent
                    // or dependency is skipped; with no version it stays empty.
                    String version = "";
                    for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                        version = "version".equals(n.getNodeName()) ? n.getTextContent().trim() : version;
                    }
                    Node entries = d.getElementsByTagName("manifestEntries").item(0);
                    for (Node n = entries == null ? null : entries.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            jad.getMainAttributes().putValue(n.getNodeName(),
                                    n.getTextContent().trim().replace("${project.version}", version));
                        }
                    }
                }
            }

            // Without this override MicroEmulator would go back to its launcher screen.
            public void notifyDestroyed(MIDletContext context) { // no launcher screen afterwards
                quit = true;
            }
        };
        common.setRecordStoreManager(STORES);
        // Relative to the working directory, so stubs/device.xml resolves from where the tests
        // run.
        ClassLoader stubs = new URLClassLoader(new URL[] {new File(".").toURI().toURL()}, Phone.class.getClassLoader());
        common.setDevice(DeviceImpl.create(CONTEXT, stubs, "stubs/device.xml", J2SEDevice.class));
        Launcher.setSuiteName(common.getAppProperty("MIDlet-Name"));
        // --usesystemclassloader keeps the MIDlet on the test class loader, so tests can cast it.
        final List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", midletClass.getName()));
        threads = new ThreadGroup("midlet"); // every thread the MIDlet starts lands here, for stop()
        final Throwable[] failure = new Throwable[1];
        // A thread inherits its creator's group, so threads the MIDlet starts from here end up in
        // threads.
        Thread starter = new Thread(threads, new Runnable() {
            public void run() {
                try {
                    common.initParams(args, null, J2SEDevice.class);
                    common.initMIDlet(true);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        }, "midlet-start");
        starter.start();
        // Initialisation has finished or failed before the current MIDlet is read.
        starter.join();
        midlet = MIDletBridge.getCurrentMIDlet();
        access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
        // failure[0] stays null when initialisation returned without throwing.
        if (!midletClass.isInstance(midlet)) {
            throw new IllegalStateException(midletClass.getName() + " did not start (see the log above)", failure[0]);
        }
        return midletClass.cast(midlet);
    }

    /** Destroys the running MIDlet, if any, and ends every thread it started. */
    @SuppressWarnings("deprecation")
    public static void stop() throws InterruptedException {
        // Nothing started, or already stopped.
        if (threads == null) {
            return;
        }
        if (access != null) {
            try {
                access.destroyApp(true);
            } catch (Throwable e) {
                // a MIDlet may refuse; its threads end below all the same
            }
            if (access.getDisplayAccess() != null) {
                access.getDisplayAccess().clean(); // ends MicroEmulator's event thread and timer of this MIDlet
            }
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet)); // no-op after a quit
        }
        // 16 spare slots cover threads started between the count and the enumerate; enumerate
        // drops any beyond the array.
        Thread[] list = new Thread[threads.activeCount() + 16];
        int n = threads.enumerate(list, true);
        // All joins share one 200 ms budget; each waits at least 1 ms because join(0) would wait
        // forever.
        long end = System.currentTimeMillis() + 200;
        for (int i = 0; i < n; i++) {
            list[i].join(Math.max(1, end - System.currentTimeMillis()));
        }
        for (int i = 0; i < n; i++) {
            if (list[i].isAlive()) {
                list[i].stop(); // the game loop never returns and ignores interrupts
                list[i].join(2000);
            }
        }
        // Clearing these makes a second stop return at once.
        threads = null;
        midlet = null;
        access = null;
    }

    /** Whether the MIDlet called notifyDestroyed since it started. */
    public static boolean quit() {
        return quit;
    }

    /** Deletes every record store. */
    public static void clearStores() {
        STORES.deleteStores();
    }

    /** The bytes of record id of the store, or null if the store or the record does not exist. */
    public static byte[] record(String store, int id) {
        try {
            RecordStore rs = STORES.openRecordStore(store, false);
            try {
                // Record ids start at 1.
                return rs.getRecord(id);
            } catch (InvalidRecordIDException e) {
                return null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number of records in the store, or -1 if it does not exist. */
    public static int records(String store) {
        try {
            RecordStore rs = STORES.openRecordStore(store, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (RecordStoreNotFoundException e) {
            return -1;
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The big-endian ints of record 1 of the store, or null if it does not exist. */
    public static int[] ints(String store) {
        byte[] b = record(store, 1);
        if (b == null) {
            return null;
        }
        // Bytes past the last multiple of 4 are ignored.
        int[] v = new int[b.length / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = RmsStore.readIntAt(b, i * 4);
        }
        return v;
    }

    /**
     * Presses key once the game takes keys on a settled screen, waits until the frame that handled
     * it has ended, then up to 8 s for the effect.
     */
    public static void press(final Game game, int key, BooleanSupplier effect) throws InterruptedException {
        // state == prevState means no screen change is under way, so the key reaches a settled
        // screen.
        if (!waitFor(() -> game.inputEnabled && game.state == game.prevState, 8000)) {
            throw new AssertionError("no input for key " + key + " (state " + game.state + ", phase " + game.phase + ", subState " + game.subState + ")");
        }
        game.keyPressed(key);
        // -1000 means no pending key: the loop has taken this one.
        waitFor(() -> game.pendingKey == -1000, 8000);
        // An empty block still waits for the lock, which the loop holds through each frame.
        synchronized (game) { // the frame that took the key has ended
        }
        if (!waitFor(effect, 8000)) {
            throw new AssertionError("no effect of key " + key + " (state " + game.state + ", phase " + game.phase + ", subState " + game.subState + ")");
        }
    }

    /** Polls until the condition holds or the time is up; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms without the game lock, so a condition reads fields while a frame may be
        // running.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }
}
