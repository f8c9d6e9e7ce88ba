/*
 * Polls one traffic detector (Etd) through an ERU gateway and turns each poll into a status update
 * for the shared model. run starts a downloader thread and a historical thread, then a Timer that
 * calls update every polling interval while the server is enabled. It waits until exit is set and
 * then stops all three. Each update works on a serialized copy of the device. readAlarms asks the
 * gateway for alarm values, and unless the copy is offline, readCurrentTrafficData fetches a
 * period text file by SCP for readPeriodFile to parse into lane, section and total figures. The
 * copy then goes to the model through online or offline, and any exception along the way ends in
 * offline.
 */
package art.servers.etdserver.controller.ADR5K;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.utils.common.TimeUtils;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;
import art.servers.etdserver.controller.ControllerEtd;
import art.servers.etdserver.protocols.dgt.EtdDgtProtocolAnalyser;
import art.servers.etdserver.scp.SCP;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs as a thread whose run method drives the polling; firstTime and the live device's
 * alarm_offline decide when online and offline changes are logged.
 */
public class ControllerEtdDgtEruADR5K extends ControllerEtd {

    private int status = 3;

    /**
     * Set false by the first online or offline call, so the first poll always logs the device's
     * state even when nothing changed.
     */
    private boolean firstTime = true;

    /**
     * One analyser per controller; readAlarms hands it the gateway's alarm values so it can set
     * alarms on the device copy.
     */
    private final EtdDgtProtocolAnalyser protocolAnalyser = new EtdDgtProtocolAnalyser();

    private Timer timer = null;
    private long lastMeasurement = -1;

    /**
     * Supplies the SCP settings for every period file download and is passed to both helper
     * threads.
     */
    private ConfigurationDetail_Etd detailEtd = null;

    /**
     * Package-visible fields, started in run and closed after its wait loop ends.
     */
    ControllerEtdDgtEruADR5K_Downloader controllerDownloader = null;
    ControllerEtdDgtEruADR5K_Historical controllerHistorical = null;

    /**
     * device is assigned here as well as through the parent constructor; name joins a localized
     * prefix with the configured device name and labels every trace line.
     */
    public ControllerEtdDgtEruADR5K(Etd etd, ConfigurationDetail_Etd detailEtd) {
        super(etd);
        device = etd;
        this.name = Shared.getMessage("Controller etd") + " " + device.getDeviceInformation().name;
        this.detailEtd = detailEtd;
    }

    @Override
    public void run() {

        TimerTask tarea;

        Shared.traceInformation(this.name, Shared.getMessage("Starting"));

        // Both helper threads start before the polling timer, so they run alongside every poll.
        controllerDownloader = new ControllerEtdDgtEruADR5K_Downloader(device.getDeviceInformation().name, detailEtd);
        controllerDownloader.start();

        controllerHistorical = new ControllerEtdDgtEruADR5K_Historical(this, detailEtd);
        controllerHistorical.start();

        // Periodic polling task.
        tarea = new TimerTask() {
            @Override
            public void run() {
                // Exceptions are swallowed because an exception escaping a TimerTask would cancel
                // the Timer and stop all later polls.
                try {
                    // While the server is disabled, ticks do nothing, but the timer keeps its
                    // schedule.
                    if (Shared.isServerEnabled()) {
                        update();
                    }
                } catch (Exception ex) {
                }
            }
        };

        @SuppressWarnings("UseOfObsoleteCollectionType")
        Timer timer = new Timer();
        // The first poll fires at once and then every polling seconds, so polling 30 gives a 30000
        // ms period. Timer rejects a period of zero or less, so polling must be at least 1. At
        // fixed rate, ticks missed during a slow poll run back to back to catch up.
        timer.scheduleAtFixedRate(tarea, 0, device.getDeviceInformation().polling * 1000);

        // The thread only waits here and checks exit once a minute, so shutdown can lag up to 60 s
        // after exit is set.
        while (!isInterrupted() && !exit) {
            try {
                sleep(60000);
            } catch (Exception ex) {
            }
        }
        // The timer is cancelled first so no new poll starts while the helper threads are being
        // closed.
        if (timer != null) {
            timer.cancel();
        }
        if (controllerDownloader != null) {
            controllerDownloader.close();
        }

        if (controllerHistorical != null) {
            controllerHistorical.close();
        }
        Shared.traceInformation(this.name, Shared.getMessage("Finishing"));

    }

    public ConfigurationDetail_Etd getDetailEtd() {
        return detailEtd;
    }

    /**
     * The downloader and historical threads, null until this controller runs.
     */
    public ControllerEtdDgtEruADR5K_Downloader getDownloader() {
        return controllerDownloader;
    }

    public ControllerEtdDgtEruADR5K_Historical getHistorical() {
        return controllerHistorical;
    }

    // *****************************************************************************
    // POLLING THE DEVICE - UPDATE FUNCTION
    // *****************************************************************************
    private void update() throws Exception {

        // All reads and writes in this method go to deviceclone, the result of
        // Serialization.clone(device); device itself is only handed to the model beside the copy.
        Etd deviceclone = (Etd) Serialization.clone(device);

        try {

            readAlarms(deviceclone);

            // When the alarm read leaves alarm_offline above zero, no file is fetched and the poll
            // ends through offline.
            if (deviceclone.getAlarm("alarm_offline") > 0)
            {
                offline(deviceclone);
                return;
            } else {
                // readCurrentTrafficData returns true whenever no exception leaves it, so online
                // is the usual path; the else branch clears both alarms and forces the status with
                // the copy's own measurement timestamp.
                boolean update = readCurrentTrafficData(deviceclone);
                if (update) {
                    online(deviceclone);
                }
                else{
                    deviceclone.setAlarm("alarm_offline", false);
                    deviceclone.setAlarm("alarm_invalid", false);
                    Shared.model.forceUpdateDeviceStatus(deviceclone, deviceclone.getDeviceStatus().measurementTimestamp);
                }
            }

        } catch (Exception e) {
            // Any failure in the alarm request, the download or the parsing ends here, so a broken
            // reply or a missing file marks the device offline.
            offline(deviceclone);
        }

    }

    /**
     * Sends a getEtdEya request naming the ERU and etd number to the gateway's address, port and
     * timeout. The reply's values must all be Integers: the first is kept as byteNumberStart, the
     * second must equal this device's etdNumber, and the rest go to the analyser.
     */
    private void readAlarms(Etd deviceclone) throws Exception{
        try {
            InteropParameters lparameters = new InteropParameters();

            lparameters.addParameter(new InteropParameter("operation", "getEtdEya"));
            lparameters.addParameter(new InteropParameter("language", "en-GB"));
            lparameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
            lparameters.addParameter(new InteropParameter("etd", "" + deviceclone.getDeviceInformation().connectionEru.etdNumber));

            InteropResponse response = (InteropResponse) Serialization.invoke(
                    "get",
                    lparameters,
                    deviceclone.getDeviceInformation().connectionEru.address,
                    deviceclone.getDeviceInformation().connectionEru.port,
                    deviceclone.getDeviceInformation().connectionEru.timeout
            );
            // Trace lines in this class are written only for the device whose number is 1.
            if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "1.ReadAlarms: " + response);
            // Arrays.copyOf with Object[].class copies the reply values into a plain Object array;
            // each is then cast to Integer, so a non-integer value throws ClassCastException and
            // the poll goes offline.
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
            List<Integer> lbytes = new ArrayList();
            for (Object o : lobject) {
                lbytes.add((Integer) o);
            }
            if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "2.ReadAlarms: " + lbytes.size());
            // A reply with fewer than two values makes get(0) or get(1) throw, which update turns
            // into offline.
            int byteNumberStart = lbytes.get(0);
            int etdNumber = lbytes.get(1);
            if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "3.ReadAlarms: " + etdNumber + " - " + deviceclone.getDeviceInformation().connectionEru.etdNumber);

            // A reply for another etd returns quietly; the copy keeps the alarms it had, and
            // update goes on to read traffic data.
            if (etdNumber != deviceclone.getDeviceInformation().connectionEru.etdNumber) return;

            // information holds the values from index 2 on, so a reply [b, 5, x, y, z] for etd 5
            // gives [x, y, z].
            int information[] = new int[lbytes.size() - 2];
            for (int i = 2; i < lbytes.size(); i++) {
                information[i - 2] = lbytes.get(i);
            }
            if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "4.ReadAlarms: " + etdNumber + " - " + deviceclone.getDeviceInformation().connectionEru.etdNumber);

            protocolAnalyser.analyseResponseEyA(deviceclone, information);

            if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "5.ReadAlarms: " + etdNumber + " - " + deviceclone.getDeviceInformation().connectionEru.etdNumber);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the remote path of the period file, copies the file by SCP to a local temp file and
     * parses it into the copy's status. Returns true whenever no exception leaves it.
     */
    private boolean readCurrentTrafficData(Etd deviceclone) throws Exception {
        boolean update = true;
        try{
            try {
                String rfile = "/usr/local/etd/bin/working";
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                SimpleDateFormat sdh = new SimpleDateFormat("HHmm");

                long timestamp = TimeUtils.thisperiod(deviceclone.getDeviceInformation().period);
                // The current time is truncated to the start of its period and then moved back two
                // periods, so the file read is one the device has already closed. With the time at
                // 10:37:25 and a period of 60 s, the result is 10:37:00 - 120 s = 10:35:00.
                timestamp = timestamp - (2 * deviceclone.getDeviceInformation().period * 1000L);
                // The path ends in the timestamp's date as yyMMdd and its time as HHmm, both in
                // the JVM's default time zone; for 10:35:00 the last component is 1035.
                rfile += "/" + sdf.format(new Date(timestamp)) + "/" + sdh.format(new Date(timestamp));

                if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "Connecting Etd");
                // A new SCP object is built from detailEtd.scp on every poll.
                SCP scp = new SCP(this.detailEtd.scp);
                if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "Connected Etd");
                if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "Downloading file: " + rfile);
                File tmpdir = new File("temp");
                tmpdir.mkdirs();
                // The local name joins the device identifier and the millisecond timestamp, so
                // each period gets its own file under temp in the working directory.
                File tmpfile = new File(tmpdir.getAbsolutePath() + "/" + deviceclone.getIdentifier() + "_" + timestamp);
                scp.downloadFile(rfile, tmpfile);
                if (deviceclone.getDeviceInformation().number == 1) {Shared.println(name, "Downloaded file: " + rfile);Shared.println(name, "Disconnected");}

                // The timestamp passed on is the one that built the path, so the status is stamped
                // with the file's period rather than the current time.
                readPeriodFile(tmpfile, deviceclone, timestamp);
                
            }
            catch(Exception e){
                // An exception whose message contains "SAME DATA" is ignored here; any other
                // exception is rethrown to the outer handler, which passes it on so the device
                // goes offline.
                if (e.getMessage().indexOf("SAME DATA") < 0){
                    throw e;
                }

            }
        }
        catch(Exception e){
            throw e;
        }
        return update;
    }

    // Function in charge of analysing the downloaded period files.
    private int readPeriodFile(File fminuto, Etd deviceclone, long measurementTimestamp) throws Exception{
        int measuresByFile = 0;

        // The status is rebuilt when it is missing or when its lane or section count differs from
        // the configuration, so both lists match lLane and lSection before parsing.
        if (deviceclone.status == null){
            if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "1.Creating EtdStatus");
            deviceclone.status = this.createEtdStatus(deviceclone);

        } else if (deviceclone.getDeviceStatus().llane.size() != deviceclone.getDeviceInformation().lLane.size() ||
                deviceclone.getDeviceStatus().lsection.size() != deviceclone.getDeviceInformation().lSection.size()){
            if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "2.Creating EtdStatus");
            deviceclone.status = this.createEtdStatus(deviceclone);
        }

        // initialiseStatus clears and refills these same lists and resets the existing total in
        // place, so etdStatus read here sees the reset values.
        EtdStatus etdStatus = deviceclone.getDeviceStatus();
        if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "3.readPeriodFile Lanes status: " + etdStatus.llane.size());
        // Runs before parsing so values read from the file, such as the period, overwrite the
        // defaults it sets.
        initialiseStatus(deviceclone, measurementTimestamp);
        if (deviceclone.getDeviceInformation().number == 1) Shared.println(name, "4.readPeriodFile Lanes status: " + etdStatus.llane.size());

        StringTokenizer strtok;
        String filetext = new String(Files.readAllBytes(fminuto.toPath()));
        // The temporary file is removed once its text is read, so a file that fails to parse is
        // not left behind.
        fminuto.delete();

        strtok = new StringTokenizer(filetext, "\n");

        // Header values are read in a fixed order and most stay in locals. The ninth sets
        // etdStatus.period, while numDetSimples, numDetDobles, numCatLongitud and numCatVelocidad
        // size the rest of the file.
        int fileHeader = Integer.parseInt(strtok.nextToken());
        int numfotogramas = Integer.parseInt(strtok.nextToken());
        int anchocentroide = Integer.parseInt(strtok.nextToken());
        int altocentroide = Integer.parseInt(strtok.nextToken());
        int velMedia = Integer.parseInt(strtok.nextToken());
        int velMediaTipoLongitud = Integer.parseInt(strtok.nextToken());
        int anchocentroide2 = Integer.parseInt(strtok.nextToken());
        int bits = Integer.parseInt(strtok.nextToken());
        etdStatus.period = Integer.parseInt(strtok.nextToken());
        int numExactoSam = Integer.parseInt(strtok.nextToken());
        int numDetSimples = Integer.parseInt(strtok.nextToken());
        int numDetDobles = Integer.parseInt(strtok.nextToken());
        int numBloquesHis = Integer.parseInt(strtok.nextToken());
        int numCatLongitud = Integer.parseInt(strtok.nextToken());
        int numCatVelocidad = Integer.parseInt(strtok.nextToken());
        // The timestamp is the one the file path was built from, not a value read from the file.
        etdStatus.measurementTimestamp = measurementTimestamp;

        // Every detector, single or double, gives one lane record; 4 single and 2 double detectors
        // give 6 records, numbered 1 to 6.
        int numDetectores = numDetSimples + numDetDobles;

        for (int i = 0; i < numDetectores; i++) {

            // Records are matched by position: the i-th record of the file fills the lane returned
            // by getLane(i+1).
            EtdStatusLane laneStatus = etdStatus.getLane(i+1);

            laneStatus.number = i+1;

            int ldp = Integer.parseInt(strtok.nextToken());
            laneStatus.counting = Integer.parseInt(strtok.nextToken());
            long toccup = Integer.parseInt(strtok.nextToken());
            laneStatus.occupancy = Float.parseFloat(strtok.nextToken());
            laneStatus.congestionDetection = (Integer.parseInt(strtok.nextToken()) == 1);
            laneStatus.wrongWayVehicleDetection = (Integer.parseInt(strtok.nextToken()) == 1);
            // Direction is stored one higher than in the file, so 0 becomes 1.
            laneStatus.direction = Integer.parseInt(strtok.nextToken()) + 1;

            double tsd = Double.parseDouble(strtok.nextToken());

            laneStatus.speed = Double.parseDouble(strtok.nextToken());

            double tpicosuperiorV = Double.parseDouble(strtok.nextToken());

            // Length and distance are divided by 10, so a file value of 45 is stored as 4.5.
            laneStatus.length = Double.parseDouble(strtok.nextToken()) / 10;

            double tpicosuperiorL = Double.parseDouble(strtok.nextToken());

            laneStatus.distance = Double.parseDouble(strtok.nextToken()) / 10;

            int laneTrailer = Integer.parseInt(strtok.nextToken());

            // Occupancy is clamped to 0..100, and negative length, distance and speed are raised
            // to 0 before they are weighted into the totals.
            if (laneStatus.occupancy > 100) {
                laneStatus.occupancy = 100;
            }
            if (laneStatus.occupancy < 0) {
                laneStatus.occupancy = 0;
            }
            if (laneStatus.length < 0) {
                laneStatus.length = 0;
            }
            if (laneStatus.distance < 0) {
                laneStatus.distance = 0;
            }
            if (laneStatus.speed < 0) {
                laneStatus.speed = 0;
            }

            // The lane's category arrays are sized from the file, while totals and sections are
            // sized from the configured classifications. addLaneToTotal and addLaneToSection index
            // the lane arrays up to the configured size, so the file must carry at least that many
            // categories or the poll fails with an index exception.
            laneStatus.lengths = new int[numCatLongitud];

            int classified = 0;

            for (int j = 0; j < numCatLongitud; j++) {
                int catl = Integer.parseInt(strtok.nextToken());
                laneStatus.lengths[j] = catl;
                classified += catl;
            }

            laneStatus.speeds = new int[numCatVelocidad];

            for (int j = 0; j < numCatVelocidad; j++) {
                int catv = Integer.parseInt(strtok.nextToken());
                laneStatus.speeds[j] = catv;
            }

            // Vehicles counted in no length category are unclassified: counting 20 with lengths
            // [12, 5, 1] gives 2.
            laneStatus.unclassified = laneStatus.counting - classified;
            // Status 1 marks a lane filled from the file; lanes that are configured but missing
            // from the file keep status 7 from initialiseStatus.
            laneStatus.status = 1;
            laneStatus.correctMeasurements = 1;
            laneStatus.totalMeasurements = 1;

            this.addLaneToTotal(laneStatus, etdStatus);

            // A lane feeds the first section whose lane list holds its number; a lane in no
            // section adds only to the total.
            EtdInformationSection sectionInformation = getSectionInformationLane(deviceclone.getDeviceInformation(), laneStatus.number);
            if (sectionInformation != null){

                EtdStatusLane sectionStatus = etdStatus.getSection(sectionInformation.number);

                this.addLaneToSection(laneStatus, sectionStatus);
            }
        }

        // Convertir en medias de velocidad y ocupación del total de canales.
        if (etdStatus.total.counting > 0) {

            // Totals hold sums of counting times value, so dividing by counting gives a
            // vehicle-weighted mean, cut rather than rounded to two decimals by the int cast.
            // Lanes with counting 3 at 80.0 and counting 4 at 95.5 give 622 / 7 = 88.857...,
            // stored as 88.85.
            int speed = (int) (etdStatus.total.speed / etdStatus.total.counting * 100);
            int occupancy = (int) ((double) etdStatus.total.occupancy / etdStatus.total.counting * 100);
            int length = (int) (etdStatus.total.length / etdStatus.total.counting * 100);
            int distance = (int) (etdStatus.total.distance / etdStatus.total.counting * 100);

            etdStatus.total.speed = (double) speed / 100;
            etdStatus.total.occupancy = (float) ((float) occupancy / 100);
            etdStatus.total.length = (float) ((float) length / 100);
            etdStatus.total.distance = (float) ((float) distance / 100);
        }

        for (EtdStatusLane sectionStatus : etdStatus.lsection) {

            // Sections with no vehicles are skipped, which avoids dividing by zero; their weighted
            // sums stay at zero.
            if (sectionStatus.counting > 0) {

                int speed = (int) (sectionStatus.speed / sectionStatus.counting * 100);
                int occupancy = (int) ((double) sectionStatus.occupancy / sectionStatus.counting * 100);
                int length = (int) (sectionStatus.length / sectionStatus.counting * 100);
                int distance = (int) (sectionStatus.distance / sectionStatus.counting * 100);

                sectionStatus.speed = (double) speed / 100;
                sectionStatus.occupancy = (float) ((float) occupancy / 100);
                sectionStatus.length = (float) ((float) length / 100);
                sectionStatus.distance = (float) ((float) distance / 100);
            }            
        }

        // Called after the totals and sections are averaged, so it receives the finished status.
        ADR5K_Utils.addDataTrafficCounter(deviceclone);

        return measuresByFile;
    }

    /**
     * Adds one lane to the running total. Counts and category arrays are summed, and speed,
     * occupancy, length and distance are summed weighted by the lane's counting for readPeriodFile
     * to divide later. The congestion and wrong-way flags become true if any lane has them. Each
     * call raises correctMeasurements by one, so 6 lanes in the file against 8 configured leave
     * the total at 6 of 8.
     */
    private void addLaneToTotal(EtdStatusLane laneStatus, EtdStatus etdStatus){

        etdStatus.total.status = 1;
        etdStatus.total.correctMeasurements = etdStatus.total.correctMeasurements + 1;

        etdStatus.total.counting = etdStatus.total.counting + laneStatus.counting;

        etdStatus.total.speed = etdStatus.total.speed + laneStatus.counting * laneStatus.speed;
        etdStatus.total.occupancy = etdStatus.total.occupancy + laneStatus.counting * laneStatus.occupancy;
        etdStatus.total.length = etdStatus.total.length + laneStatus.counting * laneStatus.length;
        etdStatus.total.distance = etdStatus.total.distance + laneStatus.counting * laneStatus.distance;
    
        etdStatus.total.unclassified = etdStatus.total.unclassified + laneStatus.unclassified;

        // Sumar cuentas vehiculos cuentas por velocidad y longitud.
            for (int i = 0; i < etdStatus.total.lengths.length; i++) {
                etdStatus.total.lengths[i] = etdStatus.total.lengths[i] + laneStatus.lengths[i];
            }

            for (int i = 0; i < etdStatus.total.speeds.length; i++) {
                etdStatus.total.speeds[i] = etdStatus.total.speeds[i] + laneStatus.speeds[i];
            }

            // speedxlength is not read from the file; the lane's matrix is added as it stands,
            // with rows indexed by speed class and columns by length class.
            for (int i = 0; i < etdStatus.total.speedxlength.length; i++) {
                for (int j = 0; j < etdStatus.total.speedxlength[i].length; j++) {
                    etdStatus.total.speedxlength[i][j] = etdStatus.total.speedxlength[i][j] + laneStatus.speedxlength[i][j];
                }
            }
        
        if (laneStatus.congestionDetection) etdStatus.total.congestionDetection = true;
        if (laneStatus.wrongWayVehicleDetection) etdStatus.total.wrongWayVehicleDetection = true;  

    }

    /**
     * Does the same accumulation as addLaneToTotal, into one section. correctMeasurements counts
     * the section's lanes found in the file against totalMeasurements, its configured lane count,
     * so 2 of 3 lanes give 2/3.
     */
    private void addLaneToSection(EtdStatusLane laneStatus, EtdStatusLane sectionStatus){

        sectionStatus.status = 1;
        sectionStatus.correctMeasurements = sectionStatus.correctMeasurements + 1;

        sectionStatus.counting = sectionStatus.counting + laneStatus.counting;

        sectionStatus.speed = sectionStatus.speed + laneStatus.counting * laneStatus.speed;
        sectionStatus.occupancy = sectionStatus.occupancy + laneStatus.counting * laneStatus.occupancy;
        sectionStatus.length = sectionStatus.length + laneStatus.counting * laneStatus.length;
        sectionStatus.distance = sectionStatus.distance + laneStatus.counting * laneStatus.distance;

        sectionStatus.unclassified = sectionStatus.unclassified + laneStatus.unclassified;

        // Sumar cuentas vehiculos cuentas por velocidad y longitud.
            for (int i = 0; i < sectionStatus.lengths.length; i++) {
                sectionStatus.lengths[i] = sectionStatus.lengths[i] + laneStatus.lengths[i];
            }

            for (int i = 0; i < sectionStatus.speeds.length; i++) {
                sectionStatus.speeds[i] = sectionStatus.speeds[i] + laneStatus.speeds[i];
            }

            for (int i = 0; i < sectionStatus.speedxlength.length; i++) {
                for (int j = 0; j < sectionStatus.speedxlength[i].length; j++) {
                    sectionStatus.speedxlength[i][j] = sectionStatus.speedxlength[i][j] + laneStatus.speedxlength[i][j];
                }
            }

        if (laneStatus.congestionDetection) sectionStatus.congestionDetection = true;
        if (laneStatus.wrongWayVehicleDetection) sectionStatus.wrongWayVehicleDetection = true;

    }

    /**
     * Linear search over every section and its lane list; the first match wins, and null means the
     * lane belongs to no section.
     */
    private EtdInformationSection getSectionInformationLane(EtdInformation etdInformation, int lane){

        for (EtdInformationSection sectionInformation : etdInformation.lSection) {
            for (Integer number : sectionInformation.llane){
                // number is an Integer compared with an int, so it is unboxed and compared by
                // value.
                if (number == lane){
                    return sectionInformation;
                }
            }
        }

        return null;
    }


    /**
     * Resets the copy's status for a new period. The first block builds lists only when no status
     * exists. Every call then clears llane and lsection and rebuilds them from the configuration,
     * with zeroed category arrays sized by lLengthClassification and lSpeedClassification. Lanes,
     * sections and the total start at status 7.
     */
    private void initialiseStatus(Etd deviceclone, long tsperiod) {

        // Inicializo todo el array de datos.
        if (deviceclone.getDeviceStatus() == null)
        {
            // Inicializo objeto status.
            deviceclone.status = new EtdStatus();

            for (EtdInformationLane laneInformation : deviceclone.getDeviceInformation().lLane)
            {
                EtdStatusLane laneStatus = new EtdStatusLane();

                laneStatus.number = laneInformation.number;
                laneStatus.correctMeasurements = 1;
                laneStatus.totalMeasurements = 1;

                deviceclone.getDeviceStatus().llane.add(laneStatus);
            }          

            for (EtdInformationSection sectionInformation : deviceclone.getDeviceInformation().lSection)
            {
                EtdStatusLane sectionStatus = new EtdStatusLane();

                sectionStatus.number = sectionInformation.number;
                sectionStatus.correctMeasurements = 0;
                sectionStatus.totalMeasurements = 0;

                deviceclone.getDeviceStatus().lsection.add(sectionStatus);
            }           

            deviceclone.getDeviceStatus().total = new EtdStatusLane();
        }

        if (deviceclone.getDeviceStatus().total == null)
        {
            deviceclone.getDeviceStatus().total = new EtdStatusLane();
        }

        // RESET STATUS LANES
        deviceclone.getDeviceStatus().llane.clear();
        deviceclone.getDeviceStatus().lsection.clear();

        for (EtdInformationLane laneInformation : deviceclone.getDeviceInformation().lLane)
        {
            EtdStatusLane laneStatus = new EtdStatusLane();

            laneStatus.number = laneInformation.number;
            laneStatus.status = 7;
            laneStatus.totalMeasurements = 0;
            laneStatus.correctMeasurements = 0;

            laneStatus.lengths = new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int l = 0; l < laneStatus.lengths.length; l++)
            {
                laneStatus.lengths[l] = 0;
            }

            laneStatus.speeds = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
            for (int s = 0; s < laneStatus.speeds.length; s++)
            {
                laneStatus.speeds[s] = 0;
            }

            // Matrices are indexed [speed class][length class], so 3 speed and 4 length classes
            // give a 3 by 4 grid.
            laneStatus.speedxlength = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int s = 0; s < laneStatus.speeds.length; s++)
            {
                for (int l = 0; l < laneStatus.lengths.length; l++)
                {
                    laneStatus.speedxlength[s][l] = 0;
                }
            }

            deviceclone.getDeviceStatus().llane.add(laneStatus);
        }

        for (EtdInformationSection sectionInformation : deviceclone.getDeviceInformation().lSection)
        {
            EtdStatusLane sectionStatus = new EtdStatusLane();

            sectionStatus.number = sectionInformation.number;
            sectionStatus.status = 7;
            // A section expects one measurement per configured lane; addLaneToSection raises
            // correctMeasurements as its lanes arrive.
            sectionStatus.totalMeasurements = sectionInformation.llane.size();
            sectionStatus.correctMeasurements = 0;

            sectionStatus.lengths = new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int l = 0; l < sectionStatus.lengths.length; l++)
            {
                sectionStatus.lengths[l] = 0;
            }

            sectionStatus.speeds = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
            for (int s = 0; s < sectionStatus.speeds.length; s++)
            {
                sectionStatus.speeds[s] = 0;
            }

            sectionStatus.speedxlength = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int s = 0; s < sectionStatus.speeds.length; s++)
            {
                for (int l = 0; l < sectionStatus.lengths.length; l++)
                {
                    sectionStatus.speedxlength[s][l] = 0;
                }
            }

            deviceclone.getDeviceStatus().lsection.add(sectionStatus);
        }        

        // The existing total object is kept and its fields reset; it expects one measurement per
        // configured lane.
        deviceclone.getDeviceStatus().total.status = 7;
        deviceclone.getDeviceStatus().total.correctMeasurements = 0;
        deviceclone.getDeviceStatus().total.totalMeasurements = deviceclone.getDeviceInformation().lLane.size();

        //total
        deviceclone.getDeviceStatus().total.counting = 0;
        deviceclone.getDeviceStatus().total.distance = 0.0;
        deviceclone.getDeviceStatus().total.length = 0.0;
        deviceclone.getDeviceStatus().total.occupancy = 0.0f;
        deviceclone.getDeviceStatus().total.speed = 0.0;
        deviceclone.getDeviceStatus().total.unclassified = 0;
        deviceclone.getDeviceStatus().total.wrongWayVehicleDetection = false;
        deviceclone.getDeviceStatus().total.congestionDetection = false;
        deviceclone.getDeviceStatus().total.lengths = new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
        for (int l = 0; l < deviceclone.getDeviceStatus().total.lengths.length; l++)
        {
            deviceclone.getDeviceStatus().total.lengths[l] = 0;
        }
        deviceclone.getDeviceStatus().total.speeds = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
        for (int s = 0; s < deviceclone.getDeviceStatus().total.speeds.length; s++)
        {
            deviceclone.getDeviceStatus().total.speeds[s] = 0;
        }
        deviceclone.getDeviceStatus().total.speedxlength = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
        for (int s = 0; s < deviceclone.getDeviceStatus().total.speeds.length; s++)
        {
            for (int l = 0; l < deviceclone.getDeviceStatus().total.lengths.length; l++)
            {
                deviceclone.getDeviceStatus().total.speedxlength[s][l] = 0;
            }
        }

        // The period and timestamp set here are defaults; readPeriodFile then overwrites the
        // period with the file's ninth header value.
        deviceclone.getDeviceStatus().period = deviceclone.getDeviceInformation().period;
        deviceclone.getDeviceStatus().setMeasurementTimestamp(Device.getDate(tsperiod));
    }

    // Inicializo los elementos correspondientes al total
    private void emptyTotal(Etd deviceclone, EtdStatus etdStatus) {

        // Called only from createEtdStatus; etdStatus.total must already exist, since its fields
        // are written directly, and totalMeasurements stays 0 until initialiseStatus sets it.
        etdStatus.total.totalMeasurements = 0;
        etdStatus.total.correctMeasurements = 0;
        etdStatus.total.status = 7;

        etdStatus.total.counting = 0;
        etdStatus.total.speed = 0.0;
        etdStatus.total.occupancy = 0.0f;
        etdStatus.total.length = 0.0;
        etdStatus.total.distance = 0.0;
        etdStatus.total.unclassified = 0;
        etdStatus.total.congestionDetection = false;
        etdStatus.total.wrongWayVehicleDetection = false;

        etdStatus.total.lengths = new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
        for (int l = 0; l < etdStatus.total.lengths.length; l++) {
            etdStatus.total.lengths[l] = 0;
        }

        etdStatus.total.speeds = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
        for (int s = 0; s < etdStatus.total.speeds.length; s++) {
            etdStatus.total.speeds[s] = 0;
        }

        etdStatus.total.speedxlength = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
        for (int s = 0; s < etdStatus.total.speeds.length; s++) {
            for (int l = 0; l < etdStatus.total.lengths.length; l++) {
                etdStatus.total.speedxlength[s][l] = 0;
            }
        }

    }

    /**
     * Builds a bare status with one entry per configured lane and section, each carrying only its
     * number. Arrays and counters are filled by initialiseStatus, which readPeriodFile calls next.
     * The timestamp uses the current period, not the period two back that the file is read for.
     */
    private EtdStatus createEtdStatus(Etd device) throws Exception {
        try {
            EtdStatus status = new EtdStatus();

            status.period = device.getDeviceInformation().period;
            status.setMeasurementTimestamp(Device.getDate(TimeUtils.thisperiod(device.getDeviceInformation().period)));

            emptyTotal(device, status);

            // RESET STATUS LANES
            status.llane.clear();
            status.lsection.clear();

            if (device.getDeviceInformation().number == 1) Shared.println(name, "1.CreateEtdStatus Lanes info: " + device.getDeviceInformation().lLane.size());
            for (EtdInformationLane laneInformation : device.getDeviceInformation().lLane) {
                EtdStatusLane laneStatus = new EtdStatusLane();

                laneStatus.number = laneInformation.number;

                status.llane.add(laneStatus);
            }
            if (device.getDeviceInformation().number == 1) Shared.println(name, "2.CreateEtdStatus Lanes status: " + status.llane.size());

            for (EtdInformationSection sectionInformation : device.getDeviceInformation().lSection) {
                EtdStatusLane laneStatus = new EtdStatusLane();

                laneStatus.number = sectionInformation.number;

                status.lsection.add(laneStatus);
            }

            return status;
        } catch (Exception e) {
            throw e;
        }
    }

    private void offline(Etd etdclone) throws Exception {
        // Logs only when the live device was not yet offline, or on the first poll, so a run of
        // offline polls logs once.
        if (device.alarms.alarm_offline <= 0 || firstTime) {
            firstTime = false;
            String message = art.servers.Shared.getMessage("Etd offline");
            Shared.println(name, message);
        }

        // Alarma de offline.
        if (etdclone.getAlarm("alarm_offline") <= 0){
            // When the copy was not already offline, its alarms are cleared before alarm_offline
            // is set.
            etdclone.getDeviceAlarms().clear();
        }

        etdclone.setAlarm("alarm_offline", true);
        // The model receives both the live device and the updated copy.
        Shared.model.updateDevice(device, etdclone);
    }

    /**
     * Mirrors offline: it logs on a change from offline or on the first poll, clears alarm_offline
     * and alarm_invalid on the copy, and hands the copy to the model with the live device.
     */
    private void online(Etd etdclone) throws Exception {

        if (device.alarms.alarm_offline > 0 || firstTime) {
            firstTime = false;
            String message = art.servers.Shared.getMessage("Etd online");
            Shared.println(name, message);
        }
        
        // Alarma de offline.
        etdclone.setAlarm("alarm_offline", false);

        etdclone.setAlarm("alarm_invalid", false);

        Shared.model.updateDevice(device, etdclone);
    }

}
