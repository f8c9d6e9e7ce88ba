/*
 * Polls one ETD through an ERU web service and an SCP-downloaded minute file, and publishes the
 * result as the device's new state. run starts a Timer that calls update every polling interval,
 * while the thread itself only waits for an interrupt or exit. Each update works on a clone of the
 * device. readAlarms fills the clone from the web service. If the clone is then flagged offline,
 * offline publishes it; otherwise readCurrentTrafficData downloads the previous period's file,
 * leerFicheroMinuto rebuilds the status through initialiseStatus, and online publishes it. offline
 * and online share firstTime, so the first state either one reaches is always logged.
 */
package art.servers.etdserver.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.utils.common.TimeUtils;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;
import art.servers.etdserver.protocols.dgt.EtdDgtProtocolAnalyser;
import art.servers.etdserver.protocols.dgt.Vehiculo;
import art.servers.etdserver.scp.SCP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class ControllerEtdDgtEru_SPI extends ControllerEtd {

    private int status = 3;
    /**
     * Cleared by whichever of offline or online runs first, so that first call prints its message
     * even without a state change.
     */
    private boolean firstTime = true;
    /**
     * One analyser is reused for every poll; each call is handed the clone and the payload words
     * of that poll.
     */
    private final EtdDgtProtocolAnalyser protocolAnalyser = new EtdDgtProtocolAnalyser();
    /**
     * Kept as a field so run can cancel it after the wait loop ends.
     */
    private Timer timer = null;
    /**
     * Its scp settings are used to open a new SCP connection on every poll.
     */
    private ConfigurationDetail_Etd detailEtd = null;

    // ***************************************************************************
    // ******************************* PUBLIC FUNCTIONS **************************
    // ***************************************************************************
    public ControllerEtdDgtEru_SPI(Etd etd, ConfigurationDetail_Etd detailEtd) {
        super(etd);
        this.device = etd;
        this.name = Shared.getMessage("Controller etd") + " " + etd.information.name;
        this.detailEtd = detailEtd;
    }

    @Override
    public void run() {
        Shared.traceInformation(this.name, Shared.getMessage("Starting"));

        // Every exception is swallowed inside the task, because an exception escaping a TimerTask
        // ends the Timer's thread and would stop all later polls.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (Shared.isServerEnabled()) {
                        // Update ETD
                        update();
                    }
                } catch (Exception exception) {
                    // We haven't to do nothing here
                }
            }
        };

        // Running the timer
        timer = new Timer();
        // The first poll runs at once, then every polling seconds; for example, polling 30 gives a
        // 30000 ms period. scheduleAtFixedRate throws IllegalArgumentException when that product
        // is zero or negative.
        timer.scheduleAtFixedRate(timerTask, 0, device.getDeviceInformation().polling * 1000);

        // Doing anything until interrupt signal is received
        while (!this.isInterrupted() && !exit) {
            try {
                // The sleep only paces the checks of exit. An exit set elsewhere is noticed up to
                // 60 s later, while an interrupt wakes the thread at once.
                sleep(60000);
            } catch (Exception exception) {
                // The interrupt flag is set again so the loop ends on it
                Thread.currentThread().interrupt();
            }
        }

        // Cancelling the timer
        if (timer != null) {
            // cancel stops future runs; a run already in progress is allowed to finish.
            timer.cancel();
        }

        Shared.traceInformation(this.name, Shared.getMessage("Finishing"));
    }

    // ***************************************************************************
    // ********************************* PRIVATE FUNCTIONS ***********************
    // ***************************************************************************
    private void update() throws Exception {
        // All reading and status building happens on this clone; this.device changes only through
        // Shared.model.updateDevice in offline or online.
        Etd deviceclone = (Etd) Serialization.clone(this.device);

        try {
            // Reading Etd Alarms
            readAlarms(deviceclone);

            // An offline alarm set on the clone by readAlarms skips the traffic download entirely.
            if (deviceclone.getAlarm("alarm_offline") > 0L) {
                offline(deviceclone);
            } else {
                // Reading Etd current trafic data
                readCurrentTrafficData(deviceclone);

                // Modifying Etd status online
                online(deviceclone);
            }
        } catch (Exception exception) {
            // Exceptions from readAlarms or online land here; readCurrentTrafficData handles its
            // own download and parse failures and does not throw them.
            exception.printStackTrace();
            // Modifying Etd status offline
            offline(deviceclone);
        }
    }

    private void readAlarms(Etd deviceclone) throws Exception {
        try {
            // Calling web service
            InteropParameters parameters = new InteropParameters();
            parameters.addParameter(new InteropParameter("operation", "getEtdEya"));
            parameters.addParameter(new InteropParameter("language", "en-GB"));
            parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
            parameters.addParameter(new InteropParameter("etd", "" + deviceclone.getDeviceInformation().connectionEru.etdNumber));
            // The request goes to connectionEru's address and port with its timeout. A transport
            // error or timeout propagates through the rethrow below to update, which marks the ETD
            // offline.
            InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

            // The values are copied into an Object[] so each one can be read whatever the array
            // type of getValue is. Each element must be an Integer, or the cast below throws
            // ClassCastException.
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

            List<Integer> lbytes = new ArrayList<>();
            for (Object object : lobject) {
                lbytes.add((Integer) object);
            }

            // The first two words form a header. A response with fewer than two values throws
            // IndexOutOfBoundsException, which propagates as an offline case.
            int esId = lbytes.get(0);
            int etdNumber = lbytes.get(1);

            // A response for another ETD number is ignored without error, leaving the clone as it
            // was. For example, a payload [5, 2, a, b, c] with etdNumber 2 passes information [a,
            // b, c] to the analyser.
            if (etdNumber == deviceclone.getDeviceInformation().connectionEru.etdNumber) {
                int information[] = new int[lbytes.size() - 2];
                for (int i = 2; i < lbytes.size(); i++) {
                    information[i - 2] = lbytes.get(i);
                }

                protocolAnalyser.analyseResponseEyA(deviceclone, information);
            }
        } catch (Exception exception) {
            // We throw exception to parent function -> this Etd is offline
            throw exception;
        }
    }

    private void readCurrentTrafficData(Etd deviceclone) throws Exception {
        try {
            try {
                String rfile = "/home/sampleuser/ETD/sampleuser-etd-traffic-data";

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdh = new SimpleDateFormat("HH");
                SimpleDateFormat sdm = new SimpleDateFormat("mm");

                // The timestamp is moved one whole period before the value TimeUtils.thisperiod
                // returns; for example, a period of 300 subtracts 300000 ms.
                long timestamp = TimeUtils.thisperiod(deviceclone.getDeviceInformation().period);
                timestamp = timestamp - (deviceclone.getDeviceInformation().period * 1000L);
                // Remote path is the traffic data folder then /date/hour/minute of that timestamp,
                // e.g. .../sampleuser-etd-traffic-data/2020-01-01/10/04.
                rfile += "/" + sdf.format(new Date(timestamp)) + "/" + sdh.format(new Date(timestamp)) + "/" + sdm.format(new Date(timestamp));

                System.out.println("Connecting Etd");
                // A new SCP session is built on every poll from the detailEtd.scp settings.
                SCP scp = new SCP(this.detailEtd.scp);
                System.out.println("Connected Etd");

                System.out.println("Downloading file: " + rfile);
                // leerFicheroMinuto deletes this temporary file after reading it.
                File tmpfile = File.createTempFile("spi", "p");
                scp.downloadFile(rfile, tmpfile);
                System.out.println("Downloaded file: " + rfile);

                System.out.println("Disconnected");

                // Reading file when file is complete
                this.leerFicheroMinuto(tmpfile, deviceclone, timestamp);
            } catch (Exception exception) {
                // A download or parse failure is only printed here and not rethrown, so update
                // still goes on to call online.
                exception.printStackTrace();
            }
        } catch (Exception exception) {
            // We throw exception to parent function -> this Etd is offline
            throw exception;
        }
    }

    /**
     * Rebuilds the clone's status for the measurement period, counts the vehicles of each lane in
     * the minute file into it and returns the number of vehicles.
     */
    private int leerFicheroMinuto(File fminuto, Etd deviceclone, long measurementTimestamp) throws Exception {
        EtdStatus status = deviceclone.getDeviceStatus();
        // nlanes fixes the range of valid lane codes, 1 to nlanes.
        int nlanes = deviceclone.getDeviceInformation().lLane.size();

        // Generating the EtdStatus if needed, and making some houskeeping 
        this.initialiseStatus(deviceclone, measurementTimestamp);

        int total = 0;

        SimpleDateFormat sdl = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat sdh = new SimpleDateFormat("HH:mm:ss");
        List<List<Vehiculo>> lvehiculosLanes = new ArrayList<>();
        for (int i = 0; i < nlanes; i++) {
            lvehiculosLanes.add(new ArrayList<>());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fminuto)));

        // Each line holds a timestamp followed by three numeric fields, the last one the lane
        String line = reader.readLine();
        while (line != null) {

            // Tokens are split on spaces. A line with fewer than four tokens throws
            // NoSuchElementException, and a non-numeric token throws NumberFormatException; both
            // leave this method.
            StringTokenizer strtok = new StringTokenizer(line, " ");
            Vehiculo vehiculo = new Vehiculo();

            vehiculo.timestamp = Long.parseLong(strtok.nextToken());
            int stopInt = Integer.parseInt(strtok.nextToken());
            int aux = Integer.parseInt(strtok.nextToken());
            int lanecode = Integer.parseInt(strtok.nextToken());

            // Lane codes outside the range are dropped from the lane lists but still counted in
            // total. For example, with nlanes 2 and codes 1, 1, 2, 3, the lanes get 2 and 1
            // vehicles and total is 4.
            if (lanecode >= 1 && lanecode <= nlanes) lvehiculosLanes.get(lanecode - 1).add(vehiculo);
            total++;
            line = reader.readLine();
        }

        reader.close();
        reader = null;
        // Deleting the file here means every download is read once only.
        fminuto.delete();

        // Lane counts, then the sections and the total from them
        for (int i = 0; i < nlanes; i++) {
            EtdStatusLane laneStatus = deviceclone.getDeviceStatus().llane.get(i);
            // Only the lane code is taken from the file, so every vehicle of the lane is counted
            // as unclassified.
            laneStatus.counting = lvehiculosLanes.get(i).size();
            laneStatus.unclassified = laneStatus.counting;
            // Status 1 and one correct measurement out of one replace the 7 and the zero counts
            // that initialiseStatus set.
            laneStatus.status = 1;
            laneStatus.correctMeasurements = 1;
            laneStatus.totalMeasurements = 1;
        }
        // The section and total figures are derived from the lane figures just written, so these
        // calls must come after the lane loop.
        Shared.setSectionsData(deviceclone);
        Shared.setTotalData(deviceclone);
        deviceclone.getDeviceStatus().status = 1;
        deviceclone.getDeviceStatus().total.status = 1;
        // The sections are marked 1 only after setSectionsData has filled them.
        for (EtdStatusLane sectionStatus : deviceclone.getDeviceStatus().lsection) {
            sectionStatus.status = 1;
        }

        // The count includes every parsed line, including those with an out-of-range lane.
        return total;
    }

    private void offline(Etd etdclone) throws Exception {
        // The message is printed only on the change to offline, judged by the published device, or
        // on the very first call.
        if (this.device.alarms.alarm_offline <= 0L || this.firstTime) {
            this.firstTime = false;
            Shared.println(this.name, art.servers.Shared.getMessage("Etd offline"));
        }

        // A clone not yet flagged offline has its other alarms cleared before the flag is set; a
        // clone already flagged by readAlarms keeps its alarms.
        if (etdclone.getAlarm("alarm_offline") <= 0L) {
            etdclone.getDeviceAlarms().clear();
        }

        etdclone.setAlarm("alarm_offline", true);
        // The published device and the clone are both handed to the model, which receives the new
        // state.
        Shared.model.updateDevice(this.device, etdclone);
    }

    private void online(Etd etdclone) throws Exception {
        // Sending information message
        if (this.device.alarms.alarm_offline > 0L || this.firstTime) {
            this.firstTime = false;

            Shared.println(this.name, art.servers.Shared.getMessage("Etd online"));
        }

        // Both the offline flag and the invalid flag are cleared on every successful poll.
        etdclone.setAlarm("alarm_offline", false);
        etdclone.setAlarm("alarm_invalid", false);
        Shared.model.updateDevice(this.device, etdclone);
    }

    /**
     * Gives the clone fresh, zeroed lane, section and total statuses for the period that starts at
     * tsperiod, sized from the configured lanes, sections and classifications.
     */
    private void initialiseStatus(Etd deviceclone, long tsperiod) {
        // This first-use path only makes sure that a status object exists; its lane and section
        // lists are rebuilt below in every case.
        if (deviceclone.getDeviceStatus() == null) {
            deviceclone.status = new EtdStatus();

            // Lanes
            for (EtdInformationLane laneInformation : deviceclone.getDeviceInformation().lLane) {
                EtdStatusLane laneStatus = new EtdStatusLane();

                // Lane status number
                laneStatus.number = laneInformation.number;

                // Lane status measurement
                laneStatus.correctMeasurements = 1;
                laneStatus.totalMeasurements = 1;

                // Adding lane status to device status
                deviceclone.getDeviceStatus().llane.add(laneStatus);
            }

            // Sections
            for (EtdInformationSection sectionInformation : deviceclone.getDeviceInformation().lSection) {
                EtdStatusLane sectionStatus = new EtdStatusLane();

                // Lane status number
                sectionStatus.number = sectionInformation.number;

                // Lane status measurement
                sectionStatus.correctMeasurements = 0;
                sectionStatus.totalMeasurements = 0;

                // Adding section status to device status
                deviceclone.getDeviceStatus().lsection.add(sectionStatus);
            }

            // Total lane
            deviceclone.getDeviceStatus().total = new EtdStatusLane();
        }

        // A status that came from elsewhere may lack a total, so one is created before its fields
        // are written.
        if (deviceclone.getDeviceStatus().total == null) {
            deviceclone.getDeviceStatus().total = new EtdStatusLane();
        }

        // Clearing first keeps the lane and section lists matched to the configured ones, and
        // stops counts from an earlier period from carrying over.
        deviceclone.getDeviceStatus().llane.clear();
        deviceclone.getDeviceStatus().lsection.clear();

        // Lanes
        for (EtdInformationLane laneInformation : deviceclone.getDeviceInformation().lLane) {
            EtdStatusLane laneStatus = new EtdStatusLane();

            // Lane status number
            laneStatus.number = laneInformation.number;
            // Status 7 stays on any lane that leerFicheroMinuto does not overwrite with 1.
            laneStatus.status = 7;

            // Lane status measurement
            laneStatus.totalMeasurements = 0;
            laneStatus.correctMeasurements = 0;

            // More lane status
            laneStatus.lengths = new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int l = 0; l < laneStatus.lengths.length; l++) {
                laneStatus.lengths[l] = 0;
            }

            laneStatus.speeds = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
            for (int s = 0; s < laneStatus.speeds.length; s++) {
                laneStatus.speeds[s] = 0;
            }

            laneStatus.speedxlength = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int s = 0; s < laneStatus.speeds.length; s++) {
                for (int l = 0; l < laneStatus.lengths.length; l++) {
                    laneStatus.speedxlength[s][l] = 0;
                }
            }

            // Adding lane status to device status
            deviceclone.getDeviceStatus().llane.add(laneStatus);
        }

        // Sections
        for (EtdInformationSection sectionInformation : deviceclone.getDeviceInformation().lSection) {
            EtdStatusLane sectionStatus = new EtdStatusLane();

            // Lane status number
            sectionStatus.number = sectionInformation.number;
            sectionStatus.status = 7;

            // Lane status measurement
            sectionStatus.totalMeasurements = sectionInformation.llane.size();
            sectionStatus.correctMeasurements = 0;

            // More lane status
            sectionStatus.lengths = new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int l = 0; l < sectionStatus.lengths.length; l++) {
                sectionStatus.lengths[l] = 0;
            }

            sectionStatus.speeds = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
            for (int s = 0; s < sectionStatus.speeds.length; s++) {
                sectionStatus.speeds[s] = 0;
            }

            sectionStatus.speedxlength = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
            for (int s = 0; s < sectionStatus.speeds.length; s++) {
                for (int l = 0; l < sectionStatus.lengths.length; l++) {
                    sectionStatus.speedxlength[s][l] = 0;
                }
            }

            // Adding section status to device status
            deviceclone.getDeviceStatus().lsection.add(sectionStatus);
        }

        // Total lane status
        deviceclone.getDeviceStatus().total.status = 7;
        deviceclone.getDeviceStatus().total.correctMeasurements = 0;
        // The total expects one measurement from each configured lane.
        deviceclone.getDeviceStatus().total.totalMeasurements = deviceclone.getDeviceInformation().lLane.size();
        deviceclone.getDeviceStatus().total.counting = 0;
        deviceclone.getDeviceStatus().total.distance = 0.0D;
        deviceclone.getDeviceStatus().total.length = 0.0D;
        deviceclone.getDeviceStatus().total.occupancy = 0.0f;
        deviceclone.getDeviceStatus().total.speed = 0;
        deviceclone.getDeviceStatus().total.unclassified = 0;

        // More lane status
        deviceclone.getDeviceStatus().total.wrongWayVehicleDetection = false;
        deviceclone.getDeviceStatus().total.congestionDetection = false;

        deviceclone.getDeviceStatus().total.lengths = new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
        for (int l = 0; l < deviceclone.getDeviceStatus().total.lengths.length; l++) {
            deviceclone.getDeviceStatus().total.lengths[l] = 0;
        }

        deviceclone.getDeviceStatus().total.speeds = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
        for (int s = 0; s < deviceclone.getDeviceStatus().total.speeds.length; s++) {
            deviceclone.getDeviceStatus().total.speeds[s] = 0;
        }

        deviceclone.getDeviceStatus().total.speedxlength = new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
        for (int s = 0; s < deviceclone.getDeviceStatus().total.speeds.length; s++) {
            for (int l = 0; l < deviceclone.getDeviceStatus().total.lengths.length; l++) {
                deviceclone.getDeviceStatus().total.speedxlength[s][l] = 0;
            }
        }

        // Device status properties
        deviceclone.getDeviceStatus().period = deviceclone.getDeviceInformation().period;
        // tsperiod is the previous-period timestamp computed in readCurrentTrafficData, so the
        // status is stamped with the period that was measured.
        deviceclone.getDeviceStatus().setMeasurementTimestamp(Device.getDate(tsperiod));
    }

    /**
     * Builds a new status stamped with the current period, holding one lane entry per configured
     * lane and one per section; each entry carries only its number, and every other field keeps
     * its default.
     */
    private EtdStatus createEtdStatus(Etd device) throws Exception {
        try {
            EtdStatus status = new EtdStatus();

            // Status properties
            status.period = device.getDeviceInformation().period;
            status.setMeasurementTimestamp(Device.getDate(TimeUtils.thisperiod(device.getDeviceInformation().period)));

            // The total lane
            status.total = new EtdStatusLane();

            // Lane status for each information Lane
            for (EtdInformationLane laneInformation : device.getDeviceInformation().lLane) {
                EtdStatusLane laneStatus = new EtdStatusLane();
                laneStatus.number = laneInformation.number;

                status.llane.add(laneStatus);
            }

            // Lane status for each section
            for (EtdInformationSection sectionInformation : device.getDeviceInformation().lSection) {
                EtdStatusLane laneStatus = new EtdStatusLane();
                laneStatus.number = sectionInformation.number;

                status.lsection.add(laneStatus);
            }

            return status;
        } catch (Exception exception) {
            // We throw to parent
            throw exception;
        }
    }

    /**
     * Resets an existing status in place for the current period. Each lane expects one
     * measurement, the total one per lane, and each section one per lane of the configured section
     * that has the same number.
     */
    private void clearEtdStatus(Etd device) throws Exception {
        try {
            EtdStatus etdStatus = device.getDeviceStatus();

            // Status properties
            etdStatus.period = device.getDeviceInformation().period;
            etdStatus.setMeasurementTimestamp(Device.getDate(TimeUtils.thisperiod(device.getDeviceInformation().period)));

            // Total lane
            clearEtdStatusLane(device, etdStatus.total);
            etdStatus.total.totalMeasurements = device.getDeviceInformation().lLane.size();

            // Device lanes
            for (EtdStatusLane laneStatus : device.getDeviceStatus().llane) {
                clearEtdStatusLane(device, laneStatus);
                laneStatus.totalMeasurements = 1;
            }

            // Device sections
            for (EtdStatusLane sectionStatus : device.getDeviceStatus().lsection) {
                clearEtdStatusLane(device, sectionStatus);
                sectionStatus.totalMeasurements = device.getDeviceInformation().getSection(sectionStatus.number).llane.size();
            }
        } catch (Exception exception) {
            // We throw to parent
            throw exception;
        }
    }

    /**
     * Zeroes every measurement field and allocates new arrays. Each speedxlength row, one per
     * speed class, is sized to the number of length classes, the same shape that initialiseStatus
     * builds.
     */
    private void clearEtdStatusLane(Etd device, EtdStatusLane laneStatus) {
        laneStatus.congestionDetection = false;
        laneStatus.correctMeasurements = 0;
        laneStatus.counting = 0;
        laneStatus.direction = 0;
        laneStatus.distance = 0.0D;
        laneStatus.length = 0.0D;
        laneStatus.lengths = new int[device.getDeviceInformation().lLengthClassification.size()];
        laneStatus.occupancy = 0f;
        laneStatus.speed = 0.0D;
        laneStatus.speeds = new int[device.getDeviceInformation().lSpeedClassification.size()];
        laneStatus.speedxlength = new int[device.getDeviceInformation().lSpeedClassification.size()][];

        for (int i = 0; i < laneStatus.speedxlength.length; i++) {
            laneStatus.speedxlength[i] = new int[device.getDeviceInformation().lLengthClassification.size()];
        }

        laneStatus.totalMeasurements = 0;
        laneStatus.unclassified = 0;
        laneStatus.wrongWayVehicleDetection = false;
    }

}
