package art.library.model.devices.parking;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a parking.
 */
@JsonRootName(value = "Parking realtime")
public class ParkingRealtime extends DeviceRealtime {
}
