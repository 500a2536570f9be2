/**
 * Builds a level as a chain of horizontally joined map segments and runs the entities and
 * cinematic scripts that live on them. Each instance holds one segment's shared data arrays, its
 * parsed object records and groups, its own cinematic state and its entity lists, and links
 * through nextMap to the segment on its right. startLevel turns Game.maps[0] into the static
 * current segment and builds its successor. scrollTo places both bodies and, once the view nears
 * the end of the successor, builds one more segment, advances current and empties the old
 * segment's lists. tick, renderMaps and compactMaps update, draw and purge the entities of current
 * and its nextMap, while static fields carry the list position, segment count, pending difficulty
 * raise and queued path nodes between segment builds. Game.maps must be filled before startLevel,
 * which must run before scrollTo, tick, renderMaps or tileAt, since they dereference current.
 */
public final class Sound implements Tickable {

    /**
     * Segment byte arrays: the first three go to Body.loadBody when the segment's body is loaded,
     * collisionData is indexed one byte per 20-pixel tile by tileAt, and eventData is parsed into
     * the cinematic fields below.
     */
    private byte[] mapData;
    private byte[] transformData;
    private byte[] sizeData;
    private byte[] collisionData;
    private byte[] eventData;

    /**
     * One array per record from parseRecords, laid out as [kind, id, x, y, flags, params...];
     * copyState hands the same arrays to every segment built from this map.
     */
    private short[][] objectRecords;
    /**
     * For each kind-107 group, indices into groupMembers for its member slots in header order;
     * createGroupObjects reads slot 0, 1 or 2 by difficulty, and rows stay null for groups where
     * no member record was found.
     */
    private short[][] groupTable; // 그룹 배열
    /**
     * Flattened per-member lists of indices into objectRecords; each list holds at least one
     * entry.
     */
    private short[][] groupMembers;
    /**
     * True for records that createObjects must not create directly: group headers, their members
     * and the records those members link to.
     */
    private boolean[] recordSkip;
    /**
     * Position of this segment's map in the level's map row, used by buildNextMap to pick the
     * following map when a difficulty list is longer than Game.maps.
     */
    private int mapIndex;
    /**
     * Level map id from Game.levelMapIds; on bonus levels buildNextMap copies the new segment's
     * value into Game.levelId, and startLevel sets it to 0 so the first segment's flags go in
     * Game.levelFlags[0].
     */
    public int segmentCode;
    /**
     * Body slot holding this segment's graphics; buildNextMap alternates 1 and 2 so the current
     * and the following segment are loaded at the same time.
     */
    public int bodySlot;
    /**
     * World position of the segment's top-left corner in pixels; createObject adds both to every
     * record position, and tileAt divides them by 20 to get tile offsets.
     */
    int offsetX;
    int offsetY;
    /**
     * Y values from kind-103 records on the left and right halves of the body; a following
     * segment's offsetY is shifted so its left anchor meets this segment's right anchor.
     */
    private int anchorLeft;
    private int anchorRight;
    /**
     * Segment on this one's right, or null until buildNextMap runs on this instance.
     */
    Sound nextMap;
    /**
     * Segment the view is in; tick, renderMaps, compactMaps, scrollTo and tileAt all start from
     * it.
     */
    static Sound current;
    /**
     * Every entity created on this segment, at most 1500 (addObject's limit), sorted by sortKey
     * after each build and compacted by compactObjects.
     */
    private Entity[] objects;
    public int objectCount;
    /**
     * Rebuilt on each updateObjects pass from entities that pass isVisible; only these are
     * advanced and updated.
     */
    public Entity[] visibleObjects;
    public int visibleCount;
    /**
     * Rebuilt on each updateObjects pass in drawing order; renderObjects draws it in list order.
     */
    private Entity[] sortedObjects;
    private int sortedCount;
    /**
     * How many entries of the current difficulty list have been used; buildNextMap reads the map
     * at this position and resets it to 0 at the end of the list.
     */
    private static int listPosition;
    /**
     * Set by buildNextMap when it raised difficulty to build the new segment; scrollTo then
     * applies pendingDifficulty and clears the flag.
     */
    private static boolean raisePending;
    private static int pendingDifficulty;
    /**
     * Count of segments built in this level, starting at 1 in startLevel; createObject and
     * buildNextMap compare it with computed bounds and table values to place special objects.
     */
    private static int segmentNumber;
    /**
     * Set by markRemoved so compactObjects only scans the list when something was flagged.
     */
    private boolean dirty;
    /**
     * When true, current's entities are updated, drawn and compacted even after current has moved
     * away from x 0; scrollTo sets it on each segment change and it starts true.
     */
    public static boolean redrawAll;
    /**
     * Id from the latest kind-0 record created on this segment.
     */
    public int terrainType;

    /**
     * Path nodes from kind-100 and kind-101 records of the segment being built, as [id, node type
     * 0 or 1, flags, x, y, linked id, end value]; resolvePaths turns them into Entity.pathTable
     * entries and empties the queue.
     */
    private static int[][] pathQueue;
    private static int pathCount;
    /**
     * Size of each segment's regions array, so a segment holds at most 10 kind-105 regions.
     */
    private static int regionCapacity;
    /**
     * Kind-105 rectangles as [left, top, right, bottom], snapped to multiples of 20 pixels and
     * shifted left by 8 bits to match entity coordinates.
     */
    public int[][] regions;
    private int regionCount;

    /**
     * Per cinematic, one byte copy per script; each copy ends in two extra bytes holding the
     * offset of its first track, which finishCinematic uses to rewind.
     */
    private byte[][][] cinematicScripts;
    private short[] cinematicIds;
    /**
     * Tick counter of each cinematic, -1 while it is not running; updateObjects steps only those
     * at 0 or above.
     */
    private short[] cinematicTicks;
    /**
     * Read position of each script inside its byte copy; it reaches the two trailing bytes once
     * the script is done.
     */
    private int[][] scriptOffsets;
    /**
     * Index of the running cinematic in cinematicIds, -1 when none runs.
     */
    private int activeCinematic;
    /**
     * Last result of isCinematicRunning on any segment.
     */
    public static boolean cinematicRunning;

    /**
     * Byte counts of the arguments of ops 100 and 101, indexed by op minus 100.
     */
    private int[] argSizes;

    /**
     * Empty segment that startLevel and buildNextMap fill with copyState; the data arrays stay
     * null until then.
     */
    Sound() {
        mapIndex = 0;
        bodySlot = 1;
        offsetX = 0;
        offsetY = 0;
        anchorLeft = 0;
        anchorRight = 0;
        nextMap = null;
        activeCinematic = -1;
        argSizes = new int[]{5, 10};
    }

    /**
     * Parses one map from its raw bytes; segmentCode is looked up last, so Game.currentLevel must
     * already be set and mapIndex must fit the level's row in Game.levelMapIds.
     */
    Sound(byte[] mapBytes, byte[] transformBytes, byte[] sizeBytes, byte[] collisionBytes, byte[] recordBytes, byte[] eventBytes, int mapIndex) {
        this.mapIndex = 0;
        bodySlot = 1;
        offsetX = 0;
        offsetY = 0;
        anchorLeft = 0;
        anchorRight = 0;
        nextMap = null;
        activeCinematic = -1;
        argSizes = new int[]{5, 10};
        mapData = mapBytes;
        transformData = transformBytes;
        sizeData = sizeBytes;
        collisionData = collisionBytes;
        parseRecords(recordBytes);
        eventData = eventBytes;
        parseCinematics(eventData);
        this.mapIndex = mapIndex;
        segmentCode = Game.levelMapIds[Game.currentLevel][mapIndex];
    }

    /**
     * Shares the other segment's data arrays and record tables by reference, but parses the
     * cinematics again so this segment gets its own script copies, ticks and offsets. Offsets,
     * anchors, bodySlot and entity lists are not copied; the caller sets or builds them after this
     * call.
     */
    private void copyState(Sound other) {
        mapData = other.mapData;
        transformData = other.transformData;
        sizeData = other.sizeData;
        collisionData = other.collisionData;
        objectRecords = other.objectRecords;
        recordSkip = other.recordSkip;
        eventData = other.eventData;
        groupMembers = other.groupMembers;
        groupTable = other.groupTable;
        parseCinematics(eventData);
        mapIndex = other.mapIndex;
        segmentCode = other.segmentCode;
    }

    /**
     * Fresh entity arrays whose lengths match the limits in addObject (1500) and updateObjects
     * (399 visible, 199 sorted).
     */
    private void allocateLists() {
        objects = new Entity[1500];
        visibleObjects = new Entity[400];
        sortedObjects = new Entity[200];
    }

    /**
     * Unlinks the old chain and sizes Game.maps and Game.mapSlots to the number of maps in the
     * current level; the arrays start empty and must be filled before startLevel.
     */
    static void initMaps() {
        if (current != null) {
            current.nextMap = null;
        }
        current = null;
        Game.maps = new Sound[Game.levelMapIds[Game.currentLevel].length];
        Game.mapSlots = new int[Game.maps.length];
    }

    /**
     * Sets up the first segment and its successor. Order matters: the body is loaded before
     * applyAnchors, which uses its width; objects are built before sorting; resolvePaths consumes
     * the nodes createObjects queued.
     */
    public static void startLevel() {
        // Level counters restart here; clearing raisePending keeps a raise left from a previous
        // level from being applied by scrollTo.
        segmentNumber = 1;
        raisePending = false;
        listPosition = 0;
        current = new Sound();
        // The first segment always uses map 0; the increment below counts it as the first list
        // entry, so buildNextMap next reads entry 1.
        current.copyState(Game.maps[0]);
        listPosition++;
        Body.loadBody(current.bodySlot, current.sizeData, current.mapData, current.transformData,
                      Game.tilePalettes[1], false, 2, 2);
        Body.placeBody(current.bodySlot, 0, 0);
        // Game.cameraBase is the first body's height minus the screen height; a 480-pixel body on
        // a 320-pixel screen gives 160.
        Game.cameraBase = Body.heightOf(current.bodySlot) - Display2.screenHeight();
        current.allocateLists();
        current.applyAnchors(current.objectRecords);
        // On bonus levels the slot counter restarts at 0 before objects are created, and the first
        // segment's flag key becomes 0.
        if (Game.isBonusLevel(Game.currentLevel)) {
            Game.slotCount = 0;
            current.segmentCode = 0;
        }
        current.createObjects(current.objectRecords);
        // With no objects hi is -1 and the sort does nothing.
        current.sortObjects(0, current.objectCount - 1);
        // This must run before buildNextMap, whose createObjects clears the path queue.
        resolvePaths();
        current.offsetY = 0;

        if (Game.isBonusLevel(Game.currentLevel)) {
            // Bonus flags are sized from slotCount after createObjects, which started from 0.
            Game.levelFlags[current.segmentCode] = new boolean[Game.slotCount];
        }

        current.buildNextMap();
    }

    /**
     * Chooses a map index list: 0, 1 and 2 give the level's three difficulty lists, and any other
     * value gives the override row unless its first entry is -1, in which case it builds the
     * identity list, [0, 1, 2, 3] for 4 maps. A list holding one -1 marks an empty difficulty.
     */
    public static int[] selectIndices(int index) {
        int[] result;
        switch (index) {
            case 0 -> result = Game.firstList[Game.currentLevel];
            case 1 -> result = Game.secondList[Game.currentLevel];
            case 2 -> result = Game.thirdList[Game.currentLevel];
            default -> {
                if (Game.overrideIndices[Game.currentLevel][0] != -1) {
                    result = Game.overrideIndices[Game.currentLevel];
                } else {
                    result = new int[Game.maps.length];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = i;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts from the current difficulty and raises PlayerEntity.difficulty past empty lists for
     * good. From 3 upward selectIndices gives a list whose first entry isn't -1, so the loop ends
     * there at the latest.
     */
    private static int[] nextIndices() {
        int[] indices = selectIndices(PlayerEntity.difficulty);
        while (indices.length == 1 && indices[0] == -1) {
            indices = selectIndices(++PlayerEntity.difficulty);
        }
        return indices;
    }

    /**
     * Builds the segment that follows this one, to its right, and makes it this segment's nextMap.
     * It chooses the map from the current difficulty list, and both offsets must be set before
     * createObjects because createObject adds them to every position.
     */
    private void buildNextMap() {
        int[] indices = nextIndices();
        this.nextMap = new Sound();
        // Kept so a difficulty raised only to build this segment can be put back at the end.
        int savedDifficulty = PlayerEntity.difficulty;
        // listPosition counts maps used from the list; at the end of the list the next map comes
        // from a later source and listPosition restarts at 0.
        if (listPosition == indices.length) {
            // Becomes 0 if any list for a difficulty above the current one, up to 2, holds a map.
            int allEmpty = 1;
            for (int d = PlayerEntity.difficulty + 1; d <= 2; d++) {
                int[] probe = selectIndices(d);
                if (probe.length > 1 || probe[0] != -1) {
                    allEmpty = 0;
                    break;
                }
            }
            // If every list for a higher difficulty (up to 2) is empty and difficulty is below 2,
            // the override or identity list is used without changing difficulty. Otherwise
            // difficulty is raised to build the new segment, reverted at the end of this method,
            // and applied for real by scrollTo through pendingDifficulty. Above 2 the same list
            // repeats.
            if (PlayerEntity.difficulty <= 2) {
                if (allEmpty != 0 && PlayerEntity.difficulty < 2) {
                    indices = selectIndices(3);
                } else {
                    PlayerEntity.difficulty++;
                    indices = nextIndices();
                    raisePending = true;
                    pendingDifficulty = PlayerEntity.difficulty;
                }
            }
            listPosition = 0;
        }

        // The list entry gives the map: with list [2, 5, 3] and listPosition 1 the map is 5.
        // levelMap is that map's level id, used as the bonus flag key below.
        int mapIdx = indices[listPosition];
        int levelMap = Game.levelMapIds[Game.currentLevel][mapIdx];
        listPosition++;
        // When the list holds more entries than there are maps, the map copied is the one after
        // this segment's, wrapping: with 4 maps and mapIndex 3 it is map 0. levelMap still comes
        // from the list entry.
        if (indices.length > Game.maps.length) {
            mapIdx = (mapIndex + 1) % Game.maps.length;
        }
        // In forced mode every new segment copies Game.forcedMapState instead of the chosen map;
        // forcedMapIndex advances once per build at the end.
        if (Game.forcedMapIndex >= 0) {
            this.nextMap.copyState(Game.forcedMapState);
        } else {
            this.nextMap.copyState(Game.maps[mapIdx]);
        }

        // Alternating slots keeps this segment's body loaded while the next one is loaded into the
        // other slot.
        if (bodySlot == 1) {
            this.nextMap.bodySlot = 2;
        } else {
            this.nextMap.bodySlot = 1;
        }

        // The new segment starts at this one's right edge: offsetX 0 and a 640-pixel body give
        // 640.
        this.nextMap.offsetX = offsetX + Body.widthOf(bodySlot);
        Body.loadBody(this.nextMap.bodySlot, this.nextMap.sizeData, this.nextMap.mapData, this.nextMap.transformData,
                      Game.tilePalettes[1], false, 2, 2);
        // Placed relative to the scroll position as scrollTo does; the new segment's vertical
        // offset is still 0 here because it is computed only after applyAnchors below.
        Body.placeBody(this.nextMap.bodySlot, Game.scrollX - this.nextMap.offsetX, Game.scrollY - this.nextMap.offsetY);
        // Passes Game.setCameraX the x at which a screen-wide view ends exactly at the new
        // segment's right edge.
        Game.setCameraX(this.nextMap.offsetX + Body.widthOf(this.nextMap.bodySlot) - Display2.screenWidth());

        this.nextMap.allocateLists();
        // Bonus levels count slots per segment, so slotCount restarts and Game.levelId names the
        // new segment before its objects are created.
        if (Game.isBonusLevel(Game.currentLevel)) {
            Game.slotCount = 0;
            Game.levelId = this.nextMap.segmentCode;
        }

        this.nextMap.applyAnchors(this.nextMap.objectRecords);
        // The anchors need the new body's width, so this comes after loadBody and before
        // createObjects. Example: offsetY 0, anchorRight 300 and the new anchorLeft 200 give
        // offsetY 100, so the new left anchor sits at world y 300.
        this.nextMap.offsetY = offsetY + (anchorRight - this.nextMap.anchorLeft);

        this.nextMap.createObjects(this.nextMap.objectRecords);
        this.nextMap.sortObjects(0, this.nextMap.objectCount - 1);

        // Bonus levels collect map ids from the three difficulty lists, skipping a one-entry list
        // holding -1, which means empty; up to 100 ids fit.
        if (Game.isBonusLevel(Game.currentLevel)) {
            int level = Game.currentLevel;
            int[] levelList = null;
            int[] mapIds = new int[100];
            int count = 0;
            for (int list = 0; list < 3; list++) {
                if (list == 0) {
                    levelList = Game.firstList[level];
                } else if (list == 1) {
                    levelList = Game.secondList[level];
                } else if (list >= 2) {
                    levelList = Game.thirdList[level];
                }
                if (levelList.length != 1 || levelList[0] != -1) {
                    for (int j = 0; j < levelList.length; j++) {
                        mapIds[count++] = Game.levelMapIds[level][levelList[j]];
                    }
                }
            }

            int[] trimmed = new int[count];
            for (int j = 0; j < count; j++) {
                trimmed[j] = mapIds[j];
            }

            // Subtraction binds tighter than the shift, so the bounds are 1 + (n - 2) / 3 and 1 +
            // 2(n - 2) / 3. Example: 11 ids give segment numbers 4 and 7, which get variant 0 and
            // 1 markers.
            int firstBound = 1 + (trimmed.length - 2) / 3;
            int secondBound = 1 + (trimmed.length - 2 << 1) / 3;
            if (segmentNumber == firstBound || segmentNumber == secondBound) {
                int variant = segmentNumber == firstBound ? 0 : 1;
                // The marker is built like a kind-26 record, 50 pixels into the new segment at the
                // world y of this segment's right anchor, with param 1 set to 3 or 4 by variant;
                // the list is sorted again because it was added after sorting.
                Entity marker;
                (marker = new Entity(this.nextMap, 51, 26,
                                     this.nextMap.offsetX + 50, anchorRight + offsetY,
                                     new short[]{0, (short)(3 + variant), 9})).setLayer(1);
                this.nextMap.addObject(marker);
                this.nextMap.sortObjects(0, this.nextMap.objectCount - 1);
            }

            // Each level map id gets its flag array once, sized by the slots the new segment's
            // createObjects counted.
            if (Game.levelFlags[levelMap] == null) {
                Game.levelFlags[levelMap] = new boolean[Game.slotCount];
            }
        }

        // Consumes only the nodes queued by the new segment's createObjects, which reset the queue
        // first.
        resolvePaths();
        // The raised difficulty served only to build the new segment; scrollTo applies it again
        // through pendingDifficulty.
        if (raisePending) {
            PlayerEntity.difficulty = savedDifficulty;
        }

        // Each build moves forced mode to its next entry, which createObject compares against
        // Game.forcedValues.
        if (Game.forcedMapIndex >= 0) {
            Game.forcedMapIndex++;
        }
        // Incremented last, so createObject checks on the new segment saw the previous segment
        // number; the first two segments of a level both see 1.
        segmentNumber++;
    }

    /**
     * Kind-103 records set the anchors: x in the left half of the body sets anchorLeft to its y,
     * otherwise anchorRight. The body must be loaded first.
     */
    private void applyAnchors(short[][] records) {
        for (int i = 0; i < records.length; i++) {
            if (records[i][0] == 103) {
                // A later anchor record on the same half overwrites an earlier one; with none, the
                // anchor keeps its previous value, 0 on a fresh segment since copyState does not
                // copy anchors.
                if (records[i][2] < Body.widthOf(bodySlot) / 2) {
                    anchorLeft = records[i][3];
                } else {
                    anchorRight = records[i][3];
                }
            }
        }
    }

    public static void scrollTo(int x, int y) {
        // A difficulty raise prepared by buildNextMap takes effect here, when the new segment
        // scrolls in.
        if (raisePending) {
            raisePending = false;
            PlayerEntity.turnPending = true;
            PlayerEntity.turnReady = false;
            PlayerEntity.difficulty = pendingDifficulty;
        }

        // Both bodies are placed at the view position minus each segment's own offsets, which
        // keeps them side by side on screen.
        Body.placeBody(current.bodySlot, x - current.offsetX, y - current.offsetY);
        Body.placeBody(current.nextMap.bodySlot, x - current.nextMap.offsetX, y - current.nextMap.offsetY);

        // A new segment is built once the view's x plus two screen widths passes the next
        // segment's right edge. Example: a 240-pixel screen and a next segment at 640 with width
        // 640 trigger when x exceeds 800. The next segment then becomes current and the old one's
        // entity arrays are emptied and dropped.
        if (x + (Display2.screenWidth() << 1) > current.nextMap.offsetX + Body.widthOf(current.nextMap.bodySlot)) {
            redrawAll = true;
            current.nextMap.buildNextMap();
            Sound old = current;
            current = current.nextMap;

            // Slots are nulled up to the old object count; the shorter visible and sorted arrays
            // are cleared only within their lengths.
            for (int i = 0; i < old.objectCount; i++) {
                old.objects[i] = null;
                if (i < old.visibleObjects.length) {
                    old.visibleObjects[i] = null;
                }
                if (i < old.sortedObjects.length) {
                    old.sortedObjects[i] = null;
                }
            }

            old.objects = null;
            old.visibleObjects = null;
            old.sortedObjects = null;
            old.objectCount = 0;
            // The segment that just became current has its objects sorted again by sortKey.
            current.sortObjects(0, current.objectCount - 1);
        }
    }

    /**
     * Returns the collision value of tile (x, y) in world tile coordinates: 1 above or below the
     * owning segment's rows, 0 when the lookup fails, otherwise the collision byte plus 1. Columns
     * are measured from the player's segment, current or its next, and columns past its width read
     * the following segment.
     */
    public static int tileAt(int x, int y) {
        // Tile columns are 20 pixels wide, so offsetX 640 gives a column offset of 32.
        int columnOffset = current.offsetX / 20;
        if (Entity.player.owner == current.nextMap) {
            columnOffset = current.nextMap.offsetX / 20;
        }

        int tx;
        if ((tx = x - columnOffset) < 0) {
            tx = 0;
        }

        int widthTiles = Body.widthOf(Entity.player.owner.bodySlot) / 20;
        int heightTiles = Body.heightOf(Entity.player.owner.bodySlot) / 20;
        int ty;
        // Rows for columns past the owner's width use the next segment's vertical offset, since
        // anchors can place the two at different heights; the row limit still comes from the
        // owner's height.
        if (tx >= widthTiles && Entity.player.owner.nextMap != null) {
            ty = y - Entity.player.owner.nextMap.offsetY / 20;
        } else {
            ty = y - Entity.player.owner.offsetY / 20;
        }

        if (tx >= 0 && ty >= 0 && ty < heightTiles) {
            int index = tx + ty * widthTiles;
            byte[] data = Entity.player.owner.collisionData;
            // Example: an owner 640 pixels wide has 32 columns, so local column 35 reads column 3
            // of the next segment using that segment's row width.
            if (tx >= widthTiles) {
                data = Entity.player.owner.nextMap.collisionData;
                index = tx - widthTiles + ty * (Body.widthOf(Entity.player.owner.nextMap.bodySlot) / 20);
            }

            // Any exception, such as reading past the owner's width when it has no next segment,
            // returns 0 like an index past the data.
            try {
                if (index >= data.length) {
                    (new StringBuffer("out of range: ")).append(data.length).append("current map : ").append(current.mapIndex);
                    Display2.logError();
                    return 0;
                } else {
                    return data[index] + 1;
                }
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Appends while there is room; at 1500 entities the new one is logged and dropped. Order is
     * not kept, so callers sort afterwards, as buildNextMap does for its marker.
     */
    final void addObject(Entity entity) {
        if (objectCount < 1500) {
            objects[objectCount] = entity;
            objectCount++;
            return;
        }
        Display2.logError();
    }

    /**
     * Only flags the entity; it stays in objects until compactObjects runs with dirty set. A
     * flagged type-40 entity in state 1 that Game tracks is also reset to state 0, untracked and
     * detached.
     */
    final void markRemoved(Entity entity) {
        if (entity == null) {
            return;
        }

        entity.addFlag(262144);
        dirty = true;
        if (entity.type == 40 && entity.state == 1 && Game.trackedEntity == entity) {
            ((Entity) Game.trackedEntity).state = 0;
            Game.trackedEntity = null;
            entity.detach();
        }
    }

    /**
     * Compacts current only under the same condition tick and renderMaps use, then the next
     * segment. The player's removal flag is cleared afterwards, so a flagged player is dropped
     * only from lists compacted in this call and hasFlag no longer reports it.
     */
    public static void compactMaps() {
        if (current.offsetX == 0 || redrawAll) {
            current.compactObjects();
        }
        if (current.nextMap != null) {
            current.nextMap.compactObjects();
        }
        if (Entity.player.hasFlag(262144)) {
            Entity.player.removeFlag(262144);
        }
    }

    /**
     * Removes flagged entities while keeping the order of the rest, and nulls the freed slots.
     * Example: [A, B flagged, C] becomes [A, C] with count 2. Does nothing unless markRemoved set
     * dirty.
     */
    final void compactObjects() {
        if (dirty) {
            int kept = 0;
            for (int i = 0; i < objectCount; i++) {
                if (objects[i].hasFlag(262144)) {
                    objects[i] = null;
                } else {
                    if (kept != i) {
                        objects[kept] = objects[i];
                        objects[i] = null;
                    }
                    kept++;
                }
            }
            objectCount = kept;
        }
        // Cleared on every call, whether or not a scan ran.
        dirty = false;
    }

    /**
     * Resets the object list and the static path queue, creates every record not taken into a
     * group, then creates group members for the current difficulty. Any exception stops the build
     * and keeps what was created.
     */
    private void createObjects(short[][] records) {
        (new StringBuffer("chooser.length ")).append(records.length);
        Display2.logError();

        try {
            objectCount = 0;
            // The queue is cleared so this segment's resolvePaths sees only its own nodes;
            // queuePath allocates it again on the first node.
            pathQueue = null;
            pathCount = 0;

            for (int i = 0; i < records.length; i++) {
                if (!recordSkip[i]) {
                    createObject(records[i]);
                }
            }

            // Group members are created after all direct records, with the same offsets, so they
            // share the list sorted afterwards.
            createGroupObjects();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Record layout: [kind, id, x, y, flags, params...]; x and y are shifted by the segment
     * offsets. Returns null for kinds that only record data or are filtered out.
     */
    private Entity createObject(short[] record) {
        // pos ends at 5, the first parameter index. A record shorter than five values throws on
        // these reads, which createObjects catches, ending the build.
        int pos = 0;
        pos++;
        short kind = record[0];
        pos++;
        short recordId = record[1];
        pos++;
        int x = record[2] + offsetX;
        pos++;
        int y = record[3] + offsetY;
        pos++;
        short flags = record[4];

        short[] params = new short[record.length - 5];
        for (int i = 0; i < params.length; i++) {
            params[i] = record[pos++];
        }

        Entity entity = null;
        switch (kind) {
            // terrainType is set from every kind-0 record, but only the first creates the player.
            case 0:
                terrainType = recordId;
                if (Entity.player != null) {
                    return null;
                }
                entity = Entity.player = new PlayerEntity();
                if (Game.isLevelA(Game.currentLevel)) {
                    Entity.player.initPlayer(x, y, 10);
                } else if (Game.isLevelB(Game.currentLevel)) {
                    Entity.player.initPlayer(x, y, 42);
                } else {
                    Entity.player.initPlayer(x, y, 0);
                }
                break;
            case 1:
                entity = new Entity(this, 65537, kind, x, y, params);
                break;
            case 3:
                entity = new Entity(this, 64, kind, x, y, params);
                break;
            case 4:
                entity = new Entity(this, 68, kind, x, y, params);
                break;
            case 5:
                // Kind 5 picks its class by level group: 5, 15, 16, or 19 for any other level.
                if (Game.isLevelC(Game.currentLevel)) {
                    entity = new Entity(this, 5, 5, x, y, params);
                } else if (Game.isLevelD(Game.currentLevel)) {
                    entity = new Entity(this, 5, 15, x, y, params);
                } else if (Game.isLevelE(Game.currentLevel)) {
                    entity = new Entity(this, 5, 16, x, y, params);
                } else {
                    entity = new Entity(this, 5, 19, x, y, params);
                }
                break;
            case 6:
                // In forced mode kind-6 records never give a normal entity; only the first four
                // forced entries can spawn a cinematic, when params[3] matches that entry's value.
                if (Game.forcedMapIndex >= 0) {
                    if (Game.forcedMapIndex < 4 && params[3] == Game.forcedValues[Game.forcedMapIndex]) {
                        Entity.spawnCinematic(this, kind, flags, x, y, params);
                    }
                    return null;
                }
                // Outside forced mode params[3] must equal the difficulty, or be 2 once difficulty
                // is above 2. Example: difficulty 4 keeps a record with params[3] 2; difficulty 1
                // drops it.
                if (params[3] != PlayerEntity.difficulty && (PlayerEntity.difficulty <= 2 || params[3] != 2)) {
                    return null;
                }
                // params[1] from 7 to 9 go to Entity.spawnCinematic instead of the object list.
                if (params[1] >= 7 && params[1] <= 9) {
                    Entity.spawnCinematic(this, kind, flags, x, y, params);
                    return null;
                }
                entity = new Entity(this, 65543, kind, x, y, params);
                break;
            case 9:
                // params[1] 9 is an ending marker: on bonus levels it appears only on the segment
                // numbers listed in the endingTable row for this level, where column 0 is the
                // level + 1; elsewhere params[3] must equal the level + 1.
                if (params[1] == 9) {
                    if (Game.isBonusLevel(Game.currentLevel)) {
                        int i = 0;

                        // The first row for this level decides; with no row for the level, entity
                        // stays null and nothing is created. The break leaves the while loop, not
                        // the switch.
                        while (i < Game.endingTable.length) {
                            if (Game.endingTable[i][0] - 1 == Game.currentLevel) {
                                if (segmentNumber != Game.endingTable[i][1] && segmentNumber != Game.endingTable[i][2]
                                    && segmentNumber != Game.endingTable[i][3]) {
                                    return null;
                                }
                                entity = new Entity(this, 41, kind, x, y, params);
                                break;
                            }
                            i++;
                        }
                    } else if (params[3] == Game.currentLevel + 1) {
                        entity = new Entity(this, 41, kind, x, y, params);
                    } else {
                        return null;
                    }
                } else {
                    // Other kind-9 records need params[3] equal to the difficulty, or 3 once
                    // difficulty is 3 or more; params[1] 6 and 8 appear only on level F.
                    if (params[3] != PlayerEntity.difficulty && (PlayerEntity.difficulty < 3 || params[3] != 3)) {
                        return null;
                    }
                    if (params[1] == 6 || params[1] == 8) {
                        if (!Game.isLevelF(Game.currentLevel)) {
                            return null;
                        }
                    }
                    entity = new Entity(this, 41, kind, x, y, params);
                }
                break;
            case 11:
                entity = new Entity(this, 65538, kind, x, y, params);
                entity.extraFlags |= 0x1ef;
                break;
            // Kind 12 builds an extra class-12 Entity whose reference isn't kept here, then falls
            // through to build the same kind of entity as 18, 22 and 23. Kind 24 reaches the
            // shared case only to return null.
            case 12:
                new Entity(this, 12, 12, x, y, params);
                /* fall through */
            case 18:
            case 22:
            case 23:
            case 24:
                if (kind == 24) {
                    return null;
                }
                entity = new Entity(this, -2147483648, kind, x, y, params);
                break;
            case 13:
                // Never created while segmentNumber is 1.
                if (segmentNumber > 1) {
                    entity = new Entity(this, 32, kind, x, y, params);
                } else {
                    return null;
                }
                break;
            case 26:
                entity = new Entity(this, 51, kind, x, y, params);
                break;
            case 27:
                entity = new Entity(this, 53, kind, x, y, params);
                entity.extraFlags |= 0x1e0;
                break;
            // Kind 34 uses class 31, not its own kind.
            case 34:
                entity = new Entity(this, -2147483648, 31, x, y, params);
                entity.extraFlags |= 0x8000f;
                break;
            case 35:
                entity = new Entity(this, kind, 8, x, y, params);
                break;
            case 55:
                // Only one bonus entity exists at a time; it belongs to the player's segment
                // rather than this one, and while one exists the record creates nothing.
                if (Entity.bonus == null) {
                    entity = Entity.bonus = new Entity(Entity.player.owner, kind, 29, x, y, params);
                }
                break;
            case 100:
                // Path records only queue nodes for resolvePaths. flags is masked to 16 bits, so
                // -1 becomes 65535; a kind-100 node starts a path and also carries params[1] as
                // its end value.
                queuePath(new int[]{recordId, 0, flags & '\uffff', x, y, params[0], params[1]});
                return null;
            case 101:
                queuePath(new int[]{recordId, 1, flags & '\uffff', x, y, params[0]});
                return null;
            case 102:
                // A class-37 entity with stats[2] 7 while Game.scrollLock is positive pulls the
                // player so its y equals the entity's y plus half of stats[1] pixels, and scrollY
                // moves by the same pixels. Example: entity y 25600, stats[1] 40 and player y
                // 28160 give delta 2560, so scrollY grows by 10.
                if ((entity = new Entity(this, 37, -1, x, y, params)).stats[2] == 7 && Game.scrollLock > 0) {
                    int delta = entity.y + (entity.stats[1] / 2 << 8) - Entity.player.y;
                    Entity.player.y += delta;
                    Game.scrollY += delta >> 8;
                }
                break;
            case 103:
                entity = new Entity(this, 103, -1, x, y, params);
                break;
            case 104:
                entity = new Entity(this, 39, -1, x, y, params);
                break;
            case 105:
                // Each segment allocates its region array on its first kind-105 record; an
                // eleventh region overruns it, and the exception ends the build in createObjects.
                if (regions == null) {
                    regions = new int[regionCapacity][];
                    regionCount = 0;
                }
                regions[regionCount] = new int[4];
                // Corners round to the nearest multiple of 20 pixels, then shift into entity
                // units: x 33 gives (43 / 20) * 20 = 40, stored as 10240.
                regions[regionCount][0] = (x + 10) / 20 * 20 << 8;
                regions[regionCount][1] = (y + 10) / 20 * 20 << 8;
                regions[regionCount][2] = (x + params[0] + 10) / 20 * 20 << 8;
                regions[regionCount][3] = (y + params[1] + 10) / 20 * 20 << 8;
                regionCount++;
                return null;
            case 106:
                entity = new Entity(this, 40, kind, x, y, params);
                break;
            case 109:
                entity = new Entity(this, 36, -1, x, y, params);
                break;
            default:
                return null;
        }

        // Every created entity gets the record's layer flags and id; one without a sprite takes
        // the template for its kind if the table has one.
        if (entity != null) {
            entity.setLayer(flags);
            entity.id = recordId;
            if (((Body) entity).sprite == null) {
                if (kind < Game.spriteTemplates.length) {
                    ((Body) entity).sprite = Game.spriteTemplates[kind];
                }
                // Whenever such an entity is built, all of the low 32 bits of Game.flagBits get
                // set.
                for (int i = 0; i <= 31; i++) {
                    Game.flagBits |= 1L << i;
                }
            }
        }
        return entity;
    }

    /**
     * Quicksort by ascending sortKey with objects[lo] as pivot: smaller keys are swapped to the
     * front, then the pivot is swapped into place; it recurses on the left part and loops on the
     * right part. Example: keys [3, 1, 2] become [2, 1, 3] after one pass, then the left part
     * sorts to [1, 2, 3]. Equal keys keep no set order.
     */
    public final void sortObjects(int lo, int hi) {
        int pivot;
        for (; lo < hi; lo = pivot + 1) {
            pivot = lo;
            for (int j = lo + 1; j <= hi; j++) {
                Entity other = objects[j];
                if ((objects[lo].sortKey() > other.sortKey() ? 1 : 0) != 0) {
                    pivot++;
                    swapObjects(objects, pivot, j);
                }
            }
            swapObjects(objects, pivot, lo);
            sortObjects(lo, pivot - 1);
        }
    }

    private static void swapObjects(Entity[] list, int i, int j) {
        Entity temp = list[i];
        list[i] = list[j];
        list[j] = temp;
    }

    /**
     * Draws current under the same condition tick uses, then its next segment, inside Profiler
     * section 7.
     */
    public static void renderMaps() {
        Profiler.recordStart(7);
        if (current.offsetX == 0 || redrawAll) {
            current.renderObjects();
        }
        if (current.nextMap != null) {
            current.nextMap.renderObjects();
        }
        Profiler.recordEnd(7);
    }

    /**
     * Draws the sorted entities in order and draws the segment body just before the first one with
     * z above -10, so entities at z -10 or less appear behind it; if none is above -10 the body
     * comes after all of them. Around the body Display2.fillArea gets a span computed from the
     * segment's edges minus Game.scrollX, then the whole screen again.
     */
    private void renderObjects() {
        int drawn = 0;
        for (int i = 0; i < sortedCount; i++) {
            Entity entity = sortedObjects[i];
            if (drawn == 0 && entity.z > -10) {
                Profiler.recordStart(11);
                Display2.fillArea(Display2.clampLeft(0, offsetX - Game.scrollX), 0,
                                  Display2.clampRight(offsetX + Body.widthOf(bodySlot) - Game.scrollX,
                                                      Display2.screenWidth()),
                                  Display2.screenHeight());
                Body.draw(Display2.drawBuffer, bodySlot);
                Display2.fillArea(0, 0, Display2.screenWidth(), Display2.screenHeight());
                drawn = 1;
                Profiler.recordEnd(11);
            }
            entity.drawHud();
        }
        if (drawn == 0) {
            Display2.fillArea(Display2.clampLeft(0, offsetX - Game.scrollX), 0,
                              Display2.clampRight(offsetX + Body.widthOf(bodySlot) - Game.scrollX,
                                                  Display2.screenWidth()), Display2.screenHeight());
            Body.draw(Display2.drawBuffer, bodySlot);
            Display2.fillArea(0, 0, Display2.screenWidth(), Display2.screenHeight());
        }
    }

    /**
     * Shifts list[index..last-1] up one place and stores entity at index; callers keep last below
     * the array length. An index outside the array leaves the list unchanged.
     */
    private static void insertObject(Entity[] list, Entity entity, int index, int last) {
        if (index >= 0 && index < list.length) {
            for (; last > index; last--) {
                list[last] = list[last - 1];
            }
            list[index] = entity;
        }
    }

    /**
     * Linear search returning the first entity with that id; negative ids always give null.
     */
    public final Entity findObjectById(int id) {
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].id == id) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Removal-flagged entities are never visible; flag 1073741824 makes one visible outright, and
     * flag 2097152 needs flags2 bit 2 or flag 4194304. updateObjects uses flags2 bit 1 for its
     * drawing list instead.
     */
    public static boolean isVisible(Entity entity) {
        if (entity.hasFlag(262144)) {
            return false;
        }
        if (entity.hasFlag(1073741824)) {
            return true;
        }
        if (entity.hasFlag(2097152) && ((entity.flags2 & 2) != 0 || entity.hasFlag(4194304))) {
            return true;
        }
        return false;
    }

    /**
     * Updates current under the same condition renderMaps uses, then its next segment, inside
     * Profiler section 1.
     */
    public static void tick() {
        Profiler.recordStart(1);
        if (current.offsetX == 0 || redrawAll) {
            current.updateObjects();
        }
        if (current.nextMap != null) {
            current.nextMap.updateObjects();
        }
        Profiler.recordEnd(1);
    }

    /**
     * Steps this segment's running cinematics, rebuilds the drawing and visible lists, then
     * advances and updates the visible entities and lets the player settle.
     */
    private void updateObjects() {
        int moved;
        // The check uses the player's segment, while the scripts stepped are this segment's own;
        // followMode is 1 while one runs and 0 otherwise, unless it is -1.
        if (Entity.player.owner.isCinematicRunning()) {
            if (Game.followMode != -1) {
                Game.followMode = 1;
            }
            if (this.cinematicIds != null) {
                for (int i = 0; i < cinematicIds.length; i++) {
                    if (cinematicTicks[i] >= 0) {
                        // moved stays 1 only if every script of this cinematic has run past its
                        // last track.
                        moved = 1;
                        byte[][] cinematic = cinematicScripts[i];
                        // Post-increment: this pass uses the old value, so the first pass after
                        // startCinematic sees tick 0.
                        short tick = cinematicTicks[i]++;
                        for (int j = 0; j < cinematic.length; j++) {
                            Entity entity = null;
                            byte[] script = cinematic[j];
                            // The two trailing bytes hold the rewind offset, so a script is done
                            // once its offset reaches them.
                            if (scriptOffsets[i][j] < script.length - 2) {
                                byte head;
                                // Head 2 targets the entity whose id is in bytes 2 and 3,
                                // little-endian; head 1 drives the camera below; other heads have
                                // no entity.
                                switch (head = script[0]) {
                                    case 2 -> {
                                        int id = (script[2] & 255) + ((script[3] & 255) << 8);
                                        entity = Entity.player.owner.findObjectById(id);
                                    }
                                    case 3 -> {
                                        // Head 3 ids combine the signed 16-bit value, the
                                        // cinematic index and the script index: value 5 in
                                        // cinematic 1, script 2 gives 327680 + 256 + 2 = 327938.
                                        int id = ((short) ((script[2] & 255) + ((script[3] & 255) << 8)) << 16)
                                                 + (i << 8) + j;
                                        entity = Entity.player.owner.findObjectById(id);
                                    }
                                }
                                int pc = scriptOffsets[i][j];
                                int targetX = 0;
                                int targetY = 0;
                                short stopTick = -1;
                                int targetZ = 0;
                                short zTick = -1;
                                // Each track starts with its tick as a 16-bit little-endian value
                                // and an op count byte; a pass reads only the track at the
                                // script's offset.
                                short scriptTick = (short) ((script[pc] & 255) + ((script[pc + 1] & 255) << 8));
                                pc += 2;
                                byte count = script[pc++];
                                for (int k = 0; k < count; k++) {
                                    byte op;
                                    // Ops 100 and above are skipped by argSize; only op 101 acts,
                                    // exactly at the track's tick, on an entity found in this
                                    // segment: action 0 removes it, 1 triggers it and 2 sets
                                    // followMode to -1 when player stats[22] is below 3.
                                    if ((op = script[pc++]) >= 100) {
                                        int size = argSize(op);
                                        if (tick == scriptTick) {
                                            switch (op) {
                                                case 101 -> {
                                                    int targetId = (script[pc] & 255) + ((script[pc + 1] & 255) << 8);
                                                    int action = (script[pc + 2] & 255) + ((script[pc + 3] & 255) << 8);
                                                    Entity target = findObjectById(targetId);
                                                    switch (action) {
                                                        case 0 -> {
                                                            if (target != null) {
                                                                markRemoved(target);
                                                            }
                                                        }
                                                        case 1 -> {
                                                            if (target != null) {
                                                                target.trigger();
                                                            }
                                                        }
                                                        case 2 -> {
                                                            if (Entity.player.stats[22] < 3) {
                                                                Game.followMode = -1;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        pc += size;
                                    } else {
                                        switch (op) {
                                            case 11, 12, 21, 31, 41 -> {
                                                short argX = (short) ((script[pc] & 255) + ((script[pc + 1] & 255) << 8));
                                                pc += 2;
                                                short argY = (short) ((script[pc] & 255) + ((script[pc + 1] & 255) << 8));
                                                pc += 2;
                                                // Op 11 at a track tick of 0 snaps the scroll to its
                                                // point when followMode is 1.
                                                if (op == 11 && scriptTick == 0 && Game.followMode == 1) {
                                                    Game.scrollX = Entity.player.owner.offsetX + argX;
                                                    Game.scrollY = Entity.player.owner.offsetY + argY;
                                                }
                                                // Targets are set only until the track's tick, so
                                                // the interpolation below has a divisor of at least
                                                // 1. A negative argument keeps the current
                                                // coordinate: the entity's for op 21, the scroll's
                                                // for op 11 when followMode is 1.
                                                if (tick <= scriptTick) {
                                                    targetX = Entity.player.owner.offsetX + argX;
                                                    targetY = Entity.player.owner.offsetY + argY;
                                                    if (op == 21 && entity != null) {
                                                        if (argX < 0) {
                                                            targetX = entity.x >> 8;
                                                        }
                                                        if (argY < 0) {
                                                            targetY = entity.y >> 8;
                                                        }
                                                    }
                                                    if (op == 11 && Game.followMode == 1) {
                                                        if (argX < 0) {
                                                            targetX = Game.scrollX;
                                                        }
                                                        if (argY < 0) {
                                                            targetY = Game.scrollY;
                                                        }
                                                    }
                                                    stopTick = scriptTick;
                                                }
                                                continue;
                                            }
                                            case 22, 42 -> {
                                                if (scriptTick <= tick && entity != null) {
                                                    // Op 42 reads a one-byte speed and always uses sign
                                                    // 1; op 22 reads a 16-bit speed and uses sign 1 when
                                                    // its third byte is positive, else -1. Negative
                                                    // speeds become 0, and 3 bytes are skipped either
                                                    // way.
                                                    short speed = script[pc];
                                                    int dir = -1;
                                                    if (op == 22) {
                                                        speed = (short) ((script[pc] & 255) + ((script[pc + 1] & 255) << 8));
                                                        dir = script[pc + 2] > 0 ? -1 : 1;
                                                    }
                                                    if (speed < 0) {
                                                        speed = 0;
                                                    }
                                                    int sign;
                                                    if (dir == 1) {
                                                        sign = -1;
                                                    } else {
                                                        sign = 1;
                                                    }
                                                    entity.setVelocity(speed, sign);
                                                }
                                                pc += 3;
                                                continue;
                                            }
                                            // Ops 23 and 43 add, and 24 and 44 remove, a 32-bit
                                            // little-endian flag mask once the track's tick is
                                            // reached.
                                            case 23, 43 -> {
                                                if (scriptTick <= tick && entity != null) {
                                                    entity.addFlag((script[pc] & 255) + ((script[pc + 1] & 255) << 8) + ((script[pc + 2] & 255) << 16) + ((script[pc + 3] & 255) << 24));
                                                }
                                                pc += 4;
                                                continue;
                                            }
                                            case 24, 44 -> {
                                                if (scriptTick <= tick && entity != null) {
                                                    entity.removeFlag((script[pc] & 255) + ((script[pc + 1] & 255) << 8) + ((script[pc + 2] & 255) << 16) + ((script[pc + 3] & 255) << 24));
                                                }
                                                pc += 4;
                                                continue;
                                            }
                                            case 25 -> {
                                                int zValue = (script[pc] & 255) + ((script[pc + 1] & 255) << 8);
                                                // Like a position, only while tick is at most the
                                                // track's, so the divisor below is at least 1.
                                                if (tick <= scriptTick) {
                                                    zTick = scriptTick;
                                                    targetZ = zValue;
                                                }
                                                pc += 4;
                                                continue;
                                            }
                                            // Op 32 only has its 2 argument bytes skipped, as the
                                            // parser sizes it.
                                            case 32 -> {
                                                pc += 2;
                                                continue;
                                            }
                                            // Ops 34 to 36 skip 2 bytes and then share the skip
                                            // below with ops 37 to 39; any other op under 100
                                            // takes no bytes, matching parseCinematics.
                                            case 34, 35, 36 -> pc += 2;
                                            case 37, 38, 39 -> {
                                            }
                                            default -> {
                                                continue;
                                            }
                                        }
                                        // (op - 34) % 3 + 1 pairs of bytes: 1 for 34 and 37, 2 for
                                        // 35 and 38, 3 for 36 and 39, so op 36 takes 8 bytes in
                                        // all.
                                        int extra;
                                        if ((extra = (op - 34) % 3 + 1) > 0) {
                                            pc += 2;
                                        }
                                        if (extra >= 2) {
                                            pc += 2;
                                        }
                                        if (extra >= 3) {
                                            pc += 2;
                                        }
                                    }
                                }
                                // The offset moves on only once the track's tick is reached; until
                                // then the same track is read again on each pass.
                                if (scriptTick <= tick) {
                                    scriptOffsets[i][j] = pc;
                                }
                                // Any script with tracks left keeps the cinematic running.
                                if (scriptOffsets[i][j] < script.length - 2) {
                                    moved = 0;
                                }
                                // Each pass closes the gap by 1 / (ticks left + 1): scrollX 100,
                                // target 160, stopTick 5 and tick 2 give a step of 60 / 4 = 15,
                                // reaching the target exactly when tick equals stopTick. Entities
                                // move by the same share of the pixel gap, shifted back into
                                // entity units.
                                if (stopTick >= 0) {
                                    if (head == 1) {
                                        if (Game.followMode == 1) {
                                            int stepX = (targetX - Game.scrollX) / (stopTick - tick + 1);
                                            Game.scrollX += stepX;
                                            int stepY = (targetY - Game.scrollY) / (stopTick - tick + 1);
                                            Game.scrollY += stepY;
                                        }
                                    } else if (entity != null) {
                                        entity.setX(entity.x + ((targetX - (entity.x >> 8)) / (stopTick - tick + 1) << 8));
                                        entity.setY(entity.y + ((targetY - (entity.y >> 8)) / (stopTick - tick + 1) << 8));
                                    }
                                }
                                // Progress eases toward targetZ the same way, over the track's
                                // remaining ticks.
                                if (zTick >= 0 && entity != null) {
                                    entity.setProgress(entity.getProgress() + (targetZ - entity.getProgress()) / (zTick - tick + 1));
                                }
                            }
                        }
                        // When all scripts are done the active cinematic is finished, which
                        // rewinds its scripts and ends it.
                        if (moved != 0) {
                            finishCinematic(activeCinematic);
                        }
                    }
                }
            }
        } else if (Game.followMode != -1) {
            Game.followMode = 0;
        }

        // Both lists are rebuilt from scratch; removal-flagged and inactive entities are left out.
        sortedCount = 0;
        visibleCount = 0;
        Profiler.recordStart(9);
        for (int i = 0; i < objectCount; i++) {
            Entity entity;
            if ((entity = objects[i]) != null && entity.isActive()) {
                int sortable;
                if (!entity.hasFlag(262144)) {
                    // An entity is drawn if it has flag -2147483648, or flag 2097152 together with
                    // flags2 bit 1 or flag 4194304.
                    if (entity.hasFlag(-2147483648)) {
                        sortable = 1;
                    } else if (entity.hasFlag(2097152) && ((entity.flags2 & 1) != 0 || entity.hasFlag(4194304))) {
                        sortable = 1;
                    } else {
                        sortable = 0;
                    }
                } else {
                    sortable = 0;
                }
                placed:
                {
                    if (sortable != 0) {
                        // Caps of 199 and 399 leave the last slot free, so insertObject's shift
                        // never writes past the array; extra entities are logged and skipped.
                        if (sortedCount < 199) {
                            for (int j = 0; j < sortedCount; j++) {
                                Entity other = sortedObjects[j];
                                // Inserted before the first entry with a higher z, or with the
                                // same z and an x not above its own, so the list runs by ascending
                                // z and, within one z, descending x. Example: A at z 0, x 5 then B
                                // at z 0, x 9 give [B, A].
                                if ((entity.z == other.z ? entity.x >= other.x ? 1 : 0 : entity.z < other.z ? 1 : 0) != 0) {
                                    insertObject(sortedObjects, entity, j, sortedCount);
                                    sortedCount++;
                                    break placed;
                                }
                            }
                            insertObject(sortedObjects, entity, sortedCount, sortedCount);
                            sortedCount++;
                        } else {
                            Display2.logError();
                        }
                    }
                }
                if (!entity.hasFlag(262144) && isVisible(entity)) {
                    if (visibleCount < 399) {
                        visibleObjects[visibleCount] = entity;
                        visibleCount++;
                    } else {
                        Display2.logError();
                    }
                }
            }
        }
        Profiler.recordEnd(9);
        Profiler.recordStart(10);
        // Every visible entity gets update, and advance with the current draw buffer id unless it
        // is type 35 with stats[5] equal to 1.
        for (int i = 0; i < visibleCount; i++) {
            Entity entity;
            if ((entity = visibleObjects[i]).type != 35 || entity.stats[5] != 1) {
                entity.advance(Display2.drawBufferId);
            }
            entity.update();
        }
        Profiler.recordEnd(10);
        // Runs once, after all visible entities have updated.
        Entity.player.settle();
    }

    /**
     * Allocates 600 slots on first use after a reset; nodes beyond that are logged and dropped.
     */
    private static void queuePath(int[] path) {
        if (pathQueue == null) {
            pathQueue = new int[600][];
            pathCount = 0;
        }
        if (pathCount < pathQueue.length) {
            pathQueue[pathCount++] = path;
            return;
        }
        Display2.logError();
    }

    private static void resolvePaths() {
        // First pass turns each node's linked id into the queue index of the first node with that
        // id, or -1 when none matches; nodes already at -1 stay.
        for (int i = 0; i < pathCount; i++) {
            if (pathQueue[i][5] != -1) {
                int parent = -1;
                for (int j = 0; j < pathCount; j++) {
                    if (pathQueue[j][0] == pathQueue[i][5]) {
                        parent = j;
                        break;
                    }
                }
                pathQueue[i][5] = parent;
            }
        }

        // Second pass builds one pathTable entry per start node (type 0) by following its links.
        for (int i = 0; i < pathCount; i++) {
            if (pathQueue[i][1] == 0) {
                // depth counts the linked nodes after the start node.
                int depth = 0;
                int cur = i;
                while (pathQueue[cur][5] != -1) {
                    depth++;
                    cur = pathQueue[cur][5];
                    (new StringBuffer("j : ")).append(pathQueue[cur][0]);
                    Display2.logError();
                    (new StringBuffer("j : ")).append(cur);
                    Display2.logError();
                }
                // Length 4 * depth + 5: six header values, depth x and y pairs, depth - 1
                // directions, depth - 1 flags and one end value. Depth 3 gives 17 slots, with the
                // end value at index 16.
                Entity.pathTable[Entity.pathCount2] = new int[6 + (depth << 1) + (depth - 1) + (depth - 1) + 1];
                int[] built;
                (built = Entity.pathTable[Entity.pathCount2])[0] = pathQueue[i][2];
                // Slot 0 gets the start node's flags and slot 1 depth - 1; slots 2 to 5 are filled
                // by computeBounds.
                built[1] = depth - 1;
                // Coordinates start at slot 6, taken from the linked nodes only, not the start
                // node, in entity units.
                int pos = 6;
                int link = pathQueue[i][5];
                for (int j = 0; j < depth; j++) {
                    built[pos++] = pathQueue[link][3] << 8;
                    built[pos++] = pathQueue[link][4] << 8;
                    link = pathQueue[link][5];
                    (new StringBuffer("j1 : ")).append(link);
                    Display2.logError();
                }
                // Directions come from Entity.directionTo of each node's position minus the next
                // one's, for all but the last linked node.
                int j = pathQueue[i][5];
                int x1;
                for (; j != -1 && pathQueue[j][5] != -1; j = pathQueue[j][5]) {
                    int next;
                    if ((next = pathQueue[j][5]) != -1) {
                        x1 = pathQueue[j][3];
                        int y1 = pathQueue[j][4];
                        int x2 = pathQueue[next][3];
                        int y2 = pathQueue[next][4];
                        built[pos++] = Entity.directionTo(x1 - x2, y1 - y2) << 8;
                    }
                    (new StringBuffer("j2 : ")).append(j);
                    Display2.logError();
                }
                // Then the flags of each linked node except the last, and the start node's end
                // value in the final slot. A start node with no link leaves its slot uncounted, so
                // the next path overwrites it.
                int tail;
                if ((tail = pathQueue[i][5]) != -1) {
                    for (x1 = tail; pathQueue[x1][5] != -1; x1 = pathQueue[x1][5]) {
                        built[pos++] = pathQueue[x1][2];
                        (new StringBuffer("j3 : ")).append(x1);
                        Display2.logError();
                    }
                    built[pos] = pathQueue[i][6];
                    computeBounds(Entity.pathCount2);
                    // At 100 paths the oldest is dropped by shifting the table down, so at most 99
                    // stay.
                    if (++Entity.pathCount2 == 100) {
                        for (int k = 0; k < Entity.pathCount2 - 1; k++) {
                            Entity.pathTable[k] = Entity.pathTable[k + 1];
                        }
                        Entity.pathCount2--;
                        Entity.pathTable[Entity.pathCount2] = null;
                    }
                }
            }
        }

        // The queue is emptied for the next segment build, and Entity.pathTotal takes the path
        // count.
        pathQueue = null;
        pathCount = 0;
        Entity.pathTotal = Entity.pathCount2;
    }

    /**
     * Sets slots 2 to 5 of a path to its min x, min y, max x and max y over
     * Entity.pathLength(index) + 1 points from slot 6, widened by 15360 (60 << 8) on each side.
     * The maxima start at 0, so paths with only negative coordinates keep a max of 0.
     */
    private static void computeBounds(int index) {
        int[] data;
        (data = Entity.pathTable[index])[2] = Integer.MAX_VALUE;
        data[3] = Integer.MAX_VALUE;
        data[4] = 0;
        data[5] = 0;

        int length = Entity.pathLength(index);
        for (int i = 6; i < (length << 1) + 2 + 6; i += 2) {
            int px = data[i];
            int py = data[i + 1];
            if (px < data[2]) {
                data[2] = px;
            }
            if (px > data[4]) {
                data[4] = px;
            }
            if (py < data[3]) {
                data[3] = py;
            }
            if (py > data[5]) {
                data[5] = py;
            }
        }

        data[2] -= 15360;
        data[4] += 15360;
        data[3] -= 15360;
        data[5] += 15360;
    }

    /**
     * Returns the index of the first region containing the entity's position, or -1; with no
     * regions regionCount is 0.
     */
    final int findRegion(Entity entity) {
        for (int i = 0; i < regionCount; i++) {
            if (Entity.inRegion(entity.x, entity.y, regions[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Byte layout: a count byte, then per cinematic a 16-bit little-endian id, a script count byte
     * and two skipped bytes; per script a head byte, one skipped byte, two id bytes for heads 2
     * and 3, and a 16-bit track count; per track a 16-bit tick, an op count byte and ops sized as
     * updateObjects reads them. Null data leaves the cinematic fields unset.
     */
    private void parseCinematics(byte[] data) {
        if (data == null) {
            return;
        }

        int pos = 0;
        pos++;
        short count = data[0];
        cinematicScripts = new byte[count][][];
        cinematicIds = new short[count];
        scriptOffsets = new int[count][];

        for (int i = 0; i < count; i++) {
            cinematicIds[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;

            byte scriptCount = data[pos++];
            pos += 2;
            cinematicScripts[i] = new byte[scriptCount][];
            scriptOffsets[i] = new int[scriptCount];

            for (int j = 0; j < scriptCount; j++) {
                int start = pos;
                byte head = data[pos++];
                pos++;
                switch (head) {
                    case 2 -> {
                        pos += 2;
                    }
                    case 3 -> {
                        pos += 2;
                    }
                }
                short trackCount = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;
                // pcStart marks the first track; its offset from the script start is 4 for most
                // heads and 6 for heads 2 and 3.
                int pcStart = pos;

                for (int t = 0; t < trackCount; t++) {
                    pos += 2;
                    byte opCount = data[pos++];
                    for (int o = 0; o < opCount; o++) {
                        byte op;
                        if ((op = data[pos++]) >= 100) {
                            pos += argSize(op);
                        } else {
                            switch (op) {
                                case 11, 12, 21, 31, 41 -> {
                                    pos += 2;
                                    pos += 2;
                                }
                                case 22, 42 -> pos += 3;
                                case 23, 24, 43, 44 -> pos += 4;
                                case 25 -> pos += 4;
                                case 32 -> pos += 2;
                                // Matches updateObjects: ops 34 to 36 take 2 bytes plus 2, 4 or 6,
                                // and ops 37 to 39 only the 2, 4 or 6.
                                case 34, 35, 36 -> pos += ((op - 34) % 3 + 1 << 1) + 2;
                                case 37, 38, 39 -> pos += (op - 34) % 3 + 1 << 1;
                            }
                        }
                    }
                }
                // Each script is copied from its head byte, and the offset of its first track is
                // appended as two bytes, low byte first.
                int length = pos - start;
                cinematicScripts[i][j] = new byte[length + 2];
                scriptOffsets[i][j] = pcStart - start;
                System.arraycopy(data, start, cinematicScripts[i][j], 0, length);
                cinematicScripts[i][j][length] = (byte) scriptOffsets[i][j];
                cinematicScripts[i][j][length + 1] = (byte) (scriptOffsets[i][j] >> 8);
            }
        }

        // Every cinematic starts stopped, and each offset is reset from its trailing bytes as
        // finishCinematic does.
        cinematicTicks = new short[count];
        if (cinematicTicks != null) {
            for (int i = 0; i < cinematicTicks.length; i++) {
                cinematicTicks[i] = -1;
            }
        }
        if (cinematicIds != null) {
            for (int i = 0; i < cinematicIds.length; i++) {
                byte[][] cinematic = cinematicScripts[i];
                for (int j = 0; j < cinematic.length; j++) {
                    byte[] script = cinematic[j];
                    scriptOffsets[i][j] = (script[script.length - 2] & 255) + (script[script.length - 1] << 8 & 255);
                }
            }
        }
    }

    /**
     * Starts the first cinematic with this id by setting its tick to 0, only when none is active;
     * an unknown id changes nothing, and a call while another runs is logged and ignored.
     */
    public final void startCinematic(int id) {
        (new StringBuffer("Cinematic: StartCinematic id = ")).append(id);
        Display2.logError();
        if (activeCinematic == -1) {
            if (cinematicIds != null) {
                for (int i = 0; i < cinematicIds.length; i++) {
                    if (id == cinematicIds[i]) {
                        activeCinematic = i;
                        cinematicTicks[activeCinematic] = 0;
                        return;
                    }
                }
            }
        } else {
            (new StringBuffer("Cinematic: other cinematic is running = ")).append(cinematicIds[activeCinematic]);
            Display2.logError();
        }
    }

    /**
     * Also stores the result in the static cinematicRunning, which so reflects the last segment
     * asked.
     */
    public final boolean isCinematicRunning() {
        return cinematicRunning = activeCinematic >= 0;
    }

    public final void stopCinematic() {
        if (activeCinematic >= 0) {
            finishCinematic(activeCinematic);
        }
    }

    /**
     * Stops the cinematic, rewinds each script to its first track from the stored trailing bytes
     * and clears activeCinematic, so startCinematic can start one again.
     */
    private void finishCinematic(int index) {
        cinematicTicks[index] = -1;
        byte[][] cinematic = cinematicScripts[index];
        for (int j = 0; j < cinematic.length; j++) {
            byte[] script = cinematic[j];
            scriptOffsets[index][j] = (script[script.length - 2] & 255) + (script[script.length - 1] << 8 & 255);
        }
        activeCinematic = -1;
    }

    /**
     * Only ops 100 and 101 have sizes; any higher op indexes past argSizes and throws.
     */
    private int argSize(int op) {
        return argSizes[op - 100];
    }

    /**
     * Records are a length byte n followed by n 16-bit values, so each takes 1 + 2n bytes; the
     * first pass only counts them. Kind 107 records define groups and kind 108 records link
     * further records; both are skipped from direct creation.
     */
    private void parseRecords(byte[] data) {
        if (data == null) {
            return;
        }

        int pos = 0;
        int count = 0;
        while (pos < data.length) {
            // A length byte of 3 means 3 values, so the record takes 7 bytes. Both passes step the
            // same way, so the count matches the records read below.
            pos += 1 + ((data[pos] & 255) << 1);
            count++;
        }

        objectRecords = new short[count][];
        recordSkip = new boolean[count];

        int read = 0;
        int recordIndex = 0;
        int groupCount = 0;
        while (read < data.length) {
            int len;
            // The length byte is read unsigned, so a record holds up to 255 values, each read with
            // Display2.readShort.
            short[] record = new short[len = data[read++] & 255];
            for (int i = 0; i < len; i++) {
                record[i] = Display2.readShort(data, read);
                read += 2;
            }
            if (record[0] == 107) {
                groupCount++;
            }
            recordSkip[recordIndex] = false;
            objectRecords[recordIndex++] = record;
        }

        // Working tables allow up to 13 members per group and 50 record indices per member;
        // memberLists is sized for 13 members in every group.
        if (groupCount > 0) {
            short[] counts = new short[groupCount];
            short[][] members = new short[groupCount][13];
            int total;
            short[][] memberLists = new short[total = groupCount * 13][50];
            short[] memberCounts = new short[total];
            int groupIndex = 0;
            int memberIndex = 0;
            for (short s = 0; s < objectRecords.length; s++) {
                short[] record;
                if ((record = objectRecords[s])[0] == 107) {
                    recordSkip[s] = true;
                    short slot = 0;
                    // A group header references up to 13 members by id in slots 4 to 16; each
                    // found member is skipped and gets its own list of up to 50 record indices,
                    // with kind-108 members expanded.
                    for (int i = 4; i <= 16; i++) {
                        short linked;
                        if (record[i] >= 0 && (linked = findRecordIndex(record[i], s)) != -1) {
                            recordSkip[linked] = true;
                            members[groupIndex][slot] = (short) memberIndex;
                            memberIndex++;
                            short listIndex = members[groupIndex][slot];
                            memberLists[listIndex][0] = linked;
                            memberCounts[listIndex]++;
                            // A kind-108 member keeps its own index first, which createObject
                            // turns into nothing since 108 has no case, followed by the records it
                            // links.
                            if (objectRecords[linked][0] == 108) {
                                memberCounts[listIndex] = (short) collectLinked(memberLists[listIndex], 0, memberCounts[listIndex], linked);
                            }
                            slot++;
                        }
                    }
                    counts[groupIndex] = slot;
                    groupIndex++;
                } else if (record[0] == 108 && recordSkip[s]) {
                    for (int i = 3; i <= 29; i++) {
                        short linked;
                        if (record[i] >= 0 && (linked = findRecordIndex(record[i], s)) >= 0) {
                            recordSkip[linked] = objectRecords[linked][0] != 108;
                        }
                    }
                }
            }
            // Flattens the member lists: groupTable[g][m] is the index in groupMembers of member
            // m. Example: member counts 3, 0 and 2 give rows [0, 1, 2], null and [3, 4].
            groupTable = new short[groupCount][];
            int totalMembers = 0;
            for (int i = 0; i < groupCount; i++) {
                totalMembers += counts[i];
            }
            groupMembers = new short[totalMembers][];
            int flat = 0;
            for (int g = 0; g < groupCount; g++) {
                if (counts[g] != 0) {
                    groupTable[g] = new short[counts[g]];
                    for (int m = 0; m < counts[g]; m++) {
                        groupTable[g][m] = (short) flat;
                        short listIndex = members[g][m];
                        if (memberCounts[listIndex] > 0) {
                            groupMembers[flat] = new short[memberCounts[listIndex]];
                            System.arraycopy(memberLists[listIndex], 0, groupMembers[flat], 0, memberCounts[listIndex]);
                        }
                        flat++;
                    }
                }
            }
        }
    }

    /**
     * Finds a record whose id (slot 1) matches, searching from from to the end and then from the
     * start, so the first match at or after from wins.
     */
    private short findRecordIndex(short id, short from) {
        for (short i = from; i < objectRecords.length; i++) {
            if (objectRecords[i][1] == id) {
                return i;
            }
        }
        for (short i = 0; i < from; i++) {
            if (objectRecords[i][1] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the records that slots 4 to 29 reference to out, flattening nested 108 records and
     * skipping self-references. Mutual references between 108 records would recurse without end.
     */
    private int collectLinked(short[] out, int start, int count, short recordIndex) {
        short[] record = objectRecords[recordIndex];
        for (int i = 4; i <= 29; i++) {
            short linked;
            if (record[i] >= 0 && (linked = findRecordIndex(record[i], recordIndex)) != -1 && linked != recordIndex) {
                recordSkip[linked] = true;
                if (objectRecords[linked][0] == 108) {
                    count = collectLinked(out, start, count, linked);
                } else {
                    out[count++] = linked;
                }
            }
        }
        return count;
    }

    /**
     * Creates, for each group with members, the records of one member chosen by difficulty: member
     * 0 for 0, 1 for 1, 2 for anything else. A group with fewer members than that index throws,
     * which ends the build in createObjects.
     */
    private void createGroupObjects() {
        short[][] records = this.objectRecords;
        short[][] members = this.groupMembers;
        short[][] groups = this.groupTable;
        // Without groups both tables are null and nothing is created.
        if (records != null && members != null) {
            for (int i = 0; i < groups.length; i++) {
                if (groups[i] != null) {
                    int column;
                    switch (PlayerEntity.difficulty) {
                        case 0 -> column = 0;
                        case 1 -> column = 1;
                        default -> column = 2;
                    }
                    short[] list;
                    if ((list = members[groups[i][column]]) != null) {
                        for (int k = 0; k < list.length; k++) {
                            createObject(records[list[k]]);
                        }
                    }
                }
            }
            return;
        }
    }

    static {
        // Class defaults: the path queue starts allocated and empty, no difficulty raise is
        // pending, and redrawAll starts true so current is updated and drawn whatever its offset.
        listPosition = 0;
        raisePending = false;
        pendingDifficulty = -1;
        redrawAll = true;
        pathQueue = new int[600][];
        pathCount = 0;
        regionCapacity = 10;
    }
}
