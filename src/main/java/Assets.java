/**
 * Layers and size of the loaded map, which GameMap builds in loadMap. Every layer array is indexed
 * [row][col], and cells are 16 pixels square.
 */
public class Assets {

    public int mapCols;
    // width of the map in pixels
    public int worldWidth;
    public int mapRows;
    // height of the map in pixels
    public int worldHeight;
    /**
     * Start cell in columns and rows, not pixels.
     */
    public int startCol;
    public int startRow;
    public boolean altLayerEnabled;
    public boolean scrollsVertically;
    /**
     * All four layers are mapRows arrays of mapCols signed bytes.
     */
    public byte baseTiles[][];
    public byte tileLayer[][];
    public byte eventLayer[][];
    public byte mobLayer[][];
    // column and row of the stage's target
    public int targetTile[] = new int[2];
}
