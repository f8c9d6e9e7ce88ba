/*
 * Holds one SICDV frame as int fields and either serialises it or parses its payload. Request
 * builders fill the header fields and information, then createMessage lays them out, appends a
 * two-byte table-driven CRC and returns bytes. The analyser instead consumes information through
 * the read methods, which share a private cursor that only moves forward. Multi-byte values are
 * little-endian. The CRC table is static and shared by all instances, so calculateCRCTable must
 * run once before any checksum.
 */
package art.servers.etdserver.protocols.sicdv;

import art.library.utils.common.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class SicdvPDU {

	public int stx;
	public int crc1;
	public int crc2;
	public int sourceAddress;
	public int destinationAddress;
	public int ucIdentifier;
	public int msgIdentifier;
	/**
	 * Payload values; createMessage writes its length as the frame's length byte, and the read
	 * methods walk it from index.
	 */
	public int[]  information = new int [0];
	private int index = 0;

	public void checkOrder(SicdvPDU request) throws Exception {

	}


	/**
	 * Returns the next payload value and advances the cursor; reading past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int readByte() throws Exception {
		return information[index++];
	}
	
	public int readShort() throws Exception {
		// Low byte first: payload 0x34, 0x12 yields 0x1234.
		return readByte() + (readByte()<<8);
	}
	
	public int readInt() throws Exception {
		return readByte() + (readByte()<<8) + (readByte()<<16) + (readByte()<<24);
	}
	
	public long readLong() throws Exception {
		long res = readByte();
		res += ((long)readByte())<<8;
		res += ((long)readByte())<<16;
		res += ((long)readByte())<<24;
		res += ((long)readByte())<<32;
		res += ((long)readByte())<<40;
		res += ((long)readByte())<<48;
		res += ((long)readByte())<<56;
		return res;
	}

	
	/**
	 * Copies everything from the cursor to the end without advancing the cursor, so eof stays
	 * false afterwards unless it was already true.
	 */
	public int[] readFully() throws Exception {
		int[] resultado = new int[information.length - index];
		System.arraycopy(information, index, resultado, 0, resultado.length);
		return resultado;
	}
	
	public int[] readIntArray(int count) throws Exception {
		int[] resultado = new int[count];
		System.arraycopy(information, index, resultado, 0, resultado.length);
		index += count;
		return resultado;
	}
	
	/**
	 * The terminator is consumed but not returned; if no value equals limit, the reads run off the
	 * end and throw.
	 */
	public int[] readIntArrayUntilValue(int limit) throws Exception {
		List<Integer> list = new ArrayList<Integer>();
		int value = readByte();
		while (value != limit) {
			list.add(value);
			value = readByte();
		}
		int[] result = new int[list.size()];
		for (int i=0;i<list.size();i++) result[i] = list.get(i);

		return result;
	}

	public boolean eof() {
		return index == information.length;
	}
	
	public byte[] createMessage() throws Exception {
		// Layout: start byte, payload length, source, destination, unit id low then high byte,
		// message id, payload, then CRC low then high; the 9 covers seven header bytes and two CRC
		// bytes.
		int[] result = new int [9 + information.length];
		int index = 0;
		result[index++] = stx;
		result[index++] = information.length;
		result[index++] = sourceAddress;
		result[index++] = destinationAddress;
		result[index++] = (ucIdentifier & 0xFF);
		result[index++] = (ucIdentifier >> 8);
		result[index++] = msgIdentifier;
		for (int i=0;i<information.length;i++) {
			result[index++] = information[i];
		}
		// The CRC covers the length byte through the last payload byte and leaves out the start
		// byte; with one payload byte that is positions 1 to 7 of a 10-entry array.
		byte[] crc = checksum(result, 1, index -1);
		result[index++] = crc[0];
		result[index++] = crc[1];
		return ArrayUtils.toByteArray(addStuffing(result));
	}

	
	/**
	 * Maps 0..15 to its ASCII hex digit, so 11 gives 'B'; any other value falls through to '0'.
	 */
	public byte obtenerByte(int valor) {
		try {
			switch(valor) {
			case 0: return (byte)0x30; //0
			case 1: return (byte)0x31; //1
			case 2: return (byte)0x32; //2
			case 3: return (byte)0x33; //3
			case 4: return (byte)0x34; //4
			case 5: return (byte)0x35; //5
			case 6: return (byte)0x36; //6
			case 7: return (byte)0x37; //7
			case 8: return (byte)0x38; //8
			case 9: return (byte)0x39; //9
			case 10: return (byte)0x41; //A
			case 11: return (byte)0x42; //B
			case 12: return (byte)0x43; //C
			case 13: return (byte)0x44; //D
			case 14: return (byte)0x45; //E
			case 15: return (byte)0x46; //F
			}
		} catch (Exception ex) {}
		return (byte)0x30; //0
	}

	
	public byte obtenerByteAscii(byte b) {
		try {
			switch(b) {
			case 0: return (byte)0x30; //0
			case 1: return (byte)0x31; //1
			case 2: return (byte)0x32; //2
			case 3: return (byte)0x33; //3
			case 4: return (byte)0x34; //4
			case 5: return (byte)0x35; //5
			case 6: return (byte)0x36; //6
			case 7: return (byte)0x37; //7
			case 8: return (byte)0x38; //8
			case 9: return (byte)0x39; //9
			case 10: return (byte)0x41; //A
			case 11: return (byte)0x42; //B
			case 12: return (byte)0x43; //C
			case 13: return (byte)0x44; //D
			case 14: return (byte)0x45; //E
			case 15: return (byte)0x46; //F
			}
		} catch (Exception ex) {}
		return (byte)0x30; //0
	}
	
	public byte[] checksum(int[] command, int startposition, int endposition) throws Exception {
		long crc_reg = 0x0000FFFF;
		long rs = 0;
		int p;
		for (p = startposition; p <= endposition; p++) {
			// Each step takes the register's high byte, XORs it with the data byte to pick a table
			// entry, and XORs that entry into the low byte shifted up, which keeps the register at
			// 16 bits.
			rs = (crc_reg & 0xFF00) / 256;
			crc_reg = (crc_reg & 0x00FF) * 256;
			rs = (rs ^ command[p]) & 0x00FF;
			crc_reg = crc_reg ^ crc_table[(int)rs];
		}
		if (crc_reg < 0)
			crc_reg = 65536 + crc_reg;
		long crc = crc_reg;
		byte[] result = new byte[2];
		// The CRC is returned low byte first, the order in which createMessage appends it.
		result[0] = (byte) crc;
		crc = crc/256;
		result[1] = (byte) crc;
		return result;
 	}
	
	private static int[] crc_table = new int[256];

	/**
	 * Each index starts in the high byte and is shifted left eight times, with 0x1021 XORed in
	 * whenever bit 15 was set; subtracting 65536 drops the bit shifted out.
	 */
	public static void calculateCRCTable() {
		long crc = 0;
		for (int i = 0; i <= 255; i++) {
			crc = i * 256;
			for (int k = 1; k <= 8; k++) {
				if ((crc & 0x8000) != 0) {
					crc = crc * 2;
					if (crc >= 65536)
						crc -= 65536;
					crc = crc ^ 0x1021;
				} else {
					crc = crc * 2;
					if (crc >= 65536)
						crc -= 65536;
				}
			}
			crc_table[i] = (int) crc;
		}
	}

	public int[] addStuffing(int[] command) throws Exception {
		return command;
	}
	
	public int[] removeStuffing(int[] command) throws Exception {
		return command;
	}
}
