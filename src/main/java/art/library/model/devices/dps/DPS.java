package art.library.model.devices.dps;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceAlarms;
import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.DeviceStatus;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * DPS: a vehicle detector run by its own server, which gives the vehicles it detected to whoever
 * asks it through interop (service "dps", operation "getVehicles").
 */
@JsonRootName(value = "DPS")
public class DPS extends Device<DeviceInformation, DeviceConfiguration, DeviceStatus, DeviceAlarms> {

	public DPS() {
		super();
		information = new DeviceInformation();
		alarms = new DeviceAlarms();
	}
}
