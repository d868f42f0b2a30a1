import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameCanvas implements Runnable, CommandListener {
    public static boolean needsRepaint;
    public static boolean pauseRequested;
    public static boolean running;
    public static boolean hidden;
    public static int loopingTrack = -1;
    public static boolean vibrationEnabled = false;
    public static boolean soundEnabled = true;
    private CaptureState gameView;
    public static Display display;
    public static Main midlet;
    public static GameEngine instance;
    public static Random random = new Random();
    public static int frameCount;
    private int lastBrandTime;
    public static SpriteSheet[] uiSprites;
    public static SpriteSheet[] buttonSprites;
    public static SpriteSheet cursorSprite;
    private static final String[] screenNames = new String[]{
            "GS_UNUSED", "GS_INIT_APP", "GS_SPLASH", "GS_LOADING", "GS_PAUSE", "GS_BRAND",
            "GS_MENU", "GS_COMMUNICATING", "GS_INPUT", "GS_DEMO", "GS_CLOSE_GAMEWORLD",
            "GS_CAMERA", "GS_INGAME", "GS_CAPTURE_FACE", "GS_PAINTCAMERASCREEN", "GS_INIT_CAMERA"
    };
    public static int state;
    public static int savedScreen;
    public SpriteSheet logoSprite;
    public static SpriteSheet[] iconSprites;
    public int logoY;
    public int logoSpeed;
    public int titleX;
    public int angle = 0;
    public static int delayCounter;
    public static int pendingAction;
    public boolean demoMode = false;
    public static int brandIndex;
    private static SpriteSheet brandImage;
    private boolean cursorHidden;
    public static int brandDelay;
    public static SpriteSheet brandSprite;
    public static TextRecord langMenu;
    private String[] langStrings;
    public static boolean softKeysSwapped;
    private static int lineHeight;
    public static TextRecord currentMenu;
    private TextRecord aboutMenu;
    public static TextRecord quitMenu;
    public static TextRecord nameEntryMenu;
    public static TextRecord nameInputMenu;
    public static TextRecord unusedMenu;
    public static TextRecord gameModeMenu;
    public static TextRecord charSelectMenu;
    public static TextRecord modeMenu;
    public static TextRecord mainMenu;
    public static TextRecord tipMenu;
    public static TextRecord extraMenu;
    public static TextRecord loadingMenu;
    public static TextRecord noticeMenu;
    public static TextRecord clearMenu;
    public static TextRecord imageMenu;
    public static TextRecord noImagesMenu;
    public static TextRecord speedMenu;
    public static TextRecord minigameTipMenu;
    public static TextRecord playerCountMenu;
    public static TextRecord turnMenu;
    public static TextRecord messageMenu;
    public static TextRecord promptMenu;
    public static TextRecord pendingMenu;
    public static TextRecord colourMenu;
    public static TextRecord confirmMenu;
    public static TextRecord namePromptMenu;
    public static TextRecord helpMenu;
    public static TextRecord joinMenu;
    public static TextRecord lockedMenu;
    public static TextRecord roundMenu;
    public static TextRecord scoreMenu;
    public static TextRecord bonusMenu;
    public static TextRecord infoMenu;
    public static TextRecord themeMenu;
    public static TextRecord restartMenu;
    public static TextRecord hintMenu;
    public static TextRecord settingsMenu;
    public static TextRecord exitMenu;
    public static TextRecord soundMenu;
    public static TextRecord highScoreMenu;
    public static TextRecord pauseMenu;
    public static TextRecord upsellMenu;
    private static int menuMaxVisible;
    private static int menuTransitionMax;
    private static int menuVisibleStart;
    private static int menuVisibleEnd;
    public static final int wrapWidth;
    public static int subState;
    public static int transitionPos;
    public static int highlightX;
    public int selectionHeight;
    public int brandOffsetY;
    public int[] lightBand;
    public int[] darkBand;
    public int tileColumns;
    public int tileSize;
    public int tileRows;
    public short[] tileX;
    public short[] tileY;
    public int bandCount;
    public int bandOffset;
    public static String[] imageFiles;
    public static boolean secondCapture;
    // The state CameraController sets when a snapshot comes back null. The update for state 110
    // stops the preview (23) right after the capture (24), as hideNotify does, and 150 then starts
    // the camera again, so the player can retry.
    public static int snapshotFailedState = 150;
    public static boolean[] lockedNoticePending;
    public static int prevTheme;
    public static int lastSlotIndex;
    public static int[] shuffleOrder;
    private int languageIndex;
    public int menuMode;
    public static int[] offsetValues;
    public static int[] columnValues;
    private static int[][] highScores;
    private static String[][] highScoreNames;
    private static String playerName;
    private static String[] slotNames;
    private String[] modeNames;
    private String[] languageNames;
    public final int languageCount;
    private String[] languageFiles;
    public static int launchCount;
    public static String[] texts;
    public static String debugText;
    private static int heldKeys;
    public static int pressedKeys;
    public static int lastKey;
    public static boolean starHeld;
    private static DataInputStream packStream;
    private static int[] packOffsets;
    private static int[] packSizes;
    private static int packPosition;
    private static int currentPack;
    public static int inputMaxLength;
    private static int nameLength;
    public static int longInputLength;
    public static final int[] numberKeys;
    private static char[] inputBuffer;
    private static int inputLength;
    private static int inputCursor;
    private static int charCycle;
    private static int keyTimer;
    private static int lastKeyIndex;
    private static boolean inputEmpty;
    private static int demoScreen;
    private static SpriteSheet demoLogo;
    private static String[] demoLines;
    private static String[] demoTitleLines;

    static {
        // Pairs each numeric screen id with its name's index: 10 is GS_INIT_APP, 20 GS_SPLASH, 30
        // GS_LOADING and so on up to 150 GS_INIT_CAMERA. state and the switches in update()
        // and paint() use these numbers.
        int[] stateIds = {-1, findIndex(screenNames, 1, 0, "GS_UNUSED"), 10, findIndex(screenNames, 1, 0, "GS_INIT_APP"), 20,
                findIndex(screenNames, 1, 0, "GS_SPLASH"), 30, findIndex(screenNames, 1, 0, "GS_LOADING"), 40,
                findIndex(screenNames, 1, 0, "GS_PAUSE"), 50, findIndex(screenNames, 1, 0, "GS_BRAND"), 60,
                findIndex(screenNames, 1, 0, "GS_MENU"), 70, findIndex(screenNames, 1, 0, "GS_COMMUNICATING"), 80,
                findIndex(screenNames, 1, 0, "GS_INPUT"), 90, findIndex(screenNames, 1, 0, "GS_DEMO"), 100,
                findIndex(screenNames, 1, 0, "GS_CLOSE_GAMEWORLD"), 110, findIndex(screenNames, 1, 0, "GS_CAMERA"), 120,
                findIndex(screenNames, 1, 0, "GS_INGAME"), 130, findIndex(screenNames, 1, 0, "GS_CAPTURE_FACE"), 140,
                findIndex(screenNames, 1, 0, "GS_PAINTCAMERASCREEN"), 150, findIndex(screenNames, 1, 0, "GS_INIT_CAMERA")};
        state = -1;
        // scale() returns its argument unchanged, so this is 168. That is the width of the panels
        // drawn at x 4 on the 176-pixel screen.
        wrapWidth = 176 - scale(8);
        subState = 0;
        transitionPos = 2;
        highlightX = 0;
        imageFiles = null;
        secondCapture = false;
        lockedNoticePending = new boolean[]{true, true, true, true};
        prevTheme = CaptureState.tier;
        lastSlotIndex = 0;
        shuffleOrder = new int[]{1, 0, 3};
        offsetValues = new int[3];
        columnValues = new int[3];
        highScores = null;
        playerName = "";
        slotNames = new String[]{"", "", ""};
        starHeld = false;
        currentPack = -1;
        inputMaxLength = 8;
        nameLength = 8;
        longInputLength = 16;
        // Key codes 50 to 57 are the 2 to 9 keys; their index selects the character list texts[108
        // + index].
        numberKeys = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
        inputEmpty = false;
    }

    public static void setState(int state) { GameEngine.state = state; }

    private static int findIndex(String[] names, int step, int start, String name) {
        for (int i = start, len = names.length; i < len; i += step) {
            if (names[i].equals(name)) { return i; }
        }
        return -1;
    }

    /**
     * The thread is created here but started last, after the tiles and
     * CaptureState.initRecords(), so the first frame finds them ready.
     */
    public GameEngine(Main mainMidlet) {
        selectionHeight = 4;
        tileColumns = 8;
        tileSize = 44;
        tileRows = 8;
        bandCount = tileSize;
        bandOffset = 0;
        languageIndex = -1;
        menuMode = 0;
        modeNames = new String[]{"challenge", "timed", "multi"};
        languageNames = new String[]{"PLAYER", "JOUEUR", "SPIELER", "GIOCATORE", "JUGADOR", "JOGADOR"};
        languageCount = languageNames.length;
        languageFiles = new String[]{"en.dat", "fr.dat", "de.dat", "it.dat", "es.dat", "pt.dat"};
        midlet = mainMidlet;
        instance = this;
        CaptureState.initSinTable();
        logoSprite = new SpriteSheet(loadResource(65699));
        String multiLang; int langCode;
        // "1" defers the title sprite until a language is picked in chooseLanguage. Any other
        // value is a language file whose index picks the sprite, and unknown names fall back to 0.
        // With no property at all, index 0 is used.
        if ((multiLang = getAppProperty("ms-multiLang")) != null) {
            if (!multiLang.equals("1")) {
                langCode = 0;
                if (multiLang.equals("0")) { langCode = 0; }
                else if (multiLang.equals("fr.dat")) { langCode = 1; }
                else if (multiLang.equals("it.dat")) { langCode = 3; }
                else if (multiLang.equals("de.dat")) { langCode = 2; }
                else if (multiLang.equals("pt.dat")) { langCode = 5; }
                else if (multiLang.equals("es.dat")) { langCode = 4; }
                else if (multiLang.equals("en.dat")) { langCode = 0; }
                else if (multiLang.equals("lang.dat")) { langCode = 0; }
                loadTitleSprite(langCode);
            }
        } else {
            loadTitleSprite(0);
        }
        iconSprites = new SpriteSheet(loadResource(65536)).splitColumns(16);
        logoY = -logoSprite.height;
        titleX = 176;
        display = Display.getDisplay(mainMidlet);
        display.setCurrent(this);
        Thread thread = new Thread(this);
        buildTiles();
        CaptureState.initRecords();
        thread.start();
    }

    public final void run() {
        running = true;
        setState(10);
        while (running) {
            long startTime = System.currentTimeMillis();
            try {
                if (pauseRequested) { handlePause(); }
                if (!hidden) { update(); repaintNow(); }
                long elapsed;
                // A frame that took under 50 ms is padded to 60 ms in total: 20 ms of work sleeps
                // 40. A slower frame still sleeps 10 ms, so other threads get time. Exceptions are
                // swallowed so a bad frame never ends the loop. timerExpired counts on this 60 ms
                // step.
                if ((elapsed = System.currentTimeMillis() - startTime) < 50L) {
                    Thread.sleep(60L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
            } catch (Exception ex) {}
        }
        // Reached once quit() clears running. Sound is stopped and the MIDlet is destroyed from
        // this thread.
        runAction(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    private void enterCamera() {
        cursorHidden = false;
        setState(110);
        delayCounter = 1;
        pendingAction = 0;
    }

    /**
     * One game tick, run every frame unless hidden is set. Exceptions are swallowed, which
     * also skips frameCount++ for that frame.
     */
    private void update() {
        try {
            // The action fires only on the frame delayCounter reaches exactly 0. After that it
            // keeps going negative and fires nothing until set again. enterCamera sets it to 1, so
            // the action runs on the next frame.
            delayCounter--;
            if (delayCounter == 0) {
                switch (pendingAction) {
                    case 0: handleCommand(22, null); refreshCamera(); break;
                    case 1: handleCommand(23, null); break;
                }
            }
            // While needsRepaint is set, polls runAction(2) every frame until it returns non-zero.
            if (needsRepaint) { needsRepaint = runAction(2) == 0; }
            switch (state) {
                case 10: initApp(); break;
                case 20: updateSplash(); break;
                case 40:
                    // Any key leaves the pause screen for the screen saved by handlePause.
                    if (consumeAnyKey()) {
                        setState(savedScreen);
                        if (loopingTrack != -1) { runCommand(3, loopingTrack); }
                    }
                    break;
                case 50: updateBrand(false); break;
                case 60:
                    updateMenu();
                    // Text input screens act only after the panel has finished opening (state 2).
                    if (subState == 2) {
                        if (currentMenu == nameInputMenu || currentMenu == turnMenu || currentMenu == messageMenu || currentMenu == promptMenu) {
                            // Back with an empty field: name entry and the turn prompt ignore it,
                            // and the first-name prompt returns to the join screen. The
                            // second-name prompt reopens the first-name prompt.
                            if (isHeld(128) && inputEmpty) {
                                if (consumeKey(128)) { clearKeys(); }
                                if (currentMenu == nameInputMenu) { clearKeys(); return; }
                                if (currentMenu == turnMenu) { return; }
                                if (currentMenu == messageMenu) {
                                    showMenu(joinMenu);
                                    if (CaptureState.rankIndex != 0) { joinMenu.back = null; }
                                    return;
                                }
                                if (currentMenu == promptMenu) {
                                    messageMenu = createMessage(texts[97], "\n\n", null, null);
                                    showMenu(messageMenu);
                                    startInput(null, longInputLength);
                                }
                                return;
                            }
                            // Null means the player is still typing.
                            playerName = readInput();
                        }
                        // playMode 1 to 3 selects score tables 0 to 2. An empty name is accepted
                        // here, but the multiplayer prompts below require at least one character.
                        if (currentMenu == nameInputMenu) {
                            if (playerName != null) {
                                slotNames[CaptureState.playMode - 1] = playerName;
                                insertHighScore(CaptureState.playMode - 1, CaptureState.levelScores[CaptureState.playMode - 1], playerName);
                                String scoreText = formatHighScores(CaptureState.playMode - 1);
                                nameEntryMenu = createMessage(texts[92], scoreText, null, mainMenu);
                                showMenu(nameEntryMenu);
                            }
                        } else if (currentMenu == turnMenu) {
                            if (playerName != null && playerName.length() != 0) {
                                // rankIndex counts from 1 here. The game starts once it equals
                                // rankCount.
                                CaptureState.rankNames[CaptureState.rankIndex - 1] = playerName;
                                if (CaptureState.rankIndex == CaptureState.rankCount) {
                                    CaptureState.showRanking();
                                } else {
                                    CaptureState.log("GameWorld.currMultiPlayer " + CaptureState.rankIndex);
                                    CaptureState.log("GameWorld.numMultiPlayers " + CaptureState.rankCount);
                                    setupNextPlayer();
                                }
                            }
                        } else if (currentMenu == messageMenu) {
                            if (playerName != null && playerName.length() != 0) {
                                CaptureState.playerWord = playerName;
                                promptMenu = createMessage(texts[98], "\n\n", null, null);
                                showMenu(promptMenu);
                                startInput(null, longInputLength);
                            }
                        } else if (currentMenu == promptMenu) {
                            if (playerName != null && playerName.length() != 0) {
                                CaptureState.playerName = playerName;
                                if (CaptureState.rankIndex < CaptureState.rankCount) { CaptureState.rankIndex++; }
                                showMenu(roundMenu);
                                return;
                            }
                        }
                    }
                    break;
                case 80:
                    playerName = readInput();
                    if (playerName != null) { setState(60); }
                    break;
                case 90:
                    if (consumeKey(64)) {
                        if (demoScreen == 2) {
                            closeDemoScreen(true);
                            state = 120;
                            CaptureState.playMode = 2;
                            CaptureState.playerSkill = 0;
                            showCategories(false);
                        } else if (demoScreen == 3 || demoScreen == 4) {
                            openDemoUrl();
                        }
                    } else if (consumeKey(128)) {
                        if (demoScreen == 2) {
                            running = false;
                        } else if (demoScreen == 3 || demoScreen == 4) {
                            closeDemoScreen(true);
                            showMenu(mainMenu);
                        }
                    }
                    break;
                case 100: {
                    int demoAction = currentMenu == pauseMenu ? 4 : 3;
                    if (isDemo() && demoMode) { showDemoScreen(demoAction); }
                    else if (isDemo() && !demoMode) {
                        bonusMenu = createMessage(texts[284], texts[285], null, mainMenu);
                        showMenu(bonusMenu);
                    } else { setState(60); }
                    break;
                }
                case 110:
                    if (consumeKey(64)) {
                        handleCommand(24, null);
                        handleCommand(23, null);
                    }
                    break;
                case 120:
                    if (consumeKey(128)) {
                        // In game mode 0 the back key is ignored in phases 1 and 7. A frame that
                        // handles the key skips gameView.updateFrame().
                        if (CaptureState.playMode == 0 && gameView.screenState == 7 || CaptureState.playMode == 0 && gameView.screenState == 1) {
                            break;
                        }
                        showPauseMenu(true);
                    } else {
                        gameView.updateFrame();
                    }
                    break;
                case 150: enterCamera(); break;
                default: break;
            }
            frameCount++;
        } catch (Exception ex) {}
    }

    /**
     * Names the next two players. After the second-to-last player the pair wraps, so with 4
     * players and rankIndex 3 it shows 4 and 1. The join screen's back link is kept only
     * before the first player (rankIndex 0).
     */
    private static void setupNextPlayer() {
        int nextNum = CaptureState.rankIndex + 1;
        int followingNum = CaptureState.rankIndex + 2;
        if (CaptureState.rankIndex == CaptureState.rankCount - 1) { followingNum = 1; }
        roundMenu = createMessage(texts[263], formatText(264, new String[]{new StringBuffer().append("").append(nextNum).toString(), new StringBuffer().append("").append(followingNum).toString()}), null, null);
        joinMenu = createMessage(texts[261], formatText(262, new String[]{new StringBuffer().append("").append(nextNum).toString(), new StringBuffer().append("").append(followingNum).toString()}), playerCountMenu, mainMenu);
        showMenu(joinMenu);
        if (CaptureState.rankIndex != 0) { joinMenu.back = null; }
    }

    private static void promptFirstName() {
        messageMenu = createMessage(texts[97], "\n\n", null, null);
        showMenu(messageMenu);
        startInput(null, longInputLength);
    }

    private void showPauseMenu(boolean withContinue) {
        // No pause menu in phases 3 and 5, or in phase 9 during stage 2. Phase 9 adds the restart
        // entry texts[257].
        if (gameView.screenState == 3 || gameView.screenState == 5 || gameView.screenState == 9 && CaptureState.minigamePhase == 2) { return; }
        String[] menuItems;
        if (gameView.screenState != 9) {
            Vector list = new Vector();
            if (withContinue) { list.addElement(texts[22]); }
            list.addElement(texts[4]);
            list.addElement(texts[6]);
            list.addElement(texts[2]);
            menuItems = new String[list.size()];
            for (int i = 0; i < list.size(); i++) { menuItems[i] = (String) list.elementAt(i); }
        } else {
            menuItems = new String[]{texts[22], texts[257], texts[4], texts[6], texts[2]};
        }
        pauseMenu = new TextRecord(texts[10], menuItems, 0, null);
        showMenu(pauseMenu);
        pauseMenu.selected = 0;
        pauseMenu.back = null;
        runCommand(3, 0);
    }

    public final void paint(Graphics graphics) {
        if (CaptureState.debugLines != null) { debugText = new StringBuffer().append(debugText).append(CaptureState.debugLines[0]).toString(); }
        try {
            switch (state) {
                case 20: paintSplash(graphics); break;
                case 30: case 100:
                    fillBackground(graphics, 0);
                    graphics.setColor(16777215);
                    // Subtraction binds before the shift, so this is (208 - h) / 2, which centres
                    // one line vertically. A 16 px font gives 96.
                    TextRenderer.drawText(1, graphics, texts == null ? "..." : texts[265], 88, 208 - TextRenderer.lineHeights[0] >> 1, 17);
                    break;
                case 40:
                    fillBackground(graphics, 0);
                    graphics.setColor(16777215);
                    TextRenderer.drawText(1, graphics, texts[266], 88, 208 - TextRenderer.lineHeights[0] >> 1, 17);
                    return;
                case 50: paintBrand(graphics); break;
                case 60:
                    paintMenu(graphics);
                    if (currentMenu != nameInputMenu && currentMenu != turnMenu && currentMenu != messageMenu && currentMenu != promptMenu) {
                        if (currentMenu == tipMenu || currentMenu == minigameTipMenu || currentMenu == speedMenu || currentMenu == extraMenu || currentMenu == hintMenu || currentMenu == infoMenu || currentMenu == lockedMenu || currentMenu == namePromptMenu || currentMenu == scoreMenu || currentMenu == roundMenu) {
                            drawSoftKeys(graphics, 2);
                        }
                    } else if (subState == 2) {
                        drawCharacterBar(graphics, 88, 102);
                        if (currentMenu != nameInputMenu) {
                            if (inputEmpty) {
                                if (currentMenu != turnMenu) { drawSoftKeys(graphics, 1); }
                            } else {
                                drawSoftKeys(graphics, 18);
                            }
                        } else if (!inputEmpty) {
                            drawSoftKeys(graphics, 18);
                        }
                    }
                    break;
                case 70:
                    fillBackground(graphics, 0);
                    graphics.setColor(16777215);
                    TextRenderer.drawText(1, graphics, texts[103], 88, 208 - TextRenderer.lineHeights[0] >> 1, 17);
                    break;
                case 80:
                    fillBackground(graphics, 0);
                    drawCharacterBar(graphics, 2, 208 - TextRenderer.lineHeights[1] >> 1);
                    break;
                case 90: drawDemoScreen(graphics); break;
                case 120:
                    gameView.draw(graphics);
                    // The soft key is drawn only in phase 0, phase 4, phase 9 outside stage 2, and
                    // phase 7 in game modes 1 and 2. While hintTimer is positive it counts down
                    // one per paint, and the key blinks 8 frames on and 8 off.
                    if (gameView.screenState != 0 && (gameView.screenState != 9 || CaptureState.minigamePhase == 2) && gameView.screenState != 4 && gameView.screenState != 1
                            && (gameView.screenState != 7 || CaptureState.playMode != 1 && CaptureState.playMode != 2) || gameView.screenState == 1) {
                        return;
                    }
                    if (CaptureState.hintTimer <= 0) {
                        drawSoftKeys(graphics, 4);
                    } else {
                        CaptureState.hintTimer--;
                        if ((frameCount & 8) > 0) { drawSoftKeys(graphics, 4); }
                    }
                    break;
                case 140: paintCamera(graphics); return;
            }
        } catch (Exception ex) {}
    }

    /**
     * Sprites and fonts load first. loadRecord(0) runs before the score tables exist, so only the
     * settings load here; loadLanguageFile loads them again with the scores, then counts this start.
     */
    private void initApp() {
        showLoading();
        uiSprites = new SpriteSheet(loadResource(65537)).splitColumns(10);
        buttonSprites = new SpriteSheet(loadResource(65651)).splitColumns(4);
        cursorSprite = new SpriteSheet(loadResource(65700));
        TextRenderer.loadFont(0);
        TextRenderer.loadFont(1);
        runAction(0);
        String softKeyPos;
        if ((softKeyPos = getAppProperty("ms-skPos")) != null) {
            softKeysSwapped = softKeyPos.equals("1");
        }
        String demo;
        if ((demo = getAppProperty("ms-demoMode")) != null) {
            busy = true;
            if (demo.equals("2")) { demoMode = true; }
        }
        loadRecord(0);
        releaseTiles();
        buildTiles();
        chooseLanguage();
    }

    /**
     * State 30 shows the loading text while CaptureState is built, and 120 takes over once it is
     * ready.
     */
    public final void changeState(int mode) {
        showLoading();
        runAction(1);
        setState(30);
        gameView = null;
        gameView = new CaptureState(this, mode);
        setState(120);
    }

    private void startBrand() {
        brandIndex = 0;
        clearKeys();
        setState(50);
        updateBrand(true);
    }

    private static void clearBrand() { brandImage = null; }

    // Shows the next brand image every two seconds until one is missing or the user skips.
    private void updateBrand(boolean forceLoad) {
        int failed = 0;
        // The skip key is ignored on the forced first load. Any failure, including a read error,
        // goes straight to the splash screen.
        if (!forceLoad && consumeKey(64)) {
            failed = 1;
        } else if ((int) System.currentTimeMillis() - lastBrandTime > 2000 || forceLoad) {
            try {
                brandImage = null;
                byte[] brandBytes;
                if ((brandBytes = loadFile("brand" + brandIndex + ".png")) != null) {
                    brandImage = new SpriteSheet(brandBytes);
                }
                if (brandImage == null) { failed = 1; }
                brandIndex++;
                lastBrandTime = (int) System.currentTimeMillis();
            } catch (Exception ex) {
                failed = 1;
            }
        }
        if (failed != 0) { clearBrand(); showSplash(); }
    }

    private static void refreshCamera() {
        // Paints one camera frame synchronously by switching to state 140 (GS_PAINTCAMERASCREEN),
        // forcing serviceRepaints, then restoring. The guard keeps 140 from being saved as the
        // state to restore.
        if (state == 140) { return; }
        int savedState = state;
        setState(140);
        repaintNow();
        setState(savedState);
    }

    private void paintCamera(Graphics graphics) {
        fillBackground(graphics, 0);
        int[] area = CameraController.viewRect;
        int left = area[0];
        int top = area[1];
        int w = area[2];
        int h = area[3];
        // The two outlines lie 1 and 2 px outside the capture area. They are drawn only when the
        // area is at least 2 px smaller than the screen in each direction.
        if (w <= 174 && h <= 206) {
            graphics.setColor(16773632);
            graphics.drawRect(left - 1, top - 1, w + 1, h + 1);
            graphics.setColor(15241984);
            graphics.drawRect(left - 2, top - 2, w + 3, h + 3);
        }
        if (!cursorHidden) {
            int rightX = (176 - cursorSprite.width) - 1;
            int bottomY = (208 - (cursorSprite.height + 1));
            cursorSprite.draw(graphics, softKeysSwapped ? rightX : 1, bottomY);
        }
    }

    private static void paintBrand(Graphics graphics) {
        fillBackground(graphics, 0);
        if (brandImage != null) {
            brandImage.draw(graphics, 176 - brandImage.width >> 1, 208 - brandImage.height >> 1);
        }
        drawSoftKeys(graphics, 8);
    }

    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    public static void setTimer(int seconds) { brandDelay = seconds * 1000; }

    /**
     * Counts down 60 ms per call, one frame of run(), so setTimer(3) expires after 50 calls. It
     * also returns true when no timer was set.
     */
    public static boolean timerExpired() {
        if (brandDelay > 0) {
            brandDelay -= 60;
            if (brandDelay < 0) { brandDelay = 0; }
        }
        if (brandDelay == 0) { return true; }
        return false;
    }

    private static void showSoundMenu() {
        clearKeys();
        showMenu(soundMenu);
    }

    private static void showSplash() {
        runCommand(3, 0);
        clearKeys();
        setState(20);
    }

    /**
     * Any key leaves the splash for the main menu, frees the logo and starts the title above the
     * screen.
     */
    private void updateSplash() {
        if (consumeAnyKey()) {
            releaseLogo();
            showMenu(mainMenu);
            brandOffsetY = -brandSprite.height;
        }
    }

    /**
     * The logo falls with a speed that grows by 4 per frame up to 26. On reaching y 0 it bounces
     * back at half speed, and once the speed is 1 or less it sways sideways. The title slides in
     * from x 176 in 22 px steps until within half its width of the centred x, then closes half the
     * gap without passing it.
     */
    private void paintSplash(Graphics graphics) {
        paintTiles(graphics);
        logoSpeed += 4;
        if (logoSpeed > 26) { logoSpeed = 26; }
        logoY += logoSpeed;
        if (logoY >= 0) {
            logoY = 0;
            logoSpeed /= 2;
            logoSpeed = -logoSpeed;
        }
        int wobble = 0;
        if (logoSpeed <= 1) {
            angle += 8;
            if (angle > 360) { angle -= 360; }
            wobble = CaptureState.scaleBy(CaptureState.toFixed(10), CaptureState.sinDegrees(angle)) >> 8;
        }
        logoSprite.draw(graphics, (176 - logoSprite.width >> 1) + wobble, logoY);
        if (brandSprite != null) {
            int brandX = 176 - brandSprite.width >> 1;
            if (titleX > brandX + (brandSprite.width >> 1)) { titleX -= 22; } else { titleX += brandX - titleX >> 1; }
            if (titleX < brandX) { titleX = brandX; }
            brandSprite.draw(graphics, titleX, 1);
            CaptureState.setClipFull(graphics);
        }
        int fontH = TextRenderer.lineHeights[1];
        if (isDemo()) { TextRenderer.drawText(1, graphics, texts[275], 88, 208 - (fontH << 2), 17); }
        // (frameCount & 4) blinks the prompt 4 frames on and 4 off.
        if ((frameCount & 4) != 0) { TextRenderer.drawText(1, graphics, texts[266], 88, 208 - (fontH + (fontH >> 1)), 17); }
    }

    private void releaseLogo() { logoSprite = null; }

    /**
     * multi.dat layout: an int count, then count display names, then count language file names in
     * the same order. The chosen index also picks the title sprite, so entries must follow the
     * order used by the constructor: en, fr, de, it, es, pt.
     */
    private void chooseLanguage() {
        String multiLang;
        if ((multiLang = getAppProperty("ms-multiLang")) != null) {
            if (multiLang.equals("1")) {
                try {
                    byte[] multiBytes = loadFile("multi.dat");
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(multiBytes));
                    int count = stream.readInt();
                    String[] names = new String[count];
                    langStrings = new String[count];
                    for (int i = 0; i < count; i++) { names[i] = stream.readUTF(); }
                    for (int i = 0; i < count; i++) { langStrings[i] = stream.readUTF(); }
                    langMenu = new TextRecord(null, names, 0, null);
                    clearKeys();
                    showMenu(langMenu);
                } catch (Exception ex) {}
            } else {
                loadLanguageFile(multiLang);
                showSoundMenu();
            }
        } else {
            loadLanguageFile("lang.dat");
            showSoundMenu();
        }
    }

    private void releaseLangStrings() { langStrings = null; }

    /**
     * Unknown file names, such as "lang.dat", leave languageIndex at 0. Texts must load before
     * initHighScores builds the default names and before buildMenus.
     */
    private void loadLanguageFile(String fileName) {
        languageIndex = 0;
        for (int i = 0; i < languageFiles.length; i++) {
            if (fileName.equals(languageFiles[i])) { languageIndex = i; break; }
        }
        showLoading();
        loadTexts("/" + fileName);
        try { handleCommand(1, texts[0]); } catch (Exception ex) {}
        initHighScores();
        loadRecord(0);
        launchCount++;
        buildMenus();
    }

    /**
     * Bits 1 and 4 pick the sprite for one corner, with 1 winning. Bits 2 and 8 pick the other
     * corner, with 2 winning. Bit 16 adds a sprite in the bit-1 corner. softKeysSwapped mirrors the
     * corners, and 18 means 16 | 2.
     */
    public static void drawSoftKeys(Graphics graphics, int flags) {
        int rightX = (176 - uiSprites[0].width) - 1;
        int bottomY = (208 - (uiSprites[0].height + 1));
        if ((flags & 1) != 0) {
            uiSprites[1].draw(graphics, softKeysSwapped ? 1 : rightX, bottomY);
        } else if ((flags & 4) != 0) {
            uiSprites[9].draw(graphics, softKeysSwapped ? 1 : rightX, bottomY);
        }
        if ((flags & 2) != 0) {
            uiSprites[0].draw(graphics, softKeysSwapped ? rightX : 1, bottomY);
        } else if ((flags & 8) != 0) {
            uiSprites[6].draw(graphics, softKeysSwapped ? rightX : 1, bottomY);
        }
        if ((flags & 16) != 0) {
            uiSprites[7].draw(graphics, softKeysSwapped ? 1 : rightX, bottomY);
        }
    }

    /**
     * Switches to state 30 just long enough to paint the loading text before a long step on this
     * thread.
     */
    public static void showLoading() {
        if (state == 30) { repaintNow(); }
        else { int savedState = state; setState(30); repaintNow(); setState(savedState); }
    }

    private static void startTransition() { subState = 1; transitionPos = 2; }
    private static void stopTransition() { subState = 0; }

    /**
     * Opens the panel by half the remaining gap each frame and settles once within 2 px. With a
     * target of 54, starting from 2, it goes 28, 41, 47, 50, 52, then snaps to 54 and enters state
     * 2. Text input and message lines wait for state 2.
     */
    private static void updateTransition() {
        if (subState == 0) { return; }
        switch (subState) {
            case 1:
                transitionPos += (menuTransitionMax - transitionPos) / 2;
                if (transitionPos >= menuTransitionMax - 2) { subState = 2; transitionPos = menuTransitionMax; }
                break;
        }
    }

    private static void paintTransition(Graphics graphics) {
        if (subState == 0) { return; }
        CaptureState.setClipFull(graphics);
        // Keeps the growing panel centred on the same middle line.
        drawPanel(graphics, 4, 102 + (menuTransitionMax >> 1) - (transitionPos >> 1), 168, transitionPos);
    }

    private void buildMenus() {
        String[] onOff = new String[]{texts[88], texts[89]};
        confirmMenu = new TextRecord(texts[24], onOff, 1, null);
        clearMenu = new TextRecord(texts[44], onOff, 1, null);
        int upsellState = 0;
        String[] countItems = new String[]{new StringBuffer().append("").append(CaptureState.rankCount).toString()};
        playerCountMenu = new TextRecord(texts[16], countItems, 1, null);
        restartMenu = new TextRecord(texts[258], onOff, 1, null);
        String upsell;
        // A non-zero ms-upSell adds the upsell entry. A value of 2 without ms-upSellUrl turns it
        // off. A value of 1 with a URL shows a message first; otherwise selecting the entry calls
        // openUpsell directly.
        if ((upsell = getAppProperty("ms-upSell")) != null) { upsellState = Integer.valueOf(upsell); }
        if (upsellState != 0) {
            String upsellUrl = getAppProperty("ms-upSellUrl");
            if (upsellState == 2 && upsellUrl == null) {
                upsellState = 0;
            } else {
                String upsellLabel = texts[278];
                if (upsellUrl != null && upsellState == 1) {
                    new TextRecord(texts[279], onOff, 1, null);
                    upsellMenu = createMessage(texts[276], upsellLabel, null, mainMenu);
                }
            }
        }
        tipMenu = createMessage(texts[66], texts[67], null, null);
        extraMenu = createMessage(texts[79], texts[80], null, charSelectMenu);
        speedMenu = createMessage(texts[74], texts[75], null, charSelectMenu);
        Vector list = new Vector();
        int pos = 0;
        // In demo mode texts[3] is overwritten with texts[275]. menuSelected compares against
        // texts[3], so it still matches the renamed item.
        if (isDemo()) { texts[3] = texts[275]; }
        int[] order;
        if (isDemo()) {
            order = new int[]{3, 6, 4, 7, 8};
        } else {
            order = new int[]{12, 3, 5, 6, 4, 7, 8};
        }
        for (int i = 0; i < order.length; i++) { list.addElement(texts[order[i]]); }
        String loadedName;
        // A loaded demo item goes first and pushes the upsell entry down one place.
        if (isDemo() && demoMode && (loadedName = (String) demoItem(0)) != null) {
            list.insertElementAt(loadedName, 0);
            pos++;
        }
        if (upsellState != 0) { list.insertElementAt(texts[276], pos); }
        String[] mainItems = new String[list.size()];
        for (int i = 0; i < mainItems.length; i++) { mainItems[i] = (String) list.elementAt(i); }
        mainMenu = new TextRecord(texts[2], mainItems, 0, null);
        String[] backItems = new String[]{texts[22], texts[4], texts[6], texts[2]};
        pauseMenu = new TextRecord(texts[10], backItems, 0, null);
        exitMenu = new TextRecord(texts[86], onOff, 1, null);
        soundMenu = new TextRecord(texts[87], onOff, 0, null);
        quitMenu = new TextRecord(texts[21], onOff, 1, null);
        aboutMenu = createMessage(texts[93], texts[104], null, null);
        String[] modeItems = new String[]{texts[13], texts[14], texts[15]};
        modeMenu = new TextRecord(texts[11], modeItems, 1, null);
        String[] gameItems = new String[]{texts[18], texts[43]};
        gameModeMenu = new TextRecord(texts[17], gameItems, 1, null);
        byte[] themeIcons = new byte[]{6, 7, 8};
        String[] themeItems = new String[]{texts[253], texts[254], texts[255]};
        themeMenu = new TextRecord(texts[252], themeItems, 1, themeIcons);
        String[] unusedItems = new String[]{texts[92], texts[93], texts[94]};
        new TextRecord(texts[5], unusedItems, 1, null);
        String[] tableItems = new String[]{texts[13], texts[14]};
        highScoreMenu = new TextRecord(texts[5], tableItems, 1, null);
        String[] helpItems = new String[]{texts[25], texts[27], texts[29], texts[31]};
        helpMenu = new TextRecord(texts[4], helpItems, 1, null);
        Vector colourLabels = new Vector(), colourValues = new Vector();
        colourLabels.addElement(texts[54]); colourValues.addElement(new Integer(-1));
        colourLabels.addElement(texts[55]); colourValues.addElement(new Integer(9));
        colourLabels.addElement(texts[56]); colourValues.addElement(new Integer(10));
        colourLabels.addElement(texts[57]); colourValues.addElement(new Integer(11));
        colourLabels.addElement(texts[58]); colourValues.addElement(new Integer(12));
        colourLabels.addElement(texts[59]); colourValues.addElement(new Integer(13));
        colourLabels.addElement(texts[60]); colourValues.addElement(new Integer(14));
        colourLabels.addElement(texts[61]); colourValues.addElement(new Integer(15));
        int size = colourLabels.size();
        String[] colourItems = new String[size];
        byte[] colourCodes = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            colourItems[i] = (String) colourLabels.elementAt(i);
            colourCodes[i] = ((Integer) colourValues.elementAt(i)).byteValue();
        }
        colourMenu = new TextRecord(texts[53], colourItems, 1, colourCodes);
        String[] noticeItems = new String[]{texts[47], texts[48]};
        loadingMenu = new TextRecord(texts[45], noticeItems, 1, null);
        noticeMenu = new TextRecord(texts[46], noticeItems, 1, null);
        hintMenu = createMessage(texts[242], texts[243], null, null);
        infoMenu = createMessage(texts[252], texts[259], null, null);
        lockedMenu = createMessage(texts[252], texts[260], null, null);
        buildSettingsMenu(true);
    }

    /**
     * The main menu version lists theme, sound and colour; the in-game version lists only sound.
     */
    private static void buildSettingsMenu(boolean withTheme) {
        String[] items;
        int index;
        int textIndex;
        if (withTheme) {
            String themeLabel = "";
            switch (CaptureState.tier) {
                case 0: themeLabel = texts[253]; break;
                case 1: themeLabel = texts[254]; break;
                case 2: themeLabel = texts[255]; break;
            }
            items = new String[3];
            items[0] = themeLabel;
            items[1] = texts[soundEnabled ? 62 : 63];
            index = 2;
            textIndex = 53;
        } else {
            items = new String[1];
            index = 0;
            textIndex = soundEnabled ? 62 : 63;
        }
        items[index] = texts[textIndex];
        settingsMenu = new TextRecord(texts[6], items, 1, null);
    }

    /**
     * The single entry into menu state (60). Menus of non-zero type that have no back link get the
     * previous menu as back. The message screens listed below are one-way: back is cleared so only
     * confirm leaves them, and some also lose next.
     */
    public static void showMenu(TextRecord menu) {
        stopTransition();
        if (menu == null) { return; }
        if (menu.size != 0 && menu.back == null) { menu.back = currentMenu; }
        currentMenu = menu;
        if (currentMenu == nameInputMenu || currentMenu == nameEntryMenu || currentMenu == unusedMenu || currentMenu == tipMenu || currentMenu == minigameTipMenu || currentMenu == speedMenu || currentMenu == extraMenu || currentMenu == hintMenu || currentMenu == infoMenu || currentMenu == turnMenu || currentMenu == messageMenu || currentMenu == promptMenu || currentMenu == pendingMenu || currentMenu == namePromptMenu || currentMenu == bonusMenu || currentMenu == scoreMenu || currentMenu == roundMenu) {
            if (currentMenu == nameInputMenu) { startInput(null, nameLength); currentMenu.next = null; }
            if (currentMenu == tipMenu || currentMenu == minigameTipMenu || currentMenu == turnMenu || currentMenu == messageMenu || currentMenu == promptMenu) { currentMenu.next = null; }
            currentMenu.back = null;
        }
        lineHeight = TextRenderer.lineHeights[1];
        if (menu.size == 2) {
            currentMenu.selected = 0;
            startTransition();
            // Message menus show up to 4 lines and lists up to 3 items. menuTransitionMax is the
            // panel height: lines of lineHeight + 2 minus the final gap, so 4 lines at height 12
            // give 54.
            menuMaxVisible = Math.min(currentMenu.size(), 4);
            menuTransitionMax = menuMaxVisible * (TextRenderer.lineHeights[1] + 2) - 2;
        } else {
            menuMaxVisible = Math.min(currentMenu.size(), 3);
            menuTransitionMax = menuMaxVisible * (lineHeight + 2) - 2;
        }
        updateVisibleRange();
        if (texts != null && currentMenu == modeMenu || currentMenu.size == 2) { currentMenu.selected = 0; }
        if (currentMenu == pauseMenu) {
            currentMenu.selected = 0;
            updateVisibleRange();
        }
        // On/off menus list texts[88] first, so this makes the second item the default.
        if (texts != null && currentMenu.values[0] == texts[88]) { currentMenu.selected = 1; }
        if (currentMenu.bytes != null) { highlightX = -(iconSprites[0].width << 1); }
        setState(60);
    }

    public static void drawIcon(Graphics graphics, int index, int x, int y) {
        if (index != -1) {
            iconSprites[index].draw(graphics, x, y);
            CaptureState.setClipFull(graphics);
        }
    }

    /**
     * The weights passed to blendColor run from 1 up to 100. level starts at 256, grows by 51200
     * / count, is capped at 25600 and is then shifted right by 8. With count 44 the step is 1163,
     * so entry 21 gets 96 and every entry from 22 on gets 100.
     */
    private static int[] buildBands(int count, int colourA, int colourB) {
        int step = 51200 / count;
        int level = 256;
        int[] bands = new int[count];
        for (int i = 0; i < count; i++) {
            bands[i] = CaptureState.blendColor(colourA, colourB, level >> 8);
            if ((level += step) > 25600) { level = 25600; }
        }
        return bands;
    }

    private void buildThemeBands() {
        switch (CaptureState.tier) {
            case 0: lightBand = buildBands(bandCount, 9300102, 7784304); darkBand = buildBands(bandCount, 6411352, 5552460); break;
            case 1: lightBand = buildBands(bandCount, 6936059, 10076141); darkBand = buildBands(bandCount, 5558009, 9810663); break;
            case 2: lightBand = buildBands(bandCount, 15884103, 13389626); darkBand = buildBands(bandCount, 13975078, 11022108); break;
        }
    }

    private void releaseTiles() { lightBand = null; darkBand = null; tileX = null; tileX = null; }

    /**
     * An 8 × 8 grid of 44 px tiles spans 352 px. That still covers the 176 × 208 screen when
     * paintTiles shifts it up and left by as much as 88 px.
     */
    private void buildTiles() {
        tileX = new short[tileColumns * tileRows];
        tileY = new short[tileX.length];
        buildThemeBands();
        for (int row = 0; row < tileRows; row++) {
            for (int col = 0; col < tileColumns; col++) {
                int index = row * tileColumns + col;
                tileX[index] = (short) (col * tileSize);
                tileY[index] = (short) (row * tileSize);
            }
        }
    }

    // Scrolling checkerboard background shaded by the current theme bands.
    public final void paintTiles(Graphics graphics) {
        CaptureState.setClipFull(graphics);
        // bandOffset climbs to 88 and then drops back by one tile, so after the first pass it
        // cycles through 45 to 88. A one-tile diagonal jump lands each tile on one of the same
        // colour, so the checkerboard does not flicker.
        if (++bandOffset > tileSize * 2) { bandOffset -= tileSize; }
        int rowFlip = 0;
        for (int row = 0; row < tileRows; row++) {
            rowFlip = rowFlip == 0 ? 1 : 0;
            for (int col = 0; col < tileColumns; col++) {
                int index = row * tileColumns + col;
                int band;
                if (tileY[index] - bandOffset > 0) {
                    // 208 / bandCount is integer division, 4 for 44 bands, so the shade steps
                    // every 4 px down the screen. bandCount must stay at or below 208 or this
                    // divides by zero.
                    band = (tileY[index] - bandOffset) / (208 / bandCount);
                } else {
                    band = 0;
                }
                if (band >= bandCount) { band = bandCount - 1; }
                int colour;
                // index % 2 equals the column's parity only because tileColumns is even. Together
                // with rowFlip toggling on each row, this gives the checkerboard.
                if (index % 2 == 0) {
                    if (rowFlip == 0) { colour = darkBand[band]; }
                    else { colour = lightBand[band]; }
                } else if (rowFlip != 0) { colour = darkBand[band]; }
                else { colour = lightBand[band]; }
                graphics.setColor(colour);
                graphics.fillRect(tileX[index] - bandOffset, tileY[index] - bandOffset, tileSize, tileSize);
            }
        }
    }

    private void paintMenu(Graphics graphics) {
        paintTiles(graphics);
        if (brandSprite != null && currentMenu != soundMenu) {
            brandSprite.draw(graphics, 176 - brandSprite.width >> 1, 1 + brandOffsetY);
        }
        paintTransition(graphics);
        CaptureState.setClipFull(graphics);
        if (currentMenu == charSelectMenu && !isDemo()) {
            graphics.setColor(16777215);
            TextRenderer.drawText(1, graphics, new StringBuffer().append(texts[250]).append(" ").append(CaptureState.playerSkill + 1).append("/").append(20).toString(), 88, 208 - TextRenderer.lineHeights[1], 17);
        }
        if (currentMenu.title != null) {
            graphics.setColor(16777215);
            TextRenderer.drawText(0, graphics, currentMenu.title, 88, 70, 17);
        }
        int itemY = 102;
        int itemStep = lineHeight + 2;
        if (currentMenu.size == 2 && subState == 1) { return; }
        for (int i = menuVisibleStart; i < menuVisibleEnd; i++) {
            if (currentMenu.size != 2 && i == currentMenu.selected) {
                // After a move the selection panel grows 2 px per frame from 2, snapping to 14
                // once it reaches 12.
                if (selectionHeight < 14) {
                    selectionHeight += 2;
                    if (selectionHeight >= 12) { selectionHeight = 14; }
                }
                drawPanel(graphics, 4, itemY + (itemStep >> 1) - (selectionHeight >> 1) - 1, 168, selectionHeight);
                graphics.setColor(7423815);
                TextRenderer.drawText(1, graphics, currentMenu.values[i], 88, itemY, 17);
                if (currentMenu.bytes != null) {
                    int arrowX = 88 - (TextRenderer.textWidth(1, currentMenu.values[i].toUpperCase()) >> 1) - iconSprites[0].width;
                    // This step is always positive, so highlightX only approaches arrowX from the
                    // left. That is why showMenu and a move reset it to a negative value.
                    highlightX += Math.abs(arrowX - highlightX) >> 1;
                    drawIcon(graphics, currentMenu.bytes[i], highlightX, itemY - 1);
                }
            } else if (currentMenu.size == 2) {
                graphics.setColor(11549721);
                TextRenderer.drawText(2, graphics, currentMenu.values[i], 88, itemY, 17);
            } else {
                graphics.setColor(7423815);
                TextRenderer.drawText(1, graphics, currentMenu.values[i], 88, itemY, 17);
            }
            itemY += itemStep;
        }
        int visibleCount = currentMenu.size();
        // Matches the scroll limit in updateMenu. Arrows hide at the ends of a message but always
        // show for lists.
        if (currentMenu.size == 2) { visibleCount -= 3; }
        int arrowShift = 0;
        if ((frameCount & 8) > 0) { arrowShift = 2; }
        if (currentMenu.selected > 0 || currentMenu.size != 2) {
            uiSprites[3].draw(graphics, 176 - uiSprites[3].width >> 1, 98 - (uiSprites[3].height + arrowShift));
        }
        if (currentMenu.selected < visibleCount - 1 || currentMenu.size != 2) {
            uiSprites[2].draw(graphics, 176 - uiSprites[2].width >> 1, 103 + menuTransitionMax + arrowShift);
        }
        // Bit 4 on the category screen, otherwise bit 1 when there is a way back. Bit 2 is added
        // for lists and for messages with a next menu; the about screen shows bit 2 only.
        int buttons = 0;
        if (currentMenu == charSelectMenu) { buttons = 4; }
        else if (currentMenu.back != null || currentMenu == pauseMenu) { buttons = 1; }
        if (currentMenu.next != null || currentMenu.size != 2) { buttons |= 2; }
        if (currentMenu == aboutMenu) { buttons = 2; }
        drawSoftKeys(graphics, buttons);
    }

    /**
     * Picks tip 0 to 2. tipPending true means not yet seen and is cleared on showing, so each tip
     * appears once, titled texts[68 + i] with body texts[71 + i]. A seen tip continues play
     * directly.
     */
    public final void showTip() {
        gameView.gameKind = randomInt(3);
        if (CaptureState.tipPending[gameView.gameKind]) {
            CaptureState.tipPending[gameView.gameKind] = false;
            minigameTipMenu = createMessage(texts[68 + gameView.gameKind], texts[71 + gameView.gameKind], null, null);
            showMenu(minigameTipMenu);
        } else { gameView.enterMinigame(); }
    }

    private void updateMenu() {
        int moved = 0;
        // Starts at minus the title height and closes half the remaining distance, rounded up,
        // each frame, so it reaches 0 without passing it.
        if (brandOffsetY != 0) {
            brandOffsetY += Math.abs(brandOffsetY) + 1 >> 1;
            if (brandOffsetY > 0) { brandOffsetY = 0; }
        }
        updateTransition();
        if (currentMenu != nameInputMenu && currentMenu != turnMenu && currentMenu != messageMenu && currentMenu != promptMenu) {
            int direction = -1;
            if (consumeKey(1)) {
                if (--currentMenu.selected < 0) {
                    if (currentMenu.size == 2) { currentMenu.selected = 0; }
                    else { currentMenu.selected = currentMenu.size() - 1; moved = 1; }
                } else { moved = 1; }
                direction = 1;
            } else if (consumeKey(2)) {
                int count = currentMenu.size();
                if (currentMenu.size == 2) {
                    // Messages scroll down only while more than 4 lines lie below the top one. The
                    // selection stops at size - 4, so 10 lines stop at 6 and the last screen shows
                    // lines 6 to 9.
                    if (currentMenu.selected < currentMenu.values.length - 4) {
                        count -= 3;
                        if (++currentMenu.selected >= count) { currentMenu.selected = count - 1; }
                        else { moved = 1; }
                    }
                } else {
                    if (++currentMenu.selected >= count) { currentMenu.selected = 0; }
                    moved = 1;
                    direction = 0;
                }
            } else if (consumeKey(16) || consumeKey(64)) {
                if (currentMenu == aboutMenu) { showMenu(currentMenu.back); return; }
                if (currentMenu == tipMenu) { showTip(); return; }
                if (currentMenu == minigameTipMenu) { gameView.enterMinigame(); return; }
                if (currentMenu == speedMenu || currentMenu == extraMenu) { showCategories(true); return; }
                if (currentMenu == hintMenu) { gameView.advanceRound(); return; }
                if (currentMenu == infoMenu) { showMenu(mainMenu); return; }
                if (currentMenu == lockedMenu) { showMenu(themeMenu); return; }
                if (currentMenu == namePromptMenu) { CaptureState.playerSkill--; showCategories(false); return; }
                if (currentMenu == joinMenu) { promptFirstName(); return; }
                if (currentMenu.next != null) { currentMenu.next.selected = 0; showMenu(currentMenu.next); return; }
                menuSelected(currentMenu, currentMenu.selected);
            } else if (consumeKey(128)) {
                if (currentMenu == aboutMenu) { return; }
                if (currentMenu == playerCountMenu) { showMenu(modeMenu); updateVisibleRange(); return; }
                if (currentMenu == joinMenu) {
                    if (CaptureState.rankIndex == 0) { showMenu(playerCountMenu); }
                    return;
                }
                // A back link titled texts[10] goes to the current pauseMenu, because
                // showCategories replaces that object.
                if (currentMenu.back != null) {
                    currentMenu.selected = 0;
                    if (currentMenu.back.title == texts[10]) { showMenu(pauseMenu); }
                    else { showMenu(currentMenu.back); }
                } else if (currentMenu == pauseMenu) { setState(120); gameView.resumePlay(); return; }
            }
            if (moved != 0) {
                updateVisibleRange();
                selectionHeight = 2;
                if (currentMenu.bytes != null) { highlightX = -(iconSprites[0].width << 1); }
                if (currentMenu == playerCountMenu) {
                    // On the player count screen, up (direction 1) raises the count and down
                    // lowers it, wrapping within 2 to 8.
                    if (direction == 1 && ++CaptureState.rankCount > 8) { CaptureState.rankCount = 2; }
                    if (direction == 0 && --CaptureState.rankCount < 2) { CaptureState.rankCount = 8; }
                    currentMenu.values[0] = new StringBuffer().append("").append(CaptureState.rankCount).toString();
                }
            }
        }
    }

    /**
     * Lists keep the selection near the middle of the window, pulled back at the ends. With 7
     * items, 3 visible and item 6 selected, items 4 to 6 show. Messages scroll so the window
     * starts at the selected line.
     */
    private static void updateVisibleRange() {
        if (currentMenu.size == 2) {
            menuVisibleStart = currentMenu.selected;
            menuVisibleEnd = Math.min(menuVisibleStart + 4, currentMenu.size());
        } else {
            menuVisibleStart = Math.max(0, currentMenu.selected - (menuMaxVisible >> 1));
            menuVisibleEnd = menuVisibleStart + menuMaxVisible;
            if (menuVisibleEnd >= currentMenu.size()) {
                menuVisibleEnd = currentMenu.size();
                menuVisibleStart = Math.max(0, menuVisibleEnd - menuMaxVisible);
            }
        }
    }

    /**
     * Modes 1 and 2 first check their save slot and offer to resume. The locked notice shows once
     * per session while launchCount is below 2.
     */
    private void startSelectedMode() {
        CaptureState.specialLevel = 18;
        prevTheme = CaptureState.tier;
        switch (menuMode) {
            case 1:
                CaptureState.levelLocked = false;
                loadRecord(1);
                if (CaptureState.levelLocked) { showMenu(confirmMenu); return; }
                CaptureState.pendingAction = -1;
                if (lockedNoticePending[0] && launchCount < 2) { lockedNoticePending[0] = false; showMenu(lockedMenu); return; }
                startCategorySelect();
                return;
            case 2:
                CaptureState.levelLocked = false;
                loadRecord(2);
                if (CaptureState.levelLocked) { showMenu(confirmMenu); return; }
                CaptureState.pendingAction = -1;
                if (lockedNoticePending[1] && launchCount < 2) { lockedNoticePending[1] = false; showMenu(lockedMenu); return; }
                startCategorySelect();
                return;
            case 3:
                CaptureState.levelLocked = false;
                CaptureState.pendingAction = -1;
                showMenu(playerCountMenu);
                break;
        }
    }

    private void menuSelected(TextRecord menu, int index) {
        // Labels are matched by reference (==), not equals(). Every menu item, and every label set
        // through set, must be the very String object held in texts. A rebuilt string
        // with the same characters selects nothing.
        String label = menu.values[index];
        if (menu == mainMenu) {
            if (label == texts[3]) {
                if (isDemo()) { showDemoScreen(2); }
                else {
                    showMenu(modeMenu);
                    CaptureState.playerSkill = 0;
                    CaptureState.levelScores[0] = 0;
                    CaptureState.levelScores[1] = 0;
                    CaptureState.levelScores[2] = 0;
                }
            } else if (label == texts[12]) {
                CaptureState.levelLocked = true;
                changeState(0);
                menuMode = 0;
                CaptureState.specialLevel = 12;
                gameView.startWord();
                CaptureState.playerSkill = 0;
                CaptureState.levelScores[0] = 0;
                CaptureState.levelScores[1] = 0;
                CaptureState.levelScores[2] = 0;
            } else if (label == texts[4]) {
                showMenu(helpMenu);
                helpMenu.back = mainMenu;
            } else if (label == texts[5]) {
                showMenu(highScoreMenu);
            } else if (label == texts[6]) {
                buildSettingsMenu(true);
                showMenu(settingsMenu);
            } else if (label == texts[7]) {
                String version;
                if ((version = getAppProperty("MIDlet-Version")) == null) { version = "?"; }
                showMenu(createMessage(texts[83], formatText(84, new String[]{texts[1], version}), menu, null));
            } else if (label == texts[8]) {
                showMenu(exitMenu);
            }
            // This check and the demo check below sit outside the chain above, so they run for any
            // main menu item.
            if (label == texts[276]) {
                if (upsellMenu != null) { showMenu(upsellMenu); }
                else { openUpsell(); }
            }
            if (isDemo() && demoMode && label == (String) demoItem(0)) { runDemoAction(0); }
        } else if (currentMenu == helpMenu) {
            if (label == texts[25]) {
                showMenu(createMessage(texts[25], formatText(26, new String[]{texts[90], texts[91]}), currentMenu, null));
            } else if (label == texts[27]) {
                showMenu(createMessage(texts[27], texts[28], currentMenu, null));
            } else if (label == texts[29]) {
                showMenu(createMessage(texts[29], formatText(30, new String[]{texts[71], texts[72], texts[73]}), currentMenu, null));
            } else if (label == texts[31]) {
                showMenu(createMessage(texts[31], texts[32], currentMenu, null));
            }
        } else if (menu == scoreMenu) {
            showTurnPrompt();
        } else if (currentMenu == playerCountMenu) {
            CaptureState.resetRanking();
            setupNextPlayer();
        } else if (menu == confirmMenu) {
            if (label == texts[88]) {
                buildThemeBands();
                CaptureState.skipIntro = true;
                namePromptMenu = createMessage(texts[252], texts[256], null, null);
                showMenu(namePromptMenu);
            } else if (label == texts[89]) {
                CaptureState.levelScores[0] = 0;
                CaptureState.levelScores[1] = 0;
                CaptureState.levelScores[2] = 0;
                CaptureState.tier = prevTheme;
                CaptureState.pendingAction = -1;
                if (CaptureState.playMode != 3) { CaptureState.skipIntro = false; startCategorySelect(); }
                else { CaptureState.rankCount = 2; showMenu(playerCountMenu); }
            }
        } else if (menu == restartMenu) {
            if (label == texts[88]) { showCategories(true); return; }
            if (label == texts[89]) { setState(120); gameView.resumePlay(); }
        } else if (menu == clearMenu) {
            if (label == texts[88]) {
                showMenu(noticeMenu);
                secondCapture = true;
            } else if (label == texts[89]) {
                CaptureState.overlayImage = null;
                finishCapture();
            }
        } else if (menu == loadingMenu || menu == noticeMenu) {
            if (label == texts[47]) {
                setState(150);
                return;
            } else if (label == texts[48]) {
                if (imageFiles == null) {
                    imageFiles = listImages();
                    if (imageFiles == null) {
                        resumeInput();
                        showMenu(createMessage(texts[48], texts[272], null, null));
                        return;
                    }
                }
                if (imageFiles.length == 0 || imageFiles == null) {
                    imageFiles = null;
                    resumeInput();
                    setState(60);
                    CaptureState.lastSnapshot = null;
                    noImagesMenu = createMessage(texts[273], getText(274), null, null);
                    showMenu(noImagesMenu);
                } else {
                    // Only every second entry, starting at index 1, is listed; an odd trailing
                    // entry is dropped.
                    String[] imageNames = new String[imageFiles.length / 2];
                    for (int i = 0; i < imageNames.length; i++) { imageNames[i] = imageFiles[i * 2 + 1]; }
                    imageMenu = new TextRecord(texts[48], imageNames, 1, null);
                    resumeInput();
                    setState(60);
                    showMenu(imageMenu);
                }
            }
        } else if (menu == imageMenu) {
            byte[] imageBytes = loadImageBytes();
            int failed = 0;
            if (imageBytes != null) {
                if (secondCapture) { CaptureState.overlayImage = new SpriteSheet(imageBytes, 176, 208); }
                else { CaptureState.bigheadPhoto = new SpriteSheet(imageBytes, 176, 208); }
            } else {
                if (secondCapture) { CaptureState.overlayImage = null; }
                else { CaptureState.bigheadPhoto = null; }
                failed = 1;
            }
            resumeInput();
            if (failed != 0) { showMenu(createMessage(texts[48], texts[272], null, null)); }
            else if (secondCapture) { finishCapture(); }
            else { changeState(100); }
        } else if (menu == modeMenu) {
            CaptureState.shuffleTables(20);
            if (label == texts[13]) { menuMode = 1; }
            else if (label == texts[14]) { menuMode = 2; }
            else if (label == texts[15]) { menuMode = 3; }
            showMenu(gameModeMenu);
        } else if (currentMenu == roundMenu) {
            changeState(menuMode);
            gameView.startLevel(0, 0, 0);
        } else if (menu == gameModeMenu) {
            if (label == texts[18]) { startSelectedMode(); }
            else if (label == texts[43]) {
                CaptureState.specialLevel = 19;
                secondCapture = false;
                CaptureState.snapshot = null;
                CaptureState.lastSnapshot = null;
                CaptureState.bigheadPhoto = null;
                showMenu(loadingMenu);
            }
        } else if (menu == charSelectMenu) {
            if (CaptureState.playerSkill == 0) { CaptureState.initRecords(); CaptureState.clearUsedWords(); }
            if (isDemo()) { menuMode = 2; }
            String[] charNames = null;
            // showCategories filled offsetValues and columnValues for the three items, in menu
            // order.
            int offset = offsetValues[menu.selected];
            lastSlotIndex = menu.selected;
            switch (columnValues[menu.selected]) {
                case 0: charNames = CaptureState.loadWords(133 + offset); break;
                case 1: charNames = CaptureState.loadWords(153 + offset); break;
                case 2: charNames = CaptureState.loadWords(173 + offset); break;
                case 3: charNames = CaptureState.loadWords(193 + offset); break;
                case 4: charNames = CaptureState.loadWords(213 + offset); break;
                case 5: charNames = CaptureState.loadWords(232 + offset); break;
            }
            int column = columnValues[menu.selected];
            int row = offset;
            int pick;
            // Draw until an entry not used before in this category comes up.
            for (pick = randomInt(charNames.length); CaptureState.hasRecord(column, row, pick); pick = randomInt(charNames.length)) {}
            // Marking the pick keeps it from being drawn again. If every entry of a list is
            // already marked, the loop above never ends.
            CaptureState.storeRecord(column, row, pick);
            CaptureState.playerSkill++;
            changeState(menuMode);
            gameView.startLevel(columnValues[menu.selected], offsetValues[menu.selected], pick);
            if (isDemo()) { gameView.screenState = -1; }
        } else if (menu == pauseMenu) {
            if (label == texts[257]) { showMenu(restartMenu); }
            else if (label == texts[22]) { setState(120); gameView.resumePlay(); }
            else if (label == texts[4]) { showMenu(helpMenu); helpMenu.back = pauseMenu; }
            else if (label == texts[6]) { buildSettingsMenu(false); showMenu(settingsMenu); }
            else if (label == texts[2]) { showMenu(quitMenu); }
        } else if (menu == quitMenu) {
            if (label == texts[88]) {
                if (CaptureState.skipIntro) { CaptureState.playerSkill++; }
                endGame();
                showMenu(mainMenu);
                CaptureState.playerSkill = 0;
                CaptureState.levelScores[0] = 0;
                CaptureState.levelScores[1] = 0;
                CaptureState.levelScores[2] = 0;
                setState(100);
                gameView = null;
            } else if (label == texts[89]) { showMenu(pauseMenu); }
        } else if (menu == settingsMenu) {
            // Each label swaps for its counterpart, and themes cycle 0, 1, 2, then back to 0.
            if (label == texts[62]) { soundEnabled = false; menu.set(texts[63]); runAction(1); }
            else if (label == texts[63]) { soundEnabled = true; menu.set(texts[62]); runAction(2); }
            else if (label == texts[64]) { vibrationEnabled = false; menu.set(texts[65]); }
            else if (label == texts[65]) { vibrationEnabled = true; menu.set(texts[64]); }
            else if (label == texts[253]) { CaptureState.tier = 1; prevTheme = CaptureState.tier; menu.set(texts[254]); buildThemeBands(); }
            else if (label == texts[254]) { CaptureState.tier = 2; prevTheme = CaptureState.tier; menu.set(texts[255]); buildThemeBands(); }
            else if (label == texts[255]) { CaptureState.tier = 0; prevTheme = CaptureState.tier; menu.set(texts[253]); buildThemeBands(); }
            else if (label == texts[53]) { showMenu(colourMenu); }
        } else if (currentMenu == colourMenu) {
            // The first entry means no colour (-1); the rest map to 0 to 6. In colourCodes, -1
            // draws no icon and 9 to 15 are icon indices.
            if (currentMenu.selected == 0) { CaptureState.forcedLevel = -1; }
            else { CaptureState.forcedLevel = 1;
                if (label == texts[55]) { CaptureState.forcedLevel = 0; }
                else if (label == texts[56]) { CaptureState.forcedLevel = 1; }
                else if (label == texts[57]) { CaptureState.forcedLevel = 2; }
                else if (label == texts[58]) { CaptureState.forcedLevel = 3; }
                else if (label == texts[59]) { CaptureState.forcedLevel = 4; }
                else if (label == texts[60]) { CaptureState.forcedLevel = 5; }
                else if (label == texts[61]) { CaptureState.forcedLevel = 6; }
            }
            showMenu(settingsMenu);
        } else if (menu == themeMenu) {
            CaptureState.tier = themeMenu.selected;
            buildThemeBands();
            if (currentMenu.back == settingsMenu) { showMenu(settingsMenu); }
            else { startCategorySelect(); }
        } else if (menu == highScoreMenu) {
            String scoreText = formatHighScores(menu.selected);
            showMenu(createMessage(texts[92], scoreText, menu, null));
        } else if (menu == exitMenu) {
            if (label == texts[88]) { quit(); }
            else if (label == texts[89]) { showMenu(mainMenu); }
        } else if (menu == soundMenu) {
            if (label == texts[88]) { soundEnabled = true; buildSettingsMenu(true); startBrand(); }
            else if (label == texts[89]) { soundEnabled = false; buildSettingsMenu(true); startBrand(); }
        } else if (menu == langMenu) {
            // The list index selects both the language file and the title sprite.
            loadLanguageFile(langStrings[langMenu.selected]);
            releaseLangStrings();
            showSoundMenu();
            loadTitleSprite(langMenu.selected);
        }
        if (isDemo() && menu == (TextRecord) demoItem(1)) { runDemoAction(1); }
    }

    private static void loadTitleSprite(int langIndex) {
        getAppProperty("ms-multiLang");
        switch (langIndex) {
            case 0: brandSprite = new SpriteSheet(loadResource(65689)); break;
            case 1: brandSprite = new SpriteSheet(loadResource(65692)); break;
            case 2: brandSprite = new SpriteSheet(loadResource(65690)); break;
            case 3: brandSprite = new SpriteSheet(loadResource(65693)); break;
            case 4: brandSprite = new SpriteSheet(loadResource(65691)); break;
            case 5: brandSprite = new SpriteSheet(loadResource(65694)); break;
        }
    }

    private static void startCategorySelect() {
        CaptureState.specialLevel = 18;
        showCategories(false);
        CaptureState.playerSkill = 0;
    }

    public final void finishCapture() {
        CaptureState.specialLevel = 19;
        switch (menuMode) {
            case 1: showCategories(false); CaptureState.playerSkill = 0; break;
            case 2: showCategories(false); CaptureState.playerSkill = 0; break;
            case 3: CaptureState.levelLocked = false; showMenu(playerCountMenu); break;
        }
    }

    /**
     * After the last player the number wraps to 1.
     */
    public static void showTurnPrompt() {
        int nextNum = CaptureState.rankIndex + 1;
        if (CaptureState.rankIndex == CaptureState.rankCount) { nextNum = 1; }
        turnMenu = createMessage(formatText(99, new String[]{new StringBuffer().append("").append(nextNum).toString()}), "\n\n", null, null);
        startInput(" ", nameLength);
        showMenu(turnMenu);
    }

    /**
     * A finish in phase 4, 7 or 9 counts the round. After 20 rounds, a phase 4 finish makes the
     * save non-resumable. Modes 1 and 2 save to their own slots.
     */
    public final void endGame() {
        if (CaptureState.playerSkill >= 20 && gameView != null && gameView.screenState == 4) { CaptureState.levelLocked = false; }
        if (gameView != null && (gameView.screenState == 4 || gameView.screenState == 7 || gameView.screenState == 9)) { CaptureState.playerSkill++; }
        switch (CaptureState.playMode) {
            case 1: { saveRecord(1); break; }
            case 2: { saveRecord(2); break; }
        }
    }

    /**
     * Hands the URL to handleCommand(0) and quits. Without a URL nothing happens.
     */
    private static void openUpsell() {
        String upsellUrl;
        if ((upsellUrl = getAppProperty("ms-upSellUrl")) != null) {
            try { handleCommand(0, upsellUrl); } catch (Exception ex) {}
            quit();
        }
    }

    private static String formatHighScores(int index) {
        String text = "";
        for (int i = 0; i < 10; i++) { text = new StringBuffer().append(text).append(i + 1).append(". ").append(highScoreNames[index][i]).append(" ").append(highScores[index][i]).append("\n").toString(); }
        return text;
    }

    /**
     * Picks three distinct categories that also differ from the three shown last time.
     * columnValues starts as all 0, so category 0 is excluded on the first call. The retry loops
     * need at least six categories or they never end. Demo mode fixes categories 0, 1 and 2 with
     * offsets 7, 4 and 8.
     */
    public static void showCategories(boolean withRandom) {
        int[] picked = new int[3];
        int first;
        for (first = randomInt(CaptureState.hintSizes.length); first == columnValues[0] || first == columnValues[1] || first == columnValues[2]; first = randomInt(CaptureState.hintSizes.length)) {}
        picked[0] = first;
        int second;
        for (second = randomInt(CaptureState.hintSizes.length); second == columnValues[0] || second == columnValues[1] || second == columnValues[2] || second == picked[0]; second = randomInt(CaptureState.hintSizes.length)) {}
        picked[1] = second;
        int third;
        for (third = randomInt(CaptureState.hintSizes.length); third == columnValues[0] || third == columnValues[1] || third == columnValues[2] || third == picked[0] || third == picked[1]; third = randomInt(CaptureState.hintSizes.length)) {}
        picked[2] = third;
        if (isDemo()) {
            columnValues[0] = 0;
            columnValues[1] = 1;
            columnValues[2] = 2;
        } else {
            columnValues[0] = picked[0];
            columnValues[1] = picked[1];
            columnValues[2] = picked[2];
        }
        // Category names are texts 117 onward, in category order.
        String[] names = new String[3];
        names[0] = getText(117 + columnValues[0]); names[1] = getText(117 + columnValues[1]); names[2] = getText(117 + columnValues[2]);
        byte[] codes = new byte[3];
        codes[0] = (byte) columnValues[0]; codes[1] = (byte) columnValues[1]; codes[2] = (byte) columnValues[2];
        if (isDemo()) {
            offsetValues[0] = 7;
            offsetValues[1] = 4;
            offsetValues[2] = 8;
        } else {
            offsetValues[0] = CaptureState.shuffleTables[columnValues[0]][CaptureState.shuffledBytes[columnValues[0]]];
            offsetValues[1] = CaptureState.shuffleTables[columnValues[1]][CaptureState.shuffledBytes[columnValues[1]]];
            offsetValues[2] = CaptureState.shuffleTables[columnValues[2]][CaptureState.shuffledBytes[columnValues[2]]];
            if (++CaptureState.shuffledBytes[columnValues[0]] > CaptureState.shuffleTables[columnValues[0]].length - 1) { CaptureState.shuffledBytes[columnValues[0]] = 0; }
            if (++CaptureState.shuffledBytes[columnValues[1]] > CaptureState.shuffleTables[columnValues[1]].length - 1) { CaptureState.shuffledBytes[columnValues[1]] = 0; }
            if (++CaptureState.shuffledBytes[columnValues[2]] > CaptureState.shuffleTables[columnValues[2]].length - 1) { CaptureState.shuffledBytes[columnValues[2]] = 0; }
        }
        // withRandom gives type 0, otherwise type 1. Type 0 menus get no automatic back link in
        // showMenu.
        charSelectMenu = new TextRecord(texts[20], names, withRandom ? 0 : 1, codes);
        showMenu(charSelectMenu);
        String[] backLabels = new String[]{texts[4], texts[6], texts[2]};
        // The selector and a fresh pause menu, which has no continue item, point back at each
        // other, so the back key switches between them. These links are set after showMenu and
        // replace whatever it assigned.
        charSelectMenu.back = null;
        pauseMenu = new TextRecord(texts[10], backLabels, 0, null);
        pauseMenu.back = charSelectMenu;
        charSelectMenu.back = pauseMenu;
        if (currentMenu.bytes != null) { highlightX = -(iconSprites[0].width << 1); }
    }

    /**
     * Message menus are type 2. Each line of items, wrapped to wrapWidth in font 2, becomes one
     * entry.
     */
    public static TextRecord createMessage(String title, String items, TextRecord back, TextRecord next) {
        TextRecord menu = new TextRecord(title, wrapText(items, wrapWidth, 2), 2, null);
        menu.back = back;
        menu.next = next;
        return menu;
    }

    public final void commandAction(Command command, Displayable displayable) {}

    /**
     * Built only once. Defaults run 20000, 18000 … 2000, named texts[95] followed by the rank.
     * This must run before loadRecord(0) for stored scores to be kept.
     */
    private static void initHighScores() {
        if (highScores == null) {
            highScores = new int[3][10];
            highScoreNames = new String[3][10];
            for (int i = 0; i < 10; i++) {
                highScores[0][i] = (10 - i) * 2000;
                highScoreNames[0][i] = new StringBuffer().append(texts[95]).append(" ").append(i + 1).toString();
                highScores[1][i] = (10 - i) * 2000;
                highScoreNames[1][i] = new StringBuffer().append(texts[95]).append(" ").append(i + 1).toString();
                highScores[2][i] = (10 - i) * 2000;
                highScoreNames[2][i] = new StringBuffer().append(texts[95]).append(" ").append(i + 1).toString();
            }
        }
    }

    /**
     * The score must beat the tenth entry strictly; an equal score does not qualify.
     */
    public static boolean isHighScore(int table, int score) {
        if (score > highScores[table][9]) { return true; }
        return false;
    }

    private void insertHighScore(int table, int score, String name) {
        int slot = findScoreSlot(table, score);
        // Shifts the lower entries down one place; the old tenth entry is dropped. The table is
        // then stored in slot 0.
        for (int i = 9; i > slot; i--) {
            highScores[table][i] = highScores[table][i - 1];
            highScoreNames[table][i] = highScoreNames[table][i - 1];
        }
        highScores[table][slot] = score;
        highScoreNames[table][slot] = name;
        saveRecord(0);
    }

    /**
     * Tables are sorted highest first. The result is the index where score goes below every entry
     * it does not beat, so a tie keeps the older name above. With the default table (20000 down to
     * 2000), 5000 returns 8. A score at or below the tenth entry also returns 0, the same as a new
     * top score, so check isHighScore first.
     */
    public static int findScoreSlot(int table, int score) {
        for (int i = 9; i > 0; i--) {
            if (score > highScores[table][i] && score <= highScores[table][i - 1]) { return i; }
        }
        return 0;
    }

    // Replaces a default player prefix from any language with the current language's one.
    private String translateName(String name) {
        if (name == null) { return null; }
        for (int i = 0; i < languageCount; i++) {
            String prefix = languageNames[i];
            // For example, "PLAYER 3" becomes "JOUEUR 3" when languageIndex is 1.
            if (name.startsWith(prefix)) { return new StringBuffer().append(languageNames[languageIndex]).append(name.substring(prefix.length())).toString(); }
        }
        return name;
    }

    private void translateHighScores() {
        if (highScores != null) {
            for (int i = 0; i < 10; i++) {
                highScoreNames[0][i] = translateName(highScoreNames[0][i]);
                highScoreNames[1][i] = translateName(highScoreNames[1][i]);
                highScoreNames[2][i] = translateName(highScoreNames[2][i]);
            }
        }
    }

    /**
     * Record ids are slot + 1 because RecordStore ids start at 1. Slot 0 holds the settings and
     * the three score tables. Slots 1 to 3 hold a saved game, and slot 3 also carries the
     * multiplayer names. The field order must match saveRecord exactly.
     */
    private void loadRecord(int slot) {
        String recordName = "TEMPLATE";
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() > slot) {
                byte[] record = store.getRecord(slot + 1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream data = new DataInputStream(stream);
                if (slot == 0) {
                    launchCount = data.readInt();
                    vibrationEnabled = data.readBoolean();
                    CaptureState.forcedLevel = data.readInt();
                    CaptureState.tier = data.readInt();
                    playerName = data.readUTF();
                    // Scores are read only once initHighScores has allocated the tables. Otherwise
                    // only the settings at the front of the record are taken.
                    if (highScores != null) {
                        for (int j = 0; j < 10; j++) {
                            highScores[0][j] = data.readInt();
                            highScoreNames[0][j] = data.readUTF();
                            highScores[1][j] = data.readInt();
                            highScoreNames[1][j] = data.readUTF();
                            highScores[2][j] = data.readInt();
                            highScoreNames[2][j] = data.readUTF();
                        }
                    }
                } else if ((slot == 1 || slot == 2 || slot == 3) && record.length > 2) {
                    CaptureState.levelLocked = data.readBoolean();
                    if (CaptureState.levelLocked) {
                        for (int idx = 0; idx < CaptureState.levelScores.length; idx++) { CaptureState.levelScores[idx] = data.readInt(); }
                        CaptureState.secondsLeft = data.readInt();
                        CaptureState.playMode = data.readInt();
                        CaptureState.tier = data.readInt();
                        CaptureState.playerSkill = data.readInt();
                        CaptureState.guessCount = data.readInt();
                        CaptureState.stageIndex = data.readInt();
                        CaptureState.categoryId = data.readInt();
                        CaptureState.variantId = data.readInt();
                        CaptureState.pendingAction = data.readInt();
                        CaptureState.nextLevel = data.readInt();
                        CaptureState.answerChars = data.readUTF().toCharArray();
                        CaptureState.unguessedLetters = data.readUTF().toCharArray();
                        CaptureState.unguessedSet = data.readUTF().toCharArray();
                        CaptureState.levelTitle = data.readUTF();
                        CaptureState.levelHint = data.readUTF();
                        CaptureState.wrongLetters = data.readUTF();
                        int readCount = data.readInt();
                        CaptureState.answerRows = new char[readCount][];
                        CaptureState.revealFlags = new byte[readCount][];
                        for (int idx = 0; idx < CaptureState.answerRows.length; idx++) {
                            CaptureState.answerRows[idx] = data.readUTF().toCharArray();
                            // This length is what saveRecord wrote for answerRows[idx]. Each
                            // revealFlags entry must therefore be as long as its word, or every later
                            // field is read out of step.
                            int readLen = data.readInt();
                            CaptureState.revealFlags[idx] = new byte[readLen];
                            data.read(CaptureState.revealFlags[idx]);
                        }
                        for (int idx = 0; idx < 8; idx++) {
                            // Flag array sizes come from the lengths of texts[108] to texts[115].
                            // The language texts must already be loaded, with the same lengths as
                            // when the record was written.
                            CaptureState.letterFlags[idx] = new byte[texts[108 + idx].length()];
                            data.read(CaptureState.letterFlags[idx]);
                        }
                        if (slot == 3) {
                            for (int idx = 0; idx < CaptureState.rankNames.length; idx++) { CaptureState.rankNames[idx] = data.readUTF(); }
                            CaptureState.rankIndex = data.readInt();
                            CaptureState.rankCount = data.readInt();
                            CaptureState.playerName = data.readUTF();
                            CaptureState.playerWord = data.readUTF();
                        }
                        CaptureState.loadRecords(data);
                    }
                }
                data.close();
                stream.close();
            } else {
                byte[] blank = new byte[2];
                store.addRecord(blank, 0, blank.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // A short record (the 2-byte placeholder) ends the read early; the store still closes.
            try { store.closeRecordStore(); } catch (Exception closeEx) {}
        }
        translateHighScores();
    }

    public static boolean saveRecord(int slot) {
        String recordName = "TEMPLATE";
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(stream);
            if (slot == 0) {
                data.writeInt(launchCount);
                data.writeBoolean(vibrationEnabled);
                data.writeInt(CaptureState.forcedLevel);
                data.writeInt(CaptureState.tier);
                data.writeUTF(playerName);
                for (int j = 0; j < 10; j++) {
                    data.writeInt(highScores[0][j]);
                    data.writeUTF(highScoreNames[0][j]);
                    data.writeInt(highScores[1][j]);
                    data.writeUTF(highScoreNames[1][j]);
                    data.writeInt(highScores[2][j]);
                    data.writeUTF(highScoreNames[2][j]);
                }
            } else if (slot == 1 || slot == 2 || slot == 3) {
                data.writeBoolean(CaptureState.levelLocked);
                for (int idx = 0; idx < CaptureState.levelScores.length; idx++) { data.writeInt(CaptureState.levelScores[idx]); }
                if (CaptureState.levelLocked) {
                    data.writeInt(CaptureState.secondsLeft);
                    data.writeInt(CaptureState.playMode);
                    data.writeInt(CaptureState.tier);
                    data.writeInt(CaptureState.playerSkill);
                    data.writeInt(CaptureState.guessCount);
                    data.writeInt(CaptureState.stageIndex);
                    data.writeInt(CaptureState.categoryId);
                    data.writeInt(CaptureState.variantId);
                    data.writeInt(CaptureState.pendingAction);
                    data.writeInt(CaptureState.nextLevel);
                    data.writeUTF(new String(CaptureState.answerChars));
                    data.writeUTF(new String(CaptureState.unguessedLetters));
                    data.writeUTF(new String(CaptureState.unguessedSet));
                    data.writeUTF(CaptureState.levelTitle);
                    data.writeUTF(CaptureState.levelHint);
                    data.writeUTF(CaptureState.wrongLetters);
                    data.writeInt(CaptureState.answerRows.length);
                    for (int idx = 0; idx < CaptureState.answerRows.length; idx++) {
                        data.writeUTF(new String(CaptureState.answerRows[idx]));
                        data.writeInt(CaptureState.answerRows[idx].length);
                        data.write(CaptureState.revealFlags[idx]);
                    }
                    for (int idx = 0; idx < 8; idx++) { data.write(CaptureState.letterFlags[idx]); }
                    if (slot == 3) {
                        for (int idx = 0; idx < CaptureState.rankNames.length; idx++) { data.writeUTF(CaptureState.rankNames[idx]); }
                        data.writeInt(CaptureState.rankIndex);
                        data.writeInt(CaptureState.rankCount);
                        data.writeUTF(CaptureState.playerName);
                        data.writeUTF(CaptureState.playerWord);
                    }
                    CaptureState.saveRecords(data);
                }
            }
            byte[] bytes = stream.toByteArray();
            data.close();
            stream.close();
            // Adds a record when the store holds no more than slot records, relying on the new
            // record getting id slot + 1.
            if (store.getNumRecords() <= slot) { store.addRecord(bytes, 0, bytes.length); }
            else { store.setRecord(slot + 1, bytes, 0, bytes.length); }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The resource holds an int count followed by that many UTF strings. The caller's leading "/"
     * makes getResourceAsStream resolve from the JAR root.
     */
    private static void loadTexts(String path) {
        try {
            InputStream resourceStream = instance.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceStream);
            texts = new String[stream.readInt()];
            for (int i = 0; i < texts.length; i++) { texts[i] = stream.readUTF(); }
            stream.close();
        } catch (Exception ex) {}
    }

    /**
     * An index past the end yields a visible "No text: N" string instead of an exception.
     */
    public static String getText(int index) {
        if (index < texts.length) { return texts[index]; }
        return new StringBuffer().append("No text: ").append(index).toString();
    }

    /**
     * Fills each "%U" in turn with one value. Spare values are ignored and unfilled placeholders
     * stay. "%U vs %U" with {"1", "2"} gives "1 vs 2".
     */
    public static String formatText(int index, String[] values) {
        String text = new String(getText(index));
        if (values.length == 1) {
            text = replaceFirst(text, "%U", values[0]);
        } else {
            for (int i = 0; i < values.length; i++) { text = replaceFirst(text, "%U", values[i]); }
        }
        return text;
    }

    private static String replaceFirst(String text, String target, String replacement) {
        int found;
        String result;
        if ((found = text.indexOf(target)) != -1) {
            result = new StringBuffer().append(text.substring(0, found)).append(replacement).append(text.substring(found + target.length())).toString();
        } else {
            result = text;
        }
        return result;
    }

    // Splits text into lines no wider than maxWidth, honouring explicit newlines.
    public static String[] wrapText(String text, int maxWidth, int fontIndex) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        String line = null;
        int end;
        do {
            end = start;
            int newline = text.indexOf('\n', end);
            do {
                int prevEnd = end;
                String prevLine = line;
                end = findBreak(text, end);
                // An explicit newline ends the line even if more words would fit.
                if (newline > -1 && newline < end) { end = newline; }
                line = text.substring(start, end).trim();
                if (TextRenderer.textWidth(fontIndex, line) > maxWidth) {
                    // If the line's first word alone is too wide, it is cut character by
                    // character. Otherwise the line falls back to its previous break. With "one
                    // two three", where only "one two" fits, the first line is "one two" and the
                    // next starts at "three".
                    if (prevEnd == start) {
                        int cut = line.length() - 1;
                        while (cut > 0) {
                            String shorter = line.substring(0, cut);
                            if (TextRenderer.textWidth(fontIndex, shorter) <= maxWidth) {
                                end = prevEnd + cut;
                                line = shorter;
                                break;
                            }
                            cut--;
                        }
                    } else {
                        end = prevEnd;
                        line = prevLine;
                    }
                    break;
                } else {
                    // The newline itself is stepped over, so the next line does not start with it.
                    if (end == newline) { end++; break; }
                }
            } while (end < length);
            lines.addElement(line);
            start = end;
        } while (end < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the end of the next word: just past the next space, or the end of the text, or
     * earlier at a CJK character, since those may break anywhere. A CJK character at from forms a
     * word by itself.
     */
    private static int findBreak(String text, int from) {
        if (isCjkChar(text.charAt(from))) { return from + 1; }
        int space;
        while ((space = text.indexOf(' ', from)) == 0) { from++; }
        int stop = space;
        if (stop == -1) { stop = text.length(); }
        else { stop++; }
        for (int idx = from + 1; idx < stop; idx++) {
            if (isCjkChar(text.charAt(idx))) { return idx; }
        }
        return stop;
    }

    private static boolean isCjkChar(int ch) {
        // The ranges are U+2E80–U+ABFF, U+F900–U+FAFF and U+FF00–U+FFDF.
        if (ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504) { return true; }
        return false;
    }

    public static String getAppProperty(String key) {
        String value;
        if ((value = midlet.getAppProperty(key)) != null) { return value.trim(); }
        return null;
    }

    /**
     * The remainder is smaller than bound in magnitude, so Math.abs never meets Integer.MIN_VALUE
     * and the result is 0 to bound - 1. A bound of 0 throws ArithmeticException.
     */
    public static int randomInt(int bound) { return Math.abs(random.nextInt() % bound); }

    public static boolean isHeld(int mask) { if ((heldKeys & mask) != 0) { return true; } return false; }

    /**
     * A match clears every pressed bit, not just the mask, so at most one press is acted on per
     * frame. In "consumeKey(16) || consumeKey(64)" either key still works, because a failed test
     * leaves the bits untouched.
     */
    public static boolean consumeKey(int mask) {
        if ((pressedKeys & mask) != 0) { pressedKeys = 0; return true; }
        return false;
    }

    private static boolean consumeAnyKey() {
        if (pressedKeys != 0) { pressedKeys = 0; return true; }
        return false;
    }

    public static void clearKeys() { lastKey = 0; pressedKeys = 0; heldKeys = 0; }

    /**
     * Runs on the event thread while the game thread reads and clears the same fields. Presses
     * build up in pressedKeys until consumed; heldKeys tracks the keys currently down.
     */
    public final synchronized void keyPressed(int keyCode) {
        try {
            // While started is set, the key codes held in pendingCommand and pendingArg wipe all
            // input instead of being mapped.
            if (started && (keyCode == pendingCommand || keyCode == pendingArg)) { clearKeys(); return; }
            int mapped = mapKey(keyCode);
            heldKeys |= mapped;
            pressedKeys = pressedKeys | mapped;
            lastKey = keyCode;
            if (keyCode == Canvas.KEY_STAR) { starHeld = true; }
        } catch (Exception ex) {}
    }

    public final synchronized void keyReleased(int keyCode) {
        try {
            int mapped = mapKey(keyCode);
            heldKeys &= ~mapped;
            if (keyCode == Canvas.KEY_STAR) { starHeld = false; }
        } catch (Exception ex) {}
    }

    private static void repaintNow() { instance.repaint(); instance.serviceRepaints(); }

    private void handlePause() {
        pauseRequested = false;
        // A pause request during state 70 (GS_COMMUNICATING) is dropped.
        if (state == 70) { return; }
        clearKeys();
        CaptureState.resetTimer();
        if (gameView != null && state == 120) { showPauseMenu(true); }
        if (state != 40) {
            runAction(1);
            // showPauseMenu above has already switched to the menu state (60). savedScreen
            // therefore records the pause menu, and a key press on the pause screen returns there
            // rather than to live play. Without texts the pause screen has no message to draw, so
            // the state is left as it is.
            if (texts != null) {
                savedScreen = state;
                setState(40);
            }
        }
    }

    public static byte[] splice(byte[] source, byte[] insert) {
        int markerPos = 37;
        for (int i = 0; i < source.length - 4; i++) {
            if (source[i] == 80 && source[i + 1] == 76 && source[i + 2] == 84 && source[i + 3] == 69) {
                markerPos = i;
                break;
            }
        }
        int lenPos = markerPos - 4;
        int oldLen = (source[lenPos] & 0xFF) << 24 | (source[lenPos + 1] & 0xFF) << 16 | (source[lenPos + 2] & 0xFF) << 8 | source[lenPos + 3] & 0xFF;
        oldLen += 12;
        byte[] merged = new byte[source.length - oldLen + insert.length];
        System.arraycopy(source, 0, merged, 0, lenPos);
        System.arraycopy(insert, 0, merged, lenPos, insert.length);
        System.arraycopy(source, lenPos + oldLen, merged, lenPos + insert.length, source.length - (lenPos + oldLen));
        return merged;
    }

    /**
     * scale returns its argument unchanged. scaleHeight gives a percentage of the 208-pixel
     * height, so 50 gives 104.
     */
    public static int scale(int value) { return value * 100 / 100; }
    public static int scaleHeight(int value) { return value * 208 / 100; }
    public static void quit() { running = false; }
    private static void resumeInput() { hidden = false; pauseRequested = false; }

    /**
     * Fills the panel, then draws one inset edge line per palette entry: lightColors on top,
     * darkColors on the other sides. darkColors must be at least as long as
     * lightColors. Corner sprites sit outside the rectangle, offset by their own size.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        short edgeX = buttonSprites[0].width;
        short edgeY = buttonSprites[0].height;
        CaptureState.setClipFull(graphics);
        graphics.setColor(16246854);
        graphics.fillRect(x, y, w, h);
        int[] xs = new int[]{x, x - edgeX, (x + w + edgeX) - 1, x};
        int[] ys = new int[]{y - edgeY, y, y, (y + h + edgeY) - 1};
        for (int i = 0; i < lightColors.length; i++) {
            graphics.setColor(lightColors[i]);
            graphics.drawLine(xs[0], ys[0] + i, xs[0] + w, ys[0] + i);
            graphics.setColor(darkColors[i]);
            graphics.drawLine(xs[1] + i, ys[1], xs[1] + i, ys[1] + h);
            graphics.drawLine(xs[2] - i, ys[2], xs[2] - i, ys[2] + h);
            graphics.drawLine(xs[3], ys[3] - i, xs[3] + w, ys[3] - i);
        }
        buttonSprites[0].draw(graphics, x - edgeX, y - edgeY);
        buttonSprites[1].draw(graphics, x + w, y - edgeY);
        buttonSprites[2].draw(graphics, x - edgeX, y + h);
        buttonSprites[3].draw(graphics, x + w, y + h);
        CaptureState.setClipFull(graphics);
    }

    // ids with a non-zero upper half address an entry inside a numbered .pak archive
    public static byte[] loadResource(int id) {
        // The low 16 bits pick the entry and the high 16 bits pick the archive. For example, id
        // 0x20005 reads entry 5 of /2.pak, while 0x00005 reads /5.res with its first 4 bytes
        // skipped. An id of -1 gives null, and so does any read failure.
        if (id == -1) {
            return null;
        }
        int index = id & 0xffff;
        int pack = id >> 16 & 0xffff;
        byte[] data = null;
        try {
            if (pack == 0) {
                data = readResource(index + ".res", true);
            } else {
                if (currentPack != pack) {
                    openPackFile(pack);
                }
                int offset = packOffsets[index];
                int size = packSizes[index];
                // Archive reads only move forward. If the wanted entry starts at or after
                // packPosition, the gap is skipped. Otherwise the archive is reopened and skipped
                // from its start, so loading entries in offset order avoids reopening.
                if (packStream != null && packPosition <= offset) {
                    if (packPosition <= offset) {
                        packStream.skipBytes(offset - packPosition);
                    }
                } else {
                    packStream.close();
                    packStream = null;
                    packStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pack + ".pak"));
                    packStream.skipBytes(offset);
                }
                data = new byte[size];
                packStream.readFully(data);
                // packPosition must always equal the stream's absolute byte offset. Every read
                // here and in openPackFile keeps it in step.
                packPosition = offset + size;
            }
        } catch (Exception e) {}
        return data;
    }

    public static byte[] loadFile(String name) {
        return readResource(name, false);
    }

    private static byte[] readResource(String name, boolean skipHeader) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/" + name);
            if (skipHeader) {
                resourceAsStream.skip(4L);
            }
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                out.write(read);
            }
            resourceAsStream.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static void openPackFile(int pack) {
        // Only one archive is open at a time. Switching drops the previous table and stream.
        if (currentPack != -1) {
            currentPack = -1;
            packOffsets = null;
            packSizes = null;
            try {
                if (packStream != null) {
                    packStream.close();
                    packStream = null;
                }
            } catch (Exception e) {}
        }
        currentPack = pack;
        packStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pack + ".pak"));
        try {
            // Archive header: a big-endian short entry count, then 12 bytes per entry. Each entry
            // holds an int that is not used here, then the offset, then the size. Offsets count
            // from the start of the file, header included.
            short count = packStream.readShort();
            packOffsets = new int[count];
            packSizes = new int[count];
            for (int i = 0; i < count; i++) {
                packStream.readInt();
                packOffsets[i] = packStream.readInt();
                packSizes[i] = packStream.readInt();
            }
            // This is where the stream stands after the header. For example, 10 entries leave it
            // at byte 2 + 10 * 12 = 122.
            packPosition = count * 12 + 2;
        } catch (Exception e) {}
    }

    public static void startInput(String initial, int maxLength) {
        // Sets up a fresh buffer of maxLength slots. Initial text is trimmed and cut to maxLength,
        // and the cursor rests after it but never past the last slot. For example, "ANNA" with
        // maxLength 8 gives length 4 and cursor 4. Pending keys are cleared so the press that
        // opened the input is not typed.
        inputMaxLength = maxLength;
        inputBuffer = new char[maxLength];
        if (initial != null) {
            String value = initial.trim();
            if (value.length() >= inputMaxLength) {
                value = value.substring(0, inputMaxLength);
            }
            for (int i = 0; i < value.length(); i++) {
                inputBuffer[i] = value.charAt(i);
            }
            inputLength = value.length();
            inputCursor = Math.min(inputLength, inputMaxLength - 1);
        } else {
            inputLength = 0;
            inputCursor = 0;
        }
        lastKeyIndex = 0;
        keyTimer = 0;
        charCycle = 0;
        clearKeys();
    }

    // multi-tap text entry: number keys cycle through the characters listed in the texts from index 108
    public static String readInput() {
        // This is called once per frame. Mask 64 confirms: it returns the trimmed buffer, or null
        // while the first slot is empty. Every other frame returns null. The buffer is dropped on
        // confirm, so startInput must run before the next call.
        if (consumeKey(64)) {
            if (inputBuffer[0] == '\0') {
                return null;
            }
            String value = new String(inputBuffer).trim();
            inputBuffer = null;
            return value;
        }
        // keyTimer loses 60 per call, about one frame. Once it runs out, the cursor steps past the
        // last typed character so the next key press starts a new one.
        if ((keyTimer -= 60) < 0) {
            if (inputCursor < inputLength && inputCursor < inputMaxLength - 1) {
                inputCursor++;
            }
            keyTimer = 0;
        }
        if (lastKey != 0) {
            keyHandling: {
                // Key code 48 (the 0 key) adds a space. Codes 50 to 57 (keys 2 to 9) are
                // numberKeys indices 0 to 7, and each cycles through texts[108 + index].
                if (lastKey != Canvas.KEY_NUM0) {
                    int key = numberKeys.length - 1;
                    while (key >= 0 && lastKey != numberKeys[key]) {
                        key--;
                    }
                    if (key < 0) {
                        break keyHandling;
                    }
                    // The same key pressed again within the timer replaces the current character
                    // with the next one in its list, wrapping around. For example, a
                    // three-character list pressed four times gives its first character again.
                    if (keyTimer > 0 && key == lastKeyIndex) {
                        if (++charCycle >= texts[key + 108].length()) {
                            charCycle = 0;
                        }
                    } else {
                        charCycle = 0;
                        if (inputCursor < inputLength && inputCursor < inputMaxLength - 1) {
                            inputCursor++;
                        }
                        // Length and cursor never pass inputMaxLength - 1, so the last slot is
                        // overwritten rather than overrun. An 8-slot name holds at most indices 0
                        // to 7.
                        if (inputLength < inputMaxLength - 1) {
                            inputLength++;
                        }
                    }
                    inputBuffer[inputCursor] = texts[key + 108].charAt(charCycle);
                    lastKeyIndex = key;
                    keyTimer = 1000;
                } else if (inputMaxLength == longInputLength && inputBuffer[0] != '\0') {
                    if (inputCursor == 0) {
                        insertSpace();
                    } else if (inputBuffer[inputCursor - 1] != ' ' && inputBuffer[inputCursor] != ' ') {
                        insertSpace();
                    }
                }
            }
            lastKey = 0;
        }
        // Delete (mask 128) works only after the multi-tap timer has expired. In the last slot, a
        // filled character is cleared in place. Otherwise the cursor steps back and that character
        // is cleared.
        if (consumeKey(128) && inputCursor >= 0 && keyTimer == 0) {
            if (inputCursor == inputBuffer.length - 1) {
                if (inputBuffer[inputCursor] == '\0') {
                    inputCursor--;
                    inputLength--;
                }
            } else {
                if (inputCursor > 0) {
                    inputCursor--;
                }
                if (inputLength > 0) {
                    inputLength--;
                }
            }
            inputBuffer[inputCursor] = '\0';
        }
        return null;
    }

    private static void insertSpace() {
        if (inputBuffer[inputCursor] == ' ') {
            return;
        }
        charCycle = 0;
        if (inputCursor < inputLength && inputCursor < inputMaxLength - 1) {
            inputCursor++;
        }
        if (inputLength < inputMaxLength - 1) {
            inputLength++;
        }
        inputBuffer[inputCursor] = ' ';
        // -1 matches no number key, so the next digit always starts a new character.
        lastKeyIndex = -1;
        keyTimer = 1000;
    }

    public static void drawCharacterBar(Graphics graphics, int x, int y) {
        // Centres the width of all inputMaxLength slots, not the typed text. For example, 8 slots
        // of 6-pixel characters around x 88 start at x 64.
        int left = x - (inputMaxLength * TextRenderer.textWidth(1, 'W') >> 1);
        // Shows the buffer up to and including the cursor slot. inputEmpty is only updated here,
        // during painting, and the menu state reads it on the next update.
        String value = new String(inputBuffer, 0, inputCursor + 1);
        if (inputBuffer[0] == '\0' && inputCursor == 0) {
            inputEmpty = true;
        } else {
            inputEmpty = false;
        }
        int cursorX = TextRenderer.substringWidth(1, value, 0, inputCursor);
        graphics.setColor(16777215);
        TextRenderer.drawText(1, graphics, value, left, y, 20);
        graphics.setColor(16711680);
        graphics.fillRect(cursorX + left, y + TextRenderer.lineHeights[1], TextRenderer.textWidth(1, 'W'), 2);
    }

    private static void showDemoScreen(int type) {
        // Type 2 is the opening demo screen; types 3 and 4 follow a closed game.
        demoScreen = type;
        if (demoLogo == null) {
            demoLogo = brandSprite;
        }
        demoTitleLines = wrapText(texts[1], 172, 1);
        String text = null;
        if (demoScreen == 2) {
            String heading = texts[275] + "\n\n";
            text = heading + formatText(283, new String[]{Integer.toString(60)});
        } else if (demoScreen == 3 || demoScreen == 4) {
            text = texts[284] + "\n";
            String[] lines = wrapText(texts[285], 88, 1);
            for (int i = 0; i < lines.length; i++) {
                text = text + lines[i] + "\n";
            }
        }
        demoLines = wrapText(text, 168, 1);
        state = 90;
    }

    private static void closeDemoScreen(boolean unused) {
        demoLogo = null;
        demoLines = null;
    }

    public static boolean isDemo() {
        return GameCanvas.busy;
    }

    private static Object demoItem(int index) {
        switch (index) {
            case 0:
                return texts[284];
            default:
                return null;
        }
    }

    private static void runDemoAction(int index) {
        switch (index) {
            case 0:
                openDemoUrl();
                break;
            default:
                break;
        }
    }

    private static void drawDemoScreen(Graphics graphics) {
        instance.paintTiles(graphics);
        // 3 percent of the 208-pixel height: 624 / 100 = 6.
        int top = 3 * 208 / 100;
        int y = (demoLogo != null ? demoLogo.height : 0) + 1 + top;
        int rowHeight = TextRenderer.lineHeights[1];
        graphics.setColor(16777215);
        for (int i = 0; i < demoTitleLines.length; i++) {
            TextRenderer.drawText(1, graphics, demoTitleLines[i], 88, y, 17);
            y += rowHeight;
        }
        if (demoLines != null) {
            for (int i = 0; i < demoLines.length; i++) {
                TextRenderer.drawText(1, graphics, demoLines[i], 88, y, 17);
                y += rowHeight;
            }
        }
        if (demoLogo != null) {
            int x = 176 - demoLogo.width >> 1;
            demoLogo.draw(graphics, x, top);
        }
        if (demoScreen == 2) {
            drawDemoKeys(graphics, 287, 289);
            return;
        }
        drawDemoKeys(graphics, 286, 288);
    }

    private static void drawDemoKeys(Graphics graphics, int leftText, int rightText) {
        // The left and right labels swap when softKeysSwapped is set, like the soft-key icons.
        TextRenderer.drawText(1, graphics, texts[!softKeysSwapped ? leftText : rightText], 1, 208 - TextRenderer.lineHeights[1] - 1, 20);
        TextRenderer.drawText(1, graphics, texts[!softKeysSwapped ? rightText : leftText], 175, 208 - TextRenderer.lineHeights[1] - 1, 24);
    }

    private static void openDemoUrl() {
        // The loop stops even when no URL property is set.
        String url = getAppProperty("ms-demoUrl");
        try {
            handleCommand(0, url);
        } catch (Exception e) {}
        running = false;
    }
}
