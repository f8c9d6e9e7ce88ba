/*
 * Runs a thread for one device that, once per configured period, turns the vehicle records of an
 * ETD controller into lane, section and total statistics and publishes them to the shared model.
 * run waits for each period boundary and, from the second boundary on, calls integratePeriod.
 * integratePeriod works on a serialized clone of the device, and the shown code updates the model
 * only through updateDevice in online or offline. It resets the clone's status with
 * initialiseStatus, feeds each vehicle of the previous period to the lane, total and section
 * accumulators, then turns the sums into averages, one-decimal lengths and occupancy percentages.
 * A lost ControllerDiamondRaw connection or any exception publishes the clone as offline instead.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdClassification;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.library.model.transactions.traces.Trace;
import art.library.utils.common.TimeUtils;
import art.servers.Shared;
import art.servers.controller.Controller;
import art.servers.etdserver.configuration.Configuration;

import java.util.List;

public class ControllerDataIntegration extends Controller {

	/**
	 * Field, not the local of the same name in run: it stays true until the first call to online,
	 * which then logs the device as online even if it was never offline.
	 */
	private boolean firstTime=true;
	protected ControllerEtd controller=null;	
	protected String name=null;
	/**
	 * lastTimeWithVehicles is the wall-clock time of the last period that held vehicles. It starts
	 * at construction, so the no-data alarm cannot be raised sooner than minutesAlarmNoData after
	 * startup.
	 */
	private long lastPeriodQuery, lastTimeWithVehicles;
	
	public ControllerDataIntegration(ControllerEtd controller){
		this.lastPeriodQuery=0;
		lastTimeWithVehicles=System.currentTimeMillis();
		this.controller=controller;
		// The name, built from the device identifier, becomes the thread name and the source tag
		// of each trace line written with it.
		this.name="Controller Data integration: "+controller.device.getIdentifier() ;
		this.setName(name);
	}
	
	public void run(){
		// Local flag that skips integration on the first pass; it shadows the field that online
		// reads.
		boolean firstTime=true;
		Shared.println(Trace.getTraceInformation(Shared.getApplicationName(),name, Shared.getMessage("Starting"), Shared.getMessage("Success")),true);
		// exit is not declared in this class; it is also set below when the device disappears from
		// the model.
		while(!this.isInterrupted() &&!exit){
			try{
				if(Shared.isServerEnabled()){
					art.servers.etdserver.Shared.println(name,"Checking first time: "+firstTime);
					// The first pass only aligns to a period boundary, so no partial period is
					// integrated at startup.
					if(!firstTime)
						this.integratePeriod();
				}
			}catch(Exception e){
				// An exception in one pass is only printed; the loop still waits for the next
				// period.
				e.printStackTrace();
			}
			//wait until the start of the next period
			long nextPeriod=TimeUtils.thisperiod(this.controller.device.getDeviceInformation().period)+this.controller.device.getDeviceInformation().period*1000L;
			// Polls every 50 ms until the period starts; the loop also leaves when exit is set, so
			// shutdown is not delayed by up to a period.
			while(System.currentTimeMillis()<nextPeriod && !exit){
				try{
					sleep(50);
				}catch(InterruptedException e){
					// An interrupt is kept and ends the wait, so the loop ends
					Thread.currentThread().interrupt();
					break;
				}
			}
			art.servers.etdserver.Shared.println(name,"Get period");
			
			// From here on every pass integrates, including the pass right after the first wait.
			firstTime=false;
			// The device can be removed from the model while the thread runs; the thread then
			// stops after the current pass.
			if(!Shared.model.existsDevice(this.controller.device.getIdentifier())){
				Shared.println(this.name,Shared.getMessage("Device no longer exists"));
				exit=true;
			}
		}
		Shared.println(Trace.getTraceInformation(Shared.getApplicationName(),name, Shared.getMessage("Finishing"), Shared.getMessage("Success")),true);
	}//run

	/**
	 * Integrates the period that has just ended into a clone of the device. It publishes the clone
	 * through online on success, and through offline on a lost connection or any exception.
	 */
	private void integratePeriod(){
		//values to calculate each period
		art.servers.etdserver.Shared.println(name,"Start period integration");
		// The sums below are built on this clone, not on controller.device, which the shown code
		// passes to the model only through updateDevice.
		Etd deviceclone=Serialization.clone(this.controller.device);
		art.servers.etdserver.Shared.println(name,"Etd cloned");
		// The 15 s sleep is inside the try, so integration starts 15 s after the boundary run
		// waited for. The connection check applies only when the controller is a
		// ControllerDiamondRaw.
		try{
			//wait 15 seconds before integrating the period
			sleep(15000);	
			//if it is a communication with the traffic controller counting
			if(this.controller instanceof ControllerDiamondRaw){
				art.servers.etdserver.Shared.println(name,"Checking counter connection");
				if(!((ControllerDiamondRaw)this.controller).isConnected()){
					//no connection to the counting traffic controller
					art.servers.etdserver.Shared.println(name,"Offline - no connection to counter");
					this.offline(deviceclone);
					return;
				}
			}//if is
			
			//data collected
			art.servers.etdserver.Shared.println(name,"Integrating data");
			//calculate period start and end times
			int period=this.controller.device.getDeviceInformation().period;
			// The window is the previous full period: thisperiod(period) minus one period, up to
			// one period later. With a period of 300 s and thisperiod returning T, the query
			// covers T-300000 to T in milliseconds.
			long tsPeriod=TimeUtils.thisperiod(period);
			tsPeriod=tsPeriod-((long)period*(long)1000);
			long tsPeriodEnd=tsPeriod+((long)period*(long)1000);
			//get all vehicles in the period
			List<EtdStatusVehicle> lvehicle=this.controller.getVehiclesPeriod(tsPeriod,tsPeriodEnd);
			// Status is reset after the vehicle query, so the clone holds only this window's
			// counts, stamped with tsPeriod.
			this.initialiseStatus(deviceclone,tsPeriod);
			// alarm_no_data is cleared by any vehicle in the window and set only after
			// minutesAlarmNoData minutes without one. In between it keeps the value cloned from
			// the device. For 10 minutes the threshold is 600000 ms.
			if(lvehicle.size()>0){
				deviceclone.setAlarm("alarm_no_data",false);
				this.lastTimeWithVehicles=System.currentTimeMillis();
			}
			else if(System.currentTimeMillis()-lastTimeWithVehicles >= ((Configuration)art.servers.etdserver.Shared.configuration).detail.minutesAlarmNoData*(long)60000){
				deviceclone.setAlarm("alarm_no_data",true);
			}
			// The three accumulators catch their own exceptions, so one bad vehicle does not stop
			// the loop. The total is updated even when the lane or section lookup finds nothing.
			for(EtdStatusVehicle vehicle: lvehicle){
				try{
					//add information to every lane
					this.addVehicleLane(vehicle,deviceclone);
					//add information for total
					this.addVehicleLaneTotal(vehicle,deviceclone);
					this.addVehicleLaneSection(vehicle,deviceclone);

				}catch(Exception e){
					e.printStackTrace();
				}
			}//for
			
			//calculate averages for each lane and section
			int classified;
			int rounded;
			for(EtdStatusLane etdStatusLane: deviceclone.getDeviceStatus().llane){
				// The length average divides only by classified vehicles (length > 0), whose
				// lengths alone are in the sum; the speed sum holds every vehicle.
				classified=etdStatusLane.counting-etdStatusLane.unclassified;
			
				if(classified>0){
					etdStatusLane.length=etdStatusLane.length/(double)classified;
					// Length is truncated, not rounded, to one decimal: an average of 4.37 m
					// becomes 43 and then 4.3.
					rounded=(int)(etdStatusLane.length*10);
					etdStatusLane.length=rounded/10.0;
				}//if
				// Speed becomes the integer part of the mean: a sum of 250 km/h over 3 vehicles
				// gives 83.
				if(etdStatusLane.counting>0)
					etdStatusLane.speed=(int)(etdStatusLane.speed/etdStatusLane.counting);
				if(this.controller.device.getDeviceInformation().period>0){ 
					// Turns the occupancy sum in milliseconds into a percentage of the period,
					// truncated to one decimal and capped at 100. For 450 ms in a 60 s period:
					// 45000/60000 = 0.75, stored as 0.7.
					etdStatusLane.occupancy=etdStatusLane.occupancy*100;
					//keep 1 decimal
					etdStatusLane.occupancy=etdStatusLane.occupancy/(float)(this.controller.device.getDeviceInformation().period*1000);
					rounded=(int)(etdStatusLane.occupancy*10);
					etdStatusLane.occupancy=(float)rounded/(float)10;
					if(etdStatusLane.occupancy>100)etdStatusLane.occupancy=(float)100.0;
				}
			}//for
			// Sections use the same averaging, truncation and cap as lanes.
			for(EtdStatusLane etdStatusLane: deviceclone.getDeviceStatus().lsection){
				classified=etdStatusLane.counting-etdStatusLane.unclassified;
			
				
				if(classified>0){
					etdStatusLane.length=etdStatusLane.length/(double)classified;
					rounded=(int)(etdStatusLane.length*10);
					etdStatusLane.length=rounded/10.0;
				}//if
				if(etdStatusLane.counting>0)
					etdStatusLane.speed=(int)(etdStatusLane.speed/etdStatusLane.counting);
				if(this.controller.device.getDeviceInformation().period>0){ 
					etdStatusLane.occupancy=etdStatusLane.occupancy*100;
					//keep 1 decimal
					etdStatusLane.occupancy=etdStatusLane.occupancy/(float)(this.controller.device.getDeviceInformation().period*1000);
					rounded=(int)(etdStatusLane.occupancy*10);
					etdStatusLane.occupancy=(float)rounded/(float)10;
					if(etdStatusLane.occupancy>100)etdStatusLane.occupancy=(float)100.0;
				}
			}//for
			//calculate the total average
			classified=deviceclone.getDeviceStatus().total.counting-deviceclone.getDeviceStatus().total.unclassified;
			if(classified>0){
				deviceclone.getDeviceStatus().total.length=deviceclone.getDeviceStatus().total.length/(double)classified;
				rounded=(int)(deviceclone.getDeviceStatus().total.length*10);
				deviceclone.getDeviceStatus().total.length=rounded/10.0;
			}//if
			if(deviceclone.getDeviceStatus().total.counting>0)
				deviceclone.getDeviceStatus().total.speed=(int)(deviceclone.getDeviceStatus().total.speed/deviceclone.getDeviceStatus().total.counting);
			if(this.controller.device.getDeviceInformation().period>0){ 
				deviceclone.getDeviceStatus().total.occupancy=deviceclone.getDeviceStatus().total.occupancy*100;
				//keep 1 decimal
				deviceclone.getDeviceStatus().total.occupancy=deviceclone.getDeviceStatus().total.occupancy/(float)(this.controller.device.getDeviceInformation().period*1000);
				rounded=(int)(deviceclone.getDeviceStatus().total.occupancy*10);
				deviceclone.getDeviceStatus().total.occupancy=(float)rounded/(float)10;
				
				if(deviceclone.getDeviceStatus().total.occupancy>100)deviceclone.getDeviceStatus().total.occupancy=(float)100.0;
			}
			
			
			// The last status update time is the period start set by initialiseStatus, not the
			// time the integration ran.
			deviceclone.setLastTimestampStatusUpdate(deviceclone.getDeviceStatus().measurementTimestamp);
			art.servers.etdserver.Shared.println(name,"4.DataIntegration: "+Device.getDate(deviceclone.getDeviceStatus().measurementTimestamp)+" - "+deviceclone.getDeviceStatus().llane.size()+" - "+deviceclone.getDeviceStatus().lsection.size()+" - "+deviceclone.getDeviceStatus().period+" - "+deviceclone.getDeviceStatus().total);
			// online clears alarm_offline and alarm_invalid and pushes the clone into the model.
			this.online(deviceclone);
			
		}catch(Exception exception){
			try{
				// Any failure, including one inside online, publishes the clone as offline. A
				// failure inside offline is dropped, so the stack trace below is still printed.
				this.offline(deviceclone);
			}catch(Exception e3){
			}
			art.servers.etdserver.Shared.printstack(name,exception);
		}
		
	}//integrate period
	
	/**
	 * Resets the clone's status for a new period. Lane and section entries are rebuilt from the
	 * device information, every counter and histogram of the total is zeroed, and the status is
	 * stamped with the period and the start timestamp. Histogram sizes follow the current length
	 * and speed classification lists.
	 */
	private void initialiseStatus(Etd etdclone, long tsperiod) {
		//initialise
		if(etdclone.getDeviceStatus()==null){
			etdclone.status=new EtdStatus();
			
			for(EtdInformationLane lane:etdclone.getDeviceInformation().lLane){
				EtdStatusLane etdStatusLane=new EtdStatusLane();
				etdStatusLane.number=lane.number;
				etdStatusLane.correctMeasurements=1;
				etdStatusLane.totalMeasurements=1;
				etdclone.getDeviceStatus().llane.add(etdStatusLane);
			}
			for(EtdInformationSection section:etdclone.getDeviceInformation().lSection){
				EtdStatusLane etdStatusLane=new EtdStatusLane();
				etdStatusLane.number=section.number;
				etdStatusLane.correctMeasurements=1;
				etdStatusLane.totalMeasurements=1;
				etdclone.getDeviceStatus().lsection.add(etdStatusLane);
			}
			etdclone.getDeviceStatus().total=new EtdStatusLane();
		}//if
		if(etdclone.getDeviceStatus().total==null)etdclone.getDeviceStatus().total=new EtdStatusLane();
		// Lane and section entries are rebuilt on every call, so a lane added to or removed from
		// the information shows up in the next period.
		etdclone.getDeviceStatus().llane.clear();
		etdclone.getDeviceStatus().lsection.clear();
		for(EtdInformationLane lane:etdclone.getDeviceInformation().lLane){
			EtdStatusLane etdStatusLane=new EtdStatusLane();
			etdStatusLane.number=lane.number;
			etdStatusLane.totalMeasurements=1;
			etdStatusLane.correctMeasurements=1;
			//initialise arrays
			etdStatusLane.lengths=new int[etdclone.getDeviceInformation().lLengthClassification.size()];
			for(int i=0;i<etdStatusLane.lengths.length;i++)etdStatusLane.lengths[i]=0;
			etdStatusLane.speeds=new int[etdclone.getDeviceInformation().lSpeedClassification.size()];
			for(int i=0;i<etdStatusLane.speeds.length;i++)etdStatusLane.speeds[i]=0;
			// speedxlength is indexed [speed class][length class], matching the indexes the
			// accumulators fill.
			etdStatusLane.speedxlength=new int[etdclone.getDeviceInformation().lSpeedClassification.size()][etdclone.getDeviceInformation().lLengthClassification.size()];
			for(int i=0;i<etdStatusLane.speeds.length;i++)
				for(int j=0;j<etdStatusLane.lengths.length;j++)
					etdStatusLane.speedxlength[i][j]=0;
			
			etdclone.getDeviceStatus().llane.add(etdStatusLane);
		}
		for(EtdInformationSection section:etdclone.getDeviceInformation().lSection){
			EtdStatusLane etdStatusLane=new EtdStatusLane();
			etdStatusLane.number=section.number;
			etdStatusLane.totalMeasurements=1;
			etdStatusLane.correctMeasurements=1;

			//initialise arrays
			etdStatusLane.lengths=new int[etdclone.getDeviceInformation().lLengthClassification.size()];
			for(int i=0;i<etdStatusLane.lengths.length;i++)etdStatusLane.lengths[i]=0;
			etdStatusLane.speeds=new int[etdclone.getDeviceInformation().lSpeedClassification.size()];
			for(int i=0;i<etdStatusLane.speeds.length;i++)etdStatusLane.speeds[i]=0;
			etdStatusLane.speedxlength=new int[etdclone.getDeviceInformation().lSpeedClassification.size()][etdclone.getDeviceInformation().lLengthClassification.size()];
			for(int i=0;i<etdStatusLane.speeds.length;i++)
				for(int j=0;j<etdStatusLane.lengths.length;j++)
					etdStatusLane.speedxlength[i][j]=0;
			etdclone.getDeviceStatus().lsection.add(etdStatusLane);
		}
		//init total
		etdclone.getDeviceStatus().total.correctMeasurements=1;
		etdclone.getDeviceStatus().total.totalMeasurements=1;
		etdclone.getDeviceStatus().total.counting=0;
		etdclone.getDeviceStatus().total.distance=0.0;
		etdclone.getDeviceStatus().total.length=0.0;
		etdclone.getDeviceStatus().total.occupancy=(float)0.0;
		etdclone.getDeviceStatus().total.speed=0.0;
		etdclone.getDeviceStatus().total.unclassified=0;
		etdclone.getDeviceStatus().total.wrongWayVehicleDetection=false;
		etdclone.getDeviceStatus().total.congestionDetection=false;
		
		etdclone.getDeviceStatus().total.lengths=new int[etdclone.getDeviceInformation().lLengthClassification.size()];
		for(int i=0;i<etdclone.getDeviceStatus().total.lengths.length;i++)etdclone.getDeviceStatus().total.lengths[i]=0;
		etdclone.getDeviceStatus().total.speeds=new int[etdclone.getDeviceInformation().lSpeedClassification.size()];
		for(int i=0;i<etdclone.getDeviceStatus().total.speeds.length;i++)etdclone.getDeviceStatus().total.speeds[i]=0;
		
		etdclone.getDeviceStatus().total.speedxlength=new int[etdclone.getDeviceInformation().lSpeedClassification.size()][etdclone.getDeviceInformation().lLengthClassification.size()];
		for(int i=0;i<etdclone.getDeviceStatus().total.speeds.length;i++)
			for(int j=0;j<etdclone.getDeviceStatus().total.lengths.length;j++)
				etdclone.getDeviceStatus().total.speedxlength[i][j]=0;
		etdclone.getDeviceStatus().period=etdclone.getDeviceInformation().period;
		// The measurement timestamp is the period start, one period before the boundary run waited
		// for.
		etdclone.getDeviceStatus().setMeasurementTimestamp(Device.getDate(tsperiod)); 
	}//initialiseStatus
	
	/**
	 * Returns the first lane status whose number matches, or null when none matches or the status
	 * is missing.
	 */
	private EtdStatusLane getEtdStatusLane(Etd etd,int lane){
		EtdStatusLane etdStatusLane=null;
		try{
			for(EtdStatusLane etdStatusLane1:etd.getDeviceStatus().llane){
				if(etdStatusLane1.number==lane){
					etdStatusLane=etdStatusLane1;
					break;
				}//if
			}//for
		}catch(Exception exception){
			return null;
		}
		
		return etdStatusLane;
	}//getEtdStatusLane
	
	/**
	 * Maps a vehicle's lane to its section through the information list, then to that section's
	 * status entry by number. A lane listed in no section leaves the information section null, so
	 * the dereference throws, is caught, and the result is null.
	 */
	private EtdStatusLane getEtdStatusSection(EtdStatusVehicle vehicle,Etd etd){
		EtdInformationSection etdInformationSection=null;
		EtdStatusLane etdStatusLane=null;
		try{
			//get the information section first
			etdInformationSection=this.getEtdInformationSection(etd,vehicle.lane);

			//get the EtdStatusLane from the section number
			for(EtdStatusLane etdStatusLane1:etd.getDeviceStatus().lsection){
				if(etdInformationSection.number==etdStatusLane1.number){
					etdStatusLane=etdStatusLane1;
					break;
				}//if
			}//for
		}catch(Exception exception){
			return null;
		}
		
		return etdStatusLane;
	}//getEtdStatusSection
	
	private EtdInformationSection getEtdInformationSection(Etd etd,int lane){
		try{
			for(EtdInformationSection etdInformationSection:etd.getDeviceInformation().lSection){
				for(Integer lanesection:etdInformationSection.llane){
					// The Integer is unboxed, so lane numbers are compared by value.
					if(lanesection==lane)
						return etdInformationSection;
				}//for
			}//for
			return null;
		}catch(Exception exception){
			return null;
		}
	}//getEtdInformationSection
	
	/**
	 * Adds one vehicle to its lane's sums and histograms; a lane with no status entry is skipped.
	 */
	private void addVehicleLane(EtdStatusVehicle vehicle,Etd etd){
		try{
			//get the lane
			EtdStatusLane etdStatusLane=this.getEtdStatusLane(etd,vehicle.lane);
			if(etdStatusLane==null){
				//list of information and status don't match
				return;	
			}//if
			if(vehicle.speed>0){
				// Occupancy accumulates in milliseconds: length in centimetres divided by 100 gives
				// metres, and speed in km/h divided by 3.6 gives m/s. For a 450 cm vehicle at
				// 36 km/h that is 4.5/10*1000 = 450, which the later /(period*1000)*100 turns into a
				// percentage.
				etdStatusLane.occupancy=(float)(etdStatusLane.occupancy+vehicle.length/100.0/(vehicle.speed/3.6)*1000.0);
			}
			// Every vehicle counts, speed zero included; only the occupancy needs a speed above
			// zero.
			etdStatusLane.counting=etdStatusLane.counting+1;
			etdStatusLane.speed=etdStatusLane.speed+vehicle.speed;
			// Lengths arrive in centimetres and are summed in metres, so 450 becomes 4.5.
			etdStatusLane.length=etdStatusLane.length+vehicle.length/100.0;
			// A length of zero or less counts as unclassified, but it still adds its value to the
			// sum and still gets a length class.
			if(vehicle.length<=0)
				etdStatusLane.unclassified=etdStatusLane.unclassified+1;
			etdStatusLane.totalMeasurements=1;
			etdStatusLane.correctMeasurements=1;
			
			//get the position of the length (class)
			int position=this.getClassificationPosition(((double)vehicle.length/(double)100),etd.getDeviceInformation().lLengthClassification);
			//increment the length position
			etdStatusLane.lengths[position]=etdStatusLane.lengths[position]+1;
			//get the position of the speed (class)
			int speedposition=this.getClassificationPosition(vehicle.speed,etd.getDeviceInformation().lSpeedClassification);
			//increment the speed position
			etdStatusLane.speeds[speedposition]=etdStatusLane.speeds[speedposition]+1;
			// The same pair of class indexes fills the speed-by-length matrix, so each vehicle
			// adds one to both histograms and to one matrix cell.
			etdStatusLane.speedxlength[speedposition][position]=etdStatusLane.speedxlength[speedposition][position]+1;
		}catch(Exception e){
			// Exceptions are swallowed. They are printed only for the one device identifier
			// compared here, ignoring case.
			if(this.controller.device.getIdentifier().equalsIgnoreCase("etdtc-rzesz\u00f3w-2")){
				e.printStackTrace();
				art.servers.etdserver.Shared.println("Data Integration",e);
			}
		}
	}//addVehicleLane
	
	/**
	 * Returns the index of the first class whose inclusive range holds the value. With classes 0–5
	 * and 5–12, 5.0 goes to index 0 and 20 to index 1, the last class. A value outside all classes
	 * also gets the last index, and an empty list gives 0.
	 */
	private int getClassificationPosition(double length,List<EtdClassification> lclassification){
		int position=0;
		EtdClassification classification=null;
		try{
			for(int i=0;i<lclassification.size();i++){
				classification=lclassification.get(i);
				if(classification.lowerLimit<=length && length<=classification.upperLimit){
					position=i;
					return position;
				}//if	
			}//for
			if(lclassification.size()>0)
				position=lclassification.size()-1;
		}catch(Exception e){return position;}
		return position;
	}//getClassificationPosition
	
	/**
	 * Applies the same sums as addVehicleLane to the device total, with no lane lookup, so every
	 * vehicle of the window reaches the total.
	 */
	private void addVehicleLaneTotal(EtdStatusVehicle vehicle,Etd etd){
		try{
			if(vehicle.speed>0){
				etd.getDeviceStatus().total.occupancy=(float)(etd.getDeviceStatus().total.occupancy+vehicle.length/100.0/(vehicle.speed/3.6)*1000.0);
			}
			etd.getDeviceStatus().total.counting=etd.getDeviceStatus().total.counting+1;
			
			etd.getDeviceStatus().total.speed=etd.getDeviceStatus().total.speed+vehicle.speed;
			etd.getDeviceStatus().total.length=etd.getDeviceStatus().total.length+vehicle.length/100.0;
			if(vehicle.length<=0)
				etd.getDeviceStatus().total.unclassified=etd.getDeviceStatus().total.unclassified+1;
			etd.getDeviceStatus().total.totalMeasurements=1;
			etd.getDeviceStatus().total.correctMeasurements=1;
			
			//get the position of the length (class)
			int position=this.getClassificationPosition(((double)vehicle.length/(double)100),etd.getDeviceInformation().lLengthClassification);
			//increment the length position
			etd.getDeviceStatus().total.lengths[position]=etd.getDeviceStatus().total.lengths[position]+1;

			//get the position of the speed (class)
			int speedposition=this.getClassificationPosition(vehicle.speed,etd.getDeviceInformation().lSpeedClassification);
			//increment the speed position
			etd.getDeviceStatus().total.speeds[speedposition]=etd.getDeviceStatus().total.speeds[speedposition]+1;
			etd.getDeviceStatus().total.speedxlength[speedposition][position]=etd.getDeviceStatus().total.speedxlength[speedposition][position]+1;
		}catch(Exception e){
			if(this.controller.device.getIdentifier().equalsIgnoreCase("etdtc-rzesz\u00f3w-2")){
				e.printStackTrace();
				art.servers.etdserver.Shared.println("Data Integration",e);
			}
		}
	}//addVehicleLaneTotal
	
	/**
	 * Applies the same sums to the first section whose information lists the vehicle's lane. A
	 * vehicle whose lane belongs to no section is counted in no section.
	 */
	private void addVehicleLaneSection(EtdStatusVehicle vehicle,Etd etd){
		EtdStatusLane etdStatusLane=null;
		try{
			//get the section
			etdStatusLane=this.getEtdStatusSection(vehicle,etd);
			if(etdStatusLane==null){
				//list of information and status don't match
				return;	
			}//if
			
			if(vehicle.speed>0){
				etdStatusLane.occupancy=(float)(etdStatusLane.occupancy+vehicle.length/100.0/(vehicle.speed/3.6)*1000.0);
			}
			etdStatusLane.counting=etdStatusLane.counting+1;
			etdStatusLane.speed=etdStatusLane.speed+vehicle.speed;
			etdStatusLane.length=etdStatusLane.length+vehicle.length/100.0;
			if(vehicle.length<=0)
				etdStatusLane.unclassified=etdStatusLane.unclassified+1;
			etdStatusLane.totalMeasurements=1;
			etdStatusLane.correctMeasurements=1;
			
			//get the position of the length (class)
			int position=this.getClassificationPosition(((double)vehicle.length/(double)100),etd.getDeviceInformation().lLengthClassification);
			//increment the length position
			etdStatusLane.lengths[position]=etdStatusLane.lengths[position]+1;
			
			//speed
			//get the position of the speed (class)
			int speedposition=this.getClassificationPosition(vehicle.speed,etd.getDeviceInformation().lSpeedClassification);
			//increment the speed position
			etdStatusLane.speeds[speedposition]=etdStatusLane.speeds[speedposition]+1;
			etdStatusLane.speedxlength[speedposition][position]=etdStatusLane.speedxlength[speedposition][position]+1;
		}catch(Exception e){
			if(this.controller.device.getIdentifier().equalsIgnoreCase("etdtc-rzesz\u00f3w-2")){
				e.printStackTrace();
				art.servers.etdserver.Shared.println("Data Integration",e);
			}
		}
	}//addVehicleLaneSection
	
	/**
	 * Marks the clone offline and pushes it. Alarms are cleared only when getAlarm reports
	 * alarm_offline as zero or less, that is on entering offline, so later offline periods keep
	 * the clone's other alarms.
	 */
	private void offline(Etd etdclone)throws Exception{
		if(etdclone.getAlarm("alarm_offline")<=0 )
			etdclone.getDeviceAlarms().clear();
		etdclone.setAlarm("alarm_offline",true);
		// updateDevice receives the live device and the clone; its boolean result is only logged.
		boolean dif=art.servers.etdserver.Shared.model.updateDevice(this.controller.device,etdclone);
		System.out.println(etdclone.getIdentifier()+" - OFFLINE."+"DataIntegration: "+"DIF: "+dif);
	}
	
	private void online(Etd etdclone)throws Exception{
		// Logs only when the device comes back from offline or on this thread's first successful
		// integration.
		if(etdclone.alarms.alarm_offline>0 || this.firstTime){
			//the etd was off-line or this is the first integration
			firstTime=false;
			//log that the etd is online
			String message=Shared.getMessage("Etd online");
			Shared.println(this.name,message);
		}//if
		etdclone.setAlarm("alarm_offline",false);
		etdclone.setAlarm("alarm_invalid",false);
		boolean dif=art.servers.etdserver.Shared.model.updateDevice(this.controller.device,etdclone);
		art.servers.etdserver.Shared.println(name,"ONLINE."+"DataIntegration: "+Device.getDate(this.controller.device.getDeviceStatus().measurementTimestamp)+" - "+this.controller.device.getDeviceStatus().llane.size()+" - "+this.controller.device.getDeviceStatus().lsection.size()+" - "+this.controller.device.getDeviceStatus().period+" - "+this.controller.device.getDeviceStatus().total+" - "+"DIF: "+dif);
	}


}//class
