package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of an M traffic controller.
 */
@JsonRootName(value = "Controller realtime")
public class M_ControllerRealtime extends DeviceRealtime {
}
