/*
 * Starts the MIDlet under MicroEmulator from a chosen descriptor, drives it with Emulator's key
 * presses and waits, and then checks the GameEngine and CaptureState statics and the screen. A
 * message listener, registered once per class, copies platform requests into the shared requested
 * list, which waitForRequest polls. freshStart resets that list and the statics a device would
 * reset, and end stops a MIDlet that is still running, so each test begins from a new start. The
 * last test compares loadResource and the loaded texts with bytes read straight from the resource
 * files.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The descriptor's ms-* keys: language choice from multi.dat, demo mode and its time limit, the
 * demo link and the upsell entry; and the resource and text reads they rest on.
 */
public class PropertiesTest {

    /**
     * These paths are relative, so they resolve against the working directory, which must be the
     * project root.
     */
    private static final String RES = "src/main/resources/";
    private static final String DEMO_URL = "http://example.com/demo", UPSELL_URL = "http://example.com/full";

    /** URLs the MIDlet handed to platformRequest; MicroEmulator's headless device only reports them. */
    private static final List<String> requested = Collections.synchronizedList(new Vector<String>());

    @BeforeClass
    public static void listenForPlatformRequests() {
        // Registered once, the listener serves every test in the class; freshStart empties the
        // list between tests.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable cause) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                // Only reports with this prefix are URL requests, and cutting the prefix off
                // leaves the URL itself; null text is skipped.
                if (text != null && text.startsWith(prefix)) requested.add(text.substring(prefix.length()));
            }
        });
    }

    /** A device starts each MIDlet in a fresh VM: clears the statics the program sets but never clears. */
    @Before
    public void freshStart() throws Exception {
        GameCanvas.busy = false;
        GameEngine.upsellMenu = null;
        requested.clear();
    }

    @After
    public void end() {
        // Tests that end at waitForExit have already stopped the MIDlet, so stop is called only
        // while it still runs.
        if (GameEngine.running) Emulator.stop();
    }

    // ---- the jobs ----

    @Test
    public void languageIsChosenFromMultiDat() {
        // lang.jad opens on the language menu before anything else, so the wait accepts any menu.
        Emulator.start("src/test/resources/lang.jad");
        Emulator.waitForMenu(null);
        assertSame(GameEngine.langMenu, GameEngine.currentMenu);
        assertArrayEquals(new String[] { "English", "Français" }, GameEngine.currentMenu.values);
        Emulator.select("Français");
        Emulator.waitForMenu("Activer le son ?");
        // texts must hold exactly the count that leads fr.dat, so the whole French file was read.
        assertEquals(fileCount(RES + "fr.dat"), GameEngine.texts.length);
        assertEquals(0x4060E0, centre(GameEngine.brandSprite)); // row 1's title, resource 65692
        toMainMenuFromSound();
        assertEquals("Menu principal", Emulator.title());
        // From the main menu, text 5 opens a menu of that title whose selected entry leads to a
        // table titled text 92; the table's entries must carry the French default name.
        Emulator.select(GameEngine.texts[5]);
        Emulator.waitForMenu(GameEngine.texts[5]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[92]);
        String table = Arrays.toString(GameEngine.currentMenu.values);
        assertTrue(table, table.contains("JOUEUR") && !table.contains("PLAYER"));
    }

    @Test
    public void demoEndsWhenItsTimeIsUp() {
        Emulator.toMainMenu("src/test/resources/demo.jad");
        // In demo mode the main menu holds only the demo entry and texts 6, 4, 7 and 8, without
        // the quick game, text 12.
        assertArrayEquals(texts(275, 6, 4, 7, 8), GameEngine.mainMenu.values);
        Emulator.select(GameEngine.texts[275]);
        // State 90 is the demo screen: its left soft key goes on to the categories, and its right
        // soft key leaves the MIDlet, as the end of this test shows.
        Emulator.waitFor(inState(90));
        assertEquals(0xE04040, Emulator.screen()[22 * 176 + 88] & 0xFFFFFF); // the demo screen shows the title
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[20]);
        assertArrayEquals(texts(117, 118, 119), GameEngine.currentMenu.values);
        Emulator.select(GameEngine.texts[118]);
        // brandDelay turns positive once the demo round runs and counts its remaining
        // milliseconds, so it is above 55000 soon after the start of the 60 seconds.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 120 && GameEngine.brandDelay > 0; } });
        // The demo round's answer is fixed to text 281.
        assertEquals(GameEngine.texts[281], new String(CaptureState.answerChars));
        assertTrue(GameEngine.brandDelay > 55000);
        assertTrue(CaptureState.secondsLeft > 55 && CaptureState.secondsLeft <= 60); // timed mode gives 90 or 120 outside the demo
        GameEngine.brandDelay = 600; // the last 0.6 of the demo's 60 seconds
        // After five frames the round state 120 still holds; the menu titled text 284 follows, and
        // only its first 8 chars are compared with text 285.
        Emulator.frames(5);
        assertEquals(120, GameEngine.state);
        Emulator.waitForMenu(GameEngine.texts[284]);
        assertEquals(GameEngine.texts[285].substring(0, 8), GameEngine.currentMenu.values[0].substring(0, 8));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[2]);
        // the opening demo screen's right key leaves the MIDlet
        Emulator.select(GameEngine.texts[275]);
        Emulator.waitFor(inState(90));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForExit();
        // Leaving from the opening demo screen under demo.jad must request no URL.
        assertTrue(requested.isEmpty());
    }

    @Test
    public void demoLinkOpensTheDemoUrl() {
        Emulator.toMainMenu("src/test/resources/demolink.jad");
        // With a demo link, the main menu starts with the link entry, text 284, ahead of the demo
        // entry.
        assertEquals(GameEngine.texts[284], GameEngine.mainMenu.values[0]);
        Emulator.select(GameEngine.texts[275]);
        Emulator.waitFor(inState(90));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[20]);
        // FIRE picks the first category, which starts the round at once.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 120 && GameEngine.brandDelay > 0; } });
        GameEngine.brandDelay = 600;
        // Unlike the opening demo screen, this closing one returns to the main menu on the right
        // soft key instead of leaving.
        Emulator.waitFor(inState(90)); // the closing demo screen
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[2]);
        Emulator.select(GameEngine.texts[284]);
        // The link entry exits the MIDlet and hands DEMO_URL to the platform.
        Emulator.waitForExit();
        waitForRequest(DEMO_URL);
    }

    @Test
    public void upsellOpensItsUrlAndExits() {
        Emulator.toMainMenu("src/test/resources/upsell.jad");
        // An upsell entry with a URL sits first, ahead of the quick game, text 12.
        assertEquals(GameEngine.texts[276], GameEngine.mainMenu.values[0]);
        assertEquals(GameEngine.texts[12], GameEngine.mainMenu.values[1]);
        Emulator.select(GameEngine.texts[276]);
        Emulator.waitForExit();
        waitForRequest(UPSELL_URL);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void storedDefaultNamesFollowTheChosenLanguage() {
        Emulator.start("src/test/resources/lang.jad");
        Emulator.waitForMenu(null);
        Emulator.select("Français");
        toMainMenuFromSound();
        // Text 8 opens the menu titled text 86; its entry text 88 exits the MIDlet.
        Emulator.select(GameEngine.texts[8]);
        Emulator.waitForMenu(GameEngine.texts[86]);
        Emulator.select(GameEngine.texts[88]); // leaving stores the table with French names
        Emulator.waitForExit();
        // A second start in the same JVM needs the statics cleared by hand, as a device would
        // start fresh; what the first run stored is kept.
        freshStartUnchecked();
        Emulator.start("src/test/resources/lang.jad");
        Emulator.waitForMenu(null);
        Emulator.select("English");
        toMainMenuFromSound();
        Emulator.select(GameEngine.texts[5]);
        Emulator.waitForMenu(GameEngine.texts[5]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[92]);
        String table = Arrays.toString(GameEngine.currentMenu.values);
        // Read back under English, the table must show PLAYER and no JOUEUR.
        assertTrue(table, table.contains("PLAYER") && !table.contains("JOUEUR"));
    }

    @Test
    public void upsellMessageAndUpsellWithoutUrl() {
        // ms-upSell 1 with a URL: the entry shows the upsell message, which leads back
        Emulator.toMainMenu("src/test/resources/upsellmessage.jad");
        Emulator.select(GameEngine.texts[276]);
        Emulator.waitForMenu(GameEngine.texts[276]);
        // The message must begin with text 278's first 12 chars; the message menu's right soft key
        // leads back to the main menu.
        assertEquals(GameEngine.texts[278].substring(0, 12), GameEngine.currentMenu.values[0].substring(0, 12));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[2]);
        // Stopped by hand so that the second descriptor starts in a stopped emulator within the
        // same test.
        Emulator.stop();
        // ms-upSell 2 without a URL: no entry
        freshStartUnchecked();
        Emulator.toMainMenu("src/test/resources/upsellnourl.jad");
        // Without a URL the main menu has no upsell entry and starts with the quick game, text 12.
        assertArrayEquals(texts(12, 3, 5, 6, 4, 7, 8), GameEngine.mainMenu.values);
        assertTrue(requested.isEmpty());
    }

    @Test
    public void packAndTextReads() throws IOException {
        Emulator.start(RES + "Main.jad");
        Emulator.waitForMenu(null);
        byte[] pak = file(RES + "1.pak");
        // entries of /1.pak by their offsets: forward with a gap, backward, then the last one
        int[] order = { 10, 40, 5, 40, 164 };
        for (int i = 0; i < order.length; i++) {
            // 0x10000 | n asks for entry n of /1.pak (for entry 10 that is 65546), and the result
            // must match the bytes that entry() cuts from the file.
            assertArrayEquals("entry " + order[i], entry(pak, order[i]), GameEngine.loadResource(0x10000 | order[i]));
        }
        byte[] res = file(RES + "6.res");
        // A bare id reads a single resource file: id 6 gives 6.res without its first 4 bytes.
        assertArrayEquals(Arrays.copyOfRange(res, 4, res.length), GameEngine.loadResource(6));
        // A negative id, entry 165 past the last one (164), id 99 and pack 7 must all give null.
        assertNull(GameEngine.loadResource(-1));
        assertNull(GameEngine.loadResource(0x10000 | 165));
        assertNull(GameEngine.loadResource(99));
        assertNull(GameEngine.loadResource(0x70000 | 1));
        // A read after the failed ones still returns the right entry, so a failure does not spoil
        // later reads.
        assertArrayEquals(entry(pak, 7), GameEngine.loadResource(0x10000 | 7));
        // the language file: a count, then that many strings
        DataInputStream lang = new DataInputStream(new FileInputStream(RES + "lang.dat"));
        // DataInputStream reads the count as a big-endian int and each string as modified UTF-8
        // after a 2-byte length.
        String[] expected = new String[lang.readInt()];
        for (int i = 0; i < expected.length; i++) expected[i] = lang.readUTF();
        lang.close();
        assertArrayEquals(expected, GameEngine.texts);
    }

    // ---- helpers ----

    private static void freshStartUnchecked() {
        // freshStart is an instance method, so a throwaway instance runs it; its checked Exception
        // is rethrown as an AssertionError so that callers need no throws clause.
        try { new PropertiesTest().freshStart(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void toMainMenuFromSound() {
        // After a start or a language choice, the sound question (text 87) comes up and text 89
        // answers it; state 20 then waits for FIRE before the main menu, titled text 2.
        Emulator.waitForMenu(GameEngine.texts[87]);
        Emulator.select(GameEngine.texts[89]);
        Emulator.waitFor(inState(20));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(GameEngine.texts[2]);
    }

    private static Emulator.Check inState(final int state) {
        return new Emulator.Check() { public boolean done() { return GameEngine.state == state; } };
    }

    private static void waitForRequest(final String url) {
        // Waits for the URL, then requires it to be the only request, so a second or a different
        // URL fails the test.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return requested.contains(url); } });
        assertEquals(Collections.singletonList(url), requested);
    }

    private static String[] texts(int... ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) values[i] = GameEngine.texts[ids[i]];
        return values;
    }

    private static int centre(SpriteSheet sprite) {
        // Draws the sprite at the origin of a new image of its own size and reads the middle
        // pixel, which is (20, 10) for a 40x20 sprite; the alpha byte is masked off.
        Image image = Image.createImage(sprite.width, sprite.height);
        Graphics graphics = image.getGraphics();
        sprite.draw(graphics, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, sprite.width / 2, sprite.height / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static int fileCount(String path) {
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(path));
            // The count is the file's first 4 bytes, read big-endian.
            int count = in.readInt();
            in.close();
            return count;
        } catch (IOException e) { throw new AssertionError(e); }
    }

    private static byte[] file(String path) throws IOException {
        return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
    }

    /** An entry of a pack file: a short count, then 12 bytes (id, offset, size) per entry. */
    private static byte[] entry(byte[] pak, int index) {
        // The 2-byte count comes first, and within each 12-byte record the 4-byte id is skipped:
        // entry 10 has its offset at bytes 126 to 129 and its size at 130 to 133.
        int at = 2 + index * 12 + 4;
        int offset = int32(pak, at), size = int32(pak, at + 4);
        // The offset is taken from the start of the pack, so the data runs from offset to offset +
        // size.
        return Arrays.copyOfRange(pak, offset, offset + size);
    }

    private static int int32(byte[] b, int at) {
        // Big-endian: the bytes 0, 0, 1, 2 give 258. Masking with 255 stops sign extension of
        // bytes above 127.
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }
}
