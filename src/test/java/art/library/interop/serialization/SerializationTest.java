/*
 * Round-trips an Etd device through Serialization's text form and checks that identifier,
 * measurement timestamp, lane values and an alarm survive. It then wraps the status and an integer
 * in an InteropResponse to check that each array element reads back as its own class.
 */
package art.library.interop.serialization;

import art.library.interop.InteropResponse;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SerializationTest {

    @Test
    public void etdWithStatusAndAlarmsRoundTrips() throws Exception {
        Etd etd = new Etd();
        etd.information.identifier = "etd-1";
        etd.status.measurementTimestamp = 1700000000123L;
        EtdStatusLane lane = new EtdStatusLane();
        lane.number = 1;
        lane.counting = 12;
        lane.speed = 87.5;
        lane.speeds = new int[]{2, 10};
        etd.status.llane.add(lane);
        etd.setAlarm("alarm_open_door", true);

        // toString and deserialize are used as a pair, so anything toString drops fails one of the
        // checks below.
        Etd copy = Serialization.deserialize(Etd.class, Serialization.toString(etd));
        assertEquals("etd-1", copy.getIdentifier());
        assertEquals(1700000000123L, copy.getDeviceStatus().measurementTimestamp);
        assertEquals(87.5, copy.getDeviceStatus().getLane(1).speed);
        assertEquals(10, copy.getDeviceStatus().getLane(1).speeds[1]);
        assertTrue(copy.getAlarm("alarm_open_door") > 0);

        // Elements of an interop answer keep their classes
        InteropResponse response = Serialization.deserialize(InteropResponse.class, Serialization.toString(new InteropResponse(new Object[]{etd.status, 7})));
        // The cast succeeds only if the element was read back as EtdStatus, not as a generic map.
        assertEquals(12, ((EtdStatus) response.getValue()[0]).getLane(1).counting);
        assertEquals(7, (Integer) response.getValue()[1]);
    }
}
