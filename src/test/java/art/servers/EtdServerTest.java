/*
 * Starts the server with the example devices and checks that the controller factory registers one
 * ETD controller per model device, each bound to the device with the same identifier. A realtime
 * traffic query over a one-millisecond range answers no rows.
 */
package art.servers;

import art.servers.etdserver.controller.ControllerEtd;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class EtdServerTest {

    @Test
    public void startLoadsExampleDevicesAndFactoryRegistersTheirControllers() throws Exception {
        TestServer.start();
        int devices = Shared.model.getDevices().size();
        assertTrue(devices > 0);
        // Controllers register after start returns, so the count is polled for up to 20 s.
        TestServer.waitFor("a controller per device", 20, () -> Shared.lcontroller.size() == devices);
        for (art.library.model.devices.Device device : Shared.model.getDevices()) {
            assertEquals(device.getIdentifier(), ((ControllerEtd) Shared.getDeviceController(device.getIdentifier())).getEtd().getIdentifier());
        }
        // The range 0 to 1 has no data in the truncated tables, so the answer is empty.
        assertEquals(0, TestServer.request("getRealtimeTrafficData", null, "identifier", "etd-skp3", "timestamp1", "0", "timestamp2", "1").getValue().length);
    }
}
