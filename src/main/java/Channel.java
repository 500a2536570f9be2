import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: modules (image boxes), frames made of modules, animations made of
 * timed frames, palettes, and the glyphs of a font.
 * The art is missing, so a module draws as a plain box in the current palette's colour.
 *
 * Byte format read by load(d, off), little-endian:
 *   u8  drawMode
 *   u8  P paletteCount;  P * u32 ARGB          (box colour in that palette)
 *   u16 M moduleCount;   M * { u16 w, u16 h }
 *   u16 F frameCount;    F * { u8 n; n * { u16 module, s16 x, s16 y, u8 transform };
 *                              u8 b; b * { s16 x, s16 y, u16 w, u16 h } }   (collision boxes)
 *   u16 A animCount;     A * { u16 n; n * { u16 frame, u8 duration, s16 dx, s16 dy } }
 *   u8 lineHeight, s8 lineSpacing, s8 charSpacing, u8 spaceWidth          (0 for non-font sheets)
 * Transform and flag bits: bit0 flip X, bit1 flip Y, bit2 rotate 90; higher flag bits are ignored.
 * Every out-of-range index (anim, step, frame, part, box, palette, module) falls back to 0.
 */
final class Channel {

    /** Width in pixels of the text last given to measureText. */
    static int measuredWidth;

    /** Index of each animation's first step in the flat step table. */
    short[] animStarts;

    private byte[] data;
    private int drawMode;
    private int[] colors;
    private int palette;
    private int moduleCount;
    private int moduleOffset;
    private int frameCount;
    private int[] frameOffsets;
    private int animCount;
    private int stepCount;
    private int[] stepOffsets;
    private int lineHeight;
    private int lineSpacing;
    private int charSpacing;
    private int spaceWidth;
    private short[] mapping;
    private final int[] box = new int[4];

    Channel() {
        free();
    }

    /**
     * Parses a sheet; the record offsets point into d, which is kept.
     */
    void load(byte[] d, int off) {
        if (d == null) {
            d = new byte[12];
            off = 0;
        }
        data = d;
        int p = off;
        drawMode = u8(p++);
        int count = u8(p++);
        colors = new int[Math.max(count, 1)];
        colors[0] = 0xFFFFFF;
        for (int i = 0; i < count; i++, p += 4) {
            colors[i] = u16(p) | u16(p + 2) << 16;
        }
        palette = 0;
        moduleCount = u16(p);
        moduleOffset = p + 2;
        p = moduleOffset + moduleCount * 4;

        frameCount = u16(p);
        p += 2;
        frameOffsets = new int[Math.max(frameCount, 1)];
        frameOffsets[0] = -1;
        for (int i = 0; i < frameCount; i++) {
            frameOffsets[i] = p;
            p += 1 + u8(p) * 7;
            p += 1 + u8(p) * 8;
        }

        animCount = u16(p);
        p += 2;
        // actors index this table by their sequence number unchecked, so keep at least 256 entries
        animStarts = new short[Math.max(animCount + 1, 256)];
        stepCount = 0;
        int q = p;
        for (int i = 0; i < animCount; i++) {
            animStarts[i] = (short) stepCount;
            stepCount += u16(q);
            q += 2 + u16(q) * 7;
        }
        animStarts[animCount] = (short) stepCount;
        stepOffsets = new int[Math.max(stepCount, 1)];
        stepOffsets[0] = -1;
        for (int i = 0, k = 0; i < animCount; i++) {
            int n = u16(p);
            p += 2;
            for (int j = 0; j < n; j++, p += 7) {
                stepOffsets[k++] = p;
            }
        }

        lineHeight = u8(p);
        lineSpacing = data[p + 1];
        charSpacing = data[p + 2];
        spaceWidth = u8(p + 3);
    }

    /**
     * Drops the data; the sheet is then empty (one white palette, nothing to draw).
     */
    void free() {
        load(null, 0);
        mapping = null;
    }

    /*
     * The art is missing: there are no module images to build, derive or cache, and the
     * palettes are the plain colours from the data. These are the loader's steps.
     */
    void buildPalette(int pal, int first, int last, int unused) {
    }

    void modifyPalette(int pal, int value) {
    }

    void transformPalette(int pal) {
    }

    void cacheImages() {
    }

    void setPalette(int pal) {
        palette = fix(pal, colors.length);
    }

    int getPalette() {
        return palette;
    }

    // ---------------------------------------------------------------- animations

    /** Number of steps in an animation (at least 1). */
    int getFrameCount(int anim) {
        return Math.max(steps(fix(anim, animCount)), 1);
    }

    /** Duration of a step in ticks (at least 1). */
    int getFrameDuration(int anim, int step) {
        int p = stepOffsets[fix(flat(anim, step), stepCount)];
        return p < 0 ? 1 : Math.max(u8(p + 2), 1);
    }

    /** The frame shown at a step. */
    int getFrameId(int anim, int step) {
        int p = stepOffsets[fix(flat(anim, step), stepCount)];
        return p < 0 ? 0 : u16(p);
    }

    /** Displacement of a step, by its index in the flat step table (animStarts[anim] + step). */
    int getOffsetX(int flatStep) {
        int p = stepOffsets[fix(flatStep, stepCount)];
        return p < 0 ? 0 : s16(p + 3);
    }

    int getOffsetY(int flatStep) {
        int p = stepOffsets[fix(flatStep, stepCount)];
        return p < 0 ? 0 : s16(p + 5);
    }

    int getFrameOffsetX(int anim, int step) {
        return getOffsetX(flat(anim, step));
    }

    int getFrameOffsetY(int anim, int step) {
        return getOffsetY(flat(anim, step));
    }

    private int steps(int anim) {
        return anim < animCount ? animStarts[anim + 1] - animStarts[anim] : 0;
    }

    private int flat(int anim, int step) {
        anim = fix(anim, animCount);
        return animStarts[anim] + fix(step, steps(anim));
    }

    // ---------------------------------------------------------------- frames

    int getPartCount(int frame) {
        int p = frameOffsets[fix(frame, frameCount)];
        return p < 0 ? 0 : u8(p);
    }

    int getPartId(int frame, int i) {
        int p = part(frame, i);
        return p < 0 ? 0 : u16(p);
    }

    int getPartX(int frame, int i) {
        int p = part(frame, i);
        return p < 0 ? 0 : s16(p + 2);
    }

    int getPartY(int frame, int i) {
        int p = part(frame, i);
        return p < 0 ? 0 : s16(p + 4);
    }

    int getFrameWidth(int frame) {
        frameRect(box, frame, 0);
        return box[2] - box[0];
    }

    int getFrameHeight(int frame) {
        frameRect(box, frame, 0);
        return box[3] - box[1];
    }

    /** o = {left, top, right, bottom} of a frame drawn at (x, y). */
    void getBounds(int[] o, int frame, int x, int y) {
        frameRect(o, frame, 0);
        shift(o, x, y);
    }

    /** o = {left, top, right, bottom} of an animation step drawn at (x, y) with the flip bits of flags. */
    void layoutFrame(int[] o, int anim, int step, int x, int y, int flags) {
        int f = flat(anim, step);
        place(o, getOffsetX(f), getOffsetY(f), 0, 0, flags);
        x += o[0];
        y += o[1];
        frameRect(o, getFrameId(anim, step), flags);
        shift(o, x, y);
    }

    /** o = {x, y, w, h} of collision box idx of a step's frame (the frame's bounds if it has none). */
    void computeFrameBox(int anim, int step, int idx, int[] o, int flags) {
        int frame = getFrameId(anim, step);
        int p = frameOffsets[fix(frame, frameCount)];
        int n = p < 0 ? 0 : u8(p + 1 + u8(p) * 7);
        if (n > 0) {
            p += 2 + u8(p) * 7 + fix(idx, n) * 8;
            place(o, s16(p), s16(p + 2), u16(p + 4), u16(p + 6), flags);
        } else {
            frameRect(o, frame, flags);
        }
        o[2] -= o[0];
        o[3] -= o[1];
    }

    private static void shift(int[] o, int x, int y) {
        o[0] += x;
        o[1] += y;
        o[2] += x;
        o[3] += y;
    }

    private int part(int frame, int i) {
        int p = frameOffsets[fix(frame, frameCount)];
        if (p < 0 || u8(p) == 0) {
            return -1;
        }
        return p + 1 + fix(i, u8(p)) * 7;
    }

    /** o = {l, t, r, b} of part i of a frame, relative to the frame origin, after the flag bits. */
    private void partRect(int[] o, int frame, int i, int flags) {
        int p = part(frame, i);
        if (p < 0) {
            o[0] = o[1] = o[2] = o[3] = 0;
            return;
        }
        int m = fix(u16(p), moduleCount);
        int w = moduleCount == 0 ? 0 : u16(moduleOffset + m * 4);
        int h = moduleCount == 0 ? 0 : u16(moduleOffset + m * 4 + 2);
        if ((u8(p + 6) & 4) != 0) {
            int t = w;
            w = h;
            h = t;
        }
        place(o, s16(p + 2), s16(p + 4), w, h, flags);
    }

    /** o = {l, t, r, b} of all the parts of a frame, relative to its origin, after the flag bits. */
    private void frameRect(int[] o, int frame, int flags) {
        int n = getPartCount(frame);
        int l = 0, t = 0, r = 0, b = 0;
        for (int i = 0; i < n; i++) {
            partRect(o, frame, i, flags);
            if (i == 0 || o[0] < l) l = o[0];
            if (i == 0 || o[1] < t) t = o[1];
            if (i == 0 || o[2] > r) r = o[2];
            if (i == 0 || o[3] > b) b = o[3];
        }
        o[0] = l;
        o[1] = t;
        o[2] = r;
        o[3] = b;
    }

    /** o = {l, t, r, b} of a w*h box at (x, y) after the transform bits: rotate first, then flip. */
    private static void place(int[] o, int x, int y, int w, int h, int t) {
        if ((t & 4) != 0) {
            int nx = -y - h;
            y = x;
            x = nx;
            int s = w;
            w = h;
            h = s;
        }
        if ((t & 1) != 0) {
            x = -x - w;
        }
        if ((t & 2) != 0) {
            y = -y - h;
        }
        o[0] = x;
        o[1] = y;
        o[2] = x + w;
        o[3] = y + h;
    }

    // ---------------------------------------------------------------- drawing

    /** Draws an animation step with its origin at (x, y). */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        drawScaled(g, anim, step, x, y, flags, 100);
    }

    /** Draws a frame with its origin at (x, y). */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        paint(g, frame, x, y, flags, 100);
    }

    /**
     * Draws an animation step scaled about (x, y). Callers pass a size in percent
     * (the level carousel: 100 for the chosen item, 70 for the others).
     */
    void drawAtScale(Graphics g, int anim, int step, int x, int y, int scalePercent) {
        drawScaled(g, anim, step, x, y, 0, scalePercent);
    }

    private void drawScaled(Graphics g, int anim, int step, int x, int y, int flags, int scale) {
        int f = flat(anim, step);
        place(box, getOffsetX(f), getOffsetY(f), 0, 0, flags);
        paint(g, getFrameId(anim, step), x + box[0] * scale / 100, y + box[1] * scale / 100, flags, scale);
    }

    private void paint(Graphics g, int frame, int x, int y, int flags, int scale) {
        g.setColor(colors[palette]);
        int n = getPartCount(frame);
        for (int i = 0; i < n; i++) {
            partRect(box, frame, i, flags);
            int l = box[0] * scale / 100, t = box[1] * scale / 100;
            int w = box[2] * scale / 100 - l, h = box[3] * scale / 100 - t;
            if (w > 0 && h > 0) {
                g.drawRect(x + l, y + t, w - 1, h - 1);
            }
        }
    }

    int getDrawMode() {
        return drawMode;
    }

    /** Draws a map tile as a filled w*h box at (x, y). */
    void drawCell(Graphics g, int tile, int x, int y, int flags, int w, int h) {
        g.setColor(colors[palette]);
        g.fillRect(x, y, w, h);
    }

    /** Draws a map tile (module) with its origin at (x, y) after the flag bits. */
    void drawTransformed(Graphics g, int tile, int x, int y, int flags) {
        if (moduleCount == 0) {
            return;
        }
        int m = fix(tile, moduleCount);
        place(box, 0, 0, u16(moduleOffset + m * 4), u16(moduleOffset + m * 4 + 2), flags);
        g.setColor(colors[palette]);
        g.fillRect(x + box[0], y + box[1], box[2] - box[0], box[3] - box[1]);
    }

    // ---------------------------------------------------------------- font

    /** map[c] = glyph frame for char c; a char without one draws as a space. */
    void setMapping(short[] map) {
        mapping = map;
    }

    int lineHeight() {
        return lineHeight;
    }

    int lineSpacing() {
        return lineSpacing;
    }

    private int glyph(char c) {
        int f = mapping != null && c < mapping.length ? mapping[c] : -1;
        return f < 0 || f >= frameCount ? -1 : f;
    }

    private int advance(char c) {
        int f = glyph(c);
        return f < 0 ? spaceWidth : getFrameWidth(f) + charSpacing;
    }

    /**
     * Breaks s into lines no wider than maxW, at spaces where it can and at every '\n'.
     * r[0] = line count; line i is the record at 1 + i * stride (stride 5 if
     * GameSettings.lineRecordsExtended, else 4) = {start index, end index, width in px, 0, 0}.
     * The end index is exclusive; a line broken at a space ends at it (the space is not counted).
     */
    short[] wrapText(String s, int maxW, boolean b) {
        int stride = stride();
        int len = s.length();
        short[] r = new short[1 + (len + 1) * stride];
        int n = 0, start = 0, w = 0, trimmed = 0, space = -1, spaceW = 0;
        for (int i = 0; i <= len; i++) {
            char c = i < len ? s.charAt(i) : '\n';
            if (c == '\n') {
                n = addLine(r, n, stride, start, i, trimmed);
                start = i + 1;
                w = trimmed = 0;
                space = -1;
                continue;
            }
            w += advance(c);
            if (c == ' ') {
                space = i;
                spaceW = trimmed;
                continue;
            }
            if (w > maxW && i > start) {
                if (space >= start) {
                    n = addLine(r, n, stride, start, space, spaceW);
                    start = space + 1;
                } else {
                    n = addLine(r, n, stride, start, i, trimmed);
                    start = i;
                }
                space = -1;
                w = 0;
                for (int j = start; j <= i; j++) {
                    w += advance(s.charAt(j));
                }
            }
            trimmed = w;
        }
        r[0] = (short) n;
        short[] lines = new short[1 + n * stride];
        System.arraycopy(r, 0, lines, 0, lines.length);
        return lines;
    }

    private static int addLine(short[] r, int n, int stride, int start, int end, int w) {
        int p = 1 + n * stride;
        r[p] = (short) start;
        r[p + 1] = (short) end;
        r[p + 2] = (short) w;
        return n + 1;
    }

    /** Ints per line record of wrapText. */
    private static int stride() {
        return GameSettings.lineRecordsExtended ? 5 : 4;
    }

    /** Width in px of line i of wrapText's records. */
    static int lineWidth(short[] r, int line) {
        return line < 0 || line >= r[0] ? 0 : r[1 + line * stride() + 2];
    }

    /** Measures s: measuredWidth = width in px of its widest line. */
    void measureText(String s, short[] unused) {
        measuredWidth = 0;
        for (int i = 0, w = 0; i < s.length(); i++) {
            w = s.charAt(i) == '\n' ? 0 : w + advance(s.charAt(i));
            measuredWidth = Math.max(measuredWidth, w);
        }
    }

    /** Draws s (lines split at '\n') at (x, y) by the MIDP Graphics anchor. */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, wrapText(s, Short.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
    }

    /**
     * Draws count lines (-1 = all) of wrapText's records r from line first, at (x, y) by the
     * MIDP Graphics anchor (vertical anchor for the block, horizontal for each line);
     * at most max chars (-1 = all).
     */
    void drawText(Graphics g, String s, short[] r, int x, int y, int first, int count, int anchor, int max) {
        int stride = stride();
        first = fix(first, r[0]);
        if (count < 0 || first + count > r[0]) {
            count = r[0] - first;
        }
        int h = count * lineHeight + (count - 1) * lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        for (int line = first; line < first + count; line++, y += lineHeight + lineSpacing) {
            int p = 1 + line * stride;
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= r[p + 2] / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= r[p + 2];
            }
            for (int i = r[p]; i < r[p + 1] && i < s.length() && max-- != 0; i++) {
                int f = glyph(s.charAt(i));
                if (f >= 0) {
                    paint(g, f, cx, y, 0, 100);
                }
                cx += advance(s.charAt(i));
            }
        }
    }

    // ---------------------------------------------------------------- data

    private static int fix(int i, int n) {
        return i < 0 || i >= n ? 0 : i;
    }

    private int u8(int p) {
        return data[p] & 0xFF;
    }

    private int s16(int p) {
        return GameCanvas.readShort(data, p);
    }

    private int u16(int p) {
        return s16(p) & 0xFFFF;
    }
}
