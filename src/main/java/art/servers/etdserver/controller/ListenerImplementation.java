/*
 * Serves interop requests for a traffic-detector server: listing, applying and reverting data
 * reconstructions, reading realtime, vehicle, aggregation and base-year data, and building
 * traffic-counter statistics. A reconstruction runs in a fixed order: back up the target device's
 * transit files and its database rows, rewrite the files and insert time-shifted rows taken from a
 * source device, then store the request as JSONB in the reconstructions table. Reverting that
 * reconstruction restores from those backups and deletes the stored record. Each database step
 * opens its own connection from the first historical persistence. The statistics path calls
 * getAggregationData internally through getHourlyAggregationData, folds the hourly buckets into
 * AverageData and IntensityData accumulators, and fills a clone of the request object.
 */
package art.servers.etdserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.colors.areartz.RTZ32_Area;
import art.library.model.devices.colors.areartz.RTZ32_AreaConfiguration;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdRealtime;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationLane_RTZ;
import art.library.model.devices.etd.rtz.baseYear.DetectorBaseYearData;
import art.library.model.devices.etd.rtz.baseYear.DetectorBaseYearDataDay;
import art.library.model.devices.etd.rtz.baseYear.DetectorBaseYearDataDayHour;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersCountingData;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersDailyCountingData;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersData;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersHourlyCountingData;
import art.library.model.devices.etd.rtz.traffiCounters.TrafficCountersYearsComparationData;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusAggregationLane;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.library.model.transactions.gmao.spi.reconstruction.ReconstructionData;
import art.library.persistence.Persistence;
import art.library.utils.common.FileUtils;
import art.library.utils.common.NumberUtils;
import art.servers.ServerException;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;
import art.servers.etdserver.controller.ADR5K.ControllerEtdDgtEruADR5K;
import art.servers.etdserver.historical.HistoricalPeriods;
import art.servers.etdserver.historical.HistoricalPeriodsRTZ;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Array;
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
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.postgresql.util.PGobject;

/**
 * Each public method takes InteropParameters and returns an InteropResponse. Each one reports
 * failure as a SerializationException whose message is localised through Shared.getMessage with
 * the request's language parameter.
 */
public class ListenerImplementation extends art.servers.controller.ListenerImplementation {
	/** Get a list with all the reconstructions made
	 * 
	 */
	public InteropResponse getReconstructions(InteropParameters parameters) throws SerializationException {
		
		// The language is read before the try block so that the catch block can localise the error
		// message even when parsing the range fails.
		String language = (String)parameters.getParameterValue("language");
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		List<ReconstructionData> lresult = new ArrayList<>();
		
		try {
			// A missing "from" defaults to 0, the epoch, and a missing "to" defaults to now, so a
			// request with neither parameter lists every stored reconstruction. Values that are
			// present go through the inherited getTimestamp.
			Long from = parameters.hasParameter("from") ? getTimestamp((String)parameters.getParameterValue("from")): 0L;
			Long to = parameters.hasParameter("to") ? getTimestamp((String)parameters.getParameterValue("to")): System.currentTimeMillis();

			// Only the first historical persistence is used, the same one that
			// insertReconstructionData and deleteReconstructionData write to, so listing sees
			// exactly what those methods stored.
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			// Loading the driver class named in the configuration registers it with DriverManager
			// before the connection string is resolved.
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);

			// Creating the table on demand lets the listing run against a database that has never
			// stored a reconstruction; the result is then empty rather than an error. The datetime
			// primary key allows one record per timestamp.
			String command = "CREATE TABLE IF NOT EXISTS reconstructions(datetime TIMESTAMP(6) without time zone NOT NULL,value JSONB NOT NULL,PRIMARY KEY (datetime))";
			statement = connection.prepareStatement(command);
			statement.executeUpdate();
			statement.close();
			
			// Both bounds are inclusive, and rows come back in ascending time order, so the
			// response array is chronological.
			command = "SELECT datetime, value FROM reconstructions WHERE datetime>=? AND datetime<=? ORDER by datetime ASC";
			statement = connection.prepareStatement(command);
			statement.setTimestamp(1, new Timestamp(from));
			statement.setTimestamp(2, new Timestamp(to));
			resultset = statement.executeQuery();
			while (resultset.next()) {
				resultset.getTimestamp(1).getTime();
				String value = resultset.getString(2);
				// Each JSONB value is the text that insertReconstructionData produced with
				// Serialization.toString, so it deserialises back into the same ReconstructionData
				// shape, including the timestamp that revertReconstruction later needs.
				ReconstructionData data = Serialization.deserialize(ReconstructionData.class, value);
				lresult.add(data);
			}
			
			// When no rows match, the response carries an empty array rather than null.
			InteropResponse response = new InteropResponse(lresult.toArray(new ReconstructionData[0]));
			return response;
		}
		catch (Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
		finally { 
			// Each close has its own try so that a null or failed resource, for example when the
			// connection never opened, does not stop the others from being closed.
			try { resultset.close(); } catch (Exception exception) {} 
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
	}

	/** Reconstruct data
	 * 
	 */
	public InteropResponse reconstructData(InteropParameters parameters) throws SerializationException {
		// Applies one reconstruction described by the request body: etd1 is the device whose data
		// is replaced, etd2 the device whose data is copied, and the body also carries the target
		// range, the source start and the detector lanes.
		String language = (String)parameters.getParameterValue("language");
		try {
			// A request without a body is rejected before any file or row is touched.
			if (!parameters.hasBodyMessage())
				throw new SerializationException("No reconstruction data received");
			
			ReconstructionData data = (ReconstructionData) parameters.getBodyContentValue(ReconstructionData.class);
			
			// Both devices must resolve to ADR5K controllers. Any other controller type raises
			// ClassCastException, which the generic catch turns into a SerializationException
			// before anything is modified.
			ControllerEtdDgtEruADR5K controller1 = (ControllerEtdDgtEruADR5K) getControllerEtd(data.etd1);
			ControllerEtdDgtEruADR5K controller2 = (ControllerEtdDgtEruADR5K) getControllerEtd(data.etd2);
			
			Etd etd1 = controller1.getEtd();
			Etd etd2 = controller2.getEtd();			

			// The detail configurations supply the folders, file header, lane count and pk used to
			// build transit file paths and rewritten lines.
			ConfigurationDetail_Etd detailEtd1 = controller1.getDetailEtd();
			// The next calls run in order. Both backups must come before the two reconstruct
			// steps, because reconstructFile and reconstructRegistrosDatabase overwrite the data
			// the backups preserve. The database steps only log their failures, so the sequence
			// continues past them; a thrown file error stops it.
			ConfigurationDetail_Etd detailEtd2 = controller2.getDetailEtd();
			
			// Backup ficheros transito
			backupFicherosTransitos(data, etd1, detailEtd1);
			// Backup register database
			backupRegistrosDatabase(data, etd1);
			// Reconstruct ficheros transito
			reconstructFicherosTransitos(data, etd1, etd2, detailEtd1, detailEtd2);
			// Reconstruct register database
			reconstructRegistrosDatabase(data, etd1, etd2, detailEtd1, detailEtd2);
			// Insert reconstruction data
			insertReconstructionData(data);
			
			// Success is answered with the string "true". Callers get no detail of rows or files
			// written, since the per-row database errors are only logged.
			InteropResponse response = new InteropResponse("true");
			return response;			
		}
		catch (ServerException exception) {
			// A ServerException carries a message meant for the user, so only its localised
			// message is passed on, without the cause.
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}
	
	/**
	 * Copies each lane's transit file, for the days the range touches, from exportDataFolder to
	 * originalDataFolder under the same day folder and file name, so restoreFicherosTransitos can
	 * copy it back. The day cursor starts at reconstructStarttime, keeps that time of day, and
	 * advances one day per pass while it is not after reconstructEndtime.
	 */
	private void backupFicherosTransitos(ReconstructionData data, Etd etd, ConfigurationDetail_Etd detailEtd) throws Exception {
		try {
			// Selecciono los ficheros correspondientes a los dias que rango que voy a reconstruir
			// y los hago una copia de seguridad
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd"); // formato fecha
			String filename = null, filenameBkp = null;
			File ftransito = null, ftransitoBkp = null;
			String datefolder = null;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(data.reconstructStarttime);
			
			while (calendar.getTimeInMillis()<=data.reconstructEndtime) {
				datefolder = sdf.format(calendar.getTimeInMillis());
				          
				// Every configured lane from 1 to detailEtd.lanes is backed up, not only the lanes
				// listed in data.ldetectors, so a later restore has a copy for any lane it
				// touches.
				for(int lane=1; lane<=detailEtd.lanes; lane++) {
					// Path pattern: exportDataFolder/<yyMMdd>/<header><yyMMdd>_01_<lane as two
					// digits>.txt; lane 3, for example, ends in "_01_03.txt".
					filename = detailEtd.exportDataFolder + "/" + datefolder + "/" + detailEtd.header + datefolder.replaceAll("-", "");
					filename += "_01_" + String.format("%02d", lane) + ".txt";
					ftransito = new File(filename);
					
					// Days or lanes with no export file are skipped silently, so a gap day
					// produces no backup entry.
					if (ftransito.exists()) {
						filenameBkp = detailEtd.originalDataFolder + "/" + datefolder + "/" + detailEtd.header + datefolder.replaceAll("-", "");
						filenameBkp += "_01_" + String.format("%02d", lane) + ".txt";
						ftransitoBkp = new File(filenameBkp);
						
						// mkdirs creates the day folder under originalDataFolder if needed,
						// because the copy does not create parent folders itself.
						new File(detailEtd.originalDataFolder + "/" + datefolder).mkdirs();
	
						Shared.println("Listener", "Copy " + ftransito.getAbsolutePath() + " to " + ftransitoBkp.getAbsolutePath());
	
						FileUtils.filecopy(ftransito.getAbsolutePath(), ftransitoBkp.getAbsolutePath());
					}
				}
				
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		catch (Exception exception) {
			// The exception is rethrown unchanged, so a failed file backup reaches
			// reconstructData's catch and stops the sequence before any rewrite.
			throw exception;
		}
	}
	
	/**
	 * Splits the target range into periods bounded by local midnights, and the source range
	 * (sourceReconstructionDatetime plus the same length) into matching periods. It then rewrites
	 * each listed lane's transit file per target day, using the paired source period. Pairing is
	 * by list index, so the two lists must have the same length.
	 */
	private void reconstructFicherosTransitos(ReconstructionData data, Etd etd1, Etd etd2, ConfigurationDetail_Etd detailEtd1, ConfigurationDetail_Etd detailEtd2) throws Exception {
		try {
			// Looking for the period to reconstruct in the source data file
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd"); // formato fecha
			
			// calendarStartDay1 is the start of the current target period; calendarNextDay1 is set
			// to the first local midnight after the start, which closes the first period.
			Calendar calendarStartDay1 = Calendar.getInstance();
			calendarStartDay1.setTimeInMillis(data.reconstructStarttime);
			
			Calendar calendarNextDay1 = Calendar.getInstance();
			calendarNextDay1.setTimeInMillis(calendarStartDay1.getTimeInMillis());
			calendarNextDay1.add(Calendar.DATE, 1);
				
			calendarNextDay1.set(Calendar.HOUR_OF_DAY, 0);
			calendarNextDay1.set(Calendar.MINUTE, 0);
			calendarNextDay1.set(Calendar.SECOND, 0);
			calendarNextDay1.set(Calendar.MILLISECOND, 0);

			// The source calendars mirror the target ones, starting from
			// sourceReconstructionDatetime, so source periods are also cut at midnights.
			Calendar calendarStartDay2 = Calendar.getInstance();
			calendarStartDay2.setTimeInMillis(data.sourceReconstructionDatetime);
			
			Calendar calendarNextDay2 = Calendar.getInstance();
			calendarNextDay2.setTimeInMillis(calendarStartDay2.getTimeInMillis());
			calendarNextDay2.add(Calendar.DATE, 1);
				
			calendarNextDay2.set(Calendar.HOUR_OF_DAY, 0);
			calendarNextDay2.set(Calendar.MINUTE, 0);
			calendarNextDay2.set(Calendar.SECOND, 0);
			calendarNextDay2.set(Calendar.MILLISECOND, 0);

			List<PeriodReconstruct> lperiods1 = new ArrayList<>();
			List<PeriodReconstruct> lperiods2 = new ArrayList<>();
			
			// The source end equals the source start plus the target's duration, so both ranges
			// cover the same number of milliseconds.
			long sourceEndtime2 = data.sourceReconstructionDatetime + (data.reconstructEndtime-data.reconstructStarttime);

			// I calculate all days to process
			while (calendarNextDay1.getTimeInMillis()<=data.reconstructEndtime) {
				PeriodReconstruct period = new PeriodReconstruct();
				period.ts1 = calendarStartDay1.getTimeInMillis();
				// Stepping back one millisecond makes the period end at 23:59:59.999 of the same
				// day, because the ends are inclusive. The millisecond is added back afterwards,
				// so the next period starts exactly at midnight.
				calendarNextDay1.add(Calendar.MILLISECOND, -1);
				period.ts2 = calendarNextDay1.getTimeInMillis();
				lperiods1.add(period);

				calendarNextDay1.add(Calendar.MILLISECOND, 1);
				calendarStartDay1.setTimeInMillis(calendarNextDay1.getTimeInMillis());
				calendarNextDay1.add(Calendar.DATE, 1);
				
				
				// The source period is cut in the same pass, so the two lists grow together, one
				// entry each per loop iteration.
				PeriodReconstruct period2 = new PeriodReconstruct();
				period2.ts1 = calendarStartDay2.getTimeInMillis();
				calendarNextDay2.add(Calendar.MILLISECOND, -1);
				period2.ts2 = calendarNextDay2.getTimeInMillis();
				lperiods2.add(period2);

				calendarNextDay2.add(Calendar.MILLISECOND, 1);
				calendarStartDay2.setTimeInMillis(calendarNextDay2.getTimeInMillis());
				calendarNextDay2.add(Calendar.DATE, 1);
			}

			System.out.println("1: " + new Date(calendarNextDay1.getTimeInMillis()).toString() + " - " + new Date(data.reconstructEndtime).toString());
			// The loop only ends once calendarNextDay1 is past the end, so this tail period is
			// always added. It runs from the last midnight reached up to reconstructEndtime; in
			// the example above it is [D+1 00:00, D+1 03:00].
			if (calendarNextDay1.getTimeInMillis()>data.reconstructEndtime) {
				PeriodReconstruct period = new PeriodReconstruct();
				period.ts1 = calendarStartDay1.getTimeInMillis();
				period.ts2 = data.reconstructEndtime;
				lperiods1.add(period);
			}

			System.out.println("2: " + new Date(calendarNextDay2.getTimeInMillis()).toString() + " - " + new Date(data.reconstructEndtime).toString());
			// The source tail ends at sourceEndtime2; in the example it is [S+1 00:00, S+1 03:00],
			// which keeps both lists at two entries.
			if (calendarNextDay2.getTimeInMillis()>sourceEndtime2) {
				PeriodReconstruct period = new PeriodReconstruct();
				period.ts1 = calendarStartDay2.getTimeInMillis();
				period.ts2 = sourceEndtime2;
				lperiods2.add(period);
			}
			
			for (PeriodReconstruct period: lperiods1)
				Shared.println("Listener", "Period1: " + new Date(period.ts1).toString() + " to " + new Date(period.ts2).toString());
			for (PeriodReconstruct period: lperiods2)
				Shared.println("Listener", "Period2: " + new Date(period.ts1).toString() + " to " + new Date(period.ts2).toString());
				
			// Calculate the file to read and write
			for (int i=0; i<lperiods1.size(); i++) {
				PeriodReconstruct period1 = lperiods1.get(i);
				PeriodReconstruct period2 = lperiods2.get(i);
				// Each period's date folder comes from its own start, so a target day is matched
				// with the source day that has the same index.
				String datefolder1 = sdf.format(period1.ts1);
				String datefolder2 = sdf.format(period2.ts1);
				
				// Only the lanes named in data.ldetectors are rewritten, and each value is used
				// directly as the two-digit lane number in the file names.
				for (Integer lane: data.ldetectors) {
					String filename = detailEtd1.exportDataFolder + "/" + datefolder1 + "/" + detailEtd1.header + datefolder1.replaceAll("-", "");
					filename += "_01_" + String.format("%02d", lane) + ".txt";
					File ftransito = new File(filename);

					// The source path is built from detailEtd2's exportDataFolder and header and
					// the source date folder.
					String filenameSourceData = detailEtd2.exportDataFolder + "/" + datefolder2 + "/" + detailEtd2.header + datefolder2.replaceAll("-", "");
					filenameSourceData += "_01_" + String.format("%02d", lane) + ".txt";
					File ftransitoSourceData = new File(filenameSourceData);
	
					// Three cases: both files exist, so the target is merged with the source
					// period; only the source exists, so a new target file is built entirely from
					// the source; the source is missing, so the target is left as it is.
					if (ftransito.exists()) {
						if (ftransitoSourceData.exists())
							reconstructFile(ftransito, ftransitoSourceData, detailEtd1, detailEtd2, datefolder1, period1, period2);
					}
					else if (ftransitoSourceData.exists())
						reconstructFullFile(ftransito, ftransitoSourceData, detailEtd1, detailEtd2, datefolder1);
				}
			}
		}
		catch (Exception exception) {
			throw exception;
		}
	}
	
	/**
	 * Creates the target file from every line of the source file. Each line keeps the lane, hour,
	 * speed and length tokens and replaces the pk and date with the target's. For example, a
	 * source line "P;01;02;D;08:15:30;87;4.2;" becomes
	 * "<detailEtd1.pk>;01;02;<date>;08:15:30;87;4.2;". Any tokens after the seventh are dropped.
	 */
	private void reconstructFullFile(File ftransito, File ftransitoSourceData, ConfigurationDetail_Etd detailEtd1, ConfigurationDetail_Etd detailEtd2, String date) throws Exception {
		BufferedWriter out = null;
		BufferedReader in = null;
		
		try {		
			in = new BufferedReader(new InputStreamReader(new FileInputStream(ftransitoSourceData)));
			// FileOutputStream creates the file, but its day folder must already exist; otherwise
			// opening fails and the exception leaves reconstructFicherosTransitos.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ftransito)));

                
			String line = in.readLine();
			while (line!=null) {
				// Each line must hold at least seven ';' tokens; a shorter line raises
				// NoSuchElementException and stops the copy, leaving a partly written file.
				StringTokenizer strtok = new StringTokenizer(line, ";");
				String pk = strtok.nextToken();
				String day = strtok.nextToken();
				String lane = strtok.nextToken();
				String patron = strtok.nextToken();
				String hour = strtok.nextToken();
				String speed = strtok.nextToken();
				String length = strtok.nextToken();
				
				// The second field is always written as "01", matching the "_01_" part of the file
				// name rather than the token read from the source.
				String l = detailEtd1.pk + ";01;" + lane + ";";
				l += date + ";";
				l += hour + ";" + speed + ";" + length + ";";
				out.write(l);
				out.newLine();
				// Flushing after every line means a failure part way through leaves everything
				// written so far on disk.
				out.flush();
				
				line = in.readLine();
			}
		}
    	finally {
    		// out or in may still be null if opening failed, so each cleanup call has its own try,
    		// and a null does not stop the other stream from closing.
    		try { out.flush(); } catch (Exception exception) {}
    		try { out.close(); } catch (Exception exception) {}
    		out = null;

    		try { in.close(); } catch (Exception exception) {}
    		in = null;
    	}
	}
	
	/**
	 * Rebuilds a target file in three passes written into a fresh file at the original path:
	 * original lines before period1.ts1, then source lines inside period2 re-stamped with the
	 * target date, then original lines after period1.ts2. Original lines inside [ts1, ts2] are
	 * dropped. The input file is assumed to be in time order, because the lines are copied in
	 * reading order.
	 */
	private void reconstructFile(File ftransito, File ftransitoSourceData, ConfigurationDetail_Etd detailEtd1, ConfigurationDetail_Etd detailEtd2, String date, PeriodReconstruct period1, PeriodReconstruct period2) throws Exception {
		BufferedWriter out = null;
		BufferedReader inSource = null, inOriginal = null;
		
		try {
			// The date token (yyMMdd) and hour token (HH:mm:ss) are joined and parsed in the
			// default time zone, the same zone the Calendar-based period bounds use.
			SimpleDateFormat sdfh = new SimpleDateFormat("yyMMddHH:mm:ss");
			
			// Original file to insert
			File ftransitoOriginal = new File(ftransito.getAbsolutePath() + "_bkp");
			// The original is moved to "<name>_bkp" and read from there, so the path can be
			// reopened for writing. That _bkp file stays next to the rebuilt file.
			ftransito.renameTo(ftransitoOriginal);
			
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ftransito)));
			inOriginal = new BufferedReader(new InputStreamReader(new FileInputStream(ftransitoOriginal)));

			// Copy all the lines before the reconstruction
			String lineOriginal = inOriginal.readLine();
			while (lineOriginal!=null) {
				StringTokenizer strtok = new StringTokenizer(lineOriginal, ";");
				String pk = strtok.nextToken();
				String day = strtok.nextToken();
				String lane = strtok.nextToken();
				String datetime = strtok.nextToken();
				String hour = strtok.nextToken();
				String speed = strtok.nextToken();
				String length = strtok.nextToken();

				// Example: date token yyMMdd and hour token "08:15:30" are parsed as
				// "yyMMdd08:15:30", giving the local instant that is compared with the period
				// bounds.
				long ts = sdfh.parse(datetime+hour).getTime();
				// Lines strictly before the target period keep their original text.
				if (ts<period1.ts1) {
					out.write(lineOriginal);
					out.newLine();
					out.flush();
				}
				
				lineOriginal = inOriginal.readLine();
			}
			

			// Insert line source content in the new file
			inSource = new BufferedReader(new InputStreamReader(new FileInputStream(ftransitoSourceData)));
			String lineSource = inSource.readLine();
			while (lineSource!=null) {
				StringTokenizer strtok = new StringTokenizer(lineSource, ";");
				String pk = strtok.nextToken();
				String day = strtok.nextToken();
				String lane = strtok.nextToken();
				String datetime = strtok.nextToken();
				String hour = strtok.nextToken();
				String speed = strtok.nextToken();
				String length = strtok.nextToken();

				long ts = sdfh.parse(datetime+hour).getTime();
				
				// The source bounds are inclusive. Only the date is replaced, and the time of day
				// comes from the source line, so the copied lines line up with the target day only
				// when source and target periods share the same clock times.
				if (ts>=period2.ts1 && ts<=period2.ts2) {
					String l = detailEtd1.pk + ";01;" + lane + ";";
					l += date + ";";
					l += hour + ";" + speed + ";" + length + ";";
					out.write(l);
					out.newLine();
					out.flush();
				}
				
				lineSource = inSource.readLine();
			}

			// Copy all the lines after the reconstruction
			inOriginal.close();
			inOriginal = new BufferedReader(new InputStreamReader(new FileInputStream(ftransitoOriginal)));

			lineOriginal = inOriginal.readLine();
			while (lineOriginal!=null) {
				StringTokenizer strtok = new StringTokenizer(lineOriginal, ";");
				String pk = strtok.nextToken();
				String day = strtok.nextToken();
				String lane = strtok.nextToken();
				String datetime = strtok.nextToken();
				String hour = strtok.nextToken();
				String speed = strtok.nextToken();
				String length = strtok.nextToken();

				long ts = sdfh.parse(datetime+hour).getTime();
				// Only lines strictly after the target period end are kept, so an original line
				// exactly at ts1 or ts2 is replaced by source data.
				if (ts>period1.ts2) {
					out.write(lineOriginal);
					out.newLine();
					out.flush();
				}
				
				lineOriginal = inOriginal.readLine();
			}
			
		}
    	finally {
    		// Same cleanup as reconstructFullFile. inSource may still be null if the first pass
    		// failed, which the surrounding try absorbs.
    		try { out.flush(); } catch (Exception exception) {}
    		try { out.close(); } catch (Exception exception) {}
    		out = null;

    		try { inSource.close(); } catch (Exception exception) {}
    		inSource = null;

    		try { inOriginal.close(); } catch (Exception exception) {}
    		inOriginal = null;
    	}

	}
	
	/**
	 * Copies every data_traffic_periods row of etd1 for each listed lane in [reconstructStarttime,
	 * reconstructEndtime) into data_traffic_periods_originals, which restoreRegistrosDatabase
	 * reads back. Errors are only logged, so reconstructData continues even if nothing was backed
	 * up.
	 */
	private void backupRegistrosDatabase(ReconstructionData data, Etd etd) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		
		try {
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);
		
			// The loop variable named pk holds a lane number from data.ldetectors; it fills the
			// lane column in both the query and the insert.
			for (Integer pk: data.ldetectors) {
				// A try per lane lets one failing lane be logged while the others are still backed
				// up.
				try {
					// Read all the register between the two dates
					String command = "SELECT datetime, counting, avgspeed, avgoccupancy, lengthclassification, speedclassification, avglength, avgdistance FROM data_traffic_periods " + 
									 " WHERE datetime >= ? AND datetime < ? " +
									 " AND etd = ? AND lane = ?" +
									 " ORDER BY datetime ASC";
					statement = connection.prepareStatement(command);
					statement.setTimestamp(1, new Timestamp(data.reconstructStarttime));
					// The end bound is exclusive here, while the file periods include their end
					// instant, so a row stamped exactly at reconstructEndtime is neither backed up
					// nor replaced.
					statement.setTimestamp(2, new Timestamp(data.reconstructEndtime));
					statement.setString(3, data.etd1);
					statement.setInt(4, pk);
					
					System.out.println(statement.toString());
					
					resultset = statement.executeQuery();
					while (resultset.next()) {
						long datetime = resultset.getTimestamp(1).getTime();
						int counting = resultset.getInt(2);
						double avgspeed = resultset.getDouble(3);
						double avgoccupancy = resultset.getDouble(4);
						
						// The integer array columns come back as Integer[] from the PostgreSQL
						// driver, and the cast depends on that element type.
						Integer[] lengths = (Integer[]) resultset.getArray(5).getArray();
						Integer[] speeds = (Integer[]) resultset.getArray(6).getArray();
						double avglength = resultset.getDouble(7);
						double avgdistance = resultset.getDouble(8);
						
						// The open connection is passed down, so every row is inserted over the
						// same autocommit connection, one statement per row.
						insertRegisterDatabaseOriginal(connection, data, pk, datetime, counting, avgspeed, avgoccupancy, avglength, lengths, speeds, avgdistance);						
					}
				}
				catch (Exception exception) {
					Shared.printstack(etd.getIdentifier(), exception);
				}
				finally {
					try { resultset.close(); } catch (Exception exception) {}
					try { statement.close(); } catch (Exception exception) {}
				}
			}
		}
		catch (Exception exception) {
			Shared.printstack(etd.getIdentifier(), exception);
		}
		finally {
			try { resultset.close(); } catch (Exception exception) {}
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
	}
	
	/**
	 * Stores one backed-up row under data.etd1. ON CONFLICT DO NOTHING keeps a row that already
	 * matches a unique constraint, so when a range is reconstructed twice, the first backup
	 * survives and a later revert restores it.
	 */
	private void insertRegisterDatabaseOriginal(Connection connection, ReconstructionData data, int pk, long datetime, int counting, double avgspeed, double avgoccupancy, double avglength, Integer[] lengths, Integer[] speeds, double avgdistance) throws Exception {
		PreparedStatement statement = null;
		
		try {
			String command = "INSERT INTO data_traffic_periods_originals (etd, datetime, lane, counting, avgspeed, avgoccupancy, avglength, avgdistance, lengthclassification, speedclassification) VALUES (?,?,?,?,?,?,?,?,?,?) ON CONFLICT DO NOTHING";

			statement = connection.prepareStatement(command);
			statement.setString(1, data.etd1);
			// The timestamp read from the table goes through toUTC before it is written back; the
			// delete and restore paths apply the same conversion to their keys.
			statement.setTimestamp(2, new Timestamp(toUTC(datetime)));
			statement.setInt(3, pk);
			statement.setInt(4, counting);
			statement.setDouble(5, avgspeed);
			statement.setDouble(6, avgoccupancy);
			statement.setDouble(7, avglength);
			statement.setDouble(8, avgdistance);

			// The boxed arrays are copied into lists and then into Object[] because createArrayOf
			// takes an Object array. A null element fails at unboxing and is caught and logged
			// below.
			List<Integer> llengths = new ArrayList<Integer>();
			for (int length: lengths)
				llengths.add(length);
			Array arrayLengths = connection.createArrayOf("INTEGER", llengths.toArray());
			
				
			List<Integer> lspeeds = new ArrayList<Integer>();
			for (int speed: speeds)
				lspeeds.add(speed);
			Array arraySpeeds = connection.createArrayOf("INTEGER", lspeeds.toArray());
			
			statement.setArray(9, arrayLengths);
			statement.setArray(10, arraySpeeds);
			
			Shared.println("Listener", "Copy database register: " + statement.toString());
			statement.executeUpdate();
		}
		catch (Exception exception) {
			// A failing row is logged under etd1 and skipped; the caller carries on with the next
			// row.
			Shared.printstack(data.etd1, exception);
		}
		finally {
			try { statement.close(); } catch (Exception exception) {}
		}
	}
	
	/**
	 * Reads etd2's rows for each listed lane over the source range and inserts them under etd1,
	 * shifted by the offset between the two range starts. As in the backup, each lane and each row
	 * fails independently and errors are only logged.
	 */
	private void reconstructRegistrosDatabase(ReconstructionData data, Etd etd1, Etd etd2, ConfigurationDetail_Etd detailEtd1, ConfigurationDetail_Etd detailEtd2) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		
		try {
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);
			
			// Read all the register between the source dates
			long tsStart = data.sourceReconstructionDatetime;
			// The source window has the same length as the target range and, like the backup
			// query, excludes its end.
			long tsEnd = data.sourceReconstructionDatetime + (data.reconstructEndtime-data.reconstructStarttime);
			
			for (Integer pk: data.ldetectors) {
				try {
					// Read all the register between the two dates
					String command = "SELECT datetime, counting, avgspeed, avgoccupancy, lengthclassification, speedclassification, avglength, avgdistance FROM data_traffic_periods " + 
									 " WHERE datetime >= ? AND datetime < ? " +
									 " AND etd = ? AND lane = ?" +
									 " ORDER BY datetime ASC";
					statement = connection.prepareStatement(command);
					statement.setTimestamp(1, new Timestamp(tsStart));
					statement.setTimestamp(2, new Timestamp(tsEnd));
					statement.setString(3, data.etd2);
					statement.setInt(4, pk);
					
					System.out.println(statement.toString());
					
					resultset = statement.executeQuery();
					while (resultset.next()) {
						long datetime = resultset.getTimestamp(1).getTime();
						int counting = resultset.getInt(2);
						double avgspeed = resultset.getDouble(3);
						double avgoccupancy = resultset.getDouble(4);
						
						Integer[] lengths = (Integer[]) resultset.getArray(5).getArray();
						Integer[] speeds = (Integer[]) resultset.getArray(6).getArray();
						double avglength = resultset.getDouble(7);
						double avgdistance = resultset.getDouble(8);
						
						// Example: with the source starting at S and the target at T, a row
						// stamped S+90 min has diff 90 min and is inserted at T+90 min.
						long diff = datetime - data.sourceReconstructionDatetime;
						long insertDatetime = data.reconstructStarttime + diff;
						
						System.out.println("DIFF: " + diff + " - " + new Date(datetime).toString() + " - " + new Date(insertDatetime).toString());
							
						// Rows go into data_traffic_periods under etd1. The target row is deleted
						// first, because insertRegisterDatabase does nothing on a conflict and would
						// keep the value being replaced.
						deleteRegisterDatabase(connection, data, pk, insertDatetime, counting, avgspeed, avgoccupancy, avglength, lengths, speeds, avgdistance);
						insertRegisterDatabase(connection, data, pk, insertDatetime, counting, avgspeed, avgoccupancy, avglength, lengths, speeds, avgdistance);						
					}
				}
				catch (Exception exception) {
					Shared.printstack(etd1.getIdentifier(), exception);
				}
				finally {
					try { resultset.close(); } catch (Exception exception) {}
					try { statement.close(); } catch (Exception exception) {}
				}
			}
		}
		catch (Exception exception) {
			Shared.printstack(etd1.getIdentifier(), exception);
		}
		finally {
			try { resultset.close(); } catch (Exception exception) {}
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
	}
	
	/**
	 * Writes one row into data_traffic_periods under data.etd1. It is shared by reconstruction and
	 * restore, and on a conflict it leaves the existing row in place. That is why
	 * restoreRegistrosDatabase deletes the row before calling it.
	 */
	private void insertRegisterDatabase(Connection connection, ReconstructionData data, int pk, long datetime, int counting, double avgspeed, double avgoccupancy, double avglength, Integer[] lengths, Integer[] speeds, double avgdistance) throws Exception {
		PreparedStatement statement = null;
		
		try {
			String command = "INSERT INTO data_traffic_periods (etd, datetime, lane, counting, avgspeed, avgoccupancy, avglength, avgdistance, lengthclassification, speedclassification) VALUES (?,?,?,?,?,?,?,?,?,?) ON CONFLICT DO NOTHING";
	
			statement = connection.prepareStatement(command);
			statement.setString(1, data.etd1);
			statement.setTimestamp(2, new Timestamp(toUTC(datetime)));
			statement.setInt(3, pk);
			statement.setInt(4, counting);
			statement.setDouble(5, avgspeed);
			statement.setDouble(6, avgoccupancy);

			statement.setDouble(7, avglength);
			statement.setDouble(8, avgdistance);

			List<Integer> llengths = new ArrayList<Integer>();
			for (int length: lengths)
				llengths.add(length);
			Array arrayLengths = connection.createArrayOf("INTEGER", llengths.toArray());
			
			List<Integer> lspeeds = new ArrayList<Integer>();
			for (int speed: speeds)
				lspeeds.add(speed);
			Array arraySpeeds = connection.createArrayOf("INTEGER", lspeeds.toArray());
			
			statement.setArray(9, arrayLengths);
			statement.setArray(10, arraySpeeds);
	
			Shared.println("Listener", "Insert database register: " + statement.toString());
			
			statement.executeUpdate();
		}
		catch (Exception exception) {
			Shared.printstack(data.etd1, exception);
		}
		finally {
			try { statement.close(); } catch (Exception exception) {}
		}
	}
	
	/**
	 * Records the applied reconstruction as JSONB, keyed by the moment it is stored. Failures are
	 * only logged, so reconstructData still answers "true" when no record was written.
	 */
	private void insertReconstructionData(ReconstructionData data) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		
		try {
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);
			
			// The key is set before serialising, so the stored JSON contains its own key.
			// getReconstructions returns it that way, and revertReconstruction needs it to delete
			// the record.
			data.timestamp = System.currentTimeMillis();
			
			String command = "INSERT INTO reconstructions VALUES (?,?) ON CONFLICT DO NOTHING";

			statement = connection.prepareStatement(command);
			// The key goes through toUTC here and in deleteReconstructionData, so both compute the
			// same column value from data.timestamp.
			statement.setTimestamp(1, new Timestamp(toUTC(data.timestamp)));
			
			// Wrapping the text in a PGobject typed "jsonb" lets the driver bind it to the JSONB
			// column instead of sending it as plain varchar.
			PGobject jsonObject = new PGobject();
			jsonObject.setType("jsonb");
			jsonObject.setValue(Serialization.toString(data));
			statement.setObject(2, jsonObject);
	
			Shared.println("Listener", "Insert reconstruction: " + statement.toString());
			
			statement.executeUpdate();
		}
		catch (Exception exception) {
			Shared.printstack(data.etd1, exception);
		}
		finally {
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
	}
	
	/** Revert a reconstruction
	 * 
	 */
	public InteropResponse revertReconstruction(InteropParameters parameters) throws SerializationException {
		// Undoes a reconstruction described by the body, normally a record returned by
		// getReconstructions. Files are restored from originalDataFolder, rows from
		// data_traffic_periods_originals, and then the stored record is deleted by its timestamp.
		String language = (String)parameters.getParameterValue("language");
		try {
			if (!parameters.hasBodyMessage())
				throw new SerializationException("No reconstruction data received");
			
			ReconstructionData data = (ReconstructionData) parameters.getBodyContentValue(ReconstructionData.class);
			
			// Both controllers are still resolved and cast to ADR5K types, so both identifiers
			// must still name such devices for the revert to proceed.
			ControllerEtdDgtEruADR5K controller1 = (ControllerEtdDgtEruADR5K) getControllerEtd(data.etd1);
			ControllerEtdDgtEruADR5K controller2 = (ControllerEtdDgtEruADR5K) getControllerEtd(data.etd2);
			
			Etd etd1 = controller1.getEtd();
			Etd etd2 = controller2.getEtd();			

			ConfigurationDetail_Etd detailEtd1 = controller1.getDetailEtd();
			// Only etd1 and its detail configuration reach the restore steps, in this order:
			// files, then rows, then the record. A thrown file error stops the sequence, while
			// database errors are only logged.
			ConfigurationDetail_Etd detailEtd2 = controller2.getDetailEtd();
			
			
			// Restore ficheros transito
			restoreFicherosTransitos(data, etd1, detailEtd1);
			// Restore register database
			restoreRegistrosDatabase(data, etd1);
			// Delete reconstruction data
			deleteReconstructionData(data);
			
			InteropResponse response = new InteropResponse("true");
			return response;			
		}
		catch (ServerException exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}
	
	/**
	 * Walks the same days and lanes as backupFicherosTransitos. For each lane whose export file
	 * exists, it deletes that file and copies the backup from originalDataFolder over it.
	 */
	private void restoreFicherosTransitos(ReconstructionData data, Etd etd, ConfigurationDetail_Etd detailEtd) throws Exception {
		try {
			// Restore the files of the reconstructed days from their backup
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd"); // formato fecha
			String filename = null, filenameBkp = null;
			File ftransito = null, ftransitoBkp = null;
			String datefolder = null;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(data.reconstructStarttime);
			
			// The day cursor keeps the time of day of reconstructStarttime, exactly as in the
			// backup walk, so both visit the same date folders.
			while (calendar.getTimeInMillis()<=data.reconstructEndtime) {
				datefolder = sdf.format(calendar.getTimeInMillis());
				          
				for(int lane=1; lane<=detailEtd.lanes; lane++) {
					filenameBkp = detailEtd.originalDataFolder + "/" + datefolder + "/" + detailEtd.header + datefolder.replaceAll("-", "");
					filenameBkp += "_01_" + String.format("%02d", lane) + ".txt";
					ftransitoBkp = new File(filenameBkp);
					
					filename = detailEtd.exportDataFolder + "/" + datefolder + "/" + detailEtd.header + datefolder.replaceAll("-", "");
					filename += "_01_" + String.format("%02d", lane) + ".txt";
					ftransito = new File(filename);
	
					// A lane is restored only when the export file currently exists, so restoring
					// never creates a file that is absent.
					if (ftransito.exists()) {
						// The export file is deleted before the copy. If the backup is missing,
						// the copy fails after the deletion and the exception reaches
						// revertReconstruction.
						ftransito.delete();
						FileUtils.filecopy(ftransitoBkp.getAbsolutePath(), ftransito.getAbsolutePath());
					}
				}
				
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		catch (Exception exception) {
			throw exception;
		}
	}
	

	
	/**
	 * For each listed lane, reads the backed-up rows of etd1 over [reconstructStarttime,
	 * reconstructEndtime) and writes each one back over the live row with the same key. Lane and
	 * row errors are only logged.
	 */
	private void restoreRegistrosDatabase(ReconstructionData data, Etd etd) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		
		try {
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);
		
			for (Integer pk: data.ldetectors) {
				try {
					// Read all the register between the two dates
					String command = "SELECT datetime, counting, avgspeed, avgoccupancy, lengthclassification, speedclassification, avglength, avgdistance FROM data_traffic_periods_originals " + 
									 " WHERE datetime >= ? AND datetime < ? " +
									 " AND etd = ? AND lane = ?" +
									 " ORDER BY datetime ASC";
					statement = connection.prepareStatement(command);
					statement.setTimestamp(1, new Timestamp(data.reconstructStarttime));
					statement.setTimestamp(2, new Timestamp(data.reconstructEndtime));
					statement.setString(3, data.etd1);
					statement.setInt(4, pk);
					
					System.out.println(statement.toString());
					
					resultset = statement.executeQuery();
					while (resultset.next()) {
						long datetime = resultset.getTimestamp(1).getTime();
						int counting = resultset.getInt(2);
						double avgspeed = resultset.getDouble(3);
						double avgoccupancy = resultset.getDouble(4);
						
						Integer[] lengths = (Integer[]) resultset.getArray(5).getArray();
						Integer[] speeds = (Integer[]) resultset.getArray(6).getArray();
						double avglength = resultset.getDouble(7);
						double avgdistance = resultset.getDouble(8);
						
						// The delete comes first because insertRegisterDatabase does nothing on a
						// conflict; without it, the reconstructed value would stay in place of the
						// original.
						deleteRegisterDatabase(connection, data, pk, datetime, counting, avgspeed, avgoccupancy, avglength, lengths, speeds, avgdistance);
						insertRegisterDatabase(connection, data, pk, datetime, counting, avgspeed, avgoccupancy, avglength, lengths, speeds, avgdistance);						
					}
				}
				catch (Exception exception) {
					Shared.printstack(etd.getIdentifier(), exception);
				}
				finally {
					try { resultset.close(); } catch (Exception exception) {}
					try { statement.close(); } catch (Exception exception) {}
				}
			}
		}
		catch (Exception exception) {
			Shared.printstack(etd.getIdentifier(), exception);
		}
		finally {
			try { resultset.close(); } catch (Exception exception) {}
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
	}
	
	/**
	 * Removes the live row of data.etd1 identified by the converted timestamp and the lane.
	 */
	private void deleteRegisterDatabase(Connection connection, ReconstructionData data, int pk, long datetime, int counting, double avgspeed, double avgoccupancy, double avglength, Integer[] lengths, Integer[] speeds, double avgdistance) throws Exception {
		PreparedStatement statement = null;
		
		try {
			String command = "DELETE FROM data_traffic_periods WHERE etd=? AND datetime=? AND lane=?";

			statement = connection.prepareStatement(command);
			statement.setString(1, data.etd1);
			statement.setTimestamp(2, new Timestamp(toUTC(datetime)));
			statement.setInt(3, pk);
			
			Shared.println("Listener", "Delete database register: " + statement.toString());
			statement.executeUpdate();
		}
		catch (Exception exception) {
			Shared.printstack(data.etd1, exception);
		}
		finally {
			try { statement.close(); } catch (Exception exception) {}
		}
	}
	
	/**
	 * Deletes the reconstructions record whose key is computed from data.timestamp the same way
	 * insertReconstructionData computed it. A body without the original timestamp deletes nothing,
	 * and that case is not reported.
	 */
	private void deleteReconstructionData(ReconstructionData data) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		
		try {
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);
						
			String command = "DELETE FROM reconstructions WHERE datetime=?";

			statement = connection.prepareStatement(command);
			statement.setTimestamp(1, new Timestamp(toUTC(data.timestamp)));
	
			Shared.println("Listener", "Delete reconstruction: " + statement.toString());
			
			statement.executeUpdate();
		}
		catch (Exception exception) {
			Shared.printstack(data.etd1, exception);
		}
		finally {
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
	}
	
	/** Get Realtime Data in a range
	 * 
	 */
	public InteropResponse getRealtimeTrafficData(InteropParameters parameters) throws SerializationException {
		// Passes the identifier and the two bounds to the device controller. The bounds must be
		// epoch milliseconds as text: they go through Long.parseLong rather than getTimestamp, and
		// a missing one fails with NumberFormatException.
		String language = (String)parameters.getParameterValue("language");
		try {
			String identifier = (String)parameters.getParameterValue("identifier");
			long from = Long.parseLong((String)parameters.getParameterValue("timestamp1"));
			long to = Long.parseLong((String)parameters.getParameterValue("timestamp2"));

			InteropResponse response = new InteropResponse(getControllerEtd(identifier).getRealtimeTrafficData(from, to));
			return response;			
		}
		catch (ServerException exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/** Get Vehicles
	 * 
	 */
	public InteropResponse getVehicles(InteropParameters parameters) throws SerializationException {
		// Returns vehicle records near a timestamp for devices using the DIAMOND-RAW protocol; any
		// other device gets an empty EtdRealtime.
		String language = (String)parameters.getParameterValue("language");
		try {
			// The device id is taken from "etd", then "identifier", then "device", whichever is
			// present first; the same fallback chain appears in the other device-level requests.
			String identifier = parameters.hasParameter("etd") ? (String)parameters.getParameterValue("etd"): null;
			identifier = identifier==null ? (parameters.hasParameter("identifier") ? (String)parameters.getParameterValue("identifier"): null): identifier;
			identifier = identifier==null ? (parameters.hasParameter("device") ? (String)parameters.getParameterValue("device"): null): identifier;
			// A missing timestamp defaults to the current time.
			long timestamp = parameters.hasParameter("timestamp") ? getTimestamp((String)parameters.getParameterValue("timestamp")): System.currentTimeMillis();
			
			ControllerEtd controller = getControllerEtd(identifier);			
			
			// The protocol comparison ignores case.
			if (controller.getEtd().getDeviceInformation().protocol.equalsIgnoreCase("DIAMOND-RAW")) {
				List<EtdStatusVehicle> lvehicle = controller.getVehicles(timestamp);
				InteropResponse response = new InteropResponse(lvehicle.toArray(new EtdStatusVehicle[0]));
				return response;
			}
			else {
				InteropResponse response = new InteropResponse(new EtdRealtime());
				return response;
			}
		}
		catch (ServerException exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/** Get Aggregation Data in a range for a simple device or for an legacy etd
	 * 
	 */
	public InteropResponse getAggregationData(InteropParameters parameters) throws SerializationException {
		// Returns one EtdStatusAggregation for a device over [from, to], either for a lane or for
		// a section; each missing selector becomes -1. "from", "to" and "aggregationPeriod" are
		// required. getHourlyAggregationData calls this method internally.
		String language = (String)parameters.getParameterValue("language");
		try {
			String identifier = parameters.hasParameter("etd") ? (String)parameters.getParameterValue("etd"): null;
			identifier = identifier==null ? (parameters.hasParameter("identifier") ? (String)parameters.getParameterValue("identifier"): null): identifier;
			identifier = identifier==null ? (parameters.hasParameter("device") ? (String)parameters.getParameterValue("device"): null): identifier;
			long timestamp1 = getTimestamp((String)parameters.getParameterValue("from"));
			long timestamp2 = getTimestamp((String)parameters.getParameterValue("to"));
			int lane = parameters.hasParameter("lane") ? Integer.parseInt((String)parameters.getParameterValue("lane")): -1;
			int section = parameters.hasParameter("section") ? Integer.parseInt((String)parameters.getParameterValue("section")): -1;
			int aggregationPeriod = Integer.parseInt((String)parameters.getParameterValue("aggregationPeriod"));
			
			ControllerEtd controller = getControllerEtd(identifier);

			// Devices using the RTZ-CONTROLLER protocol are aggregated by HistoricalPeriodsRTZ;
			// every other device uses HistoricalPeriods with the same arguments.
			if (controller.getEtd().getDeviceInformation().protocol.equalsIgnoreCase("RTZ-CONTROLLER") ) {
				// Both years come from the default-zone calendar, so the check uses local years.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timestamp1);
				int year1 = calendar.get(Calendar.YEAR);
				calendar.setTimeInMillis(timestamp2);
				int year2 = calendar.get(Calendar.YEAR);
				
				// No detector data recorded for the years 2017 to 2022
				if (year1>=2017 && year2<=2022 && 
					 lane>-1)
					throw new ServerException(Shared.getMessage(language, "No data for detectors for this year, select measurement points"));
				else {					
					HistoricalPeriodsRTZ historicalRTZ = new HistoricalPeriodsRTZ(identifier, lane, section, timestamp1, timestamp2, aggregationPeriod, language);
					EtdStatusAggregation aggregation = historicalRTZ.generate();					
					InteropResponse response = new InteropResponse(aggregation);
					return response;
				}
			}
			else {
				HistoricalPeriods historical = new HistoricalPeriods(identifier, lane, section, timestamp1, timestamp2, aggregationPeriod, language);
				EtdStatusAggregation aggregation = historical.generate();				
				InteropResponse response = new InteropResponse(aggregation);
				return response;
			}
		}
		catch (ServerException exception) {
			// The stack trace is printed before the error is converted, so server logs keep the
			// original failure.
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}
	
	/** Get base year data for a detector
	 * 
	 */
	public InteropResponse getBaseYearData(InteropParameters parameters) throws SerializationException {
		// Returns the stored base-year hourly data of one detector of an RTZ-CONTROLLER device.
		// The detector defaults to -1 when absent, and other protocols are rejected with a
		// ServerException.
		String language = (String)parameters.getParameterValue("language");
		try {
			String identifier = parameters.hasParameter("etd") ? (String)parameters.getParameterValue("etd"): null;
			identifier = identifier==null ? (parameters.hasParameter("identifier") ? (String)parameters.getParameterValue("identifier"): null): identifier;
			identifier = identifier==null ? (parameters.hasParameter("device") ? (String)parameters.getParameterValue("device"): null): identifier;
			int detector = parameters.hasParameter("detector") ? Integer.parseInt((String)parameters.getParameterValue("detector")): -1;
	
			ControllerEtd controller = getControllerEtd(identifier);
			
			if (!controller.getEtd().getDeviceInformation().protocol.equalsIgnoreCase("RTZ-CONTROLLER")) {
				throw new ServerException(Shared.getMessage(language, "Not RTZ traffic counter"));
			}
			else {				
				DetectorBaseYearData data = getBaseYearDataBD(controller.getEtd(), detector);
				
				InteropResponse response = new InteropResponse(data);
				return response;
			}
		}
		catch (ServerException exception) {
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}
	
	/**
	 * The base year and its open flag are taken from the detector's lane configuration, and the
	 * hourly rows for that year are then read. Rows are grouped by their local day: the map finds
	 * a day's entry, while the list keeps first-seen, ascending order. For example, rows at D
	 * 00:00, D 01:00 and D+1 00:00 give two days, the first holding hours 0 and 1.
	 */
	private DetectorBaseYearData getBaseYearDataBD(Etd etd, int detector) throws ServerException, SerializationException, Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;

		DetectorBaseYearData data = new DetectorBaseYearData();
		
		try {			
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);		
		
			String command = "SELECT datetime, counting, occupancy FROM data_traffic_base_year" +
					 		 " WHERE year=? AND identifier=? AND detector=? ORDER by datetime ASC";

			// The lane lookup happens after the connection opens; if it fails, the finally block
			// still closes the connection.
			EtdInformationLane etdInformationLane = etd.getDeviceInformation().getLane(detector);
			int year = etdInformationLane.rtz.baseYear;
			
			data.baseYear = etdInformationLane.rtz.baseYear;
			data.baseYearOpen = etdInformationLane.rtz.baseYearOpen;
			data.detector = etdInformationLane.number;
			data.device = etd.getIdentifier();
			
			statement = connection.prepareStatement(command);
			statement.setInt(1, year);
			statement.setString(2, etd.getIdentifier());
			statement.setInt(3, detector);

			Shared.println("GetBaseYearData", statement.toString());
			
			resultset = statement.executeQuery();
			// Days are keyed by local midnight in milliseconds, so all rows of one calendar day
			// share a single entry.
			HashMap<Long, DetectorBaseYearDataDay> hdays = new HashMap<Long, DetectorBaseYearDataDay>();
			while (resultset.next()) {
				long datetime = resultset.getTimestamp(1).getTime();
				int counting = resultset.getInt(2);
				int occupancy = resultset.getInt(3);
					
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(datetime);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				DetectorBaseYearDataDay day = hdays.get(calendar.getTimeInMillis());
				if (day==null) {
					day = new DetectorBaseYearDataDay();
					day.timestamp = calendar.getTimeInMillis();
					hdays.put(calendar.getTimeInMillis(), day);
					data.ldays.add(day);
				}
				
				Calendar calendarHour = Calendar.getInstance();
				calendarHour.setTimeInMillis(datetime);
				DetectorBaseYearDataDayHour hour = new DetectorBaseYearDataDayHour();
				// Each hour entry keeps the row's local hour of day and is appended in query
				// order, so hours within a day stay ascending.
				hour.hour = calendarHour.get(Calendar.HOUR_OF_DAY);
				hour.counting = counting;
				hour.occupancy = occupancy;
				
				day.lhours.add(hour);
			}
		}
		finally {
			try { resultset.close(); } catch (Exception exception) {}
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
		
		return data;
	}
	
	/** Update base year data
	 * 
	 */
	public InteropResponse updateBaseYearData(InteropParameters parameters) throws SerializationException {
		String language = (String)parameters.getParameterValue("language");
		try {
			// The body must deserialise to DetectorBaseYearData, and its device field selects the
			// controller.
			DetectorBaseYearData data = (DetectorBaseYearData) parameters.getBodyContentValue(DetectorBaseYearData.class);
			
			ControllerEtd controller = getControllerEtd(data.device);
			
			// A device that does not use RTZ-CONTROLLER is rejected; for an RTZ device the hourly
			// values are stored for its detector and base year, and the call answers true.
			if (!controller.getEtd().getDeviceInformation().protocol.equalsIgnoreCase("RTZ-CONTROLLER")) {
				throw new ServerException(Shared.getMessage(language, "Not RTZ traffic counter"));
			}
			else {				
				updateBaseYearDataBD(data);
				InteropResponse response = new InteropResponse(true);
				return response;
			}
		}
		catch (ServerException exception) {
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}
	
	/**
	 * Each hour of each day is stored at its local time of that day; an hour already stored for the
	 * detector and year is replaced.
	 */
	private void updateBaseYearDataBD(DetectorBaseYearData data) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			Class.forName(persistence.parameters.driver);
			connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password);
			connection.setAutoCommit(true);

			String command = "INSERT INTO data_traffic_base_year (year, identifier, detector, datetime, counting, occupancy) VALUES (?,?,?,?,?,?)" +
							 " ON CONFLICT (year, identifier, detector, datetime) DO UPDATE SET counting=EXCLUDED.counting, occupancy=EXCLUDED.occupancy";
			statement = connection.prepareStatement(command);
			for (DetectorBaseYearDataDay day : data.ldays) {
				for (DetectorBaseYearDataDayHour hour : day.lhours) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(day.timestamp);
					calendar.set(Calendar.HOUR_OF_DAY, hour.hour);
					statement.setInt(1, data.baseYear);
					statement.setString(2, data.device);
					statement.setInt(3, data.detector);
					statement.setTimestamp(4, new Timestamp(calendar.getTimeInMillis()));
					statement.setInt(5, hour.counting);
					statement.setInt(6, (int) hour.occupancy);
					statement.executeUpdate();
				}
			}
		}
		finally {
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}
	}
	
	/** Update the base year of a detector
	 * 
	 */
	public InteropResponse updateBaseYearDetector(InteropParameters parameters) throws SerializationException {
		String language = (String)parameters.getParameterValue("language");
		try {
			String identifier = parameters.hasParameter("etd") ? (String)parameters.getParameterValue("etd"): null;
			identifier = identifier==null ? (parameters.hasParameter("identifier") ? (String)parameters.getParameterValue("identifier"): null): identifier;
			identifier = identifier==null ? (parameters.hasParameter("device") ? (String)parameters.getParameterValue("device"): null): identifier;
			int detector = parameters.hasParameter("detector") ? Integer.parseInt((String)parameters.getParameterValue("detector")): -1;
			int baseYear = parameters.hasParameter("baseYear") ? Integer.parseInt((String)parameters.getParameterValue("baseYear")): -1;
	
			// Both values default to -1 when absent and are checked before the controller lookup,
			// so a missing detector or base year is reported first.
			if (detector<0)
				throw new ServerException(Shared.getMessage(language, "No detector provided"));
			
			if (baseYear<0)
				throw new ServerException(Shared.getMessage(language, "No base year provided"));
	
			ControllerEtd controller = getControllerEtd(identifier);
			
			if (!controller.getEtd().getDeviceInformation().protocol.equalsIgnoreCase("RTZ-CONTROLLER")) {
				throw new ServerException(Shared.getMessage(language, "Not RTZ traffic counter"));
			}
			else {				
				// The detector's lane takes the base year in a copy of the device, which the model
				// then stores.
				Etd etd = (Etd) Serialization.clone(controller.getEtd());
				EtdInformationLane etdInformationLane = etd.getDeviceInformation().getLane(detector);
				if (etdInformationLane.rtz == null)
					etdInformationLane.rtz = new EtdInformationLane_RTZ();
				etdInformationLane.rtz.baseYear = baseYear;
				Shared.model.updateDevice(controller.getEtd(), etd);
				InteropResponse response = new InteropResponse(true);
				return response;
			}
		}
		catch (ServerException exception) {
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		}
		catch (Exception exception) {
			exception.printStackTrace();
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}
	
	public InteropResponse getTrafficCounterData(InteropParameters parameters) throws SerializationException {
		// When no language is sent, the server-wide default from art.servers.Shared is used
		// instead of null.
		String language = parameters.hasParameter("language") ? (String)parameters.getParameterValue("language"): art.servers.Shared.getLanguage();
		long timestamp = System.currentTimeMillis();
		
		try {
			TrafficCountersData counterData = (TrafficCountersData) parameters.getBodyContentValue(TrafficCountersData.class);
			counterData = getTrafficCounterData(language, counterData);
			InteropResponse response = new InteropResponse(counterData);
			return response;
		}
		catch (SerializationException exception) {
			throw exception;
		}
		catch (Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}
	
	/**
	 * Builds the traffic-counter report. It fetches hourly aggregation for the main period and,
	 * optionally, a comparison period. Valid buckets are folded into per-hour AverageData and
	 * per-day-type IntensityData. The results fill a clone of the request with daily hour lists,
	 * period comparison, intensities, overall hourly statistics and, when requested, the same
	 * statistics for other years.
	 */
	private TrafficCountersData getTrafficCounterData(String language, TrafficCountersData counterData) throws SerializationException {
		TrafficCountersData result = null;

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;

		try {
			// Read the hourly aggregation of the period and, if requested, of the comparison period
			EtdStatusAggregation etdAggregation = null;
			EtdStatusAggregation etdAggregation2 = null;
			// A section (section >= 0) takes precedence over a detector. If both are negative, no
			// aggregation is fetched and the loop below fails on null, which is reported as a
			// SerializationException.
			if (counterData.section>=0) {
				etdAggregation = getHourlyAggregationData(language, counterData.device, counterData.timestamp1, counterData.timestamp2, counterData.section, counterData.aggregationPeriod, true);
				// The comparison period is fetched only when both of its timestamps are positive;
				// a 0 for either skips it.
				if (counterData.timestampCompare1>0 && counterData.timestampCompare2>0)
					etdAggregation2 = getHourlyAggregationData(language, counterData.device, counterData.timestampCompare1, counterData.timestampCompare2, counterData.section, counterData.aggregationPeriod, true);
			}
			else if (counterData.detector>=0) {
				etdAggregation = getHourlyAggregationData(language, counterData.device, counterData.timestamp1, counterData.timestamp2, counterData.detector, counterData.aggregationPeriod, false);
				if (counterData.timestampCompare1>0 && counterData.timestampCompare2>0)
					etdAggregation2 = getHourlyAggregationData(language, counterData.device, counterData.timestampCompare1, counterData.timestampCompare2, counterData.detector, counterData.aggregationPeriod, false);
			}

			// The output fields are written onto this clone of the request, which is what the
			// caller receives.
			result = (TrafficCountersData) Serialization.clone(counterData);
			ControllerRTZController controller = (ControllerRTZController) getControllerEtd(counterData.device);

			// Obtener area - configuracion
			RTZ32_Area area = null;
			// The configuration (holidays, ignored periods, rush/day hour schedules) comes from
			// the first external RTZ32_Area device. A lookup failure is swallowed and leaves area
			// null.
			try {
				Device[] ldevice = Shared.model.getDevicesExternal(RTZ32_Area.class.getCanonicalName());
				area = (RTZ32_Area) ldevice[0];
			}
			catch (Exception exception) {				
			}
			
			// Para hora punta
			IntensityData workingDays = new IntensityData(); // Working days
			IntensityData saturdaysDays = new IntensityData(); // Saturdays
			IntensityData holidaysDays = new IntensityData(); // Holidays
			
			TrafficCountersData data = result;

			// dayType is taken from the request only when a years comparison is asked for;
			// otherwise it stays 0 and every comparison block below uses the all-days statistics.
			int dayType = 0; // 0: All days, 1: Working days, 2: Saturdays, 3: Holidays 
			boolean yearsCompare = false;
			if (result.yearsCompare!=null && result.yearsCompare.size()>0) {
				dayType = result.dayType;
				yearsCompare = true;
			}

			// Keyed by hour of day, 0 to 23, so all days of the period are merged into 24
			// accumulators regardless of date.
			HashMap<Integer, AverageData> hdata = new HashMap<Integer, AverageData>(); // Hourly data independient year and type

			result.dailyCountingData = new ArrayList<TrafficCountersDailyCountingData>();
			HashMap<Long, TrafficCountersDailyCountingData> hdailyData = new HashMap<Long, TrafficCountersDailyCountingData>();

			// Current year
			int currentYear=0;
			List<Integer> lyears = new ArrayList<Integer>();
			
			// Each ldata entry is treated as one hourly bucket, whose timestamp supplies its date
			// and hour.
			for (EtdStatusAggregationLane laneAggregation: etdAggregation.ldata) {				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(laneAggregation.timestamp);

				Calendar calendarDay = Calendar.getInstance();
				calendarDay.setTimeInMillis(calendar.getTimeInMillis());
				calendarDay.set(Calendar.HOUR_OF_DAY, 0);
				calendarDay.set(Calendar.MINUTE, 0);
				calendarDay.set(Calendar.SECOND, 0);
				calendarDay.set(Calendar.MILLISECOND, 0);
				currentYear = calendarDay.get(Calendar.YEAR);

				// A daily entry is created on the first bucket of each local day and appended, so
				// daily order follows the aggregation order.
				TrafficCountersDailyCountingData dailyData = hdailyData.get(calendarDay.getTimeInMillis());
				if (dailyData==null) {
					dailyData = new TrafficCountersDailyCountingData();
					dailyData.timestamp = calendarDay.getTimeInMillis();
					hdailyData.put(calendarDay.getTimeInMillis(), dailyData);
					result.dailyCountingData.add(dailyData);
				}
				
				// An hour entry is appended for every bucket, valid or not, so the daily list
				// shows gaps as entries without values.
				TrafficCountersHourlyCountingData hourlyData = new TrafficCountersHourlyCountingData();
				hourlyData.hour = calendar.get(Calendar.HOUR_OF_DAY);
				dailyData.hourlyCountingData.add(hourlyData);

				// Only buckets with lane status 1 whose time is not marked as ignored in the area
				// configuration feed the statistics.
				if (laneAggregation.lane.status==1 &&
					!area.getDeviceConfiguration().isTrafficIgnored(laneAggregation.timestamp)) {
					
					// Calculamos los datos por hora sin discriminar por años, días o meses
					calculateHourlyData(area.getDeviceConfiguration(), hdata, calendar, laneAggregation);
					// In the daily list, avgNoHolidays holds the bucket's own countingNoMF for
					// that hour, not an average.
					hourlyData.avgNoHolidays = laneAggregation.lane.countingNoMF;
					
					// Para hora punta
					holidaysDays.setTimestampHolidays(calendar, laneAggregation, area);
					saturdaysDays.setTimestampSaturdays(calendar, laneAggregation, area);
					workingDays.setTimestampWorking(calendar, laneAggregation, area);
				}
			}
			
			// Period comparation data
			if (etdAggregation2!=null) {
				// periodComparationData always holds two entries when a comparison exists: the
				// main period first, then the comparison period.
				result.periodComparationData = new ArrayList<TrafficCountersYearsComparationData>();
				TrafficCountersYearsComparationData currentPeriodData = new TrafficCountersYearsComparationData();
				currentPeriodData.timestampStart = counterData.timestamp1;
				currentPeriodData.timestampEnd = counterData.timestamp2;
				result.periodComparationData.add(currentPeriodData);
				
				// Pre-creating 24 entries lets get(hour) index the list directly by hour; hours
				// without samples keep their default values.
				if (hdata.size()>0) {
					currentPeriodData.hourlyCountingData = new ArrayList<>();
					// Initialize hours
					for (int i=0; i<24; i++) {
						TrafficCountersHourlyCountingData hourlyData = new TrafficCountersHourlyCountingData();
						hourlyData.hour = i;
						currentPeriodData.hourlyCountingData.add(hourlyData);
					}
				
					for (Integer hour: hdata.keySet()) {
						AverageData data1 = hdata.get(hour);
						
						TrafficCountersHourlyCountingData hourlyData = currentPeriodData.hourlyCountingData.get(hour);
						
						// dayType picks which group's maximum, minimum and average are reported.
						// In the all-days case, avgHolidays holds the all-days mean. Example: hour
						// 8 with working counts 100 and 120 and one Saturday count 60 gives
						// avgNoHolidays 110 and avgHolidays 280/3, about 93.33.
						if (dayType<=0) { // All days
							// Every reported figure is passed through NumberUtils.ajustarDecimales
							// with 2 decimals.
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumAll, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumAll, 2);

							if (data1.nelemsWorking>0) {
								hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
								hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
							}
							if (data1.nelemsAll>0) {
								hourlyData.avgHolidays = (double) data1.countingAll/(double) data1.nelemsAll;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
							if(data1.nelemsRushHours>0) {
								hourlyData.avgRushHours = (double) data1.countingRushHours/(double) data1.nelemsRushHours;							
								hourlyData.avgRushHours = NumberUtils.ajustarDecimales((double)hourlyData.avgRushHours, 2);
							}
						}
						else if (dayType<=1) { // Working days
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumWorking, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumWorking, 2);
							
							if (data1.nelemsWorking>0) {
								hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
								hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
							}
						}
						else if (dayType<=2) { // Saturdays
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumSaturdays, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumSaturdays, 2);
							if (data1.nelemsSaturdays>0) {
								hourlyData.avgHolidays = (double) data1.countingSaturdays/(double) data1.nelemsSaturdays;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
						}
						else if (dayType<=3) { // Holidays
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumHolidays, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumHolidays, 2);
							if (data1.nelemsHolidays>0) {
								hourlyData.avgHolidays = (double) data1.countingHolidays/(double) data1.nelemsHolidays;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
						}
					}
				}

				/** Comparation Data */
				// Intens data

				IntensityData workingDays2 = new IntensityData(); // Working days
				IntensityData saturdaysDays2 = new IntensityData(); // Saturdays
				IntensityData holidaysDays2 = new IntensityData(); // Holidays
				
				// dayType2 is read here, while the comparison statistics below select their group
				// by dayType.
				int dayType2 = result.dayType;

				HashMap<Integer, AverageData> hdata2 = new HashMap<Integer, AverageData>(); // Hourly data independient year and type

				// The comparison period is accumulated separately into hdata2 and its own
				// IntensityData objects, so it does not change the main-period figures.
				for (EtdStatusAggregationLane laneAggregation: etdAggregation2.ldata) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(laneAggregation.timestamp);
	
					Calendar calendarDay = Calendar.getInstance();
					calendarDay.setTimeInMillis(calendar.getTimeInMillis());
					calendarDay.set(Calendar.HOUR_OF_DAY, 0);
					calendarDay.set(Calendar.MINUTE, 0);
					calendarDay.set(Calendar.SECOND, 0);
					calendarDay.set(Calendar.MILLISECOND, 0);
					// currentYear is overwritten on every bucket; after this loop it holds the
					// year of the last comparison bucket.
					currentYear = calendarDay.get(Calendar.YEAR);
					
					if (laneAggregation.lane.status==1 &&
						!area.getDeviceConfiguration().isTrafficIgnored(laneAggregation.timestamp)) {
						
						// Calculamos los datos por hora sin discriminar por años, días o meses
						calculateHourlyData(area.getDeviceConfiguration(), hdata2, calendar, laneAggregation);
						
						// Para hora punta
						holidaysDays2.setTimestampHolidays(calendar, laneAggregation, area);
						saturdaysDays2.setTimestampSaturdays(calendar, laneAggregation, area);
						workingDays2.setTimestampWorking(calendar, laneAggregation, area);
					}
				}
				
				TrafficCountersYearsComparationData comparePeriodData = new TrafficCountersYearsComparationData();
				comparePeriodData.timestampStart = counterData.timestampCompare1;
				comparePeriodData.timestampEnd = counterData.timestampCompare2;
				result.periodComparationData.add(comparePeriodData);
							
				if (hdata2.size()>0) {
					comparePeriodData.hourlyCountingData = new ArrayList<>();
					// Initialize hours
					for (int i=0; i<24; i++) {
						TrafficCountersHourlyCountingData hourlyData = new TrafficCountersHourlyCountingData();
						hourlyData.hour = i;
						comparePeriodData.hourlyCountingData.add(hourlyData);
					}
				
					for (Integer hour: hdata2.keySet()) {
						AverageData data1 = hdata2.get(hour);
						
						TrafficCountersHourlyCountingData hourlyData = comparePeriodData.hourlyCountingData.get(hour);
						
						if (dayType<=0) { // All days
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumAll, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumAll, 2);

							if (data1.nelemsWorking>0) {
								hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
								hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
							}
							if (data1.nelemsAll>0) {
								hourlyData.avgHolidays = (double) data1.countingAll/(double) data1.nelemsAll;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
							if(data1.nelemsRushHours>0) {
								hourlyData.avgRushHours = (double) data1.countingRushHours/(double) data1.nelemsRushHours;
								hourlyData.avgRushHours = NumberUtils.ajustarDecimales((double)hourlyData.avgRushHours, 2);						
							}
						}
						else if (dayType<=1) { // Working days
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumWorking, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumWorking, 2);
							
							if (data1.nelemsWorking>0) {
								hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
								hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
							}
						}
						else if (dayType<=2) { // Saturdays
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumSaturdays, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumSaturdays, 2);
							if (data1.nelemsSaturdays>0) {
								hourlyData.avgHolidays = (double) data1.countingSaturdays/(double) data1.nelemsSaturdays;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
						}
						else if (dayType<=3) { // Holidays
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumHolidays, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumHolidays, 2);
							if (data1.nelemsHolidays>0) {
								hourlyData.avgHolidays = (double) data1.countingHolidays/(double) data1.nelemsHolidays;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
						}
					}
				}
			}
			
			
			// The intensity figures come only from the main period's accumulators. Working,
			// Saturday and holiday accumulators each supply an all-hours, rush-hour, day-hour and
			// night-hour average, and an accumulator with no samples gives 0.0.
			result.countingData = new TrafficCountersCountingData();
			result.countingData.ilth = workingDays.getAllHours();
			result.countingData.isth = saturdaysDays.getAllHours();
			result.countingData.ifth = holidaysDays.getAllHours();
			result.countingData.ilhp = workingDays.getRushHours();
			result.countingData.ishp = saturdaysDays.getRushHours();
			result.countingData.ifhp = holidaysDays.getRushHours();
			result.countingData.ilhd = workingDays.getDaysHours();
			result.countingData.ishd = saturdaysDays.getDaysHours();
			result.countingData.ifhd = holidaysDays.getDaysHours();
			result.countingData.ilhn = workingDays.getNightHours();
			result.countingData.ishn = saturdaysDays.getNightHours();
			result.countingData.ifhn = holidaysDays.getNightHours();

			// The overall hourly list ignores dayType and always reports the all-days maximum and
			// minimum, the working-day mean, the all-days mean and the rush-hour mean.
			if (hdata.size()>0) {				
				result.hourlyCountingData = new ArrayList<>();
				// Initialize hours
				for (int i=0; i<24; i++) {
					TrafficCountersHourlyCountingData hourlyData = new TrafficCountersHourlyCountingData();
					hourlyData.hour = i;
					result.hourlyCountingData.add(hourlyData);
				}
				
				for (Integer hour: hdata.keySet()) {
					AverageData data1 = hdata.get(hour);
					
					TrafficCountersHourlyCountingData hourlyData = result.hourlyCountingData.get(hour);
					hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumAll, 2);
					hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumAll, 2);

					if (data1.nelemsWorking>0) {
						hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
						hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
					}
					if (data1.nelemsAll>0) {
						hourlyData.avgHolidays = (double) data1.countingAll/(double) data1.nelemsAll;
						hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
					}
					if(data1.nelemsRushHours>0) {
						hourlyData.avgRushHours = (double) data1.countingRushHours/(double) data1.nelemsRushHours;
						hourlyData.avgRushHours = NumberUtils.ajustarDecimales((double)hourlyData.avgRushHours, 2);						
					}

					Shared.println("Listener", "H" + hour + ": Working: " + data1.countingWorking + " - " + data1.nelemsWorking + "- All: " + data1.countingAll + " - " + data1.nelemsAll);
				}
			}			
			
			// For years comparation (yearsCompare lenth>0) we read another year to compare
			if (result.yearsCompare!=null && result.yearsCompare.size()>0) {
				result.yearsComparationData = new ArrayList<TrafficCountersYearsComparationData>();
				TrafficCountersYearsComparationData currentYearData = new TrafficCountersYearsComparationData();
				// currentYear holds the year of the last bucket processed by the loops above.
				currentYearData.year = currentYear;
				result.yearsComparationData.add(currentYearData);
				
				if (hdata.size()>0) {
					currentYearData.hourlyCountingData = new ArrayList<>();
					// Initialize hours
					for (int i=0; i<24; i++) {
						TrafficCountersHourlyCountingData hourlyData = new TrafficCountersHourlyCountingData();
						hourlyData.hour = i;
						currentYearData.hourlyCountingData.add(hourlyData);
					}
				
					for (Integer hour: hdata.keySet()) {
						AverageData data1 = hdata.get(hour);
						
						TrafficCountersHourlyCountingData hourlyData = currentYearData.hourlyCountingData.get(hour);
						
						if (dayType<=0) { // All days
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumAll, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumAll, 2);

							if (data1.nelemsWorking>0) {
								hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
								hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
							}
							if (data1.nelemsAll>0) {
								hourlyData.avgHolidays = (double) data1.countingAll/(double) data1.nelemsAll;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
							if(data1.nelemsRushHours>0) {
								hourlyData.avgRushHours = (double) data1.countingRushHours/(double) data1.nelemsRushHours;
								hourlyData.avgRushHours = NumberUtils.ajustarDecimales((double)hourlyData.avgRushHours, 2);						
							}
						}
						else if (dayType<=1) { // Working days
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumWorking, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumWorking, 2);
							
							if (data1.nelemsWorking>0) {
								hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
								hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
							}
						}
						else if (dayType<=2) { // Saturdays
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumSaturdays, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumSaturdays, 2);
							if (data1.nelemsSaturdays>0) {
								hourlyData.avgHolidays = (double) data1.countingSaturdays/(double) data1.nelemsSaturdays;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
						}
						else if (dayType<=3) { // Holidays
							hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumHolidays, 2);
							hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumHolidays, 2);
							if (data1.nelemsHolidays>0) {
								hourlyData.avgHolidays = (double) data1.countingHolidays/(double) data1.nelemsHolidays;
								hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
							}
						}
					}
				}
				
				// Each compared year keeps the request's month, day and time and only replaces the
				// year. The Calendar is lenient, so a 29 February start moves to 1 March in a
				// non-leap year.
				for (Integer year: result.yearsCompare) {
					Calendar calendar1 = Calendar.getInstance();
					calendar1.setTimeInMillis(counterData.timestamp1);
					calendar1.set(Calendar.YEAR, year);
					
					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTimeInMillis(counterData.timestamp2);
					calendar2.set(Calendar.YEAR, year);
					
					EtdStatusAggregation etdAggregationYear = null;
					// The same section-over-detector precedence as the main period applies. Only
					// per-hour statistics are computed for compared years, with no intensities or
					// daily lists.
					if (counterData.section>=0) {
						etdAggregationYear = getHourlyAggregationData(language, counterData.device, calendar1.getTimeInMillis(), calendar2.getTimeInMillis(), counterData.section, counterData.aggregationPeriod, true);
					}
					else if (counterData.detector>=0) {
						etdAggregationYear = getHourlyAggregationData(language, counterData.device, calendar1.getTimeInMillis(), calendar2.getTimeInMillis(), counterData.detector, counterData.aggregationPeriod, false);
					}
					
					TrafficCountersYearsComparationData yearData = new TrafficCountersYearsComparationData();
					yearData.year = year;
					result.yearsComparationData.add(yearData);
					
					// Stats

					HashMap<Integer, AverageData> hdataYear = new HashMap<Integer, AverageData>(); // Hourly data independient year and type
					
					for (EtdStatusAggregationLane laneAggregation: etdAggregationYear.ldata) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(laneAggregation.timestamp);
		
						Calendar calendarDay = Calendar.getInstance();
						calendarDay.setTimeInMillis(calendar.getTimeInMillis());
						calendarDay.set(Calendar.HOUR_OF_DAY, 0);
						calendarDay.set(Calendar.MINUTE, 0);
						calendarDay.set(Calendar.SECOND, 0);
						calendarDay.set(Calendar.MILLISECOND, 0);
	
						if (laneAggregation.lane.status==1 &&
							!area.getDeviceConfiguration().isTrafficIgnored(laneAggregation.timestamp)) {
							// Calculamos los datos por hora sin discriminar por años, días o meses
							calculateHourlyData(area.getDeviceConfiguration(), hdataYear, calendar, laneAggregation);
						}
					}
					
					
					if (hdataYear.size()>0) {
						yearData.hourlyCountingData = new ArrayList<>();
						// Initialize hours
						for (int i=0; i<24; i++) {
							TrafficCountersHourlyCountingData hourlyData = new TrafficCountersHourlyCountingData();
							hourlyData.hour = i;
							yearData.hourlyCountingData.add(hourlyData);
						}
					
						for (Integer hour: hdataYear.keySet()) {
							AverageData data1 = hdataYear.get(hour);
							
							TrafficCountersHourlyCountingData hourlyData = yearData.hourlyCountingData.get(hour);
							
							if (dayType<=0) { // All days
								hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumAll, 2);
								hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumAll, 2);

								if (data1.nelemsWorking>0) {
									hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
									hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
								}
								if (data1.nelemsAll>0) {
									hourlyData.avgHolidays = (double) data1.countingAll/(double) data1.nelemsAll;
									hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
								}
								if(data1.nelemsRushHours>0) {
									hourlyData.avgRushHours = (double) data1.countingRushHours/(double) data1.nelemsRushHours;
									hourlyData.avgRushHours = NumberUtils.ajustarDecimales((double)hourlyData.avgRushHours, 2);						
								}
							}
							else if (dayType<=1) { // Working days
								hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumWorking, 2);
								hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumWorking, 2);
								
								if (data1.nelemsWorking>0) {
									hourlyData.avgNoHolidays = (double) data1.countingWorking/(double) data1.nelemsWorking;
									hourlyData.avgNoHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgNoHolidays, 2);
								}
							}
							else if (dayType<=2) { // Saturdays
								hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumSaturdays, 2);
								hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumSaturdays, 2);
								if (data1.nelemsSaturdays>0) {
									hourlyData.avgHolidays = (double) data1.countingSaturdays/(double) data1.nelemsSaturdays;
									hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
								}
							}
							else if (dayType<=3) { // Holidays
								hourlyData.maximum = NumberUtils.ajustarDecimales((double)data1.maximumHolidays, 2);
								hourlyData.minimum = NumberUtils.ajustarDecimales((double)data1.minimumHolidays, 2);
								if (data1.nelemsHolidays>0) {
									hourlyData.avgHolidays = (double) data1.countingHolidays/(double) data1.nelemsHolidays;
									hourlyData.avgHolidays = NumberUtils.ajustarDecimales((double)hourlyData.avgHolidays, 2);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception exception) {
			// Any failure, including null aggregations or a missing area, is wrapped with a
			// localised message.
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
		finally {
			try { resultset.close(); } catch (Exception exception) {}
			try { statement.close(); } catch (Exception exception) {}
			try { connection.close(); } catch (Exception exception) {}
		}		
		return result;
	}

	/**
	 * Per-hour accumulator holding a sum, sample count, minimum and maximum for all days, working
	 * days, Saturdays, holidays and rush hours. calculateHourlyData fills it, and the report
	 * blocks turn it into averages.
	 */
	private class AverageData {
		/**
		 * Hour of day, 0 to 23, that this accumulator belongs to; the same value is its key in the
		 * map.
		 */
		public int hour = 0;
		
		public double countingAll = 0.0;
		public int nelemsAll = 0;
		public double minimumAll = 0.0;
		public double maximumAll = 0.0;

		public double countingWorking = 0.0;
		public int nelemsWorking = 0;
		public double minimumWorking = 0.0;
		public double maximumWorking = 0.0;

		public double countingSaturdays = 0.0;
		public int nelemsSaturdays = 0;
		public double minimumSaturdays = 0.0;
		public double maximumSaturdays = 0.0;

		public double countingHolidays = 0.0;
		public int nelemsHolidays = 0;
		public double minimumHolidays = 0.0;
		public double maximumHolidays = 0.0;

		public double countingRushHours = 0.0;
		public int nelemsRushHours = 0;
		public double minimumRushHours = 0.0;
		public double maximumRushHours = 0.0;
	}
	
	/**
	 * Adds one bucket's countingNoMF to the accumulator for its local hour. A working day here is
	 * a day that is not Saturday, not Sunday and not a configured holiday. Sundays and configured
	 * holidays feed the holiday group, and non-holiday Saturdays feed the Saturday group. Every
	 * bucket feeds the all-days group. Rush-hour sums take buckets from all day types, each judged
	 * against its own schedule.
	 */
	private void calculateHourlyData(RTZ32_AreaConfiguration configuration, HashMap<Integer, AverageData> hdata, Calendar calendar, EtdStatusAggregationLane laneAggregation) {
		try {
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			AverageData data = hdata.get(hour);
			if (data==null) {
				data = new AverageData();
				data.hour = hour;
				// Minimums start at Double.MAX_VALUE so the first sample replaces them. A group
				// that never receives a sample for this hour keeps that value.
				data.minimumAll = Double.MAX_VALUE;
				data.minimumWorking = Double.MAX_VALUE;
				data.minimumSaturdays = Double.MAX_VALUE;
				data.minimumHolidays = Double.MAX_VALUE;
				hdata.put(hour, data);
			}
			
			// The empty branch skips weekends and configured holidays, so only working days reach
			// the else branch.
			if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ||
				calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY ||
				configuration.isHolidays(laneAggregation.timestamp)) {						
				// Festivos: Domingo, Sabado y Festivos configurados
			}
			else {
				try {
					// Working days
					data.nelemsWorking++;
					data.countingWorking += laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF > data.maximumWorking)
						data.maximumWorking = laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF < data.minimumWorking)
						data.minimumWorking = laneAggregation.lane.countingNoMF;
				}
				catch (Exception exception) {					
				}
			}
	
			// Because the Saturday branch is an else-if, a Saturday that is a configured holiday
			// is counted as a holiday, not as a Saturday.
			if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || 
				configuration.isHolidays(laneAggregation.timestamp)) {					
				try {
					// Holidays o festivos definidos
					data.nelemsHolidays++;
					data.countingHolidays += laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF > data.maximumHolidays)
						data.maximumHolidays = laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF < data.minimumHolidays)
						data.minimumHolidays = laneAggregation.lane.countingNoMF;
				}
				catch (Exception exception) {					
				}
			}
			else if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
				try {
					// Saturdays
					data.nelemsSaturdays++;
					data.countingSaturdays += laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF > data.maximumSaturdays)
						data.maximumSaturdays = laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF < data.minimumSaturdays)
						data.minimumSaturdays = laneAggregation.lane.countingNoMF;
				}
				catch (Exception exception) {					
				}
			}
									
			// Every bucket that reaches this method counts toward the all-days figures, whatever
			// its day type.
			try {
				// All days
				data.nelemsAll++;
				data.countingAll += laneAggregation.lane.countingNoMF;
				
				if (laneAggregation.lane.countingNoMF > data.maximumAll)
					data.maximumAll = laneAggregation.lane.countingNoMF;
				
				if (laneAggregation.lane.countingNoMF < data.minimumAll)
					data.minimumAll = laneAggregation.lane.countingNoMF;
			}
			catch (Exception exception) {					
			}
			
			// Working-day buckets are added to the rush-hour sums when the weekday schedule marks
			// their time as rush hour.
			if (calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY &&
				calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY &&
				!configuration.isHolidays(laneAggregation.timestamp) &&
				configuration.weekdaysHours.isRushHours(laneAggregation.timestamp)) {
				try {
					// Working days rush hours
					data.nelemsRushHours++;
					data.countingRushHours += laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF > data.maximumRushHours)
						data.maximumRushHours = laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF < data.minimumRushHours)
						data.minimumRushHours = laneAggregation.lane.countingNoMF;
				}
				catch (Exception exception) {					
				}
			}

			// Saturday buckets are tested against the Saturday schedule; this check does not
			// exclude configured holidays.
			if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY &&
				configuration.saturdaysHours.isRushHours(laneAggregation.timestamp)) {
				// Saturdays rush hours
				try {
					data.nelemsRushHours++;
					data.countingRushHours += laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF > data.maximumRushHours)
						data.maximumRushHours = laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF < data.minimumRushHours)
						data.minimumRushHours = laneAggregation.lane.countingNoMF;
				}
				catch (Exception exception) {					
				}
			}

			// Sunday and holiday buckets are tested against the holiday schedule. The body is a
			// single try statement, so no braces are needed around it.
			if((calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ||
				configuration.isHolidays(laneAggregation.timestamp)) &&
				configuration.holidaysHours.isRushHours(laneAggregation.timestamp))
				try {
					data.nelemsRushHours++;
					data.countingRushHours += laneAggregation.lane.countingNoMF;

					if (laneAggregation.lane.countingNoMF > data.maximumRushHours)
						data.maximumRushHours = laneAggregation.lane.countingNoMF;
					
					if (laneAggregation.lane.countingNoMF < data.minimumRushHours)
						data.minimumRushHours = laneAggregation.lane.countingNoMF;
				}
				catch (Exception exception) {					
				}
		}
		catch (Exception exception) {
			// Anything the inner blocks do not catch, such as a failed holiday lookup, is printed,
			// and the bucket is left partly counted.
			exception.printStackTrace();
		}
	}

	/**
	 * Fetches the aggregation for one section or one lane by building the same parameters a client
	 * would send and calling getAggregationData. Timestamps are sent as decimal millisecond text,
	 * and getAggregationData turns them back through getTimestamp.
	 */
	private EtdStatusAggregation getHourlyAggregationData(String language, String device, long timestamp1, long timestamp2, int number, int aggregationPeriod, boolean section) throws SerializationException {
		InteropParameters parameters = new InteropParameters();
		parameters.addParameter("language", language);
		parameters.addParameter("identifier", device);
		parameters.addParameter("from", String.valueOf(timestamp1));
		parameters.addParameter("to", String.valueOf(timestamp2));
		
		if (section)
			parameters.addParameter("section", "" + number);
		else
			parameters.addParameter("lane", "" + number);
		parameters.addParameter("aggregationPeriod", "" + aggregationPeriod);

		InteropResponse response = this.getAggregationData(parameters);
		// The response value is copied into an EtdStatusAggregation array and its first element is
		// returned. An empty value raises an index error, and an element of another type raises
		// ArrayStoreException.
		EtdStatusAggregation etdAggregation = Arrays.copyOf(response.getValue(), response.getValue().length, EtdStatusAggregation[].class)[0];

		return etdAggregation;
	}
		
	
	/**
	 * Sum and count accumulators for one day type, kept for all hours, rush hours, day hours and
	 * night hours. Each getter returns the mean passed through NumberUtils.ajustarDecimales with 2
	 * decimals, or 0.0 when there were no samples.
	 */
	private class IntensityData {
		public IntensityData() {
		}
	
		public double countingAllHours = 0.0;
		int nelemsAllHours = 0;
		
		double countingRushHours = 0.0;
		int nelemsRushHours = 0;
	
		double countingDaysHours = 0.0;
		int nelemsDaysHours= 0;
	
		double countingNightHours = 0.0;
		int nelemsNightHours= 0;

		public double getAllHours() {
			double result = 0.0;
			
			if (nelemsAllHours>0) {
				result = (double) countingAllHours/(double) nelemsAllHours;
				result = NumberUtils.ajustarDecimales((double)result, 2);
			}
	
			return result;
		}
		
		public double getRushHours() {
			double result = 0.0;
	
			if (nelemsRushHours>0) {
				result = (double) countingRushHours/(double) nelemsRushHours;
				result = NumberUtils.ajustarDecimales((double)result, 2);
			}
	
			return result;
		}
	
		public double getDaysHours() {
			double result = 0.0;
	
			if (nelemsDaysHours>0) {
				result = (double) countingDaysHours/(double) nelemsDaysHours;
				result = NumberUtils.ajustarDecimales((double)result, 2);
			}
	
			return result;
		}
	
		public double getNightHours() {
			double result = 0.0;
	
			if (nelemsNightHours>0) {
				result = (double) countingNightHours/(double) nelemsNightHours;
				result = NumberUtils.ajustarDecimales((double)result, 2);
			}
	
			return result;
		}
	
		/**
		 * Counts only working days, using the same exclusions as calculateHourlyData. Each counted
		 * bucket is added to all hours, to rush hours if the weekday schedule says so, and to
		 * either day hours or night hours. Rush hours overlap with the day/night split.
		 */
		public void setTimestampWorking(Calendar calendar, EtdStatusAggregationLane laneAggregation, RTZ32_Area area) {
			try {
				if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ||
					area.getDeviceConfiguration().isHolidays(laneAggregation.timestamp) ||
					calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY) {
					// Festivos: Domingo, Sabado y Festivos configurados
				}
				else {
					// Working days
					countingAllHours += laneAggregation.lane.countingNoMF;
					nelemsAllHours++;
					
					// If a schedule lookup fails, the rush and day/night counts for this bucket
					// are skipped, but its all-hours count has already been added.
					try {
						if (area.getDeviceConfiguration().weekdaysHours.isRushHours(laneAggregation.timestamp)) {												
							countingRushHours += laneAggregation.lane.countingNoMF;
							nelemsRushHours++;
						}
						
						// Day and night are complementary: any bucket the schedule does not mark
						// as day hours counts as night.
						if (area.getDeviceConfiguration().weekdaysHours.isDayHours(laneAggregation.timestamp)) {							
							countingDaysHours += laneAggregation.lane.countingNoMF;
							nelemsDaysHours++;
						}
						else {
							countingNightHours += laneAggregation.lane.countingNoMF;
							nelemsNightHours++;
							
							System.out.println("WorkingDays NightHour: " + new Date(laneAggregation.timestamp).toString() + " - " + countingNightHours + " - " + nelemsNightHours);
						}
					}
					catch (Exception exception) {					
					}
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	
		/**
		 * Counts only Saturdays that are not configured holidays, judged against the Saturday
		 * schedule.
		 */
		public void setTimestampSaturdays(Calendar calendar, EtdStatusAggregationLane laneAggregation, RTZ32_Area area) {
			try {
				if (calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY ||
					area.getDeviceConfiguration().isHolidays(laneAggregation.timestamp)) {
					// Not a saturday, or a configured holiday
				}
				else {
					// Saturdays
					countingAllHours += laneAggregation.lane.countingNoMF;
					nelemsAllHours++;
					
					try {
						if (area.getDeviceConfiguration().saturdaysHours.isRushHours(laneAggregation.timestamp)) {	
							countingRushHours += laneAggregation.lane.countingNoMF;
							nelemsRushHours++;
						}
						
						if (area.getDeviceConfiguration().saturdaysHours.isDayHours(laneAggregation.timestamp)) {	
							countingDaysHours += laneAggregation.lane.countingNoMF;
							nelemsDaysHours++;	
						}
						else {
							countingNightHours += laneAggregation.lane.countingNoMF;
							nelemsNightHours++;							
						}
					}
					catch (Exception exception) {					
					}
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	
		/**
		 * Counts Sundays and configured holidays, including holidays falling on Saturday, judged
		 * against the holiday schedule.
		 */
		public void setTimestampHolidays(Calendar calendar, EtdStatusAggregationLane laneAggregation, RTZ32_Area area) {
			try {
				if (calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ||
					area.getDeviceConfiguration().isHolidays(laneAggregation.timestamp)) {
					
					// Holidays o festivos definidos
					countingAllHours += laneAggregation.lane.countingNoMF;
					nelemsAllHours++;
					
					try {
						if (area.getDeviceConfiguration().holidaysHours.isRushHours(laneAggregation.timestamp)) {															
							countingRushHours += laneAggregation.lane.countingNoMF;
							nelemsRushHours++;
						}
						
						if (area.getDeviceConfiguration().holidaysHours.isDayHours(laneAggregation.timestamp)) {
							countingDaysHours += laneAggregation.lane.countingNoMF;
							nelemsDaysHours++;
						}
						else {
							countingNightHours += laneAggregation.lane.countingNoMF;
							nelemsNightHours++;
						}
					}
					catch (Exception exception) {					
					}
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	
	/**
	 * Formats the instant as ISO 8601 text in GMT, including the zone designator, and parses that
	 * text back with the formatter's zone set to the default zone. A null input returns null, and
	 * any formatting or parsing failure returns the input unchanged.
	 */
	public static Long toUTC(Long timestamp) {
		if(timestamp == null) {
			return null;
		}
		try {
			// A new formatter is built on every call, since SimpleDateFormat instances are not
			// thread-safe and this static method can be called from any request.
			DateFormat ISO8601DATEFORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
			String text = ISO8601DATEFORMAT.format(timestamp);
			ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
			return ISO8601DATEFORMAT.parse(text).getTime();
		} catch( Exception ex) {
			return timestamp;
		}
	}
	
	/**
	 * Looks the identifier up through Shared.getDeviceController and casts the result to
	 * ControllerEtd; a controller of another type raises ClassCastException in the calling
	 * request.
	 */
	private ControllerEtd getControllerEtd(String identifier) throws ServerException {
		return (ControllerEtd) Shared.getDeviceController(identifier);
	}
	
	/**
	 * One period of a reconstruction, in epoch milliseconds; the file filters in reconstructFile
	 * include both bounds.
	 */
	private class PeriodReconstruct {
		public long ts1 = 0;
		public long ts2 = 0;
	}
}
