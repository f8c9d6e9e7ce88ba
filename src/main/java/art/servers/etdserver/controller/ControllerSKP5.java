package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.transactions.traces.Trace;
import art.library.utils.common.NumberUtils;
import art.library.utils.common.TimeUtils;
import art.servers.etdserver.Shared;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;

import trax.skp5.CarClassMeasurement;
import trax.skp5.CheckSkpDataRequest;
import trax.skp5.CheckSkpDataResponse;
import trax.skp5.CheckSkpStatusRequest;
import trax.skp5.CheckSkpStatusResponse;
import trax.skp5.MaxSpeed;
import trax.skp5.OnOffType;
import trax.skp5.SkpAlarmRequest;
import trax.skp5.SkpData;
import trax.skp5.SkpPortType;
import trax.skp5.SkpPortTypeService;
import trax.skp5.SkpStatus;
import trax.skp5.SpeedClassMeasurement;
import trax.skp5.UpstreamVehicleAlarm;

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
		this.device = etd;
		this.name = Shared.getMessage("Controller etd") + " " + device.information.name;
	}
	
	// Obtiene el elemento asociado al controlador
	public Etd getEtd()
	{
		return device;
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
			EtdInformation etdInformation = device.getDeviceInformation();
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
		Etd etdclone = Serialization.clone(device);
		
		// Recupera la información del etd
		try 
		{
			EtdInformation etdInformation = etdclone.getDeviceInformation();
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
			// Actualiza las alarmas del etd
			alarms(etdclone, skpStatus);
			
			SkpAlarmRequest alarmRequest = new SkpAlarmRequest();
			alarmRequest.setDateTime(getCalendar());
			alarmRequest.setUserName(etdInformation.connection.user);
			alarmRequest.setPassword(etdInformation.connection.password);
			alarmRequest.setOperationCode("AlarmRequest");
			alarmRequest.setDateTime(getCalendar());
			alarmRequest.setDeviceId(art.servers.Shared.getApplicationName());
			skpPort.skpAlarmEvent(alarmRequest);
			
			// Pide uno a uno los periodos completos que siguen al último que tiene el etd; sin
			// ninguno, el último periodo completo
			long length = etdInformation.period * 1000L;
			long lastPeriod = TimeUtils.thisperiod(etdInformation.period);
			long timestamp = etdclone.getDeviceStatus().measurementTimestamp > 0 ? etdclone.getDeviceStatus().measurementTimestamp + length : lastPeriod - length;
			while ( timestamp + length <= lastPeriod )
			{
				CheckSkpDataRequest dataRequest = new CheckSkpDataRequest();
				dataRequest.setDateFrom(getCalendar(timestamp));
				dataRequest.setDateTo(getCalendar(timestamp + length));
				dataRequest.setUserName(etdInformation.connection.user);
				dataRequest.setPassword(etdInformation.connection.password);
				dataRequest.setOperationCode("DataRequest");
				dataRequest.setDateTime(getCalendar());
				dataRequest.setDeviceId(art.servers.Shared.getApplicationName());
				CheckSkpDataResponse response2 = skpPort.checkSkpData(dataRequest);
				data(etdclone, response2.getSkpData());
				timestamp = timestamp + length;
				// Los periodos anteriores al último solo se guardan en el histórico
				if ( timestamp + length <= lastPeriod )
					art.servers.Shared.model.updateDeviceStatus(etdclone, etdclone.getDeviceStatus().measurementTimestamp);
			}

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
		// Un carril de estado por cada carril de la información, en su orden
		EtdStatus etdStatus = etd.getDeviceStatus();
		List<EtdStatusLane> llane = new ArrayList<EtdStatusLane>();
		for ( EtdInformationLane laneInformation : etd.getDeviceInformation().lLane )
		{
			EtdStatusLane laneStatus = etdStatus.getLane(laneInformation.number);
			if ( laneStatus == null )
			{
				laneStatus = new EtdStatusLane();
				laneStatus.number = laneInformation.number;
			}
			laneStatus.wrongWayVehicleDetection = false;
			llane.add(laneStatus);
		}
		etdStatus.llane = llane;
		if ( status == null )
			return;
		// Carriles en los que el skp ha visto vehículos en sentido contrario
		for ( UpstreamVehicleAlarm alarm : status.getUpstreamVehicleAlarm() )
		{
			EtdStatusLane laneStatus = etdStatus.getLane(alarm.getLane());
			if ( laneStatus != null )
				laneStatus.wrongWayVehicleDetection = (alarm.getState() == OnOffType.ON);
		}
	}
	
	// Actualiza las alarmas del etd
	private void alarms(Etd etd, SkpStatus status)
	{
		if ( status == null )
			return;
		etd.setAlarm("alarm_open_door", status.getSkpDoorOpenAlarm() != null && status.getSkpDoorOpenAlarm().getState() == OnOffType.ON);
		etd.setAlarm("alarm_power_stopped", status.getSkpPowerSupplyAlarm() != null && status.getSkpPowerSupplyAlarm().getState() == OnOffType.ON);
	}
	
	// Actualiza los datos de estadística del etd
	private void data(Etd etd, SkpData data)
	{
		// Sin datos el etd mantiene su último periodo
		if ( data == null )
			return;
		EtdInformation information = etd.getDeviceInformation();
		EtdStatus status = etd.getDeviceStatus();
		status.measurementTimestamp = data.getDateFrom().toGregorianCalendar().getTimeInMillis();
		status.period = information.period;
		status.status = 1;
		// Carriles, secciones y total empiezan de cero en cada periodo
		for ( EtdStatusLane laneStatus : status.llane )
			clear(laneStatus, information);
		status.lsection = new ArrayList<EtdStatusLane>();
		for ( EtdInformationSection sectionInformation : information.lSection )
		{
			EtdStatusLane sectionStatus = clear(new EtdStatusLane(), information);
			sectionStatus.number = sectionInformation.number;
			status.lsection.add(sectionStatus);
		}
		status.total = clear(new EtdStatusLane(), information);
		
		// Vehículos por clase de longitud, con la velocidad media de cada clase
		for ( CarClassMeasurement measurement : data.getCarClassMeasurements().getValue() )
		{
			EtdStatusLane laneStatus = status.getLane(measurement.getLane());
			if ( laneStatus == null )
				continue;
			laneStatus.counting += measurement.getCount();
			laneStatus.speed += measurement.getAverageSpeed() * measurement.getCount();
			if ( measurement.getCarClass() < laneStatus.lengths.length )
				laneStatus.lengths[measurement.getCarClass()] += measurement.getCount();
			else
				laneStatus.unclassified += measurement.getCount();
		}
		for ( EtdStatusLane laneStatus : status.llane )
		{
			if ( laneStatus.counting > 0 )
				laneStatus.speed = NumberUtils.ajustarDecimales(laneStatus.speed / laneStatus.counting, 1);
		}
		// Vehículos por clase de velocidad
		for ( SpeedClassMeasurement measurement : data.getSpeedClassMeasurements().getValue() )
		{
			EtdStatusLane laneStatus = status.getLane(measurement.getLane());
			if ( laneStatus != null && measurement.getSpeedClass() < laneStatus.speeds.length )
				laneStatus.speeds[measurement.getSpeedClass()] += measurement.getCount();
		}
		// Velocidad máxima de cada carril, de sus secciones y del total
		for ( MaxSpeed maxSpeed : data.getMaxSpeed() )
		{
			EtdStatusLane laneStatus = status.getLane(maxSpeed.getLane());
			if ( laneStatus == null )
				continue;
			laneStatus.maxSpeed = maxSpeed.getSpeed();
			status.total.maxSpeed = Math.max(status.total.maxSpeed, maxSpeed.getSpeed());
			for ( EtdInformationSection sectionInformation : information.lSection )
			{
				if ( sectionInformation.llane.contains(maxSpeed.getLane()) )
					status.getSection(sectionInformation.number).maxSpeed = Math.max(status.getSection(sectionInformation.number).maxSpeed, maxSpeed.getSpeed());
			}
		}
		
		// Secciones y total a partir de los carriles
		Shared.setSectionsData(etd);
		Shared.setTotalData(etd);
	}
	
	// Pone a cero un carril, sección o total, con tantas clases como la información
	private EtdStatusLane clear(EtdStatusLane laneStatus, EtdInformation information)
	{
		laneStatus.status = 1;
		laneStatus.totalMeasurements = 1;
		laneStatus.correctMeasurements = 1;
		laneStatus.counting = 0;
		laneStatus.unclassified = 0;
		laneStatus.speed = 0;
		laneStatus.maxSpeed = 0;
		laneStatus.lengths = new int[information.lLengthClassification.size()];
		laneStatus.speeds = new int[information.lSpeedClassification.size()];
		laneStatus.speedxlength = new int[information.lSpeedClassification.size()][information.lLengthClassification.size()];
		return laneStatus;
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
		// The local clock fields go with the local zone offset (minutes), so the instant is kept
		xmlGregorianCalendar.setTimezone((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000);
		return xmlGregorianCalendar;
	}
}
