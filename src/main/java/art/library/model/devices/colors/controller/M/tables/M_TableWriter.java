package art.library.model.devices.colors.controller.M.tables;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the bytes that write a table to the controller: STX, the table's own elements, the end
 * of block mark and ETX. Every element is one byte; a string is its length followed by its
 * ISO-8859-1 characters, as M_TableReader reads it.
 */
public class M_TableWriter {
	public static final int STX											= 0x02;
	public static final int ETX											= 0x03;
	public static final int EOB12										= 0x12;
	
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	
	public M_TableWriter() {
	}
	
	public void STX() {
		output.write(STX);
	}
	
	public void ETX() {
		output.write(ETX);
	}
	
	public void EOB12() {
		output.write(EOB12);
	}
	
	/**
	 * Throws for a value that does not fit in one byte, rather than writing it cut.
	 */
	public void write(int value) throws Exception {
		if ((value < 0) || (value > 255)) {
			throw new Exception("Value out of range: " + value);
		}
		output.write(value);
	}
	
	// Throws for more than 255 bytes or for characters outside ISO-8859-1.
	public void writeString(String value) throws Exception {
		if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(value)) {
			throw new Exception("Invalid characters: " + value);
		}
		byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
		write(bytes.length);
		output.write(bytes);
	}
	
	public byte[] toByteArray() {
		return output.toByteArray();
	}
}
