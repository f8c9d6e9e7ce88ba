package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A measurement point of the area, found by its identifier ignoring case.
 */
public class AreaConfigurationMeasurementPoint {
	
	@JsonProperty("Identifier")
	public String identifier = null;
}
