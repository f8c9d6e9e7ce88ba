package art.library.model.devices.lighting.lightstuds;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a set of light studs.
 */
@JsonRootName(value = "LightStuds realtime")
public class LightStudsRealtime extends DeviceRealtime {
}
