package art.servers.etdserver.controller;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.servers.controller.ControllerDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every etd controller: keeps the etd owned by the model, the name used in the traces and
 * the count of consecutive failed cycles. The data queries answer nothing unless the protocol
 * keeps that data.
 */
public abstract class ControllerEtd extends ControllerDevice<Etd>
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************
	
	protected String name = null;
	
	/**
	 * Consecutive failed cycles; public because the protocol analysers reset it when data arrives.
	 */
	public int errorsNumber = 0;
	
	// Failed cycles before the etd is considered offline.
	protected int maxErrorsNumber = 3;

	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************
	
	public ControllerEtd(Etd etd)
	{
		super(etd);
	}

	
	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************
	
	public Etd getEtd()
	{
		return this.device;
	}
	
	
	public String getControllerName()
	{
		return this.name;
	}
	
	
	/**
	 * Periods kept in memory between both timestamps; none unless the protocol keeps them.
	 */
	public EtdStatus[] getRealtimeTrafficData(long timestamp1, long timestamp2)
	{
		return new EtdStatus[0];
	}
	
	
	/**
	 * Vehicles received after the timestamp; none unless the protocol reads single vehicles.
	 */
	public List<EtdStatusVehicle> getVehicles(long timestamp)
	{
		return new ArrayList<EtdStatusVehicle>();
	}
	
	
	/**
	 * Vehicles between both timestamps, inclusive; none unless the protocol reads single vehicles.
	 */
	public List<EtdStatusVehicle> getVehiclesPeriod(long timestamp1, long timestamp2)
	{
		return new ArrayList<EtdStatusVehicle>();
	}
}
