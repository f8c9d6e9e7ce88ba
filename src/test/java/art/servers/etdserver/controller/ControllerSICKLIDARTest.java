/*
 * Checks the SICK LIDAR path of the etd server. A stub detector of model LMS1xxxC sends
 * output-state events for two of its lanes; the etd, configured with that one detector and with
 * its own lanes 3 and 4, turns them into counts, occupancies, history and an aggregation, and goes
 * offline once the detector closes. A second test starts each SICK_Detector thread against a port
 * with no listener and checks that an interrupt ends the thread while it waits to reconnect.
 */
package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.information.EtdInformationConnection_SICKLIDAR;
import art.library.model.devices.etd.information.EtdInformationConnection_SICKLIDAR_Detector;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusAggregationLane;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import art.servers.etdserver.protocols.sick.LMS1xxxC;
import art.servers.etdserver.protocols.sick.RMS3xx;
import art.servers.etdserver.protocols.sick.SICK_Detector;
import org.junit.jupiter.api.Test;
import stubs.SickDetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerSICKLIDARTest {

    @Test
    public void outputStateEventsGiveCountsAndOccupancyOfTheConfiguredLanes() throws Exception {
        int port = TestServer.freePort();
        SickDetector detector = new SickDetector(port, "LMS1xxxC", 2);
        detector.start();

        Etd etd = new Etd();
        etd.information.identifier = "etd-sick-test";
        etd.information.name = "ETD SICK test";
        etd.getDeviceInformation().protocol = "SICK LIDAR";
        etd.getDeviceInformation().period = 5;
        etd.getDeviceInformation().polling = 5;
        EtdInformationConnection_SICKLIDAR_Detector connection = new EtdInformationConnection_SICKLIDAR_Detector();
        connection.model = "LMS1xxxC";
        connection.address = "127.0.0.1";
        connection.port = port;
        connection.timeout = 2000;
        connection.user = "03";
        connection.password = "F4724744";
        // The detector reports two lanes, and the assertions read them as etd lanes 3 and 4, the
        // two lanes added below in that order: detector lane 1 is lane 3 and detector lane 2 is
        // lane 4.
        connection.lanes = 2;
        etd.getDeviceInformation().connectionSICKLIDAR = new EtdInformationConnection_SICKLIDAR();
        etd.getDeviceInformation().connectionSICKLIDAR.detectors.add(connection);
        for (int number : new int[]{3, 4}) {
            EtdInformationLane lane = new EtdInformationLane();
            lane.number = number;
            etd.getDeviceInformation().lLane.add(lane);
        }
        long start = System.currentTimeMillis();
        TestServer.start(etd);

        // The first period starts on the next whole minute; the vehicles go into the one after it
        TestServer.waitFor("first period", 75, () -> TestServer.etd("etd-sick-test").getDeviceStatus().measurementTimestamp > 0);
        long first = TestServer.etd("etd-sick-test").getDeviceStatus().measurementTimestamp;
        // Lane 1 is busy from 200 to 1200 and from 1700 to 2700, 2000 in all, which is 40 per cent
        // of a 5000 ms period; lane 2, from 500 to 1000, is 500, or 10 per cent.
        detector.vehicle(1, 200, 1200);
        detector.vehicle(1, 1700, 2700);
        detector.vehicle(2, 500, 1000);
        // The vehicles belong to the next period, which shows as a measurement timestamp greater
        // than the first one.
        TestServer.waitFor("period with the vehicles", 15, () -> TestServer.etd("etd-sick-test").getDeviceStatus().measurementTimestamp > first);

        Etd model = TestServer.etd("etd-sick-test");
        assertEquals(0, model.getDeviceAlarms().alarm_offline);
        EtdStatusLane lane3 = model.getDeviceStatus().getLane(3);
        assertEquals(2, lane3.counting);
        // The tolerance of 2 points applies to both lane occupancies.
        assertEquals(40, lane3.occupancy, 2);
        assertEquals(1, model.getDeviceStatus().getLane(4).counting);
        assertEquals(10, model.getDeviceStatus().getLane(4).occupancy, 2);
        // The total is the sum over lanes 3 and 4: 2 + 1 = 3.
        assertEquals(3, model.getDeviceStatus().total.counting);
        assertTrue(TestServer.historicalRows("etd-sick-test") >= 2);

        // Lane 3 only, in 5 s buckets from before the start to a minute ahead, so the sum over the
        // buckets is its two vehicles.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-sick-test",
                "from", String.valueOf(start), "to", String.valueOf(System.currentTimeMillis() + 60000), "lane", "3", "aggregationPeriod", "5").getValue()[0];
        int counting = 0;
        for (EtdStatusAggregationLane data : aggregation.ldata) counting += data.lane.counting;
        assertEquals(2, counting);

        // Every detector down: the etd goes offline
        detector.close();
        // With the only configured detector closed, no detector is left and the offline alarm must
        // appear within 15 s.
        TestServer.waitFor("offline", 15, () -> TestServer.etd("etd-sick-test").getDeviceAlarms().alarm_offline > 0);
    }

    @Test
    public void anInterruptStopsADetectorWaitingToReconnect() throws Exception {
        // The port is free and nothing listens on it, so each detector fails to connect and is
        // still trying when it is interrupted.
        EtdInformationConnection_SICKLIDAR_Detector connection = new EtdInformationConnection_SICKLIDAR_Detector();
        connection.address = "127.0.0.1";
        connection.port = TestServer.freePort();
        // Both models share the same connection settings and are checked one after the other.
        for (SICK_Detector lidar : new SICK_Detector[] {new LMS1xxxC(connection), new RMS3xx(connection)}) {
            lidar.start();
            // Half a second lets the thread start and reach its reconnect wait before the
            // interrupt.
            Thread.sleep(500);
            lidar.interrupt();
            // join waits at most 3 s; a thread that is still alive after that fails the assertion,
            // with its name as the message.
            lidar.join(3000);
            assertFalse(lidar.isAlive(), lidar.getName());
        }
    }
}
