/*
 * Connection settings for an ETD DGT counter, serialized as Address, Port, Timeout, Polling;
 * address starts null, port defaults to 502, and timeout and polling both default to 1000.
 */
package art.library.model.devices.orchestrator.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder(value = {"Address", "Port", "Timeout", "Polling"})
public class OrchestratorConfiguration_Counter_ETD {
	@JsonProperty(value = "Address")
	public String		address;       
	@JsonProperty(value = "Port")
	public int			port		= 502;
	@JsonProperty(value = "Timeout")
	public int			timeout		= 1000;
	@JsonProperty(value = "Polling")
	public int			polling		= 1000;
}
