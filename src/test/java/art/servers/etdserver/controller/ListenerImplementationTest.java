/*
 * Exercises the server's etd requests: getAggregationData over periods stored straight into the
 * history, the HistoricalPeriods classes run over the same rows, getRealtimeTrafficData over the
 * periods an M controller etd builds from a stub colors server, and error answers on one socket
 * kept open. One server, started once, holds the SKP3 etd, the colors application and the M
 * controller etd for every test. The stored rows go into hours one and two days back, so each
 * test's range sees only its own rows. The helpers store a period through the model and ask for an
 * aggregation over the hour the first test uses.
 */
package art.servers.etdserver.controller;

import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.application.Application;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdRealtime;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.Shared;
import art.servers.TestServer;
import art.servers.etdserver.historical.HistoricalPeriodsRTZ;
import art.servers.etdserver.historical.HistoricalPeriodsRTZ_1;
import art.servers.etdserver.historical.HistoricalPeriods_1;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.ColorsServer;

import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ListenerImplementationTest {

    /**
     * Fed vehicles by the realtime test; it listens on the port the colors application is set to.
     */
    private static ColorsServer colors;

    /**
     * The example SKP3 etd, its counter absent, and the example M controller etd fed by a colors
     * server with 2 s periods.
     */
    @BeforeAll
    public static void start() throws Exception {
        Etd skp3 = (Etd) TestServer.example("etd-skp3");
        skp3.getDeviceInformation().connection.port = TestServer.freePort();
        Application application = (Application) TestServer.example("server-colors");
        application.getDeviceInformation().serverPort = TestServer.freePort();
        Etd mcontroller = (Etd) TestServer.example("etd-mcontroller");
        // With a 2 s period and 1 s polling, the M controller produces a status every 2 s, the
        // step the realtime test aligns its periods to.
        mcontroller.getDeviceInformation().period = 2;
        mcontroller.getDeviceInformation().polling = 1;
        colors = new ColorsServer(application.getDeviceInformation().serverPort, 2, 2, new double[] {5}, new double[] {50});
        TestServer.start(skp3, application, mcontroller);
    }

    @Test
    public void aggregationOfTwoStoredPeriodsPerLaneSectionTotalAndMonth() throws Exception {
        // Two minutes of an hour of yesterday: 10 vehicles at 80 km/h, then 30 at 100 km/h
        long t = (System.currentTimeMillis() / 3600000 - 24) * 3600000;
        store(t, 10, 80);
        // One stored row already names the device
        assertEquals("ETD SKP3", aggregation(60, "lane", "1").name);
        store(t + 60000, 30, 100);

        // Counts add, and speeds are weighted by count: (10 × 80 + 30 × 100) / 40 = 3800 / 40 =
        // 95. Each stored lane has correctMeasurements 1, so two periods give 2.
        EtdStatusLane lane = aggregation(120, "lane", "1").ldata.get(0).lane;
        assertEquals(40, lane.counting);
        assertEquals(95.0, lane.speed);
        assertEquals(2, lane.correctMeasurements);
        // One period a bucket
        EtdStatusAggregation section = aggregation(60, "section", "1");
        assertEquals(80.0, section.ldata.get(0).lane.speed);
        assertEquals(100.0, section.ldata.get(1).lane.speed);
        assertEquals(30, section.ldata.get(1).lane.counting);
        // The first minute's stored occupancy is 80 / 10 = 8.0.
        assertEquals(8.0f, section.ldata.get(0).lane.occupancy);
        // Neither lane nor section: the total
        EtdStatusLane total = aggregation(60).ldata.get(1).lane;
        // Bucket 1 is the second minute: 30 vehicles at 100.
        assertEquals(30, total.counting);
        assertEquals(100.0, total.speed);
        // 30 days
        EtdStatusAggregation month = aggregation(2592000, "lane", "1");
        // The helper widens the range to one period, so the single 30-day bucket holds both
        // minutes: 40 vehicles at 95.
        assertEquals(1, month.ldata.size());
        assertEquals(40, month.ldata.get(0).lane.counting);
        assertEquals(95.0, month.ldata.get(0).lane.speed);
        // The second aggregation: both minutes in one bucket, then one a bucket
        EtdStatusLane lane1 = new HistoricalPeriods_1("etd-skp3", 1, -1, t, t + 120000, 120, "en-GB").generate().ldata.get(0).lane;
        assertEquals(95.0, lane1.speed);
        // Occupancy is weighted by count as well: (10 × 8 + 30 × 10) / 40 = 9.5, not the plain
        // mean of 9.
        assertEquals(9.5f, lane1.occupancy);
        assertEquals(95.0, new HistoricalPeriods_1("etd-skp3", -1, 1, t, t + 120000, 120, "en-GB").generate().ldata.get(0).lane.speed);
        // With 60 s buckets, the second bucket holds only the 100 km/h minute.
        assertEquals(100.0, new HistoricalPeriods_1("etd-skp3", -1, 1, t, t + 120000, 60, "en-GB").generate().ldata.get(1).lane.speed);
        // The RTZ aggregations of stored statuses, lane and total
        assertEquals(95.0, new HistoricalPeriodsRTZ("etd-skp3", 1, -1, t, t + 120000, 120, "en-GB").generateAux().ldata.get(0).lane.speed);
        // Every stored lane, section and total carries the same count and speed, so each of these
        // aggregations arrives at 95.
        assertEquals(95.0, new HistoricalPeriodsRTZ("etd-skp3", -1, -1, t, t + 120000, 120, "en-GB").generateAux().ldata.get(0).lane.speed);
        assertEquals(95.0, new HistoricalPeriodsRTZ_1("etd-skp3", 1, -1, t, t + 120000, 120, "en-GB").generateAux().ldata.get(0).lane.speed);
        assertEquals(95.0, new HistoricalPeriodsRTZ_1("etd-skp3", -1, -1, t, t + 120000, 120, "en-GB").generateAux().ldata.get(0).lane.speed);
    }

    @Test
    public void aRowStoredLateJoinsItsBucketAndARowWithoutDeviceIsSkipped() throws Exception {
        // Minutes 0 and 2 of an hour of the day before yesterday, then minute 1 stored after them,
        // then a row without device
        long t = (System.currentTimeMillis() / 3600000 - 48) * 3600000;
        // The third call measures minute 1, at t + 60000, but stores its row at t + 180000, after
        // the row of minute 2.
        store(t, t, 10, 80);
        store(t + 120000, t + 120000, 20, 60);
        store(t + 60000, t + 180000, 30, 100);
        DevicePersistenceHistorical<Etd> empty = new DevicePersistenceHistorical<Etd>();
        empty.identifier = "etd-skp3";
        empty.type = Etd.class.getName();
        empty.timestamp = t + 200000;
        Shared.controllerDatabase.historical_addOrUpdateObject(empty);

        // Buckets follow the measurement time, not the row time. Bucket 0 (minutes 0 and 1) gets
        // 10 + 30 = 40 vehicles at (800 + 3000) / 40 = 95, bucket 1 gets only the 20 of minute 2,
        // and the row without a device adds nothing and raises no error.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "identifier", "etd-skp3",
                "lane", "1", "from", "" + t, "to", "" + (t + 240000), "aggregationPeriod", "120").getValue()[0];
        assertEquals(40, aggregation.ldata.get(0).lane.counting);
        assertEquals(95.0, aggregation.ldata.get(0).lane.speed);
        assertEquals(20, aggregation.ldata.get(1).lane.counting);
        // The class aggregation gives the same 40 for the first bucket.
        assertEquals(40, new HistoricalPeriods_1("etd-skp3", 1, -1, t, t + 240000, 120, "en-GB").generate().ldata.get(0).lane.counting);
    }

    @Test
    public void realtimeTrafficDataAreTheControllersPeriodsInTheRange() throws Exception {
        // Lane 1: 80 and 100 km/h in three 2 s periods to come
        long p = (System.currentTimeMillis() / 2000 + 2) * 2000;
        for (long period = p; period < p + 6000; period += 2000) {
            // Each period gets an 80 and a 100 on lane 1, 100 ms and 900 ms into it, so every
            // status should count 2 at (80 + 100) / 2 = 90.
            colors.addVehicle(period + 100, 1, 80, 4.5);
            colors.addVehicle(period + 900, 1, 100, 4.5);
        }
        // A model timestamp of at least p + 4000 means all three fed periods have been built.
        TestServer.waitFor("the periods in the model", 20, () -> TestServer.etd("etd-mcontroller").getDeviceStatus().measurementTimestamp >= p + 4000);

        Object[] value = TestServer.request("getRealtimeTrafficData", null, "identifier", "etd-mcontroller",
                "timestamp1", "" + p, "timestamp2", "" + (p + 4000)).getValue();
        assertTrue(value.length > 0);
        for (Object object : value) {
            EtdStatus status = (EtdStatus) object;
            // Both ends of the range are accepted: statuses at p and at p + 4000 fall inside it.
            assertTrue(status.measurementTimestamp >= p && status.measurementTimestamp <= p + 4000);
            assertEquals(2, status.getLane(1).counting);
            assertEquals(90.0, status.getLane(1).speed);
            assertEquals(2, status.total.counting);
        }
        // A range that starts at p + 6000, after the last fed period, is expected to return no
        // statuses.
        assertEquals(0, TestServer.request("getRealtimeTrafficData", null, "identifier", "etd-mcontroller",
                "timestamp1", "" + (p + 6000), "timestamp2", "" + (p + 60000)).getValue().length);
    }

    @Test
    public void vehiclesAndErrorsOnOneKeptOpenConnection() throws Exception {
        // Every call goes over this one socket; the final getVehicles shows that the errors before
        // it don't end the connection.
        try (Socket socket = new Socket("127.0.0.1", TestServer.port)) {
            // getVehicles returns one EtdRealtime for the SKP3 etd even though its counter is
            // absent; the etd is named here by "etd" and in the last call by "identifier".
            InteropResponse response = (InteropResponse) Serialization.invoke("get", TestServer.parameters("getVehicles", "etd", "etd-skp3"), socket);
            assertEquals(1, response.getValue().length);
            assertInstanceOf(EtdRealtime.class, response.getValue()[0]);

            // An unknown etd fails with a message that names it.
            SerializationException unknown = assertThrows(SerializationException.class, () -> Serialization.invoke("get",
                    TestServer.parameters("getAggregationData", "etd", "etd-none", "from", "0", "to", "60000", "aggregationPeriod", "60"), socket));
            assertTrue(unknown.getMessage().contains("etd-none"), unknown.getMessage());
            // Without "from" the aggregation request fails.
            assertThrows(SerializationException.class, () -> Serialization.invoke("get",
                    TestServer.parameters("getAggregationData", "etd", "etd-skp3", "to", "60000", "aggregationPeriod", "60"), socket));
            // An unknown identifier fails the realtime request too.
            assertThrows(SerializationException.class, () -> Serialization.invoke("get",
                    TestServer.parameters("getRealtimeTrafficData", "identifier", "etd-none", "timestamp1", "0", "timestamp2", "1"), socket));

            response = (InteropResponse) Serialization.invoke("get", TestServer.parameters("getVehicles", "identifier", "etd-skp3"), socket);
            assertInstanceOf(EtdRealtime.class, response.getValue()[0]);
        }
    }

    /**
     * A period of the SKP3 etd stored through the model: lane 1, section 1 and the total with the
     * vehicles at that speed, occupancy a tenth of the speed.
     */
    private static void store(long timestamp, int counting, double speed) throws Exception {
        store(timestamp, timestamp, counting, speed);
    }

    /**
     * The same, stored in the row of another time.
     */
    private static void store(long timestamp, long stored, int counting, double speed) throws Exception {
        // Taken from the running model, so the stored period carries the etd's information, such
        // as the name the first test reads back.
        Etd etd = (Etd) Serialization.clone(TestServer.etd("etd-skp3"));
        EtdStatus status = new EtdStatus();
        status.measurementTimestamp = timestamp;
        status.period = 60;
        status.status = 1;
        status.llane.add(lane(1, counting, speed));
        // Lane 2 is stored with no vehicles and no speed.
        status.llane.add(lane(2, 0, 0));
        status.lsection.add(lane(1, counting, speed));
        // The total is a lane with number 0 and the same values as lane 1.
        status.total = lane(0, counting, speed);
        etd.status = status;
        // The row goes under stored while the status keeps its own measurement timestamp; the
        // second test relies on the two being different.
        Shared.model.forceUpdateDeviceStatus(etd, stored);
    }

    /**
     * One correct measurement out of one, so summing over periods counts the periods; the
     * occupancy works out as 100 / 10 = 10.0 for a speed of 100.
     */
    private static EtdStatusLane lane(int number, int counting, double speed) {
        EtdStatusLane lane = new EtdStatusLane();
        lane.number = number;
        lane.status = 1;
        lane.totalMeasurements = 1;
        lane.correctMeasurements = 1;
        lane.counting = counting;
        lane.speed = speed;
        lane.occupancy = (float) speed / 10;
        return lane;
    }

    /**
     * Asks for the aggregation of etd-skp3 from the hour 24 h back that the first test stores
     * into. The hour is recomputed here, so the call must come in the same hour as the store. The
     * range is the larger of 120 s and one period, 2592000 s for the 30-day bucket. selector gives
     * one name and value pair such as lane 1; without it, the slot holds language en-GB and the
     * total is aggregated.
     */
    private static EtdStatusAggregation aggregation(int aggregationPeriod, String... selector) throws Exception {
        long t = (System.currentTimeMillis() / 3600000 - 24) * 3600000;
        String[] parameters = {"identifier", "etd-skp3", "from", "" + t, "to", "" + (t + Math.max(120000, aggregationPeriod * 1000L)),
                "aggregationPeriod", "" + aggregationPeriod, selector.length > 0 ? selector[0] : "language", selector.length > 0 ? selector[1] : "en-GB"};
        return (EtdStatusAggregation) TestServer.request("getAggregationData", null, parameters).getValue()[0];
    }

}
