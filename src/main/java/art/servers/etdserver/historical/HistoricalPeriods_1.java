/*
 * Builds a time-sliced traffic report for one Etd device and one lane or section from the records
 * held in the first historical database. generate reads the stored device snapshots in timestamp
 * order and uses the first one that holds a device to set the aggregation period and the slot grid
 * in initialise. It then files each measurement status into a Register by slot index. After the
 * read, each Register folds its statuses into one: counts and histograms are summed, speed and
 * occupancy become count-weighted means, and the result goes into the pre-built slot array
 * lEtdStatus. The chosen lane or section of every slot is then copied into an
 * EtdStatusAggregation, with an empty lane for slots that got no data.
 */
package art.servers.etdserver.historical;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusAggregation;
import art.library.model.devices.etd.status.EtdStatusAggregationLane;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.ServerException;
import art.servers.Shared;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The first generate call fills the fields and nothing resets them, so each instance serves a
 * single generate call.
 */
public class HistoricalPeriods_1 {

	private Etd etd = null;
	private String identifier = null;
	private int lane = -1;
	private int section = -1;
	private long timestamp1 = 0;
	private long timestamp2 = 0;
	private String name = null;
	private String language = null;
	/**
	 * In seconds, since it is always multiplied by 1000L to reach milliseconds; 0 means use the
	 * device's integration period, which initialise sets.
	 */
	private int aggregationPeriod = 0;
	private int etdPeriod = 0; //Integration period of the device
	/**
	 * Stays 0 until initialise runs, so no status can be filed before the first device is read.
	 */
	private int numberOfPeriods = 0;
	/**
	 * Maps a slot index to its Register and holds only slots that received at least one in-range
	 * status.
	 */
	private HashMap<Integer, Register> mregister = new HashMap<Integer, Register>();
    /**
     * One EtdStatus per slot, slot i starting at timestamp1 + i * aggregationPeriod seconds;
     * Register.aggregation fills its lanes, sections and total.
     */
    private EtdStatus[] lEtdStatus = new EtdStatus[0];


    /**
     * A lane >= 0 makes generate read lane data, otherwise it reads section data; a section >= 0
     * sets the response's section flag.
     */
    public HistoricalPeriods_1(String identifier, int lane, int section, long timestamp1, long timestamp2, int aggregationPeriod, String language) {
        // take only to minutes
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timestamp1);
        // For example, 10:07:42.500 becomes 10:07:00.000.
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

	/**
	 * ServerExceptions are rethrown as they are, and any other exception is wrapped in a
	 * ServerException.
	 */
	public EtdStatusAggregation generate() throws ServerException {		
		ResultSet result = null;		
		try {
			//Obtain traffic counter data, 5 min before & 10 min after requested range
			long timestampStart = timestamp1 - (5 * 60 * 1000);
			// The query filters on the stored record timestamp, while slot choice below uses each
			// status's own measurementTimestamp. The margins therefore let records stored near the
			// bounds be read and then placed by their measurement time. They are applied before
			// initialise floors timestamp1.
			long timestampEnd = timestamp2 + (10 * 60 * 1000);

			//Quotes in the identifier are escaped to keep it inside the SQL literal
			String command = "SELECT value FROM DEVICES" + " WHERE identifier = '" + String.valueOf(identifier).replace("'", "''") + "' AND type = '" + Etd.class.getName() + "' AND "
						 + " timestamp >= " + timestampStart + " AND timestamp < " + timestampEnd + " ORDER BY timestamp ASC";

			// The ResultSet is closed in the finally block, whether the read succeeds or fails.
			result = Shared.controllerDatabase.getHistoricalPersistance().get(0).executeQuery(command);

			while (result.next()) {

				String value = result.getString(1);

				//FIRST MEASUREMENT
				if (etd == null) {
					// The first record that holds a device fixes the period and the slot grid
					// through initialise; until one arrives, etd stays null and nothing is filed.
					etd = ((DevicePersistenceHistorical<Etd>) Serialization.deserialize(DevicePersistenceHistorical.class, value)).device;
					if (etd != null) {
						this.initialise();
						name = etd.getDeviceInformation().getName();
					}
				//COMPARE REGISTERS
				} else {

					// A record without device keeps the last device, whose status was already taken.
					Etd etdRecord = ((DevicePersistenceHistorical<Etd>) Serialization.deserialize(DevicePersistenceHistorical.class, value)).device;
					if (etdRecord != null) {

						etd = etdRecord;
						//INTEGRATION PERIOD
						if (etd.getDeviceInformation().period != etdPeriod) {
							throw new ServerException( Shared.getMessage(this.language, "Selected time range has several integration periods") );
						}

						//NAME - FIRST TIME
						if (name == null) {
							name = etd.getDeviceInformation().getName();
						}
					}
				}

				try {
					//Traffic counter data in submeasurements
					EtdStatus status = etd.getDeviceStatus();

					//Aggregation - Position in records for received data
					int position = (int)((status.measurementTimestamp - timestamp1) / (aggregationPeriod * 1000L));
					// Integer division truncates toward zero: a status 30,000 ms before timestamp1
					// with a 60 s period divides to 0, not -1. Without this check it would land in
					// slot 0.
					if (status.measurementTimestamp - timestamp1 < 0) {
						//Aggregation position for data received 5 min before vectors start
						position = -1;
					}
					//Data outside requested range is ignored
					if (position >= 0 && position < numberOfPeriods) {
						// Records come in the order they were stored, so a delayed record can
						// belong to a slot already met. Each slot keeps its register, and all are
						// aggregated after the loop.
						Register register = mregister.get(position);
						if (register == null) {
							register = new Register(position);
							mregister.put(position, register);
						}
						// Statuses are keyed by measurementTimestamp, so two records with the same
						// measurement time, or a record without a device re-adding the last
						// status, keep only one entry.
						register.mstatus.put(status.measurementTimestamp, status);							
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reached when no record held a device; unlike the other messages, this one is not
			// passed through Shared.getMessage.
			if(etd == null) {
				throw new ServerException("No data available in selected time range");
			}

			//REGISTERS
			for (Register register : mregister.values()) {
				// Each Register scales and averages its first status in place, so aggregation must
				// run exactly once per register.
				register.aggregation();
			}

			//RESPONSE
			EtdStatusAggregation response = new EtdStatusAggregation();
			response.device = identifier;
			response.name = name;
			// The flag is true whenever section >= 0, and number then reports the section even if
			// a lane was also given.
			response.section = section >= 0;			
				//If section -> Section no., else lane no.
			if (response.section) {
				response.number = section;
			} else {
				response.number = lane;
			}
			response.timestamp1 = timestamp1;
			response.timestamp2 = timestamp2;
			response.aggregationPeriod = aggregationPeriod;			

			//Data
			for (EtdStatus status : lEtdStatus) {
				EtdStatusAggregationLane data = new EtdStatusAggregationLane();
				data.timestamp = status.measurementTimestamp;
				//Lane or section data
				if (lane >= 0) {
					data.lane = status.getLane(lane);
				} else {
					data.lane = status.getSection(section);
				}
				response.ldata.add(data);
			}

			//Correct zero lane null measurements
			for (int i = 0; i < response.ldata.size(); i++) {

				EtdStatusAggregationLane laneAggregation = response.ldata.get(i);

				//Lane null at the end (No data received)
				if(laneAggregation.lane == null) {
					// A default EtdStatusLane stands in for a slot with no data, so every slot
					// still appears in ldata.
					laneAggregation.lane = new EtdStatusLane();
				} else {
					//Round speed
					laneAggregation.lane.speed = Math.rint(laneAggregation.lane.speed);
				}
			}

			return response;
		} catch (ServerException exception) {
			exception.printStackTrace();
			throw exception;
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new ServerException(exception);
		} finally {
			try {
				// result is null if the query itself failed; the exception that close then throws
				// is swallowed, along with any other close error.
				result.close();								
			} catch (Exception exception2) {
			}
		}
	}    

	//Initialise, reaggregate data
    private void initialise() throws ServerException, Exception {

		//INTEGRATION PERIOD
		etdPeriod = etd.getDeviceInformation().period;
		// With aggregationPeriod 0 the device period is used. Otherwise, a 300 s period over a 60
		// s device period passes the check below, while 90 s fails it.
		if (aggregationPeriod == 0) {
			aggregationPeriod = etdPeriod;
		}
		if (aggregationPeriod % etdPeriod != 0) {
			throw new ServerException( Shared.getMessage(this.language, "Selected period must be multiple of traffic counter period") );
		}

		//TIMESTAMPS
		if (timestamp1 > timestamp2) {
			throw new ServerException( Shared.getMessage(this.language, "From timestamp must be lower than to timestamp") );
		}
		// Both bounds are floored to a multiple of the period counted in epoch milliseconds: with
		// 300 s, 10:07 UTC becomes 10:05 and 11:02 becomes 11:00.
		timestamp1 -= timestamp1 % (aggregationPeriod * 1000L);
		timestamp2 -= timestamp2 % (aggregationPeriod * 1000L);

		//NUMBER OF PERIODS
		numberOfPeriods = (int)((timestamp2 - timestamp1) / (aggregationPeriod * 1000L));
		if (numberOfPeriods > 133920) { //93 days of one-minute data
			throw new ServerException( Shared.getMessage(this.language, "Result would produce too much registers. Select lower date range or higher period") );
		}
		//Empty results
		this.lEtdStatus = new EtdStatus[this.numberOfPeriods];

		//Data vectors
		long timestamp = timestamp1;
		// Every slot gets an empty EtdStatus here, so slots without records still produce a
		// response row.
		for (int i = 0; i < numberOfPeriods; i++) {
			this.lEtdStatus[i] = new EtdStatus();
			this.lEtdStatus[i].measurementTimestamp = timestamp;
			this.lEtdStatus[i].status = 0;
			this.lEtdStatus[i].period = aggregationPeriod;
			timestamp += (aggregationPeriod * 1000L);
		}
    }


	/**
	 * Collects the statuses of one slot; as an inner class it reads the outer aggregationPeriod,
	 * etd and lEtdStatus.
	 */
	private class Register {

		public HashMap<Long, EtdStatus> mstatus = new HashMap<Long, EtdStatus>();
		/**
		 * An index into lEtdStatus, within 0 to numberOfPeriods - 1, because generate creates
		 * registers only for such positions.
		 */
		public int position;

		public Register(int position) {
			this.position = position;
		}

		/**
		 * Folds every status of the slot into the first one in the list, mutating that object, and
		 * stores its lanes, sections and total into lEtdStatus[position].
		 */
		public void aggregation() {

            int totalMeasurements;
            int correctMeasurements;
			EtdStatusLane statusLane;
			EtdStatusLane statusSection;

			//TOTAL MEASUREMENTS - AGGREGATION PERIOD / ETD PERIOD
			totalMeasurements = aggregationPeriod / etd.getDeviceInformation().period;
			//CORRECT MEASUREMENTS
            correctMeasurements = 0;

			// HashMap order is unspecified, so the accumulator at index 0 can be any of the
			// statuses, not necessarily the earliest. The list is never empty, since generate puts
			// a status right after creating the register.
			ArrayList<EtdStatus> lstatus = new ArrayList<EtdStatus>(mstatus.values());
		
			//Lanes
			EtdStatus etdStatus = lstatus.get(0);
			// Lanes are matched by index, and the accumulator's lane count decides which lanes are
			// produced.
			for (int i = 0; i < etdStatus.llane.size(); i++) {

				int totalMeasurementsLane = etdStatus.llane.get(i).totalMeasurements;
				int correctMeasurementsLane = etdStatus.llane.get(i).correctMeasurements;
				int apuntes = 1;
				// The accumulator's own speed and occupancy are weighted by its count as well.
				etdStatus.llane.get(i).speed *= etdStatus.llane.get(i).counting;
				etdStatus.llane.get(i).occupancy *= etdStatus.llane.get(i).counting;

				// Every later status adds its measurement counters. Its counts, speed, occupancy
				// and histograms are added only when it has correct measurements, while the
				// accumulator's own values stay in whatever its correctMeasurements.
				for (int j = 1; j < lstatus.size(); j++) {

					try {

						totalMeasurementsLane += lstatus.get(j).llane.get(i).totalMeasurements;
						correctMeasurementsLane += lstatus.get(j).llane.get(i).correctMeasurements;

						//correctMeasurements>0
						if (lstatus.get(j).llane.get(i).correctMeasurements > 0) {

							apuntes ++;

							etdStatus.llane.get(i).counting += lstatus.get(j).llane.get(i).counting;
							etdStatus.llane.get(i).unclassified += lstatus.get(j).llane.get(i).unclassified;
							etdStatus.llane.get(i).speed += lstatus.get(j).llane.get(i).counting * lstatus.get(j).llane.get(i).speed;
							etdStatus.llane.get(i).occupancy += lstatus.get(j).llane.get(i).counting * lstatus.get(j).llane.get(i).occupancy;

							for (int k = 0; k < etdStatus.llane.get(i).lengths.length; k++) {
								etdStatus.llane.get(i).lengths[k] += lstatus.get(j).llane.get(i).lengths[k];
							}
							for (int k = 0; k < etdStatus.llane.get(i).speeds.length; k++) {
								etdStatus.llane.get(i).speeds[k] += lstatus.get(j).llane.get(i).speeds[k];
							}
							for (int k = 0; k < etdStatus.llane.get(i).speedxlength.length; k++) {
								for (int l = 0; l < etdStatus.llane.get(i).speedxlength[k].length; l++) {
									etdStatus.llane.get(i).speedxlength[k][l] += lstatus.get(j).llane.get(i).speedxlength[k][l];
								}
							}
						} //end if correctMeasurements>0

					} catch(Exception e) {
						//Lane missing in this measurement, ignored
					}
				}

				correctMeasurements = Math.max(correctMeasurements, correctMeasurementsLane);

				if (apuntes > 0) {

					if(etdStatus.llane.get(i).counting > 0) {
						//Average
						etdStatus.llane.get(i).speed /= etdStatus.llane.get(i).counting;
						etdStatus.llane.get(i).occupancy /= (float)etdStatus.llane.get(i).counting;
					}

					//Speed truncated, occupancy 1 decimal
					etdStatus.llane.get(i).speed = (int) etdStatus.llane.get(i).speed;
					int occupancy = (int)(etdStatus.llane.get(i).occupancy * 10);
					etdStatus.llane.get(i).occupancy = occupancy / ((float) 10);
				}

				// length and distance are not summed; only the accumulator's value is kept, cut to
				// one decimal, so 4.56 becomes 4.5.
				int length = (int)(etdStatus.llane.get(i).length * 10);
				etdStatus.llane.get(i).length = length / ((double) 10);
				int distance = (int)(etdStatus.llane.get(i).distance * 10);
				etdStatus.llane.get(i).distance = distance / ((double) 10);

                try {
	                statusLane = etdStatus.llane.get(i);
	                // The stored lane is the accumulator's own object, now carrying the summed
	                // measurement counters of all statuses.
	                statusLane.correctMeasurements = correctMeasurementsLane;
	                statusLane.totalMeasurements = totalMeasurementsLane;
	                lEtdStatus[position].llane.add(statusLane);

				} catch (Exception exception) {
				}

			}

			//Sections
			for (int i = 0; i < etdStatus.lsection.size(); i++) {

				// Uses the same folding as the lanes, applied to sections matched by index.
				int totalMeasurementsSection = etdStatus.lsection.get(i).totalMeasurements;
				int correctMeasurementsSection = etdStatus.lsection.get(i).correctMeasurements;
				int apuntes = 1;
				etdStatus.lsection.get(i).speed *= etdStatus.lsection.get(i).counting;
				etdStatus.lsection.get(i).occupancy *= etdStatus.lsection.get(i).counting;

				for(int j = 1; j < lstatus.size(); j++) {

					try {

						totalMeasurementsSection += lstatus.get(j).lsection.get(i).totalMeasurements;
						correctMeasurementsSection += lstatus.get(j).lsection.get(i).correctMeasurements;
						//correctMeasurements>0
						if (lstatus.get(j).lsection.get(i).correctMeasurements > 0) {

							apuntes ++;

							etdStatus.lsection.get(i).counting += lstatus.get(j).lsection.get(i).counting;
							etdStatus.lsection.get(i).unclassified += lstatus.get(j).lsection.get(i).unclassified;
							etdStatus.lsection.get(i).speed += lstatus.get(j).lsection.get(i).counting * lstatus.get(j).lsection.get(i).speed;
							etdStatus.lsection.get(i).occupancy += lstatus.get(j).lsection.get(i).counting * lstatus.get(j).lsection.get(i).occupancy;

							for (int k = 0; k < etdStatus.lsection.get(i).lengths.length; k++) {
								etdStatus.lsection.get(i).lengths[k] += lstatus.get(j).lsection.get(i).lengths[k];
							}
							for (int k = 0; k < etdStatus.lsection.get(i).speeds.length; k++) {
								etdStatus.lsection.get(i).speeds[k] += lstatus.get(j).lsection.get(i).speeds[k];
							}
							for (int k = 0; k < etdStatus.lsection.get(i).speedxlength.length; k++) {
								for(int l = 0; l < etdStatus.lsection.get(i).speedxlength[k].length; l++) {
									etdStatus.lsection.get(i).speedxlength[k][l] += lstatus.get(j).lsection.get(i).speedxlength[k][l];
								}
							}

						} //end if correctMeasurements>0

					} catch(Exception e) {
						//Section missing in this measurement, ignored
					}					
				}

				correctMeasurements += correctMeasurementsSection;

				if (apuntes > 0) {

					if (etdStatus.lsection.get(i).counting > 0) {
						//Average
						etdStatus.lsection.get(i).speed /= etdStatus.lsection.get(i).counting;
						etdStatus.lsection.get(i).occupancy /= (float)etdStatus.lsection.get(i).counting;	
					}

					//Speed truncated, occupancy 1 decimal
					etdStatus.lsection.get(i).speed = (int) etdStatus.lsection.get(i).speed;
					int occupancy = (int)(etdStatus.lsection.get(i).occupancy * 10);
					etdStatus.lsection.get(i).occupancy = occupancy / ((float) 10);

				}

				int length = (int)(etdStatus.lsection.get(i).length * 10);
				etdStatus.lsection.get(i).length = length / ((double) 10);
				int distance = (int)(etdStatus.lsection.get(i).distance * 10);
				etdStatus.lsection.get(i).distance = distance / ((double) 10);
                
				try {
					statusSection = etdStatus.lsection.get(i);
					statusSection.correctMeasurements = correctMeasurementsSection;
					statusSection.totalMeasurements = totalMeasurementsSection;
					lEtdStatus[position].lsection.add(statusSection);

				} catch(Exception exception) {
				}

            }

            //Total
            int apuntes = 1;
            // The total is folded in the same way, except that its measurement counters are summed
            // straight into the accumulator's total fields.
            etdStatus.total.speed *= etdStatus.total.counting;
            etdStatus.total.occupancy *= etdStatus.total.counting;
            for (int j = 1; j < lstatus.size(); j++) {
                try {
                    etdStatus.total.totalMeasurements += lstatus.get(j).total.totalMeasurements;
                    etdStatus.total.correctMeasurements += lstatus.get(j).total.correctMeasurements;
                    //correctMeasurements>0
                    if (lstatus.get(j).total.correctMeasurements > 0) {
                        apuntes ++;
                        etdStatus.total.counting += lstatus.get(j).total.counting;
                        etdStatus.total.unclassified += lstatus.get(j).total.unclassified;
                        etdStatus.total.speed += lstatus.get(j).total.counting * lstatus.get(j).total.speed;
                        etdStatus.total.occupancy += lstatus.get(j).total.counting * lstatus.get(j).total.occupancy;
                        for (int k = 0; k < etdStatus.total.lengths.length; k++) {
                            etdStatus.total.lengths[k] += lstatus.get(j).total.lengths[k];
                        }
                        for (int k = 0; k < etdStatus.total.speeds.length; k++) {
                            etdStatus.total.speeds[k] += lstatus.get(j).total.speeds[k];
                        }
                        for (int k = 0; k < etdStatus.total.speedxlength.length; k++) {
                            for (int l = 0; l < etdStatus.total.speedxlength[k].length; l++) {
                                etdStatus.total.speedxlength[k][l] += lstatus.get(j).total.speedxlength[k][l];
                            }
                        }
                    } //end if correctMeasurements>0
                } catch(Exception e) {
                    //Total missing in this measurement, ignored
                }
            }
			
			//Setting data model
			if (etdStatus.total != null) {

				if (apuntes > 0) {

					if(etdStatus.total.counting > 0) {
						//Average
						etdStatus.total.speed /= etdStatus.total.counting;
						etdStatus.total.occupancy /= (float) etdStatus.total.counting;
					}

					//Speed truncated, occupancy 1 decimal
		 			etdStatus.total.speed = (int) etdStatus.total.speed;
		 			int occupancy = (int)(etdStatus.total.occupancy * 10);
		 			etdStatus.total.occupancy = occupancy / ((float) 10);
				}

	 			int length = (int)(etdStatus.total.length * 10);
	 			etdStatus.total.length = length / ((double) 10);
	 			int distance = (int)(etdStatus.total.distance * 10);
	 			etdStatus.total.distance = distance / ((double) 10);
	 			
				try {
					// The slot's total is replaced by the accumulator's total object rather than
					// copied into it.
					lEtdStatus[position].total = etdStatus.total;

				} catch(Exception exception) {
				}

			}

		}

	}

}
