package art.servers.etdserver.protocols.skp3;

import art.servers.etdserver.Shared;

/**
 * One SKP3 frame as it comes from the counter, read in order through an internal cursor.
 *
 * Frame layout (all values are bytes, multi-byte fields big-endian):
 *
 *   7E | payload | crc | 7E
 *
 * - 7E (FLAG_CHAR) opens and closes the frame; a bare 7E never appears between them.
 * - Between the flags, every 7D is sent as 7D 5D and every 7E as 7D 5E; this applies to the
 *   payload and to the crc byte alike.
 * - crc is the sum of the unescaped payload values modulo 256.
 *
 * Payloads the analyser reads:
 * - serial number reply : serial u16 | 01
 * - status reply        : serial u16 | 0C | n u8 | n x (group u16, code u16)
 * - traffic data reply  : serial u16 | 20 | measured code u8 | flags u8 | measurement id u16 |
 *                         timestamp u32 (epoch seconds) | n u8 |
 *                         n x (identifier u16, aux u8, value u16)
 *   where aux holds the decimals of the value in its high nibble and bits 16-19 of the value in
 *   its low nibble (see SKP3_TrafficData).
 */
public class SKP3_Message
{
	// Raw frame, flags included, as unsigned values
	private int[] data = new int[0];
	
	// Unescaped payload, without flags and crc; filled by check
	private int[] payload = new int[0];
	
	// Read position inside the payload
	private int index = 0;
	
	public SKP3_Message()
	{
	}
	
	/**
	 * Stores the frame as received, flags included. Bytes are kept unsigned, so 0xFE is 254.
	 */
	public void setData(byte[] data)
	{
		this.data = new int[data.length];
		for (int i = 0; i < data.length; i ++)
		{
			this.data[i] = data[i] & 0xFF;
		}
		
		reset();
	}
	
	/**
	 * Moves the read position back to the start of the payload.
	 */
	public void reset()
	{
		index = 0;
	}
	
	/**
	 * Checks both flags, removes the escapes and compares the crc with the sum of the payload.
	 * On success the payload is ready to be read from its first value.
	 */
	public void check() throws Exception
	{
		// Shortest frame: two flags and the crc
		if (data.length < 3)
			throw new Exception(Shared.getMessage("Message length incorrect"));
		
		if (data[0] != SKP3_ProtocolAnalyser.FLAG_CHAR || data[data.length - 1] != SKP3_ProtocolAnalyser.FLAG_CHAR)
			throw new Exception(Shared.getMessage("Message flags incorrect"));
		
		// Everything between the flags is unescaped, so an escaped crc is handled as well
		int[] content = new int[data.length - 2];
		int length = 0;
		for (int i = 1; i < data.length - 1; i ++)
		{
			if (data[i] == SKP3_ProtocolAnalyser.MASK_CHAR)
			{
				// An escape must be followed by 5D or 5E before the closing flag
				if (i + 1 >= data.length - 1)
					throw new Exception(Shared.getMessage("Message escape incorrect"));
				
				if (data[i + 1] == 0x5D)
					content[length ++] = SKP3_ProtocolAnalyser.MASK_CHAR;
				else if (data[i + 1] == 0x5E)
					content[length ++] = SKP3_ProtocolAnalyser.FLAG_CHAR;
				else
					throw new Exception(Shared.getMessage("Message escape incorrect"));
				
				i ++;
			}
			else
			{
				content[length ++] = data[i];
			}
		}
		
		// The last unescaped value is the crc
		if (length < 1)
			throw new Exception(Shared.getMessage("Message length incorrect"));
		
		payload = new int[length - 1];
		System.arraycopy(content, 0, payload, 0, payload.length);
		
		if (SKP3_ProtocolAnalyser.crc(payload) != content[length - 1])
			throw new Exception(Shared.getMessage("Message crc incorrect"));
		
		index = 0;
	}
	
	/**
	 * Unsigned 8-bit value. Reading past the payload end throws ArrayIndexOutOfBoundsException.
	 */
	public int readByte() throws Exception
	{
		return payload[index ++];
	}
	
	/**
	 * Unsigned 16-bit big-endian value: 0x12, 0x34 gives 0x1234.
	 */
	public int readShortHigh() throws Exception
	{
		return (readByte() << 8) + readByte();
	}
	
	/**
	 * Signed 32-bit big-endian value: 0x00, 0x00, 0x01, 0x00 gives 256.
	 */
	public int readIntHigh() throws Exception
	{
		return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
	}
}
