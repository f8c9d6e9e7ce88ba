package art.library.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers.
 */
public class NumberUtils 
{
	/**
	 * Rounds half up to the given number of decimals, e.g. (2.675, 2) gives 2.68. NaN and infinite
	 * values are returned unchanged.
	 */
	public static double ajustarDecimales(double value, int decimals) 
	{
		if (Double.isNaN(value) || Double.isInfinite(value)) return value;
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
	
	
	/**
	 * Same rounding for float values, taken from their shortest decimal text.
	 */
	public static float ajustarDecimales(float value, int decimals) 
	{
		if (Float.isNaN(value) || Float.isInfinite(value)) return value;
		return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
	}
}
