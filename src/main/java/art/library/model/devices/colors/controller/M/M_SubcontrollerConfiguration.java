package art.library.model.devices.colors.controller.M;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Configuration of one subcontroller of an M controller. The controller-wide tables get it
 * along with the controller configuration but do not use it.
 */
@JsonRootName("Subcontroller configuration")
@JsonIgnoreProperties(ignoreUnknown = true)
public class M_SubcontrollerConfiguration {
}
