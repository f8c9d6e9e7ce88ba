/*
 * Runs one polling controller for an etd whose lanes are measured by one or more lidar detectors.
 * run() builds a detector object per configured detector, starts it, then schedules update() on a
 * Timer aligned to the next whole minute and repeating every polling period. update() works on a
 * serialized clone of the device: it collects per-lane readings from the detectors, sums them into
 * a total with count-weighted occupancy, sets or clears the offline alarm, and hands the clone to
 * the model. When the thread is told to exit, the timer is cancelled before the detectors are
 * interrupted and disconnected.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationConnection_SICKLIDAR_Detector;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.sick.LMS1xxxC;
import art.servers.etdserver.protocols.sick.RMS3xx;
import art.servers.etdserver.protocols.sick.SICK_Detector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Controller_SICK_LIDAR extends ControllerEtd {

    /**
     * Owns the scheduling thread for update(); it is cancelled only at the end of run(), so
     * update() keeps firing until the wait loop ends.
     */
    private Timer timer = new Timer();
    /**
     * Filled once in run() and only read afterwards; its order is the order of the configured
     * detectors, which update() relies on for lane numbering.
     */
    private List<SICK_Detector> lidars = new ArrayList();

    public Controller_SICK_LIDAR(art.library.model.devices.etd.Etd etd) {
        super(etd);

        // inicializar
        this.device = etd;
        // The message lookup plus the etd name forms the source label used in every trace line of
        // this controller.
        this.name = Shared.getMessage("Controller etd") + " " + etd.information.name;
        this.setName(this.name);
    }

    @Override
    public void run() {
        // mensagem de entrada
        Shared.traceInformation(this.name, Shared.getMessage("Starting"));

        // etd
        Etd etd = this.getDevice();

        // etd - connection info
        for (EtdInformationConnection_SICKLIDAR_Detector detector : etd.getDeviceInformation().connectionSICKLIDAR.detectors) {
            // Matching is case-insensitive, and a detector whose model matches neither string is
            // skipped without a trace, so it contributes no lanes.
            if (detector.model.equalsIgnoreCase("LMS1xxxC")) {
                // new
                SICK_Detector lidar = new LMS1xxxC(detector);
                // The detector is listed before it is started, so the shutdown loop below reaches
                // every detector that was started.
                this.lidars.add(lidar);

                // start
                lidar.start();
            } else if (detector.model.equalsIgnoreCase("RMS3xx")) {
                // new
                SICK_Detector lidar = new RMS3xx(detector);
                this.lidars.add(lidar);

                // start
                lidar.start();
            }
        }

        // fonte de agendamento
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // servidor esta habilitado ?
                if (Shared.isServerEnabled()) {
                    // An uncaught exception inside a TimerTask would end the Timer's thread and
                    // stop all later updates, so any failure is dropped here and the next tick
                    // tries again.
                    try {
                        update();
                    } catch (Exception e) {
                        // nothing
                    }
                }
            }
        };

        // fonte de atualizacao
        Calendar calendar = Calendar.getInstance();
        // Zeroing seconds and milliseconds and adding one minute puts the first run on the next
        // minute boundary; a start at 10:15:42.300 gives a first update at 10:16:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 1);
        // The polling value is taken as seconds and turned into the Timer period in milliseconds;
        // Timer.schedule rejects a period of zero or less.
        timer.schedule(task, calendar.getTime(), device.getDeviceInformation().polling * 1000);

        // aguardar
        while (!this.isInterrupted() && !this.exit) {
            try {
                // The thread only waits here; all measuring happens on the timer thread and in the
                // detectors' own threads.
                this.sleep(1000);
            } catch (InterruptedException cause) {
                // The interrupt is kept, so the loop ends.
                Thread.currentThread().interrupt();
            }
        }

        // parar agendamento
        timer.cancel();

        // parar detectores: the interrupt ends each detector's loop and the disconnect closes its
        // link, which also wakes a detector waiting for a telegram
        for (SICK_Detector lidar : this.lidars) {
            lidar.interrupt();
            lidar.disconnect();
        }

        // mensagem de saida
        Shared.traceInformation(this.name, Shared.getMessage("Finishing"));
    }

    /**
     * Builds a complete new device state on each tick and always ends with updateDevice, on
     * success and on failure alike, so a failed tick still publishes an offline state.
     */
    private void update() throws Exception {
        // recolher dados
        long timestamp = System.currentTimeMillis();

        // etd nova
        Etd clone = Serialization.clone(device);

        // inicializar alertas
        clone.alarms.clear();

        // formato
        SimpleDateFormat formato1 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss"));

        // recolher leituras
        try {
            // etd - connection status
            EtdStatus status = clone.getDeviceStatus();
            // One timestamp, taken before any reading, is shared by every lane of this tick.
            status.setMeasurementTimestamp(Device.getDate(timestamp));

            // status - llane
            status.llane = new ArrayList();

            // status - lane
            int numberLane = 0;

            // status - llane
            for (SICK_Detector lidar : this.lidars) {
                // lidar - lanes
                for (int i = 0; i < lidar.getNumberLanes(); i++) {
                    // lidar - conectado ?
                    if (lidar.isConnected()) {
                        // lidar - status
                        EtdStatusLane statusLane = lidar.getStatus(i, device.getDeviceInformation().polling * 1000);
                        // Lanes take the configured lane numbers in order across all detectors, so
                        // a second lidar's lanes continue after the first's; the order of the
                        // detectors list fixes the numbering.
                        statusLane.number = clone.getDeviceInformation().lLane.get(numberLane++).number;
                        status.llane.add(statusLane);

                        // trace
                        Shared.println(this.name, Shared.getMessage("Period") + " = " + formato1.format(Long.valueOf(status.measurementTimestamp)) + ", " + Shared.getMessage("lane") + " = " + statusLane.number + ", " + Shared.getMessage("total") + " = " + statusLane.counting + ", " + Shared.getMessage("occupancy") + " = " + statusLane.occupancy + Shared.getMessage("%"));
                    } else {
                        // A disconnected detector still yields one empty lane per lane it reports,
                        // so lane numbering for later detectors does not shift; if the detectors
                        // report more lanes than lLane holds, get throws and the catch below marks
                        // the etd offline.
                        EtdStatusLane statusLane = new EtdStatusLane();
                        statusLane.number = clone.getDeviceInformation().lLane.get(numberLane++).number;
                        status.llane.add(statusLane);

                        // trace
                        Shared.println(this.name, Shared.getMessage("Period") + " = " + formato1.format(Long.valueOf(status.measurementTimestamp)) + ", " + Shared.getMessage("lane") + " = " + statusLane.number + ", " + Shared.getMessage("Offline"));
                    }
                }
            }

            // status - total
            status.total = new EtdStatusLane();
            // totalMeasurements counts every lane, offline ones included, while
            // correctMeasurements below counts only lanes with status 1.
            status.total.totalMeasurements = status.llane.size();
            float weightedOccupancy = 0;

            // parse lane status
            for (EtdStatusLane laneStatus : status.llane) {
                // Only lanes with status 1 add to the total; a single such lane is enough to give
                // the total status 1.
                if (laneStatus.status == 1) {
                    status.total.status = 1;
                    status.total.correctMeasurements++;
                    status.total.counting += laneStatus.counting;
                    // Occupancy is weighted by the lane's vehicle count, so busy lanes weigh more.
                    weightedOccupancy = weightedOccupancy + (laneStatus.counting * laneStatus.occupancy);
                }
            }

            // calculate weighted occupancy
            if (status.total.correctMeasurements > 0) {
                // With lanes of count 10 at 20% and count 30 at 40%, this gives (200 + 1200) / 40
                // = 35.0; if the good lanes all counted zero, 0 / 0 gives NaN, which the int cast
                // below turns into 0.
                status.total.occupancy = weightedOccupancy / status.total.counting;
                // Multiplying by 100 and casting to int truncates to two decimals, so 35.678
                // becomes 3567 and then 35.67.
                int occupancy = (int) (status.total.occupancy * 100);
                status.total.occupancy = (float) occupancy / 100;
            }

            // etd online, unless no detector is connected
            if (status.total.status != 1) throw new Exception("No detector connected");
            this.online(clone);
        } catch (Exception cause) {
            // etd offline
            this.offline(clone);
        }

        // atualizar etd
        Shared.model.updateDevice(device, clone);
    }

    // online
    private void online(art.library.model.devices.etd.Etd clone) throws Exception {
        // clone - alarm
        clone.setAlarm("alarm_offline", false);
        // Comparing with the alarm still on the published device traces only on a change from
        // offline to online.
        if (clone.alarms.alarm_offline != this.device.alarms.alarm_offline) {
            Shared.println(this.name, "Etd online");
        }
    }

    // offline
    private void offline(art.library.model.devices.etd.Etd clone) throws Exception {
        // clone - alarm
        clone.alarms.clear();
        // offline() clears every alarm on the clone and sets only the offline alarm; the
        // comparison below traces only on a change from online to offline.
        clone.setAlarm("alarm_offline", true);
        if (clone.alarms.alarm_offline != this.device.alarms.alarm_offline) {
            Shared.println(this.name, "Etd offline");
        }
    }
}
