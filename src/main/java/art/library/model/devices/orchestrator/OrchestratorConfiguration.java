/*
 * Orchestrator device configuration, extending the shared DeviceConfiguration with three Jackson
 * properties written in the order Neural, Counter, Consumers. The Counter property uses the
 * OrchestratorConfiguration_Counter class from the types.configuration package, whose Modbus and
 * ETD DGT blocks hold the connection settings. Consumers starts as null, so callers must check it
 * before iterating.
 */
package art.library.model.devices.orchestrator;

import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.orchestrator.types.configuration.OrchestratorConfiguration_Consumer;
import art.library.model.devices.orchestrator.types.configuration.OrchestratorConfiguration_Counter;
import art.library.model.devices.orchestrator.types.configuration.OrchestratorConfiguration_Neural;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

@JsonRootName(value = "Orchestrator configuration")
@JsonPropertyOrder(value = {"Neural", "Counter", "Consumers"})
public class OrchestratorConfiguration extends DeviceConfiguration {
	@JsonProperty(value = "Neural")
	public OrchestratorConfiguration_Neural										neural;
	@JsonProperty(value = "Counter")
	public OrchestratorConfiguration_Counter									counter;
	@JsonProperty(value = "Consumers")
	public List<OrchestratorConfiguration_Consumer>								consumers			= null;
}
