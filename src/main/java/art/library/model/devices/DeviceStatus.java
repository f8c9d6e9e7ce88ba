package art.library.model.devices;

/**
 * Base of the status block of a device; each device type that reports one extends it.
 */
public class DeviceStatus {
}
