package art.library.utils.common;

/**
 * Conversions between protocol frames held as int values (0..255) and byte arrays.
 */
public class ArrayUtils 
{
	/**
	 * Keeps the low 8 bits of each value.
	 */
	public static byte[] toByteArray(int[] values) 
	{
		byte[] result = new byte[values.length];
		for (int i=0; i<values.length; i++) result[i] = (byte) values[i];
		return result;
	}
	
	
	/**
	 * Unsigned: byte 0xFF gives 255.
	 */
	public static int[] toIntArray(byte[] values) 
	{
		int[] result = new int[values.length];
		for (int i=0; i<values.length; i++) result[i] = values[i] & 0xFF;
		return result;
	}
}
