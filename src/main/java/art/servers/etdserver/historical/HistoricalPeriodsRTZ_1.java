/*
 * Builds a bucketed aggregation of one traffic counter's (Etd) measurements over a time range,
 * reported for one lane, one section or the device total. generate reads the newest stored device
 * record and the raw per-detector rows, rebuilding one EtdStatus per timestamp; generateAux
 * instead takes the status inside each stored device snapshot. Both call initialise on the first
 * device found, which aligns the range and allocates one empty EtdStatus per bucket in lEtdStatus.
 * Records are grouped by bucket into Register objects, whose aggregation writes merged sums into
 * those slots before the slots are copied into an EtdStatusAggregation. Fields such as etd,
 * register and lEtdStatus are set during a run and never reset.
 */
package art.servers.etdserver.historical;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusAggregationLane;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.EtdStatusSection_RTZ;
import art.library.model.devices.etd.status.RTZ_Failure;
import art.library.utils.common.NumberUtils;
import art.servers.ServerException;
import art.servers.Shared;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HistoricalPeriodsRTZ_1 {

	/**
	 * Device snapshot whose information supplies the period, sections and name; the first one read
	 * triggers initialise.
	 */
	private Etd etd = null;
	
	private String identifier = null;
	
	/**
	 * Lane to report; the copy step uses it first when it is 0 or above, before section and before
	 * the total.
	 */
	private int lane = -1;
	
	/**
	 * Section to report; 0 or above also marks the response as a section result.
	 */
	private int section = -1;
	
	/**
	 * Start of the range in epoch milliseconds: truncated to the minute by the constructor, then
	 * moved down to a bucket boundary by initialise.
	 */
	private long timestamp1 = 0;
	
	/**
	 * End of the range; records later than this are never bucketed.
	 */
	private long timestamp2 = 0;
	
	private String name = null;
	
	private String language = null;
	
	/**
	 * Bucket length, used as seconds since every bucket step multiplies it by 1000; 0 asks
	 * initialise to use the device period.
	 */
	private int aggregationPeriod = 0;
	
	/**
	 * Device period captured by initialise; generateAux compares each later snapshot against it.
	 */
	private int etdPeriod = 0;
		
	/**
	 * Bucket count, so valid positions run from 0 to numberOfPeriods - 1.
	 */
	private int numberOfPeriods = 0;

	/**
	 * Bucket being filled; in generate it carries over between loop iterations so the previous
	 * bucket can be closed when the position changes.
	 */
	private Register register = null;
	
	/**
	 * One slot per bucket, allocated by initialise and written by Register.aggregation; until then
	 * it is empty, so the copy loops add nothing.
	 */
	private EtdStatus[] lEtdStatus = new EtdStatus[0];	
	
	/**
	 * Only truncates both timestamps to the whole minute in the default calendar, e.g.
	 * 10:07:42.500 becomes 10:07:00.000; checks on the range wait for initialise, which needs the
	 * device period.
	 */
	public HistoricalPeriodsRTZ_1(String identifier, int lane, int section, long timestamp1, long timestamp2, int aggregationPeriod, String language) {
		
		
		// Adjust timestamp1
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(timestamp1);
		calendar1.set(Calendar.SECOND, 0);
		calendar1.set(Calendar.MILLISECOND, 0);

		// Adjust timestamp2
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(timestamp2);
		calendar2.set(Calendar.SECOND, 0);
		calendar2.set(Calendar.MILLISECOND, 0);
		
		this.identifier = identifier;
		this.lane = lane;
		this.section = section;
		this.timestamp1 = calendar1.getTimeInMillis();
		this.timestamp2 = calendar2.getTimeInMillis();
		this.aggregationPeriod = aggregationPeriod;
		this.language = language;
	}
	
	
	/**
	 * Aggregates from stored device snapshots: each DEVICES row holds a serialized
	 * DevicePersistenceHistorical whose device status gives one measurement. Throws
	 * ServerException when no device is found or the snapshots' periods differ.
	 */
	public EtdStatusAggregation generateAux()  throws ServerException {
		
		EtdStatusAggregation etdStatusAggregation = null;
		
		// Prepare the select
		ResultSet resultset = null;
						
		try  {					
			
			// Calculate dates
			long dateFrom = this.timestamp1 - 5*60*1000;
			// The query window is widened by 5 minutes before and 10 minutes after, and by delta
			// more at the top, e.g. an end of 11:00 reads up to 12:10. These use the constructor's
			// timestamps because initialise has not run yet; the range check below drops the extra
			// records.
			long dateTo = this.timestamp2 + 10*60*1000;
		
			// One hour margin for the upper bound
			long delta = 60*60*1000;
			
			// Escape quotes in identifier
			String safeIdentifier = (this.identifier == null) ? null : this.identifier.replace("'", "''");
			
			// Generate the subquery
			String subquery = "SELECT value " + 
					"FROM DEVICES " + 
					"WHERE identifier = '" + safeIdentifier + "' AND " +
					"type = '" + Etd.class.getName() + "' AND " + 
					" timestamp >= " + dateFrom + " AND timestamp <= " + (dateTo + delta) + " " +
					"ORDER BY timestamp ASC";
						
			// Execute query on first historical persistence
		    resultset = Shared.controllerDatabase.getHistoricalPersistance().get(0).executeQuery(subquery);
		    
			// Hastable for filter
			HashMap<Long, Long> hmeasurement = new HashMap<>();
			// Register of each bucket
			HashMap<Integer, Register> mregister = new HashMap<>();
			
			// Process results
			while (resultset.next())  {
				
				// Deserialize
				String value = resultset.getString(1);
								
				// The first record carrying a device runs initialise, which needs etd set; a
				// record whose device deserializes to null leaves etd null, so the next record is
				// tried as the first again.
				if (this.etd == null) {
															
					this.etd = (Etd)((DevicePersistenceHistorical)Serialization.deserialize(DevicePersistenceHistorical.class, value)).device;

					// Check if initialization needed
					if (this.etd != null) {
						initialise();
						this.name = this.etd.getDeviceInformation().getName();
					}
					
				} else {
					
					// this.etd is replaced by each later record with a device, so the name and
					// sections used afterwards come from the newest record read.
					Etd etdRecord = (Etd)((DevicePersistenceHistorical)Serialization.deserialize(DevicePersistenceHistorical.class, value)).device;

					if (etdRecord != null) {
						
						// A single snapshot with a different period ends the whole call; the outer
						// catch rethrows the ServerException unchanged.
						this.etd = etdRecord;
						// All records must share the same integration period
						if (this.etd.getDeviceInformation().period != this.etdPeriod)						
							throw new ServerException(Shared.getMessage(language, "Selected time range has several integration periods"));
						
						// Get etd name if not available
						if (this.name == null)
							this.name = etd.getDeviceInformation().getName();
					}					
				}
				
				// A failure on one record, for example a status that cannot be read, is printed
				// and only that record is skipped.
				try {
					// Get device status					
					EtdStatus status = this.etd.getDeviceStatus();
										
					// Check if the timestamp is in the requested range and not exists in aggregation
					if (status.measurementTimestamp >= this.timestamp1 && status.measurementTimestamp <= this.timestamp2 &&
							!hmeasurement.containsKey(status.measurementTimestamp)) {
						
						// Add to hashtable for filter
						hmeasurement.put(status.measurementTimestamp, status.measurementTimestamp);
														
						// Get period, set -1 if out of range and ignore
						int position = (int)((status.measurementTimestamp - this.timestamp1) / (this.aggregationPeriod * 1000L));
						// Example: timestamp1 at 10:00 and aggregationPeriod 900 give 900000 ms
						// per bucket, so a measurement at 10:20 lands in position 1200000 / 900000
						// = 1. Division truncates toward zero, so the sign check keeps earlier
						// times out of bucket 0; a measurement exactly on an aligned timestamp2
						// gives numberOfPeriods and is dropped by the range test.
						if (status.measurementTimestamp - this.timestamp1 < 0)
							position = -1;
						
						// Check if inside range
						if (position >= 0 && position < this.numberOfPeriods) {
							
							// Set register. Records come in the order they were stored, so a
							// delayed record can belong to a bucket already met: each bucket keeps
							// its Register, and all are aggregated after the loop.
							this.register = mregister.get(position);
							// Snapshots come in storage order, so a bucket can be revisited later;
							// the map keeps one Register per position instead of closing buckets
							// on the fly.
							if (this.register == null) {
								this.register = new Register(position);
								mregister.put(position, this.register);
							}
							
							// Keyed by measurement time, and hmeasurement already admits each time
							// only once per call.
							this.register.mstatus.put(status.measurementTimestamp, status);					
						} 
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}	// End while
			
			// Check if etd exists
			if (this.etd == null)
				throw new ServerException("No data available in selected time range");
				
			// Process the aggregation of each bucket
			for (Register bucket : mregister.values())
				bucket.aggregation();
			
			// Prepare response object
			etdStatusAggregation = new EtdStatusAggregation();
			// Buckets that received no record get no Register, so their slot keeps status 0 and no
			// lanes.
			etdStatusAggregation.device = this.identifier;
			etdStatusAggregation.name = this.name;
			// The section flag depends only on section; with section below 0 the reported number
			// is the lane, which is -1 for a total request.
			etdStatusAggregation.section = this.section >= 0;
			if (etdStatusAggregation.section)
				etdStatusAggregation.number = this.section;
			else
				etdStatusAggregation.number = this.lane;
			etdStatusAggregation.timestamp1 = this.timestamp1;
			etdStatusAggregation.timestamp2 = this.timestamp2;
			etdStatusAggregation.aggregationPeriod = this.aggregationPeriod;
		
			// Copy data
			for (EtdStatus status : this.lEtdStatus) {				
				// Source precedence: the requested lane, else the requested section, else the
				// device total, read from each bucket slot in time order.
				EtdStatusAggregationLane data = new EtdStatusAggregationLane();
				data.timestamp = status.measurementTimestamp;
				if (this.lane >= 0)
					data.lane = status.getLane(this.lane);
				else if (etdStatusAggregation.section)
					data.lane = status.getSection(this.section);
				else
					data.lane = status.total;					
				etdStatusAggregation.ldata.add(data);
			}

			// Round speed and calculate failures
			for (int i = 0; i < etdStatusAggregation.ldata.size(); i++) {

				EtdStatusAggregationLane statuslane = etdStatusAggregation.ldata.get(i);
				EtdStatusAggregationLane stateBeforeLane = null;
				if (i > 0)
					stateBeforeLane = etdStatusAggregation.ldata.get(i - 1);
												
				// Empty buckets or a lane or section missing in a slot get an empty EtdStatusLane,
				// so every entry has a lane object. Math.rint rounds half to even, so 42.5 becomes
				// 42 and 43.5 becomes 44.
				if (statuslane.lane == null)
					statuslane.lane = new EtdStatusLane();
				else {
					// Add speed integral value
					statuslane.lane.speed = Math.rint(statuslane.lane.speed);
					
					// Calculate failure value
					calculateFailureValue(stateBeforeLane, statuslane);					
				}				
			}
		
		} catch (ServerException serverException) {
			// Capture exception
			serverException.printStackTrace();
			// Throw exception
			throw serverException;
		} catch (Exception exception) {				
			// Capture exception
			exception.printStackTrace();
			// Throw exception
			throw new ServerException(exception);
		} finally {
			// Close result set
			try { resultset.close(); } catch(Exception e) { }			
		}
		
									
		return etdStatusAggregation;
	}
	
	
	/**
	 * Aggregates from raw per-detector rows: builds one EtdStatus per timestamp, closes buckets in
	 * time order and adds RTZ figures for section requests. Opens its own JDBC connection, closed
	 * in the finally block together with the statement and result set.
	 */
	public EtdStatusAggregation generate()  throws ServerException {
		
		
		EtdStatusAggregation etdStatusAggregation = null;
		
		// Prepare the select
		ResultSet resultset = null;
		PreparedStatement preparedStatement = null;
		Connection connection = null;
				
		try  {					
		
			// Create direct connection
			connection = DriverManager.getConnection(Shared.controllerDatabase.getHistoricalPersistance().get(0).parameters.connectionString, 
					Shared.controllerDatabase.getHistoricalPersistance().get(0).parameters.user, 
					Shared.controllerDatabase.getHistoricalPersistance().get(0).parameters.password);
									
			// Calculate dates
			long dateFrom = this.timestamp1 - 5*60*1000;
			// Same widened window as generateAux; here dateTo is an exclusive bound of the raw-row
			// query and dateFrom is also the lower bound of the device query.
			long dateTo = this.timestamp2 + 10*60*1000;
		
			// Generate the subquery
			String subquery = "SELECT value " + 
					"FROM DEVICES " + 
					"WHERE identifier = ? AND " +
					"type = '" + Etd.class.getName() + "' AND " + 
					" timestamp >= " + dateFrom + " " +
					"ORDER BY timestamp DESC LIMIT 1";

			// Prepare the SQL sentence
			preparedStatement = connection.prepareStatement(subquery);        
			// ORDER BY timestamp DESC LIMIT 1 returns at most one row: the newest DEVICES record
			// at or after dateFrom, which can lie after the requested range.
			preparedStatement.setString(1, this.identifier);
			
			// Execute the SQL sentence and set the results			
			resultset = preparedStatement.executeQuery();
			
			// Process results
			while (resultset.next())  {
				
				// Deserialize
				String value = resultset.getString(1);
								
				// Runs at most once, since at most one row is returned; initialise aligns the
				// range and allocates the buckets before any raw row is read, and the raw-row loop
				// reads etd's period and sections.
				if (this.etd == null) {
															
					this.etd = (Etd)((DevicePersistenceHistorical)Serialization.deserialize(DevicePersistenceHistorical.class, value)).device;

					// Check if initialization needed
					if (this.etd != null) { 
						initialise();
						
						// Get etd name if not available
						if (this.name == null)
							this.name = etd.getDeviceInformation().getName();
					}
					
				} 
			}
			
			// Free resources
			resultset.close();				
			// The statement variable is reused for the second query, so it is closed first.
			preparedStatement.close();
									
			// Generate the subquery
			subquery = "SELECT datetime, detector, counting, occupancy, fault " + 
					"FROM data_traffic_raw " +  
					"WHERE  identifier = ? " +
							"AND datetime>=? " +
							"AND datetime<? " +
					"ORDER BY datetime ASC, detector ASC";

			// Prepare the SQL sentence
			preparedStatement = connection.prepareStatement(subquery);        
			
			// Execute the SQL sentence and set the results
			preparedStatement.setString(1, this.identifier);
			// Rows are ordered by datetime then detector, so all detectors of one time arrive
			// together and times arrive in ascending order.
			preparedStatement.setTimestamp(2, new Timestamp(dateFrom));
			preparedStatement.setTimestamp(3, new Timestamp(dateTo));
			resultset = preparedStatement.executeQuery();
			

			// lstatus keeps first-seen, hence ascending, order for the bucket pass; hstatus finds
			// the EtdStatus of a time already seen so later detectors join it.
			List<EtdStatus> lstatus = new ArrayList<>();						
			HashMap<Long, EtdStatus> hstatus = new HashMap<>();
			// Hastable for filter
			HashMap<Long, Long> hmeasurement = new HashMap<>();
			
			// Process results
			while (resultset.next())  {
				
				// Get values				
				long datetime = resultset.getTimestamp(1).getTime();
				int detector = resultset.getInt(2);
				int counting = resultset.getInt(3);
				int occupancy = resultset.getInt(4);
				int failure = resultset.getInt(5);
				
				// Get or create etd status
				EtdStatus status = hstatus.get(datetime);
				// The first row of a time creates the EtdStatus and seeds both its first lane and
				// its total; later rows append a lane and add into the total. Example: detectors 1
				// and 2 at 10:01 counting 12 and 8 give total.counting 20 with correct and total
				// measurements 2.
				if (status == null) {
					status = new EtdStatus();
					status.status = 1;
					status.measurementTimestamp = datetime;
					status.period = etd.getDeviceInformation().period;
					
					// Add lane status
					EtdStatusLane statusLane = new EtdStatusLane();
					statusLane.number = detector;
					statusLane.correctMeasurements = 1;
					statusLane.totalMeasurements = 1;
					statusLane.counting = counting;
					// Rows with failure code 1 still add to counting but not to countingNoMF,
					// which keeps its default.
					if (failure != 1)
						statusLane.countingNoMF = counting;
					statusLane.status = 1;
					statusLane.occupancy = occupancy;
					statusLane.failure = failure;				
					status.llane.add(statusLane);
				
					// Add total status
					status.total = new EtdStatusLane();
					status.total.number = detector;	// Total contains detector number instead of 0;
					status.total.correctMeasurements = 1;
					status.total.totalMeasurements = 1;
					status.total.counting = counting;
					if (failure != 1)
						status.total.countingNoMF = counting;
					status.total.status = 1;
					status.total.occupancy = occupancy;
					// Each failing row is recorded on the total as an RTZ_Failure for its
					// detector; a repeated code and detector only raises minutes.
					if (failure > 0)
						addFailure(failure, detector, status.total);						
						
					// Add to section status					
					for (EtdInformationSection section : etd.getDeviceInformation().lSection) {
						// Get detector section
						for (Integer sectionLane : section.llane) {
							// A detector listed in several sections is added to each of them.
							if (sectionLane.intValue() == detector) {
								// Search section status
								EtdStatusLane statusSection = status.getSection(section.number);
								if (statusSection == null) {
									statusSection = new EtdStatusLane();
									statusSection.number = section.number;
									// Status 7 is only provisional: addLaneToSection sets it to 1
									// straight away.
									statusSection.status = 7;
									status.lsection.add(statusSection); 
								}							
								addLaneToSection(statusLane, statusSection);								
							}							
						}							
					}
	
					// Keyed by the exact millisecond, so rows differing by any amount of time form
					// separate statuses.
					hstatus.put(datetime, status);					
					lstatus.add(status);
					
				} else {
					// Add lane status
					EtdStatusLane statusLane = new EtdStatusLane();
					statusLane.number = detector;
					statusLane.correctMeasurements = 1;
					statusLane.totalMeasurements = 1;
					statusLane.counting = counting;
					if (failure != 1)
						statusLane.countingNoMF = counting;
					statusLane.status = 1;
					statusLane.occupancy = occupancy;
					statusLane.failure = failure;				
					status.llane.add(statusLane);;
					
					// Add total status
					status.total.correctMeasurements++;
					status.total.totalMeasurements++;
					status.total.counting += counting;
					if (failure != 1)
						status.total.countingNoMF += counting;
					status.total.status = 1;
					status.total.occupancy += occupancy;
					if (failure > 0)
						addFailure(failure, detector, status.total);
					
					// Add to section status					
					for (EtdInformationSection section : etd.getDeviceInformation().lSection) {
						// Get detector section
						for (Integer sectionLane : section.llane) {
							if (sectionLane.intValue() == detector) {
								// Search section status
								EtdStatusLane statusSection = status.getSection(section.number);
								if (statusSection == null) {
									statusSection = new EtdStatusLane();
									statusSection.number = section.number;
									statusSection.status = 7;
									status.lsection.add(statusSection); 
								}							
								addLaneToSection(statusLane, statusSection);								
							}							
						}							
					}										
				}											
			}
						
			// Statuses arrive in ascending time, so buckets are reached in order and a bucket is
			// complete once a later position appears.
			for (EtdStatus status : lstatus) {
		
				try {
					// Check if the timestamp is in the requested range and not exists in aggregation
					if (status.measurementTimestamp >= this.timestamp1 && status.measurementTimestamp <= this.timestamp2 &&
							!hmeasurement.containsKey(status.measurementTimestamp)) {
						
						// Add to hashtable for filter
						hmeasurement.put(status.measurementTimestamp, status.measurementTimestamp);
														
						// Get period, set -1 if out of range and ignore
						int position = (int)((status.measurementTimestamp - this.timestamp1) / (this.aggregationPeriod * 1000L));
						if (status.measurementTimestamp - this.timestamp1 < 0)
							position = -1;
						
						// Check if inside range
						if (position >= 0 && position < this.numberOfPeriods) {
							
							// Set register
							if (this.register == null)
								this.register = new Register(position);
							else {								
								// A new position closes the previous bucket immediately; the one
								// still open when the loop ends is aggregated below.
								if (this.register.position != position) {
									// Process aggregation and start the new one
									this.register.aggregation();									
									this.register = new Register(position);
								}
							}
							
							this.register.mstatus.put(status.measurementTimestamp, status);					
						} 
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}	
				
			}
						
			// Check if etd exists
			if (this.etd == null)
				throw new ServerException("No data available in selected time range");
				
			// Process last aggregation if exists
			if (this.register != null) {
				// Closes the last bucket; with no in-range status register stays null and every
				// slot stays empty.
				this.register.aggregation();
			}
			
			// Prepare response object
			etdStatusAggregation = new EtdStatusAggregation();
			etdStatusAggregation.device = this.identifier;
			etdStatusAggregation.name = this.name;
			etdStatusAggregation.section = this.section >= 0;
			if (etdStatusAggregation.section)
				etdStatusAggregation.number = this.section;
			else
				etdStatusAggregation.number = this.lane;
			etdStatusAggregation.timestamp1 = this.timestamp1;
			etdStatusAggregation.timestamp2 = this.timestamp2;
			etdStatusAggregation.aggregationPeriod = this.aggregationPeriod;
		
			// Copy data
			for (EtdStatus status : this.lEtdStatus) {				
				EtdStatusAggregationLane data = new EtdStatusAggregationLane();
				data.timestamp = status.measurementTimestamp;
				if (this.lane >= 0)
					data.lane = status.getLane(this.lane);
				else if (etdStatusAggregation.section)
					data.lane = status.getSection(this.section);
				else
					data.lane = status.total;					
				etdStatusAggregation.ldata.add(data);
			}

			// Add rtz section data if necessary
			for (int i = 0; i < etdStatusAggregation.ldata.size(); i++) {

				EtdStatusAggregationLane statuslane = etdStatusAggregation.ldata.get(i);
				EtdStatusAggregationLane stateBeforeLane = null;
				if (i > 0)
					stateBeforeLane = etdStatusAggregation.ldata.get(i - 1);
								
				if (statuslane.lane == null)
					statuslane.lane = new EtdStatusLane();
				else {
					// Add speed integral value
					statuslane.lane.speed = Math.rint(statuslane.lane.speed);
					
					// RTZ figures are only built for section requests whose aggregation period is
					// longer than the device period; other requests get only the speed rounding.
					if (etdStatusAggregation.section && etdStatusAggregation.aggregationPeriod > this.etd.getDeviceInformation().period) {
						
						// Calculate failure value
						calculateFailureValue(stateBeforeLane, statuslane);
						
						statuslane.lane.rtzSectionData = new EtdStatusSection_RTZ();
						
						statuslane.lane.rtzSectionData.ipm = statuslane.lane.countingNoMF;
						// Example: occupancy 1800 over 15 correct measurements with period 60
						// gives 1800 * 10 / 900 = 20.0, then passed through
						// NumberUtils.ajustarDecimales with 2.
						statuslane.lane.rtzSectionData.topm = statuslane.lane.occupancy * 10.0F / (statuslane.lane.correctMeasurements * this.etd.getDeviceInformation().period) ;
						statuslane.lane.rtzSectionData.topm = NumberUtils.ajustarDecimales(statuslane.lane.rtzSectionData.topm, 2);;
						try {
							// A missing section or rtz block raises inside this try, is printed,
							// and leaves the remaining RTZ fields as they were.
							EtdInformationSection section = this.etd.getDeviceInformation().getSection(this.section);						
							// Example: ipm 150, IS 20 and aggregationPeriod 900 give 150 * 100 /
							// (20 * 900 / 60) = 15000 / 300 = 50.
							statuslane.lane.rtzSectionData.A = statuslane.lane.rtzSectionData.ipm * 100.0 /
									(section.rtz.IS * this.aggregationPeriod / 60.0);
							// Example: topm 30, ipm 150, Tp 720 and aggregationPeriod 900 give 150
							// * 720 / 540000 = 0.2, times 100 is 20, so C = 30 - 20 = 10; a
							// negative result is raised to 0 below.
							statuslane.lane.rtzSectionData.C = statuslane.lane.rtzSectionData.topm - (statuslane.lane.rtzSectionData.ipm * section.rtz.Tp / (this.aggregationPeriod * 60.0 * 10.0)) * 100.0;
							if (statuslane.lane.rtzSectionData.C < 0)
								statuslane.lane.rtzSectionData.C = 0;
							// Example: A 50, C 10 and Kc 100 give (100 - 50) * 10 * 0.01 = 5, so
							// qrpm below is 50 + 5 = 55.
							statuslane.lane.rtzSectionData.B = (100.0 - statuslane.lane.rtzSectionData.A) * statuslane.lane.rtzSectionData.C * (section.rtz.Kc / 10000.0);							
							statuslane.lane.rtzSectionData.qrpm = statuslane.lane.rtzSectionData.A + statuslane.lane.rtzSectionData.B;							
							statuslane.lane.rtzSectionData.qrpm = NumberUtils.ajustarDecimales(statuslane.lane.rtzSectionData.qrpm, 2);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
				}				
			}
		
		} catch (ServerException serverException) {
			// Capture exception
			serverException.printStackTrace();
			// Throw exception
			throw serverException;
		} catch (Exception exception) {				
			// Capture exception
			exception.printStackTrace();
			// Throw exception
			throw new ServerException(exception);
		} finally {
			// Close result set
			try { resultset.close(); } catch(Exception e) { }			
			// Close statement
			try { preparedStatement.close(); } catch(Exception e) { }
			// free connection
			try { connection.close(); } catch(Exception e) { }									
		}
		
									
		return etdStatusAggregation;
	}
	
	
	/**
	 * Adds one lane into a section: counts are summed, while speed, length and distance are summed
	 * weighted by the lane's counting, so the section holds sums rather than averages. The array
	 * loops take the section's array sizes and index the lane's arrays the same way, so both must
	 * have matching dimensions.
	 */
	private void addLaneToSection(EtdStatusLane statusLane, EtdStatusLane statusSection) {
		
		statusSection.status = 1;						
		statusSection.correctMeasurements++;
		statusSection.totalMeasurements++;
		statusSection.counting += statusLane.counting; 
		// Counts from a lane with failure code 1 stay out of the section's countingNoMF, as for
		// lanes and the total.
		if (statusLane.failure != 1)
			statusSection.countingNoMF += statusLane.counting;
		statusSection.speed += statusLane.counting * statusLane.speed;
		statusSection.occupancy += statusLane.occupancy;
		statusSection.length += statusLane.counting * statusLane.length; 
		statusSection.distance += statusLane.counting * statusLane.distance;
		statusSection.unclassified += statusLane.unclassified;			
		for (int i = 0; i < statusSection.lengths.length; i++)
			statusSection.lengths[i] += statusLane.lengths[i];
		for (int i = 0; i < statusSection.speeds.length; i++)
			statusSection.speeds[i] += statusLane.speeds[i];
		for (int i = 0; i < statusSection.speedxlength.length; i++) {
			for (int j = 0; j < statusSection.speedxlength[i].length; j++)
				statusSection.speedxlength[i][j] += statusLane.speedxlength[i][j];
		}
		// Add failure to section
		if (statusLane.failure > 0)
			addFailure(statusLane.failure, statusLane.number, statusSection);
		// Add section special data
		if (statusLane.congestionDetection)
			statusSection.congestionDetection = true;						
		// Congestion and wrong-way flags are only ever switched on here, so one flagged lane flags
		// the section.
		if (statusLane.wrongWayVehicleDetection)
			statusSection.wrongWayVehicleDetection = true;
	}
	
	
	/**
	 * Holds the statuses of one bucket keyed by measurement time; aggregation merges them into one
	 * and writes the result into the outer lEtdStatus[position], so initialise must have run and
	 * position must be below numberOfPeriods.
	 */
	private class Register {

		public HashMap<Long, EtdStatus> mstatus = new HashMap<>();
		public int position = 0;
		
		public Register(int position) {			
			this.position = position;
		}
		
		
		public void aggregation() {
	
			int totalMeasurements = 0;
			int correctMeasurements = 0;
				
			// This is the expected record count per bucket. A bucket with fewer is not correct in
			// total.
			totalMeasurements = aggregationPeriod / etd.getDeviceInformation().period;
		
			// Example: aggregationPeriod 900 with device period 60 expects 15 records. A Register
			// only exists after a put, so get(0) has an element; HashMap order decides which
			// status becomes the base, not time, and that base is mutated in place into the bucket
			// result.
			List<EtdStatus> lstatus = new ArrayList<>(this.mstatus.values());
		
			// Base etd status object
			EtdStatus etdStatus = lstatus.get(0);				
		
			
			// Set failures at lane level			
			for (int i = 0; i < etdStatus.llane.size(); i++) {
				// Each base lane records its own failure in its lfailure list, tagged with its
				// lane number.
				if (etdStatus.llane.get(i).failure > 0) {
					addFailure(etdStatus.llane.get(i).failure, etdStatus.llane.get(i).number, etdStatus.llane.get(i));					
				}
			}	
		
			// Set failures at section levels
			for (int i = 0; i < etdStatus.lsection.size(); i++) {
				if (etdStatus.lsection.get(i).failure > 0) {
					
				}
				
			}	
			
			// Set other failures
			for (int i = 0; i < etdStatus.llane.size(); i++) {
				// Find correct values
				for (int j = 1; j < lstatus.size(); j++) {
					try {
						// Matched by lane number; a record lacking that lane throws, and the empty
						// catch skips it for this lane.
						EtdStatusLane statusLaneOther = lstatus.get(j).getLane(etdStatus.llane.get(i).number);
						if (statusLaneOther.correctMeasurements > 0) {
							if (statusLaneOther.failure > 0) {
								addFailure(statusLaneOther.failure, statusLaneOther.number, etdStatus.llane.get(i));
							}							
						}
					} catch (Exception e) {}					
				}			
			}

			// Process lanes						
			for (int i = 0; i < etdStatus.llane.size(); i++) {				
				// Counts start from the base lane's own values so the other records add onto them.
				int totalMeasurementsLane = etdStatus.llane.get(i).totalMeasurements;
				int correctMeasurementsLane = etdStatus.llane.get(i).correctMeasurements;			
				int apuntes = 1;
				// Speed is summed weighted by counting, the base record's own too, and divided by
				// the total count below.
				etdStatus.llane.get(i).speed *= etdStatus.llane.get(i).counting;
				
				// Find correct values
				for (int j = 1; j < lstatus.size(); j++) {
					
					try {
						// A matched lane always adds its measurement counts, but its values only
						// when it has at least one correct measurement.
						EtdStatusLane statusLaneOther = lstatus.get(j).getLane(etdStatus.llane.get(i).number);
						totalMeasurementsLane += statusLaneOther.totalMeasurements;
						correctMeasurementsLane += statusLaneOther.correctMeasurements;
						if (statusLaneOther.correctMeasurements > 0) {
							apuntes++;
							etdStatus.llane.get(i).counting += statusLaneOther.counting;
							if (statusLaneOther.failure != 1)
								etdStatus.llane.get(i).countingNoMF += statusLaneOther.countingNoMF;
							etdStatus.llane.get(i).speed += statusLaneOther.counting * statusLaneOther.speed;
							etdStatus.llane.get(i).occupancy += statusLaneOther.occupancy;
						}
					} catch(Exception e) {}				
				}
				
				// Example: base 10 vehicles at 80 and another record with 30 at 60 give (800 +
				// 1800) / 40 = 65; a zero count leaves the summed value.
				if (etdStatus.llane.get(i).counting > 0)
					etdStatus.llane.get(i).speed /= etdStatus.llane.get(i).counting;
				correctMeasurements = Math.max(correctMeasurements, correctMeasurementsLane);
				
				// Add values to the position
				try {
					EtdStatusLane statusLane = etdStatus.llane.get(i);
					// The base lane object itself, carrying bucket-wide counts, is appended to the
					// slot, so the slot shares it with the base status.
					statusLane.correctMeasurements = correctMeasurementsLane;
					statusLane.totalMeasurements = totalMeasurementsLane;
					
					HistoricalPeriodsRTZ_1.this.lEtdStatus[position].llane.add(statusLane);
				} catch (Exception e) {
					e.printStackTrace();
				}								
			}							
			
			// Process Sections
			for (int i = 0; i < etdStatus.lsection.size(); i++) {
				
				// Sections merge like lanes but without speed; countingNoMF skips only records
				// whose section failure is 1.
				int correctMeasurementsSection = etdStatus.lsection.get(i).correctMeasurements;	
				int totalMeasurementsSection = etdStatus.lsection.get(i).totalMeasurements;	
				int apuntes = 0;
				
				// Find correct values
				for (int j = 1; j < lstatus.size(); j++) {
					
					try {
						EtdStatusLane statusSectionOther = lstatus.get(j).getSection(etdStatus.lsection.get(i).number);
						totalMeasurementsSection += statusSectionOther.totalMeasurements;
						correctMeasurementsSection += statusSectionOther.correctMeasurements;
						if (statusSectionOther.correctMeasurements > 0) {
							apuntes++;
							etdStatus.lsection.get(i).counting += statusSectionOther.counting;
							if (statusSectionOther.failure != 1)
								etdStatus.lsection.get(i).countingNoMF += statusSectionOther.countingNoMF;
							etdStatus.lsection.get(i).occupancy += statusSectionOther.occupancy;							
						}
					} catch(Exception e) {
					}				
				}
				
				correctMeasurements += correctMeasurementsSection;
				
				// Redondeo length y distance
				int length = (int)(etdStatus.lsection.get(i).length * 10);
				// Truncates toward zero to one decimal, e.g. 4.87 becomes 48 and then 4.8.
				etdStatus.lsection.get(i).length = length / 10.0;				
				int distance = (int)(etdStatus.lsection.get(i).distance * 10);
				etdStatus.lsection.get(i).distance = distance / 10.0;

				
				// Add values to the position
				try {
					EtdStatusLane statusSection = etdStatus.lsection.get(i);
					statusSection.correctMeasurements = correctMeasurementsSection;
					statusSection.totalMeasurements = totalMeasurementsSection;
					
					HistoricalPeriodsRTZ_1.this.lEtdStatus[position].lsection.add(statusSection);
				} catch (Exception e) {
				}								
			}			
			
						
			// Process Total
			
			// Find correct values
			int apuntes = 0;
			// Speed is weighted by counting here and divided by the merged counting further down,
			// as for lanes.
			etdStatus.total.speed *= etdStatus.total.counting;
			for (int j = 1; j < lstatus.size(); j++) {
				try {
								
					etdStatus.total.totalMeasurements += lstatus.get(j).total.totalMeasurements;	
					etdStatus.total.correctMeasurements += lstatus.get(j).total.correctMeasurements;
					if (lstatus.get(j).total.correctMeasurements > 0) {
						apuntes++;
						etdStatus.total.counting += lstatus.get(j).total.counting;
						if (lstatus.get(j).total.failure != 1)
							etdStatus.total.countingNoMF += lstatus.get(j).total.countingNoMF;
						// Other records' total failures are merged through addFailure, so the same
						// code and detector raise minutes instead of adding entries.
						for (RTZ_Failure failure : lstatus.get(j).total.lfailure)
							addFailure(failure.code, failure.detector, etdStatus.total);
						etdStatus.total.unclassified += lstatus.get(j).total.unclassified;
						etdStatus.total.speed += lstatus.get(j).total.counting * lstatus.get(j).total.speed;
						etdStatus.total.occupancy += lstatus.get(j).total.occupancy;
						
						for (int k = 0; k < etdStatus.total.lengths.length; k++)
							etdStatus.total.lengths[k] += lstatus.get(j).total.lengths[k];
						for (int k = 0; k < etdStatus.total.speeds.length; k++)
							etdStatus.total.speeds[k] += lstatus.get(j).total.speeds[k];
						for (int k = 0; k < etdStatus.total.speedxlength.length; k++) {
							for (int l = 0; l < etdStatus.total.speedxlength[k].length; l++)
								etdStatus.total.speedxlength[k][l] += lstatus.get(j).total.speedxlength[k][l];
						}	
						
					}
				} catch(Exception e) {
				}				
			}		
								
			
			// Add values to the position
			try {
				
				if (etdStatus.total != null) {						
					if (etdStatus.total.counting > 0)
						etdStatus.total.speed /= etdStatus.total.counting;
					// Redondeo length y distance					
					int length = (int)(etdStatus.total.length * 10);
					etdStatus.total.length = length / 10.0;
					int distance = (int)(etdStatus.total.distance * 10);
					etdStatus.total.distance = distance / 10.0;
					
					// The merged total replaces the slot's total, and the status checks below read
					// it from the slot.
					HistoricalPeriodsRTZ_1.this.lEtdStatus[position].total = etdStatus.total;									
					
					
					System.out.println(HistoricalPeriodsRTZ_1.this.lEtdStatus[position].getCorrectLanes() + " - " + HistoricalPeriodsRTZ_1.this.lEtdStatus[position].llane.size() + " - " + position);
					
					// Example: 15 expected but 14 records in the bucket gives status 7 even if
					// every record was correct.
					if (lstatus.size() >= totalMeasurements && HistoricalPeriodsRTZ_1.this.lEtdStatus[position].total.correctMeasurements == HistoricalPeriodsRTZ_1.this.lEtdStatus[position].total.totalMeasurements)
						HistoricalPeriodsRTZ_1.this.lEtdStatus[position].total.status = 1;
					else
						HistoricalPeriodsRTZ_1.this.lEtdStatus[position].total.status = 7;
						
					// The bucket counts as correct only with enough records and every lane
					// reported correct by getCorrectLanes.
					if (lstatus.size() >= totalMeasurements && HistoricalPeriodsRTZ_1.this.lEtdStatus[position].getCorrectLanes() == HistoricalPeriodsRTZ_1.this.lEtdStatus[position].llane.size())
						HistoricalPeriodsRTZ_1.this.lEtdStatus[position].status = 1;
					else
						HistoricalPeriodsRTZ_1.this.lEtdStatus[position].status = 7;					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}							
		}
	}
	
	
	/**
	 * Counts a failure per code and detector pair: an existing entry with the same pair has its
	 * minutes raised by one, e.g. code 2 on detector 3 goes from 4 to 5 minutes; otherwise a new
	 * entry starts at 1. Every matching entry is raised, not just the first.
	 */
	private void addFailure(int failureInput, int detector, EtdStatusLane statusLane) {
		
		boolean add = true;
		for (RTZ_Failure failure : statusLane.lfailure) {
			if (failure.code == failureInput && failure.detector == detector) {
				failure.minutes++;
				add = false;
			}
		}
		
		if (add) {
			RTZ_Failure failure = new RTZ_Failure();
			failure.code = failureInput;
			failure.detector = detector;
			failure.minutes = 1;
			statusLane.lfailure.add(failure);
		}
		
	}
	
	
	/**
	 * Sets the lane's failure to 0 and tallies its failure entries by code 1 to 6; exceptions are
	 * printed and swallowed.
	 */
	private void calculateFailureValue(EtdStatusAggregationLane stateBeforeLane, EtdStatusAggregationLane statuslane) {
		
		try {
						
			// Reset failure value
			statuslane.lane.failure = 0;
												
			int nMFs = 0;
			int nCMs = 0;
			int nSDs = 0;
			int nACs = 0;
			int nNCs = 0;
			int nDPs = 0;
			
			// Calculate number of different failures for the lane
			for (RTZ_Failure failure : statuslane.lane.lfailure) {
				// Code 1 is tallied only for the lane's own detector, the other codes for any
				// detector.
				if (failure.code == 1 && failure.detector == statuslane.lane.number)
					nMFs++;
				else if (failure.code == 2)
					nCMs++;
				else if (failure.code == 3)
					nSDs++;
				else if (failure.code == 4)
					nACs++;
				else if (failure.code == 5)
					nNCs++;	
				else if (failure.code == 6)
					nDPs++;	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	

	/**
	 * Runs once per call when the first device is read: derives the bucket length, aligns the
	 * range and allocates the empty slots that Register.aggregation fills. Throws ServerException
	 * for a bad period, a reversed range or too many buckets.
	 */
	private void initialise() throws ServerException, Exception {		
		
		this.etdPeriod = this.etd.getDeviceInformation().period;
		
		if (this.aggregationPeriod == 0)
			this.aggregationPeriod = this.etdPeriod;

		// Example: 900 % 60 is 0 and passes, while 90 with a device period of 60 is rejected.
		if (this.aggregationPeriod % this.etdPeriod != 0)
			throw new ServerException(Shared.getMessage(this.language, "Selected period must be multiple of traffic counter period"));
		
		// Check timestamps
		if (this.timestamp1 > this.timestamp2)
			throw new ServerException(Shared.getMessage(this.language, "From timestamp must be lower than to timestamp"));
		
		// Adjust timestamp1 to aggregationPeriod limits
		if (this.aggregationPeriod < 24 * 60 * 60) {
			
			// Adjust timestamp1		
			this.timestamp1 = this.timestamp1 -  this.timestamp1 % (this.aggregationPeriod * 1000L);
			
			// Adjust timestamp2
			long time = this.timestamp2 - this.timestamp2 % (this.aggregationPeriod * 1000L);
			System.out.println("1.Initialise: " + new Date(this.timestamp1).toString() + " - " + new Date(this.timestamp2).toString() + " - " + new Date(time).toString());
			// The floored time never exceeds timestamp2, so this only holds when they are equal
			// and timestamp2 keeps its value. Example: 10:07 to 11:05 with 900 s buckets gives
			// 10:00 and 11:05, and the count below is 65 / 15 = 4, so 11:00 to 11:05 is not
			// bucketed.
			if (time >= this.timestamp2)
				this.timestamp2 = time;
			System.out.println("2.Initialise: " + new Date(this.timestamp1).toString() + " - " + new Date(this.timestamp2).toString() + " - " + new Date(time).toString());
		} else {
			// Adjust timestamp1		
			this.timestamp1 = this.timestamp1 -  this.timestamp1 % (this.aggregationPeriod * 1000L);
			
			// Adjust timestamp2
			this.timestamp2 = this.timestamp2 -  this.timestamp2 % (this.aggregationPeriod * 1000L);
		 }
		
		// Calculate number of periods
		this.numberOfPeriods = (int)((this.timestamp2 - this.timestamp1) / (this.aggregationPeriod * 1000L));
		
		// The count uses integer division, so a partial span at the end adds no bucket; above
		// 133920 buckets the request is refused.
		if (this.numberOfPeriods > 133920)
			throw new ServerException(Shared.getMessage(this.language, "Result would produce too much registers. Select lower date range or higher period"));
			
		// Create base register data			
		this.lEtdStatus = new EtdStatus[this.numberOfPeriods];
		// Slots start at timestamp1 and step by one bucket; status 0 marks a slot no record has
		// reached.
		long timestamp = this.timestamp1;
		
		for (int i = 0; i < this.numberOfPeriods; i++) {
			this.lEtdStatus[i] = new EtdStatus();
			this.lEtdStatus[i].measurementTimestamp = timestamp;
			this.lEtdStatus[i].status = 0;
			this.lEtdStatus[i].period = this.aggregationPeriod;			
			// Increase timestamp
			timestamp += this.aggregationPeriod * 1000L;
		}		
	}
}
