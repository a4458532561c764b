/*
 * Forwards every read, skip, mark, reset and close to the wrapped stream, but answers available
 * with a fixed length.
 */
package image.loader;

import java.io.IOException;
import java.io.InputStream;

public class LengthAwareInputStream extends InputStream
{

	private final InputStream is;
	/**
	 * Set once at construction and never reduced as bytes are read.
	 */
	private final int length;

	public LengthAwareInputStream(InputStream is, int length)
	{
		this.is = is;
		this.length = length;
	}

	@Override
	public int read() throws IOException
	{
		return is.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		return is.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		return is.read(buffer, offset, length);
	}

	/**
	 * Returns the constructor's length on every call, even after bytes have been consumed, rather
	 * than asking the wrapped stream.
	 */
	@Override
	public int available()
	{
		return length;
	}

	@Override
	public void close() throws IOException
	{
		is.close();
	}

	@Override
	public void mark(int readLimit)
	{
		is.mark(readLimit);
	}

	@Override
	public boolean markSupported()
	{
		return is.markSupported();
	}

	@Override
	public void reset() throws IOException
	{
		is.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
		return is.skip(byteCount);
	}
}
