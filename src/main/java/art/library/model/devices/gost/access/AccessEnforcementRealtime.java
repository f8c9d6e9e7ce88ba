package art.library.model.devices.gost.access;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of an access enforcement device; stored data named "SpeedEnforcement realtime" is read
 * into this class too.
 */
@JsonRootName(value = "AccessEnforcement realtime")
public class AccessEnforcementRealtime extends DeviceRealtime {
}
