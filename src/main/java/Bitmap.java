import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bitmap {

	private short[] pixels;
	public short width, height; // Read directly by other classes

	// Manipulation and pixel format passed to drawPixels
	private int transform;
	/**
	 * The pixel format, ARGB4444, that draw hands to drawPixels.
	 * transform stays 0, so there is no flip or rotation.
	 */
	private int pixelFormat = DirectGraphics.TYPE_USHORT_4444_ARGB;

	public Bitmap(byte[] imageData)
	{
		loadImage(imageData);
	}

	private final void loadImage(byte[] data)
	{
		Image image = DirectUtils.createImage(data, 0, data.length);
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		DirectGraphics  directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
		// Pixels are kept row-major, one short per pixel: a 16x8 image needs 128 entries.
		pixels = new short[width * height];

		// Get image pixels as ARGB4444
		directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
		System.gc();
	}

	// Cut a sub-image out of another bitmap
	public Bitmap(Bitmap image, int offsetX, int offsetY, int clipWidth, int clipHeight)
	{
		width = (short)clipWidth;
		height = (short)clipHeight;
		offsetX = (short)offsetX; offsetY = (short)offsetY;

		pixels = new short[clipWidth * clipHeight];

		// Clip out pixels
		for (int y = 0; y < clipHeight; y++) {
			// The clip rectangle must lie inside the source or arraycopy throws. With source width
			// 32 and offset (8, 4), row 0 starts at 4 * 32 + 8 = 136.
			System.arraycopy(image.pixels, (y + offsetY) * image.width + offsetX, pixels, y * clipWidth, clipWidth);
		}
	}

	public final Bitmap[] splitGrid(int cellWidth, int cellHeight)
	{
		// Integer division drops partial cells: width 50 with cells of 16 gives 3 columns. Tiles
		// are ordered row by row.
		int columns = width / cellWidth;
		int rows = height / cellHeight;
		Bitmap[] tiles = new Bitmap[columns * rows];
		int index = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				tiles[index++] = new Bitmap(this, x * cellWidth, y * cellHeight, cellWidth, cellHeight);
			}
		}
		return tiles;
	}

	public final Bitmap[] splitColumns(int columnCount)
	{
		// Each column is full height. A columnCount of 0 throws ArithmeticException.
		return splitGrid(width / columnCount, height);
	}

	public final void draw(Graphics g, int x, int y)
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, transform, pixelFormat);
	}

	public final void render(Graphics g, int x, int y)
	{
		draw(g, x, y);
	}
}
