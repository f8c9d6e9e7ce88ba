package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A junction of the area, run by one subcontroller of a controller, with its position and
 * accesses.
 */
public class AreaConfigurationJunction {
	
	@JsonProperty("Identifier")
	public String identifier = null;
	
	@JsonProperty("Controller")
	public String controller = null;
	
	@JsonProperty("Subcontroller")
	public int subcontroller = 0;
	
	@JsonProperty("X")
	public double x = 0;
	
	@JsonProperty("Y")
	public double y = 0;
	
	@JsonProperty("Accesses")
	public List<AreaConfigurationAccess> laccess = new ArrayList<AreaConfigurationAccess>();
	
	public AreaConfigurationJunction() {
	}
	
	public AreaConfigurationJunction(String identifier, String controller, int subcontroller) {
		this.identifier = identifier;
		this.controller = controller;
		this.subcontroller = subcontroller;
	}
	
	/**
	 * The same access object, not an equal one.
	 */
	@JsonIgnore
	public boolean containsAccess(AreaConfigurationAccess access) {
		for (AreaConfigurationAccess accessConfiguration : laccess) {
			if (accessConfiguration == access) return true;
		}
		return false;
	}
	
	/**
	 * Drops the accesses whose traffic comes from the given junction, compared ignoring case.
	 */
	@JsonIgnore
	public void removeAccessesOfJunction(String identifier) {
		laccess.removeIf(access -> (access.junctionFrom != null) && access.junctionFrom.equalsIgnoreCase(identifier));
	}
	
	@JsonIgnore
	public void removeAccesses() {
		laccess.clear();
	}
}
