/*
 * Checks the RTMS controller against an RtmsRadar on the ETD's port. Vehicles are seeded for the
 * last finished minute and the current one. The test reads lane and section counts and occupancy
 * from the model, then the historical rows and a 60 s aggregation. Finally it closes the radar to
 * see the offline alarm.
 */
package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;
import stubs.RtmsRadar;


import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerRTMSTest {

    @Test
    public void intervalOfTheRadarReachesModelHistoryAndAggregationThenItGoesOffline() throws Exception {
        Etd etd = TestServer.example("etd-rtms");
        etd.getDeviceInformation().polling = 1;
        etd.getDeviceInformation().connection.port = TestServer.freePort();
        RtmsRadar radar = new RtmsRadar(etd.getDeviceInformation().connection.port, 60, 2, 5);
        // The same vehicles in the last finished minute and in this one, whichever the first poll reads
        long minute = System.currentTimeMillis() / 60000 * 60000;
        // Lane 1 gets 72 and 90, averaging 81, with lengths 4 and 12 landing one in each class.
        // Lane 2 gets the vehicle at 36, so each minute holds three vehicles.
        for (long start : new long[] {minute - 60000, minute}) {
            radar.addVehicle(start + 1000, 1, 72, 4);
            radar.addVehicle(start + 2000, 1, 90, 12);
            radar.addVehicle(start + 3000, 2, 36, 6);
        }
        TestServer.start(etd);

        TestServer.waitFor("the radar's interval in the model", 20, () -> TestServer.etd("etd-rtms").getDeviceStatus().total.counting == 3);
        Etd model = TestServer.etd("etd-rtms");
        EtdStatusLane lane1 = model.getDeviceStatus().getLane(1);
        assertEquals(2, lane1.counting);
        assertEquals(81.0, lane1.speed);
        assertArrayEquals(new int[] {1, 1}, lane1.lengths);
        // 4 m at 20 m/s and 12 m at 25 m/s: 0.68 s of the minute
        assertEquals(1.1f, lane1.occupancy, 0.001);
        assertEquals(36.0, model.getDeviceStatus().getLane(2).speed);
        assertEquals(3, model.getDeviceStatus().getSection(1).counting);
        long timestamp = model.getDeviceStatus().measurementTimestamp;
        // The timestamp is a whole minute, and the aggregation range below starts from it.
        assertEquals(0, timestamp % 60000);
        // The pause gives the history write time before the rows are counted.
        Thread.sleep(1000);
        assertTrue(TestServer.historicalRows("etd-rtms") > 0);

        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-rtms", "lane", "1",
                "from", "" + timestamp, "to", "" + (timestamp + 60000), "aggregationPeriod", "60").getValue()[0];
        assertEquals(2, aggregation.ldata.get(0).lane.counting);
        assertEquals(81.0, aggregation.ldata.get(0).lane.speed);

        // Three failed cycles in a row take the radar offline
        radar.close();
        TestServer.waitFor("the offline alarm", 20, () -> TestServer.etd("etd-rtms").getAlarm("alarm_offline") > 0);
    }

}
