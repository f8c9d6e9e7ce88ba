package art.library.model.devices.OS.watchdog;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a watchdog.
 */
@JsonRootName(value = "Watchdog realtime")
public class WatchdogRealtime extends DeviceRealtime {
}
