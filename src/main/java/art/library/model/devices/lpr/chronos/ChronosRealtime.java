package art.library.model.devices.lpr.chronos;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a Chronos LPR device.
 */
@JsonRootName(value = "Chronos realtime")
public class ChronosRealtime extends DeviceRealtime {
}
