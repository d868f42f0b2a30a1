/*
 * Drives one running MIDlet through Emulator, reads and sets static state on GameEngine and
 * CaptureState, and checks what the TEMPLATE record store holds. startFresh starts the MIDlet once
 * for the whole class, and atMainMenu brings every test back to the main menu first. The helpers
 * chooseMode, pickCategory and quitFromPauseMenu walk the same menu paths a player takes. Saved
 * games can outlive a test, so the game tests accept or decline a saved-game offer whenever one
 * appears.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pause menu, saved games, pausing when hidden, options, help and about; and the text rules they
 * rest on.
 */
public class MenusTest {

    /**
     * Copy of GameEngine.texts, taken once the sound question has been answered; every t[n] below
     * is an index into it.
     */
    static String[] t;

    @BeforeClass
    public static void startFresh() {
        // Deletes the TEMPLATE record store file so the MIDlet starts with no saved games or
        // options.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/TEMPLATE.rs").delete();
        Emulator.toMainMenu("src/main/resources/Main.jad");
        t = GameEngine.texts;
    }

    /** Each test starts in the main menu, wherever the one before it stopped. */
    @Before
    public void atMainMenu() {
        // Sound starts off in each test; the options test relies on this when it switches sound on
        // and then off again.
        GameEngine.soundEnabled = false;
        // A test that called hideNotify and then failed leaves the MIDlet hidden; showNotify
        // brings it back before the menu checks. State 60 is the menu state, the same one
        // Emulator.waitForMenu waits for.
        if (GameEngine.hidden) { GameEngine.instance.showNotify(); }
        if (GameEngine.state != 60 || GameEngine.currentMenu != GameEngine.mainMenu) {
            GameEngine.showMenu(GameEngine.mainMenu);
            Emulator.waitForMenu(t[2]);
        }
    }

    /** Play -> mode -> Start; passes the first-time difficulty notice if it comes. */
    static void chooseMode(String mode) {
        Emulator.select(t[3]);
        Emulator.waitForMenu(t[11]);
        Emulator.select(mode);
        Emulator.waitForMenu(t[17]);
        Emulator.select(t[18]);
        Emulator.waitForMenu(null);
        // The notice only appears on a first challenge. One FIRE opens the t[252] difficulty menu,
        // and a second FIRE accepts its selected row.
        if (GameEngine.currentMenu == GameEngine.lockedMenu) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitForMenu(t[252]);
            Emulator.press(Emulator.FIRE);
            Emulator.waitForMenu(null);
        }
    }

    /** Fires the selected category and waits for the round to run. */
    static void pickCategory() {
        assertSame(GameEngine.charSelectMenu, GameEngine.currentMenu);
        Emulator.press(Emulator.FIRE);
        // State 120 is a round in play.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 120; } });
    }

    /** Right soft key -> pause menu -> main menu -> yes. */
    static void quitFromPauseMenu() {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(t[10]);
        // The pause menu has exactly these four rows in this order: resume, help, options and main
        // menu.
        assertArrayEquals(new String[]{t[22], t[4], t[6], t[2]}, GameEngine.currentMenu.values);
        Emulator.select(t[2]);
        // t[21] is the question shown before leaving; the callers answer it with t[88].
        Emulator.waitForMenu(t[21]);
    }

    static DataInputStream record(int id) throws Exception {
        // Passing false means the store is not created if it is missing. The store is closed
        // before the stream is returned, and the stream reads only the fetched byte array.
        RecordStore store = RecordStore.openRecordStore("TEMPLATE", false);
        byte[] bytes = store.getRecord(id);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    static String line(char[] chars) { return new String(chars); }

    @Test
    public void timedGameSavedFromPauseMenuContinuesWithItsTimeLevelAndRound() throws Exception {
        chooseMode(t[14]);
        // A timed game saved by an earlier test is offered first; t[89] declines it so a fresh
        // game starts.
        if (GameEngine.currentMenu == GameEngine.confirmMenu) { Emulator.select(t[89]); Emulator.waitForMenu(t[20]); }
        pickCategory();
        // A round with some letters sent, further on than a fresh game: round 4, scene 5.
        Emulator.frames(30);
        // Keys 50 and 51 are the number keys 2 and 3; each press picks the first letter of that
        // key's group, and FIRE sends it.
        Emulator.press(50); Emulator.press(Emulator.FIRE);
        Emulator.press(51); Emulator.press(Emulator.FIRE);
        // These values differ from those of a fresh game, so finding them in the record shows they
        // were saved.
        CaptureState.playerSkill = 4;
        CaptureState.nextLevel = 5;
        CaptureState.levelScores[1] = 1234;
        quitFromPauseMenu();
        // Read after the quit question opens but before it is answered, so they hold what the save
        // will write.
        int seconds = CaptureState.secondsLeft, guesses = CaptureState.guessCount, tier = CaptureState.tier;
        String answer = line(CaptureState.answerChars), unguessed = line(CaptureState.unguessedLetters), unused = line(CaptureState.unguessedSet);
        String wrong = CaptureState.wrongLetters;
        byte[] flags = CaptureState.letterFlags[0].clone();
        Emulator.select(t[88]);
        Emulator.waitForMenu(t[2]);

        // Slot 2 is record 3, laid out as resources.md 4.2.
        DataInputStream in = record(3);
        // After the saved flag come three ints; only the middle one must match the 1234 put into
        // levelScores[1].
        assertTrue(in.readBoolean());
        assertEquals(0, in.readInt());
        assertEquals(1234, in.readInt());
        assertEquals(0, in.readInt());
        int[] ints = new int[10];
        for (int i = 0; i < 10; i++) { ints[i] = in.readInt(); }
        // The second int, 2, is the play mode, which is checked again after resuming below.
        assertArrayEquals(new int[]{seconds, 2, tier, 4, guesses, CaptureState.stageIndex, CaptureState.categoryId,
                CaptureState.variantId, CaptureState.pendingAction, 5}, ints);
        assertEquals(answer, in.readUTF());
        assertEquals(unguessed, in.readUTF());
        assertEquals(unused, in.readUTF());
        assertEquals(CaptureState.levelTitle, in.readUTF());
        assertEquals(CaptureState.levelHint, in.readUTF());
        assertEquals(wrong, in.readUTF());
        // Each line is stored as a UTF string, then its length as an int, then that many bytes,
        // which are skipped here.
        int lines = in.readInt();
        for (int i = 0; i < lines; i++) {
            String text = in.readUTF();
            assertEquals(text.length(), in.readInt());
            in.skipBytes(text.length());
        }
        // One byte is skipped for each letter of the eight multi-tap groups t[108] to t[115].
        for (int i = 0; i < 8; i++) { in.skipBytes(t[108 + i].length()); }
        // skipBytes returns 80 from a request of 100, which pins the record's tail at exactly 80
        // bytes.
        assertEquals(80, in.skipBytes(100));

        // Choosing Timed again reads the game back and offers it.
        CaptureState.secondsLeft = 0;
        CaptureState.nextLevel = 0;
        CaptureState.wrongLetters = "";
        CaptureState.letterFlags[0] = new byte[0];
        chooseMode(t[14]);
        // The confirm menu titled t[24] offers the saved game.
        assertSame(GameEngine.confirmMenu, GameEngine.currentMenu);
        assertEquals(t[24], Emulator.title());
        assertEquals(seconds, CaptureState.secondsLeft);
        assertEquals(5, CaptureState.nextLevel);
        assertEquals(4, CaptureState.playerSkill);
        assertEquals(1234, CaptureState.levelScores[1]);
        assertEquals(answer, line(CaptureState.answerChars));
        assertEquals(wrong, CaptureState.wrongLetters);
        assertArrayEquals(flags, CaptureState.letterFlags[0]);

        Emulator.select(t[88]);
        Emulator.waitForMenu(t[252]);
        // On resuming, the difficulty menu shows the t[256] message instead of its choices, and
        // FIRE goes on to the categories.
        assertEquals(t[256], join(GameEngine.currentMenu.values));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(t[20]);
        pickCategory();
        assertEquals(2, CaptureState.playMode);
        assertEquals(4, CaptureState.playerSkill);
        assertEquals(5, CaptureState.nextLevel);
        assertEquals(seconds, CaptureState.secondsLeft);
        assertEquals(1234, CaptureState.levelScores[1]);
    }

    @Test
    public void decliningTheSavedChallengeStartsAFreshOne() {
        CaptureState.tier = 0;
        chooseMode(t[13]);
        if (GameEngine.currentMenu == GameEngine.confirmMenu) { Emulator.select(t[89]); Emulator.waitForMenu(t[20]); }
        pickCategory();
        CaptureState.playerSkill = 3;
        CaptureState.nextLevel = 6;
        CaptureState.tier = 2;
        quitFromPauseMenu();
        Emulator.select(t[88]);
        Emulator.waitForMenu(t[2]);

        // Loading the saved challenge sets tier to its saved 2. Declining with t[89] puts back the
        // 1 set here and resets skill to 0, so the new round starts at skill 1, level 1 and 3
        // guesses.
        CaptureState.tier = 1;
        chooseMode(t[13]);
        assertSame(GameEngine.confirmMenu, GameEngine.currentMenu);
        assertEquals(2, CaptureState.tier);
        Emulator.select(t[89]);
        Emulator.waitForMenu(t[20]);
        assertEquals(1, CaptureState.tier);
        assertEquals(0, CaptureState.playerSkill);
        pickCategory();
        assertEquals(1, CaptureState.playerSkill);
        assertEquals(1, CaptureState.nextLevel);
        assertEquals(3, CaptureState.guessCount);
    }

    @Test
    public void hidingDuringARoundShowsThePauseScreenAndAKeyComesBack() {
        // Sound is on so that a track is playing when the game is hidden.
        GameEngine.soundEnabled = true;
        chooseMode(t[14]);
        if (GameEngine.currentMenu == GameEngine.confirmMenu) { Emulator.select(t[89]); Emulator.waitForMenu(t[20]); }
        pickCategory();
        Emulator.frames(5);
        GameEngine.instance.hideNotify();
        // State 40 is the pause screen. The frame count stays unchanged over 300 ms, which shows
        // that no frames run while the game is hidden.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 40; } });
        int frames = GameEngine.frameCount;
        Emulator.sleep(300);
        assertEquals(frames, GameEngine.frameCount);
        assertSame(GameEngine.pauseMenu, GameEngine.currentMenu);

        GameEngine.instance.showNotify();
        Emulator.frames(3);
        // showNotify alone does not leave the pause screen; only a key press does.
        assertEquals(40, GameEngine.state);
        // runAction(2) has started the remembered track again.
        assertFalse(GameEngine.needsRepaint);
        assertTrue(GameEngine.loopingTrack != -1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(t[10]);
        // The pause menu's options hold only the sound switch and lead back to it.
        Emulator.select(t[6]);
        Emulator.waitForMenu(t[6]);
        // Reached from the pause menu, the options hold only the sound switch. Selecting it turns
        // sound off, and the right soft key goes back to the pause menu.
        assertArrayEquals(new String[]{t[62]}, GameEngine.currentMenu.values);
        Emulator.select(t[62]);
        assertFalse(GameEngine.soundEnabled);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(t[10]);
        Emulator.select(t[22]);
        assertEquals(120, GameEngine.state);
        assertEquals(2, GameEngine.loopingTrack);
    }

    @Test
    public void optionsSwapTheirLabelsAndAreSavedInSlotZero() throws Exception {
        CaptureState.tier = 0;
        Emulator.select(t[6]);
        Emulator.waitForMenu(t[6]);
        // The rows are difficulty, sound and level. Each label is replaced by its opposite text
        // when its setting changes.
        assertArrayEquals(new String[]{t[253], t[63], t[53]}, GameEngine.currentMenu.values);
        Emulator.select(t[63]);
        assertTrue(GameEngine.soundEnabled);
        Emulator.select(t[62]);
        assertFalse(GameEngine.soundEnabled);
        // assertSame checks that the row holds the very same string object as t[63] again.
        assertSame(t[63], GameEngine.currentMenu.values[1]);
        Emulator.select(t[253]);
        // In this submenu t[254] sets tier 2, and the difficulty row then reads t[255].
        Emulator.select(t[254]);
        assertEquals(2, CaptureState.tier);
        assertSame(t[255], GameEngine.currentMenu.values[0]);
        Emulator.select(t[53]);
        Emulator.waitForMenu(t[53]);
        // The level menu has eight rows; t[58] sets forcedLevel to 3.
        assertEquals(8, GameEngine.currentMenu.size());
        Emulator.select(t[58]);
        Emulator.waitForMenu(t[6]);
        assertEquals(3, CaptureState.forcedLevel);

        // Reopened, the labels show the settings now in force.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(t[2]);
        Emulator.select(t[6]);
        Emulator.waitForMenu(t[6]);
        assertArrayEquals(new String[]{t[255], t[63], t[53]}, GameEngine.currentMenu.values);

        // Main.destroyApp saves them with saveRecord(0) into record 1.
        assertTrue(GameEngine.saveRecord(0));
        // Record 1 holds the launch count, the sound flag, then forcedLevel and tier.
        DataInputStream in = record(1);
        assertEquals(GameEngine.launchCount, in.readInt());
        assertFalse(in.readBoolean());
        assertEquals(3, in.readInt());
        assertEquals(2, in.readInt());
    }

    @Test
    public void difficultyMenuOfAFirstChallengeSetsTheStartingTier() {
        // A first start: no saved challenge, the notice not yet seen this session.
        CaptureState.levelLocked = false;
        // This rewrites the challenge slot from the present state. lockedNoticePending[0] and a
        // launch count of 1 make chooseMode's notice appear.
        GameEngine.saveRecord(1);
        GameEngine.lockedNoticePending[0] = true;
        GameEngine.launchCount = 1;
        Emulator.select(t[3]);
        Emulator.waitForMenu(t[11]);
        Emulator.select(t[13]);
        Emulator.waitForMenu(t[17]);
        Emulator.select(t[18]);
        Emulator.waitForMenu(null);
        assertSame(GameEngine.lockedMenu, GameEngine.currentMenu);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(t[252]);
        // The difficulty menu carries the bytes 6, 7 and 8; here t[254] gives tier 1, and the
        // round that follows has 3 guesses.
        assertArrayEquals(new byte[]{6, 7, 8}, GameEngine.currentMenu.bytes);
        Emulator.select(t[254]);
        Emulator.waitForMenu(t[20]);
        assertEquals(1, CaptureState.tier);
        pickCategory();
        assertEquals(3, CaptureState.guessCount);
    }

    @Test
    public void helpTopicsAndAboutFillTheirPlaceholders() {
        Emulator.select(t[4]);
        Emulator.waitForMenu(t[4]);
        Emulator.select(t[25]);
        Emulator.waitForMenu(t[25]);
        String body = join(GameEngine.currentMenu.values);
        // The help topic t[25] has its placeholders filled: t[90] appears after the start and
        // before t[91], and no %U is left.
        assertTrue(body, body.indexOf(t[90]) > 0 && body.indexOf(t[91]) > body.indexOf(t[90]));
        assertEquals(-1, body.indexOf("%U"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(t[4]);
        Emulator.select(t[29]);
        Emulator.waitForMenu(t[29]);
        body = join(GameEngine.currentMenu.values);
        // The topic t[29] ends with the three mini-game intro texts t[71] to t[73], joined by
        // spaces.
        assertTrue(body, body.endsWith(t[71] + " " + t[72] + " " + t[73]));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(t[4]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(t[2]);

        Emulator.select(t[7]);
        Emulator.waitForMenu(t[83]);
        // The about screen shows the name t[1] and the version line.
        assertArrayEquals(new String[]{t[1], "Version 1.0.0"}, GameEngine.currentMenu.values);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(t[2]);
    }

    static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        // Lines are joined with single spaces and no leading space, so wrapped text can be
        // compared as one string.
        for (int i = 0; i < lines.length; i++) { text.append(i == 0 ? "" : " ").append(lines[i]); }
        return text.toString();
    }

    @Test
    public void formatTextFillsEachPlaceholderInTurn() {
        // Each %U takes the next argument in turn. Unused arguments are ignored, a %U with no
        // argument left stays as it is, and an index with no text gives "No text: " followed by
        // the number.
        assertEquals("Player 3", GameEngine.formatText(99, new String[]{"3", "4"}));
        assertEquals("Player 1, enter a word for player 2 to guess.", GameEngine.formatText(262, new String[]{"1", "2"}));
        assertEquals("Player 1, enter a word for player %U to guess.", GameEngine.formatText(262, new String[]{"1"}));
        assertEquals("No text: 999", GameEngine.formatText(999, new String[]{"1"}));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesWithinTheWidth() {
        // The width fits exactly "aaa aaa" in font 2, so three words make two lines. A newline
        // forces a break, and "\n\n" gives two empty lines. A word wider than the width is cut
        // into pieces that each fit; joined again without spaces they give back the word.
        int width = TextRenderer.textWidth(2, "aaa aaa");
        assertArrayEquals(new String[]{"aaa aaa", "aaa"}, GameEngine.wrapText("aaa aaa aaa", width, 2));
        assertArrayEquals(new String[]{"aaa", "aaa aaa"}, GameEngine.wrapText("aaa\naaa aaa", width, 2));
        assertArrayEquals(new String[]{"", ""}, GameEngine.wrapText("\n\n", width, 2));
        String[] cut = GameEngine.wrapText("aaaaaaaaaaaaaaaaaaaaaaaa", width, 2);
        assertTrue(cut.length > 1);
        for (int i = 0; i < cut.length; i++) { assertTrue(cut[i], TextRenderer.textWidth(2, cut[i]) <= width); }
        assertEquals("aaaaaaaaaaaaaaaaaaaaaaaa", join(cut).replace(" ", ""));
    }
}
