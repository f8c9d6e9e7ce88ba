package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Calendar entry of the area. The area keys it by the local day of its timestamp.
 */
public class AreaConfigurationCalendarStrategy {
	
	// Milliseconds since the epoch; any time within the day selects that day.
	@JsonProperty("Timestamp")
	public long timestamp = 0;
}
