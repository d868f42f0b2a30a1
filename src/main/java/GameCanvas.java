/*
 * Full-screen canvas base that also holds static layout values, lookup tables and platform
 * helpers. mapKey turns key codes into flags. runCommand and handleCommand are numeric dispatchers
 * to SoundPlayer, CameraController, the MIDlet and the fullVersion flag. hideNotify and showNotify
 * turn visibility changes into GameEngine flags. listImages and loadImageBytes use the JSR-75 file
 * API to find stored PNG and JPEG files and read the chosen one. Most layout fields are computed
 * once at class load from screenWidth, screenHeight and GameEngine.scale, so they do not follow
 * later changes to the screen size.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
       
    public static boolean fullVersion;
	/**
	 * Declared above every field that reads it, because static initialisers run in textual order;
	 * the layout fields below therefore see 176 and 208.
	 */
	public static int screenWidth = 176, screenHeight = 208;
	
	public static boolean started = true;
	public static int pendingCommand = -11, pendingArg = -8;
	public static final int[] emptyIntTable = null;
	public static final int[] indexSequence = new int[] { 0, 1, 2, 3, 4, 5, 6 };
	
	/**
	 * duration is in milliseconds, as Display.vibrate takes it; nothing happens while
	 * GameEngine.vibrationEnabled is false.
	 */
	public static final void vibrate(int duration) {		
		if (GameEngine.vibrationEnabled)	
        	Display.getDisplay(Main.instance).vibrate(duration);
	}
	
	public static final int runAction(int action) {
		return runCommand(action, 0);
	}
	
	/**
	 * Command 1 stops the track and 3 plays track arg. Command 2 returns 0 only when a looping
	 * track was due and restarting it left nothing playing, and 1 otherwise. Every other command
	 * does nothing and returns 0.
	 */
	public static final int runCommand(int command, int arg) {
			switch (command) {
					case 1: SoundPlayer.stopTrack(); break;
					case 2: return SoundPlayer.ensureTrackPlaying() ? 1 : 0;
				 	case 3: SoundPlayer.playTrack(arg);
					default: break;
			}
			return 0;
	}
        
	public GameCanvas() {
		// SoundPlayer stores itself as its static listener instance here, and createPlayer
		// attaches that instance to resource 6, so it has to exist before that track is played.
		new SoundPlayer();
		setFullScreenMode(true);
	}
	
	/**
	 * Returns one flag: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 and 128 for the soft keys, 4096
	 * for star and 8192 for any key not matched.
	 */
	public final int mapKey(int keyCode) {
		
		final int keyCamera = KEY_NUM5;
		final int keyStar = KEY_STAR;
		
		// Canvas defines no constants for soft keys, so the raw codes -6 and -7 are compared
		// directly.
		final int leftSoftKey = -6;
		final int rightSoftKey = -7;
		
		// Digit keys are tested before getGameAction, so 2, 8, 4, 6 and 1 act as directions and
		// fire whatever game actions the device assigns them.
		if (keyCode == keyStar) 
			return 4096;
		
		// Key 5 yields the 64 flag only in state 60 with a subState other than 2. Elsewhere it
		// reaches the switch, which rejects it as FIRE, so key 5 in another state gives 8192 when
		// the device maps it to FIRE.
		if (keyCode == keyCamera && GameEngine.state == 60 && GameEngine.subState != 2 )
			return 64;
		
		if (keyCode == leftSoftKey) 
			return GameEngine.softKeysSwapped ? 128 : 64;
		
		if (keyCode == rightSoftKey) 
			return GameEngine.softKeysSwapped ? 64 : 128;
		
		if (keyCode == KEY_NUM2) 
			return 1;
				
		if (keyCode == KEY_NUM8) 
			return 2;
		
		if (keyCode == KEY_NUM4) 
			return 4;
		
		if (keyCode == KEY_NUM6) 
			return 8;
		
		if (keyCode == KEY_NUM1) 
			return 16;

		switch (getGameAction(keyCode)) {
		case UP: return 1;
		case DOWN: return 2;
		case LEFT: return 4;
		case RIGHT: return 8;
		case FIRE: if (keyCode != keyCamera) return 16; break;
		default: break;
		}
		return 8192;
	}
	
	
	
	public static int[] fontModes = { 0, 0, 1 };
	public static final int[] endHintOffsets = { 0, 0, -74 }, startHintOffsets = { 0, 0, 0 };
	public static final int[] narrowCharOffsets = { 3, -1, 2, 2 };
	public static boolean busy;
	public static final int[] colorPairs = { 0xf65423, 1, 0xf7e846, 2, 0xffffff, 2, 0xf7e846, 28, 0xf65423, 2 };
	public static final Font[] fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
	public static final int[] fontMetrics = { 9, 3, 2, 0, 12, 3, 2, 0, 12, 3, 2, 0 };
	public static final int[] fontStyles = { 1, 0xffffff, 1, -1, 1, -1 };
	public static final int[] fontResources = { 65697, 65698, 65695, 65696, 65695, 65696 };
	public static final int[] fontColorResources = { 0, -1, 0, -1, 0, -1 };
	public static final int smallGap = GameEngine.scale(70), mediumGap = GameEngine.scale(102);	
	public static final int[] lightColors = { 0xf65423, 0xf7e846, 0xffffff, 0xf7e846, 0xf7e846, 0xf7e846, 0xf7e846 }, darkColors = { 0xf65423, 0xf7e846, 0xf7e846, 0xf7e846, 0xf7e846, 0xf7e846, 0xf7e846 };
	public static final int bottomMargin = screenHeight - GameEngine.scale(35) - 8;
	public static final int[] seatPositions = new int[] { -9, -118, 20, -110, 31, -92, 26, -71, -24, -54, -42, -71, -43, -93, -33, -110, 6, -53, 3, -87 };
	public static final int[] seatOffsets = new int[] { 7, 8, 8, -15, 8, -15, 8, -15, -4, -10, -4, -10, -4, -10, -4, -10, 8, -15, 8, -15 };
	
	/**
	 * With 176x208, centerX is 88.
	 */
	public static final int centerX = screenWidth / 2, buttonRowY = screenHeight - GameEngine.scale(76);
	public static final int[] spriteStates = { 0, 5, 2, 7, 6, 6, 3, 4, 7, 5 };
	/**
	 * 208 + 104 = 312, which lies below the visible screen.
	 */
	public static final int lowerPanelY = screenHeight + (screenHeight >> 1);
	/**
	 * nearCenterX is 88 + 10 = 98 on the 176-pixel width, while secondCenterX, thirdX and fourthX
	 * are all 88.
	 */
	public static final int nearCenterX = screenWidth / 2 + 10, row2Y = screenHeight - GameEngine.scale(47);
	public static final int secondCenterX = screenWidth / 2, row3Y = screenHeight - GameEngine.scale(70) + 30;
	public static final int row3Offset = row3Y - GameEngine.scale(4), thirdX = screenWidth / 2;
	public static final int row4Y = screenHeight - GameEngine.scale(65) + 20, fourthX = screenWidth / 2;	
	public static final int row5Y = screenHeight - GameEngine.scale(40), topOffset = GameEngine.scale(58);
	public static final int bottomOffsetY = screenWidth - GameEngine.scale(45);
	public static final int[] facePartOffsets = { GameEngine.scale(-13), GameEngine.scale(-147), GameEngine.scale(10), GameEngine.scale(-143), GameEngine.scale(22), GameEngine.scale(-132), GameEngine.scale(21), GameEngine.scale(-114), GameEngine.scale(12), GameEngine.scale(-97), GameEngine.scale(-4), GameEngine.scale(-91), GameEngine.scale(-25), GameEngine.scale(-89), GameEngine.scale(-41), GameEngine.scale(-100), GameEngine.scale(-45), GameEngine.scale(-119), GameEngine.scale(-33), GameEngine.scale(-136) };
	public static final int[] returnOffsets = { GameEngine.scale(20), GameEngine.scale(-9), GameEngine.scale(38), GameEngine.scale(-7), GameEngine.scale(51), GameEngine.scale(6), GameEngine.scale(46), GameEngine.scale(21), GameEngine.scale(29), GameEngine.scale(34), GameEngine.scale(9), GameEngine.scale(37), GameEngine.scale(-6), GameEngine.scale(32), GameEngine.scale(-12), GameEngine.scale(20), GameEngine.scale(-6), GameEngine.scale(4), GameEngine.scale(6), GameEngine.scale(-4) };
	public static final int[] burstOffsets = { GameEngine.scale(0), GameEngine.scale(10), GameEngine.scale(0), GameEngine.scale(5), GameEngine.scale(-5), GameEngine.scale(0), GameEngine.scale(-5), GameEngine.scale(0), GameEngine.scale(0), GameEngine.scale(-5), GameEngine.scale(0), GameEngine.scale(-10), GameEngine.scale(0), GameEngine.scale(-10), GameEngine.scale(5), GameEngine.scale(-5), GameEngine.scale(5), GameEngine.scale(0), GameEngine.scale(5), GameEngine.scale(5), GameEngine.scale(5), GameEngine.scale(5) };
	public static final int pressDelay = GameEngine.scale(24);
	public static final int timeoutTicks = GameEngine.scale(126);
	public static final int stepSize = GameEngine.scale(2);
	public static final int blinkTicks = GameEngine.scale(22);
	
	public static final int rideRange = GameEngine.scale(70);
	public static final int panelCenterX = screenWidth / 2, panelY = screenHeight - GameEngine.scale(50) + 20;
	public static final int dialogWidth = GameEngine.scale(36) + 7, dialogCenterX = screenWidth / 2;
	public static final int dialogY = screenHeight - GameEngine.scale(55) + 19, dialogBottomY = screenHeight - GameEngine.scale(80) + 20;
	public static final int maxScore = GameEngine.scale(134), lifeCount = GameEngine.scale(14), offsetNeg = GameEngine.scale(-4);
	public static final int scoreOffset = GameEngine.scale(-28) + 4, speedValue = GameEngine.scale(5), bonusBase = GameEngine.scale(154) - 20;
	public static final int bonusOffset = bonusBase + GameEngine.scale(8) - 40, resultPadding = GameEngine.scale(3) + 20;	
	public static final int minShift = GameEngine.scale(-50), maxShift = GameEngine.scale(-40);
	/**
	 * (208>>1) - 51 = 53.
	 */
	public static final int midCamera = (screenHeight >> 1) - 51, rightEdge = screenWidth - GameEngine.scale(40);
	/**
	 * 208 - 60 = 148.
	 */
	public static final int bottomLimit = (screenHeight - 60), startX = GameEngine.scale(20);
	public static final int[] launchOffsets = { GameEngine.scale(-3), GameEngine.scale(-2), GameEngine.scale(-3), GameEngine.scale(-5), GameEngine.scale(-5), GameEngine.scale(-6), GameEngine.scale(-1), GameEngine.scale(1), GameEngine.scale(1), GameEngine.scale(0) };
	public static final int[] arrowOffsets = { 0, 0, 0, -1, -1, 0, -1, -3 }; public static final int footerY = screenWidth - GameEngine.scale(50);
	public static final int footerOffset = GameEngine.scale(-4);
	
	public static final int letterOffsetY = GameEngine.scale(9);
	
	public final void hideNotify() {
		// ignore while a camera snapshot is being taken
		boolean inCamera = CameraController.instance != null && CameraController.instance.snapshotting;
		if (inCamera) return;
		
		// In state 110 the camera is released through command 23 and the state is set to 150. Any
		// failure there is swallowed, so the flags below are still set.
		if (GameEngine.state == 110) {
			try {
				handleCommand(23, null);
				GameEngine.setState(150);
			}
			catch (Throwable t) { }
		}
		// hidden also stops SoundPlayer.playTrack from starting new tracks until showNotify clears
		// it; pauseRequested stays set after showNotify.
		GameEngine.needsRepaint = true;
		GameEngine.hidden = true;
		GameEngine.pauseRequested = true;
	}
	
	public final void showNotify() {
		boolean inCamera = CameraController.instance != null && CameraController.instance.snapshotting;
		if (inCamera) return;
			
		GameEngine.hidden = false;
		GameEngine.needsRepaint = true;
	}
	
	public void paint(Graphics graphics) {
	}		
	
	/**
	 * Main.pauseApp calls this through GameEngine.instance; any exception from command 23 is
	 * swallowed.
	 */
	public final void releaseCamera() {
		try {
			handleCommand(23, null);
		} 
		catch (Throwable t) { }
	}
	
	/**
	 * Commands 22, 23 and 24 pass straight to CameraController.handleEvent. Command 0 hands
	 * itemParam to MIDlet.platformRequest, and 1 sets fullVersion only when itemParam is exactly
	 * "1". Other commands do nothing, and the result is always 0.
	 */
	public static final int handleCommand(int command, String itemParam) throws Exception {
		switch (command) {
			case 22: CameraController.handleEvent(22); break;
			case 24: CameraController.handleEvent(24); break;
			case 23: CameraController.handleEvent(23); break;
			case 0: GameEngine.midlet.platformRequest(itemParam); break;
			case 1: fullVersion = itemParam.equals("1");
		}
		return 0;
	}
	
	/**
	 * Stored images over JSR-75: pairs {url, file name, ...} of the PNG and JPEG files in every
	 * root and its folders; a folder that cannot be read is skipped. An empty array means no
	 * images (GameEngine shows texts[273]/[274]); null means the file system could not be read at
	 * all (texts[272]).
	 */
	public static final String[] listImages() {
		try {
			Vector found = new Vector();
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements())
				listFolder("file:///" + roots.nextElement(), found);
			// The vector holds a url and then a name for each file, so the array has two entries
			// per image.
			String[] pairs = new String[found.size()];
			found.copyInto(pairs);
			return pairs;
		}
		catch (Throwable t) {
			return null;
		}
	}
	
	/**
	 * Appends url and then name for each matching file in this folder, and depth-first in its
	 * subfolders. Throws if this folder itself cannot be opened or listed; the caller decides
	 * whether that skips it.
	 */
	private static final void listFolder(String url, Vector found) throws Exception {
		FileConnection folder = (FileConnection) Connector.open(url, Connector.READ);
		try {
			Enumeration names = folder.list();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				// The extension test uses the lower-cased name so PIC.JPG matches, while the
				// stored name keeps its original case.
				String lower = name.toLowerCase();
				if (name.endsWith("/")) {
					try { listFolder(url + name, found); } catch (Exception e) { }
				}
				else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
					found.addElement(url + name);
					found.addElement(name);
				}
			}
		}
		finally {
			folder.close();
		}
	}
	
	/**
	 * The bytes of the image chosen in GameEngine.imageMenu, whose url is
	 * imageFiles[selected * 2]. null when the file cannot be read or does not decode as an
	 * image, which GameEngine reports with texts[272].
	 */
	public static final byte[] loadImageBytes() {
		try {
			// imageFiles holds url/name pairs, so choice n has its url at index 2n; selected 3
			// reads index 6.
			FileConnection file = (FileConnection) Connector.open(GameEngine.imageFiles[GameEngine.imageMenu.selected * 2], Connector.READ);
			byte[] data;
			try {
				data = new byte[(int) file.fileSize()];
				DataInputStream in = file.openDataInputStream();
				in.readFully(data);
				in.close();
			}
			finally {
				file.close();
			}
			// Decoding only validates the bytes. The Image is discarded, and a decode failure
			// lands in the catch and returns null.
			Image.createImage(data, 0, data.length);
			return data;
		}
		catch (Throwable t) {
			return null;
		}
	}
}
