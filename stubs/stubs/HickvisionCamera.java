// Stands in for a HIKVISION traffic camera: writes the traffic files (TAG=value lines, one per period) that the camera uploads into a folder.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Writes into a folder one file for each period of INTERVAL minutes that holds vehicles (time, lane, speed km/h, length m):
 * per lane its volume, mean velocity, time occupancy (tenths of %) and the vehicles of each class (motorcycle below 2.5 m,
 * light below 6 m, middle below 12 m, heavy). Lanes are those given to the constructor. From the command line the vehicles
 * are lines "time lane speed length" on standard input (time "now" or ISO local, e.g. 2025-01-01T10:00:05); the files are
 * written at the end of the input.
 * 
 * <pre>
 * java -cp "target/classes:target/test-classes:target/stubs-lib/*" stubs.HickvisionCamera FOLDER [INTERVAL minutes, 5] [LANES, 2]
 * </pre>
 */
public class HickvisionCamera {

    private static final double[] CLASS_LIMITS = { 2.5, 6, 12 };
    private static final String[] CLASS_TAGS = { "MOTORCYCLE", "LIGHT_VEHICLE", "MIDDLE_VEHICLE", "HEAVY_VEHICLE" };

    private final File folder;
    private final int interval;
    private final int lanes;
    // Vehicles given: time (ms), lane, speed (km/h), length (m)
    private final List<double[]> vehicles = new ArrayList<double[]>();

    public HickvisionCamera(File folder, int interval, int lanes) {
        this.folder = folder;
        this.interval = interval;
        this.lanes = lanes;
    }

    public void addVehicle(long time, int lane, double speed, double length) {
        vehicles.add(new double[] { time, lane, speed, length });
    }

    /**
     * Writes the file of every period that holds vehicles; returns the files written.
     */
    public List<File> write() throws Exception {
        long length = interval * 60000L;
        TreeSet<Long> periods = new TreeSet<Long>();
        for (double[] vehicle : vehicles) periods.add((long) vehicle[0] / length * length);
        List<File> result = new ArrayList<File>();
        for (long start : periods) result.add(write(start, start + length));
        return result;
    }

    private File write(long from, long to) throws Exception {
        StringBuilder text = new StringBuilder();
        text.append("TYPE=TRAFFIC\n");
        text.append("START_TIME=").append(new SimpleDateFormat("EEE MMM d kk:mm:ss yyyy", Locale.ENGLISH).format(new Date(from))).append("\n");
        text.append("INTERVAL_TIME=").append(interval).append(" min\n");
        text.append("TOTAL_LANE_NUM=").append(lanes).append("\n");
        for (int lane = 1; lane <= lanes; lane++) {
            int volume = 0;
            double speeds = 0;
            double occupied = 0;
            int[] classes = new int[CLASS_TAGS.length];
            for (double[] vehicle : vehicles) {
                if (vehicle[0] < from || vehicle[0] >= to || (int) vehicle[1] != lane) continue;
                volume++;
                speeds += vehicle[2];
                // Seconds the vehicle stands over the detection line
                occupied += vehicle[3] / (vehicle[2] / 3.6);
                int c = 0;
                while (c < CLASS_LIMITS.length && vehicle[3] >= CLASS_LIMITS[c]) c++;
                classes[c]++;
            }
            text.append("LANE_NO=").append(lane).append("\n");
            text.append("LANE_VOLUME=").append(volume).append("\n");
            text.append("LANE_VELOCITY=").append(volume > 0 ? Math.round(speeds / volume) : 0).append("\n");
            text.append("TIME_OCCUPANCY=").append(Math.round(occupied * 1000 / ((to - from) / 1000.0))).append("\n");
            for (int c = 0; c < CLASS_TAGS.length; c++) text.append(CLASS_TAGS[c]).append("=").append(classes[c]).append("\n");
        }
        folder.mkdirs();
        File file = new File(folder, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(from)) + ".TXT");
        Files.writeString(file.toPath(), text);
        return file;
    }

    public static void main(String[] args) throws Exception {
        HickvisionCamera camera = new HickvisionCamera(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 5, args.length > 2 ? Integer.parseInt(args[2]) : 2);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length != 4) continue;
            long time = fields[0].equals("now") ? System.currentTimeMillis() : LocalDateTime.parse(fields[0]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            camera.addVehicle(time, Integer.parseInt(fields[1]), Double.parseDouble(fields[2]), Double.parseDouble(fields[3]));
        }
        for (File file : camera.write()) System.out.println("Written " + file);
    }
}
