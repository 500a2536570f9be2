/**
 * Drives level loading, saving and the stage-select screen for the game, keeping all of it in
 * static fields that persist across calls. loadStageStep performs one loading step per call,
 * indexed by loadStep, in a fixed order: open packs, read entries, build the stage's Sound
 * segments, fill the shared sprites slots, then size the world grid. updateStageMap runs the
 * stage-select screen in three modes (reset, update, draw) and takes its level data from the
 * stageProgress bit fields.
 * saveProgress writes the same flags and counters into one 100-byte record. The helpers compute
 * page offsets, star totals and elapsed time or distance text from this shared state.
 */
public final class Game extends Display2 implements Config {

   private static int[] starsNeeded = new int[]{0, 12, 26, 40};
   private static int[] goalsMet;
   public static boolean[][] completedRows;
   private static int previousState;
   public static int state;
   static int cameraWidth;
   static int cameraHeight;
   static int layer1Columns;
   static int layer1Rows;
   static int layer0Columns;
   static int layer0Rows;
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
   public static Sound[] maps;
   public static Profiler currentLink = null;
   private static boolean soundEffectsOn;
   private static boolean musicOn;
   private static int loadStep;
   private static boolean loadingMoreSegments;
   private static int loadingSegmentCode;
   private static int segmentIndex;
   private byte[] segmentScripts = null;
   static boolean bonusUnlocked2;
   private static int[] stageProgress;
   private static int[] savedWorldSelection;
   public static long stageClock;
   static boolean stageMenuOpen;
   private static boolean flagReset;
   static boolean countdownRunning;
   public static int[] segmentLengths;
   private static int[] checkpoints;
   private static boolean mapMusicPending;
   private static int currentWorld;
   private static int[] stagesPerWorld;
   private static int[] worldNameTexts;
   private static int walkStepX;
   private static int walkStepY;
   private static int delay;
   private static boolean advance;
   private static int starTotal;
   private static int[] worldSelection;
   private static int subPhase;
   private static int animId;
   private static int focusIndex;
   private static boolean cameraLocked;
   private static int moveTotal;
   private static boolean flipFlag;
   private static int[][] storyTable;
   private static int[][] bossScripts;
   private static boolean bonusUnlocked;
   private static int storyPage;
   private static boolean bossAlive;
   private int[][] characterTipTexts = {{105, 106, 107}, {112, 108, 111}, {105, 109, 104}};
   static boolean timedStage;
   static boolean hasShieldItem;
   private static short[][][] pageCells;
   private static int scrollDir;
   private static int fadeTime;
   private static int[] levelRows;
   private static boolean dirtyLayout;
   public static Sprite[] sprites;
   public static Sprite[] screenSprites;
   private static boolean active2;
   private static byte[] segmentObjects;
   public static long versionStamp;
   private static int loadingIndex;
   private static int segmentPackBase;
   private static int[] stageFlagBits;
   private static byte[] segmentSize;
   private static byte[] segmentTiles;
   private static byte[] segmentTransforms;
   private byte[] segmentCollision;
   public static boolean allyMode;
   public static boolean debugMode;
   public static Sound extraSegment;

   // Performs one loading step, selected by loadStep.
   private void loadStageStep() {
      // Reads the code of the current entry in stageSegments[stage]; once segmentIndex has run past
      // the end, loadingSegmentCode keeps its last value.
      if (segmentIndex < stageSegments[stage].length) {
         loadingSegmentCode = stageSegments[stage][segmentIndex];
      }

      // If step 13 is reached before the extra segment exists, the sequence rewinds to step 6 with
      // loadingSegmentCode 47, so its pack is loaded as one more entry after the stage's own list.
      if (loadStep == 13 && extraSegment == null) {
         loadStep = 6;
         loadingSegmentCode = 47;
         ++segmentIndex;
      }

      if (loadStep == 1) {
         // Each step runs only when loadStep equals its number. The completed-rows table is
         // allocated only for stages with this flag, just before the settings record is written.
         if (hasFlag100000(stage)) {
            completedRows = new boolean[116][];
         }

         versionStamp = 1091567620L;
         saveProgress();
      }

      if (loadStep == 2) {
         // Two empty placeholder sprites are created here so that steps 4 and 5 can overwrite
         // slots 0 and 1.
         screenSprites = new Sprite[2];
         screenSprites[0] = new Sprite();
         screenSprites[1] = new Sprite();
      } else if (loadStep == 3) {
         // The pack name is "/" followed by Config.scale plus the low byte of the stage's flag
         // word, added as numbers. For example, 3 plus 0x0105 masked to 5 gives "/8".
         int i = stageFlagBits[stage];
         i &= 255;
         Display2.loadPack(new StringBuffer("/").append(Config.scale + i).toString());
      } else if (loadStep == 4) {
         if (!isTypeThree(stage)) {
            screenSprites[0] = loadLayer(0, 1, false, false);
         } else {
            screenSprites[0] = loadLayer(0, 1, false, false);
         }
      } else if (loadStep == 5) {
         screenSprites[1] = loadLayer(1, 1, true, true);
      } else if (loadStep == 6) {
         // Closes the pack opened in step 3 and takes the camera size from the current screen.
         // Layer 0 is built only on the first pass (segmentIndex 0), from pack /130 for type-three
         // stages and /129 otherwise, so later passes through step 6 do not rebuild it.
         Display2.releasePack();
         cameraWidth = Display2.screenWidth;
         cameraHeight = Display2.screenHeight;
         if (segmentIndex == 0) {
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
      } else if (loadStep == 7) {
         // Opens the pack for the current entry, numbered segmentPackBase plus loadingSegmentCode,
         // and clears the world object count before the objects are built.
         Display2.loadPack(new StringBuffer("/").append(segmentPackBase + loadingSegmentCode).toString());
         World.objectCount = 0;
      } else if (loadStep == 8) {
         // Steps 8 to 11 read pack entries 0 to 5 into fields. The entries are spread over several
         // calls so that no single frame does all the reading.
         segmentSize = Display2.readEntry(Display2.pack, 0);
         segmentTiles = Display2.readEntry(Display2.pack, 1);
         segmentTransforms = Display2.readEntry(Display2.pack, 2);
      } else if (loadStep == 9) {
         segmentCollision = Display2.readEntry(Display2.pack, 3);
      } else if (loadStep == 10) {
         segmentObjects = Display2.readEntry(Display2.pack, 4);
      } else if (loadStep == 11) {
         segmentScripts = Display2.readEntry(Display2.pack, 5);
      } else if (loadStep == 12) {
         // The pack is closed before the objects are built, because every entry has already been
         // copied into fields.
         Display2.releasePack();
         if (loadingSegmentCode == 47) {
            // Code 47 builds the extra segment; checkpoints[0] is the first int of its size data
            // times 20.
            extraSegment = new Sound(segmentTiles, segmentTransforms, segmentSize, segmentCollision, segmentObjects, segmentScripts, 0);
            extraSegment.segmentCode = 47;
            checkpoints[0] = Display2.readInt(segmentSize, 0) * 20;
         } else {
            // Other codes fill maps and segmentLengths at the current segment index. The length
            // is also the leading int of the size data times 20, so a value of 3 gives 60.
            maps[segmentIndex] = new Sound(segmentTiles, segmentTransforms, segmentSize, segmentCollision, segmentObjects, segmentScripts, segmentIndex);
            segmentLengths[segmentIndex] = Display2.readInt(segmentSize, 0) * 20;
            // For an entry with code 69, the length is taken from the object data instead. The
            // data holds records, each one a count byte followed by that many little-endian 16-bit
            // values. The first record whose value 0 is 102 and whose value 7 is 3 sets the length
            // to value 2 plus 20, and the scan then stops.
            if (segmentIndex == stageSegments[stage].length || stageSegments[stage][segmentIndex] == 69) {
               int i = 0;

               while (i < segmentObjects.length) {
                  int j = segmentObjects[i++] & 255;
                  short[] record = new short[j];

                  for (int k = 0; k < j; ++k) {
                     record[k] = (short)(segmentObjects[i] & 255 | (segmentObjects[i + 1] & 255) << 8);
                     i += 2;
                  }

                  if (record[0] == 102 && record[7] == 3) {
                     segmentLengths[segmentIndex] = record[2] + 20;
                     break;
                  }
               }
            }

            // While more entries remain, the step jumps back to 6 and the next entry loads in the
            // following steps. Only after the last entry does loadStep move on to 13.
            if (segmentIndex < stageSegments[stage].length - 1) {
               loadStep = 6;
               loadingMoreSegments = true;
               ++segmentIndex;
            }
         }

         segmentScripts = null;
      } else if (loadStep == 13) {
         if (loadingMoreSegments) {
            loadingMoreSegments = false;
         }

         // Opens the shared sprite pack; loadingIndex restarts at 0 for steps 20 to 83.
         Display2.loadPack("/1");
         loadingIndex = 0;
      } else if (loadStep >= 20 && loadStep < 84) {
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
      } else if (loadStep == 84) {
         Display2.releasePack();
      } else if (loadStep == 85) {
         // The grid sizes are measured in 20-pixel cells. For example, a layer 4000 pixels wide
         // gives 200 columns.
         Sound.startLevel();
         layer0Columns = Layers.getWidth(0) / 20;
         layer0Rows = Layers.getHeight(0) / 20;
         layer1Columns = Layers.getWidth(1) / 20;
         layer1Rows = Layers.getHeight(1) / 20;
         updateCamera();
         stageMenuOpen = false;
      } else if (loadStep == 86) {
         // The stage clock starts at zero, or on a timed stage at the stage's first stageTimes
         // entry.
         if (!timedStage) {
            stageClock = 0L;
         } else {
            stageClock = stageTimes[stage][0];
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
      // Record layout: byte 0 holds musicOn, byte 1 holds soundEffectsOn, bytes from 2 hold the
      // per-level stageProgress entries, byte 32 holds bonusUnlocked2, and bytes from 33 hold
      // savedWorldSelection. Each int is cut to its low byte.
      byte[] data = new byte[100];
      data[0] = (byte)(musicOn ? 1 : 0);
      data[1] = (byte)(soundEffectsOn ? 1 : 0);
      data[32] = (byte)(bonusUnlocked2 ? 1 : 0);

      for (int i = 0; i < savedWorldSelection.length; i++) {
         data[i + 33] = (byte)savedWorldSelection[i];
      }

      for (int i = 0; i < stageProgress.length; i++) {
         data[i + 2] = (byte)stageProgress[i];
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
    * Sums segmentLengths over the segment indices that Sound.selectIndices returns for list i. A
    * single -1 means no segments, and the sum is then 0.
    */
   private static int getSegmentListLength(int i) {
      int[] indices;
      if ((indices = Sound.selectIndices(i)).length == 1 && indices[0] == -1) {
         return 0;
      } else {
         int total = 0;

         for (int n = 0; n < indices.length; n++) {
            total += segmentLengths[indices[n]];
         }

         return total;
      }
   }

   /**
    * Sums the lengths of segment lists 0 to count - 1; a count of 0 gives 0.
    */
   private static int getLengthBeforeList(int count) {
      int total = 0;

      for (int i = 0; i < count; i++) {
         total += getSegmentListLength(i);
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
      int position = World.player.params[21] >> 8;
      return new StringBuffer().append(position * 92 / 2000).append("m").toString();
   }

   /**
    * Action 0 rebuilds the screen's state, action 1 runs one frame of input and sub-screen logic,
    * and action 2 draws. The actions are tested separately, so one call could run more than one.
    */
   private static void updateStageMap(int action) {
      if (action == 0) {
         subPhase = 0;
         goalsMet = null;
         bonusEnabled = false;
         World.active = false;
         deathTimer = 0;
         resetCounters();
         if (previousState == 4) {
            buildPage(0);
         }

         starTotal = countStars();

         // Each page's cells start at 1, 9, 17 or 25 and run for stagesPerWorld[page] cells. Column 12
         // holds a level number, and column 6 is set from whether that level and the one before it
         // have any progress bits.
         for (int page = 0; page < stagesPerWorld.length; page++) {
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
               int end = start + stagesPerWorld[page];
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
                     if (previousState != 5) {
                        worldSelection[page] = value;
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
               if (isLevelComplete(getCell(0, end - 1, 12)) && (page == 0 || savedWorldSelection[page] > 0)) {
                  worldSelection[page] = savedWorldSelection[page];
               }
            }

            levelRows[0] = worldSelection[currentWorld];
         }

         flagReset = false;
         // A pending advance on a completed flag-20000 stage opens the script menu with the bonus
         // unlocked. The advance flag is otherwise cleared unless the stage is complete and the
         // next level has no progress yet.
         if (advance) {
            if (hasFlag20000(stage) && isLevelComplete(stage)) {
               storyPage = 0;
               bonusUnlocked = true;
               subPhase = 2;
               showScriptLine(storyPage);
               advance = false;
            } else if (!isLevelComplete(stage) || stageProgress[stage + 1] != 0) {
               advance = false;
            }
         }

         // Starts sound 6 once when mapMusicPending is set, if music is on and sound 6 is not
         // already playing.
         if (musicOn && !isSoundPlaying(6) && mapMusicPending) {
            mapMusicPending = false;
            startSound(6);
         }
      }

      if (action == 1) {
         switch (subPhase) {
            case 0:
               // Flags 34 and 35 enable stepping to the previous and next page; each is turned off
               // at its end of the page range.
               setFlag(0, 34, true);
               setFlag(0, 35, true);
               setCell(0, 33, 12, worldNameTexts[currentWorld]);
               if (currentWorld == 0) {
                  setFlag(0, 34, false);
               }

               if (currentWorld == stagesPerWorld.length - 1) {
                  setFlag(0, 35, false);
               }

               // Input is taken only once handleInput(0) reports true and no page scroll is in
               // progress. The selected row then becomes the current stage and is saved for this
               // page.
               if (handleInput(0) && !isScrolling()) {
                  worldSelection[currentWorld] = levelRows[0];
                  stage = levelRows[0];
                  savedWorldSelection[currentWorld] = levelRows[0];
                  setCellText(0, 37, -99, new StringBuffer().append(starTotal).append("/").append(getTotalSize() * 3).toString());

                  // Cells 38 to 40 show the selected level's set progress bits, counted from its
                  // low three bits and filled in order. For example, a value of 5 has two bits
                  // set, so cells 38 and 39 get look 11 and cell 40 gets look 12.
                  for (int slot = 38; slot <= 40; slot++) {
                     int count = 0;

                     for (int bit = 0; bit < 3; bit++) {
                        count += ((stageProgress[levelRows[0]] & 1 << bit) == 0 ? 0 : 1);
                     }

                     if (slot - 38 < count) {
                        setCell(0, slot, 6, 11);
                     } else {
                        setCell(0, slot, 6, 12);
                     }
                  }

                  if (isKeyHeld(49184, false)) {
                     startSound(29);
                     // Confirming opens the stage detail when the stage has bit 0x20 set or has
                     // no script. Otherwise it opens the script, with the bonus still locked.
                     if ((stageProgress[stage] & 0x20) != 0 || stage >= storyTable.length || storyTable[stage].length <= 0) {
                        subPhase = 1;
                        setupStageDetail();
                     } else {
                        storyPage = 0;
                        bonusUnlocked = false;
                        subPhase = 2;
                        showScriptLine(storyPage);
                     }
                  } else if (isKeyHeld(65536, false)) {
                     startSound(29);
                     requestState(7);
                  } else if (currentWorld > 0 && isKeyHeld(262144, false)) {
                     startSound(29);
                     // Starts a page scroll, whose length is screen widths of 240 pixels, so a
                     // 480-pixel screen gives 2.
                     scrollDir = -1;
                     fadeTime = Display2.screenWidth / 240;
                  } else if (isKeyHeld(524288, false)) {
                     if (currentWorld < 3) {
                        startSound(29);
                     }

                     // A forward scroll starts only when cell 35, column 8 is 1. The key sound
                     // plays only while currentWorld is below 3.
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
               updateStageDetail();
               break;
            case 2:
               updateScript();
               break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               updateStageMenu();
         }
      }

      // Drawing happens only when active2 or a full repaint is set. The stage-detail sub-phase
      // draws page 1 instead of the map.
      if (action == 2 && (active2 || Display2.repaintAll)) {
         if (subPhase == 1) {
            drawPage(1);
            return;
         }

         drawPage(0);
         int drawX;
         int drawY;
         // During a page change the marker moves between anchors. Anchor 7 + 8·currentWorld is the
         // end of the current page and anchor 1 + 8·(currentWorld+1) is the start of the next; for
         // currentWorld 0 these are 7 and 9. With focusIndex up to 4 the marker moves away from the
         // first of these, and beyond 4 it closes on the second as delay falls.
         if (cameraLocked) {
            int nextAnchor = 1 + (currentWorld + 1 << 3);
            int lastAnchor = 7 + (currentWorld << 3);
            if (focusIndex <= 4) {
               drawX = pageCells[0][lastAnchor][2] + (moveTotal - delay) * walkStepX;
               drawY = pageCells[0][lastAnchor][3] + (moveTotal - delay) * walkStepY;
            } else {
               drawX = pageCells[0][nextAnchor][2] - delay * walkStepX;
               drawY = pageCells[0][nextAnchor][3] - delay * walkStepY;
            }
         } else {
            // Off a page change, the marker sits at anchor 1 + selected row + currentWorld, offset
            // back by delay steps, so it reaches the anchor exactly when delay is 0.
            int anchor = 1 + levelRows[0] + currentWorld;
            drawX = pageCells[0][anchor][2] - delay * walkStepX;
            drawY = pageCells[0][anchor][3] - delay * walkStepY;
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
            drawPage(12);
            return;
         }

         if (subPhase == 3 && !cameraLocked) {
            drawPage(16);
         }
      }
   }

   private static boolean isScrolling() {
      // Scrolling means state 6 with a nonzero step on either axis.
      return state == 6 && (walkStepX != 0 || walkStepY != 0) ? true : false;
   }

   /**
    * Gives the flat index of the first level of page world, as a sum of the sizes of earlier
    * pages. For example, with page sizes 8, 8 and 8, page 2 starts at 16.
    */
   private static int getStageStart(int world) {
      int total = 0;

      for (int i = 0; i < world; i++) {
         total += stagesPerWorld[i];
      }

      return total;
   }

   private static int getTotalSize() {
      return getStageStart(stagesPerWorld.length);
   }

   /**
    * A level counts as complete once any of its three low progress bits is set.
    */
   private static boolean isLevelComplete(int index) {
      return (stageProgress[index] & 7) != 0;
   }

   // Counts the set low three bits of every level's progress entry.
   private static int countStars() {
      int total = 0;

      for (int page = 0; page < stagesPerWorld.length; page++) {
         int count = 0;
         int start = 0;
         int size = stagesPerWorld[page];
         if (page > 0) {
            start = getStageStart(page);
         }

         // Pages are contiguous, so this visits every level from 0 to getTotalSize() - 1. For
         // example, an entry of 5 adds 2.
         for (int cell = start; cell < start + size; cell++) {
            for (int bit = 0; bit < 3; bit++) {
               count += ((stageProgress[cell] & 1 << bit) == 0 ? 0 : 1);
            }
         }

         total += count;
      }

      return total;
   }

   private static boolean canAdvanceStage(int index) {
      // The next page opens when the current page is not the last one, its final level is
      // complete, and the star count meets the threshold in starsNeeded. Page 1, for example,
      // needs 12 stars.
      return (index < stagesPerWorld.length - 1 && isLevelComplete(getStageStart(index + 1) - 1)
         && countStars() >= starsNeeded[index]) ? true : false;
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
         if (currentWorld == 0) {
            setFlag(0, 34, false);
         }

         if (currentWorld == stagesPerWorld.length - 1) {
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
