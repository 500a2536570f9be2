/*
 * Draws and navigates screens that are described by tables. Each level of anchorTable is a list of
 * short arrays. Entry 0 picks the kind of cell (100 rectangle, 101 text, 102 animated sprite, 103
 * selectable button, 104 clip-group marker), and later entries hold position, size, visibility and
 * per-cell animation counters. Each frame, drawLevel walks a level and passes cells to drawCell,
 * which passes labels to drawText. Both write slide and scroll counters back into the cells, so
 * every redraw also advances those animations. updateLevel reads keys, moves the selected row in
 * levelRows and, in state 6, slides whole pages between stage indices. setCellText, setCellLabel
 * and setMenuValue patch cells in place, and text ids -99 to -75 are resolved from the texts
 * slots.
 */
import com.nokia.mid.ui.DirectUtils;

public final class Game extends Display2 implements Config {

    /**
     * Number of collected items needed to enter each stage index, checked by updateLevel once a
     * page slide ends. For example, stage index 2 needs 26.
     */
    private static int[] columnOffsets = { 0, 12, 26, 40 };
    public static int state;
    public static int animTick;
    static int cameraHeight;
    static int coins;
    public static int frameCount;
    public static int cameraX;
    public static int bonusCounter;
    public static int stage = 0;
    private static int activeSlot = 0;
    private byte[] extraData = null;
    private static int[] delays;
    static boolean animating;
    static boolean autoScroll;
    private static int[] checkpoints;
    private static int stageIndex;
    private static int moveStep;
    private static int moveStepY;
    private static int delay;
    private static boolean advance;
    private static int[] slotScores;
    private static int subPhase;
    private static int[] tints;
    private static boolean flipFlag;
    private int[][] colorTable = { { 105, 106, 107 }, { 112, 108, 111 }, { 105, 109, 104 } };
    /**
     * Indexed as [level][cell][field]. For every kind of cell, [0] is the type, [2] and [3] are x
     * and y, and [5] and [6] are width and height. The drawing methods write the remaining fields
     * as counters.
     */
    private static short[][][] anchorTable;
    /**
     * Row that was selected the last time a scrolling list was drawn. It is compared with the
     * current row to tell whether the selection moved up or down. It is shared by all levels.
     */
    private static int lastRow;
    /**
     * Holds the strings for text ids -99 to -75, so slot 0 is id -99 and slot 24 is id -75.
     */
    private static String[] texts;
    private static int scrollDir;
    private static int fadeTime;
    /**
     * Selected row number for each level. It is matched against field [12] of button cells.
     */
    private static int[] levelRows;
    private static int currentLevel;
    /**
     * Scratch list of the cell indices drawn by a scrolling list in the current frame. It must
     * have room for at least five entries.
     */
    private static int[] visibleRows;
    /**
     * For each level, the number of rows a scrolling list is paged down by, that is, the offset of
     * its first visible row.
     */
    private static int[] pageTimes;
    public static Sprite[] sprites;
    private static Sprite[] fontSets;
    private static Sprite arrowFont;
    private static Sprite mainFont;
    private static boolean active2;
    public static boolean debugMode;

    /**
     * Draws every cell of one level in table order, so later cells paint over earlier ones. Clip
     * groups and runs of buttons are drawn as a whole, and their cells are skipped by advancing i
     * past them.
     */
    private static void drawLevel(int level) {
        int cur;
        short right;
        int shift;
        int next;
        int i = 0;
        while (i < anchorTable[level].length) {
            // 104 opens a clipped group of cells that slide into place
            if (anchorTable[level][i][0] == 104) {
                // Only an opening marker with both [7] and [8] equal to 1 draws its group. Any
                // other 104 cell draws nothing, and the cells after it are then drawn one by one
                // as ordinary cells.
                if (anchorTable[level][i][7] == 1 && anchorTable[level][i][8] == 1) {
                    int[] anchor = new int[]{anchorTable[level][i][2], anchorTable[level][i][3], anchorTable[level][i][5], anchorTable[level][i][6]};
                    // Slide step is the group height divided by [12] for directions 0 and 1
                    // (vertical), and the width divided by [12] for directions 2 and 3. For
                    // example, a height of 60 with [12] equal to 6 gives 10 pixels.
                    int delta = anchorTable[level][i][11] < 2 ? anchorTable[level][i][6] / (int)anchorTable[level][i][12] : anchorTable[level][i][5] / (int)anchorTable[level][i][12];
                    Display2.setClip(anchor[0], anchor[1], anchor[2], anchor[3]);
                    shift = delta;
                    cur = i;
                    next = i + 1;
                    // Draws cells until it reaches a 104 cell whose [7] is 0, which closes the
                    // group. The closing marker must exist, or the index runs past the end of the
                    // level.
                    while (anchorTable[level][next][0] != 104 || anchorTable[level][next][7] != 0) {
                        right = 0;
                        short left = 0;
                        // Field [9] of the opening cell holds the current slide offset and [10]
                        // holds the frame count. On frame 0 the offset restarts at the full height
                        // or width. It then shrinks by the step toward 0 and is clamped there, so
                        // the group ends flush with its clip box.
                        if (anchorTable[level][cur][11] == 0) {
                            if (anchorTable[level][cur][10] == 0) {
                                anchorTable[level][cur][9] = anchorTable[level][cur][6];
                            }
                            // The step is subtracted once per drawn child. With one child, 60 high
                            // and stepping by 10, the offsets are 50, 40 and so on, down to 0
                            // after six frames.
                            anchorTable[level][cur][9] -= shift;
                            if (anchorTable[level][cur][9] <= 0) {
                                anchorTable[level][cur][9] = 0;
                            }
                            right = anchorTable[level][cur][9];
                        } else if (anchorTable[level][cur][11] == 1) {
                            if (anchorTable[level][cur][10] == 0) {
                                anchorTable[level][cur][9] = (short) -anchorTable[level][cur][6];
                            }
                            anchorTable[level][cur][9] += shift;
                            if (anchorTable[level][cur][9] >= 0) {
                                anchorTable[level][cur][9] = 0;
                            }
                            right = anchorTable[level][cur][9];
                        } else if (anchorTable[level][cur][11] == 2) {
                            if (anchorTable[level][cur][10] == 0) {
                                anchorTable[level][cur][9] = anchorTable[level][cur][5];
                            }
                            anchorTable[level][cur][9] -= shift;
                            if (anchorTable[level][cur][9] <= 0) {
                                anchorTable[level][cur][9] = 0;
                            }
                            left = anchorTable[level][cur][9];
                        } else if (anchorTable[level][cur][11] == 3) {
                            if (anchorTable[level][cur][10] == 0) {
                                anchorTable[level][cur][9] = (short) -anchorTable[level][cur][5];
                            }
                            anchorTable[level][cur][9] += shift;
                            if (anchorTable[level][cur][9] >= 0) {
                                anchorTable[level][cur][9] = 0;
                            }
                            left = anchorTable[level][cur][9];
                        }
                        // The offset named right is passed as offsetY and the one named left as
                        // offsetX. Directions 0 and 1 therefore slide vertically and directions 2
                        // and 3 horizontally.
                        Game.drawCell(level, next, left, right);
                        ++next;
                    }
                    anchorTable[level][cur][10]++;
                    // Moves i onto the closing marker, and the ++i at the bottom of the loop then
                    // steps past it.
                    i = next;
                    Display2.setClip(0, 0, Display2.displayWidth, Display2.displayHeight);
                }
            } else {
                int step;
                int n6;
                cur = i;
                n6 = 5;
                // At most five list rows fit on screen, or three in state 9.
                if (state == 9) {
                    n6 = 3;
                }
                // a run of 103 cells with more entries than fit is drawn as a scrolling list
                if (anchorTable[level][cur][0] == 103 && state != 6) {
                    int j = 0;
                    int nodeCount = 0;
                    // Counts the run of consecutive button cells starting at cur. j is the run
                    // length and nodeCount is how many of them have the visibility flag [13] set.
                    do {
                        if (anchorTable[level][j + cur][13] != 0) {
                            ++nodeCount;
                        }
                        if (++j + cur >= anchorTable[level].length || anchorTable[level][j + cur][0] != 103) break;
                    } while (true);
                    if (nodeCount > n6) {
                        int n7;
                        // Keeps the selected row on screen. Selecting the first row shows the top,
                        // and selecting the last row shows the bottom page. Moving down past the
                        // window scrolls by one, and moving up above it scrolls back by one. For
                        // example, with eight rows and a page of 0, going from row 4 to row 5
                        // gives 5 >= 0 + 5, so the page becomes 1.
                        if (levelRows[level] == 0) {
                            pageTimes[level] = 0;
                        } else if (levelRows[level] == j - 1) {
                            pageTimes[level] = nodeCount - n6;
                        } else if (levelRows[level] > lastRow) {
                            if (levelRows[level] >= pageTimes[level] + n6) {
                                pageTimes[level]++;
                            }
                        } else if (levelRows[level] < lastRow && levelRows[level] < pageTimes[level]) {
                            pageTimes[level]--;
                        }
                        int idx = 0;
                        for (int m = 0; m < j; ++m) {
                            // Starts at the page offset and wraps inside the run, keeping only the
                            // first n6 visible rows.
                            n7 = cur + m + pageTimes[level];
                            if (n7 >= cur + j) {
                                n7 -= j;
                            }
                            if (idx >= n6 || anchorTable[level][n7][13] == 0) continue;
                            visibleRows[idx] = n7;
                            ++idx;
                        }
                        // Row spacing is taken from the y gap between the first two buttons. Every
                        // drawn row is shifted up by page times that spacing, so row page + k
                        // appears in slot k.
                        step = anchorTable[level][cur + 1][3] - anchorTable[level][cur][3];
                        for (n7 = 0; n7 < n6; ++n7) {
                            Game.drawCell(level, visibleRows[n7], 0, -pageTimes[level] * step);
                        }
                        // Arrow frame 17 is drawn 30 pixels above the first button and frame 16 is
                        // drawn 30 pixels below the last visible slot.
                        arrowFont.paint(Display2.graphics, 17, 0, Display2.displayWidth / 2, anchorTable[level][cur][3] - 30, 0);
                        arrowFont.paint(Display2.graphics, 16, 0, Display2.displayWidth / 2, anchorTable[level][cur + n6 - 1][3] + 30, 0);
                        lastRow = levelRows[level];
                        // Stores the run length minus one, so the code below skips the whole run.
                        // A value of 0 instead draws only the current cell.
                        n6 = j - 1;
                    } else {
                        n6 = 0;
                    }
                } else {
                    n6 = 0;
                }
                step = n6;
                if (step > 0) {
                    i += step;
                } else {
                    Game.drawCell(level, i, 0, 0);
                }
            }
            ++i;
        }
    }

    /**
     * Draws one cell shifted by offsetX and offsetY. Each kind of cell first checks its own
     * visibility field and draws nothing when that field is off.
     */
    private static void drawCell(int level, int index, int offsetX, int offsetY) {
        if (anchorTable[level][index] == null) {
            return;
        }
        short[] cell = anchorTable[level][index];
        int lvl = level;
        switch (cell[0]) {
            // filled rectangle, translucent when alpha is below 255
            case 100: {
                // Field [11] is the visibility flag. Fields [8] to [10] are red, green and blue,
                // and [7] is alpha, all masked to 0-255.
                if (cell[11] != 1) break;
                int x = cell[2] + offsetX;
                int y = cell[3] + offsetY;
                short w = cell[5];
                short h = cell[6];
                int r = cell[8] & 255;
                int g = cell[9] & 255;
                int b = cell[10] & 255;
                int alpha = cell[7] & 255;
                int argb = alpha << 24 | r << 16 | g << 8 | b;
                if (cell[11] == 0 || alpha == 0) {
                    return;
                }
                // Opaque colours use the normal setColor. Partial alpha goes through the Nokia
                // DirectGraphics ARGB colour instead.
                if (alpha == 255) {
                    Display2.graphics.setColor(argb);
                    Display2.fillRect(x, y, w, h);
                    return;
                }
                Game.fillArgbRect(x, y, w, h, argb);
                return;
            }
            // text
            case 101: {
                if (cell[14] != 1) break;
                // Negative ids are looked up in texts, and other ids go to Display2.getString.
                // Field [9] is the alignment code, [7] the font set, [8] the font frame, and [11]
                // equal to 1 turns on word wrap. The cell itself is passed so that drawText can
                // keep its scroll position in it.
                String text = cell[12] < 0 ? Game.getText(cell[12]) : Display2.getString(cell[12]);
                Game.drawText(text, cell[2] + offsetX, cell[3] + offsetY, cell[5], cell[6], cell[9], cell[7], cell[8], cell[11] == 1, cell);
                return;
            }
            // animated sprite
            case 102: {
                Sprite sprite;
                int seqIndex;
                // Field [8] is visibility, [5] picks the sprite, [6] the animation (a negative
                // value draws nothing) and [7] the sprite frame set used while drawing.
                if (cell[8] != 1) break;
                short w3 = cell[5];
                short h2 = cell[6];
                short depth = cell[7];
                sprite = Game.widgetFor(w3);
                // On level 11, cell 7 swaps its sprite according to the stage flags.
                if (lvl == 11 && cell == Game.anchorTable[lvl][7]) {
                    if (Game.hasFlag40000(stage)) {
                        sprite = Game.sprites[10];
                    } else if (Game.hasFlag200000(stage)) {
                        sprite = Game.sprites[42];
                    }
                }
                if (sprite == null) break;
                // The sprite's frame set is saved and restored after painting, because the same
                // sprite object is shared with other cells.
                seqIndex = sprite.getFrame();
                sprite.setFrame(depth);
                if (h2 < 0) break;
                int frameCount = sprite.getFrameCount(h2);
                // On level 1, cells 6, 7 and 8 are painted tinted with tints[0], tints[1] and
                // tints[2].
                if (lvl == 1) {
                    int tintIdx = 0;
                    if (cell == anchorTable[lvl][6]) {
                        tintIdx = 6;
                    } else if (cell == anchorTable[lvl][7]) {
                        tintIdx = 7;
                    } else if (cell == anchorTable[lvl][8]) {
                        tintIdx = 8;
                    }
                    if (tintIdx > 0) {
                        sprite.paintTinted(Display2.graphics, h2, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, tints[tintIdx - 6]);
                    } else {
                        sprite.paint(Display2.graphics, h2, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, 0);
                    }
                } else {
                    int frame = Display2.animFrame % frameCount;
                    // Level 11 cell 7 is driven by animTick instead of the global frame counter,
                    // and it holds on the last frame once animTick passes the end.
                    if (lvl == 11 && cell == Game.anchorTable[lvl][7] && (frame = animTick) >= frameCount) {
                        frame = frameCount - 1;
                    }
                    sprite.paint(Display2.graphics, h2, frame, cell[2] + offsetX, cell[3] + offsetY, 0);
                }
                // Painting mainFont with any animation except 2, outside state 4, also covers the
                // whole screen with a translucent ARGB fill. State 22 uses a different fill.
                if (sprite == Game.mainFont && state != 4 && h2 != 2) {
                    if (state == 22) {
                        Game.fillArgbRect(0, 0, Display2.displayWidth, Display2.displayHeight, 1610612736);
                    } else {
                        Game.fillArgbRect(0, 0, Display2.displayWidth, Display2.displayHeight, -1862270977);
                    }
                }
                sprite.setFrame(seqIndex);
                int[] pos = new int[]{cell[2] + offsetX, cell[3] + offsetY};
                break;
            }
            // button sprite with a label
            case 103: {
                Sprite sprite;
                int seqIndex;
                // Field [13] is visibility. [6] is the normal animation and [7] the highlighted
                // one. [8] names which field of this cell holds the frame set. [9] is the text id,
                // [10] the font set, [11] the font frame and [12] the row number matched against
                // the selection.
                if (cell[13] != 1) break;
                short w4 = cell[5];
                short h3 = cell[6];
                short page = cell[7];
                short indexAttr = cell[8];
                short text = cell[9];
                short fontSet = cell[10];
                int lw = cell[11];
                short rowTarget = cell[12];
                sprite = Game.widgetFor(w4);
                if (sprite == null) break;
                seqIndex = sprite.getFrame();
                sprite.setFrame(cell[indexAttr]);
                if (h3 < 0) break;
                int frameCount = sprite.getFrameCount(h3);
                // The selected button uses the highlighted animation, except in state 6 while a
                // move is still in progress.
                if (Game.isAtLevel(lvl, rowTarget) && (state != 6 || !Game.isScrolling())) {
                    sprite.paint(Display2.graphics, page, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, 0);
                } else {
                    sprite.paint(Display2.graphics, h3, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, 0);
                }
                sprite.setFrame(seqIndex);
                // In state 6 the selected button shows no label once it has arrived, and buttons
                // with animation 4 or 5 never show one.
                if (state == 6 && (Game.isAtLevel(lvl, rowTarget) && !Game.isScrolling() || h3 == 4 || h3 == 5)) break;
                // Outside state 6 a selected label switches to font frame 2, or frame 0 for text
                // id 23. Animation 6 always uses frame 3.
                if (Game.isAtLevel(lvl, rowTarget) && state != 6) {
                    lw = 2;
                    if (text == 23) {
                        lw = 0;
                    }
                }
                if (h3 == 6) {
                    lw = 3;
                }
                // Text id -1 shows the row number counted from one, so row 0 is labelled "1".
                String label = text == -1 ? new StringBuffer().append(rowTarget + 1).toString() : (text < -1 ? Game.getText(text) : Display2.getString(text));
                int seq = sprite.getSequence(h3, 0);
                int textWidth = sprite.getSpan(seq);
                // Label width comes from the span of the first frame of the normal animation. When
                // the negative padding is large, the width becomes (span + pad) shifted left once,
                // because + binds tighter than <<. Ten pixels are then removed as a margin.
                if (-2 * sprite.getPad(seq) > textWidth + 5) {
                    textWidth = textWidth + sprite.getPad(seq) << 1;
                }
                textWidth -= 10;
                offsetX = offsetX - 1;
                if (h3 == 2) {
                    ++offsetY;
                }
                // Alignment 4 centres the label in both directions, in a box 38 pixels tall
                // centred on the button's y and offset one pixel left of it.
                Game.drawText(label, cell[2] + offsetX - textWidth / 2, cell[3] + offsetY - 19, textWidth, 38, 4, fontSet, lw, false, cell);
                int[] pos = new int[]{cell[2] + offsetX, cell[3] + offsetY};
            }
        }
    }

    private static void fillArgbRect(int x, int y, int w, int h, int argb) {
        // Uses Nokia DirectGraphics so the fill honours the alpha byte of the colour.
        DirectUtils.getDirectGraphics(Display2.graphics).setARGBColor(argb);
        Display2.fillRect(x, y, w, h);
    }

    /**
     * Only text cells are changed. An id from -99 to -75 also stores the string in its slot, for
     * example -99 in texts[0]. Other ids are resolved by Display2.getString.
     */
    private static void setCellText(int level, int index, int value, String text) {
        if (anchorTable[level][index][0] == 101) {
            anchorTable[level][index][12] = (short)value;
            if (value >= -99 && value <= -75) {
                texts[value - -99] = text;
            }
        }
    }

    /**
     * Sets the font frame of cell 3 on level 10, if that cell is text.
     */
    private static void setMenuValue(int value) {
        if (anchorTable[10][3][0] == 101) {
            anchorTable[10][3][8] = (short)value;
        }
    }

    /**
     * Sets the label id of a button cell on level 7, storing the string in the same way as
     * setCellText.
     */
    private static void setCellLabel(int row, int value, String label) {
        if (anchorTable[7][row][0] == 103) {
            anchorTable[7][row][9] = (short)value;
            if (value >= -99 && value <= -75) {
                texts[value - -99] = label;
            }
        }
    }

    /**
     * Returns null for ids outside -99 to -75, and drawText then draws nothing.
     */
    private static String getText(int code) {
        if (code >= -99 && code <= -75) {
            return texts[code - -99];
        }
        return null;
    }

    /**
     * Draws s with font set i and frame j (j below 0 keeps the current frame). align packs a
     * vertical code in align % 3 and a horizontal code in align / 3. Wrapped text taller than its
     * box, and single-line text wider than its box, scroll by 2 pixels on each call. Their
     * positions are kept in the layout cell between calls.
     */
    private static void drawText(String s, int x, int y, int w, int h, int align, int i, int j, boolean wrap, short[] layout) {
        int finalX = 0;
        int finalY = 0;
        // The vertical code picks the top, middle or bottom of the box. The horizontal code picks
        // the left, centre or right. The flags are the matching MIDP Graphics anchors, for example
        // align 5 gives VCENTER|RIGHT at (x + w, y + h/2).
        int valign = align % 3;
        int halign = align / 3;
        int flags = 0;
        switch (valign) {
            case 0: {
                flags |= 0x10;
                finalY = y;
                break;
            }
            case 1: {
                flags |= 2;
                finalY = y + (h >> 1);
                break;
            }
            case 2: {
                flags |= 0x20;
                finalY = y + h;
            }
        }
        switch (halign) {
            case 0: {
                flags |= 4;
                finalX = x;
                break;
            }
            case 1: {
                flags |= 1;
                finalX = x + (w >> 1);
                break;
            }
            case 2: {
                flags |= 8;
                finalX = x + w;
            }
        }
        // The font frame is restored at the end, so the shared font keeps its setting for other
        // callers.
        int framePre = fontSets[i].getFrame();
        if (j >= 0) {
            fontSets[i].setFrame(j);
        }
        if (s != null) {
            if (wrap) {
                short[] lay = fontSets[i].getLayout(s, w);
                int fontH = fontSets[i].getLineHeight();
                int fontP = fontSets[i].getPadding();
                // Total text height is the line height plus padding, times the line count in
                // lay[0].
                int textH = (fontH + fontP) * lay[0];
                short oy = layout[6];
                // text taller than its box scrolls upwards inside the box
                if (textH > oy && layout[13] != 0) {
                    // The first time through, [1] is set to -1 and the position to -9999, which
                    // forces the restart below on the same call.
                    if (layout[1] != -1) {
                        layout[1] = -1;
                        layout[13] = -9999;
                    }
                    int finalY3 = (flags & 2) != 0 ? textH / 2 : textH;
                    layout[13] -= 2;
                    // Once the text has scrolled completely above the box top ([3]), it restarts
                    // 10 pixels below the box bottom. For centred text, half the text height is
                    // used as its extent below the anchor.
                    if (layout[13] + finalY3 < layout[3]) {
                        layout[13] = (short)(layout[3] + oy + finalY3 + 10);
                    }
                    // The position is kept odd, so stepping by 2 never lands on 0 and never
                    // switches scrolling off.
                    if (layout[13] % 2 == 0) {
                        layout[13]++;
                    }
                    Display2.setClip(layout[2], layout[3], layout[5], oy);
                    fontSets[i].drawLayout(Display2.graphics, s, lay, finalX, layout[13], -1, flags);
                    Display2.setClip(0, 0, Display2.displayWidth, Display2.displayHeight);
                } else {
                    fontSets[i].drawLayout(Display2.graphics, s, lay, finalX, finalY, -1, flags);
                }
            } else {
                // The width of s is read from Sprite.maxWidth after measureString.
                fontSets[i].measureString(s);
                Sprite[] fonts = fontSets;
                int wfon = Sprite.maxWidth;
                int index = 13;
                if (layout != null) {
                    // Button cells keep their ticker offset in [18] and always allow it, because
                    // their [13] is the visibility flag. Text cells use [13] as both the switch
                    // and the offset.
                    if (layout[0] == 103) {
                        index = 18;
                    }
                    // text wider than its box scrolls sideways as a ticker
                    if (wfon >= w && (index == 18 || layout[13] != 0)) {
                        Display2.setClip(x, y, w, h);
                        // The ticker starts at the box's right edge plus the offset, clipped to
                        // the box. When the offset falls below -(text width + w/2) it restarts at
                        // half the text width, kept odd so it never becomes 0. For example, with w
                        // = 100 and a text width of 160 it restarts once the offset is under -210.
                        fontSets[i].drawString(Display2.graphics, s, x + w + layout[index], finalY, flags);
                        layout[index] -= 2;
                        if (layout[index] < -(wfon + w / 2)) {
                            layout[index] = (short)(wfon / 2);
                            if (layout[index] % 2 == 0) {
                                layout[index]++;
                            }
                        }
                        Display2.setClip(0, 0, Display2.displayWidth, Display2.displayHeight);
                    } else {
                        fontSets[i].drawString(Display2.graphics, s, finalX, finalY, flags);
                    }
                } else {
                    fontSets[i].drawString(Display2.graphics, s, finalX, finalY, flags);
                }
            }
        }
        fontSets[i].setFrame(framePre);
    }

    static void setCell(int level, int row, int col, int value) {
        anchorTable[level][row][col] = (short)value;
    }

    static short getCell(int level, int row, int col) {
        return anchorTable[level][row][col];
    }

    /**
     * Removes the button with the given row number from the level 7 column and closes the gap it
     * leaves. It needs at least two button cells, or the spacing divides by zero.
     */
    private static void scrollColumn(int row) {
        int count = 0;
        int first = -1;
        int last = -1;
        int curr = -1;
        for (int j = 0; j < anchorTable[7].length; ++j) {
            if (anchorTable[7][j][0] != 103) continue;
            if (first == -1) {
                first = j;
            }
            last = j;
            if (anchorTable[7][j][12] == row) {
                curr = j;
                Game.setFlag(7, curr, false);
            }
            if (anchorTable[7][j][13] != 1) continue;
            ++count;
        }
        // Half the average y spacing between the first and last button. For example, buttons 40
        // pixels apart give a step of 20.
        int step = (anchorTable[7][last][3] - anchorTable[7][first][3]) / (last - first) / 2;
        // Walking from the bottom up, each button below the removed one takes the y of the one
        // above it before that y is changed. When fewer than five buttons remain visible, the
        // whole column also moves down by half a spacing.
        for (int i = last; i >= first; --i) {
            if (i > curr) {
                anchorTable[7][i][3] = anchorTable[7][i - 1][3];
            }
            if (count >= 5) continue;
            anchorTable[7][i][3] += step;
        }
    }

    /**
     * Handles one update of input for a level. It returns false while a move or a page slide is
     * still running, and true when it has processed keys.
     */
    private static boolean updateLevel(int level) {
        if (Game.isKeyHeld(65536, false) && level != 0 && level != 9 && level != 10 && level != 11 && level != 12 && level != 16) {
            currentLevel = level;
        }
        // While a move is running, only the delay is counted down. The step sizes are zeroed on
        // the call where delay is already 0.
        if (Game.isScrolling()) {
            if (delay-- == 0) {
                moveStep = 0;
                moveStepY = 0;
            }
            return false;
        }
        if (scrollDir != 0 && state == 6) {
            // Slides the first 32 cells of the level by 240 pixels per call. fadeTime is the
            // screen width divided by 240, so the page finishes after a full screen width.
            for (int i = 0; i < 32; ++i) {
                anchorTable[level][i][2] -= 240 * scrollDir;
            }
            if (--fadeTime == 0) {
                if (scrollDir == -1) {
                    stageIndex--;
                } else {
                    stageIndex++;
                }
                // Stage index 1 sets activeSlot to 42, which shortens move delays. Stage index 2
                // sets activeSlot to 10 and changes cell 32 field [6] and cell 33 field [8] on
                // level 0.
                activeSlot = 0;
                Game.setCell(0, 32, 6, 96);
                Game.setCell(0, 33, 8, 1);
                if (stageIndex == 1) {
                    activeSlot = 42;
                } else if (stageIndex == 2) {
                    activeSlot = 10;
                    Game.setCell(0, 32, 6, 91);
                    Game.setCell(0, 33, 8, 2);
                }
                scrollDir = 0;
                // Restores the row remembered for the stage index being entered.
                levelRows[level] = slotScores[stageIndex];
                Game.setOverlayVisible(true);
                if (subPhase == 3) {
                    subPhase = 0;
                }
                if (stageIndex > 0) {
                    // Entering a stage index above 0 needs the level before it complete and enough
                    // items. Phase 0 means both are missing, 1 means only the level is incomplete
                    // and 2 means only items are short, and each hides the overlay again.
                    if (!Game.isLevelComplete(Game.getStageStart(stageIndex) - 1) && Game.countCollectedItems() < columnOffsets[stageIndex]) {
                        Game.enterPhase(0);
                        Game.setOverlayVisible(false);
                    } else if (!Game.isLevelComplete(Game.getStageStart(stageIndex) - 1)) {
                        Game.enterPhase(1);
                        Game.setOverlayVisible(false);
                    } else if (Game.countCollectedItems() < columnOffsets[stageIndex]) {
                        Game.enterPhase(2);
                        Game.setOverlayVisible(false);
                    }
                }
            }
            return false;
        }
        active2 = true;
        // Only the first button whose row number matches the selection is processed, and the loop
        // then breaks.
        int startRow = levelRows[level];
        for (int i = 0; i < anchorTable[level].length; ++i) {
            if (anchorTable[level][i][0] != 103 || levelRows[level] != anchorTable[level][i][12]) continue;
            // Fields [16], [17], [14] and [15] hold neighbour row numbers for the four key groups,
            // and -1 means there is no neighbour in that direction.
            if (Game.isKeyHeld(1028, false) && anchorTable[level][i][16] != -1) {
                int row = Game.findMatchingRow(level, i, 16);
                // skip hidden rows until the search stops moving
                while (anchorTable[level][row][13] == 0) {
                    int prev = row;
                    if ((row = Game.findMatchingRow(level, row, 16)) == prev) {
                        break;
                    }
                }
                // If the search finds no different row, the neighbour's row number from the field
                // is used directly.
                if (levelRows[level] != anchorTable[level][row][12]) {
                    levelRows[level] = anchorTable[level][row][12];
                } else {
                    levelRows[level] = anchorTable[level][i][16];
                }
            } else if (Game.isKeyHeld(2304, false) && anchorTable[level][i][17] != -1) {
                int row = Game.findMatchingRow(level, i, 17);
                while (anchorTable[level][row][13] == 0) {
                    int prev = row;
                    if ((row = Game.findMatchingRow(level, row, 17)) == prev) {
                        break;
                    }
                }
                if (levelRows[level] != anchorTable[level][row][12]) {
                    levelRows[level] = anchorTable[level][row][12];
                } else {
                    levelRows[level] = anchorTable[level][i][17];
                }
            } else if (Game.isKeyHeld(4112, false) && anchorTable[level][i][14] != -1) {
                levelRows[level] = anchorTable[level][i][14];
            } else if (Game.isKeyHeld(8256, false) && anchorTable[level][i][15] != -1) {
                levelRows[level] = anchorTable[level][i][15];
            }
            // 99 and -99 mark moving to the next or previous stage page
            if (levelRows[level] == 99) {
                levelRows[level] = startRow;
                if (Game.canAdvanceStage(stageIndex)) {
                    scrollDir = 1;
                    slotScores[stageIndex + 1] = startRow + 1;
                    fadeTime = Display2.displayWidth / 240;
                }
            } else if (levelRows[level] == -99) {
                scrollDir = -1;
                levelRows[level] = startRow;
                slotScores[stageIndex - 1] = startRow - 1;
                fadeTime = Display2.displayWidth / 240;
            }
            for (int j = 0; j < anchorTable[level].length; ++j) {
                // Buttons with animation 5 or 6 cannot be selected, so moving onto one undoes the
                // move.
                if (anchorTable[level][j][0] != 103 || anchorTable[level][j][12] != levelRows[level] || anchorTable[level][j][6] != 6 && anchorTable[level][j][6] != 5) continue;
                levelRows[level] = startRow;
                break;
            }
            // Without a change of row (or a pending advance), or outside state 6, no motion is set
            // up.
            if (levelRows[level] == startRow && !advance || state != 6) break;
            if (advance) {
                startRow = levelRows[level];
                levelRows[level]++;
                advance = false;
            }
            // Cell indices are the row number plus 1 plus the stage index.
            int next = 1 + levelRows[level] + stageIndex;
            int olda = startRow + 1 + stageIndex;
            int dx = anchorTable[level][next][2] - anchorTable[level][olda][2];
            int dy = anchorTable[level][next][3] - anchorTable[level][olda][3];
            delay = 5;
            if (activeSlot == 42) {
                delay = 3;
            }
            // Splits the distance over the delay, with 1 added so each step moves at least a
            // little. For example, dx = 40 with delay 5 gives steps of 9 pixels.
            moveStep = dx / delay + 1;
            moveStepY = dy / delay + 1;
            // flipFlag records the direction of the move: false when moving right, true otherwise.
            if (dx > 0) {
                flipFlag = false;
                break;
            }
            flipFlag = true;
            break;
        }
        // Key code 29 is sent whenever the selection changed or a page slide started.
        if (startRow != levelRows[level] || scrollDir != 0) {
            Game.sendKey(29);
        }
        return true;
    }
}
