/*
 * Wraps a decoded image, or a rectangular cell of one, and draws it so the cell's top-left lands
 * at the given point; split cuts a sheet into equal cells that share the source image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    private Image image;
    private int offsetX, offsetY;
    public short width, height;
    
    int[] pixels;
    int rgbWidth, rgbHeight;
    
    /**
     * If decoding fails the exception is dropped, image stays null, and width and height stay 0.
     */
    public Sprite(byte[] data) {

        try {

            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();

        } catch (Exception e)   {   }
    }

    public Sprite(Sprite src, int startX, int startY, int w, int h) {
        this.width = (short) w;
        this.height = (short) h;
        this.image = src.image;
        this.offsetX = startX;
        this.offsetY = startY;
    }

    /**
     * Cuts one row of cells of width width/cols; cols must be 1..width or the division throws.
     * E.g. width 100, cols 3 gives 33-wide cells at 0, 33, 66 with one column unused; width 10,
     * cols 4 gives cellWidth 2 and 5 cells.
     */
    public final Sprite[] split(int cols) {

        int cellWidth = width / cols;
        int cellHeight = this.height;
        int numCols = width / cellWidth;
        int numRows = height / cellHeight;
        Sprite[] result = new Sprite[numCols * numRows];

        int index = 0;
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                result[index++] = new Sprite(this, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
            }
        }
        return result;
    }

    public final void drawClipped(Graphics g, int x, int y) {
        g.setClip(x, y, width, height);
        // Anchor 20 is TOP|LEFT; subtracting the offset puts the cell's corner at (x, y).
        g.drawImage(image, x - offsetX, y - offsetY, 20);
    }

    /**
     * No clip is set here, so the whole source image is drawn around the cell unless the caller
     * has set one.
     */
    public final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x - offsetX, y - offsetY, 20);
    }
}
