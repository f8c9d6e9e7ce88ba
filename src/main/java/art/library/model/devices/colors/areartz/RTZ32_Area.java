package art.library.model.devices.colors.areartz;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceAlarms;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.DeviceStatus;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Traffic area of the RTZ32 controllers. Its configuration holds the calendar (holidays and
 * periods whose traffic is ignored) and the rush and day hours of each day type.
 */
public class RTZ32_Area extends Device<DeviceInformation, RTZ32_AreaConfiguration, DeviceStatus, DeviceAlarms> {

	public RTZ32_Area() {
		super();
		information = new DeviceInformation();
		configuration = new RTZ32_AreaConfiguration();
		alarms = new DeviceAlarms();
	}
	
	@JsonIgnore
	public RTZ32_AreaConfiguration getDeviceConfiguration() {
		return configuration;
	}
}
