package art.library.model.devices.vms.banner;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a banner sign.
 */
@JsonRootName(value = "Banner realtime")
public class BannerRealtime extends DeviceRealtime {
}
