package art.library.model.devices.colors.controller.M.tables;

/**
 * Reads a loaded table from the start, element by element. A string is its length followed by
 * that many ISO-8859-1 characters, as M_TableWriter writes it. Reading past the end throws, so a
 * table that does not have the expected layout fails instead of giving short values.
 */
public class M_TableReader {
	private final int[] data;
	private int position = 0;
	
	public M_TableReader(int[] data) {
		this.data = data;
	}
	
	public int read() throws Exception {
		if (position >= data.length) {
			throw new Exception("End of table data, position " + position);
		}
		return data[position++];
	}
	
	public String readString() throws Exception {
		int length = read();
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < length; i++) {
			result.append((char) read());
		}
		return result.toString();
	}
}
