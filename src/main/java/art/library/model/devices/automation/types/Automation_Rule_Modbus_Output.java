package art.library.model.devices.automation.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One Modbus output a rule drives while it is active. The rule only carries the list, so
 * unknown properties are accepted when a stored rule is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Automation_Rule_Modbus_Output {
}
