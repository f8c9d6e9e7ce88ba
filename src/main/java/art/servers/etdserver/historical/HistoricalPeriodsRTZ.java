/*
 * Builds a time-bucketed aggregation of traffic counter (Etd) data for one lane, one section or
 * the whole station over a requested time range. The constructor truncates the range to whole
 * minutes. generate or generateAux then reads a stored device snapshot, and initialise aligns the
 * range to the aggregation period and creates one empty EtdStatus per bucket in lEtdStatus.
 * Samples are grouped into Register objects by bucket index, and each Register.aggregation folds
 * its samples into the matching lEtdStatus entry, using addFailure and addLaneToSection to merge
 * failure records and lane data. generate takes its samples from raw per-detector rows and also
 * derives RTZ section indicators, while generateAux takes them from the device status stored in
 * each snapshot.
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

/**
 * Each instance holds the state of a single query. etd, the aligned timestamps, numberOfPeriods
 * and lEtdStatus are filled during the first generate or generateAux call and are not reset, so a
 * second call on the same instance works on the already populated buckets.
 */
public class HistoricalPeriodsRTZ
{
    /**
     * Device configuration taken from a stored snapshot. It supplies the sample period, the
     * lane-to-section mapping and the RTZ parameters, and Register.aggregation reads it too, so it
     * must be set before any register is aggregated.
     */
    private Etd etd = null;
    private String identifier = null;
    /**
     * lane and section select what each output row reports. A negative value means not selected,
     * and a selected lane takes precedence over a selected section when rows are built.
     */
    private int lane = -1;
    private int section = -1;
    /**
     * Range bounds in epoch milliseconds; the constructor truncates them to whole minutes and
     * initialise later aligns them to the aggregation period.
     */
    private long timestamp1 = 0;
    private long timestamp2 = 0;
    private String name = null;
    private String language = null;
    /**
     * Bucket length in seconds, multiplied by 1000 wherever it meets milliseconds; 0 means use the
     * device's own period, which initialise fills in.
     */
    private int aggregationPeriod = 0;
    private int etdPeriod = 0;
    /**
     * Number of buckets between the aligned timestamps; a sample whose bucket index falls outside
     * 0 to numberOfPeriods - 1 is dropped.
     */
    private int numberOfPeriods = 0;
    /**
     * Register currently being filled. generate keeps only one open at a time, while generateAux
     * uses this field as a temporary for the per-bucket registers it keeps in a map.
     */
    private Register register = null;

    /**
     * One aggregated status per bucket, indexed by bucket position; it stays empty until
     * initialise sizes it, and the output rows are read from it in order.
     */
    private EtdStatus [] lEtdStatus = new EtdStatus[0];

    /**
     * Zeroing seconds and milliseconds makes both bounds whole minutes, for example 10:07:42.500
     * becomes 10:07:00.000. Nothing else is validated here; initialise checks the order of the
     * bounds once the device period is known.
     */
    public HistoricalPeriodsRTZ (String identifier, int lane, int section, long timestamp1, long timestamp2, int aggregationPeriod, String language)
    {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timestamp1);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MILLISECOND, 0);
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

    public EtdStatusAggregation generate() throws ServerException
    {
        PreparedStatement preparedStatement = null;
        ResultSet dbresultset = null;
        Connection conn = null;
        try
        {
        	
        	// The connection parameters come from the first configured historical persistence; the
        	// connection, statement and result set are all closed in the finally block.
        	conn = DriverManager.getConnection (Shared.controllerDatabase.getHistoricalPersistance().get(0).parameters.connectionString, Shared.controllerDatabase.getHistoricalPersistance().get(0).parameters.user, Shared.controllerDatabase.getHistoricalPersistance().get(0).parameters.password);
        	
            //obtener informacion del contador
            long timestampStart = timestamp1 - (1000 * 300);
            // The raw window reaches 5 minutes before and 10 minutes after the minute-truncated
            // bounds. Rows outside the exact range are read, but only samples inside [timestamp1,
            // timestamp2] are bucketed later.
            long timestampEnd = timestamp2 + (1000 * 600);
            // Only the newest device snapshot since timestampStart is read (DESC LIMIT 1). It supplies
            // the configuration (sections, period, name) used to interpret the raw rows.
            String query = "SELECT value FROM DEVICES"
                         + " WHERE "
                         + "identifier = ? AND "
                         + "type = '" + Etd.class.getName() + "' AND "
                         + " timestamp >= " + timestampStart
                         + " ORDER BY timestamp DESC LIMIT 1";
            
            preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, identifier);
            dbresultset = preparedStatement.executeQuery();
            while (dbresultset.next())
            {
                String deviceJson = dbresultset.getString(1);
                // With LIMIT 1 the loop runs at most once, and the null check keeps the first
                // deserialized device.
                if (etd==null)
                {
                    
                    etd = (Etd)((DevicePersistenceHistorical)Serialization.deserialize(DevicePersistenceHistorical.class, deviceJson)).device;
                    if (etd != null)
                    {
                        // initialise must run here, before the raw rows are read, because it sets
                        // numberOfPeriods and creates the lEtdStatus buckets that the registers
                        // write into.
                        initialise();
                        if (name == null)
                        {
                            name = etd.getDeviceInformation().getName();
                        }
                    }
                }
            }
            dbresultset.close();
            preparedStatement.close();
            
            // Ordering by datetime keeps all detectors of one instant together and the instants
            // ascending, which the single-register bucketing below relies on; within one instant,
            // lanes are added in detector order.
            query = "SELECT datetime, detector, counting, occupancy, fault FROM data_traffic_raw"
            		+ " WHERE "
            		+ " identifier = ? AND "
            		+ "datetime>=? AND datetime<?" 
            		+ " ORDER BY datetime ASC, detector ASC";

            preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, identifier);
            // The window is half-open: a row whose datetime equals timestampEnd is excluded.
            preparedStatement.setTimestamp(2, new Timestamp(timestampStart));
            preparedStatement.setTimestamp(3, new Timestamp(timestampEnd));
            
            preparedStatement.toString();
            dbresultset = preparedStatement.executeQuery();
            List<EtdStatus> lstatus = new ArrayList<EtdStatus>();
            HashMap<Long,EtdStatus> hstatus = new HashMap<Long, EtdStatus>();
            HashMap<Long, Long> hmeasurement = new HashMap<Long, Long>();
            while (dbresultset.next())
            {
                
                long measurementTimestamp = dbresultset.getTimestamp(1).getTime();
                int detector = dbresultset.getInt(2);
                int counting = dbresultset.getInt(3);
                int occupancy = dbresultset.getInt(4);
                int failure = dbresultset.getInt(5);
                // Rows are grouped per instant. hstatus maps a measurement timestamp to its
                // EtdStatus, and lstatus keeps the same objects in first-seen order.
                EtdStatus status = hstatus.get(measurementTimestamp);
                
                
                // First row of an instant: creates the status with this detector as its first lane
                // and seeds the station total from it, including total.number, which keeps this
                // detector's number.
                if (status == null)
                {
                    status = new EtdStatus();
                    status.status = 1;
                    status.measurementTimestamp = measurementTimestamp;
                    // status.period is the device's sample period, not the aggregation period used
                    // for buckets.
                    status.period = etd.getDeviceInformation().period;
                    EtdStatusLane estatus = new EtdStatusLane();
                    estatus.number = detector;
                    estatus.correctMeasurements = 1;
                    estatus.totalMeasurements = 1;
                    estatus.counting = counting;
                    // A row with failure code 1 still adds to counting but not to countingNoMF, so
                    // countingNoMF stays 0 for that lane; the same rule applies to the total and,
                    // in addLaneToSection, to sections.
                    if(failure!=1)
                    	estatus.countingNoMF = counting;
                    estatus.status =1;
                    estatus.occupancy = occupancy;
                    estatus.failure = failure;
                    
                    status.llane.add(estatus);
                    
                    status.total = new EtdStatusLane();
                    status.total.number = detector;
                    status.total.correctMeasurements = 1;
                    status.total.totalMeasurements = 1;
                    status.total.counting = counting;
                    if(failure!=1)
                    	status.total.countingNoMF = counting;
                    status.total.status = 1;
                    status.total.occupancy = occupancy;
                    // Any nonzero failure is recorded on the total with a minute count. The lane
                    // keeps only its code in estatus.failure, and Register.aggregation records it
                    // in the lane's own list later.
                    if(failure>0){
                    	addFailure(failure, detector, status.total);
                    }
                    // A detector is added to every configured section whose lane list contains it,
                    // so one detector can feed several sections. The local lane and section
                    // variables shadow the fields, and comparing the Integer with the int detector
                    // unboxes it, so values are compared.
                    for(EtdInformationSection section : etd.getDeviceInformation().lSection)
                    {
                        for(Integer lane : section.llane)
                        {
                            if(lane == detector)
                            {
                                EtdStatusLane statusSection = status.getSection(section.number);
                                if(statusSection == null)
                                {
                                    statusSection = new EtdStatusLane();
                                    statusSection.number = section.number;
                                    // A new section starts with status 7, and addLaneToSection
                                    // sets it to 1 as soon as a lane is added.
                                    statusSection.status = 7;
                                    status.lsection.add(statusSection);
                                }
                                addLaneToSection(estatus,statusSection);
                            }
                        }
                    }
                    hstatus.put(measurementTimestamp,status);
                    lstatus.add(status);
                } else {//deberian coincidir los timestamp mirar si hay otros sensores para esa misma fecha
                    EtdStatusLane estatus = new EtdStatusLane();
                    estatus.number = detector;
                    estatus.correctMeasurements = 1;
                    estatus.totalMeasurements = 1;
                    estatus.counting = counting;
                    if(failure!=1)
                    	estatus.countingNoMF = counting;
                    estatus.occupancy = occupancy;
                    estatus.status = 1;
                    estatus.failure = failure;
                    
                    status.llane.add(estatus);
                    // The total counts one measurement per row, so for an instant with 4 detector
                    // rows, total.totalMeasurements and total.correctMeasurements both end at 4.
                    status.total.correctMeasurements+=1;
                    status.total.totalMeasurements += 1;
                    status.total.counting += counting;
                    if(failure!=1)
                    	status.total.countingNoMF += counting;
                    status.total.status = 1;
                    status.total.occupancy += occupancy;
                    if(failure>0){
                    	addFailure(failure, detector, status.total);
                    }

                    for(EtdInformationSection section : etd.getDeviceInformation().lSection)
                    {
                        for(Integer lane : section.llane)
                        {
                            if(lane == detector)
                            {
                                EtdStatusLane statusSection = status.getSection(section.number);
                                if(statusSection == null)
                                {
                                    statusSection = new EtdStatusLane();
                                    statusSection.number = section.number;
                                    statusSection.status = 7;
                                    status.lsection.add(statusSection);
                                }
                                addLaneToSection(estatus,statusSection);
                            }
                        }
                    }
                }
            }
            
            // Second pass over the instants in ascending time: each one is mapped to a bucket and
            // handed to a register.
            for(EtdStatus status : lstatus)//lista de medidas por instante
            {
                try
                {
                    // timestamp1 and timestamp2 here are the values aligned by initialise, and
                    // hmeasurement ensures that each instant is bucketed once.
                    if (status.measurementTimestamp >= timestamp1 && status.measurementTimestamp <= timestamp2 && !hmeasurement.containsKey(status.measurementTimestamp))
                    {
                        hmeasurement.put(status.measurementTimestamp, status.measurementTimestamp);
                        // Index of the aggregation bucket this sample falls into: with timestamp1
                        // at 10:00, a 900 s period and a sample at 10:31, the offset is 1,860,000
                        // ms, so position is 1,860,000 / 900,000 = 2 (the 10:30 bucket).
                        int position = (int)((status.measurementTimestamp - timestamp1) / (aggregationPeriod * 1000L));
                        // Integer division truncates toward zero, so an instant less than one
                        // period before timestamp1 would otherwise get position 0; forcing -1
                        // keeps it out.
                        if ((status.measurementTimestamp - timestamp1) < 0)
                        {
                            position = -1;
                        }
                        // The upper bound excludes the end instant. With timestamp1 at 10:00,
                        // timestamp2 at 11:00 and a 900 s period, numberOfPeriods is 4, so an
                        // instant at 11:00 gets position 4 and is dropped.
                        if (position >= 0 && position < numberOfPeriods)
                        {
                            // Because instants arrive in ascending order, a change of position
                            // means the previous bucket is complete. That bucket is aggregated
                            // into lEtdStatus before a new register is opened for the new
                            // position.
                            if (register == null)
                            {
                                register = new Register(position);
                            } else
                            if (register.position != position)
                            {
                                register.aggregation();
                                register = new Register(position);
                            }
                            // Keyed by measurement timestamp, so one register holds each instant
                            // once.
                            register.mstatus.put(status.measurementTimestamp, status);
                        }
                    }
                }
                catch (Exception exception)
                {
                    // An instant that fails is printed and skipped; the remaining instants are
                    // still bucketed.
                    exception.printStackTrace();
                }
            }
            // With no stored snapshot, etd stays null and the request fails with this message
            // instead of returning empty buckets.
            if (etd == null)
            {
                throw new ServerException("No data available in selected time range");
            }
            
            // The last open register has not been aggregated by the loop, since aggregation
            // happens only on a change of position.
            if (register != null)
            {
                register.aggregation();
            }
            
            EtdStatusAggregation response = new EtdStatusAggregation();
            response.device = identifier;
            response.name = name;
            // The response flags section mode when a section is selected, and number then reports
            // that section. Otherwise number reports the lane, which is negative when neither is
            // selected.
            response.section = section >= 0;
            if (response.section)
            {
                response.number = section;
            } else
            {
                response.number = lane;
            }
            response.timestamp1 = timestamp1;
            response.timestamp2 = timestamp2;
            response.aggregationPeriod = aggregationPeriod;

            // One output row per bucket, in bucket order, including buckets that received no
            // samples. Each row takes the selected lane, else the selected section, else the
            // station total of that bucket.
            for(EtdStatus status : lEtdStatus)
            {
                EtdStatusAggregationLane data = new EtdStatusAggregationLane();
                data.timestamp = status.measurementTimestamp;
                if (lane >= 0)
                {
                    data.lane = status.getLane(lane);
                } else
                {
                    if (response.section)
                    {
                        data.lane = status.getSection(section);
                    } else
                    {
                        data.lane = status.total;
                    }
                }
                response.ldata.add(data);
            }
            for (int i = 0; i < response.ldata.size(); i++)
            {
                EtdStatusAggregationLane currentData = response.ldata.get(i);
                EtdStatusAggregationLane previousData = null;
                if(i > 0)
                {
                    previousData = response.ldata.get(i-1);
                }
                // A bucket without data for the selection yields a null lane, which is replaced by
                // an empty EtdStatusLane so every row has one.
                if(currentData.lane==null)
                {
                    currentData.lane = new EtdStatusLane();
                }
                else{
                    // Math.rint rounds to the nearest whole number with ties going to the even
                    // one, so 72.5 becomes 72 and 73.5 becomes 74.
                    currentData.lane.speed = Math.rint(currentData.lane.speed);
                    // RTZ indicators are derived only in section mode and only when a bucket spans
                    // more than one device period, for example 900 s buckets over 60 s samples.
                    if (response.section && response.aggregationPeriod>etd.getDeviceInformation().period)
                    {
                        calculateFailureValue(previousData, currentData);
                        currentData.lane.rtzSectionData = new EtdStatusSection_RTZ();
                        // ipm is the section count in the bucket, excluding rows with failure code
                        // 1.
                        currentData.lane.rtzSectionData.ipm = currentData.lane.countingNoMF;
                        // topm divides the summed occupancy, times 10, by correct measurements
                        // times the device period. An occupancy of 4500 over 15 correct
                        // measurements at 60 s gives 45000 / 900 = 50. Zero correct measurements
                        // gives a float division by zero rather than an exception.
                        currentData.lane.rtzSectionData.topm = ((float)currentData.lane.occupancy*10f)/(currentData.lane.correctMeasurements*etd.getDeviceInformation().period);
                        currentData.lane.rtzSectionData.topm = NumberUtils.ajustarDecimales(currentData.lane.rtzSectionData.topm, 2);
                        try
                        {
                            EtdInformationSection section = etd.getDeviceInformation().getSection(this.section);
                            // A scales ipm against IS times the bucket length in minutes. With ipm
                            // 900, IS 1200 and a 900 s bucket, A = 90000 / (1200 × 15) = 5.
                            currentData.lane.rtzSectionData.A = (currentData.lane.rtzSectionData.ipm*100d)/(section.rtz.IS*aggregationPeriod/60d);
                            // C is topm minus ipm × Tp / (aggregationPeriod × 600) × 100. With
                            // topm 50, ipm 900, Tp 20 and 900 s buckets, C = 50 − 18000 / 540000 ×
                            // 100 ≈ 46.67; negative results are clamped to 0 below.
                            currentData.lane.rtzSectionData.C = currentData.lane.rtzSectionData.topm - (currentData.lane.rtzSectionData.ipm*section.rtz.Tp/(aggregationPeriod*60d*10d))*100d;
                            if(currentData.lane.rtzSectionData.C < 0)
                                currentData.lane.rtzSectionData.C = 0d;
                            // B weights C by (100 − A) and by Kc / 10000. With A 5, C 46.67 and Kc
                            // 100, B = 95 × 46.67 × 0.01 ≈ 44.34, and qrpm = A + B ≈ 49.34 is then
                            // adjusted to two decimals.
                            currentData.lane.rtzSectionData.B = (100d - currentData.lane.rtzSectionData.A)*currentData.lane.rtzSectionData.C*(((double)section.rtz.Kc)/10000d);
                            currentData.lane.rtzSectionData.qrpm = currentData.lane.rtzSectionData.A + currentData.lane.rtzSectionData.B;
                            currentData.lane.rtzSectionData.qrpm = NumberUtils.ajustarDecimales(currentData.lane.rtzSectionData.qrpm, 2);
                        } catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                }
            }
            return response;
        }
        catch (ServerException exception)
        {
            exception.printStackTrace();
            throw exception;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw new ServerException(exception);
        }
        finally
        {
            // Each close sits in its own try, so a resource left null by an earlier failure, or a
            // failing close, does not prevent the others from being closed; these errors are
            // ignored.
            try
            {
                dbresultset.close();
            }
            catch (Exception exception)
            {
            }

            try
            {
                preparedStatement.close();
            }
            catch (Exception exception)
            {
            }
            
            try
            {
                conn.close();
            }
            catch (Exception exception)
            {
            }
            
        }
    }

    
    /**
     * Genera un acumulado de datos
     */
    public EtdStatusAggregation generateAux() throws ServerException
    {
        // Buckets the device status stored in each snapshot instead of raw rows, so each snapshot
        // gives at most one sample. It queries through the persistence object's executeQuery, and
        // only the result set is closed in finally.
        ResultSet dbresultset = null;
        try
        {
            long timestampStart = timestamp1 - (1000 * 300);
            long timestampEnd = timestamp2 + (1000 * 600);
            // Snapshots are read in storage order over the window, extended by one more hour at
            // the end. The identifier is inlined with single quotes doubled, so a'b becomes a''b.
            String query = "SELECT value FROM DEVICES"
                    + " WHERE "
                    + "identifier = '" + (identifier == null ? null : identifier.replace("'", "''")) + "' AND "
                    + "type = '" + Etd.class.getName() + "' AND "
                    + " timestamp >= " + timestampStart
                    + " AND timestamp <= " + (timestampEnd+(1000*3600))
                    + " ORDER BY timestamp ASC";
            dbresultset =  Shared.controllerDatabase.getHistoricalPersistance().get(0).executeQuery(query);
            HashMap<Long, Long> hmeasurement = new HashMap<Long, Long> ();
            HashMap<Integer, Register> mregister = new HashMap<Integer, Register>();
            
            while(dbresultset.next())
            {
            	String etdJson = dbresultset.getString(1);
                
                // The first snapshot carrying a device initialises the buckets. A leading snapshot
                // whose device is null leaves etd null; the status read below then fails inside
                // the inner try, and that snapshot is skipped.
                if (etd == null)
                {
                    etd = (Etd)((DevicePersistenceHistorical)Serialization.deserialize(DevicePersistenceHistorical.class, etdJson)).device;
                    if (etd != null)
                    {
                        initialise();
                        name = etd.getDeviceInformation().getName();
                    }
                }
                else
                {
                    // Every later snapshot with a device replaces etd. The query fails if any
                    // snapshot's period differs from the first one's, because buckets were sized
                    // from that first period.
                    Etd etdSnapshot = (Etd)((DevicePersistenceHistorical)Serialization.deserialize(DevicePersistenceHistorical.class, etdJson)).device;
                    if (etdSnapshot != null)
                    {
                        etd = etdSnapshot;
                        if (etd.getDeviceInformation().period != etdPeriod)
                        {
                            throw new ServerException(Shared.getMessage(language, "Selected time range has several integration periods"));
                        }
                        if (name == null)
                        {
                            name = etd.getDeviceInformation().getName();
                        }
                    }
                }
                
                try
                {
                    // A later snapshot without a device keeps the previous etd, so the same status
                    // is read again, and hmeasurement rejects its repeated timestamp.
                    EtdStatus status = etd.getDeviceStatus();
                    if (status.measurementTimestamp >= timestamp1 && status.measurementTimestamp <= timestamp2 && !hmeasurement.containsKey(status.measurementTimestamp))
                    {
                        hmeasurement.put(status.measurementTimestamp, status.measurementTimestamp);
                        int position = (int)((status.measurementTimestamp - timestamp1) / (aggregationPeriod * 1000L));
                        if ((status.measurementTimestamp - timestamp1) < 0)
                        {
                            position = -1;
                        }
                        if (position >= 0 && position < numberOfPeriods)
                        {
                            // Snapshots come in the order they were stored, so a delayed one can
                            // belong to a bucket already met. Each bucket keeps its register, and
                            // all are aggregated after the loop.
                            register = mregister.get(position);
                            if (register == null)
                            {
                                register = new Register(position);
                                mregister.put(position, register);
                            }
                            register.mstatus.put(status.measurementTimestamp, status);
                        }
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            
            if (etd == null)
            {
                throw new ServerException("No data available in selected time range");
            }
            
            // Every bucket that received samples is aggregated once, after all snapshots are read.
            // Iteration order does not matter, because each register writes only to its own
            // lEtdStatus position.
            for (Register bucket : mregister.values())
            {
                bucket.aggregation();
            }
            
            EtdStatusAggregation response = new EtdStatusAggregation();
            response.device = identifier;
            response.name = name;
            response.section = section >= 0;
            if (response.section)
            {
                response.number = section;
            } else
            {
                response.number = lane;
            }
            response.timestamp1 = timestamp1;
            response.timestamp2 = timestamp2;
            response.aggregationPeriod = aggregationPeriod;

            // Rows are built as in generate, with the same precedence of lane, then section, then
            // total.
            for(EtdStatus status : lEtdStatus)
            {
                EtdStatusAggregationLane data = new EtdStatusAggregationLane();
                data.timestamp = status.measurementTimestamp;
                if (lane >= 0)
                {
                    data.lane = status.getLane(lane);
                } else
                {
                    if (response.section)
                    {
                        data.lane = status.getSection(section);
                    } else
                    {
                        data.lane = status.total;
                    }
                }
                response.ldata.add(data);
            }
            for (int i = 0; i < response.ldata.size(); i++)
            {
                EtdStatusAggregationLane currentData = response.ldata.get(i);
                EtdStatusAggregationLane previousData = null;
                if(i > 0)
                {
                    previousData = response.ldata.get(i-1);
                }
                if(currentData.lane==null)
                {
                    currentData.lane = new EtdStatusLane();
                }
                else{
                    currentData.lane.speed = Math.rint(currentData.lane.speed);
                    // Unlike generate, no RTZ indicators are derived here; every non-empty lane
                    // goes through calculateFailureValue.
                    calculateFailureValue(previousData, currentData);
                }
            }
            return response;
        }
        catch (ServerException exception)
        {
            exception.printStackTrace();
            throw exception;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw new ServerException(exception);
        }
        finally
        {
            try
            {
                dbresultset.close();
            }
            catch (Exception exception){}
        }
    }

    /**
     * Resets the lane's failure field to 0 and tallies its failure records by code 1 to 6 in local
     * counters; any exception is printed.
     */
    private void calculateFailureValue(EtdStatusAggregationLane previousData,EtdStatusAggregationLane currentData)
    {
        try
        {
        	currentData.lane.failure = 0;
            
	            int nMFs = 0;
	            int nCMs = 0;
	            int nSDs = 0;
	            int nACs = 0;
	            int nNCs = 0;
	            int nDPs = 0;
	            for(RTZ_Failure failure : currentData.lane.lfailure)
	            {
	            	// Code 1 is counted only when the record belongs to the lane's own detector;
	            	// codes 2 to 6 are counted for any detector, and other codes are ignored.
	            	if(failure.code == 1 && failure.detector == currentData.lane.number)
	            		nMFs++;
	            	else if(failure.code == 2)
	            		nCMs++;
		            else if(failure.code == 3)
		               nSDs++;
		            else if(failure.code == 4)
			            nACs++;
		            else if(failure.code == 5)
				        nNCs++;
		            else if(failure.code == 6)
					    nDPs++;
	            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Validates the request against the device period and builds the empty buckets. It runs once,
     * from whichever generate method deserializes the first device, and throws ServerException
     * with a localised message on invalid input.
     */
    private void initialise() throws ServerException, Exception
    {
        this.etdPeriod = etd.getDeviceInformation().period;
        // An aggregation period of 0 means one bucket per device sample.
        if (aggregationPeriod == 0)
        {
            this.aggregationPeriod = etdPeriod;
        }
        // Each bucket must hold a whole number of samples: with a 60 s device period, 900 passes
        // and 90 is rejected.
        if (aggregationPeriod % etdPeriod != 0)
        {
            throw new ServerException(Shared.getMessage(language, "Selected period must be multiple of traffic counter period"));
        }
        if (timestamp1 > timestamp2)
        {
            throw new ServerException(Shared.getMessage(language,"From timestamp must be lower than to timestamp"));
        }
        // Below one day, timestamp1 is floored to a bucket boundary; from one day up, both bounds
        // are floored. Flooring works on epoch milliseconds, so boundaries fall on UTC multiples
        // of the period, and daily buckets start at UTC midnight.
        if(aggregationPeriod<24 * 3600)
        {
            // With a 900 s period, a start of 10:07 becomes 10:00 on the UTC quarter-hour grid.
            timestamp1 = timestamp1 - timestamp1 % (aggregationPeriod * 1000L);
            long timestamp2aux = timestamp2 - (timestamp2 % (aggregationPeriod * 1000L));
            System.out.println("1.Initialise: "+new Date(timestamp1).toString()+" - "+new Date(timestamp2).toString()+" - "+new Date(timestamp2aux).toString());
            // timestamp2 is replaced only when its floored value is not below it, that is, when it
            // already lies on a boundary. An end of 11:05 with 900 s buckets therefore stays
            // 11:05.
            if (timestamp2aux >= timestamp2)
            {
                timestamp2 = timestamp2aux;
            }
            System.out.println("2.Initialise: "+new Date(timestamp1).toString()+" - "+new Date(timestamp2).toString()+" - "+new Date(timestamp2aux).toString());

        } else
        {
            timestamp1 = timestamp1 - timestamp1 % (aggregationPeriod * 1000L);
            timestamp2 = timestamp2 - timestamp2 % (aggregationPeriod * 1000L);
        }
        // Partial trailing buckets are not counted: 10:00 to 11:05 with 900 s buckets gives
        // 3,900,000 / 900,000 = 4 buckets, starting 10:00 to 10:45.
        numberOfPeriods = (int)((timestamp2 - timestamp1) / (aggregationPeriod * 1000L));
        // Requests above 133920 buckets are rejected before the array is allocated.
        if (numberOfPeriods > 133920)
        {
            throw new ServerException(Shared.getMessage(language,"Result would produce too much registers. Select lower date range or higher period"));
        }

        this.lEtdStatus = new EtdStatus[numberOfPeriods];

        // Bucket i starts at timestamp1 + i × aggregationPeriod seconds, has status 0 until a
        // register fills it, and carries the aggregation period as its period.
        long timestamp = timestamp1;
        for (int i = 0; i < numberOfPeriods; i++)
        {
            lEtdStatus[i] = new EtdStatus();
            lEtdStatus[i].measurementTimestamp = timestamp;
            lEtdStatus[i].status = 0;
            lEtdStatus[i].period = aggregationPeriod;
            timestamp += aggregationPeriod * 1000L;
        }
    }

    /**
     * Collects the samples of one bucket, identified by its position in lEtdStatus, and folds them
     * into that bucket with aggregation. It reads etd, aggregationPeriod and lEtdStatus from the
     * enclosing instance.
     */
    private class Register
    {
        /**
         * Samples of the bucket keyed by measurement timestamp. aggregation needs at least one,
         * since it starts from the first value.
         */
        public HashMap<Long,EtdStatus> mstatus = new HashMap<Long,EtdStatus>();
        public int position = 0;

        public Register(int position)
        {
            this.position = position;
        }

        public void aggregation()
        {
        	
            // Expected samples per bucket, for example 900 / 60 = 15. A bucket with fewer is not
            // correct in total.
            int totalMeasurements = aggregationPeriod / etd.getDeviceInformation().period;
            int correctMeasurements = 0;
            ArrayList<EtdStatus> lstatus = new ArrayList<EtdStatus>(mstatus.values());
            
            // The first value in HashMap iteration order, not necessarily the earliest sample,
            // becomes the accumulator. Its lane, section and total objects are modified in place
            // and then stored into the bucket.
            EtdStatus statusFirst = lstatus.get(0);
            for(int i=0;i<statusFirst.llane.size();i++)
            {
            	// The accumulator's own lane failures are recorded first, each as one minute under
            	// its lane number.
            	if(statusFirst.llane.get(i).failure > 0)
            	{
            		addFailure(statusFirst.llane.get(i).failure, statusFirst.llane.get(i).number, statusFirst.llane.get(i));
            	}
            }
            for(int i=0;i<statusFirst.lsection.size();i++)
            {
            }
            // Lanes are matched by number across samples, as a detector may have no raw row at some
            // instant. A sample without the lane is silently skipped.
            for(int i=0;i<statusFirst.llane.size();i++)
            {
            	// Failures of the same lane in the other samples are merged into the accumulator's
            	// lane, taking only samples where that lane had a correct measurement.
            	for(int j=1;j<lstatus.size();j++)
                {
            		try
            		{
	                	EtdStatusLane statusLane = lstatus.get(j).getLane(statusFirst.llane.get(i).number);
	                	if(statusLane.correctMeasurements>0)
	                	{
	                		if(statusLane.failure>0)
	                		{
	                			addFailure(statusLane.failure, statusLane.number, statusFirst.llane.get(i));
	                		}
	                	}
                	}catch(Exception e){}
                }
            }
            
            for (int i = 0; i < statusFirst.llane.size(); i++)
            {
                // Measurement counts are summed over all samples, while counting, occupancy and
                // speed are added only from samples where the lane had a correct measurement.
                int tmeasurementsLane = statusFirst.llane.get(i).totalMeasurements;
                int cmeasurementslane = statusFirst.llane.get(i).correctMeasurements;
                int apuntes = 1;
                // Speed is turned into speed × counting before the other samples are added, so the
                // division below gives an average weighted by vehicle count.
                statusFirst.llane.get(i).speed *= statusFirst.llane.get(i).counting;
               
                for (int j = 1; j < lstatus.size(); j++)
                {
                	try
                	{
                		EtdStatusLane statusLane = lstatus.get(j).getLane(statusFirst.llane.get(i).number);
                		tmeasurementsLane+=statusLane.totalMeasurements;
                    	cmeasurementslane+=statusLane.correctMeasurements;
	                	if(statusLane.correctMeasurements>0)//si tiene datos
	                	{
	                		apuntes++;
	                		statusFirst.llane.get(i).counting += statusLane.counting;
	                    	// countingNoMF is added only when the sample's failure code is not 1.
	                    	if(statusLane.failure!=1)
	                    		statusFirst.llane.get(i).countingNoMF += statusLane.countingNoMF;
	                        // speed is summed weighted by counting, the first sample's own too,
	                        // and divided by the total count below.
	                        statusFirst.llane.get(i).speed += statusLane.counting * statusLane.speed;
	                        
	                        statusFirst.llane.get(i).occupancy += statusLane.occupancy;
	                	}
                	}catch(Exception e){}
                }
                
                // Dividing by the total count gives the weighted average: 10 vehicles at 80 and 5
                // at 50 give (800 + 250) / 15 = 70. When the total count is 0, every term was 0,
                // so the speed stays 0.
                if (statusFirst.llane.get(i).counting > 0)
                {
                    statusFirst.llane.get(i).speed /= statusFirst.llane.get(i).counting;
                }
                correctMeasurements = Math.max(correctMeasurements, cmeasurementslane);
                
                try
                {
                    // The accumulator's lane object itself, carrying the summed measurement
                    // counts, becomes the bucket's lane. Lanes missing from the accumulator sample
                    // therefore do not appear in the bucket.
                    EtdStatusLane status = statusFirst.llane.get(i);
                    status.correctMeasurements = cmeasurementslane;
                    status.totalMeasurements = tmeasurementsLane;
                    lEtdStatus[position].llane.add(status);
                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            
            //*******************SECCIONES
            for(int i=0;i<statusFirst.lsection.size();i++)
            {
            	// Section failures from the other samples are merged into the accumulator's
            	// sections. Each incoming record adds one minute to its match, whatever its own
            	// minutes value, and an unmatched record is added with one minute; a sample whose
            	// section lookup throws is skipped.
            	for(int j=1;j<lstatus.size();j++)
            	{
            		try
            		{
            			EtdStatusLane statusSection = lstatus.get(j).getSection(statusFirst.lsection.get(i).number);
            			for(RTZ_Failure failure : statusSection.lfailure)
                		{
            				boolean found = false;
                			for(RTZ_Failure failureAux : statusFirst.lsection.get(i).lfailure)
                			{
                				if(failureAux.code == failure.code && failureAux.detector == failure.detector)
                				{
                					failureAux.minutes++;
                					found = true;
                				}
                			}
                			if(!found)
                			{
                				RTZ_Failure failureAux = new RTZ_Failure();
                				failureAux.code = failure.code;
                				failureAux.detector = failure.detector;
                				failureAux.minutes = 1;
                    			statusFirst.lsection.get(i).lfailure.add(failureAux);
                			}
                		}
            		}catch(Exception e)
            		{
            		}
                }
            }
            
            
            // Section sums follow the lane rules for counting, countingNoMF and occupancy, and the
            // measurement counts are summed over all samples.
            for(int i=0;i<statusFirst.lsection.size();i++)
            {
            	int tmeasurementsSection = statusFirst.lsection.get(i).totalMeasurements;
                int cmeasurementsSection = statusFirst.lsection.get(i).correctMeasurements;
                int apuntes = 0;
                for(int j=1;j<lstatus.size();j++)
                {
                	try
                	{
                		EtdStatusLane statusSection = lstatus.get(j).getSection(statusFirst.lsection.get(i).number);
                		tmeasurementsSection += statusSection.totalMeasurements;
                		cmeasurementsSection += statusSection.correctMeasurements;
	                	if(statusSection.correctMeasurements>0)
	                	{
	                		apuntes++;
	                		statusFirst.lsection.get(i).counting += statusSection.counting;
	                    	if(statusSection.failure!=1)
	                    		statusFirst.lsection.get(i).countingNoMF += statusSection.countingNoMF;
	                		statusFirst.lsection.get(i).occupancy += statusSection.occupancy;
	                	}
                	}
                	catch(Exception e)
                	{
                	}
                }
                correctMeasurements += cmeasurementsSection;

                // Length and distance are cut to one decimal by truncation: 12.37 becomes 123
                // tenths and then 12.3, and −1.26 becomes −1.2.
                int length = (int)(statusFirst.lsection.get(i).length*10);
                statusFirst.lsection.get(i).length = length/(double)10;
                int distance = (int)(statusFirst.lsection.get(i).distance*10);
                statusFirst.lsection.get(i).distance = distance/(double)10;
                
                try
                {
                    // As with lanes, the accumulator's section object is what the bucket stores.
                    EtdStatusLane status = statusFirst.lsection.get(i);
                    status.correctMeasurements = cmeasurementsSection;
                    status.totalMeasurements = tmeasurementsSection;
                    lEtdStatus[position].lsection.add(status);
                } catch (Exception exception)
                {
                }
            }
            
            //*******************TOTALES
            int apuntes = 0;
            // Total speed is count-weighted the same way as lane speed. The total also merges
            // failure records, unclassified counts, and the length, speed and speed-by-length
            // histograms.
            statusFirst.total.speed *= statusFirst.total.counting;
            for(int j=1;j<lstatus.size();j++)
            {
            	try
            	{
            		statusFirst.total.totalMeasurements += lstatus.get(j).total.totalMeasurements;
                	statusFirst.total.correctMeasurements += lstatus.get(j).total.correctMeasurements;
                	if(lstatus.get(j).total.correctMeasurements>0)
                	{
                		apuntes++;
                		statusFirst.total.counting += lstatus.get(j).total.counting;
                    	if(lstatus.get(j).total.failure!=1)
                    		statusFirst.total.countingNoMF += lstatus.get(j).total.countingNoMF;
                    	// Each failure record of another sample's total adds one minute through
                    	// addFailure, whatever minutes it already carried.
                    	for(RTZ_Failure failure : lstatus.get(j).total.lfailure)
                    	{
                    		addFailure(failure.code, failure.detector, statusFirst.total);
                    	}
	            		statusFirst.total.unclassified += lstatus.get(j).total.unclassified;
	                    statusFirst.total.speed += lstatus.get(j).total.counting * lstatus.get(j).total.speed;
	                    statusFirst.total.occupancy += lstatus.get(j).total.occupancy;
	                    // Histograms are added element by element over the accumulator's array
	                    // sizes. A shorter array in another sample throws, and the catch skips the
	                    // rest of that sample.
	                    for (int k = 0; k < statusFirst.total.lengths.length; k++)
	                    {
	                        statusFirst.total.lengths[k] += lstatus.get(j).total.lengths[k];
	                    }
	                    for (int k = 0; k < statusFirst.total.speeds.length; k++)
	                    {
	                        statusFirst.total.speeds[k] += lstatus.get(j).total.speeds[k];
	                    }
	                    for (int k = 0; k < statusFirst.total.speedxlength.length; k++)
	                    {
	                        for (int l = 0; l < statusFirst.total.speedxlength[k].length; l++)
	                        {
	                            statusFirst.total.speedxlength[k][l] += lstatus.get(j).total.speedxlength[k][l];
	                        }
	                    }
                	}
            	}catch(Exception e){}
            }
            if(statusFirst.total!=null)
            {
	            if(statusFirst.total.counting > 0)
	            {
	            	statusFirst.total.speed /= statusFirst.total.counting;
	            }
	            int length = (int)(statusFirst.total.length*10);
	            statusFirst.total.length = length/(double)10;
	            int distance = (int)(statusFirst.total.distance*10);
	            statusFirst.total.distance = distance/(double)10;
	        	
	            try
	            {
	            	// The merged total becomes the bucket total, and the statuses are then set
	            	// from the number of samples.
	            	lEtdStatus[position].total = statusFirst.total;
	            	
	            	System.out.println(lEtdStatus[position].getCorrectLanes()+" - "+lEtdStatus[position].llane.size()+" - "+position);
	            	// A bucket is complete only with at least the expected number of samples: with
	            	// 900 s buckets and a 60 s period, 15 samples are needed. The total gets
	            	// status 1 when, in addition, all its measurements were correct; otherwise it
	            	// gets 7.
	            	if (lstatus.size() >= totalMeasurements && lEtdStatus[position].total.correctMeasurements == lEtdStatus[position].total.totalMeasurements)
	                {
	            		lEtdStatus[position].total.status = 1;
	                } else
	                {
	                	lEtdStatus[position].total.status = 7;
	                }
	            	// The bucket status is 1 when the bucket is complete and every lane counts as
	            	// correct per getCorrectLanes, otherwise 7. Buckets never reached by a
	            	// register keep status 0.
	            	if (lstatus.size() >= totalMeasurements && lEtdStatus[position].getCorrectLanes() == lEtdStatus[position].llane.size())
	                {
	            		lEtdStatus[position].status = 1;
	                }
	                else
	                {
	                	lEtdStatus[position].status = 7;
	                }
	            } catch (Exception exception)
	            {
	                exception.printStackTrace();
	            }
            }
        }
    }
    
    /**
     * Adds one lane reading into a section: the section gains one correct measurement, and
     * counting, occupancy, unclassified and the histograms are summed.
     */
    private void addLaneToSection(EtdStatusLane estatus,EtdStatusLane statusSection)
    {
        // Any added lane marks the section as having data, replacing its initial status 7.
        statusSection.status = 1;
        statusSection.correctMeasurements++;
        statusSection.totalMeasurements++;
        statusSection.counting += estatus.counting;
        if(estatus.failure!=1)
        	statusSection.countingNoMF += estatus.counting;
        // Speed, length and distance are accumulated weighted by the lane's count, as sums that
        // are not divided here.
        statusSection.speed += estatus.counting * estatus.speed;
        statusSection.occupancy += estatus.occupancy;
        statusSection.length += estatus.counting * estatus.length;
        statusSection.distance += estatus.counting * estatus.distance;
        statusSection.unclassified += estatus.unclassified;
        // The loops run over the section's arrays, so the lane's arrays must be at least as long.
        for (int i = 0; i < statusSection.lengths.length; i++)
        {
            statusSection.lengths[i]+=estatus.lengths[i];
        }
        for (int i = 0; i < statusSection.speeds.length; i++)
        {
            statusSection.speeds[i]+=estatus.speeds[i];
        }
        for (int i = 0; i < statusSection.speedxlength.length; i++)
        {
            for (int j = 0; j < statusSection.speedxlength[i].length; j++)
            {
                statusSection.speedxlength[i][j]+=estatus.speedxlength[i][j];
            }
        }
        // Lane failures are recorded under the lane number, so the section keeps one entry per
        // detector and code.
        if (estatus.failure > 0)
        {
        	addFailure(estatus.failure,estatus.number,statusSection);
        }
        
        // The congestion and wrong-way flags are OR-ed: once any lane sets one, the section keeps
        // it.
        if(estatus.congestionDetection)
        {
        	statusSection.congestionDetection = true;
        }
        if(estatus.wrongWayVehicleDetection)
        {
        	statusSection.wrongWayVehicleDetection = true;
        }
    }
    
    /**
     * Records one minute of a failure code for a detector in the lane's failure list, creating the
     * entry when none exists.
     */
    private void addFailure(int failure,int detector,EtdStatusLane statusLane)
    {
    	boolean found = false;
        for(RTZ_Failure failureAux : statusLane.lfailure)
        {
        	// Entries are matched on both code and detector. The same code recorded twice for
        	// detector 3 through this method gives one entry with minutes 2.
        	if(failureAux.code == failure && failureAux.detector == detector)
        	{
        		failureAux.minutes++;
        		found = true;
        	}
        }
        if(!found)
        {
        	RTZ_Failure failureAux = new RTZ_Failure();
        	failureAux.code = failure;
        	failureAux.detector = detector;
        	failureAux.minutes = 1;
        	statusLane.lfailure.add(failureAux);
        }
    }
}
