import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

	/** Ascent systemovych fontu */
	private static int[] systemAscent = new int[GameCanvas.fonts.length];

	/** Konecna vyska fontu */
	private static int[] systemHeight = new int[GameCanvas.fonts.length];

	/** Bitmapove fonty */
	private static SpriteSheet bitmapFonts[][] = new SpriteSheet[3][];

	/** Znaky bitmapoveho fontu */
	private static char glyphChars[][] = new char[3][];

	private static int[] glyphWidths = new int[3];
	public static int[] frontHeight = new int[3];
	public static int[] lineHeights = new int[3];

	public static int[] totalHeights = new int[3];

	// Vypocet metrik systemovych fontu
	static
	{
		for (int i = 0; i < GameCanvas.fonts.length; i++) {
			int base = i * 4;
			int offset = GameCanvas.fontMetrics[base + 0];
			int baseline = GameCanvas.fontMetrics[base + 1];
			int span = baseline - GameCanvas.fontMetrics[base + 2];
			int decent = GameCanvas.fontMetrics[base + 3];
			// Four metric values per font. For font 0 (9, 3, 2, 0) the ascent is 9 - 0 + 3 = 12
			// and the height is 9 - 0 + (3 - 2) + 1 = 11. Font 1 (12, 3, 2, 0) gives 15 and 14.
			systemAscent[i] = offset - decent + baseline;
			systemHeight[i] = offset - decent + span + 1;
		}
		// Nepouzita tabulka znaku s diakritikou
		char[] accentedChars = { '\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9', '\u00c9',
				'\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1', '\u00c1',
				'\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea', '\u00ca',
				'\u00ee', '\u00cd', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8', '\u00c8',
				'\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9', '\u00d9' };
	}

	public static final void loadFont(int font)
	{
		// Bitmap glyphs are loaded only for mode 0 and cached. Other modes copy system font
		// metrics.
		if (GameCanvas.fontModes[font] == 0) {
			if (bitmapFonts[font] != null)// already loaded
				return;

			try {
				// Font info is at fontResources[font * 2 + 1] and the image at [font * 2], so
				// font 1 uses entries 3 and 2.
				byte[] fontData = GameEngine.loadResource(GameCanvas.fontResources[(font << 1) + 1]);
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(fontData));
				// Header bytes are glyph width, height, ascent and descent. Then come the glyph
				// count, the characters as UTF, one width byte per glyph and an (x, y) short pair
				// per glyph.
				glyphWidths[font] = is.readByte();
				frontHeight[font] = is.readByte();
				lineHeights[font] = (int) is.readByte();
				int descentFont = is.readByte();

				totalHeights[font] = lineHeights[font] + descentFont;

				// Nacti znaky
				int charCount = is.readByte();
				String chars = is.readUTF();
				glyphChars[font] = chars.toCharArray();

				byte charWidths[] = new byte[charCount]; // Sirka namapovaneho znaku
				short charOffsets[] = new short[charCount * 2];
				for (int k = 0; k < charCount; ++k) {
					charWidths[k] = is.readByte();
				}
				for (int k = 0; k < charCount * 2; ++k) {
					charOffsets[k] = is.readShort();
				}
				byte imageData[] = GameEngine.loadResource(GameCanvas.fontResources[font << 1]);
				SpriteSheet sourceImage ;
				int colorFileID = GameCanvas.fontColorResources[(font << 1) + 1];
				// A color resource of -1 means the image is used unchanged.
				if (colorFileID == -1) {
					sourceImage = new SpriteSheet(imageData);
				} else {
					// Prida barevna data
					byte[] transImageData = GameEngine.loadResource(colorFileID);
					sourceImage = new SpriteSheet(GameEngine.splice(imageData, transImageData));
				}
				SpriteSheet mapImageArr[] = new SpriteSheet[charWidths.length];
				for (int n = 0; n < mapImageArr.length; ++n) {
					int offsetIndex = n << 1;
					int width = charWidths[n];
					int offx = charOffsets[offsetIndex + 0];
					int offy = charOffsets[offsetIndex + 1];
					// Each glyph is cut at its (x, y) with its own width and the font ascent as
					// height.
					mapImageArr[n] = new SpriteSheet(sourceImage, offx, offy, width, lineHeights[font]);
				}
				// Set only after everything has loaded, so a failed load leaves null and the next
				// call retries.
				bitmapFonts[font] = mapImageArr;
				is.close();
			} catch (Exception e) {
			}
		} else {
			int systemFont = GameCanvas.fontStyles[(font << 1) + 0];
			lineHeights[font] = systemAscent[systemFont];
			totalHeights[font] = systemHeight[systemFont];
			// In system mode frontHeight holds the width of 'W'.
			frontHeight[font] = GameCanvas.fonts[systemFont].charWidth(('W'));
		}
	}

	public static final int textWidth(int fontID, char c)
	{
		// Pokud rovnou nejede systemovej font
		if (GameCanvas.fontModes[fontID] == -1)
			return Font.getDefaultFont().charWidth(c);
		// A loaded bitmap font measures its glyph; a char it lacks takes the font's glyph width.
		if (GameCanvas.fontModes[fontID] == 0 && bitmapFonts[fontID] != null) {
			int glyph = new String(glyphChars[fontID]).indexOf(c);
			return glyph < 0 ? glyphWidths[fontID] : bitmapFonts[fontID][glyph].width;
		}
		return GameCanvas.fonts[GameCanvas.fontStyles[(fontID << 1) + 0]].charWidth(c);
	}

	/**
	 * Vypocitej sirku stringu
	 * 
	 * @param text
	 *            String
	 * @return Sirka retezce
	 */
	public static final int textWidth(int fontID, String text)
	{

		// Pokud rovnou nejede systemovej font
		if (GameCanvas.fontModes[fontID] == -1)
			return Font.getDefaultFont().stringWidth(text);
		if (GameCanvas.fontModes[fontID] == 0 && bitmapFonts[fontID] != null) {
			int width = 0;
			for (int i = 0; i < text.length(); i++)
				width += textWidth(fontID, text.charAt(i));
			return width;
		}
		return GameCanvas.fonts[GameCanvas.fontStyles[(fontID << 1) + 0]].stringWidth(text);
	}

	public static final int substringWidth(int fid, String text, int start, int end)
	{
		// end is exclusive, as in String.substring.
		return textWidth(fid, text.substring(start, end));
	}

	public static final void drawText(int fontID, Graphics g, String message, int x, int y, int anchor)
	{
		int color = GameCanvas.fontStyles[(fontID << 1) + 1];
		if (color != -1) {
			g.setColor(color);
		}

		// A loaded bitmap font draws its glyphs; other fonts draw with their system font, and mode -1
		// with the default font that textWidth measures it by.
		int systemFont = GameCanvas.fontStyles[(fontID << 1) + 0];
		Font textFont = GameCanvas.fontModes[fontID] == -1 ? Font.getDefaultFont() : GameCanvas.fonts[systemFont];
		// horiontalni zarovnani
		if ((anchor & Graphics.HCENTER) > 0) {
			// Anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 0x40 BASELINE, 0x20 BOTTOM, 2
			// VCENTER. They become a TOP|LEFT (20) position: width 40 centered on x = 64 starts at
			// 44.
			x -= textWidth(fontID, message) >> 1;
		} else if ((anchor & Graphics.RIGHT) > 0) {
			x -= textWidth(fontID, message);
			x++;
		}
		// Vertikalni zarovnani
		if ((anchor & Graphics.BASELINE) > 0){
			y -= lineHeights[fontID];
		}
		// Bottom line
		else if ((anchor & Graphics.BOTTOM) > 0){
			y -= lineHeights[fontID] + 2;
		}
		// Vertikalni stred
		if ((anchor & Graphics.VCENTER) > 0){
			// VCENTER is not exclusive with BASELINE or BOTTOM; when combined, both shifts apply.
			y -= lineHeights[fontID] >> 1;
		}
		if (GameCanvas.fontModes[fontID] == 0 && bitmapFonts[fontID] != null) {
			for (int i = 0; i < message.length(); x += textWidth(fontID, message.charAt(i++))) {
				// A char the font lacks is skipped; textWidth advances past it.
				int glyph = new String(glyphChars[fontID]).indexOf(message.charAt(i));
				if (glyph >= 0)
					bitmapFonts[fontID][glyph].draw(g, x, y);
			}
			return;
		}
		g.setFont(textFont);
		// The fourth metric is subtracted; fontMetrics holds 0 there for every font, so none moves.
		g.drawString(message, x, y - GameCanvas.fontMetrics[systemFont * 4 + 3], 20);
	}

}
