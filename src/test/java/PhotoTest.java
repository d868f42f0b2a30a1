/*
 * Drives the emulated game through its photo feature with JUnit. It checks that a camera shot or
 * an image file from the emulated file system ends up cropped onto the player figure's head and as
 * a round's background, and that failed shots and unreadable files lead to the right screens. It
 * also checks the listing, crop and mask rules directly. The game is started once for the whole
 * class, and before each test the file-system folder is rebuilt empty and the engine's image list
 * is cleared. Tests move by selecting menu texts and then polling with Emulator.waitFor until
 * engine fields reach the expected values, so no input is sent to a screen that is not yet shown.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "big head" photo mode: a camera photo or a stored image (JSR-75) cropped and worn on the
 * figure's head, the second (background) image, and the failure paths.
 */
public class PhotoTest {

    /**
     * Fixed when the class loads, so changing user.home later does not move it: store still writes
     * under the original home even while a test points user.home elsewhere.
     */
    static final File FS = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    /**
     * Runs once, so every test shares one running game; each test therefore reaches its screen
     * with toPhotoMenu or its own steps instead of assuming where the last test left off.
     */
    @BeforeClass
    public static void startGame() {
        Emulator.toMainMenu("src/main/resources/Main.jad");
    }

    /**
     * Clearing GameEngine.imageFiles keeps an image list from an earlier test from being carried
     * into this one, since the folder's contents change between tests.
     */
    @Before
    public void emptyFileSystem() {
        delete(FS);
        FS.mkdirs();
        GameEngine.imageFiles = null;
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty folder; listFiles returns null
     * for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File f) {
        File[] inside = f.listFiles();
        if (inside != null) for (File g : inside) delete(g);
        f.delete();
    }

    /**
     * TYPE_INT_RGB has no alpha, so every pixel is opaque; for example png(40, 30, 0xcc3366)
     * encodes 1200 pixels of that one colour.
     */
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The path is relative to FS and its parent folders are made first, so "photos/head.png"
     * creates FS/photos before writing.
     */
    static void store(String path, byte[] data) throws Exception {
        File file = new File(FS, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** Main menu, new game, first mode, "use photo": the big head photo menu. */
    static void toPhotoMenu() {
        // Jumps straight to the main menu with cleared keys so the walk starts the same way
        // whatever screen the last test ended on; each select is followed by a wait for the next
        // menu's title so the next selection is not sent too early.
        GameEngine.clearKeys();
        GameEngine.showMenu(GameEngine.mainMenu);
        Emulator.waitForMenu(GameEngine.texts[2]);
        Emulator.select(GameEngine.texts[3]);
        Emulator.waitForMenu(GameEngine.texts[11]);
        Emulator.select(GameEngine.texts[13]);
        Emulator.waitForMenu(GameEngine.texts[17]);
        Emulator.select(GameEngine.texts[43]);
        Emulator.waitForMenu(GameEngine.texts[45]);
    }

    /**
     * The parameter is final because the anonymous Check reads it.
     */
    static void waitForState(final int state) {
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == state; } });
    }

    static void waitForCropScreen() {
        Emulator.waitFor(new Emulator.Check() {
            // The null check on Emulator.game() keeps the poll from throwing before the game
            // object exists; the crop screen is recognised as state 120 with screenState 3.
            public boolean done() { return GameEngine.state == 120 && Emulator.game() != null && Emulator.game().screenState == 3; }
        });
    }

    /** From the photo menu: take a photo with the (stand-in) camera and reach the crop screen. */
    static void takePhoto() {
        Emulator.select(GameEngine.texts[47]);
        // LEFT_SOFT is only pressed once a CameraController instance exists in state 110,
        // otherwise the press would reach the screen before the camera does.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 110 && CameraController.instance != null; } });
        Emulator.press(Emulator.LEFT_SOFT);
        waitForCropScreen();
    }

    /** After the photos: pick the first category and wait for the round to be playable. */
    static CaptureState playRound() {
        Emulator.waitForMenu(GameEngine.texts[20]);
        // FIRE takes the entry already selected on the texts[20] menu.
        Emulator.press(Emulator.FIRE);
        waitForState(120);
        final CaptureState round = Emulator.game();
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return round.screenState == 0; } });
        // Three extra frames after screenState reaches 0 let the round be drawn before a test
        // reads Emulator.screen().
        Emulator.frames(3);
        return round;
    }

    static void hold(int key, int frames) {
        // Calls keyPressed and keyReleased on the engine directly so the key stays down for the
        // given number of frames, unlike a single press; the two frames after release let the
        // release take effect before the caller reads the crop values.
        GameEngine engine = (GameEngine) GameEngine.instance;
        engine.keyPressed(key);
        Emulator.frames(frames);
        engine.keyReleased(key);
        Emulator.frames(2);
    }

    /**
     * The screen is a row-major array 176 pixels wide, and the alpha byte is masked off so colours
     * compare with plain RGB constants; for example (170, 150) is index 150 * 176 + 170 = 26570.
     */
    static int at(int[] screen, int x, int y) { return screen[y * 176 + x] & 0xffffff; }

    @Test
    public void cameraPhotoIsWornOnTheFigureHead() {
        toPhotoMenu();
        takePhoto();
        // The snapshot is kept at the full 176x208 screen size before cropping.
        assertEquals(176, CaptureState.bigheadPhoto.width);
        assertEquals(208, CaptureState.bigheadPhoto.height);
        // LEFT_SOFT on the crop screen leads to the texts[44] question; texts[89] is the answer
        // that skips the second image, while storedImagesBecomeTheHeadAndTheBackground picks
        // texts[88].
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[44]);
        Emulator.select(GameEngine.texts[89]);
        CaptureState round = playRound();
        assertEquals(19, CaptureState.specialLevel);
        assertEquals(1, round.levelIndex);
        // The figure's target image must be the very same object as bigheadSprite, not a copy.
        assertSame(round.bigheadSprite, round.playerActor.targetImage);

        // The head is drawn at anchor 27 of the Bighead part: the pixels inside the mask's ellipse
        // are the photo's (the top half; the word panel covers the rest), the corners are
        // transparent. (MicroEmulator's drawRGB copies even transparent pixels, so the screen's
        // corners are not tested.)
        Actor figure = round.playerActor;
        int[] head = figure.anchorPoint(27, round.headPart);
        int[] photo = round.bigheadSprite.rgbPixels;
        int[] screen = Emulator.screen();
        int shown = 0;
        // Only mask pixels with full alpha are compared, and only over the top half of the rows;
        // shown must exceed a quarter of the figure's area, so for a 40x40 figure more than 400 of
        // the 800 top-half pixels would have to match.
        for (int y = 0; y < figure.height / 2; y++)
            for (int x = 0; x < figure.width; x++)
                if (photo[y * figure.width + x] >>> 24 == 0xff) {
                    assertEquals("head pixel " + x + "," + y, photo[y * figure.width + x] & 0xffffff, at(screen, head[0] + x, head[1] + y));
                    shown++;
                }
        assertTrue(shown > figure.width * figure.height / 4);
        // The first and last pixels of the top row lie outside the ellipse, so their alpha must be
        // 0.
        assertEquals(0, photo[0] >>> 24);
        assertEquals(0, photo[figure.width - 1] >>> 24);
    }

    @Test
    public void storedImagesBecomeTheHeadAndTheBackground() throws Exception {
        // Two images with different sizes and colours let each later pixel check tell which image
        // is drawn where.
        store("photos/head.png", png(40, 30, 0xcc3366));
        store("photos/back.png", png(50, 50, 0x33aa55));
        toPhotoMenu();
        // With stored images present, the photo menu offers both texts[47] and texts[48].
        assertEquals(Arrays.asList(GameEngine.texts[47], GameEngine.texts[48]), Arrays.asList(GameEngine.currentMenu.values));
        Emulator.select(GameEngine.texts[48]);
        Emulator.waitForMenu(GameEngine.texts[48]);
        // Compared as sets because the listing order is not fixed; only file names are shown,
        // without their folder.
        assertEquals(new HashSet<String>(Arrays.asList("head.png", "back.png")), new HashSet<String>(Arrays.asList(GameEngine.currentMenu.values)));
        Emulator.select("head.png");
        waitForCropScreen();
        assertEquals(0xcc3366, at(Emulator.screen(), 170, 150));

        // The second image: yes to clearMenu, then a stored image for the background.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[44]);
        Emulator.select(GameEngine.texts[88]);
        Emulator.waitForMenu(GameEngine.texts[46]);
        // Answering texts[88] sets secondCapture, and the following menu again offers the
        // stored-image choice.
        assertTrue(GameEngine.secondCapture);
        Emulator.select(GameEngine.texts[48]);
        Emulator.waitForMenu(GameEngine.texts[48]);
        Emulator.select("back.png");
        CaptureState round = playRound();
        int[] screen = Emulator.screen();
        // A point away from the figure shows the background image's colour, and a point four rows
        // below the head anchor at the figure's middle column shows the head image's colour.
        assertEquals(0x33aa55, at(screen, 60, 120));
        int[] head = round.playerActor.anchorPoint(27, round.headPart);
        assertEquals(0xcc3366, at(screen, head[0] + round.playerActor.width / 2, head[1] + 4));
    }

    @Test
    public void failedSnapshotGoesBackToThePreview() throws Exception {
        toPhotoMenu();
        Emulator.select(GameEngine.texts[47]);
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.state == 110 && CameraController.instance != null; } });
        // A camera whose snapshot cannot be taken.
        final CameraController broken = CameraController.instance;
        // Reflection clears the private videoControl of the live controller, so its snapshot
        // fails; the wait then requires a different CameraController instance in state 110, which
        // shows the preview was started again with a new controller.
        java.lang.reflect.Field video = CameraController.class.getDeclaredField("videoControl");
        video.setAccessible(true);
        video.set(broken, null);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() { return GameEngine.state == 110 && CameraController.instance != null && CameraController.instance != broken; }
        });
        assertNull(CaptureState.bigheadPhoto);
        assertNull(CaptureState.snapshot);
        // The second LEFT_SOFT goes to the new, working controller and reaches the crop screen.
        Emulator.press(Emulator.LEFT_SOFT);
        waitForCropScreen();
        assertNotNull(CaptureState.bigheadPhoto);
    }

    @Test
    public void missingBadOrUnreadableImagesShowTheirMessages() throws Exception {
        toPhotoMenu();
        // With an empty file system the choice leads to noImagesMenu, and imageFiles stays null.
        Emulator.select(GameEngine.texts[48]);
        Emulator.waitForMenu(GameEngine.texts[273]);
        assertSame(GameEngine.noImagesMenu, GameEngine.currentMenu);
        assertNull(GameEngine.imageFiles);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(GameEngine.texts[45]);

        // Four arbitrary bytes are not a decodable image, so selecting the file gives the error
        // screen.
        store("card/broken.png", new byte[] { 1, 2, 3, 4 });
        Emulator.select(GameEngine.texts[48]);
        Emulator.waitForMenu(GameEngine.texts[48]);
        Emulator.select("broken.png");
        // Waiting for a menu of size 2 first matters because the file list has the same texts[48]
        // title, so the title alone would pass before the error is shown.
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.currentMenu.size == 2; } });
        Emulator.waitForMenu(GameEngine.texts[48]);
        // The first entry of the error menu is a prefix of texts[272].
        assertTrue(GameEngine.texts[272].startsWith(GameEngine.currentMenu.values[0]));
        assertNull(CaptureState.bigheadPhoto);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.currentMenu == GameEngine.imageMenu; } });

        // The file system cannot be reached at all (its folder cannot be made).
        GameEngine.showMenu(GameEngine.loadingMenu);
        GameEngine.imageFiles = null;
        File blocked = new File(FS, "blocked");
        store("blocked", new byte[0]);
        String home = System.getProperty("user.home");
        System.setProperty("user.home", blocked.getPath());
        try {
            Emulator.waitForMenu(GameEngine.texts[45]);
            Emulator.select(GameEngine.texts[48]);
            Emulator.waitFor(new Emulator.Check() { public boolean done() { return GameEngine.currentMenu.size == 2; } });
        } finally {
            // Restored in finally so a timed-out wait does not leave user.home pointing at the
            // file for later tests.
            System.setProperty("user.home", home);
        }
        // The same error screen as for a broken file is shown, and no image list is kept.
        assertEquals(GameEngine.texts[48], Emulator.title());
        assertTrue(GameEngine.texts[272].startsWith(GameEngine.currentMenu.values[0]));
        assertNull(GameEngine.imageFiles);
    }

    @Test
    public void listImagesPairsUrlsWithNamesOfImagesOnly() throws Exception {
        store("pics/a.png", png(4, 4, 0));
        store("pics/B.JPG", new byte[1]);
        store("pics/c.jpeg", new byte[1]);
        store("pics/notes.txt", new byte[1]);
        store("pics/sub/d.png", new byte[1]);
        store("card/e.gif", new byte[1]);
        // The result is a flat array of URL and name pairs, so four images give eight entries.
        // B.JPG shows that extensions match in any case, .jpeg is accepted, notes.txt is skipped
        // and sub/d.png is found with its full URL but a bare name. card/e.gif is left out while
        // card/broken.png is listed in another test, so the folder is not what excludes it.
        String[] pairs = GameCanvas.listImages();
        assertEquals(8, pairs.length);
        HashSet<String> found = new HashSet<String>();
        for (int i = 0; i < pairs.length; i += 2) found.add(pairs[i] + " " + pairs[i + 1]);
        assertEquals(new HashSet<String>(Arrays.asList("file:///pics/a.png a.png", "file:///pics/B.JPG B.JPG",
                "file:///pics/c.jpeg c.jpeg", "file:///pics/sub/d.png d.png")), found);
        delete(FS);
        FS.mkdirs();
        // An empty file system gives an empty array, not null.
        assertEquals(0, GameCanvas.listImages().length);
    }

    @Test
    public void cropCircleMovesAndResizesOnlyInsideTheScreen() {
        toPhotoMenu();
        takePhoto();
        // Starts in resize mode. Shrinking stops at minCropRadius and keeps the centre.
        CaptureState.cropRadius = CaptureState.minCropRadius + 2;
        CaptureState.cropX = 60;
        CaptureState.cropY = 80;
        hold(Emulator.DOWN, 6);
        assertEquals(CaptureState.minCropRadius, CaptureState.cropRadius);
        assertEquals(62, CaptureState.cropX);
        assertEquals(82, CaptureState.cropY);
        // Growing needs room on every side: at the left edge it does nothing, and it stops when
        // the square reaches an edge.
        CaptureState.cropX = 0;
        hold(Emulator.UP, 4);
        assertEquals(CaptureState.minCropRadius, CaptureState.cropRadius);
        CaptureState.cropX = 80;
        CaptureState.cropY = 3;
        hold(Emulator.UP, 8);
        // From cropY 3 the radius grows one pixel per frame while the corner moves up and left, so
        // after three steps cropY is 0, cropX is 80 - 3 = 77 and the radius is minCropRadius + 3;
        // the other five frames change nothing.
        assertEquals(CaptureState.minCropRadius + 3, CaptureState.cropRadius);
        assertEquals(0, CaptureState.cropY);
        assertEquals(77, CaptureState.cropX);

        // FIRE switches to moving; the square stops at every edge of 176x208.
        Emulator.press(Emulator.FIRE);
        int side = CaptureState.cropRadius * 2;
        CaptureState.cropX = 2;
        hold(Emulator.LEFT, 5);
        assertEquals(0, CaptureState.cropX);
        // Moving right stops with the square's right edge at column 175, the last of 176, so cropX
        // ends at 175 - side; the same holds for 207 - side at the bottom.
        CaptureState.cropX = 173 - side;
        hold(Emulator.RIGHT, 5);
        assertEquals(175 - side, CaptureState.cropX);
        CaptureState.cropY = 2;
        hold(Emulator.UP, 5);
        assertEquals(0, CaptureState.cropY);
        CaptureState.cropY = 205 - side;
        hold(Emulator.DOWN, 5);
        assertEquals(207 - side, CaptureState.cropY);
        // Moving never changes the radius.
        assertEquals(CaptureState.minCropRadius + 3, CaptureState.cropRadius);
    }

    @Test
    public void maskKeepsTheEllipseAndClearsTheCorners() throws Exception {
        // A sub-sheet of the whole 40x40 image is masked over a 30x20 area, so the pixel array has
        // 600 entries.
        SpriteSheet photo = new SpriteSheet(new SpriteSheet(png(40, 40, 0x2040c0)), 0, 0, 40, 40);
        photo.buildMask(0, 0, 30, 20);
        int[] rgb = photo.rgbPixels;
        assertEquals(30 * 20, rgb.length);
        // Indices 0, 29, 570 and 599 are the four corners; 3 * 30 + 3 is (3, 3), about 12 and 7
        // pixels from the centre, which lies outside an ellipse with half-axes 15 and 10.
        for (int corner : new int[] { 0, 29, 19 * 30, 19 * 30 + 29, 3 * 30 + 3, 16 * 30 + 26 })
            assertEquals("corner " + corner, 0, rgb[corner] >>> 24);
        // The centre, the middle of the left and right edges and points such as (5, 5), about 10
        // and 5 from the centre, keep the full opaque colour.
        for (int inside : new int[] { 10 * 30 + 15, 10 * 30, 10 * 30 + 29, 5 * 30 + 5, 14 * 30 + 24 })
            assertEquals("inside " + inside, 0xff2040c0, rgb[inside]);
    }
}
