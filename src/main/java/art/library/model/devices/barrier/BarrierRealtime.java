package art.library.model.devices.barrier;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a barrier.
 */
@JsonRootName(value = "Barrier realtime")
public class BarrierRealtime extends DeviceRealtime {
}
