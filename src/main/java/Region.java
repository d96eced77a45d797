public class Region
{
	public int	code;

	public int	startValue;

	public int	endValue;

	public int	y;

	public int	width;

	public int	height;

	public boolean incremental = false;

	public String text = null;

	public Region(int cod, String txt)
	{
		this.code = cod;
		this.text = txt;
	}

	public Region(int cod, int low, int high, int y)
	{
		code = cod;
		startValue = low;
		endValue = high;
		this.y = y;
	}

	/**
	 * A rectangle: x goes to endValue.
	 */
	public Region(int cod, int x, int y, int width, int height, boolean incremental)
	{
		this.code = cod;
		endValue = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.incremental = incremental;
	}
}
