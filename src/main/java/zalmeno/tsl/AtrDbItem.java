package zalmeno.tsl;

/**
 * One smart-card ATR of the certificate database white or black list.
 */
public class AtrDbItem
{
	private final String atr;

	public AtrDbItem(String atr)
	{
		this.atr = atr;
	}

	public String getAtr()
	{
		return atr;
	}
}
