/*
 * Checks that a Diamond counter's periods flow through the ETD server. A DiamondCounter is built
 * on the free port given to etd-diamond and seeded with three vehicles across the two finished
 * minutes before the current one. The test then starts that device and the virtual etd-diamondv,
 * and reads the live model, the historical row count and a getAggregationData request. Once the
 * virtual device's timestamp reaches the same minute, its status, history and aggregation are
 * compared with those of etd-diamond. The counter is closed at the end.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;
import stubs.DiamondCounter;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerDiamondTest {

    @Test
    public void periodsOfTheCounterFileReachModelHistoryAndAggregationAndTheVirtualEtdShowsThem() throws Exception {
        // Started early in a minute, so the counter's file holds just the two periods below when it is read
        if (System.currentTimeMillis() % 60000 > 30000) Thread.sleep(61000 - System.currentTimeMillis() % 60000);
        // For example, at 45 s into a minute the sleep is 61000 − 45000 = 16000 ms, which lands 1
        // s into the next minute, so the whole test runs well before the minute ends.
        Etd etd = TestServer.example("etd-diamond");
        etd.getDeviceInformation().polling = 1;
        etd.getDeviceInformation().connection.port = TestServer.freePort();
        Etd virtual = TestServer.example("etd-diamondv");
        virtual.getDeviceInformation().polling = 1;
        DiamondCounter counter = new DiamondCounter(etd.getDeviceInformation().connection.port, 60, 2, "1234");
        // minute is the start of the current minute. The vehicles at minute − 115 s and minute −
        // 100 s fall in the period ending at minute − 60 s, and the one at minute − 50 s falls in
        // the period ending at minute.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        counter.addVehicle(minute - 115000, 1, 87, 452);
        counter.addVehicle(minute - 100000, 2, 63, 1250);
        counter.addVehicle(minute - 50000, 1, 95, 380);
        TestServer.start(etd, virtual);

        // A period is stamped with its end
        TestServer.waitFor("both periods in the model", 40, () -> TestServer.etd("etd-diamond").getDeviceStatus().measurementTimestamp == minute);
        Etd model = Serialization.clone(TestServer.etd("etd-diamond"));
        assertEquals("5.12", model.getDeviceInformation().firmwareVersion);
        assertEquals(17, model.getDeviceInformation().lSpeedClassification.size());
        assertEquals(0, model.getAlarm("alarm_offline"));
        assertEquals(95.0, model.getDeviceStatus().getLane(1).maxSpeed);
        assertTrue(TestServer.historicalRows("etd-diamond") >= 2);

        // The range starts at minute − 60000, the end stamp of the first period, so ldata holds
        // that period first: two vehicles averaging (87 + 63) / 2 = 75. The second period follows
        // with the single lane 1 vehicle at 95.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-diamond", "section", "1",
                "from", "" + (minute - 60000), "to", "" + (minute + 60000), "aggregationPeriod", "60").getValue()[0];
        EtdStatusLane first = aggregation.ldata.get(0).lane;
        assertEquals(2, first.counting);
        assertEquals(75.0, first.speed);
        assertEquals(1, first.speeds[6]);
        assertEquals(1, first.speeds[8]);
        assertEquals(1, first.lengths[2]);
        assertEquals(1, first.lengths[4]);
        assertEquals(50.0f, first.heavyTrucks);
        EtdStatusLane second = aggregation.ldata.get(1).lane;
        assertEquals(1, second.counting);
        assertEquals(95.0, second.speed);
        assertEquals(1, second.lengths[1]);

        // The virtual etd copies that status under its own identifier
        TestServer.waitFor("the virtual etd", 10, () -> TestServer.etd("etd-diamondv").getDeviceStatus().measurementTimestamp == minute);
        Etd copy = TestServer.etd("etd-diamondv");
        // The statuses are compared in serialized form, so every serialized field must match, not
        // just the counts.
        assertEquals(Serialization.toString(model.getDeviceStatus()), Serialization.toString(copy.getDeviceStatus()));
        assertEquals("etd-diamond", copy.getDeviceInformation().associatedDevice);
        // The pause gives the virtual device's historical row time to be written before it is
        // counted.
        Thread.sleep(1000);
        assertTrue(TestServer.historicalRows("etd-diamondv") > 0);
        // Starting at minute leaves only the second period, whose one vehicle on lane 1 was seeded
        // at 95.
        EtdStatusAggregation aggregationCopy = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-diamondv", "section", "1",
                "from", "" + minute, "to", "" + (minute + 60000), "aggregationPeriod", "60").getValue()[0];
        assertEquals(1, aggregationCopy.ldata.get(0).lane.counting);
        assertEquals(95.0, aggregationCopy.ldata.get(0).lane.speed);
        counter.close();
    }

}
