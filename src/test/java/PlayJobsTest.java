import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 8 to 14: live play, map events, pause, stage clear and failure, challenges, stage picker. */
public class PlayJobsTest {
    /**
     * Set by mainMenu at the start of each test; p() and the failure message in await read it, so
     * neither helper works before that.
     */
    private Game g;

    @Before
    public void setUp() {
        // Every test starts with empty record stores, so no saved career or picker unlock from an
        // earlier test changes which menu entry the cursor opens on.
        Phone.clearStores();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the phone after each test lets the next test's Phone.start build a new MIDlet
        // and game loop.
        Phone.stop();
    }

    private PlayerStats p() {
        return g.gameData.actors[0];
    }

    private void await(String what, BooleanSupplier c) throws InterruptedException {
        // Each wait may take up to 8 s. On timeout the message gives state, phase, subState,
        // position and action, which show where the flow stopped.
        if (!Phone.waitFor(c, 8000)) {
            fail(what + ": state " + g.state + " phase " + g.phase + " sub " + g.subState + " x " + p().posX
                    + " y " + p().posY + " action " + p().action);
        }
    }

    private void press(int key) throws InterruptedException {
        // The condition always holds, so press does not wait on the game after the key; callers
        // follow it with their own await.
        Phone.press(g, key, () -> true);
    }

    /** Presses a play key once the player stands idle (keys are ignored mid-move). */
    private void playKey(int key) throws InterruptedException {
        await("idle", () -> g.subState == 6 && p().action == 0);
        press(key);
    }

    /** Starts the MIDlet, picks the first language and waits in the main menu. */
    private void mainMenu() throws Exception {
        g = Phone.start(FreeRunningMidlet.class).gameLoop;
        await("language picker", () -> g.state == 3 && g.inputEnabled);
        press(Phone.FIRE);
        await("main menu", () -> g.state == 4 && g.phase == 0 && g.inputEnabled);
    }

    /** Main menu, mode menu, career New, intro card of stage 0: waits there. */
    private void careerIntro() throws Exception {
        mainMenu();
        press(Phone.FIRE);
        await("mode menu", () -> g.state == 6 && g.inputEnabled);
        press(Phone.FIRE);
        await("career menu", () -> g.state == 33 && g.inputEnabled);
        press(Phone.FIRE);
        await("intro card", () -> g.state == 16 && g.inputEnabled);
    }

    /** From an intro card or a loading stage to live play, through the start dialog. */
    private void startPlay() throws Exception {
        if (g.state == 16) {
            press(Phone.FIRE);
        }
        // The FIRE is sent only once scriptAdvance is clear as well as input being enabled.
        await("start dialog", () -> g.state == 20 && g.subState == 3 && !g.scriptAdvance && g.inputEnabled);
        press(Phone.FIRE);
        await("live play", () -> g.subState == 6 && p().action == 0);
    }

    /** Waits until the pause menu has been set up and drawn. */
    private void pauseMenu() throws InterruptedException {
        // Requiring prevSubState 8 and a clean list as well as subState 8 keeps the next key from
        // reaching the menu before its list is built.
        await("pause menu", () -> g.state == 20 && g.subState == 8 && g.prevSubState == 8 && !g.listDirty && g.inputEnabled);
    }

    /** Puts the idle player at a floor cell of row 10 (walking there takes seconds per stage). */
    private void placeOnRow10(int col) throws InterruptedException {
        await("idle", () -> g.subState == 6 && p().action == 0);
        // x and y are written under the game's lock so the game loop cannot run a frame with only
        // one of them moved.
        synchronized (g) {
            // Cells are 16 px and the actor stands at the cell's middle: column 12 gives x 200,
            // and row 10 gives y 168.
            p().posX = col * 16 + 8;
            p().posY = 10 * 16 + 8;
        }
    }

    /** Steps from (12,10) onto the goal event (13,10), skips its dialog, waits for the result. */
    private void reachGoal() throws InterruptedException {
        placeOnRow10(12);
        // From column 12, '6' steps right onto the goal event at column 13.
        press('6');
        await("goal dialog", () -> g.subState == 3 && g.gameData.eventKind == 1 && g.inputEnabled);
        press(Phone.SOFT_RIGHT);
        await("stage result", () -> g.subState == 9 && g.inputEnabled);
    }

    @Test
    public void livePlayWalksFallsIsHurtAndCollects() throws Exception {
        careerIntro();
        startPlay();
        // The start cell (2,5) gives 2 * 16 + 8 = 40 and 5 * 16 + 8 = 88.
        assertEquals(40, p().posX);
        assertEquals(88, p().posY);
        playKey('6');
        await("walks right", () -> p().action == 1 && p().posX > 40);
        press('6');
        await("runs", () -> p().action == 2);
        press('2');
        await("jumps", () -> p().action == 4 && p().posY < 88);
        // past the end of the upper floor the player drops down the pole column to floor row 10
        await("lands on row 10", () -> p().posY == 168 && p().action == 0);
        assertEquals(96, p().posX);
        assertEquals(100, p().health);
        playKey('4');
        await("turns left", () -> p().facing == 256);
        assertEquals(96, p().posX);
        press('4');
        await("hazard hits", () -> p().health < 100);
        assertEquals(50, p().health);
        assertTrue(p().posX > 64);
        playKey('6');
        await("turns right", () -> p().facing == 64);
        press('6');
        press('6'); // walks, then runs
        await("collects health item and coin", () -> p().score == 600);
        assertEquals(80, p().health);
        // Only one pickup counts toward collected, although both the health item and the coin were
        // taken.
        assertEquals(1, g.tileMap.collected);
        assertEquals("music track queued", 7, g.lastTrack);
    }

    @Test
    public void mapEventsOpenDialogsAndTheGoalClears() throws Exception {
        careerIntro();
        // FIRE on the intro card enters the stage; the event on the start cell opens its dialog
        // before any play key.
        press(Phone.FIRE);
        // the start cell holds event 1: its dialog opens at once and moves the target to the goal
        await("start dialog", () -> g.state == 20 && g.subState == 3 && g.inputEnabled);
        assertEquals(0, g.gameData.eventKind);
        // eventDone is indexed by event number: event 1 is done at this point and the goal's event
        // 2 is not.
        assertEquals(1, g.tileMap.eventDone[1]);
        assertEquals(0, g.tileMap.eventDone[2]);
        assertArrayEquals(new int[] {13, 10}, new int[] {g.tileMap.targetTile[0], g.tileMap.targetTile[1]});
        press(Phone.FIRE);
        await("play after the last page", () -> g.subState == 6);
        placeOnRow10(12);
        press('6');
        await("goal dialog", () -> g.subState == 3 && g.inputEnabled);
        assertEquals(1, g.gameData.eventKind);
        assertEquals(1, g.tileMap.eventDone[2]);
        press(Phone.SOFT_RIGHT);
        await("skip leads to the stage clear", () -> g.subState == 9);
    }

    @Test
    public void pauseMenuResumesOpensSettingsHelpAndQuits() throws Exception {
        careerIntro();
        startPlay();
        press('#');
        pauseMenu();
        press(Phone.FIRE); // Resume
        await("resumed", () -> g.subState == 6);
        // hideNotify and showNotify are called under the lock, the same lock the game loop holds
        // while it runs a frame.
        synchronized (g) {
            g.hideNotify();
        }
        assertTrue(g.paused);
        synchronized (g) {
            g.showNotify();
        }
        assertFalse(g.paused);
        // After showNotify the pause menu is shown rather than play, so the next key goes to that
        // menu.
        pauseMenu();
        // '8' moves one entry down from Resume to Settings; two moves reach Help.
        press('8');
        press(Phone.FIRE); // Settings
        await("settings", () -> g.state == 9 && g.inputEnabled);
        press(Phone.FIRE);
        pauseMenu();
        press('8');
        press('8');
        press(Phone.FIRE); // Help
        await("help", () -> g.state == 8 && g.inputEnabled);
        press(Phone.FIRE);
        pauseMenu();
        press(Phone.UP);
        press(Phone.FIRE); // Quit
        await("quit prompt", () -> g.subState == 11 && g.inputEnabled);
        // '2' declines the quit prompt and returns to the pause menu, and '1' confirms it.
        press('2');
        pauseMenu();
        press(Phone.UP);
        press(Phone.FIRE);
        await("quit prompt", () -> g.subState == 11);
        press('1');
        await("main menu", () -> g.state == 4 && g.phase == 0 && g.inputEnabled);
    }

    /** Plays the stage from its intro card to the goal, then on to the rank screen. */
    private void playToRankScreen() throws Exception {
        startPlay();
        reachGoal();
        press(Phone.FIRE);
        await("rank screen", () -> g.state == 22 && g.inputEnabled);
    }

    @Test
    public void stageClearSavesTheNextStageAndTheEndingDeletesTheCareer() throws Exception {
        careerIntro();
        startPlay();
        reachGoal();
        // The saved total is score + 200 + timeLeft, read on the result screen. For example 600 +
        // 200 + 300 gives 1100.
        int total = p().score + 200 + g.tileMap.timeLeft;
        press(Phone.FIRE);
        await("rank screen", () -> g.state == 22 && g.inputEnabled);
        press(Phone.FIRE);
        await("next intro card", () -> g.state == 16 && g.inputEnabled);
        assertEquals(1, g.gameData.stage);
        // Store "b" holds the next stage and then the total.
        assertArrayEquals(new int[] {1, total}, Phone.ints("b"));
        playToRankScreen();
        // SOFT_RIGHT on the rank screen leaves to the career menu, but the career has already been
        // saved at stage 2.
        press(Phone.SOFT_RIGHT);
        await("career menu", () -> g.state == 33 && g.inputEnabled);
        assertEquals(2, Phone.ints("b")[0]);
        press(Phone.FIRE); // Continue
        await("intro card", () -> g.state == 16 && g.inputEnabled);
        synchronized (g) { // the last career stage (playing 11 more stages would take long)
            g.gameData.stage = 13;
        }
        playToRankScreen();
        press(Phone.FIRE);
        await("ending text", () -> g.state == 25 && g.inputEnabled);
        press(Phone.SOFT_RIGHT);
        await("career menu", () -> g.state == 33 && g.inputEnabled);
        // The ending deletes the career record.
        assertNull(Phone.record("b", 1));
        // The cursor is moved up to the first entry (New) from wherever the menu opened.
        while (g.cursor != 0) {
            press(Phone.UP);
        }
        press(Phone.FIRE); // New
        await("intro card", () -> g.state == 16 && g.inputEnabled);
        synchronized (g) { // the last career stage again
            g.gameData.stage = 13;
        }
        playToRankScreen();
        press(Phone.SOFT_RIGHT);
        await("soft right after the last stage: the ending text", () -> g.state == 25 && g.inputEnabled);
        assertNull(Phone.record("c", 1)); // no picker stage unlocked
    }

    @Test
    public void stageFailedRetriesFromTheStartScoreOrLeaves() throws Exception {
        mainMenu();
        synchronized (g) { // a saved career with score 1000 (earning it takes a few stages)
            // saveSlot(1) writes the career with this score, giving the career menu a saved game
            // to continue.
            p().score = 1000;
            g.saveSlot(1);
        }
        press(Phone.FIRE);
        await("mode menu", () -> g.state == 6 && g.inputEnabled);
        press(Phone.FIRE);
        // With a saved career, the menu opens on Continue (cursor 1).
        await("career menu on Continue", () -> g.state == 33 && g.cursor == 1 && g.inputEnabled);
        press(Phone.FIRE);
        await("intro card", () -> g.state == 16 && g.inputEnabled);
        press(Phone.SOFT_RIGHT); // backs out and starts a new career instead
        await("career menu", () -> g.state == 33 && g.inputEnabled);
        press(Phone.UP);
        press(Phone.FIRE);
        // New over a saved career asks before replacing it; '1' confirms.
        await("replace prompt", () -> g.phase == 20 && g.inputEnabled);
        press('1');
        await("intro card", () -> g.state == 16 && g.inputEnabled);
        startPlay();
        // The fresh career starts from 0 rather than the saved 1000.
        assertEquals(0, p().score);
        placeOnRow10(8);
        playKey('6');
        await("collects", () -> p().score == 600);
        // A key against the facing stops the run without turning.
        press('4'); // stops
        // runs left off the floor into the pit at (2,10) and falls off the screen
        placeOnRow10(3);
        playKey('4');
        press('4');
        press('4');
        await("failed", () -> g.subState == 10 && g.inputEnabled);
        // '1' retries the same stage from the career's starting score, so the 600 collected in
        // this run is gone.
        press('1');
        await("retry", () -> g.state == 20 && g.subState == 3 && g.inputEnabled);
        assertEquals(0, g.gameData.stage);
        assertEquals("the new career's starting score", 0, p().score);
        startPlay();
        synchronized (g) {
            g.sfxVolume = 3; // the fastest sound level still waits 10 ms a frame
        }
        int start = g.tileMap.timeLeft;
        // At no less than 10 ms a frame, 500 ms allows at most about 50 timer ticks; 51 leaves
        // room for one tick at the edge.
        Thread.sleep(500);
        int ticks = start - g.tileMap.timeLeft;
        assertTrue("ticks in 500 ms: " + ticks, ticks > 0 && ticks <= 51);
        synchronized (g) { // runs out of time (600 ticks would take 30 s)
            g.tileMap.timeLeft = 1;
        }
        await("failed", () -> g.subState == 10 && g.inputEnabled);
        // '2' on the failure screen leaves to the career menu.
        press('2');
        await("career menu", () -> g.state == 33 && g.inputEnabled);
    }

    @Test
    public void challengesUnlockWithTheCareerAndReplayOrLeave() throws Exception {
        mainMenu();
        press('6');
        press(Phone.FIRE);
        await("challenges", () -> g.state == 7 && g.phase == 0 && g.inputEnabled);
        press('8');
        press(Phone.FIRE);
        // With no saved career, challenge 2 is locked; FIRE closes the notice and returns to the
        // list.
        await("challenge 2 locked", () -> g.phase == 20 && g.inputEnabled);
        press(Phone.FIRE);
        await("list again", () -> g.phase == 0 && g.inputEnabled);
        synchronized (g) { // a career saved at stage 2 (clearing two stages would take long)
            // A career saved at stage 2 opens challenge 2 but not challenge 3.
            g.gameData.stage = 2;
            g.saveSlot(1);
        }
        press('8');
        press(Phone.FIRE);
        await("challenge 3 locked", () -> g.phase == 20 && g.inputEnabled);
        press(Phone.FIRE);
        // '2' moves the cursor back up from challenge 3 to challenge 2.
        press('2');
        press(Phone.FIRE);
        await("challenge 2 intro", () -> g.state == 16 && g.inputEnabled);
        // Challenge 2 plays stage 16.
        assertEquals(16, g.gameData.stage);
        startPlay();
        placeOnRow10(9);
        press('6');
        // The challenge sets a collect goal, so taking the coin clears the stage without reaching
        // the goal event.
        await("cleared by the coin", () -> g.subState == 9 && g.inputEnabled);
        // '1' on a challenge result replays the same stage, and '2' returns to the challenge list.
        press('1');
        await("replay", () -> g.state == 20 && g.subState == 3 && g.inputEnabled);
        assertEquals(16, g.gameData.stage);
        startPlay();
        reachGoal();
        press('2');
        await("challenges", () -> g.state == 7 && g.phase == 0 && g.inputEnabled);
    }

    @Test
    public void stagePickerUnlocksStageByStageUpTo58() throws Exception {
        mainMenu();
        press(Phone.FIRE);
        await("mode menu", () -> g.state == 6 && g.inputEnabled);
        press('8');
        press(Phone.FIRE);
        await("picker", () -> g.state == 34 && g.inputEnabled);
        press(Phone.RIGHT);
        // In a fresh picker, RIGHT lands on 19, the only open stage. The text is redrawn before
        // FIRE is pressed.
        await("only stage 19 is open", () -> g.selection == 19 && !g.textDirty);
        press(Phone.FIRE);
        startPlay();
        assertEquals(19, g.gameData.stage);
        reachGoal();
        press('1');
        await("picker", () -> g.state == 34 && g.inputEnabled);
        // Store "c" holds the highest open stage, which clearing 19 raises to 20.
        assertArrayEquals(new int[] {20}, Phone.ints("c"));
        assertEquals(20, g.selection); // the picker opens on the highest open stage
        press(Phone.FIRE);
        startPlay();
        reachGoal();
        press('2');
        await("mode menu", () -> g.state == 6 && g.inputEnabled);
        assertArrayEquals(new int[] {21}, Phone.ints("c"));
        synchronized (g) { // every stage up to 58 unlocked (clearing 37 more would take long)
            p().unlockedStage = 58;
            // saveSlot(2) writes the picker unlock that the next picker visit reads.
            g.saveSlot(2);
        }
        press('8');
        press(Phone.FIRE);
        await("picker", () -> g.state == 34 && g.inputEnabled);
        assertEquals(58, g.selection);
        press(Phone.FIRE);
        startPlay();
        reachGoal();
        // FIRE on the result of stage 58 leads to the mode menu.
        press(Phone.FIRE);
        await("mode menu", () -> g.state == 6 && g.inputEnabled);
        // Clearing stage 58 leaves the unlock at 58; it does not rise past it.
        assertArrayEquals(new int[] {58}, Phone.ints("c"));
    }
}
