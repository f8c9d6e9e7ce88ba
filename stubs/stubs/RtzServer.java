// Stands in for the "rtz" application server: answers getTrafficData with the traffic periods of the detectors of an RTZ32 controller.
package stubs;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * rtz server on 127.0.0.1 speaking the interop format (HTTP/1.1 + JSON, connections kept open).
 * "operation=getTrafficData&device=...&timestamp=ms" is answered with one EtdStatus per whole
 * period that ended after the timestamp (from the period holding the first vehicle or the start of
 * the server), each timed at the end of its period, with one lane per detector 1..lanes:
 * vehicles counted, mean speed (km/h), mean length (dm) and occupancy as the time the vehicles
 * stood over the detector in hundredths of a second (period * 100 is the whole period).
 *
 * Start: java stubs.RtzServer port [period s] [lanes], then lines on standard input:
 * "time lane speed length" (time in epoch ms or "now", speed km/h, length m).
 */
public class RtzServer
{
	private final int period;
	private final int lanes;
	private final long started = System.currentTimeMillis();
	private final ServerSocket server;
	private final List<double[]> lvehicle = new ArrayList<double[]>();

	public RtzServer(int port, int period, int lanes) throws Exception
	{
		this.period = period;
		this.lanes = lanes;
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::listen, "RtzServer " + port);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void addVehicle(long timestamp, int lane, double speed, double length)
	{
		lvehicle.add(new double[] {timestamp, lane, speed, length});
	}

	public void close() throws Exception
	{
		server.close();
	}

	// ***************************************************************************************************
	// *** TRAFFIC DATA *********************************************************************************
	// ***************************************************************************************************

	private synchronized EtdStatus[] getTrafficData(long timestamp)
	{
		long periodms = period * 1000L;
		long first = started;
		for (double[] vehicle : lvehicle) first = Math.min(first, (long) vehicle[0]);
		long end = Math.max(first, timestamp) / periodms * periodms + periodms;
		List<EtdStatus> lstatus = new ArrayList<EtdStatus>();
		for (; end <= System.currentTimeMillis(); end += periodms)
		{
			EtdStatus status = new EtdStatus();
			status.measurementTimestamp = end;
			status.period = period;
			status.status = 1;
			for (int lane = 1; lane <= lanes; lane++)
			{
				EtdStatusLane laneStatus = new EtdStatusLane();
				laneStatus.number = lane;
				laneStatus.status = 1;
				laneStatus.totalMeasurements = 1;
				laneStatus.correctMeasurements = 1;
				double occupancy = 0;
				for (double[] vehicle : lvehicle)
				{
					if (vehicle[1] != lane || vehicle[0] < end - periodms || vehicle[0] >= end) continue;
					laneStatus.counting++;
					laneStatus.speed += vehicle[2];
					laneStatus.length += vehicle[3] * 10;
					occupancy += vehicle[3] / Math.max(vehicle[2] / 3.6, 0.1) * 100;
				}
				if (laneStatus.counting > 0)
				{
					laneStatus.speed = laneStatus.speed / laneStatus.counting;
					laneStatus.length = laneStatus.length / laneStatus.counting;
				}
				laneStatus.occupancy = (float) Math.min(occupancy, period * 100);
				status.llane.add(laneStatus);
			}
			lstatus.add(status);
		}
		return lstatus.toArray(new EtdStatus[0]);
	}

	// ***************************************************************************************************
	// *** INTEROP **************************************************************************************
	// ***************************************************************************************************

	private void listen()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				Thread thread = new Thread(() -> connection(socket), "RtzServer connection");
				thread.setDaemon(true);
				thread.start();
			}
			catch (Exception exception)
			{
			}
		}
	}

	private void connection(Socket socket)
	{
		try (Socket s = socket)
		{
			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();
			String request;
			while ((request = readLine(input)) != null)
			{
				if (request.isEmpty()) continue;
				int length = 0;
				String line;
				while ((line = readLine(input)) != null && !line.isEmpty())
				{
					if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
				}
				input.readNBytes(length);

				InteropParameters parameters = new InteropParameters();
				String target = request.split(" ")[1];
				if (target.contains("?"))
				{
					for (String pair : target.substring(target.indexOf('?') + 1).split("&"))
					{
						String[] field = pair.split("=", 2);
						parameters.addParameter(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
					}
				}

				int code = 200;
				String text;
				try
				{
					if (!"getTrafficData".equals(parameters.getParameterValue("operation"))) throw new Exception("Operation not available: " + parameters.getParameterValue("operation"));
					text = Serialization.toString(new InteropResponse(getTrafficData(Long.parseLong((String) parameters.getParameterValue("timestamp")))));
				}
				catch (Exception exception)
				{
					code = 500;
					text = String.valueOf(exception.getMessage());
				}
				byte[] body = text.getBytes(StandardCharsets.UTF_8);
				output.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + (code == 200 ? "application/json" : "text/plain")
						+ "; charset=UTF-8\r\nContent-Length: " + body.length + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				output.write(body);
				output.flush();
			}
		}
		catch (Exception exception)
		{
		}
	}

	private static String readLine(InputStream input) throws Exception
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) != -1 && b != '\n')
		{
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) return null;
		return line.toString(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception
	{
		RtzServer rtz = new RtzServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 60, args.length > 2 ? Integer.parseInt(args[2]) : 2);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] field = line.trim().split("\\s+");
			if (field.length == 4) rtz.addVehicle(field[0].equals("now") ? System.currentTimeMillis() : Long.parseLong(field[0]), Integer.parseInt(field[1]), Double.parseDouble(field[2]), Double.parseDouble(field[3]));
		}
		Thread.currentThread().join();
	}
}
