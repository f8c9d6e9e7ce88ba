package art.library.model.devices.aid;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of an AID device.
 */
@JsonRootName(value = "Aid realtime")
public class AidRealtime extends DeviceRealtime {
}
