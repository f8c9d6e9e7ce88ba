package art.library.model.devices.tunnel.enviromental.no;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a NO sensor.
 */
@JsonRootName(value = "NO realtime")
public class NoRealtime extends DeviceRealtime {
}
