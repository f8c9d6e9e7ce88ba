/*
 * Polls an RTZ traffic server over a socket for one ETD device's measurements, turns each returned
 * period into device status, and publishes the results. The status carries per-lane failure
 * alarms, a lane total and per-section aggregates; it goes to the shared model, an in-memory
 * buffer and the data_traffic_raw table. run() drives two activities: a fixed-rate timer aligned
 * to the device period calls update(), while the main loop re-reads the RTZ server address,
 * controller and area from the timeless store and reopens the socket when needed. The socket, the
 * connected flag and lastTimestamp are shared between the timer thread and the loop thread. A
 * read/write mutex guards the buffer of recent statuses that getRealtimeTrafficData reads.
 */
package art.servers.etdserver.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.application.Application;
import art.library.model.devices.colors.areartz.RTZ32_Area;
import art.library.model.devices.colors.controller.RTZ32.RTZ32_Controller;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.RTZ_Failure;
import art.library.model.transactions.traces.Trace;
import art.library.persistence.Persistence;
import art.library.utils.common.NumberUtils;
import art.library.utils.common.TimeUtils;
import art.library.utils.synchro.Mutex;
import art.servers.ServerException;
import art.servers.etdserver.Shared;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ControllerRTZController extends ControllerEtd {

	private SimpleDateFormat sdh     	   = new SimpleDateFormat("HH:mm");

    /**
     * Opened by connect() from the polling loop and used by getTrafficData() on the timer thread;
     * disconnect() closes and nulls it after any failed update or a change of server address.
     */
    private Socket socket  				= null;
    private boolean connected  			= false;
    /**
     * Measurement timestamp of the last record in the previous response, sent as the timestamp
     * parameter of each request; it stays at 0 until a response with at least one record arrives.
     */
    private long lastTimestamp  		= 0;
    /**
     * Lets the first online or offline transition log its message even when the offline alarm
     * alone would not trigger it; whichever of online() or the failure path in update() runs first
     * clears it.
     */
    private boolean firstTime 			= true;
    
    private String serverAddress 		= "";
    private int serverPort 				= 0;
    /**
     * Read timeout in milliseconds applied to the socket, so a silent server makes the request
     * fail instead of blocking the timer thread.
     */
    private int serverTimeout 			= 30000;
    
    /**
     * Final status of each recent period, capped in addEtdStatus and filtered by time in
     * getRealtimeTrafficData; mutexEtdStatus guards every access.
     */
    private List<EtdStatus> letdStatus  = new ArrayList<>();
	private Mutex mutexEtdStatus        = new Mutex(); 

	/**
	 * Refreshed on each polling cycle by getColorsServer; a failed lookup keeps the previous
	 * value.
	 */
	private RTZ32_Controller rtz32 		= null;
    
	private RTZ32_Area rtz32Area 		= null;

	public RTZ32_Controller getRtz32() {
		return rtz32;
	}

	public RTZ32_Area getRtz32Area() {
		return rtz32Area;
	}
	
	/**
	 * Binds the controller to one ETD and builds its display name from the localized prefix and
	 * the device name.
	 */
	public ControllerRTZController(Etd etd){
		super(etd);        
        device 	   = etd;
        name 	   = Shared.getMessage("Controller etd") + " " + etd.information.name;
    }
	
	/**
	 * Runs until the thread is interrupted, exit is set or the device leaves the model. Updates
	 * happen on the timer, so a slow server request never delays the reconnect loop, and the wait
	 * is sliced into 50 ms sleeps so setting exit ends it quickly.
	 */
	@Override
	public void run() {
		Shared.getMessage("Running");;
		art.servers.Shared.println(Trace.getTraceInformation(
				art.servers.Shared.getApplicationName(), 
				name, 
				art.servers.Shared.getMessage("Starting"), 
				art.servers.Shared.getMessage("Success")), 
				true);

		long delay = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The first update fires one full period after the mark returned by thisperiod; e.g. with
		// period 60, a mark of 10:00:00 and now 10:00:25, ts is 10:01:00 and delay is 35 s.
		long ts = TimeUtils.thisperiod(device.getDeviceInformation().period) + (device.getDeviceInformation().period * 1000L);
		delay = ts - calendar.getTimeInMillis();

		Timer timer = new java.util.Timer();
		// Exceptions are swallowed because a java.util.Timer stops running all its tasks for good
		// once a task throws.
		timer.scheduleAtFixedRate(new TimerTask () {
			public void run () {
				try{
					update();
				}catch(Exception e){
				}
			}
		}, delay, device.getDeviceInformation().period * 1000);

		long startTimestamp;


		while(!isInterrupted() && !exit){
			startTimestamp = System.currentTimeMillis();

			try{
				
				if(art.servers.Shared.isServerEnabled()){
                
					// Runs on every cycle, so a changed server address closes the old socket
					// inside this call and the check below reconnects to the new address in the
					// same cycle.
					getColorsServer();
				
					if(!connected){
						connect();
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// If the clock moved backwards during the cycle, the start is pulled back to now so
			// the wait never exceeds the polling interval.
			if (startTimestamp > System.currentTimeMillis())
				startTimestamp = System.currentTimeMillis();
			// polling is in seconds; e.g. polling 5 waits until 5000 ms after this cycle started.
			long stopTimestamp = startTimestamp + device.getDeviceInformation().polling * 1000;// segundos
			while(System.currentTimeMillis() < stopTimestamp){
				if (exit) break;
				try {
					sleep(50);
				} catch (Exception e) {}
			}

			// Si el dispositivo ya no existe en el modelo
			if (!art.servers.Shared.model.existsDevice(device.getIdentifier())){
				art.servers.Shared.println(name, art.servers.Shared.getMessage("Device no longer exists"));
				exit = true;
			}
		}
		// The polling ends with the loop, and the socket to the RTZ server is closed.
		timer.cancel();
		try {
			disconnect();
		} catch (Exception e) {}
		art.servers.Shared.println(Trace.getTraceInformation(
				art.servers.Shared.getApplicationName(), 
				name, 
				art.servers.Shared.getMessage("Finishing"), 
				art.servers.Shared.getMessage("Success")), 
				true);
	}

	
	/**
	 * Returns buffered statuses whose measurement timestamp lies within [timestamp1, timestamp2],
	 * both ends included, oldest first; any error while reading gives whatever was collected,
	 * possibly an empty array.
	 */
	@Override
	public EtdStatus[] getRealtimeTrafficData(long timestamp1, long timestamp2){

		List<EtdStatus> list = new ArrayList<>();
		
		try {
			this.mutexEtdStatus.lockRead();
			for(EtdStatus etdStatus: letdStatus){
				if (timestamp1 <= etdStatus.measurementTimestamp && etdStatus.measurementTimestamp <= timestamp2)
					list.add(etdStatus);
			}
		} catch (Exception e) {
		} finally {
			this.mutexEtdStatus.releaseRead();
		}
		
		return list.toArray(new EtdStatus[0]);
	}

	/**
	 * Three lookups in the timeless store, each in its own try, so a failure in one leaves its
	 * fields unchanged and does not stop the others.
	 */
	private void getColorsServer() {
		// RECOGE EL ULTIMO SERVER RTZ
		try{
			List<Device> ldevice 	= DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), "type = '" + Application.class.getName() + "'"));

			for(Device device : ldevice) {
				if(device instanceof Application) {
					Application application = (Application) device;
					// When several stored applications have the rtz service name, the last one
					// read decides the address and port.
					if(application.getDeviceInformation().serverServiceName.equalsIgnoreCase("rtz")) {
						String serverAddress    = application.getDeviceInformation().serverAddress;
						int serverPort          = application.getDeviceInformation().serverPort;
						// Dropping the socket on a changed address or port makes run() open a new
						// connection to the new server.
						if(!(this.serverAddress.equalsIgnoreCase(serverAddress)) || this.serverPort != serverPort){
							disconnect();
						}
						this.serverAddress  = serverAddress;
						this.serverPort     = serverPort;
					}
				}
			}
		}catch(Exception ex2){}

		// RECOGE EL RTZSERVER 
		try{
			// The RTZ controller identifier is the device identifier without "etd-" (e.g. etd-12
			// gives 12), unless associatedDevice names another one.
			String identifier = device.getIdentifier().replaceAll("etd-","");
			if(device.getDeviceInformation().associatedDevice != null && device.getDeviceInformation().associatedDevice.length() > 0) {
				identifier = device.getDeviceInformation().associatedDevice;
			}	
			// Only the first matching record is used; when none matches, get(0) throws and rtz32
			// keeps its previous value.
			rtz32 = (RTZ32_Controller) ((DevicePersistenceTimeless) Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), "identifier='" + identifier + "'").get(0)).device;
		}catch(Exception ex2){}
		// RECOGE EL AREA RTZ
		try{
			// The first stored RTZ32_Area is taken, whatever its identifier.
			rtz32Area = (RTZ32_Area) DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), "type = '" + RTZ32_Area.class.getName() + "'")).get(0);
		}catch(Exception ex2){}
	}

    /**
     * Sends a get request with this controller's name as service, the language, the device
     * identifier and lastTimestamp over the current socket, and copies the returned values into an
     * EtdStatus array. Lane numbers are then rewritten from the configuration.
     */
    private EtdStatus[] getTrafficData() throws ServerException, SerializationException, Exception {
    	if(device.getDeviceInformation().number == 148){
    		int d = 0;
    	}
    	
    	String identifier = device.getIdentifier().replaceAll("etd-","");
		if(device.getDeviceInformation().associatedDevice != null && device.getDeviceInformation().associatedDevice.length() > 0) {
			identifier = device.getDeviceInformation().associatedDevice;
		}	
        InteropParameters parameters = new InteropParameters();
        parameters.addParameter(new InteropParameter("service", this.name));
        parameters.addParameter(new InteropParameter("operation", "getTrafficData"));
        parameters.addParameter(new InteropParameter("language", Shared.configuration.general.language));
        parameters.addParameter(new InteropParameter("device", identifier));
        parameters.addParameter(new InteropParameter("timestamp", String.valueOf(lastTimestamp)));
        InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters, socket);
        EtdStatus[] etdStatus = Arrays.copyOf(response.getValue(), response.getValue().length, EtdStatus[].class);

        
        // The last record is taken as the newest; an empty response throws
        // ArrayIndexOutOfBoundsException here, which update() handles as a failed update.
        lastTimestamp = etdStatus[etdStatus.length-1].measurementTimestamp;
        
        // ASIGNA EL NUMERO DE CARRIL CONFIGURADO SEGUN LA POSICION
        for(EtdStatus status: etdStatus){
        	// Lanes are renumbered by position, the i-th returned lane taking the number of the
        	// i-th configured lane; e.g. configured lanes 3 and 4 turn positions 0 and 1 into
        	// lanes 3 and 4. A record with more lanes than are configured throws and fails the
        	// whole update.
        	for(int i = 0; i < status.llane.size(); i++){
        		EtdStatusLane laneStatus = status.llane.get(i);
        		laneStatus.number  = device.getDeviceInformation().lLane.get(i).number;
        	}
        }
        
        return etdStatus;
    }

    /**
     * Runs on the timer thread once per period. Each record except the last is applied to its own
     * clone and pushed to the model and the database. The last one is applied to the snapshot
     * itself, buffered and published through online(). A failure in the request or in the final
     * step marks the device offline and closes the socket so run() reconnects.
     */
    private void update() throws Exception {
    	Etd etdclone = (Etd) Serialization.clone(device);
        try {
        	if(device.getDeviceInformation().number == 148){
        		int d = 0;
        	}
            EtdStatus[] letdStatus = getTrafficData();
        	if(device.getDeviceInformation().number == 10){
        		int d = 0;
        	}
            for(int i = 0; i < letdStatus.length - 1; i++) {
            	try{
	                EtdStatus etdStatus = letdStatus[i];
	                // Each earlier record gets a fresh clone of the untouched snapshot, so one
	                // period's status and alarms are not carried into the next object published.
	                Etd etdData = (Etd) Serialization.clone(etdclone);
	                EtdStatus previousEtdStatus = null;
	                // The previous record feeds the congestion and error rules; the first record
	                // has none, so those two rules cannot fire for it.
	                if(i > 0)
	                	previousEtdStatus = letdStatus[i-1];
	                updateEtdStatus(etdData, etdStatus, previousEtdStatus);
	                etdData.setAlarm("alarm_offline", false);
	                etdData.setAlarm("alarm_invalid", false);
	                // ACTUALIZO LA ULTIMA INFORMACION SOBRE LOS STATUS
	                etdData.setLastTimestampStatusUpdate(etdData.getDeviceStatus().measurementTimestamp);
	                Shared.model.updateDevice(etdData, etdData);
	                
	                addDataTrafficRaw(etdData);
	               
            	}catch(Exception ex){
            		art.servers.Shared.printstack(this.name, ex);
            	}
            }
            // The newest record is compared with the one before it; with a single record there is
            // no previous one.
            EtdStatus previousEtdStatus = null;
            if(letdStatus.length > 1)
            	previousEtdStatus = letdStatus[letdStatus.length-2];
            updateEtdStatus(etdclone, letdStatus[letdStatus.length-1], previousEtdStatus);
            addEtdStatus(etdclone.getDeviceStatus());
            addDataTrafficRaw(etdclone);
            online(etdclone);
        } catch (Exception ex) {
        	art.servers.Shared.printstack(this.name, ex);
        	// Logs only the first failure after being online (alarm_offline not positive) or a
        	// failure on the very first update, so a server that stays down does not log every
        	// period.
        	if (etdclone.alarms.alarm_offline <= 0 || this.firstTime) {
                this.firstTime = false;
                art.servers.Shared.getMessage("Etd offline");
                art.servers.Shared.println(name, ex);
        	}
            offline(etdclone);
            try {
                this.disconnect();
            } catch (Exception ex2) {}
        }
    }

    /**
     * On the transition to offline (alarm_offline not yet positive), all other alarms are cleared
     * first, so only the offline alarm stays set; repeated calls keep the alarms as they are and
     * set offline again.
     */
    private void offline(Etd etdclone) throws Exception {
    	if(etdclone.getAlarm("alarm_offline") <= 0) {
    		etdclone.getDeviceAlarms().clear();
    	}
    	etdclone.setAlarm("alarm_offline", true);
    	Shared.model.updateDevice(device, etdclone);
    }

    /**
     * Logs the return only when coming back from offline or on the first update, then clears the
     * offline and invalid alarms and publishes the snapshot against the live device.
     */
    private void online(Etd etdclone) throws Exception {
        if(etdclone.alarms.alarm_offline > 0 || this.firstTime) {
            this.firstTime = false;
            String msg = art.servers.Shared.getMessage("Etd online");
            art.servers.Shared.println(name, msg);
        }
    	etdclone.setAlarm("alarm_offline", false);
    	etdclone.setAlarm("alarm_invalid", false);
        Shared.model.updateDevice(device, etdclone);
    }

    /**
     * Appends under the write lock, so getRealtimeTrafficData never iterates the list while
     * entries are being removed.
     */
    private void addEtdStatus(EtdStatus etdStatus){
    	
    	try{
	    	this.mutexEtdStatus.lockWrite();
	    	// The buffer is a fixed-length FIFO of realTimeSavingPeriods entries; the oldest are
	    	// dropped when it is full, so a smaller period count configured at runtime also
	    	// shrinks an already larger list.
	    	while(letdStatus.size() >= device.getDeviceInformation().realTimeSavingPeriods){
	    		letdStatus.remove(0);
	    	}
	    	letdStatus.add(etdStatus);
    	}catch(Exception ex){
    	}finally{
	    	this.mutexEtdStatus.releaseWrite();
    	}
    }

    /**
     * Rebuilds the device's current status from one server record. It copies the timestamp and
     * period and adopts the record's lane list. It then checks each lane's failure against the
     * previous record's lane at the same position and adds each lane to the total and to every
     * configured section that lists it. Speed, length and distance are summed weighted by counting
     * and turned into averages at the end; occupancy stays a sum.
     */
    private void updateEtdStatus(Etd etdclone, EtdStatus etdStatusController, EtdStatus previousEtdStatusController) {
        try {
        	EtdStatus etdStatusCurrent = etdclone.getDeviceStatus();
            etdStatusCurrent.measurementTimestamp = etdStatusController.measurementTimestamp;
            etdStatusCurrent.period = etdclone.getDeviceInformation().period;
            
            etdStatusCurrent.llane.clear();
            // The record's list object is assigned, not copied, so the failure codes and rounded
            // occupancy set below also change the record itself.
            etdStatusCurrent.llane = etdStatusController.llane;
            // Sections are rebuilt from scratch on each call from the lanes of this record.
            etdStatusCurrent.lsection.clear();
            if(etdStatusCurrent.total == null)
            	etdStatusCurrent.total = new EtdStatusLane();
            emptyTotal(etdclone, etdStatusCurrent);
            // Stays 7 unless addLaneToTotal meets a lane with status 1, which sets it to 1.
            etdStatusCurrent.total.status = 7;
            int index = 0;
            for(EtdStatusLane laneStatus: etdStatusCurrent.llane) {
            	EtdStatusLane previousLaneStatus = null;
            	if(previousEtdStatusController != null) {
            		// Lanes are paired by position; if the previous record has fewer lanes, get
            		// throws and the catch below abandons the rest of this status.
            		previousLaneStatus = previousEtdStatusController.llane.get(index++);
            	}
            	updateAlarmsFailureLane(etdclone, laneStatus, previousLaneStatus);
                laneStatus.occupancy = NumberUtils.ajustarDecimales(laneStatus.occupancy, 1);
                addLaneToTotal(laneStatus, etdStatusCurrent);
                List<EtdInformationSection> lsectionInformation = getSectionInformationLane(etdclone.getDeviceInformation(), laneStatus.number);
	            for(EtdInformationSection sectionInformation: lsectionInformation){
	            	// A section is created when the first lane that belongs to it is added, so
	            	// sections with no lane in this record are absent from lsection.
	            	EtdStatusLane sectionStatus = etdStatusCurrent.getSection(sectionInformation.number);
	                if(sectionStatus == null) {
	                	sectionStatus = new EtdStatusLane();
	                	sectionStatus.number = sectionInformation.number;
	                	sectionStatus.status = 7;
	                	etdStatusCurrent.lsection.add(sectionStatus);
	                }
	                addLaneToSection(laneStatus, sectionStatus);
	            }
            }
            if(etdStatusCurrent.total.counting > 0) {
            	// Weighted average: lanes counting 10 at speed 50 and 30 at speed 90 give sum 500
            	// + 2700 = 3200, divided by 40 = 80. Length works the same way and is then divided
            	// by 10 and kept to one decimal.
            	etdStatusCurrent.total.speed = (int) (etdStatusCurrent.total.speed/etdStatusCurrent.total.counting);
            	etdStatusCurrent.total.length = etdStatusCurrent.total.length/etdStatusCurrent.total.counting;
            	etdStatusCurrent.total.distance = (double)etdStatusCurrent.total.distance/(double)etdStatusCurrent.total.counting;
            	etdStatusCurrent.total.occupancy = NumberUtils.ajustarDecimales(etdStatusCurrent.total.occupancy, 1);
            	etdStatusCurrent.total.length = NumberUtils.ajustarDecimales((float) (etdStatusCurrent.total.length/10.0), 1);
            	etdStatusCurrent.total.distance = NumberUtils.ajustarDecimales((float)etdStatusCurrent.total.distance, 1);
            	// Negative averages are clamped to zero.
            	if(etdStatusCurrent.total.length < 0)
	        		etdStatusCurrent.total.length = 0;
	        	if(etdStatusCurrent.total.distance < 0)
	        		etdStatusCurrent.total.distance = 0;
	        	if(etdStatusCurrent.total.speed < 0)
	        		etdStatusCurrent.total.speed = 0;
            }
            for(EtdStatusLane sectionStatus: etdStatusCurrent.lsection){
            	// As for the total, a section that counted no vehicles keeps its zero sums, since
            	// dividing them by a count of 0 would give NaN.
            	if(sectionStatus.counting > 0) {
            		sectionStatus.speed = (int) (sectionStatus.speed/sectionStatus.counting);
            		sectionStatus.length = sectionStatus.length/sectionStatus.counting;
            		sectionStatus.distance = sectionStatus.distance/sectionStatus.counting;
            	}
            	// Unlike the total, rounding, the division of length by 10 and clamping run for
            	// every section; in a section with no counts, length and distance stay zero.
            	sectionStatus.occupancy = NumberUtils.ajustarDecimales(sectionStatus.occupancy, 1);
            	sectionStatus.length = NumberUtils.ajustarDecimales((float) (sectionStatus.length/10.0), 1);
            	sectionStatus.distance = NumberUtils.ajustarDecimales((float)sectionStatus.distance, 1);
            	if(sectionStatus.length < 0)
            		sectionStatus.length = 0;
            	if(sectionStatus.distance < 0)
            		sectionStatus.distance = 0;
            	if(sectionStatus.speed < 0)
            		sectionStatus.speed = 0;
            }
        } catch (Exception ex) {
        	art.servers.Shared.printstack(name, ex);
        }
    }

	/**
	 * Writes one row per lane of the device's current status into data_traffic_raw over a new
	 * connection, built from the first historical persistence entry on each call. A row already
	 * present for the same identifier, time and lane is skipped, and the insert also ignores
	 * conflicting rows. A failing lane is logged and the next lane still runs.
	 */
	public void addDataTrafficRaw(Etd etdData) throws java.rmi.ServerException {

		Connection connection = null;
		PreparedStatement statement = null;
		
		try {
			
			Persistence dataPersistence = art.servers.Shared.controllerDatabase.getHistoricalPersistance().get(0);
			
			// Loads the JDBC driver class named in the persistence parameters before DriverManager
			// is asked for a connection.
			Class.forName(dataPersistence.parameters.driver);
			connection = DriverManager.getConnection(dataPersistence.parameters.connectionString, dataPersistence.parameters.user, dataPersistence.parameters.password);
			connection.setAutoCommit(true);
			
			EtdStatus etdStatus = etdData.getDeviceStatus();
			for (EtdStatusLane laneStatus : etdStatus.llane) {
				
				try {
					
					if(existsDataTrafficRaw(connection, etdData.getIdentifier(), etdStatus.measurementTimestamp, laneStatus.number))
						continue;
					
					String command = "INSERT INTO data_traffic_raw (identifier, datetime, detector, counting, occupancy, fault) VALUES (?,?,?,?,?,?) ON CONFLICT DO NOTHING";
					statement = connection.prepareStatement(command);
					statement.setString(1, etdData.getIdentifier());
					// The timestamp goes through toUTC, which keeps the instant, so the stored
					// wall-clock value is the local time the readers query. The existence check
					// must use the same conversion to match.
					statement.setTimestamp(2, new Timestamp(toUTC(etdStatus.measurementTimestamp)));
					statement.setInt(3, laneStatus.number);
					statement.setInt(4, laneStatus.counting);
					// Occupancy is truncated to an int; e.g. 12.7 is stored as 12.
					statement.setInt(5, (int)laneStatus.occupancy);
					// Failure code set by updateAlarmsFailureLane for this lane, 0 when no rule
					// matched.
					statement.setInt(6, laneStatus.failure);
					statement.executeUpdate();

				} catch (Exception ex) {
					art.servers.Shared.printstack(etdData.getIdentifier(), ex);
				} finally {
					try {
						// A new statement is prepared for each lane, so each one is closed here;
						// closing it again in the outer finally has no effect on a closed
						// statement.
						statement.close();
					} catch (Exception ex) {
					}
				} 
			}
		} catch (Exception e) {
			art.servers.Shared.printstack(etdData.getIdentifier(), e);
		} finally {
			try {
				statement.close();
			} catch (Exception ex) {
			}
			try {
				connection.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Check if data exists in database
	 * 
	 * @param connection
	 *            The database connection
	 * @param identifier
	 *            The identifier for ETDs
	 * @param timestamp
	 *            The timestamp for data
	 * @param lane
	 *            The lane number
	 * @return True if data exists or false otherwise
	 */
	public boolean existsDataTrafficRaw(Connection connection, String identifier, long timestamp, int lane) throws java.rmi.ServerException {
		// Any query error returns false, so the caller goes on to insert and leaves duplicates to
		// the insert's conflict clause.
		PreparedStatement statement = null;
		ResultSet resultset = null;
		try {
			String command = "SELECT counting FROM data_traffic_raw WHERE identifier=? AND datetime=? AND detector=?";
			statement = connection.prepareStatement(command);
			statement.setString(1, identifier);
			statement.setTimestamp(2, new Timestamp(toUTC(timestamp)));
			statement.setInt(3, lane);
			resultset = statement.executeQuery();
			// True when at least one row matches.
			return resultset.next();
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				resultset.close();
			} catch (Exception ex) {
			}
			try {
				statement.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The UTC instant is formatted as text, then parsed back in the local zone. The text carries
	 * its offset, so the same instant is returned. On any error the timestamp is returned
	 * unchanged.
	 */
	public Long toUTC(Long timestamp) {

		if (timestamp == null)
			return null;

		try {

			// The formatter is created on each call, so concurrent calls share no SimpleDateFormat
			// state.
			DateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
			String text = ISO8601DATEFORMAT.format(timestamp);

			ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
			Date t2 = ISO8601DATEFORMAT.parse(text);

			return t2.getTime();

		} catch (Exception ex) {
			return timestamp;
		}
	}

    /**
     * Returns at once when a socket is already open; otherwise opens one with the read timeout. On
     * failure disconnect() leaves the socket null and connected false, and the next polling cycle
     * tries again.
     */
    private void connect(){
        try{
            if(socket != null && connected)
                return;
            socket = new Socket(serverAddress, serverPort);
            socket.setSoTimeout(serverTimeout);
            connected = true;
        }
        catch(Exception e){
        	try{
                this.disconnect();
        	}catch(Exception ex2){}

        }
    }

    /**
     * Close errors, including a null socket, are ignored, so this can be called in any state and
     * always leaves the controller disconnected.
     */
    private void disconnect() throws ServerException,Exception {        

    	try{

    		socket.close();

    	}catch(Exception e){}

    	socket = null;
    	connected = false;        

    }

	/**
	 * Returns each configured section that lists the lane number, in configuration order; a
	 * section that lists the lane twice is returned twice, so the lane is added to it twice.
	 */
	private List<EtdInformationSection> getSectionInformationLane(EtdInformation etdInformation, int lane) {

		List<EtdInformationSection> lresult = new ArrayList<EtdInformationSection>();
		for(EtdInformationSection sectionInformation: etdInformation.lSection){
			for(Integer number: sectionInformation.llane){
				if(number == lane)
					lresult.add(sectionInformation);
			}
		}
		
		return lresult;
	}
	
	/**
	 * Gives the lane one failure code by checking rules in fixed order and stopping at the first
	 * match: 1 malfunction, 2 congestion, 3 sensor damage, 4 error, 6 detection problem, otherwise
	 * 0. Each outcome sets its own alarm and clears the other five, so with several lanes the
	 * device alarms reflect the last lane evaluated.
	 */
	private void updateAlarmsFailureLane(Etd etdclone, EtdStatusLane laneStatus, EtdStatusLane previousLaneStatus) {
		try{
			// More than one vehicle counted with no occupancy, e.g. counting 3 and occupancy 0.
			if(laneStatus.counting > 1 && laneStatus.occupancy <= 0.0f) {// MALFUNCTION
				laneStatus.failure = 1;
				etdclone.setAlarm("alarm_mf", true);
				etdclone.setAlarm("alarm_cm", false);
				etdclone.setAlarm("alarm_sd", false);
				etdclone.setAlarm("alarm_ac", false);
				etdclone.setAlarm("alarm_nc", false);
				etdclone.setAlarm("alarm_dp", false);
				return;
			}
			EtdInformationLane laneInformation = etdclone.getDeviceInformation().getLane(laneStatus.number);
			int imax = -1;
			if(laneInformation.rtz != null) {
				// The truncated division by 60 turns 1800 into 30; any value below 60 gives 0,
				// which disables the congestion rule because imax must be positive.
				imax = (int) (laneInformation.rtz.maximumMinuteIntensity / 60.0);
			}
			// Congestion needs counting above imax and a previous lane that also counted vehicles;
			// e.g. imax 30, counting 35 and previous counting 20 gives code 2.
			if(laneStatus.counting > imax && imax > 0 && (previousLaneStatus != null && previousLaneStatus.counting > 0)) {// CONGESTION
				laneStatus.failure = 2;
				etdclone.setAlarm("alarm_mf", false);
				etdclone.setAlarm("alarm_cm", true);
				etdclone.setAlarm("alarm_sd", false);
				etdclone.setAlarm("alarm_ac", false);
				etdclone.setAlarm("alarm_nc", false);
				etdclone.setAlarm("alarm_dp", false);
				return;
			}
			// Any lane status other than 1, or no correct measurements, gives code 3.
			if(laneStatus.status != 1 || laneStatus.correctMeasurements <= 0) {// SENSOR DAMAGE
				laneStatus.failure = 3;
				etdclone.setAlarm("alarm_mf", false);
				etdclone.setAlarm("alarm_cm", false);
				etdclone.setAlarm("alarm_sd", true);
				etdclone.setAlarm("alarm_ac", false);
				etdclone.setAlarm("alarm_nc", false);
				etdclone.setAlarm("alarm_dp", false);

				return;
			}
			// Vehicles counted now after the same lane had a status other than 1 in the previous
			// record.
			if(laneStatus.counting > 0 && (previousLaneStatus != null && previousLaneStatus.status != 1)) { // ERROR ALARM
				laneStatus.failure = 4;
				etdclone.setAlarm("alarm_mf", false);
				etdclone.setAlarm("alarm_cm", false);
				etdclone.setAlarm("alarm_sd", false);
				etdclone.setAlarm("alarm_ac", true);
				etdclone.setAlarm("alarm_nc", false);
				etdclone.setAlarm("alarm_dp", false);
				return;
			}

			// The occupancy threshold scales with the period; e.g. period 60 gives 6000.
			if(laneStatus.counting == 0 && laneStatus.occupancy >= etdclone.getDeviceInformation().period * 100){// Detection problem
				laneStatus.failure = 6;
				etdclone.setAlarm("alarm_mf", false);
				etdclone.setAlarm("alarm_cm", false);
				etdclone.setAlarm("alarm_sd", false);
				etdclone.setAlarm("alarm_ac", false);
				etdclone.setAlarm("alarm_nc", false);
				etdclone.setAlarm("alarm_dp", true);
				return;
			}

			//TODO nc no controlado 

			laneStatus.failure = 0;
			etdclone.setAlarm("alarm_mf", false);
			etdclone.setAlarm("alarm_cm", false);
			etdclone.setAlarm("alarm_sd", false);
			etdclone.setAlarm("alarm_ac", false);
			etdclone.setAlarm("alarm_nc", false);
			etdclone.setAlarm("alarm_dp", false);
		}catch(Exception e){
			// Any exception leaves the lane's failure code and the device alarms as they were
			// before this call.
			e.printStackTrace();
		}
	}

	/**
	 * Every lane increments totalMeasurements, but only status 1 lanes add to the sums; speed,
	 * length and distance are weighted by counting for the later average. The class arrays are
	 * summed over the total's sizes; a shorter lane array throws and the remaining array sums for
	 * that lane are skipped silently.
	 */
	private void addLaneToTotal(EtdStatusLane laneStatus, EtdStatus etdStatus) {
		
		etdStatus.total.totalMeasurements++;
		if(laneStatus.status == 1) { // SOLO SE SUMA LOS CARRILES BIEN
			
			etdStatus.total.status = 1;
			etdStatus.total.correctMeasurements++;

			etdStatus.total.counting += laneStatus.counting;
			etdStatus.total.speed += laneStatus.counting * laneStatus.speed;
			etdStatus.total.occupancy += laneStatus.occupancy;
			etdStatus.total.length += laneStatus.counting * laneStatus.length;
			etdStatus.total.distance += laneStatus.counting * laneStatus.distance;
			etdStatus.total.unclassified += laneStatus.unclassified;

			try{
				for(int i = 0; i < etdStatus.total.lengths.length; i++){
					etdStatus.total.lengths[i] += laneStatus.lengths[i];
				}
				for(int i = 0; i < etdStatus.total.speeds.length; i++){
					etdStatus.total.speeds[i] += laneStatus.speeds[i];
				}
				for(int i = 0; i < etdStatus.total.speedxlength.length; i++){
					for(int j = 0; j < etdStatus.total.speedxlength[i].length; j++){
						etdStatus.total.speedxlength[i][j] = etdStatus.total.speedxlength[i][j] + laneStatus.speedxlength[i][j];
					}
				}	       
			}catch(Exception ex){}

			if(laneStatus.congestionDetection)
				etdStatus.total.congestionDetection = true;

			if(laneStatus.wrongWayVehicleDetection)
				etdStatus.total.wrongWayVehicleDetection = true;

		}
	}

	/**
	 * Unlike the total, every lane is added whatever its status, and the section is marked status
	 * 1 with the lane counted as correct. Each lane with a non-zero failure adds a one-minute
	 * RTZ_Failure holding its code and lane number.
	 */
	private void addLaneToSection(EtdStatusLane laneStatus, EtdStatusLane sectionStatus) {

		sectionStatus.status = 1;
		sectionStatus.correctMeasurements += 1;
		sectionStatus.totalMeasurements++;
		sectionStatus.counting 	+= laneStatus.counting;
		sectionStatus.speed 	+= (laneStatus.counting * laneStatus.speed);
		sectionStatus.occupancy += laneStatus.occupancy;
		sectionStatus.length 	+= (laneStatus.counting * laneStatus.length);
		sectionStatus.distance 	+= (laneStatus.counting * laneStatus.distance);
		sectionStatus.unclassified 	+= laneStatus.unclassified;
		// UNICO QUE NO SE HACE AVERAGE, SE SUMAN SIEMPRE, AUNQUE EL DETECTOR HAYA FALLADO
		for(int i = 0; i < sectionStatus.lengths.length; i++) {
			sectionStatus.lengths[i] += laneStatus.lengths[i];
		}
		for(int i = 0; i < sectionStatus.speeds.length; i++) {
			sectionStatus.speeds[i] += laneStatus.speeds[i];
		}
		for(int i = 0; i < sectionStatus.speedxlength.length; i++) {
			for(int j = 0; j < sectionStatus.speedxlength[i].length; j++) {
				sectionStatus.speedxlength[i][j] += laneStatus.speedxlength[i][j]; 
			}
		}
		if(laneStatus.failure > 0){
			RTZ_Failure rtzFailure = new RTZ_Failure();
			rtzFailure.code = (int) laneStatus.failure;
			rtzFailure.detector = laneStatus.number;
			rtzFailure.minutes = 1;
			sectionStatus.lfailure.add(rtzFailure);
		}

		if(laneStatus.congestionDetection)
			sectionStatus.congestionDetection = true;

		if(laneStatus.wrongWayVehicleDetection)
			sectionStatus.wrongWayVehicleDetection = true;

	}

	/**
	 * Resets the total and sizes its class arrays from the configured length and speed
	 * classifications, speedxlength being speeds by lengths, which sets the bounds addLaneToTotal
	 * loops over.
	 */
	private void emptyTotal(Etd etdclone, EtdStatus etdStatus) {
		etdStatus.total.totalMeasurements = 0;
		etdStatus.total.correctMeasurements = 0;
		etdStatus.total.status = 7;
		etdStatus.total.counting = 0;
		etdStatus.total.speed = 0;
		etdStatus.total.occupancy = 0;
		etdStatus.total.length = 0;
		etdStatus.total.distance = 0;
		etdStatus.total.unclassified = 0;
		etdStatus.total.congestionDetection = false;
		etdStatus.total.wrongWayVehicleDetection = false;
		etdStatus.total.lengths = new int[etdclone.getDeviceInformation().lLengthClassification.size()];
		for(int l = 0; l < etdStatus.total.lengths.length; l++)
			etdStatus.total.lengths[l] = 0;

		etdStatus.total.speeds = new int[etdclone.getDeviceInformation().lSpeedClassification.size()];
		for(int s = 0; s < etdStatus.total.speeds.length; s++)
			etdStatus.total.speeds[s] = 0;

		etdStatus.total.speedxlength = new int[etdclone.getDeviceInformation().lSpeedClassification.size()][etdclone.getDeviceInformation().lLengthClassification.size()];
		for(int s = 0; s < etdStatus.total.speeds.length; s++){
			for(int l = 0; l < etdStatus.total.lengths.length; l++){
				etdStatus.total.speedxlength[s][l] = 0;
			}
		}
	}
}
