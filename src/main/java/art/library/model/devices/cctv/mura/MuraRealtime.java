package art.library.model.devices.cctv.mura;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a Mura device.
 */
@JsonRootName(value = "Mura realtime")
public class MuraRealtime extends DeviceRealtime {
}
