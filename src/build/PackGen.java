import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes every data pack the game loads, in its plainest working form (the art and sound are missing).
 * Run: java src/build/PackGen.java OUTDIR   -> OUTDIR/0 .. OUTDIR/128 (JAR resources "/0" .. "/128").
 *
 * Pack container (little-endian): u16 count, then count entries, each u32 length + bytes.
 * Sprite sheets use the Channel byte format (see Channel.java); a module draws as a plain box.
 * Packs: /0 sound table, /1 sheets, /2-/5 theme sheets, /6 sounds, /7 UI pages, /8 texts, /9 fonts,
 * /10+code level segments, /128 resource index.
 */
public class PackGen {

    // ------------------------------------------------------------------ byte helpers

    /** A little-endian byte buffer. */
    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { write(v); write(v >> 8); return this; }
        Buf u32(int v) { u16(v); return u16(v >> 16); }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    static String outDir;

    /** Writes a pack: u16 count, then per entry u32 length + bytes. */
    static void pack(String name, List<byte[]> entries) throws IOException {
        Buf b = new Buf().u16(entries.size());
        for (byte[] e : entries) {
            b.u32(e.length).bytes(e);
        }
        try (FileOutputStream out = new FileOutputStream(outDir + "/" + name)) {
            b.writeTo(out);
        }
    }

    static List<byte[]> list(byte[]... e) {
        return new ArrayList<>(List.of(e));
    }

    // ------------------------------------------------------------------ sprite sheets (Channel format)

    /** One frame part: module m at (x, y). */
    record Part(int m, int x, int y) {}

    /**
     * A sheet: modules {w,h}; frames as lists of parts (each frame also gets one collision box, the
     * box of its parts); anims as lists of frame ids (duration 1 or the id's bits 16+, no offset); font metrics or null.
     */
    static byte[] sheet(int drawMode, int[] colors, int[][] modules, List<List<Part>> frames,
                        List<int[]> anims, int[] font) {
        Buf b = new Buf().u8(drawMode).u8(colors.length);
        for (int c : colors) b.u32(c);
        b.u16(modules.length);
        for (int[] m : modules) b.u16(m[0]).u16(m[1]);
        b.u16(frames.size());
        for (List<Part> f : frames) {
            b.u8(f.size());
            int l = 9999, t = 9999, r = -9999, bo = -9999;
            for (Part p : f) {
                b.u16(p.m).u16(p.x).u16(p.y).u8(0);
                l = Math.min(l, p.x); t = Math.min(t, p.y);
                r = Math.max(r, p.x + modules[p.m][0]); bo = Math.max(bo, p.y + modules[p.m][1]);
            }
            b.u8(1).u16(l).u16(t).u16(r - l).u16(bo - t);
        }
        b.u16(anims.size());
        for (int[] a : anims) {
            b.u16(a.length);
            for (int f : a) b.u16(f & 0xFFFF).u8(Math.max(1, f >> 16)).u16(0).u16(0);
        }
        int[] fm = font != null ? font : new int[4];
        for (int v : fm) b.u8(v);
        return b.toByteArray();
    }

    /** Four palettes: the base colour and three variants (callers select palettes 0-3). */
    static int[] palettes(int rgb) {
        return new int[] {0xFF000000 | rgb, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF60FF};
    }

    static final int ANIMS = 150; // anim ids up to ~146 are used by the actor, 121 by the UI icons

    /**
     * A plain box sheet: every anim a has 2 steps showing frame a; frame a is one box of size
     * size(a), placed by anchor (0 = centred on the origin, 1 = bottom-centre, 2 = top-left).
     */
    static byte[] boxSheet(int rgb, int anchor, java.util.function.IntFunction<int[]> size) {
        List<int[]> mods = new ArrayList<>();
        List<List<Part>> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        for (int a = 0; a < ANIMS; a++) {
            int[] s = size.apply(a);
            int m = -1; // share one module per distinct size
            for (int i = 0; i < mods.size(); i++) if (mods.get(i)[0] == s[0] && mods.get(i)[1] == s[1]) m = i;
            if (m < 0) { m = mods.size(); mods.add(s); }
            int x = anchor == 2 ? 0 : -s[0] / 2, y = anchor == 0 ? -s[1] / 2 : anchor == 1 ? -s[1] : 0;
            frames.add(List.of(new Part(m, x, y)));
            anims.add(new int[] {a, a == 76 ? a | 30 << 16 : a}); // 76 the player's death: its last step holds 1.5 s, past the fade-out
        }
        return sheet(0, palettes(rgb), mods.toArray(new int[0][]), frames, anims, null);
    }

    /**
     * The ring sheet (/1 entry 6): anim a shows frame a, a 12x12 ring; frame 8 is the +10 ring (24x24). Frame 9 is a
     * spawn pattern (GameMap kind 6, p1 7-9; Sprite.spawnRingLayout makes a ring of each part): a row of five +10 rings
     * (spawnRingLayout skips the part after a +10 ring, so each has a second one).
     */
    static byte[] ringSheet() {
        List<List<Part>> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        for (int a = 0; a < ANIMS; a++) {
            List<Part> f = new ArrayList<>();
            for (int i = 0; i < (a == 9 ? 5 : 1); i++) {
                if (a == 8 || a == 9) f.add(new Part(1, i * 24 - 12, -12));
                if (a != 8) f.add(new Part(0, i * 24 - 6, -6));
            }
            frames.add(f);
            anims.add(new int[] {a, a});
        }
        return sheet(0, palettes(0xFFD700), new int[][] {{12, 12}, {24, 24}}, frames, anims, null);
    }

    static byte[] boxSheet(int rgb, int anchor, int w, int h) {
        return boxSheet(rgb, anchor, a -> new int[] {w, h});
    }

    /** Sizes of the UI icon sheet (/1 entry 34, GameScreen's sprite1) by anim id. */
    static int[] uiSize(int a) {
        switch (a) {
            case 0: return new int[] {150, 22};             // menu button (pages' 103 cells)
            case 1: return new int[] {156, 26};             // menu button, selected
            case 16: case 17: case 104: case 105: return new int[] {40, 14}; // list scroll arrows
            case 11: case 12: return new int[] {14, 14};    // stars
            case 13: return new int[] {200, 8};             // loading bar base
            case 14: return new int[] {20, 8};              // loading bar piece
            case 15: return new int[] {220, 150};           // dialog / text panel frame
            default: return new int[] {28, 28};             // icons, soft keys, level buttons
        }
    }

    // ------------------------------------------------------------------ fonts (/9)

    /** A 3x5 pixel font: char, then 5 rows of 3 bits. Lower case uses the upper-case glyphs. */
    static final String[] GLYPHS = {
        "0111101101101111", "1010110010010111", "2111001111100111", "3111001111001111", "4101101111001001",
        "5111100111001111", "6111100111101111", "7111001001001001", "8111101111101111", "9111101111001111",
        "A010101111101101", "B110101110101110", "C011100100100011", "D110101101101110", "E111100110100111",
        "F111100110100100", "G011100101101011", "H101101111101101", "I111010010010111", "J001001001101010",
        "K101101110101101", "L100100100100111", "M101111111101101", "N110101101101101", "O010101101101010",
        "P110101110100100", "Q010101101110011", "R110101110101101", "S011100010001110", "T111010010010010",
        "U101101101101111", "V101101101101010", "W101101111111101", "X101101010101101", "Y101101010010010",
        "Z111001010100111", ".000000000000010", ",000000000010100", ":000010000010000", "!010010010000010",
        "?110001010000010", "-000000111000000", "/001001010100100", "%101001010100101", "(001010010010001",
        ")100010010010100", "'010010000000000", "+000010111010000", "=000111000111000", "<001010100010001",
        ">100010001010100", "_000000000000111", "*000101010101000", "#101111101111101", "\"101101000000000"
    };

    /** Font sheet: module 0 is a 2x2 pixel; glyph frame g holds one part per lit pixel of GLYPHS[g]. */
    static byte[] fontSheet(int rgb) {
        List<List<Part>> frames = new ArrayList<>();
        for (String g : GLYPHS) {
            List<Part> parts = new ArrayList<>();
            for (int i = 0; i < 15; i++) if (g.charAt(1 + i) == '1') parts.add(new Part(0, i % 3 * 2, i / 3 * 2));
            frames.add(parts);
        }
        // lineHeight 12, lineSpacing 0, charSpacing 2, spaceWidth 5
        return sheet(0, palettes(rgb), new int[][] {{2, 2}}, frames, List.of(new int[] {0, 0}), new int[] {12, 0, 2, 5});
    }

    /** /9 entry 2: short[128] char code -> glyph frame (-1 = space). */
    static byte[] charMap() {
        Buf b = new Buf();
        for (int c = 0; c < 128; c++) {
            int g = -1;
            for (int i = 0; i < GLYPHS.length; i++) if (GLYPHS[i].charAt(0) == Character.toUpperCase((char) c)) g = i;
            b.u16(g);
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ sound (/0, /6)

    /** A 0.1 s silent WAV: RIFF PCM, 8 kHz, mono, 8-bit. */
    static byte[] silentWav() {
        int n = 800;
        Buf b = new Buf();
        b.bytes("RIFF".getBytes(StandardCharsets.US_ASCII)).u32(36 + n).bytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8);
        b.bytes("data".getBytes(StandardCharsets.US_ASCII)).u32(n);
        for (int i = 0; i < n; i++) b.u8(0x80);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ UI pages (/7)

    /** One UI page: cells appended in index order. Each cell = 8-byte header + a body by kind. */
    static final class Page {
        final Buf b = new Buf();
        int n;

        Buf head(int kind, int x, int y, int h4) {
            n++;
            return b.u8(kind).u16(0).u16(x).u16(y).u8(h4);
        }

        /** 100: filled rectangle (w, h, ARGB, visible). */
        Page rect(int x, int y, int w, int h, int argb, int vis) {
            head(100, x, y, 0).u16(w).u16(h).u8(argb >>> 24).u8(argb >> 16).u8(argb >> 8).u8(argb).u8(vis);
            return this;
        }

        /** 101: text id in box (w, h); align = v + 3*h (4 = centred); wrap 1 = multi-line. */
        Page text(int x, int y, int w, int h, int font, int pal, int align, int wrap, int id, int vis) {
            head(101, x, y, 0).u16(w).u16(h).u8(font).u8(pal).u8(align).u8(0).u8(wrap).u16(id).u16(0).u8(vis);
            return this;
        }

        Page label(int x, int y, int id) { return text(x, y, 0, 0, 0, 0, 4, 0, id, 1); }

        /** 102: anim of UI sheet id sheet (1 = icons) at (x, y). */
        Page sprite(int x, int y, int sheet, int anim, int vis) {
            head(102, x, y, 0).u8(sheet).u8(anim).u8(0).u8(vis);
            return this;
        }

        Page icon(int x, int y, int anim) { return sprite(x, y, 1, anim, 1); }

        Page hidden() { return sprite(0, 0, 1, -1, 0); }

        /**
         * 103: button id, value (text id / what the screen switches on), neighbour ids left,
         * right, up, down (-1 none); menu button look (anim 0, selected 1), palette 0.
         */
        Page button(int x, int y, int anim, int id, int value, int l, int r, int u, int d) {
            head(103, x, y, 0).u8(1).u8(anim).u8(anim == 0 ? 1 : anim).u8(0).u16(value).u8(0).u8(0).u8(id).u8(1)
                    .u8(l).u8(r).u8(u).u8(d).u16(0);
            return this;
        }

        /** A column of menu buttons, ids first.., linked up/down, from y0 every 30 px. */
        Page menu(int y0, int first, int... values) {
            for (int i = 0; i < values.length; i++) {
                int id = first + i;
                button(120, y0 + 30 * i, 0, id, values[i], -1, -1, i > 0 ? id - 1 : -1, i < values.length - 1 ? id + 1 : -1);
            }
            return this;
        }

        /** 104: slide group; open 1 starts a group (drawn up to the next 104 with open 0). */
        Page group(int x, int y, int w, int h, int open, int vis) {
            // offset, tick, direction 0 (from below), 4 steps, then shown for 20 more ticks
            head(104, x, y, 0).u16(w).u16(h).u8(open).u8(vis).u16(0).u16(0).u8(0).u8(4).u8(20);
            return this;
        }

        Page pad(int count) {
            while (n < count) hidden();
            return this;
        }

        Page bg(int argb) { return rect(0, 0, 240, 320, argb, 1); }

        byte[] bytes(int min) {
            if (n < min) throw new IllegalStateException("page has " + n + " cells, needs " + min);
            return b.toByteArray();
        }
    }

    /** Soft keys: the code ties the left one to key 12 (OK/play, anim 10) and the right one to key 13 (back, 9). */
    static final int BACK = 9, OK = 10, LEFT_KEY_X = 20, RIGHT_KEY_X = 220, KEY_Y = 304;

    /** The 18 pages; the comment on each names the screen and the cells the code reads or writes. */
    static List<byte[]> pages() {
        List<byte[]> p = new ArrayList<>();
        // 0: world/stage map. 1-7, 9-15, 17-23, 25-31 stage buttons (id = stage 0-27), world w at x + 240w
        // (the page slides sideways by 240); 32 world icon, 33 world name, 34/35 arrows, 37 star count,
        // 38-40 stars, 41 back, 42 play.
        Page m = new Page().rect(0, 0, 960, 320, 0xFF103060, 1);
        for (int w = 0; w < 4; w++) {
            for (int i = 0; i < 7; i++) {
                int id = w * 7 + i;
                int l = i > 0 ? id - 1 : w > 0 ? -99 : -1, r = i < 6 ? id + 1 : w < 3 ? 99 : -1;
                m.button(w * 240 + 30 + i * 30, i % 2 == 0 ? 150 : 190, 3, id, -1, l, r, -1, -1);
            }
            if (w < 3) m.hidden();
        }
        m.icon(120, 40, 97).text(0, 60, 240, 16, 0, 0, 4, 0, 53, 1).icon(LEFT_KEY_X, 170, 8).icon(RIGHT_KEY_X, 170, 7)
                .hidden().text(150, 240, 80, 16, 0, 0, 4, 0, -99, 1).icon(40, 250, 12).icon(60, 250, 12).icon(80, 250, 12)
                .icon(RIGHT_KEY_X, KEY_Y, 33).icon(LEFT_KEY_X, KEY_Y, OK);
        p.add(m.bytes(43));
        // 1: stage detail. 2 world name, 3 stage name, 4 badge, 5 icon, 6-8 carousel, 9/10 arrows,
        // 11 the name of the character in front (slot 0-2: texts 68, 66, 67); 12-29 three goal rows of 6 (star, label,
        // icon, time, time icon, extra); 30 back, 31 play.
        Page d = new Page().bg(0xFF203040).hidden().text(0, 20, 240, 16, 0, 0, 4, 0, 53, 1)
                .text(0, 40, 240, 16, 0, 0, 4, 0, 74, 1).text(0, 60, 240, 16, 0, 0, 4, 0, 69, 1).icon(120, 90, 2)
                .icon(60, 120, 2).icon(120, 120, 2).icon(180, 120, 2).icon(20, 120, 18).icon(220, 120, 19)
                .text(0, 145, 240, 16, 0, 0, 4, 0, 66, 1);
        for (int g = 0; g < 3; g++) {
            int y = 175 + g * 30;
            d.icon(30, y, 12).text(45, y - 8, 70, 16, 0, 0, 1, 0, 63, 1).icon(130, y, 22)
                    .text(150, y - 8, 50, 16, 0, 0, 1, 0, 273, 0).icon(210, y, 24).sprite(220, y, 1, 24, 0);
        }
        p.add(d.icon(RIGHT_KEY_X, KEY_Y, BACK).icon(LEFT_KEY_X, KEY_Y, OK).bytes(32));
        // 2: help menu. 1 dim layer (in game); buttons 103 controls, 113 guide; 5 back, 6 arrow.
        p.add(new Page().bg(0xFF204020).rect(0, 0, 240, 320, 0x80000000, 0).label(120, 30, 6).menu(120, 0, 103, 113)
                .icon(RIGHT_KEY_X, KEY_Y, BACK).icon(LEFT_KEY_X, KEY_Y, 19).bytes(7));
        // 3: controls. 1 dim layer; 4 text (ids 104-112, 271), 5 page count; 6/7 prev/next, 8 back.
        p.add(new Page().bg(0xFF204020).rect(0, 0, 240, 320, 0x80000000, 0).label(120, 30, 6).hidden()
                .text(10, 60, 220, 200, 0, 0, 1, 1, 104, 1).text(0, 270, 240, 16, 0, 0, 4, 0, -99, 1)
                .icon(LEFT_KEY_X, 270, 18).icon(RIGHT_KEY_X, 270, 19).icon(RIGHT_KEY_X, KEY_Y, BACK).bytes(9));
        // 4: guide/gallery. 1 dim layer; 4 page count; 5/6/7 prev/next/back; 8 picture; 9, 10 texts.
        p.add(new Page().bg(0xFF204020).rect(0, 0, 240, 320, 0x80000000, 0).label(120, 30, 6).hidden()
                .text(0, 270, 240, 16, 0, 0, 4, 0, -99, 1).icon(LEFT_KEY_X, 270, 18).icon(RIGHT_KEY_X, 270, 19)
                .icon(RIGHT_KEY_X, KEY_Y, BACK).icon(120, 90, 2).text(10, 130, 220, 20, 0, 1, 4, 0, 114, 1)
                .text(10, 160, 220, 100, 0, 0, 1, 1, 114, 1).bytes(11));
        // 5: yes/no dialog. 2 icon, 3 question (label -83), 4 no, 5 yes.
        p.add(new Page().rect(0, 0, 240, 320, 0xA0000000, 1).icon(120, 160, 15).icon(120, 110, 34)
                .text(20, 130, 200, 80, 0, 0, 4, 1, -83, 1).icon(LEFT_KEY_X, KEY_Y, OK).icon(RIGHT_KEY_X, KEY_Y, BACK)
                .label(50, KEY_Y, 12).label(190, KEY_Y, 13).bytes(6));
        // 6: about. 3 version text (label -99, scrolls by field 13); 4-6 icons.
        p.add(new Page().bg(0xFF303030).label(120, 30, 7).hidden().text(10, 60, 220, 200, 0, 0, 1, 1, -99, 1)
                .icon(RIGHT_KEY_X, KEY_Y, BACK).icon(LEFT_KEY_X, KEY_Y, 19).icon(120, KEY_Y, 18).bytes(7));
        // 7: options. 1 dim layer (in game); buttons 3-6: id 0 support (50), 1 sound (-98), 2 music (-97),
        // 3 reset (32); 7 select icon, 8 back.
        p.add(new Page().bg(0xFF402020).rect(0, 0, 240, 320, 0x80000000, 0).label(120, 30, 5).menu(100, 0, 50, -98, -97, 32)
                .icon(LEFT_KEY_X, KEY_Y, OK).icon(RIGHT_KEY_X, KEY_Y, BACK).bytes(9));
        // 8: pause. 2-19 goal rows (as page 1); buttons 20-25: 38 resume, 22 restart, 39 retry,
        // 26 options, 27 help, 31 quit; 26 icon.
        Page pz = new Page().rect(0, 0, 240, 320, 0x80000000, 1).label(120, 20, 8);
        for (int g = 0; g < 3; g++) {
            int y = 45 + g * 22;
            pz.icon(30, y, 12).text(45, y - 8, 70, 16, 0, 0, 1, 0, 63, 1).icon(130, y, 22)
                    .text(150, y - 8, 50, 16, 0, 0, 1, 0, 273, 0).icon(210, y, 24).sprite(220, y, 1, 24, 0);
        }
        p.add(pz.menu(140, 0, 38, 22, 39, 26, 27, 31).icon(RIGHT_KEY_X, KEY_Y, BACK).bytes(27));
        // 9: loading. 2-4 hint texts; 5 hint position; 6 bar base; 7 percent (label -98); 8-17 bar pieces.
        Page ld = new Page().bg(0xFF000000).label(120, 40, 9).text(10, 80, 220, 100, 0, 0, 1, 1, -1, 1)
                .text(10, 190, 220, 20, 0, 1, 4, 0, -1, 1).text(10, 210, 220, 20, 0, 0, 4, 0, -1, 1).icon(120, 150, 2)
                .icon(120, 260, 13).text(0, 280, 240, 16, 0, 0, 4, 0, -98, 1);
        for (int i = 0; i < 10; i++) ld.sprite(30 + i * 20, 260, 1, 14, 0);
        p.add(ld.bytes(18));
        // 10: in-game HUD. texts 1 score (-80), 3 time (-82), 4 (-79), 6 rings (-78), 8 acts (-75),
        // 12 timer (-76), 22 score (-81); 2 ring icon; 9-16 token group (9 opener, 13-15 tokens, 16 closer);
        // 17-21 progress bar (21 marker); 23 blink icon; 25 pause key; 26-28 bonus slots; 29, 30 icons.
        p.add(new Page().hidden().text(4, 4, 80, 12, 0, 0, 0, 0, -80, 1).icon(14, 30, 36)
                .text(30, 24, 60, 12, 0, 0, 0, 0, -82, 1).text(160, 4, 76, 12, 0, 0, 6, 0, -79, 1).hidden()
                .text(30, 40, 60, 12, 0, 0, 0, 0, -78, 1).hidden().text(0, 60, 240, 12, 0, 0, 4, 0, -75, 0)
                .group(0, 70, 240, 60, 1, 0).hidden().sprite(100, 100, 1, 60, 0).text(120, 92, 60, 12, 0, 0, 0, 0, -76, 0)
                .sprite(90, 120, 1, 72, 0).sprite(120, 120, 1, 72, 0).sprite(150, 120, 1, 72, 0).group(0, 0, 0, 0, 0, 0)
                .sprite(20, 312, 1, 14, 1).sprite(120, 312, 1, 13, 1).hidden().hidden().sprite(20, 312, 1, 11, 1)
                .text(20, 290, 200, 12, 0, 0, 4, 0, -81, 1).sprite(120, 160, 1, 20, 0).hidden()
                .icon(RIGHT_KEY_X, KEY_Y, 25).sprite(200, 60, 1, 40, 0).sprite(170, 60, 1, 40, 0)
                .sprite(230, 60, 1, 40, 0).sprite(120, 60, 1, 41, 0).sprite(120, 100, 1, 42, 0).bytes(31));
        // 11: results. 2 left key, 3 right key (next); 5 title (ids 247/58); 6 stage (-93); 7 picture; slots i = 0..2 at
        // 8+8i: opener, star, goal text, icon, time text, 13 marker, 14 icon, closer;
        // 33/36/39/42 rings, kills, score, time values with labels before them.
        Page rs = new Page().bg(0xFF102040).hidden().icon(LEFT_KEY_X, KEY_Y, 91).icon(RIGHT_KEY_X, KEY_Y, OK).hidden()
                .text(0, 16, 240, 16, 0, 0, 4, 0, 247, 1).text(0, 34, 240, 16, 0, 0, 4, 0, -93, 1).icon(120, 70, 2);
        for (int s = 0; s < 3; s++) { // slot cells start hidden; the screen shows them one by one
            int y = 105 + s * 24;
            rs.group(0, y - 12, 240, 24, 1, 0).sprite(30, y, 1, 12, 0).text(45, y - 8, 70, 16, 0, 0, 1, 0, -99 + s, 0)
                    .sprite(130, y, 1, 22, 0).text(150, y - 8, 50, 16, 0, 0, 1, 0, -96 + s, 0).sprite(170, y, 1, 24, 0)
                    .sprite(210, y, 1, 24, 0).group(0, 0, 0, 0, 0, 0);
        }
        int[] names = {30, 34, 35, 36}, values = {-80, -78, -81, -82};
        for (int r = 0; r < 4; r++) { // 32+3r label, 33+3r value
            int y = 190 + r * 20;
            rs.label(60, y, names[r]).text(120, y - 8, 100, 16, 0, 0, 7, 0, values[r], 1).hidden();
        }
        p.add(rs.bytes(43));
        // 12: story popup. 1 bubble icon, 2 story text, 3/4 portraits, 5 next key; 6, 7 hidden
        // (drawCell reads page 12 cell 7 as its self-timed cell).
        p.add(new Page().rect(0, 0, 240, 320, 0xA0000000, 1).icon(120, 200, 20).text(20, 170, 200, 100, 0, 0, 4, 1, 155, 1)
                .icon(40, 100, 2).icon(200, 100, 2).icon(LEFT_KEY_X, KEY_Y, 68).pad(8).bytes(8));
        // 13: main menu. buttons 1-5: 23 more games, 26 options, 27 help, 29 about, 31 quit;
        // 6 logo; 7 hidden each frame; 8 back-to-map key.
        p.add(new Page().bg(0xFF102040).menu(110, 0, 23, 26, 27, 29, 31).sprite(120, 50, 2, 0, 1).hidden()
                .icon(RIGHT_KEY_X, KEY_Y, BACK).bytes(9));
        // 14: sound prompt / resume prompt. 1 question (254); 2 yes key, 3/5 labels, 4 no key.
        p.add(new Page().bg(0xFF000000).text(20, 100, 200, 80, 0, 0, 4, 1, 254, 1).icon(LEFT_KEY_X, KEY_Y, OK)
                .label(60, KEY_Y, 12).icon(RIGHT_KEY_X, KEY_Y, 66).label(180, KEY_Y, 13).bytes(5));
        // 15: closing text (after the last stage). 1 text; 11 back key.
        p.add(new Page().rect(0, 0, 240, 320, 0xA0000000, 1).text(20, 100, 200, 120, 0, 0, 4, 1, 48, 1).pad(11)
                .icon(RIGHT_KEY_X, KEY_Y, BACK).bytes(12));
        // 16: locked-world message. 1 message box (label -98, font from field 7); 2, 3 icons;
        // 4 next world name; 5 message (-97); 6, 7 icons; 8 world icon.
        p.add(new Page().rect(0, 0, 240, 320, 0xA0000000, 1).text(20, 110, 200, 100, 0, 0, 4, 1, -98, 1)
                .icon(60, 90, 11).icon(180, 90, 11).text(0, 60, 240, 16, 0, 0, 4, 0, 54, 0)
                .text(20, 130, 200, 80, 0, 0, 4, 1, -97, 0).hidden().icon(120, 230, 12).icon(120, 260, 3).bytes(9));
        // 17: title. 1 "press a key" (blinks); 2/3 the promotions menu's key + label (23, as the main menu's button),
        // 4/5 its resume key + label (two lines); 6 logo.
        p.add(new Page().bg(0xFF000040).text(0, 220, 240, 16, 0, 0, 4, 0, 1, 1).icon(LEFT_KEY_X, KEY_Y, 99)
                .label(80, KEY_Y, 23).icon(RIGHT_KEY_X, KEY_Y, 100).text(120, 290, 84, 28, 0, 0, 4, 1, 2, 1)
                .sprite(120, 100, 2, 0, 1).bytes(6));
        return p;
    }

    // ------------------------------------------------------------------ texts (/8)

    /** Text ids the screens show; ids not listed are empty. */
    static String[] texts() {
        String[] t = new String[274];
        java.util.Arrays.fill(t, "");
        Object[] known = {
            1, "PRESS ANY KEY", 2, "Resume more games", 3, "New game", 5, "Options", 6, "Help", 7, "About", 8, "Paused",
            9, "Loading", 12, "Yes", 13, "No", 14, "Music", 15, "Sound", 16, "on", 17, "off",
            21, "Quit the game?", 22, "Stage map", 23, "More games", 26, "Options", 27, "Help", 29, "About",
            30, "Rings", 31, "Quit", 32, "Reset progress", 33, "Erase all progress?", 34, "Enemies", 35, "Distance",
            36, "Time", 38, "Resume", 39, "Retry", 41, "Leave the stage for the stage map?",
            43, "Version %s0\nA platform game.\nArt and sound are placeholders.",
            48, "All stages cleared.\nThanks for playing!", 49, "Restart the stage from its start?",
            50, "Support", 53, "World 1", 54, "World 2", 55, "World 3", 56, "World 4", 58, "Stage clear",
            60, "Rings", 61, "Distance", 62, "Enemies", 63, "All rings", 64, "No hits", 66, "Tobrin",
            67, "Velka", 68, "Arnip", 69, "Normal stage", 70, "Coin stage", 72, "Timed stage",
            73, "Special stage", 103, "Controls", 113, "Guide", 247, "Stage failed", 249, "Open the support page?",
            251, "No hits", 252, "Escape", 254, "Enable sound?", 255, "Stage", 258, "World unlocked!",
            259, "Go on to the next world.", 261, "Collect", 262, "Beat the boss ", 263, " and collect",
            264, " stars to open this world.", 268, "Act", 271, "5 or fire: jump. 4/6: run. 2: roll.",
            272, " m", 273, "s"
        };
        for (int i = 0; i < known.length; i += 2) t[(Integer) known[i]] = (String) known[i + 1];
        for (int s = 0; s < 28; s++) t[74 + s] = "Stage " + (s / 7 + 1) + "-" + (s % 7 + 1);
        String[] keys = {"Left: 4", "Right: 6", "Jump: 5 or fire", "Roll: 8", "Pause: soft key",
                "Look up: 2", "Spin dash: hold 8, then 5", "Back: soft key", "Select: 5 or soft key"};
        for (int i = 0; i < 9; i++) t[104 + i] = "Controls\n" + keys[i];
        for (int i = 114; i <= 126; i++) t[i] = "Guide page " + (i - 113);
        for (int i = 265; i <= 267; i++) t[i] = "Guide page " + (i - 251);
        for (int i = 155; i <= 246; i++) t[i] = "Story " + (i - 154) + ": our hero runs on.";
        return t;
    }

    static byte[] textTable() {
        String[] t = texts();
        Buf b = new Buf().u16(t.length);
        for (String s : t) {
            byte[] e = s.getBytes(StandardCharsets.UTF_8);
            b.u16(e.length).bytes(e);
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ level segments (/10 + code)

    /** Segment codes of GameScreen's stageSegments (28 stages) and code 47 (the extra segment). */
    static final int[] CODES = {0, 1, 8, 9, 11, 12, 13, 15, 16, 17, 19, 20, 22, 24, 25, 26, 27, 28, 29, 30, 31, 34,
            35, 36, 37, 38, 42, 43, 46, 47, 49, 51, 52, 53, 54, 55, 56, 57, 58, 60, 62, 64, 65, 67, 68, 69, 70, 71,
            72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97,
            98, 100, 101, 102, 104, 105, 106, 108, 109, 111, 112, 113, 115, 116};

    /**
     * Segments holding the stage's end (kind 102, action 3): 69 ends the stages (GameScreen looks for
     * the goal there); the stages without a 69 are timed and end when their time runs out.
     * No enemy in 0 and 43: the special stages (all 43) load no enemy sheet (/1 entry 4).
     */
    static final java.util.Set<Integer> GOALS = java.util.Set.of(69);

    static final int W = 128, H = 32, GROUND = 28; // tiles (10 px): 1280 x 320 px, ground rows 28-31

    static Buf record(Buf b, int... v) {
        b.u8(v.length);
        for (int x : v) b.u16(x);
        return b;
    }

    /**
     * A flat segment: e0 size, e1 tiles (0 = tileset tile 0, 0xFF none), e2 transforms, e3 collision
     * (0 solid, 0xFF empty), e4 objects, e5 cinematics (none). Objects: [kind, id, x, y, layer, params..].
     */
    static List<byte[]> segment(int code) {
        byte[] tiles = new byte[W * H], flags = new byte[W * H], coll = new byte[W * H];
        for (int i = 0; i < W * H; i++) {
            boolean ground = i / W >= GROUND;
            tiles[i] = (byte) (ground ? 0 : 0xFF);
            coll[i] = (byte) (ground ? 0 : 0xFF);
        }
        if (code == 24) for (int c = 2; c < 5; c++) { // a hazard (0x01) in the ground's top row, x 20-50 (stage 4): no tile
            coll[GROUND * W + c] = 1;
            tiles[GROUND * W + c] = (byte) 0xFF;
        }
        Buf o = new Buf();
        if (code == 0) record(o, 0, 1, 40, 270, 1);                            // kind 0: the player start
        for (int p = 0; p < 4; p++) {
            // kind 9: a time pickup (p1 8, +6 s; the code makes it only in timed stages, here not the special ones' 43),
            // one per segmentListIndex 0-3 (p3)
            if (code != 43) record(o, 9, 40 + p, 100, 265, 1, 0, 8, 6000, p);
            // kind 6: two spawn patterns 9 (five +10 rings each, see ringSheet), per segmentListIndex 0-2 (p3)
            if (p < 3) for (int r = 0; r < 2; r++) record(o, 6, 10 + 2 * p + r, 80 + 120 * r, 260, 1, 0, 9, 0, p, 0);
        }
        // kind 4: seven standing enemies, 130 px apart (none in 0 and 43)
        for (int e = 0; e < 7 && code != 0 && code != 43; e++) record(o, 4, 20 + e, 360 + 130 * e, 280, 1, 1, 0, 0, 0);
        if (GOALS.contains(code)) record(o, 102, 30, W * 10 - 50, 200, 1, 20, 80, 3, -1, -1, -1, -1, -1, -1); // goal box
        return list(new Buf().u16(W).u16(H).toByteArray(), tiles, flags, coll, o.toByteArray(), new byte[1]);
    }

    // ------------------------------------------------------------------ main

    public static void main(String[] args) throws IOException {
        outDir = args.length > 0 ? args[0] : ".";
        new java.io.File(outDir).mkdirs();
        // /128: the resource index the base opens at boot (entries 0 and 1 are read, unused).
        pack("128", list(new byte[0], new byte[0]));
        // /0: the sound table (one entry per sound id; unused by callers).
        List<byte[]> table = new ArrayList<>();
        for (int i = 0; i < 30; i++) table.add(new byte[] {(byte) i});
        pack("0", table);
        // /6: the 30 sounds, each a short silent WAV.
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 30; i++) sounds.add(silentWav());
        pack("6", sounds);
        // /1: the 43 sheets (sprites[]): 0/10/42 player 20x30 and 4 enemy 20x20 standing on their origin;
        // 34 UI icons (sprite1, sizes by uiSize); 35 logo; 41 splash; 22 countdown; others 16x16 boxes.
        List<byte[]> sheets = new ArrayList<>();
        for (int s = 0; s < 43; s++) {
            int rgb = 0x40 + s * 0x050B13 & 0xFFFFFF | 0x808080;
            sheets.add(s == 0 || s == 10 || s == 42 ? boxSheet(0x4060FF, 1, 20, 30)
                    : s == 4 ? boxSheet(0xFF4040, 1, 20, 20)
                    : s == 6 ? ringSheet()
                    : s == 34 ? boxSheet(0xE0E0E0, 0, PackGen::uiSize)
                    : s == 35 ? boxSheet(0x40C0FF, 0, 160, 60)
                    : s == 41 ? boxSheet(0xFFFFFF, 0, 200, 100)
                    : s == 22 ? boxSheet(0xFFFFFF, 0, 40, 40)
                    : boxSheet(rgb, 0, 16, 16));
        }
        pack("1", sheets);
        // /2-/5 (Config.scale 2 + theme 0-3): entry 0 background, entry 1 tileset (tile 0 = a 10x10 box; Channel
        // clamps other tile ids). GameScreen.drawHud draws the background first in every frame, twice side by side
        // (its frame width apart), left edge at the scroll and centred on the view's middle: so it is the view's width
        // and, with a margin, more than its height (240x400), and opaque, as 200 strips of 240x2 (a box's outline).
        int[] themes = {0x30A030, 0xC0A060, 0x6060C0, 0xA04040};
        List<Part> strips = new ArrayList<>();
        for (int y = -200; y < 200; y += 2) strips.add(new Part(0, 0, y));
        for (int th = 0; th < 4; th++) {
            byte[] bg = sheet(0, palettes(themes[th] / 2 & 0x7F7F7F), new int[][] {{240, 2}},
                    List.of(strips), List.of(new int[] {0, 0}), null);
            byte[] tiles = sheet(0, palettes(themes[th]), new int[][] {{10, 10}},
                    List.of(List.of(new Part(0, 0, 0))), List.of(new int[] {0, 0}), null);
            pack(String.valueOf(2 + th), list(bg, tiles));
        }
        // /7: the 18 UI pages.
        pack("7", pages());
        // /8: the text table (entry 0).
        pack("8", list(textTable()));
        // /9: font sheets 0 (white) and 1 (yellow), entry 2 the char map shared by both.
        pack("9", list(fontSheet(0xFFFFFF), fontSheet(0xFFFF80), charMap()));
        // /10+code: one flat segment per segment code.
        for (int c : CODES) pack(String.valueOf(10 + c), segment(c));
    }
}
