package art.servers.configuration;

import art.library.persistence.PersistenceDatabaseParameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Root element "Configuration" of a server's configuration file: the general block, the interop
 * listener and the databases. Each server extends it with its own blocks.
 */
@JsonRootName(value = "Configuration")
public class Configuration 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	@JsonProperty("General")
	public ConfigurationGeneral general = new ConfigurationGeneral();
	
	@JsonProperty("Listener")
	public ConfigurationListener listener = new ConfigurationListener();
	
	/**
	 * Only the "Timeless" and "Historical" areas are connected.
	 */
	@JsonProperty("Database")
	public List<PersistenceDatabaseParameters> database = new ArrayList<PersistenceDatabaseParameters>();
	
	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Message in the default language.
	 */
	public String getMessage(String key) 
	{
		return getMessage(general.language, key);
	}
	
	
	/**
	 * Messages are held in their own text, so the key itself is the message in any language; a
	 * null key gives null.
	 */
	public String getMessage(String language, String key) 
	{
		return key;
	}
}
