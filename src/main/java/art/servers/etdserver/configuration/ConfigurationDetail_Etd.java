/*
 * Describes one "Etd SCP" entry, found by getConfigurationEtd_SCP through its identifier. It holds
 * data folders, header, pk, a nested SCP connection block and a lane count. JsonPropertyOrder
 * fixes the key order when written back to JSON. Every field defaults to null, so an absent key
 * reads as null.
 */
package art.servers.etdserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
    "Identifier",
    "Data folder",
    "Export data folder",
    "Header",
    "Pk",
    "SCP",
	"Lanes",
	"Original data folder"
})
public class ConfigurationDetail_Etd {

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************	
	
    @JsonProperty("Identifier")
	public String identifier = null;
	
	@JsonProperty("Data folder")
	public String dataFolder = null;
	
	@JsonProperty("Export data folder")
	public String exportDataFolder = null;
	
	@JsonProperty("Header")
	public String header = null;
	
	@JsonProperty("Pk")
	public String pk = null;
	
	@JsonProperty("SCP")
	public ConfigurationDetail_SCP scp = null;
	
	// Integer rather than int, so an absent lane count stays null instead of becoming 0.
	@JsonProperty("Lanes")
	public Integer lanes = null;
	
	@JsonProperty("Original data folder")
	public String originalDataFolder = null;
	
}
