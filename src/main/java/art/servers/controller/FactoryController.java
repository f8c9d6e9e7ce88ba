package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

/**
 * Keeps one controller running for each device of the model. Every cycle it offers each device to
 * addController, which reuses a registered controller or creates, registers and starts a new one,
 * and it drops the controllers whose thread has ended, so their device gets a new one.
 */
public abstract class FactoryController extends Controller 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	// Milliseconds between two cycles
	private static final long CYCLE = 5000;
	
	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Returns the controller of the device, or null when the device gets none. A new controller is
	 * added to Shared.lcontroller here.
	 */
	public abstract ControllerDevice addController(Device device);
	
	
	/**
	 * Called after a controller whose thread has ended is dropped from Shared.lcontroller.
	 */
	public abstract void removeController(ControllerDevice controllerDevice);
	
	
	@Override
	public void run() 
	{
		Shared.traceInformation(getName(), Shared.getMessage("Starting"));
		
		while (!isInterrupted() && !exit) 
		{
			long lastTimestamp = System.currentTimeMillis();
			
			for (ControllerDevice controller : Shared.lcontroller) 
			{
				if (controller.getState() == Thread.State.TERMINATED) 
				{
					Shared.lcontroller.remove(controller);
					try 
					{
						removeController(controller);
					} 
					catch (Exception exception) 
					{
						Shared.printstack(getName(), exception);
					}
				}
			}
			
			try 
			{
				for (Device device : Shared.model.getDevices()) 
				{
					try 
					{
						addController(device);
					} 
					catch (Exception exception) 
					{
						Shared.printstack(getName(), exception);
					}
				}
			} 
			catch (Exception exception) 
			{
				Shared.printstack(getName(), exception);
			}
			
			long timetowait = CYCLE - (System.currentTimeMillis() - lastTimestamp);
			if (timetowait > 0) 
			{
				try 
				{
					sleep(timetowait);
				} 
				catch (InterruptedException exception) 
				{
					break;
				}
			}
		}
		
		Shared.traceInformation(getName(), Shared.getMessage("Finishing"));
	}
}
