/*
 * Realtime counter values in the types package: input number to boolean state and counter number
 * to long value, both maps starting empty; Jackson writes the integer keys as strings.
 */
package art.library.model.devices.orchestrator.types.realtime;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonPropertyOrder(value = {"Inputs", "Counters"})
public class OrchestratorConfiguration_Counter_Realtime {
	@JsonProperty(value = "Inputs")
	public Map<Integer, Boolean>									inputs				= new HashMap<Integer, Boolean>();
	@JsonProperty(value = "Counters")
	public Map<Integer, Long>										counters			= new HashMap<Integer, Long>();
}
