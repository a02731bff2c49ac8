/*
 * Runs a side-scrolling platform game on a MIDP canvas that has its own game thread. run loads
 * texts, fonts and settings, then loops: loadLevel builds the level and spawns actors, a
 * wait-for-key loop shows the loading screen, and an inner loop hands keys recorded by keyPressed
 * to processKey, checks for the level end and calls updateFrame about every 88 ms to move actors,
 * shots, explosions and the camera before repainting. Game state lives in field-major tables such
 * as actors[field][slot], shots, explosions, tiles and parts, which both the game thread and paint
 * read. selectActorType copies the current type's frame ranges into shared fields, so code must
 * call it for an actor before reading those ranges. paint chooses the loading screen, the menu or
 * the scene from flags that the game thread sets.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    int screenHeight;
    int halfHeight;
    int menuKey;
    int screenWidth;
    int halfWidth;
    /**
     * Start of the object records in a level record, after the 9 header bytes: columns, rows,
     * tile-set bits and two RGB colours.
     */
    int levelDataOffset;
    /**
     * Text table filled by run: row 1 holds loading-screen titles (title 5 is used while exiting
     * or under the Menu), row 2 the pause-menu labels, whose last two entries are the sound-off
     * and talk-off labels, and row 11 the two footer strings.
     */
    static String[][] texts;
    /**
     * Talk resource wrapped to the screen width; talkTopics give ranges of indexes into it.
     */
    String[] talkLines;
    int maxExplosions;
    Image arrowImage;
    Image lookArrowImage;
    int actorDrawCounter;
    int levelCounter;
    /**
     * The bottom and top colours come from the level header, and the background uses their
     * average.
     */
    int bottomBlue;
    /**
     * When set, images, level data and block data stay loaded across levels instead of being
     * released.
     */
    static boolean keepResources;
    int topBlue;
    boolean outlinePlusOnly;
    /**
     * Outlines pause-menu labels on the first draw only; outlinePlusOnly limits the outline to the
     * four side neighbours.
     */
    boolean outlineMenuText;
    boolean blinkFast;
    /**
     * Animation frames built by loadFrames: each is a run of (x, y, part number) byte triples, or
     * null when empty.
     */
    byte[][] frames;
    /**
     * Tile table tiles[field][tile] from loadTiles: 0 and 1 source x and y (or two tile ids for a
     * compound tile), 2 and 3 size, 4 and 5 draw offset, 6 ground height, 7 animation alternate, 8
     * kind, 9 slope factor or replacement tile, 10 image index.
     */
    short[][] tiles;
    /**
     * Half tile sizes, width in row 0 and height in row 1.
     */
    byte[][] tileHalfSizes;
    /**
     * Set while drawActorAt has met a chain start part in the current frame.
     */
    boolean chainActive;
    boolean running;
    int climbFrameCount;
    int climbFrameStart;
    int menuItemCount;
    long blinkFastTime;
    int menuSelection;
    boolean menuOpen;
    boolean menuFirstDraw;
    /**
     * Cleared when the loading icon cannot be loaded or drawing the loading screen fails; while
     * set, the bar spans the full width and repaints in steps of the icon width.
     */
    static boolean showLoadingIcon = true;
    /**
     * Part table parts[part][field] from loadParts, null for unused parts: 0 and 1 source x and y,
     * 2 and 3 size, 4 and 5 offset, 6 image index (128 and up for layer images), 7 flags (1 hit
     * box, 2 chain start, 4 and 8 chain fill, 0x10 launched shot).
     */
    short[][] parts;
    int menuWidth;
    int initialMenuWidth;
    /**
     * Damage of an enemy shot; twice this value is one HUD heart and the health gained from a
     * type-14 pickup.
     */
    int baseDamage;
    /**
     * Graphics mode chosen in the pause menu, 0..maxGraphicsMode; mode 0 makes tiles opaque from
     * the next load on.
     */
    static byte graphicsMode;
    static byte maxGraphicsMode;
    int scrollExtraSteps;
    /**
     * When false, updateFrame lets the view go below maxViewY.
     */
    boolean clampViewY;
    /**
     * Created on the first drawLevelEnd call and reset to null by loadLevel; its presence marks
     * the end screen as set up.
     */
    Image endMarker;
    boolean exiting;
    boolean levelEnded = false;
    boolean curtainClosed = false;
    /**
     * Set 777 ms after the curtain closes; from then on the continue arrow shows and keys can
     * leave the level end.
     */
    boolean endShown = false;
    boolean firstEndFrame;
    /**
     * Height of each black end band, grown by 16 pixels per frame.
     */
    int curtainHeight;
    int bgBlue;
    int bgGreen;
    int bgRed;
    BitmapFont textFont;
    boolean gameCompleted;
    int viewHeight;
    boolean playing;
    int bottomGreen;
    /**
     * freeMove lets keys 2 and 8 move the player vertically and keeps gravity off slot 0;
     * invincible stops all damage to the player.
     */
    static boolean freeMove;
    static boolean invincible;
    boolean onSlope;
    int topGreen;
    int talkHeight;
    /**
     * Draws tiles over the level background colour instead of with transparency; loadLevel sets it
     * from graphicsMode on each load.
     */
    static boolean opaqueTiles;
    Image promptImage;
    int airFrameCount;
    int airFrameStart;
    /**
     * Classifies the recorded key for run; commands are handled even when not playing.
     */
    boolean commandKey;
    boolean moveKey;
    int hurtFrameStart;
    /**
     * Last key after keyPressed has mapped it to a numeric key; 0 means none.
     */
    int keyCode;
    int dieFrameCount;
    int burstFrameCount;
    int dieFrameStart;
    int burstFrameStart;
    /**
     * Triples per frame record, so each record is 24 bytes.
     */
    int partsPerFrame;
    /**
     * keyHandled is false from keyPressed until handleKey runs; keyReleasedPending holds a release
     * that arrived in between.
     */
    boolean keyHandled;
    boolean keyReleasedPending;
    int layerImageCount;
    /**
     * Counts of object records and block records in a level record, and of tiles once loadTiles
     * has run.
     */
    int objectCount;
    int blockCount;
    int tileCount;
    /**
     * Id of the music track; sound ids below it are effects.
     */
    static int musicSoundId;
    /**
     * Loading steps done, against loadTotal expected; the bar fill is their ratio.
     */
    int loadProgress;
    String[] descriptionLines;
    /**
     * Cycles 0..3, advanced every 128 ms; bit 1 also blinks the prompt.
     */
    byte loadingIconFrame;
    static int spareValue;
    /**
     * Added to the attract level's fixed bottom view position.
     */
    static int viewOffsetY;
    /**
     * Highest level number; winning beyond it completes the game.
     */
    static int lastLevel;
    String[] levelNames;
    /**
     * Level number whose data is loaded; it is -1 until the first load, so that load counts as
     * new.
     */
    int loadedLevel;
    Image loadingIcon;
    int loadTotal;
    int promptX;
    int promptY;
    int textMargin;
    /**
     * Tile ids per cell, [column][row], held as signed bytes; readers add 256 to negatives.
     */
    byte[][] tileMap;
    /**
     * Explosion table explosions[field][slot]: 0 base part (0 when free), 1 and 2 world position,
     * 5 frame, 6 frame count, 7 tick counter, 8 ticks per frame, 9 runs left.
     */
    int[][] explosions;
    /**
     * Current 699-byte level record; checkObjectImages may rewrite object types in it before
     * spawning.
     */
    byte[] levelData;
    /**
     * Actor table indexed [field][slot], 25 fields by maxActors+1 slots: 0 type (0 empty, negative
     * for a finished dead player), 1 and 2 x and y, 3 jump step, 4 facing (positive means left), 5
     * frame, 6 and 7 x and y speed, 8 and 9 last x and y, 10 and 11 width and height, 12 health,
     * 13 speed, 14 climb speed, 15 sub-tick counter, 17 shot slot, 18 draw counter, 19 grounded,
     * 20 to 22 probed column, row and surface kind, 23 wander value, 24 half width.
     */
    int[][] actors;
    /**
     * Shot table shots[field][slot], 18 fields: 0 part to draw (0 when free), 1 and 2 centre, 3
     * and 4 speed, 5 and 6 size, 7 ended, 8 flags, 9 damage, 10 owner type, 11 and 12 half size,
     * 13 owner slot, 14 ticks since the owner's attack, 15 fixed target plus one, 16 hidden while
     * nonzero.
     */
    int[][] shots;
    /**
     * Entries whose sign updateFlicker sets at random; loadLevel and openMenu reset it to null.
     */
    int[][] flickerData;
    /**
     * Slot plus one of the map-placed actor covering each cell, 0 for none.
     */
    byte[][] actorMap;
    int[] jumpTable;
    /**
     * Only row 0 is used; entry 1 counts powered shots, raised by 7 per type-15 pickup and spent
     * by fireShot.
     */
    byte[][] powerItems;
    /**
     * True while the Menu owns the screen and the keys; keyPressed then passes keys to it.
     */
    static boolean menuActive;
    Menu menu;
    /**
     * When the Menu cannot continue, openMenu switches back to the attract level.
     */
    static boolean resetOnMenu;
    /**
     * Wrapped lines of the current speech, null when none is shown.
     */
    String[] talkText;
    int walkFrameCount;
    int walkFrameStart;
    /**
     * Actors farther than these distances from the player get no AI or gravity; loadLevel keeps
     * both at least a screen plus 10 pixels.
     */
    int activeRangeX;
    int activeRangeY;
    /**
     * Block templates for the current tile set, read by placeBlock on demand.
     */
    byte[] blockData;
    /**
     * Actor type table actorTypes[field][type - 1] from loadActorTypes: 0 first frame, 1 to 4 size
     * and speeds, 5 health, 7 to 24 frame ranges, 25 spawn x offset, 26 flags.
     */
    byte[][] actorTypes;
    int jumpTableLength;
    private Random random;
    /**
     * Image set of the loading backdrop currently held.
     */
    int loadedImageSet;
    /**
     * Only tiles with an id below this value animate with their alternate.
     */
    int animatedTileLimit;
    /**
     * Row of powerItems that fireShot spends from; handleKey sets it to 1 when the player fires.
     */
    byte shotType;
    static String gameCode;
    int flickerStep;
    /**
     * Tiles are cut into their own images when this and opaqueTiles are both set.
     */
    static boolean prerenderTiles;
    /**
     * When set, a won level keeps its number instead of advancing.
     */
    static boolean holdLevel;
    /**
     * Stays true unless run loads all talk data; while true it hides the talk option and blocks
     * speech.
     */
    static boolean talkUnavailable;
    int flickerIndex;
    int loadedTileSet;
    /**
     * Ordinary actors use the slots below actorLimit; map-placed objects use actorLimit up to
     * maxActors.
     */
    int actorLimit;
    int maxActors;
    /**
     * Per-tile prerendered images, and the layer images that tiles and some parts are cut from.
     */
    Image[] tileImages;
    Image[] layerImages;
    /**
     * Block templates are 8 by 5 cells.
     */
    int blockWidth;
    int blockHeight;
    boolean wasOnLadder;
    boolean moveAllowed;
    /**
     * Start of the attack cooldown that startAttack shares among all actors.
     */
    long lastAttackTime;
    long lastFlickerTime;
    /**
     * Priority of the speech being shown; only a higher priority interrupts it.
     */
    int talkPriority;
    /**
     * Slot whose type selectActorType last loaded; collideWithPlayer restores it.
     */
    int currentActor;
    long heartbeatTime;
    /**
     * Type whose ranges are held in the shared frame fields; selectActorType skips reloading it.
     */
    int loadedActorType;
    long frameTime;
    boolean loadingRepaint;
    /**
     * Part number byte that loadFrames replaces when parts row 246 is unusable.
     */
    byte hiddenPart;
    static int spareCounter;
    static int startLevel;
    /**
     * Pixels that keepPlayerVisible keeps between the player and the side edges.
     */
    int scrollMargin;
    /**
     * Percent chance that updateFlicker makes an entry positive.
     */
    int flickerChance;
    int maxShots;
    int bottomRed;
    boolean reloadOnKey;
    /**
     * While set, each paint redraws the scene; spawnActor drops new actors to the ground only
     * while it is false.
     */
    boolean redrawScene;
    /**
     * Set for one tick at a time by the 160 ms and 155 ms animation clocks.
     */
    boolean animTick;
    /**
     * Makes paint draw only the loading screen during advanceLoading's repaint.
     */
    boolean loadingBarPending;
    int topRed;
    /**
     * Settings not yet saved; openMenu saves them.
     */
    boolean settingsChanged;
    /**
     * The camera pans by keys instead of following the player, and the game pauses meanwhile.
     */
    boolean lookMode;
    /**
     * Direction of the attract-level pan, +1 or -1.
     */
    int autoScrollStep;
    /**
     * Forces the level data to be reread on every load.
     */
    static boolean alwaysReloadLevel;
    /**
     * Collectibles still in the level; a living player cannot win while this is above 0.
     */
    int collectiblesLeft;
    int spareSetting;
    /**
     * Part numbers of the collected icons in the order taken, one entry per collectible counted at
     * load.
     */
    int[] collectedIcons;
    int collectedCount;
    int talkLine;
    int idleFrameCount;
    int idleFrameStart;
    /**
     * Asks the next loading-screen draw to clear the whole screen first.
     */
    boolean clearLoadingScreen;
    long hurtTime;
    /**
     * True until run has loaded its data; paint draws nothing meanwhile.
     */
    static boolean notReady;
    /**
     * Asks paint for one loading-screen draw.
     */
    boolean loadingScreenPending;
    long respawnTime;
    Thread thread;
    /**
     * Talk topics [field][topic]: first line, line count, priority.
     */
    int[][] talkTopics;
    long curtainTime;
    long loadingIconTime;
    long talkTime;
    long randomTalkTime;
    int talkTopic;
    /**
     * Toggles every tick; a protected player is hidden on one of the two phases.
     */
    boolean blinkFrame;
    /**
     * Part images the level's objects need, built by checkObjectImages; null means load them all.
     */
    boolean[] usedPartImages;
    int partOffsetX;
    /**
     * Indexed by a part's image field; entries stay null for images that were not needed or not
     * found.
     */
    Image[] partImages;
    /**
     * Forced frame for all actors in debug mode, -1 when off.
     */
    int debugFrame;
    /**
     * Counter for the map-actor drawing pass; actors stamp it into field 18.
     */
    int drawPass;
    /**
     * Which talk lines have been shown, kept across canvases.
     */
    static boolean[] talkShown;
    /**
     * Time of the last level-end check, or a time ahead of now to delay the next one.
     */
    long endCheckTime;
    int attackFrameCount;
    int strongAttackFrameCount;
    int attackFrameStart;
    int strongAttackFrameStart;
    /**
     * All level records; kept between loads only with keepResources.
     */
    byte[] allLevels;
    boolean blinkShort;
    boolean blinkMedium;
    boolean blinkLong;
    int endAnimFrame;
    int talkWidth;
    /**
     * The loading screen waits for a key before the level starts.
     */
    boolean waitForKey;
    int powerItemSlots;
    int loadingBarWidth;
    int loadingBarFill;
    int loadingBarDrawn;
    boolean levelWon = false;
    long animTickTime;
    long drawTickTime;
    long blinkShortTime;
    long blinkMediumTime;
    long blinkLongTime;
    long endAnimTime;
    /**
     * Pixels the view moves per scroll call.
     */
    int scrollStep;
    int visibleCols;
    int screenCols;
    int mapCols;
    int mapWidth;
    int viewX;
    int lastViewX;
    int maxViewX;
    int descriptionLeft;
    int loadingBarLeft;
    int hudTop;
    int viewTop;
    /**
     * Heartbeat phase -1, 1 or 0, stepped by updateHeartbeat.
     */
    int heartbeatPhase;
    int visibleRows;
    int screenRows;
    int mapRows;
    int mapHeight;
    /**
     * Height of the opening black bands, which shrink after a load.
     */
    int openingHeight;
    int viewY;
    int maxViewY;
    int titleY;
    int descriptionY;
    static boolean spareFlag;
    /**
     * The player ignores damage until 2300 ms after hurtTime.
     */
    boolean hurtProtected;

    static {
        keepResources = false;
        alwaysReloadLevel = false;
        talkUnavailable = true;
        resetOnMenu = true;
        spareFlag = true;
        maxGraphicsMode = 0;
        // Both start from maxGraphicsMode 0: opaqueTiles starts true, and prerenderTiles starts
        // true because alwaysReloadLevel is false.
        graphicsMode = maxGraphicsMode;
        opaqueTiles = graphicsMode < 1;
        prerenderTiles = !alwaysReloadLevel;
        holdLevel = true;
        spareValue = 32;
        gameCode = "DM";
        musicSoundId = 12;
        freeMove = false;
        invincible = false;
        spareCounter = 0;
        lastLevel = 4;
        menuActive = false;
        notReady = true;
        viewOffsetY = 0;
    }

    /**
     * Sets the defaults that later loads overwrite; the thread created at the end is only started
     * by start().
     */
    public GameCanvas() {
        gameCompleted = false;
        exiting = false;
        mapCols = 10;
        mapRows = 10;
        mapWidth = 0;
        mapHeight = 0;
        menuOpen = false;
        outlineMenuText = false;
        outlinePlusOnly = true;
        lookMode = false;
        viewTop = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        // Cells are 10 pixels square; a 176-pixel width gives 17 whole columns, and one extra
        // visible column covers the partly shown cell when scrolled.
        screenCols = screenWidth / 10;
        screenRows = viewHeight / 10;
        visibleCols = screenCols + 1;
        visibleRows = screenRows + 1;
        viewX = 0;
        viewY = 0;
        maxViewX = mapWidth;
        maxViewY = mapHeight;
        bgRed = 0;
        bgGreen = 100;
        bgBlue = 255;
        actorLimit = 30;
        maxActors = 50;
        maxShots = 15;
        random = new Random();
        promptX = halfWidth;
        promptY = halfHeight;
        loadedImageSet = 0;
        loadTotal = 1000;
        loadingBarLeft = 0;
        // With loadingBarLeft at 0 the bar spans the whole width; prepareLoadingScreen recomputes
        // both values.
        loadingBarWidth = screenWidth - 2 * loadingBarLeft;
        loadingBarFill = 0;
        loadingBarDrawn = 0;
        loadProgress = 0;
        clearLoadingScreen = true;
        loadingIcon = null;
        titleY = halfHeight;
        textMargin = 3;
        descriptionLeft = textMargin;
        descriptionY = halfHeight + 10;
        hiddenPart = -10;
        partsPerFrame = 8;
        animatedTileLimit = 128;
        // This gives 165 entries until loadTiles replaces tileCount with the real count from its
        // data.
        tileCount = animatedTileLimit + 5 + 32;
        layerImageCount = 10;
        blinkFrame = false;
        debugFrame = -1;
        chainActive = false;
        partOffsetX = 0;
        actorDrawCounter = 0;
        heartbeatPhase = 0;
        blinkFast = false;
        blinkFastTime = 0L;
        blinkShort = false;
        blinkShortTime = 0L;
        blinkMedium = false;
        blinkMediumTime = 0L;
        blinkLong = false;
        blinkLongTime = 0L;
        endAnimTime = 0L;
        flickerStep = -15;
        baseDamage = 17;
        hudTop = 0;
        menuSelection = 0;
        menuItemCount = 7;
        menuWidth = 0;
        initialMenuWidth = 0;
        menuFirstDraw = true;
        curtainTime = 0L;
        curtainHeight = 0;
        firstEndFrame = true;
        loadingScreenPending = false;
        loadingBarPending = false;
        redrawScene = false;
        loadingRepaint = false;
        spareSetting = 52;
        lastViewX = 0;
        autoScrollStep = 1;
        clampViewY = true;
        wasOnLadder = false;
        frameTime = 0L;
        endCheckTime = 0L;
        playing = false;
        running = false;
        waitForKey = false;
        loadedTileSet = -1;
        loadedLevel = -1;
        collectiblesLeft = 0;
        levelCounter = 0;
        blockWidth = 8;
        blockHeight = 5;
        blockCount = 200;
        levelDataOffset = 9;
        objectCount = 30;
        topRed = 0;
        topGreen = 255;
        topBlue = 0;
        bottomRed = 255;
        bottomGreen = 0;
        bottomBlue = 0;
        shotType = 0;
        powerItemSlots = 2;
        // Row 0 entry 1 counts powered shots; loadLevel rebuilds the array empty on every load.
        powerItems = new byte[1][powerItemSlots + 1];
        onSlope = false;
        idleFrameStart = 0;
        idleFrameCount = 0;
        walkFrameStart = 1;
        walkFrameCount = 4;
        airFrameStart = 5;
        airFrameCount = 7;
        climbFrameStart = 6;
        climbFrameCount = 4;
        attackFrameStart = 12;
        attackFrameCount = 4;
        strongAttackFrameStart = 12;
        strongAttackFrameCount = 4;
        dieFrameStart = 17;
        dieFrameCount = 4;
        burstFrameStart = 21;
        burstFrameCount = 2;
        loadedActorType = 0;
        hurtFrameStart = 34;
        activeRangeX = 277;
        activeRangeY = 277;
        lastAttackTime = 0L;
        hurtTime = 0L;
        hurtProtected = false;
        collectedCount = 0;
        moveAllowed = true;
        scrollMargin = 10;
        scrollStep = 2;
        // Extra horizontal catch-up steps for followPlayer: a 176-pixel screen gives 176 / 2 / 20
        // = 4.
        scrollExtraSteps = screenWidth / 2 / 20;
        menuKey = KEY_POUND;
        moveKey = false;
        commandKey = false;
        keyCode = 0;
        keyHandled = true;
        keyReleasedPending = false;
        reloadOnKey = false;
        settingsChanged = true;
        maxExplosions = 22;
        // Defaults only; showTalk sets the speech box size from the portrait part.
        talkWidth = screenWidth * 2 / 3;
        talkHeight = screenHeight * 2 / 3;
        talkLine = 0;
        talkPriority = 0;
        talkTime = 0L;
        notReady = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        // Menu lays out its own screens from these shared sizes.
        Menu.screenWidth = screenWidth;
        Menu.screenHeight = screenHeight;
        thread = new Thread(this);
    }

    /**
     * One game tick. When active it moves actors, talk and the camera; in every case it clamps the
     * view, repaints synchronously and advances the timers, and when active it also steps the
     * animations, shots and explosions, then sleeps out the rest of an 88 ms frame.
     */
    private void updateFrame() {
        long startTime = System.currentTimeMillis();
        try {
            // Lowers tile 57's vertical draw offset by 2 per tick until it is zero or below; the
            // catch covers a tiles table that is not loaded yet.
            if (tiles[5][57] > 0) {
                tiles[5][57] -= 2;
            }
        } catch (Exception e1) {}
        // The world advances while playing, and also behind the menu on the attract level (level
        // below 1).
        boolean active = playing && (!menuActive || GameData.level < 1);
        if (active) {
            updateFlicker();
            updateActors();
            randomTalk();
            // The camera follows after updateActors so it uses this tick's positions, and
            // keepPlayerVisible runs last to force the player inside the margins.
            followPlayer();
            keepPlayerVisible();
            // Reloads the player's frame ranges, because the actor updates above left another
            // type's ranges in the shared fields.
            selectActorType(0);
            checkTouching(0);
            try {
                boolean ladder;
                if ((ladder = onLadder(0)) != wasOnLadder) {
                    // (x + 5) / 10 * 10 rounds to the nearest cell: 23 gives 20 and 26 gives 30.
                    if (ladder) {
                        // snap to the ladder column
                        actors[1][0] = (actors[1][0] + 5) / 10 * 10;
                    }
                    wasOnLadder = ladder;
                }
                // With no key held and the player grounded on surface kind 500 (set by probeGround
                // for kind-3 slopes and kind-4 tiles), the player is carried one speed step in the
                // facing direction; if that moves nothing and no attack is running, the frame
                // drops to idle.
                if (isGrounded(0) && actors[22][0] == 500 && keyCode == 0) {
                    selectActorType(0);
                    int oldX = actors[1][0];
                    if (actors[4][0] > 0) {
                        moveLeft(0);
                    } else {
                        moveRight(0);
                    }
                    if (actors[1][0] == oldX && actors[5][0] < attackFrameStart) {
                        actors[5][0] = idleFrameStart;
                    }
                }
            } catch (Exception e1) {}
            if (talkText != null) {
                // A talk page stays up longer when more lines remain: 5510 ms normally, 4510 ms
                // with fewer than three lines left and 3310 ms with only one.
                long delay = 5510L;
                if (talkText.length - talkLine < 3) {
                    delay = 4510L;
                }
                if (talkText.length - talkLine < 2) {
                    delay = 3310L;
                }
                if (startTime - talkTime > delay) {
                    talkTime = startTime;
                    nextTalkPage();
                }
            }
        }
        // On the attract level, while slot 0 is not type 1, the camera pans on its own from the
        // last clamped x and stays at the bottom plus viewOffsetY.
        if (GameData.level < 1 && actors[0][0] != 1) {
            viewX = lastViewX;
            viewX += autoScrollStep;
            viewY = maxViewY + viewOffsetY;
        }
        // Hitting either edge reverses the attract-level pan, so it sweeps back and forth between
        // 0 and maxViewX.
        if (viewX < 0) {
            viewX = 0;
            autoScrollStep = 1;
        }
        if (viewX > maxViewX) {
            viewX = maxViewX;
            autoScrollStep = -1;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        // With clampViewY false the view may go below the map bottom; loadLevel sets it back to
        // true.
        if (clampViewY && viewY > maxViewY) {
            viewY = maxViewY;
        }
        // Kept after clamping, so the attract-level pan continues from a valid x.
        lastViewX = viewX;
        // serviceRepaints makes paint finish before the tick goes on, so painting and game logic
        // do not overlap at this point.
        repaint();
        serviceRepaints();
        toggleBlinkFast();
        toggleBlinkShort();
        toggleBlinkMedium();
        toggleBlinkLong();
        updateHeartbeat();
        if (levelEnded) {
            advanceEndAnimation();
        }
        blinkFrame = !blinkFrame;
        // Attack, hurt and death frames step for every ordinary slot; the catch stops the loop at
        // the first slot that fails.
        if (active) {
            try {
                for (int i = 0; i < actorLimit; i++) {
                    updateActionAnimation(i);
                }
            } catch (Exception e1) {}
            updateShots();
            updateExplosions();
        }
        long elapsed = System.currentTimeMillis() - startTime;
        frameTime = elapsed;
        // A tick that took 30 ms sleeps 58 ms; one that took 88 ms or more goes on at once without
        // sleeping.
        long frameLength = 88L;
        if (elapsed < frameLength) {
            try {
                Thread.sleep(frameLength - elapsed);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Advances each live explosion by one tick. Every explosions[8] ticks its frame goes up;
     * halfway through the frames explodeAt deals area damage at its centre, and after the last
     * frame one run is used up, which frees the slot at zero. With the values set by addExplosion
     * (4 frames, 2 ticks each, 1 run) the damage comes on the 4th tick and the slot frees on the
     * 8th.
     */
    private final void updateExplosions() {
        if (explosions == null) {
            return;
        }
        for (int i = 0; i < maxExplosions; i++) {
            if (explosions[0][i] > 0) {
                explosions[7][i]++;
                if (explosions[7][i] >= explosions[8][i]) {
                    explosions[7][i] = 0;
                    explosions[5][i]++;
                    // With 4 frames the halfway frame is 4 >> 1 = 2; the shot index -1 tells
                    // damageActor there is no shot to move or end.
                    if (explosions[5][i] == explosions[6][i] >> 1) {
                        explodeAt(-1, explosions[1][i], explosions[2][i]);
                    }
                    if (explosions[5][i] >= explosions[6][i]) {
                        explosions[5][i] = 0;
                        explosions[3][i] = 0;
                        explosions[4][i] = 0;
                        explosions[9][i]--;
                        if (explosions[9][i] <= 0) {
                            explosions[0][i] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a byte as 0..255: -1 gives 255 and 100 stays 100.
     */
    private static int unsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Scrolls horizontally by scrollStep until the player sits at a target a quarter screen in
     * from the side behind it, leaving more room ahead. On a 176-pixel screen the target is 44
     * when facing right and 176 - 44 - 10 = 122 when facing left, the 10 being the actor cell
     * width.
     */
    private final void followPlayer() {
        int tolerance = scrollStep + 1;
        int targetX = screenWidth >> 2;
        if (actors[4][0] > 0) {
            targetX = screenWidth - targetX - 10;
        }
        int screenX = actors[1][0] - viewX;
        // Caps the catch-up per tick: speed 2 with scrollStep 2 and 4 extra steps allows 2 / 2 + 1
        // + 4 = 6 steps, or 12 pixels, and the loop stops within scrollStep + 1 pixels of the
        // target so the view does not jitter.
        int maxSteps = actors[13][0] / scrollStep + 1 + scrollExtraSteps;
        int steps = 0;
        for (; Math.abs(screenX - targetX) > tolerance && steps < maxSteps; screenX = actors[1][0] - viewX, steps++) {
            if (screenX < targetX) {
                scrollLeft();
            } else {
                scrollRight();
            }
        }
        // Vertically the player sits a quarter view above the bottom. While '8' is held,
        // it sits a quarter view below the top instead. At most two steps per tick.
        int margin = viewHeight >> 2;
        int targetY = viewHeight - margin - 10;
        if (keyCode == KEY_NUM8) {
            targetY = margin;
        }
        int screenY = actors[2][0] - viewY;
        int stepsY = 0;
        for (; Math.abs(screenY - targetY) > tolerance && stepsY < 2; screenY = actors[2][0] - viewY, stepsY++) {
            if (screenY < targetY) {
                scrollUp();
            } else {
                scrollDown();
            }
        }
    }

    /**
     * probeGround reports surface kind 6000 when the actor's own cell tile is kind 1 and either
     * the tile above is also kind 1 or the actor is in the lower half of the cell.
     */
    private final boolean onLadder(int actor) {
        if (actors[22][actor] == 6000) {
            return true;
        }
        return false;
    }

    /**
     * Draws the in-game pause box centred in the view: the option rows, a footer with one string
     * at its left and one at its right, and a highlight on the selected row. Hidden options
     * (graphics mode when maxGraphicsMode is 0, talk when unavailable) take no row, which matches
     * the skipping in handleMenuKey.
     */
    private final void drawPauseMenu(Graphics graphics) {
        // Speech is dropped so it is not drawn over the menu.
        talkText = null;
        int optionCount = texts[2].length;
        // The widest label is measured once; menuWidth then keeps that value.
        if (menuWidth <= 0) {
            for (int i = 0; i < optionCount; i++) {
                int width;
                if ((width = Menu.font.stringWidth(texts[2][i])) > menuWidth) {
                    menuWidth = width;
                }
            }
        }
        if (initialMenuWidth == 0) {
            initialMenuWidth = menuWidth;
        }
        int footerWidth;
        // The footer needs both strings plus two spaces of gap, so it can widen the box.
        if ((footerWidth = Menu.font.stringWidth(new StringBuffer().append(texts[11][0]).append(texts[11][1]).append("  ").toString())) > menuWidth) {
            menuWidth = footerWidth;
        }
        int lineHeight = Menu.font.getHeight() + 2;
        // Seven options minus each hidden one; with both hidden the box holds 5 rows.
        int visibleItems = menuItemCount;
        if (maxGraphicsMode < 1) {
            visibleItems--;
        }
        if (talkUnavailable) {
            visibleItems--;
        }
        int itemsHeight = lineHeight * visibleItems;
        int boxWidth = menuWidth;
        int boxX = (screenWidth - boxWidth) / 2;
        if (itemsHeight >= viewHeight) {
            itemsHeight = (lineHeight = Menu.font.getHeight() + 2) * visibleItems;
        }
        int footerHeight = Menu.font.getHeight() + 2;
        int footerTop = itemsHeight;
        int boxHeight = itemsHeight + footerHeight;
        // The box is centred vertically in the view: 5 rows of 12 pixels plus a 12-pixel footer
        // make 72, so in a 208-pixel view the first row starts 68 pixels down.
        int y = viewTop + (viewHeight - boxHeight) / 2;
        graphics.setFont(Menu.menuFont);
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        int color = graphics.getColor();
        graphics.setColor(8, 54, 0);
        // The frame has 7 pixels of padding on every side, with a black outline one pixel outside
        // it.
        graphics.fillRect(boxX - 7, y - 7, boxWidth + 7 + 7, boxHeight + 7 + 7);
        graphics.setColor(29, 193, 0);
        int footerY = y + footerTop + 7 - 1;
        graphics.drawRect(boxX - 7, y - 7, boxWidth + 7 + 7 - 1, boxHeight + 7 + 7 - 1);
        if (footerHeight > 0) {
            graphics.drawRect(boxX - 7, footerY, boxWidth + 7 + 7 - 1, footerHeight);
        }
        graphics.setColor(0);
        graphics.drawRect(boxX - 7 - 1, y - 7 - 1, boxWidth + 7 + 7 - 1 + 2, boxHeight + 7 + 7 - 1 + 2);
        graphics.setColor(Menu.textColor);
        if (footerHeight > 0) {
            footerY += 2;
            Menu.font.drawString(graphics, texts[11][0], boxX - 7 + 3, footerY, Graphics.TOP | Graphics.LEFT);
            Menu.font.drawString(graphics, texts[11][1], boxX - 7 + boxWidth + 7 + 7 - 3 - Menu.font.stringWidth(texts[11][1]), footerY, Graphics.TOP | Graphics.LEFT);
        }
        int inset = 2;
        // The highlight inset alternates between 2 and 4 pixels with blinkFast, so the bar pulses.
        if (blinkFast) {
            inset += 2;
        }
        for (int i = 0; i < menuItemCount; i++) {
            // The loop runs over all seven indexes so each row keeps its option number, which
            // menuSelection and handleMenuKey use.
            if ((i != 3 || maxGraphicsMode >= 1) && (i != 2 || !talkUnavailable)) {
                int textIndex = i;
                String suffix = "";
                // The sound and talk rows show the label for their off state, taken from the last
                // and second-last label entries.
                if (i == 1 && !GameData.soundEnabled) {
                    textIndex = optionCount - 1;
                }
                if (i == 2 && !GameData.talkEnabled) {
                    textIndex = optionCount - 2;
                }
                if (i == 3) {
                    suffix = String.valueOf(graphicsMode);
                }
                graphics.setColor(0);
                String label = new StringBuffer().append(texts[2][textIndex]).append(suffix).toString();
                // The outline is drawn only on the first draw after drawScene resets
                // menuFirstDraw; outlinePlusOnly limits it to the four side neighbours instead of
                // all eight.
                if (menuFirstDraw && outlineMenuText) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if ((dx != 0 || dy != 0) && (!outlinePlusOnly || dx == 0 || dy == 0)) {
                                Menu.font.drawString(graphics, label, halfWidth - (Menu.font.stringWidth(label) >> 1) + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                if (i == menuSelection) {
                    graphics.setColor(29, 193, 0);
                    graphics.fillRect(boxX - 7 + inset, y - 1, boxWidth + 7 + 7 - inset - inset, lineHeight - 1);
                    graphics.setColor(0);
                    graphics.drawRect(boxX - 7 + inset, y - 2, boxWidth + 7 + 7 - 1 - inset - inset, lineHeight);
                }
                graphics.setColor(Menu.textColor);
                Menu.font.drawString(graphics, label, halfWidth - (Menu.font.stringWidth(label) >> 1), y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }
        graphics.setColor(color);
        menuFirstDraw = false;
    }

    private final void resetLevelCounter() {
        levelCounter = 0;
    }

    /**
     * Starts an explosion at world x, y in the first free slot, creating the table on first use.
     * It uses part 203 as its first frame, with 4 frames of 2 ticks each and one run, then plays
     * sound 5.
     */
    private final void addExplosion(int x, int y) {
        if (explosions == null) {
            explosions = new int[10][maxExplosions];
        }
        byte slot = 0;
        while (slot < maxExplosions && explosions[0][slot] > 0) {
            slot = (byte) (slot + 1);
        }
        // The slot is cleared row by row first so counters left from its last use do not carry
        // over.
        for (int row = 0; row < explosions.length; row++) {
            explosions[row][slot] = 0;
        }
        explosions[0][slot] = 203;
        explosions[1][slot] = x;
        explosions[2][slot] = y;
        explosions[6][slot] = 4;
        explosions[8][slot] = 2;
        explosions[9][slot] = 1;
        playEffect(5);
    }

    /**
     * Builds frames once from a byte resource of fixed 24-byte records (8 triples of x, y, part
     * number). Each record is cut at its first all-zero triple, x and y are scaled by 67/101 (30
     * becomes 19), and a record with no content becomes null. It reads parts, so loadParts must
     * run first.
     */
    private final void loadFrames() {
        if (frames != null) {
            return;
        }
        int frameSize = partsPerFrame * 3;
        byte[] data = GameData.resources.readBytes("ca", -1);
        int frameCount = data.length / frameSize;
        frames = new byte[frameCount][];
        int pos = 0;
        for (int i = 0; i < frameCount; i++) {
            byte[] frame = new byte[frameSize];
            for (int k = 0; k < frameSize; k++) {
                frame[k] = data[pos];
                pos++;
            }
            int length;
            // Only the triples before the cut are scaled. At an all-zero triple, the scan below
            // moves the cut to the start of the last later triple that has a nonzero part number,
            // if any, and then stops.
            for (length = 0; length < frameSize; length += 3) {
                if (frame[length] == 0 && frame[length + 1] == 0 && frame[length + 2] == 0) {
                    for (int next = length; next < frameSize; next += 3) {
                        if (frame[next + 2] != 0) {
                            length = next;
                        }
                    }
                    break;
                }
                frame[length] = (byte) (frame[length] * 67 / 101);
                frame[length + 1] = (byte) (frame[length + 1] * 67 / 101);
                // The part number byte hiddenPart (-10) is swapped for -72 when parts row 246 is
                // absent or has zero width, so frames fall back to another part.
                if (frame[length + 2] == hiddenPart && (parts[246] == null || parts[246][2] == 0)) {
                    frame[length + 2] = -72;
                }
            }
            if (length > 0) {
                frames[i] = new byte[length];
                System.arraycopy(frame, 0, frames[i], 0, length);
            } else {
                frames[i] = null;
            }
        }
    }

    /**
     * Loads the tile table for the tile set in bit 0 of levelData[2], 11 signed bytes per tile,
     * stored field-major. It returns early only when tiles exist and tileHalfSizes is null; every
     * other call rereads the data.
     */
    private final void loadTiles() {
        if (tiles != null && tileHalfSizes == null) {
            return;
        }
        int tileSet = 0;
        if (levelData != null) {
            tileSet = levelData[2] & 1;
        }
        byte[] data = GameData.resources.readBytes(new StringBuffer().append("cc2").append(tileSet).toString(), -1);
        // tileCount becomes the real tile count here, which loadLayerImages and
        // prepareLoadingScreen then use for the loading total.
        tileCount = data.length / 11;
        int count = tileCount;
        tiles = new short[11][count + 2];
        tileHalfSizes = new byte[2][count + 2];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < 11; k++) {
                tiles[k][i] = data[pos];
                pos++;
            }
            // Source x and y, the animation alternate and the image index are unsigned, so
            // negatives gain 256; the other fields stay signed offsets and sizes.
            if (tiles[0][i] < 0) {
                tiles[0][i] += 256;
            }
            if (tiles[1][i] < 0) {
                tiles[1][i] += 256;
            }
            if (tiles[7][i] < 0) {
                tiles[7][i] += 256;
            }
            if (tiles[10][i] < 0) {
                tiles[10][i] += 256;
            }
            // Half width and height are kept as bytes; a 10 by 7 tile, for example, gives 5 and 3.
            tileHalfSizes[0][i] = (byte) (tiles[2][i] / 2);
            tileHalfSizes[1][i] = (byte) (tiles[3][i] / 2);
        }
    }

    /**
     * Loads the part table once, 8 bytes per part: unsigned source x, y and image index, signed
     * size and offset fields, with the offsets scaled by 67/101. Rows whose 8 bytes are all zero
     * become null, which drawPart and checkObjectImages treat as absent.
     */
    private final void loadParts() {
        if (parts != null) {
            return;
        }
        byte[] data = GameData.resources.readBytes("cu2", -1);
        int count = data.length / 8;
        parts = new short[count][8];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            boolean used = false;
            for (int k = 0; k < 8; k++) {
                parts[i][k] = data[pos];
                if (data[pos] != 0) {
                    used = true;
                }
                pos++;
            }
            if (parts[i][0] < 0) {
                parts[i][0] += 256;
            }
            if (parts[i][1] < 0) {
                parts[i][1] += 256;
            }
            if (parts[i][6] < 0) {
                parts[i][6] += 256;
            }
            parts[i][4] = (byte) (parts[i][4] * 67 / 101);
            parts[i][5] = (byte) (parts[i][5] * 67 / 101);
            if (!used) {
                parts[i] = null;
            }
        }
    }

    /**
     * Sets up the loading screen for the next load: bar geometry, the loadTotal of steps, the
     * backdrop image for the level's image set and the text layout. It draws once without graphics
     * to wrap the level description, then repaints synchronously unless the menu is active.
     */
    private final void prepareLoadingScreen() {
        // The bar width is the largest multiple of 7 not above the width minus 7: 176 gives 168,
        // centred at (176 - 168) / 2 = 4.
        for (int width = 0; width <= screenWidth - 7; width += 7) {
            loadingBarWidth = width;
        }
        loadingBarLeft = (screenWidth - loadingBarWidth) / 2;
        if (showLoadingIcon) {
            loadingBarLeft = 0;
            loadingBarWidth = screenWidth;
        }
        loadingBarDrawn = -100;
        loadingBarFill = 0;
        loadProgress = 0;
        // The total counts one step per tile when layer images must be loaded and 675 when part
        // images must, matching the 15 images of 45 steps in loadPartImages; with both cached it
        // stays 0.
        int total = 0;
        if (layerImages == null) {
            total = 0 + tileCount;
        }
        if (partImages == null) {
            total += 675;
        }
        loadTotal = total;
        int imageSet = 0;
        if (levelData != null) {
            imageSet = levelData[2] & 1;
        }
        // The backdrop image for the image set is fetched only when the set changed or the image
        // is missing, with the unnumbered image as the fallback.
        if (keepResources || partImages == null || layerImages == null) {
            try {
                if (imageSet != loadedImageSet || Menu.loadingImage == null) {
                    try {
                        Menu.loadingImage = null;
                        Menu.loadingImage = GameData.loadImage(new StringBuffer().append("/il0").append(imageSet).append(".png").toString());
                    } catch (Exception e1) {
                        Menu.loadingImage = GameData.loadImage("/il0.png");
                    }
                }
            } catch (Exception e1) {}
        }
        // The title sits a sixth of the way down, with the description below it and below the
        // prompt image if there is one.
        titleY = halfHeight / 3;
        descriptionLeft = textMargin;
        descriptionY = titleY + Menu.font.getHeight() + 14;
        if (promptImage != null) {
            descriptionY += promptImage.getHeight() + 8;
        }
        loadedImageSet = imageSet;
        descriptionLines = null;
        // With null graphics the drawing calls throw and are caught inside, but the description
        // lines for the level still get wrapped.
        drawLoadingScreen(null);
        clearLoadingScreen = true;
        if (!menuActive) {
            loadingScreenPending = true;
            if (loadingScreenPending) {
                repaint();
                serviceRepaints();
            }
        }
        // Without keepResources the backdrop is released right after it is shown.
        if (!keepResources) {
            Menu.loadingImage = null;
        }
        loadProgress = 0;
    }

    /**
     * Loads the actor type table once, 27 bytes per type stored field-major, so it is read as
     * actorTypes[field][type - 1]. Width, height, speed and climb speed are scaled by 67/101 like
     * the frame and part offsets; a width of 15, for example, becomes 9.
     */
    private final void loadActorTypes() {
        if (actorTypes != null) {
            return;
        }
        byte[] data = GameData.resources.readBytes("mua", -1);
        int count = data.length / 27;
        actorTypes = new byte[27][count];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < 27; k++) {
                actorTypes[k][i] = data[pos];
                pos++;
            }
            actorTypes[1][i] = (byte) (actorTypes[1][i] * 67 / 101);
            actorTypes[3][i] = (byte) (actorTypes[3][i] * 67 / 101);
            actorTypes[2][i] = (byte) (actorTypes[2][i] * 67 / 101);
            actorTypes[4][i] = (byte) (actorTypes[4][i] * 67 / 101);
        }
    }

    /**
     * Loads the layer images once per level load and, when tiles are prerendered on an opaque
     * background, cuts each tile into its own image filled with the background colour. Images 0 to
     * 7 are loaded only for the current tile set unless keepResources is set, while 8 and 9 are
     * loaded in every case. Each image also advances the loading bar.
     */
    private final void loadLayerImages() {
        int tileSet = levelData[2] & 1;
        int count = tiles[0].length;
        if (layerImages != null) {
            return;
        }
        if (layerImages == null) {
            layerImages = new Image[layerImageCount];
        }
        // Prerendering needs both switches; it lets drawTiles draw each tile as one image without
        // clipping.
        if (prerenderTiles && opaqueTiles) {
            tileImages = new Image[count];
        }
        // Each of the 10 images is worth tileCount / 10 steps, for example 165 / 10 = 16.
        int stepsPerImage = tileCount / layerImages.length;
        int progress = 0;
        for (int i = 0; i < layerImages.length; i++) {
            if (i < 8) {
                // (i - 1) / 3 truncates toward zero, so tile set 0 loads images 0 to 3 and set 1
                // loads images 4 to 6; image 7 gives 2 and needs keepResources.
                if (keepResources || tileSet == (i - 1) / 3) {
                    try {
                        Image image = GameData.loadImage(new StringBuffer().append("/l").append(i).append(".png").toString());
                        // For prerendered tiles, one step is counted per tile that uses this image
                        // instead of the fixed share per image.
                        if (prerenderTiles && opaqueTiles) {
                            for (int tile = 0; tile < count; tile++) {
                                if (tiles[10][tile] == i) {
                                    if (tileImages[tile] == null && tiles[2][tile] != 0 && tiles[3][tile] != 0) {
                                        tileImages[tile] = Image.createImage(tiles[2][tile], tiles[3][tile]);
                                        Graphics tileGraphics;
                                        (tileGraphics = tileImages[tile].getGraphics()).setColor(bgRed, bgGreen, bgBlue);
                                        tileGraphics.fillRect(0, 0, tiles[2][tile], tiles[3][tile]);
                                        tileGraphics.drawImage(image, -tiles[0][tile], -tiles[1][tile], Graphics.TOP | Graphics.LEFT);
                                    }
                                    progress++;
                                    advanceLoading();
                                }
                            }
                        } else if (layerImages[i] == null) {
                            // With opaqueTiles the image is flattened onto the level background
                            // colour, so it is drawn without transparency.
                            if (!opaqueTiles) {
                                layerImages[i] = image;
                            } else {
                                layerImages[i] = Image.createImage(image.getWidth(), image.getHeight());
                                Graphics layerGraphics;
                                (layerGraphics = layerImages[i].getGraphics()).setColor(bgRed, bgGreen, bgBlue);
                                layerGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                                layerGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } catch (Exception e1) {}
                }
            } else {
                try {
                    if (layerImages[i] == null) {
                        layerImages[i] = GameData.loadImage(new StringBuffer().append("/l").append(i).append(".png").toString());
                    }
                } catch (Exception e1) {}
            }
            if (!prerenderTiles || !opaqueTiles || i >= 8) {
                for (int k = 0; k < stepsPerImage; k++) {
                    progress++;
                    advanceLoading();
                }
            }
        }
        // Brings the steps up to tileCount when fewer were counted, matching the share
        // prepareLoadingScreen reserved.
        for (int k = progress; k < tileCount; k++) {
            advanceLoading();
        }
    }

    /**
     * Loads the talk topics once: 3 unsigned bytes per topic (first line in talkLines, line count,
     * priority), stored field-major. talkTopics stays null when the resource holds less than one
     * record.
     */
    private final void loadTalkTopics() {
        if (talkTopics != null) {
            return;
        }
        String name = "tlkm";
        int count;
        if ((count = GameData.resources.size(name) / 3) < 1) {
            return;
        }
        talkTopics = new int[3][count];
        byte[] data = GameData.resources.readBytes(name, talkTopics[0].length * talkTopics.length);
        int pos = 0;
        for (int i = 0; i < talkTopics[0].length; i++) {
            for (int k = 0; k < talkTopics.length; k++) {
                talkTopics[k][i] = unsigned(data[pos]);
                pos++;
            }
        }
    }

    /**
     * Loads part images 0 to 14 into a 30-slot array. Images that checkObjectImages marked as
     * unneeded stay null, and each image adds 45 loading steps, 675 in all.
     */
    private final void loadPartImages() {
        loadParts();
        if (partImages != null) {
            return;
        }
        partImages = new Image[30];
        for (int i = 0; i < 15; i++) {
            Image image = null;
            boolean needed = true;
            if (usedPartImages != null && !usedPartImages[i]) {
                needed = false;
            }
            if (needed) {
                try {
                    image = GameData.loadImage(new StringBuffer().append("/u").append(i).append(".png").toString());
                } catch (Exception e1) {}
            }
            try {
                partImages[i] = image;
                if (i < 10) {
                    // mirrored copies are kept 15 slots further on
                    partImages[i + 15] = GameData.loadImage(new StringBuffer().append("/z").append(i).append(".png").toString());
                }
            } catch (Exception e1) {}
            for (int k = 0; k < 45; k++) {
                advanceLoading();
            }
        }
    }

    /**
     * Runs before objects spawn. For each level object it checks that the first frame's parts,
     * part images and layer 8 exist. Objects needing anything absent are replaced: types below 14
     * but 2 become type 2 and are checked again, and the rest are removed. It also records which
     * part images are needed, so loadPartImages can skip the others. Skipped when keepResources is
     * set.
     */
    private final void checkObjectImages() {
        if (keepResources) {
            return;
        }
        // Rebuilt for each level; loadLevel clears it again once the part images are loaded.
        usedPartImages = new boolean[15];
        boolean[] missing = new boolean[15];
        for (int i = 0; i < missing.length; i++) {
            if (GameData.resources.size(new StringBuffer().append("u").append(i).toString()) <= 0) {
                missing[i] = true;
            }
        }
        // Layer image 8 is addressed by parts with image index 136 (128 plus 8), so without it
        // those parts are unusable.
        boolean noLayer8 = GameData.resources.size("l8") <= 0;
        // Each object record is col, row, type, so the two increments skip to the type byte.
        int pos = levelDataOffset;
        try {
            for (int i = 0; i < objectCount; i++) {
                pos++;
                pos++;
                byte type = levelData[pos];
                boolean retry = false;
                boolean unavailable = false;
                if (type > 0) {
                    int firstFrame;
                    // The first frame index is unsigned, and types from index 21 on start in the
                    // second block of 256 frames.
                    if ((firstFrame = actorTypes[0][type - 1]) < 0) {
                        firstFrame += 256;
                    }
                    if (type - 1 >= 21) {
                        firstFrame += 256;
                    }
                    int frame = firstFrame;
                    for (int k = 0; k < frames[frame].length; k += 3) {
                        int part;
                        if ((part = frames[frame][2 + k]) < 0) {
                            part += 256;
                        }
                        if (part > 0) {
                            try {
                                if (parts[part - 1] == null) {
                                    unavailable = true;
                                }
                                if (parts[part - 1][2] == 0) {
                                    unavailable = true;
                                }
                                short image;
                                // Image values of 128 and up index layer images; for those the
                                // usedPartImages write throws, and the catch skips the missing
                                // check.
                                if ((image = parts[part - 1][6]) == 136 && noLayer8) {
                                    unavailable = true;
                                }
                                usedPartImages[image] = true;
                                if (missing[image]) {
                                    unavailable = true;
                                }
                            } catch (Exception e1) {}
                        }
                    }
                    if (unavailable) {
                        int replacement;
                        // Types below 14 other than 2 fall back to type 2, and all others are
                        // removed by writing 0. The record is then checked again; because a
                        // failing type 2 becomes 0, the retry ends.
                        if (type < 14 && type != 2) {
                            replacement = 2;
                            retry = true;
                        } else {
                            replacement = 0;
                        }
                        levelData[pos] = (byte) replacement;
                    }
                }
                pos++;
                if (retry) {
                    // Stepping back one record makes the loop recheck the rewritten type.
                    i--;
                    pos -= 3;
                }
            }
        } catch (Exception e1) {}
        // Images 9 and 11 are marked as needed in every case, and image 10 whenever image 1 is.
        usedPartImages[11] = true;
        usedPartImages[9] = true;
        if (usedPartImages[1]) {
            usedPartImages[10] = true;
        }
    }

    /**
     * Climbing down needs surface kind 6000 or 2000, and moves by the climb speed without any
     * collision check.
     */
    private final boolean climbDown(int actor) {
        if (actors[22][actor] != 6000 && actors[22][actor] != 2000) {
            return false;
        }
        actors[2][actor] += actors[14][actor];
        climbAnimation(actor);
        return true;
    }

    /**
     * Only clears firstEndFrame and restores the view clip; the closed curtain itself stays on
     * screen from drawLevelEnd.
     */
    private final void drawCurtainClosed(Graphics graphics) {
        if (firstEndFrame) {
            firstEndFrame = false;
        }
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
    }

    /**
     * Draws the level-end screen. Black bands grow from the top and bottom by 16 pixels per frame
     * over the scene while the player shows its final frame, or, after the last level, hearts
     * drift across the screen. When the bands pass halfHeight the curtain counts as closed, and
     * curtainTime starts the delay that run checks before setting endShown.
     */
    private final void drawLevelEnd(Graphics graphics) {
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        try {
            // endMarker doubles as a once-only flag: it is null after loadLevel, so the setup runs
            // on the first frame only.
            if (endMarker == null) {
                endMarker = Image.createImage(1, 1);
                curtainHeight = 0;
                if (gameCompleted) {
                    // For the finished game, every slot from 1 up is emptied and reused as a
                    // heart, with a random position, an x speed of (random % 5) >> 1 in -2..2 and
                    // a y speed of 2..6.
                    for (int i = 1; i < actors[0].length; i++) {
                        actors[0][i] = 0;
                        actors[1][i] = Math.abs(random.nextInt() % screenWidth);
                        actors[2][i] = Math.abs(random.nextInt() % viewHeight);
                        actors[13][i] = random.nextInt() % 5 >> 1;
                        actors[14][i] = 2 + Math.abs(random.nextInt() % 5);
                    }
                }
            }
            endMarker.getWidth();
            graphics.setColor(0);
            if (!gameCompleted) {
                graphics.fillRect(0, 0, screenWidth, curtainHeight);
                graphics.fillRect(0, screenHeight - curtainHeight, screenWidth, screenHeight - (screenHeight - curtainHeight));
                try {
                    actors[0][0] = 1;
                    // The player shows its last dying frame, or frame 0 after a win.
                    actors[5][0] = actorTypes[21][0] + actorTypes[22][0] - 1;
                    if (levelWon) {
                        actors[5][0] = 0;
                    }
                    drawActor(graphics, 0);
                } catch (Exception e1) {}
                redrawScene = true;
            }
            if (!curtainClosed) {
                curtainHeight += 16;
                // A half height of 104 closes after 7 frames, at 112 pixels.
                if (curtainHeight > halfHeight) {
                    curtainTime = System.currentTimeMillis();
                    curtainClosed = true;
                    redrawScene = true;
                }
            }
            if (gameCompleted) {
                // floating hearts over the final screen
                for (int i = 1; i < 20; i++) {
                    // Only slots emptied by the setup above and given a nonzero speed are hearts;
                    // their positions wrap around the view edges.
                    if (actors[0][i] == 0 && (actors[13][i] != 0 || actors[14][i] != 0)) {
                        drawPart(graphics, 235, actors[1][i], actors[2][i] + viewTop, false);
                        actors[1][i] += actors[13][i];
                        actors[2][i] += actors[14][i];
                        if (actors[2][i] < 0) {
                            actors[2][i] += viewHeight;
                        }
                        if (actors[2][i] > viewHeight) {
                            actors[2][i] -= viewHeight;
                        }
                        if (actors[1][i] < 0) {
                            actors[1][i] += screenWidth;
                        }
                        if (actors[1][i] > screenWidth) {
                            actors[1][i] -= screenWidth;
                        }
                    }
                }
                return;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Wraps talk line index into talkText for the speech box beside portrait part 233 and restarts
     * the page timer. Lines starting with '_' pass null to wrapText. At the level end the box may
     * grow to fit the text, up to 10 pixels less than the screen height. Any failure leaves no
     * speech shown.
     */
    private final void showTalk(int index) {
        try {
            talkWidth = screenWidth - parts[233][2] - 7;
            talkHeight = parts[233][3];
            String line = null;
            if (talkLines[index].charAt(0) != '_') {
                line = talkLines[index];
            }
            int width = talkWidth;
            talkText = GameData.wrapText(line, textFont, width, true);
            int textHeight = talkText.length * textFont.getHeight();
            if (levelEnded && talkHeight < textHeight) {
                talkHeight = textHeight;
                if (talkHeight > screenHeight - 10) {
                    talkHeight = screenHeight - 10;
                }
            }
            talkLine = 0;
            talkTime = System.currentTimeMillis();
            return;
        } catch (Exception e1) {
            talkText = null;
            return;
        }
    }

    static void closeMenu() {
        menuActive = false;
    }

    /**
     * Makes this canvas the visible screen and starts the game thread; a Thread can be started
     * only once, so this runs once per canvas.
     */
    final void start() {
        Display.getDisplay(tr.instance).setCurrent(this);
        running = true;
        thread.start();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Inverse of unsigned: 200 gives -56 and 100 stays 100.
     */
    private static byte toSignedByte(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Runs on the UI thread and only records the key; processKey handles it on the game thread.
     */
    protected final void keyPressed(int code) {
        // While Menu is active, keys go straight to it and are not recorded for the game.
        if (menuActive) {
            menu.setCommand(code);
            return;
        }
        // map arrows and soft keys to the numeric key codes
        if (code == -1) {
            code = KEY_NUM2;
        }
        if (code == -2) {
            code = KEY_NUM8;
        }
        if (code == -3) {
            code = KEY_NUM4;
        }
        if (code == -4) {
            code = KEY_NUM6;
        }
        if (code == -6 || code == -5) {
            code = KEY_NUM5;
        }
        if (code == -7) {
            code = menuKey;
        }
        boolean notPlaying = !playing;
        // Keys that act outside movement (fire when not playing, star, menu, 0, or any key while
        // the pause menu is open) are commands; the rest are moves.
        if (code == KEY_NUM5 && notPlaying || code == KEY_STAR || code == menuKey || code == KEY_NUM0 || menuOpen) {
            commandKey = true;
            moveKey = false;
        } else {
            moveKey = true;
            commandKey = false;
        }
        // keyHandled false tells keyReleased to leave keyCode alone until handleKey has seen it.
        keyHandled = false;
        keyCode = code;
    }

    /**
     * A release after handleKey has run clears the key at once. A release before that only sets
     * keyReleasedPending, so a quick tap still reaches handleKey and is cleared afterwards by
     * processKey.
     */
    protected final void keyReleased(int code) {
        if (menuActive) {
            menu.finishCommand();
            return;
        }
        if (keyHandled) {
            keyCode = 0;
            return;
        }
        keyReleasedPending = true;
    }

    /**
     * Handles keys while the pause menu is open. Keys 2 and 8 move the selection, skipping hidden
     * options and wrapping around; keys 4, 5 and 6 act on the selected option.
     */
    private final void handleMenuKey() {
        playing = false;
        switch (keyCode) {
            case KEY_NUM2:
                menuSelection--;
                // Moving up checks 3 before 2, the reverse of the downward order, so both hidden
                // options can be passed in one press.
                if (menuSelection == 3 && maxGraphicsMode < 1) {
                    menuSelection--;
                }
                if (menuSelection == 2 && talkUnavailable) {
                    menuSelection--;
                }
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                    return;
                }
                break;
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
                settingsChanged = true;
                switch (menuSelection) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        GameData.soundEnabled = !GameData.soundEnabled;
                        if (!GameData.soundEnabled) {
                            stopSound();
                        }
                        saveSettings();
                        break;
                    case 2:
                        GameData.talkEnabled = !GameData.talkEnabled;
                        saveSettings();
                        break;
                    case 3:
                        // Right and fire add one, while left adds one then takes two, so the mode
                        // goes down; values past either end wrap.
                        graphicsMode++;
                        if (keyCode == KEY_NUM4) {
                            graphicsMode -= 2;
                        }
                        if (graphicsMode > maxGraphicsMode) {
                            graphicsMode = 0;
                        }
                        if (graphicsMode < 0) {
                            graphicsMode = maxGraphicsMode;
                        }
                        saveSettings();
                        break;
                    case 4:
                        // Restart: clears the resume flag and reloads the current level.
                        GameData.resumeGame = 0;
                        saveSettings();
                        reloadLevel();
                        menuOpen = false;
                        break;
                    case 5:
                        // Saves the level for resuming and returns to the main Menu with playing
                        // kept true, so paint draws the Menu over the scene.
                        saveProgress();
                        reloadOnKey = false;
                        menuOpen = false;
                        playing = true;
                        openMenu();
                        break;
                    case 6:
                        // Quit: saves and stops the run loop; returning here skips the redraw
                        // below.
                        saveProgress();
                        running = false;
                        return;
                    default:
                        break;
                }
                redrawScene = true;
                break;
            case KEY_NUM8:
                menuSelection++;
                if (menuSelection == 2 && talkUnavailable) {
                    menuSelection++;
                }
                if (menuSelection == 3 && maxGraphicsMode < 1) {
                    menuSelection++;
                }
                if (menuSelection >= menuItemCount) {
                    menuSelection = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the recorded keyCode into an action on the game thread.
     */
    private final void handleKey() {
        keyHandled = true;
        // In Menu debug mode, key 1 cycles a forced animation frame 0..37 for all actors and key 3
        // turns it off.
        if (Menu.debug) {
            if (keyCode == KEY_NUM1) {
                keyCode = 0;
                debugFrame++;
                if (debugFrame > 37) {
                    debugFrame = 0;
                }
                System.out.println(new StringBuffer().append("mul=").append(debugFrame).toString());
            }
            if (keyCode == KEY_NUM3) {
                keyCode = 0;
                debugFrame = -1;
            }
        }
        // After the level ends, only fire or menu count, and only once endShown is set. A won
        // level goes to the Menu when reloadOnKey is false, as checkLevelEnd leaves it when the
        // game is completed; otherwise the level reloads, which after a win may load the next
        // level number set by checkLevelEnd.
        if (levelEnded) {
            if (endShown && (keyCode == KEY_NUM5 || keyCode == menuKey)) {
                if (levelWon) {
                    if (!reloadOnKey) {
                        openMenu();
                        Menu.gameCompleted = gameCompleted;
                        return;
                    }
                    reloadLevel();
                } else {
                    reloadLevel();
                }
            }
            return;
        }
        if (keyCode == KEY_STAR) {
            lookMode = !lookMode;
        }
        // The menu key first leaves look mode; only when not looking does it open or close the
        // pause menu.
        if (keyCode == menuKey) {
            if (lookMode) {
                lookMode = false;
                return;
            }
            menuOpen = !menuOpen;
        }
        if (menuOpen) {
            handleMenuKey();
            return;
        }
        redrawScene = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;
        switch (keyCode) {
            case KEY_NUM2:
                up = true;
                break;
            case KEY_NUM4:
                left = true;
                break;
            case KEY_NUM5:
                fire = true;
                break;
            case KEY_NUM6:
                right = true;
                break;
            case KEY_NUM8:
                down = true;
                break;
            default:
                break;
        }
        // Look mode pans the camera 5 pixels per press; updateFrame then clamps the view to the
        // map.
        if (lookMode) {
            if (left) {
                viewX -= 5;
            }
            if (right) {
                viewX += 5;
            }
            if (up) {
                viewY -= 5;
            }
            if (down) {
                viewY += 5;
            }
            return;
        }
        if (actors == null) {
            return;
        }
        selectActorType(0);
        // The player acts only while alive: a positive type, a frame before the dying range and
        // nonzero health.
        if (actors[0][0] > 0 && actors[5][0] < dieFrameStart && actors[12][0] != 0) {
            if (left) {
                moveLeft(0);
            }
            if (right) {
                moveRight(0);
            }
            // freeMove moves the player vertically by the walk speed with no gravity or climbing
            // checks.
            if (freeMove) {
                if (up) {
                    actors[2][0] = actors[2][0] - actors[13][0];
                }
                if (down) {
                    actors[8][0] = -1;
                    actors[2][0] = actors[2][0] + actors[13][0];
                }
            } else {
                // Up climbs when the surface allows, and otherwise jumps if the player is
                // standing; jump only takes the first step, and updateActors carries it on.
                if (up && !climbUp(0) && onGround(0)) {
                    jump(0);
                }
                if (down && !climbDown(0)) {
                    // Setting the last x to -1 makes idleAnimation see movement, so it does not
                    // reset the air frame set here.
                    actors[8][0] = -1;
                    if (actors[5][0] < attackFrameStart) {
                        actors[5][0] = airFrameStart;
                    }
                    selectActorType(0);
                }
            }
            // Fire only starts the attack animation; updateActionAnimation creates the shot on the
            // next frame, and shotType 1 lets that shot spend a powered shot.
            if (fire && actors[5][0] < attackFrameStart) {
                shotType = 1;
                actors[8][0] = -1;
                actors[5][0] = attackFrameStart;
                playEffect(0);
            }
        }
    }

    /**
     * Runs handleKey and then applies a release that arrived before it, so a tap acts exactly
     * once.
     */
    private final void processKey() {
        handleKey();
        if (keyReleasedPending) {
            keyCode = 0;
            keyReleasedPending = false;
        }
    }

    /**
     * Hard limit after followPlayer: if the player's 10-pixel cell comes within scrollMargin of a
     * side, or within 10 pixels of the top or bottom, the view steps toward it, at most 10 steps
     * per axis per tick (20 pixels at scrollStep 2).
     */
    private final void keepPlayerVisible() {
        int left = scrollMargin;
        int right = screenWidth - scrollMargin;
        int x0;
        int x1 = (x0 = actors[1][0] - viewX) + 10;
        int steps = 0;
        for (; (x0 < left || x1 > right) && steps < 10; x1 = (x0 = actors[1][0] - viewX) + 10, steps++) {
            if (x0 < left) {
                scrollLeft();
            }
            if (x1 > right) {
                scrollRight();
            }
        }
        int bottom = viewHeight - 10;
        int y0;
        int y1 = (y0 = actors[2][0] - viewY) + 10;
        int stepsY = 0;
        for (; (y0 < 10 || y1 > bottom) && stepsY < 10; y1 = (y0 = actors[2][0] - viewY) + 10, stepsY++) {
            if (y0 < 10) {
                scrollUp();
            }
            if (y1 > bottom) {
                scrollDown();
            }
        }
    }

    /**
     * Every 100 ms sets the sign of one flickerData entry: positive with probability flickerChance
     * percent, negative otherwise. After a full pass the chance moves by flickerStep, clamps to
     * 0..100 and may reverse; from 50 with step -15 it goes 35, 20, 5 and then 0, where it
     * reverses in about 30 percent of cases.
     */
    private final void updateFlicker() {
        long now;
        if ((now = System.currentTimeMillis()) - lastFlickerTime < 100L) {
            return;
        }
        lastFlickerTime = now;
        if (flickerData == null) {
            return;
        }
        if (flickerData[0].length <= 0) {
            return;
        }
        flickerIndex++;
        if (flickerIndex >= flickerData[0].length) {
            flickerIndex = 0;
            random.nextInt();
            // The single & operators evaluate every operand, so randomPercent is drawn even when
            // the step is negative; this rare reversal happens only while rising above 50.
            if (randomPercent() < 3 & flickerStep > 0 & flickerChance > 50) {
                flickerStep = -flickerStep;
            }
            flickerChance += flickerStep;
            boolean bounced = false;
            if (flickerChance < 0) {
                flickerChance = 0;
                bounced = true;
            }
            if (flickerChance > 100) {
                flickerChance = 100;
                bounced = true;
            }
            if (bounced && (randomPercent() < 30 || (flickerChance >= 100 & randomPercent() < 10))) {
                flickerStep = -flickerStep;
            }
            return;
        }
        if (randomPercent() <= flickerChance) {
            flickerData[0][flickerIndex] = Math.abs(flickerData[0][flickerIndex]);
        } else {
            flickerData[0][flickerIndex] = -Math.abs(flickerData[0][flickerIndex]);
        }
    }

    /**
     * Called while an actor is drawn, for a part flagged as a hit box. If the actor's last shot
     * slot is still live and owned by it, the shot takes the part's world position and size, so
     * melee hits follow the animation. A part flagged 0x10 instead launches the shot with that
     * part as its image, at 10 pixels per tick (5 for type 7) in the facing direction.
     */
    private final void updateHitBox(int actor, int part, int x, int y, int heightAdjust) {
        int worldX = x + viewX;
        int worldY = y + viewY;
        int partIndex = part - 1;
        int type = actors[0][actor];
        int shot;
        if ((shot = actors[17][actor]) >= 0 && shot < maxShots && shots[0][shot] > 0 && shots[10][shot] == type && actor == shots[13][shot]) {
            shots[1][shot] = worldX;
            shots[2][shot] = worldY;
            shots[14][shot] = 0;
            if ((parts[partIndex][7] & 0x10) != 0) {
                shots[0][shot] = partIndex;
                // Type 7 shots also fall at the same speed, giving a 45-degree path.
                int speed = 10;
                if (type == 7) {
                    speed = 5;
                }
                if (actors[4][actor] > 0) {
                    shots[3][shot] = -speed;
                } else {
                    shots[3][shot] = speed;
                }
                if (type == 7) {
                    shots[4][shot] = speed;
                }
            }
            short width = parts[partIndex][2];
            int height;
            if ((height = parts[partIndex][3] + heightAdjust) < 1) {
                height = 1;
            }
            shots[5][shot] = width;
            shots[6][shot] = height;
            shots[11][shot] = width / 2;
            shots[12][shot] = height / 2;
            // Shot x and y are centres: the part's top-left plus half its size.
            shots[1][shot] = worldX + shots[11][shot];
            shots[2][shot] = worldY + shots[12][shot];
            return;
        }
    }

    /**
     * Blinks the press-a-key prompt while waitForKey is set: it shows for loadingIconFrame 2 and 3
     * and is blacked out for 0 and 1, so with 128 ms frames it is on and off for 256 ms each.
     * Without a prompt image the continue arrow is drawn instead, and any failure ends the wait.
     */
    private void drawPrompt(Graphics graphics) {
        try {
            if (!waitForKey) {
                return;
            }
            if (promptImage == null) {
                drawContinueArrow(graphics);
                return;
            }
            int x = promptX - (promptImage.getWidth() >> 1);
            if ((loadingIconFrame & 2) <= 0) {
                graphics.setColor(0);
                graphics.fillRect(x, promptY, promptImage.getWidth(), promptImage.getHeight());
                return;
            }
            graphics.drawImage(promptImage, x, promptY, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e1) {
            waitForKey = false;
            return;
        }
    }

    /**
     * Returns true in every case, so loadLevel can reload settings inside its spawn condition for
     * real levels only.
     */
    private static boolean reloadSettings() {
        GameData.loadSettings();
        return true;
    }

    /**
     * Steps every ordinary slot once per tick: continues jumps, runs enemy AI, applies gravity to
     * actors near the player and runs the idle animation. A respawn tick every 2 s lets actors
     * above the map top spawn copies of their type, and animTick every 160 ms paces idle frames.
     */
    private final void updateActors() {
        boolean respawnTick = false;
        long now;
        if ((now = System.currentTimeMillis()) > respawnTime + 2000L) {
            respawnTime = now;
            respawnTick = true;
        }
        animTick = false;
        if (now > animTickTime + 160L) {
            animTickTime = now;
            animTick = true;
        }
        int playerX = actors[1][0];
        int playerY = actors[2][0];
        int first = 0;
        // With freeMove, slot 0 is left out of gravity.
        if (freeMove) {
            first = 1;
        }
        for (int i = 0; i < actorLimit; i++) {
            if (actors[0][i] != 0) {
                selectActorType(i);
                if (actors[0][i] > 0) {
                    // Reaching a ladder ends a jump at once.
                    if (actors[3][i] > 0) {
                        if (!onLadder(i)) {
                            jump(i);
                        } else {
                            actors[3][i] = 0;
                        }
                    }
                    if (i > 0) {
                        updateEnemy(i);
                    }
                }
                // Gravity applies to actors that are not jumping and are within the active range
                // of the player, of type 8, in the air, recently on screen or on the attract
                // level, so distant standing actors cost nothing.
                if (actors[3][i] <= 0 && i >= first && (Math.abs(actors[1][i] - playerX) < activeRangeX && Math.abs(actors[2][i] - playerY) < activeRangeY
                        || actors[0][i] == 8 || !isGrounded(i) || actors[18][i] > 0 || GameData.level < 1)) {
                    // Actors above the top of the map get no gravity here; they act as spawners,
                    // creating a new actor of their type at their x and y 0 on each respawn tick.
                    if (actors[2][i] < 0) {
                        if (respawnTick) {
                            spawnActorRandomFacing(actors[0][i], actors[1][i], 0);
                        }
                    } else {
                        fall(i);
                    }
                }
                idleAnimation(i);
            }
        }
        // Lets the player's damage protection expire once its time is up.
        isHurtProtected(false);
    }

    /**
     * Prepares level GameData.level. It resets end and menu state, rereads the level record only
     * when the level changed or data is missing, rebuilds the actor and shot tables and drops
     * images when the tile set changed. It then loads in dependency order (tiles, loading screen,
     * parts, frames, actor types, object check, spawning, layer and part images), fills the
     * loading bar and, on a new level, waits for a key.
     */
    private void loadLevel() {
        flickerData = null;
        talkText = null;
        boolean newLevel = GameData.level != loadedLevel;
        // Actors stay active at least a screen plus 10 pixels away, so nothing on screen stands
        // still.
        if (activeRangeX < screenWidth + 10) {
            activeRangeX = screenWidth + 10;
        }
        if (activeRangeY < screenHeight + 10) {
            activeRangeY = screenHeight + 10;
        }
        clampViewY = true;
        reloadOnKey = false;
        settingsChanged = true;
        levelEnded = false;
        curtainClosed = false;
        endShown = false;
        levelWon = false;
        gameCompleted = false;
        endMarker = null;
        usedPartImages = null;
        redrawScene = false;
        menuOpen = false;
        redrawScene = false;
        viewHeight = screenHeight;
        viewTop = 0;
        screenCols = screenWidth / 10;
        screenRows = viewHeight / 10;
        visibleCols = screenCols;
        visibleRows = screenRows;
        // visibleCols rounds up: 176 / 10 gives 17 whole columns, and since 170 < 176 one more is
        // needed.
        if (screenCols * 10 < screenWidth) {
            visibleCols = screenCols + 1;
        }
        if (screenRows * 10 < viewHeight) {
            visibleRows = screenRows + 1;
        }
        if (newLevel || levelData == null || tileMap == null || actorMap == null || alwaysReloadLevel) {
            if (!keepResources) {
                partImages = null;
            }
            levelData = null;
            int levelCount = lastLevel + 1;
            // With 30 objects and offset 9 this gives 233 - 30 - 3 = 200 blocks, and 9 + 30 * 3 +
            // 200 * 3 = 699, the size of one level record.
            blockCount = 233 - objectCount - levelDataOffset / 3;
            byte first = 0;
            // All level records are read in one block of 699 bytes per level, 3495 bytes for 5
            // levels. If the first resource's first byte is not positive, the other resource is
            // read after a 17 ms pause, repeating until a nonzero first byte appears.
            if (allLevels == null) {
                for (; first == 0; first = allLevels[0]) {
                    allLevels = GameData.resources.readBytes("ll", 699 * levelCount);
                    try {
                        Thread.sleep(17L);
                    } catch (Exception e1) {}
                    if (allLevels[0] > 0) {
                        break;
                    }
                    allLevels = GameData.resources.readBytes("lm", 699 * levelCount);
                }
            }
            levelData = new byte[699];
            int index;
            // The attract level 0 reuses the first record.
            if ((index = GameData.level - 1) < 0) {
                index = 0;
            }
            int pos = 699 * index;
            for (int i = 0; i < 699; i++) {
                levelData[i] = allLevels[pos];
                pos++;
            }
            if (!keepResources) {
                allLevels = null;
            }
            mapCols = unsigned(levelData[0]);
            mapRows = unsigned(levelData[1]);
            topRed = unsigned(levelData[3]);
            topGreen = unsigned(levelData[4]);
            topBlue = unsigned(levelData[5]);
            bottomRed = unsigned(levelData[6]);
            bottomGreen = unsigned(levelData[7]);
            bottomBlue = unsigned(levelData[8]);
            try {
                // The background is the mean of the top and bottom colours; 0 and 255, for
                // example, give 127.
                bgRed = (topRed + bottomRed) / 2;
                bgGreen = (topGreen + bottomGreen) / 2;
                bgBlue = (topBlue + bottomBlue) / 2;
            } catch (Exception e1) {}
            // The map size includes the last cell: 49 columns give 500 pixels, so maxViewX on a
            // 176-pixel screen is 324.
            mapWidth = (mapCols + 1) * 10;
            mapHeight = (mapRows + 1) * 10;
            maxViewX = mapWidth - screenWidth;
            maxViewY = mapHeight - viewHeight;
            tileMap = new byte[mapCols + 1][mapRows + 1];
            actorMap = new byte[mapCols + 1][mapRows + 1];
            // Blocks and tiles belong to a tile set and are dropped when it changes, so placeBlock
            // and loadTiles reread them.
            if (loadedTileSet != (levelData[2] & 1)) {
                blockData = null;
                tiles = null;
            }
            buildMap();
        }
        // Fresh tables on each load, each with one spare slot, so no actor or shot outlives the
        // level.
        actors = new int[25][maxActors + 1];
        shots = new int[18][maxShots + 1];
        boolean tileSetChanged = !keepResources && loadedTileSet != (levelData[2] & 1);
        boolean simpleNewLevel = newLevel && graphicsMode < 1;
        // Images are released and memory is reclaimed when the tile set changed or a new level
        // starts in graphics mode 0.
        if (tileSetChanged || simpleNewLevel) {
            layerImages = null;
            tileImages = null;
            if (!keepResources) {
                partImages = null;
            }
            System.gc();
            try {
                Thread.sleep(33L);
            } catch (Exception e1) {}
        }
        if (GameData.level != loadedLevel && !keepResources) {
            partImages = null;
        }
        if (layerImages == null) {
            partImages = null;
        }
        // Order matters from here: loadTiles sets tileCount for the loading total, loadFrames
        // needs parts, and checkObjectImages needs frames, parts and actor types and edits the
        // object types before spawnObjects reads them.
        loadedTileSet = levelData[2] & 1;
        loadTiles();
        prepareLoadingScreen();
        loadParts();
        loadFrames();
        loadActorTypes();
        checkObjectImages();
        powerItems = new byte[1][powerItemSlots + 1];
        collectiblesLeft = 0;
        // Spawning happens on every load; the settings reload happens only for levels 1 and up,
        // because || stops at true.
        if (GameData.level < 1 || reloadSettings()) {
            spawnObjects();
        }
        for (int i = 0; i < maxActors; i++) {
            // Types 26 to 31 are the collectibles; checkLevelEnd needs all of them taken before a
            // living player can win.
            if (actors[0][i] >= 26 && actors[0][i] <= 31) {
                collectiblesLeft++;
            }
        }
        collectedIcons = new int[collectiblesLeft];
        collectedCount = 0;
        // The view starts at the player's position; followPlayer and the clamps in updateFrame
        // settle it over the first ticks.
        viewX = actors[1][0];
        viewY = actors[2][0];
        if (!keepResources) {
            blockData = null;
        }
        opaqueTiles = graphicsMode < 1;
        loadLayerImages();
        loadPartImages();
        usedPartImages = null;
        // With everything cached nothing was counted; a one-step total makes the bar draw full
        // once.
        if (loadTotal <= 0) {
            loadTotal = screenWidth;
            loadProgress = loadTotal - 1;
            newLevel = true;
        }
        // Pads any steps the loaders did not count, so the bar reaches the end.
        while (loadProgress < loadTotal) {
            advanceLoading();
        }
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception e1) {}
        }
        if (lookArrowImage == null) {
            try {
                lookArrowImage = Image.createImage("/ar2.png");
            } catch (Exception e1) {}
        }
        // The first end check waits about 2.8 s, since checkLevelEnd needs 1777 ms past this time.
        endCheckTime = System.currentTimeMillis() + 999L;
        loadedLevel = GameData.level;
        // A new level shows its loading screen until a key is pressed; a reload goes straight to
        // drawing.
        if (!menuActive && newLevel) {
            waitForKey = true;
        } else {
            redrawScene = true;
        }
        openingHeight = halfHeight;
        talkText = null;
    }

    /**
     * Height of the tile at a cell, from tiles row 6; cells outside the map, or any lookup before
     * loading, give 0 through the catch.
     */
    private final byte tileHeight(int col, int row) {
        byte height = 0;
        try {
            int tile;
            if ((tile = tileMap[col][row]) < 0) {
                tile += 256;
            }
            height = (byte) tiles[6][tile];
        } catch (Exception e1) {}
        return height;
    }

    /**
     * Returns to the main Menu. It resets the view and the flicker data, drops part images unless
     * they are kept and saves changed settings; when the Menu cannot continue and resetOnMenu is
     * set, it also switches to the attract level 0.
     */
    private final void openMenu() {
        loadProgress = 0;
        menuOpen = false;
        viewTop = 0;
        viewHeight = screenHeight;
        flickerData = null;
        if (!keepResources) {
            partImages = null;
        }
        if (settingsChanged) {
            saveSettings();
        }
        if (!Menu.canContinue && resetOnMenu) {
            playing = false;
            GameData.level = 0;
        }
        if (menu == null) {
            menu = new Menu(this);
        } else {
            Menu.updateScreenSize();
        }
        menuActive = true;
    }

    /**
     * Flips blinkShort once at least 233 ms have passed; since it is checked once per tick, with
     * 88 ms ticks it flips every third tick.
     */
    private final void toggleBlinkShort() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkShortTime + 233L) {
            return;
        }
        blinkShortTime = now;
        blinkShort = !blinkShort;
    }

    /**
     * A 333 ms period, which with 88 ms ticks is every fourth tick.
     */
    private final void toggleBlinkMedium() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkMediumTime + 333L) {
            return;
        }
        blinkMediumTime = now;
        blinkMedium = !blinkMedium;
    }

    /**
     * A 433 ms period: every fifth tick at 88 ms.
     */
    private final void toggleBlinkLong() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkLongTime + 433L) {
            return;
        }
        blinkLongTime = now;
        blinkLong = !blinkLong;
    }

    /**
     * Steps endAnimFrame through 0..6 every 133 ms while the level has ended.
     */
    private final void advanceEndAnimation() {
        long now;
        if ((now = System.currentTimeMillis()) < endAnimTime + 133L) {
            return;
        }
        endAnimTime = now;
        endAnimFrame++;
        if (endAnimFrame > 6) {
            endAnimFrame = 0;
        }
    }

    /**
     * Beats in three phases: 0 to -1 and -1 to 1 each wait 77 ms, and 1 back to 0 waits ten times
     * the player's health in ms, so 100 health gives 1000 ms and lower health beats faster. Before
     * actors exist the rest is 1000 ms.
     */
    private final void updateHeartbeat() {
        long now;
        if ((now = System.currentTimeMillis()) > heartbeatTime) {
            long delay = 77L;
            switch (heartbeatPhase) {
                case -1:
                    heartbeatPhase = 1;
                    break;
                case 1:
                    heartbeatPhase = 0;
                    delay = 1000L;
                    if (actors != null) {
                        delay = actors[12][0] * 10;
                    }
                    break;
                default:
                    heartbeatPhase = -1;
                    break;
            }
            heartbeatTime = now + delay;
        }
    }

    /**
     * A four-frame cycle at 128 ms per frame, which drawPrompt also uses for blinking.
     */
    private final void updateLoadingIcon() {
        long now;
        if ((now = System.currentTimeMillis()) - loadingIconTime < 128L) {
            return;
        }
        loadingIconTime = now;
        loadingIconFrame++;
        if (loadingIconFrame > 3) {
            loadingIconFrame = 0;
        }
    }

    /**
     * A 133 ms period: every second tick at 88 ms.
     */
    private final void toggleBlinkFast() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkFastTime + 133L) {
            return;
        }
        blinkFastTime = now;
        blinkFast = !blinkFast;
    }

    /**
     * Steps the walk cycle, or the climb cycle on a ladder, without touching attack, hurt or death
     * frames. With walk frames 1..4, frame 4 wraps to 1, and a frame outside the range starts at
     * 1.
     */
    private final void walkAnimation(int actor) {
        if (onLadder(actor)) {
            climbAnimation(actor);
            return;
        }
        int frame = actors[5][actor];
        frame++;
        if (frame < walkFrameStart) {
            frame = walkFrameStart;
        }
        if (frame >= walkFrameStart + walkFrameCount) {
            frame = walkFrameStart;
        }
        if (actors[5][actor] < attackFrameStart) {
            actors[5][actor] = frame;
        }
    }

    /**
     * The same cycle for the climb range; any frame outside it restarts at climbFrameStart.
     */
    private final void climbAnimation(int actor) {
        int frame = actors[5][actor];
        frame++;
        if (frame < climbFrameStart || frame >= climbFrameStart + climbFrameCount) {
            frame = climbFrameStart;
        }
        if (actors[5][actor] < attackFrameStart) {
            actors[5][actor] = frame;
        }
    }

    /**
     * Called every tick. If the actor moved or is jumping since the last call, it only records the
     * position in fields 8 and 9. A grounded actor that stood still holds a climb frame on a
     * ladder, switches from an air frame to idle, or cycles its idle frames on animTick; types
     * with flag 1 then fire while idle.
     */
    private final void idleAnimation(int actor) {
        if (actors[0][actor] > 0) {
            selectActorType(actor);
            if (!(actors[5][actor] < attackFrameStart)) {
                return;
            }
            if (actors[12][actor] != 0) {
                // Fields 8 and 9 hold the position seen on the last call; setting field 8 to -1
                // elsewhere forces this branch once.
                if (actors[3][actor] > 0 || actors[1][actor] != actors[8][actor] || actors[2][actor] != actors[9][actor]) {
                    actors[8][actor] = actors[1][actor];
                    actors[9][actor] = actors[2][actor];
                    return;
                }
                if (isGrounded(actor)) {
                    if (onLadder(actor)) {
                        if (actors[5][actor] < climbFrameStart) {
                            actors[5][actor] = climbFrameStart;
                        }
                        if (actors[5][actor] >= climbFrameStart + climbFrameCount && actors[5][actor] < attackFrameStart) {
                            actors[5][actor] = climbFrameStart;
                        }
                        if (actors[3][actor] > 0) {
                            actors[3][actor] = 0;
                        }
                        return;
                    }
                    if (actors[5][actor] >= airFrameStart && actors[5][actor] < airFrameStart + airFrameCount) {
                        if (isGrounded(actor)) {
                            actors[5][actor] = idleFrameStart;
                        }
                        return;
                    }
                    if (actors[5][actor] >= idleFrameStart && actors[5][actor] < idleFrameStart + idleFrameCount) {
                        if (animTick) {
                            actors[5][actor]++;
                        }
                        if (actors[5][actor] >= idleFrameStart + idleFrameCount) {
                            actors[5][actor] = idleFrameStart;
                        }
                    } else {
                        actors[5][actor] = idleFrameStart;
                    }
                    // fireShot with strong set skips the explosive path, so such types shoot
                    // instead of exploding.
                    if (actors[0][actor] > 0 && (actorTypes[26][actors[0][actor] - 1] & 1) != 0) {
                        fireShot(actor, true);
                    }
                }
            }
        }
    }

    /**
     * Drawing-side animation clock of 155 ms, called from drawScene; it shares animTick with the
     * 160 ms clock in updateActors, so the flag holds whichever clock ran last.
     */
    private final void updateAnimTick() {
        long now = System.currentTimeMillis();
        animTick = false;
        if (now > drawTickTime + 155L) {
            drawTickTime = now;
            animTick = true;
        }
    }

    /**
     * Moves an actor horizontally by up to distance pixels and returns the signed distance moved.
     * The player moves in 2-pixel steps and others in 4, each checked by canMoveTo at the step's
     * leading edge, stepWidth ahead. The last partial step is 1 pixel, and a blocked 1-pixel step
     * ends the move. For the player, 5 pixels go as 2, 2 and 1.
     */
    private final int moveHorizontal(int actor, int distance) {
        if (distance == 0) {
            return 0;
        }
        int remaining = distance;
        int step = 4;
        if (actor == 0) {
            step = 2;
        }
        int length = distance;
        if (distance < 0) {
            length = -length;
        }
        if (step > length) {
            step = length;
        }
        int stepSize = step;
        int lookAhead = stepWidth(actor);
        int moved = 0;
        if (remaining < 0) {
            step = -step;
            remaining = -remaining;
            lookAhead = -lookAhead;
        }
        int done = 0;
        while (true) {
            int current = done;
            if (done >= remaining) {
                return moved;
            }
            // Switching to 1-pixel steps once less than a full step remains keeps the move from
            // overshooting the distance.
            if (stepSize > 1 && current > remaining - stepSize) {
                stepSize = 1;
                step = step < 0 ? -1 : 1;
            }
            if (canMoveTo(actor, actors[1][actor] + lookAhead + step, actors[2][actor], lookAhead)) {
                actors[1][actor] += step;
                moved += step;
            } else {
                // retry blocked moves one pixel at a time
                if (stepSize <= 1) {
                    return moved;
                }
                // On a block, the counter is rewound by the step just tried, and 1-pixel steps
                // continue from there.
                current -= stepSize;
                stepSize = 1;
                step = step < 0 ? -1 : 1;
            }
            done = current + stepSize;
        }
    }

    /**
     * A facing value of 1 means left and 0 means right; field 6 keeps the distance actually moved,
     * which falling later uses as drift.
     */
    private final void moveLeft(int actor) {
        int moved = moveHorizontal(actor, -actors[13][actor]);
        actors[4][actor] = 1;
        actors[6][actor] = moved;
        if (moved != 0) {
            walkAnimation(actor);
        }
    }

    private final void moveRight(int actor) {
        int moved = moveHorizontal(actor, actors[13][actor]);
        actors[4][actor] = 0;
        actors[6][actor] = moved;
        if (moved != 0) {
            walkAnimation(actor);
        }
    }

    /**
     * Enemy behaviour for types 1..13 that are not attacking and are near the target, of type 7 or
     * 8, recently seen, or on the attract level, where the target is the camera instead of the
     * player. The enemy walks toward the target, stops to attack in range, turns when the target
     * is behind, wanders and turns at walls.
     */
    private final void updateEnemy(int actor) {
        int targetX = actors[1][0];
        int targetY = actors[2][0];
        if (GameData.level < 1) {
            targetX = viewX;
            targetY = viewY;
        }
        selectActorType(actor);
        int type;
        if ((type = actors[0][actor]) < 14 && type > 0 && actors[5][actor] < attackFrameStart && (Math.abs(actors[1][actor] - targetX) < activeRangeX
                && Math.abs(actors[2][actor] - targetY) < activeRangeY || actors[0][actor] == 7 || actors[0][actor] == 8 || actors[18][actor] > 0 || GameData.level < 1)) {
            boolean walked = false;
            boolean inRange = false;
            int oldX = actors[1][actor];
            int oldY = actors[2][actor];
            // Types 8 and 12 roll in their facing direction when grounded and die as soon as a
            // move gets nowhere.
            if ((type == 8 || type == 12) && isGrounded(actor)) {
                if (actors[4][actor] > 0) {
                    moveLeft(actor);
                } else {
                    moveRight(actor);
                }
                if (actors[1][actor] == oldX) {
                    killActor(actor, false);
                }
                return;
            }
            if (actors[0][0] > 0) {
                // dx is how far the target is ahead in the facing direction, negative when behind;
                // the sign is flipped for right-facing actors.
                int dx = actors[1][actor] - targetX;
                int dy = actors[2][actor] - targetY;
                if (actors[4][actor] <= 0) {
                    dx = -dx;
                }
                // Type 7 uses a diagonal measure: twice dx plus dy must be near 0.
                if (type == 7) {
                    dy = dx * 2 + dy;
                }
                if (Math.abs(dy) < 25) {
                    // Half widths of 5 and 5 with reach 5 make the actor close within dx 15, and
                    // with speed 2 minDistance is 13. Types 8, 13 and 9 use a reach that cancels
                    // the widths, so they count as close only at dx 0 or less.
                    int reach = 5;
                    if (type == 8 || type == 13 || type == 9) {
                        reach = -actors[24][0] - actors[24][actor];
                    }
                    boolean close = dx <= actors[24][0] + actors[24][actor] + reach;
                    boolean keepsDistance = (actorTypes[26][actors[0][actor] - 1] & 4) != 0;
                    int minDistance = actors[24][0] + actors[24][actor] + reach - actors[13][actor];
                    if (dx <= screenWidth) {
                        if (dx >= minDistance) {
                            // Normally the actor walks while not close and stops when close; flag
                            // 4 inverts this.
                            if (!close ^ keepsDistance) {
                                if (actors[4][actor] > 0) {
                                    moveLeft(actor);
                                } else {
                                    moveRight(actor);
                                }
                                walked = true;
                                inRange = true;
                            } else {
                                inRange = true;
                                int chance = 53;
                                if (type == 3) {
                                    chance = 15;
                                }
                                // Attacks only when recently on screen or of type 7: 53 percent
                                // per tick (15 for type 3), further limited by startAttack's
                                // shared cooldown.
                                if ((actors[18][actor] > 0 || type == 7) && randomPercent() < chance) {
                                    startAttack(actor, false);
                                }
                            }
                        } else {
                            // Closer than minDistance, the actor keeps walking forward.
                            if (actors[4][actor] > 0) {
                                moveLeft(actor);
                            } else {
                                moveRight(actor);
                            }
                            walked = true;
                        }
                    }
                    // When the target is behind by more than minDistance plus speed, the actor
                    // turns (except types 13 and 4); setting oldY to -1 keeps the blocked check
                    // below from firing.
                    if (type != 13 && type != 4 && -dx > minDistance + actors[13][actor]) {
                        actors[4][actor]++;
                        if (actors[4][actor] > 1) {
                            actors[4][actor] = 0;
                        }
                        actors[6][actor] = -actors[6][actor];
                        oldY = -1;
                        walked = false;
                    }
                }
            }
            // Type 7 and actors with a nonzero wander value keep walking while grounded if they
            // are not engaged.
            if ((type == 7 || actors[23][actor] > 0) && isGrounded(actor) && (walked || !inRange)) {
                if (actors[4][actor] > 0) {
                    moveLeft(actor);
                } else {
                    moveRight(actor);
                }
                walked = true;
            }
            if (!inRange && walked && oldX == actors[1][actor] && oldY == actors[2][actor] && isGrounded(actor)) {
                // blocked: turn around
                actors[4][actor]++;
                if (actors[4][actor] > 1) {
                    actors[4][actor] = 0;
                }
                actors[6][actor] = -actors[6][actor];
                if (actors[4][actor] > 0) {
                    moveLeft(actor);
                } else {
                    moveRight(actor);
                }
            }
            // About 3 percent of the time per animTick the wander value changes: type 7 gets a
            // random percent, and other types toggle bit 0.
            if (animTick && randomPercent() < 3) {
                if (type == 7) {
                    actors[23][actor] = randomPercent();
                } else {
                    actors[23][actor] = actors[23][actor] ^ 1;
                }
            }
        }
        isHurtProtected(false);
    }

    /**
     * Moves to the next page of speech, one box height's worth of lines: 40 pixels of 10-pixel
     * lines is 4 lines. Past the end, or on any failure, the speech closes.
     */
    private final void nextTalkPage() {
        try {
            talkLine += talkHeight / textFont.getHeight();
            if (talkLine >= talkText.length) {
                talkLine = 0;
                talkText = null;
            }
            return;
        } catch (Exception e1) {
            talkText = null;
            return;
        }
    }

    /**
     * Stamps the level's block records into tileMap. They follow the object records, starting at 9
     * + 30 * 3 = 99, each as col, row and block number plus one, where 0 means empty. A failure
     * stops the remaining records.
     */
    private final void placeBlocks() {
        int pos = levelDataOffset + objectCount * 3;
        try {
            for (int i = 0; i < blockCount; i++) {
                int col = unsigned(levelData[pos]);
                pos++;
                int row = unsigned(levelData[pos]);
                pos++;
                int block = unsigned(levelData[pos]);
                pos++;
                if (block > 0) {
                    placeBlock(block - 1, col, row);
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * True when the facing field is zero or less, the value moveRight sets; drawActorAt uses it as
     * the mirror flag.
     */
    private final boolean facesRight(int actor) {
        if (actors[4][actor] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the UI thread. Loading screens take precedence, then the Menu when not playing, then
     * the scene with its overlays: pause menu, level end, closed curtain, continue arrow, frame
     * time in debug mode and speech. The scene is redrawn only when redrawScene is set, and an
     * in-game Menu is drawn last, over everything.
     */
    public final void paint(Graphics graphics) {
        if (notReady) {
            return;
        }
        try {
            // One loading-screen paint consumes both request flags.
            if (loadingScreenPending || loadingRepaint) {
                drawLoadingScreen(graphics);
            }
            if (loadingRepaint || loadingScreenPending) {
                loadingRepaint = false;
                loadingScreenPending = false;
                return;
            }
            if (menuActive && !playing) {
                try {
                    menu.paint(graphics);
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            if (exiting) {
                return;
            }
            if (loadingBarPending) {
                drawLoadingScreen(graphics);
                return;
            }
            // redrawScene stays set during play; drawScene clears it only while the pause menu is
            // open, so the menu stays drawn over a still scene.
            if (redrawScene) {
                drawScene(graphics);
            }
            if (menuOpen) {
                drawPauseMenu(graphics);
            }
            if (levelEnded) {
                drawLevelEnd(graphics);
            }
            if (curtainClosed) {
                drawCurtainClosed(graphics);
            }
            if (endShown) {
                drawContinueArrow(graphics);
            }
            if (Menu.debug) {
                Menu.font.drawString(graphics, String.valueOf(frameTime), 1, screenHeight - 1 - Menu.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            if (talkText != null) {
                drawTalk(graphics);
            }
        } catch (Exception e1) {}
        // Exceptions above are caught so a drawing failure does not escape paint.
        if (menuActive && playing) {
            try {
                menu.paint(graphics);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    // Result: 0 the y probed, 1 the ground y, 2 column, 3 row, 4 surface kind
    private final int[] probeGround(int x, int y) {
        int[] result = new int[5];
        result[1] = 1;
        try {
            // The column is taken at the actor's centre (x + 5) and the row from the actor's top.
            int col = (x + 5) / 10;
            int row = y / 10;
            result[2] = col;
            result[3] = row;
            int offsetX = x + 5 - col * 10;
            int offsetY = y - row * 10;
            int groundTile = 0;
            int depth = 10;
            int groundRow = row;
            int currentRow = row;
            int currentTile = 0;
            int aboveTile = 0;
            // Ground is found by looking at the actor's own row and then up to two rows below for
            // a tile with height; depth goes 10, 0 and -10 as the search moves down.
            if (row > 0 && row - 1 <= mapRows) {
                aboveTile = tileMap[col][row - 1];
            }
            if (groundRow <= mapRows) {
                if (tileHeight(col, groundRow) <= 0) {
                    groundRow++;
                    currentRow++;
                    depth -= 10;
                }
                try {
                    currentTile = tileMap[col][currentRow];
                } catch (Exception e1) {}
            }
            if (groundRow <= mapRows && tileHeight(col, groundRow) <= 0) {
                groundRow++;
                depth -= 10;
            }
            byte height = 0;
            if (groundRow <= mapRows) {
                height = tileHeight(col, groundRow);
                groundTile = tileMap[col][groundRow];
            }
            if (currentTile < 0) {
                currentTile += 256;
            }
            if (aboveTile < 0) {
                aboveTile += 256;
            }
            if (groundTile < 0) {
                groundTile += 256;
            }
            // The surface is the found height minus 1, or 20 when no row had any height.
            int surface = height - 1;
            if (height <= 0) {
                surface = 20;
            }
            onSlope = false;
            boolean slope = false;
            // Kind 2 and 3 tiles slope by tiles[9]: the ground shifts by offsetX / tiles[9] (a
            // factor of 2 at offset 6 adds 3), and a negative factor also shifts it by 10 /
            // factor. Kind 2 sets onSlope and reports 1000, while kind 3 reports 500.
            if ((tiles[8][groundTile] == 2 || tiles[8][groundTile] == 3) && tiles[9][groundTile] != 0) {
                surface = (tiles[9][groundTile] > 0 ? surface : surface - 10 / tiles[9][groundTile]) + offsetX / tiles[9][groundTile];
                slope = true;
                if (tiles[8][groundTile] == 2) {
                    onSlope = true;
                } else {
                    slope = false;
                    groundTile = 500;
                }
            }
            if (tiles[8][groundTile] == 4) {
                groundTile = 500;
            }
            if (slope) {
                groundTile = 1000;
            }
            result[4] = groundTile;
            // For example, an actor at y 40 over an empty own row and a row-5 tile of height 1
            // gets depth 0 and ground 40 + 0 - 0 = 40, so it stands.
            int groundY = row * 10 + surface - depth;
            // Kind 1 in the own cell reports 2000; a kind-1 tile above, or 2000 in the lower half
            // of the cell, adds 4000, giving 4000 or 6000. These are the values the climbing
            // checks compare.
            if (tiles[8][currentTile] == 1) {
                result[4] = 2000;
            }
            if (tiles[8][aboveTile] == 1 || result[4] == 2000 && offsetY >= 5) {
                if (result[4] < 2000) {
                    result[4] = 0;
                }
                result[4] += 4000;
            }
            result[0] = y;
            result[1] = groundY;
        } catch (Exception e1) {}
        return result;
    }

    private final int[] probeActor(int actor) {
        return probeGround(actors[1][actor], actors[2][actor]);
    }

    /**
     * Marks a shot finished once; shots with damage 100 or more, such as powered and explosive
     * shots, leave an explosion where they end.
     */
    private final void endShot(int shot) {
        if (shots[7][shot] <= 0) {
            shots[7][shot] = 1;
            if (shots[9][shot] >= 100) {
                addExplosion(shots[1][shot], shots[2][shot]);
            }
        }
    }

    /**
     * Synchronous repaint that makes paint draw only the loading screen.
     */
    final void repaintLoading() {
        loadingRepaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Moves one shot per tick and frees it once it leaves the map or strays more than 30 pixels
     * past the screen. A stationary shot tied to its owner's hit part ends a few ticks after the
     * owner's attack frames finish, or when the owner has no health.
     */
    private final void updateShot(int shot) {
        int x = shots[1][shot];
        int y = shots[2][shot];
        int screenX = x - viewX;
        int screenY = y - viewY;
        if (shots[7][shot] < 0 && shots[8][shot] >= 3) {
            shots[7][shot]++;
        }
        if (x >= -10 && x <= mapWidth && y > -10 && y <= mapHeight + 10 && screenX >= -30 && screenX <= screenWidth + 30 && screenY >= -30
                && screenY <= screenHeight + 30) {
            if (actors[0][0] > 0) {
                checkShotHits(shot);
            }
            // Bit 1 of field 8 marks the shot as having been on screen.
            shots[8][shot] |= 2;
            if (shots[16][shot] > 0) {
                shots[16][shot]--;
            }
            if (shots[0][shot] > 0 && shots[7][shot] <= 0) {
                shots[1][shot] += shots[3][shot];
                shots[2][shot] += shots[4][shot];
                int owner = shots[13][shot];
                // Shots from owners of type 11 and 7 turn into actors of type 12 or 8 once the
                // owner's frame is below that type's attack start, so the thrown object continues
                // as an actor.
                if (actors[0][owner] == 11 && actors[5][owner] < actorTypes[17][10]) {
                    shots[0][shot] = 0;
                    spawnActor(12, shots[1][shot], shots[2][shot] + shots[12][shot] - 10 - 4, shots[3][shot] < 0);
                }
                if (actors[0][owner] == 7 && actors[5][owner] < actorTypes[17][6]) {
                    shots[0][shot] = 0;
                    spawnActor(8, shots[1][shot] - 5, shots[2][shot] + shots[12][shot] - 10, shots[3][shot] < 0);
                }
                try {
                    // While the owner is attacking, a drawing pass without graphics moves the shot
                    // onto the owner's hit part; otherwise field 14 counts the ticks since.
                    if (owner >= 0 && actors[5][owner] >= actorTypes[17][shots[10][shot] - 1]) {
                        drawActor(null, owner);
                    }
                    if (owner >= 0 && actors[5][owner] < actorTypes[17][shots[10][shot] - 1]) {
                        shots[14][shot]++;
                    }
                } catch (Exception e1) {}
                // A shot with no speed ends after more than 2 such ticks, or when its owner has no
                // health.
                if (shots[3][shot] == 0 && shots[4][shot] == 0 && (shots[14][shot] > 2 || actors[12][owner] <= 0)) {
                    endShot(shot);
                }
            }
            return;
        }
        shots[0][shot] = 0;
    }

    /**
     * Finished shots are freed one tick after ending.
     */
    private final void updateShots() {
        for (int i = 0; i < maxShots; i++) {
            if (shots[0][i] > 0) {
                if (shots[7][i] <= 0) {
                    updateShot(i);
                } else {
                    shots[0][i] = 0;
                }
            }
        }
    }

    /**
     * Applies damage to an actor, with a shot as the cause or -1 for contact and area damage.
     * Map-placed objects are hit only when explosive or of type 15, and dying actors only end the
     * shot. A shot is moved onto the target, hidden and ended, and it pushes actors below type 14
     * by half its x speed. The player ignores damage while invincible or protected, and a hit of
     * 10 or more starts 2300 ms of protection.
     */
    private final void damageActor(int shot, int actor, int damage) {
        selectActorType(actor);
        int push = 0;
        if (actor >= actorLimit && !isExplosive(actor) && actors[0][actor] != 15) {
            return;
        }
        if (actors[5][actor] >= dieFrameStart) {
            if (shot >= 0) {
                endShot(shot);
            }
            return;
        }
        if (shot >= 0) {
            if (shots[10][shot] == 7) {
                actors[5][actor] = hurtFrameStart;
            }
            shots[1][shot] = actors[1][actor] + 5;
            shots[2][shot] = actors[2][actor] + 10 - 1;
            // Setting field 16 to -1 hides the shot in drawShots until it is freed.
            shots[16][shot] = -1;
            if (actors[0][actor] < 14) {
                push = shots[3][shot];
                if (actors[0][actor] == 7) {
                    push = 0;
                }
                moveHorizontal(actor, push >> 1);
            }
            endShot(shot);
        }
        // Resets the sub-tick counter so hurt and action frames restart their timing.
        actors[15][actor] = 0;
        if (actor == 0 && (invincible || hurtProtected)) {
            return;
        }
        actors[12][actor] -= damage;
        if (actor > 0 && actors[12][actor] > 0) {
            playEffect(1);
        }
        if (actors[12][actor] <= 0) {
            moveHorizontal(actor, push >> 1);
            // Type 7 is not killed at zero health here; it dies when it lands, in onGround.
            if (actors[0][actor] != 7) {
                killActor(actor, false);
            }
            return;
        }
        if (actor == 0 && damage >= 10) {
            hurtTime = System.currentTimeMillis();
            hurtProtected = true;
            playEffect(2);
        }
    }

    private final void hitActor(int shot, int actor) {
        damageActor(shot, actor, shots[9][shot]);
    }

    private final void reloadLevel() {
        loadLevel();
    }

    /**
     * Draws a full frame: background, map tiles, map-placed actors, ordinary actors, shots,
     * explosions, HUD, arrow and the opening bands. Once the curtain is closed nothing is drawn
     * here unless the game is completed.
     */
    private final void drawScene(Graphics graphics) {
        if (curtainClosed && !gameCompleted) {
            return;
        }
        menuFirstDraw = true;
        if (menuOpen) {
            redrawScene = false;
        }
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        graphics.setColor(bgRed, bgGreen, bgBlue);
        graphics.fillRect(0, viewTop, screenWidth, viewHeight);
        graphics.setColor(0);
        updateAnimTick();
        // Two passes: tiles first, then map-placed actors over every tile, so larger objects are
        // not cut by neighbouring tiles.
        drawTiles(graphics, true, false);
        drawTiles(graphics, false, true);
        drawActors(graphics);
        drawShots(graphics);
        drawExplosions(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!levelEnded) {
            drawHud(graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (lookMode) {
            drawLookArrows(graphics);
            graphics.setColor(65535);
            graphics.drawRect(0, viewTop, screenWidth - 1, viewHeight - 1);
        } else if (arrowImage != null) {
            graphics.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1), viewTop + viewHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        drawOpening(graphics);
    }

    /**
     * Walks the visible cells plus one on each side. The map pass draws tiles, swaps kind-7 tiles
     * for their replacement and shows animated alternates while blinkShort is set; the actor pass
     * draws each map-placed actor once.
     */
    private final void drawTiles(Graphics graphics, boolean drawMap, boolean drawMapActors) {
        boolean prerendered = prerenderTiles && opaqueTiles;
        int color = graphics.getColor();
        int cols = visibleCols;
        int rows = visibleRows;
        // viewX 37 gives first column 3 and an offset of 7, so drawing starts at -10 - 7 = -17 for
        // the cell to the left of it.
        int firstCol = viewX / 10;
        int firstRow = viewY / 10;
        int offsetX = viewX - firstCol * 10;
        int offsetY = viewY - firstRow * 10;
        int lastCol = mapCols;
        int lastRow = mapRows;
        int startX = -10 - offsetX;
        int y = -10 - offsetY + viewTop;
        if (drawMapActors) {
            drawPass++;
        }
        for (int row = -1; row <= rows; row++) {
            int x = startX;
            for (int col = -1; col <= cols; col++) {
                int mapCol = col + firstCol;
                int mapRow = row + firstRow;
                if (mapCol >= 0 && mapCol <= lastCol && mapRow >= 0 && mapRow <= lastRow) {
                    if (drawMap) {
                        int tile;
                        if ((tile = tileMap[mapCol][mapRow]) < 0) {
                            tile += 256;
                        }
                        // A kind-7 tile is drawn as itself this once, and the map then holds its
                        // tiles[9] replacement from the next frame on.
                        if (tiles[8][tile] == 7) {
                            tileMap[mapCol][mapRow] = (byte) tiles[9][tile];
                        }
                        // Tiles below animatedTileLimit that have an alternate show it on every
                        // other blinkShort phase.
                        if (blinkShort && tile < animatedTileLimit && tiles[7][tile] != 0) {
                            tile = tiles[7][tile];
                        }
                        if (tile != 0) {
                            if (prerendered) {
                                try {
                                    graphics.drawImage(tileImages[tile], x + tiles[4][tile], y + tiles[5][tile], Graphics.TOP | Graphics.LEFT);
                                } catch (Exception e1) {}
                            } else {
                                drawTile(graphics, tile, x, y);
                            }
                        }
                    }
                    int actor;
                    // drawPass stamps field 18 so an actor covering several cells is drawn once
                    // per pass; this pass also runs the actor's animations, since updateFrame does
                    // not step map-placed slots.
                    if (drawMapActors && (actor = actorMap[mapCol][mapRow] - 1) >= 0 && actors[0][actor] != 0 && actors[18][actor] != drawPass) {
                        updateActionAnimation(actor);
                        idleAnimation(actor);
                        drawActor(graphics, actor);
                        actors[18][actor] = drawPass;
                    }
                } else if (drawMap) {
                    // Cells outside the map are painted black.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(x, y, 10, 10);
                }
                x += 10;
            }
            y += 10;
        }
        graphics.setColor(color);
    }

    /**
     * About every 1777 ms, counts the living player and the enemies among the ordinary slots. The
     * level ends as a loss when the player is gone, and as a win when the player lives with no
     * enemies and no collectibles left. A win records progress, and winning past lastLevel
     * completes the game and restarts at level 1.
     */
    private final void checkLevelEnd() {
        long now;
        if ((now = System.currentTimeMillis()) - endCheckTime >= 1777L && !menuOpen && !levelEnded && !exiting) {
            endCheckTime = now;
            int players = 0;
            int enemies = 0;
            for (int i = 0; i < actorLimit; i++) {
                // Enemies are types 1..13 other than 8 and 13; a finished dead player has a
                // negative type and is not counted.
                if (actors[0][i] > 0 && actors[0][i] < 14 && actors[0][i] != 8 && actors[0][i] != 13) {
                    if (i == 0) {
                        players++;
                    } else {
                        enemies++;
                    }
                }
            }
            // Collectibles left keep the level running while the player lives.
            if (players > 0 && collectiblesLeft > 0) {
                return;
            }
            if (!levelWon) {
                if (players > 0 && enemies > 0) {
                    return;
                }
                levelWon = players > 0;
            }
            menuOpen = false;
            levelEnded = true;
            if (levelWon) {
                GameData.changed = true;
                playEffect(3);
                // holdLevel keeps the same level number after a win.
                if (!holdLevel) {
                    GameData.level++;
                }
                if (GameData.level > GameData.maxLevel) {
                    GameData.maxLevel = GameData.level;
                }
                // With lastLevel 4, winning level 4 without holdLevel raises the level to 5, so
                // maxLevel 5 exceeds 4 and the game counts as completed.
                if (GameData.maxLevel > lastLevel) {
                    GameData.maxLevel = lastLevel;
                    GameData.level = GameData.maxLevel;
                    GameData.resumeGame = 0;
                    GameData.level = 1;
                    GameData.progress = 0;
                    gameCompleted = true;
                    reloadOnKey = false;
                } else {
                    gameCompleted = false;
                    reloadOnKey = true;
                }
            } else {
                playEffect(4);
                reloadOnKey = true;
            }
            settingsChanged = true;
            saveSettings();
            return;
        }
    }

    /**
     * Explosion frames are consecutive parts from the base part: 203 to 206 for 4 frames.
     */
    private final void drawExplosion(Graphics graphics, int index) {
        try {
            if (levelEnded || explosions[0][index] <= 0) {
                return;
            }
            drawPart(graphics, explosions[0][index] + explosions[5][index], explosions[1][index] - viewX, explosions[2][index] - viewY, false);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Draws the health icon, the hearts, the powered-shot count and the collected icons. The icon
     * changes at 75, 50 and 25 health. Each heart covers 34 health, twice baseDamage, so 100
     * health gives hearts at 100, 66 and 32. The last heart blinks when it covers baseDamage or
     * less, as at 10 health.
     */
    private final void drawHud(Graphics graphics) {
        try {
            int top = hudTop + 3;
            int health;
            if ((health = actors[12][0]) < 0) {
                health = 0;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int icon = 37;
            if (health <= 75) {
                icon = 40;
            }
            if (health <= 50) {
                icon = 42;
            }
            if (health <= 25) {
                icon = 41;
            }
            int iconY = top + parts[icon][3];
            int x = 2 + parts[icon][2];
            drawPart(graphics, icon, x, iconY, true);
            x += 2;
            int heartY = top + parts[235][3];
            int lastHeart = health - baseDamage;
            int heartValue = baseDamage * 2;
            int rowStart = x;
            while (health > 0) {
                if (lastHeart > 0 || blinkShort) {
                    drawPart(graphics, 235, x, heartY, false);
                }
                x += parts[235][2] + 2;
                health -= heartValue;
                lastHeart -= heartValue;
            }
            int itemY = heartY + (parts[236][3] + 2);
            int itemX = rowStart;
            // One icon per powered shot, in a row under the hearts, each overlapping the previous
            // by one pixel.
            for (int i = 0; i < powerItems[0][1]; i++) {
                drawPart(graphics, 236, itemX, itemY, false);
                itemX += parts[236][2] - 1;
            }
            // Collected icons stack down the right edge in the order they were taken.
            if (collectedIcons != null) {
                int right = screenWidth - 2;
                int y = 2;
                for (int i = 0; i < collectedIcons.length; i++) {
                    if (collectedIcons[i] > 0) {
                        int part = collectedIcons[i] - 1;
                        drawPart(graphics, part, right - parts[part][2], y + parts[part][3], false);
                        y += parts[part][3] + 2;
                    }
                }
                return;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Draws the loading screen; with null graphics it only wraps the level's description text.
     * With a backdrop image the text sits beside it, and while exiting or under the Menu only
     * title 5 is drawn near the bottom. Below the title a bar shows loadProgress over loadTotal
     * (500 of 1000 on a 60-pixel bar fills 30), and the prompt goes below the bar.
     */
    private void drawLoadingScreen(Graphics graphics) {
        if (graphics != null && !loadingBarPending && !waitForKey) {
            clearLoadingScreen = true;
        }
        int y = titleY;
        int titleIndex = 0;
        if (exiting || menuActive) {
            titleIndex = 5;
            y = screenHeight - Menu.font.getHeight() - 3;
            clearLoadingScreen = true;
        }
        try {
            if (Menu.loadingImage != null && titleIndex == 0) {
                titleY = (screenHeight - Menu.loadingImage.getHeight()) / 2 - Menu.font.getHeight();
                descriptionLeft = Menu.loadingImage.getWidth() + textMargin;
                descriptionY = screenHeight - Menu.loadingImage.getHeight();
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(Menu.loadingImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else if (clearLoadingScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            clearLoadingScreen = false;
        } catch (Exception e1) {}
        // Wrapped once per load; each line that does not end in a space gets one appended.
        if (graphics == null && descriptionLines == null && !menuActive && titleIndex == 0) {
            try {
                descriptionLines = GameData.wrapText(levelNames[GameData.level], textFont, screenWidth - textMargin - descriptionLeft, true);
                for (int i = 0; i < descriptionLines.length; i++) {
                    if (descriptionLines[i].charAt(descriptionLines[i].length() - 1) != ' ') {
                        descriptionLines[i] = new StringBuffer().append(descriptionLines[i]).append(" ").toString();
                    }
                }
            } catch (Exception e1) {}
        }
        try {
            graphics.setFont(Menu.menuFont);
            graphics.setColor(Menu.textColor);
            int lineY = descriptionY;
            String title = texts[1][titleIndex];
            int titleWidth = Menu.font.stringWidth(title);
            int titleX = (screenWidth - titleWidth) / 2;
            if (titleIndex == 0) {
                y = titleY;
            }
            Menu.font.drawString(graphics, title, titleX, y, Graphics.TOP | Graphics.LEFT);
            if (titleIndex != 0) {
                return;
            }
            if (descriptionLines != null) {
                for (int i = 0; i < descriptionLines.length; i++) {
                    if (descriptionLeft > textMargin) {
                        textFont.drawString(graphics, descriptionLines[i], screenWidth - textMargin + 3, lineY, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        textFont.drawString(graphics, descriptionLines[i], halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    }
                    lineY += textFont.getHeight() + 1;
                }
            }
            int barWidth = titleWidth + 3 + 3;
            loadingBarWidth = barWidth;
            int fill = loadTotal <= 0 ? barWidth : loadProgress * barWidth / loadTotal;
            int barX = titleX - 3;
            int barY = titleY + Menu.font.getHeight() + 3;
            graphics.setColor(16777215);
            graphics.fillRect(barX, barY, fill, 5);
            graphics.setColor(70, 179, 255);
            graphics.drawRect(barX, barY, barWidth - 1, 4);
            promptY = barY + 5 + 3;
        } catch (Exception e1) {
            // A failure here disables the loading icon for later screens.
            showLoadingIcon = false;
        }
        drawPrompt(graphics);
    }

    /**
     * Counts one loading step and repaints the bar only when its fill has grown by a step (4
     * pixels, or the icon width when the icon is shown) or loading has reached its end. With 840
     * steps on a 168-pixel bar each step adds 0.2 pixels, so it repaints about every 20 steps.
     */
    private final void advanceLoading() {
        if (showLoadingIcon) {
            updateLoadingIcon();
        }
        try {
            if (loadTotal <= 0) {
                loadingBarFill = loadingBarWidth;
            } else {
                loadingBarFill = loadProgress * loadingBarWidth / loadTotal;
            }
            int step = 4;
            try {
                if (showLoadingIcon) {
                    step = loadingIcon.getWidth();
                }
            } catch (Exception e1) {}
            if (loadingBarFill >= loadingBarDrawn + step || loadProgress >= loadTotal - 1) {
                loadingBarPending = true;
                repaint();
                serviceRepaints();
                loadingBarPending = false;
                try {
                    // A 1 ms sleep lets other threads run during long loads.
                    Thread.sleep(1L);
                } catch (Exception e1) {}
                loadingBarDrawn = loadingBarFill;
            }
            if (loadProgress < loadTotal) {
                loadProgress++;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Draws one tile at cell x, y by clipping its source area out of a layer image, or out of part
     * image index - 128 for an index of 128 and up. A tile with zero size but two tile ids in its
     * source fields is drawn as those two tiles at the same place.
     */
    private final void drawTile(Graphics graphics, int tile, int x, int y) {
        try {
            int drawX = x + tiles[4][tile];
            int drawY = y + tiles[5][tile];
            if (tiles[2][tile] > 0 && tiles[3][tile] > 0) {
                if (drawX < screenWidth && drawY < screenHeight) {
                    int width = tiles[2][tile];
                    int height = tiles[3][tile];
                    // The clip is trimmed to the screen's right and bottom edges.
                    if (width > screenWidth - drawX) {
                        width = screenWidth - drawX;
                    }
                    if (height > screenHeight - drawY) {
                        height = screenHeight - drawY;
                    }
                    graphics.setClip(drawX, drawY, width, height);
                    if (tiles[10][tile] >= 128) {
                        graphics.drawImage(partImages[tiles[10][tile] - 128], drawX - tiles[0][tile], drawY - tiles[1][tile], Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                    graphics.drawImage(layerImages[tiles[10][tile]], drawX - tiles[0][tile], drawY - tiles[1][tile], Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            // a tile without size is made of two other tiles
            if (tiles[2][tile] == 0 && tiles[3][tile] == 0 && tiles[0][tile] != 0 && tiles[1][tile] != 0) {
                drawTile(graphics, tiles[0][tile], drawX, drawY);
                drawTile(graphics, tiles[1][tile], drawX, drawY);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * The opening bands shrink by 32 pixels per frame, taking 4 frames for a half height of 104;
     * speech timing restarts so a page's time counts only after the opening.
     */
    private final void drawOpening(Graphics graphics) {
        if (openingHeight <= 0) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, openingHeight);
        graphics.fillRect(0, screenHeight - openingHeight, screenWidth, openingHeight);
        openingHeight -= 32;
        talkTime = System.currentTimeMillis();
    }

    private final void drawLookArrows(Graphics graphics) {
        if (lookArrowImage != null && lookMode) {
            // The arrows sit at the left, right, top and bottom edges,
            // each reaching two thirds of its width past the edge.
            int offset = lookArrowImage.getWidth() / 3 * 2;
            graphics.drawImage(lookArrowImage, 1 - offset, halfHeight, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(lookArrowImage, screenWidth - 1 + offset, halfHeight, Graphics.VCENTER | Graphics.RIGHT);
            graphics.drawImage(lookArrowImage, halfWidth, 1 - offset, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(lookArrowImage, halfWidth, screenHeight - 1 + offset, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws a part at screen x, y, where y is the bottom line: the offset fields shift it and the
     * part's height rises from there. When mirrored it flips its x offset, takes the mirrored
     * image 15 slots on and mirrors the source x; images 10 and up have no mirrored copy and keep
     * their orientation, but still anchor at the right. Parts with an image of 128 and up come
     * from layer images.
     */
    private final void drawPart(Graphics graphics, int part, int x, int y, boolean mirrored) {
        try {
            if (parts[part] == null) {
                return;
            }
            boolean alignRight = mirrored;
            int image;
            if ((image = parts[part][6]) >= 10) {
                mirrored = false;
            }
            int anchor = Graphics.LEFT;
            int offsetX = parts[part][4] + partOffsetX;
            int mirrorOffset = 0;
            if (alignRight) {
                anchor = Graphics.RIGHT;
            }
            if (mirrored) {
                offsetX = -offsetX;
                mirrorOffset = 15;
            }
            int drawX = x + offsetX;
            int bottom = y + parts[part][5];
            if (parts[part][2] == 0 || parts[part][3] == 0) {
                return;
            }
            int drawY = bottom - parts[part][3];
            if (anchor == Graphics.RIGHT) {
                drawX -= parts[part][2];
            }
            int width = parts[part][2];
            int height = parts[part][3];
            // Parts entirely off screen are skipped, and the clip is cut to the screen edge.
            if (drawX + width < 0 || drawY + height < 0 || drawX >= screenWidth || drawY >= screenHeight) {
                return;
            }
            if (width > screenWidth - drawX) {
                width = screenWidth - drawX;
            }
            if (height > screenHeight - drawY) {
                height = screenHeight - drawY;
            }
            graphics.setClip(drawX, drawY, width, height);
            int sourceX = parts[part][0];
            if (image >= 128) {
                image -= 128;
                graphics.drawImage(layerImages[image], drawX - sourceX, drawY - parts[part][1], Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (mirrored) {
                // Source x in a mirrored image: an image width of 100, source x 10 and part width
                // 20 give 100 - 10 - 20 = 70.
                sourceX = partImages[image].getWidth() - parts[part][0] - parts[part][2];
            }
            graphics.drawImage(partImages[image + mirrorOffset], drawX - sourceX, drawY - parts[part][1], Graphics.TOP | Graphics.LEFT);
        } catch (Exception e1) {}
    }

    /**
     * Draws an actor's current frame with its cell's top-left at x, y and, for hit-box parts,
     * updates its shot; with null graphics only the shot updates happen, because drawPart fails
     * quietly. It also fills chains: a part flagged 2 starts a chain, and later parts flagged 4 or
     * 8 fill the gap back to it with copies of the chain part.
     */
    private final void drawActorAt(Graphics graphics, int actor, int x, int y) {
        int chainPart = 0;
        int chainX = 0;
        int chainY = 0;
        short chainStep = 2;
        chainActive = false;
        if (actor == 0 && menuActive) {
            return;
        }
        try {
            int type;
            if ((type = actors[0][actor]) == 0) {
                return;
            }
            int frame = actors[5][actor];
            if (type < 0) {
                type = -type;
            }
            int typeIndex = type - 1;
            // Flag 0x10 bobs the actor one pixel up or down with blinkShort.
            if ((actorTypes[26][typeIndex] & 0x10) != 0) {
                y--;
                if (blinkShort) {
                    y += 2;
                }
            }
            if (debugFrame >= 0) {
                frame = debugFrame;
            }
            // Frame coordinates are relative to the bottom centre of the 10-pixel cell.
            int baseX = x + 5;
            int baseY = y + 10;
            int firstFrame;
            if ((firstFrame = actorTypes[0][typeIndex]) < 0) {
                firstFrame += 256;
            }
            if (typeIndex >= 21) {
                firstFrame += 256;
            }
            int frameIndex = firstFrame + frame;
            // A missing frame falls back to the type's first idle frame.
            if (frames[frameIndex] == null && frame >= 0) {
                frameIndex = firstFrame + actorTypes[7][typeIndex];
            }
            if (frames[frameIndex] == null) {
                return;
            }
            // A protected player is skipped on every other tick, which makes it flicker.
            if (!levelEnded && actor == 0 && hurtProtected && blinkFrame && actors[5][actor] < attackFrameStart) {
                return;
            }
            boolean mirrored = facesRight(actor);
            if (type >= 14) {
                mirrored = false;
            }
            for (int k = 0; k < frames[frameIndex].length; k += 3) {
                boolean flip = mirrored;
                int partX = frames[frameIndex][0 + k];
                int part;
                if ((part = frames[frameIndex][2 + k]) < 0) {
                    part += 256;
                }
                if (flip) {
                    partX = -partX;
                }
                if (part > 0) {
                    drawPart(graphics, part - 1, baseX + partX, baseY + frames[frameIndex][1 + k], flip);
                    short flags;
                    boolean hitBox = ((flags = parts[part - 1][7]) & 1) != 0;
                    boolean chainStart = (flags & 2) != 0;
                    boolean chainHorizontal = (flags & 4) != 0;
                    boolean chainVertical = (flags & 8) != 0;
                    // fill the gap between a chain start and this part
                    if (chainActive && chainHorizontal) {
                        int partLeft;
                        if ((partLeft = baseX + partX) < chainX) {
                            int from;
                            if ((from = partLeft + parts[part - 1][2]) < chainX) {
                                // The horizontal fill steps by the chain part's width from this
                                // part's edge to the chain start.
                                for (int cx = from; cx < chainX; cx += chainStep) {
                                    drawPart(graphics, chainPart - 1, cx, chainY, flip);
                                }
                            }
                        } else {
                            int from;
                            if ((from = partLeft - parts[part - 1][2]) > chainX) {
                                for (int cx = from; cx > chainX; cx -= chainStep) {
                                    drawPart(graphics, chainPart - 1, cx, chainY, flip);
                                }
                            }
                        }
                    }
                    int partTop;
                    if (chainActive && chainVertical && (partTop = baseY + frames[frameIndex][1 + k] - parts[part - 1][3]) > chainY) {
                        // The vertical fill steps by the chain part's height from the chain start
                        // down to this part's top.
                        for (int cy = chainY; cy <= partTop; cy += parts[chainPart - 1][3]) {
                            drawPart(graphics, chainPart - 1, chainX, cy, flip);
                        }
                    }
                    if (hitBox) {
                        int boxX = baseX + partX;
                        int offset = partOffsetX;
                        if (flip) {
                            boxX -= parts[part - 1][2];
                            offset = -offset;
                        }
                        updateHitBox(actor, part, boxX + offset, baseY + frames[frameIndex][1 + k] - parts[part - 1][3], 0);
                    }
                    if (chainStart) {
                        chainActive = true;
                        chainPart = part;
                        chainX = baseX + partX;
                        chainY = baseY + frames[frameIndex][1 + k];
                        chainStep = parts[chainPart - 1][2];
                    }
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private final void drawActor(Graphics graphics, int actor) {
        drawActorAt(graphics, actor, actors[1][actor] - viewX, actors[2][actor] - viewY + viewTop);
    }

    /**
     * Returns 0..99 as Math.abs of the remainder of a signed random int.
     */
    private int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * High and low byte read as 0..65535: 1 and 44 give 300.
     */
    static final int toUnsignedShort(byte high, byte low) {
        return 256 * unsigned(high) + unsigned(low);
    }

    /**
     * Splits a value into high and low signed bytes, taking negatives as 65536 plus the value: 300
     * gives 1 and 44, and -1 gives -1 and -1.
     */
    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    /**
     * Like toUnsignedShort, but values above 32767 wrap negative: -1 and -1 give -1.
     */
    static final int toSignedShort(byte high, byte low) {
        int value;
        if ((value = 256 * unsigned(high) + unsigned(low)) > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Game thread. It loads fonts, text, settings and prompt images and shows the Menu if it is
     * active, then repeats: load or resume a level, wait for a key on a new level, and run ticks
     * until the Menu, a reload request or exit ends the inner loop. On exit it saves settings,
     * releases sound and quits.
     */
    public final void run() {
        if (Menu.font == null) {
            Menu.initFonts();
        }
        Menu.font.style = -1;
        // A separate bitmap font is used for speech and descriptions when both of its resources
        // exist.
        if (GameData.resources.size("cf2") > 0 && GameData.resources.size("fnt2") > 0) {
            textFont = BitmapFont.load("2", "2");
            textFont.style = -1;
            Menu.smallFont = textFont;
        } else {
            textFont = Menu.font;
        }
        try {
            texts = GameData.resources.readTable("st");
            talkLines = GameData.wrapText(GameData.resources.readText("tlk", '='), textFont, screenWidth, false);
            // talkShown is static, so lines already shown stay marked across canvases.
            if (talkShown == null) {
                talkShown = new boolean[talkLines.length];
            }
            loadTalkTopics();
            // Talk becomes available only if every step above succeeded.
            talkUnavailable = false;
        } catch (Exception e1) {}
        try {
            levelNames = GameData.wrapText(GameData.resources.readText("nm", '='), textFont, screenWidth, false);
        } catch (Exception e1) {}
        GameData.loadSettings();
        if (talkUnavailable) {
            GameData.talkEnabled = false;
        }
        try {
            promptImage = GameData.loadImage("/il2.png");
        } catch (Exception e1) {}
        try {
            loadingIcon = GameData.loadImage("/il1.png");
        } catch (Exception e1) {
            showLoadingIcon = false;
        }
        if (alwaysReloadLevel || !keepResources) {
            Menu.loadingImage = null;
        }
        // paint draws nothing until this point.
        notReady = false;
        prepareLoadingScreen();
        try {
            Thread.sleep(33L);
        } catch (Exception e1) {}
        playing = false;
        if (menuActive) {
            settingsChanged = false;
            openMenu();
            settingsChanged = true;
            menu.run();
        } else {
            loadingScreenPending = true;
        }
        boolean wasMenuActive = menuActive;
        while (running) {
            // A level that is playing and already loaded is resumed without reloading.
            if (playing && GameData.level >= 1 && GameData.level == loadedLevel) {
                repaintLoading();
            } else {
                loadLevel();
            }
            keyCode = 0;
            // Any key ends the wait; meanwhile the loading screen is repainted every 7 ms so the
            // prompt blinks.
            while (waitForKey) {
                updateLoadingIcon();
                if (keyCode != 0) {
                    waitForKey = false;
                }
                loadingScreenPending = true;
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(7L);
                } catch (Exception e1) {}
            }
            redrawScene = true;
            keyCode = 0;
            keyHandled = true;
            keyReleasedPending = false;
            // One pass is one tick: Menu handling, key processing, the end check, the playing
            // state and updateFrame.
            while (running) {
                // While the Menu is active its run is called repeatedly; once it is no longer
                // active, the change check below breaks out so the outer loop loads the chosen
                // level.
                if (menuActive) {
                    repaintLoading();
                    wasMenuActive = menuActive;
                    menu.run();
                    continue;
                }
                if (menuActive != wasMenuActive) {
                    wasMenuActive = menuActive;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e1) {}
                // A key is processed when it is recorded as either kind; commandKey is cleared
                // afterwards, while moveKey stays as keyPressed left it.
                if (keyCode != 0 && (commandKey || moveKey)) {
                    processKey();
                    commandKey = false;
                }
                if (menuActive) {
                    continue;
                }
                checkLevelEnd();
                // Play pauses for the pause menu, look mode, exit, the level end and the end
                // curtain.
                playing = !(menuOpen || lookMode || exiting || levelEnded || curtainClosed || endShown);
                if (curtainClosed) {
                    playing = false;
                    // endShown comes 777 ms after the curtain closes, and only then does handleKey
                    // accept the continue key.
                    if (!endShown && System.currentTimeMillis() > curtainTime + 777L) {
                        endShown = true;
                    }
                }
                // A waitForKey set by a reload breaks to the outer loop so the wait can run.
                if (exiting || waitForKey) {
                    break;
                }
                updateFrame();
            }
            if (exiting) {
                break;
            }
        }
        loadingScreenPending = false;
        exiting = true;
        repaintLoading();
        try {
            Thread.sleep(7L);
        } catch (Exception e1) {}
        GameData.changed = true;
        GameData.saveSettings();
        releaseSound();
        tr.exit();
    }

    /**
     * Marks the game as resumable at the current level through bytes 8 and 9 of the save data.
     */
    private void saveProgress() {
        settingsChanged = false;
        byte[] data = GameData.saveData;
        GameData.resumeGame = 1;
        data[8] = (byte) GameData.resumeGame;
        data[9] = (byte) GameData.level;
        GameData.saveData = data;
        GameData.saveSettings();
    }

    private void saveSettings() {
        settingsChanged = false;
        GameData.saveSettings();
    }

    private final void buildMap() {
        placeBlocks();
    }

    /**
     * Clears the ordinary slots and spawns each object record of col, signed row and type. Rows
     * below -3 are read as unsigned, so -2 stays -2 and spawns above the map as a spawner, while
     * -100 becomes 156.
     */
    private final void spawnObjects() {
        resetLevelCounter();
        int pos = levelDataOffset;
        for (int i = 0; i < actorLimit; i++) {
            actors[0][i] = 0;
        }
        for (int i = 0; i < objectCount; i++) {
            try {
                int col = unsigned(levelData[pos]);
                pos++;
                int row = levelData[pos];
                pos++;
                int type = unsigned(levelData[pos]);
                pos++;
                if (row < -3) {
                    row += 256;
                }
                if (type > 0) {
                    spawnActorRandomFacing(type, col * 10, row * 10);
                }
            } catch (Exception e1) {}
        }
    }

    /**
     * Copies a block template of 8 by 5 tile bytes, with block n starting at byte n * 40, into
     * tileMap with its top-left at col, row. Zero bytes leave the map unchanged and cells outside
     * the map are skipped. Templates are read once per tile set.
     */
    private final void placeBlock(int block, int col, int row) {
        int blockSize = blockWidth * blockHeight;
        try {
            if (blockData == null) {
                blockData = GameData.resources.readBytes(new StringBuffer().append("obg").append(levelData[2] & 1).toString(), -1);
            }
            int pos = block * blockSize;
            for (int r = row; r < row + blockHeight; r++) {
                for (int c = col; c < col + blockWidth; c++) {
                    byte tile = blockData[pos];
                    try {
                        if (tile != 0) {
                            tileMap[c][r] = tile;
                        }
                    } catch (Exception e1) {}
                    pos++;
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Copies the frame ranges of the actor's type into the shared fields that the animation and
     * action code read. It is skipped when that type is already loaded, so the overrides below
     * stay until a different type is selected. Negative (dead player) types use their absolute
     * value, and empty slots change nothing.
     */
    private final void selectActorType(int actor) {
        loadActorTypes();
        int type;
        if ((type = actors[0][actor]) < 0) {
            type = -type;
        }
        if (loadedActorType == type) {
            return;
        }
        int index;
        if ((index = type - 1) < 0) {
            return;
        }
        currentActor = actor;
        idleFrameStart = actorTypes[7][index];
        idleFrameCount = actorTypes[8][index];
        walkFrameStart = actorTypes[9][index];
        walkFrameCount = actorTypes[10][index];
        airFrameStart = actorTypes[13][index];
        airFrameCount = actorTypes[14][index];
        climbFrameStart = actorTypes[15][index];
        climbFrameCount = actorTypes[16][index];
        attackFrameStart = actorTypes[17][index];
        attackFrameCount = actorTypes[18][index];
        strongAttackFrameStart = actorTypes[19][index];
        strongAttackFrameCount = actorTypes[20][index];
        dieFrameStart = actorTypes[21][index];
        dieFrameCount = actorTypes[22][index];
        burstFrameStart = actorTypes[23][index];
        burstFrameCount = actorTypes[24][index];
        loadedActorType = type;
        // On surface kind 500 the walk range comes from fields 11 and 12 instead.
        if (actors[22][actor] == 500) {
            walkFrameStart = actorTypes[11][index];
            walkFrameCount = actorTypes[12][index];
        }
        if (type == 1) {
            hurtFrameStart = dieFrameStart - 4;
            // With powered shots, the player uses the second set of frames that follows each range
            // (idle 0 with count 1 moves to 1) and the strong attack range.
            if (powerItems[0][1] > 0) {
                idleFrameStart += idleFrameCount;
                walkFrameStart += walkFrameCount;
                airFrameStart += airFrameCount;
                climbFrameStart += climbFrameCount;
                attackFrameStart = strongAttackFrameStart;
                attackFrameCount = strongAttackFrameCount;
                hurtFrameStart += 2;
            }
        }
    }

    public final void showNotify() {
        super.showNotify();
        if (menuOpen) {
            redrawScene = true;
        }
        // Ticks run on the game thread only; the UI thread just asks for a repaint.
        repaint();
    }

    /**
     * Plays a sound if sound is enabled. On the attract level only music plays, effects at or
     * above musicSoundId are refused, and any music request plays musicSoundId. The first use
     * initialises the player, first repainting the loading screen with menuActive forced on so it
     * shows the bottom title.
     */
    public static final void playSound(int sound, boolean music) {
        if (GameData.level < 1 && sound < musicSoundId) {
            return;
        }
        if (!music && sound >= musicSoundId) {
            return;
        }
        if (GameData.soundEnabled) {
            if (Sound.player == null) {
                boolean wasMenuActive = menuActive;
                menuActive = true;
                tr.canvas.repaintLoading();
                menuActive = wasMenuActive;
                Sound.init(tr.canvas);
            }
            if (music) {
                sound = musicSoundId;
            }
            Sound.play(sound);
        }
    }

    private static void playEffect(int sound) {
        playSound(sound, false);
    }

    public static void releaseSound() {
        Sound.release();
    }

    public static void stopSound() {
        Sound.stop();
    }

    /**
     * Checks the map-placed actors in the player's probed cell and the cell below it for contact,
     * using the column and row stored by the last onGround.
     */
    private final void checkTouching(int actor) {
        try {
            int col = actors[20][actor];
            int row = actors[21][actor] + 1;
            for (int k = 0; k < 2; k++) {
                int other;
                if ((other = actorMap[col][row] - 1) >= 0 && actors[0][other] > 0) {
                    touches(other, actor);
                }
                row--;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Resolves hits for a shot. A shot with a fixed target in field 15 hits only that actor.
     * Otherwise its box is tested against every ordinary actor, with player shots hitting
     * non-players and other shots hitting the player, but not the owner or a protected player. A
     * final pass handles type-7 shots over solid ground.
     */
    private final void checkShotHits(int shot) {
        if (shots[15][shot] > 0) {
            hitActor(shot, shots[15][shot] - 1);
            return;
        }
        int left = shots[1][shot] - shots[11][shot];
        int top = shots[2][shot] - shots[12][shot];
        int right = left + shots[5][shot];
        int bottom = top + shots[6][shot];
        boolean lastCheck = false;
        for (int k = 0; k <= actorLimit; k++) {
            // For a type-7 shot over a tile with height, the shot becomes a type-8 actor; it ends
            // if its own cell is solid, and otherwise the map-placed actor in its cell gets one
            // more box test.
            if (k == actorLimit) {
                // after all actors, check what the shot lands on
                try {
                    int col = shots[1][shot] / 10;
                    int row = shots[2][shot] / 10;
                    if (tileHeight(col, row + 1) == 0 || shots[10][shot] != 7) {
                        continue;
                    }
                    shots[0][shot] = 0;
                    spawnActor(8, shots[1][shot], shots[2][shot] + shots[12][shot] - 10, shots[3][shot] < 0);
                    if (tileHeight(col, row) != 0) {
                        endShot(shot);
                        return;
                    }
                    if ((k = actorMap[col][row] - 1) < 0 || actors[0][k] <= 0) {
                        return;
                    }
                    lastCheck = true;
                } catch (Exception e1) {
                    return;
                }
            }
            if (actors[0][k] > 0) {
                // Actor boxes are centred at x + 5 and rise from the foot line at y + 10.
                int boxLeft = actors[1][k] + 5 - actors[24][k];
                int boxTop = actors[2][k] + 10 - actors[11][k];
                int boxRight = boxLeft + actors[10][k];
                int boxBottom = boxTop + actors[11][k];
                if (left < boxRight && right > boxLeft && top < boxBottom && bottom > boxTop
                        && (actors[0][k] == 1 && shots[10][shot] != 1 || actors[0][k] != 1 && shots[10][shot] == 1) && k != shots[13][shot]
                        && (k != 0 || !hurtProtected)) {
                    hitActor(shot, k);
                }
            }
            if (lastCheck) {
                return;
            }
        }
    }

    /**
     * Tests the actor, then slots 1 and up, against the player until the first overlap, then
     * restores the ranges of the previously selected actor, since the collision handlers select
     * other types.
     */
    private final void collideWithPlayer(int actor, boolean landing) {
        int savedActor = currentActor;
        if (actor > 0) {
            checkCollision(actor, 0, landing);
        }
        for (int other = 1; other < actorLimit && !checkCollision(other, 0, landing); other++) {}
        selectActorType(savedActor);
    }

    /**
     * Starts speech from a topic when talk is enabled, on a real level, with no level end and no
     * Menu. A forced call replaces current speech with priority 110; a lower or equal priority
     * does not interrupt speech, and the chance of speaking is the priority in percent. A random
     * line not yet shown is picked, and after twice the topic's line count in tries the topic's
     * flags reset so any line can repeat.
     */
    private final void chooseTalk(int topic, boolean force) {
        if (GameData.talkEnabled && GameData.level >= 1 && !levelEnded && !menuActive && !talkUnavailable) {
            try {
                if (force) {
                    talkText = null;
                }
                if (talkLines != null && talkShown != null) {
                    if (!GameData.talkEnabled) {
                        return;
                    }
                    loadTalkTopics();
                    int first = talkTopics[0][topic];
                    int count = talkTopics[1][topic];
                    int priority = talkTopics[2][topic];
                    if (force) {
                        priority = 110;
                    }
                    if (priority > 0 && count > 0 && first >= 0) {
                        if (talkText != null && priority <= talkPriority) {
                            return;
                        }
                        // The priority is stored before the chance check, so it is raised even
                        // when nothing is said.
                        talkPriority = priority;
                        if (randomPercent() > priority) {
                            return;
                        }
                        int line = 0;
                        boolean shown = true;
                        int tries = 0;
                        while (shown) {
                            int pick;
                            if ((pick = Math.abs(random.nextInt() % count)) >= count) {
                                pick = count - 1;
                            }
                            line = pick + first;
                            try {
                                shown = talkShown[line];
                            } catch (Exception e1) {}
                            tries++;
                            if (shown && tries > count * 2) {
                                for (int k = first; k < first + count; k++) {
                                    try {
                                        talkShown[k] = false;
                                    } catch (Exception e1) {}
                                }
                            }
                        }
                        try {
                            showTalk(line);
                        } catch (Exception e1) {}
                        try {
                            talkShown[line] = true;
                        } catch (Exception e1) {}
                        talkTopic = topic;
                        return;
                    }
                    return;
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Every 2 s tries a random topic 0..2 without forcing.
     */
    private final void randomTalk() {
        long now;
        if ((now = System.currentTimeMillis()) < randomTalkTime + 2000L) {
            return;
        }
        randomTalkTime = now;
        int topic;
        if ((topic = Math.abs(random.nextInt() % 3)) >= 3) {
            topic = 2;
        }
        chooseTalk(topic, false);
    }

    /**
     * Draws the arrow half off the left edge, at the bottom.
     */
    private final void drawContinueArrow(Graphics graphics) {
        if (arrowImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts an actor's death. Explosive actors fire an explosive shot and vanish, and an airborne
     * type 8 vanishes. Others play the dying range, or the burst range when burst is set; the
     * level end check is delayed by resetting its timer, and the player also triggers the death
     * effect.
     */
    private final void killActor(int actor, boolean burst) {
        selectActorType(actor);
        if (isExplosive(actor)) {
            fireShot(actor, false);
            actors[0][actor] = 0;
        }
        if (actors[0][actor] == 8 && !isGrounded(actor)) {
            actors[0][actor] = 0;
            return;
        }
        if (actors[5][actor] < dieFrameStart) {
            actors[5][actor] = dieFrameStart;
            if (burst) {
                actors[5][actor] = burstFrameStart;
            }
            endCheckTime = System.currentTimeMillis();
            if (actor == 0) {
                playEffect(7);
                playDeathEffect();
                return;
            }
            playEffect(6);
        }
    }

    /**
     * Steps hurt, attack and death animations. Player hurt frames alternate between two frames for
     * 8 ticks. Attack frames advance every tick because the counter gains 6, while death and burst
     * frames advance every second tick. The shot fires on the second attack frame, finished
     * attacks return to idle, and finished deaths free the slot, or for the player negate its type
     * and leave it on its last frame.
     */
    private final void updateActionAnimation(int actor) {
        if (actors[0][actor] > 0) {
            selectActorType(actor);
            if (actor == 0 && actors[5][actor] >= hurtFrameStart && actors[5][actor] < hurtFrameStart + 2) {
                actors[5][actor]++;
                if (actors[5][actor] >= hurtFrameStart + 2) {
                    actors[5][actor] = hurtFrameStart;
                }
                actors[15][actor]++;
                if (actors[15][actor] > 7) {
                    actors[15][actor] = 0;
                    actors[5][actor] = idleFrameStart;
                }
                return;
            }
            boolean attacking = actors[5][actor] >= attackFrameStart && actors[5][actor] < attackFrameStart + attackFrameCount;
            boolean strongAttacking = !attacking && actors[5][actor] >= strongAttackFrameStart && actors[5][actor] < strongAttackFrameStart + strongAttackFrameCount;
            boolean dying = actors[5][actor] >= dieFrameStart && actors[5][actor] < dieFrameStart + dieFrameCount;
            boolean bursting = !dying && actors[5][actor] >= burstFrameStart && actors[5][actor] < burstFrameStart + burstFrameCount;
            if (attacking || strongAttacking || dying || bursting) {
                actors[15][actor]++;
                if (!dying && !bursting) {
                    actors[15][actor] += 5;
                }
                if (actors[15][actor] < 2) {
                    return;
                }
                actors[15][actor] = 0;
                actors[5][actor]++;
                if (attacking && actors[5][actor] == attackFrameStart + 1) {
                    fireShot(actor, false);
                }
                if (strongAttacking && actors[5][actor] == strongAttackFrameStart + 1) {
                    fireShot(actor, true);
                }
                if (attacking && actors[5][actor] == attackFrameStart + attackFrameCount) {
                    actors[5][actor] = idleFrameStart;
                }
                if (strongAttacking && actors[5][actor] == strongAttackFrameStart + strongAttackFrameCount) {
                    actors[5][actor] = idleFrameStart;
                }
                if (dying && actors[5][actor] == dieFrameStart + dieFrameCount) {
                    if (actor == 0) {
                        // A dead player fires a weak rising shot, which fireShot draws as part 253
                        // or 235.
                        fireShot(actor, false);
                        actors[0][actor] = -actors[0][actor];
                        actors[5][actor] = actors[5][actor] - 1;
                    } else {
                        actors[0][actor] = 0;
                    }
                    endCheckTime = System.currentTimeMillis();
                }
                if (bursting && actors[5][actor] == burstFrameStart + burstFrameCount) {
                    if (actor == 0) {
                        fireShot(actor, false);
                        actors[0][actor] = -actors[0][actor];
                        actors[5][actor] = actors[5][actor] - 1;
                    } else {
                        actors[0][actor] = 0;
                    }
                    endCheckTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Puts an actor of a type in the first free slot: slot 0 only for type 1, slots 1 to
     * actorLimit - 1 for other types, and slots actorLimit up to maxActors for types flagged 0x80,
     * which are also marked on actorMap. While redrawScene is false it drops the actor to the
     * ground, using up to 100 falls. If no slot is free, nothing is spawned.
     */
    private final void spawnActor(int type, int x, int y, boolean facingLeft) {
        loadActorTypes();
        int index;
        if ((index = type - 1) >= actorTypes[0].length) {
            return;
        }
        byte width = actorTypes[1][index];
        byte height = actorTypes[2][index];
        byte speed = actorTypes[3][index];
        byte climbSpeed = actorTypes[4][index];
        byte health = actorTypes[5][index];
        int spawnX = x + actorTypes[25][index];
        int first = 0;
        if (type > 1) {
            first = 1;
        }
        int limit = actorLimit;
        boolean mapped = false;
        if ((actorTypes[26][index] & 0x80) != 0) {
            first = actorLimit;
            limit = maxActors;
            mapped = true;
        }
        for (int slot = first; slot < limit; slot++) {
            // Every field is cleared so nothing carries over from the previous occupant.
            if (actors[0][slot] == 0 && (type == 1 || slot != 0)) {
                for (int k = 0; k < actors.length; k++) {
                    actors[k][slot] = 0;
                }
                actors[0][slot] = type;
                actors[1][slot] = spawnX;
                actors[2][slot] = y;
                if (slot > 0 && facingLeft) {
                    actors[4][slot] = 1;
                }
                actors[10][slot] = width;
                actors[11][slot] = height;
                actors[12][slot] = health;
                actors[13][slot] = speed;
                actors[14][slot] = climbSpeed;
                actors[24][slot] = width / 2;
                selectActorType(slot);
                if (!redrawScene && y >= 0) {
                    for (int k = 0; k < 100; k++) {
                        fall(slot);
                        if (isGrounded(slot)) {
                            break;
                        }
                    }
                }
                actors[5][slot] = 0;
                if (mapped) {
                    // mark the cells this object covers
                    int actorX = actors[1][slot];
                    int actorY = actors[2][slot];
                    // The foot cell and the one below it get slot + 1; objects 20 or more wide
                    // also cover width / 10 columns to each side, type 15 covers one more row, and
                    // taller objects cover cells upward, only where no other object is marked.
                    int col = (actorX + 5) / 10;
                    int row = (actorY + 10) / 10;
                    int sides = 1;
                    int spread = 1;
                    if (width >= 20) {
                        sides = 3;
                        spread = width / 10;
                    }
                    for (int d = 0; d < spread; d++) {
                        for (int s = 0; s < sides; s++) {
                            int c = col;
                            int r = row;
                            if (s == 1) {
                                c = col - d;
                            }
                            if (s == 2) {
                                c = col + d;
                            }
                            try {
                                if (actorMap[c][r] == 0 || s == 0 && d == 0) {
                                    try {
                                        actorMap[c][r] = (byte) (slot + 1);
                                    } catch (Exception e1) {}
                                    try {
                                        actorMap[c][r + 1] = (byte) (slot + 1);
                                    } catch (Exception e1) {}
                                }
                            } catch (Exception e1) {}
                            if (type == 15) {
                                try {
                                    actorMap[c][r + 2] = (byte) (slot + 1);
                                } catch (Exception e1) {}
                            }
                            if (height > 10) {
                                for (int h = 0; h < height; h += 10) {
                                    r--;
                                    try {
                                        if (actorMap[c][r] == 0) {
                                            actorMap[c][r] = (byte) (slot + 1);
                                        }
                                    } catch (Exception e1) {}
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Faces left half of the time, but not after the level has ended.
     */
    private final void spawnActorRandomFacing(int type, int x, int y) {
        spawnActor(type, x, y, randomPercent() < 50 && !levelEnded);
    }

    /**
     * Applies a pickup touched by the player: type 14 adds 34 health, type 15 adds 7 powered
     * shots, and types 26 to 31 count as collectibles and add their icon to the HUD. The item is
     * then removed along with its two actorMap cells.
     */
    private final void collectItem(int item, int collector) {
        if (actors[0][item] >= 14 && collector == 0) {
            switch (actors[0][item]) {
                case 14:
                    actors[12][collector] += baseDamage * 2;
                    playEffect(9);
                    break;
                case 15:
                    if (collector > 0) {
                        return;
                    }
                    powerItems[0][1] += 7;
                    playEffect(8);
                    break;
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    if (collectiblesLeft > 0) {
                        collectiblesLeft--;
                    }
                    try {
                        int typeIndex = actors[0][item] - 1;
                        int firstFrame;
                        if ((firstFrame = actorTypes[0][typeIndex]) < 0) {
                            firstFrame += 256;
                        }
                        if (typeIndex >= 21) {
                            firstFrame += 256;
                        }
                        // The icon is the part number of the first part in the type's first frame.
                        collectedIcons[collectedCount] = frames[firstFrame][2];
                        if (collectedIcons[collectedCount] < 0) {
                            collectedIcons[collectedCount] += 256;
                        }
                        collectedCount++;
                    } catch (Exception e1) {}
                    playEffect(10);
                    break;
                default:
                    return;
            }
            actors[0][item] = 0;
            try {
                int col = actors[1][item] / 10;
                int row = actors[2][item] / 10;
                if (actorMap[col][row] == item + 1) {
                    actorMap[col][row] = 0;
                }
                if (actorMap[col][row + 1] == item + 1) {
                    actorMap[col][row + 1] = 0;
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Box overlap test for two living, healthy actors that are not dying; it returns true on any
     * overlap. With the player as other, an overlap also collects items, and a landing (a fall of
     * more than 7 pixels) bursts types 9, 8 and 13. Without a landing, type 12 hurts the player
     * and bursts, and types 8 and 13 hurt the player and vanish.
     */
    private final boolean checkCollision(int actor, int other, boolean landing) {
        if (actor >= 0 && other >= 0) {
            if (actors[0][actor] > 0 && actors[0][other] > 0) {
                if (actors[12][actor] > 0 && actors[12][other] > 0) {
                    if (actors[5][actor] >= actorTypes[21][actors[0][actor] - 1]) {
                        return false;
                    }
                    if (actors[5][other] >= actorTypes[21][actors[0][other] - 1]) {
                        return false;
                    }
                    int otherLeft = actors[1][other] + 5 - actors[24][other];
                    int otherTop = actors[2][other] + 10 - actors[11][other];
                    int otherRight = otherLeft + actors[10][other];
                    int otherBottom = otherTop + actors[11][other];
                    if (actor == other) {
                        return false;
                    }
                    if (actors[0][actor] > 0) {
                        int left = actors[1][actor] + 5 - actors[24][actor];
                        int top = actors[2][actor] + 10 - actors[11][actor];
                        int right = left + actors[10][actor];
                        int bottom = top + actors[11][actor];
                        if (otherLeft < right && otherRight > left && otherTop < bottom && otherBottom > top) {
                            if (other == 0) {
                                collectItem(actor, other);
                                if (landing) {
                                    if (actors[0][actor] == 9 || actors[0][actor] == 8 || actors[0][actor] == 13) {
                                        killActor(actor, true);
                                    }
                                } else {
                                    if (actors[0][actor] == 12) {
                                        damageActor(-1, 0, baseDamage);
                                        killActor(actor, true);
                                    }
                                    if (actors[0][actor] == 8 || actors[0][actor] == 13) {
                                        actors[5][other] = hurtFrameStart;
                                        damageActor(-1, 0, baseDamage);
                                        actors[0][actor] = 0;
                                    }
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private final boolean touches(int actor, int other) {
        return checkCollision(actor, other, false);
    }

    /**
     * Advances a jump by one triple of the table: 0,0,0 on the first call, then rises of 24, 12, 6
     * and 3 pixels, 45 in all, with air frame offsets 1, 1, 1 and 2. The step is kept in field 3;
     * at the end it resets, and a 1-pixel canMoveTo probe lets the actor step onto a ledge.
     * updateActors calls it each tick while field 3 is positive and skips gravity meanwhile.
     */
    private final void jump(int actor) {
        if (jumpTable == null) {
            // steps of x speed, y speed and frame offset
            jumpTable = new int[]{0, 0, 0, 0, -24, 1, 0, -12, 1, 0, -6, 1, 0, -3, 2};
            jumpTableLength = jumpTable.length;
        }
        int step;
        if ((step = actors[3][actor]) == 0) {
            // Starting a jump clears the grounded flag.
            actors[19][actor] = 0;
        }
        try {
            int dx = jumpTable[step];
            step++;
            int dy = jumpTable[step];
            if (actors[4][actor] > 0) {
                dx = -dx;
            }
            moveHorizontal(actor, dx);
            actors[6][actor] = dx;
            actors[2][actor] += dy;
            // The actor is kept at y 1 or lower, inside the map top.
            if (actors[2][actor] < 1) {
                actors[2][actor] = 1;
            }
            actors[7][actor] = dy;
            step++;
            if (actors[5][actor] < attackFrameStart) {
                actors[5][actor] = jumpTable[step] + airFrameStart;
                if (actors[5][actor] >= airFrameStart + airFrameCount) {
                    actors[5][actor] = airFrameStart + airFrameCount - 1;
                }
            }
            step++;
        } catch (Exception e1) {}
        if (step >= jumpTableLength) {
            step = 0;
            actors[16][actor] = 0;
            if (actors[4][actor] > 0) {
                canMoveTo(actor, actors[1][actor] - 1, actors[2][actor], 0);
            } else {
                canMoveTo(actor, actors[1][actor] + 1, actors[2][actor], 0);
            }
        }
        actors[3][actor] = step;
    }

    /**
     * Climbing up needs surface kind 6000 or 4000.
     */
    private final boolean climbUp(int actor) {
        if (actors[22][actor] != 6000 && actors[22][actor] != 4000) {
            return false;
        }
        actors[2][actor] -= actors[14][actor];
        climbAnimation(actor);
        return true;
    }

    /**
     * Gravity for one tick. A grounded actor resets its x and y speeds to 5 (type 7 falls at 1)
     * and returns, and flag 0x40 types do not fall here. Otherwise the fall length is the current
     * y speed, at least 1, and the speed grows by 2 (5, 7, 9 and so on), capped at 15 with the x
     * drift halved. The actor then drifts by field 6 unless on a slope, and falling below the map
     * kills it.
     */
    private final void fall(int actor) {
        if (onGround(actor)) {
            actors[6][actor] = 5;
            actors[7][actor] = 5;
            if (actors[0][actor] == 7) {
                actors[7][actor] = 1;
            }
            if (actor == 0) {
                collideWithPlayer(actor, false);
            }
            return;
        }
        if (actors[0][actor] > 0 && (actorTypes[26][actors[0][actor] - 1] & 0x40) != 0) {
            actors[19][actor] = 1;
            return;
        }
        int speed = Math.abs(actors[7][actor]);
        int distance = speed;
        if (speed <= 0) {
            distance = 1;
        }
        actors[7][actor] = distance + 2;
        if (distance > 15) {
            distance = 15;
            actors[6][actor] = actors[6][actor] >> 1;
        }
        int savedFrame = actors[5][actor];
        int step;
        for (step = 0; step < distance; step++) {
            // The fall goes one pixel at a time so the ground is not skipped.
            if (!onGround(actor)) {
                actors[2][actor] = actors[2][actor] + 1;
            } else {
                if (actors[5][actor] >= attackFrameStart) {
                    continue;
                }
                actors[5][actor] = airFrameStart;
            }
        }
        if (step == distance - 1) {
            onSlope = false;
        }
        int dx = actors[6][actor];
        if (!onSlope) {
            moveHorizontal(actor, dx);
        } else {
            actors[7][actor] = 5;
            distance = 5;
            actors[5][actor] = savedFrame;
        }
        if (actor == 0) {
            // A fall of more than 7 pixels counts as landing for collisions.
            collideWithPlayer(actor, distance > 7);
        }
        if (actors[0][actor] < 14 && step > 0 && !isGrounded(actor) && !onSlope && actors[5][actor] < attackFrameStart && actors[5][actor] < airFrameStart) {
            actors[5][actor] = airFrameStart + airFrameCount - 1;
        }
        if (actors[0][actor] >= 14) {
            actors[5][actor] = 0;
        }
        // Falling past mapHeight - 8 pins the actor there with no health and kills it.
        if (actors[2][actor] > mapHeight - 8) {
            actors[2][actor] = mapHeight - 8;
            actors[6][actor] = 0;
            actors[12][actor] = 0;
            killActor(actor, false);
        }
    }

    /**
     * Flag 2 of the type flags; out-of-range types count as not explosive.
     */
    private final boolean isExplosiveType(int type) {
        try {
            if ((actorTypes[26][type - 1] & 2) == 0) {
                return false;
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    private final boolean isExplosive(int actor) {
        return isExplosiveType(actors[0][actor]);
    }

    /**
     * Probes the ground under the actor, snaps it to ground within 2 pixels above or below (y 40
     * with ground at 42 becomes 42), and stores the probe in fields 20 to 22 and the result in
     * field 19. Kinds 6000 and 2000 hold the actor where it is, and 4000 does so while it moves
     * up, so climbers do not fall. Standing on kind-6 tiles in the three cells below changes them
     * into their tiles[9] replacement.
     */
    private final boolean onGround(int actor) {
        int[] probe = probeActor(actor);
        try {
            if (probe[4] >= 2000 && actors[5][actor] < dieFrameStart) {
                if (probe[4] == 6000 || probe[4] == 2000) {
                    probe[1] = probe[0];
                }
                if (actors[2][actor] < actors[9][actor] && probe[4] == 4000) {
                    probe[1] = probe[0];
                }
            }
        } catch (Exception e1) {}
        boolean grounded;
        if (!(grounded = probe[0] == probe[1]) && Math.abs(probe[0] - probe[1]) < 3) {
            actors[2][actor] += probe[1] - probe[0];
            grounded = true;
        }
        try {
            actors[20][actor] = probe[2];
            actors[21][actor] = probe[3];
            actors[22][actor] = probe[4];
            if (grounded) {
                for (int k = 0; k < 3; k++) {
                    int tile;
                    if ((tile = tileMap[probe[2]][probe[3] + k]) < 0) {
                        tile += 256;
                    }
                    if (tiles[8][tile] == 6) {
                        tileMap[probe[2]][probe[3] + k] = (byte) tiles[9][tile];
                    }
                }
            }
        } catch (Exception e1) {}
        // Type 7 starts dying on touching the ground, and while its health is above 3 it counts as
        // grounded in the air, so it does not fall.
        if (actors[0][actor] == 7) {
            if (grounded) {
                if (actors[5][actor] < dieFrameStart) {
                    actors[5][actor] = dieFrameStart;
                }
                playEffect(5);
            } else if (actors[12][actor] > 3) {
                grounded = true;
            }
        }
        if (grounded) {
            actors[19][actor] = 1;
        } else {
            actors[19][actor] = 0;
        }
        return grounded;
    }

    private final boolean isGrounded(int actor) {
        if (actors[19][actor] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Whether an actor may move to x, y; it may also raise the actor's y to step up. The target
     * must be within the map. A rise of up to 4 pixels is taken (from y 40 to ground 37, for
     * example), while a higher step blocks. Grounded enemies that are not jumping and not of type
     * 8 or 12 follow the ground, so drops of more than 4 pixels block them too unless a climbable
     * kind of 2000 or more is there. On slopes the ground is probed lookAhead behind.
     */
    private final boolean canMoveTo(int actor, int x, int y, int lookAhead) {
        int targetX = x;
        boolean allowed = false;
        boolean followGround = actor > 0;
        if (followGround) {
            if (actors[3][actor] > 0) {
                followGround = false;
            }
            if (!isGrounded(actor)) {
                followGround = false;
            }
            if (actors[0][actor] == 8) {
                followGround = false;
            }
            if (actors[0][actor] == 12) {
                followGround = false;
            }
        }
        if (targetX >= 0 && targetX + 10 <= mapWidth) {
            allowed = true;
            int currentY = actors[2][actor];
            int[] probe = probeGround(targetX, y);
            boolean onSlopeNow = actors[22][actor] == 1000;
            boolean toSlope = probe[4] == 1000;
            if (onSlopeNow || toSlope) {
                probe = probeGround(targetX - lookAhead, y);
                followGround = true;
            }
            if (actors[0][actor] == 7) {
                probe[1] = currentY;
            }
            if (probe[1] < currentY || followGround && probe[1] > currentY) {
                if (Math.abs(currentY - probe[1]) < 5) {
                    if (probe[1] < currentY) {
                        actors[2][actor] = probe[1];
                    }
                } else {
                    allowed = false;
                }
            }
            if (followGround && !allowed && probe[4] >= 2000) {
                allowed = true;
            }
        }
        if (allowed) {
            allowed = allowMove();
        }
        return allowed;
    }

    private final boolean allowMove() {
        moveAllowed = true;
        return moveAllowed;
    }

    /**
     * Vibration effect, played only when vibration is enabled; failures are ignored.
     */
    private static void playDeathEffect() {
        if (GameData.vibrationEnabled) {
            try {
                Sound.playDeathEffect();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Creates the shot for an actor's attack. Damage is 25 for the player, 100 when a powered shot
     * is spent, baseDamage 17 for enemies and 34 for type 5. A dead player sends a slow rising
     * part with damage 1, and explosive actors fire 120 damage at their feet, which ends at once
     * as an explosion. Shots start with no speed and are placed by a drawing pass without
     * graphics.
     */
    private final void fireShot(int actor, boolean strong) {
        int type = actors[0][actor];
        int part = parts.length - 1;
        int damage = 25;
        if (actor == 0) {
            if (shotType == 1 && powerItems[0][shotType] > 0) {
                damage = 100;
                powerItems[0][shotType]--;
            }
        } else {
            damage = baseDamage;
        }
        if (type == 5) {
            damage = baseDamage * 2;
        }
        int x = actors[1][actor] + 5;
        int y = actors[2][actor];
        int speedY = 0;
        short width = 5;
        short height = 5;
        int offsetX = 0;
        if (actor == 0 && (actors[0][actor] <= 0 || actors[12][actor] <= 0)) {
            part = 253;
            if (parts[253] == null || parts[253][2] == 0) {
                part = 235;
            }
            speedY = -5;
            offsetX = -actors[11][actor] / 2;
            damage = 1;
        }
        if (part >= 0 && part <= parts.length && parts[part][2] > 0 && parts[part][3] > 0) {
            width = parts[part][2];
            height = parts[part][3];
        }
        boolean explosive = false;
        if (!strong && isExplosive(actor)) {
            damage = 120;
            offsetX = 0;
            y = actors[2][actor] + 10;
            explosive = true;
        }
        if (actors[4][actor] > 0) {
            offsetX = -offsetX;
        }
        int limit = maxShots;
        // Enemies use only the first half of the slots, 7 of 15, leaving the rest to the player.
        if (actor > 0) {
            limit = maxShots >> 1;
        }
        int slot = 0;
        // A slot is free when it is empty or holds a stationary shot of this same actor, which is
        // then replaced.
        while (slot < limit) {
            if (shots[0][slot] > 0 && (explosive || shots[13][slot] != actor)
                    || shots[0][slot] > 0 && (shots[3][slot] != 0 || shots[4][slot] != 0)) {
                slot++;
                continue;
            }
            shots[0][slot] = part;
            shots[1][slot] = x + offsetX;
            shots[2][slot] = y;
            shots[3][slot] = 0;
            shots[4][slot] = speedY;
            shots[5][slot] = width;
            shots[6][slot] = height;
            shots[7][slot] = 0;
            shots[8][slot] = 0;
            shots[9][slot] = damage;
            shots[10][slot] = type;
            shots[11][slot] = width >> 1;
            shots[12][slot] = height >> 1;
            shots[13][slot] = actor;
            shots[14][slot] = 0;
            shots[15][slot] = 0;
            shots[16][slot] = 0;
            // The owner remembers the slot so updateHitBox can move the shot with its hit part.
            actors[17][actor] = slot;
            if (!explosive) {
                try {
                    drawActor(null, actor);
                } catch (Exception e1) {}
            }
            if (explosive) {
                endShot(slot);
                return;
            }
            break;
        }
    }

    private final void drawExplosions(Graphics graphics) {
        if (explosions != null) {
            for (int i = 0; i < maxExplosions; i++) {
                if (explosions[0][i] > 0) {
                    drawExplosion(graphics, i);
                }
            }
            return;
        }
    }

    /**
     * Shots hidden by field 16 are skipped; shots moving right are drawn mirrored and shifted by
     * half their width.
     */
    private final void drawShots(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16776960);
        for (int i = 0; i < maxShots; i++) {
            if (shots[0][i] > 0 && shots[16][i] == 0) {
                try {
                    int offset = -shots[11][i];
                    if (shots[3][i] > 0) {
                        offset = -offset;
                    }
                    drawPart(graphics, shots[0][i], shots[1][i] - viewX + offset, shots[2][i] - viewY + shots[12][i], shots[3][i] > 0);
                } catch (Exception e1) {}
            }
        }
    }

    /**
     * Draws the speech box across the top, with the topic's portrait, part 232 plus topic, on the
     * right, or on the left for topic 0 with the text moved past it. Lines are spread evenly over
     * the box, so 3 lines in a 40-pixel box get (40 - 4) / 3 = 12 pixels each. An arrow under the
     * portrait shows that more lines follow.
     */
    private final void drawTalk(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int lineHeight = textFont.getHeight();
            graphics.setFont(Menu.menuFont);
            int portrait = 232 + talkTopic;
            int boxHeight = talkHeight;
            int maxLines = talkHeight / textFont.getHeight();
            int lines;
            if ((lines = talkText.length - talkLine) > maxLines) {
                lines = maxLines;
            }
            if (lines > 1) {
                lineHeight = (boxHeight - 4) / lines;
            }
            if (lineHeight < textFont.getHeight()) {
                lineHeight = textFont.getHeight();
            }
            boolean portraitLeft = talkTopic == 0;
            int textHeight = lineHeight * lines;
            int textX = 4;
            int textY = 2 + (boxHeight - 2 - textHeight >> 1);
            if (lineHeight > textFont.getHeight()) {
                textY += lineHeight - textFont.getHeight() >> 1;
            }
            int bottom = boxHeight + 4;
            graphics.setColor(538112);
            fillRect(graphics, 0, 0, screenWidth, bottom);
            int portraitX = screenWidth - parts[portrait][2] - 2 + 1;
            if (portraitLeft) {
                portraitX = 0;
            }
            drawPart(graphics, portrait, portraitX, parts[portrait][3] + 1, false);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawRect(portraitX, 0, parts[portrait][2], parts[portrait][3]);
            graphics.setColor(29, 193, 0);
            int lineX = 1;
            if (portraitLeft) {
                lineX = screenWidth - 1 - 1;
                textX = 4 + (parts[portrait][2] - 1);
            }
            graphics.drawLine(lineX, 0, lineX, bottom);
            graphics.drawLine(0, bottom - 2, screenWidth - 1, bottom - 2);
            int drawn = 0;
            int line = talkLine;
            for (; line < talkText.length && drawn < maxLines; drawn++, line++) {
                textFont.drawString(graphics, talkText[line], textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += lineHeight;
            }
            if (line < talkText.length) {
                int arrowX = portraitX - (arrowImage.getWidth() >> 1);
                graphics.setClip(arrowX, 0, portraitX - arrowX, screenHeight);
                graphics.drawImage(arrowImage, arrowX, bottom - 2 - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Draws the ordinary actors from the last slot down, so the player in slot 0 ends up on top.
     * Field 18 counts consecutive frames on screen up to 100 and resets off screen; enemy AI and
     * gravity read it as recently seen.
     */
    private final void drawActors(Graphics graphics) {
        if (levelEnded) {
            return;
        }
        for (int i = actorLimit - 1; i >= 0; i--) {
            if (actors[0][i] != 0) {
                int x = actors[1][i] - viewX;
                int y = actors[2][i] - viewY + viewTop;
                int centerX = x + 5;
                int footY = y + 10;
                int margin = 10 + actors[10][i];
                if (centerX >= -margin && centerX <= screenWidth + margin && footY >= -10 && footY <= viewHeight + viewTop + actors[11][i] + 5) {
                    drawActor(graphics, i);
                    if (actors[18][i] < 100) {
                        actors[18][i]++;
                    }
                } else {
                    actors[18][i] = 0;
                }
            }
        }
        actorDrawCounter++;
        if (actorDrawCounter > 2) {
            actorDrawCounter = 0;
        }
    }

    /**
     * Look-ahead for moveHorizontal: 4 for the player, half width plus 10 capped at 10 for others,
     * and 1 on a kind-2 slope (surface 1000).
     */
    private final int stepWidth(int actor) {
        int width = 4;
        if (actor > 0) {
            width = actors[24][actor] + 10;
        }
        if (width > 10) {
            width = 10;
        }
        if (actors[22][actor] == 1000) {
            width = 1;
        }
        return width;
    }

    /**
     * Starts an attack if the cooldown allows; one 1600 ms cooldown is shared by all actors, and
     * type 7 adds 500 ms more and plays sound 11.
     */
    private final boolean startAttack(int actor, boolean strong) {
        long now;
        if ((now = System.currentTimeMillis()) < lastAttackTime + 1600L) {
            return false;
        }
        lastAttackTime = now;
        if (actors[0][actor] == 7) {
            lastAttackTime = now + 500L;
            playEffect(11);
        }
        actors[8][actor] = -1;
        actors[5][actor] = attackFrameStart;
        if (strong) {
            actors[5][actor] = strongAttackFrameStart;
        }
        return true;
    }

    /**
     * Area damage around x, y: actors within 20 pixels on both axes take 70 * (20 - d) / 20, where
     * d is the larger distance, giving 70 at the centre, 35 at 10 pixels and none at 20.
     */
    private final void explodeAt(int shot, int x, int y) {
        for (int i = 0; i < actorLimit; i++) {
            if (actors[0][i] > 0) {
                int dx = Math.abs(actors[1][i] - x);
                int dy = Math.abs(actors[2][i] - y);
                if (dx <= 20 && dy <= 20) {
                    if (dx < dy) {
                        dx = dy;
                    }
                    int damage;
                    if ((damage = 70 * (20 - dx) / 20) > 0) {
                        damageActor(shot, i, damage);
                    }
                }
            }
        }
    }

    private final void scrollDown() {
        viewY += scrollStep;
    }

    private final void scrollLeft() {
        viewX -= scrollStep;
    }

    private final void scrollRight() {
        viewX += scrollStep;
    }

    private final void scrollUp() {
        viewY -= scrollStep;
    }

    /**
     * True while the player's protection lasts, 2300 ms after the hit; once past that time it
     * clears the flag. ignore skips the check.
     */
    private final boolean isHurtProtected(boolean ignore) {
        if (hurtProtected && !ignore) {
            long now;
            if ((now = System.currentTimeMillis()) < hurtTime + 2300L) {
                return true;
            }
            hurtProtected = false;
        }
        return false;
    }
}
