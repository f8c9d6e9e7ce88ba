package art.library.model.devices.colors.controller.RTZ32.information;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Connection block of an RTZ32 controller's information. The controller is reached through its
 * rtz server, not directly, so the server does not read these settings; unknown properties are
 * accepted when stored JSON is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RTZ32_ControllerInformation_Connection {
}
