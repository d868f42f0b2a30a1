/*
 * Runs one playing session of a letter-guessing game on a 128×160 screen. The constructor takes a
 * mode, chooses a level and scene, and loads that scene's sprites and animations. startWord or
 * initPuzzle must then build the answer lines, because drawFrame reads them. Each frame, update()
 * advances a state machine (0 guessing, 1 lost, 4 solved, 6 level intro, 7 score tally, 9 bonus
 * round) and paint() draws the matching view. A wrong guess raises roundNo, and playAction turns
 * that count into the current scene's animation. Many fields are static and outlive the instance,
 * so scores, rewards, per-player results and the 20-entry buffers carry across levels and menus.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

	/**
	 * Owner screen, called back to end the game or start the bonus round.
	 */
	private GameScreen2 screen;

	/**
	 * Zero-based rank from scoreRank for the latest high score; the alert shows it plus one.
	 */
	private static int lastRank = 0;

	/**
	 * Running score per mode, indexed by gameMode - 1, so only modes 1 to 3 have a slot.
	 */
	public static int[] scores = new int[3];

	/**
	 * Score for the level just solved, always 1000 plus bonus; the tally counts up to it.
	 */
	private static int total = 0;

	/**
	 * Bonus part of the level score: (10 - roundNo) * 100 * multiplier in mode 1, secondsLeft * 10
	 * * multiplier in mode 2.
	 */
	private static int bonus = 0;

	/**
	 * Letter 'A' to 'D' from pickGrade; it selects the grade sprite, its outline path and its
	 * colour triple.
	 */
	private static char grade = '\0';

	/**
	 * Screen state read by update and paint: 0 guessing, 1 lost, 3 and 8 idle, 4 solved, 5 text
	 * entry, 6 level intro, 7 score tally, 9 bonus round.
	 */
	public int state;

	public static boolean[] trackEnabled = {true, true, true};

	/**
	 * True until the first bonus round, which shows its intro menu; after that, bonus rounds start
	 * at once.
	 */
	private static boolean showIntro = true;

	/**
	 * Bonus round type: 0 catch falling letters, 1 sliding 3x3 letter puzzle, 2 type the
	 * unscrambled word; also picks title text 68 + kind.
	 */
	int kind = 0;

	/**
	 * Phase of the bonus round: 0 waiting for a key, 1 playing, 2 finished and waiting for a key.
	 */
	static int subState = 0;

	/**
	 * Game mode set by the constructor; 2 and 3 are timed, and 3 is the multi-player mode whose
	 * words come from the players.
	 */
	public static int gameMode;

	/**
	 * Current level number; it indexes the 20-slot entry buffers, a multiple of 3 leads to a bonus
	 * round and 20 or more ends the game.
	 */
	static int levelIndex = 0;

	/**
	 * Three parallel 20-slot buffers (two bytes and a short per slot) where -1 marks an empty
	 * slot; writeEntry fills the slot at levelIndex.
	 */
	private static byte[] entryCategory;

	private static byte[] entryTopic;

	private static short[] entryWord;
	private static int levelCount = GameScreen.levelOrder.length;
	private int scene = GameScreen.levelOrder[0];
	/**
	 * When not -1, replaces the requested scene in loadScene, except on specialLevel 19.
	 */
	public static int forcedScene = -1;
	/**
	 * Scratch sprite array reused for each Animation.load in loadScene; it is replaced between
	 * loads so each animation keeps the array it was loaded with.
	 */
	private Sprite[] sprites;
	private Sprite[] subSprites;
	private Animation aSprite;
	/**
	 * Secondary animations whose role depends on the scene: flying pieces, falling fragments,
	 * exhaust puffs, car parts or water tiles. Their mode field is a per-scene small state code.
	 */
	private Animation[] pieces;
	/**
	 * Per-scene helper animations, such as the parented figures of scene 0 or the dropped items of
	 * scene 4, again driven by their mode field.
	 */
	private Animation[] movers;
	/**
	 * Index from aSprite.findPart of the part that positions drops, weights or car parts in scenes
	 * 3 to 5.
	 */
	private int anchorIndex;
	/**
	 * Alphabet from text 116, used to build the list of letters not in the answer.
	 */
	private static char[] alphabetChars;
	/**
	 * Distinct letters of the answer still hidden; the level is won when the last one is guessed.
	 */
	static char[] pendingLetters;
	/**
	 * Alphabet letters absent from the answer, minus every wrong guess already made.
	 */
	static char[] remaining;
	static char[] answerChars;
	static String categoryName;
	static String puzzleTitle;
	/**
	 * Puzzle title wrapped to the width left beside the timer sprite, one string per drawn line.
	 */
	private static String[] hintLines;
	private int puzzleIndex;
	static int secondsLeft;
	/**
	 * Wall-clock time in milliseconds at which the next one-second tick of secondsLeft is due.
	 */
	private static long nextTickTime;
	/**
	 * Misses allowed before the round is lost; set to 10 on every new word.
	 */
	private int maxRounds;
	/**
	 * Misses so far, including the head start set by difficulty; the HUD shows 10 - roundNo as
	 * guesses left.
	 */
	static int roundNo;
	/**
	 * Follows roundNo step for step; scenes 1 and 5 use it to choose the frame sequence or the car
	 * part to throw.
	 */
	static int roundStep;
	private Sprite[] keyButtons = null;
	private Sprite[] usedKeyButtons = null;
	private Sprite[] panelSprites = null;
	private Sprite[] effectSprites = null;
	private Sprite[] beamSprites = null;
	private Sprite usedMark = null;
	private Sprite backdrop = null;
	/**
	 * Multi-tap cursor: wordRow is the index of the pressed key in textInputKeys, wordCol the
	 * letter within texts[108 + wordRow], and cursorLetter that letter.
	 */
	private int wordRow = 0;
	private int wordCol = 0;
	private char cursorLetter;
	/**
	 * Per key row, per letter: 1 once that letter has been submitted, so it is drawn greyed and
	 * refused again in normal play.
	 */
	static byte[][] usedKeys = new byte[8][];
	/**
	 * Wrong guesses kept in ascending character order for the slide-in panel.
	 */
	static String wrongLetters = "";
	static int lastCategory;
	static int lastWord;
	/**
	 * X of the wrong-letter panel, parked off the left edge and eased to 0 while shift is held.
	 */
	private int wrongListX = 0;
	private static int minCropRadius = GameScreen2.scaleBy75(20);
	private static int cropRadius = minCropRadius;
	private static int cropX = 64 - minCropRadius;
	private static int cropY = 80 - minCropRadius;
	private Sprite hillBack;
	private Sprite hillFront;
	private Sprite[] clouds;
	private Sprite[] flashSprites;
	private Sprite[] gradeSprites;
	/**
	 * Frames left for the key flash and which flash plays: 0 after a hit, 1 after a miss.
	 */
	private int popupTimer;
	private int popupIndex;
	/**
	 * Four tile positions for two looping layers: slots 0 and 1 tile one layer, slots 2 and 3 the
	 * other. Scene 6 stores slots 0 and 1 in 8.8 fixed point instead.
	 */
	private int[] scrollX = new int[4];
	private int[] scrollY = new int[4];
	private int[] scrollWidth = new int[4];
	/**
	 * Cloud position in 8.8 fixed point, with velocity cloudVel and sprite cloudIndex.
	 */
	private int cloudX;
	private int cloudY;
	private int cloudVel;
	private int cloudIndex;
	private int headPart;
	private int messageTimer = 0;
	private String message = "";
	/**
	 * Pool of 25 letter-burst effects held as parallel arrays; a slot is free while its effActive
	 * entry is 0.
	 */
	private short[] effX = new short[25];
	private short[] effY = new short[effX.length];
	private short[] effDelay = new short[effX.length];
	/**
	 * Per-slot effect state: 0 free, 1 waiting for its delay, 2 playing frames 0 to 3.
	 */
	private short[] effActive = new short[effX.length];
	private short[] effFrame = new short[effX.length];
	private short[] effCounter = new short[effX.length];
	/**
	 * Answer cell (row, column) that an effect reveals when it finishes; -1 means it reveals
	 * nothing.
	 */
	private short[] effHitRow = new short[effX.length];
	private short[] effHitCol = new short[effX.length];
	private Sprite[] sceneSprites;
	/**
	 * When 19, scenes load a different variant: scene 1 adds the extra head part and modes 2 and 3
	 * force level 1.
	 */
	static int specialLevel;
	public static Sprite bigSprite = null;
	public static Sprite smallSprite = null;
	private static boolean firstMenu = true;
	/**
	 * Order in which scene 5 throws its nine car parts, indexed by roundStep - 1; even indices fly
	 * right, odd ones left.
	 */
	private static int[] spriteOrder = {0, 1, 2, 7, 8, 5, 6, 3, 4};
	private int shineX = 0;
	private int smokeDelay = 0;
	/**
	 * Vertical offset of the answer panel; during the tally it grows by 4 per frame up to 80,
	 * sliding the panel down.
	 */
	private int panelOffset = 0;
	/**
	 * Milliseconds left on the reward that ignores wrong guesses (pendingAction 2); updateScene
	 * removes 60 per frame.
	 */
	private static int hintTimer;
	static int difficulty = 0;
	static int playerCount = 2;
	/**
	 * Player whose turn it is in mode 3; it is one-based there, because scoreValues and scoreSaved
	 * are indexed with activePlayer - 1.
	 */
	static int activePlayer = 0;
	/**
	 * In mode 3, prevWord becomes both category and title, and wordFromPlayer becomes the answer.
	 */
	static String prevWord = "";
	static String wordFromPlayer = "";
	static boolean recordScore = false;
	static boolean skipIntro = false;
	/**
	 * False while the constructor plays the difficulty head start, so scene 4 places dropped items
	 * and moves the bike without launch velocities.
	 */
	private boolean started = false;
	private int flyTick = 0;
	/**
	 * Six background flies for scene 6: position and frame per fly, all restarted by resetFlies.
	 */
	private int[] flyX = new int[6];
	private int[] flyY = new int[flyX.length];
	private int[] flyFrame = new int[flyX.length];
	static int chosenLevel;
	private static int cycleIndex = 0;
	/**
	 * Name, saved flag and score for up to eight players in mode 3; showScores sorts names and
	 * scores together.
	 */
	static String[] names = {"", "", "", "", "", "", "", ""};
	private static boolean[] scoreSaved = {false, false, false, false, false, false, false, false};
	private static int[] scoreValues = {0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Three outline colours per grade, read at gradeIndex * 3 from outermost to innermost.
	 */
	private int[] colors = {2183186, 4494635, 6936647, 1136232, 1606559, 2144479, 5583627, 10576150, 14649120,
			6628638, 10566449, 14177607};
	/**
	 * Answer text wrapped into lines of characters, with a parallel hit map where 0 draws an
	 * underscore and 1 shows the letter.
	 */
	static char[][] lines;
	static byte[][] lineHits;
	/**
	 * Number of words in each of the six categories; the last category has 9, which is why its
	 * lists start at text 232 rather than 233.
	 */
	static final int[] levelSizes = {
		10, 10, 10, 10, 10, 9
	};
	/**
	 * One permutation row per category; shuffleTables swaps pairs inside each row, so every row
	 * stays a permutation of its values.
	 */
	static byte[][] shuffleRows = {
		{
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9
		}, {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9
		}, {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9
		}, {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9
		}, {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9
		}, {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 0
		}
	};
	static byte[] shuffleState = {
		0, 0, 0, 0, 0, 0, 0
	};
	private String puzzleText = "";
	private int animCounter = 0;
	/**
	 * Scene 2 face parts still to restore after a win; it starts at roundNo and drops by one as
	 * each returning piece ends.
	 */
	private int pendingCount;
	private int keyIndexA = 0;
	/**
	 * Two six-key sequences checked in state 0: completing keySeqA wins the level at once, and
	 * completing keySeqB sets cheat so the answer is printed.
	 */
	private int[] keySeqA = {
		42, 48, 35, 42, 48, 35
	};

	private int keyIndexB = 0;
	private int[] keySeqB = {
		35, 42, 35, 42, 48, 48
	};

	/**
	 * When set, drawFrame prints the answer text under the HUD.
	 */
	private static boolean cheat = false;

	/**
	 * Index of the letter lifted in the popup text wave, and the frame counter that moves it on
	 * every second frame.
	 */
	private int waveIndex = 1;

	private int waveTick = 0;

	private String popupText = "";

	/**
	 * partOrder maps a miss number to the face part slot that falls off in scene 2; partEnabled
	 * marks which parts are still drawn on the face.
	 */
	private int[] partOrder;

	private int[] partEnabled;

	/**
	 * Pool of 10 short beam animations held as parallel arrays; beamActive is 1 while a slot
	 * plays.
	 */
	private int[] beamX;

	private int[] beamY;

	private int[] beamActive;

	private int[] beamFrame;

	private int[] beamTicks;

	private int textOffsetY;

	private int textOffsetX;

	/**
	 * Level number shown per player in mode 3, read at activePlayer - 1.
	 */
	private int[] playerLevels;

	public static int bonusRows = 0;

	/**
	 * Time in milliseconds, cast to int, of the last one-second phase step, and the number of
	 * steps taken in the intro and win phases.
	 */
	private int phaseTime;

	private int phaseCount;

	/**
	 * Closed outlines as x,y pairs in pixels around a centre; drawShape scales them for the hit
	 * and miss sparks.
	 */
	private int[] sparkA;

	private int[] sparkB;

	/**
	 * Grade outlines A to D, chosen by pickGradePath and drawn shrinking around the grade sprite.
	 */
	private int[] pathA;

	private int[] pathB;

	private int[] pathC;

	private int[] pathD;

	/**
	 * Outline scale in 8.8 fixed point (256 means unscaled); sprites appear once it falls below 2
	 * << 8.
	 */
	private int popupZoom;

	private int[] activePath;

	/**
	 * Height of the tally box, growing from 2 to 100 before any rows are drawn.
	 */
	private int panelHeight;

	/**
	 * How many tally rows are shown; 6 means the count is done and the grade is drawn.
	 */
	private int panelStep;

	private int panelTick;

	/**
	 * Which tally row is counting (0 start, 2 base, 3 bonus, 4 level total, 5 running score, 1
	 * idle), with rowValue as its current number.
	 */
	private int rowMode;

	private int rowValue;

	private String[] rowTexts;

	/**
	 * Five falling-letter slots of four ints each: active flag, x, y and the letter's char code.
	 */
	private int[] flyingLetters;

	private int letterTimer;

	/**
	 * Bonus round 0 score, 10 per caught letter; 250 or more earns a reward.
	 */
	private int totalScore;

	private static int savedCount = 0;

	/**
	 * Bonus words already given, so the unscramble round does not repeat them; savedCount is the
	 * next free slot.
	 */
	private static String[] usedWords = {
		"", "", "", "", "", "", "", ""
	};

	private String bonusCategory;

	private String currentWord;

	private String scrambled;

	/**
	 * Unscramble round: the shown scrambled letters, the answer letters and the typed letters,
	 * with underscores for letters not yet typed.
	 */
	private char[] swappedChars;

	private char[] wordChars;

	private char[] guessChars;

	/**
	 * Position in the unscramble answer where the next correct letter goes.
	 */
	private int cursorIndex;

	/**
	 * Falling-letter speed in pixels per frame; tickTimer raises it every 15 seconds up to 8.
	 */
	private int speedFactor;

	private int animFrame;

	private int animTick;

	/**
	 * Reward earned in a bonus round and used in the next word: -1 none, 0 reveal one letter at
	 * the start, 1 ignore the next wrong guess, 2 ignore wrong guesses while hintTimer runs.
	 */
	static int pendingAction = -1;

	/**
	 * Set in demo play when an ending animation completes, so update idles instead of opening
	 * menus.
	 */
	private boolean exitRequested;

	/**
	 * Scene 2 lets only one returning face piece fly at a time; slotFree goes false when one
	 * launches and true when it finishes.
	 */
	private boolean slotFree;

	private int throttle;

	private static short[] sinTable;

	/**
	 * Sliding puzzle cells in row-major order, three per row, where '\0' is the blank; boardGoal
	 * is the target layout.
	 */
	private char[] boardNow;

	private char[] boardGoal;

	private char[] puzzleLetters;

	/**
	 * Row and column of the blank cell in boardNow.
	 */
	private int blankRow;

	private int blankCol;

	/**
	 * Allocates the three 20-slot buffers and marks every slot empty with -1; call it before
	 * loadBuffers or writeEntry.
	 */
	static void resetBuffers() {
		entryCategory = new byte[20];
		entryTopic = new byte[20];
		entryWord = new short[20];

		for (int i = 0; i < 20; i++) {
			entryCategory[i] = -1;
			entryTopic[i] = -1;
			entryWord[i] = -1;
		}
	}

	/**
	 * Stores one record in the slot for the current level, so levelIndex must be 0 to 19; the
	 * values are narrowed to byte, byte and short.
	 */
	static void writeEntry(int category, int topic, int word) {
		GameWorld.entryCategory[levelIndex] = (byte) category;
		GameWorld.entryTopic[levelIndex] = (byte) topic;
		GameWorld.entryWord[levelIndex] = (short) word;
	}

	/**
	 * Writes all 20 slots interleaved as byte, byte, short (80 bytes); loadBuffers must read the
	 * same order.
	 */
	static void saveBuffers(DataOutputStream dos) {
		try {
			for (int i = 0; i < 20; i++) {
				dos.writeByte(GameWorld.entryCategory[i]);
				dos.writeByte(GameWorld.entryTopic[i]);
				dos.writeShort(GameWorld.entryWord[i]);
			}
		} catch (Exception ioe) {
			// Any stream error ends writing silently, so the output may hold only part of the
			// records.
			return;
		}
	}

	/**
	 * Reads back the 80 bytes written by saveBuffers into the existing arrays; stopping early on
	 * an error leaves the slots not yet read unchanged.
	 */
	static void loadBuffers(DataInputStream dis) {
		try {
			for (int i = 0; i < 20; i++) {
				GameWorld.entryCategory[i] = dis.readByte();
				GameWorld.entryTopic[i] = dis.readByte();
				GameWorld.entryWord[i] = dis.readShort();
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Linear search over all 20 slots for a record matching all three values; passing three -1
	 * values matches an empty slot.
	 */
	static boolean hasEntry(int category, int topic, int word) {
		for (int i = 0; i < 20; i++) {
			if (GameWorld.entryCategory[i] == category && GameWorld.entryTopic[i] == topic && GameWorld.entryWord[i] == word) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the assets of one scene. Every reference is cleared first, so a failed load leaves
	 * nulls behind rather than the previous scene's objects. Each case loads sprites into a fresh
	 * array and binds them with Animation.load from a resource stream. Any exception ends loading
	 * silently, leaving the scene partly built.
	 */
	private void loadScene(int scene) {
		if (forcedScene != -1 && specialLevel != 19) {
			scene = forcedScene;
		}
		// Demo play always shows the scene chosen for the selected demo slot, after any forced
		// scene.
		if (GameScreen2.isDemo()) {
			scene = GameScreen2.levelChoices[GameScreen2.selectedSlot];
		}

		this.scene = scene;
		this.aSprite = null;
		this.pieces = null;
		this.movers = null;
		this.sceneSprites = null;
		this.backdrop = null;
		this.phaseTime = 0;
		this.subSprites = null;
		this.sprites = null;

		// Scene 0: a main figure with ten parented movers and ten pieces that fly in from the
		// sides.
		switch (this.scene) {
		case 0:
			initLayers();

			try {
				this.aSprite = new Animation(64, GameScreen.scene0Y);
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(
						GameScreen2.loadResource(65549)));
				this.sprites = new Sprite[3];
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65624));
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65627));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65628));
				// The main figure sways; swingY and swingAmplitude are applied by Animation.
				this.aSprite.load(dataInputStream, this.sprites);
				this.aSprite.swingY = true;
				this.aSprite.swingAmplitude = 5;
				dataInputStream.close();
				dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65554)));
				this.pieces = new Animation[10];
				this.pieces[0] = new Animation(10, 10);
				this.sprites = new Sprite[4];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65556));
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65557));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65558));
				this.sprites[3] = new Sprite(GameScreen2.loadResource(65559));
				this.pieces[0].load(dataInputStream, this.sprites);

				// Extra pieces copy the frame data of piece 0 instead of reading the stream again;
				// their random start positions are replaced just below.
				for (int i = 1; i < this.pieces.length; ++i) {
					this.pieces[i] = new Animation(GameScreen2.randomInt(128), GameScreen2.randomInt(160));
					this.pieces[i].copyFrom(this.pieces[0]);
				}

				dataInputStream.close();
				dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65538)));
				this.movers = new Animation[10];
				this.movers[0] = new Animation(10, 10);
				this.sprites = new Sprite[9];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65539));
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65540));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65541));
				this.sprites[3] = new Sprite(GameScreen2.loadResource(65542));
				this.sprites[4] = new Sprite(GameScreen2.loadResource(65543));
				this.sprites[5] = new Sprite(GameScreen2.loadResource(65544));
				this.sprites[6] = new Sprite(GameScreen2.loadResource(65545));
				this.sprites[7] = new Sprite(GameScreen2.loadResource(65546));
				this.sprites[8] = new Sprite(GameScreen2.loadResource(65652));
				this.movers[0].load(dataInputStream, this.sprites);

				for (int i = 1; i < this.movers.length; ++i) {
					this.movers[i] = new Animation(GameScreen2.randomInt(128), GameScreen2.randomInt(160));
					this.movers[i].copyFrom(this.movers[0]);
					this.movers[i].seq = GameScreen2.randomInt(8);
				}

				// Each mover takes an (x, y) pair from xOffsets at 2i and 2i+1, is parented to the
				// main figure and starts hidden at a random frame of its sequence.
				for (int i = 0; i < 10; ++i) {
					this.movers[i].setPosition(GameScreen.xOffsets[i << 1] + GameScreen.spacingX,
							GameScreen.xOffsets[(i << 1) + 1] - GameScreen.tickOffset);
					this.movers[i].parent = this.aSprite;
					this.movers[i].seq = GameScreen.stepTable[i];
					this.movers[i].currentFrame = GameScreen2.randomInt(
							this.movers[i].frameData[this.movers[i].seq].length);
					this.movers[i].visible = false;
				}

				// Pieces start at their mover's absolute position and are then pushed to a screen
				// edge: a mover at absolute x 40 (under 64) starts its piece at x 0 moving right
				// at 2 with sequence 0, and one at 90 starts at x 128 moving left with sequence 2.
				for (int i = 0; i < this.pieces.length; ++i) {
					this.pieces[i].posX = this.movers[i].posX + this.movers[i].parent.posX;
					this.pieces[i].posY = this.movers[i].posY + this.movers[i].parent.posY
							- GameScreen.tickOffset;
					if (this.pieces[i].posX < 64) {
						this.pieces[i].posX = 0;
						this.pieces[i].velX = 2;
						this.pieces[i].setSequence(0);
					} else {
						this.pieces[i].posX = 128;
						this.pieces[i].velX = -2;
						this.pieces[i].setSequence(2);
					}

					this.pieces[i].mode = 0;
				}

				dataInputStream.close();
				return;
			} catch (Exception e) {
				return;
			}
		case 1:
			try {
				this.aSprite = new Animation(74, GameScreen.scene1Y);
				this.sceneSprites = new Sprite[3];
				this.sceneSprites[0] = new Sprite(GameScreen2.loadResource(65560));
				this.sceneSprites[1] = new Sprite(GameScreen2.loadResource(65561));
				this.sceneSprites[2] = new Sprite(GameScreen2.loadResource(65562));
				DataInputStream dataInputStream;
				// Scene 1: level 19 uses a different animation stream that expects 26 sprites
				// instead of 25; slot 25 is filled just below.
				if (specialLevel == 19) {
					dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65551)));
					this.sprites = new Sprite[26];
				} else {
					dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65550)));
					this.sprites = new Sprite[25];
				}

				byte[] data = GameScreen2.loadResource(65569);
				this.sprites[15] = new Sprite(data);
				data = GameScreen2.loadResource(65570);
				this.sprites[16] = new Sprite(data);
				data = GameScreen2.loadResource(65571);
				this.sprites[1] = new Sprite(data);
				data = GameScreen2.loadResource(65572);
				this.sprites[2] = new Sprite(data);
				data = GameScreen2.loadResource(65573);
				this.sprites[3] = new Sprite(data);
				data = GameScreen2.loadResource(65583);
				this.sprites[0] = new Sprite(data);
				data = GameScreen2.loadResource(65609);
				this.sprites[12] = new Sprite(data);
				data = GameScreen2.loadResource(65610);
				this.sprites[13] = new Sprite(data);
				data = GameScreen2.loadResource(65611);
				this.sprites[14] = new Sprite(data);
				data = GameScreen2.loadResource(65618);
				this.sprites[17] = new Sprite(data);
				data = GameScreen2.loadResource(65619);
				this.sprites[19] = new Sprite(data);
				data = GameScreen2.loadResource(65654);
				this.sprites[18] = new Sprite(data);
				data = GameScreen2.loadResource(65655);
				this.sprites[20] = new Sprite(data);
				data = GameScreen2.loadResource(65658);
				this.sprites[10] = new Sprite(data);
				data = GameScreen2.loadResource(65659);
				this.sprites[11] = new Sprite(data);
				data = GameScreen2.loadResource(65665);
				this.sprites[4] = new Sprite(data);
				data = GameScreen2.loadResource(65666);
				this.sprites[5] = new Sprite(data);
				data = GameScreen2.loadResource(65667);
				this.sprites[6] = new Sprite(data);
				data = GameScreen2.loadResource(65673);
				this.sprites[21] = new Sprite(data);
				data = GameScreen2.loadResource(65674);
				this.sprites[22] = new Sprite(data);
				data = GameScreen2.loadResource(65675);
				this.sprites[23] = new Sprite(data);
				data = GameScreen2.loadResource(65676);
				this.sprites[24] = new Sprite(data);
				data = GameScreen2.loadResource(65678);
				this.sprites[7] = new Sprite(data);
				data = GameScreen2.loadResource(65679);
				this.sprites[8] = new Sprite(data);
				data = GameScreen2.loadResource(65680);
				this.sprites[9] = new Sprite(data);
				if (specialLevel == 19) {
					this.sprites[25] = new Sprite(GameScreen2.loadResource(65612));
				}

				this.aSprite.load(dataInputStream, this.sprites);
				// The "Bighead" part is drawn again on top in drawFrame for level 19.
				if (specialLevel == 19) {
					this.headPart = this.aSprite.findPart("Bighead");
				}

				dataInputStream.close();
				return;
			} catch (Exception e) {
				return;
			}
		case 2:
			// Scene 2: a face whose parts drop off on each miss; movers[0] holds one frame per
			// face part and pieces holds 20 falling fragments.
			this.backdrop = new Sprite(GameScreen2.loadResource(65602));

			try {
				this.aSprite = new Animation(64, GameScreen.scene2Y);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65603)));
				this.sprites = new Sprite[5];
				this.sprites[4] = new Sprite(GameScreen2.loadResource(65598));
				this.sprites[3] = new Sprite(GameScreen2.loadResource(65626));
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65670));
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65671));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65672));
				this.aSprite.load(dis, this.sprites);
				dis.close();
				dis = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65631)));
				this.movers = new Animation[1];
				this.movers[0] = new Animation(10, 10);
				this.sprites = new Sprite[10];
				this.sprites[9] = new Sprite(GameScreen2.loadResource(65633));
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65632));
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65634));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65635));
				this.sprites[3] = new Sprite(GameScreen2.loadResource(65636));
				this.sprites[4] = new Sprite(GameScreen2.loadResource(65637));
				this.sprites[5] = new Sprite(GameScreen2.loadResource(65638));
				this.sprites[6] = new Sprite(GameScreen2.loadResource(65639));
				this.sprites[7] = new Sprite(GameScreen2.loadResource(65640));
				this.sprites[8] = new Sprite(GameScreen2.loadResource(65641));
				this.movers[0].load(dis, this.sprites);
				// Part of the face used as origin for faceOffsets when drawing and knocking off
				// parts.
				this.headPart = this.aSprite.findPart("Face_blank");
				dis.close();
				dis = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65645)));
				this.sprites = new Sprite[2];
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65643));
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65644));
				// Fragments start idle (mode 0); playAction and the win phase claim free ones by
				// mode.
				this.pieces = new Animation[20];
				this.pieces[0] = new Animation(10, 10);
				this.pieces[0].load(dis, this.sprites);
				this.pieces[0].mode = 0;

				for (int i = 1; i < this.pieces.length; ++i) {
					this.pieces[i] = new Animation(GameScreen2.randomInt(128), GameScreen2.randomInt(160));
					this.pieces[i].copyFrom(this.pieces[0]);
					this.pieces[i].mode = 0;
				}

				dis.close();
				return;
			} catch (Exception e) {
				return;
			}
		case 3:
			this.backdrop = new Sprite(GameScreen2.loadResource(65684));
			this.aSprite = new Animation(64, GameScreen.scene3Y);

			try {
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(
						GameScreen2.loadResource(65683)));
				this.sprites = new Sprite[5];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65547));
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65567));
				this.sprites[3] = new Sprite(GameScreen2.loadResource(65608));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65625));
				this.sprites[4] = new Sprite(GameScreen2.loadResource(65629));
				this.aSprite.load(dataInputStream, this.sprites);
				// Scene 3: anchorIndex locates the weight bar, whose frame in movers[0] is chosen
				// from roundNo while drawing.
				this.anchorIndex = this.aSprite.findPart("Weight_barshort");
				dataInputStream.close();
				// The weight animation reuses two of the sprites just loaded rather than loading
				// them again.
				this.subSprites = new Sprite[2];
				this.subSprites[0] = this.sprites[2];
				this.subSprites[1] = this.sprites[4];
				dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65685)));
				this.movers = new Animation[1];
				this.movers[0] = new Animation(0, 0);
				this.movers[0].load(dataInputStream, this.subSprites);
				dataInputStream.close();
				return;
			} catch (Exception e) {
				return;
			}
		case 4:
			this.sceneSprites = new Sprite[2];
			this.sceneSprites[1] = new Sprite(GameScreen2.loadResource(65552));
			this.sceneSprites[0] = new Sprite(GameScreen2.loadResource(65553));
			// Scene 4: two scrolling ground layers, each tiled twice; the second tile starts one
			// width to the right so the pair covers the screen.
			this.scrollX[0] = 0;
			this.scrollX[1] = this.sceneSprites[0].width;
			this.scrollWidth[0] = this.sceneSprites[0].width;
			this.scrollWidth[1] = this.sceneSprites[0].width;
			this.scrollX[2] = 0;
			this.scrollX[3] = this.sceneSprites[1].width;
			this.scrollWidth[2] = this.sceneSprites[1].width;
			this.scrollWidth[3] = this.sceneSprites[1].width;
			// The main figure starts on the ground, not airborne; aux holds its scroll speed, and
			// playAction changes it.
			this.aSprite = new Animation(64, GameScreen.yBottom);
			this.aSprite.finished = false;

			try {
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(
						GameScreen2.loadResource(65647)));
				this.sprites = new Sprite[7];
				byte[] animData = GameScreen2.loadResource(65555);
				this.sprites[6] = new Sprite(animData);
				animData = GameScreen2.loadResource(65568);
				this.sprites[1] = new Sprite(animData);
				animData = GameScreen2.loadResource(65600);
				this.sprites[5] = new Sprite(animData);
				animData = GameScreen2.loadResource(65606);
				this.sprites[4] = new Sprite(animData);
				animData = GameScreen2.loadResource(65607);
				this.sprites[2] = new Sprite(animData);
				animData = GameScreen2.loadResource(65686);
				this.sprites[0] = new Sprite(animData);
				animData = GameScreen2.loadResource(65687);
				this.sprites[3] = new Sprite(animData);
				this.aSprite.load(dataInputStream, this.sprites);
				this.aSprite.aux = GameScreen.bikeSpeed;
				this.anchorIndex = this.aSprite.findPart("bike");
				dataInputStream.close();
				this.movers = new Animation[10];
				dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65646)));
				this.sprites = new Sprite[2];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65649));
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65650));
				this.movers[0] = new Animation(0, 0);
				// Movers in mode 1 wait on the figure until spawnMover throws them; pieces are
				// exhaust puffs, idle in mode 0.
				this.movers[0].mode = 1;
				this.movers[0].load(dataInputStream, this.sprites);

				for (int i = 1; i < this.movers.length; ++i) {
					this.movers[i] = new Animation(0, 0);
					this.movers[i].copyFrom(this.movers[0]);
					this.movers[i].mode = 1;
				}

				dataInputStream.close();
				this.pieces = new Animation[10];
				dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65648)));
				this.sprites = new Sprite[1];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65668));
				this.pieces[0] = new Animation(0, 0);
				this.pieces[0].mode = 0;
				this.pieces[0].load(dataInputStream, this.sprites);

				for (int i = 1; i < this.pieces.length; ++i) {
					this.pieces[i] = new Animation(0, 0);
					this.pieces[i].copyFrom(this.pieces[0]);
					this.pieces[i].mode = 0;
				}

				dataInputStream.close();
				return;
			} catch (Exception e) {
				return;
			}
		case 5:
			this.backdrop = new Sprite(GameScreen2.loadResource(65585));
			this.aSprite = new Animation(64, GameScreen.scene5Y);
			this.movers = new Animation[1];

			try {
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(
						GameScreen2.loadResource(65586)));
				this.sprites = new Sprite[9];
				this.sprites[3] = new Sprite(GameScreen2.loadResource(65577));
				this.sprites[4] = new Sprite(GameScreen2.loadResource(65581));
				this.sprites[8] = new Sprite(GameScreen2.loadResource(65588));
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65589));
				this.sprites[7] = new Sprite(GameScreen2.loadResource(65590));
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65591));
				this.sprites[5] = new Sprite(GameScreen2.loadResource(65592));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65593));
				this.sprites[6] = new Sprite(GameScreen2.loadResource(65594));
				this.aSprite.load(dataInputStream, this.sprites);
				this.anchorIndex = this.aSprite.findPart("clown_car");
				dataInputStream.close();
				this.movers[0] = new Animation(64, GameScreen.scene5Y + GameScreen.carOffsetY);
				dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65657)));
				this.sprites = new Sprite[1];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65656));
				this.movers[0].load(dataInputStream, this.sprites);
				dataInputStream.close();
				dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65587)));
				this.sprites = new Sprite[7];
				this.sprites[1] = new Sprite(GameScreen2.loadResource(65575));
				this.sprites[2] = new Sprite(GameScreen2.loadResource(65576));
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65577));
				this.sprites[3] = new Sprite(GameScreen2.loadResource(65578));
				this.sprites[4] = new Sprite(GameScreen2.loadResource(65579));
				this.sprites[5] = new Sprite(GameScreen2.loadResource(65580));
				this.sprites[6] = new Sprite(GameScreen2.loadResource(65582));
				// Scene 5: one car part animation per entry of spriteOrder, all starting attached
				// to the car (mode 1) at the figure's position.
				this.pieces = new Animation[spriteOrder.length];
				this.pieces[0] = new Animation(this.aSprite.posX, this.aSprite.posY);
				this.pieces[0].load(dataInputStream, this.sprites);
				this.pieces[0].mode = 1;

				for (int i = 1; i < this.pieces.length; ++i) {
					this.pieces[i] = new Animation(this.aSprite.posX, this.aSprite.posY);
					this.pieces[i].copyFrom(this.pieces[0]);
					this.pieces[i].mode = 1;
				}

				dataInputStream.close();
				return;
			} catch (Exception e) {
				return;
			}
		case 6:
			this.sceneSprites = new Sprite[2];
			this.sprites = new Sprite[9];
			this.sprites[7] = new Sprite(GameScreen2.loadResource(65548));
			this.sceneSprites[0] = new Sprite(GameScreen2.loadResource(65563));
			this.sceneSprites[1] = new Sprite(GameScreen2.loadResource(65564));
			// Scene 6 scroll positions are in 8.8 fixed point: 136 << 8 is 136 pixels, just right
			// of the 128-pixel screen.
			this.scrollX[0] = 136 << 8;
			this.scrollX[1] = 128 << 8;
			this.aSprite = new Animation(64, GameScreen.scene6Y);
			this.movers = new Animation[1];
			this.sprites[1] = new Sprite(GameScreen2.loadResource(65565));
			this.sprites[0] = new Sprite(GameScreen2.loadResource(65566));
			this.sprites[6] = new Sprite(GameScreen2.loadResource(65597));
			// The strip is split into four frames that are used as the animation frames of the
			// flies.
			this.subSprites = new Sprite(GameScreen2.loadResource(65605)).split(4);
			this.sprites[2] = new Sprite(GameScreen2.loadResource(65615));
			this.sprites[5] = new Sprite(GameScreen2.loadResource(65616));
			this.sprites[3] = new Sprite(GameScreen2.loadResource(65617));
			this.sprites[8] = new Sprite(GameScreen2.loadResource(65669));
			this.sprites[4] = new Sprite(GameScreen2.loadResource(65681));

			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65660)));
				this.aSprite.load(stream, this.sprites);
				this.aSprite.swingY = true;
				this.aSprite.swingAmplitude = 5;
				this.aSprite.setSequence(1);
				stream.close();
				stream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65661)));
				this.sprites = new Sprite[1];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65601));
				this.movers[0] = new Animation(0, 0);
				this.movers[0].load(stream, this.sprites);
				this.movers[0].parent = this.aSprite;
				stream.close();
				this.pieces = new Animation[2];
				stream = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65662)));
				this.sprites = new Sprite[1];
				this.sprites[0] = new Sprite(GameScreen2.loadResource(65682));
				this.pieces[0] = new Animation(0, 0);
				this.pieces[0].load(stream, this.sprites);

				for (int i = 1; i < this.pieces.length; ++i) {
					this.pieces[i] = new Animation(0, 0);
					this.pieces[i].copyFrom(this.pieces[0]);
				}

				// alternate the starting frame of neighbouring pieces
				boolean flip = false;
				// Pieces are laid out one scaled 105-pixel step apart along the water line.
				for (int i = 0; i < this.pieces.length; ++i) {
					flip = !flip;
					this.pieces[i].setPosition(0 + i * GameScreen2.scaleBy75(105), 80 + GameScreen2.scaleBy75(30));
					if (flip) {
						this.pieces[i].frameIndex = 0;
					} else {
						this.pieces[i].frameIndex = 2;
					}
				}

				// Needs subSprites, set earlier in this case, to pick random fly frames.
				this.resetFlies();
				stream.close();
				return;
			} catch (Exception e) {
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Puts each fly at a random x on the screen, a random y from flyMinY down to the bottom, and a
	 * random frame.
	 */
	private void resetFlies() {
		for (int i = 0; i < this.flyX.length; ++i) {
			this.flyX[i] = GameScreen2.randomInt(128);
			this.flyY[i] = GameScreen.flyMinY + GameScreen2.randomInt(160 - GameScreen.flyMinY);
			this.flyFrame[i] = GameScreen2.randomInt(this.subSprites.length);
		}
	}

	/**
	 * Mode 100 skips all loading and only starts the clock, giving an instance with no scene
	 * assets. Other modes load the shared HUD sprites, choose the level, load its scene and play
	 * the difficulty head start of misses. startWord or initPuzzle must follow before painting.
	 */
	public GameWorld(GameScreen2 screen, int mode) {
		int[] columnStops = {6, 13, 20, 26, 27, 33, 38, 43, 48, 53};
		this.partOrder = new int[]{0, 3, 4, 1, 9, 6, 2, 7, 5, 8};
		this.partEnabled = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		this.beamX = new int[10];
		this.beamY = new int[10];
		this.beamActive = new int[10];
		this.beamFrame = new int[10];
		this.beamTicks = new int[10];
		this.textOffsetY = -20;
		this.textOffsetX = 128;
		this.playerLevels = new int[]{2, 3, 4, 5, 6, 7, 1};
		this.phaseCount = 0;
		this.sparkA = new int[]{-9, -3, -6, -3, -3, 0, 5, -7, 8, -7, 8, -4, -3, 6, -9, 0};
		this.sparkB = new int[]{-7, -8, -4, -8, 0, -4, 4, -8, 7, -8,
				7, -5, 3, -1, 7, 4, 7, 7, 4, 7, 0, 2, -4, 7, -7, 7, -7,
				4, -3, -1, -7, -5};
		this.pathA = new int[]{-9, -8, -7, -11, -5, -13, -3, -14, 2,
				-14, 4, -13, 6, -11, 8, -8, 8, 9, 6, 11, 1, 11, 0, 10,
				-2, 11, -7, 11, -9, 9};
		this.pathB = new int[]{-8, -13, 5, -13, 8, -11, 9, -9, 9, -4,
				7, -2, 9, 0, 9, 8, 6, 11, 4, 12, -8, 12};
		this.pathC = new int[]{-3, -13, 6, -13, 8, -11, 8, -4, 6, -2,
				1, -2, 1, 1, 6, 1, 8, 3, 8, 10, 6, 12, -2, 12, -6, 9, -9,
				4, -9, -7, -7, -10};
		this.pathD = new int[]{-8, -14, 3, -14, 6, -12, 9, -8, 9, 3,
				7, 7, 5, 9, 3, 11, -8, 11};
		this.popupZoom = 256;
		this.panelHeight = 2;
		this.panelStep = 0;
		this.panelTick = 0;
		this.rowMode = 0;
		this.rowValue = 0;
		this.rowTexts = new String[]{"", "", "", "", "", "", "", "", "", ""};
		this.totalScore = 0;
		this.bonusCategory = "";
		this.cursorIndex = 0;
		this.speedFactor = 1;
		this.animFrame = 1;
		this.animTick = 0;
		this.exitRequested = false;
		this.slotFree = true;
		this.throttle = 0;
		this.boardNow = new char[9];
		this.boardGoal = new char[9];
		this.puzzleLetters = "ABCDEFGHI".toCharArray();
		this.screen = screen;
		cheat = false;
		this.keyIndexA = 0;
		this.keyIndexB = 0;
		this.panelOffset = 0;

		// The counts passed to split must match the frame count of each strip; the HUD and key
		// drawing index these arrays directly.
		if (mode != 100) {
			recordScore = true;
			gameMode = mode;
			this.effectSprites = new Sprite(GameScreen2.loadResource(65620)).split(4);
			this.usedMark = new Sprite(GameScreen2.loadResource(65623));
			this.panelSprites = new Sprite(GameScreen2.loadResource(65630)).split(2);
			this.beamSprites = new Sprite(GameScreen2.loadResource(65642)).split(2);
			this.keyButtons = new Sprite(GameScreen2.loadResource(65663)).split(2);
			this.usedKeyButtons = new Sprite(GameScreen2.loadResource(65664)).split(2);
			this.flashSprites = new Sprite(GameScreen2.loadResource(65677)).split(2);
			this.gradeSprites = new Sprite(GameScreen2.loadResource(65653)).split(4);
			alphabetChars = GameScreen2.getText(116).toCharArray();

			switch (gameMode) {
			case 1:
			case 2:
			case 3:
				// A resumed game (skipIntro) keeps the level already chosen.
				if (!skipIntro) {
					// Level 1 always opens the game.
					if (levelIndex == 1) {
						chosenLevel = 1;
					} else if (levelIndex == 2) {
						// Level 2 picks random levels until one differs from level 1; if
						// chosenLevel already differs, the loop does not run and the level is
						// kept.
						while (chosenLevel == 1) {
							chosenLevel = GameScreen.levelOrder[GameScreen2.randomInt(levelCount)];
						}
					} else {
						// Later levels step cyclically through levelOrder, wrapping after
						// levelCount - 1.
						if (++cycleIndex > levelCount - 1) {
							cycleIndex = 0;
						}

						chosenLevel = GameScreen.levelOrder[cycleIndex];
					}
				}
				break;
			default:
				break;
			}

			// Modes 2 and 3 start the countdown, 90 and 120 seconds, and use music track 2; modes
			// 0 and 1 use track 1.
			switch (gameMode) {
			case 0:
				this.loadScene(GameScreen.levelOrder[GameScreen2.randomInt(levelCount)]);
				GameScreen.soundControl(3, 1);
				break;
			case 1:
				if (specialLevel == 19) {
					chosenLevel = 1;
				}

				this.loadScene(chosenLevel);
				GameScreen.soundControl(3, 1);
				break;
			case 2:
				if (!skipIntro) {
					setSeconds(90);
				}

				if (specialLevel == 19) {
					chosenLevel = 1;
				}

				this.loadScene(chosenLevel);
				GameScreen.soundControl(3, 2);
				break;
			case 3:
				if (specialLevel == 19) {
					chosenLevel = 1;
					this.loadScene(chosenLevel);
				} else {
					this.loadScene(GameScreen.levelOrder[GameScreen2.randomInt(levelCount)]);
				}

				setSeconds(120);
				GameScreen.soundControl(3, 2);
				break;
			default:
				break;
			}

			// harder difficulties start with some misses already counted
			switch (difficulty) {
			// The loop replays misses 1 to 3 (or 1 to 6 below) so the scene shows them already; it
			// leaves roundNo at 4 or 7, and startWord or initPuzzle later resets it to 3 or 6
			// through updateLevelTarget.
			case 1:
				for (roundNo = 1; roundNo < 4; ++roundNo) {
					roundStep = roundNo;
					if (this.scene == 4) {
						this.spawnMover();
					}

					this.playAction(1);
				}
				break;
			case 2:
				for (roundNo = 1; roundNo < 7; ++roundNo) {
					roundStep = roundNo;
					if (this.scene == 4) {
						this.spawnMover();
					}

					this.playAction(1);
				}
				break;
			default:
				break;
			}

			// Drops any key pressed during loading so it is not read as the first guess.
			GameScreen2.clearInput();
			skipIntro = false;
		}

		// Both kinds of instance restart the one-second clock so time spent loading is not
		// counted.
		resetTimer();
		this.started = true;
	}

	/**
	 * Clears the multi-player table and sets activePlayer to 0 before a new mode 3 game.
	 */
	static void initPlayers() {
		activePlayer = 0;

		for (int i = 0; i < names.length; ++i) {
			names[i] = "";
			scoreSaved[i] = false;
			scoreValues[i] = 0;
		}
	}

	/**
	 * Sorts players by score, highest first, with a bubble sort that swaps names and scores
	 * together, then shows the ranking alert. For example, scores 300 and 500 swap so the 500
	 * player is listed first. The sort changes names and scoreValues in place, so slot numbers no
	 * longer match players afterwards.
	 */
	static void showScores() {
		String unsorted = GameScreen2.texts[34] + "\n";

		for (int i = 0; i < playerCount; ++i) {
			String entry = new String(names[i] + " " + scoreValues[i] + "\n");
			unsorted = unsorted + (i + 1) + ". " + entry;
		}

		for (int i = 0; i < playerCount; ++i) {
			for (int j = 0; j < playerCount - 1; ++j) {
				if (scoreValues[j] < scoreValues[j + 1]) {
					int score = scoreValues[j];
					scoreValues[j] = scoreValues[j + 1];
					scoreValues[j + 1] = score;
					String name = names[j];
					names[j] = names[j + 1];
					names[j + 1] = name;
				}
			}
		}

		String ranking = GameScreen2.texts[34] + "\n";

		for (int i = 0; i < playerCount; ++i) {
			ranking = ranking + (i + 1) + ". " + names[i] + " " + scoreValues[i] + "\n";
		}

		GameScreen2.showMenu(GameScreen2.resultMenu = GameScreen2.makeAlert(GameScreen2.texts[82], ranking, null,
				GameScreen2.mainMenu));
		GameScreen2.clearInput();
	}

	/**
	 * Starts a 30-frame flash over the key button; at zoom 3 << 8 the spark outlines shrink for
	 * five frames before the flash sprite shows.
	 */
	private void flashKey(int index) {
		this.popupTimer = 30;
		this.popupZoom = 3 << 8;
		this.popupIndex = index;
	}

	/**
	 * Grade outlines start at five times size (5 << 8) and shrink by 64 per frame, taking 13
	 * frames before the grade sprite appears.
	 */
	private void pickGradePath() {
		this.popupZoom = 5 << 8;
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
	 * Draws the flash started by flashKey, centred on the key button's right edge. While zoom is 2
	 * << 8 or more it draws three nested outlines instead of the sprite: sparkA for a hit, sparkB
	 * for a miss.
	 */
	private void drawKeyFlash(Graphics graphics, int x, int y) {
		if (this.popupTimer > 0) {
			--this.popupTimer;
			if (this.popupZoom >> 8 <= 1) {
				this.flashSprites[this.popupIndex].draw(graphics,
						x + this.keyButtons[this.popupIndex].width - (this.flashSprites[this.popupIndex].width >> 1),
						y + this.keyButtons[this.popupIndex].height - this.flashSprites[this.popupIndex].height);
			}

			int centerX = x + this.keyButtons[this.popupIndex].width;
			int centerY = y + this.keyButtons[this.popupIndex].height
					- (this.flashSprites[this.popupIndex].height >> 1);
			// Each frame takes 64 off the zoom: 768, 704, 640, 576, 512 still draw outlines, and
			// 448 switches to the sprite.
			if (this.popupZoom >> 8 > 1) {
				this.popupZoom -= 64;
				if (this.popupIndex == 0) {
					drawShape(graphics, this.sparkA, this.popupZoom - 64, centerX, centerY, 2062855);
					drawShape(graphics, this.sparkA, this.popupZoom - 128, centerX, centerY, 3260173);
					drawShape(graphics, this.sparkA, this.popupZoom, centerX, centerY, 4190481);
					return;
				}

				drawShape(graphics, this.sparkB, this.popupZoom - 64, centerX, centerY, 10095124);
				drawShape(graphics, this.sparkB, this.popupZoom - 128, centerX, centerY, 13898272);
				drawShape(graphics, this.sparkB, this.popupZoom, centerX, centerY, 16717093);
			}
		}
	}

	/**
	 * Draws the two end caps at the given width, then stacks the bands from colorPairs (colour,
	 * height pairs) between them; the fill width is the width minus both caps.
	 */
	private void drawPanel(Graphics graphics, int x, int y, int width) {
		this.panelSprites[0].draw(graphics, x, y);
		this.panelSprites[1].draw(graphics, x + width - this.panelSprites[0].width, y);
		resetClip(graphics);
		int fillX = x + this.panelSprites[0].width;
		int fillWidth = width - (this.panelSprites[0].width << 1);

		for (int i = 0; i < GameScreen.colorPairs.length; i += 2) {
			graphics.setColor(GameScreen.colorPairs[i]);
			graphics.fillRect(fillX, y, fillWidth, GameScreen.colorPairs[i + 1]);
			y += GameScreen.colorPairs[i + 1];
		}
	}

	/**
	 * Restores the music after a pause: track 7 once roundNo reaches 7, or in timed modes when 10
	 * seconds or fewer remain. Timed modes and the bonus state restart the clock so paused time is
	 * not counted.
	 */
	public final void onBack() {
		switch (gameMode) {
		case 0:
			if (roundNo == 7) {
				GameScreen.soundControl(3, 7);
			} else {
				GameScreen.soundControl(3, 1);
			}
			break;
		case 1:
			if (roundNo == 7) {
				GameScreen.soundControl(3, 7);
			} else {
				GameScreen.soundControl(3, 1);
			}
			break;
		case 2:
			resetTimer();
			if (roundNo != 7 && secondsLeft > 10) {
				GameScreen.soundControl(3, 2);
			} else {
				GameScreen.soundControl(3, 7);
			}
			break;
		case 3:
			resetTimer();
			if (roundNo != 7 && secondsLeft > 10) {
				GameScreen.soundControl(3, 2);
			} else {
				GameScreen.soundControl(3, 7);
			}
			break;
		default:
			break;
		}

		if (this.state == 9) {
			resetTimer();
		}
	}

	/**
	 * Schedules the next one-second tick for one second from now.
	 */
	public static void resetTimer() {
		nextTickTime = System.currentTimeMillis() + 1000L;
	}

	/**
	 * Counts secondsLeft down once per elapsed second; a late call still takes only one second,
	 * since nextTickTime steps by 1000 from its last value rather than from now.
	 */
	private void tickTimer() {
		if (System.currentTimeMillis() > nextTickTime) {
			// When secondsLeft lands on a multiple of 15, for example 105 or 90, falling letters
			// speed up by one, at most to 8.
			nextTickTime += 1000L;
			// every 15 seconds the falling letters speed up
			if (--secondsLeft % 15 == 0 && this.speedFactor < 8) {
				++this.speedFactor;
			}

			// The clock stops at 0; outside the bonus round it ends the game, while in the bonus
			// round update handles the end itself.
			if (secondsLeft < 0) {
				secondsLeft = 0;
				if (this.state != 9) {
					this.gameOver();
				}
			}
		}
	}

	/**
	 * Demo play always gets 60 seconds, whatever the mode asks for.
	 */
	private static void setSeconds(int seconds) {
		if (GameScreen.paused && GameScreen2.isDemo()) {
			secondsLeft = 60;
			return;
		}
		secondsLeft = seconds;
	}

	/**
	 * Mixes each category row with 20 swaps of two distinct random positions and resets
	 * shuffleState to six zeros.
	 */
	public static void shuffleTables(int seed) {
		shuffleState = new byte[6];
		for (int n = 0; n < 20; n++) {
			for (int i = 0; i < shuffleRows.length; ++i) {
				int first;
				int second;
				do {
					first = GameScreen2.randomInt(shuffleRows[i].length);
					second = GameScreen2.randomInt(shuffleRows[i].length);
				} while (first == second);

				if (first != second) {
					byte b = shuffleRows[i][first];
					shuffleRows[i][first] = shuffleRows[i][second];
					shuffleRows[i][second] = b;
				}
			}
		}
	}

	/**
	 * Sets the head start of misses for the difficulty, 0, 3 or 6, and keeps roundStep equal to
	 * it.
	 */
	private static void updateLevelTarget() {
		switch (difficulty) {
		case 0:
			roundNo = 0;
			break;
		case 1:
			roundNo = 3;
			break;
		case 2:
			roundNo = 6;
			break;
		default:
			break;
		}

		roundStep = roundNo;
	}

	/**
	 * Picks a random category, entry and answer, then builds lines, hit map, hints, letter sets
	 * and cleared key flags for a new guessing round. Unlike startWord it leaves the state
	 * unchanged.
	 */
	public final void initPuzzle() {
		updateLevelTarget();
		this.maxRounds = 10;
		// Category k takes its name from text 117 + k; its entry titles start at 123 + 20k and its
		// word lists 10 texts later, except category 5 whose lists follow its 9 titles.
		int kindIndex = GameScreen2.randomInt(levelSizes.length);
		String title = "";
		wrongLetters = "";
		String category = GameScreen2.getText(kindIndex + 117);
		int wordIndex = GameScreen2.randomInt(levelSizes[kindIndex]);
		String[] wordList = null;
		switch (kindIndex) {
		case 0:
			title = GameScreen2.getText(wordIndex + 123);
			wordList = loadWordList(wordIndex + 133);
			break;
		case 1:
			title = GameScreen2.getText(wordIndex + 143);
			wordList = loadWordList(wordIndex + 153);
			break;
		case 2:
			title = GameScreen2.getText(wordIndex + 163);
			wordList = loadWordList(wordIndex + 173);
			break;
		case 3:
			title = GameScreen2.getText(wordIndex + 183);
			wordList = loadWordList(wordIndex + 193);
			break;
		case 4:
			title = GameScreen2.getText(wordIndex + 203);
			wordList = loadWordList(wordIndex + 213);
			break;
		case 5:
			title = GameScreen2.getText(wordIndex + 223);
			wordList = loadWordList(wordIndex + 232);
			break;
		default:
			break;
		}

		lastCategory = kindIndex;
		lastWord = wordIndex;
		categoryName = category;
		puzzleTitle = title;
		this.puzzleIndex = GameScreen2.randomInt(wordList.length);
		String cheatPuzzle = GameScreen2.getAppProperty("ms-cheatPuzzle");
		// The application property "ms-cheatPuzzle", when present, replaces the chosen answer.
		if (cheatPuzzle != null) {
			wordList[this.puzzleIndex] = cheatPuzzle;
		}

		this.puzzleText = new String(wordList[this.puzzleIndex]);
		// pendingLetters is built first and remaining from it; both are needed before the first
		// guess.
		remaining = remainingLetters(pendingLetters = uniqueLetters(wordList[this.puzzleIndex].toCharArray()));
		answerChars = wordList[this.puzzleIndex].toCharArray();
		// The answer wraps at width 91, and each line gets a zeroed hit map so every letter starts
		// hidden.
		String[] split = GameScreen2.split(wordList[this.puzzleIndex], 91, 0);
		hintLines = GameScreen2.split(puzzleTitle, 128 - (GameScreen2.timerSprites[0].width + 1), 1);
		lines = new char[split.length][];
		lineHits = new byte[split.length][];

		for (int i = 0; i < split.length; ++i) {
			lines[i] = split[i].toCharArray();
			lineHits[i] = new byte[lines[i].length];
		}

		// The cursor starts on the first letter of the first key's text.
		char[] firstKey = GameScreen2.texts[108].toCharArray();
		this.wordRow = 0;
		this.wordCol = 0;
		this.cursorLetter = firstKey[this.wordCol];

		// One used flag per letter of each key text, all cleared.
		for (int i = 0; i < 8; ++i) {
			usedKeys[i] = new byte[GameScreen2.texts[i + 108].length()];
		}
	}

	/**
	 * Like initPuzzle, but with the category, entry and answer given; mode 3 instead takes
	 * prevWord as title and wordFromPlayer as the answer. It ends in the level intro state and
	 * applies a pending reveal reward.
	 */
	public final void startWord(int kind, int wordIndex, int puzzleIndex) {
		updateLevelTarget();
		this.maxRounds = 10;
		String title = "";
		wrongLetters = "";
		String category;
		if (gameMode != 3) {
			category = GameScreen2.getText(kind + 117);
		} else {
			category = prevWord;
			title = prevWord;
		}

		String[] wordList = null;
		if (gameMode != 3) {
			switch (kind) {
			case 0:
				title = GameScreen2.getText(wordIndex + 123);
				wordList = loadWordList(wordIndex + 133);
				break;
			case 1:
				title = GameScreen2.getText(wordIndex + 143);
				wordList = loadWordList(wordIndex + 153);
				break;
			case 2:
				title = GameScreen2.getText(wordIndex + 163);
				wordList = loadWordList(wordIndex + 173);
				break;
			case 3:
				title = GameScreen2.getText(wordIndex + 183);
				wordList = loadWordList(wordIndex + 193);
				break;
			case 4:
				title = GameScreen2.getText(wordIndex + 203);
				wordList = loadWordList(wordIndex + 213);
				break;
			case 5:
				title = GameScreen2.getText(wordIndex + 223);
				wordList = loadWordList(wordIndex + 232);
				break;
			default:
				break;
			}
		}

		lastCategory = kind;
		lastWord = wordIndex;
		categoryName = category;
		puzzleTitle = title;
		String answer;
		if (gameMode != 3) {
			// Demo play always uses one fixed answer text per category.
			if (GameScreen.paused && GameScreen2.isDemo()) {
				this.puzzleIndex = 0;
				answer = GameScreen2.texts[kind + 280];
			} else {
				this.puzzleIndex = puzzleIndex;
				answer = wordList[this.puzzleIndex];
			}
		} else {
			answer = wordFromPlayer;
		}

		this.puzzleText = new String(answer);
		remaining = remainingLetters(pendingLetters = uniqueLetters(answer.toCharArray()));
		answerChars = answer.toCharArray();
		String[] wordLines = GameScreen2.split(answer, 91, 0);
		hintLines = GameScreen2.split(puzzleTitle, 128 - (GameScreen2.timerSprites[0].width + 1), 1);
		lines = new char[wordLines.length][];
		lineHits = new byte[wordLines.length][];

		for (int idx = 0; idx < wordLines.length; ++idx) {
			lines[idx] = wordLines[idx].toCharArray();
			lineHits[idx] = new byte[lines[idx].length];
		}

		char[] firstKey = GameScreen2.texts[108].toCharArray();
		this.wordRow = 0;
		this.wordCol = 0;
		this.cursorLetter = firstKey[this.wordCol];

		for (int idx = 0; idx < 8; ++idx) {
			usedKeys[idx] = new byte[GameScreen2.texts[idx + 108].length()];
		}

		// State 6 shows the level popup for two one-second phases before guessing starts.
		this.state = 6;
		this.phaseTime = 0;
		this.phaseCount = 0;
		// Reward 0 from the bonus round reveals one letter now and is then used up.
		if (pendingAction != -1) {
			switch (pendingAction) {
			case 0:
				this.revealConsonant();
				pendingAction = -1;
				this.showMessage(GameScreen2.texts[81]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns a copy one shorter, without the given letter; the letter must occur exactly once. A
	 * one-element array is returned as it is, which is how handleKey recognises the final letter.
	 * Example: {A, B} without A gives {B}.
	 */
	private static char[] withoutChar(char[] chars, char letter) {
		if (chars.length == 1) {
			return chars;
		}
		char[] result = new char[chars.length - 1];
		int count = 0;

		for (int idx = 0; idx < chars.length; ++idx) {
			if (chars[idx] != letter) {
				result[count] = chars[idx];
				count++;
			}
		}

		return result;
	}

	/**
	 * Advances one frame of the current scene and its effects; shared by play, loss and win
	 * states, which each read the counters it updates.
	 */
	private void updateScene() {
		this.updateEffects();
		// The timed reward ends when hintTimer is 0 or less, or when taking 60 drops it below 0.
		if (pendingAction == 2 && (hintTimer <= 0 || (hintTimer -= 60) < 0)) {
			hintTimer = 0;
			pendingAction = -1;
		}

		switch (this.scene) {
		case 0:
			this.scrollLayers();
			// After any one-shot sequence ends, the figure returns to sequence 1 unless the round
			// has ended.
			if (this.aSprite.advanceFrame() && this.state != 1 && this.state != 4 && this.aSprite.seq != 1) {
				this.aSprite.setSequence(1);
			}

			for (int idx = 0; idx < 10; ++idx) {
				boolean advanced = false;
				// Piece modes: 0 idle, 1 flying to its mover, 2 attaching, 3 drifting away; only
				// moving modes advance frames.
				if (this.pieces[idx].mode != 0) {
					advanced = this.pieces[idx].advanceFrame();
				}

				switch (this.pieces[idx].mode) {
				// The piece slides horizontally by velocity and eases 2 pixels per frame toward
				// the target height; within 10 pixels horizontally it hands over to moveToward.
				case 1: {
					this.pieces[idx].applyVelocity();
					int targetY = this.movers[idx].parent.posY + this.movers[idx].posY
							+ GameScreen.pieceOffsets[(idx << 1) + 1];
					if (this.pieces[idx].posY < targetY) {
						this.pieces[idx].posY += 2;
					}

					if (this.pieces[idx].posY > targetY) {
						this.pieces[idx].posY -= 2;
					}

					if (Math.abs(this.movers[idx].parent.posX + this.movers[idx].posX - this.pieces[idx].posX) < 10) {
						this.pieces[idx].moveToward(
								this.movers[idx].posX + this.movers[idx].parent.posX + GameScreen.pieceOffsets[idx << 1],
								this.movers[idx].posY + this.movers[idx].parent.posY
										+ GameScreen.pieceOffsets[(idx << 1) + 1]);
					}
					break;
				}
				case 2: {
					if (Math.abs(this.movers[idx].parent.posX + this.movers[idx].posX - this.pieces[idx].posX) < 10) {
						this.pieces[idx].moveToward(
								this.movers[idx].posX + this.movers[idx].parent.posX + GameScreen.pieceOffsets[idx << 1],
								this.movers[idx].posY + this.movers[idx].parent.posY
										+ GameScreen.pieceOffsets[(idx << 1) + 1]);
					}

					// When the attach animation ends, the piece turns to drift off the way it
					// came, its mover becomes visible and the figure sinks 2 pixels.
					if (advanced) {
						if (this.pieces[idx].seq == 3) {
							this.pieces[idx].setSequence(2);
							this.pieces[idx].velX = -1;
						} else {
							this.pieces[idx].setSequence(0);
							this.pieces[idx].velX = 1;
						}

						this.pieces[idx].mode = 3;
						this.movers[idx].visible = true;
						this.aSprite.posY += 2;
					}
					break;
				}
				case 3:
					this.pieces[idx].applyVelocity();
					break;
				default:
					break;
				}

				this.movers[idx].advanceFrame();
			}
			return;
		case 1:
			// Scene 1 shows the figure only once a miss happened; drawFrame sets its sequence to
			// roundStep - 1 each frame.
			if (roundStep > 0) {
				if (!this.aSprite.finished) {
					if (this.aSprite.frameIndex != this.aSprite.frameData[this.aSprite.seq].length - 2) {
						this.aSprite.advanceFrame();
						return;
					}

					// When the loss sequence (second to last) reaches its last playable frame, it
					// switches to the final sequence and marks the animation finished; after that
					// each completed loop counts in animCounter.
					if (this.aSprite.seq == this.aSprite.frameCount - 2) {
						this.aSprite.setSequence(this.aSprite.frameCount - 1);
						this.aSprite.finished = true;
						return;
					}
					break;
				}

				if (this.aSprite.advanceFrame()) {
					++this.animCounter;
				}
				return;
			}

			// Before any miss the figure only animates in the end states, where animCounter counts
			// loops.
			if (this.state != 1 && this.state != 4) {
				break;
			}

			if (this.aSprite.advanceFrame()) {
				++this.animCounter;
			}
			return;
		// Scene 2: during play the face returns to idle sequence 3 after each one-shot; in end
		// states its loops are counted.
		case 2:
			if (this.aSprite.advanceFrame()) {
				if (this.state != 1 && this.state != 4) {
					this.aSprite.setSequence(3);
				} else {
					++this.animCounter;
				}
			}

			for (int idx = 0; idx < this.pieces.length; ++idx) {
				if (this.pieces[idx].mode != 0) {
					switch (this.pieces[idx].mode) {
					case 1:
						// Fragments knocked off fall one pixel per frame until the depth stored in
						// aux.
						if (this.pieces[idx].posY < this.pieces[idx].aux) {
							++this.pieces[idx].posY;
							this.pieces[idx].advanceFrame();
						}
						break;
					// Returning pieces play once, then free the single return slot and reduce
					// pendingCount.
					case 2:
						if (this.pieces[idx].advanceFrame()) {
							this.slotFree = true;
							this.pieces[idx].mode = 0;
							--this.pendingCount;
						}
						break;
					default:
						break;
					}
				}
			}
			return;
		// Scene 3: after a one-shot ends, a loss loops sequence 6 and a win sequence 4, and each
		// loop counts.
		case 3:
			if (this.aSprite.advanceFrame()) {
				if (this.state == 1) {
					this.aSprite.setSequence(6);
				} else if (this.state == 4) {
					this.aSprite.setSequence(4);
				}

				if (this.state != 1 && this.state != 4) {
					break;
				}

				++this.animCounter;
				return;
			}
			break;
		case 4:
			// Sequence 0 drifts the bike back to x 64; sequence 3 pushes it forward up to
			// bikeRange past 64.
			if (this.aSprite.seq == 0 && this.aSprite.posX > 64) {
				--this.aSprite.posX;
			}

			if (this.aSprite.seq == 3 && this.aSprite.posX < 64 + GameScreen.bikeRange) {
				++this.aSprite.posX;
			}

			// timer counts loops of sequence 3 so the speed burst lasts that many loops before
			// returning to 0, except in the win state.
			if (this.aSprite.advanceFrame()) {
				if (this.aSprite.timer > 0) {
					--this.aSprite.timer;
				}

				if (this.aSprite.seq == 1) {
					this.aSprite.setSequence(0);
				}

				if (this.state != 4 && this.aSprite.seq == 3 && this.aSprite.timer == 0) {
					this.aSprite.setSequence(0);
				}
			}

			// the bike is in the air: apply gravity and bounce on the ground
			if (this.aSprite.finished) {
				// Gravity adds one to velY each frame while airborne.
				this.aSprite.posY += this.aSprite.velY;
				++this.aSprite.velY;
				// On landing the speed halves and reverses: arriving at 4 gives -2 and another
				// hop, arriving at 2 gives -1 and the bike settles.
				if (this.aSprite.posY >= GameScreen.yBottom) {
					if (this.aSprite.bounce == 1) {
						this.aSprite.bounce = 0;
						this.spawnMover();
					}

					this.aSprite.posY = GameScreen.yBottom;
					// bounce goes from 2 to 1 on the first landing, and the next landing throws a
					// mover through spawnMover.
					this.aSprite.velY = -(this.aSprite.velY >> 1);
					if (this.aSprite.bounce == 2) {
						this.aSprite.bounce = 1;
					}

					if (this.aSprite.velY != 0 && this.aSprite.velY < -1) {
						break;
					}

					this.aSprite.finished = false;
					return;
				}
			}
			break;
		// Scene 5: aux counts loops of sequences 1, 2 and 4. During play the fourth loop returns
		// the car to idle 0, and update reads aux to end the end states.
		case 5:
			if (this.state != 1) {
				this.movers[0].advanceFrame();
			}

			// Sequence 3 always hands over to sequence 4 when it ends.
			if (this.aSprite.advanceFrame()) {
				if (this.aSprite.seq == 1 || this.aSprite.seq == 2 || this.aSprite.seq == 4) {
					++this.aSprite.aux;
					if (this.state != 4 && this.state != 1) {
						if (this.aSprite.aux > 4) {
							this.aSprite.aux = 0;
						}

						if (this.aSprite.aux == 4) {
							this.aSprite.setSequence(0);
						}
					}
				}

				if (this.aSprite.seq == 3) {
					this.aSprite.setSequence(4);
					return;
				}
			}
			break;
		// Scene 6: the figure returns to 0 after one-shots during play and switches to 3 on a win.
		case 6:
			this.movers[0].advanceFrame();

			for (int idx = 0; idx < this.pieces.length; ++idx) {
				this.pieces[idx].advanceFrame();
			}

			if (this.aSprite.advanceFrame()) {
				if (this.state != 4 && this.state != 1) {
					this.aSprite.setSequence(0);
				}

				if (this.state == 4) {
					this.aSprite.setSequence(3);
				}
			}

			// Every third frame each fly steps one pixel left and one frame on; after its last
			// frame it restarts at a random place and frame.
			if (++this.flyTick > 2) {
				this.flyTick = 0;

				for (int idx = 0; idx < this.flyX.length; ++idx) {
					--this.flyX[idx];
					if (++this.flyFrame[idx] > this.subSprites.length - 1) {
						this.flyX[idx] = GameScreen2.randomInt(128);
						this.flyY[idx] = GameScreen.flyMinY + GameScreen2.randomInt(160 - GameScreen.flyMinY);
						this.flyFrame[idx] = GameScreen2.randomInt(this.subSprites.length);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Throws the first waiting mover (mode 1) from the anchor part with the same offsets drawFrame
	 * uses while it waits. It launches upward only once the constructor is done; the head start
	 * drops it with no vertical speed. At most one mover moves per call.
	 */
	private void spawnMover() {
		for (int idx = 0; idx < this.movers.length; ++idx) {
			if (this.movers[idx].mode == 1) {
				this.movers[idx].mode = 2;
				int[] pos = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.anchorIndex);
				this.movers[idx].posX = pos[0] + GameScreen.dropOffsetX + GameScreen.dropOffsetsX[idx];
				this.movers[idx].posY = pos[1] + GameScreen.dropOffsetY + idx * GameScreen.dropSpacingY;
				this.movers[idx].velX = GameScreen2.scaleBy75(-4);
				if (this.started) {
					this.movers[idx].velY = GameScreen2.scaleBy75(-8);
					return;
				}

				this.movers[idx].velY = 0;
				return;
			}
		}
	}

	/**
	 * Loads the two hill layers and the three cloud frames, tiles each hill twice and parks the
	 * cloud just right of the screen.
	 */
	private void initLayers() {
		this.hillBack = new Sprite(GameScreen2.loadResource(65584));
		this.hillFront = new Sprite(GameScreen2.loadResource(65604));
		this.clouds = new Sprite(GameScreen2.loadResource(65595)).split(3);
		// 136 << 8 is 136 pixels in 8.8 fixed point; cloudVel of -32 moves it an eighth of a pixel
		// per frame.
		this.cloudX = 136 << 8;
		this.cloudY = 160 - (this.hillBack.height + this.clouds[this.cloudIndex].height) - GameScreen2.randomInt(40);
		this.cloudVel = -32;
		this.cloudIndex = 1;
		this.scrollWidth[0] = this.hillBack.width;
		this.scrollWidth[1] = this.hillBack.width;
		this.scrollWidth[2] = this.hillFront.width;
		this.scrollWidth[3] = this.hillFront.width;
		this.scrollX[0] = 0;
		// The back hill sits a scaled 34 pixels above the bottom; the front hill rests on the
		// bottom edge.
		this.scrollY[0] = 160 - (this.hillBack.height + GameScreen2.scaleBy75(34));
		this.scrollX[2] = 0;
		this.scrollY[2] = 160 - this.hillFront.height;
		this.scrollX[1] = this.scrollWidth[0];
		this.scrollX[3] = this.scrollWidth[2];
		this.scrollY[1] = this.scrollY[0];
		this.scrollY[3] = this.scrollY[2];
	}

	/**
	 * Marks every answer cell as shown; used when a round ends so the whole answer appears.
	 */
	private static void clearHitMap() {
		for (int i = 0; i < lineHits.length; ++i) {
			for (int j = 0; j < lineHits[i].length; ++j) {
				lineHits[i][j] = 1;
			}
		}
	}

	/**
	 * Moves the cloud and both hill layers; the back layer moves 1 pixel per frame and the front 2
	 * for depth.
	 */
	private void scrollLayers() {
		this.cloudX += this.cloudVel;
		// Once fully off the left edge the cloud restarts 128 pixels plus its width further right,
		// plus up to 63 more, at a new height and frame.
		if (this.cloudX >> 8 < -this.clouds[this.cloudIndex].width) {
			this.cloudX += ((128 + this.clouds[this.cloudIndex].width) << 8) + (GameScreen2.randomInt(64) << 8);
			this.cloudY = 160 - (this.hillBack.height + this.clouds[this.cloudIndex].height)
					- GameScreen2.randomInt(40);
			this.cloudIndex = GameScreen2.randomInt(3);
		}

		for (int i = 0; i < this.scrollX.length; ++i) {
			if (i < 2) {
				--this.scrollX[i];
			} else {
				this.scrollX[i] -= 2;
			}

			// A tile fully off the left jumps two widths right, past its twin: with width 128, x
			// -129 becomes 127.
			if (this.scrollX[i] < -this.scrollWidth[i]) {
				this.scrollX[i] += this.scrollWidth[i] + this.scrollWidth[i];
			}
		}
	}

	/**
	 * Draws the cloud (0), back hills (1) or front hills (2); each draws nothing while its sprites
	 * are null, as before initLayers has run.
	 */
	private void drawLayer(Graphics graphics, int layerIndex) {
		switch (layerIndex) {
		case 0: {
			int x = this.cloudX >> 8;
			if (this.clouds != null && x < 128) {
				this.clouds[this.cloudIndex].draw(graphics, x, this.cloudY);
				return;
			}
			break;
		}
		case 1:
			if (this.hillBack != null) {
				this.hillBack.draw(graphics, this.scrollX[0], this.scrollY[0]);
				this.hillBack.draw(graphics, this.scrollX[1], this.scrollY[1]);
				return;
			}
			break;
		case 2:
			if (this.hillFront != null) {
				this.hillFront.draw(graphics, this.scrollX[2], this.scrollY[2]);
				this.hillFront.draw(graphics, this.scrollX[3], this.scrollY[3]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles one frame of input. Mode 0 is normal guessing and mode 1 the bonus rounds, where
	 * letters may repeat. The key steps are: hidden sequences, multi-tap letter selection, then
	 * submitting the cursor letter.
	 */
	private void handleKey(int mode) {
		// No input is taken while shift is held; that frame shows the wrong-letter panel instead.
		if (GameScreen2.shiftHeld) {
			return;
		}

		// two hidden key sequences: one shows the answer, the other wins the round
		if (this.state == 0 && GameScreen2.keyCode != 0) {
			boolean matched = false;
			// Both sequences advance on the same key; a key that fits neither resets both, and a
			// key that fits either is used up.
			if (GameScreen2.keyCode == this.keySeqB[this.keyIndexB]) {
				matched = true;
				if (this.keyIndexB < this.keySeqB.length - 1) {
					++this.keyIndexB;
				} else {
					this.keyIndexB = 0;
					cheat = true;
				}
			} else {
				this.keyIndexB = 0;
			}

			if (GameScreen2.keyCode == this.keySeqA[this.keyIndexA]) {
				matched = true;
				if (this.keyIndexA < this.keySeqA.length - 1) {
					++this.keyIndexA;
				} else {
					// Winning this way from level 20 on stops the score from being recorded.
					if (levelIndex >= 20) {
						recordScore = false;
					}

					this.state = 4;
					this.phaseCount = 0;
					this.animCounter = 0;
					this.setPopupText(GameScreen2.texts[247]);
					this.playAction(2);
					clearHitMap();
					this.keyIndexA = 0;
					if (this.scene == 5) {
						this.aSprite.aux = 0;
					}

					GameScreen.soundControl(3, 4);
				}
			} else {
				this.keyIndexA = 0;
			}

			if (matched) {
				GameScreen2.keyCode = 0;
				return;
			}
		}

		// Multi-tap: pressing the key of the current row again moves to its next letter and wraps
		// to the first; another key jumps to its first letter. Three presses of a fresh key select
		// its third letter.
		if (GameScreen2.keyCode != 0) {
			int idx = GameScreen2.textInputKeys.length;

			while (idx-- != 0) {
				if (GameScreen2.keyCode != GameScreen2.textInputKeys[idx]) {
					continue;
				}

				this.popupTimer = 0;
				this.messageTimer = 0;
				if (this.wordRow == idx) {
					if (++this.wordCol >= GameScreen2.texts[idx + 108].length()) {
						this.wordCol = 0;
					}
				} else {
					this.wordCol = 0;
					this.wordRow = idx;
				}

				this.wordRow = idx;
				this.cursorLetter = GameScreen2.texts[idx + 108].toCharArray()[this.wordCol];
				break;
			}

			GameScreen2.keyCode = 0;
		}

		// Any of the three select keys submits the cursor letter.
		if (GameScreen2.keyHeld(16) || GameScreen2.keyHeld(64) || GameScreen2.keyHeld(32)) {
			// In bonus rounds the used flag is cleared first, so the same letter can be submitted
			// any number of times.
			if (mode != 0) {
				usedKeys[this.wordRow][this.wordCol] = 0;
			}

			// A letter already submitted is ignored.
			if (usedKeys[this.wordRow][this.wordCol] == 1) {
				return;
			}

			usedKeys[this.wordRow][this.wordCol] = 1;
			if (mode == 0) {
				GameScreen2.clearInput();
				this.markLetter(this.cursorLetter);
				boolean found = false;

				// A hit means the letter is still among the hidden distinct letters.
				for (int i = 0; i < pendingLetters.length; ++i) {
					if (pendingLetters[i] == this.cursorLetter) {
						found = true;
						break;
					}
				}

				if (found) {
					this.playAction(0);
					this.flashKey(0);
					// Winning needs the last hidden letter: with {A, B} hidden, guessing A leaves
					// {B}, then guessing B finds a one-element array whose letter matches.
					if ((pendingLetters = withoutChar(pendingLetters, this.cursorLetter)).length == 1
							&& this.cursorLetter == pendingLetters[0]) {
						// A win in mode 0 or 3 is not recorded as a score.
						if (gameMode == 0 || gameMode == 3) {
							recordScore = false;
						}

						this.state = 4;
						this.phaseCount = 0;
						this.animCounter = 0;
						this.setPopupText(GameScreen2.texts[247]);
						this.playAction(2);
						// Every miss needs one face part returned in scene 2, so the win starts
						// with roundNo of them.
						this.pendingCount = roundNo;
						if (this.scene == 5) {
							this.aSprite.aux = 0;
						}

						GameScreen.soundControl(3, 4);
						return;
					}
				} else {
					this.flashKey(1);
					// keep the wrong letters sorted alphabetically
					if (wrongLetters.length() > 0) {
						// Inserts the letter before the first larger one: "CM" plus F gives "CFM";
						// a letter larger than all goes at the end.
						char[] letters = wrongLetters.toCharArray();
						String sorted = "";
						boolean inserted = false;

						for (int i = 0; i < wrongLetters.length(); ++i) {
							if (this.cursorLetter < letters[i] && !inserted) {
								sorted = sorted + this.cursorLetter + letters[i];
								inserted = true;
							} else {
								sorted = sorted + letters[i];
							}
						}

						if (!inserted) {
							sorted = sorted + this.cursorLetter;
						}

						wrongLetters = sorted;
					} else {
						wrongLetters = wrongLetters + "" + this.cursorLetter;
					}

					remaining = withoutChar(remaining, this.cursorLetter);
					// Rewards 1 and 2 turn the miss into a message without counting it; reward 1
					// is used up, reward 2 lasts until hintTimer ends.
					if (roundNo < this.maxRounds) {
						if (pendingAction == 1) {
							pendingAction = -1;
							this.showMessage(GameScreen2.texts[81]);
							return;
						}

						if (pendingAction == 2) {
							this.showMessage(GameScreen2.texts[81]);
							return;
						}

						++roundNo;
						++roundStep;
						if (gameMode == 2) {
							if (roundNo == 7 || secondsLeft <= 10) {
								GameScreen.soundControl(3, 7);
							}
						} else if (roundNo == 7) {
							GameScreen.soundControl(3, 7);
						}

						if (roundNo > 0) {
							this.playAction(1);
						}

						// With three or fewer guesses left, texts 244 to 246 warn the player: 3
						// left shows 244, 1 left shows 246.
						if (this.maxRounds - roundNo <= 3) {
							int left = this.maxRounds - roundNo;
							this.showMessage(GameScreen2.texts[244 + (3 - left)]);
						}
					}

					// The tenth miss ends the game.
					if (roundNo >= this.maxRounds) {
						this.gameOver();
					}
				}
				return;
			}

			if (mode == 1) {
				switch (this.kind) {
				case 0:
					// Catching destroys every falling letter equal to the cursor letter, with a
					// burst and beam on each and 10 points apiece.
					for (int idx = 0; idx < this.flyingLetters.length; idx += 4) {
						if (this.flyingLetters[idx] == 1 && this.flyingLetters[idx + 3] == this.cursorLetter) {
							this.addEffect(
									(short) (this.flyingLetters[idx + 1] - (this.effectSprites[0].width >> 1)),
									(short) (this.flyingLetters[idx + 2] + 8 - (this.effectSprites[0].height >> 1)),
									(short) 0, (short) -1, (short) -1);
							this.addBeam(this.flyingLetters[idx + 1] - (this.beamSprites[0].width >> 1),
									this.flyingLetters[idx + 2] + 8 - (this.beamSprites[0].height >> 1));
							this.flyingLetters[idx] = 0;
							this.totalScore += 10;
						}
					}
					return;
				case 1:
					return;
				case 2:
					// Only the next letter of the answer counts; the cursor then moves past a
					// single following space but stays on the last letter.
					if (this.cursorLetter == this.wordChars[this.cursorIndex]) {
						this.guessChars[this.cursorIndex] = this.cursorLetter;
						if (this.cursorIndex < this.wordChars.length - 1) {
							++this.cursorIndex;
							if (this.cursorIndex < this.wordChars.length - 1
									&& this.wordChars[this.cursorIndex] == ' ') {
								++this.cursorIndex;
							}
						}

						this.flashKey(0);
						return;
					}

					this.flashKey(1);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Queues a reveal burst over each occurrence of the letter in the answer, matching drawFrame's
	 * layout of 7 pixels per character centred on x 64. A 10-character line starts at x 29. With
	 * two lines, the first sits midY higher.
	 */
	private void markLetter(char letter) {
		int delay = 1;
		int y = GameScreen.topY;
		if (lines.length > 1) {
			y -= GameScreen.midY;
		}

		for (int row = 0; row < lines.length; ++row) {
			int startX = 64 - (lines[row].length * 7 >> 1);

			for (int col = 0; col < lines[row].length; ++col) {
				if (lines[row][col] == letter) {
					this.addEffect((short) (startX + col * 7 + (BitmapFont.charWidth(0, letter) >> 1)
							- (this.effectSprites[0].width >> 1)), (short) y, (short) delay, (short) row,
							(short) col);
					// Each further occurrence starts one burst length plus one frame later, so the
					// reveals ripple from left to right.
					delay += this.effectSprites.length + 1;
				}
			}

			y += GameScreen.midY;
		}
	}

	/**
	 * Reveals the first hidden letter that is not an uppercase A, E, I, O or U (the last one if
	 * all are), marks it used on every key, and drops it from pendingLetters.
	 */
	private void revealConsonant() {
		String vowels = "AEIOU";
		char letter = '\0';

		for (int idx = 0; idx < pendingLetters.length; ++idx) {
			letter = pendingLetters[idx];
			if (vowels.indexOf(letter) == -1) {
				break;
			}
		}

		this.markLetter(letter);
		pendingLetters = withoutChar(pendingLetters, letter);

		for (int idx = 0; idx < usedKeys.length; ++idx) {
			int found = GameScreen2.texts[idx + 108].indexOf(letter);
			if (found != -1) {
				usedKeys[idx][found] = 1;
			}
		}
	}

	/**
	 * Shows a new popup message and restarts its wave from the first letter.
	 */
	private void setPopupText(String text) {
		this.waveIndex = 0;
		this.waveTick = 0;
		this.popupText = text;
	}

	/**
	 * Draws the popup message centred at 6 pixels per character in red. The letter at waveIndex is
	 * drawn in font 0 and raised 2 pixels, so a wave runs along the text.
	 */
	private void drawPopupText(Graphics graphics) {
		resetClip(graphics);
		graphics.setColor(16711680);
		int x = 64 - (6 * this.popupText.length() >> 1);
		int y = 80 - (BitmapFont.heights[0] >> 1);
		char[] letters = this.popupText.toCharArray();

		for (int idx = 0; idx < letters.length; ++idx) {
			int font;
			int yOffset;
			if (idx == this.waveIndex) {
				font = 0;
				yOffset = -2;
			} else {
				font = 1;
				yOffset = 0;
			}

			BitmapFont.drawString(font, graphics, "" + letters[idx], x, y + yOffset, 17);
			x += 6;
		}

		// The wave moves one letter every second frame and starts again after passing the end.
		if (++this.waveTick > 1) {
			this.waveTick = 0;
			++this.waveIndex;
			if (this.waveIndex > letters.length) {
				if (this.state != 1) {
					this.waveIndex = 0;
					return;
				}

				this.waveIndex = letters.length;
				this.waveIndex = 0;
			}
		}
	}

	/**
	 * Ends the round as lost: the score is not recorded, the owner screen ends the game and the
	 * whole answer is shown. The scene then plays its loss action and the state turns to 1, where
	 * update waits for the loss animation.
	 */
	private void gameOver() {
		recordScore = false;
		this.screen.endGame();
		clearHitMap();
		this.playAction(3);
		this.setPopupText(GameScreen2.texts[241]);
		this.state = 1;
		this.animCounter = 0;
		this.messageTimer = 0;
		pendingAction = -1;
		if (this.scene == 5) {
			this.aSprite.aux = 0;
		}

		GameScreen.soundControl(3, 5);
	}

	/**
	 * Claims the first free effect slot; when all 25 are busy the effect is dropped.
	 */
	private void addEffect(short x, short y, short delay, short hitRow, short hitCol) {
		for (int i = 0; i < this.effActive.length; ++i) {
			if (this.effActive[i] == 0) {
				this.effActive[i] = 1;
				this.effX[i] = x;
				this.effY[i] = y;
				this.effFrame[i] = 0;
				this.effDelay[i] = delay;
				this.effCounter[i] = 0;
				this.effHitRow[i] = hitRow;
				this.effHitCol[i] = hitCol;
				return;
			}
		}
	}

	/**
	 * Runs the effect pool: waiting slots count their delay down, then play frames 0 to 3 at two
	 * updates each. A finished slot reveals its answer cell, so the letter appears only after its
	 * burst.
	 */
	private void updateEffects() {
		for (int i = 0; i < this.effActive.length; ++i) {
			if (this.effActive[i] == 2) {
				if (++this.effCounter[i] > 1) {
					this.effCounter[i] = 0;
					++this.effFrame[i];
					if (this.effFrame[i] > 3) {
						this.effActive[i] = 0;
						if (this.effHitRow[i] != -1) {
							lineHits[this.effHitRow[i]][this.effHitCol[i]] = 1;
						}
					}
				}
			} else if (this.effActive[i] == 1 && --this.effDelay[i] <= 0) {
				this.effActive[i] = 2;
			}
		}
	}

	/**
	 * Draws only the slots that are playing; waiting ones stay invisible.
	 */
	private void drawEffects(Graphics gr) {
		for (int i = 0; i < this.effActive.length; ++i) {
			if (this.effActive[i] == 2) {
				this.effectSprites[this.effFrame[i]].draw(gr, this.effX[i], this.effY[i]);
			}
		}
	}

	/**
	 * Turns a game event into scene animation: 0 correct guess, 1 miss, 2 win, 3 loss. Misses read
	 * roundNo or roundStep, so callers must raise them first.
	 */
	private void playAction(int action) {
		switch (this.scene) {
		case 0:
			switch (action) {
			case 0:
				this.aSprite.setSequence(0);
				return;
			// The piece whose index is the miss number minus one starts flying in.
			case 1:
				if (roundNo > 0) {
					this.pieces[roundNo - 1].mode = 1;
					if (this.pieces[roundNo - 1].seq == 2) {
						this.aSprite.setSequence(2);
						return;
					}

					this.aSprite.setSequence(2);
					return;
				}
				break;
			case 2:
				this.aSprite.setSequence(3);
				return;
			case 3:
				this.aSprite.setSequence(4);
				break;
			default:
				break;
			}
			return;
		case 1:
			switch (action) {
			case 3:
				this.aSprite.setSequence(this.aSprite.frameCount - 2);
				break;
			default:
				break;
			}
			return;
		case 2:
			switch (action) {
			case 0:
				this.aSprite.setSequence(0);
				return;
			// A miss removes face part roundNo - 1 and drops a fragment with a beam from its
			// position; when all 20 fragments are busy only the part is removed.
			case 1: {
				this.aSprite.setSequence(1);
				int partIndex = roundNo - 1;
				int[] partCoords = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.headPart);
				this.partEnabled[partIndex] = 0;
				int order = this.partOrder[partIndex];
				partCoords[0] += GameScreen.headOffsetX + GameScreen.faceOffsets[order << 1];
				partCoords[1] += GameScreen.headOffsetY + GameScreen.faceOffsets[(order << 1) + 1];

				for (int i = 0; i < this.pieces.length; ++i) {
					if (this.pieces[i].mode == 0) {
						this.pieces[i].mode = 1;
						this.pieces[i].setPosition(partCoords[0], partCoords[1]);
						this.pieces[i].seq = 1 + GameScreen2.randomInt(2);
						this.pieces[i].aux = GameScreen.dropDepth + GameScreen2.randomInt(4);
						this.addBeam(partCoords[0] + GameScreen.beamOffsets[order << 1],
								partCoords[1] + GameScreen.beamOffsets[(order << 1) + 1]);
						return;
					}
				}
				return;
			}
			case 2:
				this.aSprite.setSequence(0);
				return;
			case 3:
				this.aSprite.setSequence(2);
				break;
			default:
				break;
			}
			return;
		case 3:
			switch (action) {
			case 0:
				this.aSprite.setSequence(0);
				return;
			case 1:
				// From the seventh miss on, a heavier sequence plays.
				if (roundNo >= 7) {
					this.aSprite.setSequence(2);
					return;
				}

				this.aSprite.setSequence(1);
				return;
			case 2:
				this.aSprite.setSequence(3);
				return;
			case 3:
				this.aSprite.setSequence(5);
				break;
			default:
				break;
			}
			return;
		// Scene 4: a hit speeds the bike up for 3 loops, a miss bumps it into the air with bounce
		// 2, and a win raises the scroll speed to four times normal.
		case 4:
			switch (action) {
			case 0:
				this.aSprite.setSequence(3);
				this.aSprite.aux = GameScreen.bikeSpeed << 1;
				this.aSprite.timer = 3;
				return;
			case 1:
				this.aSprite.setSequence(1);
				this.aSprite.aux = GameScreen.bikeSpeed;
				if (this.started) {
					// Adds 7 to velY and moves once; updateScene then applies gravity and bounces.
					this.aSprite.velY -= -7;
					this.aSprite.posY += this.aSprite.velY;
					this.aSprite.bounce = 2;
					this.aSprite.finished = true;
					return;
				}
				break;
			case 2:
				this.aSprite.setSequence(3);
				this.aSprite.aux = GameScreen.bikeSpeed << 2;
				return;
			case 3:
				this.aSprite.setSequence(2);
				break;
			default:
				break;
			}
			return;
		case 5:
			switch (action) {
			case 0:
				this.aSprite.setSequence(1);
				return;
			case 1:
				this.aSprite.setSequence(2);
				// Misses 1 to 9 throw car part spriteOrder[roundStep - 1] from the anchor with a
				// scaled 10 sideways and a random upward speed; later misses throw nothing.
				if (roundStep > 0 && roundStep <= 9) {
					int idx = roundStep - 1;
					this.pieces[spriteOrder[idx]].mode = 2;
					int[] partPos = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.anchorIndex);
					this.pieces[spriteOrder[idx]].posX = partPos[0] + GameScreen.carPartOffsetX;
					this.pieces[spriteOrder[idx]].posY = partPos[1] + GameScreen.carPartOffsetY;
					int velX = GameScreen2.scaleBy75(10);
					if (spriteOrder[idx] % 2 == 0) {
						this.pieces[spriteOrder[idx]].velX = velX;
					} else {
						this.pieces[spriteOrder[idx]].velX = -velX;
					}

					this.pieces[spriteOrder[idx]].velY = -(GameScreen2.scaleBy75(10)
							+ GameScreen2.randomInt(GameScreen2.scaleBy75(10)));
					return;
				}
				break;
			case 2:
				this.aSprite.setSequence(1);
				return;
			case 3:
				this.aSprite.setSequence(3);
				break;
			default:
				break;
			}
			return;
		// Scene 6: a hit lifts the figure one pixel up to its rest height, while a miss sinks it
		// one pixel.
		case 6:
			switch (action) {
			case 0:
				this.aSprite.setSequence(2);
				if (this.aSprite.posY > GameScreen.scene6Y) {
					--this.aSprite.posY;
					return;
				}
				break;
			case 1:
				this.aSprite.setSequence(1);
				++this.aSprite.posY;
				return;
			case 2:
				this.aSprite.setSequence(2);
				return;
			case 3:
				this.aSprite.setSequence(1);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Claims the first free beam slot; when all 10 are busy the beam is dropped.
	 */
	private void addBeam(int x, int y) {
		for (int i = 0; i < this.beamX.length; ++i) {
			if (this.beamActive[i] == 0) {
				this.beamActive[i] = 1;
				this.beamX[i] = x;
				this.beamY[i] = y;
				this.beamFrame[i] = 0;
				this.beamTicks[i] = 0;
				return;
			}
		}
	}

	/**
	 * Draws and advances each beam together: a frame change every second call, and the slot frees
	 * after the last frame.
	 */
	private void drawBeams(Graphics gr) {
		for (int i = 0; i < this.beamX.length; ++i) {
			if (this.beamActive[i] == 1) {
				this.beamSprites[this.beamFrame[i]].draw(gr, this.beamX[i], this.beamY[i]);
				if (++this.beamTicks[i] > 1) {
					this.beamTicks[i] = 0;
					if (++this.beamFrame[i] > this.beamSprites.length - 1) {
						this.beamActive[i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Draws the blinking key button with the cursor letter centred on it.
	 */
	private void drawKeyButton(Graphics graphics, int x, int y) {
		// Bit 8 of the tick counter swaps the two frames every 8 ticks.
		if ((GameScreen2.tick & 8) > 0) {
			this.keyButtons[0].draw(graphics, x, y);
		} else {
			this.keyButtons[1].draw(graphics, x, y);
		}

		BitmapFont.drawString(0, graphics, "" + this.cursorLetter, x + (this.keyButtons[0].width >> 1),
				y + (this.keyButtons[0].height >> 1) - 2, 3);
	}

	/**
	 * Shows a message for 40 frames, starting above the screen so drawFrame can drop it in, and
	 * restarts the hint text slide from the right edge.
	 */
	private void showMessage(String text) {
		this.message = text;
		this.messageTimer = 40;
		this.textOffsetX = 128;
		this.textOffsetY = -20;
	}

	/**
	 * Draws the scene for the current level, then the shared play HUD on top: guesses left,
	 * category or level, hint, message, answer panel, key button, effects, timer and wrong-letter
	 * panel. Several scenes also move their scrolling layers here, so the drawing rate sets their
	 * speed.
	 */
	private void drawFrame(Graphics gr) {
		switch (this.scene) {
		case 0:
			GameScreen2.fillScreen(gr, 5027575);
			this.drawLayer(gr, 0);
			this.drawLayer(gr, 1);
			this.aSprite.draw(gr);

			// Movers are always drawn; pieces only while they are moving.
			for (int i = 0; i < 10; ++i) {
				this.movers[i].draw(gr);
				if (this.pieces[i].mode != 0) {
					this.pieces[i].draw(gr);
				}
			}

			this.drawLayer(gr, 2);
			break;
		case 1:
			GameScreen2.fillScreen(gr, 2965298);
			this.sceneSprites[0].draw(gr, 0, GameScreen2.scaleBy75(35));
			this.sceneSprites[1].draw(gr, 128 - this.sceneSprites[1].width, 64);
			this.sceneSprites[2].draw(gr, GameScreen2.scaleBy75(112), GameScreen2.scaleBy75(152));
			// The figure shows the sequence matching the misses so far, except in the loss state
			// where playAction picked it.
			if (roundStep > 0) {
				if (this.state != 1) {
					this.aSprite.setSequence(roundStep - 1);
				}

				this.aSprite.draw(gr);
			}

			// Level 19 draws the extra head part over the figure, taken from frame 27.
			if (specialLevel == 19 && this.state != 1) {
				int[] headPos = this.aSprite.getPartPosition(27, this.headPart);
				this.aSprite.drawPart(gr, headPos[0], headPos[1], this.headPart);
			}
			break;
		case 2: {
			if (this.backdrop != null) {
				this.backdrop.draw(gr, 0, 0);
			}

			// Returning pieces (mode 2) are drawn behind the face and falling ones in front.
			for (int i = 0; i < this.pieces.length; ++i) {
				if (this.pieces[i].mode == 2) {
					this.pieces[i].draw(gr);
				}
			}

			this.aSprite.draw(gr);
			int[] head = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.headPart);
			head[0] += GameScreen.headOffsetX;
			head[1] += GameScreen.headOffsetY;

			// Face parts still attached are drawn as frames of movers[0] at their offsets from the
			// head.
			for (int i = 0; i < this.partEnabled.length; ++i) {
				if (this.partEnabled[i] == 1) {
					int order = this.partOrder[i];
					this.movers[0].drawFrame(gr, head[0] + GameScreen.faceOffsets[order << 1],
							head[1] + GameScreen.faceOffsets[(order << 1) + 1], order);
				}
			}

			for (int i = 0; i < this.pieces.length; ++i) {
				if (this.pieces[i].mode != 0 && this.pieces[i].mode != 2) {
					this.pieces[i].draw(gr);
				}
			}

			this.drawBeams(gr);
			break;
		}
		case 3: {
			if (this.backdrop != null) {
				this.backdrop.draw(gr, 0, 0);
			}

			this.aSprite.draw(gr);
			int[] pos = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.anchorIndex);
			// The weight frame follows the miss count, the frame before roundNo; it shows frame 0
			// before any miss.
			if (roundNo > 0) {
				this.movers[0].drawFrame(gr, 64, pos[1] + GameScreen.weightOffsetY, roundNo - 1);
				break;
			}

			this.movers[0].drawFrame(gr, 64, pos[1] + GameScreen.weightOffsetY, 0);
			break;
		}
		case 4: {
			// Sky gradient down to the horizon, then flat ground below and a moving light stripe.
			drawGradient(gr, GameScreen.horizonY, 2572382, 3300727, 0);
			resetClip(gr);
			gr.setColor(7232075);
			gr.fillRect(0, GameScreen.horizonY, 128, 160 - GameScreen.horizonY);
			gr.setColor(16247002);
			gr.fillRect(this.shineX, GameScreen.stripeY, 32, GameScreen.stripeHeight);
			// The stripe moves at 16 times the scroll speed and wraps from -64 back to 128.
			this.shineX -= this.aSprite.aux << 4;
			if (this.shineX < -64) {
				this.shineX = 128;
			}

			// The far layer scrolls at aux pixels per frame and the near one at twice that,
			// leapfrogging tiles as in scrollLayers.
			for (int i = 0; i < this.scrollX.length; ++i) {
				if (i < 2) {
					this.scrollX[i] -= this.aSprite.aux;
				} else {
					this.scrollX[i] -= this.aSprite.aux << 1;
				}

				if (this.scrollX[i] < -this.scrollWidth[i]) {
					this.scrollX[i] += this.scrollWidth[i] + this.scrollWidth[i];
				}
			}

			this.sceneSprites[0].draw(gr, this.scrollX[0], GameScreen.horizonY - this.sceneSprites[0].height);
			this.sceneSprites[0].draw(gr, this.scrollX[1], GameScreen.horizonY - this.sceneSprites[0].height);
			this.sceneSprites[1].draw(gr, this.scrollX[2], GameScreen.horizonY - this.sceneSprites[1].height);
			this.sceneSprites[1].draw(gr, this.scrollX[3], GameScreen.horizonY - this.sceneSprites[1].height);
			this.aSprite.draw(gr);
			int[] pos = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.anchorIndex);

			// Waiting movers ride along at the anchor; thrown ones fall with speed capped at 5,
			// show frames up to 2 and are removed past x -128.
			for (int i = 0; i < this.movers.length; ++i) {
				if (this.movers[i].mode > 0) {
					if (this.movers[i].mode == 1) {
						this.movers[i].drawFrame(gr, pos[0] + GameScreen.dropOffsetX + GameScreen.dropOffsetsX[i],
								pos[1] + GameScreen.dropOffsetY + i * GameScreen.dropSpacingY, 0);
					}

					if (this.movers[i].mode == 2) {
						if (this.movers[i].velY < 5) {
							++this.movers[i].velY;
						}

						this.movers[i].applyVelocity();
						this.movers[i].drawFrame(gr, this.movers[i].posX, this.movers[i].posY, this.movers[i].aux);
						if (++this.movers[i].aux > 2) {
							this.movers[i].aux = 2;
						}

						if (this.movers[i].posX < -128) {
							this.movers[i].mode = 0;
						}
					}
				}
			}

			// exhaust puffs behind the bike
			if (--this.smokeDelay < 0) {
				// Every 1 to 3 frames one idle puff restarts at the exhaust with its first frame
				// and duration reset.
				this.smokeDelay = 1 + GameScreen2.randomInt(3);

				for (int i = 0; i < this.pieces.length; ++i) {
					if (this.pieces[i].mode == 0) {
						this.pieces[i].mode = 1;
						Animation smoke = this.pieces[i];
						smoke.currentFrame = 0;
						smoke.frameIndex = 0;
						smoke.frameTime = smoke.frameData[smoke.seq][smoke.frameIndex + 1];
						this.pieces[i].setPosition(this.aSprite.posX + GameScreen.smokeOffsetX,
								this.aSprite.posY + GameScreen.smokeOffsetY);
						this.pieces[i].timer = 1 + GameScreen2.randomInt(3);
						this.pieces[i].aux = 0;
						break;
					}
				}
			}

			// Puffs drift 4 pixels left per frame and take a frame step every timer + 1 draws; the
			// puff frees itself when its animation ends.
			for (int i = 0; i < this.pieces.length; ++i) {
				if (this.pieces[i].mode != 0) {
					this.pieces[i].draw(gr);
					this.pieces[i].posX -= 4;
					if (++this.pieces[i].aux > this.pieces[i].timer) {
						this.pieces[i].aux = 0;
						if (this.pieces[i].advanceFrame()) {
							this.pieces[i].mode = 0;
						}
					}
				}
			}
			break;
		}
		case 5: {
			// Draws with a small random vertical jitter, which is removed in the loss state.
			int shake = -1 + GameScreen2.randomInt(2);
			if (this.state == 1) {
				shake = 0;
			}

			if (this.backdrop != null) {
				this.backdrop.draw(gr, 0, shake);
			}

			resetClip(gr);
			gr.setColor(5987163);
			gr.fillRect(0, this.backdrop.height + shake, 128, 160 - this.backdrop.height);
			// The jitter offset is applied to the mover only while it is drawn, then its position
			// is restored.
			int savedY = this.movers[0].posY;
			this.movers[0].posY = this.movers[0].posY + shake;
			this.movers[0].draw(gr);
			this.movers[0].posY = savedY;
			this.aSprite.draw(gr);
			int[] pos = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.anchorIndex);

			// Attached parts ride at the anchor. Thrown parts get gravity of 2 per frame, capped
			// at 10, and rebound off a floor halfway between the backdrop's bottom and the screen
			// bottom (130 for a 100-pixel backdrop). They are removed past x ±192.
			for (int i = 0; i < this.pieces.length; ++i) {
				int pieceMode = this.pieces[spriteOrder[i]].mode;
				Animation piece = this.pieces[spriteOrder[i]];
				if (pieceMode == 1) {
					piece.drawFrame(gr, pos[0] + GameScreen.carPartOffsetX, pos[1] + GameScreen.carPartOffsetY,
							spriteOrder[i]);
				} else if (pieceMode == 2) {
					piece.drawFrame(gr, piece.posX, piece.posY, spriteOrder[i]);
					piece.velY += 2;
					if (piece.velY > 10) {
						piece.velY = 10;
					}

					piece.posX += piece.velX;
					piece.posY += piece.velY;
					if (piece.posY > this.backdrop.height + (160 - this.backdrop.height >> 1)) {
						piece.posY = this.backdrop.height + (160 - this.backdrop.height >> 1);
						piece.velY = -piece.velY;
					}

					if (piece.posX > 192 || piece.posX < -192) {
						piece.mode = 0;
					}
				}
			}
			break;
		}
		case 6: {
			// Scene 6 scroll positions are 8.8 fixed point: the far layer moves 32/256 and the
			// near 24/256 pixels per frame.
			drawGradient(gr, 160, 2000624, 10866681, 0);
			int farX = this.scrollX[0] >> 8;
			int nearX = this.scrollX[1] >> 8;
			this.sceneSprites[0].draw(gr, farX, 0);
			this.sceneSprites[1].draw(gr, nearX, GameScreen.waterY - this.sceneSprites[1].height);
			this.scrollX[0] -= 32;
			this.scrollX[1] -= 24;
			if (farX < -128) {
				this.scrollX[0] = 192 << 8;
			}

			if (nearX < -128) {
				this.scrollX[1] = 128 << 8;
			}

			resetClip(gr);
			gr.setColor(414916);
			// Water is painted in two bands so the figure and mover appear between them, cut at
			// the height of the first water piece.
			gr.fillRect(0, GameScreen.waterY, 128, this.pieces[0].posY - GameScreen.waterY);
			this.aSprite.draw(gr);
			this.movers[0].draw(gr);
			resetClip(gr);
			gr.setColor(414916);
			gr.fillRect(0, this.pieces[0].posY, 128, 160 - this.pieces[0].posY);

			for (int i = 0; i < this.pieces.length; ++i) {
				this.pieces[i].draw(gr);
			}

			for (int i = 0; i < this.flyX.length; ++i) {
				this.subSprites[this.flyFrame[i]].draw(gr, this.flyX[i], this.flyY[i]);
			}
			break;
		}
		default:
			break;
		}

		// The HUD starts here: the timer sprite holds misses left as 10 - roundNo.
		int category = lastCategory;
		int barY = 4 + GameScreen2.timerSprites[0].height;
		GameScreen2.drawBar(gr, 6 + difficulty, 2, barY);
		resetClip(gr);
		BitmapFont.drawString(1, gr, "" + (10 - roundNo), 2 + (GameScreen2.timerSprites[0].width >> 1),
				barY + (GameScreen2.timerSprites[0].height >> 1) - (BitmapFont.heights[1] >> 1), 17);
		// Other modes show the category bar unless a message is up; mode 3 shows the current
		// player's level, or 1 on the last player's turn.
		if (gameMode != 3) {
			if (this.messageTimer <= 0) {
				GameScreen2.drawBar(gr, category, 2, 2);
			}
		} else {
			int level = 1;
			if (activePlayer != playerCount) {
				level = this.playerLevels[activePlayer - 1];
			}

			BitmapFont.drawString(1, gr, GameScreen2.texts[95] + " " + level,
					2 + GameScreen2.timerSprites[0].width + 1, barY + GameScreen2.timerSprites[0].height >> 1, 20);
		}

		resetClip(gr);
		// The hint text eases half the remaining distance each frame: from 128 toward 20 it goes
		// 74, 47 and so on, then clamps.
		if (this.messageTimer <= 0) {
			int targetX;
			if (gameMode != 3) {
				targetX = GameScreen2.timerSprites[category].width + 3;
			} else {
				targetX = 1;
			}

			this.textOffsetX += targetX - this.textOffsetX >> 1;
			if (this.textOffsetX < targetX) {
				this.textOffsetX = targetX;
			}

			if (gameMode != 3) {
				for (int i = 0; i < hintLines.length; ++i) {
					BitmapFont.drawString(1, gr, hintLines[i], this.textOffsetX, 2 + i * BitmapFont.heights[1], 20);
				}
			} else {
				BitmapFont.drawString(1, gr, puzzleTitle, this.textOffsetX, 2, 20);
			}
		}

		// Prints the answer when the cheat flag is set.
		if (cheat) {
			BitmapFont.drawString(1, gr, "CHEAT:" + this.puzzleText, 4, 16, 20);
		}

		// The message drops in by half its distance to the top each frame: -20, -10, -5, -3, -2,
		// then stays at -1.
		if (this.state == 0 && this.messageTimer > 0) {
			--this.messageTimer;
			this.textOffsetY += Math.abs(this.textOffsetY) >> 1;
			resetClip(gr);
			BitmapFont.drawString(0, gr, this.message, 64, this.textOffsetY, 17);
		}

		// The answer panel sits at topY, moved up by midY for two lines, plus the tally slide
		// offset.
		int lineY;
		if (lines.length == 1) {
			lineY = this.panelOffset + GameScreen.topY;
		} else {
			lineY = this.panelOffset + GameScreen.topY - GameScreen.midY;
		}

		int keyY = lineY - (this.keyButtons[0].height + 3);
		int boxHeight = this.panelSprites[0].height;
		int wrongY = keyY - (this.keyButtons[0].height + 2);
		boolean keyUsed = usedKeys[this.wordRow][this.wordCol] == 1;

		int boxWidth;
		// The box fits the longer of the two lines at 7 pixels per character plus two icon widths.
		if (lines.length > 1) {
			if (lines[0].length * 7 + (GameScreen2.icons[0].width << 1) > lines[1].length * 7
					+ (GameScreen2.icons[0].width << 1)) {
				boxWidth = lines[0].length * 7 + (GameScreen2.icons[0].width << 1);
			} else {
				boxWidth = lines[1].length * 7 + (GameScreen2.icons[0].width << 1);
			}

			boxHeight <<= 1;
		} else {
			boxWidth = lines[0].length * 7 + (GameScreen2.icons[0].width << 1);
		}

		int boxX = 64 - (boxWidth >> 1) + GameScreen2.icons[0].width;
		int innerWidth = boxWidth - (GameScreen2.icons[0].width << 1);
		int keyX = boxX - GameScreen2.icons[0].width;
		// A used letter shows the greyed button and the used mark, and hides the soft keys.
		if ((GameScreen2.tick & 8) > 0) {
			if (!keyUsed) {
				this.keyButtons[0].draw(gr, keyX, keyY);
			} else {
				this.usedKeyButtons[0].draw(gr, keyX, keyY);
			}
		} else if (!keyUsed) {
			this.keyButtons[1].draw(gr, keyX, keyY);
		} else {
			this.usedKeyButtons[1].draw(gr, keyX, keyY);
		}

		BitmapFont.drawString(0, gr, "" + this.cursorLetter, keyX + (this.keyButtons[0].width >> 1),
				keyY + (this.keyButtons[0].height >> 1) - 2, 3);
		// Once the tally slide pushes the panel to the screen bottom, the box is no longer drawn.
		if (lineY < 160) {
			GameScreen2.drawBox(gr, boxX, lineY + GameScreen2.scaleBy75(4), innerWidth,
					boxHeight - GameScreen2.scaleBy75(8));
		}

		for (int row = 0; row < lines.length; ++row) {
			int startX = 64 - (lines[row].length * 7 >> 1);
			int textY = lineY + (this.panelSprites[0].height >> 1);

			for (int col = 0; col < lines[row].length; ++col) {
				// Shown letters are drawn at 7-pixel steps, with 'I' and 'i' centred in their
				// cell; hidden ones show an underscore, and spaces show nothing.
				if (lineHits[row][col] != 0) {
					if (lines[row][col] != 'I' && lines[row][col] != 'i') {
						BitmapFont.drawString(0, gr, "" + lines[row][col], startX + col * 7, textY, 6);
					} else {
						BitmapFont.drawString(0, gr, "" + lines[row][col], startX + col * 7 + 3, textY, 3);
					}
				} else if (lines[row][col] != ' ') {
					BitmapFont.drawString(0, gr, "_", startX + col * 7, textY, 6);
				}
			}

			// Moves down so the next line is midY below the previous line's centre.
			lineY = textY + (GameScreen.midY - (this.panelSprites[0].height >> 1));
		}

		if (keyUsed) {
			this.usedMark.draw(gr, keyX + (this.keyButtons[0].width >> 1) - (this.usedMark.width >> 1),
					keyY + (this.keyButtons[0].height >> 1) - (this.usedMark.height >> 1));
		}

		this.drawKeyFlash(gr, keyX, keyY);
		resetClip(gr);
		this.drawEffects(gr);
		switch (gameMode) {
		case 2:
		case 3: {
			// Formats the clock as m:ss, for example 75 gives 1:15 and 65 gives 1:05.
			int seconds = secondsLeft % 60;
			int minutes = secondsLeft / 60;
			String time = "" + minutes + ":";
			if (seconds < 10) {
				time = time + "0" + seconds;
			} else {
				time = time + seconds;
			}

			// the clock blinks during the last ten seconds
			boolean hidden = false;
			// In the last nine seconds the clock blinks with tick bit 8, except in the loss state.
			if (this.state != 1 && secondsLeft <= 9 && (GameScreen2.tick & 8) > 0) {
				hidden = true;
			}

			if (!hidden) {
				resetClip(gr);
				BitmapFont.drawString(0, gr, time, GameScreen.timerX, keyY, 20);
			}
			break;
		}
		default:
			break;
		}

		// Shows the whole seconds left on the timed reward.
		if (pendingAction == 2 && hintTimer > 0) {
			BitmapFont.drawString(0, gr, "" + hintTimer / 1000, 2, barY + GameScreen2.timerSprites[0].height + 2,
					20);
		}

		if (wrongLetters.length() >= 1) {
			if (GameScreen2.shiftHeld && this.state == 0) {
				// While shift is held, the panel eases in from the left: 3 letters start at -35,
				// then -17, -8, -4, -2, -1 and 0.
				this.wrongListX += Math.abs(this.wrongListX >> 1);
				this.drawPanel(gr, this.wrongListX, wrongY,
						BitmapFont.stringWidth(0, wrongLetters) + (this.panelSprites[0].width << 1));
				int textX = this.wrongListX + this.panelSprites[0].width;
				int textY = wrongY + (this.panelSprites[0].height >> 1);
				BitmapFont.drawString(0, gr, "" + wrongLetters, textX, textY, 6);
			} else {
				// Without shift the panel is parked off screen at the width of the letters plus
				// two cells.
				this.wrongListX = -((wrongLetters.length() + 2) * 7);
			}
		}

		if (!keyUsed) {
			GameScreen2.drawSoftKeys(gr, 2);
		}
	}

	/**
	 * Splits one text resource into the word list of an entry, at width 256.
	 */
	public static String[] loadWordList(int index) {
		return GameScreen2.split(GameScreen2.getText(index), 256, 0);
	}

	/**
	 * Returns the alphabet letters not found in word, in alphabet order; for an A to Z alphabet
	 * and "CAT" that is 23 letters.
	 */
	private static char[] remainingLetters(char[] word) {
		char[] remaining = new char[alphabetChars.length];
		int k = 0;

		for (int idx = 0; idx < alphabetChars.length; ++idx) {
			boolean absent = true;

			for (int i = 0; i < word.length; ++i) {
				if (word[i] == alphabetChars[idx]) {
					absent = false;
					break;
				}
			}

			if (absent) {
				remaining[k] = alphabetChars[idx];
				k++;
			}
		}

		char[] result = new char[k];

		for (int i = 0; i < result.length; ++i) {
			result[i] = remaining[i];
		}

		return result;
	}

	/**
	 * Returns the distinct non-space characters of word in first-seen order; "SEE SAW" gives S, E,
	 * A, W.
	 */
	private static char[] uniqueLetters(char[] word) {
		char[] uniqueTemp = new char[word.length];
		int k = 0;

		for (int i = 0; i < word.length; ++i) {
			boolean unique = true;

			for (int j = 0; j < uniqueTemp.length; ++j) {
				if (uniqueTemp[j] == word[i]) {
					unique = false;
					break;
				}
			}

			if (word[i] != ' ' && unique) {
				uniqueTemp[k] = word[i];
				k++;
			}
		}

		char[] uniqueWord = new char[k];

		for (int i = 0; i < uniqueWord.length; ++i) {
			uniqueWord[i] = uniqueTemp[i];
		}

		return uniqueWord;
	}

	// draws a closed outline scaled by scale / 256 around (x, y)
	private static void drawShape(Graphics g, int[] points, int scale, int x, int y, int color) {
		// Each coordinate is scaled as scale * p / 256 using shifts, so scale 512 maps -9 to -18;
		// the last point joins back to the first.
		resetClip(g);
		g.setColor(color);

		int i;
		for (i = 0; i < points.length - 2; i += 2) {
			g.drawLine((scale * (points[i] << 8) >> 8 >> 8) + x,
					(scale * (points[i + 1] << 8) >> 8 >> 8) + y,
					(scale * (points[i + 2] << 8) >> 8 >> 8) + x,
					(scale * (points[i + 3] << 8) >> 8 >> 8) + y);
		}

		g.drawLine((scale * (points[i] << 8) >> 8 >> 8) + x,
				(scale * (points[i + 1] << 8) >> 8 >> 8) + y,
				(scale * (points[0] << 8) >> 8 >> 8) + x,
				(scale * (points[1] << 8) >> 8 >> 8) + y);
	}

	/**
	 * Draws the current state; states 1, 4 and 6 draw the play scene with the popup message on
	 * top, and 3 draws nothing.
	 */
	public final void paint(Graphics g) {
		switch (this.state) {
		case 0:
			this.drawFrame(g);
			return;
		case 1:
			this.drawFrame(g);
			this.drawPopupText(g);
			GameScreen2.drawSoftKeys(g, 2);
			return;
		case 3:
			return;
		case 4:
			this.drawFrame(g);
			this.drawPopupText(g);
			this.drawEffects(g);
			GameScreen2.drawSoftKeys(g, 2);
			return;
		// Text-entry state: a black screen with a stripe and its own soft keys.
		case 5:
			GameScreen2.fillScreen(g, 0);
			g.setColor(16711680);
			BitmapFont.drawString(0, g, GameScreen2.texts[96], 64, 80, 17);
			GameScreen2.fillScreen(g, 0);
			GameScreen2.drawStripe(g, 2, 160 - BitmapFont.heights[1] >> 1);
			GameScreen2.drawSoftKeys(g, 18);
			break;
		case 6:
			this.drawFrame(g);
			this.drawPopupText(g);
			return;
		// Score tally: the answer panel slides down while the box grows, then its rows appear step
		// by step as update raises panelStep.
		case 7: {
			this.drawFrame(g);
			if (this.panelOffset < 80) {
				this.panelOffset += 4;
			}

			int y = 80 - (this.panelHeight >> 1);
			int valueX = GameScreen.scoreColumnX;
			GameScreen2.drawBox(g, 4, y, 120, this.panelHeight);
			// The box grows by half the remaining height: 2, 51, 75, 87, 93, 96, 98, then snaps to
			// 100.
			if (this.panelHeight == 100) {
				if (gameMode != 3) {
					if (this.panelStep > 0) {
						BitmapFont.drawString(1, g, this.rowTexts[0], 64, y, 17);
					}

					y += 13;
				}

				// Each row is shown only while panelStep is within its range, so at step 6 the
				// figures give way to the grade.
				if (this.panelStep > 1 && this.panelStep < 6) {
					BitmapFont.drawString(1, g, GameScreen2.texts[35], 4, y, 20);
					BitmapFont.drawString(1, g, this.rowTexts[2], valueX, y, 20);
				}

				y += 13;
				if (this.panelStep > 2 && this.panelStep < 6) {
					if (gameMode == 2) {
						BitmapFont.drawString(1, g, GameScreen2.texts[37], 4, y, 20);
					} else {
						BitmapFont.drawString(1, g, GameScreen2.texts[36], 4, y, 20);
					}

					// On non-zero difficulty the multiplier is drawn beside the bonus.
					if (difficulty != 0 && gameMode != 2) {
						BitmapFont.drawString(1, g, multiplier() + " X ", valueX, y, 20);
					} else if (gameMode == 2 && difficulty != 0) {
						BitmapFont.drawString(1, g, multiplier() + " X ", valueX, y, 20);
					}

					if (difficulty != 0 && gameMode == 1 || gameMode == 2) {
						y += 13;
					}

					BitmapFont.drawString(1, g, this.rowTexts[3], valueX, y, 20);
				}

				y += 13;
				if (this.panelStep > 3 && this.panelStep < 6) {
					BitmapFont.drawString(1, g, GameScreen2.texts[38], 4, y, 20);
					BitmapFont.drawString(1, g, this.rowTexts[4], valueX, y, 20);
				}

				y += 26;
				int totalY = y - 13;
				if (this.panelStep > 4 && this.panelStep < 6) {
					BitmapFont.drawString(1, g, GameScreen2.texts[39], 4, totalY, 20);
					BitmapFont.drawString(1, g, this.rowTexts[5],
							128 - (BitmapFont.stringWidth(1, this.rowTexts[5] + "W") + 2), totalY + 13 + 2, 20);
				}

				// The grade sprite appears once its outline has shrunk below 2 << 8, with three
				// outlines in the grade's colours shrinking until then.
				if (this.panelStep >= 6) {
					int gradeY = 80 - (this.panelHeight >> 1) + 26;
					BitmapFont.drawString(1, g, GameScreen2.texts[34], 64, gradeY, 17);
					gradeY += 39;
					int gradeIndex = 0;
					if (grade == 'A') {
						gradeIndex = 0;
					}

					if (grade == 'B') {
						gradeIndex = 1;
					}

					if (grade == 'C') {
						gradeIndex = 2;
					}

					if (grade == 'D') {
						gradeIndex = 3;
					}

					if (this.popupZoom >> 8 <= 1) {
						this.gradeSprites[gradeIndex].draw(g, 64 - (this.gradeSprites[gradeIndex].width >> 1),
								gradeY - (this.gradeSprites[gradeIndex].height >> 1));
					}

					if (this.popupZoom >> 8 > 1) {
						this.popupZoom -= 64;
						int colorIndex = gradeIndex * 3;
						drawShape(g, this.activePath, this.popupZoom - 200, 64, gradeY, this.colors[colorIndex + 2]);
						drawShape(g, this.activePath, this.popupZoom - 128, 64, gradeY, this.colors[colorIndex + 1]);
						drawShape(g, this.activePath, this.popupZoom, 64, gradeY, this.colors[colorIndex]);
					}
				}
			} else {
				this.panelHeight += 100 - this.panelHeight >> 1;
				if (this.panelHeight >= 98) {
					this.panelHeight = 100;
				}
			}

			GameScreen2.drawSoftKeys(g, 2);
			return;
		}
		// Bonus round view: title, then the intro hills with a blinking prompt, the board, or the
		// board with an end prompt, following subState.
		case 9: {
			GameScreen2.fillScreen(g, 5027575);
			resetClip(g);
			BitmapFont.drawString(1, g, GameScreen2.texts[68 + this.kind], 64, 2, 17);
			switch (subState) {
			case 0:
				this.drawLayer(g, 0);
				this.drawLayer(g, 1);
				this.drawLayer(g, 2);
				if ((GameScreen2.tick & 8) > 0) {
					resetClip(g);
					BitmapFont.drawString(1, g, GameScreen2.texts[267], 64,
							160 - BitmapFont.heights[1] + GameScreen.introPromptOffsets[this.kind], 17);
				}
				break;
			case 1:
				this.drawBonusBoard(g);
				break;
			case 2:
				this.drawBonusBoard(g);
				resetClip(g);
				if ((GameScreen2.tick & 8) > 0) {
					BitmapFont.drawString(1, g, GameScreen2.texts[267], 64,
							160 - (BitmapFont.heights[1] << 1) + GameScreen.endPromptOffsets[this.kind], 17);
				}
				break;
			default:
				break;
			}

			// The clock is shown only while the bonus round is being played.
			if (subState == 1) {
				int seconds = secondsLeft % 60;
				int minutes = secondsLeft / 60;
				String time = "" + minutes + ":";
				if (seconds < 10) {
					time = time + "0" + seconds;
				} else {
					time = time + seconds;
				}

				resetClip(g);
				BitmapFont.drawString(0, g, time, GameScreen.bonusTimerX, 125, 20);
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Clears the tally counter and every row text before a new count.
	 */
	private void resetCounters() {
		this.rowMode = 0;
		this.rowValue = 0;

		for (int i = 0; i < this.rowTexts.length; ++i) {
			this.rowTexts[i] = "";
		}
	}

	/**
	 * Empties the list of bonus words already given, so any word may be given again.
	 */
	public static void clearUsedWords() {
		savedCount = 0;

		for (int idx = 0; idx < usedWords.length; ++idx) {
			usedWords[idx] = "";
		}
	}

	/**
	 * True when any used word contains word as a substring, so "CAT" counts as used once "CATS"
	 * was given.
	 */
	private static boolean isUsed(String word) {
		for (int i = 0; i < usedWords.length; ++i) {
			if (usedWords[i].indexOf(word) != -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets up a bonus round of type kind in its intro phase: 120 seconds, cleared key flags and
	 * the assets for that type; update starts the clock when a key is pressed.
	 */
	public final void startRound() {
		GameScreen2.resetInput();
		this.state = 9;
		GameScreen2.frameDelay = 120;
		subState = 0;

		for (int i = 0; i < 8; ++i) {
			usedKeys[i] = new byte[GameScreen2.texts[i + 108].length()];
		}

		switch (this.kind) {
		case 0:
			this.speedFactor = 1;
			this.flyingLetters = new int[20];
			this.letterTimer = 10 + GameScreen2.randomInt(10);
			this.initLayers();
			this.beamSprites = new Sprite(GameScreen2.loadResource(65642)).split(2);
			secondsLeft = 120;
			this.movers = null;
			this.movers = new Animation[1];
			this.sprites = new Sprite[2];
			this.sprites[0] = new Sprite(GameScreen2.loadResource(65599));
			this.sprites[1] = new Sprite(GameScreen2.loadResource(65614));

			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen2.loadResource(65621)));
				this.movers[0] = new Animation(0, 0);
				this.movers[0].load(in, this.sprites);
				in.close();
			} catch (Exception e) {
				// a missing animation only leaves the bonus round without it
			}
			break;
		case 1: {
			String alphabet = GameScreen2.texts[116];
			// Takes nine consecutive alphabet letters from a random start, scrambled into the
			// sliding puzzle.
			int start = GameScreen2.randomInt(alphabet.length() - 8);
			char[] letters = alphabet.toCharArray();

			for (int i = 0; i < this.puzzleLetters.length; ++i) {
				this.puzzleLetters[i] = letters[start + i];
			}

			this.shuffleBoard(this.puzzleLetters);
			this.initLayers();
			secondsLeft = 120;
			break;
		}
		case 2: {
			this.initLayers();
			secondsLeft = 120;
			int categoryIndex = GameScreen2.randomInt(levelSizes.length);
			int wordIndex = GameScreen2.randomInt(levelSizes[categoryIndex]);
			String[] wordList = null;
			switch (categoryIndex) {
			case 0:
				this.bonusCategory = GameScreen2.getText(wordIndex + 123);
				wordList = loadWordList(wordIndex + 133);
				break;
			case 1:
				this.bonusCategory = GameScreen2.getText(wordIndex + 143);
				wordList = loadWordList(wordIndex + 153);
				break;
			case 2:
				this.bonusCategory = GameScreen2.getText(wordIndex + 163);
				wordList = loadWordList(wordIndex + 173);
				break;
			case 3:
				this.bonusCategory = GameScreen2.getText(wordIndex + 183);
				wordList = loadWordList(wordIndex + 193);
				break;
			case 4:
				this.bonusCategory = GameScreen2.getText(wordIndex + 203);
				wordList = loadWordList(wordIndex + 213);
				break;
			case 5:
				this.bonusCategory = GameScreen2.getText(wordIndex + 223);
				wordList = loadWordList(wordIndex + 232);
				break;
			default:
				break;
			}

			// The unscramble round shows the entry title as its hint, wrapped at 126.
			hintLines = GameScreen2.split(this.bonusCategory, 126, 0);
			this.currentWord = wordList[GameScreen2.randomInt(wordList.length)];

			// Words longer than 16 characters or already used are rejected, and the draw repeats
			// until one passes.
			while (this.currentWord.length() > 16 || isUsed(this.currentWord)) {
				this.currentWord = wordList[GameScreen2.randomInt(wordList.length)];
			}

			// The word is recorded so later rounds skip it.
			usedWords[savedCount] = this.currentWord;
			++savedCount;
			this.wordChars = this.currentWord.toCharArray();
			this.guessChars = new char[this.wordChars.length];
			this.swappedChars = swapLetters(this.currentWord).toCharArray();

			// Spaces are copied into the guess so only letters need typing.
			for (int idx = 0; idx < this.guessChars.length; ++idx) {
				if (this.wordChars[idx] != ' ') {
					this.guessChars[idx] = '_';
				} else {
					this.guessChars[idx] = ' ';
				}
			}

			this.scrambled = new String(this.swappedChars);
			this.cursorIndex = 0;
			break;
		}
		default:
			break;
		}

		GameScreen2.clearInput();
		GameScreen.soundControl(3, 3);
	}

	/**
	 * Shows the reward message, text 75 + pendingAction, before moving on; pendingAction must
	 * already be 0, 1 or 2.
	 */
	private static void showRewardAlert() {
		GameScreen2.showMenu(GameScreen2.bonusAlert = GameScreen2.makeAlert(GameScreen2.texts[74],
				GameScreen2.texts[75 + pendingAction], null, GameScreen2.bonusNextMenu));
	}

	/**
	 * Draws the board of the current bonus round type.
	 */
	private void drawBonusBoard(Graphics g) {
		switch (this.kind) {
		case 0:
			this.drawLayer(g, 0);
			this.drawLayer(g, 1);
			// Letters matching the cursor animate through frames 2 and 3, one step every third
			// frame; other letters show frame 0.
			if (++this.animTick > 2) {
				this.animTick = 0;
				if (++this.animFrame > 3) {
					this.animFrame = 2;
				}
			}

			for (int i = 0; i < this.flyingLetters.length; i += 4) {
				if (this.flyingLetters[i] == 1) {
					char letter = (char) this.flyingLetters[i + 3];
					if (letter == this.cursorLetter) {
						this.movers[0].drawFrame(g, this.flyingLetters[i + 1], this.flyingLetters[i + 2],
								this.animFrame);
					} else {
						this.movers[0].drawFrame(g, this.flyingLetters[i + 1], this.flyingLetters[i + 2], 0);
					}

					resetClip(g);
					if (letter != 'I' && letter != 'i') {
						BitmapFont.drawString(0, g, "" + letter, this.flyingLetters[i + 1] + GameScreen.letterOffsetX,
								this.flyingLetters[i + 2] + GameScreen.letterOffsetY, 6);
					} else {
						BitmapFont.drawString(0, g, "" + letter, this.flyingLetters[i + 1] + GameScreen.letterOffsetX
								+ GameScreen.narrowLetterOffsets[this.kind],
								this.flyingLetters[i + 2] + GameScreen.letterOffsetY, 6);
					}
				}
			}

			this.drawLayer(g, 2);
			this.drawBeams(g);
			this.drawEffects(g);
			resetClip(g);
			BitmapFont.drawString(1, g, GameScreen2.texts[35] + " " + this.totalScore, 2, 125, 20);
			this.drawKeyButton(g, 64 - (this.keyButtons[0].width >> 1), 160 - (this.keyButtons[0].height + 2));
			return;
		case 1:
			this.drawLayer(g, 0);
			this.drawLayer(g, 1);
			this.drawLayer(g, 2);
			this.drawSlidingBoard(g);
			return;
		// Unscramble board: hint lines, a scrambled row and a guess row 7 pixels per letter, with
		// bobbing arrows above and below the next position.
		case 2: {
			this.drawLayer(g, 0);
			this.drawLayer(g, 1);
			this.drawLayer(g, 2);
			int x = 64 - (this.currentWord.length() * 7 >> 1);
			resetClip(g);
			int top = BitmapFont.heights[0];

			for (int i = 0; i < hintLines.length; ++i) {
				BitmapFont.drawString(0, g, hintLines[i], 64, top + i * BitmapFont.heights[0], 17);
			}

			int bob = 0;
			if ((GameScreen2.tick & 8) > 0) {
				bob = 2;
			}

			BitmapFont.stringWidth(0, this.scrambled);
			int rowY = top + hintLines.length * BitmapFont.heights[0] + 4;
			int width = this.currentWord.length() * 7 + (this.panelSprites[0].width << 1);
			this.drawPanel(g, x - this.panelSprites[0].width, rowY, width);
			this.drawPanel(g, x - this.panelSprites[0].width, rowY + (BitmapFont.heights[0] << 1), width);

			for (int i = 0; i < this.swappedChars.length; ++i) {
				if (i == this.cursorIndex) {
					int guessY = rowY + (BitmapFont.heights[0] << 1);
					GameScreen2.keySprites[3].draw(g, x - 3, guessY - (GameScreen2.keySprites[3].height + bob));
					GameScreen2.keySprites[2].draw(g, x - 3, guessY + BitmapFont.heights[0] + bob - 2);
				}

				resetClip(g);
				boolean narrow = this.swappedChars[i] == 'i' || this.swappedChars[i] == 'I';
				BitmapFont.drawString(0, g, "" + this.swappedChars[i],
						x + (narrow ? GameScreen.narrowLetterOffsets[this.kind] : 0),
						rowY + (this.panelSprites[0].height >> 1), 6);
				boolean narrowGuess = this.guessChars[i] == 'i' || this.guessChars[i] == 'I';
				BitmapFont.drawString(0, g, "" + this.guessChars[i],
						x + (narrowGuess ? GameScreen.narrowLetterOffsets[this.kind + 1] : 0),
						rowY + (BitmapFont.heights[0] << 1) + (this.panelSprites[0].height >> 1), 6);
				x += 7;
			}

			this.drawKeyButton(g, 64 - (this.keyButtons[0].width >> 1), 160 - this.keyButtons[0].height);
			this.drawKeyFlash(g, 64 - (this.keyButtons[0].width >> 1), 160 - this.keyButtons[0].height);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Swaps neighbouring letters pairwise from the start, stepping over single spaces; "HELLO"
	 * gives "EHLLO". The loop stops before the last two positions, so they may stay in place.
	 */
	private static String swapLetters(String word) {
		GameScreen2.randomInt(4);
		char[] chars = word.toCharArray();
		int idx = 0;

		// swap every pair of neighbouring letters, skipping spaces
		do {
			if (chars[idx] == ' ') {
				++idx;
			} else {
				if (chars[idx] != ' ' && chars[idx + 1] != ' ') {
					char first = chars[idx];
					chars[idx] = chars[idx + 1];
					chars[idx + 1] = first;
				}

				idx += 2;
			}
		} while (idx < chars.length - 2);

		return new String(chars);
	}

	/**
	 * After a scored game, a high score leads to the rank alert and then name entry; otherwise the
	 * first result shows faceMenu and later ones mainMenu. High scores are not offered while
	 * paused.
	 */
	public final void showResult() {
		if (GameScreen2.isHighScore(gameMode - 1, scores[gameMode - 1]) && !GameScreen.paused) {
			lastRank = GameScreen2.scoreRank(gameMode - 1, scores[gameMode - 1]);
			GameScreen2.nameAlert = GameScreen2.makeAlert(GameScreen2.texts[96], "\n\n", null,
					GameScreen2.nameEntryMenu);
			GameScreen2.showMenu(GameScreen2.rankAlert = GameScreen2.makeAlert(GameScreen2.texts[42],
					GameScreen2.formatText(41, new String[]{"" + (lastRank + 1)}), null, GameScreen2.nameAlert));
		} else if (firstMenu) {
			firstMenu = false;
			GameScreen2.showMenu(GameScreen2.faceMenu);
		} else {
			GameScreen2.showMenu(GameScreen2.mainMenu);
		}

		GameScreen2.clearInput();
	}

	/**
	 * Score multiplier per difficulty: 1, 2 and 5.
	 */
	private static int multiplier() {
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
	 * Advances one frame of the current state; see state for the values.
	 */
	public final void update() {
		// In demo play the first update just sets the demo timeout and starts guessing; updates
		// then idle once the demo time is used up or an ending has finished.
		if (this.state != 0 && GameScreen.paused && GameScreen2.isDemo()) {
			if (this.state == -1) {
				if (GameScreen.paused && GameScreen2.isDemo()) {
					GameScreen2.setTimeout(60);
				}

				this.state = 0;
				return;
			}

			if (GameScreen2.demoTime <= 0 || this.exitRequested) {
				GameScreen2.frameDelay = 100;
				return;
			}
		}

		// A menu open during the demo pauses the game.
		if (GameScreen.paused && GameScreen2.isDemo() && GameScreen2.menuOpen()) {
			GameScreen2.frameDelay = 100;
			return;
		}

		switch (this.state) {
		case 0:
			this.updateScene();
			this.handleKey(0);
			switch (gameMode) {
			case 2:
			case 3:
				this.tickTimer();
				break;
			default:
				break;
			}
			return;
		// Loss state: the scene plays its loss ending until a per-scene condition is met or key 64
		// skips it, then the menu for the mode opens.
		case 1: {
			this.updateScene();
			boolean finished = false;
			switch (this.scene) {
			case 0:
				++this.aSprite.posY;
				if (this.aSprite.posY > 240) {
					finished = true;
				}
				break;
			case 1:
			case 2:
			case 3:
				if (this.animCounter >= 3) {
					finished = true;
				}
				break;
			case 4:
				if (this.aSprite.posX > -128) {
					--this.aSprite.posX;
					break;
				}
				finished = true;
				break;
			case 5:
				if (this.aSprite.aux >= 8) {
					finished = true;
				}
				break;
			case 6:
				++this.aSprite.timer;
				if (this.aSprite.timer < GameScreen.sinkTime) {
					++this.aSprite.posY;
				}

				if (this.aSprite.timer > 80) {
					finished = true;
				}
				break;
			default:
				break;
			}

			if (GameScreen2.keyHeld(64)) {
				finished = true;
			}

			if (finished) {
				recordScore = false;
				if (GameScreen2.isDemo()) {
					this.exitRequested = true;
					return;
				}

				switch (gameMode) {
				case 0:
					if (firstMenu) {
						firstMenu = false;
						GameScreen2.showMenu(GameScreen2.faceMenu);
						break;
					}
					GameScreen2.showMenu(GameScreen2.mainMenu);
					break;
				case 1:
				case 2:
					this.showResult();
					break;
				case 3:
					// Mode 3 drops this player's saved result on a loss before showing the scores.
					scoreSaved[activePlayer - 1] = false;
					scoreValues[activePlayer - 1] = 0;
					GameScreen2.showScores();
					break;
				default:
					break;
				}

				GameScreen.soundControl(3, 0);
				return;
			}
			break;
		}
		case 3:
			return;
		// Win state: each scene plays its win ending; afterwards the score is added and the tally
		// opens (state 7), or in mode 3 the player's score alert is shown.
		case 4: {
			boolean finished = false;
			this.updateEffects();
			this.updateScene();
			switch (this.scene) {
			case 0:
				--this.aSprite.posY;
				if (this.aSprite.posY < -20) {
					finished = true;
				}
				break;
			case 1:
				// Scene 1 waits about four one-second phases before the ending completes.
				if (Math.abs((int) System.currentTimeMillis() - this.phaseTime) > 1000) {
					this.phaseTime = (int) System.currentTimeMillis();
					++this.phaseCount;
					if (this.phaseCount > 3) {
						finished = true;
						this.phaseCount = 0;
					}
				}
				break;
			case 2:
				// put the missing face parts back one at a time
				if (this.pendingCount > 0 && this.slotFree && ++this.throttle > 2) {
					// Every third frame, while the slot is free, the last missing part is
					// re-enabled and a piece flies back from its return offset.
					this.throttle = 0;
					int part = this.pendingCount - 1;
					int[] pos = this.aSprite.getPartPosition(this.aSprite.currentFrame, this.headPart);
					int order = this.partOrder[part];
					this.partEnabled[part] = 1;
					pos[0] += GameScreen.faceReturnOffsets[order << 1];
					pos[1] += GameScreen.faceReturnOffsets[(order << 1) + 1];

					for (int i = 0; i < this.pieces.length; ++i) {
						if (this.pieces[i].mode == 0) {
							this.pieces[i].mode = 2;
							this.pieces[i].setPosition(pos[0], pos[1]);
							this.pieces[i].setSequence(0);
							this.slotFree = false;
							break;
						}
					}
				}

				// The ending completes after the face has looped three times.
				if (this.animCounter == 3) {
					finished = true;
				}
				break;
			case 3:
				if (this.animCounter >= 1) {
					finished = true;
				}
				break;
			case 4:
				if (this.aSprite.posX < 192) {
					this.aSprite.posX += 4;
					break;
				}
				finished = true;
				break;
			case 5:
				if (this.aSprite.aux > 4) {
					finished = true;
				}
				break;
			case 6:
				if (this.aSprite.posY > GameScreen.scene6Y) {
					--this.aSprite.posY;
					break;
				}

				if (this.aSprite.seq == 3) {
					this.aSprite.posX += 2;
					if (this.aSprite.posX > 192) {
						finished = true;
					}
				}
				break;
			default:
				break;
			}

			if (GameScreen2.keyHeld(64)) {
				finished = true;
			}

			if (finished) {
				if (GameScreen2.isDemo()) {
					this.exitRequested = true;
				}

				switch (gameMode) {
				case 0:
					// Mode 0 keeps no score and jumps straight to the grade.
					grade = pickGrade();
					this.state = 7;
					this.rowMode = 1;
					this.panelStep = 6;
					this.pickGradePath();
					break;
				case 1: {
					grade = pickGrade();
					this.pickGradePath();
					int mult = multiplier();
					// Mode 1 at difficulty 1 with roundNo 5 gives bonus (10 - 5) * 100 * 2 = 1000
					// and total 2000.
					bonus = (10 - roundNo) * 100 * mult;
					total = 1000 + bonus;
					scores[gameMode - 1] += total;
					this.state = 7;
					this.resetCounters();
					break;
				}
				case 2: {
					int mult = multiplier();
					grade = pickGrade();
					this.pickGradePath();
					// Mode 2 with 42 seconds left at difficulty 0 gives bonus 420 and total 1420.
					bonus = secondsLeft * 10 * mult;
					total = 1000 + bonus;
					scores[gameMode - 1] += total;
					this.state = 7;
					this.resetCounters();
					break;
				}
				case 3: {
					scoreSaved[activePlayer - 1] = true;
					int mult = multiplier();
					// Mode 3 score is (1000 + seconds * 10 + guesses left * 100) * multiplier: 42
					// seconds and roundNo 5 at difficulty 0 give 1920.
					scoreValues[activePlayer - 1] = (1000 + secondsLeft * 10 + (10 - roundNo) * 100) * mult;
					GameScreen2.showMenu(GameScreen2.scoreAlert = GameScreen2.makeAlert(GameScreen2.texts[33],
							GameScreen2.texts[35] + "" + scoreValues[activePlayer - 1], null, null));
					break;
				}
				default:
					break;
				}

				GameScreen.soundControl(3, 0);
				return;
			}
			break;
		}
		// Text entry state: when an input is ready, the input box is shown again with inputMaxLen.
		case 5:
			if (GameScreen2.readInput() != null) {
				GameScreen2.showInput(null, GameScreen2.inputMaxLen);
			}
			break;
		// Level intro: the first one-second phase sets the popup to the level label, and the
		// second starts guessing.
		case 6:
			if (Math.abs((int) System.currentTimeMillis() - this.phaseTime) > 1000) {
				this.phaseTime = (int) System.currentTimeMillis();
				switch (this.phaseCount) {
				case 0:
					this.setPopupText(GameScreen2.texts[250] + " " + levelIndex);
					break;
				default:
					break;
				}

				++this.phaseCount;
				if (this.phaseCount > 1) {
					this.state = 0;
					this.phaseCount = 0;
					return;
				}
			}
			break;
		// Score tally, advanced one step per frame; key 64 skips the count, and after the grade it
		// continues the game.
		case 7:
			if (this.panelStep >= 6) {
				if (GameScreen2.keyHeld(64)) {
					if (gameMode == 0) {
						GameScreen2.showMenu(GameScreen2.mainMenu);
						return;
					}

					if (gameMode == 1 || gameMode == 2) {
						// Every third level goes to the bonus round, levels from 20 end the game,
						// and other levels continue.
						if (levelIndex % 3 == 0) {
							if (showIntro) {
								showIntro = false;
								GameScreen2.showMenu(GameScreen2.bonusIntroMenu);
							} else {
								this.screen.startBonusRound();
							}
						} else if (levelIndex >= 20) {
							recordScore = false;
							this.screen.endGame();
							GameScreen2.showMenu(GameScreen2.photoMenu);
						} else {
							GameScreen2.continueGame(true);
						}
					}
				}
			} else if (GameScreen2.keyHeld(64)) {
				// skip the counting animation
				if (this.panelStep < 5) {
					// The first skip jumps to the final running-score count; a second skip shows
					// the grade. Each skip rebuilds every row text with its final value.
					this.panelTick = 0;
					this.panelStep = 5;
					this.rowValue = scores[gameMode - 1];
					this.rowMode = 5;
				} else {
					this.rowMode = 1;
					this.panelStep = 6;
				}

				this.rowTexts[0] = GameScreen2.texts[33] + " " + levelIndex;
				this.rowTexts[1] = "" + grade;
				this.rowTexts[2] = "1000";
				if (gameMode == 1) {
					this.rowTexts[3] = "" + (10 - roundNo) * 100;
				} else if (gameMode == 2 || gameMode == 3) {
					if (gameMode == 3) {
						this.rowTexts[3] = "" + bonus;
					} else {
						this.rowTexts[3] = "" + secondsLeft * 10;
					}
				}

				if (gameMode == 3) {
					this.rowTexts[4] = "" + scoreValues[activePlayer - 1];
				} else {
					this.rowTexts[4] = "" + total;
				}

				if (gameMode != 3) {
					this.rowTexts[5] = "" + scores[gameMode - 1];
				}
				return;
			}

			if (this.panelStep != 7) {
				switch (this.rowMode) {
				// Counting starts by labelling the level row and moving to the base row.
				case 0:
					if (gameMode != 3) {
						this.rowTexts[0] = GameScreen2.texts[33] + " " + levelIndex;
					}

					this.panelStep = 1;
					this.rowMode = 2;
					break;
				case 1:
					break;
				// The base counts 0 to 1000 in steps of 100, ten frames, then snaps to 1000.
				case 2:
					this.rowTexts[2] = "" + this.rowValue;
					this.panelStep = 2;
					this.rowValue += 100;
					if (this.rowValue >= 1000) {
						this.rowTexts[2] = "1000";
						this.rowValue = 0;
						this.rowMode = 3;
					}
					break;
				case 3:
					this.rowTexts[3] = "" + this.rowValue;
					this.panelStep = 3;
					this.rowValue += 100;
					// The bonus counts by 100 until it reaches half the bonus, then shows the full
					// figure; a bonus of 1000 counts 0 to 500 and then shows 1000.
					if (this.rowValue >= bonus / 2) {
						if (gameMode == 1) {
							this.rowTexts[3] = "" + (10 - roundNo) * 100;
						} else if (gameMode == 2) {
							this.rowTexts[3] = "" + secondsLeft * 10;
						} else if (gameMode == 3) {
							this.rowTexts[3] = "" + bonus;
						}

						this.rowValue = 0;
						this.rowMode = 4;
					}
					break;
				case 4:
					this.rowTexts[4] = "" + this.rowValue;
					this.panelStep = 4;
					this.rowValue += 100;
					if (this.rowValue >= total) {
						this.rowTexts[4] = "" + total;
						// The running total counts from the score before this level up to the new
						// score, then holds 30 frames before the grade.
						this.rowValue = scores[gameMode - 1] - total;
						this.rowMode = 5;
						this.panelTick = 0;
					}
					break;
				case 5:
					this.rowTexts[5] = "" + this.rowValue;
					this.rowValue += 100;
					this.panelStep = 5;
					if (this.rowValue >= scores[gameMode - 1]) {
						this.rowValue = scores[gameMode - 1];
						if (++this.panelTick > 30) {
							this.rowTexts[5] = "" + scores[gameMode - 1];
							this.rowMode = 1;
							this.panelStep = 6;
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
		// Bonus round: a key press starts play and the clock, play runs until solved or time is
		// up, and a final key press shows the reward menu.
		case 9:
			switch (subState) {
			case 0:
				if (GameScreen2.keyHeld(16) || GameScreen2.keyHeld(64) || GameScreen2.keyHeld(32)) {
					subState = 1;
					resetTimer();
				}
				break;
			case 1:
				this.scrollLayers();
				this.updateEffects();
				switch (this.kind) {
				case 0:
					// Every 20 to 29 frames, a random alphabet letter drops into the first free
					// slot at a random x from 10 to 97, starting above the screen.
					if (--this.letterTimer < 0) {
						this.letterTimer = 20 + GameScreen2.randomInt(10);

						for (int i = 0; i < this.flyingLetters.length; i += 4) {
							if (this.flyingLetters[i] == 0) {
								this.flyingLetters[i] = 1;
								this.flyingLetters[i + 1] = 10 + GameScreen2.randomInt(88);
								this.flyingLetters[i + 2] = -32;
								char[] chars = GameScreen2.texts[116].toCharArray();
								char letter = chars[GameScreen2.randomInt(chars.length)];
								this.flyingLetters[i + 3] = letter;
								break;
							}
						}
					}

					// Letters fall speedFactor pixels per frame and vanish below y 126.
					for (int idx = 0; idx < this.flyingLetters.length; idx += 4) {
						if (this.flyingLetters[idx] == 1) {
							this.flyingLetters[idx + 2] += this.speedFactor;
							if (this.flyingLetters[idx + 2] > 126) {
								this.flyingLetters[idx] = 0;
							}
						}
					}

					this.handleKey(1);
					break;
				case 1: {
					// Each held direction slides the blank once through moveBlank; the board is
					// then compared with the goal cell by cell.
					if (GameScreen2.keyHeld(1)) {
						this.moveBlank(1);
					} else if (GameScreen2.keyHeld(2)) {
						this.moveBlank(3);
					} else if (GameScreen2.keyHeld(8)) {
						this.moveBlank(2);
					} else if (GameScreen2.keyHeld(4)) {
						this.moveBlank(0);
					}

					boolean solved = true;
					for (int i = 0; i < this.boardNow.length; ++i) {
						if (this.boardNow[i] != this.boardGoal[i]) {
							solved = false;
							break;
						}
					}

					// Solving the puzzle earns reward 1, the ignored miss.
					if (solved) {
						subState = 2;
						pendingAction = 1;
						GameScreen2.clearInput();
					}
					break;
				}
				case 2: {
					this.handleKey(1);
					boolean solved = true;
					for (int i = 0; i < this.guessChars.length; ++i) {
						if (this.guessChars[i] != this.wordChars[i]) {
							solved = false;
							break;
						}
					}

					// Typing the whole word earns reward 2, with 5000 ms of ignored misses.
					if (solved) {
						subState = 2;
						pendingAction = 2;
						hintTimer = 5000;
						GameScreen2.clearInput();
					}
					break;
				}
				default:
					break;
				}

				this.tickTimer();
				// When time runs out, catching 250 points earns reward 0; otherwise the round ends
				// with resultMenu2 and no reward.
				if (secondsLeft <= 0) {
					switch (this.kind) {
					case 0:
						if (this.totalScore >= 250) {
							pendingAction = 0;
							showRewardAlert();
							return;
						}
						break;
					case 1:
					case 2:
						break;
					default:
						return;
					}

					GameScreen2.showMenu(GameScreen2.resultMenu2);
				}
				break;
			case 2:
				this.scrollLayers();
				if (GameScreen2.keyHeld(16) || GameScreen2.keyHeld(64) || GameScreen2.keyHeld(32)) {
					showRewardAlert();
				}
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Grades the misses beyond the difficulty head start. Difficulty 0 gives A for none, B for 1
	 * to 3, C for 4 to 6 and D above. Difficulty 1 gives A, B for 1 to 2, C for 3 to 5, and
	 * difficulty 2 steps one grade per extra miss. Difficulty 1 with roundNo 5 has 2 extra misses
	 * and gets B.
	 */
	private static char pickGrade() {
		switch (difficulty) {
		case 0:
			if (roundNo < 1) {
				return 'A';
			}
			if (roundNo >= 1 && roundNo <= 3) {
				return 'B';
			}
			if (roundNo >= 3 && roundNo <= 6) {
				return 'C';
			}
			break;
		case 1: {
			int extraMisses = roundNo - 3;
			if (extraMisses < 1) {
				return 'A';
			}
			if (extraMisses >= 1 && extraMisses <= 2) {
				return 'B';
			}
			if (extraMisses >= 2 && extraMisses <= 5) {
				return 'C';
			}
			break;
		}
		case 2: {
			int extraMisses = roundNo - 6;
			if (extraMisses < 1) {
				return 'A';
			}
			if (extraMisses == 1) {
				return 'B';
			}
			if (extraMisses == 2) {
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
	 * Fills rows 0 to rows - 1 with one-pixel lines blending from startColor to endColor.
	 */
	private static void drawGradient(Graphics gr, int rows, int startColor, int endColor, int position) {
		// The ratio is a percentage in 8.8 fixed point, and the step 51200 / rows reaches 100
		// percent halfway down, so the lower half is endColor: with rows 160 the step is 320.
		int step = 51200 / rows;
		int ratio = 256;

		for (int idx = 0; idx < rows; ++idx) {
			gr.setColor(blendColor(startColor, endColor, ratio >> 8));
			gr.fillRect(0, idx, 128, 1);
			if ((ratio += step) > 25600) {
				ratio = 25600;
			}
		}
	}

	/**
	 * Blends each 8-bit channel by ratio percent, 0 to 100; black to white at 50 gives 127 per
	 * channel.
	 */
	public static int blendColor(int startColor, int endColor, int ratio) {
		int sr = startColor >> 16 & 255;
		int sg = startColor >> 8 & 255;
		int sb = startColor & 255;
		return sr + ((endColor >> 16 & 255) - sr) * ratio / 100 << 16
				| sg + ((endColor >> 8 & 255) - sg) * ratio / 100 << 8
				| sb + ((endColor & 255) - sb) * ratio / 100;
	}

	/**
	 * Prints the message to standard output.
	 */
	static void logMessage(String msg) {
		System.out.println("" + msg);
	}

	/**
	 * Resets the clip to the whole 128x160 screen so later drawing is not limited by a clip left
	 * by earlier calls.
	 */
	public static void resetClip(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Fills 360 entries with a difference recurrence instead of trigonometric calls: each step
	 * subtracts the current value from a running rate and adds the rate into an accumulator.
	 */
	public static void buildSinTable() {
		sinTable = new short[360];
		int val = 14592;
		int accum = 0;

		for (int idx = 0; idx < 360; ++idx) {
			int delta = accum / 57;
			sinTable[idx] = (short) delta;
			val -= delta;
			accum += val / 57;
		}
	}

	/**
	 * Counts whole 32-pixel blocks in each direction and multiplies them: 100 by 70 gives 3 * 2 =
	 * 6.
	 */
	public static final int areaScore(int width, int height) {
		return (width >> 5) * (height >> 5);
	}

	/**
	 * Looks the angle up after bringing it into 0 to 359, forcing 0 and 180 to exactly 0; negative
	 * inputs read the wrapped entry, which carries the sign. buildSinTable must have run first.
	 */
	public static int sinValue(int angle) {
		int idx;
		if (angle >= 0) {
			if ((idx = normalizeAngle(angle)) != 0 && idx != 180) {
				return sinTable[idx];
			}
			return 0;
		}
		if ((idx = normalizeAngle(angle)) != 0 && idx != 180) {
			return sinTable[idx];
		}
		return 0;
	}

	/**
	 * Wraps any angle into 0 to 359: -30 gives 330 and 725 gives 5.
	 */
	private static int normalizeAngle(int angle) {
		while (angle < 0) {
			angle += 360;
		}

		while (angle >= 360) {
			angle -= 360;
		}

		return angle;
	}

	/**
	 * Converts a whole number to 8.8 fixed point.
	 */
	public static int toFixed(int value) {
		return value << 8;
	}

	// fills the 3x3 sliding puzzle and scrambles it with 16 random moves
	private void shuffleBoard(char[] letters) {
		// Both boards start as the nine letters in order with the blank in the last cell; the goal
		// never changes after this.
		for (int i = 0; i < this.boardNow.length; ++i) {
			this.boardNow[i] = letters[i];
			this.boardGoal[i] = letters[i];
		}

		this.boardNow[this.boardNow.length - 1] = '\0';
		this.boardGoal[this.boardGoal.length - 1] = '\0';
		// The blank starts at row 2, column 2, and one upward move is made before the random
		// moves.
		this.blankRow = 2;
		this.blankCol = 2;
		int lastDir = -1;
		this.moveBlank(3);

		int moveCount = 0;
		// Counts only moves that slid a tile and never directly reverses the previous direction;
		// because it starts from the goal, the result can always be solved.
		while (moveCount < 16) {
			while (true) {
				int dir = GameScreen2.randomInt(4);
				boolean undoesLast = lastDir == 0 && dir == 2 || lastDir == 2 && dir == 0
						|| lastDir == 1 && dir == 3 || lastDir == 3 && dir == 1;
				if (!undoesLast) {
					boolean moved = this.moveBlank(dir);
					lastDir = dir;
					if (moved) {
						moveCount++;
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws the goal grid (16-pixel cells at 2,19) and the playing grid (18-pixel cells at 37,69);
	 * the blank cell shows arrows toward each neighbour that can slide into it.
	 */
	private void drawSlidingBoard(Graphics graphics) {
		int boardY = 69;
		resetClip(graphics);
		int goalY = 19;
		graphics.setColor(16180515);
		graphics.drawRect(2, 19, 48, 48);
		graphics.setColor(16143395);
		graphics.drawRect(36, 68, 56, 56);
		graphics.setColor(16180515);
		graphics.drawRect(37, 69, 54, 54);

		for (int row = 0; row < 3; ++row) {
			int goalX = 2;
			int boardX = 37;

			for (int col = 0; col < 3; ++col) {
				char goalChar = this.boardGoal[row * 3 + col];
				if (goalChar != '\0') {
					resetClip(graphics);
					graphics.setColor(16180515);
					graphics.fillRect(goalX, goalY, 16, 16);
					graphics.setColor(16143395);
					graphics.drawRect(goalX, goalY, 16, 16);
					BitmapFont.drawString(1, graphics, "" + goalChar, goalX + 8, goalY + 8, 3);
				}

				char letter = this.boardNow[row * 3 + col];
				if (letter != '\0') {
					this.keyButtons[0].draw(graphics, boardX, boardY);
					BitmapFont.drawString(0, graphics, "" + letter, boardX + 9, boardY + 9, 3);
				} else {
					// arrows on the empty cell show which tiles can slide in
					boolean hasBelow = true;
					boolean hasAbove = true;
					boolean hasRight = true;
					boolean hasLeft = true;
					if (col == 0) {
						hasLeft = false;
					}

					if (col == 2) {
						hasRight = false;
					}

					if (row == 0) {
						hasAbove = false;
					}

					if (row == 2) {
						hasBelow = false;
					}

					if (hasBelow) {
						GameScreen2.keySprites[3].draw(graphics,
								GameScreen.arrowOffsets[4] + boardX + 9 - (GameScreen2.keySprites[2].width >> 1),
								GameScreen.arrowOffsets[5] + boardY + 18 - GameScreen2.keySprites[3].height);
					}

					if (hasAbove) {
						GameScreen2.keySprites[2].draw(graphics,
								GameScreen.arrowOffsets[6] + boardX + 9 - (GameScreen2.keySprites[2].width >> 1),
								GameScreen.arrowOffsets[7] + boardY);
					}

					if (hasRight) {
						GameScreen2.keySprites[5].draw(graphics,
								GameScreen.arrowOffsets[0] + boardX + 18 - GameScreen2.keySprites[5].width,
								GameScreen.arrowOffsets[1] + boardY + 9 - (GameScreen2.keySprites[4].height >> 1));
					}

					if (hasLeft) {
						GameScreen2.keySprites[4].draw(graphics, GameScreen.arrowOffsets[2] + boardX,
								GameScreen.arrowOffsets[3] + boardY + 9 - (GameScreen2.keySprites[4].height >> 1));
					}
				}

				goalX += 16;
				boardX += 18;
			}

			goalY += 16;
			boardY += 18;
		}
	}

	/**
	 * Moves the blank one cell in direction dir (0 right, 1 down, 2 left, 3 up) by pulling the
	 * neighbouring tile into its place. It returns false and changes nothing at an edge. Blank at
	 * index 8 (row 2, column 2) with dir 3 moves the tile from index 5 to 8.
	 */
	private boolean moveBlank(int dir) {
		switch (dir) {
		case 0:
			if (this.blankCol < 2) {
				char tile = this.boardNow[this.blankCol + 1 + this.blankRow * 3];
				this.boardNow[this.blankCol + 1 + this.blankRow * 3] = '\0';
				this.boardNow[this.blankCol + this.blankRow * 3] = tile;
				++this.blankCol;
				return true;
			}
			break;
		case 1:
			if (this.blankRow < 2) {
				char tile = this.boardNow[this.blankCol + (this.blankRow + 1) * 3];
				this.boardNow[this.blankCol + (this.blankRow + 1) * 3] = '\0';
				this.boardNow[this.blankCol + this.blankRow * 3] = tile;
				++this.blankRow;
				return true;
			}
			break;
		case 2:
			if (this.blankCol > 0) {
				char tile = this.boardNow[this.blankCol - 1 + this.blankRow * 3];
				this.boardNow[this.blankCol - 1 + this.blankRow * 3] = '\0';
				this.boardNow[this.blankCol + this.blankRow * 3] = tile;
				--this.blankCol;
				return true;
			}
			break;
		case 3:
			if (this.blankRow > 0) {
				char tile = this.boardNow[this.blankCol + (this.blankRow - 1) * 3];
				this.boardNow[this.blankCol + (this.blankRow - 1) * 3] = '\0';
				this.boardNow[this.blankCol + this.blankRow * 3] = tile;
				--this.blankRow;
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}
}
