package art.servers.etdserver.protocols.skp3;

import art.library.utils.common.ArrayUtils;

/**
 * Builds the SKP3 requests sent to the counter. Each request is one frame:
 *
 *   7E | payload | crc | 7E
 *
 * with crc the sum of the unescaped payload modulo 256, and every 7D or 7E between the flags
 * (payload and crc) sent as 7D 5D or 7D 5E. Payloads (big-endian):
 *
 * - read serial number : serial u16 (0 when unknown) | 01
 * - read status        : serial u16 | 0C
 * - read traffic data  : serial u16 | 20 | timestamp u32 (epoch seconds, 0 = current period) |
 *                        number of periods u8
 *
 * The counter answers with the same command code (see SKP3_Message).
 */
public class SKP3_ProtocolConstructor
{
	private static final int CODE_SERIAL_NUMBER = 0x01;
	private static final int CODE_STATUS = 0x0C;
	private static final int CODE_TRAFFIC_DATA = 0x20;
	
	public static byte[] readSerialNumber(int serial) throws Exception
	{
		int[] payload = new int[3];
		payload[0] = (serial >> 8) & 0xFF;
		payload[1] = serial & 0xFF;
		payload[2] = CODE_SERIAL_NUMBER;
		
		return createMessage(payload);
	}
	
	public static byte[] readStatus(int serial) throws Exception
	{
		int[] payload = new int[3];
		payload[0] = (serial >> 8) & 0xFF;
		payload[1] = serial & 0xFF;
		payload[2] = CODE_STATUS;
		
		return createMessage(payload);
	}
	
	/**
	 * The timestamp is given in milliseconds and sent in seconds; 0 asks for the current period.
	 */
	public static byte[] readCurrentTrafficData(int serial, long timestamp, int periods) throws Exception
	{
		long seconds = timestamp / 1000L;
		
		int[] payload = new int[8];
		payload[0] = (serial >> 8) & 0xFF;
		payload[1] = serial & 0xFF;
		payload[2] = CODE_TRAFFIC_DATA;
		payload[3] = (int)((seconds >> 24) & 0xFF);
		payload[4] = (int)((seconds >> 16) & 0xFF);
		payload[5] = (int)((seconds >> 8) & 0xFF);
		payload[6] = (int)(seconds & 0xFF);
		payload[7] = periods & 0xFF;
		
		return createMessage(payload);
	}
	
	/**
	 * Adds the crc, escapes payload and crc, and puts the flags around them.
	 */
	private static byte[] createMessage(int[] payload) throws Exception
	{
		int[] content = new int[payload.length + 1];
		System.arraycopy(payload, 0, content, 0, payload.length);
		content[payload.length] = SKP3_ProtocolAnalyser.crc(payload);
		
		int[] masked = applyMask(content);
		
		int[] result = new int[masked.length + 2];
		result[0] = SKP3_ProtocolAnalyser.FLAG_CHAR;
		System.arraycopy(masked, 0, result, 1, masked.length);
		result[result.length - 1] = SKP3_ProtocolAnalyser.FLAG_CHAR;
		
		return ArrayUtils.toByteArray(result);
	}
	
	/**
	 * Escapes every value: 7D becomes 7D 5D and 7E becomes 7D 5E. For example, [5, 126, 7]
	 * becomes [5, 125, 94, 7].
	 */
	private static int[] applyMask(int[] command)
	{
		int newLength = command.length;
		for (int i = 0; i < command.length; i ++)
		{
			if (command[i] == SKP3_ProtocolAnalyser.MASK_CHAR || command[i] == SKP3_ProtocolAnalyser.FLAG_CHAR)
				newLength ++;
		}
		
		int[] result = new int[newLength];
		int index = 0;
		for (int i = 0; i < command.length; i ++)
		{
			if (command[i] == SKP3_ProtocolAnalyser.MASK_CHAR)
			{
				result[index ++] = SKP3_ProtocolAnalyser.MASK_CHAR;
				result[index ++] = 0x5D;
			}
			else if (command[i] == SKP3_ProtocolAnalyser.FLAG_CHAR)
			{
				result[index ++] = SKP3_ProtocolAnalyser.MASK_CHAR;
				result[index ++] = 0x5E;
			}
			else
			{
				result[index ++] = command[i];
			}
		}
		
		return result;
	}
}
