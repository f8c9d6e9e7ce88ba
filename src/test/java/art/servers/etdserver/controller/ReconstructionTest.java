/*
 * Starts one test server with the two ADR5K example devices and drives the reconstructData,
 * getReconstructions and revertReconstruction requests against it. Each device's data, export and
 * original folders sit under one temporary folder. Every test first calls prepare with its own
 * number of days ago, so its periods and transit files fall on a day that no other test touches in
 * the shared database and folders. Results are read back through periodCounting and the file that
 * transit locates.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.SerializationException;
import art.library.model.transactions.gmao.spi.reconstruction.ReconstructionData;
import art.servers.TestServer;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;
import art.servers.etdserver.controller.ADR5K.ADR5K_Utils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Device 1's periods and transit files of 10:00 to 10:30 of a past day are replaced by device 2's
 * and put back; both devices are the ADR5K examples.
 */
public class ReconstructionTest {
    static Configuration configuration;

    @BeforeAll
    static void start() throws Exception {
        Path folder = Files.createTempDirectory("reconstruction");
        configuration = TestServer.configuration();
        for (String identifier : new String[] {"etd-adr5k-1", "etd-adr5k-2"}) {
            ConfigurationDetail_Etd detail = configuration.detail.getConfigurationEtd_SCP(identifier);
            detail.dataFolder = folder + "/" + identifier + "/data";
            detail.exportDataFolder = folder + "/" + identifier + "/export";
            detail.originalDataFolder = folder + "/" + identifier + "/original";
        }
        TestServer.start(configuration, TestServer.example("etd-adr5k-1"), TestServer.example("etd-adr5k-2"));
        // The condition holds only once both devices have a controller in the shared list, so no
        // test runs against a server that is still loading one of them.
        TestServer.waitFor("both controllers", 20, () -> art.servers.Shared.lcontroller.size() == 2);
    }

    @Test
    public void reconstructDataCopiesDevice2IntoDevice1() throws Exception {
        ReconstructionData data = prepare(1);
        assertEquals("true", TestServer.request("reconstructData", data).getValue()[0]);

        // The window runs from 10:00 to 10:30 with its end left out: the 10:00 and 10:15 periods
        // take device 2's counts 20 and 21, while the 10:30 period keeps device 1's 12.
        assertEquals(20, TestServer.periodCounting("etd-adr5k-1", data.reconstructStarttime, 1));
        assertEquals(21, TestServer.periodCounting("etd-adr5k-1", data.reconstructStarttime + 900000, 1));
        assertEquals(12, TestServer.periodCounting("etd-adr5k-1", data.reconstructEndtime, 1));
        String day = new SimpleDateFormat("yyMMdd").format(data.reconstructStarttime);
        // Device 1's lines at 10:05 and 10:20 give way to device 2's lines at 10:07 and 10:22,
        // which keep device 1's leading 12.5 field instead of 14.0. The lines at 09:59 and 10:40
        // lie outside the window and stay, and device 2's 10:45 line is not copied.
        assertEquals(List.of("12.5;01;01;" + day + ";09:59:00;0044;0400;", "12.5;01;01;" + day + ";10:07:00;0088;0800;",
                "12.5;01;01;" + day + ";10:22:00;0088;0800;", "12.5;01;01;" + day + ";10:40:00;0044;0400;"), Files.readAllLines(transit("etd-adr5k-1", day)));
    }

    @Test
    public void getReconstructionsListsTheReconstructionDone() throws Exception {
        ReconstructionData data = prepare(2);
        TestServer.request("reconstructData", data);

        boolean listed = false;
        for (Object value : TestServer.request("getReconstructions", null).getValue()) {
            ReconstructionData reconstruction = (ReconstructionData) value;
            // A match needs a timestamp set by the server and the same devices and start, since
            // the other tests may have listed their own reconstructions on other days.
            listed |= reconstruction.timestamp != null && reconstruction.etd1.equals("etd-adr5k-1") && reconstruction.etd2.equals("etd-adr5k-2")
                    && reconstruction.reconstructStarttime.equals(data.reconstructStarttime);
        }
        assertTrue(listed);
    }

    @Test
    public void revertReconstructionBringsBackDevice1() throws Exception {
        ReconstructionData data = prepare(3);
        String day = new SimpleDateFormat("yyMMdd").format(data.reconstructStarttime);
        // Read before the reconstruction, so the revert can be compared with the file exactly as
        // prepare wrote it.
        List<String> original = Files.readAllLines(transit("etd-adr5k-1", day));
        TestServer.request("reconstructData", data);
        ReconstructionData done = null;
        for (Object value : TestServer.request("getReconstructions", null).getValue()) {
            // The entry returned by the server, not the request built by prepare, is what
            // revertReconstruction receives.
            if (((ReconstructionData) value).reconstructStarttime.equals(data.reconstructStarttime)) done = (ReconstructionData) value;
        }

        assertEquals("true", TestServer.request("revertReconstruction", done).getValue()[0]);
        // Device 1's own counts 10 and 11 are back in place of 20 and 21.
        assertEquals(10, TestServer.periodCounting("etd-adr5k-1", data.reconstructStarttime, 1));
        assertEquals(11, TestServer.periodCounting("etd-adr5k-1", data.reconstructStarttime + 900000, 1));
        assertEquals(original, Files.readAllLines(transit("etd-adr5k-1", day)));
        // Once reverted, the reconstruction with this test's start must no longer be listed.
        for (Object value : TestServer.request("getReconstructions", null).getValue()) {
            assertTrue(!((ReconstructionData) value).reconstructStarttime.equals(data.reconstructStarttime));
        }
    }

    @Test
    public void reconstructDataWithoutBodyIsRefused() {
        // With no body, the request is expected to fail inside the request call itself with this
        // message, rather than return false.
        SerializationException exception = assertThrows(SerializationException.class, () -> TestServer.request("reconstructData", null));
        assertTrue(exception.getMessage().contains("No reconstruction data received"));
    }

    /**
     * Periods of 10:00, 10:15 and 10:30 (device 1 counts 10, 11, 12, device 2 20, 21, 22) and
     * transit files of lane 1 on the day that many days ago; the reconstruction of 10:00 to 10:30
     * from device 2 at the same time.
     */
    private static ReconstructionData prepare(int daysAgo) throws Exception {
        // Uses the local clock, so the yyMMdd day formatted below names the same date as the
        // period start.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        String day = new SimpleDateFormat("yyMMdd").format(start);

        try (Connection connection = TestServer.connection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO data_traffic_periods (etd, datetime, lane, counting, avgspeed, avgoccupancy, avglength, avgdistance, "
                     + "lengthclassification, speedclassification) VALUES (?,?,1,?,50,5,4,20,'{1,2}','{3,4}')")) {
            // Three periods 900000 ms (15 minutes) apart, each for both devices. The counting
            // device * 10 + i gives, for device 2 and i = 1, the 21 the tests look for.
            for (int i = 0; i < 3; i++) {
                for (int device = 1; device <= 2; device++) {
                    statement.setString(1, "etd-adr5k-" + device);
                    statement.setTimestamp(2, new Timestamp(ADR5K_Utils.toUTC(start + i * 900000L)));
                    statement.setInt(3, device * 10 + i);
                    statement.executeUpdate();
                }
            }
        }
        // Device 1's file has lines at 09:59, 10:05, 10:20 and 10:40, and device 2's has lines at
        // 10:07, 10:22 and 10:45 with other values in the last two fields, so copied lines can be
        // told apart.
        write(transit("etd-adr5k-1", day), "12.5;01;01;" + day + ";09:59:00;0044;0400;\n12.5;01;01;" + day + ";10:05:00;0044;0400;\n"
                + "12.5;01;01;" + day + ";10:20:00;0044;0400;\n12.5;01;01;" + day + ";10:40:00;0044;0400;\n");
        write(transit("etd-adr5k-2", day), "14.0;01;01;" + day + ";10:07:00;0088;0800;\n14.0;01;01;" + day + ";10:22:00;0088;0800;\n"
                + "14.0;01;01;" + day + ";10:45:00;0088;0800;\n");

        ReconstructionData data = new ReconstructionData();
        data.etd1 = "etd-adr5k-1";
        data.etd2 = "etd-adr5k-2";
        data.ldetectors = List.of(1);
        data.reconstructStarttime = start;
        // Adding 1800000 ms puts the end at 10:30, the start of the third period.
        data.reconstructEndtime = start + 1800000L;
        // The source window starts at the same time of the same day on device 2.
        data.sourceReconstructionDatetime = start;
        return data;
    }

    private static Path transit(String identifier, String day) {
        ConfigurationDetail_Etd detail = configuration.detail.getConfigurationEtd_SCP(identifier);
        // Lane 1's file for the day sits in a folder named after the day under the export folder,
        // and its name is the device's header, then the day, then _01_01.
        return Path.of(detail.exportDataFolder, day, detail.header + day + "_01_01.txt");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
