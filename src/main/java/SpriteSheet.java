/*
 * Wraps an lcdui Image as a whole sprite or as one frame of a shared sheet. Frames from splitGrid
 * and splitColumns share the parent Image and keep an offset; draw and drawClipped shift the image
 * by it under a width x height clip. The sized byte-array constructor decodes and then rescales.
 * buildMask fills an ARGB array, transparent outside an inscribed ellipse, which drawRgb draws, so
 * drawRgb needs buildMask first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Implementation of basic SpriteSheet

public final class SpriteSheet {

	private Image image;
	private int offsetX, offsetY;
	
	public short width, height; //SIZE SOURCE
	
	public int[] pixels, rgbPixels;
	public int frameWidth, frameHeight; //SIZE FRAME
	public Image maskImage;

	/**
	 * Replaces the caller's clip and leaves it set, while draw restores it instead.
	 */
	public final void drawClipped(Graphics g, int x, int y) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Narrows the caller's clip to this sheet's frame for the draw, then restores it.
	 */
	public final void draw(Graphics g, int x, int y) { 
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * The width x height block starting at (maskX, maskY) must lie inside the Image, as getRGB
	 * requires.
	 */
	public final void buildMask(int maskX, int maskY, int maskWidth, int maskHeight) {
		pixels = new int[width * height]; //SIZE IMAGE		
		rgbPixels = new int[maskWidth * maskHeight];
		frameWidth = maskWidth;
		frameHeight = maskHeight;
				
		maskImage = Image.createImage(maskWidth, maskHeight);
		Graphics g = maskImage.getGraphics();
				
		g.setColor(0x000000);
		g.fillRect(0, 0, maskWidth, maskHeight);
				
		g.setColor(0xffffff);
		g.drawArc(0, 0, maskWidth - 1, maskHeight - 1, 0, 360);
				
		image.getRGB(pixels, 0, width, maskX, maskY, width, height);
		copyScaled(pixels, width, height, rgbPixels, frameWidth, frameHeight, frameWidth, frameHeight, 0, 0);		
		pixels = null;
		
		int[] alphaMaskPixels = new int[maskWidth * maskHeight];
		maskImage.getRGB(alphaMaskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
		
		// clear the alpha of each row from both edges up to the ellipse outline
		for (int y = 0; y < maskHeight; y++) {
			analyseRow: {
				// Only the left half is scanned, and each cleared pixel's mirror is cleared too;
				// with maskWidth 10, x runs from 0 to 4 and pairs with 9 - x.
				for (int x =0; x < (maskWidth / 2); x++) {						
					final int i = y * maskWidth + x; 
					if ((alphaMaskPixels[i] & 0xffffff) == 0) { 
						// Masking keeps the RGB bits and zeroes the alpha byte, which drawRgb
						// draws as transparent because processAlpha is true.
						rgbPixels[i] &= 0xffffff;                                              
						rgbPixels[y * maskWidth + ((maskWidth - 1) - x)] &= 0xffffff;
					}
					else break analyseRow;
				}
			}
		}
		
		maskImage = null;
	}
	
	public final void drawRgb(Graphics g, int x, int y) {
		g.drawRGB(rgbPixels, 0, frameWidth, x, y, frameWidth, frameHeight, true);
	}
	
	/**
	 * Nearest-neighbour copy in 16.16 fixed point: with srcW 140 and destW 70, stretchX is 2 <<
	 * 16, so every second source pixel is taken.
	 */
	private final void copyScaled(int[] srcImg, int srcW, int srcH, int[] destImg, int destW, int destH, int destRowWidth, int destRowHeight, int destX, int destY) {
		if (destW == 0 || destH == 0) return;
		int srcX, posX, index;
		final int absW = Math.abs(destW);
		final int stretchX = (srcW << 16) / absW;
		final int absH = Math.abs(destH);
		final int stretchY = (srcH << 16) / absH;
		int decY = 0;
		int srcLine = 0;
		int incY = 0;
		index = destX + (destY * destRowWidth);
		
		     // incY steps from the end of a written row to the start of the next one. For positive
		     // sizes it is destRowWidth - absW, which is 0 when rows span the whole buffer, as in
		     // buildMask.
		     if (destW > 0 && destH > 0) incY = destRowWidth - absW;
		else if (destW > 0 && destH < 0) incY = -destRowWidth - absW;
		else if (destW < 0 && destH > 0) incY = destRowWidth + absW;
		else if (destW < 0 && destH < 0) incY = -destRowWidth + absW;
		
		for (int y = 0; y < absH; y++) {
			posX = 0;
			
			for (int x = 0; x < absW; x++) {
				srcX = posX >> 16;
				destImg[index++] = srcImg[srcLine + srcX];
				posX += stretchX;
			}
			
			index += incY;
			// decY carries the fractional source row; its whole part advances srcLine by that many
			// rows before being masked off.
			decY += stretchY;
			srcLine += (decY >> 16) * srcW;
			decY &= 0xffff;
		}
	}
	
	public SpriteSheet(byte[] data, int width, int height) {
		loadImage(data);
		image = scaleImage(image, width, height);
		this.width = (short) width;
		this.height = (short) height;
	}
	
	/**
	 * Scales by drawing the source once per target pixel through a 1x1 clip, placed so that source
	 * pixel (dx, dy) lands on (x, y); a 176x208 result takes 36608 drawImage calls.
	 */
	public static final Image scaleImage(Image image, int newWidth, int newHeight)
	{
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		Image newScaled = Image.createImage(newWidth, newHeight);
		Graphics g = newScaled.getGraphics();
		
		for(int x = 0; x < newWidth; x++ )
		{
			for(int y = 0; y < newHeight; y++ )
			{
				g.setClip(x, y, 1, 1);
				
				int dx = x * imageWidth / newWidth;
				int dy = y * imageHeight / newHeight;
				
				g.drawImage(image, x-dx, y-dy, Graphics.LEFT | Graphics.TOP );
			}
		}
		
		return newScaled;
	}
	
	private final void loadImage(byte[] imageData) {
		try {
			image = Image.createImage(imageData, 0, imageData.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} 
		catch (Exception e) {
		}
	}
	
	public SpriteSheet(byte[] imageData) {
		loadImage(imageData);
	}
	
	public SpriteSheet(SpriteSheet spriteSheet, int x, int y, int width, int height) {
		this.width = (short) width;
		this.height = (short) height;
		this.image = spriteSheet.image;
		this.offsetX = x;
		this.offsetY = y;
	}
	
	public final SpriteSheet[] splitColumns(int columns) {
		return splitGrid(this.width / columns, this.height);
	}
		
	/**
	 * Frames are stored row by row, and leftover pixels are dropped; a 100x40 sheet cut into 30x20
	 * frames gives 3 columns, 2 rows and 6 frames.
	 */
	public final SpriteSheet[] splitGrid(int width, int height) {
		final int columns = this.width / width;
		final int rows = this.height / height;
		final SpriteSheet grid[] = new SpriteSheet[rows * columns];
		int index = 0;
		for (int i = 0; i < rows; i ++)
			for (int j = 0; j < columns; j ++)
				grid[index ++] = new SpriteSheet(this, j * width, i * height, width, height);
		return grid;
	}
}
