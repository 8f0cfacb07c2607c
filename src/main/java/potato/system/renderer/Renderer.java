package potato.system.renderer;

import java.awt.Container;

import potato.system.FileChooser;

/**
 * Draws the frames of the running driver into a container.
 */
public abstract class Renderer
{
	protected Container container;
	/** Size of the image the filter gives. */
	protected int imageWidth, imageHeight;
	/** The driver's frame buffer and its row length. */
	protected int[] sourcePixels;
	protected int sourceWidth;
	protected ImageFilter imageFilter;

	/**
	 * @param window
	 *            The container to draw in.
	 * @param pixels
	 *            The driver's frame buffer.
	 * @param width
	 *            Width of the picture.
	 * @param height
	 *            Height of the picture.
	 */
	public void initialize(Container window, int[] pixels, int width, int height)
	{
		container = window;
		sourcePixels = pixels;
		// Rows are the full screen width, not the width passed in, because pixels holds the whole
		// screen. The system's driver must already be set.
		sourceWidth = FileChooser.getInstance().driver.getScreenWidth();
		imageWidth = width;
		imageHeight = height;
	}

	public void setFilter(ImageFilter filter)
	{
		imageFilter = filter;
	}

	/**
	 * Draws the area of the frame buffer that starts at (x, y).
	 */
	public abstract void renderPixels(int x, int y, int width, int height);

	/**
	 * Puts the last filtered image on the screen.
	 */
	public abstract boolean renderFrame();
}
