/*
 * Maps the "Detail" block of the configuration through Jackson, keyed by the readable names in the
 * annotations. It holds the ETD, ETD SCP and DPS device lists plus timing settings. Keys missing
 * from the JSON leave these defaults in place. The two lookups scan their list for an identifier
 * ignoring case, returning null when nothing matches and also when any exception occurs, such as a
 * null list.
 */
package art.servers.etdserver.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonRootName(value = "Detail")
public class ConfigurationDetail {
	
	// ************************************************************************************************
	// *** ATTRIBUTES **********************************************************************************
	// ************************************************************************************************
	
	@JsonProperty("Seconds reading diamond raw vehicles")
	public int secondsReadingRawVehicles = 300;
	
	/**
	 * Default 600 seconds, that is 10 minutes.
	 */
	@JsonProperty("Seconds for offline")
	public int secondsForOffline = 600;

	@JsonProperty("Etd")
	public List<ConfigurationEtd> letd = new ArrayList<ConfigurationEtd>();
	
	@JsonProperty("Etd SCP")
	public List<ConfigurationDetail_Etd> letdScp = new ArrayList<ConfigurationDetail_Etd>();
	
	@JsonProperty("DPS")
	public List<ConfigurationDPS> ldps = new ArrayList<ConfigurationDPS>();
	
	/**
	 * Default 180 minutes, that is 3 hours.
	 */
	@JsonProperty("Minutes activate alarm no data")
	public int minutesAlarmNoData = 180;

	
	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************
	
	@JsonIgnore
	public ConfigurationEtd getConfigurationEtd(String identifier) {
		
		// The first match is returned. A null argument matches nothing, but an entry with a null
		// identifier throws before any later entry is checked, giving null.
		try {
			for(ConfigurationEtd configurationEtd:this.letd)
				if (configurationEtd.identifier.equalsIgnoreCase(identifier)) return configurationEtd;
			return null;
		}catch(Exception e) {return null;}
	}
	
	
	@JsonIgnore
	public ConfigurationDetail_Etd getConfigurationEtd_SCP(String identifier) {
		try {
			for(ConfigurationDetail_Etd configurationEtd:this.letdScp)
				if (configurationEtd.identifier.equalsIgnoreCase(identifier)) return configurationEtd;
			return null;
		}catch(Exception e) {return null;}
	}
	
}
