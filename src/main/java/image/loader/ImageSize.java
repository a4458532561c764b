package image.loader;

public class ImageSize
{

	private final int width;
	private final int height;

	public ImageSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public ImageSize(int width, int height, int rotation)
	{
		// A 90 or 270 degree rotation swaps the sides, so (400, 300, 90) gives 300x400. Any
		// multiple of 180, including 0 and -180, keeps them.
		if (rotation % 180 == 0)
		{
			this.width = width;
			this.height = height;
		}
		else
		{
			this.width = height;
			this.height = width;
		}
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	/** Returns a new size with both dimensions multiplied by the given ratio. */
	public ImageSize scale(float ratio)
	{
		// The cast truncates toward zero, so 333x200 scaled by 0.5 gives 166x100.
		return new ImageSize((int) (width * ratio), (int) (height * ratio));
	}

	/** Returns a new size with both dimensions divided by the given factor. */
	public ImageSize subSample(int times)
	{
		// Integer division rounds down, so 101x50 divided by 2 gives 50x25. times 0 throws
		// ArithmeticException.
		return new ImageSize(width / times, height / times);
	}

	@Override
	public String toString()
	{
		// 9 is only the starting capacity; the builder grows for longer sizes.
		return new StringBuilder(9).append(width).append("x").append(height).toString();
	}
}
