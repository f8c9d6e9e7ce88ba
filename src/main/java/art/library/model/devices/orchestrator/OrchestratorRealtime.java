/*
 * Orchestrator realtime state: DeviceRealtime plus one Counter block, typed from the realtime
 * package, holding input states and counter values; it stays null until assigned.
 */
package art.library.model.devices.orchestrator;

import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.orchestrator.realtime.OrchestratorConfiguration_Counter_Realtime;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Orchestrator realtime")
@JsonPropertyOrder(value = {"Counter"})
public class OrchestratorRealtime extends DeviceRealtime {
	@JsonProperty(value = "Counter")
	public OrchestratorConfiguration_Counter_Realtime counter			= null;

	
}
