package art.servers.etdserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * One DPS whose vehicles are read by a ControllerDPS; the identifier is that of the external DPS
 * device in the model.
 */
@JsonPropertyOrder({
    "Identifier",
    "Polling"
})
public class ConfigurationDPS {

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************	
	
    @JsonProperty("Identifier")
	public String identifier = null;
	
	// Milliseconds between two vehicle requests, unlike the etd polling, which is in seconds.
	@JsonProperty("Polling")
	public int polling = 1000;
	
}
