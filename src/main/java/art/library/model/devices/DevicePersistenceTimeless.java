package art.library.model.devices;

import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of a device in the timeless database: one row per identifier, holding the current device.
 * The key columns copy the device when the row is built and are not part of the JSON, so a row
 * read back has only the device.
 */
@JsonRootName(value = "Device persistence timeless")
@Table(name = "devices_timeless", json = "value", log = true)
public class DevicePersistenceTimeless {
	@JsonIgnore	@Column(
		name = "identifier",
		primary = true,
		notnull = true
	)					public String identifier				= null;
	// Class name of the device, e.g. art.library.model.devices.etd.Etd
	@JsonIgnore	@Column(
		name = "type",
		notnull = true,
		index = "CREATE INDEX IF NOT EXISTS devices_timeless_index_1 ON devices_timeless (type)"
	)					public String type						= null;
	
	@JsonProperty(value = "Device")
	public Device device										= null;
	
	
	public DevicePersistenceTimeless() {
	}
	
	
	public DevicePersistenceTimeless(Device device) {
		this.identifier = device.getIdentifier();
		this.type = device.getClass().getName();
		this.device = device;
	}
	
	
	/**
	 * Devices of the rows read from the timeless database, in the same order; rows without a device
	 * are skipped.
	 */
	public static List<Device> getDevices(List<Object> lobject) {
		List<Device> result = new ArrayList<Device>();
		for (Object object : lobject) {
			Device device = ((DevicePersistenceTimeless) object).device;
			if (device != null) result.add(device);
		}
		return result;
	}
}
