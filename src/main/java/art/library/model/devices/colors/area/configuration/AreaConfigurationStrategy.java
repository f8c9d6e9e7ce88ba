package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A strategy of the area, found by its number.
 */
public class AreaConfigurationStrategy {
	
	@JsonProperty("Number")
	public int number = 0;
}
