import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Drzi stav postavicky a zpracovava jeji animace
 */
public final class AnimatedSprite {
	/** Zdrojove obrazky */
	public Bitmap[] frames;

	/** Pocet snimku */
	public int frameCount;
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
	public short[][] sequences;
	
	/** Pocet sekvenci */
	public int sequenceCount;
	
	/** Aktualni snimek se kterym se pracuje */
	public int currentFrame;
	/**
	 * Aktualni sledovani sekvence v animaci (ukazuje na index v poli sekvence). Animace je teda ulozena z dvojic
	 * Frame,delka
	 */
	public int sequenceIndex;
	/** Zbyvajici doba aktualniho snimku */
	public int frameTimer;
	/** Aktualni sekvence */
	public int sequence;

	public boolean targeted = false;

	public Bitmap targetImage;
	public int targetClipWidth;
	public int targetClipHeight;
	public int targetFrame;

	public int posX;
	public int posY;
	public int drawX;
	public int drawY;
	public int angle;

	public int lastFrame;
	public int lastSequence;
	public boolean orbitX = false;
	public boolean orbitY = false;
	public int orbitRadius;

	public AnimatedSprite hotspot = null;

	public int velocityX;
	public int velocityY;

	// Definuje, zda se objekt zobrazi na obrazovce
	public boolean visible;
	public int elapsed;
	public boolean paused;

	public AnimatedSprite(int x, int y) {
		setPosition(x, y);

		orbitX = false;
		orbitY = false;
		visible = true;
		paused = false;
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/** Vykresli dany snimek, nastavuje clip!!! */
	public final void drawFrameClipped(Graphics g, int x, int y, int frame) {
		if (!visible)
			return;

		// For the targeted frame only the clip is set and nothing is drawn.
		if (targeted && frame == this.targetFrame) {
			g.setClip(x, y, clipWidths[this.targetFrame], clipHeights[this.targetFrame]);

			return;
		}

		// The sheet is drawn shifted back by the frame's offset, so that cell lands at (x, y) and
		// the clip hides the rest. Offset (32, 16) at x = 100 draws the sheet from x = 68.
		g.setClip(x, y, clipWidths[frame], clipHeights[frame]);
		frames[frameImageIndex[frame]].render(g, x - offsetX[frame], y - offsetY[frame]);
	}

	/**
	 * Nacita data animace z DataInputStreamu
	 * 
	 * @param dataIn
	 *            Vstup dat
	 */
	public final void load(DataInputStream dataIn, Bitmap[] images) {
		currentFrame = 0;
		sequence = 0;

		// Any read error is swallowed, leaving the arrays filled only up to the failure.
		try {
			// The leading byte counts UTF strings that are read and skipped.
			byte version = dataIn.readByte();
			this.frames = images;
			for (int i = 0; i < version; i++)
				dataIn.readUTF();

			// Nacist definici snimku
			frameCount = dataIn.readByte();
			// Counts are signed bytes, so frames, parts and sequences are limited to 127 each.
			frameNames = new String[frameCount];
			frameTypes = new byte[frameCount];
			offsetX = new short[frameCount];
			offsetY = new short[frameCount];
			clipWidths = new short[frameCount];
			clipHeights = new short[frameCount];
			frameImageIndex = new byte[frameCount];

			for (int i = 0; i < frameCount; i++) {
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
			sequenceCount = dataIn.readByte();
			sequenceNames = new String[sequenceCount];
			sequences = new short[sequenceCount][];

			for (int i = 0; i < sequenceCount; i++) {
				sequenceNames[i] = dataIn.readUTF();
				// Number of values are stored as word
				short snimkCount = dataIn.readShort();

				// Stored as (part, duration) pairs, so the count must be even.
				sequences[i] = new short[snimkCount];

				for (int j = 0; j < sequences[i].length; j += 2) {
					sequences[i][j] = dataIn.readShort();
					// Durations become ticks of 40: 120 gives 3. Anything under 40 gives 0, which
					// advance treats like 1 tick.
					sequences[i][j + 1] = dataIn.readShort();
					// Doba se deli 40
					sequences[i][j + 1] /= 40;
				}
			}
		} catch (Exception e) {
		}
	}

	/** Prevezme data animace z jineho objektu */
	public final void copyFrom(AnimatedSprite aSource) {
		currentFrame = 0;
		sequence = 0;

		// Arrays are shared with the source, not copied. sequenceIndex and frameTimer keep their
		// old values.
		this.frames = aSource.frames;

		this.frameCount = aSource.frameCount;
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

		this.sequenceCount = aSource.sequenceCount;
		this.sequenceNames = aSource.sequenceNames;
		this.sequences = aSource.sequences;
	}

	/** Nastavi sekvenci restartuje jen pokud je sekvence jina */
	public final void setSequence(int sekvence) {
		// jen kdyz neni prave prehravana
		if (sequence == sekvence || sekvence >= sequenceCount)
			return;
		// Reached only for a different sequence, so calling this every tick does not restart it.
		// Because load sets sequence to 0, setSequence(0) right after load changes nothing.
		currentFrame = 0;
		sequence = sekvence;

		sequenceIndex = 0;
		// frameTimer starts with the duration of the first pair.
		frameTimer = sequences[this.sequence][sequenceIndex + 1];
	}

	/**
	 * Posune o jeden frame v animaci na dalsi anime
	 * 
	 * @return True pokud dosazen cyklus posunu
	 */
	public final boolean advance() {
		if (!visible)
			return false;

		// Each call counts down one tick. For length 6 the pairs sit at indices 0, 2 and 4;
		// stepping to 6 wraps to 0 and returns true once per loop.
		if (--frameTimer <= 0) {
			// Doslo ke zmene framu
			sequenceIndex += 2;

			// Pokud je na konci cyklu animace
			if (sequenceIndex >= sequences[sequence].length - 1) {
				sequenceIndex = 0;
				frameTimer = sequences[sequence][sequenceIndex + 1];

				return true;
			} else {
				frameTimer = sequences[sequence][sequenceIndex + 1];
			}
		}

		return false;
	}

	public final boolean atSequenceEnd() {
		// True while the last pair is current, which is index 4 for length 6.
		if (sequenceIndex == sequences[sequence].length - 2)
			return true;
		return false;
	}

	public final void draw(Graphics g) {
		// The sequence value indexes frameParts, not single frames.
		this.currentFrame = sequences[sequence][sequenceIndex];

		if (orbitX) {
			// Kyvani ve svislem smeru
			angle += 10;
			// The angle steps 10 degrees per draw, a full swing every 36 draws. orbitX wins when
			// both flags are set.
			if (angle > 360)
				angle -= 360;

			// This local hides the offsetX field; here it shifts y.
			int offsetX = FixedMath.multiply(FixedMath.toFixed(this.orbitRadius), FixedMath.sin(angle)) >> 8;
			drawFrame(g, posX, posY + offsetX, currentFrame);
		} else if (orbitY) {
			// Kyvani ve vodorovnem smeru
			angle += 10;
			if (angle > 360)
				angle -= 360;

			int offsetY = FixedMath.multiply(FixedMath.toFixed(this.orbitRadius), FixedMath.sin(angle)) >> 8;
			drawFrame(g, posX + offsetY, posY, currentFrame);
		} else {
			// Bez jakekoliv transformace
			drawFrame(g, posX, posY, currentFrame);
		}
	}

	public final void drawFrame(Graphics g, int x, int y, int frame) {
		if (!visible)
			return;

		// The hotspot's last drawn position is added, so the hotspot must be drawn earlier in the
		// same pass for it to be current.
		if (this.hotspot != null) {
			x += this.hotspot.drawX;
			y += this.hotspot.drawY;
		}

		// Stored before the empty check, so drawX and drawY update even when nothing is drawn.
		this.drawX = x;
		this.drawY = y;

		if (frameParts[frame].length == 0)
			return;
		// Triples of (frame, dx, dy), each drawn through its own clip.
		for (int index = 0; index < frameParts[frame].length; index += 3) {
			// Vsechny casti vykresli, jen k nim pripocte offsety
			this.drawFrameClipped(g, x + frameParts[frame][index + 1], y + frameParts[frame][index + 2], frameParts[frame][index]);
		}
	}

	public final int indexOfFrame(String name) {
		for (int i = 0; i < this.frameNames.length; ++i) {
			// Substring match: the first frame whose name contains name wins.
			if (this.frameNames[i].indexOf(name) != -1)
				return i;
		}

		return -1;
	}

	public final int[] getPartPosition(int frame, int animationID) {
		int[] retCoords = new int[2];

		if (frame > framePartCount)
			return null;
		if (animationID == -1)
			return null;

		// Hledej index dane animace a najdi ho.
		for (int index = 0; index < frameParts[frame].length; index += 3) {
			// Coordinates are relative to posX and posY, not the drawn position. With no matching
			// part the result stays {0, 0}.
			if (frameParts[frame][index] == animationID) {
				retCoords[0] = posX + frameParts[frame][index + 1];
				retCoords[1] = posY + frameParts[frame][index + 2];
				break;
			}
		}

		return retCoords;
	}

	/**
	 * One velocity step per call.
	 */
	public final void move() {
		posX += this.velocityX;
		posY += this.velocityY;
	}

	public final void setTarget(Bitmap image, String targetName) {
		targeted = true;
		this.targetImage = image;

		//Vem frame
		for (int i = 0; i < frameNames.length; i++) {
			// With no matching name, targetFrame keeps its previous value while targeted is still
			// set.
			if (this.frameNames[i].indexOf(targetName) != -1) {
				targetFrame = i;
				this.targetClipWidth = this.clipWidths[i];
				this.targetClipHeight = this.clipHeights[i];
				break;
			}
		}
	}

}
