package art.library.model.devices.gost.red;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a red light enforcement device.
 */
@JsonRootName(value = "RedEnforcement realtime")
public class RedEnforcementRealtime extends DeviceRealtime {
}
