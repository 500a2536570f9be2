/**
 * Runs a stage results screen and decodes page resources into tables of short fields. decodePage
 * parses a resource into per-page records, and buildPage copies them into the pageCells working
 * table. Page 11 holds the results screen, which runResultsState edits through getCell and
 * setCell. runResultsState is driven by its mode: 0 prepares the page and scores goals through
 * scoreGoals, 1 advances the row reveal in drawRows and reads keys, 2 redraws, and 3 stops
 * playback. Goal results are kept in goalsMet for the screen and in stageProgress per stage, which
 * scoreGoals saves.
 */
public final class Game extends Display2
		implements Config {
	/**
	 * Per-goal result for the screen, indices 0 to 2, where 1 means met. scoreGoals sets
	 * entries, the first branch of runResultsState mode 0 clears them all, and drawRows highlights
	 * any row whose entry is 1.
	 */
	private static int[] goalsMet;
	/**
	 * Every cell must be true for a type 22 goal whose target is -1. A null table or a null row
	 * counts as complete.
	 */
	public static boolean[][] completedRows;
    public static int state;
    private static boolean transitionFlag;
    public static int animTick;

    static int layer1Rows;
    static int cameraY;
    public static int cameraLimit;
    public static int frameTick;
    public static int frameCount;

    static int[] extendedBounds = new int[4];
    static int deathTimer;

    /**
     * Current stage index.
     */
    public static int stage = 0;
    public static boolean bonusEnabled = false;
    public static Profiler currentLink = null;
    private static int[] soundPriorities;

    private static int fadeMode;
    private static int fadeLimit;
    /**
     * Per-stage bit mask of completed goals.
     */
    private static int[] stageProgress;
    public static long stageClock;

    static boolean stageMenuOpen;

    static boolean countdownRunning;
    private static boolean mapMusicPending;
    private static int[] stagesPerWorld;
    private static boolean bonusUnlocked;
    /**
     * Set in mode 0 on the stage before getStageStart(stagesPerWorld.length). Once true, key 49184 no
     * longer leaves the screen, and key 65536 on the last stage unlocks the bonus instead of
     * resetting.
     */
    private static boolean bossAlive;
    /**
     * True while goal rows are still being revealed. Mode 1 reads the keys that leave the screen
     * only once this is false.
     */
    private boolean active;
    static boolean timedStage;
    private static boolean exitPrompted;

    // ================= PAGE DATA =================
    /**
     * Working copies of the decoded page records.
     */
    private static short[][][] pageCells;
    /**
     * Decoded records as [page][record][field]: five header fields, then sizeOfRecord(kind) body
     * fields. buildPage reads from this table and never writes to it.
     */
    private static short[][][] pageData;
    private static int[] levelRows;
    /**
     * Page that was left with key 65536 in handleInput, or -1 for none. buildPage zeroes that
     * page's levelRows and pageScroll entries and then sets this back to -1.
     */
    private static int exitedPage;
	private static int[] pageScroll;
    private static boolean dirtyLayout;
    public static Sprite[] sprites;
    private static Sprite headerWidget;
    private static Sprite arrowFont;
    private static Sprite mainFont;
    /**
     * Set in mode 0 so that mode 2 redraws on every call from then on, not only when
     * Display2.needsRedraw is set.
     */
    private static boolean active2;
    public static boolean allyMode;

    /**
     * Mode 0 prepares the screen, mode 1 handles reveal timing, keys and stat texts, mode 2 draws,
     * and mode 3 stops playback. The modes are independent ifs, so each call runs only the branch
     * that matches its value.
     */
    private void runResultsState(int mode) {
        if (mode == 0) {
            // Rebuilds the working copy of page 11 from its decoded records before the edits
            // below. decodePage(11) must already have run, or pageCells[11] is null.
            buildPage(11);
            active2 = true;
            stageMenuOpen = true;
            active = true;
            deathTimer = 0;
            Entity.pathDirty = false;
            Entity.overlayDirty = false;
            // Shift added to field 2 of records 9 to 31. With exactly three goal pairs it is half
            // the gap between records 13 and 14. When the stage is not timed and no goal is
            // type 25, half the gap between records 11 and 13 is added. For example, gaps of 40
            // and 20 give 20 + 10 = 30.
            int shift = 0;
            if (stageGoals[stage].length / 2 == 3) {
                shift = (getCell(11, 14, 2) - getCell(11, 13, 2)) / 2;
            }
            if (!isTimedStage(stage) && stageGoals[stage][0] != 25 && stageGoals[stage][2] != 25 && stageGoals[stage][4] != 25) {
                shift += (getCell(11, 13, 2) - getCell(11, 11, 2)) / 2;
            }
            for (int record = 9; record <= 31; record++) {
                setCell(11, record, 2, getCell(11, record, 2) + shift);
            }
            // Pairs beyond the third are extra goals. Their odd entry is a 1-based row and their
            // even entry a type, written into field 6 of that row's record 14; row 2 maps to
            // record 14 + 8 = 22.
            for (int index = 3; index < stageGoals[stage].length / 2; index++) {
                setCell(11, 14 + (stageGoals[stage][(index << 1) + 1] - 1 << 3), 6, stageGoals[stage][index << 1]);
            }
            boolean anyMet = goalsMet[0] == 1 || goalsMet[1] == 1 || goalsMet[2] == 1;
            // Picks one of two outcomes. In the first, goalsMet is cleared and all rows are drawn
            // at once with active false, so mode 1 does no reveal. In the second, goals are scored
            // by scoreGoals and active stays true, so mode 1 reveals the rows step by step.
            if (!anyMet && (!hasFlag20000(stage) || !Entity.extendedMode)
                    || (!hasFlag20000(stage) || !Entity.extendedMode) && (isTimedStage(stage) || !bonusEnabled) && (!isTimedStage(stage) || stageClock > 0L)) {
                setCell(11, 5, 12, 247);
                setCell(11, 7, 6, 76);
                setCell(11, 7, 2, getCell(11, 7, 2) + 25);
                resetCounters();
                startSound(4);
                for (int i2 = 0; i2 < goalsMet.length; i2++) {
                    goalsMet[i2] = 0;
                }
                drawRows(false);
                active = false;
            } else {
                setCell(11, 5, 12, 58);
                setCell(11, 7, 6, 118);
                startSound(7);
                scoreGoals(stage);
                // On the boss stage this marks bossAlive, clears flag 2 of the page and sets field
                // 6 of record 3 to 10.
                if (stage == getStageStart(stagesPerWorld.length) - 1) {
                    bossAlive = true;
                    setFlag(11, 2, false);
                    setCell(11, 3, 6, 10);
                }
            }
            // The title is string 255 followed by the 1-based stage, so stage 0 shows 1.
            setCellText(11, 6, -93, new StringBuffer().append(getString(255)).append(" ").append(stage + 1).toString());
            drawPage(11);
            updatePageState();
        }
        if (mode == 3) {
            stopIfPlaying();
        }
        if (mode == 1) {
            if (active) {
                // A first goal type of -1 means the stage has no goals, so the reveal ends at
                // once.
                if (stageGoals[stage][0] != -1) {
                    // Key 49184 skips the reveal by drawing every row. Otherwise one reveal step
                    // runs per call once animTick passes 5.
                    if (isKeyHeld(49184, false)) {
                        drawRows(false);
                        active = false;
                    } else if (animTick > 5) {
                        drawRows(true);
                    }
                } else {
                    active = false;
                }
            } else {
                setFlag(11, 3, true);
                // After the reveal, key 49184 leaves to mode 5 with fade 3 and limit 6 unless
                // bossAlive is set. Key 65536 unlocks the bonus on the last stage when bossAlive
                // is set; otherwise it resets the level and requests mode 10.
                if (isKeyHeld(49184, false) && !bossAlive) {
                    startSound(29);
                    fadeMode = 3;
                    fadeLimit = 6;
                    requestState(5);
                    mapMusicPending = true;
                } else if (isKeyHeld(65536, false)) {
                    startSound(29);
                    if (stage == getTotalSize() - 1 && bossAlive) {
                        bonusUnlocked = true;
                        fadeMode = 3;
                        fadeLimit = 22;
                        requestState(5);
                    } else {
                        resetLevel();
                        requestState(10);
                    }
                }
            }
            // The stat texts are refreshed on every update, so they follow the player's params
            // while the screen is shown.
            setCellText(11, 33, -80, new StringBuffer().append(statValue(22)).toString());
            setCellText(11, 36, -78, new StringBuffer().append(Entity.player.params[8]).toString());
            setCellText(11, 39, -81, new StringBuffer().append(formatDistance()).toString());
            // The time text depends on the stage flags. Under hasFlag20000 it is
            // stageTimes[stage][0] + params[13] - stageClock, e.g. 60000 + 500 - 20000 = 40500.
            // On a timed stage stageClock is left out. Otherwise stageClock is shown alone.
            if (hasFlag20000(stage)) {
                setCellText(11, 42, -82, new StringBuffer().append(formatTime(stageTimes[stage][0] + Entity.player.params[13] - stageClock)).toString());
            } else if (isTimedStage(stage)) {
                setCellText(11, 42, -82, new StringBuffer().append(formatTime(stageTimes[stage][0] + Entity.player.params[13])).toString());
            } else {
                setCellText(11, 42, -82, new StringBuffer().append(formatTime(stageClock)).toString());
            }
        }
        if (mode == 2 && (active2 || Display2.needsRedraw)) {
            drawHud();
            drawPage(11);
        }
    }

    /**
     * Goal row r owns records 8+8r to 15+8r. A row is drawn only while fields 8 and 10 of its
     * first record are both 0: its records are flagged, the goal text and type are set, and met
     * goals are highlighted. With stepwise false all three rows are drawn. With stepwise true the
     * method returns after the first row it draws. It also returns at an already drawn row whose
     * field 10 is at most fields 12 + 13, so rows appear one at a time. Getting past row 2 clears
     * active.
     */
    private void drawRows(boolean stepwise) {
        for (int row = 0; row < 3; row++) {
            if (getCell(11, 8 + (row << 3), 8) == 0 && getCell(11, 8 + (row << 3), 10) == 0) {
                // With stepwise false, the row's own first record is not flagged.
                for (int record = 8 + (row << 3) + (stepwise ? 0 : 1); record < 16 + (row << 3); record++) {
                    // On an untimed stage, records 12 and 13 of the row stay hidden. Instead,
                    // field 2 of record 14 becomes displayWidth minus field 2 of record 9, e.g.
                    // 240 - 30 = 210.
                    if (!isTimedStage(stage) && record >= 12 + (row << 3) && record <= 13 + (row << 3)) {
                        setCell(11, 14 + (row << 3), 2, displayWidth - getCell(11, 9 + (row << 3), 2));
                        continue;
                    }
                    // On a timed stage, a -1 threshold hides the row's records 12 and 13.
                    if (isTimedStage(stage) && stageTimes[stage][row + 2] == -1 && record >= 12 + (row << 3) && record <= 13 + (row << 3)) {
                        continue;
                    }
                    boolean extraGoalHere = false;
                    if (stageGoals[stage].length / 2 > 3) {
                        for (int index = 3; index < stageGoals[stage].length / 2; index++) {
                            if (stageGoals[stage][(index << 1) + 1] - 1 == row) {
                                extraGoalHere = true;
                                break;
                            }
                        }
                    }
                    // Record 14 of the row is shown only when an extra goal targets this row.
                    if (extraGoalHere || record != 14 + (row << 3)) {
                        setFlag(11, record, true);
                    }
                }
                int goalType = stageGoals[stage][row << 1];
                int goalTarget = stageGoals[stage][(row << 1) + 1];
                String text;
                // Type 22 shows the count after a space, or text 63 when the target is -1. Type
                // 23 shows the plain number, 24 the number with "m", and 25, 26 and 28 show fixed
                // strings.
                switch (goalType) {
                    case 22:
                        text = goalTarget == -1 ? new StringBuffer(" ").append(getString(63)).toString() : new StringBuffer(" ").append(goalTarget).toString();
                        break;
                    case 23:
                        text = String.valueOf(goalTarget);
                        break;
                    case 24:
                        text = new StringBuffer().append(goalTarget).append("m").toString();
                        break;
                    case 25:
                        text = getString(64);
                        break;
                    case 26:
                        text = getString(251);
                        break;
                    case 28:
                        text = getString(252);
                        break;
                    default:
                        text = "UNKNOWN";
                }
                setCellText(11, 10 + (row << 3), row - 99, text);
                setCell(11, 11 + (row << 3), 6, stageGoals[stage][row << 1]);
                if (stageGoals[stage][row << 1] == 25) {
                    setCell(11, 11 + (row << 3), 2, getCell(11, 13 + (row << 3), 2));
                }
                if (isTimedStage(stage)) {
                    // Thresholds are in milliseconds and shown as whole seconds, so 45500 gives
                    // "45s".
                    setCellText(11, 12 + (row << 3), row - 96, new StringBuffer().append(stageTimes[stage][row + 2] / 1000).append("s").toString());
                }
                if (goalsMet[row] == 1) {
                    setCell(11, 9 + (row << 3), 6, 11);
                    setCell(11, 10 + (row << 3), 8, 15);
                    setCell(11, 12 + (row << 3), 8, 15);
                }
                if (stepwise) {
                    return;
                }
            }
            if (stepwise) {
                if (getCell(11, 8 + (row << 3), 10) <= getCell(11, 8 + (row << 3), 12) + getCell(11, 8 + (row << 3), 13)) {
                    return;
                }
                if (row == 2) {
                    active = false;
                }
            }
        }
    }

    /**
     * The no-goal test and eligibility use stage, while goal data and masks use stageIndex; the
     * caller shown passes stage. A goal counts when it is newly met or already flagged in goalsMet.
     * Returns true only when all three mask bits are set, so a mask of 0b101 gives false.
     * saveProgress runs on every call that gets past the -1 test.
     */
    public static boolean scoreGoals(int stageIndex) {
        if (stageGoals[stage][0] == -1) {
            return false;
        }
        boolean allMet = true;
        for (int goal = 0; goal < 3; goal++) {
            check:
            if (isEligible(stage, goal)) {
                int goalType = stageGoals[stageIndex][goal << 1];
                int goalTarget = stageGoals[stageIndex][(goal << 1) + 1];
                // Type 26 is met when params[14] is 0 and the stage is timed or the bonus
                // is enabled. The generic test below always excludes type 26.
                if (goalType == 26 && statValue(goalType) == 0 && (isTimedStage(stage) || bonusEnabled)) {
                    stageProgress[stageIndex] |= 1 << goal;
                    goalsMet[goal] = 1;
                } else {
                    // Goal 22 without a target count: every row has to be completed
                    if (goalType == 22 && goalTarget == -1) {
                        // break check leaves the labelled if and skips the remaining tests. If
                        // some row is incomplete, the tests below still run, but a -1 target fails
                        // the generic test.
                        boolean allRowsComplete = true;
                        if (completedRows != null) {
                            for (int rowIndex = 0; rowIndex < completedRows.length; rowIndex++) {
                                if (completedRows[rowIndex] != null) {
                                    for (int cellIndex = 0; cellIndex < completedRows[rowIndex].length; cellIndex++) {
                                        if (!completedRows[rowIndex][cellIndex]) {
                                            allRowsComplete = false;
                                        }
                                    }
                                }
                            }
                        }
                        if (allRowsComplete) {
                            stageProgress[stageIndex] |= 1 << goal;
                            goalsMet[goal] = 1;
                            break check;
                        }
                    }
                    if (goalType == 25 && bonusEnabled) {
                        stageProgress[stageIndex] |= 1 << goal;
                        goalsMet[goal] = 1;
                    } else if (goalType == 28 && Entity.extendedMode) {
                        stageProgress[stageIndex] |= 1 << goal;
                        goalsMet[goal] = 1;
                    } else if (statValue(goalType) >= goalTarget && goalTarget != -1 && goalType != 26) {
                        stageProgress[stageIndex] |= 1 << goal;
                        goalsMet[goal] = 1;
                    }
                }
            }
            // A goalsMet entry set by an earlier evaluation still sets the bit, even when the goal
            // is not eligible now.
            if (goalsMet[goal] == 1) {
                stageProgress[stageIndex] |= 1 << goal;
            }
            if ((stageProgress[stageIndex] & 1 << goal) == 0) {
                allMet = false;
            }
        }
        saveProgress();
        return allMet;
    }

    /**
     * Maps a goal type to a player stat; unknown types, including 28, give -1. For type 24,
     * params[21] of 256000 shifted right by 8 is 1000, and 1000 * 92 / 2000 = 46.
     */
    private static int statValue(int goalType) {
        int result = 0;
        switch (goalType) {
            case 22:
                result = Entity.player.params[6] + Entity.player.params[5];
                break;
            case 23:
                result = Entity.player.params[8];
                break;
            case 24:
                result = (Entity.player.params[21] >> 8) * 92 / 2000;
                break;
            case 25:
                result = bonusEnabled ? 1 : 0;
                break;
            case 26:
                result = Entity.player.params[14];
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * The 18 page slots stay null until decodePage fills them, and levelRows and pageScroll start
     * at 0. This must run before decodePage or buildPage.
     */
    private static void initCaches() {
        pageCells = new short[18][][];
        pageData = new short[18][][];
        levelRows = new int[18];
		pageScroll = new int[18];
        for (int index = 0; index < 18; index++) {
            pageCells[index] = null;
            pageData[index] = null;
        }
    }

	/**
	 * Ids 0 to 2 map to the fonts and header widget, and other known ids map to fixed entries of
	 * sprites. An unknown id returns null.
	 */
	private static Sprite widgetFor(int id) {
		switch (id) {
			case 1:
				return arrowFont;
			case 0:
				return mainFont;
			case 2:
				return headerWidget;
			case 3:
				return sprites[37];
			case 4:
				return sprites[38];
			case 5:
				return sprites[39];
			case 6:
				return sprites[40];
			case 12:
				return sprites[22];
			case 10:
				return sprites[42];
			case 9:
				return sprites[10];
			case 14:
				return sprites[14];
			case 11:
				return sprites[33];
			case 13:
				return sprites[7];
			case 8:
				return sprites[0];
			case 7:
				return sprites[9];
			default:
				return null;
		}
	}
	/**
	 * Number of body fields per record kind, matching what decodePage reads. Kind 100 reads two
	 * shorts and five bytes, so 9 bytes become 7 fields. Unknown kinds give 0, which leaves only
	 * the header.
	 */
	private static int sizeOfRecord(int type) {
		switch (type) {
			case 100:
				return 7;
			case 101:
				return 10;
			case 102:
				return 4;
			case 103:
				return 14;
			case 104:
				return 9;
			default:
				return 0;
		}
	}
	/**
	 * Reads the 8-byte header into out[0..4]: an unsigned kind byte, three shorts and an unsigned
	 * byte. Returns the offset just past the header.
	 */
	private static int readHeader(byte[] data, int offset, short[] out) {
		out[0] = (short) (data[offset++] & 0xFF);
		out[1] = readShort(data, offset);
		offset += 2;
		out[2] = readShort(data, offset);
		offset += 2;
		out[3] = readShort(data, offset);
		offset += 2;
		out[4] = (short) (data[offset++] & 0xFF);
		return offset;
	}


	/**
	 * Copies each record, from last to first, into a fresh array in pageCells, so edits to the
	 * working table leave pageData unchanged. decodePage must already have allocated both tables
	 * for the page. Also clears the counters of the current level.
	 */
	private static void buildPage(int page) {
		// Copy the decoded records into a fresh working table
		for (int record = pageData[page].length - 1; record >= 0; record--) {
			int len = 5 + sizeOfRecord(pageData[page][record][0]);
			short[] dst = new short[len];
			pageCells[page][record] = dst;
			while (--len >= 0) {
				dst[len] = pageData[page][record][len];
			}
		}

		if (exitedPage >= 0) {
			levelRows[exitedPage] = 0;
			pageScroll[exitedPage] = 0;
			exitedPage = -1;
		}
	}

	private static void decodePage(int page) {
		byte[] data = Display2.readResource(resourceId, page);

		// First pass only counts records. It steps over the 8-byte header plus the body length for
		// each kind, so both tables can be allocated at the exact size.
		int count = 0;
		int start;
		int bodyLen;
		// Each record is an 8-byte header followed by a body whose size depends on its kind
		for (int off = 0; off < data.length; off = start + bodyLen) {
			count++;
			int kind = data[off] & 0xFF;
			off += 8;
			start = off;
			switch (kind) {
				case 100:
					bodyLen = 9;
					break;
				case 101:
					bodyLen = 14;
					break;
				case 102:
					bodyLen = 5;
					break;
				case 103:
					bodyLen = 16;
					break;
				case 104:
					bodyLen = 13;
					break;
				default:
					bodyLen = 0;
					break;
			}
		}

		// Second pass decodes each counted record in order, starting again from offset 0.
		int off = 0;

		pageData[page] = new short[count][];
		pageCells[page] = new short[count][];

		for (int i = 0; i < count; ++i) {
			int kind = data[off] & 0xFF;
			// Fields read with & 0xFF range from 0 to 255. Bytes stored as they are keep the sign,
			// giving -128 to 127.
			short[] dst = new short[5 + sizeOfRecord(kind)];
			pageData[page][i] = dst;

			switch (kind) {
				case 100: {
					int idx = readHeader(data, off, dst);
					dst[5] = Display2.readShort(data, idx);
					idx += 2;
					dst[6] = Display2.readShort(data, idx);
					idx += 2;
					dst[7] = (short) (data[idx++] & 0xFF);
					dst[8] = (short) (data[idx++] & 0xFF);
					dst[9] = (short) (data[idx++] & 0xFF);
					dst[10] = (short) (data[idx++] & 0xFF);
					dst[11] = (short) (data[idx++] & 0xFF);
					off = idx;
					break;
				}
				case 101: {
					int idx = readHeader(data, off, dst);
					dst[5] = Display2.readShort(data, idx);
					idx += 2;
					dst[6] = Display2.readShort(data, idx);
					idx += 2;
					dst[7] = (short) (data[idx++] & 0xFF);
					dst[8] = (short) (data[idx++] & 0xFF);
					dst[9] = (short) (data[idx++] & 0xFF);
					dst[10] = (short) (data[idx++] & 0xFF);
					dst[11] = data[idx++];
					dst[12] = Display2.readShort(data, idx);
					idx += 2;
					dst[13] = Display2.readShort(data, idx);
					idx += 2;
					dst[14] = data[idx++];
					off = idx;
					break;
				}
				case 102: {
					int idx = readHeader(data, off, dst);
					dst[5] = data[idx++];
					dst[6] = Display2.readShort(data, idx);
					idx += 2;
					dst[7] = data[idx++];
					dst[8] = data[idx++];
					off = idx;
					break;
				}
				case 103: {
					int idx = readHeader(data, off, dst);
					dst[5] = data[idx++];
					dst[6] = data[idx++];
					dst[7] = data[idx++];
					dst[8] = data[idx++];
					dst[9] = Display2.readShort(data, idx);
					idx += 2;
					dst[10] = data[idx++];
					dst[11] = data[idx++];
					dst[12] = data[idx++];
					dst[13] = data[idx++];
					dst[14] = data[idx++];
					dst[15] = data[idx++];
					dst[16] = data[idx++];
					dst[17] = data[idx++];
					dst[18] = Display2.readShort(data, idx);
					idx += 2;
					off = idx;
					break;
				}
				case 104: {
					int idx = readHeader(data, off, dst);
					dst[5] = Display2.readShort(data, idx);
					idx += 2;
					dst[6] = Display2.readShort(data, idx);
					idx += 2;
					dst[7] = data[idx++];
					dst[8] = data[idx++];
					dst[9] = Display2.readShort(data, idx);
					idx += 2;
					dst[10] = Display2.readShort(data, idx);
					idx += 2;
					dst[11] = data[idx++];
					dst[12] = data[idx++];
					dst[13] = data[idx++];
					off = idx;
					break;
				}
				default:
					// Any other kind is a bare header, as the first pass counts it.
					off = readHeader(data, off, dst);
					break;
			}
		}

		// A freshly decoded page gets its working copy at once, so it can be edited straight after
		// decoding.
		buildPage(page);
	}
}
