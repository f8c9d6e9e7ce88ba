/*
 * Starts three separate server processes with -reboot, each in a time zone chosen so its clock
 * reads 12:00, 00:00 or 12:01 at start. The test expects the first two to end within 30 seconds
 * while the third keeps running. Each process gets its own folder, configuration file and free
 * listener port. Each writes its merged output to a log in the shared LOG folder, where the test
 * checks that the listener had started.
 */
package art.servers.etdserver.protocols.diamond;

import art.library.interop.serialization.Serialization;
import art.servers.TestServer;
import art.servers.etdserver.configuration.Configuration;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Test thread that "-reboot" starts, in servers whose clock reads 12:00, 00:00 and 12:01: the
 * time zone of each server is chosen so.
 */
public class RebootTest {

    private static Path LOG;

    @Test
    public void withRebootTheServerEndsAtMiddayAndMidnightOnly() throws Exception {
        TestServer.prepareDatabase();
        LOG = Files.createTempDirectory("reboot");
        while (System.currentTimeMillis() % 60000 > 40000) Thread.sleep(500);
        // Started right after the wait, which keeps the current second at 40 or below, so the
        // minute used for the offsets does not change before the processes read their clocks.
        Process midday = server(12 * 60), midnight = server(0), later = server(12 * 60 + 1);
        try {
            assertTrue(midday.waitFor(30, TimeUnit.SECONDS));
            assertTrue(midnight.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, midday.exitValue());
            assertFalse(later.waitFor(3, TimeUnit.SECONDS));
            // Each one had started: its listener was up
            for (int minute : new int[] {12 * 60, 0}) {
                assertTrue(Files.readString(LOG.resolve(minute + ".log")).contains("\"Service\" : \"Controller listener\",\n    \"Action\" : \"Starting\""));
            }
        } finally {
            midday.destroy();
            midnight.destroy();
            later.destroy();
        }
    }

    /**
     * The server started with -reboot from its own folder, in the time zone where it is now that
     * minute of the day.
     */
    private static Process server(int minuteOfDay) throws Exception {
        Path folder = Files.createTempDirectory("reboot");
        Configuration configuration = TestServer.configuration();
        configuration.listener.port = TestServer.freePort();
        Serialization.serialize(configuration, folder.resolve("art.servers.etdserver.json").toFile());
        // Takes the target minute minus the current UTC minute of the day, wrapped into 0 to 1439.
        // At 09:30 UTC, minute 570, a target of 720 gives 150, written as GMT+02:30.
        int offset = Math.floorMod(minuteOfDay - (int) (System.currentTimeMillis() / 60000 % 1440), 1440);
        return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.timezone=" + String.format("GMT+%02d:%02d", offset / 60, offset % 60), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "art.servers.EtdServer", "-reboot", "-etdlog", "none")
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(LOG.resolve(minuteOfDay + ".log").toFile()).start();
    }
}
