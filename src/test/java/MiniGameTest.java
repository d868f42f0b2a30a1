import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three mini-games, reached as the program reaches them: a won third round of a challenge
 * game, the tally, the tip message, showTip and the game's intro, then played with keys.
 */
public class MiniGameTest {

    @BeforeClass
    public static void startChallenge() {
        Emulator.toMainMenu("src/main/resources/Main.jad");
        Emulator.select(GameEngine.texts[3]);
        Emulator.waitForMenu(GameEngine.texts[11]);
        Emulator.select(GameEngine.texts[13]);
        Emulator.waitForMenu(GameEngine.texts[17]);
        Emulator.select(GameEngine.texts[18]);
        Emulator.waitForMenu(GameEngine.texts[252]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[252]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[20]);
    }

    /** After a failed test: leaves the pause menu, a mini-game or a message as a player would. */
    @Before
    public void leaveLeftovers() {
        for (int i = 0; i < 6; i++) {
            if (GameEngine.state == 60 && GameEngine.currentMenu == GameEngine.pauseMenu) {
                Emulator.select(GameEngine.texts[22]);
            } else if (GameEngine.state == 120 && Emulator.game().screenState == 9 && CaptureState.minigamePhase == 1) {
                CaptureState.secondsLeft = 1;
                Emulator.frames(20);
            } else if (GameEngine.state == 120 && Emulator.game().screenState == 9 || GameEngine.state == 60 && GameEngine.currentMenu.size == 2) {
                Emulator.press(Emulator.FIRE);
                Emulator.frames(10);
            } else {
                return;
            }
        }
    }

    // ---- one test per mini-game ----

    @Test
    public void letterCatchIsWonWith250CoinsAndRevealsALetterNextRound() {
        winThirdRound();
        openMinigame(0, true);
        play();
        assertTrue(catchLetter() >= 10);
        set(Emulator.game(), "coins", 240);
        assertTrue(catchLetter() >= 250);
        CaptureState.secondsLeft = 1;
        Emulator.waitForMenu(GameEngine.texts[74]);
        assertEquals(GameEngine.texts[75], message());
        assertEquals(0, CaptureState.pendingAction);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[20]);
        // The reward is paid as the next round starts: one letter shown and the reward used up.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 120 && Emulator.game().screenState == 0; } });
        assertEquals(-1, CaptureState.pendingAction);
        assertEquals(GameEngine.texts[81], get(Emulator.game(), "message"));
    }

    @Test
    public void slidePuzzleIsWonByKeysAndGivesReward1() {
        winThirdRound();
        openMinigame(1, true);
        play();
        int[] keys = solution();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(1, CaptureState.minigamePhase);
            tap(keys[i]);
        }
        assertEquals(2, CaptureState.minigamePhase);
        assertEquals(1, CaptureState.pendingAction);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[74]);
        assertEquals(GameEngine.texts[76], message());
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[20]);
    }

    @Test
    public void unscrambleIsWonByTypingTheWordAndGivesReward2() {
        winThirdRound();
        openMinigame(2, true);
        play();
        char[] answer = (char[]) get(Emulator.game(), "answerWord");
        assertFalse(new String(answer).equals(get(Emulator.game(), "scrambledWord")));
        for (int i = 0; i < answer.length; i++) {
            if (answer[i] != ' ') { pick(answer[i]); tap(Emulator.FIRE); }
        }
        assertEquals(new String(answer), new String((char[]) get(Emulator.game(), "guessedWord")));
        assertEquals(2, CaptureState.minigamePhase);
        assertEquals(2, CaptureState.pendingAction);
        assertEquals(5000, CaptureState.hurryTimer);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[74]);
        assertEquals(GameEngine.texts[77], message());
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[20]);
    }

    // ---- rules ----

    @Test
    public void slidePuzzleKeysMoveTheTileBesideTheGapAndStopAtTheEdge() {
        winThirdRound();
        openMinigame(1, false);
        char[] goal = (char[]) get(Emulator.game(), "boardGoal");
        assertEquals("the board is the goal's letters", sorted(goal), sorted(board()));
        assertFalse(new String(goal).equals(new String(board())));
        // Keys do nothing before the game is started.
        String before = new String(board());
        Emulator.press(Emulator.UP);
        assertEquals(before, new String(board()));
        play();
        // Walk the gap to the top left corner: DOWN brings the tile above down, RIGHT the tile on
        // the left across.
        while (new String(board()).indexOf('\0') > 2) { slide(Emulator.DOWN, -3); }
        while (new String(board()).indexOf('\0') > 0) { slide(Emulator.RIGHT, -1); }
        slideAtEdge(Emulator.DOWN);
        slideAtEdge(Emulator.RIGHT);
        slide(Emulator.UP, 3);
        slide(Emulator.LEFT, 1);
        slide(Emulator.UP, 3);
        slide(Emulator.LEFT, 1);
        assertEquals(8, new String(board()).indexOf('\0'));
        slideAtEdge(Emulator.UP);
        slideAtEdge(Emulator.LEFT);
        CaptureState.secondsLeft = 1;
        Emulator.waitForMenu(GameEngine.texts[79]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[20]);
    }

    @Test
    public void unscrambleTakesAnUnusedWordOfAtMost16LettersAndSkipsItsSpace() {
        winThirdRound();
        String[] lists = new String[GameEngine.texts.length];
        System.arraycopy(GameEngine.texts, 0, lists, 0, lists.length);
        try {
            // Every word list offers a word over 16 letters, a used word and one that fits.
            for (int c = 0; c < CaptureState.hintSizes.length; c++) {
                for (int v = 0; v < CaptureState.hintSizes[c]; v++) {
                    GameEngine.texts[new int[] { 133, 153, 173, 193, 213, 232 }[c] + v] = "ABCDEFGHIJKLMNOPQR\nSPARROW\nGO UP";
                }
            }
            CaptureState.clearUsedWords();
            CaptureState.usedWords[0] = "SPARROW";
            CaptureState.usedCount = 1;
            openMinigame(2, false);
        } finally {
            System.arraycopy(lists, 0, GameEngine.texts, 0, lists.length);
        }
        assertEquals("GO UP", get(Emulator.game(), "currentWord"));
        assertEquals("GO UP", CaptureState.usedWords[1]);
        assertEquals("OG UP", get(Emulator.game(), "scrambledWord"));
        assertEquals("__ __", new String((char[]) get(Emulator.game(), "guessedWord")));
        play();
        pick('O');
        tap(Emulator.FIRE);
        assertEquals("a wrong letter fills nothing", "__ __", new String((char[]) get(Emulator.game(), "guessedWord")));
        pick('G');
        tap(Emulator.FIRE);
        pick('O');
        tap(Emulator.FIRE);
        assertEquals("the space is skipped", 3, ((Integer) get(Emulator.game(), "answerPos")).intValue());
        pick('U');
        tap(Emulator.FIRE);
        pick('P');
        tap(Emulator.FIRE);
        assertEquals(2, CaptureState.minigamePhase);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[74]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[20]);
    }

    @Test
    public void clockGives60SecondsCountsOnlyInPlayAndUnder250CoinsEndsInTimeUp() {
        winThirdRound();
        int reward = CaptureState.pendingAction;
        openMinigame(0, false);
        Emulator.sleep(1100);
        assertEquals("no count before the start key", 60, CaptureState.secondsLeft);
        long start = System.currentTimeMillis();
        play();
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return CaptureState.secondsLeft == 59; } });
        long took = System.currentTimeMillis() - start;
        assertTrue("a second took " + took, took > 900 && took < 2000);
        // Time in the pause menu is not charged.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[10]);
        int left = CaptureState.secondsLeft;
        Emulator.sleep(1200);
        Emulator.select(GameEngine.texts[22]);
        assertEquals(left, CaptureState.secondsLeft);
        // 240 coins at the end are not enough for the reward.
        set(Emulator.game(), "coins", 240);
        CaptureState.secondsLeft = 1;
        Emulator.waitForMenu(GameEngine.texts[79]);
        assertEquals(GameEngine.texts[80], message());
        assertEquals(0, CaptureState.secondsLeft);
        assertEquals(reward, CaptureState.pendingAction);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[20]);
    }

    // ---- helpers ----

    /** From the categories menu, or a round in play, wins the round as the third of the game. */
    static void winThirdRound() {
        if (GameEngine.state == 60) { Emulator.press(Emulator.FIRE); }
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 120 && Emulator.game().screenState == 0; } });
        CaptureState.playerSkill = 3;
        char[] letters = CaptureState.unguessedLetters.clone();
        for (int i = 0; i < letters.length; i++) { pick(letters[i]); tap(Emulator.FIRE); }
        // Key 64 skips the won sequence and the count-up of the tally.
        while (Emulator.game().screenState != 7 || Emulator.game().tallyStep < 6) { Emulator.press(Emulator.LEFT_SOFT); }
    }

    /**
     * From the finished tally opens the mini-game of this kind. first sets the flags as they are
     * at start, so the tip message and the game's intro show; otherwise showTip starts the game.
     */
    static void openMinigame(int kind, boolean first) {
        CaptureState.tipMenuPending = first;
        CaptureState.tipPending[kind] = first;
        GameEngine.random = seeded(kind);
        Emulator.press(Emulator.LEFT_SOFT);
        if (first) {
            Emulator.waitForMenu(GameEngine.texts[66]);
            assertEquals(GameEngine.texts[67], message());
            GameEngine.random = seeded(kind);
            Emulator.press(Emulator.FIRE);
            Emulator.waitForMenu(GameEngine.texts[68 + kind]);
            assertEquals(GameEngine.texts[71 + kind], message());
            assertFalse(CaptureState.tipPending[kind]);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 120 && Emulator.game().screenState == 9; } });
        assertEquals(kind, Emulator.game().gameKind);
        assertEquals(0, CaptureState.minigamePhase);
        assertEquals(60, CaptureState.secondsLeft);
    }

    /** The start key of phase 0. */
    static void play() {
        Emulator.press(Emulator.FIRE);
        assertEquals(1, CaptureState.minigamePhase);
    }

    /** A Random whose next draws below 3 all give kind, so showTip picks that mini-game. */
    static Random seeded(int kind) {
        for (long seed = 0; ; seed++) {
            Random random = new Random(seed);
            boolean all = true;
            for (int i = 0; i < 6 && all; i++) { all = Math.abs(random.nextInt() % 3) == kind; }
            if (all) { return new Random(seed); }
        }
    }

    /** Waits for a falling letter, selects it with its number key and catches it, 10 coins for each item of it; returns the coins. */
    static int catchLetter() {
        final int[] items = (int[]) get(Emulator.game(), "fallingItems");
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return items[0] == 1; } });
        char letter = (char) items[3];
        pick(letter);
        tap(Emulator.FIRE);
        for (int i = 0; i < items.length; i += 4) { assertFalse(items[i] == 1 && items[i + 3] == letter); }
        return ((Integer) get(Emulator.game(), "coins")).intValue();
    }

    /** A press read by the game: two frames pass before the key is let go. */
    static void tap(int keyCode) {
        GameEngine engine = (GameEngine) GameEngine.instance;
        engine.keyPressed(keyCode);
        Emulator.frames(2);
        engine.keyReleased(keyCode);
    }

    /** Presses the number key of letter c until it is the current letter. */
    static void pick(char c) {
        for (int key = 0; key < 8; key++) {
            if (GameEngine.texts[108 + key].indexOf(c) >= 0) {
                for (int i = 0; i < 5 && ((Character) get(Emulator.game(), "currentLetter")).charValue() != c; i++) { tap(50 + key); }
            }
        }
        assertEquals(c, ((Character) get(Emulator.game(), "currentLetter")).charValue());
    }

    static char[] board() { return (char[]) get(Emulator.game(), "boardState"); }

    /** Presses key and checks the tile at gap + offset moved into the gap. */
    static void slide(int key, int offset) {
        char[] before = board().clone();
        int gap = new String(before).indexOf('\0');
        tap(key);
        char[] after = board();
        assertEquals(before[gap + offset], after[gap]);
        assertEquals('\0', after[gap + offset]);
    }

    static void slideAtEdge(int key) {
        String before = new String(board());
        tap(key);
        assertEquals(before, new String(board()));
    }

    static String sorted(char[] chars) {
        char[] copy = chars.clone();
        java.util.Arrays.sort(copy);
        return new String(copy);
    }

    /** Keys that slide the board back to its goal, found breadth-first over the gap's moves. */
    static int[] solution() {
        String goal = new String((char[]) get(Emulator.game(), "boardGoal"));
        String start = new String(board());
        // UP brings the tile below the gap up, DOWN the one above down, LEFT the one on the right
        // across, RIGHT the one on the left.
        int[] keys = { Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT };
        int[] offsets = { 3, -3, 1, -1 };
        Map<String, String> from = new HashMap<String, String>();
        Map<String, Integer> how = new HashMap<String, Integer>();
        LinkedList<String> queue = new LinkedList<String>();
        from.put(start, null);
        queue.add(start);
        while (!from.containsKey(goal)) {
            String board = queue.removeFirst();
            int gap = board.indexOf('\0');
            for (int m = 0; m < 4; m++) {
                int tile = gap + offsets[m];
                if (tile < 0 || tile > 8 || (m >= 2 && tile / 3 != gap / 3)) { continue; }
                char[] next = board.toCharArray();
                next[gap] = next[tile];
                next[tile] = '\0';
                String key = new String(next);
                if (!from.containsKey(key)) { from.put(key, board); how.put(key, Integer.valueOf(m)); queue.add(key); }
            }
        }
        LinkedList<Integer> path = new LinkedList<Integer>();
        for (String board = goal; from.get(board) != null; board = from.get(board)) { path.addFirst(Integer.valueOf(keys[how.get(board).intValue()])); }
        int[] result = new int[path.size()];
        for (int i = 0; i < result.length; i++) { result[i] = path.get(i).intValue(); }
        return result;
    }

    /** The open message's lines joined again. */
    static String message() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameEngine.currentMenu.values.length; i++) { text.append(i == 0 ? "" : " ").append(GameEngine.currentMenu.values[i]); }
        return text.toString();
    }

    static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object target, String name) {
        try { return field(target, name).get(target); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void set(Object target, String name, int value) {
        try { field(target, name).setInt(target, value); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
