/*
 * Every polling period a timer task asks an ERU interop service first for one ETD's alarms and
 * then for its current traffic data, and pushes an updated clone of the device into the model. An
 * offline alarm from the alarm reply ends the cycle as offline, new traffic data marks the device
 * online, and an unchanged period clears the alarms and re-sends the status with the old
 * measurement time. Any failure in a cycle marks the device offline. lastMeasurement carries the
 * last accepted period between cycles to tell new data from old, and firstTime with the model's
 * offline alarm decides when the online or offline change is printed. The run thread itself only
 * waits for exit and then cancels the timer.
 */
package art.servers.etdserver.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.dgt.EtdDgtProtocolAnalyser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller etd DGT - ERU
 * 
 */
public class ControllerEtdDgtEru extends ControllerEtd {

    private int status = 3;       // 1 Connected, 2 Disconnected 3 Not initialized
    /**
     * Makes the first online or offline result print whatever the model's alarm says.
     */
    private boolean firstTime = true;
    private final EtdDgtProtocolAnalyser protocolAnalyser = new EtdDgtProtocolAnalyser();
    
    private Timer timer = null;
    /**
     * -1 means nothing read yet, so any real measurement time counts as new.
     */
    private long lastMeasurement = -1;

    /**
     * Constructor
     * 
     * @param etd
     */
    public ControllerEtdDgtEru(Etd etd) {
        super(etd);
        this.device = etd;
        this.name = Shared.getMessage("Controller etd") + " " + etd.information.name;
    }
    
    /**
     * Method for running the thread.
     */
    @Override
    public void run() {
        Shared.traceInformation(name, Shared.getMessage("Starting")); //Starting...
        
        // Exceptions are swallowed so one failing cycle does not stop the timer; with the server
        // disabled the cycle is skipped.
        TimerTask timerTask  = new TimerTask() { public void run() { try { if (Shared.isServerEnabled()) update(); } catch (Exception e) {}}};
        Timer timer = new java.util.Timer();
        // Polling seconds become the period in ms, e.g. 60 gives 60,000; the first run is
        // immediate and runs follow at a fixed rate.
        timer.scheduleAtFixedRate(timerTask, 0, device.getDeviceInformation().polling * 1000);
        
        // The thread only waits for exit or an interrupt, whose flag is set again so the loop ends
        // on it; after exit alone is set, timer cancellation may lag by up to a minute.
        while (!isInterrupted() && exit == false) {
            try { sleep(60 * 1000); } catch (Exception e) { Thread.currentThread().interrupt(); }
        }
        
        // Stops further cycles; one already running finishes.
        if (timer != null) timer.cancel();
        
        Shared.traceInformation(name, Shared.getMessage("Finishing")); //Finishing...      
    }
    
    /**
     * Update data.
     * 
     * @throws Exception
     */
    private void update() throws Exception {
        // Work is done on a clone; the model changes only through updateDevice.
        Etd deviceclone = (Etd)Serialization.clone(device);

        try {
            readAlarms(deviceclone);
            
            // The offline alarm here comes from the alarm reply just analysed.
            if (deviceclone.getAlarm("alarm_offline") > 0) {
                offline(deviceclone);
                return;
            }
            
            // readCurrentTrafficData returns true when a new period was read; another ETD's answer
            // or "SAME DATA" give false.
            boolean update = readCurrentTrafficData(deviceclone);
            if (update) {
                online(deviceclone);
            } else {
                // With no new data the alarms are cleared, the model takes the alarms just read
                // and the status is re-sent with the old measurement timestamp.
                deviceclone.setAlarm("alarm_offline", false);
                deviceclone.setAlarm("alarm_invalid", false);
                Shared.model.updateDevice(device, deviceclone);
                Shared.model.forceUpdateDeviceStatus(deviceclone, deviceclone.getDeviceStatus().measurementTimestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure of either request marks the device offline.
            offline(deviceclone);
        } 
    }
    
    /**
     * Read Alarms.
     * 
     * @param deviceclone
     * 
     * @throws Exception
     */
    private void readAlarms(Etd deviceclone) throws Exception {
        try {
            InteropParameters parameters = new InteropParameters();
            parameters.addParameter(new InteropParameter("operation", "getEtdEya"));
            parameters.addParameter(new InteropParameter("language", "en-GB"));
            parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
            parameters.addParameter(new InteropParameter("etd", "" + deviceclone.getDeviceInformation().connectionEru.etdNumber));

            InteropResponse response = (InteropResponse)Serialization.invoke("get", parameters, 
                                                                              deviceclone.getDeviceInformation().connectionEru.address,
                                                                              deviceclone.getDeviceInformation().connectionEru.port,
                                                                              deviceclone.getDeviceInformation().connectionEru.timeout);

            // The reply is a list of integers: element 1 is the ETD number and elements from 2 on
            // are the data passed to the analyser.
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
            List<Integer> lbytes = new ArrayList<Integer>();
            
            for (Object o:lobject)
                lbytes.add((Integer) o);
            
            int max = lbytes.get(0);
            int etd = lbytes.get(1);
            // A reply for another ETD is ignored and the clone keeps its alarms.
            if (etd == deviceclone.getDeviceInformation().connectionEru.etdNumber) {
                int[] information = new int[lbytes.size() - 2];
                for (int i=2; i < lbytes.size(); i++) 
                    information[i-2] = lbytes.get(i);
                
                //Analyze
                protocolAnalyser.analyseResponseEyA(deviceclone, information); 
            }
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Read current traffic data.
     * 
     * @param deviceclone
     * 
     * @throws Exception
     */
    private boolean readCurrentTrafficData(Etd deviceclone) throws Exception {
        try {
            InteropParameters parameters = new InteropParameters();
            parameters.addParameter(new InteropParameter("operation", "getEtdDup"));
            parameters.addParameter(new InteropParameter("language", "en-GB"));
            parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
            parameters.addParameter(new InteropParameter("etd", "" + deviceclone.getDeviceInformation().connectionEru.etdNumber));
            
            art.servers.Shared.println(name, "1.DUP: " + deviceclone.getDeviceInformation().connectionEru.etdNumber);
            
            InteropResponse response = (InteropResponse)Serialization.invoke("get", parameters, 
                                                                              deviceclone.getDeviceInformation().connectionEru.address,
                                                                              deviceclone.getDeviceInformation().connectionEru.port,
                                                                              deviceclone.getDeviceInformation().connectionEru.timeout);
            
            art.servers.Shared.println(name, "2.DUP: " + deviceclone.getDeviceInformation().connectionEru.etdNumber + " - " + response.getValue().length);
            
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
            List<Integer> lbytes = new ArrayList<Integer>();
            
            for (Object o:lobject)
                lbytes.add((Integer) o);
            
            int max = lbytes.get(0);
            int etd = lbytes.get(1);
            // A reply for another ETD means no new data this cycle.
            if (etd != deviceclone.getDeviceInformation().connectionEru.etdNumber) {
                return false;
            }
            
            int[] information = new int[lbytes.size() - 2];
            for (int i=2; i < lbytes.size(); i++) 
                information[i-2] = lbytes.get(i);
            
            //Analyze
            long newLastMeasurement = protocolAnalyser.analyseResponseDUP(deviceclone, information, lastMeasurement);
            // Example: last 1,000 and new 1,000 give false; only a later time is kept and reported
            // as new.
            if (newLastMeasurement <= lastMeasurement) 
                return false;
            
            lastMeasurement = newLastMeasurement;
            return true;
        } catch (Exception e) {
            // Only an error whose message holds "SAME DATA" becomes false; others go up to
            // update(), which marks offline.
            if (e.getMessage().indexOf("SAME DATA") < 0)
                throw e;
            
            return false;
        }
    }
    
    /**
     * Offline alternative actions.
     * 
     * @param etdclone
     */
    private void offline(Etd etdclone) throws Exception {
        // Printed the first time, or when the model did not yet carry the offline alarm.
        if (device.alarms.alarm_offline > 0 && !firstTime) {
        } else {
            firstTime = false;
            String message = art.servers.Shared.getMessage("Etd offline");
            Shared.println(name, message);
        }
        
        // Alarms are cleared only on the change into offline, so the offline alarm is then the
        // only one set.
        if (etdclone.getAlarm("alarm_offline") <= 0) {
            etdclone.getDeviceAlarms().clear();
        }
        
        etdclone.setAlarm("alarm_offline", true);
        Shared.model.updateDevice(device, etdclone);
    }
    
    /**
     * Online alternative actions.
     * 
     * @param etdclone
     */
    private void online(Etd etdclone) throws Exception {
        // Printed the first time, or when the device comes back from offline.
        if (device.alarms.alarm_offline > 0 || firstTime) {
            firstTime = false;
            String message = art.servers.Shared.getMessage("Etd online");
            Shared.println(name, message);
        }
        
        etdclone.setAlarm("alarm_offline", false);
        etdclone.setAlarm("alarm_invalid", false);
        Shared.model.updateDevice(device, etdclone);
    }
    
}
