import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Drzi stav postavicky a zpracovava jeji animace
 */
public final class Actor {
	/** Zdrojove obrazky */
	public SpriteSheet[] frames;

	/** Pocet snimku */
	public int partCount;
	/** Pojmenovani snimku */
	public String[] frameNames;
	/** Typy snimku */
	public byte[] frameTypes;
	public short[] offsetX;
	public short[] offsetY;
	public short[] clipWidths;
	public short[] clipHeights;
	public byte[] frameImageIndex;// Pouzite obrazky pro jednotlive snimky

	/** Pocet skladanych casti */
	public byte framePartCount;
	/* Jmena casti */
	public String[] framePartNames;
	/* Casti jako trojice (snimek, x, y) */
	public short[][] frameParts;

	/** Názvy sekvencí */
	public String[] sequenceNames;
	/** Sekvence jako dvojice (cast, doba) */
	public short[][] trackSprites;
	
	/** Pocet sekvenci */
	public int frameCount;
	
	/** Aktualni snimek se kterym se pracuje */
	public int anchorIndex;
	/**
	 * Aktualni sledovani sekvence v animaci (ukazuje na index v poli sekvence). Animace je teda ulozena z dvojic
	 * Frame,delka
	 */
	public int sequencePos;
	/** Zbyvajici doba aktualniho snimku */
	public int frameTimer;
	/** Aktualni sekvence */
	public int frame;

	public boolean targeted = false;

	public SpriteSheet targetImage;
	public int width;
	public int height;
	public int targetFrame;

	public int x;
	public int y;
	public int drawX;
	public int drawY;
	public int angle;

	public int lastFrame;
	public int lastSequence;
	public boolean swingY = false;
	public boolean swingX = false;
	public int swingAmplitude;

	public Actor parent = null;

	public int velX;
	public int velY;

	// Definuje, zda se objekt zobrazi na obrazovce
	public boolean active;
	public int mode;
	public boolean falling;
	public int speedFactor;
	public int holdTicks;
	public int phase;

	public Actor(int x, int y) {
		setPosition(x, y);

		swingY = false;
		swingX = false;
		active = true;
		falling = false;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Vykresli dany snimek, nastavuje clip!!! */
	public final void drawPart(Graphics g, int x, int y, int frame) {
		if (!active)
			return;

		// The targeted frame draws the attached image's masked pixels, filled by its buildMask.
		if (targeted && frame == this.targetFrame) {
			g.setClip(x, y, clipWidths[this.targetFrame], clipHeights[this.targetFrame]);
			targetImage.drawRgb(g, x, y);
			return;
		}

		// The sheet is drawn shifted back by the frame's offset, so that cell lands at (x, y) and
		// the clip hides the rest. Offset (32, 16) at x = 100 draws the sheet from x = 68.
		g.setClip(x, y, clipWidths[frame], clipHeights[frame]);
		frames[frameImageIndex[frame]].draw(g, x - offsetX[frame], y - offsetY[frame]);
	}

	/**
	 * Nacita data animace z DataInputStreamu
	 * 
	 * @param dataIn
	 *            Vstup dat
	 */
	public final void load(DataInputStream dataIn, SpriteSheet[] images) {
		anchorIndex = 0;
		frame = 0;

		// Any read error is swallowed, leaving the arrays filled only up to the failure.
		try {
			// The leading byte counts UTF strings that are read and skipped.
			byte skipCount = dataIn.readByte();
			this.frames = images;
			for (int i = 0; i < skipCount; i++)
				dataIn.readUTF();

			// Nacist definici snimku
			partCount = dataIn.readByte();
			// Counts are signed bytes, so frames, parts and sequences are limited to 127 each.
			frameNames = new String[partCount];
			frameTypes = new byte[partCount];
			offsetX = new short[partCount];
			offsetY = new short[partCount];
			clipWidths = new short[partCount];
			clipHeights = new short[partCount];
			frameImageIndex = new byte[partCount];

			for (int i = 0; i < partCount; i++) {
				// Start with name and type
				this.frameNames[i] = dataIn.readUTF();
				this.frameTypes[i] = dataIn.readByte();

				// Offsety a dimenze
				this.offsetX[i] = dataIn.readShort();
				this.offsetY[i] = dataIn.readShort();
				this.clipWidths[i] = dataIn.readShort();
				this.clipHeights[i] = dataIn.readShort();

				// Nastav index obrazku pro clipovani
				this.frameImageIndex[i] = dataIn.readByte();
			}

			// Nacist vsechny casti v poli
			framePartCount = dataIn.readByte();
			framePartNames = new String[framePartCount];
			frameParts = new short[framePartCount][];

			for (int i = 0; i < framePartCount; i++) {
				framePartNames[i] = dataIn.readUTF();
				// Number of values are stored as word
				short partCount = dataIn.readShort();

				// Each part is a flat list of (frame, x, y) triples. The stored count is the
				// number of shorts.
				frameParts[i] = new short[partCount];

				for (int j = 0; j < frameParts[i].length; j++) {
					frameParts[i][j] = dataIn.readShort();
				}
			}

			// Nacist sekvence
			frameCount = dataIn.readByte();
			sequenceNames = new String[frameCount];
			trackSprites = new short[frameCount][];

			for (int i = 0; i < frameCount; i++) {
				sequenceNames[i] = dataIn.readUTF();
				// Number of values are stored as word
				short sequenceLength = dataIn.readShort();

				// Stored as (part, duration) pairs, so the count must be even.
				trackSprites[i] = new short[sequenceLength];

				for (int j = 0; j < trackSprites[i].length; j += 2) {
					trackSprites[i][j] = dataIn.readShort();
					// Durations become ticks of 40: 120 gives 3. Anything under 40 gives 0, which
					// advanceFrame treats like 1 tick.
					trackSprites[i][j + 1] = dataIn.readShort();
					// Doba se deli 40
					trackSprites[i][j + 1] /= 40;
				}
			}
		} catch (Exception e) {
		}
	}

	/** Prevezme data animace z jineho objektu */
	public final void copyFrom(Actor aSource) {
		anchorIndex = 0;
		frame = 0;

		// Arrays are shared with the source, not copied. sequencePos and frameTimer keep their
		// old values.
		this.frames = aSource.frames;

		this.partCount = aSource.partCount;
		this.frameNames = aSource.frameNames;
		this.frameTypes = aSource.frameTypes;
		this.offsetX = aSource.offsetX;
		this.offsetY = aSource.offsetY;
		this.clipWidths = aSource.clipWidths;
		this.clipHeights = aSource.clipHeights;
		this.frameImageIndex = aSource.frameImageIndex;

		this.framePartCount = aSource.framePartCount;
		this.framePartNames = aSource.framePartNames;
		this.frameParts = aSource.frameParts;

		this.frameCount = aSource.frameCount;
		this.sequenceNames = aSource.sequenceNames;
		this.trackSprites = aSource.trackSprites;
	}

	/** Nastavi sekvenci restartuje jen pokud je sekvence jina */
	public final void setState(int sekvence) {
		// jen kdyz neni prave prehravana
		if (frame == sekvence || sekvence >= frameCount)
			return;
		// Reached only for a different sequence, so calling this every tick does not restart it.
		// Because load sets frame to 0, setState(0) right after load changes nothing.
		anchorIndex = 0;
		frame = sekvence;

		sequencePos = 0;
		// frameTimer starts with the duration of the first pair.
		frameTimer = trackSprites[this.frame][sequencePos + 1];
	}

	/** Restarts the current sequence from its first pair, as setState does for a new one. */
	public final void reset() {
		anchorIndex = 0;
		sequencePos = 0;
		frameTimer = trackSprites[frame][sequencePos + 1];
	}

	/**
	 * Posune o jeden frame v animaci na dalsi anime
	 * 
	 * @return True pokud dosazen cyklus posunu
	 */
	public final boolean advanceFrame() {
		if (!active)
			return false;

		// Each call counts down one tick. For length 6 the pairs sit at indices 0, 2 and 4;
		// stepping to 6 wraps to 0 and returns true once per loop.
		if (--frameTimer <= 0) {
			// Doslo ke zmene framu
			sequencePos += 2;

			// Pokud je na konci cyklu animace
			if (sequencePos >= trackSprites[frame].length - 1) {
				sequencePos = 0;
				frameTimer = trackSprites[frame][sequencePos + 1];

				return true;
			} else {
				frameTimer = trackSprites[frame][sequencePos + 1];
			}
		}

		return false;
	}

	public final boolean canAdvance() {
		// True while the last pair is current, which is index 4 for length 6.
		if (sequencePos == trackSprites[frame].length - 2)
			return true;
		return false;
	}

	public final void draw(Graphics g) {
		// The sequence value indexes frameParts, not single frames.
		this.anchorIndex = trackSprites[frame][sequencePos];

		if (swingY) {
			// Kyvani ve svislem smeru
			angle += 10;
			// The angle steps 10 degrees per draw, a full swing every 36 draws. swingY wins when
			// both flags are set.
			if (angle > 360)
				angle -= 360;

			int wave = CaptureState.scaleBy(CaptureState.toFixed(this.swingAmplitude), CaptureState.sinDegrees(angle)) >> 8;
			drawFrame(g, x, y + wave, anchorIndex);
		} else if (swingX) {
			// Kyvani ve vodorovnem smeru
			angle += 10;
			if (angle > 360)
				angle -= 360;

			int wave = CaptureState.scaleBy(CaptureState.toFixed(this.swingAmplitude), CaptureState.sinDegrees(angle)) >> 8;
			drawFrame(g, x + wave, y, anchorIndex);
		} else {
			// Bez jakekoliv transformace
			drawFrame(g, x, y, anchorIndex);
		}
	}

	public final void drawFrame(Graphics g, int x, int y, int frame) {
		if (!active)
			return;

		// The parent's last drawn position is added, so the parent must be drawn earlier in the
		// same pass for it to be current.
		if (this.parent != null) {
			x += this.parent.drawX;
			y += this.parent.drawY;
		}

		// Stored before the empty check, so drawX and drawY update even when nothing is drawn.
		this.drawX = x;
		this.drawY = y;

		if (frameParts[frame].length == 0)
			return;
		// Triples of (frame, dx, dy), each drawn through its own clip.
		for (int index = 0; index < frameParts[frame].length; index += 3) {
			// Vsechny casti vykresli, jen k nim pripocte offsety
			this.drawPart(g, x + frameParts[frame][index + 1], y + frameParts[frame][index + 2], frameParts[frame][index]);
		}
	}

	public final int findPart(String name) {
		for (int i = 0; i < this.frameNames.length; ++i) {
			// Substring match: the first frame whose name contains name wins.
			if (this.frameNames[i].indexOf(name) != -1)
				return i;
		}

		return -1;
	}

	public final int[] anchorPoint(int frame, int animationID) {
		int[] retCoords = new int[2];

		if (frame > framePartCount)
			return null;
		if (animationID == -1)
			return null;

		// Hledej index dane animace a najdi ho.
		for (int index = 0; index < frameParts[frame].length; index += 3) {
			// Coordinates are relative to x and y, not the drawn position. With no matching
			// part the result stays {0, 0}.
			if (frameParts[frame][index] == animationID) {
				retCoords[0] = x + frameParts[frame][index + 1];
				retCoords[1] = y + frameParts[frame][index + 2];
				break;
			}
		}

		return retCoords;
	}

	/**
	 * One velocity step per call.
	 */
	public final void stepMotion() {
		x += this.velX;
		y += this.velY;
	}

	/**
	 * Moves half the remaining distance per call without snapping to the target. From 0 toward 10
	 * the steps are 5, 7, 8, and then it settles within 2. Negative steps round away from zero: -5
	 * >> 1 is -3.
	 */
	public final void moveTo(int targetX, int targetY) {
		
		int dx = targetX - x;
		int dy = targetY - y;
		x += dx >> 1;
		y += dy >> 1;
		int rdx = targetX - x;
		int rdy = targetY - y;

		if (Math.abs(rdx) <= 2 && Math.abs(rdy) <= 2) {
			
			velX = 0;
			velY = 0;
			mode = 2;
			
			// On arrival, sequence 0 switches to 1 and sequence 2 to 3. Other sequences are left
			// alone.
			if (frame == 0) {
				setState(1);
			} else if (frame == 2) {
				setState(3);
			}
		}
	}

	public final void attachPart(SpriteSheet image, String targetName) {
		targeted = true;
		this.targetImage = image;

		//Vem frame
		for (int i = 0; i < frameNames.length; i++) {
			// With no matching name, targetFrame keeps its previous value while targeted is still
			// set.
			if (this.frameNames[i].indexOf(targetName) != -1) {
				targetFrame = i;
				this.width = this.clipWidths[i];
				this.height = this.clipHeights[i];
				break;
			}
		}
	}

}
