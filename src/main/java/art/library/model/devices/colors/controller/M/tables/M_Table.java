package art.library.model.devices.colors.controller.M.tables;

import art.library.model.Model;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import java.util.Arrays;

/**
 * A configuration table of an M controller. The table is loaded as read from the controller, one
 * byte (0 to 255) per element, and read into the configuration by deserialize; serialize gives
 * the bytes that write it back to the controller.
 */
public abstract class M_Table {
	// Name used in messages, e.g. "M-Table-DemandsExpressions".
	public String name = null;
	
	// Null until the table is loaded.
	public int[] data = null;
	
	public M_Table() {
	}
	
	public void load(int[] data) {
		this.data = data;
	}
	
	/**
	 * Checks that the table is loaded; each table then reads its own layout from data.
	 */
	public void deserialize(M_ControllerConfiguration controllerConfiguration, M_SubcontrollerConfiguration actualSubcontrollerConfiguration) throws Exception {
		if (data == null) {
			throw new Exception(Model.configuration.getMessage("Table not loaded") + ": " + name);
		}
	}
	
	public abstract byte[] serialize(M_ControllerConfiguration controllerConfiguration, M_SubcontrollerConfiguration actualSubcontrollerConfiguration) throws Exception;
	
	/**
	 * A table with nothing to write: length bytes, each one set to value, e.g. (0, 4) gives
	 * 00 00 00 00.
	 */
	protected byte[] emptyTable(int value, int length) {
		byte[] result = new byte[length];
		Arrays.fill(result, (byte) value);
		return result;
	}
}
