/**
 * Runs the stage map, the stage dialog, the three-slot level-select carousel and a scripted
 * dialogue sequence, all on shared static state and the inherited page-cell calls (buildPage,
 * setCell, setFlag, setCellText). subPhase records which screen is up: updateStageSelect returns
 * to 0, openStageDialog always sets 3, and updateScript sets 1 after calling initLevelSelect.
 * updateScript steps through script lines with showScriptLine. When the lines run out, it either
 * opens dialog type 3 (boss scripts) or marks the stage and starts the carousel. The carousel's
 * confirm key stores the chosen slot in stageFlagBits and calls requestMode(5). On the map, dialog
 * type 3 plus a key starts the locked focusIndex 4–7 animation, which ends by advancing
 * stageIndex.
 */
public final class Game extends Display2 implements Config {

    private static int[]				IMAGEDATA			= new int[]{ 0, 12, 26, 40 };	// number shown before the star marker in the stage dialog
    /**
     * Read only when state is 9; entry j being 1 picks marker 11 for condition j in
     * showConditions, and any other value picks 12.
     */
    private static int[]				tileFlags			= null;
    public static int					state;
    static int							cameraHeight;
    static int							endCol;
    public static int					frameTick;
    public static int					frameCount;
    public static int					cameraX;
    public static int					bonusCounter;
    public static int					bestTime;
    public static int					stage				= 0;
    /**
     * Index into sprites; case 6 of updateStageSelect cycles it 0 → 42 → 10 → 0, and
     * initLevelSelect rotates the carousel from it (10 selects slot 0, 42 slot 2, anything else
     * slot 1).
     */
    private static int					activeSlot			= 0;
    /**
     * fadeMode and fadeLimit are only written here, set to 2 and 10 just before requestMode(5) in
     * updateLevelSelect.
     */
    private static int					fadeMode;
    private static int					fadeLimit;
    private static int[]				delays;						// per-stage progress bits
    static boolean						animating;
    static boolean						autoScroll;
    private static int[]				checkpoints			= null;
    /**
     * Current map stage, kept within 0..COST.length-1 by the scroll keys and advanced by one at
     * the end of the unlock sequence; it indexes IMAGEDATA and stageCosts.
     */
    private static int					stageIndex;
    private static int[]				COST;
    private static int[]				stageCosts;
    private static int					animStep;
    private static int					animStepY;
    private static int					delay;
    private static boolean				advance;
    private static int					subPhase;
    private static int					animId;
    /**
     * Holds the dialog type (0–3) set by openStageDialog; in updateStageSelect the values 4–7 then
     * serve as the steps of the unlock animation.
     */
    private static int					focusIndex;
    /**
     * While true, updateStageSelect runs only the focusIndex 4–7 sequence and ignores the map
     * keys.
     */
    private static boolean				cameraLocked;
    /**
     * Frame count of the current move, copied from delay in case 4, so (moveTotal - delay) *
     * animStep gives the x offset reached.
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
    private static int					slideTarget;
    private static int					selectedSlot;
    /**
     * Per-stage flat pairs: the even element of pair i picks the dialogue side and goes to field 6
     * of cell 3 or 4, and the odd element goes to field 12 of cell 2 on page 12.
     */
    private static int[][]				levelLinks;
    private static int[][]				bossScripts;
    /**
     * Makes updateScript and showScriptLine read bossScripts instead of levelLinks, and makes the
     * end of the script open dialog type 3.
     */
    private static boolean				bonusUnlocked;
    /**
     * Index of the current script line; setting it to the pair count ends the script on the next
     * update.
     */
    private static int					bonusSelection;
    private static boolean				scriptFlag;
    private int[][]						colorTable			= new int[][] { { 105, 106, 107 }, { 112, 108, 111 }, { 105, 109, 104 } };
    static boolean						hasBonusItem;
    static boolean						hasShieldItem;

    /**
     * Indexed [page][cell][field]; fields 2 and 3 are used as x and y when moving between stage
     * anchors.
     */
    private static short[][][]			anchorTable;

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
    private static void updateStageSelect() {
        if (cameraLocked) {
            switch (focusIndex) {
                case 4:
                    {
                        // Each stage owns 8 anchors, so for stageIndex 1 the move goes from anchor
                        // 15 (offset 7 of stage 1) to anchor 17 (offset 1 of stage 2).
                        int bossPoseGroup = 1 + (stageIndex + 1 << 3);
                        int closedSponge = 7 + (stageIndex << 3);
                        if (!isScrolling())
                        {
                            int diffX = anchorTable[0][bossPoseGroup][2] - anchorTable[0][closedSponge][2];
                            int diffY = anchorTable[0][bossPoseGroup][3] - anchorTable[0][closedSponge][3];
                            // The frame count is the x distance divided by 7, so each step is
                            // about 7 pixels; for diffX 140 and diffY 40, delay is 20, animStep 7
                            // and animStepY 2.
                            delay = moveTotal = diffX / 7;
                            animStep = diffX / delay;
                            animStepY = diffY / delay;
                        } else {
                            updateLevel(0);
                            // Once the covered x reaches scrollRange, all 32 page-0 anchors shift
                            // left by one screen and the sequence waits in case 5 for the scroll
                            // to stop.
                            if (anchorTable[0][closedSponge][2] + (moveTotal - delay) * animStep >= scrollRange) {
                                focusIndex = 5;
                                for (int q = 0; q < 32; q++) {
                                    anchorTable[0][q][2] -= scrollRange;
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    updateLevel(0);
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
                        stageIndex++;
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
            sendKey(29);
            cameraLocked = true;
            focusIndex = 4;
            animId = 2;
        } else if (isKeyHeld(524288, false) && stageIndex < COST.length - 1 && focusIndex != 3) {
            sendKey(29);
            scrollDir = 1;
            fadeTime = scrollRange / 240;
            subPhase = 0;
        } else if (isKeyHeld(262144, false) && stageIndex > 0 && focusIndex != 3) {
            sendKey(29);
            scrollDir = -1;
            fadeTime = scrollRange / 240;
            subPhase = 0;
        }
        setCell(0, 33, 12, stageCosts[stageIndex]);
    }

    /**
     * Rebuilds page 16 for a dialog of the given type. Types 0–2 compose a string with the #BOSS#
     * and #STAR# markers and lay it out. Type 3 fills its own cells. Every type leaves subPhase at
     * 3.
     */
    private static void openStageDialog(int type) {
        setHudVisible(true);
        setOverlayVisible(false);

        buildPage(16);

        focusIndex = type;
        String text = null;
        switch (focusIndex) {
            case 0:
                // Type 0 carries both markers; with stageIndex 1 the number before the star marker
                // is 12.
                text = getText(262) + "#BOSS#" + getText(263) + " " + IMAGEDATA[stageIndex] + "#STAR#" + getText(264);
                break;
            case 1:
                text = getText(262) + "#BOSS#" + getText(264);
                break;
            case 2:
                text = getText(261) + " " + IMAGEDATA[stageIndex] + "#STAR#" + getText(264);
                break;
            case 3:
                setHudVisible(false);
                // Type 3 hides cells 1–3 and shows 4–8, always skipping 6 and skipping 8 on
                // stageIndex 2, where text 259 is also left out.
                for (int i = 1; i <= 3; i++) {
                    setFlag(16, i, false);
                }
                for (int i = 4; i <= 8; i++) {
                    if (stageIndex == 2 && i == 8) {
                        continue;
                    }
                    if (i == 6) {
                        continue;
                    }
                    setFlag(16, i, true);
                }
                text = getText(258) + (stageIndex == 2 ? "" : " " + getText(259));
                // Shows the cost of the next stage, so stageIndex + 1 must still be inside
                // stageCosts.
                setCell(16, 4, 12, stageCosts[stageIndex + 1]);
                setCell(16, 8, 5, stageIndex == 0 ? 10 : 9);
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
    private static void layoutDialogText(String look) {
        // Each marker becomes one character, and the star is searched after the boss marker is
        // replaced, so both positions index the final string; an absent marker gives -1 and is
        // skipped below.
        int posBoss = look.indexOf("#BOSS#");
        look = strReplace(look, "#BOSS#", "➙");
        int posFlag = look.indexOf("#STAR#");
        look = strReplace(look, "#STAR#", "➙");
        short textCellX = getCell(16, 1, 2);
        short textCellY = getCell(16, 1, 3);
        short textCellWidth = getCell(16, 1, 5);
        short textCellHeight = getCell(16, 1, 6);
        Sprite font = fontSets[getCell(16, 1, 7)];
        // The layout array holds the line count in element 0 and each line's start offset at 1 + i
        // * 5; readValue gives the width of line i.
        short[] mylayout = font.layoutText(look, textCellWidth);
        int blockHeight = font.lineOffset(mylayout[0]);
        int[] lineWidth = new int[mylayout[0]];
        int[] startOffset = new int[mylayout[0]];
        for (int i = 0; i < mylayout[0]; i++) {
            lineWidth[i] = Sprite.readValue(mylayout, i);
            if (i > 0) {
                startOffset[i] = mylayout[1 + i * 5];
                // A newline is inserted below at every line start after the first, so a marker
                // moves one place for each such break at or before it; a marker at 30 with a break
                // at 20 becomes 31.
                if (startOffset[i] <= posBoss) {
                    posBoss++;
                }
                if (startOffset[i] <= posFlag) {
                    posFlag++;
                }
            }
        }
        // Each newline already inserted moves the later line starts one place on.
        for (int i = 1; i < mylayout[0]; i++) {
            look = look.substring(0, startOffset[i] + i - 1) + "\n" + look.substring(startOffset[i] + i - 1);
        }
        short[] mylayoutBoss = null;
        short[] mylayoutFlag = null;
        int pozX = 0;
        int pozY = 0;
        // The text up to and including the marker is laid out again. The end x of its last line is
        // placed inside that centred line, and the y is the centred block top plus the prefix
        // height minus half the font height. For cell x 10, width 200, line width 160 and end x
        // 90, pozX is 10 + 20 + 90 - 13 = 107.
        if (posBoss > 0) {
            String soFar = look.substring(0, posBoss + 1);
            mylayoutBoss = font.layoutText(soFar, textCellWidth);
            font.prepareText(soFar);
            int endX = Sprite.readValue(mylayoutBoss, mylayoutBoss[0] - 1);
            int endY = font.lineOffset(mylayoutBoss[0]);
            pozX = textCellX + ((textCellWidth - lineWidth[mylayoutBoss[0] - 1]) / 2) + endX - 13;
            pozY = textCellY + (textCellHeight - blockHeight) / 2 + endY - font.height() / 2;
            setCell(16, 2, 2, pozX);
            setCell(16, 2, 3, pozY);
        }
        int pozX2 = 0;
        int pozY2 = 0;
        if (posFlag > 0) {
            String soFarFlag = look.substring(0, posFlag + 1);
            mylayoutFlag = font.layoutText(soFarFlag, textCellWidth);
            font.prepareText(soFarFlag);
            int endX = Sprite.readValue(mylayoutFlag, mylayoutFlag[0] - 1);
            int endY = font.lineOffset(mylayoutFlag[0]);
            pozX2 = textCellX + ((textCellWidth - lineWidth[mylayoutFlag[0] - 1]) / 2) + endX - 13;
            pozY2 = textCellY + (textCellHeight - blockHeight) / 2 + endY - font.height() / 2;
            setCell(16, 3, 2, pozX2);
            setCell(16, 3, 3, pozY2);
        }
        // Cell 1 gets the text with the explicit newlines, matching the breaks that were measured
        // above.
        setCellText(16, 1, -98, look);
    }

    // Fills the cells stop..Y of a page with the three conditions of an item, in three equal sections.
    private static void showConditions(int group, int item, int stop, int Y) {
        // A first entry of -1 means the item has no conditions, so the whole cell range is hidden.
        if (conditions[item][0] == -1) {
            for (int i = stop; i <= Y; i++) {
                setFlag(group, i, false);
            }
            return;
        }
        // The range splits into three sections; for stop 12 and Y 29 each has 6 cells, and y2..y6
        // are offsets 1–5 that reach section j by adding j * menuSectionHeight.
        int menuSectionHeight = (Y - stop + 1) / 3;
        int y2 = stop + 1;
        int y3 = stop + 2;
        int y4 = stop + 3;
        int y5 = stop + 4;
        int y6 = stop + 5;
        int translateX = 0;
        if (conditions[item].length / 2 == 3)
        {
            translateX = (getCell(group, y6, 2) - getCell(group, y5, 2)) / 2;
        }
        if (!hasFlag80000(item) && conditions[item][0] != 25 && conditions[item][2] != 25 && conditions[item][4] != 25) {
            translateX += (getCell(group, y5, 2) - getCell(group, y3, 2)) / 2;
        }
        // The shift is added to the cells' current x, so the page has to be freshly built before
        // each call, as initLevelSelect does with buildPage.
        for (int i = stop; i <= Y; i++) {
            setCell(group, i, 2, getCell(group, i, 2) + translateX);
        }
        for (int j = 0; j < 3; j++) {
            // Marker 11 marks condition j as met when bit j of delays[item] is set, and 12 as
            // unmet; in state 9, tileFlags decides instead, and unmet sections also get field 8
            // set to 4 on cells y2 and y4.
            int fileX = 12;
            if ((delays[item] & (1 << j)) != 0) {
                fileX = 11;
            }
            if (state == 9) {
                fileX = tileFlags[j] == 1 ? 11 : 12;
            }

            setCell(group, stop + j * menuSectionHeight, 6, fileX);
            if (fileX == 12) {
                setCell(group, y2 + j * menuSectionHeight, 8, 4);
                setCell(group, y4 + j * menuSectionHeight, 8, 4);
            }

            // Pairs are (type, value). Type 22 with value -1 shows text 63; types 25, 26 and 28
            // show icons 64, 251 and 252; type 24 shows the value with "m", and any other type
            // shows the bare value. The text slot is j - 89.
            if (conditions[item][j << 1] == 22 && conditions[item][(j << 1) + 1] == -1) {
                setCellText(group, y2 + j * menuSectionHeight, j - 89, getText(63));
            } else if (conditions[item][j << 1] == 25 || conditions[item][j << 1] == 26 || conditions[item][j << 1] == 28) {
                int fileX2 = -1;
                switch (conditions[item][j << 1]) {
                    case 22:
                        fileX2 = 60;
                        break;
                    case 23:
                        fileX2 = 62;
                        break;
                    case 24:
                        fileX2 = 61;
                        break;
                    case 25:
                        fileX2 = 64;
                        break;
                    case 26:
                        fileX2 = 251;
                        break;
                    case 28:
                        fileX2 = 252;
                        break;
                }
                setCell(group, y2 + j * menuSectionHeight, 12, fileX2);
                if (conditions[item][j << 1] == 25) {
                    setCell(group, y3 + j * menuSectionHeight, 2, getCell(group, y6 + j * menuSectionHeight, 2));
                }
            } else if (conditions[item][j << 1] == 24) {
                setCellText(group, y2 + j * menuSectionHeight, j - 89, conditions[item][(j << 1) + 1] + "m");
            } else {
                setCellText(group, y2 + j * menuSectionHeight, j - 89, "" + conditions[item][(j << 1) + 1]);
            }


            setCell(group, y3 + j * menuSectionHeight, 6, conditions[item][j << 1]);
            // With flag 0x80000, a recorded playerSpeed entry shows cells y4 and y5 in whole
            // seconds, e.g. 45300 becomes "45s".
            if (hasFlag80000(item)) {
                if (playerSpeed[stage][j + 2] != -1) {
                    setFlag(group, y4 + j * menuSectionHeight, true);
                    setFlag(group, y5 + j * menuSectionHeight, true);
                    setCellText(group, y4 + j * menuSectionHeight, j - 86, ((playerSpeed[stage][j + 2] / 1000)) + "s");
                }
            } else {
                // Without the flag, y6 is mirrored across scrollRange from the section's first
                // cell; with range 240 and x 30 it lands at 210.
                setCell(group, y6 + j * menuSectionHeight, 2, scrollRange - getCell(group, stop + j * menuSectionHeight, 2));
            }
        }
        // Pairs after the third are (type, section number from 1); pair (7, 2) shows cell y6 of
        // the second section with type 7.
        for (int i = 3; i < conditions[stage].length / 2; i++) {
            setFlag(group, y6 + (conditions[stage][(i << 1) + 1] - 1) * menuSectionHeight, true);
            setCell(group, y6 + (conditions[stage][(i << 1) + 1] - 1) * menuSectionHeight, 6, conditions[stage][i << 1]);
        }
    }

    /**
     * Builds page 1 for the current stage and fills the conditions, cost, level icon (74 + stage),
     * status icon, animation and dialog ids, then arranges the three carousel slots.
     */
    private static void initLevelSelect() {
        buildPage(1);
        showConditions(1, stage, 12, 29);
        setCell(1, 2, 12, stageCosts[stageIndex]);

        int levelIcon = 74 + stage;
        setCell(1, 3, 12, levelIcon);

        // Flag priority picks the status icon: 0x20000 gives 73, then 0x80000 gives 72, then
        // 0x100000 gives 70, and otherwise 69; the two switches below map it to animation and
        // dialog ids, with 13 and 46 for icon 73.
        int statusIcon = hasFlag20000(stage) ? 73
                : hasFlag80000(stage) ? 72
                : hasFlag100000(stage) ? 70
                : 69;
        setCell(1, 4, 12, statusIcon);

        int animId = 13;
        switch (statusIcon) {
            case 69:
                animId = 9;
                break;
            case 70:
                animId = 14;
                break;
            case 72:
                animId = 5;
                break;
        }
        setCell(1, 4, 8, animId);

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
            short myx = getCell(1, 6, 2);
            short myy = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 7, 2));
            setCell(1, 6, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, getCell(1, 8, 2));
            setCell(1, 7, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, myx);
            setCell(1, 8, 3, myy);
            selectedSlot = 0;
        } else if (activeSlot == 42) {
            short myx = getCell(1, 6, 2);
            short myy = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 8, 2));
            setCell(1, 6, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, getCell(1, 7, 2));
            setCell(1, 8, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, myx);
            setCell(1, 7, 3, myy);
            selectedSlot = 2;
        } else {
            selectedSlot = 1;
        }
        // The live slide coordinates start from the arranged cells, and slideCount 0 puts
        // updateLevelSelect in its resting branch.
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
        // Field 6 value 140 marks a slot as unavailable; updateLevelSelect checks for it before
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
    private static void updateLevelSelect()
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
            // Runs only on the first resting frame after a slide or after initLevelSelect, because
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
            slideTarget = -1;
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
                sendKey(29);
                try {
                    // A 50 ms pause before the mode change; an interruption is ignored.
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                fadeMode = 2;
                fadeLimit = 10;
                hasBonusItem = hasFlag80000(stage);
                requestMode(5);
                // advance is set only when this is not the last stage and the level is not yet
                // complete.
                if (stage != getStageStart(COST.length) - 1) {
                    if (!isLevelComplete(stage)) {
                        advance = true;
                    }
                }
            } else if (isKeyHeld(65536, false)) {
                subPhase = 0;
                sendKey(28);
                return;
            } else {
                // Mask 4112 starts a forward slide and 8256 a backward one, each lasting three
                // frames.
                if (isKeyHeld(4112, false)) {
                    sendKey(29);
                    slideCount = 3;
                } else if (isKeyHeld(8256, false)) {
                    sendKey(29);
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
            // On the first slide frame the old front slot (tint above 70) becomes slideTarget;
            // going forward, the arriving slot is the previous index, wrapping 0 to 2.
            if (slideTarget == -1) {
                for (int idx = 0; idx < tints.length; idx++) {
                    if (tints[idx] > 70) {
                        slideTarget = idx;
                        selectedSlot = slideTarget == 0 ? 2 : (slideTarget - 1);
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
            if (slideTarget == -1) {
                for (int idx = 0; idx < tints.length; idx++) {
                    if (tints[idx] > 70) {
                        slideTarget = idx;
                        // Going backward, the arriving slot is the next index, wrapping 2 to 0.
                        selectedSlot = (slideTarget == 2) ? 0 : (slideTarget + 1);
                        break;
                    }
                }
            }
        }
        // Three frames of 10 take the old front slot from 100 to 70 and the new one from 70 to
        // 100, matching the values initLevelSelect sets.
        if (slideTarget != -1) {
            tints[slideTarget] -= 10;
            tints[selectedSlot] += 10;
        }
    }

    /**
     * Per-frame script handler. It advances or skips lines by key and handles the end of the
     * script, including a stage with no script entry.
     */
    private static void updateScript() {

        int[][] ani = levelLinks;
        if (bonusUnlocked) {
            ani = bossScripts;
        }
        if (ani.length <= stage || bonusSelection >= ani[stage].length / 2) {
            setOverlayVisible(true);
            setHudVisible(true);
            // A finished boss script only clears bonusUnlocked and opens the unlock dialog, which
            // is skipped on the last stage.
            if (bonusUnlocked) {
                bonusUnlocked = false;
                if (stage < getStageStart(COST.length) - 1) {
                    openStageDialog(3);
                }
                return;
            }
            // A finished normal script sets bit 0x20 in the stage's progress, saves, and switches
            // to the carousel.
            delays[stage] |= 0x20;
            saveProgress();
            subPhase = 1;
            initLevelSelect();
            setFlag(0, 41, true);
            setFlag(0, 42, true);
            return;
        }
        if (isKeyHeld(16416, false)) {
            showScriptLine(++bonusSelection);
            sendKey(29);
        } else if (isKeyHeld(49184, false)) {
            sendKey(28);
            bonusSelection = ani[stage].length / 2;
        }
    }

    /**
     * Shows script line item on page 12 and decides whether it uses side cell 3 (scriptFlag true)
     * or side cell 4; an index past the end only hides the overlay and HUD.
     */
    private static void showScriptLine(int item) {
        int[][] ani = levelLinks;
        if (bonusUnlocked) {
            ani = bossScripts;
        }
        setOverlayVisible(false);
        setHudVisible(false);
        if (ani.length <= stage) {
        } else if (ani[stage].length / 2 <= item) {

        } else {
            setCell(12, 2, 12, ani[stage][(item << 1) + 1]);
            int ca2 = 0;
            {
                int[][] ani2 = levelLinks;
                if (bonusUnlocked) ani2 = bossScripts;
                ca2 = ani2[stage][item << 1];
            }
            int ux = ca2;

            // Range bounds for the even element: below 4 always uses cell 4, 4–8 always uses cell
            // 3, and 9 or more depends on the neighbouring line.
            int[] pos = new int[]{ 4, 9, 13, 16, 20 };

            if (ux < pos[0]) {
                scriptFlag = false;
            } else if (ux < pos[1]) {
                scriptFlag = true;
            } else if (item != 0) {
                int ca5 = 0;
                {
                    int[][] ani5 = levelLinks;
                    if (bonusUnlocked) ani5 = bossScripts;
                    ca5 = ani5[stage][item - 1 << 1];
                }
                int uy = ca5;
                // Both values become the index of the first bound above them; for example, 14 maps
                // to 3 and the previous line's 10 maps to 2, so the side flips.
                for (int t = 0; t < pos.length; t++) {
                    if (ux < pos[t]) {
                        ux = t;
                        break;
                    }
                }
                for (int t = 0; t < pos.length; t++) {
                    if (uy < pos[t]) {
                        uy = t;
                        break;
                    }
                }
                // the side switches when the previous line falls into another range
                if (uy == ux ? false : true) {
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
                if (ani[stage].length > 2) {
                    int next = ani[stage][2];
                    if (next < pos[0]) {
                        scriptFlag = true;
                    } else if (next >= pos[1]) {
                        if (ux == 16 && next == 13) {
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
                setCell(12, 3, 6, ani[stage][item << 1]);
                setCell(12, 1, 6, 20);
            } else {
                setFlag(12, 4, true);
                setFlag(12, 3, false);
                setCell(12, 4, 6, ani[stage][item << 1]);
                setCell(12, 1, 6, 21);
            }
        }
    }

}
