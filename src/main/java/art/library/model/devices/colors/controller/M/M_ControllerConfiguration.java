package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Demand;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of an M controller, as its tables fill it when they are read.
 */
@JsonRootName("Controller configuration")
@JsonPropertyOrder({"Demands"})
public class M_ControllerConfiguration extends DeviceConfiguration {
	@JsonProperty("Demands")					public List<M_Demand> ldemand				= new ArrayList<M_Demand>();
}
