/*
 * Holds the connection settings nested under "SCP" in an Etd SCP entry: address, port and login
 * credentials, written in that key order. Address and port default to null; username and password
 * fall back to built-in values when their keys are absent.
 */
package art.servers.etdserver.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
    "Address",
    "Port",
    "Username",
    "Password"
})
public class ConfigurationDetail_SCP {

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************	
	
    
	@JsonProperty("Address")
	public String address = null;
	
	// Integer, so a missing port reads as null rather than 0.
	@JsonProperty("Port")
	public Integer port = null;
	
	@JsonProperty("Username")
	public String username = "scpuser";
	
	@JsonProperty("Password")
	public String password = "CHANGE_ME";
	
}
