package art.library.model.devices.dps;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a DPS.
 */
@JsonRootName(value = "DPS realtime")
public class DPSRealtime extends DeviceRealtime {
}
