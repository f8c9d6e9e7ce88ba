/*
 * A polling thread keeps one TCP socket open to a DIAMOND traffic counter and runs a start-up
 * exchange on each pass: carriage return, communications reset, version probe, clock check and
 * start of the monitor. It then reads raw vehicle records for a configured period and keeps the
 * last ones added in a bounded in-memory list, also appending each record to a per-device file.
 * The reading thread writes that list under mutexList's write lock, and getVehicles and
 * getVehiclesPeriod filter it under the read lock. Every exchange goes through read(), which sends
 * a command only when one is given and then collects bytes until the socket timeout or end of
 * stream. The socket, streams and connected flag are shared by connect, disconnect and every
 * exchange, and disconnect resets them so the next pass reconnects and repeats the start-up.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.library.model.transactions.traces.Trace;
import art.library.utils.synchro.Mutex;
import art.servers.ServerException;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.protocols.diamond.Diamond_Message;
import art.servers.etdserver.protocols.diamond.Diamond_ProtocolAnalyser;
import art.servers.etdserver.protocols.diamond.Diamond_ProtocolConstructor;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Controller etd DIAMOND (RAW version)
 * 
 */
public class ControllerDiamondRaw extends ControllerEtd {
    
    private SimpleDateFormat sdh      = new SimpleDateFormat("HH:mm");
    
    /**
     * Set only after the socket and both streams exist and cleared by disconnect; run() calls
     * connect() only while it is false.
     */
    private boolean connected = false;
    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;
    
    private int  status = 3;      // 1 Connected, 2 Disconnected 3 Not initialized
    /**
     * Lets the first failure of update() be printed even when the clone already carries an offline
     * alarm; later failures with that alarm set are not printed.
     */
    private boolean firstTime = true;
        
    /**
     * Reset by each batch holding at least one vehicle and after each silence timeout, so the
     * 30-minute limit counts from the later of these.
     */
    private long lastVehicle = System.currentTimeMillis();                     // Last vehicle detection
    private long MAX_TIME_WITHOUT_VEHICLE_DETECTION = 30 * 60 * 1000;         // 30 min
    /**
     * checkListSize trims lvehicle to this many entries, dropping from the front, which holds the
     * oldest additions.
     */
    private int  MAX_VEHICLES                       = 100;
    /**
     * Guards lvehicle between the reading thread and callers of getVehicles and getVehiclesPeriod.
     */
    private Mutex mutexList = new Mutex();
    private List<EtdStatusVehicle> lvehicle = new ArrayList<EtdStatusVehicle>();
    private ControllerDataIntegration controllerDataIntegration = null;
    /**
     * Offset added to every stored vehicle timestamp; it is recomputed only for a batch of exactly
     * one vehicle, and other batches reuse the last value. Example: clock 10,000 and device
     * timestamp 9,000 give 1,000, so a later record stamped 9,500 is stored as 10,500.
     */
    private long diftime=0;

    /**
     * Constructor 
     * 
     * @param etd
     */
    public ControllerDiamondRaw(Etd etd) {
        super(etd);
        // name, built from the localized prefix and the device name, heads every log line of this
        // controller.
        this.device = etd;
        this.name = Shared.getMessage("Controller etd") + " " + etd.information.name;
    }
    
    /**
     * Method for running the thread.
     */
    @Override
    public void run() {   
        // The data integration helper is started with this controller before the polling loop
        // begins.
        controllerDataIntegration = new ControllerDataIntegration(this);
        controllerDataIntegration.start();
        art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(),
                                                 name,
                                                 art.servers.Shared.getMessage("Starting"),
                                                 art.servers.Shared.getMessage("Success")), true);
        
        status = 1;
        
        // Each pass connects if needed, runs one update cycle, then waits until one polling period
        // after the pass started.
        while (!isInterrupted() && exit == false) {
            long startTimestamp = System.currentTimeMillis();
            
            try {
                // With the main server disabled no socket work is done, but the wait and the
                // device existence check still run.
                if (art.servers.Shared.isServerEnabled()) { //Is main server enabled?
                    if (!connected) { 
                        connect();
                    }
                    update();
                }
            } catch (Exception e) {
                // Any failure is printed and the loop goes on to the next pass.
                e.printStackTrace();
            }
            
            // If the clock went back during the pass, the start is moved to now so the wait is not
            // stretched by the jump.
            if (startTimestamp > System.currentTimeMillis()) {
                startTimestamp = System.currentTimeMillis();
            }
            
            // Example: polling 60 gives a stop 60,000 ms after the start; if update() already read
            // longer than that, the wait loop below does not sleep at all.
            long stopTimestamp = startTimestamp + device.getDeviceInformation().polling * 1000;
            // Sleeps in 50 ms steps so a set exit flag ends the wait within about 50 ms. An
            // interrupt is kept and ends the wait, so the loop ends.
            while (System.currentTimeMillis() < stopTimestamp && !exit) {
                try { sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            
            // A device removed from the model ends the loop after the current wait.
            if (!art.servers.Shared.model.existsDevice(device.getIdentifier())) {   // Does device still exist?
                art.servers.Shared.println(name, art.servers.Shared.getMessage("Device no longer exists"));    
                exit = true;
            } 
        }

        art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(),
                                                 name,
                                                 art.servers.Shared.getMessage("Finishing"),
                                                 art.servers.Shared.getMessage("Success")), true);
    }
    
    /**
     * Reads vehicles from the device during the configured reading period
     */
    private void update() 
        throws Exception {
        
        // Starting...
        Etd etdclone  = Serialization.clone(device);

        // Any failure of the start-up or reading ends in the outer catch, which disconnects so the
        // next pass reconnects.
        try {
            // May fill firmwareVersion on the clone from the counter's banner.
            startMonitorTrafficData(etdclone);
            // The firmware version read from the counter is kept in the model.
            if (etdclone.getDeviceInformation().firmwareVersion != null && !etdclone.getDeviceInformation().firmwareVersion.equals(device.getDeviceInformation().firmwareVersion)) {
                // A fresh clone of device takes only the new version, so the model update carries
                // the model's other fields as they are.
                Etd etdversion = Serialization.clone(device);
                etdversion.getDeviceInformation().firmwareVersion = etdclone.getDeviceInformation().firmwareVersion;
                Shared.model.updateDevice(device, etdversion);
            }

            //Read...
            long startReading = System.currentTimeMillis();
            
            // Left only by return or a thrown exception.
            while (true) {
                try {
                    // An empty command makes read() only receive; nothing is sent.
                    Diamond_Message response = read(new byte[0]);
                    
                    //analyze
                    List<EtdStatusVehicle> list = Diamond_ProtocolAnalyser.analyseVehicleResponse(etdclone, response.getResponseString());
                    
                    //Save Vehicles
                    if (list.size() > 0) {
                        lastVehicle = System.currentTimeMillis();
                    }
                    
                    // Only a single-vehicle batch sets the offset, from its timestamp against the
                    // server clock at arrival.
                    if (list.size() == 1) {
                        EtdStatusVehicle vehicle = list.get(0);
                        diftime = System.currentTimeMillis() - vehicle.timestamp;
                    }
                    
                    try {
                        for (EtdStatusVehicle vehicle : list) {
                            // The lock is taken per vehicle with a 5000 timeout and released after
                            // the add, whatever the inner block did.
                            mutexList.lockWrite(5000);
                            try {
                                // The offset is applied before logging and storing, so the file
                                // and the list show the same corrected time.
                                vehicle.timestamp+=diftime;
                                logVehicle(etdclone, vehicle);
                                lvehicle.add(vehicle);
                                // Trimming after each add keeps the list at most MAX_VEHICLES once
                                // the call returns.
                                checkListSize();
                            } catch (Exception e) {}
                            mutexList.releaseWrite();
                        }
                    } catch (Exception e) {}
                                        
                    //Check if the data receiving has expired
                    if (System.currentTimeMillis() - lastVehicle > MAX_TIME_WITHOUT_VEHICLE_DETECTION) {
                        // The timer is reset before disconnecting so the next connection starts
                        // with a full 30 minutes.
                        lastVehicle = System.currentTimeMillis();
                        
                        try {
                            // Dropping the socket makes the next pass of run() reconnect and
                            // repeat the start-up exchange.
                            disconnect();
                        } catch (Exception e) {}
                        
                        return;
                    }

                    // Example: secondsReadingRawVehicles 300 stops reading 300,000 ms after
                    // startReading, keeping the socket open; this check runs only after a message
                    // arrives, not after a read timeout.
                    if (System.currentTimeMillis() - startReading > ((Configuration)Shared.configuration).detail.secondsReadingRawVehicles * 1000L) {
                        String message = "Stop reading vehicles";
                        Shared.println(name, message);
                        return;
                    }                
                } catch (SocketTimeoutException e) {
                    // A read timeout only ends the reading once silence passes the limit; the
                    // socket is left open. Otherwise the loop reads again.
                    if (System.currentTimeMillis() - lastVehicle > MAX_TIME_WITHOUT_VEHICLE_DETECTION) {
                        String message = "Stop reading vehicles by timeout";
                        e.printStackTrace();
                        Shared.println(name, message);
                        lastVehicle = System.currentTimeMillis();
                        return;
                    }
                } catch (ServerException e) {
                    // Other errors are printed and rethrown to the outer catch, which disconnects.
                    e.printStackTrace();
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } catch (Exception e) {
            // Empty branch: repeated failures while the offline alarm is set and after the first
            // time are not printed.
            if (etdclone.alarms.alarm_offline > 0 && !firstTime) {
            } else {
                firstTime = false;
                String message = art.servers.Shared.getMessage("Etd offline");
                Shared.printstack(name, e);
            }
            
            try {
                // Close failures are ignored; the state is reset either way.
                disconnect();
            } catch (Exception e0) {}
                            
            return;
        }
    }
    
    /**
     * Get the list of current vehicles stored on memory
     * 
     * @param timestamp
     * 
     * @return
     */
    @Override
    public List<EtdStatusVehicle> getVehicles(long timestamp) {
        // Returns entries with a timestamp strictly after the given one; the list is new but holds
        // the stored vehicle objects themselves.
        List<EtdStatusVehicle> lresult = new ArrayList<EtdStatusVehicle>();

        try {
            mutexList.lockRead();

            for (EtdStatusVehicle vehicle:lvehicle) {
                if (vehicle.timestamp > timestamp)
                    lresult.add(vehicle);
            }
        } catch (Exception e) {
        } finally {
            mutexList.releaseRead();
        }

        return lresult;
    }
    
    /**
     * Get the list of current vehicles stored on memory
     *
     * @param timestamp1
     * @param timestamp2
     * 
     * @return
     */
    @Override
    public List<EtdStatusVehicle> getVehiclesPeriod(long timestamp1, long timestamp2) {
        List<EtdStatusVehicle> lresult = new ArrayList<EtdStatusVehicle>();

        try {
            mutexList.lockRead();

            for (EtdStatusVehicle vehicle:lvehicle) {
                // Both bounds are inclusive; with timestamp1 greater than timestamp2 the result is
                // empty.
                if (vehicle.timestamp >= timestamp1 && vehicle.timestamp <= timestamp2)
                    lresult.add(vehicle);
            }
        } catch (Exception e) {
        } finally {
            mutexList.releaseRead();
        }

        return lresult;
    }
    
    /**
     * Start monitor
     * 
     */
    private void startMonitorTrafficData(Etd etdclone) 
        throws Exception {
    
        //First, send carriage return
        try {
            // Failures of this and the reset step are ignored, so the start-up goes on.
            byte[] command = Diamond_ProtocolConstructor.CR();
            Diamond_Message response = read(command);
            //Check error!!!
            response.checkError();
        } catch (Exception e) {}
        
        //Second, reset comunications
        try {
            byte[] command = Diamond_ProtocolConstructor.RESETCOMMS();
            Diamond_Message response = read(command);
            //Check error!!!
            response.checkError();
        } catch (Exception e) {}
        
        //Third, get version for checking if it is V5.X
        for (int i=0; i < 5; i++)
            try {
                // Up to five carriage returns, looking for a banner in the answer.
                byte[] command = Diamond_ProtocolConstructor.CR();
                Diamond_Message response = read(command);
                //Check error!!!
                response.checkError();
                
                // The test ignores case, but the tag search below is case-sensitive: "PHO#" first,
                // then "UNI#".
                if (response.getResponseString().toUpperCase().indexOf("PHO") > -1 || response.getResponseString().toUpperCase().indexOf("UN") > -1) {
                    int index = response.getResponseString().indexOf("PHO#");
                    if (index < 0) index = response.getResponseString().indexOf("UNI#"); //FIRMWARE V5
                    
                    if (index > -1) {
                        // The three characters after the tag give the version over 100; example
                        // "PHO#512" gives 512, stored as "5.12".
                        String sversion = response.getResponseString().substring(index + 4, index + 7);
                        int version = Integer.parseInt(sversion);
                        float f = ((float)version) / ((float)100);
                        // A version already held by the clone is kept.
                        if (etdclone.getDeviceInformation().firmwareVersion == null ||
                            etdclone.getDeviceInformation().firmwareVersion.length() == 0) {
                            etdclone.getDeviceInformation().firmwareVersion = "" + f;
                        }
                    }
                    
                    // Setting i to 5 ends the probe after the first matching banner, even when no
                    // tag was found in it.
                    i = 5;
                }
            } catch (Exception e) {}
        
        // If firmwareVersion is still null here, checkDatetime fails inside its own catch and the
        // clock check is skipped.
        checkDatetime(etdclone);
        
        //Finally fourth, send command
        int nerror = 3;

        // The monitor start is tried at most three times; the third failure is rethrown to
        // update().
        boolean error = true;
        int retries = 0;
        
        while (error) {
            try {
                byte[] command = Diamond_ProtocolConstructor.startMonitorTrafficData();
                Diamond_Message response = read(command);
                //Check error!!!
                response.checkError();
                Diamond_ProtocolAnalyser.analyseStartMonitorTrafficDataResponse(response);
                error = false;
            } catch (Exception e) {
                if (++retries == nerror)
                    throw e;
            }
        }
        
    }
    
    /**
     * Start collecting
     */
    private void startCollecting(Etd etdclone)  {
        try {
            // Failures are ignored; checkCommand compares the echoed answer with the command sent.
            byte[] command = Diamond_ProtocolConstructor.startCollecting();
            Diamond_Message response = read(command);
            //Check error!!!
            response.checkError();
            response.checkCommand(response.getResponseString().getBytes(), command);
        } catch (Exception e) {}
    }
    
    /**
     * Stop Collecting !!!
     */
    private void stopCollecting() {
        try {
            byte[] command = Diamond_ProtocolConstructor.stopCollecting();
            Diamond_Message response = read(command);
            //Check error!!!
            response.checkError();
            response.checkCommand(response.getResponseString().getBytes(), command);
        } catch (Exception e) {}
    }
    
    /**
     * Check datetime
     * 
     */
    private void checkDatetime(Etd etdclone) {
        try {
            // The server time is taken right after the answer so it is compared with the clock the
            // counter just reported.
            byte[] command = Diamond_ProtocolConstructor.getSystemStatusCounter();
            Diamond_Message response = read(command);
            long timestamp = System.currentTimeMillis();

            //Check error!!!
            response.checkError();
            response.checkCommand(response.getResponseString().getBytes(), command);

            Diamond_Message message = new Diamond_Message();
            // The answer is re-read field by field from the start of its data through the get
            // methods.
            message.setData(response.getDataByte(), command);

            long timeDifference = 0;
            long currenttime = 0;
            boolean collecting = false;
            // Any firmware version containing "5." selects the V5 layout, which has extra
            // detector-count and password fields.
            if (etdclone.getDeviceInformation().firmwareVersion.indexOf("5.") > -1) {

                //FIRMWARE V5

                //Skip useless values
                message.get6X();    //Byte count
                message.get2X();    //Independent synchronized detectors
                message.get2X();    //Number of dependent detectors
                message.get2X();    //Number of independent detectors
                message.get4X();    //Data ram
                message.get4X();    //Program ram
                message.get4X();    //Password
                message.get6X();    //Usb number
                message.get6X();    //Zigbee
                message.get1X();    //Startup mode

                // The field after the startup mode tells whether the counter is collecting.
                collecting = message.get1X() == 1;

                int hour = message.get2X();    //Hour B8
                int minute = message.get2X();  //Minute B9
                int seconds = message.get2X(); //Seconds B10
                int mseconds = message.get2X();//Milliseconds (hundredths) B11

                int month = message.get2X();   //Month B12
                int date = message.get2X();    //Date B13
                int year = message.get2X();    //Year(from 2000) B14
                int dayweek = message.get2X(); //Day of week B15

                // The calendar starts from now in the server's default time zone, so the counter's
                // time is read as local time; the day of week is not used.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, seconds);
                calendar.set(Calendar.MILLISECOND, mseconds);

                calendar.set(Calendar.YEAR, year + 2000);
                // The counter's month counts from 1 and Calendar's from 0.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DATE, date);

                currenttime = calendar.getTimeInMillis();
                timeDifference = Math.abs(currenttime - timestamp);
            } else {
                //Skip useless values
                message.get6X(); //Byte count
                message.get2X(); //Independent synchronized detectors
                message.get2X(); //Number of dependent detectors
                message.get4X(); //Data ram
                message.get4X(); //Program ram
                message.get6X(); //Usb number
                message.get6X(); //Zigbee

                // The older layout has one unnamed single-digit field before the collecting flag.
                message.get1X();

                collecting = message.get1X() == 1;

                int hour = message.get2X();    //Hour B8
                int minute = message.get2X();  //Minute B9
                int seconds = message.get2X(); //Seconds B10
                int mseconds = message.get2X();//Milliseconds (hundredths) B11

                int month = message.get2X();   //Month B12
                int date = message.get2X();    //Date B13
                int year = message.get2X();    //Year(from 2000) B14
                int dayweek = message.get2X(); //Day of week B15

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, seconds);
                calendar.set(Calendar.MILLISECOND, mseconds);

                calendar.set(Calendar.YEAR, year + 2000);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DATE, date);

                currenttime = calendar.getTimeInMillis();
                timeDifference = Math.abs(currenttime - timestamp);
            }

            // Example: a counter 12 s ahead gives 12,000 ms, at least the 10,000 ms tolerance, so
            // the clock is resynced.
            if (timeDifference >= 10000) {
                Shared.println(device.information.name, "Datetime incorrect: " +
                        new Date(timestamp).toString() + " - " +
                        new Date(currenttime).toString()
                        + " - DIF: " + timeDifference
                        + " - Collecting?: " + collecting);

                // Collecting is stopped only if it was on, but it is always started again after
                // the clock is set.
                if (collecting)  stopCollecting();

                //Sync datetime
                updateDatetimeCounter(etdclone);

                //Collecting mode on
                startCollecting(etdclone);
            }
        } catch (Exception e)  {}
    }
    
    /**
     * Update datetime counter *
     */
    private void updateDatetimeCounter(Etd etdclone)  {
        try {
            // A failure is printed, not thrown, so startCollecting still runs afterwards.
            byte[] command = Diamond_ProtocolConstructor.sendDatetimeCounter();
            Diamond_Message response = read(command);
            //Check error!!!
            response.checkError();
            response.checkCommand(response.getResponseString().getBytes(), command);
            Shared.println(device.information.name, "Datetime updated OK");
        } catch (Exception e) {
            e.printStackTrace();
            Shared.printstack(name, e);
        }
    }
    
    /**
     * Parses a version from a connection string as the probe loop does, filling it only when empty
     * and ignoring parse errors.
     */
    private void updateVersion(Etd etdclone, String connectionString) {
        try {
            int index = connectionString.indexOf("PHO#");
            if (index < 0) index = connectionString.indexOf("UNI#"); //FIRMWARE V5
            
            if (index > -1) {
                String sversion = connectionString.substring(index + 4, index + 7);
                int version = Integer.parseInt(sversion);
                float f = ((float)version) / ((float)100);
                if (etdclone.getDeviceInformation().firmwareVersion == null ||
                    etdclone.getDeviceInformation().firmwareVersion.length() == 0) {
                    etdclone.getDeviceInformation().firmwareVersion = "" + f;
                }
            }
        } catch (Exception e) { }
    }
    
    /**
     * Is connected?
     * 
     * @return
     */
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Connect socket
     * 
     */
    private void connect() {
        try {
            // A live connection is kept as is.
            if (socket != null && connected) 
                return;
                        
            socket = new Socket(device.getDeviceInformation().connection.address, device.getDeviceInformation().connection.port);
            // The read timeout comes from the device settings, in milliseconds; receive() relies
            // on it to find the end of a message.
            socket.setSoTimeout(device.getDeviceInformation().connection.timeout);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            
            connected = true;
            
            if (status != 1) {
                String message = Shared.getMessage("Connected, address = %1, port = %2, timeout = %3");
                message = message.replace("%1", device.getDeviceInformation().connection.address);
                message = message.replace("%2", "" + device.getDeviceInformation().connection.port);
                message = message.replace("%3", "" + device.getDeviceInformation().connection.timeout);
                
                Shared.println(device.information.name, message);
                status = 1;
            }
        } catch (Exception e) {
            // A failed connect leaves connected false so the next pass tries again.
            try { disconnect(); } catch (Exception e1) {}
        }
    }
    
    /**
     * Disconnect socket
     * 
     */
    private void disconnect() 
        throws Exception {
        
        // Each close is tried on its own so one failure does not stop the others; null fields
        // throw and are ignored.
        try { is.close(); } catch (Exception e) {}
        try { os.close(); } catch (Exception e) {}
        try { socket.close(); } catch (Exception e) {}
        
        is = null;
        os = null;
        socket = null;
        
        connected = false;
    }
    
    /**
     * Read command
     * 
     * @param command
     */
    private Diamond_Message read(byte[] command) 
        throws Exception {
        try {
            // Only a non-empty command is sent; the answer is received either way.
            if (command.length > 0)
                send(command);
            return receive();
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Sends some data
     * 
     * @param command
     */
    private void send(byte[] command) 
        throws Exception {
    	
        // Flushed at once so the counter gets the full command before receive() waits.
        socket.getOutputStream().write(command);
        socket.getOutputStream().flush();
    }

    /**
     * Receives answer from terminal. Bytes are read until the socket times out,
     * the receive buffer is full or the stream ends;
     * if nothing was received, the timeout exception is thrown.
     * 
     * @return the received message
     */
    private Diamond_Message receive() 
        throws Exception 
    {
        boolean salir = false;
        int res = 0;

        byte[] trama = null;
        int longitud = 0;
        
        int apuntador = 0;

        try {
            // Start...
            while ( (res = is.read()) == 0) 
                sleep(10);
            if (res < 0)
                throw new EOFException();
            // The frame ends at a socket timeout, end of stream or a full 65535-byte buffer.
            trama = new byte[65535]; 
            trama[apuntador++] = (byte)res; // Incrementa el puntero...

            while (apuntador < trama.length) {
                res = is.read();
                if (res < 0)
                    break;
                trama[apuntador++] = (byte)res; // Incrementa el puntero...
            }

            longitud = apuntador;
            byte[] resultado = new byte[longitud];
            System.arraycopy(trama, 0, resultado, 0, longitud);

            Diamond_Message message = new Diamond_Message();
            message.setData(resultado);
            return message;
        } 
        catch (SocketTimeoutException e) {
            // The usual end of a message: a timeout after some bytes returns what was received.
            if (apuntador > 0) {
                longitud = apuntador; // Copia en la longitud total el numero de bytes...
                // Crea un array con el tamaño de la longitud...
                byte[] resultado = new byte[longitud];
                System.arraycopy(trama, 0, resultado, 0, longitud);
            
                Diamond_Message message = new Diamond_Message();
                message.setData(resultado);
                return message;
            }
            // Nothing received: update() treats this timeout as silence on the line.
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Check list size
     */
    private void checkListSize() {
        // Example: 103 entries remove 3 from the front, leaving 100.
        if (lvehicle.size() > MAX_VEHICLES) {
            int number = lvehicle.size() - MAX_VEHICLES;
            for (int i = 0; i < number; i++) {
                lvehicle.remove(0);
            }
        }
    }
    
    /**
     * Log vehicle
     * 
     * @param vehicle
     */
    private void logVehicle(Etd etdclone, EtdStatusVehicle vehicle) {
        try {
            // One text line per vehicle, stamped with the server time of logging and the corrected
            // vehicle time.
            String sline = Device.getDate(System.currentTimeMillis()) + 
                           ": " + etdclone.getIdentifier() + 
                           " - TS: " + new Date(vehicle.timestamp) +
                           " - Lane: " + vehicle.lane +
                           " - Speed " + vehicle.speed +
                           " - Length: " + vehicle.length +
                           " - Axles: " + vehicle.axles + "\r\n";
            // Appends to etd/<identifier>.dat; the etd directory is made when missing.
            File file = new File("etd/" + etdclone.getIdentifier() + ".dat");
            // The path is relative to the working directory.
            file.getParentFile().mkdirs();
            // The stream is closed on a failed write too.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(sline.getBytes());
                fos.flush();
            }
        } catch (Exception e) {e.printStackTrace();}
    }
    
}
