/*
 * Menu screens are driven by key presses on the headless phone, each test starting from empty
 * record stores and stopping the phone afterwards. start waits for the picker or the main menu,
 * toMenu passes the picker with language 0, and toCareer goes on into the career screen (state
 * 33). Cases that play would take long to reach are set up by writing game fields or saves under
 * the game's lock, so no frame runs in between.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 7 of jobs.md: start, main menu, settings, help, about, career, loading. */
public class MenuJobsTest {
    private Game g;

    @Before
    public void clear() {
        Phone.clearStores();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    private void until(String what, BooleanSupplier c) throws Exception {
        assertTrue(what, Phone.waitFor(c, 8000));
    }

    private void start() throws Exception {
        g = Phone.start(FreeRunningMidlet.class).gameLoop;
        // The check reads as (picker at phase 0) or (main menu with input), because && binds
        // tighter than ||; the picker need not take input yet, since Phone.press waits for that
        // itself.
        until("picker or menu", () -> g.state == 3 && g.phase == 0 || menu());
    }

    private boolean menu() {
        return g.state == 4 && g.phase == 0 && g.inputEnabled;
    }

    /** Starts and passes the language picker with language 0 when it shows. */
    private void toMenu() throws Exception {
        start();
        // The picker shows only on a first run; once store a exists, start goes straight to state
        // 4.
        if (g.state == 3) {
            Phone.press(g, Phone.FIRE, () -> g.state == 4);
        }
        until("main menu", this::menu);
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b);
    }

    private static String lines(byte[][] lines) {
        StringBuilder s = new StringBuilder();
        for (byte[] line : lines) {
            // Each line is trimmed and joined by a single space, so wrapped text compares as one
            // sentence.
            s.append(' ').append(text(line).trim());
        }
        return s.toString().trim();
    }

    @Test
    public void firstRunPicksLanguageLaterStartsGoStraightToMenu() throws Exception {
        g = Phone.start(FreeRunningMidlet.class).gameLoop;
        // iconX stays null until the logo starts; piece 0 at centerX - 4 and piece 12 at centerX +
        // 20, centerY - 6 are their resting places.
        until("first logo piece placed", () -> { int[] x = g.iconX; return x != null && x[0] == g.centerX - 4; });
        until("logo assembled", () -> { int[] x = g.iconX, y = g.iconY; return x != null && x[12] == g.centerX + 20 && y[12] == g.centerY - 6; });
        until("language picker", () -> g.state == 3 && g.phase == 0 && g.inputEnabled);
        assertEquals(7, g.menuItems.length); // title + six languages
        Phone.press(g, Phone.UP, () -> g.cursor == 5); // wraps
        Phone.press(g, Phone.DOWN, () -> g.cursor == 0);
        Phone.press(g, Phone.DOWN, () -> g.cursor == 1);
        Phone.press(g, Phone.DOWN, () -> g.cursor == 2);
        Phone.press(g, Phone.FIRE, () -> g.state == 4);
        // Choosing language 2 writes store a at once: music 1, volume 2, language 2, fast flag 1.
        assertArrayEquals(new int[] {1, 2, 2, 1}, Phone.ints("a"));
        until("main menu", this::menu);
        // The stores are not cleared, so this start finds the saved language.
        start();
        assertEquals("no picker on a later start", 4, g.state);
        assertEquals(2, g.language);
    }

    @Test
    public void mainMenuCyclesSixItemsOverStage9AndAsksBeforeExit() throws Exception {
        toMenu();
        assertTrue(g.backdropLoaded);
        assertEquals(9, g.gameData.stage);
        // The menu backdrop plays stage 9 with the player at the centre of the start cell: col *
        // 16 + 8.
        assertEquals(g.tileMap.startCol * 16 + 8, g.gameData.actors[0].posX);
        assertEquals(6, g.menuItems.length);
        int x = g.tileMap.cameraTarget[0];
        // The camera target moving over the frames shows the backdrop scrolling.
        until("backdrop pans", () -> g.tileMap.cameraTarget[0] != x);
        Phone.press(g, Phone.LEFT, () -> g.cursor == 5);
        Phone.press(g, Phone.RIGHT, () -> g.cursor == 0);
        // Key codes 54 and 52 are the digits '6' and '4'.
        Phone.press(g, 54, () -> g.cursor == 1);
        Phone.press(g, 52, () -> g.cursor == 0);
        Phone.press(g, Phone.LEFT, () -> g.cursor == 5);
        Phone.press(g, Phone.FIRE, () -> g.phase == 20);
        // Code 50 is '2', which answers no to the exit question and returns to phase 0.
        Phone.press(g, 50, () -> g.phase == 0);
        assertEquals(4, g.state);
        Phone.press(g, Phone.FIRE, () -> g.phase == 20);
        // Code 49 is '1', which confirms; the MIDlet then calls notifyDestroyed, so Phone.quit
        // turns true.
        Phone.press(g, 49, Phone::quit);
    }

    @Test
    public void settingsAreSavedOnLeavingAndReadOnNextStart() throws Exception {
        toMenu();
        for (int i = 1; i <= 3; i++) {
            final int c = i;
            Phone.press(g, Phone.RIGHT, () -> g.cursor == c);
        }
        // State 9 phase 6 is the settings screen; waiting for textDirty to clear ensures the row
        // values have been drawn.
        Phone.press(g, Phone.FIRE, () -> g.state == 9 && g.phase == 6 && !g.textDirty); // row values shown
        assertEquals(1, g.musicOn);
        Phone.press(g, Phone.RIGHT, () -> g.musicOn == 0);
        Phone.press(g, Phone.DOWN, () -> g.selection == 1 && g.page == 1);
        // The volume goes from 2 to 3, and the next RIGHT wraps it to 1.
        Phone.press(g, Phone.RIGHT, () -> g.sfxVolume == 3);
        Phone.press(g, Phone.RIGHT, () -> g.sfxVolume == 1); // wraps
        Phone.press(g, Phone.DOWN, () -> g.selection == 2);
        // LEFT from language 0 wraps to the last language, 5.
        Phone.press(g, Phone.LEFT, () -> g.language == 5); // wraps
        Phone.press(g, Phone.FIRE, () -> g.state == 4);
        // Fire leaves settings and saves music 0, volume 1, language 5 and the fast flag 1.
        assertArrayEquals(new int[] {0, 1, 5, 1}, Phone.ints("a"));
        until("main menu", this::menu);
        start(); // the menu comes up only if lang_5.txt loaded (its texts 7 and 8 build the screens)
        until("main menu", this::menu);
        assertEquals(0, g.musicOn);
        assertEquals(1, g.sfxVolume);
        assertEquals(5, g.language);
        assertEquals("Exit", text(g.menuItems[5]));
    }

    @Test
    public void helpPagesAndFireLeaves() throws Exception {
        toMenu();
        Phone.press(g, Phone.RIGHT, () -> g.cursor == 1);
        Phone.press(g, Phone.RIGHT, () -> g.cursor == 2);
        Phone.press(g, Phone.FIRE, () -> g.state == 8 && g.phase == 5);
        assertEquals("Help", text(g.titleText));
        assertEquals("4 6: walk, run", text(g.menuItems[0]));
        // Seven lines fit on a help page, rounding up: for example, 15 lines give (15 + 6) / 7 = 3
        // pages.
        assertEquals((g.itemCount + 6) / 7, g.pageCount);
        Phone.press(g, Phone.LEFT, () -> g.page == 0); // no page before the first
        for (int p = 1; p < g.pageCount; p++) {
            final int q = p;
            Phone.press(g, Phone.RIGHT, () -> g.page == q);
        }
        Phone.press(g, Phone.RIGHT, () -> g.page == g.pageCount - 1); // none after the last
        Phone.press(g, Phone.FIRE, this::menu);
    }

    @Test
    public void aboutShowsManifestHeaderThenText9() throws Exception {
        toMenu();
        Phone.press(g, Phone.LEFT, () -> g.cursor == 5);
        Phone.press(g, Phone.LEFT, () -> g.cursor == 4);
        Phone.press(g, Phone.FIRE, () -> g.state == 10 && g.phase == 5);
        // Entries 2 and 3 come from the manifest's version and vendor values, which Phone builds
        // from the pom.
        assertEquals(4, g.optionItems.length);
        assertEquals("1.0.0", text(g.optionItems[2]));
        assertEquals("FreeRunning developers", text(g.optionItems[3]));
        assertEquals(6, g.itemCount); // ";;;;FreeRunning;Placeholder build"
        assertEquals("FreeRunning", text(g.menuItems[4]));
        assertEquals("Placeholder build", text(g.menuItems[5]));
        assertEquals(1, g.pageCount);
        Phone.press(g, Phone.FIRE, this::menu);
        synchronized (g) { // a text 9 of seven lines fills one page
            // The added text 9 has seven lines, ";;;;a;b;c", and the item count checked below
            // shows it is the entry read; (7 + 6) / 7 gives one page.
            byte[] text = ("<9>\r\n;;;;a;b;c\r\n" + new String(g.renderer.chunkData[1], 0, g.renderer.dataLengths[1], "ISO-8859-1")).getBytes("ISO-8859-1");
            System.arraycopy(text, 0, g.renderer.chunkData[1], 0, text.length);
            g.renderer.dataLengths[1] = text.length;
        }
        Phone.press(g, Phone.LEFT, () -> g.cursor == 5);
        Phone.press(g, Phone.LEFT, () -> g.cursor == 4);
        Phone.press(g, Phone.FIRE, () -> g.state == 10 && g.phase == 5);
        assertEquals(7, g.itemCount);
        assertEquals(1, g.pageCount);
    }

    private void toCareer() throws Exception {
        toMenu();
        // Fire on menu item 0 opens state 6, and a second Fire opens the career menu.
        Phone.press(g, Phone.FIRE, () -> g.state == 6 && g.phase == 0);
        Phone.press(g, Phone.FIRE, () -> g.state == 33 && g.phase == 0);
    }

    /** Saves career record "b" through the game (reaching a later stage by play would take long). */
    private void saveCareer(int stage, int score) {
        synchronized (g) {
            g.gameData.stage = stage;
            g.gameData.actors[0].score = score;
            g.saveSlot(1);
        }
    }

    @Test
    public void careerNewContinueBack() throws Exception {
        toCareer();
        assertEquals(0, g.cursor);
        Phone.press(g, Phone.DOWN, () -> g.cursor == 1);
        // Continue with no save in store b shows the phase 30 message.
        Phone.press(g, Phone.FIRE, () -> g.phase == 30); // no saved game
        assertEquals("No saved career.", lines(g.optionItems));
        Phone.press(g, Phone.FIRE, () -> g.phase == 0 && g.state == 33);
        Phone.press(g, Phone.DOWN, () -> g.cursor == 2);
        Phone.press(g, Phone.FIRE, () -> g.state == 6 && g.phase == 0); // Back
        Phone.press(g, Phone.FIRE, () -> g.state == 33 && g.phase == 0);
        // New with no save goes straight to loading (state 21) and writes stage 0, score 0 to
        // store b.
        Phone.press(g, Phone.FIRE, () -> g.state == 21); // New, nothing to replace
        assertArrayEquals(new int[] {0, 0}, Phone.ints("b"));
        until("intro card", () -> g.state == 16 && g.phase == 0);
        Phone.press(g, Phone.SOFT_RIGHT, () -> g.state == 33 && g.phase == 0);
        assertEquals("Continue is preselected", 1, g.cursor);
        saveCareer(4, 77);
        Phone.press(g, Phone.UP, () -> g.cursor == 0);
        // With a save present, New asks before replacing it; '2' keeps {4, 77} and '1' starts over
        // at {0, 0}.
        Phone.press(g, Phone.FIRE, () -> g.phase == 20); // replace?
        Phone.press(g, 50, () -> g.phase == 0);
        assertArrayEquals(new int[] {4, 77}, Phone.ints("b"));
        Phone.press(g, Phone.FIRE, () -> g.phase == 20);
        Phone.press(g, 49, () -> g.state == 21 || g.state == 16); // loaded once, 21 may last one frame
        assertArrayEquals(new int[] {0, 0}, Phone.ints("b"));
        until("intro card", () -> g.state == 16 && g.phase == 0);
        Phone.press(g, Phone.SOFT_RIGHT, () -> g.state == 33 && g.phase == 0);
        saveCareer(4, 77);
        // Stage 9 is set only in memory, so Continue must bring back stage 4 from store b; the
        // title shows it as stage 4 + 1.
        g.gameData.stage = 9;
        Phone.press(g, Phone.FIRE, () -> g.state == 16 && g.phase == 0); // Continue
        assertEquals(4, g.gameData.stage);
        assertEquals(77, g.gameData.actors[0].score);
        assertEquals("Stage 5", text(g.titleText));
    }

    @Test
    public void loadingSharedOnceThenIntroCardStageLoadAndPlay() throws Exception {
        toCareer();
        Phone.press(g, Phone.FIRE, () -> g.state == 21);
        until("intro card", () -> g.state == 16 && g.phase == 0);
        assertTrue(g.sharedDataLoaded);
        // The first trip through loading reads the shared data.
        assertEquals(920, g.gameData.rankThresholds[0]); // data.mgd entry 1, x 920
        assertNotNull(g.tileMap.hitBoxes);
        assertEquals("Stage 1", text(g.titleText));
        Phone.press(g, Phone.SOFT_RIGHT, () -> g.state == 33 && g.phase == 0);
        g.gameData.rankThresholds[0] = -1; // marks the shared data: a second shared load would reset it
        Phone.press(g, Phone.FIRE, () -> g.state == 16 && g.phase == 0); // Continue stage 0
        assertEquals(-1, g.gameData.rankThresholds[0]);
        // Fire on the intro card passes through state 17 into gameplay; the player stands at the
        // centre of start cell (2, 5).
        Phone.press(g, Phone.FIRE, () -> g.state == 17);
        until("gameplay", () -> g.state == 20);
        assertEquals(600, g.tileMap.timeLeft);
        assertEquals(100, g.gameData.actors[0].health);
        assertFalse(g.backdropLoaded);
        assertEquals(2 * 16 + 8, g.gameData.actors[0].posX);
        assertEquals(5 * 16 + 8, g.gameData.actors[0].posY);
    }
}
