package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.transactions.traces.Trace;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.diamond.configuration.DIAMOND_SpeedBinnedData;

/**
 * A virtual etd takes its data from another, external device in the model and keeps its own
 * information and configuration.
 */
public class ControllerVirtualEtd extends ControllerEtd
{
	private int status = 3;
	private boolean firstTime = true;
	
	// Constructor de la clase
	public ControllerVirtualEtd(Etd etd)
	{
		super(etd);
		this.device = etd;
		this.name = Shared.getMessage("Controller etd") + " " + device.information.name;
	}
	
	// Permite recibir el etd asociado a este controlador
	public void run()
	{
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		this.status = 1;
		// Mira el interruptor de finalización
		while ( !isInterrupted() && !exit )
		{
			long startTimestamp = System.currentTimeMillis();

			// Actualiza la información del etd
			try
			{
				// Si el servidor esta habilitado
				if ( Shared.isServerEnabled() )
					update();
			} 
			catch ( Exception e ) { e.printStackTrace(); }
			
			// Si ocurrio un ciclo de 47 dias
			if ( startTimestamp > System.currentTimeMillis() )
				startTimestamp = System.currentTimeMillis();
			
			// Espera un tiempo minimo de espera = frecuencia de lectura
			long stopTimestamp = startTimestamp + device.getDeviceInformation().polling * 1000;
			// An interrupt is kept and ends the wait, so the loop ends
			while ( System.currentTimeMillis() < stopTimestamp && !exit )
				try {sleep(50);} catch ( InterruptedException e ) {Thread.currentThread().interrupt(); break;}
			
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
		
	// Actualiza la información del etd
	private void update() throws Exception 
	{
		Etd etdclone = Serialization.clone(device);
		
		// Recupera la información del etd
		try 
		{
			// Obtiene el etd origen de datos para el etd virtual
			String externalIdentifier =  device.getDeviceInformation().associatedDevice;
			// The external device is cloned, so the model copy of that device is never changed
			// here.
			Etd etdExternal = (Etd)Shared.model.getDeviceExternal(externalIdentifier);
			// Crea el nuevo etd a partir del etd que previamente había
			etdclone = Serialization.clone(etdExternal);
			// Modifica la información utilizada por el servidor
			etdclone.information = device.information;
			etdclone.getDeviceInformation().lSpeedClassification = etdExternal.getDeviceInformation().lSpeedClassification;
			etdclone.configuration = device.configuration;
			
			// El etd esta online
			online(etdclone);
			
		} 
		catch ( Exception exception ) 
		{
			// In this catch, etdclone may already be the external clone, so the alarm checked can
			// belong to the external device.
			if ( etdclone.alarms.alarm_offline <= 0 || firstTime )
			{
				firstTime = false;
				String message = art.servers.Shared.getMessage("Etd offline");
				art.servers.Shared.println(name, exception);
			}
			// El etd esta offline
			offline(etdclone);
			return;
		}
	}

	// Incrementa el numero de errores y determina si la conexion esta caida
	private boolean isError()
	{
		// Failures are counted across cycles; online() resets the count to zero.
		this.errorsNumber++;
		if ( this.errorsNumber >= this.maxErrorsNumber )
			return true;
		return false;
	}
	
	// Indica que el etd esta offline
	private void offline(Etd etdclone) throws Exception
	{
		if ( isError() )
		{
			if ( etdclone.getAlarm("alarm_offline") <= 0 )
			{
				// Elimina todas las alarmas
				etdclone.getDeviceAlarms().clear();
			}
			// Activa la alarma de offline
			etdclone.setAlarm("alarm_offline", true);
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
		
		Shared.model.updateDevice(device, etdclone);
	}
	
	// Crea la tabla de clasificación de velocidad
	private DIAMOND_SpeedBinnedData createSpeedBinTable() throws Exception
	{
		if ( device.getIdentifier().equalsIgnoreCase("etd-wisznice-1") || device.getIdentifier().equalsIgnoreCase("etd-s\u0142awatycze-1") )
		{
			DIAMOND_SpeedBinnedData speedBinnedData = new DIAMOND_SpeedBinnedData();
			// These two devices use 16 bins built with createBinsOld; all others use 17 bins built
			// with createBins.
			speedBinnedData.numberOfBins = 16;
			speedBinnedData.fileName = "DEFAULTX.SPD";
			speedBinnedData.createBinsOld();
			return speedBinnedData;
		}
		else
		{
			
			DIAMOND_SpeedBinnedData speedBinnedData = new DIAMOND_SpeedBinnedData();
			speedBinnedData.numberOfBins = 17;
			speedBinnedData.fileName = "POLONIA.SPD";
			speedBinnedData.createBins();
			return speedBinnedData;
		}
	}
	
}
