/*
 * Exercises the ADR5K variant of the DGT ERU controller end to end. An EruServer answers on the
 * ERU port, and an ScpServer serves vehicle files over SSH from a temporary folder, which also
 * holds the configuration detail's data and export folders. After start, the realtime path must
 * fill the model, history and aggregation. One direct pass of the controller's downloader and
 * historical back-fill must then store a period the realtime path skipped and write a day's export
 * file. Closing the SSH server last makes the downloader report its failed pass and the ETD raise
 * its offline alarm.
 */
package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.Shared;
import art.servers.TestServer;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;
import art.servers.etdserver.controller.ADR5K.ControllerEtdDgtEruADR5K;
import org.junit.jupiter.api.Test;
import stubs.EruServer;
import stubs.ScpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerEtdDgtEruADR5KTest {

    @Test
    public void periodFilesReachModelHistoryAndAggregationAndTheBackFillStoresAMissingPeriod() throws Exception {
        Path folder = Files.createTempDirectory("adr5k");
        Etd etd = TestServer.example("etd-adr5k-1");
        etd.getDeviceInformation().polling = 1;
        etd.getDeviceInformation().connectionEru.port = TestServer.freePort();
        EruServer eru = new EruServer(etd.getDeviceInformation().connectionEru.port, 60, new double[0], new double[0]);
        Configuration configuration = TestServer.configuration();
        ConfigurationDetail_Etd detail = configuration.detail.getConfigurationEtd_SCP("etd-adr5k-1");
        detail.scp.port = TestServer.freePort();
        // Both folders live under the temporary directory, so the export file read below is found
        // under folder/export/yyMMdd.
        detail.dataFolder = folder + "/data";
        detail.exportDataFolder = folder + "/export";
        ScpServer scp = new ScpServer(detail.scp.port, folder.resolve("etd").toFile(), detail.scp.username, detail.scp.password, 60, 2,
                new double[] {5, 9999}, new double[] {50, 255});
        // The downloader's host key check reads the known_hosts of the user's home
        System.setProperty("user.home", folder.toString());
        Files.createDirectories(folder.resolve(".ssh"));
        // The file is written before TestServer.start, so it is in place from the first
        // connection.
        Files.writeString(folder.resolve(".ssh/known_hosts"), scp.getKnownHostsLine() + "\n");

        // The realtime path reads the file of the period ending two minutes ago (or one later)
        long minute = System.currentTimeMillis() / 60000 * 60000;
        // Each of the two periods gets the same three vehicles. Lane 1 gets 44 and 58, which
        // average 51 and sit on either side of the 50 speed bound, with 400 and 1200 landing one
        // in each length class. Lane 2 gets one vehicle, so the section counts 3.
        for (long start : new long[] {minute - 180000, minute - 120000}) {
            scp.addVehicle(start + 1000, 1, 44, 400);
            scp.addVehicle(start + 2000, 1, 58, 1200);
            scp.addVehicle(start + 3000, 2, 93, 400);
        }
        // A period the realtime path never reads, and a vehicle of yesterday for the export files
        long missing = minute - 240000;
        // missing − 55000 lies in the minute that ends at missing, four minutes back.
        // periodCounting(…, missing, 2) later expects exactly this one lane 2 vehicle.
        scp.addVehicle(missing - 55000, 2, 70, 800);
        // yesterday is one day before the current minute plus 7 s, so its time of day formats as
        // HH:mm:07 in the export line.
        long yesterday = minute - 86400000L + 7000;
        scp.addVehicle(yesterday, 1, 44, 400);
        TestServer.start(configuration, etd);

        TestServer.waitFor("the period file in the model", 30, () -> TestServer.etd("etd-adr5k-1").getDeviceStatus().total.counting == 3);
        Etd model = TestServer.etd("etd-adr5k-1");
        EtdStatusLane lane1 = model.getDeviceStatus().getLane(1);
        assertEquals(2, lane1.counting);
        assertEquals(51.0, lane1.speed);
        assertArrayEquals(new int[] {1, 1}, lane1.lengths);
        assertArrayEquals(new int[] {1, 1}, lane1.speeds);
        assertEquals(3, model.getDeviceStatus().getSection(1).counting);
        long timestamp = model.getDeviceStatus().measurementTimestamp;
        // The realtime timestamp falls on a whole minute, and periodCounting at that timestamp for
        // lane 1 finds its two vehicles.
        assertEquals(0, timestamp % 60000);
        assertEquals(2, TestServer.periodCounting("etd-adr5k-1", timestamp, 1));
        TestServer.waitFor("a historical row", 10, () -> TestServer.historicalRows("etd-adr5k-1") > 0);
        EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", "etd-adr5k-1", "lane", "1",
                "from", "" + timestamp, "to", "" + (timestamp + 60000), "aggregationPeriod", "60").getValue()[0];
        assertEquals(2, aggregation.ldata.get(0).lane.counting);

        // One pass of the downloader and of the back-fill
        ControllerEtdDgtEruADR5K controller = (ControllerEtdDgtEruADR5K) Shared.getDeviceController("etd-adr5k-1");
        // Calling update directly runs one pass on the test thread, so its effects can be asserted
        // as soon as it returns.
        controller.getDownloader().update();
        controller.getHistorical().update();
        // Today's lane files, which the downloader leaves for the next day, are not kept open
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().startsWith(detail.exportDataFolder), fd.getCanonicalPath());
        assertEquals(1, TestServer.periodCounting("etd-adr5k-1", missing, 2));
        // The back-filled period must also appear as a devices row with this identifier and the
        // timestamp missing.
        try (Connection connection = TestServer.connection();
             PreparedStatement statement = connection.prepareStatement("SELECT value::text FROM devices WHERE identifier=? AND timestamp=?")) {
            statement.setString(1, "etd-adr5k-1");
            statement.setLong(2, missing);
            try (ResultSet resultSet = statement.executeQuery()) {
                assertTrue(resultSet.next());
            }
        }
        String day = new SimpleDateFormat("yyMMdd").format(yesterday);
        // The path is exportDataFolder/day/header + day + _01_01.txt. Its single line is
        // pk;01;01;day;time followed by the vehicle's 44 and 400, each padded to four digits
        // (0044, 0400).
        String export = Files.readString(Path.of(detail.exportDataFolder, day, detail.header + day + "_01_01.txt"));
        assertEquals(detail.pk + ";01;01;" + day + ";" + new SimpleDateFormat("HH:mm:ss").format(yesterday) + ";0044;0400;\n", export);

        // Without its SSH server the ETD goes offline, and the downloader says its pass failed
        scp.close();
        // The downloader's message goes to standard output, so System.out is swapped for a buffer
        // during the pass. The finally block restores it even if update throws.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try { controller.getDownloader().update(); } finally { System.setOut(console); }
        assertTrue(out.toString().contains(controller.getDownloader().name + ": Not generated files: "), out.toString());
        TestServer.waitFor("the offline alarm", 20, () -> TestServer.etd("etd-adr5k-1").getAlarm("alarm_offline") > 0);
        eru.close();
    }
}
