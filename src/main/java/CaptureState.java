/*
 * Runs one word-guessing round and the screens around it. The constructor picks a level scene and
 * loads its actors, and updateFrame advances whichever screenState is active on each tick. draw
 * renders that same state, so the two switches must agree on state numbers. Guesses go from
 * handleInput through guessLetter, which reveals letters with particles and drives triggerAction
 * to animate the scene, then moves to the lost (1), won (4) or score tally (7) state. Many fields
 * are static and shared with GameEngine and GameCanvas, so puzzle data, scores, tier and timers
 * outlive a single instance. Three minigames (falling letters, sliding board, unscramble) run
 * under screenState 9, and several animations use 8-bit fixed point on a 176 by 208 area.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class CaptureState {
      /**
       * The GameEngine that built this round; endGame, finishCapture and showTip are called
       * back on it when a round ends or the photo crop is accepted.
       */
      private GameEngine owner;
      /**
       * Filled from GameEngine.findScoreSlot in advanceRound and shown to the player as
       * bestScore + 1 in the result dialog.
       */
      public static int bestScore = 0;
      /**
       * Running totals indexed by playMode - 1, so only play modes 1 to 3 have a slot; modes 1 and
       * 2 add bonusPoints to it on every won round.
       */
      public static int[] levelScores = new int[3];
      /**
       * 1000 plus lastEarned for the most recently won round; the tally screen counts up to this
       * value on its fourth line.
       */
      public static int bonusPoints = 0;
      /**
       * Points earned beyond the flat 1000. In mode 1 it is (10 - guessCount) * 100 *
       * tierMultiplier(), so 2 misses at tier 0 give 800; in mode 2 it is secondsLeft * 10 *
       * tierMultiplier().
       */
      public static int lastEarned = 0;
      /**
       * Letter from gradeForPlay, set on a win; drawGrade and pickPath map 'A' to 'D' onto sprite
       * index 0 to 3 and onto one outline path.
       */
      public static char grade = '\0';
      /**
       * Local state machine read by both updateFrame and draw: 0 guessing, 1 lost sequence, 3
       * photo crop, 4 won sequence, 5 text input, 6 level intro, 7 score tally, 9 minigame; 8
       * does nothing and -1 is the demo start.
       */
      public int screenState;
      public static boolean[] tipPending = {true, true, true};
      /**
       * Consumed once after a tally: the first time a level that is a multiple of three ends, the
       * tip menu opens instead of continuing straight on.
       */
      public static boolean tipMenuPending = true;
      /**
       * Chooses the minigame: 0 catch falling letters, 1 sliding 3 by 3 board, 2 unscramble a
       * word; enterMinigame, updateMinigame and drawMinigame all switch on it.
       */
      public int gameKind = 0;
      /**
       * Minigame phase: 0 waits for a select key, 1 runs the game and its countdown, 2 shows the
       * finished game until a key opens the result dialog.
       */
      public static int minigamePhase = 0;
      /**
       * Set from the constructor's mode. Modes 1 and 2 add to levelScores, modes 2 and 3 run the
       * countdown, and mode 3 uses playerName and playerWord and the ranking tables instead of
       * word lists.
       */
      public static int playMode;
      /**
       * Shown as the level number in the intro hint and tally header, used as the slot index by
       * storeRecord, and tested with % 3 and >= 20 after a tally to pick the next screen.
       */
      public static int playerSkill = 0;
      /**
       * recordKinds, recordLevels and recordValues are parallel arrays of 20 slots created by
       * initRecords; slot i of each belongs together.
       */
      public static byte[] recordKinds;
      public static byte[] recordLevels;
      public static short[] recordValues;
      /**
       * Length of GameCanvas.indexSequence, the list of level indices the rounds cycle or pick
       * from.
       */
      public static final int levelSequenceLength = GameCanvas.indexSequence.length;
      /**
       * Scene index 0 to 6 chosen by loadLevel; updateGame, drawScreen, triggerAction and the win
       * and lose sequences all branch on it.
       */
      public int levelIndex = GameCanvas.indexSequence[0];
      /**
       * When not -1, loadLevel uses this level instead of the one asked for, except while
       * specialLevel is 19.
       */
      public static int forcedLevel = -1;
      /**
       * Scratch array refilled for each actor while loading; after loadLevel it holds only the
       * last set loaded, so other code must not rely on its contents.
       */
      public SpriteSheet[] spriteSet;
      /**
       * Level 3 keeps two bar images here for its track actor; level 6 keeps four split frames
       * that the drifting rows cycle through.
       */
      public SpriteSheet[] frameSprites;
      /**
       * The main animated figure of the scene. Every level sets it, and the win and lose sequences
       * read its frame, x, y and speedFactor.
       */
      public Actor playerActor;
      /**
       * Pool of secondary actors whose mode field says whether each is idle (0) or in one of the
       * level's own motion phases.
       */
      public Actor[] rivalActors;
      /**
       * Second actor pool, sized per level; several levels attach these to playerActor through
       * parent or an anchor point.
       */
      public Actor[] trackActors;
      /**
       * Part index returned by playerActor.findPart, passed to anchorPoint to find where attached
       * items sit on the player figure.
       */
      public int anchorPart;
      /**
       * Loaded from getText(116) in the constructor; uniqueLetters walks it, so it must be set
       * before startWord or startLevel runs.
       */
      public static char[] alphabet;
      /**
       * Distinct non-space characters of the answer not yet found. guessLetter shrinks it with
       * removeChar, and the round is won when its last entry is guessed.
       */
      public static char[] unguessedLetters;
      /**
       * Alphabet letters that do not occur in the answer; each wrong guess removes its letter.
       */
      public static char[] unguessedSet;
      /**
       * The whole answer as characters, spaces included.
       */
      public static char[] answerChars;
      /**
       * levelTitle and levelHint come from the text table (or playerName in mode 3); hintLines is
       * levelHint wrapped to fit beside the category icon.
       */
      public static String levelTitle;
      public static String levelHint;
      public static String[] hintLines;
      /**
       * Position of the chosen answer within the word list that loadWords returned.
       */
      public int wordIndex;
      /**
       * Countdown in whole seconds for the timed modes and minigames; tickCountdown lowers it and
       * the HUD shows it as m:ss.
       */
      public static int secondsLeft;
      /**
       * Absolute System.currentTimeMillis() deadline for the next one-second tick; resetTimer
       * places it one second ahead.
       */
      public static long nextSecondTime;
      /**
       * Wrong guesses allowed before loseLevel; the start methods set it to 10.
       */
      public int maxGuesses;
      /**
       * Wrong guesses so far, starting at 0, 3 or 6 by tier. The HUD shows 10 - guessCount, and 7
       * is the count at which GameCanvas is told the round is critical.
       */
      public static int guessCount;
      /**
       * Follows guessCount and picks the level 1 animation state and the level 5 actor to throw;
       * it can differ from guessCount while the tier loop runs.
       */
      public static int stageIndex;
      public SpriteSheet[] letterTiles = null;
      public SpriteSheet[] letterTilesLit = null;
      public SpriteSheet[] keySprites = null;
      public SpriteSheet[] hitSprites = null;
      public SpriteSheet[] missSprites = null;
      public SpriteSheet hintIcon = null;
      public SpriteSheet backdrop = null;
      /**
       * cursorRow is the key group (texts[108 + row]) last pressed and cursorCol the letter within
       * that group; together they give currentLetter.
       */
      public int cursorRow = 0;
      public int cursorCol = 0;
      public char currentLetter;
      /**
       * One byte per letter of each of the eight key groups; 1 marks a letter already used so it
       * is not guessed twice.
       */
      public static byte[][] letterFlags = new byte[8][];
      /**
       * Wrong guesses kept in ascending order; guessLetter inserts each new miss in place.
       */
      public static String wrongLetters = "";
      /**
       * categoryId is the category index (also the HUD icon index) and variantId the hint and word
       * list within that category.
       */
      public static int categoryId;
      public static int variantId;
      /**
       * X of the sliding wrong-letters label; parked off-screen to the left and eased towards 0
       * while it shows.
       */
      public int wrongScroll = 0;
      public int panelSlot;
      /**
       * Fixed once when the class loads, from GameEngine.scale(20). It is both the smallest
       * allowed crop radius and the starting radius.
       */
      public static final int minCropRadius = GameEngine.scale(20);
      /**
       * The crop circle is drawn in a square of side cropRadius * 2 whose top-left is (cropX,
       * cropY); starting at (88 - r, 104 - r) with radius r centres it on (88, 104).
       */
      public static int cropRadius = minCropRadius;
      public static int cropX = 88 - minCropRadius;
      public static int cropY = 104 - minCropRadius;
      /**
       * Two images split from one resource, drawn as the move and resize options on the photo crop
       * screen.
       */
      public SpriteSheet[] cropOptionSprites;
      /**
       * On the crop screen 0 means the arrow keys move the circle and 1 means they resize it; key
       * 16 flips between them.
       */
      public int menuIndex;
      public SpriteSheet sunSprite;
      public SpriteSheet cloudSprite;
      public SpriteSheet[] wheelSprites;
      public SpriteSheet[] pointerSprites;
      public SpriteSheet[] gradeSprites;
      /**
       * Frames left to show the pointer and outline burst after a guess; drawFeedback counts
       * it down.
       */
      public int feedbackTicks;
      /**
       * 0 after a correct letter, 1 after a miss; it selects the pointer sprite and the small or
       * large outline path.
       */
      public int feedbackKind;
      /**
       * Four scrolling pieces stored as two copies of each of two images, each copy one image
       * width after its twin, so wrapping by two widths makes a seamless strip.
       */
      public int[] backX = new int[4];
      public int[] backY = new int[4];
      public int[] backWidth = new int[4];
      /**
       * scrollX is an 8-bit fixed-point position of the far background sprite, scrollSlot which of
       * the three wheel images it shows.
       */
      public int scrollX;
      public int scrollY;
      public int scrollSpeed;
      public int scrollSlot;
      public int headPart;
      /**
       * message shows for messageTicks frames, sliding down from textY = -20.
       */
      public int messageTicks = 0;
      public String message = "";
      /**
       * Pool of 25 burst particles in parallel arrays. particleState is 0 free, 1 waiting out its
       * delay, or 2 animating; row and col give the answer letter to reveal when it ends, or -1
       * for none.
       */
      public short[] particleX = new short[25];
      public short[] particleY = new short[particleX.length];
      public short[] particleTtl = new short[particleX.length];
      public short[] particleState = new short[particleX.length];
      public short[] particleFrame = new short[particleX.length];
      public short[] particleTick = new short[particleX.length];
      public short[] particleRow = new short[particleX.length];
      public short[] particleCol = new short[particleX.length];
      public SpriteSheet[] titleImages;
      /**
       * When 19, levels 1 and the constructor use the player's cropped photo as a head part, and
       * forcedLevel is ignored.
       */
      public static int specialLevel;
      public static SpriteSheet snapshot;
      public static SpriteSheet lastSnapshot;
      /**
       * Photo the player supplied for the special level; the crop screen draws it and the
       * constructor cuts the head sprite from it.
       */
      public static SpriteSheet bigheadPhoto = null;
      public static SpriteSheet overlayImage = null;
      /**
       * True until the hint menu has been shown once after a round ends.
       */
      public static boolean hintMenuPending = true;
      /**
       * Order in which the nine level 5 actors are thrown, one per wrong guess; stageIndex - 1
       * indexes it.
       */
      public static final int[] spawnOrder = {0, 1, 2, 7, 8, 5, 6, 3, 4};
      /**
       * X of the dashed road marking in level 4; it moves left by speedFactor * 16 per drawn frame
       * and wraps from -88 to 176.
       */
      public int stripX = 0;
      /**
       * Frames until level 4 releases another rival actor; refilled with 1 + randomInt(3).
       */
      public int spawnDelay = 0;
      public SpriteSheet bigheadSprite;
      /**
       * Extra downward offset for the letter rows; the tally screen grows it by 4 per frame up to
       * 104 so the board slides away.
       */
      public int slideY = 0;
      /**
       * Milliseconds left of the unscramble reward; updateGame removes 60 per frame, so 5000 lasts
       * 84 frames before it drops below zero.
       */
      public static int hurryTimer;
      /**
       * Difficulty 0 to 2. Tiers 1 and 2 start with 3 or 6 wrong guesses already counted and
       * multiply score by 2 or 5.
       */
      public static int tier = 0;
      /**
       * rankCount is how many ranking entries are in play; rankIndex is the 1-based current entry,
       * which is why the code reads rankScores[rankIndex - 1].
       */
      public static int rankCount = 2;
      public static int rankIndex = 0;
      public static String playerName = "";
      public static String playerWord = "";
      /**
       * Cleared when a round is won in modes 0 and 3, when it is lost, and by the instant-win key
       * sequence at playerSkill 20 or more.
       */
      public static boolean levelLocked = false;
      /**
       * When set the constructor keeps the previous level index and time, then clears the flag so
       * it applies to one construction only.
       */
      public static boolean skipIntro = false;
      /**
       * Stays false while the constructor replays tier misses, so the level 4 jump and launch
       * velocities are skipped then; set true as the last constructor step.
       */
      public boolean initialized = false;
      /**
       * Counts frames so updateRows only moves the drifting rows every third call.
       */
      public int animStep = 0;
      /**
       * Six drifting level 6 sprites: x, y and which frame of frameSprites each shows.
       */
      private int[] rowX = new int[6];
      private int[] rowY = new int[rowX.length];
      private int[] rowFrame = new int[rowX.length];
      /**
       * Level index that modes 1 and 2 pass to loadLevel; the constructor sets it by skill, by
       * random pick or by stepping through indexSequence.
       */
      public static int nextLevel;
      /**
       * Position in GameCanvas.indexSequence for the stepping choice; it is pre-incremented, so
       * from 0 the first level taken is at position 1.
       */
      public static int levelPointer = 0;
      /**
       * Ranking tables of eight entries each; showRanking sorts names and scores together but
       * leaves rankCleared in entry order.
       */
      public static String[] rankNames = {"", "", "", "", "", "", "", ""};
      public static boolean[] rankCleared = {false, false, false, false, false, false, false, false};
      public static int[] rankScores = {0, 0, 0, 0, 0, 0, 0, 0};
      /**
       * Three colours per grade at index * 3 + 0, 1 and 2, used for the outline and its two
       * trailing echoes in drawGrade.
       */
      public int[] colorTable = {2183186, 4494635, 6936647, 1136232, 1606559, 2144479, 5583627, 10576150, 14649120, 6628638, 10566449, 14177607};
      /**
       * The answer wrapped into lines, one char array per line; row and column here are the
       * positions particles reveal.
       */
      public static char[][] answerRows;
      /**
       * Same shape as answerRows: 0 draws an underscore and 1 draws the letter.
       */
      public static byte[][] revealFlags;
      /**
       * Number of variants per category; startWord and the unscramble game draw a variant below
       * this count, and it fixes where each category's text ids start.
       */
      public static final int[] hintSizes = {10, 10, 10, 10, 10, 9};
      /**
       * Six tables that shuffleTables permutes in place by random swaps.
       */
      public static byte[][] shuffleTables = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 0}};
      public static byte[] shuffledBytes = {0, 0, 0, 0, 0, 0, 0};
      /**
       * Copy of the answer, shown in the HUD once cheatUnlocked is set.
       */
      public String cheatWord = "";
      /**
       * Counts finished animation cycles during the win and lose sequences; several levels end
       * their sequence when it reaches 1 or 3.
       */
      public int cycleCount = 0;
      /**
       * Set to guessCount on a win; level 2 replays one shot per miss and lowers this when each
       * shot's animation ends.
       */
      public int shotsLeft;
      /**
       * codeIndexA and codeIndexB are how many keys of codeA and codeB have been matched in a row;
       * any other key resets the one it breaks.
       */
      public int codeIndexA = 0;
      public int[] codeA = {42, 48, 35, 42, 48, 35};
      public int codeIndexB = 0;
      public int[] codeB = {35, 42, 35, 42, 48, 48};
      public static boolean cheatUnlocked = false;
      /**
       * Marquee for hintText: the character at hintCaret is drawn raised, and the caret moves one
       * place every two frames.
       */
      public int hintCaret = 1;
      public int hintTicks = 0;
      public String hintText = "";
      /**
       * Maps a guess number to one of ten part slots for level 2; partShown[i] is 1 while the
       * part for partOrder[i] is still drawn.
       */
      public int[] partOrder;
      public int[] partShown;
      /**
       * Pool of ten short effects drawn with missSprites; dropActive 1 marks a slot in use.
       */
      public int[] dropX;
      public int[] dropY;
      public int[] dropActive;
      public int[] dropFrame;
      public int[] dropTick;
      /**
       * Position of the sliding message; textX is also reused to ease the hint text in from the
       * right.
       */
      public int textY;
      public int textX;
      /**
       * Round labels shown in mode 3, read at rankIndex - 1 unless rankIndex has reached
       * rankCount.
       */
      public int[] rankSteps;
      public static int hintTimer = 0;
      /**
       * levelTimer holds System.currentTimeMillis() cut to int, and levelStep counts the
       * one-second steps of the intro and level 1 win sequences.
       */
      public int levelTimer;
      public int levelStep;
      /**
       * Closed outlines as x, y pixel pairs around a centre, drawn by drawPath scaled by animTime.
       * pathSmall and pathLarge follow a hit or miss, pathA to pathD a grade.
       */
      public int[] pathSmall;
      public int[] pathLarge;
      public int[] pathA;
      public int[] pathB;
      public int[] pathC;
      public int[] pathD;
      /**
       * 8-bit fixed-point scale for the outline; it starts at toFixed(3) or toFixed(5) and drops
       * 64 per drawn frame until its integer part reaches 1.
       */
      public int animTime;
      public int[] activePath;
      /**
       * Height of the tally panel; it grows by half the remaining gap each frame until snapped to
       * 100, and no text is drawn before that.
       */
      public int panelHeight;
      /**
       * tallyStep chooses which tally lines are visible, tallyPhase which value is counting,
       * tallyValue the count in progress and tallyTicks the hold before the tally finishes.
       */
      public int tallyStep;
      public int tallyTicks;
      public int tallyPhase;
      public int tallyValue;
      public String[] panelLines;
      /**
       * Falling letters in groups of four ints: active flag, x, y and the letter's char code; 20
       * ints give five items.
       */
      public int[] fallingItems;
      public int dropCountdown;
      /**
       * Falling-letter score, 10 per caught letter; 250 or more when time runs out earns the
       * reward.
       */
      public int coins;
      /**
       * Answers already used in the unscramble game; isUsedWord checks them and usedCount is the
       * next slot.
       */
      public static int usedCount = 0;
      public static String[] usedWords = {"", "", "", "", "", "", "", ""};
      public String sourceText;
      public String currentWord;
      public String scrambledWord;
      /**
       * scrambled is the word the player sees; guessedWord starts as underscores with spaces kept
       * and fills from answerWord as letters are entered in order.
       */
      public char[] scrambled;
      public char[] answerWord;
      public char[] guessedWord;
      /**
       * Index of the next letter to fill in the unscramble game.
       */
      public int answerPos;
      /**
       * Falling speed in pixels per frame; tickCountdown raises it by one every 15 seconds, up to
       * 8.
       */
      public int speed;
      /**
       * Frame shown for falling items that match the current letter; cycles between 2 and 3.
       */
      public int frameCycle;
      public int frameTicks;
      /**
       * Pending minigame reward: 0 reveals a letter at the next level start, 1 forgives the next
       * wrong guess, 2 forgives wrong guesses while hurryTimer runs; -1 means none. It also picks
       * the result text.
       */
      public static int pendingAction = -1;
      /**
       * Set in demo builds when a sequence ends, so the next updateFrame leaves to
       * GameEngine.state 100.
       */
      public boolean pendingExit;
      /**
       * canShoot blocks a new level 2 shot until the previous one finishes; shootTicks spaces
       * shots three frames apart.
       */
      public boolean canShoot;
      public int shootTicks;
      /**
       * When not null every line is drawn over the screen at the end of draw.
       */
      public static String[] debugLines;
      /**
       * Filled by initSinTable, 360 entries of roughly 256 * sin(angle in degrees).
       */
      public static short[] sinTable;
      /**
       * Sliding board cells in row-major order (index row * 3 + col), '\0' for the empty cell;
       * boardGoal is the solved layout and emptyRow, emptyCol track the gap.
       */
      public char[] boardState;
      public char[] boardGoal;
      public char[] boardLetters;
      public int emptyRow;
      public int emptyCol;

      /**
       * Must run before storeRecord, saveRecords, loadRecords or hasRecord, since the three arrays
       * are null until it creates them.
       */
      public static void initRecords() {
            recordKinds = new byte[20];
            recordLevels = new byte[20];
            recordValues = new short[20];

            for(int i = 0; i < 20; ++i) {
                  // -1 in all three arrays marks a slot as empty.
                  recordKinds[i] = -1;
                  recordLevels[i] = -1;
                  recordValues[i] = -1;
            }

      }

      /**
       * Writes into slot playerSkill, so playerSkill must be 0 to 19. The casts narrow kind and
       * level to byte and value to short, so values outside those ranges wrap.
       */
      public static void storeRecord(int kind, int level, int value) {
            recordKinds[playerSkill] = (byte)kind;
            recordLevels[playerSkill] = (byte)level;
            recordValues[playerSkill] = (short)value;
      }

      /**
       * Writes 4 bytes per slot, 80 bytes in all, in the order loadRecords reads them; an
       * exception ends the write part way and is ignored.
       */
      public static void saveRecords(DataOutputStream out) {
            try {
                  for(int i = 0; i < 20; ++i) {
                        out.writeByte(recordKinds[i]);
                        out.writeByte(recordLevels[i]);
                        out.writeShort(recordValues[i]);
                  }
            } catch (Exception e) {
            }

      }

      /**
       * Reads in the same order saveRecords writes. If the stream ends early the slots read so far
       * are replaced and the rest keep their old values.
       */
      public static void loadRecords(DataInputStream in) {
            try {
                  for(int i = 0; i < 20; ++i) {
                        recordKinds[i] = in.readByte();
                        recordLevels[i] = in.readByte();
                        recordValues[i] = in.readShort();
                  }
            } catch (Exception e) {
            }

      }

      /**
       * Scans all 20 slots; the arguments are compared with the narrowed stored values, so a kind
       * above 127 never matches its stored byte.
       */
      public static boolean hasRecord(int kind, int level, int value) {
            for(int i = 0; i < 20; ++i) {
                  if (recordKinds[i] == kind && recordLevels[i] == level && recordValues[i] == value) {
                        return true;
                  }
            }

            return false;
      }

      /**
       * Selects the scene, clears every reference from the previous scene and loads the new one.
       * Each level reads sprite images into spriteSet before calling Actor.load with that array,
       * so the images must be filled first. Exceptions inside each try are swallowed, which can
       * leave later actors of that level null.
       */
      private void loadLevel(int level) {
            // forcedLevel wins over the requested level unless the special photo level is running.
            if (forcedLevel != -1 && specialLevel != 19) {
                  level = forcedLevel;
            }

            // Demo builds always use the level at GameEngine.lastSlotIndex in shuffleOrder,
            // overriding both the argument and forcedLevel.
            if (GameEngine.isDemo()) {
                  level = GameEngine.shuffleOrder[GameEngine.lastSlotIndex];
            }

            this.levelIndex = level;
            // Clearing these lets levels that leave some of them unset avoid drawing actors or
            // images from the previous level.
            this.playerActor = null;
            this.rivalActors = null;
            this.trackActors = null;
            this.titleImages = null;
            this.backdrop = null;
            this.levelTimer = 0;
            this.frameSprites = null;
            this.spriteSet = null;
            switch(this.levelIndex) {
            case 0:
                  // Level 0 also scrolls the wheel, sun and cloud backgrounds, so their images
                  // must be loaded before moveBackground and drawBackground use them.
                  this.initSprites();

                  try {
                        this.playerActor = new Actor(88, 132);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65549)));
                        this.spriteSet = new SpriteSheet[3];
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65624));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65627));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65628));
                        // swingY and swingAmplitude are set after load so they are not overwritten
                        // by what load reads.
                        this.playerActor.load(stream, this.spriteSet);
                        this.playerActor.swingY = true;
                        this.playerActor.swingAmplitude = 5;
                        stream.close();
                        DataInputStream rivalStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65554)));
                        this.rivalActors = new Actor[10];
                        this.rivalActors[0] = new Actor(10, 10);
                        this.spriteSet = new SpriteSheet[4];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65556));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65557));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65558));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65559));
                        this.rivalActors[0].load(rivalStream, this.spriteSet);

                        // Actor 0 is loaded once and the others copy it with copyFrom, so only one
                        // stream read is needed per actor type.
                        for(int i = 1; i < this.rivalActors.length; ++i) {
                              this.rivalActors[i] = new Actor(GameEngine.randomInt(176), GameEngine.randomInt(208));
                              this.rivalActors[i].copyFrom(this.rivalActors[0]);
                        }

                        rivalStream.close();
                        DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65538)));
                        this.trackActors = new Actor[10];
                        this.trackActors[0] = new Actor(10, 10);
                        this.spriteSet = new SpriteSheet[9];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65539));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65540));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65541));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65542));
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65543));
                        this.spriteSet[5] = new SpriteSheet(GameEngine.loadResource(65544));
                        this.spriteSet[6] = new SpriteSheet(GameEngine.loadResource(65545));
                        this.spriteSet[7] = new SpriteSheet(GameEngine.loadResource(65546));
                        this.spriteSet[8] = new SpriteSheet(GameEngine.loadResource(65652));
                        this.trackActors[0].load(trackStream, this.spriteSet);

                        for(int i = 1; i < this.trackActors.length; ++i) {
                              this.trackActors[i] = new Actor(GameEngine.randomInt(176), GameEngine.randomInt(208));
                              this.trackActors[i].copyFrom(this.trackActors[0]);
                              this.trackActors[i].frame = GameEngine.randomInt(8);
                        }

                        for(int i = 0; i < 10; ++i) {
                              // Each track actor takes its position from pairs in
                              // GameCanvas.seatPositions, shifted right 9 and down 24 (the "- -24"
                              // adds 24), and becomes a child of playerActor.
                              this.trackActors[i].setPosition(GameCanvas.seatPositions[i * 2] + 9, GameCanvas.seatPositions[i * 2 + 1] - -24);
                              this.trackActors[i].parent = this.playerActor;
                              this.trackActors[i].frame = GameCanvas.spriteStates[i];
                              // anchorIndex is a random position within the sprites of the actor's
                              // current frame, so it depends on frame being set on the line
                              // before.
                              this.trackActors[i].anchorIndex = GameEngine.randomInt(this.trackActors[i].trackSprites[this.trackActors[i].frame].length);
                              this.trackActors[i].active = false;
                        }

                        // Each rival starts where its track actor sits in screen space. Those left
                        // of x 88 are moved to the left edge walking right in state 0; the rest to
                        // x 176 walking left in state 2. A track actor at screen x 60 gives x 0
                        // and velX 2.
                        for(int i = 0; i < this.rivalActors.length; ++i) {
                              this.rivalActors[i].x = this.trackActors[i].x + this.trackActors[i].parent.x;
                              this.rivalActors[i].y = this.trackActors[i].y + this.trackActors[i].parent.y - -24;
                              if (this.rivalActors[i].x < 88) {
                                    this.rivalActors[i].x = 0;
                                    this.rivalActors[i].velX = 2;
                                    this.rivalActors[i].setState(0);
                              } else {
                                    this.rivalActors[i].x = 176;
                                    this.rivalActors[i].velX = -2;
                                    this.rivalActors[i].setState(2);
                              }

                              // Mode 0 keeps the rival still and hidden until triggerAction(1)
                              // switches the rival for that miss to mode 1.
                              this.rivalActors[i].mode = 0;
                        }

                        trackStream.close();
                  } catch (Exception e) {
                  }
                  break;
            case 1:
                  try {
                        this.playerActor = new Actor(98, 161);
                        this.titleImages = new SpriteSheet[3];
                        this.titleImages[0] = new SpriteSheet(GameEngine.loadResource(65560));
                        this.titleImages[1] = new SpriteSheet(GameEngine.loadResource(65561));
                        this.titleImages[2] = new SpriteSheet(GameEngine.loadResource(65562));
                        DataInputStream stream;
                        // The special level uses its own stream and one more slot, index 25, for
                        // the extra image added below.
                        if (specialLevel == 19) {
                              stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65551)));
                              this.spriteSet = new SpriteSheet[26];
                        } else {
                              stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65550)));
                              this.spriteSet = new SpriteSheet[25];
                        }

                        this.spriteSet[15] = new SpriteSheet(GameEngine.loadResource(65569));
                        this.spriteSet[16] = new SpriteSheet(GameEngine.loadResource(65570));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65571));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65572));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65573));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65583));
                        this.spriteSet[12] = new SpriteSheet(GameEngine.loadResource(65609));
                        this.spriteSet[13] = new SpriteSheet(GameEngine.loadResource(65610));
                        this.spriteSet[14] = new SpriteSheet(GameEngine.loadResource(65611));
                        this.spriteSet[17] = new SpriteSheet(GameEngine.loadResource(65618));
                        this.spriteSet[19] = new SpriteSheet(GameEngine.loadResource(65619));
                        this.spriteSet[18] = new SpriteSheet(GameEngine.loadResource(65654));
                        this.spriteSet[20] = new SpriteSheet(GameEngine.loadResource(65655));
                        this.spriteSet[10] = new SpriteSheet(GameEngine.loadResource(65658));
                        this.spriteSet[11] = new SpriteSheet(GameEngine.loadResource(65659));
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65665));
                        this.spriteSet[5] = new SpriteSheet(GameEngine.loadResource(65666));
                        this.spriteSet[6] = new SpriteSheet(GameEngine.loadResource(65667));
                        this.spriteSet[21] = new SpriteSheet(GameEngine.loadResource(65673));
                        this.spriteSet[22] = new SpriteSheet(GameEngine.loadResource(65674));
                        this.spriteSet[23] = new SpriteSheet(GameEngine.loadResource(65675));
                        this.spriteSet[24] = new SpriteSheet(GameEngine.loadResource(65676));
                        this.spriteSet[7] = new SpriteSheet(GameEngine.loadResource(65678));
                        this.spriteSet[8] = new SpriteSheet(GameEngine.loadResource(65679));
                        this.spriteSet[9] = new SpriteSheet(GameEngine.loadResource(65680));
                        if (specialLevel == 19) {
                              this.spriteSet[25] = new SpriteSheet(GameEngine.loadResource(65612));
                        }

                        this.playerActor.load(stream, this.spriteSet);
                        if (specialLevel == 19) {
                              // The Bighead part index is kept so the constructor can attach the
                              // photo and drawScreen can draw it at an anchor point.
                              this.headPart = this.playerActor.findPart("Bighead");
                        }

                        stream.close();
                  } catch (Exception e) {
                  }
                  break;
            case 2:
                  // Loaded outside the try, so a failure here is not swallowed by it.
                  this.backdrop = new SpriteSheet(GameEngine.loadResource(65602));

                  try {
                        this.playerActor = new Actor(88, 148);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65603)));
                        this.spriteSet = new SpriteSheet[5];
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65598));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65626));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65670));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65671));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65672));
                        this.playerActor.load(stream, this.spriteSet);
                        stream.close();
                        DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65631)));
                        this.trackActors = new Actor[1];
                        this.trackActors[0] = new Actor(10, 10);
                        this.spriteSet = new SpriteSheet[10];
                        this.spriteSet[9] = new SpriteSheet(GameEngine.loadResource(65633));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65632));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65634));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65635));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65636));
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65637));
                        this.spriteSet[5] = new SpriteSheet(GameEngine.loadResource(65638));
                        this.spriteSet[6] = new SpriteSheet(GameEngine.loadResource(65639));
                        this.spriteSet[7] = new SpriteSheet(GameEngine.loadResource(65640));
                        this.spriteSet[8] = new SpriteSheet(GameEngine.loadResource(65641));
                        this.trackActors[0].load(trackStream, this.spriteSet);
                        // Part index on the player used as the reference point for the ten parts
                        // drawn from the track actor.
                        this.headPart = this.playerActor.findPart("Face_blank");
                        trackStream.close();
                        DataInputStream rivalStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65645)));
                        this.spriteSet = new SpriteSheet[2];
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65643));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65644));
                        // Twenty rival slots let several falling pieces and shots be alive at
                        // once; all start in mode 0.
                        this.rivalActors = new Actor[20];
                        this.rivalActors[0] = new Actor(10, 10);
                        this.rivalActors[0].load(rivalStream, this.spriteSet);
                        this.rivalActors[0].mode = 0;

                        for(int i = 1; i < this.rivalActors.length; ++i) {
                              this.rivalActors[i] = new Actor(GameEngine.randomInt(176), GameEngine.randomInt(208));
                              this.rivalActors[i].copyFrom(this.rivalActors[0]);
                              this.rivalActors[i].mode = 0;
                        }

                        rivalStream.close();
                  } catch (Exception e) {
                  }
                  break;
            case 3:
                  this.backdrop = new SpriteSheet(GameEngine.loadResource(65684));
                  this.playerActor = new Actor(88, 151);

                  try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65683)));
                        this.spriteSet = new SpriteSheet[5];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65547));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65567));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65608));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65625));
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65629));
                        this.playerActor.load(stream, this.spriteSet);
                        // Part index of the bar on the player; drawScreen hangs the track actor's
                        // frame 58 pixels below its anchor point.
                        this.anchorPart = this.playerActor.findPart("Weight_barshort");
                        stream.close();
                        // The track actor reuses two images already loaded for the player instead
                        // of reading them again.
                        this.frameSprites = new SpriteSheet[2];
                        this.frameSprites[0] = this.spriteSet[2];
                        this.frameSprites[1] = this.spriteSet[4];
                        DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65685)));
                        this.trackActors = new Actor[1];
                        this.trackActors[0] = new Actor(0, 0);
                        this.trackActors[0].load(trackStream, this.frameSprites);
                        trackStream.close();
                  } catch (Exception e) {
                  }
                  break;
            case 4:
                  this.titleImages = new SpriteSheet[2];
                  this.titleImages[1] = new SpriteSheet(GameEngine.loadResource(65552));
                  this.titleImages[0] = new SpriteSheet(GameEngine.loadResource(65553));
                  // Each background image is placed twice, at 0 and at one width, so scrolling by
                  // speedFactor and wrapping by two widths never shows a gap.
                  this.backX[0] = 0;
                  this.backX[1] = this.titleImages[0].width;
                  this.backWidth[0] = this.titleImages[0].width;
                  this.backWidth[1] = this.titleImages[0].width;
                  this.backX[2] = 0;
                  this.backX[3] = this.titleImages[1].width;
                  this.backWidth[2] = this.titleImages[1].width;
                  this.backWidth[3] = this.titleImages[1].width;
                  this.playerActor = new Actor(88, 175);
                  // falling is cleared so the bounce code in updateGame only runs after
                  // triggerAction(1) sets it.
                  this.playerActor.falling = false;

                  try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65647)));
                        this.spriteSet = new SpriteSheet[7];
                        this.spriteSet[6] = new SpriteSheet(GameEngine.loadResource(65555));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65568));
                        this.spriteSet[5] = new SpriteSheet(GameEngine.loadResource(65600));
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65606));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65607));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65686));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65687));
                        this.playerActor.load(stream, this.spriteSet);
                        // Baseline speed; drawScreen scrolls the road and backgrounds by it, and
                        // triggerAction raises it to 4 or 8 on a correct guess or a win.
                        this.playerActor.speedFactor = 2;
                        // The bike part anchors the row of track actors and the point they launch
                        // from in throwRider.
                        this.anchorPart = this.playerActor.findPart("bike");
                        stream.close();
                        // Ten riders start in mode 1, drawn on the bike; throwRider switches
                        // the first one still in mode 1 to mode 2 and throws it.
                        this.trackActors = new Actor[10];
                        DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65646)));
                        this.spriteSet = new SpriteSheet[2];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65649));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65650));
                        this.trackActors[0] = new Actor(0, 0);
                        this.trackActors[0].mode = 1;
                        this.trackActors[0].load(trackStream, this.spriteSet);

                        for(int i = 1; i < this.trackActors.length; ++i) {
                              this.trackActors[i] = new Actor(0, 0);
                              this.trackActors[i].copyFrom(this.trackActors[0]);
                              this.trackActors[i].mode = 1;
                        }

                        trackStream.close();
                        // Ten pooled rival actors in mode 0; drawScreen releases one at a time
                        // into mode 1 and returns it to 0 when its animation ends.
                        this.rivalActors = new Actor[10];
                        DataInputStream rivalStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65648)));
                        this.spriteSet = new SpriteSheet[1];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65668));
                        this.rivalActors[0] = new Actor(0, 0);
                        this.rivalActors[0].mode = 0;
                        this.rivalActors[0].load(rivalStream, this.spriteSet);

                        for(int i = 1; i < this.rivalActors.length; ++i) {
                              this.rivalActors[i] = new Actor(0, 0);
                              this.rivalActors[i].copyFrom(this.rivalActors[0]);
                              this.rivalActors[i].mode = 0;
                        }

                        rivalStream.close();
                  } catch (Exception e) {
                  }
                  break;
            case 5:
                  this.backdrop = new SpriteSheet(GameEngine.loadResource(65585));
                  this.playerActor = new Actor(88, 165);
                  this.trackActors = new Actor[1];

                  try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65586)));
                        this.spriteSet = new SpriteSheet[9];
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65577));
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65581));
                        this.spriteSet[8] = new SpriteSheet(GameEngine.loadResource(65588));
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65589));
                        this.spriteSet[7] = new SpriteSheet(GameEngine.loadResource(65590));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65591));
                        this.spriteSet[5] = new SpriteSheet(GameEngine.loadResource(65592));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65593));
                        this.spriteSet[6] = new SpriteSheet(GameEngine.loadResource(65594));
                        this.playerActor.load(stream, this.spriteSet);
                        // The car part is where the nine thrown actors sit (offset 22, 65) and
                        // where they are launched from.
                        this.anchorPart = this.playerActor.findPart("clown_car");
                        stream.close();
                        // Placed at the bottom centre; drawScreen shifts it with the shake offset
                        // for one draw and then restores y.
                        this.trackActors[0] = new Actor(88, 201);
                        DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65657)));
                        this.spriteSet = new SpriteSheet[1];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65656));
                        this.trackActors[0].load(trackStream, this.spriteSet);
                        trackStream.close();
                        DataInputStream rivalStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65587)));
                        this.spriteSet = new SpriteSheet[7];
                        this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65575));
                        this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65576));
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65577));
                        this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65578));
                        this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65579));
                        this.spriteSet[5] = new SpriteSheet(GameEngine.loadResource(65580));
                        this.spriteSet[6] = new SpriteSheet(GameEngine.loadResource(65582));
                        // One actor per spawnOrder entry, so each wrong guess from 1 to 9 has its
                        // own actor, drawn with the frame number matching its index.
                        this.rivalActors = new Actor[spawnOrder.length];
                        this.rivalActors[0] = new Actor(this.playerActor.x, this.playerActor.y);
                        this.rivalActors[0].load(rivalStream, this.spriteSet);
                        this.rivalActors[0].mode = 1;

                        // All nine start on the player's position in mode 1, the seated state
                        // drawn at the car anchor.
                        for(int i = 1; i < this.rivalActors.length; ++i) {
                              this.rivalActors[i] = new Actor(this.playerActor.x, this.playerActor.y);
                              this.rivalActors[i].copyFrom(this.rivalActors[0]);
                              this.rivalActors[i].mode = 1;
                        }

                        rivalStream.close();
                  } catch (Exception e) {
                  }
                  break;
            case 6:
                  this.titleImages = new SpriteSheet[2];
                  this.spriteSet = new SpriteSheet[9];
                  this.spriteSet[7] = new SpriteSheet(GameEngine.loadResource(65548));
                  this.titleImages[0] = new SpriteSheet(GameEngine.loadResource(65563));
                  this.titleImages[1] = new SpriteSheet(GameEngine.loadResource(65564));
                  // 8-bit fixed point: the far layer starts 184 pixels and the near layer 176
                  // pixels to the right, off-screen, and drawScreen scrolls them left by fractions
                  // of a pixel.
                  this.backX[0] = toFixed(184);
                  this.backX[1] = toFixed(176);
                  this.playerActor = new Actor(88, 160);
                  this.trackActors = new Actor[1];
                  this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65565));
                  this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65566));
                  this.spriteSet[6] = new SpriteSheet(GameEngine.loadResource(65597));
                  // Four frames for the six drifting rows; spawnRows and updateRows need this
                  // array before they run.
                  this.frameSprites = (new SpriteSheet(GameEngine.loadResource(65605))).splitColumns(4);
                  this.spriteSet[2] = new SpriteSheet(GameEngine.loadResource(65615));
                  this.spriteSet[5] = new SpriteSheet(GameEngine.loadResource(65616));
                  this.spriteSet[3] = new SpriteSheet(GameEngine.loadResource(65617));
                  this.spriteSet[8] = new SpriteSheet(GameEngine.loadResource(65669));
                  this.spriteSet[4] = new SpriteSheet(GameEngine.loadResource(65681));

                  try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65660)));
                        this.playerActor.load(stream, this.spriteSet);
                        this.playerActor.swingY = true;
                        this.playerActor.swingAmplitude = 5;
                        // Starts in state 1, the state the play loop falls back to after each
                        // guess animation ends in updateGame.
                        this.playerActor.setState(1);
                        stream.close();
                        DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65661)));
                        this.spriteSet = new SpriteSheet[1];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65601));
                        this.trackActors[0] = new Actor(0, 0);
                        this.trackActors[0].load(trackStream, this.spriteSet);
                        // The track actor follows the player through parent.
                        this.trackActors[0].parent = this.playerActor;
                        trackStream.close();
                        this.rivalActors = new Actor[2];
                        DataInputStream rivalStream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65662)));
                        this.spriteSet = new SpriteSheet[1];
                        this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65682));
                        this.rivalActors[0] = new Actor(0, 0);
                        this.rivalActors[0].load(rivalStream, this.spriteSet);

                        for(int i = 1; i < this.rivalActors.length; ++i) {
                              this.rivalActors[i] = new Actor(0, 0);
                              this.rivalActors[i].copyFrom(this.rivalActors[0]);
                        }

                        // flip alternates per rival, so rival 0 gets sequencePos 0 and rival 1
                        // sequencePos 2; x is i times scale(105), so rival 0 always starts at x
                        // 0.
                        int flip = 0;

                        for(int i = 0; i < this.rivalActors.length; ++i) {
                              flip = flip == 0 ? 1 : 0;
                              this.rivalActors[i].setPosition(0 + i * GameEngine.scale(105), 104 + GameEngine.scale(30));
                              if (flip != 0) {
                                    this.rivalActors[i].sequencePos = 0;
                              } else {
                                    this.rivalActors[i].sequencePos = 2;
                              }
                        }

                        // Seeds the drifting rows; it must follow the frameSprites assignment
                        // above because it picks frames from that array.
                        this.spawnRows();
                        rivalStream.close();
                  } catch (Exception e) {
                  }
                  break;
            default:
                  break;
            }

      }

      /**
       * Gives each of the six rows a random x from randomInt(176), a y of 128 plus randomInt(80),
       * and a random starting frame.
       */
      private void spawnRows() {
            for(int i = 0; i < this.rowX.length; ++i) {
                  this.rowX[i] = GameEngine.randomInt(176);
                  this.rowY[i] = 128 + GameEngine.randomInt(80);
                  this.rowFrame[i] = GameEngine.randomInt(this.frameSprites.length);
            }

      }

      private void updateRows() {
            // Pre-increment with > 2 means the rows move on every third call only.
            if (++this.animStep > 2) {
                  this.animStep = 0;

                  for(int i = 0; i < this.rowX.length; ++i) {
                        --this.rowX[i];
                        // A row whose frame passes the last image respawns at a new random place,
                        // so each row lives for one pass through the frames. With four frames,
                        // frame 3 plus one gives 4, which exceeds 3 and respawns.
                        if (++this.rowFrame[i] > this.frameSprites.length - 1) {
                              this.rowX[i] = GameEngine.randomInt(176);
                              this.rowY[i] = 128 + GameEngine.randomInt(80);
                              this.rowFrame[i] = GameEngine.randomInt(this.frameSprites.length);
                        }
                  }
            }

      }

      /**
       * Draws each row with its current frame; no clip reset is done here.
       */
      private void drawRows(Graphics g) {
            for(int i = 0; i < this.rowX.length; ++i) {
                  this.frameSprites[this.rowFrame[i]].draw(g, this.rowX[i], this.rowY[i]);
            }

      }

      /**
       * Mode 100 builds only the photo crop screen; any other mode is a play mode. The level index
       * is chosen before loadLevel, the tier misses are replayed after it because triggerAction
       * needs the loaded actors, and initialized is set last so that replay skips the jump and
       * launch effects.
       */
      public CaptureState(GameEngine owner, int mode) {
            // Per-instance tables are set here rather than at their fields, but the order is only
            // that they must exist before any game method runs.
            this.partOrder = new int[]{0, 3, 4, 1, 9, 6, 2, 7, 5, 8};
            this.partShown = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            this.dropX = new int[10];
            this.dropY = new int[10];
            this.dropActive = new int[10];
            this.dropFrame = new int[10];
            this.dropTick = new int[10];
            this.textY = -20;
            this.textX = 176;
            // Round labels for mode 3, indexed by rankIndex - 1.
            this.rankSteps = new int[]{2, 3, 4, 5, 6, 7, 1};
            this.levelStep = 0;
            // Outline coordinates are small pixel offsets; drawPath multiplies them by the
            // fixed-point animTime, so a scale of 3 triples them.
            this.pathSmall = new int[]{-9, -3, -6, -3, -3, 0, 5, -7, 8, -7, 8, -4, -3, 6, -9, 0};
            this.pathLarge = new int[]{-7, -8, -4, -8, 0, -4, 4, -8, 7, -8, 7, -5, 3, -1, 7, 4, 7, 7, 4, 7, 0, 2, -4, 7, -7, 7, -7, 4, -3, -1, -7, -5};
            this.pathA = new int[]{-9, -8, -7, -11, -5, -13, -3, -14, 2, -14, 4, -13, 6, -11, 8, -8, 8, 9, 6, 11, 1, 11, 0, 10, -2, 11, -7, 11, -9, 9};
            this.pathB = new int[]{-8, -13, 5, -13, 8, -11, 9, -9, 9, -4, 7, -2, 9, 0, 9, 8, 6, 11, 4, 12, -8, 12};
            this.pathC = new int[]{-3, -13, 6, -13, 8, -11, 8, -4, 6, -2, 1, -2, 1, 1, 6, 1, 8, 3, 8, 10, 6, 12, -2, 12, -6, 9, -9, 4, -9, -7, -7, -10};
            this.pathD = new int[]{-8, -14, 3, -14, 6, -12, 9, -8, 9, 3, 7, 7, 5, 9, 3, 11, -8, 11};
            // 256 is 1.0 in 8-bit fixed point, so nothing is drawn enlarged until startFeedback or
            // pickPath raises it.
            this.animTime = 256;
            this.panelHeight = 2;
            this.tallyStep = 0;
            this.tallyTicks = 0;
            this.tallyPhase = 0;
            this.tallyValue = 0;
            this.panelLines = new String[]{"", "", "", "", "", "", "", "", "", ""};
            this.coins = 0;
            this.sourceText = "";
            this.answerPos = 0;
            this.speed = 1;
            this.frameCycle = 1;
            this.frameTicks = 0;
            this.pendingExit = false;
            this.canShoot = true;
            this.shootTicks = 0;
            this.boardState = new char[9];
            this.boardGoal = new char[9];
            // Placeholder letters; enterMinigame replaces them with nine letters from the text
            // table before the board is built.
            this.boardLetters = "ABCDEFGHI".toCharArray();
            this.owner = owner;
            // The answer display unlocked by the key sequence lasts one round, since every
            // construction resets it.
            cheatUnlocked = false;
            this.codeIndexA = 0;
            this.codeIndexB = 0;
            this.slideY = 0;
            // 100 is the photo crop screen; every other value is stored as playMode.
            if (mode != 100) {
                  levelLocked = true;
                  playMode = mode;
                  // Split sprite sheets: splitColumns(2) and splitColumns(4) give the frame counts
                  // the drawing code indexes, such as the four burst frames hitSprites needs.
                  this.cropOptionSprites = (new SpriteSheet(GameEngine.loadResource(65596))).splitColumns(2);
                  this.hitSprites = (new SpriteSheet(GameEngine.loadResource(65620))).splitColumns(4);
                  this.hintIcon = new SpriteSheet(GameEngine.loadResource(65623));
                  this.keySprites = (new SpriteSheet(GameEngine.loadResource(65630))).splitColumns(2);
                  this.missSprites = (new SpriteSheet(GameEngine.loadResource(65642))).splitColumns(2);
                  this.letterTiles = (new SpriteSheet(GameEngine.loadResource(65663))).splitColumns(2);
                  this.letterTilesLit = (new SpriteSheet(GameEngine.loadResource(65664))).splitColumns(2);
                  this.pointerSprites = (new SpriteSheet(GameEngine.loadResource(65677))).splitColumns(2);
                  this.gradeSprites = (new SpriteSheet(GameEngine.loadResource(65653))).splitColumns(4);
                  // uniqueLetters walks alphabet, so it must be loaded before startWord or
                  // startLevel is called for this round.
                  alphabet = GameEngine.getText(116).toCharArray();
                  switch(playMode) {
                  case 1:
                  case 2:
                  case 3:
                        // Skipping keeps the level chosen for the previous round so a continued
                        // round redraws the same scene.
                        if (skipIntro) {
                              break;
                        }

                        // Skill 1 always plays level 1.
                        if (playerSkill == 1) {
                              nextLevel = 1;
                              break;
                        }

                        // Skill 2 redraws only while nextLevel is 1; if it already holds another
                        // level that level is kept.
                        if (playerSkill == 2) {
                              while(nextLevel == 1) {
                                    nextLevel = GameCanvas.indexSequence[GameEngine.randomInt(levelSequenceLength)];
                              }
                              break;
                        }

                        // Otherwise the pointer steps through indexSequence and wraps. With five
                        // entries, a pointer of 4 becomes 5, which passes 4 and resets to 0.
                        if (++levelPointer > levelSequenceLength - 1) {
                              levelPointer = 0;
                        }

                        nextLevel = GameCanvas.indexSequence[levelPointer];
                        break;
                  default:
                        break;
                  }

                  switch(playMode) {
                  case 0:
                        // Mode 0 ignores nextLevel and picks any level at random.
                        this.loadLevel(GameCanvas.indexSequence[GameEngine.randomInt(levelSequenceLength)]);
                        GameCanvas.runCommand(3, 1);
                        break;
                  case 1:
                        if (specialLevel == 19) {
                              nextLevel = 1;
                              this.loadLevel(nextLevel);
                              // The photo is cut to the crop square of side cropRadius * 2 at
                              // (cropX, cropY) and attached as the Bighead part; without a photo
                              // the level keeps its default head.
                              if (bigheadPhoto != null) {
                                    this.bigheadSprite = new SpriteSheet(bigheadPhoto, cropX, cropY, cropRadius << 1, cropRadius << 1);
                                    this.playerActor.attachPart(this.bigheadSprite, "Bighead");
                                    this.bigheadSprite.buildMask(cropX, cropY, this.playerActor.width, this.playerActor.height);
                              }
                        } else {
                              this.loadLevel(nextLevel);
                        }

                        GameCanvas.runCommand(3, 1);
                        break;
                  case 2:
                        // A continued round keeps its remaining time; a fresh one starts at 90
                        // seconds.
                        if (!skipIntro) {
                              setCountdown(90);
                        }

                        if (specialLevel == 19) {
                              nextLevel = 1;
                              this.loadLevel(nextLevel);
                              if (bigheadPhoto != null) {
                                    this.bigheadSprite = new SpriteSheet(bigheadPhoto, cropX, cropY, cropRadius << 1, cropRadius << 1);
                                    this.playerActor.attachPart(this.bigheadSprite, "Bighead");
                                    this.bigheadSprite.buildMask(cropX, cropY, this.playerActor.width, this.playerActor.height);
                              }
                        } else {
                              this.loadLevel(nextLevel);
                        }

                        GameCanvas.runCommand(3, 2);
                        break;
                  case 3:
                        if (specialLevel == 19) {
                              nextLevel = 1;
                              this.loadLevel(nextLevel);
                              if (bigheadPhoto != null) {
                                    this.bigheadSprite = new SpriteSheet(bigheadPhoto, cropX, cropY, cropRadius << 1, cropRadius << 1);
                                    this.playerActor.attachPart(this.bigheadSprite, "Bighead");
                                    this.bigheadSprite.buildMask(cropX, cropY, this.playerActor.width, this.playerActor.height);
                              }
                        } else {
                              this.loadLevel(GameCanvas.indexSequence[GameEngine.randomInt(levelSequenceLength)]);
                        }

                        // Mode 3 always restarts its clock at 120 seconds, even when continuing.
                        setCountdown(120);
                        GameCanvas.runCommand(3, 2);
                        break;
                  default:
                        break;
                  }

                  // higher tiers start with some wrong guesses already applied
                  switch(tier) {
                  // The loop replays each pre-counted miss so the scene shows the right damage. It
                  // leaves guessCount one past the last value; setLevelStage, called by startWord
                  // and startLevel, sets it to exactly 3 or 6.
                  case 1:
                        for(guessCount = 1; guessCount < 4; ++guessCount) {
                              stageIndex = guessCount;
                              // Level 4 also throws one rider per replayed miss, matching what a
                              // real miss does there.
                              if (this.levelIndex == 4) {
                                    this.throwRider();
                              }

                              this.triggerAction(1);
                        }
                        break;
                  case 2:
                        for(guessCount = 1; guessCount < 7; ++guessCount) {
                              stageIndex = guessCount;
                              if (this.levelIndex == 4) {
                                    this.throwRider();
                              }

                              this.triggerAction(1);
                        }
                        break;
                  default:
                        break;
                  }

                  // Drops the key presses that started the round so they do not count as the first
                  // guess.
                  GameEngine.clearKeys();
                  skipIntro = false;
            } else {
                  // The crop screen needs only the two option images; it starts in resize mode
                  // with panelSlot 1 drawing the photo.
                  this.cropOptionSprites = (new SpriteSheet(GameEngine.loadResource(65596))).splitColumns(2);
                  this.screenState = 3;
                  this.panelSlot = 1;
                  this.menuIndex = 1;
                  GameEngine.state = 130;
            }

            // The first countdown second is measured from the end of construction, not from when
            // the timer was last reset.
            resetTimer();
            this.initialized = true;
      }

      /**
       * Clears the eight ranking entries and restarts at entry 0.
       */
      public static void resetRanking() {
            rankIndex = 0;

            for(int i = 0; i < rankNames.length; ++i) {
                  rankNames[i] = "";
                  rankCleared[i] = false;
                  rankScores[i] = 0;
            }

      }

      /**
       * Builds a ranking list from the first rankCount entries, sorts names and scores together by
       * descending score, and shows it in a dialog that returns to the main menu.
       */
      public static void showRanking() {
            String unsorted = GameEngine.texts[34] + "\n";

            // This first text lists entries in play order; only the sorted list built below is
            // passed to the dialog.
            for(int i = 0; i < rankCount; ++i) {
                  String entry = new String(rankNames[i] + " " + rankScores[i] + "\n");
                  unsorted = unsorted + (i + 1) + ". " + entry;
            }

            // rankCount passes of a bubble sort are enough to order rankCount items. Scores 300
            // then 900 swap on the first pass into 900 then 300, and the names move with them.
            for(int pass = 0; pass < rankCount; ++pass) {
                  for(int i = 0; i < rankCount - 1; ++i) {
                        if (rankScores[i] < rankScores[i + 1]) {
                              int score = rankScores[i];
                              rankScores[i] = rankScores[i + 1];
                              rankScores[i + 1] = score;
                              String name = rankNames[i];
                              rankNames[i] = rankNames[i + 1];
                              rankNames[i + 1] = name;
                        }
                  }
            }

            String list = GameEngine.texts[34] + "\n";

            for(int i = 0; i < rankCount; ++i) {
                  list = list + (i + 1) + ". " + rankNames[i] + " " + rankScores[i] + "\n";
            }

            // The dialog goes back to the main menu, and clearKeys stops the key that opened it
            // from acting on the menu.
            GameEngine.pendingMenu = GameEngine.createMessage(GameEngine.texts[82], list, null, GameEngine.mainMenu);
            GameEngine.showMenu(GameEngine.pendingMenu);
            GameEngine.clearKeys();
      }

      /**
       * Starts the after-guess feedback: 30 frames of pointer and an outline starting at scale 3.
       */
      private void startFeedback(int kind) {
            this.feedbackTicks = 30;
            // toFixed(3) is 768. drawFeedback subtracts 64 per frame while the integer part is
            // above 1, so the outline draws 5 times (down to 448) before the pointer sprite shows.
            this.animTime = toFixed(3);
            this.feedbackKind = kind;
      }

      /**
       * Starts the grade outline at scale 5 (1280); drawGrade shrinks it 64 per frame, so it draws
       * 13 times before the grade sprite appears. A grade outside A to D leaves activePath as it
       * was.
       */
      private void pickPath() {
            this.animTime = toFixed(5);
            if (grade == 'A') {
                  this.activePath = this.pathA;
            }

            if (grade == 'B') {
                  this.activePath = this.pathB;
            }

            if (grade == 'C') {
                  this.activePath = this.pathC;
            }

            if (grade == 'D') {
                  this.activePath = this.pathD;
            }

      }

      /**
       * Shows the grade in two steps: while animTime's integer part is above 1 it draws the
       * shrinking outline with two lagging echoes; after that it draws the grade sprite centred on
       * (x, y).
       */
      private void drawGrade(Graphics g, int x, int y) {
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

            // The sprite appears only once the outline has shrunk to scale 1.x, so the two never
            // draw in the same frame.
            if (fromFixed(this.animTime) <= 1) {
                  this.gradeSprites[index].draw(g, x - (this.gradeSprites[index].width >> 1), y - (this.gradeSprites[index].height >> 1));
            }

            // The echoes use scales 200 and 128 below the main outline, drawn outermost first so
            // the main colour ends on top.
            if (fromFixed(this.animTime) > 1) {
                  this.animTime -= 64;
                  int colorBase = index * 3;
                  drawPath(g, this.activePath, this.animTime - 200, x, y, this.colorTable[colorBase + 2]);
                  drawPath(g, this.activePath, this.animTime - 128, x, y, this.colorTable[colorBase + 1]);
                  drawPath(g, this.activePath, this.animTime, x, y, this.colorTable[colorBase]);
            }

      }

      /**
       * Draws the pointer and outline burst after a guess at the tile's bottom-right corner. It
       * counts feedbackTicks down on every call, and returns early after the small hit outline so
       * the large miss outline is not drawn as well.
       */
      private void drawFeedback(Graphics g, int x, int y) {
            if (this.feedbackTicks > 0) {
                  --this.feedbackTicks;
                  // The pointer sprite waits until the outline has shrunk, the same rule drawGrade
                  // follows.
                  if (fromFixed(this.animTime) <= 1) {
                        this.pointerSprites[this.feedbackKind].draw(g, x + this.letterTiles[this.feedbackKind].width - (this.pointerSprites[this.feedbackKind].width >> 1), y + this.letterTiles[this.feedbackKind].height - this.pointerSprites[this.feedbackKind].height);
                  }

                  // The burst centre is the tile's right edge and half a pointer height above its
                  // bottom.
                  int centerX = x + this.letterTiles[this.feedbackKind].width;
                  int centerY = y + this.letterTiles[this.feedbackKind].height - (this.pointerSprites[this.feedbackKind].height >> 1);
                  if (fromFixed(this.animTime) > 1) {
                        this.animTime -= 64;
                        // The echoes trail by 64 and 128, one and two frames of shrinking, so each
                        // ring lags the one before it.
                        if (this.feedbackKind == 0) {
                              drawPath(g, this.pathSmall, this.animTime - 64, centerX, centerY, 2062855);
                              drawPath(g, this.pathSmall, this.animTime - 128, centerX, centerY, 3260173);
                              drawPath(g, this.pathSmall, this.animTime, centerX, centerY, 4190481);
                              return;
                        }

                        drawPath(g, this.pathLarge, this.animTime - 64, centerX, centerY, 10095124);
                        drawPath(g, this.pathLarge, this.animTime - 128, centerX, centerY, 13898272);
                        drawPath(g, this.pathLarge, this.animTime, centerX, centerY, 16717093);
                  }
            }

      }

      /**
       * Draws the two cap images at both ends, then stacks colour bands between them.
       * GameCanvas.colorPairs holds (colour, height) pairs, so each band goes below the one
       * before.
       */
      private void drawPanel(Graphics g, int x, int y, int width) {
            this.keySprites[0].draw(g, x, y);
            this.keySprites[1].draw(g, x + width - this.keySprites[0].width, y);
            // The clip is reset because the band fills are drawn directly with Graphics after the
            // cap images.
            setClipFull(g);
            int left = x + this.keySprites[0].width;
            int innerWidth = width - this.keySprites[0].width * 2;

            for(int i = 0; i < GameCanvas.colorPairs.length; i += 2) {
                  g.setColor(GameCanvas.colorPairs[i]);
                  g.fillRect(left, y, innerWidth, GameCanvas.colorPairs[i + 1]);
                  y += GameCanvas.colorPairs[i + 1];
            }

      }

      /**
       * Tells GameCanvas how the round stands: action 3 with 6 once seven misses are counted,
       * otherwise 1 for untimed modes or 2 for timed ones. Timed modes also send 6 when 10 seconds
       * or fewer remain, and restart the one-second timer.
       */
      public final void resumePlay() {
            switch(playMode) {
            case 0:
                  if (guessCount == 7) {
                        GameCanvas.runCommand(3, 6);
                  } else {
                        GameCanvas.runCommand(3, 1);
                  }
                  break;
            case 1:
                  if (guessCount == 7) {
                        GameCanvas.runCommand(3, 6);
                  } else {
                        GameCanvas.runCommand(3, 1);
                  }
                  break;
            case 2:
                  resetTimer();
                  if (guessCount != 7 && secondsLeft > 10) {
                        GameCanvas.runCommand(3, 2);
                  } else {
                        GameCanvas.runCommand(3, 6);
                  }
                  break;
            case 3:
                  resetTimer();
                  if (guessCount != 7 && secondsLeft > 10) {
                        GameCanvas.runCommand(3, 2);
                  } else {
                        GameCanvas.runCommand(3, 6);
                  }
                  break;
            default:
                  break;
            }

            // In a minigame the timer is restarted again so the time spent away is not charged.
            if (this.screenState == 9) {
                  resetTimer();
            }

      }

      /**
       * Sets the next tick one second from now, so the first second after a pause or resume lasts
       * a full second.
       */
      public static void resetTimer() {
            nextSecondTime = System.currentTimeMillis() + 1000L;
      }

      /**
       * Counts at most one second per call. The deadline advances by 1000 from its old value, not
       * from now, so a late frame makes the next second come sooner instead of adding drift.
       */
      private void tickCountdown() {
            if (System.currentTimeMillis() > nextSecondTime) {
                  nextSecondTime += 1000L;
                  --secondsLeft;
                  // At each multiple of 15 the falling speed rises by one, up to 8; from 60
                  // seconds that happens at 45, 30, 15 and 0.
                  if (secondsLeft % 15 == 0 && this.speed < 8) {
                        ++this.speed;
                  }

                  // The count stops at 0. The lost sequence starts from here only outside the
                  // minigame, where updateMinigame handles time running out itself.
                  if (secondsLeft < 0) {
                        secondsLeft = 0;
                        if (this.screenState != 9) {
                              this.loseLevel();
                        }
                  }
            }

      }

      /**
       * Demo builds always give 60 seconds, whatever the caller asked for.
       */
      private static void setCountdown(int seconds) {
            if (GameCanvas.busy && GameEngine.isDemo()) {
                  secondsLeft = 60;
            } else {
                  secondsLeft = seconds;
            }

      }

      /**
       * Each round makes one random swap in every table, so more rounds mix more. shuffledBytes is
       * replaced with six zeros each call.
       */
      public static void shuffleTables(int rounds) {
            shuffledBytes = new byte[6];

            for(int round = 0; round < rounds; ++round) {
                  for(int table = 0; table < shuffleTables.length; ++table) {
                        int first;
                        int second;
                        // The loop redraws until the two positions differ, so every swap really
                        // exchanges two entries.
                        do {
                              first = GameEngine.randomInt(shuffleTables[table].length);
                              second = GameEngine.randomInt(shuffleTables[table].length);
                        } while(first == second);

                        if (first != second) {
                              byte value = shuffleTables[table][first];
                              shuffleTables[table][first] = shuffleTables[table][second];
                              shuffleTables[table][second] = value;
                        }
                  }
            }

      }

      /**
       * Starts the miss count at the tier's head start: 0, 3 or 6. An unknown tier leaves both
       * counts unchanged.
       */
      private static void setLevelStage() {
            switch(tier) {
            case 0:
                  guessCount = 0;
                  break;
            case 1:
                  guessCount = 3;
                  break;
            case 2:
                  guessCount = 6;
                  break;
            default:
                  break;
            }

            stageIndex = guessCount;
      }

      /**
       * Picks a random category, variant and answer, then builds every per-puzzle structure: the
       * letter sets, the wrapped answer rows with their reveal flags, the hint lines, the cursor
       * and fresh letterFlags. It does not change screenState.
       */
      public final void startWord() {
            setLevelStage();
            this.maxGuesses = 10;
            // Text ids follow from hintSizes: each category has its hint texts at a base id and
            // its word lists ten ids later. Category 2, variant 4 gives hint 167 and words 177.
            int category = GameEngine.randomInt(hintSizes.length);
            String hint = "";
            wrongLetters = "";
            String title = GameEngine.getText(117 + category);
            int variant = GameEngine.randomInt(hintSizes[category]);
            String[] words = null;
            switch(category) {
            case 0:
                  hint = GameEngine.getText(123 + variant);
                  words = loadWords(133 + variant);
                  break;
            case 1:
                  hint = GameEngine.getText(143 + variant);
                  words = loadWords(153 + variant);
                  break;
            case 2:
                  hint = GameEngine.getText(163 + variant);
                  words = loadWords(173 + variant);
                  break;
            case 3:
                  hint = GameEngine.getText(183 + variant);
                  words = loadWords(193 + variant);
                  break;
            case 4:
                  hint = GameEngine.getText(203 + variant);
                  words = loadWords(213 + variant);
                  break;
            // Category 5 has only nine variants (hints 223 to 231), so its word lists start at 232
            // rather than 233.
            case 5:
                  hint = GameEngine.getText(223 + variant);
                  words = loadWords(232 + variant);
                  break;
            default:
                  break;
            }

            categoryId = category;
            variantId = variant;
            levelTitle = title;
            levelHint = hint;
            // Every wrapped line of the word text is one candidate answer, so the answer is one of
            // those lines.
            this.wordIndex = GameEngine.randomInt(words.length);
            // A set ms-cheatPuzzle property replaces the chosen answer, letting a fixed puzzle be
            // tested.
            String cheat = GameEngine.getAppProperty("ms-cheatPuzzle");
            if (cheat != null) {
                  words[this.wordIndex] = cheat;
            }

            this.cheatWord = new String(words[this.wordIndex]);
            // unguessedLetters gets the distinct letters of the answer; unguessedSet gets the
            // alphabet letters the answer lacks.
            unguessedLetters = uniqueNonSpace(words[this.wordIndex].toCharArray());
            unguessedSet = uniqueLetters(unguessedLetters);
            answerChars = words[this.wordIndex].toCharArray();
            // The answer is wrapped to 130 pixels, and each resulting line becomes one row of
            // letter slots; the hint is wrapped narrower to leave room for the icon and a pixel.
            String[] lines = GameEngine.wrapText(words[this.wordIndex], 130, 0);
            hintLines = GameEngine.wrapText(levelHint, 176 - (GameEngine.iconSprites[0].width + 1), 1);
            answerRows = new char[lines.length][];
            revealFlags = new byte[lines.length][];

            for(int i = 0; i < lines.length; ++i) {
                  answerRows[i] = lines[i].toCharArray();
                  revealFlags[i] = new byte[answerRows[i].length];
            }

            // The cursor starts on the first letter of key group 0.
            char[] firstGroup = GameEngine.texts[108].toCharArray();
            this.cursorRow = 0;
            this.cursorCol = 0;
            this.currentLetter = firstGroup[this.cursorCol];

            // New zeroed arrays clear every used-letter mark, one per letter of each of the eight
            // groups.
            for(int i = 0; i < 8; ++i) {
                  letterFlags[i] = new byte[GameEngine.texts[108 + i].length()];
            }

      }

      /**
       * Same setup as startWord but with the category, variant and answer index given by the
       * caller. Mode 3 uses the player's name and word, demo builds use a fixed answer per
       * category, and it ends by entering the intro state 6 and applying a pending reveal.
       */
      public final void startLevel(int category, int variant, int index) {
            setLevelStage();
            this.maxGuesses = 10;
            String hint = "";
            wrongLetters = "";
            String title;
            // In mode 3 there is no category text, so the player's name stands in as both title
            // and hint.
            if (playMode != 3) {
                  title = GameEngine.getText(117 + category);
            } else {
                  title = playerName;
                  hint = playerName;
            }

            String[] words = null;
            if (playMode != 3) {
                  switch(category) {
                  case 0:
                        hint = GameEngine.getText(123 + variant);
                        words = loadWords(133 + variant);
                        break;
                  case 1:
                        hint = GameEngine.getText(143 + variant);
                        words = loadWords(153 + variant);
                        break;
                  case 2:
                        hint = GameEngine.getText(163 + variant);
                        words = loadWords(173 + variant);
                        break;
                  case 3:
                        hint = GameEngine.getText(183 + variant);
                        words = loadWords(193 + variant);
                        break;
                  case 4:
                        hint = GameEngine.getText(203 + variant);
                        words = loadWords(213 + variant);
                        break;
                  case 5:
                        hint = GameEngine.getText(223 + variant);
                        words = loadWords(232 + variant);
                        break;
                  default:
                        break;
                  }
            }

            categoryId = category;
            variantId = variant;
            levelTitle = title;
            levelHint = hint;
            String word;
            if (playMode != 3) {
                  // Demo builds always use text 280 + category as the answer and ignore index.
                  if (GameCanvas.busy && GameEngine.isDemo()) {
                        this.wordIndex = 0;
                        word = GameEngine.texts[280 + category];
                  } else {
                        this.wordIndex = index;
                        word = words[this.wordIndex];
                  }
            } else {
                  word = playerWord;
            }

            this.cheatWord = new String(word);
            unguessedLetters = uniqueNonSpace(word.toCharArray());
            unguessedSet = uniqueLetters(unguessedLetters);
            answerChars = word.toCharArray();
            String[] lines = GameEngine.wrapText(word, 130, 0);
            hintLines = GameEngine.wrapText(levelHint, 176 - (GameEngine.iconSprites[0].width + 1), 1);
            answerRows = new char[lines.length][];
            revealFlags = new byte[lines.length][];

            for(int i = 0; i < lines.length; ++i) {
                  answerRows[i] = lines[i].toCharArray();
                  revealFlags[i] = new byte[answerRows[i].length];
            }

            char[] firstGroup = GameEngine.texts[108].toCharArray();
            this.cursorRow = 0;
            this.cursorCol = 0;
            this.currentLetter = firstGroup[this.cursorCol];

            for(int i = 0; i < 8; ++i) {
                  letterFlags[i] = new byte[GameEngine.texts[108 + i].length()];
            }

            // State 6 shows the level hint for about a second before updateFrame switches to
            // guessing.
            this.screenState = 6;
            this.levelTimer = 0;
            this.levelStep = 0;
            // Reward 0 from the falling-letter game is paid here: one letter is revealed at the
            // start and the reward is used up.
            if (pendingAction != -1) {
                  switch(pendingAction) {
                  case 0:
                        this.revealBonusLetter();
                        pendingAction = -1;
                        this.showMessage(GameEngine.texts[81]);
                        break;
                  default:
                        break;
                  }
            }

      }

      /**
       * Returns letters without the entries equal to letter. The result is one shorter, so letter
       * is expected exactly once. A one-entry array is returned as it is, and guessLetter relies
       * on that to spot the final letter. Removing 'A' from C, A, T gives C, T.
       */
      private static char[] removeChar(char[] letters, char letter) {
            if (letters.length == 1) {
                  return letters;
            } else {
                  // The count only grows for kept entries, so they stay in their original order.
                  char[] result = new char[letters.length - 1];
                  int count = 0;

                  for(int i = 0; i < letters.length; ++i) {
                        if (letters[i] != letter) {
                              result[count] = letters[i];
                              count++;
                        }
                  }

                  return result;
            }
      }

      /**
       * Per-frame update of the scene: advances the particles and the hurry timer, then runs the
       * current level's animation rules. Both the guessing and the end-sequence states call it, so
       * several rules look at screenState (1 lost, 4 won).
       */
      private void updateGame() {
            this.updateParticles();
            // Reward 2 lasts while hurryTimer is above zero; when it runs out the reward is
            // cleared so wrong guesses count again.
            if (pendingAction == 2) {
                  if (hurryTimer > 0) {
                        hurryTimer -= 60;
                        if (hurryTimer < 0) {
                              hurryTimer = 0;
                              pendingAction = -1;
                        }
                  } else {
                        hurryTimer = 0;
                        pendingAction = -1;
                  }
            }

            switch(this.levelIndex) {
            case 0:
                  this.moveBackground();
                  // After a guess animation finishes in level 0 the player goes back to its idle
                  // state 1, except in the end sequences, whose animations must play on.
                  if (this.playerActor.advanceFrame() && this.screenState != 1 && this.screenState != 4 && this.playerActor.frame != 1) {
                        this.playerActor.setState(1);
                  }

                  for(int i = 0; i < 10; ++i) {
                        boolean finished = false;
                        // Rival modes in level 0: 0 hidden, 1 flying to its track slot, 2 waiting
                        // for its animation to end, 3 walking away. Only non-zero modes advance
                        // their animation, and finished records the end of that cycle.
                        if (this.rivalActors[i].mode != 0) {
                              finished = this.rivalActors[i].advanceFrame();
                        }

                        switch(this.rivalActors[i].mode) {
                        case 1:
                              this.rivalActors[i].stepMotion();
                              // The rival closes in on its target height by 2 pixels a frame, then
                              // moveTo takes over once it is within 10 pixels sideways of its
                              // slot.
                              int targetY = this.trackActors[i].parent.y + this.trackActors[i].y + GameCanvas.seatOffsets[i * 2 + 1];
                              if (this.rivalActors[i].y < targetY) {
                                    this.rivalActors[i].y += 2;
                              }

                              if (this.rivalActors[i].y > targetY) {
                                    this.rivalActors[i].y -= 2;
                              }

                              if (Math.abs(this.trackActors[i].parent.x + this.trackActors[i].x - this.rivalActors[i].x) < 10) {
                                    this.rivalActors[i].moveTo(this.trackActors[i].x + this.trackActors[i].parent.x + GameCanvas.seatOffsets[i * 2], this.trackActors[i].y + this.trackActors[i].parent.y + GameCanvas.seatOffsets[i * 2 + 1]);
                              }
                              break;
                        case 2:
                              if (Math.abs(this.trackActors[i].parent.x + this.trackActors[i].x - this.rivalActors[i].x) < 10) {
                                    this.rivalActors[i].moveTo(this.trackActors[i].x + this.trackActors[i].parent.x + GameCanvas.seatOffsets[i * 2], this.trackActors[i].y + this.trackActors[i].parent.y + GameCanvas.seatOffsets[i * 2 + 1]);
                              }

                              // When its animation ends the rival leaves the way it faces: from
                              // frame 3 it goes left in state 2, otherwise right. Its track actor
                              // turns active and the player sinks 2 pixels.
                              if (finished) {
                                    if (this.rivalActors[i].frame == 3) {
                                          this.rivalActors[i].setState(2);
                                          this.rivalActors[i].velX = -1;
                                    } else {
                                          this.rivalActors[i].setState(0);
                                          this.rivalActors[i].velX = 1;
                                    }

                                    this.rivalActors[i].mode = 3;
                                    this.trackActors[i].active = true;
                                    this.playerActor.y += 2;
                              }
                              break;
                        case 3:
                              this.rivalActors[i].stepMotion();
                              break;
                        default:
                              break;
                        }

                        this.trackActors[i].advanceFrame();
                  }

                  return;
            // Level 1 in play: each miss state plays its steps until the second-to-last frame,
            // then jumps to the last state and sets falling. After that only completed cycles are
            // counted, which the win and lose sequences wait on.
            case 1:
                  if (stageIndex > 0) {
                        if (!this.playerActor.falling) {
                              if (!this.playerActor.canAdvance()) {
                                    this.playerActor.advanceFrame();
                                    return;
                              }

                              if (this.playerActor.frame == this.playerActor.frameCount - 2) {
                                    this.playerActor.setState(this.playerActor.frameCount - 1);
                                    this.playerActor.falling = true;
                                    return;
                              }
                              break;
                        }

                        if (this.playerActor.advanceFrame()) {
                              ++this.cycleCount;
                        }

                        return;
                  }

                  // Before any miss, completed cycles count only during the end sequences.
                  if (this.screenState != 1 && this.screenState != 4) {
                        break;
                  }

                  if (this.playerActor.advanceFrame()) {
                        ++this.cycleCount;
                  }

                  return;
            // In play a finished player animation returns to state 3; during the end sequences it
            // counts toward the three cycles that end them.
            case 2:
                  if (this.playerActor.advanceFrame()) {
                        if (this.screenState != 1 && this.screenState != 4) {
                              this.playerActor.setState(3);
                        } else {
                              ++this.cycleCount;
                        }
                  }

                  for(int i = 0; i < this.rivalActors.length; ++i) {
                        if (this.rivalActors[i].mode != 0) {
                              switch(this.rivalActors[i].mode) {
                              case 1:
                                    // For a falling piece speedFactor holds its landing height
                                    // (144 to 147 set in triggerAction); it drops one pixel a
                                    // frame, animating, until it gets there.
                                    if (this.rivalActors[i].y < this.rivalActors[i].speedFactor) {
                                          ++this.rivalActors[i].y;
                                          this.rivalActors[i].advanceFrame();
                                    }
                                    break;
                              case 2:
                                    // A shot in the win sequence frees its slot when its animation
                                    // ends, allows the next shot and uses up one of shotsLeft.
                                    if (this.rivalActors[i].advanceFrame()) {
                                          this.canShoot = true;
                                          this.rivalActors[i].mode = 0;
                                          --this.shotsLeft;
                                    }
                                    break;
                              default:
                                    break;
                              }
                        }
                  }

                  return;
            // A finished animation moves level 3 into its end pose, state 6 when lost or 4 when
            // won, and each finished cycle then counts toward ending the sequence.
            case 3:
                  if (this.playerActor.advanceFrame()) {
                        if (this.screenState == 1) {
                              this.playerActor.setState(6);
                        } else if (this.screenState == 4) {
                              this.playerActor.setState(4);
                        }

                        if (this.screenState != 1 && this.screenState != 4) {
                              break;
                        }

                        ++this.cycleCount;
                        return;
                  }
                  break;
            case 4:
                  // Frame 0 eases the player back to x 88 one pixel a frame; frame 3, the speed
                  // pose, pushes it right up to 88 + GameCanvas.rideRange.
                  if (this.playerActor.frame == 0 && this.playerActor.x > 88) {
                        --this.playerActor.x;
                  }

                  if (this.playerActor.frame == 3 && this.playerActor.x < 88 + GameCanvas.rideRange) {
                        ++this.playerActor.x;
                  }

                  // holdTicks counts how many cycles of speed state 3 remain; triggerAction(0)
                  // sets it to 3 and the player returns to state 0 when it reaches 0 during play.
                  if (this.playerActor.advanceFrame()) {
                        if (this.playerActor.holdTicks > 0) {
                              --this.playerActor.holdTicks;
                        }

                        if (this.playerActor.frame == 1) {
                              this.playerActor.setState(0);
                        }

                        if (this.screenState != 4 && this.playerActor.frame == 3 && this.playerActor.holdTicks == 0) {
                              this.playerActor.setState(0);
                        }
                  }

                  // Simple bounce: gravity adds 1 to velY each frame, and on reaching the ground
                  // at 175 the speed reverses at half size. Landing at 8 rebounds at -4, while
                  // landing at 3 rebounds at -1, which is not below -1, so the bounce ends.
                  if (this.playerActor.falling) {
                        this.playerActor.y += this.playerActor.velY;
                        ++this.playerActor.velY;
                        if (this.playerActor.y >= 175) {
                              // phase records landings after a jump: the first landing turns 2
                              // into 1, and the second landing, at phase 1, throws a rider through
                              // throwRider.
                              if (this.playerActor.phase == 1) {
                                    this.playerActor.phase = 0;
                                    this.throwRider();
                              }

                              this.playerActor.y = 175;
                              this.playerActor.velY = -(this.playerActor.velY >> 1);
                              if (this.playerActor.phase == 2) {
                                    this.playerActor.phase = 1;
                              }

                              if (this.playerActor.velY != 0 && this.playerActor.velY < -1) {
                                    break;
                              }

                              this.playerActor.falling = false;
                              return;
                        }
                  }
                  break;
            // In level 5 speedFactor counts finished cycles of frames 1, 2 and 4. In play it
            // returns to state 0 at 4 and wraps past 4; during the end sequences it keeps growing,
            // and the win ends above 4 and the loss at 8.
            case 5:
                  if (this.screenState != 1) {
                        this.trackActors[0].advanceFrame();
                  }

                  if (this.playerActor.advanceFrame()) {
                        if (this.playerActor.frame == 1 || this.playerActor.frame == 2 || this.playerActor.frame == 4) {
                              ++this.playerActor.speedFactor;
                              if (this.screenState != 4 && this.screenState != 1) {
                                    if (this.playerActor.speedFactor > 4) {
                                          this.playerActor.speedFactor = 0;
                                    }

                                    if (this.playerActor.speedFactor == 4) {
                                          this.playerActor.setState(0);
                                    }
                              }
                        }

                        // Frame 3 always chains into state 4.
                        if (this.playerActor.frame == 3) {
                              this.playerActor.setState(4);
                              return;
                        }
                  }
                  break;
            // In level 6 every actor animates each frame; after a guess animation the player
            // returns to idle state 0 in play and holds the win pose, state 3, when won.
            case 6:
                  this.trackActors[0].advanceFrame();

                  for(int i = 0; i < this.rivalActors.length; ++i) {
                        this.rivalActors[i].advanceFrame();
                  }

                  if (this.playerActor.advanceFrame()) {
                        if (this.screenState != 4 && this.screenState != 1) {
                              this.playerActor.setState(0);
                        }

                        if (this.screenState == 4) {
                              this.playerActor.setState(3);
                        }
                  }

                  this.updateRows();
                  break;
            default:
                  break;
            }

      }

      /**
       * Throws the first rider still seated (mode 1) from the bike's anchor point and stops there,
       * so each call releases at most one. During construction initialized is false, so a rider
       * replayed for a tier miss gets no upward speed.
       */
      private void throwRider() {
            for(int i = 0; i < this.trackActors.length; ++i) {
                  if (this.trackActors[i].mode == 1) {
                        this.trackActors[i].mode = 2;
                        // Riders are offset by GameCanvas.launchOffsets and stacked 5 pixels
                        // apart, the same layout drawScreen uses while they sit on the bike, so
                        // the throw starts where the rider was drawn.
                        int[] point = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.anchorPart);
                        this.trackActors[i].x = point[0] - 4 + GameCanvas.launchOffsets[i];
                        this.trackActors[i].y = point[1] - 28 + i * 5;
                        this.trackActors[i].velX = GameEngine.scale(-4);
                        if (this.initialized) {
                              this.trackActors[i].velY = GameEngine.scale(-8);
                              return;
                        }

                        this.trackActors[i].velY = 0;
                        return;
                  }
            }

      }

      /**
       * Loads the sun, cloud and wheel images shared by level 0 and the minigames, and places them
       * for moveBackground: the wheel starts 184 pixels right in fixed point, the other layers as
       * two side-by-side copies.
       */
      private void initSprites() {
            this.sunSprite = new SpriteSheet(GameEngine.loadResource(65584));
            this.cloudSprite = new SpriteSheet(GameEngine.loadResource(65604));
            this.wheelSprites = (new SpriteSheet(GameEngine.loadResource(65595))).splitColumns(3);
            this.scrollX = toFixed(184);
            // The wheel height is read with scrollSlot's current value before it is set to 1 on a
            // later line.
            this.scrollY = 208 - (this.sunSprite.height + this.wheelSprites[this.scrollSlot].height) - GameEngine.randomInt(52);
            this.scrollSpeed = -32;
            this.scrollSlot = 1;
            this.backWidth[0] = this.sunSprite.width;
            this.backWidth[1] = this.sunSprite.width;
            this.backWidth[2] = this.cloudSprite.width;
            this.backWidth[3] = this.cloudSprite.width;
            this.backX[0] = 0;
            // The sun layer sits scale(34) above the bottom; the cloud layer sits on the
            // bottom edge.
            this.backY[0] = 208 - (this.sunSprite.height + GameEngine.scale(34));
            this.backX[2] = 0;
            this.backY[2] = 208 - this.cloudSprite.height;
            this.backX[1] = this.backWidth[0];
            this.backX[3] = this.backWidth[2];
            this.backY[1] = this.backY[0];
            this.backY[3] = this.backY[2];
      }

      /**
       * Sets every reveal flag to 1 so the whole answer shows; used when a round is won by key
       * sequence or lost.
       */
      private static void revealAll() {
            for(int row = 0; row < revealFlags.length; ++row) {
                  for(int col = 0; col < revealFlags[row].length; ++col) {
                        revealFlags[row][col] = 1;
                  }
            }

      }

      /**
       * Scrolls the level 0 and minigame backgrounds. The wheel moves in fixed point at -32, an
       * eighth of a pixel a frame, and the sun and cloud copies move 1 and 2 pixels a frame.
       */
      private void moveBackground() {
            this.scrollX += this.scrollSpeed;
            // Once the wheel has fully left on the left it comes back beyond the right edge, 176 +
            // its width + up to 88 more pixels, at a new height and with a new random image.
            if (fromFixed(this.scrollX) < -this.wheelSprites[this.scrollSlot].width) {
                  this.scrollX += toFixed(176 + this.wheelSprites[this.scrollSlot].width) + toFixed(GameEngine.randomInt(88));
                  this.scrollY = 208 - (this.sunSprite.height + this.wheelSprites[this.scrollSlot].height) - GameEngine.randomInt(52);
                  this.scrollSlot = GameEngine.randomInt(3);
            }

            for(int i = 0; i < this.backX.length; ++i) {
                  if (i < 2) {
                        --this.backX[i];
                  } else {
                        this.backX[i] -= 2;
                  }

                  // A copy that has fully left on the left jumps forward two widths, behind its
                  // twin. With width 100, x -101 becomes 99.
                  if (this.backX[i] < -this.backWidth[i]) {
                        this.backX[i] += this.backWidth[i] + this.backWidth[i];
                  }
            }

      }

      /**
       * Draws one of three layers so callers can put actors between them: 0 the wheel, 1 the sun
       * pair, 2 the cloud pair; each is skipped if its image is not loaded.
       */
      private void drawBackground(Graphics g, int layer) {
            switch(layer) {
            case 0:
                  int x = fromFixed(this.scrollX);
                  // The wheel is skipped while its x is still 176 or more, that is, off the right
                  // edge.
                  if (this.wheelSprites != null && x < 176) {
                        this.wheelSprites[this.scrollSlot].draw(g, x, this.scrollY);
                  }
                  break;
            case 1:
                  if (this.sunSprite != null) {
                        this.sunSprite.draw(g, this.backX[0], this.backY[0]);
                        this.sunSprite.draw(g, this.backX[1], this.backY[1]);
                  }
                  break;
            case 2:
                  if (this.cloudSprite != null) {
                        this.cloudSprite.draw(g, this.backX[2], this.backY[2]);
                        this.cloudSprite.draw(g, this.backX[3], this.backY[3]);
                  }
                  break;
            default:
                  break;
            }

      }

      /**
       * Reads keys for a guess (mode 0) or a minigame letter (mode 1). Number keys pick letters by
       * repeated presses within a group, and select keys submit the current letter.
       */
      private void handleInput(int mode) {
            // While starHeld is true nothing is read at all.
            if (GameEngine.starHeld) {
                  return;
            }

            // secret key sequences: one shows the answer, one solves the puzzle
            if (this.screenState == 0 && GameEngine.lastKey != 0) {
                  // Both sequences are checked on the same key, so a key can advance both. A key
                  // that advances either one is consumed and does not also move the letter cursor.
                  boolean matched = false;
                  if (GameEngine.lastKey == this.codeB[this.codeIndexB]) {
                        matched = true;
                        if (this.codeIndexB < this.codeB.length - 1) {
                              ++this.codeIndexB;
                        } else {
                              this.codeIndexB = 0;
                              cheatUnlocked = true;
                        }
                  } else {
                        this.codeIndexB = 0;
                  }

                  if (GameEngine.lastKey == this.codeA[this.codeIndexA]) {
                        matched = true;
                        if (this.codeIndexA < this.codeA.length - 1) {
                              ++this.codeIndexA;
                        } else {
                              // The instant win runs the same steps as guessing the final letter,
                              // and also reveals every letter; it clears levelLocked only at
                              // playerSkill 20 or more.
                              if (playerSkill >= 20) {
                                    levelLocked = false;
                              }

                              this.screenState = 4;
                              this.levelStep = 0;
                              this.cycleCount = 0;
                              this.showHint(GameEngine.texts[247]);
                              this.triggerAction(2);
                              revealAll();
                              this.codeIndexA = 0;
                              if (this.levelIndex == 5) {
                                    this.playerActor.speedFactor = 0;
                              }

                              GameCanvas.runCommand(3, 4);
                        }
                  } else {
                        this.codeIndexA = 0;
                  }

                  if (matched) {
                        GameEngine.lastKey = 0;
                        return;
                  }
            }

            // A number key selects its group. Pressing the current group again moves to the next
            // letter and wraps at the group's end; another group starts at its first letter. With
            // a group "ABC" active on B, two more presses give C and then A.
            if (GameEngine.lastKey != 0) {
                  int group = GameEngine.numberKeys.length;

                  // The loop scans groups from the last one down and stops at the first group
                  // whose key code matches.
                  while(group-- != 0) {
                        if (GameEngine.lastKey == GameEngine.numberKeys[group]) {
                              this.feedbackTicks = 0;
                              this.messageTicks = 0;
                              if (this.cursorRow == group) {
                                    if (++this.cursorCol >= GameEngine.texts[108 + group].length()) {
                                          this.cursorCol = 0;
                                    }
                              } else {
                                    this.cursorCol = 0;
                                    this.cursorRow = group;
                              }

                              this.cursorRow = group;
                              this.currentLetter = GameEngine.texts[108 + group].toCharArray()[this.cursorCol];
                              break;
                        }
                  }

                  GameEngine.lastKey = 0;
            }

            // Any of the three select keys submits the letter under the cursor.
            if (GameEngine.consumeKey(16) || GameEngine.consumeKey(64) || GameEngine.consumeKey(32)) {
                  // In a minigame the used mark is cleared first, so the same letter can be sent
                  // again and again; in guessing a used letter is ignored.
                  if (mode != 0) {
                        letterFlags[this.cursorRow][this.cursorCol] = 0;
                  }

                  if (letterFlags[this.cursorRow][this.cursorCol] == 1) {
                        return;
                  }

                  letterFlags[this.cursorRow][this.cursorCol] = 1;
                  if (mode == 0) {
                        this.guessLetter();
                        return;
                  }

                  if (mode == 1) {
                        switch(this.gameKind) {
                        case 0:
                              // Every falling item carrying the selected letter is caught at once:
                              // a burst and a drop effect at the item, the item removed, and 10
                              // coins each.
                              for(int i = 0; i < this.fallingItems.length; i += 4) {
                                    if (this.fallingItems[i + 0] == 1 && this.fallingItems[i + 3] == this.currentLetter) {
                                          this.spawnParticle((short)(this.fallingItems[i + 1] + 0 - (this.hitSprites[0].width >> 1)), (short)(this.fallingItems[i + 2] + 8 - (this.hitSprites[0].height >> 1)), (short)0, (short)-1, (short)-1);
                                          this.spawnDrop(this.fallingItems[i + 1] + 0 - (this.missSprites[0].width >> 1), this.fallingItems[i + 2] + 8 - (this.missSprites[0].height >> 1));
                                          this.fallingItems[i + 0] = 0;
                                          this.coins += 10;
                                    }
                              }
                              return;
                        case 1:
                              return;
                        case 2:
                              // Letters must be entered in order. A correct one fills its place
                              // and moves on, skipping one space, and stops at the last position;
                              // a wrong one plays the miss outline.
                              if (this.currentLetter == this.answerWord[this.answerPos]) {
                                    this.guessedWord[this.answerPos] = this.currentLetter;
                                    if (this.answerPos < this.answerWord.length - 1) {
                                          ++this.answerPos;
                                          if (this.answerPos < this.answerWord.length - 1 && this.answerWord[this.answerPos] == ' ') {
                                                ++this.answerPos;
                                          }
                                    }

                                    this.startFeedback(0);
                                    return;
                              }

                              this.startFeedback(1);
                              break;
                        default:
                              break;
                        }
                  }
            }

      }

      /**
       * Starts one burst per place where letter occurs, each later than the one before. The letter
       * shows only when its burst ends and updateParticles sets the reveal flag. A letter that
       * does not occur starts nothing.
       */
      private void revealLetter(char letter) {
            int delay = 1;
            int y = 173;
            // Rows sit 24 pixels apart; a two-line answer starts 24 higher so both lines fit above
            // the same bottom.
            if (answerRows.length > 1) {
                  y -= 24;
            }

            for(int row = 0; row < answerRows.length; ++row) {
                  // Each row is centred at 10 pixels a letter; 6 letters start at 88 - 30 = 58.
                  int x = 88 - (answerRows[row].length * 10 >> 1);

                  for(int col = 0; col < answerRows[row].length; ++col) {
                        if (answerRows[row][col] == letter) {
                              this.spawnParticle((short)(x + col * 10 + (TextRenderer.textWidth(0, letter) >> 1) - (this.hitSprites[0].width >> 1)), (short)y, (short)delay, (short)row, (short)col);
                              // The delay grows by one more than the burst's frame count, so each
                              // burst begins just after the previous one ends.
                              delay += this.hitSprites.length + 1;
                        }
                  }

                  y += 24;
            }

      }

      /**
       * Reveals one letter as a reward: the first unfound letter not in "AEIOU". If every unfound
       * letter is a vowel the loop ends on the last one, and that one is revealed. The letter is
       * also marked used in every key group that has it.
       */
      private void revealBonusLetter() {
            String vowels = "AEIOU";
            char letter = '\0';

            for(int i = 0; i < unguessedLetters.length; ++i) {
                  letter = unguessedLetters[i];
                  if (vowels.indexOf(letter) == -1) {
                        break;
                  }
            }

            this.revealLetter(letter);
            unguessedLetters = removeChar(unguessedLetters, letter);

            for(int i = 0; i < letterFlags.length; ++i) {
                  int index = GameEngine.texts[108 + i].indexOf(letter);
                  if (index != -1) {
                        letterFlags[i][index] = 1;
                  }
            }

      }

      /**
       * Plays the guess of currentLetter. revealLetter runs first and does nothing for a letter
       * not in the answer.
       */
      private void guessLetter() {
            GameEngine.clearKeys();
            this.revealLetter(this.currentLetter);
            boolean found = false;

            for(int i = 0; i < unguessedLetters.length; ++i) {
                  if (unguessedLetters[i] == this.currentLetter) {
                        found = true;
                        break;
                  }
            }

            if (found) {
                  this.triggerAction(0);
                  this.startFeedback(0);
                  unguessedLetters = removeChar(unguessedLetters, this.currentLetter);
                  // Since removeChar keeps a one-entry array, the round is won when the letter
                  // just guessed is the only one left. With unfound {X, Y}, guessing X leaves {Y},
                  // which does not win; guessing Y next leaves {Y}, which does.
                  if (unguessedLetters.length == 1 && this.currentLetter == unguessedLetters[0]) {
                        // Only modes 0 and 3 clear levelLocked on a normal win.
                        if (playMode == 0 || playMode == 3) {
                              levelLocked = false;
                        }

                        this.screenState = 4;
                        this.levelStep = 0;
                        this.cycleCount = 0;
                        this.showHint(GameEngine.texts[247]);
                        this.triggerAction(2);
                        // Level 2 replays one shot for each miss made, so the miss count is kept
                        // for the win sequence.
                        this.shotsLeft = guessCount;
                        if (this.levelIndex == 5) {
                              this.playerActor.speedFactor = 0;
                        }

                        GameCanvas.runCommand(3, 4);
                        return;
                  }
            } else {
                  this.startFeedback(1);
                  // A first miss is simply stored; later misses are inserted in order.
                  if (wrongLetters.length() > 0) {
                        // keep the wrong letters sorted
                        char[] letters = wrongLetters.toCharArray();
                        // New letter goes before the first stored letter greater than it, or at
                        // the end. With "DK" stored, 'F' gives "DFK".
                        String sorted = "";
                        boolean inserted = false;

                        for(int i = 0; i < wrongLetters.length(); ++i) {
                              if (this.currentLetter < letters[i] && !inserted) {
                                    sorted = sorted + this.currentLetter;
                                    sorted = sorted + letters[i];
                                    inserted = true;
                              } else {
                                    sorted = sorted + letters[i];
                              }
                        }

                        if (!inserted) {
                              sorted = sorted + this.currentLetter;
                        }

                        wrongLetters = sorted;
                  } else {
                        wrongLetters = wrongLetters + "" + this.currentLetter;
                  }

                  // The missed letter leaves the not-in-answer set too.
                  unguessedSet = removeChar(unguessedSet, this.currentLetter);
                  // A wrong guess counts only while fewer than maxGuesses have been made; pending
                  // rewards may also forgive it.
                  if (guessCount < this.maxGuesses) {
                        // Reward 1 forgives exactly one miss and is used up; reward 2 forgives
                        // every miss until updateGame ends it when hurryTimer runs out.
                        if (pendingAction == 1) {
                              pendingAction = -1;
                              this.showMessage(GameEngine.texts[81]);
                              return;
                        }

                        if (pendingAction == 2) {
                              this.showMessage(GameEngine.texts[81]);
                              return;
                        }

                        // stageIndex moves with guessCount so the scene shows one more stage of
                        // damage.
                        ++guessCount;
                        ++stageIndex;
                        // Timed mode 2 also reports the critical state once 10 seconds or fewer
                        // remain at a miss.
                        if (playMode == 2) {
                              if (guessCount == 7 || secondsLeft <= 10) {
                                    GameCanvas.runCommand(3, 6);
                              }
                        } else if (guessCount == 7) {
                              GameCanvas.runCommand(3, 6);
                        }

                        if (guessCount > 0) {
                              this.triggerAction(1);
                        }

                        // The last three misses each show a warning: 3 left shows texts[244], 2
                        // left texts[245], 1 left texts[246]. With guessCount 8, left is 2 and
                        // text 245 shows.
                        if (this.maxGuesses - guessCount <= 3) {
                              int left = this.maxGuesses - guessCount;
                              this.showMessage(GameEngine.texts[244 + (3 - left)]);
                        }
                  }

                  // Reaching maxGuesses, 10, ends the round as lost.
                  if (guessCount >= this.maxGuesses) {
                        this.loseLevel();
                  }
            }

      }

      /**
       * Restarts the marquee at the first character with a fresh frame count.
       */
      private void showHint(String text) {
            this.hintCaret = 0;
            this.hintTicks = 0;
            this.hintText = text;
      }

      /**
       * Draws hintText centred, 9 pixels per character, with the caret character raised 2 pixels
       * in the other font. The caret moves every second frame and wraps to the start; "WIN" is 27
       * wide and starts at x 75.
       */
      private void drawHint(Graphics g) {
            setClipFull(g);
            g.setColor(16711680);
            int x = 88 - (9 * this.hintText.length() >> 1);
            int y = 104 - (TextRenderer.lineHeights[0] >> 1);
            char[] chars = this.hintText.toCharArray();

            for(int i = 0; i < chars.length; ++i) {
                  int font;
                  int offset;
                  if (i == this.hintCaret) {
                        font = 0;
                        offset = -2;
                  } else {
                        font = 1;
                        offset = 0;
                  }

                  TextRenderer.drawText(font, g, "" + chars[i], x, y + offset, 17);
                  x += 9;
            }

            // The pre-increment with > 1 advances the caret every second call.
            if (++this.hintTicks > 1) {
                  this.hintTicks = 0;
                  ++this.hintCaret;
                  // Past the last character the caret goes back to the start; in the lost state it
                  // also lands on 0.
                  if (this.hintCaret > chars.length) {
                        if (this.screenState != 1) {
                              this.hintCaret = 0;
                              return;
                        }

                        this.hintCaret = chars.length;
                        this.hintCaret = 0;
                  }
            }

      }

      /**
       * Ends the round as lost: results are shown on the owner, the whole answer is revealed, the
       * lose animation starts and state 1 runs its sequence. Any pending reward is dropped.
       */
      private void loseLevel() {
            // Losing always clears levelLocked, in every mode.
            levelLocked = false;
            this.owner.endGame();
            revealAll();
            this.triggerAction(3);
            this.showHint(GameEngine.texts[241]);
            this.screenState = 1;
            this.cycleCount = 0;
            this.messageTicks = 0;
            pendingAction = -1;
            if (this.levelIndex == 5) {
                  this.playerActor.speedFactor = 0;
            }

            GameCanvas.runCommand(3, 5);
      }

      /**
       * Claims the first free slot of the 25-slot pool; when all are busy the burst is silently
       * skipped. delay is in frames; row and col name the letter to reveal, or -1 for none.
       */
      private void spawnParticle(short x, short y, short delay, short row, short col) {
            // State 0 marks a free slot.
            for(int i = 0; i < this.particleState.length; ++i) {
                  if (this.particleState[i] == 0) {
                        this.particleState[i] = 1;
                        this.particleX[i] = x;
                        this.particleY[i] = y;
                        this.particleFrame[i] = 0;
                        this.particleTtl[i] = delay;
                        this.particleTick[i] = 0;
                        this.particleRow[i] = row;
                        this.particleCol[i] = col;
                        return;
                  }
            }

      }

      /**
       * State 1 waits out its delay frames; state 2 moves to the next frame every second call and
       * frees the slot after frame 3, revealing its letter if it has one. A delay of 1 starts the
       * animation on the next call.
       */
      private void updateParticles() {
            for(int i = 0; i < this.particleState.length; ++i) {
                  if (this.particleState[i] == 2) {
                        if (++this.particleTick[i] > 1) {
                              this.particleTick[i] = 0;
                              ++this.particleFrame[i];
                              // Four frames (0 to 3) match the hitSprites split into four.
                              if (this.particleFrame[i] > 3) {
                                    this.particleState[i] = 0;
                                    if (this.particleRow[i] != -1) {
                                          revealFlags[this.particleRow[i]][this.particleCol[i]] = 1;
                                    }
                              }
                        }
                  } else if (this.particleState[i] == 1 && --this.particleTtl[i] <= 0) {
                        this.particleState[i] = 2;
                  }
            }

      }

      /**
       * Only animating particles are drawn, so a waiting one stays invisible.
       */
      private void drawParticles(Graphics g) {
            for(int i = 0; i < this.particleState.length; ++i) {
                  if (this.particleState[i] == 2) {
                        this.hitSprites[this.particleFrame[i]].draw(g, this.particleX[i], this.particleY[i]);
                  }
            }

      }

      /**
       * The panel is as wide as the text plus the two caps, and the text starts after the left
       * cap, at half a cap height.
       */
      private void drawLabel(Graphics g, int x, int y, String text) {
            this.drawPanel(g, x, y, TextRenderer.textWidth(0, text) + (this.keySprites[0].width << 1));
            int textLeft = x + this.keySprites[0].width;
            int textMiddle = y + (this.keySprites[0].height >> 1);
            TextRenderer.drawText(0, g, "" + text, textLeft, textMiddle, 6);
      }

      /**
       * Draws the current level's scene. Some scroll and motion state (levels 4, 5 and 6) is
       * updated here during drawing, so those parts move once per drawn frame rather than per
       * update.
       */
      private void drawScreen(Graphics g) {
            switch(this.levelIndex) {
            case 0:
                  // Level 0 layers from back to front: sky fill, wheel, sun pair, player, track
                  // actors with active rivals, and the cloud pair on top.
                  GameEngine.fillBackground(g, 5027575);
                  this.drawBackground(g, 0);
                  this.drawBackground(g, 1);
                  this.playerActor.draw(g);

                  for(int i = 0; i < 10; ++i) {
                        this.trackActors[i].draw(g);
                        if (this.rivalActors[i].mode != 0) {
                              this.rivalActors[i].draw(g);
                        }
                  }

                  this.drawBackground(g, 2);
                  return;
            case 1:
                  if (overlayImage != null && specialLevel == 19) {
                        overlayImage.draw(g, 0, 0);
                  } else {
                        GameEngine.fillBackground(g, 2965298);
                        // Without the photo background, three images are drawn at fixed
                        // places.
                        this.titleImages[0].draw(g, 0, GameEngine.scale(35));
                        this.titleImages[1].draw(g, 176 - this.titleImages[1].width, 64);
                        this.titleImages[2].draw(g, GameEngine.scale(112), GameEngine.scale(152));
                  }

                  // The player appears only after the first miss, in the state matching the miss
                  // count; in the lost state the lose animation is kept.
                  if (stageIndex > 0) {
                        if (this.screenState != 1) {
                              this.playerActor.setState(stageIndex - 1);
                        }

                        this.playerActor.draw(g);
                  }

                  // On the special level the photo head part is drawn again at anchor 27 so it
                  // stays on top of the body.
                  if (specialLevel == 19 && this.screenState != 1) {
                        int[] point = this.playerActor.anchorPoint(27, this.headPart);
                        this.playerActor.drawPart(g, point[0], point[1], this.headPart);
                        return;
                  }
                  break;
            case 2:
                  if (this.backdrop != null) {
                        this.backdrop.draw(g, 0, 0);
                  }

                  // Shots (mode 2) are drawn behind the player; falling pieces (other non-zero
                  // modes) are drawn in front.
                  for(int i = 0; i < this.rivalActors.length; ++i) {
                        if (this.rivalActors[i].mode == 2) {
                              this.rivalActors[i].draw(g);
                        }
                  }

                  this.playerActor.draw(g);
                  // The ten parts hang at a fixed offset of 24, 126 from the player anchor, each
                  // placed by GameCanvas.facePartOffsets for its slot and drawn only while still
                  // present.
                  int[] point = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.headPart);
                  point[0] += 24;
                  point[1] += 126;

                  for(int i = 0; i < this.partShown.length; ++i) {
                        if (this.partShown[i] == 1) {
                              int slot = this.partOrder[i];
                              this.trackActors[0].drawPart(g, point[0] + GameCanvas.facePartOffsets[slot << 1], point[1] + GameCanvas.facePartOffsets[(slot << 1) + 1], slot);
                        }
                  }

                  for(int i = 0; i < this.rivalActors.length; ++i) {
                        if (this.rivalActors[i].mode != 0 && this.rivalActors[i].mode != 2) {
                              this.rivalActors[i].draw(g);
                        }
                  }

                  this.drawDrops(g);
                  return;
            case 3:
                  if (this.backdrop != null) {
                        this.backdrop.draw(g, 0, 0);
                  }

                  this.playerActor.draw(g);
                  int[] barPoint = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.anchorPart);
                  // The bar frame follows the miss count: frame guessCount - 1 after a miss, frame
                  // 0 before any.
                  if (guessCount > 0) {
                        this.trackActors[0].drawFrame(g, 88, barPoint[1] + 58, guessCount - 1);
                        return;
                  }

                  this.trackActors[0].drawFrame(g, 88, barPoint[1] + 58, 0);
                  return;
            case 4:
                  // Level 4 road scene: gradient sky down to 154, flat ground below, and a dash
                  // that moves at sixteen times the player's speedFactor.
                  fillSky(g, 154, 2572382, 3300727, 0);
                  setClipFull(g);
                  g.setColor(7232075);
                  g.fillRect(0, 154, 176, 54);
                  g.setColor(16247002);
                  g.fillRect(this.stripX, 162, 44, 3);
                  this.stripX -= this.playerActor.speedFactor << 4;
                  if (this.stripX < -88) {
                        this.stripX = 176;
                  }

                  // Far copies move by speedFactor and near copies by twice that, wrapping by two
                  // widths like moveBackground.
                  for(int i = 0; i < this.backX.length; ++i) {
                        if (i < 2) {
                              this.backX[i] -= this.playerActor.speedFactor;
                        } else {
                              this.backX[i] -= this.playerActor.speedFactor << 1;
                        }

                        if (this.backX[i] < -this.backWidth[i]) {
                              this.backX[i] += this.backWidth[i] + this.backWidth[i];
                        }
                  }

                  this.titleImages[0].draw(g, this.backX[0], 154 - this.titleImages[0].height);
                  this.titleImages[0].draw(g, this.backX[1], 154 - this.titleImages[0].height);
                  this.titleImages[1].draw(g, this.backX[2], 154 - this.titleImages[1].height);
                  this.titleImages[1].draw(g, this.backX[3], 154 - this.titleImages[1].height);
                  this.playerActor.draw(g);
                  // Seated riders are drawn at the bike anchor, each shifted by launchOffsets and
                  // 5 pixels lower than the one before.
                  int[] bikePoint = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.anchorPart);

                  for(int i = 0; i < this.trackActors.length; ++i) {
                        if (this.trackActors[i].mode > 0) {
                              if (this.trackActors[i].mode == 1) {
                                    this.trackActors[i].drawFrame(g, bikePoint[0] - 4 + GameCanvas.launchOffsets[i], bikePoint[1] - 28 + i * 5, 0);
                              }

                              if (this.trackActors[i].mode == 2) {
                                    // Thrown riders gain 1 of falling speed a frame up to 5, show
                                    // frames 0 to 2 as speedFactor counts up, and are retired once
                                    // they pass x -176.
                                    if (this.trackActors[i].velY < 5) {
                                          ++this.trackActors[i].velY;
                                    }

                                    this.trackActors[i].stepMotion();
                                    this.trackActors[i].drawFrame(g, this.trackActors[i].x, this.trackActors[i].y, this.trackActors[i].speedFactor);
                                    if (++this.trackActors[i].speedFactor > 2) {
                                          this.trackActors[i].speedFactor = 2;
                                    }

                                    if (this.trackActors[i].x < -176) {
                                          this.trackActors[i].mode = 0;
                                    }
                              }
                        }
                  }

                  // Every 1 to 3 frames one idle rival is released 50 pixels left of and 40 above
                  // the player; only the first idle slot is used.
                  if (--this.spawnDelay < 0) {
                        this.spawnDelay = 1 + GameEngine.randomInt(3);

                        for(int i = 0; i < this.rivalActors.length; ++i) {
                              if (this.rivalActors[i].mode == 0) {
                                    this.rivalActors[i].mode = 1;
                                    this.rivalActors[i].reset();
                                    this.rivalActors[i].setPosition(this.playerActor.x - 50, this.playerActor.y - 40);
                                    this.rivalActors[i].holdTicks = 1 + GameEngine.randomInt(3);
                                    this.rivalActors[i].speedFactor = 0;
                                    break;
                              }
                        }
                  }

                  // Active rivals slide left 4 pixels a frame and advance one animation frame
                  // every holdTicks + 1 frames; when their animation ends they go idle again.
                  for(int i = 0; i < this.rivalActors.length; ++i) {
                        if (this.rivalActors[i].mode != 0) {
                              this.rivalActors[i].draw(g);
                              this.rivalActors[i].x -= 4;
                              if (++this.rivalActors[i].speedFactor > this.rivalActors[i].holdTicks) {
                                    this.rivalActors[i].speedFactor = 0;
                                    if (this.rivalActors[i].advanceFrame()) {
                                          this.rivalActors[i].mode = 0;
                                    }
                              }
                        }
                  }

                  return;
            case 5:
                  // Vertical shake for the whole scene, removed once the round is lost.
                  int shake = -1 + GameEngine.randomInt(2);
                  if (this.screenState == 1) {
                        shake = 0;
                  }

                  if (this.backdrop != null) {
                        this.backdrop.draw(g, 0, shake);
                  }

                  setClipFull(g);
                  g.setColor(5987163);
                  g.fillRect(0, this.backdrop.height + shake, 176, 208 - this.backdrop.height);
                  // The track actor is drawn one frame at the shaken height, then its real y is
                  // restored so the shake does not build up.
                  int oldY = this.trackActors[0].y;
                  this.trackActors[0].y = this.trackActors[0].y + shake;
                  this.trackActors[0].draw(g);
                  this.trackActors[0].y = oldY;
                  this.playerActor.draw(g);
                  int[] carPoint = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.anchorPart);

                  // Actors are drawn in spawnOrder. Seated ones (mode 1) sit at the car anchor,
                  // offset 22, 65. Thrown ones (mode 2) fall with gravity 2 capped at 10, bounce
                  // off a floor halfway between the backdrop's bottom and the screen's bottom, and
                  // retire beyond 264 pixels either side.
                  for(int i = 0; i < this.rivalActors.length; ++i) {
                        int mode = this.rivalActors[spawnOrder[i]].mode;
                        Actor actor = this.rivalActors[spawnOrder[i]];
                        if (mode == 1) {
                              actor.drawFrame(g, carPoint[0] + 22, carPoint[1] + 65, spawnOrder[i]);
                        } else if (mode == 2) {
                              actor.drawFrame(g, actor.x, actor.y, spawnOrder[i]);
                              actor.velY += 2;
                              if (actor.velY > 10) {
                                    actor.velY = 10;
                              }

                              actor.x += actor.velX;
                              actor.y += actor.velY;
                              // With a backdrop 120 high the floor is 120 + 44 = 164.
                              if (actor.y > this.backdrop.height + (208 - this.backdrop.height >> 1)) {
                                    actor.y = this.backdrop.height + (208 - this.backdrop.height >> 1);
                                    actor.velY = -actor.velY;
                              }

                              if (actor.x > 264 || actor.x < -264) {
                                    actor.mode = 0;
                              }
                        }
                  }

                  return;
            case 6:
                  // Level 6: the two far layers scroll in fixed point, 32 and 24 per frame (an
                  // eighth and three-thirty-seconds of a pixel), and wrap after leaving 176 pixels
                  // to the left.
                  fillSky(g, 208, 2000624, 10866681, 0);
                  int farX = fromFixed(this.backX[0]);
                  int nearX = fromFixed(this.backX[1]);
                  this.titleImages[0].draw(g, farX, 0);
                  this.titleImages[1].draw(g, nearX, 134 - this.titleImages[1].height);
                  this.backX[0] -= 32;
                  this.backX[1] -= 24;
                  if (farX < -176) {
                        this.backX[0] = toFixed(264);
                  }

                  if (nearX < -176) {
                        this.backX[1] = toFixed(176);
                  }

                  // The lower area is filled in two parts split at rival 0's height, so the player
                  // and track actor appear below the top part and above the lower one.
                  setClipFull(g);
                  g.setColor(414916);
                  g.fillRect(0, 134, 176, this.rivalActors[0].y - 134);
                  this.playerActor.draw(g);
                  this.trackActors[0].draw(g);
                  setClipFull(g);
                  g.setColor(414916);
                  g.fillRect(0, this.rivalActors[0].y, 176, 208 - this.rivalActors[0].y);

                  for(int i = 0; i < this.rivalActors.length; ++i) {
                        this.rivalActors[i].draw(g);
                  }

                  this.drawRows(g);
                  break;
            default:
                  break;
            }

      }

      /**
       * Plays the scene's reaction to a game event: action 0 a correct guess, 1 a miss, 2 a win, 3
       * a loss. Level 1 reacts only to a loss, where it jumps to its second-to-last state.
       */
      private void triggerAction(int action) {
            switch(this.levelIndex) {
            case 0:
                  switch(action) {
                  case 0:
                        this.playerActor.setState(0);
                        return;
                  // Each miss sends the rival for that miss (guessCount - 1) flying; both branches
                  // then give the player state 2.
                  case 1:
                        if (guessCount > 0) {
                              this.rivalActors[guessCount - 1].mode = 1;
                              if (this.rivalActors[guessCount - 1].frame == 2) {
                                    this.playerActor.setState(2);
                                    return;
                              }

                              this.playerActor.setState(2);
                        }
                        return;
                  case 2:
                        this.playerActor.setState(3);
                        return;
                  case 3:
                        this.playerActor.setState(4);
                        return;
                  default:
                        return;
                  }
            case 1:
                  switch(action) {
                  case 3:
                        this.playerActor.setState(this.playerActor.frameCount - 2);
                        return;
                  default:
                        return;
                  }
            case 2:
                  switch(action) {
                  case 0:
                        this.playerActor.setState(0);
                        return;
                  // A miss removes the part for this miss number and drops a copy from its place:
                  // a rival with a random frame and a landing height of 144 to 147 in speedFactor,
                  // plus a drop effect at the part's pair offset.
                  case 1:
                        this.playerActor.setState(1);
                        int index = guessCount - 1;
                        int[] point = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.headPart);
                        this.partShown[index] = 0;
                        int slot = this.partOrder[index];
                        point[0] += 24 + GameCanvas.facePartOffsets[slot << 1];
                        point[1] += 126 + GameCanvas.facePartOffsets[(slot << 1) + 1];

                        for(int i = 0; i < this.rivalActors.length; ++i) {
                              if (this.rivalActors[i].mode == 0) {
                                    this.rivalActors[i].mode = 1;
                                    this.rivalActors[i].setPosition(point[0], point[1]);
                                    this.rivalActors[i].frame = 1 + GameEngine.randomInt(2);
                                    this.rivalActors[i].speedFactor = 144 + GameEngine.randomInt(4);
                                    this.spawnDrop(point[0] + GameCanvas.burstOffsets[slot << 1], point[1] + GameCanvas.burstOffsets[(slot << 1) + 1]);
                                    return;
                              }
                        }
                        return;
                  case 2:
                        this.playerActor.setState(0);
                        return;
                  case 3:
                        this.playerActor.setState(2);
                        return;
                  default:
                        return;
                  }
            case 3:
                  switch(action) {
                  case 0:
                        this.playerActor.setState(0);
                        return;
                  case 1:
                        // Seven or more misses switch the player to its heavier state 2.
                        if (guessCount >= 7) {
                              this.playerActor.setState(2);
                              return;
                        }

                        this.playerActor.setState(1);
                        return;
                  case 2:
                        this.playerActor.setState(3);
                        return;
                  case 3:
                        this.playerActor.setState(5);
                        return;
                  default:
                        return;
                  }
            case 4:
                  switch(action) {
                  // A correct guess gives a burst of speed for three cycles of state 3.
                  case 0:
                        this.playerActor.setState(3);
                        this.playerActor.speedFactor = 4;
                        this.playerActor.holdTicks = 3;
                        return;
                  // A miss slows down to speed 2 and, after construction only, makes a jump: velY
                  // gains 7 and y moves at once, so the next updateGame finds the player below 175
                  // and bounces it up. With velY 0 before, it lands at 8, rebounds at -4, lands
                  // again (throwing a rider) and settles after one more hop.
                  case 1:
                        this.playerActor.setState(1);
                        this.playerActor.speedFactor = 2;
                        if (this.initialized) {
                              this.playerActor.velY -= -7;
                              this.playerActor.y += this.playerActor.velY;
                              this.playerActor.phase = 2;
                              this.playerActor.falling = true;
                        }
                        return;
                  case 2:
                        this.playerActor.setState(3);
                        this.playerActor.speedFactor = 8;
                        return;
                  case 3:
                        this.playerActor.setState(2);
                        return;
                  default:
                        return;
                  }
            case 5:
                  switch(action) {
                  case 0:
                        this.playerActor.setState(1);
                        return;
                  // A miss throws actor spawnOrder[stageIndex - 1] from the car anchor. Even
                  // indices are pushed right and odd ones left, with a random upward speed;
                  // stageIndex outside 1 to 9 throws nothing.
                  case 1:
                        this.playerActor.setState(2);
                        if (stageIndex > 0 && stageIndex <= 9) {
                              int index = stageIndex - 1;
                              this.rivalActors[spawnOrder[index]].mode = 2;
                              int[] point = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.anchorPart);
                              this.rivalActors[spawnOrder[index]].x = point[0] + 22;
                              this.rivalActors[spawnOrder[index]].y = point[1] + 65;
                              int push = GameEngine.scale(10);
                              if (spawnOrder[index] % 2 == 0) {
                                    this.rivalActors[spawnOrder[index]].velX = push;
                              } else {
                                    this.rivalActors[spawnOrder[index]].velX = -push;
                              }

                              this.rivalActors[spawnOrder[index]].velY = -(GameEngine.scale(10) + GameEngine.randomInt(GameEngine.scale(10)));
                        }
                        return;
                  case 2:
                        this.playerActor.setState(1);
                        return;
                  case 3:
                        this.playerActor.setState(3);
                        return;
                  default:
                        return;
                  }
            case 6:
                  switch(action) {
                  case 0:
                        this.playerActor.setState(2);
                        // Correct guesses lift the player one pixel, but not above 160; misses
                        // sink it one pixel.
                        if (this.playerActor.y > 160) {
                              --this.playerActor.y;
                        }
                        return;
                  case 1:
                        this.playerActor.setState(1);
                        ++this.playerActor.y;
                        return;
                  case 2:
                        this.playerActor.setState(2);
                        return;
                  case 3:
                        this.playerActor.setState(1);
                        return;
                  default:
                        return;
                  }
            default:
                  break;
            }

      }

      /**
       * Claims the first free slot of the ten-slot drop pool; when all are busy the effect is
       * skipped.
       */
      private void spawnDrop(int x, int y) {
            for(int i = 0; i < this.dropX.length; ++i) {
                  if (this.dropActive[i] == 0) {
                        this.dropActive[i] = 1;
                        this.dropX[i] = x;
                        this.dropY[i] = y;
                        this.dropFrame[i] = 0;
                        this.dropTick[i] = 0;
                        return;
                  }
            }

      }

      /**
       * Each drop shows each frame for two draws and frees its slot after the last frame; with two
       * frames a drop lasts four draws.
       */
      private void drawDrops(Graphics g) {
            for(int i = 0; i < this.dropX.length; ++i) {
                  if (this.dropActive[i] == 1) {
                        this.missSprites[this.dropFrame[i]].draw(g, this.dropX[i], this.dropY[i]);
                        if (++this.dropTick[i] > 1) {
                              this.dropTick[i] = 0;
                              if (++this.dropFrame[i] > this.missSprites.length - 1) {
                                    this.dropActive[i] = 0;
                              }
                        }
                  }
            }

      }

      /**
       * Alternates the tile image every 8 frames (bit 3 of frameCount) and draws the current
       * letter centred on it.
       */
      private void drawPlayerLetterAt(Graphics g, int x, int y) {
            if ((GameEngine.frameCount & 8) > 0) {
                  this.letterTiles[0].draw(g, x, y);
            } else {
                  this.letterTiles[1].draw(g, x, y);
            }

            TextRenderer.drawText(0, g, "" + this.currentLetter, x + (this.letterTiles[0].width >> 1), y + (this.letterTiles[0].height >> 1) - 2, 3);
      }

      /**
       * Restarts the sliding message: 40 frames, sliding in from 20 pixels above the screen.
       */
      private void showMessage(String text) {
            this.message = text;
            this.messageTicks = 40;
            this.textX = 176;
            this.textY = -20;
      }

      /**
       * Draws the play screen: scene first, then the tier icon with guesses left, the category
       * hint or round label, the sliding message, the letter rows, the cursor tile, bursts, the
       * clock and the wrong-letters label. It also moves the message and label animations.
       */
      private void drawHud(Graphics g) {
            this.drawScreen(g);
            int category = categoryId;
            int iconY = 4 + GameEngine.iconSprites[0].height;
            // The tier icon is icon 6 + tier, drawn under the category icon's height plus 4.
            GameEngine.drawIcon(g, 6 + tier, 2, iconY);
            setClipFull(g);
            // Guesses left are shown as 10 - guessCount, not from maxGuesses.
            TextRenderer.drawText(1, g, "" + (10 - guessCount), 2 + (GameEngine.iconSprites[0].width >> 1), iconY + (GameEngine.iconSprites[0].height >> 1) - (TextRenderer.lineHeights[1] >> 1), 17);
            if (playMode != 3) {
                  if (this.messageTicks <= 0) {
                        GameEngine.drawIcon(g, category, 2, 2);
                  }
            } else {
                  int step = 1;
                  // Mode 3 shows a round label: rankSteps[rankIndex - 1], or 1 once rankIndex has
                  // reached rankCount. With rankIndex 2 and rankCount 4 it shows 3.
                  if (rankIndex != rankCount) {
                        step = this.rankSteps[rankIndex - 1];
                  }

                  TextRenderer.drawText(1, g, GameEngine.texts[95] + " " + step, 2 + GameEngine.iconSprites[0].width + 1, iconY + GameEngine.iconSprites[0].height >> 1, 20);
            }

            setClipFull(g);
            // The hint text shows only when no message is sliding, so the two never overlap.
            if (this.messageTicks <= 0) {
                  int targetX;
                  if (playMode != 3) {
                        targetX = GameEngine.iconSprites[category].width + 4;
                  } else {
                        targetX = 2;
                  }

                  // textX closes half the gap each frame. From 176 toward 30 it goes 103, 66, 48,
                  // 39, 34, 32, 31, 30; the arithmetic shift rounds negative halves down, so it
                  // reaches the target exactly.
                  this.textX += targetX - this.textX >> 1;
                  if (this.textX < targetX) {
                        this.textX = targetX;
                  }

                  if (playMode != 3) {
                        for(int i = 0; i < hintLines.length; ++i) {
                              TextRenderer.drawText(1, g, hintLines[i], this.textX, 2 + i * TextRenderer.lineHeights[1], 20);
                        }
                  } else {
                        TextRenderer.drawText(1, g, GameEngine.texts[40] + levelHint, this.textX, 2, 20);
                  }
            }

            if (cheatUnlocked) {
                  TextRenderer.drawText(1, g, "CHEAT:" + this.cheatWord, 4, 16, 20);
            }

            // The message drops in by half its distance from the top each frame; from -20 it goes
            // -10, -5, -3, -2, -1 and stays at -1.
            if (this.screenState == 0 && this.messageTicks > 0) {
                  --this.messageTicks;
                  this.textY += Math.abs(this.textY) >> 1;
                  setClipFull(g);
                  TextRenderer.drawText(0, g, this.message, 88, this.textY, 17);
            }

            int rowY;
            // Letter rows begin at 173 for one line or 149 for two, both pushed down by slideY
            // during the tally.
            if (answerRows.length == 1) {
                  rowY = this.slideY + 173;
            } else {
                  rowY = this.slideY + 173 - 24;
            }

            // The cursor tile sits just above the rows and the wrong-letters label one tile height
            // plus 2 above that.
            int tileY = rowY - (this.letterTiles[0].height + 0);
            int boxHeight = this.keySprites[0].height;
            int wrongY = tileY - (this.letterTiles[0].height + 2);
            boolean used = false;
            // used marks a letter already guessed; it switches the tile to its lit image, draws
            // the hint icon over it and hides the softkeys.
            if (letterFlags[this.cursorRow][this.cursorCol] == 1) {
                  used = true;
            }

            int boxWidth;
            // The panel fits the longer line, at 10 pixels a letter plus two button widths, and is
            // twice as tall for two lines.
            if (answerRows.length > 1) {
                  if (answerRows[0].length * 10 + (GameEngine.buttonSprites[0].width << 1) > answerRows[1].length * 10 + (GameEngine.buttonSprites[0].width << 1)) {
                        boxWidth = answerRows[0].length * 10 + (GameEngine.buttonSprites[0].width << 1);
                  } else {
                        boxWidth = answerRows[1].length * 10 + (GameEngine.buttonSprites[0].width << 1);
                  }

                  boxHeight <<= 1;
            } else {
                  boxWidth = answerRows[0].length * 10 + (GameEngine.buttonSprites[0].width << 1);
            }

            // The cursor tile sits one button width left of the panel's left edge.
            int boxX = 88 - (boxWidth >> 1);
            int tileX = boxX - GameEngine.buttonSprites[0].width;
            if ((GameEngine.frameCount & 8) > 0) {
                  if (!used) {
                        this.letterTiles[0].draw(g, tileX, tileY);
                  } else {
                        this.letterTilesLit[0].draw(g, tileX, tileY);
                  }
            } else if (!used) {
                  this.letterTiles[1].draw(g, tileX, tileY);
            } else {
                  this.letterTilesLit[1].draw(g, tileX, tileY);
            }

            TextRenderer.drawText(0, g, "" + this.currentLetter, tileX + (this.letterTiles[0].width >> 1), tileY + (this.letterTiles[0].height >> 1) - 2, 3);
            // The panel is skipped once slideY has pushed it off the bottom; it is drawn 4 lower
            // and 8 shorter than the box.
            if (rowY < 208) {
                  GameEngine.drawPanel(g, boxX, rowY + GameEngine.scale(4), boxWidth, boxHeight - GameEngine.scale(8));
            }

            for(int row = 0; row < answerRows.length; ++row) {
                  int x = 88 - (answerRows[row].length * 10 >> 1);
                  int y = rowY + (this.keySprites[0].height >> 1);

                  for(int col = 0; col < answerRows[row].length; ++col) {
                        // Revealed letters are drawn; hidden ones show an underscore, and spaces
                        // show nothing.
                        if (revealFlags[row][col] != 0) {
                              // 'I' and 'i' are drawn 5 pixels further right with a different
                              // anchor so the narrow letter sits in the middle of its 10-pixel
                              // cell.
                              if (answerRows[row][col] != 'I' && answerRows[row][col] != 'i') {
                                    TextRenderer.drawText(0, g, "" + answerRows[row][col], x + col * 10, y, 6);
                              } else {
                                    TextRenderer.drawText(0, g, "" + answerRows[row][col], x + col * 10 + 5, y, 3);
                              }
                        } else if (answerRows[row][col] != ' ') {
                              TextRenderer.drawText(0, g, "_", x + col * 10, y, 6);
                        }
                  }

                  // The next row starts 24 pixels below the previous row's start.
                  rowY = y + (24 - (this.keySprites[0].height >> 1));
            }

            if (letterFlags[this.cursorRow][this.cursorCol] == 1) {
                  this.hintIcon.draw(g, tileX + (this.letterTiles[0].width >> 1) - (this.hintIcon.width >> 1), tileY + (this.letterTiles[0].height >> 1) - (this.hintIcon.height >> 1));
            }

            this.drawFeedback(g, tileX, tileY);
            setClipFull(g);
            this.drawParticles(g);
            // Timed modes show the clock to the right of the cursor tile.
            switch(playMode) {
            case 2:
            case 3:
                  String clock = "";
                  // Minutes and zero-padded seconds: 75 seconds show "1:15", 65 show "1:05".
                  int seconds = secondsLeft % 60;
                  int minutes = secondsLeft / 60;
                  clock = clock + minutes + ":";
                  if (seconds < 10) {
                        clock = clock + "0" + seconds;
                  } else {
                        clock = clock + seconds;
                  }

                  boolean blinkOff = false;
                  // In the last 9 seconds of play the clock blinks off every other 8 frames.
                  if (this.screenState != 1 && secondsLeft <= 9 && (GameEngine.frameCount & 8) > 0) {
                        blinkOff = true;
                  }

                  if (!blinkOff) {
                        setClipFull(g);
                        TextRenderer.drawText(0, g, clock, 131, tileY, 20);
                  }
                  break;
            default:
                  break;
            }

            // During reward 2 the seconds left in hurryTimer are shown under the icons.
            if (pendingAction == 2 && hurryTimer > 0) {
                  TextRenderer.drawText(0, g, "" + (hurryTimer / 1000), 2, iconY + GameEngine.iconSprites[0].height + 2, 20);
            }

            // The wrong-letters label slides in only while starHeld is true during play;
            // otherwise it waits just off the left edge, (length + 2) * 10 pixels out.
            if (wrongLetters.length() >= 1) {
                  if (GameEngine.starHeld && this.screenState == 0) {
                        // Adds half the remaining distance each frame: -50 goes to -25, -12, -6,
                        // -3, -1, 0.
                        this.wrongScroll += Math.abs(this.wrongScroll >> 1);
                        this.drawLabel(g, this.wrongScroll, wrongY, wrongLetters);
                  } else {
                        this.wrongScroll = -((wrongLetters.length() + 2) * 10);
                  }
            }

            if (!used) {
                  GameEngine.drawSoftKeys(g, 2);
            }

      }

      /**
       * Same m:ss format as the HUD clock, drawn at (x, y) without blinking.
       */
      private static void drawClock(Graphics g, int x, int y, int totalSeconds) {
            String clock = "";
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            clock = clock + minutes + ":";
            if (seconds < 10) {
                  clock = clock + "0" + seconds;
            } else {
                  clock = clock + seconds;
            }

            setClipFull(g);
            TextRenderer.drawText(0, g, clock, x, y, 20);
      }

      /**
       * Wraps the word-list text at 352 pixels; each resulting line is one candidate answer.
       */
      public static String[] loadWords(int textId) {
            return GameEngine.wrapText(GameEngine.getText(textId), 352, 0);
      }

      /**
       * Returns the alphabet letters absent from letters, in alphabet order. For a 26-letter
       * alphabet and "CAT" it returns the other 23.
       */
      private static char[] uniqueLetters(char[] letters) {
            char[] buffer = new char[alphabet.length];
            int count = 0;

            for(int i = 0; i < alphabet.length; ++i) {
                  boolean missing = true;

                  for(int k = 0; k < letters.length; ++k) {
                        if (letters[k] == alphabet[i]) {
                              missing = false;
                              break;
                        }
                  }

                  if (missing) {
                        buffer[count] = alphabet[i];
                        count++;
                  }
            }

            // The buffer is sized for the whole alphabet and copied into an exact-length result.
            char[] result = new char[count];

            for(int i = 0; i < result.length; ++i) {
                  result[i] = buffer[i];
            }

            return result;
      }

      /**
       * Returns each non-space character once, in order of first appearance; "TOOT" gives T, O.
       */
      private static char[] uniqueNonSpace(char[] letters) {
            char[] buffer = new char[letters.length];
            int count = 0;

            for(int i = 0; i < letters.length; ++i) {
                  boolean isNew = true;

                  // The whole buffer is searched, including the slots not yet filled.
                  for(int k = 0; k < buffer.length; ++k) {
                        if (buffer[k] == letters[i]) {
                              isNew = false;
                              break;
                        }
                  }

                  if (letters[i] != ' ' && isNew) {
                        buffer[count] = letters[i];
                        count++;
                  }
            }

            char[] result = new char[count];

            for(int i = 0; i < result.length; ++i) {
                  result[i] = buffer[i];
            }

            return result;
      }

      /**
       * Draws a closed outline through the points, each scaled by scale in 8-bit fixed point (256
       * is 1.0) and then offset by (x, y). The point -9 at scale 768 becomes -27, three times as
       * far.
       */
      private static void drawPath(Graphics g, int[] points, int scale, int x, int y, int color) {
            setClipFull(g);
            g.setColor(color);

            int i;
            // The loop stops at the last point, leaving i on it, so the line after closes the
            // outline back to the first point.
            for(i = 0; i < points.length - 2; i += 2) {
                  g.drawLine(fromFixed(scaleBy(toFixed(points[i]), scale)) + x, fromFixed(scaleBy(toFixed(points[i + 1]), scale)) + y, fromFixed(scaleBy(toFixed(points[i + 2]), scale)) + x, fromFixed(scaleBy(toFixed(points[i + 3]), scale)) + y);
            }

            g.drawLine(fromFixed(scaleBy(toFixed(points[i]), scale)) + x, fromFixed(scaleBy(toFixed(points[i + 1]), scale)) + y, fromFixed(scaleBy(toFixed(points[0]), scale)) + x, fromFixed(scaleBy(toFixed(points[1]), scale)) + y);
      }

      /**
       * Draws whatever screenState shows; it must handle the same numbers updateFrame does. The
       * debug lines are drawn last, over everything.
       */
      public final void draw(Graphics g) {
            switch(this.screenState) {
            case 0:
                  this.drawHud(g);
                  break;
            case 1:
                  this.drawHud(g);
                  this.drawHint(g);
                  GameEngine.drawSoftKeys(g, 2);
                  break;
            // Photo crop screen: the photo, the label for the current option, a blinking circle
            // with a cross at its centre, and a frame around the selected option.
            case 3:
                  switch(this.panelSlot) {
                  case 1:
                        if (bigheadPhoto != null) {
                              bigheadPhoto.draw(g, 0, 0);
                        }

                        int frameY = 0;
                        setClipFull(g);
                        // Only the active option's label is drawn, and frameY moves the highlight
                        // frame to that option's row.
                        switch(this.menuIndex) {
                        case 0:
                              TextRenderer.drawText(0, g, GameEngine.texts[49], this.cropOptionSprites[0].width + 2, 0, 20);
                              break;
                        case 1:
                              TextRenderer.drawText(0, g, GameEngine.texts[50], this.cropOptionSprites[0].width + 2, this.cropOptionSprites[0].height, 20);
                              frameY = this.cropOptionSprites[0].height;
                              break;
                        default:
                              break;
                        }

                        setClipFull(g);
                        if ((GameEngine.frameCount & 8) > 0) {
                              g.setColor(16711680);
                        } else {
                              g.setColor(16777215);
                        }

                        g.drawArc(cropX, cropY, cropRadius << 1, cropRadius << 1, 0, 360);
                        int centerX = cropX + cropRadius;
                        int centerY = cropY + cropRadius;
                        g.drawLine(centerX - 4, centerY, centerX + 4, centerY);
                        g.drawLine(centerX, centerY - 4, centerX, centerY + 4);
                        // The highlight frame is drawn under the option images, which are drawn
                        // after it.
                        g.drawRect(0, frameY, this.cropOptionSprites[0].width, this.cropOptionSprites[0].height);
                        this.cropOptionSprites[0].draw(g, 0, 0);
                        this.cropOptionSprites[1].draw(g, 0, this.cropOptionSprites[0].height);
                        GameEngine.drawSoftKeys(g, 2);
                        break;
                  default:
                        break;
                  }
                  break;
            // Won sequence: the scene, the marquee and bursts on top.
            case 4:
                  this.drawHud(g);
                  this.drawHint(g);
                  this.drawParticles(g);
                  GameEngine.drawSoftKeys(g, 2);
                  break;
            case 5:
                  GameEngine.fillBackground(g, 0);
                  g.setColor(16711680);
                  TextRenderer.drawText(0, g, GameEngine.texts[96], 88, 104, 17);
                  GameEngine.fillBackground(g, 0);
                  GameEngine.drawCharacterBar(g, 2, 208 - TextRenderer.lineHeights[1] >> 1);
                  GameEngine.drawSoftKeys(g, 18);
                  break;
            case 6:
                  this.drawHud(g);
                  this.drawHint(g);
                  break;
            // Tally screen: the board slides away while a panel grows to 100 high. Only then are
            // the tally lines drawn, 13 pixels apart; each appears once tallyStep passes its
            // number and stays until step 6 replaces them all with the grade.
            case 7:
                  this.drawHud(g);
                  if (this.slideY < 104) {
                        this.slideY += 4;
                  }

                  // The panel keeps side margins of scale(8).
                  int left = GameEngine.scale(8);
                  int y = 104 - (this.panelHeight >> 1);
                  int valueX = GameCanvas.footerY;
                  GameEngine.drawPanel(g, left, y, 176 - (left << 1), this.panelHeight);
                  if (this.panelHeight == 100) {
                        // Mode 3 has no header line, so the rows start 13 pixels higher.
                        if (playMode != 3) {
                              if (this.tallyStep > 0) {
                                    TextRenderer.drawText(1, g, this.panelLines[0], 88, y, 17);
                              }

                              y += 13;
                        }

                        if (this.tallyStep > 1 && this.tallyStep < 6) {
                              TextRenderer.drawText(1, g, GameEngine.texts[35], left, y, 20);
                              TextRenderer.drawText(1, g, this.panelLines[2], valueX, y, 20);
                        }

                        y += 13;
                        if (this.tallyStep > 2 && this.tallyStep < 6) {
                              if (playMode == 2) {
                                    TextRenderer.drawText(1, g, GameEngine.texts[37], left, y, 20);
                              } else {
                                    TextRenderer.drawText(1, g, GameEngine.texts[36], left, y, 20);
                              }

                              // The multiplier text sits just left of the value column. Outside
                              // mode 2 its width is taken from tier + 1, and in mode 2 from the
                              // multiplier itself.
                              if (tier != 0 && playMode != 2) {
                                    TextRenderer.drawText(1, g, tierMultiplier() + " X ", valueX - TextRenderer.textWidth(1, tier + 1 + " X ") - 2, y, 20);
                              } else if (playMode == 2 && tier != 0) {
                                    TextRenderer.drawText(1, g, tierMultiplier() + " X ", valueX - TextRenderer.textWidth(1, tierMultiplier() + " X ") - 2, y, 20);
                              }

                              // Mode 2 puts its value on its own row, one line lower.
                              if (playMode == 2) {
                                    y += 13;
                              }

                              TextRenderer.drawText(1, g, this.panelLines[3], valueX, y, 20);
                        }

                        y += 13;
                        if (this.tallyStep > 3 && this.tallyStep < 6) {
                              TextRenderer.drawText(1, g, GameEngine.texts[38], left, y, 20);
                              TextRenderer.drawText(1, g, this.panelLines[4], valueX, y, 20);
                        }

                        // A double gap sets the total apart from the lines above it.
                        y += 26;
                        if (this.tallyStep > 4 && this.tallyStep < 6) {
                              TextRenderer.drawText(1, g, GameEngine.texts[39], left, y, 20);
                              TextRenderer.drawText(1, g, this.panelLines[5], valueX, y, 20);
                        }

                        // At step 6 the lines give way to the heading and the grade animation.
                        if (this.tallyStep >= 6) {
                              int top = 104 - (this.panelHeight >> 1) + 26;
                              TextRenderer.drawText(1, g, GameEngine.texts[34], 88, top, 17);
                              this.drawGrade(g, 88, top + 39);
                        }
                  } else {
                        // Grows by half the gap each frame: 2, 51, 75, 87, 93, 96, 98, then
                        // snapped to 100.
                        this.panelHeight += 100 - this.panelHeight >> 1;
                        if (this.panelHeight >= 98) {
                              this.panelHeight = 100;
                        }
                  }

                  GameEngine.drawSoftKeys(g, 2);
                  break;
            case 9:
                  this.drawMinigameScreen(g);
                  break;
            default:
                  break;
            }

            if (debugLines != null) {
                  setClipFull(g);

                  for(int i = 0; i < debugLines.length; ++i) {
                        TextRenderer.drawText(0, g, debugLines[i], 8, i * 10, 20);
                  }
            }

      }

      /**
       * Restarts the tally counting from phase 0 with empty lines, as a won round in modes 1 and 2
       * requires.
       */
      private void resetTally() {
            this.tallyPhase = 0;
            this.tallyValue = 0;

            for(int i = 0; i < this.panelLines.length; ++i) {
                  this.panelLines[i] = "";
            }

      }

      /**
       * Forgets the unscramble answers used so far.
       */
      public static void clearUsedWords() {
            usedCount = 0;

            for(int i = 0; i < usedWords.length; ++i) {
                  usedWords[i] = "";
            }

      }

      /**
       * Matches by substring, so a new word "CAT" counts as used if a stored word is "CATS".
       */
      private static boolean isUsedWord(String word) {
            for(int i = 0; i < usedWords.length; ++i) {
                  if (usedWords[i].indexOf(word) != -1) {
                        return true;
                  }
            }

            return false;
      }

      /**
       * Starts the minigame chosen by gameKind: resets the game, enters state 9 at phase 0 and
       * clears every letter mark so all letters can be sent. Each kind then sets up its own data
       * and a 60-second clock.
       */
      public final void enterMinigame() {
            GameEngine.showLoading();
            this.screenState = 9;
            GameEngine.state = 120;
            minigamePhase = 0;

            for(int i = 0; i < 8; ++i) {
                  letterFlags[i] = new byte[GameEngine.texts[108 + i].length()];
            }

            switch(this.gameKind) {
            case 0:
                  this.speed = 1;
                  // Five falling slots of four ints; the first letter falls after 10 to 19 frames.
                  this.fallingItems = new int[20];
                  this.dropCountdown = 10 + GameEngine.randomInt(10);
                  this.initSprites();
                  // Drop effects need missSprites even when this instance was built without the
                  // round images.
                  this.missSprites = (new SpriteSheet(GameEngine.loadResource(65642))).splitColumns(2);
                  secondsLeft = 60;
                  this.trackActors = null;
                  this.trackActors = new Actor[1];
                  this.spriteSet = new SpriteSheet[2];
                  this.spriteSet[0] = new SpriteSheet(GameEngine.loadResource(65599));
                  this.spriteSet[1] = new SpriteSheet(GameEngine.loadResource(65614));

                  try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(65621)));
                        this.trackActors[0] = new Actor(0, 0);
                        this.trackActors[0].load(stream, this.spriteSet);
                        stream.close();
                  } catch (Exception e) {
                  }
                  break;
            case 1:
                  String letters = GameEngine.texts[116];
                  // The board uses nine consecutive letters of the text, starting at a random
                  // offset below its length minus 8.
                  int start = GameEngine.randomInt(letters.length() - 8);
                  char[] chars = letters.toCharArray();

                  for(int i = 0; i < this.boardLetters.length; ++i) {
                        this.boardLetters[i] = chars[start + i];
                  }

                  this.setupBoard(this.boardLetters);
                  this.initSprites();
                  secondsLeft = 60;
                  break;
            case 2:
                  this.initSprites();
                  secondsLeft = 60;
                  // Picks a category and variant using the same text ids as startWord; the hint
                  // becomes the clue.
                  int category = GameEngine.randomInt(hintSizes.length);
                  int variant = GameEngine.randomInt(hintSizes[category]);
                  String[] words = null;
                  switch(category) {
                  case 0:
                        this.sourceText = GameEngine.getText(123 + variant);
                        words = loadWords(133 + variant);
                        break;
                  case 1:
                        this.sourceText = GameEngine.getText(143 + variant);
                        words = loadWords(153 + variant);
                        break;
                  case 2:
                        this.sourceText = GameEngine.getText(163 + variant);
                        words = loadWords(173 + variant);
                        break;
                  case 3:
                        this.sourceText = GameEngine.getText(183 + variant);
                        words = loadWords(193 + variant);
                        break;
                  case 4:
                        this.sourceText = GameEngine.getText(203 + variant);
                        words = loadWords(213 + variant);
                        break;
                  case 5:
                        this.sourceText = GameEngine.getText(223 + variant);
                        words = loadWords(232 + variant);
                        break;
                  default:
                        break;
                  }

                  hintLines = GameEngine.wrapText(this.sourceText, 174, 0);
                  this.currentWord = words[GameEngine.randomInt(words.length)];

                  // Answers over 16 letters or already used are redrawn until one fits.
                  while(this.currentWord.length() > 16 || isUsedWord(this.currentWord)) {
                        this.currentWord = words[GameEngine.randomInt(words.length)];
                  }

                  // Stores the answer so later games in this session do not repeat it.
                  usedWords[usedCount] = this.currentWord;
                  ++usedCount;
                  this.answerWord = this.currentWord.toCharArray();
                  this.guessedWord = new char[this.answerWord.length];
                  // guessedWord starts with underscores where letters go and spaces where the
                  // answer has them; scrambled is the shown jumble.
                  this.scrambled = scrambleWord(this.currentWord).toCharArray();

                  for(int i = 0; i < this.guessedWord.length; ++i) {
                        if (this.answerWord[i] != ' ') {
                              this.guessedWord[i] = '_';
                        } else {
                              this.guessedWord[i] = ' ';
                        }
                  }

                  this.scrambledWord = new String(this.scrambled);
                  this.answerPos = 0;
                  break;
            default:
                  break;
            }

            // clearKeys keeps the key that started the minigame from acting on phase 0.
            GameEngine.clearKeys();
            GameCanvas.runCommand(3, 3);
      }

      /**
       * Runs the minigame phases: phase 0 waits for a select key and starts the clock, phase 1
       * runs the game and the countdown, and phase 2 waits for a key before the result dialog.
       */
      private void updateMinigame() {
            switch(minigamePhase) {
            case 0:
                  if (!GameEngine.consumeKey(16) && !GameEngine.consumeKey(64) && !GameEngine.consumeKey(32)) {
                        break;
                  }

                  minigamePhase = 1;
                  resetTimer();
                  return;
            case 1:
                  this.moveBackground();
                  this.updateParticles();
                  switch(this.gameKind) {
                  case 0:
                        // A new letter drops every 20 to 29 frames, taking the first free slot,
                        // starting at a random x from 10 and 32 pixels above the top; when all
                        // five are busy none is added.
                        if (--this.dropCountdown < 0) {
                              this.dropCountdown = 20 + GameEngine.randomInt(10);

                              for(int i = 0; i < this.fallingItems.length; i += 4) {
                                    if (this.fallingItems[i + 0] == 0) {
                                          this.fallingItems[i + 0] = 1;
                                          this.fallingItems[i + 1] = 10 + GameEngine.randomInt(136);
                                          this.fallingItems[i + 2] = -32;
                                          char[] letters = GameEngine.texts[116].toCharArray();
                                          char letter = letters[GameEngine.randomInt(letters.length)];
                                          this.fallingItems[i + 3] = letter;
                                          break;
                                    }
                              }
                        }

                        // Items fall speed pixels a frame and vanish below y 174.
                        for(int i = 0; i < this.fallingItems.length; i += 4) {
                              if (this.fallingItems[i + 0] == 1) {
                                    this.fallingItems[i + 2] += this.speed;
                                    if (this.fallingItems[i + 2] > 174) {
                                          this.fallingItems[i + 0] = 0;
                                    }
                              }
                        }

                        this.handleInput(1);
                        break;
                  // Solving the board earns reward 1.
                  case 1:
                        this.readInput();
                        if (this.isSolved()) {
                              minigamePhase = 2;
                              pendingAction = 1;
                              GameEngine.clearKeys();
                        }
                        break;
                  // The unscramble is solved when every position matches; that earns reward 2 with
                  // a 5000 ms hurry window.
                  case 2:
                        this.handleInput(1);
                        boolean solved = true;

                        for(int i = 0; i < this.guessedWord.length; ++i) {
                              if (this.guessedWord[i] != this.answerWord[i]) {
                                    solved = false;
                                    break;
                              }
                        }

                        if (solved) {
                              minigamePhase = 2;
                              pendingAction = 2;
                              hurryTimer = 5000;
                              GameEngine.clearKeys();
                        }
                        break;
                  default:
                        break;
                  }

                  // The clock runs only in phase 1, after the game update.
                  this.tickCountdown();
                  // When time runs out, the letter game with 250 or more coins earns reward 0 and
                  // shows the result. Fewer coins, or the other games unsolved, open the time-up
                  // message instead.
                  if (secondsLeft <= 0) {
                        switch(this.gameKind) {
                        case 0:
                              if (this.coins < 250) {
                                    break;
                              }

                              pendingAction = 0;
                              showRewardResult();
                              return;
                        case 1:
                        case 2:
                              break;
                        default:
                              return;
                        }

                        GameEngine.showMenu(GameEngine.extraMenu);
                        return;
                  }
                  break;
            // The background keeps moving behind the finished game until a select key shows the
            // result.
            case 2:
                  this.moveBackground();
                  if (!GameEngine.consumeKey(16) && !GameEngine.consumeKey(64) && !GameEngine.consumeKey(32)) {
                        break;
                  }

                  showRewardResult();
                  break;
            default:
                  break;
            }

      }

      /**
       * Shows the result text for the earned reward, texts[75] to texts[77] for rewards 0 to 2;
       * the dialog leads to charSelectMenu.
       */
      private static void showRewardResult() {
            GameEngine.speedMenu = GameEngine.createMessage(GameEngine.texts[74], GameEngine.texts[75 + pendingAction], null, GameEngine.charSelectMenu);
            GameEngine.showMenu(GameEngine.speedMenu);
      }

      /**
       * Draws the running minigame between the background layers.
       */
      private void drawMinigame(Graphics g) {
            switch(this.gameKind) {
            case 0:
                  this.drawBackground(g, 0);
                  this.drawBackground(g, 1);
                  // Items with the current letter cycle frames 2 and 3, changing every third draw,
                  // so they stand out from the others drawn with frame 0.
                  if (++this.frameTicks > 2) {
                        this.frameTicks = 0;
                        if (++this.frameCycle > 3) {
                              this.frameCycle = 2;
                        }
                  }

                  for(int i = 0; i < this.fallingItems.length; i += 4) {
                        if (this.fallingItems[i + 0] == 1) {
                              char letter = (char)this.fallingItems[i + 3];
                              if (letter == this.currentLetter) {
                                    this.trackActors[0].drawFrame(g, this.fallingItems[i + 1], this.fallingItems[i + 2], this.frameCycle);
                              } else {
                                    this.trackActors[0].drawFrame(g, this.fallingItems[i + 1], this.fallingItems[i + 2], 0);
                              }

                              setClipFull(g);
                              // Narrow 'I' and 'i' are nudged right by GameCanvas.narrowCharOffsets so
                              // they sit centred on their item.
                              if (letter != 'I' && letter != 'i') {
                                    TextRenderer.drawText(0, g, "" + letter, this.fallingItems[i + 1] + GameCanvas.footerOffset, this.fallingItems[i + 2] + GameCanvas.letterOffsetY, 6);
                              } else {
                                    TextRenderer.drawText(0, g, "" + letter, this.fallingItems[i + 1] + GameCanvas.footerOffset + GameCanvas.narrowCharOffsets[this.gameKind], this.fallingItems[i + 2] + GameCanvas.letterOffsetY, 6);
                              }
                        }
                  }

                  this.drawBackground(g, 2);
                  this.drawDrops(g);
                  this.drawParticles(g);
                  setClipFull(g);
                  TextRenderer.drawText(1, g, GameEngine.texts[35] + " " + this.coins, 2, 174, 20);
                  this.drawPlayerLetterAt(g, 88 - (this.letterTiles[0].width >> 1), 184);
                  return;
            case 1:
                  this.drawBackground(g, 0);
                  this.drawBackground(g, 1);
                  this.drawBackground(g, 2);
                  this.drawBoard(g);
                  return;
            case 2:
                  this.drawBackground(g, 0);
                  this.drawBackground(g, 1);
                  this.drawBackground(g, 2);
                  // Each letter takes 10 pixels, and the row is centred on x 88.
                  int x = 88 - (this.currentWord.length() * 10 >> 1);
                  setClipFull(g);
                  int top = TextRenderer.lineHeights[0] << 1;

                  for(int i = 0; i < hintLines.length; ++i) {
                        TextRenderer.drawText(0, g, hintLines[i], 88, top + i * TextRenderer.lineHeights[0], 17);
                  }

                  int bounce = 0;
                  if ((GameEngine.frameCount & 8) > 0) {
                        bounce = 2;
                  }

                  TextRenderer.textWidth(0, this.scrambledWord);
                  int width = this.currentWord.length() * 10 + (this.keySprites[0].width << 1);
                  // Two panels, the jumble on top and the answer two lines below, each as wide as
                  // the word plus two caps.
                  this.drawPanel(g, x - this.keySprites[0].width, 104, width);
                  this.drawPanel(g, x - this.keySprites[0].width, 104 + (TextRenderer.lineHeights[0] << 1), width);

                  for(int i = 0; i < this.scrambled.length; ++i) {
                        // Arrows above and below mark the next position to fill, bouncing 2 pixels
                        // in time with the frame bit.
                        if (i == this.answerPos) {
                              int arrowY = 104 + (TextRenderer.lineHeights[0] << 1);
                              GameEngine.uiSprites[3].draw(g, x - 3, arrowY - (GameEngine.uiSprites[3].height + bounce));
                              GameEngine.uiSprites[2].draw(g, x - 3, arrowY + TextRenderer.lineHeights[0] + bounce - 1);
                        }

                        setClipFull(g);
                        boolean narrow = this.scrambled[i] == 'i' || this.scrambled[i] == 'I';
                        TextRenderer.drawText(0, g, "" + this.scrambled[i], x + (narrow ? GameCanvas.narrowCharOffsets[this.gameKind] : 0), 104 + (this.keySprites[0].height >> 1), 6);
                        narrow = this.guessedWord[i] == 'i' || this.guessedWord[i] == 'I';
                        TextRenderer.drawText(0, g, "" + this.guessedWord[i], x + (narrow ? GameCanvas.narrowCharOffsets[this.gameKind + 1] : 0), 104 + (TextRenderer.lineHeights[0] << 1) + (this.keySprites[0].height >> 1), 6);
                        x += 10;
                  }

                  this.drawPlayerLetterAt(g, 88 - (this.letterTiles[0].width >> 1), 208 - this.letterTiles[0].height);
                  this.drawFeedback(g, 88 - (this.letterTiles[0].width >> 1), 208 - this.letterTiles[0].height);
                  break;
            default:
                  break;
            }

      }

      /**
       * Minigame screen: a title for the game kind, then the start prompt (phase 0), the running
       * game (phase 1) or the finished game with a prompt (phase 2). The clock shows only while
       * the game runs.
       */
      private void drawMinigameScreen(Graphics g) {
            GameEngine.fillBackground(g, 5027575);
            setClipFull(g);
            TextRenderer.drawText(1, g, GameEngine.texts[68 + this.gameKind], 88, 2, 17);
            switch(minigamePhase) {
            case 0:
                  this.drawBackground(g, 0);
                  this.drawBackground(g, 1);
                  this.drawBackground(g, 2);
                  if ((GameEngine.frameCount & 8) > 0) {
                        setClipFull(g);
                        TextRenderer.drawText(1, g, GameEngine.texts[267], 88, 208 - TextRenderer.lineHeights[1] * 3 + GameCanvas.startHintOffsets[this.gameKind], 17);
                  }
                  break;
            case 1:
                  this.drawMinigame(g);
                  break;
            case 2:
                  this.drawMinigame(g);
                  setClipFull(g);
                  if ((GameEngine.frameCount & 8) > 0) {
                        TextRenderer.drawText(1, g, GameEngine.texts[267], 88, 208 - TextRenderer.lineHeights[1] * 3 + GameCanvas.endHintOffsets[this.gameKind], 17);
                  }
                  break;
            default:
                  break;
            }

            if (minigamePhase == 1) {
                  drawClock(g, 136, 174, secondsLeft);
            }

      }

      /**
       * Swaps neighbouring pairs from the left, skipping a single space. The loop stops while
       * fewer than three characters remain, so a last pair can stay in place: "PLANET" becomes
       * "LPNAET", and "GO UP" becomes "OG UP".
       */
      private static String scrambleWord(String word) {
            GameEngine.randomInt(4);
            char[] chars = word.toCharArray();
            int i = 0;

            // swap neighbouring letter pairs, skipping spaces
            do {
                  if (chars[i] == ' ') {
                        ++i;
                  } else {
                        if (chars[i] != ' ' && chars[i + 1] != ' ') {
                              char first = chars[i];
                              chars[i] = chars[i + 1];
                              chars[i + 1] = first;
                        }

                        i += 2;
                  }
            } while(i < chars.length - 2);

            return new String(chars);
      }

      /**
       * Ends a round in modes 1 and 2. A qualifying score, outside demo builds, is recorded and a
       * result dialog leads to a name entry dialog. Otherwise the hint shows once, and after that
       * the main menu. Mode 0 comes here from the hint menu and has no score table.
       */
      public final void advanceRound() {
            if (playMode != 0 && GameEngine.isHighScore(playMode - 1, levelScores[playMode - 1]) && !GameCanvas.busy) {
                  bestScore = GameEngine.findScoreSlot(playMode - 1, levelScores[playMode - 1]);
                  GameEngine.nameInputMenu = GameEngine.createMessage(GameEngine.texts[96], "\n\n", null, GameEngine.confirmMenu);
                  GameEngine.unusedMenu = GameEngine.createMessage(GameEngine.texts[42], GameEngine.formatText(41, new String[]{"" + (bestScore + 1)}), null, GameEngine.nameInputMenu);
                  GameEngine.showMenu(GameEngine.unusedMenu);
            } else if (hintMenuPending) {
                  hintMenuPending = false;
                  GameEngine.showMenu(GameEngine.hintMenu);
            } else {
                  GameEngine.showMenu(GameEngine.mainMenu);
            }

            GameEngine.clearKeys();
      }

      /**
       * Score multiplier by tier: 1 for tier 0, 2 for tier 1, 5 for tier 2, and 1 for anything
       * else.
       */
      private static int tierMultiplier() {
            if (tier == 0) {
                  return 1;
            } else if (tier == 1) {
                  return 2;
            } else {
                  return tier == 2 ? 5 : 1;
            }
      }

      /**
       * Per-tick update. Demo builds start their timer on state -1 and leave to
       * GameEngine.state 100 when demo time runs out, when a sequence has set pendingExit, or
       * when the timer has expired; then the current screenState is run.
       */
      public final void updateFrame() {
            if (this.screenState != 0 && GameCanvas.busy && GameEngine.isDemo()) {
                  if (this.screenState == -1) {
                        if (GameCanvas.busy && GameEngine.isDemo()) {
                              GameEngine.setTimer(60);
                        }

                        this.screenState = 0;
                        return;
                  }

                  if (GameEngine.brandDelay <= 0 || this.pendingExit) {
                        GameEngine.state = 100;
                        return;
                  }
            }

            if (GameCanvas.busy && GameEngine.isDemo() && GameEngine.timerExpired()) {
                  GameEngine.state = 100;
                  return;
            }

            switch(this.screenState) {
            case 0:
                  this.updateGame();
                  this.handleInput(0);
                  switch(playMode) {
                  case 1:
                        return;
                  case 2:
                        this.tickCountdown();
                        return;
                  case 3:
                        this.tickCountdown();
                        return;
                  default:
                        return;
                  }
            // Lost sequence: the scene keeps animating until a level's end condition is met or key
            // 64 skips it. Then the next menu depends on the mode.
            case 1:
                  this.updateGame();
                  // End conditions: level 0 falls below y 312, levels 1 to 3 finish three cycles,
                  // level 4 drives off to x -176, level 5 reaches speed 8, and level 6 sinks for
                  // 13 ticks and ends after 104.
                  boolean lostDone = false;
                  switch(this.levelIndex) {
                  case 0:
                        ++this.playerActor.y;
                        if (this.playerActor.y > 312) {
                              lostDone = true;
                        }
                        break;
                  case 1:
                  case 2:
                  case 3:
                        if (this.cycleCount >= 3) {
                              lostDone = true;
                        }
                        break;
                  case 4:
                        if (this.playerActor.x > -176) {
                              --this.playerActor.x;
                              break;
                        }

                        lostDone = true;
                        break;
                  case 5:
                        if (this.playerActor.speedFactor >= 8) {
                              lostDone = true;
                        }
                        break;
                  case 6:
                        ++this.playerActor.holdTicks;
                        if (this.playerActor.holdTicks < 14) {
                              ++this.playerActor.y;
                        }

                        if (this.playerActor.holdTicks > 104) {
                              lostDone = true;
                        }
                        break;
                  default:
                        break;
                  }

                  if (GameEngine.consumeKey(64)) {
                        lostDone = true;
                  }

                  if (lostDone) {
                        levelLocked = false;
                        // Demo builds stop here and leave on the next tick through pendingExit.
                        if (GameEngine.isDemo()) {
                              this.pendingExit = true;
                              return;
                        }

                        switch(playMode) {
                        case 0:
                              if (hintMenuPending) {
                                    hintMenuPending = false;
                                    GameEngine.showMenu(GameEngine.hintMenu);
                                    break;
                              }

                              GameEngine.showMenu(GameEngine.mainMenu);
                              break;
                        case 1:
                        case 2:
                              this.advanceRound();
                              break;
                        // A lost mode 3 round clears the current entry's cleared flag and score
                        // before the tournament moves on.
                        case 3:
                              rankCleared[rankIndex - 1] = false;
                              rankScores[rankIndex - 1] = 0;
                              GameEngine.showTurnPrompt();
                              break;
                        default:
                              break;
                        }

                        GameCanvas.runCommand(3, 0);
                        return;
                  }
                  break;
            case 3:
                  // Key 16 switches between moving and resizing the circle; key 64 accepts the
                  // crop: after the first photo clearMenu offers a second one, else finishCapture.
                  if (GameEngine.consumeKey(16)) {
                        if (this.menuIndex == 0) {
                              this.menuIndex = 1;
                        } else {
                              this.menuIndex = 0;
                        }
                  } else if (GameEngine.consumeKey(64)) {
                        if (!GameEngine.secondCapture) {
                              GameEngine.showMenu(GameEngine.clearMenu);
                        } else {
                              this.owner.finishCapture();
                        }
                  }

                  // move or resize the photo crop circle
                  switch(this.menuIndex) {
                  // Held arrow keys move the circle one pixel a tick while its square stays inside
                  // 175 by 207.
                  case 0:
                        if (GameEngine.isHeld(4)) {
                              if (cropX > 0) {
                                    --cropX;
                              }
                              break;
                        }

                        if (GameEngine.isHeld(8)) {
                              if (cropX < 175 - (cropRadius << 1)) {
                                    ++cropX;
                              }
                              break;
                        }

                        if (GameEngine.isHeld(1)) {
                              if (cropY > 0) {
                                    --cropY;
                              }
                              break;
                        }

                        if (GameEngine.isHeld(2) && cropY < 207 - (cropRadius << 1)) {
                              ++cropY;
                        }
                        break;
                  // Shrinking reduces the radius by one and moves the corner one pixel in so the
                  // centre stays put, down to a radius of minCropRadius. The move is undone if the
                  // centre would leave the screen.
                  case 1:
                        if (GameEngine.isHeld(2)) {
                              if (--cropRadius < minCropRadius) {
                                    cropRadius = minCropRadius;
                                    break;
                              }

                              ++cropX;
                              ++cropY;
                              if (cropX + cropRadius <= 175 && cropY + cropRadius <= 207) {
                                    break;
                              }

                              --cropX;
                              --cropY;
                              break;
                        }

                        // Growing needs room on every side, stops at radius 88, and moves the
                        // corner one pixel out to keep the centre.
                        if (GameEngine.isHeld(1) && cropX > 0 && cropY > 0 && cropX + (cropRadius << 1) < 175 && cropY + (cropRadius << 1) < 207) {
                              if (++cropRadius > 88) {
                                    cropRadius = 88;
                                    break;
                              }

                              --cropX;
                              --cropY;
                              if (cropX + cropRadius >= 0 && cropY + cropRadius >= 0) {
                                    break;
                              }

                              ++cropX;
                              ++cropY;
                        }
                        break;
                  default:
                        break;
                  }
                  return;
            // Won sequence: bursts and the scene keep animating until a level's end condition is
            // met or key 64 skips it. Then scores and the grade are set and the tally or a dialog
            // is shown.
            case 4:
                  boolean wonDone = false;
                  this.updateParticles();
                  this.updateGame();
                  switch(this.levelIndex) {
                  case 0:
                        --this.playerActor.y;
                        if (this.playerActor.y < -20) {
                              wonDone = true;
                        }
                        break;
                  case 1:
                        // System time is cut to int and compared with levelTimer. Since levelTimer
                        // starts at 0 the first step happens at once, so the sequence ends on the
                        // fourth step, about three seconds later.
                        if (Math.abs((int)System.currentTimeMillis() - this.levelTimer) > 1000) {
                              this.levelTimer = (int)System.currentTimeMillis();
                              ++this.levelStep;
                              if (this.levelStep > 3) {
                                    wonDone = true;
                                    this.levelStep = 0;
                              }
                        }
                        break;
                  case 2:
                        // Level 2 replays one shot per miss, from the last miss back: every third
                        // frame, if the previous shot has finished, the part comes back and a free
                        // rival is launched from its place.
                        if (this.shotsLeft > 0 && this.canShoot && ++this.shootTicks > 2) {
                              this.shootTicks = 0;
                              int index = this.shotsLeft - 1;
                              int[] point = this.playerActor.anchorPoint(this.playerActor.anchorIndex, this.headPart);
                              int slot = this.partOrder[index];
                              this.partShown[index] = 1;
                              point[0] += GameCanvas.returnOffsets[slot << 1];
                              point[1] += GameCanvas.returnOffsets[(slot << 1) + 1];

                              for(int i = 0; i < this.rivalActors.length; ++i) {
                                    if (this.rivalActors[i].mode == 0) {
                                          this.rivalActors[i].mode = 2;
                                          this.rivalActors[i].setPosition(point[0], point[1]);
                                          this.rivalActors[i].setState(0);
                                          this.canShoot = false;
                                          break;
                                    }
                              }
                        }

                        if (this.cycleCount == 3) {
                              wonDone = true;
                        }
                        break;
                  case 3:
                        if (this.cycleCount >= 1) {
                              wonDone = true;
                        }
                        break;
                  // Level 4 rides right 4 pixels a frame until x 264.
                  case 4:
                        if (this.playerActor.x < 264) {
                              this.playerActor.x += 4;
                              break;
                        }

                        wonDone = true;
                        break;
                  case 5:
                        if (this.playerActor.speedFactor > 4) {
                              wonDone = true;
                        }
                        break;
                  case 6:
                        // Level 6 first rises to y 160, then moves right 2 pixels a frame in frame
                        // 3 and ends past 264.
                        if (this.playerActor.y > 160) {
                              --this.playerActor.y;
                              break;
                        }

                        if (this.playerActor.frame == 3) {
                              this.playerActor.x += 2;
                              if (this.playerActor.x > 264) {
                                    wonDone = true;
                              }
                        }
                        break;
                  default:
                        break;
                  }

                  if (GameEngine.consumeKey(64)) {
                        wonDone = true;
                  }

                  if (wonDone) {
                        if (GameEngine.isDemo()) {
                              this.pendingExit = true;
                        }

                        // Scoring by mode: mode 0 goes straight to the finished grade, modes 1 and
                        // 2 add 1000 + lastEarned to their total and start the tally, and mode 3
                        // stores the entry's score and shows it in a dialog.
                        switch(playMode) {
                        case 0:
                              grade = gradeForPlay();
                              this.screenState = 7;
                              this.tallyPhase = 1;
                              this.tallyStep = 6;
                              this.pickPath();
                              break;
                        case 1:
                              grade = gradeForPlay();
                              this.pickPath();
                              int guessMultiplier = tierMultiplier();
                              // Mode 1: 2 misses at tier 0 earn 800, so bonusPoints is 1800.
                              lastEarned = (10 - guessCount) * 100 * guessMultiplier;
                              bonusPoints = 1000 + lastEarned;
                              levelScores[playMode - 1] += bonusPoints;
                              this.screenState = 7;
                              this.resetTally();
                              break;
                        case 2:
                              int timeMultiplier = tierMultiplier();
                              grade = gradeForPlay();
                              this.pickPath();
                              // Mode 2: 45 seconds left at tier 1 earn 45 * 10 * 2 = 900, so
                              // bonusPoints is 1900.
                              lastEarned = secondsLeft * 10 * timeMultiplier;
                              bonusPoints = 1000 + lastEarned;
                              levelScores[playMode - 1] += bonusPoints;
                              this.screenState = 7;
                              this.resetTally();
                              break;
                        case 3:
                              rankCleared[rankIndex - 1] = true;
                              int rankMultiplierValue = tierMultiplier();
                              // Mode 3 combines both measures: 30 seconds left and 4 misses at
                              // tier 0 give 1000 + 300 + 600 = 1900.
                              rankScores[rankIndex - 1] = (1000 + secondsLeft * 10 + (10 - guessCount) * 100) * rankMultiplierValue;
                              GameEngine.scoreMenu = GameEngine.createMessage(GameEngine.texts[33], GameEngine.texts[35] + "" + rankScores[rankIndex - 1], null, null);
                              GameEngine.showMenu(GameEngine.scoreMenu);
                              break;
                        default:
                              break;
                        }

                        GameCanvas.runCommand(3, 0);
                        return;
                  }
                  break;
            case 5:
                  // A confirmed entry restarts the text input with the same maximum length.
                  if (GameEngine.readInput() != null) {
                        GameEngine.startInput(null, GameEngine.inputMaxLength);
                  }
                  break;
            case 6:
                  // Intro state: the first step shows the level hint with playerSkill at once,
                  // since levelTimer starts at 0, and the next step about a second later switches
                  // to guessing.
                  if (Math.abs((int)System.currentTimeMillis() - this.levelTimer) > 1000) {
                        this.levelTimer = (int)System.currentTimeMillis();
                        switch(this.levelStep) {
                        case 0:
                              this.showHint(GameEngine.texts[250] + " " + playerSkill);
                              break;
                        default:
                              break;
                        }

                        ++this.levelStep;
                        if (this.levelStep > 1) {
                              this.screenState = 0;
                              this.levelStep = 0;
                              return;
                        }
                  }
                  break;
            case 7:
                  // After the tally, key 64 picks what comes next. Mode 0 returns to the main
                  // menu. For modes 1 and 2, every third level (playerSkill % 3 == 0, 0 included)
                  // opens the tip menu once and calls showTip after that, level 20 and above
                  // shows the final menu, and any other level goes straight to the next screen.
                  if (this.tallyStep >= 6) {
                        if (GameEngine.consumeKey(64)) {
                              if (playMode == 0) {
                                    GameEngine.showMenu(GameEngine.mainMenu);
                                    return;
                              }

                              if (playMode == 1 || playMode == 2) {
                                    if (playerSkill % 3 == 0) {
                                          if (tipMenuPending) {
                                                tipMenuPending = false;
                                                GameEngine.showMenu(GameEngine.tipMenu);
                                          } else {
                                                this.owner.showTip();
                                          }
                                    } else if (playerSkill >= 20) {
                                          levelLocked = false;
                                          this.owner.endGame();
                                          GameEngine.showMenu(GameEngine.infoMenu);
                                    } else {
                                          GameEngine.showCategories(true);
                                    }
                              }
                        }
                  } else if (GameEngine.consumeKey(64)) {
                        // skip the score count-up
                        if (this.tallyStep < 5) {
                              // Key 64 during counting jumps to the total line with its final
                              // value, or to the grade if the total is already counting; every
                              // line is filled with its final figure below.
                              this.tallyTicks = 0;
                              this.tallyStep = 5;
                              this.tallyValue = levelScores[playMode - 1];
                              this.tallyPhase = 5;
                        } else {
                              this.tallyPhase = 1;
                              this.tallyStep = 6;
                        }

                        this.panelLines[0] = GameEngine.texts[33] + " " + playerSkill;
                        this.panelLines[1] = "" + grade;
                        this.panelLines[2] = "1000";
                        if (playMode == 1) {
                              this.panelLines[3] = "" + (10 - guessCount) * 100;
                        } else if (playMode == 2 || playMode == 3) {
                              if (playMode == 3) {
                                    this.panelLines[3] = "" + lastEarned;
                              } else {
                                    this.panelLines[3] = "" + secondsLeft * 10;
                              }
                        }

                        if (playMode == 3) {
                              this.panelLines[4] = "" + rankScores[rankIndex - 1];
                        } else {
                              this.panelLines[4] = "" + bonusPoints;
                        }

                        if (playMode != 3) {
                              this.panelLines[5] = "" + levelScores[playMode - 1];
                        }
                        return;
                  }

                  // Counting order: phase 0 writes the header, 2 counts the base 0 to 1000 by 100,
                  // 3 counts the earned line, 4 counts the bonus, and 5 counts the total up from
                  // the previous total, then holds 30 frames and ends in phase 1 at step 6.
                  if (this.tallyStep != 7) {
                        switch(this.tallyPhase) {
                        case 0:
                              if (playMode != 3) {
                                    this.panelLines[0] = GameEngine.texts[33] + " " + playerSkill;
                              }

                              this.tallyStep = 1;
                              this.tallyPhase = 2;
                              return;
                        case 1:
                              return;
                        case 2:
                              this.panelLines[2] = "" + this.tallyValue;
                              this.tallyStep = 2;
                              this.tallyValue += 100;
                              if (this.tallyValue >= 1000) {
                                    this.panelLines[2] = "1000";
                                    this.tallyValue = 0;
                                    this.tallyPhase = 3;
                              }
                              return;
                        case 3:
                              this.panelLines[3] = "" + this.tallyValue;
                              this.tallyStep = 3;
                              this.tallyValue += 100;
                              // The earned line counts only up to half of lastEarned before the
                              // exact figure replaces it; with 800 it shows 0, 100, 200 and then
                              // the exact value.
                              if (this.tallyValue >= lastEarned / 2) {
                                    if (playMode == 1) {
                                          this.panelLines[3] = "" + (10 - guessCount) * 100;
                                    } else if (playMode == 2) {
                                          this.panelLines[3] = "" + secondsLeft * 10;
                                    } else if (playMode == 3) {
                                          this.panelLines[3] = "" + lastEarned;
                                    }

                                    this.tallyValue = 0;
                                    this.tallyPhase = 4;
                              }
                              return;
                        case 4:
                              this.panelLines[4] = "" + this.tallyValue;
                              this.tallyStep = 4;
                              this.tallyValue += 100;
                              if (this.tallyValue >= bonusPoints) {
                                    this.panelLines[4] = "" + bonusPoints;
                                    // The total counts from the total before this round, found as
                                    // the new total minus this round's bonus.
                                    this.tallyValue = levelScores[playMode - 1] - bonusPoints;
                                    this.tallyPhase = 5;
                                    this.tallyTicks = 0;
                              }
                              return;
                        case 5:
                              this.panelLines[5] = "" + this.tallyValue;
                              this.tallyValue += 100;
                              this.tallyStep = 5;
                              if (this.tallyValue >= levelScores[playMode - 1]) {
                                    this.tallyValue = levelScores[playMode - 1];
                                    // Once the count reaches the total it waits 30 frames before
                                    // the grade appears.
                                    if (++this.tallyTicks > 30) {
                                          this.panelLines[5] = "" + levelScores[playMode - 1];
                                          this.tallyPhase = 1;
                                          this.tallyStep = 6;
                                    }
                              }
                              return;
                        default:
                              return;
                        }
                  }
                  break;
            case 8:
                  return;
            case 9:
                  this.updateMinigame();
                  return;
            default:
                  break;
            }

      }

      /**
       * Grades by misses made beyond the tier's head start. Tier 0: none A, 1 to 3 B, 4 to 6 C.
       * Tier 1: none A, 1 to 2 B, 3 to 5 C. Tier 2: none A, 1 B, 2 C. Anything else is D; tier 1
       * with guessCount 5 has 2 extra misses and gets B.
       */
      private static char gradeForPlay() {
            switch(tier) {
            case 0:
                  if (guessCount < 1) {
                        return 'A';
                  }

                  if (guessCount >= 1 && guessCount <= 3) {
                        return 'B';
                  }

                  if (guessCount >= 3 && guessCount <= 6) {
                        return 'C';
                  }
                  break;
            case 1:
                  int misses = guessCount - 3;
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
            case 2:
                  int extra = guessCount - 6;
                  if (extra < 1) {
                        return 'A';
                  }

                  if (extra == 1) {
                        return 'B';
                  }

                  if (extra == 2) {
                        return 'C';
                  }
                  break;
            default:
                  break;
            }

            return 'D';
      }

      /**
       * Fills rows from top downward, blending from fromColor toward toColor. mix starts at 256 (1
       * percent after the shift) and gains 51200 / height per row, capped at 25600 (100 percent),
       * so the blend is complete about halfway down. With height 154 the step is 332 and the cap
       * comes after about 76 rows.
       */
      private static void fillSky(Graphics g, int height, int fromColor, int toColor, int top) {
            int step = 51200 / height;
            int mix = 256;

            for(int y = top; y < top + height; ++y) {
                  g.setColor(blendColor(fromColor, toColor, mix >> 8));
                  g.fillRect(0, y, 176, 1);
                  if ((mix += step) > 25600) {
                        mix = 25600;
                  }
            }

      }

      /**
       * Blends each 8-bit channel linearly by percent (0 to 100); addition binds tighter than the
       * shift, so each blended channel is shifted as a whole. A red channel of 200 toward 100 at
       * 25 percent gives 175.
       */
      public static int blendColor(int from, int to, int percent) {
            int red = from >> 16 & 255;
            int green = from >> 8 & 255;
            int blue = from & 255;
            return red + ((to >> 16 & 255) - red) * percent / 100 << 16 | green + ((to >> 8 & 255) - green) * percent / 100 << 8 | blue + ((to & 255) - blue) * percent / 100;
      }

      public static void log(String text) {
            System.out.println("" + text);
      }

      /**
       * Resets the clip to the whole 176 by 208 area before direct drawing, so nothing is cut by a
       * clip left from earlier drawing.
       */
      public static void setClipFull(Graphics g) {
            g.setClip(0, 0, 176, 208);
      }

      /**
       * Builds the table with a rotation recurrence that steps about one degree, since 57 is close
       * to the degrees in a radian. The starting 14592 is 256 * 57, so entries come out near 256 *
       * sin of the index in degrees; entry 1 is 4.
       */
      public static void initSinTable() {
            sinTable = new short[360];
            int cosValue = 14592;
            int sinValue = 0;

            for(int i = 0; i < 360; ++i) {
                  int value = sinValue / 57;
                  sinTable[i] = (short)value;
                  cosValue -= value;
                  sinValue += cosValue / 57;
            }

      }

      /**
       * Counts whole 32-pixel cells; 176 by 208 gives 5 * 6 = 30.
       */
      public static final int cellArea(int width, int height) {
            return (width >> 5) * (height >> 5);
      }

      /**
       * Angles that normalize to 0 or 180 return exactly 0; otherwise the table entry of the
       * normalized angle is returned, which already carries the sign: -30 reads entry 330.
       */
      public static int sinDegrees(int angle) {
            if (angle >= 0) {
                  int normalized = normalizeAngle(angle);
                  if (normalized != 0 && normalized != 180) {
                        return sinTable[normalized];
                  }

                  return 0;
            }

            int normalized = normalizeAngle(angle);
            if (normalized != 0 && normalized != 180) {
                  return sinTable[normalized];
            }

            return 0;
      }

      /**
       * Wraps any angle into 0 to 359 by repeated adding or subtracting of 360; -30 gives 330 and
       * 725 gives 5.
       */
      private static int normalizeAngle(int angle) {
            while(angle < 0) {
                  angle += 360;
            }

            while(angle >= 360) {
                  angle -= 360;
            }

            return angle;
      }

      /**
       * 8-bit fixed point: 3 becomes 768.
       */
      public static int toFixed(int value) {
            return value << 8;
      }

      /**
       * The arithmetic shift rounds down, so -1 (just below zero) becomes -1.
       */
      private static int fromFixed(int value) {
            return value >> 8;
      }

      /**
       * Multiplies two fixed-point values: 512 (2.0) with 384 (1.5) gives 768 (3.0). The product
       * must fit in an int before the shift.
       */
      public static int scaleBy(int value, int scale) {
            return scale * value >> 8;
      }

      /**
       * Solved when every cell, the empty one included, matches the goal layout.
       */
      private boolean isSolved() {
            for(int i = 0; i < this.boardState.length; ++i) {
                  if (this.boardState[i] != this.boardGoal[i]) {
                        return false;
                  }
            }

            return true;
      }

      /**
       * The goal is the nine letters with the last cell empty. The board starts equal to it, is
       * shuffled by legal moves only, and so can always be solved.
       */
      private void setupBoard(char[] letters) {
            for(int i = 0; i < this.boardState.length; ++i) {
                  this.boardState[i] = letters[i];
                  this.boardGoal[i] = letters[i];
            }

            this.boardState[this.boardState.length - 1] = '\0';
            this.boardGoal[this.boardGoal.length - 1] = '\0';
            this.emptyRow = 2;
            this.emptyCol = 2;
            int lastMove = -1;
            // The first move before the loop slides the tile above the gap into it.
            this.slideTile(3);
            int moves = 0;

            // shuffle with random moves that never undo the previous one
            while(moves < 16) {
                  // Sixteen successful random moves, never one that undoes the move before it.
                  // lastMove also records a move that failed at an edge, so the next choice avoids
                  // its opposite as well.
                  while(true) {
                        int move = GameEngine.randomInt(4);
                        if (isOpposite(lastMove, move)) {
                              continue;
                        }

                        boolean moved = this.slideTile(move);
                        lastMove = move;
                        if (moved) {
                              moves++;
                              break;
                        }
                  }
            }

      }

      /**
       * One slide per key press. Key 1 slides the tile below into the gap, key 2 the one above,
       * key 8 the one to the left and key 4 the one to the right.
       */
      private void readInput() {
            if (GameEngine.consumeKey(1)) {
                  this.slideTile(1);
                  return;
            }

            if (GameEngine.consumeKey(2)) {
                  this.slideTile(3);
                  return;
            }

            if (GameEngine.consumeKey(8)) {
                  this.slideTile(2);
                  return;
            }

            if (GameEngine.consumeKey(4)) {
                  this.slideTile(0);
            }

      }

      /**
       * Draws the goal as 16-pixel cells from (2, 18) and the play board as 24-pixel tiles from
       * (52, 68) inside a double frame. The empty cell shows an arrow toward each neighbour that
       * exists.
       */
      private void drawBoard(Graphics g) {
            int tileY = 68;
            setClipFull(g);
            int goalY = 18;
            g.setColor(16180515);
            g.drawRect(2, 18, 48, 48);
            g.setColor(16143395);
            g.drawRect(51, 67, 74, 74);
            g.setColor(16180515);
            g.drawRect(52, 68, 72, 72);

            for(int row = 0; row < 3; ++row) {
                  int goalX = 2;
                  int tileX = 52;

                  for(int col = 0; col < 3; ++col) {
                        char goal = this.boardGoal[row * 3 + col];
                        // The goal's empty cell is left blank.
                        if (goal != '\0') {
                              setClipFull(g);
                              g.setColor(16180515);
                              g.fillRect(goalX, goalY, 16, 16);
                              g.setColor(16143395);
                              g.drawRect(goalX, goalY, 16, 16);
                              TextRenderer.drawText(1, g, "" + goal, goalX + 8, goalY + 8, 3);
                        }

                        char tile = this.boardState[row * 3 + col];
                        if (tile != '\0') {
                              this.letterTiles[0].draw(g, tileX, tileY);
                              TextRenderer.drawText(0, g, "" + tile, tileX + 12, tileY + 12, 3);
                        } else {
                              // The gap's arrows depend only on its edges: none pointing off the
                              // board.
                              boolean canDown = true;
                              boolean canUp = true;
                              boolean canRight = true;
                              boolean canLeft = true;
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
                                    GameEngine.uiSprites[3].draw(g, GameCanvas.arrowOffsets[4] + tileX + 12 - (GameEngine.uiSprites[2].width >> 1), GameCanvas.arrowOffsets[5] + tileY + 24 - GameEngine.uiSprites[3].height);
                              }

                              if (canUp) {
                                    GameEngine.uiSprites[2].draw(g, GameCanvas.arrowOffsets[6] + tileX + 12 - (GameEngine.uiSprites[2].width >> 1), GameCanvas.arrowOffsets[7] + tileY);
                              }

                              if (canRight) {
                                    GameEngine.uiSprites[5].draw(g, GameCanvas.arrowOffsets[0] + tileX + 24 - GameEngine.uiSprites[5].width, GameCanvas.arrowOffsets[1] + tileY + 12 - (GameEngine.uiSprites[4].height >> 1));
                              }

                              if (canLeft) {
                                    GameEngine.uiSprites[4].draw(g, GameCanvas.arrowOffsets[2] + tileX, GameCanvas.arrowOffsets[3] + tileY + 12 - (GameEngine.uiSprites[4].height >> 1));
                              }
                        }

                        goalX += 16;
                        tileX += 24;
                  }

                  goalY += 16;
                  tileY += 24;
            }

      }

      /**
       * Direction pairs 0 and 2, and 1 and 3, cancel each other; setupBoard uses this to avoid
       * undoing a shuffle move.
       */
      private static boolean isOpposite(int previous, int next) {
            if (previous == 0 && next == 2) {
                  return true;
            } else if (previous == 2 && next == 0) {
                  return true;
            } else if (previous == 1 && next == 3) {
                  return true;
            } else {
                  return previous == 3 && next == 1;
            }
      }

      /**
       * Moves the neighbour of the gap into it: 0 the tile to the right, 1 below, 2 left, 3 above.
       * The gap takes its place; at an edge nothing changes and false is returned.
       */
      private boolean slideTile(int direction) {
            switch(direction) {
            case 0:
                  if (this.emptyCol < 2) {
                        char tile = this.boardState[this.emptyCol + 1 + this.emptyRow * 3];
                        this.boardState[this.emptyCol + 1 + this.emptyRow * 3] = '\0';
                        this.boardState[this.emptyCol + this.emptyRow * 3] = tile;
                        ++this.emptyCol;
                        return true;
                  }
                  break;
            case 1:
                  if (this.emptyRow < 2) {
                        char tile = this.boardState[this.emptyCol + (this.emptyRow + 1) * 3];
                        this.boardState[this.emptyCol + (this.emptyRow + 1) * 3] = '\0';
                        this.boardState[this.emptyCol + this.emptyRow * 3] = tile;
                        ++this.emptyRow;
                        return true;
                  }
                  break;
            case 2:
                  if (this.emptyCol > 0) {
                        char tile = this.boardState[this.emptyCol - 1 + this.emptyRow * 3];
                        this.boardState[this.emptyCol - 1 + this.emptyRow * 3] = '\0';
                        this.boardState[this.emptyCol + this.emptyRow * 3] = tile;
                        --this.emptyCol;
                        return true;
                  }
                  break;
            case 3:
                  if (this.emptyRow > 0) {
                        char tile = this.boardState[this.emptyCol + (this.emptyRow - 1) * 3];
                        this.boardState[this.emptyCol + (this.emptyRow - 1) * 3] = '\0';
                        this.boardState[this.emptyCol + this.emptyRow * 3] = tile;
                        --this.emptyRow;
                        return true;
                  }
                  break;
            default:
                  break;
            }

            return false;
      }
}
