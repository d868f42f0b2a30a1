/*
 * Draws and measures text through TextRenderer, and compares the pixels and widths with those
 * worked out from the font data or from the system Font. fontInfo reads a font's width table from
 * its resource, and draw renders text onto a black 80x40 image. game reaches the private gameView
 * by reflection so that a quick round can be followed to its tally. Tests that change the shared
 * bitmapFonts or GameCanvas.fontModes restore them in a finally block, because one MIDlet serves
 * the whole class.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bitmap fonts 0 and 1 (GameCanvas.fontModes 0) are drawn and measured with their own
 * glyphs, which carry their colour; font 2 (system mode) keeps the system font. Round.jad makes
 * BANANA the answer of every quick game.
 */
public class TextTest {

    /** Font 1's ink colour in its glyph strip (pak entry 159). */
    static final int FONT1_INK = 0x5A3A1A;
    /** A char neither font has. */
    static final char UNKNOWN = '\u4e00';

    @BeforeClass
    public static void start() {
        Emulator.toMainMenu("src/test/resources/Round.jad");
    }

    static CaptureState game() {
        try {
            // gameView is private, so it is read by reflection from GameEngine.instance.
            Field field = GameEngine.class.getDeclaredField("gameView");
            field.setAccessible(true);
            return (CaptureState) field.get(GameEngine.instance);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Font info of a font (pak entries 162 and 160): the glyph width byte, then each char's width. */
    static int[] fontInfo(int font) throws Exception {
        // fontResources holds two ids per font, and the one at 2·font + 1 is the width table:
        // index 1 for font 0, 3 for font 1.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(GameCanvas.fontResources[(font << 1) + 1])));
        int glyphWidth = in.readByte();
        // The 4 bytes between the glyph width and the char list are not needed here.
        in.skipBytes(4);
        String chars = in.readUTF();
        // Slot 0 holds the glyph width and slot 1 + c the width of char c, so any char value fits;
        // chars not in the list stay 0.
        int[] info = new int[1 + 65536];
        info[0] = glyphWidth;
        for (int i = 0; i < chars.length(); i++) info[1 + chars.charAt(i)] = in.readByte();
        return info;
    }

    /** The pixels of text drawn by TextRenderer on a black 80x40 image. */
    static int[] draw(int font, String text, int x, int y, int anchor) {
        Image image = Image.createImage(80, 40);
        Graphics g = image.getGraphics();
        // The black fill leaves 0xff000000 in every unlit pixel, the value the tests compare
        // against.
        g.setColor(0);
        g.fillRect(0, 0, 80, 40);
        TextRenderer.drawText(font, g, text, x, y, anchor);
        int[] rgb = new int[80 * 40];
        image.getRGB(rgb, 0, 80, 0, 0, 80, 40);
        return rgb;
    }

    @Test
    public void tallyShowsItsFont1HeadingOnThePanel() {
        Emulator.select(GameEngine.texts[12]);
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 120 && game() != null && game().screenState == 0; } });
        final CaptureState game = game();
        for (char letter : "BAN".toCharArray()) {
            // B and A come from key 0's group and N from key 4's, each reached in at most 5
            // presses.
            for (int i = 0; i < 5 && game.currentLetter != letter; i++) Emulator.press(GameEngine.numberKeys[letter == 'N' ? 4 : 0]);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.LEFT_SOFT);
        // The wait also needs panelHeight 100, so the panel has its full height before the screen
        // is read.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return game.screenState == 7 && game.tallyStep >= 6 && game.panelHeight == 100; } });
        // texts[34] is drawn centred at y 80 after GameEngine.drawPanel has set the panel colour.
        int width = TextRenderer.textWidth(1, GameEngine.texts[34]);
        int[] screen = Emulator.screen();
        int ink = 0;
        // Every font-1 ink pixel in the heading's rows must fall within the span of the text
        // centred on x 88, and there must be more than 8 ink pixels per char.
        for (int y = 80; y < 80 + TextRenderer.lineHeights[1]; y++) {
            for (int x = 0; x < 176; x++) {
                if ((screen[y * 176 + x] & 0xffffff) == FONT1_INK) {
                    assertTrue(x >= 88 - (width >> 1) && x < 88 + (width >> 1) + 1);
                    ink++;
                }
            }
        }
        assertTrue("ink pixels " + ink, ink > 8 * GameEngine.texts[34].length());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[2]);
    }

    @Test
    public void bitmapWidthsAreGlyphWidthsAndAnUnknownCharTakesTheFontsGlyphWidth() throws Exception {
        for (int font = 0; font < 2; font++) {
            int[] info = fontInfo(font);
            // The '.' is narrower than the 'W', so the widths are set per char.
            assertTrue(info[1 + '.'] < info[1 + 'W']);
            assertEquals(info[1 + 'W'], TextRenderer.textWidth(font, 'W'));
            // A char the font lacks takes the glyph width from the first byte of the table.
            assertEquals(info[0], TextRenderer.textWidth(font, UNKNOWN));
            assertEquals(info[1 + 'W'] + info[1 + 'i'] + info[0] + info[1 + ' '], TextRenderer.textWidth(font, "Wi" + UNKNOWN + " "));
            // Chars from index 1 up to 3 of aWib, that is Wi.
            assertEquals(info[1 + 'W'] + info[1 + 'i'], TextRenderer.substringWidth(font, "aWib", 1, 3));
        }
    }

    @Test
    public void bitmapTextDrawsItsGlyphsInTheirColourAndSkipsUnknownChars() {
        int[] ab = draw(1, "A" + UNKNOWN + "B", 2, 2, 20);
        int[] apart = draw(1, "A", 2, 2, 20);
        // B is drawn alone at the place it takes in A, unknown char, B: just past the unknown
        // char's width.
        int[] b = draw(1, "B", 2 + TextRenderer.textWidth(1, "A" + UNKNOWN), 2, 20);
        boolean inked = false;
        for (int i = 0; i < ab.length; i++) {
            // Every pixel is A's, B's (set beside the gap) or the black background.
            assertEquals(apart[i] != 0xff000000 ? apart[i] : b[i], ab[i]);
            inked |= (ab[i] & 0xffffff) == FONT1_INK;
        }
        assertTrue(inked);
        int[] none = draw(1, "" + UNKNOWN, 2, 2, 20);
        // The unknown char alone leaves the whole image black.
        for (int i = 0; i < none.length; i++) assertEquals(0xff000000, none[i]);
    }

    @Test
    public void anchorsPlaceBitmapTextByItsGlyphWidthsAndAscent() {
        String text = "Wit";
        int w = TextRenderer.textWidth(0, text), h = TextRenderer.lineHeights[0];
        // The anchors are the MIDP Graphics ones: 20 is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT,
        // 0x40 BASELINE, 0x20 BOTTOM and 3 HCENTER|VCENTER. Centred at 40, a 20-wide text starts
        // at 30; right-anchored at 70, it starts at 51, one pixel right of 70 - 20.
        assertArrayEquals(draw(0, text, 40 - (w >> 1), 5, 20), draw(0, text, 40, 5, 17));
        assertArrayEquals(draw(0, text, 70 - w + 1, 5, 20), draw(0, text, 70, 5, 24));
        // BASELINE puts the top one line height above y, and BOTTOM puts it two pixels higher
        // still.
        assertArrayEquals(draw(0, text, 2, 30 - h, 20), draw(0, text, 2, 30, 0x40 | 4));
        assertArrayEquals(draw(0, text, 2, 30 - h - 2, 20), draw(0, text, 2, 30, 0x20 | 4));
        assertArrayEquals(draw(0, text, 40 - (w >> 1), 20 - (h >> 1), 20), draw(0, text, 40, 20, 3));
    }

    @Test
    public void systemModeFontsAndAnUnloadedBitmapFontMeasureWithTheSystemFont() throws Exception {
        String text = "Wit. wit";
        // fontStyles holds two values per font, and the one at 2·font indexes GameCanvas.fonts, so
        // font 2 measures with fonts[fontStyles[4]].
        assertEquals(GameCanvas.fonts[GameCanvas.fontStyles[4]].stringWidth(text), TextRenderer.textWidth(2, text));
        Field field = TextRenderer.class.getDeclaredField("bitmapFonts");
        field.setAccessible(true);
        Object[] fonts = (Object[]) field.get(null);
        Object loaded = fonts[1];
        // With font 1's bitmap nulled, font 1 measures with its system font; the bitmap is put
        // back in finally so that later tests still have it.
        fonts[1] = null;
        try {
            assertEquals(GameCanvas.fonts[GameCanvas.fontStyles[2]].stringWidth(text), TextRenderer.textWidth(1, text));
            assertEquals(GameCanvas.fonts[GameCanvas.fontStyles[2]].charWidth('W'), TextRenderer.textWidth(1, 'W'));
        } finally {
            fonts[1] = loaded;
        }
        // With the bitmap back, font 1's width again differs from the system font's.
        assertFalse(GameCanvas.fonts[GameCanvas.fontStyles[2]].stringWidth(text) == TextRenderer.textWidth(1, text));
    }

    @Test
    public void aFontInModeMinusOneDrawsWithTheDefaultFontItIsMeasuredBy() {
        Image image = Image.createImage(80, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 80, 40);
        // The expected image draws Wit in the default font and in fontStyles[1], font 0's colour,
        // centred by the default font's width.
        g.setColor(GameCanvas.fontStyles[1]);
        g.setFont(Font.getDefaultFont());
        g.drawString("Wit", 40 - (Font.getDefaultFont().stringWidth("Wit") >> 1), 5, 20);
        int[] expected = new int[80 * 40];
        image.getRGB(expected, 0, 80, 0, 0, 80, 40);
        GameCanvas.fontModes[0] = -1;
        try {
            assertArrayEquals(expected, draw(0, "Wit", 40, 5, 17));
        } finally {
            GameCanvas.fontModes[0] = 0;
        }
        // Drawing an empty string gives a different image, so the expected image really holds ink.
        assertFalse(Arrays.equals(draw(0, "", 40, 5, 17), expected));
    }

    @Test
    public void colourDataReplacesTheImagesPaletteChunk() {
        // A chunk starts at index 5: the length 0, 0, 0, 3, the type PLTE, 3 data bytes and a
        // 4-byte CRC. splice puts 7, 7, 7 in place of all 15 bytes and keeps the bytes before and
        // after.
        byte[] image = { 1, 2, 3, 4, 5, 0, 0, 0, 3, 'P', 'L', 'T', 'E', 6, 6, 6, 8, 8, 8, 8, 9, 9 };
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 7, 7, 7, 9, 9 }, GameEngine.splice(image, new byte[] { 7, 7, 7 }));
    }
}
