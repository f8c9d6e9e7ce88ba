package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * "Listener" block of the server configuration: the interop server.
 */
public class ConfigurationListener 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	/**
	 * TCP port the interop requests are answered on, on every local address.
	 */
	@JsonProperty("Port")
	public int port = 0;
	
}
