/*
 * Stands in for the JSR-135 (Mobile Media API) interface VideoControl, which MicroEmulator's
 * API jar lacks. Only the members the camera code (CameraController) calls are declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	/** The video is drawn straight onto the Canvas given to initDisplayMode. */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayLocation(int x, int y);

	void setVisible(boolean visible);

	/** Returns an encoded image (PNG when imageType is null) of the current frame. */
	byte[] getSnapshot(String imageType) throws MediaException;
}
