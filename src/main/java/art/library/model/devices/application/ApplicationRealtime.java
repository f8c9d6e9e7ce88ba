package art.library.model.devices.application;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a server registered as an application.
 */
@JsonRootName(value = "Application realtime")
public class ApplicationRealtime extends DeviceRealtime {
}
