package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.Shared;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;
import stubs.HickvisionCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

public class ControllerHICKVISIONTest {

    @Test
    public void filesOfTwoPeriodsReachModelHistoryAndAggregationAndMoveToGeneratedThenNoRecentFileTakesItOffline() throws Exception {
        Etd etd = TestServer.example("etd-hickvision");
        etd.getDeviceInformation().polling = 1;
        // The data folder is relative to the working folder, as in the example
        for (String name : new String[] {"hickvision", "generated"}) {
            // Walking in reverse order deletes each folder's contents before the folder itself,
            // since File.delete does not remove a non-empty directory. Files left over from an
            // earlier run would otherwise change the count of 2 in generated.
            if (new File(name).exists()) Files.walk(new File(name).toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        HickvisionCamera camera = new HickvisionCamera(new File("hickvision"), 5, 2);
        // period is the start of the current five-minute block. The first file covers period −
        // 600000 with three vehicles, and the second covers period − 300000 with one vehicle at
        // 80.
        long period = System.currentTimeMillis() / 300000 * 300000;
        camera.addVehicle(period - 600000 + 1000, 1, 44, 4);
        camera.addVehicle(period - 600000 + 2000, 1, 58, 12);
        camera.addVehicle(period - 600000 + 3000, 2, 93, 2);
        camera.addVehicle(period - 300000 + 1000, 1, 80, 4);
        File first = camera.write().get(0);
        // A file without START_TIME is not published
        Files.writeString(new File("hickvision", "NOSTART.TXT").toPath(), "INTERVAL_TIME=5 min\nTOTAL_LANE_NUM=1\nLANE_NO=1\nLANE_VOLUME=7\n");
        TestServer.start(etd);

        // Files are moved out of the hickvision folder, so the first written file no longer exists
        // once generated holds two entries.
        TestServer.waitFor("both files in the history", 40, () -> new File("generated/127.0.0.1").list() != null && new File("generated/127.0.0.1").list().length == 2);
        assertFalse(first.exists());
        assertFalse(new File("generated/127.0.0.1/NOSTART.TXT").exists());
        // The model's timestamp is period − 300000, the start of the block holding the 80 vehicle,
        // so these periods are stamped with their start.
        TestServer.waitFor("the newest period in the model", 15, () -> TestServer.etd("etd-hickvision").getDeviceStatus().measurementTimestamp == period - 300000);
        Etd model = TestServer.etd("etd-hickvision");
        assertEquals(0, model.getAlarm("alarm_offline"));
        assertEquals(1, model.getDeviceStatus().getLane(1).counting);
        assertEquals(80.0, model.getDeviceStatus().getLane(1).speed);
        assertEquals(2, TestServer.historicalRows("etd-hickvision"));

        // The range from period − 600000 to period gives two 300 s entries. The first holds lane
        // 1's 44 and 58, averaging 51; the second holds the single 80 vehicle.
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-hickvision", "lane", "1",
                "from", "" + (period - 600000), "to", "" + period, "aggregationPeriod", "300").getValue()[0];
        EtdStatusLane lane1 = aggregation.ldata.get(0).lane;
        assertEquals(2, lane1.counting);
        assertEquals(51.0, lane1.speed);
        assertArrayEquals(new int[] {0, 1, 0, 1}, lane1.lengths);
        assertEquals(1, aggregation.ldata.get(1).lane.counting);
        assertEquals(80.0, aggregation.ldata.get(1).lane.speed);
        EtdStatusLane section = ((EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-hickvision", "section", "1",
                "from", "" + (period - 600000), "to", "" + period, "aggregationPeriod", "300").getValue()[0]).ldata.get(0).lane;
        // The section sums both lanes of the first block: two vehicles on lane 1 and one on lane
        // 2.
        assertEquals(3, section.counting);
        assertEquals(0.0, section.distance);

        // No recent file from now on: offline after the error count (one here, to keep the test short)
        ((ControllerEtd) Shared.getDeviceController("etd-hickvision")).maxErrorsNumber = 1;
        TestServer.waitFor("the offline alarm", 30, () -> TestServer.etd("etd-hickvision").getAlarm("alarm_offline") > 0);
    }
}
