/*
 * Runs the game's main loop and the screens around the play field. A thread started by the
 * constructor paces itself to roughly 60 ms per tick: it handles pause requests, dispatches on the
 * static state code to per-screen update logic, then forces a synchronous repaint whose paint
 * method switches on the same code. Menus and messages are TextRecord objects; showMenu makes one
 * current and enters the menu state, and the key handling in run follows their back and next links
 * or acts on the selected item by comparing it by identity with entries of the loaded texts array.
 * Settings, high scores and saved games share one record store, slot n kept as record n+1, written
 * by saveRecord and read back in the same field order by loadRecord. Texts must be loaded before
 * buildMenus runs, so startup keeps the order disclaimer, init, language, sound prompt, brand
 * images, splash and main menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Methods called here without a definition in this class, such as keyMask, readInput, startInput,
 * soundCommand, soundControl, readResource and loadResource, come from GameScreen or its
 * superclasses; as a Runnable the class also serves as its own loop thread.
 */
public final class GameScreen2 extends GameScreen implements Runnable, CommandListener {
    /**
     * While true, each tick polls soundCommand(2) and clears the flag once that returns nonzero.
     */
    private boolean waitingForSound;
    /**
     * Set from outside the loop; run checks it at the top of each tick, clears it and moves to the
     * paused screen unless the state is 70.
     */
    public static boolean pauseRequested;
    /**
     * Loop condition of run; clearing it (exit menu or openUpsell) makes the thread stop sound and
     * destroy the MIDlet after the current tick.
     */
    public static boolean running;
    /**
     * While true, run skips state handling and repainting but keeps sleeping, so the screen stays
     * as last drawn.
     */
    public static boolean frozen;
    /**
     * Sound index replayed through soundControl(3, ...) when leaving the paused screen; -1 means
     * nothing is replayed.
     */
    public static int resumeSound = -1;
    /**
     * Flipped by the options menu and stored in slot 0 of the record store.
     */
    private static boolean vibration = false;
    public static boolean soundOn = true;
    private GameWorld world;
    private static Display display;
    public static Main midlet;
    public static GameScreen2 instance;
    private static Random random = new Random();
    /**
     * Tick counter; paint tests its bit 4 to blink the splash prompt and bit 8 to bob the scroll
     * arrows and blink soft keys.
     */
    public static int frame;
    /**
     * Low 32 bits of the clock when the current brand image was loaded; updateBrand loads the next
     * one once more than 2000 ms have passed.
     */
    private int brandTime;
    /**
     * Frames split from one resource at init; paint uses indexes 0, 1, 6, 7 and 9 as soft-key
     * icons and 2 and 3 as the scroll arrows.
     */
    public static Sprite[] uiIcons;
    /**
     * Four corner images that drawFrame places at the top-left, top-right, bottom-left and
     * bottom-right of a frame, in that order.
     */
    public static Sprite[] frameCorners;
    /**
     * Names of the screen codes: the entry at index i stands for the code 10 * i, as the static
     * initializer pairs them, so 60 is GS_MENU, 120 GS_INGAME and 160 GS_DISCLAIMER.
     */
    private static final String[] stateNames = {"GS_UNUSED", "GS_INIT_APP", "GS_SPLASH", "GS_LOADING", "GS_PAUSE", "GS_BRAND",
            "GS_MENU", "GS_COMMUNICATING", "GS_INPUT", "GS_DEMO", "GS_CLOSE_GAMEWORLD", "GS_CAMERA", "GS_INGAME",
            "GS_CAPTURE_FACE", "GS_PAINTCAMERASCREEN", "GS_INIT_CAMERA", "GS_DISCLAIMER"};
    /**
     * Current screen code from stateNames; run and paint both switch on it, and every showMenu
     * call with a non-null record sets it to 60.
     */
    public static int state;
    /**
     * Code restored when a key is pressed on the paused screen (40).
     */
    private static int pausedState;
    /**
     * Splash image, dropped once the splash gives way to the main menu.
     */
    private Sprite splashSprite;
    static Sprite[] menuIcons;
    /**
     * Vertical position of the splash image, starting one image height above the screen and
     * falling to 0.
     */
    private int splashY;
    /**
     * Fall speed in pixels per frame: grows by 4 up to 20, and is halved and reversed on each
     * landing.
     */
    private int splashSpeed;
    /**
     * Horizontal logo position on the splash, starting at the right edge (128) and sliding to the
     * centered x.
     */
    private int logoX;
    /**
     * Angle in degrees of the splash wobble, advancing 8 per frame and wrapping after 360, so one
     * sway takes 45 frames.
     */
    private int wobbleAngle = 0;
    /**
     * Set when the ms-demoMode property equals 2; adds the extra demo entry and sends exits to the
     * demo screens.
     */
    private static boolean demoLink;
    /**
     * Number of the next brandN.png file updateBrand loads.
     */
    private static int brandIndex;
    private static Sprite brandSprite;
    private static Sprite disclaimerSprite;
    /**
     * Disclaimer page, 0 or 1; the 64 key bit moves from page 0 to 1 and from page 1 on to init.
     */
    private int disclaimerPage;
    /**
     * Countdown set to 60000 by setTimeout and reduced by 60 in each timeoutExpired call.
     */
    public static int timeout;
    private static Sprite logo;
    /**
     * Built from multi.dat when ms-multiLang is 1; its selected row indexes languageFiles.
     */
    private static TextRecord languageMenu;
    private String[] languageFiles;
    /**
     * From ms-skPos; when true, drawSoftKeys swaps the sides on which the soft-key icons appear.
     */
    public static boolean skPos;
    /**
     * Menu row height, taken from font 1 in showMenu.
     */
    private static int lineHeight;
    /**
     * Record on screen in state 60; run's key handling and paint read it, and only showMenu
     * assigns it.
     */
    private static TextRecord currentMenu;
    /**
     * The records below are built by buildMenus or created on demand; run, paint and showMenu
     * compare many of them by identity against currentMenu to pick what a key does and what is
     * drawn.
     */
    private TextRecord infoMessage;
    private static TextRecord quitConfirmMenu;
    public static TextRecord highScoreMessage;
    public static TextRecord nameInputMenu;
    public static TextRecord resultMessage;
    private static TextRecord continueMenu;
    public static TextRecord categoryMenu;
    private static TextRecord modeMenu;
    public static TextRecord mainMenu;
    public static TextRecord startMessage;
    public static TextRecord roundFailMessage;
    private static TextRecord noticeMenu;
    private static TextRecord keepMenu;
    private static TextRecord overwriteMenu;
    public static TextRecord roundEndMessage;
    private static TextRecord tipMessage;
    private static TextRecord playerCountMenu;
    private static TextRecord nextPlayerMessage;
    private static TextRecord wordInputMessage;
    private static TextRecord clueInputMessage;
    public static TextRecord noticeMessage;
    private static TextRecord avatarMenu;
    private static TextRecord savedGameMenu;
    private static TextRecord restartMessage;
    private static TextRecord helpMenu;
    private static TextRecord turnMessage;
    private static TextRecord themeHintMessage;
    private static TextRecord handoverMessage;
    public static TextRecord multiStartMessage;
    private static TextRecord demoMessage;
    public static TextRecord themeChangedMessage;
    private static TextRecord themeMenu;
    private static TextRecord restartConfirmMenu;
    public static TextRecord retryMessage;
    private static TextRecord optionsMenu;
    private static TextRecord exitMenu;
    private static TextRecord soundMenu;
    private static TextRecord highScoreMenu;
    private static TextRecord pauseMenu;
    private static TextRecord upsellMessage;
    /**
     * Rows shown at once: up to 4 for messages, up to 3 for other menus.
     */
    private static int visibleRows;
    /**
     * visibleRows times the font-1 line height; the opening frame grows toward it and the lower
     * scroll arrow is placed below it.
     */
    private static int menuHeight;
    /**
     * First row drawn; lastRow is one past the last. Both are set by updateScroll.
     */
    private static int firstRow;
    private static int lastRow;
    /**
     * Pixel width message text is wrapped to, fixed by the static initializer.
     */
    private static int wrapWidth;
    /**
     * Message frame animation: 0 no frame, 1 growing toward menuHeight, 2 fully open. Input
     * records only read text in state 2.
     */
    private static int openState;
    /**
     * Current height of the growing frame, starting at 2.
     */
    private static int openHeight;
    /**
     * X of the icon beside the selected row; set left of the screen on each change so it slides
     * in.
     */
    private static int iconX;
    /**
     * Height of the selected-row frame, restarted at 2 when the selection moves and grown by paint
     * to 14.
     */
    private int highlightHeight;
    /**
     * Vertical logo offset in the menu: minus the logo height when the main menu first appears,
     * eased back to 0.
     */
    private int logoOffset;
    /**
     * Color ramps for the two checkerboard colors, one entry per shade step down the screen,
     * rebuilt by buildPalette for the current theme.
     */
    private int[] lightShades;
    private int[] darkShades;
    /**
     * Background grid of tileColumns by tileRows tiles, each tileSize pixels square.
     */
    private int tileColumns;
    private int tileSize;
    private int tileRows;
    /**
     * Top-left corner of each tile before scrolling, indexed row * tileColumns + column.
     */
    private short[] tileX;
    private short[] tileY;
    /**
     * Entries in each color ramp, equal to tileSize (32).
     */
    private int shadeCount;
    /**
     * Diagonal background scroll in pixels; after the first pass it cycles between 33 and 64.
     */
    private int tileScroll;
    /**
     * Per mode, whether the theme hint may still be shown; startSelectedMode reads entries 0 and 1
     * for modes 1 and 2.
     */
    private static boolean[] firstTimeHint;
    /**
     * Theme saved when a mode starts, restored when a saved game is declined, and updated by the
     * options theme toggle.
     */
    private static int selectedTheme;
    /**
     * Row of the category menu last picked.
     */
    public static int selectedCategory;
    public static int[] modeOrder;
    /**
     * Index into playerWords for the loaded language, found from its file name; 0 when the name
     * isn't listed.
     */
    private int languageIndex;
    /**
     * Mode chosen in the mode menu (1, 2 or 3), or 0 on the path through texts[12].
     */
    private int selectedMode;
    /**
     * Topic and category id for each of the three category rows; categoryIds also holds the
     * previous offer, which showCategories avoids repeating.
     */
    private static int[] categoryTopics;
    private static int[] categoryIds;
    /**
     * Ten scores per mode in descending order, created once by initHighScores; highScoreNames
     * holds the matching names.
     */
    private static int[][] highScores;
    private static String[][] highScoreNames;
    /**
     * Last text read from input; also stored in slot 0.
     */
    private static String inputText;
    /**
     * Name last entered for each of the three high-score modes.
     */
    private static String[] lastNames;
    private String[] modeNames;
    /**
     * Default player word per language, in the same order as languageFileNames; localizeName swaps
     * one for another.
     */
    private String[] playerWords;
    private int playerWordCount;
    private String[] languageFileNames;
    /**
     * Stored in slot 0 and raised at init; a value below 2 lets the theme hint appear.
     */
    private static int launchCount;
    /**
     * All UI strings from the language file. Menu items are these same String objects, which lets
     * run compare items with ==.
     */
    public static String[] texts;
    /**
     * Key bits held down: set on press and cleared on release.
     */
    private static int heldKeys;
    /**
     * Key bits pressed since they were last consumed; keyPressedFlag and consumeAnyKey clear every
     * bit when they report a press, and a release leaves them set.
     */
    private static int pressedKeys;
    public static int lastKeyCode;
    /**
     * True while key code 42, the MIDP star key, is down.
     */
    public static boolean starHeld;

    static {
        int[] stateIds = {-1, indexOf(stateNames, 1, 0, "GS_UNUSED"), 10, indexOf(stateNames, 1, 0, "GS_INIT_APP"), 20,
                indexOf(stateNames, 1, 0, "GS_SPLASH"), 30, indexOf(stateNames, 1, 0, "GS_LOADING"), 40,
                indexOf(stateNames, 1, 0, "GS_PAUSE"), 50, indexOf(stateNames, 1, 0, "GS_BRAND"), 60,
                indexOf(stateNames, 1, 0, "GS_MENU"), 70, indexOf(stateNames, 1, 0, "GS_COMMUNICATING"), 80,
                indexOf(stateNames, 1, 0, "GS_INPUT"), 90, indexOf(stateNames, 1, 0, "GS_DEMO"), 100,
                indexOf(stateNames, 1, 0, "GS_CLOSE_GAMEWORLD"), 110, indexOf(stateNames, 1, 0, "GS_CAMERA"), 120,
                indexOf(stateNames, 1, 0, "GS_INGAME"), 130, indexOf(stateNames, 1, 0, "GS_CAPTURE_FACE"), 140,
                indexOf(stateNames, 1, 0, "GS_PAINTCAMERASCREEN"), 150, indexOf(stateNames, 1, 0, "GS_INIT_CAMERA"),
                160, indexOf(stateNames, 1, 0, "GS_DISCLAIMER")};
        state = -1;
        demoLink = false;
        disclaimerSprite = null;
        // Integer arithmetic gives 128 - (600 / 100) = 128 - 6 = 122 pixels, the same as 128 -
        // scaleBy75(8).
        wrapWidth = 128 - 8 * 75 / 100;
        openState = 0;
        openHeight = 2;
        iconX = 0;
        // One flag per mode, all true until the hint has been shown once.
        firstTimeHint = new boolean[]{true, true, true, true};
        selectedTheme = GameWorld.theme;
        selectedCategory = 0;
        modeOrder = new int[]{1, 0, 3};
        categoryTopics = new int[3];
        categoryIds = new int[3];
        highScores = null;
        inputText = "";
        lastNames = new String[]{"", "", ""};
        boolean[] modeEnabled = {true, true, true};
        new String();
        starHeld = false;
        int[] layoutX = {-99999, -99999, 100, -99999, 106, -99999, -99999, -99999};
        int[] layoutWidth = {-99999, -99999, 102, -99999, 107, -99999, -99999, -99999};
        int[] layoutY = {-99999, -99999, 52, -99999, 54, -99999, -99999, -99999};
        int[] layoutHeight = {-99999, -99999, 52, -99999, 54, -99999, -99999, -99999};
    }

    /**
     * Linear search from index 0 returning the first index whose entry equals name, or -1 when
     * none does.
     */
    private static int indexOf(String[] names, int start, int step, String name) {
        int length = names.length;
        for (int i = 0; i < length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets up the shared statics and the splash, loads the logo chosen by ms-multiLang, makes this
     * canvas current and starts the loop thread.
     */
    public GameScreen2(Main main) {
        int[] defaults = {1, 0, 1};
        highlightHeight = 4;
        tileColumns = 8;
        tileSize = 32;
        tileRows = 8;
        shadeCount = tileSize;
        tileScroll = 0;
        languageIndex = -1;
        selectedMode = 0;
        modeNames = new String[]{"challenge", "timed", "multi"};
        // Must keep the same order and length as languageFileNames, since loadLanguage uses one
        // index for both.
        playerWords = new String[]{"PLAYER", "JOUEUR", "SPIELER", "GIOCATORE", "JUGADOR", "JOGADOR"};
        playerWordCount = playerWords.length;
        languageFileNames = new String[]{"en.dat", "fr.dat", "de.dat", "it.dat", "es.dat", "pt.dat"};
        midlet = main;
        instance = this;
        // GameWorld is initialized before anything here reads its statics.
        GameWorld.init();
        splashSprite = new Sprite(loadResource(65693));
        String appProperty;
        // A value of 1 means the player picks the language later, so the logo waits for that
        // choice in the language menu; any other value maps a file name to a logo language, and
        // names not listed fall back to 0.
        if ((appProperty = getAppProperty("ms-multiLang")) != null) {
            if (!appProperty.equals("1")) {
                int language = 0;
                if (appProperty.equals("0")) {
                    language = 0;
                } else if (appProperty.equals("fr.dat")) {
                    language = 1;
                } else if (appProperty.equals("it.dat")) {
                    language = 3;
                } else if (appProperty.equals("de.dat")) {
                    language = 2;
                } else if (appProperty.equals("pt.dat")) {
                    language = 5;
                } else if (appProperty.equals("es.dat")) {
                    language = 4;
                } else if (appProperty.equals("en.dat")) {
                    language = 0;
                } else if (appProperty.equals("lang.dat")) {
                    language = 0;
                }
                loadLogo(language);
            }
        } else {
            // With no property the language-0 logo is loaded.
            loadLogo(0);
        }
        menuIcons = new Sprite(loadResource(65536)).split(16);
        // Starts fully above the screen so the splash falls in.
        splashY = -splashSprite.height;
        logoX = 128;
        display = Display.getDisplay(main);
        display.setCurrent(this);
        // The thread is created here but started only after buildTiles and GameWorld.reset, so run
        // never sees the tiles or world statics unset.
        Thread thread = new Thread(this);
        buildTiles();
        GameWorld.reset();
        thread.start();
    }

    /**
     * Each tick handles a pending pause, runs the current state's logic unless frozen, repaints
     * synchronously and then sleeps. Exceptions in a state handler are swallowed so the tick still
     * repaints; the loop ends only when running is cleared.
     */
    public final void run() {
        running = true;
        state = 10;
        // The loop begins on the disclaimer screen; updateDisclaimer later switches to the init
        // state 10.
        state = 160;
        while (running) {
            long frameStart = System.currentTimeMillis();
            try {
                // Pause is ignored in state 70. Otherwise keys are cleared and the world paused;
                // during play the pause menu is built first, and because showPauseMenu goes
                // through showMenu the saved state is then 60, so leaving the paused screen lands
                // on that menu. Before texts exist the state is left unchanged.
                if (pauseRequested) {
                    pauseRequested = false;
                    if (state != 70) {
                        resetKeys();
                        GameWorld.pause();
                        if (world != null && state == 120) {
                            showPauseMenu(true);
                        }
                        if (state != 40) {
                            soundCommand(1);
                            if (texts != null) {
                                pausedState = state;
                                state = 40;
                            }
                        }
                    }
                }
                if (!frozen) {
                    try {
                        if (waitingForSound) {
                            waitingForSound = soundCommand(2) == 0;
                        }
                        switch (state) {
                            // One-time init: sprites, fonts and sound, then the JAD properties,
                            // settings from slot 0, background tiles and the language. This first
                            // loadRecord(0) reads only the leading fields because the high-score
                            // tables don't exist yet. The state leaves 10 through showMenu inside
                            // initLanguage, which sets 60.
                            case 10: {
                                showLoading();
                                uiIcons = new Sprite(loadResource(65537)).split(10);
                                frameCorners = new Sprite(loadResource(65651)).split(4);
                                TextFont.load(0);
                                TextFont.load(1);
                                soundCommand(0);
                                String skPosProperty;
                                if ((skPosProperty = getAppProperty("ms-skPos")) != null) {
                                    // Only the value 1 swaps the soft-key sides.
                                    skPos = skPosProperty.equals("1");
                                }
                                String demoProperty;
                                if ((demoProperty = getAppProperty("ms-demoMode")) != null) {
                                    // Any ms-demoMode value turns on demo mode; the value 2 also
                                    // enables the demo link.
                                    GameScreen.demoMode = true;
                                    if (demoProperty.equals("2")) {
                                        demoLink = true;
                                    }
                                }
                                loadRecord(0);
                                lightShades = null;
                                darkShades = null;
                                tileX = null;
                                tileX = null;
                                buildTiles();
                                // A count below 2 still allows the first-time theme hints.
                                launchCount++;
                                initLanguage();
                                frame++;
                                break;
                            }
                            case 20:
                                // Splash: any key opens the main menu and sets logoOffset so the
                                // logo slides down into place.
                                if (consumeAnyKey()) {
                                    splashSprite = null;
                                    showMenu(mainMenu);
                                    logoOffset = -logo.height;
                                }
                                frame++;
                                break;
                            case 40:
                                // Paused screen: any key restores the saved state and replays
                                // resumeSound if one is set.
                                if (consumeAnyKey()) {
                                    state = pausedState;
                                    if (resumeSound != -1) {
                                        soundControl(3, resumeSound);
                                    }
                                }
                                frame++;
                                break;
                            case 50:
                                updateBrand(false);
                                frame++;
                                break;
                            // Menu and message screen: ease the logo in, grow an opening message
                            // frame, handle navigation keys for non-input records, then read typed
                            // text once an input message is fully open.
                            case 60: {
                                boolean moved = false;
                                if (logoOffset != 0) {
                                    // Adds half the remaining offset each tick, rounding up: from
                                    // -20 the offset goes -10, -5, -2, -1 and 0.
                                    logoOffset += Math.abs(logoOffset) + 1 >> 1;
                                    if (logoOffset > 0) {
                                        logoOffset = 0;
                                    }
                                }
                                if (openState != 0) {
                                    switch (openState) {
                                        case 1:
                                            // Closes half the gap per tick and snaps once within 2
                                            // pixels: with menuHeight 40 the height goes 2, 21,
                                            // 30, 35, 37, 38 and then 40.
                                            if ((openHeight += (menuHeight - openHeight) / 2) >= menuHeight - 2) {
                                                openState = 2;
                                                openHeight = menuHeight;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                menuInput: {
                                    // Input messages take no navigation keys; their input is
                                    // handled further down.
                                    if (currentMenu != nameInputMenu && currentMenu != nextPlayerMessage
                                            && currentMenu != wordInputMessage && currentMenu != clueInputMessage) {
                                        // Set to 1 by an up press and 0 by a down press; the
                                        // player count menu uses it to choose the step direction.
                                        int direction = -1;
                                        selection: {
                                            // Up. Menus wrap to the last row; messages stop at row
                                            // 0. keyPressedFlag clears every pending press bit
                                            // when it reports one, so the first matching branch
                                            // consumes the press.
                                            if (keyPressedFlag(1)) {
                                                if (--currentMenu.selected < 0) {
                                                    if (currentMenu.size == 2) {
                                                        currentMenu.selected = 0;
                                                    } else {
                                                        currentMenu.selected = currentMenu.values.length - 1;
                                                        moved = true;
                                                    }
                                                } else {
                                                    moved = true;
                                                }
                                                direction = 1;
                                            } else if (keyPressedFlag(2)) {
                                                int length = currentMenu.values.length;
                                                if (currentMenu.size == 2) {
                                                    if (currentMenu.selected < currentMenu.values.length - 4) {
                                                        length -= 3;
                                                        if (++currentMenu.selected >= length) {
                                                            currentMenu.selected = length - 1;
                                                        } else {
                                                            moved = true;
                                                        }
                                                    }
                                                } else {
                                                    if (++currentMenu.selected >= length) {
                                                        currentMenu.selected = 0;
                                                    }
                                                    moved = true;
                                                    direction = 0;
                                                }
                                            } else if (!keyPressedFlag(16) && !keyPressedFlag(64)) {
                                                if (keyPressedFlag(128)) {
                                                    // The info message ignores the back bit.
                                                    if (currentMenu == infoMessage) {
                                                        break menuInput;
                                                    }
                                                    // Back from the player count returns to the mode
                                                    // menu.
                                                    if (currentMenu == playerCountMenu) {
                                                        showMenu(modeMenu);
                                                        updateScroll();
                                                        break menuInput;
                                                    }
                                                    if (currentMenu == turnMessage) {
                                                        if (GameWorld.currMultiPlayer == 0) {
                                                            showMenu(playerCountMenu);
                                                        }
                                                        break menuInput;
                                                    }
                                                    // A back link to any record titled like the pause
                                                    // menu opens the current pauseMenu, since pause
                                                    // menus are rebuilt and an older record can still
                                                    // point at an earlier instance.
                                                    if (currentMenu.back != null) {
                                                        currentMenu.selected = 0;
                                                        if (currentMenu.back.title == texts[10]) {
                                                            showMenu(pauseMenu);
                                                        } else {
                                                            showMenu(currentMenu.back);
                                                        }
                                                    } else if (currentMenu == pauseMenu) {
                                                        state = 120;
                                                        world.resume();
                                                        break menuInput;
                                                    }
                                                }
                                            } else {
                                                // Confirm: messages with a fixed follow-up are
                                                // handled first, then any next link, then the action
                                                // of the selected item.
                                                if (currentMenu == infoMessage) {
                                                    showMenu(currentMenu.back);
                                                    break menuInput;
                                                }
                                                if (currentMenu == startMessage) {
                                                    showTip();
                                                    break menuInput;
                                                }
                                                if (currentMenu == tipMessage) {
                                                    world.continueGame();
                                                    break menuInput;
                                                }
                                                if (currentMenu == roundEndMessage || currentMenu == roundFailMessage) {
                                                    showCategories(true);
                                                    break menuInput;
                                                }
                                                if (currentMenu == retryMessage) {
                                                    world.retry();
                                                    break menuInput;
                                                }
                                                if (currentMenu == themeChangedMessage) {
                                                    showMenu(mainMenu);
                                                    break menuInput;
                                                }
                                                if (currentMenu == themeHintMessage) {
                                                    showMenu(themeMenu);
                                                    break menuInput;
                                                }
                                                if (currentMenu == restartMessage) {
                                                    // Steps the round back by one before new categories
                                                    // are offered.
                                                    GameWorld.round--;
                                                    showCategories(false);
                                                    break menuInput;
                                                }
                                                // On the multiplayer turn message, confirm asks for
                                                // the secret word; the clue is requested after the
                                                // word in the input handling below.
                                                if (currentMenu == turnMessage) {
                                                    showMenu(wordInputMessage = createMessage(texts[97], "\n\n", null, null));
                                                    startInput(null, longInputLength);
                                                    break menuInput;
                                                }
                                                if (currentMenu.next != null) {
                                                    currentMenu.next.selected = 0;
                                                    showMenu(currentMenu.next);
                                                    break menuInput;
                                                }
                                                // Items are compared with == against texts entries,
                                                // which holds because every menu item is the same
                                                // String object taken from texts.
                                                TextRecord menu = currentMenu;
                                                String item = menu.values[menu.selected];
                                                if (menu == mainMenu) {
                                                    // New game: demo builds show a demo screen;
                                                    // otherwise the mode menu opens with round and
                                                    // scores cleared.
                                                    if (item == texts[3]) {
                                                        if (GameScreen.demoMode) {
                                                            showDemoScreen(2);
                                                        } else {
                                                            showMenu(modeMenu);
                                                            GameWorld.round = 0;
                                                            GameWorld.scores[0] = 0;
                                                            GameWorld.scores[1] = 0;
                                                            GameWorld.scores[2] = 0;
                                                        }
                                                    } else if (item == texts[12]) {
                                                        GameWorld.hasSavedGame = true;
                                                        startGame(0);
                                                        selectedMode = 0;
                                                        GameWorld.status = 12;
                                                        world.startCapture();
                                                        GameWorld.round = 0;
                                                        GameWorld.scores[0] = 0;
                                                        GameWorld.scores[1] = 0;
                                                        GameWorld.scores[2] = 0;
                                                    } else if (item == texts[4]) {
                                                        showMenu(helpMenu);
                                                        helpMenu.back = mainMenu;
                                                    } else if (item == texts[5]) {
                                                        showMenu(highScoreMenu);
                                                    } else if (item == texts[6]) {
                                                        buildOptionsMenu(true);
                                                        showMenu(optionsMenu);
                                                    } else if (item == texts[7]) {
                                                        // The about message fills texts[84] with texts[1]
                                                        // and the MIDlet-Version property, or ? when that
                                                        // property is missing.
                                                        String version;
                                                        if ((version = getAppProperty("MIDlet-Version")) == null) {
                                                            version = "?";
                                                        }
                                                        showMenu(createMessage(texts[83],
                                                                formatText(84, new String[]{texts[1], version}), menu, null));
                                                    } else if (item == texts[8]) {
                                                        showMenu(exitMenu);
                                                    }
                                                    // Upsell: a prepared message when ms-upSell is 1
                                                    // with a URL, otherwise openUpsell, which opens the
                                                    // URL and ends the loop.
                                                    if (item == texts[276]) {
                                                        if (upsellMessage != null) {
                                                            showMenu(upsellMessage);
                                                        } else {
                                                            openUpsell();
                                                        }
                                                    }
                                                    if (GameScreen.demoMode && demoLink && item == (String) demoItem(0)) {
                                                        runDemoAction(0);
                                                    }
                                                } else if (currentMenu == helpMenu) {
                                                    if (item == texts[25]) {
                                                        showMenu(createMessage(texts[25],
                                                                formatText(26, new String[]{texts[90], texts[91]}), currentMenu, null));
                                                    } else if (item == texts[27]) {
                                                        showMenu(createMessage(texts[27], texts[291], currentMenu, null));
                                                    } else if (item == texts[29]) {
                                                        showMenu(createMessage(texts[29],
                                                                formatText(30, new String[]{texts[71], texts[72], texts[73]}),
                                                                currentMenu, null));
                                                    } else if (item == texts[31]) {
                                                        showMenu(createMessage(texts[31], texts[32], currentMenu, null));
                                                    }
                                                } else if (menu == multiStartMessage) {
                                                    promptNextPlayer();
                                                } else if (currentMenu == playerCountMenu) {
                                                    GameWorld.initPlayers();
                                                    showMultiTurn();
                                                } else if (menu == savedGameMenu) {
                                                    if (item == texts[88]) {
                                                        buildPalette();
                                                        GameWorld.restarted = true;
                                                        showMenu(restartMessage = createMessage(texts[252], texts[256], null, null));
                                                    } else if (item == texts[89]) {
                                                        GameWorld.scores[0] = 0;
                                                        GameWorld.scores[1] = 0;
                                                        GameWorld.scores[2] = 0;
                                                        GameWorld.theme = selectedTheme;
                                                        GameWorld.lastPick = -1;
                                                        GameWorld.lastPick = -1;
                                                        if (GameWorld.gameMode != 3) {
                                                            GameWorld.restarted = false;
                                                            resetGameState();
                                                        } else {
                                                            GameWorld.numMultiPlayers = 2;
                                                            showMenu(playerCountMenu);
                                                        }
                                                    }
                                                } else if (menu == restartConfirmMenu) {
                                                    if (item == texts[88]) {
                                                        showCategories(true);
                                                        // Leaving the selection block skips the demo check
                                                        // below and goes straight to the moved handling.
                                                        break selection;
                                                    }
                                                    if (item == texts[89]) {
                                                        state = 120;
                                                        world.resume();
                                                    }
                                                } else if (menu == overwriteMenu) {
                                                    if (item == texts[88]) {
                                                        showMenu(keepMenu);
                                                    } else if (item == texts[89]) {
                                                        GameWorld.savedData = null;
                                                        GameWorld.status = 19;
                                                        switch (selectedMode) {
                                                            case 1:
                                                                showCategories(false);
                                                                GameWorld.round = 0;
                                                                break;
                                                            case 2:
                                                                showCategories(false);
                                                                GameWorld.round = 0;
                                                                break;
                                                            case 3:
                                                                GameWorld.hasSavedGame = false;
                                                                showMenu(playerCountMenu);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                } else if (menu != noticeMenu && menu != keepMenu && menu != null) {
                                                    if (menu == modeMenu) {
                                                        // Every mode begins with 20 rounds set before the
                                                        // mode itself is chosen.
                                                        GameWorld.setRounds(20);
                                                        if (item == texts[13]) {
                                                            selectedMode = 1;
                                                        } else if (item == texts[14]) {
                                                            selectedMode = 2;
                                                        } else if (item == texts[15]) {
                                                            selectedMode = 3;
                                                        }
                                                        startSelectedMode();
                                                    } else if (currentMenu == handoverMessage) {
                                                        startGame(selectedMode);
                                                        world.startRound(0, 0, 0);
                                                    } else if (menu == continueMenu) {
                                                        if (item == texts[18]) {
                                                            startSelectedMode();
                                                        } else if (item == texts[43]) {
                                                            GameWorld.status = 19;
                                                            GameWorld.questionData = null;
                                                            showMenu(noticeMenu);
                                                        }
                                                    } else if (menu == categoryMenu) {
                                                        // Round 0 means a fresh game, so the used-word state
                                                        // is reset and shuffled first.
                                                        if (GameWorld.round == 0) {
                                                            GameWorld.reset();
                                                            GameWorld.shuffle();
                                                        }
                                                        // Demo play always uses mode 2.
                                                        if (GameScreen.demoMode) {
                                                            selectedMode = 2;
                                                        }
                                                        String[] words = null;
                                                        int topic = categoryTopics[menu.selected];
                                                        selectedCategory = menu.selected;
                                                        switch (categoryIds[menu.selected]) {
                                                            case 0:
                                                                words = GameWorld.wordList(topic + 133);
                                                                break;
                                                            case 1:
                                                                words = GameWorld.wordList(topic + 153);
                                                                break;
                                                            case 2:
                                                                words = GameWorld.wordList(topic + 173);
                                                                break;
                                                            case 3:
                                                                words = GameWorld.wordList(topic + 193);
                                                                break;
                                                            case 4:
                                                                words = GameWorld.wordList(topic + 213);
                                                                break;
                                                            case 5:
                                                                words = GameWorld.wordList(topic + 232);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        int category = categoryIds[menu.selected];
                                                        int word;
                                                        for (word = randomInt(words.length); GameWorld.isUsed(category, topic, word); word = randomInt(words.length)) {}
                                                        GameWorld.markUsed(category, topic, word);
                                                        GameWorld.round++;
                                                        startGame(selectedMode);
                                                        world.startRound(categoryIds[menu.selected], categoryTopics[menu.selected], word);
                                                        // In demo mode the world state is set to -1 right
                                                        // after the round starts.
                                                        if (GameScreen.demoMode) {
                                                            world.state = -1;
                                                        }
                                                    } else if (menu == pauseMenu) {
                                                        // Pause menu items: restart confirmation, resume,
                                                        // help (returning to the pause menu), in-game
                                                        // options and quit confirmation.
                                                        if (item == texts[257]) {
                                                            showMenu(restartConfirmMenu);
                                                        } else if (item == texts[22]) {
                                                            state = 120;
                                                            world.resume();
                                                        } else if (item == texts[4]) {
                                                            showMenu(helpMenu);
                                                            helpMenu.back = pauseMenu;
                                                        } else if (item == texts[6]) {
                                                            buildOptionsMenu(false);
                                                            showMenu(optionsMenu);
                                                        } else if (item == texts[2]) {
                                                            showMenu(quitConfirmMenu);
                                                        }
                                                    } else if (menu == quitConfirmMenu) {
                                                        // The first answer saves progress, clears round and
                                                        // scores and moves to state 100 with the main menu
                                                        // already current; the second returns to the pause
                                                        // menu.
                                                        if (item == texts[88]) {
                                                            // A restarted game steps its round forward before it
                                                            // is saved.
                                                            if (GameWorld.restarted) {
                                                                GameWorld.round++;
                                                            }
                                                            saveProgress();
                                                            showMenu(mainMenu);
                                                            GameWorld.round = 0;
                                                            GameWorld.scores[0] = 0;
                                                            GameWorld.scores[1] = 0;
                                                            GameWorld.scores[2] = 0;
                                                            state = 100;
                                                            world = null;
                                                        } else if (item == texts[89]) {
                                                            showMenu(pauseMenu);
                                                        }
                                                    } else if (menu == optionsMenu) {
                                                        // Each toggle replaces its own label with the
                                                        // opposite one, so the label shows the current
                                                        // setting. The theme entry cycles themes 0, 1, 2 and
                                                        // back, labelled texts[253], texts[254] and
                                                        // texts[255], and rebuilds the palette each time.
                                                        if (item == texts[62]) {
                                                            soundOn = false;
                                                            menu.replaceSelected(texts[63]);
                                                            soundCommand(1);
                                                        } else if (item == texts[63]) {
                                                            soundOn = true;
                                                            menu.replaceSelected(texts[62]);
                                                            soundControl(3, 6);
                                                        } else if (item == texts[64]) {
                                                            vibration = false;
                                                            menu.replaceSelected(texts[65]);
                                                        } else if (item == texts[65]) {
                                                            vibration = true;
                                                            menu.replaceSelected(texts[64]);
                                                        } else if (item == texts[253]) {
                                                            GameWorld.theme = 1;
                                                            selectedTheme = 1;
                                                            menu.replaceSelected(texts[254]);
                                                            buildPalette();
                                                        } else if (item == texts[254]) {
                                                            GameWorld.theme = 2;
                                                            selectedTheme = 2;
                                                            menu.replaceSelected(texts[255]);
                                                            buildPalette();
                                                        } else if (item == texts[255]) {
                                                            GameWorld.theme = 0;
                                                            selectedTheme = 0;
                                                            menu.replaceSelected(texts[253]);
                                                            buildPalette();
                                                        } else if (item == texts[53]) {
                                                            showMenu(avatarMenu);
                                                        }
                                                    } else if (currentMenu == avatarMenu) {
                                                        // Row 0 clears the avatar to -1; other rows map by
                                                        // label to 0 through 6.
                                                        if (currentMenu.selected == 0) {
                                                            GameWorld.avatar = -1;
                                                        } else {
                                                            GameWorld.avatar = 1;
                                                            if (item == texts[55]) {
                                                                GameWorld.avatar = 0;
                                                            } else if (item == texts[56]) {
                                                                GameWorld.avatar = 1;
                                                            } else if (item == texts[57]) {
                                                                GameWorld.avatar = 2;
                                                            } else if (item == texts[58]) {
                                                                GameWorld.avatar = 3;
                                                            } else if (item == texts[59]) {
                                                                GameWorld.avatar = 4;
                                                            } else if (item == texts[60]) {
                                                                GameWorld.avatar = 5;
                                                            } else if (item == texts[61]) {
                                                                GameWorld.avatar = 6;
                                                            }
                                                        }
                                                        showMenu(optionsMenu);
                                                    } else if (menu == themeMenu) {
                                                        // The selected row is the theme number; from options
                                                        // it returns there, otherwise play starts with new
                                                        // categories.
                                                        GameWorld.theme = themeMenu.selected;
                                                        buildPalette();
                                                        if (currentMenu.back == optionsMenu) {
                                                            showMenu(optionsMenu);
                                                        } else {
                                                            resetGameState();
                                                        }
                                                    } else if (menu == highScoreMenu) {
                                                        // Shows the ten entries of the selected mode, row 0
                                                        // or 1.
                                                        String scoreText = highScoreText(menu.selected);
                                                        showMenu(createMessage(texts[92], scoreText, menu, null));
                                                    } else if (menu == exitMenu) {
                                                        if (item == texts[88]) {
                                                            running = false;
                                                        } else if (item == texts[89]) {
                                                            showMenu(mainMenu);
                                                        }
                                                    } else if (menu == soundMenu) {
                                                        // Either answer records the sound choice, rebuilds
                                                        // the options labels and starts the brand images.
                                                        if (item == texts[88]) {
                                                            soundOn = true;
                                                            buildOptionsMenu(true);
                                                            startBrand();
                                                        } else if (item == texts[89]) {
                                                            soundOn = false;
                                                            buildOptionsMenu(true);
                                                            startBrand();
                                                        }
                                                    } else if (menu == languageMenu) {
                                                        // Loads the chosen language file, then asks about
                                                        // sound and loads the logo for the selected row.
                                                        loadLanguage(languageFiles[languageMenu.selected]);
                                                        languageFiles = null;
                                                        showSoundMenu();
                                                        loadLogo(languageMenu.selected);
                                                    }
                                                }
                                                if (GameScreen.demoMode && menu == (TextRecord) demoItem(1)) {
                                                    runDemoAction(1);
                                                }
                                            }
                                        }
                                        // After any selection change the visible window is
                                        // recomputed and the highlight and icon slide restart. The
                                        // player count menu has one row, so every up or down press
                                        // counts as a move: up raises the count and down lowers
                                        // it, wrapping within 2 to 8.
                                        if (moved) {
                                            updateScroll();
                                            highlightHeight = 2;
                                            if (currentMenu.bytes != null) {
                                                iconX = -(menuIcons[0].width << 1);
                                            }
                                            if (currentMenu == playerCountMenu) {
                                                if (direction == 1 && ++GameWorld.numMultiPlayers > 8) {
                                                    GameWorld.numMultiPlayers = 2;
                                                }
                                                if (direction == 0 && --GameWorld.numMultiPlayers < 2) {
                                                    GameWorld.numMultiPlayers = 8;
                                                }
                                                currentMenu.values[0] = "" + GameWorld.numMultiPlayers;
                                            }
                                        }
                                    }
                                }
                                // Input records are handled only once their frame is fully open.
                                if (openState == 2) {
                                    if (currentMenu == nameInputMenu || currentMenu == nextPlayerMessage
                                            || currentMenu == wordInputMessage || currentMenu == clueInputMessage) {
                                        // Bit 128 held with an empty input leaves the input: the
                                        // name input only clears keys, the word input returns to
                                        // the turn message, the clue input asks for the word
                                        // again, and the next-player prompt stays as it is.
                                        if ((heldKeys & 0x80) != 0 && inputEmpty) {
                                            if (keyPressedFlag(128)) {
                                                resetKeys();
                                            }
                                            if (currentMenu == nameInputMenu) {
                                                resetKeys();
                                                break;
                                            }
                                            if (currentMenu != nextPlayerMessage) {
                                                if (currentMenu == wordInputMessage) {
                                                    showMenu(turnMessage);
                                                    if (GameWorld.currMultiPlayer != 0) {
                                                        turnMessage.back = null;
                                                    }
                                                } else if (currentMenu == clueInputMessage) {
                                                    showMenu(wordInputMessage = createMessage(texts[97], "\n\n", null, null));
                                                    startInput(null, longInputLength);
                                                }
                                            }
                                            break;
                                        }
                                        // A null result is treated as input not yet finished.
                                        inputText = readInput();
                                    }
                                    if (currentMenu == nameInputMenu) {
                                        // A finished name becomes the mode's last name and is
                                        // inserted into the high scores of mode gameMode - 1, then
                                        // the table is shown with the main menu as its next
                                        // record.
                                        if (inputText != null) {
                                            lastNames[GameWorld.gameMode - 1] = inputText;
                                            insertHighScore(GameWorld.gameMode - 1, GameWorld.scores[GameWorld.gameMode - 1], inputText);
                                            String scoreText = highScoreText(GameWorld.gameMode - 1);
                                            showMenu(highScoreMessage = createMessage(texts[92], scoreText, null, mainMenu));
                                        }
                                    } else if (currentMenu == nextPlayerMessage) {
                                        // Empty names are ignored; after the last player's name
                                        // the multiplayer game starts, otherwise the next turn is
                                        // shown.
                                        if (inputText != null && inputText.length() != 0) {
                                            GameWorld.playerNames[GameWorld.currMultiPlayer - 1] = inputText;
                                            if (GameWorld.currMultiPlayer == GameWorld.numMultiPlayers) {
                                                GameWorld.startMulti();
                                            } else {
                                                GameWorld.log("GameWorld.currMultiPlayer " + GameWorld.currMultiPlayer);
                                                GameWorld.log("GameWorld.numMultiPlayers " + GameWorld.numMultiPlayers);
                                                showMultiTurn();
                                            }
                                        }
                                    } else if (currentMenu == wordInputMessage) {
                                        // A non-empty word is stored and the clue input follows.
                                        if (inputText != null && inputText.length() != 0) {
                                            GameWorld.multiWord = inputText;
                                            showMenu(clueInputMessage = createMessage(texts[98], "\n\n", null, null));
                                            startInput(null, longInputLength);
                                        }
                                    } else if (currentMenu == clueInputMessage && inputText != null && inputText.length() != 0) {
                                        GameWorld.multiClue = inputText;
                                        if (GameWorld.currMultiPlayer < GameWorld.numMultiPlayers) {
                                            GameWorld.currMultiPlayer++;
                                        }
                                        showMenu(handoverMessage);
                                        break;
                                    }
                                }
                                frame++;
                                break;
                            }
                            case 80:
                                // Plain input screen: returns to the menu state when input
                                // finishes, keeping the text in inputText.
                                if ((inputText = readInput()) != null) {
                                    state = 60;
                                }
                                frame++;
                                break;
                            case 100: {
                                // After leaving a game, demo builds show a demo screen or demo
                                // message; other builds return to the menu state, whose current
                                // record was set before the switch.
                                int demoType = currentMenu == pauseMenu ? 4 : 3;
                                if (GameScreen.demoMode && demoLink) {
                                    showDemoScreen(demoType);
                                } else if (GameScreen.demoMode && !demoLink) {
                                    showMenu(demoMessage = createMessage(texts[284], texts[285], null, mainMenu));
                                } else {
                                    state = 60;
                                }
                                frame++;
                                break;
                            }
                            case 120:
                                // In play, bit 128 opens the pause menu except in mode 0 while the
                                // world state is 7 or 1; otherwise the world updates. A tick that
                                // opens the pause menu skips the update.
                                if (keyPressedFlag(128)) {
                                    if (GameWorld.gameMode == 0 && world.state == 7 || GameWorld.gameMode == 0 && world.state == 1) {
                                        frame++;
                                        break;
                                    }
                                    showPauseMenu(true);
                                } else {
                                    world.update();
                                }
                                frame++;
                                break;
                            case 150:
                                // Moves to state 110 and draws the loading screen.
                                state = 110;
                                showLoading();
                                frame++;
                                break;
                            case 160:
                                updateDisclaimer();
                                frame++;
                                break;
                            default:
                                frame++;
                                break;
                        }
                    } catch (Exception e) {}
                    repaintScreen();
                }
                long elapsed = System.currentTimeMillis() - frameStart;
                // Ticks that took under 50 ms are padded to 60 ms; longer ones still sleep 10 ms.
                // With 20 ms of work the sleep is 40 ms.
                if (elapsed < 50L) {
                    Thread.sleep(60L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
            } catch (Exception e) {}
        }
        // After the loop: stop sound, then destroy and notify the MIDlet.
        soundCommand(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Builds the handover message and shows the turn message, both naming the current player
     * (index + 1) and the next one, wrapping to 1 after the last: with 3 players and index 2 they
     * show 3 and 1. Only the first player's turn message keeps its back link to the player count
     * menu.
     */
    private static void showMultiTurn() {
        int player = GameWorld.currMultiPlayer + 1;
        int nextPlayer = GameWorld.currMultiPlayer + 2;
        if (GameWorld.currMultiPlayer == GameWorld.numMultiPlayers - 1) {
            nextPlayer = 1;
        }
        handoverMessage = createMessage(texts[263],
                formatText(264, new String[]{"" + player, "" + nextPlayer}), null, null);
        showMenu(turnMessage = createMessage(texts[261],
                formatText(262, new String[]{"" + player, "" + nextPlayer}), playerCountMenu, mainMenu));
        if (GameWorld.currMultiPlayer != 0) {
            turnMessage.back = null;
        }
    }

    /**
     * Builds a fresh pause menu and shows it, unless the world state is 3 or 5, or 9 during phase
     * 2. In state 9 a restart entry (texts[257]) comes second. Sound stops after the menu is
     * shown.
     */
    private void showPauseMenu(boolean fromGame) {
        if (world.state == 3) {
            return;
        }
        if (world.state == 5) {
            return;
        }
        if (world.state == 9 && GameWorld.phase == 2) {
            return;
        }
        String[] items;
        if (world.state != 9) {
            Vector entries = new Vector();
            entries.addElement(texts[22]);
            entries.addElement(texts[4]);
            entries.addElement(texts[6]);
            entries.addElement(texts[2]);
            String[] copied = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                copied[i] = (String) entries.elementAt(i);
            }
            items = copied;
        } else {
            items = new String[]{texts[22], texts[257], texts[4], texts[6], texts[2]};
        }
        showMenu(pauseMenu = new TextRecord(texts[10], items, 0, null));
        pauseMenu.selected = 0;
        pauseMenu.back = null;
        soundCommand(1);
    }

    /**
     * Draws according to state; exceptions are swallowed so super.paint still runs at the end,
     * except in state 140, which returns early.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (state) {
                case 20: {
                    drawTiles(graphics);
                    // Splash fall: speed grows by 4 per frame up to 20; on landing it is halved
                    // and reversed. At rest it settles into -1 every frame (-1 + 4 = 3, clamped,
                    // halved to 1, negated), so the wobble below keeps running.
                    splashSpeed += 4;
                    if (splashSpeed > 20) {
                        splashSpeed = 20;
                    }
                    splashY += splashSpeed;
                    if (splashY >= 0) {
                        splashY = 0;
                        splashSpeed /= 2;
                        splashSpeed = -splashSpeed;
                    }
                    int wobble = 0;
                    if (splashSpeed <= 1) {
                        wobbleAngle += 8;
                        if (wobbleAngle > 360) {
                            wobbleAngle -= 360;
                        }
                        // Offsets the image sideways by an amount computed from the wobble angle
                        // through GameWorld's sine and multiply helpers.
                        wobble = GameWorld.mulFixed(GameWorld.toFixed(10), GameWorld.sin(wobbleAngle)) >> 8;
                    }
                    // (128 - width) >> 1, since - binds tighter than >>, centers the image
                    // horizontally; the same form centers items elsewhere in paint.
                    splashSprite.draw(graphics, (128 - splashSprite.width >> 1) + wobble, splashY);
                    if (logo != null) {
                        // The logo moves 16 pixels per frame until it is within half its width of
                        // the center, then halves the gap. With width 64 (center 32) it goes 128,
                        // 112, 96, 80, 64, 48, 40, 36, 34, 33, 32; the arithmetic shift of -1
                        // gives -1, so it reaches the center.
                        int center = 128 - logo.width >> 1;
                        if (logoX > center + (logo.width >> 1)) {
                            logoX -= 16;
                        } else {
                            logoX += center - logoX >> 1;
                        }
                        if (logoX < center) {
                            logoX = center;
                        }
                        logo.draw(graphics, logoX, 1);
                        GameWorld.resetClip(graphics);
                    }
                    int fontHeight = TextFont.lineHeights[1];
                    if (GameScreen.demoMode) {
                        TextFont.drawString(1, graphics, texts[275], 64, 160 - (fontHeight << 2), 17);
                    }
                    // Bit 4 of frame toggles every 4 ticks, blinking the prompt.
                    if ((frame & 4) != 0) {
                        TextFont.drawString(1, graphics, texts[266], 64, 160 - (fontHeight + (fontHeight >> 1)), 17);
                    }
                    break;
                }
                case 30:
                case 100:
                    drawBackground(graphics, 0);
                    graphics.setColor(16777215);
                    // Until texts are loaded the loading screen shows "..." instead of texts[265].
                    TextFont.drawString(1, graphics, texts == null ? "..." : texts[265], 64, 160 - TextFont.lineHeights[0] >> 1, 17);
                    break;
                case 40:
                    drawBackground(graphics, 0);
                    graphics.setColor(16777215);
                    TextFont.drawString(1, graphics, texts[266], 64, 160 - TextFont.lineHeights[0] >> 1, 17);
                    break;
                case 50:
                    drawBackground(graphics, 0);
                    if (brandSprite != null) {
                        brandSprite.draw(graphics, 128 - brandSprite.width >> 1, 160 - brandSprite.height >> 1);
                    }
                    drawSoftKeys(graphics, 8);
                    break;
                case 60: {
                    // Background, logo (hidden for the sound prompt), the message frame while it
                    // opens or stays open, round counter on the category menu, title, visible
                    // rows, scroll arrows and soft keys.
                    drawTiles(graphics);
                    if (logo != null && currentMenu != soundMenu) {
                        logo.draw(graphics, 128 - logo.width >> 1, 1 + logoOffset);
                    }
                    if (openState != 0) {
                        GameWorld.resetClip(graphics);
                        // Keeps the frame centered on the menu area while openHeight grows.
                        drawFrame(graphics, 4, GameScreen.rightX + (menuHeight >> 1) - (openHeight >> 1), 120, openHeight);
                    }
                    GameWorld.resetClip(graphics);
                    if (currentMenu == categoryMenu && !GameScreen.demoMode) {
                        graphics.setColor(16777215);
                        // Round counter shown as round + 1 of 20.
                        TextFont.drawString(1, graphics, texts[250] + " " + (GameWorld.round + 1) + "/" + 20, 64,
                                160 - TextFont.lineHeights[1], 17);
                    }
                    if (currentMenu.title != null) {
                        graphics.setColor(16777215);
                        TextFont.drawString(0, graphics, currentMenu.title, 64, GameScreen.leftX, 17);
                    }
                    int y = GameScreen.rightX;
                    int rowHeight = lineHeight;
                    // While a message is still opening, its lines, arrows and soft keys are not
                    // drawn.
                    if (currentMenu.size != 2 || openState != 1) {
                        for (int row = firstRow; row < lastRow; row++) {
                            if (currentMenu.size != 2 && row == currentMenu.selected) {
                                // The selected row's highlight grows 2 per frame from 2 and jumps
                                // from 12 to 14.
                                if (highlightHeight < 14) {
                                    highlightHeight += 2;
                                    if (highlightHeight >= 12) {
                                        highlightHeight = 14;
                                    }
                                }
                                drawFrame(graphics, 4, y + (rowHeight >> 1) - (highlightHeight >> 1) - 1, 120, highlightHeight);
                                graphics.setColor(7423815);
                                TextFont.drawString(1, graphics, currentMenu.values[row], 64, y, 17);
                                if (currentMenu.bytes != null) {
                                    // Target x sits one icon width left of the centered upper-case
                                    // label; each frame iconX moves half of the distance from its
                                    // current value.
                                    int target = 64 - (TextFont.stringWidth(1, currentMenu.values[row].toUpperCase()) >> 1)
                                            - menuIcons[0].width;
                                    iconX += Math.abs(target - iconX) >> 1;
                                    drawIcon(graphics, currentMenu.bytes[row], iconX, y);
                                }
                            } else if (currentMenu.size == 2) {
                                // Message lines use font 2 with no highlight row.
                                graphics.setColor(11549721);
                                TextFont.drawString(2, graphics, currentMenu.values[row], 64, y, 17);
                            } else {
                                graphics.setColor(7423815);
                                TextFont.drawString(1, graphics, currentMenu.values[row], 64, y, 17);
                            }
                            y += rowHeight;
                        }
                        // For messages the lower arrow shows while the top line is below
                        // values.length - 4, matching the down-key limit; menus always show both
                        // arrows.
                        int length = currentMenu.values.length;
                        if (currentMenu.size == 2) {
                            length -= 3;
                        }
                        int bounce = 0;
                        // Bit 8 of frame bobs the arrows by 2 pixels every 8 ticks.
                        if ((frame & 8) > 0) {
                            bounce = 2;
                        }
                        if (currentMenu.selected > 0 || currentMenu.size != 2) {
                            uiIcons[3].draw(graphics, 128 - uiIcons[3].width >> 1,
                                    GameScreen.rightX - 3 - (uiIcons[3].height + bounce));
                        }
                        if (currentMenu.selected < length - 1 || currentMenu.size != 2) {
                            uiIcons[2].draw(graphics, 128 - uiIcons[2].width >> 1, GameScreen.rightX + 2 + menuHeight + bounce);
                        }
                        // Bit 4 on the category menu, otherwise bit 1 when there is a way back;
                        // bit 2 when there is a next link or the record is a menu; the info
                        // message shows only bit 2.
                        int keys = 0;
                        if (currentMenu == categoryMenu) {
                            keys = 4;
                        } else if (currentMenu.back != null || currentMenu == pauseMenu) {
                            keys = 1;
                        }
                        if (currentMenu.next != null || currentMenu.size != 2) {
                            keys |= 2;
                        }
                        if (currentMenu == infoMessage) {
                            keys = 2;
                        }
                        drawSoftKeys(graphics, keys);
                    }
                    // Non-input records stop here; the messages with fixed follow-ups first add
                    // soft key 2.
                    if (currentMenu != nameInputMenu && currentMenu != nextPlayerMessage
                            && currentMenu != wordInputMessage && currentMenu != clueInputMessage) {
                        if (currentMenu != startMessage && currentMenu != tipMessage && currentMenu != roundEndMessage
                                && currentMenu != roundFailMessage && currentMenu != retryMessage
                                && currentMenu != themeChangedMessage && currentMenu != themeHintMessage
                                && currentMenu != restartMessage && currentMenu != multiStartMessage
                                && currentMenu != handoverMessage) {
                            break;
                        }
                        drawSoftKeys(graphics, 2);
                        break;
                    }
                    // A fully open input shows the character bar; with text entered it shows keys
                    // 18 (16 and 2), and when empty, bit 1 except on the name and next-player
                    // prompts.
                    if (openState == 2) {
                        drawCharacterBar(graphics, 64, GameScreen.rightX);
                        if (currentMenu != nameInputMenu) {
                            if (!inputEmpty) {
                                drawSoftKeys(graphics, 18);
                                break;
                            }
                            if (currentMenu != nextPlayerMessage) {
                                drawSoftKeys(graphics, 1);
                            }
                            break;
                        }
                        if (!inputEmpty) {
                            drawSoftKeys(graphics, 18);
                        }
                    }
                    break;
                }
                case 70:
                    drawBackground(graphics, 0);
                    graphics.setColor(16777215);
                    TextFont.drawString(1, graphics, texts[103], 64, 160 - TextFont.lineHeights[0] >> 1, 17);
                    break;
                case 80:
                    drawBackground(graphics, 0);
                    // The input bar is centered vertically on the font-1 line height.
                    drawCharacterBar(graphics, 2, 160 - TextFont.lineHeights[1] >> 1);
                    break;
                case 90:
                    drawDemoScreen(graphics);
                    break;
                case 120:
                    world.paint(graphics);
                    // Soft key 4 shows only when the world state is 0, 4, 9 outside phase 2, or 7
                    // in modes 1 and 2, and never in state 1; while GameWorld.blinkTimer is
                    // positive it counts down and the key blinks with bit 8 of frame.
                    if (world.state != 0 && (world.state != 9 || GameWorld.phase == 2) && world.state != 4
                            && world.state != 1 && (world.state != 7 || GameWorld.gameMode != 1 && GameWorld.gameMode != 2)
                            || world.state == 1) {
                        break;
                    }
                    if (GameWorld.blinkTimer <= 0) {
                        drawSoftKeys(graphics, 4);
                        break;
                    }
                    GameWorld.blinkTimer--;
                    if ((frame & 8) > 0) {
                        drawSoftKeys(graphics, 4);
                    }
                    break;
                case 140:
                    // Returns before super.paint, so nothing is drawn in this state.
                    return;
                case 160:
                    drawBackground(graphics, 0);
                    if (disclaimerSprite != null) {
                        disclaimerSprite.draw(graphics, 128 - disclaimerSprite.width >> 1, 160 - disclaimerSprite.height >> 1);
                    }
                    graphics.setColor(16777215);
                    // OK label at the bottom-left of the disclaimer.
                    TextFont.drawString(1, graphics, "OK", 0, 150, 20);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        super.paint(graphics);
    }

    /**
     * Shows the loading screen, stops sound and creates a new GameWorld for the mode. State is 30
     * while it is constructed, so any repaint shows loading, and 120 afterwards.
     */
    private void startGame(int mode) {
        showLoading();
        soundCommand(1);
        state = 30;
        world = null;
        world = new GameWorld(this, mode);
        state = 120;
    }

    /**
     * Bit 64 moves from page 0 to page 1 and from page 1 to init. The page image is read from
     * resources again on every tick; a missing file leaves the sprite null, so paint shows only
     * the background and the OK label.
     */
    private void updateDisclaimer() {
        if (keyPressedFlag(64)) {
            if (disclaimerPage < 1) {
                disclaimerPage++;
            } else {
                state = 10;
            }
        }
        try {
            disclaimerSprite = null;
            byte[] data;
            if ((data = readResource("nokia" + disclaimerPage + ".png", false)) != null) {
                disclaimerSprite = new Sprite(data);
            }
        } catch (Exception e) {}
    }

    /**
     * Clears keys, enters state 50 and forces the first brand image to load at once.
     */
    private void startBrand() {
        brandIndex = 0;
        resetKeys();
        state = 50;
        updateBrand(true);
    }

    /**
     * Bit 64 ends the sequence unless forced; otherwise the next brandN.png is loaded once more
     * than 2000 ms have passed since the last. A missing or failing image also ends it, which
     * clears the sprite, calls soundControl(3, 0), clears keys and moves to the splash (20).
     */
    private void updateBrand(boolean force) {
        boolean done = false;
        if (!force && keyPressedFlag(64)) {
            done = true;
        } else if ((int) System.currentTimeMillis() - brandTime > 2000 || force) {
            try {
                brandSprite = null;
                byte[] data;
                if ((data = readResource("brand" + brandIndex + ".png", false)) != null) {
                    brandSprite = new Sprite(data);
                }
                if (brandSprite == null) {
                    done = true;
                }
                brandIndex++;
                brandTime = (int) System.currentTimeMillis();
            } catch (Exception e) {
                done = true;
            }
        }
        if (done) {
            brandSprite = null;
            soundControl(3, 0);
            resetKeys();
            state = 20;
        }
    }

    /**
     * Fills the 128 by 160 area the rest of the code draws in; paint passes 0.
     */
    public static void drawBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Sets the countdown to 60000; at 60 per timeoutExpired call it reaches zero after 1000 calls.
     */
    public static void setTimeout(int unused) {
        timeout = 60 * 1000;
    }

    /**
     * Subtracts 60 per call while positive and clamps at 0; returns true once the value is 0,
     * which includes a countdown never set.
     */
    public static boolean timeoutExpired() {
        if (timeout > 0 && (timeout -= 60) < 0) {
            timeout = 0;
        }
        return timeout == 0;
    }

    private static void showSoundMenu() {
        resetKeys();
        showMenu(soundMenu);
    }

    /**
     * With ms-multiLang 1, reads multi.dat (a count, that many display names, then that many file
     * names) and shows a language menu; the file loads only when a row is chosen. Any other value
     * names the file to load, and without the property lang.dat is loaded; both of those go
     * straight to the sound prompt.
     */
    private void initLanguage() {
        String appProperty;
        if ((appProperty = getAppProperty("ms-multiLang")) != null) {
            if (appProperty.equals("1")) {
                try {
                    byte[] data = readResource("multi.dat", false);
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    int count = stream.readInt();
                    String[] names = new String[count];
                    languageFiles = new String[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = stream.readUTF();
                    }
                    for (int i = 0; i < count; i++) {
                        languageFiles[i] = stream.readUTF();
                    }
                    languageMenu = new TextRecord(null, names, 0, null);
                    resetKeys();
                    showMenu(languageMenu);
                } catch (Exception e) {}
                return;
            }
            loadLanguage(appProperty);
            showSoundMenu();
            return;
        }
        loadLanguage("lang.dat");
        showSoundMenu();
    }

    /**
     * Order matters: texts must exist before initHighScores builds default names from texts[95],
     * before loadRecord(0) fills the tables, and before buildMenus reads texts.
     */
    private void loadLanguage(String file) {
        // File names not in languageFileNames, such as lang.dat, keep index 0.
        languageIndex = 0;
        for (int i = 0; i < languageFileNames.length; i++) {
            if (file.equals(languageFileNames[i])) {
                languageIndex = i;
                break;
            }
        }
        showLoading();
        loadTexts("/" + file);
        try {
            // A failure in handleRequest is ignored so loading continues.
            handleRequest(1, texts[0]);
        } catch (Exception e) {}
        initHighScores();
        loadRecord(0);
        buildMenus();
    }

    /**
     * Draws soft-key icons in the bottom corners from a bit set: 1, or else 4, on one side; 2, or
     * else 8, on the other; and 16 on the first side as well. With skPos false the first side is
     * the right.
     */
    public static void drawSoftKeys(Graphics graphics, int keys) {
        int right = 128 - uiIcons[0].width - 1;
        int bottom = 160 - (uiIcons[0].height + 1);
        if ((keys & 1) != 0) {
            uiIcons[1].draw(graphics, skPos ? 1 : right, bottom);
        } else if ((keys & 4) != 0) {
            uiIcons[9].draw(graphics, skPos ? 1 : right, bottom);
        }
        if ((keys & 2) != 0) {
            uiIcons[0].draw(graphics, skPos ? right : 1, bottom);
        } else if ((keys & 8) != 0) {
            uiIcons[6].draw(graphics, skPos ? right : 1, bottom);
        }
        if ((keys & 0x10) != 0) {
            uiIcons[7].draw(graphics, skPos ? 1 : right, bottom);
        }
    }

    /**
     * Paints the loading screen at once by switching state to 30 for one synchronous repaint and
     * restoring it, so callers keep their state.
     */
    public static void showLoading() {
        if (state == 30) {
            repaintScreen();
            return;
        }
        int previous = state;
        state = 30;
        repaintScreen();
        state = previous;
    }

    /**
     * Builds the fixed menus and messages from texts; it has to run after each language load,
     * since items are matched by identity with texts entries.
     */
    private void buildMenus() {
        // First and second answers; showMenu opens any record whose first item is texts[88] on its
        // second row.
        String[] yesNo = {texts[88], texts[89]};
        savedGameMenu = new TextRecord(texts[24], yesNo, 1, null);
        overwriteMenu = new TextRecord(texts[44], yesNo, 1, null);
        int upsell = 0;
        String[] playerCount = {"" + GameWorld.numMultiPlayers};
        playerCountMenu = new TextRecord(texts[16], playerCount, 1, null);
        restartConfirmMenu = new TextRecord(texts[258], yesNo, 1, null);
        String upsellProperty;
        // ms-upSell 1 with ms-upSellUrl prepares an upsell message; 2 without a URL disables the
        // entry; 2 with a URL leaves the message null, so the main menu calls openUpsell directly.
        if ((upsellProperty = getAppProperty("ms-upSell")) != null) {
            upsell = Integer.valueOf(upsellProperty).intValue();
        }
        if (upsell != 0) {
            String upsellUrl = getAppProperty("ms-upSellUrl");
            if (upsell == 2 && upsellUrl == null) {
                upsell = 0;
            } else {
                String upsellText = texts[278];
                if (upsellUrl != null && upsell == 1) {
                    new TextRecord(texts[279], yesNo, 1, null);
                    upsellMessage = createMessage(texts[276], upsellText, null, mainMenu);
                }
            }
        }
        startMessage = createMessage(texts[66], texts[67], null, null);
        // Confirming these two is handled in run by showCategories before any next link is
        // consulted.
        roundFailMessage = createMessage(texts[79], texts[80], null, categoryMenu);
        roundEndMessage = createMessage(texts[74], texts[75], null, categoryMenu);
        Vector items = new Vector();
        int insertAt = 0;
        // Demo builds relabel the new-game entry with texts[275] and drop the texts[12] and
        // high-score entries.
        if (GameScreen.demoMode) {
            texts[3] = texts[275];
        }
        int[] textIds;
        if (GameScreen.demoMode) {
            textIds = new int[]{3, 6, 4, 7, 8};
        } else {
            textIds = new int[]{12, 3, 5, 6, 4, 7, 8};
        }
        for (int i = 0; i < textIds.length; i++) {
            items.addElement(texts[textIds[i]]);
        }
        String demoEntry;
        // The demo entry goes first, and the upsell entry follows it or takes row 0.
        if (GameScreen.demoMode && demoLink && (demoEntry = (String) demoItem(0)) != null) {
            items.insertElementAt(demoEntry, 0);
            insertAt++;
        }
        if (upsell != 0) {
            items.insertElementAt(texts[276], insertAt);
        }
        String[] mainItems = new String[items.size()];
        for (int i = 0; i < mainItems.length; i++) {
            mainItems[i] = (String) items.elementAt(i);
        }
        mainMenu = new TextRecord(texts[2], mainItems, 0, null);
        String[] pauseItems = {texts[22], texts[4], texts[6], texts[2]};
        pauseMenu = new TextRecord(texts[10], pauseItems, 0, null);
        exitMenu = new TextRecord(texts[86], yesNo, 1, null);
        // Size 0, so showMenu gives the sound prompt no back link.
        soundMenu = new TextRecord(texts[87], yesNo, 0, null);
        quitConfirmMenu = new TextRecord(texts[21], yesNo, 1, null);
        infoMessage = createMessage(texts[93], texts[104], null, null);
        String[] modes = {texts[13], texts[14], texts[15]};
        modeMenu = new TextRecord(texts[11], modes, 1, null);
        (new String[1])[0] = texts[18];
        String[] continueItems = {texts[18]};
        continueMenu = new TextRecord(texts[17], continueItems, 1, null);
        byte[] themeIcons = {6, 7, 8};
        String[] themes = {texts[253], texts[254], texts[255]};
        themeMenu = new TextRecord(texts[252], themes, 1, null);
        String[] scoreItems = {texts[92], texts[93], texts[94]};
        new TextRecord(texts[5], scoreItems, 1, null);
        String[] scoreModes = {texts[13], texts[14]};
        highScoreMenu = new TextRecord(texts[5], scoreModes, 1, null);
        String[] helpItems = {texts[25], texts[27], texts[29], texts[31]};
        helpMenu = new TextRecord(texts[4], helpItems, 1, null);
        // Avatar rows carry icon numbers 9 to 15, and -1 for the first row, which drawIcon skips.
        Vector avatarNames = new Vector();
        Vector avatarIcons = new Vector();
        avatarNames.addElement(texts[54]);
        avatarIcons.addElement(new Integer(-1));
        avatarNames.addElement(texts[55]);
        avatarIcons.addElement(new Integer(9));
        avatarNames.addElement(texts[56]);
        avatarIcons.addElement(new Integer(10));
        avatarNames.addElement(texts[57]);
        avatarIcons.addElement(new Integer(11));
        avatarNames.addElement(texts[58]);
        avatarIcons.addElement(new Integer(12));
        avatarNames.addElement(texts[59]);
        avatarIcons.addElement(new Integer(13));
        avatarNames.addElement(texts[60]);
        avatarIcons.addElement(new Integer(14));
        avatarNames.addElement(texts[61]);
        avatarIcons.addElement(new Integer(15));
        int size = avatarNames.size();
        String[] names = new String[size];
        byte[] icons = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            names[i] = (String) avatarNames.elementAt(i);
            icons[i] = ((Integer) avatarIcons.elementAt(i)).byteValue();
        }
        avatarMenu = new TextRecord(texts[53], names, 1, icons);
        String[] okItem = {texts[47]};
        noticeMenu = new TextRecord(texts[45], okItem, 1, null);
        keepMenu = new TextRecord(texts[46], okItem, 1, null);
        retryMessage = createMessage(texts[242], texts[243], null, null);
        themeChangedMessage = createMessage(texts[252], texts[259], null, null);
        themeHintMessage = createMessage(texts[252], texts[260], null, null);
        buildOptionsMenu(true);
    }

    /**
     * The full form (outside play) lists theme, sound and avatar; the in-game form lists only
     * sound. Labels show the current settings, which the options handler flips in place.
     */
    private static void buildOptionsMenu(boolean full) {
        String[] items;
        if (full) {
            String themeName = "";
            switch (GameWorld.theme) {
                case 0:
                    themeName = texts[253];
                    break;
                case 1:
                    themeName = texts[254];
                    break;
                case 2:
                    themeName = texts[255];
                    break;
                default:
                    break;
            }
            items = new String[3];
            items[0] = themeName;
            items[1] = texts[soundOn ? 62 : 63];
            items[2] = texts[53];
        } else {
            items = new String[1];
            items[0] = texts[soundOn ? 62 : 63];
        }
        optionsMenu = new TextRecord(texts[6], items, 1, null);
    }

    /**
     * Makes menu current, sets up its scroll window and animation, and enters state 60. A null
     * record changes nothing except ending any frame animation.
     */
    public static void showMenu(TextRecord menu) {
        openState = 0;
        if (menu == null) {
            return;
        }
        // Records with size 1 or 2 and no back link remember the previous record as back; size 0
        // records get none.
        if (menu.size != 0 && menu.back == null) {
            menu.back = currentMenu;
        }
        currentMenu = menu;
        // These messages never keep a back link; the input ones and the start and tip messages
        // also drop next, and the name input starts text entry limited to nameLength.
        if (menu == nameInputMenu || currentMenu == highScoreMessage || currentMenu == resultMessage
                || currentMenu == startMessage || currentMenu == tipMessage || currentMenu == roundEndMessage
                || currentMenu == roundFailMessage || currentMenu == retryMessage || currentMenu == themeChangedMessage
                || currentMenu == nextPlayerMessage || currentMenu == wordInputMessage || currentMenu == clueInputMessage
                || currentMenu == noticeMessage || currentMenu == restartMessage || currentMenu == demoMessage
                || currentMenu == multiStartMessage || currentMenu == handoverMessage) {
            if (currentMenu == nameInputMenu) {
                startInput(null, nameLength);
                currentMenu.next = null;
            }
            if (currentMenu == startMessage || currentMenu == tipMessage || currentMenu == nextPlayerMessage
                    || currentMenu == wordInputMessage || currentMenu == clueInputMessage) {
                currentMenu.next = null;
            }
            currentMenu.back = null;
        }
        lineHeight = TextFont.lineHeights[1];
        // Messages restart at the top, animate open and show up to 4 lines; menus show up to 3
        // rows.
        if (menu.size == 2) {
            currentMenu.selected = 0;
            openState = 1;
            openHeight = 2;
            menuHeight = (visibleRows = Math.min(currentMenu.values.length, 4)) * TextFont.lineHeights[1];
        } else {
            menuHeight = (visibleRows = Math.min(currentMenu.values.length, 3)) * lineHeight;
        }
        updateScroll();
        // Parsed as (texts != null && modeMenu) || message, since && binds tighter than ||.
        if (texts != null && currentMenu == modeMenu || currentMenu.size == 2) {
            currentMenu.selected = 0;
        }
        if (currentMenu == pauseMenu) {
            currentMenu.selected = 0;
            updateScroll();
        }
        // Menus led by texts[88] start on their second row.
        if (texts != null && currentMenu.values[0] == texts[88]) {
            currentMenu.selected = 1;
        }
        if (currentMenu.bytes != null) {
            iconX = -(menuIcons[0].width << 1);
        }
        // Every shown record, whatever its kind, moves the loop to the menu state.
        state = 60;
    }

    /**
     * -1 means no icon.
     */
    public static void drawIcon(Graphics graphics, int icon, int x, int y) {
        if (icon == -1) {
            return;
        }
        menuIcons[icon].draw(graphics, x, y);
        GameWorld.resetClip(graphics);
    }

    /**
     * Builds count colors from blendColor with a factor that starts at 1 and rises by 51200 /
     * count / 256 per entry, capped at 100. With count 32 the step is 1600: entries get 1, 7, 13
     * and so on up to 94 at entry 15, and entries 16 to 31 all get 100.
     */
    private static int[] gradient(int count, int fromColor, int toColor) {
        int step = 51200 / count;
        int weight = 256;
        int[] shades = new int[count];
        for (int i = 0; i < count; i++) {
            shades[i] = GameWorld.blendColor(fromColor, toColor, weight >> 8);
            if ((weight += step) > 25600) {
                weight = 25600;
            }
        }
        return shades;
    }

    /**
     * Two ramps per theme, one for each checker color; an unknown theme leaves the current ramps.
     */
    private void buildPalette() {
        switch (GameWorld.theme) {
            case 0:
                lightShades = gradient(shadeCount, 9300102, 7784304);
                darkShades = gradient(shadeCount, 6411352, 5552460);
                return;
            case 1:
                lightShades = gradient(shadeCount, 6936059, 10076141);
                darkShades = gradient(shadeCount, 5558009, 9810663);
                return;
            case 2:
                lightShades = gradient(shadeCount, 15884103, 13389626);
                darkShades = gradient(shadeCount, 13975078, 11022108);
                break;
            default:
                break;
        }
    }

    /**
     * 8 by 8 tiles of 32 pixels span 256 by 256, which covers the 128 by 160 area at any scroll up
     * to 64.
     */
    private void buildTiles() {
        tileX = new short[tileColumns * tileRows];
        tileY = new short[tileX.length];
        buildPalette();
        for (int row = 0; row < tileRows; row++) {
            for (int column = 0; column < tileColumns; column++) {
                int index = row * tileColumns + column;
                tileX[index] = (short) (column * tileSize);
                tileY[index] = (short) (row * tileSize);
            }
        }
    }

    // scrolling checkerboard drawn behind the menus
    private void drawCheckerboard(Graphics graphics) {
        GameWorld.resetClip(graphics);
        // Scroll runs 1 to 64 and then steps back by one tile to 33. Moving the grid one tile in
        // both axes keeps the sum of row and column parity, so the jump doesn't show.
        if (++tileScroll > tileSize << 1) {
            tileScroll -= tileSize;
        }
        boolean oddRow = false;
        for (int row = 0; row < tileRows; row++) {
            oddRow = !oddRow;
            for (int column = 0; column < tileColumns; column++) {
                int index = row * tileColumns + column;
                int shade;
                // Shade grows with the tile's on-screen y, one step per 5 pixels with 32 shades
                // (160 / 32), clamped to 0 and 31: a tile at y 96 with scroll 40 gets shade 56 / 5
                // = 11.
                if (tileY[index] - tileScroll > 0) {
                    shade = (tileY[index] - tileScroll) / (160 / shadeCount);
                } else {
                    shade = 0;
                }
                if (shade >= shadeCount) {
                    shade = shadeCount - 1;
                }
                int color;
                // With an even column count index % 2 is the column parity; combined with the row
                // toggle this alternates light and dark in both directions, row 0 starting light.
                if (index % 2 == 0) {
                    if (!oddRow) {
                        color = darkShades[shade];
                    } else {
                        color = lightShades[shade];
                    }
                } else if (oddRow) {
                    color = darkShades[shade];
                } else {
                    color = lightShades[shade];
                }
                graphics.setColor(color);
                graphics.fillRect(tileX[index] - tileScroll, tileY[index] - tileScroll, tileSize, tileSize);
            }
        }
    }

    private void drawTiles(Graphics graphics) {
        drawCheckerboard(graphics);
    }

    /**
     * Picks one of three tips at random; a tip not yet shown appears once as a message, otherwise
     * play continues at once.
     */
    public final void showTip() {
        world.tipIndex = randomInt(3);
        if (GameWorld.tipPending[world.tipIndex]) {
            GameWorld.tipPending[world.tipIndex] = false;
            showMenu(tipMessage = createMessage(texts[68 + world.tipIndex], texts[71 + world.tipIndex], null, null));
            return;
        }
        world.continueGame();
    }

    /**
     * Messages show four lines from the selected one. Menus center the selection and clamp at the
     * end: with 7 rows and 3 visible, selection 0 shows 0 to 2, selection 5 shows 4 to 6, and
     * selection 6 also shows 4 to 6.
     */
    private static void updateScroll() {
        if (currentMenu.size == 2) {
            lastRow = Math.min((firstRow = currentMenu.selected) + 4, currentMenu.values.length);
            return;
        }
        if ((lastRow = (firstRow = Math.max(0, currentMenu.selected - (visibleRows >> 1))) + visibleRows)
                >= currentMenu.values.length) {
            lastRow = currentMenu.values.length;
            firstRow = Math.max(0, lastRow - visibleRows);
        }
    }

    /**
     * Modes 1 and 2 load their save slot and offer it if present, else show the theme hint once on
     * early launches, else offer categories. Mode 3 goes to the player count.
     */
    private void startSelectedMode() {
        GameWorld.status = 18;
        selectedTheme = GameWorld.theme;
        switch (selectedMode) {
            case 1:
                GameWorld.hasSavedGame = false;
                loadRecord(1);
                if (GameWorld.hasSavedGame) {
                    showMenu(savedGameMenu);
                    return;
                }
                GameWorld.lastPick = -1;
                if (firstTimeHint[0] && launchCount < 2) {
                    firstTimeHint[0] = false;
                    showMenu(themeHintMessage);
                    return;
                }
                resetGameState();
                return;
            case 2:
                GameWorld.hasSavedGame = false;
                loadRecord(2);
                if (GameWorld.hasSavedGame) {
                    showMenu(savedGameMenu);
                    return;
                }
                GameWorld.lastPick = -1;
                if (firstTimeHint[1] && launchCount < 2) {
                    firstTimeHint[1] = false;
                    showMenu(themeHintMessage);
                    return;
                }
                resetGameState();
                return;
            case 3:
                GameWorld.hasSavedGame = false;
                GameWorld.lastPick = -1;
                showMenu(playerCountMenu);
                break;
            default:
                break;
        }
    }

    /**
     * Language 0 reads logo.png and keeps the previous logo if that fails; other languages load
     * through loadResource.
     */
    private static void loadLogo(int language) {
        getAppProperty("ms-multiLang");
        switch (language) {
            case 0:
                try {
                    byte[] data = readResource("logo.png", false);
                    logo = new Sprite(data);
                } catch (Exception e) {}
                return;
            case 1:
                logo = new Sprite(loadResource(-1));
                return;
            case 2:
                logo = new Sprite(loadResource(-1));
                return;
            case 3:
                logo = new Sprite(loadResource(-1));
                return;
            case 4:
                logo = new Sprite(loadResource(-1));
                return;
            case 5:
                logo = new Sprite(loadResource(-1));
                break;
            default:
                break;
        }
    }

    /**
     * Marks status 18, offers categories and resets the round count.
     */
    private static void resetGameState() {
        GameWorld.status = 18;
        showCategories(false);
        GameWorld.round = 0;
    }

    /**
     * Asks for a player's name: the next number after currMultiPlayer, or 1 when every player has
     * had a turn. Input starts with a single space and the nameLength limit.
     */
    public static void promptNextPlayer() {
        int player = GameWorld.currMultiPlayer + 1;
        if (GameWorld.currMultiPlayer == GameWorld.numMultiPlayers) {
            player = 1;
        }
        nextPlayerMessage = createMessage(formatText(99, new String[]{"" + player}), "\n\n", null, null);
        startInput(" ", nameLength);
        showMenu(nextPlayerMessage);
    }

    /**
     * A finished game (round 20 or more in world state 4) no longer counts as saved. In world
     * states 4, 7 and 9 the round is counted before saving, and only modes 1 and 2 are written, to
     * slots 1 and 2.
     */
    public final void saveProgress() {
        if (GameWorld.round >= 20 && world != null && world.state == 4) {
            GameWorld.hasSavedGame = false;
        }
        if (world != null && (world.state == 4 || world.state == 7 || world.state == 9)) {
            GameWorld.round++;
        }
        switch (GameWorld.gameMode) {
            case 1:
                saveRecord(1);
                return;
            case 2:
                saveRecord(2);
                break;
            default:
                break;
        }
    }

    /**
     * Only with ms-upSellUrl set: hands the URL to handleRequest, ignoring failures, and ends the
     * main loop.
     */
    private static void openUpsell() {
        String url;
        if ((url = getAppProperty("ms-upSellUrl")) != null) {
            try {
                handleRequest(0, url);
            } catch (Exception e) {}
            running = false;
        }
    }

    /**
     * Ten lines such as 1. NAME 20000, each ending in a newline.
     */
    private static String highScoreText(int mode) {
        String text = "";
        for (int i = 0; i < 10; i++) {
            text = text + (i + 1) + ". " + highScoreNames[mode][i] + " " + highScores[mode][i] + "\n";
        }
        return text;
    }

    /**
     * Offers three distinct categories that differ from the three last offered. The redraw loops
     * end only while enough categories remain beyond the excluded ones. Each row takes its
     * category's next topic from categoryOrder and advances categoryPos with wraparound; demo
     * builds use fixed ids and topics. A new pause menu is built and linked both ways with the
     * category menu.
     */
    public static void showCategories(boolean simple) {
        int[] picks = new int[3];
        int first;
        for (first = randomInt(GameWorld.categories.length); first == categoryIds[0] || first == categoryIds[1]
                || first == categoryIds[2]; first = randomInt(GameWorld.categories.length)) {}
        picks[0] = first;
        int second;
        for (second = randomInt(GameWorld.categories.length); second == categoryIds[0] || second == categoryIds[1]
                || second == categoryIds[2] || second == picks[0]; second = randomInt(GameWorld.categories.length)) {}
        picks[1] = second;
        int third;
        for (third = randomInt(GameWorld.categories.length); third == categoryIds[0] || third == categoryIds[1]
                || third == categoryIds[2] || third == picks[0]
                || third == picks[1]; third = randomInt(GameWorld.categories.length)) {}
        picks[2] = third;
        if (GameScreen.demoMode) {
            categoryIds[0] = 0;
            categoryIds[1] = 1;
            categoryIds[2] = 2;
        } else {
            categoryIds[0] = picks[0];
            categoryIds[1] = picks[1];
            categoryIds[2] = picks[2];
        }
        String[] names = new String[3];
        names[0] = getText(117 + categoryIds[0]);
        names[1] = getText(117 + categoryIds[1]);
        names[2] = getText(117 + categoryIds[2]);
        byte[] icons = new byte[3];
        icons[0] = (byte) categoryIds[0];
        icons[1] = (byte) categoryIds[1];
        icons[2] = (byte) categoryIds[2];
        // Icons use the category id as the menuIcons index.
        if (GameScreen.demoMode) {
            categoryTopics[0] = 7;
            categoryTopics[1] = 4;
            categoryTopics[2] = 8;
        } else {
            categoryTopics[0] = GameWorld.categoryOrder[categoryIds[0]][GameWorld.categoryPos[categoryIds[0]]];
            categoryTopics[1] = GameWorld.categoryOrder[categoryIds[1]][GameWorld.categoryPos[categoryIds[1]]];
            categoryTopics[2] = GameWorld.categoryOrder[categoryIds[2]][GameWorld.categoryPos[categoryIds[2]]];
            if (++GameWorld.categoryPos[categoryIds[0]] > GameWorld.categoryOrder[categoryIds[0]].length - 1) {
                GameWorld.categoryPos[categoryIds[0]] = 0;
            }
            if (++GameWorld.categoryPos[categoryIds[1]] > GameWorld.categoryOrder[categoryIds[1]].length - 1) {
                GameWorld.categoryPos[categoryIds[1]] = 0;
            }
            if (++GameWorld.categoryPos[categoryIds[2]] > GameWorld.categoryOrder[categoryIds[2]].length - 1) {
                GameWorld.categoryPos[categoryIds[2]] = 0;
            }
        }
        // simple gives size 0, so showMenu sets no back link, and the links are set by hand below.
        showMenu(categoryMenu = new TextRecord(texts[20], names, simple ? 0 : 1, icons));
        String[] pauseItems = {texts[4], texts[6], texts[2]};
        categoryMenu.back = null;
        pauseMenu = null;
        pauseMenu = new TextRecord(texts[10], pauseItems, 0, null);
        pauseMenu.back = categoryMenu;
        categoryMenu.back = pauseMenu;
        if (currentMenu.bytes != null) {
            iconX = -(menuIcons[0].width << 1);
        }
    }

    /**
     * Wraps the text to wrapWidth in font 2; size 2 marks the record as a message for showMenu,
     * run and paint.
     */
    public static TextRecord createMessage(String title, String text, TextRecord back, TextRecord next) {
        TextRecord message = new TextRecord(title, wrapText(text, wrapWidth, 2), 2, null);
        message.back = back;
        message.next = next;
        return message;
    }

    /**
     * No commands are handled; input arrives through keyPressed and keyReleased.
     */
    public final void commandAction(Command command, Displayable displayable) {}

    /**
     * Builds default tables once, all three modes alike: 20000 down to 2000 in steps of 2000,
     * named texts[95] plus the rank.
     */
    private static void initHighScores() {
        if (highScores == null) {
            highScores = new int[3][10];
            highScoreNames = new String[3][10];
            for (int i = 0; i < 10; i++) {
                highScores[0][i] = (10 - i) * 2000;
                highScoreNames[0][i] = texts[95] + " " + (i + 1);
                highScores[1][i] = (10 - i) * 2000;
                highScoreNames[1][i] = texts[95] + " " + (i + 1);
                highScores[2][i] = (10 - i) * 2000;
                highScoreNames[2][i] = texts[95] + " " + (i + 1);
            }
        }
    }

    /**
     * A score has to be strictly greater than the tenth entry.
     */
    public static boolean isHighScore(int mode, int score) {
        return score > highScores[mode][9];
    }

    /**
     * Shifts the entries from rank down by one, dropping the tenth, writes the new entry and saves
     * slot 0.
     */
    private void insertHighScore(int mode, int score, String name) {
        int rank = rankOf(mode, score);
        for (int i = 9; i > rank; i--) {
            highScores[mode][i] = highScores[mode][i - 1];
            highScoreNames[mode][i] = highScoreNames[mode][i - 1];
        }
        highScores[mode][rank] = score;
        highScoreNames[mode][rank] = name;
        saveRecord(0);
    }

    /**
     * Scans from the bottom for the first i where the score beats entry i but not entry i - 1.
     * With the default table a score of 7000 sits between 6000 (entry 7) and 8000 (entry 6),
     * giving rank 7; when no i matches, as for a score above the top, it returns 0.
     */
    public static int rankOf(int mode, int score) {
        for (int i = 9; i > 0; i--) {
            if (score > highScores[mode][i] && score <= highScores[mode][i - 1]) {
                return i;
            }
        }
        return 0;
    }

    // replaces a default player word in another language with the current language's one
    private String localizeName(String name) {
        if (name == null) {
            return null;
        }
        // Only a leading match counts, and the first listed word that matches wins: "JOUEUR 3"
        // becomes "PLAYER 3" when index 0 is loaded; names with no listed prefix stay as they are.
        for (int i = 0; i < playerWordCount; i++) {
            String word = playerWords[i];
            if (name.startsWith(word)) {
                return playerWords[languageIndex] + name.substring(word.length());
            }
        }
        return name;
    }

    /**
     * Run after each load so stored default names follow the current language.
     */
    private void localizeHighScores() {
        if (highScores != null) {
            for (int i = 0; i < 10; i++) {
                highScoreNames[0][i] = localizeName(highScoreNames[0][i]);
                highScoreNames[1][i] = localizeName(highScoreNames[1][i]);
                highScoreNames[2][i] = localizeName(highScoreNames[2][i]);
            }
        }
    }

    /**
     * Reads record slot + 1 into settings, high scores or a saved game, in exactly the order
     * saveRecord writes them. When the store holds no record for the slot, a two-byte placeholder
     * is appended instead.
     */
    private void loadRecord(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("TEMPLATE", true);
            if (store.getNumRecords() > slot) {
                byte[] record = store.getRecord(slot + 1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                // Slot 0: launch count, vibration, avatar, theme, last input, then ten rows of
                // score and name for each mode, read only when the tables exist.
                if (slot == 0) {
                    launchCount = in.readInt();
                    vibration = in.readBoolean();
                    GameWorld.avatar = in.readInt();
                    GameWorld.theme = in.readInt();
                    inputText = in.readUTF();
                    if (highScores != null) {
                        for (int i = 0; i < 10; i++) {
                            highScores[0][i] = in.readInt();
                            highScoreNames[0][i] = in.readUTF();
                            highScores[1][i] = in.readInt();
                            highScoreNames[1][i] = in.readUTF();
                            highScores[2][i] = in.readInt();
                            highScoreNames[2][i] = in.readUTF();
                        }
                    }
                } else if ((slot == 1 || slot == 2 || slot == 3) && record.length > 2
                        && (GameWorld.hasSavedGame = in.readBoolean())) {
                    for (int i = 0; i < GameWorld.scores.length; i++) {
                        GameWorld.scores[i] = in.readInt();
                    }
                    GameWorld.turnCount = in.readInt();
                    GameWorld.gameMode = in.readInt();
                    GameWorld.theme = in.readInt();
                    GameWorld.round = in.readInt();
                    GameWorld.hitCount = in.readInt();
                    GameWorld.missCount = in.readInt();
                    GameWorld.comboCount = in.readInt();
                    GameWorld.bonusCount = in.readInt();
                    GameWorld.lastPick = in.readInt();
                    GameWorld.timerValue = in.readInt();
                    GameWorld.answerChars = in.readUTF().toCharArray();
                    GameWorld.hintChars = in.readUTF().toCharArray();
                    GameWorld.guessChars = in.readUTF().toCharArray();
                    GameWorld.questionText = in.readUTF();
                    GameWorld.answerText = in.readUTF();
                    GameWorld.categoryText = in.readUTF();
                    int count = in.readInt();
                    GameWorld.guessedWords = new char[count][];
                    GameWorld.wordFlags = new byte[count][];
                    for (int i = 0; i < GameWorld.guessedWords.length; i++) {
                        GameWorld.guessedWords[i] = in.readUTF().toCharArray();
                        // Flag counts were written as the word's length, so each flags array has
                        // to match its word's length for the read to stay aligned.
                        int flagCount = in.readInt();
                        GameWorld.wordFlags[i] = new byte[flagCount];
                        in.read(GameWorld.wordFlags[i]);
                    }
                    for (int i = 0; i < 8; i++) {
                        // Each key-state array takes its length from texts[108 + i], so the texts
                        // must be loaded and of the same lengths as when the slot was saved.
                        GameWorld.keyCharState[i] = new byte[texts[i + 108].length()];
                        in.read(GameWorld.keyCharState[i]);
                    }
                    // Slot 3 adds the multiplayer names, turn, player count, word and clue.
                    if (slot == 3) {
                        for (int i = 0; i < GameWorld.playerNames.length; i++) {
                            GameWorld.playerNames[i] = in.readUTF();
                        }
                        GameWorld.currMultiPlayer = in.readInt();
                        GameWorld.numMultiPlayers = in.readInt();
                        GameWorld.multiWord = in.readUTF();
                        GameWorld.multiClue = in.readUTF();
                    }
                    GameWorld.readState(in);
                }
                in.close();
                bytes.close();
            } else {
                byte[] empty = new byte[2];
                store.addRecord(empty, 0, empty.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A short record (the 2-byte placeholder) ends the read early; the store still closes.
            try { store.closeRecordStore(); } catch (Exception closeError) {}
        }
        // Runs even after a failed read, so names are always localized.
        localizeHighScores();
    }

    /**
     * Writes one slot in the order loadRecord reads it and stores it as record slot + 1, appending
     * when the store holds no more than slot records. Slot 0 needs the high-score tables, so it
     * must follow initHighScores. Returns false on any failure.
     */
    public static boolean saveRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("TEMPLATE", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (slot == 0) {
                out.writeInt(launchCount);
                out.writeBoolean(vibration);
                out.writeInt(GameWorld.avatar);
                out.writeInt(GameWorld.theme);
                out.writeUTF(inputText);
                for (int i = 0; i < 10; i++) {
                    out.writeInt(highScores[0][i]);
                    out.writeUTF(highScoreNames[0][i]);
                    out.writeInt(highScores[1][i]);
                    out.writeUTF(highScoreNames[1][i]);
                    out.writeInt(highScores[2][i]);
                    out.writeUTF(highScoreNames[2][i]);
                }
            } else if (slot == 1 || slot == 2 || slot == 3) {
                // Without a saved game only the flag and scores are written, and loadRecord stops
                // after reading the false flag.
                out.writeBoolean(GameWorld.hasSavedGame);
                for (int i = 0; i < GameWorld.scores.length; i++) {
                    out.writeInt(GameWorld.scores[i]);
                }
                if (GameWorld.hasSavedGame) {
                    out.writeInt(GameWorld.turnCount);
                    out.writeInt(GameWorld.gameMode);
                    out.writeInt(GameWorld.theme);
                    out.writeInt(GameWorld.round);
                    out.writeInt(GameWorld.hitCount);
                    out.writeInt(GameWorld.missCount);
                    out.writeInt(GameWorld.comboCount);
                    out.writeInt(GameWorld.bonusCount);
                    out.writeInt(GameWorld.lastPick);
                    out.writeInt(GameWorld.timerValue);
                    out.writeUTF(new String(GameWorld.answerChars));
                    out.writeUTF(new String(GameWorld.hintChars));
                    out.writeUTF(new String(GameWorld.guessChars));
                    out.writeUTF(GameWorld.questionText);
                    out.writeUTF(GameWorld.answerText);
                    out.writeUTF(GameWorld.categoryText);
                    out.writeInt(GameWorld.guessedWords.length);
                    for (int i = 0; i < GameWorld.guessedWords.length; i++) {
                        out.writeUTF(new String(GameWorld.guessedWords[i]));
                        out.writeInt(GameWorld.guessedWords[i].length);
                        out.write(GameWorld.wordFlags[i]);
                    }
                    for (int i = 0; i < 8; i++) {
                        out.write(GameWorld.keyCharState[i]);
                    }
                    if (slot == 3) {
                        for (int i = 0; i < GameWorld.playerNames.length; i++) {
                            out.writeUTF(GameWorld.playerNames[i]);
                        }
                        out.writeInt(GameWorld.currMultiPlayer);
                        out.writeInt(GameWorld.numMultiPlayers);
                        out.writeUTF(GameWorld.multiWord);
                        out.writeUTF(GameWorld.multiClue);
                    }
                    GameWorld.writeState(out);
                }
            }
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            if (store.getNumRecords() <= slot) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(slot + 1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The resource holds an int count followed by that many UTF strings; on failure texts keeps
     * whatever was already assigned.
     */
    private static void loadTexts(String path) {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            texts = new String[stream.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Indexes past the end return "No text: " plus the index instead of throwing.
     */
    public static String getText(int index) {
        if (index < texts.length) {
            return texts[index];
        }
        return "No text: " + index;
    }

    /**
     * Replaces the first %U once per value, in order: "Player %U to %U" with {"2", "3"} becomes
     * "Player 2 to 3".
     */
    public static String formatText(int index, String[] values) {
        String text = new String(getText(index));
        if (values.length == 1) {
            text = replaceToken(text, "%U", values[0]);
        } else {
            for (int i = 0; i < values.length; i++) {
                text = replaceToken(text, "%U", values[i]);
            }
        }
        return text;
    }

    /**
     * Replaces only the first occurrence of token; text without it is returned unchanged.
     */
    private static String replaceToken(String text, String token, String replacement) {
        int position;
        String result;
        if ((position = text.indexOf(token)) != -1) {
            result = text.substring(0, position) + replacement + text.substring(position + token.length());
        } else {
            result = text;
        }
        return result;
    }

    /**
     * Grows each line one wrap point at a time and emits it when the next point would exceed
     * width, when a newline comes first, or at the end of text. A first word too wide on its own
     * is cut to the longest prefix that fits. For "\n\n" it returns two empty lines, which is how
     * input messages get blank rows.
     */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        String line = null;
        while (true) {
            int end = start;
            int newline = text.indexOf('\n', end);
            while (true) {
                int previousEnd = end;
                String previousLine = line;
                end = findWrapPoint(text, end);
                // A newline before the next wrap point ends the line there; it is skipped with
                // end++ below.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(start, end).trim();
                if (TextFont.stringWidth(font, line) > width) {
                    // When a single chunk alone is too wide, characters are dropped from its end
                    // until it fits; otherwise the line falls back to the previous wrap point.
                    if (previousEnd == start) {
                        int cut = line.length() - 1;
                        while (true) {
                            if (cut <= 0) {
                                break;
                            }
                            String part = line.substring(0, cut);
                            if (TextFont.stringWidth(font, part) <= width) {
                                end = previousEnd + cut;
                                line = part;
                                break;
                            }
                            cut--;
                        }
                    } else {
                        end = previousEnd;
                        line = previousLine;
                    }
                } else if (end == newline) {
                    end++;
                } else if (end < length) {
                    continue;
                }
                lines.addElement(line);
                start = end;
                if (end < length) {
                    break;
                }
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
        }
    }

    /**
     * Returns the end of the chunk starting at from: one past the next space, or the text length,
     * or earlier at a character from the ranges in isCjkChar, each of which stands alone. Only a
     * space at index 0 is skipped first.
     */
    private static int findWrapPoint(String text, int from) {
        if (isCjkChar(text.charAt(from))) {
            return from + 1;
        }
        int end;
        for (; (end = text.indexOf(' ', from)) == 0; from++) {}
        if (end == -1) {
            end = text.length();
        } else {
            end++;
        }
        for (int i = from + 1; i < end; i++) {
            if (isCjkChar(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    /**
     * Three code-point ranges: 0x2E80 up to 0xAC00, 0xF900 up to 0xFB00 and 0xFF00 up to 0xFFE0.
     */
    private static boolean isCjkChar(int c) {
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }

    /**
     * Returns the MIDlet property trimmed, or null when it is absent.
     */
    public static String getAppProperty(String key) {
        String appProperty;
        if ((appProperty = midlet.getAppProperty(key)) != null) {
            return appProperty.trim();
        }
        return null;
    }

    /**
     * The remainder lies strictly between -bound and bound, so its absolute value is 0 to bound -
     * 1; a bound of 0 throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Reports whether any bit of mask was pressed and, if so, clears every pending press, so one
     * press triggers at most one action.
     */
    public static boolean keyPressedFlag(int mask) {
        if ((pressedKeys & mask) != 0) {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * Reports and clears any pending press.
     */
    private static boolean consumeAnyKey() {
        if (pressedKeys != 0) {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * Drops held and pressed bits and the last key code so stale presses don't carry into the next
     * screen.
     */
    public static void resetKeys() {
        lastKeyCode = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * While GameScreen.keyLock is set, the key codes in GameScreen.menuIndex and
     * GameScreen.lastMenu are dropped and all key bits cleared. Other keys set both the held and
     * pressed bits for their mask.
     */
    public final synchronized void keyPressed(int keyCode) {
        try {
            if (GameScreen.keyLock && (keyCode == GameScreen.menuIndex || keyCode == GameScreen.lastMenu)) {
                resetKeys();
                return;
            }
            int mask = keyMask(keyCode);
            heldKeys |= mask;
            pressedKeys |= mask;
            lastKeyCode = keyCode;
            if (keyCode == 42) {
                starHeld = true;
            }
        } catch (Exception e) {}
    }

    /**
     * Clears only the held bits, so a press released before the next tick is still seen.
     */
    public final synchronized void keyReleased(int keyCode) {
        try {
            int mask = keyMask(keyCode);
            heldKeys &= ~mask;
            if (keyCode == 42) {
                starHeld = false;
            }
        } catch (Exception e) {}
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the screen is drawn before this
     * returns.
     */
    private static void repaintScreen() {
        instance.repaint();
        instance.serviceRepaints();
    }

    // replaces the chunk before the PLTE marker of an image with the given bytes
    public static byte[] spliceBytes(byte[] image, byte[] replacement) {
        int marker = 37;
        // Finds the four type bytes PLTE; the search stops four bytes before the end, and without
        // a match marker keeps 37.
        for (int i = 0; i < image.length - 4; i++) {
            if (image[i] == 80 && image[i + 1] == 76 && image[i + 2] == 84 && image[i + 3] == 69) {
                marker = i;
                break;
            }
        }
        // The cut starts at the four-byte big-endian length before the type bytes; adding 12
        // covers the length, type and CRC fields around the data. A chunk with 48 data bytes
        // removes 60 bytes, and replacement, which has to be a whole chunk itself, goes in at the
        // same offset.
        int start = marker - 4;
        int chunkLength = (image[start] & 0xff) << 24 | (image[start + 1] & 0xff) << 16 | (image[start + 2] & 0xff) << 8
                | image[start + 3] & 0xff;
        chunkLength += 12;
        byte[] result = new byte[image.length - chunkLength + replacement.length];
        System.arraycopy(image, 0, result, 0, start);
        System.arraycopy(replacement, 0, result, start, replacement.length);
        System.arraycopy(image, start + chunkLength, result, start + replacement.length, image.length - (start + chunkLength));
        return result;
    }

    /**
     * Integer result, so 8 becomes 6.
     */
    public static int scaleBy75(int value) {
        return value * 75 / 100;
    }

    /**
     * Fills the rectangle, then draws one edge line per entry of GameScreen.colorsA outside each
     * side, moving inward from the outer edge, with the top in colorsA and the other sides in
     * colorsB, and puts the corner images at the four outer corners. colorsB needs at least as
     * many entries as colorsA.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        short cornerWidth = frameCorners[0].width;
        short cornerHeight = frameCorners[0].height;
        GameWorld.resetClip(graphics);
        graphics.setColor(16246854);
        graphics.fillRect(x, y, width, height);
        int[] edgeX = {x, x - cornerWidth, x + width + cornerWidth - 1, x};
        int[] edgeY = {y - cornerHeight, y, y, y + height + cornerHeight - 1};
        for (int i = 0; i < GameScreen.colorsA.length; i++) {
            graphics.setColor(GameScreen.colorsA[i]);
            graphics.drawLine(edgeX[0], edgeY[0] + i, edgeX[0] + width, edgeY[0] + i);
            graphics.setColor(GameScreen.colorsB[i]);
            graphics.drawLine(edgeX[1] + i, edgeY[1], edgeX[1] + i, edgeY[1] + height);
            graphics.drawLine(edgeX[2] - i, edgeY[2], edgeX[2] - i, edgeY[2] + height);
            graphics.drawLine(edgeX[3], edgeY[3] - i, edgeX[3] + width, edgeY[3] - i);
        }
        frameCorners[0].draw(graphics, x - cornerWidth, y - cornerHeight);
        frameCorners[1].draw(graphics, x + width, y - cornerHeight);
        frameCorners[2].draw(graphics, x - cornerWidth, y + height);
        frameCorners[3].draw(graphics, x + width, y + height);
        GameWorld.resetClip(graphics);
    }
}
