/*
 * Runs the plain DGT ERU controller against an EruServer on the ETD's ERU port, with vehicles and
 * alarm flags seeded under the device's etdNumber. A clone of the device under the DGT ERU SPI
 * protocol is started next to it. The test reads the period from the model, the history and
 * getAggregationData. It then changes the ERU's alarm flags and waits for the model's alarms to
 * follow. Finally it interrupts the SPI controller thread and expects that thread to end.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.Shared;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;
import stubs.EruServer;


import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerEtdDgtEruTest {

    @Test
    public void periodsAndAlarmsOfTheEruReachModelHistoryAndAggregationThenTheEtdGoesOffline() throws Exception {
        Etd etd = TestServer.example("etd-dgt-eru");
        etd.getDeviceInformation().polling = 1;
        etd.getDeviceInformation().connectionEru.port = TestServer.freePort();
        // Every addVehicle and setAlarms call passes this number, so the seeded data sits under
        // the device's own ETD number.
        int number = etd.getDeviceInformation().connectionEru.etdNumber;
        // With bounds {5, 9999} and {50, 255}, lane 1's 44 and 58 fall one in each speed class and
        // 400 and 1200 one in each length class, giving {1, 1} below. Its speed averages (44 + 58)
        // / 2 = 51.
        EruServer eru = new EruServer(etd.getDeviceInformation().connectionEru.port, 60, new double[] {5, 9999}, new double[] {50, 255});
        // The same vehicles in the last finished minute and in this one, whichever the first poll reads
        long minute = System.currentTimeMillis() / 60000 * 60000;
        for (long start : new long[] {minute - 60000, minute}) {
            eru.addVehicle(number, start + 1000, 1, 44, 400);
            eru.addVehicle(number, start + 2000, 1, 58, 1200);
            eru.addVehicle(number, start + 3000, 2, 93, 400);
        }
        // Setting the third flag is expected to raise alarm_open_door. Setting the first flag,
        // done further down, is expected to raise alarm_offline.
        eru.setAlarms(number, 0, 0, 1);
        // The clone is taken after the port is set, so both controllers use the same ERU server.
        Etd spi = Serialization.clone(etd);
        spi.information.identifier = "etd-dgt-eru-spi";
        spi.information.protocol = "DGT ERU SPI";
        TestServer.start(etd, spi);

        TestServer.waitFor("the ERU's period in the model", 30, () -> TestServer.etd("etd-dgt-eru").getDeviceStatus().total.counting == 3);
        assertTrue(Shared.getDeviceController("etd-dgt-eru") instanceof ControllerEtdDgtEru);
        Etd model = TestServer.etd("etd-dgt-eru");
        EtdStatusLane lane1 = model.getDeviceStatus().getLane(1);
        assertEquals(2, lane1.counting);
        assertEquals(51.0, lane1.speed);
        assertEquals(1.8f, lane1.occupancy);
        assertArrayEquals(new int[] {1, 1}, lane1.lengths);
        assertArrayEquals(new int[] {1, 1}, lane1.speeds);
        assertEquals(93.0, model.getDeviceStatus().getLane(2).speed);
        assertEquals(3, model.getDeviceStatus().getSection(1).counting);
        assertTrue(model.getAlarm("alarm_open_door") > 0);
        assertEquals(0, model.getAlarm("alarm_offline"));
        // The aggregation range below starts at this timestamp, so its first entry is this same
        // period.
        long timestamp = model.getDeviceStatus().measurementTimestamp;
        TestServer.waitFor("a historical row", 10, () -> TestServer.historicalRows("etd-dgt-eru") > 0);

        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-dgt-eru", "lane", "1",
                "from", "" + timestamp, "to", "" + (timestamp + 60000), "aggregationPeriod", "60").getValue()[0];
        assertEquals(2, aggregation.ldata.get(0).lane.counting);
        assertEquals(51.0, aggregation.ldata.get(0).lane.speed);

        // The alarms follow the ERU's without waiting for the next period
        eru.setAlarms(number, 0, 0, 0);
        TestServer.waitFor("the door alarm cleared", 10, () -> TestServer.etd("etd-dgt-eru").getAlarm("alarm_open_door") == 0);

        // The ERU reports that the ETD does not answer it
        eru.setAlarms(number, 1, 0, 0);
        TestServer.waitFor("the offline alarm", 20, () -> TestServer.etd("etd-dgt-eru").getAlarm("alarm_offline") > 0);

        // An interrupt ends the SPI variant's controller while it waits
        Thread controller = Shared.getDeviceController("etd-dgt-eru-spi");
        controller.interrupt();
        controller.join(5000);
        assertFalse(controller.isAlive());
        eru.close();
    }

}
