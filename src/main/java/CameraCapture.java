/*
 * Shows a live camera preview and takes still snapshots through the Java ME media API, driven by
 * action codes passed to dispatch. Action 22 builds the single shared instance, which opens the
 * capture player, draws video straight onto the app screen and centers it in a 176x208 area.
 * Action 24 takes a snapshot, stops the preview and hands the result on through CaptureState.
 * Action 23 closes the player. Actions 23 and 24 both use the instance created by 22.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture {
  private Canvas targetCanvas;
  private Player player;
  private VideoControl videoControl;
  /**
   * Holds x, y, width and height of the preview. It is static, so it keeps its values after
   * release.
   */
  public static final int[] captureBounds = new int[4];

  public static CameraCapture instance;

  private CameraCapture(Canvas targetCanvas) {
    CameraCapture.instance = this;
    this.targetCanvas = targetCanvas;
    startCapture();
  }

  private void startCapture() {
    try {
      player = Manager.createPlayer("capture://video");
      player.realize();

      // Grab the VideoControl from the player.
      videoControl = (VideoControl) player.getControl("VideoControl");

      if (videoControl == null) {
        throw new RuntimeException("Could not get VideoControl instance.");
      }

      // Draw the camera preview directly onto the canvas.
      videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, targetCanvas);

      // Grab dimensions and center them on a 176x208 screen.
      captureBounds[2] = videoControl.getDisplayWidth();
      captureBounds[3] = videoControl.getDisplayHeight();
      // This is (176 - width) >>> 1, because the shift binds looser than the minus. A width of 160
      // gives 8.
      captureBounds[0] = 176 - captureBounds[2] >>> 1;
      captureBounds[1] = 208 - captureBounds[3] >>> 1;

      // Position and display the VideoControl on the canvas.
      videoControl.setDisplayLocation(captureBounds[0], captureBounds[1]);
      videoControl.setVisible(true);

      player.start();
    } catch (Throwable ignored) {
    }
  }

  private Snapshot takeSnapshot() {
    try {
      byte[] imageBytes;
      try {
        // A null encoding asks for the platform's default image format.
        imageBytes = videoControl.getSnapshot(null);
      } catch (Throwable e) {
        throw e;
      }
      videoControl.setVisible(false);
      player.stop();
      // The screen size is passed here, not the preview size.
      Snapshot snapshot = new Snapshot(imageBytes, 176, 208);
      return snapshot;
    } catch (Throwable ignored) {
      // A null result makes onSnapshotTaken switch to the error state.
      return null;
    }
  }

  /**
   * Closes the player, so a later capture can open the camera again, then clears the references
   * before System.gc().
   */
  private void release() {
    try {
      player.close();
    } catch (Throwable ignored) {
    }
    CameraCapture.instance = null;
    player = null;
    videoControl = null;
    targetCanvas = null;
    System.gc();
  }

  private void onSnapshotTaken() {
    try {
      CaptureState.snapshot = takeSnapshot();
      CaptureState.lastSnapshot = CaptureState.snapshot;
      if (CaptureState.snapshot == null) {
        GameState.setState(GameState.errorState);
        return;
      }
      // Unless single-frame mode is on, the snapshot is queued and handled when frameTimer fires.
      if (!GameState.singleFrame) {
        CaptureState.pendingSnapshot = CaptureState.lastSnapshot;
        GameState.frameTimer.schedule(100);
        return;
      }
      CaptureState.readySnapshot = CaptureState.lastSnapshot;
      Main.app.screen.processFrame();
    } catch (Throwable ignored) {
    }
  }

  public static void dispatch(int action) {
    switch (action) {
      case 22:
        instance = new CameraCapture(Main.app.screen);
        break;
      case 23:
        instance.release();
        break;
      case 24:
        instance.onSnapshotTaken();
    }
  }

  /**
   * Returns the shared array itself, so callers see later updates.
   */
  public static int[] getBounds() {
    return captureBounds;
  }
}
