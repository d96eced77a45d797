/**
 * Stores an image either as one byte per pixel holding a color index (read through a ColorTable)
 * or, when packed, as four bytes per pixel whose first three are channels. Nine read methods copy
 * a rectangle into a caller's int array from index 0 in row-major order: at full size, halved by
 * averaging 2 by 2 blocks, or resampled to outWidth by outHeight, each either unrotated or turned
 * a quarter in either direction; all of them return true. The resample methods share offset tables
 * built lazily on first use and reused afterwards. The write methods (writeBytes, copyRegion,
 * fillRegion, fillRgb, fillArray) change pixels directly, and several of them share rowBuffer as
 * scratch.
 */
public class ImageBuffer {

    /**
     * Supplies packedColors (one int per index) and the redLevels, greenLevels and blueLevels
     * arrays, all indexed by an unsigned pixel byte; only the indexed constructor path creates
     * one, so a packed buffer has none until setLookup is called.
     */
    public ColorTable lookup = null;
    /**
     * First source column for each entry, with xEnd holding the last; values are byte offsets
     * (times four) when packed. Null means the tables are not built, and the resample methods then
     * call buildOffsetTables.
     */
    short[] xStart = null;
    private short[] xEnd = null;
    /**
     * Row offsets already multiplied by width (and by four when packed), so adding an xStart or
     * xEnd value gives an index into pixels directly.
     */
    private int[] yStart = null;
    private int[] yEnd = null;
    /**
     * Source size in pixels; width is also the row stride used by every read and write method.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Row-major; the byte for pixel (x, y) is at width*y + x, or channel c at 4*(width*y + x) + c
     * when packed.
     */
    public byte[] pixels = null;
    /**
     * Scratch row shared by copyRegion, fillRegion and fillArray; its length (width, or width*4
     * when packed) caps a copied row and the fillArray chunk size.
     */
    public byte[] rowBuffer = null;
    /**
     * Target size for the resample methods; read only when the offset tables are built.
     */
    public int outWidth;
    public int outHeight;
    /**
     * 256 arrays, array i holding sixteen copies of byte i, so fillRegion can copy a ready-made
     * run; null for packed buffers.
     */
    public byte[][] rowCache = null;
    /**
     * Fixed at construction; every method branches on it to pick the byte layout.
     */
    private boolean packed;

    /**
     * Allocates pixels and rowBuffer for the chosen layout; the indexed path also builds rowCache
     * and a fresh ColorTable.
     */
    public ImageBuffer(int width, int height, boolean packed) {
        this.width = width;
        this.height = height;
        this.packed = packed;
        if (packed) {
            // four bytes per pixel, the fourth one unused
            this.pixels = new byte[this.height * this.width*4];
            this.rowBuffer = new byte[this.width*4];
        } else {
            // Indexed layout: one byte per pixel.
            this.pixels = new byte[this.height * this.width];
            // one 16-byte run per color index, used for short fills
            this.rowCache = new byte[256][];
            for (int i = 0; i < 256; i++) {
                this.rowCache[i] = new byte[16];
                for (int ii = 0; ii < 16; ii++) {
                    this.rowCache[i][ii] = (byte) i;
                }
            }
            this.rowBuffer = new byte[this.width];
            // A packed buffer leaves lookup null, so its lookup paths are never taken.
            this.lookup = new ColorTable();
        }
    }

    /**
     * Averages the four corners of each output pixel's source box. The offset tables are built on
     * first call and kept, so outWidth and outHeight must be set before then; a new size is picked
     * up once xStart is set back to null.
     */
    public boolean resampleAverage(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        // Tables built here are unrotated; if a rotated method built them first they are reused
        // swapped, so switching between rotated and unrotated output needs xStart set back to
        // null.
        if (this.xStart == null) {
            this.buildOffsetTables(false);
        }

        // x, y, w and h are in output pixels; the caller's array must hold at least w*h ints.
        int x2 = x + w;
        int y2 = y + h;

        if (this.packed) {
            for (int yLoc = y; yLoc < y2; ++yLoc) {
                int xPos1 = this.yStart[yLoc];
                int xPos2 = this.yEnd[yLoc];

                for (int xLoc = x; xLoc < x2; ++xLoc) {
                    int xPos3 = this.xStart[xLoc];
                    int xPos4 = this.xEnd[xLoc];
                    // Sums the four corners of the source box: (left, top), (right, top), (left,
                    // bottom), (right, bottom). For example 10 + 20 + 30 + 40 = 100, and 100 >> 2
                    // gives 25; four bytes sum to at most 1020, so each shifted channel stays
                    // within 0..255.
                    int avgR = this.pixels[xPos3++ + xPos1] & 255;
                    int avgG = this.pixels[xPos3++ + xPos1] & 255;
                    int avgB = this.pixels[xPos3++ + xPos1] & 255;
                    // Skips the unused fourth byte so xPos3 ends on the next pixel's first byte.
                    ++xPos3;
                    avgR += this.pixels[xPos4++ + xPos1] & 255;
                    avgG += this.pixels[xPos4++ + xPos1] & 255;
                    avgB += this.pixels[xPos4++ + xPos1] & 255;
                    ++xPos4;
                    avgR += this.pixels[xPos3++ + xPos2] & 255;
                    avgG += this.pixels[xPos3++ + xPos2] & 255;
                    avgB += this.pixels[xPos3++ + xPos2] & 255;
                    ++xPos3;
                    avgR += this.pixels[xPos4++ + xPos2] & 255;
                    avgG += this.pixels[xPos4++ + xPos2] & 255;
                    avgB += this.pixels[xPos4++ + xPos2] & 255;
                    ++xPos4;
                    // The first stored byte goes to bits 0..7, the second to 8..15 and the third
                    // to 16..23.
                    pixels[p++] = (avgR >> 2) + ((avgG >> 2) << 8) + ((avgB >> 2) << 16);
                }
            }
        } else if (this.lookup.packedColors == null) {
            for (int yLoc = y; yLoc < y2; ++yLoc) {
                int xPos1 = this.yStart[yLoc];

                for (int xLoc = x; xLoc < x2; ++xLoc) {
                    pixels[p++] = this.pixels[this.xStart[xLoc] + xPos1] & 255;
                }
            }
        } else {
            for (int yLoc = y; yLoc < y2; ++yLoc) {
                int xPos1 = this.yStart[yLoc];
                int xPos2 = this.yEnd[yLoc];

                for (int xLoc = x; xLoc < x2; ++xLoc) {
                    int xPos3 = this.xStart[xLoc];
                    int xPos4 = this.xEnd[xLoc];
                    // Each corner's index is looked up separately in the three level arrays and
                    // the sums are shifted down by two.
                    int avgR = this.lookup.redLevels[this.pixels[xPos3 + xPos1] & 255];
                    int avgG = this.lookup.greenLevels[this.pixels[xPos3 + xPos1] & 255];
                    int avgB = this.lookup.blueLevels[this.pixels[xPos3 + xPos1] & 255];
                    avgR += this.lookup.redLevels[this.pixels[xPos4 + xPos1] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[xPos4 + xPos1] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[xPos4 + xPos1] & 255];
                    avgR += this.lookup.redLevels[this.pixels[xPos3 + xPos2] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[xPos3 + xPos2] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[xPos3 + xPos2] & 255];
                    avgR += this.lookup.redLevels[this.pixels[xPos4 + xPos2] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[xPos4 + xPos2] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[xPos4 + xPos2] & 255];
                    // Unlike the packed path, the red level sum lands in bits 16..23 and blue in
                    // bits 0..7.
                    pixels[p++] = (avgB >> 2) + ((avgG >> 2) << 8) + ((avgR >> 2) << 16);
                }
            }
        }

        return true;
    }

    /**
     * Copies a w by h block whose top-left source pixel is (x, y) without scaling; there is no
     * bounds check, so a block past the buffer raises ArrayIndexOutOfBoundsException.
     */
    public boolean readUnscaled(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        int xPos = this.width * y + x;
        // Jump from the end of one block row to the start of the next: with width 100, x 10, y 2
        // and w 30, xPos starts at 210, reaches 240 after a row and moves to 310, which is row 3,
        // column 10.
        int nextLine = this.width - w;
        int xLoc;
        int yLoc;
        if (this.packed) {
            // Both values become byte offsets because each packed pixel takes four bytes.
            int nextLine4 = nextLine << 2;
            int xPos4 = xPos << 2;

            for (yLoc = 0; yLoc < h; ++yLoc) {
                for (xLoc = 0; xLoc < w; ++xLoc) {
                    // Java evaluates operands left to right, so the three increments read bytes 0,
                    // 1 and 2 in that order; the next line skips byte 3.
                    pixels[p++] = (this.pixels[xPos4++] & 255) + ((this.pixels[xPos4++] & 255) << 8) + ((this.pixels[xPos4++] & 255) << 16);
                    ++xPos4;
                }

                xPos4 += nextLine4;
            }
        } else if (this.lookup.packedColors == null) {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                for (xLoc = 0; xLoc < w; ++xLoc) {
                    pixels[p++] = this.pixels[xPos++] & 255;
                }

                xPos += nextLine;
            }
        } else {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                for (xLoc = 0; xLoc < w; ++xLoc) {
                    pixels[p++] = this.lookup.packedColors[this.pixels[xPos++] & 255];
                }

                xPos += nextLine;
            }
        }

        return true;
    }

    /**
     * Halves the image: each output pixel averages a 2 by 2 source block. x and y address the
     * source directly, and w and h count output pixels, so the block read is 2w by 2h.
     */
    public boolean readHalf(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        // Each output row consumes two source rows, so the skip covers the rest of this row plus
        // the whole next one: with width 100 and w 20, a row advances 40 pixels and then 160 more,
        // 200 in total.
        int nextLine = (this.width - w) << 1;
        int xPos1 = this.width * y + x;
        // xPos2 tracks the second row of each block.
        int xPos2 = this.width + xPos1;
        int xLoc;
        int yLoc;
        if (this.packed) {
            int offset1 = xPos1 << 2;
            int offset2 = xPos2 << 2;
            int next4 = nextLine << 2;

            for (yLoc = 0; yLoc < h; ++yLoc) {
                for (xLoc = 0; xLoc < w; ++xLoc) {
                    // Reads top-left, bottom-left, top-right and bottom-right in turn; after one
                    // output pixel both offsets have moved eight bytes, two pixels on.
                    int avgR = this.pixels[offset1++] & 255;
                    int avgG = this.pixels[offset1++] & 255;
                    int avgB = this.pixels[offset1++] & 255;
                    ++offset1;
                    avgR += this.pixels[offset2++] & 255;
                    avgG += this.pixels[offset2++] & 255;
                    avgB += this.pixels[offset2++] & 255;
                    ++offset2;
                    avgR += this.pixels[offset1++] & 255;
                    avgG += this.pixels[offset1++] & 255;
                    avgB += this.pixels[offset1++] & 255;
                    ++offset1;
                    avgR += this.pixels[offset2++] & 255;
                    avgG += this.pixels[offset2++] & 255;
                    avgB += this.pixels[offset2++] & 255;
                    ++offset2;
                    pixels[p++] = (avgR >> 2) + ((avgG >> 2) << 8) + ((avgB >> 2) << 16);
                }

                offset1 += next4;
                offset2 += next4;
            }
        } else if (this.lookup.packedColors == null) {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                for (xLoc = 0; xLoc < w; ++xLoc) {
                    // The first sample is at xPos1 and every other source pixel is taken.
                    pixels[p++] = this.pixels[xPos1] & 255;
                    xPos1 += 2;
                }

                xPos1 += nextLine;
            }
        } else {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                for (xLoc = 0; xLoc < w; ++xLoc) {
                    int index = this.pixels[xPos1++] & 255;
                    int avgR = this.lookup.redLevels[index];
                    int avgG = this.lookup.greenLevels[index];
                    int avgB = this.lookup.blueLevels[index];
                    index = this.pixels[xPos2++] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    index = this.pixels[xPos1++] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    index = this.pixels[xPos2++] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    pixels[p++] = (avgB >> 2) + ((avgG >> 2) << 8) + ((avgR >> 2) << 16);
                }

                xPos1 += nextLine;
                xPos2 += nextLine;
            }
        }

        return true;
    }

    /**
     * Resamples to outWidth by outHeight while turning the image clockwise: output row r uses
     * source column entry r, and output column c uses source row entry outWidth-1-c.
     */
    public boolean resampleAverageCw(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        // Built with reverse set, so the column tables have outHeight entries and the row tables
        // outWidth entries.
        if (this.xStart == null) {
            this.buildOffsetTables(true);
        }

        int x2 = x + w;
        int y2 = y + h;
        // The source row entry for the first requested output column; it counts down by one per
        // output column.
        int colindex = this.outWidth - x - 1;
        int color;
        int xLoc;
        int pos1;
        int pos2;
        int avgR;
        int avgG;
        int avgB;
        if (this.packed) {
            for (int row = y; row < y2; ++row) {
                // Indexed by output row because the rotation turns source columns into output
                // rows.
                int xPos = this.xStart[row];
                int xPosEnd = this.xEnd[row];
                color = colindex;

                for (xLoc = x; xLoc < x2; ++xLoc) {
                    pos1 = this.yStart[color];
                    pos2 = this.yEnd[color];
                    avgR = this.pixels[pos1++ + xPos] & 255;
                    avgG = this.pixels[pos1++ + xPos] & 255;
                    // The third read does not increment, so subtracting two puts pos1 and pos2
                    // back at their pixel's first byte before the bottom corners are read.
                    avgB = this.pixels[pos1 + xPos] & 255;
                    avgR += this.pixels[pos2++ + xPos] & 255;
                    avgG += this.pixels[pos2++ + xPos] & 255;
                    avgB += this.pixels[pos2 + xPos] & 255;
                    pos1 -= 2;
                    pos2 -= 2;
                    avgR += this.pixels[pos1++ + xPosEnd] & 255;
                    avgG += this.pixels[pos1++ + xPosEnd] & 255;
                    avgB += this.pixels[pos1 + xPosEnd] & 255;
                    avgR += this.pixels[pos2++ + xPosEnd] & 255;
                    avgG += this.pixels[pos2++ + xPosEnd] & 255;
                    avgB += this.pixels[pos2 + xPosEnd] & 255;
                    pixels[p++] = (avgR >> 2) + ((avgG >> 2) << 8) + ((avgB >> 2) << 16);
                    --color;
                }
            }
        } else {
            // This indexed branch always goes through the level arrays, with no raw-index
            // fallback.
            for (int row = y; row < y2; ++row) {
                int xPos = this.xStart[row];
                int xPosEnd = this.xEnd[row];
                color = colindex;

                for (xLoc = x; xLoc < x2; ++xLoc) {
                    pos1 = this.yStart[color];
                    pos2 = this.yEnd[color];
                    avgR = this.lookup.redLevels[this.pixels[pos1 + xPos] & 255];
                    avgG = this.lookup.greenLevels[this.pixels[pos1 + xPos] & 255];
                    avgB = this.lookup.blueLevels[this.pixels[pos1 + xPos] & 255];
                    avgR += this.lookup.redLevels[this.pixels[pos2 + xPos] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[pos2 + xPos] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[pos2 + xPos] & 255];
                    avgR += this.lookup.redLevels[this.pixels[pos1 + xPosEnd] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[pos1 + xPosEnd] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[pos1 + xPosEnd] & 255];
                    avgR += this.lookup.redLevels[this.pixels[pos2 + xPosEnd] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[pos2 + xPosEnd] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[pos2 + xPosEnd] & 255];
                    pixels[p++] = (avgB >> 2) + ((avgG >> 2) << 8) + ((avgR >> 2) << 16);
                    --color;
                }
            }
        }

        return true;
    }

    /**
     * Copies a w by h block rotated clockwise: output row j walks source column y+j upward from
     * row height-1-x. With width 4, height 3 and x, y both 0, xPos is 8, row 0 reads indices 8, 4
     * and 0, and row 1 starts at 9.
     */
    public boolean readUnscaledCw(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        int width = this.width;
        int height = this.height;
        int xPos = width * (height - 1 - x) + y;
        int xLoc;
        int yLoc;
        int pos;
        if (this.packed) {
            // xLoc is reused here as the byte offset of the current output row's start.
            xLoc = xPos << 2;

            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xLoc;

                for (int i = 0; i < w; ++i) {
                    pixels[p++] = (this.pixels[pos] & 255) + ((this.pixels[pos + 1] & 255) << 8) + ((this.pixels[pos + 2] & 255) << 16);
                    // Moves up one source row, width pixels of four bytes each.
                    pos -= width << 2;
                }

                xLoc += 4;
            }
        } else {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xPos;

                for (int col = 0; col < w; ++col) {
                    // Indexes packedColors without checking it for null.
                    pixels[p++] = this.lookup.packedColors[this.pixels[pos] & 255];
                    pos -= width;
                }

                ++xPos;
            }
        }

        return true;
    }

    /**
     * Rotated version of readHalf: each output pixel averages a 2 by 2 block, with output rows
     * walking source columns upward and each output row advancing two source columns.
     */
    public boolean readHalfCw(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        int width = this.width;
        int height = this.height;
        int widthm1 = width - 1;
        // Starts at the right-hand pixel of the bottom row of the first block. With width 4,
        // height 4 and x, y both 0, xPos is 13 (row 3, column 1); the block covers columns 0 and 1
        // of rows 3 and 2, the next output pixel rows 1 and 0.
        int xPos = width * (height - 1 - x) + y + 1;
        int xLoc;
        int yLoc;
        int pos;
        int col;
        if (this.packed) {
            int lineStep = widthm1 << 2;
            // Subtracted from the third byte of the left pixel, it reaches the right pixel one row
            // up: with width 10 it is 38, and 4P-4+2-38 gives 4(P-10).
            lineStep += 2;
            xLoc = xPos << 2;

            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xLoc;

                for (col = 0; col < w; ++col) {
                    int avgR = this.pixels[pos++] & 255;
                    int avgG = this.pixels[pos++] & 255;
                    int avgB = this.pixels[pos] & 255;
                    // Back from byte 2 of the right pixel to byte 0 of the left pixel.
                    pos -= 6;
                    avgR += this.pixels[pos++] & 255;
                    avgG += this.pixels[pos++] & 255;
                    avgB += this.pixels[pos] & 255;
                    pos -= lineStep;
                    avgR += this.pixels[pos++] & 255;
                    avgG += this.pixels[pos++] & 255;
                    avgB += this.pixels[pos] & 255;
                    pos -= 6;
                    avgR += this.pixels[pos++] & 255;
                    avgG += this.pixels[pos++] & 255;
                    avgB += this.pixels[pos] & 255;
                    pos -= lineStep;
                    pixels[p++] = (avgR >> 2) + ((avgG >> 2) << 8) + ((avgB >> 2) << 16);
                }

                // Eight bytes: two source columns on for each output row.
                xLoc += 8;
            }
        } else {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xPos;

                for (col = 0; col < w; ++col) {
                    int prev = pos - 1;
                    int index = this.pixels[pos] & 255;
                    int avgR = this.lookup.redLevels[index];
                    int avgG = this.lookup.greenLevels[index];
                    int avgB = this.lookup.blueLevels[index];
                    index = this.pixels[prev] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    // prev is pos-1, so prev-widthm1 equals pos-width: the right column of the row
                    // above.
                    pos = prev - widthm1;
                    prev = pos - 1;
                    index = this.pixels[pos] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    index = this.pixels[prev] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    pos = prev - widthm1;
                    pixels[p++] = (avgB >> 2) + ((avgG >> 2) << 8) + ((avgR >> 2) << 16);
                }

                // Two source columns to the right per output row.
                xPos += 2;
            }
        }

        return true;
    }

    /**
     * Rotated resample in the opposite sense to resampleAverageCw: source rows are taken from the
     * last table entry upward while columns run forward.
     */
    public boolean resampleAverageCcw(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        if (this.xStart == null) {
            // Uses the same swapped tables as resampleAverageCw, so both rotated resamples can
            // share them.
            this.buildOffsetTables(true);
        }

        int x2 = x + w;
        int y2 = y + h;
        // Output row y uses the last column table entry counting back from outHeight-1; the
        // post-decrement below moves one entry left per output row.
        int rowindex = this.outHeight - y - 1;
        int color;
        int pos1;
        int pos2;
        int avgR;
        int avgG;
        int avgB;
        if (this.packed) {
            for (int row = y; row < y2; ++row) {
                int xPos = this.xStart[rowindex];
                int xPosEnd = this.xEnd[rowindex--];

                for (color = x; color < x2; ++color) {
                    // The loop variable counts output columns; each maps directly to a row table
                    // entry.
                    pos1 = this.yStart[color];
                    pos2 = this.yEnd[color];
                    avgR = this.pixels[pos1++ + xPos] & 255;
                    avgG = this.pixels[pos1++ + xPos] & 255;
                    avgB = this.pixels[pos1 + xPos] & 255;
                    avgR += this.pixels[pos2++ + xPos] & 255;
                    avgG += this.pixels[pos2++ + xPos] & 255;
                    avgB += this.pixels[pos2 + xPos] & 255;
                    pos1 -= 2;
                    pos2 -= 2;
                    avgR += this.pixels[pos1++ + xPosEnd] & 255;
                    avgG += this.pixels[pos1++ + xPosEnd] & 255;
                    avgB += this.pixels[pos1 + xPosEnd] & 255;
                    avgR += this.pixels[pos2++ + xPosEnd] & 255;
                    avgG += this.pixels[pos2++ + xPosEnd] & 255;
                    avgB += this.pixels[pos2 + xPosEnd] & 255;
                    pixels[p++] = (avgR >> 2) + ((avgG >> 2) << 8) + ((avgB >> 2) << 16);
                }
            }
        } else {
            for (int row = y; row < y2; ++row) {
                int xPos = this.xStart[rowindex];
                int xPosEnd = this.xEnd[rowindex--];

                for (color = x; color < x2; ++color) {
                    pos1 = this.yStart[color];
                    pos2 = this.yEnd[color];
                    avgR = this.lookup.redLevels[this.pixels[pos1 + xPos] & 255];
                    avgG = this.lookup.greenLevels[this.pixels[pos1 + xPos] & 255];
                    avgB = this.lookup.blueLevels[this.pixels[pos1 + xPos] & 255];
                    avgR += this.lookup.redLevels[this.pixels[pos2 + xPos] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[pos2 + xPos] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[pos2 + xPos] & 255];
                    avgR += this.lookup.redLevels[this.pixels[pos1 + xPosEnd] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[pos1 + xPosEnd] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[pos1 + xPosEnd] & 255];
                    avgR += this.lookup.redLevels[this.pixels[pos2 + xPosEnd] & 255];
                    avgG += this.lookup.greenLevels[this.pixels[pos2 + xPosEnd] & 255];
                    avgB += this.lookup.blueLevels[this.pixels[pos2 + xPosEnd] & 255];
                    pixels[p++] = (avgB >> 2) + ((avgG >> 2) << 8) + ((avgR >> 2) << 16);
                }
            }
        }

        return true;
    }

    /**
     * Copies a w by h block rotated counterclockwise: output row j walks source column width-1-y-j
     * downward from row x. With width 4 and x, y both 0, xPos is 3, row 0 reads 3, 7 and 11, and
     * row 1 starts at 2.
     */
    public boolean readUnscaledCcw(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        int width = this.width;
        int xPos = this.width * x + width - y - 1;
        int xLoc;
        int yLoc;
        int pos;
        if (this.packed) {
            xLoc = xPos << 2;

            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xLoc;

                for (int col = 0; col < w; ++col) {
                    pixels[p++] = (this.pixels[pos] & 255) + ((this.pixels[pos + 1] & 255) << 8) + ((this.pixels[pos + 2] & 255) << 16);
                    // Moves down one source row in bytes.
                    pos += width << 2;
                }

                // One source column left per output row.
                xLoc -= 4;
            }
        } else {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xPos;

                for (xLoc = 0; xLoc < w; ++xLoc) {
                    pixels[p++] = this.lookup.packedColors[this.pixels[pos] & 255];
                    pos += width;
                }

                --xPos;
            }
        }

        return true;
    }

    /**
     * 2 by 2 averaging version of readUnscaledCcw; xPos is the left pixel of the block, hence
     * width - y - 2.
     */
    public boolean readHalfCcw(int[] pixels, int x, int y, int w, int h) {
        int p = 0;
        int width = this.width;
        int widthm1 = width - 1;
        int xPos = this.width * x + width - y - 2;
        int xLoc;
        int yLoc;
        int pos;
        int col;
        if (this.packed) {
            // Added after backing off to the right pixel's first byte, it reaches the left pixel
            // one row down: byte 4P+4 plus 4(width-1) gives 4(P+width).
            int lineStep = widthm1 << 2;
            xLoc = xPos << 2;

            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xLoc;

                for (col = 0; col < w; ++col) {
                    int avgR = this.pixels[pos++] & 255;
                    int avgG = this.pixels[pos++] & 255;
                    int avgB = this.pixels[pos++] & 255;
                    // Skips the fourth byte, moving to the block's right pixel.
                    ++pos;
                    avgR += this.pixels[pos++] & 255;
                    avgG += this.pixels[pos++] & 255;
                    avgB += this.pixels[pos] & 255;
                    pos -= 2;
                    pos += lineStep;
                    avgR += this.pixels[pos++] & 255;
                    avgG += this.pixels[pos++] & 255;
                    avgB += this.pixels[pos++] & 255;
                    ++pos;
                    avgR += this.pixels[pos++] & 255;
                    avgG += this.pixels[pos++] & 255;
                    avgB += this.pixels[pos] & 255;
                    pos -= 2;
                    pos += lineStep;
                    pixels[p++] = (avgR >> 2) + ((avgG >> 2) << 8) + ((avgB >> 2) << 16);
                }

                // Two source columns left, in bytes, per output row.
                xLoc -= 8;
            }
        } else {
            for (yLoc = 0; yLoc < h; ++yLoc) {
                pos = xPos;

                for (col = 0; col < w; ++col) {
                    int index = this.pixels[pos++] & 255;
                    int avgR = this.lookup.redLevels[index];
                    int avgG = this.lookup.greenLevels[index];
                    int avgB = this.lookup.blueLevels[index];
                    index = this.pixels[pos] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    // pos was advanced to the right pixel, so adding width-1 lands on the left
                    // pixel of the next row.
                    pos += widthm1;
                    index = this.pixels[pos++] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    index = this.pixels[pos] & 255;
                    avgR += this.lookup.redLevels[index];
                    avgG += this.lookup.greenLevels[index];
                    avgB += this.lookup.blueLevels[index];
                    pos += widthm1;
                    pixels[p++] = (avgB >> 2) + ((avgG >> 2) << 8) + ((avgR >> 2) << 16);
                }

                // Two source columns left per output row.
                xPos -= 2;
            }
        }

        return true;
    }

    // Builds the source start/end offsets for every output column and row;
    // with reverse set the output dimensions are swapped (rotated output).
    private void buildOffsetTables(boolean reverse) {
        int outW = this.outWidth;
        int outH = this.outHeight;
        // For rotated output the columns of the source feed output rows, so the two sizes trade
        // places.
        if (reverse) {
            outW = this.outHeight;
            outH = this.outWidth;
        }

        // Values are stored as short, so column offsets, multiplied by four when packed, must stay
        // below 32768.
        this.xStart = new short[outW];
        this.xEnd = new short[outW];
        // Source pixels per output column in 16.16 fixed point; an output size of zero makes this
        // integer division throw ArithmeticException.
        int p = (this.width << 16) / outW;
        int toI = 0;
        int t = 0;

        // Each entry spans from the previous boundary to the next one minus one. With width 10 and
        // outW 4 the step is 2.5, giving spans 0..1, 2..4, 5..6 and 7..9.
        for (int xi = 0; xi < outW; ++xi) {
            if (toI > this.width) {
                toI = this.width - 1;
            }

            this.xStart[xi] = (short) toI;
            t += p;
            int next = t >> 16;
            if (next > this.width) {
                next = this.width;
            }

            int last = next - 1;
            // When enlarging, a span can be empty; last is then held at its start. With width 2
            // and outW 4 the spans are 0..0, 0..0, 1..1 and 1..1, so all four corners read the
            // same pixel.
            if (last < toI) {
                last = toI;
            }

            toI = next;
            this.xEnd[xi] = (short) last;
        }

        // Rows are built the same way, but stored as offsets to the row's start.
        this.yStart = new int[outH];
        this.yEnd = new int[outH];
        p = (this.height << 16) / outH;
        int fromI = 0;
        t = 0;
        int xIndex = this.width;

        int yi;
        for (yi = 0; yi < outH; ++yi) {
            if (fromI > this.height) {
                fromI = this.height - 1;
            }

            // Multiplying by the row stride makes yStart point at the first pixel of the source
            // row.
            this.yStart[yi] = xIndex * fromI;
            t += p;
            int next = t >> 16;
            if (next > this.height) {
                next = this.height;
            }

            int last = next - 1;
            if (last < fromI) {
                last = fromI;
            }

            fromI = next;
            this.yEnd[yi] = xIndex * last;
        }

        // In packed mode every offset becomes a byte offset, so the read loops can add them
        // without scaling.
        if (this.packed) {
            for (yi = 0; yi < outH; ++yi) {
                this.yStart[yi] <<= 2;
                this.yEnd[yi] <<= 2;
            }

            for (yi = 0; yi < outW; ++yi) {
                this.xStart[yi] <<= 2;
                this.xEnd[yi] <<= 2;
            }
        }
    }

    /**
     * Replaces the table used by indexed reads; no check is made for null.
     */
    public void setLookup(ColorTable lookup) {
        this.lookup = lookup;
    }

    /**
     * Copies a width by height block from fromBuf, whose rows are fbw bytes apart starting at (fx,
     * fy), to (toX, toY) here. Offsets count single bytes with this.width as the stride, so no
     * times-four scaling is applied.
     */
    public void writeBytes(int toX, int toY, int width, int height, byte[] fromBuf, int fbw, int fx, int fy) {
        int start = fy * fbw + fx;
        int index = this.width * toY + toX;
        int rowNo = 0;

        while (rowNo < height) {
            System.arraycopy(fromBuf, start, this.pixels, index, width);
            start += fbw;
            index += this.width;
            ++rowNo;
        }

    }

    /**
     * Moves a width by height block from (fx, fy) to (tx, ty) inside pixels. The two branches are
     * exclusive: equal rows go top-down.
     */
    public void copyRegion(int fx, int fy, int width, int height, int tx, int ty) {
        int start = this.width * fy + fx;
        int target = this.width * ty + tx;
        int bw = this.width;
        int rowNo;
        // Copying top-down is correct when the target lies at or above the source, since each
        // source row is read before any lower target row overwrites it.
        if (fy >= ty) {
            if (this.packed) {
                start <<= 2;
                target <<= 2;
                width <<= 2;
                bw <<= 2;
            }

            for (rowNo = 0; rowNo < height; ++rowNo) {
                // Each row is read whole into rowBuffer before being written back, so a move
                // within the same rows also works; a row longer than rowBuffer raises an
                // exception.
                System.arraycopy(this.pixels, start, this.rowBuffer, 0, width);
                System.arraycopy(this.rowBuffer, 0, this.pixels, target, width);
                start += bw;
                target += bw;
            }
        }

        if (fy < ty) {
            // copy bottom-up so overlapping rows are not overwritten
            start = this.width * (fy + height - 1) + fx;
            target = this.width * (ty + height - 1) + tx;
            if (this.packed) {
                start <<= 2;
                target <<= 2;
                width <<= 2;
                bw <<= 2;
            }

            for (rowNo = 0; rowNo < height; ++rowNo) {
                System.arraycopy(this.pixels, start, this.rowBuffer, 0, width);
                System.arraycopy(this.rowBuffer, 0, this.pixels, target, width);
                start -= bw;
                target -= bw;
            }
        }

    }

    /**
     * Fills a w by h rectangle of an indexed buffer with one byte; the stride is one byte per
     * pixel and the short-run path needs rowCache, which exists only for indexed buffers.
     */
    public void fillRegion(int x, int y, int w, int h, byte colorIndex) {
        int start = this.width * y + x;
        int i;
        if (w == 1) {
            if (h == 1) {
                this.pixels[start++] = colorIndex;
            } else {
                // With w equal to 1 this is simply width, one step down a row.
                int endSkip = this.width - w + 1;

                for (i = 0; i < h; ++i) {
                    this.pixels[start] = colorIndex;
                    start += endSkip;
                }
            }
        } else if (w >= 4) {
            int endSkip;
            // Widths 4..15 copy a prefix of the prepared 16-byte run instead of filling a buffer
            // first.
            if (w < 16) {
                byte[] pattern = this.rowCache[colorIndex & 255];

                for (endSkip = 0; endSkip < h; ++endSkip) {
                    System.arraycopy(pattern, 0, this.pixels, start, w);
                    start += this.width;
                }
            } else {
                // Wider rows fill the first w bytes of rowBuffer once and then copy them into each
                // row.
                for (i = 0; i < w; ++i) {
                    this.rowBuffer[i] = colorIndex;
                }

                for (i = 0; i < h; ++i) {
                    System.arraycopy(this.rowBuffer, 0, this.pixels, start, w);
                    start += this.width;
                }
            }
        } else {
            // Widths 2 and 3 (and zero or negative widths) fall through to a plain byte loop.
            int endSkip = this.width - w;

            for (i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    this.pixels[start++] = colorIndex;
                }

                start += endSkip;
            }
        }

    }

    /**
     * Fills a w by h rectangle of a packed buffer with three channel bytes, leaving each pixel's
     * fourth byte unchanged.
     */
    public void fillRgb(int x, int y, int w, int h, byte red, byte green, byte blue) {
        // Subtraction binds tighter than shift, so this is (width - w) * 4 bytes: with width 100
        // and w 10, 360.
        int endSkip = this.width - w << 2;
        int start = (this.width * y + x) << 2;

        for (int i = 0; i < h; ++i) {
            for (int j = 0; j < w; ++j) {
                this.pixels[start++] = red;
                this.pixels[start++] = green;
                this.pixels[start++] = blue;
                ++start;
            }

            start += endSkip;
        }

    }

    /**
     * Fills any byte array with one value. Arrays of 256 bytes or more are filled by repeatedly
     * copying a chunk prepared in rowBuffer, which overwrites that shared scratch row.
     */
    public void fillArray(byte[] array, byte colorIndex) {
        int alen = array.length;
        int i;
        if (alen < 256) {
            for (i = 0; i < alen; ++i) {
                array[i] = colorIndex;
            }
        } else {
            // About a tenth of the array plus eight, capped at rowBuffer's length: for 1000 bytes
            // the chunk is 108, giving nine full copies and a last one of 28. The chunk must be
            // above zero for the loop below to advance, so this path needs width above zero.
            int chunk = alen / 10 + 8;
            if (chunk > this.rowBuffer.length) {
                chunk = this.rowBuffer.length;
            }

            for (i = 0; i < chunk; ++i) {
                this.rowBuffer[i] = colorIndex;
            }

            for (i = 0; i < alen; i += chunk) {
                // The final copy is shortened to the bytes left so it never writes past the
                // array's end.
                System.arraycopy(this.rowBuffer, 0, array, i, i + chunk < alen ? chunk : alen - i);
            }
        }

    }
}
