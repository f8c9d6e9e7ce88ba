package art.library.model.devices.traveltime.route;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a travel time route.
 */
@JsonRootName(value = "Route realtime")
public class RouteRealtime extends DeviceRealtime {
}
