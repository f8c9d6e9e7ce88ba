/*
 * Turns SICDV detector reports into ETD status and publishes it to the shared model. run starts a
 * ControllerSICDVConnection thread, which reads the socket and passes each report PDU to addData.
 * Once per polling period, update takes the whole queue through getPdusData. Each PDU except the
 * last is stored as its own snapshot, while the last becomes the live status and is kept in a
 * short real-time list. Every status is rebuilt from its lanes into a count-weighted total and
 * per-section aggregates. An empty queue for long enough raises the offline alarm and drops the
 * socket, and any later data sets the etd back online.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.library.model.transactions.traces.Trace;
import art.library.utils.common.NumberUtils;
import art.library.utils.synchro.Mutex;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.sicdv.SicdvPDU;
import art.servers.etdserver.protocols.sicdv.SicdvProtocolTcpAnalyser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares two queues with other threads, each behind its own mutex: ldata, filled by the connection
 * thread and emptied by update, and letdStatus, the recent live statuses kept for real-time
 * requests.
 */
public class ControllerSICDV extends ControllerEtd
{
	private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");
	
	/**
	 * Makes the first online or offline change print its message even when the offline alarm shows
	 * no change; whichever comes first clears it.
	 */
	private boolean firstTime = true;
	
	/**
	 * Guards lvehicle for getVehicles and getVehiclesPeriod.
	 */
	private Mutex mutexList = new Mutex();
	/**
	 * Guards ldata between addData on the connection thread and getPdusData on this thread.
	 */
	private Mutex mutexData = new Mutex();

	private List<EtdStatusVehicle> lvehicle = new ArrayList<EtdStatusVehicle>();
	/**
	 * Cap on lvehicle applied by checkListSize.
	 */
	private int MAX_VEHICLES = 1000;
	
	private List<SicdvPDU> ldata = new ArrayList<SicdvPDU>();
	/**
	 * Stays null until run creates it; update calls disconnect on it, so update relies on run
	 * having set it first.
	 */
	private ControllerSICDVConnection controllerConnection = null;

	/**
	 * Decodes one PDU into an EtdStatus for this etd.
	 */
	private SicdvProtocolTcpAnalyser analyzer = new SicdvProtocolTcpAnalyser();
	
	/**
	 * Real time etd status list
	 */
	private List<EtdStatus> letdStatus = new ArrayList<EtdStatus>();
	/**
	 * Real time etd status mutex
	 */
	private Mutex mutexEtdStatus = new Mutex();

	public ControllerSICDV(Etd etd)
	{
		super(etd);
		this.device = etd;
		name = Shared.getMessage("Controller etd")+" "+etd.information.name;
	}
	
	public void run()
	{
    	art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		
    	//Connection to ETD device
    	controllerConnection = new ControllerSICDVConnection(this);
    	// The connection thread runs alongside this loop and is the only producer of ldata; this
    	// thread only consumes it.
    	controllerConnection.start();
    	
    	while (!isInterrupted() && !exit)
    	{
        	long startTimestamp = System.currentTimeMillis();
        	
    		try
    		{
    			if (art.servers.Shared.isServerEnabled())
    			{
    				update();
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		
            // If the clock has moved backwards, the start is reset to now so the wait does not
            // stretch.
            if (startTimestamp>System.currentTimeMillis()) 
            {
                startTimestamp=System.currentTimeMillis();
            }

    		// polling is in seconds and counts from the start of update, so update time is part of
    		// the period: polling 60 gives a deadline 60000 ms after update began.
    		long stopTimestamp = startTimestamp+device.getDeviceInformation().polling*1000;
    		
            // Sleeping in 50 ms steps lets an exit set from elsewhere end the wait within about 50
            // ms.
            while (System.currentTimeMillis()<stopTimestamp && !exit)
            {
            	// An interrupt is kept and ends the wait, so the loop ends
            	try{sleep(50);}catch(InterruptedException e){Thread.currentThread().interrupt(); break;}
            }

			//Check if this etd no longer exists
			//  If no longer exists it will end this controller
            if (!art.servers.Shared.model.existsDevice(device.getIdentifier()))
            {
        		art.servers.Shared.println(name, art.servers.Shared.getMessage("Device no longer exists"));
            	exit = true;
            }
    	}
		// Stops the socket side once this loop ends, whether by exit, interrupt or removal of the
		// device.
		if (controllerConnection!=null) controllerConnection.close();
		
    	art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Finishing"), art.servers.Shared.getMessage("Success")), true);
	}
	

    private void update() throws Exception
    {
    	// Works on a deep clone so the model device stays the old state until updateDevice gets
    	// both old and new.
    	Etd etdclone = Serialization.clone(device);
    	
    	// Example of the silence limit with integer division: maxErrorsNumber 3, period 300,
    	// polling 60 gives 3*300/60+1 = 16, so the 16th empty poll in a row throws. Only the exact
    	// match throws, so later empty polls pass without repeating the offline handling.
    	try
    	{
    		//Read etd data
    		
			List<SicdvPDU> lpdusData = getPdusData();
			// A detector silent for more than maxErrorsNumber periods takes the etd offline, once
			if (lpdusData.size()==0 && ++errorsNumber==maxErrorsNumber*device.getDeviceInformation().period/device.getDeviceInformation().polling+1) throw new Exception("No data from the detector");

    		// Reports come in arrival order; the older ones are history and only the newest is the
    		// current state.
    		for (int i=0;i<lpdusData.size();i++)
    		{
        		try
        		{
        			SicdvPDU pdu = lpdusData.get(i);
        			
        			//Not last, update database
        			if (i<lpdusData.size()-1)
        			{
        				//Read status
        				EtdStatus etdStatus = analyzer.analyseData(this, etdclone, pdu);
        				
        				// Each older report gets a fresh clone, so etdclone stays the before-state
        				// for updateDevice and for the next report.
        				Etd etdData = Serialization.clone(etdclone);
        				updateEtdStatus(etdData, etdStatus);

        				// A stored past report is always marked online and valid, whatever the
        				// alarm state of the device now.
        				etdData.setAlarm("alarm_offline", false);
        				etdData.setAlarm("alarm_invalid", false);
        				etdData.setLastTimestampStatusUpdate(etdData.getDeviceStatus().measurementTimestamp);
        				
        				//Update device data
        				Shared.model.updateDevice(etdclone, etdData);
        			}
        			else
        			{
        				//Read etd status of last message
        				EtdStatus etdStatus = analyzer.analyseData(this, etdclone, pdu);
        				//Update etd status
        				updateEtdStatus(etdclone, etdStatus);
        				//Add to list (for real time requests)
        				addEtdStatus(etdclone.getDeviceStatus());
        			}
        		}
        		catch(Exception e)
        		{
        			// A report that fails is logged and skipped; the rest of the batch is still
        			// processed.
        			Shared.printstack(name, e);
        		}
    		}
    		
    		//Update alive
    		if (lpdusData.size()>0)
    		{
    			// Only a poll with data touches the model here; an empty poll below the limit
    			// changes nothing.
    			online(etdclone);
    		}
    	}
    	catch (Exception exception)
    	{
    		Shared.printstack(name, exception);
    		
			// The message prints only when the etd is not yet offline, or on the first change of
			// state.
			if (etdclone.alarms.alarm_offline<=0 || firstTime)
			{
				firstTime = false;
				String message = art.servers.Shared.getMessage("Etd offline");
			
				art.servers.Shared.println(name, message);
			}
			offline(etdclone);

    		try
    		{
    			// With the socket dropped, the connection thread sees it is not connected and
    			// reconnects on its next loop; a failure here is ignored.
    			controllerConnection.disconnect();
    		}
    		catch(Exception e)
    		{
    			
    		}
    	}
    }

	
    /**
     * Other alarms are cleared only when the etd goes offline; if already offline, the clone is
     * just written again.
     */
    private void offline(Etd etdclone) throws Exception
	{
		if (etdclone.getAlarm("alarm_offline")<=0)
		{
			//Delete other alarms
			if (etdclone.getAlarm("alarm_offline")<=0) etdclone.getDeviceAlarms().clear();
			//Insert alarm offline
			etdclone.setAlarm("alarm_offline", true);
		}
		
		//Update device
		Shared.model.updateDevice(device, etdclone);
	}
    
    /**
     * Resets the silence counter so the offline limit counts from zero again after any data.
     */
    private void online(Etd etdclone) throws Exception
    {
		errorsNumber = 0;
		
		if (etdclone.alarms.alarm_offline>0 || firstTime)
		{
			firstTime = false;
			String message = art.servers.Shared.getMessage("Etd online");
		
			art.servers.Shared.println(name, message);
		}
		
		etdclone.setAlarm("alarm_offline", false);
		etdclone.setAlarm("alarm_invalid", false);

		//Update device
		Shared.model.updateDevice(device, etdclone);
    }

    
	
	/**
	 * Add current etd status to etd status list
	 */
	private void addEtdStatus(EtdStatus etdStatus)
	{
		try
		{
			mutexEtdStatus.lockWrite();
			
			// Keeps at most realTimeSavingPeriods entries by dropping the oldest, also when the
			// count is lowered at runtime.
			while (letdStatus.size()>=device.getDeviceInformation().realTimeSavingPeriods)
			{
				letdStatus.remove(0);
			}
			
			// Oldest entry is at index 0. With realTimeSavingPeriods 3 and three entries, one is
			// removed before the add, so the size stays 3.
			letdStatus.add(etdStatus);
		}
		catch (Exception e)
		{
		}
		finally
		{
			mutexEtdStatus.releaseWrite();
		}
	}

	/**
	 * Called from the connection thread for each report PDU it accepts.
	 */
	public void addData(SicdvPDU pdu)
	{
		try
		{
			mutexData.lockWrite();
			
			ldata.add(pdu);
		}
		catch (Exception e)
		{
		}
		finally
		{
			mutexData.releaseWrite();
		}
	}
	
	
	/**
	 * Moves every queued PDU out in arrival order and leaves the queue empty, so each PDU is
	 * processed once. It takes the write lock because it changes ldata.
	 */
	public List<SicdvPDU> getPdusData()
	{
		List<SicdvPDU> lresult = new ArrayList<SicdvPDU>();
		
		try
		{
			mutexData.lockWrite();
			
			while (ldata.size()>0)
			{
				lresult.add(ldata.remove(0));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			mutexData.releaseWrite();
		}
			
		return lresult;
	}
	
	
	/**
	 * Rebuilds the total and sections from the lanes as count-weighted means: lanes with counting
	 * 10 and speed 50 and counting 30 and speed 90 add 500+2700, and 3200/40 gives speed 80. Any
	 * error is logged, and the status keeps whatever was built up to that point.
	 */
	private void updateEtdStatus(Etd etdclone, EtdStatus etdStatusController)
	{
		try
		{
			EtdStatus etdStatusCurrent = etdclone.getDeviceStatus();
			
			etdStatusCurrent.measurementTimestamp = etdStatusController.measurementTimestamp;
			etdStatusCurrent.period = etdclone.getDeviceInformation().period;
			
			etdStatusCurrent.llane.clear();
			// Takes over the analyser's lane list object itself rather than a copy.
			etdStatusCurrent.llane = etdStatusController.llane;
			
			// Sections are rebuilt from nothing on each call from the configured lane-to-section
			// map.
			etdStatusCurrent.lsection.clear();
			
			if (etdStatusCurrent.total==null) etdStatusCurrent.total = new EtdStatusLane();
			
			//Empty total data
			emptyTotal(etdclone, etdStatusCurrent);
			
			//Status becomes correct when at least one lane is correct
			etdStatusCurrent.total.status = 7;
			
			//Total
			for (EtdStatusLane laneStatus : etdStatusCurrent.llane)
			{
				//To calculate global section will be performed according its validity
				addLaneToTotal(laneStatus, etdStatusCurrent);
				
				//Get etd information section list for this lane
				List<EtdInformationSection> lsectionInformation = getSectionInformationLane(etdclone.getDeviceInformation(),laneStatus.number);
				
				// A lane that belongs to several sections adds its data to each of them.
				for (EtdInformationSection sectionInformation : lsectionInformation)
				{
					//Get section
					EtdStatusLane sectionStatus = etdStatusCurrent.getSection(sectionInformation.number);
					
					// A section seen for the first time starts at status 7, and addLaneToSection
					// sets it to 1.
					if (sectionStatus==null)
					{
						sectionStatus = new EtdStatusLane();
						sectionStatus.number = sectionInformation.number;
						sectionStatus.status = 7;
						etdStatusCurrent.lsection.add(sectionStatus);
					}
					
					//Add lane data to section
					addLaneToSection(laneStatus, sectionStatus);
				}
			}
			
			// With no counted vehicles the sums stay at zero, which also avoids dividing by zero.
			if (etdStatusCurrent.total.counting>0)
			{
				// The cast truncates, so an average of 79.9 gives speed 79.
				etdStatusCurrent.total.speed = (int)(etdStatusCurrent.total.speed/(double)etdStatusCurrent.total.counting);
				etdStatusCurrent.total.length = etdStatusCurrent.total.length/(double)etdStatusCurrent.total.counting;
				etdStatusCurrent.total.distance = etdStatusCurrent.total.distance/(double)etdStatusCurrent.total.counting;
				etdStatusCurrent.total.occupancy = etdStatusCurrent.total.occupancy/(float)etdStatusCurrent.total.counting;
				
				//Rounding numbers
				etdStatusCurrent.total.occupancy = NumberUtils.ajustarDecimales(etdStatusCurrent.total.occupancy, 1);
				// Length is divided by 10 after averaging and then rounded to one decimal: an
				// average of 45 gives 4.5.
				etdStatusCurrent.total.length = NumberUtils.ajustarDecimales((float)(etdStatusCurrent.total.length/(double)10), 1);
				etdStatusCurrent.total.distance = NumberUtils.ajustarDecimales((float)etdStatusCurrent.total.distance, 1);
				
				//Check values
				if (etdStatusCurrent.total.occupancy>100.0f) etdStatusCurrent.total.occupancy = 100.0f;
				if (etdStatusCurrent.total.occupancy<0.0f) etdStatusCurrent.total.occupancy = 0.0f;
				if (etdStatusCurrent.total.length<0.0) etdStatusCurrent.total.length = 0.0;
				if (etdStatusCurrent.total.distance<0.0) etdStatusCurrent.total.distance = 0.0;
				if (etdStatusCurrent.total.speed<0.0) etdStatusCurrent.total.speed = 0.0;
			}
			
			for (EtdStatusLane sectionStatus : etdStatusCurrent.lsection)
			{
				// As for the total, a section whose lanes all counted 0 keeps its zeroed sums.
				if (sectionStatus.counting==0) continue;
				sectionStatus.speed = (int)(sectionStatus.speed/(double)sectionStatus.counting);
				sectionStatus.length = sectionStatus.length/(double)sectionStatus.counting;
				sectionStatus.distance = sectionStatus.distance/(double)sectionStatus.counting;
				sectionStatus.occupancy = sectionStatus.occupancy/(float)sectionStatus.counting;

				//Rounding numbers
				sectionStatus.occupancy = NumberUtils.ajustarDecimales(sectionStatus.occupancy, 1);
				sectionStatus.length = NumberUtils.ajustarDecimales((float)(sectionStatus.length/(double)10), 1);
				sectionStatus.distance = NumberUtils.ajustarDecimales((float)sectionStatus.distance, 1);

				//Check values
				if (sectionStatus.occupancy>100.0f) sectionStatus.occupancy = 100.0f;
				if (sectionStatus.occupancy<0.0f) sectionStatus.occupancy = 0.0f;
				if (sectionStatus.length<0.0) sectionStatus.length = 0.0;
				if (sectionStatus.distance<0.0) sectionStatus.distance = 0.0;
				if (sectionStatus.speed<0.0) sectionStatus.speed = 0.0;
			}
		}
		catch(Exception e)
		{
			Shared.printstack(name, e);
		}
	}
	

	/**
	 * A section that lists the same lane twice is returned twice, and that lane is then added to
	 * it twice.
	 */
	private List<EtdInformationSection> getSectionInformationLane(EtdInformation etdInformation, int lane)
	{
		List<EtdInformationSection> lresult = new ArrayList<EtdInformationSection>();
		
		for (EtdInformationSection sectionInformation : etdInformation.lSection)
		{
			for (Integer number : sectionInformation.llane)
			{
				// number is an Integer and lane an int, so == unboxes and compares the values.
				if (number==lane) lresult.add(sectionInformation);
			}
		}
		
		return lresult;
	}

	
	/**
	 * Every lane counts in totalMeasurements, but only lanes with status 1 add data and set the
	 * total status to 1.
	 */
	private void addLaneToTotal(EtdStatusLane laneStatus, EtdStatus etdStatus)
	{
		//Occupancy, speed, counting and length will not be added if lane is not correct
		
		//Inc total messages		
		etdStatus.total.totalMeasurements++;

		if (laneStatus.status==1)
		{
			//Put state correct
			etdStatus.total.status = 1;
			//Inc correct messages
			etdStatus.total.correctMeasurements++;
			
			etdStatus.total.counting += laneStatus.counting;
			etdStatus.total.speed += laneStatus.counting*laneStatus.speed;
			etdStatus.total.occupancy += laneStatus.counting*laneStatus.occupancy;
			etdStatus.total.length += laneStatus.counting*laneStatus.length;
			etdStatus.total.distance += laneStatus.counting*laneStatus.distance;
			etdStatus.total.unclassified += laneStatus.unclassified;
			// If a lane's class arrays are shorter than the total's, the index error is swallowed,
			// and the classes already added stay added.
			try
			{
				for (int i=0;i<etdStatus.total.lengths.length;i++)
				{
					etdStatus.total.lengths[i] += laneStatus.lengths[i];
				}
				for (int i=0;i<etdStatus.total.speeds.length;i++)
				{
					etdStatus.total.speeds[i] += laneStatus.speeds[i];
				}
				for (int i=0;i<etdStatus.total.speedxlength.length;i++)
				{
					for (int j=0;j<etdStatus.total.speedxlength[i].length;j++)
					{
						etdStatus.total.speedxlength[i][j] += laneStatus.speedxlength[i][j];
					}
				}
			}
			catch (Exception e)
			{
			}
			
			if (laneStatus.congestionDetection) etdStatus.total.congestionDetection = true;
			if (laneStatus.wrongWayVehicleDetection) etdStatus.total.wrongWayVehicleDetection = true;
		}
	}

	
	/**
	 * Unlike the total, every lane is added whatever its status, and the section is marked 1. An
	 * index error here is not caught locally and goes to the catch in updateEtdStatus.
	 */
	private void addLaneToSection(EtdStatusLane laneStatus, EtdStatusLane sectionStatus)
	{
		sectionStatus.status = 1;
		
		sectionStatus.correctMeasurements++;
		sectionStatus.totalMeasurements++;
		
		sectionStatus.counting += laneStatus.counting;
		sectionStatus.speed += laneStatus.counting*laneStatus.speed;
		sectionStatus.occupancy += laneStatus.counting*laneStatus.occupancy;
		sectionStatus.length += laneStatus.counting*laneStatus.length;
		sectionStatus.distance += laneStatus.counting*laneStatus.distance;
		sectionStatus.unclassified += laneStatus.unclassified;
		
		for (int i=0;i<sectionStatus.lengths.length;i++)
		{
			sectionStatus.lengths[i] += laneStatus.lengths[i];
		}
		
		for (int i=0;i<sectionStatus.speeds.length;i++)
		{
			sectionStatus.speeds[i] += laneStatus.speeds[i];
		}
		
		for (int i=0;i<sectionStatus.speedxlength.length;i++)
		{
			for (int j=0;j<sectionStatus.speedxlength[i].length;j++)
			{
				sectionStatus.speedxlength[i][j] += laneStatus.speedxlength[i][j];
			}
		}
		
		if (laneStatus.congestionDetection) sectionStatus.congestionDetection = true;
		if (laneStatus.wrongWayVehicleDetection) sectionStatus.wrongWayVehicleDetection = true;
	}
	
	/**
	 * The arrays are reallocated to the current classification sizes on each call, so a change in
	 * the number of classes shows up on the next update. speedxlength has speed classes as rows
	 * and length classes as columns.
	 */
	private void emptyTotal(Etd etdclone, EtdStatus etdStatus)
	{
		etdStatus.total.totalMeasurements = 0;
		etdStatus.total.correctMeasurements = 0;
		etdStatus.total.status = 7;
		
		etdStatus.total.counting = 0;			
		etdStatus.total.speed = 0;
		etdStatus.total.occupancy = 0.0f;
		etdStatus.total.length = 0.0;
		etdStatus.total.distance = 0;
		etdStatus.total.unclassified = 0;
		
		etdStatus.total.congestionDetection = false;
		etdStatus.total.wrongWayVehicleDetection = false;
		
		etdStatus.total.lengths = new int[etdclone.getDeviceInformation().lLengthClassification.size()];
		for (int l=0;l<etdStatus.total.lengths.length;l++) etdStatus.total.lengths[l] = 0;
		
		etdStatus.total.speeds = new int[etdclone.getDeviceInformation().lSpeedClassification.size()];
		for (int s=0;s<etdStatus.total.speeds.length;s++) etdStatus.total.speeds[s] = 0; 
		
		etdStatus.total.speedxlength = new int[etdclone.getDeviceInformation().lSpeedClassification.size()][etdclone.getDeviceInformation().lLengthClassification.size()];
		for (int s=0;s<etdStatus.total.speeds.length;s++)
		{
			for (int l=0;l<etdStatus.total.lengths.length;l++) etdStatus.total.speedxlength[s][l] = 0;
		}
	}


	
	
	/**
	 * Returns vehicles strictly after timestamp; the read lock lets several readers run at once.
	 */
	@Override
	public List<EtdStatusVehicle> getVehicles(long timestamp)
	{
		List<EtdStatusVehicle> lresult = new ArrayList<EtdStatusVehicle>();
		
		try
		{
			mutexList.lockRead();
			for (EtdStatusVehicle vehicle:lvehicle)
			{
				if (vehicle.timestamp>timestamp) lresult.add(vehicle);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			mutexList.releaseRead();
		}
		
		return lresult;
	}
	
	/**
	 * Both ends of the period are inclusive.
	 */
	@Override
	public List<EtdStatusVehicle> getVehiclesPeriod(long timestamp1, long timestamp2)
	{
		List<EtdStatusVehicle> lresult = new ArrayList<EtdStatusVehicle>();
		
		try
		{
			mutexList.lockRead();
			for (EtdStatusVehicle vehicle:lvehicle)
			{
				if (vehicle.timestamp>=timestamp1 && vehicle.timestamp<=timestamp2) lresult.add(vehicle);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			mutexList.releaseRead();
		}
		
		return lresult;
	}

	
	/**
	 * Drops the oldest entries from the front: with 1003 entries, 3 are removed. It takes no lock
	 * itself.
	 */
	private void checkListSize()
	{
		if (lvehicle.size()>MAX_VEHICLES)
		{
			int number = lvehicle.size() - MAX_VEHICLES;
			for (int i=0;i<number;i++) lvehicle.remove(0);
		}
	}
}
