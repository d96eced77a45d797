public class Region
{
	public int	code;

	public int	startValue;

	public int	endValue;

	public int	step;

	public int	extra;

	public int	limit;

	public boolean flag = false;

	public String text = null;

	public Region(int cod, String txt)
	{
		this.code = cod;
		this.text = txt;
	}

	public Region(int cod, int low, int high, int step)
	{
		code = cod;
		startValue = low;
		endValue = high;
		this.step = step;
	}

	/**
	 * This form reuses fields: region goes to endValue, countryIndex to step, citiesIndex to
	 * extra, citiesCount to limit.
	 */
	public Region(int cod, int region, int countryIndex, int citiesIndex, int citiesCount, boolean supportsBellcore)
	{
		this.code = cod;
		endValue = region;
		step = countryIndex;
		extra = citiesIndex;
		limit = citiesCount;
		flag = supportsBellcore;
	}
}
