/*
 * Turns touch events into key presses for a keypad-driven game screen, and lays out the touch
 * areas that each game state needs. onPress, onRelease and onMove map the point, swapping axes
 * when the screen is rotated, store it with a phase, and pass the raw point to Hud. update(),
 * called once per tick, first releases keys queued on the previous tick. It then rebuilds the
 * button and command layout when GameScreen.gameState changes or a relayout is requested, and
 * hit-tests the stored point through processHits and, in list states, resolveCommand. Buttons send
 * their fixed key codes to the GameScreen given to getInstance, and command rectangles send
 * KEY_NUM5 after updating GameScreen.pageSelection.
 */
import javax.microedition.lcdui.Canvas;

public final class MenuController {
    /**
     * Scratch rectangle (x, y, width, height) that holds the latest GameScreen.getBounds result
     * while update() places buttons; each read follows a fresh assignment, so the initial values
     * are never used as bounds.
     */
    private int[] areaBounds = {20, 20, 20, 20};
    /**
     * Starts at -1, so the first update() compares it against GameScreen.gameState and, unless
     * that is also -1, treats the tick as a state change.
     */
    private int lastGameState = -1;
    /**
     * Together with lastInputMode, compared in update() against the constants 4 and -1; once they
     * hold those values, only a gameState change marks the state as changed.
     */
    private int lastLayoutMode = -1;
    private int lastInputMode = -1;
    /**
     * Result of the latest state check; update() rewrites it on every call before choosing the
     * layout.
     */
    private boolean stateChanged = true;
    /**
     * One flag per touchButtons row, set by queueRelease and consumed at the start of the next
     * update(), which then sends keyReleased for that row's key code.
     */
    private boolean[] buttonReleaseFlags = new boolean[15];
    /**
     * Set together with any release flag, so update() can skip scanning the 15 flags on ticks with
     * nothing queued.
     */
    private boolean releasePending = false;
    /**
     * Countdown before the per-state layout blocks run: stable ticks decrement it, and real bounds
     * are placed only while it is negative. reset() sets it to -1, so a new state is laid out on
     * the same tick it appears.
     */
    private int layoutDelay = 0;
    /**
     * Set by requestRelayout; it makes the next update() rerun the current state's setup block
     * without a state change, and each state case that has a setup block clears it there.
     */
    private boolean relayoutRequested = false;
    /**
     * Set when the remembered layout or input mode differs from the expected constants; on that
     * state-change pass it causes an extra command reset and clears selectedCommand.
     */
    private boolean layoutChanged = false;
    // Per button: x, y, width, height, key code, state, action type, spare
    private int[][] touchButtons = {{-1, -1, -1, -1, Canvas.KEY_NUM0, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM1, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM2, 0, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM3, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM4, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM5, 0, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM6, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM7, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM8, 0, 0, 0},
            {-1, -1, -1, -1, Canvas.KEY_NUM9, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_POUND, 0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_STAR, 0, 0, 0},
            {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, -9998, 0, 0, 0}};
    /**
     * Per-button sprites, index-parallel with touchButtons; clearButtons nulls every slot.
     */
    private Sprite[] buttonSprites;
    /**
     * Y of the first press since the last release, or -1 between touches; onPress fills it only
     * while it is -1, so repeated presses keep the original start.
     */
    private int pressStartY;
    /**
     * Row last marked by markActive, or -1; read with pressHoldTicks so that a row that just fired
     * still reports active for one more tick.
     */
    private int lastPressedButton;
    /**
     * Set to 1 by markActive and decremented at the start of processHits; when it reaches 0,
     * lastPressedButton drops back to -1.
     */
    private int pressHoldTicks;
    /**
     * Number of filled five-int slots in commandRects; addCommand caps it at 28.
     */
    private int commandCount;
    /**
     * Flat command table with five ints per slot: x, y, width, height, key code.
     */
    private int[] commandRects;
    /**
     * Menu entry index (not slot index) chosen by the last press or move inside a command, or -1;
     * a lift fires only when it lands on this same entry.
     */
    private int selectedCommand;
    /**
     * Static receiver of the keyPressed and keyReleased calls, set by the constructor.
     */
    private static GameScreen keyHandler;
    /**
     * Last raw touch point, before rotation, passed unchanged to Hud.
     */
    private int touchX;
    private int touchY;
    /**
     * Phase of the stored touch: 2 press, 1 release, 0 move, -1 none or already consumed.
     * processHits and resolveCommand do nothing at -1.
     */
    public int touchPhase;
    /**
     * Single controller created lazily by getInstance.
     */
    private static MenuController instance;
    /**
     * Last touch point after the rotation mapping; all hit tests use this point, not the raw one.
     */
    private int lastInputX;
    private int lastInputY;

    /**
     * Records a touch-down and selects any command under it at once, so the selection exists
     * before the lift arrives; the key itself is sent later by update(). Hud receives the raw,
     * unrotated point.
     */
    final void onPress(int rawX, int rawY) {
        touchX = rawX;
        touchY = rawY;
        int screenX = rawX;
        int screenY = rawY;
        // Rotation swaps the axes: the new x is the raw y, and the new y counts back from
        // screenHeight. With screenHeight 320, a raw (50, 100) becomes (100, 270).
        if (GameSettings.isRotated) {
            // Map the touch point into the rotated canvas
            int rotated = screenY;
            screenY = GameCanvas.screenHeight - screenX;
            screenX = rotated;
        }

        int[] processedInput = makePoint(screenX, screenY);
        lastInputX = processedInput[0];
        lastInputY = processedInput[1];
        touchPhase = 2;
        // Resolving here means a press sets selectedCommand and the page selection immediately, in
        // any state that has commands loaded.
        resolveCommand(lastInputX, lastInputY, touchPhase);
        // Only the first press after a release records its y; onRelease puts it back to -1.
        if (pressStartY == -1) {
            pressStartY = lastInputY;
        }

        Hud.onPress(touchX, touchY);
    }

    /**
     * Records a lift and fires nothing itself. The next update() sees phase 1, and processHits
     * (and updateCommandTouch in list states) turn it into a key press.
     */
    final void onRelease(int rawX, int rawY) {
        touchX = rawX;
        touchY = rawY;
        int screenX = rawX;
        int screenY = rawY;
        if (GameSettings.isRotated) {
            // Map the touch point into the rotated canvas
            int rotated = screenY;
            screenY = GameCanvas.screenHeight - screenX;
            screenX = rotated;
        }

        int[] processedInput = makePoint(screenX, screenY);
        lastInputX = processedInput[0];
        lastInputY = processedInput[1];
        touchPhase = 1;
        // Ends the press, so the next onPress records a fresh start y.
        pressStartY = -1;
        Hud.onRelease(touchX, touchY);
    }

    /**
     * Records a drag point with phase 0. processHits treats it like a press: a type-0 row under it
     * becomes or stays held, and other rows under it are only marked active, without firing.
     */
    final void onMove(int rawX, int rawY) {
        touchX = rawX;
        touchY = rawY;
        int screenX = rawX;
        int screenY = rawY;
        if (GameSettings.isRotated) {
            // Map the touch point into the rotated canvas
            int rotated = screenY;
            screenY = GameCanvas.screenHeight - screenX;
            screenX = rotated;
        }

        int[] processedInput = makePoint(screenX, screenY);
        lastInputX = processedInput[0];
        lastInputY = processedInput[1];
        touchPhase = 0;
        Hud.onMove(touchX, touchY);
    }

    /**
     * Forgets the stored touch so it is not processed again: phase -1 stops processHits and
     * resolveCommand, and the coordinates get the -9999 sentinel. Setting layoutDelay to -1 lets
     * the layout blocks in update() run on the next call.
     */
    public final void reset() {
        lastInputX = -9999;
        lastInputY = -9999;
        touchX = -9999;
        touchY = -9999;
        touchPhase = -1;
        layoutDelay = -1;
    }

    /**
     * Runs once per tick in three steps: release keys queued on the previous tick, detect a new
     * GameScreen.gameState and wipe the layout, then lay out the current state and hit-test the
     * stored touch. States whose case breaks out of the switch reach the processHits call at the
     * end. The list states call processHits and updateCommandTouch themselves and return. State 5
     * and unlisted states return without hit testing.
     */
    public final void update() {
        // Deferred releases: a tap pressed its key during the previous update(), so releasing it
        // here leaves the key down for exactly one update() call.
        if (releasePending) {
            releasePending = false;

            for (int i = 0; i < 15; ++i) {
                if (buttonReleaseFlags[i]) {
                    releaseKey(touchButtons[i][4]);
                    // Clears the phase as well, so the same touch cannot fire again on this tick.
                    touchPhase = -1;
                    buttonReleaseFlags[i] = false;
                }
            }
        }

        boolean stateChanged = false;
        // lastInputMode is only ever -1, and lastLayoutMode becomes 4 on the first call. From then
        // on, only a change of GameScreen.gameState makes this condition true.
        if (GameScreen.gameState != lastGameState || -1 != lastInputMode || 4 != lastLayoutMode) {
            stateChanged = true;
            lastGameState = GameScreen.gameState;
            if (lastInputMode != -1) {
                layoutChanged = true;
                lastInputMode = -1;
            }

            if (4 != lastLayoutMode) {
                layoutChanged = true;
                lastLayoutMode = 4;
            }
        }

        this.stateChanged = stateChanged;
        // Full wipe on a state change: the touch is forgotten, commands and selection are cleared,
        // every row's rectangle, state and action type are zeroed, sprites are dropped and all
        // rows are disabled. The case below then enables only what the new state needs.
        if (this.stateChanged) {
            reset();
            resetCommands();
            clearButtons();
            GameCanvas.requestRepaint();
            disableButtons();
            // lastLayoutMode starts at -1 and is then fixed at 4, and lastInputMode never leaves
            // -1, so this branch runs only on the first update().
            if (layoutChanged) {
                (new int[1][1])[0][0] = 1;
                resetCommands();
                selectedCommand = -1;
                layoutChanged = false;
            }
        } else if (layoutDelay >= 0) {
            --layoutDelay;
        }

        // Each case has a setup block and a layout block. The setup block runs on a state change
        // or a relayout request; it registers the state's rows with empty rectangles and loads its
        // commands. The layout block runs while layoutDelay is negative and gives those rows their
        // real bounds. The five-argument setButton uses action type 1, which fires on release.
        switch (lastGameState) {
            case 3:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    // Enabled at zero size, so the rows exist with the right action type before
                    // layoutDelay allows real bounds.
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    resetCommands();
                    // Every menu entry becomes a command; addCommand keeps only the first 28.
                    for (int i = 0; i < GameScreen.menuEntries.length; ++i) {
                        int[] entry = GameScreen.menuEntries[i];
                        addCommand(entry[0], entry[1], entry[2], entry[3]);
                    }

                    clearSoftKeys();
                }

                // Both soft-key rows use areas from GameScreen.getBounds(14, ...), the same pair
                // that state 17 uses.
                if (layoutDelay < 0) {
                    areaBounds = GameScreen.getBounds(14, 2);
                    setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    areaBounds = GameScreen.getBounds(14, 4);
                    setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    break;
                }
                return;
            // Button 5 can cover the whole screen here; buttons 10 and 11 placed over it win the
            // touch only because processHits checks higher indices first.
            case 4:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(5, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    // While a dialog is open, commands are dropped and rows 12 and 5 share one
                    // area. Row 12 is scanned first, so a touch there is taken by 12 and row 5 is
                    // only reset to idle.
                    if (GameScreen.dialogOpen) {
                        resetCommands();
                        setButton(12, 0, 0, 0, 0, 1);
                        areaBounds = GameScreen.getBounds(5, 4);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        setButton(5, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(5, 5);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        break;
                    }

                    setButton(5, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Rows 10 and 11 get areas only when both GameScreen flags are set, and each
                    // is further gated by its own Hud check; otherwise they stay disabled from the
                    // state-change wipe.
                    if (GameScreen.loadHandoffPending && GameScreen.finished) {
                        if (Hud.hasSave()) {
                            areaBounds = GameScreen.getBounds(17, 2);
                            setButton(10, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        }

                        if (Hud.canResume()) {
                            areaBounds = GameScreen.getBounds(17, 4);
                            setButton(11, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        }
                    }
                    break;
                }
                return;
            // State 5 only clears commands and registers row 5 at zero size; update() returns here
            // without hit testing.
            case 5:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    resetCommands();
                    setButton(5, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }
                return;
            // Paged world list: the commands are the seven menu entries of
            // GameScreen.currentWorld, and GameScreen.menuIndex selects which rows get bounds.
            case 6:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(4, 0, 0, 0, 0, 1);
                    setButton(5, 0, 0, 0, 0, 1);
                    setButton(6, 0, 0, 0, 0, 1);
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    setButton(10, 0, 0, 0, 0, 1);
                    setButton(11, 0, 0, 0, 0, 1);
                    resetCommands();
                    if (null != GameScreen.menuEntries) {
                        // Seven entries per world: world 1 of a 10-entry list gives start 7 and
                        // end min(10, 14) = 10, so three commands are loaded.
                        int start = GameScreen.currentWorld * 7;
                        int end = Math.min(GameScreen.menuEntries.length, start + 7);
                        for (int i = start; i < end; ++i) {
                            int[] entry = GameScreen.menuEntries[i];
                            addCommand(entry[0], entry[1], entry[2], entry[3]);
                        }
                    }

                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    switch (GameScreen.menuIndex) {
                        case 0:
                            setButton(4, 0, 0, 0, 0);
                            setButton(6, 0, 0, 0, 0);
                            // GameScreen.alert works as a one-shot request to rebuild the command
                            // list for the current world; it is consumed here.
                            if (GameScreen.alert) {
                                resetCommands();
                                if (null != GameScreen.menuEntries) {
                                    int start = GameScreen.currentWorld * 7;
                                    int end = Math.min(GameScreen.menuEntries.length, start + 7);
                                    for (int i = start; i < end; ++i) {
                                        int[] entry = GameScreen.menuEntries[i];
                                        addCommand(entry[0], entry[1], entry[2], entry[3]);
                                    }
                                }

                                GameScreen.alert = false;
                            }

                            areaBounds = GameScreen.getBounds(0, 42);
                            setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                            areaBounds = GameScreen.getBounds(0, 41);
                            setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                            break;
                        case 1:
                            resetCommands();
                            setButton(10, 0, 0, 0, 0);
                            setButton(11, 0, 0, 0, 0);
                            setButton(5, 0, 0, 0, 0);
                            areaBounds = GameScreen.getBounds(1, 9);
                            // Rows 4 and 6 get areas three times the drawn size, centred on it:
                            // bounds (100, 50, 20, 10) become (80, 40, 60, 30), covering x 80 to
                            // 140 and y 40 to 70.
                            setButton(4, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                            areaBounds = GameScreen.getBounds(1, 10);
                            setButton(6, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                            areaBounds = GameScreen.getBounds(1, 31);
                            setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                            areaBounds = GameScreen.getBounds(1, 30);
                            setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                            break;
                        // Row 5 spans the full screen under row 12; where they overlap, 12 takes
                        // the touch because it has the higher index.
                        case 2:
                            resetCommands();
                            setButton(13, 0, 0, 0, 0);
                            setButton(1, 0, 0, 0, 0);
                            setButton(11, 0, 0, 0, 0);
                            setButton(10, 0, 0, 0, 0);
                            areaBounds = GameScreen.getBounds(12, 5);
                            setButton(5, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                            break;
                        case 3:
                            resetCommands();
                            setButton(12, 0, 0, 0, 0);
                            setButton(13, 0, 0, 0, 0);
                            setButton(1, 0, 0, 0, 0);
                            // Phase 3 opens a full-screen row 5, phase 4 shrinks it to nothing,
                            // and phase 7 loads the last menu entry as the only command.
                            switch (GameScreen.worldGatePhase) {
                                case 3:
                                    setButton(5, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                    break;
                                case 4:
                                    setButton(5, 0, 0, 0, 0);
                                    break;
                                case 7: {
                                    int last = GameScreen.menuEntries.length - 1;
                                    int[] entry = GameScreen.menuEntries[last];
                                    addCommand(entry[0], entry[1], entry[2], entry[3]);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    // For menuIndex 0 and 3, rows 11 and 10 are placed from getBounds(0, 34) and
                    // (0, 35). Row 11 is then shrunk to nothing on world 0, row 10 on the last
                    // world, and both while GameScreen.dirty is set.
                    if (GameScreen.menuIndex == 0 || GameScreen.menuIndex == 3) {
                        areaBounds = GameScreen.getBounds(0, 34);
                        setButton(11, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(0, 35);
                        setButton(10, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        if (0 == GameScreen.currentWorld || GameScreen.dirty) {
                            setButton(11, 0, 0, 0, 0);
                        }

                        // The last world is stagesPerWorld.length - 1; with four entries, world 3
                        // removes row 10.
                        if (GameScreen.currentWorld == GameScreen.stagesPerWorld.length - 1 || GameScreen.dirty) {
                            setButton(10, 0, 0, 0, 0);
                        }
                    }

                    // processHits runs before updateCommandTouch. A row that fires on a lift calls
                    // reset(), which sets the phase to -1, so the command list then ignores that
                    // same touch.
                    processHits();
                    updateCommandTouch();
                }
                return;
            // Scrolling list of four entries starting at pageScroll[menuPage], with rows 2 and 8
            // as the up and down areas.
            case 7:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(2, 0, 0, 0, 0, 1);
                    setButton(8, 0, 0, 0, 0, 1);
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    resetCommands();
                    if (null != GameScreen.menuEntries) {
                        int start = GameScreen.pageScroll[GameScreen.menuPage];
                        int end = Math.min(GameScreen.menuEntries.length, start + 4);
                        // The scroll offset is rows scrolled times the spacing between the first
                        // two entries. Entries at y 40 and 70 scrolled by 2 give 60, so an entry
                        // at y 130 is placed at 70. At scroll 0 the ternary never reads entry 1,
                        // so a single-entry list works there.
                        int scrollOffset = 0 == GameScreen.pageScroll[GameScreen.menuPage] ? 0 : GameScreen.pageScroll[GameScreen.menuPage] * (GameScreen.menuEntries[1][1] - GameScreen.menuEntries[0][1]);

                        for (int i = start; i < end; ++i) {
                            int[] entry = GameScreen.menuEntries[i];
                            addCommand(entry[0], entry[1] - scrollOffset, entry[2], entry[3]);
                        }
                    }

                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    if (GameScreen.alert) {
                        resetCommands();
                        if (null != GameScreen.menuEntries) {
                            int start = GameScreen.pageScroll[GameScreen.menuPage];
                            int end = Math.min(GameScreen.menuEntries.length, start + 4);
                            int scrollOffset = 0 == GameScreen.pageScroll[GameScreen.menuPage] ? 0 : GameScreen.pageScroll[GameScreen.menuPage] * (GameScreen.menuEntries[1][1] - GameScreen.menuEntries[0][1]);

                            for (int i = start; i < end; ++i) {
                                int[] entry = GameScreen.menuEntries[i];
                                addCommand(entry[0], entry[1] - scrollOffset, entry[2], entry[3]);
                            }
                        }

                        GameScreen.alert = false;
                    }

                    // Dialog mode replaces the list: commands are dropped, and rows 12 and 13 take
                    // the dialog's two areas.
                    if (GameScreen.dialogOpen) {
                        resetCommands();
                        setButton(12, 0, 0, 0, 0, 1);
                        setButton(13, 0, 0, 0, 0, 1);
                        areaBounds = GameScreen.getBounds(5, 4);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(5, 5);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    } else {
                        // Arrow areas come from GameScreen corner bounds (left, top, right,
                        // bottom), turned into width and height by subtraction. They are skipped
                        // when buttonAreaCount is 4 and keep their zero-size setup.
                        if (GameScreen.buttonAreaCount != 4) {
                            setButton(2, GameScreen.upArrowBounds[0], GameScreen.upArrowBounds[1], GameScreen.upArrowBounds[2] - GameScreen.upArrowBounds[0], GameScreen.upArrowBounds[3] - GameScreen.upArrowBounds[1]);
                            setButton(8, GameScreen.downArrowBounds[0], GameScreen.downArrowBounds[1], GameScreen.downArrowBounds[2] - GameScreen.downArrowBounds[0], GameScreen.downArrowBounds[3] - GameScreen.downArrowBounds[1]);
                        }

                        // Row 12 is re-registered at zero size, so outside dialogs only 13 of the
                        // soft-key pair has an area.
                        setButton(12, 0, 0, 0, 0, 1);
                        areaBounds = GameScreen.getBounds(13, 8);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    }

                    processHits();
                    updateCommandTouch();
                }
                return;
            // Unpaged list: every entry becomes a command, and when no dialog is open the soft
            // keys sit at getBounds(7, 7) and (7, 8).
            case 8:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    resetCommands();
                    if (null != GameScreen.menuEntries) {
                        for (int i = 0; i < GameScreen.menuEntries.length; ++i) {
                            int[] entry = GameScreen.menuEntries[i];
                            addCommand(entry[0], entry[1], entry[2], entry[3]);
                        }
                    }

                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    if (GameScreen.alert) {
                        resetCommands();
                        if (null != GameScreen.menuEntries) {
                            for (int i = 0; i < GameScreen.menuEntries.length; ++i) {
                                int[] entry = GameScreen.menuEntries[i];
                                addCommand(entry[0], entry[1], entry[2], entry[3]);
                            }
                        }

                        GameScreen.alert = false;
                    }

                    if (GameScreen.dialogOpen) {
                        resetCommands();
                        setButton(12, 0, 0, 0, 0, 1);
                        areaBounds = GameScreen.getBounds(5, 4);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(5, 5);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    } else {
                        areaBounds = GameScreen.getBounds(7, 7);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(7, 8);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    }

                    processHits();
                    updateCommandTouch();
                }
                return;
            // Like state 7, but the window is visibleListRows entries long and entry y values are
            // used without a scroll offset.
            case 9:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(2, 0, 0, 0, 0, 1);
                    setButton(8, 0, 0, 0, 0, 1);
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    resetCommands();
                    if (null != GameScreen.menuEntries) {
                        int start = GameScreen.pageScroll[GameScreen.menuPage];
                        int end = Math.min(GameScreen.menuEntries.length, start + GameScreen.visibleListRows);
                        for (int i = start; i < end; ++i) {
                            int[] entry = GameScreen.menuEntries[i];
                            addCommand(entry[0], entry[1], entry[2], entry[3]);
                        }
                    }

                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    if (GameScreen.alert) {
                        resetCommands();
                        if (null != GameScreen.menuEntries) {
                            int start = GameScreen.pageScroll[GameScreen.menuPage];
                            int end = Math.min(GameScreen.menuEntries.length, start + GameScreen.visibleListRows);
                            for (int i = start; i < end; ++i) {
                                int[] entry = GameScreen.menuEntries[i];
                                addCommand(entry[0], entry[1], entry[2], entry[3]);
                            }
                        }

                        GameScreen.alert = false;
                    }

                    if (GameScreen.dialogOpen) {
                        resetCommands();
                        setButton(2, 0, 0, 0, 0, 1);
                        setButton(8, 0, 0, 0, 0, 1);
                        areaBounds = GameScreen.getBounds(5, 4);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(5, 5);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    } else {
                        setButton(13, 0, 0, 0, 0, 1);
                        setButton(2, GameScreen.upArrowBounds[0], GameScreen.upArrowBounds[1], GameScreen.upArrowBounds[2] - GameScreen.upArrowBounds[0], GameScreen.upArrowBounds[3] - GameScreen.upArrowBounds[1]);
                        setButton(8, GameScreen.downArrowBounds[0], GameScreen.downArrowBounds[1], GameScreen.downArrowBounds[2] - GameScreen.downArrowBounds[0], GameScreen.downArrowBounds[3] - GameScreen.downArrowBounds[1]);
                        areaBounds = GameScreen.getBounds(8, 26);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    }

                    processHits();
                    updateCommandTouch();
                }
                return;
            // Setup registers rows 2, 8, 4 and 6 with action type 0, hold while touched, at zero
            // size; the layout block below gives none of them bounds.
            case 10:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(2, 0, 0, 0, 0, 0);
                    setButton(8, 0, 0, 0, 0, 0);
                    setButton(4, 0, 0, 0, 0, 0);
                    setButton(6, 0, 0, 0, 0, 0);
                    resetCommands();
                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    // In a dialog, rows 10 and 5 shrink to nothing and 12 and 13 take the dialog
                    // areas. Otherwise a full-screen row 5 lies under 12 and 10, which take
                    // priority by index.
                    if (GameScreen.dialogOpen) {
                        setButton(10, 0, 0, 0, 0);
                        setButton(5, 0, 0, 0, 0);
                        setButton(12, 0, 0, 0, 0);
                        areaBounds = GameScreen.getBounds(5, 4);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(5, 5);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    } else {
                        setButton(5, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        areaBounds = GameScreen.getBounds(10, 25);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                        areaBounds = GameScreen.getBounds(10, 28);
                        setButton(10, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    }

                    processHits();
                }
                return;
            // Setup leaves rows 2 and 8 with action type 1, from the five-argument setButton. The
            // layout block enlarges their areas threefold around the drawn arrows, in the same way
            // as state 6.
            case 11:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(2, 0, 0, 0, 0);
                    setButton(8, 0, 0, 0, 0);
                    setButton(13, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    areaBounds = GameScreen.getBounds(6, 5);
                    setButton(2, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                    areaBounds = GameScreen.getBounds(6, 4);
                    setButton(8, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                    areaBounds = GameScreen.getBounds(6, 6);
                    setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    break;
                }
                return;
            // Paged four-entry list built like state 7; rows 4 and 6 are registered at zero size,
            // and only 13 receives bounds below.
            case 12:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(4, 0, 0, 0, 0, 1);
                    setButton(6, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    resetCommands();
                    if (null != GameScreen.menuEntries) {
                        int start = GameScreen.pageScroll[GameScreen.menuPage];
                        int end = Math.min(GameScreen.menuEntries.length, start + 4);
                        int scrollOffset = 0 == GameScreen.pageScroll[GameScreen.menuPage] ? 0 : GameScreen.pageScroll[GameScreen.menuPage] * (GameScreen.menuEntries[1][1] - GameScreen.menuEntries[0][1]);

                        for (int i = start; i < end; ++i) {
                            int[] entry = GameScreen.menuEntries[i];
                            addCommand(entry[0], entry[1] - scrollOffset, entry[2], entry[3]);
                        }
                    }

                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    if (GameScreen.alert) {
                        resetCommands();
                        if (null != GameScreen.menuEntries) {
                            int start = GameScreen.pageScroll[GameScreen.menuPage];
                            int end = Math.min(GameScreen.menuEntries.length, start + 4);
                            int scrollOffset = 0 == GameScreen.pageScroll[GameScreen.menuPage] ? 0 : GameScreen.pageScroll[GameScreen.menuPage] * (GameScreen.menuEntries[1][1] - GameScreen.menuEntries[0][1]);

                            for (int i = start; i < end; ++i) {
                                int[] entry = GameScreen.menuEntries[i];
                                addCommand(entry[0], entry[1] - scrollOffset, entry[2], entry[3]);
                            }
                        }

                        GameScreen.alert = false;
                    }

                    areaBounds = GameScreen.getBounds(2, 5);
                    setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    processHits();
                    updateCommandTouch();
                }
                return;
            case 13:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(4, 0, 0, 0, 0, 1);
                    setButton(6, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                // Rows 4 and 6 get threefold areas centred on getBounds group 4, and 13 gets its
                // own area; state 14 does the same with group 3.
                if (layoutDelay < 0) {
                    areaBounds = GameScreen.getBounds(4, 5);
                    setButton(4, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                    areaBounds = GameScreen.getBounds(4, 6);
                    setButton(6, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                    areaBounds = GameScreen.getBounds(4, 7);
                    setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    break;
                }
                return;
            case 14:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(4, 0, 0, 0, 0, 1);
                    setButton(6, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    areaBounds = GameScreen.getBounds(3, 6);
                    setButton(4, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                    areaBounds = GameScreen.getBounds(3, 7);
                    setButton(6, areaBounds[0] - areaBounds[2], areaBounds[1] - areaBounds[3], areaBounds[2] * 3, areaBounds[3] * 3);
                    areaBounds = GameScreen.getBounds(3, 8);
                    setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    break;
                }
                return;
            case 15:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    areaBounds = GameScreen.getBounds(11, 2);
                    // Row 12 gets its area only while GameScreen.finalStageCleared is false;
                    // otherwise it keeps the zero-size rectangle from setup.
                    if (!GameScreen.finalStageCleared) {
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    }

                    areaBounds = GameScreen.getBounds(11, 3);
                    setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    break;
                }
                return;
            case 17:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                if (layoutDelay < 0) {
                    areaBounds = GameScreen.getBounds(14, 2);
                    setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    areaBounds = GameScreen.getBounds(14, 4);
                    setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    break;
                }
                return;
            case 22:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(12, 0, 0, 0, 0, 1);
                    setButton(13, 0, 0, 0, 0, 1);
                    setButton(5, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                // Before the ending starts, only row 13 has an area. Once GameScreen.endingStarted
                // is set, a full-screen row 5 lies under row 12.
                if (layoutDelay < 0) {
                    if (GameScreen.endingStarted) {
                        setButton(5, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        areaBounds = GameScreen.getBounds(12, 5);
                        setButton(12, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    } else {
                        setButton(12, 0, 0, 0, 0, 1);
                        setButton(5, 0, 0, 0, 0, 1);
                        areaBounds = GameScreen.getBounds(15, 11);
                        setButton(13, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]);
                    }

                    processHits();
                }
                return;
            case 23:
                if (stateChanged || relayoutRequested) {
                    relayoutRequested = false;
                    setButton(1, 0, 0, 0, 0, 1);
                    setButton(2, 0, 0, 0, 0, 1);
                    setButton(3, 0, 0, 0, 0, 1);
                    setButton(4, 0, 0, 0, 0, 1);
                    setButton(5, 0, 0, 0, 0, 1);
                    setButton(6, 0, 0, 0, 0, 1);
                    setButton(7, 0, 0, 0, 0, 1);
                    setButton(0, 0, 0, 0, 0, 1);
                    setButton(8, 0, 0, 0, 0, 1);
                    setButton(10, 0, 0, 0, 0, 1);
                    setButton(11, 0, 0, 0, 0, 1);
                    setButton(12, 0, 0, 0, 0, 1);
                    clearSoftKeys();
                }

                // State 23 uses fixed 40 by 40 pixel squares instead of getBounds; which squares
                // appear depends on GameScreen.lastState being 10.
                if (layoutDelay < 0) {
                    if (GameScreen.lastState == 10) {
                        setButton(1, 100, 0, 40, 40);
                        setButton(2, 195, 0, 40, 40);
                        setButton(5, 100, 110, 40, 40);
                        setButton(7, 100, 160, 40, 40);
                        setButton(8, 195, 160, 40, 40);
                        setButton(10, 240, 10, 40, 40);
                    } else {
                        setButton(11, 100, 140, 40, 40);
                        setButton(12, 100, 180, 40, 40);
                        setButton(6, 195, 110, 40, 40);
                    }

                    setButton(3, 100, 60, 40, 40);
                    setButton(4, 195, 60, 40, 40);
                    // Row 0 is pinned 185 pixels above the bottom edge: screenHeight 320 puts it
                    // at y 135.
                    setButton(0, 0, GameCanvas.screenHeight - 185, 40, 40);
                    break;
                }
                return;
            default:
                return;
        }

        // Hit testing for the states that broke out of the switch.
        processHits();
    }

    /**
     * Makes the next update() rerun the current state's setup block without a state change.
     */
    public final void requestRelayout() {
        relayoutRequested = true;
    }

    /**
     * Flags the first row whose key code matches, for release at the start of the next update(); a
     * code found in no row is ignored. Commands send KEY_NUM5, so their release is flagged on row
     * 5, whose code is KEY_NUM5.
     */
    private void queueRelease(int keyCode) {
        for (int i = 0; i < 15; ++i) {
            if (touchButtons[i][4] == keyCode) {
                releasePending = true;
                buttonReleaseFlags[i] = true;
                return;
            }
        }

    }

    /**
     * State 0 makes processHits skip the row; its rectangle and action type are kept.
     */
    private void disableButton(int index) {
        touchButtons[index][5] = 0;
    }

    /**
     * Places a row and sets it to idle (state 1). Action type 0 holds the key while touched, 1
     * fires on a lift inside, and 2 fires on touch-down; both tap types queue the release for the
     * next update().
     */
    private void setButton(int index, int x, int y, int width, int height, int actionType) {
        touchButtons[index][0] = x;
        touchButtons[index][1] = y;
        touchButtons[index][2] = width;
        touchButtons[index][3] = height;
        touchButtons[index][5] = 1;
        touchButtons[index][6] = actionType;
    }

    private void setButton(int index, int x, int y, int width, int height) {
        setButton(index, x, y, width, height, 1);
    }

    /**
     * Turns every row off; update() calls this on each state change before the state's case
     * enables its own rows.
     */
    public final void disableButtons() {
        for (int i = 0; i < touchButtons.length; ++i) {
            disableButton(i);
        }

    }

    /**
     * Hit-tests the stored point against enabled rows from index 14 down to 0. The first row
     * containing the point takes the touch; every other enabled row is reset to idle, and a held
     * type-0 row has its key released. Row state 2 means held and 1 means idle. These rectangles
     * include their right and bottom edges.
     */
    private void processHits() {
        int x = lastInputX;
        int y = lastInputY;
        int mode = touchPhase;

        // Runs down the post-fire highlight: with markActive setting 1, isButtonActive reports a
        // fired row only until the next call here.
        if (pressHoldTicks > 0) {
            --pressHoldTicks;
            if (pressHoldTicks == 0) {
                lastPressedButton = -1;
            }
        }

        if (mode != -1) {
            boolean handled = false;

            // Topmost buttons are checked first; only one button takes the touch
            for (int index = touchButtons.length - 1; index >= 0; --index) {
                int actionType = touchButtons[index][6];
                if (touchButtons[index][5] > 0) {
                    switch (actionType) {
                        case 0:
                            if (!handled && x >= touchButtons[index][0] && x <= touchButtons[index][0] + touchButtons[index][2] && y >= touchButtons[index][1] && y <= touchButtons[index][1] + touchButtons[index][3]) {
                                handled = true;
                                // A lift inside a hold row releases its key and calls reset(), so
                                // the lift is handled only once.
                                if (mode == 1) {
                                    releaseKey(touchButtons[index][4]);
                                    mode = -1;
                                    touchButtons[index][5] = 1;
                                    reset();
                                } else if (mode == 2 || mode == 0) {
                                    // Press or drag sends keyPressed only on the transition into
                                    // state 2, so a touch held over several ticks presses the key
                                    // once.
                                    if (touchButtons[index][5] != 2) {
                                        pressKey(touchButtons[index][4]);
                                    }

                                    markActive(index);
                                    touchButtons[index][5] = 2;
                                }
                            } else {
                                // Either the touch left a held row or a higher row took it, so the
                                // held key is released.
                                if (touchButtons[index][5] == 2) {
                                    releaseKey(touchButtons[index][4]);
                                }

                                touchButtons[index][5] = 1;
                            }
                            break;
                        case 1:
                            if (!handled && x >= touchButtons[index][0] && x <= touchButtons[index][0] + touchButtons[index][2] && y >= touchButtons[index][1] && y <= touchButtons[index][1] + touchButtons[index][3]) {
                                handled = true;
                                // Type 1 fires on a lift: the key is pressed now, the release is
                                // queued for the next update(), and the touch is cleared so it
                                // cannot fire twice.
                                if (mode == 1) {
                                    pressKey(touchButtons[index][4]);
                                    reset();
                                    touchButtons[index][5] = 1;
                                    queueRelease(touchButtons[index][4]);
                                    markActive(index);
                                } else if (mode == 2 || mode == 0) {
                                    markActive(index);
                                    touchButtons[index][5] = 2;
                                }
                            } else {
                                touchButtons[index][5] = 1;
                            }
                            break;
                        case 2:
                            if (!handled && x >= touchButtons[index][0] && x <= touchButtons[index][0] + touchButtons[index][2] && y >= touchButtons[index][1] && y <= touchButtons[index][1] + touchButtons[index][3]) {
                                handled = true;
                                // Type 2 fires on touch-down. The local mode is still 2 after
                                // reset(), so the row then ends in state 2 and marked active,
                                // until a later touch resets it.
                                if (mode == 2) {
                                    pressKey(touchButtons[index][4]);
                                    reset();
                                    queueRelease(touchButtons[index][4]);
                                    touchButtons[index][5] = 1;
                                }

                                if (mode != 2 && mode != 0) {
                                    break;
                                }

                                markActive(index);
                                touchButtons[index][5] = 2;
                            } else {
                                touchButtons[index][5] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * True while the row is held, or for the tick after a tap fired on it.
     */
    public final boolean isButtonActive(int index) {
        return touchButtons[index][5] == 2 || index == lastPressedButton && touchButtons[index][5] == 1 && pressHoldTicks > 0;
    }

    /**
     * Zeroes x, y, width, height, state, action type and the spare value of every row, but keeps
     * column 4, the row's fixed key code.
     */
    public final void clearButtons() {
        for (int i = 0; i < touchButtons.length; ++i) {
            buttonSprites[i] = null;

            for (int j = 0; j < touchButtons[i].length; ++j) {
                if (j != 4) {
                    touchButtons[i][j] = 0;
                }
            }
        }

    }

    /**
     * Starts the one-tick highlight read by isButtonActive.
     */
    private void markActive(int buttonId) {
        lastPressedButton = buttonId;
        pressHoldTicks = 1;
    }

    /**
     * Empties the command table without erasing commandRects; only the first commandCount slots
     * are ever read.
     */
    public final void resetCommands() {
        commandCount = 0;
        selectedCommand = -1;
    }

    // Stores up to 28 command rectangles, five ints each
    private void addCommand(int x, int y, int width, int height) {
        // Entries past 28 are dropped without error, so later entries of a longer list get no
        // touch area. Every command stores KEY_NUM5 as its key.
        if (commandCount < 28) {
            int offset = commandCount * 5;
            commandRects[offset] = x;
            commandRects[offset + 1] = y;
            commandRects[offset + 2] = width;
            commandRects[offset + 3] = height;
            commandRects[offset + 4] = Canvas.KEY_NUM5;
            ++commandCount;
        }

    }

    /**
     * Resolves the stored touch against the loaded commands; update() ignores the returned index.
     */
    private int updateCommandTouch() {
        return resolveCommand(lastInputX, lastInputY, touchPhase);
    }

    /**
     * Finds the command slot under the point, converts it to a menu entry index and acts on the
     * phase. A press or drag selects the entry; a lift on the selected entry presses its key. A
     * miss clears any selection. The returned value is the entry index, or -1.
     */
    private int resolveCommand(int x, int y, int mode) {
        if (mode == -1) {
            return -1;
        } else {
            int index = -1;
            int offset = 0;

            // offset advances in the loop header and i at the bottom, so the slot index and its
            // offset stay in step. The first slot containing the point wins, and these rectangles
            // exclude their right and bottom edges.
            for (int i = 0; i < commandCount; offset += 5) {
                int cmdX = commandRects[offset];
                int cmdY = commandRects[offset + 1];
                int cmdWidth = commandRects[offset + 2];
                int cmdHeight = commandRects[offset + 3];
                if (x >= cmdX && y >= cmdY && x < cmdX + cmdWidth && y < cmdY + cmdHeight) {
                    // Slot index to menu entry index: in state 6 the world's base is also added,
                    // so slot 3 in world 2 with pageScroll 0 gives 3 + 14 = 17.
                    index = i + GameScreen.pageScroll[GameScreen.menuPage];
                    if (GameScreen.gameState == 6) {
                        index += GameScreen.currentWorld * 7;
                    }
                    break;
                }

                ++i;
            }

            if (index >= 0) {
                switch (mode) {
                    case 0:
                    case 2:
                        // Press or drag remembers the entry and copies its fifth value into
                        // GameScreen.pageSelection for the current page.
                        selectedCommand = index;
                        GameScreen.pageSelection[GameScreen.menuPage] = GameScreen.menuEntries[index][4];
                        break;
                    case 1:
                        // A lift fires only on the entry selected at press time; a lift on another
                        // entry cancels the touch through reset().
                        if (selectedCommand == index) {
                            // Converts the entry index back to a slot index, to reread that slot's
                            // rectangle.
                            int entryIndex = index - GameScreen.pageScroll[GameScreen.menuPage];
                            if (GameScreen.gameState == 6) {
                                entryIndex = index - GameScreen.currentWorld * 7;
                            }

                            int btnX = commandRects[entryIndex * 5];
                            int btnY = commandRects[entryIndex * 5 + 1];
                            int btnWidth = commandRects[entryIndex * 5 + 2];
                            int btnHeight = commandRects[entryIndex * 5 + 3];
                            // The lift must fall strictly inside the slot; then the slot's stored
                            // key is pressed and its release queued for the next update().
                            if (lastInputX > btnX && lastInputY > btnY && lastInputX < btnX + btnWidth && lastInputY < btnY + btnHeight) {
                                GameScreen.pageSelection[GameScreen.menuPage] = GameScreen.menuEntries[index][4];
                                pressKey(commandRects[entryIndex * 5 + 4]);
                                queueRelease(commandRects[entryIndex * 5 + 4]);
                            }
                        } else {
                            reset();
                        }
                        break;
                    default:
                        return index;
                }

                // Any hit, whether press, move or lift, sets GameScreen.active.
                GameScreen.active = true;
            } else if (selectedCommand >= 0) {
                selectedCommand = index;
                if (GameScreen.menuPage != 0) {
                    GameScreen.pageSelection[GameScreen.menuPage] = -1;
                }
            }

            return index;
        }
    }

    /**
     * Disables rows 12 and 13. The state cases call this after their setup block, so the soft keys
     * stay off until a layout block places them and setButton re-enables them.
     */
    private void clearSoftKeys() {
        disableButton(12);
        disableButton(13);
    }

    private static int[] makePoint(int x, int y) {
        return new int[]{x, y};
    }

    // -9998 marks a button without a key
    private static void pressKey(int keyCode) {
        if (-9998 != keyCode) {
            keyHandler.keyPressed(keyCode);
        }

    }

    public static void requestCanvasRepaint() {
        GameCanvas.requestRepaint();
    }

    private static void releaseKey(int keyCode) {
        if (-9998 != keyCode) {
            keyHandler.keyReleased(keyCode);
        }

    }

    /**
     * Only getInstance calls this. It sets the no-touch sentinels (-9999 coordinates, phase -1),
     * no press start and no highlighted row, and sizes commandRects at 140 ints, enough for 28
     * five-int slots.
     */
    private MenuController(GameScreen screen) {
        int[][] defaultRects = {{-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0},
                {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0},
                {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}};
        this.buttonSprites = new Sprite[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
        this.pressStartY = -1;
        this.lastPressedButton = -1;
        this.pressHoldTicks = 0;
        this.commandRects = new int[140];
        int[] emptyBoundsA = {0, 0, 0, 0};
        int[] emptyBoundsB = {0, 0, 0, 0};
        this.touchX = -9999;
        this.touchY = -9999;
        this.touchPhase = -1;
        // The screen becomes the static key receiver used by pressKey and releaseKey.
        keyHandler = screen;
        this.lastInputX = -9999;
        this.lastInputY = -9999;
    }

    /**
     * Creates the controller on first use; only the first call's screen is used, and later calls
     * return the existing instance unchanged.
     */
    public static MenuController getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new MenuController(screen);
        }

        return instance;
    }
}
