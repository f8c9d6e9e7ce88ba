package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Alarms every device has. An alarm is active while its value is above zero; Device.setAlarm
 * stores the time it was raised. Device types add their own alarms as further public long fields.
 */
@JsonRootName(value = "Device alarms")
@JsonPropertyOrder(value = {"Severity", "Alarm offline", "Alarm invalid"})
public class DeviceAlarms {
	@JsonProperty(value = "Alarm offline")
	public long alarm_offline = 0;			// No hay comunicacion con el dispositivo
	@JsonProperty(value = "Alarm invalid")
	public long alarm_invalid = 0;			// El dispositivo responde con datos no validos
	
	
	// Written for readers of the JSON only; it is computed again from the alarms on every write.
	@JsonProperty(value = "Severity", access = JsonProperty.Access.READ_ONLY)
	public int getSeverity() {
		return getServerityAlarm();
	}
	
	
	// Returns every alarm to the inactive state of zero.
	@JsonIgnore
	public void clear() {
		alarm_offline = 0;
		alarm_invalid = 0;
	}
	
	
	// Highest weight among the active alarms, from 0 (none) to 5: a device that does not answer
	// ranks highest, one that answers with invalid data next.
	@JsonIgnore
	public int getServerityAlarm() {
		int result = 0;
		if (alarm_invalid > 0) result = Math.max(result, 4);
		if (alarm_offline > 0) result = Math.max(result, 5);
		return result;
	}
}
