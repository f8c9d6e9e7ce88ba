/*
 * Connection details for one entry of the orchestrator configuration's Consumers list: URL, user
 * and password, written in that order and all null until set.
 */
package art.library.model.devices.orchestrator.types.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder(value = {"URL", "User", "Password"})
public class OrchestratorConfiguration_Consumer {
	@JsonProperty(value = "URL")
	public String																					url					= null;
	@JsonProperty(value = "User")
	public String																					user				= null;
	@JsonProperty(value = "Password")
	public String																					password			= null;
}
