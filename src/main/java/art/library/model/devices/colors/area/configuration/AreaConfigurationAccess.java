package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * An access of a junction with its movements. junctionFrom names the junction the traffic comes
 * from, or stays null when the access enters from outside the area.
 */
public class AreaConfigurationAccess {
	
	@JsonProperty("Junction from")
	public String junctionFrom = null;
	
	@JsonProperty("Movements")
	public List<AreaConfigurationMovement> lmovement = new ArrayList<AreaConfigurationMovement>();
}
