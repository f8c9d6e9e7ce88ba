package art.library.model.devices.lighting.citilux;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a Citilux lighting device.
 */
@JsonRootName(value = "Citilux realtime")
public class CitiluxRealtime extends DeviceRealtime {
}
