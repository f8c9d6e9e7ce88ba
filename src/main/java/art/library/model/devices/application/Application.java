package art.library.model.devices.application;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceAlarms;
import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.DeviceStatus;

/**
 * A server registered as a device, so other servers find it in the timeless database: its
 * information gives the service name ("colors", "rtz"...) with the address and port it listens on.
 */
public class Application extends Device<DeviceInformation, DeviceConfiguration, DeviceStatus, DeviceAlarms> {

	public Application() {
		super();
		information = new DeviceInformation();
		alarms = new DeviceAlarms();
	}
}
