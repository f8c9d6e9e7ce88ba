package art.library.model.devices;

/**
 * Base of the configuration block of a device; each device type that has one extends it.
 */
public class DeviceConfiguration {
}
