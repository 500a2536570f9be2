/*
 * Runs the game's per-frame loop on top of Display2. Each update() turns key events into masks of
 * held and newly pressed keys, fires numbered events through dispatchEvent, and applies a queued
 * state change after the frame's events. The state change sets dirty, so the next frame fires
 * event 0 and restarts the tick counters. Level loading is spread over frames by runPhaseAction,
 * and resetLevel clears static sprite, sound and entity state. Per-stage bits in stageFlagBits
 * decide which sprites are kept, the camera mode and how a level ends.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class Game extends Display2 implements Config {
    private static int[] goalsMet;
    public static boolean[][] completedRows;
    /**
     * State that was active before the last transition.
     */
    private static int previousState;
    public static int state;
    /**
     * Target of a queued transition; -1 when nothing is queued.
     */
    private static int nextState;
    private static boolean hasPendingMode;
    private static boolean dirty;
    /**
     * Frames since the last transition; dirty resets it to 0.
     */
    public static int elapsedTicks;
    private static int elapsedTime;
    static int cameraWidth;
    static int cameraHeight;
    static int cameraX2;
    static int cameraY;
    public static int cameraLimit;
    public static int auxCounter;
    public static int cameraMinX;
    static Entity session;
    /**
     * Left, top, right and bottom in the same fixed-point units as player positions, which are
     * shifted right by 8 to get pixels.
     */
    static int[] boundsFixed = new int[4];
    /**
     * Set to -1 once the exit sequence has started, and back to 0 on requesting mode 15 or on
     * resetLevel.
     */
    static int deathTimer;
    public static int stage = 0;
    public static boolean bonusEnabled = false;
    private static int slotIndex = 0;
    public static Sound[] maps;
    private static int lastInputTime = 0;
    public static Profiler currentLink = null;
    /**
     * While true, update() runs a modal branch that waits for a confirming key and draws dialogPage
     * instead of dispatching event 1.
     */
    private static boolean dialogOpen = false;
    private static boolean dialogClosed = false;
    private static int dialogAnswer;
    private static int dialogKind;
    private static int dialogPage = 5;
    public static int scoreA;
    public static int scoreB;
    /**
     * Sound started through startIfMusicOn ten ticks after showTick; -1 means none.
     */
    private static int pendingSoundId;
    /**
     * Selects which loading step runPhaseAction performs (0 to 11).
     */
    private static int loadStep;
    private static int segmentIndex;
    private byte[] segmentScripts = null;
    static boolean levelLoaded;
    private static int[] valueTable;
    public static long stageClock;
    static boolean stageMenuOpen;
    static boolean closing;
    private static int barHeight;
    public static int hudOffset;
    public static int frameOffset;
    public static int[] stageValues;
    private static int[] slotValues;
    private static int[] rowValues;
    private static boolean inputLocked;
    private static boolean optionEnabled;
    private boolean initialized;
    static boolean timedStage;
    static boolean exitWalking;
    private static boolean levelPaused;
    /**
     * Per page, rows of shorts whose column 0 holds the entry type (100 to 104); the other
     * columns are read according to that type.
     */
    private static short[][][] pageCells;
    private static int[] levelRows;
    private static boolean dirtyLayout;
    public static Sprite[] sprites;
    public static Sprite[] screenSprites;
    private static Sprite mainFont;
    private static boolean active2;
    private static byte[] segmentObjects;
    public static void setViewLimit(int limit) {
        cameraLimit = limit;
    }
    private static int[] stageFlagBits;
    private static byte[] segmentSize;
    private static byte[] segmentTransforms;
    public static boolean allyMode;
    public static boolean cameraFast;
    public static boolean cameraBoost;
    public static boolean cameraFollowing;
    public static boolean cameraReached;
    public static boolean verticalFollow;
    public static boolean levelReady;
    /**
     * Horizontal pixels still to ease out after the camera catches up; never left negative.
     */
    private static int cameraSlide;
    public static int cameraLagFrames;
    public static int cameraOffsetY;
    public static int cameraMarginX;
    private static int lastTargetY;
    /**
     * keyMask collects bits from key events, heldKeys is its snapshot at the start of the frame,
     * pendingKeyCode holds bits newly down this frame, and releasedKeys holds releases that came
     * before any frame saw the press.
     */
    private static int heldKeys;
    private static int pendingKeyCode;
    private static int keyMask;
    private static int releasedKeys;
    /**
     * Index 0 is never filled; endStage writes three distinct values from 1 to 8 into
     * indices 1 to 3.
     */
    public static int[] cameraPath;
    public static int cameraMode;
    public static int cameraPhase;
    public static int barStep;
    private static int showTick;

    // Value of the visible type-103 entry on the page's selected row, or -1.
    private static int findEntryValue(int page) {
        // Column 12 is matched against levelRows, column 13 is the on flag that setFlag
        // writes for type 103, and column 9 is returned. The first match wins.
        for (int i = 0; i < pageCells[page].length; i++) {
            if (pageCells[page][i][0] == 103 && pageCells[page][i][12] == levelRows[page]
                    && pageCells[page][i][13] == 1) {
                return pageCells[page][i][9];
            }
        }
        return -1;
    }

    private static boolean isRowSelected(int page, int row) {
        // In the modal branch, only a row of dialogPage can count as selected.
        if (dialogOpen) {
            if (page == dialogPage && levelRows[page] == row) {
                return true;
            }
            return false;
        }
        if (levelRows[page] == row) {
            return true;
        }
        return false;
    }

    // Writes the on/off flag into the column that belongs to the entry's type.
    static void setFlag(int page, int index, boolean value) {
        // Types 102 and 104 share column 8. For any other type the column stays 0, so the flag is
        // written into the type field itself.
        int column = 0;
        if (pageCells[page][index][0] == 100) {
            column = 11;
        } else if (pageCells[page][index][0] == 101) {
            column = 14;
        } else if (pageCells[page][index][0] == 102) {
            column = 8;
        } else if (pageCells[page][index][0] == 103) {
            column = 13;
        } else if (pageCells[page][index][0] == 104) {
            column = 8;
        }
        pageCells[page][index][column] = (short) (value ? 1 : 0);
    }

    // Index of the type-103 entry whose key equals the given column's value; falls back to index.
    private static int findMatchingRow(int page, int index, int column) {
        // Example: if the given column holds 5, the result is the first type-103 row whose column
        // 12 is 5. With no match, index is returned, so the caller keeps the entry it started
        // from.
        short key = pageCells[page][index][column];
        for (int i = 0; i < pageCells[page].length; i++) {
            if (pageCells[page][i][0] == 103 && key == pageCells[page][i][12]) {
                return i;
            }
        }
        return index;
    }

    Game(Object midlet, Object canvas) {
        super(midlet, canvas);
        Display2.registerKeyMap(Canvas.KEY_NUM2, 8);
        Display2.registerKeyMap(Canvas.KEY_NUM4, 10);
        Display2.registerKeyMap(Canvas.KEY_NUM6, 12);
        Display2.registerKeyMap(Canvas.KEY_NUM8, 14);
        Display2.registerKeyMap(Canvas.KEY_NUM5, 11);
        Display.getDisplay(GloftSONJ.instance);
        // Starting with dirty true makes the first update() fire event 0 in state 1.
        previousState = -1;
        nextState = -1;
        hasPendingMode = false;
        dirty = true;
        elapsedTicks = 0;
        elapsedTime = 0;
        state = 1;
        Display2.layerCount = 0;
        (Display2.layerTable = new int[20][])[13] = new int[7];
        Display2.initLayer(13);
        Display2.layerTable[18] = new int[10];
        Display2.initLayer(18);
        Display2.layerTable[16] = new int[3];
        Display2.initLayer(16);
        Display2.layerTable[14] = new int[1];
        Display2.initLayer(14);
    }

    final void update() {
        // Keys down now but not at the previous snapshot. Example: heldKeys 0b0100 and keyMask
        // 0b0110 give 0b0010.
        pendingKeyCode = ~heldKeys & keyMask;
        heldKeys = keyMask;
        // In state 10 the pending count drops by one per frame and stops at 0.
        if (state == 10) {
            if (PlayerEntity.pendingCount > 0) {
                PlayerEntity.pendingCount--;
            }
        }
        // The test is for equality, so it fires only on the tenth tick after showNotify set
        // showTick. It is skipped in states 9 and 10. If the start throws, pendingSoundId is
        // kept.
        if (pendingSoundId != -1 && elapsedTicks - showTick == 10) {
            if (state != 9 && state != 10) {
                try {
                    if (pendingSoundId >= 0) {
                        startIfMusicOn(pendingSoundId);
                        pendingSoundId = -1;
                    }
                } catch (Exception e1) {}
            }
            showTick = 0;
        }
        // Runs once after each transition: it restarts the counters before event 0 so the new
        // state starts at tick 0.
        if (dirty) {
            dirty = false;
            elapsedTicks = 0;
            elapsedTime = 0;
            pendingSoundId = -1;
            dispatchEvent(0);
        }
        // Profiler tables are made lazily with 13 slots each.
        if (currentLink == null) {
            currentLink = new Profiler();
            Profiler.startTimes = new long[13];
            Profiler.elapsedTimes = new long[13];
            Profiler.callCounts = new int[13];
        }
        if (dialogOpen) {
            // 49184 is the mapKeyCode bits 32 + 16384 + 32768 (KEY_NUM5 and codes 5 and 6), and
            // 65536 is code 7. With dialogKind 1 they give two answers, starting sound 29 or 28 and
            // setting dialogAnswer to 1 or 0. Otherwise only the first set closes the modal branch.
            if (dialogKind == 1) {
                if (isKeyHeld(49184, false)) {
                    startSound(29);
                    dialogAnswer = 1;
                    dialogOpen = false;
                    dialogClosed = true;
                } else if (isKeyHeld(65536, false)) {
                    startSound(28);
                    dialogAnswer = 0;
                    dialogOpen = false;
                    dialogClosed = true;
                }
            } else if (isKeyHeld(49184, false)) {
                dialogOpen = false;
                dialogClosed = true;
            }
            dispatchEvent(2);
            // Once the modal branch closes, key state is cleared before event 1 so the confirming
            // key is not seen again as a fresh press.
            if (dialogOpen) {
                drawPage(dialogPage);
            } else {
                heldKeys = 0;
                pendingKeyCode = 0;
                keyMask = 0;
                dispatchEvent(1);
            }
        } else {
            dispatchEvent(1);
            dispatchEvent(2);
        }
        // The transition is applied only after this frame's events. Event 3 runs while state still
        // holds the old value.
        if (hasPendingMode) {
            dispatchEvent(3);
            hasPendingMode = false;
            dirty = true;
            previousState = state;
            state = nextState;
            nextState = -1;
        }
        elapsedTicks++;
        elapsedTime += Display2.currentTime;
        // Any new press restarts the backlight timer.
        if (pendingKeyCode != 0) {
            lastInputTime = Display2.clockMillis;
        }
        // After five seconds without input the backlight is set to full again, to keep it on.
        if (Display2.clockMillis - lastInputTime > 5000) {
            DeviceControl.setLights(0, 100);
            // Because lastInputTime is zeroed, the check stays true and setLights is called every
            // frame until the next key press.
            lastInputTime = 0;
        }
        // A tap that was released before a frame saw it stays in keyMask for one frame. That frame
        // clears every bit, so the tap counts as pressed exactly once.
        if (releasedKeys != 0) {
            releasedKeys = 0;
            keyMask = 0;
        }
    }

    private static void initSpriteTable() {
        if (sprites == null) {
            // 43 empty Sprite objects are made once. Later code may replace a slot with a loaded
            // layer or set it to null.
            sprites = new Sprite[43];
            int i = 0;
            while (i < sprites.length) {
                sprites[i] = new Sprite();
                i++;
            }
        }
    }

    private static void resetState() {
        Entity.resetStatics();
        PlayerEntity.resetState();
        releaseLevel();
        scoreA = 0;
        scoreB = 0;
        stageMenuOpen = false;
    }

    private static void loadMainSprite() {
        if (mainFont == null) mainFont = loadLayer(36, 1, true, true);
    }

    // Loads one HUD sprite per call; returns true once the first four are in.
    private static boolean loadHudSprites() {
        // Each call loads at most one of slots 37 to 39 and returns false. The fourth call loads
        // 40 and 33 together and returns true, which matches the four calls made by phases 5 to 8.
        if (sprites[37] == null) {
            sprites[37] = loadLayer(37, 1, false, false);
            return false;
        }
        if (sprites[38] == null) {
            sprites[38] = loadLayer(38, 1, false, false);
            return false;
        }
        if (sprites[39] == null) {
            sprites[39] = loadLayer(39, 1, false, false);
            return false;
        }
        if (sprites[40] == null) {
            sprites[40] = loadLayer(40, 1, false, false);
        }
        if (sprites[33] == null) {
            sprites[33] = loadLayer(33, 1, false, false);
        }
        return true;
    }

    private static void releaseSprites() {
        // HUD slots are always freed. Slot 10 is kept only for stages with 0x40000, slot 42 only
        // with 0x200000, and slot 0 is freed when either bit is set.
        if (sprites[37] != null) sprites[37].release();
        sprites[37] = null;
        if (sprites[38] != null) sprites[38].release();
        sprites[38] = null;
        if (sprites[39] != null) sprites[39].release();
        sprites[39] = null;
        if (sprites[40] != null) sprites[40].release();
        sprites[40] = null;
        if (sprites[33] != null) sprites[33].release();
        sprites[33] = null;
        if (!hasFlag40000(stage)) {
            if (sprites[10] != null) sprites[10].release();
            sprites[10] = null;
        }
        if (!hasFlag200000(stage)) {
            if (sprites[42] != null) sprites[42].release();
            sprites[42] = null;
        }
        if (hasFlag200000(stage) || hasFlag40000(stage)) {
            if (sprites[0] != null) sprites[0].release();
            sprites[0] = null;
        }
    }

    private static void runPhaseAction() {
        // Doing one step per loadStep value spreads loading over several frames.
        switch (loadStep) {
            case 0: Display2.loadResource("/1"); loadMainSprite(); break;
            case 1:
                for (int i = 0; i < 34; i++) {
                    // Frees slots 0 to 33 except the listed ones; slots 34 to 42 are left alone
                    // here.
                    if (i != 9 && i != 33 && i != 22 && i != 0 && i != 10 && i != 42 && i != 7 && i != 14 && sprites[i] != null) {
                        sprites[i].release();
                        sprites[i] = null;
                    }
                }
                break;
            case 2: resetState(); break;
            case 3: {
                segmentIndex = 0;
                Sound.initMaps();
                int i = 0;
                // Needs maps to be non-null; every entry is set to null.
                while (i < maps.length) { maps[i] = null; i++; }
                segmentSize = null;
                segmentTransforms = null;
                Body.clearBody(0);
                Body.clearBody(1);
                screenSprites = null;
                break;
            }
            case 4: segmentObjects = null; resetTimer(); break;
            case 5: case 6: case 7: case 8: loadHudSprites(); break;
            case 9: case 10: case 11:
                // Runs three times over phases 9 to 11; the display refreshes only on the last.
                ensureCoreSprites();
                if (loadStep == 11) Display2.refresh();
                break;
        }
    }
    static boolean isTypeTwo(int index) {
        // The low byte of a stage's bits is a type from 0 to 3; the higher bits are separate flags
        // tested by the hasFlag methods and isTimedStage.
        return (stageFlagBits[index] & 0xFF) == 2;
    }
    static boolean isTypeOne(int index) {
        return (stageFlagBits[index] & 0xFF) == 1;
    }
    static boolean isTypeZero(int index) {
        return (stageFlagBits[index] & 0xFF) == 0;
    }
    static boolean isTypeThree(int index) {
        return (stageFlagBits[index] & 0xFF) == 3;
    }
    static boolean hasFlag40000(int index) {
        return (stageFlagBits[index] & 0x40000) != 0;
    }
    static boolean hasFlag200000(int index) {
        return (stageFlagBits[index] & 0x200000) != 0;
    }
    static boolean isTimedStage(int index) {
        return (stageFlagBits[index] & 0x80000) != 0;
    }
    static boolean hasFlag100000(int index) {
        return (stageFlagBits[index] & 0x100000) != 0;
    }
    static boolean hasFlag20000(int index) {
        return (stageFlagBits[index] & 0x20000) != 0;
    }
    static int lookupValue(int index, int offset) {
        return Sound.tileAt(index, offset);
    }
    private static void updateCamera() {
        // In mode 1, phase 0, the camera scrolls on its own by the player's speed in pixels plus 5
        // each frame. It returns early while it is still left of the point 90 pixels past the
        // centred target.
        if (cameraPhase == 0 && cameraMode == 1) {
            cameraX2 += (Entity.player.velX >> 8) + 5;
            if (cameraX2 < (Entity.player.posX >> 8) - (cameraWidth >> 1) + 90) return;
        }
        // Centres the player on screen; the shift by 8 turns fixed-point into pixels.
        int targetX = (Entity.player.posX >> 8) - (cameraWidth >> 1);
        int targetY = (Entity.player.posY >> 8) - (cameraHeight >> 1);
        // With flag 0x8000 the camera jumps straight to its offset target with no easing.
        if (Entity.player.hasFlag(0x8000)) {
            cameraX2 = targetX + 90;
            cameraY = targetY - 45;
            return;
        }
        if (Entity.player.getSpawnId() > 31 && !PlayerEntity.stuck) {
            PlayerEntity.sideLocked = true;
        }
        // The player is framed 45 pixels higher when bit 0x100 of subState is set or in ally mode,
        // and 90 pixels higher otherwise.
        if ((Entity.player.subState & 0x100) != 0 || allyMode) {
            targetY -= 45;
        } else {
            targetY -= 90;
        }
        int desiredY = targetY + cameraOffsetY;
        // While following, the camera counts as caught up on the second lag frame.
        if (cameraFollowing && cameraLagFrames == 2 && !cameraReached) {
            cameraReached = true;
        }
        // Ease out the remaining horizontal slide once the camera has caught up.
        if (cameraSlide > 0 && cameraReached) {
            targetX -= cameraSlide;
            // The slide shrinks by 3 per frame, by 6 when following, or by 12 with the boost.
            // Example: 20 with boost goes to 8, then -4, and the check at the end sets it to 0.
            if (cameraFast || !cameraFollowing) {
                cameraSlide -= 3;
            } else {
                cameraSlide -= 6;
                if (cameraBoost) {
                    cameraSlide -= 6;
                }
            }
        }
        targetX += 90;
        // Math.min is applied last, so if cameraMinX exceeds cameraLimit the limit wins. Example:
        // 620 with bounds 0 and 500 gives 500.
        int clampedX = clamp(targetX - cameraMarginX, cameraMinX, cameraLimit);
        if (verticalFollow) {
            // Each frame the camera covers percent of the remaining gap: 30 when the player is
            // inside the box of inset 0, the largest, then 50, then 70, else 100 (a snap). Example:
            // desired 200, cameraY 100, percent 30 gives 130.
            int percent = 100;
            if (isPlayerInView(0)) {
                percent = 30;
            } else if (isPlayerInView(1) && !isPlayerInView(0)) {
                percent = 50;
            } else if (isPlayerInView(2) && !isPlayerInView(1) && !isPlayerInView(0)) {
                percent = 70;
            }
            if (!PlayerEntity.pressedOnce && !PlayerEntity.recentlyTurned || allyMode) {
                cameraY += (desiredY - cameraY) * percent / 100;
            } else {
                // After a press or a turn, the step is measured from last frame's target instead
                // of the camera's own position.
                cameraY += (desiredY - lastTargetY) * percent / 100;
            }
            lastTargetY = desiredY;
        }
        // Once caught up, the camera takes the clamped target. Until then it creeps right 6 pixels
        // per frame while lag frames are counted.
        if (cameraReached) {
            cameraX2 = clampedX;
            cameraLagFrames = 0;
        } else {
            cameraLagFrames++;
            cameraX2 += 6;
        }
        int deltaX = clampedX - cameraX2;
        // The remaining gap is stored as slide only while the camera has not caught up.
        if (deltaX > 0 && !cameraReached) {
            cameraSlide = deltaX;
        }
        if (cameraSlide < 0) {
            cameraSlide = 0;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    // Tests the player against the bounds shrunk by one of three margins.
    private static boolean isPlayerInView(int inset) {
        int left = boundsFixed[0];
        int top = boundsFixed[1];
        int right = boundsFixed[2];
        int bottom = boundsFixed[3];
        // The insets are fixed-point: inset 0 moves left in by 2560, which is 10 pixels. Inset 0
        // shrinks the most and inset 2 the least, and any other value leaves the bounds whole.
        if (inset == 0) {
            left += 2560;
            top += 21760;
            right -= 21760;
            bottom -= 12800;
        } else if (inset == 1) {
            left += 2048;
            top += 15360;
            right -= 15360;
            bottom -= 10240;
        } else if (inset == 2) {
            left += 1536;
            top += 10240;
            right -= 10240;
            bottom -= 7680;
        }
        return Entity.overlaps(Entity.player.posX, Entity.player.posY, left, top, right, bottom);
    }
    protected final void keyPressed(int keyCode) {
        // Presses made between frames add up; update() decides which bits are new.
        keyMask |= mapKeyCode(keyCode);
    }
    protected final void keyRepeated(int keyCode) {}
    protected final void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        // If a frame already saw the key, the bit is cleared at once. Otherwise the release is
        // deferred through releasedKeys so the tap is still seen once.
        if ((heldKeys & mask) != 0) {
            keyMask &= ~mask;
        } else {
            releasedKeys |= mask;
        }
    }

    // Maps a device key code to its bit in the key masks.
    private static int mapKeyCode(int code) {
        // Codes with no mapping give 0, which no mask test matches.
        if (code < 0) code = -code;
        switch (code) {
            case Canvas.KEY_NUM0: return 1;
            case Canvas.KEY_NUM1: return 2;
            case Canvas.KEY_NUM2: return 4;
            case Canvas.KEY_NUM3: return 8;
            case Canvas.KEY_NUM4: return 16;
            case Canvas.KEY_NUM5: return 32;
            case Canvas.KEY_NUM6: return 64;
            case Canvas.KEY_NUM7: return 128;
            case Canvas.KEY_NUM8: return 256;
            case Canvas.KEY_NUM9: return 512;
            case 1: case -1: return 1024;
            case 2: case -2: return 2048;
            case 3: case -3: return 4096;
            case 4: case -4: return 8192;
            case 5: case -5: return 16384;
            case 6: case -6: return 32768;
            case 7: case -7: return 65536;
            case Canvas.KEY_STAR: return 262144;
            case Canvas.KEY_POUND: return 524288;
            default: return 0;
        }
    }

    public static boolean isAnyKeyPressed() {
        if (pendingKeyCode != 0) return true;
        return false;
    }

    public static boolean isKeyHeld(int mask, boolean held) {
        // Held tests use the snapshot taken at the start of the frame; otherwise only keys newly
        // pressed this frame count.
        if (held) {
            if ((mask & heldKeys) != 0) return true;
            return false;
        }
        if ((mask & pendingKeyCode) != 0) return true;
        return false;
    }

    private static void clearKeyState() {
        // After this, a key that is still down must be pressed again to register; releasedKeys is
        // left unchanged.
        heldKeys = 0;
        pendingKeyCode = 0;
        keyMask = 0;
    }

    public static void clearKeys() {
        clearKeyState();
    }

    private static void resetTimer() {
        Entity.levelFinished = false;
        // On a timed stage the clock starts at the stage's first threshold; otherwise it starts
        // at 0.
        if (!timedStage) {
            stageClock = 0L;
        } else {
            stageClock = stageTimes[stage][0];
        }
    }

    static void releaseLevel() {
        // Does nothing when there is no session, so calling it again, as resetLevel does after
        // resetState, has no effect.
        if (session != null) {
            session.state = 0;
            session.restoreGlobals();
            session = null;
        }
    }

    private static void resetLevel() {
        int i;
        // Completed rows are discarded only for stages with 0x100000.
        if (hasFlag100000(stage)) {
            for (i = 0; i < completedRows.length; i++) {
                if (completedRows[i] != null) {
                    completedRows[i] = null;
                }
            }
        }
        resetCounters();
        frameOffset = 0;
        goalsMet = null;
        deathTimer = 0;
        barStep = 0;
        resetTimer();
        PlayerEntity.difficulty = 0;
        Entity.kindCounts[1] = 0;
        PlayerEntity.turnPending = false;
        exitWalking = false;
        Entity.lastMode = 0;
        Entity.prevFrame = Entity.curFrame;
        resetState();
        Sound.startLevel();
        releaseLevel();
        Sound.tick();
        PlayerEntity.resetPending();
        // Runs after the level and player are reset. The reached flag and slide set below make the
        // next frame snap the camera without easing.
        updateCamera();
        stopIfPlaying();
        resetSlots();
        Entity.pauseFlag = false;
        closing = false;
        bonusEnabled = false;
        Entity.hudDirty = false;
        levelReady = true;
        barHeight = 0;
        cameraReached = true;
        cameraSlide = 0;
        cameraLagFrames = 0;
        Entity.player.releaseAll();
        PlayerEntity.inTransition = false;
        Entity.player.clearFlag(0x8000);
        PlayerEntity.slideTotal = 0;
    }

    static void endStage() {
        Entity.player.releaseAll();
        cameraPhase = -1;
        // Player state 20 or params[22] below 3 takes the level-end path; otherwise the bonus
        // picks are set up.
        if (Entity.player.state == 20 || Entity.player.params[22] < 3) {
            // Timed stages without 0x20000 wait until the player is half a view past the camera's
            // left edge, then play exit animation 118 and request mode 15 once it finishes or a
            // flag forces it.
            if (timedStage && !hasFlag20000(stage)) {
                if (Entity.player.state != 16 || deathTimer == -1 || Entity.player.hasFlag(0x8000)) {
                    deathTimer = -1;
                    if ((Entity.player.posX >> 8) - cameraX2 < Display2.viewWidth / 2 && !Entity.player.hasFlag(16384) && !Entity.player.hasFlag(0x8000)) {
                        return;
                    }
                    if (Entity.player.hasFlag(65536)) {
                        Entity.player.clearFlag(65536);
                    }
                    exitWalking = true;
                    Entity.player.setAnimation(118, 128);
                    Entity.player.setVelY(5875);
                    if ((Entity.player.getSpawnId() != 118 || !Entity.player.isFinished()) && !Entity.player.hasFlag(16384) && Entity.player.state != 16 && !Entity.player.hasFlag(0x8000)) {
                        return;
                    }
                    stopIfPlaying();
                    requestState(15);
                    deathTimer = 0;
                    return;
                }
                return;
            }
            // Stage 27 uses a third of the view width and must finish animation 118 before mode 15
            // is requested.
            if (stage == 27) {
                deathTimer = -1;
                if ((Entity.player.posX >> 8) - cameraX2 < Display2.viewWidth / 3) {
                    return;
                }
                if (Entity.player.hasFlag(65536)) {
                    Entity.player.clearFlag(65536);
                }
                Entity.player.setAnimation(118, 128);
                Entity.player.setVelY(5875);
                if (Entity.player.getSpawnId() != 118 || !Entity.player.isFinished()) {
                    return;
                }
            }
            stopIfPlaying();
            requestState(15);
            return;
        }
        Entity.player.params[22] = 0;
        // Three distinct random picks in 1..8 for slots 1 to 3.
        cameraPath = new int[4];
        int i = 1;
        while (i < 4) {
            boolean unique = true;
            cameraPath[i] = Math.abs(Display2.random.nextInt()) % 8 + 1;
            for (int j = 1; j < i; j++) {
                // A duplicate leaves i unchanged, so that slot is drawn again. Example: picks 3,
                // 3, 7 redraw slot 2.
                if (cameraPath[i] == cameraPath[j]) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                i++;
            }
        }
        cameraPhase = 0;
        // Phase 0 starts the auto-scroll in updateCamera, which acts only in mode 1. Stages with
        // 0x80000 use mode 2 instead.
        if (isTimedStage(stage)) {
            cameraMode = 2;
        } else {
            cameraMode = 1;
        }
        PlayerEntity.difficulty = 2;
        Entity.player.attachment.refresh();
        if (isTimedStage(stage) && (Entity.player.state == 16 || Entity.player.touchesPlayer())) {
            Entity.player.setAnimation(56, 14);
            return;
        }
        Entity.player.setAnimation(0, 14);
    }

    private static void resetCounters() {
        // Phase -1 turns off the auto-scroll in updateCamera.
        cameraMode = 0;
        barStep = 0;
        cameraPhase = -1;
    }

    public static void setRunMode() {
        cameraMode = 4;
        barStep = 0;
    }

    public final void hideNotify() {
        // Sound is paused only in state 16 and resumed by showNotify under the same test.
        if (state == 16) {
            SoundManager.setPaused(true);
        }
        try {
            stopSound();
        } catch (Exception e) {
            // If stopping the sound fails, the pending sound is dropped.
            pendingSoundId = -1;
        }
        stopIfPlaying();
        // Leaving the game in state 10 outside the modal branch queues state 9.
        if (state == 10 && !dialogOpen) {
            dirtyLayout = true;
            requestState(9);
        }
        Display2.onHide();
    }

    public final void showNotify() {
        if (state == 16) {
            SoundManager.setPaused(false);
        }
        onShow();
        // Schedules the pending sound for ten ticks from now.
        showTick = elapsedTicks;
        dialogAnswer = 0;
        active2 = true;
        // Keys held across the interruption are forgotten so they don't register as new presses.
        clearKeyState();
    }
}
