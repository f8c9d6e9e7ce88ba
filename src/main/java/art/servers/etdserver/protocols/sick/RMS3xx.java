/*
 * Same thread and socket handling as the scanner controller, but for a sensor that needs no login
 * or measurement start. connect only enables output notifications and checks the reply. After
 * that, run marks the lanes running and reads and analyses one telegram per pass, and it drops the
 * link and retries after a second on any error. Lane states come from the same kind of
 * notification, laid out with four tokens per lane.
 */
package art.servers.etdserver.protocols.sick;

import art.library.model.devices.etd.information.EtdInformationConnection_SICKLIDAR_Detector;
import art.servers.Shared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class RMS3xx extends SICK_Detector
{
	private Socket					socket		= null;
	private OutputStream			output		= null;
	private BufferedReader			input		= null;


	/**
	 * The address in the thread name identifies the sensor in the printed stack traces.
	 */
	public RMS3xx (EtdInformationConnection_SICKLIDAR_Detector detector)
	{
		super (detector);
		setName("Controller RMS3xx " + detector.address);
		name = getName();
	}


	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			try
			{
				connect();
				if (isConnected())
				{
					online();
					analyse(receive());
				}
			}
			catch (Exception ex)
			{
				Shared.printstack (name, ex);
				disconnect();
				// Wait 1 s before reconnecting so an unreachable sensor is not retried in a tight
				// loop. An interrupt during the wait is kept, so the loop ends.
				try {this.sleep(1000);} catch (InterruptedException ex2) {Thread.currentThread().interrupt();}
			}
		}
	}


	/**
	 * True only while a socket exists; a remote close shows up as -1 in receive.
	 */
	@Override
	public boolean isConnected()
	{
		if (socket != null && socket.isConnected())
			return true;
		else
			return false;
	}




	// CONNECTION/DISCONNECTION

	public void connect() throws Exception
	{
		// Returns at once when already linked, so the call on every run pass is cheap.
		if (isConnected())
			return;

		try
		{
			socket = new Socket (detector.address, detector.port);
			output = socket.getOutputStream();
			input = new BufferedReader (new InputStreamReader(socket.getInputStream()));
			// Without this timeout, a silent sensor would block receive for ever instead of
			// triggering the keep-alive.
			socket.setSoTimeout(detector.timeout);

			// Start sensor outputs
			send("sEN LIDoutputstate 1");
			String answer = receive();
			if (!answer.equals("sEA LIDoutputstate 1"))
				throw new Exception ("Connected, but error when starting outputs");
		}
		catch (Exception ex)
		{
			// Closing before rethrowing leaves no half-open socket behind.
			disconnect();
			throw ex;
		}
	}

	public void disconnect()
	{
		offline();
		try {input.close();} catch (Exception ex) {;}
		try {output.close();} catch (Exception ex) {;}
		try {socket.close();} catch (Exception ex) {;}
		input = null;  output = null;  socket = null;
	}




	// COMMUNICATION (sending/receiving)

	private void send (String command) throws Exception
	{
		// The frame is 0x02, the command, 0x03 and a 0x00, matching what receive expects back.
		output.write(0x02);
		output.write(command.getBytes());
		output.write(0x03);
		output.write(0x00);
		output.flush();
	}

	private String receive() throws Exception
	{
		if (!isConnected())
			return null;

		StringBuffer result = new StringBuffer();
		int byte1 = 0;
		do
		{
			// A read timeout sends a keep-alive and keeps waiting; the non-zero start byte is
			// consumed and not returned.
			try {byte1 = input.read();}
			catch (IOException ex) {Shared.printstack(name, ex); alive();}
		}
		while (byte1 == 0x00);  // We discard "old" data

		while (true)
		{
			byte1 = input.read();
			switch (byte1)
			{
			// End of stream: the exception makes run disconnect and reconnect.
			case -1: throw new Exception ("Socket error");
			case 3: return result.toString();  // Successful reception
			default:
				result.append((char)byte1);
			}
		}
	}




	// DATA ANALYSIS

	private long lastMicroseconds = 0;
	private void analyse (String data)
	{
		try
		{
			// Each lane takes four tokens starting at token 4, with its decimal state third and
			// its hex error count fourth. For example, lane a=1 reads tokens 10 and 11. Malformed
			// input is only logged.
			String[] dataparts = data.trim().split(" ");
			if (dataparts[0].equals("sSN"))  // Status notification
			{
				if (dataparts[1].equals("LIDoutputstate"))
				{
					long microseconds = Long.parseLong(dataparts[3], 16);
					if (lastMicroseconds == 0)
						lastMicroseconds = microseconds;  // Initial value
					for (int a=0; a<detector.lanes; a++)
					{
						int active = Integer.parseInt(dataparts[4+(a*4+2)]);
						int errors = (int)Long.parseLong(dataparts[4+(a*4+3)], 16);
						lanes.get(a).update(active);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Shared.printstack (name, ex);
		}
	}



	// ALIVE
	private void alive() throws Exception
	{
		String command = "sMN Run";
		output.write(0x02);
		output.write(command.getBytes());
		output.write(0x03);
		output.write(0x00);
		output.flush();
	}



	// ONLINE/OFFLINE
	private void online()
	{
		try
		{
			for (int a=0; a<detector.lanes; a++)
				lanes.get(a).status = 1;  // 1=RUN,  7=ERROR
		}
		catch (Exception ex) {;}
	}

	private void offline()
	{
		try
		{
			for (int a=0; a<detector.lanes; a++)
			{
				// Closes any vehicle still present before marking the lane as an error.
				lanes.get(a).update(0);
				lanes.get(a).status = 7;  // 1=RUN,  7=ERROR
			}
		}
		catch (Exception ex) {;}
	}
}
