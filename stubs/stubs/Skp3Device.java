// Stands in for an SKP3 traffic counter: answers its serial number, status and traffic data requests over TCP.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * SKP3 counter on 127.0.0.1 with lanes 1 and 2. Every frame is 7E | payload | crc | 7E, crc the sum
 * of the payload modulo 256, every 7D or 7E between the flags sent as 7D 5D or 7D 5E. Requests are
 * serial u16 | code (01 serial number, 0C status, 20 traffic data) | parameters; answers:
 *
 * - serial number : serial u16 | 01
 * - status        : serial u16 | 0C | n u8 | n x (group u16, code u16)  (the alarms raised)
 * - traffic data  : serial u16 | 20 | 00 | 00 | measurement id u16 | period start u32 (epoch s) |
 *                   n u8 | n x (identifier u16, aux u8, value u16)
 *
 * The traffic data is that of the last finished period, computed from the vehicles given: count
 * (49, 51), mean speed with one decimal (77, 78), speed classes of 10 km/h, the last one from 160
 * (334, 330, 332, 63, 65, 336, 338, 376..385 / 335, 331, 333, 64, 66, 337, 339, 408..417) and
 * length classes below and from 5 m (195, 196 / 515, 516).
 *
 * Start: java stubs.Skp3Device port [serial] [period s], then lines on standard input:
 * "time lane speed length" (time in epoch ms or "now", speed km/h, length m), "alarm group code"
 * or "clear".
 */
public class Skp3Device
{
	private static final int[][] SPEED_IDS = {{334, 330, 332, 63, 65, 336, 338, 376, 377, 378, 379, 380, 381, 382, 383, 384, 385},
			{335, 331, 333, 64, 66, 337, 339, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417}};
	private static final int[][] LENGTH_IDS = {{195, 196}, {515, 516}};
	private static final int[] COUNT_IDS = {49, 51};
	private static final int[] SPEED_MEAN_IDS = {77, 78};

	private final int serial;
	private final int period;
	private final ServerSocket server;
	private final List<double[]> lvehicle = new ArrayList<double[]>();
	private final List<int[]> lalarm = new ArrayList<int[]>();
	private int measurement = 0;

	public Skp3Device(int port, int serial, int period) throws Exception
	{
		this.serial = serial;
		this.period = period;
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::listen, "Skp3Device " + port);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void addVehicle(long timestamp, int lane, double speed, double length)
	{
		lvehicle.add(new double[] {timestamp, lane, speed, length});
	}

	public synchronized void raiseAlarm(int group, int code)
	{
		lalarm.add(new int[] {group, code});
	}

	public synchronized void clearAlarms()
	{
		lalarm.clear();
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
				InputStream is = socket.getInputStream();
				OutputStream os = socket.getOutputStream();
				int[] request;
				while ((request = readFrame(is)) != null)
				{
					int[] answer = answer(request);
					if (answer != null)
					{
						os.write(frame(answer));
						os.flush();
					}
				}
			}
			catch (Exception e) {}
		}
	}

	private synchronized int[] answer(int[] request)
	{
		if (request.length < 3) return null;
		List<Integer> payload = new ArrayList<Integer>();
		add16(payload, serial);
		payload.add(request[2]);
		if (request[2] == 0x0C)
		{
			payload.add(lalarm.size());
			for (int[] alarm : lalarm)
			{
				add16(payload, alarm[0]);
				add16(payload, alarm[1]);
			}
		}
		else if (request[2] == 0x20)
		{
			long end = System.currentTimeMillis() / 1000L / period * period;
			long start = end - period;
			payload.add(0);
			payload.add(0);
			add16(payload, ++measurement);
			add16(payload, (int)(start >> 16));
			add16(payload, (int)start);
			List<int[]> ldata = new ArrayList<int[]>();
			for (int l = 0; l < 2; l++)
			{
				int count = 0;
				double speed = 0;
				int[] speeds = new int[17];
				int[] lengths = new int[2];
				for (double[] vehicle : lvehicle)
				{
					if (vehicle[1] != l + 1 || vehicle[0] < start * 1000 || vehicle[0] >= end * 1000) continue;
					count++;
					speed += vehicle[2];
					speeds[Math.min(16, (int)(vehicle[2] / 10))]++;
					lengths[vehicle[3] < 5 ? 0 : 1]++;
				}
				ldata.add(new int[] {COUNT_IDS[l], 0, count});
				ldata.add(new int[] {SPEED_MEAN_IDS[l], 1, count == 0 ? 0 : (int)Math.round(speed * 10 / count)});
				for (int s = 0; s < 17; s++) ldata.add(new int[] {SPEED_IDS[l][s], 0, speeds[s]});
				for (int c = 0; c < 2; c++) ldata.add(new int[] {LENGTH_IDS[l][c], 0, lengths[c]});
			}
			payload.add(ldata.size());
			for (int[] data : ldata)
			{
				add16(payload, data[0]);
				// Decimals in the high nibble, bits 16-19 of the value in the low nibble
				payload.add((data[1] << 4) | ((data[2] >> 16) & 0xF));
				add16(payload, data[2]);
			}
		}
		int[] result = new int[payload.size()];
		for (int i = 0; i < result.length; i++) result[i] = payload.get(i);
		return result;
	}

	private static void add16(List<Integer> payload, int value)
	{
		payload.add((value >> 8) & 0xFF);
		payload.add(value & 0xFF);
	}

	/**
	 * Payload of the next frame with the escapes removed and the crc checked; null at the end of
	 * the stream.
	 */
	private static int[] readFrame(InputStream is) throws Exception
	{
		int b;
		while ((b = is.read()) != 0x7E) if (b == -1) return null;
		List<Integer> content = new ArrayList<Integer>();
		while ((b = is.read()) != 0x7E || content.isEmpty())
		{
			if (b == -1) return null;
			if (b == 0x7E) continue;
			if (b == 0x7D) b = (is.read() == 0x5D) ? 0x7D : 0x7E;
			content.add(b);
		}
		int[] payload = new int[content.size() - 1];
		int crc = 0;
		for (int i = 0; i < payload.length; i++) crc += payload[i] = content.get(i);
		return (crc % 256 == content.get(payload.length)) ? payload : new int[0];
	}

	private static byte[] frame(int[] payload)
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.write(0x7E);
		int crc = 0;
		for (int value : payload)
		{
			crc += value;
			escape(result, value);
		}
		escape(result, crc % 256);
		result.write(0x7E);
		return result.toByteArray();
	}

	private static void escape(ByteArrayOutputStream result, int value)
	{
		if (value == 0x7D || value == 0x7E)
		{
			result.write(0x7D);
			result.write(value == 0x7D ? 0x5D : 0x5E);
		}
		else
			result.write(value);
	}

	public static void main(String[] args) throws Exception
	{
		Skp3Device device = new Skp3Device(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1, args.length > 2 ? Integer.parseInt(args[2]) : 60);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] field = line.trim().split("\\s+");
			if (field[0].equals("alarm")) device.raiseAlarm(Integer.parseInt(field[1]), Integer.parseInt(field[2]));
			else if (field[0].equals("clear")) device.clearAlarms();
			else if (field.length == 4) device.addVehicle(field[0].equals("now") ? System.currentTimeMillis() : Long.parseLong(field[0]), Integer.parseInt(field[1]), Double.parseDouble(field[2]), Double.parseDouble(field[3]));
		}
		// Standard input closed: keeps answering until stopped
		Thread.currentThread().join();
	}
}
