package art.library.model.devices.colors.controller.RTZ32;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of an RTZ32 traffic controller.
 */
@JsonRootName(value = "RTZ32_Controller realtime")
public class RTZ32_ControllerRealtime extends DeviceRealtime {
}
