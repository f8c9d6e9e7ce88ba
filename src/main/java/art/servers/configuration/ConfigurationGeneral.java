package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * "General" block of the server configuration.
 */
public class ConfigurationGeneral 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	/**
	 * Default language of messages and of requests that name none, e.g. "en-GB".
	 */
	@JsonProperty("Language")
	public String language = "en-GB";
	
}
