// Stand-in for the SSH/SCP server of a DGT ADR5K ETD: serves its working folder, in which it writes the period files and the hourly vehicle files computed from the vehicles it is given.
package stubs;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SSH server on 127.0.0.1 (password login, SCP only) whose root is the given folder. The ETD's
 * files are kept under /usr/local/etd/bin/working/<yyMMdd>/:
 *
 * - <HHmm>: the period ending at that local time, one value per line (LF): 15 header values
 *   (period number of the day, year, month, day, hour, minute, second, ms, period s, 0, detectors,
 *   0, 0, length classes, speed classes), then per detector (lane 1..n) 14 values: lane, count,
 *   presence time ms, occupancy %, congestion 0/1, wrong way 0/1, direction (0), speed deviation,
 *   mean speed km/h, top speed, mean length dm, top length dm, mean gap dm, 0; then the counts of
 *   the length classes (m) and of the speed classes (km/h), each class being the first whose upper
 *   limit is not exceeded, else the last one.
 * - <HH>hh.pvr: the vehicles of that hour, one a line: HHmmssSSS lane length(cm) speed(km/h).
 *
 * A period file is written when the period ends (also when it had no vehicles), and again when a
 * vehicle of a period already written is given. The host key is kept in <folder>.hostkey and its
 * known_hosts line, printed at start, in <folder>.known_hosts.
 *
 * Usage: java stubs.ScpServer port folder username password [period s] [lanes] [length upper limits m, e.g. 5,9999] [speed upper limits km/h, e.g. 50,255]
 * Then one vehicle a line on standard input: time lane speed length   (time in epoch ms or "now", speed km/h, length cm)
 */
public class ScpServer {

    // ***************************************************************************
    // ******************************* ATTRIBUTES ********************************
    // ***************************************************************************
    public static final String WORKING = "/usr/local/etd/bin/working";

    private final SshServer server;
    private final File working;
    private final int period;
    private final int lanes;
    private final double[] lengthLimits;
    private final double[] speedLimits;
    private final String knownHostsLine;
    private final Timer timer = new Timer(true);

    /**
     * Vehicles: time (ms), lane, speed (km/h), length (cm).
     */
    private final List<double[]> vehicles = new CopyOnWriteArrayList<double[]>();

    /**
     * Ends of the periods and starts of the hours that got vehicles since they were written.
     */
    private final Set<Long> periodsChanged = ConcurrentHashMap.newKeySet();
    private final Set<Long> hoursChanged = ConcurrentHashMap.newKeySet();
    private long lastPeriodWritten;

    // ***************************************************************************
    // ******************************* PUBLIC FUNCTIONS **************************
    // ***************************************************************************
    public ScpServer(int port, File folder, String username, String password, int period, int lanes, double[] lengthLimits, double[] speedLimits) throws Exception {
        this.period = period;
        this.lanes = lanes;
        this.lengthLimits = lengthLimits;
        this.speedLimits = speedLimits;
        working = new File(folder, WORKING);
        working.mkdirs();

        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(folder.getAbsolutePath() + ".hostkey").toPath());
        keys.setAlgorithm("EC");
        knownHostsLine = "[127.0.0.1]:" + port + " " + PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic());
        Files.writeString(new File(folder.getAbsolutePath() + ".known_hosts").toPath(), knownHostsLine + "\n");

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((user, pass, session) -> user.equals(username) && pass.equals(password));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.getAbsoluteFile().toPath()));
        server.setCommandFactory(new ScpCommandFactory.Builder().build());
        server.start();

        lastPeriodWritten = periodEnd(System.currentTimeMillis()) - 2 * period * 1000L;
        timer.schedule(new TimerTask() {
            public void run() {
                write();
            }
        }, 0, 1000);
    }

    public void addVehicle(long timestamp, int lane, double speed, double length) {
        vehicles.add(new double[]{timestamp, lane, speed, length});
        periodsChanged.add(periodEnd(timestamp));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        hoursChanged.add(calendar.getTimeInMillis());
    }

    public String getKnownHostsLine() {
        return knownHostsLine;
    }

    public void close() throws Exception {
        timer.cancel();
        server.stop(true);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int period = args.length > 4 ? Integer.parseInt(args[4]) : 60;
        ScpServer scp = new ScpServer(port, new File(args[1]), args[2], args[3], period, args.length > 5 ? Integer.parseInt(args[5]) : 2,
                args.length > 6 ? limits(args[6]) : new double[0], args.length > 7 ? limits(args[7]) : new double[0]);
        System.out.println("SCP server on 127.0.0.1:" + port + ", period " + period + " s, known_hosts line (also in " + args[1] + ".known_hosts):");
        System.out.println(scp.getKnownHostsLine());

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            try {
                String[] token = line.trim().split("\\s+");
                if (token[0].length() == 0) continue;
                long timestamp = token[0].equalsIgnoreCase("now") ? System.currentTimeMillis() : Long.parseLong(token[0]);
                scp.addVehicle(timestamp, Integer.parseInt(token[1]), Double.parseDouble(token[2]), Double.parseDouble(token[3]));
            } catch (Exception e) {
                System.out.println("Not understood: " + line);
            }
        }
    }

    // ***************************************************************************
    // ********************************* PRIVATE FUNCTIONS ***********************
    // ***************************************************************************
    /**
     * End of the period of that time, periods counted from local midnight.
     */
    private long periodEnd(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnight = calendar.getTimeInMillis();
        return midnight + ((timestamp - midnight) / (period * 1000L) + 1) * period * 1000L;
    }

    /**
     * Writes the periods ended since the last call and those that got vehicles, then the hours that
     * got vehicles.
     */
    private synchronized void write() {
        try {
            long now = System.currentTimeMillis();
            long last = periodEnd(now) - period * 1000L;
            for (long end = lastPeriodWritten + period * 1000L; end <= last; end += period * 1000L) {
                periodsChanged.remove(end);
                writePeriod(end);
            }
            lastPeriodWritten = Math.max(lastPeriodWritten, last);
            for (Long end : periodsChanged) {
                if (end > last) continue;
                periodsChanged.remove(end);
                writePeriod(end);
            }
            for (Long hour : hoursChanged) {
                hoursChanged.remove(hour);
                writeHour(hour);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writePeriod(long end) throws Exception {
        long start = end - period * 1000L;
        Date date = new Date(end);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuilder text = new StringBuilder();
        line(text, (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) / period);
        line(text, calendar.get(Calendar.YEAR));
        line(text, calendar.get(Calendar.MONTH) + 1);
        line(text, calendar.get(Calendar.DAY_OF_MONTH));
        line(text, calendar.get(Calendar.HOUR_OF_DAY));
        line(text, calendar.get(Calendar.MINUTE));
        line(text, calendar.get(Calendar.SECOND));
        line(text, calendar.get(Calendar.MILLISECOND));
        line(text, period);
        line(text, 0);
        line(text, lanes);
        line(text, 0);
        line(text, 0);
        line(text, lengthLimits.length);
        line(text, speedLimits.length);

        for (int lane = 1; lane <= lanes; lane++) {
            List<double[]> lvehicle = new ArrayList<double[]>();
            for (double[] vehicle : vehicles) {
                if ((int) vehicle[1] == lane && vehicle[0] >= start && vehicle[0] < end) lvehicle.add(vehicle);
            }
            lvehicle.sort(Comparator.comparingDouble(vehicle -> vehicle[0]));

            int count = lvehicle.size();
            double presence = 0, speed = 0, speed2 = 0, topSpeed = 0, length = 0, topLength = 0, gap = 0;
            int[] lengths = new int[lengthLimits.length];
            int[] speeds = new int[speedLimits.length];
            for (int i = 0; i < count; i++) {
                double[] vehicle = lvehicle.get(i);
                if (vehicle[2] > 0) presence += (vehicle[3] / 100.0) / (vehicle[2] / 3.6);
                speed += vehicle[2];
                speed2 += vehicle[2] * vehicle[2];
                topSpeed = Math.max(topSpeed, vehicle[2]);
                length += vehicle[3] / 10.0;
                topLength = Math.max(topLength, vehicle[3] / 10.0);
                // Distance from the vehicle ahead, at this vehicle's speed
                if (i > 0) gap += (vehicle[0] - lvehicle.get(i - 1)[0]) / 1000.0 * vehicle[2] / 3.6 * 10.0;
                if (lengths.length > 0) lengths[classOf(lengthLimits, vehicle[3] / 100.0)]++;
                if (speeds.length > 0) speeds[classOf(speedLimits, vehicle[2])]++;
            }
            double mean = count > 0 ? speed / count : 0;

            line(text, lane);
            line(text, count);
            line(text, Math.round(presence * 1000.0));
            line(text, round(Math.min(100.0, presence * 100.0 / period)));
            line(text, 0);
            line(text, 0);
            line(text, 0);
            line(text, round(count > 0 ? Math.sqrt(Math.max(0, speed2 / count - mean * mean)) : 0));
            line(text, round(mean));
            line(text, round(topSpeed));
            line(text, round(count > 0 ? length / count : 0));
            line(text, round(topLength));
            line(text, round(count > 1 ? gap / (count - 1) : 0));
            line(text, 0);
            for (int value : lengths) line(text, value);
            for (int value : speeds) line(text, value);
        }

        File file = new File(working, new SimpleDateFormat("yyMMdd").format(date) + "/" + new SimpleDateFormat("HHmm").format(date));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text.toString(), StandardCharsets.US_ASCII);
    }

    private void writeHour(long hour) throws Exception {
        List<double[]> lvehicle = new ArrayList<double[]>();
        for (double[] vehicle : vehicles) {
            if (vehicle[0] >= hour && vehicle[0] < hour + 3600000L) lvehicle.add(vehicle);
        }
        lvehicle.sort(Comparator.comparingDouble(vehicle -> vehicle[0]));

        StringBuilder text = new StringBuilder();
        for (double[] vehicle : lvehicle) {
            text.append(new SimpleDateFormat("HHmmssSSS").format(new Date((long) vehicle[0]))).append(' ').append((int) vehicle[1])
                .append(' ').append(Math.round(vehicle[3])).append(' ').append(Math.round(vehicle[2])).append('\n');
        }
        Date date = new Date(hour);
        File file = new File(working, new SimpleDateFormat("yyMMdd").format(date) + "/" + new SimpleDateFormat("HH").format(date) + "hh.pvr");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text.toString(), StandardCharsets.US_ASCII);
    }

    private static void line(StringBuilder text, Object value) {
        text.append(value).append('\n');
    }

    private static String round(double value) {
        return String.valueOf(Math.round(value * 100.0) / 100.0);
    }

    private static int classOf(double[] limits, double value) {
        for (int i = 0; i < limits.length; i++) {
            if (value <= limits[i]) return i;
        }
        return limits.length - 1;
    }

    private static double[] limits(String text) {
        String[] token = text.split(",");
        double[] limits = new double[token.length];
        for (int i = 0; i < token.length; i++) limits[i] = Double.parseDouble(token[i]);
        return limits;
    }
}
