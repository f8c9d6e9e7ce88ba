package art.library.model.devices.etd;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of an ETD.
 */
@JsonRootName(value = "Etd realtime")
public class EtdRealtime extends DeviceRealtime {
}
