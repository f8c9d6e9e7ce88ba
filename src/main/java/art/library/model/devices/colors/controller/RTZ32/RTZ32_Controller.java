package art.library.model.devices.colors.controller.RTZ32;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceAlarms;
import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.DeviceStatus;

/**
 * RTZ32 traffic controller, as the rtz server stores it, with its RTZ32 information block.
 */
public class RTZ32_Controller extends Device<RTZ32_ControllerInformation, DeviceConfiguration, DeviceStatus, DeviceAlarms> {

	public RTZ32_Controller() {
		super();
		information = new RTZ32_ControllerInformation();
		alarms = new DeviceAlarms();
	}
}
