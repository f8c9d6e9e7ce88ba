// Stand-in for the ERU server of the DGT: answers getEtdEya and getEtdDup for the ETDs behind the ERU, computed from the vehicles and alarms it is given.
package stubs;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ERU server on 127.0.0.1 speaking the interop format (HTTP/1.1, parameters in the query string,
 * InteropResponse as JSON). Both operations answer the integers [header, etd, payload...] in the
 * layout of EtdDgtProtocolAnalyser; the header is the payload length.
 * 
 * - getEtdEya: link (0 answering, 1 not answering), state bits and alarm bits, as last given.
 * - getEtdDup: the last complete period (period seconds, aligned to the clock) of the etd:
 *   per lane the count, the mean speed, the occupancy (presence time of the vehicles, length over
 *   speed, in tenths of % of the period) and the counts of the length (m) and speed (km/h) classes,
 *   each class being the first whose upper limit is not exceeded, else the last one.
 * 
 * Usage: java stubs.EruServer port [period s] [length upper limits m, e.g. 5,9999] [speed upper limits km/h, e.g. 50,255]
 * Then one line per vehicle or alarm change on standard input:
 *   etd time lane speed length     time in epoch ms or "now", speed km/h, length cm
 *   alarms etd link state alarms   e.g. "alarms 1 1 0 0" for etd 1 not answering
 */
public class EruServer {

    // ***************************************************************************
    // ******************************* ATTRIBUTES ********************************
    // ***************************************************************************
    private final HttpServer server;
    private final int period;
    private final double[] lengthLimits;
    private final double[] speedLimits;

    /**
     * Vehicles of each etd: time (ms), lane, speed (km/h), length (cm).
     */
    private final Map<Integer, List<double[]>> vehicles = new ConcurrentHashMap<Integer, List<double[]>>();
    private final Map<Integer, int[]> alarms = new ConcurrentHashMap<Integer, int[]>();

    // ***************************************************************************
    // ******************************* PUBLIC FUNCTIONS **************************
    // ***************************************************************************
    public EruServer(int port, int period, double[] lengthLimits, double[] speedLimits) throws Exception {
        this.period = period;
        this.lengthLimits = lengthLimits;
        this.speedLimits = speedLimits;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void addVehicle(int etd, long timestamp, int lane, double speed, double length) {
        vehicles.computeIfAbsent(etd, k -> new CopyOnWriteArrayList<double[]>()).add(new double[]{timestamp, lane, speed, length});
    }

    public void setAlarms(int etd, int link, int state, int alarmBits) {
        alarms.put(etd, new int[]{link, state, alarmBits});
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int period = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        EruServer eru = new EruServer(port, period, args.length > 2 ? limits(args[2]) : new double[0], args.length > 3 ? limits(args[3]) : new double[0]);
        System.out.println("ERU server on 127.0.0.1:" + port + ", period " + period + " s");

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            try {
                String[] token = line.trim().split("\\s+");
                if (token[0].length() == 0) continue;
                if (token[0].equalsIgnoreCase("alarms")) {
                    eru.setAlarms(Integer.parseInt(token[1]), Integer.parseInt(token[2]), Integer.parseInt(token[3]), Integer.parseInt(token[4]));
                } else {
                    long timestamp = token[1].equalsIgnoreCase("now") ? System.currentTimeMillis() : Long.parseLong(token[1]);
                    eru.addVehicle(Integer.parseInt(token[0]), timestamp, Integer.parseInt(token[2]), Double.parseDouble(token[3]), Double.parseDouble(token[4]));
                }
            } catch (Exception e) {
                System.out.println("Not understood: " + line);
            }
        }
    }

    // ***************************************************************************
    // ********************************* PRIVATE FUNCTIONS ***********************
    // ***************************************************************************
    private void handle(HttpExchange exchange) {
        try {
            InteropParameters parameters = new InteropParameters();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) parameters.addParameter(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            exchange.getRequestBody().readAllBytes();

            String operation = (String) parameters.getParameterValue("operation");
            int etd = Integer.parseInt((String) parameters.getParameterValue("etd"));
            List<Integer> payload;
            if ("getEtdEya".equals(operation)) {
                payload = eya(etd);
            } else if ("getEtdDup".equals(operation)) {
                payload = dup(etd, System.currentTimeMillis());
            } else {
                answer(exchange, 404, "Operation not available: " + operation);
                return;
            }

            Integer[] value = new Integer[payload.size() + 2];
            value[0] = payload.size();
            value[1] = etd;
            for (int i = 0; i < payload.size(); i++) value[i + 2] = payload.get(i);
            answer(exchange, 200, Serialization.toString(new InteropResponse(value)));
        } catch (Exception e) {
            try {
                answer(exchange, 500, String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
    }

    private void answer(HttpExchange exchange, int code, String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private List<Integer> eya(int etd) {
        int[] given = alarms.getOrDefault(etd, new int[3]);
        List<Integer> payload = new ArrayList<Integer>();
        for (int value : given) payload.add(value & 0xFF);
        return payload;
    }

    private List<Integer> dup(int etd, long now) {
        long end = now / (period * 1000L) * (period * 1000L);
        long start = end - period * 1000L;
        List<double[]> lvehicle = vehicles.getOrDefault(etd, new ArrayList<double[]>());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(end);
        List<Integer> payload = new ArrayList<Integer>();
        payload.add(calendar.get(Calendar.YEAR) - 2000);
        payload.add(calendar.get(Calendar.MONTH) + 1);
        payload.add(calendar.get(Calendar.DAY_OF_MONTH));
        payload.add(calendar.get(Calendar.HOUR_OF_DAY));
        payload.add(calendar.get(Calendar.MINUTE));
        payload.add(calendar.get(Calendar.SECOND));

        // Every lane the etd had vehicles on is reported, with zero counts when the period had none
        TreeSet<Integer> lanes = new TreeSet<Integer>();
        for (double[] vehicle : lvehicle) lanes.add((int) vehicle[1]);
        payload.add(lanes.size());

        for (int lane : lanes) {
            int count = 0;
            double speed = 0, presence = 0;
            int[] lengths = new int[lengthLimits.length];
            int[] speeds = new int[speedLimits.length];
            for (double[] vehicle : lvehicle) {
                if ((int) vehicle[1] != lane || vehicle[0] < start || vehicle[0] >= end) continue;
                count++;
                speed += vehicle[2];
                if (vehicle[2] > 0) presence += (vehicle[3] / 100.0) / (vehicle[2] / 3.6);
                if (lengths.length > 0) lengths[classOf(lengthLimits, vehicle[3] / 100.0)]++;
                if (speeds.length > 0) speeds[classOf(speedLimits, vehicle[2])]++;
            }

            payload.add(lane);
            addShort(payload, count);
            payload.add((int) Math.min(255, Math.round(count > 0 ? speed / count : 0)));
            addShort(payload, (int) Math.min(1000, Math.round(presence * 1000.0 / period)));
            payload.add(lengths.length);
            for (int value : lengths) addShort(payload, value);
            payload.add(speeds.length);
            for (int value : speeds) addShort(payload, value);
        }
        return payload;
    }

    private static int classOf(double[] limits, double value) {
        for (int i = 0; i < limits.length; i++) {
            if (value <= limits[i]) return i;
        }
        return limits.length - 1;
    }

    private static void addShort(List<Integer> payload, int value) {
        payload.add((value >> 8) & 0xFF);
        payload.add(value & 0xFF);
    }

    private static double[] limits(String text) {
        String[] token = text.split(",");
        double[] limits = new double[token.length];
        for (int i = 0; i < token.length; i++) limits[i] = Double.parseDouble(token[i]);
        return limits;
    }
}
