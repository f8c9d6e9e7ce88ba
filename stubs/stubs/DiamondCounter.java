// Stands in for a Diamond traffic counter (Unicorn firmware 5.12) on TCP, for the DIAMOND and DIAMOND-RAW protocols.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Diamond traffic counter on 127.0.0.1, one connection at a time. Text commands end with CR and
 * are answered in one burst by their echo and hex fields, as Diamond_ProtocolConstructor lists them:
 * identification, password, status and clock, setting the clock, bin tables, the file directory, the
 * binned data file (sent by 132-byte XMODEM packets, in the layout DIAMOND_File reads) and deleting
 * its periods. After M01 each vehicle is sent as one line when its time comes, until the next
 * command. Everything is computed from the vehicles it is given; the file commands need the password
 * when one is set.
 *
 * java stubs.DiamondCounter port [period seconds, 60] [lanes, 2] [password]
 *
 * Vehicles on standard input, one a line: [time] lane speed(km/h) length(cm), the time as epoch
 * milliseconds or HH:mm:ss of today, now when left out.
 */
public class DiamondCounter implements Closeable {

    private static final String IDENTIFICATION = "UNI#512";
    /** Speed bins in tenths of km/h: 16 of 10 km/h, then 160 to 250 km/h. */
    private static final int[] SPEED_BINS = {0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 2500};
    /** Length bins in centimetres. */
    private static final int[] LENGTH_BINS = {0, 200, 420, 560, 1000, 1400, 1800, 2200, 3000};

    private record Vehicle(long time, int lane, double speed, int length) {
    }

    private final ServerSocket server;
    private final int period;
    private final int lanes;
    private final String password;
    private final long started = System.currentTimeMillis();
    private final List<Vehicle> vehicles = new CopyOnWriteArrayList<>();
    /** Counter clock minus local clock, milliseconds. */
    private volatile long offset = 0;
    /** Periods that ended at or before this counter time are deleted. */
    private volatile long deletedBefore = 0;
    private volatile boolean collecting = true;

    public DiamondCounter(int port, int period, int lanes, String password) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        this.period = period;
        this.lanes = lanes;
        this.password = password;
        Thread thread = new Thread(this::serve, "Diamond counter " + port);
        thread.setDaemon(true);
        thread.start();
    }

    public void addVehicle(long time, int lane, double speed, int length) {
        vehicles.add(new Vehicle(time, lane, speed, length));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                new Session(socket).run();
            } catch (IOException e) {
            }
        }
    }

    /**
     * One connection: the login, the file being sent and the monitor mode last as long as it does.
     */
    private class Session {
        private final InputStream in;
        private final OutputStream out;
        private boolean logged = false;
        private byte[] file = null;
        private int block = 0;
        /** Local time up to which vehicles were sent in monitor mode; -1 when not monitoring. */
        private long monitored = -1;

        Session(Socket socket) throws IOException {
            socket.setSoTimeout(50);
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        void run() throws IOException {
            StringBuilder command = new StringBuilder();
            while (true) {
                int b;
                try {
                    b = in.read();
                } catch (SocketTimeoutException e) {
                    if (monitored >= 0) monitor();
                    continue;
                }
                if (b < 0) return;
                monitored = -1;
                if (command.length() == 0 && (b == 0x06 || b == 0x15 || b == 0x04)) {
                    out.write(transfer(b));
                } else if (b == '\r') {
                    out.write(answer(command.toString()).getBytes(StandardCharsets.ISO_8859_1));
                    command.setLength(0);
                } else if (b != '\n') {
                    command.append((char) b);
                }
                out.flush();
            }
        }

        /**
         * ACK asks for the next packet, NACK for the same one again, XMODEMEND ends the transfer.
         */
        private byte[] transfer(int b) {
            if (b == 0x04) {
                file = null;
                return new byte[] {0x06};
            }
            if (file == null) return new byte[] {0x15};
            block = (b == 0x06 || block == 0) ? block + 1 : block;
            int from = (block - 1) * 128;
            if (from >= file.length) return new byte[] {0x04};
            byte[] packet = new byte[132];
            packet[0] = 0x01;
            packet[1] = (byte) block;
            packet[2] = (byte) (255 - block);
            int sum = 0;
            for (int i = 0; i < 128; i++) {
                packet[3 + i] = from + i < file.length ? file[from + i] : 0x1A;
                sum += packet[3 + i] & 0xFF;
            }
            packet[131] = (byte) sum;
            return packet;
        }

        private String answer(String command) throws IOException {
            String code = command.length() < 2 ? command : command.substring(0, 2);
            String fields = command.length() < 2 ? "" : command.substring(2);
            if (command.isEmpty()) return IDENTIFICATION + "\r\n";
            if (command.equals("M01")) {
                monitored = System.currentTimeMillis();
                return "M01\r\n";
            }
            if (!logged && List.of("LB", "SB", "FD", "FO", "FR", "FX").contains(code)) return "ERR\r\n";
            switch (code) {
                case "CN":
                    return command + "\r\n" + IDENTIFICATION + "\r\n";
                case "PW":
                    logged = password == null || password.equals(fields);
                    return logged ? command + "\r\nOK\r\n" : "ERR\r\n";
                case "DC":
                    logged = false;
                    return command + "\r\n";
                case "RC":
                    return command + "\r\n";
                case "SC":
                case "XC":
                    collecting = code.equals("SC");
                    return command + "\r\n";
                case "LB":
                    return command + table(LENGTH_BINS) + "\r\n";
                case "SB":
                    return command + table(SPEED_BINS) + "\r\n";
                case "FD":
                    return command + "0101\r\n";
                case "FO":
                case "FR":
                    file = binnedFile();
                    block = 0;
                    return command + String.format("%06X", file.length) + "\r\n";
                case "FX":
                    deletedBefore = time(fields, 0, 1, 2, 3, 4, 5, -1);
                    return command + "\r\n";
                case "ST":
                    offset = time(fields, 6, 4, 5, 0, 1, 2, 3) - System.currentTimeMillis();
                    return command + "\r\n";
                case "SS":
                    return command + status() + "\r\n";
                default:
                    return "ERR\r\n";
            }
        }

        /**
         * Sends, in one burst, the vehicles whose time came since the last call.
         */
        private void monitor() throws IOException {
            long now = System.currentTimeMillis();
            StringBuilder lines = new StringBuilder();
            for (Vehicle vehicle : vehicles) {
                if (vehicle.time() > monitored && vehicle.time() <= now) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(vehicle.time() + offset);
                    lines.append(String.format("*%d: %02d:%02d:%02d.%02d %dkph %dcm\r\n", vehicle.lane(),
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                            calendar.get(Calendar.MILLISECOND) / 10, Math.round(vehicle.speed()), vehicle.length()));
                }
            }
            monitored = now;
            if (lines.length() > 0) {
                out.write(lines.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }
    }

    /**
     * Bin table: number of bins, then the lower and upper limit of each.
     */
    private static String table(int[] limits) {
        StringBuilder result = new StringBuilder(String.format("%02X", limits.length - 1));
        for (int i = 0; i < limits.length - 1; i++) result.append(String.format("%04X%04X", limits[i], limits[i + 1]));
        return result.toString();
    }

    /**
     * System status: stored bytes, read and write positions, read page, three times, two system
     * times, line present (2), collecting (1), then the counter clock hh mm ss cc MM dd yy w.
     */
    private String status() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + offset);
        return String.format("%06X%02X%02X%02X%04X%04X%04X%06X%06X%X%X%02X%02X%02X%02X%02X%02X%02X%02X",
                binnedFile().length, 0, 0, 0, 0, 0, 0, 0, 0, 2, collecting ? 1 : 0,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND) / 10, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.YEAR) - 2000, calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Time (ms) of 2-digit hex fields, given the position of year, month, day, hour, minute, second
     * and hundredths (-1: none).
     */
    private static long time(String fields, int year, int month, int day, int hour, int minute, int second, int hundredths) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000 + field(fields, year), field(fields, month) - 1, field(fields, day), field(fields, hour), field(fields, minute), field(fields, second));
        calendar.set(Calendar.MILLISECOND, hundredths < 0 ? 0 : field(fields, hundredths) * 10);
        return calendar.getTimeInMillis();
    }

    private static int field(String fields, int position) {
        return Integer.parseInt(fields.substring(position * 2, position * 2 + 2), 16);
    }

    /**
     * Binned data file: lanes, speed bins and length bins (u8 each), then for every completed period
     * not deleted, oldest first, its start in epoch seconds (u32) and the counts of its vehicles
     * (u16), lane by lane, by speed bin and then by length bin. Periods run on the counter clock from
     * the start of this counter, or of its first vehicle when that is earlier.
     */
    private byte[] binnedFile() {
        try {
            long length = period * 1000L;
            long now = System.currentTimeMillis() + offset;
            long first = started + offset;
            for (Vehicle vehicle : vehicles) first = Math.min(first, vehicle.time() + offset);
            first = Math.max(first - Math.floorMod(first, length), deletedBefore - Math.floorMod(deletedBefore, length));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(lanes);
            data.writeByte(SPEED_BINS.length - 1);
            data.writeByte(LENGTH_BINS.length - 1);
            for (long start = first; start + length <= now; start += length) {
                int[][] speeds = new int[lanes][SPEED_BINS.length - 1];
                int[][] lengths = new int[lanes][LENGTH_BINS.length - 1];
                for (Vehicle vehicle : vehicles) {
                    long time = vehicle.time() + offset;
                    if (time >= start && time < start + length && vehicle.lane() >= 1 && vehicle.lane() <= lanes) {
                        speeds[vehicle.lane() - 1][bin(SPEED_BINS, (int) Math.round(vehicle.speed() * 10))]++;
                        lengths[vehicle.lane() - 1][bin(LENGTH_BINS, vehicle.length())]++;
                    }
                }
                data.writeInt((int) (start / 1000));
                for (int[] lane : speeds) for (int count : lane) data.writeShort(Math.min(count, 0xFFFF));
                for (int[] lane : lengths) for (int count : lane) data.writeShort(Math.min(count, 0xFFFF));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bin whose lower limit is at or below the value and upper limit above it; the last bin takes
     * everything above.
     */
    private static int bin(int[] limits, int value) {
        for (int i = 1; i < limits.length - 1; i++) {
            if (value < limits[i]) return i - 1;
        }
        return limits.length - 2;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int period = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        int lanes = args.length > 2 ? Integer.parseInt(args[2]) : 2;
        DiamondCounter counter = new DiamondCounter(port, period, lanes, args.length > 3 ? args[3] : null);
        System.out.println("Diamond counter on 127.0.0.1:" + port + "; vehicles, one a line: [time] lane speed(km/h) length(cm)");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 3) continue;
            long time = System.currentTimeMillis();
            if (words.length > 3) {
                time = words[0].contains(":")
                        ? LocalTime.parse(words[0]).atDate(LocalDate.now()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        : Long.parseLong(words[0]);
            }
            int n = words.length - 3;
            counter.addVehicle(time, Integer.parseInt(words[n]), Double.parseDouble(words[n + 1]), Integer.parseInt(words[n + 2]));
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
