// Stand-in for a SICDV detector station (UC, node address 128) reporting traffic intervals to its cabinet controller over TCP.
package stubs;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on 127.0.0.1:port for the cabinet controller (node 252). At the end of every interval of
 * period seconds it sends an interval report (message 9) built from the vehicles given in that
 * interval: per detector 1..detectors, the vehicle count and the occupied time, each vehicle
 * occupying the detector length/speed seconds. Frame: '<', length u16LE (5 + payload), 128, 252, uc
 * u16LE, 9, payload = days since 01/01/2000 u16LE, minutes of the day u16LE, seconds u16LE (local end
 * of the interval), then per detector: id u8, count u16LE, occupied time u16LE in 1/100 s. Every
 * report must be acknowledged (message 15 with payload 9, the uc echoed, CRC-16/CCITT); a report not
 * acknowledged closes the link and is sent again to the next client.
 * Start: java stubs.SicdvDetector port period detectors [uc], then one vehicle per line on standard
 * input: "lane speed length" (km/h, m), passing when the line is read.
 */
public class SicdvDetector extends Thread {
    private final int period;
    private final int detectors;
    private final int uc;
    private final ServerSocket server;
    private final List<double[]> vehicles = new CopyOnWriteArrayList<double[]>();
    private final List<byte[]> reports = new ArrayList<byte[]>();
    private volatile Socket client = null;

    public SicdvDetector(int port, int period, int detectors, int uc) throws Exception {
        this.period = period;
        this.detectors = detectors;
        this.uc = uc;
        this.server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    /**
     * A vehicle passing detector lane (1..detectors) at time (ms), speed in km/h and length in m.
     */
    public void vehicle(long time, int lane, double speed, double length) {
        vehicles.add(new double[]{time, lane, speed, length});
    }

    public void close() {
        try {server.close();} catch (Exception e) {}
        try {client.close();} catch (Exception e) {}
    }

    @Override
    public void run() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    try {client.close();} catch (Exception e) {}
                    client = socket;
                } catch (Exception e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        long end = (System.currentTimeMillis() / (period * 1000L) + 1) * period * 1000L;
        while (!server.isClosed()) {
            try {
                Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
                reports.add(report(end - period * 1000L, end));
                end += period * 1000L;
                send();
            } catch (Exception e) {
                // next interval
            }
        }
    }

    /**
     * Sends the pending reports in order, each one waiting for its acknowledgement.
     */
    private void send() {
        Socket socket = client;
        if (socket == null) return;
        try {
            socket.setSoTimeout(5000);
            OutputStream output = socket.getOutputStream();
            DataInputStream input = new DataInputStream(socket.getInputStream());
            while (!reports.isEmpty()) {
                output.write(reports.get(0));
                output.flush();
                acknowledgement(input);
                reports.remove(0);
            }
        } catch (Exception e) {
            System.out.println("SICDV report not acknowledged: " + e.getMessage());
            try {socket.close();} catch (Exception ex) {}
        }
    }

    private byte[] report(long start, long end) {
        int[] count = new int[detectors + 1];
        double[] occupied = new double[detectors + 1];
        for (double[] vehicle : vehicles) {
            int lane = (int) vehicle[1];
            if (vehicle[0] < start || vehicle[0] >= end || lane < 1 || lane > detectors) continue;
            count[lane]++;
            occupied[lane] += vehicle[3] / (vehicle[2] / 3.6);
        }
        LocalDateTime time = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(end), ZoneId.systemDefault());
        int days = (int) ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), time.toLocalDate());
        int[] frame = new int[8 + 6 + 5 * detectors];
        int index = 0;
        frame[index++] = 0x3C;
        index = put(frame, index, frame.length - 3);
        frame[index++] = 128;
        frame[index++] = 252;
        index = put(frame, index, uc);
        frame[index++] = 9;
        index = put(frame, index, days);
        index = put(frame, index, time.getHour() * 60 + time.getMinute());
        index = put(frame, index, time.getSecond());
        for (int lane = 1; lane <= detectors; lane++) {
            frame[index++] = lane;
            index = put(frame, index, count[lane]);
            index = put(frame, index, (int) Math.min(65535, Math.round(occupied[lane] * 100)));
        }
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) bytes[i] = (byte) frame[i];
        return bytes;
    }

    private static int put(int[] frame, int index, int value) {
        frame[index++] = value & 0xFF;
        frame[index++] = (value >> 8) & 0xFF;
        return index;
    }

    /**
     * Reads one frame of the cabinet controller ('<', payload length, 252, 128, uc, message,
     * payload, CRC low, CRC high) and checks it is the acknowledgement of an interval report.
     */
    private void acknowledgement(DataInputStream input) throws Exception {
        while (input.readUnsignedByte() != 0x3C) ;
        int length = input.readUnsignedByte();
        int[] frame = new int[1 + 5 + length + 2];
        frame[0] = length;
        for (int i = 1; i < frame.length; i++) frame[i] = input.readUnsignedByte();
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length - 2; i++) {
            crc ^= frame[i] << 8;
            for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        if (crc != (frame[frame.length - 2] | (frame[frame.length - 1] << 8))) throw new Exception("wrong CRC");
        if (frame[1] != 252 || frame[2] != 128 || (frame[3] | (frame[4] << 8)) != uc || frame[5] != 0x0F || frame[0] != 1 || frame[6] != 9) {
            throw new Exception("not the acknowledgement of the report");
        }
    }

    public static void main(String[] args) throws Exception {
        SicdvDetector detector = new SicdvDetector(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1);
        detector.start();
        System.out.println("SICDV detector station with " + args[2] + " detectors, period " + args[1] + " s, on 127.0.0.1:" + args[0]);
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            String[] vehicle = scanner.nextLine().trim().split("\\s+");
            if (vehicle.length == 3) detector.vehicle(System.currentTimeMillis(), Integer.parseInt(vehicle[0]), Double.parseDouble(vehicle[1]), Double.parseDouble(vehicle[2]));
        }
        detector.join();
    }
}
