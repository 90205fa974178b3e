/*
 * Loads CR LF text data into numbered slots, from a resource or a packed archive, and parses it.
 * parseValues finds a '<n' tag and reads the '+'-prefixed numbers on its line into record, and
 * readLine then returns the following lines until the next tag, with per-slot cursors carrying the
 * position between calls. PNGs from resources or the archive become Images, optionally recoloured
 * by rewriting the PLTE chunk and its CRC. Drawing helpers render bitmap-font text, clipped and
 * mirrored regions, rectangles and gradients, restoring the full-screen clip sized by initBuffers.
 * wrapLines splits text into lines for paging.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank
{
    public int screenWidth;
    public int screenHeight;
    /**
     * Loop counters of the mirrored modes in drawRegion and drawImageFlipped; they are fields
     * rather than locals, so both methods share and overwrite them.
     */
    public int stepX;
    public int stepY;
    /**
     * Raw bytes of each slot, followed by a 0 terminator written at dataLengths[slot].
     */
    public byte[][] chunkData;
    /**
     * Values from the last parseValues call for each slot, valueCounts[slot] entries long, with
     * unset entries holding emptyValue.
     */
    public int[][] record;
    public int[] lineCounts;
    public int[] dataLengths;
    public int[] valueCounts;
    /**
     * Read position for each slot, shared by parseValues, readLine and the private scanners, which
     * all advance it.
     */
    public int[] cursors;
    /**
     * Byte length of the last line readLine returned for each slot.
     */
    public int[] lastLengths;
    public int emptyValue;
    /**
     * Lines produced by the last wrapLines call; frameCount is its length.
     */
    public byte[][] frameData = null;
    private int maxLineWidth = 0;
    private int frameCount = 0;
    private char markerChar;
    private boolean useMarker = false;
    // lines per page of the last wrapLines
    public int linesPerPage = 0;
    public Image[] images;
    /**
     * Cell size of each font image: the width divided by 32 columns, and the height divided by the
     * row count given to setImage.
     */
    public int[] glyphWidths;
    public int[] glyphHeights;
    public byte[] packedData;
    /**
     * Size and absolute byte offset of each packed entry, read from the loadPack header.
     */
    public int[] chunkSizes;
    public int[] chunkOffsets;
    /**
     * Colour pairs as 0xRRGGBB: a palette entry equal to a key becomes the matching value.
     */
    public int[] paletteKeys;
    public int[] paletteValues;
    public int paletteCount;
    public int paletteCapacity;
    /**
     * Lookup table for the PNG chunk CRC, built by initPalette.
     */
    public int[] crcTable;

    /**
     * Must run before any slot method. It sizes every per-slot array to count slots and records
     * the screen size that resetClip, drawText and fillScreen use; chunk buffers stay null until
     * allocateChunk.
     */
    public final void initBuffers(int width, int height, int count, int fill)
    {
        this.screenWidth = width;
        screenHeight = height;
        chunkData = new byte[count][];
        record = new int[count][];
        lineCounts = new int[count];
        dataLengths = new int[count];
        valueCounts = new int[count];
        cursors = new int[count];
        lastLengths = new int[count];
        this.emptyValue = fill;
    }

    /**
     * size must exceed the longest data by one byte, since loadChunk and openData write a 0
     * terminator after the data.
     */
    public final void allocateChunk(int index, int size, int valueCount)
    {
        chunkData[index] = null;
        chunkData[index] = new byte[size];
        // parseValues writes one record entry per '+' value, so an entry must hold at most
        // valueCount of them.
        valueCounts[index] = valueCount;
        record[index] = null;
        record[index] = new int[valueCounts[index]];
    }

    /**
     * A single read call fills the slot buffer; dataLengths takes the byte count it returns, and
     * the 0 goes just past that. Errors are swallowed, and the line count and cursor reset still
     * run.
     */
    public final void loadChunk(String name, int index)
    {
        try
        {
            InputStream stream = getClass().getResourceAsStream(name);
            dataLengths[index] = stream.read(chunkData[index]);
            stream.close();
            chunkData[index][dataLengths[index]] = 0;
        }
        catch (Exception exception)
        {
        }
        // countLines counts LF bytes, so a last line without an LF is not counted.
        countLines(index);
        cursors[index] = 0;
    }

    /**
     * Returns the number of values read, or -1 with the cursor at 0 when no tag matches. Example:
     * for the entry "<3+4+-2" followed by CR LF, key 3 fills record with 4 and -2, returns 2 and
     * leaves the cursor on the next line.
     */
    public final int parseValues(int key, int index)
    {
        int valueCount = 0;
        // Resets every slot first, so values absent from this entry read as emptyValue.
        for (int i = 0; i < valueCounts[index]; i++)
        {
            record[index][i] = emptyValue;
        }
        int position = findTag(key, index);
        cursors[index] = position;
        if (position == -1)
        {
            cursors[index] = 0;
            return -1;
        }
        // scanTo returns false at the LF of the tag's line, so only values on the tag's own line
        // are read.
        while (scanTo('+', index))
        {
            record[index][valueCount] = parseNumber(cursors[index], index);
            valueCount++;
        }
        cursors[index] += 2;
        return valueCount;
    }

    /**
     * Returns the bytes from the cursor up to the next CR, excluding the CR, and moves the cursor
     * past CR LF. When it meets '<' followed by a digit, which starts the next tagged entry, it
     * returns null and leaves the cursor on the '<', so callers read lines after parseValues until
     * they get null. An empty line gives a zero-length array, not null.
     */
    public final byte[] readLine(int index)
    {
        byte[] val = null;
        int pos;
        for (pos = cursors[index]; pos < dataLengths[index]; pos++)
        {
            // 60 is '<' and 48 to 57 are the digits, the same tag form that findTag matches.
            if (chunkData[index][pos] == 60 && chunkData[index][pos + 1] >= 48 && chunkData[index][pos + 1] <= 57)
            {
                cursors[index] = pos;
                return val;
            }
            if (chunkData[index][pos] == 13)
            {
                val = new byte[pos - cursors[index]];
                System.arraycopy(chunkData[index], cursors[index], val, 0, pos - cursors[index]);
                lastLengths[index] = pos - cursors[index];
                break;
            }
        }
        // Also reached when no CR is found; the cursor then lands two bytes past the data end and
        // null is returned.
        cursors[index] = pos + 2;
        return val;
    }

    private void countLines(int index)
    {
        lineCounts[index] = 0;
        for (int i = 0; i < dataLengths[index]; i++)
        {
            if (chunkData[index][i] == 10)
            {
                lineCounts[index]++;
            }
        }
    }

    /**
     * Skips to the first digit or '-', then reads digits until any other byte appears; a '-'
     * anywhere in that run makes the result negative. It leaves the slot cursor just after the
     * number, so calls chain along a line. Example: from "+-12," it returns -12.
     */
    private int parseNumber(int start, int index)
    {
        int num = 0;
        for (; start < dataLengths[index]; start++)
        {
            if ((chunkData[index][start] >= 48 && chunkData[index][start] <= 57) || chunkData[index][start] == 45)
            {
                break;
            }
        }
        boolean isNegative = false;
        while (start < dataLengths[index] && (chunkData[index][start] >= 48 && chunkData[index][start] <= 57 || chunkData[index][start] == 45))
        {
            if (chunkData[index][start] == 45)
            {
                isNegative = true;
            }
            else
            {
                num *= 10;
                num = num + (chunkData[index][start] - 48);
            }
            start++;
        }
        if (isNegative)
        {
            num *= -1;
        }
        cursors[index] = start;
        return num;
    }

    /**
     * False at a newline, with the cursor one byte before it so parseValues' +2 clears CR LF, and
     * at the data end; true at c.
     */
    private boolean scanTo(char c, int index)
    {
        int counter;
        for (counter = cursors[index]; counter < dataLengths[index]; counter++)
        {
            if (chunkData[index][counter] == 10)
            {
                cursors[index] = counter - 1;
                return false;
            }
            if (chunkData[index][counter] == c)
            {
                break;
            }
        }
        cursors[index] = counter;
        return counter < dataLengths[index];
    }

    /**
     * Returns the offset of the first '<' whose following number equals tag, or -1. parseNumber
     * moves the cursor while testing, and the caller overwrites it.
     */
    private int findTag(int tag, int index)
    {
        for (int counter = 0; counter < dataLengths[index]; counter++)
        {
            if (chunkData[index][counter] == 60 && parseNumber(counter, index) == tag)
            {
                return counter;
            }
        }
        return -1;
    }

    /**
     * Reads the whole resource in 4096-byte blocks. For each block it reallocates the result to
     * the running size and appends the new bytes at size - read. Because exceptions are swallowed,
     * an empty or missing resource gives null, and a failure partway through gives the bytes read
     * so far.
     */
    public final byte[] readResource(String resourceName)
    {
        byte[] output = null;
        byte[] buffer;
        byte[] temp = null;
        int read = 0;
        int size = 0;
        try
        {
            InputStream stream = getClass().getResourceAsStream(resourceName);
            buffer = new byte[4096];
            while ((read = stream.read(buffer)) > 0)
            {
                size += read;
                if(output != null)
                {
                    temp = null;
                    temp = new byte[output.length];
                    System.arraycopy(output, 0, temp, 0, output.length);
                    output = null;
                    output = new byte[size];
                    System.arraycopy(temp, 0, output, 0, temp.length);
                    System.arraycopy(buffer, 0, output, size-read, read);
                }
                else
                {
                    output = new byte[read];
                    System.arraycopy(buffer, 0, output, 0, output.length);
                }
            }
            stream.close();
        }
        catch (Exception exception) {}
        return output;

    }

    public final void allocateImages(int count)
    {
        images = new Image[count];
        glyphWidths = new int[count];
        glyphHeights = new int[count];
    }

    /**
     * frameCount here is the font slot. The sheet is 32 glyphs wide and barWidth is its number of
     * rows; for example, a 256-pixel-wide sheet gives 8-pixel glyphs.
     */
    public final void setImage(Image image, int frameCount, int barWidth)
    {
        images[frameCount] = image;
        glyphWidths[frameCount] = images[frameCount].getWidth() / 32;
        glyphHeights[frameCount] = images[frameCount].getHeight() / barWidth;
    }

    /**
     * Draws each byte as one glyph cell by setting the clip to that cell and drawing the whole
     * sheet offset so only the wanted glyph shows. flag bit 1 centres the text horizontally and
     * bit 8 right-aligns it; bit 2 centres it vertically and bit 32 aligns its bottom.
     */
    public final void drawText(Graphics graphics, byte[] bytes, int x, int y, int flag, int imageIndex)
    {
        char c = 0;
        int spriteX = 0;
        int spriteY = 0;
        int gw = glyphWidths[imageIndex];
        int gh = glyphHeights[imageIndex];
        if ((flag & 1) == 1)
        {
            x -= gw * bytes.length / 2;
        }
        else if ((flag & 8) == 8)
        {
            x -= gw * bytes.length;
        }
        if ((flag & 2) == 2)
        {
            y -= gh / 2;
        }
        else if ((flag & 32) == 32)
        {
            y -= gh;
        }
        for (int index = 0; index < bytes.length; index++)
        {
            // Masking with 255 turns signed bytes into codes 0 to 255.
            c = (char) (bytes[index] & 255);
            // glyph sheet starts at the space character; codes from 128 up skip another 32
            int glyph = c - 32;
            if (c >= 128)
            {
                glyph -= 32;
            }
            // Example: 'A' (65) is glyph 33, column 1 of row 1; byte 200 is glyph 136, column 8 of
            // row 4. Bytes below 32 give a negative glyph and are not drawn.
            spriteX = glyph % 32;
            spriteY = glyph / 32;
            if ((glyph >= 0) && (glyph < 192))
            {
                graphics.setClip(x + gw * index, y, gw, gh);
                graphics.drawImage(images[imageIndex], x + gw * index - (spriteX * gw), y - (spriteY * gh), Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads /Img40/<img>.png. When palette entries are set, the PNG bytes are recoloured before
     * decoding; either way a failure returns null.
     */
    public final Image loadImage(String img)
    {
        Image image = null;
        if (paletteCount > 0)
        {
            byte[] raw = readResource(new StringBuffer("/Img40/").append(img).append(".png").toString());
            try
            {
                applyPalette(raw);
                image = Image.createImage(raw, 0, raw.length);
            }
            catch (Exception e) {}
        }
        else
        {
            try
            {
                image = Image.createImage(new String(new StringBuffer("/Img40/").append(img).append(".png").toString()));
            }
            catch (Exception exception)
            {
                image = null;
            }
        }
        return image;
    }

    /**
     * Wraps Graphics.drawImage and swallows its exceptions, such as the one thrown for a null
     * image.
     */
    public final void drawImage(Graphics graphics, Image image, int x, int y, int flag)
    {
        try
        {
            graphics.drawImage(image, x, y, flag);
        }
        catch (Exception exception) {}
    }

    /**
     * Draws the clipW by clipH region at (clipX, clipY) of source, aligned the same way as
     * drawText. Mode 1 mirrors it left to right, mode 2 top to bottom and mode 3 both, by drawing
     * one column, row or pixel at a time under a 1-pixel clip; any other mode draws it unchanged.
     * Mode 3 costs clipW times clipH draw calls.
     */
    public final void drawRegion(Graphics graphics, Image source, int x, int y, int alignment, int clipX, int clipY, int clipW, int clipH, int mode)
    {
        try
        {
            if ((alignment & 1) == 1)
            {
                x -= clipW / 2;
            }
            else if ((alignment & 8) == 8)
            {
                x -= clipW;
            }
            if ((alignment & 2) == 2)
            {
                y -= clipH / 2;
            }
            else if ((alignment & 32) == 32)
            {
                y -= clipH;
            }
            if (mode == 3)
            {
                for (stepX = 0; stepX < clipW; stepX++)
                {
                    for (stepY = 0; stepY < clipH; stepY++)
                    {
                        graphics.setClip(x + stepX, y + stepY, 1, 1);
                        // Combines the column offset of mode 1 with the row offset of mode 2.
                        drawImage(graphics, source, x - clipX - clipW + 1 + stepX * 2, y - clipY - clipH + 1 + stepY * 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            else if (mode == 1)
            {
                for (stepX = 0; stepX < clipW; stepX++)
                {
                    graphics.setClip(x + stepX, y, 1, clipH);
                    // Offset so that destination column stepX shows source column clipX + clipW -
                    // 1 - stepX; with clipW 4 and clipX 0, column 0 shows source column 3.
                    drawImage(graphics, source, x - clipX - clipW + 1 + stepX * 2, y - clipY, Graphics.LEFT | Graphics.TOP);
                }
            }
            else if (mode == 2)
            {
                for (stepX = 0; stepX < clipH; stepX++)
                {
                    graphics.setClip(x, y + stepX, clipW, 1);
                    drawImage(graphics, source, x - clipX, y - clipY - clipH + 1 + stepX * 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            else
            {
                graphics.setClip(x, y, clipW, clipH);
                graphics.drawImage(source, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP);
            }
            // Restores the full-screen clip that the loops narrowed.
            resetClip(graphics);
        }
        catch (Exception ex) {}
    }

    /**
     * Like drawRegion over the whole image, except any other mode draws nothing.
     */
    public final void drawImageFlipped(Graphics graphics, Image source, int x, int y, int alignment, int mode)
    {
        try
        {
            // The whole image is the region, so the offsets below are those of drawRegion with
            // clipX and clipY at 0.
            int clipW = source.getWidth(), clipH = source.getHeight();
            if ((alignment & 1) == 1)
            {
                x -= clipW / 2;
            }
            else if ((alignment & 8) == 8)
            {
                x -= clipW;
            }
            if ((alignment & 2) == 2)
            {
                y -= clipH / 2;
            }
            else if ((alignment & 32) == 32)
            {
                y -= clipH;
            }
            if (mode == 3)
            {
                for (stepX = 0; stepX < clipW; stepX++)
                {
                    for (stepY = 0; stepY < clipH; stepY++)
                    {
                        graphics.setClip(x + stepX, y + stepY, 1, 1);
                        drawImage(graphics, source, x - clipW + 1 + stepX * 2, y - clipH + 1 + stepY * 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            else if (mode == 1)
            {
                for (stepX = 0; stepX < clipW; stepX++)
                {
                    graphics.setClip(x + stepX, y, 1, clipH);
                    drawImage(graphics, source, x - clipW + 1 + stepX * 2, y, Graphics.LEFT | Graphics.TOP);
                }
            }
            else if (mode == 2)
            {
                for (stepX = 0; stepX < clipH; stepX++)
                {
                    graphics.setClip(x, y + stepX, clipW, 1);
                    drawImage(graphics, source, x, y - clipH + 1 + stepX * 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            resetClip(graphics);
        }
        catch (Exception ex) {}
    }

    /**
     * Subtracts one because Graphics.drawRect covers width + 1 by height + 1 pixels, so the
     * outline covers exactly w by h.
     */
    public final void drawRect(Graphics graphics, int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public final void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final void fillScreen(Graphics graphics, int color)
    {
        fillRectColor(graphics, 0, 0, screenWidth, screenHeight, color);
    }

    public final void resetClip(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Decodes packed entry index as an image. With a palette set, it recolours a copy from
     * extractChunk, so packedData stays unchanged for later loads; otherwise it decodes straight
     * from the archive bytes. Returns null on failure.
     */
    public final Image loadPackedImage(int index)
    {
        Image image = null;
        try
        {
            if (paletteCount > 0)
            {
                byte[] sprite = extractChunk(index);
                applyPalette(sprite);
                try
                {
                    image = Image.createImage(sprite, 0, sprite.length);
                }
                catch (Exception e) {}
            }
            else
            {
                image = Image.createImage(packedData, chunkOffsets[index], chunkSizes[index]);
            }
        }
        catch (Exception ex)
        {
        }
        return image;
    }

    /**
     * Copies packed entry source into slot target and prepares it as loadChunk does. The slot
     * buffer must be larger than the entry to hold the 0 terminator.
     */
    public final void openData(int source, int target)
    {
        System.arraycopy(packedData, chunkOffsets[source], chunkData[target], 0, chunkSizes[source]);
        dataLengths[target] = chunkSizes[source];
        chunkData[target][dataLengths[target]] = 0;
        countLines(target);
        cursors[target] = 0;
    }

    public final byte[] extractChunk(int index)
    {
        byte[] chunk = new byte[chunkSizes[index]];
        System.arraycopy(packedData, chunkOffsets[index], chunk, 0, chunkSizes[index]);
        return chunk;
    }

    /**
     * The header is a little-endian entry count at offset 0, then each entry's size and absolute
     * offset, also little-endian, at 4 + 8i and 8 + 8i. With 2 entries the header ends at byte 20.
     * Returns the entry count.
     */
    public final int loadPack(String name)
    {
        packedData = readResource(name);
        int count = readLittleEndianInt(packedData, 0);
        chunkSizes = new int[count];
        chunkOffsets = new int[count];
        for (int i = 0; i < count; i++)
        {
            chunkSizes[i] = readLittleEndianInt(packedData, 4 + i * 8);
            chunkOffsets[i] = readLittleEndianInt(packedData, 8 + i * 8);
        }
        return count;
    }

    public final void clearPack()
    {
        packedData = null;
        chunkSizes = null;
        chunkOffsets = null;
    }

    /**
     * Example: bytes 0x10 0x00 0x00 0x00 give 16. Masking with 0xFF stops each byte from
     * sign-extending.
     */
    private static int readLittleEndianInt(byte[] data, int offset)
    {
        int word = 0, byte3 = 0, byte2 = 0, byte1 = 0, byte0 = 0;
        byte3 = (0x000000FF & data[offset + 3]) << 24;
        byte2 = (0x000000FF & data[offset + 2]) << 16;
        byte1 = (0x000000FF & data[offset + 1]) << 8;
        byte0 = 0x000000FF & data[offset];
        word = byte3 + byte2 + byte1 + byte0;
        return word;
    }

    /**
     * Must precede addPaletteEntry and any recoloured load, since it sets the capacity, clears old
     * entries and builds the CRC table. resetPalette alone also drops that table, so initPalette
     * is needed again before recolouring.
     */
    public final void initPalette(int size)
    {
        paletteCapacity = size;
        resetPalette();
        buildCrcTable();
    }

    /**
     * The arrays are allocated on first use at paletteCapacity, so at most that many entries fit
     * between resets.
     */
    public final void addPaletteEntry(int index, int value)
    {
        if (paletteKeys == null)
        {
            paletteKeys = new int[paletteCapacity];
            paletteValues = new int[paletteCapacity];
        }
        paletteKeys[paletteCount] = index;
        paletteValues[paletteCount++] = value;
    }

    public final void resetPalette()
    {
        paletteKeys = null;
        paletteValues = null;
        paletteCount = 0;
        crcTable = null;
    }

    /**
     * Recolours a PNG in place. The PLTE length sits in the 4 bytes before the chunk type and
     * counts 3 bytes per colour. Each colour is read as a big-endian int shifted right by 8,
     * giving 0xRRGGBB, and is replaced when it equals a key. The chunk CRC, which PNG computes
     * over type and data, is then recomputed and written after the data so decoders accept the
     * changed chunk.
     */
    private void applyPalette(byte[] data)
    {
        int pos = findString(data, "PLTE");
        int end = pos;
        int size = readBigEndianInt(data, pos - 4);
        size /= 3;
        pos += 4;
        int count = 0;
        while (count < size)
        {
            int val = readBigEndianInt(data, pos) >>> 8;
            for (int j = 0; j < paletteCount; j++)
            {
                if (val == paletteKeys[j])
                {
                    data[pos] = (byte) ((paletteValues[j] >>> 16) & 0xFF);
                    data[pos + 1] = (byte) ((paletteValues[j] >>> 8) & 0xFF);
                    data[pos + 2] = (byte) (paletteValues[j] & 0xFF);
                    break;
                }
            }
            count++;
            pos += 3;
        }
        // end is the offset of the type bytes. Example: with 16 colours, the CRC covers 4 + 48 =
        // 52 bytes and is written at end + 52.
        writeBigEndianInt(data, (end + (size * 3)) + 4, computeCrc(data, end, (size * 3) + 4));
    }

    /**
     * Example: bytes 0x00 0x00 0x03 0x00 give 768.
     */
    public final static int readBigEndianInt(byte[] data, int offset)
    {
        int word = 0, byte3 = 0, byte2 = 0, byte1 = 0, byte0 = 0;
        byte3 = (0x000000FF & data[offset]) << 24;
        byte2 = (0x000000FF & data[offset + 1]) << 16;
        byte1 = (0x000000FF & data[offset + 2]) << 8;
        byte0 = 0x000000FF & data[offset + 3];
        word = byte3 + byte2 + byte1 + byte0;
        return word;
    }

    /**
     * Inverse of readBigEndianInt: the highest byte goes first, at offset.
     */
    public final static void writeBigEndianInt(byte[] data, int offset, int value)
    {
        data[offset + 3] = (byte) (value & 0xFF);
        data[offset + 2] = (byte) ((value >> 8) & 0xFF);
        data[offset + 1] = (byte) ((value >> 16) & 0xFF);
        data[offset + 0] = (byte) ((value >> 24) & 0xFF);
    }

    public final int findString(byte[] data, String key)
    {
        byte[] k = key.getBytes();
        return indexOfBytes(data, k);
    }

    /**
     * Plain byte search that returns the first offset where pattern starts, or -1.
     */
    public final int indexOfBytes(byte[] data, byte[] pattern)
    {
        outer:
        for (int i = 0; i < data.length; i++)
        {
            int j = 0;
            do
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
                j++;
            }
            while (j != pattern.length);
            return i;
        }
        return -1;
    }

    /**
     * Standard table for the reflected CRC-32 polynomial 0xEDB88320 used by PNG, with one entry
     * per byte value.
     */
    private void buildCrcTable()
    {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++)
        {
            int c = i;
            for (int j = 0; j < 8; j++)
            {
                if ((c & 0x01) == 1)
                {
                    c = 0xEDB88320 ^ (c >>> 1);
                }
                else
                {
                    c = c >>> 1;
                }
            }
            crcTable[i] = c;
        }
    }

    private int updateCrc(int crc, byte buf[], int offset, int len)
    {
        int c = crc;
        for (int n = 0; n < len; n++)
        {
            c = crcTable[(c ^ buf[n + offset]) & 0xFF] ^ (c >>> 8);
        }
        return c;
    }

    /**
     * Starts from all ones and inverts the result, as the PNG CRC requires.
     */
    private int computeCrc(byte[] data, int offset, int len)
    {
        return updateCrc(0xffffffff, data, offset, len) ^ 0xffffffff;
    }

    /**
     * Fills the rectangle with lines that step from startColor towards endColor. Direction 0x0040
     * draws columns left to right, 0x0100 right to left, 0x1000 rows top to bottom and 0x0004
     * bottom to top; any other value draws nothing. The line count always ends up equal to steps,
     * while each channel is scaled by i / width or i / height. So steps below the extent stop
     * short of endColor, and width or height must not be 0.
     */
    public final void drawGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int direction, int steps)
    {
        int r = 0, g = 0, b = 0;
        int startR = (startColor & 0x00FF0000) >> 16;
        int startG = (startColor & 0x0000FF00) >> 8;
        int startB = (startColor & 0x000000FF) >> 0;
        int endR = (endColor & 0x00FF0000) >> 16;
        int endG = (endColor & 0x0000FF00) >> 8;
        int endB = (endColor & 0x000000FF) >> 0;
        int count = 0;
        if (direction == 0x0040 || direction == 0x0100)
        {
            count = width;
            if (width != steps)
            {
                count = steps;
            }
        }
        else if (direction == 0x1000 || direction == 0x0004)
        {
            count = height;
            if (height != steps)
            {
                count = steps;
            }
        }
        else return;
        for (int i = 0; i < count; i++)
        {
            if (direction == 0x0040 || direction == 0x0100)
            {
                // Example: red going from 0 to 255 over width 100 gives 127 at i = 50 and 252 at
                // the last line, i = 99.
                r = startR + (((endR - startR) * i) / width);
                g = startG + (((endG - startG) * i) / width);
                b = startB + (((endB - startB) * i) / width);
            }
            else if (direction == 0x1000 || direction == 0x0004)
            {
                r = startR + (((endR - startR) * i) / height);
                g = startG + (((endG - startG) * i) / height);
                b = startB + (((endB - startB) * i) / height);
            }
            graphics.setColor((r << 16) + (g << 8) + b);
            if (direction == 0x0040) graphics.drawLine(x + i, y, x + i, y + height);
            else if (direction == 0x0100) graphics.drawLine(x + width - 1 - i, y, x + width - 1 - i, y + height);
            else if (direction == 0x1000) graphics.drawLine(x, y + i, x + width, y + i);
            else if (direction == 0x0004) graphics.drawLine(x, y + height - 1 - i, x + width, y + height - 1 - i);
        }
    }

    /**
     * Once set, the marker ends a line in wrapLines; it stays on for later calls.
     */
    public final void setMarker(char marker)
    {
        useMarker = true;
        markerChar = marker;
    }

    /**
     * Rounds up: 7 lines at 3 per page give 3 pages. Returns 0 before any wrapLines call.
     */
    public final int getPageCount(int framesPerPage)
    {
        if (frameData == null) return 0;
        return ((frameCount / framesPerPage) + (frameCount % framesPerPage > 0 ? 1 : 0));
    }

    /**
     * Wraps data into lines of at most lineWidth / glyphWidth bytes, pageHeight / (glyphHeight +
     * lineGap) lines to a page. Counts first, then fills the same number.
     */
    public final byte[][] wrapLines(byte[] data, int lineWidth, int pageHeight, int glyphWidth, int glyphHeight, int lineGap)
    {
        // Both countPages passes read maxLineWidth and linesPerPage, so these must be set before
        // either pass runs.
        linesPerPage = pageHeight / (glyphHeight + lineGap);
        maxLineWidth = (lineWidth / glyphWidth);
        // The first pass only counts, so that frameData can be sized; the second pass fills it.
        frameCount = countPages(data, false);
        if (frameData != null) frameData = null;
        frameData = new byte[frameCount][];
        countPages(data, true);
        return frameData;
    }

    /**
     * Walks data word by word. lineCount holds the bytes already on the line, including the space
     * after each word, so emitted lines keep that trailing space. A word that does not fit ends
     * the line and is retried on the next one; a word longer than a whole line, met on an empty
     * line, is cut to maxLineWidth and its rest dropped. Example with maxLineWidth 4: "ab cd"
     * gives "ab " and "cd". Empty data gives one empty line.
     */
    private int countPages(byte[] data, boolean fill)
    {
        int i = 0, offset = 0, ret;
        int lineCount = 0;
        int frameCount = 0;
        int counter = 0;
        int pageLength = data.length;
        while (i <= pageLength)
        {
            ret = measureToken(data, i);
            if (ret >= 10000 && (lineCount + (ret - 10000) <= maxLineWidth))
            {
                ret -= 10000;
                // a marker ends the line; an empty line at the top of a page is dropped
                if (fill && (frameCount == 0 || frameCount % linesPerPage != 0 || ret != 0))
                {
                    frameData[frameCount] = new byte[lineCount + ret];
                    System.arraycopy(data, i - lineCount, frameData[frameCount++], 0, lineCount + ret);
                }
                else if (counter == 0 || counter % linesPerPage != 0 || ret != 0)
                {
                    counter++;
                }
                i += ret + 1;
                lineCount = 0;
                continue;
            }
            int tmp = ret;
            if (ret >= 10000)
            {
                tmp -= 10000;
            }
            if (tmp > maxLineWidth && lineCount == 0)
            {
                if (fill)
                {
                    frameData[frameCount] = new byte[maxLineWidth];
                    System.arraycopy(data, i, frameData[frameCount++], 0, maxLineWidth);
                }
                else
                {
                    counter++;
                }
                i += tmp + 1;
                lineCount = 0;
                continue;
            }
            // i is not advanced, so the same word starts the next line.
            if ((lineCount + ret) > maxLineWidth)
            {
                if (fill)
                {
                    frameData[frameCount] = new byte[lineCount];
                    System.arraycopy(data, i - lineCount, frameData[frameCount++], 0, lineCount);
                }
                else
                {
                    counter++;
                }
                lineCount = 0;
                continue;
            }
            // The line also ends when only one byte would remain, or at the end of data, where
            // measureToken returns the length of the tail.
            if ((lineCount + ret) == maxLineWidth || (lineCount + ret + 1) == maxLineWidth || i + ret >= pageLength)
            {
                if (fill)
                {
                    frameData[frameCount] = new byte[lineCount + ret];
                    System.arraycopy(data, i - lineCount, frameData[frameCount++], 0, lineCount + ret);
                }
                else
                {
                    counter++;
                }
                lineCount = 0;
            }
            else
            {
                // The +1 takes in the space after the word.
                lineCount += (ret + 1);
                i += ret + 1;
                continue;
            }
            i += ret + 1;
        }
        return counter;
    }

    /**
     * Returns the length of the word at start, up to a space or the end of data. If the marker
     * comes first, it returns the length up to the marker plus 10000, a flag that countPages
     * strips; this assumes no word reaches 10000 bytes. Example with marker '|': "ab|cd" from 0
     * gives 10002.
     */
    private int measureToken(byte[] data, int start)
    {
        int index = start;
        boolean end = true;
        while (end)
        {
            if (index >= data.length) return index - start;
            if (data[index] == 32)
            {
                end = false;
                continue;
            }
            else if (useMarker && data[index] == markerChar)
            {
                return index - start + 10000;
            }
            index++;
        }
        return index - start;
    }
}
