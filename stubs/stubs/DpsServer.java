// Stand-in for the server of a DPS vehicle detector, which gives the single vehicles it detected to the ETD server (service "dps", operation getVehicles).
package stubs;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.model.devices.dps.types.DPSVehicle;
import art.servers.controller.ControllerListener;
import art.servers.controller.ListenerImplementation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers getVehicles with the vehicles it is given that passed after the timestamp asked for and
 * no later than now, each as a DPSVehicle of the DPS asked for: its time, lane, speed and the
 * milliseconds it kept the detector occupied, which is its length at its speed.
 * <p>
 * java stubs.DpsServer port
 * <p>
 * Vehicles are read from standard input, one a line: "lane speed length" (km/h, m) for a vehicle
 * passing now, or "timestamp lane speed length" with the timestamp in milliseconds.
 */
public class DpsServer extends ListenerImplementation
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private List<DPSVehicle> lvehicle = new ArrayList<DPSVehicle>();


	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public DpsServer(int port) throws Exception
	{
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
		DPSVehicle vehicle = new DPSVehicle();
		vehicle.timestamp = timestamp;
		vehicle.lane = lane;
		vehicle.speed = speed;
		if (speed > 0) vehicle.occupancy = Math.round(length / (speed / 3.6) * 1000);
		lvehicle.add(vehicle);
	}


	public synchronized InteropResponse getVehicles(InteropParameters parameters) throws Exception
	{
		String identifier = (String)parameters.getParameterValue("identifier");
		long timestamp = getTimestamp((String)parameters.getParameterValue("timestamp"));
		long now = System.currentTimeMillis();
		List<DPSVehicle> lresult = new ArrayList<DPSVehicle>();
		for (DPSVehicle vehicle : lvehicle)
		{
			if (vehicle.timestamp <= timestamp || vehicle.timestamp > now) continue;
			DPSVehicle result = new DPSVehicle();
			result.timestamp = vehicle.timestamp;
			result.device = identifier;
			result.lane = vehicle.lane;
			result.speed = vehicle.speed;
			result.occupancy = vehicle.occupancy;
			lresult.add(result);
		}
		return new InteropResponse(lresult.toArray(new DPSVehicle[0]));
	}


	public static void main(String[] args) throws Exception
	{
		DpsServer server = new DpsServer(Integer.parseInt(args[0]));
		System.out.println("DPS server on 127.0.0.1:" + args[0] + ", vehicles from standard input: [timestamp] lane speed length");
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
