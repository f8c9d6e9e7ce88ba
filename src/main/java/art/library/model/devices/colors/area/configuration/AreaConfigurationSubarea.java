package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of junctions; the junctions are held by identifier.
 */
public class AreaConfigurationSubarea {
	
	@JsonProperty("Identifier")
	public String identifier = null;
	
	@JsonProperty("Junctions")
	public List<String> ljunction = new ArrayList<String>();
}
