// Stand-in for the "colors" application server, which owns the loops of M traffic controllers and gives their traffic periods to the ETD server (protocol M-CONTROLLER).
package stubs;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.servers.controller.ControllerListener;
import art.servers.controller.ListenerImplementation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers getRealtimeTrafficData with one EtdStatus per finished period after the timestamp asked
 * for, computed from the vehicles it is given: per lane the counting, mean speed (km/h), mean
 * length (dm), occupancy (%), mean distance between vehicles (m) and the length and speed classes.
 * Periods are counted from the stand-in's start, or from its earliest vehicle when that is older.
 * <p>
 * java stubs.ColorsServer port [period s, 60] [lanes, 2] [length class limits m, 5] [speed class limits km/h, 50]
 * <p>
 * Class limits are the upper limits of every class but the last, separated by commas. Vehicles are
 * read from standard input, one a line: "lane speed length" (km/h, m) for a vehicle passing now,
 * or "timestamp lane speed length" with the timestamp in milliseconds.
 */
public class ColorsServer extends ListenerImplementation
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private int period = 60;
	private int lanes = 2;
	private double[] lengthLimits = null;
	private double[] speedLimits = null;
	private long start = System.currentTimeMillis();
	private List<EtdStatusVehicle> lvehicle = new ArrayList<EtdStatusVehicle>();


	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public ColorsServer(int port, int period, int lanes, double[] lengthLimits, double[] speedLimits) throws Exception
	{
		this.period = period;
		this.lanes = lanes;
		this.lengthLimits = lengthLimits;
		this.speedLimits = speedLimits;
		ControllerListener listener = new ControllerListener(port);
		listener.setListenerImplementation(this);
		listener.start();
	}


	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Vehicle passing at timestamp (ms) on the lane, speed in km/h and length in m.
	 */
	public synchronized void addVehicle(long timestamp, int lane, double speed, double length)
	{
		EtdStatusVehicle vehicle = new EtdStatusVehicle();
		vehicle.timestamp = timestamp;
		vehicle.lane = lane;
		vehicle.speed = speed;
		vehicle.length = (int)Math.round(length * 100);
		lvehicle.add(vehicle);
		lvehicle.sort((v1, v2) -> Long.compare(v1.timestamp, v2.timestamp));
		if (timestamp < start) start = timestamp;
	}


	/**
	 * Finished periods whose measurement timestamp (period start) is later than "timestamp".
	 */
	public synchronized InteropResponse getRealtimeTrafficData(InteropParameters parameters) throws Exception
	{
		long timestamp = getTimestamp((String)parameters.getParameterValue("timestamp"));
		long length = period * 1000L;
		List<EtdStatus> lstatus = new ArrayList<EtdStatus>();
		for (long t = start - (start % length); t + length <= System.currentTimeMillis(); t += length)
		{
			if (t > timestamp) lstatus.add(getStatus(t, t + length));
		}
		return new InteropResponse(lstatus.toArray(new EtdStatus[0]));
	}


	private EtdStatus getStatus(long from, long to)
	{
		EtdStatus status = new EtdStatus();
		status.measurementTimestamp = from;
		status.period = period;
		status.status = 1;
		for (int number = 1; number <= lanes; number++)
		{
			EtdStatusLane lane = new EtdStatusLane();
			lane.number = number;
			lane.status = 1;
			lane.totalMeasurements = 1;
			lane.correctMeasurements = 1;
			lane.lengths = new int[lengthLimits.length + 1];
			lane.speeds = new int[speedLimits.length + 1];
			lane.speedxlength = new int[speedLimits.length + 1][lengthLimits.length + 1];
			double speed = 0, length = 0, occupancy = 0, distance = 0;
			EtdStatusVehicle previous = null;
			for (EtdStatusVehicle vehicle : lvehicle)
			{
				if (vehicle.lane != number || vehicle.timestamp < from || vehicle.timestamp >= to) continue;
				lane.counting++;
				speed += vehicle.speed;
				length += vehicle.length / 100.0;
				// Seconds the vehicle covers the loop: its length at its speed
				if (vehicle.speed > 0) occupancy += (vehicle.length / 100.0) / (vehicle.speed / 3.6);
				// Distance covered since the previous vehicle passed
				if (previous != null) distance += (vehicle.timestamp - previous.timestamp) / 1000.0 * vehicle.speed / 3.6;
				previous = vehicle;
				int s = getClass(vehicle.speed, speedLimits);
				int l = getClass(vehicle.length / 100.0, lengthLimits);
				lane.speeds[s]++;
				lane.lengths[l]++;
				lane.speedxlength[s][l]++;
			}
			if (lane.counting > 0)
			{
				lane.speed = speed / lane.counting;
				lane.length = length * 10 / lane.counting;
				lane.occupancy = (float)Math.min(100, occupancy * 100 / period);
				if (lane.counting > 1) lane.distance = distance / (lane.counting - 1);
			}
			status.llane.add(lane);
		}
		return status;
	}


	private static int getClass(double value, double[] limits)
	{
		for (int i = 0; i < limits.length; i++)
		{
			if (value <= limits[i]) return i;
		}
		return limits.length;
	}


	private static double[] getLimits(String[] args, int index, String value)
	{
		String[] text = (args.length > index ? args[index] : value).split(",");
		double[] limits = new double[text.length];
		for (int i = 0; i < text.length; i++) limits[i] = Double.parseDouble(text[i].trim());
		return limits;
	}


	public static void main(String[] args) throws Exception
	{
		ColorsServer server = new ColorsServer(Integer.parseInt(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 60,
				args.length > 2 ? Integer.parseInt(args[2]) : 2,
				getLimits(args, 3, "5"), getLimits(args, 4, "50"));
		System.out.println("Colors server on 127.0.0.1:" + args[0] + ", vehicles from standard input: [timestamp] lane speed length");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] field = line.trim().split("\\s+");
			if (field.length < 3) continue;
			int i = field.length - 3;
			server.addVehicle(i > 0 ? Long.parseLong(field[0]) : System.currentTimeMillis(),
					Integer.parseInt(field[i]), Double.parseDouble(field[i + 1]), Double.parseDouble(field[i + 2]));
		}
	}
}
