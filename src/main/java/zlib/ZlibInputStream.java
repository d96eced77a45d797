package zlib;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the zlib encoding: one stream for the whole connection. Compressed input comes first from
 * carryBuffer (bytes kept from the previous rectangle), then from the connection, at most
 * pendingInput bytes.
 */
public class ZlibInputStream
{

	public int			pendingInput;

	public byte[]		carryBuffer;

	public int			carryLength;

	private InputStream	in;

	private Inflater	inflater	= new Inflater();

	// The inflater's input; the bytes it has not used yet end at inputEnd.
	private byte[]		input		= new byte[4096];

	private int			inputEnd;

	public ZlibInputStream(InputStream in)
	{
		this.in = in;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		// Carried bytes are taken first, even for a zero-length read, so they are never left
		// behind when the caller refills carryBuffer.
		if (carryLength > 0)
		{
			takeCarry();
		}
		if (len == 0)
		{
			return 0;
		}
		try
		{
			int n;
			// inflate returns 0 when it needs input or the stream has ended. The loop feeds input
			// until at least one byte comes out.
			while ((n = inflater.inflate(b, off, len)) == 0)
			{
				// No input can help in these states, so looping on would never end.
				if (inflater.finished() || inflater.needsDictionary())
				{
					throw new IOException("zlib stream ended");
				}
				if (inflater.needsInput())
				{
					fill();
				}
			}
			return n;
		}
		catch (DataFormatException e)
		{
			throw new IOException(e.toString());
		}
	}

	// Puts the carried bytes behind those the inflater still holds, at once: the caller refills
	// carryBuffer after this rectangle.
	private void takeCarry()
	{
		int remaining = inflater.getRemaining();
		// The buffer grows beyond 4096 only when needed: 100 unused bytes plus 5000 carried gives
		// 5100 bytes.
		byte[] buf = new byte[remaining + carryLength > 4096 ? remaining + carryLength : 4096];
		// The unused bytes are the last "remaining" ones before inputEnd.
		System.arraycopy(input, inputEnd - remaining, buf, 0, remaining);
		System.arraycopy(carryBuffer, 0, buf, remaining, carryLength);
		input = buf;
		inputEnd = remaining + carryLength;
		carryLength = 0;
		inflater.setInput(input, 0, inputEnd);
	}

	// Reads more of this rectangle's data; only called once the inflater holds no input.
	private void fill() throws IOException
	{
		// The inflater still wants input, but this rectangle's data is used up.
		if (pendingInput <= 0)
		{
			throw new IOException("zlib data short");
		}
		// Reads never go past this rectangle: with 300 bytes pending, at most 300 are read, even
		// into a 4096-byte buffer.
		int count = in.read(input, 0, pendingInput < input.length ? pendingInput : input.length);
		if (count < 0)
		{
			throw new EOFException();
		}
		pendingInput -= count;
		inputEnd = count;
		inflater.setInput(input, 0, count);
	}
}
