// Stand-in for a SICK LIDAR detector (LMS1xxxC laser scanner or RMS3xx radar) speaking CoLa-A over TCP.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on 127.0.0.1:port, answers the CoLa-A handshake of its model (LMS1xxxC: SetAccessMode,
 * LMCstartmeas, then LIDoutputstate; RMS3xx: LIDoutputstate only) and, once the outputs are
 * enabled, sends a LIDoutputstate event at every change of its outputs. Output a is 1 from the
 * start to the end of each vehicle given for lane a (1..lanes), so its occupied time is end - start.
 * Start: java stubs.SickDetector port LMS1xxxC|RMS3xx lanes, then one vehicle per line on standard
 * input: "lane start end", start and end in ms after the line is read.
 */
public class SickDetector extends Thread {
    private final String model;
    private final int lanes;
    private final ServerSocket server;
    private final long origin = System.currentTimeMillis();
    private final List<long[]> vehicles = new CopyOnWriteArrayList<long[]>();
    private Socket client = null;

    public SickDetector(int port, String model, int lanes) throws Exception {
        this.model = model;
        this.lanes = lanes;
        this.server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    /**
     * A vehicle on lane (1..lanes) occupying it from start to end, both in ms from now.
     */
    public void vehicle(int lane, long start, long end) {
        long now = System.currentTimeMillis();
        vehicles.add(new long[]{lane - 1, now + start, now + end});
    }

    public void close() {
        try {server.close();} catch (Exception e) {}
        try {client.close();} catch (Exception e) {}
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                serve(socket);
            } catch (Exception e) {
                // client gone: wait for the next one
            }
        }
    }

    private void serve(Socket socket) throws Exception {
        InputStream input = socket.getInputStream();
        OutputStream output = socket.getOutputStream();
        boolean measuring = !model.equalsIgnoreCase("LMS1xxxC");
        boolean access = measuring;
        Thread events = null;
        String telegram;
        while ((telegram = receive(input)) != null) {
            String answer;
            if (telegram.startsWith("sMN SetAccessMode ")) {
                access = model.equalsIgnoreCase("LMS1xxxC");
                answer = access ? "sAN SetAccessMode 1" : "sFA 2";
            } else if (telegram.equals("sMN LMCstartmeas")) {
                measuring = access;
                answer = "sAN LMCstartmeas " + (measuring ? 0 : 1);
            } else if (telegram.equals("sEN LIDoutputstate 1")) {
                answer = "sEA LIDoutputstate " + (measuring ? 1 : 0);
            } else if (telegram.equals("sMN Run")) {
                answer = "sAN Run 1";
            } else {
                answer = "sFA 1";
            }
            send(output, answer);
            if (answer.equals("sEA LIDoutputstate 1") && events == null) {
                events = new Thread(() -> events(output));
                events.setDaemon(true);
                events.start();
            }
        }
    }

    /**
     * Sends the states of every output, now and at each change, until the link fails.
     */
    private void events(OutputStream output) {
        int[] sent = null;
        try {
            while (true) {
                long now = System.currentTimeMillis();
                int[] state = new int[lanes];
                int[] count = new int[lanes];
                for (long[] vehicle : vehicles) {
                    if (vehicle[0] < 0 || vehicle[0] >= lanes) continue;
                    if (vehicle[1] <= now && now < vehicle[2]) state[(int) vehicle[0]] = 1;
                    if (vehicle[2] <= now) count[(int) vehicle[0]]++;
                }
                if (sent == null || !java.util.Arrays.equals(sent, state)) {
                    StringBuilder event = new StringBuilder("sSN LIDoutputstate 1 " + Long.toHexString((now - origin) * 1000).toUpperCase());
                    for (int a = 0; a < lanes; a++) {
                        // LMS: state, count per output; RMS: output, kind, state, count per output
                        if (model.equalsIgnoreCase("RMS3xx")) event.append(" ").append(a + 1).append(" 0");
                        event.append(" ").append(state[a]).append(" ").append(Integer.toHexString(count[a]).toUpperCase());
                    }
                    send(output, event.toString());
                    sent = state;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // link closed
        }
    }

    /**
     * One telegram without its STX/ETX frame; the zero bytes between telegrams are skipped. Null at
     * end of stream.
     */
    private static String receive(InputStream input) throws Exception {
        int value;
        while ((value = input.read()) != 0x02) {
            if (value < 0) return null;
        }
        ByteArrayOutputStream telegram = new ByteArrayOutputStream();
        while ((value = input.read()) != 0x03) {
            if (value < 0) return null;
            telegram.write(value);
        }
        return telegram.toString("US-ASCII");
    }

    private static void send(OutputStream output, String telegram) throws Exception {
        synchronized (output) {
            output.write(0x02);
            output.write(telegram.getBytes("US-ASCII"));
            output.write(0x03);
            output.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        SickDetector detector = new SickDetector(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        detector.start();
        System.out.println("SICK " + args[1] + " detector with " + args[2] + " lanes on 127.0.0.1:" + args[0]);
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            String[] vehicle = scanner.nextLine().trim().split("\\s+");
            if (vehicle.length == 3) detector.vehicle(Integer.parseInt(vehicle[0]), Long.parseLong(vehicle[1]), Long.parseLong(vehicle[2]));
        }
        detector.join();
    }
}
