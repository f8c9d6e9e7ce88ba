package art.library.model;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.persistence.Persistence;
import art.library.persistence.annotations.Table;
import art.servers.Shared;
import art.servers.configuration.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices a server runs, and the way to the devices of the other servers.
 * 
 * Every device lives in the timeless database as a DevicePersistenceTimeless row (identifier, class
 * name, JSON); the devices of this server are loaded by the subclass of each server. The model keeps
 * one object per device: controllers hand in changed copies through updateDevice, which copies them
 * into that object, stores the device in the timeless database and, when its status timestamp
 * moved, adds a DevicePersistenceHistorical row to the historical table at that timestamp.
 */
public class Model {

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	public static Configuration configuration = null;
	
	// Devices of this server; listener and controller threads read it while the model changes it.
	protected List<Device> ldevice = new CopyOnWriteArrayList<Device>();
	
	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public Model(Configuration configuration) {
		Model.configuration = configuration;
	}
	
	
	// ***************************************************************************************************
	// *** MESSAGES *************************************************************************************
	// ***************************************************************************************************

	/**
	 * Message of the key in that language (null for the default one); the key itself when there is
	 * no configuration yet.
	 */
	public static String getMessage(String language, String key) {
		if (configuration == null) return key;
		return configuration.getMessage(language, key);
	}
	
	
	// ***************************************************************************************************
	// *** DEVICES OF THIS SERVER ***********************************************************************
	// ***************************************************************************************************

	public List<Device> getDevices() {
		return ldevice;
	}
	
	
	// Device of this server with that identifier (ignoring case), or null.
	private Device getDevice(String identifier) {
		if (identifier == null) return null;
		for (Device device : ldevice) {
			if (identifier.equalsIgnoreCase(device.getIdentifier())) return device;
		}
		return null;
	}
	
	
	public boolean existsDevice(String identifier) {
		return getDevice(identifier) != null;
	}
	
	
	/**
	 * Copies newDevice into this server's device with the same identifier (whatever object old is;
	 * callers may pass a copy) and stores it in the timeless database. When the status timestamp of
	 * newDevice is later than the one of the model's device, the device is also added to the
	 * historical table at that timestamp. Returns false, storing nothing, when newDevice equals the
	 * model's device.
	 */
	public boolean updateDevice(Device old, Device newDevice) throws Exception {
		Device device = getDevice(newDevice.getIdentifier());
		if (device == null) {
			throw new Exception(getMessage(null, "Device not found") + ": " + newDevice.getIdentifier());
		}
		
		// The model keeps its own copy, so later changes of the caller's object do not reach it.
		Device copy = Serialization.clone(newDevice);
		long previousTimestamp;
		
		synchronized (device) {
			if (Serialization.toString(device).equals(Serialization.toString(copy))) {
				return false;
			}
			previousTimestamp = getStatusTimestamp(device);
			device.information = copy.information;
			device.configuration = copy.configuration;
			device.status = copy.status;
			device.alarms = copy.alarms;
			device.setLastTimestampStatusUpdate(copy.getLastTimestampStatusUpdate());
		}
		
		Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(copy));
		
		long timestamp = getStatusTimestamp(copy);
		if (timestamp > previousTimestamp) {
			Shared.controllerDatabase.historical_addOrUpdateObject(new DevicePersistenceHistorical<Device>(copy, timestamp));
		}
		
		return true;
	}
	
	
	/**
	 * Adds the device to the historical table at that status timestamp, unless the model's device
	 * already has a status as recent; the model's device itself is not changed. Used for the
	 * statuses that arrive before the newest one.
	 */
	public void updateDeviceStatus(Device device, long timestamp) throws Exception {
		Device modelDevice = getDevice(device.getIdentifier());
		if (modelDevice != null && timestamp <= getStatusTimestamp(modelDevice)) {
			return;
		}
		forceUpdateDeviceStatus(device, timestamp);
	}
	
	
	/**
	 * Adds the device to the historical table at that status timestamp, however old it is; a row
	 * already stored at that timestamp is replaced.
	 */
	public void forceUpdateDeviceStatus(Device device, long timestamp) throws Exception {
		Shared.controllerDatabase.historical_addOrUpdateObject(new DevicePersistenceHistorical<Device>(device, timestamp));
	}
	
	
	/**
	 * Timestamp (milliseconds) of the status the device holds, which is the timestamp of its row in
	 * the historical table: the last status update set on the device. A server whose devices carry
	 * the time in their status reads it there too.
	 */
	protected long getStatusTimestamp(Device device) {
		return device.getLastTimestampStatusUpdate();
	}
	
	
	// ***************************************************************************************************
	// *** DEVICES OF EVERY SERVER **********************************************************************
	// ***************************************************************************************************

	/**
	 * Device with that identifier as stored in the timeless database by the server that runs it.
	 * Throws when there is none.
	 */
	public Device getDeviceExternal(String identifier) throws Exception {
		List<Device> result = getDevicesTimeless("identifier", identifier);
		if (result.isEmpty()) {
			throw new Exception(getMessage(null, "Device not found") + ": " + identifier);
		}
		return result.get(0);
	}
	
	
	/**
	 * Every device of that class (full name) stored in the timeless database.
	 */
	public Device[] getDevicesExternal(String className) throws Exception {
		return getDevicesTimeless("type", className).toArray(new Device[0]);
	}
	
	
	/**
	 * Devices of the timeless rows whose column (identifier or type) equals the value. The first
	 * timeless database that answers is read; when none answers, the last error is thrown. A
	 * database that has no devices table yet has no devices.
	 */
	protected List<Device> getDevicesTimeless(String column, String value) throws Exception {
		Table table = DevicePersistenceTimeless.class.getAnnotation(Table.class);
		String command = "SELECT " + table.json() + " FROM " + table.name() + " WHERE " + column + " = ?";
		
		Exception exception = null;
		for (Persistence persistence : Shared.controllerDatabase.getTimelessPersistance()) {
			PreparedStatement statement = null;
			ResultSet resultset = null;
			try {
				statement = persistence.getPreparedStatement(command);
				statement.setString(1, value);
				resultset = statement.executeQuery();
				List<Object> lobject = new ArrayList<Object>();
				while (resultset.next()) {
					lobject.add(Serialization.deserialize(DevicePersistenceTimeless.class, resultset.getString(1)));
				}
				return DevicePersistenceTimeless.getDevices(lobject);
			} catch (SQLException e) {
				// 42P01: undefined table
				if ("42P01".equals(e.getSQLState())) return new ArrayList<Device>();
				exception = e;
			} catch (Exception e) {
				exception = e;
			} finally {
				try { resultset.close(); } catch (Exception e) {}
				try { statement.close(); } catch (Exception e) {}
			}
		}
		
		if (exception != null) throw exception;
		return new ArrayList<Device>();
	}
}
