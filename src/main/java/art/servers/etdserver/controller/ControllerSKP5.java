package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.transactions.traces.Trace;
import art.servers.etdserver.Shared;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;

import trax.skp5.CheckSkpDataRequest;
import trax.skp5.CheckSkpDataResponse;
import trax.skp5.CheckSkpStatusRequest;
import trax.skp5.CheckSkpStatusResponse;
import trax.skp5.SkpAlarmRequest;
import trax.skp5.SkpData;
import trax.skp5.SkpPortType;
import trax.skp5.SkpPortTypeService;
import trax.skp5.SkpStatus;

/**
 * Polls one etd through the SKP5 SOAP web service with JAX-WS; the connection is only the port
 * object pointed at the device endpoint.
 */
public class ControllerSKP5 extends ControllerEtd
{
	// Objeto para construir números en formato xml
	private DatatypeFactory datatypeFactory = null;
	// Servicio al cual se conecta el skp
	private SkpPortTypeService skpService = null;
	// Puerto de acceso a información del skp
	private SkpPortType skpPort = null;
	
	private boolean connected = false;
	
	// Variable para formatear las horas
	private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");
	
	private Socket socket = null;
	private InputStream is = null;
	private OutputStream os = null;

	// Ultima hora valida
	private long lastTimestamp = 0;
	private int status = 3;
	
	// Constructor de la clase
	public ControllerSKP5(Etd etd)
	{
		super(etd);
		this.device = (Etd)etd;
		this.name = Shared.getMessage("Controller etd") + " " + ((Etd)device).information.name;
	}
	
	// Obtiene el elemento asociado al controlador
	public Etd getEtd()
	{
		return (Etd)device;
	}

	// Permite recibir el etd asociado a este controlador
	public void run()
	{
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		// Mira el interruptor de finalización
		while ( !isInterrupted() && !exit )
		{
			long startTimestamp = System.currentTimeMillis();

			// Actualiza la información del etd
			try
			{
				// Si el servidor esta habilitado
				if ( art.servers.Shared.isServerEnabled() )
				{
					// connect() is retried only after update() has marked the connection as lost.
					if ( !this.connected )
						connect();
					// Actualiza el etd
					update();
				}
			} 
			catch ( Exception e ) {}
			
			// Si ocurrio un ciclo de 47 dias
			if ( startTimestamp > System.currentTimeMillis() )
				startTimestamp = System.currentTimeMillis();
			
			// Espera un tiempo minimo de espera = frecuencia de lectura
			long stopTimestamp = startTimestamp + device.getDeviceInformation().polling * 1000;
			// The wait is cut into 50 ms sleeps so that setting exit ends the loop within about 50
			// ms.
			while ( System.currentTimeMillis() < stopTimestamp && !exit )
				try {sleep(50);} catch ( Exception e ) {}
			
			// Si el device ha sido eliminado entonces elimina a sí mismo
			if ( !art.servers.Shared.model.existsDevice(device.getIdentifier()) )
			{
				art.servers.Shared.println(name, art.servers.Shared.getMessage("Device no longer exists"));
				exit = true;
			}
		}
		
		// Imprime un mensaje en el registro de actividades
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Finishing"), art.servers.Shared.getMessage("Success")), true);
	}
		
	// Permite conectarse a un etd
	private void connect()
	{
		try
		{
			// Obtiene la información del etd
			EtdInformation etdInformation = (EtdInformation)device.getDeviceInformation();
			// Crea una instancia para la construcción de números en formato xml
			DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
			// El servicio al cual se conecta el skp
			SkpPortTypeService skpService = new SkpPortTypeService();
			// Retrieve the port
			SkpPortType etdPort = skpService.getSkpPortType();
			// Modifica la dirección del servicio al cual se conecta
			String endpointURL = "http://" + etdInformation.connection.address + ":" + etdInformation.connection.port;
			BindingProvider bindingProvider = (BindingProvider)etdPort;
			bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointURL);
			
			// Actualiza los atributos del objeto
			this.skpService = skpService;
			this.skpPort = etdPort;
			this.datatypeFactory = datatypeFactory;
			
			// El skp esta conectado
			this.connected = true;
		}
		catch ( Exception exception ) 
		{
			String message = art.servers.Shared.getMessage("Skp offline");
			art.servers.Shared.println(name, exception);
			this.connected = false;
		}
	}
	
	// Actualiza la información del etd
	private void update() throws Exception 
	{
		// All changes are made on the clone and stored through updateDevice in a single step.
		Etd etdclone = (Etd)Serialization.clone(device);
		
		// Recupera la información del etd
		try 
		{
			EtdInformation etdInformation = (EtdInformation)etdclone.getDeviceInformation();
			CheckSkpStatusRequest request = new CheckSkpStatusRequest();
			request.setDateTime(getCalendar());
			request.setUserName(etdInformation.connection.user);
			request.setPassword(etdInformation.connection.password);
			request.setOperationCode("StatusRequest");
			request.setDateTime(getCalendar());
			request.setDeviceId(art.servers.Shared.getApplicationName());
			CheckSkpStatusResponse response = skpPort.checkSkpStatus(request);
			SkpStatus skpStatus = response.getSkpStatus();
			// Actualiza el estado del etd
			status(etdclone, skpStatus);			
			
			SkpAlarmRequest alarmRequest = new SkpAlarmRequest();
			alarmRequest.setDateTime(getCalendar());
			alarmRequest.setUserName(etdInformation.connection.user);
			alarmRequest.setPassword(etdInformation.connection.password);
			alarmRequest.setOperationCode("AlarmRequest");
			alarmRequest.setDateTime(getCalendar());
			alarmRequest.setDeviceId(art.servers.Shared.getApplicationName());
			skpPort.skpAlarmEvent(alarmRequest);
			
			CheckSkpDataRequest dataRequest = new CheckSkpDataRequest();
			// Both dates come from timestamp 0, the epoch, which getCalendar turns into local
			// calendar fields.
			dataRequest.setDateFrom(getCalendar(0));
			dataRequest.setDateTo(getCalendar(0));
			dataRequest.setUserName(etdInformation.connection.user);
			dataRequest.setPassword(etdInformation.connection.password);
			dataRequest.setOperationCode("DataRequest");
			dataRequest.setDateTime(getCalendar());
			dataRequest.setDeviceId(art.servers.Shared.getApplicationName());
			CheckSkpDataResponse response2 = skpPort.checkSkpData(dataRequest);
			data(device, response2.getSkpData());

			// El etd esta online
			etdclone.setAlarm("alarm_offline", false);
			etdclone.setAlarm("alarm_invalid", false);
			// Almacena el etd
			art.servers.Shared.model.updateDevice(device,etdclone);
		} 
		catch ( Exception exception ) 
		{
			exception.printStackTrace();
			String message = art.servers.Shared.getMessage("Etd offline");
			art.servers.Shared.println(name, exception);
			// Estado de desconexión
			this.connected = false;
			// Si no estaba offline elimina todas las alarmas anteriores
			if ( etdclone.getAlarm("alarm_offline") <= 0 )
			{
				// Elimina todas las alarmas
				etdclone.getDeviceAlarms().clear();
			}
			// Activa la alarma de offline
			etdclone.setAlarm("alarm_offline", true);
			
			// Almacena el etd
			art.servers.Shared.model.updateDevice(device,etdclone);
		}
	}

	// Actualiza el estado del etd
	private void status(Etd etd, SkpStatus status)
	{
		
	}
	
	// Actualiza las alarmas del etd
	private void alarms(Etd etd, SkpData data)
	{
	}
	
	// Actualiza los datos de estadística del etd
	private void data(Etd etd, SkpData data)
	{
		
	}
	
	// Convierte el tiempo actual a calendario
	private XMLGregorianCalendar getCalendar()
	{
		return getCalendar(System.currentTimeMillis());
	}
	// Convierte a calendario
	private XMLGregorianCalendar getCalendar(long timestamp)
	{
		// datatypeFactory is set only by connect(), so this must not be called before a successful
		// connect.
		XMLGregorianCalendar xmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		xmlGregorianCalendar.setYear(calendar.get(Calendar.YEAR));
		// Calendar months count from 0 and XML months from 1, so January (0) becomes 1.
		xmlGregorianCalendar.setMonth(calendar.get(Calendar.MONTH) + 1);
		xmlGregorianCalendar.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		xmlGregorianCalendar.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		xmlGregorianCalendar.setMinute(calendar.get(Calendar.MINUTE));
		xmlGregorianCalendar.setSecond(calendar.get(Calendar.SECOND));
		xmlGregorianCalendar.setMillisecond(0);
		// The local clock fields are written with a zone offset of 0, so they are sent as UTC
		// without being converted.
		xmlGregorianCalendar.setTimezone(0);
		return xmlGregorianCalendar;
	}
}
