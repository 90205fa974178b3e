import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The player rules of Stage on the shipped map (stage 0 of a new career): keys through
 * Stage.handleKey and frames through Stage.update, called while holding the game's lock so that
 * the game loop does not run frames in between. Cells are 16 px; the actor stands at feet y
 * row * 16 + 8, so the start cell (2,5) is (40, 88) and the lower floor (row 10) is y 168.
 */
public class StageRulesTest {
    private Game game;
    private Stage st;
    private PlayerStats a;
    private int[] p;

    @Before
    public void startStageZero() throws Exception {
        Phone.clearStores();
        game = Phone.start(FreeRunningMidlet.class).gameLoop;
        // Each press waits for its condition before the next key, which keeps key order matched to
        // screen order.
        Phone.press(game, Phone.FIRE, () -> game.state == 4 && game.phase == 0); // first language
        Phone.press(game, Phone.FIRE, () -> game.state == 6); // play
        Phone.press(game, Phone.FIRE, () -> game.state == 33); // career
        Phone.press(game, Phone.FIRE, () -> game.state == 16); // new career: the intro card of stage 0
        Phone.press(game, Phone.FIRE, () -> game.state == 20 && game.subState == 3); // the start dialog
        // SOFT_RIGHT skips the start dialog and goes straight to live play.
        Phone.press(game, Phone.SOFT_RIGHT, () -> game.subState == 6); // live play
        st = game.gameData;
        a = st.actors[0];
        // params is the stage's tuning array; tests overwrite entries, and each test starts a new
        // game.
        p = st.params;
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** A fresh map (items back) and a rested actor standing at (x, y). */
    private void place(int x, int y, int facing, int health) {
        GameMap m = game.tileMap;
        // The map is reloaded with its own current arguments so that items taken in an earlier
        // step come back.
        assertTrue(m.loadMap(m.mapId, m.mobSet, m.eventSet, m.startEvent, m.useAltLayer));
        st.initStats(a, health, 100);
        // Score is zeroed so each case reads only its own gain.
        a.score = 0;
        st.resetActor(a, 0, 4, x, y, facing);
    }

    /** Runs frames until the condition holds, at most max of them; returns the frames run. */
    private int frames(int max, BooleanSupplier until) {
        // Counting from 1 makes the returned value the number of frames run, including the one
        // that met the condition.
        for (int i = 1; i <= max; i++) {
            st.update();
            if (until.getAsBoolean()) {
                return i;
            }
        }
        throw new AssertionError("not reached in " + max + " frames: action " + a.action + " at " + a.posX + "," + a.posY);
    }

    @Test
    public void walkRunStopAndTurn() {
        synchronized (game) {
            place(40, 88, 64, 100);
            // Entry [0][0] of the walk and run motions is the x step per frame, as the asserts
            // below use it.
            int walk = a.motions[1][0][0], run = a.motions[2][0][0];
            assertTrue(walk > 0 && run > walk);
            st.handleKey(a, '6');
            assertEquals(1, a.action);
            st.update();
            assertEquals(40 + walk, a.posX);
            st.handleKey(a, '6');
            assertEquals(2, a.action);
            st.update();
            // The first run frame is not measured; the next one moves exactly run.
            int x = a.posX;
            st.update();
            assertEquals(x + run, a.posX);
            assertEquals(88, a.posY);
            st.handleKey(a, '4'); // away from the facing: stop, no turn
            assertEquals(0, a.action);
            assertEquals(64, a.facing);
            st.update();
            assertEquals(x + run, a.posX);
            st.handleKey(a, '4'); // standing: turn
            assertEquals(0, a.action);
            assertEquals(256, a.facing);
            st.handleKey(a, '4');
            // From standing, a key in the facing direction starts a walk, here leftward by walk.
            st.update();
            assertEquals(1, a.action);
            assertEquals(x + run - walk, a.posX);
        }
    }

    @Test
    public void jumpsLandBackOnTheRunAndARunOffALedgeFalls() {
        synchronized (game) {
            place(40, 88, 64, 100);
            st.handleKey(a, '6');
            st.update();
            st.handleKey(a, '6');
            st.update();
            st.handleKey(a, '2'); // jump from the run
            assertEquals(4, a.action);
            // The minimum y is kept in an array so the lambda can update it.
            int[] top = {88};
            frames(12, () -> {
                top[0] = Math.min(top[0], a.posY);
                return a.action != 4;
            });
            assertTrue(top[0] < 88);
            // A jump from the run lands back in the run on the same floor.
            assertEquals(2, a.action);
            assertEquals(88, a.posY);
            assertEquals(100 - p[24], a.stamina); // the jump's stamina cost
            st.handleKey(a, '5'); // run jump: on in the stage header
            assertEquals(18, a.action);
            // Run jump (18) and drop jump (34) both return to the run.
            frames(12, () -> a.action == 2);
            st.handleKey(a, '8'); // drop jump: on in the stage header
            assertEquals(34, a.action);
            frames(12, () -> a.action == 2);
            a.runJumpEnabled = false; // as a stage header with the run jump off
            st.handleKey(a, '5');
            assertEquals(2, a.action);
            frames(20, () -> a.action == 13); // off the end of the upper floor
            // The fall begins at column 6, just past the upper floor.
            assertEquals(6, game.tileMap.toColumn(a.posX));
            frames(12, () -> a.action == 0);
            assertEquals(168, a.posY); // landed on the lower floor
            assertEquals(100, a.health); // a four-row drop does not hurt
            // From column 3, running left drops into the pit at column 2.
            place(56, 168, 256, 100); // run left into the pit
            st.handleKey(a, '4');
            st.update();
            st.handleKey(a, '4');
            frames(40, () -> game.subState == 7);
            // subState 7 with pending 10 is the way into stage failed.
            assertEquals(10, game.pendingSubState); // fell off: stage failed
        }
    }

    @Test
    public void fallsGrabsAndRolls() {
        synchronized (game) {
            place(136, 56, 64, 100);
            st.setAction(a, 13, 19); // drop from row 3
            frames(20, () -> a.action == 19);
            // A drop from row 3 costs p[16] and a drop from row 0 costs p[19].
            assertEquals(100 - p[16], a.health);
            place(136, 8, 64, 100);
            st.setAction(a, 13, 19); // drop from row 0
            frames(20, () -> a.action == 19);
            assertEquals(100 - p[19], a.health);
            place(136, 8, 64, 100);
            st.setAction(a, 13, 19); // the same drop, with '8' just before landing
            // '8' at tick 7, just before landing, turns the landing into a roll with no damage.
            frames(20, () -> a.tick == 7);
            st.handleKey(a, '8');
            frames(3, () -> a.action != 13);
            assertEquals(6, a.action); // a roll
            assertEquals(100, a.health);
            place(104, 40, 64, 100);
            // x 104 is the pole column; '5' while falling grabs the pole, giving p[13] score and
            // p[11] heat.
            st.setAction(a, 13, 19); // falling down the pole, '5' grabs it
            st.update();
            st.handleKey(a, '5');
            frames(3, () -> a.action == 60);
            assertEquals(p[13], a.score);
            assertEquals(p[11], a.heat);
        }
    }

    @Test
    public void hazardHurtsAndKnocksBackAndNoHealthEndsTheStage() {
        p[32] = p[31] + 7; // tell hazard 13's damage from hazard 15's (equal in the shipped data)
        synchronized (game) {
            place(56, 168, 64, 100);
            st.handleKey(a, '6'); // walk into the hazard at (4,10)
            // Action 42 is a hit that leaves health, and action 41 is the hit that empties it.
            frames(12, () -> a.action == 42);
            assertEquals(100 - p[31], a.health);
            int hitX = a.posX;
            frames(12, () -> a.action == 0);
            assertTrue(a.posX < hitX);
            assertEquals(100 - p[31], a.health);
            // Health of exactly p[31] makes this hit bring it to 0.
            place(56, 168, 64, p[31]);
            st.handleKey(a, '6');
            frames(12, () -> a.action == 41);
            assertEquals(0, a.health);
            // The stage does not end on the frame of the hit; subState changes a few frames later.
            assertEquals(6, game.subState);
            frames(20, () -> game.subState == 7);
            assertEquals(10, game.pendingSubState);
        }
    }

    @Test
    public void itemsScoreTotalAndRank() {
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 26, 29, 30}) {
            // Values 11 + i are distinct, so each expected value points to one parameter.
            p[i] = 11 + i; // distinct tuning values (several are equal in the shipped data)
        }
        int[][] expect = { // type, health, stamina, score, collected, time
            {23, 40 + p[0], 40, p[1], 0, 0}, {24, 40 + p[2], 40, p[3], 0, 0},
            {25, 40, 40 + p[4], p[5], 0, 0}, {26, 40, 40 + p[6], p[7], 0, 0},
            {27, 40, 40, p[8], 1, 0}, {28, 40, 40, p[8], 1, 0}, {29, 40, 40, 0, 0, 0},
            {30, 40, 40, p[26], 0, p[10] * 10}, {31, 40, 40, p[8], 1, 0},
            {32, 40, 40, p[29], 0, 0}, {33, 40, 40, p[30], 0, 0}};
        GameMap m = game.tileMap;
        synchronized (game) {
            for (int[] e : expect) {
                // Starting at 40, health and stamina gains stay under the clamp at 100.
                place(152, 168, 64, 40); // standing on the health item's cell (9,10)
                m.mobLayer[10][9] = (byte) e[0]; // types the shipped map lacks are put there
                a.stamina = 40;
                m.collected = 0;
                // Item 30 adds p[10] * 10 to the time, here (11 + 10) * 10 = 210 on top of 100.
                m.timeLeft = 100;
                m.restTicks = 0; // no resting stamina in this frame
                st.update();
                String t = "item " + e[0];
                assertEquals(t, e[1], a.health);
                assertEquals(t, e[2], a.stamina);
                assertEquals(t, e[3], a.score);
                assertEquals(t, e[4], m.collected);
                assertEquals(t, 100 + e[5], m.timeLeft);
                assertEquals(t, -1, m.mobLayer[10][9]); // taken
                assertEquals(t, e[0] == 29 ? 4 : 0, a.status);
                // Item 29 sets status 4 for p[9] frames, and one frame has run, so with p[9] = 20
                // the timer reads 19.
                assertTrue(t, e[0] != 29 || a.statusTimer == p[9] - 1); // one frame of it has run
            }
            st.update(); // nothing left to take
            assertEquals(p[30], a.score);
            place(120, 168, 64, 100); // walk to the shipped coin with a goal of one
            m.collectGoal = 1; // as the challenge headers set it
            m.collected = 0;
            st.handleKey(a, '6');
            frames(30, () -> m.collected == 1);
            frames(10, () -> game.subState == 7);
            assertEquals(9, game.pendingSubState); // goal reached: stage clear
            // The walk from column 7 passes the health item at (9,10) before the coin, so the
            // score is p[1] + p[8] = 12 + 19.
            assertEquals(p[1] + p[8], a.score);

            // Threshold i is (i + 1) * 920: 920, 1840, 2760 and 3680.
            assertEquals(920, st.rankThresholds[0]); // data entry 1: ranks 1..4 times 920
            assertEquals(3680, st.rankThresholds[3]);
            m.timeLeft = 300;
            a.score = 1000;
            assertEquals(1500, st.finalScore(a)); // score + 200 bonus + time
            for (int i = 0; i < 4; i++) {
                // rank uses the final score, here score + 500. A score of 420 gives 920 and rank
                // 4; a score of 421 gives rank 3.
                a.score = st.rankThresholds[i] - 500;
                assertEquals(4 - i, st.rank(a));
                a.score++;
                assertEquals(3 - i, st.rank(a));
            }

            // After the last adds, six more updates age every popup out, and popup[0] then reads
            // -2.
            st.clearPopups(); // pickups of one or two items a frame: each popup leaves at age 4
            for (int adds : new int[] {1, 0, 0, 0, 2, 2}) {
                for (int i = 0; i < adds; i++) {
                    st.addPopup(5);
                }
                st.updatePopups();
            }
            for (int i = 0; i < 6; i++) {
                st.updatePopups();
            }
            for (int[] popup : st.popups) {
                assertEquals(-2, popup[0]);
            }
        }
    }
}
