import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map rules on the shipped 16x12 map (Map40), built by GameMap.loadMap with the stage header's
 * ids (map 1, mob 1, mev 1), once Game.initGame has run (the language picker is up).
 */
public class GameMapTest {
    private Game game;
    private GameMap map;

    @Before
    public void startToThePicker() throws Exception {
        Phone.clearStores();
        game = Phone.start(FreeRunningMidlet.class).gameLoop;
        // State 3 with input on is the language picker; the 8 s allow for the logo animation
        // before it.
        assertTrue(Phone.waitFor(() -> game.state == 3 && game.inputEnabled, 8000));
        map = game.tileMap;
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    // pixel centre of a cell
    private boolean at(int col, int row, int facing, int kind) {
        // Adding 8 lands in the middle of the 16 px cell, so rounding at cell edges never matters:
        // column 3 is x 56.
        return map.checkTile(col * 16 + 8, row * 16 + 8, facing, kind);
    }

    @Test
    public void loadMapBuildsTheLayersAndTheStartCell() {
        // The game loop runs its frames under this lock, so holding it keeps a frame from seeing a
        // half loaded map.
        synchronized (game) {
            assertTrue(map.loadMap(1, 1, 1, 1, false));
            assertEquals(16, map.mapCols);
            assertEquals(12, map.mapRows);
            assertEquals(256, map.worldWidth);
            assertEquals(192, map.worldHeight);
            assertTrue(map.scrollsVertically); // 12 rows fill more than the 176 px screen
            for (byte[][] layer : new byte[][][] {map.baseTiles, map.tileLayer, map.eventLayer, map.mobLayer}) {
                assertEquals(12, layer.length);
                assertEquals(16, layer[11].length);
            }
            assertEquals(2, map.startCol); // start marker 1 = event 1
            assertEquals(5, map.startRow);
            assertEquals(1, map.eventLayer[5][2]);
            assertEquals(2, map.eventLayer[10][13]);
            assertEquals(0, map.eventLayer[10][12]);
            assertEquals(23, map.mobLayer[10][9]);
            assertEquals(27, map.mobLayer[10][10]);
            assertEquals(13, map.mobLayer[10][4]);
            assertEquals(-1, map.mobLayer[10][5]);
            assertEquals(1, map.layerAt(3, 5, 0)); // base tile of a floor cell, read as (col, row)
            assertEquals(0, map.layerAt(3, 4, 0));
            assertEquals(-1, map.layerAt(16, 5, 1)); // off the map
            assertTrue(map.loadMap(1, 1, 1, 2, false)); // marker 2: the goal event's cell
            assertEquals(13, map.startCol);
            assertEquals(10, map.startRow);
            map.clearMap();
            assertNull(map.tileLayer);
            assertNull(map.baseTiles);
            assertNull(map.eventLayer);
            assertNull(map.mobLayer);
            assertFalse(map.loadMap(99, 1, 1, 1, false)); // no such map: nothing half built
            assertNull(map.tileLayer);
        }
    }

    @Test
    public void collisionClassesOfTheShippedCells() {
        synchronized (game) {
            assertTrue(map.loadMap(1, 1, 1, 1, false));
            // 64 is facing right and 256 facing left; these cells answer the same both ways.
            for (int facing : new int[] {64, 256}) {
                assertTrue(at(8, 3, facing, 0)); // open air
                assertFalse(at(8, 3, facing, 1));
                assertTrue(at(3, 5, facing, 1)); // floor
                assertFalse(at(3, 5, facing, 0));
                assertTrue(at(2, 10, facing, 0)); // the pit
                assertTrue(at(0, 7, facing, 3)); // border wall, code 6: a wall either way
                assertFalse(at(0, 7, facing, 1));
                assertTrue(at(6, 7, facing, 0)); // the pole is air to stand on
                assertFalse(at(8, 200, facing, 0)); // off the map is nothing
            }
            assertTrue(at(6, 7, 64, 7)); // code 25: grabbed facing right only
            assertFalse(at(6, 7, 256, 7));
            // Columns and rows are pixel / 16 rounded down: 95 / 16 = 5, 96 / 16 = 6, 175 / 16 =
            // 10.
            assertEquals(5, map.toColumn(95)); // 16 px cells: col 5 is the last floor cell of row 5
            assertEquals(6, map.toColumn(96));
            assertEquals(10, map.toRow(175));
            // y 88 is the middle of row 5, where the floor ends between x 95 and 96.
            assertTrue(map.checkTile(95, 88, 64, 1));
            assertFalse(map.checkTile(96, 88, 64, 1));
            // 256 = 16 x 16 and 192 = 12 x 16 are the first pixels past the map.
            assertEquals(-1, map.tileAt(256, 88, 1)); // right of the map
            assertEquals(-1, map.tileAt(8, 192, 1)); // below it
        }
    }

    @Test
    public void collisionClassesOfEveryCode() {
        // Codes per class, facing right then left (resources.md 6.2). The shipped map has only
        // codes 0, 1, 6 and 25, and no mob object stamps the others, so each code is written
        // into one cell of the loaded map.
        int[][][] classes = {
            {{0, 25, 26}, {0, 25, 26}},
            {{1, 2, 3, 4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 23, 24}, {1, 2, 3, 4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 23, 24}},
            {{2, 3, 16, 20}, {3, 4, 17, 19}},
            {{5, 6, 22, 24}, {6, 7, 21, 23}},
            {{20}, {19}},
            {{8}, {8}},
            {{9}, {9}},
            {{25}, {26}}};
        synchronized (game) {
            assertTrue(map.loadMap(1, 1, 1, 1, false));
            // Codes 18 and 27 are in no class, so every check on them must be false.
            for (int code = 0; code <= 27; code++) {
                // Cell (8, 3) is the open-air cell tested above; each pass overwrites the previous
                // code.
                map.tileLayer[3][8] = (byte) code;
                for (int kind = 0; kind < classes.length; kind++) {
                    for (int side = 0; side < 2; side++) {
                        boolean expected = false;
                        for (int c : classes[kind][side]) {
                            // A code counts for a class when it is in that class's list for this
                            // facing.
                            expected |= c == code;
                        }
                        assertEquals("code " + code + " class " + kind + " facing " + (side == 0 ? 64 : 256),
                                expected, at(8, 3, side == 0 ? 64 : 256, kind));
                    }
                }
            }
        }
    }
}
