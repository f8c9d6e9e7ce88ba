package art.servers.etdserver;

import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.servers.configuration.Configuration;

/**
 * Model of the ETD server: every Etd stored in the timeless database, loaded when the model is
 * created.
 */
public class Model extends art.library.model.Model {

	public Model(Configuration configuration) throws Exception {
		super(configuration);
		ldevice.addAll(getDevicesTimeless("type", Etd.class.getName()));
	}
	
	
	/**
	 * An Etd carries the time of its measurement in its status, so that time counts as well as the
	 * last status update set on it; controllers that do not set the latter still get their periods
	 * into the historical table.
	 */
	@Override
	protected long getStatusTimestamp(Device device) {
		long timestamp = super.getStatusTimestamp(device);
		if (device instanceof Etd && ((Etd) device).getDeviceStatus() != null) {
			timestamp = Math.max(timestamp, ((Etd) device).getDeviceStatus().measurementTimestamp);
		}
		return timestamp;
	}
}
