/*
 * Stands in for the phone's camera: the Player that Manager.createPlayer("capture://video")
 * returns, and its VideoControl. It shows no preview; getSnapshot draws a plain face-like
 * picture (java.awt on the desktop JVM that runs MicroEmulator) and returns it as PNG bytes.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Imitates a camera Player that is its own VideoControl; getSnapshot draws the same face at the
 * size last given to setDisplaySize.
 */
final class CameraPlayer implements Player, VideoControl {

	private int state = UNREALIZED;
	private int width = 120, height = 160;

	public void realize() { if (state == UNREALIZED) state = REALIZED; }
	public void prefetch() { if (state < PREFETCHED) state = PREFETCHED; }
	public void start() { state = STARTED; }
	public void stop() { if (state == STARTED) state = PREFETCHED; }
	public void deallocate() { if (state > REALIZED) state = REALIZED; }
	/**
	 * Unlike the Mobile Media API, which throws IllegalStateException once a Player is closed,
	 * nothing here checks CLOSED.
	 */
	public void close() { state = CLOSED; }
	public long setMediaTime(long now) { return 0; }
	public long getMediaTime() { return TIME_UNKNOWN; }
	public int getState() { return state; }
	public long getDuration() { return TIME_UNKNOWN; }
	public String getContentType() { return "image/png"; }
	public void setLoopCount(int count) { }
	public void addPlayerListener(PlayerListener listener) { }
	public void removePlayerListener(PlayerListener listener) { }

	public Control[] getControls() { return new Control[] { this }; }

	public Control getControl(String type) {
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) { return null; }

	public void setDisplaySize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setDisplayLocation(int x, int y) { }

	public void setVisible(boolean visible) { }

	/** A face on a sky-to-grass gradient, the size of the preview. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		// imageType is ignored and PNG always returned, whereas a real VideoControl throws
		// MediaException for an unsupported format.
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(0, 0, new Color(0x6fa8dc), 0, height, new Color(0x93c47d)));
		g.fillRect(0, 0, width, height);
		int w = width * 3 / 5, h = height * 3 / 5, x = (width - w) / 2, y = (height - h) / 2;
		g.setColor(new Color(0x5b3a1e));
		g.fillOval(x - w / 20, y - h / 12, w + w / 10, h / 2);
		g.setColor(new Color(0xf1c27d));
		g.fillOval(x, y, w, h);
		g.setColor(Color.white);
		g.fillOval(x + w / 5, y + h * 3 / 10, w / 5, h / 8);
		g.fillOval(x + w * 3 / 5, y + h * 3 / 10, w / 5, h / 8);
		g.setColor(new Color(0x2d2d2d));
		g.fillOval(x + w / 4, y + h / 3, w / 10, h / 14);
		g.fillOval(x + w * 13 / 20, y + h / 3, w / 10, h / 14);
		g.setColor(new Color(0xc0504d));
		g.fillArc(x + w / 4, y + h / 2, w / 2, h / 3, 200, 140);
		g.dispose();
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(picture, "png", png);
			return png.toByteArray();
		}
		catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}
}
