/*
 * Runs the etd server against a stub SICDV detector on a free local port. It checks that the
 * interval reports the detector sends become lane, section and total values in the model, rows in
 * the history and a lane aggregation, and that silence raises the offline alarm. The etd is built
 * by hand with two lanes grouped into section 1 and a 5 s period, started through TestServer and
 * then read back through TestServer.etd. The steps must run in this order, because the vehicles
 * are only fed once the first report has set a measurement timestamp.
 */
package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.information.EtdInformationConnection;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusAggregationLane;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;
import stubs.SicdvDetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerSICDVTest {

    @Test
    public void intervalReportsGiveLanesSectionAndTotalAndSilenceGivesOffline() throws Exception {
        int port = TestServer.freePort();
        SicdvDetector detector = new SicdvDetector(port, 5, 2, 0x1234);
        detector.start();

        Etd etd = new Etd();
        etd.information.identifier = "etd-sicdv-test";
        etd.information.name = "ETD SICDV test";
        etd.getDeviceInformation().protocol = "SICDV";
        etd.getDeviceInformation().period = 5;
        etd.getDeviceInformation().polling = 1;
        etd.getDeviceInformation().connection = new EtdInformationConnection();
        etd.getDeviceInformation().connection.address = "127.0.0.1";
        etd.getDeviceInformation().connection.port = port;
        etd.getDeviceInformation().connection.timeout = 2000;
        EtdInformationSection section = new EtdInformationSection();
        section.number = 1;
        // Lanes 1 and 2 are added both as etd lanes and as members of section 1, so the section
        // count asserted below is their sum: 2 + 1 = 3.
        for (int number : new int[]{1, 2}) {
            EtdInformationLane lane = new EtdInformationLane();
            lane.number = number;
            etd.getDeviceInformation().lLane.add(lane);
            section.llane.add(number);
        }
        etd.getDeviceInformation().lSection.add(section);
        // Taken before the server starts, so the aggregation range below covers every period this
        // etd stores.
        long start = System.currentTimeMillis();
        TestServer.start(etd);

        // Once the first report is in, three vehicles go into the next interval
        TestServer.waitFor("first report", 15, () -> TestServer.etd("etd-sicdv-test").getDeviceStatus().measurementTimestamp > 0);
        // All three vehicles share one timestamp, so they fall in the same interval and the total
        // reaches 3 in a single report.
        long now = System.currentTimeMillis();
        detector.vehicle(now, 1, 90, 5);
        detector.vehicle(now, 1, 72, 15);
        detector.vehicle(now, 2, 36, 4);
        TestServer.waitFor("report with the vehicles", 15, () -> TestServer.etd("etd-sicdv-test").getDeviceStatus().total.counting == 3);

        Etd model = TestServer.etd("etd-sicdv-test");
        assertEquals(0, model.getDeviceAlarms().alarm_offline);
        // 0.2 s + 0.75 s over 5 s, and 0.4 s over 5 s
        assertEquals(2, model.getDeviceStatus().getLane(1).counting);
        // 19 is (0.2 + 0.75) / 5 × 100 per cent and 8 is 0.4 / 5 × 100, each within a tolerance of
        // 0.1.
        assertEquals(19, model.getDeviceStatus().getLane(1).occupancy, 0.1);
        assertEquals(1, model.getDeviceStatus().getLane(2).counting);
        assertEquals(8, model.getDeviceStatus().getLane(2).occupancy, 0.1);
        assertEquals(3, model.getDeviceStatus().getSection(1).counting);
        // The report's timestamp lies within 10 s of the moment the vehicles were fed, which
        // leaves room for the interval boundary and polling.
        assertTrue(Math.abs(model.getDeviceStatus().measurementTimestamp - now) < 10000);
        // The first report and the one with the vehicles give at least two stored rows.
        assertTrue(TestServer.historicalRows("etd-sicdv-test") >= 2);

        // Only lane 1 is asked for, in 5 s buckets from the start to a minute ahead, so the counts
        // summed over all buckets give lane 1's two vehicles, whichever bucket they fall in.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-sicdv-test",
                "from", String.valueOf(start), "to", String.valueOf(System.currentTimeMillis() + 60000), "lane", "1", "aggregationPeriod", "5").getValue()[0];
        int counting = 0;
        for (EtdStatusAggregationLane data : aggregation.ldata) counting += data.lane.counting;
        assertEquals(2, counting);

        // A silent detector takes the etd offline after three periods
        detector.close();
        // The 25 s wait leaves room beyond three 5 s periods for the timeout and polling.
        TestServer.waitFor("offline", 25, () -> TestServer.etd("etd-sicdv-test").getDeviceAlarms().alarm_offline > 0);
    }
}
