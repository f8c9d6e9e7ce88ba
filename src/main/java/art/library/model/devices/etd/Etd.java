package art.library.model.devices.etd;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceConfiguration;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * ETD (traffic data station): a device that counts and classifies the traffic of its lanes and
 * reports it once per integration period. Its information is an EtdInformation, its status the
 * EtdStatus of the last period and its alarms an EtdAlarms; a new Etd already holds all three.
 */
@JsonRootName(value = "Etd")
public class Etd extends Device<EtdInformation, DeviceConfiguration, EtdStatus, EtdAlarms> {

	public Etd() {
		super();
		information = new EtdInformation();
		status = new EtdStatus();
		alarms = new EtdAlarms();
	}
}
