package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A movement of an access; numbers are unique over the whole area.
 */
public class AreaConfigurationMovement {
	
	@JsonProperty("Number")
	public int number = 0;
}
