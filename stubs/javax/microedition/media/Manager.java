/*
 * Stands in for the phone's camera. MicroEmulator's own javax.microedition.media.Manager
 * (microemu-midp) answers createPlayer(String) with null, so there is no camera. This class
 * shadows it (the build's classes come before the emulator's jar on the class path):
 * "capture://video" gets the stand-in camera CameraPlayer, and createPlayer(InputStream, String)
 * hands audio to the emulator's own players exactly as the emulator's Manager does.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator))
			return new CameraPlayer();
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}
}
