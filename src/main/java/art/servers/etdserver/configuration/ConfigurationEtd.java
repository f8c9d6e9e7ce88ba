package art.servers.etdserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Pairs an etd with the DPS whose vehicles it integrates; lookups match Identifier
 * case-insensitively. When "DPS identifier" is missing the server derives it from the etd
 * identifier ("etd-" becomes "dps-").
 */
@JsonPropertyOrder({
    "Identifier",
    "DPS identifier"
})
public class ConfigurationEtd {

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************	
	
    @JsonProperty("Identifier")
	public String identifier = null;
	
	@JsonProperty("DPS identifier")
	public String dpsIdentifier = null;
	
}
