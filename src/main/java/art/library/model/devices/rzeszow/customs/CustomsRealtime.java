package art.library.model.devices.rzeszow.customs;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a customs post.
 */
@JsonRootName(value = "Customs realtime")
public class CustomsRealtime extends DeviceRealtime {
}
