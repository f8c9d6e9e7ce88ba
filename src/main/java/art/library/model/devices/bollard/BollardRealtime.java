package art.library.model.devices.bollard;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a bollard.
 */
@JsonRootName(value = "Bollard realtime")
public class BollardRealtime extends DeviceRealtime {
}
