/*
 * Modbus connection and register layout for a counter, written in the listed order. Address starts
 * null; port defaults to 502, timeout and polling to 1000, and retries to 1. The four register
 * settings for counters and inputs are boxed Integers left null, so an unset value is distinct
 * from zero.
 */
package art.library.model.devices.orchestrator.types.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder(value = {"Address", "Port", "Timeout", "Retries", "Polling", "Counters address", "Counters registers", "Inputs address", "Inputs registers"})
public class OrchestratorConfiguration_Counter_Modbus {
	@JsonProperty(value = "Address")
	public String							address;                      
	@JsonProperty(value = "Port")
	public int								port						= 502;
	@JsonProperty(value = "Timeout")
	public int								timeout						= 1000;
	@JsonProperty(value = "Retries")
	public int								retries						= 1;
	@JsonProperty(value = "Polling")
	public int								polling						= 1000;
	@JsonProperty(value = "Counters address")
	public Integer							countersAddress				= null;
	@JsonProperty(value = "Counters registers")
	public Integer							countersRegisters			= null;
	@JsonProperty(value = "Inputs address")
	public Integer							inputsAddress				= null;
	@JsonProperty(value = "Inputs registers")
	public Integer							inputsRegisters				= null;
}
