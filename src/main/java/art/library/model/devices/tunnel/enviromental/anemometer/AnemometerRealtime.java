package art.library.model.devices.tunnel.enviromental.anemometer;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of an anemometer.
 */
@JsonRootName(value = "Anemometer realtime")
public class AnemometerRealtime extends DeviceRealtime {
}
