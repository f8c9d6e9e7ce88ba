package art.servers.etdserver.protocols.skp3;

/**
 * One entry of a traffic data reply: identifier u16, aux u8, value u16 (big-endian).
 *
 * - cfg is the high nibble of aux: the number of decimals of the value, so cfg 1 with value 875
 *   gives 87.5 and cfg 0 gives the value unchanged.
 * - value is the 16-bit field plus the low nibble of aux as bits 16-19, so up to 1048575.
 */
public class SKP3_TrafficData
{
	public int identifier = 0;
	public int cfg = 0;
	public int value = 0;
	
	public SKP3_TrafficData()
	{
	}
	
	/**
	 * The value with its decimals applied.
	 */
	public double getValue()
	{
		return value / Math.pow(10, cfg);
	}
}
