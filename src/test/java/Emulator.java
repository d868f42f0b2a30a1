import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet Main in MicroEmulator without a window and plays it with keys sent to the
 * GameEngine canvas, as a player would.
 */
public final class Emulator {

    static {
        // each test class runs in a JVM of its own and starts from empty record stores
        java.io.File[] stores = new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) stores[i].delete();
    }

    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 49, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts Main with the app properties of the given descriptor, file record stores under user.home. */
    public static void start(String jad) {
        final String[] args = { "--rms", "file", "--resizableDevice", "176", "208", "--propertiesjad", jad,
                "--appclassloader", "system", "Main" };
        GameEngine.instance = null;
        // a MIDlet ended before in this JVM was hidden on its way out
        GameEngine.pauseRequested = false;
        GameEngine.hidden = false;
        // a fresh VM has no score tables yet; loadRecord(0) would translate stale ones before any language is set
        try {
            for (String name : new String[] { "highScores", "highScoreNames" }) {
                java.lang.reflect.Field field = GameEngine.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
        new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
        waitFor(new Check() { public boolean done() { return GameEngine.instance != null && GameEngine.running; } });
    }

    /** The thread running GameEngine's loop, or null once it has ended. */
    public static Thread loopThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                if (element.getClassName().equals("GameEngine") && element.getMethodName().equals("run")) return entry.getKey();
            }
        }
        return null;
    }

    /** Waits until the MIDlet has left its loop by itself (quit, exit). */
    public static void waitForExit() {
        waitFor(new Check() { public boolean done() { return !GameEngine.running && loopThread() == null; } });
    }

    /** Ends a running MIDlet's loop, so another can start in this JVM. */
    public static void stop() {
        GameEngine.running = false;
        waitForExit();
    }

    /** Plays from the start through the sound question to the main menu. */
    public static void toMainMenu(String jad) {
        start(jad);
        waitForMenu(GameEngine.texts == null ? null : GameEngine.texts[87]);
        select(GameEngine.texts[89]);
        waitFor(new Check() { public boolean done() { return GameEngine.state == 20; } });
        press(FIRE);
        waitForMenu(GameEngine.texts[2]);
    }

    public interface Check { boolean done(); }

    public static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + GameEngine.state + ", menu " + title());
            sleep(20);
        }
    }

    /** Waits until the given menu (by title) is open and fully shown; null means any menu. */
    public static void waitForMenu(final String title) {
        waitFor(new Check() {
            public boolean done() {
                return GameEngine.state == 60 && GameEngine.currentMenu != null && GameEngine.subState != 1
                        && (title == null || title.equals(GameEngine.currentMenu.title));
            }
        });
    }

    /** The round being played: GameEngine's private game logic. */
    public static CaptureState game() {
        try {
            java.lang.reflect.Field field = GameEngine.class.getDeclaredField("gameView");
            field.setAccessible(true);
            return (CaptureState) field.get(GameEngine.instance);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static String title() { return GameEngine.currentMenu == null ? null : GameEngine.currentMenu.title; }

    /** Waits for count more frames, or until the MIDlet's loop has stopped. */
    public static void frames(int count) {
        final int end = GameEngine.frameCount + count;
        waitFor(new Check() { public boolean done() { return GameEngine.frameCount >= end || !GameEngine.running; } });
    }

    public static void press(int keyCode) {
        GameEngine engine = (GameEngine) GameEngine.instance;
        engine.keyPressed(keyCode);
        frames(2);
        engine.keyReleased(keyCode);
        frames(1);
    }

    /** Moves down the open menu to the row with this label and fires it. */
    public static void select(String label) {
        for (int i = 0; i < 12 && !label.equals(GameEngine.currentMenu.values[GameEngine.currentMenu.selected]); i++) press(DOWN);
        if (!label.equals(GameEngine.currentMenu.values[GameEngine.currentMenu.selected])) throw new AssertionError("no row " + label + " in " + title());
        press(FIRE);
    }

    /** Types a word on the number keys, one multi-tap letter at a time. */
    public static void type(String word) {
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            for (int key = 0; key < 8; key++) {
                int at = GameEngine.texts[108 + key].indexOf(c);
                if (at >= 0) {
                    for (int tap = 0; tap <= at; tap++) press(50 + key);
                    frames(20);
                }
            }
        }
    }

    /** The screen as the canvas paints it now. */
    public static int[] screen() {
        Image image = Image.createImage(176, 208);
        Graphics graphics = image.getGraphics();
        GameEngine engine = (GameEngine) GameEngine.instance;
        engine.paint(graphics);
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
}
