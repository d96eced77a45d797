/**
 * Base for block digests: update fills a buffer of getBlockSize bytes and passes each full block
 * to processBlock, while digest gives finish the leftover bytes and their count without resetting
 * anything. getBlockSize runs inside this constructor, before any subclass fields are set.
 */
public abstract class DigestBase
{

	private byte[] buffer;

	private int bufferPos;

	private int byteCount;

	private int blockSize;

	/**
	 * Caps byteCount so getBitLength still fits an int: 268435455 * 8 = 2147483640.
	 */
	private static final int MAX_LENGTH = 268435455;

	protected DigestBase()
	{
		blockSize = getBlockSize();
		buffer = new byte[blockSize];
	}

	protected int getBitLength()
	{
		return byteCount * 8;
	}

	public void reset()
	{
		bufferPos = 0;
		byteCount = 0;
	}

	public void update(byte[] data, int offset, int length) throws InputTooLongException
	{
		byteCount += length;
		if (byteCount > MAX_LENGTH)
		{
			throw new InputTooLongException(ErrorMessages.get(25));
		}

		int blockSize = this.blockSize;

		// Because of >=, an exactly filled buffer is processed at once, so bufferPos stays below
		// blockSize.
		while (length >= blockSize - bufferPos)
		{
			int diff = blockSize - bufferPos;
			System.arraycopy(data, offset, buffer, bufferPos, diff);
			processBlock(buffer);
			length -= diff;
			offset += diff;
			bufferPos = 0;
		}
		if (length > 0)
		{
			System.arraycopy(data, offset, buffer, bufferPos, length);
			bufferPos += length;
		}
	}

	public byte[] digest()
	{
		return finish(buffer, bufferPos);
	}

	public abstract byte[] finish(byte[] data, int length);

	protected abstract void processBlock(byte[] buf);

	protected abstract int getBlockSize();

}
