/*
 * Drives whole rounds through the emulator with key presses and waits, and checks the CaptureState
 * statics and the running game's fields against the scoring and guessing rules. The helpers chain
 * together: home returns to the main menu, toNewGame and startToCategories go through Play, a mode
 * and Start, pickCategory starts a round, guess and guessAll enter letters, and waitForTally and
 * badgeColour read the result. One MIDlet serves all tests, so each test must end back on a menu,
 * and each sets CaptureState.tier before its rounds because the value stays between tests. As the
 * tests show, screenState 0 is guessing, 1 a loss, 4 a win and 7 the tally.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rounds in the quick, challenge and timed modes, from the menus to a win and to a loss, with the
 * score tally and grade, and the guessing, scoring and timer rules they rest on. One MIDlet runs
 * for the whole class; each test starts from the main menu. Round.jad sets ms-cheatPuzzle to
 * BANANA, the answer of every quick game.
 */
public class RoundTest {

    @BeforeClass
    public static void start() {
        Emulator.toMainMenu("src/test/resources/Round.jad");
    }

    private static String text(int i) { return GameEngine.texts[i]; }

    private static void home() {
        // Shows the main menu directly, whatever menu or round the last test left, and puts the
        // cursor back on the first entry.
        GameEngine.showMenu(GameEngine.mainMenu);
        GameEngine.mainMenu.selected = 0;
        Emulator.waitForMenu(text(2));
    }

    private static void waitForMenu(final TextRecord menu) {
        Emulator.waitFor(new Emulator.Check() {
            // Matches a menu by identity rather than by title, in state 60, and not while subState
            // is 1.
            public boolean done() { return GameEngine.state == 60 && GameEngine.currentMenu == menu && GameEngine.subState != 1; }
        });
    }

    private static void waitForScreen(final int screenState) {
        Emulator.waitFor(new Emulator.Check() {
            // Emulator.game() can be null before the round is set up, so it is checked before its
            // screenState is read.
            public boolean done() { return GameEngine.state == 120 && Emulator.game() != null && Emulator.game().screenState == screenState; }
        });
    }

    /** Play and a mode, to the New game menu. */
    private static void toNewGame(int modeText) {
        home();
        Emulator.select(text(3));
        Emulator.waitForMenu(text(11));
        Emulator.select(text(modeText));
        Emulator.waitForMenu(text(17));
    }

    /** Start, past an old save or the one-time difficulty notice, to the categories. */
    private static void startToCategories(int tier) {
        Emulator.select(text(18));
        Emulator.waitForMenu(null);
        // An old save brings the confirm menu first, and text 89 goes past it.
        if (GameEngine.currentMenu == GameEngine.confirmMenu) {
            Emulator.select(text(89));
            Emulator.waitForMenu(null);
        }
        // The locked notice shows only once; FIRE leads on to the theme menu, where text 253 moves
        // on to the categories.
        if (GameEngine.currentMenu == GameEngine.lockedMenu) {
            Emulator.press(Emulator.FIRE);
            waitForMenu(GameEngine.themeMenu);
            Emulator.select(text(253));
        }
        Emulator.waitForMenu(text(20));
        // tier is set after the menus so that the round picked next uses it: at 1 that round
        // starts with 3 misses counted, at 2 with 6.
        CaptureState.tier = tier;
    }

    /** The menu a lost round in modes 1 and 2 leads to. */
    private static void assertLostRoundMenu() {
        Emulator.waitForMenu(null);
        // levelScores is indexed by mode minus one, so mode 1 checks slot 0; a high score leads to
        // unusedMenu, otherwise to the hint or main menu.
        if (GameEngine.isHighScore(CaptureState.playMode - 1, CaptureState.levelScores[CaptureState.playMode - 1])) {
            assertSame(GameEngine.unusedMenu, GameEngine.currentMenu);
        } else {
            assertTrue(GameEngine.currentMenu == GameEngine.hintMenu || GameEngine.currentMenu == GameEngine.mainMenu);
        }
    }

    /** Picks the first category and waits for guessing to begin after the round's intro. */
    private static CaptureState pickCategory() {
        Emulator.waitForMenu(text(20));
        Emulator.press(Emulator.FIRE);
        // The round opens with an intro, and screenState 0 marks the start of guessing.
        waitForScreen(0);
        return Emulator.game();
    }

    /** Moves the letter cursor with the letter's number key, then sends it with select. */
    private static void guess(char letter) {
        // Texts 108 to 115 hold the letters of the 8 number keys, and each press of a key moves to
        // the next letter of its group. Up to 5 presses are made until currentLetter matches, so a
        // letter third in its group takes three presses from the start of the group.
        for (int group = 0; group < 8; group++) {
            if (text(108 + group).indexOf(letter) >= 0) {
                for (int i = 0; i < 5 && Emulator.game().currentLetter != letter; i++) Emulator.press(GameEngine.numberKeys[group]);
                // Fails if 5 presses did not reach the letter.
                assertEquals(letter, Emulator.game().currentLetter);
                Emulator.press(Emulator.FIRE);
                return;
            }
        }
        fail("no key for " + letter);
    }

    private static void guessAll(char[] letters) {
        // Stops as soon as the round ends, so leftover letters are not sent to a won or lost
        // round.
        for (int i = 0; i < letters.length && Emulator.game().screenState == 0; i++) guess(letters[i]);
    }

    /** Wrong letters, cheapest to reach first. */
    private static char[] wrongLetters() {
        // Letters are ordered by their place in their key's group, place 0 first, so those needing
        // the fewest presses come first; letters at place 4 or later are left out.
        char[] wrong = CaptureState.unguessedSet.clone();
        StringBuffer sorted = new StringBuffer();
        for (int place = 0; place < 4; place++) {
            for (int i = 0; i < wrong.length; i++) {
                for (int group = 0; group < 8; group++) {
                    if (text(108 + group).indexOf(wrong[i]) == place) sorted.append(wrong[i]);
                }
            }
        }
        return sorted.toString().toCharArray();
    }

    private static void waitForTally(final CaptureState game) {
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return game.screenState == 7 && game.tallyStep >= 6; } });
    }

    /** The grade badge's colour at its centre once its outline has shrunk: A gold, B silver, C bronze, D grey. */
    private static int badgeColour(final CaptureState game) {
        // The pixel read is at x 88, the middle of 176, and y 104 - 50 + 26 + 39 = 119.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return game.animTime < 512; } });
        return Emulator.screen()[(104 - 50 + 26 + 39) * 176 + 88] & 0xffffff;
    }

    @Test
    public void quickGameIsWonWithGradeAndLostToMisses() {
        home();
        CaptureState.tier = 0;
        // With hintMenuPending set, the loss later in this test leads to the hint menu.
        CaptureState.hintMenuPending = true;
        Emulator.select(text(12));
        waitForScreen(0);
        CaptureState game = Emulator.game();
        assertEquals(0, CaptureState.playMode);
        assertEquals("BANANA", new String(CaptureState.answerChars));
        // B, A and N complete BANANA with no miss, which grades A.
        guessAll(new char[]{'B', 'A', 'N'});
        assertEquals(4, game.screenState);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForTally(game);
        assertEquals('A', CaptureState.grade);
        assertEquals(0xF0C020, badgeColour(game));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(text(2));

        Emulator.select(text(12));
        waitForScreen(0);
        game = Emulator.game();
        // Ten wrong letters lose the quick game.
        guessAll(wrongLetters());
        assertEquals(10, CaptureState.guessCount);
        assertEquals(1, game.screenState);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForMenu(GameEngine.hintMenu);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(text(2));
    }

    @Test
    public void challengeRoundIsScoredForMissesThenLost() {
        toNewGame(13);
        startToCategories(0);
        CaptureState game = pickCategory();
        assertEquals(1, CaptureState.playMode);
        assertEquals(1, CaptureState.playerSkill);
        // No clock runs in this mode.
        int seconds = CaptureState.secondsLeft;
        // One wrong letter first, then every missing letter, wins the round with exactly one miss.
        guess(CaptureState.unguessedSet[0]);
        guessAll(CaptureState.unguessedLetters.clone());
        assertEquals(4, game.screenState);
        assertEquals(seconds, CaptureState.secondsLeft);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForTally(game);
        // One miss at tier 0: 1000 + 9 * 100, counted up line by line.
        assertEquals(text(33) + " 1", game.panelLines[0]);
        assertEquals("1000", game.panelLines[2]);
        assertEquals("900", game.panelLines[3]);
        assertEquals("1900", game.panelLines[4]);
        assertEquals("1900", game.panelLines[5]);
        // The round's score goes into slot 0, which belongs to mode 1.
        assertEquals(1900, CaptureState.levelScores[0]);
        assertEquals('B', CaptureState.grade);
        assertEquals(0xC0C0C0, badgeColour(game));
        Emulator.press(Emulator.LEFT_SOFT);

        // Hard: 6 misses counted from the start, so 4 more lose.
        CaptureState.tier = 2;
        // Leaving the tally returns to the categories, so the next round starts without the New
        // game menu.
        game = pickCategory();
        assertEquals(2, CaptureState.playerSkill);
        assertEquals(6, CaptureState.guessCount);
        guessAll(wrongLetters());
        assertEquals(1, game.screenState);
        assertEquals(10, CaptureState.guessCount);
        // A lost round leaves levelLocked false and keeps the level score at 1900.
        assertFalse(CaptureState.levelLocked);
        Emulator.press(Emulator.LEFT_SOFT);
        assertLostRoundMenu();
        assertEquals(1900, CaptureState.levelScores[0]);
    }

    @Test
    public void timedRoundIsScoredForTimeAtItsTierThenLostWhenTimeRunsOut() {
        toNewGame(14);
        startToCategories(1);
        CaptureState game = pickCategory();
        assertEquals(2, CaptureState.playMode);
        // Normal difficulty starts with 3 misses counted.
        assertEquals(3, CaptureState.guessCount);
        // With no miss of its own the round is won, and the clock is read at the win.
        guessAll(CaptureState.unguessedLetters.clone());
        assertEquals(4, game.screenState);
        int seconds = CaptureState.secondsLeft;
        assertTrue(seconds > 60 && seconds < 90);
        Emulator.press(Emulator.LEFT_SOFT);
        // In this mode the first left soft press after the win leads to screen 7, and a second one
        // starts the tally.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return Emulator.game().screenState == 7; } });
        Emulator.press(Emulator.LEFT_SOFT);
        waitForTally(game);
        // Seconds left * 10, times 2 at Normal; no miss beyond the head start grades A.
        assertEquals(seconds * 10 * 2, CaptureState.lastEarned);
        assertEquals(1000 + seconds * 20, CaptureState.levelScores[1]);
        assertEquals("" + seconds * 10, game.panelLines[3]);
        assertEquals("" + (1000 + seconds * 20), game.panelLines[5]);
        assertEquals('A', CaptureState.grade);
        Emulator.press(Emulator.LEFT_SOFT);

        game = pickCategory();
        // A new round starts with more than 85 seconds; setting 1 second lets the clock run out
        // within the wait.
        assertTrue(CaptureState.secondsLeft > 85);
        CaptureState.secondsLeft = 1;
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return Emulator.game().screenState == 1; } });
        // Running out of time loses the round without adding misses, so guessCount stays at the
        // head start of 3.
        assertEquals(0, CaptureState.secondsLeft);
        assertEquals(3, CaptureState.guessCount);
        Emulator.press(Emulator.LEFT_SOFT);
        assertLostRoundMenu();
    }

    @Test
    public void rightLetterRevealsEveryPlaceWrongOneCountsOnceInOrder() {
        home();
        CaptureState.tier = 0;
        Emulator.select(text(12));
        waitForScreen(0);
        // A appears at places 1, 3 and 5 of BANANA.
        guess('A');
        // Each place bursts after the one before, and shows when its burst ends.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return CaptureState.revealFlags[0][5] == 1; } });
        Emulator.frames(5);
        assertArrayEquals(new byte[]{0, 1, 0, 1, 0, 1}, CaptureState.revealFlags[0]);
        assertEquals("BN", new String(CaptureState.unguessedLetters));
        assertEquals(0, CaptureState.guessCount);
        // Z is sent twice but counts only once, and wrongLetters lists CZ even though Z came
        // first.
        guess('Z');
        guess('Z');
        guess('C');
        assertEquals(2, CaptureState.guessCount);
        assertEquals("CZ", CaptureState.wrongLetters);
        assertEquals(0, Emulator.game().screenState);
    }

    @Test
    public void categoryTopicsWrapAndTheTwentiethRoundEndsTheGame() {
        toNewGame(13);
        // Each category has offered its last topic.
        for (int i = 0; i < CaptureState.shuffledBytes.length; i++) CaptureState.shuffledBytes[i] = 9;
        startToCategories(0);
        for (int i = 0; i < 3; i++) {
            // Each of the 3 offered categories takes its topic from place 9 of its shuffle table,
            // and its counter wraps back to 0.
            int category = GameEngine.currentMenu.bytes[i];
            assertEquals(CaptureState.shuffleTables[category][9], GameEngine.offsetValues[i]);
            assertEquals(0, CaptureState.shuffledBytes[category]);
        }
        // playerSkill counts rounds: 19 becomes 20 when the twentieth round is picked.
        CaptureState.playerSkill = 19;
        CaptureState game = pickCategory();
        assertEquals(20, CaptureState.playerSkill);
        guessAll(CaptureState.unguessedLetters.clone());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return Emulator.game().screenState == 7; } });
        Emulator.press(Emulator.LEFT_SOFT);
        waitForTally(game);
        // The twentieth round's tally sets levelLocked; leaving it shows the info menu, clears the
        // flag and moves the count to 21.
        assertTrue(CaptureState.levelLocked);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForMenu(GameEngine.infoMenu);
        assertFalse(CaptureState.levelLocked);
        assertEquals(21, CaptureState.playerSkill);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(text(2));
    }
}
