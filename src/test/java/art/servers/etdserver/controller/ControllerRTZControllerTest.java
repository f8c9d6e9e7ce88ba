/*
 * Drives the RTZ controller and its requests against an RtzServer described by an Application
 * entry. The test starts etd-rtz32-1 (RTZ-CONTROLLER), an SKP3 device and an RTZ32 area. Polled
 * vehicles must reach data_traffic_raw, the model and the history. Rows inserted straight into
 * data_traffic_raw then feed getAggregationData and HistoricalPeriodsRTZ_1 for an old minute and a
 * 30-day span. Base year updates and reads, hourly counters and the refusal for a non-RTZ device
 * follow. The test ends with trimming of the realtime buffer and the controller's end once its
 * device leaves the model.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.SerializationException;
import art.library.model.devices.application.Application;
import art.library.model.devices.colors.areartz.RTZ32_Area;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationConnection;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.rtz.baseYear.DetectorBaseYearData;
import art.library.model.devices.etd.rtz.baseYear.DetectorBaseYearDataDay;
import art.library.model.devices.etd.rtz.baseYear.DetectorBaseYearDataDayHour;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersData;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersDailyCountingData;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersHourlyCountingData;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import art.servers.etdserver.historical.HistoricalPeriodsRTZ_1;
import org.junit.jupiter.api.Test;
import stubs.RtzServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerRTZControllerTest {

    @Test
    public void rtzControllerPollsTheRtzServerAndServesRtzRequests() throws Exception {
        int rtzPort = TestServer.freePort();
        RtzServer rtz = new RtzServer(rtzPort, 2, 2);
        long now = System.currentTimeMillis();
        // 12 vehicles in the last 12 s, lanes 2 and 1 in turn: 6 on lane 1
        for (int i = 1; i <= 12; i++) rtz.addVehicle(now - 13000 + i * 1000, i % 2 + 1, 50 + i, 4.5);

        Application application = new Application();
        application.information.identifier = "server-rtz";
        application.information.serverServiceName = "rtz";
        application.information.serverAddress = "127.0.0.1";
        application.information.serverPort = rtzPort;
        RTZ32_Area area = new RTZ32_Area();
        area.information.identifier = "area-rtz";
        TestServer.start(etd("etd-rtz32-1", "RTZ-CONTROLLER"), etd("etd-skp3", "SKP3"), application, area);

        // The wait sums counting in data_traffic_raw, so 12 means every seeded vehicle was stored.
        TestServer.waitFor("the vehicles in data_traffic_raw", 30, () -> rawCounting("etd-rtz32-1") == 12);
        Etd etd = TestServer.etd("etd-rtz32-1");
        assertTrue(etd.getDeviceStatus().measurementTimestamp > now - 14000);
        assertEquals(0, etd.getDeviceAlarms().alarm_offline);
        assertTrue(TestServer.historicalRows("etd-rtz32-1") >= 2);

        // Total of the device per period of the device
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-rtz32-1",
                "from", "" + (now - 60000), "to", "" + (now + 120000), "aggregationPeriod", "2").getValue()[0];
        // The range spans all twelve vehicles, so summing counting over every 2 s entry gives 12
        // wherever the period boundaries fall.
        assertEquals(12, aggregation.ldata.stream().mapToInt(data -> data.lane.counting).sum());

        // A minute of 40 days ago with detector 2, failure 2, at two instants and detector 1 at the first only
        long p = (now / 60000 - 57600) * 60000;
        raw(p + 2000, 1, 5, 0);
        raw(p + 2000, 2, 7, 2);
        raw(p + 4000, 2, 3, 2);
        aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-rtz32-1", "lane", "2",
                "from", "" + p, "to", "" + (p + 60000), "aggregationPeriod", "60").getValue()[0];
        // Lane 2 sums both detector 2 rows: 7 + 3 = 10.
        assertEquals(10, aggregation.ldata.get(0).lane.counting);
        // The total, here and as the second aggregation builds it
        EtdStatusLane total = ((EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-rtz32-1",
                "from", "" + p, "to", "" + (p + 60000), "aggregationPeriod", "60").getValue()[0]).ldata.get(0).lane;
        // HistoricalPeriodsRTZ_1 is called directly with the same range and period as the request
        // above, and both totals must agree.
        EtdStatusLane total1 = new HistoricalPeriodsRTZ_1("etd-rtz32-1", -1, -1, p, p + 60000, 60, "en-GB").generate().ldata.get(0).lane;
        assertEquals(2, total.lfailure.get(0).minutes);
        assertEquals(2, total1.lfailure.get(0).minutes);
        // 2 instants of the 30 the minute should have
        assertEquals(7, total.status);
        assertEquals(7, total1.status);
        // The 30 days from that minute on
        aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-rtz32-1",
                "from", "" + p, "to", "" + (p + 2592000000L), "aggregationPeriod", "2592000").getValue()[0];
        // Only the three inserted rows lie in this span: 5 + 7 + 3 = 15. The span ends about ten
        // days before now, so it leaves out the polled vehicles.
        assertEquals(15, aggregation.ldata.get(0).lane.counting);

        // Base year of detector 1, its hourly values, and both read back. The controller writes back
        // the device it copied at the start of each cycle, so the change is made just after a cycle.
        waitForCycleEnd("etd-rtz32-1");
        assertEquals(true, TestServer.request("updateBaseYearDetector", null, "etd", "etd-rtz32-1", "detector", "1", "baseYear", "2024").getValue()[0]);
        // updateBaseYearDetector must have changed rtz.baseYear on lane 1 of the live model.
        assertEquals(2024, TestServer.etd("etd-rtz32-1").getDeviceInformation().getLane(1).rtz.baseYear);
        DetectorBaseYearData baseYear = new DetectorBaseYearData();
        baseYear.device = "etd-rtz32-1";
        baseYear.detector = 1;
        baseYear.baseYear = 2024;
        DetectorBaseYearDataDay day = new DetectorBaseYearDataDay();
        // Timestamp.valueOf reads the date in the JVM's default time zone, and getBaseYearData
        // must return the same milliseconds.
        day.timestamp = java.sql.Timestamp.valueOf("2024-03-05 00:00:00").getTime();
        day.lhours.add(hour(7, 310));
        day.lhours.add(hour(8, 450));
        baseYear.ldays.add(day);
        assertEquals(true, TestServer.request("updateBaseYearData", baseYear).getValue()[0]);
        DetectorBaseYearData read = (DetectorBaseYearData) TestServer.request("getBaseYearData", null, "etd", "etd-rtz32-1", "detector", "1").getValue()[0];
        assertEquals(2024, read.baseYear);
        assertEquals(day.timestamp, read.ldays.get(0).timestamp);
        // lhours.get(1) is the second hour added, hour 8 with 450.
        assertEquals(450, read.ldays.get(0).lhours.get(1).counting);

        // Hourly counting of detector 1 over the last hour
        TrafficCountersData counters = new TrafficCountersData();
        counters.device = "etd-rtz32-1";
        counters.section = -1;
        counters.detector = 1;
        counters.timestamp1 = now - 3600000;
        counters.timestamp2 = now + 3600000;
        counters.aggregationPeriod = 3600;
        // The request returns a filled TrafficCountersData, which replaces the one sent.
        counters = (TrafficCountersData) TestServer.request("getTrafficCounterData", counters).getValue()[0];
        double counted = 0;
        for (TrafficCountersDailyCountingData daily : counters.dailyCountingData) {
            for (TrafficCountersHourlyCountingData hourly : daily.hourlyCountingData) counted += hourly.avgNoHolidays;
        }
        // The sum of avgNoHolidays over every day and hour must match the six vehicles put on lane
        // 1.
        assertEquals(6, counted);

        SerializationException exception = assertThrows(SerializationException.class,
                () -> TestServer.request("getBaseYearData", null, "etd", "etd-skp3", "detector", "1"));
        // TestServer.request surfaces the server's refusal as a SerializationException carrying
        // its message.
        assertTrue(exception.getMessage().contains("Not RTZ traffic counter"), exception.getMessage());

        // A period without vehicles leaves the averages of its section at zero
        TestServer.waitFor("a period without vehicles", 10, () -> TestServer.etd("etd-rtz32-1").getDeviceStatus().total.counting == 0);
        // Once the seeded vehicles are older than the newest 2 s period, that period counts none,
        // and the section's length must then read 0.0.
        assertEquals(0.0, TestServer.etd("etd-rtz32-1").getDeviceStatus().getSection(1).length);

        // The realtime periods kept follow a count lowered below the number already kept
        ControllerEtd controller = (ControllerEtd) art.servers.Shared.getDeviceController("etd-rtz32-1");
        waitForCycleEnd("etd-rtz32-1");
        TestServer.etd("etd-rtz32-1").getDeviceInformation().realTimeSavingPeriods = 1;
        // The buffer must shrink to one period after the next cycle reads the lowered count.
        TestServer.waitFor("one realtime period kept", 10, () -> controller.getRealtimeTrafficData(0, Long.MAX_VALUE).length == 1);

        // Once the device leaves the model its controller ends and polls no more
        art.servers.Shared.model.getDevices().removeIf(device -> device.getIdentifier().equals("etd-rtz32-1"));
        controller.join(10000);
        Thread.sleep(1000);
        // The newest buffered timestamp, read after a 1 s pause, must stay the same over the next
        // 5 s, so no further period was stored.
        long last = controller.getRealtimeTrafficData(0, Long.MAX_VALUE)[0].measurementTimestamp;
        Thread.sleep(5000);
        assertEquals(last, controller.getRealtimeTrafficData(0, Long.MAX_VALUE)[0].measurementTimestamp);
        rtz.close();
    }

    /**
     * Builds a minimal ETD with 2 s periods, 1 s polling, its own free port, and lanes 1 and 2 in
     * section 1.
     */
    private static Etd etd(String identifier, String protocol) throws Exception {
        Etd etd = new Etd();
        etd.information.identifier = identifier;
        etd.information.name = identifier;
        etd.information.protocol = protocol;
        etd.information.period = 2;
        etd.information.polling = 1;
        etd.information.connection = new EtdInformationConnection();
        etd.information.connection.address = "127.0.0.1";
        etd.information.connection.port = TestServer.freePort();
        EtdInformationSection section = new EtdInformationSection();
        section.number = 1;
        for (int number = 1; number <= 2; number++) {
            EtdInformationLane lane = new EtdInformationLane();
            lane.number = number;
            etd.information.lLane.add(lane);
            section.llane.add(number);
        }
        etd.information.lSection.add(section);
        return etd;
    }

    /**
     * Waits until the controller has stored the period that ended less than a second ago, which
     * leaves a second before its next cycle.
     */
    private static void waitForCycleEnd(String identifier) throws Exception {
        ControllerEtd controller = (ControllerEtd) art.servers.Shared.getDeviceController(identifier);
        TestServer.waitFor("the end of a cycle", 10, () -> {
            EtdStatus[] buffered = controller.getRealtimeTrafficData(0, Long.MAX_VALUE);
            long timestamp = TestServer.etd(identifier).getDeviceStatus().measurementTimestamp;
            // Matching the last buffered status against the model means the period has been both
            // buffered and published. The age check keeps the change within the first second of
            // the 2 s cycle.
            return buffered.length > 0 && buffered[buffered.length - 1].measurementTimestamp == timestamp && System.currentTimeMillis() - timestamp < 1000;
        });
    }

    private static DetectorBaseYearDataDayHour hour(int hour, int counting) {
        DetectorBaseYearDataDayHour result = new DetectorBaseYearDataDayHour();
        result.hour = hour;
        result.counting = counting;
        return result;
    }

    /**
     * Inserts one row for etd-rtz32-1 with occupancy 0, converting the given milliseconds to an
     * SQL timestamp.
     */
    private static void raw(long datetime, int detector, int counting, int fault) throws Exception {
        try (Connection connection = TestServer.connection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO data_traffic_raw (identifier, datetime, detector, counting, occupancy, fault) VALUES ('etd-rtz32-1',?,?,?,0,?)")) {
            statement.setTimestamp(1, new java.sql.Timestamp(datetime));
            statement.setInt(2, detector);
            statement.setInt(3, counting);
            statement.setInt(4, fault);
            statement.executeUpdate();
        }
    }

    /**
     * COALESCE makes an identifier without rows count 0. Any exception also returns 0, so a
     * failing query keeps waitFor polling instead of ending the test.
     */
    private static int rawCounting(String identifier) {
        try (Connection connection = TestServer.connection();
             PreparedStatement statement = connection.prepareStatement("SELECT COALESCE(SUM(counting), 0) FROM data_traffic_raw WHERE identifier=?")) {
            statement.setString(1, identifier);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getInt(1);
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
