/*
 * Builds a time-bucketed summary of one traffic counter's stored history, for one lane, one
 * section or the device total. generate() reads the device's stored rows in storage-time order.
 * The first row that carries a device runs initialise(), which fixes the device period, aligns the
 * range to the aggregation period and creates one empty EtdStatus per bucket in lEtdStatus. Each
 * status whose measurement time falls in the range is filed once, by measurement time, into the
 * Register of its bucket. After the read, each Register merges its statuses into its bucket, and
 * generate() copies the chosen lane, section or total of every bucket into the result.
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
import java.util.Date;
import java.util.HashMap;

/**
 * The fields hold the state of a single generate() run: the constructor, initialise() and the read
 * loop fill them in turn.
 */
public class HistoricalPeriods {

    /**
     * Last device read from the history; it is null until a row with a device is met, and that
     * first device is what triggers initialise().
     */
    private Etd etd = null;
    private String identifier = null;
    /**
     * -1 means not selected; generate() reads the lane if lane >= 0, else the section if section
     * >= 0, else the device total.
     */
    private int lane = -1;
    private int section = -1;
    /**
     * Range bounds in epoch milliseconds, cut to the whole minute by the constructor and then
     * aligned to the aggregation period by initialise().
     */
    private long timestamp1 = 0;
    private long timestamp2 = 0;
    private String name = null;
    private String language = null;
    /**
     * A value of 0 asks initialise() to use the device's own period.
     */
    private int aggregationPeriod = 0;//Seconds
    /**
     * Reporting period of the device, in the same unit as aggregationPeriod, taken from the first
     * device read; every later device read must match it.
     */
    private int etdPeriod = 0;
    /**
     * Count of whole buckets in the aligned range, which is also the length of lEtdStatus.
     */
    private int numberOfPeriods = 0;
    /**
     * Bucket index to Register, created only for buckets that receive at least one status.
     */
    private HashMap<Integer, Register> mregister = new HashMap<Integer, Register>();

    /**
     * One status per bucket, in time order; it stays empty until initialise() runs, and each
     * Register writes its merged result into its own index.
     */
    private EtdStatus[] lEtdStatus = new EtdStatus[0];

    /**
     * Seconds and milliseconds are dropped from both bounds, so 10:07:45.500 becomes 10:07:00;
     * order and period checks wait for initialise(), since they need the device period.
     */
    public HistoricalPeriods(String identifier, int lane, int section, long timestamp1, long timestamp2, int aggregationPeriod, String language) {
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

    /**
     * Returns one EtdStatusAggregationLane per bucket, buckets without data included. Throws
     * ServerException when no row holds a device or a period or range check fails, and wraps any
     * other exception in one.
     */
    public EtdStatusAggregation generate() throws ServerException {

        ResultSet result = null;

        try {
            EtdStatusAggregation aggregation = null;

            // The query window is wider than the requested range: 5 minutes before, and 10 minutes
            // plus one hour after. This lets rows stored later than their measurement time still
            // be read. The exact range is enforced against measurementTimestamp below.
            long timestampStart = this.timestamp1 - (5 * 60 * 1000);//5 min less
            long timestampEnd = this.timestamp2 + (10 * 60 * 1000);//10 min more
            int time = 3600000;
            // Escape single quotes so the identifier cannot break out of the SQL literal
            String safeIdentifier = (identifier == null) ? null : identifier.replace("'", "''");
            String command = "SELECT value FROM DEVICES WHERE "
                    + "identifier = '" + safeIdentifier + "' AND "
                    + "type = '" + Etd.class.getName() + "' AND "
                    + " timestamp >= " + (timestampStart) + " AND timestamp <= " + (timestampEnd + time) + " ORDER BY timestamp ASC";

            // Only the first historical persistence store is queried.
            result = Shared.controllerDatabase.getHistoricalPersistance().get(0).executeQuery(command);
            // Used as a set of measurement timestamps already filed, so a measurement stored in
            // several rows is counted once; the first row read for a timestamp wins.
            HashMap<Long, Long> hmeasurement = new HashMap<Long, Long>();
            while (result.next()) {

                String value = result.getString(1);

                // The first device found fixes etdPeriod and builds the buckets through
                // initialise(). Every later row must report the same period, or the request fails.
                if (this.etd == null) {

                    this.etd = (Etd) ((DevicePersistenceHistorical) Serialization.deserialize(DevicePersistenceHistorical.class, value)).device;

                    if (this.etd != null) {//Device found
                        // initialise() must run before any status is filed, since it sets
                        // timestamp1, timestamp2 and numberOfPeriods used below; the query above
                        // was built from the bounds as they were before this alignment.
                        initialise();
                        this.name = this.etd.getDeviceInformation().getName();
                    }

                } else {

                    // A row without device keeps the last device, whose status was already taken.
                    Etd etdRow = (Etd) ((DevicePersistenceHistorical) Serialization.deserialize(DevicePersistenceHistorical.class, value)).device;

                    if (etdRow != null) {//Device found

                        this.etd = etdRow;
                        if (this.etd.getDeviceInformation().period != this.etdPeriod) {
                            throw new ServerException(Shared.getMessage(this.language, "Selected time range has several integration periods"));
                        }

                        if (this.name == null) {
                            this.name = this.etd.getDeviceInformation().getName();
                        }

                    }
                }

                try {

                    // While no device has been read yet, this call fails, the exception is caught
                    // below, and the row is skipped.
                    EtdStatus status = this.etd.getDeviceStatus();

                    // Both bounds are inclusive here, but a status exactly at timestamp2 gets a
                    // position equal to numberOfPeriods and is dropped by the bucket check below.
                    if (status.measurementTimestamp >= this.timestamp1 && status.measurementTimestamp <= this.timestamp2) {

                        if (!hmeasurement.containsKey(status.measurementTimestamp)) {

                            hmeasurement.put(status.measurementTimestamp, status.measurementTimestamp);

                            // Example: with a 900 s period and timestamp1 at 10:00, a measurement
                            // at 10:37 is 2,220,000 ms later, and 2,220,000 / 900,000 = 2, so it
                            // goes to bucket 2, which covers 10:30 to 10:45.
                            int position = (int) ((status.measurementTimestamp - timestamp1) / (aggregationPeriod * 1000L));

                            if ((status.measurementTimestamp - timestamp1) < 0) {
                                position = -1;
                            }

                            if (position >= 0 && position < numberOfPeriods) {

                                // Rows come ordered by the time they were stored, so a delayed row
                                // can belong to a bucket already met. Each bucket keeps its register,
                                // and all are aggregated after the loop.
                                Register register = mregister.get(position);
                                if (register == null) {

                                    register = new Register(position);
                                    mregister.put(position, register);
                                }

                                register.mstatus.put(status.measurementTimestamp, status);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Reached only when no row held a device, so initialise() never ran and no bucket
            // exists.
            if (this.etd == null) {
                throw new ServerException("No data available in selected time range");
            }

            // Each Register writes its merged status into lEtdStatus at its position; buckets
            // without a Register keep the empty status made by initialise().
            for (Register register : mregister.values()) {
                register.aggregation();
            }

            aggregation = new EtdStatusAggregation();
            aggregation.device = this.identifier;

            aggregation.name = this.name;
            // A non-negative section marks the result as a section, with number holding the
            // section index; otherwise number holds lane, which is -1 when the device total is
            // asked for.
            aggregation.section = (this.section >= 0);
            if (aggregation.section) {
                aggregation.number = this.section;
            } else {
                aggregation.number = this.lane;
            }
            aggregation.timestamp1 = this.timestamp1;
            aggregation.timestamp2 = this.timestamp2;
            aggregation.aggregationPeriod = this.aggregationPeriod;

            for (EtdStatus status : lEtdStatus) {

                EtdStatusAggregationLane data = new EtdStatusAggregationLane();
                data.timestamp = status.measurementTimestamp;
                // Here the lane takes precedence over the section, while the section flag above
                // looks only at section.
                if (this.lane >= 0) {
                    data.lane = status.getLane(this.lane);
                } else if (this.section >= 0) {
                    data.lane = status.getSection(this.section);
                } else {
                    data.lane = status.total;
                }

                aggregation.ldata.add(data);
            }

            for (int i = 0; i < aggregation.ldata.size(); i++) {
                EtdStatusAggregationLane laneAggregation = aggregation.ldata.get(i);

                // Buckets with no data for the chosen lane get an empty EtdStatusLane, so every
                // entry has a lane object. The others have speed rounded to the nearest whole
                // number, ties to even, so 81.5 becomes 82 and 80.5 becomes 80.
                if (laneAggregation.lane == null) {
                    laneAggregation.lane = new EtdStatusLane();
                } else {
                    laneAggregation.lane.speed = Math.rint(laneAggregation.lane.speed);
                }
            }

            return aggregation;

        } catch (ServerException ex) {
            // ServerException is passed on unchanged; any other exception is wrapped below.
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServerException(ex);
        } finally {
            try {
                // If the query itself failed, result is still null, and the exception from close()
                // is swallowed.
                result.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Needs this.etd to be set. It fixes etdPeriod, resolves aggregationPeriod, aligns the range
     * and creates the buckets, and throws ServerException with a localised message when a check
     * fails.
     */
    private void initialise() throws ServerException, Exception {

        this.etdPeriod = this.etd.getDeviceInformation().period;

        if (this.aggregationPeriod == 0) {//Calculate automatically

            this.aggregationPeriod = this.etdPeriod;
        }

        // Example: a device period of 300 with an aggregation of 900 passes, but 600 with 900
        // leaves a remainder of 300 and is rejected.
        if (this.aggregationPeriod % this.etdPeriod != 0) {
            throw new ServerException(Shared.getMessage(this.language, "Selected period must be multiple of traffic counter period"));
        }

        if (this.timestamp1 > this.timestamp2) {
            throw new ServerException(Shared.getMessage(this.language, "From timestamp must be lower than to timestamp"));
        }

        // Below one day of seconds, only timestamp1 moves down to its bucket start. For times
        // after the epoch ts2 is a floor and not above timestamp2, so the assignment happens only
        // when timestamp2 is already aligned, and then it keeps its value.
        if (this.aggregationPeriod < 86400) {

            // Alignment counts from the epoch in UTC: with 900 s, 10:07 UTC becomes 10:00 UTC.
            this.timestamp1 = this.timestamp1 - (this.timestamp1 % (this.aggregationPeriod * 1000L));
            long ts2 = this.timestamp2 - (this.timestamp2 % (this.aggregationPeriod * 1000L));

            System.out.println("1.Initialise: " + new Date(this.timestamp1).toString() + " - " + new Date(this.timestamp2).toString() + " - " + new Date(ts2).toString());

            if (ts2 >= this.timestamp2) {
                this.timestamp2 = ts2;
            }

            System.out.println("2.Initialise: " + new Date(this.timestamp1).toString() + " - " + new Date(this.timestamp2).toString() + " - " + new Date(ts2).toString());

        } else {

            // For a period of a day or more, both bounds move down to multiples of the period from
            // the epoch, so with 86400 s each becomes midnight UTC of its day.
            this.timestamp1 = this.timestamp1 - (this.timestamp1 % (this.aggregationPeriod * 1000L));
            this.timestamp2 = this.timestamp2 - (this.timestamp2 % (this.aggregationPeriod * 1000L));
        }

        // Only whole buckets count: 10:00 to 11:00 at 900 s gives 4 buckets starting at 10:00,
        // 10:15, 10:30 and 10:45, while 10:00 to 10:50 gives 3, and data from 10:45 on gets no
        // bucket.
        this.numberOfPeriods = (int) ((this.timestamp2 - this.timestamp1) / (this.aggregationPeriod * 1000L));

        // The request is refused before the bucket array is allocated.
        if (this.numberOfPeriods > 133920) {
            throw new ServerException(Shared.getMessage(this.language, "Result would produce too much registers. Select lower date range or higher period"));
        }

        lEtdStatus = new EtdStatus[this.numberOfPeriods];

        long timestamp = this.timestamp1;

        // Each bucket starts with status 0, the bucket width as its period, and its start time,
        // which generate() copies into the result.
        for (int i = 0; i < this.numberOfPeriods; i++) {

            lEtdStatus[i] = new EtdStatus();
            lEtdStatus[i].measurementTimestamp = timestamp;
            lEtdStatus[i].status = 0;
            lEtdStatus[i].period = this.aggregationPeriod;

            timestamp = timestamp + (this.aggregationPeriod * 1000L);
        }
    }

    /**
     * Collects the statuses of one bucket, keyed by measurement time, and merges them into
     * lEtdStatus[position]. It reads the outer etd, aggregationPeriod and lEtdStatus, so it runs
     * only after the read loop.
     */
    private class Register {

        public HashMap<Long, EtdStatus> mstatus = new HashMap<Long, EtdStatus>();
        public int position;

        public Register(int position) {
            this.position = position;
        }

        /**
         * The first status in the list is the accumulator: its objects are changed in place and
         * end up in the bucket. Speed and occupancy are turned from averages into sums weighted by
         * counting, summed over the other statuses, and then divided by the summed counting.
         */
        public void aggregation() {
            int totalMeasurements;
            int totalMeasurementsLane;
            int correctMeasurements = 0;
            int correctMeasurementsLane;
            int apuntes;
            int speed;
            int occupancy;
            int length;
            int distance;

            totalMeasurements = HistoricalPeriods.this.aggregationPeriod / HistoricalPeriods.this.etd.getDeviceInformation().period;

            // HashMap order is unspecified, so any status may become the accumulator; the list is
            // not empty, because a Register is created only together with its first status.
            ArrayList<EtdStatus> lstatus = new ArrayList<EtdStatus>(this.mstatus.values());

            EtdStatus etdStatus = lstatus.get(0);
            // Weighting example: counting 10 at speed 80 and counting 30 at speed 60 give 800 +
            // 1800 = 2600 over 40 vehicles, an average of 65.00.
            etdStatus.total.speed = etdStatus.total.speed * etdStatus.total.counting;
            etdStatus.total.occupancy = etdStatus.total.occupancy * etdStatus.total.counting;

            for (int i = 0; i < etdStatus.llane.size(); i++) {
                etdStatus.llane.get(i).speed = etdStatus.llane.get(i).speed * etdStatus.llane.get(i).counting;
                etdStatus.llane.get(i).occupancy = etdStatus.llane.get(i).occupancy * etdStatus.llane.get(i).counting;
            }

            for (int i = 0; i < etdStatus.lsection.size(); i++) {
                etdStatus.lsection.get(i).speed = etdStatus.lsection.get(i).speed * etdStatus.lsection.get(i).counting;
                etdStatus.lsection.get(i).occupancy = etdStatus.lsection.get(i).occupancy * etdStatus.lsection.get(i).counting;
            }

            // For each lane index, measurement counts are summed from every status. Counting,
            // unclassified, weighted speed and occupancy and the histograms are added only from
            // statuses whose correctMeasurements is above 0, while the accumulator's own values
            // are kept whatever its count.
            for (int i = 0; i < etdStatus.llane.size(); i++) {

                totalMeasurementsLane = etdStatus.llane.get(i).totalMeasurements;
                correctMeasurementsLane = etdStatus.llane.get(i).correctMeasurements;

                apuntes = 1;

                for (int j = 1; j < lstatus.size(); j++) {

                    // Lanes are matched by index; if a status lacks lane i or a read fails, the
                    // exception is swallowed and the rest of that status's values for this lane
                    // are not added.
                    try {

                        totalMeasurementsLane += lstatus.get(j).llane.get(i).totalMeasurements;
                        correctMeasurementsLane += lstatus.get(j).llane.get(i).correctMeasurements;

                        if (lstatus.get(j).llane.get(i).correctMeasurements > 0) {

                            apuntes++;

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
                        }

                    } catch (Exception ex) {
                    }
                }

                correctMeasurements = Math.max(correctMeasurements, correctMeasurementsLane);

                if (apuntes > 0) {

                    speed = 0;
                    occupancy = 0;

                    System.out.println("1.LANE[" + i + "] " + etdStatus.llane.get(i).counting + " - " + etdStatus.llane.get(i).speed + " - " + etdStatus.llane.get(i).occupancy);

                    if (etdStatus.llane.get(i).counting > 0) {
                        // This turns the weighted sum back into an average and keeps two decimals
                        // by truncating, not rounding. For example, 812.57 / 10 = 81.257, which
                        // becomes 8125 and then 81.25 below.
                        speed = (int) ((etdStatus.llane.get(i).speed / etdStatus.llane.get(i).counting) * 100);
                        // Occupancy gets the same two-decimal truncation, with the division done
                        // in double.
                        occupancy = (int) (((double) etdStatus.llane.get(i).occupancy / etdStatus.llane.get(i).counting) * 100);
                    }

                    System.out.println("2.LANE[" + i + "] " + etdStatus.llane.get(i).counting + " - " + etdStatus.llane.get(i).speed + " - " + etdStatus.llane.get(i).occupancy + " - " + speed + " - " + occupancy);

                    etdStatus.llane.get(i).speed = speed / (double) 100;
                    etdStatus.llane.get(i).occupancy = (float) occupancy / (float) 100;

                    System.out.println("3.LANE[" + i + "] " + etdStatus.llane.get(i).counting + " - " + etdStatus.llane.get(i).speed + " - " + etdStatus.llane.get(i).occupancy + " - " + speed + " - " + occupancy);
                }

                // Length and distance come from the accumulator alone and are cut, not rounded, to
                // one decimal: 4.37 becomes 43 and then 4.3.
                length = (int) (etdStatus.llane.get(i).length * 10);
                etdStatus.llane.get(i).length = length / (double) 10;

                distance = (int) (etdStatus.llane.get(i).distance * 10);
                etdStatus.llane.get(i).distance = distance / (double) 10;

                try {
                    EtdStatusLane statusLane = etdStatus.llane.get(i);
                    // Before the lane goes into the bucket, it takes the measurement counts summed
                    // over all statuses in place of the accumulator's own.
                    statusLane.correctMeasurements = correctMeasurementsLane;
                    statusLane.totalMeasurements = totalMeasurementsLane;

                    // The accumulator's lane objects are appended to the bucket in index order.
                    lEtdStatus[this.position].llane.add(statusLane);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Sections are merged the same way as lanes, matched by index, with the same
            // truncations.
            for (int i = 0; i < etdStatus.lsection.size(); i++) {

                totalMeasurementsLane = etdStatus.lsection.get(i).totalMeasurements;
                correctMeasurementsLane = etdStatus.lsection.get(i).correctMeasurements;

                apuntes = 1;

                for (int j = 1; j < lstatus.size(); j++) {

                    try {

                        totalMeasurementsLane += lstatus.get(j).lsection.get(i).totalMeasurements;
                        correctMeasurementsLane += lstatus.get(j).lsection.get(i).correctMeasurements;

                        if (lstatus.get(j).lsection.get(i).correctMeasurements > 0) {

                            apuntes++;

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
                                for (int l = 0; l < etdStatus.lsection.get(i).speedxlength[k].length; l++) {
                                    etdStatus.lsection.get(i).speedxlength[k][l] += lstatus.get(j).lsection.get(i).speedxlength[k][l];
                                }
                            }
                        }

                    } catch (Exception ex) {
                    }

                }

                correctMeasurements += correctMeasurementsLane;

                if (apuntes > 0) {

                    speed = 0;
                    occupancy = 0;

                    if (etdStatus.lsection.get(i).counting > 0) {
                        speed = (int) ((etdStatus.lsection.get(i).speed / etdStatus.lsection.get(i).counting) * 100);
                        occupancy = (int) (((double) etdStatus.lsection.get(i).occupancy / etdStatus.lsection.get(i).counting) * 100);
                    }

                    etdStatus.lsection.get(i).speed = speed / (double) 100;
                    etdStatus.lsection.get(i).occupancy = (float) occupancy / (float) 100;
                }

                length = (int) (etdStatus.lsection.get(i).length * 10);
                etdStatus.lsection.get(i).length = length / (double) 10;

                distance = (int) (etdStatus.lsection.get(i).distance * 10);
                etdStatus.lsection.get(i).distance = distance / (double) 10;

                try {
                    EtdStatusLane statusSection = etdStatus.lsection.get(i);
                    statusSection.correctMeasurements = correctMeasurementsLane;
                    statusSection.totalMeasurements = totalMeasurementsLane;

                    lEtdStatus[this.position].lsection.add(statusSection);
                } catch (Exception ex) {
                }
            }

            apuntes = 1;

            // The device total is merged the same way, and it is stored whole into the bucket.
            for (int j = 1; j < lstatus.size(); j++) {

                try {

                    etdStatus.total.totalMeasurements += lstatus.get(j).total.totalMeasurements;
                    etdStatus.total.correctMeasurements += lstatus.get(j).total.correctMeasurements;

                    if (lstatus.get(j).total.correctMeasurements > 0) {

                        apuntes++;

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
                    }

                } catch (Exception ex) {
                }

            }

            // The merged total object replaces the bucket's total as a whole, where lanes and
            // sections are appended instead.
            if (etdStatus.total != null) {

                if (apuntes > 0) {

                    speed = 0;
                    occupancy = 0;

                    if (etdStatus.total.counting > 0) {
                        speed = (int) ((etdStatus.total.speed / etdStatus.total.counting) * 100);
                        occupancy = (int) (((double) etdStatus.total.occupancy / etdStatus.total.counting) * 100);
                    }

                    etdStatus.total.speed = speed / (double) 100;
                    etdStatus.total.occupancy = (float) occupancy / (float) 100;
                }

                length = (int) (etdStatus.total.length * 10);
                etdStatus.total.length = length / (double) 10;

                distance = (int) (etdStatus.total.distance * 10);
                etdStatus.total.distance = distance / (double) 10;

                try {
                    lEtdStatus[this.position].total = etdStatus.total;
                } catch (Exception ex) {
                }
            }
        }
    }
}
