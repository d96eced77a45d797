/**
 * Colours of the 8-bit true-colour format asked for in the handshake: red 3 bits at shift 0, green
 * 3 bits at shift 3, blue 2 bits at shift 6. Levels are scaled to 0..255; packed as 0xRRGGBB.
 */
public class ColorTable
{

	public int[]	packedColors	= new int[256];

	public int[]	redLevels		= new int[256];

	public int[]	greenLevels		= new int[256];

	public int[]	blueLevels		= new int[256];

	public ColorTable()
	{
		for (int i = 0; i < 256; i++)
		{
			// Scales a 3-bit level to 0..255: level 7 gives 255, level 3 gives 765 / 7 = 109.
			redLevels[i] = (i & 7) * 255 / 7;
			greenLevels[i] = ((i >> 3) & 7) * 255 / 7;
			blueLevels[i] = ((i >> 6) & 3) * 255 / 3;
			packedColors[i] = (redLevels[i] << 16) | (greenLevels[i] << 8) | blueLevels[i];
		}
	}
}
