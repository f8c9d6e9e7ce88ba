package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.dps.types.DPSVehicle;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdClassification;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.transactions.traces.Trace;
import art.library.utils.common.TimeUtils;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.configuration.ConfigurationEtd;

import java.util.List;

/**
 * An etd built from the single vehicles of a DPS: at the end of each period it takes the vehicles
 * of its lanes from the ControllerDPS named by the etd's "DPS identifier" and publishes counts,
 * speeds and occupancy. DPS vehicles carry no length, so they are all unclassified.
 */
public class ControllerEtdDPS extends ControllerEtd
{
	// ************************************************************************************************
	// *** ATTRIBUTES **********************************************************************************
	// ************************************************************************************************
	
	/**
	 * Wait after the end of a period before integrating it, so that the DPS controller has
	 * received the last vehicles of that period.
	 */
	private static final long DELAY = 15000;
	
	private boolean firstTime = true;
	private long lastTimeWithVehicles = System.currentTimeMillis();

	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************
	
	public ControllerEtdDPS(Etd etd)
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
		
		// End of the last integrated period; 0 until the first pass
		long lastPeriodEnd = 0;
		while ( !isInterrupted() && !exit )
		{
			try
			{
				int period = device.getDeviceInformation().period;
				if ( period > 0 && art.servers.Shared.isServerEnabled() )
				{
					// Last period that ended at least DELAY ago
					long tsPeriodEnd = TimeUtils.thisperiod(period);
					while ( System.currentTimeMillis() - tsPeriodEnd < DELAY )
						tsPeriodEnd -= (long)period*1000;
					
					// The period running at startup is skipped, because the DPS controller has no
					// vehicles from before the server started
					if ( lastPeriodEnd == 0 )
						lastPeriodEnd = TimeUtils.thisperiod(period) + (long)period*1000;
					else if ( tsPeriodEnd > lastPeriodEnd )
					{
						integratePeriod(tsPeriodEnd - (long)period*1000, tsPeriodEnd);
						lastPeriodEnd = tsPeriodEnd;
					}
				}
			}
			catch ( Exception e )
			{
				Shared.printstack(name, e);
			}
			
			// Checks once a second, in 50 ms steps so that setting exit stops the controller at once
			for ( int i = 0; i < 20 && !exit; i++ )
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
	
	
	/**
	 * Integrates the vehicles of [tsPeriod, tsPeriodEnd) into a clone and publishes it. Without
	 * vehicles for "Seconds for offline" the etd goes offline instead, and without vehicles for
	 * "Minutes activate alarm no data" the no-data alarm is raised.
	 */
	private void integratePeriod(long tsPeriod, long tsPeriodEnd) throws Exception
	{
		Etd etdclone = (Etd)Serialization.clone(device);
		Configuration configuration = (Configuration)Shared.configuration;
		
		try
		{
			// Etd -> DPS identifier -> DPS controller
			ConfigurationEtd configurationEtd = configuration.detail.getConfigurationEtd(device.getIdentifier());
			if ( configurationEtd == null )
				throw new Exception("No Etd entry in the detail configuration for " + device.getIdentifier());
			ControllerDPS controllerDPS = Shared.getControllerDPS(configurationEtd.dpsIdentifier);
			if ( controllerDPS == null )
				throw new Exception("No DPS controller for " + configurationEtd.dpsIdentifier);
			
			initialiseStatus(etdclone, tsPeriod);
			
			int vehicles = 0;
			int period = etdclone.getDeviceStatus().period;
			for ( EtdStatusLane laneStatus : etdclone.getDeviceStatus().llane )
			{
				// Both ends are inclusive, so the period ends one millisecond before the next
				List<DPSVehicle> lvehicle = controllerDPS.getVehicles(tsPeriod, tsPeriodEnd - 1, laneStatus.number);
				vehicles += lvehicle.size();
				
				double speed = 0;
				double occupancy = 0;
				for ( DPSVehicle vehicle : lvehicle )
				{
					laneStatus.counting++;
					laneStatus.unclassified++;
					speed += vehicle.speed;
					// Occupancy of each vehicle is the time in milliseconds it kept the detector
					// occupied
					occupancy += vehicle.occupancy;
					int position = getClassificationPosition(vehicle.speed, etdclone.getDeviceInformation().lSpeedClassification);
					if ( position < laneStatus.speeds.length )
						laneStatus.speeds[position]++;
				}
				
				laneStatus.status = 1;
				if ( laneStatus.counting > 0 )
					laneStatus.speed = Math.round(speed * 10 / laneStatus.counting) / 10.0;
				if ( period > 0 )
				{
					// Percentage of the period, one decimal, at most 100
					laneStatus.occupancy = (float)(Math.round(occupancy * 100 / ((double)period*1000) * 10) / 10.0);
					if ( laneStatus.occupancy > 100 ) laneStatus.occupancy = 100f;
				}
			}
			
			Shared.setSectionsData(etdclone);
			Shared.setTotalData(etdclone);
			
			long now = System.currentTimeMillis();
			if ( vehicles > 0 )
				lastTimeWithVehicles = now;
			
			if ( now - lastTimeWithVehicles >= configuration.detail.secondsForOffline * 1000L )
			{
				// The empty period is not published; the etd keeps its last status
				offline((Etd)Serialization.clone(device));
				return;
			}
			
			etdclone.setAlarm("alarm_no_data", now - lastTimeWithVehicles >= configuration.detail.minutesAlarmNoData * 60000L);
			etdclone.setLastTimestampStatusUpdate(etdclone.getDeviceStatus().measurementTimestamp);
			Shared.println(name, "Period " + Device.getDate(tsPeriod) + ", vehicles: " + vehicles);
			online(etdclone);
		}
		catch ( Exception exception )
		{
			Shared.printstack(name, exception);
			// A failing period counts as a period without vehicles
			if ( System.currentTimeMillis() - lastTimeWithVehicles >= configuration.detail.secondsForOffline * 1000L )
				offline((Etd)Serialization.clone(device));
		}
	}
	
	
	/**
	 * Rebuilds lanes, sections and total from the configuration with zeroed counters and class
	 * arrays, as Shared.setSectionsData and setTotalData expect.
	 */
	private void initialiseStatus(Etd etdclone, long tsPeriod)
	{
		if ( etdclone.getDeviceStatus() == null )
			etdclone.status = new EtdStatus();
		EtdStatus status = etdclone.getDeviceStatus();
		
		status.llane.clear();
		for ( EtdInformationLane lane : etdclone.getDeviceInformation().lLane )
			status.llane.add(createEtdStatusLane(etdclone, lane.number));
		
		status.lsection.clear();
		for ( EtdInformationSection section : etdclone.getDeviceInformation().lSection )
		{
			EtdStatusLane sectionStatus = createEtdStatusLane(etdclone, section.number);
			sectionStatus.status = 1;
			status.lsection.add(sectionStatus);
		}
		
		status.total = createEtdStatusLane(etdclone, 0);
		status.total.status = 1;
		status.status = 1;
		status.period = etdclone.getDeviceInformation().period;
		// The measurement timestamp is the period start
		status.setMeasurementTimestamp(Device.getDate(tsPeriod));
	}
	
	
	private EtdStatusLane createEtdStatusLane(Etd etd, int number)
	{
		EtdStatusLane laneStatus = new EtdStatusLane();
		laneStatus.number = number;
		laneStatus.totalMeasurements = 1;
		laneStatus.correctMeasurements = 1;
		laneStatus.lengths = new int[etd.getDeviceInformation().lLengthClassification.size()];
		laneStatus.speeds = new int[etd.getDeviceInformation().lSpeedClassification.size()];
		laneStatus.speedxlength = new int[etd.getDeviceInformation().lSpeedClassification.size()][etd.getDeviceInformation().lLengthClassification.size()];
		return laneStatus;
	}
	
	
	/**
	 * Index of the first class whose inclusive limits contain the value, otherwise the last one.
	 */
	private int getClassificationPosition(double value, List<EtdClassification> lclassification)
	{
		for ( int i = 0; i < lclassification.size(); i++ )
		{
			if ( lclassification.get(i).lowerLimit <= value && value <= lclassification.get(i).upperLimit )
				return i;
		}
		return Math.max(0, lclassification.size() - 1);
	}
	
	
	// Indica que el etd esta offline
	private void offline(Etd etdclone) throws Exception
	{
		if ( etdclone.getAlarm("alarm_offline") <= 0 )
		{
			Shared.println(name, art.servers.Shared.getMessage("Etd offline"));
			// Elimina todas las alarmas
			etdclone.getDeviceAlarms().clear();
		}
		etdclone.setAlarm("alarm_offline", true);
		etdclone.setAlarm("alarm_no_data", System.currentTimeMillis() - lastTimeWithVehicles >= ((Configuration)Shared.configuration).detail.minutesAlarmNoData * 60000L);
		// Almacena el etd
		Shared.model.updateDevice(device, etdclone);
	}

	
	// Indica que el etd esta online
	private void online(Etd etdclone) throws Exception 
	{
		// Si el etd estaba offline
		if ( etdclone.alarms.alarm_offline > 0 || firstTime )
		{
			firstTime = false;
			Shared.println(name, art.servers.Shared.getMessage("Etd online"));
		}
		etdclone.setAlarm("alarm_offline", false);
		etdclone.setAlarm("alarm_invalid", false);
		// Almacena el etd
		Shared.model.updateDevice(device, etdclone);
	}
}
