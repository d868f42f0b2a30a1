import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCanvas {
	public static final int[] SCREEN_SETTINGS = { 2, -1, 1, 1 };
	public static final int[] LAYOUT_OFFSET_NONE = null;
	public static final int[] LAYOUT_OFFSET_X = { 0, 0, -74 };
	public static final int[] LAYOUT_OFFSET_Y = { 0, 0, 0 };

	public static final int[] STATUS_COLORS = { 16143395, 1, 16246854, 1, 16777215, 1, 16246854, 13, 16143395, 1 };

	public static boolean firstRun = false;

	// 0 = bitmapovy font, -1 = vychozi font (nekresli se), jinak systemovy font
	public static int[] fontModes = { 1, 1, 1 };

	public static final Font font[] = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };

	// Ctyri hodnoty metrik pro kazdy systemovy font
	public static final int FONT_METRICS[] = { 9, 3, 2, 0, 12, 3, 2, -4, 12, 3, 2, 0 };

	// Uklada dvojice (index systemoveho fontu, barva); barva -1 = nemenit
	public static final int FONT_STYLES[] = { 1, 0, 1, 0, 1, -1 };

	// Tady se ukladaji informace o resourcech, ktere se pouziji jako fonty - prvni je image, druha informace o fontu
	public static final int FONT_RESOURCES[] = { -1, -1, -1, -1, -1, -1 };

	// Resource s barvou pro font - pokud je -1, pak to neni soubor
	public static final int FONT_COLOR_RESOURCES[] = { 0, -1, 0, -1, 0, -1 };

	public static final int[] HIGHLIGHT_COLORS = { 16143395, 16246854, 16777215, 16246854, 16246854, 16246854, 16246854 };
	public static final int[] NORMAL_COLORS = { 16143395, 16246854, 16246854, 16246854, 16246854, 16246854, 16246854 };

	public static final int PANEL_WIDTH = (128) - Game.scale(35) + 7;
	public static final int PANEL_HEIGHT = Game.scale(24);
	public static final int ITEM_SPACING = (128) - Game.scale(47) + 32;
	public static final int SCREEN_TOP = (128) - Game.scale(70) + 10;

	public static final int TEXT_X = (128) - Game.scale(40) + 12;
	public static final int TEXT_Y = 128 - Game.scale(45);
	public static final int CURSOR_X = Game.scale(2);
	public static final int CURSOR_Y = Game.scale(-4);

	public static final int ROW_HEIGHT = Game.scale(-28) + 6;

	public static final int BUTTON_GAP = Game.scale(5);

	public static final int LIST_WIDTH = Game.scale(154) - 20;

	/**
	 * Static fields initialise in textual order, so this must stay below LIST_WIDTH or it would
	 * read 0.
	 */
	public static final int LIST_END = (MainCanvas.LIST_WIDTH + Game.scale(8));

	public static final int TAB_GAP = Game.scale(3);

	public static final int ICON_OFFSET = 128 - Game.scale(40);

	public static final int HUD_HEIGHT = Game.scale(20);

	public static final int[] ROW_OFFSETS = { Game.scale(-3), Game.scale(-2), Game.scale(-3), Game.scale(-5), Game.scale(-5), Game.scale(-6), Game.scale(-1),
			Game.scale(1), Game.scale(1), Game.scale(0) };

	public static final int[] ICON_SHIFTS = { 0, 0, 0, -1, -1, 0, -1, -3 };

	public static final int MENU_TOP = 128 - Game.scale(50) + 2;
	public static final int HINT_Y = Game.scale(-4) + 2;

	public static final int LINE_GAP = Game.scale(9) + 2;

	public static final int[] ITEM_SIZES = { 1, 1, 4, 1, 4, 4, 1 };

	public MainCanvas() {
		new SoundPlayer();
	}

	public static final int command(int cmd) {
		// Shorthand for commands that take no value.
		return handleCommand(cmd, 0);
	}

	/** 1 zastavi zvuk, 2 obnovi cekajici smycku, 3 prehraje zvuk val */
	public static final int handleCommand(int cmd, int val) {
		switch (cmd) {
		case 1:
			SoundPlayer.stopTrack();
			break;
		case 2:
			// Returns 1 when the pending loop is playing or nothing needed starting, and 0 when it
			// failed to start.
			return SoundPlayer.ensureTrackPlaying() ? 1 : 0;
		case 3:
			SoundPlayer.playTrack(val);
			break;
		}
		return 0;
	}

	/**
	 * Zapne vibrační modul
	 * 
	 * @param durationm
	 *            Doba v milisekundách
	 */
	public static final void vibrate(int durationm) {
		// Zapni jen pokud je povolena
		if (Game.vibrationEnabled)
			DeviceControl.startVibra(50, durationm);
	}

	/*
	 * Pri ztraceni focusu je nutno zastavit hudbu
	 */
	public final void hideNotify() {
		Game.pauseRequested = true;
		Game.hidden = true;
		// Stopping keeps Game.pendingSound, so a looping sound can be restarted later through
		// command 2. While hidden is set, playTrack starts nothing.
		command(1);
	}

	public final void showNotify() {
		// Sound is not restarted here; that is left to command 2.
		Game.hidden = false;
	}

	/**
	 * Převede klávesnici na klávesy telefonu
	 * 
	 * @param keyCode
	 *            Zmačknutá klávesa
	 * @return Kód na dané klávese
	 */
	public final int mapKey(int keyCode) {
		// Ve stavu 60 slouzi '5' jako softklavesa
		if (keyCode == '5' && Game.state == 60 && Game.subState != 2)
			return 64;

		// Results are bit flags: up 1, down 2, left 4, right 8, fire 16, softkeys 64 and 128, '*'
		// 4096, anything else 8192. Swapped softkeys exchange 64 and 128.
		if (keyCode == -6)// Left Softkey
		{
			if (Game.softkeysSwapped)
				return 128; else { return 64; }
		}

		if (keyCode == -7)// Right Softkey
		{
			if (Game.softkeysSwapped)
				return 64;
			else
				return 128;
		}

		// Digit keys are checked before getGameAction so their mapping does not depend on the
		// device's game actions.
		if (keyCode == '2') return 1;
		if (keyCode == '8') return 2;
		if (keyCode == '4') return 4;
		if (keyCode == '6') return 8;

		if (keyCode == '*') return 4096;
		if (keyCode == '1') return 16;

		// Pouzit systemove klavesy
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			return 1;
		case Canvas.LEFT:
			return 4;
		case Canvas.RIGHT:
			return 8;
		case Canvas.DOWN:
			return 2;
		case Canvas.FIRE:
			// Key '5' is never reported as fire here.
			if (keyCode != '5')
				return 16;
			break;
		}
		// Nepouzito ve hre
		return 8192;
	}

	public void paint(Graphics g) {
	}
}
