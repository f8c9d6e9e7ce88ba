package art.library.model.devices.colors.areartz.configuration;

import art.library.model.devices.Device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A period of time, from included to excluded. In JSON both ends are dates in the form of
 * Device.getDate.
 */
@JsonPropertyOrder({"From", "To"})
public class RTZ32_AreaConfiguration_Period {
	// Milliseconds since the epoch; 0 means unset, and an unset period contains nothing.
	@JsonIgnore									public long from						= 0;
	@JsonIgnore									public long to							= 0;
	
	@JsonProperty("From")						public String getFrom() {
		return Device.getDate(from);
	}
	@JsonProperty("From")						public void setFrom(String date) {
		from = Math.max(Device.getTimestamp(date), 0);
	}
	@JsonProperty("To")							public String getTo() {
		return Device.getDate(to);
	}
	@JsonProperty("To")							public void setTo(String date) {
		to = Math.max(Device.getTimestamp(date), 0);
	}
	
	@JsonIgnore
	public boolean contains(long timestamp) {
		return (from > 0) && (timestamp >= from) && (timestamp < to);
	}
}
