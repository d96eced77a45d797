/*
 * Encrypts single 8-byte blocks with DES in ECB mode without padding, under a key made from the
 * first 8 bytes of the given key with each byte's bits mirrored; a shorter key leaves the missing
 * bytes zero.
 */
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES as VNC authentication uses it: the first 8 key bytes, each with its bit order reversed.
 */
public class DesCipher
{

	private Cipher	cipher;

	public DesCipher(byte[] key)
	{
		byte[] desKey = new byte[8];
		for (int i = 0; i < 8 && i < key.length; i++)
		{
			int b = key[i];
			int r = 0;
			for (int bit = 0; bit < 8; bit++)
			{
				// Bit 0 of the source ends up in bit 7 and so on, so 0x01 becomes 0x80.
				r = (r << 1) | ((b >> bit) & 1);
			}
			desKey[i] = (byte) r;
		}
		try
		{
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES"));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public void encrypt(byte[] src, int srcOff, byte[] dst, int dstOff)
	{
		try
		{
			cipher.doFinal(src, srcOff, 8, dst, dstOff);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
