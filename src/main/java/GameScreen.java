import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	private GameMidlet owner;
	public static int lastScore = 0;
	public static int[] scores = new int[3];
	public static int bonus = 0;
	public static int roundScore = 0;
	public static char grade = '\u0000';
	public int state;
	public static boolean[] roundDone = { true, true, true };
	public static boolean firstRound = true;
	public int frame = 0;
	public static int phase = 0;
	public static int gameType;
	public static int round = 0;
	public static byte[] slotType;
	public static byte[] slotFlag;
	public static short[] slotValue;
	public static final int choiceCount = GameConstants.layouts.length;
	public int layout = GameConstants.layouts[0];
	public static int forcedLayout = -1;
	public Sprite sprites[];
	public Sprite bodyFrames[];
	public Character board;
	public Character actors[];
	public Character targets[];
	public int barIndex;
	public static char letterPool[];
	public static char remainingLetters[];
	public static char unusedChars[];
	public static char answerChars[];
	public static String category;
	public static String subtitle;
	public static String subtitleLines[];
	public int index;
	public static int timeLeft;
	public static long tickDeadline;
	public int maxWords;
	public static int level;
	public static int step;
	public Sprite headFrames[] = null;
	public Sprite headFramesHit[] = null;
	public Sprite letterFrames[] = null;
	public Sprite digitFrames[] = null;
	public Sprite splashFrames[] = null;
	public Sprite labelSprite = null;
	public Sprite backdrop = null;
	public int keyGroup = 0;
	public int letterPos = 0;
	public char currentLetter;
	public static byte letterSeen[][] = new byte[8][];
	public static String wrongLetters = "";
	public static int categoryIndex;
	public static int subtitleIndex;
	public int textX = 0;
	public static final int bodyUnit;
	public static int midX;
	public static int leftX;
	public static int rightX;
	public Sprite bgSprite;
	public Sprite fgSprite;
	public Sprite lanes[];
	public Sprite hitFrames[];
	public Sprite wordFrames[];
	public int blinkLeft;
	public int feedback;
	public int scrollX[] = new int[4];
	public int scrollY[] = new int[4];
	public int scrollWrap[] = new int[4];
	public int skyX;
	public int skyY;
	public int skyStep;
	public int skyLane;
	public int bestFrameIndex;
	public int bannerTimer = 0;
	public String banner = "";
	public short fxX[] = new short[25];
	public short fxY[] = new short[fxX.length];
	public short fxTtl[] = new short[fxX.length];
	public short fxActive[] = new short[fxX.length];
	public short fxFrame[] = new short[fxX.length];
	public short fxTick[] = new short[fxX.length];
	public short fxSlot[] = new short[fxX.length];
	public short fxCell[] = new short[fxX.length];
	public Sprite menuSprites[];
	public static int instanceCount;
	public static Sprite bigheadSprite = null;
	public static Sprite titleSprite = null;
	public static boolean showIntro = true;
	public static final int actorOrder[] = { 0, 1, 2, 7, 8, 5, 6, 3, 4 };
	public int barX = 0;
	public Sprite bigheadActor;
	public int slideY = 0;
	public static int bonusTimer;
	public static int mode = 0;
	public static int maxRounds = 2;
	public static int selectedRound = 0;
	public static String resultText = "";
	public static String resultText2 = "";
	public static boolean keepPlaying = false;
	public static boolean skipSetup = false;
	public boolean started = false;
	public int popTimer = 0;
	private int counts[] = new int[6];
	private int offsets[] = new int[counts.length];
	private int delays[] = new int[counts.length];
	public static int nextSlot;
	public static int rotIndex = 0;
	public static String scoreNames[] = {"", "", "", "", "", "", "", ""};
	public static boolean scoreUsed[] = { false, false, false, false, false, false, false, false};
	public static int scoreValues[] = {0, 0, 0, 0, 0, 0, 0, 0};
	public int colorTable[] = {2183186, 4494635, 6936647, 1136232, 1606559,
			2144479, 5583627, 10576150, 14649120, 6628638, 10566449, 14177607};
	public static char wordLetters[][];
	public static byte letterRevealed[][];
	public static final int wordLengths[] = { 10, 10, 10, 10, 10, 9 };
	public static byte shuffleTable[][] = {
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 0 } };
	public static byte shuffleBuffer[] = { 0, 0, 0, 0, 0, 0, 0 };
	public String currentWord = "";
	public int hits = 0;
	public int remaining;
	public int hitStep = 0;
	public int keysA[] = {42, 48, 35, 42, 48, 35};
	public int hitStepB = 0;
	public int keysB[] = {35, 42, 35, 42, 48, 48};
	public static boolean cheated = false;
	public int hintPos = 1;
	public int hintTick = 0;
	public String hintText = "";
	public int orderMap[];
	public int orderUsed[];
	public int effectX[];
	public int effectY[];
	public int effectUsed[];
	public int effectFrame[];
	public int effectTick[];
	public int introY;
	public int introX;
	public int offsetsTable[];
	public static int pauseFrames = 0;
	public int spawnX;
	public int spawnY;
	public int curveA[];
	public int curveB[];
	public int curveC[];
	public int curveD[];
	public int curveE[];
	public int curveF[];
	public int angle;
	public int curve[];
	public int yStep;
	public int menuStage;
	public int menuTick;
	public int menuAnim;
	public int menuScore;
	public String menuLines[];
	public int dropLetters[];
	public int dropTimer;
	public int dropScore;
	public static int wordCount = 0;
	public static String usedWords[] = { "", "", "", "", "", "", "", "" };
	public String hintSource;
	public String currentWordRef;
	public String shownWord;
	public char scrambledLetters[];
	public char answerLetters[];
	public char typedLetters[];
	public int cursor;
	public int bonusMult;
	public int frameCounter;
	public int frameTick;
	public static int pendingAction = -1;
	public boolean quitFlag;
	public boolean canFire;
	public int fireTick;
	public static String[] messages;
	public static short[] sinTable;
	public char[] answerBoard;
	public char[] solutionBoard;
	public char[] alphabet;
	public int emptyCol;
	public int emptyRow;

	public static final void initSlots() {
		slotType = new byte[20];
		slotFlag = new byte[20];
		slotValue = new short[20];

		for (int i = 0; i < 20; i++) {
			slotType[i] = -1;
			slotFlag[i] = -1;
			slotValue[i] = -1;
		}
	}

	public static final void setSlot(int _round, int _slot, int _index) {
		slotType[round] = (byte) _round;
		slotFlag[round] = (byte) _slot;
		slotValue[round] = (short) _index;
	}

	public static final void saveSlots(DataOutputStream ds) {
		try {
			for (int a = 0; a < 20; a++) {
				ds.writeByte(slotType[a]);
				ds.writeByte(slotFlag[a]);
				ds.writeShort(slotValue[a]);

			}
		} catch (Exception e) {
		}
	}

	public static final void loadSlots(DataInputStream in) {
		try {
			for (int a = 0; a < 20; a++) {
				slotType[a] = in.readByte();
				slotFlag[a] = in.readByte();
				slotValue[a] = in.readShort();

			}
		} catch (Exception e) {
		}
	}

	public static final boolean hasSlot(int _round, int _slot, int _index) {
		for (int i = 0; i < 20; i++) {
			if ((slotType[i] == _round) && (slotFlag[i] == _slot)
					&& (slotValue[i] == _index)) {
				return true;
			}
		}
		return false;
	}

	private final void loadLevel(int id) {
		if ((forcedLayout != -1) && (instanceCount != 19)) {
			id = forcedLayout;
		}
		if (GameMidlet.isDemo()) {
			id = GameMidlet.demoLayouts[GameMidlet.demoIndex];
		}

		layout = id;

		board = null;
		actors = null;
		targets = null;
		menuSprites = null;
		backdrop = null;

		spawnX = 0;
		bodyFrames = null;
		sprites = null;
		System.gc();
		byte data[];
		switch (layout) {
		case 0:
			initSprites();
			try {
				board = new Character(64, GameConstants.layout0Y);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(13)));

				sprites = new Sprite[3];

				sprites[1] = new Sprite(GameMidlet.loadResource(87));
				sprites[0] = new Sprite(GameMidlet.loadResource(90));
				sprites[2] = new Sprite(GameMidlet.loadResource(91));
				board.load(dis, sprites);

				board.autoAnimate = true;

				board.animDelay = 5;

				dis.close();

				DataInputStream actorsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(18)));

				actors = new Character[10];

				actors[0] = new Character(10, 10);

				sprites = new Sprite[4];
				sprites[0] = new Sprite(GameMidlet.loadResource(20));
				sprites[1] = new Sprite(GameMidlet.loadResource(21));
				sprites[2] = new Sprite(GameMidlet.loadResource(22));
				sprites[3] = new Sprite(GameMidlet.loadResource(23));
				actors[0].load(actorsIn, sprites);
				for (int i = 1; i < actors.length; i++) {
					actors[i] = new Character(GameMidlet.random(128),
							GameMidlet.random(149));

					actors[i].copyFrom(actors[0]);
				}

				actorsIn.close();

				DataInputStream targetsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(2)));

				targets = new Character[10];

				targets[0] = new Character(10, 10);

				sprites = new Sprite[9];
				sprites[0] = new Sprite(GameMidlet.loadResource(3));
				sprites[1] = new Sprite(GameMidlet.loadResource(4));
				sprites[2] = new Sprite(GameMidlet.loadResource(5));
				sprites[3] = new Sprite(GameMidlet.loadResource(6));
				sprites[4] = new Sprite(GameMidlet.loadResource(7));
				sprites[5] = new Sprite(GameMidlet.loadResource(8));
				sprites[6] = new Sprite(GameMidlet.loadResource(9));
				sprites[7] = new Sprite(GameMidlet.loadResource(10));
				sprites[8] = new Sprite(GameMidlet.loadResource(115));

				targets[0].load(targetsIn, sprites);

				for (int i = 1; i < targets.length; i++) {
					targets[i] = new Character(GameMidlet.random(128), GameMidlet
							.random(149));

					targets[i].copyFrom(targets[0]);
					targets[i].animation = GameMidlet.random(8);
				}

				for (int j = 0; j < 10; j++) {
					targets[j].setPosition(GameConstants.targetPositions[(j * 2)] + GameConstants.targetOffsetX,
							GameConstants.targetPositions[(j * 2 + 1)] - GameConstants.targetOffsetY);
					targets[j].parent = board;
					targets[j].animation = GameConstants.targetFrames[j];
					targets[j].currentFrame = GameMidlet.random(targets[j].animations[targets[j].animation].length);
					targets[j].hit = false;
				}
				for (int j = 0; j < actors.length; j++) {
					actors[j].x = (targets[j].x + targets[j].parent.x);
					actors[j].y = (targets[j].y + targets[j].parent.y - GameConstants.targetOffsetY);
					if (actors[j].x < 64) {
						actors[j].x = 0;
						actors[j].vx = 2;
						actors[j].setAnimation(0);
					} else {
						actors[j].x = 128;
						actors[j].vx = -2;
						actors[j].setAnimation(2);
					}
					actors[j].status = 0;
				}

				targetsIn.close();
			} catch (Exception e) {
			}
			break;
		case 1:
			try {
				board = new Character(74, GameConstants.layout1Y);
				menuSprites = new Sprite[3];

				menuSprites[0] = new Sprite(GameMidlet.loadResource(24));
				menuSprites[1] = new Sprite(GameMidlet.loadResource(25));
				menuSprites[2] = new Sprite(GameMidlet.loadResource(26));

				DataInputStream boardIn = null;
				if (instanceCount == 19) {
					boardIn = new DataInputStream(new ByteArrayInputStream(
							GameMidlet.loadResource(15)));

					sprites = new Sprite[26];
				} else {
					boardIn = new DataInputStream(new ByteArrayInputStream(
							GameMidlet.loadResource(14)));

					sprites = new Sprite[25];
				}

				data = GameMidlet.loadResource(33);
				sprites[15] = new Sprite(data);

				data = GameMidlet.loadResource(34);
				sprites[16] = new Sprite(data);

				data = GameMidlet.loadResource(35);
				sprites[1] = new Sprite(data);

				data = GameMidlet.loadResource(36);
				sprites[2] = new Sprite(data);

				data = GameMidlet.loadResource(37);
				sprites[3] = new Sprite(data);

				data = GameMidlet.loadResource(47);
				sprites[0] = new Sprite(data);

				data = GameMidlet.loadResource(73);
				sprites[12] = new Sprite(data);

				data = GameMidlet.loadResource(74);
				sprites[13] = new Sprite(data);

				data = GameMidlet.loadResource(75);
				sprites[14] = new Sprite(data);

				data = GameMidlet.loadResource(82);
				sprites[17] = new Sprite(data);

				data = GameMidlet.loadResource(83);
				sprites[19] = new Sprite(data);

				data = GameMidlet.loadResource(117);
				sprites[18] = new Sprite(data);

				data = GameMidlet.loadResource(118);
				sprites[20] = new Sprite(data);

				data = GameMidlet.loadResource(121);
				sprites[10] = new Sprite(data);

				data = GameMidlet.loadResource(122);
				sprites[11] = new Sprite(data);

				data = GameMidlet.loadResource(128);
				sprites[4] = new Sprite(data);

				data = GameMidlet.loadResource(129);
				sprites[5] = new Sprite(data);

				data = GameMidlet.loadResource(130);
				sprites[6] = new Sprite(data);

				data = GameMidlet.loadResource(136);
				sprites[21] = new Sprite(data);

				data = GameMidlet.loadResource(137);
				sprites[22] = new Sprite(data);

				data = GameMidlet.loadResource(138);
				sprites[23] = new Sprite(data);

				data = GameMidlet.loadResource(139);
				sprites[24] = new Sprite(data);

				data = GameMidlet.loadResource(141);
				sprites[7] = new Sprite(data);

				data = GameMidlet.loadResource(142);
				sprites[8] = new Sprite(data);

				data = GameMidlet.loadResource(143);
				sprites[9] = new Sprite(data);

				if (instanceCount == 19) {
					sprites[25] = new Sprite(GameMidlet.loadResource(76));
				}
				board.load(boardIn, sprites);
				if (instanceCount == 19) {
					bestFrameIndex = board.findPart("Bighead");
				}

				boardIn.close();
			} catch (Exception e) {
			}
			break;
		case 2:
			backdrop = new Sprite(GameMidlet.loadResource(66));
			try {
				board = new Character(64, GameConstants.layout2Y);

				DataInputStream boardIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(67)));

				sprites = new Sprite[5];
				sprites[4] = new Sprite(GameMidlet.loadResource(62));
				sprites[3] = new Sprite(GameMidlet.loadResource(89));
				sprites[0] = new Sprite(GameMidlet.loadResource(133));
				sprites[1] = new Sprite(GameMidlet.loadResource(134));
				sprites[2] = new Sprite(GameMidlet.loadResource(135));

				board.load(boardIn, sprites);

				boardIn.close();

				DataInputStream targetsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(94)));

				targets = new Character[1];
				targets[0] = new Character(10, 10);

				sprites = new Sprite[10];
				sprites[9] = new Sprite(GameMidlet.loadResource(96));
				sprites[0] = new Sprite(GameMidlet.loadResource(95));
				sprites[1] = new Sprite(GameMidlet.loadResource(97));
				sprites[2] = new Sprite(GameMidlet.loadResource(98));
				sprites[3] = new Sprite(GameMidlet.loadResource(99));
				sprites[4] = new Sprite(GameMidlet.loadResource(100));
				sprites[5] = new Sprite(GameMidlet.loadResource(101));
				sprites[6] = new Sprite(GameMidlet.loadResource(102));
				sprites[7] = new Sprite(GameMidlet.loadResource(103));
				sprites[8] = new Sprite(GameMidlet.loadResource(104));

				targets[0].load(targetsIn, sprites);

				bestFrameIndex = board.findPart("Face_blank");

				targetsIn.close();

				DataInputStream actorsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(108)));

				sprites = new Sprite[2];
				sprites[1] = new Sprite(GameMidlet.loadResource(106));
				sprites[0] = new Sprite(GameMidlet.loadResource(107));

				actors = new Character[20];

				actors[0] = new Character(10, 10);

				actors[0].load(actorsIn, sprites);
				actors[0].status = 0;

				for (int i = 1; i < actors.length; i++) {
					actors[i] = new Character(GameMidlet.random(128), GameMidlet
							.random(149));
					actors[i].copyFrom(actors[0]);
					actors[i].status = 0;
				}

				actorsIn.close();
			} catch (Exception e) {
			}
			break;
		case 3:
			backdrop = new Sprite(GameMidlet.loadResource(147));
			board = new Character(64, GameConstants.layout3Y);
			try {
				DataInputStream boardIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(146)));

				sprites = new Sprite[5];
				sprites[0] = new Sprite(GameMidlet.loadResource(11));
				sprites[1] = new Sprite(GameMidlet.loadResource(31));
				sprites[3] = new Sprite(GameMidlet.loadResource(72));
				sprites[2] = new Sprite(GameMidlet.loadResource(88));
				sprites[4] = new Sprite(GameMidlet.loadResource(92));

				board.load(boardIn, sprites);

				barIndex = board.findPart("Weight_barshort");

				boardIn.close();

				bodyFrames = new Sprite[2];
				bodyFrames[0] = sprites[2];
				bodyFrames[1] = sprites[4];

				DataInputStream targetsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(148)));

				targets = new Character[1];
				targets[0] = new Character(0, 0);

				targets[0].load(targetsIn, bodyFrames);

				targetsIn.close();
			} catch (Exception e) {
			}
			break;
		case 4:
			menuSprites = new Sprite[2];

			menuSprites[1] = new Sprite(GameMidlet.loadResource(16));
			menuSprites[0] = new Sprite(GameMidlet.loadResource(17));

			scrollX[0] = 0;
			scrollX[1] = menuSprites[0].width;
			scrollWrap[0] = menuSprites[0].width;
			scrollWrap[1] = menuSprites[0].width;
			scrollX[2] = 0;
			scrollX[3] = menuSprites[1].width;
			scrollWrap[2] = menuSprites[1].width;
			scrollWrap[3] = menuSprites[1].width;

			board = new Character(64, GameConstants.layout4Y);
			board.moving = false;
			try {
				DataInputStream boardIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(110)));

				sprites = new Sprite[7];

				data = GameMidlet.loadResource(19);
				sprites[6] = new Sprite(data);

				data = GameMidlet.loadResource(32);
				sprites[1] = new Sprite(data);

				data = GameMidlet.loadResource(64);
				sprites[5] = new Sprite(data);

				data = GameMidlet.loadResource(70);
				sprites[4] = new Sprite(data);

				data = GameMidlet.loadResource(71);
				sprites[2] = new Sprite(data);

				data = GameMidlet.loadResource(149);
				sprites[0] = new Sprite(data);

				data = GameMidlet.loadResource(150);
				sprites[3] = new Sprite(data);

				board.load(boardIn, sprites);
				board.value = GameConstants.bikeSpeed;
				barIndex = board.findPart("bike");

				boardIn.close();

				targets = new Character[10];

				DataInputStream targetsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(109)));

				sprites = new Sprite[2];
				sprites[0] = new Sprite(GameMidlet.loadResource(112));
				sprites[1] = new Sprite(GameMidlet.loadResource(113));
				targets[0] = new Character(0, 0);

				targets[0].status = 1;

				targets[0].load(targetsIn, sprites);

				for (int i = 1; i < targets.length; i++) {
					targets[i] = new Character(0, 0);
					targets[i].copyFrom(targets[0]);
					targets[i].status = 1;
				}

				targetsIn.close();
			} catch (Exception e) {
			}
			break;
		case 5:
			backdrop = new Sprite(GameMidlet.loadResource(49));
			board = new Character(64, GameConstants.layout5Y);

			targets = new Character[1];
			try {
				DataInputStream boardIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(50)));

				sprites = new Sprite[9];

				data = GameMidlet.loadResource(41);
				sprites[3] = new Sprite(data);

				data = GameMidlet.loadResource(45);
				sprites[4] = new Sprite(data);

				data = GameMidlet.loadResource(52);
				sprites[8] = new Sprite(data);

				data = GameMidlet.loadResource(53);
				sprites[1] = new Sprite(data);

				data = GameMidlet.loadResource(54);
				sprites[7] = new Sprite(data);

				data = GameMidlet.loadResource(55);
				sprites[0] = new Sprite(data);

				data = GameMidlet.loadResource(56);
				sprites[5] = new Sprite(data);

				data = GameMidlet.loadResource(57);
				sprites[2] = new Sprite(data);

				data = GameMidlet.loadResource(58);
				sprites[6] = new Sprite(data);

				board.load(boardIn, sprites);

				barIndex = board.findPart("clown_car");

				boardIn.close();

				targets[0] = new Character(64, GameConstants.layout5Y + GameConstants.layout5ExtraY);

				DataInputStream targetsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(120)));

				sprites = new Sprite[1];

				data = GameMidlet.loadResource(119);
				sprites[0] = new Sprite(data);

				targets[0].load(targetsIn, sprites);

				targetsIn.close();

				DataInputStream actorsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(51)));

				sprites = new Sprite[7];

				data = GameMidlet.loadResource(39);
				sprites[1] = new Sprite(data);

				data = GameMidlet.loadResource(40);
				sprites[2] = new Sprite(data);

				data = GameMidlet.loadResource(41);
				sprites[0] = new Sprite(data);

				data = GameMidlet.loadResource(42);
				sprites[3] = new Sprite(data);

				data = GameMidlet.loadResource(43);
				sprites[4] = new Sprite(data);

				data = GameMidlet.loadResource(44);
				sprites[5] = new Sprite(data);

				data = GameMidlet.loadResource(46);
				sprites[6] = new Sprite(data);

				actors = new Character[actorOrder.length];

				actors[0] = new Character(board.x, board.y);

				actors[0].load(actorsIn, sprites);
				actors[0].status = 1;

				for (int i = 1; i < actors.length; i++) {
					actors[i] = new Character(board.x, board.y);

					actors[i].copyFrom(actors[0]);
					actors[i].status = 1;
				}

				actorsIn.close();
			} catch (Exception e) {
			}
			break;
		case 6:
			menuSprites = new Sprite[2];

			sprites = new Sprite[9];

			sprites[7] = new Sprite(GameMidlet.loadResource(12));
			menuSprites[0] = new Sprite(GameMidlet.loadResource(27));
			menuSprites[1] = new Sprite(GameMidlet.loadResource(28));

			scrollX[0] = toFixed(136);
			scrollX[1] = toFixed(128);

			board = new Character(64, GameConstants.layout6Y);
			targets = new Character[1];
			sprites[1] = new Sprite(GameMidlet.loadResource(29));
			sprites[0] = new Sprite(GameMidlet.loadResource(30));
			sprites[6] = new Sprite(GameMidlet.loadResource(61));
			bodyFrames = new Sprite(GameMidlet.loadResource(69)).split(4);
			sprites[2] = new Sprite(GameMidlet.loadResource(79));
			sprites[5] = new Sprite(GameMidlet.loadResource(80));
			sprites[3] = new Sprite(GameMidlet.loadResource(81));
			sprites[8] = new Sprite(GameMidlet.loadResource(132));
			sprites[4] = new Sprite(GameMidlet.loadResource(144));
			try {
				DataInputStream boardIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(123)));
				board.load(boardIn, sprites);
				board.autoAnimate = true;
				board.animDelay = 5;
				board.setAnimation(1);

				boardIn.close();

				DataInputStream targetsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(124)));

				sprites = new Sprite[1];

				sprites[0] = new Sprite(GameMidlet.loadResource(65));
				targets[0] = new Character(0, 0);

				targets[0].load(targetsIn, sprites);
				targets[0].parent = board;

				targetsIn.close();

				actors = new Character[2];
				DataInputStream actorsIn = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(125)));

				sprites = new Sprite[1];
				sprites[0] = new Sprite(GameMidlet.loadResource(145));
				actors[0] = new Character(0, 0);
				actors[0].load(actorsIn, sprites);
				for (int i = 1; i < actors.length; i++) {
					actors[i] = new Character(0, 0);
					actors[i].copyFrom(actors[0]);
				}
				boolean irregular = false;
				for (int j = 0; j < actors.length; j++) {
					irregular = !irregular;
					actors[j].setPosition(0 + j * GameMidlet.scale(105), 74
							+ GameMidlet.scale(30));
					if (irregular) {
						actors[j].direction = 0;
					} else {
						actors[j].direction = 2;
					}
				}

				initTargets();

				actorsIn.close();
			} catch (Exception e) {
			}
			break;
		}
	}

	private final void initTargets() {
		for (int i = 0; i < counts.length; i++) {
			counts[i] = GameMidlet.random(128);
			offsets[i] = (GameConstants.bubbleTop + GameMidlet
					.random(149 - GameConstants.bubbleTop));
			delays[i] = GameMidlet.random(bodyFrames.length);
		}
	}

	private final void tickLanes() {
		popTimer += 1;
		if (popTimer > 2) {
			popTimer = 0;
			for (int i = 0; i < counts.length; i++) {
				counts[i]--;
				delays[i]++;
				if (delays[i] > bodyFrames.length - 1) {
					counts[i] = GameMidlet.random(128);
					offsets[i] = (GameConstants.bubbleTop + GameMidlet
							.random(149 - GameConstants.bubbleTop));
					delays[i] = GameMidlet.random(bodyFrames.length);
				}
			}
		}
	}

	private final void drawTargets(Graphics g) {
		for (int i = 0; i < counts.length; i++) {
			bodyFrames[delays[i]].drawAt(g, counts[i],
					offsets[i]);
		}
	}

	public GameScreen(GameMidlet midlet, int type) {
		int marks[] = {6, 13, 20, 26, 27, 33, 38, 43, 48, 53};
		orderMap = new int[] { 0, 3, 4, 1, 9, 6, 2, 7, 5, 8 };

		orderUsed = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

		effectX = new int[10];
		effectY = new int[10];
		effectUsed = new int[10];
		effectFrame = new int[10];
		effectTick = new int[10];

		introY = -20;

		introX = 128;

		offsetsTable = new int[]{ 2, 3, 4, 5, 6, 7, 1 };

		spawnY = 0;

		curveA = new int[] { -9, -3, -6, -3, -3, 0, 5, -7, 8, -7, 8, -4, -3, 6,
				-9, 0 };

		curveB = new int[] { -7, -8, -4, -8, 0, -4, 4, -8, 7, -8, 7, -5, 3, -1,
				7, 4, 7, 7, 4, 7, 0, 2, -4, 7, -7, 7, -7, 4, -3, -1, -7, -5 };

		curveC = new int[] { -9, -8, -7, -11, -5, -13, -3, -14, 2, -14, 4, -13,
				6, -11, 8, -8, 8, 9, 6, 11, 1, 11, 0, 10, -2, 11, -7, 11, -9, 9 };

		curveD = new int[] { -8, -13, 5, -13, 8, -11, 9, -9, 9, -4, 7, -2, 9, 0,
				9, 8, 6, 11, 4, 12, -8, 12 };

		curveE = new int[] { -3, -13, 6, -13, 8, -11, 8, -4, 6, -2, 1, -2, 1, 1,
				6, 1, 8, 3, 8, 10, 6, 12, -2, 12, -6, 9, -9, 4, -9, -7, -7, -10 };

		curveF = new int[] { -8, -14, 3, -14, 6, -12, 9, -8, 9, 3, 7, 7, 5, 9,
				3, 11, -8, 11 };

		angle = 256;

		yStep = 2;

		menuStage = 0;

		menuTick = 0;

		menuAnim = 0;

		menuScore = 0;

		menuLines = new String[]{"", "", "", "", "", "", "", "", "",""};

		dropScore = 0;

		hintSource = "";

		cursor = 0;

		bonusMult = 1;

		frameCounter = 1;

		frameTick = 0;

		quitFlag = false;

		canFire = true;

		fireTick = 0;

		answerBoard = new char[9];
		solutionBoard = new char[9];

		alphabet = "ABCDEFGHI".toCharArray();

		owner = midlet;
		cheated = false;
		hitStep = 0;
		hitStepB = 0;
		slideY = 0;

		if (type != 100) {
			keepPlaying = true;
			gameType = type;

			digitFrames = new Sprite(GameMidlet.loadResource(84)).split(4);

			labelSprite = new Sprite(GameMidlet.loadResource(86));

			letterFrames = new Sprite(GameMidlet.loadResource(93)).split(2);

			splashFrames = new Sprite(GameMidlet.loadResource(105)).split(2);

			headFrames = new Sprite(GameMidlet.loadResource(126)).split(2);

			headFramesHit = new Sprite(GameMidlet.loadResource(127)).split(2);

			hitFrames = new Sprite(GameMidlet.loadResource(140)).split(2);

			wordFrames = new Sprite(GameMidlet.loadResource(116)).split(4);

			letterPool = GameMidlet.getText(116).toCharArray();

			switch (gameType) {
			case 1:
			case 2:
			case 3:
				if (!skipSetup) {
					if (round == 1) {
						nextSlot = 1;
					} else if (round == 2) {
						while (nextSlot == 1) {
							nextSlot = GameConstants.layouts[GameMidlet
									.random(choiceCount)];
						}
					} else {
						rotIndex += 1;
						if (rotIndex > choiceCount - 1) {
							rotIndex = 0;
						}
						nextSlot = GameConstants.layouts[rotIndex];
					}
				}
				break;
			}
			switch (gameType) {
				case 2:
					if (!skipSetup) {
						setCountdown(90);
					}
					if (instanceCount == 19) {
						nextSlot = 1;
						loadLevel(nextSlot);
						if (bigheadSprite != null) {
							bigheadActor = new Sprite(bigheadSprite, leftX,
									rightX, midX << 1, midX << 1);
							board.replacePart(bigheadActor, "Bighead");
						}
					} else {
						loadLevel(nextSlot);
					}
					GameConstants.playSound(3, 2);
					break;
				case 3:
					if (instanceCount == 19) {
						nextSlot = 1;
						loadLevel(nextSlot);
						if (bigheadSprite != null) {
							bigheadActor = new Sprite(bigheadSprite, leftX,
									rightX, midX << 1, midX << 1);
							board.replacePart(bigheadActor, "Bighead");
						}
					} else {
						loadLevel(GameConstants.layouts[GameMidlet
								.random(choiceCount)]);
					}
					setCountdown(120);
					GameConstants.playSound(3, 2);
					break;
			case 0:
				loadLevel(GameConstants.layouts[GameMidlet.random(choiceCount)]);

				GameConstants.playSound(3, 1);

				break;
			case 1:
				if (instanceCount == 19) {
					nextSlot = 1;
					loadLevel(nextSlot);
					if (bigheadSprite != null) {
						bigheadActor = new Sprite(bigheadSprite, leftX,
								rightX, midX << 1, midX << 1);
						board.replacePart(bigheadActor, "Bighead");
					}
				} else {
					loadLevel(nextSlot);
				}
				GameConstants.playSound(3, 1);
			}

			switch (mode) {
			case 1:
				level = 1;
				while (level < 4) {
					step = level;
					if (layout == 4) {
						launchBall();
					}
					runAction(1);
					level += 1;
				}
				break;
			case 2:
				level = 1;
				while (level < 7) {
					step = level;
					if (layout == 4) {
						launchBall();
					}
					runAction(1);
					level += 1;
				}
				break;
			}

			GameMidlet.resetKeys();

			skipSetup = false;
		}
		resetTimer();

		started = true;
	}


	public static final void resetScores() {
		selectedRound = 0;
		for (int i = 0; i < scoreNames.length; i++) {
			scoreNames[i] = "";
			scoreUsed[i] = false;
			scoreValues[i] = 0;
		}
	}

	public static final void showScoreboard() {
		String s = GameMidlet.strings[34]
				+ "\n";
		for (int i = 0; i < maxRounds; i++) {
			String entry = new String(scoreNames[i] + " " + scoreValues[i] + "\n");
			s = s + (i + 1) + ". " + entry;
		}
		for (int i = 0; i < maxRounds; i++) {
			for (int j = 0; j < maxRounds - 1; j++) {
				if (scoreValues[j] < scoreValues[(j + 1)]) {
					int score = scoreValues[j];
					scoreValues[j] = scoreValues[(j + 1)];
					scoreValues[(j + 1)] = score;

					String name = scoreNames[j];
					scoreNames[j] = scoreNames[(j + 1)];
					scoreNames[(j + 1)] = name;
				}
			}
		}
		String list = GameMidlet.strings[34]
				+ "\n";
		for (int i = 0; i < maxRounds; i++) {
			list = list + (i + 1) + ". " + scoreNames[i] + " " + scoreValues[i]
					+ "\n";
		}
		GameMidlet.scoreboardDialog = GameMidlet.createDialog(
				GameMidlet.strings[82], list, null, GameMidlet.menuScreen);
		GameMidlet.show(GameMidlet.scoreboardDialog);
		GameMidlet.resetKeys();
	}

	private final void startBlink(int target) {
		blinkLeft = 30;
		angle = toFixed(3);

		feedback = target;
	}

	private final void pickBodyFrame() {
		angle = toFixed(5);
		if (grade == 'A') {
			curve = curveC;
		}
		if (grade == 'B') {
			curve = curveD;
		}
		if (grade == 'C') {
			curve = curveE;
		}
		if (grade == 'D') {
			curve = curveF;
		}
	}

	public final void drawBody(Graphics g, int x, int y) {
		int i = 0;
		if (grade == 'A') {
			i = 0;
		}
		if (grade == 'B') {
			i = 1;
		}
		if (grade == 'C') {
			i = 2;
		}
		if (grade == 'D') {
			i = 3;
		}
		if (fromFixed(angle) <= 1) {
			wordFrames[i].drawAt(g, x - (wordFrames[i].width >> 1), y
					- (wordFrames[i].height >> 1));
		}
		if (fromFixed(angle) > 1) {
			angle -= 64;

			i *= 3;
			drawPolyline(g, curve, angle - 200, x, y, colorTable[(i + 2)]);
			drawPolyline(g, curve, angle - 128, x, y, colorTable[(i + 1)]);
			drawPolyline(g, curve, angle, x, y, colorTable[(i + 0)]);
		}
	}

	private final void drawHead(Graphics g, int x, int y) {
		if (blinkLeft > 0) {
			blinkLeft -= 1;
			if (fromFixed(angle) <= 1) {
				hitFrames[feedback].drawAt(g, x + headFrames[feedback].width
						- (hitFrames[feedback].width >> 1), y + headFrames[feedback].height
						- hitFrames[feedback].height);
			}

			int jj = x + headFrames[feedback].width;

			int dy = y + headFrames[feedback].height
					- (hitFrames[feedback].height >> 1);
			if (fromFixed(angle) > 1) {
				angle -= 64;
				if (feedback == 0) {
					drawPolyline(g, curveA, angle - 64, jj, dy, 2062855);

					drawPolyline(g, curveA, angle - 128, jj, dy, 3260173);

					drawPolyline(g, curveA, angle, jj, dy, 4190481);
				} else {
					drawPolyline(g, curveB, angle - 64, jj, dy, 10095124);

					drawPolyline(g, curveB, angle - 128, jj, dy, 13898272);

					drawPolyline(g, curveB, angle, jj, dy, 16717093);
				}
			}
		}
	}

	private final void drawBar(Graphics g, int x, int y, int width) {
		letterFrames[0].drawAt(g, x, y);
		letterFrames[1].drawAt(g, x + width - letterFrames[0].width,
				y);

		clipScreen(g);
		x += letterFrames[0].width;
		width -= letterFrames[0].width * 2;
		for (int i = 0; i < GameConstants.barColors.length; i += 2) {
			g.setColor(GameConstants.barColors[i]);
			g.fillRect(x, y,
					width, GameConstants.barColors[(i + 1)]);
			y += GameConstants.barColors[(i + 1)];
		}
	}

	public final void updateStatus() {
		switch (gameType) {

		case 2:
			resetTimer();
			if ((level != 7) && (timeLeft > 10)) {
				GameConstants.playSound(3, 2);
			} else {
				GameConstants.playSound(3, 6);
			}
			break;

		case 3:
			resetTimer();

			if ((level != 7) && (timeLeft > 10)) {
				GameConstants.playSound(3, 2);
			} else {
				GameConstants.playSound(3, 6);
			}
			break;

		case 0:
			if (level == 7) {
				GameConstants.playSound(3, 6);
			} else {
				GameConstants.playSound(3, 1);
			}
			break;

		case 1:
			if (level == 7) {
				GameConstants.playSound(3, 6);
			} else {
				GameConstants.playSound(3, 1);
			}
			break;
		}
		if (state == 9) {
			resetTimer();
		}
		GameScreen.pauseFrames = 37;
	}

	public static final void resetTimer() {
		tickDeadline = (System.currentTimeMillis() + 1000L);
	}

	private final void tickTimer() {
		if (System.currentTimeMillis() > tickDeadline) {
			tickDeadline += 1000L;
			timeLeft -= 1;

			if ((timeLeft % 15 == 0) && (bonusMult < 8)) {
				bonusMult += 1;
			}
			if (timeLeft < 0) {
				timeLeft = 0;
				if (this.state != 9) {
					loseRound();
				}
			}
		}
	}

	private final void setCountdown(int seconds) {
		if ((GameConstants.demoEnabled) && (GameMidlet.isDemo())) {
			timeLeft = 60;
		} else {
			timeLeft = seconds;
		}
	}

	public static final void shuffleTables(int amount) {
		GameScreen.shuffleBuffer = new byte[6];
		for (int a = 0; a < amount; a++) {
			for (int t = 0; t < GameScreen.shuffleTable.length; t++) {
				int i = 0;
				int j = 0;
				do {
					i = GameMidlet.random(GameScreen.shuffleTable[t].length);
					j = GameMidlet.random(GameScreen.shuffleTable[t].length);
				} while (i == j);
				if (i != j) {
					byte b = GameScreen.shuffleTable[t][i];
					GameScreen.shuffleTable[t][i] = GameScreen.shuffleTable[t][j];
					GameScreen.shuffleTable[t][j] = b;
				}
			}
		}
	}

	private final void resetProgress() {
		switch (mode) {
		case 0:
			level = 0;
			break;
		case 1:
			level = 3;
			break;
		case 2:
			level = 6;
			break;
		}
		step = level;
	}

	public final void setupWord() {
		resetProgress();
		maxWords = 10;

		int categoryId = GameMidlet.random(wordLengths.length);
		String subtitleText = "";
		wrongLetters = "";

		String categoryText = GameMidlet.getText(117 + categoryId);
		int sub = GameMidlet.random(wordLengths[categoryId]);
		String[] words = null;
		switch (categoryId) {
		case 0:
			subtitleText = GameMidlet.getText(123 + sub);
			words = splitWords(133 + sub);
			break;
		case 1:
			subtitleText = GameMidlet.getText(143 + sub);
			words = splitWords(153 + sub);
			break;
		case 2:
			subtitleText = GameMidlet.getText(163 + sub);
			words = splitWords(173 + sub);
			break;
		case 3:
			subtitleText = GameMidlet.getText(183 + sub);
			words = splitWords(193 + sub);
			break;
		case 4:
			subtitleText = GameMidlet.getText(203 + sub);
			words = splitWords(213 + sub);
			break;
		case 5:
			subtitleText = GameMidlet.getText(223 + sub);
			words = splitWords(232 + sub);
		}
		categoryIndex = categoryId;
		subtitleIndex = sub;
		category = categoryText;
		subtitle = subtitleText;
		index = GameMidlet.random(words.length);
		currentWord = new String(words[index]);
		remainingLetters = uniqueLetters(words[index].toCharArray());
		unusedChars = unusedLetters(remainingLetters);
		answerChars = words[index].toCharArray();

		String[] wordLines = GameMidlet.wrapText(words[index], 105, 0);

		subtitleLines = GameMidlet.wrapText(subtitle, 128 -
				(GameMidlet.categoryIcons[0].width + 1), 1);

		wordLetters = new char[wordLines.length][];

		letterRevealed = new byte[wordLines.length][];

		for (int i = 0; i < wordLines.length; i++) {
			wordLetters[i] = wordLines[i].toCharArray();

			letterRevealed[i] = new byte[wordLetters[i].length];
		}
		char[] firstKeyLetters = GameMidlet.strings[108]
				.toCharArray();

		keyGroup = 0;
		letterPos = 0;
		currentLetter = firstKeyLetters[letterPos];
		for (int i = 0; i < 8; i++) {
			letterSeen[i] = new byte[GameMidlet.strings[(108 + i)]
					.length()];
		}
	}

	public final void setupRound(int categoryId, int sub, int wordIndex) {
		resetProgress();
		maxWords = 10;
		String subtitleText = "";
		wrongLetters = "";

		String categoryText = null;
		if (gameType != 3) {
			categoryText = GameMidlet.getText(117 + categoryId);
		} else {
			categoryText = resultText;
			subtitleText = resultText;
		}
		String[] words = null;
		if (gameType != 3) {
			switch (categoryId) {
			case 0:
				subtitleText = GameMidlet.getText(123 + sub);
				words = splitWords(133 + sub);
				break;
			case 1:
				subtitleText = GameMidlet.getText(143 + sub);
				words = splitWords(153 + sub);
				break;
			case 2:
				subtitleText = GameMidlet.getText(163 + sub);
				words = splitWords(173 + sub);
				break;
			case 3:
				subtitleText = GameMidlet.getText(183 + sub);
				words = splitWords(193 + sub);
				break;
			case 4:
				subtitleText = GameMidlet.getText(203 + sub);
				words = splitWords(213 + sub);
				break;
			case 5:
				subtitleText = GameMidlet.getText(223 + sub);
				words = splitWords(232 + sub);
			}
		}
		categoryIndex = categoryId;
		subtitleIndex = sub;

		category = categoryText;
		subtitle = subtitleText;
		String word = null;
		if (gameType != 3) {
			if ((GameConstants.demoEnabled) && (GameMidlet.isDemo())) {
				this.index = 0;
				word = GameMidlet.strings[(280 + categoryId)];
			} else {
				this.index = wordIndex;
				word = words[this.index];
			}
		} else {
			word = resultText2;
		}
		currentWord = new String(word);

		remainingLetters = uniqueLetters(word
				.toCharArray());

		unusedChars = unusedLetters(remainingLetters);

		answerChars = word.toCharArray();

		String[] wordLines = GameMidlet.wrapText(word, 105,
				0);

		subtitleLines = GameMidlet.wrapText(subtitle, 128 -
				(GameMidlet.categoryIcons[0].width + 1), 1);

		wordLetters = new char[wordLines.length][];
		letterRevealed = new byte[wordLines.length][];
		for (int i = 0; i < wordLines.length; i++) {
			wordLetters[i] = wordLines[i].toCharArray();

			letterRevealed[i] = new byte[wordLetters[i].length];
		}
		char[] firstKeyLetters = GameMidlet.strings[108]
				.toCharArray();

		keyGroup = 0;
		letterPos = 0;
		currentLetter = firstKeyLetters[letterPos];
		for (int i = 0; i < 8; i++) {
			letterSeen[i] = new byte[GameMidlet.strings[(108 + i)]
					.length()];
		}
		state = 6;

		spawnX = 0;

		spawnY = 0;

		if (pendingAction != -1) {
			switch (pendingAction) {
			case 0:
				revealConsonant();
				pendingAction = -1;
				showBanner(GameMidlet.strings[81]);
			}
		}
	}

	private final char[] removeChar(char[] word, char letter) {
		if (word.length == 1) {
			return word;
		}
		char[] cleaned = new char[word.length - 1];
		int counter = 0;
		for (int i = 0; i < word.length; i++) {
			if (word[i] != letter) {
				cleaned[counter] = word[i];
				counter++;
			}
		}
		return cleaned;
	}

	private final void updateFx() {
		updateFxFrames();
		if (pendingAction == 2) {
			if (bonusTimer > 0) {
				bonusTimer -= 75;
				if (bonusTimer < 0) {
					bonusTimer = 0;
					pendingAction = -1;
				}
			} else {
				bonusTimer = 0;
				pendingAction = -1;
			}
		}
		switch (layout) {
		case 4:
			if (board.animation == 0) {
				if (board.x > 64) {
					board.x -= 1;
				}
			}
			if (board.animation == 3) {
				if (board.x < 64 + GameConstants.bikeRange) {
					board.x += 1;
				}
			}
			if (board.animate()) {
				if (board.timer > 0) {
					board.timer -= 1;
				}
				if (board.animation == 1) {
					board.setAnimation(0);
				}
				if ((state != 4) && (board.animation == 3)) {
					if (board.timer == 0) {
						board.setAnimation(0);
					}
				}
			}
			if (board.moving) {
				board.y += board.vy;
				board.vy += 1;
				if (board.y >= GameConstants.layout4Y) {
					if (board.bounce == 1) {
						board.bounce = 0;
						launchBall();
					}
					board.y = GameConstants.layout4Y;
					board.vy = -(board.vy >> 1);
					if (board.bounce == 2) {
						board.bounce = 1;
					}
					if ((board.vy == 0) || (board.vy >= -1)) {
						board.moving = false;
					}
				}
			}
			break;
		case 1:
			if (step > 0) {
				if (!board.moving) {
					if (!board.isAnimationDone()) {
						board.animate();
					} else if (board.animation == board.animationCount - 2) {
						board.setAnimation(board.animationCount - 1);
						board.moving = true;
					}
				} else if (board.animate()) {
					hits += 1;
				}
			} else if ((state == 1) || (state == 4)) {
				if (board.animate()) {
					hits += 1;
				}
			}
			break;
		case 2:
			if (board.animate()) {
				if ((state == 1) || (state == 4)) {
					hits += 1;
				} else {
					board.setAnimation(3);
				}
			}
			for (int j = 0; j < actors.length; j++) {
				if (actors[j].status != 0) {
					switch (actors[j].status) {
					case 1:
						if (actors[j].y < actors[j].value) {
							actors[j].y += 1;
							actors[j].animate();
						}
						break;
					case 2:
						if (actors[j].animate()) {
							canFire = true;
							actors[j].status = 0;
							remaining -= 1;
						}
						break;
					}
				}
			}
			break;
		case 3:
			if (board.animate()) {
				if (state == 1) {
					board.setAnimation(6);
				} else if (state == 4) {
					board.setAnimation(4);
				}
				if ((state == 1) || (state == 4)) {
					hits += 1;
				}
			}
			break;
		case 5:
			if (state != 1) {
				targets[0].animate();
			}
			if (board.animate()) {
				if ((board.animation == 1) || (board.animation == 2) || (board.animation == 4)) {
					board.value += 1;
					if ((state != 4) && (state != 1)) {
						if (board.value > 4) {
							board.value = 0;
						}
						if (board.value == 4) {
							board.setAnimation(0);
						}
					}
				}
				if (board.animation == 3) {
					board.setAnimation(4);
				}
			}
			break;
		case 0:
			updateScroll();
			if ((board.animate()) && (state != 1) && (state != 4)
					&& (board.animation != 1)) {
				board.setAnimation(1);
			}
			for (int j = 0; j < 10; j++) {
				boolean down = false;
				if (actors[j].status != 0) {
					down = actors[j].animate();
				}
				switch (actors[j].status) {
				case 1: {
					actors[j].move();
					int my = targets[j].parent.y
							+ targets[j].y + GameConstants.actorOffsets[(j * 2 + 1)];
					if (actors[j].y < my) {
						actors[j].y += 2;
					}
					if (actors[j].y > my) {
						actors[j].y -= 2;
					}
					int dist = Math.abs(targets[j].parent.x
							+ targets[j].x - actors[j].x);
					if (dist < 10) {
						actors[j].attachTo(targets[j].x + targets[j].parent.x
								+ GameConstants.actorOffsets[(j * 2)], targets[j].y
								+ targets[j].parent.y
								+ GameConstants.actorOffsets[(j * 2 + 1)]);
					}
					break;
				}
				case 2: {
					int dist = Math.abs(targets[j].parent.x
							+ targets[j].x - actors[j].x);
					if (dist < 10) {
						actors[j].attachTo(targets[j].x + targets[j].parent.x
								+ GameConstants.actorOffsets[(j * 2)], targets[j].y
								+ targets[j].parent.y
								+ GameConstants.actorOffsets[(j * 2 + 1)]);
					}
					if (down) {
						if (actors[j].animation == 3) {
							actors[j].setAnimation(2);
							actors[j].vx = -1;
						} else {
							actors[j].setAnimation(0);
							actors[j].vx = 1;
						}
						actors[j].status = 3;
						targets[j].hit = true;
						board.y += 2;
					}
					break;
				}
				case 3:
					actors[j].move();
				}
				targets[j].animate();
			}
			break;
		case 6:
			targets[0].animate();
			for (int j = 0; j < actors.length; j++) {
				actors[j].animate();
			}
			if (board.animate()) {
				if ((state != 4) && (state != 1)) {
					board.setAnimation(0);
				}
				if (state == 4) {
					board.setAnimation(3);
				}
			}
			tickLanes();
		}
	}

	public final void launchBall() {
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].status == 1) {
				targets[i].status = 2;

				int[] m = board.partPosition(board.currentFrame, barIndex);

				targets[i].x = (m[0] + GameConstants.ballOffsetX + GameConstants.ballOffsets[i]);
				targets[i].y = (m[1] + GameConstants.ballOffsetY + i * GameConstants.ballSpacing);

				targets[i].vx = GameMidlet.scale(-4);
				if (started) {
					targets[i].vy = GameMidlet.scale(-8);
				} else {
					targets[i].vy = 0;
				}
				return;
			}
		}
	}

	public final void initSprites() {
		bgSprite = new Sprite(GameMidlet.loadResource(48));

		fgSprite = new Sprite(GameMidlet.loadResource(68));

		lanes = new Sprite(GameMidlet.loadResource(59)).split(3);

		skyX = toFixed(136);
		skyY = (149 - (bgSprite.height + lanes[this.skyLane].height) - GameMidlet
				.random(37));

		skyStep = -32;

		skyLane = 1;

		scrollWrap[0] = bgSprite.width;
		scrollWrap[1] = bgSprite.width;
		scrollWrap[2] = fgSprite.width;
		scrollWrap[3] = fgSprite.width;

		scrollX[0] = 0;
		scrollY[0] = (149 - (bgSprite.height + GameMidlet
				.scale(34)));

		scrollX[2] = 0;
		scrollY[2] = (149 - fgSprite.height);

		scrollX[1] = scrollWrap[0];
		scrollX[3] = scrollWrap[2];

		scrollY[1] = scrollY[0];
		scrollY[3] = scrollY[2];
	}

	private final void clearGrid() {
		for (int i = 0; i < letterRevealed.length; i++) {
			for (int j = 0; j < letterRevealed[i].length; j++) {
				letterRevealed[i][j] = 1;
			}
		}
	}

	public final void updateScroll() {
		skyX += skyStep;
		if (fromFixed(skyX) < -lanes[skyLane].width) {
			skyX += toFixed(128 + this.lanes[this.skyLane].width);
			skyX += toFixed(GameMidlet.random(64));

			skyY = (149 - (bgSprite.height + this.lanes[this.skyLane].height) - GameMidlet
					.random(37));
			skyLane = GameMidlet.random(3);
		}
		for (int i = 0; i < scrollX.length; i++) {
			if (i < 2) {
				scrollX[i]--;
			} else {
				scrollX[i] -= 2;
			}
			if (scrollX[i] < -scrollWrap[i]) {
				scrollX[i] += scrollWrap[i] + scrollWrap[i];
			}
		}
	}

	public final void drawLayer(Graphics g, int target) {
		switch (target) {
		case 0:
			int px = fromFixed(this.skyX);
			if ((lanes != null) && (px < 128)) {
				lanes[skyLane].drawAt(g, px, skyY);
			}
			break;
		case 1:
			if (bgSprite != null) {
				bgSprite.drawAt(g, scrollX[0], scrollY[0]);
				bgSprite.drawAt(g, scrollX[1], scrollY[1]);
			}
			break;
		case 2:
			if (fgSprite == null) {
				return;
			}
			fgSprite.drawAt(g, scrollX[2], scrollY[2]);
			fgSprite.drawAt(g, scrollX[3], scrollY[3]);
		}
	}

	private final void handleInput(int type) {
		if (GameMidlet.showUsedLetters) {
			return;
		}
		if ((state == 0) && (GameMidlet.lastKeyCode != 0)) {
			int consumed = 0;
			if (GameMidlet.lastKeyCode == keysB[hitStepB]) {
				consumed = 1;
				if (hitStepB < keysB.length - 1) {
					hitStepB += 1;
				} else {
					hitStepB = 0;
					cheated = true;
				}
			} else {
				hitStepB = 0;
			}
			if (GameMidlet.lastKeyCode == keysA[hitStep]) {
				consumed = 1;
				if (hitStep < keysA.length - 1) {
					hitStep += 1;
				} else {
					if (round >= 20) {
						keepPlaying = false;
					}
					state = 4;
					spawnY = 0;
					hits = 0;
					setHint(GameMidlet.strings[247]);
					runAction(2);
					clearGrid();
					hitStep = 0;
					if (layout == 5)
						board.value = 0;
					GameConstants.playSound(3, 4);
				}
			} else {
				hitStep = 0;
			}
			if (consumed == 1) {
				GameMidlet.lastKeyCode = 0;
				return;
			}
		}
		if (GameMidlet.lastKeyCode != 0) {
			// find which letter key was pressed, cycling through its letters on repeated presses
			int key = GameMidlet.letterKeyCodes.length;
			while (key-- != 0) {
				if (GameMidlet.lastKeyCode != GameMidlet.letterKeyCodes[key]) {
					continue;
				}
				blinkLeft = 0;
				bannerTimer = 0;

				if (keyGroup == key) {
					letterPos += 1;
					if (letterPos >= GameMidlet.strings[(108 + key)].length()) {
						letterPos = 0;
					}
				} else {
					letterPos = 0;
					keyGroup = key;
				}
				keyGroup = key;
				currentLetter = GameMidlet.strings[(108 + key)].toCharArray()[letterPos];
				break;
			}
			GameMidlet.lastKeyCode = 0;
		}

		if ((GameMidlet.isKeyPressed(16)) || (GameMidlet.isKeyPressed(64)) || (GameMidlet
				.isKeyPressed(32))) {
			if (type != 0) {
				letterSeen[keyGroup][letterPos] = 0;
			}
			if (letterSeen[keyGroup][letterPos] == 1) {
				return;
			}

			letterSeen[keyGroup][letterPos] = 1;
			if (type == 0) {
				guessLetter();
				return;
			}
			if (type == 1) {
				switch (frame) {
				case 0:
					for (int i = 0; i < dropLetters.length; i += 4) {
						if ((dropLetters[(i + 0)] == 1) && (dropLetters[(i + 3)] == currentLetter)) {
							int dx = dropLetters[(i + 1)] + 0 -
									(digitFrames[0].width >> 1);
							int dy = dropLetters[(i + 2)] + 8 -
									(digitFrames[0].height >> 1);
							spawnFx((short)dx, (short)dy, (short)0, (short)-1, (short)-1);

							spawnEffect(dropLetters[(i + 1)] + 0 -
									(splashFrames[0].width >> 1), dropLetters[(i + 2)] + 8 -
									(splashFrames[0].height >> 1));
							dropLetters[(i + 0)] = 0;
							dropScore += 10;
						}
					}
					return;
				case 1:
					return;
				case 2:
					if (currentLetter == answerLetters[cursor]) {
						typedLetters[cursor] = currentLetter;
						if (cursor < answerLetters.length - 1) {
							cursor += 1;

							if ((cursor < answerLetters.length - 1) && (answerLetters[cursor] == ' ')) {
								cursor += 1;
							}
						}
						startBlink(0);
						return;
					}
					startBlink(1);
					break;
				}
			}
		}
	}

	private final void revealLetter(char ch) {
		int delay = 1;
		int yy = 131;
		if (wordLetters.length > 1)
			yy = 131 - GameConstants.lineHeight;
		for (int i = 0; i < wordLetters.length; i++) {
			int x = 64 - (wordLetters[i].length * 7 >> 1);
			for (int j = 0; j < wordLetters[i].length; j++) {
				if (wordLetters[i][j] == ch) {
					spawnFx((short)(x + j * 7 + (TextDraw.charWidth(0, ch) >> 1) -
							(digitFrames[0].width >> 1)), (short)yy, (short)delay, (short)i, (short)j);
					delay += digitFrames.length + 1;
				}
			}
			yy += GameConstants.lineHeight;
		}
	}

	private final void revealConsonant() {
		String s = "AEIOU";
		char letter = '\0';
		for (int i = 0; i < remainingLetters.length; i++) {
			letter = remainingLetters[i];
			if (s.indexOf(letter) == -1)
				break;
		}
		revealLetter(letter);
		remainingLetters = removeChar(remainingLetters, letter);
		for (int i = 0; i < letterSeen.length; i++) {
			String word = GameMidlet.strings[(108 + i)];
			int pos = word.indexOf(letter);
			if (pos != -1) {
				letterSeen[i][pos] = 1;
			}
		}
	}

	private final void guessLetter() {
		GameMidlet.resetKeys();
		revealLetter(currentLetter);
		boolean flag = false;
		for (int i = 0; i < remainingLetters.length; i++) {
			if (remainingLetters[i] == currentLetter) {
				flag = true;
				break;
			}
		}
		if (flag) {
			runAction(0);
			startBlink(0);
			remainingLetters = removeChar(remainingLetters, currentLetter);
			if (remainingLetters.length == 1) {
				if (currentLetter == remainingLetters[0]) {
					if ((gameType == 0) || (gameType == 3)) {
						keepPlaying = false;
					}
					state = 4;
					spawnY = 0;
					hits = 0;
					setHint(GameMidlet.strings[247]);
					runAction(2);
					remaining = level;
					if (layout == 5)
						board.value = 0;
					GameConstants.playSound(3, 4);

					return;
				}
			}
		} else {
			startBlink(1);
			if (wrongLetters.length() > 0) {
				char[] wrongChars = wrongLetters.toCharArray();
				String newString = "";
				boolean inserted = false;
				for (int i = 0; i < wrongLetters.length(); i++) {
					if ((currentLetter < wrongChars[i]) && (!inserted)) {
						newString = newString + currentLetter;
						newString = newString + wrongChars[i];
						inserted = true;
					} else {
						newString = newString + wrongChars[i];
					}
				}
				if (!inserted) {
					newString = newString + currentLetter;
				}
				wrongLetters = newString;
			} else {
				wrongLetters = wrongLetters + "" + currentLetter;
			}
			unusedChars = removeChar(unusedChars, currentLetter);
			if (level < maxWords) {
				if (pendingAction == 1) {
					pendingAction = -1;
					showBanner(GameMidlet.strings[81]);
					return;
				}
				if (pendingAction == 2) {
					showBanner(GameMidlet.strings[81]);
					return;
				}
				level += 1;
				step += 1;
				if (gameType == 2) {
					if ((level == 7) || (timeLeft <= 10)) {
						GameConstants.playSound(3, 6);
					}
				} else if (level == 7) {
					GameConstants.playSound(3, 6);
				}
				GameConstants.vibrate(250);
				if (level > 0) {
					runAction(1);
				}
				if (maxWords - level <= 3) {
					int left = maxWords - level;
					showBanner(GameMidlet.strings[(244 + (3 - left))]);
				}
			}
			if (level >= maxWords) {
				loseRound();
			}
		}
	}

	private final void setHint(String text) {
		hintPos = 0;
		hintTick = 0;
		hintText = text;
	}

	private final void drawHint(Graphics g) {
		clipScreen(g);

		g.setColor(65280 * 256);

		int x = (64 - (6 * hintText.length() >> 1));
		int y = (74 - (TextDraw.fontHeights[0] >> 1));
		char[] chars = hintText.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int font = 1;
			int dy = 0;
			if (i == hintPos) {
				 font = 0;
				 dy = -2;
			}
			TextDraw.drawString(font, g, "" + chars[i], x, y +
					dy, 17);
			x += 6;
		}
		hintTick += 1;
		if (hintTick > 1) {
			hintTick = 0;
			hintPos += 1;
			if (hintPos > chars.length) {
				if (state != 1) {
					hintPos = 0;
				} else {
					hintPos = chars.length;
					hintPos = 0;
				}
			}
		}
	}

	private final void loseRound() {
		keepPlaying = false;
		owner.endGame();

		clearGrid();

		runAction(3);

		setHint(GameMidlet.strings[241]);

		state = 1;

		hits = 0;

		bannerTimer = 0;

		pendingAction = -1;
		if (layout == 5)
			board.value = 0;
		GameConstants.playSound(3, 5);

		GameConstants.vibrate(250);
	}

	private final void spawnFx(short x, short y, short ttl, short slot, short cell) {
		for (int i = 0; i < fxActive.length; i++) {
			if (fxActive[i] == 0) {
				fxActive[i] = 1;
				fxX[i] = x;
				fxY[i] = y;
				fxFrame[i] = 0;
				fxTtl[i] = ttl;
				fxTick[i] = 0;
				this.fxSlot[i] = slot;
				fxCell[i] = cell;
				return;
			}
		}
	}

	private final void updateFxFrames() {
		for (int i = 0; i < fxActive.length; i++) {
			if (fxActive[i] == 2) {
				fxTick[i] += 1;
				if (fxTick[i] > 1) {
					fxTick[i] = 0;
					fxFrame[i] += 1;
					if (fxFrame[i] > 3) {
						fxActive[i] = 0;
						if (fxSlot[i] != -1) {
							letterRevealed[fxSlot[i]][fxCell[i]] = 1;
						}
					}
				}
			} else if (fxActive[i] == 1) {
				fxTtl[i] -= 1;
				if (fxTtl[i] <= 0) {
					fxActive[i] = 2;
				}
			}
		}
	}

	private final void drawFx(Graphics g) {
		for (int i = 0; i < fxActive.length; i++) {
			if (fxActive[i] == 2) {
				digitFrames[fxFrame[i]].drawAt(g, fxX[i], fxY[i]);
			}
		}
	}

	private final void drawLabel(Graphics g, int x, int y, String text) {
		drawBar(g, x, y, TextDraw.stringWidth(0, text) +
				(this.letterFrames[0].width << 1));
		x += letterFrames[0].width;
		y += (this.letterFrames[0].height >> 1);
		TextDraw.drawString(0, g, "" + text, x, y, 6);
	}

	private final void drawScene(Graphics g) {
		switch (layout) {
		case 0:
			GameMidlet.fillBackground(g, 5027575);

			drawLayer(g, 0);

			drawLayer(g, 1);

			board.draw(g);
			for (int i = 0; i < 10; i++) {
				targets[i].draw(g);
				if (actors[i].status != 0) {
					actors[i].draw(g);
				}
			}
			drawLayer(g, 2);
			break;
		case 1:
			if ((titleSprite != null) && (instanceCount == 19)) {
				titleSprite.drawAt(g, 0, 0);
			} else {
				GameMidlet.fillBackground(g, 2965298);

				menuSprites[0].drawAt(g, 0, GameMidlet
						.scale(35));

				menuSprites[1].drawAt(g, 128 - this.menuSprites[1].width, 64);

				menuSprites[2].drawAt(g, GameMidlet
						.scale(112), GameMidlet.scale(152));
			}
			if (step > 0) {
				if (state != 1) {
					board.setAnimation(step - 1);
				}
				board.draw(g);
			}
			if ((instanceCount == 19) && (state != 1)) {
				int jm[] = board.partPosition(27, bestFrameIndex);
				board.drawPart(g, jm[0], jm[1], bestFrameIndex);
			}
			break;
		case 2:
			if (backdrop != null) {
				backdrop.drawAt(g, 0, 0);
			}
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].status == 2) {
					actors[i].draw(g);
				}
			}
			board.draw(g);

			int face[] = board.partPosition(board.currentFrame, bestFrameIndex);
			face[0] += GameConstants.faceOffsetX;
			face[1] += GameConstants.faceOffsetY;

			for (int i = 0; i < orderUsed.length; i++) {
				if (orderUsed[i] == 1) {
					int key = orderMap[i];
					targets[0].drawPart(g, face[0] +
							GameConstants.faceParts[(key << 1)],
								face[1] + GameConstants.faceParts[(key << 1) + 1], key);
				}
			}
			for (int i = 0; i < actors.length; i++) {
				if ((actors[i].status != 0) && (actors[i].status != 2)) {
					actors[i].draw(g);
				}
			}

			drawEffects(g);
			break;
		case 3:
			if (backdrop != null) {
				backdrop.drawAt(g, 0, 0);
			}
			board.draw(g);
			int[] bmm = board.partPosition(board.currentFrame, barIndex);
			if (level > 0)
				targets[0].drawFrameAt(g, 64,
						bmm[1] + GameConstants.weightOffsetY, level - 1);
			else {
				targets[0].drawFrameAt(g, 64,
						bmm[1] + GameConstants.weightOffsetY, 0);
			}
			break;
		case 4:
			drawGradient(g, GameConstants.horizonY, 2572382, 3300727, 0);

			clipScreen(g);
			g.setColor(7232075);

			g.fillRect(0, GameConstants.horizonY, 128, 149 -
					GameConstants.horizonY);

			g.setColor(16247002);

			g.fillRect(barX, GameConstants.stripeY,
					32, GameConstants.stripeHeight);

			barX -= (board.value << 4);
			if (barX < -64) {
				barX = 128;
			}
			for (int i = 0; i < scrollX.length; i++) {
				if (i < 2) {
					scrollX[i] -= board.value;
				} else {
					scrollX[i] -= (board.value << 1);
				}
				if (scrollX[i] < -scrollWrap[i]) {
					scrollX[i] += scrollWrap[i] + scrollWrap[i];
				}
			}
			menuSprites[0].drawAt(g, scrollX[0],
					GameConstants.horizonY - menuSprites[0].height);

			menuSprites[0].drawAt(g, scrollX[1],
					GameConstants.horizonY - menuSprites[0].height);

			menuSprites[1].drawAt(g, scrollX[2],
					GameConstants.horizonY - menuSprites[1].height);

			menuSprites[1].drawAt(g, scrollX[3],
					GameConstants.horizonY - menuSprites[1].height);

			board.draw(g);

			int[] bike = board.partPosition(board.currentFrame, barIndex);
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status > 0) {
					if (targets[i].status == 1) {
						targets[i].drawFrameAt(g, bike[0] +
								GameConstants.ballOffsetX + GameConstants.ballOffsets[i],
								bike[1] + GameConstants.ballOffsetY + i * GameConstants.ballSpacing, 0);
					}
					if (targets[i].status == 2) {
						if (targets[i].vy < 5) {
							targets[i].vy += 1;
						}
						targets[i].move();
						targets[i].drawFrameAt(g, targets[i].x, targets[i].y,
								targets[i].value);

						targets[i].value += 1;
						if (targets[i].value > 2) {
							targets[i].value = 2;
						}
						if (targets[i].x < -128) {
							targets[i].status = 0;
						}
					}
				}
			}
			break;
		case 5:
			int yy = -1 + GameMidlet.random(2);
			if (state == 1) {
				yy = 0;
			}

			if (backdrop != null) {
				backdrop.drawAt(g, 0, yy);
			}
			clipScreen(g);
			g.setColor(5987163);

			g.fillRect(0, backdrop.height + yy, 128, 149 -
					backdrop.height);

			int yh = targets[0].y;
			targets[0].y += yy;

			targets[0].draw(g);

			targets[0].y = yh;
			board.draw(g);

			int[] bm = board.partPosition(board.currentFrame, barIndex);
			for (int i = 0; i < actors.length; i++) {
				int status = actors[actorOrder[i]].status;

				Character actor = actors[actorOrder[i]];
				if (status == 1) {
					actor.drawFrameAt(g, bm[0] +
							GameConstants.carOffsetX, bm[1] + GameConstants.carOffsetY, actorOrder[i]);
				} else if (status == 2) {
					actor.drawFrameAt(g, actor.x, actor.y,
							actorOrder[i]);

					actor.vy += 2;
					if (actor.vy > 10) {
						actor.vy = 10;
					}
					actor.x += actor.vx;
					actor.y += actor.vy;
					if (actor.y > backdrop.height + ((149 - backdrop.height) >>
							1)) {
						actor.y = (backdrop.height + ((149 - backdrop.height) >>
								1));
						actor.vy = -actor.vy;
					}
					if ((actor.x > 192) || (actor.x < -192)) {
						actor.status = 0;
					}
				}
			}
			break;
		case 6:
			drawGradient(g, 149, 2000624, 10866681, 0);
			int x0 = fromFixed(scrollX[0]);
			int x1 = fromFixed(scrollX[1]);
			menuSprites[0].drawAt(g, x0, 0);
			menuSprites[1].drawAt(g, x1, GameConstants.waterLine -
					menuSprites[1].height);
			scrollX[0] -= 32;
			scrollX[1] -= 24;
			if (x0 < -128) {
				scrollX[0] = toFixed(192);
			}
			if (x1 < -128) {
				scrollX[1] = toFixed(128);
			}
			clipScreen(g);
			g.setColor(414916);

			g.fillRect(0, GameConstants.waterLine, 128, this.actors[0].y -
					GameConstants.waterLine);

			board.draw(g);

			targets[0].draw(g);

			clipScreen(g);
			g.setColor(414916);

			g.fillRect(0, actors[0].y, 128, 149 - actors[0].y);
			for (int i = 0; i < actors.length; i++) {
				actors[i].draw(g);
			}
			drawTargets(g);
		}
	}

	private final void runAction(int action) {
		switch (layout) {
		case 4:
			switch (action) {
			case 1:
				board.setAnimation(1);
				board.value = GameConstants.bikeSpeed;
				if (started) {
					board.vy -= -7;
					board.y += board.vy;
					board.bounce = 2;
					board.moving = true;
				}
				break;
			case 0:
				board.setAnimation(3);
				board.value = (GameConstants.bikeSpeed * 2);
				board.timer = 3;
				break;
			case 2:
				board.setAnimation(3);
				board.value = (GameConstants.bikeSpeed * 4);
				break;
			case 3:
				board.setAnimation(2);
			}
			break;
		case 1:
			switch (action) {
			case 3:
				board.setAnimation(board.animationCount - 2);
				break;
			}

			break;
		case 5:
			switch (action) {
			case 0:
				board.setAnimation(1);
				break;
			case 2:
				board.setAnimation(1);
				break;
			case 3:
				board.setAnimation(3);
				break;
			case 1:
				board.setAnimation(2);
				if ((step > 0) && (step <= 9)) {
					int id = step - 1;
					actors[actorOrder[id]].status = 2;
					int[] jm = board.partPosition(board.currentFrame, barIndex);
					actors[actorOrder[id]].x = (jm[0] +
							GameConstants.carOffsetX);

					actors[actorOrder[id]].y = (jm[1] +
							GameConstants.carOffsetY);
					int speedX = GameMidlet.scale(10);

					if (actorOrder[id] % 2 == 0) {
						actors[actorOrder[id]].vx = speedX;
					} else {
						actors[actorOrder[id]].vx = -speedX;
					}
					actors[actorOrder[id]].vy = -(GameMidlet.scale(10) +
							GameMidlet.random(GameMidlet.scale(10)));
				}
				break;
			}

			break;
		case 3:
			switch (action) {
			case 0:
				board.setAnimation(0);
				break;
			case 2:
				board.setAnimation(3);
				break;
			case 3:
				board.setAnimation(5);
				break;
			case 1:
				if (level >= 7) {
					board.setAnimation(2);
				} else {
					board.setAnimation(1);
				}
				break;
			}
			break;
		case 0:
			switch (action) {
			case 0:
				board.setAnimation(0);
				break;
			case 2:
				board.setAnimation(3);
				break;
			case 3:
				board.setAnimation(4);
				break;
			case 1:
				if (level > 0) {
					actors[(level - 1)].status = 1;
					if (actors[(level - 1)].animation == 2) {
						board.setAnimation(2);
					} else {
						board.setAnimation(2);
					}
				}
				break;
			}

			break;
		case 6:
			switch (action) {
			case 2:
				board.setAnimation(2);
				break;
			case 3:
				board.setAnimation(1);
				break;
			case 0:
				board.setAnimation(2);
				if (board.y > GameConstants.layout6Y) {
					board.y -= 1;
				}
				break;
			case 1:
				board.setAnimation(1);
				board.y += 1;
			}
			break;
		case 2:
			switch (action) {
			case 1:
				board.setAnimation(1);
				int index = level - 1;

				int[] k = board.partPosition(board.currentFrame, bestFrameIndex);
				orderUsed[index] = 0;
				int key = orderMap[index];

				k[0] += GameConstants.faceOffsetX + GameConstants.faceParts[(key <<
						1)];

				k[1] += GameConstants.faceOffsetY + GameConstants.faceParts[((key <<
						1) + 1)];
				for (int i = 0; i < actors.length; i++) {
					if (actors[i].status == 0) {
						actors[i].status = 1;

						actors[i].setPosition(k[0], k[1]);

						actors[i].animation = (1 + GameMidlet.random(2));

						actors[i].value = (GameConstants.fallBase +
								GameMidlet.random(4));

						spawnEffect(k[0] +
								GameConstants.splashOffsets[(key << 1)], k[1] +
								GameConstants.splashOffsets[((key << 1) + 1)]);

						return;
					}
				}
				break;
			case 2:
				board.setAnimation(0);
				break;
			case 3:
				board.setAnimation(2);
				break;
			case 0:
				board.setAnimation(0);
			}
		}
	}

	private final void spawnEffect(int x, int y) {
		for (int i = 0; i < effectX.length; i++) {
			if (effectUsed[i] == 0) {
				effectUsed[i] = 1;
				effectX[i] = x;
				effectY[i] = y;
				effectFrame[i] = 0;
				effectTick[i] = 0;
				return;
			}
		}
	}

	private final void drawEffects(Graphics g) {
		for (int i = 0; i < effectX.length; i++) {
			if (effectUsed[i] == 1) {
				splashFrames[effectFrame[i]].drawAt(g, effectX[i], effectY[i]);

				effectTick[i] += 1;
				if (effectTick[i] > 1) {
					effectTick[i] = 0;
					effectFrame[i] += 1;
					if (effectFrame[i] > splashFrames.length - 1) {
						effectUsed[i] = 0;
					}
				}
			}
		}
	}

	private final void drawCursor(Graphics graphics, int x, int y) {
		if ((GameMidlet.tick & 0x8) > 0) {
			headFrames[0].drawAt(graphics, x, y);
		} else
			headFrames[1].drawAt(graphics, x, y);

		TextDraw.drawString(0, graphics, "" + currentLetter, x +
				(headFrames[0].width >> 1), y +
				(headFrames[0].height >> 1) - 2, 3);
	}

	private final void showBanner(String text) {
		banner = text;
		bannerTimer = 40;
		introX = 128;
		introY = -20;
	}

	private final void drawHud(Graphics g) {
		drawScene(g);

		int categoryIcon = categoryIndex;

		int iy = 4 +
				GameMidlet.categoryIcons[0].height;
		GameMidlet.drawIcon(g, 6 + mode, 2, iy);

		clipScreen(g);

		TextDraw.drawString(1, g, "" + (10 - level), 2 +
				(GameMidlet.categoryIcons[0].width >> 1), iy +
				(GameMidlet.categoryIcons[0].height >> 1) - (TextDraw.fontHeights[1] >>
				1), 17);
		if (gameType != 3) {
			if (bannerTimer <= 0)
				GameMidlet.drawIcon(g, categoryIcon, 2, 2);
		} else {
			int playerNumber = 1;
			if (selectedRound != maxRounds) {
				playerNumber = offsetsTable[(selectedRound - 1)];
			}
			TextDraw.drawString(1, g, GameMidlet.strings[95]
					+ " " + playerNumber, 2 +
					GameMidlet.categoryIcons[0].width + 1, iy +
					GameMidlet.categoryIcons[0].height >> 1, 20);
		}
		clipScreen(g);
		if (bannerTimer <= 0) {
			int xx = 0;
			if (gameType != 3)
				xx = GameMidlet.categoryIcons[categoryIcon].width + 3;
			else {
				xx = 1;
			}
			introX += xx - introX >> 1;
			if (introX < xx) {
				introX = xx;
			}

			if (gameType != 3) {
				for (int i = 0; i < subtitleLines.length; i++) {
					TextDraw.drawString(1, g, subtitleLines[i],
							introX, 2 +
							i * TextDraw.fontHeights[1], 20);
				}
			} else {
				TextDraw.drawString(1, g, subtitle, introX, 2, 20);
			}

		}

		if (cheated) {
			TextDraw.drawString(1, g, "CHEAT:" + currentWord, 4,
					16, 20);
		}

		if ((state == 0) && (bannerTimer > 0)) {
			bannerTimer -= 1;
			introY += (Math.abs(introY) >> 1);

			clipScreen(g);
			TextDraw.drawString(0, g, banner, 64, introY, 17);
		}

		int ky = 0;
		if (wordLetters.length == 1) {
			ky = slideY + 131;
		} else {
			ky = slideY + 131 - GameConstants.lineHeight;
		}

		int dd = ky - (headFrames[0].height + 3);
		int panelHeight = letterFrames[0].height;
		int nn = dd - (headFrames[0].height + 2);

		boolean letterHit = false;

		if (letterSeen[keyGroup][letterPos] == 1) {
			letterHit = true;
		}

		int wd = 0;
		if (wordLetters.length > 1) {
			if (wordLetters[0].length * 7 +
					(GameMidlet.boxSprites[0].width << 1) > wordLetters[1].length *
					7 + (GameMidlet.boxSprites[0].width << 1)) {
				wd = wordLetters[0].length * 7 +
						(GameMidlet.boxSprites[0].width << 1);
			} else {
				wd = wordLetters[1].length * 7 +
						(GameMidlet.boxSprites[0].width << 1);
			}

			panelHeight <<= 1;
		} else {
			wd = wordLetters[0].length * 7 +
					(GameMidlet.boxSprites[0].width << 1);
		}

		int tx = 64 - (wd >> 1);
		tx += GameMidlet.boxSprites[0].width;
		int panelWidth = wd - (GameMidlet.boxSprites[0].width << 1);

		int aa = tx - GameMidlet.boxSprites[0].width;
		if ((GameMidlet.tick & 0x8) > 0) {
			if (!letterHit)
				headFrames[0].drawAt(g, aa, dd);
			else
				headFramesHit[0].drawAt(g, aa, dd);
		} else if (!letterHit)
			headFrames[1].drawAt(g, aa, dd);
		else {
			headFramesHit[1].drawAt(g, aa, dd);
		}

		TextDraw.drawString(0, g, "" + currentLetter, aa +
				(headFrames[0].width >> 1), dd +
				(headFrames[0].height >> 1) - 2, 3);

		GameMidlet.drawPanel(g, tx, ky +
				GameMidlet.scale(4), panelWidth, panelHeight -
				GameMidlet.scale(8));
		for (int i = 0; i < wordLetters.length; i++) {
			int x = 64 - (wordLetters[i].length * 7 >> 1);

			int y = ky +
					(letterFrames[0].height >> 1);
			for (int j = 0; j < wordLetters[i].length; j++) {
				if (letterRevealed[i][j] != 0) {
					if ((wordLetters[i][j] != 'I') && (wordLetters[i][j] != 'i'))
						TextDraw.drawString(0, g, "" +
								wordLetters[i][j], x + j * 7, y, 6);
					else {
						TextDraw.drawString(0, g, "" +
								wordLetters[i][j], x + j * 7 + 3, y, 3);
					}
				} else if (wordLetters[i][j] != ' ') {
					TextDraw.drawString(0, g, "_", x +
							j * 7, y, 6);
				}
			}

			ky = y + (GameConstants.lineHeight - (letterFrames[0].height >>
					1));
		}
		if (letterSeen[keyGroup][letterPos] == 1) {
			labelSprite.drawAt(g, aa +
					(headFrames[0].width >> 1) - (labelSprite.width >>
					1), dd + (headFrames[0].height >> 1) - (labelSprite
					.height >> 1));
		}
		drawHead(g, aa, dd);

		clipScreen(g);

		drawFx(g);
		switch (gameType) {
		case 2:
		case 3:
			String timeText = "";
			int seconds = timeLeft % 60;
			int minutes = timeLeft / 60;
			timeText += minutes + ":";
			if (seconds < 10)
				timeText = timeText + "0" + seconds;
			else {
				timeText += seconds;
			}
			boolean flag = false;
			if ((state != 1) && (timeLeft <= 9) &&
					((GameMidlet.tick & 0x8) > 0))
				flag = true;
			if (!flag) {
				clipScreen(g);
				TextDraw.drawString(0, g, timeText,
						GameConstants.timerX, dd, 20);
			}
		}

		if ((pendingAction == 2) && (bonusTimer > 0))
			TextDraw.drawString(0, g, "" + (bonusTimer / 1000), 2,
					iy +
					GameMidlet.categoryIcons[0].height + 2, 20);
		if (wrongLetters.length() >= 1) {
			if ((!GameMidlet.showUsedLetters) || (state != 0)) {
				textX = -((wrongLetters.length() + 2) * 7);
			} else {
				textX += Math.abs(textX >> 1);
				drawLabel(g, textX, nn, wrongLetters);
			}
		}
		if (!letterHit)
			GameMidlet.drawSoftKeys(g, 2);
	}

	private final void drawTimer(Graphics g, int x, int y, int timeLeft) {
		String timeText = "";
		int seconds = timeLeft % 60;
		int minutes = timeLeft / 60;
		timeText += minutes + ":";
		if (seconds < 10)
			timeText = timeText + "0" + seconds;
		else {
			timeText += seconds;
		}
		clipScreen(g);
		TextDraw.drawString(0, g, timeText, x, y, 20);
	}

	public static final String[] splitWords(int category) {
		return GameMidlet.wrapText(
				GameMidlet.getText(category), 256, 0);
	}

	private final char[] unusedLetters(char[] present) {
		char[] notUsed = new char[letterPool.length];
		int index = 0;
		for (int i = 0; i < letterPool.length; i++) {
			boolean found = true;
			for (int ii = 0; ii < present.length; ii++) {
				if (present[ii] == letterPool[i]) {
					found = false;
					break;
				}
			}
			if (found) {
				notUsed[index] = letterPool[i];
				index += 1;
			}
		}
		char[] correctSize = new char[index];
		for (int i = 0; i < correctSize.length; i++) {
			correctSize[i] = notUsed[i];
		}
		return correctSize;
	}

	private final char[] uniqueLetters(char[] input) {
		char[] output = new char[input.length];
		int index = 0;
		for (int i = 0; i < input.length; i++) {
			boolean unique = true;
			for (int ii = 0; ii < output.length; ii++) {
				if (output[ii] == input[i]) {
					unique = false;
					break;
				}
			}
			if ((input[i] != ' ') && (unique)) {
				output[index] = input[i];
				index += 1;
			}
		}
		char[] correctSize = new char[index];
		for (int i = 0; i < correctSize.length; i++) {
			correctSize[i] = output[i];
		}
		return correctSize;
	}

	public final void drawPolyline(Graphics g, int[] points, int scale,
			int x, int y, int color) {
		clipScreen(g);
		g.setColor(color);
		int i = 0;
		for (i = 0; i < points.length - 2; i += 2) {
			g.drawLine(
					fromFixed(mulFixed(toFixed(points[i]), scale)) + x,
					fromFixed(mulFixed(toFixed(points[(i + 1)]), scale)) + y,
					fromFixed(mulFixed(toFixed(points[(i + 2)]), scale)) + x,
					fromFixed(mulFixed(toFixed(points[(i + 3)]), scale)) + y);
		}
		g.drawLine(
				fromFixed(mulFixed(toFixed(points[i]), scale)) + x,
				fromFixed(mulFixed(toFixed(points[(i + 1)]), scale)) + y,
				fromFixed(mulFixed(toFixed(points[0]), scale)) + x,
				fromFixed(mulFixed(toFixed(points[1]), scale)) + y);
	}

	public final void render(Graphics g) {
		switch (state) {
		case 0:
			drawHud(g);
			break;
		case 1:
			drawHud(g);
			drawHint(g);

			GameMidlet.drawSoftKeys(g, 2);

			break;
		case 4:
			drawHud(g);
			drawHint(g);
			drawFx(g);

			GameMidlet.drawSoftKeys(g, 2);

			break;
		case 5:
			String question = GameMidlet.strings[96];

			GameMidlet.fillBackground(g, 0);
			g.setColor(65280 * 256);
			TextDraw.drawString(0, g, question,
					64, 74, 17);

			GameMidlet.fillBackground(g, 0);
			GameMidlet.drawIndicator(g, 2, 149 - TextDraw.fontHeights[1] >> 1);
			GameMidlet.drawSoftKeys(g, 18);

			break;
		case 6:
			drawHud(g);
			drawHint(g);
			break;
		case 7:
			drawHud(g);
			if (slideY < 74)
				slideY += 4;
			int yy = 74 - (yStep >> 1);
			int ak = GameConstants.scoreColumnX;
			GameMidlet.drawPanel(g, 4, yy, 120, yStep);
			if (yStep == 100) {
				if (gameType != 3) {
					if (menuStage > 0) {
						TextDraw.drawString(1, g,
								menuLines[0], 64, yy, 17);
					}
					yy += 13;
				}
				if ((menuStage > 1) && (menuStage < 6)) {
					TextDraw.drawString(1, g,
							GameMidlet.strings[35], 4, yy, 20);

					TextDraw.drawString(1, g, menuLines[2], ak,
							yy, 20);
				}

				yy += 13;
				if ((menuStage > 2) && (menuStage < 6)) {
					if (gameType == 2) {
						TextDraw.drawString(1, g,
								GameMidlet.strings[37], 4, yy,
								20);
					} else {
						TextDraw.drawString(1, g,
								GameMidlet.strings[36], 4, yy,
								20);
					}
					if ((mode != 0) && (gameType != 2)) {
						TextDraw.drawString(1, g,
								getMultiplier() +
								" X ", ak, yy, 20);
					} else if ((gameType == 2) && (mode != 0)) {
						TextDraw.drawString(1, g,
								getMultiplier() +
								" X ", ak, yy, 20);
					}

					if (((mode != 0) && (gameType == 1)) ||
							(gameType == 2)) {
						yy += 13;
					}
					TextDraw.drawString(1, g,
							menuLines[3], ak, yy, 20);
				}

				yy += 13;
				if ((menuStage > 3) && (menuStage < 6)) {
					TextDraw.drawString(1, g,
							GameMidlet.strings[38], 4, yy, 20);

					TextDraw.drawString(1, g, menuLines[4], ak,
							yy, 20);
				}

				yy += 26;
				yy -= 13;
				if ((menuStage > 4) && (menuStage < 6)) {
					TextDraw.drawString(1, g,
							GameMidlet.strings[39], 4, yy, 20);

					TextDraw.drawString(1, g, menuLines[5],
							128 - (TextDraw.stringWidth(1, menuLines[5] + "W") +
							2), yy + 13 + 2, 20);
				}

				if (menuStage >= 6) {
					int top = 74 - (yStep >> 1) + 26;
					TextDraw.drawString(1, g,
							GameMidlet.strings[34], 64, top, 17);

					drawBody(g, 64, top + 39);
				}
			} else {
				yStep += (100 - yStep >> 1);
				if (yStep >= 98) {
					yStep = 100;
				}
			}

			GameMidlet.drawSoftKeys(g, 2);

			break;
		case 9:
			drawFrame(g);
			break;
		}

		if (messages != null) {
			clipScreen(g);
			for (int i = 0; i < messages.length; i++) {
				TextDraw.drawString(0, g, messages[i], 8,
						i * 10, 20);
			}
		}
	}

	public final void resetPopups() {
		menuAnim = 0;

		menuScore = 0;
		for (int i = 0; i < menuLines.length; i++)
			menuLines[i] = "";
	}

	public static final void clearHistory() {
		wordCount = 0;
		for (int i = 0; i < usedWords.length; i++)
			usedWords[i] = "";
	}

	public final boolean containsWord(String word) {
		for (int i = 0; i < usedWords.length; i++) {
			if (usedWords[i].indexOf(word) != -1) {
				return true;
			}
		}
		return false;
	}

	public final void startRound() {
		GameMidlet.prepareScreen();

		state = 9;

		GameMidlet.stateRequest = 120;

		phase = 0;
		for (int i = 0; i < 8; i++) {
			letterSeen[i] = new byte[GameMidlet.strings[(108 + i)]
					.length()];
		}
		switch (frame) {
		case 0:
			bonusMult = 1;
			dropLetters = new int[20];
			dropTimer = (10 + GameMidlet.random(10));

			initSprites();

			splashFrames = new Sprite(GameMidlet.loadResource(105)).split(2);

			timeLeft = 60;
			targets = null;
			targets = new Character[1];
			sprites = new Sprite[2];
			sprites[0] = new Sprite(GameMidlet.loadResource(63));

			sprites[1] = new Sprite(GameMidlet.loadResource(78));
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(GameMidlet.loadResource(85)));

				targets[0] = new Character(0, 0);

				targets[0].load(dis, sprites);

				dis.close();
			} catch (Exception e) {
			}
			break;
		case 1:
			String chars = GameMidlet.strings[116];
			int startID = GameMidlet.random(chars.length() - 8);
			char[] letters = chars.toCharArray();
			for (int i = 0; i < alphabet.length; i++) {
				alphabet[i] = letters[(startID + i)];
			}
			setupPuzzle(alphabet);

			initSprites();
			timeLeft = 60;
			break;
		case 2:
			initSprites();
			timeLeft = 60;
			int categoryId = GameMidlet.random(wordLengths.length);
			int sub = GameMidlet.random(wordLengths[categoryId]);
			String[] words = null;
			switch (categoryId) {
			case 0:
				hintSource = GameMidlet.getText(123 + sub);

				words = splitWords(133 + sub);
				break;
			case 1:
				hintSource = GameMidlet.getText(143 + sub);

				words = splitWords(153 + sub);
				break;
			case 2:
				hintSource = GameMidlet.getText(163 + sub);

				words = splitWords(173 + sub);
				break;
			case 3:
				hintSource = GameMidlet.getText(183 + sub);

				words = splitWords(193 + sub);
				break;
			case 4:
				hintSource = GameMidlet.getText(203 + sub);

				words = splitWords(213 + sub);
				break;
			case 5:
				hintSource = GameMidlet.getText(223 + sub);

				words = splitWords(232 + sub);
			}
			subtitleLines = GameMidlet.wrapText(hintSource, 126, 0);

			currentWordRef = words[GameMidlet.random(words.length)];
			while ((currentWordRef.length() > 16) || (containsWord(currentWordRef))) {
				currentWordRef = words[GameMidlet.random(words.length)];
			}
			usedWords[wordCount] = currentWordRef;
			wordCount += 1;

			answerLetters = currentWordRef.toCharArray();
			typedLetters = new char[answerLetters.length];
			scrambledLetters = swapPairs(currentWordRef).toCharArray();
			for (int i = 0; i < typedLetters.length; i++) {
				if (answerLetters[i] != ' ') {
					typedLetters[i] = '_';
				} else
					typedLetters[i] = ' ';
			}
			shownWord = new String(scrambledLetters);
			cursor = 0;
		}

		GameMidlet.resetKeys();
		GameConstants.playSound(3, 3);
	}

	public final void updateMenu() {
		switch (phase) {
		case 0:
			if ((GameMidlet.isKeyPressed(16)) || (GameMidlet.isKeyPressed(64)) || (GameMidlet.isKeyPressed(32))) {
				phase = 1;

				resetTimer();

				return;
			}
			break;
		case 1:
			updateScroll();
			updateFxFrames();
			switch (frame) {
			case 0:
				dropTimer -= 1;
				if (dropTimer < 0) {
					dropTimer = (20 + GameMidlet.random(10));
					for (int i = 0; i < dropLetters.length; i += 4) {
						if (dropLetters[(i + 0)] == 0) {
							dropLetters[(i + 0)] = 1;

							dropLetters[(i + 1)] = (10 +
									GameMidlet.random(88));

							dropLetters[(i + 2)] = -32;

							char[] pool = GameMidlet.strings[116].toCharArray();
							char ch = pool[GameMidlet.random(pool.length)];

							dropLetters[(i + 3)] = ch;
							break;
						}
					}
				}
				for (int i = 0; i < dropLetters.length; i += 4) {
					if (dropLetters[(i + 0)] == 1) {
						dropLetters[(i + 2)] += bonusMult;

						if (dropLetters[(i + 2)] > 115) {
							dropLetters[(i + 0)] = 0;
						}
					}
				}
				handleInput(1);

				break;
			case 1:
				readInput();
				if (isSolved()) {
					phase = 2;
					pendingAction = 1;
					GameMidlet.resetKeys();
				}
				break;
			case 2:
				handleInput(1);
				boolean solved = true;
				for (int i = 0; i < typedLetters.length; i++) {
					if (typedLetters[i] != this.answerLetters[i]) {
						solved = false;
						break;
					}
				}
				if (solved) {
					phase = 2;
					pendingAction = 2;
					bonusTimer = 5000;
					GameMidlet.resetKeys();
				}
				break;
			}
			tickTimer();
			if (timeLeft <= 0) {
				switch (frame) {
				case 0:
					if (dropScore < 250) {
						GameMidlet.show(GameMidlet.failScreen);
					} else {
						pendingAction = 0;
						openMenu();
					}
					break;
				case 1:
				case 2:
					GameMidlet.show(GameMidlet.failScreen);
				}
				return;
			}
			break;
		case 2:
			updateScroll();
			if ((GameMidlet.isKeyPressed(16)) || (GameMidlet.isKeyPressed(64)) || (GameMidlet.isKeyPressed(32))) {
				openMenu();
			}
			break;
		}
	}

	public final void openMenu() {
		GameMidlet.bonusDialog = GameMidlet.createDialog(GameMidlet.strings[74]
				, GameMidlet.strings[(75 + pendingAction)], null, GameMidlet.bonusReturnScreen);

		GameMidlet.show(GameMidlet.bonusDialog);
	}

	private final void drawMenuScreen(Graphics g) {
		switch (frame) {
		case 0:
			drawLayer(g, 0);
			drawLayer(g, 1);
			frameTick += 1;
			if (frameTick > 2) {
				frameTick = 0;
				frameCounter += 1;
				if (frameCounter > 3) {
					frameCounter = 2;
				}
			}
			char ch;
			for (int i = 0; i < dropLetters.length; i += 4) {
				if (dropLetters[(i + 0)] == 1) {
					 ch = (char)dropLetters[(i + 3)];
					if (ch == currentLetter) {
						targets[0].drawFrameAt(g, dropLetters[(i + 1)],
								dropLetters[(i + 2)], frameCounter);
					} else {
						targets[0].drawFrameAt(g, dropLetters[(i + 1)],
								dropLetters[(i + 2)], 0);
					}
					clipScreen(g);
					if ((ch == 'I') || (ch == 'i'))
						TextDraw.drawString(0, g, "" +
								ch, dropLetters[(i + 1)] +
								GameConstants.dropTextOffsetX + GameConstants.narrowLetterOffsets[frame],
								dropLetters[(i + 2)] + GameConstants.dropTextOffsetY, 6);
					else
						TextDraw.drawString(0, g, "" +
								ch, dropLetters[(i + 1)] +
								GameConstants.dropTextOffsetX, dropLetters[(i + 2)] +
								GameConstants.dropTextOffsetY, 6);
				}
			}
			drawLayer(g, 2);
			drawEffects(g);

			drawFx(g);

			clipScreen(g);
			TextDraw.drawString(1, g, GameMidlet.strings[35]
					+ " " + dropScore, 2, 114, 20);

			drawCursor(g, 64 - (headFrames[0].width >> 1),
					149 - (headFrames[0].height + 2));

			break;
		case 1:
			drawLayer(g, 0);
			drawLayer(g, 1);
			drawLayer(g, 2);

			drawKeypad(g);

			break;
		case 2:
			drawLayer(g, 0);
			drawLayer(g, 1);
			drawLayer(g, 2);
			int newStartX = 64 - (currentWordRef.length() * 7 >> 1);
			clipScreen(g);
			int textY = TextDraw.fontHeights[0];

			for (int j = 0; j < subtitleLines.length; j++) {
				TextDraw.drawString(0, g, subtitleLines[j],
						64, textY + j * TextDraw.fontHeights[0], 17);
			}
			int vbg = 0;
			if ((GameMidlet.tick & 0x8) > 0) {
				vbg = 2;
			}
			TextDraw.stringWidth(0, shownWord);

			int py = textY + subtitleLines.length * TextDraw.fontHeights[0] +
					4;
			int barW = currentWordRef.length() * 7 +
					(letterFrames[0].width << 1);
			drawBar(g, newStartX - letterFrames[0].width, py, barW);
			drawBar(g, newStartX - letterFrames[0].width, py +
					(TextDraw.fontHeights[0] << 1), barW);
			for (int i = 0; i < scrambledLetters.length; i++) {
				if (i == cursor) {
					int cursorY = py + (TextDraw.fontHeights[0] << 1);
					GameMidlet.arrowSprites[3].drawAt(g, newStartX - 3,
							cursorY - (GameMidlet.arrowSprites[3].height + vbg));

					GameMidlet.arrowSprites[2].drawAt(g, newStartX - 3,
							cursorY + TextDraw.fontHeights[0] + vbg - 2);
				}
				clipScreen(g);
				boolean smallLetter = false;
				if ((scrambledLetters[i] == 'i') || (scrambledLetters[i] == 'I')) {
					smallLetter = true;
				}
				TextDraw.drawString(0, g, "" + scrambledLetters[i],
						newStartX +
						(smallLetter ? GameConstants.narrowLetterOffsets[frame] : 0), py +
						(letterFrames[0].height >> 1), 6);

				boolean smallAnswerLetter = false;
				if ((typedLetters[i] == 'i') || (typedLetters[i] == 'I')) {
					smallAnswerLetter = true;
				}
				TextDraw.drawString(0, g, "" + typedLetters[i],
						newStartX +
						(smallAnswerLetter ? GameConstants.narrowLetterOffsets[frame + 1] : 0),
						py + (TextDraw.fontHeights[0] << 1) +
						(letterFrames[0].height >> 1), 6);

				newStartX += 7;
			}
			drawCursor(g, 64 - (headFrames[0].width >> 1),
					149 - headFrames[0].height);

			drawHead(g, 64 - (headFrames[0].width >> 1),
					149 - headFrames[0].height);
		}
	}

	public final void drawFrame(Graphics g) {
		GameMidlet.fillBackground(g, 5027575);
		clipScreen(g);
		TextDraw.drawString(1, g, GameMidlet.strings[68
				+ frame], 64, 2, 17);
		switch (phase) {
		case 0:
			drawLayer(g, 0);
			drawLayer(g, 1);
			drawLayer(g, 2);
			if ((GameMidlet.tick & 0x8) > 0) {
				clipScreen(g);
				TextDraw.drawString(1, g,
						GameMidlet.strings[267], 64, 149 -
						TextDraw.fontHeights[1] + GameConstants.promptOffsets[frame],
						17);
			}
			break;
		case 1:
			drawMenuScreen(g);
			break;
		case 2:
			drawMenuScreen(g);

			clipScreen(g);
			if ((GameMidlet.tick & 0x8) > 0)
				TextDraw.drawString(1, g,
						GameMidlet.strings[267], 64, 149 -
						TextDraw.fontHeights[1] * 2 + GameConstants.bonusPromptOffsets[frame],
						17);
		}
		if (phase == 1)
			drawTimer(g, GameConstants.menuTimerX,
					114, timeLeft);
	}

	private final String swapPairs(String in) {
		GameMidlet.random(4);

		char[] letters = in.toCharArray();
		int i = 0;
		do {
			if (letters[i] == ' ') {
				i++;
			} else {
				if ((letters[i] != ' ') && (letters[(i + 1)] != ' ')) {
					char c = letters[i];
					letters[i] = letters[(i + 1)];
					letters[(i + 1)] = c;
				}
				i += 2;
			}
		} while (i < letters.length - 2);
		return new String(letters);
	}

	public final void showResult() {
		if (owner.isHighScore(gameType - 1, scores[gameType - 1]) && !GameConstants.demoEnabled) {
			lastScore = owner.highScoreRank(gameType - 1, scores[gameType - 1]);
			GameMidlet.waitDialog = GameMidlet.createDialog(GameMidlet.strings[96], "\n\n", null,
					GameMidlet.waitReturnScreen);
			GameMidlet.highScoreDialog = GameMidlet.createDialog(GameMidlet.strings[42],
					GameMidlet.formatText(41, new String[] { "" + (lastScore + 1) }), null,
					GameMidlet.waitDialog);
			GameMidlet.show(GameMidlet.highScoreDialog);
		} else if (showIntro) {
			showIntro = false;
			GameMidlet.show(GameMidlet.introScreen);
		} else {
			GameMidlet.show(GameMidlet.menuScreen);
		}
		GameMidlet.resetKeys();
	}

	private final int getMultiplier() {
		switch (mode) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 5;
		}
		return 1;
	}

	public final void updateState() {
		if ((state != 0) && (GameConstants.demoEnabled) && (GameMidlet.isDemo())) {
			if (state == -1) {
				if ((GameConstants.demoEnabled) && (GameMidlet.isDemo())) {
					GameMidlet.startDemoTimer(60);
				}
				state = 0;
				return;
			}
			if ((GameMidlet.demoTimeLeft <= 0) || (quitFlag)) {
				GameMidlet.stateRequest = 100;
				return;
			}
		}

		if ((GameConstants.demoEnabled) && (GameMidlet.isDemo()) && (GameMidlet.anyKeyPressed())) {
			GameMidlet.stateRequest = 100;
			return;
		}
		switch (state) {
		case 0:
			updateFx();

			handleInput(0);
			switch (gameType) {
			case 2:
				tickTimer();
				break;
			case 3:
				tickTimer();
			}

			return;
		case 1:
			updateFx();

			boolean exit = false;
			switch (layout) {
			case 0:
				board.y += 1;
				if (board.y > 223) {
					exit = true;
				}
				break;
			case 1:
			case 2:
			case 3:
				if (hits >= 3) {
					exit = true;
				}
				break;
			case 4:
				if (board.x > -128) {
					board.x -= 1;
				} else {
					exit = true;
				}
				break;
			case 5:
				if (board.value >= 8) {
					exit = true;
				}
				break;
			case 6:
				board.timer += 1;
				if (board.timer < GameConstants.sinkLimit) {
					board.y += 1;
				}
				if (board.timer > 74) {
					exit = true;
				}
			}

			if (GameMidlet.isKeyPressed(64)) {
				exit = true;
			}
			if (exit) {
				keepPlaying = false;
				if (GameMidlet.isDemo()) {
					quitFlag = true;
					return;
				}
				switch (gameType) {
				case 2:
					showResult();
					break;
				case 3:
					scoreUsed[(selectedRound - 1)] = false;
					scoreValues[(selectedRound - 1)] = 0;
					owner.nextTurn();
					break;
				case 0:
					if (showIntro) {
						showIntro = false;
						GameMidlet.show(GameMidlet.introScreen);
					} else {
						GameMidlet.show(GameMidlet.menuScreen);
					}
					break;
				case 1:
					showResult();
				}

				GameConstants.playSound(3, 0);
				return;
			}
			break;
		case 3:
			return;
		case 4:
			boolean close = false;
			updateFxFrames();
			updateFx();
			switch (layout) {
			case 0:
				board.y -= 1;
				if (board.y < -20) {
					close = true;
				}
				break;
			case 1:
				if (Math.abs((int) System.currentTimeMillis() - spawnX) > 1000) {
					spawnX = (int) System.currentTimeMillis();

					spawnY += 1;
					if (spawnY > 3) {
						close = true;
						spawnY = 0;
					}
				}
				break;
			case 2:
				if ((remaining > 0) && (canFire)) {
					fireTick += 1;
					if (fireTick > 2) {
						fireTick = 0;
						int index = remaining - 1;
						int[] k = board.partPosition(board.currentFrame, bestFrameIndex);
						int key = orderMap[index];
						orderUsed[index] = 1;
						k[0] += GameConstants.facePartReturns[(key <<
								1)];
						k[1] += GameConstants.facePartReturns[((key <<
								1) + 1)];
						for (int i = 0; i < actors.length; i++) {
							if (actors[i].status == 0) {
								actors[i].status = 2;

								actors[i].setPosition(k[0], k[1]);

								actors[i].setAnimation(0);

								canFire = false;
								break;
							}
						}
					}
				}
				if (hits == 3) {
					close = true;
				}
				break;
			case 3:
				if (hits >= 1) {
					close = true;
				}
				break;
			case 4:
				if (board.x < 192) {
					board.x += 4;
				} else {
					close = true;
				}
				break;
			case 5:
				if (board.value > 4) {
					close = true;
				}
				break;
			case 6:
				if (board.y > GameConstants.layout6Y) {
					board.y -= 1;
				} else if (board.animation == 3) {
					board.x += 2;
					if (board.x > 192) {
						close = true;
					}
				}
				break;
			}
			if (GameMidlet.isKeyPressed(64)) {
				close = true;
			}
			if (close) {
				if (GameMidlet.isDemo()) {
					quitFlag = true;
				}
				int mult;
				switch (gameType) {
				case 0:
					grade = pickGrade();

					state = 7;

					menuAnim = 1;
					menuStage = 6;

					pickBodyFrame();

					break;
				case 1:
					grade = pickGrade();
					pickBodyFrame();

					mult = getMultiplier();
					roundScore = ((10 - level) * 100 * mult);
					bonus = 1000 + roundScore;
					scores[(gameType - 1)] += bonus;
					state = 7;

					resetPopups();
					break;
				case 2:
					mult = getMultiplier();
					grade = pickGrade();
					pickBodyFrame();
					roundScore = (timeLeft * 10 * mult);
					bonus = 1000 + roundScore;
					scores[(gameType - 1)] += bonus;
					state = 7;

					resetPopups();
					break;
				case 3:
					scoreUsed[(selectedRound - 1)] = true;
					mult = getMultiplier();
					scoreValues[(selectedRound - 1)] = (1000 + timeLeft * 10 + (10 - level) *
							100) * mult;
					GameMidlet.roundScoreDialog = GameMidlet.createDialog(GameMidlet.strings[33]
							, GameMidlet.strings[35]
							+ "" + scoreValues[(selectedRound - 1)], null,
							null);

					GameMidlet.show(GameMidlet.roundScoreDialog);
					break;
				}

				GameConstants.playSound(3, 0);
				return;
			}
			break;
		case 5:
			String scoreText = GameMidlet.readTextInput();
			if (scoreText != null) {
				GameMidlet.handleCommand(null, GameMidlet.okCommand);
			}
			break;
		case 6:
			if (Math.abs((int) System.currentTimeMillis() - spawnX) > 1000) {
				spawnX = (int) System.currentTimeMillis();
				switch (spawnY) {
					case 0:
						setHint(GameMidlet.strings[250] +
								" " + round);
						break;
				}
				spawnY += 1;
				if (spawnY > 1) {
					state = 0;
					spawnY = 0;
					return;
				}
			}
			break;
		case 7:
			if (menuStage >= 6) {
				if (GameMidlet.isKeyPressed(64)) {
					if (gameType == 0) {
						GameMidlet.show(GameMidlet.menuScreen);
						return;
					}
					if ((gameType == 1) ||
							(gameType == 2)) {
						if (round % 3 == 0) {
							if (firstRound) {
								firstRound = false;

								GameMidlet.show(GameMidlet.bonusIntroScreen);
							} else {
								owner.startBonusGame();
							}
						} else if (round >= 20) {
							keepPlaying = false;
							owner.endGame();

							GameMidlet.show(GameMidlet.endScreen);
						} else {
							GameMidlet.startNextRound(true);
						}
					}
				}
			} else if (GameMidlet.isKeyPressed(64)) {
				// skip the tally animation and show the final values at once
				if (menuStage < 5) {
					menuTick = 0;
					menuStage = 5;
					menuScore = scores[(gameType - 1)];
					menuAnim = 5;
				} else {
					menuAnim = 1;
					menuStage = 6;
				}
				menuLines[0] = (GameMidlet.strings[33]
						+ " " + round);
				menuLines[1] = ("" + grade);
				menuLines[2] = ("1000");
				if (gameType == 1) {
					menuLines[3] = ("" + (10 - level) * 100);
				} else if ((gameType == 2) || (gameType == 3)) {
					if (gameType == 3) {
						menuLines[3] = ("" + roundScore);
					} else {
						menuLines[3] = ("" + timeLeft * 10);
					}
				}
				if (gameType == 3)
					menuLines[4] = ("" +
							scoreValues[(selectedRound - 1)]);
				else {
					menuLines[4] = ("" + bonus);
				}
				if (gameType != 3)
					menuLines[5] = ("" + scores[(gameType -
							1)]);
				return;
			}
			if (menuStage != 7) {
				switch (menuAnim) {
				case 0:
					if (gameType != 3) {
						menuLines[0] = (GameMidlet.strings[33]
								+ " " + round);
					}
					menuStage = 1;
					menuAnim = 2;
					break;
				case 2:
					menuLines[2] = ("" + menuScore);
					menuStage = 2;
					menuScore += 100;
					if (menuScore >= 1000) {
						menuLines[2] = ("1000");
						menuScore = 0;
						menuAnim = 3;
					}
					break;
				case 3:
					menuLines[3] = ("" + menuScore);
					menuStage = 3;
					menuScore += 100;
					if (menuScore >= roundScore / 2) {
						if (gameType == 1) {
							menuLines[3] = ("" + (10 - level) * 100);
						} else if (gameType == 2) {
							menuLines[3] = ("" + timeLeft * 10);
						} else if (gameType == 3) {
							menuLines[3] = ("" + roundScore);
						}
						menuScore = 0;
						menuAnim = 4;
					}
					break;
				case 4:
					menuLines[4] = ("" + menuScore);
					menuStage = 4;
					menuScore += 100;
					if (menuScore >= bonus) {
						menuLines[4] = ("" + bonus);
						menuScore = scores[(gameType - 1)] - bonus;
						menuAnim = 5;
						menuTick = 0;
					}
					break;
				case 5:
					menuLines[5] = ("" + menuScore);
					menuScore += 100;
					menuStage = 5;
					if (menuScore >= scores[(gameType - 1)]) {
						menuScore = scores[(gameType - 1)];
						menuTick += 1;
						if (menuTick > 37) {
							menuLines[5] = ("" + scores[(gameType - 1)]);
							menuAnim = 1;
							menuStage = 6;
						}
					}
					break;
				}
				return;
			}
			break;
		case 8:
			return;
		case 9:
			updateMenu();
			return;
		}
	}

	private final char pickGrade() {
		switch (mode) {
		case 0:
			if (level < 1) {
				return 'A';
			}
			if ((level >= 1) && (level <= 3)) {
				return 'B';
			}
			if ((level >= 3) && (level <= 6)) {
				return 'C';
			}
			break;
		case 1:
			int lev = level - 3;
			if (lev < 1) {
				return 'A';
			}
			if ((lev >= 1) && (lev <= 2)) {
				return 'B';
			}
			if ((lev >= 2) && (lev <= 5)) {
				return 'C';
			}
			break;
		case 2:
			lev = level - 6;
			if (lev < 1) {
				return 'A';
			}
			if (lev == 1) {
				return 'B';
			}
			if (lev == 2) {
				return 'C';
			}
		}

		return 'D';
	}

	public static final void drawGradient(Graphics g, int height,
			int color1, int color2, int top) {
		int rowStep = 51200 / height;
		int perc = 256;
		for (int i = top; i < top + height; i++) {
			g.setColor(blendColor(color1, color2, perc >> 8));

			g.fillRect(0, i, 128, 1);
			perc += rowStep;
			if (perc > 25600) {
				perc = 25600;
			}
		}
	}

	public static final int blendColor(int color1, int color2, int amount) {
		int c1r = color1 >> 16 & 0xFF;
		int c1g = color1 >> 8 & 0xFF;
		int c1b = color1 & 0xFF;

		int c2r = color2 >> 16 & 0xFF;
		int c2g = color2 >> 8 & 0xFF;
		int c2b = color2 & 0xFF;
		c1r += (c2r - c1r) * amount / 100;
		c1g += (c2g - c1g) * amount / 100;
		c1b += (c2b - c1b) * amount / 100;
		return c1r << 16 | c1g << 8 | c1b;
	}

	public static final void logDebug(String txt) {
		System.out.println("" + txt);
	}

	public static final void clipScreen(Graphics g) {
		g.setClip(0, 0, 128, 149);
	}

	public static final void initSinTable() {
		int i = 0;int j = 0;int k = 0;int l = 0;
		sinTable = new short[360];
		k = 0;
		j = 256 * 57;
		for (i = 0; i < 360; i++) {
			l = k / 57;
			sinTable[i] = ((short)l);
			j -= l;
			k += j / 57;
		}
	}

	public static final int scaleProduct(int i, int j) {
		return (i >> 5) * (j >> 5);
	}

	public static final int sinOf(int i) {
		int j = 0;int k = 0;
		if (i >= 0) {
			j = normalizeAngle(i);
			if ((j == 0) || (j == 180))
				return 0;
			return sinTable[j];
		}

		k = normalizeAngle(i);
		if ((k == 0) || (k == 180)) {
			return 0;
		}
		return sinTable[k];
	}

	public static final int normalizeAngle(int i) {
		while (i < 0)
			i += 360;
		for (; i >= 360; i -= 360);
		return i;
	}

	// 24.8 fixed point helpers
	public static final int toFixed(int i) {
		return i << 8;
	}

	public static final int fromFixed(int i) {
		return i >> 8;
	}

	public static final int mulFixed(int i, int j) {
		return j * i >> 8;
	}

	public final boolean isSolved() {
		for (int i = 0; i < answerBoard.length; i++) {
			if (answerBoard[i] != solutionBoard[i]) {
				return false;
			}
		}
		return true;
	}

	public final void setupPuzzle(char[] letters) {
		for (int i = 0; i < answerBoard.length; i++) {
			answerBoard[i] = letters[i];
			solutionBoard[i] = letters[i];
		}
		answerBoard[answerBoard.length - 1] = '\0';
		solutionBoard[(solutionBoard.length - 1)] = '\0';
		emptyCol = 2;
		emptyRow = 2;
		int lastMove = -1;
		moveTile(3);
		for (int i = 0; i < 16; i++) {
			boolean moved = false;
			do {
				int dir =  GameMidlet.random(4);
				while (canMove(lastMove, dir)) {
					dir = GameMidlet.random(4);
				}
				moved = moveTile(dir);
				lastMove = dir;
			} while (!moved);
		}
	}

	public final void readInput() {
		if (GameMidlet.isKeyPressed(1)) {
			moveTile(1);
			return;
		}
		if (GameMidlet.isKeyPressed(2)) {
			moveTile(3);
			return;
		}
		if (GameMidlet.isKeyPressed(8)) {
			moveTile(2);
			return;
		}
		if (GameMidlet.isKeyPressed(4))
			moveTile(0);
	}

	public final void drawKeypad(Graphics graphics) {
		int tileY = 73;
		clipScreen(graphics);
		int goalY = 23;
		graphics.setColor(16180515);
		graphics.drawRect(2, 23, 48, 48);
		graphics.setColor(16143395);
		graphics.drawRect(36, 72, 56, 56);
		graphics.setColor(16180515);
		graphics.drawRect(37, 73, 54, 54);
		for (int row = 0; row < 3; row++) {
			int goalX = 2;
			int tileX = 37;
			for (int col = 0; col < 3; col++) {
				char goal = solutionBoard[(row * 3 + col)];

				if (goal != '\0') {
					clipScreen(graphics);
					graphics.setColor(16180515);
					graphics.fillRect(goalX, goalY,
							16, 16);
					graphics.setColor(16143395);
					graphics.drawRect(goalX, goalY, 16,
							16);
					TextDraw.drawString(1, graphics, "" +
							goal, goalX + 8, goalY + 8, 3);
				}
				char tile = answerBoard[(row * 3 + col)];
				if (tile != '\0') {
					headFrames[0].drawAt(graphics, tileX, tileY);
					TextDraw.drawString(0, graphics, "" +
							tile, tileX + 9, tileY + 9, 3);
				} else {
					// arrows pointing to the tiles that can slide into the gap
					int canDown = 1;
					int canUp = 1;
					int canRight = 1;
					int canLeft = 1;
					if (col == 0)
						canLeft = 0;
					if (col == 2)
						canRight = 0;
					if (row == 0)
						canUp = 0;
					if (row == 2)
						canDown = 0;
					if (canDown != 0)
						GameMidlet.arrowSprites[3].drawAt(graphics, GameConstants.arrowOffsets[4] + tileX + 9
								- (GameMidlet.arrowSprites[2].width >> 1), GameConstants.arrowOffsets[5] + tileY + 18
								- GameMidlet.arrowSprites[3].height);
					if (canUp != 0)
						GameMidlet.arrowSprites[2].drawAt(graphics, GameConstants.arrowOffsets[6] + tileX + 9
								- (GameMidlet.arrowSprites[2].width >> 1), GameConstants.arrowOffsets[7] + tileY);
					if (canRight != 0)
						GameMidlet.arrowSprites[5].drawAt(graphics, GameConstants.arrowOffsets[0] + tileX + 18
								- GameMidlet.arrowSprites[5].width, GameConstants.arrowOffsets[1] + tileY + 9
								- (GameMidlet.arrowSprites[4].height >> 1));
					if (canLeft != 0)
						GameMidlet.arrowSprites[4].drawAt(graphics, GameConstants.arrowOffsets[2] + tileX,
								GameConstants.arrowOffsets[3] + tileY + 9
								- (GameMidlet.arrowSprites[4].height >> 1));
				}
				goalX += 16;
				tileX += 18;
			}
			goalY += 16;
			tileY += 18;
		}
	}

	public final boolean canMove(int dir, int slot) {
		if ((dir == 0) && (slot == 2))
			return true;
		if ((dir == 2) && (slot == 0))
			return true;
		if ((dir == 1) && (slot == 3))
			return true;
		if ((dir == 3) && (slot == 1)) {
			return true;
		}
		return false;
	}

	public final boolean moveTile(int dir) {
		switch (dir) {
		case 0:
			if (emptyRow < 2) {
				char tile = answerBoard[(emptyRow + 1 + emptyCol * 3)];
				answerBoard[(emptyRow + 1 + emptyCol * 3)] = '\0';
				answerBoard[(emptyRow + emptyCol * 3)] = tile;
				emptyRow += 1;
				return true;
			}
			break;
		case 1:
			if (emptyCol < 2) {
				char tile = answerBoard[(emptyRow + (emptyCol + 1) * 3)];
				answerBoard[(emptyRow + (emptyCol + 1) * 3)] = '\0';
				answerBoard[(emptyRow + emptyCol * 3)] = tile;
				emptyCol += 1;
				return true;
			}
			break;
		case 2:
			if (emptyRow > 0) {
				char tile = answerBoard[(emptyRow - 1 + emptyCol * 3)];
				answerBoard[(emptyRow - 1 + emptyCol * 3)] = '\0';
				answerBoard[(emptyRow + emptyCol * 3)] = tile;
				emptyRow -= 1;
				return true;
			}
			break;
		case 3:
			if (emptyCol > 0) {
				char tile = answerBoard[(emptyRow + (emptyCol - 1) * 3)];
				answerBoard[(emptyRow + (emptyCol - 1) * 3)] = '\0';
				answerBoard[(emptyRow + emptyCol * 3)] = tile;
				emptyCol -= 1;
				return true;
			}
			break;
		}

		return false;
	}

	static {
		bodyUnit = GameMidlet.scale(20);

		midX = bodyUnit;
		leftX = 64 - bodyUnit;
		rightX = 74 - bodyUnit;
	}
}
