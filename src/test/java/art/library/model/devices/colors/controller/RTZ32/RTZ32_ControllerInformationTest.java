/*
 * Reads an RTZ32_Controller stored inside a DevicePersistenceTimeless JSON document, checks its
 * information fields, then writes it back through the same wrapper and reads it again.
 */
package art.library.model.devices.colors.controller.RTZ32;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.DevicePersistenceTimeless;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

public class RTZ32_ControllerInformationTest {

    @Test
    public void aStoredRtz32ControllerReadsBackWithItsInformation() throws Exception {
        // @class names the concrete controller class, so the wrapper's device field reads back as
        // RTZ32_Controller.
        String json = "{\"Device persistence timeless\":{\"Device\":{\"@class\":\"" + RTZ32_Controller.class.getName() + "\",\"Information\":{"
                + "\"Identifier\":\"rtz-1\",\"Name\":\"Junction 1\",\"Type\":\"RMZ\",\"Mode\":2,\"Connection\":{\"Address\":\"127.0.0.1\"},"
                + "\"Trolley lines\":[{\"Line\":1},null,null,null],\"Polling\":5,\"Detector data period\":300}}}}";
        RTZ32_Controller controller = (RTZ32_Controller) Serialization.deserialize(DevicePersistenceTimeless.class, json).device;
        RTZ32_ControllerInformation information = controller.getDeviceInformation();
        assertEquals("rtz-1", controller.getIdentifier());
        // The JSON gives Type "RMZ" and Mode 2, which must map to these constants.
        assertEquals(RTZ32_ControllerInformation.TYPE_RMZ, information.type);
        assertEquals(RTZ32_ControllerInformation.MODE_CENTRALIZED_TROLLEY, information.mode);
        assertNotNull(information.connection);
        // The trolley-line array has four slots, only the first filled.
        assertNotNull(information.lines[0]);
        assertEquals(5, information.polling);
        assertEquals(300, information.detectorDataPeriod);

        // The second pass goes through toString of a new wrapper around the controller just read.
        RTZ32_Controller copy = (RTZ32_Controller) Serialization.deserialize(DevicePersistenceTimeless.class,
                Serialization.toString(new DevicePersistenceTimeless(controller))).device;
        assertEquals(300, copy.getDeviceInformation().detectorDataPeriod);
        // All four slots survive the round trip, the null ones included.
        assertEquals(4, copy.getDeviceInformation().lines.length);
    }
}
