/*
 * Plays one MMAPI track at a time from the bytes GameEngine.loadResource returns. playTrack maps a
 * request through playOrder and stores the result in GameEngine.loopingTrack when its loopFlags
 * entry is true, or -1 otherwise. Unless sound is off or the game is hidden, it then closes the
 * current player and starts a new one. ensureTrackPlaying uses loopingTrack to restart a looping
 * track that is no longer playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener  {
	private static SoundPlayer instance;
	private static Player currentPlayer;
		
		/**
		 * Indexed by the mapped track: trackIds gives the resource id and loopFlags whether the
		 * track repeats. Resource 6 is played as WAV and the rest as MIDI; for example, track 4 is
		 * resource 5, played once.
		 */
		private static int[] trackIds = { 1, 3, 4, 2, 5, 0, 6 };
		private static boolean[] loopFlags = { true, true, true, true, false, false, true };
		private static int[] playOrder = { 0, 1, 2, 3, 4, 5, 6 };
	
	public SoundPlayer() {
		instance = this;
	}
	
	private static final Player createPlayer(int trackIndex) {
		try {
			String contentType;
			if (trackIds[trackIndex] == 6) 
				contentType = "audio/x-wav";
			else
				contentType = "audio/midi";

			byte[] trackData = GameEngine.loadResource(trackIds[trackIndex]);

			Player player = Manager.createPlayer(new ByteArrayInputStream(trackData), contentType);
			
			if (trackIds[trackIndex] == 6) {
				player.addPlayerListener(instance);
			}
			
			return player;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Only resource 6 has this listener. When it ends, the remembered looping track is started
	 * again and the phone vibrates for 100 ms.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				if (GameEngine.loopingTrack != -1) {
					playTrack(GameEngine.loopingTrack);
        			GameCanvas.vibrate(100);
        		}
			} 
			catch (Exception e) {
			}
		}
	}
	
	public static final void playTrack(int requestedTrack) {
		final int actualTrack = playOrder[requestedTrack];
		GameEngine.loopingTrack = (loopFlags[actualTrack] ? actualTrack : -1);
		if (GameEngine.soundEnabled && !GameEngine.hidden) {
			try {
				stopTrack();
				currentPlayer = createPlayer(actualTrack);
				currentPlayer.setLoopCount(loopFlags[actualTrack] ? -1 : 1);
				currentPlayer.start();
			} 
			catch (Exception e) { }
		}
	}
	
	public static final void stopTrack() {
		try {
			if (currentPlayer != null) {
				currentPlayer.close();
				currentPlayer = null;
			}
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Returns true when nothing needs restarting, and otherwise whether the restart left a player
	 * running.
	 */
	public static final boolean ensureTrackPlaying() {
		final int currentTrackIndex = GameEngine.loopingTrack;
		if (GameEngine.soundEnabled && currentTrackIndex != -1 && !isPlaying()) {
			playTrack(currentTrackIndex);
			return isPlaying();
		}
		return true;
	}
	
	private static final boolean isPlaying() {
		return currentPlayer != null && currentPlayer.getState() == Player.STARTED;
	}
}
