package art.library.model.devices.network.node;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a network node.
 */
@JsonRootName(value = "NetworkNode realtime")
public class NetworkNodeRealtime extends DeviceRealtime {
}
