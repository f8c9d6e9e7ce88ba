/*
 * Named counter configuration with two connection blocks, written as Name, Modbus, ETD DGT; Modbus
 * is typed from the types.configuration package while ETD DGT uses the
 * OrchestratorConfiguration_Counter_ETD class in this same package.
 */
package art.library.model.devices.orchestrator.configuration;

import art.library.model.devices.orchestrator.types.configuration.OrchestratorConfiguration_Counter_Modbus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder(value = {"Name", "Modbus", "ETD DGT"})
public class OrchestratorConfiguration_Counter {
	@JsonProperty(value = "Name")
	public String 										name;
	@JsonProperty(value = "Modbus")
	public OrchestratorConfiguration_Counter_Modbus 	modbus;
	@JsonProperty(value = "ETD DGT")
	public OrchestratorConfiguration_Counter_ETD 		etddgt;
}
