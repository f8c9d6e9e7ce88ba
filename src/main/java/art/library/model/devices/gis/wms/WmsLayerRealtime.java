package art.library.model.devices.gis.wms;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a WMS map layer.
 */
@JsonRootName(value = "WmsLayer realtime")
public class WmsLayerRealtime extends DeviceRealtime {
}
