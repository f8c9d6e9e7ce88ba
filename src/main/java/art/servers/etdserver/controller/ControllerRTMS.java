package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.transactions.traces.Trace;
import art.servers.etdserver.Shared;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Polls an RTMS radar over TCP for the data of its last finished interval. Every cycle opens a
 * connection to connection.address:connection.port, sends one request, reads one answer and
 * closes it; reads wait at most connection.timeout ms.
 *
 * Request (6 bytes):
 *   "RTMS" | 0x01 (read last interval) | checksum
 * Answer (all numbers unsigned, big-endian):
 *   "RTMS" | 0x81 | interval start u32 (epoch s) | interval length u16 (s) | lanes u8 |
 *   per lane: lane number u8 | volume u16 | occupancy u16 (0.1 %) | speed u8 (km/h) |
 *             length classes u8 | per class: vehicles u16 |
 *   checksum
 * The checksum is the sum of all previous bytes of the message modulo 256. Vehicles that fall in
 * no configured length class are unclassified.
 */
public class ControllerRTMS extends ControllerEtd
{
	// ************************************************************************************************
	// *** ATTRIBUTES **********************************************************************************
	// ************************************************************************************************
	
	private static final byte[] HEADER = {'R', 'T', 'M', 'S'};
	private static final int COMMAND_READ_INTERVAL = 0x01;
	
	private boolean firstTime = true;
	// Running sum of the answer bytes read so far
	private int checksum = 0;

	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************
	
	public ControllerRTMS(Etd etd)
	{
		super(etd);
		this.device = etd;
		this.name = Shared.getMessage("Controller etd") + " " + etd.information.name;
		super.setName(name);
	}

	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************
	
	@Override
	public void run()
	{
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		
		while ( !isInterrupted() && !exit )
		{
			long startTimestamp = System.currentTimeMillis();

			try
			{
				if ( art.servers.Shared.isServerEnabled() )
					update();
			} 
			catch ( Exception e ) {}
			
			// Si ocurrio un ciclo de 47 dias
			if ( startTimestamp > System.currentTimeMillis() )
				startTimestamp = System.currentTimeMillis();
			
			// Espera un tiempo minimo de espera = frecuencia de lectura, en pasos de 50 ms
			long stopTimestamp = startTimestamp + device.getDeviceInformation().polling * 1000L;
			while ( System.currentTimeMillis() < stopTimestamp && !exit )
				try {sleep(50);} catch ( Exception e ) {}
			
			// Si el device ha sido eliminado entonces elimina a sí mismo
			if ( !art.servers.Shared.model.existsDevice(device.getIdentifier()) )
			{
				art.servers.Shared.println(name, art.servers.Shared.getMessage("Device no longer exists"));
				exit = true;
			}
		}
		
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Finishing"), art.servers.Shared.getMessage("Success")), true);
	}
	
	
	// Actualiza la información del etd
	private void update() throws Exception
	{
		Etd etdclone = Serialization.clone(device);
		
		try
		{
			readInterval(etdclone);
			Shared.setSectionsData(etdclone);
			Shared.setTotalData(etdclone);
			etdclone.setLastTimestampStatusUpdate(etdclone.getDeviceStatus().measurementTimestamp);
			online(etdclone);
		}
		catch ( Exception exception )
		{
			// Logged while the etd is failing, but no longer once it is offline
			if ( etdclone.alarms.alarm_offline <= 0 || firstTime )
			{
				firstTime = false;
				Shared.println(name, exception);
			}
			// A fresh clone, so a half-read interval is never stored
			offline(Serialization.clone(device));
		}
	}
	
	
	/**
	 * Asks the radar for its last interval and writes it into the clone's status.
	 */
	private void readInterval(Etd etdclone) throws Exception
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(device.getDeviceInformation().connection.address, device.getDeviceInformation().connection.port), device.getDeviceInformation().connection.timeout);
			socket.setSoTimeout(device.getDeviceInformation().connection.timeout);
			
			// Peticion
			byte[] request = new byte[HEADER.length + 2];
			System.arraycopy(HEADER, 0, request, 0, HEADER.length);
			request[HEADER.length] = (byte)COMMAND_READ_INTERVAL;
			int sum = 0;
			for ( int i = 0; i < request.length - 1; i++ ) sum += request[i] & 0xFF;
			request[request.length - 1] = (byte)sum;
			OutputStream os = socket.getOutputStream();
			os.write(request);
			os.flush();
			
			// Respuesta
			DataInputStream is = new DataInputStream(socket.getInputStream());
			checksum = 0;
			for ( byte b : HEADER )
				if ( readU8(is) != (b & 0xFF) ) throw new Exception("RTMS: invalid header");
			if ( readU8(is) != (COMMAND_READ_INTERVAL | 0x80) ) throw new Exception("RTMS: answer does not correspond to command");
			long timestamp = (((long)readU16(is) << 16) | readU16(is)) * 1000L;
			int period = readU16(is);
			int nlanes = readU8(is);
			
			initialiseStatus(etdclone);
			EtdStatus status = etdclone.getDeviceStatus();
			if ( period > 0 ) status.period = period;
			status.setMeasurementTimestamp(Device.getDate(timestamp));
			
			for ( int i = 0; i < nlanes; i++ )
			{
				int number = readU8(is);
				int volume = readU16(is);
				int occupancy = readU16(is);
				int speed = readU8(is);
				int nclasses = readU8(is);
				int[] classes = new int[nclasses];
				for ( int c = 0; c < nclasses; c++ ) classes[c] = readU16(is);
				
				// Lanes not configured are ignored
				EtdStatusLane laneStatus = status.getLane(number);
				if ( laneStatus == null ) continue;
				laneStatus.status = 1;
				laneStatus.correctMeasurements = 1;
				laneStatus.counting = volume;
				laneStatus.occupancy = Math.min(100f, occupancy / 10f);
				laneStatus.speed = speed;
				int classified = 0;
				for ( int c = 0; c < nclasses && c < laneStatus.lengths.length; c++ )
				{
					laneStatus.lengths[c] = classes[c];
					classified += classes[c];
				}
				laneStatus.unclassified = Math.max(0, volume - classified);
			}
			
			int expected = checksum & 0xFF;
			if ( readU8(is) != expected ) throw new Exception("RTMS: checksum error");
		}
		finally
		{
			try {socket.close();} catch ( Exception e ) {}
		}
	}
	
	
	private int readU8(DataInputStream is) throws Exception
	{
		int value = is.readUnsignedByte();
		checksum += value;
		return value;
	}
	
	
	private int readU16(DataInputStream is) throws Exception
	{
		return (readU8(is) << 8) | readU8(is);
	}
	
	
	/**
	 * Rebuilds lanes, sections and total from the configuration with zeroed counters and class
	 * arrays, as Shared.setSectionsData and setTotalData expect. Lanes stay unmeasured until the
	 * radar reports them.
	 */
	private void initialiseStatus(Etd etdclone)
	{
		if ( etdclone.getDeviceStatus() == null )
			etdclone.status = new EtdStatus();
		EtdStatus status = etdclone.getDeviceStatus();
		
		status.llane.clear();
		for ( EtdInformationLane lane : etdclone.getDeviceInformation().lLane )
		{
			EtdStatusLane laneStatus = createEtdStatusLane(etdclone, lane.number);
			laneStatus.status = 7;
			laneStatus.correctMeasurements = 0;
			status.llane.add(laneStatus);
		}
		
		status.lsection.clear();
		for ( EtdInformationSection section : etdclone.getDeviceInformation().lSection )
			status.lsection.add(createEtdStatusLane(etdclone, section.number));
		
		status.total = createEtdStatusLane(etdclone, 0);
		status.status = 1;
		status.period = etdclone.getDeviceInformation().period;
	}
	
	
	private EtdStatusLane createEtdStatusLane(Etd etd, int number)
	{
		EtdStatusLane laneStatus = new EtdStatusLane();
		laneStatus.number = number;
		laneStatus.status = 1;
		laneStatus.totalMeasurements = 1;
		laneStatus.correctMeasurements = 1;
		laneStatus.lengths = new int[etd.getDeviceInformation().lLengthClassification.size()];
		laneStatus.speeds = new int[etd.getDeviceInformation().lSpeedClassification.size()];
		laneStatus.speedxlength = new int[etd.getDeviceInformation().lSpeedClassification.size()][etd.getDeviceInformation().lLengthClassification.size()];
		return laneStatus;
	}
	
	
	// Incrementa el numero de errores y determina si la conexion esta caida
	private boolean isError()
	{
		this.errorsNumber++;
		return this.errorsNumber >= this.maxErrorsNumber;
	}
	
	
	// Indica que el etd esta offline
	private void offline(Etd etdclone) throws Exception
	{
		// Below maxErrorsNumber failed cycles nothing is stored and the etd keeps its state
		if ( isError() )
		{
			// Elimina todas las alarmas la primera vez
			if ( etdclone.getAlarm("alarm_offline") <= 0 )
				etdclone.getDeviceAlarms().clear();
			etdclone.setAlarm("alarm_offline", true);
			Shared.model.updateDevice(device, etdclone);
		}
	}

	
	// Indica que el etd esta online
	private void online(Etd etdclone) throws Exception 
	{
		errorsNumber = 0;
		// Si el etd estaba offline
		if ( etdclone.alarms.alarm_offline > 0 || firstTime )
		{
			firstTime = false;
			Shared.println(name, art.servers.Shared.getMessage("Etd online"));
		}
		etdclone.setAlarm("alarm_offline", false);
		etdclone.setAlarm("alarm_invalid", false);
		Shared.model.updateDevice(device, etdclone);
	}
}
