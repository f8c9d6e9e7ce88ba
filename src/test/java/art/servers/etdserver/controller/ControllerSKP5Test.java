/*
 * Checks the SKP5 path against a stub service. Because the etd's last period is three minutes old,
 * the controller asks for the periods that follow it; the latest one reaches the model with lane,
 * section and total values and alarms, the earlier one reaches the aggregation, and stopping the
 * service raises the offline alarm. The etd comes from the server's example, given a free port and
 * 1 s polling.
 */
package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;
import stubs.Skp5Service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerSKP5Test {

    @Test
    public void periodsFromTheLastOneTheEtdHasReachModelHistoryAndAggregationThenItGoesOffline() throws Exception {
        Etd etd = TestServer.example("etd-skp5");
        etd.getDeviceInformation().polling = 1;
        etd.getDeviceInformation().connection.port = TestServer.freePort();
        Skp5Service service = new Skp5Service(etd.getDeviceInformation().connection.port, new double[] {5}, new double[] {50});
        // The etd last has the period three minutes ago, so the two that follow it are asked for
        long minute = System.currentTimeMillis() / 60000 * 60000;
        // The periods that follow start at minute - 120000 and minute - 60000; the first of them
        // holds only the single 70 km/h vehicle.
        etd.getDeviceStatus().measurementTimestamp = minute - 180000;
        service.addVehicle(minute - 120000 + 1000, 1, 70, 4);
        // The same vehicles in the last finished minute and in this one, whichever the first poll reads last
        for (long start : new long[] {minute - 60000, minute}) {
            service.addVehicle(start + 1000, 1, 44, 4);
            service.addVehicle(start + 2000, 1, 58, 12);
            service.addVehicle(start + 3000, 2, 93, 4);
        }
        // Of the alarms set, the test checks the open door alarm and the wrong-way flag of lane 2.
        service.setAlarm("door", true);
        service.setAlarm("upstream 2", true);
        TestServer.start(etd);

        // A total of 3 means the model holds one full minute of the three vehicles, not the
        // earlier single vehicle.
        TestServer.waitFor("the counter's period in the model", 30, () -> TestServer.etd("etd-skp5").getDeviceStatus().total.counting == 3);
        Etd model = TestServer.etd("etd-skp5");
        EtdStatusLane lane1 = model.getDeviceStatus().getLane(1);
        assertEquals(2, lane1.counting);
        // Lane 1: (44 + 58) / 2 = 51, with a maximum of 58.
        assertEquals(51.0, lane1.speed);
        assertEquals(58.0, lane1.maxSpeed);
        // Both arrays hold one vehicle in each of two classes, one for each lane 1 vehicle.
        assertArrayEquals(new int[] {1, 1}, lane1.lengths);
        assertArrayEquals(new int[] {1, 1}, lane1.speeds);
        assertEquals(93.0, model.getDeviceStatus().getLane(2).speed);
        assertTrue(model.getDeviceStatus().getLane(2).wrongWayVehicleDetection);
        assertEquals(3, model.getDeviceStatus().getSection(1).counting);
        // The total speed is the mean of all three: (44 + 58 + 93) / 3 = 195 / 3 = 65.
        assertEquals(65.0, model.getDeviceStatus().total.speed);
        assertTrue(model.getAlarm("alarm_open_door") > 0);

        // Two 60 s buckets from minute - 120000: the first holds the lone 70 km/h vehicle and the
        // second the two lane 1 vehicles of the last finished minute. The earlier fetched period
        // was therefore stored even though the model shows a later one.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-skp5", "lane", "1",
                "from", "" + (minute - 120000), "to", "" + minute, "aggregationPeriod", "60").getValue()[0];
        assertEquals(1, aggregation.ldata.get(0).lane.counting);
        assertEquals(70.0, aggregation.ldata.get(0).lane.speed);
        assertEquals(2, aggregation.ldata.get(1).lane.counting);

        service.stop();
        // Once the service stops, the failed polls must take the etd offline within 20 s.
        TestServer.waitFor("the offline alarm", 20, () -> TestServer.etd("etd-skp5").getAlarm("alarm_offline") > 0);
    }
}
