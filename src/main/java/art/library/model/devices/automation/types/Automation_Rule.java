/*
 * A rule of an automation, named by automation and number, carrying an enabled flag, a priority,
 * activation events, times, and the board content and Modbus outputs tied to it. The JSON-ignored
 * timestamps and active flag hold run-time state that is never serialised. evaluate reports
 * whether any given event matches any of the rule's activation events.
 */
package art.library.model.devices.automation.types;

import art.library.vmsboard.BoardDocument;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({
	"Automation",
	"Number",
	"Name",
	"Enabled",
	"Priority",
	"Activation events",
	"Times",
	"Duration time",
	"Board content",
	"Modbus outputs"
})
public class Automation_Rule {

	@JsonProperty("Automation")
	public String automation;
	
	@JsonProperty("Number")
	public Integer number;
	
	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("Enabled")
	public Boolean enabled;
	
	@JsonProperty("Priority")
	public int priority = 0;
	
	@JsonProperty("Activation events")
	public List<Automation_Rule_Event> activationEvents;
	
	@JsonProperty("Times")
	public Automation_Rule_Times times;
	
	@JsonProperty("Board content")
	public BoardDocument boardContent = null;
	
	@JsonProperty("Modbus outputs")
	public List<Automation_Rule_Modbus_Output> modbusOutputs = null;
	
	
	@JsonIgnore
	public Long activationTimestamp = null;
	
	@JsonIgnore
	public Long executionTimestamp = null;
	
	@JsonIgnore
	public Long deactivationTimestamp = null;
	
	@JsonIgnore
	public boolean active = false;

	@JsonIgnore
	public boolean evaluate(List<Automation_Event> events) {
		// A null enabled counts as enabled; only an explicit false turns the rule off.
		if (this.enabled == null || this.enabled == true) {
			// Returns on the first matching pair; an empty events list or empty activationEvents
			// gives false, and activationEvents must be non-null whenever events is non-empty.
			for (Automation_Event event : events) {
				for (Automation_Rule_Event activationEvent : this.activationEvents) {
					if (activationEvent.evaluate(event)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
