import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a connection through RC4. Type 1 keys it with the MD5 of the password, type 2 with the
 * password bytes; the keystream runs on across the whole connection.
 */
public class EncryptingOutputStream extends OutputStream
{

	private OutputStream	out;

	private StreamCipher	cipher	= new StreamCipher();

	public EncryptingOutputStream(OutputStream out, String password, int type) throws CipherException, InputTooLongException
	{
		this.out = out;
		cipher.init(pluginKey(password, type));
	}

	// the RC4 key of the plug-in type, for both directions
	static byte[] pluginKey(String password, int type) throws InputTooLongException
	{
		// getBytes uses the platform's default encoding; type 1 keys with the 16-byte MD5, every
		// other type with the raw bytes.
		byte[] key = password.getBytes();
		if (type == 1)
		{
			key = new HashDigest().digest(key, key.length);
		}
		return key;
	}

	public void write(int b) throws IOException
	{
		// Single-byte and block writes share one cipher, so they can be mixed without losing step.
		out.write(cipher.process(new byte[] { (byte) b })[0]);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		// Only the len bytes from off are enciphered, advancing the keystream by exactly len.
		byte[] data = new byte[len];
		System.arraycopy(b, off, data, 0, len);
		out.write(cipher.process(data));
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		out.close();
	}
}
