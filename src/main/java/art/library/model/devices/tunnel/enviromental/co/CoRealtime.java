package art.library.model.devices.tunnel.enviromental.co;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a CO sensor.
 */
@JsonRootName(value = "CO realtime")
public class CoRealtime extends DeviceRealtime {
}
