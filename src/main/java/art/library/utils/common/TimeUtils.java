package art.library.utils.common;

import java.util.Calendar;

/**
 * Time helpers.
 */
public class TimeUtils 
{
	/**
	 * Start (ms) of the current period, with periods counted from local midnight, e.g. a 60 s
	 * period at 10:05:20 gives 10:05:00 and a 900 s period gives 10:00:00.
	 */
	public static long thisperiod(int period) 
	{
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long midnight = calendar.getTimeInMillis();
		long length = period * 1000L;
		return midnight + ((now - midnight) / length) * length;
	}
}
