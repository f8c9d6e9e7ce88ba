package art.library.model.devices;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

/**
 * A device of the model: its information, configuration, status and alarms. Each device type
 * binds the four blocks to its own classes, so a field read through the type is already typed
 * (an Etd's status is an EtdStatus) and JSON reads each block back into that class.
 * 
 * The JSON of a device carries its class name in "@class", so a device held in a field or list
 * of type Device is read back as the device type it was written from.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonPropertyOrder(value = {"Information", "Configuration", "Status", "Alarms", "Last timestamp status update"})
public class Device<I extends DeviceInformation, C extends DeviceConfiguration, S extends DeviceStatus, A extends DeviceAlarms> {

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	// Dates travel as ISO 8601 text with milliseconds and offset, so a value read back gives the same
	// millisecond it was written from in any time zone.
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	
	@JsonProperty(value = "Information")
	public I information = null;
	
	@JsonProperty(value = "Configuration")
	public C configuration = null;
	
	@JsonProperty(value = "Status")
	public S status = null;
	
	@JsonProperty(value = "Alarms")
	public A alarms = null;
	
	// Milliseconds of the status last published for this device; zero means never. It appears in
	// JSON only as the formatted string below.
	@JsonIgnore
	public long lastTimestampStatusUpdate = 0;
	
	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public Device() {
	}
	
	
	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************

	@JsonIgnore
	public String getIdentifier() {
		return information.identifier;
	}
	
	
	@JsonIgnore
	public I getDeviceInformation() {
		return information;
	}
	
	
	@JsonIgnore
	public S getDeviceStatus() {
		return status;
	}
	
	
	@JsonIgnore
	public A getDeviceAlarms() {
		return alarms;
	}
	
	
	// Serialized form of lastTimestampStatusUpdate, formatted by getDate.
	@JsonProperty(value = "Last timestamp status update")
	public String getDateStatusUpdate() {
		return getDate(lastTimestampStatusUpdate);
	}
	
	
	@JsonProperty(value = "Last timestamp status update")
	public void setLastTimestampStatusUpdate(String date) {
		lastTimestampStatusUpdate = Math.max(getTimestamp(date), 0);
	}
	
	
	@JsonIgnore
	public void setLastTimestampStatusUpdate(long timestamp) {
		lastTimestampStatusUpdate = timestamp;
	}
	
	
	@JsonIgnore
	public long getLastTimestampStatusUpdate() {
		return lastTimestampStatusUpdate;
	}
	
	
	// ***************************************************************************************************
	// *** ALARMS ***************************************************************************************
	// ***************************************************************************************************

	/**
	 * Sets the public long field of the alarms with that name: on keeps a value already above zero
	 * (the time the alarm was raised) or stores the current time, off stores zero. An unknown name
	 * throws IllegalArgumentException.
	 */
	public void setAlarm(String name, boolean on) {
		try {
			Field field = alarms.getClass().getField(name);
			if (!on) {
				field.setLong(alarms, 0);
			} else if (field.getLong(alarms) <= 0) {
				field.setLong(alarms, System.currentTimeMillis());
			}
		} catch (NoSuchFieldException | IllegalAccessException exception) {
			throw new IllegalArgumentException(name, exception);
		}
	}
	
	
	/**
	 * Value of the alarm with that name: above zero while it is active. An unknown name throws
	 * IllegalArgumentException.
	 */
	public long getAlarm(String name) {
		try {
			return alarms.getClass().getField(name).getLong(alarms);
		} catch (NoSuchFieldException | IllegalAccessException exception) {
			throw new IllegalArgumentException(name, exception);
		}
	}
	
	
	// ***************************************************************************************************
	// *** INTEROP **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Calls the server that runs this device, at the address and port of its information.
	 */
	public InteropResponse invoke(String method, InteropParameters parameters, int timeout) throws SerializationException {
		return (InteropResponse) Serialization.invoke(method, parameters, information.serverAddress, information.serverPort, timeout);
	}
	
	
	// ***************************************************************************************************
	// *** DATES ****************************************************************************************
	// ***************************************************************************************************

	/**
	 * Text of a timestamp in milliseconds, e.g. "2024-05-03T10:05:00.000+02:00"; getTimestamp reads
	 * it back to the same millisecond.
	 */
	public static String getDate(long timestamp) {
		// A new formatter per call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(DATE_FORMAT).format(timestamp);
	}
	
	
	/**
	 * Milliseconds of a text written by getDate; -1 when the text is null or does not parse.
	 */
	public static long getTimestamp(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
		} catch (Exception exception) {
			return -1;
		}
	}
	
	
	@Override
	public String toString() {
		return information == null ? super.toString() : information.identifier;
	}
}
