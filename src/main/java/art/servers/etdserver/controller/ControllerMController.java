/*
 * Polls a remote "colors" application over a TCP socket for an ETD device's traffic statuses and
 * turns them into device state. Each pass of run looks up the colors server's address in the
 * timeless database, connects when needed, then calls update, which requests statuses and passes
 * along the timestamp of the newest one already received. Every status in a reply except the
 * newest is stored as history through the model. The newest has its totals and sections recomputed
 * from its lanes, is kept in a bounded in-memory list that getRealtimeTrafficData(long, long)
 * filters by time, and is published with the offline alarm cleared. Any failure in update raises
 * the offline alarm and drops the socket, so the next pass reconnects.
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
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.transactions.traces.Trace;
import art.library.utils.common.NumberUtils;
import art.library.utils.synchro.Mutex;
import art.servers.ServerException;
import art.servers.etdserver.Shared;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ControllerMController extends ControllerEtd {

    private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");

    private Socket socket = null;
    private boolean connected = false;

    /**
     * Timestamp of the newest status received, 0 until the first reply; it is sent with every
     * request and replaced after each successful one.
     */
    private long lastTimestamp = 0;

    private int status = 3;

    /**
     * Shared by update's failure path and by online: whichever runs first logs its message even
     * without a change of state, then clears the flag.
     */
    private boolean firstTime = true;

    /**
     * Bounded history of the current statuses, written by addEtdStatus and read by
     * getRealtimeTrafficData(long, long), each under mutexEtdStatus.
     */
    private List<EtdStatus> letdStatus = new ArrayList<EtdStatus>();

    private String serverAddress = "";
    private int serverPort = 0;

    /**
     * Read timeout in milliseconds, applied to the socket in connect.
     */
    private int serverTimeout = 30000;

    private Mutex mutexEtdStatus = new Mutex();

    public ControllerMController(Etd etd) {
        super(etd);
        this.device = etd;

        // The name appears in every log line and is also sent as the service parameter of each
        // request.
        this.name = Shared.getMessage("Controller etd") + " " + etd.information.name;
    }

    @Override
    public void run() {

        Shared.getMessage("Running");
        art.servers.Shared.println(
            Trace.getTraceInformation(
                art.servers.Shared.getApplicationName(),
                this.name,
                art.servers.Shared.getMessage("Starting"),
                art.servers.Shared.getMessage("Success")
            ), true
        );

        status = 1;

        // Passes repeat until exit is set, the thread is interrupted or the device leaves the
        // model.
        while (!this.isInterrupted() && !exit) {

            long startTimestamp = System.currentTimeMillis();

            try {
                // With the server disabled a pass does nothing but wait, and the connection is
                // left as it is.
                if (art.servers.Shared.isServerEnabled()) {

                    // The address lookup runs before connect, so a changed address first closes
                    // the old socket and the same pass opens the new one.
                    getColorsServer ();

                    if (!connected) {
                        connect ();
                    }

                    update();
                }
            } catch (Exception e) {
                // An exception escaping a pass is printed and the loop carries on with the next
                // pass.
                e.printStackTrace();
            }

            // If the clock moved backwards during the pass, the start is pulled back to now, so
            // the wait lasts one polling period instead of growing by the size of the jump.
            if (startTimestamp > System.currentTimeMillis())
                startTimestamp = System.currentTimeMillis();

            // polling is in seconds: a polling of 10 waits until 10000 ms after the start, slept
            // in 50 ms steps so a set exit flag ends the wait within about 50 ms.
            long stopTimestamp = startTimestamp + (device.getDeviceInformation().polling * 1000);
            while (System.currentTimeMillis() < stopTimestamp && !exit) {
                try {
                    sleep (50);
                } catch (Exception ex) {
                    // The interrupt flag is set again so the outer loop ends on it
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // A device removed from the model ends the loop after the wait, and the socket is then
            // closed below.
            if (!art.servers.Shared.model.existsDevice(device.getIdentifier())) {
                art.servers.Shared.println(this.name, art.servers.Shared.getMessage("Device no longer exists"));
                exit = true;
            }
        }

        // The socket to the colors server is closed when the loop ends.
        try {
            disconnect ();
        } catch (Exception ex) {}

        art.servers.Shared.println(
            Trace.getTraceInformation(
                art.servers.Shared.getApplicationName(),
                this.name,
                art.servers.Shared.getMessage("Finishing"),
                art.servers.Shared.getMessage("Success")
            ), true
        );
    }

    /**
     * Returns the stored statuses whose measurement timestamp lies between both timestamps, inclusive.
     */
    @Override
    public EtdStatus[] getRealtimeTrafficData(long timestamp1, long timestamp2) {
        // The result holds the stored status objects themselves, not copies, collected under the
        // read lock.
        List<EtdStatus> list = new ArrayList<EtdStatus> ();

        try {
            mutexEtdStatus.lockRead();

            for (EtdStatus etdStatus : letdStatus) {
                // Both bounds are inclusive: with 1000 and 2000, statuses measured at 1000 and at
                // 2000 are both returned.
                if (timestamp1 <= etdStatus.measurementTimestamp && etdStatus.measurementTimestamp <= timestamp2) {
                    list.add(etdStatus);
                }
            }
        } catch (Exception ex) {
        } finally {
            // Released in finally, so an error while scanning only shortens the result and the
            // read lock does not stay held.
            mutexEtdStatus.releaseRead();
        }

        return list.toArray(new EtdStatus[0]);
    }

    /**
     * Looks up the "colors" application and takes its address, disconnecting when the address changes.
     */
    private void getColorsServer () {

        try {

            // All stored devices of type Application are loaded on every pass; each one whose
            // serverServiceName is "colors", ignoring case, is taken, so when several match the
            // last one wins.
            List<Device> ldevice = DevicePersistenceTimeless.getDevices (
                Shared.controllerDatabase.timeless_getObject (
                    DevicePersistenceTimeless.class.getName(),
                    "type = '"+ Application.class.getName() +"'"
                )
            );

            for (Device device : ldevice)
                if (device instanceof Application) {
                    Application application = (Application) device;
                    if (application.getDeviceInformation().serverServiceName.equalsIgnoreCase("colors")) {
                        String serverAddress = application.getDeviceInformation().serverAddress;
                        int serverPort = application.getDeviceInformation().serverPort;

                        // The socket is dropped only when the host or the port differs, with the
                        // host compared ignoring case; run then reconnects in the same pass.
                        if (
                            !this.serverAddress.equalsIgnoreCase(serverAddress) ||
                            this.serverPort != serverPort
                        ) {
                            disconnect ();
                        }

                        // With no matching application the previous address and port stay in
                        // place.
                        this.serverAddress = serverAddress;
                        this.serverPort = serverPort;
                    }
                }
        } catch (Exception ex) {
            // A failed lookup is logged and the stored address is kept, so polling goes on with
            // it.
            Shared.printstack(this.name, ex);
        }
    }

    /**
     * Sends one get request over the open socket and returns the reply's value as statuses.
     */
    private EtdStatus[] getRealtimeTrafficData() throws ServerException, SerializationException, Exception {

        InteropParameters parameters = new InteropParameters();
        parameters.addParameter(new InteropParameter("service", this.name));
        parameters.addParameter(new InteropParameter("operation", "getRealtimeTrafficData"));
        parameters.addParameter(new InteropParameter("language", Shared.configuration.general.language));

        // The prefix is removed from the identifier, so "etd-12" is sent as "12".
        parameters.addParameter(new InteropParameter("identifier", device.getIdentifier().replaceAll("etd-", "")));
        parameters.addParameter(new InteropParameter("timestamp", String.valueOf(lastTimestamp)));

        // Send request colors
        // Obtain the response

        InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters, socket);
        // The reply value is copied into a typed EtdStatus array; an element of another type makes
        // the copy throw.
        EtdStatus[] etdStatus = Arrays.copyOf(response.getValue(), response.getValue().length, EtdStatus[].class);

        // The last element is taken as the newest; an empty reply makes index -1 throw, which
        // update handles as going offline, and lastTimestamp then stays unchanged.
        lastTimestamp = etdStatus[etdStatus.length-1].measurementTimestamp;

        return etdStatus;
    }

    /**
     * Stores every received status but the last one as history; the last one becomes the current state.
     */
    private void update() throws Exception {

        // All work is done on a clone of the device, and the live device is replaced only through
        // updateDevice in online or offline.
        Etd etdclon = (Etd) Serialization.clone(device);

        try {
            // Trace lines in this method are printed only for the device numbered 4.
            if (etdclon.getDeviceInformation().number == 4) {
                System.out.println(new Date().toString() + " - " + etdclon.toString() + " - 1.update");
            }
            EtdStatus [] letdStatus = getRealtimeTrafficData ();

            if (etdclon.getDeviceInformation().number == 4) {
                System.out.println(new Date().toString() + " - " + etdclon.toString() + " - 2.update: " + letdStatus.length);
            }
            // For a reply of 3 statuses, indexes 0 and 1 are stored here as history and index 2 is
            // applied below as the current state; a single status skips this loop.
            for (int i = 0; i < letdStatus.length - 1; i++) {
                try {
                    EtdStatus etdStatus = letdStatus[i];
                    // Each history entry starts from a fresh clone of the same unmodified base, so
                    // one entry's lanes and totals do not carry into the next.
                    Etd etdData = (Etd) Serialization.clone(etdclon);

                    updateEtdStatus (etdData, etdStatus);

                    // History entries are stored with the offline and invalid alarms cleared,
                    // whatever alarms the device had.
                    etdData.setAlarm("alarm_offline", false);
                    etdData.setAlarm("alarm_invalid", false);

                    if (etdclon.getDeviceInformation().number == 4) {
                        System.out.println(new Date().toString() + " - " + etdclon.toString() + " - 3.update[" + i + "]: " + etdStatus.getMeasurementTimestamp() + " - Total: " + etdStatus.total.correctMeasurements + " - " + etdStatus.total.counting);
                    }

                    etdData.setLastTimestampStatusUpdate(etdData.getDeviceStatus().measurementTimestamp);

                    Shared.model.updateDeviceStatus(etdData, etdData.getDeviceStatus().measurementTimestamp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Shared.printstack(this.name, ex);
                }
            }
            // Index length-1 is the same element whose timestamp getRealtimeTrafficData kept in
            // lastTimestamp.
            updateEtdStatus (etdclon, letdStatus[letdStatus.length-1]);

            // The recomputed current status goes into the in-memory history before the device is
            // published.
            addEtdStatus (etdclon.getDeviceStatus());

            if (etdclon.getDeviceInformation().number == 286) {
                Shared.println(this.name, "1.Update: " + etdclon.getDeviceStatus().getMeasurementTimestamp() + " - " + etdclon.getDeviceStatus().total.correctMeasurements + " - " + etdclon.getDeviceStatus().total.totalMeasurements);
                Shared.println(this.name, "2.Update: " + etdclon.getDeviceStatus().getMeasurementTimestamp() + " - " + etdclon.getDeviceStatus().total.counting + " - " + etdclon.getDeviceStatus().total.occupancy);
            }

            online (etdclon);
        } catch (Exception ex) {
            Shared.printstack(this.name, ex);

            // The error is logged when the device is not yet offline or while firstTime is set, so
            // a lasting outage is reported once rather than on every pass.
            if (etdclon.alarms.alarm_offline <= 0 || firstTime) {
                firstTime = false;

                art.servers.Shared.getMessage("Etd offline");
                art.servers.Shared.println(this.name, ex);
            }

            offline (etdclon);

            // Dropping the socket makes the next pass open a new connection.
            try {
                disconnect ();
            } catch (Exception exd) {}
        }
    }

    private void offline (Etd etdclon) throws Exception {

            // Existing alarms are cleared only on the change to offline; while the device stays
            // offline they are kept.
            if (etdclon.getAlarm("alarm_offline") <= 0) {
                etdclon.getDeviceAlarms().clear();
            }
            etdclon.setAlarm("alarm_offline", true);

            // The clone replaces the live device in the model.
            Shared.model.updateDevice(device, etdclon);
    }

    private void online (Etd etdclon) throws Exception {

            // The online message is logged only when coming back from offline or while firstTime
            // is set.
            if (etdclon.alarms.alarm_offline > 0 || firstTime) {
                firstTime = false;

                String message = art.servers.Shared.getMessage("Etd online");
                art.servers.Shared.println(this.name, message);
            }

            etdclon.setAlarm("alarm_offline", false);
            etdclon.setAlarm("alarm_invalid", false);

            Shared.model.updateDevice(device, etdclon);
    }

    /**
     * Appends a status, dropping the oldest one when the configured number of periods is reached.
     */
    private void addEtdStatus (EtdStatus etdStatus) {
        try {
            mutexEtdStatus.lockWrite();

            // The list holds at most realTimeSavingPeriods entries, for example 5 periods keeps the
            // 5 newest statuses, also when the count is lowered at runtime.
            while (letdStatus.size() >= device.getDeviceInformation().realTimeSavingPeriods) {
                // When realTimeSavingPeriods is zero or less, the list empties and remove(0) then
                // throws; the catch returns and the status is not kept.
                letdStatus.remove(0);
            }

            letdStatus.add(etdStatus);
        } catch (Exception ex) {
            return;
        } finally {
            // The write lock is released in finally, including after the early return.
            mutexEtdStatus.releaseWrite();
        }
    }

    /**
     * Copies the lanes of the controller status and recomputes the total and the sections from them.
     */
    private void updateEtdStatus (Etd etdclon, EtdStatus etdStatusController) {
        try {

            EtdStatus etdStatusCurrent = etdclon.getDeviceStatus();

            // The timestamp comes from the controller status, while period is taken from the
            // device information.
            etdStatusCurrent.measurementTimestamp = etdStatusController.measurementTimestamp;
            etdStatusCurrent.period = etdclon.getDeviceInformation().period;
            etdStatusCurrent.llane.clear();
            // The controller's lane list itself becomes the current lane list.
            etdStatusCurrent.llane = etdStatusController.llane;
            // Sections are rebuilt from scratch below, from the lanes.
            etdStatusCurrent.lsection.clear();

            if (etdStatusCurrent.total == null) {
                etdStatusCurrent.total = new EtdStatusLane();
            }

            // Totals start from zero with class arrays sized from the device's classifications;
            // total.status stays 7 unless a lane with status 1 is added.
            emptyTotal (etdclon, etdStatusCurrent);
            etdStatusCurrent.total.status = 7;

            for (EtdStatusLane laneStatus : etdStatusCurrent.llane) {

                addLaneToTotal (laneStatus, etdStatusCurrent);

                // A lane listed in two sections feeds both of them.
                List<EtdInformationSection> lsectionInformation = getSectionInformationLane(etdclon.getDeviceInformation(), laneStatus.number);

                for (EtdInformationSection sectionInformation : lsectionInformation) {

                    // A section is created on the first lane that maps to it, so sections reached
                    // by no lane are left out of lsection.
                    EtdStatusLane sectionStatus = etdStatusCurrent.getSection(sectionInformation.number);

                    if (sectionStatus == null) {

                        sectionStatus = new EtdStatusLane();
                        sectionStatus.number = sectionInformation.number;
                        sectionStatus.status = 7;
                        etdStatusCurrent.lsection.add(sectionStatus);
                    }

                    // Unlike the total, sections take in every lane whatever its status.
                    addLaneToSection (laneStatus, sectionStatus);
                }
            }

            // Sums were weighted by counting; turn them into averages
            if (etdStatusCurrent.total.counting > 0) {
                // Example: lanes counting 10 at speed 80 and 30 at speed 100 give a sum of 3800
                // over counting 40, so the speed becomes 95; the int cast drops any fraction.
                etdStatusCurrent.total.speed     = (int) (etdStatusCurrent.total.speed / (etdStatusCurrent.total.counting));
                etdStatusCurrent.total.length    = etdStatusCurrent.total.length / (etdStatusCurrent.total.counting);
                etdStatusCurrent.total.distance  = etdStatusCurrent.total.distance / (etdStatusCurrent.total.counting);
                etdStatusCurrent.total.occupancy = etdStatusCurrent.total.occupancy / (etdStatusCurrent.total.counting);

                etdStatusCurrent.total.occupancy = NumberUtils.ajustarDecimales(etdStatusCurrent.total.occupancy, 1);
                // length is divided by 10.0 after averaging, so an average of 45 becomes 4.5
                // before ajustarDecimales.
                etdStatusCurrent.total.length    = NumberUtils.ajustarDecimales((float)(etdStatusCurrent.total.length / 10.0), 1);
                etdStatusCurrent.total.distance  = NumberUtils.ajustarDecimales((float)(etdStatusCurrent.total.distance), 1);

                // Occupancy is kept within 0 to 100; length, distance and speed are kept at zero
                // or above.
                if (etdStatusCurrent.total.occupancy > 100) {
                    etdStatusCurrent.total.occupancy = 100;
                }
                if (etdStatusCurrent.total.occupancy < 0) {
                    etdStatusCurrent.total.occupancy = 0;
                }
                if (etdStatusCurrent.total.length < 0) {
                    etdStatusCurrent.total.length = 0;
                }
                if (etdStatusCurrent.total.distance < 0) {
                    etdStatusCurrent.total.distance = 0;
                }
                if (etdStatusCurrent.total.speed < 0) {
                    etdStatusCurrent.total.speed = 0;
                }
            }

            for (EtdStatusLane sectionStatus : etdStatusCurrent.lsection) {
                // Sections with no counted vehicles skip the averaging, which avoids dividing by
                // zero.
                if (sectionStatus.counting <= 0) {
                    continue;
                }

                sectionStatus.speed     = (int) (sectionStatus.speed / (sectionStatus.counting));
                sectionStatus.length    = (sectionStatus.length / (sectionStatus.counting));
                sectionStatus.distance  = sectionStatus.distance / (sectionStatus.counting);
                sectionStatus.occupancy = sectionStatus.occupancy / (sectionStatus.counting);

                sectionStatus.occupancy = NumberUtils.ajustarDecimales(sectionStatus.occupancy, 1);
                sectionStatus.length    = NumberUtils.ajustarDecimales((float)(sectionStatus.length / 10.0), 1);
                sectionStatus.distance  = NumberUtils.ajustarDecimales((float)(sectionStatus.distance), 1);

                if (sectionStatus.occupancy > 100) {
                    sectionStatus.occupancy = 100;
                }
                if (sectionStatus.occupancy < 0) {
                    sectionStatus.occupancy = 0;
                }
                if (sectionStatus.length < 0) {
                    sectionStatus.length = 0;
                }
                if (sectionStatus.distance < 0) {
                    sectionStatus.distance = 0;
                }
                if (sectionStatus.speed < 0) {
                    sectionStatus.speed = 0;
                }
            }
        } catch (Exception exc) {
            // An error is logged and the status keeps whatever had been filled in before it.
            Shared.printstack(name, exc);
        }
    }

    private void connect () {
        try {
            // Returns at once while a socket is open, so run can call it on every pass without
            // opening a second socket.
            if (socket != null && connected) {
                return;
            }

            // The constructor connects immediately, blocking until the connection succeeds or
            // fails.
            socket = new Socket (serverAddress, serverPort);
            // A read on this socket that waits longer than serverTimeout throws a
            // SocketTimeoutException.
            socket.setSoTimeout (serverTimeout);

            connected = true;
        } catch (Exception ex) {
            try {
                disconnect ();
            } catch (Exception ed){}
        }
    }

    private void disconnect () throws ServerException, Exception {
        try {
            // Errors from close are ignored, including the one thrown when socket is already null,
            // so the state below is reset in every case.
            socket.close ();
        } catch (Exception e){}

        socket = null;
        connected = false;
    }

    /**
     * Returns the sections that contain the given lane.
     */
   private List<EtdInformationSection> getSectionInformationLane (
       EtdInformation etdInformation,
       int lane
   ) {
        // Each section is scanned in full, so a section listing the lane twice is returned twice
        // and the lane is then added to it twice.
        List<EtdInformationSection> lresult = new ArrayList();

        for (EtdInformationSection sectionInformation : etdInformation.lSection) {

            for (Integer number : sectionInformation.llane) {

                // number is unboxed, so lane numbers are compared by value.
                if (number == lane) {
                    lresult.add (sectionInformation);
                }
            }
        }

        return lresult;
    }

    private void addLaneToTotal (EtdStatusLane laneStatus, EtdStatus etdStatus) {

        // Trace lines before and after the addition are printed only for the device numbered 286.
        if (device.getDeviceInformation().number == 286) {
            Shared.println(this.name, "1.AddLaneTotal: " + laneStatus.number + " - " + laneStatus.status + " - " + etdStatus.getMeasurementTimestamp() + " - " + etdStatus.total.correctMeasurements + " - "  + etdStatus.total.totalMeasurements);
            Shared.println(this.name, "2.AddLaneTotal: " + laneStatus.number + " - " + laneStatus.status + " - " + etdStatus.getMeasurementTimestamp() + " - " + etdStatus.total.counting + " - "  + etdStatus.total.occupancy);
        }
        // Every lane counts toward totalMeasurements, but only lanes with status 1 add to
        // correctMeasurements and to the sums.
        etdStatus.total.totalMeasurements++;

        if (laneStatus.status == 1) {
            etdStatus.total.status = 1;
            etdStatus.total.correctMeasurements++;

            // LANE
            etdStatus.total.counting += laneStatus.counting;
            // Speed, occupancy, length and distance are weighted by the lane's count, so
            // updateEtdStatus can divide by the total count to get per-vehicle averages.
            etdStatus.total.speed += laneStatus.counting * laneStatus.speed;
            etdStatus.total.occupancy += laneStatus.counting * laneStatus.occupancy;
            etdStatus.total.length += laneStatus.counting * laneStatus.length;
            etdStatus.total.distance += laneStatus.counting * laneStatus.distance;
            etdStatus.total.unclassified += laneStatus.unclassified;
            // TODO: REVISAR
            try {
                // ETD LENGTHS
                for (int i = 0; i < etdStatus.total.lengths.length; i++) {
                    // The loops run over the total's array sizes; if a lane array is shorter, the
                    // index error is swallowed below and the class counts stay summed only up to
                    // that point.
                    etdStatus.total.lengths[i] += laneStatus.lengths[i];
                }

                // ETD SPEEDS
                for (int i = 0; i < etdStatus.total.speeds.length; i++) {
                    etdStatus.total.speeds[i] += laneStatus.speeds[i];
                }

                // ETD LENGTHS X SPEEDS
                for (int i = 0; i < etdStatus.total.speedxlength.length; i++) {
                    for (int j = 0; j < etdStatus.total.speedxlength[i].length; j++) {
                        etdStatus.total.speedxlength[i][j] += laneStatus.speedxlength[i][j];
                    }
                }
            }catch (Exception de) {
            }

            // Congestion and wrong-way flags are ORed across the lanes.
            if (laneStatus.congestionDetection) {
                etdStatus.total.congestionDetection = true;
            }

            if (laneStatus.wrongWayVehicleDetection) {
                etdStatus.total.wrongWayVehicleDetection = true;
            }
        }
        if (device.getDeviceInformation().number == 286) {
            Shared.println(this.name, "3.AddLaneTotal: " + laneStatus.number + " - " + laneStatus.status + " - " + etdStatus.getMeasurementTimestamp() + " - " + etdStatus.total.correctMeasurements + " - "  + etdStatus.total.totalMeasurements);
            Shared.println(this.name, "4.AddLaneTotal: " + laneStatus.number + " - " + laneStatus.status + " - " + etdStatus.getMeasurementTimestamp() + " - " + etdStatus.total.counting + " - "  + etdStatus.total.occupancy);
        }
    }

    /**
     * Makes the same weighted sums as addLaneToTotal but with no status check and no catch, so an
     * index error here ends the whole recompute in updateEtdStatus.
     */
    private void addLaneToSection (EtdStatusLane laneStatus, EtdStatusLane sectionStatus) {

        sectionStatus.status = 1;
        sectionStatus.correctMeasurements++;

        sectionStatus.totalMeasurements++;

        sectionStatus.counting += laneStatus.counting;
        sectionStatus.speed += laneStatus.counting * laneStatus.speed;
        sectionStatus.occupancy += laneStatus.counting * laneStatus.occupancy;
        sectionStatus.length += laneStatus.counting * laneStatus.length;
        sectionStatus.distance += laneStatus.counting * laneStatus.distance;
        sectionStatus.unclassified += laneStatus.unclassified;

        // ETD LENGTHS
        for (int i = 0; i < sectionStatus.lengths.length; i++) {
            sectionStatus.lengths[i] += laneStatus.lengths[i];
        }

        // ETD SPEEDS
        for (int i = 0; i < sectionStatus.speeds.length; i++) {
            sectionStatus.speeds[i] += laneStatus.speeds[i];
        }

        // ETD LENGTHS X SPEEDS
        for (int i = 0; i < sectionStatus.speedxlength.length; i++) {
            for (int j = 0; j < sectionStatus.speedxlength[i].length; j++) {
                sectionStatus.speedxlength[i][j] += laneStatus.speedxlength[i][j];
            }
        }

        if (laneStatus.congestionDetection) {
            sectionStatus.congestionDetection = true;
        }

        if (laneStatus.wrongWayVehicleDetection) {
            sectionStatus.wrongWayVehicleDetection = true;
        }
    }

    /**
     * Resets the total before each recompute; the class arrays are reallocated, so their sizes
     * follow the current classification lists.
     */
    private void emptyTotal (
            Etd etdclon,
            EtdStatus etdStatus
    ) {
        // RESET TOTAL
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

        // ETD LENGTHS
        etdStatus.total.lengths = new int [(etdclon.getDeviceInformation()).lLengthClassification.size()];
        for (int l = 0; l < etdStatus.total.lengths.length; l++) {
            etdStatus.total.lengths[l] = 0;
        }

        // ETD SPEEDS
        etdStatus.total.speeds = new int [(etdclon.getDeviceInformation()).lSpeedClassification.size()];
        for (int s = 0; s < etdStatus.total.speeds.length; s++) {
            etdStatus.total.speeds[s] = 0;
        }

        // ETD LENGTHS X SPEEDS
        etdStatus.total.speedxlength = new int [(etdclon.getDeviceInformation()).lSpeedClassification.size()][(etdclon.getDeviceInformation()).lLengthClassification.size()];
        // The matrix is indexed by speed class first, then by length class: 3 speed classes and 4
        // length classes give a 3 by 4 matrix.
        for (int s = 0; s < etdStatus.total.speeds.length; s++) {
            for (int l = 0; l < etdStatus.total.lengths.length; l++) {
                etdStatus.total.speedxlength[s][l] = 0;
            }
        }

    }
}
