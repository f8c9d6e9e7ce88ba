// Stands in for an RTMS microwave radar: answers the request for its last interval over TCP.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * RTMS radar on 127.0.0.1, in the layout that ControllerRTMS describes. Request "RTMS" | 01 |
 * checksum; answer (unsigned, big-endian):
 *
 *   "RTMS" | 81 | interval start u32 (epoch s) | interval length u16 (s) | lanes u8 |
 *   per lane: lane number u8 | volume u16 | occupancy u16 (0.1 %) | speed u8 (km/h) |
 *             length classes u8 | per class: vehicles u16 |
 *   checksum (sum of the previous bytes modulo 256)
 *
 * The interval is the last finished one, computed from the vehicles given: volume, occupancy (time
 * each vehicle covers its own length, over the interval), mean speed and length classes split at
 * the given bounds.
 *
 * Start: java stubs.RtmsRadar port [interval s] [lanes] [length class bounds m...], then lines on
 * standard input: "time lane speed length" (time in epoch ms or "now", speed km/h, length m).
 */
public class RtmsRadar
{
	private final int period;
	private final int lanes;
	private final double[] bounds;
	private final ServerSocket server;
	private final List<double[]> lvehicle = new ArrayList<double[]>();

	public RtmsRadar(int port, int period, int lanes, double... bounds) throws Exception
	{
		this.period = period;
		this.lanes = lanes;
		this.bounds = bounds;
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::listen, "RtmsRadar " + port);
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

	private void listen()
	{
		while (!server.isClosed())
		{
			try (Socket socket = server.accept())
			{
				DataInputStream is = new DataInputStream(socket.getInputStream());
				byte[] request = new byte[6];
				is.readFully(request);
				int sum = 0;
				for (int i = 0; i < 5; i++) sum += request[i] & 0xFF;
				if (!new String(request, 0, 4, "US-ASCII").equals("RTMS") || request[4] != 1 || (byte)sum != request[5]) continue;
				socket.getOutputStream().write(answer());
			}
			catch (Exception e) {}
		}
	}

	private synchronized byte[] answer()
	{
		long end = System.currentTimeMillis() / 1000L / period * period;
		long start = end - period;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RTMS".getBytes());
		out.write(0x81);
		write16(out, (int)(start >> 16));
		write16(out, (int)start);
		write16(out, period);
		out.write(lanes);
		for (int lane = 1; lane <= lanes; lane++)
		{
			int volume = 0;
			double speed = 0;
			double seconds = 0;
			int[] classes = new int[bounds.length + 1];
			for (double[] vehicle : lvehicle)
			{
				if (vehicle[1] != lane || vehicle[0] < start * 1000 || vehicle[0] >= end * 1000) continue;
				volume++;
				speed += vehicle[2];
				seconds += vehicle[3] / (vehicle[2] / 3.6);
				int c = 0;
				while (c < bounds.length && vehicle[3] >= bounds[c]) c++;
				classes[c]++;
			}
			out.write(lane);
			write16(out, volume);
			write16(out, (int)Math.round(seconds * 1000 / period));
			out.write(volume == 0 ? 0 : (int)Math.round(speed / volume));
			out.write(classes.length);
			for (int count : classes) write16(out, count);
		}
		int checksum = 0;
		for (byte b : out.toByteArray()) checksum += b & 0xFF;
		out.write(checksum);
		return out.toByteArray();
	}

	private static void write16(ByteArrayOutputStream out, int value)
	{
		out.write(value >> 8);
		out.write(value);
	}

	public static void main(String[] args) throws Exception
	{
		double[] bounds = {5};
		if (args.length > 3)
		{
			bounds = new double[args.length - 3];
			for (int i = 3; i < args.length; i++) bounds[i - 3] = Double.parseDouble(args[i]);
		}
		RtmsRadar radar = new RtmsRadar(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 60, args.length > 2 ? Integer.parseInt(args[2]) : 2, bounds);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] field = line.trim().split("\\s+");
			if (field.length == 4) radar.addVehicle(field[0].equals("now") ? System.currentTimeMillis() : Long.parseLong(field[0]), Integer.parseInt(field[1]), Double.parseDouble(field[2]), Double.parseDouble(field[3]));
		}
		// Standard input closed: keeps answering until stopped
		Thread.currentThread().join();
	}
}
