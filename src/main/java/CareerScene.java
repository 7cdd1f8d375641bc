/*
 * Runs the career screen as one state machine. enter loads sprite sets, the player's 3D actor, the
 * roster and the opponent list. After that, update, paintScene and onKey each switch on the state
 * field. In this class that field is assigned only in setState: either directly, or by storing
 * pendingState and calling r.startTransition, which update commits once r.isPressed() returns
 * true. A new career runs name entry (15), color select (0), stat allocation (1), confirmation
 * (13), then the main menu (2). The menu leads to statistics, rankings, the opponent preview and
 * point spending, and progress is read from and written to r.save.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

// ============================================================
// MARK: - CareerScene
// ============================================================

/**
 * Career screen.
 *
 * Sub-states (held in {@code state}):
 *   0  = boxer color select
 *   1  = stat-point distribution for a new career
 *   2  = main career menu
 *   4  = statistics
 *   7  = spend earned stat points
 *   9  = message with two options over the main menu
 *  12  = leave the career screen (never stored)
 *  13  = new-career confirmation
 *  14  = rankings
 *  15  = name entry screen
 *  16  = switch to another screen (never stored)
 *  23  = opponent selection preview
 *  27, 31 = confirmation prompts over the main menu
 */
public final class CareerScene extends GameScreen {

    // --- Sub-objects -------------------------------------------------------
    private final SpriteAnim[] buttons;       //  stat allocation buttons

    private Actor        scene3d;      //  full-body 3D actor for color selection
    private Actor        opponentScene;//  opponent 3D actor for preview
    /**
     * Created in enter and bound to the camera before any render; every 3D draw in this class
     * passes it, and exit sets it to null.
     */
    private AffineTrans       transform;
    /**
     * Posed or moved by setState for states 0, 1, 2, 7 and 23 and by the color-select cursor.
     * update advances it only while the state is 0, 1, 2 or 7.
     */
    private Camera        camera = new Camera();

    // --- State fields ------------------------------------------------------
    private short        holdTimer;     // repeat-hold timer
    /**
     * update lowers it by the elapsed value and floors it at 0. handleStatKey sets it to 100 after
     * each stat step and ignores further steps while it is above 0, which limits how fast a held
     * key changes a stat.
     */
    private short        cooldownTimer; // debounce button press
    /**
     * Rows 0 to 3 are the color rows and 4 is the bottom label row. The same value indexes
     * cameraPosA and cameraPosB, so each row has its own camera pose.
     */
    private int           menuIndex;     // selected color row (0–4)
    /**
     * Each level is kept in 0..5 by the mod-6 arithmetic in onKey, so it always names one of the
     * six swatches. applyRowSelection pushes the levels into the 3D model, and startCareer stores
     * them in the save.
     */
    private int          level0,        // current color level 0-5 per body region
                    level1,
                    level2,
                    level3;
    /**
     * Set with heldKeys on the first left or right press in handleStatKey, and cleared there once
     * the current key mask no longer overlaps heldKeys.
     */
    private boolean           holding;       // true while a button is held
    private int          heldKeys;      // key mask at hold-start
    /**
     * Indexes menuItems. onKey wraps it at both ends, and setState resets it to 0 each time state
     * 2 is entered.
     */
    private int           tabIndex;      // career menu cursor (0–3)
    /**
     * Indexes visibleOpponents, not allOpponents; opponentIds[opponentIndex] gives the matching
     * allOpponents slot.
     */
    private int          opponentIndex; // selected opponent in detail screen
    /**
     * Flipped between 0 and 1 by any up or down key in states 13, 27 and 31, and reset to 0 when
     * state 13 is entered.
     */
    private int           toggle;        // prompt cursor, toggled by up/down
    /**
     * Set on every color change in state 0 and cleared once update has applied the colors, so
     * several quick presses cause a single applyRowSelection call.
     */
    private boolean           pendingSave;   // flush color change after delay
    /**
     * Shared by two countdowns. Color select sets it to 5 before the model is recolored. The
     * opponent preview sets it to 10 after paging, or 0 on entry, before the 3D opponent is built.
     */
    private int           delayFrames;   // countdown before save
    private int           pendingState;  // state entered when the fade transition ends
    /**
     * First argument to r.switchScreen in setState(16): menu item 101 sets it to 1, and state 12
     * sets it to 0.
     */
    private int           pendingArg;    // screen argument for state 16
    /**
     * State 12 sets it to 7; setState(16) sets it back to -1 once switchScreen has used it.
     */
    private int           pendingMode;   // screen mode for state 16 (-1 = none)

    // --- Player data -------------------------------------------------------
    private FighterData      player;        //  player fighter data
    /**
     * Filled in enter from BoxingCanvas.players in index order; nameIds uses the same indices.
     */
    private FighterData[]      roster;        //  all AI opponents
    /**
     * When a fighter's name is missing from the name table, the index of "Career Guy" is stored
     * instead.
     */
    private int[]            nameIds;       //  name-table indices for each opponent
    /**
     * Rebuilt by initOpponents in enter and again when a new career is confirmed. Its length
     * depends on the mode: the player count, 10, 15, or the player count minus 15.
     */
    private Opponent[]   allOpponents;  //  full ordered list of opponents
    /**
     * Rebuilt by buildOpponents; in modeAll it is the same array as allOpponents.
     */
    private Opponent[]   visibleOpponents; //  currently visible subset
    /**
     * Parallel to visibleOpponents. Entry i holds the allOpponents slot shown at position i, which
     * is then stored as r.save.selectedIndex when that opponent is chosen.
     */
    private int[]           opponentIds;   //  indices into allOpponents

    // --- Stat allocation ---------------------------------------------------
    private byte         selectedStat;  //  index 0-4 of currently highlighted stat row
    /**
     * transferPoints lowers it when filling a stat and raises it when draining one, clamping it to
     * 0..pointsMax each time.
     */
    private short        pointsLeft;    //  unallocated points remaining
    /**
     * Passed to transferPoints as max, so draining a stat can never refund more points than were
     * handed out.
     */
    private short        pointsMax;     //  default total (135 or 10)
    /**
     * Per-stat limit: 30 in new-career allocation and 10 when spending earned points. In state 7,
     * transferPoints lowers it further so that the base stat plus the allocation stays at or below
     * 100.
     */
    private short        pointsCap;     //  max points per single stat
    /**
     * In state 1 each entry is the whole stat value. In state 7 it is an addition on top of the
     * matching r.save stat. It is zeroed on entering states 1 and 7 and after the points are
     * applied in state 7.
     */
    private short[]          allocatedPoints; //  points allocated to each of the 5 stats

    // --- Name entry --------------------------------------------------------
    private String            nameInput;     //  player-entered name
    /**
     * Below alphabetSize it indexes keyboardChars; clearIndex and backIndex select the clear and
     * backspace labels below the grid.
     */
    private int           cursor;        //  on-screen keyboard cursor

    /**
     * Text ids for the five stat labels, in the power, speed, guard, chin, stamina order used by
     * every five-element stat array here. The opponent preview draws the same five ids as
     * literals.
     */
    private final short[] statIconIds     = new short[5];
    /**
     * Label ids for the six statistics rows in state 4, one for each r.save.stats slot that
     * getPlayerStat reads.
     */
    private final short[] rowIconIds      = new short[6];
    private final int[] barColorsDark   = new int[6];  // swatch colors for the first row
    private final int[] barColorsLight  = new int[6];  // swatch colors for the other rows
    /**
     * The first four entries label the color rows; the fifth labels the bottom row selected when
     * menuIndex is 4.
     */
    private final int[] labelIds        = new int[5];

    // --- 3D camera bookmarks for color selection --------------------------
    private final int[][]        cameraPosA    = new int[5][3];
    /**
     * For each menuIndex, cameraPosA supplies the first three and cameraPosB the last three
     * arguments of camera.setPose and camera.moveTo.
     */
    private final int[][]        cameraPosB    = new int[5][3];
    /**
     * Used for stat allocation (moveTo) and point spending (setPose), so both screens frame the
     * model the same way as color-select row 4.
     */
    private final int[]          defaultCameraPose = new int[6];

    /**
     * initAlphabet recomputes all three from the length of the extra character string: the space
     * follows the last extra character, and clear and back follow the space.
     */
    private static int       spaceIndex    = 26;
    private static int       clearIndex    = 27;
    private static int       backIndex     = 28;

    // --- Alphabet grid -----------------------------------------------------
    private static char[] keyboardChars = new char[43];
    /**
     * After initAlphabet it counts the letters, the extra characters and the space. The grid draws
     * only cells below it, and the down key uses it as the limit for moving a whole row.
     */
    private static int alphabetSize = 43;
    /**
     * Width of the keyboard grid: row * columns + col maps a grid cell to a character, and up or
     * down moves the cursor by this amount.
     */
    private static int columns = 11;

    /**
     * Static, so every instance shares it. Each entry is both the text id drawn in the menu and
     * the case value that state 2's confirm switch acts on. Entry 0 is rewritten as the career
     * moves between 101, 106 and 107.
     */
    private static int[] menuItems = new int[4];

    // -------------------------------------------------------------------------
    public CareerScene() {
        // Stat label text ids; the index order must stay in step with statVals and
        // allocatedPoints, which use the same five positions.
        this.statIconIds[0] = 19;
        this.statIconIds[1] = 20;
        this.statIconIds[2] = 21;
        this.statIconIds[3] = 22;
        this.statIconIds[4] = 23;

        this.rowIconIds[0]  = 49;
        this.rowIconIds[1]  = 50;
        this.rowIconIds[2]  = 51;
        this.rowIconIds[3]  = 52;
        this.rowIconIds[4]  = 53;
        this.rowIconIds[5]  = 54;

        // Packed 0xRRGGBB swatch colors; drawBeveledRect splits each into channels and derives its
        // bevel shades from it.
        this.barColorsDark[0]  = 11829352;
        this.barColorsDark[1]  = 9595726;
        this.barColorsDark[2]  = 7755836;
        this.barColorsDark[3]  = 11958618;
        this.barColorsDark[4]  = 14128758;
        this.barColorsDark[5]  = 13534814;
        this.barColorsLight[0] = 3158064;
        this.barColorsLight[1] = 1052927;
        this.barColorsLight[2] = 65280;
        this.barColorsLight[3] = 16743936;
        this.barColorsLight[4] = 16711680;
        this.barColorsLight[5] = 16777215;

        this.labelIds[0] = 55;
        this.labelIds[1] = 56;
        this.labelIds[2] = 57;
        this.labelIds[3] = 58;
        this.labelIds[4] = 59;

        // Camera poses for color-selection cursor positions 0–4
        this.cameraPosA[0][0] = 163840; this.cameraPosA[0][1] = 393216; this.cameraPosA[0][2] = 524288;
        this.cameraPosB[0][0] = 163840; this.cameraPosB[0][1] = 458752; this.cameraPosB[0][2] = 0;

        this.cameraPosA[1][0] = -262144; this.cameraPosA[1][1] = 327680; this.cameraPosA[1][2] = 262144;
        this.cameraPosB[1][0] = 65536; this.cameraPosB[1][1] = 327680; this.cameraPosB[1][2] = 98304;

        this.cameraPosA[2][0] = 327680; this.cameraPosA[2][1] = 262144; this.cameraPosA[2][2] = 262144;
        this.cameraPosB[2][0] = 65536; this.cameraPosB[2][1] = 262144; this.cameraPosB[2][2] = -32768;

        this.cameraPosA[3][0] = 393216; this.cameraPosA[3][1] = 262144; this.cameraPosA[3][2] = 393216;
        this.cameraPosB[3][0] = 65536; this.cameraPosB[3][1] = 65536; this.cameraPosB[3][2] = -65536;

        this.cameraPosA[4][0] = 163840; this.cameraPosA[4][1] = 196608; this.cameraPosA[4][2] = 524288;
        this.cameraPosB[4][0] = 163840; this.cameraPosB[4][1] = 327680; this.cameraPosB[4][2] = 0;

        // Default camera pose = position 4 (same as cameraPosA / cameraPosB index 4)
        this.defaultCameraPose[0] = this.cameraPosA[4][0];
        this.defaultCameraPose[1] = this.cameraPosA[4][1];
        this.defaultCameraPose[2] = this.cameraPosA[4][2];
        this.defaultCameraPose[3] = this.cameraPosB[4][0];
        this.defaultCameraPose[4] = this.cameraPosB[4][1];
        this.defaultCameraPose[5] = this.cameraPosB[4][2];

        // initAlphabet writes static keyboard fields, so every new instance rebuilds them from the
        // current text table before name entry can be shown.
        initAlphabet();

        this.nameInput   = "";
        this.allocatedPoints =  new short[5];
        for (int i = 0; i < 5; i++) {
            this.allocatedPoints[i] = 0;
        }

        // Ten buttons, one pair per stat: index 2*i is the decrease button and 2*i + 1 the
        // increase button, matching paintScene and handleStatKey.
        this.buttons = new SpriteAnim[10];
        for (int b = 0; b < 10; b++) {
            this.buttons[b] = BoxingCanvas.sprites.createAnimation();
        }
    }

    // -------------------------------------------------------------------------
    // GameScreen overrides
    // -------------------------------------------------------------------------

    public final void enter() {
        // Each stage below raises loadProgress. update and onKey do nothing until loadProgressDone
        // is set at the end (and paintScene draws nothing), so no state is handled on a half-built
        // screen.
        System.gc();
        this.loadProgress = 1;
        BoxingCanvas r = BoxingCanvas.get();

        // The sixteen sprite sets loaded here are exactly the ones exit unloads.
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 1);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 2);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 3);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 4);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 5);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 0);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 6);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 7);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 8);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 9);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 10);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 12);
        this.loadProgress = 5;
        this.loadProgress = 10;
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 14);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 16);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 13);
        BoxingCanvas.sprites.load(BoxingCanvas.spriteSheet, 15);
        this.loadProgress = 15;
        // The transform has to exist before camera.bind and before any render call, all of which
        // pass it.
        this.transform = new AffineTrans();
        this.camera.bind(this.transform);
        // The player's data is handed to the save here; setState(2) and selectOpponent call
        // setFighter again with the same object.
        this.player      = BoxingCanvas.players.getPlayer();
        r.save.setFighter(this.player);
        this.loadProgress = 20;
        // The actor is created before initOpponents, which passes scene3d to every Opponent.
        // setRecord(10, player) fills the same slot that applyRowSelection later overwrites with
        // the recolored data.
        this.scene3d = BoxingCanvas.createScene();
        this.scene3d.owner = this;
        this.scene3d.init();
        this.scene3d.setRecord(10, this.player);
        BoxingCanvas.sound().reset();
        this.loadProgress = 30;
        this.scene3d.startAnimation(1);
        this.loadProgress = 40;
        r.preloadResources();
        this.loadProgress = 50;
        r.preloadModels();
        this.loadProgress = 60;
        short   pc = BoxingCanvas.players.count();
        this.roster      = new FighterData[pc];
        this.nameIds     = new int[pc];
        // Builds roster and nameIds side by side so that index i in each refers to the same
        // fighter; initOpponents relies on that pairing.
        for (int i = 0; i < pc; i++) {
            this.roster[i] = BoxingCanvas.players.get(i);
            int nameIdx;
            if ((nameIdx = BoxingCanvas.nameTable.indexOf(this.roster[i].getName())) != -1) {
                this.nameIds[i] = nameIdx;
            } else {
                this.nameIds[i] = BoxingCanvas.nameTable.indexOf("Career Guy");
            }
        }
        this.loadProgress = 65;
        // initOpponents reads roster, nameIds, scene3d and player, so it must run after all of
        // them are set.
        initOpponents();
        this.loadProgress = 66;

        // Keeps a stale saved rank from pointing past the ranking list. For example, with 15
        // opponents a saved rank of 20 becomes 16, one place after the last opponent;
        // buildOpponents repeats the same clamp.
        if (r.save.rank > this.allOpponents.length) {
            r.save.rank = this.allOpponents.length + 1;
        }

        // Main menu labels
        this.loadProgress = 67;
        // Default 106 is the opponent-selection item. A started but unfinished career shows 101,
        // and a finished one shows 107.
        int firstTabId = 106;
        if (r.save.careerStarted && !r.save.finished) {
            firstTabId = 101;
        } else if (r.save.careerStarted && r.save.finished) {
            firstTabId = 107;
        }
        this.loadProgress = 68;
        // selectOpponent is called only for a started career, because it then reads
        // allOpponents[r.save.selectedIndex] to restore the chosen opponent.
        if (firstTabId != 106) {
            selectOpponent();
        }
        this.loadProgress = 69;
        menuItems[0] = firstTabId;
        menuItems[1] = 102;
        menuItems[2] = 104;
        menuItems[3] = 103;

        this.loadProgress = 70;
        // Starts the idle loop of every stat button, even indices on animation 14 and odd on 16;
        // update restarts these loops after a one-shot press animation ends.
        for (int b = 0; b < 10; b++) {
            if ((b & 1) == 0) {
                SpriteAnim.play(this.buttons[b], 14, true, true);
            } else {
                SpriteAnim.play(this.buttons[b], 16, true, true);
            }
        }
        this.loadProgress = 80;
        // Sets the dirty flag before writing, so the write in the next line covers the fighter
        // just set.
        r.save.dirtyFlag = true;
        r.save.write();
        this.loadProgress = 90;
        // When enter runs with the state already 7, the sub-state is left as it is. Otherwise a
        // first run goes straight to the main menu, and other runs go through initDefaults, which
        // ends in name entry.
        if (this.state != 7) {
            if (r.save.firstRun) {
                setState(2);
            } else {
                initDefaults();
            }
        }
        this.loadProgress    = 100;
        this.started          = true;
        this.loadProgressDone = true;
        this.exited           = false;
        System.gc();
    }

    public final void exit() {
        BoxingCanvas.sprites.unload(1);
        BoxingCanvas.sprites.unload(2);
        BoxingCanvas.sprites.unload(3);
        BoxingCanvas.sprites.unload(4);
        BoxingCanvas.sprites.unload(5);
        BoxingCanvas.sprites.unload(0);
        BoxingCanvas.sprites.unload(6);
        BoxingCanvas.sprites.unload(7);
        BoxingCanvas.sprites.unload(8);
        BoxingCanvas.sprites.unload(9);
        BoxingCanvas.sprites.unload(10);
        BoxingCanvas.sprites.unload(12);
        BoxingCanvas.sprites.unload(14);
        BoxingCanvas.sprites.unload(16);
        BoxingCanvas.sprites.unload(13);
        BoxingCanvas.sprites.unload(15);
        System.gc();
        // Clearing loadProgressDone stops paintScene, and setting exited makes update and onKey
        // return early as well.
        this.loadProgressDone = false;
        // Once these are null, states that render scene3d or call applyRowSelection need enter to
        // run again first. Only paintHeader and update check scene3d for null.
        this.transform        = null;
        this.scene3d          = null;
        this.opponentScene    = null;
        System.gc();
        this.exited           = true;
    }

    public final void update(long elapsed) {
        if (!this.loadProgressDone || this.exited) {
            return;
        }
        BoxingCanvas r = BoxingCanvas.get();

        // holdTimer is counted down only while it is at or above 0, so it stays below 0 after the
        // first delay until handleStatKey reloads it with 500. With an elapsed of 50 per update,
        // it reaches -50 on the eleventh update.
        if (this.holdTimer >= 0) {
            this.holdTimer -= elapsed;
        }
        this.cooldownTimer -= elapsed;
        if (this.cooldownTimer < 0) {
            this.cooldownTimer = 0;
        }

        // Screen transition trigger
        if (r.isPressed()) {
            setState(this.pendingState);
            r.clearTransition();
        }

        BoxingCanvas.sprites.update(elapsed);

        // 3D scene update for states 0, 1, 2, 7
        if ((this.state == 0 || this.state == 1
                || this.state == 2 || this.state == 7)
                && this.scene3d != null) {
            // Camera and actor are advanced only in the states that animate scene3d; in every
            // other state they stay frozen where they were.
            this.camera.update(elapsed);
            this.scene3d.update(elapsed);
        }

        // Debounced color-model save for state 0
        if (this.pendingSave && this.state == 0) {
            // Debounce: each color key press resets delayFrames to 5, and the colors are applied
            // only after five updates without a new press have counted it down below 1.
            if (this.delayFrames < 1) {
                applyRowSelection();
                this.pendingSave = false;
            } else {
                this.delayFrames--;
            }
        }

        // Stat button animation for states 1, 7
        if ((this.state == 1 || this.state == 7) && !r.input.locked) {
            // Restarts the idle loop (14 or 16 by even or odd index) of any button whose one-shot
            // press animation has finished, then advances every button.
            for (int b = 0; b < this.buttons.length; b++) {
                if (!SpriteAnim.isPlaying(this.buttons[b])) {
                    if (b % 2 == 0) {
                        SpriteAnim.play(this.buttons[b], 14, true, true);
                    } else {
                        SpriteAnim.play(this.buttons[b], 16, true, true);
                    }
                }
                SpriteAnim.update(this.buttons[b], elapsed);
            }
            // Confirm is only offered once no stat can take more points
            r.setSoftKeys(
                    this.pointsLeft > 0 && (
                            r.save.power + this.allocatedPoints[0]   < 100 ||
                            r.save.speedStat + this.allocatedPoints[1] < 100 ||
                            r.save.guard + this.allocatedPoints[2]   < 100 ||
                            r.save.chin + this.allocatedPoints[3]    < 100 ||
                            r.save.stamina + this.allocatedPoints[4] < 100
                    ) ? -1 : 2, 64
            );
        }

        // State 23: deferred creation of the 3D opponent preview
        if (this.state == 23) {
            // The preview model is built only after delayFrames runs out: 10 updates after paging,
            // or immediately after entering the state, so quick paging does not build a model for
            // every opponent passed.
            if (this.delayFrames < 1) {
                try {
                    // A model is built only while opponentScene is null, so each opponent is built
                    // at most once per visit to the preview.
                    if (this.opponentIndex >= 0 && this.opponentScene == null) {
                        this.opponentScene = this.visibleOpponents[this.opponentIndex]
                                .buildScene(this);
                        this.opponentScene.startAnimation(1);
                    }
                } catch (Exception ex) {
                    // If buildScene throws, opponentScene stays null and the build is tried again
                    // on the next update, while the placeholder text keeps showing.
                    r.reportError(ex.getMessage());
                }
            } else {
                this.delayFrames--;
            }
        }
    }

    public final void paintScene(Graphics g) {
        if (!this.loadProgressDone) {
            return;
        }
        BoxingCanvas r = BoxingCanvas.get();

        switch (this.state) {

            // ------------------------------------------------------------------
            // 0 = Color select
            // ------------------------------------------------------------------
            case 0: {
                // Background frame first, then the 3D model clipped to the left panel, then the
                // overlay frame and the text on top.
                BoxingCanvas.sprites.drawFrame(g, 7, 0, 0, 0);
                Graphics3D graphics       = BoxingCanvas.graphics3d;

                // Map the game panel area to the 3D viewport
                g.setClip(3, 40, 50, 114);
                graphics.bind(g);
                // The -15 offset applies only to this render and is reset to 0 right after,
                // because paintHeader draws the same actor with its own offset.
                this.scene3d.setOffset(-15, 0);
                this.scene3d.render(graphics, this.transform);
                this.scene3d.setOffset(0, 0);
                graphics.flush();
                graphics.release(g);
                // Restore full game-panel clip
                g.setClip(0, 0, r.getWidth(), r.getHeight());
                g.setClip(0, 0, r.getWidth(), r.getHeight());
                BoxingCanvas.sprites.drawFrame(g, 9, 0, 0, 0);

                // Title
                r.font.drawString(g, BoxingCanvas.text(115),
                        r.getWidth() >> 1, 5, 17);

                // Row selector bar
                int chapterColX = r.getWidth() - 73;
                int arrowX      = chapterColX - 3;
                // The bottom row uses highlight style 0 and the color rows style 1. The bar sits 8
                // pixels above its row: for menuIndex 2 it is drawn at y = 70, while that row is
                // at y = 78.
                int highlightStyle  = (this.menuIndex == 4) ? 0 : 1;
                r.drawHighlight(g, arrowX, 44 + this.menuIndex * 17 - 8, 80, highlightStyle);

                // Color picker rows
                for (int row = 0; row < 4; row++) {
                    // Rows are 17 pixels apart: y = 44, 61, 78 and 95 for rows 0 to 3.
                    int rowY = 44 + row * 17;

                    // Row label
                    r.drawText(g, this.labelIds[row],
                            r.font, chapterColX, rowY - 6, 20);

                    // Active cell for this row
                    int activeCell = -1;
                    // Only the highlighted row shows the cursor sprite on its active swatch, and
                    // no swatch shows it when menuIndex is 4.
                    if      (row == 0) activeCell = this.level0;
                    else if (row == 1) activeCell = this.level1;
                    else if (row == 2) activeCell = this.level2;
                    else if (row == 3) activeCell = this.level3;
                    if (row != this.menuIndex) activeCell = -1;

                    // 6 color swatches: black border + active sprite + beveled fill
                    for (int cell = 0; cell < 6; cell++) {
                        // Swatches are 11 pixels apart, so cell 5 starts at chapterColX + 55. The
                        // bevel fill is drawn from one pixel inside the outline's corner.
                        int swatchX = chapterColX + cell * 11;

                        // Black outline
                        g.setColor(0x000000);
                        g.drawRect(swatchX, rowY, 7, 7);

                        // Sprite cursor for active cell
                        if (cell == activeCell) {
                            BoxingCanvas.sprites.draw(g, 1, swatchX, rowY);
                        }

                        // Beveled color fill
                        drawBeveledRect(g, swatchX + 1, rowY + 1, 6, 6,
                                        (row == 0) ? this.barColorsDark[cell]
                                                   : this.barColorsLight[cell]);
                    }
                }

                // Bottom label.
                r.drawText(g, this.labelIds[4],
                        r.font, chapterColX, 108, 20);
                break;
            }

            // ------------------------------------------------------------------
            // 1 = Stat allocation, 7 = spend stat points
            // ------------------------------------------------------------------
            case 1:
            case 7: {
                BoxingCanvas.sprites.drawFrame(g, 7, 0, 0, 0);
                Graphics3D graphics = BoxingCanvas.graphics3d;
                g.setClip(3, 40, 50, 114);
                graphics.bind(g);
                this.scene3d.setOffset(-15, 0);
                this.scene3d.render(graphics, this.transform);
                this.scene3d.setOffset(0, 0);
                graphics.flush();
                graphics.release(g);
                g.setClip(0, 0, r.getWidth(), r.getHeight());
                g.setClip(0, 0, r.getWidth(), r.getHeight());
                BoxingCanvas.sprites.drawFrame(g, 10, 0, 0, 0);

                int titleMsg = -1;
                if (this.state == 1) {
                    titleMsg = 116;
                } else if (this.state == 7) {
                    titleMsg = 45;
                }

                if (titleMsg != -1) {
                    if (this.state == 1) {
                        r.font.drawString(g, BoxingCanvas.text(116),
                                r.getWidth() >> 1, 5, 17);
                    } else if (this.state == 7) {
                        r.font.drawString(g, BoxingCanvas.text(45),
                                r.getWidth() >> 1, 5, 17);
                    }
                }

                // "left" label
                int rowStep       = BoxingCanvas.sprites.frameHeight(23, 0);
                // Half a row height, added to each stat row's y so that labels and buttons are
                // vertically centered in the highlighted band.
                int selectorHalfH = rowStep >> 1;
                // Addition binds tighter than the shift, so this is 40 + ((9 + height) >> 1). With
                // a font height of 7, the value is 48.
                int statLabelY    = 40 + (9 + r.font.height >> 1);
                r.drawText(g, 29, r.font, 53, 40, 20);
                r.drawText(g, 30, r.font, 53, 49, 20);

                // Remaining points value
                r.font.drawString(g, Integer.toString(this.pointsLeft), 120 - FontUtil.charWidth(r.font, 'a') + 3, statLabelY - 3, 10);

                // Selected stat row selector
                r.drawHighlight(g, 50, 57 + this.selectedStat * rowStep, 85, 0);

                // Stat value array: [power, speed, guard, chin, stamina]
                int[] statVals = new int[5];
                // Allocation shows the raw points, while spending shows the saved stat plus the
                // points allocated so far.
                switch (this.state) {
                    case 1:
                        statVals[0] = this.allocatedPoints[0];
                        statVals[1] = this.allocatedPoints[1];
                        statVals[2] = this.allocatedPoints[2];
                        statVals[3] = this.allocatedPoints[3];
                        statVals[4] = this.allocatedPoints[4];
                        break;
                    case 7:
                        statVals[0] = r.save.power + this.allocatedPoints[0];
                        statVals[1] = r.save.speedStat + this.allocatedPoints[1];
                        statVals[2] = r.save.guard + this.allocatedPoints[2];
                        statVals[3] = r.save.chin + this.allocatedPoints[3];
                        statVals[4] = r.save.stamina + this.allocatedPoints[4];
                        break;
                    default:
                        statVals[0] = r.save.power;
                        statVals[1] = r.save.speedStat;
                        statVals[2] = r.save.guard;
                        statVals[3] = r.save.chin;
                        statVals[4] = r.save.stamina;
                        break;
                }

                for (int i = 0; i < 5; i++) {
                    // Rows start at y = 57 and are spaced by the button sprite's height; with a
                    // height of 12, row 2 is at 57 + 24 + 6 = 87.
                    int rowY = 57 + i * rowStep + selectorHalfH;
                    // Stat label
                    r.drawText(g, this.statIconIds[i],
                            r.font, 53, rowY, 6);

                    // Stat value
                    String value = new StringBuffer().append(statVals[i]).append("%").toString();
                    r.font.drawString(g, value, 120, rowY, 10);

                    // decrease button
                    SpriteAnim.draw(this.buttons[2 * i], g, 102, rowY);
                    // increase button
                    SpriteAnim.draw(this.buttons[2 * i + 1], g, 121, rowY);
                }
                break;
            }

            // ------------------------------------------------------------------
            // 2 = Main menu (also behind the 27 / 31 prompts)
            // ------------------------------------------------------------------
            case 2:
            case 27:
            case 31: {
                paintHeader(g);
                break;
            }

            // ------------------------------------------------------------------
            // 4 = Statistics
            // ------------------------------------------------------------------
            case 4: {
                // The statistics table is drawn as filled rectangles over background frame 0, with
                // a header bar of column titles.
                BoxingCanvas.sprites.drawFrame(g, 0, 0, 0, 0);

                // Outer border box
                g.setColor(0);
                g.fillRect(2, 21, 124, 121);
                // Inner background
                g.setColor(12682593);
                g.fillRect(3, 18, 122, 127);

                // Column header bar
                g.setClip(5, 26, 118, 111);
                g.setColor(0);
                g.fillRect(5, 26, 118, 11);
                g.setColor(9791567);
                g.fillRect(6, 27, 116, 8);
                // Restore full game-panel clip
                g.setClip(0, 0, r.getWidth(), r.getHeight());

                BoxingCanvas.sprites.drawFrame(g, 12, 0, 2, 17 - BoxingCanvas.sprites.frameHeight(12, 0));
                r.drawText(g, 112, r.titleFont, 126, 2, 24);

                // Columns are measured from the right edge. With a width of 128, percent sits at
                // 113, total at 91 and wins at 69.
                int valueX     = r.getWidth() - 15;
                int colPercent = r.getWidth() - 15;
                int colTotal   = colPercent - 22;
                int colWins    = colTotal - 22;
                // Column header texts
                r.drawText(g, 35, r.font, colWins + 7, 28, 17);
                r.drawText(g, 36, r.font, colTotal + 4, 28, 17);
                r.drawText(g, 34, r.font, colPercent + 1, 28, 17);

                // Rows 0–5
                boolean hasRankedWinLoss = r.save.hasBonus;
                for (int row = 0; row < 6; row++) {
                    // Six rows, 9 pixels apart from y = 40, with alternating fill colors.
                    int curRowY = 40 + row * 9;

                    // Alternating row color
                    if (row % 2 == 0) {
                        g.setColor(3088921);
                    } else {
                        g.setColor(0);
                    }
                    g.fillRect(5, curRowY, 118, 9);

                    r.drawText(g, this.rowIconIds[row],
                            r.font, 6, curRowY + 2, 20);

                    // Counts are capped at 9999 so that a large number stays inside its 22-pixel
                    // column.
                    int wins   = getPlayerStat(row, 0);
                    if (wins > 9999) wins = 9999;
                    r.font.drawString(g, Integer.toString(wins), colWins + 7, curRowY + 2, 17);

                    int total = getPlayerStat(row, 1);
                    if (total > 9999) total = 9999;
                    r.font.drawString(g, Integer.toString(total), colTotal + 4, curRowY + 2, 17);

                    // Percentage column
                    String pctStr = new StringBuffer().append(getPlayerStat(row, 4)).append("%").toString();
                    // Mode 4 gives a whole-number percentage and returns 0 when the total is 0.
                    r.font.drawString(g, pctStr, colPercent + 3, curRowY + 2, 17);
                }

                // Section separator
                g.setColor(12682593);
                g.fillRect(3, 94, 122, 1);
                // lineY tracks the rows below the separator: 97, then 106 and 115 after the two
                // fixed rows, and one more 9-pixel step only when the rank row is drawn.
                int lineY = 97;

                g.setColor(3088921);
                g.fillRect(5, 95, 118, 11);
                r.drawText(g, 73, r.font, 6, 99, 20);
                r.font.drawString(g, Integer.toString(r.save.knockouts), valueX + 8, 99, 24);
                lineY += 9;

                g.setColor(0);
                g.fillRect(5, 106, 118, 9);
                r.drawText(g, 74, r.font, 6, 108, 20);
                r.font.drawString(g, Integer.toString(r.save.titles), valueX + 8, 108, 24);
                lineY += 9;

                // Money row
                g.setColor(3088921);
                g.fillRect(5, 115, 118, 9);
                r.drawText(g, 75, r.font, 6, 117, 20);
                // Language 2 puts the dollar sign after the amount; every other language puts it
                // before.
                if (GameConfig.language == 2) {
                    r.font.drawString(g,
                            new StringBuffer().append(Integer.toString(r.save.money)).append("$").toString(),
                            valueX + 8, 117, 24);
                } else {
                    r.font.drawString(g,
                            new StringBuffer().append("$").append(Integer.toString(r.save.money)).toString(),
                            valueX + 8, 117, 24);
                }

                // Rank row (only when hasBonus)
                if (hasRankedWinLoss) {
                    lineY += 9;
                    g.setColor(0);
                    g.fillRect(5, 124, 118, 9);
                    r.drawText(g, 32, r.font, 6, 126, 20);
                    r.font.drawString(g, Integer.toString(r.save.rank), valueX + 8, 126, 24);
                }

                // W/L bottom summary
                lineY += 9;
                // Without the rank row, lineY is 124 here, so the W/L box starts at 125 and its
                // text at 128. With the rank row, everything sits 9 pixels lower.
                g.setColor(12682593);
                g.fillRect(3, lineY, 122, 1);
                lineY++;
                g.setColor(0);
                g.fillRect(5, lineY, 118, 10);
                lineY++;

                // The win and loss labels end at x = 39 and x = 111, and each count starts two
                // pixels to the right of its label.
                r.drawText(g, 43, r.font, 39, lineY + 2, 24);
                r.drawText(g, 44, r.font, 111, lineY + 2, 24);

                // Win count
                r.font.drawString(g, Integer.toString(r.save.wins), 41, lineY + 2, 20);
                // Loss count
                r.font.drawString(g, Integer.toString(r.save.losses), 113, lineY + 2, 20);
                break;
            }

            // ------------------------------------------------------------------
            // 9 = Message with two options over the main menu
            // ------------------------------------------------------------------
            case 9: {
                paintHeader(g);
                // Text ids 64 and 65 are the two options drawn over the main-menu header.
                int[] header = new int[2];
                header[0] = 64;
                header[1] = 65;
                r.drawOptions(g, '\0', 120, 100, header, -1, -1);
                break;
            }

            // ------------------------------------------------------------------
            // 14 = Rankings
            // ------------------------------------------------------------------
            case 14: {
                BoxingCanvas.sprites.drawFrame(g, 0, 0, 0, 0);
                r.drawText(g, 104, r.titleFont, 8, 1, 20);
                int playerRank  = r.save.rank;
                int screenWidth = r.getWidth() - 8;
                // The list is split at the middle of the inner width. With a width of 128 the
                // inner width is 120, the divider is at x = 64, and the right names start after x
                // = 76.
                int xLeftStart   = 4 + (screenWidth >> 1);
                int xRightStart   = xLeftStart + 12;
                // Mode indicator icon
                int iconId = 130;
                if (!r.save.modeTen && !r.save.modeAll) {
                    if (r.save.hasBonus) {
                        iconId = 131;
                    }
                } else {
                    iconId = 132;
                }
                r.drawText(g, iconId, r.font, xLeftStart, 20, 33);
                // Background bands
                for (int band = 0; band < 5; band++) {
                    // Five pairs of 9-pixel bands cover 90 pixels, the same height as the frame
                    // drawn next.
                    g.setColor(-10928336);
                    g.fillRect(4, 22 + band * 2 * 9, screenWidth, 9);
                    g.setColor(-13819880);
                    g.fillRect(4, 22 + band * 2 * 9 + 9, screenWidth, 9);
                }
                // Frame + column dividers
                g.setColor(-4094623);
                g.drawRect(4, 22, screenWidth, 90);
                g.drawLine(16, 22, 16, 111);
                g.drawLine(xLeftStart, 22, xLeftStart, 111);
                g.drawLine(xRightStart, 22, xRightStart, 111);
                int rankListCount;
                int firstRightIdx;
                // The list holds the opponents plus the player. Above ten entries it is split in
                // two columns. With 15 opponents (16 entries) and player rank 3, half is 8, which
                // is at least 3, so the left column gets 7 opponents plus the player. With rank 12
                // it gets 8 opponents.
                if ((rankListCount = this.allOpponents.length + 1) > 10) {
                    if ((firstRightIdx = rankListCount >> 1) >= playerRank) {
                        firstRightIdx--;
                    }
                } else {
                    firstRightIdx = this.allOpponents.length;
                }
                // Left column
                for (int i = 0; i < firstRightIdx; i++) {
                    // Opponents ranked at or below the player move down one row, leaving the
                    // player's row free in the left column.
                    int yOffset = i * 9 - 1;
                    if (this.allOpponents[i].rank >= playerRank) {
                        yOffset += 9;
                    }
                    r.font.drawString(g, Integer.toString(this.allOpponents[i].rank), 14, 25 + yOffset, 24);
                    String oppName = this.allOpponents[i].fighter.getName();
                    r.font.drawString(g, oppName, 18, 25 + yOffset, 20);
                }
                // Right column
                for (int i = firstRightIdx; i < this.allOpponents.length; i++) {
                    int yOffset;
                    // In the right column, a row is left free only when the player's rank falls in
                    // the right half; with 15 opponents that means a rank above 8.
                    if (this.allOpponents[i].rank >= playerRank && playerRank > (this.allOpponents.length + 1 >> 1)) {
                        yOffset = (i - firstRightIdx) * 9 + 9;
                    } else {
                        yOffset = (i - firstRightIdx) * 9;
                    }
                    r.font.drawString(g, Integer.toString(this.allOpponents[i].rank), xRightStart - 2, 25 + yOffset, 24);
                    String oppName = this.allOpponents[i].fighter.getName();
                    r.font.drawString(g, oppName, xRightStart + 2, 25 + yOffset, 20);
                }
                // Player's slot
                if (firstRightIdx != this.allOpponents.length && r.save.rank > (this.allOpponents.length + 1 >> 1)) {
                    int yOffset = (playerRank - 1 - firstRightIdx) * 9;
                    r.font.drawString(g, Integer.toString(playerRank), xRightStart - 2, 25 + yOffset, 24);
                    String playerName = r.save.getFighter().getName();
                    r.font.drawString(g, playerName, xRightStart + 2, 25 + yOffset, 20);
                } else {
                    int yOffset = (playerRank - 1) * 9;
                    r.font.drawString(g, Integer.toString(playerRank), 14, 25 + yOffset, 24);
                    String playerName = r.save.getFighter().getName();
                    r.font.drawString(g, playerName, 18, 25 + yOffset, 20);
                }
                break;
            }

            // ------------------------------------------------------------------
            // 15 = Name-entry keyboard
            // ------------------------------------------------------------------
            case 15: {
                BoxingCanvas.sprites.drawFrame(g, 7, 0, 0, 0);
                BoxingCanvas.sprites.drawFrame(g, 8, 0, 0, 0);
                r.font.drawString(g, BoxingCanvas.text(113),
                        r.getWidth() >> 1, 5, 17);
                r.drawText(g, 114, r.font, 5, 39, 20);

                // Keyboard grid
                final int CHAR_W = 11;
                // Cells are CHAR_W pixels apart, starting half an 'M' width in from x = 5, so each
                // character is centered on its cell.
                int gridStartX = 5 + (FontUtil.charWidth(r.bigFont, 'M') >> 1);
                for (int row = 0; row < 4; row++) {
                    int charIdx;
                    // Walks up to four rows of the grid and stops at alphabetSize, so the last row
                    // is drawn only as far as the alphabet reaches.
                    for (int col = 0; col < columns && (charIdx = row * columns + col) < alphabetSize; col++) {
                        // The space character is drawn as a symbol (text 48) instead of a blank
                        // glyph.
                        if (keyboardChars[charIdx] == ' ') {
                            // Space symbol
                            r.drawText(g, 48, r.bigFont,
                                                gridStartX + CHAR_W * col, 47 + 10 * row, 17);
                        } else if (GameConfig.language == 0
                                   && (keyboardChars[charIdx] == '\u00c4'
                                       || keyboardChars[charIdx] == '\u00d6'
                                       || keyboardChars[charIdx] == '\u00dc')) {
                            // Umlauts are drawn one pixel lower
                            r.bigFont.drawChars(g, keyboardChars, row * columns + col, 1, gridStartX + CHAR_W * col, 47 + 10 * row + 1, 17);
                        } else {
                            r.bigFont.drawChars(g, keyboardChars, row * columns + col, 1, gridStartX + CHAR_W * col, 47 + 10 * row, 17);
                        }

                        // Cursor highlight
                        if (this.cursor == charIdx) {
                            // The cursor sprite sits 5 pixels left of the cell's center line.
                            BoxingCanvas.sprites.draw(g, 2,
                                                gridStartX + CHAR_W * col - 5, 47 + 10 * row);
                        }
                    }
                }

                // Clear label
                r.font.drawString(g, BoxingCanvas.text(47), 4, 91, 20);
                // Clear and backspace are labels outside the grid, selected through clearIndex and
                // backIndex rather than through grid cells.
                if (this.cursor == clearIndex) {
                    BoxingCanvas.sprites.draw(g, 3, 1, 87);
                }

                // Backspace label
                int backX = 5 + (11 * columns - 1);
                // backX is 5 + 11 * columns - 1, the right edge of the last grid column (125 with
                // 11 columns), and the backspace label is placed against it.
                r.font.drawString(g, BoxingCanvas.text(46), backX, 91, 24);
                if (this.cursor == backIndex) {
                    BoxingCanvas.sprites.draw(g, 4, backX + 2 + 1, 87);
                }

                // Name input display box
                g.setColor(16716800);
                // Name box across the screen width with an 8-pixel margin on each side, with lines
                // on its top and bottom edges.
                g.fillRect(8, 103, r.getWidth() - 16, 14);
                g.setColor(10690316);
                g.drawLine(8, 103, r.getWidth() - 8, 103);
                g.drawLine(8, 116, r.getWidth() - 8, 116);
                // Current input text
                if (this.nameInput.length() > 0) {
                    r.bigFont.drawString(g, this.nameInput, r.getWidth() >> 1, 104, 17);
                    // The entry cursor is drawn just after the centered text while fewer than 8
                    // characters are entered, and centered when the name is empty.
                    if (this.nameInput.length() < 8) {
                        int halfW = r.bigFont.stringWidth(this.nameInput) >> 1;
                        BoxingCanvas.sprites.draw(g, 5,
                                            (r.getWidth() >> 1) + halfW + 1, 114);
                    }
                } else {
                    BoxingCanvas.sprites.draw(g, 5,
                            r.getWidth() >> 1, 114);
                }
                break;
            }

            // ------------------------------------------------------------------
            // 23 = Opponent detail / preview
            // ------------------------------------------------------------------
            case 23: {
                BoxingCanvas.sprites.drawFrame(g, 0, 0, 0, 0);

                // Outer frame
                g.setColor(-1);
                // Framed preview box drawn with the same bevel helper as the color swatches.
                drawBeveledRect(g, 2, 5, 54, 55, 0xFFFFFF);
                // Preview background
                g.setColor(-13619152);
                g.fillRect(4, 7, 50, 50);

                // 3D opponent preview
                Graphics3D graphics  = BoxingCanvas.graphics3d;
                g.setClip(4, 7, 54, 57);

                // Nothing is rendered until update has built the model; the placeholder text below
                // covers that gap.
                if (this.opponentScene != null) {
                    graphics.bind(g);

                    // Angle, position, perspective and center are set on every frame, because the
                    // model is built by the opponent and may start with other values.
                    this.opponentScene.setAngle(1769472);
                    this.opponentScene.setPosition(0, 0);
                    this.opponentScene.setOffset(0, 0);
                    this.opponentScene.setPerspective(1000, 10000, 250);
                    this.opponentScene.setCenter(r.getWidth() >> 1, r.getHeight() >> 1);

                    // Camera preset
                    this.camera.setPose(688128, 172032, 720896, 278528, 172032, 0);
                    this.opponentScene.playAction(2, true, false);
                    this.opponentScene.resetPose();
                    this.opponentScene.hidden = true;
                    this.opponentScene.render(graphics, this.transform);
                    graphics.flush();
                    graphics.release(g);

                    // Restore the previous camera
                    this.camera.restore();
                    this.camera.update(0L);

                    // Puts back the same perspective values that paintHeader restores after its
                    // own render.
                    this.opponentScene.setPerspective(1500, 32766, 572);
                }

                g.setClip(0, 0, r.getWidth(), r.getHeight());

                // Placeholder text while the model is not built yet
                if (this.opponentIndex >= 0 && this.opponentScene == null) {
                    r.font.drawString(g, BoxingCanvas.text(24), 29, 32, 17);
                }

                // "2/6" counter
                String arrowPrefix = (this.visibleOpponents.length > 1) ? "<> " : "   ";
                StringBuffer counterStr = new StringBuffer();
                // Shows the arrows only when there is more than one opponent to page through, then
                // the position (opponentIndex + 1), text 105, and the number shown.
                counterStr.append(arrowPrefix).append("").append(this.opponentIndex + 1).append(BoxingCanvas.text(105)).append(this.visibleOpponents.length);
                String counterLabel = counterStr.toString();
                int headerX = 27 + (r.getWidth() >> 1);
                r.font.drawString(g, counterLabel, headerX, 31, 3);

                // Opponent name
                r.font.drawString(g, this.visibleOpponents[this.opponentIndex].fighter.getTitle(),
                        4, 65, 20);
                r.font.drawString(g, this.visibleOpponents[this.opponentIndex].fighter.getName(),
                        4, 73, 20);

                // Rank icon
                int tacticIconX = headerX;
                if (this.visibleOpponents[this.opponentIndex].isFinal()) {
                    int rankIcon = 128;
                    if (this.visibleOpponents[this.opponentIndex].kind == 1) {
                        rankIcon = 127;
                    } else if (this.visibleOpponents[this.opponentIndex].kind == 4) {
                        rankIcon = 129;
                    }
                    r.drawText(g, rankIcon, r.bigFont, tacticIconX, 3, 17);
                    r.drawText(g, 133, r.font, tacticIconX, 14, 17);
                } else if (this.visibleOpponents[this.opponentIndex].kind == 4) {
                    r.drawText(g, 129, r.bigFont, tacticIconX, 3, 17);
                } else if (r.save.isBeaten(this.opponentIds[this.opponentIndex])) {
                    r.drawText(g, 134, r.bigFont, tacticIconX, 14, 17);
                }

                // Stat labels and values
                int iconhalf       = headerX - 20;
                int lvlTextEndX    = headerX + 20;
                // The same five label ids as statIconIds are drawn beside the opponent's posY,
                // width, posX, rotation and height fields, in that order.
                FighterData opp          = this.visibleOpponents[this.opponentIndex].fighter;

                r.drawText(g, 19, r.font, iconhalf, 41, 20);
                r.font.drawString(g, Integer.toString(opp.posY), lvlTextEndX, 41, 20);
                r.drawText(g, 20, r.font, iconhalf, 49, 20);
                r.font.drawString(g, Integer.toString(opp.width), lvlTextEndX, 49, 20);
                r.drawText(g, 21, r.font, iconhalf, 57, 20);
                r.font.drawString(g, Integer.toString(opp.posX), lvlTextEndX, 57, 20);
                r.drawText(g, 22, r.font, iconhalf, 65, 20);
                r.font.drawString(g, Integer.toString(opp.rotation), lvlTextEndX, 65, 20);
                r.drawText(g, 23, r.font, iconhalf, 73, 20);
                r.font.drawString(g, Integer.toString(opp.height), lvlTextEndX, 73, 20);

                // Bottom lines
                String winsLabel = BoxingCanvas.text(135);
                StringBuffer winsStr = new StringBuffer();
                winsStr.append(winsLabel).append(" ").append(BoxingCanvas.text(124));
                String winsCombined = winsStr.toString();
                r.font.drawString(g, winsCombined, 2, 85, 20);

                String drawsLabel = BoxingCanvas.text(136);
                StringBuffer drawsStr = new StringBuffer();
                drawsStr.append(drawsLabel).append(" ").append(Integer.toString(this.visibleOpponents[this.opponentIndex].draws));
                String drawsCombined = drawsStr.toString();
                r.font.drawString(g, drawsCombined, 2, 93, 20);

                String knockoutsLabel = BoxingCanvas.text(137);
                StringBuffer knockoutsStr = new StringBuffer();
                knockoutsStr.append(knockoutsLabel).append(" ").append(BoxingCanvas.text(38)).append(Integer.toString(this.visibleOpponents[this.opponentIndex].wins));
                String knockoutsCombined = knockoutsStr.toString();
                r.font.drawString(g, knockoutsCombined, 2, 101, 20);

                // Rank line (only when hasBonus && !modeTen)
                if (r.save.hasBonus && !r.save.modeTen) {
                    String gradeLabel = BoxingCanvas.text(32);
                    StringBuffer gradeStr = new StringBuffer();
                    gradeStr.append(gradeLabel).append(" ").append(Integer.toString(this.visibleOpponents[this.opponentIndex].rank));
                    String gradeCombined = gradeStr.toString();
                    r.font.drawString(g, gradeCombined, 2, 109, 20);
                }
                break;
            }

            default:
                break;
        }

        // --- Shared message box for states 13, 27, 31 -----------------
        if (this.state == 13 || this.state == 27 || this.state == 31) {
            // The message text was set by setState for 13, 27 or 31, and is drawn here over
            // whatever the switch painted.
            r.drawMessage(g, BoxingCanvas.messages, '\0',
                    120, 100,
                    (String[]) null, -1, -1);
        }

        // Drawn after everything else, so the overlay is on top in every state.
        r.drawOverlay(g);
    }

    // -------------------------------------------------------------------------
    // paintHeader — player card + menu (shared by states 2, 9, 27, 31)
    // -------------------------------------------------------------------------
    public final void paintHeader(Graphics g) {
        BoxingCanvas r = BoxingCanvas.get();

        // Background sprite
        BoxingCanvas.sprites.drawFrame(g, 6, 0, 0, 0);

        // --- Name plate box ----------------------------------------------------
        g.setColor(7930882);
        g.fillRect(1, 99, 58, 14);
        g.setColor(15765006);
        g.drawRect(1, 99, 58, 14);
        g.setColor(16763674);
        g.drawRect(2, 100, 56, 12);
        g.setColor(15765006);
        g.drawRect(3, 101, 54, 10);

        // 3D boxer portrait
        Graphics3D graphics = BoxingCanvas.graphics3d;
        // The portrait render changes offset, center and perspective only for this draw, then
        // restores the values the other scenes use.
        g.setClip(3, 15, 60, 96);
        graphics.bind(g);
        if (this.scene3d != null) {
            this.scene3d.setOffset(31, 75);
            this.scene3d.setCenter(0, 0);
            this.scene3d.setPerspective(1000, 10000, 462);
            this.scene3d.render(graphics, this.transform);
            this.scene3d.setPerspective(1500, 32766, 572);
            this.scene3d.setCenter(r.getWidth() >> 1, r.getHeight() >> 1);
            this.scene3d.setOffset(0, 0);
        }
        graphics.flush();
        graphics.release(g);
        g.setClip(0, 0, r.getWidth(), r.getHeight());

        // --- Title at top-left ----------------------------------------
        r.drawText(g, 118, r.titleFont, 4, 1, 20);

        // --- Main menu labels -----------------------------------------
        int lineH = BoxingCanvas.sprites.frameHeight(23, 0) >> 1;
        // The menu bar moves 8 pixels per item from y = 16; the labels below use the same spacing
        // plus half a button height.
        r.drawHighlight(g, 61, 16 + this.tabIndex * 8,
                r.getWidth() - 61 + 37, 0);

        for (int i = 0; i < menuItems.length; i++) {
            r.drawText(g, menuItems[i], r.font,
                                63, 16 + 8 * i + lineH, 6);
        }

        // --- Rank -----------------------------------------------------
        if (r.save.hasBonus && r.save.rank <= BoxingCanvas.players.count() + 1) {
            // The rank is shown only in the bonus mode, and only while it is within the player
            // count plus one. Each language has its own x position for the value after the label;
            // otherwise text 33 is drawn instead.
            r.drawText(g, 32, r.font, 63, 113, 36);
            if (GameConfig.language == 2) {
                StringBuffer rankStr = new StringBuffer();
                rankStr.append(":").append(Integer.toString(r.save.rank));
                r.font.drawString(g, rankStr.toString(), 104, 113, 36);
            } else if (GameConfig.language == 1) {
                StringBuffer rankStr2 = new StringBuffer();
                rankStr2.append(":").append(Integer.toString(r.save.rank));
                r.font.drawString(g, rankStr2.toString(), 86, 113, 36);
            } else if (GameConfig.language == 3) {
                StringBuffer rankStr3 = new StringBuffer();
                rankStr3.append(":").append(Integer.toString(r.save.rank));
                r.font.drawString(g, rankStr3.toString(), 91, 113, 36);
            } else if (GameConfig.language == 4) {
                StringBuffer rankStr4 = new StringBuffer();
                rankStr4.append(":").append(Integer.toString(r.save.rank));
                r.font.drawString(g, rankStr4.toString(), 84, 113, 36);
            } else if (GameConfig.language == 0) {
                StringBuffer rankStr5 = new StringBuffer();
                rankStr5.append(":").append(Integer.toString(r.save.rank));
                r.font.drawString(g, rankStr5.toString(), 86, 113, 36);
            }
        } else {
            r.drawText(g, 33, r.font, 63, 113, 36);
        }

        // --- Money ----------------------------------------------------------------
        int moneyVal = r.save.money;
        // Money is capped at 9,999,999 so that it fits in the header.
        if (moneyVal > 9999999) moneyVal = 9999999;
        String moneyLabel = BoxingCanvas.text(76);
        String moneyStr;
        // Language 2 puts text 38 after the amount, language 3 puts a space before the colon, and
        // every other language uses label, colon, text 38, amount.
        if (GameConfig.language == 2) {
            StringBuffer money2 = new StringBuffer();
            money2.append(moneyLabel).append(":").append(moneyVal).append(BoxingCanvas.text(38));
            moneyStr = money2.toString();
        } else if (GameConfig.language == 3) {
            StringBuffer money3 = new StringBuffer();
            money3.append(moneyLabel).append(" :").append(BoxingCanvas.text(38)).append(moneyVal);
            moneyStr = money3.toString();
        } else {
            StringBuffer money4 = new StringBuffer();
            money4.append(moneyLabel).append(":").append(BoxingCanvas.text(38)).append(moneyVal);
            moneyStr = money4.toString();
        }
        r.font.drawString(g, moneyStr, 63, 107, 36);

        // --- W-L-0 KO record -----------------------------------------------------------
        int wins   = r.save.wins;
        int losses = r.save.losses;
        int ko = r.save.knockouts;
        // The knockout count is capped at the wins count. With 12 wins, 3 losses and 15 knockouts,
        // the line reads "12-3-0 12 KO".
        if (ko > wins) ko = wins;
        StringBuffer recordStr = new StringBuffer();
        recordStr.append("");
        recordStr.append(wins);
        recordStr.append("-");
        recordStr.append(losses);
        recordStr.append("-");
        recordStr.append(0);
        recordStr.append(" ");
        recordStr.append(ko);
        recordStr.append(" ");
        recordStr.append("KO");
        r.font.drawString(g, recordStr.toString(), 63, 101, 36);

        // --- Status icon ---------------------------------------------------------------
        int statusIcon = 127;
        // Icon 129 for modeTen or modeAll, 128 for the bonus mode, and 127 otherwise.
        if (!r.save.modeTen && !r.save.modeAll) {
            if (r.save.hasBonus) {
                statusIcon = 128;
            }
        } else {
            statusIcon = 129;
        }
        r.drawText(g, statusIcon, r.font, 63, 95, 36);

        // --- Fighter name -----------------------------------------------------------------
        r.font.drawString(g, this.player.getName(), 30, 106, 3);

        // --- Stat rows (right-aligned) -----------------------------------------------------------
        int[] statVals = {
            r.save.power,
            r.save.speedStat,
            r.save.guard,
            r.save.chin,
            r.save.stamina
        };
        // Five stat rows 6 pixels apart from y = 54: the label, the value right-aligned at x =
        // 116, and text 37 just after it.
        for (int i = 0; i < 5; i++) {
            r.drawText(g, this.statIconIds[i],
                    r.font, 63, 54 + i * 6, 20);

            r.drawText(g, 37,
                    r.font, 116 + r.font.advance, 54 + i * 6, 20);

            r.font.drawString(g, Integer.toString(statVals[i]), 116, 54 + i * 6, 24);
        }
    }

    // -------------------------------------------------------------------------
    // onKey — main input dispatcher
    // -------------------------------------------------------------------------
    public final void onKey(int keys, int action) {
        BoxingCanvas r = BoxingCanvas.get();
        // Keys are ignored while the canvas is busy, before loading has finished, or after exit.
        if (r.busy || !this.loadProgressDone || this.exited) {
            return;
        }

        // A key mask of exactly 524288 is forwarded to r.handleSystemKey after the switch, unless
        // a branch clears refresh; every back or cancel path clears it, so its key is handled here
        // only.
        boolean refresh = (keys == 524288);
        // Action 64 goes straight to the canvas and no state handles it.
        if (action == 64) {
            r.handleSystemKey();
            return;
        }
        switch (this.state) {

            // ------------------------------------------------------------------
            // 0 — Color select
            // ------------------------------------------------------------------
            case 0: {
                // Left and right cycle the active row's color through 0..5. Stepping down from 0
                // gives (0 + 6 - 1) % 6 = 5, and stepping up from 5 gives 0. On the bottom row
                // (menuIndex 4) no level changes, but a save is still scheduled.
                if ((keys & (0x8000 | 0x10)) > 0) {
                    // Cycle color down for the active row
                    switch (this.menuIndex) {
                        case 0: this.level0 = (this.level0 + 6 - 1) % 6; break;
                        case 1: this.level1 = (this.level1 + 6 - 1) % 6; break;
                        case 2: this.level2 = (this.level2 + 6 - 1) % 6; break;
                        case 3: this.level3 = (this.level3 + 6 - 1) % 6; break;
                        default: break;
                    }
                    // Recoloring the model waits for update's five-count debounce instead of
                    // running on every press.
                    this.pendingSave = true;
                    this.delayFrames  = 5;
                    r.releaseKeys(0x8000 | 0x10);
                } else if ((keys & (0x10000 | 0x40)) > 0) {
                    // Cycle color up for the active row
                    switch (this.menuIndex) {
                        case 0: this.level0 = (this.level0 + 1) % 6; break;
                        case 1: this.level1 = (this.level1 + 1) % 6; break;
                        case 2: this.level2 = (this.level2 + 1) % 6; break;
                        case 3: this.level3 = (this.level3 + 1) % 6; break;
                        default: break;
                    }
                    this.pendingSave = true;
                    this.delayFrames  = 5;
                    r.releaseKeys(0x10000 | 0x40);
                } else if ((keys & (0x2000 | 0x4)) > 0) {
                    // Move cursor up
                    this.menuIndex = (this.menuIndex + 5 - 1) % 5;
                    r.releaseKeys(0x2000 | 0x4);
                    // The camera glides to the new row's pose using the 500 values passed to
                    // moveTo.
                    this.camera.moveTo(
                            this.cameraPosA[this.menuIndex][0],
                            this.cameraPosA[this.menuIndex][1],
                            this.cameraPosA[this.menuIndex][2],
                            this.cameraPosB[this.menuIndex][0],
                            this.cameraPosB[this.menuIndex][1],
                            this.cameraPosB[this.menuIndex][2],
                            500L, 500L);
                } else if ((keys & (0x4000 | 0x100)) > 0) {
                    // Move cursor down
                    this.menuIndex = (this.menuIndex + 1) % 5;
                    r.releaseKeys(0x4000 | 0x100);
                    this.camera.moveTo(
                            this.cameraPosA[this.menuIndex][0],
                            this.cameraPosA[this.menuIndex][1],
                            this.cameraPosA[this.menuIndex][2],
                            this.cameraPosB[this.menuIndex][0],
                            this.cameraPosB[this.menuIndex][1],
                            this.cameraPosB[this.menuIndex][2],
                            500L, 500L);
                } else if (action == 2) {
                    // Confirm: advance
                    if (this.state == 0) {
                        setState(1);
                    }
                } else if (action == 8) {
                    // Back: return to name entry
                    refresh = false;
                    if (this.state == 0) {
                        setState(15);
                    }
                }
                break;
            }

            // ------------------------------------------------------------------
            // 1 — Stat allocation
            // ------------------------------------------------------------------
            case 1: {
                // Stat keys are handled before the actions, so a confirm in the same call sees the
                // latest allocation.
                handleStatKey(keys);

                if (action == 2) {
                    setState(13);
                } else if (action == 8) {
                    refresh = false;
                    // Back → return to color select
                    if (this.state == 1) {
                        setState(0);
                    } else {
                        setState(2);
                    }
                }
                break;
            }

            // ------------------------------------------------------------------
            // 2 — Main career menu
            // ------------------------------------------------------------------
            case 2: {
                // Up and down wrap around the four menu items.
                if ((keys & (0x2000 | 0x4)) > 0) {
                    if (--this.tabIndex < 0) {
                        this.tabIndex = menuItems.length - 1;
                    }
                    r.releaseKeys(0x2000 | 0x4);
                } else if ((keys & (0x4000 | 0x100)) > 0) {
                    if (++this.tabIndex >= menuItems.length) {
                        this.tabIndex = 0;
                    }
                    r.releaseKeys(0x4000 | 0x100);
                } else if ((keys & 0x1000) > 0 || (keys & 0x20) > 0 || action == 4) {
                    // Confirm current menu item
                    switch (menuItems[this.tabIndex]) {
                        // Resolves the chosen opponent, then arms a transition into state 16,
                        // which calls r.switchScreen(1, -1).
                        case 101: // start the fight with the chosen opponent
                            selectOpponent();
                            this.pendingArg  = 1;
                            this.pendingMode = -1;
                            this.pendingState = 16;
                            r.startTransition(0, 8, 96);
                            break;
                        case 102: // statistics
                            this.pendingState = 4;
                            r.startTransition(0, 8, 96);
                            break;
                        // Opens prompt 27. Accepting it calls initDefaults, which clears the
                        // allocation and returns to name entry.
                        case 103: // confirmation prompt
                            setState(27);
                            break;
                        case 104: // rankings
                            this.pendingState = 14;
                            r.startTransition(0, 8, 96);
                            break;
                        case 106: // opponent selection
                            this.pendingState = 23;
                            r.startTransition(0, 8, 96);
                            break;
                        case 107: // spend stat points
                            this.pendingState = 7;
                            r.startTransition(0, 8, 96);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            // ------------------------------------------------------------------
            // 4 — Statistics
            // ------------------------------------------------------------------
            case 4:
            {
                // Either back action fades to the main menu.
                if (action == 1024 || action == 8) {
                    refresh = false;
                    this.pendingState = 2;
                    r.startTransition(0, 8, 96);
                }
                break;
            }

            // ------------------------------------------------------------------
            // 7 — Spend stat points
            // ------------------------------------------------------------------
            case 7: {
                // The key handling above also runs in state 7, with cap 10 and max 10 set on
                // entering the state.
                handleStatKey(keys);

                // Confirm is blocked while points remain and some stat is below 100
                boolean pointsStillUsable = (this.pointsLeft > 0) && (
                            r.save.power + this.allocatedPoints[0]   < 100 ||
                            r.save.speedStat + this.allocatedPoints[1] < 100 ||
                            r.save.guard + this.allocatedPoints[2]   < 100 ||
                            r.save.chin + this.allocatedPoints[3]    < 100 ||
                            r.save.stamina + this.allocatedPoints[4] < 100
                );
                if ((keys & 0x1000) > 0 || (keys & 0x20) > 0
                        || action == 2) {
                    // Confirm works only when nothing is left to place. With power at 98, the
                    // other stats at 100 and 10 points, at most 2 fit into power; after that no
                    // stat is below 100, so confirm applies 2 and the other 8 are never passed to
                    // applyPoints.
                    if (!pointsStillUsable) {
                        // The save is updated, written and committed as one block, then the
                        // allocation is cleared so it cannot be applied twice.
                        synchronized (this) {
                            r.save.locked          = false;
                            r.save.applyPoints(
                                    this.allocatedPoints[0],
                                    this.allocatedPoints[1],
                                    this.allocatedPoints[2],
                                    this.allocatedPoints[3],
                                    this.allocatedPoints[4]);
                            r.save.write();
                            r.save.commit();
                            this.allocatedPoints[0] = 0;
                            this.allocatedPoints[1] = 0;
                            this.allocatedPoints[2] = 0;
                            this.allocatedPoints[3] = 0;
                            this.allocatedPoints[4] = 0;
                        }
                        // Once the points are spent, the first menu item goes back to opponent
                        // selection.
                        menuItems[0] = 106;
                        this.pendingState = 2;
                        r.startTransition(0, 8, 96);
                    }
                }
                break;
            }

            // ------------------------------------------------------------------
            // 9 — Message with two options
            // ------------------------------------------------------------------
            case 9: {
                // Action 16 accepts the message through r.acceptPrompt; 32 or back returns to the
                // main menu.
                if (action == 16) {
                    r.resetInput();
                    r.requestRepaint();
                    r.acceptPrompt();
                } else if (action == 32 || action == 8) {
                    refresh = false;
                    setState(2);
                    r.resetInput();
                    r.requestRepaint();
                }
                break;
            }

            // ------------------------------------------------------------------
            // 13 = New-career confirmation
            // 27, 31 = Confirmation prompts
            // ------------------------------------------------------------------
            case 13:
            case 27:
            case 31: {
                // Action 16 confirms. State 13 starts the career, 27 restarts from defaults, and
                // 31 leaves the career screen through state 12.
                if (action == 16) {
                    if (this.state == 13) {
                        // Start the career: save allocated stats + color choices
                        r.save.startCareer(
                                this.allocatedPoints[0], this.allocatedPoints[1],
                                this.allocatedPoints[2], this.allocatedPoints[3],
                                this.allocatedPoints[4],
                                this.level0, this.level1, this.level2, this.level3,
                                999);
                        // The trimmed name is copied into the save's fixed char array and the rest
                        // is filled with '\0'. nameChars must hold at least 8 characters, because
                        // name entry allows up to 8.
                        this.nameInput         = this.nameInput.trim();
                        r.save.nameLength  = this.nameInput.length();
                        for (int i = 0; i < this.nameInput.length(); i++) {
                            r.save.nameChars[i] = this.nameInput.charAt(i);
                        }
                        for (int i = this.nameInput.length(); i < r.save.nameChars.length; i++) {
                            r.save.nameChars[i] = '\0';
                        }
                        r.save.write();
                        // A fresh career first shows opponent selection, and the opponent lists
                        // are rebuilt for the new stats and rank before the main menu is shown.
                        menuItems[0] = 106;
                        initOpponents();
                        buildOpponents();
                        this.pendingState = 2;
                        r.startTransition(0, 8, 96);
                    } else if (this.state == 27) {
                        // Reset to defaults
                        initDefaults();
                    } else if (this.state == 31) {
                        // State 12 does not become the stored state; setState(12) saves and starts
                        // the transition to another screen.
                        setState(12);
                    }
                    r.resetInput();
                    r.releaseKeys(32 | 4096);
                } else if (action == 32 || action == 8) {
                    // From state 13 cancel returns to stat allocation, and entering state 1 zeroes
                    // allocatedPoints and resets the pool to 135, so the points must be placed
                    // again. From 27 and 31 cancel returns to the main menu.
                    refresh = false;
                    // Cancel: return to appropriate previous screen
                    if (this.state == 13) {
                        setState(1);
                    } else if (this.state != 27
                               && this.state != 31) {
                        setState(12);
                    } else {
                        setState(2);
                    }
                    r.resetInput();
                    r.releaseKeys(32 | 4096);
                    r.requestRepaint();
                } else if ((keys & 0x2000) > 0 || (keys & 0x4) > 0
                           || (keys & 0x4000) > 0 || (keys & 0x100) > 0) {
                    // Any of the four direction keys flips toggle between 0 and 1.
                    this.toggle = (this.toggle + 1) % 2;
                    r.releaseKeys(0x2000 | 0x4 | 0x4000 | 0x100);
                }
                break;
            }

            // ------------------------------------------------------------------
            // 14 — Rankings
            // ------------------------------------------------------------------
            case 14:
            {
                // Either back action fades to the main menu.
                if (action == 1024 || action == 8) {
                    refresh = false;
                    this.pendingState = 2;
                    r.startTransition(0, 8, 96);
                }
                break;
            }

            // ------------------------------------------------------------------
            // 15 — Name-entry keyboard
            // ------------------------------------------------------------------
            case 15: {
                // Acts on the cell under the cursor: clear, backspace, or appending its character.
                if ((keys & (0x1000 | 0x20)) != 0) {
                    // Execute selected character
                    if (this.cursor == clearIndex) {
                        // Clear name
                        this.nameInput = "";
                        // An empty name sets the soft keys to -1 (the same as clear and backspace
                        // do), and a non-empty one sets them to 2.
                        r.setSoftKeys(-1, 64);
                    } else if (this.cursor == backIndex) {
                        // Backspace
                        if (this.nameInput.length() > 0) {
                            // Backspace on an empty name does nothing but still updates the soft
                            // keys.
                            this.nameInput = this.nameInput.substring(0, this.nameInput.length() - 1);
                        }
                        if (this.nameInput.length() == 0) {
                            r.setSoftKeys(-1, 64);
                        }
                    } else if (this.cursor == spaceIndex && this.nameInput.length() <= 0) {
                        // No leading space
                        r.releaseKeys(0x1000 | keys & 0x20);
                    } else if (this.nameInput.length() < 8) {
                        // Append character
                        this.nameInput = (new StringBuffer()).append(this.nameInput).append(keyboardChars[this.cursor]).toString();
                        // The substring just below keeps the name at no more than 8 characters,
                        // the limit that the name box's cursor logic also uses.
                        r.setSoftKeys(2, 64);
                        if (this.nameInput.length() >= 8) {
                            this.nameInput = this.nameInput.substring(0, 8);
                        }
                    }
                    // Releases the confirm keys even when nothing was appended because the name is
                    // full.
                    r.releaseKeys(0x1000 | keys & 0x20);
                } else if ((keys & 0x80000) != 0 && this.nameInput.length() > 0) {
                    // Clear key — backspace
                    refresh = false;
                    // This key removes the last character directly, without moving the cursor to
                    // the backspace label.
                    this.nameInput = this.nameInput.substring(0, this.nameInput.length() - 1);
                    if (this.nameInput.length() == 0) {
                        r.setSoftKeys(-1, 64);
                    }
                    r.releaseKeys(524288);
                    r.resetInput();
                } else if ((keys & (0x8000 | 0x10)) != 0) {
                    // Cursor left
                    if (--this.cursor < 0) this.cursor = 0;
                    // Left and right step through the grid and then on to clear and backspace:
                    // left stops at 0 and right stops at backIndex.
                    r.releaseKeys(0x8000 | 0x10);
                } else if ((keys & (0x10000 | 0x40)) != 0) {
                    // Cursor right
                    if (++this.cursor > backIndex) this.cursor = backIndex;
                    r.releaseKeys(0x10000 | 0x40);
                } else if ((keys & (0x2000 | 0x4)) != 0) {
                    // Cursor up (one row)
                    if (this.cursor - columns >= 0) {
                        // Up is ignored on the top row. From clear or backspace it moves up into
                        // the grid, for example from 31 to 20 with 11 columns.
                        this.cursor -= columns;
                    }
                    r.releaseKeys(0x2000 | 0x4);
                } else if ((keys & (0x4000 | 0x100)) != 0) {
                    // Cursor down (one row)
                    if (this.cursor + columns <= alphabetSize) {
                        // Moving down is allowed while the target index is at most alphabetSize.
                        // That target can be clearIndex itself: with alphabetSize 31, cursor 20
                        // moves to 31, the clear label. From the last row, down switches between
                        // clear and backspace.
                        this.cursor += columns;
                    } else {
                        // Toggle between clear and backspace
                        if (this.cursor == clearIndex) {
                            this.cursor = backIndex;
                        } else {
                            this.cursor = clearIndex;
                        }
                    }
                    r.releaseKeys(0x4000 | 0x100);
                } else if (action == 2) {
                    // Confirm name → enter color select
                    setState(0);
                } else if (action == 8) {
                    // Exit → restore saved colors and return to main menu
                    refresh = false;
                    // Leaving name entry puts back the saved colors and recolors the model, so
                    // unconfirmed color changes are dropped.
                    this.level0 = r.save.colorA;
                    this.level1 = r.save.colorB;
                    this.level2 = r.save.colorC;
                    this.level3 = r.save.colorD;
                    applyRowSelection();
                    setState(2);
                }
                break;
            }

            // ------------------------------------------------------------------
            // 23 — Opponent detail / preview
            // ------------------------------------------------------------------
            case 23: {
                // Set only when paging, so the preview model is dropped and rebuilt only when a
                // different opponent is shown.
                boolean changed = false;
                if ((keys & 0x1000) > 0 || (keys & 0x20) > 0 || action == 4) {
                    // Select this opponent
                    if (menuItems[0] == 106) menuItems[0] = 101;
                    // When careerStarted is still false here, selectOpponent takes
                    // visibleOpponents[opponentIndex]. The matching allOpponents slot is then
                    // stored in selectedIndex, which enter and menu item 101 use later.
                    selectOpponent();
                    r.save.careerStarted = true;
                    r.save.selectedIndex = this.opponentIds[this.opponentIndex];
                    r.releaseKeys(32 | 4096);
                    r.resetInput();
                    setState(2);
                } else if (action == 8) {
                    // Cancel
                    refresh = false;
                    setState(2);
                    r.resetInput();
                } else if (this.visibleOpponents.length > 1) {
                    // Page through opponents
                    if ((keys & 0x8000) > 0 || (keys & 0x10) > 0) {
                        // Left and right wrap around the visible opponents; with a single
                        // opponent, paging is skipped entirely.
                        if (--this.opponentIndex < 0) {
                            this.opponentIndex = this.visibleOpponents.length - 1;
                        }
                        changed = true;
                        r.releaseKeys(0x8000 | 0x10);
                    } else if ((keys & 0x10000) > 0 || (keys & 0x40) > 0) {
                        if (++this.opponentIndex >= this.visibleOpponents.length) {
                            this.opponentIndex = 0;
                        }
                        changed = true;
                        r.releaseKeys(0x10000 | 0x40);
                    }
                }
                // Clearing the model and setting delayFrames to 10 makes update build the new
                // opponent after ten updates.
                if (changed) {
                    this.opponentScene = null;
                    this.delayFrames   = 10;
                }
                break;
            }

            default:
                break;
        }

        // Forwards a pending refresh key to the canvas.
        if (refresh) {
            r.handleSystemKey();
        }
    }

    // -------------------------------------------------------------------------
    // setState — transition to a new sub-state, running all setup routines
    // -------------------------------------------------------------------------
    public final void setState(int newState) {
        // Every state change first resets all sprite animations, so each state starts only the
        // animations it needs.
        System.gc();
        BoxingCanvas.sprites.resetAll();
        BoxingCanvas r = BoxingCanvas.get();

        // Teardown from old state
        switch (this.state) {
            // Leaving the opponent preview puts the camera back in mode 0.
            case 23:
                this.camera.setMode(0);
                break;
            default:
                break;
        }

        // Setup new state
        switch (newState) {
            case 0: { // Color select
                BoxingCanvas.sprites.play(2, true, true);
                BoxingCanvas.sprites.play(1, true, true);
                // Color select always opens on the bottom row, and the camera jumps to that row's
                // pose without a glide.
                this.menuIndex = 4;
                if (newState == 0) {
                    this.camera.setPose(
                            this.cameraPosA[this.menuIndex][0],
                            this.cameraPosA[this.menuIndex][1],
                            this.cameraPosA[this.menuIndex][2],
                            this.cameraPosB[this.menuIndex][0],
                            this.cameraPosB[this.menuIndex][1],
                            this.cameraPosB[this.menuIndex][2]);
                } else {
                    this.camera.moveTo(
                            this.cameraPosA[this.menuIndex][0],
                            this.cameraPosA[this.menuIndex][1],
                            this.cameraPosA[this.menuIndex][2],
                            this.cameraPosB[this.menuIndex][0],
                            this.cameraPosB[this.menuIndex][1],
                            this.cameraPosB[this.menuIndex][2],
                            250L, 250L);
                }
                // Every state with a 3D model sets hidden itself: true here and in states 1, 2 and
                // 7, false in name entry.
                if (this.scene3d != null) {
                    this.scene3d.hidden = true;
                }
                // Needs scene3d to be non-null, so this state can only be entered between enter
                // and exit.
                applyRowSelection();
                this.pendingSave = false;
                this.delayFrames  = 0;
                r.setSoftKeys(2, 64);
                break;
            }
            case 1: { // Stat allocation
                this.camera.moveTo(
                        this.defaultCameraPose[0], this.defaultCameraPose[1],
                        this.defaultCameraPose[2], this.defaultCameraPose[3],
                        this.defaultCameraPose[4], this.defaultCameraPose[5],
                        250L, 250L);
                if (this.scene3d != null) {
                    this.scene3d.hidden = true;
                }
                applyRowSelection();
                for (int i = 0; i < 5; i++) {
                    this.allocatedPoints[i] = 0;
                }
                this.selectedStat = 0;
                // 135 points with a per-stat cap of 30: five stats could hold 150, so the pool can
                // always be emptied before any stat would need more.
                this.pointsLeft = 135;
                this.pointsMax  = 135;
                this.pointsCap  = 30;
                r.setSoftKeys(-1, 64);
                break;
            }
            case 2: { // Main career menu
                // Fixed camera pose for the main menu, where paintHeader draws the portrait.
                this.camera.setPose(
                        -262144, 196608, 589824,
                        0,       196608, 0);
                this.tabIndex = 0;
                if (this.scene3d != null) {
                    this.scene3d.hidden = true;
                }
                // Keeps the save's fighter pointing at the player object every time the menu is
                // entered.
                r.save.setFighter(this.player);
                r.setSoftKeys(4, 64);
                break;
            }
            case 4:
            case 14:
                // Statistics and rankings share the same soft-key setup.
                r.setSoftKeys(1024, 64);
                break;
            case 7: { // Spend stat points
                System.gc();
                this.selectedStat = 0;
                // Spending runs only while the save has points enabled and locked, giving a
                // 10-point pool with a per-stat cap of 10.
                if (r.save.pointsEnabled && r.save.locked) {
                    this.camera.setPose(
                            this.defaultCameraPose[0], this.defaultCameraPose[1],
                            this.defaultCameraPose[2], this.defaultCameraPose[3],
                            this.defaultCameraPose[4], this.defaultCameraPose[5]);
                    for (int i = 0; i < 5; i++) {
                        this.allocatedPoints[i] = 0;
                    }
                    this.pointsMax  = 10;
                    this.pointsLeft = this.pointsMax;
                    this.pointsCap  = 10;
                    if (this.scene3d != null) {
                        this.scene3d.hidden = true;
                    }
                    r.setSoftKeys(2, 64);
                    break;
                }
                // Nothing to spend: back to the main menu
                r.save.careerStarted = false;
                // With nothing to spend, the career is marked not started and not finished.
                // setState(2) then runs in full and this call returns, so 7 is never stored as the
                // state.
                r.save.finished = false;
                menuItems[0] = 106;
                setState(2);
                return;
            }
            case 9: { // Message with two options
                r.setSoftKeys(16, 32);
                // Sets text 25 for the state-9 box, with a layout width of 116 as in the other
                // message texts.
                BoxingCanvas.messages.setText(25, r.font, 116);
                break;
            }
            case 12: {
                // Saves, then arms a transition into state 16 with mode 7. The return below leaves
                // the state and input untouched until that transition ends.
                r.save.write();
                this.pendingArg   = 0;
                this.pendingMode  = 7;
                this.pendingState = 16;
                r.startTransition(0, 8, 96);
                elapsedTotal = 0L;
                r.requestRepaint();
                r.resetInput();
                return; // the state is left unchanged until the transition ends
            }
            case 13: { // New-career confirmation
                // A first run shows text 71 instead of 31 in the confirmation box.
                if (r.save.firstRun) {
                    BoxingCanvas.messages.setText(71, r.font, 116);
                } else {
                    BoxingCanvas.messages.setText(31, r.font, 116);
                }
                r.setSoftKeys(16, 32);
                this.toggle = 0;
                break;
            }
            case 15: { // Name entry keyboard
                BoxingCanvas.sprites.play(2, true, true);
                BoxingCanvas.sprites.play(3, true, true);
                BoxingCanvas.sprites.play(4, true, true);
                BoxingCanvas.sprites.play(5, true, true);
                // Name entry always reopens with the cursor on the first character. A name that is
                // already there is trimmed, and the soft keys show whether it can be confirmed.
                this.cursor = 0;
                if (this.scene3d != null) {
                    this.scene3d.hidden = false;
                }
                if (this.nameInput.length() > 0) {
                    this.nameInput = this.nameInput.trim();
                    r.setSoftKeys(2, 64);
                } else {
                    r.setSoftKeys(-1, 64);
                }
                break;
            }
            case 16: {
                // Hands control to another screen with the stored argument and mode, then clears
                // the mode. The return skips the common state commit, so this object's state does
                // not become 16.
                if (this.pendingMode != -1) {
                    r.switchScreen(this.pendingArg, this.pendingMode);
                    this.pendingMode = -1;
                    return; // another screen takes over
                }
                r.switchScreen(this.pendingArg, -1);
                return; // another screen takes over
            }
            case 23: { // Opponent selection
                // Rebuilds the visible opponent list and starts on its first entry. delayFrames of
                // 0 lets update build the first model right away.
                buildOpponents();
                this.opponentIndex = 0;
                this.opponentScene = null;
                this.delayFrames   = 0;
                r.setSoftKeys(4, 64);
                break;
            }
            case 27: {
                // Text 108 for the reset prompt and 109 for prompt 31; both use soft keys 16 and
                // 32, which onKey treats as accept and cancel.
                BoxingCanvas.messages.setText(108, r.font, 116);
                r.setSoftKeys(16, 32);
                break;
            }
            case 31: {
                BoxingCanvas.messages.setText(109, r.font, 116);
                r.setSoftKeys(16, 32);
                break;
            }
            default:
                break;
        }

        // Commit state and reset timers
        this.state  = newState;
        // Each committed state change resets elapsedTotal, asks for a repaint and resets input.
        elapsedTotal = 0L;
        r.requestRepaint();
        r.resetInput();
        System.gc();
    }

    // -------------------------------------------------------------------------
    // getPlayerStat — read one value of a statistics row
    // mode 0 = wins, 1 = total, 2 = third value, 3 = total - wins,
    // 4 = win percentage, 5 = remaining percentage, 6 = sum of third values
    // -------------------------------------------------------------------------
    private int getPlayerStat(int slot, int mode) {
        BoxingCanvas r = BoxingCanvas.get();
        // Slots outside 0..5 serve only mode 6, which sums column 2 over all six slots; any other
        // mode there returns -1.
        if (slot < 0 || slot >= 6) {
            switch (mode) {
                case 6: { // sum of the third value across all slots
                    int total = 0;
                    for (int i = 0; i < 6; i++) {
                        total += r.save.stats[i][2];
                    }
                    return total;
                }
                default:
                    return -1;
            }
        }
        // Each save row holds wins in column 0, the total in column 1 and the third value in
        // column 2.
        int total   = r.save.stats[slot][1];
        int wins   = r.save.stats[slot][0];
        int draw = r.save.stats[slot][2];
        switch (mode) {
            case 0: return wins;
            case 1:      return total;
            case 2:         return draw;
            case 3:    return total - wins;
            // Integer division rounds down. With 3 wins out of 4, the result is 75; with 2 out of
            // 3, it is 66.
            case 4: // win percentage
                if (total == 0) return 0;
                return wins * 100 / total;
            // The complement of mode 4, also rounded down: 1 of 3 gives 33.
            case 5: // remaining percentage
                if (total == 0) return 0;
                return (total - wins) * 100 / total;
            default:
                return -1;
        }
    }

    // -------------------------------------------------------------------------
    // tierCost — money value for an opponent slot
    // -------------------------------------------------------------------------
    private static final int tierCost(int slot) {
        // Slot 0 costs 500000, slots 1 to 2 cost 25000, 3 to 9 cost 15000, 10 to 14 cost 6000, and
        // every later slot 1000.
        if (slot == 0) return 500000;
        if (slot < 3)  return 25000;
        if (slot <= 9) return 15000;
        if (slot <= 14) return 6000;
        return 1000;
    }

    // -------------------------------------------------------------------------
    // applyRowSelection — update player 3D model colors and push to scene
    // -------------------------------------------------------------------------
    public final void applyRowSelection() {
        // Sets the four color levels on the object returned by player.copy() and gives it to scene
        // slot 10, leaving this.player's own color fields unchanged; scene3d must not be null.
        FighterData rec           = this.player.copy();
        rec.colorA     = (byte) this.level0;
        rec.colorB     = (byte) this.level1;
        rec.colorC     = (byte) this.level2;
        rec.colorD     = (byte) this.level3;
        this.scene3d.setRecord(10, rec);
    }

    // -------------------------------------------------------------------------
    // handleStatKey — repeat-accelerated keys for stat row and ± buttons
    // -------------------------------------------------------------------------
    private void handleStatKey(int keys) {
        // A step moves 1 point, or 10 once a key has been held past holdTimer's first delay.
        int step = 1;

        // Hold timer logic
        if (this.holding) {
            // A different key ends the hold, so the next press starts again at single steps.
            if ((this.heldKeys & keys) == 0) {
                this.holding = false;
            } else if (this.holdTimer < 0) {
                step = 10; // accelerate after initial delay
            }
        }

        if ((keys & (0x8000 | 0x10)) > 0) {
            // Left → decrease
            if (!this.holding || (this.heldKeys & keys) == 0) {
                // A new press records its key mask and starts a 500 delay before stepping up to
                // 10.
                this.heldKeys   = keys;
                this.holding     = true;
                this.holdTimer   = 500;
            }
            // Any press during the cooldown is ignored, but the hold state above is still updated.
            if (this.cooldownTimer > 0) return;
            this.cooldownTimer = 100;
            SpriteAnim grow_left     = this.buttons[this.selectedStat * 2];
            // A decrease is tried only while the stat holds points; the press animation (13) plays
            // only then.
            if (this.allocatedPoints[this.selectedStat] > 0) {
                transferPoints(this.selectedStat, step, false, this.pointsCap, this.pointsMax);
                SpriteAnim.play(grow_left, 13, true, false);
            }
        } else if ((keys & (0x10000 | 0x40)) > 0) {
            // Right → increase
            if (!this.holding || (this.heldKeys & keys) == 0) {
                this.heldKeys   = keys;
                this.holding     = true;
                this.holdTimer   = 500;
            }
            if (this.cooldownTimer > 0) return;
            this.cooldownTimer = 100;
            // An increase is refused when the pool is empty or the stat has reached its cap;
            // otherwise animation 15 marks the step.
            if (0 >= this.pointsLeft) return;
            SpriteAnim grow_right     = this.buttons[this.selectedStat * 2 + 1];
            if (this.pointsCap > this.allocatedPoints[this.selectedStat]) {
                transferPoints(this.selectedStat, step, true, this.pointsCap, this.pointsMax);
                SpriteAnim.play(grow_right, 15, true, false);
            }
        } else if ((keys & (0x2000 | 0x4)) > 0) {
            // Up → previous stat
            if (0 > --this.selectedStat) this.selectedStat = 0;
            // Up and down move the highlighted stat between 0 and 4, stopping at both ends, and
            // release their keys so each press moves one row.
            BoxingCanvas r = BoxingCanvas.get();
            r.releaseKeys(0x2000 | 0x4);
        } else if ((keys & (0x4000 | 0x100)) > 0) {
            // Down → next stat
            if (4 < ++this.selectedStat) this.selectedStat = 4;
            BoxingCanvas r = BoxingCanvas.get();
            r.releaseKeys(0x4000 | 0x100);
        }
    }

    // -------------------------------------------------------------------------
    // transferPoints — move points between allocation pool and a specific stat
    // -------------------------------------------------------------------------
    private void transferPoints(int stat, int amount, boolean fill, short cap, short max) {
        // Stat indices outside 0..4 are ignored.
        if (stat < 0 || stat >= 5) return;
        BoxingCanvas r = BoxingCanvas.get();
        int basePoints = 0;
        int remaining = amount;
        short perCap = cap;

        // When filling, the step is limited by the pool, by the cap and, in state 7, by keeping
        // the base stat plus the allocation at or below 100.
        if (fill) {
            // Determine base stat value for ceiling check
            if (this.state == 7) {
                switch (stat) {
                    case 0: basePoints = r.save.power;   break;
                    case 1: basePoints = r.save.speedStat;  break;
                    case 2: basePoints = r.save.guard;    break;
                    case 3: basePoints = r.save.chin;     break;
                    case 4: basePoints = r.save.stamina;  break;
                    default:              basePoints = 0; break;
                }
            }
            // Clamp perCap so stat never exceeds 100
            if (perCap + basePoints > 100) {
                // In state 7 the cap shrinks near 100. With power at 95 and a cap of 10, at most 5
                // points can be added.
                perCap = (short) (100 - basePoints);
            }
            if (remaining > this.pointsLeft) {
                remaining = this.pointsLeft;
            }
            // Overshooting the cap takes only what fits. With a cap of 30, 25 already allocated
            // and a step of 10, only 5 move and the stat ends at 30.
            if (perCap < this.allocatedPoints[stat] + remaining) {
                remaining = perCap - this.allocatedPoints[stat];
                this.allocatedPoints[stat] = perCap;
            } else {
                this.allocatedPoints[stat] += remaining;
            }
            // The pool drops by exactly what was added and never below 0.
            if (0 > (this.pointsLeft -= remaining)) {
                this.pointsLeft = 0;
            }
        } else {
            // When draining, the refund is limited so the pool never exceeds max. With max 135, a
            // pool of 130 and a step of 10, only 5 come back.
            if (this.pointsLeft + remaining > max) {
                remaining = max - this.pointsLeft;
            }
            // A stat holding less than the step is emptied, and only its real points return to the
            // pool.
            if (this.allocatedPoints[stat] - remaining < 0) {
                remaining = this.allocatedPoints[stat];
                this.allocatedPoints[stat] = 0;
            } else {
                this.allocatedPoints[stat] -= remaining;
            }
            if (max < (this.pointsLeft += remaining)) {
                this.pointsLeft = max;
            }
        }
    }

    // -------------------------------------------------------------------------
    // initDefaults — default player config (new career entry point)
    // -------------------------------------------------------------------------
    public final void initDefaults() {
        // Uses the stored player name when it has at most 8 characters, the limit of the
        // name-entry box; otherwise "Bruno" is used.
        if (BoxingCanvas.players.getPlayer().nameLength() <= 8) {
            this.nameInput = BoxingCanvas.players.getPlayer().getName();
        } else {
            this.nameInput = "Bruno";
        }
        // Resets the color cursor, the colors and the allocation before name entry, which this
        // method opens.
        this.menuIndex = 0;
        this.level1  = 0;
        this.level0  = 0;
        this.level2  = 0;
        this.level3  = 0;
        this.pointsLeft = 135;
        for (int i = 0; i < 5; i++) {
            this.allocatedPoints[i] = 0;
        }
        setState(15);
    }

    // -------------------------------------------------------------------------
    // buildOpponents — build visibleOpponents + opponentIds
    // -------------------------------------------------------------------------
    public final void buildOpponents() {
        BoxingCanvas r = BoxingCanvas.get();

        // Drops the old id array before building new ones.
        if (this.opponentIds != null) {
            this.opponentIds = null;
            System.gc();
        }

        // modeAll shows every opponent, and each opponent's id is its own index.
        if (r.save.modeAll) {
            // Show the full pool
            this.visibleOpponents = this.allOpponents;
            this.opponentIds  = new int[this.visibleOpponents.length];
            for (int i = 0; i < this.opponentIds.length; i++) {
                this.opponentIds[i] = i;
            }
        } else if (r.save.modeTen) {
            // Show only the last opponent not yet beaten
            this.visibleOpponents = new Opponent[1];
            this.opponentIds  = new int[1];
            // Scans from slot 9 down and keeps the highest slot not yet beaten. If all ten are
            // beaten, the entry stays slot 0, the last one beaten, and its id stays 0.
            this.visibleOpponents[0] = this.allOpponents[0];
            for (int i = 9; i >= 0; i--) {
                if (!r.save.isBeaten(i)) {
                    this.visibleOpponents[0] = this.allOpponents[i];
                    this.opponentIds[0]  = i;
                    break;
                }
            }
        } else if (r.save.hasBonus) {
            if (r.save.modeTen) {
                // 3 random opponents
                this.visibleOpponents = new Opponent[3];
                this.opponentIds  = new int[3];
                for (int i = 0; i < this.visibleOpponents.length; i++) {
                    int idx = Math.abs(BoxingCanvas.random.nextInt(6));
                    this.visibleOpponents[i] = this.allOpponents[idx];
                    this.opponentIds[i]  = idx;
                }
            } else {
                // Same clamp as in enter, so the index arithmetic below never goes past the end of
                // the list.
                if (r.save.rank > this.allOpponents.length) {
                    r.save.rank = this.allOpponents.length + 1;
                }
                // rank is the slot of the opponent ranked just above the player: a saved rank of 7
                // gives slot 5, and that opponent's rank is 6.
                int rank = r.save.rank - 2;
                if (rank < 0) rank = 0;
                // Up to three opponents in the bonus mode: rank 0 shows 1, ranks 1 and 2 show 2,
                // and 3 or more show 3.
                if (rank == 2) {
                    this.visibleOpponents = new Opponent[2];
                    this.opponentIds  = new int[2];
                } else if (rank < 2) {
                    this.visibleOpponents = new Opponent[rank + 1];
                    this.opponentIds  = new int[rank + 1];
                } else {
                    this.visibleOpponents = new Opponent[3];
                    this.opponentIds  = new int[3];
                }
                for (int i = 0; i < this.visibleOpponents.length; i++) {
                    // Counts down from the nearest rank, so rank 5 shows slots 5, 4 and 3.
                    int idx = rank - i;
                    this.visibleOpponents[i] = this.allOpponents[idx];
                    this.opponentIds[i]  = idx;
                }
            }
        } else {
            if (r.save.rank > this.allOpponents.length) {
                r.save.rank = this.allOpponents.length + 1;
            }
            int rank = r.save.rank - 2;
            if (rank < 0) rank = 0;
            // Standard mode shows at most two: rank 0 gives slot 0, and rank 4 gives slots 4 and
            // 3.
            if (rank < 2) {
                this.visibleOpponents = new Opponent[rank + 1];
                this.opponentIds  = new int[rank + 1];
            } else {
                this.visibleOpponents = new Opponent[2];
                this.opponentIds  = new int[2];
            }
            for (int i = 0; i < this.visibleOpponents.length; i++) {
                int idx = rank - i;
                this.visibleOpponents[i] = this.allOpponents[idx];
                this.opponentIds[i]  = idx;
            }
        }
    }

    // -------------------------------------------------------------------------
    // selectOpponent — commit selected opponent and update player save state
    // -------------------------------------------------------------------------
    public final void selectOpponent() {
        BoxingCanvas r = BoxingCanvas.get();
        // Marks the canvas dirty before the chosen opponent and its colors are changed.
        r.dirty = true;

        // A started career reads the stored selectedIndex in both branches; only a new selection
        // uses the preview list.
        if (r.save.careerStarted) {
            if (r.save.hasBonus) {
                r.selectedOpponent = this.allOpponents[r.save.selectedIndex];
            } else {
                r.selectedOpponent = this.allOpponents[r.save.selectedIndex];
            }
        } else {
            r.selectedOpponent = this.visibleOpponents[this.opponentIndex];
        }
        // In modeTen, without modeAll, an opponent of kind 2 is flagged ready.
        if (r.selectedOpponent.kind == 2 && r.save.modeTen && !r.save.modeAll) {
            r.selectedOpponent.ready = true;
        }
        // The save's fighter is set to the player again before the opponent's colors are compared
        // with the player's.
        r.save.setFighter(this.player);

        FighterData diff = r.selectedOpponent.fighter;

        // Ensure player and opponent have different color indices
        if (this.player.colorB == diff.colorB) {
            // Moves a clashing color to the next one, wrapping mod 6: a shared 5 becomes 0. Only
            // colorB and colorC are checked.
            diff.colorB = (byte) (++diff.colorB % 6);
        }
        if (this.player.colorC == diff.colorC) {
            diff.colorC = (byte) (++diff.colorC % 6);
        }

        // Links the opponent to the player and writes back its fighter data, which now has the
        // adjusted colors.
        r.selectedOpponent.partner = this.player;
        r.selectedOpponent.fighter = diff;
    }

    // -------------------------------------------------------------------------
    // ratingGap — average-stat difference between two fighters
    // Returns 0 when the opponent is weaker, else the gap clamped to 10..50
    // -------------------------------------------------------------------------
    public static final int ratingGap(FighterData player, FighterData opponent) {
        // Both averages use integer division over the same five stat fields.
        int playerAvg = (player.posY + player.width + player.posX + player.rotation + player.height) / 5;
        int diff;
        // A weaker opponent gives 0. Otherwise the gap is clamped to 10..50: averages 50 and 58
        // give 10, 50 and 75 give 25, and 20 and 90 give 50.
        if ((diff = (opponent.posY + opponent.width + opponent.posX + opponent.rotation + opponent.height) / 5) < playerAvg) return 0;
        if (diff - playerAvg > 50) return 50;
        if (diff - playerAvg < 10) return 10;
        return diff - playerAvg;
    }

    // -------------------------------------------------------------------------
    // initOpponents — create the opponents for the selected game mode
    // -------------------------------------------------------------------------
    public final void initOpponents() {
        BoxingCanvas r   = BoxingCanvas.get();
        short pc = BoxingCanvas.players.count();

        // Each mode fills allOpponents in a different size and with a different Opponent kind (2,
        // 4, 2 and 1), following the same ranking scheme.
        if (r.save.modeAll) {
            // Mode ALL — all roster members as sequential opponents
            this.allOpponents = new Opponent[pc];
            for (int idx = 0; idx < this.allOpponents.length; idx++) {
                int gradient;
                // Ranks skip the player's place. With a saved rank of 3, slots 0, 1 and 2 get
                // ranks 1, 2 and 4.
                if ((gradient = idx + 1) >= r.save.rank) gradient++;
                int health;
                // Health falls by 10 per slot and stops at 0: slot 3 gives 70, and slot 12 would
                // give -20, so it is set to 0.
                if ((health = 100 - idx * 10) < 0) health = 0;
                // modeAll gives every opponent the slot-0 cost and a rating gap based on the
                // unchanged roster stats.
                this.allOpponents[idx] = new Opponent(
                        2, 10, this.scene3d, this.player,
                        this.nameIds[idx], null, this.roster[idx],
                        gradient, tierCost(0), ratingGap(this.player, this.roster[idx]), false, 0, health, 10);
            }
        } else if (r.save.modeTen) {
            // Mode TEN — first 10 roster members, stats scaled up
            this.allOpponents = new Opponent[10];
            new FighterData();
            for (int idx = 0; idx < this.allOpponents.length; idx++) {
                int gradient;
                if ((gradient = idx + 1) >= r.save.rank) gradient++;
                int health;
                if ((health = 100 - idx * 10) < 0) health = 0;
                FighterData src = this.roster[idx];
                // opr is a copy of src, so roster[idx] keeps its base values. The scaled values
                // are written into opr, and ratingGap below reads those scaled values.
                FighterData opr = src.copy();
                // Scale up all attributes based on position, capped at 100
                opr.posX  = (short) (src.posX  * (110 + this.allOpponents.length - idx) / 100);
                // The factor is (110 + 10 - idx) / 100: 1.20 for slot 0 and 1.11 for slot 9. A
                // posX of 80 at slot 0 becomes 96, and 90 becomes 108, which is capped at 100.
                if (opr.posX  > 100) opr.posX  = 100;
                opr.posY  = (short) (opr.posY   * (110 + this.allOpponents.length - idx) / 100);
                if (opr.posY  > 100) opr.posY  = 100;
                // Width is multiplied in long before the division, so the product cannot overflow
                // an int.
                opr.width  = (int)  ((long) opr.width * (110 + this.allOpponents.length - idx) / 100L);
                if (opr.width  > 100) opr.width  = 100;
                opr.height = (short) (opr.height * (110 + this.allOpponents.length - idx) / 100);
                if (opr.height > 100) opr.height = 100;
                opr.rotation = (short) (opr.rotation * (110 + this.allOpponents.length - idx) / 100);
                if (opr.rotation > 100) opr.rotation = 100;
                // modeTen marks only slot 0 with true in this argument, and every slot uses the
                // slot-0 cost.
                this.allOpponents[idx] = new Opponent(
                        4, 10, this.scene3d, this.player,
                        this.nameIds[idx], null, opr,
                        gradient, tierCost(0), ratingGap(this.player, opr), idx == 0, 0, health, 10);
            }
        } else if (r.save.hasBonus) {
            // Bonus mode — first 15 roster members
            this.allOpponents = new Opponent[15];
            for (int idx = 0; idx < this.allOpponents.length; idx++) {
                int gradient;
                if ((gradient = idx + 1) >= r.save.rank) gradient++;
                int health;
                if ((health = 100 - idx * 10) < 0) health = 0;
                // The bonus mode reads roster slots 0 to 14 and prices them with tierCost by slot,
                // so there must be at least 15 roster entries.
                this.allOpponents[idx] = new Opponent(
                        2, 10, this.scene3d, this.player,
                        this.nameIds[idx], null, this.roster[idx],
                        gradient, tierCost(idx), ratingGap(this.player, this.roster[idx]), idx == 0, 0, health, 10);
            }
        } else {
            // Standard — roster members from slot 15 on
            int n = pc - 15;
            // Standard mode takes roster slots from 15 onward and needs at least 16 entries, since
            // slot 15 becomes the first opponent.
            r.save.setFighter(this.player);
            this.allOpponents = new Opponent[n];
            int idx = 0;
            // First opponent from roster slot 15
            int dh = 1;
            // The first opponent gets rank 1, or 2 when the player's saved rank is 1 or lower.
            if (1 >= r.save.rank) dh++;
            this.allOpponents[0] = new Opponent(
                    1, 10, this.scene3d, this.player,
                    this.nameIds[15], null, this.roster[15],
                    dh, tierCost(14), 50, true, 0, 100, 8);
            idx++;
            // Remaining opponents from roster[16..pc-1]
            for (int i = 16; i < pc; i++) {
                int rank;
                // The same rank skip as the other modes. Roster slot i fills opponent slot i - 15,
                // and tierCost(i) is 1000 for all of them because i is at least 16.
                if ((rank = idx + 1) >= r.save.rank) rank++;
                this.allOpponents[idx] = new Opponent(
                        1, 10, this.scene3d, this.player,
                        this.nameIds[i], null, this.roster[i],
                        rank, tierCost(i), 50, false, 0, 50, 4);
                idx++;
            }
        }
    }

    // -------------------------------------------------------------------------
    // drawBeveledRect — raised/beveled panel helper used by the color picker
    // -------------------------------------------------------------------------
    private void drawBeveledRect(Graphics g, int x, int y, int width, int height, int color) {
        // A width or height of zero or less draws nothing.
        if (width <= 0 || height <= 0) return;

        char[] rgb = new char[3];
        float[] hsv = new float[3];
        float[] tmp = new float[3];

        // Splits the packed color into red, green and blue channels in 0..255 for the HSV
        // conversion.
        rgb[0] = (char) ((color & 0xff0000) >> 16);
        rgb[1] = (char) ((color & 0x00ff00) >> 8);
        rgb[2] = (char) ( color & 0x0000ff);

        // The four edge shades are all derived from this one HSV value by scaling saturation and
        // brightness.
        MathUtil.rgbToHsv(rgb, hsv);

        // Lighter edges: less saturation, more brightness
        tmp[0] = hsv[0];
        tmp[1] = hsv[1] * 0.9f;
        tmp[2] = hsv[2] * 1.2f;
        MathUtil.hsvToRgb(tmp, rgb);
        // Packs the converted channels back into a single 0xRRGGBB value for setColor.
        int highlight1 = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];

        tmp[0] = hsv[0];
        tmp[1] = hsv[1] * 0.8f;
        tmp[2] = hsv[2] * 1.4f;
        MathUtil.hsvToRgb(tmp, rgb);
        int highlight2 = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];

        // Darker edges: more saturation, less brightness
        tmp[0] = hsv[0];
        tmp[1] = hsv[1] * 1.1f;
        tmp[2] = hsv[2] * 0.7f;
        MathUtil.hsvToRgb(tmp, rgb);
        int shadow1 = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];

        tmp[0] = hsv[0];
        tmp[1] = hsv[1] * 1.15f;
        tmp[2] = hsv[2] * 0.55f;
        MathUtil.hsvToRgb(tmp, rgb);
        int shadow2 = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];

        // Top-left corner in the brightest shade, then the top and left edges lighter. The right
        // and bottom edges are darker, the bottom-right corner darkest, and the two other corners
        // and the interior use the base color.
        g.setColor(highlight2);
        g.fillRect(x, y, 1, 1);
        g.setColor(highlight1);
        g.drawLine(x + 1, y, (x + width) - 2, y);
        g.setColor(color);
        g.fillRect((x + width) - 1, y, 1, 1);

        g.setColor(highlight1);
        g.drawLine(x, y + 1, x, (y + height) - 2);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(shadow1);
        g.drawLine((x + width) - 1, y + 1, (x + width) - 1, (y + height) - 2);

        g.setColor(color);
        g.fillRect(x, (y + height) - 1, 1, 1);
        g.setColor(shadow1);
        g.drawLine(x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1);
        g.setColor(shadow2);
        g.fillRect((x + width) - 1, (y + height) - 1, 1, 1);
    }

    // -------------------------------------------------------------------------
    // initAlphabet — build the name-entry keyboard characters
    // -------------------------------------------------------------------------
    public final void initAlphabet() {
        // A–Z (26 chars)
        for (int i = 0; i < 26; i++) {
            // The first 26 cells are 'A' to 'Z', from character code 65 upward.
            keyboardChars[i] = (char) (65 + i);
        }
        // Extra characters from the text table
        String extra = BoxingCanvas.text(159);
        // The extra characters follow the letters. keyboardChars holds 43 cells, so the extra
        // string can have at most 16 characters, leaving room for the space.
        for (int i = 0; i < extra.length(); i++) {
            keyboardChars[26 + i] = extra.charAt(i);
        }
        // With 4 extra characters, the letters and extras fill 0..29, the space goes in cell 30,
        // and alphabetSize becomes 31 after the increment.
        alphabetSize = 26 + extra.length();
        keyboardChars[alphabetSize] = ' ';
        spaceIndex  = alphabetSize;
        alphabetSize++;
        // Clear and backspace take the two indices after the space. In the example above they are
        // 31 and 32, where right-arrow movement stops.
        clearIndex  = alphabetSize;
        backIndex   = alphabetSize + 1;
        this.cursor = 0;
    }

}
