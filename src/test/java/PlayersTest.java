/*
 * Tests multiplayer turns and their final ranking, multi-tap text entry, high-score qualification
 * and saving across restarts, and exit with saving, all by driving the emulated game through menus
 * and key codes. There is no class setup: each test calls restart, which stops a running game,
 * waits until its thread has left GameEngine.run, optionally deletes the TEMPLATE record store,
 * and starts again at the main menu, so with clearStore each test starts from default saved data.
 * The typing helpers find each letter in the groups texts[108] to texts[115], which map to the key
 * codes 50 to 57. Polling helpers wait for state 60 input screens or state 120 guessing screens
 * before any input is sent.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Multiplayer turns, high scores with name entry, and exit from the main menu. */
public class PlayersTest {

    /**
     * JAD used by every restart.
     */
    static final String JAD = "src/main/resources/Main.jad";

    // ---- multiplayer -------------------------------------------------------------------------

    @Test
    public void multiplayerTurnsEndInRanking() {
        restart(true);
        toPlayerCount();
        // DOWN shows 8 and UP then shows 2, so the count wraps between its ends.
        Emulator.press(Emulator.DOWN);
        assertEquals("8", GameEngine.currentMenu.values[0]);
        Emulator.press(Emulator.UP);
        assertEquals("2", GameEngine.currentMenu.values[0]);
        Emulator.press(Emulator.FIRE);
        String[] words = { "JAM", "TAG" }, names = { "PAT", "DAN" };
        int[] scores = new int[2];
        for (int p = 0; p < 2; p++) {
            Emulator.waitForMenu(GameEngine.texts[261]);
            // Each turn opens with a join screen naming the player, then word entry, title entry
            // and a confirmation before the guessing screen.
            assertTrue(GameEngine.currentMenu.values[0].startsWith("Player " + (p + 1) + ","));
            Emulator.press(Emulator.FIRE);
            Emulator.waitForMenu(GameEngine.texts[97]);
            enter(words[p]);
            Emulator.waitForMenu(GameEngine.texts[98]);
            enter("PET");
            Emulator.waitForMenu(GameEngine.texts[263]);
            Emulator.press(Emulator.FIRE);
            waitForGuessing();
            assertEquals(words[p], new String(CaptureState.answerChars));
            assertEquals("PET", CaptureState.levelTitle);
            guess(words[p]);
            // Guessing every letter of the player's own word ends the round with screenState 4.
            assertEquals(4, Emulator.game().screenState);
            Emulator.press(Emulator.LEFT_SOFT);   // skips the win sequence
            Emulator.waitForMenu(GameEngine.texts[33]);
            // The score of turn p is kept in rankScores[p] and must be positive.
            assertTrue((scores[p] = CaptureState.rankScores[p]) > 0);
            Emulator.press(Emulator.FIRE);
            waitForInput(GameEngine.turnMenu);
            // After the first turn the name screen is titled Player 2 and after the second Player
            // 1.
            assertEquals("Player " + (2 - p), GameEngine.currentMenu.title);
            enter(names[p]);
        }
        Emulator.waitForMenu(GameEngine.texts[82]);
        // A tie picks player 0 as first, which matches the ranking keeping ties in play order.
        int top = scores[1] > scores[0] ? 1 : 0;
        assertArrayEquals(new String[] { GameEngine.texts[34], "1. " + names[top] + " " + scores[top],
                "2. " + names[1 - top] + " " + scores[1 - top] }, GameEngine.currentMenu.values);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[2]);
    }

    @Test
    public void rankingSortsByScoreAndKeepsTiesInPlayOrder() {
        restart(true);
        // The ranking arrays are filled directly, bypassing play; AL and CY tie at 300 and must
        // stay in their order of index 0 then 2.
        CaptureState.rankCount = 4;
        String[] names = { "AL", "BO", "CY", "DI" };
        int[] scores = { 300, 900, 300, 500 };
        for (int i = 0; i < 4; i++) { CaptureState.rankNames[i] = names[i]; CaptureState.rankScores[i] = scores[i]; }
        CaptureState.showRanking();
        Emulator.waitForMenu(GameEngine.texts[82]);
        assertArrayEquals(new String[] { GameEngine.texts[34], "1. BO 900", "2. DI 500", "3. AL 300", "4. CY 300" },
                GameEngine.currentMenu.values);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[2]);
    }

    @Test
    public void multiTapTextInput() {
        restart(true);
        toPlayerCount();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[261]);
        Emulator.press(Emulator.FIRE);
        waitForInput(GameEngine.messageMenu);
        // Nothing typed: confirm stays, a space is not taken, back returns to the join screen.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(48);
        Emulator.press(Emulator.LEFT_SOFT);
        assertSame(GameEngine.messageMenu, GameEngine.currentMenu);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[261]);
        Emulator.press(Emulator.FIRE);
        waitForInput(GameEngine.messageMenu);
        Emulator.press(50);
        Emulator.press(50);                 // same key again: A -> B
        Emulator.press(51);                 // another key commits B and starts D
        Emulator.frames(20);                // a pause commits D
        Emulator.press(51);                 // so the same key starts a new D
        Emulator.press(48);                 // space
        Emulator.press(48);                 // no second space
        for (int i = 0; i < 4; i++) Emulator.press(52);   // G H I G: the list wraps
        Emulator.frames(20);
        Emulator.press(Emulator.RIGHT_SOFT);  // delete G once the pause is over
        Emulator.press(54);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForInput(GameEngine.promptMenu);
        // B, D, D and a space, then G removed by delete and M from key 54, give "BDD M".
        assertEquals("BDD M", CaptureState.playerWord);
    }

    // ---- high scores -------------------------------------------------------------------------

    @Test
    public void highScoreNameIsEnteredSavedAndShownAfterRestart() throws Exception {
        restart(true);
        Emulator.select(GameEngine.texts[3]);
        Emulator.waitForMenu(GameEngine.texts[11]);
        Emulator.select(GameEngine.texts[13]);
        Emulator.waitForMenu(GameEngine.texts[17]);
        Emulator.select(GameEngine.texts[18]);
        // The difficulty notice and list come first while launchCount is below 2.
        for (Emulator.waitForMenu(null); Emulator.title() != GameEngine.texts[20]; Emulator.waitForMenu(null)) Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        waitForGuessing();
        // A score equal to the third entry: the new name goes below the older one, at 4.
        CaptureState.levelScores[0] = 16000;
        String wrong = "";
        // Collects the first ten letters of the fixed string that are not in the answer, so every
        // guess is wrong and the round is lost.
        for (int i = 0; wrong.length() < 10; i++) {
            char c = "ADGJMPTWBEHKNQUXCFILORVYSZ".charAt(i);
            if (new String(CaptureState.answerChars).indexOf(c) < 0) wrong += c;
        }
        guess(wrong);
        // The lost sequence may end by itself and reach state 60, or still be showing with
        // screenState 1, so both are accepted.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 60 || Emulator.game().screenState == 1; } });
        if (GameEngine.state == 120) Emulator.press(Emulator.LEFT_SOFT);   // skips the lost sequence
        Emulator.waitForMenu(GameEngine.texts[42]);
        assertEquals("You are number 4!", GameEngine.currentMenu.values[0]);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForInput(GameEngine.nameInputMenu);
        // Nine letters on alternating keys: the eighth slot takes the last one.
        for (int i = 0; i < 8; i++) Emulator.press(i % 2 == 0 ? 50 : 51);
        Emulator.press(54);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[92]);
        String[] table = { "1. PLAYER 1 20000", "2. PLAYER 2 18000", "3. PLAYER 3 16000", "4. ADADADAM 16000",
                "5. PLAYER 4 14000", "6. PLAYER 5 12000", "7. PLAYER 6 10000", "8. PLAYER 7 8000",
                "9. PLAYER 8 6000", "10. PLAYER 9 4000" };
        assertArrayEquals(table, GameEngine.currentMenu.values);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[2]);

        // Restarting without clearing keeps the saved record, so the table and the launch count
        // survive the restart.
        int starts = GameEngine.launchCount;
        restart(false);
        assertEquals(starts + 1, GameEngine.launchCount);   // each start is counted once the settings are loaded
        Emulator.select(GameEngine.texts[5]);
        Emulator.waitForMenu(GameEngine.texts[5]);
        Emulator.select(GameEngine.texts[13]);
        Emulator.waitForMenu(GameEngine.texts[92]);
        assertArrayEquals(table, GameEngine.currentMenu.values);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[5]);
        Emulator.select(GameEngine.texts[14]);
        Emulator.waitForMenu(GameEngine.texts[92]);
        // The other table still holds its default entry at place 4, so the new name went into one
        // table only.
        assertEquals("4. PLAYER 4 14000", GameEngine.currentMenu.values[3]);
    }

    @Test
    public void highScoreQualifiesAboveTheLastEntryAndGoesBelowTies() {
        restart(true);
        // The default tables run from 20000 down to 2000, so a score must beat 2000 to qualify.
        // Slots count from 0, so 4000, equal to the ninth entry, goes to slot 9 below it; 20000
        // ties the first entry and goes to slot 1, and 20001 goes to slot 0.
        assertFalse(GameEngine.isHighScore(1, 2000));
        assertTrue(GameEngine.isHighScore(1, 2001));
        assertEquals(9, GameEngine.findScoreSlot(1, 2001));
        assertEquals(9, GameEngine.findScoreSlot(1, 4000));
        assertEquals(1, GameEngine.findScoreSlot(1, 20000));
        assertEquals(0, GameEngine.findScoreSlot(1, 20001));
    }

    // ---- exit --------------------------------------------------------------------------------

    @Test
    public void exitAsksThenSavesSlotZeroAndEnds() throws Exception {
        restart(true);
        Emulator.select(GameEngine.texts[8]);
        Emulator.waitForMenu(GameEngine.texts[86]);
        // The exit question opens with texts[89] selected, and confirming it returns to the main
        // menu.
        assertEquals(GameEngine.texts[89], GameEngine.currentMenu.values[GameEngine.currentMenu.selected]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[2]);
        assertEquals(2, readSlotZero().length);   // the placeholder loadRecord(0) added
        GameEngine.vibrationEnabled = true;
        CaptureState.forcedLevel = 3;
        CaptureState.tier = 2;
        Emulator.select(GameEngine.texts[8]);
        Emulator.waitForMenu(GameEngine.texts[86]);
        // UP moves the selection to the other answer; keyPressed is called on the instance
        // directly, and waitForEnd then waits for the game to stop.
        Emulator.press(Emulator.UP);
        GameEngine.instance.keyPressed(Emulator.FIRE);
        waitForEnd();
        // resources.md 4.2: launchCount, vibration, avatar, theme, last input, 10 x 3 scores.
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(readSlotZero()));
        assertEquals(GameEngine.launchCount, data.readInt());
        assertTrue(data.readBoolean());
        assertEquals(3, data.readInt());
        assertEquals(2, data.readInt());
        // playerName is private, so it is read by reflection to compare with the saved string.
        Field input = GameEngine.class.getDeclaredField("playerName");
        input.setAccessible(true);
        assertEquals(input.get(null), data.readUTF());
        for (int r = 0; r < 10; r++) {
            for (int table = 0; table < 3; table++) {
                // Rows are stored in order, each with its three tables' score and name, and all
                // still hold the defaults (10 - r) * 2000 and PLAYER r + 1.
                assertEquals((10 - r) * 2000, data.readInt());
                assertEquals("PLAYER " + (r + 1), data.readUTF());
            }
        }
        assertEquals(0, data.available());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /**
     * Ends a running MIDlet and starts a new one at the main menu. clearStore deletes the record
     * store first.
     */
    static void restart(boolean clearStore) {
        // Waits for the old game to stop fully before deleting the store or starting a new one.
        if (GameEngine.running) { GameEngine.quit(); waitForEnd(); }
        if (clearStore) deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
        Emulator.toMainMenu(JAD);
    }

    static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Only files named TEMPLATE.rs are removed, in any subfolder; the assert makes a
            // failed delete fail the test instead of leaving old data behind.
            if (f.isDirectory()) deleteStores(f);
            else if (f.getName().equals("TEMPLATE.rs")) assertTrue(f.delete());
        }
    }

    /** Waits until the game loop has stopped and its thread has left GameEngine.run. */
    static void waitForEnd() {
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() {
                // Both checks are needed: running can be false while the loop thread is still
                // inside GameEngine.run.
                if (GameEngine.running) return false;
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                    for (StackTraceElement e : stack)
                        if (e.getClassName().equals("GameEngine") && e.getMethodName().equals("run")) return false;
                return true;
            }
        });
    }

    static byte[] readSlotZero() throws Exception {
        // Opens the existing store without creating one and reads record id 1, the first record;
        // the store is closed in finally even if reading fails.
        RecordStore store = RecordStore.openRecordStore("TEMPLATE", false);
        try { return store.getRecord(1); } finally { store.closeRecordStore(); }
    }

    static void toPlayerCount() {
        Emulator.select(GameEngine.texts[3]);
        Emulator.waitForMenu(GameEngine.texts[11]);
        Emulator.select(GameEngine.texts[15]);
        Emulator.waitForMenu(GameEngine.texts[17]);
        Emulator.select(GameEngine.texts[18]);
        Emulator.waitForMenu(GameEngine.texts[16]);
    }

    static void waitForInput(final TextRecord menu) {
        Emulator.waitFor(new Emulator.Check() {
            // Input screens are recognised as state 60 with the given menu current and subState 2.
            public boolean done() { return GameEngine.state == 60 && GameEngine.currentMenu == menu && GameEngine.subState == 2; }
        });
    }

    /** Types on the number keys, pausing only before a letter on the same key, and confirms. */
    static void enter(String text) {
        // last is the key of the previous letter; -1 means none.
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            for (int key = 0; key < 8; key++) {
                int at = GameEngine.texts[108 + key].indexOf(text.charAt(i));
                if (at < 0) continue;
                // A letter on the same key as the one before needs a 20-frame pause first,
                // otherwise the taps would keep cycling the previous letter.
                if (key == last) Emulator.frames(20);
                // A letter at position at of its group needs at + 1 taps, so the third letter of a
                // group takes three presses.
                for (int tap = 0; tap <= at; tap++) Emulator.press(50 + key);
                last = key;
            }
        }
        Emulator.press(Emulator.LEFT_SOFT);
    }

    static void waitForGuessing() {
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() { return GameEngine.state == 120 && Emulator.game() != null && Emulator.game().screenState == 0; }
        });
    }

    /** Sends each new letter of the word: its key until the cursor shows it, then fire. */
    static void guess(String word) {
        // Repeated letters and spaces are skipped; the first tap is always sent, then up to five
        // taps in all until the cursor shows the letter, which is asserted before FIRE.
        waitForGuessing();
        String sent = "";
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (sent.indexOf(c) >= 0 || c == ' ') continue;
            sent += c;
            for (int key = 0; key < 8; key++) {
                if (GameEngine.texts[108 + key].indexOf(c) < 0) continue;
                for (int tap = 0; tap < 5 && (tap == 0 || Emulator.game().currentLetter != c); tap++) Emulator.press(50 + key);
                assertEquals(c, Emulator.game().currentLetter);
                Emulator.press(Emulator.FIRE);
            }
        }
    }
}
