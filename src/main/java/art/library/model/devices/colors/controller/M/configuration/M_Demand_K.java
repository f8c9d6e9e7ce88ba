package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Name, description and logical expression of a demand, e.g. "D1 & (D2 | D3)".
 */
@JsonPropertyOrder({"Name", "Description", "Logical expression"})
public class M_Demand_K {
	@JsonProperty("Name")						public String name							= null;
	@JsonProperty("Description")				public String description					= null;
	@JsonProperty("Logical expression")			public String logicalExpression				= null;
}
