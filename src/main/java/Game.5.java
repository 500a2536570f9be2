/**
 * Runs the stage map, the world gate dialog, the stage detail page with its three-slot carousel
 * and a scripted dialogue sequence, all on shared static state and the inherited page-cell calls
 * (buildPage, setCell, setFlag, setCellText). subPhase records which screen is up:
 * updateWorldGate returns to 0, showWorldGate always sets 3, and updateScript sets 1 after calling
 * setupStageDetail. updateScript steps through script lines with showScriptLine. When the lines
 * run out, it either opens dialog type 3 (boss scripts) or marks the stage and starts the
 * carousel. The carousel's confirm key stores the chosen slot in stageFlagBits and calls
 * requestState(5). On the map, dialog type 3 plus a key starts the locked focusIndex 4–7
 * animation, which ends by advancing currentWorld.
 */
public final class Game extends Display2 implements Config {

    private static int[]				starsNeeded			= new int[]{ 0, 12, 26, 40 };	// number shown before the star marker in the world gate dialog
    /**
     * Read only when state is 9; entry j being 1 picks marker 11 for condition j in
     * showConditions, and any other value picks 12.
     */
    private static int[]				goalsMet			= null;
    public static int					state;
    static int							cameraHeight;
    static int							layer1Columns;
    public static int					frameTick;
    public static int					frameCount;
    public static int					cameraX;
    public static int					bonusCounter;
    public static int					bestTime;
    public static int					stage				= 0;
    /**
     * Index into sprites; case 6 of updateWorldGate cycles it 0 → 42 → 10 → 0, and
     * setupStageDetail rotates the carousel from it (10 selects slot 0, 42 slot 2, anything else
     * slot 1).
     */
    private static int					activeSlot			= 0;
    /**
     * fadeMode and fadeLimit are only written here, set to 2 and 10 just before requestState(5) in
     * updateStageDetail.
     */
    private static int					fadeMode;
    private static int					fadeLimit;
    private static int[]				stageProgress;						// per-stage progress bits
    static boolean						stageMenuOpen;
    static boolean						countdownRunning;
    private static int[]				checkpoints			= null;
    /**
     * Current world, kept within 0..stagesPerWorld.length-1 by the scroll keys and advanced by one
     * at the end of the unlock sequence; it indexes starsNeeded and worldNameTexts.
     */
    private static int					currentWorld;
    private static int[]				stagesPerWorld;
    private static int[]				worldNameTexts;
    private static int					walkStepX;
    private static int					walkStepY;
    private static int					delay;
    private static boolean				advance;
    private static int					subPhase;
    private static int					animId;
    /**
     * Holds the dialog type (0–3) set by showWorldGate; in updateWorldGate the values 4–7 then
     * serve as the steps of the unlock animation.
     */
    private static int					focusIndex;
    /**
     * While true, updateWorldGate runs only the focusIndex 4–7 sequence and ignores the map
     * keys.
     */
    private static boolean				cameraLocked;
    /**
     * Frame count of the current move, copied from delay in case 4, so (moveTotal - delay) *
     * walkStepX gives the x offset reached.
     */
    private static int					moveTotal;
    /**
     * slotTimes, midPos and endPos hold the live x,y of carousel cells 6, 7 and 8 while they
     * slide.
     */
    private static int[]				slotTimes;
    private static int[]				midPos;
    private static int[]				endPos;
    /**
     * stepA, stepB and stepC hold one third of the gap from cell 6 to 7, 7 to 8 and 8 to 6, so
     * three frames carry each slot into the next position.
     */
    private static int[]				stepA;
    private static int[]				stepB;
    private static int[]				stepC;
    /**
     * Brightness of the three carousel slots: 100 for the front slot and 70 for the others, moved
     * 10 per slide frame.
     */
    private static int[]				tints				= null;
    /**
     * Set to 3 or -3 to start a forward or backward slide and counted back to 0, one step per
     * frame.
     */
    private static int					slideCount;
    private static int					leavingSlot;
    private static int					selectedSlot;
    /**
     * Per-stage flat pairs: the even element of pair i picks the dialogue side and goes to field 6
     * of cell 3 or 4, and the odd element goes to field 12 of cell 2 on page 12.
     */
    private static int[][]				storyTable;
    private static int[][]				bossScripts;
    /**
     * Makes updateScript and showScriptLine read bossScripts instead of storyTable, and makes the
     * end of the script open dialog type 3.
     */
    private static boolean				bonusUnlocked;
    /**
     * Index of the current script line; setting it to the pair count ends the script on the next
     * update.
     */
    private static int					storyPage;
    private static boolean				scriptFlag;
    private int[][]						characterTipTexts			= new int[][] { { 105, 106, 107 }, { 112, 108, 111 }, { 105, 109, 104 } };
    static boolean						timedStage;
    static boolean						hasShieldItem;

    /**
     * Indexed [page][cell][field]; fields 2 and 3 are used as x and y when moving between map
     * cells.
     */
    private static short[][][]			pageCells;

    private static int					scrollDir;					// scroll direction set by the keys (1 or -1)
    private static int					fadeTime;

    private static int[]				levelRows;
    public static Sprite[]				sprites;

    private static Sprite[]				fontSets			= null;
    /**
     * Bits 0x40000 and 0x200000 record the carousel choice and are kept mutually exclusive;
     * choosing slot 66 clears both.
     */
    private static int[]				stageFlagBits;
    public static boolean				lockedFlag;
    public static boolean				levelFlag;

    /**
     * Per-frame map handler: runs the locked animation when cameraLocked is set, otherwise reacts
     * to the confirm and scroll keys, and always refreshes the cost cell.
     */
    private static void updateWorldGate() {
        if (cameraLocked) {
            switch (focusIndex) {
                case 4:
                    {
                        // Each world owns 8 map cells, so for currentWorld 1 the move goes from
                        // cell 15 (offset 7 of world 1) to cell 17 (offset 1 of world 2).
                        int nextWorldCell = 1 + (currentWorld + 1 << 3);
                        int lastLevelCell = 7 + (currentWorld << 3);
                        if (!isScrolling())
                        {
                            int diffX = pageCells[0][nextWorldCell][2] - pageCells[0][lastLevelCell][2];
                            int diffY = pageCells[0][nextWorldCell][3] - pageCells[0][lastLevelCell][3];
                            // The frame count is the x distance divided by 7, so each step is
                            // about 7 pixels; for diffX 140 and diffY 40, delay is 20, walkStepX 7
                            // and walkStepY 2.
                            delay = moveTotal = diffX / 7;
                            walkStepX = diffX / delay;
                            walkStepY = diffY / delay;
                        } else {
                            handleInput(0);
                            // Once the covered x reaches scrollRange, all 32 page-0 cells shift
                            // left by one screen and the sequence waits in case 5 for the scroll
                            // to stop.
                            if (pageCells[0][lastLevelCell][2] + (moveTotal - delay) * walkStepX >= scrollRange) {
                                focusIndex = 5;
                                for (int q = 0; q < 32; q++) {
                                    pageCells[0][q][2] -= scrollRange;
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    handleInput(0);
                    // Case 5 starts animation 141 only after scrolling stops; case 6 waits for its
                    // last frame before playing 142.
                    if (!isScrolling()) {
                        animId = 141;
                        focusIndex = 6;
                        animTimer = 0;
                    }
                    break;
                case 6:
                    if (animTimer >= sprites[activeSlot].animLength(animId) - 1) {
                        focusIndex = 7;
                        animId = 142;
                        animTimer = 0;
                        // The sprite slot cycles here so the next stage's map uses the next slot
                        // in the 0, 42, 10 order.
                        if (activeSlot == 0) {
                            activeSlot = 42;
                        } else if (activeSlot == 42) {
                            activeSlot = 10;
                        } else {
                            activeSlot = 0;
                        }
                    }
                    break;
                case 7:
                    // After animation 142 finishes, the stage and levelRows[0] advance, the lock
                    // is released and the overlay and HUD return.
                    if (animTimer >= sprites[activeSlot].animLength(animId) - 1) {
                        currentWorld++;
                        levelRows[0]++;
                        cameraLocked = false;
                        setOverlayVisible(true);
                        setHudVisible(true);
                        subPhase = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (focusIndex == 3 && isKeyHeld(16416, false)) {
            startSound(29);
            cameraLocked = true;
            focusIndex = 4;
            animId = 2;
        } else if (isKeyHeld(524288, false) && currentWorld < stagesPerWorld.length - 1 && focusIndex != 3) {
            startSound(29);
            scrollDir = 1;
            fadeTime = scrollRange / 240;
            subPhase = 0;
        } else if (isKeyHeld(262144, false) && currentWorld > 0 && focusIndex != 3) {
            startSound(29);
            scrollDir = -1;
            fadeTime = scrollRange / 240;
            subPhase = 0;
        }
        setCell(0, 33, 12, worldNameTexts[currentWorld]);
    }

    /**
     * Rebuilds page 16 for a dialog of the given type. Types 0–2 compose a string with the #BOSS#
     * and #STAR# markers and lay it out. Type 3 fills its own cells. Every type leaves subPhase at
     * 3.
     */
    private static void showWorldGate(int type) {
        setHudVisible(true);
        setOverlayVisible(false);

        buildPage(16);

        focusIndex = type;
        String text = null;
        switch (focusIndex) {
            case 0:
                // Type 0 carries both markers; with currentWorld 1 the number before the star marker
                // is 12.
                text = getText(262) + "#BOSS#" + getText(263) + " " + starsNeeded[currentWorld] + "#STAR#" + getText(264);
                break;
            case 1:
                text = getText(262) + "#BOSS#" + getText(264);
                break;
            case 2:
                text = getText(261) + " " + starsNeeded[currentWorld] + "#STAR#" + getText(264);
                break;
            case 3:
                setHudVisible(false);
                // Type 3 hides cells 1–3 and shows 4–8, always skipping 6 and skipping 8 on
                // currentWorld 2, where text 259 is also left out.
                for (int i = 1; i <= 3; i++) {
                    setFlag(16, i, false);
                }
                for (int i = 4; i <= 8; i++) {
                    if (currentWorld == 2 && i == 8) {
                        continue;
                    }
                    if (i == 6) {
                        continue;
                    }
                    setFlag(16, i, true);
                }
                text = getText(258) + (currentWorld == 2 ? "" : " " + getText(259));
                // Shows the cost of the next stage, so currentWorld + 1 must still be inside
                // worldNameTexts.
                setCell(16, 4, 12, worldNameTexts[currentWorld + 1]);
                setCell(16, 8, 5, currentWorld == 0 ? 10 : 9);
                setCell(16, 8, 6, 3);
                setCellText(16, 5, -97, text);
                break;
            default:
                break;
        }
        // Type 3 writes its text into cell 5 itself, so only the other types go through the marker
        // layout, which writes cell 1 and moves cells 2 and 3.
        if (focusIndex != 3) {
            layoutDialogText(text);
        }
        subPhase = 3;
    }

    // Lays out the dialog text and places the two marker cells where "#BOSS#" and "#STAR#" stood.
    private static void layoutDialogText(String text) {
        // Each marker becomes one character, and the star is searched after the boss marker is
        // replaced, so both positions index the final string; an absent marker gives -1 and is
        // skipped below.
        int bossIndex = text.indexOf("#BOSS#");
        text = strReplace(text, "#BOSS#", "➙");
        int starIndex = text.indexOf("#STAR#");
        text = strReplace(text, "#STAR#", "➙");
        short boxX = getCell(16, 1, 2);
        short boxY = getCell(16, 1, 3);
        short boxWidth = getCell(16, 1, 5);
        short boxHeight = getCell(16, 1, 6);
        Sprite font = fontSets[getCell(16, 1, 7)];
        // The layout array holds the line count in element 0 and each line's start offset at 1 + i
        // * 5; readValue gives the width of line i.
        short[] lines = font.layoutText(text, boxWidth);
        int blockHeight = font.lineOffset(lines[0]);
        int[] lineWidths = new int[lines[0]];
        int[] lineStarts = new int[lines[0]];
        for (int i = 0; i < lines[0]; i++) {
            lineWidths[i] = Sprite.readValue(lines, i);
            if (i > 0) {
                lineStarts[i] = lines[1 + i * 5];
                // A newline is inserted below at every line start after the first, so a marker
                // moves one place for each such break at or before it; a marker at 30 with a break
                // at 20 becomes 31.
                if (lineStarts[i] <= bossIndex) {
                    bossIndex++;
                }
                if (lineStarts[i] <= starIndex) {
                    starIndex++;
                }
            }
        }
        // Each newline already inserted moves the later line starts one place on.
        for (int i = 1; i < lines[0]; i++) {
            text = text.substring(0, lineStarts[i] + i - 1) + "\n" + text.substring(lineStarts[i] + i - 1);
        }
        short[] bossLines = null;
        short[] starLines = null;
        int bossX = 0;
        int bossY = 0;
        // The text up to and including the marker is laid out again. The end x of its last line is
        // placed inside that centred line, and the y is the centred block top plus the prefix
        // height minus half the font height. For cell x 10, width 200, line width 160 and end x
        // 90, bossX is 10 + 20 + 90 - 13 = 107.
        if (bossIndex > 0) {
            String bossPrefix = text.substring(0, bossIndex + 1);
            bossLines = font.layoutText(bossPrefix, boxWidth);
            font.prepareText(bossPrefix);
            int endX = Sprite.readValue(bossLines, bossLines[0] - 1);
            int endY = font.lineOffset(bossLines[0]);
            bossX = boxX + ((boxWidth - lineWidths[bossLines[0] - 1]) / 2) + endX - 13;
            bossY = boxY + (boxHeight - blockHeight) / 2 + endY - font.height() / 2;
            setCell(16, 2, 2, bossX);
            setCell(16, 2, 3, bossY);
        }
        int starX = 0;
        int starY = 0;
        if (starIndex > 0) {
            String starPrefix = text.substring(0, starIndex + 1);
            starLines = font.layoutText(starPrefix, boxWidth);
            font.prepareText(starPrefix);
            int endX = Sprite.readValue(starLines, starLines[0] - 1);
            int endY = font.lineOffset(starLines[0]);
            starX = boxX + ((boxWidth - lineWidths[starLines[0] - 1]) / 2) + endX - 13;
            starY = boxY + (boxHeight - blockHeight) / 2 + endY - font.height() / 2;
            setCell(16, 3, 2, starX);
            setCell(16, 3, 3, starY);
        }
        // Cell 1 gets the text with the explicit newlines, matching the breaks that were measured
        // above.
        setCellText(16, 1, -98, text);
    }

    // Fills the cells firstCell..lastCell of a page with the three conditions of a stage, in three
    // equal sections.
    private static void showConditions(int page, int stageIndex, int firstCell, int lastCell) {
        // A first entry of -1 means the stage has no conditions, so the whole cell range is hidden.
        if (stageGoals[stageIndex][0] == -1) {
            for (int i = firstCell; i <= lastCell; i++) {
                setFlag(page, i, false);
            }
            return;
        }
        // The range splits into three sections; for firstCell 12 and lastCell 29 each has 6 cells,
        // and labelCell..extraCell are offsets 1–5 that reach section j by adding j * stride.
        int stride = (lastCell - firstCell + 1) / 3;
        int labelCell = firstCell + 1;
        int iconCell = firstCell + 2;
        int timeCell = firstCell + 3;
        int timeIconCell = firstCell + 4;
        int extraCell = firstCell + 5;
        int shift = 0;
        if (stageGoals[stageIndex].length / 2 == 3)
        {
            shift = (getCell(page, extraCell, 2) - getCell(page, timeIconCell, 2)) / 2;
        }
        if (!isTimedStage(stageIndex) && stageGoals[stageIndex][0] != 25 && stageGoals[stageIndex][2] != 25 && stageGoals[stageIndex][4] != 25) {
            shift += (getCell(page, timeIconCell, 2) - getCell(page, iconCell, 2)) / 2;
        }
        // The shift is added to the cells' current x, so the page has to be freshly built before
        // each call, as setupStageDetail does with buildPage.
        for (int i = firstCell; i <= lastCell; i++) {
            setCell(page, i, 2, getCell(page, i, 2) + shift);
        }
        for (int j = 0; j < 3; j++) {
            // Marker 11 marks condition j as met when bit j of stageProgress[stageIndex] is set,
            // and 12 as unmet; in state 9, goalsMet decides instead, and unmet sections also get
            // field 8 set to 4 on cells labelCell and timeCell.
            int marker = 12;
            if ((stageProgress[stageIndex] & (1 << j)) != 0) {
                marker = 11;
            }
            if (state == 9) {
                marker = goalsMet[j] == 1 ? 11 : 12;
            }

            setCell(page, firstCell + j * stride, 6, marker);
            if (marker == 12) {
                setCell(page, labelCell + j * stride, 8, 4);
                setCell(page, timeCell + j * stride, 8, 4);
            }

            // Pairs are (type, value). Type 22 with value -1 shows text 63; types 25, 26 and 28
            // show icons 64, 251 and 252; type 24 shows the value with "m", and any other type
            // shows the bare value. The text slot is j - 89.
            if (stageGoals[stageIndex][j << 1] == 22 && stageGoals[stageIndex][(j << 1) + 1] == -1) {
                setCellText(page, labelCell + j * stride, j - 89, getText(63));
            } else if (stageGoals[stageIndex][j << 1] == 25 || stageGoals[stageIndex][j << 1] == 26 || stageGoals[stageIndex][j << 1] == 28) {
                int icon = -1;
                switch (stageGoals[stageIndex][j << 1]) {
                    case 22:
                        icon = 60;
                        break;
                    case 23:
                        icon = 62;
                        break;
                    case 24:
                        icon = 61;
                        break;
                    case 25:
                        icon = 64;
                        break;
                    case 26:
                        icon = 251;
                        break;
                    case 28:
                        icon = 252;
                        break;
                }
                setCell(page, labelCell + j * stride, 12, icon);
                if (stageGoals[stageIndex][j << 1] == 25) {
                    setCell(page, iconCell + j * stride, 2, getCell(page, extraCell + j * stride, 2));
                }
            } else if (stageGoals[stageIndex][j << 1] == 24) {
                setCellText(page, labelCell + j * stride, j - 89, stageGoals[stageIndex][(j << 1) + 1] + "m");
            } else {
                setCellText(page, labelCell + j * stride, j - 89, "" + stageGoals[stageIndex][(j << 1) + 1]);
            }


            setCell(page, iconCell + j * stride, 6, stageGoals[stageIndex][j << 1]);
            // With flag 0x80000, a recorded playerSpeed entry shows cells timeCell and timeIconCell
            // in whole seconds, e.g. 45300 becomes "45s".
            if (isTimedStage(stageIndex)) {
                if (playerSpeed[stage][j + 2] != -1) {
                    setFlag(page, timeCell + j * stride, true);
                    setFlag(page, timeIconCell + j * stride, true);
                    setCellText(page, timeCell + j * stride, j - 86, ((playerSpeed[stage][j + 2] / 1000)) + "s");
                }
            } else {
                // Without the flag, extraCell is mirrored across scrollRange from the section's
                // first cell; with range 240 and x 30 it lands at 210.
                setCell(page, extraCell + j * stride, 2, scrollRange - getCell(page, firstCell + j * stride, 2));
            }
        }
        // Pairs after the third are (type, section number from 1); pair (7, 2) shows cell extraCell
        // of the second section with type 7.
        for (int i = 3; i < stageGoals[stage].length / 2; i++) {
            setFlag(page, extraCell + (stageGoals[stage][(i << 1) + 1] - 1) * stride, true);
            setCell(page, extraCell + (stageGoals[stage][(i << 1) + 1] - 1) * stride, 6, stageGoals[stage][i << 1]);
        }
    }

    /**
     * Builds page 1 for the current stage and fills the conditions, cost, level icon (74 + stage),
     * status icon, status frame and dialog id, then arranges the three carousel slots.
     */
    private static void setupStageDetail() {
        buildPage(1);
        showConditions(1, stage, 12, 29);
        setCell(1, 2, 12, worldNameTexts[currentWorld]);

        setCell(1, 3, 12, 74 + stage);

        // Flag priority picks the status icon: 0x20000 gives 73, then 0x80000 gives 72, then
        // 0x100000 gives 70, and otherwise 69; the two switches below map it to the frame (field 8
        // of cell 4) and the dialog id, with 13 and 46 for icon 73.
        int statusIcon = hasFlag20000(stage) ? 73
                : isTimedStage(stage) ? 72
                : hasFlag100000(stage) ? 70
                : 69;
        setCell(1, 4, 12, statusIcon);

        int statusFrame = 13;
        switch (statusIcon) {
            case 69:
                statusFrame = 9;
                break;
            case 70:
                statusFrame = 14;
                break;
            case 72:
                statusFrame = 5;
                break;
        }
        setCell(1, 4, 8, statusFrame);

        int dialogId = 46;
        switch (statusIcon) {
            case 69:
                dialogId = 43;
                break;
            case 70:
                dialogId = 45;
                break;
            case 72:
                dialogId = 44;
                break;
        }
        setCell(1, 5, 6, dialogId);

        // Rotates the positions of cells 6, 7 and 8 so the slot matching activeSlot ends up in
        // front, and records which slot that is.
        if (activeSlot == 10) {
            short savedX = getCell(1, 6, 2);
            short savedY = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 7, 2));
            setCell(1, 6, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, getCell(1, 8, 2));
            setCell(1, 7, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, savedX);
            setCell(1, 8, 3, savedY);
            selectedSlot = 0;
        } else if (activeSlot == 42) {
            short savedX = getCell(1, 6, 2);
            short savedY = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 8, 2));
            setCell(1, 6, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, getCell(1, 7, 2));
            setCell(1, 8, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, savedX);
            setCell(1, 7, 3, savedY);
            selectedSlot = 2;
        } else {
            selectedSlot = 1;
        }
        // The live slide coordinates start from the arranged cells, and slideCount 0 puts
        // updateStageDetail in its resting branch.
        slotTimes[0] = getCell(1, 6, 2);
        slotTimes[1] = getCell(1, 6, 3);
        midPos[0] = getCell(1, 7, 2);
        midPos[1] = getCell(1, 7, 3);
        endPos[0] = getCell(1, 8, 2);
        endPos[1] = getCell(1, 8, 3);
        for (int i = 0; i < 3; i++) {
            if (i == selectedSlot) {
                tints[i] = 100;
            } else {
                tints[i] = 70;
            }
        }
        slideCount = 0;
        // Field 6 value 140 marks a slot as unavailable; updateStageDetail checks for it before
        // allowing a pick.
        if (!canAdvanceStage(0)) {
            setCell(1, 8, 6, 140);
        }
        if (!canAdvanceStage(1)) {
            setCell(1, 6, 6, 140);
        }
    }

    /**
     * Per-frame carousel handler. At rest it reacts to keys and settles the choice icon; while
     * slideCount is nonzero it moves each slot one third of the way to its neighbour's position
     * and shifts brightness toward the slot arriving in front.
     */
    private static void updateStageDetail()
    {
        if (slideCount == 0)// sliding finished
        {
            // Steps are recomputed from the current positions; x 20 moving to 110 gives 30 per
            // frame.
            stepA[0] = (midPos[0] - slotTimes[0]) / 3;
            stepA[1] = (midPos[1] - slotTimes[1]) / 3;
            stepB[0] = (endPos[0] - midPos[0]) / 3;
            stepB[1] = (endPos[1] - midPos[1]) / 3;
            stepC[0] = (slotTimes[0] - endPos[0]) / 3;
            stepC[1] = (slotTimes[1] - endPos[1]) / 3;
            // Runs only on the first resting frame after a slide or after setupStageDetail, because
            // selectedSlot is reset to -1 just below. It sets choice icon 68, 66 or 67 and hides
            // cells 11 and 31 when that slot is marked 140.
            if (selectedSlot == 0)
            {
                setCell(1, 11, 12, 68);
                if (getCell(1, 6, 6) == 140)
                {
                    setFlag(1, 31, false);
                    setFlag(1, 11, false);
                } else {
                    setFlag(1, 31, true);
                    setFlag(1, 11, true);
                }
            } else if (selectedSlot == 1) {
                setCell(1, 11, 12, 66);
                setFlag(1, 31, true);
                setFlag(1, 11, true);
            } else if (selectedSlot == 2) {
                setCell(1, 11, 12, 67);
                if (getCell(1, 8, 6) == 140)
                {
                    setFlag(1, 31, false);
                    setFlag(1, 11, false);
                } else {
                    setFlag(1, 31, true);
                    setFlag(1, 11, true);
                }
            }
            leavingSlot = -1;
            selectedSlot = -1;
            // Confirm reads the choice from the cell 11 icon; an unavailable choice returns with
            // nothing changed.
            if (isKeyHeld(49184, false)) {
                if (getCell(1, 6, 6) != 140 && getCell(1, 11, 12) == 68) {
                    stageFlagBits[stage] |= 0x40000;
                    stageFlagBits[stage] &= ~0x200000;
                } else if (getCell(1, 8, 6) != 140 && getCell(1, 11, 12) == 67) {
                    stageFlagBits[stage] |= 0x200000;
                    stageFlagBits[stage] &= ~0x40000;
                } else if (getCell(1, 11, 12) == 66) {
                    stageFlagBits[stage] &= ~0x200000;
                    stageFlagBits[stage] &= ~0x40000;
                } else {
                    return;
                }
                startSound(29);
                try {
                    // A 50 ms pause before the mode change; an interruption is ignored.
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                fadeMode = 2;
                fadeLimit = 10;
                timedStage = isTimedStage(stage);
                requestState(5);
                // advance is set only when this is not the last stage and the level is not yet
                // complete.
                if (stage != getStageStart(stagesPerWorld.length) - 1) {
                    if (!isLevelComplete(stage)) {
                        advance = true;
                    }
                }
            } else if (isKeyHeld(65536, false)) {
                subPhase = 0;
                startSound(28);
                return;
            } else {
                // Mask 4112 starts a forward slide and 8256 a backward one, each lasting three
                // frames.
                if (isKeyHeld(4112, false)) {
                    startSound(29);
                    slideCount = 3;
                } else if (isKeyHeld(8256, false)) {
                    startSound(29);
                    slideCount = -3;
                }
            }
        } else if (slideCount > 0)
        {
            slideCount--;
            slotTimes[0] += stepA[0];
            slotTimes[1] += stepA[1];
            midPos[0] += stepB[0];
            midPos[1] += stepB[1];
            endPos[0] += stepC[0];
            endPos[1] += stepC[1];
            setCell(1, 6, 2, slotTimes[0]);
            setCell(1, 6, 3, slotTimes[1]);
            setCell(1, 7, 2, midPos[0]);
            setCell(1, 7, 3, midPos[1]);
            setCell(1, 8, 2, endPos[0]);
            setCell(1, 8, 3, endPos[1]);
            // On the first slide frame the old front slot (tint above 70) becomes leavingSlot;
            // going forward, the arriving slot is the previous index, wrapping 0 to 2.
            if (leavingSlot == -1) {
                for (int idx = 0; idx < tints.length; idx++) {
                    if (tints[idx] > 70) {
                        leavingSlot = idx;
                        selectedSlot = leavingSlot == 0 ? 2 : (leavingSlot - 1);
                        break;
                    }
                }
            }
        } else {
            slideCount++;
            // Going backward reverses the forward steps: cell 6 moves toward cell 8's place, 7
            // toward 6 and 8 toward 7.
            slotTimes[0] -= stepC[0];
            slotTimes[1] -= stepC[1];
            midPos[0] -= stepA[0];
            midPos[1] -= stepA[1];
            endPos[0] -= stepB[0];
            endPos[1] -= stepB[1];
            setCell(1, 6, 2, slotTimes[0]);
            setCell(1, 6, 3, slotTimes[1]);
            setCell(1, 7, 2, midPos[0]);
            setCell(1, 7, 3, midPos[1]);
            setCell(1, 8, 2, endPos[0]);
            setCell(1, 8, 3, endPos[1]);
            if (leavingSlot == -1) {
                for (int idx = 0; idx < tints.length; idx++) {
                    if (tints[idx] > 70) {
                        leavingSlot = idx;
                        // Going backward, the arriving slot is the next index, wrapping 2 to 0.
                        selectedSlot = (leavingSlot == 2) ? 0 : (leavingSlot + 1);
                        break;
                    }
                }
            }
        }
        // Three frames of 10 take the old front slot from 100 to 70 and the new one from 70 to
        // 100, matching the values setupStageDetail sets.
        if (leavingSlot != -1) {
            tints[leavingSlot] -= 10;
            tints[selectedSlot] += 10;
        }
    }

    /**
     * Per-frame script handler. It advances or skips lines by key and handles the end of the
     * script, including a stage with no script entry.
     */
    private static void updateScript() {

        int[][] script = storyTable;
        if (bonusUnlocked) {
            script = bossScripts;
        }
        if (script.length <= stage || storyPage >= script[stage].length / 2) {
            setOverlayVisible(true);
            setHudVisible(true);
            // A finished boss script only clears bonusUnlocked and opens the unlock dialog, which
            // is skipped on the last stage.
            if (bonusUnlocked) {
                bonusUnlocked = false;
                if (stage < getStageStart(stagesPerWorld.length) - 1) {
                    showWorldGate(3);
                }
                return;
            }
            // A finished normal script sets bit 0x20 in the stage's progress, saves, and switches
            // to the carousel.
            stageProgress[stage] |= 0x20;
            saveProgress();
            subPhase = 1;
            setupStageDetail();
            setFlag(0, 41, true);
            setFlag(0, 42, true);
            return;
        }
        if (isKeyHeld(16416, false)) {
            showScriptLine(++storyPage);
            startSound(29);
        } else if (isKeyHeld(49184, false)) {
            startSound(28);
            storyPage = script[stage].length / 2;
        }
    }

    /**
     * Shows the given script line on page 12 and decides whether it uses side cell 3 (scriptFlag
     * true) or side cell 4; an index past the end only hides the overlay and HUD.
     */
    private static void showScriptLine(int line) {
        int[][] script = storyTable;
        if (bonusUnlocked) {
            script = bossScripts;
        }
        setOverlayVisible(false);
        setHudVisible(false);
        if (script.length <= stage) {
        } else if (script[stage].length / 2 <= line) {

        } else {
            setCell(12, 2, 12, script[stage][(line << 1) + 1]);
            int value = 0;
            {
                int[][] table = storyTable;
                if (bonusUnlocked) table = bossScripts;
                value = table[stage][line << 1];
            }

            // Range bounds for the even element: below 4 always uses cell 4, 4–8 always uses cell
            // 3, and 9 or more depends on the neighbouring line.
            int[] bounds = new int[]{ 4, 9, 13, 16, 20 };

            if (value < bounds[0]) {
                scriptFlag = false;
            } else if (value < bounds[1]) {
                scriptFlag = true;
            } else if (line != 0) {
                int previousValue = 0;
                {
                    int[][] table = storyTable;
                    if (bonusUnlocked) table = bossScripts;
                    previousValue = table[stage][line - 1 << 1];
                }
                // Both values become the index of the first bound above them; for example, 14 maps
                // to 3 and the previous line's 10 maps to 2, so the side flips.
                for (int t = 0; t < bounds.length; t++) {
                    if (value < bounds[t]) {
                        value = t;
                        break;
                    }
                }
                for (int t = 0; t < bounds.length; t++) {
                    if (previousValue < bounds[t]) {
                        previousValue = t;
                        break;
                    }
                }
                // the side switches when the previous line falls into another range
                if (previousValue == value ? false : true) {
                    if (!scriptFlag) {
                        scriptFlag = true;
                    } else {
                        scriptFlag = false;
                    }
                }
            } else {
                // The first line with a value of 9 or more looks at the second line: below 4 keeps
                // cell 3, 4–8 uses cell 4, and 9 or more keeps cell 3 except for the pair 16 then
                // 13.
                scriptFlag = true;
                if (script[stage].length > 2) {
                    int next = script[stage][2];
                    if (next < bounds[0]) {
                        scriptFlag = true;
                    } else if (next >= bounds[1]) {
                        if (value == 16 && next == 13) {
                            scriptFlag = false;
                        }
                    } else {
                        scriptFlag = false;
                    }
                }
            }

            // The chosen side cell gets the line's even element, and cell 1's field 6 is set to 20
            // for cell 3 or 21 for cell 4.
            if (scriptFlag) {
                setFlag(12, 3, true);
                setFlag(12, 4, false);
                setCell(12, 3, 6, script[stage][line << 1]);
                setCell(12, 1, 6, 20);
            } else {
                setFlag(12, 4, true);
                setFlag(12, 3, false);
                setCell(12, 4, 6, script[stage][line << 1]);
                setCell(12, 1, 6, 21);
            }
        }
    }

}
