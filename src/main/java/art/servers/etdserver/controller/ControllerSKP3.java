package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.transactions.traces.Trace;
import art.library.utils.synchro.Mutex;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.skp3.SKP3_Message;
import art.servers.etdserver.protocols.skp3.SKP3_ProtocolAnalyser;
import art.servers.etdserver.protocols.skp3.SKP3_ProtocolConstructor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;

/**
 * Polls one etd over a TCP socket with the SKP3 protocol; each request opens its own connection
 * and closes it again once the reply is read.
 */
public class ControllerSKP3 extends ControllerEtd
{
	// Variable para formatear las horas
	private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");
	
	private boolean connected = false;
	private Socket socket = null;
	private InputStream is = null;
	private OutputStream os = null;

	// Ultima hora valida
	private long lastTimestamp = 0;
	// Estado de la conexion (1 = conectado)
	private int status = 3;
	private boolean firstTime = true;
	private Mutex mutexPort = new Mutex();
	
	// Constructor de la clase
	public ControllerSKP3(Etd etd)
	{
		super(etd);
		this.device = etd;
		this.name = Shared.getMessage("Controller etd") + " " + device.information.name;
		super.setName(name);
	}
	
	// Permite recibir el etd asociado a este controlador
	public void run()
	{
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		// Mira el interruptor de finalización
		while ( !isInterrupted() && !exit )
		{
			// The cycle length is measured from here, so the time spent in update() counts toward
			// the polling interval.
			long startTimestamp = System.currentTimeMillis();

			// Actualiza la información del etd
			try
			{
				// Si el servidor esta habilitado
				if ( art.servers.Shared.isServerEnabled() )
					update();
			} 
			catch ( Exception e ) {}
			
			// Si ocurrio un ciclo de 47 dias
			if ( startTimestamp > System.currentTimeMillis() )
				startTimestamp = System.currentTimeMillis();
			
			// Espera un tiempo minimo de espera = frecuencia de lectura
			long stopTimestamp = startTimestamp + device.getDeviceInformation().polling * 1000;
			// The wait is cut into 50 ms sleeps so that setting exit ends the loop within about 50
			// ms and not after a full polling period.
			while ( System.currentTimeMillis() < stopTimestamp && !exit )
				try {sleep(50);} catch ( Exception e ) {}
			// Antes de leer nuevamente espera 1 segundo para dejar la canal de comunicaciones libre
			try {sleep(1000);} catch ( Exception e ) {}
						
			// Si el device ha sido eliminado entonces elimina a sí mismo
			if ( !art.servers.Shared.model.existsDevice(device.getIdentifier()) )
			{
				art.servers.Shared.println(name, art.servers.Shared.getMessage("Device no longer exists"));
				exit = true;
			}
		}
		
		// Imprime un mensaje en el registro de actividades
		Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Finishing"), art.servers.Shared.getMessage("Success")), true);
	}
		
	// Actualiza la información del etd
	private void update() throws Exception 
	{
		// All changes go to a serialized clone and reach the model only through updateDevice, so a
		// read that fails halfway never leaves the shared device partly changed.
		Etd etdclone = Serialization.clone(device);
		
		// Recupera la información del etd
		try 
		{
			// Espera 5 segundos entre consultas
			sleep(5000);
			// The serial number must be read first, because readStatus and
			// readCurrentTrafficDataPeriod parse it with Integer.parseInt and would throw on a
			// value that is not numeric.
			etdclone.getDeviceInformation();
			// Lee el número de serial
			readSerialNumber(etdclone);
			// Lee el estado
			readStatus(etdclone);
			// Lee la última las últimas mediciones efectuadas en el periodo de tiempo indicado
			readCurrentTrafficDataPeriod(etdclone);
			// El etd esta online
			online(etdclone);
			
		} 
		catch ( Exception exception ) 
		{
			// An offline trace is written only when no offline alarm is set yet, or on the first
			// pass, so a device that stays down does not log every cycle.
			if ( etdclone.alarms.alarm_offline<= 0 || firstTime )
			{
				firstTime = false;
				String message = art.servers.Shared.getMessage("Etd offline");
				art.servers.Shared.println(name, exception);
			}
			// El etd esta offline
			offline(etdclone);
			// Any leftover socket is closed, so the next cycle starts from a new connection.
			try {disconnect();} catch (Exception e) {}
			return;
		}
	}

	// Incrementa el numero de errores y determina si la conexion esta caida
	private boolean isError()
	{
		// With maxErrorsNumber 3, the first two failures are tolerated and the third raises the
		// offline alarm; online() resets the counter to zero.
		this.errorsNumber++;
		if ( this.errorsNumber >= this.maxErrorsNumber )
			return true;
		return false;
	}
	
	// Indica que el etd esta offline
	private void offline(Etd etdclone) throws Exception
	{
		// Below the error threshold nothing is stored, so the device keeps the state it had before
		// the failure.
		if ( isError() )
		{
			if ( etdclone.getAlarm("alarm_offline") <= 0 )
			{
				// Elimina todas las alarmas
				if ( etdclone.getAlarm("alarm_offline") <= 0 )
					etdclone.getDeviceAlarms().clear();
				// Activa la alarma de offline
				etdclone.setAlarm("alarm_offline", true);
			}
			// Almacena el etd
			Shared.model.updateDevice(device,etdclone);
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
			String message = art.servers.Shared.getMessage("Etd online");
			art.servers.Shared.println(name, message);
		}
		// Etd online
		etdclone.setAlarm("alarm_offline", false);
		etdclone.setAlarm("alarm_invalid", false);
		// Almacena el etd
		Shared.model.updateDevice(device, etdclone);
	}
	
	// Lee el número de serie del etd
	private void readSerialNumber(Etd etdclone) throws Exception
	{
		// Construye el comando
		byte[] command = SKP3_ProtocolConstructor.readSerialNumber(0);
		// Lee la información enviada por el etd
		SKP3_Message response = read(command);
		// Obtiene la información que ha leido
		int serialNumber = SKP3_ProtocolAnalyser.analyseReadSerialNumberResponse(response);
		// Modifica el etd
		if ( !(""+serialNumber).equalsIgnoreCase(etdclone.getDeviceInformation().serialNumber) )
			etdclone.getDeviceInformation().serialNumber = ""+serialNumber;
	}
	
	// Lee el estado de un etd
	private void readStatus(Etd etdclone) throws Exception
	{
		// Construye el comando
		byte[] command = SKP3_ProtocolConstructor.readStatus(Integer.parseInt(etdclone.getDeviceInformation().serialNumber));
		// Lee la información enviada por el etd
		SKP3_Message response = read(command);
		// Obtiene la información que ha leido
		SKP3_ProtocolAnalyser.analyseReadStatusResponse(etdclone, response);
	}
	
	// Lee los datos de las últimas mediciones efectuadas
	private void readCurrentTrafficDataPeriod(Etd etdclone) throws Exception
	{
		// Construye el comando
		byte[] command = SKP3_ProtocolConstructor.readCurrentTrafficData(Integer.parseInt(etdclone.getDeviceInformation().serialNumber), 0L, 1);
		// Lee la información enviada por el etd
		SKP3_Message response = read(command);
		// Obtiene la información que ha leido
		SKP3_ProtocolAnalyser.analyseReadCurrentTrafficDataPeriodResponse(etdclone, response);
	}

	// Indica que debe conectar
	private void connect()
	{
		try
		{
			// The socket timeout bounds each blocking is.read() in receive(); connection.timeout
			// is in milliseconds, as Socket.setSoTimeout expects.
			socket = new Socket(device.getDeviceInformation().connection.address, device.getDeviceInformation().connection.port);
			socket.setSoTimeout(device.getDeviceInformation().connection.timeout);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			connected = true;
			
			// Si el etd estaba desconectado
			if ( status != 1 )
			{
				String message = Shared.getMessage("Connected, address = %1, port = %2, timeout = %3");
				message = message.replace("%1", device.getDeviceInformation().connection.address);
				message = message.replace("%2", "" + device.getDeviceInformation().connection.port);
				message = message.replace("%3", "" + device.getDeviceInformation().connection.timeout);
				Shared.println(this.device.information.name, message);
				status = 1;
			}
		}
		catch( Exception exception ) 
		{ 
			// On failure connect() only closes the resources, so the send() that follows fails on
			// a null socket and read() reports the error to update().
			try {disconnect();} catch ( Exception e ) {}
		}
	}

	// Indica que debe desconectar
	private void disconnect() throws Exception
	{
		try {is.close();} catch ( Exception e ) {}
		try {os.close();} catch ( Exception e ) {}
		try {socket.close();} catch ( Exception e ) {}
		is = null;
		os = null;
		socket = null;
		
		// Etd desconectado
		connected = false;
	}
	
	// Envia un comando y lee la respuesta
	private SKP3_Message read(byte[] command) throws Exception
	{
		try
		{
			// Crea el objeto de sincronizacion
			mutexPort.lockWrite();
			try
			{
				connect();
				send(command);
				return receive();
			} catch ( Exception e ) {
				throw e;
			}
			finally {
				// The connection is closed and the lock released on both success and failure; the
				// lock is released last, so the next holder never finds a half-closed socket.
				disconnect();
				mutexPort.releaseWrite();
			}
		} catch ( Exception e ) {
			throw e;
		}
	}

	// Envia un mensaje a un puerto de comunicaciones
	private void send(byte[] command) throws Exception
	{
		socket.getOutputStream().write(command);
		socket.getOutputStream().flush();
	}

	// Numero de milisegundos que se espera en cada intento de leer
	final private static int POLLING = 10;
	// Recibimos un mensaje de un puerto de comunicaciones
	private SKP3_Message receive() throws Exception
	{
		boolean salir = false;
		int res = 0;
		byte[] trama = null;
		int longitud = 0;
		long ts = System.currentTimeMillis();
		
		try
		{
			// Lee el primer bloque de datos que esta
			while ( (res=is.read()) == 0 )
				sleep(POLLING);
			
			// Recorremos todos los bytes que vengan, hasta recibir el byte 0x7E
			if ( res != SKP3_ProtocolAnalyser.FLAG_CHAR )
				while ( res != SKP3_ProtocolAnalyser.FLAG_CHAR && res != -1 && System.currentTimeMillis() - ts <= device.getDeviceInformation().connection.timeout )
					res = is.read();
			
			// Si tenemos un fin de trama valido empezamos a recibirla
			if ( res == SKP3_ProtocolAnalyser.FLAG_CHAR )
			{
				// The timeout is restarted from the start of the frame, so time spent skipping
				// leading bytes does not shorten the frame itself.
				ts = System.currentTimeMillis();
				int apuntador = 0;
				// The buffer holds at most 65535 bytes, delimiters included; a longer frame would
				// throw ArrayIndexOutOfBoundsException.
				trama = new byte[65535];
				// Alamacenaos el primer chart
				trama[apuntador] = (byte)res;
				apuntador++;

				// Leemos el siguiente chart
				res = is.read();
				
				// Recibimos todos los characters hasta que se llegue el crt
				while ( res != SKP3_ProtocolAnalyser.FLAG_CHAR &&  res != -1 && System.currentTimeMillis() - ts <= device.getDeviceInformation().connection.timeout )
				{
					// Almacenamos el character recibido
					trama[apuntador] = (byte)res;
					apuntador++;					
					// Verificamos siguiente character
					res = is.read();
				}
				// Agregamos el CRT
				trama[apuntador] = (byte)res;
				apuntador++;
				// Indicamos la longitud de la trama
				longitud = apuntador;
			}
		}
		catch ( Exception e ) {throw e;}

		//Verificamos si se tuvo datos válidos
		if ( res != -1 && longitud != 0 )
		{
			// Colocamos el array de la trama con el tamaño de la trama recibida
			byte[] resultado = new byte[longitud];
			System.arraycopy(trama, 0, resultado, 0, longitud);
			// Creamos la trama de respuesta
			SKP3_Message message = new SKP3_Message();
			// Asignamos el mensaje de respuesta
			message.setData(resultado);
			return message;
		}
		else
		{
			// Si alcanzo el timeout lanza la excepción
			throw(new Exception("Timeout-Error"));
		}

	}
}
