package art.library.model.devices.automation.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Pattern of an event that activates a rule. It uses the names of Automation_Event; a field left
 * null matches any value, so an empty pattern matches every event. Text fields are compared
 * ignoring case.
 */
@JsonPropertyOrder({
	"Source",
	"Detector",
	"Name",
	"Type",
	"Object class",
	"Lane",
	"Direction"
})
public class Automation_Rule_Event {

	@JsonProperty("Source")
	public String source = null;
	
	@JsonProperty("Detector")
	public String detector = null;
	
	@JsonProperty("Name")
	public String name = null;
	
	@JsonProperty("Type")
	public String type = null;
	
	@JsonProperty("Object class")
	public String objectClass = null;
	
	@JsonProperty("Lane")
	public Integer lane = null;
	
	@JsonProperty("Direction")
	public String direction = null;
	
	/**
	 * True when every field set here equals the event's; an event field that is null does not
	 * match a set field. A null event never matches.
	 */
	@JsonIgnore
	public boolean evaluate(Automation_Event event) {
		if (event == null) return false;
		if (!matches(this.source, event.source)) return false;
		if (!matches(this.detector, event.detector)) return false;
		if (!matches(this.name, event.name)) return false;
		if (!matches(this.type, event.type)) return false;
		if (!matches(this.objectClass, event.objectClass)) return false;
		if ((this.lane != null) && !this.lane.equals(event.lane)) return false;
		if (!matches(this.direction, event.direction)) return false;
		return true;
	}
	
	private static boolean matches(String pattern, String value) {
		if (pattern == null) return true;
		return pattern.equalsIgnoreCase(value);
	}
}
