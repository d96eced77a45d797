/**
 * RC4. The keystream continues across calls to process, so one instance can serve a stream.
 */
public class StreamCipher
{

	/** The bundled key, loaded by callers from the resources. */
	public static byte[]	key;

	private int[]			state	= new int[256];

	private int				x;

	private int				y;

	/**
	 * Calling init again restarts the keystream from the key's beginning.
	 */
	public void init(byte[] key) throws CipherException
	{
		if (key == null || key.length == 0)
		{
			throw new CipherException("no key");
		}
		for (int i = 0; i < 256; i++)
		{
			state[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats across the 256 steps; a 5-byte key is read at positions i % 5.
			j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public byte[] process(byte[] data)
	{
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			// The output has the input's length, and the same call both encrypts and decrypts.
			out[i] = (byte) (data[i] ^ state[(state[x] + state[y]) & 0xff]);
		}
		return out;
	}
}
