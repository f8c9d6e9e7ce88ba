// Stands in for a TRAX SKP5 traffic counter: its SOAP web service (SkpPortType), answering status, alarms and traffic data from the vehicles it is given.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;

import trax.skp5.CarClassMeasurement;
import trax.skp5.CarClassMeasurementList;
import trax.skp5.CheckSkpDataRequest;
import trax.skp5.CheckSkpDataResponse;
import trax.skp5.CheckSkpStatusRequest;
import trax.skp5.CheckSkpStatusResponse;
import trax.skp5.HeaderRequest;
import trax.skp5.HeaderResponse;
import trax.skp5.MaxSpeed;
import trax.skp5.OnOffType;
import trax.skp5.Response;
import trax.skp5.SkpAlarmRequest;
import trax.skp5.SkpData;
import trax.skp5.SkpDoorOpenAlarm;
import trax.skp5.SkpPortType;
import trax.skp5.SkpPowerSupplyAlarm;
import trax.skp5.SkpStatus;
import trax.skp5.SpeedClassMeasurement;
import trax.skp5.SpeedClassMeasurementList;
import trax.skp5.UpstreamVehicleAlarm;

/**
 * SKP5 web service on http://127.0.0.1:PORT/. Vehicles (time, lane, speed km/h, length m) are given through addVehicle or,
 * from the command line, as lines "time lane speed length" on standard input (time "now" or ISO local, e.g.
 * 2025-01-01T10:00:05); lines "door on|off", "power on|off" and "upstream LANE on|off" switch the alarms. The data of a
 * request are the vehicles whose time lies in [dateFrom, dateTo), classified by the class limits given.
 * 
 * <pre>
 * java -cp "target/classes:target/test-classes:target/stubs-lib/*" stubs.Skp5Service 17002 [length limits, e.g. 5] [speed limits, e.g. 50]
 * </pre>
 */
@WebService(endpointInterface = "trax.skp5.SkpPortType", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol", serviceName = "SkpPortTypeService", portName = "SkpPortTypePort")
public class Skp5Service implements SkpPortType {

    // Vehicles given: time (ms), lane, speed (km/h), length (m)
    private final List<double[]> vehicles = new CopyOnWriteArrayList<double[]>();
    // Upper limits of the car classes (m) and of the speed classes (km/h); the last class has no upper limit
    private final double[] lengthLimits;
    private final double[] speedLimits;
    // Alarms switched on ("door", "power", "upstream LANE") and the time of the last change of each
    private final Set<String> alarms = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> changes = new ConcurrentHashMap<String, Long>();
    private final Endpoint endpoint;

    public Skp5Service(int port, double[] lengthLimits, double[] speedLimits) {
        this.lengthLimits = lengthLimits;
        this.speedLimits = speedLimits;
        this.endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/", this);
    }

    public void addVehicle(long time, int lane, double speed, double length) {
        vehicles.add(new double[] { time, lane, speed, length });
    }

    public void setAlarm(String name, boolean on) {
        if (on) alarms.add(name);
        else alarms.remove(name);
        changes.put(name, System.currentTimeMillis());
    }

    public void stop() {
        endpoint.stop();
    }

    @Override
    public CheckSkpStatusResponse checkSkpStatus(CheckSkpStatusRequest request) {
        SkpStatus status = new SkpStatus();
        status.setDateTime(calendar(System.currentTimeMillis()));
        for (String name : changes.keySet()) {
            if (!name.startsWith("upstream ")) continue;
            UpstreamVehicleAlarm alarm = new UpstreamVehicleAlarm();
            alarm.setLane(Integer.parseInt(name.substring(9)));
            alarm.setState(state(name));
            alarm.setDateTime(calendar(changes.get(name)));
            status.getUpstreamVehicleAlarm().add(alarm);
        }
        SkpDoorOpenAlarm door = new SkpDoorOpenAlarm();
        door.setState(state("door"));
        door.setDateTime(calendar(changes.getOrDefault("door", 0L)));
        status.setSkpDoorOpenAlarm(door);
        SkpPowerSupplyAlarm power = new SkpPowerSupplyAlarm();
        power.setState(state("power"));
        power.setDateTime(calendar(changes.getOrDefault("power", 0L)));
        status.setSkpPowerSupplyAlarm(power);
        CheckSkpStatusResponse response = header(new CheckSkpStatusResponse(), request);
        response.setSkpStatus(status);
        return response;
    }

    @Override
    public Response skpAlarmEvent(SkpAlarmRequest request) {
        return header(new Response(), request);
    }

    @Override
    public CheckSkpDataResponse checkSkpData(CheckSkpDataRequest request) {
        long from = request.getDateFrom().toGregorianCalendar().getTimeInMillis();
        long to = request.getDateTo().toGregorianCalendar().getTimeInMillis();
        // Per lane and class: count and sum of speeds
        Map<String, double[]> carClasses = new TreeMap<String, double[]>();
        Map<String, int[]> speedClasses = new TreeMap<String, int[]>();
        Map<Integer, Double> maxSpeeds = new TreeMap<Integer, Double>();
        for (double[] vehicle : vehicles) {
            if (vehicle[0] < from || vehicle[0] >= to) continue;
            int lane = (int) vehicle[1];
            double[] carClass = carClasses.computeIfAbsent(lane + " " + classOf(vehicle[3], lengthLimits), key -> new double[2]);
            carClass[0]++;
            carClass[1] += vehicle[2];
            speedClasses.computeIfAbsent(lane + " " + classOf(vehicle[2], speedLimits), key -> new int[1])[0]++;
            maxSpeeds.merge(lane, vehicle[2], Math::max);
        }
        SkpData data = new SkpData();
        data.setDateFrom(request.getDateFrom());
        data.setDateTo(request.getDateTo());
        data.setCarClassMeasurements(new CarClassMeasurementList());
        for (Map.Entry<String, double[]> entry : carClasses.entrySet()) {
            CarClassMeasurement measurement = new CarClassMeasurement();
            measurement.setLane(Integer.parseInt(entry.getKey().split(" ")[0]));
            measurement.setCarClass(Integer.parseInt(entry.getKey().split(" ")[1]));
            measurement.setCount((int) entry.getValue()[0]);
            measurement.setAverageSpeed(entry.getValue()[1] / entry.getValue()[0]);
            data.getCarClassMeasurements().getValue().add(measurement);
        }
        data.setSpeedClassMeasurements(new SpeedClassMeasurementList());
        for (Map.Entry<String, int[]> entry : speedClasses.entrySet()) {
            SpeedClassMeasurement measurement = new SpeedClassMeasurement();
            measurement.setLane(Integer.parseInt(entry.getKey().split(" ")[0]));
            measurement.setSpeedClass(Integer.parseInt(entry.getKey().split(" ")[1]));
            measurement.setCount(entry.getValue()[0]);
            data.getSpeedClassMeasurements().getValue().add(measurement);
        }
        for (Map.Entry<Integer, Double> entry : maxSpeeds.entrySet()) {
            MaxSpeed maxSpeed = new MaxSpeed();
            maxSpeed.setLane(entry.getKey());
            maxSpeed.setSpeed(entry.getValue());
            data.getMaxSpeed().add(maxSpeed);
        }
        CheckSkpDataResponse response = header(new CheckSkpDataResponse(), request);
        response.setSkpData(data);
        return response;
    }

    private OnOffType state(String name) {
        return alarms.contains(name) ? OnOffType.ON : OnOffType.OFF;
    }

    private static int classOf(double value, double[] limits) {
        int i = 0;
        while (i < limits.length && value >= limits[i]) i++;
        return i;
    }

    private static <T extends HeaderResponse> T header(T response, HeaderRequest request) {
        response.setOperationCode(request.getOperationCode());
        response.setDateTime(calendar(System.currentTimeMillis()));
        response.setStatusCode(0);
        response.setStatusText("OK");
        response.setDeviceId(request.getDeviceId());
        return response;
    }

    private static XMLGregorianCalendar calendar(long timestamp) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timestamp);
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static double[] limits(String[] args, int index, String value) {
        String[] values = (args.length > index ? args[index] : value).split(",");
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) result[i] = Double.parseDouble(values[i]);
        return result;
    }

    public static void main(String[] args) throws Exception {
        Skp5Service service = new Skp5Service(Integer.parseInt(args[0]), limits(args, 1, "5"), limits(args, 2, "50"));
        System.out.println("SKP5 service on http://127.0.0.1:" + args[0] + "/, vehicles \"time lane speed length\" on standard input");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4) {
                long time = fields[0].equals("now") ? System.currentTimeMillis() : LocalDateTime.parse(fields[0]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                service.addVehicle(time, Integer.parseInt(fields[1]), Double.parseDouble(fields[2]), Double.parseDouble(fields[3]));
            } else if (fields.length >= 2) {
                service.setAlarm(line.trim().substring(0, line.trim().lastIndexOf(' ')), fields[fields.length - 1].equals("on"));
            }
        }
    }
}
