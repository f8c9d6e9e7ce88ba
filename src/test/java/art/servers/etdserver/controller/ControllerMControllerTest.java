package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.application.Application;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.TestServer;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerMControllerTest {

    private static final String ETD = "etd-mcontroller";

    @Test
    public void periodsOfTheColorsServerReachTheModelAndTheStoppedServerTakesTheEtdOffline() throws Exception {
        int colorsPort = TestServer.freePort();
        Application colors = new Application();
        colors.information.identifier = "colors";
        colors.information.serverServiceName = "colors";
        colors.information.serverAddress = "127.0.0.1";
        colors.information.serverPort = colorsPort;
        Etd etd = Serialization.deserialize(Etd.class, "{\"Etd\":{\"@class\":\"art.library.model.devices.etd.Etd\",\"Information\":{"
                + "\"Identifier\":\"" + ETD + "\",\"Number\":7,\"Name\":\"M controller\",\"Protocol\":\"M-CONTROLLER\",\"Period\":2,\"Polling\":2,"
                + "\"Lanes\":[{\"Number\":1},{\"Number\":2}],\"Sections\":[{\"Number\":1,\"Lanes\":[1,2]}],"
                + "\"Length classification\":[{\"Identifier\":1,\"Lower limit\":0,\"Upper limit\":5},{\"Identifier\":2,\"Lower limit\":5,\"Upper limit\":9999}],"
                + "\"Speed classification\":[{\"Identifier\":1,\"Lower limit\":0,\"Upper limit\":50},{\"Identifier\":2,\"Lower limit\":50,\"Upper limit\":255}]}}}");

        // The process is started before TestServer.start, so the port is open from the
        // controller's first poll. The try/finally destroys the process even if an assertion
        // fails.
        Process server = colorsServer(colorsPort);
        try {
            TestServer.start(colors, etd);
            TestServer.waitFor("the first period", 20, () -> status().measurementTimestamp > 0);

            // The same vehicles in three periods to come, one 6 s aggregation period: lane 1 at 80, 90
            // and 100 km/h, lane 2 at 60 and 70
            long t = (System.currentTimeMillis() + 2000) / 6000 * 6000 + 6000;
            StringBuilder vehicles = new StringBuilder();
            for (long p = t; p < t + 6000; p += 2000) {
                // Each line is timestamp, lane, speed and length separated by spaces. p takes the
                // values t, t + 2000 and t + 4000, one per 2 s period.
                vehicles.append(p + 100).append(" 1 80 4.5\n").append(p + 300).append(" 1 90 4.5\n").append(p + 500).append(" 1 100 12\n");
                vehicles.append(p + 200).append(" 2 60 4\n").append(p + 900).append(" 2 70 4\n");
            }
            OutputStream input = server.getOutputStream();
            input.write(vehicles.toString().getBytes(StandardCharsets.UTF_8));
            input.flush();

            // One 2 s period holds five vehicles, with a total speed of (80 + 90 + 100 + 60 + 70)
            // / 5 = 80. Four of the lengths are below the limit of 5, hence lengths[0] = 4.
            TestServer.waitFor("the vehicles in the model", 20, () -> status().measurementTimestamp >= t && status().total.counting == 5);
            EtdStatus status = status();
            assertEquals(80, status.total.speed);
            assertEquals(90, status.getLane(1).speed);
            assertEquals(2, status.getLane(2).counting);
            assertEquals(4, status.total.lengths[0]);
            assertEquals(5, status.getSection(1).counting);

            // A measurementTimestamp of at least t + 4000 means the third fed period has been
            // taken in.
            TestServer.waitFor("the three periods stored", 20, () -> status().measurementTimestamp >= t + 4000);
            assertTrue(TestServer.historicalRows(ETD) >= 3);
            EtdStatusAggregation aggregation = (EtdStatusAggregation) TestServer.request("getAggregationData", null, "etd", ETD, "lane", "1",
                    "from", String.valueOf(t), "to", String.valueOf(t + 60000), "aggregationPeriod", "6").getValue()[0];
            // The range is taken in whole minutes, so the 6 s period starting at t is one of several
            EtdStatusLane lane = aggregation.ldata.stream().filter(data -> data.timestamp == t).findFirst().get().lane;
            // Three periods of three lane 1 vehicles give 9, and their speeds average 90.
            assertEquals(9, lane.counting);
            assertEquals(90, lane.speed);

            // Stopped, the colors server takes the etd offline; started again, it brings it back
            server.destroy();
            server.waitFor();
            TestServer.waitFor("offline", 20, () -> TestServer.etd(ETD).getAlarm("alarm_offline") > 0);
            // The relaunched process reuses colorsPort, so the model needs no change. Assigning it
            // to server makes the finally block destroy the latest process.
            server = colorsServer(colorsPort);
            TestServer.waitFor("online", 20, () -> TestServer.etd(ETD).getAlarm("alarm_offline") == 0);
        } finally {
            server.destroy();
        }
    }

    /**
     * Reads the live model on every call, which suits the polling lambdas passed to waitFor.
     */
    private static EtdStatus status() {
        return TestServer.etd(ETD).getDeviceStatus();
    }

    /**
     * The stand-in started as a user starts it, in its own process, with 2 s periods and 2 lanes.
     */
    private static Process colorsServer(int port) throws Exception {
        // Runs the current JVM with the test classpath and the arguments port, 2, 2, 5 and 50, and
        // appends output and errors to colors-server.log. The wait below returns once a socket can
        // connect to the port.
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "stubs.ColorsServer", String.valueOf(port), "2", "2", "5", "50")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("colors-server.log"))).start();
        TestServer.waitFor("the colors server", 20, () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return process;
    }
}
