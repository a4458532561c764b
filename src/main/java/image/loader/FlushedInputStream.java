/*
 * Wraps a stream so that skip keeps going until the requested count is reached or the stream ends.
 */
package image.loader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream
{

	public FlushedInputStream(InputStream inputStream)
	{
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException
	{
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n)
		{
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// When the wrapped skip makes no progress, reading one byte tells a stalled stream
			// from its end. A -1 result stops the loop and returns a short count.
			if (bytesSkipped == 0L)
			{
				int b = read();
				if (b < 0)
				{
					break; 
				}
				else
				{
					bytesSkipped = 1;
				}
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
