package art.library.model.devices.vehicle;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a vehicle.
 */
@JsonRootName(value = "Vehicle realtime")
public class VehicleRealtime extends DeviceRealtime {
}
