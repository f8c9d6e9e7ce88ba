package art.library.model.devices.electricity.ups;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a UPS.
 */
@JsonRootName(value = "Ups realtime")
public class UpsRealtime extends DeviceRealtime {
}
