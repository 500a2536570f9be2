/**
 * Loads one level segment from packed byte data and chains segments horizontally so that two are
 * live at once: the current map and the next, which alternate between layer slots 1 and 2.
 * startLevel builds the first map from GameScreen.layers and its successor. scrollTo moves both
 * tile layers with the camera and, once the camera nears the next map's right edge, builds a
 * further map and drops the old one. Each map turns its object records into sprites, path tables
 * and regions, with group records choosing between alternatives by Player2.segmentListIndex, and
 * aligns its vertical offset to the previous map's seam marker. Each frame, compactMaps,
 * updateMaps and drawMaps purge removed sprites, run cinematic scripts, rebuild the depth-ordered
 * draw and active lists, and merge both maps' lists around the tile layers. Static state is shared
 * by every map: currentMap, mapStep, phase, tokenCount, the pending segment-set switch and the
 * path node buffer.
 */
public final class GameMap implements Config {
    /**
     * Tile, transform and size bytes are handed to SoundManager.setupLayer; copyFrom shares these
     * array references between map copies instead of duplicating them.
     */
    private byte[] mapData;
    private byte[] transformData;
    private byte[] sizeData;
    /**
     * Collision bytes, one per ten-unit tile in row order, read by tileAt, which reports a stored
     * value v as v + 1.
     */
    private byte[] collisionData;
    /**
     * Cinematic script bytes; copyFrom parses them again, so every map copy gets its own timers
     * and read offsets.
     */
    private byte[] eventData;
    /**
     * Object records parsed by parseChunks, laid out as createSprite reads them: [0] type, [1] id,
     * [2] local x, [3] local y, [4] layer, then type-specific parameters.
     */
    private short[][] objectRecords;
    /**
     * For each type-107 group record, indices into chunkTargets, one per group member; a group
     * with no members stays null.
     */
    private short[][] chunkGroups;
    /**
     * Record index lists to spawn for one group member: the member itself, plus everything reached
     * from it through type-108 link records.
     */
    private short[][] chunkTargets;
    /**
     * True for records owned by a group; initFromChunks skips these and applyChunkTable spawns the
     * chosen ones. copyFrom shares this array between copies of the same layer.
     */
    private boolean[] chunkDone;
    /**
     * Index into GameScreen.layers and the stage's segment list; buildNextMap uses it to step
     * through segments in order when the layer set is longer than the layer array.
     */
    private int mapIndex = 0;
    public int segmentCode;
    /**
     * SoundManager layer slot this map is drawn in. Consecutive maps alternate between 1 and 2, so
     * the map built after the next one reuses the slot of the map that scrollTo is about to drop.
     */
    public int screenSlot = 1;
    /**
     * World position of this map's origin; createSprite adds it to local record coordinates, and
     * layers are positioned at camera minus offset.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Local y of this map's left and right seam markers (type-103 records), used to line up
     * neighbouring maps vertically; both stay 0 when the map has no marker.
     */
    private int startMark = 0;
    private int endMark = 0;
    /**
     * Map to the right of this one; only currentMap and its nextMap are kept live.
     */
    GameMap nextMap = null;
    static GameMap currentMap = null;
    /**
     * All sprites of this map, up to 1500, sorted by draw depth after loading; entries at or
     * beyond spriteCount are not used.
     */
    private Sprite[] sprites;
    public int spriteCount;
    /**
     * Rebuilt by every updateMap with the sprites that isVisibleSprite accepts; these get their
     * timers advanced and their behaviour run. Holds at most 399 entries.
     */
    public Sprite[] activeSprites;
    public int activeCount;
    /**
     * Rebuilt by every updateMap in isBefore order, capped at 199 of its 200 slots so insertSprite
     * always has a free slot to shift into.
     */
    private Sprite[] drawList;
    private int drawCount;
    /**
     * Position of the next entry to take from the current layer set; it returns to 0 when the set
     * is used up.
     */
    private static int mapStep = 0;
    /**
     * Set when buildNextMap moves to a later segment set; the new index is held in
     * pendingSegmentListIndex and given to the player by the next scrollTo.
     */
    private static boolean pendingReset = false;
    private static int pendingSegmentListIndex = -1;
    /**
     * Starts at 1 in startLevel and grows by one at the end of each buildNextMap, so the k-th call
     * builds its map with phase k; both maps made at level start see phase 1.
     */
    private static int phase;
    /**
     * Number of variant-9 type-9 sprites spawned this level; outside flag-D stages it caps the
     * extra ones at three.
     */
    private static int tokenCount;
    /**
     * Set by markRemoved, so compactSprites only scans the array when a sprite was flagged.
     */
    private boolean dirty;
    /**
     * While true, compactMaps and updateMaps also process currentMap even when its offsetX is not
     * zero; scrollTo sets it on every map switch.
     */
    public static boolean forceRefresh = true;
    public int sectionId;
    /**
     * Both maps' draw lists merged by drawMaps, allocated anew on each call.
     */
    static Sprite[] mergedDrawList = null;
    static int mergedDrawCount = 0;
    /**
     * Temporary buffer of type-100 and type-101 records gathered during loading; buildPathTable
     * turns it into Sprite.pathData and sets it to null, and addPathNode allocates it again.
     */
    private static int[][] pathNodes = new int[600][];
    private static int pathNodeCount = 0;
    /**
     * Capacity of the regions array of each map.
     */
    private static int maxRegions = 10;
    /**
     * Rectangles from type-105 records as {left, top, right, bottom}, with coordinates rounded to
     * multiples of 10 and shifted left by 8.
     */
    public int[][] regions;
    private int regionCount;
    /**
     * Per script, one byte array per track; each array ends with two extra bytes holding the
     * offset of its first key.
     */
    private byte[][][] scripts;
    private short[] scriptIds;
    /**
     * Frame counter per script: -1 while stopped, set to 0 by startCinematic and raised by one on
     * each update while the script runs.
     */
    private short[] scriptTimers;
    /**
     * Per track, the offset of the key to be read next.
     */
    private int[][] scriptOffsets;
    /**
     * Index of the running script, or -1; only one script runs at a time.
     */
    private int activeScript = -1;
    public static boolean cinematicPlaying = false;
    /**
     * Operand byte counts for script opcodes 100 and 101, looked up by operandSize at opcode -
     * 100.
     */
    private int[] opcodeSizes = new int[]{5,10};

    GameMap() {
    }

    /**
     * parseChunks runs before anything reads objectRecords or chunkDone; segmentCode needs
     * GameScreen.currentStage to be set before construction.
     */
    GameMap(byte[] map, byte[] transformMap, byte[] sizeMap, byte[] collisionMap, byte[] chunkData, byte[] eventDataBytes, int mapIndex) {
        this.mapData = map;
        this.transformData = transformMap;
        this.collisionData = collisionMap;
        this.sizeData = sizeMap;
        this.parseChunks(chunkData);
        this.eventData = eventDataBytes;
        this.parseScripts(this.eventData);
        this.mapIndex = mapIndex;
        this.segmentCode = GameScreen.stageSegments[GameScreen.currentStage][mapIndex];
    }

    /**
     * Array fields are shared by reference with other, so chunk state such as chunkDone is common
     * to all copies; only the script state is built fresh. Offsets, slot and sprite arrays are not
     * taken over.
     */
    private void copyFrom(GameMap other) {
        this.mapData = other.mapData;
        this.transformData = other.transformData;
        this.collisionData = other.collisionData;
        this.sizeData = other.sizeData;
        this.objectRecords = other.objectRecords;
        this.chunkDone = other.chunkDone;
        this.eventData = other.eventData;
        this.chunkTargets = other.chunkTargets;
        this.chunkGroups = other.chunkGroups;
        this.parseScripts(this.eventData);
        this.mapIndex = other.mapIndex;
        this.segmentCode = other.segmentCode;
    }

    /**
     * Must run before initFromChunks fills the map; scrollTo nulls these arrays again when the map
     * is dropped.
     */
    private void allocateSprites() {
        this.sprites = new Sprite[1500];
        this.activeSprites = new Sprite[400];
        this.drawList = new Sprite[200];
    }

    /**
     * Drops the live chain and allocates GameScreen.layers and segmentLengths with one slot per
     * segment of the current stage; layers must be filled before startLevel copies layers[0].
     */
    static void resetState() {
        if (currentMap != null) {
            currentMap.nextMap = null;
        }

        currentMap = null;
        GameScreen.segmentLengths = new int[(GameScreen.layers = new GameMap[GameScreen.stageSegments[GameScreen.currentStage].length]).length];
    }

    /**
     * Requires GameScreen.layers to be filled. The first map always comes from layers[0], in slot
     * 1 at world offset 0.
     */
    public static void startLevel() {
        tokenCount = 0;
        phase = 1;
        pendingReset = false;
        mapStep = 0;
        (currentMap = new GameMap()).copyFrom(GameScreen.layers[0]);
        // With mapStep at 1, buildNextMap takes the second entry of the layer set next.
        ++mapStep;
        // The layer must be set up before readSeamMarks, which reads this slot's width attribute.
        SoundManager.setupLayer(currentMap.screenSlot, currentMap.sizeData, currentMap.mapData, currentMap.transformData, GameScreen.themeSheets[1]);
        SoundManager.setLayerPosition(currentMap.screenSlot, 0, 0);
        // Attribute 6 serves as the layer height: a height of 400 with a 320 screen lets the
        // camera go down to 80.
        GameScreen.cameraMaxY = SoundManager.layerAttributes[currentMap.screenSlot][6] - GameCanvas.screenHeight;
        currentMap.allocateSprites();
        // Seam marks are read before sprites are made, because buildNextMap needs this map's
        // endMark.
        currentMap.readSeamMarks(currentMap.objectRecords);
        // In flag-D stages ring counting restarts at zero, the first map's segment code is forced
        // to 0, and ringsTaken[0] is sized from the rings counted while loading it.
        if (GameScreen.hasFlagD(GameScreen.currentStage)) {
            GameScreen.ringsSpawned = 0;
            currentMap.segmentCode = 0;
        }

        currentMap.initFromChunks(currentMap.objectRecords);
        // Sorts every loaded sprite; with spriteCount 0 the range is empty and nothing happens.
        currentMap.sortByDepth(0, currentMap.spriteCount - 1);
        // Path records gathered while loading become Sprite.pathData entries before the next map
        // starts gathering its own.
        currentMap.buildPathTable();
        currentMap.offsetY = 0;
        if (GameScreen.hasFlagD(GameScreen.currentStage)) {
            GameScreen.ringsTaken[currentMap.segmentCode] = new boolean[GameScreen.ringsSpawned];
        }

        // Builds the second live map, so drawing and collision can cross the right edge from the
        // first frame.
        currentMap.buildNextMap();
    }

    /**
     * Types 0 to 2 return the stage's segment sets 0 to 2 as stored, which may be the single -1
     * that marks an empty set. Any other type returns set 3, or every layer index in order when
     * set 3 starts with -1; with four layers that is {0, 1, 2, 3}.
     */
    public static int[] getLayerIndices(int type) {
        int[] layerIndices;
        switch(type) {
        case 0:
            layerIndices = GameScreen.segmentSet0[GameScreen.currentStage];
            break;
        case 1:
            layerIndices = GameScreen.segmentSet1[GameScreen.currentStage];
            break;
        case 2:
            layerIndices = GameScreen.segmentSet2[GameScreen.currentStage];
            break;
        default:
            if (GameScreen.segmentSet3[GameScreen.currentStage][0] == -1) {
                int[] indices = new int[GameScreen.layers.length];

                for(int i = 0; i < indices.length; ++i) {
                    indices[i] = i;
                }

                return indices;
            }

            layerIndices = GameScreen.segmentSet3[GameScreen.currentStage];
        }

        return layerIndices;
    }

    /**
     * Moves Player2.segmentListIndex past empty sets. It stops at the latest once the index passes
     * 2, because the default branch of getLayerIndices never returns the single -1.
     */
    private static int[] findLayerSet() {
        int[] layerSet = getLayerIndices(Player2.segmentListIndex);

        // a single -1 entry marks an empty set, so move on to the next one
        while(layerSet.length == 1 && layerSet[0] == -1) {
            layerSet = getLayerIndices(++Player2.segmentListIndex);
        }

        return layerSet;
    }

    /**
     * Picks the next segment from the active layer set, copies it into a new map placed right
     * after this one, loads its sprites and paths, and in flag-D stages adds phase markers and
     * ring tables. This map's slot, width, offsets and endMark must already be set.
     */
    public final void buildNextMap() {
        int[] layerSet = findLayerSet();
        this.nextMap = new GameMap();
        // Kept so that a set switch made below can be undone for the player until scrollTo applies
        // it.
        int prevPowerLevel = Player2.segmentListIndex;
        // The current set is used up, so the set that continues the level is chosen here.
        if (mapStep == layerSet.length) {
            boolean isLastLayerReached = true;

            // Looks for a non-empty set among the later ones, up to set 2.
            for(int nextLevel = Player2.segmentListIndex + 1; nextLevel <= 2; ++nextLevel) {
                int[] nextLayerSet;
                if ((nextLayerSet = getLayerIndices(nextLevel)).length > 1 || nextLayerSet[0] != -1) {
                    isLastLayerReached = false;
                    break;
                }
            }

            // From index 3 on, the same set repeats from its start.
            if (Player2.segmentListIndex <= 2) {
                // When no later set before the last has entries, set 3 is used and
                // segmentListIndex stays unchanged; otherwise the index moves on and the switch is
                // recorded as pending. At index 1 with set 2 empty, set 3 is taken and the index
                // stays 1.
                if (isLastLayerReached && Player2.segmentListIndex < 2) {
                    layerSet = getLayerIndices(3);
                } else {
                    ++Player2.segmentListIndex;
                    layerSet = findLayerSet();
                    pendingReset = true;
                    pendingSegmentListIndex = Player2.segmentListIndex;
                }
            }

            mapStep = 0;
        }

        // sourceMapId comes from the chosen set entry before the override below, so ring tables
        // stay keyed by that entry's segment code.
        int segmentIndex = layerSet[mapStep];
        int sourceMapId = GameScreen.stageSegments[GameScreen.currentStage][segmentIndex];
        ++mapStep;
        // A set longer than the layer array is not indexed directly: segments follow this map in
        // order and wrap around, so mapIndex 3 with four layers gives 0.
        if (layerSet.length > GameScreen.layers.length) {
            segmentIndex = (this.mapIndex + 1) % GameScreen.layers.length;
        }

        // While GameScreen.bestMove is not negative, each new map copies GameScreen.extraSegment
        // instead of a layer, and bestMove is raised at the end of every build.
        if (GameScreen.bestMove > -1) {
            this.nextMap.copyFrom(GameScreen.extraSegment);
            GameScreen.isInfo = true;
        } else {
            this.nextMap.copyFrom(GameScreen.layers[segmentIndex]);
        }

        if (this.screenSlot == 1) {
            this.nextMap.screenSlot = 2;
        } else {
            this.nextMap.screenSlot = 1;
        }

        // The next map starts at this map's right edge: offsetX 0 and width 800 place it at 800.
        this.nextMap.offsetX = this.offsetX + SoundManager.layerAttributes[this.screenSlot][5];
        SoundManager.setupLayer(this.nextMap.screenSlot, this.nextMap.sizeData, this.nextMap.mapData, this.nextMap.transformData, GameScreen.themeSheets[1]);
        // Positioned relative to the camera the same way scrollTo does later, so both layers line
        // up from the start.
        SoundManager.setLayerPosition(this.nextMap.screenSlot, GameScreen.cameraX - this.nextMap.offsetX, GameScreen.cameraY - this.nextMap.offsetY);
        // The view limit is the next map's right edge minus one screen width.
        GameScreen.setViewLimit(this.nextMap.offsetX + SoundManager.layerAttributes[this.nextMap.screenSlot][5] - GameCanvas.screenWidth);
        this.nextMap.allocateSprites();
        if (GameScreen.hasFlagD(GameScreen.currentStage)) {
            GameScreen.ringsSpawned = 0;
            GameScreen.ringSegment = this.nextMap.segmentCode;
        }

        // Read before initFromChunks, because offsetY must be known before record positions are
        // turned into world coordinates.
        this.nextMap.readSeamMarks(this.nextMap.objectRecords);
        // Lines up the seams: with this.offsetY 0, endMark 120 and the next map's startMark 40,
        // the next map gets offsetY 80, so its left seam lands at world y 120.
        this.nextMap.offsetY = this.offsetY + (this.endMark - this.nextMap.startMark);
        this.nextMap.initFromChunks(this.nextMap.objectRecords);
        this.nextMap.sortByDepth(0, this.nextMap.spriteCount - 1);
        // Collects the segment codes of all non-empty sets 0 to 2 to place the phase markers; the
        // buffer holds 100 codes.
        if (GameScreen.hasFlagD(GameScreen.currentStage)) {
            int stageIndex = GameScreen.currentStage;
            int[] layerList = null;
            int[] segmentCodes = new int[100];
            int codeCount = 0;

            for(int set = 0; set < 3; ++set) {
                if (set == 0) {
                    layerList = GameScreen.segmentSet0[stageIndex];
                } else if (set == 1) {
                    layerList = GameScreen.segmentSet1[stageIndex];
                } else if (set >= 2) {
                    layerList = GameScreen.segmentSet2[stageIndex];
                }

                if (layerList.length != 1 || layerList[0] != -1) {
                    for(int j = 0; j < layerList.length; ++j) {
                        segmentCodes[codeCount++] = GameScreen.stageSegments[stageIndex][layerList[j]];
                    }
                }
            }

            int[] layers = new int[codeCount];

            for(int j = 0; j < codeCount; ++j) {
                layers[j] = segmentCodes[j];
            }

            // Markers go at about one and two thirds of the level; operator precedence makes the
            // second numerator (length - 2) * 2. With 8 codes the limits are 1 + 6 / 3 = 3 and 1 +
            // 12 / 3 = 5.
            int phase1Limit = 1 + (layers.length - 2) / 3;
            int phase2Limit = 1 + (layers.length - 2 << 1) / 3;
            if (phase == phase1Limit || phase == phase2Limit) {
                // The marker sits 50 units into the next map at the seam height in world
                // coordinates, with variant 3 at the first limit and 4 at the second; it is added
                // after the first sort, so the list is sorted again.
                int markerVariant = phase == phase1Limit ? 0 : 1;
                Sprite maskSprite;
                (maskSprite = new Sprite(this.nextMap, 51, 26, this.nextMap.offsetX + 50, this.endMark + this.offsetY, new short[]{0, (short)(3 + markerVariant), 9})).setLayer(1);
                this.nextMap.addSprite(maskSprite);
                this.nextMap.sortByDepth(0, this.nextMap.spriteCount - 1);
            }

            // Rings counted while loading the next map size its ringsTaken entry, which is created
            // only once for each source segment code.
            if (GameScreen.ringsTaken[sourceMapId] == null) {
                GameScreen.ringsTaken[sourceMapId] = new boolean[GameScreen.ringsSpawned];
            }
        }

        this.nextMap.buildPathTable();
        // Gives the player the old set back until scrollTo; the next map's objects were already
        // filtered by the new index during initFromChunks.
        if (pendingReset) {
            Player2.segmentListIndex = prevPowerLevel;
        }

        if (GameScreen.bestMove > -1) {
            ++GameScreen.bestMove;
        }

        ++phase;
    }

    /**
     * Type-103 records in the left half of the layer set startMark and those in the right half set
     * endMark, both from the record's y; a later record replaces an earlier one. The width comes
     * from this map's slot, so setupLayer must have run for it.
     */
    private void readSeamMarks(short[][] entries) {
        for(int i = 0; i < entries.length; ++i) {
            if (entries[i][0] == 103) {
                if (entries[i][2] < SoundManager.layerAttributes[this.screenSlot][5] / 2) {
                    this.startMark = entries[i][3];
                } else {
                    this.endMark = entries[i][3];
                }
            }
        }

    }

    /**
     * Applies a pending segment-set switch, moves both tile layers so world point (targetX,
     * targetY) sits at the screen origin, and switches maps when needed.
     */
    public static void scrollTo(int targetX, int targetY) {
        if (pendingReset) {
            pendingReset = false;
            // The set switch recorded by buildNextMap reaches the player here, together with the
            // speed-up flags.
            Player2.speedUpPending = true;
            Player2.speedingUp = false;
            Player2.segmentListIndex = pendingSegmentListIndex;
        }

        SoundManager.setLayerPosition(currentMap.screenSlot, targetX - currentMap.offsetX, targetY - currentMap.offsetY);
        SoundManager.setLayerPosition(currentMap.nextMap.screenSlot, targetX - currentMap.nextMap.offsetX, targetY - currentMap.nextMap.offsetY);
        // When the next map's right edge is less than two screen widths ahead, the map after it is
        // built and the chain moves on. With a 240 screen and that edge at 2000, this happens once
        // targetX exceeds 1520.
        if (targetX + (GameCanvas.screenWidth << 1) > currentMap.nextMap.offsetX + SoundManager.layerAttributes[currentMap.nextMap.screenSlot][5]) {
            forceRefresh = true;
            // Built on the old nextMap before currentMap moves, so the new currentMap already has
            // its successor.
            currentMap.nextMap.buildNextMap();
            GameMap oldMap = currentMap;
            currentMap = currentMap.nextMap;

            // Clears the dropped map's references; the two smaller arrays are checked against
            // their own length, because the loop runs to spriteCount.
            for(int i = 0; i < oldMap.spriteCount; ++i) {
                oldMap.sprites[i] = null;
                if (i < oldMap.activeSprites.length) {
                    oldMap.activeSprites[i] = null;
                }

                if (i < oldMap.drawList.length) {
                    oldMap.drawList[i] = null;
                }
            }

            oldMap.sprites = null;
            oldMap.activeSprites = null;
            oldMap.drawList = null;
            oldMap.spriteCount = 0;
            currentMap.sortByDepth(0, currentMap.spriteCount - 1);
        }
    }

    /**
     * Maps a world tile column and row to the player's map, or to the next map when the column
     * lies past the map's width. Returns the collision byte plus one, 0 when the index falls past
     * the collision data, and 1 when the row is above or below the map.
     */
    public static int tileAt(int tileColumn, int tileRow) {
        // Ten world units per tile: with offsetX 2000, column 250 becomes local column 50.
        int worldOffsetX = currentMap.offsetX / 10;
        if (Sprite.player.map == currentMap.nextMap) {
            worldOffsetX = currentMap.nextMap.offsetX / 10;
        }

        int localTileX;
        // Columns left of the map are clamped to its first column.
        if ((localTileX = tileColumn - worldOffsetX) < 0) {
            localTileX = 0;
        }

        int mapTileWidth = SoundManager.layerAttributes[Sprite.player.map.screenSlot][5] / 10;
        int mapTileHeight = SoundManager.layerAttributes[Sprite.player.map.screenSlot][6] / 10;
        int localTileY;
        // Past the map's width, the row is measured against the next map's vertical offset.
        if (localTileX >= mapTileWidth && Sprite.player.map.nextMap != null) {
            localTileY = tileRow - Sprite.player.map.nextMap.offsetY / 10;
        } else {
            localTileY = tileRow - Sprite.player.map.offsetY / 10;
        }

        if (localTileX >= 0 && localTileY >= 0 && localTileY < mapTileHeight) {
            int tileIndex = localTileX + localTileY * mapTileWidth;
            byte[] layer = Sprite.player.map.collisionData;
            // Index into the next map's data, using that map's own width.
            if (localTileX >= mapTileWidth && Sprite.player.map.nextMap != null) {
                layer = Sprite.player.map.nextMap.collisionData;
                tileIndex = localTileX - mapTileWidth + localTileY * (SoundManager.layerAttributes[Sprite.player.map.nextMap.screenSlot][5] / 10);
            }

            try {
                if (tileIndex >= layer.length) {
                    new StringBuffer().append("out of range: ").append(layer.length).append("current map : ").append(currentMap.mapIndex).toString();
                    return 0;
                } else {
                    return layer[tileIndex] + 1;
                }
            } catch (Exception ex) {
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Appends without sorting, and ignores sprites beyond 1500. A caller that adds after loading
     * sorts again, as buildNextMap does for the marker.
     */
    final void addSprite(Sprite sprite) {
        if (this.spriteCount < 1500) {
            this.sprites[this.spriteCount] = sprite;
            ++this.spriteCount;
        }
    }

    /**
     * Flag 262144 keeps the sprite out of both lists in updateMap and gets it deleted by the next
     * compactSprites. If the sprite is the camera zone that currently holds the camera, the zone
     * is released and the camera restored.
     */
    final void markRemoved(Sprite sprite) {
        if (sprite != null) {
            sprite.setFlag(262144);
            this.dirty = true;
            if (sprite.type == 40 && sprite.state == 1 && GameScreen.cameraZone == sprite) {
                GameScreen.cameraZone.state = 0;
                GameScreen.cameraZone = null;
                sprite.restoreCamera();
            }
        }
    }

    /**
     * The current map is compacted only while at origin or under forceRefresh, the next map
     * always. The player's flag 262144 is cleared after both passes, so it does not stay set into
     * the next frame.
     */
    public static void compactMaps() {
        if (currentMap.offsetX == 0 || forceRefresh) {
            currentMap.compactSprites();
        }

        if (currentMap.nextMap != null) {
            currentMap.nextMap.compactSprites();
        }

        if (Sprite.player.hasFlag(262144)) {
            Sprite.player.clearFlag(262144);
        }

    }

    /**
     * Deletes flagged sprites in one pass, moving survivors down in their existing order so the
     * depth sort still holds: [A, B*, C] becomes [A, C] with count 2. The dirty flag is cleared
     * either way.
     */
    final void compactSprites() {
        if (this.dirty) {
            int writeIndex = 0;

            for(int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i].hasFlag(262144)) {
                    this.sprites[i] = null;
                } else {
                    if (writeIndex != i) {
                        this.sprites[writeIndex] = this.sprites[i];
                        this.sprites[i] = null;
                    }

                    ++writeIndex;
                }
            }

            this.spriteCount = writeIndex;
        }

        this.dirty = false;
    }

    /**
     * Rebuilds the sprite set from scratch, with count zero and a fresh path buffer. Records owned
     * by a group are skipped here and spawned by applyChunkTable according to the segment set. A
     * record whose creation throws is skipped and loading goes on; an exception in applyChunkTable
     * ends it.
     */
    private void initFromChunks(short[][] chunks) {
        new StringBuffer().append("chooser.length ").append(chunks.length).toString();

        try {
            this.spriteCount = 0;
            pathNodes = null;
            pathNodeCount = 0;

            for(int i = 0; i < chunks.length; ++i) {
                if (!this.chunkDone[i]) {
                    try {
                        this.createSprite(chunks[i]);
                    } catch (Exception ex) {
                    }
                }
            }

            this.applyChunkTable();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the record layout (type, id, local x, local y, layer, then parameters copied into
     * spriteParams) and turns the position into world coordinates with this map's offsets. Records
     * that fit the current segment set and stage conditions build a sprite; the others, and path
     * and region records, return null.
     */
    private Sprite createSprite(short[] params) {
        int position = 0;
        short type = params[position++];
        short spriteIndex = params[position++];
        int spriteX = params[position++] + this.offsetX;
        int spriteY = params[position++] + this.offsetY;
        short recordLayer = params[position++];
        short[] spriteParams = new short[params.length - 5];

        for(int i = 0; i < spriteParams.length; ++i) {
            spriteParams[i] = params[position++];
        }

        Sprite sprite = null;
        switch (type) {
            case 0:
                this.sectionId = spriteIndex;
                if (Sprite.player != null) {
                    return null;
                }

                sprite = Sprite.player = new Player2();
                if (GameScreen.hasFlagA(GameScreen.currentStage)) {
                    Sprite.player.setup(spriteX, spriteY, 10);
                } else if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                    Sprite.player.setup(spriteX, spriteY, 42);
                } else {
                    Sprite.player.setup(spriteX, spriteY, 0);
                }
                break;
            case 1:
                // Sizes are halved with rounding up, so 7 becomes 4; case 4 below halves with
                // truncation, so 7 becomes 3 there.
                spriteParams[2] = (short) Math.ceil(spriteParams[2] * 0.5D);
                spriteParams[3] = (short) Math.ceil(spriteParams[3] * 0.5D);
                sprite = new Sprite(this, 65537, type, spriteX, spriteY, spriteParams);
                break;
            case 3:
                spriteParams[0] = (short) Math.ceil(spriteParams[0] * 0.5D);
                sprite = new Sprite(this, 64, type, spriteX, spriteY, spriteParams);
                break;
            case 4:
                spriteParams[2] /= 2;
                spriteParams[3] /= 2;
                sprite = new Sprite(this, 68, type, spriteX, spriteY, spriteParams);
                break;
            case 5:
                // The sprite variant depends on the stage's type flags, checked in this order.
                if (GameScreen.hasType0(GameScreen.currentStage)) {
                    sprite = new Sprite(this, 5, 5, spriteX, spriteY, spriteParams);
                } else if (GameScreen.hasType1(GameScreen.currentStage)) {
                    sprite = new Sprite(this, 5, 15, spriteX, spriteY, spriteParams);
                } else if (GameScreen.hasType2(GameScreen.currentStage)) {
                    sprite = new Sprite(this, 5, 16, spriteX, spriteY, spriteParams);
                } else {
                    sprite = new Sprite(this, 5, 19, spriteX, spriteY, spriteParams);
                }
                break;
            case 6:
                // In bestMove mode, only variants matching the cursor path entry spawn, and only
                // as ring layouts; nothing else comes from this record.
                if (GameScreen.bestMove > -1) {
                    if (GameScreen.bestMove < 4 && spriteParams[3] == GameScreen.menuCursorPath[GameScreen.bestMove]) {
                        Sprite.spawnRingLayout(this, 65543, type, recordLayer, spriteX, spriteY, spriteParams);
                    }

                    return null;
                }

                // Parameter 3 selects the segment set, and set-2 items also appear once the index
                // is past 2. Variants 7 to 9 are laid out as ring groups.
                if (spriteParams[3] == Player2.segmentListIndex || Player2.segmentListIndex > 2 && spriteParams[3] == 2) {
                    if (spriteParams[1] >= 7 && spriteParams[1] <= 9) {
                        Sprite.spawnRingLayout(this, 65543, type, recordLayer, spriteX, spriteY, spriteParams);
                        return null;
                    }

                    sprite = new Sprite(this, 65543, type, spriteX, spriteY, spriteParams);
                } else {
                    return null;
                }
                break;
            case 9:
                // Variant 9 is a token. In flag-D stages it appears only in the phases listed for
                // this stage in GameScreen.attributes, whose first column holds stage + 1; with no
                // matching entry, nothing spawns.
                if (spriteParams[1] == 9) {
                    if (GameScreen.hasFlagD(GameScreen.currentStage)) {
                        for(int entry = 0; entry < GameScreen.attributes.length; ++entry) {
                            if (GameScreen.attributes[entry][0] - 1 == GameScreen.currentStage) {
                                if (phase != GameScreen.attributes[entry][1] && phase != GameScreen.attributes[entry][2] && phase != GameScreen.attributes[entry][3]) {
                                    return null;
                                }

                                sprite = new Sprite(this, 41, type, spriteX, spriteY, spriteParams);
                                ++tokenCount;
                                break;
                            }
                        }
                    } else if (spriteParams[3] == GameScreen.currentStage + 1) {
                        sprite = new Sprite(this, 41, type, spriteX, spriteY, spriteParams);
                        ++tokenCount;
                    } else if (tokenCount < 3 && GameScreen.currentStage > 1) {
                        sprite = new Sprite(this, 41, type, spriteX, spriteY, spriteParams);
                        ++tokenCount;
                    } else {
                        return null;
                    }
                } else {
                    // Other type-9 variants follow the segment set, with set-3 records allowed
                    // from index 3 on; variants 6 and 8 need a timed stage.
                    if (spriteParams[3] != Player2.segmentListIndex && (Player2.segmentListIndex < 3 || spriteParams[3] != 3)) {
                        return null;
                    }

                    if ((spriteParams[1] == 6 || spriteParams[1] == 8) && !GameScreen.isTimedStage(GameScreen.currentStage)) {
                        return null;
                    }

                    sprite = new Sprite(this, 41, type, spriteX, spriteY, spriteParams);
                }
                break;
            case 11:
                (sprite = new Sprite(this, 65538, type, spriteX, spriteY, spriteParams)).flags = sprite.flags | 495;
                break;
            case 13:
                // Skipped while phase is 1, that is in both maps built by startLevel.
                if (phase > 1) {
                    sprite = new Sprite(this, 32, type, spriteX, spriteY, spriteParams);
                    break;
                }

                return null;
            case 18:
            case 22:
            case 23:
            case 24:
                // Type 24 shares the case but never spawns.
                if (type == 24) {
                    return null;
                }

                sprite = new Sprite(this, Integer.MIN_VALUE, type, spriteX, spriteY, spriteParams);
                break;
            case 26:
                sprite = new Sprite(this, 51, type, spriteX, spriteY, spriteParams);
                break;
            case 27:
                (sprite = new Sprite(this, 53, type, spriteX, spriteY, spriteParams)).flags |= 480;
                break;
            case 34:
                (sprite = new Sprite(this, Integer.MIN_VALUE, 31, spriteX, spriteY, spriteParams)).flags |= 524303;
                break;
            case 35:
                spriteParams[1] = (short) Math.ceil(spriteParams[1] * 0.5D);
                sprite = new Sprite(this, type, 8, spriteX, spriteY, spriteParams);
                break;
            case 55:
                // Only one boss exists; it is attached to the player's map and placed 90 below the
                // record.
                if (Sprite.bossSprite == null) {
                    sprite = Sprite.bossSprite = new Sprite(Sprite.player.map, type, 29, spriteX, spriteY + 90, spriteParams);
                }
                break;
            case 100:
                // Path start node: {id, 0, layer as unsigned 16-bit, x, y, next id, end value};
                // buildPathTable links it.
                addPathNode(new int[]{spriteIndex, 0, recordLayer & '\uffff', spriteX, spriteY, spriteParams[0], spriteParams[1]});
                return null;
            case 101:
                // Path chain node: {id, 1, layer, x, y, next id}.
                addPathNode(new int[]{spriteIndex, 1, recordLayer & '\uffff', spriteX, spriteY, spriteParams[0]});
                return null;
            case 102:
                // For variant 7 while GameScreen.cursorCol is positive, the player is moved to sit
                // half of parameter 1 below this sprite's posY, and the camera by the same amount
                // in whole units. Parameter 1 of 40 puts the player 20 units, 5120 shifted, below
                // it.
                if ((sprite = new Sprite(this, 37, -1, spriteX, spriteY, spriteParams)).params[2] == 7 && GameScreen.cursorCol > 0) {
                    int overlap = sprite.posY + (sprite.params[1] / 2 << 8) - Sprite.player.posY;
                    Sprite.player.posY += overlap;
                    GameScreen.cameraY += overlap >> 8;
                }
                break;
            case 103:
                sprite = new Sprite(this, 103, -1, spriteX, spriteY, spriteParams);
                break;
            case 104:
                sprite = new Sprite(this, 39, -1, spriteX, spriteY, spriteParams);
                break;
            case 105:
                // The regions array is created on the first region record. Each edge is rounded to
                // the nearest multiple of 10 and shifted left by 8: for x 123 and width 40, left
                // is 120 and right is 160, stored as 30720 and 40960.
                if (this.regions == null) {
                    this.regions = new int[maxRegions][];
                    this.regionCount = 0;
                }

                this.regions[this.regionCount] = new int[4];
                this.regions[this.regionCount][0] = (spriteX + 5) / 10 * 10 << 8;
                this.regions[this.regionCount][1] = (spriteY + 5) / 10 * 10 << 8;
                this.regions[this.regionCount][2] = (spriteX + spriteParams[0] + 5) / 10 * 10 << 8;
                this.regions[this.regionCount][3] = (spriteY + spriteParams[1] + 5) / 10 * 10 << 8;
                ++this.regionCount;
                return null;
            case 106:
                sprite = new Sprite(this, 40, type, spriteX, spriteY, spriteParams);
                break;
            case 109:
                sprite = new Sprite(this, 36, -1, spriteX, spriteY, spriteParams);
                break;
            default:
                return null;
        }

        // Every created sprite gets the record's layer and id, and a frame set by type when it has
        // none.
        if (sprite != null) {
            sprite.setLayer(recordLayer);
            sprite.index = spriteIndex;
            if (sprite.frameSet == null) {
                if (type < GameScreen.sprites.length) {
                    sprite.frameSet = GameScreen.sprites[type];
                }

                for(int bit = 0; bit <= 31; ++bit) {
                    GameScreen.lastTime |= 1L << bit;
                }
            }
        }

        return sprite;
    }

    /**
     * Quicksort by getDrawDepth ascending, with the first element as pivot. Smaller elements are
     * swapped into a growing prefix and the pivot is placed after it; the left part is sorted by
     * recursion and the right part by the loop. Equal depths can change order.
     */
    public final void sortByDepth(int min, int max) {
        while(min < max) {
            int pivotIndex = min;

            for(int j = min + 1; j <= max; ++j) {
                Sprite current = this.sprites[j];
                if (this.sprites[min].getDrawDepth() > current.getDrawDepth()) {
                    swapSprites(this.sprites, ++pivotIndex, j);
                }
            }

            swapSprites(this.sprites, pivotIndex, min);
            this.sortByDepth(min, pivotIndex - 1);
            min = pivotIndex + 1;
        }

    }

    private static void swapSprites(Sprite[] sprites, int firstIndex, int secondIndex) {
        Sprite temp = sprites[firstIndex];
        sprites[firstIndex] = sprites[secondIndex];
        sprites[secondIndex] = temp;
    }

    /**
     * Merges the current map's draw list with the next map's in isBefore order, then draws the
     * sprites and draws both tile layers at the depth boundary. updateMap must have filled both
     * lists this frame; each holds at most 199 sprites, so the merged count stays within the 400
     * slots.
     */
    public static void drawMaps() {
        mergedDrawList = new Sprite[400];
        mergedDrawCount = currentMap.drawCount;

        for(int i = 0; i < currentMap.drawCount; ++i) {
            mergedDrawList[i] = currentMap.drawList[i];
        }

        for(int i = 0; i < currentMap.nextMap.drawCount; ++i) {
            boolean inserted = false;

            // Each next-map sprite goes before the first merged sprite it precedes, or at the end
            // if there is none.
            for(int j = 0; j < mergedDrawCount && currentMap.nextMap.drawList[i] != mergedDrawList[j]; ++j) {
                if (isBefore(currentMap.nextMap.drawList[i], mergedDrawList[j])) {
                    insertSprite(mergedDrawList, currentMap.nextMap.drawList[i], j, mergedDrawCount);
                    ++mergedDrawCount;
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                insertSprite(mergedDrawList, currentMap.nextMap.drawList[i], mergedDrawCount, mergedDrawCount);
                ++mergedDrawCount;
            }
        }

        // both map layers are drawn once, before the first sprite above depth -10
        boolean layersDrawn = false;

        for(int i = 0; i < mergedDrawCount; ++i) {
            Sprite sprite = mergedDrawList[i];
            if (!layersDrawn && sprite.drawDepth > -10) {
                // Each layer is clipped to the part of the screen its map covers: with offsetX
                // 1000 and cameraX 900, the clip starts at screen x 100.
                int clipLeft = Math.max(0, currentMap.offsetX - GameScreen.cameraX);
                int clipRight = Math.min(currentMap.offsetX + SoundManager.layerAttributes[currentMap.screenSlot][5] - GameScreen.cameraX, GameCanvas.screenWidth);
                GameCanvas.setClip(GameCanvas.graphics, clipLeft, 0, clipRight, GameCanvas.screenHeight);
                SoundManager.drawLayers(GameCanvas.graphics, 0, 0, currentMap.screenSlot);
                int nextClipLeft = Math.max(0, currentMap.nextMap.offsetX - GameScreen.cameraX);
                int nextClipRight = Math.min(currentMap.nextMap.offsetX + SoundManager.layerAttributes[currentMap.nextMap.screenSlot][5] - GameScreen.cameraX, GameCanvas.screenWidth);
                GameCanvas.setClip(GameCanvas.graphics, nextClipLeft, 0, nextClipRight, GameCanvas.screenHeight);
                SoundManager.drawLayers(GameCanvas.graphics, 0, 0, currentMap.nextMap.screenSlot);
                // The full-screen clip is restored for the sprites.
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                layersDrawn = true;
            }

            sprite.drawActor();
        }

        // If no sprite lies above the boundary, the layers are drawn after all sprites.
        if (!layersDrawn) {
            int clipLeft = Math.max(0, currentMap.offsetX - GameScreen.cameraX);
            int clipRight = Math.min(currentMap.offsetX + SoundManager.layerAttributes[currentMap.screenSlot][5] - GameScreen.cameraX, GameCanvas.screenWidth);
            GameCanvas.setClip(GameCanvas.graphics, clipLeft, 0, clipRight, GameCanvas.screenHeight);
            SoundManager.drawLayers(GameCanvas.graphics, 0, 0, currentMap.screenSlot);
            int nextClipLeft = Math.max(0, currentMap.nextMap.offsetX - GameScreen.cameraX);
            int nextClipRight = Math.min(currentMap.nextMap.offsetX + SoundManager.layerAttributes[currentMap.nextMap.screenSlot][5] - GameScreen.cameraX, GameCanvas.screenWidth);
            GameCanvas.setClip(GameCanvas.graphics, nextClipLeft, 0, nextClipRight, GameCanvas.screenHeight);
            SoundManager.drawLayers(GameCanvas.graphics, 0, 0, currentMap.nextMap.screenSlot);
            GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

    }

    /**
     * Lower drawDepth draws first. At equal depth, the sprite with the larger or equal posX counts
     * as first, so an inserted sprite goes ahead of equal entries.
     */
    private static boolean isBefore(Sprite first, Sprite second) {
        if (first.drawDepth == second.drawDepth) {
            if (first.posX >= second.posX) {
                return true;
            }

            return false;
        } else {
            if (first.drawDepth < second.drawDepth) {
                return true;
            }

            return false;
        }
    }

    /**
     * Shifts entries from index up to count - 1 one slot right and stores the sprite at index;
     * count must be below the array length. An index outside the array does nothing.
     */
    private static void insertSprite(Sprite[] sprites, Sprite toInsert, int index, int count) {
        if (index < 0 || index >= sprites.length) {
            return;
        }

        for(int i = count; i > index; --i) {
            sprites[i] = sprites[i - 1];
        }

        sprites[index] = toInsert;
    }

    /**
     * Linear search for the first sprite with that index field; a negative id always gives null.
     */
    public final Sprite findSpriteById(int id) {
        if (id < 0) {
            return null;
        } else {
            for(int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i].index == id) {
                    return this.sprites[i];
                }
            }

            return null;
        }
    }

    /**
     * Decides membership of activeSprites: flag 262144 excludes, flag 1073741824 includes, and
     * otherwise flag 2097152 is needed together with visibility bit 2 or flag 4194304. The draw
     * list in updateMap uses a similar rule, but with visibility bit 1 and the sign-bit flag.
     */
    public static boolean isVisibleSprite(Sprite sprite) {
        if (sprite.hasFlag(262144)) {
            return false;
        } else if (sprite.hasFlag(1073741824)) {
            return true;
        } else if (!sprite.hasFlag(2097152)) {
            return false;
        } else if ((sprite.visibilityFlags & 2) != 0 || sprite.hasFlag(4194304)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gated like compactMaps: the current map only while at origin or under forceRefresh, the next
     * map always.
     */
    public static void updateMaps() {
        if (currentMap.offsetX == 0 || forceRefresh) {
            currentMap.updateMap();
        }

        if (currentMap.nextMap != null) {
            currentMap.nextMap.updateMap();
        }

    }

    /**
     * Runs this map's scripts while the player's map has a cinematic active, then rebuilds the
     * draw and active lists and runs each active sprite. A cameraControl of -1 is never
     * overwritten here; otherwise it is 1 during a cinematic and 0 outside one.
     */
    private void updateMap() {
        if (Sprite.player.map.hasActiveCinematic()) {
            if (GameScreen.cameraControl != -1) {
                GameScreen.cameraControl = 1;
            }

            if (this.scriptIds != null) {
                for(int script = 0; script < this.scriptIds.length; ++script) {
                    // Only running scripts take part; scriptTime is this frame's time, and the
                    // timer moves on by one.
                    if (this.scriptTimers[script] >= 0) {
                        boolean scriptFinished = true;
                        byte[][] tracks = this.scripts[script];
                        short scriptTime = this.scriptTimers[script]++;

                        for(int track = 0; track < tracks.length; ++track) {
                            Sprite sprite = null;
                            byte[] trackBytes = tracks[track];
                            // The last two bytes of a track hold its start offset, so an offset
                            // inside them means the track is finished.
                            if (this.scriptOffsets[script][track] < trackBytes.length - 2) {
                                byte trackType = trackBytes[0];
                                switch(trackType) {
                                case 2: {
                                    // Type-2 tracks drive the sprite whose 16-bit id is in bytes 2
                                    // and 3.
                                    int id = (trackBytes[2] & 255) + ((trackBytes[3] & 255) << 8);
                                    sprite = Sprite.player.map.findSpriteById(id);
                                    break;
                                }
                                case 3: {
                                    // Type-3 tracks use an id built from the stored id, script and
                                    // track: id 5 in script 1, track 2 gives (5 << 16) + 256 + 2 =
                                    // 327938.
                                    int id = ((short)((trackBytes[2] & 255) + ((trackBytes[3] & 255) << 8)) << 16) + (script << 8) + track;
                                    sprite = Sprite.player.map.findSpriteById(id);
                                    break;
                                }
                                default:
                                    break;
                                }

                                // Only the key at the track's current offset is read each frame:
                                // its 16-bit time, its command count and its commands.
                                int position = this.scriptOffsets[script][track];
                                int targetX = 0;
                                int targetY = 0;
                                short moveEndTime = -1;
                                int targetEffect = 0;
                                short effectEndTime = -1;
                                short keyTime = (short)((trackBytes[position] & 255) + ((trackBytes[position + 1] & 255) << 8));
                                position += 2;
                                byte commandCount = trackBytes[position++];

                                for(int command = 0; command < commandCount; ++command) {
                                    byte opcode = trackBytes[position++];
                                    // Opcodes from 100 on have table-sized operands and act only
                                    // on the exact key frame.
                                    if (opcode >= 100) {
                                        int operandStart = position;
                                        int size = this.operandSize(opcode);
                                        if (scriptTime == keyTime) {
                                            switch(opcode) {
                                            case 101: {
                                                int targetId = (trackBytes[operandStart] & 255) + ((trackBytes[operandStart + 1] & 255) << 8);
                                                int action = (trackBytes[operandStart + 2] & 255) + ((trackBytes[operandStart + 3] & 255) << 8);
                                                Sprite target = this.findSpriteById(targetId);
                                                // Action 0 removes the target, 1 activates it, and 2
                                                // hands the camera back by setting cameraControl to
                                                // -1 when the player's parameter 22 is below 3.
                                                switch(action) {
                                                case 0:
                                                    if (target != null) {
                                                        this.markRemoved(target);
                                                    }
                                                    break;
                                                case 1:
                                                    if (target != null) {
                                                        target.activate();
                                                    }
                                                    break;
                                                case 2:
                                                    if (Sprite.player.params[22] < 3) {
                                                        GameScreen.cameraControl = -1;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                            }
                                        }

                                        position = operandStart + size;
                                    } else {
                                        switch(opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41: {
                                            // Move target as two signed 16-bit values relative to
                                            // the player's map origin.
                                            short x = (short)((trackBytes[position] & 255) + ((trackBytes[position + 1] & 255) << 8));
                                            position += 2;
                                            short y = (short)((trackBytes[position] & 255) + ((trackBytes[position + 1] & 255) << 8));
                                            position += 2;
                                            // Opcode 11 at key time 0 snaps the camera to its
                                            // target while the script controls the camera.
                                            if (opcode == 11 && keyTime == 0 && GameScreen.cameraControl == 1) {
                                                GameScreen.cameraX = Sprite.player.map.offsetX + x;
                                                GameScreen.cameraY = Sprite.player.map.offsetY + y;
                                            }

                                            // Until the key time, the target is kept for
                                            // interpolation below; a negative axis keeps the
                                            // sprite's current value for opcode 21, or the
                                            // camera's for opcode 11.
                                            if (scriptTime <= keyTime) {
                                                targetX = Sprite.player.map.offsetX + x;
                                                targetY = Sprite.player.map.offsetY + y;
                                                if (opcode == 21 && sprite != null) {
                                                    if (x < 0) {
                                                        targetX = sprite.posX >> 8;
                                                    }

                                                    if (y < 0) {
                                                        targetY = sprite.posY >> 8;
                                                    }
                                                }

                                                if (opcode == 11 && GameScreen.cameraControl == 1) {
                                                    if (x < 0) {
                                                        targetX = GameScreen.cameraX;
                                                    }

                                                    if (y < 0) {
                                                        targetY = GameScreen.cameraY;
                                                    }
                                                }

                                                moveEndTime = keyTime;
                                            }
                                            // continue skips the value-count step, which applies
                                            // only to opcodes 34 to 39.
                                            continue;
                                        }
                                        case 22:
                                        case 42:
                                            // Sequence opcodes take effect once the key time is
                                            // reached and always use 3 bytes. Opcode 42 reads a
                                            // one-byte sequence and always uses direction 1;
                                            // opcode 22 reads a 16-bit one plus a flip byte, where
                                            // a positive flip byte gives direction 1 and any other
                                            // gives -1.
                                            if (keyTime <= scriptTime && sprite != null) {
                                                short sequence = trackBytes[position];
                                                int flip = -1;
                                                if (opcode == 22) {
                                                    sequence = (short)((trackBytes[position] & 255) + ((trackBytes[position + 1] & 255) << 8));
                                                    flip = trackBytes[position + 2] > 0 ? -1 : 1;
                                                }

                                                if (sequence < 0) {
                                                    sequence = 0;
                                                }

                                                int direction;
                                                if (flip == 1) {
                                                    direction = -1;
                                                } else {
                                                    direction = 1;
                                                }

                                                sprite.setSequence(sequence, direction);
                                            }

                                            position += 3;
                                            continue;
                                        case 23:
                                        case 43:
                                            if (keyTime <= scriptTime && sprite != null) {
                                                // Flag masks are 32-bit little-endian; opcodes 23
                                                // and 43 set them, 24 and 44 clear them.
                                                sprite.setFlag((trackBytes[position] & 255)
                                                        + ((trackBytes[position + 1] & 255) << 8)
                                                        + ((trackBytes[position + 2] & 255) << 16)
                                                        + ((trackBytes[position + 3] & 255) << 24));
                                            }

                                            position += 4;
                                            continue;
                                        case 24:
                                        case 44:
                                            if (keyTime <= scriptTime && sprite != null) {
                                                sprite.clearFlag((trackBytes[position] & 255)
                                                        + ((trackBytes[position + 1] & 255) << 8)
                                                        + ((trackBytes[position + 2] & 255) << 16)
                                                        + ((trackBytes[position + 3] & 255) << 24));
                                            }

                                            position += 4;
                                            continue;
                                        case 25: {
                                            // 16-bit effect target in a 4-byte operand,
                                            // interpolated like a move.
                                            int effect = (trackBytes[position] & 255) + ((trackBytes[position + 1] & 255) << 8);
                                            if (scriptTime <= keyTime) {
                                                effectEndTime = keyTime;
                                                targetEffect = effect;
                                            }
                                            position += 4;
                                            continue;
                                        }
                                        case 32:
                                            position += 2;
                                            continue;
                                        // Opcodes 34 to 36 skip two bytes first, so together with
                                        // the values below they take 4, 6 or 8 bytes, while 37 to
                                        // 39 take 2, 4 or 6; parseScripts uses the same sizes.
                                        case 34:
                                        case 35:
                                        case 36:
                                            position += 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            break;
                                        default:
                                            continue;
                                        }

                                        // opcodes 34-39 carry one to three 16-bit values
                                        int valueCount;
                                        if ((valueCount = (opcode - 34) % 3 + 1) >= 1) {
                                            position += 2;
                                        }

                                        if (valueCount >= 2) {
                                            position += 2;
                                        }

                                        if (valueCount >= 3) {
                                            position += 2;
                                        }
                                    }
                                }

                                // Once the key time is reached, the offset moves past this key and
                                // the next frame reads the following key.
                                if (keyTime <= scriptTime) {
                                    this.scriptOffsets[script][track] = position;
                                }

                                if (this.scriptOffsets[script][track] < trackBytes.length - 2) {
                                    scriptFinished = false;
                                }

                                // Moves cover the remaining distance in equal steps until the key
                                // time. With the camera at 100, target 200, key time 10 and time
                                // 6, the step is (200 - 100) / 5 = 20; on the key frame the
                                // divisor is 1, so the move lands on the target.
                                if (moveEndTime >= 0) {
                                    // track type 1 moves the camera, the others move their sprite
                                    if (trackType == 1) {
                                        if (GameScreen.cameraControl == 1) {
                                            int stepX = (targetX - GameScreen.cameraX) / (moveEndTime - scriptTime + 1);
                                            GameScreen.cameraX += stepX;
                                            int stepY = (targetY - GameScreen.cameraY) / (moveEndTime - scriptTime + 1);
                                            GameScreen.cameraY += stepY;
                                        }
                                    } else if (sprite != null) {
                                        // Sprite positions are shifted by 8, so the step is
                                        // computed in whole units and shifted back.
                                        sprite.setX(sprite.posX + ((targetX - (sprite.posX >> 8)) / (moveEndTime - scriptTime + 1) << 8));
                                        sprite.setY(sprite.posY + ((targetY - (sprite.posY >> 8)) / (moveEndTime - scriptTime + 1) << 8));
                                    }
                                }

                                // Effects interpolate the same way, but only when
                                // GameSettings.useSpriteEffects is on.
                                if (effectEndTime >= 0 && sprite != null) {
                                    int effect = (GameSettings.useSpriteEffects ? sprite.pendingEffect : 0) + (targetEffect - (GameSettings.useSpriteEffects ? sprite.pendingEffect : 0)) / (effectEndTime - scriptTime + 1);
                                    if (GameSettings.useSpriteEffects) {
                                        sprite.pendingEffect = effect;
                                    }
                                }
                            }
                        }

                        // When every track has passed its last key, the cinematic is reset and its
                        // timer returns to -1.
                        if (scriptFinished) {
                            this.resetCinematic(this.activeScript);
                        }
                    }
                }
            }
        } else if (GameScreen.cameraControl != -1) {
            GameScreen.cameraControl = 0;
        }

        // Both lists are rebuilt every frame from the full sprite array.
        this.drawCount = 0;
        this.activeCount = 0;

        for(int i = 0; i < this.spriteCount; ++i) {
            Sprite s;
            if ((s = this.sprites[i]) != null && s.updateVisibility()) {
                boolean inDrawList;
                // Sprites flagged 262144 are left out; otherwise the sign-bit flag, or flag
                // 2097152 with visibility bit 1 or flag 4194304, puts a sprite in the draw list.
                if (!s.hasFlag(262144)) {
                    if (s.hasFlag(Integer.MIN_VALUE)) {
                        inDrawList = true;
                    } else if (s.hasFlag(2097152) && ((s.visibilityFlags & 1) != 0 || s.hasFlag(4194304))) {
                        inDrawList = true;
                    } else {
                        inDrawList = false;
                    }
                } else {
                    inDrawList = false;
                }

                if (inDrawList) {
                    // Insertion keeps drawList in isBefore order; sprites beyond 199 are not drawn
                    // this frame.
                    if (this.drawCount < 199) {
                        int slot = 0;

                        while(true) {
                            if (slot >= this.drawCount) {
                                insertSprite(this.drawList, s, this.drawCount, this.drawCount);
                                ++this.drawCount;
                                break;
                            }

                            if (isBefore(s, this.drawList[slot])) {
                                insertSprite(this.drawList, s, slot, this.drawCount);
                                ++this.drawCount;
                                break;
                            }

                            ++slot;
                        }
                    }
                }

                if (!s.hasFlag(262144) && isVisibleSprite(s)) {
                    if (this.activeCount < 399) {
                        this.activeSprites[this.activeCount] = s;
                        ++this.activeCount;
                    }
                }
            }
        }

        for(int i = 0; i < this.activeCount; ++i) {
            Sprite active;
            // Every active sprite runs its behaviour, but a type-35 sprite whose parameter 5 is 1
            // does not advance its timer.
            if ((active = this.activeSprites[i]).type != 35 || active.params[5] != 1) {
                active.advanceTimer(GameCanvas.frameTime);
            }

            active.runBehavior();
        }

        // Runs once per updateMap call, after all active sprites have run.
        Sprite.player.clampToCameraZone();
    }

    /**
     * Adds one node, allocating the buffer again if buildPathTable cleared it; nodes beyond 600
     * are dropped.
     */
    private static void addPathNode(int[] pathData) {
        if (pathNodes == null) {
            pathNodes = new int[600][];
            pathNodeCount = 0;
        }

        if (pathNodeCount < pathNodes.length) {
            pathNodes[pathNodeCount++] = pathData;
        }
    }

    /**
     * Turns each start node and its chain into a Sprite.pathData entry. For n nodes after the
     * start, the entry has 4n + 5 ints: [0] the start's layer field, [1] n - 1, [2..5] bounds,
     * then n shifted points, n - 1 shifted distances, the layer fields of the chain nodes except
     * the last, and the start's end value.
     */
    private void buildPathTable() {
        // replace each node's successor id with the successor's index
        for(int i = 0; i < pathNodeCount; ++i) {
            if (pathNodes[i][5] != -1) {
                int linked = -1;

                for(int j = 0; j < pathNodeCount; ++j) {
                    if (pathNodes[j][0] == pathNodes[i][5]) {
                        linked = j;
                        break;
                    }
                }

                // A successor id with no matching node becomes -1, which ends the chain.
                pathNodes[i][5] = linked;
            }
        }

        for(int i = 0; i < pathNodeCount; ++i) {
            // Only start nodes make paths, and the start's own position is not among the points.
            // With 3 nodes after the start, the entry has 17 ints: points at 6 to 11, distances at
            // 12 and 13, layer fields at 14 and 15, end value at 16.
            if (pathNodes[i][1] == 0) {
                int nodeCount = 0;
                int node = i;

                while(pathNodes[node][5] != -1) {
                    ++nodeCount;
                    node = pathNodes[node][5];
                    new StringBuffer().append("j : ").append(pathNodes[node][0]).toString();
                    new StringBuffer().append("j : ").append(node).toString();
                }

                Sprite.pathData[Sprite.pathCount] = new int[6 + (nodeCount << 1) + (nodeCount - 1) + (nodeCount - 1) + 1];
                int[] path;
                (path = Sprite.pathData[Sprite.pathCount])[0] = pathNodes[i][2];
                path[1] = nodeCount - 1;
                int write = 6;
                int next = pathNodes[i][5];

                for(int k = 0; k < nodeCount; ++k) {
                    // Points are shifted left by 8 to match sprite coordinates.
                    path[write++] = pathNodes[next][3] << 8;
                    path[write++] = pathNodes[next][4] << 8;
                    next = pathNodes[next][5];
                    new StringBuffer().append("j1 : ").append(next).toString();
                }

                for(int segment = pathNodes[i][5]; segment != -1 && pathNodes[segment][5] != -1; segment = pathNodes[segment][5]) {
                    int following;
                    if ((following = pathNodes[segment][5]) != -1) {
                        int x1 = pathNodes[segment][3];
                        int y1 = pathNodes[segment][4];
                        int x2 = pathNodes[following][3];
                        int y2 = pathNodes[following][4];
                        // Distances are taken on unshifted coordinates with Sprite.approxDistance
                        // and then shifted.
                        path[write++] = Sprite.approxDistance(x1 - x2, y1 - y2) << 8;
                    }

                    new StringBuffer().append("j2 : ").append(segment).toString();
                }

                // A start node with no successor produces no path, and its pathData slot is
                // overwritten by the next one.
                int segment;
                if ((segment = pathNodes[i][5]) != -1) {
                    while(pathNodes[segment][5] != -1) {
                        path[write++] = pathNodes[segment][2];
                        segment = pathNodes[segment][5];
                        new StringBuffer().append("j3 : ").append(segment).toString();
                    }

                    path[write] = pathNodes[i][6];
                    computePathBounds(Sprite.pathCount);
                    // At 100 paths the oldest is dropped and the rest shift down, leaving 99.
                    if (++Sprite.pathCount == 100) {
                        for(int k = 0; k < Sprite.pathCount - 1; ++k) {
                            Sprite.pathData[k] = Sprite.pathData[k + 1];
                        }

                        --Sprite.pathCount;
                        Sprite.pathData[Sprite.pathCount] = null;
                    }
                }
            }
        }

        // Clears the static buffer so the next map gathers only its own nodes.
        pathNodes = null;
        pathNodeCount = 0;
    }

    /**
     * Fills slots 2 to 5 with min x, min y, max x and max y over the points from slot 6 on,
     * reading getSegmentCount + 1 points. Each side is then widened by 7680, which is 30 << 8 in
     * the shifted coordinates. The maxima start at 0, so they never fall below 0.
     */
    private static void computePathBounds(int index) {
        int[] bounds;
        (bounds = Sprite.pathData[index])[2] = Integer.MAX_VALUE;
        bounds[3] = Integer.MAX_VALUE;
        bounds[4] = 0;
        bounds[5] = 0;
        int pathPointCount = Sprite.getSegmentCount(index);

        int currentX;
        for(index = 6; index < (pathPointCount << 1) + 2 + 6; index += 2) {
            currentX = bounds[index];
            int currentY = bounds[index + 1];
            if (currentX < bounds[2]) {
                bounds[2] = currentX;
            }

            if (currentX > bounds[4]) {
                bounds[4] = currentX;
            }

            if (currentY < bounds[3]) {
                bounds[3] = currentY;
            }

            if (currentY > bounds[5]) {
                bounds[5] = currentY;
            }
        }

        bounds[2] -= 7680;
        bounds[4] += 7680;
        bounds[3] -= 7680;
        bounds[5] += 7680;
    }

    /**
     * Returns the first region containing the sprite's position, or -1; a map without region
     * records has regionCount 0.
     */
    final int findRegion(Sprite sprite) {
        for(int i = 0; i < this.regionCount; ++i) {
            if (Sprite.inBounds(sprite.posX, sprite.posY, this.regions[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads a byte with the script count, then per script a 16-bit little-endian id, a track-count
     * byte and two skipped bytes. Per track it reads a type byte, one skipped byte, a 16-bit id
     * for types 2 and 3, and a 16-bit key count, then keys made of a 16-bit time, a command-count
     * byte and commands. Null data leaves every script field null, so no cinematic can start.
     */
    private void parseScripts(byte[] cinematicBytes) {
        if (cinematicBytes == null) {
            return;
        }

        int position = 0;
        short scriptCount = cinematicBytes[position++];
        this.scripts = new byte[scriptCount][][];
        this.scriptIds = new short[scriptCount];
        this.scriptOffsets = new int[scriptCount][];

        for(int script = 0; script < scriptCount; ++script) {
            this.scriptIds[script] = (short)((cinematicBytes[position] & 255) + ((cinematicBytes[position + 1] & 255) << 8));
            position += 2;
            byte trackCount = cinematicBytes[position++];
            position += 2;
            this.scripts[script] = new byte[trackCount][];
            this.scriptOffsets[script] = new int[trackCount];

            for(int i = 0; i < trackCount; ++i) {
                int trackStart = position;
                byte trackType = cinematicBytes[position++];
                position++;
                switch(trackType) {
                case 2:
                    position += 2;
                    break;
                case 3:
                    position += 2;
                    break;
                default:
                    break;
                }

                short keyCount = (short)((cinematicBytes[position] & 255) + ((cinematicBytes[position + 1] & 255) << 8));
                position += 2;
                int keysStart = position;

                // Operand sizes here must match what updateMap consumes, or later keys would be
                // misread.
                for(int j = 0; j < keyCount; ++j) {
                    position += 2;
                    byte argCount = cinematicBytes[position++];

                    for(int k = 0; k < argCount; ++k) {
                        byte commandOp;
                        if ((commandOp = cinematicBytes[position++]) >= 100) {
                            position += this.operandSize(commandOp);
                        } else {
                            switch(commandOp) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                position += 2;
                                position += 2;
                                break;
                            case 22:
                            case 42:
                                position += 3;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                position += 4;
                                break;
                            case 25:
                                position += 4;
                                break;
                            case 32:
                                position += 2;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                position += ((commandOp - 34) % 3 + 1 << 1) + 2;
                                break;
                            case 37:
                            case 38:
                            case 39:
                                position += (commandOp - 34) % 3 + 1 << 1;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }

                // the track keeps a copy of its start offset in its last two bytes
                int trackLength = position - trackStart;
                // Each track is copied with two extra bytes; keysStart - trackStart is the offset
                // of its first key within the copy.
                this.scripts[script][i] = new byte[trackLength + 2];
                this.scriptOffsets[script][i] = keysStart - trackStart;
                System.arraycopy(cinematicBytes, trackStart, this.scripts[script][i], 0, trackLength);
                this.scripts[script][i][trackLength] = (byte)this.scriptOffsets[script][i];
                this.scripts[script][i][trackLength + 1] = (byte)(this.scriptOffsets[script][i] >> 8);
            }
        }

        // Every script starts stopped.
        this.scriptTimers = new short[scriptCount];
        if (this.scriptTimers != null) {
            for(int i = 0; i < this.scriptTimers.length; ++i) {
                this.scriptTimers[i] = -1;
            }
        }

        // Offsets are set again from each track's trailer, the same way resetCinematic rewinds
        // them.
        if (this.scriptIds != null) {
            for(int i = 0; i < this.scriptIds.length; ++i) {
                byte[][] scriptTracks = this.scripts[i];

                for(int j = 0; j < scriptTracks.length; ++j) {
                    byte[] opBytes = scriptTracks[j];
                    this.scriptOffsets[i][j] = (opBytes[opBytes.length - 2] & 255) + (opBytes[opBytes.length - 1] << 8 & 255);
                }
            }
        }
    }

    /**
     * Starts the first script with that id when none is running; with no match, or another script
     * running, nothing changes.
     */
    public final void startCinematic(int cinematicId) {
        new StringBuffer().append("Cinematic: StartCinematic id = ").append(cinematicId).toString();
        if (this.activeScript == -1) {
            if (this.scriptIds != null) {
                for(int i = 0; i < this.scriptIds.length; ++i) {
                    if (cinematicId == this.scriptIds[i]) {
                        this.activeScript = i;
                        this.scriptTimers[this.activeScript] = 0;
                        return;
                    }
                }

                return;
            }
        } else {
            new StringBuffer().append("Cinematic: other cinematic is running = ").append(this.scriptIds[this.activeScript]).toString();
        }

    }

    /**
     * Also publishes the result in the static cinematicPlaying.
     */
    public final boolean hasActiveCinematic() {
        return cinematicPlaying = this.activeScript > -1;
    }

    public final void endCinematic() {
        if (this.activeScript > -1) {
            this.resetCinematic(this.activeScript);
        }
    }

    /**
     * Stops the script, rewinds each track to its first key from the trailer, and frees the single
     * active slot.
     */
    private void resetCinematic(int scriptIndex) {
        this.scriptTimers[scriptIndex] = -1;
        byte[][] scriptTracks = this.scripts[scriptIndex];

        for(int i = 0; i < scriptTracks.length; ++i) {
            byte[] opBytes = scriptTracks[i];
            this.scriptOffsets[scriptIndex][i] = (opBytes[opBytes.length - 2] & 255) + (opBytes[opBytes.length - 1] << 8 & 255);
        }

        this.activeScript = -1;
    }

    /**
     * Valid only for opcodes 100 and 101.
     */
    private int operandSize(int opcode) {
        return this.opcodeSizes[opcode - 100];
    }

    /**
     * Each record is a length byte L followed by L 16-bit values, taking 1 + 2L bytes, so L = 6
     * takes 13. A first pass counts records and a second reads them with GameCanvas.readShort.
     * Type-107 records then become group tables, and their members, plus everything reached
     * through type-108 link records, are marked done.
     */
    private void parseChunks(byte[] chunkData) {
        if (chunkData == null) {
            return;
        }

        int position = 0;
        int chunkCount = 0;

        while(position < chunkData.length) {
            position += 1 + ((chunkData[position] & 255) << 1);
            ++chunkCount;
        }

        this.objectRecords = new short[chunkCount][];
        this.chunkDone = new boolean[chunkCount];
        int readPosition = 0;
        int chunkIndex = 0;
        int groupCount = 0;

        while(readPosition < chunkData.length) {
            int entryCount;
            short[] entry = new short[entryCount = chunkData[readPosition++] & 255];

            for(int i = 0; i < entryCount; ++i) {
                entry[i] = GameCanvas.readShort(chunkData, readPosition);
                readPosition += 2;
            }

            // Group records are counted to size the group tables.
            if (entry[0] == 107) {
                ++groupCount;
            }

            this.chunkDone[chunkIndex] = false;
            this.objectRecords[chunkIndex++] = entry;
        }

        if (groupCount > 0) {
            short[] groupSizes = new short[groupCount];
            short[][] groupLists = new short[groupCount][13];
            int listCapacity;
            short[][] listMap = new short[listCapacity = groupCount * 13][50];
            short[] listLengths = new short[listCapacity];
            int chunkCounter = 0;
            int listIndex = 0;

            for(short j = 0; j < this.objectRecords.length; ++j) {
                short[] chunk;
                if ((chunk = this.objectRecords[j])[0] == 107) {
                    this.chunkDone[j] = true;
                    short memberIndex = 0;

                    // Slots 4 to 16 hold up to 13 member ids, matching the 13 columns of
                    // groupLists. Each member found gets its own list, which starts with the
                    // member's record index and grows through collectLinkedChunks when the member
                    // is a link record.
                    for(int slot = 4; slot <= 16; ++slot) {
                        short targetIndex;
                        if (chunk[slot] >= 0 && (targetIndex = this.findLinkedChunk(chunk[slot], j)) != -1) {
                            this.chunkDone[targetIndex] = true;
                            groupLists[chunkCounter][memberIndex] = (short)listIndex;
                            ++listIndex;
                            short list = groupLists[chunkCounter][memberIndex];
                            listMap[list][0] = targetIndex;
                            ++listLengths[list];
                            if (this.objectRecords[targetIndex][0] == 108) {
                                listLengths[list] = (short)this.collectLinkedChunks(listMap[list], 0, listLengths[list], targetIndex);
                            }

                            ++memberIndex;
                        }
                    }

                    groupSizes[chunkCounter] = memberIndex;
                    ++chunkCounter;
                } else if (chunk[0] == 108 && this.chunkDone[j]) {
                    for(int slot = 3; slot <= 29; ++slot) {
                        short linked;
                        if (chunk[slot] >= 0 && (linked = this.findLinkedChunk(chunk[slot], j)) >= 0) {
                            this.chunkDone[linked] = this.objectRecords[linked][0] != 108;
                        }
                    }
                }
            }

            // Flattens the lists: chunkGroups[k][m] is the position in chunkTargets of member m's
            // record list.
            this.chunkGroups = new short[groupCount][];
            int targetCount = 0;

            for(int k = 0; k < groupCount; ++k) {
                targetCount += groupSizes[k];
            }

            this.chunkTargets = new short[targetCount][];
            int targetIndex = 0;

            for(int k = 0; k < groupCount; ++k) {
                if (groupSizes[k] != 0) {
                    this.chunkGroups[k] = new short[groupSizes[k]];

                    for(int m = 0; m < groupSizes[k]; ++m) {
                        this.chunkGroups[k][m] = (short)targetIndex;
                        short list = groupLists[k][m];
                        if (listLengths[list] > 0) {
                            this.chunkTargets[targetIndex] = new short[listLengths[list]];
                            System.arraycopy(listMap[list], 0, this.chunkTargets[targetIndex], 0, listLengths[list]);
                        }

                        ++targetIndex;
                    }
                }
            }
        }
    }

    /**
     * Finds the record whose id field [1] equals recordId, searching from startIndex to the end
     * and then from the beginning, so the nearest following match wins; the record at startIndex
     * itself can match. Returns -1 if none does.
     */
    private short findLinkedChunk(short recordId, short startIndex) {
        short i;
        for(i = startIndex; i < this.objectRecords.length; ++i) {
            if (this.objectRecords[i][1] == recordId) {
                return i;
            }
        }

        for(i = 0; i < startIndex; ++i) {
            if (this.objectRecords[i][1] == recordId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Appends to list, from listIndex on, every non-link record reachable through slots 4 to 29 of
     * this link record, recursing into further link records and marking each reached record done.
     * Returns the new length; listMap rows hold 50 entries.
     */
    private int collectLinkedChunks(short[] list, int count, int listIndex, short chunkIndex) {
        short[] chunk = this.objectRecords[chunkIndex];

        for(short i = 4; i <= 29; ++i) {
            short targetIndex;
            if (chunk[i] >= 0 && (targetIndex = this.findLinkedChunk(chunk[i], chunkIndex)) != -1) {
                if (targetIndex != chunkIndex) {
                    this.chunkDone[targetIndex] = true;
                    if (this.objectRecords[targetIndex][0] == 108) {
                        listIndex = this.collectLinkedChunks(list, count, listIndex, targetIndex);
                    } else {
                        list[listIndex++] = targetIndex;
                    }
                }
            }
        }

        return listIndex;
    }

    /**
     * For each group, spawns the records of one member chosen by segment set: member 0, member 1,
     * or member 2 for index 2 and above. A group needs more members than the chosen position; a
     * shorter group throws out to initFromChunks, which ends the table for this map.
     */
    private void applyChunkTable() {
        short[][] itemChunkScripts = this.objectRecords;
        short[][] targets = this.chunkTargets;
        short[][] groups = this.chunkGroups;
        if (itemChunkScripts != null && targets != null) {
            for(int i = 0; i < groups.length; ++i) {
                if (groups[i] != null) {
                    int index;
                    switch(Player2.segmentListIndex) {
                    case 0:
                        index = 0;
                        break;
                    case 1:
                        index = 1;
                        break;
                    default:
                        index = 2;
                    }

                    short[] itemTargets;
                    if ((itemTargets = targets[groups[i][index]]) != null) {
                        for(int j = 0; j < itemTargets.length; ++j) {
                            this.createSprite(itemChunkScripts[itemTargets[j]]);
                        }
                    }
                }
            }

        }
    }
}
