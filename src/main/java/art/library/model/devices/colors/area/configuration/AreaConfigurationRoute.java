package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A route through the area. The junctions are held by identifier; the area's sortRoute puts them
 * in driving order, starting at the initial junction.
 */
public class AreaConfigurationRoute {
	
	@JsonProperty("Identifier")
	public String identifier = null;
	
	// Null when the route does not say where it starts.
	@JsonProperty("Initial junction")
	public String initialJunction = null;
	
	@JsonProperty("Junctions")
	public List<String> ljunction = new ArrayList<String>();
}
