/*
 * Delay and duration of a rule, both nullable Long values serialised as "Delay" and "Duration".
 */
package art.library.model.devices.automation.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
	"Delay",
	"Duration"
})
public class Automation_Rule_Times {
	
	@JsonProperty("Delay")
	public Long delay;
	
	@JsonProperty("Duration")
	public Long duration;
}
