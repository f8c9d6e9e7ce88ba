package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A demand of the controller. k holds its name, description and logical expression; a demand
 * without k is not written to the controller.
 */
@JsonPropertyOrder({"Number", "K"})
public class M_Demand {
	@JsonProperty("Number")						public int number							= 0;
	@JsonProperty("K")							public M_Demand_K k							= null;
}
