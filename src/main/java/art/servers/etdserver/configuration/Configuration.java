/*
 * Extends the common server configuration with a "Detail" block, read by Jackson under the root
 * name "Configuration"; detail stays null when the block is absent.
 */
package art.servers.etdserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Configuration")
public class Configuration extends art.servers.configuration.Configuration {

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	@JsonProperty("Detail")
	public ConfigurationDetail detail = null;

}
