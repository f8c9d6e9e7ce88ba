package art.library.model.devices.audio.PA;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a public address system.
 */
@JsonRootName(value = "Pa realtime")
public class PaRealtime extends DeviceRealtime {
}
