/*
 * Draws and navigates screens that are described by tables. Each page of pageCells is a list of
 * short arrays. Entry 0 picks the kind of cell (100 rectangle, 101 text, 102 animated sprite, 103
 * selectable button, 104 clip-group marker), and later entries hold position, size, visibility and
 * per-cell animation counters. Each frame, drawPage walks a page and passes cells to drawCell,
 * which passes labels to drawText. Both write slide and scroll counters back into the cells, so
 * every redraw also advances those animations. handleInput reads keys, moves the selected row in
 * levelRows and, in state 6, slides whole pages between stage indices. setCellText, setCellLabel
 * and setClockFrame patch cells in place, and text ids -99 to -75 are resolved from the texts
 * slots.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Game extends Display2 implements Config {

    /**
     * Number of collected items needed to enter each stage index, checked by handleInput once a
     * page slide ends. For example, stage index 2 needs 26.
     */
    private static int[] starsNeeded = { 0, 12, 26, 40 };
    public static int state;
    public static int animTick;
    static int cameraHeight;
    static int layer0Columns;
    public static int frameCount;
    public static int cameraX;
    public static int bonusCounter;
    public static int stage = 0;
    private static int activeSlot = 0;
    private byte[] segmentScripts = null;
    private static int[] stageProgress;
    static boolean stageMenuOpen;
    static boolean countdownRunning;
    private static int[] checkpoints;
    private static int currentWorld;
    private static int moveStep;
    private static int moveStepY;
    private static int delay;
    private static boolean advance;
    private static int[] worldSelection;
    private static int subPhase;
    private static int[] tints;
    private static boolean flipFlag;
    private int[][] characterTipTexts = { { 105, 106, 107 }, { 112, 108, 111 }, { 105, 109, 104 } };
    /**
     * Indexed as [page][cell][field]. For every kind of cell, [0] is the type, [2] and [3] are x
     * and y, and [5] and [6] are width and height. The drawing methods write the remaining fields
     * as counters.
     */
    private static short[][][] pageCells;
    /**
     * Row that was selected the last time a scrolling list was drawn. It is compared with the
     * current row to tell whether the selection moved up or down. It is shared by all pages.
     */
    private static int lastRow;
    /**
     * Holds the strings for text ids -99 to -75, so slot 0 is id -99 and slot 24 is id -75.
     */
    private static String[] texts;
    private static int scrollDir;
    private static int fadeTime;
    /**
     * Selected row number for each page. It is matched against field [12] of button cells.
     */
    private static int[] levelRows;
    private static int exitedPage;
    /**
     * Scratch list of the cell indices drawn by a scrolling list in the current frame. It must
     * have room for at least five entries.
     */
    private static int[] visibleRows;
    /**
     * For each page, the number of rows a scrolling list is paged down by, that is, the offset of
     * its first visible row.
     */
    private static int[] pageScroll;
    public static Sprite[] sprites;
    private static Sprite[] fontSets;
    private static Sprite arrowFont;
    private static Sprite mainFont;
    private static boolean active2;
    public static boolean debugMode;

    /**
     * Draws every cell of one page in table order, so later cells paint over earlier ones. Clip
     * groups and runs of buttons are drawn as a whole, and their cells are skipped by advancing i
     * past them.
     */
    private static void drawPage(int page) {
        int cur;
        short slideY;
        int next;
        int i = 0;
        while (i < pageCells[page].length) {
            // 104 opens a clipped group of cells that slide into place
            if (pageCells[page][i][0] == 104) {
                // Only an opening marker with both [7] and [8] equal to 1 draws its group. Any
                // other 104 cell draws nothing, and the cells after it are then drawn one by one
                // as ordinary cells.
                if (pageCells[page][i][7] == 1 && pageCells[page][i][8] == 1) {
                    // Slide step is the group height divided by [12] for directions 0 and 1
                    // (vertical), and the width divided by [12] for directions 2 and 3. For
                    // example, a height of 60 with [12] equal to 6 gives 10 pixels.
                    int slideStep = pageCells[page][i][11] < 2 ? pageCells[page][i][6] / pageCells[page][i][12] : pageCells[page][i][5] / pageCells[page][i][12];
                    Display2.setClip(pageCells[page][i][2], pageCells[page][i][3], pageCells[page][i][5], pageCells[page][i][6]);
                    cur = i;
                    next = i + 1;
                    // Draws cells until it reaches a 104 cell whose [7] is 0, which closes the
                    // group. The closing marker must exist, or the index runs past the end of the
                    // page.
                    while (pageCells[page][next][0] != 104 || pageCells[page][next][7] != 0) {
                        slideY = 0;
                        short slideX = 0;
                        // Field [9] of the opening cell holds the current slide offset and [10]
                        // holds the frame count. On frame 0 the offset restarts at the full height
                        // or width. It then shrinks by the step toward 0 and is clamped there, so
                        // the group ends flush with its clip box.
                        if (pageCells[page][cur][11] == 0) {
                            if (pageCells[page][cur][10] == 0) {
                                pageCells[page][cur][9] = pageCells[page][cur][6];
                            }
                            // The step is subtracted once per drawn child. With one child, 60 high
                            // and stepping by 10, the offsets are 50, 40 and so on, down to 0
                            // after six frames.
                            pageCells[page][cur][9] -= slideStep;
                            if (pageCells[page][cur][9] <= 0) {
                                pageCells[page][cur][9] = 0;
                            }
                            slideY = pageCells[page][cur][9];
                        } else if (pageCells[page][cur][11] == 1) {
                            if (pageCells[page][cur][10] == 0) {
                                pageCells[page][cur][9] = (short) -pageCells[page][cur][6];
                            }
                            pageCells[page][cur][9] += slideStep;
                            if (pageCells[page][cur][9] >= 0) {
                                pageCells[page][cur][9] = 0;
                            }
                            slideY = pageCells[page][cur][9];
                        } else if (pageCells[page][cur][11] == 2) {
                            if (pageCells[page][cur][10] == 0) {
                                pageCells[page][cur][9] = pageCells[page][cur][5];
                            }
                            pageCells[page][cur][9] -= slideStep;
                            if (pageCells[page][cur][9] <= 0) {
                                pageCells[page][cur][9] = 0;
                            }
                            slideX = pageCells[page][cur][9];
                        } else if (pageCells[page][cur][11] == 3) {
                            if (pageCells[page][cur][10] == 0) {
                                pageCells[page][cur][9] = (short) -pageCells[page][cur][5];
                            }
                            pageCells[page][cur][9] += slideStep;
                            if (pageCells[page][cur][9] >= 0) {
                                pageCells[page][cur][9] = 0;
                            }
                            slideX = pageCells[page][cur][9];
                        }
                        // slideY is passed as offsetY and slideX as offsetX, so directions 0 and 1
                        // slide vertically and directions 2 and 3 horizontally.
                        Game.drawCell(page, next, slideX, slideY);
                        ++next;
                    }
                    pageCells[page][cur][10]++;
                    // Moves i onto the closing marker, and the ++i at the bottom of the loop then
                    // steps past it.
                    i = next;
                    Display2.setClip(0, 0, Display2.displayWidth, Display2.displayHeight);
                }
            } else {
                int step;
                int maxRows;
                cur = i;
                maxRows = 5;
                // At most five list rows fit on screen, or three in state 9.
                if (state == 9) {
                    maxRows = 3;
                }
                // a run of 103 cells with more entries than fit is drawn as a scrolling list
                if (pageCells[page][cur][0] == 103 && state != 6) {
                    int runLength = 0;
                    int shownCount = 0;
                    // Counts the run of consecutive button cells starting at cur: runLength cells,
                    // of which shownCount have the visibility flag [13] set.
                    do {
                        if (pageCells[page][runLength + cur][13] != 0) {
                            ++shownCount;
                        }
                        if (++runLength + cur >= pageCells[page].length || pageCells[page][runLength + cur][0] != 103) break;
                    } while (true);
                    if (shownCount > maxRows) {
                        int row;
                        // Keeps the selected row on screen. Selecting the first row shows the top,
                        // and selecting the last row shows the bottom page. Moving down past the
                        // window scrolls by one, and moving up above it scrolls back by one. For
                        // example, with eight rows and a scroll of 0, going from row 4 to row 5
                        // gives 5 >= 0 + 5, so the scroll becomes 1.
                        if (levelRows[page] == 0) {
                            pageScroll[page] = 0;
                        } else if (levelRows[page] == runLength - 1) {
                            pageScroll[page] = shownCount - maxRows;
                        } else if (levelRows[page] > lastRow) {
                            if (levelRows[page] >= pageScroll[page] + maxRows) {
                                pageScroll[page]++;
                            }
                        } else if (levelRows[page] < lastRow && levelRows[page] < pageScroll[page]) {
                            pageScroll[page]--;
                        }
                        int idx = 0;
                        for (int m = 0; m < runLength; ++m) {
                            // Starts at the scroll offset and wraps inside the run, keeping only
                            // the first maxRows visible rows.
                            row = cur + m + pageScroll[page];
                            if (row >= cur + runLength) {
                                row -= runLength;
                            }
                            if (idx >= maxRows || pageCells[page][row][13] == 0) continue;
                            visibleRows[idx] = row;
                            ++idx;
                        }
                        // Row spacing is taken from the y gap between the first two buttons. Every
                        // drawn row is shifted up by the scroll offset times that spacing, so row
                        // scroll + k appears in slot k.
                        step = pageCells[page][cur + 1][3] - pageCells[page][cur][3];
                        for (row = 0; row < maxRows; ++row) {
                            Game.drawCell(page, visibleRows[row], 0, -pageScroll[page] * step);
                        }
                        // Arrow frame 17 is drawn 30 pixels above the first button and frame 16 is
                        // drawn 30 pixels below the last visible slot.
                        arrowFont.paint(Display2.graphics, 17, 0, Display2.displayWidth / 2, pageCells[page][cur][3] - 30, 0);
                        arrowFont.paint(Display2.graphics, 16, 0, Display2.displayWidth / 2, pageCells[page][cur + maxRows - 1][3] + 30, 0);
                        lastRow = levelRows[page];
                        // Stores the run length minus one, so the code below skips the whole run.
                        // A value of 0 instead draws only the current cell.
                        maxRows = runLength - 1;
                    } else {
                        maxRows = 0;
                    }
                } else {
                    maxRows = 0;
                }
                if (maxRows > 0) {
                    i += maxRows;
                } else {
                    Game.drawCell(page, i, 0, 0);
                }
            }
            ++i;
        }
    }

    /**
     * Draws one cell shifted by offsetX and offsetY. Each kind of cell first checks its own
     * visibility field and draws nothing when that field is off.
     */
    private static void drawCell(int page, int index, int offsetX, int offsetY) {
        if (pageCells[page][index] == null) {
            return;
        }
        short[] cell = pageCells[page][index];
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
                int savedFrameSet;
                // Field [8] is visibility, [5] picks the sprite, [6] the animation (a negative
                // value draws nothing) and [7] the sprite frame set used while drawing.
                if (cell[8] != 1) break;
                short spriteId = cell[5];
                short anim = cell[6];
                short frameSet = cell[7];
                sprite = Game.widgetFor(spriteId);
                // On page 11, cell 7 swaps its sprite according to the stage flags.
                if (page == 11 && cell == Game.pageCells[page][7]) {
                    if (Game.hasFlag40000(stage)) {
                        sprite = Game.sprites[10];
                    } else if (Game.hasFlag200000(stage)) {
                        sprite = Game.sprites[42];
                    }
                }
                if (sprite == null) break;
                // The sprite's frame set is saved and restored after painting, because the same
                // sprite object is shared with other cells.
                savedFrameSet = sprite.getFrame();
                sprite.setFrame(frameSet);
                if (anim < 0) break;
                int frameCount = sprite.getFrameCount(anim);
                // On page 1, cells 6, 7 and 8 are painted tinted with tints[0], tints[1] and
                // tints[2].
                if (page == 1) {
                    int tintIdx = 0;
                    if (cell == pageCells[page][6]) {
                        tintIdx = 6;
                    } else if (cell == pageCells[page][7]) {
                        tintIdx = 7;
                    } else if (cell == pageCells[page][8]) {
                        tintIdx = 8;
                    }
                    if (tintIdx > 0) {
                        sprite.paintTinted(Display2.graphics, anim, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, tints[tintIdx - 6]);
                    } else {
                        sprite.paint(Display2.graphics, anim, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, 0);
                    }
                } else {
                    int frame = Display2.animFrame % frameCount;
                    // Level 11 cell 7 is driven by animTick instead of the global frame counter,
                    // and it holds on the last frame once animTick passes the end.
                    if (page == 11 && cell == Game.pageCells[page][7] && (frame = animTick) >= frameCount) {
                        frame = frameCount - 1;
                    }
                    sprite.paint(Display2.graphics, anim, frame, cell[2] + offsetX, cell[3] + offsetY, 0);
                }
                // Painting mainFont with any animation except 2, outside state 4, also covers the
                // whole screen with a translucent ARGB fill. State 22 uses a different fill.
                if (sprite == Game.mainFont && state != 4 && anim != 2) {
                    if (state == 22) {
                        Game.fillArgbRect(0, 0, Display2.displayWidth, Display2.displayHeight, 1610612736);
                    } else {
                        Game.fillArgbRect(0, 0, Display2.displayWidth, Display2.displayHeight, -1862270977);
                    }
                }
                sprite.setFrame(savedFrameSet);
                break;
            }
            // button sprite with a label
            case 103: {
                Sprite sprite;
                int savedFrameSet;
                // Field [13] is visibility. [6] is the normal animation and [7] the highlighted
                // one. [8] names which field of this cell holds the frame set. [9] is the text id,
                // [10] the font set, [11] the font frame and [12] the row number matched against
                // the selection.
                if (cell[13] != 1) break;
                short spriteId = cell[5];
                short anim = cell[6];
                short selectedAnim = cell[7];
                short frameSetField = cell[8];
                short textId = cell[9];
                short fontSet = cell[10];
                int fontFrame = cell[11];
                short row = cell[12];
                sprite = Game.widgetFor(spriteId);
                if (sprite == null) break;
                savedFrameSet = sprite.getFrame();
                sprite.setFrame(cell[frameSetField]);
                if (anim < 0) break;
                int frameCount = sprite.getFrameCount(anim);
                // The selected button uses the highlighted animation, except in state 6 while a
                // move is still in progress.
                if (Game.isRowSelected(page, row) && (state != 6 || !Game.isScrolling())) {
                    sprite.paint(Display2.graphics, selectedAnim, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, 0);
                } else {
                    sprite.paint(Display2.graphics, anim, Display2.animFrame % frameCount, cell[2] + offsetX, cell[3] + offsetY, 0);
                }
                sprite.setFrame(savedFrameSet);
                // In state 6 the selected button shows no label once it has arrived, and buttons
                // with animation 4 or 5 never show one.
                if (state == 6 && (Game.isRowSelected(page, row) && !Game.isScrolling() || anim == 4 || anim == 5)) break;
                // Outside state 6 a selected label switches to font frame 2, or frame 0 for text
                // id 23. Animation 6 always uses frame 3.
                if (Game.isRowSelected(page, row) && state != 6) {
                    fontFrame = 2;
                    if (textId == 23) {
                        fontFrame = 0;
                    }
                }
                if (anim == 6) {
                    fontFrame = 3;
                }
                // Text id -1 shows the row number counted from one, so row 0 is labelled "1".
                String label = textId == -1 ? new StringBuffer().append(row + 1).toString() : (textId < -1 ? Game.getText(textId) : Display2.getString(textId));
                int seq = sprite.getSequence(anim, 0);
                int textWidth = sprite.getSpan(seq);
                // Label width comes from the span of the first frame of the normal animation. When
                // the negative padding is large, the width becomes (span + pad) shifted left once,
                // because + binds tighter than <<. Ten pixels are then removed as a margin.
                if (-2 * sprite.getPad(seq) > textWidth + 5) {
                    textWidth = textWidth + sprite.getPad(seq) << 1;
                }
                textWidth -= 10;
                offsetX = offsetX - 1;
                if (anim == 2) {
                    ++offsetY;
                }
                // Alignment 4 centres the label in both directions, in a box 38 pixels tall
                // centred on the button's y and offset one pixel left of it.
                Game.drawText(label, cell[2] + offsetX - textWidth / 2, cell[3] + offsetY - 19, textWidth, 38, 4, fontSet, fontFrame, false, cell);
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
    private static void setCellText(int page, int index, int textId, String text) {
        if (pageCells[page][index][0] == 101) {
            pageCells[page][index][12] = (short)textId;
            if (textId >= -99 && textId <= -75) {
                texts[textId - -99] = text;
            }
        }
    }

    /**
     * Sets the font frame of cell 3 on page 10, the stage clock, if that cell is text.
     */
    private static void setClockFrame(int fontFrame) {
        if (pageCells[10][3][0] == 101) {
            pageCells[10][3][8] = (short)fontFrame;
        }
    }

    /**
     * Sets the label id of a button cell on page 7, storing the string in the same way as
     * setCellText.
     */
    private static void setCellLabel(int row, int textId, String label) {
        if (pageCells[7][row][0] == 103) {
            pageCells[7][row][9] = (short)textId;
            if (textId >= -99 && textId <= -75) {
                texts[textId - -99] = label;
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
     * Draws s with fontSet and fontFrame (below 0 keeps the current frame). align packs a
     * vertical code in align % 3 and a horizontal code in align / 3. Wrapped text taller than its
     * box, and single-line text wider than its box, scroll by 2 pixels on each call. Their
     * positions are kept in the layout cell between calls.
     */
    private static void drawText(String s, int x, int y, int w, int h, int align, int fontSet, int fontFrame, boolean wrap, short[] layout) {
        int finalX = 0;
        int finalY = 0;
        // The vertical code picks the top, middle or bottom of the box. The horizontal code picks
        // the left, centre or right, for example align 5 gives VCENTER|RIGHT at (x + w, y + h/2).
        int valign = align % 3;
        int halign = align / 3;
        int flags = 0;
        switch (valign) {
            case 0: {
                flags |= Graphics.TOP;
                finalY = y;
                break;
            }
            case 1: {
                flags |= Graphics.VCENTER;
                finalY = y + (h >> 1);
                break;
            }
            case 2: {
                flags |= Graphics.BOTTOM;
                finalY = y + h;
            }
        }
        switch (halign) {
            case 0: {
                flags |= Graphics.LEFT;
                finalX = x;
                break;
            }
            case 1: {
                flags |= Graphics.HCENTER;
                finalX = x + (w >> 1);
                break;
            }
            case 2: {
                flags |= Graphics.RIGHT;
                finalX = x + w;
            }
        }
        // The font frame is restored at the end, so the shared font keeps its setting for other
        // callers.
        int savedFrame = fontSets[fontSet].getFrame();
        if (fontFrame >= 0) {
            fontSets[fontSet].setFrame(fontFrame);
        }
        if (s != null) {
            if (wrap) {
                short[] lines = fontSets[fontSet].getLayout(s, w);
                int fontH = fontSets[fontSet].getLineHeight();
                int fontP = fontSets[fontSet].getPadding();
                // Total text height is the line height plus padding, times the line count in
                // lines[0].
                int textH = (fontH + fontP) * lines[0];
                short boxHeight = layout[6];
                // text taller than its box scrolls upwards inside the box
                if (textH > boxHeight && layout[13] != 0) {
                    // The first time through, [1] is set to -1 and the position to -9999, which
                    // forces the restart below on the same call.
                    if (layout[1] != -1) {
                        layout[1] = -1;
                        layout[13] = -9999;
                    }
                    int extent = (flags & Graphics.VCENTER) != 0 ? textH / 2 : textH;
                    layout[13] -= 2;
                    // Once the text has scrolled completely above the box top ([3]), it restarts
                    // 10 pixels below the box bottom. For centred text, half the text height is
                    // used as its extent below the anchor.
                    if (layout[13] + extent < layout[3]) {
                        layout[13] = (short)(layout[3] + boxHeight + extent + 10);
                    }
                    // The position is kept odd, so stepping by 2 never lands on 0 and never
                    // switches scrolling off.
                    if (layout[13] % 2 == 0) {
                        layout[13]++;
                    }
                    Display2.setClip(layout[2], layout[3], layout[5], boxHeight);
                    fontSets[fontSet].drawLayout(Display2.graphics, s, lines, finalX, layout[13], -1, flags);
                    Display2.setClip(0, 0, Display2.displayWidth, Display2.displayHeight);
                } else {
                    fontSets[fontSet].drawLayout(Display2.graphics, s, lines, finalX, finalY, -1, flags);
                }
            } else {
                // The width of s is read from Sprite.maxWidth after measureString.
                fontSets[fontSet].measureString(s);
                int textWidth = Sprite.maxWidth;
                int tickerField = 13;
                if (layout != null) {
                    // Button cells keep their ticker offset in [18] and always allow it, because
                    // their [13] is the visibility flag. Text cells use [13] as both the switch
                    // and the offset.
                    if (layout[0] == 103) {
                        tickerField = 18;
                    }
                    // text wider than its box scrolls sideways as a ticker
                    if (textWidth >= w && (tickerField == 18 || layout[13] != 0)) {
                        Display2.setClip(x, y, w, h);
                        // The ticker starts at the box's right edge plus the offset, clipped to
                        // the box. When the offset falls below -(text width + w/2) it restarts at
                        // half the text width, kept odd so it never becomes 0. For example, with w
                        // = 100 and a text width of 160 it restarts once the offset is under -210.
                        fontSets[fontSet].drawString(Display2.graphics, s, x + w + layout[tickerField], finalY, flags);
                        layout[tickerField] -= 2;
                        if (layout[tickerField] < -(textWidth + w / 2)) {
                            layout[tickerField] = (short)(textWidth / 2);
                            if (layout[tickerField] % 2 == 0) {
                                layout[tickerField]++;
                            }
                        }
                        Display2.setClip(0, 0, Display2.displayWidth, Display2.displayHeight);
                    } else {
                        fontSets[fontSet].drawString(Display2.graphics, s, finalX, finalY, flags);
                    }
                } else {
                    fontSets[fontSet].drawString(Display2.graphics, s, finalX, finalY, flags);
                }
            }
        }
        fontSets[fontSet].setFrame(savedFrame);
    }

    static void setCell(int page, int row, int col, int value) {
        pageCells[page][row][col] = (short)value;
    }

    static short getCell(int page, int row, int col) {
        return pageCells[page][row][col];
    }

    /**
     * Removes the button with the given row number from the page 7 column and closes the gap it
     * leaves. It needs at least two button cells, or the spacing divides by zero.
     */
    private static void hideMenuButton(int row) {
        int count = 0;
        int first = -1;
        int last = -1;
        int curr = -1;
        for (int j = 0; j < pageCells[7].length; ++j) {
            if (pageCells[7][j][0] != 103) continue;
            if (first == -1) {
                first = j;
            }
            last = j;
            if (pageCells[7][j][12] == row) {
                curr = j;
                Game.setFlag(7, curr, false);
            }
            if (pageCells[7][j][13] != 1) continue;
            ++count;
        }
        // Half the average y spacing between the first and last button. For example, buttons 40
        // pixels apart give a step of 20.
        int step = (pageCells[7][last][3] - pageCells[7][first][3]) / (last - first) / 2;
        // Walking from the bottom up, each button below the removed one takes the y of the one
        // above it before that y is changed. When fewer than five buttons remain visible, the
        // whole column also moves down by half a spacing.
        for (int i = last; i >= first; --i) {
            if (i > curr) {
                pageCells[7][i][3] = pageCells[7][i - 1][3];
            }
            if (count >= 5) continue;
            pageCells[7][i][3] += step;
        }
    }

    /**
     * Handles one update of input for a page. It returns false while a move or a page slide is
     * still running, and true when it has processed keys.
     */
    private static boolean handleInput(int page) {
        if (Game.isKeyHeld(65536, false) && page != 0 && page != 9 && page != 10 && page != 11 && page != 12 && page != 16) {
            exitedPage = page;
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
            // Slides the first 32 cells of the page by 240 pixels per call. fadeTime is the
            // screen width divided by 240, so the page finishes after a full screen width.
            for (int i = 0; i < 32; ++i) {
                pageCells[page][i][2] -= 240 * scrollDir;
            }
            if (--fadeTime == 0) {
                if (scrollDir == -1) {
                    currentWorld--;
                } else {
                    currentWorld++;
                }
                // Stage index 1 sets activeSlot to 42, which shortens move delays. Stage index 2
                // sets activeSlot to 10 and changes cell 32 field [6] and cell 33 field [8] on
                // page 0.
                activeSlot = 0;
                Game.setCell(0, 32, 6, 96);
                Game.setCell(0, 33, 8, 1);
                if (currentWorld == 1) {
                    activeSlot = 42;
                } else if (currentWorld == 2) {
                    activeSlot = 10;
                    Game.setCell(0, 32, 6, 91);
                    Game.setCell(0, 33, 8, 2);
                }
                scrollDir = 0;
                // Restores the row remembered for the stage index being entered.
                levelRows[page] = worldSelection[currentWorld];
                Game.setOverlayVisible(true);
                if (subPhase == 3) {
                    subPhase = 0;
                }
                if (currentWorld > 0) {
                    // Entering a stage index above 0 needs the stage before it complete and enough
                    // items. Phase 0 means both are missing, 1 means only the page is incomplete
                    // and 2 means only items are short, and each hides the overlay again.
                    if (!Game.isLevelComplete(Game.getStageStart(currentWorld) - 1) && Game.countStars() < starsNeeded[currentWorld]) {
                        Game.enterPhase(0);
                        Game.setOverlayVisible(false);
                    } else if (!Game.isLevelComplete(Game.getStageStart(currentWorld) - 1)) {
                        Game.enterPhase(1);
                        Game.setOverlayVisible(false);
                    } else if (Game.countStars() < starsNeeded[currentWorld]) {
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
        int startRow = levelRows[page];
        for (int i = 0; i < pageCells[page].length; ++i) {
            if (pageCells[page][i][0] != 103 || levelRows[page] != pageCells[page][i][12]) continue;
            // Fields [16], [17], [14] and [15] hold neighbour row numbers for the four key groups,
            // and -1 means there is no neighbour in that direction.
            if (Game.isKeyHeld(1028, false) && pageCells[page][i][16] != -1) {
                int row = Game.findMatchingRow(page, i, 16);
                // skip hidden rows until the search stops moving
                while (pageCells[page][row][13] == 0) {
                    int prev = row;
                    if ((row = Game.findMatchingRow(page, row, 16)) == prev) {
                        break;
                    }
                }
                // If the search finds no different row, the neighbour's row number from the field
                // is used directly.
                if (levelRows[page] != pageCells[page][row][12]) {
                    levelRows[page] = pageCells[page][row][12];
                } else {
                    levelRows[page] = pageCells[page][i][16];
                }
            } else if (Game.isKeyHeld(2304, false) && pageCells[page][i][17] != -1) {
                int row = Game.findMatchingRow(page, i, 17);
                while (pageCells[page][row][13] == 0) {
                    int prev = row;
                    if ((row = Game.findMatchingRow(page, row, 17)) == prev) {
                        break;
                    }
                }
                if (levelRows[page] != pageCells[page][row][12]) {
                    levelRows[page] = pageCells[page][row][12];
                } else {
                    levelRows[page] = pageCells[page][i][17];
                }
            } else if (Game.isKeyHeld(4112, false) && pageCells[page][i][14] != -1) {
                levelRows[page] = pageCells[page][i][14];
            } else if (Game.isKeyHeld(8256, false) && pageCells[page][i][15] != -1) {
                levelRows[page] = pageCells[page][i][15];
            }
            // 99 and -99 mark moving to the next or previous stage page
            if (levelRows[page] == 99) {
                levelRows[page] = startRow;
                if (Game.canAdvanceStage(currentWorld)) {
                    scrollDir = 1;
                    worldSelection[currentWorld + 1] = startRow + 1;
                    fadeTime = Display2.displayWidth / 240;
                }
            } else if (levelRows[page] == -99) {
                scrollDir = -1;
                levelRows[page] = startRow;
                worldSelection[currentWorld - 1] = startRow - 1;
                fadeTime = Display2.displayWidth / 240;
            }
            for (int j = 0; j < pageCells[page].length; ++j) {
                // Buttons with animation 5 or 6 cannot be selected, so moving onto one undoes the
                // move.
                if (pageCells[page][j][0] != 103 || pageCells[page][j][12] != levelRows[page] || pageCells[page][j][6] != 6 && pageCells[page][j][6] != 5) continue;
                levelRows[page] = startRow;
                break;
            }
            // Without a change of row (or a pending advance), or outside state 6, no motion is set
            // up.
            if (levelRows[page] == startRow && !advance || state != 6) break;
            if (advance) {
                startRow = levelRows[page];
                levelRows[page]++;
                advance = false;
            }
            // Cell indices are the row number plus 1 plus the stage index.
            int toCell = 1 + levelRows[page] + currentWorld;
            int fromCell = startRow + 1 + currentWorld;
            int dx = pageCells[page][toCell][2] - pageCells[page][fromCell][2];
            int dy = pageCells[page][toCell][3] - pageCells[page][fromCell][3];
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
        // Sound 29 is started whenever the selection changed or a page slide started.
        if (startRow != levelRows[page] || scrollDir != 0) {
            Game.startSound(29);
        }
        return true;
    }
}
