/*
 * Combines three roles in one class. Each instance tracks one animated sprite: setSequence picks a
 * sequence of the Channel in frameSet, selectFrame and currentDuration step through its frames,
 * and draw renders the current frame at drawX, drawY onto GameCanvas.graphics. The static sound
 * part keeps a small circular event queue per player channel; play and stopPlayer only enqueue,
 * and processEvents, run by the worker thread or by resumeWorker, drains the queues and drives
 * each MIDP Player through preparePlayer and releasePlayer, so initPlayers must run first. The
 * static layer part renders tile maps set up by initLayers and setupLayer, either straight to the
 * target or through a per-layer cached image that is redrawn only where new tiles scroll in and
 * then blitted with wrap-around.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundManager implements Runnable {

    /**
     * Screen position handed to Channel.drawFrame in draw, together with drawY.
     */
    int drawX;
    int drawY;
    // Sequence index in the channel
    int sequenceIndex;
    /**
     * Frame within the current sequence; selectFrame keeps it below frameCount() for non-negative
     * input.
     */
    int frameIndex;
    // Animation set reference
    Channel frameSet;
    /**
     * Passed unchanged as the last argument of Channel.drawFrame.
     */
    int flagBits;
    // Elapsed tick counter
    int elapsedMs;
    // Time unit multiplied by a frame's duration
    private int frameDelayMs;
    // Requires re-initialization flag
    private boolean needsReset;
    // Visual effect ID to apply, enabled by useSpriteEffects
    int pendingEffect;

    // Base frame delay in milliseconds
    private static int baseFrameDelay = 1000 / GameSettings.frameUnitsPerSecond;
    // Palette override; -1 for none
    private int paletteOverride;

    
    // ==================== Configuration Constants ====================

    // Number of audio player channels
    private static final int maxPlayers = GameSettings.soundChannelCount;

    // Global volume percent (0..100)
    private static int volumePercent;

    // Number of sound slots
    private static int cacheSize;


    // ==================== Runtime State ====================

    private static boolean enabled;

    // Raw sound asset bytes, indexed by slot
    private static byte[][] soundData;
    // Content type for each slot, resolved via GameCanvas.getMediaType()
    private static int[] soundTypes;

    // MIDlet Player instances for each logical audio channel
    private static Player[] players;
    // Sound ID currently bound to each player channel
    static int[] playerSoundIds;
    // Priority level of each active player; used to prevent lower-priority sounds from overriding higher ones
    private static int[] playerPriorities;
    // State of each player: 0 idle, 1 prepared, 2 playing, 3 paused
    private static int[] playerStates;
    // Last-requested volume level per player channel (0..100)
    private static int[] playerVolumes;
    // Loop count of the last started playback per channel
    private static int[] playerLoopCounts;

    // Background thread for async audio playback, only when threadedSound=true
    private static Thread worker;
    /**
     * The object whose run loop the worker thread executes; created only in threaded mode by
     * initPlayers.
     */
    private static SoundManager instance;

    // Circular event queues of all channels, five ints per event
    private static int[] eventQueue;
    // Head pointer of each player's event queue
    private static int[] queueHead;
    // Number of pending events in each player's queue
    private static int[] queueCount;
    // Guard flag to prevent re-entrant event processing
    private static boolean processing;

    // Temporary event buffer used when processing queue events
    private static int[] eventBuffer;

    /**
     * Set by initLayers; setupLayer, allocateLayer and drawLayers do nothing while it is false,
     * because the layer arrays do not exist yet.
     */
    private static boolean layersReady = false;
	// Maximum number of tile layers supported
    private static int layerCount = GameSettings.tileLayerCount;
    // --- Per-layer Property Indices ---
    // Number of integer attributes stored per layer
	private static final int attributeCount = 20;
    // Global view and tile dimensions
    private static int[] tileSize;
    
    // Per-layer integer attributes (viewport rect, scroll position, etc.)
    static int[][] layerAttributes;
    // Raw tile map data; indexed as [layer][0]=tile indices, [1]=flip/rotation flags
    private static byte[][][] layerTileData;
    // Backing RgbImage for each layer
    private static RgbImage[][] layerImages;
    // Off-screen Graphics context per layer
    private static Graphics[][] layerGraphics;
	// Renderer reference for each layer
    private static Channel[] layerRenderers;
    /**
     * Viewport sizes in drawLayers are multiplied by 100 and divided by this, and any value other
     * than 100 makes drawTiles wrap each tile in a scale effect; for example 200 would turn a
     * 240-pixel view into 120.
     */
    private static int percentScale = 100;


    SoundManager() {
        this.drawX = 0;
        this.drawY = 0;
        this.sequenceIndex = -1;
        this.frameIndex = 0;
        this.frameSet = null;
        this.flagBits = 0;
        this.elapsedMs = 0;
        // Sentinel: no palette override active
        this.paletteOverride = -1;
        // Starting true makes the first setSequence call run even when it asks for index -1, and
        // keeps draw from rendering until then when drawBeforeSequence is false.
        this.needsReset = true;
        if (GameSettings.useSpriteEffects) {
            // Sentinel: no pending effect
            this.pendingEffect = -1;
        }
    }

    /**
     * Switches to a new sequence index, resetting frame and timing when the sequence changes.
     */
    void setSequence(int sequence, int unused) {
        // Asking again for the playing sequence keeps its current frame and elapsed time, so
        // callers may call this every tick without restarting the animation.
        if (!this.needsReset && sequence == this.sequenceIndex) {
            return;
        }
        this.sequenceIndex = sequence;
        // Each sequence start resets the time unit to 1000 / frameUnitsPerSecond; with 20 units
        // per second a frame of duration 3 lasts 150 ms in currentDuration.
        this.frameDelayMs = baseFrameDelay;
        // Runs after sequenceIndex is assigned, since selectFrame returns -1 without touching the
        // frame while the index is negative and counts frames of the new sequence.
        this.selectFrame(0);
        this.needsReset = false;
    }

    /**
     * Advances to a new frame and resets the elapsed tick counter.
     * Wraps around using modulo on the total frame count.
     */
    final int selectFrame(int frame) {
        if (this.sequenceIndex < 0) {
            return -1;
        }
        // Wraps past the end, e.g. frame 7 of a 5-frame sequence becomes 2; a negative frame keeps
        // its sign under Java's %, and a sequence with zero frames would throw
        // ArithmeticException.
        int wrappedFrame = frame % frameCount();
        this.frameIndex = wrappedFrame;
        this.elapsedMs = 0;
        return wrappedFrame;
    }

    /**
     * Returns the total number of frames in the current sequence,
     * or -1 when no sequence is set.
     */
    final int frameCount() {
        if (this.sequenceIndex >= 0) {
            // Needs frameSet to be set whenever sequenceIndex is non-negative; the same holds for
            // currentDuration and draw.
            return this.frameSet.getFrameCount(this.sequenceIndex);
        }
        return -1;
    }

    /**
     * Returns the duration of the current frame in milliseconds.
     */
    final int currentDuration() {
        if (this.sequenceIndex >= 0) {
            // Frame durations are stored in units and scaled here, e.g. 4 units times a 50 ms
            // delay gives 200 ms.
            return this.frameSet.getFrameDuration(this.sequenceIndex, this.frameIndex) * this.frameDelayMs;
        }
        return 0;
    }


    /**
     * Draws the current frame for this channel.
     * Handles palette overrides and effect application when enabled.
     */
    final void draw() {
        if (this.sequenceIndex < 0) {
            return;
        }
        // With drawBeforeSequence off, nothing is drawn until setSequence has cleared needsReset.
        if (!(GameSettings.drawBeforeSequence) && this.needsReset) {
            return;
        }
        boolean appliedEffect = false;
        // Value -1 means no effect and 100 is also treated as none; bit 0x2000 of
        // GameCanvas.effectFlags suppresses effects, and the same effect value is written to
        // effect slots 1, 3 and 4.
        if (GameSettings.useSpriteEffects && GameSettings.useSpriteEffects && this.pendingEffect != -1 && this.pendingEffect != 100
                && (GameCanvas.effectFlags & 0x2000) == 0) {
            appliedEffect = true;
            GameCanvas.beginEffect();
            int effect = this.pendingEffect;
            GameCanvas.setEffect(1, effect);
            GameCanvas.setEffect(3, effect);
            GameCanvas.setEffect(4, effect);
        }
        if (this.paletteOverride != -1) {
            // Save the current palette, apply the override, draw, then restore
            int savedPalette = this.frameSet.getPalette();
            this.frameSet.setPalette(this.paletteOverride);
            this.frameSet.drawFrame(GameCanvas.graphics, this.sequenceIndex, this.frameIndex, this.drawX, this.drawY, this.flagBits);
            this.frameSet.setPalette(savedPalette);
        } else {
            this.frameSet.drawFrame(GameCanvas.graphics, this.sequenceIndex, this.frameIndex, this.drawX, this.drawY, this.flagBits);
        }
        // Clears the effect bits only when this call set an effect up, so flags set by other code
        // survive a plain draw.
        if (GameSettings.useSpriteEffects && appliedEffect) {
            // Clear the effect flags
            GameCanvas.effectFlags &= ~0xff7e0;
        }
    }

    /**
     * Folds an index into 0 to soundQueueLength - 1 by repeated subtraction or addition; with
     * length 8, 9 becomes 1 and -1 becomes 7.
     */
    private static final int wrapIndex(int index) {
        while (index >= GameSettings.soundQueueLength) {
            index -= GameSettings.soundQueueLength;
        }
        while (index < 0) {
            index += GameSettings.soundQueueLength;
        }
        return index;
    }

    /**
     * Enqueues a media operation for the given player. Pending entries of the same action
     * are dropped; for play and load actions only those whose priority is not below the new one.
     */
    private static synchronized void enqueueEvent(int channel, int action, int soundId, int priority, int volume, int loopCount) {
        if (!enabled) {
            return;
        }
        int insertAt = queueHead[channel];
        int currentSize = queueCount[channel];
        // The write slot lies count places after the head; with head 6, three pending events and
        // length 8 the new event goes to slot 1.
        int write = wrapIndex(insertAt + currentSize);
        for (int i = 0; i < currentSize; i++) {
            int prev = wrapIndex(write - i - 1);
            // Each channel owns soundQueueLength records of five ints: action, sound id, priority,
            // volume, loop count.
            int base = (channel * GameSettings.soundQueueLength * 5) + (prev * 5);
            // Newer requests cancel older ones of the same action by setting it to 0, which
            // matches no case in processEvents; for load (1) and play (3) only pending events
            // whose priority value is not below the new one are cancelled, e.g. a pending play at
            // 1 survives a new play at 2.
            if (eventQueue[base] == action && ((action != 3 && action != 1) || eventQueue[base + 2] >= priority)) {
                eventQueue[base] = 0;
            }
        }
        int dst = (channel * GameSettings.soundQueueLength * 5) + (write * 5);
        eventQueue[dst] = action;
        eventQueue[dst + 1] = soundId;
        eventQueue[dst + 2] = priority;
        eventQueue[dst + 3] = volume;
        eventQueue[dst + 4] = loopCount;
        // Cancelled records keep their slot and still count toward queueCount until dequeued.
        queueCount[channel] = queueCount[channel] + 1;
    }

    /**
     * Dequeues the front event for the given player, advancing the queue head.
     * out[5] receives the number of events pending before the call.
     */
    private static synchronized void dequeueEvent(int channel, int[] out) {
        // processEvents relies on out[5] being above zero to know that out[0..4] hold a freshly
        // read event; both queue methods are synchronized so the game thread and the worker never
        // update head and count at the same time.
        out[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            int read = queueHead[channel];
            System.arraycopy(eventQueue, (channel * GameSettings.soundQueueLength * 5) + (read * 5), out, 0, 5);
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueCount[channel] = queueCount[channel] - 1;
        }
    }

    /**
     * When sound is unsupported nothing is allocated and enabled stays false, which turns every
     * later sound call that checks it into a no-op.
     */
    static void initPlayers(int unused) {
        if (!GameSettings.soundSupported) {
            return;
        }
        players = new Player[maxPlayers];
        playerSoundIds = new int[maxPlayers];
        playerPriorities = new int[maxPlayers];
        playerStates = new int[maxPlayers];
        playerVolumes = new int[maxPlayers];
        playerLoopCounts = new int[maxPlayers];
        eventQueue = new int[maxPlayers * GameSettings.soundQueueLength * 5];
        queueHead = new int[maxPlayers];
        queueCount = new int[maxPlayers];
        // Five event fields plus the pending count written by dequeueEvent.
        eventBuffer = new int[6];

        for (int i = 0; i < maxPlayers; i++) {
            playerSoundIds[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        // Sound ids index these arrays directly, so loadSound and play need ids from 0 to 29.
        cacheSize = 30;
        soundData = new byte[cacheSize][];
        soundTypes = new int[cacheSize];
        volumePercent = 100;
        enabled = true;
        // In threaded mode the worker polls the queues by itself; otherwise events wait until
        // resumeWorker is called.
        if (GameSettings.threadedSound) {
            instance = new SoundManager();
            worker = new Thread(instance);
            worker.start();
        }
    }

    /**
     * Stores raw audio data at the given slot with the specified content type.
     */
    static void loadSound(byte[] data, int type, int soundId) {
        if (!GameSettings.soundSupported || !enabled) {
            return;
        }
        // Null or empty data is ignored and leaves whatever the slot held before.
        if (data == null || data.length <= 0) {
            return;
        }
        soundData[soundId] = data;
        soundTypes[soundId] = type;
    }

    /**
     * Returns true if the slot contains valid audio data.
     */
    static boolean hasSound(int soundId) {
        // Returns false before initPlayers, when soundData is still null, and for ids at or beyond
        // the slot count.
        return soundData != null && soundId < soundData.length && soundData[soundId] != null;
    }

    /**
     * Queues a play at full volume looping once; play(0, 4, 2) queues the record 3, 4, 2, 100, 1
     * on channel 0, and nothing sounds until processEvents handles it.
     */
    static void play(int channel, int soundId, int priority) {
        if (!GameSettings.soundSupported) {
            return;
        }
        if (soundId < 0) {
            return;
        }
        enqueueEvent(channel, 3, soundId, priority, 100, 1);
    }

    static final void stopPlayer(int channel) {
        if (!GameSettings.soundSupported) {
            return;
        }
        // Queues action 4 with unused fields; per enqueueEvent it also cancels any earlier pending
        // stop on the channel.
        enqueueEvent(channel, 4, -1, -1, -1, -1);
    }

    private static void preparePlayer(int channel, int soundId, int priority) throws IOException, MediaException {
        if (!GameSettings.soundSupported) {
            return;
        }

        // While a sound plays, a request with a greater priority value is refused; equal or
        // smaller values replace it, e.g. playing at 1 blocks a request at 2.
        if (playerStates[channel] == 2 && playerPriorities[channel] < priority) {
            return;
        }
        // Keeps an already prepared, playing or paused Player for the same sound instead of
        // rebuilding it; in that case a play request finds the state not 1 and does not restart
        // it.
        if (playerSoundIds[channel] == soundId && playerStates[channel] != 0) {
            return;
        }
        // Any other sound on the channel is closed first, so the channel always holds at most one
        // Player.
        releasePlayer(channel);

        if (players[channel] == null) {
            if (soundData[soundId] == null) {
                return;
            }

            // The Player reads from a stream over the stored bytes, with the content type mapped
            // from the slot's type by GameCanvas.getMediaType.
            players[channel] = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[soundId]),
                    GameCanvas.getMediaType(soundTypes[soundId])
            );
        }

        if (players[channel] == null) {
            return;
        }

        // Realizing and prefetching here moves the cost of loading out of the later start call;
        // state 1 marks the channel as ready to start.
        players[channel].realize();
        players[channel].prefetch();
        playerStates[channel] = 1;
        playerSoundIds[channel] = soundId;
    }


    /**
     * Stores the global percent and reapplies it to every existing Player, combining it with that
     * channel's last play volume.
     */
    static void applyVolume(int levelPercent) {
        if (!GameSettings.soundSupported) {
            return;
        }
        if (!enabled) {
            return;
        }
        volumePercent = levelPercent;

        try {
            for (int channel = 0; channel < maxPlayers; channel++) {
                int perSoundVol = playerVolumes[channel];
                int ch = channel;
                if (!GameSettings.soundSupported || !enabled || players[ch] == null) {
                    continue;
                }
                // Errors from one channel's volume control are swallowed so the remaining channels
                // are still updated.
                try {
                    if (players[ch] != null && GameSettings.useVolumeControl) {
                        VolumeControl vc = (VolumeControl) players[ch].getControl("VolumeControl");
                        // Level is per-sound volume times global percent over 100, e.g. 80 and 50
                        // give 40; a channel never played through action 3 still has volume 0 and
                        // gets level 0.
                        vc.setLevel((perSoundVol * volumePercent * 100) / 10000);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * In non-threaded mode this is the only path to processEvents, so it has to be called
     * regularly for queued sounds to play or stop.
     */
    static void resumeWorker() {
        if (GameSettings.threadedSound) {
            if (worker != null && !worker.isAlive()) {
                worker.start();
            }
        } else {
            processEvents();
        }
    }

    /**
     * Processes all pending events across every player channel,
     * dispatching load/play/stop/pause/resume actions accordingly.
     */
    private static void processEvents() {
        if (!GameSettings.soundSupported || !enabled) {
            return;
        }

        // The processing flag makes a second concurrent pass return at once instead of draining
        // the same queues twice.
        if (GameSettings.threadedSound) {
            if (processing) {
                return;
            }
            processing = true;
        }

        for (int ch = 0; ch < maxPlayers; ch++) {
            // The first dequeue both reads an event and reports whether the channel had any; empty
            // channels are skipped.
            dequeueEvent(ch, eventBuffer);

            if (eventBuffer[5] <= 0) {
                continue;
            }
            // A channel recorded as playing whose Player is no longer STARTED, for example because
            // the sound ended, is set back to prepared, so preparePlayer stops blocking by
            // priority and a new play of the same sound can start it again.
            if (playerStates[ch] == 2) {
                boolean ready;
                try {
                    ready = isPlayerStarted(ch);
                } catch (Exception ex) {
                    ready = false;
                }
                if (!ready) {
                    playerStates[ch] = 1;
                }
            }

            // Handles every queued event of the channel in order until a dequeue reports the queue
            // was empty.
            while (eventBuffer[5] > 0) {
                int action = eventBuffer[0];

                try {
                    // Action codes: 1 prepare, 2 release, 3 play, 4 stop, 5 pause, 6 resume;
                    // cancelled records carry 0 and fall through.
                    switch (action) {
                        case 1:
                            int soundId = eventBuffer[1];
                            int priority = eventBuffer[2];
                            preparePlayer(ch, soundId, priority);
                            break;

                        case 2:
                            releasePlayer(ch);
                            break;

                        case 3:
                            int soundId2 = eventBuffer[1];
                            int priority2 = eventBuffer[2];
                            int times = eventBuffer[4];
                            int volume = eventBuffer[3];
                            int ch4 = ch;

                            // GameCanvas.soundDisabled blocks only play; prepare and release still
                            // run.
                            if (GameSettings.soundSupported && !GameCanvas.soundDisabled) {
                                preparePlayer(ch4, soundId2, priority2);

                                // Starts only when preparePlayer left the channel prepared, which
                                // excludes refused requests and the same sound already playing or
                                // paused.
                                if (!GameCanvas.soundDisabled
                                        && playerStates[ch4] == 1
                                        && players[ch4] != null) {
                                    // A loop count of 0 means loop forever, mapped to the MIDP
                                    // value -1.
                                    if (times == 0) {
                                        players[ch4].setLoopCount(-1);
                                    } else {
                                        players[ch4].setLoopCount(times);
                                    }

                                    if (GameSettings.useVolumeControl) {
                                        VolumeControl vc = (VolumeControl) players[ch4].getControl("VolumeControl");
                                        vc.setLevel((volume * volumePercent * 100) / 10000);
                                    }
                                    // Rewinding makes a prepared Player that played before start
                                    // again from the beginning.
                                    if (GameSettings.rewindOnPlay) {
                                        players[ch4].setMediaTime(0);
                                    }
                                    players[ch4].start();

                                    playerStates[ch4] = 2;
                                    playerVolumes[ch4] = volume;
                                    playerLoopCounts[ch4] = times;
                                    playerPriorities[ch4] = priority2;
                                    playerSoundIds[ch4] = soundId2;
                                }
                            }
                            break;

                        // Stop keeps the Player prefetched in state 1 for a quick restart unless
                        // releaseOnStop closes it.
                        case 4:
                            int ch5 = ch;
                            if (players[ch5] != null) {
                                players[ch5].stop();
                                playerStates[ch5] = 1;

                                if (GameSettings.releaseOnStop) {
                                    releasePlayer(ch5);
                                }
                            }
                            break;

                        // Pause applies only to a playing channel and marks it 3 so that resume
                        // can find it.
                        case 5:
                            int ch6 = ch;
                            if (playerStates[ch6] == 2 && players[ch6] != null) {
                                players[ch6].stop();
                                playerStates[ch6] = 3;
                            }
                            break;

                        // Resume applies only to a paused channel.
                        case 6:
                            int ch7 = ch;
                            if (playerStates[ch7] == 3 && players[ch7] != null) {
                                players[ch7].start();
                                playerStates[ch7] = 2;
                            }
                            break;
                    }
                } catch (Exception ignored) {
                }

                // Reads the next event; its count in eventBuffer[5] ends the loop once the queue
                // was empty.
                dequeueEvent(ch, eventBuffer);
            }
        }

        if (GameSettings.threadedSound) {
            processing = false;
        }
    }

    public void run() {
        while (worker != null) {
            processEvents();
            try {
                // Sleeps one frame between passes, e.g. 50 ms when fpsLimit is 20.
                Thread.sleep(1000 / GameSettings.fpsLimit);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true if the given player is in the STARTED state (400).
     */
    protected static boolean isPlayerStarted(int channel) {
        if (!GameSettings.soundSupported || !enabled) {
            return false;
        }
        // Channels at or beyond maxPlayers, and channels without a Player, count as not started.
        if (channel < maxPlayers && players[channel] != null) {
            boolean result = true;
            if (players[channel].getState() != Player.STARTED) {
                result = false;
            }
            return result;
        }
        return false;
    }

    /**
     * Closes and nulls out the given player, and resets its state to idle.
     */
    private static void releasePlayer(int channel) throws MediaException {
        if (!GameSettings.soundSupported || !enabled) {
            return;
        }
        // The Player is stopped, deallocated and closed before being dropped, releasing its media
        // resources.
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
        }
        // The channel is reset to idle with no sound id even when it had no Player.
        playerStates[channel] = 0;
        playerSoundIds[channel] = -1;
    }

    /**
     * Reports the sound id last bound to channel 0, which stays set after playback ends until the
     * channel is released, or -1 before initPlayers.
     */
    static int getFirstSoundId() {
        if (!enabled) {
            return -1;
        }
        if (playerSoundIds != null) {
            return playerSoundIds[0];
        }
        return -1;

    }

    /**
     * Allocates all layer arrays, sets the default tile dimensions
     * and stores the given default view dimensions.
     */
    static void initLayers(int viewWidth, int viewHeight) {
        // tileSize holds the default view width and height at 0 and 1, tile width at 2 and tile
        // height at 5.
        tileSize = new int[8];
        layerAttributes = new int[layerCount][attributeCount];
        layerImages = new RgbImage[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerTileData = new byte[layerCount][2][];
		layerRenderers = new Channel[layerCount];

        // Tiles are 10 by 10 pixels.
        tileSize[2] = 10;
        tileSize[4] = 0;
        tileSize[5] = 10;
        tileSize[7] = 0;

        tileSize[0] = viewWidth;
        tileSize[1] = viewHeight;
        layersReady = true;
    }

    /**
     * The flag argument may be a mask and matches if any bit is set; drawLayers passes 273 (256,
     * 16 and 1) and 290 (256, 32 and 2).
     */
    private static boolean hasFlag(int layer, int flag) {
        return (layerAttributes[layer][15] & flag) != 0;
    }
    private static void clearFlag(int layer, int flag) {
        layerAttributes[layer][15] &= ~flag;
    }

    /**
     * Populates an already-allocated layer slot with tile data, image, and state.
     */
    static void setupLayer(int layer, byte[] dims, byte[] tiles, byte[] flags, Channel renderer) {
        if (!layersReady) {
            return;
        }
        // Resets attributes, tile data and renderer but keeps the layer's cached image and
        // Graphics.
        allocateLayer(layer, false);

        layerAttributes[layer][18] = 0;
        layerAttributes[layer][19] = 0;
        // The viewport starts at the default view size given to initLayers.
        layerAttributes[layer][18] = tileSize[0];
        layerAttributes[layer][19] = tileSize[1];

        layerTileData[layer][0] = tiles;
        layerTileData[layer][1] = flags;

        // The first two shorts of dims are map width and height in tiles; a 40 by 30 map with
        // 10-pixel tiles is 400 by 300 pixels in attributes 5 and 6.
        layerAttributes[layer][2] = GameCanvas.readShort(dims, 0);
        layerAttributes[layer][3] = GameCanvas.readShort(dims, 2);
        layerAttributes[layer][5] = layerAttributes[layer][2] * tileSize[2];
        layerAttributes[layer][6] = layerAttributes[layer][3] * tileSize[5];

        layerRenderers[layer] = renderer;

        // First and last cached column (9, 11) and row (10, 12); -1 marks nothing as cached, so
        // the first cached draw repaints the whole range.
        layerAttributes[layer][9] = -1;
        layerAttributes[layer][10] = -1;
        layerAttributes[layer][11] = -1;
        layerAttributes[layer][12] = -1;

        // Attributes 0 and 1 must both be 1 for drawLayers to render the layer.
        layerAttributes[layer][0] = 1;
        layerAttributes[layer][1] = 1;

        layerAttributes[layer][13] = 0;
        layerAttributes[layer][14] = 0;
        layerAttributes[layer][16] = 0;
        layerAttributes[layer][17] = 0;

        clearFlag(layer, 1);
        clearFlag(layer, 16);
        clearFlag(layer, 2);
        clearFlag(layer, 32);
        clearFlag(layer, 8);
    }

    /**
     * Clears a layer slot, including its image and graphics context.
     */
    static void createLayer(int layer) {
        // Unlike setupLayer this also drops the cached image and Graphics, leaving the slot empty.
        allocateLayer(layer, true);
    }

    /**
     * Shared allocation helper for layer slots.
     * @param allocImage true to also allocate the RgbImage and Graphics arrays.
     */
    private static void allocateLayer(int layer, boolean allocImage) {
        if (!layersReady) {
            return;
        }
        // A fresh array zeroes every attribute, including the flag bits in attribute 15.
        layerAttributes[layer] = new int[attributeCount];
        if (allocImage) {
            layerImages[layer] = new RgbImage[]{null};
            layerGraphics[layer] = new Graphics[]{null};
        }
        layerTileData[layer] = new byte[2][];
        layerRenderers[layer] = null;
    }


    /**
     * Draws one or all layers onto the given graphics context.
     */
    static void drawLayers(Graphics window, int screenX, int screenY, int layerIndex) {
        if (!layersReady) {
            return;
        }
        // Index -1 draws every layer in index order, so higher layers paint over lower ones.
        if (layerIndex == -1) {
            for (int i = 0; i < layerCount; i++) {
                drawLayers(window, screenX, screenY, i);
            }
            return;
        }

        // Resolve scaled viewport dimensions, falling back to defaults if zero
        int viewW = (layerAttributes[layerIndex][18] * 100) / percentScale;
        int viewH = (layerAttributes[layerIndex][19] * 100) / percentScale;
        // A zero viewport falls back to the default size, stored unscaled.
        if (viewW == 0) {
            layerAttributes[layerIndex][18] = tileSize[0];
            viewW = layerAttributes[layerIndex][18];
        }
        if (viewH == 0) {
            layerAttributes[layerIndex][19] = tileSize[1];
            viewH = layerAttributes[layerIndex][19];
        }

        // Layers not marked visible by setupLayer skip drawing, though the viewport defaults above
        // are still written.
        if (layerAttributes[layerIndex][0] != 1 || layerAttributes[layerIndex][1] != 1) {
            return;
        }

        // Absolute world position (camera + manual offset)
        int worldX = layerAttributes[layerIndex][13] + layerAttributes[layerIndex][16];
        int worldY = layerAttributes[layerIndex][14] + layerAttributes[layerIndex][17];

        // Flag 4 selects the cached path, which keeps attributes 7 and 8 as the cache image size
        // and repaints only tiles that scrolled in since the last call.
        if (hasFlag(layerIndex, 4)) {
            // Cached layer image: redraw only newly exposed tile columns and rows, then blit with wrap-around
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            // With no target the cache is still brought up to date but nothing is blitted.
            boolean hasWindow = window != null;
            if (hasWindow) {
                clipX = window.getClipX();
                clipY = window.getClipY();
                clipW = window.getClipWidth();
                clipH = window.getClipHeight();
            }

            // Adjust for negative tile indices
            int adjustedX = worldX;
            int adjustedY = worldY;
            // Shifting negative positions back one tile makes truncating division land on the tile
            // left of zero, e.g. x = -3 with 10-pixel tiles gives -13 / 10 = -1 instead of 0.
            if (adjustedX < 0) {
                adjustedX -= tileSize[2];
            }
            if (adjustedY < 0) {
                adjustedY -= tileSize[5];
            }

            int tx0 = adjustedX / tileSize[2];
            int ty02 = adjustedY / tileSize[5];
            // The last column that fits in the cache image, e.g. a 200-pixel cache and 10-pixel
            // tiles starting at column 5 end at column 24.
            int tx1 = tx0 + ((layerAttributes[layerIndex][7] / tileSize[2]) - 1);
            int ty1 = ty02 + ((layerAttributes[layerIndex][8] / tileSize[5]) - 1);

            int ty2;
            int ty3;
            // Picks ty2 to ty3, the rows that scrolled in: cached rows 3 to 22 moving to 5 to 24
            // repaint 23 to 24; moving to 1 to 20 repaint 1 to 2; a jump with no overlap repaints
            // the whole range; equal ranges paint no rows.
            if ((layerAttributes[layerIndex][10] != ty02) || (layerAttributes[layerIndex][12] != ty1)) {
                if (layerAttributes[layerIndex][10] < ty02 || layerAttributes[layerIndex][12] < ty1) {
                    if (layerAttributes[layerIndex][12] < ty02) {
                        ty2 = ty02;
                        ty3 = ty1;
                    } else {
                        ty2 = layerAttributes[layerIndex][12] + 1;
                        ty3 = ty1;
                    }
                } else if (layerAttributes[layerIndex][10] > ty1) {
                    ty2 = ty02;
                    ty3 = ty1;
                } else {
                    ty2 = ty02;
                    ty3 = layerAttributes[layerIndex][10] - 1;
                }
            } else {
                ty2 = 0;
                ty3 = 0;
            }

            int mx0;
            int mx1;
            // Same choice for columns, e.g. cached columns 0 to 19 moving to 2 to 21 give mx0 20
            // and mx1 21.
            if ((layerAttributes[layerIndex][9] != tx0) || (layerAttributes[layerIndex][11] != tx1)) {
                if (layerAttributes[layerIndex][9] < tx0 || layerAttributes[layerIndex][11] < tx1) {
                    if (layerAttributes[layerIndex][11] < tx0) {
                        mx0 = tx0;
                        mx1 = tx1;
                    } else {
                        mx0 = layerAttributes[layerIndex][11] + 1;
                        mx1 = tx1;
                    }
                } else if (layerAttributes[layerIndex][9] > tx1) {
                    mx0 = tx0;
                    mx1 = tx1;
                } else {
                    mx0 = tx0;
                    mx1 = layerAttributes[layerIndex][9] - 1;
                }

                // Skip the rows that are redrawn below
                int my = ty02;
                int mh = ty1 - ty02;
                if ((layerAttributes[layerIndex][10] != ty02) || (layerAttributes[layerIndex][12] != ty1)) {
                    // When scrolling up the new rows sit at the top, so the column strip starts
                    // below them; when scrolling down it just stops short of them, since the row
                    // pass covers those rows across all columns.
                    if (layerAttributes[layerIndex][10] >= ty02 && layerAttributes[layerIndex][12] >= ty1) {
                        mh -= ty3 - ty2 + 1;
                        my += ty3 - ty2 + 1;
                    } else {
                        mh -= ty3 - ty2 + 1;
                    }
                }
                // mh drops to -1 when the row pass repaints every row, so the column strip is
                // skipped.
                if (mh >= 0) {
                    drawTiles(layerGraphics[layerIndex][0], layerIndex, mx0, my, mx1 - mx0, mh, 0, 0);
                }

                // The cached column range is recorded only after its new columns are painted.
                layerAttributes[layerIndex][9] = tx0;
                layerAttributes[layerIndex][11] = tx1;
            }

            // Newly exposed rows are painted across the full new column span, then the row range
            // is recorded.
            if ((layerAttributes[layerIndex][10] != ty02) || (layerAttributes[layerIndex][12] != ty1)) {
                drawTiles(layerGraphics[layerIndex][0], layerIndex, tx0, ty2, tx1 - tx0, ty3 - ty2, 0, 0);
                layerAttributes[layerIndex][10] = ty02;
                layerAttributes[layerIndex][12] = ty1;
            }
            if (hasWindow) {
                int camX;
                int camY;
                // Unless flag 1, 16 or 256 is set, the camera stops at the map edges and the
                // overshoot moves the drawing instead: with a 400-pixel map, 240-pixel view and
                // worldX 200, camX becomes 160 and screenX drops by 40.
                if (!hasFlag(layerIndex, 273)) {
                    if (worldX < 0) {
                        screenX -= worldX;
                        camX = 0;
                    } else if (worldX > layerAttributes[layerIndex][5] - viewW) {
                        screenX -= worldX - (layerAttributes[layerIndex][5] - viewW);
                        camX = layerAttributes[layerIndex][5] - viewW;
                    } else {
                        camX = worldX;
                    }
                } else {
                    // With any of those flags the camera wraps, made non-negative by adding the
                    // cache width before the modulo below.
                    camX = worldX;
                    while (camX < 0) {
                        camX += layerAttributes[layerIndex][7];
                    }
                }
                if (!hasFlag(layerIndex, 290)) {
                    if (worldY < 0) {
                        screenY -= worldY;
                        camY = 0;
                    } else if (worldY > layerAttributes[layerIndex][6] - viewH) {
                        screenY -= worldY - (layerAttributes[layerIndex][6] - viewH);
                        camY = layerAttributes[layerIndex][6] - viewH;
                    } else {
                        camY = worldY;
                    }
                } else {
                    camY = worldY;
                    while (camY < 0) {
                        camY += layerAttributes[layerIndex][8];
                    }
                }
                // Start and end of the view inside the cache image; if an end falls at or before
                // its start the view crosses the image edge and is drawn in two or four pieces,
                // e.g. cache 200 wide, camX 150 and view 100 give x 150 and w 50, so 50 pixels
                // come from x 150 and the next 50 from x 0 at screenX + 50.
                int x = camX % layerAttributes[layerIndex][7];
                int y = camY % layerAttributes[layerIndex][8];
                int w = (camX + viewW) % layerAttributes[layerIndex][7];
                int h = (camY + viewH) % layerAttributes[layerIndex][8];
                // drawClipped narrows the clip with setClip, so the caller's clip is restored
                // before each piece and once more at the end.
                GameCanvas.restoreClip(window, clipX, clipY, clipW, clipH);
                if (w > x) {
                    if (h > y) {
                        drawClipped(window, layerIndex, x, y, viewW, viewH, screenX, screenY, clipX, clipY, clipW, clipH);
                    } else {
                        drawClipped(window, layerIndex, x, y, viewW, viewH - h, screenX, screenY, clipX, clipY, clipW, clipH);
                        GameCanvas.restoreClip(window, clipX, clipY, clipW, clipH);
                        drawClipped(window, layerIndex, x, 0, viewW, h, screenX, viewH - h + screenY, clipX, clipY, clipW, clipH);
                    }
                } else if (h > y) {
                    drawClipped(window, layerIndex, x, y, viewW - w, viewH, screenX, screenY, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(window, clipX, clipY, clipW, clipH);
                    drawClipped(window, layerIndex, 0, y, w, viewH, viewW - w + screenX, screenY, clipX, clipY, clipW, clipH);
                } else {
                    drawClipped(window, layerIndex, x, y, viewW - w, viewH - h, screenX, screenY, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(window, clipX, clipY, clipW, clipH);
                    drawClipped(window, layerIndex, x, 0, viewW - w, h, screenX, viewH - h + screenY, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(window, clipX, clipY, clipW, clipH);
                    drawClipped(window, layerIndex, 0, y, w, viewH - h, viewW - w + screenX, screenY, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(window, clipX, clipY, clipW, clipH);
                    drawClipped(window, layerIndex, 0, 0, w, h, viewW - w + screenX, viewH - h + screenY, clipX, clipY, clipW, clipH);
                }
                GameCanvas.restoreClip(window, clipX, clipY, clipW, clipH);
            }
        } else if (window != null) {
            // Tile-integer-floor-divided scroll position
            int tx0;
            int ty0;
            int drawCol;
            int drawRow;
            int x = worldX;
            int y = worldY;
            if (x < 0) {
                x -= tileSize[2];
            }
            if (y < 0) {
                y -= tileSize[5];
            }
            tx0 = x / tileSize[2];
            ty0 = y / tileSize[5];
            // Columns needed to cover the view, rounded up, e.g. a 245-pixel view with 10-pixel
            // tiles needs 25; drawTiles draws one more than it is given, which covers the partly
            // shown tile when the view is scrolled.
            drawCol = viewW / tileSize[2];
            if (tileSize[2] * drawCol < viewW) {
                drawCol++;
            }
            drawRow = viewH / tileSize[5];
            if (tileSize[5] * drawRow < viewH) {
                drawRow++;
            }
            // Pixel offset of the first tile, e.g. worldX 37 with 10-pixel tiles gives tile 3 at
            // 30 - 37 = -7, seven pixels left of screenX.
            drawTiles(window, layerIndex, tx0, ty0, drawCol, drawRow, (tx0 * tileSize[2]) - worldX + screenX, (ty0 * tileSize[5]) - worldY + screenY);
        }
    }

    /**
     * Draws part of the layer's cached image, if the target rectangle overlaps the clip rectangle.
     */
    private static void drawClipped(Graphics gfx, int layer, int cx, int cy, int w, int h, int dx, int dy, int clipX, int clipY, int clipW, int clipH) {
        // Cull if the target rectangle doesn't overlap the clip region
        if (dx > clipX + clipW || dy > clipY + clipH || dx + w < clipX || dy + h < clipY) {
            return;
        }
        // Set target clip, then draw the image offset to show only the desired cell
        GameCanvas.setClip(gfx, dx, dy, w, h);
        GameCanvas.drawImage(gfx, layerImages[layer][0], dx - cx, dy - cy);
    }

    /**
     * Renders a rectangular grid of tiles from the layer onto the target graphics.
     */
    private static void drawTiles(Graphics gfx, int layer, int startCol, int startRow, int cols, int rows, int pixelX, int pixelY) {
        // Snapshot layer attributes and compute areas
        boolean wrapping = hasFlag(layer, 4);
        boolean repeatCols = hasFlag(layer, 1);
        boolean repeatRows = hasFlag(layer, 2);
        int mapWidth = layerAttributes[layer][2];
        int mapHeight = layerAttributes[layer][3];
        int tileW = tileSize[2];
        int tileH = tileSize[5];
        int totalTiles = mapWidth * mapHeight;

        // On the cached image, tile positions become offsets wrapped into its size, e.g. column 23
        // with 10-pixel tiles in a 200-pixel cache starts at 230 % 200 = 30, and column -1 at -10
        // + 200 = 190.
        if (wrapping) {
            pixelX += ((startCol * tileSize[2]) % layerAttributes[layer][7]);
            pixelY += ((startRow * tileSize[5]) % layerAttributes[layer][8]);
            if (pixelX < 0) {
                pixelX += layerAttributes[layer][7];
            }
            if (pixelY < 0) {
                pixelY += layerAttributes[layer][8];
            }
        }

        // Horizontal repeat or clipping
        if (repeatCols) {
            while (startCol < 0) {
                startCol += mapWidth;
            }
            while (startCol >= mapWidth) {
                startCol -= mapWidth;
            }
        } else if (!hasFlag(layer, 16)) {
            if (startCol < 0) {
                pixelX -= startCol * tileW;
                cols += startCol;
                startCol = 0;
                if (wrapping && pixelX >= layerAttributes[layer][7]) {
                    pixelX = 0;
                }
            }
            // cols counts columns after the first, so the last column startCol + cols must stay
            // below mapWidth, e.g. width 40, start 30 and cols 24 shrink to 9 for columns 30 to
            // 39.
            if (startCol + cols >= mapWidth) {
                cols = (mapWidth - startCol) - 1;
            }
            if (cols < 0) {
                return;
            }
        }

        // Vertical repeat or clipping
        if (repeatRows) {
            while (startRow < 0) {
                startRow += mapHeight;
            }
            while (startRow >= mapHeight) {
                startRow -= mapHeight;
            }
        } else if (!hasFlag(layer, 32)) {
            if (startRow < 0) {
                pixelY -= startRow * tileH;
                rows += startRow;
                startRow = 0;
                if (wrapping && pixelY >= layerAttributes[layer][8]) {
                    pixelY = 0;
                }
            }
            if (startRow + rows >= mapHeight) {
                rows = (mapHeight - startRow) - 1;
            }
            if (rows < 0) {
                return;
            }
        }

        int renderY = pixelY;
        // Render tile grid
        while (rows-- >= 0) {
            int renderX = pixelX;
            int cursorColumn = startCol;
            int remainingCols = cols;
            while (remainingCols-- >= 0) {
                // Tiles are stored row by row, so index is column plus row times map width.
                int tileIndex = cursorColumn + (startRow * mapWidth);
                // Indices at or beyond width times height are skipped rather than read.
                if (tileIndex < totalTiles) {
                    int tileId = readTileByte(layer, 0, tileIndex);

                    // Skip empty tiles (0xFF)
                    if (tileId != 255) {
                        // The flip and rotation array is optional; without it every tile uses mask
                        // 0.
                        int flipAndRotateMask = layerTileData[layer][1] == null ? 0 : readTileByte(layer, 1, tileIndex);
                        // Any percentScale other than 100 wraps each tile in a scale effect that
                        // is ended after the tile is drawn.
                        if (percentScale != 100) {
                            GameCanvas.beginEffect();
                            GameCanvas.setEffect(1, percentScale);
                            GameCanvas.setEffect(5, 1);
                        }
                        // Draw mode 0 lets the renderer place the tile by its cell size; other
                        // modes pass an anchor adjusted for the transform.
                        if (layerRenderers[layer].getDrawMode() == 0) {
                            layerRenderers[layer].drawCell(gfx, tileId, renderX, renderY, flipAndRotateMask, tileSize[2], tileSize[5]);
                        } else {
                            int rotOffsetX = renderX;
                            int rotOffsetY = renderY;
                            // Bit 1 shifts the anchor right by the tile width, bit 2 down by the
                            // tile height, and bit 4 moves it by the tile height, left when bit 1
                            // is set, e.g. mask 5 on a 10 by 10 tile at x 0 ends back at x 0.
                            if ((flipAndRotateMask & 1) != 0) {
                                rotOffsetX += tileW;
                            }
                            if ((flipAndRotateMask & 2) != 0) {
                                rotOffsetY += tileH;
                            }
                            if ((flipAndRotateMask & 4) != 0) {
                                if ((flipAndRotateMask & 1) != 0) {
                                    rotOffsetX -= tileH;
                                } else {
                                    rotOffsetX += tileH;
                                }
                            }
                            layerRenderers[layer].drawTransformed(gfx, tileId, rotOffsetX, rotOffsetY, flipAndRotateMask);
                        }
                        if (percentScale != 100) {
                            GameCanvas.setEffect(5, 0);
                            GameCanvas.endEffect();
                        }
                    }
                }
                renderX += tileW;
                cursorColumn++;
                // Reaching the map's right edge ends the row unless columns repeat, in which case
                // drawing continues from column 0.
                if (cursorColumn >= mapWidth) {
                    if (!repeatCols) {
                        break;
                    }
                    cursorColumn = 0;
                }
                // In the cache image drawing wraps to x 0 at its width, matching the wrap-around
                // blit in drawLayers.
                if (wrapping && renderX >= layerAttributes[layer][7]) {
                    renderX = 0;
                }
            }
            renderY += tileH;
            startRow++;
            // Past the last map row drawing stops unless rows repeat; the next check wraps y
            // inside the cache image.
            if (startRow >= mapHeight) {
                if (!repeatRows) {
                    return;
                }
                startRow = 0;
            }
            if (wrapping && renderY >= layerAttributes[layer][8]) {
                renderY = 0;
            }
        }
    }

    /**
     * Sets the world position for the given layer, handling clamping and Y-axis flipping.
     */
    static final void setLayerPosition(int layer, int x, int y) {
        layerAttributes[layer][13] = x;
        // Flag 8 stores Y mirrored from the map bottom, e.g. a 300-pixel map, 120-pixel view and y
        // 30 store 150; getScrollY undoes it.
        layerAttributes[layer][14] = hasFlag(layer, 8) ? (layerAttributes[layer][6] - tileSize[1]) - y : y;

        // Flags 16 and 32 clamp the position so the default view stays inside the map, e.g. a
        // 400-pixel map and 240-pixel view turn x 170 into 159.
        if (hasFlag(layer, 16)) {
            if (layerAttributes[layer][13] < 0) {
                layerAttributes[layer][13] = 0;
            } else if (layerAttributes[layer][13] + tileSize[0] >= layerAttributes[layer][5]) {
                layerAttributes[layer][13] = (layerAttributes[layer][5] - tileSize[0]) - 1;
            }
        }
        if (hasFlag(layer, 32)) {
            if (layerAttributes[layer][14] < 0) {
                layerAttributes[layer][14] = 0;
                return;
            } else if (layerAttributes[layer][14] + tileSize[1] >= layerAttributes[layer][6]) {
                layerAttributes[layer][14] = (layerAttributes[layer][6] - tileSize[1]) - 1;
            }
        }
    }

    /**
     * Returns the Y scroll position, mirrored if flag 8 is set.
     */
    static final int getScrollY(int layer) {
        // Applies the same mirror as setLayerPosition, so it returns the y that was set unless
        // clamping changed it.
        return hasFlag(layer, 8) ? (layerAttributes[layer][6] - tileSize[1]) - layerAttributes[layer][14] : layerAttributes[layer][14];
    }

    private static int readTileByte(int layer, int mapType, int idx) {
        // Masking yields 0 to 255, so the empty-tile marker 0xFF reads as 255.
        return layerTileData[layer][mapType][idx] & 255;
    }
}
