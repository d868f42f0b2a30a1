/*
 * Runs one round of a letter-guessing game and three timed mini-games. Static fields carry the
 * score, records, word and round counters across instances, while instance fields hold the sprites
 * and actors that the constructor loads. The constructor chooses a scene kind, loads it through
 * loadStage and applies the difficulty's head start of misses. The host then calls updateFrame and
 * draw once per frame, and both switch on mode. Letter presses go from handleInput to guessLetter,
 * which updates remainingLetters and wrongCount, queues the reveal effects and calls triggerAction
 * so the scene animates the hit, miss, win or loss. Static helpers at the end supply 8.8
 * fixed-point math, a sine table, colour blending and the sliding-tile board used by one
 * mini-game.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields outlive an instance, so a new instance built for the next round still sees the
 * difficulty, round number, scores and word state. Instance fields such as sprites, actors and
 * animation counters start fresh with each constructor call.
 */
public final class CaptureResult {
    private GameEngine host;
    /**
     * Slot returned by host.findHighscoreSlot in finishRound; it is shown one-based in the end
     * menu text, so slot 0 reads as 1.
     */
    public static int highscoreSlot = 0;
    /**
     * Running total per stage, indexed by levelIndex - 1 for levels 1 to 3. Each won round adds
     * bonusScore in updateFrame, and finishRound tests the total against the host's high scores.
     */
    public static int[] stageScores = new int[3];
    /**
     * Score for the round just won: 1000 plus timeBonus. The score panel counts up to it, and it
     * is added to stageScores.
     */
    public static int bonusScore = 0;
    /**
     * Set when a round is won. Level 1 uses (10 - wrongCount) * 100 * multiplier, so 2 misses on
     * difficulty 0 give 800. Level 2 uses timeLeft * 10 * multiplier, so 45 seconds on difficulty
     * 1 give 900.
     */
    public static int timeBonus = 0;
    /**
     * Letter 'A' to 'D' from pickGrade. It selects the outline path in setShapeByGrade and the
     * badge and palette shades in drawGrade. It holds '\0' until a round has been graded.
     */
    public static char grade = '\0';
    /**
     * State that both updateFrame and draw switch on: 0 play, 1 lost, 4 won, 5 text input, 6 round
     * intro, 7 score panel, 9 mini-game. In updateFrame, 3 and 8 return at once.
     */
    public int mode;
    public static boolean[] stageUnlocked = { true, true, true };
    /**
     * Cleared the first time a round number that is a multiple of three finishes its panel. That
     * first time shows the upgrade menu, and later multiples of three go to host.nextTurn.
     */
    public static boolean firstPlay = true;
    public int miniGameType = 0;
    /**
     * Mini-game phase: 0 waits for a confirm press, 1 runs the game and its clock, 2 waits for a
     * press before showing the result menu.
     */
    public static int phase = 0;
    /**
     * Rules for the round. Levels 0 and 1 have no clock, level 2 starts at 90 seconds and level 3
     * at 120 seconds. Level 3 also takes its word from pendingWord and scores into the per-player
     * highScores.
     */
    public static int levelIndex;
    /**
     * Index used by setRecord, so it must stay below 20 while records are written. It is also
     * shown in the intro message and panel header and decides the next step after the panel
     * (multiple of three, or 20 and above).
     */
    public static int roundNumber = 0;
    /**
     * Three parallel 20-entry record arrays written by setRecord at index roundNumber. The value
     * -1 marks an unused slot. They stay null until resetRecords runs.
     */
    public static byte[] recordKinds;
    public static byte[] recordLevels;
    public static short[] recordValues;
    /**
     * Length of GameCanvas.indexSequence, read once at class load. It bounds the random kind picks
     * and the wrap point of cycleIndex in the constructor.
     */
    public static final int choiceCount = GameCanvas.indexSequence.length;
    /**
     * Scene kind 0 to 6. It selects the branch taken in loadStage, updateGame, drawStage,
     * triggerAction and the end-of-round checks in updateFrame.
     */
    public int kind = GameCanvas.indexSequence[0];
    /**
     * When not -1, loadStage uses this kind instead of the requested one, except when stageId is
     * 19.
     */
    public static int forcedKind = -1;
    /**
     * Scratch array that loadStage and startLevel refill before each Actor.load call. After
     * loading, it holds only the last set assigned.
     */
    public SpriteSheet[] sprites;
    /**
     * In kind 3 it shares two sheets with the player's set for the weight actor. In kind 6 it
     * holds the four spark frames that resetSparks, tickSparks and drawSparks index.
     */
    public SpriteSheet[] secondarySprites;
    /**
     * What player, actors and enemies hold depends on kind. Kind 0 has ten riders in actors and
     * ten seats in enemies parented to player, kind 2 has twenty falling face parts in actors, and
     * kind 5 has nine clowns in actors and one car in enemies.
     */
    public Actor player;
    public Actor[] actors;
    public Actor[] enemies;
    /**
     * Sprite index inside player, found by name in loadStage. player.anchorPoint(player.path,
     * barIndex) gives the point where held items are drawn and launched from in kinds 3, 4 and 5.
     */
    public int barIndex;
    /**
     * Letters of text entry 116, read in the constructor. missingLetters keeps the letters of this
     * list that a word lacks.
     */
    public static char[] alphabet;
    /**
     * Distinct non-space letters of the word that are still unguessed. For CAT it starts as C, A,
     * T; guessing C and then A leaves T. Guessing T then ends the round, because removeChar keeps
     * a one-element array and guessLetter treats a single match as the win.
     */
    public static char[] remainingLetters;
    /**
     * Alphabet letters absent from the word; each wrong guess removes its letter.
     */
    public static char[] availableLetters;
    /**
     * The current word as characters, kept alongside fullWord, which the HUD prints when cheated
     * is set.
     */
    public static char[] wordChars;
    public static String levelLabel;
    public static String wordHint;
    /**
     * Hint wrapped to the width left beside the category icon; drawHud prints one line per entry.
     * The scramble mini-game reuses it for its own hint.
     */
    public static String[] hintLines;
    public int wordIndex;
    /**
     * Seconds left on the clock. tickTimer takes one per elapsed second and clamps it at 0, and
     * reset, guessLetter and the score formulas read it.
     */
    public static int timeLeft;
    /**
     * System time in milliseconds of the next one-second tick. tickTimer advances it by exactly
     * 1000, so late frames catch up one second per call.
     */
    public static long timerDeadline;
    /**
     * Miss limit, set to 10 whenever a word is loaded. guessLetter calls loseGame once wrongCount
     * reaches it.
     */
    public int maxMisses;
    /**
     * Misses so far, including the head start from resetMisses. The HUD shows 10 - wrongCount, and
     * the scene code picks actors, face parts and weight frames by wrongCount - 1.
     */
    public static int wrongCount;
    /**
     * Follows wrongCount when misses are added. Kinds 1 and 5 read it to choose the miss animation
     * and the clown to throw.
     */
    public static int displayedWrong;
    /**
     * Shared HUD sheets loaded by the constructor only when level is not 100. They stay null
     * otherwise, so the HUD and effect drawing needs a real level.
     */
    public SpriteSheet[] tileSprites = null;
    public SpriteSheet[] tileSpritesAlt = null;
    public SpriteSheet[] buttonSprites = null;
    public SpriteSheet[] effectSprites = null;
    public SpriteSheet[] hitSprites = null;
    public SpriteSheet markSprite = null;
    public SpriteSheet backgroundSprite = null;
    /**
     * focusIndex is the key row of the letter selector, focusFrame is the position inside that
     * key's letter string texts[108 + focusIndex], and currentLetter is the letter they select.
     */
    public int focusIndex = 0;
    public int focusFrame = 0;
    public char currentLetter;
    /**
     * One byte row per selector key, one byte per letter of that key's string. A value of 1 marks
     * the letter as used, which blocks selecting it again and shows the mark sprite.
     */
    public static byte[][] letterFlags = new byte[8][];
    /**
     * Wrong letters guessed this round, kept in ascending order by guessLetter and shown in the
     * sliding label.
     */
    public static String wrongLetters = "";
    /**
     * Word-list group and variant of the current word. chosenGroup also picks the category icon
     * drawn in the HUD.
     */
    public static int chosenGroup;
    public static int chosenVariant;
    /**
     * X of the wrong-letters label. drawHud parks it off-screen to the left and slides it in while
     * input is blocked.
     */
    public int labelX = 0;
    /**
     * Scaled size from GameEngine.scale150(20), used as the default headSize. centerX and centerY
     * are the screen centre minus this value, so a square of side 2 * headSize placed there is
     * centred.
     */
    public static final int defaultHeadSize = GameEngine.scale150(20);
    public static int headSize = defaultHeadSize;
    public static int centerX = GameEngine.halfScreenWidth - defaultHeadSize;
    public static int centerY = GameEngine.halfScreenHeight - defaultHeadSize;
    /**
     * headSprite and ticketSprite are the tiled strips and wheelSprites the three wheel frames,
     * all set by initSprites. drawScene tests the two strips for null before drawing them.
     */
    public SpriteSheet headSprite;
    public SpriteSheet ticketSprite;
    public SpriteSheet[] wheelSprites;
    public SpriteSheet[] iconSprites;
    public SpriteSheet[] badgeSprites;
    /**
     * flashTimer counts down the frames of the hit or miss flash set by startFlash. flashIndex
     * selects the tile, icon and path: 0 for a check, 1 for a cross.
     */
    public int flashTimer;
    public int flashIndex;
    /**
     * Four scrolling positions used in pairs: tiles 0 and 1 share one strip and 2 and 3 another.
     * The two tiles of a pair start one width apart and wrap by adding two widths, so the strip
     * never shows a gap.
     */
    public int[] scrollX = new int[4];
    public int[] scrollY = new int[4];
    public int[] scrollWidth = new int[4];
    /**
     * wheelX is 8.8 fixed point, so wheelSpeed -32 moves the wheel one pixel every eight frames.
     * wheelY and wheelIndex are rerolled each time the wheel leaves the left edge.
     */
    public int wheelX;
    public int wheelY;
    public int wheelSpeed;
    public int wheelIndex;
    /**
     * Sprite index in player found by name in loadStage. Kind 2 anchors the face parts to it, and
     * kind 1 with stageId 19 draws it as the head.
     */
    public int bigheadFrame;
    /**
     * Frames left for the sliding banner. While it is above zero the category icon and hint are
     * hidden, and letter presses reset it to zero.
     */
    public int bannerTimer = 0;
    public String bannerText = "";
    /**
     * Pool of 25 reveal effects held in parallel arrays. effectActive is 0 for free, 1 for waiting
     * out effectTimer and 2 for animating. effectTarget and effectSlot give the row and column of
     * the letter to reveal, or -1 for none.
     */
    public short[] effectX = new short[25];
    public short[] effectY = new short[effectX.length];
    public short[] effectTimer = new short[effectX.length];
    public short[] effectActive = new short[effectX.length];
    public short[] effectFrame = new short[effectX.length];
    public short[] effectTick = new short[effectX.length];
    public short[] effectTarget = new short[effectX.length];
    public short[] effectSlot = new short[effectX.length];
    /**
     * Background sheets per kind: three fixed pieces in kind 1, two tiled strips scrolled with
     * scrollX in kind 4 and two fixed-point scrolled layers in kind 6.
     */
    public SpriteSheet[] menuSprites;
    /**
     * The value 19 switches the constructor and kind 1 to the variant that uses overlaySprite and
     * attaches bigheadSprite to the player.
     */
    public static int stageId;
    public static SpriteSheet titleSprite;
    public static SpriteSheet loseSprite;
    /**
     * Static sheets supplied from elsewhere. Both may be null, and each use tests for that before
     * drawing or attaching.
     */
    public static SpriteSheet bigheadSprite = null;
    public static SpriteSheet overlaySprite = null;
    /**
     * Set until the welcome menu has been shown once, after the first level-0 round ends or
     * finishRound finds no high score.
     */
    public static boolean tutorialPending = true;
    /**
     * Order in which kind 5 throws and draws its clowns. Its length of nine also sizes the clown
     * array, and triggerAction throws drawOrder[displayedWrong - 1].
     */
    public static final int[] drawOrder = { 0, 1, 2, 7, 8, 5, 6, 3, 4 };
    /**
     * X of the road stripe in kind 4. It moves left by player.speed * 16 per frame and restarts at
     * the right edge.
     */
    public int scrollOffset = 0;
    /**
     * Frames until the next exhaust puff in kind 4, rerolled to between 1 and 3 after each spawn.
     */
    public int spawnCountdown = 0;
    /**
     * Sheet built from bigheadSprite for stageId 19 and attached to the player under the name
     * "Bighead".
     */
    public SpriteSheet bigheadDisplay;
    /**
     * Added to the word box's y. Mode 7 raises it by 4 per frame up to half the screen height,
     * sliding the box down under the score panel.
     */
    public int offsetY = 0;
    /**
     * Milliseconds left in the miss-free bonus. updateGame takes 60 per frame, so 5000 lasts about
     * 84 frames, and drawHud shows it in whole seconds.
     */
    public static int bonusTimer;
    /**
     * 0, 1 or 2. It sets the head start of misses (0, 3 or 6), the score multiplier (1, 2 or 5)
     * and the grade bands in pickGrade.
     */
    public static int difficulty = 0;
    /**
     * Number of players in level 3 and the one-based index of the current one;
     * highScores[scoreIndex - 1] belongs to that player.
     */
    public static int maxScores = 2;
    public static int scoreIndex = 0;
    /**
     * Hint and word supplied for level 3, where loadWord uses them instead of the word lists.
     */
    public static String scoreHint = "";
    public static String pendingWord = "";
    /**
     * Set by the constructor for real levels. Cleared on a loss, on a win in levels 0 and 3, and
     * when a round's end animation completes.
     */
    public static boolean playing = false;
    /**
     * When set, the constructor keeps the previous pendingKind and, in level 2, the remaining
     * time. The constructor clears it at the end.
     */
    public static boolean returnedFromMenu = false;
    /**
     * False while the constructor runs, then true. launchEnemy and kind 4's miss reaction read it,
     * so the head-start misses play without jumps or upward throws.
     */
    public boolean initialized = false;
    public int animCounter = 0;
    /**
     * Six sparks for kind 6, each with an x, a y and a frame into secondarySprites.
     */
    private int[] sparkX = new int[6];
    private int[] sparkY = new int[sparkX.length];
    private int[] sparkFrame = new int[sparkX.length];
    /**
     * Kind for the next round, chosen in the constructor for levels 1 to 3. It survives between
     * instances because it is static.
     */
    public static int pendingKind;
    /**
     * Position in GameCanvas.indexSequence for rounds after the second; it wraps to 0 past
     * choiceCount - 1.
     */
    public static int cycleIndex = 0;
    /**
     * Eight-entry parallel arrays of player names, finished flags and scores for level 3.
     * showHighScores sorts the first maxScores entries.
     */
    public static String[] highScoreNames = { "", "", "", "", "", "", "", "" };
    public static boolean[] highScoreValid = { false, false, false, false, false, false, false, false };
    public static int[] highScores = { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Three shades per grade, read at index grade * 3 to grade * 3 + 2. drawGrade draws the
     * outline three times, from the lightest trailing copy to the front one.
     */
    public int[] colorPalette = { 2183186, 4494635, 6936647, 1136232, 1606559, 2144479, 5583627, 10576150, 14649120,
            6628638, 10566449, 14177607 };
    /**
     * The word split into wrapped display lines, one char array per line. letterRevealed has the
     * same shape and holds 1 where a letter has been revealed.
     */
    public static char[][] lineChars;
    public static byte[][] letterRevealed;
    /**
     * Variants per word-list group: groups 0 to 4 have ten and group 5 has nine. Text ids step by
     * 20 per group, so group 0 variant 3 reads hint 126 and words 136. Group 5 puts its words 9
     * after the hints, at 232.
     */
    public static final int[] variantCounts = { 10, 10, 10, 10, 10, 9 };
    /**
     * Six small index tables that shuffleTables permutes in place by random pair swaps.
     */
    public static byte[][] shuffleTables = { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 0 } };
    public static byte[] shuffleCounts = { 0, 0, 0, 0, 0, 0, 0 };
    public String fullWord = "";
    public int stepCounter = 0;
    public int pendingCount;
    public int winSequenceIndex = 0;
    /**
     * Key sequences that handleInput compares with GameEngine.pressedKey one entry at a time.
     * winSequenceIndex and cheatSequenceIndex track progress and return to 0 on any other key.
     */
    public int[] winSequence = { 42, 48, 35, 42, 48, 35 };
    public int cheatSequenceIndex = 0;
    public int[] cheatSequence = { 35, 42, 35, 42, 48, 48 };
    /**
     * When set, the HUD prints the full word in the corner. The constructor clears it.
     */
    public static boolean cheated = false;
    /**
     * Character of messageText drawn raised and in the other font. cursorTick moves it on every
     * second frame.
     */
    public int cursorIndex = 1;
    public int cursorTick = 0;
    public String messageText = "";
    /**
     * Face-part slot used for each miss in kind 2. Miss n hides part mappingOrder[n - 1], and the
     * win sequence restores them in reverse.
     */
    public int[] mappingOrder;
    /**
     * 1 while a face part is drawn on the head, 0 after a miss knocks it off.
     */
    public int[] partShown;
    /**
     * Pool of ten hit-spark animations. pulseActive marks a used slot and pulseFrame indexes
     * hitSprites, advancing every second frame.
     */
    public int[] pulseX;
    public int[] pulseY;
    public int[] pulseActive;
    public int[] pulseFrame;
    public int[] pulseTick;
    /**
     * Banner y, starting at -20 and halving its distance from 0 each frame. That gives -20, -10,
     * -5, -2, -1 and then holds at -1.
     */
    public int bannerY;
    /**
     * X of the hint text. It starts at the right edge and closes half the gap to its target each
     * frame.
     */
    public int textX;
    /**
     * Label shown for each level-3 player. With maxScores 2, player 1 shows 2 and the last player
     * shows 1, because drawHud substitutes 1 when scoreIndex equals maxScores.
     */
    public int[] scoreValues;
    public static int pendingStage = 0;
    /**
     * Millisecond stamp truncated to int for the one-second steps of modes 4 and 6. The comparison
     * uses Math.abs, so the wrap of the truncated value still counts as elapsed.
     */
    public int lastMillis;
    /**
     * Seconds counted by the intro (mode 6) and by the kind-1 win wait (mode 4).
     */
    public int tickCount;
    /**
     * Closed outlines as x, y pairs in pixels around a centre: a check, a cross and one shape per
     * grade. drawPath scales and joins them, closing back to the first point.
     */
    public int[] checkPath;
    public int[] crossPath;
    public int[] gradePathA;
    public int[] gradePathB;
    public int[] gradePathC;
    public int[] gradePathD;
    /**
     * 8.8 fixed-point scale of the current check, cross or grade outline; 256 is 1.0. It shrinks
     * by 64 per frame until toInt of it is at most 1, and then the static sprite replaces the
     * outline.
     */
    public int pulseScale;
    /**
     * Outline chosen by setShapeByGrade for drawGrade.
     */
    public int[] currentPath;
    /**
     * Score panel state. panelHeight opens toward 100, panelStage sets how many rows are visible
     * (6 or more shows the grade), panelNext picks the row being counted, panelValue is its
     * running count and panelLines holds the text.
     */
    public int panelHeight;
    public int panelStage;
    public int panelTimer;
    public int panelNext;
    public int panelValue;
    public String[] panelLines;
    /**
     * Falling letters of mini-game 0, four ints each: active flag, x, y, letter code. The 20
     * entries give five items.
     */
    public int[] dropItems;
    /**
     * Frames until the next falling letter; it starts at 10 to 19 and is rerolled to 20 to 29
     * after each spawn.
     */
    public int dropTimer;
    /**
     * Points in mini-game 0, plus 10 per caught letter. 250 (25 catches) earns pendingEvent 0.
     */
    public int bonusPoints;
    /**
     * Words already used by the scramble mini-game, stored in order at savedCount. hasGuessed
     * checks them so a word does not repeat until resetGuessHistory clears them.
     */
    public static int savedCount = 0;
    public static String[] guessHistory = { "", "", "", "", "", "", "", "" };
    public String scrambleHint;
    public String guessWord;
    public String guessDisplay;
    /**
     * Scramble mini-game state: guessChars is the scrambled word, targetChars the answer and
     * revealedChars what the player has filled so far, with '_' for blanks and spaces kept.
     */
    public char[] guessChars;
    public char[] targetChars;
    public char[] revealedChars;
    /**
     * Next answer position the player must fill in the scramble mini-game.
     */
    public int cursorPos;
    /**
     * Pixels per frame that falling letters drop. tickTimer raises it by one at each multiple of
     * 15 seconds, up to 8.
     */
    public int dropSpeed;
    /**
     * Highlight frame for falling letters that match currentLetter. It steps every third frame
     * between 2 and 3.
     */
    public int dropAnim;
    public int animTick;
    /**
     * Reward carried from a mini-game into the next word. -1 is none, 0 reveals one letter when
     * loadWord runs, 1 absorbs the next miss, and 2 absorbs misses until bonusTimer runs out.
     */
    public static int pendingEvent = -1;
    /**
     * Set in demo builds when a round ends; updateFrame then switches to game state 100.
     */
    public boolean exitRequested;
    /**
     * Lets one restored face part fly back at a time in kind 2's win sequence; it is cleared on
     * spawn and set when the part lands.
     */
    public boolean canSpawn;
    public int spawnTick;
    /**
     * Optional lines drawn over everything by draw when not null.
     */
    public static String[] debugLines;
    /**
     * 360 entries, one per degree, built by buildSinTable and read by sin.
     */
    public static short[] sinTable;
    /**
     * 3x3 sliding board in row-major order, with '\0' marking the hole. solutionCells is the
     * finished layout and gridLetters the nine letters dealt.
     */
    public char[] boardCells;
    public char[] solutionCells;
    public char[] gridLetters;
    /**
     * Row and column of the hole. moveHole keeps them in step with the '\0' in boardCells.
     */
    public int holeRow;
    public int holeCol;

    /**
     * Allocates the record arrays and fills every slot with -1. It must run before setRecord,
     * saveRecords or loadRecords, because the arrays start as null.
     */
    public static final void resetRecords() {
        recordKinds = new byte[20];
        recordLevels = new byte[20];
        recordValues = new short[20];
        for (int k = 0; k < 20; k++) {
            recordKinds[k] = -1;
            recordLevels[k] = -1;
            recordValues[k] = -1;
        }
    }

    /**
     * Writes one record at index roundNumber, truncating kindValue and levelValue to a byte and
     * value to a short. A roundNumber of 20 or more throws ArrayIndexOutOfBoundsException.
     */
    public static final void setRecord(final int kindValue, final int levelValue, final int value) {
        recordKinds[roundNumber] = (byte) kindValue;
        recordLevels[roundNumber] = (byte) levelValue;
        recordValues[roundNumber] = (short) value;
    }

    /**
     * Writes 20 records of byte, byte and short, 80 bytes in all, in the order loadRecords reads
     * them. Any exception is swallowed, so a failing stream can leave a partial write.
     */
    public static final void saveRecords(final DataOutputStream stream) {
        try {
            for (int k = 0; k < 20; k++) {
                stream.writeByte(recordKinds[k]);
                stream.writeByte(recordLevels[k]);
                stream.writeShort(recordValues[k]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the 80-byte layout written by saveRecords into the existing arrays. On an exception,
     * the slots read so far keep their new values and the rest keep their old ones.
     */
    public static final void loadRecords(final DataInputStream stream) {
        try {
            for (int k = 0; k < 20; k++) {
                recordKinds[k] = stream.readByte();
                recordLevels[k] = stream.readByte();
                recordValues[k] = stream.readShort();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Linear scan for a slot whose three fields all match. Empty slots hold -1, so they match only
     * a query of -1, -1, -1.
     */
    public static final boolean hasRecord(final int kindValue, final int levelValue, final int value) {
        for (int k = 0; k < 20; k++) {
            if (recordKinds[k] == kindValue && recordLevels[k] == levelValue && recordValues[k] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the player, actors and enemies for one scene kind from resource ids. Each Actor.load
     * reads its animation stream against the sheet array just filled. Each case returns when done;
     * an exception stops loading at that point and leaves the later fields null.
     */
    private final void loadStage(int kind) {
        // forcedKind overrides the requested kind, but stageId 19 keeps it so its dedicated
        // variant still loads.
        if (forcedKind != -1 && stageId != 19) {
            kind = forcedKind;
        }
        // In demo builds the kind comes from the selected level's entry in
        // GameEngine.difficultyIndex and replaces any earlier choice.
        if (GameEngine.isDemoBuild()) {
            kind = GameEngine.difficultyIndex[GameEngine.selectedLevel];
        }
        this.kind = kind;
        // Drops the previous scene's references first, so a kind that does not use a field leaves
        // it null instead of stale.
        player = null;
        actors = null;
        enemies = null;
        menuSprites = null;
        backgroundSprite = null;
        lastMillis = 0;
        secondarySprites = null;
        sprites = null;
        switch (this.kind) {
            case 0:
                // Kind 0 needs the scrolling wheel and strips too, which initSprites sets up
                // before the actors load.
                initSprites();
                try {
                    // The player and its sheets load first, because the seats below are parented
                    // to the player and positioned relative to it.
                    player = new Actor(GameCanvas.centerX, GameCanvas.buttonRowY);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65549)));
                    sprites = new SpriteSheet[3];
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65624));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65627));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65628));
                    player.load(in, sprites);
                    player.swingY = true;
                    player.delay = 5;
                    in.close();
                    // One rider is loaded from data and copied nine times with copyFrom, so all
                    // ten share animation data but have their own positions.
                    DataInputStream actorIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65554)));
                    actors = new Actor[10];
                    actors[0] = new Actor(10, 10);
                    sprites = new SpriteSheet[4];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65556));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65557));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65558));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65559));
                    actors[0].load(actorIn, sprites);
                    for (int i = 1; i < actors.length; i++) {
                        actors[i] = new Actor(GameEngine.randomInt(GameCanvas.screenWidth),
                                GameEngine.randomInt(GameCanvas.screenHeight));
                        actors[i].copyFrom(actors[0]);
                    }
                    actorIn.close();
                    DataInputStream enemyIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65538)));
                    // Ten seats load the same way. Each copy gets a random animation state here,
                    // which the seat loop below then replaces.
                    enemies = new Actor[10];
                    enemies[0] = new Actor(10, 10);
                    sprites = new SpriteSheet[9];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65539));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65540));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65541));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65542));
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65543));
                    sprites[5] = new SpriteSheet(GameEngine.loadResource(65544));
                    sprites[6] = new SpriteSheet(GameEngine.loadResource(65545));
                    sprites[7] = new SpriteSheet(GameEngine.loadResource(65546));
                    sprites[8] = new SpriteSheet(GameEngine.loadResource(65652));
                    enemies[0].load(enemyIn, sprites);
                    for (int i = 1; i < enemies.length; i++) {
                        enemies[i] = new Actor(GameEngine.randomInt(GameCanvas.screenWidth),
                                GameEngine.randomInt(GameCanvas.screenHeight));
                        enemies[i].copyFrom(enemies[0]);
                        enemies[i].animState = GameEngine.randomInt(8);
                    }
                    // Seats take their offsets from GameCanvas.seatPositions in x, y pairs, so
                    // seat i reads entries 2i and 2i + 1 plus a fixed nudge. The animation state
                    // comes from GameCanvas.spriteStates and a random path is picked within that
                    // state's frame sets.
                    for (int i = 0; i < 10; i++) {
                        enemies[i].setPosition(GameCanvas.seatPositions[i * 2] + 9,
                                GameCanvas.seatPositions[i * 2 + 1] + 24);
                        // Making the player the parent turns the seat's x and y into offsets. The
                        // rider code below and updateGame add parent.x and parent.y to get screen
                        // positions.
                        enemies[i].parent = player;
                        enemies[i].animState = GameCanvas.spriteStates[i];
                        enemies[i].path = GameEngine.randomInt(enemies[i].frameSets[enemies[i].animState].length);
                        enemies[i].hit = false;
                    }
                    // Each rider starts from its seat's screen position, 24 pixels lower, before
                    // the edge test below moves it off-screen.
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].x = enemies[i].x + enemies[i].parent.x;
                        actors[i].y = enemies[i].y + enemies[i].parent.y + 24;
                        // riders enter from the nearer screen edge
                        if (actors[i].x < GameEngine.halfScreenWidth) {
                            // A rider from the left starts at x 0 moving right with animation 0;
                            // one from the right starts at the screen width moving left with
                            // animation 2. updateGame later flips these when it leaves.
                            actors[i].x = 0;
                            actors[i].velocityX = 2;
                            actors[i].setAnim(0);
                        } else {
                            actors[i].x = GameCanvas.screenWidth;
                            actors[i].velocityX = -2;
                            actors[i].setAnim(2);
                        }
                        // State 0 keeps the rider hidden and idle until a miss activates it in
                        // triggerAction.
                        actors[i].state = 0;
                    }
                    enemyIn.close();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 1:
                try {
                    player = new Actor(GameCanvas.nearCenterX, GameCanvas.row2Y);
                    menuSprites = new SpriteSheet[3];
                    menuSprites[0] = new SpriteSheet(GameEngine.loadResource(65560));
                    menuSprites[1] = new SpriteSheet(GameEngine.loadResource(65561));
                    menuSprites[2] = new SpriteSheet(GameEngine.loadResource(65562));
                    DataInputStream in;
                    // StageId 19 reads a different animation stream and needs 26 sheets; index 25
                    // is loaded below for that variant only.
                    if (stageId == 19) {
                        in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65551)));
                        sprites = new SpriteSheet[26];
                    } else {
                        in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65550)));
                        sprites = new SpriteSheet[25];
                    }
                    // The player's animation data refers to sheets by index, so each sheet must
                    // sit at the index the stream expects, whatever the loading order.
                    sprites[15] = new SpriteSheet(GameEngine.loadResource(65569));
                    sprites[16] = new SpriteSheet(GameEngine.loadResource(65570));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65571));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65572));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65573));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65583));
                    sprites[12] = new SpriteSheet(GameEngine.loadResource(65609));
                    sprites[13] = new SpriteSheet(GameEngine.loadResource(65610));
                    sprites[14] = new SpriteSheet(GameEngine.loadResource(65611));
                    sprites[17] = new SpriteSheet(GameEngine.loadResource(65618));
                    sprites[19] = new SpriteSheet(GameEngine.loadResource(65619));
                    sprites[18] = new SpriteSheet(GameEngine.loadResource(65654));
                    sprites[20] = new SpriteSheet(GameEngine.loadResource(65655));
                    sprites[10] = new SpriteSheet(GameEngine.loadResource(65658));
                    sprites[11] = new SpriteSheet(GameEngine.loadResource(65659));
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65665));
                    sprites[5] = new SpriteSheet(GameEngine.loadResource(65666));
                    sprites[6] = new SpriteSheet(GameEngine.loadResource(65667));
                    sprites[21] = new SpriteSheet(GameEngine.loadResource(65673));
                    sprites[22] = new SpriteSheet(GameEngine.loadResource(65674));
                    sprites[23] = new SpriteSheet(GameEngine.loadResource(65675));
                    sprites[24] = new SpriteSheet(GameEngine.loadResource(65676));
                    sprites[7] = new SpriteSheet(GameEngine.loadResource(65678));
                    sprites[8] = new SpriteSheet(GameEngine.loadResource(65679));
                    sprites[9] = new SpriteSheet(GameEngine.loadResource(65680));
                    if (stageId == 19) {
                        sprites[25] = new SpriteSheet(GameEngine.loadResource(65612));
                    }
                    player.load(in, sprites);
                    // Finds the sprite that drawStage paints as the head for stageId 19.
                    if (stageId == 19) {
                        bigheadFrame = player.indexOfSprite("Bighead");
                    }
                    in.close();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 2:
                // The background loads outside the try, so it is set even if the actor loads fail.
                backgroundSprite = new SpriteSheet(GameEngine.loadResource(65602));
                try {
                    player = new Actor(GameCanvas.titleX, GameCanvas.row3Y);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65603)));
                    sprites = new SpriteSheet[5];
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65598));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65626));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65670));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65671));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65672));
                    player.load(in, sprites);
                    in.close();
                    DataInputStream enemyIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65631)));
                    // A single enemy holds every face part as a frame. drawStage and triggerAction
                    // draw frame mappingOrder[i] offset by GameCanvas.facePartOffsets.
                    enemies = new Actor[1];
                    enemies[0] = new Actor(10, 10);
                    sprites = new SpriteSheet[10];
                    sprites[9] = new SpriteSheet(GameEngine.loadResource(65633));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65632));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65634));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65635));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65636));
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65637));
                    sprites[5] = new SpriteSheet(GameEngine.loadResource(65638));
                    sprites[6] = new SpriteSheet(GameEngine.loadResource(65639));
                    sprites[7] = new SpriteSheet(GameEngine.loadResource(65640));
                    sprites[8] = new SpriteSheet(GameEngine.loadResource(65641));
                    enemies[0].load(enemyIn, sprites);
                    // The blank face sprite gives the anchor point the face parts are drawn
                    // relative to.
                    bigheadFrame = player.indexOfSprite("Face_blank");
                    enemyIn.close();
                    DataInputStream actorIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65645)));
                    sprites = new SpriteSheet[2];
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65643));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65644));
                    // Twenty identical part actors, all idle in state 0. triggerAction takes a
                    // free one for each knocked-off part, and the win sequence takes one for each
                    // returning part.
                    actors = new Actor[20];
                    actors[0] = new Actor(10, 10);
                    actors[0].load(actorIn, sprites);
                    actors[0].state = 0;
                    for (int i = 1; i < actors.length; i++) {
                        actors[i] = new Actor(GameEngine.randomInt(GameCanvas.screenWidth),
                                GameEngine.randomInt(GameCanvas.screenHeight));
                        actors[i].copyFrom(actors[0]);
                        actors[i].state = 0;
                    }
                    actorIn.close();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 3:
                // Kind 3 creates the player outside the try, so it exists even if its animation
                // stream fails to load.
                backgroundSprite = new SpriteSheet(GameEngine.loadResource(65684));
                player = new Actor(GameCanvas.thirdX, GameCanvas.row4Y);
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65683)));
                    sprites = new SpriteSheet[5];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65547));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65567));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65608));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65625));
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65629));
                    player.load(in, sprites);
                    // The bar sprite's anchor sets the y of the weight drawn in drawStage.
                    barIndex = player.indexOfSprite("Weight_barshort");
                    in.close();
                    // The weight actor reuses two of the player's sheets instead of loading them
                    // again.
                    secondarySprites = new SpriteSheet[2];
                    secondarySprites[0] = sprites[2];
                    secondarySprites[1] = sprites[4];
                    DataInputStream enemyIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65685)));
                    enemies = new Actor[1];
                    enemies[0] = new Actor(0, 0);
                    enemies[0].load(enemyIn, secondarySprites);
                    enemyIn.close();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 4:
                // Two background strips, each tiled twice. The second tile of each pair starts one
                // sheet width to the right so that updateGame and drawStage can wrap them.
                menuSprites = new SpriteSheet[2];
                menuSprites[1] = new SpriteSheet(GameEngine.loadResource(65552));
                menuSprites[0] = new SpriteSheet(GameEngine.loadResource(65553));
                scrollX[0] = 0;
                scrollX[1] = menuSprites[0].width;
                scrollWidth[0] = menuSprites[0].width;
                scrollWidth[1] = menuSprites[0].width;
                scrollX[2] = 0;
                scrollX[3] = menuSprites[1].width;
                scrollWidth[2] = menuSprites[1].width;
                scrollWidth[3] = menuSprites[1].width;
                player = new Actor(GameCanvas.fourthX, GameCanvas.row5Y);
                // A false paused flag means kind 4 starts on the ground; triggerAction sets it on
                // a miss to begin a jump.
                player.paused = false;
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65647)));
                    sprites = new SpriteSheet[7];
                    sprites[6] = new SpriteSheet(GameEngine.loadResource(65555));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65568));
                    sprites[5] = new SpriteSheet(GameEngine.loadResource(65600));
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65606));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65607));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65686));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65687));
                    player.load(in, sprites);
                    // The player's speed is the scroll rate used by drawStage, starting at
                    // GameCanvas.stepSize and changed by triggerAction per hit, miss or win.
                    player.speed = GameCanvas.stepSize;
                    barIndex = player.indexOfSprite("bike");
                    in.close();
                    // Ten items start in state 1, held at the player's bar anchor until
                    // launchEnemy throws one.
                    enemies = new Actor[10];
                    DataInputStream enemyIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65646)));
                    sprites = new SpriteSheet[2];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65649));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65650));
                    enemies[0] = new Actor(0, 0);
                    enemies[0].state = 1;
                    enemies[0].load(enemyIn, sprites);
                    for (int i = 1; i < enemies.length; i++) {
                        enemies[i] = new Actor(0, 0);
                        enemies[i].copyFrom(enemies[0]);
                        enemies[i].state = 1;
                    }
                    enemyIn.close();
                    // Ten exhaust puffs start free in state 0; drawStage recycles them.
                    actors = new Actor[10];
                    DataInputStream actorIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65648)));
                    sprites = new SpriteSheet[1];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65668));
                    actors[0] = new Actor(0, 0);
                    actors[0].state = 0;
                    actors[0].load(actorIn, sprites);
                    for (int i = 1; i < actors.length; i++) {
                        actors[i] = new Actor(0, 0);
                        actors[i].copyFrom(actors[0]);
                        actors[i].state = 0;
                    }
                    actorIn.close();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 5:
                // Kind 5 draws the background at a vertical shake offset and fills the ground
                // below its height.
                backgroundSprite = new SpriteSheet(GameEngine.loadResource(65585));
                player = new Actor(GameCanvas.startX, GameCanvas.footerY);
                enemies = new Actor[1];
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65586)));
                    sprites = new SpriteSheet[9];
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65577));
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65581));
                    sprites[8] = new SpriteSheet(GameEngine.loadResource(65588));
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65589));
                    sprites[7] = new SpriteSheet(GameEngine.loadResource(65590));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65591));
                    sprites[5] = new SpriteSheet(GameEngine.loadResource(65592));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65593));
                    sprites[6] = new SpriteSheet(GameEngine.loadResource(65594));
                    player.load(in, sprites);
                    barIndex = player.indexOfSprite("clown_car");
                    in.close();
                    // The car sits GameCanvas.footerOffset below the player's starting point.
                    enemies[0] = new Actor(GameCanvas.startX, GameCanvas.footerY + GameCanvas.footerOffset);
                    DataInputStream enemyIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65657)));
                    sprites = new SpriteSheet[1];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65656));
                    enemies[0].load(enemyIn, sprites);
                    enemyIn.close();
                    DataInputStream actorIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65587)));
                    sprites = new SpriteSheet[7];
                    sprites[1] = new SpriteSheet(GameEngine.loadResource(65575));
                    sprites[2] = new SpriteSheet(GameEngine.loadResource(65576));
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65577));
                    sprites[3] = new SpriteSheet(GameEngine.loadResource(65578));
                    sprites[4] = new SpriteSheet(GameEngine.loadResource(65579));
                    sprites[5] = new SpriteSheet(GameEngine.loadResource(65580));
                    sprites[6] = new SpriteSheet(GameEngine.loadResource(65582));
                    // Nine clowns, one per entry of drawOrder, all start in state 1, riding at the
                    // player's anchor.
                    actors = new Actor[drawOrder.length];
                    actors[0] = new Actor(player.x, player.y);
                    actors[0].load(actorIn, sprites);
                    actors[0].state = 1;
                    for (int i = 1; i < actors.length; i++) {
                        actors[i] = new Actor(player.x, player.y);
                        actors[i].copyFrom(actors[0]);
                        actors[i].state = 1;
                    }
                    actorIn.close();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 6:
                // Kind 6 keeps scrollX in 8.8 fixed point. The far layer starts 8 pixels further
                // off-screen than the near one.
                menuSprites = new SpriteSheet[2];
                sprites = new SpriteSheet[9];
                sprites[7] = new SpriteSheet(GameEngine.loadResource(65548));
                menuSprites[0] = new SpriteSheet(GameEngine.loadResource(65563));
                menuSprites[1] = new SpriteSheet(GameEngine.loadResource(65564));
                scrollX[0] = toFixed(GameCanvas.screenWidth + 8);
                scrollX[1] = toFixed(GameCanvas.screenWidth);
                player = new Actor(GameCanvas.dialogCenterX, GameCanvas.dialogY);
                enemies = new Actor[1];
                sprites[1] = new SpriteSheet(GameEngine.loadResource(65565));
                sprites[0] = new SpriteSheet(GameEngine.loadResource(65566));
                sprites[6] = new SpriteSheet(GameEngine.loadResource(65597));
                // The spark sheet is split into four frames; resetSparks needs them before it can
                // pick a random frame.
                secondarySprites = new SpriteSheet(GameEngine.loadResource(65605)).splitColumns(4);
                sprites[2] = new SpriteSheet(GameEngine.loadResource(65615));
                sprites[5] = new SpriteSheet(GameEngine.loadResource(65616));
                sprites[3] = new SpriteSheet(GameEngine.loadResource(65617));
                sprites[8] = new SpriteSheet(GameEngine.loadResource(65669));
                sprites[4] = new SpriteSheet(GameEngine.loadResource(65681));
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65660)));
                    player.load(in, sprites);
                    player.swingY = true;
                    player.delay = 5;
                    player.setAnim(1);
                    in.close();
                    DataInputStream enemyIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65661)));
                    sprites = new SpriteSheet[1];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65601));
                    enemies[0] = new Actor(0, 0);
                    enemies[0].load(enemyIn, sprites);
                    enemies[0].parent = player;
                    enemyIn.close();
                    actors = new Actor[2];
                    DataInputStream actorIn = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65662)));
                    sprites = new SpriteSheet[1];
                    sprites[0] = new SpriteSheet(GameEngine.loadResource(65682));
                    actors[0] = new Actor(0, 0);
                    actors[0].load(actorIn, sprites);
                    for (int i = 1; i < actors.length; i++) {
                        actors[i] = new Actor(0, 0);
                        actors[i].copyFrom(actors[0]);
                    }
                    // The two floaters alternate flip 0 and 2 and are spaced scale150(105) apart,
                    // at scale150(30) below mid-screen.
                    boolean flipped = false;
                    for (int i = 0; i < actors.length; i++) {
                        flipped = !flipped;
                        actors[i].setPosition(0 + i * GameEngine.scale150(105),
                                GameEngine.halfScreenHeight + GameEngine.scale150(30));
                        if (flipped) {
                            actors[i].flip = 0;
                        } else {
                            actors[i].flip = 2;
                        }
                    }
                    resetSparks();
                    actorIn.close();
                    return;
                } catch (Exception ex) {
                    // Unlike the other kinds, a failure here breaks out of the switch instead of
                    // returning; the method ends either way.
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Scatters the six sparks across the full width and below GameCanvas.sparkTop, each on a
     * random frame. It needs secondarySprites loaded.
     */
    private final void resetSparks() {
        for (int i = 0; i < sparkX.length; i++) {
            sparkX[i] = GameEngine.randomInt(GameCanvas.screenWidth);
            sparkY[i] = GameCanvas.sparkTop + GameEngine.randomInt(GameCanvas.screenHeight - GameCanvas.sparkTop);
            sparkFrame[i] = GameEngine.randomInt(secondarySprites.length);
        }
    }

    /**
     * Runs its body every third call. Each time, every spark moves one pixel left and advances a
     * frame; a spark that passes its last frame respawns at a random place with a random frame.
     */
    private final void tickSparks() {
        if (++animCounter > 2) {
            animCounter = 0;
            for (int i = 0; i < sparkX.length; i++) {
                sparkX[i]--;
                if (++sparkFrame[i] > secondarySprites.length - 1) {
                    sparkX[i] = GameEngine.randomInt(GameCanvas.screenWidth);
                    sparkY[i] = GameCanvas.sparkTop + GameEngine.randomInt(GameCanvas.screenHeight - GameCanvas.sparkTop);
                    sparkFrame[i] = GameEngine.randomInt(secondarySprites.length);
                }
            }
        }
    }

    /**
     * Draws each spark at its current frame; tickSparks keeps the frame index within
     * secondarySprites.
     */
    private final void drawSparks(final Graphics g) {
        for (int i = 0; i < sparkX.length; i++) {
            secondarySprites[sparkFrame[i]].draw(g, sparkX[i], sparkY[i]);
        }
    }

    /**
     * Builds a round. A level of 100 skips all loading and only resets the clock, giving a shell
     * for the mini-games. Otherwise it loads the shared HUD sheets, chooses the next kind, loads
     * the scene, issues the level's run command and replays the difficulty's head-start misses.
     */
    public CaptureResult(final GameEngine host, final int level) {
        mappingOrder = new int[] { 0, 3, 4, 1, 9, 6, 2, 7, 5, 8 };
        partShown = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        pulseX = new int[10];
        pulseY = new int[10];
        pulseActive = new int[10];
        pulseFrame = new int[10];
        pulseTick = new int[10];
        // The banner starts above the screen and the hint text at the right edge; showBanner and
        // drawHud ease them into place.
        bannerY = -20;
        textX = GameCanvas.screenWidth;
        scoreValues = new int[] { 2, 3, 4, 5, 6, 7, 1 };
        tickCount = 0;
        checkPath = new int[] { -9, -3, -6, -3, -3, 0, 5, -7, 8, -7, 8, -4, -3, 6, -9, 0 };
        crossPath = new int[] { -7, -8, -4, -8, 0, -4, 4, -8, 7, -8, 7, -5, 3, -1, 7, 4, 7, 7, 4, 7, 0, 2, -4, 7, -7, 7,
                -7, 4, -3, -1, -7, -5 };
        gradePathA = new int[] { -9, -8, -7, -11, -5, -13, -3, -14, 2, -14, 4, -13, 6, -11, 8, -8, 8, 9, 6, 11, 1, 11,
                0, 10, -2, 11, -7, 11, -9, 9 };
        gradePathB = new int[] { -8, -13, 5, -13, 8, -11, 9, -9, 9, -4, 7, -2, 9, 0, 9, 8, 6, 11, 4, 12, -8, 12 };
        gradePathC = new int[] { -3, -13, 6, -13, 8, -11, 8, -4, 6, -2, 1, -2, 1, 1, 6, 1, 8, 3, 8, 10, 6, 12, -2, 12,
                -6, 9, -9, 4, -9, -7, -7, -10 };
        gradePathD = new int[] { -8, -14, 3, -14, 6, -12, 9, -8, 9, 3, 7, 7, 5, 9, 3, 11, -8, 11 };
        // 256 is 1.0 in the 8.8 format used by toFixed and toInt.
        pulseScale = 256;
        panelHeight = 2;
        panelStage = 0;
        panelTimer = 0;
        panelNext = 0;
        panelValue = 0;
        panelLines = new String[] { "", "", "", "", "", "", "", "", "", "" };
        bonusPoints = 0;
        scrambleHint = "";
        cursorPos = 0;
        dropSpeed = 1;
        dropAnim = 1;
        animTick = 0;
        exitRequested = false;
        canSpawn = true;
        spawnTick = 0;
        boardCells = new char[9];
        solutionCells = new char[9];
        gridLetters = "ABCDEFGHI".toCharArray();
        this.host = host;
        cheated = false;
        winSequenceIndex = 0;
        cheatSequenceIndex = 0;
        offsetY = 0;
        // Level 100 is the only value that skips the block below; any other value, including 0,
        // loads a playable round.
        if (level != 100) {
            playing = true;
            levelIndex = level;
            // These sheets are split into frames by column: four reveal frames, two bar caps, two
            // hit frames, two tile variants and their used variants, two flash icons and four
            // grade badges.
            effectSprites = new SpriteSheet(GameEngine.loadResource(65620)).splitColumns(4);
            markSprite = new SpriteSheet(GameEngine.loadResource(65623));
            buttonSprites = new SpriteSheet(GameEngine.loadResource(65630)).splitColumns(2);
            hitSprites = new SpriteSheet(GameEngine.loadResource(65642)).splitColumns(2);
            tileSprites = new SpriteSheet(GameEngine.loadResource(65663)).splitColumns(2);
            tileSpritesAlt = new SpriteSheet(GameEngine.loadResource(65664)).splitColumns(2);
            iconSprites = new SpriteSheet(GameEngine.loadResource(65677)).splitColumns(2);
            badgeSprites = new SpriteSheet(GameEngine.loadResource(65653)).splitColumns(4);
            // Alphabet from text 116. It must load before pickWord or loadWord call
            // missingLetters.
            alphabet = GameEngine.getText(116).toCharArray();
            // Levels 1 to 3 choose the next kind here, unless the player is returning from a menu,
            // in which case the previous pendingKind is kept.
            switch (levelIndex) {
                case 1:
                case 2:
                case 3:
                    if (returnedFromMenu) {
                        break;
                    }
                    // Round 1 uses kind 1. Round 2 rerolls randomly while the value is still 1, so
                    // it differs from round 1.
                    if (roundNumber == 1) {
                        pendingKind = 1;
                        break;
                    }
                    if (roundNumber == 2) {
                        while (pendingKind == 1) {
                            pendingKind = GameCanvas.indexSequence[GameEngine.randomInt(choiceCount)];
                        }
                        break;
                    }
                    // Later rounds step through indexSequence. With choiceCount 7, a cycleIndex of
                    // 6 moves to 7, which is past 6, and wraps to 0.
                    if (++cycleIndex > choiceCount - 1) {
                        cycleIndex = 0;
                    }
                    pendingKind = GameCanvas.indexSequence[cycleIndex];
                    break;
                default:
                    break;
            }
            // Loads the scene for the level and issues its run command: level 0 uses a random
            // kind, and the others use pendingKind or the stageId 19 variant.
            switch (levelIndex) {
                case 0:
                    loadStage(GameCanvas.indexSequence[GameEngine.randomInt(choiceCount)]);
                    GameCanvas.runCommand(3, 1);
                    break;
                case 1:
                    // In level 1 with stageId 19, kind 1 is loaded and wears the photo head, as
                    // in levels 2 and 3.
                    if (stageId == 19) {
                        pendingKind = 1;
                        loadStage(pendingKind);
                        if (bigheadSprite != null) {
                            bigheadDisplay = new SpriteSheet(bigheadSprite, centerX, centerY, headSize << 1, headSize << 1);
                            player.attachSprite(bigheadDisplay, "Bighead");
                            bigheadDisplay.buildMask(centerX, centerY, player.drawWidth, player.drawHeight);
                        }
                    } else {
                        loadStage(pendingKind);
                    }
                    GameCanvas.runCommand(3, 1);
                    break;
                case 2:
                    // Returning from a menu keeps the remaining time instead of restarting at 90
                    // seconds.
                    if (!returnedFromMenu) {
                        setTimer(90);
                    }
                    if (stageId == 19) {
                        pendingKind = 1;
                        loadStage(pendingKind);
                        if (bigheadSprite != null) {
                            // Cuts the head from bigheadSprite using the centred square of side 2
                            // * headSize, attaches it to the player, and builds a mask sized to
                            // the player's drawn area at the same centre.
                            bigheadDisplay = new SpriteSheet(bigheadSprite, centerX, centerY, headSize << 1, headSize << 1);
                            player.attachSprite(bigheadDisplay, "Bighead");
                            bigheadDisplay.buildMask(centerX, centerY, player.drawWidth, player.drawHeight);
                        }
                    } else {
                        loadStage(pendingKind);
                    }
                    GameCanvas.runCommand(3, 2);
                    break;
                case 3:
                    if (stageId == 19) {
                        pendingKind = 1;
                        loadStage(pendingKind);
                        if (bigheadSprite != null) {
                            bigheadDisplay = new SpriteSheet(bigheadSprite, centerX, centerY, headSize << 1, headSize << 1);
                            player.attachSprite(bigheadDisplay, "Bighead");
                            bigheadDisplay.buildMask(centerX, centerY, player.drawWidth, player.drawHeight);
                        }
                    } else {
                        loadStage(GameCanvas.indexSequence[GameEngine.randomInt(choiceCount)]);
                    }
                    // Level 3 restarts its clock at 120 seconds every time, even when returning
                    // from a menu.
                    setTimer(120);
                    GameCanvas.runCommand(3, 2);
                    break;
                default:
                    break;
            }
            // harder difficulties start with some misses already counted
            switch (difficulty) {
                // Difficulty 1 replays misses 1 to 3 and difficulty 2 replays misses 1 to 6, so
                // the scene shows the damage. initialized is still false here, which keeps kind 4
                // from jumping and makes launchEnemy throw flat. The loop leaves wrongCount at 4
                // or 7, and resetMisses sets it to 3 or 6 when the word loads.
                case 1:
                    wrongCount = 1;
                    while (wrongCount < 4) {
                        displayedWrong = wrongCount;
                        // Kind 4 throws one held item per head-start miss, matching what a real
                        // miss would have thrown.
                        if (kind == 4) {
                            launchEnemy();
                        }
                        triggerAction(1);
                        wrongCount++;
                    }
                    break;
                case 2:
                    wrongCount = 1;
                    while (wrongCount < 7) {
                        displayedWrong = wrongCount;
                        if (kind == 4) {
                            launchEnemy();
                        }
                        triggerAction(1);
                        wrongCount++;
                    }
                    break;
                default:
                    break;
            }
            // Keys pressed while loading are discarded so they are not taken as the first guess.
            GameEngine.clearInput();
            returnedFromMenu = false;
        }
        // Restarts the one-second tick from now for every instance, including level 100.
        resetTimer();
        initialized = true;
    }

    /**
     * Clears all eight player slots and restarts scoreIndex at 0, ready for a new multiplayer
     * game.
     */
    public static final void resetHighScores() {
        scoreIndex = 0;
        for (int i = 0; i < highScoreNames.length; i++) {
            highScoreNames[i] = "";
            highScoreValid[i] = false;
            highScores[i] = 0;
        }
    }

    /**
     * Sorts the first maxScores player scores high to low and shows them as a numbered menu that
     * returns to the main menu.
     */
    public static final void showHighScores() {
        String txt = new StringBuffer().append(GameEngine.texts[34]).append("\n").toString();
        for (int i = 0; i < maxScores; i++) {
            String line = new String(new StringBuffer().append(highScoreNames[i]).append(" ").append(highScores[i])
                    .append("\n").toString());
            txt = new StringBuffer().append(txt).append(i + 1).append(". ").append(line).toString();
        }
        // Bubble sort over maxScores entries that swaps names together with scores. Scores 300 and
        // 900 become 900 and 300 after one pass; the outer loop repeats the passes maxScores
        // times.
        for (int i = 0; i < maxScores; i++) {
            for (int j = 0; j < maxScores - 1; j++) {
                if (highScores[j] < highScores[j + 1]) {
                    int score = highScores[j];
                    highScores[j] = highScores[j + 1];
                    highScores[j + 1] = score;
                    String name = highScoreNames[j];
                    highScoreNames[j] = highScoreNames[j + 1];
                    highScoreNames[j + 1] = name;
                }
            }
        }
        // Builds the table text as a header line then "1. name score" lines, one per player.
        String table = new StringBuffer().append(GameEngine.texts[34]).append("\n").toString();
        for (int i = 0; i < maxScores; i++) {
            table = new StringBuffer().append(table).append(i + 1).append(". ").append(highScoreNames[i]).append(" ")
                    .append(highScores[i]).append("\n").toString();
        }
        GameEngine.scoreTableMenu = GameEngine.createMenu(GameEngine.texts[82], table, null, GameEngine.mainMenu);
        GameEngine.setMenu(GameEngine.scoreTableMenu);
        GameEngine.clearInput();
    }

    /**
     * Starts the check (index 0) or cross (index 1) flash. A scale of toFixed(3), which is 768,
     * shrinking by 64 per frame, draws the outline for five frames (768, 704, 640, 576, 512)
     * before the icon sprite takes over.
     */
    private final void startFlash(final int index) {
        flashTimer = 30;
        pulseScale = toFixed(3);
        flashIndex = index;
    }

    /**
     * The grade outline starts at scale 5.0, which is 1280. At 64 per frame it draws for 13
     * frames, from 1280 down to 512, before drawGrade switches to the badge sprite.
     */
    private final void setShapeByGrade() {
        pulseScale = toFixed(5);
        if (grade == 'A') {
            currentPath = gradePathA;
        }
        if (grade == 'B') {
            currentPath = gradePathB;
        }
        if (grade == 'C') {
            currentPath = gradePathC;
        }
        if (grade == 'D') {
            currentPath = gradePathD;
        }
    }

    /**
     * Draws the grade centred on x, y: the badge once the scale is at most 1, otherwise three
     * copies of the outline. Each call that draws the outline also shrinks the scale, so it must
     * be called once per frame.
     */
    public final void drawGrade(final Graphics g, final int x, final int y) {
        int index = 0;
        if (grade == 'A') {
            index = 0;
        }
        if (grade == 'B') {
            index = 1;
        }
        if (grade == 'C') {
            index = 2;
        }
        if (grade == 'D') {
            index = 3;
        }
        if (toInt(pulseScale) <= 1) {
            badgeSprites[index].draw(g, x - (badgeSprites[index].width >> 1), y - (badgeSprites[index].height >> 1));
        }
        if (toInt(pulseScale) > 1) {
            pulseScale -= 64;
            int baseIdx = index * 3;
            // The two trailing copies are drawn 200 and 128 units smaller in the lighter shades
            // before the full-size front copy.
            drawPath(g, currentPath, pulseScale - 200, x, y, colorPalette[baseIdx + 2]);
            drawPath(g, currentPath, pulseScale - 128, x, y, colorPalette[baseIdx + 1]);
            drawPath(g, currentPath, pulseScale, x, y, colorPalette[baseIdx]);
        }
    }

    /**
     * Draws the hit or miss flash at the tile's right edge while flashTimer counts down from 30.
     * It first shows the shrinking outline, then the icon once pulseScale reaches 1.
     */
    private final void drawFlash(final Graphics g, final int x, final int y) {
        if (flashTimer > 0) {
            flashTimer--;
            if (toInt(pulseScale) <= 1) {
                iconSprites[flashIndex].draw(g, x + tileSprites[flashIndex].width - (iconSprites[flashIndex].width >> 1),
                        y + tileSprites[flashIndex].height - iconSprites[flashIndex].height);
            }
            // The outline is centred on the tile's right edge, half an icon height above the
            // tile's bottom.
            int cx = x + tileSprites[flashIndex].width;
            int cy = y + tileSprites[flashIndex].height - (iconSprites[flashIndex].height >> 1);
            if (toInt(pulseScale) > 1) {
                pulseScale -= 64;
                if (flashIndex == 0) {
                    drawPath(g, checkPath, pulseScale - 64, cx, cy, 2062855);
                    drawPath(g, checkPath, pulseScale - 128, cx, cy, 3260173);
                    drawPath(g, checkPath, pulseScale, cx, cy, 4190481);
                    return;
                }
                drawPath(g, crossPath, pulseScale - 64, cx, cy, 10095124);
                drawPath(g, crossPath, pulseScale - 128, cx, cy, 13898272);
                drawPath(g, crossPath, pulseScale, cx, cy, 16717093);
            }
        }
    }

    /**
     * Draws a bar of the given total width: the two cap sprites at the ends and horizontal stripes
     * between them. GameCanvas.colorPairs gives the stripes as colour, height pairs, stacked
     * downward from y.
     */
    private final void drawBar(final Graphics g, final int x, int y, final int width) {
        buttonSprites[0].draw(g, x, y);
        buttonSprites[1].draw(g, x + width - buttonSprites[0].width, y);
        setFullClip(g);
        int fillX = x + buttonSprites[0].width;
        // The filled middle excludes both caps. A width of 100 with 10-pixel caps fills 80 pixels
        // starting at x + 10.
        int fillWidth = width - buttonSprites[0].width * 2;
        for (int i = 0; i < GameCanvas.colorPairs.length; i += 2) {
            g.setColor(GameCanvas.colorPairs[i]);
            g.fillRect(fillX, y, fillWidth, GameCanvas.colorPairs[i + 1]);
            y += GameCanvas.colorPairs[i + 1];
        }
    }

    /**
     * Issues the level's run command again for a resumed round. Seven misses, or in levels 2 and 3
     * ten or fewer seconds left, issue GameCanvas.runCommand(3, 6) instead of the normal one; the
     * timed levels also restart the clock's tick.
     */
    public final void reset() {
        switch (levelIndex) {
            case 0:
                if (wrongCount == 7) {
                    GameCanvas.runCommand(3, 6);
                    break;
                }
                GameCanvas.runCommand(3, 1);
                break;
            case 1:
                if (wrongCount == 7) {
                    GameCanvas.runCommand(3, 6);
                    break;
                }
                GameCanvas.runCommand(3, 1);
                break;
            case 2:
                resetTimer();
                if (wrongCount != 7 && timeLeft > 10) {
                    GameCanvas.runCommand(3, 2);
                    break;
                }
                GameCanvas.runCommand(3, 6);
                break;
            case 3:
                resetTimer();
                if (wrongCount != 7 && timeLeft > 10) {
                    GameCanvas.runCommand(3, 2);
                    break;
                }
                GameCanvas.runCommand(3, 6);
                break;
            default:
                break;
        }
        if (mode == 9) {
            resetTimer();
        }
    }

    /**
     * Starts a one-second wait from now, so the next tickTimer step comes a full second after a
     * pause or load.
     */
    public static final void resetTimer() {
        timerDeadline = System.currentTimeMillis() + 1000L;
    }

    /**
     * Takes one second off timeLeft when the deadline passes and moves the deadline by exactly
     * 1000 ms, so a late frame does not lose the remainder. Outside mode 9 a time-out loses the
     * round; mini-games check timeLeft themselves.
     */
    private final void tickTimer() {
        if (System.currentTimeMillis() > timerDeadline) {
            timerDeadline += 1000L;
            timeLeft--;
            // The drop speed rises at every multiple of 15 seconds, up to 8. From 60 seconds and
            // speed 1, the ticks at 45, 30, 15 and 0 raise it to 5.
            if (timeLeft % 15 == 0 && dropSpeed < 8) {
                dropSpeed++;
            }
            if (timeLeft < 0) {
                timeLeft = 0;
                if (mode != 9) {
                    loseGame();
                }
            }
        }
    }

    /**
     * Sets the round clock. Demo builds that are busy always get 60 seconds.
     */
    private final void setTimer(final int seconds) {
        if (GameCanvas.busy && GameEngine.isDemoBuild()) {
            timeLeft = 60;
            return;
        }
        timeLeft = seconds;
    }

    /**
     * Performs the given number of rounds; each round swaps one random pair of distinct positions
     * in every table, so 0 rounds changes nothing. The do-while repeats until the two positions
     * differ, so each table needs at least two entries. shuffleCounts is replaced with six zeros
     * first.
     */
    public static final void shuffleTables(final int rounds) {
        shuffleCounts = new byte[6];
        for (int r = 0; r < rounds; r++) {
            for (int t = 0; t < shuffleTables.length; t++) {
                int a;
                int b;
                do {
                    a = GameEngine.randomInt(shuffleTables[t].length);
                    b = GameEngine.randomInt(shuffleTables[t].length);
                } while (a == b);
                if (a != b) {
                    byte temp = shuffleTables[t][a];
                    shuffleTables[t][a] = shuffleTables[t][b];
                    shuffleTables[t][b] = temp;
                }
            }
        }
    }

    /**
     * Sets the head start of misses for the difficulty (0, 3 or 6) and copies it to
     * displayedWrong. Other difficulty values leave wrongCount unchanged.
     */
    private final void resetMisses() {
        switch (difficulty) {
            case 0:
                wrongCount = 0;
                break;
            case 1:
                wrongCount = 3;
                break;
            case 2:
                wrongCount = 6;
                break;
            default:
                break;
        }
        displayedWrong = wrongCount;
    }

    /**
     * Picks a random group, variant and word and resets all per-word state. This includes the
     * distinct letters to guess, the letters not in the word, wrapped display lines with nothing
     * revealed, the hint lines, the selector reset to the first letter of the first key and every
     * letter marked unused.
     */
    public final void pickWord() {
        resetMisses();
        maxMisses = 10;
        int group = GameEngine.randomInt(variantCounts.length);
        String hint = "";
        wrongLetters = "";
        // Group names are text 117 plus the group, so group 2 is text 119.
        String name = GameEngine.getText(117 + group);
        int variant = GameEngine.randomInt(variantCounts[group]);
        String[] words = null;
        switch (group) {
            case 0:
                hint = GameEngine.getText(123 + variant);
                words = loadWordList(133 + variant);
                break;
            case 1:
                hint = GameEngine.getText(143 + variant);
                words = loadWordList(153 + variant);
                break;
            case 2:
                hint = GameEngine.getText(163 + variant);
                words = loadWordList(173 + variant);
                break;
            case 3:
                hint = GameEngine.getText(183 + variant);
                words = loadWordList(193 + variant);
                break;
            case 4:
                hint = GameEngine.getText(203 + variant);
                words = loadWordList(213 + variant);
                break;
            case 5:
                hint = GameEngine.getText(223 + variant);
                words = loadWordList(232 + variant);
                break;
            default:
                break;
        }
        chosenGroup = group;
        chosenVariant = variant;
        levelLabel = name;
        wordHint = hint;
        // words is null for a group outside 0 to 5. variantCounts has six entries, so the random
        // group always lands in range.
        wordIndex = GameEngine.randomInt(words.length);
        fullWord = new String(words[wordIndex]);
        remainingLetters = uniqueLetters(words[wordIndex].toCharArray());
        availableLetters = missingLetters(remainingLetters);
        wordChars = words[wordIndex].toCharArray();
        // The word wraps at 182 pixels with mode 0 and the hint at the width left beside the
        // category icon with mode 1. A long word can take two display lines, and drawHud and
        // spawnLetterEffects handle that.
        String[] wrapped = GameEngine.wrapText(words[wordIndex], 182, 0);
        hintLines = GameEngine.wrapText(wordHint, GameCanvas.screenWidth - (GameEngine.fontSprites[0].width + 1), 1);
        lineChars = new char[wrapped.length][];
        letterRevealed = new byte[wrapped.length][];
        for (int i = 0; i < wrapped.length; i++) {
            lineChars[i] = wrapped[i].toCharArray();
            letterRevealed[i] = new byte[lineChars[i].length];
        }
        // Each key's letters come from text 108 + k; the selector starts on the first letter of
        // key 0.
        char[] keyLetters = GameEngine.texts[108].toCharArray();
        focusIndex = 0;
        focusFrame = 0;
        currentLetter = keyLetters[focusFrame];
        for (int i = 0; i < 8; i++) {
            letterFlags[i] = new byte[GameEngine.texts[108 + i].length()];
        }
    }

    /**
     * Loads a specific word, chosen by group, variant and index, with the same resets as pickWord,
     * then enters the round intro by setting mode to 6. Level 3 uses scoreHint and pendingWord
     * instead of the lists. Busy demo builds use text 280 + group as the word.
     */
    public final void loadWord(final int group, final int variant, final int index) {
        resetMisses();
        maxMisses = 10;
        String hint = "";
        wrongLetters = "";
        String name;
        // In level 3 the hint doubles as the level label.
        if (levelIndex != 3) {
            name = GameEngine.getText(117 + group);
        } else {
            name = scoreHint;
            hint = scoreHint;
        }
        String[] words = null;
        if (levelIndex != 3) {
            switch (group) {
                case 0:
                    hint = GameEngine.getText(123 + variant);
                    words = loadWordList(133 + variant);
                    break;
                case 1:
                    hint = GameEngine.getText(143 + variant);
                    words = loadWordList(153 + variant);
                    break;
                case 2:
                    hint = GameEngine.getText(163 + variant);
                    words = loadWordList(173 + variant);
                    break;
                case 3:
                    hint = GameEngine.getText(183 + variant);
                    words = loadWordList(193 + variant);
                    break;
                case 4:
                    hint = GameEngine.getText(203 + variant);
                    words = loadWordList(213 + variant);
                    break;
                case 5:
                    hint = GameEngine.getText(223 + variant);
                    words = loadWordList(232 + variant);
                    break;
                default:
                    break;
            }
        }
        chosenGroup = group;
        chosenVariant = variant;
        levelLabel = name;
        wordHint = hint;
        String word;
        if (levelIndex != 3) {
            if (GameCanvas.busy && GameEngine.isDemoBuild()) {
                wordIndex = 0;
                word = GameEngine.texts[280 + group];
            } else {
                wordIndex = index;
                word = words[wordIndex];
            }
        } else {
            word = pendingWord;
        }
        fullWord = new String(word);
        remainingLetters = uniqueLetters(word.toCharArray());
        availableLetters = missingLetters(remainingLetters);
        wordChars = word.toCharArray();
        String[] wrapped = GameEngine.wrapText(word, 182, 0);
        hintLines = GameEngine.wrapText(wordHint, GameCanvas.screenWidth - (GameEngine.fontSprites[0].width + 1), 1);
        lineChars = new char[wrapped.length][];
        letterRevealed = new byte[wrapped.length][];
        for (int i = 0; i < wrapped.length; i++) {
            lineChars[i] = wrapped[i].toCharArray();
            letterRevealed[i] = new byte[lineChars[i].length];
        }
        char[] keyLetters = GameEngine.texts[108].toCharArray();
        focusIndex = 0;
        focusFrame = 0;
        currentLetter = keyLetters[focusFrame];
        for (int i = 0; i < 8; i++) {
            letterFlags[i] = new byte[GameEngine.texts[108 + i].length()];
        }
        // Mode 6 shows the round message for about two seconds, and updateFrame then switches to
        // play.
        mode = 6;
        lastMillis = 0;
        tickCount = 0;
        // A pending reveal from the letter-catching mini-game is used here, once the new word's
        // letters exist, and cleared.
        if (pendingEvent != -1) {
            switch (pendingEvent) {
                case 0:
                    revealLetter();
                    pendingEvent = -1;
                    showBanner(GameEngine.texts[81]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns a copy of source without ch, one element shorter. The length arithmetic assumes ch
     * occurs exactly once, as in the distinct-letter arrays from uniqueLetters and missingLetters.
     * A one-element array is returned unchanged, which guessLetter's win check depends on.
     */
    private final char[] removeChar(final char[] source, final char ch) {
        if (source.length == 1) {
            return source;
        }
        char[] filtered = new char[source.length - 1];
        int count = 0;
        for (int i = 0; i < source.length; i++) {
            if (source[i] != ch) {
                filtered[count] = source[i];
                count++;
            }
        }
        return filtered;
    }

    /**
     * Advances the scene one frame for the current kind: the reveal effects, the bonus countdown,
     * and each kind's player and actor animations. Modes 1 and 4 also count finished animation
     * loops in stepCounter, and updateFrame reads that count to end the round.
     */
    private final void updateGame() {
        updateEffects();
        // The miss-free bonus ends, clearing pendingEvent, when bonusTimer drops below zero or is
        // already zero.
        if (pendingEvent == 2) {
            if (bonusTimer > 0) {
                bonusTimer -= 60;
                if (bonusTimer < 0) {
                    bonusTimer = 0;
                    pendingEvent = -1;
                }
            } else {
                bonusTimer = 0;
                pendingEvent = -1;
            }
        }
        switch (kind) {
            case 0:
                updateScroll();
                // After a finished loop the player goes back to animation 1, unless the round is
                // ending or it is already playing it.
                if (player.advance() && mode != 1 && mode != 4 && player.animState != 1) {
                    player.setAnim(1);
                }
                for (int i = 0; i < 10; i++) {
                    boolean finished = false;
                    // Riders in state 0 do not animate. In state 1 a rider approaches its seat,
                    // easing 2 pixels a frame toward the seat height and snapping into the seat
                    // once within 10 pixels horizontally. In state 2 it sits until its animation
                    // finishes. In state 3 it walks off.
                    if (actors[i].state != 0) {
                        finished = actors[i].advance();
                    }
                    switch (actors[i].state) {
                        case 1: {
                            actors[i].step();
                            // Target height is the seat's screen y plus the rider's offset from
                            // GameCanvas.seatOffsets.
                            int targetY = enemies[i].parent.y + enemies[i].y + GameCanvas.seatOffsets[i * 2 + 1];
                            if (actors[i].y < targetY) {
                                actors[i].y += 2;
                            }
                            if (actors[i].y > targetY) {
                                actors[i].y -= 2;
                            }
                            if (Math.abs(enemies[i].parent.x + enemies[i].x - actors[i].x) < 10) {
                                actors[i].moveTo(enemies[i].x + enemies[i].parent.x + GameCanvas.seatOffsets[i * 2],
                                        enemies[i].y + enemies[i].parent.y + GameCanvas.seatOffsets[i * 2 + 1]);
                            }
                            break;
                        }
                        case 2: {
                            if (Math.abs(enemies[i].parent.x + enemies[i].x - actors[i].x) < 10) {
                                actors[i].moveTo(enemies[i].x + enemies[i].parent.x + GameCanvas.seatOffsets[i * 2],
                                        enemies[i].y + enemies[i].parent.y + GameCanvas.seatOffsets[i * 2 + 1]);
                            }
                            // When the seated animation ends, the rider walks away opposite to the
                            // way it faces, the seat is marked hit and the player sinks 2 pixels.
                            if (finished) {
                                if (actors[i].animState == 3) {
                                    actors[i].setAnim(2);
                                    actors[i].velocityX = -1;
                                } else {
                                    actors[i].setAnim(0);
                                    actors[i].velocityX = 1;
                                }
                                actors[i].state = 3;
                                enemies[i].hit = true;
                                player.y += 2;
                            }
                            break;
                        }
                        case 3:
                            actors[i].step();
                            break;
                        default:
                            break;
                    }
                    enemies[i].advance();
                }
                return;
            case 1:
                // After a miss the player plays its current animation through. On the
                // second-to-last animation it moves to the last one and pauses. While paused,
                // finished loops still count in stepCounter.
                if (displayedWrong > 0) {
                    if (!player.paused) {
                        if (!player.atEnd()) {
                            player.advance();
                            return;
                        }
                        if (player.animState == player.frameCount - 2) {
                            player.setAnim(player.frameCount - 1);
                            player.paused = true;
                            return;
                        }
                        break;
                    }
                    if (player.advance()) {
                        stepCounter++;
                    }
                    return;
                }
                // Before the first miss the player animates only during the lose and win
                // sequences.
                if (mode != 1 && mode != 4) {
                    break;
                }
                if (player.advance()) {
                    stepCounter++;
                }
                return;
            case 2:
                // A finished loop during play switches to animation 3; during the lose and win
                // sequences it counts toward the end of the round instead.
                if (player.advance()) {
                    if (mode != 1 && mode != 4) {
                        player.setAnim(3);
                    } else {
                        stepCounter++;
                    }
                }
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].state != 0) {
                        switch (actors[i].state) {
                            case 1:
                                // In state 1 a falling part moves down one pixel a frame until it
                                // reaches the floor stored in its speed field.
                                if (actors[i].y < actors[i].speed) {
                                    actors[i].y++;
                                    actors[i].advance();
                                }
                                break;
                            case 2:
                                // In state 2 a returning part finishes its animation, frees its
                                // slot, lets the next part spawn and reduces pendingCount.
                                if (actors[i].advance()) {
                                    canSpawn = true;
                                    actors[i].state = 0;
                                    pendingCount--;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            case 3:
                // In kind 3, animation 6 plays after a loss and animation 4 after a win; each
                // finished loop there counts in stepCounter.
                if (player.advance()) {
                    if (mode == 1) {
                        player.setAnim(6);
                    } else if (mode == 4) {
                        player.setAnim(4);
                    }
                    if (mode != 1 && mode != 4) {
                        break;
                    }
                    stepCounter++;
                    return;
                }
                break;
            case 4:
                // Animation 0 drifts back left to GameCanvas.fourthX one pixel a frame; animation
                // 3 rides right up to fourthX + rideRange.
                if (player.animState == 0 && player.x > GameCanvas.fourthX) {
                    player.x--;
                }
                if (player.animState == 3 && player.x < GameCanvas.fourthX + GameCanvas.rideRange) {
                    player.x++;
                }
                if (player.advance()) {
                    // player.timer counts finished loops of the boost animation; when it reaches 0
                    // outside the win sequence, the player returns to animation 0.
                    if (player.timer > 0) {
                        player.timer--;
                    }
                    if (player.animState == 1) {
                        player.setAnim(0);
                    }
                    if (mode != 4 && player.animState == 3 && player.timer == 0) {
                        player.setAnim(0);
                    }
                }
                // jump: apply gravity and bounce on the road
                if (player.paused) {
                    // Each frame adds velocityY to y and then 1 to velocityY. On landing the speed
                    // is halved and reversed, so landing at 9 rebounds at -4 and keeps bouncing,
                    // while landing at 3 rebounds at -1 and the jump ends.
                    player.y += player.velocityY;
                    player.velocityY++;
                    if (player.y >= GameCanvas.row5Y) {
                        // phase counts landings: a miss sets 2, the first landing sets 1, and the
                        // next landing throws a held item and sets 0.
                        if (player.phase == 1) {
                            player.phase = 0;
                            launchEnemy();
                        }
                        player.y = GameCanvas.row5Y;
                        player.velocityY = -(player.velocityY >> 1);
                        if (player.phase == 2) {
                            player.phase = 1;
                        }
                        if (player.velocityY != 0 && player.velocityY < -1) {
                            break;
                        }
                        player.paused = false;
                        return;
                    }
                }
                break;
            case 5:
                // The car animates except during the lose sequence.
                if (mode != 1) {
                    enemies[0].advance();
                }
                if (player.advance()) {
                    // In animations 1, 2 and 4, player.speed counts finished loops. During play it
                    // returns to animation 0 at 4 and wraps to 0 above 4. In the lose and win
                    // sequences it keeps counting, and updateFrame ends at 8 or above after a loss
                    // and above 4 after a win.
                    if (player.animState == 1 || player.animState == 2 || player.animState == 4) {
                        player.speed++;
                        if (mode != 4 && mode != 1) {
                            if (player.speed > 4) {
                                player.speed = 0;
                            }
                            if (player.speed == 4) {
                                player.setAnim(0);
                            }
                        }
                    }
                    if (player.animState == 3) {
                        player.setAnim(4);
                        return;
                    }
                }
                break;
            case 6:
                // Kind 6 animates all actors and the sparks every frame. After a loop the player
                // returns to animation 0 during play or plays animation 3 during the win.
                enemies[0].advance();
                for (int i = 0; i < actors.length; i++) {
                    actors[i].advance();
                }
                if (player.advance()) {
                    if (mode != 4 && mode != 1) {
                        player.setAnim(0);
                    }
                    if (mode == 4) {
                        player.setAnim(3);
                    }
                }
                tickSparks();
                break;
            default:
                break;
        }
    }

    /**
     * Throws the first held item (state 1) from the player's bar anchor, offset per item by
     * GameCanvas.launchOffsets and launchSpacing. At most one item is thrown per call, and nothing
     * happens if none is held.
     */
    public final void launchEnemy() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].state == 1) {
                enemies[i].state = 2;
                int[] hand = player.anchorPoint(player.path, barIndex);
                enemies[i].x = hand[0] + GameCanvas.launchOffsetX + GameCanvas.launchOffsets[i];
                enemies[i].y = hand[1] + GameCanvas.launchOffsetY + i * GameCanvas.launchSpacing;
                enemies[i].velocityX = GameEngine.scale150(-4);
                // After construction the throw also goes up at scale150(-8); the head-start misses
                // in the constructor throw flat.
                if (initialized) {
                    enemies[i].velocityY = GameEngine.scale150(-8);
                    return;
                }
                enemies[i].velocityY = 0;
                return;
            }
        }
    }

    /**
     * Loads the wheel and the two strip sheets and places them. The wheel starts 8 pixels past the
     * right edge in fixed point, and each strip's two tiles sit side by side along the bottom.
     */
    public final void initSprites() {
        headSprite = new SpriteSheet(GameEngine.loadResource(65584));
        ticketSprite = new SpriteSheet(GameEngine.loadResource(65604));
        wheelSprites = new SpriteSheet(GameEngine.loadResource(65595)).splitColumns(3);
        wheelX = toFixed(GameCanvas.screenWidth + 8);
        // The height keeps the wheel above the head strip, raised by a random amount up to a
        // quarter of the screen height.
        wheelY = GameCanvas.screenHeight - (headSprite.height + wheelSprites[wheelIndex].height)
                - GameEngine.randomInt(GameEngine.halfScreenHeight >> 1);
        wheelSpeed = -32;
        wheelIndex = 1;
        scrollWidth[0] = headSprite.width;
        scrollWidth[1] = headSprite.width;
        scrollWidth[2] = ticketSprite.width;
        scrollWidth[3] = ticketSprite.width;
        scrollX[0] = 0;
        scrollY[0] = GameCanvas.screenHeight - (headSprite.height + GameEngine.scale150(34));
        scrollX[2] = 0;
        scrollY[2] = GameCanvas.screenHeight - ticketSprite.height;
        scrollX[1] = scrollWidth[0];
        scrollX[3] = scrollWidth[2];
        scrollY[1] = scrollY[0];
        scrollY[3] = scrollY[2];
    }

    /**
     * Marks every letter of every display line revealed, so the HUD shows the whole word after a
     * loss or a sequence win.
     */
    private final void revealAll() {
        for (int i = 0; i < letterRevealed.length; i++) {
            for (int j = 0; j < letterRevealed[i].length; j++) {
                letterRevealed[i][j] = 1;
            }
        }
    }

    /**
     * Moves the wheel and both strips one frame. Tiles 0 and 1 move 1 pixel and tiles 2 and 3 move
     * 2 pixels, which gives the parallax.
     */
    public final void updateScroll() {
        wheelX += wheelSpeed;
        // Once the wheel is fully off the left edge it jumps right by a screen plus its width,
        // plus up to half a screen, and takes a new height and frame.
        if (toInt(wheelX) < -wheelSprites[wheelIndex].width) {
            wheelX += toFixed(GameCanvas.screenWidth + wheelSprites[wheelIndex].width)
                    + toFixed(GameEngine.randomInt(GameEngine.halfScreenWidth));
            wheelY = GameCanvas.screenHeight - (headSprite.height + wheelSprites[wheelIndex].height)
                    - GameEngine.randomInt(GameEngine.halfScreenHeight >> 1);
            wheelIndex = GameEngine.randomInt(3);
        }
        for (int i = 0; i < scrollX.length; i++) {
            if (i < 2) {
                scrollX[i]--;
            } else {
                scrollX[i] -= 2;
            }
            // A tile past its own width to the left jumps two widths right, behind its partner.
            // With width 100, a tile at -101 moves to 99.
            if (scrollX[i] < -scrollWidth[i]) {
                scrollX[i] += scrollWidth[i] + scrollWidth[i];
            }
        }
    }

    /**
     * Draws one background layer: 0 for the wheel, 1 for the head strip, 2 for the ticket strip.
     * Kind 0 and the mini-games draw 0 and 1 behind the actors and 2 in front.
     */
    public final void drawScene(final Graphics g, final int layer) {
        switch (layer) {
            case 0: {
                int screenX = toInt(wheelX);
                // The wheel is skipped while it waits off-screen to the right after a wrap.
                if (wheelSprites != null && screenX < GameCanvas.screenWidth) {
                    wheelSprites[wheelIndex].draw(g, screenX, wheelY);
                    return;
                }
                break;
            }
            case 1:
                if (headSprite != null) {
                    headSprite.draw(g, scrollX[0], scrollY[0]);
                    headSprite.draw(g, scrollX[1], scrollY[1]);
                    return;
                }
                break;
            case 2:
                if (ticketSprite != null) {
                    ticketSprite.draw(g, scrollX[2], scrollY[2]);
                    ticketSprite.draw(g, scrollX[3], scrollY[3]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles one frame of input. Context 0 is the word game, and any other value is a mini-game,
     * where letters can be reused and miniGameType chooses the action. Number keys choose and cycle
     * the letter, and the three confirm masks 16, 64 and 32 use it.
     */
    private final void handleInput(final int context) {
        if (GameEngine.inputBlocked) {
            return;
        }
        // key sequences: one shows the answer, the other wins the round
        if (mode == 0 && GameEngine.pressedKey != 0) {
            boolean matched = false;
            // Both sequences are checked against the same key. A key that does not advance a
            // sequence restarts it, and a matched key is consumed so it does not also change the
            // selected letter.
            if (GameEngine.pressedKey == cheatSequence[cheatSequenceIndex]) {
                matched = true;
                if (cheatSequenceIndex < cheatSequence.length - 1) {
                    cheatSequenceIndex++;
                } else {
                    cheatSequenceIndex = 0;
                    cheated = true;
                }
            } else {
                cheatSequenceIndex = 0;
            }
            if (GameEngine.pressedKey == winSequence[winSequenceIndex]) {
                matched = true;
                if (winSequenceIndex < winSequence.length - 1) {
                    winSequenceIndex++;
                } else {
                    // Completing this sequence wins the round at once with the win setup
                    // guessLetter uses, but with all letters revealed and the sound muted.
                    GameEngine.setMuted(true);
                    if (roundNumber >= 20) {
                        playing = false;
                    }
                    mode = 4;
                    tickCount = 0;
                    stepCounter = 0;
                    setMessage(GameEngine.texts[247]);
                    triggerAction(2);
                    revealAll();
                    winSequenceIndex = 0;
                    if (kind == 5) {
                        player.speed = 0;
                    }
                    GameCanvas.runCommand(3, 4);
                }
            } else {
                winSequenceIndex = 0;
            }
            if (matched) {
                GameEngine.pressedKey = 0;
                return;
            }
        }
        if (GameEngine.pressedKey != 0) {
            // Finds which key row was pressed. Pressing the same key again steps through its
            // letters and wraps; pressing a new key starts at its first letter. For a key with
            // three letters, pressing it four times in a row selects the letters at positions 0,
            // 1, 2 and 0.
            int k = GameEngine.keyCodes.length;
            while (k-- != 0) {
                if (GameEngine.pressedKey != GameEngine.keyCodes[k]) {
                    continue;
                }
                // Choosing a letter cancels any flash or banner still showing.
                flashTimer = 0;
                bannerTimer = 0;
                if (focusIndex == k) {
                    if (++focusFrame >= GameEngine.texts[108 + k].length()) {
                        focusFrame = 0;
                    }
                } else {
                    focusFrame = 0;
                    focusIndex = k;
                }
                focusIndex = k;
                currentLetter = GameEngine.texts[108 + k].toCharArray()[focusFrame];
                break;
            }
            GameEngine.pressedKey = 0;
        }
        // The three confirm masks are tested in turn. Only the first pressed one is consumed,
        // because the || stops at the first true result.
        if (GameEngine.consumePress(16) || GameEngine.consumePress(64) || GameEngine.consumePress(32)) {
            // Mini-games clear the used flag first, so the same letter can be confirmed any number
            // of times.
            if (context != 0) {
                letterFlags[focusIndex][focusFrame] = 0;
            }
            // In the word game a used letter is ignored without a flash or a miss.
            if (letterFlags[focusIndex][focusFrame] == 1) {
                return;
            }
            letterFlags[focusIndex][focusFrame] = 1;
            if (context == 0) {
                guessLetter();
                return;
            }
            if (context == 1) {
                switch (miniGameType) {
                    case 0:
                        // Catches every active falling letter that matches the selected one, not
                        // just the first. Each catch adds a reveal effect with no target, a hit
                        // spark and 10 points.
                        for (int i = 0; i < dropItems.length; i += 4) {
                            if (dropItems[i + 0] == 1 && dropItems[i + 3] == currentLetter) {
                                addEffect((short) (dropItems[i + 1] + 0 - (effectSprites[0].width >> 1)),
                                        (short) (dropItems[i + 2] + 8 - (effectSprites[0].height >> 1)), (short) 0,
                                        (short) -1, (short) -1);
                                addPulse(dropItems[i + 1] + 0 - (hitSprites[0].width >> 1),
                                        dropItems[i + 2] + 8 - (hitSprites[0].height >> 1));
                                dropItems[i + 0] = 0;
                                bonusPoints += 10;
                            }
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        // A correct letter fills the cursor position and moves the cursor on,
                        // skipping a single space. The cursor stays on the last position, so the
                        // completion check in updateMiniGame decides the end.
                        if (currentLetter == targetChars[cursorPos]) {
                            revealedChars[cursorPos] = currentLetter;
                            if (cursorPos < targetChars.length - 1) {
                                cursorPos++;
                                if (cursorPos < targetChars.length - 1 && targetChars[cursorPos] == ' ') {
                                    cursorPos++;
                                }
                            }
                            startFlash(0);
                            return;
                        }
                        startFlash(1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Queues one reveal effect over each occurrence of ch in the display lines. Letters sit 14
     * pixels apart, centred, and rows are 30 pixels apart; with two rows the first starts 30
     * pixels higher. Each later occurrence waits effectSprites.length + 1 frames longer, so with
     * four frames the delays are 1, 6, 11 and so on.
     */
    private final void spawnLetterEffects(final char ch) {
        int delay = 1;
        int y = GameCanvas.bottomMargin;
        if (lineChars.length > 1) {
            y -= 30;
        }
        for (int row = 0; row < lineChars.length; row++) {
            // A 5-letter row starts 35 pixels left of the screen centre.
            int rowX = GameEngine.halfScreenWidth - (lineChars[row].length * 14 >> 1);
            for (int col = 0; col < lineChars[row].length; col++) {
                if (lineChars[row][col] == ch) {
                    addEffect((short) (rowX + col * 14 + (TextRenderer.charWidth(0, ch) >> 1)
                            - (effectSprites[0].width >> 1)), (short) y, (short) delay, (short) row, (short) col);
                    delay += effectSprites.length + 1;
                }
            }
            y += 30;
        }
    }

    /**
     * Reveals one letter for the mini-game reward: the first remaining letter that is not a vowel.
     * If all remaining letters are vowels, the last one is taken. The letter is removed from the
     * unguessed set and marked used on every key.
     */
    private final void revealLetter() {
        String vowels = "AEIOU";
        char ch = '\0';
        for (int i = 0; i < remainingLetters.length; i++) {
            ch = remainingLetters[i];
            if (vowels.indexOf(ch) == -1) {
                break;
            }
        }
        spawnLetterEffects(ch);
        remainingLetters = removeChar(remainingLetters, ch);
        for (int i = 0; i < letterFlags.length; i++) {
            String keyLetters = GameEngine.texts[108 + i];
            int idx = keyLetters.indexOf(ch);
            if (idx != -1) {
                letterFlags[i][idx] = 1;
            }
        }
    }

    /**
     * Applies the selected letter to the word. Any occurrences reveal themselves through
     * spawnLetterEffects. A hit removes the letter from the unguessed set and may win the round. A
     * miss adds it to the wrong list, may be absorbed by a bonus, raises the miss count and may
     * end the round.
     */
    private final void guessLetter() {
        GameEngine.clearInput();
        spawnLetterEffects(currentLetter);
        boolean found = false;
        for (int i = 0; i < remainingLetters.length; i++) {
            if (remainingLetters[i] == currentLetter) {
                found = true;
                break;
            }
        }
        if (found) {
            triggerAction(0);
            startFlash(0);
            remainingLetters = removeChar(remainingLetters, currentLetter);
            // Win test: removeChar leaves a one-element array untouched, so guessing the last
            // letter keeps it there and matches.
            if (remainingLetters.length == 1 && currentLetter == remainingLetters[0]) {
                if (levelIndex == 0 || levelIndex == 3) {
                    playing = false;
                }
                mode = 4;
                tickCount = 0;
                stepCounter = 0;
                setMessage(GameEngine.texts[247]);
                triggerAction(2);
                // The miss count becomes the number of face parts that kind 2's win sequence
                // restores.
                pendingCount = wrongCount;
                if (kind == 5) {
                    player.speed = 0;
                }
                GameCanvas.runCommand(3, 4);
                return;
            }
        } else {
            startFlash(1);
            // keep the wrong letters sorted
            if (wrongLetters.length() > 0) {
                char[] chars = wrongLetters.toCharArray();
                String sorted = "";
                boolean inserted = false;
                for (int j = 0; j < wrongLetters.length(); j++) {
                    // Inserts the letter before the first larger one, so "BEX" plus D gives
                    // "BDEX"; a letter larger than all of them is appended after the loop.
                    if (currentLetter < chars[j] && !inserted) {
                        String before = new StringBuffer().append(sorted).append(currentLetter).toString();
                        sorted = new StringBuffer().append(before).append(chars[j]).toString();
                        inserted = true;
                    } else {
                        sorted = new StringBuffer().append(sorted).append(chars[j]).toString();
                    }
                }
                if (!inserted) {
                    sorted = new StringBuffer().append(sorted).append(currentLetter).toString();
                }
                wrongLetters = sorted;
            } else {
                wrongLetters = new StringBuffer().append(wrongLetters).append("").append(currentLetter).toString();
            }
            availableLetters = removeChar(availableLetters, currentLetter);
            // A bonus from a mini-game turns the miss into a banner: event 1 absorbs one miss and
            // is cleared, and event 2 absorbs misses until updateGame ends its timer.
            if (wrongCount < maxMisses) {
                if (pendingEvent == 1) {
                    pendingEvent = -1;
                    showBanner(GameEngine.texts[81]);
                    return;
                }
                if (pendingEvent == 2) {
                    showBanner(GameEngine.texts[81]);
                    return;
                }
                wrongCount++;
                displayedWrong++;
                // At seven misses, or in level 2 at ten seconds or fewer, the round issues
                // GameCanvas.runCommand(3, 6); the loss itself happens at maxMisses.
                if (levelIndex == 2) {
                    if (wrongCount == 7 || timeLeft <= 10) {
                        GameCanvas.runCommand(3, 6);
                    }
                } else if (wrongCount == 7) {
                    GameCanvas.runCommand(3, 6);
                }
                GameCanvas.vibrate(250);
                if (wrongCount > 0) {
                    triggerAction(1);
                }
                // With three or fewer misses left it shows text 244 + (3 - left), so 2 left shows
                // text 245.
                if (maxMisses - wrongCount <= 3) {
                    int left = maxMisses - wrongCount;
                    showBanner(GameEngine.texts[244 + (3 - left)]);
                }
            }
            if (wrongCount >= maxMisses) {
                loseGame();
            }
        }
    }

    /**
     * Sets the message text and restarts its highlight at the first character.
     */
    private final void setMessage(final String text) {
        cursorIndex = 0;
        cursorTick = 0;
        messageText = text;
    }

    /**
     * Draws messageText centred, with characters 13 pixels apart. The character at cursorIndex is
     * raised 2 pixels in font 0 and the rest use font 1. The highlight moves every second frame
     * and wraps after running one position past the end.
     */
    private final void drawMessage(final Graphics g) {
        setFullClip(g);
        g.setColor(16711680);
        int x = GameEngine.halfScreenWidth - (13 * messageText.length() >> 1);
        int y = GameEngine.halfScreenHeight - (TextRenderer.lineHeights[0] >> 1);
        char[] chars = messageText.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int font;
            int adjust;
            if (i == cursorIndex) {
                font = 0;
                adjust = -2;
            } else {
                font = 1;
                adjust = 0;
            }
            TextRenderer.drawText(font, g, new StringBuffer().append("").append(chars[i]).toString(), x, y + adjust, 17);
            x += 13;
        }
        if (++cursorTick > 1) {
            cursorTick = 0;
            cursorIndex++;
            if (cursorIndex > chars.length) {
                if (mode != 1) {
                    cursorIndex = 0;
                    return;
                }
                cursorIndex = chars.length;
                cursorIndex = 0;
            }
        }
    }

    /**
     * Ends the round as lost. It stops the host, reveals the word, plays the lose reaction, sets
     * the message and switches to mode 1, where updateFrame waits for the scene's end condition.
     * Kind 5's loop counter restarts at 0 so the lose sequence counts from zero.
     */
    private final void loseGame() {
        playing = false;
        host.stopGame();
        revealAll();
        triggerAction(3);
        setMessage(GameEngine.texts[241]);
        mode = 1;
        stepCounter = 0;
        bannerTimer = 0;
        pendingEvent = -1;
        if (kind == 5) {
            player.speed = 0;
        }
        GameCanvas.runCommand(3, 5);
        GameCanvas.vibrate(250);
    }

    /**
     * Puts an effect into the first free slot. When all 25 slots are busy the effect is dropped,
     * and that letter then stays hidden until revealAll.
     */
    private final void addEffect(final short x, final short y, final short delay, final short row, final short col) {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] == 0) {
                effectActive[i] = 1;
                effectX[i] = x;
                effectY[i] = y;
                effectFrame[i] = 0;
                effectTimer[i] = delay;
                effectTick[i] = 0;
                effectTarget[i] = row;
                effectSlot[i] = col;
                return;
            }
        }
    }

    /**
     * Advances every effect one frame. A waiting effect counts its delay down to zero and then
     * starts animating. An animating one moves a frame every second tick and, after frame 3, frees
     * its slot and reveals its letter. A delay of 6 therefore reveals after 6 frames of waiting
     * plus about 8 frames of animation.
     */
    private final void updateEffects() {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] == 2) {
                if (++effectTick[i] > 1) {
                    effectTick[i] = 0;
                    effectFrame[i]++;
                    if (effectFrame[i] > 3) {
                        effectActive[i] = 0;
                        if (effectTarget[i] != -1) {
                            letterRevealed[effectTarget[i]][effectSlot[i]] = 1;
                        }
                    }
                }
            } else if (effectActive[i] == 1 && --effectTimer[i] <= 0) {
                effectActive[i] = 2;
            }
        }
    }

    /**
     * Draws only effects that are animating; waiting ones stay invisible.
     */
    private final void drawEffects(final Graphics g) {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] == 2) {
                effectSprites[effectFrame[i]].draw(g, effectX[i], effectY[i]);
            }
        }
    }

    /**
     * Draws a bar just wide enough for the text plus both caps and writes the text after the left
     * cap, centred on the cap's height.
     */
    private final void drawLabel(final Graphics g, final int x, final int y, final String text) {
        drawBar(g, x, y, TextRenderer.textWidth(0, text) + (buttonSprites[0].width << 1));
        int textLeft = x + buttonSprites[0].width;
        int textMid = y + (buttonSprites[0].height >> 1);
        TextRenderer.drawText(0, g, new StringBuffer().append("").append(text).toString(), textLeft, textMid, 6);
    }

    /**
     * Draws the current kind's scene behind the HUD. Some kinds also move things here, such as
     * kind 4's road, items and puffs, kind 5's thrown clowns and kind 6's layers, so it must run
     * once per frame.
     */
    private final void drawStage(final Graphics g) {
        switch (kind) {
            case 0:
                GameEngine.fillScreen(g, 5027575);
                drawScene(g, 0);
                drawScene(g, 1);
                player.paint(g);
                for (int i = 0; i < 10; i++) {
                    enemies[i].paint(g);
                    if (actors[i].state != 0) {
                        actors[i].paint(g);
                    }
                }
                drawScene(g, 2);
                return;
            case 1:
                // StageId 19 draws the full-screen overlay if present; otherwise three fixed
                // background pieces go over a solid fill.
                if (overlaySprite != null && stageId == 19) {
                    overlaySprite.draw(g, 0, 0);
                } else {
                    GameEngine.fillScreen(g, 2965298);
                    menuSprites[0].draw(g, 0, GameEngine.scale150(35));
                    menuSprites[1].draw(g, GameCanvas.screenWidth - menuSprites[1].width, 64);
                    menuSprites[2].draw(g, GameEngine.scale150(112), GameEngine.scale150(152));
                }
                // The player appears only after the first miss, showing the animation for the
                // current miss count. The loss sequence keeps whatever triggerAction chose.
                if (displayedWrong > 0) {
                    if (mode != 1) {
                        player.setAnim(displayedWrong - 1);
                    }
                    player.paint(g);
                }
                if (stageId == 19 && mode != 1) {
                    // The attached head is drawn at the bighead sprite's anchor for the stageId 19
                    // variant, and hidden during the loss sequence.
                    int[] pos = player.anchorPoint(27, bigheadFrame);
                    player.drawSprite(g, pos[0], pos[1], bigheadFrame);
                    return;
                }
                break;
            case 2: {
                if (backgroundSprite != null) {
                    backgroundSprite.draw(g, 0, 0);
                }
                // Parts flying back in state 2 go behind the player; falling parts go in front.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].state == 2) {
                        actors[i].paint(g);
                    }
                }
                player.paint(g);
                int[] pos = player.anchorPoint(player.path, bigheadFrame);
                pos[0] += GameCanvas.faceOffsetX;
                pos[1] += GameCanvas.faceOffsetY;
                // Each part still on the face is drawn at the face anchor plus its slot's offset
                // pair from GameCanvas.facePartOffsets.
                for (int i = 0; i < partShown.length; i++) {
                    if (partShown[i] == 1) {
                        int part = mappingOrder[i];
                        enemies[0].drawFrame(g, pos[0] + GameCanvas.facePartOffsets[part << 1],
                                pos[1] + GameCanvas.facePartOffsets[(part << 1) + 1], part);
                    }
                }
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].state != 0 && actors[i].state != 2) {
                        actors[i].paint(g);
                    }
                }
                drawPulses(g);
                return;
            }
            case 3: {
                if (backgroundSprite != null) {
                    backgroundSprite.draw(g, 0, 0);
                }
                player.paint(g);
                int[] pos = player.anchorPoint(player.path, barIndex);
                // The weight frame follows the miss count, using frame wrongCount - 1, or frame 0
                // before any miss.
                if (wrongCount > 0) {
                    enemies[0].drawFrame(g, GameEngine.halfScreenWidth, pos[1] + GameCanvas.weightOffsetY, wrongCount - 1);
                    return;
                }
                enemies[0].drawFrame(g, GameEngine.halfScreenWidth, pos[1] + GameCanvas.weightOffsetY, 0);
                return;
            }
            case 4: {
                // Sky gradient down to the horizon, then ground and a road stripe that moves
                // player.speed * 16 pixels per frame and restarts at the right edge once it passes
                // half a screen off the left.
                drawGradient(g, GameCanvas.horizonY, 2572382, 3300727, 0);
                setFullClip(g);
                g.setColor(7232075);
                g.fillRect(0, GameCanvas.horizonY, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.horizonY);
                g.setColor(16247002);
                g.fillRect(scrollOffset, GameCanvas.roadLineY, GameEngine.halfScreenWidth >> 1, GameCanvas.roadLineHeight);
                scrollOffset -= player.speed << 4;
                if (scrollOffset < -GameEngine.halfScreenWidth) {
                    scrollOffset = GameCanvas.screenWidth;
                }
                // The far strip moves at player.speed and the near strip at twice that, with the
                // same two-width wrap as updateScroll.
                for (int i = 0; i < scrollX.length; i++) {
                    if (i < 2) {
                        scrollX[i] -= player.speed;
                    } else {
                        scrollX[i] -= player.speed << 1;
                    }
                    if (scrollX[i] < -scrollWidth[i]) {
                        scrollX[i] += scrollWidth[i] + scrollWidth[i];
                    }
                }
                menuSprites[0].draw(g, scrollX[0], GameCanvas.horizonY - menuSprites[0].height);
                menuSprites[0].draw(g, scrollX[1], GameCanvas.horizonY - menuSprites[0].height);
                menuSprites[1].draw(g, scrollX[2], GameCanvas.horizonY - menuSprites[1].height);
                menuSprites[1].draw(g, scrollX[3], GameCanvas.horizonY - menuSprites[1].height);
                player.paint(g);
                int[] pos = player.anchorPoint(player.path, barIndex);
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].state > 0) {
                        // Held items ride the bar anchor. A thrown item falls with gravity capped
                        // at 5, shows frames 0 to 2 by counting speed up to 2, and is freed once
                        // it is a full screen width off the left.
                        if (enemies[i].state == 1) {
                            enemies[i].drawFrame(g, pos[0] + GameCanvas.launchOffsetX + GameCanvas.launchOffsets[i],
                                    pos[1] + GameCanvas.launchOffsetY + i * GameCanvas.launchSpacing, 0);
                        }
                        if (enemies[i].state == 2) {
                            if (enemies[i].velocityY < 5) {
                                enemies[i].velocityY++;
                            }
                            enemies[i].step();
                            enemies[i].drawFrame(g, enemies[i].x, enemies[i].y, enemies[i].speed);
                            if (++enemies[i].speed > 2) {
                                enemies[i].speed = 2;
                            }
                            if (enemies[i].x < -GameCanvas.screenWidth) {
                                enemies[i].state = 0;
                            }
                        }
                    }
                }
                // Every 1 to 3 frames a free puff starts at the exhaust offset. Each puff moves 4
                // pixels left per frame and advances its animation every timer + 1 frames, with
                // timer 1 to 3, freeing itself when the animation finishes.
                if (--spawnCountdown < 0) {
                    spawnCountdown = 1 + GameEngine.randomInt(3);
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].state == 0) {
                            actors[i].state = 1;
                            actors[i].reset();
                            actors[i].setPosition(player.x + GameCanvas.exhaustOffsetX, player.y + GameCanvas.exhaustOffsetY);
                            actors[i].timer = 1 + GameEngine.randomInt(3);
                            actors[i].speed = 0;
                            break;
                        }
                    }
                }
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].state != 0) {
                        actors[i].paint(g);
                        actors[i].x -= 4;
                        if (++actors[i].speed > actors[i].timer) {
                            actors[i].speed = 0;
                            if (actors[i].advance()) {
                                actors[i].state = 0;
                            }
                        }
                    }
                }
                return;
            }
            case 5: {
                // The shake is -1 plus randomInt(2), drawn under the background and car; it is 0
                // during the loss sequence.
                int shake = -1 + GameEngine.randomInt(2);
                if (mode == 1) {
                    shake = 0;
                }
                if (backgroundSprite != null) {
                    backgroundSprite.draw(g, 0, shake);
                }
                setFullClip(g);
                g.setColor(5987163);
                g.fillRect(0, backgroundSprite.height + shake, GameCanvas.screenWidth,
                        GameCanvas.screenHeight - backgroundSprite.height);
                int savedY = enemies[0].y;
                enemies[0].y = enemies[0].y + shake;
                enemies[0].paint(g);
                enemies[0].y = savedY;
                player.paint(g);
                int[] pos = player.anchorPoint(player.path, barIndex);
                // Riding clowns sit at the car's anchor. A thrown clown gains 2 pixels of fall
                // speed per frame up to 10, bounces back up at the midpoint of the ground band and
                // is freed once it is more than a screen and a half off either side.
                for (int j = 0; j < actors.length; j++) {
                    int state = actors[drawOrder[j]].state;
                    Actor clown = actors[drawOrder[j]];
                    if (state == 1) {
                        clown.drawFrame(g, pos[0] + GameCanvas.clownOffsetX, pos[1] + GameCanvas.clownOffsetY, drawOrder[j]);
                    } else if (state == 2) {
                        clown.drawFrame(g, clown.x, clown.y, drawOrder[j]);
                        clown.velocityY += 2;
                        if (clown.velocityY > 10) {
                            clown.velocityY = 10;
                        }
                        clown.x += clown.velocityX;
                        clown.y += clown.velocityY;
                        if (clown.y > backgroundSprite.height + (GameCanvas.screenHeight - backgroundSprite.height >> 1)) {
                            clown.y = backgroundSprite.height + (GameCanvas.screenHeight - backgroundSprite.height >> 1);
                            clown.velocityY = -clown.velocityY;
                        }
                        if (clown.x > GameCanvas.screenWidth + GameEngine.halfScreenWidth
                                || clown.x < -(GameCanvas.screenWidth + GameEngine.halfScreenWidth)) {
                            clown.state = 0;
                        }
                    }
                }
                return;
            }
            case 6: {
                drawGradient(g, GameCanvas.screenHeight, 2000624, 10866681, 0);
                // Layers are scrolled in fixed point, the far one at 32 (1/8 pixel) and the near
                // one at 24 per frame, and each wraps once a screen width off the left.
                int farX = toInt(scrollX[0]);
                int nearX = toInt(scrollX[1]);
                menuSprites[0].draw(g, farX, 0);
                menuSprites[1].draw(g, nearX, GameCanvas.waterY - menuSprites[1].height);
                scrollX[0] -= 32;
                scrollX[1] -= 24;
                if (farX < -GameCanvas.screenWidth) {
                    scrollX[0] = toFixed(GameCanvas.screenWidth + GameEngine.halfScreenWidth);
                }
                if (nearX < -GameCanvas.screenWidth) {
                    scrollX[1] = toFixed(GameCanvas.screenWidth);
                }
                setFullClip(g);
                g.setColor(414916);
                // The water is filled in two parts, above and below the floaters' line, so the
                // player and enemy show between the layers.
                g.fillRect(0, GameCanvas.waterY, GameCanvas.screenWidth, actors[0].y - GameCanvas.waterY);
                player.paint(g);
                enemies[0].paint(g);
                setFullClip(g);
                g.setColor(414916);
                g.fillRect(0, actors[0].y, GameCanvas.screenWidth, GameCanvas.screenHeight - actors[0].y);
                for (int i = 0; i < actors.length; i++) {
                    actors[i].paint(g);
                }
                drawSparks(g);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Plays the scene's reaction to an event: 0 for a correct letter, 1 for a miss, 2 for a win
     * and 3 for a loss. Misses also move actors using wrongCount or displayedWrong, so callers
     * update those first.
     */
    private final void triggerAction(final int action) {
        switch (kind) {
            case 0:
                switch (action) {
                    case 0:
                        player.setAnim(0);
                        break;
                    case 1:
                        // Miss n sends rider n - 1 toward its seat.
                        if (wrongCount > 0) {
                            actors[wrongCount - 1].state = 1;
                            if (actors[wrongCount - 1].animState == 2) {
                                player.setAnim(2);
                                break;
                            }
                            player.setAnim(2);
                        }
                        break;
                    case 2:
                        player.setAnim(3);
                        break;
                    case 3:
                        player.setAnim(4);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (action) {
                    case 3:
                        player.setAnim(player.frameCount - 2);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (action) {
                    case 0:
                        player.setAnim(0);
                        break;
                    case 1: {
                        player.setAnim(1);
                        // Miss n hides face part n - 1, drops a free part actor from that part's
                        // screen position with a random animation 1 or 2, and sets the floor from
                        // GameCanvas.dropFloorY plus 0 to 3. It also adds a hit spark at the
                        // slot's burst offset.
                        int part = wrongCount - 1;
                        int[] pos = player.anchorPoint(player.path, bigheadFrame);
                        partShown[part] = 0;
                        int slot = mappingOrder[part];
                        pos[0] += GameCanvas.faceOffsetX + GameCanvas.facePartOffsets[slot << 1];
                        pos[1] += GameCanvas.faceOffsetY + GameCanvas.facePartOffsets[(slot << 1) + 1];
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i].state == 0) {
                                actors[i].state = 1;
                                actors[i].setPosition(pos[0], pos[1]);
                                actors[i].animState = 1 + GameEngine.randomInt(2);
                                actors[i].speed = GameCanvas.dropFloorY + GameEngine.randomInt(4);
                                addPulse(pos[0] + GameCanvas.burstOffsets[slot << 1],
                                        pos[1] + GameCanvas.burstOffsets[(slot << 1) + 1]);
                                return;
                            }
                        }
                        return;
                    }
                    case 2:
                        player.setAnim(0);
                        break;
                    case 3:
                        player.setAnim(2);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (action) {
                    case 0:
                        player.setAnim(0);
                        break;
                    case 1:
                        // From seven misses the weight reaction uses animation 2 instead of 1.
                        if (wrongCount >= 7) {
                            player.setAnim(2);
                            break;
                        }
                        player.setAnim(1);
                        break;
                    case 2:
                        player.setAnim(3);
                        break;
                    case 3:
                        player.setAnim(5);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (action) {
                    // A correct letter gives a boost at twice the base speed for three loops. A
                    // miss slows to the base speed and, after construction, starts a jump by
                    // adding 7 to the fall speed. A win boosts to four times the base speed.
                    case 0:
                        player.setAnim(3);
                        player.speed = GameCanvas.stepSize * 2;
                        player.timer = 3;
                        break;
                    case 1:
                        player.setAnim(1);
                        player.speed = GameCanvas.stepSize;
                        if (initialized) {
                            player.velocityY += 7;
                            player.y += player.velocityY;
                            player.phase = 2;
                            player.paused = true;
                        }
                        break;
                    case 2:
                        player.setAnim(3);
                        player.speed = GameCanvas.stepSize * 4;
                        break;
                    case 3:
                        player.setAnim(2);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (action) {
                    case 0:
                        player.setAnim(1);
                        break;
                    case 1:
                        player.setAnim(2);
                        // Misses 1 to 9 throw the clown at drawOrder[displayedWrong - 1] from the
                        // car's anchor. Even slots fly right and odd slots left, with an upward
                        // speed of scale150(10) plus a random amount below that.
                        if (displayedWrong > 0 && displayedWrong <= 9) {
                            int idx = displayedWrong - 1;
                            actors[drawOrder[idx]].state = 2;
                            int[] hand = player.anchorPoint(player.path, barIndex);
                            actors[drawOrder[idx]].x = hand[0] + GameCanvas.clownOffsetX;
                            actors[drawOrder[idx]].y = hand[1] + GameCanvas.clownOffsetY;
                            int push = GameEngine.scale150(10);
                            if (drawOrder[idx] % 2 == 0) {
                                actors[drawOrder[idx]].velocityX = push;
                            } else {
                                actors[drawOrder[idx]].velocityX = -push;
                            }
                            actors[drawOrder[idx]].velocityY = -(GameEngine.scale150(10)
                                    + GameEngine.randomInt(GameEngine.scale150(10)));
                        }
                        break;
                    case 2:
                        player.setAnim(1);
                        break;
                    case 3:
                        player.setAnim(3);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (action) {
                    case 0:
                        player.setAnim(2);
                        // A correct letter lifts the player one pixel, stopping at
                        // GameCanvas.dialogY; a miss sinks it one pixel.
                        if (player.y > GameCanvas.dialogY) {
                            player.y--;
                            return;
                        }
                        return;
                    case 1:
                        player.setAnim(1);
                        player.y++;
                        return;
                    case 2:
                        player.setAnim(2);
                        return;
                    case 3:
                        player.setAnim(1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Puts a hit spark into the first free slot of ten; when all are busy the spark is dropped.
     */
    private final void addPulse(final int x, final int y) {
        for (int i = 0; i < pulseX.length; i++) {
            if (pulseActive[i] == 0) {
                pulseActive[i] = 1;
                pulseX[i] = x;
                pulseY[i] = y;
                pulseFrame[i] = 0;
                pulseTick[i] = 0;
                return;
            }
        }
    }

    /**
     * Draws active sparks and advances each one frame every second call, freeing it after the last
     * frame, so it must be called once per frame.
     */
    private final void drawPulses(final Graphics g) {
        for (int i = 0; i < pulseX.length; i++) {
            if (pulseActive[i] == 1) {
                hitSprites[pulseFrame[i]].draw(g, pulseX[i], pulseY[i]);
                if (++pulseTick[i] > 1) {
                    pulseTick[i] = 0;
                    if (++pulseFrame[i] > hitSprites.length - 1) {
                        pulseActive[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the selected letter on a tile. Bit 8 of GameEngine.deviceFlags chooses tile variant 0,
     * otherwise variant 1.
     */
    private final void drawCurrentLetter(final Graphics g, final int x, final int y) {
        if ((GameEngine.deviceFlags & 8) > 0) {
            tileSprites[0].draw(g, x, y);
        } else {
            tileSprites[1].draw(g, x, y);
        }
        TextRenderer.drawText(0, g, new StringBuffer().append("").append(currentLetter).toString(),
                x + (tileSprites[0].width >> 1), y + (tileSprites[0].height >> 1) - 2, 3);
    }

    /**
     * Starts a 40-frame banner dropping from y -20 and sends the hint text back to the right edge
     * to slide in again.
     */
    private final void showBanner(final String text) {
        bannerText = text;
        bannerTimer = 40;
        textX = GameCanvas.screenWidth;
        bannerY = -20;
    }

    /**
     * Draws the scene and then the HUD over it: difficulty icon and misses left, category or
     * player label, sliding hint, banner, selected letter tile, word box with revealed letters,
     * flash, effects, clock, bonus seconds and the wrong-letters label. Several parts ease a
     * position a step each call, so it runs once per frame.
     */
    private final void drawHud(final Graphics g) {
        drawStage(g);
        int category = chosenGroup;
        int iconY = 4 + GameEngine.fontSprites[0].height;
        GameEngine.drawFontSprite(g, 6 + difficulty, 2, iconY);
        setFullClip(g);
        // The icon shows the misses left, 10 - wrongCount, centred on the difficulty icon.
        TextRenderer.drawText(1, g, new StringBuffer().append("").append(10 - wrongCount).toString(),
                2 + (GameEngine.fontSprites[0].width >> 1),
                iconY + (GameEngine.fontSprites[0].height >> 1) - (TextRenderer.lineHeights[1] >> 1), 17);
        if (levelIndex != 3) {
            if (bannerTimer <= 0) {
                GameEngine.drawFontSprite(g, category, 2, 2);
            }
        } else {
            int playerNumber = 1;
            if (scoreIndex != maxScores) {
                playerNumber = scoreValues[scoreIndex - 1];
            }
            TextRenderer.drawText(1, g,
                    new StringBuffer().append(GameEngine.texts[95]).append(" ").append(playerNumber).toString(),
                    2 + GameEngine.fontSprites[0].width + 1, iconY + GameEngine.fontSprites[0].height >> 1, 20);
        }
        setFullClip(g);
        if (bannerTimer <= 0) {
            int target;
            if (levelIndex != 3) {
                if (GameCanvas.screenWidth <= 131) {
                    target = GameEngine.fontSprites[category].width + 3;
                } else {
                    target = GameEngine.fontSprites[category].width + 4;
                }
            } else if (GameCanvas.screenWidth <= 131) {
                target = 1;
            } else {
                target = 2;
            }
            // Closes half the gap to the target each frame; from 176 toward 20 that gives 98, 59,
            // 39 and onward, with the clamp stopping the final step at the target.
            textX += target - textX >> 1;
            if (textX < target) {
                textX = target;
            }
            if (levelIndex != 3) {
                for (int i = 0; i < hintLines.length; i++) {
                    TextRenderer.drawText(1, g, hintLines[i], textX, 2 + i * TextRenderer.lineHeights[1], 20);
                }
            } else if (GameCanvas.screenWidth <= 131) {
                TextRenderer.drawText(1, g, wordHint, textX, 2, 20);
            } else {
                TextRenderer.drawText(1, g, new StringBuffer().append(GameEngine.texts[40]).append(wordHint).toString(),
                        textX, 2, 20);
            }
        }
        if (cheated) {
            TextRenderer.drawText(1, g, new StringBuffer().append("CHEAT:").append(fullWord).toString(), 4, 16, 20);
        }
        if (mode == 0 && bannerTimer > 0) {
            bannerTimer--;
            bannerY += Math.abs(bannerY) >> 1;
            setFullClip(g);
            TextRenderer.drawText(0, g, bannerText, GameEngine.halfScreenWidth, bannerY, 17);
        }
        int boxY;
        // One display line puts the box at the bottom margin; two lines raise it 30 pixels to make
        // room.
        if (lineChars.length == 1) {
            boxY = offsetY + GameCanvas.bottomMargin;
        } else {
            boxY = offsetY + GameCanvas.bottomMargin - 30;
        }
        int letterY = boxY - (tileSprites[0].height + 3);
        int boxHeight = buttonSprites[0].height;
        int labelY = letterY - (tileSprites[0].height + 2);
        boolean used = false;
        if (letterFlags[focusIndex][focusFrame] == 1) {
            used = true;
        }
        int boxWidth;
        // The box is as wide as the longer line at 14 pixels per letter plus a border on each
        // side, and twice as tall for two lines.
        if (lineChars.length > 1) {
            if (lineChars[0].length * 14 + (GameEngine.menuSprites[0].width << 1) > lineChars[1].length * 14
                    + (GameEngine.menuSprites[0].width << 1)) {
                boxWidth = lineChars[0].length * 14 + (GameEngine.menuSprites[0].width << 1);
            } else {
                boxWidth = lineChars[1].length * 14 + (GameEngine.menuSprites[0].width << 1);
            }
            boxHeight <<= 1;
        } else {
            boxWidth = lineChars[0].length * 14 + (GameEngine.menuSprites[0].width << 1);
        }
        int boxX = GameEngine.halfScreenWidth - (boxWidth >> 1);
        int letterX;
        // On screens 131 pixels wide or less the box loses its side borders; the letter tile keeps
        // its position one border width left of the box.
        if (GameCanvas.screenWidth <= 131) {
            boxX += GameEngine.menuSprites[0].width;
            boxWidth -= GameEngine.menuSprites[0].width << 1;
            letterX = boxX - GameEngine.menuSprites[0].width;
        } else {
            letterX = boxX - GameEngine.menuSprites[0].width;
        }
        if ((GameEngine.deviceFlags & 8) > 0) {
            if (!used) {
                tileSprites[0].draw(g, letterX, letterY);
            } else {
                tileSpritesAlt[0].draw(g, letterX, letterY);
            }
        } else if (!used) {
            tileSprites[1].draw(g, letterX, letterY);
        } else {
            tileSpritesAlt[1].draw(g, letterX, letterY);
        }
        TextRenderer.drawText(0, g, new StringBuffer().append("").append(currentLetter).toString(),
                letterX + (tileSprites[0].width >> 1), letterY + (tileSprites[0].height >> 1) - 2, 3);
        GameEngine.drawFrame(g, boxX, boxY + GameEngine.scale150(4), boxWidth, boxHeight - GameEngine.scale150(8));
        for (int row = 0; row < lineChars.length; row++) {
            int rowX = GameEngine.halfScreenWidth - (lineChars[row].length * 14 >> 1);
            int rowCenterY = boxY + (buttonSprites[0].height >> 1);
            for (int col = 0; col < lineChars[row].length; col++) {
                // Revealed letters are drawn at 14-pixel steps, with 'I' centred 7 pixels in.
                // Hidden letters show an underscore, and spaces stay blank.
                if (letterRevealed[row][col] != 0) {
                    if (lineChars[row][col] != 'I' && lineChars[row][col] != 'i') {
                        TextRenderer.drawText(0, g, new StringBuffer().append("").append(lineChars[row][col]).toString(),
                                rowX + col * 14, rowCenterY, 6);
                    } else {
                        TextRenderer.drawText(0, g, new StringBuffer().append("").append(lineChars[row][col]).toString(),
                                rowX + col * 14 + 7, rowCenterY, 3);
                    }
                } else if (lineChars[row][col] != ' ') {
                    TextRenderer.drawText(0, g, "_", rowX + col * 14, rowCenterY, 6);
                }
            }
            // Moves the next row's centre exactly 30 pixels below this one.
            boxY = rowCenterY + (30 - (buttonSprites[0].height >> 1));
        }
        if (letterFlags[focusIndex][focusFrame] == 1) {
            markSprite.draw(g, letterX + (tileSprites[0].width >> 1) - (markSprite.width >> 1),
                    letterY + (tileSprites[0].height >> 1) - (markSprite.height >> 1));
        }
        drawFlash(g, letterX, letterY);
        setFullClip(g);
        drawEffects(g);
        switch (levelIndex) {
            case 2:
            case 3: {
                // Formats the time as minutes, a colon and two-digit seconds, so 75 becomes "1:15"
                // and 65 becomes "1:05".
                int seconds = timeLeft % 60;
                int minutes = timeLeft / 60;
                String prefix = new StringBuffer().append("").append(minutes).append(":").toString();
                String clock;
                if (seconds < 10) {
                    clock = new StringBuffer().append(prefix).append("0").append(seconds).toString();
                } else {
                    clock = new StringBuffer().append(prefix).append(seconds).toString();
                }
                // blink the clock during the last seconds
                boolean hidden = false;
                if (mode != 1 && timeLeft <= 9 && (GameEngine.deviceFlags & 8) > 0) {
                    hidden = true;
                }
                if (!hidden) {
                    setFullClip(g);
                    TextRenderer.drawText(0, g, clock, GameCanvas.timerX, letterY, 20);
                }
                break;
            }
            default:
                break;
        }
        if (pendingEvent == 2 && bonusTimer > 0) {
            TextRenderer.drawText(0, g, new StringBuffer().append("").append(bonusTimer / 1000).toString(), 2,
                    iconY + GameEngine.fontSprites[0].height + 2, 20);
        }
        if (wrongLetters.length() >= 1) {
            // While input is blocked during play the label slides in from the left, halving its
            // distance to 0: from -70 it goes to -35, -17, -8, -4, -2, -1, 0. Otherwise it is
            // parked just off-screen, sized to the text.
            if (GameEngine.inputBlocked && mode == 0) {
                labelX += Math.abs(labelX >> 1);
                drawLabel(g, labelX, labelY, wrongLetters);
            } else {
                labelX = -((wrongLetters.length() + 2) * 14);
            }
        }
        if (!used) {
            GameEngine.drawSoftKeys(g, 2);
        }
    }

    /**
     * Draws a time in minutes, a colon and two-digit seconds, as drawHud does for the round clock.
     */
    private final void drawTimer(final Graphics g, final int x, final int y, final int time) {
        int seconds = time % 60;
        int minutes = time / 60;
        String prefix = new StringBuffer().append("").append(minutes).append(":").toString();
        String clock;
        if (seconds < 10) {
            clock = new StringBuffer().append(prefix).append("0").append(seconds).toString();
        } else {
            clock = new StringBuffer().append(prefix).append(seconds).toString();
        }
        setFullClip(g);
        TextRenderer.drawText(0, g, clock, x, y, 20);
    }

    /**
     * Splits a text entry into word-list entries: the lines wrapText produces at twice the screen
     * width.
     */
    public static final String[] loadWordList(final int id) {
        return GameEngine.wrapText(GameEngine.getText(id), GameCanvas.screenWidth * 2, 0);
    }

    /**
     * Returns the alphabet letters that are not in used, in alphabet order. Used is the word's
     * distinct letters, so the result is the set of letters that can only be wrong guesses.
     */
    private final char[] missingLetters(final char[] used) {
        char[] absent = new char[alphabet.length];
        int count = 0;
        for (int i = 0; i < alphabet.length; i++) {
            boolean available = true;
            for (int j = 0; j < used.length; j++) {
                if (used[j] == alphabet[i]) {
                    available = false;
                    break;
                }
            }
            if (available) {
                absent[count] = alphabet[i];
                count++;
            }
        }
        char[] missing = new char[count];
        for (int i = 0; i < missing.length; i++) {
            missing[i] = absent[i];
        }
        return missing;
    }

    /**
     * Returns each letter the first time it appears, with spaces skipped and order kept, so "A
     * BAT" gives A, B, T.
     */
    private final char[] uniqueLetters(final char[] source) {
        char[] distinct = new char[source.length];
        int count = 0;
        for (int i = 0; i < source.length; i++) {
            boolean unique = true;
            for (int j = 0; j < distinct.length; j++) {
                if (distinct[j] == source[i]) {
                    unique = false;
                    break;
                }
            }
            if (source[i] != ' ' && unique) {
                distinct[count] = source[i];
                count++;
            }
        }
        char[] result = new char[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = distinct[i];
        }
        return result;
    }

    /**
     * Draws a closed outline: each pixel point is scaled by an 8.8 factor around x, y and joined
     * to the next, and the last point joins back to the first. At scale 768 (3.0) the point -9
     * lands 27 pixels left of x. The path needs at least two points.
     */
    public final void drawPath(final Graphics g, final int[] path, final int scale, final int x, final int y,
            final int color) {
        setFullClip(g);
        g.setColor(color);
        int i;
        for (i = 0; i < path.length - 2; i += 2) {
            g.drawLine(toInt(scaleFixed(toFixed(path[i]), scale)) + x, toInt(scaleFixed(toFixed(path[i + 1]), scale)) + y,
                    toInt(scaleFixed(toFixed(path[i + 2]), scale)) + x, toInt(scaleFixed(toFixed(path[i + 3]), scale)) + y);
        }
        g.drawLine(toInt(scaleFixed(toFixed(path[i]), scale)) + x, toInt(scaleFixed(toFixed(path[i + 1]), scale)) + y,
                toInt(scaleFixed(toFixed(path[0]), scale)) + x, toInt(scaleFixed(toFixed(path[1]), scale)) + y);
    }

    /**
     * Draws the current mode. Play, win, loss and intro all draw the HUD, with the loss and win
     * adding the rippling message. Mode 7 opens and fills the score panel, and mode 9 draws the
     * mini-game.
     */
    public final void draw(final Graphics g) {
        switch (mode) {
            case 0:
                drawHud(g);
                break;
            case 1:
                drawHud(g);
                drawMessage(g);
                GameEngine.drawSoftKeys(g, 2);
                break;
            case 4:
                drawHud(g);
                drawMessage(g);
                drawEffects(g);
                GameEngine.drawSoftKeys(g, 2);
                break;
            case 5:
                GameEngine.fillScreen(g, 0);
                g.setColor(16711680);
                TextRenderer.drawText(0, g, GameEngine.texts[96], GameEngine.halfScreenWidth, GameEngine.halfScreenHeight, 17);
                GameEngine.fillScreen(g, 0);
                GameEngine.drawTextInput(g, 2, GameCanvas.screenHeight - TextRenderer.lineHeights[1] >> 1);
                GameEngine.drawSoftKeys(g, 18);
                break;
            case 6:
                drawHud(g);
                drawMessage(g);
                break;
            case 7: {
                drawHud(g);
                // The word box slides down 4 pixels a frame under the opening score panel.
                if (offsetY < GameEngine.halfScreenHeight) {
                    offsetY += 4;
                }
                int left = GameEngine.scale150(8);
                int y = GameEngine.halfScreenHeight - (panelHeight >> 1);
                int column = GameCanvas.scoreColumnX;
                if (GameCanvas.screenWidth <= 131) {
                    left = 4;
                }
                GameEngine.drawFrame(g, left, y, GameCanvas.screenWidth - (left << 1), panelHeight);
                // Until the panel reaches its full 100 pixels it grows by half the remaining
                // height each frame: 2, 51, 75, 87, 93, 96, 98, and then it snaps to 100.
                if (panelHeight == 100) {
                    if (levelIndex != 3) {
                        // Rows appear as panelStage rises: header from 1, base score from 2, bonus
                        // from 3, round score from 4 and total from 5. At 6 the rows are replaced
                        // by the title and the grade.
                        if (panelStage > 0) {
                            TextRenderer.drawText(1, g, panelLines[0], GameCanvas.screenWidth >> 1, y, 17);
                        }
                        y += 13;
                    }
                    if (panelStage > 1 && panelStage < 6) {
                        TextRenderer.drawText(1, g, GameEngine.texts[35], left, y, 20);
                        TextRenderer.drawText(1, g, panelLines[2], column, y, 20);
                    }
                    int rowY = y + 13;
                    if (panelStage > 2 && panelStage < 6) {
                        if (levelIndex == 2) {
                            TextRenderer.drawText(1, g, GameEngine.texts[37], left, rowY, 20);
                        } else {
                            TextRenderer.drawText(1, g, GameEngine.texts[36], left, rowY, 20);
                        }
                        // With a difficulty above 0 the bonus row also shows the multiplier before
                        // the value.
                        if (difficulty != 0 && levelIndex != 2) {
                            if (GameCanvas.screenWidth <= 131) {
                                TextRenderer.drawText(1, g,
                                        new StringBuffer().append(getMultiplier()).append(" X ").toString(), column, rowY, 20);
                            } else {
                                TextRenderer.drawText(1, g,
                                        new StringBuffer().append(getMultiplier()).append(" X ").toString(),
                                        column - TextRenderer.textWidth(1,
                                                new StringBuffer().append(difficulty + 1).append(" X ").toString()) - 2,
                                        rowY, 20);
                            }
                        } else if (levelIndex == 2 && difficulty != 0) {
                            if (GameCanvas.screenWidth <= 131) {
                                TextRenderer.drawText(1, g,
                                        new StringBuffer().append(getMultiplier()).append(" X ").toString(), column, rowY, 20);
                            } else {
                                TextRenderer.drawText(1, g,
                                        new StringBuffer().append(getMultiplier()).append(" X ").toString(),
                                        column - TextRenderer.textWidth(1,
                                                new StringBuffer().append(getMultiplier()).append(" X ").toString()) - 2,
                                        rowY, 20);
                            }
                        }
                        if (GameCanvas.screenWidth <= 131 && difficulty != 0 && levelIndex == 1 || levelIndex == 2) {
                            rowY += 13;
                        }
                        TextRenderer.drawText(1, g, panelLines[3], column, rowY, 20);
                    }
                    int roundY = rowY + 13;
                    if (panelStage > 3 && panelStage < 6) {
                        TextRenderer.drawText(1, g, GameEngine.texts[38], left, roundY, 20);
                        TextRenderer.drawText(1, g, panelLines[4], column, roundY, 20);
                    }
                    int totalY = roundY + 26;
                    if (GameCanvas.screenWidth <= 131) {
                        totalY -= 13;
                    }
                    if (panelStage > 4 && panelStage < 6) {
                        TextRenderer.drawText(1, g, GameEngine.texts[39], left, totalY, 20);
                        if (GameCanvas.screenWidth <= 131) {
                            TextRenderer.drawText(1, g, panelLines[5], GameCanvas.screenWidth
                                    - (TextRenderer.textWidth(1, new StringBuffer().append(panelLines[5]).append("W").toString()) + 2),
                                    totalY + 13 + 2, 20);
                        } else {
                            TextRenderer.drawText(1, g, panelLines[5], column, totalY, 20);
                        }
                    }
                    if (panelStage >= 6) {
                        int promptY = GameEngine.halfScreenHeight - (panelHeight >> 1) + 26;
                        TextRenderer.drawText(1, g, GameEngine.texts[34], GameEngine.halfScreenWidth, promptY, 17);
                        drawGrade(g, GameEngine.halfScreenWidth, promptY + 39);
                    }
                } else {
                    panelHeight += 100 - panelHeight >> 1;
                    if (panelHeight >= 98) {
                        panelHeight = 100;
                    }
                }
                GameEngine.drawSoftKeys(g, 2);
                break;
            }
            case 9:
                drawMiniGameScreen(g);
                break;
            default:
                break;
        }
        if (debugLines != null) {
            setFullClip(g);
            for (int i = 0; i < debugLines.length; i++) {
                TextRenderer.drawText(0, g, debugLines[i], 8, i * 10, 20);
            }
        }
    }

    /**
     * Restarts the panel count at the header row with an empty counter and clears all lines.
     */
    public final void resetPanel() {
        panelNext = 0;
        panelValue = 0;
        for (int i = 0; i < panelLines.length; i++) {
            panelLines[i] = "";
        }
    }

    /**
     * Empties the scramble history so any word can be chosen again, and restarts storage at slot
     * 0.
     */
    public static final void resetGuessHistory() {
        savedCount = 0;
        for (int i = 0; i < guessHistory.length; i++) {
            guessHistory[i] = "";
        }
    }

    /**
     * Reports a word as used if any stored word contains it, so "CAT" counts as used when "CATS"
     * is stored.
     */
    public final boolean hasGuessed(final String guess) {
        for (int i = 0; i < guessHistory.length; i++) {
            if (guessHistory[i].indexOf(guess) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up a mini-game in mode 9, phase 0, with all letters unused, and a 60-second clock for
     * the chosen miniGameType. 0 is falling letters, 1 the sliding letter board and 2 the scrambled
     * word.
     */
    public final void startLevel() {
        GameEngine.resetTimers();
        mode = 9;
        GameEngine.gameState = 120;
        phase = 0;
        for (int i = 0; i < 8; i++) {
            letterFlags[i] = new byte[GameEngine.texts[108 + i].length()];
        }
        switch (miniGameType) {
            case 0:
                dropSpeed = 1;
                // Five falling-letter slots of four ints each, all inactive, with the first drop
                // in 10 to 19 frames.
                dropItems = new int[20];
                dropTimer = 10 + GameEngine.randomInt(10);
                initSprites();
                hitSprites = new SpriteSheet(GameEngine.loadResource(65642)).splitColumns(2);
                timeLeft = 60;
                enemies = null;
                enemies = new Actor[1];
                sprites = new SpriteSheet[2];
                sprites[0] = new SpriteSheet(GameEngine.loadResource(65599));
                sprites[1] = new SpriteSheet(GameEngine.loadResource(65614));
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65621)));
                    enemies[0] = new Actor(0, 0);
                    enemies[0].load(in, sprites);
                    in.close();
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 1: {
                String letters = GameEngine.texts[116];
                // Deals nine consecutive letters from text 116 from a random start. The bound of
                // length - 8 keeps start + 8 inside the text.
                int start = GameEngine.randomInt(letters.length() - 8);
                char[] chars = letters.toCharArray();
                for (int k = 0; k < gridLetters.length; k++) {
                    gridLetters[k] = chars[start + k];
                }
                setupBoard(gridLetters);
                initSprites();
                timeLeft = 60;
                break;
            }
            case 2: {
                initSprites();
                timeLeft = 60;
                int group = GameEngine.randomInt(variantCounts.length);
                int variant = GameEngine.randomInt(variantCounts[group]);
                String[] words = null;
                switch (group) {
                    case 0:
                        scrambleHint = GameEngine.getText(123 + variant);
                        words = loadWordList(133 + variant);
                        break;
                    case 1:
                        scrambleHint = GameEngine.getText(143 + variant);
                        words = loadWordList(153 + variant);
                        break;
                    case 2:
                        scrambleHint = GameEngine.getText(163 + variant);
                        words = loadWordList(173 + variant);
                        break;
                    case 3:
                        scrambleHint = GameEngine.getText(183 + variant);
                        words = loadWordList(193 + variant);
                        break;
                    case 4:
                        scrambleHint = GameEngine.getText(203 + variant);
                        words = loadWordList(213 + variant);
                        break;
                    case 5:
                        scrambleHint = GameEngine.getText(223 + variant);
                        words = loadWordList(232 + variant);
                        break;
                    default:
                        break;
                }
                hintLines = GameEngine.wrapText(scrambleHint, GameCanvas.screenWidth - 2, 0);
                // Rerolls until the word has at most 16 characters and is not in the history, then
                // records it so later rounds skip it.
                guessWord = words[GameEngine.randomInt(words.length)];
                while (guessWord.length() > 16 || hasGuessed(guessWord)) {
                    guessWord = words[GameEngine.randomInt(words.length)];
                }
                guessHistory[savedCount] = guessWord;
                savedCount++;
                targetChars = guessWord.toCharArray();
                revealedChars = new char[targetChars.length];
                guessChars = swapLetters(guessWord).toCharArray();
                // The answer row starts as underscores, keeping spaces, so the player fills only
                // letters.
                for (int k = 0; k < revealedChars.length; k++) {
                    if (targetChars[k] != ' ') {
                        revealedChars[k] = '_';
                    } else {
                        revealedChars[k] = ' ';
                    }
                }
                guessDisplay = new String(guessChars);
                cursorPos = 0;
                break;
            }
            default:
                break;
        }
        GameEngine.clearInput();
        GameCanvas.runCommand(3, 3);
    }

    /**
     * Advances the mini-game one frame by phase. Phase 0 starts on a confirm press and restarts
     * the clock tick. Phase 1 plays and checks for success or time-out. Phase 2 waits for a press
     * to show the result.
     */
    public final void updateMiniGame() {
        switch (phase) {
            case 0:
                if (!GameEngine.consumePress(16) && !GameEngine.consumePress(64) && !GameEngine.consumePress(32)) {
                    break;
                }
                phase = 1;
                resetTimer();
                return;
            case 1:
                updateScroll();
                updateEffects();
                switch (miniGameType) {
                    case 0:
                        // When the drop timer runs out, a new letter starts in the first free slot
                        // at a random x and 32 pixels above the screen. If all five slots are busy
                        // none spawns until one frees.
                        if (--dropTimer < 0) {
                            dropTimer = 20 + GameEngine.randomInt(10);
                            for (int i = 0; i < dropItems.length; i += 4) {
                                if (dropItems[i + 0] == 0) {
                                    dropItems[i + 0] = 1;
                                    dropItems[i + 1] = 10 + GameEngine.randomInt(GameCanvas.screenWidth - 40);
                                    dropItems[i + 2] = -32;
                                    char[] letters = GameEngine.texts[116].toCharArray();
                                    char ch = letters[GameEngine.randomInt(letters.length)];
                                    dropItems[i + 3] = ch;
                                    break;
                                }
                            }
                        }
                        // Letters fall dropSpeed pixels a frame and vanish 34 pixels above the
                        // bottom without penalty.
                        for (int i = 0; i < dropItems.length; i += 4) {
                            if (dropItems[i + 0] == 1) {
                                dropItems[i + 2] += dropSpeed;
                                if (dropItems[i + 2] > GameCanvas.screenHeight - 34) {
                                    dropItems[i + 0] = 0;
                                }
                            }
                        }
                        handleInput(1);
                        break;
                    case 1:
                        readInput();
                        // Solving the board ends play early and stores event 1, which absorbs the
                        // next miss in the word game.
                        if (isSolved()) {
                            phase = 2;
                            pendingEvent = 1;
                            GameEngine.clearInput();
                        }
                        break;
                    case 2: {
                        handleInput(1);
                        boolean complete = true;
                        // The scramble is complete when every answer position matches. It stores
                        // event 2 with a 5-second miss-free bonus.
                        for (int i = 0; i < revealedChars.length; i++) {
                            if (revealedChars[i] != targetChars[i]) {
                                complete = false;
                                break;
                            }
                        }
                        if (complete) {
                            phase = 2;
                            pendingEvent = 2;
                            bonusTimer = 5000;
                            GameEngine.clearInput();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The clock runs in phase 1 only. When it reaches 0, the falling-letter game
                // succeeds with at least 250 points; the other two reach this only unsolved, so
                // they show the time-up menu.
                tickTimer();
                if (timeLeft <= 0) {
                    switch (miniGameType) {
                        case 0:
                            if (bonusPoints < 250) {
                                GameEngine.setMenu(GameEngine.timeUpMenu);
                                break;
                            }
                            pendingEvent = 0;
                            showMiniGameResult();
                            break;
                        case 1:
                        case 2:
                            GameEngine.setMenu(GameEngine.timeUpMenu);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                updateScroll();
                if (!GameEngine.consumePress(16) && !GameEngine.consumePress(64) && !GameEngine.consumePress(32)) {
                    break;
                }
                showMiniGameResult();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the result text for the stored event, text 75 + pendingEvent, so event 2 shows text
     * 77, with a menu that returns to the mini-game menu.
     */
    public final void showMiniGameResult() {
        GameEngine.miniGameResultMenu = GameEngine.createMenu(GameEngine.texts[74], GameEngine.texts[75 + pendingEvent],
                null, GameEngine.miniGameMenu);
        GameEngine.setMenu(GameEngine.miniGameResultMenu);
    }

    /**
     * Draws the mini-game in play, layered over the scrolling background.
     */
    private final void drawMiniGame(final Graphics g) {
        switch (miniGameType) {
            case 0:
                drawScene(g, 0);
                drawScene(g, 1);
                // Letters matching the selection alternate between frames 2 and 3 every third
                // frame; the others show frame 0.
                if (++animTick > 2) {
                    animTick = 0;
                    if (++dropAnim > 3) {
                        dropAnim = 2;
                    }
                }
                for (int i = 0; i < dropItems.length; i += 4) {
                    if (dropItems[i + 0] == 1) {
                        char ch = (char) dropItems[i + 3];
                        if (ch == currentLetter) {
                            enemies[0].drawFrame(g, dropItems[i + 1], dropItems[i + 2], dropAnim);
                        } else {
                            enemies[0].drawFrame(g, dropItems[i + 1], dropItems[i + 2], 0);
                        }
                        setFullClip(g);
                        if (ch != 'I' && ch != 'i') {
                            TextRenderer.drawText(0, g, new StringBuffer().append("").append(ch).toString(),
                                    dropItems[i + 1] + GameCanvas.letterOffsetX, dropItems[i + 2] + GameCanvas.letterOffsetY, 6);
                        } else {
                            TextRenderer.drawText(0, g, new StringBuffer().append("").append(ch).toString(),
                                    dropItems[i + 1] + GameCanvas.letterOffsetX + GameCanvas.narrowCharOffsets[miniGameType],
                                    dropItems[i + 2] + GameCanvas.letterOffsetY, 6);
                        }
                    }
                }
                drawScene(g, 2);
                drawPulses(g);
                drawEffects(g);
                setFullClip(g);
                TextRenderer.drawText(1, g,
                        new StringBuffer().append(GameEngine.texts[35]).append(" ").append(bonusPoints).toString(), 2,
                        GameCanvas.clockY, 20);
                if (GameCanvas.screenWidth <= 131) {
                    drawCurrentLetter(g, GameEngine.halfScreenWidth - (tileSprites[0].width >> 1),
                            GameCanvas.screenHeight - (tileSprites[0].height + 2));
                    return;
                }
                drawCurrentLetter(g, GameEngine.halfScreenWidth - (tileSprites[0].width >> 1),
                        GameEngine.halfScreenHeight + 80);
                return;
            case 1:
                drawScene(g, 0);
                drawScene(g, 1);
                drawScene(g, 2);
                drawPuzzle(g);
                return;
            case 2: {
                drawScene(g, 0);
                drawScene(g, 1);
                drawScene(g, 2);
                int x = GameEngine.halfScreenWidth - (guessWord.length() * 14 >> 1);
                setFullClip(g);
                int hintY = TextRenderer.lineHeights[0] << 1;
                if (GameCanvas.screenWidth <= 131) {
                    hintY = TextRenderer.lineHeights[0];
                }
                for (int i = 0; i < hintLines.length; i++) {
                    TextRenderer.drawText(0, g, hintLines[i], GameEngine.halfScreenWidth,
                            hintY + i * TextRenderer.lineHeights[0], 17);
                }
                // With bit 8 of GameEngine.deviceFlags set, the cursor arrows sit 2 pixels further
                // from the row.
                int arrowGap = 0;
                if ((GameEngine.deviceFlags & 8) > 0) {
                    arrowGap = 2;
                }
                TextRenderer.textWidth(0, guessDisplay);
                int rowY = GameEngine.halfScreenHeight;
                if (GameCanvas.screenWidth <= 131) {
                    rowY = hintY + hintLines.length * TextRenderer.lineHeights[0] + 4;
                }
                // Two bars of equal width hold the scrambled row and, two text lines lower, the
                // answer row. Arrows above and below the answer mark the cursor column.
                int barWidth = guessWord.length() * 14 + (buttonSprites[0].width << 1);
                drawBar(g, x - buttonSprites[0].width, rowY, barWidth);
                drawBar(g, x - buttonSprites[0].width, rowY + (TextRenderer.lineHeights[0] << 1), barWidth);
                for (int i = 0; i < guessChars.length; i++) {
                    if (i == cursorPos) {
                        int answerY = rowY + (TextRenderer.lineHeights[0] << 1);
                        GameEngine.gameSprites[3].draw(g, x - 3, answerY - (GameEngine.gameSprites[3].height + arrowGap));
                        GameEngine.gameSprites[2].draw(g, x - 3, answerY + TextRenderer.lineHeights[0] + arrowGap - 1);
                    }
                    setFullClip(g);
                    boolean narrow = guessChars[i] == 'i' || guessChars[i] == 'I';
                    TextRenderer.drawText(0, g, new StringBuffer().append("").append(guessChars[i]).toString(),
                            x + (narrow ? GameCanvas.narrowCharOffsets[miniGameType] : 0),
                            rowY + (buttonSprites[0].height >> 1), 6);
                    narrow = revealedChars[i] == 'i' || revealedChars[i] == 'I';
                    TextRenderer.drawText(0, g, new StringBuffer().append("").append(revealedChars[i]).toString(),
                            x + (narrow ? GameCanvas.narrowCharOffsets[miniGameType + 1] : 0),
                            rowY + (TextRenderer.lineHeights[0] << 1) + (buttonSprites[0].height >> 1), 6);
                    x += 14;
                }
                drawCurrentLetter(g, GameEngine.halfScreenWidth - (tileSprites[0].width >> 1),
                        GameCanvas.screenHeight - tileSprites[0].height);
                drawFlash(g, GameEngine.halfScreenWidth - (tileSprites[0].width >> 1),
                        GameCanvas.screenHeight - tileSprites[0].height);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the mini-game screen: background fill and title, the start prompt in phase 0, the game
     * in phases 1 and 2, and the clock while running.
     */
    public final void drawMiniGameScreen(final Graphics g) {
        GameEngine.fillScreen(g, 5027575);
        setFullClip(g);
        TextRenderer.drawText(1, g, GameEngine.texts[68 + miniGameType], GameEngine.halfScreenWidth, 2, 17);
        switch (phase) {
            case 0:
                drawScene(g, 0);
                drawScene(g, 1);
                drawScene(g, 2);
                if ((GameEngine.deviceFlags & 8) > 0) {
                    setFullClip(g);
                    if (GameCanvas.screenWidth <= 131) {
                        TextRenderer.drawText(1, g, GameEngine.texts[267], GameEngine.halfScreenWidth,
                                GameCanvas.screenHeight - TextRenderer.lineHeights[1] + GameCanvas.startHintOffsets[miniGameType], 17);
                        break;
                    }
                    TextRenderer.drawText(1, g, GameEngine.texts[267], GameEngine.halfScreenWidth,
                            GameCanvas.screenHeight - TextRenderer.lineHeights[1] * 3 + GameCanvas.startHintOffsets[miniGameType], 17);
                }
                break;
            case 1:
                drawMiniGame(g);
                break;
            case 2:
                drawMiniGame(g);
                setFullClip(g);
                if ((GameEngine.deviceFlags & 8) > 0) {
                    if (GameCanvas.screenWidth <= 131) {
                        TextRenderer.drawText(1, g, GameEngine.texts[267], GameEngine.halfScreenWidth,
                                GameCanvas.screenHeight - TextRenderer.lineHeights[1] * 2 + GameCanvas.endHintOffsets[miniGameType], 17);
                        break;
                    }
                    TextRenderer.drawText(1, g, GameEngine.texts[267], GameEngine.halfScreenWidth,
                            GameCanvas.screenHeight - TextRenderer.lineHeights[1] * 3 + GameCanvas.endHintOffsets[miniGameType], 17);
                }
                break;
            default:
                break;
        }
        if (phase == 1) {
            drawTimer(g, GameCanvas.clockX, GameCanvas.clockY, timeLeft);
        }
    }

    /**
     * Swaps neighbouring letters in pairs within each word, stepping over single spaces. "ABCD EF"
     * becomes "BADC EF": the loop stops while i is below length - 2, so the last pair stays in
     * place here.
     */
    private final String swapLetters(final String input) {
        GameEngine.randomInt(4);
        char[] chars = input.toCharArray();
        int i = 0;
        // swap neighbouring letters pairwise to scramble the word
        do {
            if (chars[i] == ' ') {
                i++;
            } else {
                if (chars[i] != ' ' && chars[i + 1] != ' ') {
                    char temp = chars[i];
                    chars[i] = chars[i + 1];
                    chars[i + 1] = temp;
                }
                i += 2;
            }
        } while (i < chars.length - 2);
        return new String(chars);
    }

    /**
     * Sends the player to the next menu after a level 1 or 2 round ends. A new high score, outside
     * busy demo mode, stores its slot, unlocks the stage and records its best, then shows the end
     * menu chained to the score entry menu. Otherwise the welcome menu is shown once, and the main
     * menu after that.
     */
    public final void finishRound() {
        if (host.isHighscore(levelIndex - 1, stageScores[levelIndex - 1]) && !GameCanvas.busy) {
            highscoreSlot = host.findHighscoreSlot(levelIndex - 1, stageScores[levelIndex - 1]);
            GameEngine.stageLocked[levelIndex - 1] = false;
            GameEngine.stageBest[levelIndex - 1] = stageScores[levelIndex - 1];
            GameEngine.scoreMenu = GameEngine.createMenu(GameEngine.texts[96], "\n\n", null, GameEngine.menuOptions);
            GameEngine.endMenu = GameEngine.createMenu(GameEngine.texts[42],
                    GameEngine.formatText(41, new String[] { new StringBuffer().append("").append(highscoreSlot + 1).toString() }),
                    null, GameEngine.scoreMenu);
            GameEngine.setMenu(GameEngine.endMenu);
        } else if (tutorialPending) {
            tutorialPending = false;
            GameEngine.setMenu(GameEngine.welcomeMenu);
        } else {
            GameEngine.setMenu(GameEngine.mainMenu);
        }
        GameEngine.clearInput();
    }

    /**
     * Score multiplier for the difficulty: 1, 2 or 5, with 1 for any other value.
     */
    private final int getMultiplier() {
        if (difficulty == 0) {
            return 1;
        }
        if (difficulty == 1) {
            return 2;
        }
        if (difficulty == 2) {
            return 5;
        }
        return 1;
    }

    /**
     * Advances one frame. Demo builds may leave to game state 100 on a time-out or exit request.
     * Mode 0 plays, modes 1 and 4 run the loss and win sequences until their scene-specific end, 6
     * shows the round intro, 7 counts up the score panel and 9 runs the mini-game.
     */
    public final void updateFrame() {
        if (mode != 0 && GameCanvas.busy && GameEngine.isDemoBuild()) {
            // Mode -1 in a demo build starts the demo clock and enters play on the next frame.
            if (mode == -1) {
                if (GameCanvas.busy && GameEngine.isDemoBuild()) {
                    GameEngine.setTimer(60);
                }
                mode = 0;
                return;
            }
            if (GameEngine.timeoutTicks <= 0 || exitRequested) {
                GameEngine.gameState = 100;
                return;
            }
        }
        if (GameCanvas.busy && GameEngine.isDemoBuild() && GameEngine.tickOnce()) {
            GameEngine.gameState = 100;
            return;
        }
        switch (mode) {
            case 0:
                updateGame();
                handleInput(0);
                // Only the timed levels 2 and 3 run the clock during play.
                switch (levelIndex) {
                    case 2:
                        tickTimer();
                        break;
                    case 3:
                        tickTimer();
                        break;
                    default:
                        break;
                }
                return;
            case 1: {
                updateGame();
                boolean done = false;
                // The loss sequence ends when the scene finishes. Kind 0 sinks the player off the
                // bottom, kinds 1 to 3 wait for three loops, kind 4 rides a screen off the left,
                // kind 5 waits for eight loops and kind 6 waits half a screen of frames. Confirm
                // mask 64 skips straight to the end.
                switch (kind) {
                    case 0:
                        player.y++;
                        if (player.y > GameCanvas.bottomLimit) {
                            done = true;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (stepCounter >= 3) {
                            done = true;
                        }
                        break;
                    case 4:
                        if (player.x > -GameCanvas.screenWidth) {
                            player.x--;
                            break;
                        }
                        done = true;
                        break;
                    case 5:
                        if (player.speed >= 8) {
                            done = true;
                        }
                        break;
                    case 6:
                        player.timer++;
                        if (player.timer < GameCanvas.sinkLimit) {
                            player.y++;
                        }
                        if (player.timer > GameEngine.halfScreenHeight) {
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if (GameEngine.consumePress(64)) {
                    done = true;
                }
                if (done) {
                    playing = false;
                    if (GameEngine.isDemoBuild()) {
                        exitRequested = true;
                        return;
                    }
                    switch (levelIndex) {
                        case 0:
                            if (tutorialPending) {
                                tutorialPending = false;
                                GameEngine.setMenu(GameEngine.welcomeMenu);
                                break;
                            }
                            GameEngine.setMenu(GameEngine.mainMenu);
                            break;
                        case 1:
                        case 2:
                            finishRound();
                            break;
                        case 3:
                            // In level 3 a loss records 0 for the player, marks the slot
                            // unfinished and moves on to the next player.
                            highScoreValid[scoreIndex - 1] = false;
                            highScores[scoreIndex - 1] = 0;
                            host.nextPlayer();
                            break;
                        default:
                            break;
                    }
                    GameCanvas.runCommand(3, 0);
                    return;
                }
                break;
            }
            case 3:
                return;
            case 4: {
                boolean done = false;
                updateEffects();
                updateGame();
                // The win sequence ends when the scene finishes. Kind 1 waits just over four
                // seconds of one-second steps, kind 2 waits for three loops, and kind 6 rises to
                // GameCanvas.dialogY and then rides off to the right.
                switch (kind) {
                    case 0:
                        player.y--;
                        if (player.y < -20) {
                            done = true;
                        }
                        break;
                    case 1:
                        if (Math.abs((int) System.currentTimeMillis() - lastMillis) > 1000) {
                            lastMillis = (int) System.currentTimeMillis();
                            tickCount++;
                            if (tickCount > 3) {
                                done = true;
                                tickCount = 0;
                            }
                        }
                        break;
                    case 2:
                        // put the face parts back one at a time
                        if (pendingCount > 0 && canSpawn && ++spawnTick > 2) {
                            spawnTick = 0;
                            int part = pendingCount - 1;
                            int[] pos = player.anchorPoint(player.path, bigheadFrame);
                            int slot = mappingOrder[part];
                            partShown[part] = 1;
                            pos[0] += GameCanvas.returnOffsets[slot << 1];
                            pos[1] += GameCanvas.returnOffsets[(slot << 1) + 1];
                            for (int i = 0; i < actors.length; i++) {
                                if (actors[i].state == 0) {
                                    actors[i].state = 2;
                                    actors[i].setPosition(pos[0], pos[1]);
                                    actors[i].setAnim(0);
                                    canSpawn = false;
                                    break;
                                }
                            }
                        }
                        if (stepCounter == 3) {
                            done = true;
                        }
                        break;
                    case 3:
                        if (stepCounter >= 1) {
                            done = true;
                        }
                        break;
                    case 4:
                        if (player.x < GameCanvas.screenWidth + GameEngine.halfScreenWidth) {
                            player.x += 4;
                            break;
                        }
                        done = true;
                        break;
                    case 5:
                        if (player.speed > 4) {
                            done = true;
                        }
                        break;
                    case 6:
                        if (player.y > GameCanvas.dialogY) {
                            player.y--;
                            break;
                        }
                        if (player.animState == 3) {
                            player.x += 2;
                            if (player.x > GameCanvas.screenWidth + GameEngine.halfScreenWidth) {
                                done = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (GameEngine.consumePress(64)) {
                    done = true;
                }
                if (done) {
                    if (GameEngine.isDemoBuild()) {
                        exitRequested = true;
                    }
                    switch (levelIndex) {
                        case 0:
                            grade = pickGrade();
                            mode = 7;
                            panelNext = 1;
                            panelStage = 6;
                            setShapeByGrade();
                            break;
                        case 1: {
                            grade = pickGrade();
                            setShapeByGrade();
                            int multiplier = getMultiplier();
                            // Scoring example for level 1: 3 misses on difficulty 1 give (10 - 3)
                            // * 100 * 2 = 1400, so bonusScore is 2400, which is added to the stage
                            // total.
                            timeBonus = (10 - wrongCount) * 100 * multiplier;
                            bonusScore = 1000 + timeBonus;
                            stageScores[levelIndex - 1] += bonusScore;
                            mode = 7;
                            resetPanel();
                            break;
                        }
                        case 2: {
                            int multiplier = getMultiplier();
                            grade = pickGrade();
                            setShapeByGrade();
                            timeBonus = timeLeft * 10 * multiplier;
                            bonusScore = 1000 + timeBonus;
                            stageScores[levelIndex - 1] += bonusScore;
                            mode = 7;
                            resetPanel();
                            break;
                        }
                        case 3: {
                            highScoreValid[scoreIndex - 1] = true;
                            int multiplier = getMultiplier();
                            // Level 3 scores 1000 plus 10 per second left plus 100 per miss short
                            // of ten, all multiplied. For 40 seconds, 2 misses and difficulty 0
                            // that is 1000 + 400 + 800 = 2200.
                            highScores[scoreIndex - 1] = (1000 + timeLeft * 10 + (10 - wrongCount) * 100) * multiplier;
                            GameEngine.resultMenu = GameEngine.createMenu(GameEngine.texts[33],
                                    new StringBuffer().append(GameEngine.texts[35]).append("")
                                            .append(highScores[scoreIndex - 1]).toString(), null, null);
                            GameEngine.setMenu(GameEngine.resultMenu);
                            break;
                        }
                        default:
                            break;
                    }
                    GameCanvas.runCommand(3, 0);
                    return;
                }
                break;
            }
            case 5:
                if (GameEngine.updateTextInput() != null) {
                    GameEngine.setTextInput(null, GameEngine.inputMode);
                }
                break;
            case 6:
                // The intro runs in one-second steps: the first shows the round number message,
                // and the second starts play.
                if (Math.abs((int) System.currentTimeMillis() - lastMillis) > 1000) {
                    lastMillis = (int) System.currentTimeMillis();
                    switch (tickCount) {
                        case 0:
                            setMessage(new StringBuffer().append(GameEngine.texts[250]).append(" ").append(roundNumber)
                                    .toString());
                            break;
                        default:
                            break;
                    }
                    tickCount++;
                    if (tickCount > 1) {
                        mode = 0;
                        tickCount = 0;
                        return;
                    }
                }
                break;
            case 7:
                if (panelStage >= 6) {
                    if (GameEngine.consumePress(64)) {
                        if (levelIndex == 0) {
                            GameEngine.setMenu(GameEngine.mainMenu);
                            return;
                        }
                        // After the panel, round numbers that are multiples of three are checked
                        // before the limit of 20, so round 21 goes to host.nextTurn rather than
                        // the game-over menu. Other rounds go to the next stage.
                        if (levelIndex == 1 || levelIndex == 2) {
                            if (roundNumber % 3 == 0) {
                                if (firstPlay) {
                                    firstPlay = false;
                                    GameEngine.setMenu(GameEngine.upgradeMenu);
                                } else {
                                    host.nextTurn();
                                }
                            } else if (roundNumber >= 20) {
                                playing = false;
                                host.stopGame();
                                GameEngine.setMenu(GameEngine.gameOverMenu);
                            } else {
                                GameEngine.nextStage(true);
                            }
                        }
                    }
                } else if (GameEngine.consumePress(64)) {
                    // skip the score count-up
                    if (panelStage < 5) {
                        // Jumps to the total row with the count set to the final value, or from
                        // the total row straight to the grade. All lines are filled at once so
                        // nothing shows blank.
                        panelTimer = 0;
                        panelStage = 5;
                        panelValue = stageScores[levelIndex - 1];
                        panelNext = 5;
                    } else {
                        panelNext = 1;
                        panelStage = 6;
                    }
                    panelLines[0] = new StringBuffer().append(GameEngine.texts[33]).append(" ").append(roundNumber).toString();
                    panelLines[1] = new StringBuffer().append("").append(grade).toString();
                    panelLines[2] = "1000";
                    if (levelIndex == 1) {
                        panelLines[3] = new StringBuffer().append("").append((10 - wrongCount) * 100).toString();
                    } else if (levelIndex == 2 || levelIndex == 3) {
                        if (levelIndex == 3) {
                            panelLines[3] = new StringBuffer().append("").append(timeBonus).toString();
                        } else {
                            panelLines[3] = new StringBuffer().append("").append(timeLeft * 10).toString();
                        }
                    }
                    if (levelIndex == 3) {
                        panelLines[4] = new StringBuffer().append("").append(highScores[scoreIndex - 1]).toString();
                    } else {
                        panelLines[4] = new StringBuffer().append("").append(bonusScore).toString();
                    }
                    if (levelIndex != 3) {
                        panelLines[5] = new StringBuffer().append("").append(stageScores[levelIndex - 1]).toString();
                    }
                    return;
                }
                if (panelStage != 7) {
                    // Counts each row up by 100 per frame and then fixes it to its exact value:
                    // base to 1000, bonus to half of timeBonus, round score to bonusScore, and
                    // total from the previous total up to stageScores. The total holds for 30 more
                    // frames before the grade appears.
                    switch (panelNext) {
                        case 0:
                            if (levelIndex != 3) {
                                panelLines[0] = new StringBuffer().append(GameEngine.texts[33]).append(" ").append(roundNumber)
                                        .toString();
                            }
                            panelStage = 1;
                            panelNext = 2;
                            break;
                        case 2:
                            panelLines[2] = new StringBuffer().append("").append(panelValue).toString();
                            panelStage = 2;
                            panelValue += 100;
                            if (panelValue >= 1000) {
                                panelLines[2] = "1000";
                                panelValue = 0;
                                panelNext = 3;
                            }
                            break;
                        case 3:
                            panelLines[3] = new StringBuffer().append("").append(panelValue).toString();
                            panelStage = 3;
                            panelValue += 100;
                            if (panelValue >= timeBonus / 2) {
                                if (levelIndex == 1) {
                                    panelLines[3] = new StringBuffer().append("").append((10 - wrongCount) * 100).toString();
                                } else if (levelIndex == 2) {
                                    panelLines[3] = new StringBuffer().append("").append(timeLeft * 10).toString();
                                } else if (levelIndex == 3) {
                                    panelLines[3] = new StringBuffer().append("").append(timeBonus).toString();
                                }
                                panelValue = 0;
                                panelNext = 4;
                            }
                            break;
                        case 4:
                            panelLines[4] = new StringBuffer().append("").append(panelValue).toString();
                            panelStage = 4;
                            panelValue += 100;
                            if (panelValue >= bonusScore) {
                                panelLines[4] = new StringBuffer().append("").append(bonusScore).toString();
                                panelValue = stageScores[levelIndex - 1] - bonusScore;
                                panelNext = 5;
                                panelTimer = 0;
                            }
                            break;
                        case 5:
                            panelLines[5] = new StringBuffer().append("").append(panelValue).toString();
                            panelValue += 100;
                            panelStage = 5;
                            if (panelValue >= stageScores[levelIndex - 1]) {
                                panelValue = stageScores[levelIndex - 1];
                                if (++panelTimer > 30) {
                                    panelLines[5] = new StringBuffer().append("").append(stageScores[levelIndex - 1])
                                            .toString();
                                    panelNext = 1;
                                    panelStage = 6;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 8:
                return;
            case 9:
                updateMiniGame();
                return;
            default:
                break;
        }
    }

    /**
     * Grades the round by misses above the difficulty's head start. Difficulty 0 gives A for 0, B
     * for 1 to 3, C for 4 to 6 and D beyond. Difficulty 1 subtracts 3 first, giving A for 0, B for
     * 1 to 2, C for 3 to 5 and D beyond. Difficulty 2 subtracts 6 and gives A, B and C for 0, 1
     * and 2.
     */
    private final char pickGrade() {
        switch (difficulty) {
            case 0:
                if (wrongCount < 1) {
                    return 'A';
                }
                if (wrongCount >= 1 && wrongCount <= 3) {
                    return 'B';
                }
                if (wrongCount >= 3 && wrongCount <= 6) {
                    return 'C';
                }
                break;
            case 1: {
                int misses = wrongCount - 3;
                if (misses < 1) {
                    return 'A';
                }
                if (misses >= 1 && misses <= 2) {
                    return 'B';
                }
                if (misses >= 2 && misses <= 5) {
                    return 'C';
                }
                break;
            }
            case 2: {
                int misses = wrongCount - 6;
                if (misses < 1) {
                    return 'A';
                }
                if (misses == 1) {
                    return 'B';
                }
                if (misses == 2) {
                    return 'C';
                }
                break;
            }
            default:
                break;
        }
        return 'D';
    }

    /**
     * Fills height rows from top with colours blended from fromColor toward toColor. The
     * percentage starts at 1 and rises by 200 / height per row, capped at 100; height 100 adds 2
     * percent per row. The height must not be 0, because it divides 51200.
     */
    public static final void drawGradient(final Graphics g, final int height, final int fromColor, final int toColor,
            final int top) {
        int step = 51200 / height;
        int blend = 256;
        for (int y = top; y < top + height; y++) {
            g.setColor(blendColor(fromColor, toColor, blend >> 8));
            g.fillRect(0, y, GameCanvas.screenWidth, 1);
            if ((blend += step) > 25600) {
                blend = 25600;
            }
        }
    }

    /**
     * Blends each 8-bit channel as a + (b - a) * t / 100 for t in percent; a channel going from 0
     * to 200 at t 50 gives 100.
     */
    public static final int blendColor(final int a, final int b, final int t) {
        int ar = a >> 16 & 0xff;
        int ag = a >> 8 & 0xff;
        int ab = a & 0xff;
        return ar + ((b >> 16 & 0xff) - ar) * t / 100 << 16 | ag + ((b >> 8 & 0xff) - ag) * t / 100 << 8
                | ab + ((b & 0xff) - ab) * t / 100;
    }

    /**
     * Prints one line to standard output.
     */
    public static final void logLine(final String s) {
        System.out.println(new StringBuffer().append("").append(s).toString());
    }

    /**
     * Resets the clip to the whole screen before drawing code that relies on an unclipped area.
     */
    public static final void setFullClip(final Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Fills 360 entries by stepping a simple oscillator: each sample is value / 57, velocity loses
     * that sample, and value gains velocity / 57. sin looks up this table, so this must run before
     * sin is used.
     */
    public static final void buildSinTable() {
        sinTable = new short[360];
        int velocity = 14592;
        int value = 0;
        for (int i = 0; i < 360; i++) {
            int scaled = value / 57;
            sinTable[i] = (short) scaled;
            velocity -= scaled;
            value += velocity / 57;
        }
    }

    /**
     * Multiplies the 32-pixel column by the 32-pixel row, so (70, 100) gives 2 * 3 = 6.
     */
    public static final int tileIndex(final int x, final int y) {
        return (x >> 5) * (y >> 5);
    }

    /**
     * Looks up the table after wrapping the angle to 0 to 359. A negative angle reads the wrapped
     * entry, which already carries the sign, so -90 returns the entry for 270. Angles that wrap to
     * 0 or 180 return 0 directly.
     */
    public static final int sin(final int angle) {
        if (angle >= 0) {
            int a = normalizeAngle(angle);
            if (a != 0 && a != 180) {
                return sinTable[a];
            }
            return 0;
        }
        int a = normalizeAngle(angle);
        if (a != 0 && a != 180) {
            return sinTable[a];
        }
        return 0;
    }

    /**
     * Wraps any angle into 0 to 359 by whole turns: -30 becomes 330 and 725 becomes 5.
     */
    public static final int normalizeAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Converts to 8.8 fixed point: 3 becomes 768.
     */
    public static final int toFixed(final int v) {
        return v << 8;
    }

    /**
     * Drops the 8 fraction bits with an arithmetic shift, which rounds toward negative infinity,
     * so -1 becomes -1 and 511 becomes 1.
     */
    public static final int toInt(final int v) {
        return v >> 8;
    }

    /**
     * Multiplies two 8.8 values: 768 (3.0) times 384 (1.5) gives 1152 (4.5).
     */
    public static final int scaleFixed(final int x, final int v) {
        return v * x >> 8;
    }

    /**
     * The board is solved when every cell, including the hole at the last position, matches the
     * dealt layout.
     */
    public final boolean isSolved() {
        for (int i = 0; i < boardCells.length; i++) {
            if (boardCells[i] != solutionCells[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deals the letters in order, turns the last cell into the hole at row 2, column 2, and
     * scrambles with legal moves only, so the board can be solved back. The first move shifts the
     * hole up one row before the random moves begin.
     */
    public final void setupBoard(final char[] order) {
        for (int i = 0; i < boardCells.length; i++) {
            boardCells[i] = order[i];
            solutionCells[i] = order[i];
        }
        boardCells[boardCells.length - 1] = '\0';
        solutionCells[solutionCells.length - 1] = '\0';
        holeRow = 2;
        holeCol = 2;
        int lastDir = -1;
        moveHole(3);
        // scramble with random moves that never undo the previous one
        for (int n = 0; n < 16; n++) {
            boolean moved;
            do {
                int dir;
                // Rerolls any direction that reverses the last attempt. lastDir records each
                // attempt, including one blocked by an edge, and the inner loop repeats until a
                // move succeeds.
                do {
                    dir = GameEngine.randomInt(4);
                } while (isOpposite(lastDir, dir));
                moved = moveHole(dir);
                lastDir = dir;
            } while (!moved);
        }
    }

    /**
     * Each input mask moves the hole in one direction, 1 down, 2 up, 8 left and 4 right by
     * moveHole's numbering; only the first pressed mask applies each frame.
     */
    public final void readInput() {
        if (GameEngine.consumePress(1)) {
            moveHole(1);
            return;
        }
        if (GameEngine.consumePress(2)) {
            moveHole(3);
            return;
        }
        if (GameEngine.consumePress(8)) {
            moveHole(2);
            return;
        }
        if (GameEngine.consumePress(4)) {
            moveHole(0);
        }
    }

    /**
     * Draws a 48-pixel preview of the solved layout in 16-pixel cells at the top left and the
     * 102-pixel board of 34-pixel tiles centred below, all row by row.
     */
    public final void drawPuzzle(final Graphics g) {
        int boardX = GameCanvas.screenWidth - 102 >> 1;
        int boardY = GameCanvas.puzzleY;
        setFullClip(g);
        int previewY = boardY - 50;
        g.setColor(16180515);
        g.drawRect(2, previewY, 48, 48);
        g.setColor(16143395);
        g.drawRect(boardX - 1, boardY - 1, 104, 104);
        g.setColor(16180515);
        g.drawRect(boardX, boardY, 102, 102);
        for (int row = 0; row < 3; row++) {
            int previewX = 2;
            int cellX = GameCanvas.screenWidth - 102 >> 1;
            for (int col = 0; col < 3; col++) {
                char target = solutionCells[row * 3 + col];
                if (target != '\0') {
                    setFullClip(g);
                    g.setColor(16180515);
                    g.fillRect(previewX, previewY, 16, 16);
                    g.setColor(16143395);
                    g.drawRect(previewX, previewY, 16, 16);
                    TextRenderer.drawText(1, g, new StringBuffer().append("").append(target).toString(), previewX + 8,
                            previewY + 8, 3);
                }
                char cell = boardCells[row * 3 + col];
                if (cell != '\0') {
                    tileSprites[0].draw(g, cellX, boardY);
                    TextRenderer.drawText(0, g, new StringBuffer().append("").append(cell).toString(), cellX + 17,
                            boardY + 17, 3);
                } else {
                    // arrows show the tiles that can slide into the hole
                    boolean canDown = true;
                    boolean canUp = true;
                    boolean canRight = true;
                    boolean canLeft = true;
                    // Arrows are drawn toward each neighbouring cell inside the board, offset by
                    // the pairs in GameCanvas.arrowOffsets.
                    if (col == 0) {
                        canLeft = false;
                    }
                    if (col == 2) {
                        canRight = false;
                    }
                    if (row == 0) {
                        canUp = false;
                    }
                    if (row == 2) {
                        canDown = false;
                    }
                    if (canDown) {
                        GameEngine.gameSprites[3].draw(g,
                                GameCanvas.arrowOffsets[4] + cellX + 17 - (GameEngine.gameSprites[2].width >> 1),
                                GameCanvas.arrowOffsets[5] + boardY + 34 - GameEngine.gameSprites[3].height);
                    }
                    if (canUp) {
                        GameEngine.gameSprites[2].draw(g,
                                GameCanvas.arrowOffsets[6] + cellX + 17 - (GameEngine.gameSprites[2].width >> 1),
                                GameCanvas.arrowOffsets[7] + boardY);
                    }
                    if (canRight) {
                        GameEngine.gameSprites[5].draw(g,
                                GameCanvas.arrowOffsets[0] + cellX + 34 - GameEngine.gameSprites[5].width,
                                GameCanvas.arrowOffsets[1] + boardY + 17 - (GameEngine.gameSprites[4].height >> 1));
                    }
                    if (canLeft) {
                        GameEngine.gameSprites[4].draw(g, GameCanvas.arrowOffsets[2] + cellX,
                                GameCanvas.arrowOffsets[3] + boardY + 17 - (GameEngine.gameSprites[4].height >> 1));
                    }
                }
                previewX += 16;
                cellX += 34;
            }
            previewY += 16;
            boardY += 34;
        }
    }

    /**
     * Directions 0 and 2 are opposite, as are 1 and 3; any other pair, including -1 at the start,
     * is not.
     */
    public final boolean isOpposite(final int from, final int to) {
        if (from == 0 && to == 2) {
            return true;
        }
        if (from == 2 && to == 0) {
            return true;
        }
        if (from == 1 && to == 3) {
            return true;
        }
        if (from == 3 && to == 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the hole one cell: 0 right, 1 down, 2 left, 3 up. The neighbouring tile slides into
     * the old hole and holeRow and holeCol follow. It returns false with no change at an edge. For
     * example, the hole at row 2, column 2 (index 8) moved up swaps with index 5 and ends at row
     * 1.
     */
    public final boolean moveHole(final int dir) {
        switch (dir) {
            case 0:
                if (holeCol < 2) {
                    char swapCh = boardCells[holeCol + 1 + holeRow * 3];
                    boardCells[holeCol + 1 + holeRow * 3] = '\0';
                    boardCells[holeCol + holeRow * 3] = swapCh;
                    holeCol++;
                    return true;
                }
                break;
            case 1:
                if (holeRow < 2) {
                    char swapCh = boardCells[holeCol + (holeRow + 1) * 3];
                    boardCells[holeCol + (holeRow + 1) * 3] = '\0';
                    boardCells[holeCol + holeRow * 3] = swapCh;
                    holeRow++;
                    return true;
                }
                break;
            case 2:
                if (holeCol > 0) {
                    char swapCh = boardCells[holeCol - 1 + holeRow * 3];
                    boardCells[holeCol - 1 + holeRow * 3] = '\0';
                    boardCells[holeCol + holeRow * 3] = swapCh;
                    holeCol--;
                    return true;
                }
                break;
            case 3:
                if (holeRow > 0) {
                    char swapCh = boardCells[holeCol + (holeRow - 1) * 3];
                    boardCells[holeCol + (holeRow - 1) * 3] = '\0';
                    boardCells[holeCol + holeRow * 3] = swapCh;
                    holeRow--;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
