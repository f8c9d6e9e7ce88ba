/*
 * Runs as a polling thread for one DPS device, keeping the last hour of its vehicle detections in
 * memory for queries. run calls update once per polling interval until interrupted or exit is set.
 * update resolves the device from the shared model and asks it for vehicles since lastTimestamp.
 * It then appends them through addVehicle, moves lastTimestamp to the newest vehicle time and
 * prunes old entries with clearVehicles. getVehicles is the read side, filtering by time window
 * and lane under the read lock of mutexList while the polling thread writes under its write lock.
 */
package art.servers.etdserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.model.devices.Device;
import art.library.model.devices.dps.DPS;
import art.library.model.devices.dps.types.DPSVehicle;
import art.library.model.transactions.traces.Trace;
import art.library.utils.synchro.Mutex;
import art.servers.controller.Controller;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.ConfigurationDPS;

import java.io.BufferedReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ControllerDPS extends Controller 
{
	// ************************************************************************************************
	// *** ATTRIBUTES **********************************************************************************
	// ************************************************************************************************
	
	private ConfigurationDPS configurationDPS = null;
	/**
	 * Replaced on every update; null until the first lookup, so getDPS can return null.
	 */
	private DPS dps = null;
	private Socket socket = null;
	private BufferedReader reader = null;
	private int status = 3;
	/**
	 * Shared between the polling thread and getVehicles callers; every access goes through
	 * mutexList.
	 */
	private List<DPSVehicle> lvehicle = new ArrayList<DPSVehicle>();
	/**
	 * Starts at construction time, so the first request only asks for vehicles detected from then
	 * on; only the polling thread reads and writes it.
	 */
	private long lastTimestamp = System.currentTimeMillis();
	private Mutex mutexList = new Mutex();
	
	private String name = "";

	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************
	
	public ControllerDPS(ConfigurationDPS configurationDPS) {
		super();
		this.configurationDPS = configurationDPS;
		this.name = "Controller DPS: " + this.configurationDPS.identifier;
		// Naming the thread after the identifier makes its log lines and thread dumps traceable to
		// one device.
		this.setName(this.name);
	}

	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************


	public DPS getDPS() {
		// Logs on every call, so frequent callers add a log line each time.
		Shared.println(this.name, "GetDPS: " + configurationDPS.identifier + " - " + this.dps);
		return dps;
	}


	public ConfigurationDPS getConfigurationDPS() {
		return this.configurationDPS;
	}

	
	
	@Override
	public void run() {
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), this.name, art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		
		while(!this.isInterrupted() && !exit) 
		{			
			// Exceptions from update are dropped here so a failed poll does not end the thread;
			// update also catches and prints its own.
			try { update(); }catch(Exception e) {}
			// An interrupt is set again so the loop ends on it
			try { sleep(this.configurationDPS.polling); }catch(InterruptedException e) { Thread.currentThread().interrupt(); }catch(Exception e) {}		
		}
		
		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), this.name, art.servers.Shared.getMessage("Finishing"), art.servers.Shared.getMessage("Success")), true);
	}
	
	
	private void update() {
		try {
			
			// Guardamos la marca de tiempo
			long timestamp = lastTimestamp;
			
			// Actualizamos el dispositivo con el servicio
			this.dps = (DPS)Shared.model.getDeviceExternal(this.configurationDPS.identifier);
	        Shared.println(this.name, "ReadDPSExternal: " + this.configurationDPS.identifier + " - " + this.dps);
			
			
			// Solicitamos la información a partir de la marca de tiempo
	        InteropParameters parameters = new InteropParameters();
    		parameters.addParameter("service", "dps");
    		parameters.addParameter("operation", "getVehicles");
    		parameters.addParameter("identifier", this.dps.getIdentifier());
    		parameters.addParameter("timestamp", String.valueOf(timestamp));
    		
    		// Tracing applies only when the device identifier contains the deviceLog text.
    		if (Shared.deviceLog!=null && this.dps.getIdentifier().indexOf(Shared.deviceLog)>-1) {
    			Shared.println(this.name, "1.GetVehicles;device=" + this.dps.getIdentifier() + ";From=" + Device.getDate(timestamp) + ";" + timestamp);
    		}
    		
    		// If invoke or a later cast throws, lastTimestamp stays unchanged, so the next poll
    		// asks again from the same time.
    		InteropResponse response = this.dps.invoke("get", parameters, 40000);			
			Object[] lobject = response.getValue();
			List<DPSVehicle> lvehicle = new ArrayList<DPSVehicle>();
			for(Object object:lobject) {
				DPSVehicle vehicle = (DPSVehicle)object;
				lvehicle.add(vehicle);
			}
			
			// Starting from the old value keeps the timestamp from moving backward; from 1000 with
			// vehicles at 1500 and 1200 it becomes 1500, and with no vehicles it stays 1000.
			long maxTimestamp = timestamp;
			
			for(DPSVehicle vehicle:lvehicle)
			{
				if (vehicle.timestamp>maxTimestamp)
					maxTimestamp = vehicle.timestamp ;
				// Each vehicle takes and releases the write lock on its own, so readers can run
				// between insertions.
				addVehicle(vehicle);
			}
			
			this.lastTimestamp = maxTimestamp;
			
			if (Shared.deviceLog!=null && this.dps.getIdentifier().indexOf(Shared.deviceLog)>-1) {
				System.out.println("#" + Device.getDate(System.currentTimeMillis()) + ";GetVehicles;Next=" + Device.getDate(maxTimestamp)); 
			}
			
			// Eliminamos los vehículos de más de una hora
			long timestampRemove = System.currentTimeMillis()-(3600*1000);
			clearVehicles(timestampRemove);

		}
		catch(Exception e) {Shared.printstack(this.name, e);}
	}
	
	
	private void addVehicle(DPSVehicle vehicle) {
		try {
			
			mutexList.lockWrite();
			
			// Insertamos el vehículo
			this.lvehicle.add(vehicle);
			
			logger(vehicle);
		}catch(Exception e) {
		}finally {
			mutexList.releaseWrite();
		}
	}
	
	
	/**
	 * Both window ends are inclusive. The result is a new list, empty when nothing matches or on
	 * error, so callers iterate it without the lock, though the vehicle objects are shared.
	 */
	public List<DPSVehicle> getVehicles(long from, long to, int lane) 
	{
		List<DPSVehicle> lresult = new ArrayList<DPSVehicle>();
		try {							
			
			// Trace lines are printed only for lane 1 of a device matching deviceLog.
			loggerVehicles(Device.getDate(System.currentTimeMillis()) + ";From=" + Device.getDate(from) + ";To=" + Device.getDate(to) + ";Lane=" + lane, lane);
			
			
			mutexList.lockRead();
			// Recorremos los vehículos que vamos a devolver
			for(DPSVehicle vehicle:this.lvehicle) {
				
				// Filtramos por la marca de tiempo
				if (from<=vehicle.timestamp && vehicle.timestamp<=to) 
				{
					// Filtramos por el carril
					if (vehicle.lane == lane) {
						
						loggerVehicles("\t" + Device.getDate(System.currentTimeMillis()) + ";TS=" + Device.getDate(vehicle.timestamp) + ";Device=" + vehicle.device + ";Occ=" + vehicle.occupancy + ";Lane=" + vehicle.lane, lane);
						
						// Añadimos el vehículo en el listado
						lresult.add(vehicle);
					}
				}
			}
		}catch(Exception e) {
			
		}finally {
			mutexList.releaseRead();
		}
		loggerVehicles(Device.getDate(System.currentTimeMillis()) + ";From=" + Device.getDate(from) + ";To=" + Device.getDate(to) + ";Lane=" + lane + ";Counting=" + lresult.size(), lane);
		
		return lresult;
	}
	
	
	/**
	 * Drops vehicles strictly older than the cutoff. Matches are collected first and removed
	 * afterwards, because removing while iterating the list would throw
	 * ConcurrentModificationException.
	 */
	private void clearVehicles(long timestamp) 
	{	
		try {
			mutexList.lockWrite();
			
			List<DPSVehicle> lremove = new ArrayList<DPSVehicle>();
			for(DPSVehicle vehicle:this.lvehicle) {
				if (vehicle.timestamp<timestamp)
					lremove.add(vehicle);
			}
			
			this.lvehicle.removeAll(lremove);
		}
		catch(Exception e) {
			
		}finally {
			
			mutexList.releaseWrite();
		}
	}
	
	
	private void loggerVehicles(String message, int lane) {
		try {
			// The catch also covers dps still being null, which would otherwise throw on
			// getIdentifier.
			if (Shared.deviceLog!=null && this.dps.getIdentifier().indexOf(Shared.deviceLog)>-1 && lane==1) {
				System.out.println(message);
			}
		}catch(Exception e) {}
	}
	
	
	/**
	 * Función que permite escribir en la consola los mensajes DPS recibidos por el adquisidor
	 */
	private void logger(DPSVehicle vehicle) {
		// Runs under the write lock held by addVehicle. With deviceLog set, only lane 1 vehicles
		// whose device equals it, ignoring case, are printed; otherwise every vehicle is printed.
		try {
			if (Shared.logDPS) {
				if (Shared.deviceLog!=null){
					if (vehicle.device.equalsIgnoreCase(Shared.deviceLog) && vehicle.lane==1)
						System.out.println(Device.getDate(System.currentTimeMillis()) + ";" + Device.getDate(vehicle.timestamp) + ";" + "device=" + vehicle.device + ";lane=" + vehicle.lane + ";speed=" + vehicle.speed + ";occupancy=" + vehicle.occupancy);
				}
				
				else {
					System.out.println(Device.getDate(System.currentTimeMillis()) + ";" + Device.getDate(vehicle.timestamp) + ";" + "device=" + vehicle.device + ";lane=" + vehicle.lane + ";speed=" + vehicle.speed + ";occupancy=" + vehicle.occupancy);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
