/*
 * Copies a w-by-h area of the frame buffer row by row into one reused array, which is reallocated
 * only when w*h changes.
 */
package potato.system.renderer;

/**
 * Passes the picture through unchanged.
 */
public class NormalFilter implements ImageFilter
{
	private int[] image = new int[0];

	public int[] apply(int x, int y, int w, int h, int[] src, int srcWidth)
	{
		if (image.length != w * h)
			image = new int[w * h];
		for (int row = 0; row < h; row++)
			System.arraycopy(src, (y + row) * srcWidth + x, image, row * w, w);
		return image;
	}
}
