/*
 * Each test starts the game on the in-memory phone with empty record stores and waits for the
 * language picker (state 3) to take input. The slot test works directly on Game's fields and the
 * phone's stores while holding the game's lock. The wrap test goes through Phone.press, which
 * waits for each key's frame to finish before checking the cursor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Game's save slots (record stores a, b, c) and the wrapping of the language picker and main menu. */
public class GameRulesTest {
    private Game game;

    @Before
    public void startToThePicker() throws Exception {
        // With no stored settings the game opens the language picker, which the setUp waits for;
        // it also leaves every slot empty for the first checkSlot calls.
        Phone.clearStores();
        game = Phone.start(FreeRunningMidlet.class).gameLoop;
        assertTrue(Phone.waitFor(() -> game.state == 3 && game.inputEnabled, 8000));
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void slotsRoundTripThroughTheirStores() {
        // Holding the game's lock keeps the game loop from running a frame between setting fields
        // and saving or reading them.
        synchronized (game) {
            PlayerStats p = game.gameData.actors[0];
            assertFalse(game.checkSlot(0));
            assertFalse(game.checkSlot(1));
            assertFalse(game.checkSlot(2));
            // settings as the settings screen would leave them
            game.musicOn = 0;
            game.sfxVolume = 3;
            game.language = 4;
            game.saveSlot(0);
            game.gameData.stage = 7;
            p.score = 123456;
            game.saveSlot(1);
            p.unlockedStage = 23;
            game.saveSlot(2);
            // Store a holds music, effect volume, language and the fast flag in that order; b
            // holds stage then score; c holds only the unlocked stage.
            assertArrayEquals(new int[] {0, 3, 4, 1}, Phone.ints("a")); // fastMode off is stored as 1
            assertArrayEquals(new int[] {7, 123456}, Phone.ints("b"));
            assertArrayEquals(new int[] {23}, Phone.ints("c"));
            assertTrue(game.checkSlot(0) && game.checkSlot(1) && game.checkSlot(2));
            // Every saved field is changed here, so the loads below can be seen to bring back the
            // stored values.
            game.musicOn = 1;
            game.sfxVolume = 2;
            game.language = 0;
            game.fastMode = true;
            game.gameData.stage = 0;
            p.score = 0;
            p.unlockedStage = 0;
            assertTrue(game.loadSlot(0));
            assertTrue(game.loadSlot(1));
            assertTrue(game.loadSlot(2));
            assertEquals(0, game.musicOn);
            assertEquals(3, game.sfxVolume);
            assertEquals(4, game.language);
            assertFalse(game.fastMode);
            assertEquals(7, game.gameData.stage);
            assertEquals(123456, p.score);
            assertEquals(23, p.unlockedStage);
            game.gameData.stage = 8;
            game.saveSlot(1); // a new save replaces the old one
            // One record after a second save shows that saveSlot rewrites record 1 rather than
            // adding a record.
            assertEquals(1, Phone.records("b"));
            assertArrayEquals(new int[] {8, 123456}, Phone.ints("b"));
            Phone.clearStores();
            assertFalse(game.loadSlot(1)); // nothing saved: false, and the fields stay
            assertEquals(8, game.gameData.stage);
            // clearStores removed store c too, so slot 2 reads as empty again.
            assertFalse(game.checkSlot(2));
        }
    }

    @Test
    public void languagePickerAndMainMenuWrapAround() throws Exception {
        assertEquals(0, game.cursor);
        // UP from the first language wraps to the last, index 5.
        Phone.press(game, Phone.UP, () -> game.cursor == 5); // six languages
        Phone.press(game, Phone.DOWN, () -> game.cursor == 0);
        // Digit keys '2' and '8' move the picker's cursor like UP and DOWN.
        Phone.press(game, '2', () -> game.cursor == 5);
        Phone.press(game, '8', () -> game.cursor == 0);
        // Fire picks language 0 and opens the main menu, whose cursor starts at 0.
        Phone.press(game, Phone.FIRE, () -> game.state == 4 && game.phase == 0 && game.inputEnabled);
        assertEquals(0, game.cursor);
        Phone.press(game, Phone.LEFT, () -> game.cursor == 5); // six items
        Phone.press(game, Phone.RIGHT, () -> game.cursor == 0);
        // Digit keys '4' and '6' move the menu's cursor like LEFT and RIGHT.
        Phone.press(game, '4', () -> game.cursor == 5);
        Phone.press(game, '6', () -> game.cursor == 0);
        Phone.press(game, Phone.RIGHT, () -> game.cursor == 1);
    }
}
