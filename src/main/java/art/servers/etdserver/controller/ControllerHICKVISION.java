/*
 * Watches a folder tree of traffic text files for one HICKVISION device on its own thread, feeding
 * each non-empty file to HickvisionAnalyser and publishing every resulting status. run calls
 * update, waits out the rest of the polling interval in 50 ms steps, and stops when exit is set or
 * the device leaves the model. update chooses online or offline from the newest measurement
 * timestamp that getTrafficData found. offline publishes only after isError has counted enough
 * consecutive failures, and online resets that count.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.utils.common.FileUtils;
import art.library.utils.common.TimeUtils;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.hickvision.HickvisionAnalyser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ControllerHICKVISION extends ControllerEtd {

    private SimpleDateFormat sdh = new SimpleDateFormat("yyyyMMddHHmmss");
    private boolean firstTime = true;
    private long diftime = 0;
    /**
     * One analyser instance serves every file and every cycle.
     */
    private HickvisionAnalyser analyser = new HickvisionAnalyser();

    // ***************************************************************************
    // ******************************* PUBLIC FUNCTIONS **************************
    // ***************************************************************************
    public ControllerHICKVISION(Etd etd) {
        super(etd);

        this.device = etd;
        this.name = Shared.getMessage("Controller etd") + " " + etd.information.name;
        // When an address is configured, it is added to the name so that log lines show which
        // device they refer to.
        if (etd.getDeviceInformation().hickvisionAddress != null) {
            this.name = Shared.getMessage("Controller etd") + " (" + etd.getDeviceInformation().hickvisionAddress + ") " + etd.information.name;
        }
    }

    @Override
    public void run() {
        Shared.traceInformation(this.name, Shared.getMessage("Starting"));

        // Doing anything until interrupt signal is received
        while (!this.isInterrupted() && !exit) {
            long startTimestamp = System.currentTimeMillis();

            try {
                // When the server is disabled, no update runs, but the loop still waits and still
                // checks that the device exists.
                if (art.servers.Shared.isServerEnabled()) {
                    // Updating ETD
                    this.update();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // If the clock moved backwards during update, the start is reset to now so the wait is
            // not stretched by the jump.
            if (startTimestamp > System.currentTimeMillis()) {
                startTimestamp = System.currentTimeMillis();
            }
            // The time spent in update counts toward the interval. For example, with polling 30
            // and an update that took 10 s, only about 20 s of waiting is left.
            long stopTimestamp = startTimestamp + (device.getDeviceInformation().polling * 1000);

            // The 50 ms steps let a set exit end the wait within about 50 ms.
            while (System.currentTimeMillis() < stopTimestamp && !exit) {
                try {
                    sleep(50);
                } catch (InterruptedException exception) {
                    // The interrupt is kept and ends the wait, so the loop ends.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // If the device doesn't exists, we close the device controller.
            if (!art.servers.Shared.model.existsDevice(this.device.getIdentifier())) {
                art.servers.Shared.println(this.name, art.servers.Shared.getMessage("Device no longer exists"));
                exit = true;
            }
        }

        Shared.traceInformation(this.name, Shared.getMessage("Finishing"));
    }

    // ***************************************************************************
    // ********************************* PRIVATE FUNCTIONS ***********************
    // ***************************************************************************
    private void update() throws Exception {
        Etd clone = Serialization.clone(this.device);

        try {
            File ffolder = new File(clone.getDeviceInformation().hickvisionDataFolder);

            long maxtimestamp = this.getTrafficData(clone, ffolder);
            long currentperiod = TimeUtils.thisperiod(clone.getDeviceInformation().period);
            // The window spans 200 periods on each side of the current one; with a period of 60
            // that is 12000000 ms, or 200 minutes, either way. A scan that found no data returns
            // 0, which falls outside the window, so the device counts as offline.
            long ts1 = currentperiod - (clone.getDeviceInformation().period * 200 * 1000L);
            long ts2 = currentperiod + (clone.getDeviceInformation().period * 200 * 1000L);

            if (ts1 <= maxtimestamp && maxtimestamp <= ts2) {
                // Modifying status online
                online(clone);
            } else {
                Shared.println(this.name, "Not current period: " + (new Date(currentperiod)).toString() + " - " + (new Date(maxtimestamp).toString()));
                offline(clone);
            }
        } catch (Exception exception) {
            Shared.printstack(this.name, exception);

            // Modifying status offline
            offline(clone);
        }
    }

    private long getTrafficData(Etd clone, File ffolder) throws Exception {
        long maxtimestamp = 0;
        // listFiles returns null when the path is not a readable directory; the loop below then
        // throws NullPointerException, which update catches and treats as offline.
        File[] lfiles = ffolder.listFiles();

        // The 10 s pause happens once per update, before the top folder is scanned, and not for
        // subfolders; it adds to the cycle time.
        if (ffolder.getAbsolutePath().equalsIgnoreCase((new File(clone.getDeviceInformation().hickvisionDataFolder)).getAbsolutePath())) {
            try {
                sleep(10000);
            } catch (InterruptedException exception) {
                // The interrupt is kept for the run loop, which then ends.
                Thread.currentThread().interrupt();
            }
        }

        for (File file : lfiles) {
            if (file.isDirectory()) {
                // Subfolders are scanned recursively, and the newest timestamp from any depth is
                // kept.
                long ts = getTrafficData(clone, file);
                if (ts > maxtimestamp) {
                    maxtimestamp = ts;
                }
            } else {
                // The match is case-insensitive and finds .TXT anywhere in the name, so both
                // data.txt and x.TXT.old are read.
                if (file.getName().toUpperCase().indexOf(".TXT") > -1) {
                    // Empty files are deleted without being analysed.
                    if (file.length() <= 0) {
                        file.delete();
                    } else {
                        EtdStatus etdStatus = this.analyser.analyseFile(this, clone, file);
                        try {
                            if (etdStatus != null) {
                                // Each file's status is published on its own copy with its own
                                // timestamp, so several files found in one scan reach the model
                                // one after another.
                                Etd etdData = Serialization.clone(clone);
                                etdData.status = etdStatus;
                                etdData.setAlarm("alarm_offline", false);
                                etdData.setAlarm("alarm_invalid", false);
                                Shared.model.forceUpdateDeviceStatus(etdData, etdData.getDeviceStatus().measurementTimestamp);

                                // Processed files are copied under generated/ into a folder named
                                // by the address, or by the identifier when there is no address;
                                // mkdirs creates that folder if it is missing.
                                String filename = "generated/" + etdData.getIdentifier();
                                if (etdData.getDeviceInformation().hickvisionAddress != null) {
                                    filename = "generated/" + etdData.getDeviceInformation().hickvisionAddress;
                                }

                                File f = new File(filename);
                                f.mkdirs();

                                File fileCopy = new File(f.getAbsolutePath() + "/" + file.getName());
                                FileUtils.filecopy(file.getAbsolutePath(), fileCopy.getAbsolutePath());

                                // The original is deleted only after it has been copied; if the
                                // delete fails, the file stays and is analysed again on the next
                                // cycle.
                                boolean res = file.delete();
                                if (!res) {
                                    Shared.println(this.name, "Error deleting file: " + file.getAbsolutePath());
                                }

                                // Only a newer measurement replaces the clone's status, so update
                                // later publishes the newest file's data.
                                if (etdData.getDeviceStatus().measurementTimestamp > maxtimestamp) {
                                    maxtimestamp = etdData.getDeviceStatus().measurementTimestamp;
                                    // The newest file is also the status the device shows
                                    clone.status = etdStatus;
                                }
                            } else {
                                // A file without data is not deleted, so it is analysed again on
                                // every cycle.
                                Shared.println(this.name, "File analyzed without data: " + file.getAbsolutePath());
                            }

                        } catch (Exception exception) {
                            // A failure in publishing or copying one file is printed, and the loop
                            // goes on with the remaining files.
                            Shared.printstack(this.name, exception);
                        }
                    }
                }
            }
        }
        return maxtimestamp;
    }

    /**
     * Counts one more failure in the inherited errorsNumber and reports true once it reaches
     * maxErrorsNumber. For example, with a maximum of 3, the calls return false, false, true, true
     * and so on, until online resets the count.
     */
    private boolean isError() {
        errorsNumber++;
        if (errorsNumber >= maxErrorsNumber) {
            return true;
        }
        return false;
    }

    private void offline(Etd etdclone) throws Exception {
        // Below the threshold nothing is published, so short failures leave the previous state
        // showing.
        if (this.isError()) {
            if (etdclone.getAlarm("alarm_offline") <= 0L) {

                if (etdclone.getAlarm("alarm_offline") <= 0L) {
                    etdclone.getDeviceAlarms().clear();
                }

                etdclone.setAlarm("alarm_offline", true);
            }

            Shared.model.updateDevice(this.device, etdclone);
        }
    }

    private void online(Etd etdclone) throws Exception {
        // Any success resets the failure count, so only consecutive failures can take the device
        // offline.
        errorsNumber = 0;

        // Sending information message
        if (etdclone.alarms.alarm_offline > 0L || this.firstTime) {
            this.firstTime = false;

            String info = art.servers.Shared.getMessage("Etd online");
            art.servers.Shared.println(this.name, info);
        }

        etdclone.setAlarm("alarm_offline", false);
        etdclone.setAlarm("alarm_invalid", false);
        Shared.model.updateDevice(this.device, etdclone);
        Shared.println(this.name, "ONLINE.2.Period: " + this.device.getDeviceInformation().period);
    }

}
