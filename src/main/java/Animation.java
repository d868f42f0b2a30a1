/*
 * Loads a binary animation description and plays it back. load fills three tables: a table of
 * parts (rectangles cut from shared sprite sheets), layouts in seqFrames that place parts at
 * offsets, and sequences in frameData made of (layout index, tick count) pairs. Each tick a caller
 * runs advanceFrame to count down and step through the selected sequence, and draw renders the
 * current layout at posX/posY, optionally bobbing vertically. copyFrom lets several instances
 * share one loaded set of tables, and a parent link makes an instance draw relative to where its
 * parent was last drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Sprite sheets indexed by partSprite; the array passed to load or taken from another instance
     * is held by reference, not copied.
     */
    private Sprite[] parts;
    private String[] partNames;
    private byte[] partTypes;
    /**
     * partX/partY give each part's top-left within its sheet; partW/partH give the clip size used
     * when the part is drawn.
     */
    private short[] partX;
    private short[] partY;
    private short[] partW;
    private short[] partH;
    private byte[] partSprite;
    private int partCount;
    private byte seqCount;
    private String[] seqNames;
    /**
     * Layouts: each row is a flat run of (part index, x offset, y offset) triples, chosen by the
     * even entries of a frameData row.
     */
    private short[][] seqFrames;
    private String[] frameNames;
    /**
     * Sequences: each row alternates a seqFrames layout index with a tick count, so its length is
     * even.
     */
    short[][] frameData;
    int frameCount;
    /**
     * currentFrame is the layout shown by the last draw; frameIndex is the even position in
     * frameData[seq]; frameTicks counts advanceFrame calls left before stepping.
     */
    int currentFrame;
    int frameIndex;
    int frameTicks;
    int seq;
    private boolean highlighted = false;
    private Sprite highlightSprite;
    private int highlightIndex;
    int posX;
    int posY;
    /**
     * Position last used by drawFrame, read by instances whose parent points here.
     */
    private int anchorX;
    private int anchorY;
    int angle;
    int rotation;
    int rotSpeed;
    boolean swingY = false;    
    private boolean paused = false;
    
    int swingAmplitude;
    Animation parent = null;

    int velX;
    int velY;
    boolean enabled;
    int settle;
    boolean finished;

    Animation(int x, int y) {

        setPosition(x, y);

        swingY = false;
        paused = false;
        enabled = true;
        finished = false;
    }
    
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void load(DataInputStream dataInputStream, Sprite[] spriteArray) {

        currentFrame = 0;
        seq = 0;
        
        // Any read failure is swallowed, leaving the tables as far as they were filled, so callers
        // cannot tell a partial load from a full one.
        try {

            // The leading block of strings is read only to move the stream past it; this count and
            // the part, sequence-table and frame counts are signed bytes, so at most 127.
            byte count = dataInputStream.readByte();
            parts = spriteArray;

            for (int i = 0; i < count; i++) {
                dataInputStream.readUTF();
            }

            this.partCount = dataInputStream.readByte();
            partNames = new String[this.partCount];
            partTypes = new byte[this.partCount];
            partX = new short[this.partCount];
            partY = new short[this.partCount];
            partW = new short[this.partCount];
            partH = new short[this.partCount];
            partSprite = new byte[this.partCount];
            
            for (int i = 0; i < this.partCount; i++) {
                
                partNames[i] = dataInputStream.readUTF();
                partTypes[i] = dataInputStream.readByte();
                partX[i] = dataInputStream.readShort();
                partY[i] = dataInputStream.readShort();
                partW[i] = dataInputStream.readShort();
                partH[i] = dataInputStream.readShort();
                partSprite[i] = dataInputStream.readByte();
                
            }

            this.seqCount = dataInputStream.readByte();
            seqNames = new String[this.seqCount];
            seqFrames = new short[this.seqCount][];
            
            for (int i = 0; i < this.seqCount; i++) {
                
                seqNames[i] = dataInputStream.readUTF();
                short numParts = dataInputStream.readShort();
                seqFrames[i] = new short[numParts];
                
                for (int j = 0; j < seqFrames[i].length; j++) {
                    seqFrames[i][j] = dataInputStream.readShort();
                }
                
            }

            frameCount = dataInputStream.readByte();
            frameNames = new String[frameCount];
            frameData = new short[frameCount][];
            
            for (int i = 0; i < frameCount; i++) {
                
                frameNames[i] = dataInputStream.readUTF();
                short numEntries = dataInputStream.readShort();
                frameData[i] = new short[numEntries];
                
                for (int j = 0; j < frameData[i].length; j += 2) {
                    
                    frameData[i][j] = dataInputStream.readShort();
                    frameData[i][j + 1] = dataInputStream.readShort();
                    // Tick counts are divided by 40 with truncation, e.g. 200 becomes 5 and
                    // anything under 40 becomes 0; a 0 still lasts one advanceFrame call because
                    // the counter is decremented before the test.
                    frameData[i][j + 1] /= 40;                    
                }
            }

        } catch (Exception e) {        }
    }

    /**
     * Shares, not copies, every table reference of other, so later changes to one instance's
     * arrays show in both; seq resets to 0 but frameIndex and frameTicks keep their old values.
     */
    public final void copyFrom(Animation other) {
        
        currentFrame = 0;
        seq = 0;
        
        parts = other.parts;
        partCount = other.partCount;
        partNames = other.partNames;
        partTypes = other.partTypes;
        partX = other.partX;
        partY = other.partY;
        partW = other.partW;
        partH = other.partH;
        partSprite = other.partSprite;
        seqCount = other.seqCount;
        seqNames = other.seqNames;
        seqFrames = other.seqFrames;
        frameCount = other.frameCount;
        frameNames = other.frameNames;
        frameData = other.frameData;
    }

    public final void setSequence(int index) {
        
        // Reselecting the running sequence does nothing, so it does not restart; index is checked
        // against frameCount, the number of rows in frameData.
        if (seq == index || index >= frameCount) {
            return;
        }
        
        currentFrame = 0;
        seq = index;
        frameIndex = 0;
        // Loads the first pair's tick count; frameData[index] must hold at least one pair.
        frameTicks = frameData[seq][frameIndex + 1];
    }

    /**
     * Returns true only when the sequence wraps. E.g. frameData[seq] = {3,2,5,1}: ticks go 2→1,
     * then 0 steps to index 2 with 1 tick, then 0 steps to index 4, which is not below length-1,
     * so it wraps to 0 and returns true on the third call.
     */
    public final boolean advanceFrame() {
        
        if (!enabled)  {
            return false;
        }
        
        frameTicks--;
        
        if (frameTicks <= 0) {
            
            frameIndex += 2;
            
            // Comparing with length - 1 also rejects any index whose tick partner would be out of
            // range.
            if (frameIndex >= frameData[seq].length - 1) {
                
                frameIndex = 0;
                frameTicks = frameData[seq][frameIndex + 1];
                return true;
            }
            
            frameTicks = frameData[seq][frameIndex + 1];
        }
        return false;
    }

    public final void draw(Graphics g) {
        
        // The even slot of the current pair names the layout to draw.
        currentFrame = frameData[seq][frameIndex];
        
        if (swingY) {
            
            // Angle steps 10 degrees per draw, so one bob cycle takes 36 calls; 360 is kept and
            // 370 wraps to 10.
            angle += 10;
            
            if (angle > 360) {
                angle -= 360;
            }
            
            // Only the y position moves. The CaptureState product is shifted down 8 bits before use.
            int wave = CaptureState.scaleBy(CaptureState.toFixed(swingAmplitude), CaptureState.sinDegrees(angle)) >> 8;
            drawFrame(g, posX, posY + wave, currentFrame);
            return;
        }
        
        drawFrame(g, posX, posY, currentFrame);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {

        if (!enabled) {
            return;
        }

        // The parent's anchor comes from its last drawFrame, so the parent must be drawn first in
        // a pass for the child to track it; e.g. parent anchor (100,50) and child at (10,5) draw
        // at (110,55), which becomes the child's own anchor.
        if (parent != null) {
            x += parent.anchorX;
            y += parent.anchorY;
        }

        // The anchor is stored before the empty check, so an empty layout still updates it for
        // children.
        this.anchorX = x;
        this.anchorY = y;
        
        if (seqFrames[frame].length == 0) {
            return;
        }

        // each entry is a triple of (part index, x offset, y offset)
        for (int i = 0; i < seqFrames[frame].length; i += 3) {
            drawPart(g, x + seqFrames[frame][i + 1], y + seqFrames[frame][i + 2], seqFrames[frame][i]);
        }

    }

    public final void drawPart(Graphics g, int x, int y, int partIndex) {
        
        if (!enabled) {
            return;
        }
        
        // A highlighted part is replaced by the highlight sprite's raw RGB pixels, drawn with
        // alpha, inside the part's clip rectangle.
        if (highlighted && partIndex == highlightIndex) {
            
            g.setClip(x, y, partW[highlightIndex], partH[highlightIndex]);
            Sprite hiSprite = highlightSprite;
            g.drawRGB(hiSprite.pixels, 0, hiSprite.rgbWidth, x, y, hiSprite.rgbWidth, hiSprite.rgbHeight, true);
            return;
        }
        
        // Clipping to the part's size and shifting the sheet by the part's origin shows only the
        // region at (partX, partY), placed at (x, y); the clip stays set on g afterwards.
        g.setClip(x, y, partW[partIndex], partH[partIndex]);
        parts[partSprite[partIndex]].draw(g, x - partX[partIndex], y - partY[partIndex]);
    }

    /**
     * Returns the first part whose name contains name as a substring, in table order, or -1; a
     * name matching several parts yields the lowest index.
     */
    public final int findPart(String name) {
        
        for (int i = 0; i < partNames.length; i++) {
            
            if (partNames[i].indexOf(name) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns posX/posY plus the offset of the first triple for partIndex in layout seqIndex,
     * ignoring parent anchor and swing; null when partIndex is -1 or seqIndex exceeds seqCount,
     * and {0,0} when the layout lacks the part.
     */
    public final int[] getPartPosition(int seqIndex, int partIndex) {
        
        int[] result = new int[2];
        
        if (seqIndex > seqCount) {
            return null;
        }
        
        if (partIndex == -1) {
            return null;
        }
        
        for (int i = 0; i < seqFrames[seqIndex].length; i += 3) {
            
            if (seqFrames[seqIndex][i] == partIndex) {
                
                result[0] = posX + seqFrames[seqIndex][i + 1];
                result[1] = posY + seqFrames[seqIndex][i + 2];
                break;
            }
        }
        return result;
    }

    /**
     * Moves one velocity step per call; nothing here limits the position.
     */
    public final void applyVelocity() {
        posX += velX;
        posY += velY;
    }
}
