/*
 * Loads a level's tile map from packed resources into parallel byte grids of 16-pixel cells,
 * answers collision and object-contact queries against those grids, and draws the visible part of
 * the map around a camera that follows the first actor. setGame must run first, because it links
 * the renderer (imageBank) and the actor data (stage) and derives the camera offsets from the view
 * size. loadHitBoxes must run before hitMob or findTouchedObject, and loadMap before any layer
 * query or drawing. Images are loaded in steps: loadTileImages with stages 0 to 4 in order, and
 * loadObjectImages with stage 0 and then 1, where each later stage relies on the pack or array
 * opened by an earlier one. updateCamera, pan and handleCameraKey move the camera pair, and
 * drawMap draws from it, with pass 0 for background, tiles and objects and pass 1 for the object
 * overlays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the camera pair, the image tables and the optional alternate object layer. It reads the
 * map size and the layer grids (mapCols, mapRows, worldWidth, worldHeight, baseTiles, tileLayer,
 * eventLayer, mobLayer, altLayerEnabled, scrollsVertically, targetTile, startCol, startRow)
 * through Assets.
 */
public final class GameMap extends Assets {

    /**
     * Owning game and the two objects taken from it in setGame; every loader and drawing method
     * dereferences these, so they are null until setGame runs.
     */
    public Game game;
    public ImageBank imageBank;
    public Stage stage;
    /**
     * 248 slots filled in bands by loadTileImages: stage 1 from index 0, stage 2 from 50, stage 3
     * from 100 and stage 4 from 180. drawTile indexes it with a base tile value minus one, and
     * slots whose record entry was -1 stay null.
     */
    public Image tileImages[];
    /**
     * 43 slots: 0 to 32 are filled by loadObjectImages stage 0 and 33 to 42 by stage 1, where 33
     * and up are the pass-1 overlay images used by drawObject.
     */
    public Image objectImages[];
    /**
     * Shared loop counters, written by loadHitBoxes, drawLayers (as the tile pass number) and
     * loadMap, so no two of these may run nested.
     */
    public int rowIndex;
    public int colIndex;
    /**
     * Set in setGame and subtracted from the actor's x to place the camera's left edge. With
     * viewWidth 176, leadRight is 72 and leadLeft is 104, so the actor sits 72 or 104 pixels from
     * the left edge, depending on facing.
     */
    public int leadLeft;
    public int leadRight;
    /**
     * Vertical offsets added to the actor's y to place the camera's bottom edge; marginBelow is 32
     * pixels smaller, so the default framing keeps the actor above the view's middle.
     */
    public int marginAbove;
    public int marginBelow;
    public int eventSet;
    public int timeLeft;
    public int mobSet;
    /**
     * Index of the next record that loadTileImages parses; stage 0 sets it to tileSetIndex * 10
     * and each later stage advances it by one.
     */
    public int tileBankIndex;
    public int loadedTileSet = -1;
    public int tileSetIndex;
    public int loadedObjectStyle = -1;
    /**
     * Set by renderFrame from data record 20 for scene ids 0 to 13 and set to 0 otherwise; a value
     * of 1 makes loadMap remap mob codes 34 to 38.
     */
    public int levelStyle;
    /**
     * Mob set last copied into altLayer; loadMap rebuilds altLayer only when the requested set
     * differs, so an existing altLayer keeps its contents while the set is unchanged.
     */
    public int loadedMobSet;
    public int posX;
    public int posY;
    public int speedX;
    public int speedY;
    public int limitX;
    public int limitY;
    public int clearDelay;
    /**
     * Row of skyColors used for the background gradient, read from the scene data in renderFrame.
     */
    public int skyStyle;
    public int sceneType;
    public int moveDelta;
    /**
     * Scratch value holding the camera minus its target on the axis that moveCamera is currently
     * easing; its sign picks the step direction.
     */
    public int cameraDistance;
    public boolean useAltLayer;
    /**
     * When true, drawMap draws the clipped background and moveCamera eases the vertical axis and
     * accepts up and down camera keys; when false, the background is filled with black and the
     * camera's y snaps to its target.
     */
    public boolean cameraFree;
    // per object type: x, y, width, height of its hit box
    public int hitBoxes[][];
    /**
     * Scratch rectangle {left, top, right, bottom} that setBox fills for one object at a time;
     * each hitMob or findTouchedObject call overwrites it.
     */
    public int box[] = new int[4];
    /**
     * Current view position as {left x, bottom y} in world pixels. The y is the bottom edge, which
     * is why it is clamped to [viewHeight, worldHeight] and why drawing walks upward from it.
     */
    public int camera[] = new int[2];
    /**
     * Position that moveCamera eases camera toward, in the same {left x, bottom y} form.
     */
    public int cameraTarget[] = new int[2];
    /**
     * Target stored by handleCameraKey before it jumps to targetTile in camera mode 0, and put
     * back in mode 2.
     */
    public int savedTarget[] = new int[2];
    /**
     * Indexed by frame % 5 in drawBubbles: the count gives how many bubbles to draw and the
     * matching row of bubbleOffsets gives their heights. For example, frame 7 is phase 2, so two
     * bubbles are drawn 25 and 18 pixels above the cell bottom.
     */
    public int bubbleCounts[];
    public int bubbleOffsets[][];
    public int eventDone[];
    public int triggerDone[];
    /**
     * One {top colour, bottom colour} pair per skyStyle, passed to drawGradient by renderFrame.
     */
    public int skyColors[][];
    /**
     * Alternate object grid, read in place of mobLayer by hitMob and drawLayers whenever
     * altLayerEnabled is set.
     */
    public byte altLayer[][];
    /**
     * Direction of pan(); it flips when the target reaches either horizontal end of the world.
     */
    public boolean panLeft;
    // Per-stage values set by Game's stage load and the events in Stage: the map id, the start
    // event, the collection goal and its item type, and the counters of the goal and the rest.
    public int mapId;
    public byte startEvent;
    public int collectGoal;
    public int collectType;
    public int collected;
    public int sparkleFrame;
    public int restTicks;
    public int eventId;

    /**
     * Builds only the fixed tables. Links to the game and the view-based offsets come later from
     * setGame.
     */
    public GameMap() {
        bubbleCounts = new int[] {0, 1, 2, 2, 1};
        bubbleOffsets = new int[][] {new int[0], {25}, {25, 18}, {18, 11}, {11}};
        eventDone = new int[16];
        triggerDone = new int[10];
        skyColors = new int[][] {
            {4615423, 16777215}, {16482816, 13226239}, {0, 6779046}
        };
        panLeft = true;
    }

    /**
     * Derives the camera offsets from half the view size. With a 176 by 208 view this gives
     * leadRight 72, leadLeft 104, marginAbove 104 and marginBelow 72.
     */
    public final void setGame(Game game) {
        this.game = game;
        imageBank = this.game.renderer;
        stage = this.game.gameData;
        leadRight = (this.game.viewWidth >> 1) - 16;
        leadLeft = (this.game.viewWidth >> 1) + 16;
        marginAbove = this.game.viewHeight >> 1;
        marginBelow = (this.game.viewHeight >> 1) - 32;
    }

    /**
     * Reads chunk 4 of the game data as 34 rows of four signed bytes. The first two bytes are kept
     * as offsets, and the last two are stored one less, so that adding them in setBox gives
     * inclusive right and bottom edges. For example, bytes 2, 4, 12, 12 become {2, 4, 11, 11}. The
     * chunk must hold at least 136 bytes.
     */
    public final void loadHitBoxes() {
        game.loadGameData();
        byte abyte0[] = imageBank.extractChunk(4);
        int i = 0;
        hitBoxes = new int[34][4];
        for (rowIndex = 0; rowIndex < 34; rowIndex++) {
            for (colIndex = 0; colIndex < 4; colIndex++) {
                hitBoxes[rowIndex][colIndex] = abyte0[i] + (colIndex < 2 ? 0 : -1);
                i++;
            }
        }
    }

    /**
     * Cells are 16 pixels square. These four conversions are plain multiply and divide; the divide
     * truncates toward zero, so pixels -15 to -1 map to cell 0 rather than -1.
     */
    public final int colToX(int i) {
        return i * 16;
    }

    public final int rowToY(int i) {
        return i * 16;
    }

    public final int toColumn(int i) {
        return i / 16;
    }

    public final int toRow(int i) {
        return i / 16;
    }

    /**
     * Takes pixel coordinates, converts them to a cell and returns that cell's value in layer k,
     * or -1 when the cell is off the map.
     */
    public final int tileAt(int i, int j, int k) {
        if (toColumn(i) >= 0 && toColumn(i) < mapCols && toRow(j) >= 0
            && toRow(j) < mapRows)
        {
            return layerAt(toColumn(i), toRow(j), k);
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 for an off-map cell or an unknown layer. Because byte layers are not masked, a
     * stored -1 also comes back as -1. Only layer 0 is read as unsigned, through baseTileAt, and
     * note that baseTileAt takes (row, col) while this method takes (col, row).
     */
    public final int layerAt(int i, int j, int k) {
        if (i >= 0 && i < mapCols && j >= 0 && j < mapRows) {
            switch (k) {
            case 0:
                return baseTileAt(j, i);

            case 1:
                return tileLayer[j][i];

            case 2:
                return eventLayer[j][i];

            case 3:
                return mobLayer[j][i];

            case 4:
                return altLayer[j][i];

            default:
                return -1;
            }
        }
        return -1;
    }

    /**
     * Tests the collision-layer code at pixel (i, j) against query kind l, with k the actor's
     * facing. Kinds 0, 1, 5 and 6 ignore facing and return as soon as they match. Kinds 2, 3, 4
     * and 7 use one code set for facing 64 and another for any other facing. For example, code 16
     * satisfies kind 2 only when facing 64, and code 17 only otherwise. An off-map cell reads -1,
     * which matches no kind, and kinds outside 0 to 7 always give false.
     */
    public final boolean checkTile(int i, int j, int k, int l) {
        boolean flag = false;
        int i1 = tileAt(i, j, 1);
        switch (l) {
        case 0:
            if (i1 == 0 || i1 == 25 || i1 == 26) {
                flag = true;
            }
            break;

        case 1:
            if (i1 == 1 || i1 == 3 || i1 == 2 || i1 == 4 || i1 == 8 || i1 == 9
                || i1 == 10 || i1 == 11 || i1 == 12 || i1 == 13 || i1 == 14
                || i1 == 15 || i1 == 16 || i1 == 17 || i1 == 23 || i1 == 24)
            {
                flag = true;
            }
            break;

        case 5:
            if (i1 == 8) {
                flag = true;
            }
            break;

        case 6:
            if (i1 == 9) {
                flag = true;
            }
            break;
        }
        if (flag) {
            return flag;
        }
        if (k == 64) {
            switch (l) {
            case 2:
                if (i1 == 2 || i1 == 3 || i1 == 16 || i1 == 20) {
                    flag = true;
                }
                break;

            case 3:
                if (i1 == 5 || i1 == 6 || i1 == 24 || i1 == 22) {
                    flag = true;
                }
                break;

            case 4:
                if (i1 == 20) {
                    flag = true;
                }
                break;

            case 7:
                if (i1 == 25) {
                    flag = true;
                }
                break;
            }
        } else {
            switch (l) {
            case 2:
                if (i1 == 4 || i1 == 3 || i1 == 17 || i1 == 19) {
                    flag = true;
                }
                break;

            case 3:
                if (i1 == 7 || i1 == 6 || i1 == 23 || i1 == 21) {
                    flag = true;
                }
                break;

            case 4:
                if (i1 == 19) {
                    flag = true;
                }
                break;

            case 7:
                if (i1 == 26) {
                    flag = true;
                }
                break;
            }
        }
        return flag;
    }

    /**
     * ai is a box {left, top, right, bottom}. Kind 0 needs both bottom corners to match. Kinds 1
     * to 3 test only the bottom corner on the facing side: the bottom-left corner for facing 256
     * and the bottom-right corner for facing 64. Any other facing or kind gives false.
     */
    public final boolean checkBox(int ai[], int i, int j) {
        boolean flag = false;
        switch (j) {
        case 0:
            if (checkTile(ai[0], ai[3], i, 0)
                && checkTile(ai[2], ai[3], i, 0))
            {
                flag = true;
            }
            break;

        case 1:
        case 2:
        case 3:
            if (i == 256 && checkTile(ai[0], ai[3], i, j)
                || i == 64 && checkTile(ai[2], ai[3], i, j))
            {
                flag = true;
            }
            break;
        }
        return flag;
    }

    /**
     * Looks only at the single cell under pixel (i, j), in mobLayer or in altLayer as
     * altLayerEnabled selects. It returns that cell's object code when the object's hit box
     * intersects ai, and -1 otherwise; -1 in the grid marks an empty cell.
     */
    public final int hitMob(int ai[], int i, int j) {
        int l = toColumn(i);
        int row = toRow(j);
        if (row >= 0 && row < mapRows && l >= 0 && l < mapCols) {
            int k;
            if (!altLayerEnabled) {
                k = layerAt(l, row, 3);
            } else {
                k = layerAt(l, row, 4);
            }
            if (k > -1) {
                // The cell's bottom-right corner is passed to setBox, which steps back 16 pixels
                // to the cell's top-left corner. For example, column 3, row 5 gives (64, 96), so
                // the box starts at (48, 80) before the per-type offsets are added.
                setBox(box, k, colToX(l) + 16, rowToY(row) + 16);
                if (Game.intersects(ai, box)) {
                    return k;
                }
            }
        }
        return -1;
    }

    /**
     * Scans the cell under (i, j) and the cell to its left, in one row of mobLayer only, and
     * returns 13 or 15 as soon as such an object's box intersects ai. If nothing intersects, it
     * returns the value last read from the layer, or -1 when neither scanned cell is on the map.
     */
    public final int findTouchedObject(int ai[], int i, int j) {
        int k = -1;
        int l = toColumn(i);
        int row = toRow(j);
        for (int i1 = row; i1 < row + 1; i1++) {
            for (int j1 = l - 1; j1 < l + 1; j1++) {
                if (i1 < 0 || i1 >= mapRows || j1 < 0 || j1 >= mapCols)
                    continue;
                k = layerAt(j1, i1, 3);
                if (k == 13 || k == 15) {
                    setBox(box, k, colToX(j1) + 16,
                        rowToY(i1) + 16);
                    if (Game.intersects(ai, box)) {
                        return k;
                    }
                }
            }

        }

        return k;
    }

    /**
     * Fills ai as {left, top, right, bottom} for object type i, with (j, k) a cell's bottom-right
     * corner. Types 15 and 31 start one cell higher, at k - 32. Example: type 0 with hitBoxes {2,
     * 4, 11, 11} at (64, 96) gives left 50, top 84, right 61 and bottom 95.
     */
    private void setBox(int ai[], int i, int j, int k) {
        switch (i) {
        case 15:
        case 31:
            ai[0] = j - 16;
            ai[1] = k - 32;
            break;

        default:
            ai[0] = j - 16;
            ai[1] = k - 16;
            break;
        }
        ai[0] += hitBoxes[i][0];
        ai[1] += hitBoxes[i][1];
        ai[2] = ai[0] + hitBoxes[i][2];
        ai[3] = ai[1] + hitBoxes[i][3];
    }

    /**
     * Staged loader that must be called with i = 0, 1, 2, 3, 4 in order. Stage 0 opens data set 6,
     * allocates the table and points tileBankIndex at record tileSetIndex * 10. Each later stage
     * parses the next record, whose entries up to emptyValue are image ids, and loads them into
     * its band. Stage 2 reuses the tile_0 pack opened by stage 1, so it must follow stage 1
     * directly. Any other value of i does nothing.
     */
    public final void loadTileImages(int i) {
        int index = 0;
        if (i == 0) {
            game.loadGameData();
            imageBank.openData(6, 0);
            tileImages = null;
            tileImages = new Image[248];
            // Example: tileSetIndex 2 makes stages 1 to 4 read records 20, 21, 22 and 23.
            tileBankIndex = tileSetIndex * 10;
            return;
        }
        if (i == 1) {
            game.loadImages("tile_0");
            imageBank.parseValues(tileBankIndex, 0);
            for (; imageBank.record[0][index] != imageBank.emptyValue; index++)
                if (imageBank.record[0][index] != -1) {
                    tileImages[index] = imageBank.loadPackedImage(imageBank.record[0][index]);
                }

            tileBankIndex++;
            return;
        }
        if (i == 2) {
            imageBank.parseValues(tileBankIndex, 0);
            for (; imageBank.record[0][index] != imageBank.emptyValue; index++)
                if (imageBank.record[0][index] != -1) {
                    tileImages[index + 50] =
                        imageBank.loadPackedImage(imageBank.record[0][index]);
                }

            tileBankIndex++;
            imageBank.clearPack();
            return;
        }
        if (i >= 3 && i <= 4) {
            // Stage 3 opens pack tile_1 and fills slots from 100; stage 4 opens tile_2 and fills
            // slots from 180.
            game.loadImages((new StringBuffer("tile_")).append(i - 2).toString());
            imageBank.parseValues(tileBankIndex, 0);
            for (; imageBank.record[0][index] != imageBank.emptyValue; index++)
                if (i == 3) {
                    if (imageBank.record[0][index] != -1) {
                        tileImages[index + 100] =
                            imageBank.loadPackedImage(imageBank.record[0][index]);
                    }
                } else if (imageBank.record[0][index] != -1) {
                    tileImages[index + 180] =
                        imageBank.loadPackedImage(imageBank.record[0][index]);
                }

            tileBankIndex++;
            imageBank.clearPack();
            return;
        }
    }

    /**
     * Stage 0 opens the object pack and loads pack images 0 to 32 into slots 0 to 32. With j == 1
     * it substitutes pack images 43 to 47 for slots 1, 7, 10, 11 and 15. Stage 1 uses the same
     * open pack to fill overlay slots 33 to 42 from pack ids 33 to 42, then releases the pack.
     * Stage 1 needs stage 0 to have run first, because it writes into the array that stage 0
     * allocates.
     */
    public final void loadObjectImages(int i, int j) {
        if (i == 0) {
            game.loadImages("object");
            objectImages = null;
            System.gc();
            objectImages = new Image[43];
            for (int k = 0; k < 33; k++) {
                int l = 0;
                if (j == 1) {
                    switch (k) {
                    case 1:
                        l = 43;
                        break;

                    case 7:
                        l = 44;
                        break;

                    case 10:
                        l = 45;
                        break;

                    case 11:
                        l = 46;
                        break;

                    case 15:
                        l = 47;
                        break;

                    default:
                        l = k;
                        break;
                    }
                } else {
                    l = k;
                }
                objectImages[k] =
                    imageBank.loadPackedImage(l);
            }

        } else if (i == 1) {
            for (int i1 = 0; i1 < 10; i1++) {
                int j1 = 0;
                if (j == 1) {
                    // With j == 1, overlay slot 37 takes pack image 48 and slot 39 takes pack
                    // image 49 in place of their usual images.
                    switch (i1) {
                    case 4:
                        j1 = 15;
                        break;

                    case 6:
                        j1 = 16;
                        break;

                    default:
                        j1 = i1;
                        break;
                    }
                } else {
                    j1 = i1;
                }
                objectImages[i1 + 33] =
                    imageBank.loadPackedImage(j1 + 33);
            }

            imageBank.clearPack();
            System.gc();
        }
    }

    /**
     * Reads scene settings for scene id i and clears the screen. k is the world y that the
     * gradient ends at, and flag chooses between the sky gradient and a plain black fill.
     */
    public final void renderFrame(Graphics g, int i, int j, int k, boolean flag) {
        int l = 0;
        game.loadGameData();
        imageBank.openData(2, 0);
        // levelStyle is looked up with the unmodified id, before the id is split into groups
        // below.
        if (i <= 13) {
            imageBank.parseValues(20, 0);
            levelStyle =
                imageBank.record[0][i];
        } else {
            levelStyle = 0;
        }
        // Scene ids are split into three groups, each with its own records: 0 to 18 are group 0,
        // 19 to 43 are group 1 (index minus 19) and 44 and up are group 2 (index minus 44). For
        // example, id 25 reads entry 6 of record 11 for skyStyle and entry 6 of record 31 for
        // sceneType.
        if (i <= 18) {
            l = 0;
        } else if (i < 44) {
            l = 1;
            i -= 19;
        } else {
            l = 2;
            i -= 44;
        }
        imageBank.parseValues(l + 40, 0);
        imageBank.parseValues(l + 10, 0);
        skyStyle = imageBank.record[0][i];
        imageBank.parseValues(l + 30, 0);
        sceneType = imageBank.record[0][i];
        if (flag) {
            imageBank.resetClip(g);
            imageBank.fillScreen(g, 0xffffff);
            imageBank.drawGradient(g, game.viewLeft,
                k - game.screenHeight, game.screenWidth, k,
                skyColors[skyStyle][0], skyColors[skyStyle][1], 4096, game.screenHeight);
        } else {
            imageBank.fillScreen(g, 0);
        }
        imageBank.resetClip(g);
        System.gc();
    }

    /**
     * Draws one base-layer cell for tile pass i1. i and j are the row and column, (k, l) is the
     * cell's left and bottom pixel, and j1 is the frame counter. Anchor values match the Graphics
     * constants: 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is TOP|HCENTER.
     */
    private void drawTile(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        l -= 16;
        int k1 = 20;
        int l1 = baseTileAt(i, j);
        // On pass 0, most tiles draw their own image from the cell's top-left. The listed codes
        // are skipped here, and many of them are drawn on pass 1 instead.
        if (i1 == 0) {
            switch (l1) {
            default:
                imageBank.drawImage(g, tileImages[l1 - 1], k, l, k1);
                break;

            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 33:
            case 41:
            case 43:
            case 51:
            case 53:
            case 77:
            case 79:
            case 80:
            case 86:
            case 87:
            case 89:
            case 98:
            case 100:
            case 102:
            case 104:
            case 105:
            case 107:
            case 108:
            case 110:
            case 112:
            case 114:
            case 115:
            case 117:
            case 118:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 127:
            case 128:
            case 130:
            case 137:
            case 139:
            case 141:
            case 143:
            case 144:
            case 146:
            case 147:
            case 149:
            case 150:
            case 151:
            case 153:
            case 154:
            case 156:
            case 157:
            case 159:
            case 160:
            case 174:
            case 176:
            case 177:
            case 179:
            case 189:
            case 196:
            case 198:
            case 208:
            case 210:
            case 214:
            case 217:
            case 228:
            case 230:
            case 238:
            case 240:
            case 244:
            case 246:
                break;

            case 67:
            // Filler cells draw the neighbouring tile on the left, or in the next case on the
            // right, so that the background is not left empty.
            case 170:
            case 190:
                if (baseTileAt(i, j - 1) > 0) {
                    imageBank.drawImage(g, tileImages[baseTileAt(i, j - 1) - 1],
                        k, l, k1);
                }
                break;

            case 68:
            case 180:
            case 200:
                if (baseTileAt(i, j + 1) > 0) {
                    imageBank.drawImage(g, tileImages[baseTileAt(i, j + 1) - 1],
                        k, l, k1);
                }
                break;

            // Code 69 copies a side neighbour only when the cell one or two rows above is a
            // filler: for 67, 170 or 190 it copies the left neighbour, and for 68, 180 or 200 the
            // right one.
            case 69:
                if (baseTileAt(i - 1, j) == 67
                    || baseTileAt(i - 1, j) == 170
                    || baseTileAt(i - 1, j) == 190
                    || baseTileAt(i - 2, j) == 67
                    || baseTileAt(i - 2, j) == 170
                    || baseTileAt(i - 2, j) == 190)
                {
                    if (baseTileAt(i, j - 1) > 0) {
                        imageBank.drawImage(g, tileImages[baseTileAt(i, j - 1) - 1],
                            k, l, k1);
                    }
                    break;
                }
                if (baseTileAt(i - 1, j) == 68
                    || baseTileAt(i - 1, j) == 180
                    || baseTileAt(i - 1, j) == 200
                    || baseTileAt(i - 2, j) == 68
                    || baseTileAt(i - 2, j) == 180
                    || baseTileAt(i - 2, j) == 200)
                {
                    if (baseTileAt(i, j + 1) > 0) {
                        imageBank.drawImage(g, tileImages[baseTileAt(i, j + 1) - 1],
                            k, l, k1);
                    }
                }
                break;

            // These codes copy the image of the cell directly above. Like the filler codes, they
            // then draw their own image over it on pass 1.
            case 131:
            case 133:
            case 134:
            case 136:
            case 161:
            case 162:
            case 164:
            case 165:
            case 166:
            case 168:
            case 171:
            case 172:
            case 173:
            case 186:
            case 187:
            case 188:
                if (baseTileAt(i - 1, j) > 0) {
                    imageBank.drawImage(g, tileImages[baseTileAt(i - 1, j) - 1],
                        k, l, k1);
                }
                break;
            }
        } else if (i1 == 1) {
            switch (l1) {
            case 61:
                // Code 61 draws the left half of the spark image centred on the cell, raised 2
                // pixels on frames 2 and 3 of every 4 so that it bobs.
                imageBank.drawRegion(g, game.sparkImage,
                    k + 8,
                    l - (j1 % 4 < 2 ? 0 : 2),
                    33, 0, 0, game.sparkImage.getWidth() / 2,
                    game.sparkImage.getHeight(), 0);
                return;

            case 2:
            case 5:
            case 8:
            case 12:
            case 15:
            case 18:
            case 22:
            case 25:
            case 28:
            case 31:
            case 41:
            case 51:
            case 67:
            case 77:
            case 87:
            case 98:
            case 102:
            case 105:
            case 108:
            case 112:
            case 115:
            case 118:
            case 122:
            case 125:
            case 128:
            case 131:
            case 134:
            case 137:
            case 141:
            case 144:
            case 147:
            case 151:
            case 154:
            case 161:
            case 162:
            case 166:
            case 170:
            case 174:
            case 177:
            case 186:
            case 190:
            case 196:
            case 208:
            case 228:
            case 238:
                k += 16;
                k1 = 24;
                break;

            case 4:
            case 7:
            case 10:
            case 14:
            case 17:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 27:
            case 30:
            case 33:
            case 43:
            case 53:
            case 68:
            case 79:
            case 80:
            case 84:
            case 86:
            case 89:
            case 100:
            case 104:
            case 107:
            case 110:
            case 114:
            case 117:
            case 120:
            case 121:
            case 123:
            case 124:
            case 127:
            case 130:
            case 133:
            case 136:
            case 139:
            case 143:
            case 146:
            case 149:
            case 150:
            case 153:
            case 156:
            case 160:
            case 164:
            case 165:
            case 168:
            case 171:
            case 172:
            case 173:
            case 176:
            case 179:
            case 180:
            case 187:
            case 188:
            case 198:
            case 200:
            case 210:
            case 230:
            case 240:
                break;

            case 69:
            case 157:
            case 159:
            case 189:
            case 214:
            case 217:
            case 244:
            case 246:
                k += 8;
                k1 = 17;
                break;

            default:
                return;
            }
            imageBank.drawImage(g, tileImages[l1 - 1], k, l, k1);
        }
    }

    /**
     * Draws the object whose code is at [i][j] in layer abyte0, with (k, l) the cell's left and
     * bottom pixel, i1 the object pass and j1 the frame counter. On pass 0 each code is mapped to
     * an image slot and anchor; 33 is BOTTOM|HCENTER, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT. Codes
     * that have no case draw nothing.
     */
    private void drawObject(Graphics g, int i, int j, int k, int l, int i1, int j1, byte abyte0[][]) {
        if (i1 == 0) {
            byte byte0;
            int k1;
            switch (abyte0[i][j]) {
            case 0:
            case 1:
                byte0 = abyte0[i][j];
                k += 8;
                k1 = 33;
                break;

            // Codes 2, 6 and 12 build a column from stacked 16-pixel segments: image 2 on top,
            // image 3 below it, and image 3 again at the base, drawn at the break. This gives
            // columns 2, 3 and 4 cells tall, matching the 2, 3 and 4 cells that loadMap marks in
            // tileLayer for these codes.
            case 2:
                byte0 = 3;
                k1 = 36;
                imageBank.drawImage(g, objectImages[2], k, l - 16, 36);
                break;

            case 3:
                byte0 = 4;
                k += 16;
                k1 = 40;
                break;

            case 4:
                byte0 = 7;
                k += 8;
                k1 = 33;
                break;

            case 5:
                byte0 = 8;
                k += 8;
                k1 = 33;
                break;

            case 6:
                byte0 = 3;
                k1 = 36;
                imageBank.drawImage(g, objectImages[2], k, l - 32, 36);
                imageBank.drawImage(g, objectImages[3], k, l - 16, 36);
                break;

            case 7:
                byte0 = 9;
                k += 16;
                k1 = 40;
                break;

            case 8:
                byte0 = 10;
                k += 16;
                k1 = 40;
                break;

            case 9:
                byte0 = 11;
                k1 = 33;
                break;

            case 10:
                byte0 = 12;
                k1 = 33;
                break;

            case 11:
                byte0 = 15;
                k += 16;
                k1 = 40;
                break;

            case 12:
                byte0 = 3;
                k1 = 36;
                imageBank.drawImage(g, objectImages[2], k, l - 48, 36);
                imageBank.drawImage(g, objectImages[3], k, l - 32, 36);
                imageBank.drawImage(g, objectImages[3], k, l - 16, 36);
                break;

            case 13:
                byte0 = 17;
                k1 = 36;
                break;

            // Animated codes draw one frame from a horizontal strip. Code 15 uses image 19 and
            // swaps between its two halves every 2 of 4 frames; the codes below use image code -
            // 1.
            case 15:
                k += 8;
                imageBank.drawRegion(g, objectImages[19], k, l, 33,
                    objectImages[19].getWidth() / 2 * (j1 % 4 < 2 ? 0 : 1), 0,
                    objectImages[19].getWidth() / 2, objectImages[19].getHeight(), 0);
                return;

            case 16:
                byte0 = 5;
                k1 = 40;
                break;

            case 17:
                byte0 = 6;
                k1 = 40;
                break;

            case 18:
                byte0 = 13;
                k1 = 40;
                break;

            case 19:
                byte0 = 14;
                k1 = 40;
                break;

            case 20:
                byte0 = 16;
                k += 16;
                k1 = 40;
                break;

            case 21:
                byte0 = 20;
                k += 16;
                l -= 11;
                k1 = 40;
                break;

            case 22:
                byte0 = 21;
                l -= 11;
                k1 = 33;
                break;

            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
                {
                    int index = abyte0[i][j] - 1;
                    k += 8;
                    imageBank.drawRegion(g, objectImages[index], k, l, 33,
                        objectImages[index].getWidth() / 2 * (j1 % 5 < 2 ? 0 : 1), 0,
                        objectImages[index].getWidth() / 2, objectImages[index].getHeight(), 0);
                    return;
                }

            // Code 27 has three frames on a 10-frame cycle: frame 0 for j1 % 10 from 0 to 7, frame
            // 1 at 8 and frame 2 at 9. For example, j1 = 18 gives 8, so the source x is one third
            // of the width.
            case 27:
                {
                    int index = abyte0[i][j] - 1;
                    k += 8;
                    imageBank.drawRegion(g, objectImages[index], k, l, 33,
                        objectImages[index].getWidth() / 3 * (j1 % 10 < 8 ? 0 : j1 % 10 - 7), 0,
                        objectImages[index].getWidth() / 3, objectImages[index].getHeight(), 0);
                    return;
                }

            case 28:
                {
                    int index = abyte0[i][j] - 1;
                    k += 8;
                    imageBank.drawRegion(g, objectImages[index], k, l, 33,
                        objectImages[index].getWidth() / 2 * (j1 % 5 < 2 ? 0 : 1), 0,
                        objectImages[index].getWidth() / 2, objectImages[index].getHeight(), 0);
                    return;
                }

            case 31:
                {
                    int index = abyte0[i][j] - 1;
                    k += 8;
                    l -= 8;
                    imageBank.drawRegion(g, objectImages[index], k, l, 33,
                        objectImages[index].getWidth() / 2 * (j1 % 6 < 3 ? 0 : 1), 0,
                        objectImages[index].getWidth() / 2, objectImages[index].getHeight(), 0);
                    return;
                }

            // Code 32 cycles every 5 frames: frame 0 for j1 % 5 from 0 to 2, frame 1 at 3 and
            // frame 2 at 4.
            case 32:
                {
                    int index = abyte0[i][j] - 1;
                    k += 8;
                    imageBank.drawRegion(g, objectImages[index], k, l, 33,
                        objectImages[index].getWidth() / 3 * (j1 % 5 < 3 ? 0 : j1 % 5 - 2), 0,
                        objectImages[index].getWidth() / 3, objectImages[index].getHeight(), 0);
                    return;
                }

            case 33:
                {
                    int index = abyte0[i][j] - 1;
                    k += 8;
                    imageBank.drawRegion(g, objectImages[index], k, l, 33,
                        objectImages[index].getWidth() / 2 * (j1 % 5 < 2 ? 0 : 1), 0,
                        objectImages[index].getWidth() / 2, objectImages[index].getHeight(), 0);
                    return;
                }

            default:
                return;
            }
            imageBank.drawImage(g, objectImages[byte0], k, l, k1);
            if (skyStyle == 2) {
                return;
            }
        } else if (i1 == 1) {
            int index = 33;
            k += 16;
            int anchor;
            switch (abyte0[i][j]) {
            case 3:
                anchor = 33;
                break;

            case 7:
                index += 3;
                anchor = 33;
                break;

            case 8:
                index += 4;
                anchor = 33;
                break;

            case 11:
                index += 6;
                anchor = 33;
                break;

            case 16:
                anchor = 36;
                index++;
                k -= 16;
                break;

            case 17:
                anchor = 36;
                index += 2;
                k -= 16;
                break;

            case 18:
                anchor = 36;
                index += 7;
                k -= 16;
                break;

            case 19:
                anchor = 36;
                index += 5;
                k -= 16;
                break;

            case 20:
                anchor = 33;
                index += 8;
                break;

            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 12:
            case 13:
            case 15:
            default:
                return;
            }
            imageBank.drawImage(g, objectImages[index], k, l, anchor);
        }
    }

    /**
     * Puts both the camera and its target on the actor at once, with the vertical position forced.
     * The camera then starts settled, with no easing.
     */
    public final void updateCamera() {
        followActor(camera, true);
        followActor(cameraTarget, true);
    }

    // Places the camera so that the first actor is kept in view
    private void followActor(int ai[], boolean flag) {
        // The facing 64 leads the view to one side and 256 to the other. The
        // result is clamped to [0, worldWidth - viewWidth].
        if (stage.actors[0].facing == 64) {
            ai[0] = stage.actors[0].posX - leadRight;
        } else if (stage.actors[0].facing == 256) {
            ai[0] = stage.actors[0].posX - leadLeft;
        }
        if (ai[0] > worldWidth - game.viewWidth) {
            ai[0] = worldWidth - game.viewWidth;
        }
        if (ai[0] < 0) {
            ai[0] = 0;
        }
        if (scrollsVertically) {
            // With flag true both branches run and the second wins, giving posY + marginBelow.
            // With flag false, y moves only when the actor leaves the band measured from the
            // current camera, not from ai.
            if (flag || stage.actors[0].posY < camera[1] - marginAbove) {
                ai[1] = stage.actors[0].posY + marginAbove;
            }
            if (flag || stage.actors[0].posY > camera[1] - marginBelow) {
                ai[1] = stage.actors[0].posY + marginBelow;
            }
            if (ai[1] > worldHeight) {
                ai[1] = worldHeight;
            } else if (ai[1] < game.viewHeight) {
                ai[1] = game.viewHeight;
            }
        } else {
            // Maps shorter than the screen are centred vertically. For example, screenHeight 208
            // and a 10-row map (worldHeight 160) give y = 160 + 104 - 80 = 184, leaving 24 pixels
            // beyond each end of the map.
            ai[1] = worldHeight + (game.screenHeight / 2 - worldHeight / 2);
        }
    }

    /**
     * Sets the camera target from a key; moveCamera then eases the camera toward it. Up and down
     * act only while cameraFree. Left and right also turn the actor, setting facing 256 or 64.
     */
    public final void handleCameraKey(int i) {
        if (i == Game.keyUp && cameraFree) {
            cameraTarget[1] = stage.actors[0].posY - 32;
            return;
        }
        if (i == Game.keyDown && cameraFree) {
            cameraTarget[1] = (stage.actors[0].posY + game.viewHeight) - (stage.frameRects[0][3] + 19) + 32;
            return;
        }
        if (i == Game.keyLeft) {
            stage.actors[0].facing = 256;
            cameraTarget[0] = (stage.actors[0].posX - game.viewWidth) + stage.frameRects[0][2] / 2 - 32;
            return;
        }
        if (i == Game.keyRight) {
            stage.actors[0].facing = 64;
            cameraTarget[0] = (stage.actors[0].posX - stage.frameRects[0][2] / 2) + 32;
            return;
        }
        if (i == Game.keySoftRight) {
            if (game.cameraMode == 0) {
                savedTarget[0] = cameraTarget[0];
                savedTarget[1] = cameraTarget[1];
                // Centres the target tile in the view; the y is a bottom edge, so half the view
                // height is added. For example, tile (20, 10) on a 176 by 208 view gives (232,
                // 264).
                cameraTarget[0] = targetTile[0] * 16 - game.viewWidth / 2;
                cameraTarget[1] = targetTile[1] * 16 + game.viewHeight / 2;
                return;
            }
            if (game.cameraMode == 2) {
                cameraTarget[0] = savedTarget[0];
                cameraTarget[1] = savedTarget[1];
                return;
            }
        }
    }

    // Moves the camera towards its target in shrinking steps
    private void moveCamera(int i) {
        // On axis pass 0 with the actor in a non-zero action, the camera first shifts by the
        // actor's distance from startX in the facing direction, but only when that distance is at
        // least 4.
        if (i == 0 && stage.actors[0].action != 0) {
            moveDelta = Game.abs(stage.actors[0].posX - stage.actors[0].startX);
            if (moveDelta >= 4) {
                if (stage.actors[0].facing == 64) {
                    camera[0] += moveDelta;
                } else {
                    camera[0] -= moveDelta;
                }
            }
        }
        // Steps shrink with the distance: 64 above 128, 32 above 64, 16 above 32, 8 above 8, and
        // the camera snaps within 8. For example, camera 300 and target 100 move through 236, 172,
        // 140, 124, 116 and 108 to 100 over seven calls.
        cameraDistance = camera[0] - cameraTarget[0];
        if (Game.abs(cameraDistance) > 128) {
            camera[0] += 64 * (cameraDistance <= 0 ? 1 : -1);
        } else if (Game.abs(cameraDistance) > 64) {
            camera[0] += 32 * (cameraDistance <= 0 ? 1 : -1);
        } else if (Game.abs(cameraDistance) > 32) {
            camera[0] += 16 * (cameraDistance <= 0 ? 1 : -1);
        } else if (Game.abs(cameraDistance) > 8) {
            camera[0] += 8 * (cameraDistance <= 0 ? 1 : -1);
        } else if (Game.abs(cameraDistance) >= 0 && Math.abs(cameraDistance) <= 8) {
            camera[0] = cameraTarget[0];
        }
        if (camera[0] < 0) {
            camera[0] = 0;
        } else if (camera[0] > worldWidth - game.viewWidth) {
            camera[0] = worldWidth - game.viewWidth;
        }
        // Only a non-zero i with cameraFree eases the vertical axis; every other case snaps y to
        // the target.
        if (i != 0 && cameraFree) {
            cameraDistance = camera[1] - cameraTarget[1];
            if (Game.abs(cameraDistance) > 128) {
                camera[1] += 64 * (cameraDistance <= 0 ? 1 : -1);
            } else if (Game.abs(cameraDistance) > 64) {
                camera[1] += 32 * (cameraDistance <= 0 ? 1 : -1);
            } else if (Game.abs(cameraDistance) > 32) {
                camera[1] += 16 * (cameraDistance <= 0 ? 1 : -1);
            } else if (Game.abs(cameraDistance) > 8) {
                camera[1] += 8 * (cameraDistance <= 0 ? 1 : -1);
            } else if (Game.abs(cameraDistance) >= 0 && Math.abs(cameraDistance) <= 8) {
                camera[1] = cameraTarget[1];
            }
            if (camera[1] < game.viewHeight) {
                camera[1] = game.viewHeight;
            } else if (camera[1] > worldHeight) {
                camera[1] = worldHeight;
            }
        } else {
            camera[1] = cameraTarget[1];
        }
        // Camera mode 3 goes back to 0 once both axes have reached the target.
        if (game.cameraMode == 3 && camera[0] == cameraTarget[0] && camera[1] == cameraTarget[1]) {
            game.cameraMode = 0;
        }
    }

    /**
     * Moves the target 2 pixels per call toward the current pan direction, reverses at 0 or at
     * worldWidth - viewWidth, then eases the camera.
     */
    public final void pan(int i) {
        if (!panLeft) {
            cameraTarget[0] += 2;
            if (cameraTarget[0] > worldWidth - game.viewWidth) {
                cameraTarget[0] = worldWidth - game.viewWidth;
                panLeft = true;
            }
        } else {
            cameraTarget[0] -= 2;
            if (cameraTarget[0] < 0) {
                cameraTarget[0] = 0;
                panLeft = false;
            }
        }
        moveCamera(i);
    }

    /**
     * For mode 0, the target first follows the actor with the banded vertical rule; the camera
     * then eases toward it.
     */
    public final void updateCamera(int i) {
        if (i == 0) {
            followActor(cameraTarget, false);
        }
        moveCamera(i);
    }

    // Finds the lowest screen row that shows an empty base tile
    private int findSkyLine(int i, int j) {
        // Walks the visible grid from the bottom row upward, each row from left to right, and
        // stops at the first row that holds a base tile 0. It returns that row's screen y plus 16,
        // or 16 when no such cell is found. The alignment matches drawLayers: with j = 200, y
        // starts at viewBottom + 8 in row 12, and with j = 192 it starts at viewBottom in row 11.
        int k = game.screenHeight;
        int y = game.viewBottom + (j % 16 > 0 ? 16 - j % 16 : 0);
        int row = toRow(j + (j % 16 == 0 ? -16 : 0));
        while (y > game.viewTop) {
            int x = game.viewLeft - (i % 16 > 0 ? i % 16 : 0);
            int col = toColumn(i);
            while (x < game.viewRight) {
                if (row >= 0 && row < mapRows && col >= 0 && col < mapCols && baseTiles[row][col] == 0) {
                    k = y;
                    break;
                }
                x += 16;
                col++;
            }
            if (k != game.screenHeight) {
                break;
            }
            y -= 16;
            row--;
        }
        if (k == game.screenHeight) {
            k = 0;
        }
        return k + 16;
    }

    /**
     * i and j are the camera's left x and bottom y, and l is the frame counter. For k == 0 it
     * draws the two tile passes over the visible grid and then object pass 0; for k == 1 it draws
     * object pass 1 only.
     */
    private void drawLayers(Graphics g, int i, int j, int k, int l) {
        if (k == 0) {
            for (rowIndex = 0; rowIndex < 2; rowIndex++) {
                int y = game.viewBottom + (j % 16 > 0 ? 16 - j % 16 : 0);
                int row = toRow(j + (j % 16 == 0 ? -16 : 0));
                while (y > game.viewTop) {
                    int x = game.viewLeft - (i % 16 > 0 ? i % 16 : 0);
                    int col = toColumn(i);
                    while (x < game.viewRight) {
                        if (row >= 0 && row < mapRows && col >= 0 && col < mapCols) {
                            if (baseTileAt(row, col) > 0) {
                                drawTile(g, row, col, x, y, rowIndex, l);
                            }
                            // In sub-state 6, the cell above the compass target gets bubbles when
                            // the target cell holds no object (mob code 0 or less). While the
                            // actor is in action 2 or 4, cells above certain collision codes get a
                            // count marker. Facing 64 maps codes 8, 10, 11 and 12 to 5, 2, 5 and
                            // 8, facing 256 maps 9, 13, 14 and 15 the same way, and codes 16 and
                            // 17 show 2 for either facing.
                            if (game.subState == 6) {
                                if (stage.compassEnabled && row < mapRows - 1
                                    && row + 1 == targetTile[1]
                                    && col == targetTile[0] && rowIndex == 1
                                    && mobLayer[row + 1][col] <= 0)
                                {
                                    drawBubbles(g, x, y + 16, l);
                                }
                                if (stage.actors[0].action == 2 || stage.actors[0].action == 4) {
                                    if (rowIndex == 1
                                        && stage.actors[0].facing == 64
                                        && row < mapRows - 1
                                        && tileLayer[row + 1][col] == 8 || stage.actors[0].facing == 256 && row < mapRows - 1 && tileLayer[row + 1][col] == 9)
                                    {
                                        drawCountMarker(g, x, y + 16, l, 5);
                                    }
                                    if (rowIndex == 1 && row < mapRows - 1 && (tileLayer[row + 1][col] == 16 || tileLayer[row + 1][col] == 17)) {
                                        drawCountMarker(g, x, y + 16, l, 2);
                                    }
                                    if (rowIndex == 1 && stage.actors[0].facing == 64 && row < mapRows - 1 && tileLayer[row + 1][col] == 10 || stage.actors[0].facing == 256 && row < mapRows - 1 && tileLayer[row + 1][col] == 13)
                                    {
                                        drawCountMarker(g, x, y + 16, l, 2);
                                    }
                                    if (rowIndex == 1 && stage.actors[0].facing == 64 && row < mapRows - 1 && tileLayer[row + 1][col] == 11 || stage.actors[0].facing == 256 && row < mapRows - 1 && tileLayer[row + 1][col] == 14)
                                    {
                                        drawCountMarker(g, x, y + 16, l, 5);
                                    }
                                    if (rowIndex == 1 && stage.actors[0].facing == 64 && row < mapRows - 1 && tileLayer[row + 1][col] == 12 || stage.actors[0].facing == 256 && row < mapRows - 1 && tileLayer[row + 1][col] == 15)
                                    {
                                        drawCountMarker(g, x, y + 16, l, 8);
                                    }
                                }
                            }
                        }
                        x += 16;
                        col++;
                    }
                    y -= 16;
                    row--;
                }
            }

            // Object rows start 160 pixels (10 rows) below the view and columns run 32 pixels past
            // its right edge. Objects are drawn from their bottom anchor and may be several cells
            // tall, so their anchor cell can lie outside the view while the image is visible.
            int y = game.viewBottom + 160 + (j % 16 > 0 ? 16 - j % 16 : 0);
            int row = toRow(j + 160 + (j % 16 == 0 ? -16 : 0));
            while (y > game.viewTop) {
                int x = game.viewLeft - (i % 16 > 0 ? i % 16 : 0);
                int col = toColumn(i);
                while (x < game.viewRight + 32) {
                    if (row >= 0 && row < mapRows && col >= 0 && col < mapCols) {
                        if (!altLayerEnabled && mobLayer[row][col] > -1) {
                            drawObject(g, row, col, x, y, 0, l, mobLayer);
                        } else if (altLayerEnabled && altLayer[row][col] > -1) {
                            drawObject(g, row, col, x, y, 0, l, altLayer);
                        }
                    }
                    x += 16;
                    col++;
                }
                y -= 16;
                row--;
            }

        } else if (k == 1) {
            // The overlay pass reaches only 80 pixels below the view, since its images are shorter
            // than the tallest pass-0 objects.
            int y = game.viewBottom + 80 + (j % 16 > 0 ? 16 - j % 16 : 0);
            int row = toRow(j + 80 + (j % 16 == 0 ? -16 : 0));
            byte[][] layer = altLayerEnabled ? altLayer : mobLayer;
            while (y > game.viewTop) {
                int x = game.viewLeft - (i % 16 > 0 ? i % 16 : 0);
                int col = toColumn(i);
                while (x < game.viewRight + 32) {
                    if (row >= 0 && row < mapRows && col >= 0 && col < mapCols && layer[row][col] > -1) {
                        drawObject(g, row, col, x, y, 1, l, layer);
                    }
                    x += 16;
                    col++;
                }
                y -= 16;
                row--;
            }

        }
    }

    /**
     * Draws the number l 35 pixels above cell bottom j. Below it goes the first third of
     * stage.images[17], bobbing between 1 pixel up and 4 pixels down every 2 of 4 frames, and a
     * centred frame that alternates between the second and third thirds.
     */
    private void drawCountMarker(Graphics g, int i, int j, int k, int l) {
        imageBank.drawText(g, (new StringBuffer()).append(l).toString().getBytes(),
            i + 8, (j - 32) - 3, 17, 1);
        imageBank.drawRegion(g, stage.images[17], i + 8, (j - 16) + (k % 4 < 2 ? -1 : 4),
            33, 0, 0, stage.images[17].getWidth() / 3, stage.images[17].getHeight(), 0);
        imageBank.drawRegion(g, stage.images[17], i + 8, j - 8, 3, stage.images[17].getWidth() / 3
            + (k % 4 >= 2 ? 0 : stage.images[17].getWidth() / 3), 0,
            stage.images[17].getWidth() / 3, stage.images[17].getHeight(), 0);
    }

    /**
     * Draws the bubbles for phase k % 5 from a 12 by 7 region of the spark image, then centres
     * stage.images[1] in the cell.
     */
    private void drawBubbles(Graphics g, int i, int j, int k) {
        for (int l = 0; l < bubbleCounts[k % 5]; l++) {
            imageBank.drawRegion(g, game.sparkImage, i + 8, j - bubbleOffsets[k % 5][l],
                33, 0, 0, 12, 7, 0);

        }

        imageBank.drawImage(g, stage.images[1], i + 8, j - 8, 3);
    }

    /**
     * Pass 0 draws the background (clipped to the sky line when cameraFree, black otherwise) and
     * then tiles and objects; pass 1 draws the object overlays. Any exception thrown while drawing
     * ends the call silently, leaving the rest of that pass undrawn.
     */
    public final void drawMap(Graphics g, int i, int j) {
        try {
            if (i == 0) {
                if (cameraFree) {
                    game.drawClipped(g, game.viewLeft, game.viewTop, game.screenWidth, findSkyLine(camera[0], camera[1]));
                } else {
                    imageBank.fillScreen(g, 0);
                }
                drawLayers(g, camera[0], camera[1], i, j);
                return;
            }
            if (i == 1) {
                drawLayers(g, camera[0], camera[1], i, j);
                return;
            }
        } catch (Exception exception) {}
    }

    /**
     * Loads map i with mob set j, event set k and start event l; flag turns on the alternate
     * object layer. It returns false, with the layers cleared, when any step throws. The map index
     * record gives a pack number: 0 means a separate file named with the id padded to four digits
     * (7 becomes pxm_0007.pxm), and any other value names pack pxm_<n> with the chunk index in
     * entry 1.
     */
    public final boolean loadMap(int i, int j, int k, int l, boolean flag) {
        clearMap();
        try {
            game.renderer.loadChunk("Map40/pxm.txt", 0);
            game.renderer.parseValues(i, 0);
            int pack;
            byte abyte0[];
            if ((pack = imageBank.record[0][0]) == 0) {
                String name;
                if (i < 10) {
                    name =
                        (new StringBuffer("000")).append(i).toString();
                } else if (i < 100) {
                    name =
                        (new StringBuffer("00")).append(i).toString();
                } else if (i < 1000) {
                    name =
                        (new StringBuffer("0")).append(i).toString();
                } else {
                    name = (new StringBuffer()).append(i).toString();
                }
                abyte0 =
                    game.renderer.readResource((new StringBuffer("Map40/pxm_")).append(name).append(".pxm")
                        .toString());
            } else {
                game.openDataPack((new StringBuffer("pxm_")).append(pack).toString());
                abyte0 = imageBank.extractChunk(imageBank.record[0][1] - 1);
                imageBank.clearPack();
            }
            // The map file starts with two little-endian 32-bit ints, the column count and then
            // the row count. For example, bytes 20 00 00 00 give 32 columns, so worldWidth is 512
            // pixels.
            mapCols = ((abyte0[3] & 0xff) << 24) + ((abyte0[2] & 0xff) << 16) + ((abyte0[1] & 0xff) << 8) + (abyte0[0] & 0xff);
            // A map scrolls vertically only when it has at least screenHeight / 16 rows. For
            // example, 13 rows are needed for a 208-pixel screen.
            worldWidth = mapCols * 16;
            mapRows = ((abyte0[7] & 0xff) << 24) + ((abyte0[6] & 0xff) << 16) + ((abyte0[5] & 0xff) << 8) + (abyte0[4] & 0xff);
            if (mapRows < game.screenHeight / 16) {
                scrollsVertically = false;
            } else {
                scrollsVertically = true;
            }
            worldHeight = mapRows * 16;
            baseTiles = new byte[mapRows][mapCols];
            tileLayer = new byte[mapRows][mapCols];
            eventLayer = new byte[mapRows][mapCols];
            mobLayer = new byte[mapRows][mapCols];
            altLayerEnabled = flag;
            if (altLayerEnabled && loadedMobSet != j) {
                altLayer = null;
                altLayer = new byte[mapRows][mapCols];
            }
            // Layout after the 8-byte header: mapCols*mapRows bytes of base tiles, then the
            // same count of collision tiles, both row-major. A short file throws here and loadMap
            // returns false with the layers cleared.
            for (rowIndex = 0; rowIndex < mapRows; rowIndex++) {
                int offset = 8 + rowIndex * mapCols;
                for (colIndex = 0; colIndex < mapCols; colIndex++) {
                    if (altLayerEnabled && loadedMobSet != j) {
                        altLayer[rowIndex][colIndex] = -1;
                    }
                    // -1 marks an empty object cell and 0 an empty event cell; both grids are
                    // overwritten below from the mob and event data.
                    mobLayer[rowIndex][colIndex] = -1;
                    baseTiles[rowIndex][colIndex] = abyte0[offset + colIndex];
                    tileLayer[rowIndex][colIndex] = abyte0[offset + mapCols * mapRows + colIndex];
                    eventLayer[rowIndex][colIndex] = 0;
                }
            }

            // Mob set 0 loads no objects. Otherwise the chunk is a series of groups: an object
            // code byte, a count byte, then count pairs of (column, row) bytes. Reading stops only
            // when the position equals the data length exactly.
            byte mobData[] = null;
            if (j != 0) {
                game.renderer.loadChunk("Map40/mob.txt", 0);
                game.renderer.parseValues(j, 0);
                game.openDataPack("mob");
                mobData = imageBank.extractChunk(imageBank.record[0][0] - 1);
                imageBank.clearPack();
            }
            int pos = 0;
            if (mobData != null) {
                do {
                    byte byte0 = mobData[pos++];
                    // Level style 1 remaps codes 34 to 38 onto the ordinary object codes 1, 4, 8,
                    // 9 and 11.
                    if (levelStyle == 1) {
                        switch (byte0) {
                        case 34:
                            byte0 = 1;
                            break;

                        case 35:
                            byte0 = 4;
                            break;

                        case 36:
                            byte0 = 8;
                            break;

                        case 37:
                            byte0 = 9;
                            break;

                        case 38:
                            byte0 = 11;
                            break;
                        }
                    }
                    int count = mobData[pos++] & 0xff;
                    for (rowIndex = 0; rowIndex < count; rowIndex++) {
                        int j2 = mobData[pos + 1] & 0xff;
                        int k2 = mobData[pos] & 0xff;
                        mobLayer[j2][k2] = byte0;
                        if (altLayerEnabled && loadedMobSet != j) {
                            altLayer[j2][k2] = byte0;
                        }
                        pos += 2;
                        // mark the cells the object occupies in the collision layer
                        switch (byte0) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            tileLayer[j2][k2] = 6;
                            tileLayer[j2 - 1][k2] = 3;
                            break;

                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            tileLayer[j2][k2] = 6;
                            tileLayer[j2 - 1][k2] = 6;
                            tileLayer[j2 - 2][k2] = 3;
                            break;

                        case 9:
                        case 10:
                            tileLayer[j2][k2] = 7;
                            tileLayer[j2][k2 - 1] = 5;
                            tileLayer[j2 - 1][k2] = 7;
                            tileLayer[j2 - 1][k2 - 1] = 5;
                            tileLayer[j2 - 2][k2] = 4;
                            tileLayer[j2 - 2][k2 - 1] = 2;
                            break;

                        case 11:
                        case 12:
                            tileLayer[j2][k2] = 6;
                            tileLayer[j2 - 1][k2] = 6;
                            tileLayer[j2 - 2][k2] = 6;
                            tileLayer[j2 - 3][k2] = 3;
                            break;

                        case 16:
                        case 17:
                            tileLayer[j2][k2] = 24;
                            tileLayer[j2 - 1][k2] = 20;
                            tileLayer[j2][k2 - 1] = 23;
                            tileLayer[j2 - 1][k2 - 1] = 19;
                            break;

                        case 18:
                        case 19:
                            tileLayer[j2][k2] = 24;
                            tileLayer[j2 - 1][k2] = 22;
                            tileLayer[j2 - 2][k2] = 22;
                            tileLayer[j2 - 3][k2] = 20;
                            tileLayer[j2][k2 - 1] = 23;
                            tileLayer[j2 - 1][k2 - 1] = 21;
                            tileLayer[j2 - 2][k2 - 1] = 21;
                            tileLayer[j2 - 3][k2 - 1] = 19;
                            break;

                        case 20:
                            tileLayer[j2][k2] = 6;
                            tileLayer[j2 - 1][k2] = 6;
                            tileLayer[j2 - 2][k2] = 6;
                            tileLayer[j2 - 3][k2] = 6;
                            break;

                        case 21:
                            tileLayer[j2 - 4][k2] = 26;
                            tileLayer[j2 - 5][k2] = 26;
                            tileLayer[j2 - 6][k2] = 26;
                            tileLayer[j2 - 7][k2] = 26;
                            tileLayer[j2 - 8][k2] = 26;
                            tileLayer[j2 - 4][k2 - 1] = 25;
                            tileLayer[j2 - 5][k2 - 1] = 25;
                            tileLayer[j2 - 6][k2 - 1] = 25;
                            tileLayer[j2 - 7][k2 - 1] = 25;
                            tileLayer[j2 - 8][k2 - 1] = 25;
                            break;

                        case 22:
                            tileLayer[j2 - 4][k2] = 26;
                            tileLayer[j2 - 5][k2] = 26;
                            tileLayer[j2 - 6][k2] = 26;
                            tileLayer[j2 - 7][k2] = 26;
                            tileLayer[j2 - 4][k2 - 1] = 25;
                            tileLayer[j2 - 5][k2 - 1] = 25;
                            tileLayer[j2 - 6][k2 - 1] = 25;
                            tileLayer[j2 - 7][k2 - 1] = 25;
                            break;
                        }
                    }

                } while (pos != mobData.length);
            }
            // Records which mob set altLayer now holds, so a later load of the same set keeps its
            // contents.
            if (altLayerEnabled && loadedMobSet != j) {
                loadedMobSet = j;
            }
            // Event data uses the same format as the mob data (code, count, then column and row
            // pairs) and fills eventLayer. Each cell carrying start event l sets startCol and
            // startRow, so the last such cell wins, and for event codes 16 and up the start row is
            // one lower.
            game.renderer.loadChunk("Map40/mev.txt", 0);
            game.renderer.parseValues(k, 0);
            game.openDataPack("mev");
            byte abyte1[] = imageBank.extractChunk(imageBank.record[0][0] - 1);
            imageBank.clearPack();
            int eventPos = 0;
            if (abyte1 != null) {
                do {
                    byte byte1 = abyte1[eventPos++];
                    int count = abyte1[eventPos++] & 0xff;
                    for (rowIndex = 0; rowIndex < count; rowIndex++) {
                        eventLayer[abyte1[eventPos + 1] & 0xff][abyte1[eventPos] & 0xff] =
                            byte1;
                        if (byte1 == l) {
                            startCol = abyte1[eventPos] & 0xff;
                            startRow = abyte1[eventPos + 1] & 0xff;
                            if (l >= 16) {
                                startRow++;
                            }
                        }
                        eventPos += 2;
                    }

                } while (eventPos != abyte1.length);
            }
            System.gc();
            return true;
        } catch (Exception exception) {
            clearMap();
            return false;
        }
    }

    /**
     * Drops the four main grids but keeps altLayer, which survives across loads while loadedMobSet
     * is unchanged; clearAltLayer releases it separately.
     */
    public final void clearMap() {
        mobLayer = null;
        eventLayer = null;
        tileLayer = null;
        baseTiles = null;
        System.gc();
    }

    public final void clearAltLayer() {
        altLayer = null;
        System.gc();
    }

    /**
     * Reads a base tile as unsigned, so codes above 127 that are stored as negative bytes come
     * back in 128 to 255; for example, byte -56 reads as 200. The arguments are (row, col), and an
     * out-of-range cell throws rather than returning -1.
     */
    public final int baseTileAt(int row, int col) {
        return baseTiles[row][col] & 0xff;
    }

}
