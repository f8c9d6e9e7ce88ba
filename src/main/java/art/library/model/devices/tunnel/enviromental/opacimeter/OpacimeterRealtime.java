package art.library.model.devices.tunnel.enviromental.opacimeter;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of an opacimeter.
 */
@JsonRootName(value = "Opacimeter realtime")
public class OpacimeterRealtime extends DeviceRealtime {
}
