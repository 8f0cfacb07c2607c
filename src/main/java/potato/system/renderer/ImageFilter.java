package potato.system.renderer;

/**
 * Turns an area of the driver's frame buffer into the image a renderer draws.
 */
public interface ImageFilter
{
	/**
	 * @return The image of the area (x, y, w, h) of src, whose rows are srcWidth long: w x h
	 *         pixels, 0x00RRGGBB.
	 */
	int[] apply(int x, int y, int w, int h, int[] src, int srcWidth);
}
