/*
 * End-to-end test of the etd-diamond-raw example device. A stub Diamond counter on a free port
 * streams vehicles once it is in monitor mode, and the test sends four vehicles inside one 20 s
 * period. It then checks the getVehicles answer, the raw file with one line per vehicle, the
 * integrated period, the historical rows and a one-minute aggregation.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;
import stubs.DiamondCounter;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerDiamondRawTest {

    @Test
    public void streamedVehiclesAreKeptSavedAnsweredAndIntegratedIntoTheirPeriod() throws Exception {
        // The raw file is removed so that its line count starts at zero.
        Files.deleteIfExists(Path.of("etd/etd-diamond-raw.dat"));
        Etd etd = TestServer.example("etd-diamond-raw");
        // The example device gets a 20 s period and a free port before it is stored, so the stub
        // listens where the server connects.
        etd.getDeviceInformation().period = 20;
        etd.getDeviceInformation().connection.port = TestServer.freePort();
        DiamondCounter counter = new DiamondCounter(etd.getDeviceInformation().connection.port, 20, 2, null);
        TestServer.start(etd);

        // The firmware version is stored once the counter is in monitor mode; then four vehicles pass in one period, one unmeasured
        TestServer.waitFor("monitor mode", 20, () -> "5.12".equals(TestServer.etd("etd-diamond-raw").getDeviceInformation().firmwareVersion));
        long time = System.currentTimeMillis() + 2000;
        long period = time / 20000 * 20000;
        // The last vehicle at time+2000, plus a margin, must stay in the period; otherwise the
        // vehicles move 1 s into the next one: time 39,500 gives period 20,000, and since 42,500
        // exceeds 40,000 the period becomes 40,000 and time 41,000.
        if (time + 3000 > period + 20000) time = (period += 20000) + 1000;
        // Speeds 72 and 108 km/h are 20 and 30 m/s; a length of 450 is 4.5 m, and the third
        // vehicle has no measured length.
        counter.addVehicle(time, 1, 72, 450);
        counter.addVehicle(time + 1000, 2, 90, 1200);
        counter.addVehicle(time + 1500, 1, 90, 0);
        counter.addVehicle(time + 2000, 1, 108, 450);

        // A final copy of period for the lambdas below.
        long from = period;
        TestServer.waitFor("four vehicles", 20, () -> vehicles(from).length == 4);
        EtdStatusVehicle[] vehicles = vehicles(from);
        // Vehicles come back in time order, so index 1 is the lane 2 vehicle sent at time+1000.
        assertEquals(2, vehicles[1].lane);
        assertEquals(90.0, vehicles[1].speed);
        assertEquals(1200, vehicles[1].length);
        assertTrue(vehicles[0].timestamp >= time && vehicles[3].timestamp < period + 20000);
        // The raw file holds one line per vehicle.
        assertEquals(4, Files.readAllLines(Path.of("etd/etd-diamond-raw.dat")).size());

        TestServer.waitFor("the integrated period", 60, () -> TestServer.etd("etd-diamond-raw").getDeviceStatus().measurementTimestamp == from);
        Etd model = Serialization.clone(TestServer.etd("etd-diamond-raw"));
        assertEquals(4, model.getDeviceStatus().total.counting);
        EtdStatusLane lane1 = model.getDeviceStatus().getLane(1);
        // The vehicle without length counts in the mean speed too
        assertEquals(90.0, lane1.speed);
        // 4.5 m at 20 and at 30 m/s take 0.375 s of the 20 s period
        assertEquals(1.8f, lane1.occupancy, 0.11f);
        // The single 12 m vehicle of lane 2 falls in length class index 1.
        assertEquals(1, model.getDeviceStatus().getLane(2).lengths[1]);
        Thread.sleep(1000);
        // The historical row is written after the period is integrated, so the test waits before
        // counting rows.
        assertTrue(TestServer.historicalRows("etd-diamond-raw") > 0);

        // Aggregations start on whole minutes; the other periods of this minute hold no vehicles
        long minute = period / 60000 * 60000;
        // One 60 s aggregation period starting at the whole minute that contains the vehicles'
        // period.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-diamond-raw", "lane", "1",
                "from", "" + minute, "to", "" + (minute + 60000), "aggregationPeriod", "60").getValue()[0];
        assertEquals(3, aggregation.ldata.get(0).lane.counting);
        assertEquals(90.0, aggregation.ldata.get(0).lane.speed);
        counter.close();
    }

    /**
     * Any failed request answers an empty array, so waitFor keeps polling rather than failing.
     */
    private static EtdStatusVehicle[] vehicles(long timestamp) {
        try {
            Object[] value = TestServer.request("getVehicles", null, "etd", "etd-diamond-raw", "timestamp", "" + timestamp).getValue();
            EtdStatusVehicle[] result = new EtdStatusVehicle[value.length];
            for (int i = 0; i < value.length; i++) result[i] = (EtdStatusVehicle) value[i];
            return result;
        } catch (Exception e) {
            return new EtdStatusVehicle[0];
        }
    }
}
