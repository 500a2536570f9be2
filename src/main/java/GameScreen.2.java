public final class GameScreen
		extends GameCanvas implements Constants {

	public static int bonusCount;
	public static int gameState;

	private static int pendingState;
	private static boolean soundOn;
	public static int blinkTick;
	static int timer;
	static int[] bounds = new int[4];

	static int[] channelPans = new int[4];

	public static int currentLevel2 = 0;
	public static boolean paused2 = false;
	public static int focus = 0;
	private static int lastScrollStep = 0;
	private static int energy;

	public static Level[] layers;
	public static String deviceModel = "";
	public static boolean dialogOpen = false;
	public static int cursorX;
	public static int cursorY;

	public static int[][] kickTableA;
	public static int[][] itemTable;

	public static int[][] choiceTable;
	private static int[][] levelData2;
	private static int[][] levelData;
	private static int[] columnOffsets;
	public static boolean[][] visited;
	private static int[] soundIds;
	private static boolean musicOn;
	private static boolean bossActive;
	private static int currentSound;
	public static boolean finished;
	public static long elapsedTime;
	static boolean boardReady;
	static boolean animating;
	static int barHeight;
	private static int fadeTarget;
	static boolean dragging;
	private static long lastTick;
	private static int difficulty;

	public static int activeGroup;
	private static int[] bonusBounds;
	public static int column;
	public static int[] animCodes;
	static boolean countdownMode;

	private static short[][][] animFrames;

	public static Sprite[] sprites;
	public static Sprite[] particles;
	public static boolean active;
	public static long lastTime;
	public static boolean camLocked;
	public static boolean airborne;
	public static boolean settingEnabled;
	private static int hudDelay;

	public static int cameraMode;

	private static void drawHud() {
		int W = screenWidth;
		int H = screenHeight;

		setClip(graphics, 0, 0, W, H, true);

		int rightX = focus >> 12;
		int bottomY = lastScrollStep >> 8;
		particles[0].drawFrame(graphics, 0, rightX, bottomY + screenHeight >> 1, 0);
		particles[0].drawFrame(graphics, 0, rightX + energy, bottomY + screenHeight >> 1, 0);
		Level.drawAll();

		if (gameState == 10 && !World.hasEffect(6)
				&& !dialogOpen
				&& !World.player.hasState(16384)) {

			// countdown levels run the clock backwards
			if (!dragging) {
				if (!countdownMode)
					elapsedTime += frameTime;
				else if (elapsedTime > 0)

					if (!World.timeFrozen) {
						elapsedTime -= frameTime;
					}
			}
		}

		hud: {
			if (dragging) {
				int SCREEN_CENTER_X = screenWidth / 2;
				int SCREEN_CENTER_Y = screenHeight / 2;

				sprites[22].drawAnimFrame(graphics, difficulty + 1, blinkTick % sprites[22].getFrameCount(1), SCREEN_CENTER_X, SCREEN_CENTER_Y, 0);

				if (lastTick == 0) lastTick = System.currentTimeMillis();

				if (System.currentTimeMillis() - lastTick > 1000) {
					difficulty--;
					lastTick = System.currentTimeMillis();
				}

				if (difficulty < 0) {
					difficulty = 3;
					lastTick = 0;
					dragging = false;
				}

				if (dragging && !animating) {
					drawCell(10, 25, 0, 0);
					break hud;
				}
			}

			// black bars grow in from top and bottom while animating
			if (animating) {
				if (barHeight < fadeTarget)
					barHeight++;

				graphics.setColor(0);
				fillRect(graphics, 0, 0, screenWidth, barHeight, true);
				fillRect(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, true);

				if (gameState == 10)
					drawCell(10, 25, 0, 0);

			} else if (barHeight > 0) {
				barHeight--;

				graphics.setColor(0x000000);
				fillRect(graphics, 0, 0, screenWidth, barHeight, true);
				fillRect(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, true);

				if (gameState == 10)
					drawCell(10, 25, 0, 0);

			} else {

				if (!boardReady) {

					setElementText(10, 3, -82, formatTime(elapsedTime));
					setElementText(10, 22, -81, getScoreText());
					setElementText(10, 6, -78, "" + World.player.stats[8]);

					int score1 = World.player.stats[5];
					int score2 = World.player.stats[6];

					if (World.scoreTransfer[1] > 0) {
						World.scoreTransfer[1] -= World.scoreTransfer[0];
						if (World.scoreTransfer[1] < 0) World.scoreTransfer[1] = 0;

						score1 += World.scoreTransfer[1];
						score2 -= World.scoreTransfer[1];
					}

					String strScore;
					if (score1 > 999) strScore = "" + score1;
					else {
						int[] digits = new int[3];
						digits[0] = score1 % 10;
						digits[1] = (score1 / 10) % 10;
						digits[2] = (score1 / 100);
						strScore = "" + digits[2] + digits[1] + digits[0];
					}

					setElementText(10, 1, -80, strScore);
					setElementText(10, 4, -79, "" + score2);

					if (World.target != null && World.isInView(World.target.x, World.target.y, bounds)) {

						int tEnd = World.eventTimer - World.eventElapsed;
						if (World.eventElapsed == 0) setElementVisible(10, 23, false);
						else {
							if (World.eventBlink && blinkTick % 2 == 0) setElementVisible(10, 23, false);
							else setElementVisible(10, 23, true);
						}

						int frameIndex;

						if (World.eventTimer == World.longEventOne || World.eventTimer == World.longEventTwo) frameIndex = 9 + 10 - tEnd;
						else frameIndex = 9 - tEnd;

						setElementValue(10, 23, 6, frameIndex);

					} else {
						setElementVisible(10, 23, false);

						if (cameraMode == 0) {
							short w = animFrames[10][22][5];
							int percent;

							if (World.player.hasState(16384))
								percent = (((World.player.x >> 8) - bonusBounds[1]) * 100) / (bonusBounds[0] << 2);

							else {
								int curTime = World.player.x >> 8;

								int levelTime = getLevelTime(Player.stage);
								int tempPercent;

								if (isLoopingLevel(currentLevel2)) {
									if (levelTime == 0) tempPercent = 100;
									else {
										if (curTime > levelTime) curTime -= getTotalTime(Player.stage);
										tempPercent = (curTime * 100) / levelTime;
									}
								} else {
									int totalTime = getTotalTime(3);
									tempPercent = (curTime * 100) / totalTime;
								}

								if (isLoopingLevel(currentLevel2)) tempPercent = tempPercent % 100;
								else tempPercent = (int)Math.min(tempPercent, 100);
								percent = tempPercent;
							}

							int angle = percent;
							angle = w * angle / 100;
							angle += animFrames[10][17][2];
							setElementValue(10, 21, 2, angle);
						}
					}

					int timerTypeEntry;

					if ((timerTypeEntry = pickReadyEntry()) > -1
							|| animFrames[10][9][8] == 1) {

						if (timerTypeEntry > -1) {

							for (int i = 9; i <= 12; i++)
								setElementVisible(10, i, true);

							setElementValue(10, 9, 10, 0);

							if (animFrames[10][13][8] == 1)
								for (int j = 13; j <= 15; j++)
									setElementVisible(10, j, false);

							boolean flagMinute = false;
							if (levelData2[currentLevel2][timerTypeEntry << 1] == 24) {
								flagMinute = true;
							}

							setElementText(10, 12, -76,
									"" + levelData2[currentLevel2][(timerTypeEntry << 1) + 1]
											+ (flagMinute ? getText(272) : ""));

							setElementValue(10, 11, 6, levelData2[currentLevel2][(timerTypeEntry << 1)]);
						}

						if (animFrames[10][13][8] == 1)
							for (int i = 10; i <= 12; i++)
								setElementVisible(10, i, false);

						if (isSpecialLevel(currentLevel2)) {
							setElementVisible(10, 21, false);
							setElementVisible(10, 17, false);
							setElementVisible(10, 22, false);
						}

						if (getElementValue(10, 9, 10) >=
								animFrames[10][9][12] + animFrames[10][9][13]) {

							if (animFrames[10][13][8] == 1) {
								setElementVisible(10, 9, false);
								for (int i = 13; i <= 15; i++)
									setElementVisible(10, i, false);
							} else {
								for (int i = 9; i <= 12; i++)
									setElementVisible(10, i, false);
							}

							setElementValue(10, 9, 10, 0);
						}
					}

					if (countdownMode) {
						if (World.hasEffect(6)) {
							setElementValue(10, 2, 6, 70);
							setSliderValue(11);
						} else {
							setElementValue(10, 2, 6, 36);

							if (elapsedTime < 10000 && blinkTick % 2 == 1)
								setSliderValue(6);
							else
								setSliderValue(0);
						}
					}

					if (isMultiPartLevel(currentLevel2))
						setElementText(10, 8, -75, "" + getText(268) + " " + (activeGroup + 1) + "/3");

					drawAnimFrames(10);

					if (World.hasEnemyBar() &&
							!World.hasEffect(10)) {

						int eH = World.player.stats[19];
						int eM = World.player.stats[20];
						int eMC = 100;

						int newPercent = (eH * eMC) / eM;

						int GX = getElementValue(10, 29, 2);
						int GY = getElementValue(10, 29, 3);
						int ID = sprites[9].getFrameId(8, 0);

						int fBox[] = new int[4];
						sprites[9].getBounds(fBox, ID, GX, GY);

						sprites[9].paintFrame(graphics, 9, 0, GX, GY, 0);

						setClip(graphics, fBox[0], fBox[1], newPercent * (fBox[2] - fBox[0])
								/ eMC, fBox[3] - fBox[1], true);

						sprites[9].paintFrame(graphics, 8, 0, GX, GY, 0);

						setClip(graphics, 0, 0, screenWidth, screenHeight, true);
					}
				}
			}
		}

		if (hudDelay < 0) {
			hudDelay += frameTime;
		}
	}

	private static void clearSlots() {
		if (columnOffsets == null) columnOffsets = new int[3];
		for (int i = 9; i <= 16; i++) {
			setElementVisible(10, i, false);
		}
	}

	private static int pickReadyEntry() {
		if (levelData2[currentLevel2][0] == -1) return -1;

		boolean isTimer = isLoopingLevel(currentLevel2);

		for (int i = 0; i < columnOffsets.length; i++) {

			if (columnOffsets[i] == 0 && isEntryAllowed(currentLevel2, i)
					&&
					(!isTimer
							||
							(isTimer &&
									(levelData[currentLevel2][i + 2] == -1
											|| elapsedTime <= levelData[currentLevel2][i + 2])))) {

				switch (levelData2[currentLevel2][i << 1]) {
					case 22:

						if (levelData2[currentLevel2][(i << 1) + 1] != -1
								&& World.player.stats[5] + World.player.stats[6] >= levelData2[currentLevel2][(i << 1) + 1]) {
							columnOffsets[i] = 1;
							return i;
						}

						break;
					case 23:

						if (World.player.stats[8] >= levelData2[currentLevel2][(i << 1) + 1]) {
							columnOffsets[i] = 1;
							return i;
						}

						break;
					case 24:

						int passedSeconds = (World.player.stats[21] >> 8) * 92 / 2000;

						if (passedSeconds >= levelData2[currentLevel2][(i << 1) + 1]) {
							columnOffsets[i] = 1;
							return i;
						}

						break;
					case 25:

						return -1;
					case 26:

						return -1;
					default:

				}
			}
		}
		return -1;
	}

	private static boolean isEntryAllowed(int levelNumber, int index) {

		if (levelData2[levelNumber].length / 2 > 3) {
			for (int i = 3; i < levelData2[levelNumber].length / 2; i++) {
				if (levelData2[levelNumber][(i << 1) + 1] - 1 == index

						&&

						(
								(levelData2[levelNumber][i << 1] == 30 && !isFirstRuleMet(levelNumber)) ||
										(levelData2[levelNumber][i << 1] == 31 && !isSecondRuleMet(levelNumber)) ||

										(

												(levelData2[levelNumber][i << 1] == 29 && isSecondRuleMet(levelNumber) && isFirstRuleMet(levelNumber))
										)
						)
				) {
					return false;
				}
			}
		}

		return true;
	}

	public static void playSound(int idx) {
		int prio;
		prio = soundIds[idx];
		tryPlaySound(idx, prio);
	}

	private static void tryPlaySound(int id, int prio) {

		if ((id < 0)

				|| !(musicOn || id < 9)

				|| !(bossActive || id > 8))
			return;

		if (isAnyPlaying()) return;
		int channel = 0;
		if (id == 16) channel = 1;
		if (id == 24) channel = 2;

		if (soundDisabled) return;

		try {
			if (isChannelPlaying(currentSound)) {

				if (prio >= soundIds[currentSound]) return;
				stopMusic();

			}

			if (!SoundManager.isPlaying(0)) {

				SoundManager.play(channel, id, soundIds[id]);
				currentSound = id;
				SoundManager.update();
			}

		} catch (Exception ex) {

		}
	}

	private static void playIfFlagged(int id) {

		if (!bossActive) return;
		int prio;
		prio = soundIds[id];
		tryPlaySound(id, prio);
	}

	private static void stopAllChannels() {
		stopChannel(0);
		stopChannel(1);
		stopChannel(2);
	}

	public static void stopChannel(int channel) {
		try {
			if (isAnyPlaying()) {
				SoundManager.stop(channel);
				SoundManager.update();

			}
		} catch (Exception ex) {

		}
	}

	public static void stopMusic() {
		try {
			SoundManager.stop(0);
			SoundManager.update();
		} catch (Exception ex) {

		}
	}

	private static boolean isChannelPlaying(int id) {
		int channel = 0;
		if (id == 16) channel = 1;
		if (id == 24) channel = 2;

		try {
			if (SoundManager.isPlaying(channel) && SoundManager.getPlayingId(channel) == id) return true;
			return false;

		} catch (Exception ex) {

		}
		return false;
	}

	// true while channel 0 holds one of the ids 0..8
	private static boolean isAnyPlaying() {
		try {
			if (!SoundManager.isPlaying(0))

				return false;
			if (SoundManager.getPlayingId(0) <= 8)

				return true;
			return false;

		} catch (Exception ex) {

		}
		return false;
	}

	private static void playForState() {
		try {
			if (isChannelPlaying(0)) return;

			stopAllChannels();

			if (!isSpecialLevel(currentLevel2)) {
				if (column == 0) playSound(3);
				else if (column == 1) playSound(2);
				else if (column == 2) playSound(4);
				else if (column == 3) playSound(5);
			} else

				playSound(1);

		} catch (Exception ex) {

		}
	}

	public static void queueSound(int st) {
		pendingState = st;
		soundOn = true;
	}

}
