/*
 * Checks the SKP3 counter path end to end against a stub device. Vehicles and an alarm placed in
 * the device's last finished minute reach the model's lanes, section, speed and length classes and
 * alarms, and then the history and a 60 s aggregation. The following empty minute clears the
 * maximum speed and trucks, and closing the device raises the offline alarm. The etd comes from
 * the server's example, given a free port and 1 s polling. A second test checks the unmasking of
 * escape pairs on its own.
 */
package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import art.servers.etdserver.protocols.skp3.SKP3_ProtocolAnalyser;
import org.junit.jupiter.api.Test;
import stubs.Skp3Device;


import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerSKP3Test {

    @Test
    public void countsSpeedsAndAlarmsOfTheCounterReachModelHistoryAndAggregationThenItGoesOffline() throws Exception {
        Etd etd = TestServer.example("etd-skp3");
        etd.getDeviceInformation().polling = 1;
        etd.getDeviceInformation().connection.port = TestServer.freePort();
        Skp3Device device = new Skp3Device(etd.getDeviceInformation().connection.port, 4321, 60);
        // Vehicles in the last finished minute only, early enough in this one for the first poll to read it
        if (System.currentTimeMillis() % 60000 > 40000) Thread.sleep(61000 - System.currentTimeMillis() % 60000);
        // minute is the start of the minute before the current one; the sleep above first moves
        // the clock to 1 s into a fresh minute when more than 40 s have passed, for example a wait
        // of 61000 - 45000 = 16000 ms at 45 s.
        long minute = System.currentTimeMillis() / 60000 * 60000 - 60000;
        device.addVehicle(minute + 1000, 1, 44, 4);
        device.addVehicle(minute + 2000, 1, 58, 12);
        device.addVehicle(minute + 3000, 2, 93, 4);
        device.raiseAlarm(64, 65530);
        TestServer.start(etd);

        // 30 s covers the first polls; the total only reaches 3 once every vehicle of that minute
        // has been read.
        TestServer.waitFor("the counter's period in the model", 30, () -> TestServer.etd("etd-skp3").getDeviceStatus().total.counting == 3);
        Etd model = TestServer.etd("etd-skp3");
        assertEquals("4321", model.getDeviceInformation().serialNumber);
        EtdStatusLane lane1 = model.getDeviceStatus().getLane(1);
        assertEquals(2, lane1.counting);
        // 51 is the mean of lane 1's 44 and 58.
        assertEquals(51.0, lane1.speed);
        // The two lane 1 vehicles fall in separate speed classes, at indexes 4 and 5, and in
        // separate length classes.
        assertEquals(1, lane1.speeds[4]);
        assertEquals(1, lane1.speeds[5]);
        assertArrayEquals(new int[] {1, 1}, lane1.lengths);
        assertEquals(93.0, model.getDeviceStatus().getLane(2).speed);
        assertEquals(3, model.getDeviceStatus().getSection(1).counting);
        assertTrue(model.getAlarm("alarm_cpld_hw_overflow") > 0);
        long timestamp = model.getDeviceStatus().measurementTimestamp;
        // The period is stamped on a whole minute.
        assertEquals(0, timestamp % 60000);
        // The pause gives the history time to store the period before the rows are counted.
        Thread.sleep(1000);
        assertTrue(TestServer.historicalRows("etd-skp3") > 0);

        // One 60 s bucket starting at the period's own timestamp, for lane 1 only, repeats the
        // model's 2 vehicles and 51.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-skp3", "lane", "1",
                "from", "" + timestamp, "to", "" + (timestamp + 60000), "aggregationPeriod", "60").getValue()[0];
        assertEquals(2, aggregation.ldata.get(0).lane.counting);
        assertEquals(51.0, aggregation.ldata.get(0).lane.speed);

        // The next minute has no vehicles, nor the maximum speed and trucks of the last one
        assertTrue(lane1.maxSpeed > 0 && lane1.heavyTrucks > 0);
        // Up to 70 s for the next minute's period to replace this one.
        TestServer.waitFor("the empty minute", 70, () -> TestServer.etd("etd-skp3").getDeviceStatus().measurementTimestamp > timestamp);
        EtdStatusLane empty = TestServer.etd("etd-skp3").getDeviceStatus().getLane(1);
        assertEquals(0, empty.counting);
        assertEquals(0.0, empty.maxSpeed);
        assertEquals(0.0f, empty.heavyTrucks);

        // Three failed cycles in a row take the counter offline
        device.close();
        // 40 s leaves room for three failed cycles at 1 s polling.
        TestServer.waitFor("the offline alarm", 40, () -> TestServer.etd("etd-skp3").getAlarm("alarm_offline") > 0);
    }

    @Test
    public void escapePairsAtThePayloadsStartAndEndAreUnescaped() {
        // A 125 followed by 94 becomes 126 and a 125 followed by 93 becomes 125, both at the first
        // and at the last position, while the 5 between them stays; five values give three.
        assertArrayEquals(new int[] {126, 5, 125}, SKP3_ProtocolAnalyser.unapplyMask(new int[] {125, 94, 5, 125, 93}));
    }

}
