/*
 * End-to-end test of an ETD fed by a DPS device. A stub DPS server on a free port holds vehicle
 * records, the server starts with only that DPS device and one ETD bound to it, and the test waits
 * until the vehicles of one period are integrated into the ETD's live status. It then checks the
 * lane, section and total figures, the historical row and the aggregation request, and finally
 * waits for the offline alarm once vehicles stop.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.dps.DPS;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.configuration.ConfigurationDPS;
import art.servers.etdserver.configuration.ConfigurationEtd;
import org.junit.jupiter.api.Test;
import stubs.DpsServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ControllerDPSTest {

    /**
     * One identifier shared by the configuration, the stored device and every query.
     */
    private static final String ETD = "etd-dps";

    @Test
    public void vehiclesOfTheDpsServerBecomeEtdPeriodsAndTheEtdGoesOfflineWithoutThem() throws Exception {
        int dpsPort = TestServer.freePort();
        DpsServer server = new DpsServer(dpsPort);
        DPS dps = new DPS();
        dps.information.identifier = "dps-1";
        dps.information.serverServiceName = "dps";
        dps.information.serverAddress = "127.0.0.1";
        dps.information.serverPort = dpsPort;
        // Period 2 matches the 2000 ms rounding below; two lanes form section 1, and speed class 1
        // covers 0 to 50 while class 2 covers 50 to 255.
        Etd etd = Serialization.deserialize(Etd.class, "{\"Etd\":{\"@class\":\"art.library.model.devices.etd.Etd\",\"Information\":{"
                + "\"Identifier\":\"" + ETD + "\",\"Number\":14,\"Name\":\"DPS\",\"Protocol\":\"DPS\",\"Period\":2,\"Polling\":2,"
                + "\"Lanes\":[{\"Number\":1},{\"Number\":2}],\"Sections\":[{\"Number\":1,\"Lanes\":[1,2]}],"
                + "\"Speed classification\":[{\"Identifier\":1,\"Lower limit\":0,\"Upper limit\":50},{\"Identifier\":2,\"Lower limit\":50,\"Upper limit\":255}]}}}");
        Configuration configuration = TestServer.configuration();
        // The ETD goes offline after 4 s without vehicles. Only this ETD and this DPS are
        // configured, with the DPS polled every 500.
        configuration.detail.secondsForOffline = 4;
        configuration.detail.letd.clear();
        configuration.detail.ldps.clear();
        ConfigurationEtd configurationEtd = new ConfigurationEtd();
        configurationEtd.identifier = ETD;
        configurationEtd.dpsIdentifier = "dps-1";
        configuration.detail.letd.add(configurationEtd);
        ConfigurationDPS configurationDPS = new ConfigurationDPS();
        configurationDPS.identifier = "dps-1";
        configurationDPS.polling = 500;
        configuration.detail.ldps.add(configurationDPS);
        // Both devices are passed, so they replace the example devices in the timeless table.
        TestServer.start(configuration, dps, etd);

        // One period to come: lane 1 at 80, 90 and 100 km/h, lane 2 at 60 and 70
        long t = System.currentTimeMillis() / 2000 * 2000 + 4000;
        server.addVehicle(t + 100, 1, 80, 4.5);
        server.addVehicle(t + 300, 1, 90, 4.5);
        server.addVehicle(t + 500, 1, 100, 12);
        server.addVehicle(t + 200, 2, 60, 4);
        server.addVehicle(t + 900, 2, 70, 4);

        // Periods are integrated 15 s after they end
        TestServer.waitFor("the vehicles in the model", 40, () -> status().measurementTimestamp == t && status().total.counting == 5);
        EtdStatus status = status();
        assertEquals(0, TestServer.etd(ETD).getAlarm("alarm_offline"));
        // Total mean (80+90+100+60+70)/5 is 80 and lane 1 mean (80+90+100)/3 is 90; all three lane
        // 1 speeds exceed 50, so speeds[1], the second class, holds 3; section 1 holds both lanes,
        // so 5.
        assertEquals(80, status.total.speed);
        assertEquals(90, status.getLane(1).speed);
        assertEquals(3, status.getLane(1).speeds[1]);
        assertEquals(2, status.getLane(2).counting);
        assertEquals(5, status.getSection(1).counting);
        // The historical row is written after integration, so it is polled for separately.
        TestServer.waitFor("the historical row", 10, () -> TestServer.historicalRows(ETD) >= 1);
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", ETD, "lane", "1",
                "from", String.valueOf(t), "to", String.valueOf(t + 60000), "aggregationPeriod", "2").getValue()[0];
        // The range is taken in whole minutes, so the period starting at t is one of several
        EtdStatusLane lane = aggregation.ldata.stream().filter(data -> data.timestamp == t).findFirst().get().lane;
        assertEquals(3, lane.counting);
        assertEquals(90, lane.speed);

        // Without vehicles for "Seconds for offline" the etd goes offline
        TestServer.waitFor("offline", 20, () -> TestServer.etd(ETD).getAlarm("alarm_offline") > 0);
    }

    /**
     * Reads the model's live device on each call, so conditions passed to waitFor see new values.
     */
    private static EtdStatus status() {
        return TestServer.etd(ETD).getDeviceStatus();
    }
}
