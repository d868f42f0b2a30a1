import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class	CameraController	{
    
    public static CameraController instance;
    
    private Canvas canvas;
	private Player player;
	private VideoControl videoControl;
	
	public static final int[] viewRect = new int[4];
	
	/**
	 * True only while getSnapshot runs, so GameCanvas can ignore the visibility changes a snapshot
	 * may trigger; the finally clears it even when the call throws.
	 */
	public boolean snapshotting;
	
	public CameraController(Canvas canvas) {
		this.snapshotting = false;
		instance = this;
		this.canvas = canvas;
		startPreview();
	}
	
	private final void startPreview() {
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			
			videoControl = (VideoControl) player.getControl("VideoControl");
			
			if (videoControl == null) 
				throw new RuntimeException("Could not get VideoControl instance.");
			
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			{
				viewRect[2] = 140;
				viewRect[3] = 196;
				// Centres the 140x196 view. On 176x208 this gives (176-140)>>>1=18 and
				// (208-196)>>>1=6.
				viewRect[0] = (GameCanvas.screenWidth - viewRect[2]) >>> 1;
				viewRect[1] = (GameCanvas.screenHeight - viewRect[3]) >>> 1;
			}															     
			videoControl.setDisplaySize(140, 196);			
			videoControl.setDisplayLocation(viewRect[0], viewRect[1]);
			videoControl.setVisible(true); //Preview camera on GameCanvas
			player.start();
		}
		catch (Throwable t) {
		}
	}
	
	private final SpriteSheet takeSnapshot() {
		try {
			snapshotting = true;
			final byte[] cameraSnapshot;
			try {
				// A null type asks MMAPI for the device's default snapshot encoding.
				cameraSnapshot = videoControl.getSnapshot(null);			
			} finally{
				snapshotting = false;
			}
			videoControl.setVisible(false);
			player.stop();
			return new SpriteSheet(cameraSnapshot, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		catch (Throwable t) {
		}
		return null;
	}
	
	private final void stopPreview() {
		try {
			player.close();
		}
		catch (Throwable t) {
			
		}
		instance = null;
		player = null;
		videoControl = null;
		canvas = null;
		System.gc();
	}
	
	public final void capturePhoto() {
		try {
			CaptureState.snapshot = takeSnapshot();
			CaptureState.lastSnapshot = CaptureState.snapshot;
			// A failed snapshot goes to the failure state. Otherwise the first capture becomes
			// bigheadPhoto before state 100, and a second capture becomes overlayImage and ends
			// the capture.
			if(CaptureState.snapshot == null) GameEngine.setState(GameEngine.snapshotFailedState);
 			else if(!GameEngine.secondCapture) { 
				CaptureState.bigheadPhoto = CaptureState.lastSnapshot; GameEngine.instance.changeState(100); 
			}
			else {
				CaptureState.overlayImage = CaptureState.lastSnapshot;
				Main.instance.engine.finishCapture(); 
			}
		}
		catch (Throwable t) { }
	}
	
	
	public static final void handleEvent(int eventType) {
		switch (eventType) {
			case 22: new CameraController(Main.instance.engine); break;
			case 23: instance.stopPreview(); break;
			case 24: instance.capturePhoto();
		}
	}
}
