/**
 * Drives level loading, saving and the stage-select screen for the game, keeping all of it in
 * static fields that persist across calls. updateState performs one loading step per call, indexed
 * by progressDone, in a fixed order: open packs, read entries, build per-level Sound objects, fill
 * the shared sprites slots, then size the world grid. processPhase runs the stage-select screen in
 * three modes (reset, update, draw) and takes its level data from the delays bit fields.
 * saveProgress writes the same flags and counters into one 100-byte record. The helpers compute
 * page offsets, collected-item totals and elapsed time or distance text from this shared state.
 */
public final class Game extends Display2 implements Config {

   private static int[] columnOffsets = new int[]{0, 12, 26, 40};
   private static int[] cellFlags;
   public static boolean[][] completedRows;
   private static int gameMode;
   public static int state;
   static int cameraWidth;
   static int cameraHeight;
   static int endCol;
   static int endRow;
   static int coins;
   static int lastIndex;
   public static int cameraLimit;
   public static int frameTick;
   public static int frameCount;
   public static int cameraX;
   public static int bonusCounter;
   public static int bestTime;
   static int deathTimer;
   public static int stage = 0;
   public static boolean bonusEnabled = false;
   private static int activeSlot = 0;
   public static Sound[] spriteObjects;
   public static Profiler currentLink = null;
   private static boolean lowKeysEnabled;
   private static boolean highKeysEnabled;
   private static int progressDone;
   private static boolean fastLoad;
   private static int stepCode;
   private static int levelIndex;
   private byte[] extraData = null;
   static boolean bonusUnlocked2;
   private static int[] delays;
   private static int[] savedIndices;
   public static long creditTotal;
   static boolean animating;
   private static boolean flagReset;
   static boolean autoScroll;
   public static int[] frameDelays;
   private static int[] checkpoints;
   private static boolean endingShown;
   private static int stageIndex;
   private static int[] pageSizes;
   private static int[] stageCosts;
   private static int moveStep;
   private static int moveStepY;
   private static int delay;
   private static boolean advance;
   private static int totalCollected;
   private static int[] slotScores;
   private static int subPhase;
   private static int animId;
   private static int focusIndex;
   private static boolean cameraLocked;
   private static int moveTotal;
   private static boolean flipFlag;
   private static int[][] levelLinks;
   private static int[][] bossScripts;
   private static boolean bonusUnlocked;
   private static int bonusSelection;
   private static boolean bossAlive;
   private int[][] colorTable = {{105, 106, 107}, {112, 108, 111}, {105, 109, 104}};
   static boolean hasBonusItem;
   static boolean hasShieldItem;
   private static short[][][] anchorTable;
   private static int scrollDir;
   private static int fadeTime;
   private static int[] levelRows;
   private static boolean dirtyLayout;
   public static Sprite[] sprites;
   public static Sprite[] screenSprites;
   private static boolean active2;
   private static byte[] animData;
   public static long versionStamp;
   private static int loadingIndex;
   private static int stepBase;
   private static int[] stageFlagBits;
   private static byte[] pathBuffer;
   private static byte[] pixelData;
   private static byte[] paletteBuffer;
   private byte[] maskData;
   public static boolean allyMode;
   public static boolean debugMode;
   public static Sound playerSprite;

   // Performs one loading step, selected by progressDone.
   private void updateState() {
      // Reads the code of the current entry in sequences[stage]; once levelIndex has run past the
      // end, stepCode keeps its last value.
      if (levelIndex < sequences[stage].length) {
         stepCode = sequences[stage][levelIndex];
      }

      // If step 13 is reached before any player object exists, the sequence rewinds to step 6 with
      // stepCode 47, so the player pack is loaded as one extra entry after the stage's own list.
      if (progressDone == 13 && playerSprite == null) {
         progressDone = 6;
         stepCode = 47;
         ++levelIndex;
      }

      if (progressDone == 1) {
         // Each step runs only when progressDone equals its number. The completed-rows table is
         // allocated only for stages with this flag, just before the settings record is written.
         if (hasFlag100000(stage)) {
            completedRows = new boolean[116][];
         }

         versionStamp = 1091567620L;
         saveProgress();
      }

      if (progressDone == 2) {
         // Two empty placeholder sprites are created here so that steps 4 and 5 can overwrite
         // slots 0 and 1.
         screenSprites = new Sprite[2];
         screenSprites[0] = new Sprite();
         screenSprites[1] = new Sprite();
      } else if (progressDone == 3) {
         // The pack name is "/" followed by Config.scale plus the low byte of the stage's flag
         // word, added as numbers. For example, 3 plus 0x0105 masked to 5 gives "/8".
         int i = stageFlagBits[stage];
         i &= 255;
         Display2.loadPack(new StringBuffer("/").append(Config.scale + i).toString());
      } else if (progressDone == 4) {
         if (!isTypeThree(stage)) {
            screenSprites[0] = loadLayer(0, 1, false, false);
         } else {
            screenSprites[0] = loadLayer(0, 1, false, false);
         }
      } else if (progressDone == 5) {
         screenSprites[1] = loadLayer(1, 1, true, true);
      } else if (progressDone == 6) {
         // Closes the pack opened in step 3 and takes the camera size from the current screen.
         // Layer 0 is built only on the first pass (levelIndex 0), from pack /130 for type-three
         // stages and /129 otherwise, so later passes through step 6 do not rebuild it.
         Display2.releasePack();
         cameraWidth = Display2.screenWidth;
         cameraHeight = Display2.screenHeight;
         if (levelIndex == 0) {
            Layers.setViewSize(cameraWidth, cameraHeight);
            if (!isTypeThree(stage)) {
               Display2.loadPack("/129");
               Layers.create(0, Display2.readEntry(Display2.pack, 0), Display2.readEntry(Display2.pack, 1), null, screenSprites[0], true, 1, 0);
               Layers.setOrigin(0, 0, 0);
               Display2.releasePack();
            } else {
               Display2.loadPack("/130");
               Layers.create(0, Display2.readEntry(Display2.pack, 0), Display2.readEntry(Display2.pack, 1), null, screenSprites[0], true, 1, 0);
               Layers.setOrigin(0, 0, 0);
               Display2.releasePack();
            }
         }
      } else if (progressDone == 7) {
         // Opens the pack for the current entry, numbered stepBase plus stepCode, and clears the
         // world object count before the objects are built.
         Display2.loadPack(new StringBuffer("/").append(stepBase + stepCode).toString());
         World.objectCount = 0;
      } else if (progressDone == 8) {
         // Steps 8 to 11 read pack entries 0 to 5 into fields. The entries are spread over several
         // calls so that no single frame does all the reading.
         pathBuffer = Display2.readEntry(Display2.pack, 0);
         pixelData = Display2.readEntry(Display2.pack, 1);
         paletteBuffer = Display2.readEntry(Display2.pack, 2);
      } else if (progressDone == 9) {
         maskData = Display2.readEntry(Display2.pack, 3);
      } else if (progressDone == 10) {
         animData = Display2.readEntry(Display2.pack, 4);
      } else if (progressDone == 11) {
         extraData = Display2.readEntry(Display2.pack, 5);
      } else if (progressDone == 12) {
         // The pack is closed before the objects are built, because every entry has already been
         // copied into fields.
         Display2.releasePack();
         if (stepCode == 47) {
            // Code 47 builds the shared player object; its start checkpoint is the first int of
            // the path data times 20.
            playerSprite = new Sound(pixelData, paletteBuffer, pathBuffer, maskData, animData, extraData, 0);
            playerSprite.levelId = 47;
            checkpoints[0] = Display2.readInt(pathBuffer, 0) * 20;
         } else {
            // Other codes fill spriteObjects and frameDelays at the current level index. The delay
            // is also the leading path int times 20, so a value of 3 gives 60.
            spriteObjects[levelIndex] = new Sound(pixelData, paletteBuffer, pathBuffer, maskData, animData, extraData, levelIndex);
            frameDelays[levelIndex] = Display2.readInt(pathBuffer, 0) * 20;
            // For an entry with code 69, the delay is taken from the animation data instead. The
            // data holds records, each one a count byte followed by that many little-endian 16-bit
            // values. The first record whose value 0 is 102 and whose value 7 is 3 sets the delay
            // to value 2 plus 20, and the scan then stops.
            if (levelIndex == sequences[stage].length || sequences[stage][levelIndex] == 69) {
               int i = 0;

               while (i < animData.length) {
                  int j = animData[i++] & 255;
                  short[] record = new short[j];

                  for (int k = 0; k < j; ++k) {
                     record[k] = (short)(animData[i] & 255 | (animData[i + 1] & 255) << 8);
                     i += 2;
                  }

                  if (record[0] == 102 && record[7] == 3) {
                     frameDelays[levelIndex] = record[2] + 20;
                     break;
                  }
               }
            }

            // While more entries remain, the step jumps back to 6 and the next entry loads in the
            // following steps. Only after the last entry does progressDone move on to 13.
            if (levelIndex < sequences[stage].length - 1) {
               progressDone = 6;
               fastLoad = true;
               ++levelIndex;
            }
         }

         extraData = null;
      } else if (progressDone == 13) {
         if (fastLoad) {
            fastLoad = false;
         }

         // Opens the shared sprite pack; loadingIndex restarts at 0 for steps 20 to 83.
         Display2.loadPack("/1");
         loadingIndex = 0;
      } else if (progressDone >= 20 && progressDone < 84) {
         // Each step from 20 to 83 handles at most one sprite slot. Only slots 0 to 31 are
         // touched, and loadingIndex still advances on every step, so the later steps do nothing.
         if (loadingIndex <= 31) {
            new StringBuffer("_spr_loadingID = ").append(loadingIndex);
            if (loadingIndex != 1 && loadingIndex != 8) {
               if (loadingIndex != 14 || stage != getTotalSize() - 1) {
                  if (loadingIndex == 9) {
                     // Slot 7 chooses its third load argument by stage flag: 10 with flag 40000,
                     // 12 with flag 200000, otherwise 9. Slot 18 is loaded through loadLayerWith
                     // with extra arguments.
                     sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                  } else if (loadingIndex == 7) {
                     if (hasFlag40000(stage)) {
                        sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 10, true, true);
                     } else if (hasFlag200000(stage)) {
                        sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 12, true, true);
                     } else {
                        sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 9, true, true);
                     }
                  } else if (loadingIndex == 18) {
                     sprites[loadingIndex] = loadLayerWith(sprites[loadingIndex], loadingIndex, 1, 1, 117, true, true);
                  } else if (loadingIndex != 28 && loadingIndex != 20 && loadingIndex != 23 && loadingIndex != 24 && loadingIndex != 25 && loadingIndex != 27 && loadingIndex != 30 && loadingIndex != 18 && loadingIndex != 17) {
                     // Slot 11 is loaded only on stages that are not type zero and lack flag
                     // 20000. Slots 4 and 31 are loaded whenever flag 20000 is absent. Otherwise
                     // these slots are set to null.
                     if (loadingIndex == 11) {
                        if (!isTypeZero(stage) && !hasFlag20000(stage)) {
                           sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                        } else {
                           sprites[loadingIndex] = null;
                        }
                     } else if (loadingIndex == 4 || loadingIndex == 31) {
                        if (!hasFlag20000(stage)) {
                           sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                        } else {
                           sprites[loadingIndex] = null;
                        }
                     } else if (loadingIndex != 5 && loadingIndex != 16 && loadingIndex != 19 && loadingIndex != 15) {
                        // Slot 12 is cleared on flag-20000 stages. Otherwise its load argument and
                        // variant follow the stage type: 1/0 for type zero, 4/2 for type two, 8/3
                        // for type three and 2/1 for type one.
                        if (loadingIndex == 12) {
                           if (hasFlag20000(stage)) {
                              sprites[loadingIndex] = null;
                           } else if (isTypeZero(stage)) {
                              sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, false, false);
                              sprites[loadingIndex].setVariant(0);
                           } else if (isTypeTwo(stage)) {
                              sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 4, false, false);
                              sprites[loadingIndex].setVariant(2);
                           } else if (isTypeThree(stage)) {
                              sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 8, false, false);
                              sprites[loadingIndex].setVariant(3);
                           } else if (isTypeOne(stage)) {
                              sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 2, false, false);
                              sprites[loadingIndex].setVariant(1);
                           }
                        } else if (loadingIndex == 6) {
                           sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                        } else if (loadingIndex == 0) {
                           // Slot 0 persists across stages. It is released on stages with flag
                           // 40000 or 200000, and otherwise it is loaded only when it is still
                           // empty.
                           if (hasFlag40000(stage) || hasFlag200000(stage)) {
                              if (sprites[loadingIndex] != null) {
                                 sprites[loadingIndex].release();
                                 sprites[loadingIndex] = null;
                              }
                           } else if (sprites[loadingIndex] == null) {
                              sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, false, false);
                           }
                        } else if (loadingIndex == 10) {
                           // Slot 10 exists only on flag-40000 stages and is released on all
                           // others.
                           if (!hasFlag40000(stage)) {
                              if (sprites[loadingIndex] != null) {
                                 sprites[loadingIndex].release();
                                 sprites[loadingIndex] = null;
                              }
                           } else {
                              sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, false, false);
                           }
                        } else if (loadingIndex == 42) {
                           if (!hasFlag200000(stage)) {
                              if (sprites[loadingIndex] != null) {
                                 sprites[loadingIndex].release();
                                 sprites[loadingIndex] = null;
                              }
                           } else {
                              sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, false, false);
                           }
                        } else if (loadingIndex != 29 || hasFlag20000(stage)) {
                           sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, false, false);
                        }
                     } else if (isTypeZero(stage) && loadingIndex == 5) {
                        sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                     } else if (isTypeTwo(stage) && loadingIndex == 16) {
                        sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                     } else if (isTypeThree(stage) && loadingIndex == 19) {
                        sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                     } else if (isTypeOne(stage) && loadingIndex == 15) {
                        sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, true, true);
                     } else {
                        sprites[loadingIndex] = null;
                     }
                  } else {
                     sprites[loadingIndex] = null;
                  }
               } else {
                  // Reached only for slot 14 on the final stage, the one at index getTotalSize() -
                  // 1. That slot is still loaded with the default arguments.
                  sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, false, false);
               }
            } else if (hasFlag20000(stage)) {
               sprites[loadingIndex] = null;
            } else {
               sprites[loadingIndex] = loadLayerInto(sprites[loadingIndex], loadingIndex, 1, false, false);
            }
         }

         ++loadingIndex;
      } else if (progressDone == 84) {
         Display2.releasePack();
      } else if (progressDone == 85) {
         // The grid sizes are measured in 20-pixel cells. For example, a layer 4000 pixels wide
         // gives 200 columns.
         Sound.startLevel();
         coins = Layers.getWidth(0) / 20;
         lastIndex = Layers.getHeight(0) / 20;
         endCol = Layers.getWidth(1) / 20;
         endRow = Layers.getHeight(1) / 20;
         updateCamera();
         animating = false;
      } else if (progressDone == 86) {
         // Credit starts at zero unless the bonus item is held, in which case it starts at the
         // stage's first threshold.
         if (!hasBonusItem) {
            creditTotal = 0L;
         } else {
            creditTotal = thresholds[stage][0];
         }

         PlayerEntity.resetPending();
      }
   }

   /**
    * Restores the core slots 0 and 10 one per call, returning false after each load so the caller
    * can call again on a later frame. Slot 42 is filled during the final call, which returns true
    * once slots 0 and 10 are both present.
    */
   private static boolean ensureCoreSprites() {
      if (sprites[0] == null) {
         sprites[0] = loadLayerInto(sprites[0], 0, 1, false, false);
         return false;
      } else if (sprites[10] == null) {
         sprites[10] = loadLayerInto(sprites[10], 10, 1, false, false);
         return false;
      } else {
         if (sprites[42] == null) {
            sprites[42] = loadLayerInto(sprites[42], 42, 1, false, false);
         }

         return true;
      }
   }

   // Writes the settings and progress into the "sonic" record store.
   private static void saveProgress() {
      // Record layout: byte 0 holds highKeysEnabled, byte 1 holds lowKeysEnabled, bytes from 2
      // hold the per-level delays entries, byte 32 holds bonusUnlocked2, and bytes from 33 hold
      // savedIndices. Each int is cut to its low byte.
      byte[] data = new byte[100];
      data[0] = (byte)(highKeysEnabled ? 1 : 0);
      data[1] = (byte)(lowKeysEnabled ? 1 : 0);
      data[32] = (byte)(bonusUnlocked2 ? 1 : 0);

      for (int i = 0; i < savedIndices.length; i++) {
         data[i + 33] = (byte)savedIndices[i];
      }

      for (int i = 0; i < delays.length; i++) {
         data[i + 2] = (byte)delays[i];
      }

      try {
         int length = data.length;
         Display2.openStore("sonic");
         // If the store already has a record, record 1 is overwritten in place; otherwise a first
         // record is added. Any store failure ends the save without retrying and without reporting
         // it.
         if (Display2.store.getNumRecords() > 0) {
            Display2.store.setRecord(1, data, 0, length);
         } else {
            Display2.store.addRecord(data, 0, length);
         }

         Display2.closeStore();
      } catch (Exception e) {
         // A failed write must not leave the store open.
         try {
            Display2.closeStore();
         } catch (Exception e2) {
         }
         return;
      }
   }

   /**
    * Sums frameDelays over the level indices that Sound.selectIndices returns for i. A single -1
    * means no levels, and the sum is then 0.
    */
   private static int getStageDelay(int i) {
      int[] indices;
      if ((indices = Sound.selectIndices(i)).length == 1 && indices[0] == -1) {
         return 0;
      } else {
         int total = 0;

         for (int n = 0; n < indices.length; n++) {
            total += frameDelays[indices[n]];
         }

         return total;
      }
   }

   /**
    * Sums the stage delays of stages 0 to count - 1; a count of 0 gives 0.
    */
   private static int getCumulativeDelay(int count) {
      int total = 0;

      for (int i = 0; i < count; i++) {
         total += getStageDelay(i);
      }

      return total;
   }

   private static String formatTime(long millis) {
      // Minutes are first counted in total and reduced modulo 60 only after seconds have been
      // taken from that total. For example, 3725000 ms gives 1 hour, 62 minutes reduced to 2, and
      // 5 seconds, formatted as "1:02:05".
      long hours = millis / 1000L / 3600L;
      long minutes = millis / 1000L / 60L;
      long seconds = millis / 1000L - minutes * 60L;
      minutes %= 60L;
      String minuteText;
      if (minutes < 10L) {
         minuteText = new StringBuffer("0").append(minutes).toString();
      } else {
         minuteText = String.valueOf(minutes);
      }

      String secondText;
      if (seconds < 10L) {
         secondText = new StringBuffer("0").append(seconds).toString();
      } else {
         secondText = String.valueOf(seconds);
      }

      String result;
      // The hour field is omitted when it is zero, so 65000 ms gives "01:05".
      if (hours == 0L) {
         result = new StringBuffer().append(minuteText).append(":").append(secondText).toString();
      } else {
         result = new StringBuffer().append(hours).append(":").append(minuteText).append(":").append(secondText).toString();
      }

      return result;
   }

   private static String formatDistance() {
      // The player's position param is shifted right by 8 bits to drop its fractional part, then
      // scaled by 92/2000. For example, a raw value of 512000 gives 2000 units, shown as "92m".
      int raw = World.player.params[21];
      int position = raw >> 8;
      return new StringBuffer().append(position * 92 / 2000).append("m").toString();
   }

   /**
    * Action 0 rebuilds the screen's state, action 1 runs one frame of input and sub-screen logic,
    * and action 2 draws. The actions are tested separately, so one call could run more than one.
    */
   private static void processPhase(int action) {
      if (action == 0) {
         subPhase = 0;
         cellFlags = null;
         bonusEnabled = false;
         World.active = false;
         deathTimer = 0;
         resetCounters();
         if (gameMode == 4) {
            buildPage(0);
         }

         totalCollected = countCollectedItems();

         // Each page's cells start at 1, 9, 17 or 25 and run for pageSizes[page] cells. Column 12
         // holds a level number, and column 6 is set from whether that level and the one before it
         // have any progress bits.
         for (int page = 0; page < pageSizes.length; page++) {
            int start;

            switch (page) {
               case 0:
                  start = 1;
                  break;
               case 1:
                  start = 9;
                  break;
               case 2:
                  start = 17;
                  break;
               case 3:
                  start = 25;
                  break;
               default:
                  start = -1;
            }

            if (start > 0) {
               int end = start + pageSizes[page];
               for (int cell = start; cell < end; cell++) {
                  short value;
                  // A level whose predecessor has no progress gets look 6, or 5 if it already had
                  // look 4 or 5.
                  if ((value = getCell(0, cell, 12)) != 0 && !isLevelComplete(value - 1)) {
                     if (getCell(0, cell, 6) != 4 && getCell(0, cell, 6) != 5) {
                        setCell(0, cell, 6, 6);
                     } else {
                        setCell(0, cell, 6, 5);
                     }
                  } else {
                     if (gameMode != 5) {
                        slotScores[page] = value;
                     }

                     // Otherwise the look is 3, or 2 with column 7 set to 1 when the level itself
                     // is complete. Cells that already had look 4 or 5 get look 4 with column 7
                     // set to 48.
                     if (getCell(0, cell, 6) != 5 && getCell(0, cell, 6) != 4) {
                        setCell(0, cell, 6, 3);
                        if (isLevelComplete(value)) {
                           setCell(0, cell, 6, 2);
                           setCell(0, cell, 7, 1);
                        } else {
                           setCell(0, cell, 7, 0);
                        }
                     } else {
                        setCell(0, cell, 6, 4);
                        setCell(0, cell, 7, 48);
                     }
                  }
               }

               // When a page's last level is complete, the slot saved for that page is restored,
               // but only if it is positive or the page is the first one.
               if (isLevelComplete(getCell(0, end - 1, 12)) && (page == 0 || savedIndices[page] > 0)) {
                  slotScores[page] = savedIndices[page];
               }
            }

            levelRows[0] = slotScores[stageIndex];
         }

         flagReset = false;
         // A pending advance on a completed flag-20000 stage opens the script menu with the bonus
         // unlocked. The advance flag is otherwise cleared unless the stage is complete and the
         // next level has no progress yet.
         if (advance) {
            if (hasFlag20000(stage) && isLevelComplete(stage)) {
               bonusSelection = 0;
               bonusUnlocked = true;
               subPhase = 2;
               showScriptLine(bonusSelection);
               advance = false;
            } else if (!isLevelComplete(stage) || delays[stage + 1] != 0) {
               advance = false;
            }
         }

         // Sends key 6 once after the ending has been shown, if high keys are enabled and track 6
         // is not already playing.
         if (highKeysEnabled && !isTrackPlaying(6) && endingShown) {
            endingShown = false;
            sendKey(6);
         }
      }

      if (action == 1) {
         switch (subPhase) {
            case 0:
               // Flags 34 and 35 enable stepping to the previous and next page; each is turned off
               // at its end of the page range.
               setFlag(0, 34, true);
               setFlag(0, 35, true);
               setCell(0, 33, 12, stageCosts[stageIndex]);
               if (stageIndex == 0) {
                  setFlag(0, 34, false);
               }

               if (stageIndex == pageSizes.length - 1) {
                  setFlag(0, 35, false);
               }

               // Input is taken only once updateLevel(0) reports true and no page scroll is in
               // progress. The selected row then becomes the current stage and is saved for this
               // page.
               if (updateLevel(0) && !isScrolling()) {
                  slotScores[stageIndex] = levelRows[0];
                  stage = levelRows[0];
                  savedIndices[stageIndex] = levelRows[0];
                  setCellText(0, 37, -99, new StringBuffer().append(totalCollected).append("/").append(getTotalSize() * 3).toString());

                  // Cells 38 to 40 show the selected level's set progress bits, counted from its
                  // low three bits and filled in order. For example, a value of 5 has two bits
                  // set, so cells 38 and 39 get look 11 and cell 40 gets look 12.
                  for (int slot = 38; slot <= 40; slot++) {
                     int count = 0;

                     for (int bit = 0; bit < 3; bit++) {
                        count += ((delays[levelRows[0]] & 1 << bit) == 0 ? 0 : 1);
                     }

                     if (slot - 38 < count) {
                        setCell(0, slot, 6, 11);
                     } else {
                        setCell(0, slot, 6, 12);
                     }
                  }

                  if (isKeyHeld(49184, false)) {
                     sendKey(29);
                     // Confirming opens the battle layout when the stage has bit 0x20 set or has
                     // no level links. Otherwise it opens the script menu, with the bonus still
                     // locked.
                     if ((delays[stage] & 0x20) != 0 || stage >= levelLinks.length || levelLinks[stage].length <= 0) {
                        subPhase = 1;
                        layoutBattle();
                     } else {
                        bonusSelection = 0;
                        bonusUnlocked = false;
                        subPhase = 2;
                        showScriptLine(bonusSelection);
                     }
                  } else if (isKeyHeld(65536, false)) {
                     sendKey(29);
                     requestMode(7);
                  } else if (stageIndex > 0 && isKeyHeld(262144, false)) {
                     sendKey(29);
                     // Starts a page scroll, whose length is screen widths of 240 pixels, so a
                     // 480-pixel screen gives 2.
                     scrollDir = -1;
                     fadeTime = Display2.screenWidth / 240;
                  } else if (isKeyHeld(524288, false)) {
                     if (stageIndex < 3) {
                        sendKey(29);
                     }

                     // A forward scroll starts only when cell 35, column 8 is 1. The key sound
                     // plays only while stageIndex is below 3.
                     if (getCell(0, 35, 8) == 1) {
                        scrollDir = 1;
                        fadeTime = Display2.screenWidth / 240;
                     }
                  }
               }

               // Animation 2 is used while the page scrolls and animation 3 at rest.
               animId = 2;
               if (!isScrolling()) {
                  animId = 3;
               }
               break;
            case 1:
               updateSelection();
               break;
            case 2:
               updateScriptMenu();
               break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               updateStageMenu();
         }
      }

      // Drawing happens only when active2 or a full repaint is set. The battle sub-phase draws
      // layout 1 instead of the map.
      if (action == 2 && (active2 || Display2.repaintAll)) {
         if (subPhase == 1) {
            drawLevel(1);
            return;
         }

         drawLevel(0);
         int drawX;
         int drawY;
         // During a page change the marker moves between anchors. Anchor 7 + 8·stageIndex is the
         // end of the current page and anchor 1 + 8·(stageIndex+1) is the start of the next; for
         // stageIndex 0 these are 7 and 9. With focusIndex up to 4 the marker moves away from the
         // first of these, and beyond 4 it closes on the second as delay falls.
         if (cameraLocked) {
            int nextAnchor = 1 + (stageIndex + 1 << 3);
            int lastAnchor = 7 + (stageIndex << 3);
            if (focusIndex <= 4) {
               drawX = anchorTable[0][lastAnchor][2] + (moveTotal - delay) * moveStep;
               drawY = anchorTable[0][lastAnchor][3] + (moveTotal - delay) * moveStepY;
            } else {
               drawX = anchorTable[0][nextAnchor][2] - delay * moveStep;
               drawY = anchorTable[0][nextAnchor][3] - delay * moveStepY;
            }
         } else {
            // Off a page change, the marker sits at anchor 1 + selected row + stageIndex, offset
            // back by delay steps, so it reaches the anchor exactly when delay is 0.
            int anchor = 1 + levelRows[0] + stageIndex;
            drawX = anchorTable[0][anchor][2] - delay * moveStep;
            drawY = anchorTable[0][anchor][3] - delay * moveStepY;
         }

         if (!isScrolling() && flipFlag) {
            flipFlag = false;
         }

         // The frame index wraps the global frame counter by the animation's frame count, so the
         // animation loops. Animations 141 and 142 also draw animation 22 of slot 7 at the same
         // point.
         int frames = sprites[activeSlot].frameCount(animId);
         sprites[activeSlot].draw(Display2.graphics, animId, Display2.frameCounter % frames, drawX, drawY, flipFlag ? 1 : 0);
         if (animId == 141 || animId == 142) {
            int extraFrames = sprites[7].frameCount(22);
            sprites[7].draw(Display2.graphics, 22, Display2.frameCounter % extraFrames, drawX, drawY, 0);
         }

         // The script menu and the stage menu are drawn over the map and the marker, so they
         // appear in front.
         if (subPhase == 2) {
            drawLevel(12);
            return;
         }

         if (subPhase == 3 && !cameraLocked) {
            drawLevel(16);
         }
      }
   }

   private static boolean isScrolling() {
      // Scrolling means state 6 with a nonzero step on either axis.
      return state == 6 && (moveStep != 0 || moveStepY != 0) ? true : false;
   }

   /**
    * Gives the flat index of the first level of page stageIndex, as a sum of the sizes of earlier
    * pages. For example, with page sizes 8, 8 and 8, page 2 starts at 16.
    */
   private static int getStageStart(int stageIndex) {
      int total = 0;

      for (int i = 0; i < stageIndex; i++) {
         total += pageSizes[i];
      }

      return total;
   }

   private static int getTotalSize() {
      return getStageStart(pageSizes.length);
   }

   /**
    * A level counts as complete once any of its three low progress bits is set.
    */
   private static boolean isLevelComplete(int index) {
      return (delays[index] & 7) != 0;
   }

   // Counts the set low three bits of every level's progress entry.
   private static int countCollectedItems() {
      int total = 0;

      for (int page = 0; page < pageSizes.length; page++) {
         int count = 0;
         int start = 0;
         int size = pageSizes[page];
         if (page > 0) {
            start = getStageStart(page);
         }

         // Pages are contiguous, so this visits every level from 0 to getTotalSize() - 1. For
         // example, an entry of 5 adds 2.
         for (int cell = start; cell < start + size; cell++) {
            for (int bit = 0; bit < 3; bit++) {
               count += ((delays[cell] & 1 << bit) == 0 ? 0 : 1);
            }
         }

         total += count;
      }

      return total;
   }

   private static boolean canAdvanceStage(int index) {
      // The next page opens when the current page is not the last one, its final level is
      // complete, and the total collected meets the threshold in columnOffsets. Page 1, for
      // example, needs 12 items.
      return (index < pageSizes.length - 1 && isLevelComplete(getStageStart(index + 1) - 1)
         && countCollectedItems() >= columnOffsets[index]) ? true : false;
   }

   private static void setHudVisible(boolean set) {
      // Shows or hides HUD ids 32 to 37. When showing, the page-arrow ids 34 and 35 follow the
      // same end-of-range rule as the select screen.
      for (int id = 32; id <= 37; id++) {
         setFlag(0, id, set);
      }

      if (set) {
         setFlag(0, 34, true);
         setFlag(0, 35, true);
         if (stageIndex == 0) {
            setFlag(0, 34, false);
         }

         if (stageIndex == pageSizes.length - 1) {
            setFlag(0, 35, false);
         }
      }
   }

   private static void setOverlayVisible(boolean set) {
      // Ids 41 and 42 always change together.
      setFlag(0, 41, set);
      setFlag(0, 42, set);
   }
}
